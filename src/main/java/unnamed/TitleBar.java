/*
 * Paints a full-width bar at the top of the screen for its SoftkeyBar owner, with a gradient or
 * solid fill and a one-pixel line along the bottom edge. Taps on the right third of the screen go
 * to the owner's right command, while drags are ignored and return false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TitleBar extends Widget {

    /**
     * Two vertical margins plus the font height: margins of 3 and a 16-pixel font give 22.
     */
    public static int barHeight = UiStyle.cmdlineMarginV * 2 + UiStyle.cmdlineFont.getHeight();
    private boolean focused3 = true;
    private SoftkeyBar owner;

    public TitleBar(SoftkeyBar softkeyBar) {
        this.owner = softkeyBar;
        this.setBounds(0, 0, UiStyle.screenWidth, barHeight);
    }

    public final void paint(Graphics g) {
        this.paint(g, 0);
    }

    public final void paint(Graphics g, int stencil) {
        if (UiStyle.softKeyGradient != null) {
            GraphicsUtils.drawBorder(g, 0, 0, UiStyle.screenWidth, barHeight - 1, 4, 0, UiStyle.softKeyGradient);
        } else {
            g.setColor(UiStyle.softKeyColor);
            g.fillRect(0, 0, UiStyle.screenWidth, barHeight - 1);
        }

        // The bottom line takes palette color (0, 1) only outside layout mode 1 and while focused3
        // is true.
        if (UiStyle.layoutMode != 1 && this.focused3) {
            g.setColor(UiStyle.getColor(0, 1));
        } else {
            g.setColor(UiStyle.softKeyBackground);
        }

        g.fillRect(0, barHeight - 1, UiStyle.screenWidth, 1);
    }

    public final boolean onPointerReleased(int deltaX, int deltaY, int pointerX, int pointerY) {
        // Right third of the screen: with width 240, taps from x 160 through 240 count when a
        // right command is set.
        int rightBarStartX = UiStyle.screenWidth - UiStyle.screenWidth / 3;
        int rightBarEndX = UiStyle.screenWidth;
        if (this.owner.getRightCommand() != null && pointerX >= rightBarStartX && pointerX <= rightBarEndX) {
            return this.owner.invokeRight();
        }
        return super.onPointerReleased(deltaX, deltaY, pointerX, pointerY);
    }

    public final boolean onPointerDragged(int deltaX, int deltaY, int pointerX, int pointerY) {
        return false;
    }
}
