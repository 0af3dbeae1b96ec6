/*
 * Shows one list row with main and secondary scrolling text, an optional icon and an optional
 * check toggle, all configured by a mode from 0 to 3. paint lays out slots from left to right:
 * check toggle, then icon, then the labels in the remaining width. It stores the toggle's x
 * position for later hit tests. While a shown label overflows, paint asks MainCanvas to schedule
 * another effect on this item so the text keeps scrolling. Pointer callbacks toggle the checked
 * state and report codes to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
// Generic list item with icon, primary and secondary text
//
public final class ListItem extends Widget {
    /**
     * Index 0 is drawn when unchecked and index 1 when checked. Both images load once when the
     * class loads.
     */
    private static Image checkboxImages[] = {
            UiStyle.loadImage("cboff.png"), UiStyle.loadImage("cbon.png")
    };
    private Image icon;
    private boolean showIcon;
    private boolean showCheckbox;
    private boolean checkable;
    private boolean enabled;
    private boolean selectable;
    private boolean subLabelShown;
    private ScrollingLabel mainLabel;
    private ScrollingLabel subLabel;
    private int mode;
    private boolean checked;
    private int themeId;
    private int checkboxX;

    public ListItem(int themeId, int mode) {
        this.themeId = themeId;
        this.mode = mode;
        // A mode outside 0 to 3 leaves every flag false, so no icon, toggle or sub-label is shown.
        switch(mode) {
            case 0:
                focused = true;
                showIcon = true;
                selectable = false;
                enabled = true;
                showCheckbox = false;
                checkable = false;
                break;

            case 1:
                focused = true;
                showIcon = false;
                selectable = false;
                enabled = true;
                showCheckbox = true;
                checkable = false;
                break;

            case 2:
                focused = true;
                showIcon = false;
                selectable = false;
                enabled = true;
                showCheckbox = false;
                checkable = true;
                break;

            // In mode 3 the sub-label is always visible, the row is filled with theme colour 2,
            // and labels scroll whenever they overflow.
            case 3:
                focused = false;
                showIcon = false;
                selectable = true;
                enabled = false;
                showCheckbox = true;
                checkable = false;
                break;
        }
        mainLabel = new ScrollingLabel();
        mainLabel.validate();
        mainLabel.setFont(UiStyle.fonts[0]);
        mainLabel.setTextColor(0);
        subLabel = new ScrollingLabel();
        subLabel.validate();
        subLabel.setFont(UiStyle.listFont);
        subLabel.setTextColor(UiStyle.separatorColor);
    }

    public void setChecked(boolean b) {
        // Each call prints two lines to standard output.
        System.out.println((new StringBuffer()).append("ListItem.setChecked() - labelSub is ").append(subLabel.getText()).toString());
        System.out.println((new StringBuffer()).append("ListItem.setChecked() - b is ").append(b).toString());
        checked = b;
    }

    public void setIcon(Image i) {
        icon = i;
    }

    public void setLabels(String mainLabel, String subLabel) {
        if(mainLabel != null) {
            this.mainLabel.setText(mainLabel);
        }
        // A null sub-label hides the second line. A null main label keeps the previous main text.
        setSubLabel(subLabel);
    }

    public void setLabelsWithCount(String mainLabel, String subLabel,
                                   int count) {
        if(mainLabel != null) {
            if(count > -1) {
                // For example, "Lobby" with count 5 becomes "Lobby (5)". A count of -1 leaves the
                // name unchanged.
                mainLabel = (new StringBuffer()).append(mainLabel).append(" (").append(count).append(")").toString();
            }
            this.mainLabel.setText(mainLabel);
        }
        setSubLabel(subLabel);
    }

    private boolean isSubLabelVisible() {
        // The sub-label is visible in mode 3, or when the item is enabled and hidden is set.
        if(selectable || enabled && hidden) {
            return true;
        } else {
            return false;
        }
    }

    public int getHeight2() {
        int h = mainLabel.getFontHeight();
        h += isSubLabelVisible() ? UiStyle.spacerCount + subLabel.getFontHeight() : 0;
        // Setting hidden picks the second bottom spacer.
        int bottomSpacerIndx = hidden ? 1
                : 0;
        h += UiStyle.contactItemSpacersBottom[bottomSpacerIndx];
        h += UiStyle.contactItemSpacersTop[0];
        return h;
    }

    public void setHidden(boolean b) {
        super.setHidden(b);
        // Restarts both labels' scrolling from the beginning whenever hidden changes.
        mainLabel.resetScroll();
        subLabel.resetScroll();
    }

    public void paint(Graphics g) {
        paint(g, 0);
    }

    public void paint(Graphics g, int highlightLevel) {
        mainLabel.setScrolling(isMainLabelActive());
        subLabel.setScrolling(isSubLabelActive());
        // Mode 3 uses theme colour 2, hidden uses colour 3, and otherwise clr stays 0. clr is only
        // used when one of the first two applies or at highlight level 1.
        int clr = 0;
        if(mode == 3) {
            clr = UiStyle.getColor(themeId, 2);
        } else if(hidden) {
            clr = UiStyle.getColor(themeId, 3);
        }
        // Level 1 redraws only the background and text of labels that are currently scrolling,
        // without laying out the row again.
        if(highlightLevel == 1) {
            if(isMainLabelActive()) {
                g.setColor(clr);
                mainLabel.paintBackground(g);
                mainLabel.paint(g, highlightLevel);
            }
            if(isSubLabelActive()) {
                g.setColor(clr);
                subLabel.paintBackground(g);
                subLabel.paint(g, highlightLevel);
            }
        } else {
            if(hidden || mode == 3) {
                g.setColor(clr);
                g.fillRect(x, y, width, getHeight2());
            }
            int contentHeight = mainLabel.getFontHeight();
            contentHeight += isSubLabelVisible() ? UiStyle.spacerCount + subLabel.getFontHeight() : 0;
            int curX = x;
            int curY = y + UiStyle.contactItemSpacersTop[0];
            int slotSize = UiStyle.avatarSlotSizes[0];
            int slotSpan = UiStyle.avatarSlotSpans[0];
            // When layoutMode is 1, a sub-label is set and there is an icon or checkbox slot,
            // icons centre on both text lines. Otherwise they centre on the main line.
            int iconY = (UiStyle.layoutMode != 1 || !subLabelShown || !showIcon && !showCheckbox) ? curY + mainLabel.getFontHeight() / 2 : curY + contentHeight / 2;
            int iconWidth;
            if(checkable) {
                (new StringBuffer()).append("ListItem.draw() - labelMain is ").append(mainLabel.getText()).toString();
                (new StringBuffer()).append("ListItem.draw() - checked is ").append(checked).toString();
                // checkboxX is stored for isCheckboxHit, so hit tests use the position from the
                // last paint. Before the first paint it is 0.
                checkboxX = curX + slotSize + UiStyle.contactSlotToggleW / 2;
                Image i = checkboxImages[checked ? 1
                        : 0];
                if(i != null) {
                    g.drawImage(i, checkboxX, iconY, Graphics.VCENTER | Graphics.HCENTER);
                }
                // slotSize grows by each slot's width plus an offset, which pushes the labels
                // right.
                slotSize += UiStyle.contactSlotToggleW + UiStyle.avatarSlotOffsets[0];
            }
            if(showIcon || showCheckbox) {
                iconWidth = curX + slotSize + UiStyle.contactSlotPresenceW / 2;
                if(icon != null) {
                    g.drawImage(icon, iconWidth, iconY, Graphics.VCENTER | Graphics.HCENTER);
                }
                slotSize += UiStyle.contactSlotPresenceW + UiStyle.avatarSlotOffsets[0];
            }
            // iconWidth is reused here as the label width. For example, width 240, slots 40, span
            // 10 and right padding 5 give 185.
            iconWidth = (width - (slotSize + slotSpan)) - paddingRight;
            int xOff = curX + slotSize;
            mainLabel.setWidth(iconWidth);
            mainLabel.setPosition(xOff, curY);
            mainLabel.paint(g);
            // The second line is drawn only when sub-label text was set and the visibility rule
            // allows it.
            if(subLabelShown && isSubLabelVisible()) {
                subLabel.setWidth(iconWidth);
                subLabel.setPosition(xOff, curY + mainLabel.getFontHeight() + UiStyle.spacerCount);
                subLabel.paint(g);
            }
        }
        // Rescheduling while either label overflows is what keeps the scrolling going.
        if(isMainLabelActive() || isSubLabelActive()) {
            MainCanvas.getInstance().scheduleEffect(ScrollingLabel.scrollDelay, this);
        }
    }

    private boolean isMainLabelActive() {
        // In mode 3 an overflowing main label scrolls even when hidden is not set.
        if(mode == 3 && mainLabel.isTextOverflowing()) {
            return true;
        }
        if(hidden && mainLabel.isTextOverflowing()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isSubLabelActive() {
        if(mode == 3 && subLabel.isTextOverflowing()) {
            return true;
        }
        if(subLabelShown && isSubLabelVisible() && subLabel.isTextOverflowing()) {
            return true;
        } else {
            return false;
        }
    }

    private void setSubLabel(String s) {
        // Passing null only clears the shown flag and keeps the old text.
        subLabelShown = false;
        if(s != null) {
            subLabel.setText(s);
            subLabelShown = true;
        }
    }

    public boolean onPointerReleased(int i, int j, int k, int px) {
        boolean flag = false;
        // k is the x position tested against the toggle band. Toggling reports 0 when now checked
        // and 1 when now unchecked. Any other release reports 5 when hidden is set, otherwise 2.
        if(checkable && isCheckboxHit(k)) {
            (new StringBuffer()).append("ListItem.onClick() - labelSub is ").append(subLabel.getText()).toString();
            (new StringBuffer()).append("ListItem.onClick() - checked is ").append(checked).toString();
            setChecked(!checked);
            if(listener != null) {
                listener.onTick(timestamp, checked ? 0
                        : 1);
            }
            flag = true;
        } else if(listener != null) {
            listener.onTick(timestamp, hidden ? 5
                    : 2);
        }
        return flag;
    }

    public boolean onPointerDragged(int i, int j, int k, int l) {
        boolean flag = false;
        // The reverse of release: a drag outside the toggle band toggles the state, even when the
        // item is not checkable, and a drag inside it does nothing.
        if(isCheckboxHit(k)) {
            // pass
        } else {
            (new StringBuffer()).append("ListItem.onDoubleClick() - labelSub is ").append(subLabel.getText()).toString();
            (new StringBuffer()).append("ListItem.onDoubleClick() - checked is ").append(checked).toString();
            setChecked(!checked);
            if(listener != null) {
                listener.onTick(timestamp, checked ? 0
                        : 1);
            }
            flag = true;
        }
        return flag;
    }

    private boolean isCheckboxHit(int px) {
        int toggleHitWeight = UiStyle.contactSlotToggleW / 2;
        // The band is half the toggle width on each side, inclusive. For example, checkboxX 50 and
        // width 20 give 40 to 60.
        if(px >= checkboxX - toggleHitWeight && px <= checkboxX + toggleHitWeight) {
            return true;
        } else {
            return false;
        }
    }
}
