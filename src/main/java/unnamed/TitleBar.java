package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TitleBar extends Widget {

    /**
     * Font height plus the vertical margin above and below it.
     */
    public static int barHeight = MainCanvas.cmdlineMarginV * 2 + MainCanvas.cmdlineFont.getHeight();
    private boolean focused3 = true;
    private SoftkeyBar owner;

    public TitleBar(SoftkeyBar softkeyBar) {
        this.owner = softkeyBar;
        this.setBounds(0, 0, MainCanvas.screenWidth, barHeight);
    }

    public final void paint(Graphics g) {
        this.paint(g, 0);
    }

    public final void paint(Graphics g, int stencil) {
        if (MainCanvas.softKeyGradient != null) {
            GraphicsUtils.drawBorder(g, 0, 0, MainCanvas.screenWidth, barHeight - 1, 4, 0, MainCanvas.softKeyGradient);
        } else {
            g.setColor(MainCanvas.softKeyColor);
            g.fillRect(0, 0, MainCanvas.screenWidth, barHeight - 1);
        }

        // The bottom 1 px line takes the focus colour only while focused and when layoutMode is
        // not 1.
        if (MainCanvas.layoutMode != 1 && this.focused3) {
            g.setColor(MainCanvas.getColor(0, 1));
        } else {
            g.setColor(MainCanvas.softKeyBackground);
        }

        g.fillRect(0, barHeight - 1, MainCanvas.screenWidth, 1);
    }

    public final boolean onPointerReleased(int deltaX, int deltaY, int pointerX, int pointerY) {
        // A tap in the right third of the screen fires the right command when one is set. Any
        // other tap falls through to the default handling.
        int rightBarStartX = MainCanvas.screenWidth - MainCanvas.screenWidth / 3;
        int rightBarEndX = MainCanvas.screenWidth;
        if (this.owner.getRightCommand() != null && pointerX >= rightBarStartX && pointerX <= rightBarEndX) {
            return this.owner.invokeRight();
        }
        return super.onPointerReleased(deltaX, deltaY, pointerX, pointerY);
    }

    /**
     * Drags are never handled here.
     */
    public final boolean onPointerDragged(int deltaX, int deltaY, int pointerX, int pointerY) {
        return false;
    }
}
