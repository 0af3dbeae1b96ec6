/*
 * Paints a scroll-bar thumb in the tint's color, taking x as its right edge and y plus offset as
 * its top, with end-cap ticks at both ends and a filled bar between them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBarPainter extends Renderable
{
  int color;

  public ScrollBarPainter()
  {
  }

  public final int getPreferredWidth()
  {
    return UiStyle.iconBarSteps;
  }

  public final int getPreferredHeight()
  {
    return UiStyle.iconSpan;
  }

  public ScrollBarPainter(int tint) {
    this.color = UiStyle.getColor(tint, 1);
  }

  public final void drawContent(Graphics g, int x, int y, int offset, int height) {
    g.setColor(this.color);

    x -= UiStyle.iconBarSteps;
    GraphicsUtils.drawTicks(g, x, y += offset, UiStyle.iconStartSizes);
    GraphicsUtils.drawTicks(g, x, y + height - UiStyle.iconCount, UiStyle.iconEndSizes);
    // The middle is filled only when the thumb is taller than two caps; caps of 4 and height 20
    // give a fill starting 4 down, 12 tall.
    if (height > UiStyle.iconCount << 1)
      g.fillRect(x, y + UiStyle.iconCount, UiStyle.iconBarSteps, height - (UiStyle.iconCount << 1));
  }
}
