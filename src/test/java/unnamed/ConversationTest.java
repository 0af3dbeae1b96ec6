package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A signed-in user opens the conversation that another user started, by keys, and answers it. */
public class ConversationTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start("src/test/resources/test.jad");
    }

    @Test
    public void opensConversationAndReplies() throws Exception {
        final CommunityUIHandler alice = Phone.signInAlice();
        UiAction.runAction(new ActionTask(AppController2.msnIndex, 3));
        Phone.waitFor(CallLogScreen.class);

        final String sid = Phone.signInBob();
        Phone.post("/wv", "WV12SM2 SI=" + sid + " RE=wv:alice MC=\"hello alice\"");
        Phone.await("bob's message", new Phone.Condition() {
            public boolean holds() {
                return alice.findConversation("bob") != null;
            }
        });

        // The new-message popup offers to open the conversation.
        Phone.waitFor(AlertScreen.class);
        Phone.press("SOFT2");
        Phone.waitFor(ConversationScreen.class);
        Phone.type("hi");
        Phone.press("SOFT1");
        Thread.sleep(1000);
        Phone.press("SELECT");
        final StringBuffer got = new StringBuffer();
        Phone.await("bob gets the reply", new Phone.Condition() {
            public boolean holds() throws Exception {
                got.append(Phone.post("/wv", "WV12PO3 SI=" + sid));
                return got.toString().indexOf("SE=wv:alice") >= 0 && got.toString().indexOf(" MC=hi") >= 0;
            }
        });
    }
}
