/*
 * Shows one contact's details as a vertical list of label and value rows, a status row with an
 * icon, an optional client-type row and a picture, with an OK softkey that leaves the screen. The
 * constructor picks the title and only marks a rebuild as pending. The rows are built by
 * buildLayout, which runs when the screen is entered or when refreshOrDefer(true) is called while
 * this screen is on display. The pendingRefresh flag links these calls: refreshOrDefer sets it
 * when it cannot rebuild at once, and buildLayout clears it and rebuilds only if it was set or
 * forced. Optional rows are kept in fields and reset to null at each rebuild.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ContactDetailsScreen extends BaseListScreen implements Callback {

    private boolean pendingRefresh = false;
    private Contact2 contact;
    private String imageName;
    private boolean isOwnProfile;
    private WrappedTextView displayNameLabel;
    private WrappedTextView displayNameValue;
    private WrappedTextView publicIdLabel;
    private WrappedTextView publicIdValue;
    private WrappedTextView alternateIdLabel;
    private WrappedTextView alternateIdValue;
    private WrappedTextView statusLabel;
    private WrappedTextView msisdnLabel;
    private WrappedTextView msisdnValue;
    private WrappedTextView nameLabel;
    private WrappedTextView nameValue;
    private WrappedTextView addressLabel;
    private WrappedTextView addressValue;

    /**
     * contactId is passed to the base class and used for every string and community lookup here.
     * The layout is not built yet, since refreshOrDefer(false) only sets pendingRefresh.
     */
    public ContactDetailsScreen(final int contactId, final Contact2 contact, final String imageName)
    {
        super(contactId, new SoftkeyBar(new MenuEntry(Strings.get(contactId, Strings.BUTTON_OK), new CommandTask("OK")), null) );

        this.contact = contact;
        this.imageName = imageName;

        String title = Strings.get(contactId, Strings.TITLE_DETAILS);
        final CommunityUIHandler account = AppController2.getInstance().getCommunityData(contactId);

        // The own-profile check runs first, so the own profile never gets the not-in-list title
        // even if it is not a known contact. isOwnProfile also suppresses the client-type row in
        // buildLayout.
        if( TextUtil.isSameUser(contact.getId(), account.getProfile().getId(), contactId) ) // our own profile
        {
            title = Strings.get(contactId, Strings.TITLE_MY_PROFILE);
            isOwnProfile = true;
        }
        else if( !account.isKnownContact(contact.getId()) )
        {
            title = Strings.get(contactId, Strings.TITLE_NOT_IN_LIST);
        }

        // With showHeader off the first child is null and only the title bar is shown.
        super.header.setChildren(new Widget[] {
            showHeader ? new HeaderItem(contactId) : null,
            new TitleBar2(contactId, title)
        });

        this.refreshOrDefer(false);
    }

    public final Contact2 getContact()
    {
        return contact;
    }

    public final void onEnter(UserInterface screen, boolean entering, int transition)
    {
        // Only an entering transition of type 0 or 1 builds the layout. buildLayout(false)
        // rebuilds only if a refresh is pending, so the first entry after construction builds the
        // rows, while later entries just reapply the existing container.
        if( entering && (transition == 0 || transition == 1) )
        {
            this.buildLayout(false);
            this.setLayout(container);

            screenManager.layout();
        }

        // The contact's avatar is requested only when the community supports avatars, in these
        // cases: entering with type 0, type 2 while the display is not paused, type 3, or when the
        // other screen is a Dialogs but not a ConfirmScreen.
        if( (entering && transition == 0) ||
            (transition == 2 && !MainCanvas.getInstance().isMenuActive()) ||
            (transition == 3) ||
            (screen instanceof AbstractMenuLayer && !( screen instanceof AlertScreen) ) )
        {
            if( AppController2.getInstance().getCommunityState(screenId).isAvatarSupported() )
            {
                AppController2.getInstance().getCommunityState(screenId).onAvatarUpdate( contact.getId(), false);
            }
        }

    }

    public final void buildLayout(boolean forceLayout)
    {
        final ContactDetailsScreen s = this;
        // The flag is read and cleared before building, so one rebuild satisfies any number of
        // deferred requests. When neither it nor forceLayout is set, nothing below runs.
        final boolean rebuild = s.pendingRefresh;

        s.pendingRefresh = false;
        
        boolean profilePic = false;
        if( rebuild || forceLayout )
        {
            final CommunityController cmty = AppController2.getInstance().getCommunityState( screenId );
            Image pic = null;
            // Optional rows are cleared first because the children array below always lists them.
            // A row built in an earlier pass that no longer applies would otherwise reappear.
            s.publicIdLabel = s.publicIdValue = s.alternateIdLabel = s.alternateIdValue = null;
            s.msisdnLabel = s.msisdnValue = s.addressLabel = s.addressValue = null;
            String name = s.contact.getId();

            // remove host part
            final int index = s.contact.getId().indexOf(ProtocolHandler.frameStart);

            // Only the part before the first ProtocolHandler.frameStart is shown. An id without it is shown
            // whole.
            if (index != -1)
            {
                name = name.substring(0, index);
            }

            // createValue returns null for an empty string, so an empty shortened id leaves
            // nameValue null and only the label shows.
            s.nameLabel = s.createLabel(Strings.get(screenId, Strings.LABEL_NAME) + ":");
            s.nameValue = s.createValue(name);

            // Fallback order is avatar field 3, then the contact's nickname, then the shortened id.
            // An empty string counts as missing.
            String displayName = cmty.getAvatarField3(s.contact.getId());
            
            if (displayName == null || displayName.equals(""))
            {
                displayName = s.contact.getDisplayName();
                
                if (displayName == null || displayName.equals(""))
                {
                    displayName = name;
                }
            }

            // For example, with no avatar field 3 and an empty nickname, the shortened id from
            // above is shown again here.
            s.displayNameValue = s.createValue( displayName );
            s.displayNameLabel = s.createLabel(Strings.get(screenId, Strings.DISPLAY_NAME_LABEL) + ":");

            // Public identity rows depend on a community setting that defaults to false. Fields 4
            // and 5 are checked separately, so either row can appear without the other.
            if ( ConfigManager.getInstance().getCommunityBoolean(screenId, "enablePublicIdentity", false) )
            {
                final String pid = cmty.getAvatarField4(s.contact.getId());
                final String opid = cmty.getAvatarField5(s.contact.getId());

                if (pid != null && !"".equals(pid))
                {
                    s.publicIdLabel = s.createLabel(Strings.get(screenId, Strings.LABEL_FIRST_NAME));
                    s.publicIdValue = s.createValue(pid);
                }

                if (opid != null && !"".equals(opid))
                {
                    s.alternateIdLabel = s.createLabel(Strings.get(screenId, Strings.LABEL_LAST_NAME));
                    s.alternateIdValue = s.createValue(opid);
                }
            }

            s.statusLabel = s.createLabel(Strings.get(screenId, Strings.LABEL_ACCOUNT) + ":");

            // The status text is looked up by the contact's status value, with a flag that is true
            // when UiStyle.layoutMode is 1.
            String item = Strings.get(screenId, s.contact.getStatus(), UiStyle.layoutMode == 1);

            // The icon name is looked up in settings under the contact's status.
            IconBarItem status = new IconBarItem(screenId, item, UiStyle.loadImageAt(screenId, ConfigManager.getInstance().getStatusImage(screenId, s.contact.getStatus(), true)), 10, s.contact.getId());
            status.setPadding(0, 0, 0, UiStyle.contactItemSpacersTop[0]);

            final String msisdn = s.contact.getMsisdn();

            // The MSISDN row needs both the community setting, off by default, and a non-empty
            // number.
            if( ConfigManager.getInstance().getCommunityBoolean(screenId, "enableShowMsisdnOnDetails", false) == true &&
                ( msisdn != null && !msisdn.equals("") ) )
            {
                s.msisdnLabel = s.createLabel(Strings.get(screenId, Strings.LABEL_MSISDN));
                s.msisdnValue = s.createValue(msisdn);
            }

            if( (s.contact.getAddress() != null) && !s.contact.getAddress().equals("") )
            {
                final String username = s.contact.getAddress();

                s.addressLabel = s.createLabel(Strings.get(screenId, Strings.LABEL_ADDRESS) + ":");
                s.addressValue = s.createValue(username);
            }

            WrappedTextView client = new WrappedTextView( screenId );
            IconBarItem clientIcon = null;
            boolean showClientTypeIcon = ConfigManager.getInstance().getCommunityBoolean(screenId, "showClientTypeIcon", false);
            // A null result here means no icon is configured for the contact's client type, which
            // hides the client-type row.
            final String  clientType = ConfigManager.getClientTypeIcon(screenId, s.contact.getClientType());

            // The client-type row needs all of these: not the own profile, status not 2, the
            // setting on, and a resolved icon name. Otherwise client stays an empty TextViewer and
            // clientIcon stays null.
            if( !s.isOwnProfile && s.contact.getStatus() != 2 && showClientTypeIcon && clientType != null  )
            {
                final String clientTypeLabel = Strings.get(screenId, Strings.LABEL_CLIENT_TYPE);

                client.setFont(UiStyle.mediumFont);
                client.setPadding(4, 4, 4, 4);
                client.setOffset(0,0);
                client.validate();
                // The label text is wrapped in newlines, giving it a blank line above and below.
                client.setText("\n"+ clientTypeLabel +"\n");

                clientIcon = new IconBarItem(screenId, "", UiStyle.loadImageAt(screenId, clientType), 8);
            }

            // Without avatar support pic stays null and the default picture is used.
            if( cmty.isAvatarSupported() )
            {
                pic = cmty.getAvatarImage(s.contact.getId());
            }

            if (pic == null)
            {
                // fall back to the default picture
                pic = UiStyle.loadImageAt(screenId, s.imageName);
                profilePic = true;
            }

            final int picWidth = UiStyle.avatarDimensions[0];
            final int picHeight = UiStyle.avatarDimensions[1];
            Widget pictureItem = null;

            // A community avatar is given the avatar dimensions from UiStyle, while the default
            // picture is created from the image alone. profilePic marks which case applies.
            if (!profilePic)
            {
                pictureItem = new AnimatedImageItem(pic, picWidth, picHeight, 1);
            }
            else
            {
                pictureItem = new AnimatedImageItem(pic);
            }

            pictureItem.validate();
            pictureItem.setPadding(1, 5, 1, 25);

            // The container's layout is refreshed with the display name label's line height before
            // the new children are set.
            s.container.refreshLayout(s.displayNameLabel.getLineHeight());
            // Children are listed in display order. A row that was not built in this pass is passed
            // as null.
            s.container.setChildren(new Widget[] {
                s.displayNameLabel,
                s.displayNameValue,

                s.nameLabel,
                s.nameValue,

                s.publicIdLabel,
                s.publicIdValue,
                s.alternateIdLabel,
                s.alternateIdValue,

                s.msisdnLabel,
                s.msisdnValue,

                s.statusLabel,
                status,

                s.addressLabel,
                s.addressValue,

                client,
                clientIcon,

                pictureItem
            });
            s.container.setPadding(UiStyle.avatarSlotSizes[0], 0, 0, 0);

            // The screen manager is laid out again so the new rows get positions.
            screenManager.layout();
        }
    }

    /**
     * Rebuilds at once only when now is true and this screen is the current display, forcing
     * buildLayout and repainting. In every other case, including the constructor's call, the
     * rebuild waits through pendingRefresh for the next entering transition of type 0 or 1.
     */
    public final void refreshOrDefer(boolean now)
    {
        if( now && MainCanvas.getInstance().getCurrentDisplay() == this )
        {
            this.buildLayout(true);
            MainCanvas.getInstance().repaintCurrentDisplay();
        }
        else
        {
            pendingRefresh = true;
        }
    }

    public final void onCommand(final Object command)
    {
        // Any command other than "OK" is ignored.
        if( command.equals("OK") )
        {
            // Alerts for this screen are released and action 99 is run before conversation
            // commands are reinitialised. The avatar check comes last.
            AlertManager.getInstance().release(screenId);

            UiAction.runAction(new ActionTask( screenId, 99 ));
            ConversationManager.getInstance().initCommands();

            // The contact's cached avatar is dropped only when no conversation with it exists.
            if (ConversationManager.getConversationGroup(screenId, contact.getId()) == null)
            {
                AppController2.getInstance().getCommunityState(screenId).removeAvatar(contact.getId());
            }
        }
    }

    /**
     * Labels come from LabeledTextItem.createTextBox with zero padding. Unlike createValue, they
     * are created even for empty text.
     */
    private WrappedTextView createLabel(final String name)
    {
        final WrappedTextView label = LabeledTextItem.createTextBox(screenId);

        label.setPadding(0, 0, 0, 0);
        label.setText(name);

        return label;
    }

    /**
     * Value rows use the small menu font and the contact item top spacer. An empty string returns
     * null, which the children array accepts as an absent row.
     */
    private WrappedTextView createValue(final String text)
    {
        if( !"".equals(text) )
        {
            final WrappedTextView otherValue = new WrappedTextView(screenId);

            otherValue.setFont(UiStyle.menuSmallFont);
            otherValue.setPadding(0, 0, 0, UiStyle.contactItemSpacersTop[0]);
            otherValue.setOffset(0, 0);
            otherValue.validate();
            otherValue.setText(text);

            return otherValue;
        }

        return null;
    }

}// end ContactDetailsScreen
