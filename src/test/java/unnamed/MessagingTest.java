package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** A signed-in user gets the contact list, another user's messages and presence, over the program's own transport. */
public class MessagingTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start("src/test/resources/test.jad");
    }

    @Test
    public void receivesMessagesAndPresenceFromAnotherUser() throws Exception {
        final CommunityUIHandler alice = Phone.signInAlice();
        assertEquals("Caz", alice.getContact("carol").getAlias());

        String sid = Phone.signIn("bob");
        Phone.post("/wv", "WV12UP1 SI=" + sid + " UV=((UA,T,NOT_AVAILABLE),(ST,T,\"away;gone fishing\"))");
        Phone.await("bob away", new Phone.Condition() {
            public boolean holds() {
                return alice.getContact("bob").getStatus() == 4;
            }
        });
        assertEquals("gone fishing", alice.getContact("bob").getExtra());

        Phone.post("/wv", "WV12SM2 SI=" + sid + " RE=wv:alice MC=\"hello alice\"");
        Phone.await("bob's message", new Phone.Condition() {
            public boolean holds() {
                Conversation c = alice.findConversation("bob");
                return c != null && c.getMessages().size() == 1;
            }
        });
        assertEquals("hello alice", ((ChatMessage) alice.findConversation("bob").getMessages().elementAt(0)).getText());
    }
}
