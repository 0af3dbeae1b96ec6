package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The chat-room jobs of a signed-in alice, with bob over HTTP: the public list and a join from it,
 * room messages both ways, an invitation accepted, and leaving, each checked against the server
 * stand-in's rooms.
 */
public class RoomsTest {
    private static int MSN;
    private static CommunityUIHandler alice;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        Phone.start("src/test/resources/test.jad");
        alice = Phone.signInAlice();
        MSN = AppController2.msnIndex;
    }

    /** Each job starts from alice's contact list, with the notices left open closed. */
    @Before
    public void home() throws Exception {
        Phone.home(MSN);
    }

    /** Moves down the open menu or choice list to the entry with this label, and selects it. */
    private static void choose(String label) throws Exception {
        Thread.sleep(500);
        ScrollList list = (ScrollList) Phone.screen().focusedItem;
        Widget[] items = list.getChildren();
        for (int i = 0; i < items.length; i++) {
            if (label.equals(((Command2) items[list.getSelectedIndex()]).getLabel())) {
                Phone.press("SELECT");
                return;
            }
            Phone.press("DOWN");
        }
        throw new AssertionError("no entry " + label);
    }

    /** Waits until the server's member list of the room has (or no longer has) the nickname. */
    private static void awaitMember(final String sid, final String room, final String nick, final boolean in) throws Exception {
        Phone.await(nick + (in ? " in " : " out of ") + room + " on the server", new Phone.Condition() {
            public boolean holds() throws Exception {
                return (Phone.post("/wv", "WV12GM1 SI=" + sid + " GI=" + room).indexOf("(" + nick + ",") >= 0) == in;
            }
        });
    }

    /** Chat rooms, Public chat rooms, Public chat room list: the server's rooms; Enter joins one. */
    @Test
    public void joinsRoomFromPublicList() throws Exception {
        Phone.press("SOFT1");
        choose(Strings.getString(MSN, Strings.CHAT_GROUPS));
        choose(Strings.getString(MSN, Strings.PUBLIC_CHAT));
        choose(Strings.getString(MSN, Strings.PUBLIC_CHAT_LIST));
        RoomsListScreen list = (RoomsListScreen) Phone.waitFor(RoomsListScreen.class);
        assertEquals(2, list.getItemCount());
        Vector rooms = alice.getGroups();
        assertEquals("lobby", ((ChatRoomInfo) rooms.elementAt(0)).getId());
        assertEquals("music", ((ChatRoomInfo) rooms.elementAt(1)).getId());
        Phone.press("SELECT");
        Phone.waitFor(ContactEditForm.class);
        Phone.type("al");
        Phone.press("SOFT1");
        Phone.waitFor(ConversationScreen2.class);
        awaitMember(Phone.signIn("bob"), "lobby", "al", true);
    }

    /** Bob's room message shows at once in the open room; alice's reaches bob; with the room closed a message marks its row in the list unread at once. */
    @Test
    public void roomMessagesBothWays() throws Exception {
        ConversationManager.getInstance().joinRoom(MSN, "music", "al");
        final ConversationScreen2 screen = (ConversationScreen2) Phone.waitFor(ConversationScreen2.class);
        final Vector messages = screen.getRoom().getConversation().getMessages();
        final String bob = Phone.signIn("bob");
        Phone.post("/wv", "WV12JG2 SI=" + bob + " GI=music SN=bob2");
        Phone.post("/wv", "WV12SM3 SI=" + bob + " RG=music MC=\"hi room\"");
        Phone.await("bob's message in the open room", new Phone.Condition() {
            public boolean holds() {
                return messages.size() > 0 && "hi room".equals(((ChatMessage) messages.lastElement()).getText())
                        && screen.messageList.getChildren().length == messages.size();
            }
        });

        Phone.type("yo");
        Phone.press("SOFT1");
        choose(Strings.getString(MSN, Strings.SEND_LABEL));
        final StringBuffer got = new StringBuffer();
        Phone.await("bob gets alice's message", new Phone.Condition() {
            public boolean holds() throws Exception {
                got.append(Phone.post("/wv", "WV12PO4 SI=" + bob));
                return got.toString().indexOf("SM=((al,music)) ") >= 0 && got.toString().indexOf(" MC=yo") >= 0;
            }
        });

        Phone.press("SOFT2");
        final CallLogScreen list = (CallLogScreen) Phone.waitFor(CallLogScreen.class);
        final java.lang.reflect.Field entries = CallLogScreen.class.getDeclaredField("entries");
        entries.setAccessible(true);
        final Object shown = entries.get(list);
        Phone.post("/wv", "WV12SM5 SI=" + bob + " RG=music MC=later");
        // The list is drawn anew at once (its rows rebuilt), with the room unread.
        Phone.await("the list redrawn with the room unread", new Phone.Condition() {
            public boolean holds() throws Exception {
                return entries.get(list) != shown && screen.getRoom().hasNewMessages();
            }
        });
    }

    /** Bob makes a private room and invites alice; its popup's OK opens the invitation's options. Returns bob's session. */
    private static String openInvitation(String room, String name, String invitation) throws Exception {
        String bob = Phone.signIn("bob");
        Phone.post("/wv", "WV12CG2 SI=" + bob + " GI=" + room + " GP=((NM," + name + "),(TY,Private)) JG=T");
        Phone.post("/wv", "WV12IR3 SI=" + bob + " II=" + invitation + " IT=GR GI=" + room + " RE=wv:alice");
        Phone.waitFor(AlertScreen.class);
        Phone.press("SOFT1");
        Phone.waitFor(ContactOptionsScreen.class);
        return bob;
    }

    /** Bob invites alice to his private room: the popup, the options (Accept), a nickname, and she is in. */
    @Test
    public void acceptsInvitation() throws Exception {
        String bob = openInvitation("bobsroom", "Bobs", "inv3");
        Phone.press("SELECT");
        choose(Strings.getString(MSN, Strings.ACCEPT));
        Phone.press("SOFT1");
        Phone.waitFor(ContactEditForm.class);
        Phone.type("al");
        Phone.press("SOFT1");
        Phone.waitFor(ConversationScreen2.class);
        awaitMember(bob, "bobsroom", "al", true);
        assertTrue(alice.getInvitations().isEmpty());
    }

    /** Participants: the private message goes to the member whose box is checked, not to the row under the cursor. */
    @Test
    public void privateMessageGoesToCheckedMember() throws Exception {
        String bob = Phone.signIn("bob");
        String carol = Phone.signIn("carol");
        Phone.post("/wv", "WV12CG2 SI=" + bob + " GI=pmroom GP=((NM,Pm),(TY,Public))");
        Phone.post("/wv", "WV12JG3 SI=" + bob + " GI=pmroom SN=bobby");
        Phone.post("/wv", "WV12JG4 SI=" + carol + " GI=pmroom SN=caz");
        ConversationManager.getInstance().joinRoom(MSN, "pmroom", "al");
        Phone.waitFor(ConversationScreen2.class);
        Phone.press("SOFT1");
        choose(Strings.getString(MSN, Strings.PARTICIPANTS_LABEL));
        Phone.waitFor(SendToManyScreen.class);
        // Select checks bobby (the first row) and moves to the input; Up puts the cursor on caz.
        Phone.press("SELECT", "UP");
        Phone.type("psst");
        Phone.press("SOFT1");
        choose(Strings.getString(MSN, Strings.SEND_LABEL));
        Phone.awaitPolled(bob, "psst");
    }

    /** Bob's invitation declined on its options screen (Cancel): its row leaves the list at once. */
    @Test
    public void declinesInvitation() throws Exception {
        openInvitation("bobsden", "Den", "inv4");
        Object invitation = alice.getInvitations().lastElement();
        Phone.press("SOFT2");
        CallLogScreen list = (CallLogScreen) Phone.waitFor(CallLogScreen.class);
        java.lang.reflect.Field entries = CallLogScreen.class.getDeclaredField("entries");
        entries.setAccessible(true);
        assertFalse("the declined invitation in the list", ((Vector) entries.get(list)).contains(invitation));
    }

    /** End conversation in an open room: the server's member list no longer has alice. */
    @Test
    public void leavesRoom() throws Exception {
        ConversationManager.getInstance().joinRoom(MSN, "lobby", "al");
        Phone.waitFor(ConversationScreen2.class);
        String bob = Phone.signIn("bob");
        awaitMember(bob, "lobby", "al", true);
        Phone.press("SOFT1");
        choose(Strings.getString(MSN, Strings.END_LABEL));
        awaitMember(bob, "lobby", "al", false);
        Phone.waitFor(CallLogScreen.class);
    }
}
