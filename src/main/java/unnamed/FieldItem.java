package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for a Widget that includes a text label above its content.
 * Features:
 * - Automatically creates a SelectableText label.
 * - Lays out the label and the content (provided by the subclass).
 */
public abstract class FieldItem extends Widget {

    protected SelectableText label;
    private int itemId;
    protected boolean hasLabel;

    /**
     * Constructs a new FieldItem with an optional text label.
     *
     * @param id   the id passed on to the label
     * @param text the initial text of the field label
     */
    public FieldItem(int id, String text) {
        this.itemId = id;
        this.setText(text);
        this.focusable = true;
    }

    /**
     * Sets the text of the label. Automatically creates the label if it doesn't exist.
     *
     * @param text the text to set; if it has no content, the label is hidden.
     */
    public final void setText(String text) {
        if (!StringUtil.isNotEmpty(text)) {
            hasLabel = false;
            return;
        }
        if (label == null) {
            label = createLabel(itemId);
        }
        label.setText(text);
        hasLabel = true;
    }

    /**
     * Creates a standard label SelectableText widget.
     *
     * @param id the id used for layout and styling
     * @return the initialized SelectableText label
     */
    public static SelectableText createLabel(int id) {
        SelectableText label = new SelectableText(id);
        label.setFont(StyleManager.statusFont);
        label.markResized(true);
        label.setColor(StyleManager.getColor(id, 1));
        return label;
    }

    /**
     * Returns the full height of the FieldItem, including the label and content.
     *
     * @return total height including spacing and padding
     */
    public final int getHeight2() {
        int totalHeight = StyleManager.captionPaddingTop
                + paddingTop
                + getContentHeight()
                + StyleManager.captionPaddingSide
                + paddingBottom;

        if (hasLabel){
			totalHeight += label.getHeight2() + StyleManager.captionPaddingBottom;
        }

        return totalHeight;
    }

    /**
     * Sets the width of the item and reflows the content.
     *
     * @param width the new width
     */
    public final void setWidth(int width) {
        super.setWidth(width);
        if (hasLabel) {
            label.setWidth(width);
        }
        onLayout(width);
    }

    /**
     * Refreshes the label and resets internal layout state.
     */
    public final void refresh() {
        if (hasLabel) {
            label.refresh();
        }
        reset();
    }

    /**
     * Paints the label (if present) and subclass-rendered content.
     *
     * @param g the Graphics context
     */
    public final void paint(Graphics g) {
        int startX = posX;
        int startY = posY + StyleManager.captionPaddingTop + paddingTop;

        if (hasLabel) {
            label.setPosition(startX, startY);
            label.paint(g);
            startY += label.getHeight2() + StyleManager.captionPaddingBottom;
        }

        paintContent(g, startX, startY);
    }

    /**
     * Returns the height of the content below the label.
     *
     * @return content height in pixels
     */
    public abstract int getContentHeight();

    /**
     * Subclass must reset its internal state or layout.
     */
    public abstract void reset();

    /**
     * Called when layout width is changed. Subclasses must reflow their content here.
     *
     * @param width new width of the item
     */
    public abstract void onLayout(int width);

    /**
     * Subclass should paint its field content at the specified position.
     *
     * @param g        Graphics context
     * @param originX  x coordinate of the top-left corner
     * @param originY  y coordinate of the top-left corner
     */
    public abstract void paintContent(Graphics g, int originX, int originY);
}
