package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatRow extends Widget implements Checkable, IndexPredicate
{
    public ChatRow(int communityId, int kind)
    {
        this.accountId = communityId;
        this.kind = kind;

        switch (kind)
        {
            case 0:
            case 5:
                carousel = new ItemStrip(new ContactListModel(communityId));
                focusable = true;
                carouselEnabled = ConfigurationManager.getInstance().getBoolean("DisplayContactCarousel", true);
                layoutIndex = 0;
                showStatus = true;
                showDetails = true;
                compact = false;
                showToggle = false;
                iconIndex = 1;
                showAvatar = false;
                showClientType = kind == 5 ? false : ConfigurationManager.getInstance().getCommunityBoolean(communityId, "showClientTypeIcon", false);
                break;

            case 1:
                focusable = true;
                carouselEnabled = compact = false;
                layoutIndex = 0;
                showStatus = false;
                showDetails = false;
                showToggle = false;
                showAvatar = false;
                break;

            case 2:
                focusable = true;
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
                carousel = new ItemStrip(new StatusMenuModel(communityId));
                carouselEnabled = ConfigurationManager.getInstance().getBoolean("DisplayUserCarousel", true);
                focusable = carouselEnabled;
                layoutIndex = 1;
                showStatus = true;
                showDetails = true;
                compact = StyleManager.colorScheme == 1;
                showToggle = false;

                if (StyleManager.colorScheme == 1)
                {
                    showAvatar = false;
                }
                else
                {
                    showAvatar = true;
                    avatarSlot = 0;
                    avatar = StyleManager.loadImageAt(communityId, "ISP_logo_02.png");
                }

                break;

            case 4:
                focusable = false;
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
        titleField.setTransparent(true);
        titleField.setFont(StyleManager.fontPair[layoutIndex]);
        titleField.setTextColor(0);
        subtitleField = new ScrollingLabel();
        subtitleField.setTransparent(true);
        subtitleField.setFont(StyleManager.defaultFont);
        subtitleField.setTextColor(StyleManager.borderColor);
    }

    public final int getCarouselIndex()
    {
        return carousel == null ? 0 : carousel.getSelected();
    }

    public final void setCarouselIndex(int index)
    {
        if (carousel == null)
        {
            return;
        }

        carousel.select(index);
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

        boolean isBlocked = CommunityController.getInstance().getRoster(accountId).isBlocked(userName);
        int iconStatus = userStatus;

        if (isBlocked)
        {
            iconStatus = userStatus == 2 ? 2 : 1;
        }

        statusIcon = StyleManager.loadImageAt(accountId, ConfigurationManager.getInstance().getStatusIconName(accountId, iconStatus, true));
        hasBubble = false;
        blocked = false;
        CommunityController2 controller = CommunityController.getInstance().getController(accountId);

        if (showAvatar && (kind == 4))
        {
            if (controller.supportsAvatars())
            {
                avatar = controller.getContentImage(userName);
            }
        }

        if (isBlocked && kind != 3)
        {
            blockedIcon = StyleManager.loadImageAt(accountId, "blocked.png");
            blocked = true;
        }

        if (message.getAvatar() != null)
        {
            if (ScreenManager.getInstance().getMainScreen() instanceof ConversationScreen)
            {
               ConversationScreen conversationScreen = (ConversationScreen)ScreenManager.getInstance().getMainScreen();
               boolean isOpen = conversationScreen.getContact().getName().equals(message.getName());

                if (!isOpen)
                {
                    bubbleIcon = StyleManager.loadImageAt(accountId, "bubble.png");
                    hasBubble = true;
                }
                else
                {
                    bubbleIcon = StyleManager.loadImageAt(accountId, "non_bubble.png");
                    hasBubble = true;
                }
            }
            else if (message.getAvatar().getUnreadCount() > 0)
            {
                bubbleIcon = StyleManager.loadImageAt(accountId, "bubble.png");
                hasBubble = true;
            }
            else
            {
                bubbleIcon = StyleManager.loadImageAt(accountId, "non_bubble.png");
                hasBubble = true;
            }
        }
        else if (message.isCached() && CommunityController.getInstance().getRoster(accountId).getConversation(message.getName()) != null)
        {
            if (CommunityController.getInstance().getRoster(accountId).getConversation(message.getName()).getUnreadCount() > 0)
            {
                bubbleIcon = StyleManager.loadImageAt(accountId, "bubble.png");
            }
            else
            {
                bubbleIcon = StyleManager.loadImageAt(accountId, "non_bubble.png");
            }

            hasBubble = true;
        }

        if (showClientType)
        {
            String iconName = ConfigurationManager.getClientTypeIcon(accountId, message.getLevel());

            if (iconName != null)
            {
                clientTypeIcon = StyleManager.loadImageAt(accountId, iconName);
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
        String statusText = Strings.getStatusText(accountId, userStatus, StyleManager.colorScheme == 1);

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
                carousel.setData(message);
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
        return compact || (showDetails && !typing) && selected;
    }

    private boolean hasAvatar()
    {
        return (showAvatar && avatar != null) || (showClientType && clientTypeIcon != null);
    }

    private int getContentHeight()
    {
        int titleHeight = titleField.getTextHeight();

        if (kind != 2 && (kind != 0 || selected))
        {
            if (kind == 0 && typing)
            {
                titleHeight = StyleManager.tabHeightSmall;
            }
            else if (kind == 4 && hasAvatar())
            {
                titleHeight = StyleManager.buttonSizeSmall[avatarSlot];
            }
        }
        else
        {
            titleHeight = StyleManager.lineHeight;
        }

        if (showClientType && kind == 0 && selected)
        {
            titleHeight = StyleManager.buttonSizeSmall[avatarSlot];
        }

        int sublineHeight = hasSubline() || typing && selected ? StyleManager.borderWidth + subtitleField.getTextHeight() : 0;
        int baseHeight = selected ? StyleManager.iconSizeLarge[layoutIndex] : StyleManager.iconSizeSelected[layoutIndex];
        return StyleManager.iconSize[layoutIndex] + titleHeight + sublineHeight + baseHeight;
    }

    public final int getHeight2()
    {
        return (carouselOpen ? carousel.getHeight2() : 0) + getContentHeight();
    }

    public final void setSelected(boolean isSelected)
    {
        super.setSelected(isSelected);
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
        super.refresh();

        if (carousel != null)
        {
            carousel.refresh();
        }
    }

    public final void paint(Graphics g)
    {
        paintLayer(g, 0);
    }

    public final void paintLayer(Graphics g, int layer)
    {
        titleField.setScrolling(hasHeaderTitle());
        subtitleField.setScrolling(hasSubtitleField());
        int bgColor = 0;

        if (kind == 3 || kind == 4)
        {
            bgColor = StyleManager.getColor(accountId, 2);
        }
        else if (selected)
        {
            bgColor = StyleManager.getColor(accountId, 3);
        }

        if (layer == 1)
        {
            if (hasHeaderTitle())
            {
                g.setColor(bgColor);
                titleField.fillBackground(g);
                titleField.paintLayer(g, layer);
            }

            if (hasSubtitleField())
            {
                g.setColor(bgColor);
                subtitleField.fillBackground(g);
                subtitleField.paintLayer(g, layer);
            }
        }
        else
        {
            if (selected || kind == 3 || kind == 4)
            {
                g.setColor(bgColor);
                g.fillRect(posX, posY, width, getContentHeight());
            }

            int titleHeight = titleField.getTextHeight();
            int sublineHeight = hasSubline() ? StyleManager.borderWidth + subtitleField.getTextHeight() : 0;

            int avatarHeight = hasAvatar() ? StyleManager.buttonSizeSmall[avatarSlot] : 0;
            int totalTextHeight;

            if (typing && selected)
            {
                totalTextHeight = titleField.getTextHeight() + StyleManager.borderWidth + subtitleField.getTextHeight();
            }
            else
            {
                totalTextHeight = Math.max(titleHeight + sublineHeight, avatarHeight);
            }

            int textOffset = (totalTextHeight - (titleHeight + sublineHeight)) / 2;
            int currentX = posX + StyleManager.verticalOffset + StyleManager.marginSmall[stateIndex];
            int currentY = posY + StyleManager.iconSize[layoutIndex] + textOffset;

            if (hasIcon())
            {
                int iconX = currentX + StyleManager.tabHeight / 2;
                int iconY = currentY + titleField.getTextHeight() / 2;
                Image icon = icons[iconIndex][unread ? 1 : 0];

                if (icon != null)
                {
                    g.drawImage(icon, iconX, iconY, 3);
                }

                currentX += StyleManager.tabHeight + StyleManager.paddingSmall[stateIndex];
            }

            if (hasCheckbox())
            {
                int checkX = currentX + StyleManager.statusIconWidth / 2;
                int checkY = currentY;

                if (StyleManager.colorScheme == 1 && hasSubtitle)
                {
                    checkY = checkY + (titleHeight + sublineHeight) / 2;
                }
                else
                {
                    checkY = checkY + titleField.getTextHeight() / 2;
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

                currentX += StyleManager.statusIconWidth + StyleManager.paddingSmall[stateIndex];
            }

            int textCenterY = currentY;
            int availableWidth = width - (StyleManager.verticalOffset + StyleManager.marginSmall[stateIndex] + (hasIcon() ? StyleManager.tabHeight + StyleManager.paddingSmall[stateIndex] : 0) + (hasCheckbox() ? StyleManager.statusIconWidth + StyleManager.paddingSmall[stateIndex] : 0) + (hasAvatar() ? StyleManager.buttonSize[avatarSlot] + StyleManager.gapSize : 0) + StyleManager.paddingLarge[stateIndex]);
            titleField.setWidth(availableWidth);
            titleField.setPosition(currentX, textCenterY);
            titleField.paint(g);

            if (hasSubtitle && hasSubline())
            {
                subtitleField.setWidth(availableWidth);
                subtitleField.setPosition(currentX, textCenterY + titleField.getTextHeight() + StyleManager.borderWidth);
                subtitleField.paint(g);
            }

            if (!typing && (hasAvatar() || showClientType && clientTypeIcon != null))
            {
                int avatarCenterX = posX + width - StyleManager.paddingLarge[stateIndex];
                int avatarCenterY = posY;
                saveClip(g);
                Image avatarImage = null;

                if (showClientType)
                {
                    avatarImage = clientTypeIcon;
                    avatarCenterX = avatarCenterX - StyleManager.buttonSize[avatarSlot] / 2;
                    avatarCenterY = avatarCenterY + StyleManager.buttonSizeSmall[avatarSlot] / 2;
                    int iconX = avatarCenterX;
                    int iconY = textCenterY;

                    if (StyleManager.colorScheme == 1 && hasSubtitle)
                    {
                        iconY = iconY + (titleHeight + sublineHeight) / 2;
                    }
                    else
                    {
                        iconY = iconY + titleField.getTextHeight() / 2;
                    }

                    g.drawImage(avatarImage, iconX, iconY, 3);
                }
                else
                {
                    avatarImage = avatar;
                    avatarCenterX = avatarCenterX - StyleManager.buttonSize[avatarSlot] / 2;
                    avatarCenterY = avatarCenterY + StyleManager.buttonSizeSmall[avatarSlot] / 2;
                    String prefDimRaw = ConfigurationManager.getInstance().getCommunityString(accountId, "avatarPreferredDimensions", (String) null);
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
                carousel.setPosition(posX, posY + carouselY);
                carousel.paint(g);
                g.setColor(StyleManager.disabledColor);
                g.fillRect(posX, posY + carouselY, width, 1);
            }
        }

        if (hasHeaderTitle() || hasSubtitleField())
        {
            ScreenManager.getInstance().addEffect(ScrollingLabel.scrollDelay, this);
        }
    }

    private boolean hasHeaderTitle()
    {
        return !(!selected && (kind != 3) && (kind != 4)) && titleField.needsScroll();
    }

    private boolean hasSubtitleField()
    {
        return hasSubtitle && hasSubline() && subtitleField.needsScroll();
    }

    public final boolean expandCarousel(boolean expand)
    {
        if (hasCarousel())
        {
            carouselOpen = expand;
            carousel.setData((Object) null);
            carousel.setSelected(carouselOpen);
            relayoutFrom();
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
            else if (carousel.isChecked())
            {
                return expandCarousel(false);
            }
        }

        return false;
    }

    public final boolean hasPendingAt(int index)
    {
        if (carouselOpen)
        {
            return carousel.hasPendingAt(index);
        }
        else
        {
            return false;
        }
    }

    public final boolean isAvailable(int index) { return false; }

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
    private ItemStrip carousel;
    private boolean carouselEnabled;
    private boolean carouselOpen;
    private int kind;
    private boolean unread;
    private int accountId;
    private boolean typing;
    private int stateIndex;

    static
    {
        icons = new Image[][] { { StyleManager.loadImage("cboff.png"), StyleManager.loadImage("cbon.png") }, { StyleManager.loadImage("minus.png"), StyleManager.loadImage("plus.png") } };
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

    public final boolean isEnabled()
    {
        return carouselOpen;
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
