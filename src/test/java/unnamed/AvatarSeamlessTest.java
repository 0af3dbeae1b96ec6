package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Avatars and seamless sign-in against the server stand-in (src/test/resources/avatar-seamless.jad):
 * on MSN avatars are on and so is seamless sign-in, which the stand-in refuses on MSN's login path;
 * on YAHOO the stand-in's data names carol for a seamless sign-in. The first test starts by keys
 * from the program's first screen, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AvatarSeamlessTest {
    /** The colours of the placeholder pictures stubs/avatars/bob.png and alice.png. */
    private static final int BOB = 0x2f6fd0;
    private static final int ALICE = 0xe07020;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start("src/test/resources/avatar-seamless.jad");
    }

    @Test
    public void aSeamlessStartReachesTheNamedUsersContacts() throws Exception {
        Phone.waitFor(IdentityScreen.class);
        Phone.press("SOFT1");
        Phone.waitFor(CommSelectScreen.class);
        Phone.press("DOWN", "SELECT");
        // The seamless variant of the sign-in screen: sign in with the phone's account.
        Phone.waitFor(SignInOptionsScreen.class);
        Phone.press("SOFT1");
        Phone.waitFor(IdentityScreen.class);
        Phone.press("SOFT1");
        CallLogScreen list = (CallLogScreen) Phone.waitFor(CallLogScreen.class);
        assertEquals(AppController2.yahooIndex, list.screenId);
        final CommunityUIHandler carol = AppController2.getCommunityData(list.screenId);
        Phone.await("carol's contacts", new Phone.Condition() {
            public boolean holds() {
                return carol.getContact("alice") != null && carol.getContact("bob") != null;
            }
        });
        assertEquals("carol", carol.getOwnContact().getId());
    }

    @Test
    public void bSeamlessSignInWhereTheNetworkNamesNoneIsRefused() throws Exception {
        // The community to the left, MSN, offers its seamless sign-in too.
        Phone.press("LEFT");
        Phone.waitFor(SignInOptionsScreen.class);
        Phone.press("SOFT1");
        Phone.waitFor(IdentityScreen.class);
        Phone.press("SOFT1");
        AlertScreen alert = (AlertScreen) Phone.waitFor(AlertScreen.class);
        java.lang.reflect.Field text = AlertScreen.class.getDeclaredField("title");
        text.setAccessible(true);
        assertEquals(AppController2.getAccount(AppController2.msnIndex).getErrorText(404) + "\n(code: 404)",
                ((LabelItem) text.get(alert)).getText());
        Phone.press("SOFT1");
        Phone.waitFor(SignInOptionsScreen.class);
    }

    @Test
    public void cContactAvatarOnHisRowAndInHisDetails() throws Exception {
        final int msn = AppController2.msnIndex;
        CommunityUIHandler alice = Phone.signInAlice();
        UiAction.runAction(new ActionTask(msn, 13, alice.getContact("bob")));
        Phone.waitFor(ContactDetailsScreen.class);
        Phone.press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN");
        awaitShown("bob's avatar in his details", BOB);
        Phone.press("SOFT1");

        // The conversation shows bob's row with his avatar.
        CallLogScreen list = (CallLogScreen) Phone.waitFor(CallLogScreen.class);
        for (int i = 0; i < 10 && list.selectedEntry() != alice.getContact("bob"); i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        Phone.waitFor(ConversationScreen.class);
        awaitShown("bob's avatar on his row", BOB);

        // carol has no picture: her details show the default one.
        UiAction.runAction(new ActionTask(msn, 13, alice.getContact("carol")));
        ContactDetailsScreen details = (ContactDetailsScreen) Phone.waitFor(ContactDetailsScreen.class);
        Thread.sleep(1000);
        Widget[] rows = details.container.getChildren();
        Widget picture = rows[rows.length - 1];
        assertEquals(UiStyle.loadImageAt(msn, "About.png").getHeight(),
                picture.getHeight2() - picture.paddingTop - picture.paddingBottom);
    }

    @Test
    public void dOwnAvatarInMyDetails() throws Exception {
        final int msn = AppController2.msnIndex;
        Hashtable params = new Hashtable();
        params.put("contact", AppController2.getCommunityData(msn).getOwnContact());
        UiAction.runAction(new ScreenNavigator(msn, 13, params));
        Phone.waitFor(ContactDetailsScreen.class);
        Phone.press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN");
        awaitShown("alice's own avatar", ALICE);
    }

    /** Waits until the screen shows a pixel of the colour. */
    private static void awaitShown(String what, final int rgb) throws Exception {
        Phone.await(what, new Phone.Condition() {
            public boolean holds() {
                return shown(rgb);
            }
        });
    }

    /** Whether the device's screen, as it is painted now, has a pixel of the colour. */
    private static boolean shown(int rgb) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage img = (BufferedImage) screen.getImage();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if ((img.getRGB(x, y) & 0xffffff) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }
}
