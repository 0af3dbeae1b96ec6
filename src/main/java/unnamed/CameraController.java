package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraController {
    private static CameraController instance = null;
    /**
     * Set by start and never cleared in this class; when true, releaseResources asks the runtime
     * for a garbage collection.
     */
    private static boolean active = false;
    /**
     * Stays -1 until start picks a camera; it is passed to Strings, AlertManager and ActionTask as
     * the slot for messages and actions.
     */
    private static int cameraIndex = -1;
    private ImageViewer session = null;
    private boolean running = false;
    /**
     * Armed flag: set by arm after a successful start, cleared by stopPlayer and clearState;
     * releaseResources and toggleMode branch on it.
     */
    private boolean ready = false;
    private boolean finishing = false;
    private long startTime = 0;
    private String captureFormat;
    /**
     * Time of the last start, stop, snapshot or failed start; -1 means none yet, which skips the
     * usage delay in startCapture and makes getElapsedMillis report Long.MAX_VALUE.
     */
    private long lastActionTime = -1;
    private boolean flipped = false;
    /** The camera ("capture://video") and its viewfinder, shown over the viewer's picture pane. */
    private Player player = null;
    private VideoControl videoControl = null;

    private CameraController() {
        // Snapshot encoding, read once; it also forms the discarded capture name, e.g.
        // "Captured.png" with the default.
        captureFormat = ConfigManager.getInstance().getString("captureEncoding", "png");
    }

    public final void start(int index) {
        cameraIndex = index;
        active = true;
        this.session = ImageViewer.forCamera(index);
        AppController2.getInstance();
        ImageViewer.setDisplay(AppController2.getDisplay());
        this.session.setStatus(Strings.get(index, Strings.CAMERA_INITIALIZING));
        this.session.refresh();
    }

    public final synchronized void startCapture() {
        try {
            // Usage delay: with the default 30000 ms, a last action 29600 ms ago gives 29600 + 500
            // = 30100, not below the limit, so the start proceeds; 29400 ms ago gives 29900 and
            // throws.
            if (this.lastActionTime != -1L && System.currentTimeMillis() - this.lastActionTime + 500L < (long) ConfigManager.getInstance().getInt("CameraUsageDelay", 30000)) {
                // Caught below and rethrown unchanged through sneakyThrow, so callers receive this
                // plain Exception although the method declares none.
                throw new Exception("CAMERA_USAGE_DELAY");
            } else {
                // Stamped before the camera opens, so even a start that fails below begins a new
                // delay window.
                this.lastActionTime = System.currentTimeMillis();
                this.startTime = System.currentTimeMillis();
                this.session.prepare();
                this.session.startPreview();
                this.running = true;
                if (ConfigManager.getInstance().getBoolean("delayCameraStart", false)) {
                    // Delayed start: a one-shot Timer runs a DelayedStartTask for this controller
                    // after 300 ms, then cancels itself so its thread ends; this method returns
                    // without waiting for it.
                    final Timer timer = new Timer();
                    final TimerTask delayed = new DelayedStartTask(this);
                    timer.schedule(new TimerTask() {
                        public void run() {
                            try {
                                delayed.run();
                            } finally {
                                timer.cancel();
                            }
                        }
                    }, 300L);
                } else {
                    // Immediate start: on failure the running flag and preview are rolled back
                    // before the MediaException propagates, while failStart has already closed the
                    // player.
                    try {
                        this.failStart();
                    } catch (MediaException e) {
                        this.running = false;
                        this.session.stopPreview();
                        throw e;
                    }
                }

                AppController2.getInstance();
                // The viewer session becomes this camera's current screen only if another screen
                // is showing.
                if (!(AppController2.getScreen(cameraIndex) instanceof ImageViewer)) {
                    AppController2.getInstance();
                    AppController2.setScreen(this.session);
                }

                AppController2.getInstance().refresh();
                ((Canvas) MainCanvas.getInstance()).setFullScreenMode(false);
                ((Canvas) MainCanvas.getInstance()).setFullScreenMode(true);
            }
        } catch (Throwable thrown) {
            // Catches everything, including the usage-delay Exception and MediaException, and
            // rethrows it as is.
            throw sneakyThrow(thrown);
        }
    }

    public final synchronized void stopCapture() {
        // Stopping also counts as a camera use, so a new startCapture must wait out the usage
        // delay from now.
        this.lastActionTime = System.currentTimeMillis();
        this.running = false;

        try {
            // Stop failures are ignored so the player is still closed and waiting threads are
            // still woken.
            this.stopPlayer();
        } catch (Exception ignored) {
            ;
        }

        // The camera is given back; the next start opens it again.
        this.closePlayer();
        // Wakes any threads waiting on this controller's monitor.
        this.notifyAll();
    }

    public final synchronized boolean isRunning() {
        return this.running;
    }

    /**
     * Starts the camera with its viewfinder on the canvas, over the viewer's picture pane, and
     * arms the controller. lastActionTime is stamped first, so a failed start still counts toward
     * the usage delay; a failure closes the camera and throws.
     */
    final synchronized void failStart() throws MediaException {
        this.lastActionTime = System.currentTimeMillis();
        try {
            // Created on the first start or after closePlayer; after takeSnapshot or stopPlayer
            // the player stays open and is only restarted.
            if (this.player == null) {
                this.player = Manager.createPlayer("capture://video");
                this.player.realize();
                this.videoControl = (VideoControl) this.player.getControl("VideoControl");
                this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MainCanvas.getInstance());
                // The viewfinder is placed and sized to match the viewer's picture pane when the
                // player is created; later starts reuse that placement.
                Widget pane = ImageViewer.getHostA(this.session);
                this.videoControl.setDisplayLocation(pane.getX(), pane.getY());
                this.videoControl.setDisplaySize(pane.getWidth2(), pane.getHeight2());
            }
            this.videoControl.setVisible(true);
            this.player.start();
            this.arm();
            this.session.setStatus(Strings.get(cameraIndex, Strings.CAMERA_READY));
        } catch (Exception e) {
            this.closePlayer();
            throw new MediaException(Strings.get(cameraIndex, Strings.CAMERA_GET_PICTURE_LOCK_ERROR));
        }
    }

    /**
     * Takes the picture in the viewfinder, in captureEncoding, and pauses the camera, which stays
     * open and armed for a retake; the viewer then shows the picture and holds its bytes for
     * sending or saving.
     */
    private synchronized void takeSnapshot() throws MediaException {
        this.lastActionTime = System.currentTimeMillis();
        // Null when the camera was never started or has been closed.
        if (this.videoControl == null) {
            throw new MediaException(Strings.get(cameraIndex, Strings.CAMERA_GET_PICTURE_LOCK_ERROR));
        }
        // The snapshot is taken while the viewfinder is still showing; hiding and stopping come
        // after.
        byte[] picture = this.videoControl.getSnapshot("encoding=" + this.captureFormat);
        this.videoControl.setVisible(false);
        this.player.stop();
        this.session.stopPreview();
        this.session.loadImage(picture, 0);
    }

    private void closePlayer() {
        // With no player open it only clears the fields.
        if (this.player != null) {
            this.player.close();
        }
        this.player = null;
        this.videoControl = null;
    }

    private synchronized void stopPlayer() throws MediaException {
        this.lastActionTime = System.currentTimeMillis();
        // Status returns to ready and the camera is hidden and stopped but kept open, so failStart
        // can restart it without creating it again.
        this.session.setStatus(Strings.get(cameraIndex, Strings.CAMERA_READY));
        if (this.player != null) {
            this.videoControl.setVisible(false);
            this.player.stop();
        }
        // Disarms, so a later releaseResources does nothing until the next successful start.
        this.ready = false;
        this.session.stopPreview();
        ((Canvas) MainCanvas.getInstance()).setFullScreenMode(false);
        ((Canvas) MainCanvas.getInstance()).setFullScreenMode(true);
    }

    /**
     * Does nothing unless armed. The finishing flag, guarded by the session's monitor, keeps a
     * release and a capture from overlapping. The release that sets finishing clears it again.
     */
    public final void releaseResources() {
        release: {
            if (this.ready) {
                ImageViewer.forCamera(cameraIndex);
                ImageViewer.discardCapture("Captured." + this.captureFormat);
                ImageViewer.forCamera(cameraIndex);
                ImageViewer.discardCapture("Captured." + this.captureFormat);
                AlertManager.getInstance().hide(cameraIndex);
                ((UserInterface) this.session).panel = new SoftkeyBar((MenuEntry) null, (MenuEntry) null);
                // The viewer is put back to its initial look: empty softkey bar, initializing
                // status, inactive.
                this.session.setStatus(Strings.get(cameraIndex, Strings.CAMERA_INITIALIZING));
                this.session.setActive(false);
                CameraController controller = this;
                synchronized (controller.session) {
                    // already finishing: the ongoing release clears the flag
                    if (controller.finishing) {
                        return;
                    }

                    controller.finishing = true;
                }

                // active is static and set by start, so this holds once any camera has been
                // started.
                if (active) {
                    Runtime.getRuntime().gc();
                }

                synchronized (controller.session) {
                    controller.finishing = false;
                }
            }
        }
        // Reached on every path except the early return above, so an unarmed call also clears
        // finishing.
        synchronized (this.session) {
            this.finishing = false;
        }
    }

    public final void capture() {
        // Clears any alert and discards the earlier captured file before taking a new snapshot.
        AlertManager.getInstance().clearSlot(cameraIndex, false);
        AlertManager.getInstance().hide(cameraIndex);
        ImageViewer.forCamera(cameraIndex);
        ImageViewer.discardCapture("Captured." + this.captureFormat);

        try {
            synchronized (this.session) {
                // A release in progress wins and the capture is dropped silently.
                if (this.finishing) {
                    return;
                }

                this.session.prepare();
            }

            // running is set outside the session lock; takeSnapshot then needs a started camera or
            // it throws.
            this.running = true;
            this.takeSnapshot();
            this.session.setStatus(Strings.get(cameraIndex, Strings.CAMERA));
        } catch (Exception error) {
            // Any failure stops the camera, which also disarms it, then shows the exception's
            // message in an alert titled with the camera string, with one softkey labelled SAVE
            // bound to ActionTask 21 for this camera.
            try {
                this.running = false;
                this.stopPlayer();
            } catch (MediaException ignored) {
                ;
            }

            Strings.get(cameraIndex, Strings.CAMERA_GET_PICTURE_LOCK_ERROR);
            String message = error.getMessage();
            Hashtable options;
            (options = new Hashtable()).put("title", Strings.get(cameraIndex, Strings.CAMERA));
            options.put("text", message);
            options.put("cmdLine", new SoftkeyBar(new MenuEntry(Strings.get(cameraIndex, Strings.SAVE), new ActionTask(cameraIndex, 21)), (MenuEntry) null));
            AlertManager.getInstance().showWithOptions(cameraIndex, 16, true, options);
        }

    }

    public final String getCaptureFormat() {
        return this.captureFormat;
    }

    public static CameraController getInstance() {
        // Created lazily on the first call; the constructor reads captureEncoding from
        // ConfigManager.
        if (instance == null) {
            instance = new CameraController();
        }

        return instance;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final void clearState() {
        // Clears both flags; the check always holds since running was just set false.
        this.running = false;
        if (!this.running) {
            this.ready = false;
        }

    }

    public final long getElapsedMillis() {
        if (this.lastActionTime == -1L) {
            return Long.MAX_VALUE;
        } else {
            long elapsed;
            // Clamped to at least 1001 ms: 300 ms since the last action reports 1001, 5000 ms
            // reports 5000.
            return (elapsed = System.currentTimeMillis() - this.lastActionTime) <= 1001L ? 1001L : elapsed;
        }
    }

    public final void toggleMode() {
        // Unarmed: only the flipped flag toggles. Armed: flipped is reset, actions 42 and 39 run,
        // and lastActionTime is cleared between them so the usage delay no longer applies to the
        // next startCapture.
        if (!this.ready) {
            this.flipped = !this.flipped;
        } else {
            try {
                this.flipped = false;
                UiAction.runAction(new ActionTask(cameraIndex, 42));
                this.lastActionTime = -1L;
                UiAction.runAction(new ActionTask(cameraIndex, 39));
            } catch (Exception error) {
                (new StringBuffer()).append("EXCEPTION IN CameraController ").append(error.getMessage()).toString();
            }
        }
    }

    public final boolean isFlipped() {
        return this.flipped;
    }

    public final void arm() {
        this.ready = true;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and the throwable leaves unchanged; the declared
        // return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
