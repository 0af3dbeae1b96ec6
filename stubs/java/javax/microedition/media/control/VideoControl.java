/*
 * Stand-in for the MMAPI VideoControl, which MicroEmulator 2.0.4 lacks: the members the camera
 * (CameraController) calls; the camera stand-in (javax.microedition.media.CameraPlayer) is one.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends javax.microedition.media.Control {
    /** The video is drawn by the phone straight onto the given Canvas. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
