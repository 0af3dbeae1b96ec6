package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A user signs in by keys from the first screen to the contact list that the server sent. */
public class SignInTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start("src/test/resources/test.jad");
    }

    /** Types the password and signs in; the community's terms are asked for only once. */
    private static void signIn(String password, boolean terms) throws Exception {
        Phone.waitFor(SignInScreen.class);
        Phone.type(password);
        Phone.press("SOFT1");
        if (terms) {
            Phone.waitFor(IdentityScreen.class);
            Phone.press("SOFT1");
        }
    }

    @Test
    public void wrongPasswordThenContactListWithPresence() throws Exception {
        Phone.waitFor(IdentityScreen.class);
        Phone.press("SOFT1");
        Phone.waitFor(CommSelectScreen.class);
        Phone.press("SELECT");
        Phone.waitFor(SignInScreen.class);
        Phone.type("alice");
        Phone.press("DOWN");
        signIn("wrong", true);
        Phone.waitFor(AlertScreen.class);
        Phone.press("SOFT1");

        // The user name stays; the password field is typed again.
        Phone.waitFor(SignInScreen.class);
        Phone.press("DOWN");
        signIn("alice1", false);
        final CallLogScreen list = (CallLogScreen) Phone.waitFor(CallLogScreen.class);
        final CommunityUIHandler alice = AppController2.getCommunityData(list.screenId);
        Phone.await("alice's contacts", new Phone.Condition() {
            public boolean holds() {
                return alice.getContact("bob") != null;
            }
        });
        assertEquals("Bobby", alice.getContact("bob").getAlias());
        assertEquals(2, alice.getContact("bob").getStatus());

        String sid = Phone.signIn("bob");
        Phone.post("/wv", "WV12UP1 SI=" + sid + " UV=((OS,T,T),(UA,T,AVAILABLE),(ST,T,\"green;at my desk\"))");
        Phone.await("bob online", new Phone.Condition() {
            public boolean holds() {
                return alice.getContact("bob").getStatus() == 1;
            }
        });
        assertEquals("at my desk", alice.getContact("bob").getExtra());
        assertTrue(Phone.screen() == list);
    }
}
