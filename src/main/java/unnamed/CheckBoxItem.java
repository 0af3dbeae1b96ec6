/*
 * Draws a square badge with an optional checkmark image beside a wrapping text label, and keeps a
 * checked flag that callers can flip, read or set. Selection changes the badge: a 3-pixel border
 * with the community colour pair, else a 1-pixel border with the grey pair. setWidth should run
 * before painting, so the label gets the width left after the badge and gap.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBoxItem
        extends Widget
        implements Checkable
{
    /**
     * Colour pair passed to Painter.drawBox when the item is not selected.
     */
    private int[] uncheckedColors = {0xa8a8a8, 0xffffff};
    private int[] checkedColors;
    /**
     * Static, so all instances share one image, loaded once when the class initialises.
     */
    private static Image checkmarkImage = StyleManager.loadImage("checkmark.png");
    private SelectableText label;
    private boolean checked;

    public CheckBoxItem(int communityIndex, boolean checked, String description)
    {
        super();
        this.checked = checked;
        label = new SelectableText(communityIndex);
        label.setFont(StyleManager.footerFont);
        label.setWrapping(true);
        label.setAlignment(0);
        label.setText(description);
        focusable = true;
        // The selected pair takes its first colour from the community's style, so each community
        // draws its own highlight.
        checkedColors = new int[]{StyleManager.getColor(communityIndex, 1), 0xffffff};
    }

    // toggles the checked state
    public final boolean isChecked()
    {
        checked = !checked;
        return true;
    }

    public final boolean isChecked2()
    {
        return checked;
    }

    public final void setChecked(boolean yn)
    {
        checked = yn;
    }

    public final int getHeight2()
    {
        // Example: badgeOffset 2, badgeSize 16, label height 30 and badgeRadius 3 give 2 + 30 + 3
        // = 35.
        return StyleManager.badgeOffset + Math.max(StyleManager.badgeSize, label.getContentHeight()) + StyleManager.badgeRadius;
    }

    public final void setWidth(int width)
    {
        super.setWidth(width);
        label.setWidth(width - StyleManager.badgeSize - StyleManager.badgeGap);
    }

    public final void refresh()
    {
        label.refresh();
    }

    public final void paint(final Graphics g)
    {
        final int absX = posX;
        final int absY = posY + StyleManager.badgeOffset;

        final boolean hSel = isSelected();

        // Centres the label's first line on the badge; with badge 16 and line height 12 the offset
        // is 2.
        final int labelOffset = Math.abs(StyleManager.badgeSize - label.getLineHeight()) / 2;

        final int border = hSel ? 3 : 1;
        final int[] colors = hSel ? checkedColors : uncheckedColors;

        Painter.drawBox(g, absX, absY, StyleManager.badgeSize, StyleManager.badgeSize, 3, border, colors);

        if (checked)
        {
            g.drawImage(checkmarkImage, absX + StyleManager.badgeSize / 2, absY + StyleManager.badgeSize / 2, Graphics.VCENTER | Graphics.HCENTER);
        }

        // The label is placed again on every paint because posX and posY may have changed since
        // the last one.
        label.setPosition(absX + StyleManager.badgeSize + StyleManager.badgeGap, absY + labelOffset);
        label.paint(g);
    }
}
