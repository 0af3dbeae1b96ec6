package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Widget consisting of a single <code>TextItem</code>
 * object with optional icon.
 *
 * @see TextItem
 */
public final class IconLabelItem extends Widget {

    /** Start of text (indent size) */
    private int textIndent = ResourceLoader.textIndent;

    /** Space between icon and text (indent size) */
    private int iconGap = ResourceLoader.iconGap;

    private static final int TOP_MARGIN = ResourceLoader.itemTopMargin;
    private static final int BOTTOM_MARGIN = ResourceLoader.itemBottomMargin;

    /** Height of the icon */
    private int iconHeight;

    /** Icon column width */
    private int iconWidth;

    /** Default color */
    private int defaultColor;

    /** Background color when selected */
    private int focusColor;

    /** My community Index */
    private int accountIndex;

    /** Layout flags */
    private int flags;

    /** Optional icon */
    private Image icon;

    /** Underlying text object */
    private TextItem label;

    /**
     *  Creates a label item with an optional icon.
     *
     * @param text label right of icon
     * @param icon icon image
     */
    public IconLabelItem(int aid, String text, Image icon, int prefs) {
        accountIndex = aid;
        this.icon = icon;
        flags = prefs;
        label = new TextItem(accountIndex);
        if ((prefs & 1) == 1) {
            label.setAlignment(1, 1);
            label.setFont(ResourceLoader.boldFont);
            label.setTextColor(ResourceLoader.getColor(accountIndex, 1));
        } else {
            label.setAlignment(0, 1);
            label.setFont(ResourceLoader.plainFont);
        }
        label.setTransparent(true);
        label.setText(text);
        defaultColor = ResourceLoader.getColor(accountIndex, 0);
	focusColor = defaultColor;
	if ((prefs & 16) == 16) {
	    focusColor = ConfigurationManager.getInstance().getColor("CommSelScreenFocusColor",
		0xDDEEFF);
	    iconWidth = ResourceLoader.largeIconWidth;
	    iconHeight = ResourceLoader.largeIconHeight;
	} else {
	    iconWidth = ResourceLoader.iconWidth;
	    iconHeight = ResourceLoader.iconHeight;
	}
    }

    /**
     * set the width, sub one indent before
     *
     * @param w Max width of widget.
     */
    public final void setWidth(int w) {
        if (icon != null) {
            label.setWidth(w -
            iconWidth - textIndent - iconGap - paddingLeft - paddingRight);
        } else {
            label.setWidth(w - textIndent - paddingLeft - paddingRight);
        }
	super.setWidth(w);
    }

    /**
     * Get the height of widget including margins
     * and padding.
     *
     * @return Height of widget.
     */
    public final int getHeight() {
	int renderHeight;
	if (icon != null) {
	    renderHeight = Math.max(label.getHeight(), iconHeight);
        } else {
            renderHeight = label.getHeight();
        }
	return renderHeight + TOP_MARGIN + paddingTop + BOTTOM_MARGIN + paddingBottom;
    }

    /**
     * Method used to control where the component will
     * be drawn on the screen
     *
     * @param x The x coordinate of the item
     * @param y The y coordinate of the item
     */
    public final void setPosition(int x, int y) {
	if (((flags & 8) == 8)
	    && (icon != null)) {
	    label.setPosition(x + textIndent + iconGap + iconWidth, y + getHeight() / 2 - label.getHeight() / 2);
	} else {
	    label.setPosition(x + textIndent, y + getHeight() / 2 - label.getHeight() / 2);
	}
	super.setPosition(x, y);
    }

    /**
     * Method used to draw the clipped window of the canvas
     *
     * @param g The graphic object to draw on the canvas
     */
    public final void paint(Graphics g) {
	g.setColor(defaultColor);
        if (height == 0) {
            height = getHeight();
        }

        // Fill Background
        if ((selectable) && (selected)) {
	    g.setColor(focusColor);
            g.fillRect(posX, posY, width, height);
        }
                  
	// Draw contents of the widget
        label.paint(g);

        if (icon != null) {
            if ((flags & 4) == 4) {
		g.drawImage(icon, posX + width, posY + getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
            } else if ((flags & 8) == 8) {
		final int x = posX + textIndent + 1;
		final int y = posY + TOP_MARGIN + paddingTop + iconHeight / 2 + 1;
                g.drawImage(icon, x, y, Graphics.LEFT | Graphics.VCENTER);
            }
        }
        super.paint(g);
    }

    /**
     * Method used to set the font for the item
     *
     * @param font The font to be used
     */
    public final void setFont(Font font) {
        label.setFont(font);
    }

    /**
     * Lays out the label
     */
    public final void layout() {
        label.layout();
    }

    /**
     * Method called when the user has selected the item
     */
    public final void onSelect() {
        AppController app = AppController.getInstance();
        app.setActiveAccount(accountIndex);
        app.showScreen(accountIndex, 1);
    }
}
