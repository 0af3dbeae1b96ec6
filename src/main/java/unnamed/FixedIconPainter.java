/*
 * Draws the owner's image at the owner's X/Y offsets, taken as absolute coordinates with no regard
 * to this widget's own position. Nothing is drawn when the owner has no image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class FixedIconPainter extends Widget
{
    private final PresenceIcons owner;

    FixedIconPainter(final PresenceIcons aSource) {
        this.owner = aSource;
    }

    public final void paint(final Graphics graphics) {
        if (PresenceIcons.getImage(this.owner) != null) {
            graphics.drawImage(PresenceIcons.getImage(this.owner), PresenceIcons.getOffsetX(owner), PresenceIcons.getOffsetY(owner), Graphics.TOP | Graphics.LEFT);
        }
    }
}
