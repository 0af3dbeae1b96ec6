/*
 * Draws one row of the contact list, which can show a contact, a contact group, a chat room or a
 * contact request. Each set method first calls resetFields to restore spacing from UiStyle, then
 * chooses the icons and the title and subtitle text. paint lays out the main icon column, an
 * optional client-type icon, a selection bar and the text, mirroring positions for right-to-left
 * layouts. The hidden flag from Widget decides both the selection bar and whether the subtitle and
 * its taller height are used, and the pointer handlers report to the Widget listener with codes 4
 * and 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactRow extends Widget {
    /**
     * setGroupItem takes index 1 when its expanded flag is true and index 0 otherwise.
     */
    private static Image[] expandIcons = {
            UiStyle.loadImage("minus.png"),
            UiStyle.loadImage("plus.png")
    };
    private ScrollingLabel titleText;
    private ScrollingLabel subtitleText;
    private int sessionId;
    private int selectionColor;
    /**
     * Indent of the icon column for contact rows; setGroupItem subtracts it again.
     */
    private static final int iconOffset = UiStyle.contactGroupHOffset;
    private Image mainIcon;
    private Image clientTypeIcon;
    private Image bubbleIcon;
    private Image blockedIcon;
    private boolean expanded;
    private boolean hasSubtitle;
    private int baseHeight;
    private int heightWithSubtitle;
    private int leftMargin;
    private int topMargin;
    private int paddingTop3;
    private int paddingBottom3;
    private int iconColumnWidth;
    private int rightMargin;
    private int innerGapTop;
    private int innerGapBottom;
    private int iconGap;
    private int subtitleGap;
    private int minTextWidth;
    private int minHeight;
    private int iconWidth;
    private int clientIconWidth;
    private boolean checked;
    /**
     * Centre of the last icon painted; isOnIcon tests the pointer x against it.
     */
    private int iconCenterX;


    /**
     * The session id selects per-community images and the selection colour; the title is drawn in
     * colour 0 and the subtitle in the separator colour.
     */
    public ContactRow(int sessionId) {
        this.sessionId = sessionId;

        setFocused(true);
        titleText = new ScrollingLabel();
        titleText.validate();
        titleText.setTextColor(0);
        subtitleText = new ScrollingLabel();
        subtitleText.validate();
        subtitleText.setTextColor(UiStyle.separatorColor);
        selectionColor = UiStyle.getColor(sessionId, 3);
        resetFields();
    }

    /**
     * Leaves mainIcon and clientTypeIcon untouched, so setContact can load its icon before calling
     * this and still have computeSizes count that icon's height.
     */
    private void resetFields() {
        expanded = false;
        hasSubtitle = false;
        titleText.setFont(UiStyle.fonts[0]);
        titleText.setText("");
        subtitleText.setFont(UiStyle.listFont);
        subtitleText.setText("");
        bubbleIcon = null;
        blockedIcon = null;
        leftMargin = UiStyle.contactItemOuterLeft;
        topMargin = UiStyle.contactItemOuterRight;
        paddingTop3 = UiStyle.contactItemOuterTop;
        paddingBottom3 = UiStyle.contactItemOuterBottom;
        iconColumnWidth = UiStyle.contactItemInnerLeft + iconOffset;
        rightMargin = UiStyle.contactItemInnerRight;
        innerGapTop = UiStyle.contactItemInnerTop;
        innerGapBottom = UiStyle.contactItemInnerBottom;
        iconGap = UiStyle.contactItemSeparatorH;
        subtitleGap = UiStyle.contactItemSeparatorV;
        minTextWidth = UiStyle.contactItemHeightOneLine;
        minHeight = UiStyle.contactItemHeightTwoLines;
        iconWidth = UiStyle.contactItemSlotLeftWidth;
        clientIconWidth = UiStyle.contactItemSlotRightWidth;
        computeSizes();
    }

    /**
     * Restarts both labels from their first character whenever the hidden state changes.
     */
    public final void setHidden(boolean hidden) {
        super.setHidden(hidden);
        titleText.resetScroll();
        subtitleText.resetScroll();
    }

    /**
     * A row scrolls its text only while hidden is set, and only when the text is wider than the
     * label.
     */
    private boolean canDrawTitle() {
        return hidden && titleText.isTextOverflowing();
    }

    private boolean canDrawSubtitle() {
        return hidden && hasSubtitle && subtitleText.isTextOverflowing();
    }

    /**
     * Example: font height 14 against a one-line minimum of 16 gives 16, and adding outer and
     * inner paddings of 2+3+3+2 gives 26; an icon 30 pixels tall raises that to 30. The two-line
     * height does the same with title height, gap and subtitle height against minHeight.
     */
    private void computeSizes() {
        baseHeight = Math.max(titleText.getFontHeight(),
                minTextWidth);
        baseHeight += paddingTop3 + innerGapTop + innerGapBottom + paddingBottom3;
        if (mainIcon != null) {
            baseHeight = Math.max(baseHeight, mainIcon.getHeight());
        }
        heightWithSubtitle = Math.max(titleText.getFontHeight() + subtitleGap
                + subtitleText.getFontHeight(), minHeight);
        heightWithSubtitle += paddingTop3 + innerGapTop + innerGapBottom
                + paddingBottom3;
        if (mainIcon != null) {
            heightWithSubtitle = Math.max(heightWithSubtitle, mainIcon.getHeight());
        }
    }

    public final void setMessage(ChatMessage message) {
        resetFields();
        // A listed message is a contact's request, which carries no text: the row names who asks
        // (as the other version's event list does).
        String text = message.getContactName();
        mainIcon = UiStyle.loadImageAt(sessionId, "read_system_message16.png");
        titleText.setText(text);
        // A false checked flag marks a non-group row for the pointer handlers.
        checked = false;
    }

    /**
     * With host info the row shows the invitation icon and the creator's display name. Otherwise
     * it shows the room icon, which changes while the room has new messages, and the owner. The
     * subtitle is used only when that text is non-empty.
     */
    public final void setRoomItem(ChatRoomInfo room) {
        resetFields();
        titleText.setText(room.getName3());
        String creator;
        String owner;
        if (room.hasHostInfo()) {
            mainIcon = UiStyle.loadImageAt(sessionId, "RoomInvitationIcon.png");
            ConversationManager.ensureLoaded();
            if (TextUtil.isNotEmpty(creator = ConversationManager.findContactByName(room.getCreator(),
                    sessionId).getDisplayName())) {
                subtitleText.setText(creator);
                hasSubtitle = true;
            }
        } else {
            if (room.hasNewMessages()) {
                mainIcon = UiStyle.loadImageAt(sessionId, "RoomIconNewMessages.png");
            } else {
                mainIcon = UiStyle.loadImageAt(sessionId, "RoomIcon.png");
            }
            if (TextUtil.isNotEmpty(owner = room.getOwner())) {
                subtitleText.setText(owner);
                hasSubtitle = true;
            }
        }
        checked = false;
    }

    public final void setContact(Contact2 contact, boolean withMenu) {
        String id = contact.getId();
        int status = contact.getStatus();
        AppController2.getInstance();
        boolean blocked = AppController2.getCommunityData(sessionId).isBlocked(id);
        int displayStatus = status;
        // A blocked contact keeps status 2 and is shown with status 1 for anything else, so status
        // 3 gets the status-1 image; the real status still feeds the status text below.
        if (blocked) {
            displayStatus = status == 2 ? 2 : 1;
        }
        mainIcon = UiStyle.loadImageAt(sessionId,
                ConfigManager.getInstance().getStatusImage(sessionId,
                        displayStatus, true));
        resetFields();
        if (blocked) {
            blockedIcon = UiStyle.loadImageAt(sessionId, "blocked.png");
        }
        // While a chat screen is open, the bubble marks the last message of every contact except
        // the one being chatted with. Otherwise it marks a conversation with unread messages.
        if (contact.getLastMessage() != null) {
            if (MainCanvas.getInstance().getMainScreen() instanceof ConversationScreen) {
                if (!((ConversationScreen) MainCanvas.getInstance().getMainScreen())
                        .getContact().getId().equals(contact.getId())) {
                    bubbleIcon = UiStyle.loadImageAt(sessionId, "bubble.png");
                } else {
                    bubbleIcon = UiStyle.loadImageAt(sessionId, "non_bubble.png");
                }
            } else if (contact.getConversation().getUnreadCount() > 0) {
                bubbleIcon = UiStyle.loadImageAt(sessionId, "bubble.png");
            } else {
                bubbleIcon = UiStyle.loadImageAt(sessionId, "non_bubble.png");
            }
        }
        // The client-type icon is chosen only when the community enables it; a client type without
        // an icon name clears it.
        if (ConfigManager.getInstance().getCommunityBoolean(sessionId,
                "showClientTypeIcon", false)) {
            String clientTypeIconName;
            if ((clientTypeIconName = ConfigManager.getClientTypeIcon(sessionId,
                    contact.getClientType())) != null) {
                clientTypeIcon = UiStyle.loadImageAt(sessionId, clientTypeIconName);
            } else {
                clientTypeIcon = null;
            }
        }
        String displayName;
        if ((displayName = contact.getDisplayName()).indexOf("%") != -1) {
            displayName = TextUtil.decodeText(TextUtil.decodeText(displayName));
        }
        String statusText = Strings.getStatusText(sessionId, status,
                UiStyle.layoutMode == 1);
        // The title reads as the display name followed by the status in parentheses, and falls
        // back to the id when the name is empty.
        if (TextUtil.isNotEmpty(displayName)) {
            titleText.setText(new StringBuffer().append(displayName).append(" (")
                    .append(statusText).append(")").toString());
        } else {
            titleText.setText(new StringBuffer().append(id).append(" (")
                    .append(statusText).append(")").toString());
        }
        String statusMessage;
        // Only rows built with withMenu get the status message as a subtitle.
        if (withMenu) {
            if (TextUtil.isNotEmpty(statusMessage = contact.getStatusMessage())) {
                subtitleText.setText(statusMessage);
                hasSubtitle = true;
            }
            ContactMenu.getContactMenuItems(sessionId, contact);
        }
        checked = false;
    }

    public final void setGroupItem(ContactGroup group) {
        resetFields();
        String groupName = group.getName2();
        String displayName = group.getDisplayName();
        // An empty group name falls back to the display name.
        if (!TextUtil.isNotEmpty(groupName)) {
            groupName = displayName;
        }
        if (groupName.indexOf("%") != -1) {
            groupName = TextUtil.decodeText(TextUtil.decodeText(groupName));
        }
        String text;
        // Groups whose display name matches one of the three labels, ignoring case, show a single
        // count; others show two, so 3 from getCount(false) and 10 from getCount(true) give "name
        // (3/10)".
        if (!displayName.equalsIgnoreCase(Strings.getString(sessionId,
                Strings.GROUP_LABEL_1))
                && !displayName.equalsIgnoreCase(Strings.getString(sessionId,
                Strings.GROUP_LABEL_2))
                && !displayName.equalsIgnoreCase(Strings.getString(sessionId,
                Strings.GROUP_LABEL_3))) {
            text = new StringBuffer().append(groupName).append(" (")
                    .append(group.getCount(false)).append("/")
                    .append(group.getCount(true)).append(")").toString();
        } else {
            text = new StringBuffer().append(groupName).append(" (")
                    .append(group.getCount(true)).append(")").toString();
        }
        titleText.setFont(UiStyle.fonts[1]);
        titleText.setText(text);
        // Recomputed because the title font now differs from the one resetFields set.
        computeSizes();
        expanded = !group.isEnabled();
        mainIcon = expandIcons[expanded ? 1 : 0];
        // group rows are not indented like contact rows
        iconColumnWidth -= iconOffset;
        // A true checked flag makes the pointer handlers treat this as a group row that reacts to
        // its expand icon.
        checked = true;
        // With no client-type icon, iconCenterX stays at the expand icon's centre after painting,
        // which is what isOnIcon needs.
        clientTypeIcon = null;
    }

    public final void paint(Graphics g) {
        paint(g, 0);
    }

    /**
     * Uses the two-line height only when hidden is set and a subtitle exists.
     */
    public final int getHeight2() {
        return hidden && hasSubtitle ? heightWithSubtitle : baseHeight;
    }

    /**
     * A scrollOffset of 1 repaints only the scrolling label, title before subtitle, over its own
     * background; any other value lays out the whole row. In both cases, while a label scrolls, a
     * repaint is scheduled after ScrollingLabel.scrollDelay so the text keeps moving.
     */
    public final void paint(Graphics g, int scrollOffset) {
        titleText.setScrolling(canDrawTitle());
        subtitleText.setScrolling(canDrawSubtitle());
        if (scrollOffset == 1) {
            if (canDrawTitle()) {
                g.setColor(hidden ? selectionColor : 0);
                titleText.paintBackground(g);
                titleText.paint(g, scrollOffset);
            } else if (canDrawSubtitle()) {
                g.setColor(hidden ? selectionColor : 0);
                subtitleText.paintBackground(g);
                subtitleText.paint(g, scrollOffset);
            }
        } else {
            // rowHeight leaves out only the outer top and bottom padding; textSpace starts as the
            // width left after the outer and inner side margins and shrinks for each icon drawn.
            int rowHeight = getHeight2() - paddingTop3 - paddingBottom3;
            int textSpace = getWidth2() - leftMargin - iconColumnWidth - topMargin - rightMargin;
            if (hidden) {
                g.setColor(selectionColor);
                int barLeft = super.x + leftMargin;
                int barWidth = width - leftMargin - topMargin;
                // Right-to-left layouts align the bar to the right screen edge.
                if (TextUtil.isRtl()) {
                    barLeft = UiStyle.screenWidth - barWidth;
                }
                g.fillRect(barLeft, super.y + paddingTop3, barWidth,
                        rowHeight);
            }
            if (mainIcon != null) {
                int iconLeft = super.x + leftMargin + iconColumnWidth;
                int iconTop = super.y + paddingTop3;
                iconCenterX = iconLeft + iconWidth / 2;
                int iconCenterY = iconTop + rowHeight / 2;
                textSpace -= iconWidth + iconGap;
                if (TextUtil.isRtl()) {
                    // Mirroring example: with screen width 240, an icon at 20 that is 16 wide
                    // moves to 240 - 36 = 204, and its centre moves from 28 to 212.
                    iconLeft = UiStyle.screenWidth - (iconLeft + iconWidth);
                    iconCenterX = UiStyle.screenWidth - iconCenterX;
                }
                // Clipping to the icon column keeps an oversized image off the text; restoreClip
                // undoes it.
                saveClip(g);
                g.clipRect(iconLeft, iconTop, iconWidth, getHeight2()
                        - paddingTop3 - paddingBottom3);
                // Anchor 3 is Graphics.HCENTER | VCENTER, so each image is centred on the icon
                // centre and the bubble and blocked marks overlay the main icon.
                g.drawImage(mainIcon, iconCenterX, iconCenterY, 3);
                if (bubbleIcon != null) {
                    g.drawImage(bubbleIcon, iconCenterX, iconCenterY, 3);
                }
                if (blockedIcon != null) {
                    g.drawImage(blockedIcon, iconCenterX, iconCenterY, 3);
                }
                restoreClip(g);
            }
            if (clientTypeIcon != null) {
                // Placed at the right end of the row, measured back from width.
                int clientIconLeft = width - topMargin - rightMargin - clientIconWidth;
                int clientIconTop = super.y + paddingTop3;
                iconCenterX = clientIconLeft + clientIconWidth / 2;
                int clientIconCenterY = clientIconTop + rowHeight / 2;
                textSpace -= clientIconWidth + iconGap;
                if (TextUtil.isRtl()) {
                    clientIconLeft = UiStyle.screenWidth - (clientIconLeft + clientIconWidth);
                    iconCenterX = UiStyle.screenWidth - iconCenterX;
                }
                saveClip(g);
                g.clipRect(clientIconLeft, clientIconTop, clientIconWidth, getHeight2()
                        - paddingTop3 - paddingBottom3);
                g.drawImage(clientTypeIcon, iconCenterX, clientIconCenterY, 3);
                restoreClip(g);
            }
            int textLeft = super.x + leftMargin + iconColumnWidth;
            // Text is centered vertically in rowHeight; with a subtitle, both lines and the gap
            // between them are centered together. Example: rowHeight 40 and title height 14 give
            // an offset of 13 below the outer top padding.
            int textY = super.y + paddingTop3 + (hidden && hasSubtitle
                    ? (rowHeight - titleText.getHeight2() - subtitleText.getHeight2() - subtitleGap) / 2
                    : (rowHeight - titleText.getHeight2()) / 2);
            if (mainIcon != null) {
                // Text starts after the main icon and its gap, matching the width already taken
                // from textSpace.
                textLeft += iconWidth + iconGap;
            }

            if (TextUtil.isRtl()) {
                // Mirrors the text box as a whole, so it keeps its textSpace width measured from
                // the mirrored left edge.
                textLeft = UiStyle.screenWidth - (textLeft + textSpace);
            }

            titleText.setWidth(textSpace);
            titleText.setPosition(textLeft, textY);
            titleText.paint(g);
            if (hidden && hasSubtitle) {
                subtitleText.setWidth(textSpace);
                // The subtitle sits below the title by the title font height plus subtitleGap,
                // matching the centring computed above.
                subtitleText.setPosition(textLeft, textY + titleText.getFontHeight() + subtitleGap);
                subtitleText.paint(g);
            }
        }
        if (canDrawTitle() || canDrawSubtitle()) {
            MainCanvas.getInstance().scheduleEffect(ScrollingLabel.scrollDelay, this);
        }
    }

    /**
     * Group rows report code 4 only for a release on the expand icon; other rows report code 5
     * when hidden is set. The return value says whether the row took the event, even when no
     * listener is set.
     */
    public final boolean onPointerReleased(int scrollOffset, int y, int x,
                                           int offsetY) {
        boolean handled = false;
        if (checked) {
            if (isOnIcon(x)) {
                if (listener != null) {
                    listener.onTick(timestamp, 4);
                }
                handled = true;
            }
        } else if (isHidden()) {
            if (listener != null) {
                listener.onTick(timestamp, 5);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * For group rows the drag reverses the icon test and reports 4 only off the icon; other rows
     * report 5 whatever their hidden state.
     */
    public final boolean onPointerDragged(int scrollOffset, int y, int x,
                                          int offsetY) {
        boolean handled = false;
        if (checked) {
            if (!isOnIcon(x)) {
                if (listener != null) {
                    listener.onTick(timestamp, 4);
                }
                handled = true;
            }
        } else {
            if (listener != null) {
                listener.onTick(timestamp, 5);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Example: a toggle width of 20 and an icon centre of 30 accept x from 20 to 40 inclusive,
     * after x passes through TextUtil.mirrorX.
     */
    private boolean isOnIcon(int x) {
        int halfWidth = UiStyle.contactSlotToggleW / 2;
        int translatedX;
        return (translatedX = TextUtil.mirrorX(x, 0)) >= iconCenterX - halfWidth
                && translatedX <= iconCenterX + halfWidth;
    }

    /**
     * True only for group rows, as set by setGroupItem.
     */
    public final boolean isChecked() {
        boolean result = false;
        if (checked) {
            result = true;
        }

        return result;
    }
}
