package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Displays information regarding a selected contact.
 */
public final class ContactDetailsForm extends BaseScreen implements Callback {
    // State
    private boolean pendingRefresh;

    // Contact object
    private Contact2 contact;

    // Photo options
    private String avatarImageName;

    // User properties
    private boolean isSelf;

    // Ui components
    private SelectableText numberTitle, numberValue;
    private SelectableText uriTitle, msisdnTitle, msisdnValue;
    private SelectableText addressTitle, addressValue;
    private SelectableText typeTitle, typeValue;

    private SelectableText publicIdTitle, publicIdValue;
    private SelectableText publicNameTitle, publicNameValue;

    public ContactDetailsForm(int index, Contact2 o, String photoName) {
        // Single OK key
        super(index, new SoftKeys(new MenuOption(Strings.getString(index, Strings.LABEL_OK), new ItemCommand("OK")), null));

        // Set by setActive() when a rebuild is deferred
        pendingRefresh = false;

        // Original object
        contact = o;

        // Fallback avatar image name
        avatarImageName = photoName;

        // Create the header dialog content
        String titleStr = Strings.getString(index, Strings.TITLE_CONTACT);

        CommunityController.getInstance();
        ChatSession session = CommunityController.getChatSession(index);

        if (StringUtil.isSameContact(o.getName(), session.getCurrentContact().getName(), index)) {
            titleStr = Strings.getString(index, Strings.TITLE_SELF);
            isSelf = true;
        } else {
            if (!session.hasContact(o.getName())) {
                titleStr = Strings.getString(index, Strings.TITLE_UNKNOWN);
            }
        }

        headerBar.setChildren(new Widget[]{
                    (headerEnabled) ? new HeaderItem(index) : null,
                    new TitleBar(index, titleStr),});

        // Defer building the content
        setActive(false);
    }

    public final Contact2 getContact() {
        return contact;
    }

    public final void onEnter(Screen source, boolean directHit, int phase) {
        // Reset focus of the content at this screen
        if (directHit && (phase == 0 || phase == 1)) {
            setVisibleState(false);

            // Might as well transfer focus
            focusBar(bodyBar);
            root.refresh();
        }

        // Request the contact's avatar when supported
        if ((directHit && phase == 0)
                || (phase == 2 && !ScreenManager.getInstance().isDialogOpen())
                || (phase == 3)
                || (source instanceof Panel && !(source instanceof AlertPopup))) {
            // We need to ask the controller for certain things
            CommunityController.getInstance();

            if (CommunityController.getCommunityController(screenId).supportsAvatars()) {
                CommunityController.getInstance();
                CommunityController.getCommunityController(screenId).onXmlResponse(contact.getName(), false);
            }
        }
    }

    /**
     * Rebuilds the details content when needed.
     * @see #setActive(boolean)
     * @param force <tt>true</tt> for unconditional update
     */
    public final void setVisibleState(boolean force) {
        // Check whether a refresh is needed
        boolean action = !(pendingRefresh) ? force : !(pendingRefresh = false);

        // Rebuild bar content
        if (action) {
            CommunityClient community = CommunityController.getInstance().getCommunityController(screenId);
            publicIdTitle = publicIdValue = publicNameTitle = publicNameValue = null;
            msisdnTitle = msisdnValue = typeTitle = typeValue = null;

            // Strip the part after the separator from the name
            String treeFlat = contact.getName();
            int phoneNuml = contact.getName().indexOf(AddressUtils.separator);

            if (phoneNuml != -1) {
                treeFlat = treeFlat.substring(0, phoneNuml);
            }

            // Address first
            addressTitle = createTitleLabel(new StringBuffer().append(Strings.getString(screenId, Strings.LABEL_ADDRESS)).append(":").toString());
            addressValue = createValueLabel(treeFlat);

            // Display name from the community
            String type = community.getContentSize(contact.getName());

            if (type == null || type.equals("")) {
                type = contact.getShortName();
                // Fall back to the stripped name
                if (type == null || type.equals("")) {
                    type = treeFlat;
                }
            }

            numberValue = createValueLabel(type);
            numberTitle = createTitleLabel(new StringBuffer().append(Strings.getString(screenId, Strings.LABEL_NUMBER)).append(":").toString());

            // Optionally, public identity entries
            boolean optionPI = ConfigurationManager.getInstance().getCommunityBoolean(screenId, "enablePublicIdentity", false);

            if (optionPI) {
                String memberId = community.getContentType(contact.getName());
                String memberName = community.getContentName(contact.getName());

                if (memberId != null && !"".equals(memberId)) {
                    publicIdTitle = createTitleLabel(Strings.getString(screenId, Strings.LABEL_FIRST_NAME));
                    publicIdValue = createValueLabel(memberId);
                }

                if (memberName != null && !"".equals(memberName)) {
                    publicNameTitle = createTitleLabel(Strings.getString(screenId, Strings.LABEL_PUBLIC_NAME));
                    publicNameValue = createValueLabel(memberName);
                }
            }

            // Contact type with its status icon
            uriTitle = createTitleLabel(new StringBuffer().append(Strings.getString(screenId, Strings.LABEL_URI)).append(":").toString());

            IconLabelItem uri = new IconLabelItem(screenId, Strings.getString(screenId, contact.getType(), StyleManager.colorScheme == 1),
                    StyleManager.loadImageAt(screenId, ConfigurationManager.getInstance().getStatusIconName(screenId,
                    contact.getType(), true)), 10);

            uri.setPadding(0, 0, 0, StyleManager.iconSize[0]);

            // Optional MSISDN
            String identity = Strings.getString(screenId, Strings.LABEL_MSISDN);
            String msisdn = contact.getNote();
            boolean showSelfMsisdn = ConfigurationManager.getInstance().getCommunityBoolean(screenId, "enableShowMsisdnOnDetails", false);

            if (showSelfMsisdn && msisdn != null && !msisdn.equals("")) {
                msisdnTitle = createTitleLabel(identity);
                msisdnValue = createValueLabel(msisdn);
            }

            // Extra contact information
            if (contact.getExtra() != null && !contact.getExtra().equals("")) {
                typeTitle = createTitleLabel(new StringBuffer().append(Strings.getString(screenId, Strings.LABEL_TYPE)).append(":").toString());
                typeValue = createValueLabel(contact.getExtra());
            }

            // ## CLIENT DETAILS ##
            SelectableText details;
            details = new SelectableText(screenId);

            IconLabelItem aggregator = null;
            boolean showClientType = ConfigurationManager.getInstance().getCommunityBoolean(screenId, "showClientTypeIcon", false);
            String clientTypeIcon = ConfigurationManager.getClientTypeName(screenId, contact.getLevel());

            if (!isSelf && contact.getType() != 2 && showClientType && clientTypeIcon != null) {
                // Put the label...
                String name = Strings.getString(screenId, Strings.LABEL_CLIENT_TYPE);

                // Adjust the appearance of textual items
                details.setFont(StyleManager.statusFont);
                details.setPadding(4, 4, 4, 4);

                details.setOffset(0, 0);
                details.setFocusable(true);
                details.setText(new StringBuffer().append("\n").append(name).append("\n").toString());

                // Make the icon object
                aggregator = new IconLabelItem(screenId, "", StyleManager.loadImageAt(screenId, clientTypeIcon), 8);
            }

            // Avatar from the community, if supported
            Image cached = null;
            boolean cosmetic = false;

            if (community.supportsAvatars()) {
                cached = community.getContentImage(contact.getName());
            }

            // Or use the fallback image
            if (cached == null) {
                cached = StyleManager.loadImageAt(screenId, avatarImageName);
                cosmetic = true;
            }

            // Avatar item, scaled to the configured "WxH" size if any
            AnimatedImageItem avatar;
            String avatarSize = ConfigurationManager.getInstance().getCommunityString(screenId, "avatarPreferredDimensions", null);

            if (cosmetic ||
                    avatarSize == null) {
                avatar = new AnimatedImageItem(cached);
            } else {
                int avatarX = Integer.valueOf(avatarSize.substring(0, avatarSize.indexOf("x"))).intValue();
                int avatarY = Integer.valueOf(avatarSize.substring(avatarSize.indexOf("x") + 1)).intValue();
                avatar = new AnimatedImageItem(cached, avatarX, avatarY, 1);
            }

            // Set the flags for the new item
            avatar.setFocusable(true);
            avatar.setPadding(1, 5, 1, 25);

            // Set the content
            bodyBar.setMinHeight(numberTitle.getLineHeight());
            bodyBar.setChildren(new Widget[]{
                        // Display name
                        numberTitle,
                        numberValue,
                        // Address
                        addressTitle,
                        addressValue,
                        // Public identity
                        publicIdTitle,
                        publicIdValue,
                        publicNameTitle,
                        publicNameValue,
                        // MSISDN
                        msisdnTitle,
                        msisdnValue,
                        // Contact type
                        uriTitle,
                        uri,
                        // Anything extra?
                        typeTitle,
                        typeValue,
                        // Client type label
                        details, // Client type icon
                        aggregator, // Avatar image
                        avatar
                    });

            bodyBar.setPadding(StyleManager.marginSmall[0], 0, 0, 0);

            // Reflect changes
            root.refresh();
        }
    }

    /**
     * Rebuilds the content now if this screen is current, otherwise later.
     * @see #setVisibleState(boolean)
     * @param requested <tt>true</tt> if a change is requested by current mode
     */
    public final void setActive(boolean requested) {
        if (requested &&
                ScreenManager.getInstance().getCurrentScreen() == this) {
            // We can now set requested values
            setVisibleState(true);

            // ... and request a screen repaint(flush)
            ScreenManager.getInstance().requestScreenRepaint();
        } else {
            pendingRefresh = true;
        }
    }

    public final void onResult(Object userObj) {
        if (userObj.equals("OK")) {
            AlertManager.getInstance().refreshSlot(screenId);

            AsyncAction.dispatchAction(new UserControllerAction(screenId, 99));
            ConversationManager.getInstance();

            // Without a conversation with this contact, notify the community
            if (ConversationManager.getConversation(screenId, contact.getName()) == null) {
                CommunityController.getInstance();
                CommunityController.getCommunityController(screenId).removeResponse(contact.getName());
            }
        }
    }

    private SelectableText createTitleLabel(String text) {
        SelectableText label;
        label = FieldItem.createLabel(screenId);
        label.setPadding(0, 0, 0, 0);
        label.setText(text);

        return label;
    }

    private SelectableText createValueLabel(String text) {
        SelectableText valueLabel = null;
        if (!"".equals(text)) {
            valueLabel = new SelectableText(screenId);
            // Adjust the appearance of textual items
            valueLabel.setFont(StyleManager.captionFont);
            valueLabel.setPadding(0, 0, 0, StyleManager.iconSize[0]);
            valueLabel.setOffset(0, 0);
            valueLabel.setFocusable(true);
            valueLabel.setText(text);
        }

        return valueLabel;
    }
}
