package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Content that reports its size and draws itself into a given area.
 */
public abstract class Renderable {

    public abstract int getPreferredWidth();


    public abstract int getPreferredHeight();

    public abstract void drawContent(Graphics g, int offsetX, int offsetY, int viewportWidth, int viewportHeight);

    /** Width of the scroll bar column (the preferred width). */
    public final int getWidth() {
        return getPreferredWidth();
    }

    /** Minimum thumb length (the preferred height). */
    public final int getHeight() {
        return getPreferredHeight();
    }

    public final int getMinLength() {
        return getPreferredHeight();
    }

    /** Draws the thumb of the given length at the given offset; x is the right edge. */
    public final void paint(Graphics g, int x, int y, int offset, int length) {
        drawContent(g, x, y, offset, length);
    }
}
