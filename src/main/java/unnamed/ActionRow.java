/*
 * A list row bound to a ChoiceItem: activating it selects its stored index in the model, painting
 * draws it at a mirrored x, and pointer moves go to a parent ScrollList when both points lie in
 * that list's scroll area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionRow extends Command2
{
  private ChoiceItem model;
  private int itemIndex;

  public ActionRow(ChoiceItem model, int itemIndex, String text)
  {
    super(null, text);
    this.model = model;
    this.itemIndex = itemIndex;
  }

  public final boolean isEnabled()
  {
    this.model.selectIndex(this.itemIndex);
    return true;
  }

  public final void paint(Graphics g, int borderColor)
  {
    int oldX = this.x;
    // x is swapped for its mirrored value only while the superclass paints, then restored, so
    // layout and hit tests keep the unmirrored position.
    this.x = TextUtil.mirrorX(this.x, this.getWidth2());
    super.paint(g, borderColor);
    this.x = oldX;
    if ((this.hidden) && (isTextOverflowing()))
      ((PaintableMenu)MainCanvas.getInstance().getCurrentDisplay()).drawFrame(g);
  }

  public final boolean onPointerReleased(int param1, int param2, int x, int y) {
    return super.onPointerReleased(param1, param2, x, y);
  }

  public final boolean isInteractive() {
    return true;
  }

  public final boolean onPointerMoved(int param1, int param2, int x, int y) {
    if ((this.getParent() instanceof ScrollList)) {
      ScrollList parentScrollList = (ScrollList)this.getParent();
      if (parentScrollList.isInScrollArea(param1, param2) && parentScrollList.isInScrollArea(x, y))
        return parentScrollList.onPointerMoved(param1, param2, x, y);
    }
    return false;
  }
}
