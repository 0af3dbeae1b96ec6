package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Keys on the canvas reach the current screen: a list moves its selection, a soft key runs its
 * entry's action; with a full keyboard (qwerty.jad), the symbol picker of a text field.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeysTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start("src/test/resources/qwerty.jad");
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

    /** On the sign-in screen, the picker's OK puts the symbol into the user name and closes the picker. */
    @Test
    public void signInSymbolOkInsertsAndClosesThePicker() throws Exception {
        SignInScreen signIn = (SignInScreen) Phone.screen();
        ContactListItem name = (ContactListItem) Phone.field(signIn, "usernameField");
        String before = name.getTitle();
        Phone.press("RIGHT", "SOFT1");
        Phone.waitFor(MenuLayer.class);
        Phone.press("SELECT");
        String symbol = ((ChoiceDialog) Phone.waitFor(ChoiceDialog.class)).getText();
        Phone.press("SOFT1");
        assertSame(signIn, Phone.waitFor(SignInScreen.class));
        assertEquals(before + symbol, name.getTitle());
    }

    /** The settings menu's Symbols entry opens the picker; its Cancel goes back with nothing inserted. */
    @Test
    public void symbolPickerCancelGoesBackToSettings() throws Exception {
        int msn = AppController2.msnIndex;
        Phone.signInAlice();
        UiAction.runAction(new ScreenNavigator(msn, 10));
        AccountEditScreen settings = (AccountEditScreen) Phone.waitFor(AccountEditScreen.class);
        ContactListItem name = (ContactListItem) settings.headerRight.getChildren()[0];
        String before = name.getTitle();
        // The display name opens in editing; a key on it (Right, the caret) makes the left key the
        // menu with the symbols.
        Phone.press("RIGHT", "SOFT1");
        Phone.waitFor(MenuLayer.class);
        assertEquals(Strings.get(Strings.SYMBOLS), ((Command2) Phone.screen().rootGroup.getChildren()[0]).getLabel());
        Phone.press("SELECT");
        Phone.waitFor(ChoiceDialog.class);
        Phone.press("SOFT2");
        assertSame(settings, Phone.waitFor(AccountEditScreen.class));
        assertEquals(before, name.getTitle());
    }
}
