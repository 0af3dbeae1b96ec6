/*
 * Shows one option from a string array as a bordered label, with an image per option if images are
 * given, and lets the user change it in one of three modes. In mode 0, activation opens a popup
 * menu that is built from one ActionRow per option and handed this item. In mode 1, activation
 * steps to the next option with wrap. Mode 2 draws two arrow cells; once the item is expanded by
 * the select key or a tap, left and right keys step backward and forward. setSelectedIndex only
 * changes the shown text, while the activation, key and selectIndex paths also run onChange when
 * it is set. applyWidth sizes the label to leave room for the square arrow cells that paintContent
 * draws on the right.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceItem extends LabeledTextItem implements Enableable, AccessChecker {
    /**
     * In mode 2, lets left or right on a collapsed item expand it and apply the step at once.
     */
    private boolean cyclic;
    /**
     * Colors are kept in one-element arrays because GraphicsUtils.drawBorder takes color arrays;
     * the constructor picks palette or fixed values by layout mode.
     */
    private int[] frameColor;

    private int[] focusColor;

    private int[] backgroundColor = new int[]{16777215};
    private int[] arrowColor;

    private String[] options;
    /**
     * Index into options; setSelectedIndex reads options at it, so it must stay within range.
     */
    private int selectedIndex;

    /**
     * Toggled by the select keys and by taps, and cleared by setHidden(false); in mode 2 it gates
     * the arrow keys and sets the glyph color.
     */
    private boolean expanded = false;
    private int mode;

    /**
     * Built only in mode 0, the one mode whose activation opens the popup; null otherwise.
     */
    private ActionRow[] optionItems;
    private ScrollingLabel label;

    private Image currentImage;

    /**
     * When given, it is indexed by selectedIndex while painting, so it needs an entry for each
     * option.
     */
    private Image[] images;

    private boolean hasImages = false;

    private UiAction onChange;

    public ChoiceItem(int color, UiAction selectCallback, int mode, String[] options, int initialySelectedIndex, String title, boolean cyclic) {
        this(color, selectCallback, mode, options, null, initialySelectedIndex, title, cyclic);
    }

    public ChoiceItem(int color, String[] options, int initialySelectedIndex, String title, boolean cyclic) {
        this(color, null, 0, options, initialySelectedIndex, title, cyclic);
    }

    public ChoiceItem(int color, int mode, String[] options, Image[] images, int initialySelectedIndex, String title, boolean cyclic) {
        this(color, null, mode, options, images, initialySelectedIndex, title, cyclic);
    }

    private ChoiceItem(int color, UiAction selectCallback, int mode, String[] options, Image[] images, int initialySelectedIndex, String title, boolean cyclic) {
        super(color, title);
        this.onChange = selectCallback;
        this.options = options;
        this.hasImages = images != null;
        this.images = images;
        this.mode = mode;
        this.cyclic = cyclic;

        if (mode == 0) {
            this.optionItems = new ActionRow[options.length];

            for (int i = 0; i < this.optionItems.length; ++i) {
                this.optionItems[i] = new ActionRow(this, i, options[i]);
            }
        }

        this.label = new ScrollingLabel();
        this.label.setFont(UiStyle.textEntryFont);
        this.label.validate();
        this.label.setPadding(UiStyle.textEntryMarginInner, UiStyle.textEntryMarginInner, UiStyle.textEntryMarginInner, UiStyle.textEntryMarginInner);
        this.label.setAlignment(0);
        // With images the label is placed past the image slot in paintContent, so no extra
        // horizontal offset is set.
        if (this.hasImages) {
            this.label.setOffset(0, 0);
        } else {
            this.label.setOffset(1, 0);
        }

        // Sets the label text, so an out-of-range initial index throws
        // ArrayIndexOutOfBoundsException here.
        this.setSelectedIndex(initialySelectedIndex);
        this.focusColor = new int[]{UiStyle.getColor(color, 1)};
        if (UiStyle.layoutMode == 1) {
            this.frameColor = new int[]{UiStyle.getColor(color, 0)};
            this.arrowColor = new int[]{UiStyle.getColor(color, 0)};
        } else {
            this.frameColor = new int[]{11053224};
            this.arrowColor = new int[]{14211288};
        }

    }

    /**
     * Does not run onChange; the callers that change the value on user input run it themselves.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
        this.label.setText(this.options[this.selectedIndex]);
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Performs the item's activation for its mode and always returns true; mode 2 does nothing
     * here because its changes come from canSelect.
     */
    public final boolean isEnabled() {
        MainCanvas canvas;
        switch (this.mode) {
            case 0:
                canvas = MainCanvas.getInstance();
                canvas.showPopup(new PaintableMenu(this.optionItems, this.selectedIndex, this), 0);
                break;
            case 1:
                // Wraps forward: with 3 options, index 2 becomes (2 + 1) % 3 = 0.
                this.setSelectedIndex((this.selectedIndex + 1) % this.options.length);
                if (this.onChange != null) {
                    this.onChange.run();
                }
        }

        return true;
    }

    /**
     * Sets the value, resets the MainCanvas layers and then runs onChange.
     */
    public final void selectIndex(int index) {
        this.setSelectedIndex(index);
        MainCanvas.getInstance().resetLayers();
        if (this.onChange != null) {
            this.onChange.run();
        }

    }

    /**
     * Splits the row into a text box and, on the right, square cells whose side equals the content
     * height. With width 100 and height 20, the box spans 80 pixels, the right cell starts at
     * contentX + 80 and the second mode 2 cell at contentX + 60.
     */
    public final void paintContent(Graphics g, int contentX, int contentY) {
        int height = this.getContentHeight();
        int iconX = contentX + this.width - height;
        int iconY = contentX + this.width - (height << 1);
        int offsetY = contentY;
        GraphicsUtils.drawBorder(g, contentX, contentY, this.width - height, height, 34, 1, this.backgroundColor);
        GraphicsUtils.drawBorder(g, iconX, contentY, height, height, 18, 1, this.arrowColor);
        if (this.mode == 2) {
            GraphicsUtils.drawBorder(g, iconY + 1, contentY, height, height, 3, 1, new int[]{this.focusColor[0], this.arrowColor[0]});
        }

        g.setColor(this.frameColor[0]);
        g.fillRect(iconX, contentY, 1, height);
        if (UiStyle.layoutMode == 1) {
            // Border thickness is 3 when isHidden() returns true and 1 otherwise.
            GraphicsUtils.drawBorder(g, contentX, contentY, this.width, height, 1, this.isHidden() ? 3 : 1, this.focusColor);
            GraphicsUtils.drawBorder(g, iconX, contentY, height, height, 17, 1, this.focusColor);
            g.setColor(this.focusColor[0]);
        } else {
            GraphicsUtils.drawBorder(g, contentX, contentY, this.width, height, 1, this.isHidden() ? 3 : 1, this.isHidden() ? this.focusColor : this.frameColor);
            g.setColor(0);
        }

        // Mode 2 draws the ramp-up and ramp-down glyphs centered in the two cells, colored by
        // expanded; other modes draw one fadeIn glyph in the right cell.
        if (this.mode == 2) {
            if (this.expanded) {
                g.setColor(this.focusColor[0]);
            } else {
                g.setColor(9539985);
            }

            GraphicsUtils.drawTicks(g, iconX + (height - UiStyle.halfRampLength) / 2, offsetY + (height - UiStyle.rampLength) / 2, UiStyle.sliderRampUp);
            GraphicsUtils.drawTicks(g, iconY + (height - UiStyle.halfRampLength) / 2, offsetY + (height - UiStyle.rampLength) / 2, UiStyle.sliderRampDown);
        } else {
            GraphicsUtils.drawTicks(g, iconX + (height - UiStyle.fadeLength) / 2, offsetY + (height - UiStyle.fadeSteps) / 2, UiStyle.fadeIn);
        }

        if (!this.expanded && this.mode == 2) {
            this.label.setAlignment(9539985);
        } else {
            this.label.setAlignment(0);
        }

        int yOffset;
        if (this.hasImages) {
            // With images, the label starts past the image slot and spacers and is centered
            // vertically; the image is drawn with anchor 3, HCENTER | VCENTER, at the slot center.
            this.label.setPosition(contentX + UiStyle.setSpacerVTop + UiStyle.setSpacerVMiddle + UiStyle.setSlotPresenceW, offsetY + height / 2 - this.label.getHeight2() / 2);
            this.currentImage = this.images[this.selectedIndex];
            yOffset = UiStyle.setSlotPresenceH;
            int imgX = contentX + UiStyle.setSlotPresenceW / 2 + UiStyle.setSpacerVTop;
            int imgY = offsetY + (height - this.currentImage.getHeight()) / 2 + yOffset / 2;
            g.drawImage(this.currentImage, imgX, imgY, 3);
        } else {
            this.label.setPosition(contentX, offsetY);
        }

        this.label.paint(g);
    }

    public final int getContentHeight() {
        int imageHeight = 0;
        if (this.hasImages) {
            imageHeight = UiStyle.setSlotPresenceH;
        }

        // Tallest of the image slot (only when images are used) and the label.
        return Math.max(imageHeight, this.label.getHeight2());
    }

    public final void updateContent() {
        this.label.layout();
    }

    /**
     * Label width is the paint width minus the arrow cells (one square, or two in mode 2), and
     * also minus the image slot and spacers when images are used. Width 120 and height 20 in mode
     * 2 leave 80 without images.
     */
    public final void applyWidth(int paintWidth) {
        int height = this.getContentHeight();
        if (this.mode == 2) {
            height <<= 1;
        }

        if (this.hasImages) {
            this.label.setWidth(paintWidth - height - UiStyle.setSlotPresenceW - UiStyle.setSpacerVTop - UiStyle.setSpacerVMiddle);
        } else {
            this.label.setWidth(paintWidth - height);
        }
    }

    /**
     * Select keys -5 and 10 toggle expanded in every mode; only mode 2 then acts on -3 and -4, and
     * only those steps return true as consumed.
     */
    public final boolean canSelect(int keyCode) {
        boolean consumed = false;
        if (keyCode == -5 || keyCode == 10) {
            this.expanded = !this.expanded;
        }

        if (this.mode == 2) {
            if (this.expanded) {
                switch (keyCode) {
                    case -4:
                        this.setSelectedIndex((this.selectedIndex + 1) % this.options.length);
                        if (this.onChange != null) {
                            this.onChange.run();
                        }
                        consumed = true;
                        break;
                    case -3:
                        if (this.selectedIndex == 0) {
                            // Wraps backward by first moving 0 to the length: with 4 options, 0
                            // becomes 4 and then (4 - 1) % 4 = 3.
                            this.selectedIndex = this.options.length;
                        }

                        this.setSelectedIndex((this.selectedIndex - 1) % this.options.length);
                        if (this.onChange != null) {
                            this.onChange.run();
                        }
                        consumed = true;
                }
            } else if (this.cyclic && (keyCode == -3 || keyCode == -4)) {
                // The recursive call does not toggle again because the key is not a select key, so
                // it applies the step and the item stays expanded.
                this.expanded = true;
                return this.canSelect(keyCode);
            }
        }

        return consumed;
    }

    public final boolean canShow(int index) {
        return false;
    }

    /**
     * Calling with false collapses the item before the super call; true leaves expanded as it is.
     */
    public final void setHidden(boolean hidden) {
        if (!hidden) {
            this.expanded = false;
        }
        super.setHidden(hidden);
    }

    /**
     * A tap outside the textBox band (from its top to its bottom plus half of setSpacerVMiddle)
     * toggles expanded and activates the item. With no textBox, every tap counts as outside, and
     * every tap is reported as handled.
     */
    public final boolean onPointerReleased(int deltaX, int deltaY, int pointerX, int pointerY) {
        int contentY = pointerY;
        LabeledTextItem item = this;
        boolean insideTextBox;
        if (super.textBox != null && contentY >= item.textBox.getY() && contentY <= item.textBox.getY() + item.textBox.getHeight2() + UiStyle.setSpacerVMiddle / 2) {
            insideTextBox = true;
        } else {
            insideTextBox = false;
        }

        if (!insideTextBox) {
            this.expanded = !this.expanded;
            this.isEnabled();
            return true;
        } else {
            return true;
        }
    }

    public final boolean onPointerMoved(int deltaX, int deltaY, int pointerX, int pointerY) {
        return super.onPointerMoved(deltaX, deltaY, pointerX, pointerY);
    }
}
