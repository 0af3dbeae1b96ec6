package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pictures, from a conversation with bob (a phone client): the picture browser of the phone's
 * photos folder, sending one of them, the camera, and a received picture viewed and saved.
 */
public class PicturesTest {
    private static File photos;
    private static String bob;

    @BeforeClass
    public static void start() throws Exception {
        // The phone's photos folder (MicroEmulator's file system under user.home), with two pictures.
        photos = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/photos");
        photos.mkdirs();
        for (File old : photos.listFiles()) {
            old.delete();
        }
        Files.write(new File(photos, "red.png").toPath(), png(40, 30, Color.RED));
        Files.write(new File(photos, "green.png").toPath(), png(30, 40, Color.GREEN));
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");

        Phone.startServer();
        // bob is online on a phone before alice signs in: her first presence answers tell it.
        bob = Phone.signIn("bob");
        Phone.post("/wv", "WV12UP1 SI=" + bob + " UV=((OS,T,T),(UA,T,AVAILABLE),(CT,T,MP))");
        Phone.start("src/test/resources/test.jad");
        final CommunityUIHandler alice = Phone.signInAlice();
        UiAction.runAction(new ActionTask(AppController2.msnIndex, 3));
        Phone.waitFor(CallLogScreen.class);
        Phone.await("bob online on a phone", new Phone.Condition() {
            public boolean holds() {
                Contact2 c = alice.getContact("bob");
                return c.isOnline() && c.getClientType() == 1;
            }
        });
        Thread.sleep(2000);
        Phone.post("/wv", "WV12SM2 SI=" + bob + " RE=wv:alice MC=\"hello alice\"");
        Phone.waitFor(AlertScreen.class);
        Phone.press("SOFT2");
        Phone.waitFor(ConversationScreen.class);
    }

    @Test
    public void browserShowsThumbnailsAndSelectedPicture() throws Exception {
        // A sub-folder is listed under the picture, which keeps the focus when it changes.
        File folder = new File(photos, "trip");
        folder.mkdir();
        File inside = new File(folder, "blue.png");
        Files.write(inside.toPath(), png(20, 20, Color.BLUE));
        ChatScreen2 browser = openPictures();
        final ImageCache cache = ImageCache.getInstance();
        assertEquals(2, cache.getItemCount());
        Phone.await("the thumbnails", new Phone.Condition() {
            public boolean holds() {
                return cache.getThumbnail(new Integer(0)) != null && cache.getThumbnail(new Integer(1)) != null
                        && ChatScreen2.audioPlayer.hasCustomImage();
            }
        });
        assertNotNull(cache.getFullImage(new Integer(0)));
        assertEquals(cache.getItemData(0)[0], ChatScreen2.audioPlayer.getName());
        Phone.press("RIGHT");
        assertEquals(cache.getItemData(1)[0], ChatScreen2.audioPlayer.getName());
        assertTrue(ChatScreen2.audioPlayer.hasCustomImage());
        assertEquals(Strings.getString(AppController2.msnIndex, Strings.OPTIONS), browser.panel.getLeftCommand().getLabel());
        // Into the sub-folder and Back, twice: the picture gets its thumbnail again, and Up gives Options back.
        for (int round = 0; round < 2; round++) {
            Phone.press("DOWN", "SELECT");
            Phone.await("the sub-folder", new Phone.Condition() {
                public boolean holds() {
                    return "blue.png".equals(ChatScreen2.audioPlayer.getName());
                }
            });
            Phone.press("SOFT2");
            Phone.await("the thumbnail again", new Phone.Condition() {
                public boolean holds() {
                    return ChatScreen2.audioPlayer.hasCustomImage() && !"blue.png".equals(ChatScreen2.audioPlayer.getName());
                }
            });
            Phone.press("UP");
            Thread.sleep(500);
            assertEquals(Strings.getString(AppController2.msnIndex, Strings.OPTIONS), ((ChatScreen2) Phone.screen()).panel.getLeftCommand().getLabel());
            Phone.press("LEFT");
        }
        inside.delete();
        folder.delete();
        Phone.press("SOFT2");
        Phone.waitFor(ConversationScreen.class);
    }

    @Test
    public void sendsPictureFromFiles() throws Exception {
        openPictures();
        String name = ChatScreen2.audioPlayer.getName();
        Phone.press("SOFT1");
        Thread.sleep(1000);
        Phone.press("DOWN", "SELECT");
        String link = linkToBob();
        assertArrayEquals(Files.readAllBytes(new File(photos, name).toPath()), get(link));
        Phone.waitFor(ConversationScreen.class);
    }

    @Test
    public void sendsCameraSnapshotAndRetakes() throws Exception {
        pictureMenu();
        Phone.press("SELECT");
        Phone.waitFor(ImageViewer.class);
        assertTrue(CameraController.getInstance().isRunning());
        Phone.press("SELECT");
        assertNotNull(ImageViewer.getImageData());
        // Retake: the picture is dropped and the camera starts again, with no usage delay.
        Phone.press("SOFT1");
        Thread.sleep(1000);
        Phone.press("DOWN", "DOWN", "SELECT");
        Thread.sleep(1000);
        long retaken = System.currentTimeMillis();
        assertTrue(ImageViewer.getImageData() == null && CameraController.getInstance().isRunning());
        Phone.press("SELECT");
        byte[] snapshot = ImageViewer.getImageData();
        Phone.press("SOFT1");
        Thread.sleep(1000);
        Phone.press("SELECT");
        assertArrayEquals(snapshot, get(linkToBob()));
        Phone.waitFor(ConversationScreen.class);
        // CameraUsageDelay (20 s in the JAD) refuses the next start.
        pictureMenu();
        Phone.press("SELECT");
        Phone.waitFor(AlertScreen.class);
        assertTrue(!CameraController.getInstance().isRunning());
        Phone.press("SOFT1");
        Phone.waitFor(ConversationScreen.class);
        // The refusal leaves no camera viewer: a picture opened next is not "Starting camera...".
        openPictures();
        Phone.press("SOFT1");
        Thread.sleep(1000);
        Phone.press("SELECT");
        ImageViewer viewer = (ImageViewer) Phone.waitFor(ImageViewer.class);
        assertFalse(Strings.getString(AppController2.msnIndex, Strings.CAMERA_INITIALIZING).equals(((LabelItem) viewer.headerLeft.getChildren()[0]).getText()));
        Phone.press("SOFT2");
        Thread.sleep(1000);
        Phone.press("SOFT2");
        Phone.waitFor(ConversationScreen.class);
        // Once the JAD's wait has passed, the camera starts.
        Thread.sleep(Math.max(0, retaken + 21000 - System.currentTimeMillis()));
        pictureMenu();
        Phone.press("SELECT");
        Phone.waitFor(ImageViewer.class);
        assertTrue(CameraController.getInstance().isRunning());
        Phone.press("SOFT2");
        Phone.waitFor(ConversationScreen.class);
    }

    @Test
    public void receivesViewsAndSavesPicture() throws Exception {
        byte[] picture = png(300, 400, Color.BLUE);
        HttpURLConnection up = (HttpURLConnection) new URL("http://127.0.0.1:28080/content/from-bob.png").openConnection();
        up.setDoOutput(true);
        up.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((":" + bob).getBytes("UTF-8")));
        up.setRequestProperty("Content-Type", "image/png");
        up.getOutputStream().write(picture);
        final String link = new String(read(up.getInputStream()), "UTF-8");
        Phone.post("/wv", "WV12SM3 SI=" + bob + " RE=wv:alice MC=\"" + link + "\"");
        Phone.await("bob's link", new Phone.Condition() {
            public boolean holds() {
                java.util.Vector messages = AppController2.getCommunityData(AppController2.msnIndex).findConversation("bob").getMessages();
                return link.equals(((ChatMessage) messages.lastElement()).getText());
            }
        });
        // The link's menu, as a selected link in the message opens it: "Show picture".
        Hashtable params = new Hashtable();
        params.put("text", link);
        params.put("style", new Integer(1));
        UiAction.runAction(new ContactMenu(26, params, AppController2.msnIndex));
        Thread.sleep(1000);
        Phone.press("SELECT");
        ImageViewer viewer = (ImageViewer) Phone.waitFor(ImageViewer.class);
        // The keys move the picture; Fit to screen and Original size.
        Phone.press("DOWN");
        assertTrue(ImageViewer.getOffsetY(viewer) < 0);
        Phone.press("SOFT1");
        Thread.sleep(1000);
        Phone.press("DOWN", "SELECT");
        Thread.sleep(1500);
        assertTrue(ImageViewer.isPendingReload(viewer));
        // The picture scaled to the pane keeps its 3:4 shape.
        Image fitted = ImageViewer.getBuffer(viewer);
        assertTrue(fitted.getHeight() < 400 && Math.abs(fitted.getWidth() * 4 - fitted.getHeight() * 3) <= 4);
        Phone.press("SOFT1");
        Thread.sleep(1000);
        Phone.press("DOWN", "SELECT");
        Thread.sleep(1000);
        assertTrue(!ImageViewer.isPendingReload(viewer));
        // Save under the name offered.
        Phone.press("SOFT1");
        Thread.sleep(1000);
        Phone.press("SELECT");
        Phone.waitFor(FormScreen.class);
        final int before = photos.list().length;
        Phone.press("SOFT1");
        Phone.await("the saved picture", new Phone.Condition() {
            public boolean holds() {
                return photos.list().length > before;
            }
        });
        File saved = null;
        for (File f : photos.listFiles()) {
            if (!f.getName().equals("red.png") && !f.getName().equals("green.png")) {
                saved = f;
            }
        }
        assertTrue(saved.getName().endsWith(".png"));
        assertArrayEquals(picture, Files.readAllBytes(saved.toPath()));
        saved.delete();
        Phone.press("SOFT2");
        Phone.waitFor(ConversationScreen.class);
    }

    /** Menu, "Send picture": the camera and the pictures, in the conversation with bob. */
    private static void pictureMenu() throws Exception {
        if (!(Phone.screen() instanceof ConversationScreen)) {
            // As the contact list opens it (ActionTask.sendPicture does the same).
            ConversationManager.getInstance().openConversation(
                    AppController2.getCommunityData(AppController2.msnIndex).getContact("bob"), AppController2.msnIndex);
            Phone.waitFor(ConversationScreen.class);
        }
        Phone.press("SOFT1");
        Thread.sleep(1000);
        Phone.press("DOWN", "SELECT");
        Thread.sleep(1000);
    }

    private static ChatScreen2 openPictures() throws Exception {
        pictureMenu();
        Phone.press("DOWN", "SELECT");
        return (ChatScreen2) Phone.waitFor(ChatScreen2.class);
    }

    /** The picture link that bob gets next. */
    private static String linkToBob() throws Exception {
        final StringBuffer got = new StringBuffer();
        Phone.await("bob gets the link", new Phone.Condition() {
            public boolean holds() throws Exception {
                String reply = Phone.post("/wv", "WV12PO4 SI=" + bob);
                if (reply.indexOf("SE=wv:alice") >= 0 && reply.indexOf("MC=\"http") >= 0) {
                    got.append(reply.substring(reply.indexOf("MC=\"") + 4, reply.lastIndexOf('"')));
                }
                return got.length() > 0;
            }
        });
        return got.toString();
    }

    private static byte[] get(String link) throws Exception {
        return read(new URL(link).openStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private static byte[] png(int width, int height, Color colour) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
