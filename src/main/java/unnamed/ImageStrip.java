package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI widget that renders a horizontal strip of selectable icon tiles with
 * an optional label sub-panel. Supports scrolling and selection when the
 * number of items exceeds the available width.
 *
 * <p>Backed by an {@link ItemSource2} model and participates in the standard
 * {@link Widget} lifecycle (layout, paint, key handling).
 *
 * <p>Key public methods:</p>
 * <ul>
 *   <li>{@link #paint(Graphics)} -- renders the icon strip with optional
 *       sub-panel and scroll offset
 *   <li>{@link #canSelect(int)} -- handles left/right arrow key navigation
 *   <li>{@link #canShow(int)} -- always returns false (no direct show)
 *   <li>{@link #notifyModel(Object)} -- updates the backing model with new
 *       items
 *   <li>{@link #getHeight2()} -- computes total height including padding,
 *       borders, and optional sub-panel
 *   <li>{@link #setWidth(int)} -- sets the width and recalculates layout
 * </ul>
 *
 * @see ItemSource2
 * @see Widget
 */
public final class ImageStrip extends Widget implements Enableable, AccessChecker {

    private ItemSource2 model;              // backing data source
    private ImageStrip parentStrip;         // link to parent strip (for nested usage)
    private int selectedIndex;              // currently selected icon index
    private int pendingIndex;               // index selected before the last reported change
    private int styleIndex;                 // 0 = normal, 1 = highlighted
    private boolean hasSubPanel;            // whether to render the sub-label panel
    private boolean highlighted;            // whether selected icon gets a highlight box
    private boolean wrapAround;             // whether navigation wraps at list ends
    private boolean showTitle;              // whether selection changes are reported to the model
    private boolean readOnly;               // not focusable; selection is always shown
    private ScrollingLabel subPanel;        // optional label panel below the strip
    private int labelWidth;                 // horizontal margin, includes scroll indicators

    /**
     * Creates an image strip bound to the given model.
     * Parses flags (sub-panel, wrap, highlight, reporting, read-only) from
     * {@link ItemSource2#size2}, initializes the optional sub-panel,
     * and sets selection to -1.
     *
     * @param model the item source providing images, labels, and selection state
     */
    public ImageStrip(ItemSource2 model) {
        this.model = model;
        // Flag bits of size2(): 1 = sub-panel, 2 = wrap, 4 = highlight style, 8 = report changes,
        // 0x10 = read-only. Bits combine freely, so 0x0D gives a sub-panel, highlight style and
        // reporting.
        this.hasSubPanel = (model.size2() & 1) != 0;
        this.wrapAround = (model.size2() & 2) != 0;
        this.showTitle = (model.size2() & 8) != 0;
        this.readOnly = (model.size2() & 0x10) != 0;
        if ((model.size2() & 4) != 0) {
            // styleIndex picks entry 1 of every per-style UiStyle array, so the highlight flag
            // also switches fonts, colours, borders and margins.
            this.styleIndex = 1;
            this.highlighted = true;
        } else {
            this.styleIndex = 0;
            this.highlighted = false;
        }
        // subPanel is created only here; every use of it in this class is guarded by hasSubPanel,
        // so it stays null otherwise.
        if (this.hasSubPanel) {
            this.subPanel = new ScrollingLabel();
            this.subPanel.validate();
            this.subPanel.setFont(UiStyle.menuFonts[this.styleIndex]);
            this.subPanel.setTextColor(UiStyle.gradientStops[this.styleIndex]);
        }
        // Starting at -1 means the first moveNext selects index 0, and the first movePrevious
        // without wrapping returns false.
        this.pendingIndex = -1;
        this.selectedIndex = -1;
        model.setListener(this);
    }

    /**
     * Changes the style of the sub-label panel.
     * Does nothing when the widget has no sub-panel.
     *
     * @param style the new sub-panel style
     */
    public final void setSubStyle(int style) {
        if (this.hasSubPanel) {
            this.subPanel.setTextColor(style);
        }
    }

    /**
     * Moves selection to the next icon. Wraps around if wrapping is enabled.
     *
     * @return true if the selection changed, false if unchanged
     */
    public final boolean moveNext() {
        if (this.model.getCount() > 0) {
            int next = this.selectedIndex + 1;
            // With wrapping, true is returned even when the index does not change, for example
            // with a single item.
            if (this.wrapAround) {
                this.selectIndex(TextUtil.wrapIndex(next, this.model.getCount()));
                return true;
            }
            if (next < this.model.getCount()) {
                this.selectIndex(next);
                return true;
            }
        }
        return false;
    }

    /**
     * Moves selection to the previous icon. Wraps around if wrapping is enabled.
     *
     * @return true if the selection changed, false if unchanged
     */
    public final boolean movePrevious() {
        if (this.model.getCount() > 0) {
            int prev = this.selectedIndex - 1;
            if (this.wrapAround) {
                this.selectIndex(TextUtil.wrapIndex(prev, this.model.getCount()));
                return true;
            }
            if (prev >= 0) {
                this.selectIndex(prev);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the currently selected icon, or -1 if none selected.
     *
     * @return the selected icon index
     */
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Returns the index that was selected before the last selection change
     * reported by {@link #canSelect(int)}.
     *
     * @return the pending icon index, or -1 if none
     */
    public final int getPendingIndex() {
        return this.pendingIndex;
    }

    /**
     * Directly sets the selected index. If the index is out of range,
     * resets to -1. When the sub-panel is enabled, updates the panel text
     * with the label at the selected index.
     *
     * @param index the icon index to select (0 to count-1, or -1 for none)
     */
    public final void selectIndex(int index) {
        // Only a negative index or an empty model resets to -1. The upper bound is not checked
        // here; moveNext and movePrevious only pass indices below getCount().
        if (index >= 0 && this.model.getCount() > 0) {
            this.selectedIndex = index;
            if (this.hasSubPanel) {
                this.subPanel.setText(this.model.getLabel(index));
            }
        } else {
            this.selectedIndex = -1;
        }
    }

    /**
     * Sets the hidden state. When the state becomes set, refreshes the model.
     * When the state becomes cleared, resets the model.
     *
     * @param hidden the new state
     */
    public final void setHidden(boolean hidden) {
        // Read before super.setHidden so that only a real transition triggers refresh or reset;
        // repeating the same value does neither.
        boolean wasHidden = this.hidden;
        super.setHidden(hidden);
        if (hidden && !wasHidden) {
            this.model.refresh();
        } else if (!hidden && wasHidden) {
            this.model.reset();
        }
    }

    /**
     * Updates the backing model with new data.
     * Forwards the call to {@link ItemSource2#setItems(Object)}.
     *
     * @param data the new data
     */
    public final void notifyModel(Object data) {
        this.model.setItems(data);
    }

    /**
     * Computes the total height of the widget, accounting for borders,
     * padding, the icon row, and the optional sub-panel.
     *
     * @return the computed height in pixels, or 0 if there is nothing to display
     */
    public final int getHeight2() {
        if (this.hasModel()) {
            // Sum of top border, icon row (getColumns, also used as iconHeight when painting),
            // optional gap plus sub-panel, and bottom border. For example 2 + 24 + (2 + 12) + 2 =
            // 42.
            return UiStyle.focusBorderWidths[this.styleIndex]
                + this.model.getColumns()
                + (this.hasSubPanel ? UiStyle.focusBorderOffsets[this.styleIndex] + this.subPanel.getHeight2() : 0)
                + UiStyle.focusBorderSizes[this.styleIndex];
        }
        return 0;
    }

    /**
     * Checks whether this component can be focused: it must not be
     * read-only and must have something to display.
     *
     * @return true if the strip can take focus
     */
    public final boolean isFocused() {
        return !this.readOnly && this.hasModel() && true;
    }

    /**
     * Checks whether the component has data to display.
     *
     * @return true if the model has items, false otherwise
     */
    public final boolean hasModel() {
        // Returns model.isEmpty() unchanged; every paint, sizing and key path here runs only while
        // this returns true.
        return this.model.isEmpty();
    }

    /**
     * Paints the icon strip (pass 0).
     * Delegates to {@link #paint(Graphics, int)} with pass 0.
     *
     * @param g the graphics context
     */
    public final void paint(Graphics g) {
        this.paint(g, 0);
    }

    /**
     * Paints the icon strip.
     *
     * <p>For pass 1, renders only the sub-panel background and
     * the sub-label panel on top.
     * For pass 0, renders the full strip: background,
     * optional scroll indicators, icon tiles centered within the
     * available width, highlight boxes, and the sub-label panel.</p>
     *
     * <p>After painting, schedules a scroll effect if the
     * sub-panel text overflows.</p>
     *
     * @param g          the graphics context
     * @param renderPass 0 to paint the full strip, 1 to paint the
     *                   sub-panel overlay only
     */
    public final void paint(Graphics g, int renderPass) {
        if (this.hasModel()) {
            // Re-run before every paint so labelWidth and innerWidth follow the current item
            // count, not just the last setWidth.
            this.updateLayout();
            if (this.hasSubPanel) {
                this.subPanel.setScrolling(this.hidden);
            }
            if (renderPass == 1) {
                // Overlay pass: paint sub-panel background + label
                if (this.hasSubPanel && this.hidden && this.subPanel.isTextOverflowing()) {
                    g.setColor(UiStyle.gradientEndColors[this.styleIndex]);
                    this.subPanel.paintBackground(g);
                    this.subPanel.paint(g, renderPass);
                }
            } else {
                // Background fill for the entire strip area
                g.setColor(UiStyle.gradientEndColors[this.styleIndex]);
                // Fills the full getHeight2 area, including the sub-panel rows, so old label text
                // is cleared.
                g.fillRect(this.x, this.y, this.width, this.getHeight2());

                // Draw scroll indicators if the strip overflows
                if (this.needsScroll()) {
                    // Offset by half of (tile size - UiStyle.rampLength); with a 24 px tile and an
                    // 8 px ramp the ticks sit 8 px below the top border.
                    int indicatorY = this.y
                        + UiStyle.focusBorderWidths[this.styleIndex]
                        + (this.model.getSelectedIndex() - UiStyle.rampLength) / 2;
                    g.setColor(UiStyle.gradientStartColors[this.styleIndex]);
                    // Down ramp on the left side
                    GraphicsUtils.drawTicks(g,
                        this.x + UiStyle.scrollBarWidths[this.styleIndex],
                        indicatorY,
                        UiStyle.sliderRampDown);
                    // Up ramp on the right side
                    GraphicsUtils.drawTicks(g,
                        this.x + this.labelWidth + this.innerWidth + UiStyle.scrollBarHeights[this.styleIndex],
                        indicatorY,
                        UiStyle.sliderRampUp);
                }

                // Calculate icon size and visible window
                int iconWidth = this.model.getSelectedIndex();
                int iconHeight = this.model.getColumns();
                // When scrolling, visibleCount is forced odd so the selection can sit in the
                // middle: 100 / 24 = 4 becomes 3, 120 / 24 = 5 stays 5. Without scrolling every
                // item is shown.
                int visibleCount = this.needsScroll()
                    ? (this.innerWidth / this.model.getSelectedIndex() & 1) == 0
                        ? this.innerWidth / this.model.getSelectedIndex() - 1
                        : this.innerWidth / this.model.getSelectedIndex()
                    : this.model.getCount();
                // A quotient of 0 is even and would give -1.
                if (visibleCount < 0) {
                    visibleCount = 0;
                }
                // Leftover width is split into visibleCount + 1 equal gaps. For innerWidth 100 and
                // three 24 px tiles: gap = 28 / 4 = 7, totalWidth = 31 * 3 - 7 = 86, and the row
                // starts (100 - 86) / 2 = 7 px into the inner area.
                int gap = (this.innerWidth - iconWidth * visibleCount) / (visibleCount + 1);
                int totalWidth = (iconWidth + gap) * visibleCount - gap;
                int startX = this.x + this.labelWidth + (this.innerWidth - totalWidth) / 2;
                int iconY = this.y + UiStyle.focusBorderWidths[this.styleIndex];
                int selectedX = 0;
                int scrollDirection = 0;  // negative = left, 0 = center, positive = right
                int startOffset = 0;
                // An even count occurs only without scrolling (or when the count is 0), so
                // startOffset stays 0 and only the half holding the selection sets the label
                // direction.
                if ((visibleCount & 1) == 0) {
                    // Even number of visible icons
                    int half = visibleCount / 2;
                    if (this.selectedIndex < half) {
                        scrollDirection = -1;
                    } else if (this.selectedIndex >= half) {
                        scrollDirection = 1;
                    }
                } else {
                    // Odd number: determine centered window position
                    int half = visibleCount / 2;
                    // The window is centred on the selection and clamped to the list end. With 10
                    // items, 3 visible and selection 5: offset 4, window 4..6, direction 0. With
                    // selection 9: offset is clamped to 7 and direction stays positive, so the
                    // selection is the rightmost tile.
                    scrollDirection = this.selectedIndex - half;
                    if (this.selectedIndex > half) {
                        startOffset = this.selectedIndex - half;
                        if (startOffset > this.model.getCount() - visibleCount) {
                            startOffset = this.model.getCount() - visibleCount;
                        } else {
                            scrollDirection = 0;
                        }
                    }
                }
                // Render each icon tile in the visible window
                for (int i = 0; i < visibleCount; i++) {
                    int tileX = startX + i * (iconWidth + gap);
                    boolean isSelected = false;
                    // i + startOffset maps a tile to its item index. The selection is drawn only
                    // when read-only or while hidden is true.
                    if ((this.readOnly || this.hidden) && i + startOffset == this.selectedIndex) {
                        isSelected = true;
                        selectedX = tileX;
                    }
                    // Filled box whose four corner pixels are painted in the second separator
                    // colour.
                    if (this.highlighted && isSelected) {
                        // Filled highlight box with corner pixels in the second color
                        g.setColor(UiStyle.separatorColors[this.styleIndex][0]);
                        g.fillRect(tileX, iconY, iconWidth, iconHeight);
                        g.setColor(UiStyle.separatorColors[this.styleIndex][1]);
                        g.fillRect(tileX, iconY, 1, 1);
                        g.fillRect(tileX + iconWidth - 1, iconY, 1, 1);
                        g.fillRect(tileX, iconY + iconHeight - 1, 1, 1);
                        g.fillRect(tileX + iconWidth - 1, iconY + iconHeight - 1, 1, 1);
                    }
                    Image icon = this.model.getImage(i + startOffset, isSelected);
                    if (icon != null) {
                        // Anchor 3 is Graphics.HCENTER | VCENTER, so each image is centred in its
                        // tile. A null image leaves the tile empty, but its highlight box is still
                        // drawn.
                        g.drawImage(icon,
                            tileX + iconWidth / 2,
                            iconY + iconHeight / 2,
                            3);
                    }
                }

                // Position the sub-panel label beneath the selected icon
                if (this.hasSubPanel && this.hidden) {
                    // Same vertical layout as getHeight2: icon row, then the focusBorderOffsets
                    // gap.
                    int labelY = iconY + (this.model.getColumns() + UiStyle.focusBorderOffsets[this.styleIndex]);
                    int anchorX = 0;
                    int anchorWidth = 0;
                    int anchorAlign = 0;
                    // The label follows the selection. Negative direction: it spans from the
                    // selected tile to the right inner edge. Zero: it spans the whole inner width.
                    // Positive: it ends at the right edge of the selected tile.
                    if (scrollDirection < 0) {
                        anchorAlign = 0;
                        anchorX = selectedX;
                        anchorWidth = this.x + this.labelWidth + this.innerWidth - anchorX;
                    } else if (scrollDirection == 0) {
                        anchorAlign = 1;
                        anchorX = this.x + this.labelWidth;
                        anchorWidth = this.innerWidth;
                    } else if (scrollDirection > 0) {
                        anchorAlign = 2;
                        anchorX = this.x + this.labelWidth;
                        anchorWidth = selectedX + iconWidth - anchorX;
                    }
                    this.subPanel.setOffset(anchorAlign, 0);
                    this.subPanel.setWidth(anchorWidth);
                    this.subPanel.setPosition(anchorX, labelY);
                    this.subPanel.paint(g);
                }
            }
            // Schedule animation if sub-panel text overflows
            if (this.hasSubPanel && this.hidden && this.subPanel.isTextOverflowing()) {
                // Re-scheduled on every paint while the label overflows, which keeps it scrolling.
                // Scheduling stops once hidden is false or the text fits.
                MainCanvas.getInstance().scheduleEffect(ScrollingLabel.scrollDelay, this);
            }
        }
    }

    /**
     * Attempts to move selection in response to a key event.
     * Left arrow (-3) moves to the previous icon; right arrow (-4)
     * moves to the next icon.
     *
     * <p>If navigation succeeds and changes are reported, records the
     * previous selection in {@link #pendingIndex} and passes the new
     * selection to the model.</p>
     *
     * @param keyCode the key code (-3 = left, -4 = right)
     * @return true if selection changed, false if not applicable
     */
    public final boolean canSelect(int keyCode) {
        if (this.hasModel()) {
            boolean changed = false;
            // Captured before the move so pendingIndex can hold the index from before the change.
            int previousIndex = this.selectedIndex;
            if (keyCode == -3) {
                // Left arrow: move to previous icon
                changed = this.movePrevious();
            } else if (keyCode == -4) {
                // Right arrow: move to next icon
                changed = this.moveNext();
            }
            if (changed) {
                if (this.showTitle) {
                    this.pendingIndex = previousIndex;
                    // The returned value is not used here. true is returned for any change,
                    // whether or not it is reported.
                    this.model.isItemEnabled(this.selectedIndex);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether this component can show a sub-screen. Always false --
     * the strip is passive and does not spawn sub-screens.
     *
     * @param keyCode the key code (unused)
     * @return false always
     */
    public final boolean canShow(int keyCode) {
        return false;
    }

    /**
     * Checks whether the currently selected item is enabled.
     * Always returns false when selection changes are reported.
     *
     * @return true if the selected item is enabled and changes are not reported
     */
    public final boolean isEnabled() {
        // Always false while bit 8 (showTitle) is set.
        return !this.showTitle ? this.model.isItemEnabled(this.selectedIndex) : false;
    }

    /**
     * Sets the parent strip for nested strip relationships.
     *
     * @param parent the parent strip reference
     */
    public final void setParentStrip(ImageStrip parent) {
        this.parentStrip = parent;
    }

    /**
     * Returns the parent strip linked to this strip.
     *
     * @return the parent strip, or null if not set
     */
    public final ImageStrip getParentStrip() {
        return this.parentStrip;
    }

    /**
     * The list that holds this strip, which the screen focuses so that the strip gets the keys.
     */
    public final Widget getSelectedItem() {
        return getParent();
    }

    /**
     * Sets the width and recalculates the layout.
     *
     * @param width the new width in pixels
     */
    public final void setWidth(int width) {
        // super.setWidth must run first so updateLayout reads the new width.
        super.setWidth(width);
        this.updateLayout();
    }

    /**
     * Checks whether the icon count exceeds the available width,
     * requiring scrolling.
     *
     * @return true if total icon width exceeds usable inner area
     */
    private boolean needsScroll() {
        // Compares against the fixed padding, not labelWidth, so the decision does not depend on
        // the previous layout. For example 6 * 24 = 144 > 128 - 2 * 4 = 120, so the strip scrolls.
        if (this.model.getCount() * this.model.getSelectedIndex() > this.width - (UiStyle.focusBorderPadding[this.styleIndex] << 1)) {
            return true;
        }
        return false;
    }

    /**
     * Recalculates the label width and inner content width based
     * on whether scrolling is needed. Called on width change and
     * before each paint.
     */
    private void updateLayout() {
        if (this.needsScroll()) {
            // Each side reserves scroll bar width, half a ramp and a gap, e.g. 4 + 4 + 2 = 10.
            this.labelWidth = UiStyle.scrollBarWidths[this.styleIndex]
                + UiStyle.halfRampLength
                + UiStyle.scrollBarHeights[this.styleIndex];
        } else {
            this.labelWidth = UiStyle.focusBorderPadding[this.styleIndex];
        }
        // Both margins are removed: width 128 with margins of 10 gives an innerWidth of 108.
        this.innerWidth = this.width - (this.labelWidth << 1);
    }
}
