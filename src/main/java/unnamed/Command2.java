/*
 * Draws one menu row: a text label tied to a UiAction, with optional arrow markers at the left and
 * right edges chosen by two style bits. Right-to-left locales swap those bits and mirror the row's
 * x position while painting. The highlighted look comes from the hidden flag: paint() restyles the
 * row, fills a community color behind it and schedules text scrolling when the label overflows.
 * The setIndex, setMode and setVariant names all lead to applyStyle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Command2
extends ScrollingLabel
implements Enableable, AccessChecker {
    private UiAction action;
    int index;
    /**
     * Bit 1 asks for a left marker and bit 2 for a right one; 0 draws no marker.
     */
    private int style;
    private int currentCommunity;

    public Command2(final UiAction action, final String label) {
        this(action, label, -1, 0);
    }

    public Command2(final UiAction action, final String label, final int n) {
        this(action, label, n, 0);
    }

    /**
     * In RTL the values 1 and 2 are swapped so each marker appears on the mirrored side; 0 and 3
     * pass through unchanged.
     */
    public Command2(final UiAction action, final String text, final int n, int style) {
        this.action = action;
        if (TextUtil.isRtl()) {
            if (style == 2) {
                style = 1;
            } else if (style == 1) {
                style = 2;
            }
        }
        this.style = style;
        this.index = n;
        this.setText(text);
        this.validate();
        this.focused = true;
        AppController2.getInstance();
        this.currentCommunity = AppController2.getCurrentCommunity();
    }

    public final void applyStyle(final int n) {
        // The left margin is wide when n is 1 or the left bit is set; the right margin is wide
        // only when the right bit is set.
        final int n2 = (n == 1 || (this.style & 0x1) != 0) ? UiStyle.menuMarginH2 : UiStyle.menuMarginH1;
        this.setPadding(n2, UiStyle.menuMarginV, ((this.style & 0x2) != 0) ? UiStyle.menuMarginH2 : UiStyle.menuMarginH1, UiStyle.menuMarginV);
        this.setFont((n == 0) ? UiStyle.menuFont : UiStyle.menuTitleFont);
        this.setAlignment(0);
        AppController2.getInstance();
        this.currentCommunity = AppController2.getCurrentCommunity();
    }

    public final void paint(final Graphics graphics) {
        this.paint(graphics, 0);
    }

    public void paint(final Graphics graphics, final int n) {
        this.applyStyle(this.hidden ? 1 : 0);
        final int x = this.x;
        // x is mirrored only for drawing and restored at the end of paint, so layout never sees
        // the mirrored value.
        this.x = TextUtil.mirrorX(this.x, this.getWidth2());
        if (this.hidden) {
            graphics.setColor(UiStyle.getColor(this.currentCommunity, 6));
            graphics.fillRect(this.x, this.y, this.width, this.height);
        }
        super.paint(graphics, n);
        if (this.style != 0) {
            graphics.setColor(0);
            // Centres the marker vertically: with a row height of 20 and rampLength 8 it is drawn
            // 6 px below the top.
            final int n2 = this.y + (this.getHeight2() - UiStyle.rampLength) / 2;
            final int n3 = this.x + this.width - 2 * UiStyle.menuMarginH2;
            if ((this.style & 0x1) != 0) {
                if (TextUtil.isRtl()) {
                    GraphicsUtils.drawTicks(graphics, n3 - this.font.stringWidth(this.text), n2, UiStyle.sliderRampDown);
                }
                else {
                    GraphicsUtils.drawTicks(graphics, this.x + (UiStyle.menuMarginH2 - UiStyle.fadeLength) / 2, n2, UiStyle.sliderRampDown);
                }
            }
            if ((this.style & 0x2) != 0) {
                GraphicsUtils.drawTicks(graphics, this.x + this.width - (UiStyle.menuMarginH2 - UiStyle.fadeLength) / 2 - UiStyle.fadeLength, n2, UiStyle.sliderRampUp);
            }
        }
        // Scrolling is scheduled only for highlighted rows with overflowing text; setHidden(false)
        // removes the effect again.
        if (this.hidden && this.isTextOverflowing()) {
            MainCanvas.getInstance().scheduleEffect(ScrollingLabel.scrollDelay, this);
        }
        this.x = x;
    }

    public final void setHidden(final boolean b) {
        super.setHidden(b);
        if (!b) {
            MainCanvas.getInstance().removeEffects(this);
        }
    }

    public final int getIndex() {
        return this.index;
    }

    public boolean isEnabled() {
        // Returns whatever UiAction.runAction reports for this row's action.
        return UiAction.runAction(this.action);
    }

    public final boolean canSelect(final int n) {
        // Style 1 accepts only key code -3 and style 2 only -4; no other style is selectable by
        // key, and the action must also be enabled.
        return ((this.style == 1 && n == -3) || (this.style == 2 && n == -4)) && this.isEnabled();
    }

    public final boolean canShow(final int n) {
        return false;
    }

    public final UiAction getAction() {
        return this.action;
    }

    /*
     * Members under the names that other screens use: the label, the status id kept in index,
     * and the style.
     */

    public final String getLabel() {
        return this.getText();
    }

    public final int getStatus() {
        return this.index;
    }

    public final int getStatusCode() {
        return this.index;
    }

    public final int getId() {
        return this.index;
    }

    /**
     * The pop-up list's name for the row style (the other version's setState): it gives the row
     * its font and margins before the list lays it out.
     */
    public final void setIndex(final int n) {
        this.applyStyle(n);
    }

    public final int getItemHeight() {
        return this.getHeight2();
    }

    public final void setMode(final int n) {
        this.applyStyle(n);
    }

    public final void setVariant(final int n) {
        this.applyStyle(n);
    }
}
