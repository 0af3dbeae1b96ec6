package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A community's server asks for billing at sign-in (902; the stand-in's user erin); billing, which
 * the stand-in answers unpaid, ends back at the sign-in screen. It has its own start of ui.Main: the
 * general billing of StartGatesTest ends the program before any sign-in.
 */
public class CommunityBillingTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start("src/test/resources/test.jad");
    }

    @Test
    public void serviceChargesEndAtSignIn() throws Exception {
        int msn = AppController2.msnIndex;
        AppController2.getInstance().initCommunities();
        AppController2.getSession(msn).setCredentials("erin", "erin1", false, false, 1);
        UiAction.runAction(new ActionTask(msn, 2));

        // The "Service charges" popup opens the charge confirmation (23); its OK ends billing.
        Phone.waitFor(AlertScreen.class);
        Phone.press("SOFT1");
        Phone.waitFor(ConfirmMessageScreen.class);
        Phone.press("SOFT1");
        Phone.waitFor(SignInScreen.class);
        assertFalse(AppController2.getCommunityState(msn).isLoggedIn());
    }
}
