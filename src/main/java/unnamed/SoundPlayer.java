/*
 * Plays alert sounds one at a time on its own thread, fed by a queue of resource paths. The play
 * methods build a path from ConfigManager, map the AppController2 alert volume to a level, read
 * the bytes and append the path unless it is already queued. run takes the queue head, starts a
 * Player, waits on the soundData monitor until playerUpdate sees the player closed, then drops the
 * head; a static muted flag pauses this loop.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import ui.Main;

/**
 * Singleton sound playback with a FIFO queue. Sounds already in the queue are skipped.
 * Sound files come from ConfigManager, the volume from the AppController preferences.
 */
public final class SoundPlayer extends Thread implements PlayerListener {

    private static SoundPlayer instance;
    /**
     * Maps each queued path to {path, content type, bytes, Integer volume}; also the monitor on
     * which run waits for the current sound to finish.
     */
    private Hashtable soundData = new Hashtable();
    /**
     * Paths in arrival order; the head stays in place while it plays, so a request for the same
     * sound during playback is dropped as a duplicate.
     */
    private Vector queue = new Vector();
    private Player player;
    private static boolean muted = false;

    private SoundPlayer() {
    }

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
            instance.start();
        }
        return instance;
    }

    public final void run() {
        while (true) {
            // Sleeps on the queue monitor while there is nothing to play or sound is muted.
            // enqueueSound and unmute wake it with notifyAll.
            synchronized (this.queue) {
                // A plain if, not a loop: after any wake the code below rechecks the queue size
                // and muted, so an early wake only costs one pass.
                if (this.queue.size() == 0 || muted) {
                    try {
                        this.queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            if (!muted) {
                Object[] snd = null;

                synchronized (this.queue) {
                    if (this.queue.size() > 0) {
                        snd = (Object[]) this.soundData.get(this.queue.elementAt(0));
                    }
                }
                if (snd != null) {
                    closePlayer(getInstance().player);

                    String contentType = (String) snd[1];
                    byte[] buf = (byte[]) snd[2];
                    Integer volume = (Integer) snd[3];

                    synchronized (this.soundData) {
                        if (buf != null) {
                            this.player = createPlayer(buf, contentType, volume.intValue());
                        }
                        if (this.player != null)
                            try {
                                this.player.start();
                                // Blocks until playerUpdate receives CLOSED; at END_OF_MEDIA
                                // playerUpdate closes the player, which produces that CLOSED
                                // event.
                                this.soundData.wait();
                            } catch (Exception e) {
                                // If starting or waiting throws, the sound is replaced by a 1.5
                                // second vibration and the entry is still removed below.
                                vibrate2(1500);
                            }
                    }
                }
                synchronized (this.queue) {
                    if (this.queue.size() > 0) {
                        this.soundData.remove(this.queue.elementAt(0));
                        this.queue.removeElementAt(0);
                    }
                }
            }
        }
    }

    private final Player createPlayer(byte[] buf, String contentType, int volume) {
        Player plr = null;
        try {
            plr = Manager.createPlayer(new ByteArrayInputStream(buf), contentType);
            plr.addPlayerListener(this);
            if (plr.getState() == Player.UNREALIZED)
                plr.realize();
            if (plr.getState() == Player.PREFETCHED)
                plr.prefetch();
            ((VolumeControl) ((Controllable) plr).getControl("VolumeControl")).setLevel(volume);
        } catch (Exception e) {
            // On any failure the half-built player is detached and closed, and null is returned so
            // run starts nothing.
            if (plr != null) {
                plr.removePlayerListener(this);
                plr.close();
            }
            plr = null;
        }
        return plr;
    }

    public final void playerUpdate(Player source, String event, Object eventData) {
        if (event != null && event.equals(PlayerListener.END_OF_MEDIA)) {
            if (source != null) {
                closePlayer(source);
            }
            closePlayer(getInstance().player);
        }
        if (event != null && event.equals(PlayerListener.CLOSED)) {
            synchronized (this.soundData) {
                this.soundData.notifyAll();
            }
        }
    }

    public final void playAlert() {
        // The full path serves both as resource name and as queue key, so each of the three sounds
        // can be queued at most once at a time.
        enqueueSound(ConfigManager.getCommunityPath(-1) + ConfigManager.getInstance().getErrorSoundFile(), ConfigManager.getInstance().getMimeType());
    }

    public final void playMessage() {
        enqueueSound(ConfigManager.getCommunityPath(-1) + ConfigManager.getInstance().getMessageSoundFile(), ConfigManager.getInstance().getMimeType());
    }

    public final void playRing() {
        enqueueSound(ConfigManager.getCommunityPath(-1) + ConfigManager.getInstance().getContactSoundFile(), ConfigManager.getInstance().getMimeType());
    }

    /**
     * Vibrates and then sleeps the calling thread for the same time, so callers, including run,
     * block for the whole vibration.
     */
    public static void vibrate2(int duration) {
        Display.getDisplay(Main.instance).vibrate(duration);
        try {
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void enqueueSound(String soundFile, String mimeType) {
        if (muted)
            return;
        int vl = 0;
        // Preference 0 gives level 100, 1 gives 30, 2 gives 0 and 3 gives -1 plus a one second
        // vibration; other values leave 0, and only levels above zero are queued.
        switch (AppController2.getInstance().getAlertVolume()) {
            case 0:
                vl = 100;
                break;
            case 1:
                vl = 30;
                break;
            case 2:
                vl = 0;
                break;
            case 3:
                vl = -1;
                vibrate2(1000);
                break;
        }
        if (vl > 0) {
            try {
                byte[] buf = null;
                synchronized (this.queue) {
                    // Bytes are read under the queue lock and before the duplicate check, so a
                    // duplicate request still reads its resource.
                    buf = readResource(soundFile);

                    int volume = vl;
                    String contentType = mimeType;
                    String alertId = soundFile;
                    boolean old = false;
                    // Check if already in queue
                    for (int i = 0; i < this.queue.size(); i++) {
                        if (((String) this.queue.elementAt(i)).equals(alertId)) {
                            old = true;
                            break;
                        }
                    }
                    if (!old) {
                        Object[] arr = new Object[]{
                                alertId, contentType,
                                buf, new Integer(volume)
                        };

                        // The map entry is stored before the path is queued and notifyAll is
                        // called, so run finds data for the head it is woken for.
                        this.soundData.put(alertId, arr);
                        System.out.println("sounds.size " + this.queue.size() + " " + alertId);
                        this.queue.addElement(alertId);

                        this.queue.notifyAll();
                    } else
                        new StringBuffer().append("util.SoundPlayer: playAlert [").append(alertId).append("] - sound already played").toString();
                }
            } catch (IOException e) {
                new StringBuffer().append("SoundPlayer.playSound ").append(e).toString();
                vibrate2(1000);
            }
        }
    }

    private byte[] readResource(String resourceName) throws IOException {
        InputStream is = null;
        byte[] buf = null;

        try {
            is = getClass().getResourceAsStream(resourceName);
            // getResourceAsStream returns null for a missing resource; turning that into an
            // IOException sends it to enqueueSound's vibration fallback.
            if (is == null)
                throw new IOException(resourceName);
            buf = FileStore.readAll(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }

        return buf;
    }

    /**
     * Sets the flag first so run stops taking new sounds, then stops the current player; paths
     * still queued wait until unmute.
     */
    public static void mute() {
        muted = true;
        try {
            if (instance != null) {
                closePlayer(getInstance().player);
            }
        } catch (Throwable e) {

        }
    }

    private static void closePlayer(Player plr) {
        synchronized (instance) {
            if (plr != null) {
                try {
                    // The state checks run in sequence, so a STARTED player is stopped, then
                    // deallocated from PREFETCHED, then closed from REALIZED in one call.
                    if (plr.getState() == Player.STARTED)
                        plr.stop();
                    if (plr.getState() == Player.PREFETCHED)
                        plr.deallocate();
                    if (plr.getState() == Player.REALIZED || plr.getState() == Player.UNREALIZED)
                        plr.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Wakes run, which waits on the queue monitor while muted, so queued sounds resume.
     */
    public static void unmute() {
        muted = false;
        if (instance != null) {
            synchronized (instance.queue) {
                instance.queue.notifyAll();
            }
        }
    }
}
