package unnamed;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs ui.Main in MicroEmulator's headless device inside the test's JVM (one start a
 * JVM; Surefire forks one JVM a test class) and presses the device's keys.
 */
final class Phone {
    private static boolean serverStarted;
    private static final java.io.ByteArrayOutputStream served = new java.io.ByteArrayOutputStream();

    private Phone() {
    }

    /** Starts ui.Main with the given JAD (relative to the project root), with the phone's files (FileConnection). */
    static void start(String jad) throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--logCallLocation", "false",
                "--impl", "org.microemu.cldc.file.PhoneFileSystem", "--propertiesjad", new File(jad).getAbsolutePath(), "ui.Main"});
    }

    /** Starts the messaging-server stand-in on the ports that src/test/resources/test.jad names. */
    static synchronized void startServer() throws Exception {
        if (!serverStarted) {
            // What the stand-in got: it logs each request it serves, which served() keeps.
            final java.io.PrintStream console = System.out;
            System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
                public void write(int b) {
                    console.write(b);
                    served.write(b);
                }
            }, true));
            System.setProperty("standin.dir", "stubs");
            server.StandInServer.main(new String[] {"28080", "28081"});
            serverStarted = true;
        }
    }

    /** The requests that the stand-in served so far, each with its reply, as it logs them. */
    static String served() throws java.io.IOException {
        return served.toString("UTF-8");
    }

    /** A field of a program object that its class keeps private, such as a screen's message. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Sends one request to the server stand-in as another client would, and returns the reply. */
    static String post(String path, String body) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:28080" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        java.io.InputStream in = c.getInputStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    /** Signs alice in on MSN as the program does after its sign-in screen, and waits for her contacts. */
    static CommunityUIHandler signInAlice() throws Exception {
        final int msn = AppController2.msnIndex;
        AppController2.getInstance().initCommunities();
        AppController2.getSession(msn).setCredentials("alice", "alice1", false, false, 1);
        UiAction.runAction(new ActionTask(msn, 2));
        final CommunityUIHandler alice = AppController2.getCommunityData(msn);
        await("alice's contacts", new Condition() {
            public boolean holds() {
                return alice.getContact("carol") != null && alice.getContact("bob") != null;
            }
        });
        return alice;
    }

    /** Signs a user in over plain HTTP, as a second client would, and returns the session id. */
    static String signIn(String user) throws java.io.IOException {
        String reply = post("/login", "WV12LR0 UI=wv:" + user + " PW=" + user + "1");
        return reply.substring(reply.indexOf("SI=") + 3).trim();
    }

    /** Back to the contact list of the community, with the notices left open closed. */
    static void home(int community) throws Exception {
        for (int i = 0; i < 5 && screen() instanceof AlertScreen; i++) {
            press("SOFT1");
            Thread.sleep(1500);
        }
        UiAction.runAction(new ActionTask(community, 3));
        waitFor(CallLogScreen.class);
    }

    /** Something a test waits for. */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to fifteen seconds for the condition. */
    static void await(String what, Condition condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits for what the server queued for a session to contain the text. */
    static void awaitPolled(final String sid, final String text) throws Exception {
        final StringBuffer got = new StringBuffer();
        await(text, new Condition() {
            public boolean holds() throws Exception {
                got.append(post("/wv", "WV12PO9 SI=" + sid));
                return got.toString().indexOf(text) >= 0;
            }
        });
    }

    /** The letters of each digit key in the default key map (GENERAL/keyMapConfig.txt). */
    private static final String[] KEYS = {" 0", ".,?!1@'-", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    /** Types text into the focused field by multi-tap, waiting out the tap timeout after each letter. */
    static void type(String text) throws InterruptedException {
        for (int i = 0; i < text.length(); i++) {
            for (int key = 0; key < KEYS.length; key++) {
                int taps = KEYS[key].indexOf(text.charAt(i)) + 1;
                for (int t = 0; t < taps; t++) {
                    press(String.valueOf(key));
                }
            }
            Thread.sleep(1300);
        }
    }

    /** Presses and releases each named key ("SOFT1", "SOFT2", "SELECT", "UP", "5", ...). */
    static void press(String... names) throws InterruptedException {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (int i = 0; i < names.length; i++) {
            J2SEButton button = button(names[i]);
            input.buttonPressed(button, '\0');
            input.buttonReleased(button, '\0');
            Thread.sleep(100);
        }
    }

    private static J2SEButton button(String name) {
        Vector all = new Vector(DeviceFactory.getDevice().getButtons());
        all.addAll(DeviceFactory.getDevice().getSoftButtons());
        for (Enumeration e = all.elements(); e.hasMoreElements();) {
            Object b = e.nextElement();
            if (b instanceof J2SEButton && name.equals(((J2SEButton) b).getName())) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException("no key " + name);
    }

    /** The screen that the canvas shows now. */
    static UserInterface screen() {
        return MainCanvas.getInstance().getCurrentScreen();
    }

    /** The title of a list's focused row (the row drawn for the selection) as it is painted. */
    static String focusedRow(ItemSource list) throws Exception {
        java.lang.reflect.Field title = ChatRow.class.getDeclaredField("titleField");
        title.setAccessible(true);
        return ((LabelItem) title.get(list.getPrimaryIcon())).getText();
    }

    /**
     * Waits up to ten seconds for the canvas to show a screen of the given class, then lets its
     * slide-in end: the soft keys answer once the screen has been painted in place.
     */
    static UserInterface waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            UserInterface s = screen();
            if (type.isInstance(s)) {
                Thread.sleep(1500);
                return s;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("expected " + type.getName() + " but the screen is " + screen());
    }
}
