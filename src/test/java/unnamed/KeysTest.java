package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Keys on the canvas reach the current screen: a list moves its selection, a soft key runs its entry's action. */
public class KeysTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start("src/test/resources/test.jad");
        Phone.waitFor(IdentityScreen.class);
        Phone.press("SOFT1");
    }

    @Test
    public void listSelectionMovesAndSoftKeyOpensTheChosenCommunity() throws Exception {
        CommSelectScreen choice = (CommSelectScreen) Phone.waitFor(CommSelectScreen.class);
        assertEquals(0, choice.bodyBar.getSelectedIndex());
        Phone.press("DOWN");
        assertEquals(1, choice.bodyBar.getSelectedIndex());
        Phone.press("SOFT2");
        UserInterface signIn = Phone.waitFor(SignInScreen.class);
        assertEquals(AppController2.yahooIndex, signIn.screenId);
    }
}
