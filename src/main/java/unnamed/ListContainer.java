package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A main class for presenting and navigating contents.
 */
public final class ListContainer extends PagedCursorList {
    private PageBackground owner;

    // Preferred scroll alignment (when not overflowing)
    private int alignMode;

    /** Top offset of every item, followed by the total content height */
    private int[] itemOffsets;

    public ListContainer(PageBackground o) {
        setOwner(o);
        interactive = true;
        layoutMode = 1;
        empty = true;
        lastIndex = -1;
    }

    public final void setOwner(PageBackground o) {
        owner = o;
        owner.apply(this);
    }

    /**
     * Sets new content.
     * @param items new items objects
     */
    public final synchronized void setChildren(Widget[] items) {
        super.setChildren(items);
        count = children.length;
        empty = (count == 0);
    }

    /**
     * Sets new content and preferred selected item.
     * @param items new item objects
     * @param selectedIndex index of preferred selected item
     */
    public final synchronized void setItemsFocused(Widget[] items, int selectedIndex) {
        setChildren(items);
        lastIndex = getIndexAfter(selectedIndex);
    }

    /**
     * Adds an item to content.
     * @param item new item object
     */
    public final synchronized void addItem(Widget item) {
        // Add the new item(s)
        Widget[] newChildList = new Widget[children.length + 1];

        // Init copy-append
        System.arraycopy(children, 0, newChildList, 0, children.length);
        children = newChildList;

        // Add the new item
        item.selected = false;
        item.setParent(this);
        children[count] = item;
        count++;
        empty = false;
    }

    public final synchronized void refresh() {
        overflowing = false;
        int colWidth = (width - (paddingLeft + paddingRight));
        int colHeight = (sized) ? Integer.MAX_VALUE : minHeight;

        layoutItems(colWidth, colHeight);

        contentHeight = itemOffsets[count];
        if (sized) {
            minHeight = contentHeight;
            height = minHeight + paddingTop + paddingBottom;

            firstVisible = 0;
            lastVisible = count - 1;
            offsetY = 0;
        } else {
            if (interactive && lastIndex >= 0 && minHeight > 0) {
                int anchorIndex = lastIndex; // keep track of our last selected List item
                int bottomItemDraw = itemOffsets[anchorIndex] + getItemHeight(lastIndex); //look at the list item's offsetY
                if (bottomItemDraw > viewOffset + minHeight) {
                    // The bottom of the selected item is below the bottom of our visible screen
                    select(bottomItemDraw - minHeight);
                } else {
                    // Keep the current view offset
                    select(viewOffset);
                }
            } else {
                select(viewOffset);
            }
        }

        // Apply scaling for overflow
        setWidth(width);
    }

    /**
     * Sets centered as preferred scroll alignment; the argument is not used.
     * @param dx ignored
     */
    public final void setLayoutStale(int dx) {
        alignMode = 1;
    }

    /**
     * Sets the maximum width available to the item's container.
     * @param size
     */
    public final void setWidth(int size) {
        width = size;
        maxWidth = size - (paddingLeft + paddingRight + (overflowing ? owner.background.getPreferredWidth() : 0));
    }

    /**
     * Sets the maximum height available to the item's container.
     * @param size
     */
    public final void setHeight(int size) {
        height = size;
        minHeight = size - paddingTop - paddingBottom;
    }

    public final boolean isFocusable() {
        if (interactive) {
            // While locked, the list itself stays focusable
            if (lockDepth > 0) {
                return true;
            }

            return (getIndexAfter(0) > -1);
        }

        return false;
    }

    /**
     * Get current scroll position
     * @return
     */
    public final int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Scrolls list to desired offset.
     * @param target desired offset, in pixels
     * @return <tt>true</tt> if offset has been updated
     */
    public final synchronized boolean select(int target) {
        int oldScroll = scrollOffset;
        scrollOffset = StringUtil.clamp(target, 0, Math.max(0, contentHeight - minHeight));

        // Set view offset
        int viewTop;
        if (overflowing) {
            // In overflow mode, stencil offset follows view offset
            viewTop = viewOffset = scrollOffset;
        } else {
            // Take scroll alignment into account
            switch (alignMode) {
            case 1:
                viewTop = (contentHeight - minHeight) / 2;
                break;
            case 2:
                viewTop = contentHeight - minHeight;
                break;
            default:
                viewTop = 0;
                break;
            }

            // Rendering offset is always zero when there is no overflow
            viewOffset = 0;
        }

        // Find lists limiting positions
        firstVisible = findIndexAt(viewTop);
        lastVisible = findIndexAt(viewTop + minHeight - 1);

        // Offset first item correctly
        offsetY = itemOffsets[firstVisible] - viewTop;

        // In color scheme 1, scrolling also moves the selection
        if (StyleManager.colorScheme == 1) {
            boolean forward = target > oldScroll;
            boolean backward = target < oldScroll;

            // Current view limits
            int middle = findIndexAt(scrollOffset + minHeight / 2);

            if (target == Integer.MAX_VALUE) {
                // Jumping to the end selects the last visible item
                if (count > 0) {
                    setSelected(getIndexBefore(lastVisible));
                }

            // Scroll forward
            } else if (forward && lastIndex < middle || (forward && (scrollOffset + minHeight) >= itemOffsets[count])) {
                if (lastIndex < count - 1) {
                    if (lastIndex >= 0 && children[lastIndex] instanceof CarouselControl) {
                        ((CarouselControl) children[lastIndex]).movePrevious();
                    }

                    setSelected(lastIndex + 1);

                    if (children[lastIndex] instanceof CarouselControl) {
                        ((CarouselControl) children[lastIndex]).hasPrevious();
                    }

                    return true;
                }

            // Scroll back
            } else if (backward && lastIndex > middle || (backward && scrollOffset == 0)) {
                if (lastIndex > 0) {
                    if (lastIndex <= count - 1 && children[lastIndex] instanceof CarouselControl) {
                        ((CarouselControl) children[lastIndex]).moveNext();
                    }

                    setSelected(lastIndex - 1);

                    if (children[lastIndex] instanceof CarouselControl) {
                        ((CarouselControl) children[lastIndex]).isCurrent();
                    }

                    return true;
                }
            }
        }

        return oldScroll != scrollOffset;
    }

    /**
     * Binary search for a list item that occupies the given offset.
     *
     * @param findOffset
     * @return item index found
     */
    private int findIndexAt(int findOffset) {
        final int[] itemAnchors = itemOffsets;
        final int n = count;

        int left = 1;
        int right = n + 1;

        int offset = findOffset;
        int contentAnchors[] = itemAnchors;

        int found = (right + 1) / 2;

        // Reduce the distance between left and right until pointing to the correct index
        while (left < found) {
            if (contentAnchors[found - 1] < offset) {
                left = found;
            } else if (contentAnchors[found - 1] > offset) {
                right = found;
            } else {
                // Exact match
                left = right = found;
            }

            // Zoom into the middle
            found = (left + right) / 2;
        }

        return (found - 1);
    }

    /**
     * Sets item selected state while maintaining the two-state invariant of the items
     * @param index index of the item to select, or -1 to deselect all
     */
    public final synchronized void setSelected(int index) {
        boolean layoutStale = false;
        // Exactly one item should be selected at any given time
        if (lastIndex >= 0) {
            int preHeight = children[lastIndex].getHeight2();
            children[lastIndex].setSelected(false);
            layoutStale |= (preHeight != children[lastIndex].getHeight2()) ? true : false;
        }

        if (index >= 0) {
            int preHeight = children[index].getHeight2();
            children[index].setSelected(true);
            layoutStale |= (preHeight != children[index].getHeight2()) ? true : false;
        }

        // Remember the index in any case
        lastIndex = index;

        // Trigger a relayout when item heights have changed
        if (layoutStale) {
            relayoutFrom();
        }
    }

    /**
     * Returns index of current selected item.
     * @return
     */
    public final int getSelected() {
        return lastIndex;
    }

    /**
     * Locates first focusable element in the list after given index.
     *
     * @param startIndex
     * @return index found or -1
     */
    public final int getIndexAfter(int startIndex) {
        if (lockDepth > 0) {
            return -1;
        }

        int found = -1;
        for (int index = Math.max(startIndex, 0); index < count; index++) {
            if (children[index].isFocusable()) {
                found = index;
                break;
            }
        }
        return found;
    }

    /**
     * Locates first focusable element in the list before given index.
     *
     * @param startIndex
     * @return index found or -1
     */
    public final int getIndexBefore(int startIndex) {
        if (lockDepth > 0) {
            return -1;
        }

        int found = -1;
        for (int index = Math.min(startIndex, count - 1); index >= 0; index--) {
            if (children[index].isFocusable()) {
                found = index;
                break;
            }
        }
        return found;
    }

    /**
     * Selects given item, scroll if necessary.
     * @param target index of item to select
     * @return <tt>true</tt> when the selection has been changed
     */
    public final synchronized boolean selectIndex(int target) {
        int lastPrevIndex = lastIndex;

        // Select given item
        setSelected(target);

        // If no valid index was selected, we don't do anything
        if (lastIndex >= 0) {

            if (target > lastPrevIndex) {
                int viewIndex = lastIndex; // keep track of our last selected List item
                int viewItemBottom = itemOffsets[viewIndex] + getItemHeight(lastIndex); // look at the list item's offsetY

                if (viewItemBottom > viewOffset + minHeight) { // Is the bottom of the selected item is below the bottom of our visible screen
                    return select(viewItemBottom - minHeight);
                } else {
                    return true;
                }

            } else if (target < lastPrevIndex) {
                // Check if the top of the selected list item is hidden from view, if so scroll it into view
                int itemTop;
                if ((itemTop = itemOffsets[lastIndex]) < viewOffset) {
                    return select(itemTop);
                } else {

                    return true;


                }
            }
        }

        // Next and previous item has not changed
        return false;
    }

    // Returns the height in pixels of the given list item
    private int getItemHeight(int anchor) {
        return children[anchor].getHeight2();
    }

    // Lays out the list cells
    private void layoutItems(int maxWidth, int maxHeight) {
        // Ensure we have item layout buffer large enough
        if (itemOffsets == null ||
                count + 1 > itemOffsets.length) {
            itemOffsets = new int[count + 1];
        }

        int itemOffset = 0;
        for (int i = 0; i < count; i++) {
            // Items participating in a layout
            Widget cell = children[i];

            // Update when configuration has changed
            if (cell.isDirty() || cell.getWidth2() != maxWidth) {
                cell.setWidth(maxWidth);
                cell.refresh();
            }
            itemOffsets[i] = itemOffset;
            itemOffset += cell.getHeight2();

            // We have to switch to overflow mode
            if (!overflowing && itemOffset > maxHeight) {
                overflowing = true;

                // Re-layout the whole content
                layoutItems(maxWidth - owner.background.getPreferredWidth(), maxHeight);
                return;
            }
        }

        itemOffsets[count] = itemOffset;
    }

    public final synchronized void paint(Graphics g) {
        // First draw outside widget
        owner.paint(g, posX, posY, width, height);

        // Anything to paint?
        if (!empty) {
            saveClip(g);
            g.setClip(posX, posY + paddingTop, width, minHeight);

            int xp = posX + paddingLeft;
            int yp = posY + paddingTop + offsetY;

            int itemIndex;

            for (itemIndex = 0; itemIndex < firstVisible; itemIndex++) {
                children[itemIndex].setPosition(-4000, -4000);
            }
            for (itemIndex = lastVisible + 1; itemIndex < count; itemIndex++) {
                children[itemIndex].setPosition(-4000, -4000);
            }

            // Paint the visible ones
            for (itemIndex = firstVisible; itemIndex <= lastVisible; itemIndex++) {
                Widget node = children[itemIndex];

                node.setPosition(xp, yp);
                node.paint(g);

                yp += node.getHeight2();
            }

            if (overflowing) {
                // We are in an overflow mode here, so we need scroll bar
                paintItems(g, owner.background);
            }

            restoreClip(g);
        }
    }

    /**
     * Centralize key dispatching and delegation.
     *
     * @param keyCode
     * @return true when the key has been handled
     */
    public final synchronized boolean hasPendingAt(int keyCode) {
        // Handle child list actions
        if (!empty && interactive && lastIndex >= 0 && children[lastIndex] instanceof IndexPredicate) {
            if (((IndexPredicate) children[lastIndex]).hasPendingAt(keyCode)) {
                return true;
            }
        }

        // Check others for element-specific actions
        switch (keyCode) {
            case -5:
                if (hasNext()) {
                    return true;
                }
                break;

            case -2:
                if (handleRightSoftKey()) {
                    return true;
                }
                break;

            case -1:
                if (handleUpKey()) {
                    return true;
                }
                break;
        }

        return false;
    }

    public final synchronized boolean isAvailable(int cmdCode) {
        // Handle child list actions
        if (!empty && interactive && lastIndex >= 0 && children[lastIndex] instanceof IndexPredicate) {
            if (((IndexPredicate) children[lastIndex]).isAvailable(cmdCode)) {
                return true;
            }
        }

        // Check others for element-specific actions
        switch (cmdCode) {
            case -2:
                if (handleRightSoftKey()) {
                    return true;
                }
                break;

            case -1:
                if (handleUpKey()) {
                    return true;
                }
                break;
        }

        return false;
    }

    public final boolean hasNext() {
        // Handle child list actions
        if (!empty && interactive && lastIndex >= 0 && children[lastIndex] instanceof Checkable) {
            return ((Checkable) children[lastIndex]).isChecked();
        }

        return false;
    }

    /**
     * Handles forward navigation.
     *
     * @return true if handled here, otherwise pass it to the parent
     */
    private boolean handleRightSoftKey() {
        // Scroll within the list first
        if (handleScrollForward()) {
            return true;
        }

        // In layout mode 2, move the screen focus on
        if (layoutMode == 2) {
            return ScreenManager.getInstance().getCurrentScreen().focusNext();
        }

        return false;
    }

    /**
     * Handle up key.
     *
     * @return true if handled here, otherwise pass it to the parent
     */
    private boolean handleUpKey() {
        // Scroll within the list first
        if (handleScrollBack()) {
            return true;
        }

        // In layout mode 2, move the screen focus back
        if (layoutMode == 2) {
            return ScreenManager.getInstance().getCurrentScreen().focusPrevious();
        }

        return false;
    }

    /**
     * Selects/deselect this item (and propagates to the selected child item)
     *
     * @param state the new state of this item
     */
    public final synchronized void setSelected(boolean state) {
        super.setSelected(state);

        // Only interactive lists go one level deeper than this
        if (interactive) {
            // Select first viable item if necessary
            if (state && lastIndex < 0) {
                lastIndex = getIndexAfter(0);
            }

            // Now, children can be highlighted
            if (lastIndex >= 0) {
                children[lastIndex].setSelected(state);
            }
        }
    }

    /**
     * @see Widget#isCurrent()
     */
    public final boolean isCurrent() {
        // Resolve current state for this page
        boolean currently = super.isCurrent();
        if (!empty && interactive && lastIndex >= 0 && children[lastIndex] instanceof CarouselControl) {
            // The selected child may also handle it
            if (((CarouselControl) children[lastIndex]).isCurrent()) {
                return true;
            }
        }

        return currently;
    }

    /**
     * @see Widget#hasPrevious()
     */
    public final boolean hasPrevious() {
        // Resolve current state for this page
        boolean prior = super.hasPrevious();
        if (!empty && interactive && lastIndex >= 0 && children[lastIndex] instanceof CarouselControl) {
            // The selected child may also handle it
            if (((CarouselControl) children[lastIndex]).hasPrevious()) {
                return true;
            }
        }

        return prior;
    }

    /**
     * @see Widget#moveNext()
     */
    public final void moveNext() {
        super.moveNext();
        if (!empty && interactive && lastIndex >= 0 && children[lastIndex] instanceof CarouselControl) {
            ((CarouselControl) children[lastIndex]).moveNext();
        }
    }

    /**
     * @see Widget#movePrevious()
     */
    public final void movePrevious() {
        super.movePrevious();
        if (!empty && interactive && lastIndex >= 0 && children[lastIndex] instanceof CarouselControl) {
            ((CarouselControl) children[lastIndex]).movePrevious();
        }
    }
}
