/*
 * A form field that holds one entry picked from a fixed list of labels, with an optional image per
 * entry, and shows it in a scrolling label beside one or two small boxes drawn at its right end.
 * How the pick changes depends on mode. Mode 0 opens a MenuScreen of ActionItems built in the
 * constructor, mode 1 steps forward each time isChecked runs, and mode 2 steps left or right
 * through hasPendingAt while expanded. setSelectedIndex keeps selectedIndex and the label text in
 * step, and the listener runs after changes made by the user.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceGroup extends FieldItem implements Checkable, IndexPredicate {
    /**
     * Single-element colour arrays handed to Painter.drawBox; backColors keeps its white default,
     * while the others are filled in by the constructor.
     */
    private int[] borderColors, accentColors, backColors = new int[] { 0xffffff }, endColors;
    private String[] labels;
    private int selectedIndex;
    private boolean expanded = false;
    // 0: selecting opens a menu of options, 1: selecting cycles, 2: left/right switches
    private int mode;
    private ActionItem[] options;
    private ScrollingLabel label2;
    private Image currentImage;

    private Image[] images;
    /**
     * Mirrors images != null and picks both the layout path in onLayout and the painting path in
     * paintContent.
     */
    private boolean hasImages = false;

    private AsyncAction listener;

    /**
     * In mode 2, lets left or right expand a collapsed field and step at once, instead of being
     * ignored.
     */
    private boolean wrapAround;

    public ChoiceGroup(int id, AsyncAction listener, int mode, String labels[], int selectedIndex, String label, boolean wrapAround) {
        this(id, listener, mode, labels, null, selectedIndex, label, wrapAround);
    }

    public ChoiceGroup(int id, int mode, String labels[], int selectedIndex, String label, boolean wrapAround) {
        this(id, null, mode, labels, selectedIndex, label, wrapAround);
    }

    public ChoiceGroup(int id, int mode, String labels[], Image images[], int selectedIndex, String label, boolean wrapAround) {
        this(id, null, mode, labels, images, selectedIndex, label, wrapAround);
    }

    /**
     * labels must be non-empty and selectedIndex in range, since setSelectedIndex indexes labels
     * directly; only mode 0 builds options, one ActionItem per label carrying its index.
     */
    private ChoiceGroup(int id, AsyncAction listener, int mode, String labels[], Image images[], int selectedIndex, String label, boolean wrapAround) {
        super(id, label);
        this.listener = listener;
        this.labels = labels;
        this.images = images;
        this.hasImages = images != null;
        this.mode = mode;
        this.wrapAround = wrapAround;
        if (mode == 0) {
            options = new ActionItem[labels.length];
            for (int i = 0; i < options.length; i++) {
                options[i] = new ActionItem(this, i, labels[i]);
            }
        }
        label2 = new ScrollingLabel();
        label2.setFont(StyleManager.badgeFont);
        label2.setHighlighted(true);
        label2.setPadding(StyleManager.statusPadding, StyleManager.statusPadding, StyleManager.statusPadding, StyleManager.statusPadding);
        label2.setTextColor(0);
        if (hasImages) {
            label2.setOffset(0, 0);
        } else {
            label2.setOffset(1, 0);
        }
        // Must come after label2 is created, because it writes the label text.
        setSelectedIndex(selectedIndex);
        accentColors = new int[] { StyleManager.getColor(id, 1) };
        // Scheme 1 derives border and end colours from the id; any other scheme uses fixed greys.
        if (StyleManager.colorScheme == 1) {
            borderColors = new int[] { StyleManager.getColor(id, 0) };
            endColors = new int[] { StyleManager.getColor(id, 0) };
        } else {
            borderColors = new int[] { 0xa8a8a8 };
            endColors = new int[] { 0xd8d8d8 };
        }
    }

    /**
     * No range check, no listener call and no refresh, so callers handle those.
     */
    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        label2.setText(labels[selectedIndex]);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Returns true in every mode; mode 2 does nothing here and changes only through hasPendingAt.
     * In mode 1 with 3 labels at index 2, (2 + 1) % 3 wraps to 0.
     */
    public final boolean isChecked() {
        switch (mode) {
            case 1:
                setSelectedIndex((selectedIndex + 1) % labels.length);
                if (listener != null) listener.execute();
                break;
            case 0:
                ScreenManager.getInstance().setScreen(new MenuScreen(options, selectedIndex, 0));
                break;
        }
        return true;
    }

    public final void selectIndex(int selectedIndex) {
        setSelectedIndex(selectedIndex);
        ScreenManager.getInstance().refreshScreen();
        if (listener != null) listener.execute();
    }

    /**
     * The main box is width - h wide and the end box h wide at the right; with x=0, width=100 and
     * h=20, the end box starts at 80, and mode 2 adds a second box at 61, overlapping by one
     * pixel.
     */
    public final void paintContent(Graphics g, int x, int y) {
        int parityHeight = label2.getHeight2();
        int altOffset = x + width - parityHeight;
        int altOffset2 = x + width - (parityHeight << 1);
        Painter.drawBox(g, x, y, width - parityHeight, parityHeight, 34, 1, backColors);
        Painter.drawBox(g, altOffset, y, parityHeight, parityHeight, 18, 1, endColors);
        if (mode == 2) {
            Painter.drawBox(g, altOffset2 + 1, y, parityHeight, parityHeight, 3, 1, new int[] { accentColors[0], endColors[0] });
        }
        g.setColor(borderColors[0]);
        g.fillRect(altOffset, y, 1, parityHeight);
        if (StyleManager.colorScheme == 1) {
            // The outline thickens from 1 to 3 when selected; outside scheme 1 it also switches
            // from border to accent colour.
            Painter.drawBox(g, x, y, width, parityHeight, 1, isSelected() ? 3 : 1, accentColors);
            Painter.drawBox(g, altOffset, y, parityHeight, parityHeight, 17, 1, accentColors);
            g.setColor(accentColors[0]);
        } else {
            Painter.drawBox(g, x, y, width, parityHeight, 1, isSelected() ? 3 : 1, isSelected() ? accentColors : borderColors);
            g.setColor(0);
        }
        if (mode == 2) {
            if (expanded) {
                g.setColor(accentColors[0]);
            } else {
                g.setColor(0x919191);
            }
            // Each glyph is centred by halving the gap between the box size and the glyph size; it
            // is drawn grey while collapsed.
            Painter.drawRules(g, altOffset + (parityHeight - StyleManager.waveSteps) / 2, y + (parityHeight - StyleManager.waveLength) / 2, StyleManager.waveLeft);
            Painter.drawRules(g, altOffset2 + (parityHeight - StyleManager.waveSteps) / 2, y + (parityHeight - StyleManager.waveLength) / 2, StyleManager.waveRight);
        } else {
            Painter.drawRules(g, altOffset + (parityHeight - StyleManager.barLength) / 2, y + (parityHeight - StyleManager.barCount) / 2, StyleManager.barOffsets);
        }
        if (!expanded && mode == 2) {
            label2.setTextColor(0x919191);
        } else {
            label2.setTextColor(0);
        }
        // The label shifts right past the caption area, and images[selectedIndex] must be
        // non-null, since its height is read.
        if (hasImages) {
            label2.setPosition(x + StyleManager.captionPaddingTop + StyleManager.captionPaddingBottom + StyleManager.captionHeight, y);
            currentImage = images[selectedIndex];
            int imgAnchor = StyleManager.captionHeightAlt;
            int imgParity = x + StyleManager.captionHeight / 2 + StyleManager.captionPaddingTop;
            int imgParity2 = y + (parityHeight - currentImage.getHeight()) / 2;
            g.drawImage(currentImage, imgParity, imgParity2 + imgAnchor / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            label2.setPosition(x, y);
        }
        label2.paint(g);
    }

    public final int getContentHeight() {
        return label2.getHeight2();
    }

    public final void reset() {
        label2.refresh();
    }

    /**
     * Mode 2 reserves two boxes: width 100 with h 20 leaves the label 60 pixels wide without
     * images.
     */
    public final void onLayout(int width) {
        int parityHeight = label2.getHeight2();
        if (mode == 2) parityHeight <<= 1;
        if (hasImages) {
            label2.setWidth(width - parityHeight - StyleManager.captionHeight - StyleManager.captionPaddingTop - StyleManager.captionPaddingBottom);
        } else {
            label2.setWidth(width - parityHeight);
        }
    }

    /**
     * -5 toggles expanded in every mode. The result is true only when mode 2 changed the index.
     */
    public final boolean hasPendingAt(int wildcardMode) {
        boolean rc = false;
        // -5: fire, -4: right, -3: left
        if (wildcardMode == -5) expanded = !expanded;
        if (mode == 2) {
            if (expanded) {
                switch (wildcardMode) {
                    case -4:
                        setSelectedIndex((selectedIndex + 1) % labels.length);
                        if (listener != null) listener.execute();
                        rc = true;
                        break;
                    case -3:
                        // Java's % keeps the sign, so -1 % 3 would be -1; lifting 0 to the length
                        // first gives (3 - 1) % 3 = 2.
                        if (selectedIndex == 0) selectedIndex = labels.length;
                        setSelectedIndex((selectedIndex - 1) % labels.length);
                        if (listener != null) listener.execute();
                        rc = true;
                        break;
                }
            } else if (wrapAround) {
                if (wildcardMode == -3 || wildcardMode == -4) {
                    // The recursive call then takes the expanded branch, and because the key is
                    // not -5 it does not toggle expanded back.
                    expanded = true;
                    return hasPendingAt(wildcardMode);
                }
            }
        }
        return rc;
    }

    public final boolean isAvailable(int x) {
        return false;
    }

    /**
     * Losing selection also collapses the field, so a mode 2 field is not left expanded once focus
     * moves away.
     */
    public final void setSelected(boolean sel) {
        if (!sel) expanded = false;
        super.setSelected(sel);
    }

}
