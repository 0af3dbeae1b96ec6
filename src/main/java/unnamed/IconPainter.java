/*
 * Paints a PresenceIcons owner's image relative to this widget's x and y, reading all geometry
 * through PresenceIcons accessors. In centered mode the centered image is placed in the middle of
 * the icon widget's width and the base widget's height. Otherwise each axis uses the owner's
 * explicit offset when one is set, or else centers the image against a reference widget. When a
 * border is set, border strips are drawn only along the axes that have offsets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class IconPainter extends Widget
{
    private final PresenceIcons owner;

    IconPainter(final PresenceIcons aSource) {
        this.owner = aSource;
    }

    public final void paint(final Graphics graphics) {
        if (PresenceIcons.getImage(this.owner) != null) {
            int imageX, imageY;
            if (PresenceIcons.isCentered(this.owner)) {
                // Uses the owner's iconWidth and iconHeight rather than the image size; for
                // example, an icon widget 40 wide with iconWidth 16 gives imageX = x + 12.
                imageX = x + (PresenceIcons.getIconWidget(this.owner).getWidth2() - owner.iconWidth) / 2;
                imageY = y + (PresenceIcons.getBaseWidget(this.owner).getHeight2() - owner.iconHeight) / 2;
                graphics.drawImage(PresenceIcons.getCenteredImage(this.owner), imageX, imageY, Graphics.TOP | Graphics.LEFT);
            } else {
                // Each axis is chosen on its own, so an image can have a fixed X offset and still
                // be centered vertically.
                imageX = x + (PresenceIcons.hasOffsetX(this.owner) ? PresenceIcons.getOffsetX(this.owner) : ((PresenceIcons.getHorizontalRef(this.owner).getWidth2() - PresenceIcons.getImage(this.owner).getWidth()) / 2));
                imageY = y + (PresenceIcons.hasOffsetY(this.owner) ? PresenceIcons.getOffsetY(this.owner) : ((PresenceIcons.getVerticalRef(this.owner).getHeight2() - PresenceIcons.getImage(this.owner).getHeight()) / 2));
                graphics.drawImage(PresenceIcons.getImage(this.owner), imageX, imageY, Graphics.TOP | Graphics.LEFT);
                if (PresenceIcons.hasBorder(this.owner)) {
                    // The strips span the height and width source widgets, shortened by the
                    // owner's margin.
                    final int clipHeight = PresenceIcons.getHeightSource(this.owner).getHeight2();
                    final int clipWidth  = PresenceIcons.getWidthSource(this.owner).getWidth2();
                    if (PresenceIcons.hasOffsetY(this.owner)) {
                        // The vertical strip sits at the right edge, pulled in by the shared
                        // inset; the horizontal strip below sits at the bottom edge in the same
                        // way.
                        owner.drawVertical(graphics, (x + clipWidth) - PresenceIcons.getInset(), y,
                                clipHeight - PresenceIcons.getMargin(this.owner),
                                PresenceIcons.getBorderImage(this.owner).getHeight(), PresenceIcons.getOffsetY(this.owner));
                    }
                    if (PresenceIcons.hasOffsetX(this.owner)) {
                        owner.drawHorizontal(graphics, x, (y + clipHeight) - PresenceIcons.getInset(),
                                clipWidth - PresenceIcons.getMargin(this.owner),
                                PresenceIcons.getBorderImage(this.owner).getWidth(), PresenceIcons.getOffsetX(this.owner));
                    }
                }
            }
        }
    }
}
