/*
 * Base for a form item that either scrolls its content by pixels or steps a selection over indices
 * that subclasses resolve. When scrollStep is positive, the move and entry methods call scrollTo.
 * Otherwise they ask getIndexAfter or getIndexBefore for a selectable index and pass it to
 * selectIndex. layoutMode 1 runs the candidate index through StringUtil.wrap with width2.
 * Elsewhere width2 acts as the upper bound for forward moves. paintItems draws a scroll indicator
 * sized from the visible and total heights.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class PagedCursorList extends FormItemBase {

    protected int layoutMode;

    protected int lastIndex;

    public abstract int getIndexAfter(int index);

    public abstract int getIndexBefore(int index);

    public abstract boolean selectIndex(int newIndex);

    public final void setTotalHeight(int totalHeight) {
        super.setTotalHeight(totalHeight);

        // With no height, lastIndex becomes -1, so the next forward step starts its candidate at
        // 0.
        if (totalHeight <= 0) {
            lastIndex = -1;
        }
    }

    public final boolean isAtLast() {
        // The end is reached when the scroll equals total height minus visible height, which is
        // the largest offset.
        return currentScroll == height2 - minHeight;
    }

    /**
     * For example, with lastIndex 2 and width2 5 the candidate is 3, and getIndexAfter(3) picks
     * the index to select. With lastIndex 4 the candidate 5 is not below width2, so the move
     * returns false and the caller can hand focus on.
     */
    public final boolean moveNext2() {
        if (scrollStep > 0) {
            return scrollTo(scrollOffset + scrollStep);
        }
        int candidate = lastIndex + 1;
        if (layoutMode == 1) {
            return selectIndex(getIndexAfter(StringUtil.wrap(
                    candidate, width2)));
        }
        int nextIndex = getIndexAfter(candidate);
        if ((candidate < width2) && (nextIndex >= 0)) {
            return selectIndex(nextIndex);
        }
        return false;
    }

    public final boolean movePrevious2() {
        if (scrollStep > 0) {
            return scrollTo(scrollOffset - scrollStep);
        }
        // Here the rule is mirrored: a candidate below 0, or no earlier selectable index, gives
        // false.
        int candidate = lastIndex - 1;
        if (layoutMode == 1) {
            return selectIndex(getIndexBefore(StringUtil.wrap(
                    candidate, width2)));
        }
        int prevIndex = getIndexBefore(candidate);
        if ((candidate >= 0) && (prevIndex >= 0)) {
            return selectIndex(prevIndex);
        }
        return false;
    }

    public final void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    public void moveNext() {
        setSelected(false);
    }

    public void movePrevious() {
        setSelected(false);
        // When the item scrolls, it asks for the largest int offset, meaning the far end.
        if (scrollStep > 0) scrollTo(2147483647);
    }

    /**
     * Entering from the end: it scrolls to the largest offset, or selects the last selectable
     * index found below Integer.MAX_VALUE. It returns false when there is nothing to select.
     */
    public boolean isCurrent() {
        if (this.scrollStep > 0) {
            setSelected(true);
            scrollTo(2147483647);
            return true;
        }
        int i;
        if ((i = getIndexBefore(2147483647)) >= 0) {
            setSelected(true);
            selectIndex(i);
            return true;
        }

        return false;
    }

    /**
     * Entering from the start: it scrolls to 0, or selects the first selectable index at or after
     * 0.
     */
    public boolean hasPrevious() {
        if (this.scrollStep > 0) {
            setSelected(true);
            scrollTo(0);
            return true;
        }
        int i;
        if ((i = getIndexAfter(0)) >= 0) {
            setSelected(true);
            selectIndex(i);
            return true;
        }

        return false;
    }

    public final void paintItems(Graphics g, Renderable item) {
        int totalHeight = this.minHeight;
        int height;
        int offsetY;
        // the bar is sized by the visible share of the content, but never
        // smaller than the item's preferred height
        if ((height = StringUtil.divide(this.minHeight * totalHeight,
                height2)) >= item.getPreferredHeight()) {
            offsetY = StringUtil.divide(scrollOffset * totalHeight, height2);
        } else {
            height = item.getPreferredHeight();
            offsetY = StringUtil.divide(scrollOffset * (totalHeight - height),
                    height2 - this.minHeight);
        }
        // The indicator is drawn only when it fits inside the visible height. It sits at the
        // item's right edge, below the top padding.
        if (height <= totalHeight) {
            item.drawContent(g, posX + width, posY + paddingTop, offsetY,
                    height);
        }
    }
}
