package unnamed;

import java.util.TimerTask;

import javax.microedition.media.MediaException;

/**
 * Starts the camera a moment after {@link CameraController#startCapture} when the
 * delayCameraStart setting is on.
 */
final class DelayedStartTask extends TimerTask {

    private final CameraController controller;

    DelayedStartTask(CameraController controller) {
        this.controller = controller;
    }

    public final void run() {
        try {
            this.controller.failStart();
        } catch (MediaException e) {
            // the controller has stamped the failure; nothing waits for this task
        }
    }
}
