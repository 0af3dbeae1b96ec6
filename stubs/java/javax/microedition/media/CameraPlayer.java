/*
 * Stand-in for the phone's camera (see Manager): a capture player that is its own VideoControl.
 * It keeps where the viewfinder is shown, and each snapshot is a picture drawn here (a colour
 * that changes from shot to shot, the shot's number and time), encoded as the caller asks.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CameraPlayer implements Player, VideoControl {
    private static int shots;
    private int state = UNREALIZED;
    private final Vector listeners = new Vector();
    private Object display;
    private int x, y, width = 160, height = 120;
    private boolean visible;

    public void realize() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        if (state < REALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state < PREFETCHED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            tell(PlayerListener.STARTED, new Long(0));
        }
    }

    public void stop() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        if (state == STARTED) {
            state = PREFETCHED;
            tell(PlayerListener.STOPPED, new Long(0));
        }
    }

    public void deallocate() {
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            visible = false;
            tell(PlayerListener.CLOSED, null);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/raw";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    private void tell(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("not realized");
        }
        return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        if (display != null) {
            throw new IllegalStateException("display mode already set");
        }
        if (mode != USE_DIRECT_VIDEO || arg == null) {
            throw new IllegalArgumentException("only direct video on a canvas");
        }
        display = arg;
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("size");
        }
        this.width = width;
        this.height = height;
    }

    public void setVisible(boolean visible) {
        if (display == null) {
            throw new IllegalStateException("no display mode");
        }
        this.visible = visible;
    }

    /** The picture in view now: "encoding=png" (also for null) or "encoding=jpeg"/"encoding=jpg". */
    public byte[] getSnapshot(String type) throws MediaException {
        if (state != STARTED) {
            throw new MediaException("the camera is not running");
        }
        String encoding = type == null ? "png" : type.substring(type.indexOf('=') + 1).toLowerCase();
        String format = encoding.equals("png") ? "png" : encoding.equals("jpeg") || encoding.equals("jpg") ? "jpeg" : null;
        if (format == null) {
            throw new MediaException("unsupported encoding " + type);
        }
        int shot;
        synchronized (CameraPlayer.class) {
            shot = ++shots;
        }
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        for (int row = 0; row < height; row++) {
            g.setColor(Color.getHSBColor((shot * 0.27f) % 1f, 0.6f, 0.4f + 0.6f * row / height));
            g.drawLine(0, row, width - 1, row);
        }
        g.setColor(Color.WHITE);
        g.drawString("shot " + shot, 8, 18);
        g.drawString(new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date()), 8, 34);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, format, out);
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        return out.toByteArray();
    }
}
