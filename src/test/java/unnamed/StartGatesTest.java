package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One start of ui.Main through its gates in their order (src/test/resources/gates.jad): the SMS
 * wake-up popup, the subscription SMS, the over-the-air settings, then general billing: its charge
 * question, the code (the verification setting is on), and the stand-in's unpaid answer, so the
 * program ends. The tests run in that order, each going on from the screen the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartGatesTest {
    private static File sms;
    private static UserInterface shown;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startServer();
        // A wake-up SMS waits for the connection that an earlier start registered.
        sms = new File("target/gates-sms");
        System.setProperty("sms.dir", sms.getPath());
        new File(sms, "push.txt").delete();
        new File(sms, "sent.txt").delete();
        File inbox = new File(sms, "inbox/5000");
        inbox.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(inbox, "1"));
        out.write("Bob wrote to you".getBytes("UTF-8"));
        out.close();
        javax.microedition.io.PushRegistry.registerConnection("sms://:5000", "ui.Main", "*");
        Phone.start("src/test/resources/gates.jad");
    }

    @Test
    public void a_wakeUpSmsAsksBeforeStarting() throws Exception {
        Phone.await("the wake-up popup", new Phone.Condition() {
            public boolean holds() {
                return Display.getDisplay(ui.Main.instance).getCurrent() instanceof Form;
            }
        });
        Displayable popup = Display.getDisplay(ui.Main.instance).getCurrent();
        assertTrue(((StringItem) ((Form) popup).get(0)).getText().indexOf("Bob wrote to you") > 0);
        assertEquals(0, new File(sms, "inbox/5000").list().length);
        Phone.press("SOFT2");
        // Yes starts the program: the next gate, the subscription question (51), shows.
        shown = Phone.waitFor(SignInOptionsScreen.class);
    }

    @Test
    public void b_subscriptionSmsIsSentOnce() throws Exception {
        Phone.press("SOFT1");
        Phone.await("the subscription SMS", new Phone.Condition() {
            public boolean holds() throws Exception {
                File sent = new File(sms, "sent.txt");
                return sent.exists() && new String(java.nio.file.Files.readAllBytes(sent.toPath()), "UTF-8")
                        .equals("sms://+15550100\tSUBSCRIBE IM\n");
            }
        });
        // Screen 53 (sent) follows; the flag that a second start reads is stored.
        Phone.await("screen 53", new Phone.Condition() {
            public boolean holds() {
                return Phone.screen() instanceof SignInOptionsScreen && Phone.screen() != shown;
            }
        });
        Thread.sleep(1500);
        RecordStore store = RecordStore.openRecordStore("AppCtrl", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.readUTF();
        assertTrue(in.readBoolean());
        Phone.press("SOFT1");
    }

    @Test
    public void c_otaSettingsAreKeptOverARestart() throws Exception {
        // The settings file (stubs/ota.txt, version 1) changes the background of the user's own
        // messages in an MSN conversation (MSN/config.txt holds e8f0ff); then the terms show.
        Phone.waitFor(IdentityScreen.class);
        assertEquals(0xfff0c0, ownMessageBackground());

        // A restart loads the settings again from the record store, first reached through the
        // app controller's own record, and does not fetch the file again.
        clear(ConfigManager.class);
        clear(VersionInfo.class);
        RmsManager.load(AppController2.getInstance());
        assertEquals(1, ConfigManager.getInstance().getInt("otaCfgUpdateVersion", -1));
        assertEquals(0xfff0c0, ownMessageBackground());
        assertFalse(ConfigManager.getInstance().isOtaCheckDue());
    }

    /** The colour that an MSN conversation paints behind a message of the user's own. */
    private static int ownMessageBackground() throws Exception {
        return ((Integer) Phone.field(new MessageItem(AppController2.msnIndex, "Ally", true, 0, "hi", 1), "bgColor")).intValue();
    }

    @Test
    public void d_generalBillingUnpaidEndsTheProgram() throws Exception {
        // Accepting the terms starts general billing: after the billing notice (11), the charge
        // question of the billing service (stubs/billing.txt) shows with its plans (23).
        Phone.press("SOFT1");
        Phone.waitFor(SignInOptionsScreen.class);
        Phone.press("SOFT1");
        UserInterface question = Phone.waitFor(ConfirmMessageScreen.class);
        assertEquals("Messenger costs 1.00 a day, charged to your phone bill. Choose a plan:", content(question));
        // The second plan, from the choice's pop-up list; OK asks for the code (24, the
        // verification setting is on).
        Phone.press("SELECT", "DOWN", "SELECT", "SOFT1");
        UserInterface verify = Phone.waitFor(ContactEditForm.class);
        assertEquals("Confirm the charge with your billing PIN.", ((LabelItem) Phone.field(verify, "titleLabel")).getText());
        assertTrue(Phone.field(verify, "mainField") != null);
        Phone.type("12");
        Phone.press("SOFT1");
        // The billing service answers the choice unpaid (23 with its text); OK ends the program.
        UserInterface unpaid = Phone.waitFor(ConfirmMessageScreen.class);
        assertEquals("Not paid: no charge was taken, so the service stays closed.", content(unpaid));
        Phone.press("SOFT1");
        Phone.await("the program's end", new Phone.Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getMIDletContext(ui.Main.instance) == null;
            }
        });
        // The server got the answer, and the program never went on to sign in.
        String log = Phone.served();
        assertTrue(log.indexOf("SV=((charge-GeneralBilling,week,12))") >= 0);
        assertTrue(log.indexOf("/login <-") < 0 && log.indexOf("/wv <-") < 0);
    }

    /** Drops a singleton, as a new start of the program finds none. */
    private static void clear(Class type) throws Exception {
        Field f = type.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static String content(UserInterface confirm) throws Exception {
        return ((ChatMessage) Phone.field(confirm, "message")).getContent();
    }
}
