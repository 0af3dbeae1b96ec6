/*
 * A Canvas whose paint method is empty, so it draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Canvas that draws nothing.
final class BlankCanvas extends Canvas {
    protected final void paint(final Graphics graphics) {
    }
}
