package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The contact jobs of a signed-in alice: add, rename, delete, block, authorisation requests and
 * the phone-book import, each checked against the server stand-in's lists.
 */
public class ContactsTest {
    private static int MSN;
    private static CommunityUIHandler alice;
    /** A second session of alice's, over HTTP, that reads her lists from the server. */
    private static String reader;

    @BeforeClass
    public static void start() throws Exception {
        // The emulator reports no PIM version of its own; the phone book is the stand-in's file.
        System.setProperty("microedition.pim.version", "1.0");
        File book = new File("target/contacts-phonebook.txt");
        FileWriter w = new FileWriter(book);
        w.write("Gold;Gina;mobile=+15550007\n");
        w.close();
        System.setProperty("pim.file", book.getAbsolutePath());
        Phone.startServer();
        Phone.start("src/test/resources/contacts.jad");
        alice = Phone.signInAlice();
        MSN = AppController2.msnIndex;
    }

    /** Each job starts from alice's contact list, with the notices left open closed. */
    @Before
    public void home() throws Exception {
        Phone.home(MSN);
    }

    /** Alice's contact lists and blocked list as the server holds them. */
    private static String server() throws Exception {
        String sid = reader != null ? reader : (reader = Phone.signIn("alice"));
        return Phone.post("/wv", "WV12LM1 SI=" + sid + " CL=Friends") + " "
                + Phone.post("/wv", "WV12LM2 SI=" + sid + " CL=Work") + " " + Phone.post("/wv", "WV12GB3 SI=" + sid);
    }

    private static void awaitServer(String what, final String text, final boolean present) throws Exception {
        Phone.await(what, new Phone.Condition() {
            public boolean holds() throws Exception {
                return (server().indexOf(text) >= 0) == present;
            }
        });
    }

    private static Contact2 contact(String name) {
        Contact2 c = alice.getContact(name);
        if (c == null) {
            c = new Contact2();
            c.setName(name);
        }
        return c;
    }

    /** The text of the popup that alice's community shows now. */
    private static String alertText() throws Exception {
        java.lang.reflect.Field f = AlertManager.class.getDeclaredField("activeAlerts");
        f.setAccessible(true);
        ChatMessage shown = ((ChatMessage[]) f.get(null))[MSN];
        return shown == null ? "" : shown.getText();
    }

    /** Runs an action that asks first, and accepts. */
    private static void confirm(int action, String name) throws Exception {
        UiAction.runAction(new ActionTask(MSN, action, contact(name)));
        Phone.waitFor(AlertScreen.class);
        Phone.press("SOFT1");
    }

    /** The contact menu of a listed contact offers block and rename, not the request menu. */
    @Test
    public void contactMenuOfListedContact() throws Exception {
        java.util.Vector items = ContactMenu.getContactMenuItems(MSN, alice.getContact("bob"));
        StringBuffer labels = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            labels.append(((Command2) items.elementAt(i)).getLabel()).append('|');
        }
        String shown = labels.toString();
        assertTrue(shown, shown.indexOf(Strings.get(MSN, Strings.BLOCK) + "|") >= 0);
        assertTrue(shown, shown.indexOf(Strings.get(MSN, Strings.BLOCK_AND_DELETE)) >= 0);
        assertTrue(shown, shown.indexOf(Strings.get(MSN, Strings.RENAME_CONTACT)) >= 0);
        assertFalse(shown, shown.indexOf(Strings.get(MSN, Strings.DENY) + "|") >= 0);
    }

    /** Add by messenger id from the main menu's add submenu (screen 42). */
    @Test
    public void addsContactByMessengerId() throws Exception {
        UiAction.runAction(new ScreenNavigator(MSN, 42));
        Phone.waitFor(ContactEditForm.class);
        Phone.type("eve");
        Phone.press("SOFT1");
        Thread.sleep(1000);
        Phone.press("SELECT");
        Phone.await("eve on the phone", new Phone.Condition() {
            public boolean holds() {
                return alice.getContact("eve") != null;
            }
        });
        awaitServer("eve on the server", "wv:eve", true);
        // The notice shows over the contact list that the form goes back to.
        Phone.waitFor(AlertScreen.class);
        assertTrue(MainCanvas.getInstance().getMainScreen() instanceof CallLogScreen);
    }

    /** Add by mobile number (screen 34): the server keeps frank under his number as typed, digits only. */
    @Test
    public void addsContactByMobileNumber() throws Exception {
        UiAction.runAction(new ScreenNavigator(MSN, 34));
        Phone.waitFor(ContactEditForm.class);
        // The field takes digits only, one key press each (no multi-tap).
        Phone.press("1", "5", "5", "5", "0", "0", "0", "6");
        Phone.press("SOFT1");
        Thread.sleep(1000);
        Phone.press("SELECT");
        awaitServer("the number on the server", "wv:15550006", true);
        Phone.await("the number on the phone", new Phone.Condition() {
            public boolean holds() {
                return alice.getContact("15550006") != null;
            }
        });
        Phone.await("frank's number on the row", new Phone.Condition() {
            public boolean holds() {
                return "+15550006".equals(alice.getContact("15550006").getNote());
            }
        });
        // The row behaves as one added by id: frank's presence reaches it, and no second row comes.
        Phone.post("/wv", "WV12RP1 SI=" + Phone.signIn("frank") + " UI=wv:alice AC=T");
        Phone.await("frank online on the number's row", new Phone.Condition() {
            public boolean holds() {
                return alice.getContact("15550006").isOnline();
            }
        });
        assertFalse(server().indexOf("wv:frank") >= 0);
    }

    /** Rename (screen 33): the new name reaches the server and the list. */
    @Test
    public void renamesContact() throws Exception {
        Hashtable params = new Hashtable();
        params.put("contact", alice.getContact("carol"));
        UiAction.runAction(new ScreenNavigator(MSN, 33, params));
        Phone.waitFor(ContactEditForm.class);
        Phone.type("ra");
        Phone.press("SOFT1");
        awaitServer("the new name on the server", "(Cazra,wv:carol)", true);
        Phone.await("the new name on the phone", new Phone.Condition() {
            public boolean holds() {
                return "Cazra".equals(alice.getContact("carol").getDisplayName());
            }
        });
    }

    /** Delete (action 6): dave leaves the server's list and the phone's, with a deleted notice. */
    @Test
    public void deletesContact() throws Exception {
        confirm(6, "dave");
        awaitServer("dave off the server", "wv:dave", false);
        Phone.await("dave off the phone", new Phone.Condition() {
            public boolean holds() {
                return alice.getContact("dave") == null;
            }
        });
        Phone.waitFor(AlertScreen.class);
        String notice = alertText();
        assertTrue(notice, notice.indexOf(Strings.get(MSN, Strings.ROOM_REMOVED_SUFFIX)) >= 0);
        Phone.press("SOFT1");
    }

    /** Block (action 7): bob is on the server's blocked list and the phone's, and his messages stop. */
    @Test
    public void blocksContact() throws Exception {
        confirm(7, "bob");
        Phone.await("bob blocked on the server", new Phone.Condition() {
            public boolean holds() throws Exception {
                String s = server();
                return s.substring(s.indexOf("BL=")).indexOf("wv:bob") > 0;
            }
        });
        Phone.await("bob blocked on the phone", new Phone.Condition() {
            public boolean holds() {
                return alice.isBlocked("bob");
            }
        });
        String bob = Phone.signIn("bob");
        Phone.post("/wv", "WV12SM2 SI=" + bob + " RE=wv:alice MC=\"still there?\"");
        Thread.sleep(3000);
        assertEquals(null, alice.findConversation("bob"));
        home();
        UiAction.runAction(new ScreenNavigator(MSN, 17));
        ContactListScreen blocked = (ContactListScreen) Phone.waitFor(ContactListScreen.class);
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < blocked.getItemCount(); i++) {
            rows.append(Phone.focusedRow(blocked)).append('|');
            Phone.press("DOWN");
        }
        assertTrue(rows.toString(), rows.toString().indexOf("Bobby (") >= 0);
    }

    /** Block and delete (action 9): ivy is blocked and leaves the server's list. */
    @Test
    public void blocksAndDeletesContact() throws Exception {
        confirm(9, "ivy");
        Phone.await("ivy blocked and deleted on the server", new Phone.Condition() {
            public boolean holds() throws Exception {
                String s = server();
                return s.indexOf("BL=(wv:ivy") >= 0 && s.indexOf("ML2 CP=((DN,Work)) UN=((Davy,wv:dave)) ") >= 0;
            }
        });
        Phone.await("ivy off the phone's list", new Phone.Condition() {
            public boolean holds() {
                return alice.getContact("ivy") == null && alice.isBlocked("ivy");
            }
        });
    }

    /** hank asks for alice; the popup's Allow opens the request menu, whose first item accepts and adds. */
    @Test
    public void acceptsAuthorizationRequest() throws Exception {
        final String hank = Phone.signIn("hank");
        Phone.post("/wv", "WV12LM1 SI=" + hank + " CL=Friends AN=((Alice,wv:alice))");
        Phone.waitFor(AlertScreen.class);
        Phone.press("SOFT2");
        Thread.sleep(1000);
        Phone.press("SELECT");
        awaitServer("hank in alice's list", "wv:hank", true);
        Phone.awaitPolled(hank, "wv:alice,((OS,T,T)");
    }

    /** jay asks for alice; Decline in the request menu answers no, and the server drops the request. */
    @Test
    public void declinesAuthorizationRequest() throws Exception {
        String jay = Phone.signIn("jay");
        Phone.post("/wv", "WV12LM1 SI=" + jay + " CL=Friends AN=((Alice,wv:alice))");
        Phone.waitFor(AlertScreen.class);
        Phone.press("SOFT2");
        Thread.sleep(1000);
        Phone.press("DOWN", "DOWN", "SELECT");
        Phone.await("the request answered", new Phone.Condition() {
            public boolean holds() throws Exception {
                String sid = Phone.signIn("alice");
                Thread.sleep(500);
                return Phone.post("/wv", "WV12PO1 SI=" + sid).indexOf("UI=wv:jay") < 0;
            }
        });
        assertTrue(server().indexOf("wv:jay") < 0);
    }

    /** A user signs in over HTTP and asks for alice; the popup is closed, which lists the request. */
    private static void ask(final String user) throws Exception {
        Phone.post("/wv", "WV12LM1 SI=" + Phone.signIn(user) + " CL=Friends AN=((Alice,wv:alice))");
        Phone.waitFor(AlertScreen.class);
        Phone.press("SOFT1");
        Phone.await(user + "'s request listed", new Phone.Condition() {
            public boolean holds() {
                return alice.hasRequestFrom(user);
            }
        });
    }

    /** Whether the server still holds a request of the user for alice. */
    private static boolean requestOnServer(String user) throws Exception {
        String sid = Phone.signIn("alice");
        Thread.sleep(500);
        return Phone.post("/wv", "WV12PO1 SI=" + sid).indexOf("UI=wv:" + user) >= 0;
    }

    /** A listed request opens its screen (15): Add contact adds kim; Deny answers lee no. */
    @Test
    public void answersRequestOnItsScreen() throws Exception {
        ask("kim");
        Hashtable params = new Hashtable();
        params.put("contact", "kim");
        UiAction.runAction(new ScreenNavigator(MSN, 15, params));
        Phone.waitFor(ContactOptionsScreen.class);
        Phone.press("SOFT1");
        awaitServer("kim in alice's list", "wv:kim", true);
        assertFalse(alice.hasRequestFrom("kim"));
        home();
        ask("lee");
        params.put("contact", "lee");
        UiAction.runAction(new ScreenNavigator(MSN, 15, params));
        Phone.waitFor(ContactOptionsScreen.class);
        Phone.press("SELECT");
        Thread.sleep(1000);
        Phone.press("DOWN", "DOWN", "DOWN", "SOFT1");
        Thread.sleep(1000);
        Phone.press("SOFT1");
        Phone.await("lee's request answered", new Phone.Condition() {
            public boolean holds() throws Exception {
                return !requestOnServer("lee");
            }
        });
        assertTrue(server().indexOf("wv:lee") < 0);
        assertFalse(alice.hasRequestFrom("lee"));
    }

    /**
     * The menu of a user who asks offers Add to contacts (19) and Deny (8): Deny answers ned no,
     * takes his request off the list and closes its progress.
     */
    @Test
    public void deniesFromContactMenu() throws Exception {
        ask("ned");
        java.util.Vector items = ContactMenu.getContactMenuItems(MSN, contact("ned"));
        assertEquals(Strings.get(MSN, Strings.ADD_TO_CONTACTS), ((Command2) items.elementAt(1)).getLabel());
        assertEquals(Strings.get(MSN, Strings.DENY), ((Command2) items.elementAt(2)).getLabel());
        UiAction.runAction(((Command2) items.elementAt(2)).getAction());
        Phone.await("ned's request answered", new Phone.Condition() {
            public boolean holds() throws Exception {
                return !requestOnServer("ned");
            }
        });
        Phone.waitFor(CallLogScreen.class);
        assertFalse(alice.hasRequestFrom("ned"));
    }

    /** With the list at maxContactsNumber, adding is refused with the limit's notice. */
    @Test
    public void refusesContactOverTheLimit() throws Exception {
        java.lang.reflect.Field f = ConfigManager.class.getDeclaredField("propertyCache");
        f.setAccessible(true);
        Hashtable cache = (Hashtable) f.get(ConfigManager.getInstance());
        String key = "community_maxContactsNumber_" + ConfigManager.getCommunityName(MSN);
        java.lang.reflect.Method listed = CommunityUIHandler.class.getDeclaredMethod("getFilteredContacts",
                boolean.class, boolean.class, boolean.class, boolean.class);
        listed.setAccessible(true);
        int count = ((java.util.Vector) listed.invoke(alice, true, false, false, false)).size();
        cache.put(key, String.valueOf(count));
        try {
            Contact2 zed = new Contact2();
            zed.setName("zed");
            UiAction.runAction(new ActionTask(MSN, 17, zed));
            Phone.waitFor(AlertScreen.class);
            String notice = alertText();
            assertTrue(notice, notice.startsWith(alice.getErrorText(ErrorCodes.CONTACT_LIMIT_REACHED)));
            assertEquals(null, alice.getContact("zed"));
        } finally {
            cache.remove(key);
        }
    }

    /** Phone-book import (screen 27): Select all, then Add selected; the server keeps gina under the number. */
    @Test
    public void importsPhoneBook() throws Exception {
        UiAction.runAction(new ScreenNavigator(MSN, 27));
        Phone.waitFor(HelpScreen.class);
        Phone.press("SOFT1");
        Thread.sleep(1500);
        Phone.press("SELECT");
        Phone.waitFor(HelpScreen.class);
        Phone.press("SOFT1");
        Thread.sleep(1500);
        Phone.press("DOWN", "DOWN", "SELECT");
        awaitServer("gina on the server", "wv:+15550007", true);
        Phone.await("gina on the phone", new Phone.Condition() {
            public boolean holds() {
                return alice.getContact("+15550007") != null;
            }
        });
    }
}
