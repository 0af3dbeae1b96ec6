/*
 * Paints a narrow strip, fadeLength + 3 wide, split at half height into an upper half with an up
 * glyph and a lower half with a down glyph, each colored by its enabled flag. A pointer release or
 * drag inside the strip's x range hits one half. When that half's flag is false, the owner's
 * canSelect gets -1 for the upper half or -2 for the lower one. Any hit in either half returns
 * true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollArrows extends Widget {
    private boolean upEnabled = true;
    private boolean downEnabled = true;
    private AccessChecker owner;
    private int centerOffset;
    /**
     * Starts at x as it is during construction; paint moves it to x - paddingRight, and the hit
     * test uses the value from the last paint.
     */
    private int arrowX = this.x;

    public ScrollArrows(AccessChecker owner) {
        this.owner = owner;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        this.arrowX = this.x - this.paddingRight;
        // Centers the up glyph vertically in the upper half.
        int upperArrowY = this.y + this.centerOffset / 2 - UiStyle.fadeSteps / 2;
        g.setColor(0);
        g.drawRect(this.arrowX, this.y, UiStyle.fadeLength + 3, this.getHeight2());
        g.setColor(13158600);
        g.fillRect(this.arrowX + 1, this.y + 1, UiStyle.fadeLength + 3 - 1, this.getHeight2() - 1);
        if (this.upEnabled) {
            g.setColor(8421504);
        } else {
            g.setColor(0);
        }

        GraphicsUtils.drawTicks(g, this.arrowX + (UiStyle.fadeLength + 3 - UiStyle.fadeOut[1][UiStyle.fadeOut[1].length - 1]) / 2 + 1, upperArrowY, UiStyle.fadeOut);
        g.setColor(0);
        // Divider line at the half-height mark.
        g.drawLine(this.arrowX, this.y + this.centerOffset, this.arrowX + (UiStyle.fadeLength + 3), this.y + this.centerOffset);
        if (this.downEnabled) {
            g.setColor(8421504);
        } else {
            g.setColor(0);
        }

        int downArrowY = this.y + this.centerOffset + this.centerOffset / 2 - UiStyle.fadeSteps / 2;
        GraphicsUtils.drawTicks(g, this.arrowX + (UiStyle.fadeLength + 3 - UiStyle.fadeIn[1][0]) / 2 + 1, downArrowY, UiStyle.fadeIn);
    }

    public final int getWidth2() {
        return UiStyle.fadeLength + 3;
    }

    public final void setHeight(int height) {
        super.setHeight(height);
        // With height 40 this gives 20, so, with getHeight2() at 40, the upper half answers taps
        // at y through y + 19 and the lower half at y + 21 through y + 40; a tap on y + 20 returns
        // false.
        this.centerOffset = height / 2;
    }

    public final void setUpEnabled(boolean enabled) {
        this.upEnabled = enabled;
    }

    public final void setDownEnabled(boolean enabled) {
        this.downEnabled = enabled;
    }

    public final boolean onPointerReleased(int deltaX, int deltaY, int pointerX, int pointerY) {
        if (pointerX >= this.arrowX && pointerX <= this.arrowX + (UiStyle.fadeLength + 3)) {
            if (pointerY >= this.getY() && pointerY < this.getY() + this.centerOffset) {
                if (!this.upEnabled) {
                    this.owner.canSelect(-1);
                }
                return true;
            }

            if (pointerY > this.getY() + this.centerOffset && pointerY <= this.getY() + this.getHeight2()) {
                if (!this.downEnabled) {
                    this.owner.canSelect(-2);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Drags use the same test, so moving along a half keeps hitting it.
     */
    public final boolean onPointerDragged(int deltaX, int deltaY, int pointerX, int pointerY) {
        return this.onPointerReleased(deltaX, deltaY, pointerX, pointerY);
    }
}
