package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** A signed-in user answers a conversation that another user started, and sends an emoticon. */
public class ConversationTest {
    private static CommunityUIHandler alice;
    private static String bob;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start("src/test/resources/test.jad");
        alice = Phone.signInAlice();
        UiAction.runAction(new ActionTask(AppController2.msnIndex, 3));
        Phone.waitFor(CallLogScreen.class);
        bob = Phone.signIn("bob");
    }

    /** Waits until bob's poll brings a message from alice with the given content field. */
    private static void bobGets(final String wanted) throws Exception {
        final StringBuffer got = new StringBuffer();
        Phone.await("bob gets" + wanted, new Phone.Condition() {
            public boolean holds() throws Exception {
                got.append(Phone.post("/wv", "WV12PO3 SI=" + bob));
                return got.toString().indexOf("SE=wv:alice") >= 0 && got.toString().indexOf(wanted) >= 0;
            }
        });
    }

    @Test
    public void opensConversationAndReplies() throws Exception {
        Phone.post("/wv", "WV12SM2 SI=" + bob + " RE=wv:alice MC=\"hello alice\"");
        Phone.await("bob's message", new Phone.Condition() {
            public boolean holds() {
                return alice.findConversation("bob") != null && alice.findConversation("bob").getMessages().size() == 1;
            }
        });
        assertEquals("hello alice", ((ChatMessage) alice.findConversation("bob").getMessages().elementAt(0)).getText());

        // The new-message popup offers to open the conversation.
        Phone.waitFor(AlertScreen.class);
        Phone.press("SOFT2");
        Phone.waitFor(ConversationScreen.class);
        Phone.type("hi");
        Phone.press("SOFT1");
        Thread.sleep(1000);
        Phone.press("SELECT");
        bobGets(" MC=hi");
    }

    @Test
    public void insertsEmoticonFromTheMenu() throws Exception {
        final int msn = AppController2.msnIndex;
        ConversationManager.getInstance().openConversation(
                ConversationManager.getInstance().getOrCreateConversation("bob", msn), msn);
        Phone.waitFor(ConversationScreen.class);
        // Menu → Emoticons (its second item) opens the picker; Right picks the second emoticon.
        Phone.press("SOFT1");
        Thread.sleep(1000);
        Phone.press("DOWN", "SELECT");
        Phone.waitFor(ChoiceDialog.class);
        Phone.press("RIGHT", "SOFT1");
        Phone.waitFor(ConversationScreen.class);
        Phone.press("SOFT1");
        Thread.sleep(1000);
        Phone.press("SELECT");
        bobGets(" MC=\";)\"");
    }
}
