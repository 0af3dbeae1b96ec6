/*
 * Lays out images or strings as a grid of selectable cells, and paints, hit-tests and navigates
 * it. updateLayout takes the row count from the rounded square root of the item count, derives the
 * columns and spreads the leftover width and height into gaps; it reruns only when the height
 * changes, and paint calls it with the clip size. When the config flag isStylusUsed is false,
 * paint, getHeight2, getItemHeight and the pointer hit test all add this gap spacing; when it is
 * true, cells sit tightly packed. moveSelection changes selectedIndex with wrap, and updateScroll
 * and checkScroll keep firstRow and pageStart around it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemGrid extends Widget {

    /**
     * Names for mode 0 cells, read by getSelectedLabel; null when built with the mode-only
     * constructor.
     */
    private String[] labels;
    private Object[] items;
    /**
     * columns and rows are 0 until updateLayout runs, and moveSelection divides by columns, so
     * layout must come first.
     */
    private int columns;
    private int rows;
    private int selectedIndex = 0;
    /**
     * firstRow is the first visible row and pageStart the last one, both counted in rows.
     */
    private int firstRow = 0;
    private int pageStart = 0;
    /**
     * Set to the row count by updateLayout, then overwritten by updateScroll with the number of
     * rows that fit in viewHeight.
     */
    private int itemsPerPage;

    private int itemWidth;
    private int itemHeight;
    private int viewHeight;
    /**
     * Per-string x offsets that center text in the cell width; negative when a string is wider
     * than the cell.
     */
    private int[] textWidths;

    /**
     * Equals gapX while the highlight is on and 0 otherwise; without stylus it shifts each row's
     * start and shrinks each column step by padding / columns.
     */
    private int highlightPadding = 0;
    private int gapX = 1;
    private int gapY = 1;
    /**
     * Leftover pixels from the fixed-point gap split, added once at the start of each row or
     * column run.
     */
    private int extraGapX;
    private int extraGapY;
    /**
     * Height of the last layout; updateLayout skips its work when called again with the same
     * height.
     */
    private int lastHeight = 0;

    // Rendering mode: 0 = icons, 1 = text
    private int mode;
    /**
     * Background fill happens only in layout mode 0.
     */
    private boolean drawBackground;
    private int backgroundColor;

    public ItemGrid(int colorIndex, Object[] items, String[] labels) {
        this(colorIndex, 0, items, labels, false);
    }

    public ItemGrid(int colorIndex, int mode, Object[] items) {
        this(colorIndex, mode, items, null, false);
    }

    /**
     * Mode 0 takes the cell size from the first image; an empty array or a non-Image first item
     * falls into the catch and uses a symbolWidth square, as other modes do.
     */
    private ItemGrid(int colorIndex, int mode, Object[] items, String[] labels, boolean hasLabels) {
        System.out.println("mode " + mode);
        switch (mode) {
            case 0:
                try {
                    this.itemWidth = ((Image) items[0]).getWidth();
                    this.itemHeight = ((Image) items[0]).getHeight();
                    break;
                } catch (Exception e) {
                    this.itemWidth = UiStyle.symbolWidth;
                    this.itemHeight = UiStyle.symbolWidth;
                    break;
                }
            default:
                this.itemWidth = UiStyle.symbolWidth;
                this.itemHeight = UiStyle.symbolWidth;
        }

        this.labels = labels;
        this.mode = mode;
        this.drawBackground = UiStyle.layoutMode == 0;
        this.backgroundColor = UiStyle.getColor(colorIndex, 0);
        // Only modes 0 and 1 allocate items; paint skips drawing while items is null.
        switch (mode) {
            case 0:
                this.items = new Image[items.length];
                break;
            case 1:
                this.items = new String[items.length];
                this.textWidths = new int[items.length];
        }

        for (int i = 0; i < items.length; ++i) {
            this.items[i] = items[i];
            if (mode == 1) {
                // Centers each string: cell width 16 and string width 10 give an offset of 3.
                this.textWidths[i] = (this.itemWidth - Font.getDefaultFont().stringWidth((String) items[i])) / 2;
            }
        }

    }

    public final void setWidth(int width) {
        super.setWidth(width);
    }

    public final void setSize(int width, int height) {
        super.setSize(width, height);
        if (width > 0 && height > 0) {
            this.updateLayout(width, height);
        }

    }

    /**
     * Rounds the square root to the nearest integer: take the floor f, and add one when n exceeds
     * f * f + f. For 6, f = 2 and 6 is not above 6, giving 2; for 7 it gives 3.
     */
    private static int ceilSqrt(int n) {
        int floor = (int) Math.sqrt((double) n);
        return n > floor * floor + floor ? floor + 1 : floor;
    }

    public final int getHeight2() {
        int height = this.getItemHeight() * this.rows;
        if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
            height += 2 * this.gapY;
        }

        return height;
    }

    public final void paint(Graphics g2) {
        if (this.drawBackground) {
            g2.setColor(this.backgroundColor);
            g2.fillRect(this.x, this.y, this.getWidth2(), this.getHeight2());
        }

        if (this.items != null) {
            saveClip(g2);
            // Layout follows the clip size, and since it is keyed on height, a change of width
            // alone does not rerun it.
            this.updateLayout(g2.getClipWidth(), g2.getClipHeight());
            int y = 1;
            if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
                y += this.gapY + this.extraGapY;
            }

            for (int row = 0; row < this.rows; ++row) {
                int x = 1;
                if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
                    x += this.gapX + this.highlightPadding + this.extraGapX;
                }

                for (int col = 0; col < this.columns; ++col) {
                    int index = col + row * this.columns;
                    if (index > this.items.length - 1) {
                        break;
                    }

                    int tx = this.x + x;
                    int ty = this.y + y;
                    int tw = 0;
                    if (this.mode == 1) {
                        tw = this.textWidths[index];
                    }

                    // The selected cell gets a one-pixel frame just outside it.
                    if (index == this.selectedIndex) {
                        g2.setColor(0);
                        g2.drawRect(tx - 1, ty - 1, this.itemWidth + 1, this.itemHeight + 1);
                    }

                    g2.setColor(0);
                    switch (this.mode) {
                        case 0:
                            // Anchor 20 is TOP | LEFT.
                            g2.drawImage((Image) this.items[index], tx, ty, 20);
                            break;
                        case 1:
                            g2.drawString((String) this.items[index], tx + tw, ty, 20);
                    }

                    // The column step is the cell plus 2 and one gap; without stylus it adds two
                    // more gaps minus the highlight share, giving three gaps between cells to
                    // match the units in updateLayout.
                    x += this.itemWidth + 2 + this.gapX;
                    if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
                        x += 2 * this.gapX - this.highlightPadding / this.columns;
                    }
                }

                y += this.itemHeight + 2 + this.gapY;
                if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
                    y += 2 * this.gapY;
                }
            }

            restoreClip(g2);
        }

    }

    private void updateLayout(int w, int h) {
        if (this.lastHeight == h) {
            return;
        }

        this.viewHeight = h;
        this.lastHeight = h;

        switch (this.mode) {
            case 0:
                this.itemsPerPage = ceilSqrt(this.items.length);
                break;
            case 1:
                // Mode 1 in landscape uses one row fewer, but never fewer than 1.
                if (UiStyle.landscape) {
                    this.itemsPerPage = Math.max(1, ceilSqrt(this.items.length) - 1);
                } else {
                    this.itemsPerPage = ceilSqrt(this.items.length);
                }
        }

        int idealItemWidth = this.itemWidth + 2;
        int idealItemHeight = this.itemHeight + 2;
        // Columns round up: 7 items over 3 rows give 7 / 3 = 2, and the remainder 7 % 2 = 1 bumps
        // it to 3.
        this.columns = this.items.length / this.itemsPerPage;
        this.rows = this.itemsPerPage;
        if (this.items.length % this.columns != 0) {
            ++this.columns;
        }

        // Splits the free width in 16.16 fixed point over 2 + 3 * (columns - 1) gap units, one at
        // each edge and three between cells, as in paint. With width 100, 3 columns and item width
        // 20, the free space is 100 - 66 = 34 over 8 units, or 4.25, so gapX is 4 and extraGapX is
        // 0.25 * 8 / 2 = 1.
        long resultX = (w - this.columns * idealItemWidth << 16) / (2 + 3 * (this.columns - 1));
        this.gapX = (int) resultX >> 16;
        this.extraGapX = (int) ((2 + 3 * (this.columns - 1)) * (resultX & 65535L)) / 2 >> 16;
        long resultY = (h - this.rows * idealItemHeight << 16) / (2 + 3 * (this.rows - 1));
        this.gapY = (int) resultY >> 16;
        this.extraGapY = (int) ((2 + 3 * (this.rows - 1)) * (resultY & 65535L)) / 2 >> 16;
    }

    /**
     * Move selection in the grid for a navigation key code.
     * @param direction Key code: -1 up, -2 down, -3 left, -4 right
     * @return true if the selected row changed
     */
    public final boolean moveSelection(int direction) {
        int oldSelectedIndex = this.selectedIndex;
        switch (direction) {
            case -4:
                // Right
                ++this.selectedIndex;
                if (this.selectedIndex > this.items.length - 1) {
                    this.selectedIndex = 0;
                }
                break;
            case -3:
                // Left
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.items.length - 1;
                }
                break;
            case -2:
                // Down
                this.selectedIndex += this.columns;
                if (this.selectedIndex > this.items.length - 1) {
                    // Wraps down by a full grid: with 7 items in a 3 by 3 grid, index 5 goes to 8,
                    // past the end, then to -1, which the clamp below turns into 6.
                    this.selectedIndex -= this.columns * this.rows;
                }
                break;
            case -1:
                // Up
                this.selectedIndex -= this.columns;
                if (this.selectedIndex < 0) {
                    // With 7 items in a 3 by 3 grid, index 1 goes to -2 and then 7, which the
                    // clamp below turns into 6.
                    this.selectedIndex += this.columns * this.rows;
                }
        }

        if (this.selectedIndex < 0 || this.selectedIndex > this.items.length - 1) {
            this.selectedIndex = this.items.length - 1;
        }

        // Reports whether the row changed: with 3 columns, moving right from 2 to 3 returns true.
        return oldSelectedIndex / this.columns != this.selectedIndex / this.columns;
    }

    /**
     * Needs getItemHeight() above zero, which holds in modes 0 and 1. With viewHeight 60 and cell
     * height 20, 3 rows fit; from firstRow 0 the last visible row is 2, so with 3 columns,
     * selecting 7 (past 6) scrolls down one row.
     */
    public final boolean updateScroll(int direction) {

        // Number of rows that fit in the view
        itemsPerPage = viewHeight / getItemHeight();

        // Last visible row
        pageStart = firstRow + itemsPerPage - 1;

        // Selection below the last visible row: scroll down one row
        if (selectedIndex > pageStart * columns) {
            firstRow++;
            pageStart++;
            return true;
        } else if (selectedIndex < firstRow * columns) {
            // Selection above the first visible row: scroll up one row
            firstRow--;
            pageStart--;
            return true;
        }

        // Selection at the start of the last visible row: scroll by direction
        if (selectedIndex == pageStart * columns || selectedIndex < firstRow * columns) {
            if (direction == 1) {
                firstRow++;
                pageStart++;
            } else if (direction == -1) {
                firstRow--;
                pageStart--;
            }
            return true;
        }

        return false; // No scrolling needed
    }

    /**
     * When the selection is past the start of the last visible row, it jumps to the bottom page
     * and returns 1. When the selection is above the first row, it resets to the top and returns
     * 2; otherwise it returns 0.
     */
    public final int checkScroll() {
        if (this.selectedIndex > this.pageStart * this.columns) {
            this.pageStart = this.rows;
            this.firstRow = this.pageStart - this.itemsPerPage;
            return 1;
        } else if (this.selectedIndex < this.firstRow * this.columns) {
            this.firstRow = 0;
            this.pageStart = this.firstRow + this.itemsPerPage - 1;
            return 2;
        } else {
            return 0;
        }
    }

    public final String getSelectedLabel() {
        String v;
        // Mode 1 returns the cell's own string; other modes read labels.
        switch (this.mode) {
            case 1:
                v = (String) this.items[this.selectedIndex];
                return v;
            default:
                v = this.labels[this.selectedIndex];
                return v;
        }
    }

    public final int getItemHeight() {
        int s = 0;
        if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
            s += this.gapY << 1;
        }

        int height;
        switch (this.mode) {
            case 0:
                height = s + (this.itemHeight + 2);
                break;
            case 1:
                height = s + (this.itemHeight + 2);
                break;
            default:
                height = 0;
        }

        return height;
    }

    /**
     * Walks the cells like paint, but with a column step of itemWidth + 1 + gapX and a cell origin
     * shifted by 1. With stylus, a hit must fall inside the cell; without it, the hit area grows
     * by one and a half gaps on each side. A hit selects that cell and returns true.
     */
    public final boolean onPointerReleased(int x, int y, int fX, int fY) {
        int startY = 1;
        if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
            startY += gapY;
        }

        for (int row = 0; row < rows; ++row) {
            int startX = 1;
            if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
                startX += gapX + highlightPadding;
            }

            for (int col = 0; col < columns; ++col) {
                int index = col + row * columns;
                int tw = 0;
                if (index > items.length - 1) {
                    break;
                }

                int tx = this.x + startX + 1;
                int ty = this.y + startY + 1;

                if (ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
                    if (fX >= tx && fX <= tx + this.itemWidth && fY >= ty && fY <= ty + this.itemHeight) {
                        this.selectedIndex = col + row * this.columns;
                        return true;
                    }
                } else {
                    if (fX >= tx - this.gapX - this.gapX / 2
                            && fX <= tx + this.itemWidth + 1 * this.gapX + this.gapX / 2
                            && fY >= ty - this.gapY - this.gapY / 2
                            && fY <= ty + this.itemHeight + 1 * this.gapY + this.gapY / 2) {
                        this.selectedIndex = col + row * this.columns;
                        return true;
                    }
                }

                startX += this.itemWidth + 1 + this.gapX;
                if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
                    startX += 2 * this.gapX - this.highlightPadding / this.columns;
                }
            }

            startY += this.itemHeight + 1 + this.gapY;
            if (!ConfigManager.getInstance().getBoolean("isStylusUsed", true)) {
                startY += 2 * this.gapY;
            }
        }

        return false;
    }

    /**
     * Padding takes the current gapX, so it follows the last layout.
     */
    public final void setHighlight(boolean visible) {
        if (visible) {
            this.highlightPadding = this.gapX;
        } else {
            this.highlightPadding = 0;
        }
    }
}
