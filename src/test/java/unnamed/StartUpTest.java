package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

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
        // ui.Main ran -2 already and stopped at the terms; run again, -2 shows what the start showed.
        Phone.waitFor(IdentityScreen.class);
        Thread start = new Thread() {
            public void run() {
                UiAction.runAction(new ActionTask(-1, -2));
            }
        };
        start.start();

        // The splash shows the picture GENERAL/splash.png.
        Phone.await("the splash", new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof ImageViewer;
            }
        });
        java.lang.reflect.Field picture = ImageViewer.class.getDeclaredField("picture");
        picture.setAccessible(true);
        Image shown = (Image) picture.get(Phone.screen());
        BufferedImage splash = ImageIO.read(new File("src/main/resources/GENERAL/splash.png"));
        assertNotNull(shown);
        assertEquals(splash.getWidth() + "x" + splash.getHeight(), shown.getWidth() + "x" + shown.getHeight());

        // Then screen 1 shows the general terms; accepting them gives the community choice.
        BaseListScreen terms = (BaseListScreen) Phone.waitFor(IdentityScreen.class);
        assertEquals(Strings.get(Strings.DEFAULT_MESSAGE_TEXT), ((LabelItem) terms.headerRight.getChildren()[0]).getText());
        start.join(10000);
        Phone.press("SOFT1");
        Phone.waitFor(CommSelectScreen.class);
    }
}
