/*
 * Draws one row with a text label, an optional icon on the left or right, an optional sub-label,
 * and a blocked marker over the icon when the contact key is in the community's set. Flag bits
 * given to the constructor choose the font, the colours and the icon size, and in right-to-left
 * mode the left and right icon bits are swapped. setWidth, getHeight2 and setPosition size and
 * place the child text views from the spacers and paddings. paint then fills the background, draws
 * the underline, both labels and the icons.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconBarItem extends Widget {
    // layout flags
    private static final int LARGE_FONT = 1;
    /**
     * ICON_RIGHT and ICON_LEFT are tested separately, and paint checks ICON_RIGHT first.
     */
    private static final int ICON_RIGHT = 4;
    private static final int ICON_LEFT = 8;
    /**
     * TAB switches to the big icon size, a dimmed background and a configured focus colour.
     */
    private static final int TAB = 0x10;
    private static final int UNDERLINE = 0x20;

    private int spacerLeft;
    private int iconGap;
    private int rightMargin;
    private int spacerTop;
    private int spacerBottom;
    private int iconHeight;
    private int iconAreaWidth;
    private int backgroundColor;
    private int selectedColor;
    private int themeId;
    private int flags;
    private Image icon;
    private WrappedTextView label;
    private WrappedTextView subLabel;
    private boolean subLabelAllowed;
    private Image blockedIcon;
    private boolean blocked;
    /**
     * Fetched once when the class loads and shared by every item.
     */
    private static ConfigManager settings = ConfigManager.getInstance();


    public IconBarItem(int themeId, String labelText, Image icon, int flags, String contactKey) {
        iconGap = UiStyle.iconBarLabelGap;
        rightMargin = UiStyle.iconBarLabelPadding;
        this.themeId = themeId;
        this.icon = icon;
        // mirror the icon side for right-to-left layouts
        if(TextUtil.isRtl()) {
            // XOR clears the current side and OR sets the other; for example 0x05 (large font,
            // icon right) becomes 0x09 (large font, icon left).
            if((flags & ICON_RIGHT) == ICON_RIGHT) {
                flags = flags ^ ICON_RIGHT | ICON_LEFT;
            } else if((flags & ICON_LEFT) == ICON_LEFT) {
                flags = flags ^ ICON_LEFT | ICON_RIGHT;
            }
        }
        this.flags = flags;
        // Spacer defaults are 4 pixels left, 2 top and 2 bottom when the setting is absent.
        spacerLeft = settings.getInt("iconBarSpacerHLeft", 4);
        spacerTop = settings.getInt("iconBarSpacerVTop", 2);
        spacerBottom = settings.getInt("iconBarSpacerVBottom", 2);
        label = new WrappedTextView(themeId);
        if((flags & LARGE_FONT) == LARGE_FONT) {
            label.setOffset(1, 1);
            label.setFont(UiStyle.mediumFont);
            label.setTextColor(UiStyle.getColor(themeId, 1));
        } else {
            label.setOffset(0, 1);
            label.setFont(UiStyle.menuSmallFont);
        }
        label.validate();
        label.setText(labelText);
        backgroundColor = UiStyle.getColor(themeId, 0);
        // Without TAB the focus colour equals the background, so focus shows no colour change.
        selectedColor = backgroundColor;
        if((flags & TAB) == TAB) {
            // The focus colour is read as a hex string, with a default when the setting is absent.
            selectedColor = ConfigManager.getInstance().getHexInt("CommSelScreenFocusColor", "DDEEFF");
            backgroundColor = UiStyle.dimColor;
            iconAreaWidth = UiStyle.iconBarBigW;
            iconHeight = UiStyle.iconBarBigH;
        } else {
            iconAreaWidth = UiStyle.iconBarSmallW;
            iconHeight = UiStyle.iconBarSmallH;
        }
        // A null contact key skips the community lookup, so the item is never marked blocked.
        if(contactKey != null && AppController2.getInstance().getCommunityData(themeId).containsContactKey(contactKey)) {
            blockedIcon = UiStyle.loadImageAt(themeId, "blocked.png");
            blocked = true;
        }
        // Sub-labels stay allowed until disableSubLabel is called.
        subLabelAllowed = true;
    }

    public IconBarItem(int themeId, String s, Image image, int i1) {
        this(themeId, s, image, i1, null);
    }

    public void setWidth(int width) {
        if(icon != null) {
            // The label gets what is left after the icon area, the left spacer, the icon gap and
            // both paddings. For example, width 200 with icon area 20, spacer 4, gap 3 and zero
            // padding gives 173. The icon area is reserved whichever side the icon is on.
            label.setWidth(width - iconAreaWidth - spacerLeft - iconGap - paddingLeft - paddingRight);
        } else {
            label.setWidth(width - spacerLeft - paddingLeft - paddingRight);
        }
        if(subLabel != null) {
            // The sub-label spans the full item width.
            subLabel.setWidth(width);
        }
        super.setWidth(width);
    }

    /**
     * Height is the sub-label height plus the taller of label and icon, plus the top and bottom
     * spacers and paddings. For example, label 14 and icon 16 with spacers 2+2, no padding and no
     * sub-label gives 20.
     */
    public int getHeight2() {
        int h = 0;
        h += subLabel != null ? subLabel.getHeight2() : 0;
        if(icon != null) {
            h += Math.max(label.getHeight2(), iconHeight);
        } else {
            h += label.getHeight2();
        }
        h += spacerTop + paddingTop + spacerBottom + paddingBottom;
        return h;
    }

    public void setPosition(int xPos, int yPos) {
        if((flags & ICON_LEFT) == ICON_LEFT && icon != null) {
            // The label is centred vertically in the whole item and moved past the icon area when
            // the icon is on the left.
            label.setPosition(xPos + spacerLeft + iconGap + iconAreaWidth, yPos + getHeight2() / 2 - label.getHeight2() / 2);
        } else {
            label.setPosition(xPos + spacerLeft, yPos + getHeight2() / 2 - label.getHeight2() / 2);
        }
        if(subLabel != null) {
            // The sub-label top sits half its own height below the item's centre line.
            subLabel.setPosition(xPos, yPos + getHeight2() / 2 + subLabel.getHeight2() / 2);
        }
        super.setPosition(xPos, yPos);
    }

    public void paint(Graphics g) {
        g.setColor(backgroundColor);
        // When no height has been set, it is computed here before the fills below use it.
        if(height == 0) {
            height = getHeight2();
        }
        // This reads as "TAB item with sub-label disabled": such items always fill with the
        // background. Other items fill with the focus colour only when focused and hidden are both
        // set.
        if(!(subLabelAllowed || (flags & TAB) != TAB)) {
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
        } else if(super.focused && hidden) {
            g.setColor(selectedColor);
            g.fillRect(x, y, width, height);
        }
        if((flags & UNDERLINE) == UNDERLINE) {
            int underlineColor = UiStyle.getColor(themeId, 1);
            if(super.focused && hidden) {
                // 0xff is pure blue in 0xRRGGBB.
                underlineColor = 0xff;
            }
            label.setTextColor(underlineColor);
            g.setColor(underlineColor);
            int startX = label.getX();
            if(TextUtil.isRtl()) {
                // In right-to-left mode the underline starts at the right margin minus the text
                // width, measured from width rather than from the label's x.
                startX = width - rightMargin - label.getFont().stringWidth(label.getText());
            }
            int xLen = label.getFont().stringWidth(label.getText());
            // The line is drawn label-height below the item top, as wide as the label text.
            g.drawLine(startX, y + label.getHeight2(), startX + xLen, y + label.getHeight2());
        }
        label.paint(g);
        if(subLabel != null) {
            subLabel.paint(g);
        }
        if(icon != null) {
            if((flags & ICON_RIGHT) == ICON_RIGHT) {
                // A right icon is anchored to the item's right edge at half the total height. The
                // blocked marker is drawn over it at the same anchor.
                g.drawImage(icon, x + width, y + getHeight2() / 2, Graphics.VCENTER | Graphics.RIGHT);
                if(blocked && blockedIcon != null) {
                    g.drawImage(blockedIcon, x + width, y + getHeight2() / 2, Graphics.VCENTER | Graphics.RIGHT);
                }
            } else if((flags & ICON_LEFT) == ICON_LEFT) {
                // A left icon is centred within the icon height below the top spacer and padding,
                // not within the whole item.
                g.drawImage(icon, x + spacerLeft + 1, y + spacerTop + paddingTop + iconHeight / 2 + 1, Graphics.VCENTER | Graphics.LEFT);
                if(blocked && blockedIcon != null) {
                    g.drawImage(blockedIcon, x + spacerLeft + 1, y + spacerTop + paddingTop + iconHeight / 2 + 1, Graphics.VCENTER | Graphics.LEFT);
                }
            }
        }
        super.paint(g);
    }

    public void setFont(Font f) {
        label.setFont(f);
    }

    public void disableSubLabel() {
        subLabelAllowed = false;
    }

    public void setSubLabel(String sublabelText) {
        // Calls are ignored after disableSubLabel. The view is built once and then reused for
        // later text.
        if(subLabelAllowed) {
            if(subLabel == null) {
                subLabel = new WrappedTextView(themeId);
                subLabel.setOffset(2, 0);
                subLabel.setFont(UiStyle.mediumBoldFont);
                subLabel.setTextColor(UiStyle.separatorColor);
                subLabel.validate();
                subLabel.setPadding(0, 0, UiStyle.textEntryMarginInner, 0);
            }
            subLabel.setText(sublabelText);
        }
    }

    public void layout() {
        // Only the child text views are laid out here.
        label.layout();
        if(subLabel != null) {
            subLabel.layout();
        }
    }

    public void setHidden(boolean h) {
        super.setHidden(h);
    }

    /** Makes this item's community the current one and shows its screen. */
    public final void onSelect() {
        AppController2.setCurrentCommunity(themeId);
        AppController2.getInstance().showCurrentScreen(1);
    }
}
