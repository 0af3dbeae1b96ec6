package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatRow extends Widget implements Enableable, AccessChecker
{
    public ChatRow(int communityId, int kind)
    {
        this.accountId = communityId;
        this.kind = kind;

        switch (kind)
        {
            case 0:
            case 5:
                carousel = new ImageStrip(new ContactListModel(communityId));
                focused = true;
                carouselEnabled = ConfigManager.getInstance().getBoolean("DisplayContactCarousel", true);
                layoutIndex = 0;
                showStatus = true;
                showDetails = true;
                compact = false;
                showToggle = false;
                iconIndex = 1;
                showAvatar = false;
                showClientType = kind == 5 ? false : ConfigManager.getInstance().getCommunityBoolean(communityId, "showClientTypeIcon", false);
                break;

            case 1:
                focused = true;
                carouselEnabled = compact = false;
                layoutIndex = 0;
                showStatus = false;
                showDetails = false;
                showToggle = false;
                showAvatar = false;
                break;

            case 2:
                focused = true;
                carouselEnabled = false;
                layoutIndex = 0;
                showStatus = true;
                showDetails = false;
                compact = false;
                showToggle = true;
                iconIndex = 0;
                showAvatar = false;
                break;

            case 3:
                carousel = new ImageStrip(new StatusListModel(communityId));
                carouselEnabled = ConfigManager.getInstance().getBoolean("DisplayUserCarousel", true);
                focused = carouselEnabled;
                layoutIndex = 1;
                showStatus = true;
                showDetails = true;
                compact = UiStyle.layoutMode == 1;
                showToggle = false;

                if (UiStyle.layoutMode == 1)
                {
                    showAvatar = false;
                }
                else
                {
                    showAvatar = true;
                    avatarSlot = 0;
                    avatar = UiStyle.loadImageAt(communityId, "ISP_logo_02.png");
                }

                break;

            case 4:
                focused = false;
                carouselEnabled = false;
                layoutIndex = 1;
                showStatus = true;
                showDetails = false;
                compact = false;
                showToggle = false;
                showAvatar = true;
                avatarSlot = 1;
                break;
        }

        titleField = new ScrollingLabel();
        titleField.validate();
        titleField.setFont(UiStyle.fonts[layoutIndex]);
        titleField.setTextColor(0);
        subtitleField = new ScrollingLabel();
        subtitleField.validate();
        subtitleField.setFont(UiStyle.listFont);
        subtitleField.setTextColor(UiStyle.separatorColor);
    }

    public final int getCarouselIndex()
    {
        return carousel == null ? 0 : carousel.getSelectedIndex();
    }

    public final void setCarouselIndex(int index)
    {
        if (carousel == null)
        {
            return;
        }

        carousel.selectIndex(index);
    }

    public final void setMessage(Contact2 message, boolean expandable)
    {
        typing = false;
        stateIndex = 0;
        String userName = message.getName();
        int userStatus = message.getType();

        if (kind == 3 && userStatus == 2)
        {
            userStatus = 5;
        }

        boolean isBlocked = AppController2.getCommunityData(accountId).isBlocked(userName);
        int iconStatus = userStatus;

        if (isBlocked)
        {
            iconStatus = userStatus == 2 ? 2 : 1;
        }

        statusIcon = UiStyle.loadImageAt(accountId, ConfigManager.getInstance().getStatusImage(accountId, iconStatus, true));
        hasBubble = false;
        blocked = false;
        CommunityController controller = AppController2.getController(accountId);

        if (showAvatar && (kind == 4))
        {
            if (controller.isAvatarSupported())
            {
                avatar = controller.getAvatarImage(userName);
            }
        }

        if (isBlocked && kind != 3)
        {
            blockedIcon = UiStyle.loadImageAt(accountId, "blocked.png");
            blocked = true;
        }

        if (message.getAvatar() != null)
        {
            if (MainCanvas.getInstance().getMainScreen() instanceof ConversationScreen)
            {
               ConversationScreen conversationScreen = (ConversationScreen)MainCanvas.getInstance().getMainScreen();
               boolean isOpen = conversationScreen.getContact().getName().equals(message.getName());

                if (!isOpen)
                {
                    bubbleIcon = UiStyle.loadImageAt(accountId, "bubble.png");
                    hasBubble = true;
                }
                else
                {
                    bubbleIcon = UiStyle.loadImageAt(accountId, "non_bubble.png");
                    hasBubble = true;
                }
            }
            else if (message.getAvatar().getUnreadCount() > 0)
            {
                bubbleIcon = UiStyle.loadImageAt(accountId, "bubble.png");
                hasBubble = true;
            }
            else
            {
                bubbleIcon = UiStyle.loadImageAt(accountId, "non_bubble.png");
                hasBubble = true;
            }
        }
        else if (message.isCached() && AppController2.getCommunityData(accountId).findConversation(message.getName()) != null)
        {
            if (AppController2.getCommunityData(accountId).findConversation(message.getName()).getUnreadCount() > 0)
            {
                bubbleIcon = UiStyle.loadImageAt(accountId, "bubble.png");
            }
            else
            {
                bubbleIcon = UiStyle.loadImageAt(accountId, "non_bubble.png");
            }

            hasBubble = true;
        }

        if (showClientType)
        {
            String iconName = ConfigManager.getClientTypeIcon(accountId, message.getLevel());

            if (iconName != null)
            {
                clientTypeIcon = UiStyle.loadImageAt(accountId, iconName);
            }
            else
            {
                clientTypeIcon = null;
            }
        }
        else
        {
            clientTypeIcon = null;
        }

        String shortName = message.getShortName();
        String statusText = Strings.getStatusText(accountId, userStatus, UiStyle.layoutMode == 1);

        if (TextUtil.hasText(shortName))
        {
            titleField.setText(shortName + " (" + statusText + ")");
        }
        else
        {
            titleField.setText(userName + " (" + statusText + ")");
        }

        hasSubtitle = false;

        if (expandable)
        {
            String extra = message.getExtra();

            if (TextUtil.hasText(extra))
            {
                subtitleField.setText(extra);
                hasSubtitle = true;
            }
            else
            {
                subtitleField.setText(statusText);
                hasSubtitle = true;
            }

            if (carousel != null)
            {
                carousel.notifyModel(message);
            }
        }
    }

    public final void setTypingText(ContactGroup typingGroup)
    {
        typing = true;
        stateIndex = 1;
        String groupName = typingGroup.getName();

        if (TextUtil.hasText(groupName))
        {
            titleField.setText(groupName);
        }
        else
        {
            titleField.setText(typingGroup.getLabel());
        }

        unread = !typingGroup.isExpanded();
    }

    private boolean hasCarousel()
    {
        return carouselEnabled && !typing;
    }

    private boolean hasCheckbox()
    {
        return showStatus && !typing;
    }

    private boolean hasIcon()
    {
        return showToggle || typing;
    }

    private boolean hasSubline()
    {
        return compact || (showDetails && !typing) && hidden;
    }

    private boolean hasAvatar()
    {
        return (showAvatar && avatar != null) || (showClientType && clientTypeIcon != null);
    }

    private int getContentHeight()
    {
        int titleHeight = titleField.getFontHeight();

        if (kind != 2 && (kind != 0 || hidden))
        {
            if (kind == 0 && typing)
            {
                titleHeight = UiStyle.contactSlotToggleH;
            }
            else if (kind == 4 && hasAvatar())
            {
                titleHeight = UiStyle.buttonSizeSmall[avatarSlot];
            }
        }
        else
        {
            titleHeight = UiStyle.contactSlotPresenceH;
        }

        if (showClientType && kind == 0 && hidden)
        {
            titleHeight = UiStyle.buttonSizeSmall[avatarSlot];
        }

        int sublineHeight = hasSubline() || typing && hidden ? UiStyle.spacerCount + subtitleField.getFontHeight() : 0;
        int baseHeight = hidden ? UiStyle.contactItemSpacersBottom[layoutIndex] : UiStyle.contactItemSpacersMiddle[layoutIndex];
        return UiStyle.contactItemSpacersTop[layoutIndex] + titleHeight + sublineHeight + baseHeight;
    }

    public final int getHeight2()
    {
        return (carouselOpen ? carousel.getHeight2() : 0) + getContentHeight();
    }

    public final void setHidden(boolean isSelected)
    {
        super.setHidden(isSelected);
        carouselOpen = false;
        titleField.resetScroll();
        subtitleField.resetScroll();
    }

    public final void setWidth(int width)
    {
        super.setWidth(width);

        if (carousel != null)
        {
            carousel.setWidth(width);
        }
    }

    public final void refresh()
    {
        super.layout();

        if (carousel != null)
        {
            carousel.layout();
        }
    }

    public final void paint(Graphics g)
    {
        paint(g, 0);
    }

    public final void paint(Graphics g, int layer)
    {
        titleField.setScrolling(hasHeaderTitle());
        subtitleField.setScrolling(hasSubtitleField());
        int bgColor = 0;

        if (kind == 3 || kind == 4)
        {
            bgColor = UiStyle.getColor(accountId, 2);
        }
        else if (hidden)
        {
            bgColor = UiStyle.getColor(accountId, 3);
        }

        if (layer == 1)
        {
            if (hasHeaderTitle())
            {
                g.setColor(bgColor);
                titleField.paintBackground(g);
                titleField.paint(g, layer);
            }

            if (hasSubtitleField())
            {
                g.setColor(bgColor);
                subtitleField.paintBackground(g);
                subtitleField.paint(g, layer);
            }
        }
        else
        {
            if (hidden || kind == 3 || kind == 4)
            {
                g.setColor(bgColor);
                g.fillRect(x, y, width, getContentHeight());
            }

            int titleHeight = titleField.getFontHeight();
            int sublineHeight = hasSubline() ? UiStyle.spacerCount + subtitleField.getFontHeight() : 0;

            int avatarHeight = hasAvatar() ? UiStyle.buttonSizeSmall[avatarSlot] : 0;
            int totalTextHeight;

            if (typing && hidden)
            {
                totalTextHeight = titleField.getFontHeight() + UiStyle.spacerCount + subtitleField.getFontHeight();
            }
            else
            {
                totalTextHeight = Math.max(titleHeight + sublineHeight, avatarHeight);
            }

            int textOffset = (totalTextHeight - (titleHeight + sublineHeight)) / 2;
            int currentX = x + UiStyle.contactItemOuterLeft + UiStyle.avatarSlotSizes[stateIndex];
            int currentY = y + UiStyle.contactItemSpacersTop[layoutIndex] + textOffset;

            if (hasIcon())
            {
                int iconX = currentX + UiStyle.contactSlotToggleW / 2;
                int iconY = currentY + titleField.getFontHeight() / 2;
                Image icon = icons[iconIndex][unread ? 1 : 0];

                if (icon != null)
                {
                    g.drawImage(icon, iconX, iconY, 3);
                }

                currentX += UiStyle.contactSlotToggleW + UiStyle.avatarSlotOffsets[stateIndex];
            }

            if (hasCheckbox())
            {
                int checkX = currentX + UiStyle.contactSlotPresenceW / 2;
                int checkY = currentY;

                if (UiStyle.layoutMode == 1 && hasSubtitle)
                {
                    checkY = checkY + (titleHeight + sublineHeight) / 2;
                }
                else
                {
                    checkY = checkY + titleField.getFontHeight() / 2;
                }

                if (statusIcon != null)
                {
                    g.drawImage(statusIcon, checkX, checkY, 3);
                }

                if (hasBubble && bubbleIcon != null)
                {
                    g.drawImage(bubbleIcon, checkX, checkY, 3);
                }

                if (blocked && blockedIcon != null)
                {
                    g.drawImage(blockedIcon, checkX, checkY, 3);
                }

                currentX += UiStyle.contactSlotPresenceW + UiStyle.avatarSlotOffsets[stateIndex];
            }

            int textCenterY = currentY;
            int availableWidth = width - (UiStyle.contactItemOuterLeft + UiStyle.avatarSlotSizes[stateIndex] + (hasIcon() ? UiStyle.contactSlotToggleW + UiStyle.avatarSlotOffsets[stateIndex] : 0) + (hasCheckbox() ? UiStyle.contactSlotPresenceW + UiStyle.avatarSlotOffsets[stateIndex] : 0) + (hasAvatar() ? UiStyle.buttonSize[avatarSlot] + UiStyle.avatarPaddingLeft : 0) + UiStyle.avatarSlotSpans[stateIndex]);
            titleField.setWidth(availableWidth);
            titleField.setPosition(currentX, textCenterY);
            titleField.paint(g);

            if (hasSubtitle && hasSubline())
            {
                subtitleField.setWidth(availableWidth);
                subtitleField.setPosition(currentX, textCenterY + titleField.getFontHeight() + UiStyle.spacerCount);
                subtitleField.paint(g);
            }

            if (!typing && (hasAvatar() || showClientType && clientTypeIcon != null))
            {
                int avatarCenterX = x + width - UiStyle.avatarSlotSpans[stateIndex];
                int avatarCenterY = y;
                saveClip(g);
                Image avatarImage = null;

                if (showClientType)
                {
                    avatarImage = clientTypeIcon;
                    avatarCenterX = avatarCenterX - UiStyle.buttonSize[avatarSlot] / 2;
                    avatarCenterY = avatarCenterY + UiStyle.buttonSizeSmall[avatarSlot] / 2;
                    int iconX = avatarCenterX;
                    int iconY = textCenterY;

                    if (UiStyle.layoutMode == 1 && hasSubtitle)
                    {
                        iconY = iconY + (titleHeight + sublineHeight) / 2;
                    }
                    else
                    {
                        iconY = iconY + titleField.getFontHeight() / 2;
                    }

                    g.drawImage(avatarImage, iconX, iconY, 3);
                }
                else
                {
                    avatarImage = avatar;
                    avatarCenterX = avatarCenterX - UiStyle.buttonSize[avatarSlot] / 2;
                    avatarCenterY = avatarCenterY + UiStyle.buttonSizeSmall[avatarSlot] / 2;
                    String prefDimRaw = ConfigManager.getInstance().getCommunityString(accountId, "avatarPreferredDimensions", "34x34");
                    String prefDimStr = prefDimRaw.substring(0, prefDimRaw.indexOf("x"));
                    int preferredWidth = Integer.valueOf(prefDimStr).intValue();
                    int preferredHeight = Integer.valueOf(prefDimRaw.substring(prefDimRaw.indexOf("x") + 1)).intValue();
                    int[] avatarSize = TextUtil.fitDimensions(preferredWidth, preferredHeight, avatarImage.getWidth(), avatarImage.getHeight());
                    GraphicsUtils.drawScaledTiles(g, avatarImage, avatarCenterX - avatarSize[0] / 2, avatarCenterY - avatarSize[1] / 2, avatarSize[0], avatarSize[1]);
                }

                restoreClip(g);
            }

            if (carouselOpen)
            {
                int carouselY = getContentHeight();
                carousel.setPosition(x, y + carouselY);
                carousel.paint(g);
                g.setColor(UiStyle.focusBackgroundColor);
                g.fillRect(x, y + carouselY, width, 1);
            }
        }

        if (hasHeaderTitle() || hasSubtitleField())
        {
            MainCanvas.getInstance().scheduleEffect(ScrollingLabel.scrollDelay, this);
        }
    }

    private boolean hasHeaderTitle()
    {
        return !(!hidden && (kind != 3) && (kind != 4)) && titleField.isTextOverflowing();
    }

    private boolean hasSubtitleField()
    {
        return hasSubtitle && hasSubline() && subtitleField.isTextOverflowing();
    }

    public final boolean expandCarousel(boolean expand)
    {
        if (hasCarousel())
        {
            carouselOpen = expand;
            carousel.notifyModel(null);
            carousel.setHidden(carouselOpen);
            invalidateParent();
            return true;
        }

        return false;
    }

    public final boolean isCarouselOpen()
    {
        return carouselOpen;
    }

    public final void setUnread(boolean isUnread)
    {
        unread = isUnread;
    }

    public final boolean isChecked()
    {
        if (hasCarousel())
        {
            if (!carouselOpen)
            {
                return expandCarousel(true);
            }
            else if (carousel.isEnabled())
            {
                return expandCarousel(false);
            }
        }

        return false;
    }

    public final boolean canSelect(int index)
    {
        if (carouselOpen)
        {
            return carousel.canSelect(index);
        }
        else
        {
            return false;
        }
    }

    public final boolean canShow(int index) { return false; }

    private static Image[][] icons;
    private Image statusIcon;
    private Image bubbleIcon;
    private Image blockedIcon;
    private Image avatar;
    private Image clientTypeIcon;
    private boolean showStatus;
    private boolean hasBubble;
    private boolean blocked;
    private boolean showAvatar;
    private boolean showToggle;
    private boolean showClientType;
    private boolean showDetails;
    private boolean compact;
    private boolean hasSubtitle;
    private int layoutIndex;
    private int avatarSlot;
    private int iconIndex;
    private ScrollingLabel titleField;
    private ScrollingLabel subtitleField;
    private ImageStrip carousel;
    private boolean carouselEnabled;
    private boolean carouselOpen;
    private int kind;
    private boolean unread;
    private int accountId;
    private boolean typing;
    private int stateIndex;

    static
    {
        icons = new Image[][] { { UiStyle.loadImage("cboff.png"), UiStyle.loadImage("cbon.png") }, { UiStyle.loadImage("minus.png"), UiStyle.loadImage("plus.png") } };
    }

    // The names the list screens use for this row.

    /** The unread-message mark drawn beside a conversation. */
    static Image envelopeIcon = UiStyle.loadImage("bubble.png", false);

    public final void bindData(Contact2 contact, boolean expandable)
    {
        setMessage(contact, expandable);
    }

    public final boolean isCompact()
    {
        return compact;
    }

    /** Firing the row: the name the list containers and screens call for isChecked. */
    public final boolean isEnabled()
    {
        return isChecked();
    }

    /** The check box of a multi-select row shows the second icon when checked. */
    public final void setChecked(boolean checked)
    {
        unread = checked;
    }

    public final void setIconAndLabel(Image icon, String label)
    {

        avatar = icon;
        if (titleField != null)
        {
            titleField.setText(label);
        }
    }
}
