package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The own profile (public identity, status message) and what the contact list and the contact
 * details show, with groups and public identity on (profile.jad). The tests run in name order:
 * the first one makes alice's first sign-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {
    private static CommunityUIHandler alice;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start("src/test/resources/profile.jad");
    }

    /** Alice signed in, on the contact list. */
    private static CommunityUIHandler signedIn() throws Exception {
        if (alice == null) {
            alice = Phone.signInAlice();
        }
        UiAction.runAction(new ActionTask(AppController2.msnIndex, 3));
        Phone.waitFor(CallLogScreen.class);
        return alice;
    }

    /** The profile menu's item with the given label. */
    private static Command2 profileItem(String label) {
        Vector items = ContactMenu.fillProfileItems(AppController2.msnIndex);
        for (int i = 0; i < items.size(); i++) {
            if (label.equals(((Command2) items.elementAt(i)).getLabel())) {
                return (Command2) items.elementAt(i);
            }
        }
        throw new AssertionError("no profile item " + label);
    }

    /** Alice's display name as the server gives it to bob. */
    private static String nick(String bobSid) throws Exception {
        String reply = Phone.post("/wv", "WV12GP2 SI=" + bobSid + " UI=wv:alice PS=(AI)");
        return reply.substring(reply.indexOf("(AI,T,") + 6, reply.indexOf(")", reply.indexOf("(AI,T,")));
    }

    /** A request in the server's XML form. */
    private static String xml(String sid, String request) {
        return "<WV-CSP-Message><Session><SessionDescriptor><SessionID>" + sid + "</SessionID></SessionDescriptor>"
                + "<Transaction><TransactionContent>" + request + "</TransactionContent></Transaction></Session></WV-CSP-Message>";
    }

    /** Waits for a presence notice about alice that bob gets and that holds the given text. */
    private static String alicePresence(final String bobSid, final String part) throws Exception {
        final String[] found = new String[1];
        Phone.await("alice's presence with " + part, new Phone.Condition() {
            public boolean holds() throws Exception {
                String reply = Phone.post("/wv", "WV12PO3 SI=" + bobSid);
                if (reply.indexOf("wv:alice") >= 0 && reply.indexOf(part) >= 0) {
                    found[0] = reply;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Waits for a menu other than the given one, and moves its selection to the given item. */
    private static UserInterface select(final UserInterface previous, String label) throws Exception {
        Phone.await("a menu", new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof MenuLayer && Phone.screen() != previous;
            }
        });
        Thread.sleep(500);
        MenuLayer menu = (MenuLayer) Phone.screen();
        Command2[] items = menu.getItems();
        for (int i = 0; i < items.length; i++) {
            if (label.equals(items[i].getLabel())) {
                return menu;
            }
            Phone.press("DOWN");
        }
        throw new AssertionError("no menu item " + label);
    }

    /** The texts of the labels and fields a screen shows, in order. */
    private static Vector shown(Widget w, Vector out) {
        if (w instanceof LabelItem && ((LabelItem) w).getText() != null) {
            out.addElement(((LabelItem) w).getText());
        } else if (w instanceof ContactListItem) {
            out.addElement(((ContactListItem) w).getTitle());
        }
        Widget[] kids = w.getChildren();
        for (int i = 0; kids != null && i < kids.length; i++) {
            shown(kids[i], out);
        }
        return out;
    }

    /** The title of the list's focused row as it is painted. */
    private static String focusedRow(CallLogScreen list) throws Exception {
        java.lang.reflect.Field title = ContactRow.class.getDeclaredField("titleText");
        title.setAccessible(true);
        return ((LabelItem) title.get(list.getPrimaryIcon())).getText();
    }

    @Test
    public void aFirstSignInAsksForThePublicIdentity() throws Exception {
        AppController2.getInstance().initCommunities();
        AppController2.getSession(AppController2.msnIndex).setCredentials("alice", "alice1", false, false, 1);
        // What accepting the community's terms does before the first sign-in.
        AppController2.getCommunityState(AppController2.msnIndex).markDirty();
        UiAction.runAction(new ActionTask(AppController2.msnIndex, 2));
        Phone.waitFor(ContactEditForm.class);
        Phone.type("z");
        Phone.press("SOFT1");
        Phone.waitFor(CallLogScreen.class);
        alice = AppController2.getCommunityData(AppController2.msnIndex);
        final String bob = Phone.signIn("bob");
        Phone.await("the new display name on the server and in the list", new Phone.Condition() {
            public boolean holds() throws Exception {
                return nick(bob).equals("Allyz") && "Allyz".equals(alice.getOwnContact().getAlias());
            }
        });

        // Another client of alice's changes her first name; the profile menu's "Public identity"
        // shows the server's names, and Save sends them.
        String other = Phone.post("/login", "WV12LR0 UI=wv:alice PW=alice1");
        Phone.post("/wv", xml(other.substring(other.indexOf("SI=") + 3).trim(),
                "<UpdatePresence-Request><ContainedvCard>N:Archer;Alicia;</ContainedvCard></UpdatePresence-Request>"));
        UiAction.runAction(profileItem(Strings.getString(AppController2.msnIndex, Strings.PUBLIC_IDENTITY)).getAction());
        UserInterface form = Phone.waitFor(ContactEditForm.class);
        assertTrue(shown(form.rootGroup, new Vector()).contains("Alicia"));
        Phone.press("DOWN");
        Phone.type("n");
        Phone.press("SOFT1");
        Phone.waitFor(CallLogScreen.class);
        Phone.await("the server gets the names", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.post("/wv", xml(bob, "<GetPresence-Request><UserID>alice</UserID></GetPresence-Request>"))
                        .indexOf("N:Archer;Alician;") >= 0;
            }
        });
    }

    @Test
    public void contactDetailsShowTheNickname() throws Exception {
        UiAction.runAction(new ActionTask(AppController2.msnIndex, 13, signedIn().getContact("bob")));
        Vector texts = shown(Phone.waitFor(ContactDetailsScreen.class).rootGroup, new Vector());
        // The row "Display name:" (its label text) and its value.
        assertEquals("Bobby", texts.elementAt(texts.indexOf(Strings.get(AppController2.msnIndex, Strings.DISPLAY_NAME_LABEL) + ":") + 1));
    }

    @Test
    public void groupsShowTheServerListsWithTheirContacts() throws Exception {
        signedIn();
        CallLogScreen list = CallLogScreen.getInstance(AppController2.msnIndex);
        StringBuffer rows = new StringBuffer();
        int count = list.getItemCount();
        for (int i = 0; i < count; i++) {
            String row = focusedRow(list);
            rows.append(row.substring(0, row.indexOf(" ("))).append(' ');
            if (i < count - 1) {
                Phone.press("DOWN");
            }
        }
        assertEquals("Friends Bobby Caz Work Davy Ivy ", rows.toString());
        for (int i = 1; i < count; i++) {
            Phone.press("UP");
        }
    }

    @Test
    public void statusMessageKeepsTheNameAndOutlivesAPresenceChange() throws Exception {
        signedIn();
        String bob = Phone.signIn("bob");
        String name = nick(bob);
        UiAction.runAction(profileItem(Strings.getString(AppController2.msnIndex, Strings.STATUS_MESSAGE)).getAction());
        Phone.waitFor(ContactEditForm.class);
        Phone.type("at 9");
        Phone.press("SOFT1");
        String presence = alicePresence(bob, ";at 9\"");
        assertTrue(presence, presence.indexOf("(AI,T," + name + ")") >= 0);
        // The nickname that Join chat room offers (the room alias) is not the status text.
        assertFalse("at 9".equals(AppController2.getCommunityData(AppController2.msnIndex).getRoomKey()));

        // By keys: Menu, Profile, Busy; the menu closes.
        CallLogScreen list = (CallLogScreen) Phone.waitFor(CallLogScreen.class);
        java.lang.reflect.Field header = CallLogScreen.class.getDeclaredField("selector");
        final java.lang.reflect.Field icon = ChatRow.class.getDeclaredField("statusIcon");
        header.setAccessible(true);
        icon.setAccessible(true);
        final Object own = header.get(list);
        final Object online = icon.get(own);
        Phone.press("SOFT1");
        UserInterface menu = select(null, Strings.getString(AppController2.msnIndex, Strings.PROFILE));
        Phone.press("RIGHT");
        select(menu, Strings.getStatusName(AppController2.msnIndex, 3, true));
        Phone.press("SELECT");
        presence = alicePresence(bob, "(UA,T,DISCREET)");
        assertTrue(presence, presence.indexOf(";at 9\"") >= 0);
        assertTrue(Phone.screen() instanceof CallLogScreen);
        // The own header on the list shows the new state with no key pressed.
        Phone.await("the header's new state", new Phone.Condition() {
            public boolean holds() throws Exception {
                return icon.get(own) != online;
            }
        });
    }
}
