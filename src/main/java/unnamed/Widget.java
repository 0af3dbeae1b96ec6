package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Visual GUI widget.
 */

public class Widget {

	/** Widget's parent. */
	private Widget parent;

	/** Children array */
	protected Widget[] children;




	/** Widget's position and size: */
	protected int x, y, width, height;

	/** Inner (text) width and height: */
	protected int innerWidth, innerHeight;

	/** Widget's padding: */
	protected int paddingLeft, paddingTop, paddingRight, paddingBottom;

	/** Focus state */
	protected boolean focused;

	/** Visibility */
	protected boolean hidden;

	/** Whether or not the item has been validated */
	protected boolean validated;

	/** Whether or not the item needs to be layed out. */
	protected boolean layoutNeeded;

	/** Clip rectangle saved by saveClip() and restored by restoreClip(). */
	private int clipX, clipWidth;
	protected int clipY, clipHeight;

	/** A reference to a UI Listener. Used to invoke app related interaction based outside of this Widget */
	protected UserInterface listener = null;

	/** Timestamp passed to the listener on ticks. */
	protected long timestamp = System.currentTimeMillis();

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Sets this item's size */
	public void setSize(int width, int height) {
		setWidth(width);
		setHeight(height);
	}

	/** Sets the new width for this item */
	public void setWidth(int width) {
		this.width = width;
	}

	/** Sets the new height for this item */
	public void setHeight(int height) {
		this.height = height;
	}

	/** Sets the bounds */
	public final void setBounds(int x, int y, int width, int height) {
		setPosition(x, y);
		setSize(width, height);
	}

	/** Sets padding values */
	public void setPadding(int left, int top, int right, int bottom) {
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
	}

	/** Sets focus state */
	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	/** Sets widget's visibility state. */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/** Sets this Widget's parent reference */
	public final void setParent(Widget parent) {
		this.parent = parent;
	}

	/** Marks this item as validated */
	public final void validate() {
		validated = true;
	}

	/**
	 * Mirrors the alignment around the Y-axis. Does not do anything if not configured
	 * for RTL.
	 *
	 * @param alignment Alignment (left, right, center, etc.) to mirror.
	 * @return Mirrored alignment (or <code>alignment</code> if RTL is disabled).
	 */
	protected static int mirrorAlignment(int alignment) {
		if (!TextUtil.isRtl()) {
			return alignment;
		}

		// Under RTL only 0 and 2 swap with each other. Any other value, such as 1, passes through
		// unchanged.
		if (alignment == 0) {
			return 2;
		} else if (alignment == 2) {
			return 0;
		}

		return alignment;
	}

	/** Returns this item X position */
	public final int getX() {
		return x;
	}

	/** Returns this item Y position */
	public final int getY() {
		return y;
	}

	/** Returns this item's width */
	public int getWidth2() {
		return width;
	}

	/** Returns this item's height */
	public int getHeight2() {
		return height;
	}

	/** Returns state of the focus */
	public boolean isFocused() {
		return focused;
	}

	/** Returns state of visibility */
	public final boolean isHidden() {
		return hidden;
	}

	/** Returns the parent instance */
	public final Widget getParent() {
		return parent;
	}

	/** Returns whether layout is needed */
	public final boolean isLayoutNeeded() {
		return layoutNeeded;
	}




	/**
	 * Children paint in array order, so a later child draws over an earlier one. Entries must be
	 * non-null, which setChildren guarantees.
	 */
	public void paint(Graphics g) {
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				children[i].paint(g);
			}
		}
	}

	/**
	 * The pass number is ignored by default. Subclasses that paint in several passes override
	 * this.
	 */
	public void paint(Graphics g, int pass) {
		paint(g);
	}

	public void layout() {
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				children[i].layout();
			}
		}
	}

	/** Saves the current clip rectangle */
	public final void saveClip(Graphics g) {
		// Only one rectangle is kept, so a second saveClip before restoreClip overwrites the
		// first.
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	/** Restores the clip rectangle saved by saveClip() */
	public final void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Returns the children array or <code>null</code> if none. DO NOT modify the array directly.
	 *
	 * @return Children currently. or <code>null</code> if none.
	 */
	public final Widget[] getChildren() {
		return children;
	}

	/**
	 * Sets the children widget array.
	 *
	 * @param children New children array.
	 */
	public synchronized void setChildren(Widget[] children) {
		// A null array throws NullPointerException. Null entries are dropped, so [a, null, b]
		// becomes a new two-element array [a, b]. If there are no nulls, the caller's own array is
		// stored and later changes to it show through.
		int count = 0;

		for (int i = 0; i < children.length; i++) {
			if (children[i] != null) {
				count++;
			}
		}

		if (count == children.length) {
			this.children = children;
		} else {
			this.children = new Widget[count];
			int j = 0;

			for (int i = 0; i < children.length; i++) {
				if (children[i] != null) {
					this.children[j++] = children[i];
				}
			}
		}

		// Every kept child is made visible and re-parented here, including children that were
		// previously hidden.
		for (int i = 0; i < this.children.length; i++) {
			this.children[i].hidden = false;
			this.children[i].parent = this;
		}
	}

	/**
	 * Gets this widget's previous sibling.
	 *
	 * @param widget Widget whose previous sibling to get.
	 *
	 * @return Widget's previous sibling; <code>null</code> if none.
	 */
	public final Widget getPreviousSibling(Widget widget) {
		int childNum = indexOfChild(widget);
		int prevChild = childNum - 1;

		if ((childNum > -1) && (prevChild >= 0)) {
			return children[prevChild];
		} else {
			return null;
		}
	}

	/**
	 * Gets this widget's next sibling.
	 *
	 * @param widget Widget whose next sibling to get.
	 *
	 * @return Widget's next sibling; <code>null</code> if none.
	 */
	public final Widget getNextSibling(Widget widget) {
		int childNum = indexOfChild(widget);
		int nextChild = childNum + 1;

		// The childNum check rejects non-children. When children is null it also stops
		// children.length from being read, because indexOfChild returned -1.
		if ((childNum > -1) && (nextChild < children.length)) {
			return children[nextChild];
		} else {
			return null;
		}
	}

	/**
	 * Gets the index of the given widget in this widget's children; <code>-1</code> if not a child.
	 *
	 * @param widget Widget whose index in this widget's children to get.
	 *
	 * @return Index of the given widget in this widget's children or <code>-1</code> if not a child.
	 */
	public final int indexOfChild(Widget widget) {
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				if (children[i] == widget) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Gets the root of this widget tree.
	 *
	 * @return Root of this widget tree.
	 */
	public final Widget getRoot() {
		Widget widget = this;

		// The parent links must not form a cycle, or this loop never ends.
		while (widget.parent != null) {
			widget = widget.parent;
		}

		return widget;
	}

	/** Re-layouts the nearest ancestor that is not validated. */
	public final void invalidateParent() {
		Widget parent = this.parent;

		// If every ancestor is validated, nothing is laid out.
		while ((parent != null) && parent.validated) {
			parent = parent.parent;
		}

		if (parent != null) {
			parent.layout();
		}
	}

	/** Sets this widget as the parent of its children, recursively. */
	public final void adoptChildren() {
		// Unlike setChildren, this re-parents the whole subtree and leaves hidden flags unchanged.
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				children[i].parent = this;
				children[i].adoptChildren();
			}
		}
	}


	/**
	 * By default pointer events report themselves as handled, while long press reports false.
	 */
	public boolean onPointerPressed(int x, int y) {
		return true;
	}

	public boolean onPointerReleased(int fromX, int fromY, int toX, int toY) {
		return true;
	}

	public boolean onPointerDragged(int fromX, int fromY, int toX, int toY) {
		return true;
	}

	public boolean onPointerMoved(int fromX, int fromY, int toX, int toY) {
		return true;
	}

	public boolean onLongPress(int x, int y, int width, int height) {
		return false;
	}




	/** Returns whether this UI element responds to the input */
	public boolean isInteractive() {
		return false;
	}

	/** Sets this Widget listener. */
	public void setListener(UserInterface listener) {
		this.listener = listener;
	}

	/**
	 * Sets the timestamp passed to the listener.
	 *
	 * @param timestamp New timestamp.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}


	/*
	 * Members under the names that the gen-C code uses for them.
	 */

	public final void setTime(long timestamp) {
		setTimestamp(timestamp);
	}

	public final void relayout() {
		layout();
	}

	public final int indexOf(Widget widget) {
		return indexOfChild(widget);
	}

	public void invalidate() {
		layout();
	}

	public final void repaint() {
		layout();
	}

	public int getHeight() {
		return getHeight2();
	}
}
