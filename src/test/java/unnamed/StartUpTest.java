package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up: splash (-2), then the general terms (0, screen 1), then the community choice (1, screen 48). */
public class StartUpTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start("src/test/resources/test.jad");
    }

    @Test
    public void splashTermsThenCommunityChoice() throws Exception {
        // ui.Main ran -2 already; with the terms switched on, it stops at screen 1.
        UserInterface terms = Phone.waitFor(IdentityScreen.class);
        Phone.press("SOFT1");
        Phone.waitFor(CommSelectScreen.class);

        Thread splash = new Thread() {
            public void run() {
                UiAction.runAction(new ActionTask(-1, -2));
            }
        };
        splash.start();
        UserInterface shown = Phone.waitFor(ImageViewer.class);
        assertTrue(shown.screenId == -1 && terms.screenId == -1);
        splash.join(10000);
    }
}
