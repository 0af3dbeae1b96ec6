package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the scrolling containers (ScrollList, CarouselList): a widget that holds a row of
 * items, keeps a selection and a scroll position, and takes part in the screen's focus chain.
 * <p>
 * Moving forward or backward either scrolls by a fixed step, while one is set, or moves the
 * selection to the next selectable item. Mode 1 wraps around at either end; in mode 2 the
 * subclasses hand the focus on to the next widget of the screen when the list cannot move.
 * <p>
 * ScrollList keeps its state in selectedIndex, componentCount, contentHeight, scrollPosition,
 * savedScrollPosition, dragVelocity (the step) and mode. CarouselList keeps it in selectedIndex,
 * itemCount, totalLength, itemX, scrollOffset, height2 (the step) and navigationMode.
 */
public abstract class ContainerComponent extends AbstractPanel {

	protected int selectedIndex = -1;
	protected int firstIndex;
	protected int lastIndex;
	protected boolean empty = true;

	protected int componentCount;
	protected int contentHeight;
	protected int scrollPosition;
	protected int savedScrollPosition;
	protected int dragVelocity;
	protected int mode;
	protected int alignMode;

	protected int itemCount;
	protected int totalLength;
	protected int viewportSize;
	protected int navigationMode;
	protected int childOffset;

	/** Scrolls the content to the given offset; true when the position changed. */
	public abstract boolean scrollTo(int offset);

	/** The first selectable index at or after the given one, or -1. */
	public abstract int findNextSelectable(int index);

	/** The last selectable index at or before the given one, or -1. */
	public abstract int findPrevSelectable(int index);

	/** Selects the given index and scrolls it into view; true when something changed. */
	public abstract boolean selectAndScrollTo(int index);

	public abstract boolean handleKey(int keyCode);

	public abstract boolean handleSoftKey(int keyCode);

	public boolean isSelectable(int px) {
		return scrollTo(px);
	}

	public boolean canSelect(int keyCode) {
		return handleKey(keyCode);
	}

	public boolean canShow(int keyCode) {
		return handleSoftKey(keyCode);
	}

	/** Focus arrives from the widget above: start at the top. */
	public boolean isSelected() {
		return navigateDown();
	}

	/** Focus arrives from the widget below: start at the bottom. */
	public boolean isEmpty() {
		return navigateUp();
	}

	/** Focus leaves backward. */
	public void reset() {
		onBlur();
	}

	/** Focus leaves forward. */
	public void refresh() {
		onFocusGained();
	}

	public boolean navigateDown() {
		if (dragVelocity > 0) {
			setHidden(true);
			scrollTo(0);
			return true;
		}
		int index = findNextSelectable(0);
		if (index >= 0) {
			setHidden(true);
			selectAndScrollTo(index);
			return true;
		}
		return false;
	}

	public boolean navigateUp() {
		if (dragVelocity > 0) {
			setHidden(true);
			scrollTo(Integer.MAX_VALUE);
			return true;
		}
		int index = findPrevSelectable(Integer.MAX_VALUE);
		if (index >= 0) {
			setHidden(true);
			selectAndScrollTo(index);
			return true;
		}
		return false;
	}

	public void onBlur() {
		setHidden(false);
		if (dragVelocity > 0) {
			scrollTo(Integer.MAX_VALUE);
		}
	}

	public void onFocusGained() {
		setHidden(false);
	}

	/** Moves forward: scrolls down by the step, or selects the next item. */
	protected final boolean pageUp() {
		return move(true, dragVelocity, savedScrollPosition, componentCount, mode);
	}

	/** Moves backward: scrolls up by the step, or selects the previous item. */
	protected final boolean pageDown() {
		return move(false, dragVelocity, savedScrollPosition, componentCount, mode);
	}

	protected final boolean scrollForward() {
		return move(true, height2, scrollOffset, itemCount, navigationMode);
	}

	protected final boolean scrollBackward() {
		return move(false, height2, scrollOffset, itemCount, navigationMode);
	}

	private boolean move(boolean forward, int step, int position, int count, int wrapMode) {
		if (step > 0) {
			return scrollTo(forward ? position + step : position - step);
		}
		int candidate = forward ? selectedIndex + 1 : selectedIndex - 1;
		if (wrapMode == 1) {
			if (count <= 0) {
				return false;
			}
			candidate = (candidate % count + count) % count;
			return selectAndScrollTo(forward ? findNextSelectable(candidate) : findPrevSelectable(candidate));
		}
		int index = forward ? findNextSelectable(candidate) : findPrevSelectable(candidate);
		if ((forward ? candidate < count : candidate >= 0) && index >= 0) {
			return selectAndScrollTo(index);
		}
		return false;
	}

	/** A list that scrolls by a fixed step has no selection of its own. */
	public final boolean isScrollAnimating() {
		return dragVelocity > 0;
	}

	public final boolean needsScrollbar() {
		return visible;
	}

	protected final boolean isFlagSet() {
		return isHidden();
	}

	/** Sets the step by which the content scrolls instead of moving the selection. */
	public final void setSpacing(int step) {
		dragVelocity = step;
	}

	public final void setMode(int mode) {
		this.mode = mode;
		this.navigationMode = mode;
	}

	public final void setAlignMode(int alignMode) {
		this.alignMode = alignMode;
	}

	public final void setComponents(Widget[] components) {
		setChildren(components);
	}

	public final Widget[] getComponents() {
		return getChildren();
	}

	public final boolean pointerPressed(int x, int y) {
		return onPointerPressed(x, y);
	}

	public final boolean pointerDragged(int fromX, int fromY, int toX, int toY) {
		return onPointerReleased(fromX, fromY, toX, toY);
	}

	public boolean onPointerCancelled(int x, int y, int toX, int toY) {
		return super.onLongPress(x, y, toX, toY);
	}

	protected final void paintIndicator(Graphics g) {
		saveClip(g);
	}

	protected final void paintOverlay(Graphics g) {
		restoreClip(g);
	}

	protected final void drawBackground(Graphics g) {
		saveClip(g);
	}

	protected final void drawOverlay(Graphics g) {
		restoreClip(g);
	}

	/** Draws the thumb at the right edge, scaled by the visible share of the content. */
	protected final void paintScrollBar(Graphics g, Renderable bar) {
		paintThumb(g, bar, innerHeight, contentHeight, savedScrollPosition);
	}

	protected final void drawScrollBar(Graphics g, Renderable bar) {
		paintThumb(g, bar, viewportSize, totalLength, scrollOffset);
	}

	private void paintThumb(Graphics g, Renderable bar, int track, int content, int position) {
		if (content <= 0) {
			return;
		}
		int offset = 0;
		int length = TextUtil.divide(track * track, content);
		if (length >= bar.getHeight()) {
			offset = TextUtil.divide(position * track, content);
		} else {
			length = bar.getHeight();
			if (content - track != 0) {
				offset = TextUtil.divide(position * (track - length), content - track);
			}
		}
		if (length <= track) {
			bar.paint(g, x + width, y + paddingTop, offset, length);
		}
	}

	/*
	 * Setters under the names that other screens use.
	 */

	public final void setLayoutMode(int mode) {
		setMode(mode);
	}

	public final void setVisibleCount(int mode) {
		setMode(mode);
	}

	public final void setItemSpacing(int mode) {
		setMode(mode);
	}

	public final void setVisible(boolean focusable) {
		setFocused(focusable);
	}

	public final void setFocusable(boolean focusable) {
		setFocused(focusable);
	}
}
