package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Content that reports its size and draws itself into a given area.
 */
public abstract class Renderable {

    public abstract int getPreferredWidth();


    public abstract int getPreferredHeight();

    public abstract void drawContent(Graphics g, int offsetX, int offsetY, int viewportWidth, int viewportHeight);
}
