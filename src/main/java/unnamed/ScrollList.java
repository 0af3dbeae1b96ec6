/*
 * Vertical scrolling list of Widget children whose scroll bar comes from a ScreenBackdrop owner.
 * layout measures the children into itemOffsets, scrollTo turns a scroll position into the visible
 * range firstIndex to lastIndex plus a pixel scrollOffset, and paint draws only that range. The
 * selected child is marked through setHidden(true), and key and pointer handlers move that
 * selection or page the content, with scroll-bar drags turned into pageUp and pageDown calls.
 * layout, scrollTo, paint and the selection setters are synchronized on the list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollList extends ContainerComponent
{
  /**
   * itemOffsets[i] is child i's top in content pixels and itemOffsets[componentCount] the total
   * height; the array is reused while big enough, so it may be longer than componentCount + 1.
   */
  private int[] itemOffsets;
  /**
   * Set by setHeight and consumed by the next layout, which then scrolls to the bottom.
   */
  private boolean needsRealign = false;
  /**
   * Backdrop painted behind the list; its background image's width is the scroll bar width and its
   * height the thumb's minimum length.
   */
  private ScreenBackdrop owner;
  /**
   * Scroll increment used while dragging the scroll bar.
   */
  private int dragIncrement = ConfigManager.getInstance().getInt("scrollIncramentDrag", 15);

  /**
   * Scroll thumb's top relative to this.y and its length, recomputed by updateScrollGeometry.
   */
  private int dragOffset;
  private int dragExtent;
  /**
   * Set once a move is taken as a scroll-bar drag; while it holds, onPointerMoved stops offering
   * moves to children until onLongPress clears it.
   */
  private boolean dragging;
  private int lastPointerY;
  /**
   * Pointer y where the current drag step began; -1 means no anchor yet.
   */
  private int dragAnchorY;
  /**
   * True after handleKey and false after any pointer handler; in layoutMode 1 scrollTo advances
   * the selection only while it is true.
   */
  private boolean keyHandled = false;
  /**
   * Set by requestRecenter; lets layout shift the view by 80 pixels when the orientation has
   * flipped since the previous layout.
   */
  private boolean recenterPending = false;
  /** Tracks portrait/landscape layout transitions for scroll recentering. */
  private String lastToggleState = "";

  public final void requestRecenter()
  {
    this.recenterPending = true;
  }

  public ScrollList(ScreenBackdrop backdrop)
  {
    this.setOwner(backdrop);
    this.focused = true;
    // Mode 2 lets the soft-key handlers pass focus to the display's next or previous item once
    // paging has nothing to do.
    this.mode = 2;
    this.resetState();
  }

	public final void setOwner(ScreenBackdrop owner)
  {
    this.owner = owner;
    owner.configure(this);
  }

  public final void resetState()
  {
    // Only flags and indices are reset; the children and componentCount stay, and paint draws no
    // children while empty is true.
    this.empty = true;
    this.selectedIndex = -1;
    this.dragAnchorY = -1;
  }

  public final synchronized void setChildren(Widget[] components)
  {
    super.setChildren(components);
    this.componentCount = this.children.length;
    this.empty = componentCount == 0;
    // A shorter array would leave lastIndex past its end; for an empty list the clamp gives -1.
    if (lastIndex >= componentCount) {
      this.lastIndex = componentCount - 1;
    }
  }

  public final synchronized void setComponentsAt(Widget[] components, int index)
  {
    this.setChildren(components);
    // Picks the first focusable child at or after index, or -1, and assigns the field directly, so
    // no child's hidden flag changes.
    this.selectedIndex = findNextSelectable(index);
  }

  public final synchronized void addComponent(Widget instance)
  {
    // Grows the array by one and appends at componentCount, which setChildren keeps equal to
    // children.length; offsets are recomputed only by the next layout.
    Widget[] newArray = new Widget[this.children.length + 1];
    System.arraycopy(this.children, 0, newArray, 0, this.children.length);
    this.children = newArray;
    instance.hidden = false;
    instance.setParent(this);
    this.children[componentCount] = instance;
    this.componentCount = componentCount + 1;
    this.empty = false;
  }

  public final synchronized void layout()
  {
    // visible means the scroll bar is shown; it starts false here and computeOffsets sets it when
    // the children overflow the viewport.
    this.visible = false;
    this.computeOffsets(this.width - (this.paddingLeft + this.paddingRight), this.validated ? Integer.MAX_VALUE : this.innerHeight);
    this.contentHeight = this.itemOffsets[this.componentCount];
    // validated makes the list as tall as its content: measured against Integer.MAX_VALUE it never
    // gets a scroll bar, and every child falls in the visible range.
    if (this.validated) {
      this.innerHeight = this.contentHeight;
      this.height = this.innerHeight + this.paddingTop + this.paddingBottom;
      this.firstIndex = 0;
      this.lastIndex = this.componentCount - 1;
      this.scrollOffset = 0;
    }
    else if (this.focused && this.selectedIndex >= 0 && this.innerHeight > 0) if (this.needsRealign) {
      this.scrollTo(Integer.MAX_VALUE);
      this.needsRealign = false;
    }
    else if (this.itemOffsets[this.componentCount] < this.innerHeight) {
      this.scrollTo(Integer.MAX_VALUE);
    }
    else {
      this.scrollTo(this.savedScrollPosition);
    }
    else this.scrollTo(this.savedScrollPosition);
    // Recomputes innerWidth now that visible is known, so the scroll bar's width is reserved only
    // when it shows.
    this.setWidth(this.width);
    if (this.recenterPending && !this.isAtTop() && !this.isAtBottom()) {
      // Example: a layout in portrait stores "false"; the next one in landscape, neither at top
      // nor bottom, moves 80 pixels further down the content. The initial empty string matches
      // neither, so the first layout never shifts.
      if (UiStyle.landscape && this.lastToggleState.equals("false")) this.scrollTo(this.scrollPosition + 80);
      if (!UiStyle.landscape && this.lastToggleState.equals("true")) this.scrollTo(this.scrollPosition - 80);
    }
    lastToggleState = UiStyle.landscape ? "true" : "false";
  }

  public final void setCenterAlign()
  {
    this.alignMode = 1;
  }

  public final void setWidth(int width)
  {
    this.width = width;
    this.innerWidth = width - 
      (this.paddingLeft + this.paddingRight + (this.visible ? this.owner.background.getWidth() : 
      0));
  }

  public final void setHeight(int param)
  {
    // Decided from the sizes before the resize below. Only a new height moves the viewport's
    // bottom; the same height given again by a later layout leaves the scroll position alone.
    if (param != this.height) {
    // The realign is decided from the old sizes: either the content already overflowed, or it was
    // non-empty but shorter than the old viewport.
    this.needsRealign = this.needsScrollbar();
    if (this.contentHeight < this.innerHeight)
      if (this.contentHeight != 0) this.needsRealign = true;
    }
    this.height = param;
    this.innerHeight = (this.height - this.paddingTop - this.paddingBottom);
  }

  public final boolean isFocused()
  {
    boolean ret = false;
    if (this.focused) {
      // A drag in progress, marked by a positive dragVelocity, counts as focusable even with no
      // focusable child.
      if (this.dragVelocity > 0) return true;
      if (findNextSelectable(0) > -1) ret = true;
    }
    return ret;
  }

  public final int getScrollPosition()
  {
    return this.scrollPosition;
  }

  public final synchronized boolean scrollTo(int position)
  {
    final int old = this.scrollPosition;
    // The position is clamped with TextUtil.clampRange against contentHeight minus innerHeight,
    // taken as zero when the content fits.
    this.scrollPosition = TextUtil.clampRange(position, Math.max(0, this.contentHeight - this.innerHeight));
    final boolean forward = position > old;
    final boolean backward = position < old;

    int offset = 0;
    // With a scroll bar the clamped position is used and saved. Without one the content fits and
    // alignMode places it: 1 centres, 2 bottom-aligns, anything else top-aligns, and
    // savedScrollPosition is reset to 0. Example: content 100, viewport 160, mode 1 give offset
    // -30, firstIndex 0 and scrollOffset 30, so the first child is drawn 30 pixels down.
    if (this.visible) {
      offset = this.savedScrollPosition = this.scrollPosition;
    }
    else {
      switch (this.alignMode) {
      case 1:
        offset = (this.contentHeight - this.innerHeight) / 2;
        break;
      case 2:
        offset = this.contentHeight - this.innerHeight;
        break;
      default:
        offset = 0;
      }
      this.savedScrollPosition = 0;
    }

    // firstIndex and lastIndex are the children under the viewport's first and last pixel rows;
    // scrollOffset is where the first child starts relative to the viewport top.
    this.firstIndex = this.indexAtOffset(offset);
    this.lastIndex = this.indexAtOffset(offset + this.innerHeight - 1);
    this.scrollOffset = (this.itemOffsets[this.firstIndex] - offset);

    // In layoutMode 1 scrolling also moves the selection. center is the child at the viewport's
    // middle. A forward scroll with the selection above center, or at the bottom, calls refresh on
    // the old child, advances one when the last input was a key and a next child exists, then
    // calls isSelected; a backward scroll mirrors this with reset and isEmpty. Both return true
    // even if the position did not move. Integer.MAX_VALUE, as layout passes it, never moves the
    // selection.
    if (UiStyle.layoutMode == 1 && this.listener != null && this.listener.canScroll())
    {
      int center = this.indexAtOffset(this.scrollPosition + this.innerHeight / 2);

      if ((position != Integer.MAX_VALUE) && (this.selectedIndex > -1))
      {

        if (((forward) && (this.selectedIndex < center)) || ((forward) && (this.selectedIndex >= center) && (isAtBottom())))
        {
          if (this.selectedIndex < this.componentCount - 1) {
            if ((this.selectedIndex >= 0) && ((this.children[this.selectedIndex] instanceof SelectableItem)))
            {
              ((SelectableItem)this.children[this.selectedIndex]).refresh();
            }if (this.keyHandled) {
              setSelectedIndex(this.selectedIndex + 1);
            }
            if ((this.children[this.selectedIndex] instanceof SelectableItem))
            {
              ((SelectableItem)this.children[this.selectedIndex]).isSelected();
            }
            return true;
          }

        }
        else if (((backward) && (this.selectedIndex > center)) || ((backward) && (this.selectedIndex <= center) && (isAtTop())))
        {
          if (this.selectedIndex > 0) {
            if ((this.selectedIndex <= this.componentCount - 1) && ((this.children[this.selectedIndex] instanceof SelectableItem)))
            {
              ((SelectableItem)this.children[this.selectedIndex]).reset();
            }if (this.keyHandled) {
              setSelectedIndex(this.selectedIndex - 1);
            }
            if ((this.children[this.selectedIndex] instanceof SelectableItem))
            {
              ((SelectableItem)this.children[this.selectedIndex]).isEmpty();
            }
            return true;
          }
        }
      }
      else if (this.selectedIndex < 0 && this.componentCount > 0) this.selectedIndex = this.lastIndex;
    }

    // Otherwise the result only tells whether the clamped position changed.
    if (old != this.scrollPosition) return true;
    else {
      return false;
    }
  }

  private boolean isAtTop()
  {
    if (this.scrollPosition == 0) return true;
    return false;
  }
  private boolean isAtBottom() {
    // itemOffsets[componentCount] is the total content height, so this also holds whenever the
    // content fits.
    if (this.scrollPosition + this.innerHeight >= this.itemOffsets[this.componentCount]) return true;
    return false;
  }

  /** Binary search for the item that contains the given content offset. */
  private int indexAtOffset(int offset)
  {
    // Returns an index i with itemOffsets[i] <= offset < itemOffsets[i + 1] when one exists; only
    // indices 0 to componentCount - 1 are searched, so negative offsets give 0 and offsets past
    // the end give the last child, or 0 when empty. Example: offsets 0, 40, 90, 120 and offset 50:
    // mid 2 sees 40 < 50 so lo = 2, mid 3 sees 90 > 50 so hi = 3, the loop stops at mid 2 and
    // returns 1.
    int[] a = this.itemOffsets;
    int lo = 1;
    int hi = this.componentCount + 1;
    int x = offset;
    int mid;
    for (mid = (hi + lo) / 2; lo < mid; mid = (hi + lo) / 2) {
      if (a[(mid - 1)] >= x) {
        if (a[(mid - 1)] <= x)
          lo = hi = mid;
        else
          hi = mid;
      }
      else {
				lo = mid;
      }
    }
    return mid - 1;
  }

  public final synchronized void setSelectedIndex(int index)
  {
    boolean changed = false;

    // An out-of-range index, -1 included, is stored without touching any child, so a previously
    // selected child keeps its hidden flag.
    boolean inRange = (index >= 0) && 
      (this.children.length > 0) && (index < this.children.length);

    if (inRange) {
      // The old child is unflagged and the new one flagged with setHidden(true); if either changes
      // height as a result, the parent is invalidated so the offsets get remeasured.
      if (this.selectedIndex >= 0 && this.selectedIndex < this.children.length) {
        int old = this.children[this.selectedIndex].getHeight2();
        this.children[this.selectedIndex].setHidden(false);
        changed = old != this.children[this.selectedIndex].getHeight2();
      }

      int old = this.children[index].getHeight2();
      this.children[index].setHidden(true);
      changed |= old != this.children[index].getHeight2();
    }
    this.selectedIndex = index;

    if (changed)
      invalidateParent();
  }

	public final synchronized int getSelectedIndex()
  {
    return this.selectedIndex;
  }

  public final int findNextSelectable(int selectedIndex)
  {
    // While dragVelocity is positive no child counts as selectable. Otherwise this returns the
    // first child at or after the start, counting from 0 for a negative start, whose isFocused is
    // true, or -1.
    if (this.dragVelocity > 0) return -1;
    int selected = -1;
    for (int i = Math.max(selectedIndex, 0); i < this.componentCount; ++i) {
      if (this.children[i].isFocused()) {
        selected = i;
        break;
      }
    }
    return selected;
  }

  public final int findPrevSelectable(int selectedIndex)
  {
    if (this.dragVelocity > 0) return -1;
    int selected = -1;
    // Same search downwards, with a start past the end clamped to the last child.
    for (int i = Math.min(selectedIndex, this.componentCount - 1); i >= 0; --i) {
      if (this.children[i].isFocused()) {
        selected = i;
        break;
      }
    }
    return selected;
  }

  public final synchronized boolean selectAndScrollTo(int index) {
    // Reselecting the current index while a scroll animation runs does nothing.
    if ((this.isScrollAnimating()) && (this.selectedIndex == index)) return false;
    boolean scroll = false;
    int oldIndex = this.selectedIndex;
    this.setSelectedIndex(index);
    // Moving down scrolls just enough to show the child's bottom edge; moving up brings its top to
    // the viewport top. Example: a child at 300, 40 tall, ends at 340; with saved position 100 and
    // viewport 200, 340 > 300 so scrollTo(140). An already visible child returns true without
    // scrolling; the same index or no selection returns false.
    if (this.selectedIndex >= 0)
      if (index > oldIndex) {
        int end = this.itemOffsets[this.selectedIndex] + this.children[this.selectedIndex].getHeight2();
        if (end > this.savedScrollPosition + this.innerHeight) {
          int scrollPos = end - this.innerHeight;
          scroll = this.scrollTo(scrollPos);
        }
        else {
          scroll = true;
        }
      }
      else if (index < oldIndex) {
        int start = this.itemOffsets[this.selectedIndex];
        if (start < this.savedScrollPosition) {
          int scrollPos = start;
          scroll = this.scrollTo(scrollPos);
        }
        else {
          scroll = true;
        }
      }
    return scroll;
  }

  private void computeOffsets(int availableWidth, int viewportHeight) {
    // The array is reallocated only when it is too short.
    if ((this.itemOffsets == null) || (this.componentCount + 1 > this.itemOffsets.length))
      this.itemOffsets = new int[this.componentCount + 1];
    int y = 0;
    for (int i = 0; i < this.componentCount; ++i) {
      Widget comp = this.children[i];
      // Only children flagged for layout or of a different width are laid out again.
      if ((comp.isLayoutNeeded()) || (comp.getWidth2() != availableWidth)) {
        comp.setWidth(availableWidth);
        comp.layout();
      }
      this.itemOffsets[i] = y;
      y += comp.getHeight2();

      // Once the running total passes the viewport, measuring restarts with the scroll bar's width
      // taken away, because narrower children can grow taller; visible then stays true, so the
      // restart happens at most once per layout.
      if ((!this.visible) && (y > viewportHeight)) {
        this.visible = true;
        this.computeOffsets(availableWidth - this.owner.background.getWidth(), viewportHeight);
        return;
      }
    }
    this.itemOffsets[this.componentCount] = y;
  }

  public final synchronized void paint(Graphics g) {
    this.owner.paint(g, this.x, this.y, this.width, this.height);
    if (!this.empty) {
      this.paintIndicator(g);
      // The clip keeps partly scrolled children inside the inner area, off the padding.
      g.setClip(this.x, this.y + this.paddingTop, this.width, this.innerHeight);
      int cx = this.x + this.paddingLeft;
      int cy = this.y + this.paddingTop + this.scrollOffset;

      int max = this.children.length;

      // These guards clamp indices that outlast a shrunken children array, logging each case, so
      // the loops below stay in bounds.
      if (this.componentCount > max) {
        System.out.println("[[[ elements_n outside of array; n=" + this.componentCount + "components.length=" + max + "]]");
        this.componentCount = max;
      }
      if (this.firstIndex >= max) {
        System.out.println("[[[ first index outside of array; first_index=" + this.firstIndex + "components.length=" + max + "]]");
        this.firstIndex = (max - 1);
      }
      if (this.lastIndex >= max) {
        System.out.println("[[[ last index outside of array; last=" + this.lastIndex + "components.length=" + max + "]]");
        this.lastIndex = (max - 1);
      }

      // Children outside the visible range are parked far off-screen, so the pointer handlers,
      // which hit-test each child's stored position, cannot hit them.
      for (int i = 0; i < this.firstIndex; ++i)
        this.children[i].setPosition(-4000, -4000);
      for (int i = this.lastIndex + 1; i < this.componentCount; ++i)
        this.children[i].setPosition(-4000, -4000);
      for (int i = this.firstIndex; i <= this.lastIndex; ++i) {
        Widget comp = this.children[i];
        comp.setPosition(cx, cy);
        comp.paint(g);
        cy += comp.getHeight2();
      }
      if (this.visible) this.paintScrollBar(g, this.owner.background);
      this.paintOverlay(g);
    }
  }

  public final synchronized boolean handleKey(int key)
  {
    // Marks the input as key-driven so scrollTo may move the selection in layoutMode 1.
    keyHandled = true;
    if ((!this.empty) && (this.focused) && (this.selectedIndex >= 0))
    {
      // A selected AccessChecker gets the key first through canSelect; true there consumes it.
      if (((this.children[this.selectedIndex] instanceof AccessChecker)) && (((AccessChecker)this.children[this.selectedIndex]).canSelect(key)))
      {
        return true;
      }
    }
    // -2 and -1 page through the content or pass focus on; 10 and -5 activate the selected child.
    switch (key) {
    case -2:
      if (this.handleLeftSoftKey()) return true; break;
    case -1:
      if (this.handleRightSoftKey()) return true; break;
    case 10:
    case -5:
      if (this.fireSelectedAction()) return true; break;
    }
    return false;
  }

  public final synchronized boolean handleSoftKey(int keyCode)
  {
    // Like handleKey, but asks canShow, handles only -2 and -1, and leaves keyHandled as it was.
    if ((!this.empty) && (this.focused) && (this.selectedIndex >= 0))
    {
      if (((this.children[this.selectedIndex] instanceof AccessChecker)) && (((AccessChecker)this.children[this.selectedIndex]).canShow(keyCode)))
      {
        return true;
      }
    }
    switch (keyCode) {
    case -2:
      if (this.handleLeftSoftKey()) return true; break;
    case -1:
      if (this.handleRightSoftKey()) return true; break;
    }
    return false;
  }

  public final boolean fireSelectedAction()
  {
    if ((!this.empty) && (this.focused) && (this.selectedIndex >= 0) && ((this.children[this.selectedIndex] instanceof Enableable)))
    {
      // Activation is the child's isEnabled call; ActionRow, for one, selects its model index
      // there.
      return ((Enableable)this.children[this.selectedIndex]).isEnabled();
    }
    return false;
  }

  private boolean handleLeftSoftKey()
  {
    // Paging comes first; only when pageUp reports nothing done does mode 2 hand focus to the
    // display's next item.
    if (this.pageUp()) {
      return true;
    }

    if (this.mode == 2) return MainCanvas.getInstance().getCurrentDisplay().moveFocusNext();
    return false;
  }

  private boolean handleRightSoftKey()
  {
    if (this.pageDown()) {
      return true;
    }
    if (this.mode == 2) return MainCanvas.getInstance().getCurrentDisplay().moveFocusPrevious();
    return false;
  }

  final public synchronized void setHidden(boolean focused)
  {
    super.setHidden(focused);
    // The field focused, not the parameter, gates this. Setting the flag without a selection picks
    // the first focusable child, and the selected child receives the same flag.
    if (this.focused) {
      if ((focused) && (this.selectedIndex < 0))
        this.selectedIndex = findNextSelectable(0);
      if (this.selectedIndex >= 0)
        this.children[this.selectedIndex].setHidden(focused);
    }
  }

  public final boolean navigateUp()
  {
    boolean up = super.navigateUp();
    // super runs first; a selected SelectableItem may then claim the move by returning true from
    // isEmpty, and from isSelected in navigateDown.
    if ((!this.empty) && (this.focused) && (this.selectedIndex >= 0) && ((this.children[this.selectedIndex] instanceof SelectableItem)) && (((SelectableItem)this.children[this.selectedIndex]).isEmpty()))
    {
      return true;
    }
    return up;
  }

  public final boolean navigateDown()
  {
    boolean down = super.navigateDown();
    if ((!this.empty) && (this.focused) && (this.selectedIndex >= 0) && ((this.children[this.selectedIndex] instanceof SelectableItem)) && (((SelectableItem)this.children[this.selectedIndex]).isSelected()))
    {
      return true;
    }
    return down;
  }

  public final void onBlur()
  {
    super.onBlur();
    // Losing focus calls reset on a selected SelectableItem; onFocusGained calls refresh on it.
    if ((!this.empty) && (this.focused) && (this.selectedIndex >= 0) && ((this.children[this.selectedIndex] instanceof SelectableItem)))
    {
      ((SelectableItem)this.children[this.selectedIndex]).reset();
    }
  }

  public final void onFocusGained()
  {
    super.onFocusGained();
    if ((!this.empty) && (this.focused) && (this.selectedIndex >= 0) && ((this.children[this.selectedIndex] instanceof SelectableItem)))
    {
      ((SelectableItem)this.children[this.selectedIndex]).refresh();
    }
  }

  public final boolean onPointerPressed(int x, int y)
  {
   this.keyHandled = false;
   // Presses on the scroll bar are left to the release and move handlers.
   if ((this.visible) && (isInScrollArea(x, y))) return false;
    for (int i = 0; i < this.children.length; i++)
    {
      int start_h = this.children[i].getX();
      int start_v = this.children[i].getY();
      int end_h = start_h + this.children[i].getWidth2();
      int end_v = start_v + this.children[i].getHeight2();
      // Child bounds are inclusive on every edge, and the child must accept the press itself for
      // the search to stop.
      if ((x >= start_h) && (x <= end_h) && (y >= start_v) && (y <= end_v) && (this.children[i].onPointerPressed(x, y)))
      {
        // A child that is not focusable or is already selected ends the search with false; only a
        // new selection returns true.
        if (!this.children[i].isFocused()) break; if (getSelectedIndex() == i) break;
        selectAndScrollTo(i);
        return true;
      }
    }
    return false;
  }

  public final synchronized boolean onPointerReleased(int lastX, int lastY, int x, int y)
  {
    this.keyHandled = false;
    // A tap on the scroll bar pages: at or above the thumb's top calls pageDown, at or below its
    // bottom calls pageUp. dragVelocity is lent dragIncrement when zero and restored in finally,
    // and a failure returns false. With backdrop style 4 or 5 a tap on the thumb is consumed;
    // otherwise it falls through to the children.
    if ((this.visible) && (isInScrollArea(x, y))) {
      int velocity = this.dragVelocity;
      try {
        if (this.dragVelocity == 0) {
          this.dragVelocity = this.dragIncrement;
        }
        this.updateScrollGeometry();
        if (this.dragOffset >= y - this.y) return this.pageDown();
        if (this.dragOffset + this.dragExtent <= y - this.y) {
          return this.pageUp();
        }
        if ((this.owner.style == 4) || (this.owner.style == 5))
        {
          return true;
        } } catch (Exception e) {
        return false;
      } finally {
        this.dragVelocity = velocity;
      }
    }
    for (int i = 0; i < this.children.length; i++)
    {
      int start_h = this.children[i].getX();
      int start_v = this.children[i].getY();
      int end_h = start_h + this.children[i].getWidth2();
      int end_v = start_v + this.children[i].getHeight2();
      if ((x >= start_h) && (x <= end_h) && (y >= start_v) && (y <= end_v) && (this.children[i].onPointerReleased(lastX, lastY, x, y)))
      {
        // The child handled the release, so it is selected when focusable, and true is returned
        // either way.
        if (this.children[i].isFocused()) selectAndScrollTo(i);
        return true;
      }
    }
    return false;
  }

  public final boolean onPointerDragged(int lastX, int lastY, int x, int y)
  {
    this.keyHandled = false;
    for (int i = 0; i < this.children.length; i++)
    {
      int start_h = this.children[i].getX();
      int start_v = this.children[i].getY();
      int end_h = start_h + this.children[i].getWidth2();
      int end_v = start_v + this.children[i].getHeight2();
      if ((x >= start_h) && (x <= end_h) && (y >= start_v) && (y <= end_v))
      {
        // Every child under the pointer is selected before being offered the drag.
        selectAndScrollTo(i);
        new StringBuffer().append("Bag.onDoubleClick() - components[i] is ").append(this.children[i]).toString();
        if (this.children[i].onPointerDragged(lastX, lastY, x, y)) return true;
      }
    }
    return false;
  }

  public final boolean onPointerMoved(int lastX, int lastY, int x, int y)
  {
    this.keyHandled = false;
    // A scroll-bar drag takes precedence and latches dragging.
    if (handleDragScroll(lastX, lastY, x, y)) {
      this.dragging = true;
      return true;
    }
    if (!this.dragging)
    {
      Widget[] kids = getChildren();
      if (kids == null) {
        return false;
      }
      for (int i = 0; i < kids.length; i++){
				if ((kids[i].isInteractive()) &&
					(kids[i].onPointerMoved(lastX, lastY, x, y))) {
					return true;
				}
      }
      // When no child consumes the move, it is treated as a press at the new point, so sliding
      // over items selects them.
      return onPointerPressed(x, y);
    }
    return false;
  }

  public final boolean canScroll() {
    // False only when the content fits, being at top and bottom at once.
    if ((isAtTop()) && (isAtBottom()))
      return false;
    return true;
  }

  public final boolean onLongPress(int lastX, int lastY, int x, int y)
  {
    this.keyHandled = false;
    // A long press ends any scroll-bar drag.
    this.dragging = false;
    boolean in_x = false;
    boolean in_y = false;
    if (this.children == null) {
      return false;
    }
    for (int i = 0; i < this.children.length; i++)
    {
      int start_h = this.children[i].getX();
      int start_v = this.children[i].getY();
      int end_h = start_h + this.children[i].getWidth2();
      int end_v = start_v + this.children[i].getHeight2();
      in_x = (x >= start_h) && (x <= end_h);
      in_y = (y >= start_v) && (y <= end_v);

      if ((in_x) && (in_y) && (this.children[i].isInteractive())) {
        this.selectAndScrollTo(i);
        if ((in_x) && 

          (this.children[i].onLongPress(lastX, lastY, x, y))) {
          return true;
        }
      }
    }
    return false;
  }

  public final boolean isInScrollArea(int x, int y) {
    this.updateScrollGeometry();
    // Any point whose x lies in the right-edge strip, scroll bar width plus
    // MainCanvas.doubleClickProximity wide with both edges inclusive, counts whatever its y.
    // Example: x 0, width 240, bar 6, proximity 10 give 224 to 240. The call also refreshes the
    // thumb geometry.
    if ((x >= this.x + this.getWidth2() - (this.owner.background.getWidth() + MainCanvas.doubleClickProximity)) && (x <= this.x + this.getWidth2()))
      return true;
    if ((x >= this.x + this.getWidth2() - (this.owner.background.getWidth() + MainCanvas.doubleClickProximity)) && (x <= this.x + this.getWidth2()) && (y >= this.y + this.dragOffset) && (y <= this.y + this.dragOffset + this.dragExtent))
    {
      return true;
    }return false;
  }

  private void updateScrollGeometry()
  {
    // Thumb length is the viewport's share of the content: viewport 200 over content 800 gives 50,
    // and saved position 300 puts its top at 75. A thumb shorter than the backdrop image takes the
    // image's height and its top is scaled over the remaining track: viewport 200, content 4000
    // give 10, raised to an image height of 20, so position 1900 gives 1900 * 180 / 3800 = 90.
    int r = this.innerHeight;
    this.dragOffset = 0;
    this.dragExtent = TextUtil.divide(this.innerHeight * r, this.contentHeight);

    if (this.dragExtent >= this.owner.background.getHeight()) {
      this.dragOffset = TextUtil.divide(this.savedScrollPosition * r, this.contentHeight);
    }
    else {
      this.dragExtent = this.owner.background.getHeight();
      if (this.contentHeight - this.innerHeight != 0)
        this.dragOffset = TextUtil.divide(this.savedScrollPosition * (r - this.dragExtent), this.contentHeight - this.innerHeight);
    }
  }

  /**
   * A lastY that differs from the previous call's while an anchor exists starts a new gesture: the
   * anchor is dropped and onLongPress ends the old drag.
   */
  public final boolean handleDragScroll(int lastX, int lastY, int x, int y) { if ((lastY != this.lastPointerY) && 
      (this.dragAnchorY != -1)) {
      this.dragAnchorY = -1;
      onLongPress(lastX, lastY, x, y);
    }
    if (this.dragAnchorY == -1) this.dragAnchorY = y;
    this.lastPointerY = lastY;

    if (((this.visible) && (isInScrollArea(x, y))) || (this.dragging)) {
      this.dragging = true;
      int velocity = this.dragVelocity;
      try {
        // dragging is already set here even when no scroll bar shows, yet nothing scrolls then.
        if (!this.visible) {
          return false;
        }

        // dragVelocity becomes the pointer distance times the content-to-track ratio, so one page
        // step follows the thumb: content 800, viewport 200 and thumb 50 give 600 / 150 = 4, and a
        // 10 pixel drag scrolls 40. Moving up calls pageDown, moving down pageUp; the anchor is
        // updated and the old velocity restored in finally, and failures return false.
        int _distance = y - this.dragAnchorY;
        int distance = this.contentHeight - this.innerHeight;
        int range = this.innerHeight - this.dragExtent;
        this.dragVelocity = Math.abs(_distance * TextUtil.divide(distance, range));
        if (_distance < 0) {
          this.dragAnchorY = y;
          return this.pageDown();
        }
        if (_distance > 0) {
          this.dragAnchorY = y;
          return this.pageUp();
        } } catch (Exception e) {
      } finally {
        this.dragAnchorY = y;
        this.dragVelocity = velocity;
      }
    }
    return false;
  }

  public final boolean isDragging() {
    return this.dragging;
  }

  public final boolean isInteractive()
  {
    return true;
  }

  public final void setSize(int x, int y)
  {
    super.setSize(x, y);

    this.owner.configure(this);
  }

  public final int getScrollbarWidth()
  {
    return this.owner.background.getWidth();
  }

  public final boolean isChecked()
  {
    return this.fireSelectedAction();
  }

  public final void setBackdrop(ScreenBackdrop backdrop)
  {
    this.setOwner(backdrop);
  }

  /*
   * Members under the names that the gen-C and other screens use for them.
   */

  public final void add(Widget instance)
  {
    this.addComponent(instance);
  }

  public final void addChild(Widget instance)
  {
    this.addComponent(instance);
  }

  public final void addItem(Widget instance)
  {
    this.addComponent(instance);
  }

  public final void add(ScreenBackdrop backdrop)
  {
    this.setOwner(backdrop);
  }

  public final void addChild(ScreenBackdrop backdrop)
  {
    this.setOwner(backdrop);
  }

  public final void setBackground(ScreenBackdrop backdrop)
  {
    this.setOwner(backdrop);
  }

  public final void getPrevious(ScreenBackdrop backdrop)
  {
    this.setOwner(backdrop);
  }

  public final void refreshLayout(int step)
  {
    // Sets the spacing only; no layout runs.
    this.setSpacing(step);
  }

  public final void setStep(int step)
  {
    this.setSpacing(step);
  }

  public final void setSpacerVBottom(int step)
  {
    this.setSpacing(step);
  }

  public final void updateLayout()
  {
    // Sets centre alignment only; it takes effect at the next scrollTo without a scroll bar.
    this.setCenterAlign();
  }

  public final void clear()
  {
    this.resetState();
  }

  public final void setWidgets(Widget[] components)
  {
    this.setChildren(components);
  }

  public final void setItems(Widget[] components)
  {
    this.setChildren(components);
  }

  public final void removeAll()
  {
    // lastIndex drops to -1 through the clamp in setChildren.
    this.setChildren(new Widget[0]);
  }

  public final void insertChildren(Widget[] components, int index)
  {
    this.setComponentsAt(components, index);
  }

  public final void setChildrenAt(Widget[] components, int index)
  {
    this.setComponentsAt(components, index);
  }

  public final Widget[] getItems()
  {
    return this.getChildren();
  }

  public final boolean isScrollable()
  {
    return this.canScroll();
  }

  public final boolean isScrolledToEnd()
  {
    return this.isAtBottom();
  }

  public final boolean isAtEnd()
  {
    return this.isAtBottom();
  }

  public final int getTotalHeight()
  {
    return this.contentHeight;
  }

  public final boolean setScrollPosition(int position)
  {
    return this.scrollTo(position);
  }

  public final boolean focus(int index)
  {
    return this.selectAndScrollTo(index);
  }

  public final boolean focusOn(int index)
  {
    return this.selectAndScrollTo(index);
  }

  /** Selects the child before the list is laid out, so without scrolling. */
  public final void setFocusIndex(int index)
  {
    this.setSelectedIndex(index);
  }

  public final boolean focusList()
  {
    return this.navigateDown();
  }

  public final boolean focusDefault()
  {
    return this.navigateUp();
  }

  public final Widget getFocusedChild()
  {
    // null when nothing is selected.
    return this.selectedIndex >= 0 ? this.children[this.selectedIndex] : null;
  }

  public final void setFocusedChild(Widget child)
  {
    this.setSelectedIndex(this.indexOfChild(child));
  }

  public final boolean scrollStepDown()
  {
    // scrollStepDown pages with pageUp and scrollStepUp with pageDown, the same pairing handleKey
    // gives keys -2 and -1.
    return this.pageUp();
  }

  public final boolean scrollStepUp()
  {
    return this.pageDown();
  }

  public final boolean pointerReleased(int lastX, int lastY, int x, int y)
  {
    // Handled exactly as a pointer move, scroll-bar drag check included.
    return this.onPointerMoved(lastX, lastY, x, y);
  }

  public final void setItems(Widget[] components, int index)
  {
    this.setComponentsAt(components, index);
  }

  public final void addComponent(ScreenBackdrop backdrop)
  {
    this.setOwner(backdrop);
  }

  public final void getPreviousSibling(ScreenBackdrop backdrop)
  {
    this.setOwner(backdrop);
  }
}
