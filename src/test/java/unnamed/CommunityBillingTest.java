package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A community's server asks for billing at sign-in (902; the stand-in's user erin): the billing
 * prompt, then the charge question of the billing service (stubs/billing.txt), whose answer the
 * stand-in answers unpaid, so billing ends back at the sign-in screen. It has its own start of
 * ui.Main: the general billing of StartGatesTest ends the program before any sign-in.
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

        // The "Service charges" popup; behind it MSN's billing signs erin in, and the billing
        // service's charge question arrives while the popup is up.
        AlertScreen popup = (AlertScreen) Phone.waitFor(AlertScreen.class);
        assertEquals(Strings.get(Strings.BILLING_TITLE), ((LabelItem) Phone.field(popup, "messageBox")).getText());
        assertEquals(AppController2.getAccount(msn).getErrorText(902), ((LabelItem) Phone.field(popup, "title")).getText());
        Phone.await("the charge question", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.served().indexOf("/billing -> WV12SY") >= 0;
            }
        });
        assertTrue(Phone.served().indexOf("/billing <- WV12LR1 UI=wv:erin ") >= 0);

        // The popup's OK shows that question (23) with its plans; the second plan answers it.
        Phone.press("SOFT1");
        final UserInterface question = Phone.waitFor(ConfirmMessageScreen.class);
        assertEquals("Signing in to MSN costs 0.50 a day, charged to your phone bill. Choose a plan:", content(question));
        Phone.press("SELECT", "DOWN", "SELECT", "SOFT1");
        // The answer reaches the billing service, which answers it unpaid (23 with its text).
        Phone.await("the unpaid answer", new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof ConfirmMessageScreen && Phone.screen() != question;
            }
        });
        assertEquals("Not paid: no charge was taken, so you stay signed out.", content(Phone.screen()));
        assertTrue(Phone.served().indexOf("/billing <- WV12YS2 SI SV=((charge-erin,month))") >= 0);
        Thread.sleep(1500);
        // Its OK ends billing at the sign-in screen.
        Phone.press("SOFT1");
        Phone.waitFor(SignInScreen.class);
        assertFalse(AppController2.getCommunityState(msn).isLoggedIn());
    }

    private static String content(UserInterface confirm) throws Exception {
        return ((ChatMessage) Phone.field(confirm, "message")).getContent();
    }
}
