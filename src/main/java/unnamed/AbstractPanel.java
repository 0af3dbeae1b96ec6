/*
 * Declares the base for selectable panels: a Widget with item position, scroll offset, visibility
 * and a second height, whose subclasses supply the selection, refresh, reset and state checks.
 */
package unnamed;

public abstract class AbstractPanel extends Widget implements SelectableItem {

	protected int itemX;
	protected int itemY;
	protected int scrollOffset;
	protected boolean visible;
	protected int height2;

	public void setHeight2(int h) { height2 = h; }

	public final boolean getVisible() { return visible; }

	public abstract boolean isSelectable(int px);
	public abstract void refresh();
	public abstract void reset();
	public abstract boolean isEmpty();
	public abstract boolean isSelected();
	public abstract boolean isChecked();
	public abstract boolean canShow(int a1);
	public abstract boolean canSelect(int a1);

}
