package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Conversations and settings by keys: switching between conversations and reading them, sending
 * one message to many contacts, a phone number in a message sent an SMS, and the settings screen.
 */
public class ChatsTest {
    private static int MSN;
    private static CommunityUIHandler alice;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start("src/test/resources/test.jad");
        alice = Phone.signInAlice();
        MSN = AppController2.msnIndex;
    }

    /** Every test starts on the contact list. */
    @Before
    public void showList() throws Exception {
        UiAction.runAction(new ActionTask(MSN, 3));
        Phone.waitFor(CallLogScreen.class);
    }

    /** A message from another user arrives; its popup is answered with the given soft key. */
    private static void receive(final String user, String text, String key) throws Exception {
        Phone.post("/wv", "WV12SM2 SI=" + Phone.signIn(user) + " RE=wv:alice MC=\"" + text + "\"");
        Phone.await(user + "'s message", new Phone.Condition() {
            public boolean holds() {
                return alice.findConversation(user) != null && Phone.screen() instanceof AlertScreen;
            }
        });
        Thread.sleep(1500);
        Phone.press(key);
        Phone.waitFor(ConversationScreen.class);
    }

    /** Opens the main menu and runs the entry with the given label. */
    private static void runMenuItem(String label) throws Exception {
        Phone.press("SOFT1");
        Phone.waitFor(MenuLayer.class);
        Widget[] items = Phone.screen().rootGroup.getChildren();
        for (int i = 0; !((Command2) items[i]).getLabel().equals(label); i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
    }

    private static boolean hasBubble(Contact2 contact) throws Exception {
        ContactRow row = new ContactRow(MSN);
        row.setContact(contact, false);
        java.lang.reflect.Field bubble = ContactRow.class.getDeclaredField("bubbleIcon");
        bubble.setAccessible(true);
        return bubble.get(row) == UiStyle.loadImageAt(MSN, "bubble.png");
    }

    @Test
    public void switchesConversationsByKeysAndReadsThem() throws Exception {
        receive("bob", "hello from bob", "SOFT2");
        receive("carol", "hi from carol", "SOFT1");
        assertTrue(hasBubble(alice.getContact("carol")));
        java.lang.reflect.Field label = ConversationItem.class.getDeclaredField("label");
        label.setAccessible(true);
        assertEquals("2 open conversations", ((ScrollingLabel) label.get(ConversationItem.getInstance(MSN))).getText());

        // Right opens the conversation strip and moves on to carol's conversation.
        Phone.press("RIGHT");
        Phone.await("carol's conversation", new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof ConversationScreen
                        && ((ConversationScreen) Phone.screen()).getContact().getId().equals("carol");
            }
        });
        Thread.sleep(2500);
        // Right from the last conversation: the strip's tab for the contact list.
        Phone.press("RIGHT");
        Phone.waitFor(CallLogScreen.class);
        assertEquals(0, alice.findConversation("carol").getUnreadCount());
        assertFalse(hasBubble(alice.getContact("carol")));
        assertFalse(hasBubble(alice.getContact("bob")));
    }

    @Test
    public void sendsOneMessageToManyContacts() throws Exception {
        String bob = Phone.signIn("bob");
        String carol = Phone.signIn("carol");
        runMenuItem("Send to many");
        SendToManyScreen screen = (SendToManyScreen) Phone.waitFor(SendToManyScreen.class);
        assertTrue(Phone.focusedRow(screen), Phone.focusedRow(screen).startsWith("Bobby ("));
        Phone.press("SELECT", "DOWN");
        assertTrue(Phone.focusedRow(screen), Phone.focusedRow(screen).startsWith("Caz ("));
        Phone.press("SELECT");
        Phone.type("hi");
        Phone.press("SOFT1");
        Phone.waitFor(MenuLayer.class);
        Phone.press("SELECT");
        Phone.awaitPolled(bob, "SE=wv:alice");
        Phone.awaitPolled(carol, "MC=hi");
        // The notice that the message was sent; Back returns to the contact list.
        Phone.waitFor(AlertScreen.class);
        Phone.press("SOFT1");
        Phone.waitFor(SendToManyScreen.class);
        Phone.press("SOFT2");
        Phone.waitFor(CallLogScreen.class);
    }

    @Test
    public void sendsAnSmsToANumberInAMessage() throws Exception {
        File sent = new File(System.getProperty("user.home"), "sms/sent.txt");
        final long before = sent.length();
        receive("dave", "call me at 5551234", "SOFT2");
        // Up selects the number, Select opens its menu: Call, Send SMS, Send MMS.
        Phone.press("UP", "SELECT");
        Phone.waitFor(MenuLayer.class);
        Phone.press("DOWN", "SELECT");
        Phone.waitFor(AlertScreen.class);
        Phone.press("SOFT1");
        Phone.waitFor(ContactEditForm.class);
        Phone.type("ok");
        Phone.press("SOFT1");
        final File file = sent;
        Phone.await("the SMS", new Phone.Condition() {
            public boolean holds() throws Exception {
                return file.length() > before;
            }
        });
        RandomAccessFile in = new RandomAccessFile(sent, "r");
        in.seek(before);
        assertEquals("sms://5551234\tok", in.readLine());
        in.close();
    }

    @Test
    public void settingsChangeByKeysTakeEffectAndAreKept() throws Exception {
        String bob = Phone.signIn("bob");
        int rows = ((CallLogScreen) Phone.screen()).getItemCount();
        runMenuItem("Settings");
        AccountEditScreen settings = (AccountEditScreen) Phone.waitFor(AccountEditScreen.class);
        // The screen opens on the display name; the typed letter goes to its end.
        assertEquals(0, settings.headerRight.getSelectedIndex());
        Phone.type("x");

        // Down to "Show offline contacts", which is on, and Select turns it off.
        Widget[] fields = settings.headerRight.getChildren();
        java.lang.reflect.Field text = CheckItem.class.getDeclaredField("label");
        text.setAccessible(true);
        int showOffline = 0;
        while (!(fields[showOffline] instanceof CheckItem)
                || !((LabelItem) text.get(fields[showOffline])).getText().equals("Show offline contacts")) {
            showOffline++;
        }
        assertTrue(((CheckItem) fields[showOffline]).isChecked());
        while (settings.headerRight.getSelectedIndex() != showOffline) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertFalse(((CheckItem) fields[showOffline]).isChecked());
        Phone.press("SOFT1");

        Phone.waitFor(CallLogScreen.class);
        assertTrue(((CallLogScreen) Phone.screen()).getItemCount() < rows);
        Phone.awaitPolled(bob, "(AI,T,Allyx)");
        // What a restart reads back from the record store.
        assertFalse(new CommunityController(MSN, alice).isShowOfflineContacts());
    }
}
