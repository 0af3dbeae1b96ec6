package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sign-in details, cancel, the server's and the network's notices, and the server's help pages.
 * The stand-in runs on a copy of its data folder, so a test may change client.txt.
 */
public class SessionTest {
    private static final File DATA = new File("target/session-standin");

    @BeforeClass
    public static void start() throws Exception {
        DATA.mkdirs();
        for (File f : new File("stubs").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(DATA, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.setProperty("standin.dir", DATA.getPath());
        server.StandInServer.main(new String[] {"28080", "28081"});
        Phone.start("src/test/resources/test.jad");
        Phone.waitFor(IdentityScreen.class);
        AppController2.getInstance().initCommunities();
    }

    /** Shows a screen of a community on the display, as the program's navigator does. */
    private static void show(int community, int screen) {
        AppController2.setCurrentCommunity(community);
        UiAction.runAction(new ScreenNavigator(community, screen));
    }

    /** Starts a sign-in as the program does after its sign-in screen, with the community shown. */
    private static CommunityUIHandler startSignIn(int community, String user, String password) {
        AppController2.setCurrentCommunity(community);
        AppController2.getSession(community).setCredentials(user, password, false, false, 1);
        UiAction.runAction(new ActionTask(community, 2));
        return AppController2.getCommunityData(community);
    }

    /** Signs in and waits for a contact of the user's list, so the list requests are done. */
    private static void signIn(int community, String user, String password, String contact) throws Exception {
        startSignIn(community, user, password);
        awaitContact(community, contact);
    }

    private static void awaitContact(final int community, final String contact) throws Exception {
        Phone.await(contact + " in the contact list", new Phone.Condition() {
            public boolean holds() {
                return AppController2.getSession(community).isLoggedIn()
                        && AppController2.getCommunityData(community).getContact(contact) != null;
            }
        });
        Thread.sleep(1000);
    }

    private static void signOut(final int community) throws Exception {
        final CommunityController account = AppController2.getSession(community);
        UiAction.runAction(new ActionTask(community, 12));
        Phone.await("signed out", new Phone.Condition() {
            public boolean holds() {
                return !account.isLoggedIn() && AppController2.getScreen(community) instanceof SignInScreen;
            }
        });
    }

    /** The texts a screen shows, its soft keys last. */
    private static String shown(UserInterface screen) {
        StringBuffer b = new StringBuffer();
        collect(screen.rootGroup, b);
        b.append(" [").append(screen.panel.getLeftCommand() == null ? "" : screen.panel.getLeftCommand().getText());
        b.append("|").append(screen.panel.getRightCommand() == null ? "" : screen.panel.getRightCommand().getText()).append("]");
        return b.toString();
    }

    private static void collect(Widget w, StringBuffer b) {
        if (w instanceof LabelItem && ((LabelItem) w).getText() != null) {
            b.append(((LabelItem) w).getText()).append('\n');
        }
        Widget[] kids = w == null ? null : w.getChildren();
        for (int i = 0; kids != null && i < kids.length; i++) {
            collect(kids[i], b);
        }
    }

    /**
     * Keeps the stand-in busy, as a slow network or server would: its one request thread waits for
     * the rest of this request's head until release.
     */
    private static Socket hold() throws Exception {
        Socket s = new Socket("127.0.0.1", 28080);
        s.getOutputStream().write("POST /wv HTTP/1.1\r\nHost: 127.0.0.1\r\n".getBytes("ISO-8859-1"));
        s.getOutputStream().flush();
        Thread.sleep(300);
        return s;
    }

    private static void release(Socket s) throws Exception {
        OutputStream out = s.getOutputStream();
        out.write("Content-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
        out.flush();
        s.getInputStream().read();
        s.close();
    }

    @Test
    public void cancelReturnsToSignInAndALateReplyDoesNotSignIn() throws Exception {
        final int msn = AppController2.msnIndex;
        final CommunityController account = AppController2.getSession(msn);

        // No answer comes: Cancel gives the sign-in screen back within cancelTimeout (10 s).
        Socket busy = hold();
        startSignIn(msn, "dave", "dave1");
        Phone.waitFor(ProgressScreen.class);
        Phone.press("SOFT2");
        long cancelled = System.currentTimeMillis();
        while (!(Phone.screen() instanceof SignInScreen) && System.currentTimeMillis() - cancelled < 11000) {
            Thread.sleep(100);
        }
        assertTrue(Phone.screen() instanceof SignInScreen);
        release(busy);
        assertFalse(account.isLoggedIn());

        // The answer comes after Cancel: the session it opened is signed out at once.
        String bob = Phone.signIn("bob");
        Phone.post("/wv", "WV12PO1 SI=" + bob);
        busy = hold();
        startSignIn(msn, "carol", "carol1");
        Phone.waitFor(ProgressScreen.class);
        Phone.press("SOFT2");
        Thread.sleep(1000);
        release(busy);
        final StringBuffer seen = new StringBuffer();
        final String sid = bob;
        Phone.await("carol online, then offline again", new Phone.Condition() {
            public boolean holds() throws Exception {
                seen.append(Phone.post("/wv", "WV12PO2 SI=" + sid));
                int on = seen.indexOf("wv:carol,((OS,T,T)");
                return on >= 0 && seen.indexOf("wv:carol,((OS,T,F)", on) > on;
            }
        });
        Thread.sleep(1000);
        assertFalse(account.isLoggedIn());
        assertTrue(Phone.screen() instanceof SignInScreen);
    }

    @Test
    public void rememberedPasswordAndAutomaticSignIn() throws Exception {
        final int yahoo = AppController2.yahooIndex;

        // After carol's sign-out her name stays and the password field has the focus.
        signIn(yahoo, "carol", "carol1", "bob");
        signOut(yahoo);
        Phone.waitFor(SignInScreen.class);
        Phone.type("carol1");
        // The second box also ticks the first.
        Phone.press("DOWN", "DOWN", "SELECT", "SOFT1");
        Phone.await("the contact list or the community's terms", new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof IdentityScreen || Phone.screen() instanceof CallLogScreen;
            }
        });
        if (Phone.screen() instanceof IdentityScreen) {
            Thread.sleep(1500);
            Phone.press("SOFT1");
        }
        Phone.waitFor(CallLogScreen.class);
        awaitContact(yahoo, "bob");

        // At its next start the program reads what it saved and signs carol in by itself.
        signOut(yahoo);
        AppController2.getInstance().initCommunities();
        awaitContact(yahoo, "bob");
        signOut(yahoo);
    }

    @Test
    public void tooOldClientSeesUpdateScreenAndIsNotSignedIn() throws Exception {
        final int msn = AppController2.msnIndex;
        File client = new File(DATA, "client.txt");
        OutputStream out = new FileOutputStream(client);
        out.write("9.0 http://127.0.0.1:28080/download/Messenger.jad\n".getBytes("UTF-8"));
        out.close();
        try {
            startSignIn(msn, "alice", "alice1");
            Phone.await("update screen", new Phone.Condition() {
                public boolean holds() {
                    return Phone.screen() instanceof SignInOptionsScreen;
                }
            });
            UserInterface screen = Phone.waitFor(SignInOptionsScreen.class);
            assertEquals("Update required\nA new version of the application is required. Choose OK to download it.\n [OK|Close]",
                    shown(screen));
            UiAction download = screen.panel.getLeftCommand().getAction();
            java.lang.reflect.Field url = FileOpenAction.class.getDeclaredField("url");
            url.setAccessible(true);
            assertEquals("http://127.0.0.1:28080/download/Messenger.jad", url.get(download));
            Thread.sleep(1000);
            assertFalse(AppController2.getSession(msn).isLoggedIn());
        } finally {
            Files.copy(new File("stubs/client.txt").toPath(), client.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void lostNetworkShowsTheNoticeInEveryCommunity() throws Exception {
        final int msn = AppController2.msnIndex;
        final int yahoo = AppController2.yahooIndex;
        signIn(msn, "alice", "alice1", "dave");
        signIn(yahoo, "carol", "carol1", "bob");

        // In flight mode the phone's connection fails with error -5105; a failing name lookup
        // carries the same number in its message.
        Transaction request = new Transaction();
        request.setCommunityId(msn);
        request.setType("SYNC");
        request.reserveSlot(Transaction.nextId());
        request.setText("http://flight-5105.invalid/");
        ProtocolHandler.send(request, false);

        String notice = Strings.get(Strings.QUESTION);
        for (int c = 0; c < AppController2.communityCount; c++) {
            final int community = c;
            Phone.await("the notice in community " + c, new Phone.Condition() {
                public boolean holds() {
                    return AppController2.getScreen(community) instanceof SignInOptionsScreen;
                }
            });
            assertTrue(shown(AppController2.getScreen(c)).indexOf(notice) >= 0);
        }
        assertTrue(shown(Phone.waitFor(SignInOptionsScreen.class)).indexOf(notice) >= 0);

        Phone.await("the request given up", new Phone.Condition() {
            public boolean holds() throws Exception {
                Thread.sleep(500);
                return !TransportThread.isBusy(TransportThread.getInstance());
            }
        });
        signOut(msn);
        signOut(yahoo);
    }

    @Test
    public void helpShowsTheTopicPageOrTheError() throws Exception {
        final int msn = AppController2.msnIndex;
        signIn(msn, "alice", "alice1", "dave");
        UiAction.runAction(new ActionTask(msn, 3));
        Phone.waitFor(CallLogScreen.class);

        // Main menu: Help is the third entry from the end.
        Phone.press("SOFT1");
        Phone.waitFor(UserInterface.class);
        Thread.sleep(500);
        Phone.press("UP", "UP", "UP", "SELECT");
        UserInterface page = Phone.waitFor(SignInOptionsScreen.class);
        assertTrue(shown(page), shown(page).startsWith("Information\nYour contacts appear in their groups"));
        Phone.press("SOFT2");
        Phone.waitFor(CallLogScreen.class);

        // Add-contact form: its menu's second entry.
        Phone.press("SOFT1");
        Thread.sleep(500);
        Phone.press("SELECT");
        Phone.waitFor(ContactEditForm.class);
        Phone.press("SOFT1");
        Thread.sleep(500);
        Phone.press("DOWN", "SELECT");
        page = Phone.waitFor(SignInOptionsScreen.class);
        assertTrue(shown(page), shown(page).startsWith("Information\nTo add a contact"));
        Phone.press("SOFT2");
        Phone.waitFor(ContactEditForm.class);

        // A topic the server lacks ends the progress with the error text.
        UiAction.runAction(new ActionTask(msn, 14, "799"));
        Phone.waitFor(ProgressScreen.class);
        for (int i = 0; i < 25 && !(Phone.screen() instanceof SignInOptionsScreen); i++) {
            Thread.sleep(1000);
        }
        page = Phone.waitFor(SignInOptionsScreen.class);
        assertTrue(shown(page), shown(page).indexOf(Strings.get(msn, Strings.FILE_TEXT_ID)) >= 0);
        signOut(msn);
    }
}
