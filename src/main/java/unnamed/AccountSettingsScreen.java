package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Main settings screen for a single community.
 * Allows changing account settings.
 *
 */
public final class AccountSettingsScreen extends BaseScreen implements Callback {

    /** The check box for the status message option */
    private CheckBoxItem  statusField;

    /** The check box for saving pictures */
    private CheckBoxItem  pictureField;

    /** The check box for showing the extra field */
    private CheckBoxItem  extraField;

    /** The check box for showing the e-mail address */
    private CheckBoxItem emailField;

    /** The check box for showing the website */
    private CheckBoxItem  websiteField;

    /** The check box for showing the secondary website */
    private CheckBoxItem  secondaryField;

    /** The check box for showing the phone number */
    private CheckBoxItem  phoneField;

    /** The display name field */
    private OptionItem displayNameField;

    /** The check box, for allow/disallow T9 predictive entry field */
    private CheckBoxItem predictiveField;

    /** Whether or not the display name is editable for the acc */
    private boolean displayNameEditable;

    /** The limit of the display name */
    private int displayNameLimit;

    /** The title for profile section */
    private TextItem profileLink;
    
    /** The title for the section holding the website options */
    private TextItem blockedLink;

    /** The title for privacy section */
    private TextItem privacyLink;

    /** The title for the presence choice */
    private TextItem presenceLabel;

    /** The title for the authorization choice */
    private TextItem authorizationLabel;

    /** The title for the picture saving option */
    private TextItem pictureLabel;

    /** The combo box, for setting status */
    private ChoiceGroup     statusChoice;

    /** The combo box, for choosing presence */
    private ChoiceGroup     presenceSelect;

    /** The combo box, for choosing authorization choice */
    private ChoiceGroup     authorizationChoice;
    
   /** The command to leave the screen without saving */
    private MenuOption      backCommand;
    
    /** The command to save changes and go back */
    private MenuOption      saveCommand;
    
    /** The help command */
    private MenuOption      helpCommand;
    
    /** The actual account to which the screen refers */
    private AccountSettings accountSettings;

    /** Open settings screens, one per account */
    private static AccountSettingsScreen[] openScreens = new AccountSettingsScreen[AppController.communityCount];

    /**
     * Creates an instance of AccountSettingsScreen for the given community
     *
     * @param accIndex the community affected
     */
    public AccountSettingsScreen(final int accIndex) {
        super(accIndex, new SoftKeys(new MenuOption(Strings.get(accIndex, Strings.SAVE),
                                                    new ItemCommand("SAVE")), null));
        
        backCommand = new MenuOption(Strings.get(accIndex, Strings.BACK),
                                     new ItemCommand("BACK"));
        saveCommand = new MenuOption(Strings.get(accIndex, Strings.SAVE),
                                        new ItemCommand("SAVE"));
        helpCommand = new MenuOption(Strings.get(accIndex, Strings.HELP),
                                        new ItemCommand("HELP"));
        softKeys = new SoftKeys(saveCommand, backCommand);

        headerBar.setItems(new Widget[]{(headerEnabled ? new HeaderItem(accIndex) : null),
            new TitleBar(accIndex, Strings.get(accIndex, Strings.ACCOUNT_SETTINGS_TITLE))});

        AppController aplication = AppController.getInstance();
        accountSettings = AppController.getAccountSettings(accIndex);
        

        // Display name
        displayNameLimit = ConfigurationManager.getInstance().getInt(accIndex, "displayNameCapacity", DEFAULT_DISPLAY_NAME_LIMIT);
        displayNameEditable = ConfigurationManager.getInstance().getBoolean(accIndex, "enableEditDisplayName", true);
        if (displayNameEditable) {
            displayNameField = new OptionItem(accIndex, 0, displayNameLimit, "",
                Strings.get(accIndex, Strings.DISPLAY_NAME) + ":",
                Strings.get(accIndex, Strings.DISPLAY_NAME_HINT), 0);

            // get the user's display name
            String displayName = AppController.getSession(accIndex).getUser().getDisplayName();
            if (!displayName.equals("")) {
                displayNameField.setText(displayName);
            } else {
                displayNameField.setText(AppController.getSession(accIndex).getUser().getUserId());
            }
        }

        // status checkbox
        boolean includeStatusMessage = accountSettings.isStatusMessageIncluded();
        statusField = new CheckBoxItem(accIndex, includeStatusMessage, Strings.get(accIndex, Strings.STATUS_MESSAGE_OPTION));

        // Whether to display predictive entry field
        if (!ConfigurationManager.getInstance().getBoolean("mandatoryT9", false)) {
            predictiveField = new CheckBoxItem(accIndex, TextInputBase.isT9Enabled(), Strings.get(accIndex, Strings.PREDICTIVE_TEXT_OPTION));
        }

        // profile section title
        profileLink = createLabel(Strings.get(accIndex, Strings.PROFILE_TITLE));

        // show email checkbox
        boolean isShowEmail = accountSettings.isEmailShown();
        emailField = new CheckBoxItem(accIndex, isShowEmail, Strings.get(accIndex, Strings.SHOW_EMAIL_OPTION));

        // show phone checkbox
        boolean isShowPhone = accountSettings.isPhoneShown();
        phoneField = new CheckBoxItem(accIndex, isShowPhone, Strings.get(accIndex, Strings.SHOW_PHONE_OPTION));

        // show extra field checkbox
        if (accountSettings.hasExtraField()) {
            boolean isShowExtra = accountSettings.isExtraFieldShown();

            extraField = new CheckBoxItem(accIndex, isShowExtra, Strings.get(accIndex, Strings.SHOW_EXTRA_OPTION));
        }

        privacyLink = createLabel(Strings.get(accIndex, Strings.PRIVACY_TITLE));
        
        // status combo box
        ConfigurationManager settingsManager = ConfigurationManager.getInstance();
        statusChoice = new ChoiceGroup(accIndex, 0, settingsManager.getStatusNames(),
                                       aplication.getStatusIndex(), "", true);
        
        blockedLink = createLabel(Strings.get(accIndex, Strings.BLOCKED_TITLE));
        
        // show website checkbox
        websiteField = new CheckBoxItem(accIndex, accountSettings.isWebsiteShown(),
                                        Strings.get(accIndex, Strings.SHOW_WEBSITE_OPTION));

        // show secondary website checkbox
        if (accountSettings.hasSecondaryWebsite()) {
            boolean isShowSecondary = accountSettings.isSecondaryWebsiteShown();
            secondaryField = new CheckBoxItem(accIndex, isShowSecondary, Strings.get(accIndex, Strings.SHOW_SECONDARY_WEBSITE_OPTION));
        }

        boolean avatarEnabled = accountSettings.isStatusMessageSupported();

        boolean showPresenceSelect = ConfigurationManager.getInstance().getBoolean(accIndex, "showPresenceSelect", false);

        if (showPresenceSelect) {
            Vector accounts = AccountList.getEntries(accIndex);
            String[] statusTypes = new String[accounts.size()];
            for (int i = 0; i < statusTypes.length; i++) {
                statusTypes[i] = AccountList.getEntryName(accIndex, i);
            }

            Image[] statusIcons = new Image[statusTypes.length];
            for (int i = 0; i < statusTypes.length; i++) {
                int iid = ((AccountEntry) accounts.elementAt(i)).getIconId();
                ConfigurationManager settings = ConfigurationManager.getInstance();
                String avatar = settings.getStatusIconName(accIndex, iid, true);
                Image statusImage = ResourceLoader.loadImage(accIndex, avatar);
                statusIcons[i] = statusImage;
            }

            int selectionType = ConfigurationManager.getInstance().getInt("SignInDomainSelectionType", 0);

            presenceLabel = createLabel(Strings.get(accIndex, Strings.PRESENCE_TITLE) + ":");
            
            int selectedIndex = settingsManager.getDomainIndex(accIndex, accountSettings.getPresenceDomain());
            
            presenceSelect = new ChoiceGroup(accIndex, selectionType, statusTypes, statusIcons, selectedIndex, "", true);
        }

        if (ConfigurationManager.getInstance().getBoolean(accIndex, "showAskMyAuthorization", false)) {
            // Whether to accept add requests automatically
            String[] authorizationChoices = new String[2];
            authorizationChoices[0] = Strings.get(accIndex, Strings.AUTHORIZATION_AUTOMATIC);
            authorizationChoices[1] = Strings.get(accIndex, Strings.AUTHORIZATION_ASK);
            
            authorizationLabel = createLabel(Strings.get(accIndex, Strings.AUTHORIZATION_TITLE) + ":");
            boolean acceptByDefault = AppController.getSession(accIndex).isAutoAuthorize();
            int selectedIndex2 = acceptByDefault ? 0 : 1;
            authorizationChoice = new ChoiceGroup(accIndex, 2, authorizationChoices, selectedIndex2, "", true);
        }

        // picture saving checkbox
        if (ConfigurationManager.getInstance().getBoolean("enableSavingPictures", false)) {
            pictureLabel = createLabel(Strings.get(accIndex, Strings.PICTURES_TITLE) + ":");
            pictureField = new CheckBoxItem(accIndex, accountSettings.isPictureSavingEnabled(), Strings.get(accIndex, Strings.SAVE_PICTURES_OPTION));
        }

        Vector tmp = new Vector();
        tmp.addElement(displayNameField);
        tmp.addElement(presenceLabel);
        tmp.addElement(presenceSelect);
        tmp.addElement(avatarEnabled ? statusField : null);
        tmp.addElement(predictiveField);
        
        // profile section
        tmp.addElement(profileLink);
        tmp.addElement(emailField);
        tmp.addElement(phoneField);
        tmp.addElement(extraField);

        //privacy section
        tmp.addElement(privacyLink);
        tmp.addElement(statusChoice);
        tmp.addElement(blockedLink);
        tmp.addElement(websiteField);
        tmp.addElement(secondaryField);
        
        tmp.addElement(authorizationLabel);
        tmp.addElement(authorizationChoice);

        tmp.addElement(pictureLabel);
        tmp.addElement(pictureField);
        
        Widget[] options = new Widget[tmp.size()];
        tmp.copyInto(options);
        bodyBar.setItems(options);
        bodyBar.setBackground(new PageBackground(accIndex, 3));

        setActiveWidget(bodyBar);

        panel.layout();

        updateSoftKeys();
    }

    /**
     * Chooses between the help and back commands for the right soft key
     */
    private void updateSoftKeys() {
        if (statusField.hasFocus()
            || (authorizationChoice != null && authorizationChoice.hasFocus())) {
            
            softKeys.rightCommand = helpCommand;
        } else {
            if (softKeys.rightCommand != backCommand
                && (!displayNameEditable || (displayNameField != null
                                             && !displayNameField.isEditing()))) {
                softKeys.rightCommand = backCommand;
            }
        }
    }

    /**
     * Method called when a key is pressed
     */
    public final boolean keyPressed(final int keyCode) {
        boolean consumed = super.keyPressed(keyCode);

        if ((keyCode == -1)
            || (keyCode == -2)) {
            updateSoftKeys();
        }

        if (statusField.hasFocus()
            && (keyCode == -5)
            && statusField.isChecked()) {
            AppController.getInstance().setNextScreen(id, 20);
            AppController.getInstance().applyNextScreen();
        }

        return consumed;
    }

    /**
     * Method called when a key is repeated
     */
    public final boolean keyRepeated(final int keyCode) {
        boolean available = super.keyRepeated(keyCode);
        updateSoftKeys();

        return available;
    }
 
    private TextItem createLabel(String value) {
        TextItem text = LabelFactory.createHeading(id);
        text.setText(value);
        return text;
    }
    
    /**
     * onResult() method handles an user input action - item choice
     */
    public final void onResult(final Object obj) {
        AppController aplication = AppController.getInstance();
        
        if (obj.equals("SAVE")) { //$NON-NLS-1$
            Logger.log("Saving Settings Data...", 5); //$NON-NLS-1$

            if (displayNameField != null) {
                "".equals(displayNameField.getText()); //$NON-NLS-1$
            }
            
            // enable or disable T9 predictive entry
            if (predictiveField != null
                && predictiveField.isChecked() != TextInputBase.isT9Enabled()) {
                TextInputBase.setT9Enabled(predictiveField.isChecked());
            }

            // set the status and update the presence
            aplication.setStatus(statusChoice.getSelectedIndex());
            aplication.updatePresence();
            
            // set values for the options
            accountSettings.setEmailShown(emailField.isChecked());
            accountSettings.setPhoneShown(phoneField.isChecked());
            accountSettings.setWebsiteShown(websiteField.isChecked());
            if (displayNameField != null) {
                accountSettings.setDisplayName(displayNameField.getText());
                AppController.getSession(id).setDisplayName(displayNameField.getText());
            }
            accountSettings.setStatusMessageIncluded(statusField.isChecked());
            
            accountSettings.setStatusMessageIncluded(statusField.isChecked());

            if (accountSettings.hasExtraField()) {
                accountSettings.setExtraFieldShown(extraField.isChecked());
            }
            
            if (accountSettings.hasSecondaryWebsite()) {
                accountSettings.setSecondaryWebsiteShown(secondaryField.isChecked());
            }

            if (id == AppController.ocIndex && authorizationChoice != null) {
                boolean value = authorizationChoice.getSelectedIndex() == 0;

                AppController.getSession(id).setAutoAccept(value);
                AppController.getSession(id).setAutoAuthorize(value);
            }

            if (pictureField != null) {
                accountSettings.setPictureSavingEnabled(pictureField.isChecked());
            }

            if (presenceSelect != null) {
                ConfigurationManager settings;

                settings = ConfigurationManager.getInstance();
                accountSettings.setPresenceDomain(settings.getDomainName(id,
                                                presenceSelect.getSelectedIndex()));
            }
          
            accountSettings.save();
            openScreens[id] = null;
            
            ConversationStore.forAccount(id).setLoaded(false);

            AppController.getInstance().setNextScreen(id, 5);
            AppController.getInstance().applyNextScreen();
            
        } else if (obj.equals("BACK")) { //$NON-NLS-1$
            openScreens[id] = null;
            AppController.getInstance().setNextScreen(id, 5);
            AppController.getInstance().applyNextScreen();
        } else if (obj.equals("HELP")) {
            openScreens[id] = this;

            // Show description of the "status message" choice
            if (statusField.hasFocus()) {
                String heading = Strings.get(id, Strings.STATUS_MESSAGE_HELP);

                AsyncAction.dispatchAction(new UserControllerAction(id, 14, heading));
            } else if (authorizationChoice != null
                       && authorizationChoice.hasFocus()) {

                String heading = Strings.get(id, Strings.AUTHORIZATION_HELP);

                AsyncAction.dispatchAction(new UserControllerAction(id, 14, heading));
            }
        }
    }

    /**
     * Called when screen is shown
     */
    public final void onEnter(final Screen prevScreen,
                              final boolean isBack,
                              final int returnInfo) {

        if (isBack && openScreens[id] != null) {
            AppController manager = AppController.getInstance();
            manager.registerScreen(id, openScreens[id]);
            AppController.getInstance().showScreen(id, 0);
        }
    }

    /** The default limit on the length of the display name */
    private static final int DEFAULT_DISPLAY_NAME_LIMIT = 64;
}
