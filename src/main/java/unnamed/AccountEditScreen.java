/*
 * Builds a per-community settings form from the community's CommunityController and ConfigManager,
 * showing only the rows that configuration and account flags enable, and writes the edited values
 * back on Save. The constructor creates every field and section label, arranges them in one child
 * array, and then calls updateCommands. updateCommands, canSelect, canShow and onClick switch the
 * right softkey between Back and Help, and the left one between Save and the contact menu,
 * depending on whether autoSignInField or authorizationSelector reports isHidden. onCommand
 * handles SAVE, BACK, HELP and OK. The static instances array keeps one screen per community: HELP
 * parks this screen there, onEnter restores it on the next forward entry, and SAVE and BACK clear
 * the slot.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The account edit screen.
 */

public final class AccountEditScreen 
    extends BaseListScreen 
    implements
    Callback
{
    /**
     * Maximum length passed to the display name item, read from the community setting
     * "displayNameCapacity" with 64 as the default.
     */
    private int displayNameCapacity;
    
    /**
     * Always created, but placed in the layout only when the password is saved. updateCommands,
     * canSelect, onClick and the save path all read it without a null check, so it must stay
     * non-null.
     */
    private CheckItem autoSignInField;
    private CheckItem notifyOnMessageField;
    private CheckItem notifyOnlineField;
    private CheckItem showOfflineField;
    /**
     * Created only when isNudgeEnabled is true at construction. The save path checks the same flag
     * again before reading it.
     */
    private CheckItem nudgeVibrationField;
    private CheckItem groupsModeField;

    /**
     * Created only when both "enableSavingPictures" and "enableReceiveIMPicture" are set. On save
     * its value goes to setPendingAction, behind a null check.
     */
    private CheckItem pictureSavingField;
    /**
     * Created only when "enableAutoStart" is set. The save path skips it when it is null.
     */
    private CheckItem autoStartField;
    
    /**
     * Null when display name editing is disabled. The save path and canSelect test for null, but
     * the OK branch of onCommand does not.
     */
    private ContactListItem displayNameEdit;
    /**
     * Used by updateCommands: when false, the display name item never holds the right softkey away
     * from Back.
     */
    private boolean displayNameEditable;
    
    //section labels
    private WrappedTextView signInMenu;
    private WrappedTextView contactListMenu;
    private WrappedTextView alertMenu;
    private WrappedTextView presenceMenu;
    private WrappedTextView authorizationMenu;  
    private WrappedTextView pictureMenu;
    
    /**
     * The initial index comes from controller.getAlertVolume(), and the selected index is written
     * back with setAlertVolume. The volume is therefore an index into getAlertVolumeNames.
     */
    private ChoiceItem alertVolumeSelector;
    /**
     * Stays null unless "showPresenceSelect" is set. The save path writes the status only when it
     * exists.
     */
    private ChoiceItem presenceSelector;
    /**
     * Stays null unless "showAskMyAuthorization" is set. Index 0 means authorization required and
     * index 1 means not required.
     */
    private ChoiceItem authorizationSelector;

    private MenuEntry backCommand;
    private MenuEntry okCommand;
    private MenuEntry helpCommand;
    /**
     * Created only in QWERTY mode. canSelect picks it only when isQwertyEnabled is true, so the
     * null is never installed.
     */
    private MenuEntry menuCommand;
    
    /**
     * Prefills most fields and receives their values on save, after which it is persisted as a
     * whole by RmsManager.save.
     */
    private CommunityController accountSettings;

    /**
     * Indexed by the community screen id, so every id used must be below
     * AppController2.communityCount.
     */
    private static AccountEditScreen[] instances =
        new AccountEditScreen[ AppController2.communityCount ];

    public AccountEditScreen( int s ) {
        // The bar passed to the superclass holds only Save. It is replaced by the Save/Back bar
        // before the first refresh.
        super( s, new SoftkeyBar(
            new MenuEntry(
                Strings.get( s, Strings.SAVE ), new CommandTask( CommandTask.SAVE_TOKEN ) ),
            null ) );
        
        backCommand = new MenuEntry(
            Strings.get( s, Strings.BACK ), new CommandTask( "BACK" ) );

        okCommand = new MenuEntry(
            Strings.get( s, Strings.SAVE ), new CommandTask( CommandTask.SAVE_TOKEN ) );

        helpCommand = new MenuEntry( Strings.get( s, Strings.HELP ), new CommandTask( "HELP" ) );
        
        if( InputConfig.isQwertyEnabled() ) {
            ContactMenu contactMenu;
            
            contactMenu = new ContactMenu( 31, s );
            contactMenu.setSignedIn( true );
    
            menuCommand = new MenuEntry( Strings.get( s, Strings.MENU ), contactMenu );
        }
        
        // This replaces the bar set in super; refresh then shows the new softkeys.
        panel = new SoftkeyBar( okCommand, backCommand );
           
        refresh();

        // The header item is added only when displayHeaderBar is set. Otherwise a null entry is
        // passed in its place.
        super.headerLeft.setChildren( new Widget[]{
            displayHeaderBar ? new HeaderItem( s ) : null,
            new TitleBar2( s, Strings.get( s, Strings.ACCOUNT_SETTINGS_TITLE ) )
        });
                    
        AppController2 controller;
        
        controller = AppController2.getInstance();
                
        // Must be assigned before the fields below read their initial values from it.
        accountSettings = AppController2.getCommunityState( s );
                
        displayNameCapacity = ConfigManager.getInstance()
            .getCommunityInt( s, "displayNameCapacity", 64 );

        displayNameEditable = ConfigManager.getInstance()
            .getCommunityBoolean( s, "enableEditDisplayName", true );
        
        if( displayNameEditable ) {
            
            displayNameEdit = new ContactListItem( s, 0, displayNameCapacity, "",
                new StringBuffer()
                    .append( Strings.get( s, Strings.DISPLAY_NAME ) )
                    .append( ":" )
                    .toString(), Strings.get( s, Strings.DISPLAY_NAME_PROMPT ), 0 );

            // An empty display name falls back to getDefaultName. equals is called on the returned
            // name, so getDisplayName must not return null.
            String displayName = AppController2.getCommunityData( s ).getAccountInfo().getDisplayName();
            
            if( !displayName.equals( "" ) ) {
                displayNameEdit.setTitle( displayName );
            } else {
                
                displayNameEdit.setTitle( 
                    AppController2.getCommunityData( s ).getAccountInfo().getDefaultName() );
            }
        }

        autoSignInField = new CheckItem( s,
            accountSettings.isAutoSignIn(),
            Strings.get( s, Strings.AUTO_SIGN_IN ) );

        // addMenu only builds a label. The on-screen order is set by the child array further down,
        // not by the order in which labels are created.
        signInMenu = addMenu( Strings.get( s, Strings.SIGN_IN_OPTIONS ) );

        notifyOnMessageField = new CheckItem( s,
            accountSettings.isNotifyOnMessage(),
            Strings.get( s, Strings.NOTIFY_ON_MESSAGE ) );
                
        notifyOnlineField = new CheckItem( s,
            accountSettings.isNotifyOnline(),
            Strings.get( s, Strings.NOTIFY_ONLINE ) );        
                
        if( accountSettings.isNudgeEnabled() )
            nudgeVibrationField = new CheckItem( s,
                accountSettings.isVibrateOnNudge(),
                Strings.get( s, Strings.NUDGE_VIBRATION ) );        
          
        alertMenu = addMenu( Strings.get( s, Strings.ALERT_OPTIONS ) );
                
        alertVolumeSelector = new ChoiceItem( s,
            ConfigManager.getInstance().getAlertVolumeNames(),
            controller.getAlertVolume(),
            "", true
        );
        
        contactListMenu = addMenu( Strings.get( s, Strings.CONTACT_LIST_OPTIONS ) );
        
        showOfflineField = new CheckItem( s,
            accountSettings.isShowOfflineContacts(),
            Strings.get( s, Strings.SHOW_OFFLINE ) );
       
        // Created only with group handling. The save path repeats the isHandleGroups() test
        // before reading it.
        if( accountSettings.isHandleGroups() ) {
            groupsModeField = new CheckItem( s,
                accountSettings.isGroupsMode(),
                Strings.get( s, Strings.GROUPS_MODE ) );
            
        }
        
        // Decides whether autoSignInField appears in the layout. The field exists either way.
        boolean remPass = accountSettings.isSavePassword();
 
        //presence
        if( ConfigManager.getInstance()
            .getCommunityBoolean( s, "showPresenceSelect", false ) ) {
            
            // Names and images are built in parallel by position. The text comes from
            // getProfileItemText(i), and the image from the id of the i-th Command2 in the same
            // vector.
            Vector statusItems = ContactMenu.getStatusItems( s );
            String[] statusNames = new String[ statusItems.size() ];

            for( int i = 0; i < statusNames.length; ++i ) {
                statusNames[ i ] = ContactMenu.getProfileItemText( s, i );
            }
            
            Image[] images= new Image[ statusNames.length ];
            
            for( int i = 0; i < statusNames.length; i++ ) {
                int statusId = (( Command2 )statusItems.elementAt( i ) ).getId();
                images[i] = UiStyle.loadImageAt( s,
                    ConfigManager.getInstance().getStatusImage( s, statusId, true ) );
            }
            
            // Read from the global setting "SignInDomainSelectionType" (default 0) and passed
            // unchanged to the ChoiceItem.
            int presenceId = ConfigManager.getInstance().getInt( "SignInDomainSelectionType", 0 );
            
            presenceMenu = addMenu(
                new StringBuffer()
                    .append( Strings.get( s, Strings.PRESENCE ) )
                    .append( ":" )
                    .toString() );
            
            // The initial index comes from getStatusIndexOf. On save, getStatusId maps the
            // chosen index back, so the two must stay inverse.
            presenceSelector = new ChoiceItem( s, presenceId, statusNames,
                images, ConfigManager.getStatusIndexOf( s, accountSettings.getStatusIndex() ),
                "", true
            );
        }
                    
        if( ConfigManager.getInstance().getCommunityBoolean( s, "showAskMyAuthorization", false ) ) {

            // The order matters: the save path treats index 0 as "required".
            String[] items = new String[ 2 ];
            
            items[ 0 ] = Strings.get( s, Strings.AUTHORIZATION_REQUIRED );
            
            items[ 1 ] = Strings.get( s, Strings.AUTHORIZATION_NOT_REQUIRED );

            authorizationMenu = addMenu(
                new StringBuffer()
                    .append( Strings.get( s, Strings.AUTHORIZATION ) )
                    .append( ":" )
                    .toString() );

            int index;
            
            // For example, when authorization is currently required the selector starts at index
            // 0. Saving with index 0 then sets authFlag to true.
            index = ( AppController2.getCommunityData( s ).isAuthorizationRequired() ) ? 0 : 1;
            
            authorizationSelector = new ChoiceItem( s,
                items, index, "", true
            );
        }
        
        // DISPLAY SAVE DOWNLOADED PICTURES OPTION
        boolean receivePictures = ConfigManager.getInstance().getCommunityBoolean( s, "enableReceiveIMPicture", false );
        
        // Both the global and the community flag must be true for the picture section to exist.
        if( ConfigManager.getInstance().getBoolean( "enableSavingPictures", false ) & receivePictures )
        {
            pictureMenu = addMenu(
                new StringBuffer()
                    .append( Strings.get( s, Strings.PICTURE_OPTIONS ) )
                    .append( ":" )
                    .toString() );
            
        pictureSavingField = new CheckItem( s, 
            accountSettings.isPendingAction(), 
            Strings.get( s, Strings.SAVE_PICTURES ));
        
        }

        //auto start
        if( ConfigManager.getInstance().getBoolean( "enableAutoStart", false ) )
        autoStartField = new CheckItem( s, controller.getAutoStart(),
            Strings.get( s, Strings.AUTO_START ) );
        
        // Fields that were not created are passed as null entries. Section order is decided here.
        super.headerRight.setChildren( new Widget[] {
            displayNameEdit,
            
            presenceMenu,
            presenceSelector,

            remPass ? autoSignInField : null,

            signInMenu,
            notifyOnMessageField,
            notifyOnlineField,
            nudgeVibrationField,

            alertMenu,
            alertVolumeSelector,

            contactListMenu,
            showOfflineField,
            groupsModeField,
            
            authorizationMenu,
            authorizationSelector,
            
            pictureMenu,
            pictureSavingField,

            autoStartField
        });
        
        // The backdrop is appended after the rows, so it is the last child of the right header.
        super.headerRight.addChild( new ScreenBackdrop( s, 3 ) );
        
        // The right header is made the active child before layout, so the first layout pass
        // already treats it as active.
        setActiveChild( super.headerRight );
        
        rootGroup.layout();
        
        // Needs autoSignInField, so it must run after all fields exist.
        updateCommands();
    }

    /**
     * When neither autoSignInField nor an existing authorizationSelector is hidden, the right
     * softkey becomes Back, unless it is already Back or an editable display name item reports
     * hasMore. In that case it is left as is. If either one is hidden, Help is set, and HELP in
     * onCommand then shows the text for whichever one is hidden.
     */
    private void updateCommands() {
        
        if( !autoSignInField.isHidden() && ( authorizationSelector == null || !authorizationSelector.isHidden() ) ) {
            
            if( this.panel.getRightCommand() != backCommand
                && ( !displayNameEditable 
                || displayNameEdit != null 
                && !displayNameEdit.hasMore() ) ) {
                
                this.panel.setRightCommand( backCommand );
            }
        } else {
            this.panel.setRightCommand( helpCommand );
        }
        this.refresh();
    }

    /**
     * Returns a new text box labelled with the title. It is not attached anywhere until the
     * constructor places it in the child array.
     */
    private WrappedTextView addMenu( String title ) {
        
    WrappedTextView menu = LabeledTextItem.createTextBox( screenId );

        menu.setText( title );

        return menu;
    }

    /**
     * The super call runs first, so the checks below see the state after the key was handled. The
     * return value is always super's result.
     */
    public final boolean canSelect( int keyCode ) {
 
        boolean consumed = super.canSelect( keyCode );
        
        // up / down keys
        if( keyCode == -1 || keyCode == -2 ) {
            // Up and down keys can change what is hidden, so the softkeys are recomputed.
            updateCommands();
        }
        
        if( autoSignInField.isHidden() ) {
            
            // The checked state is read after super.canSelect, so it reflects a toggle made by
            // this same fire or enter key.
            if( ( keyCode == -5 || keyCode == 10 ) 
                && autoSignInField.isChecked() ) {
                
                AppController2.getInstance().showScreen( this.screenId, 20 );
                AppController2.getInstance().returnToHome();
            }
        }
 
        // The left key becomes the contact menu only in QWERTY landscape, the only case where
        // menuCommand is created. Otherwise it is Save.
        panel.setLeftCommand( displayNameEdit != null
            && displayNameEdit.hasMore() 
            && InputConfig.isQwertyEnabled() 
            ? menuCommand : okCommand );
 
        return consumed;
    }  
 
    /**
     * Recomputes the softkeys after the superclass has handled the key.
     */
    public final boolean canShow( int keyCode ) {
 
        boolean consumed = super.canShow( keyCode );
        
        updateCommands();
 
        return consumed;
    }
     
    public final void onCommand( Object command ) {
        
        AppController2 controller;
        
        controller = AppController2.getInstance();
        
        // Commands are compared with equals on the received object, so a null command is not
        // expected.
        if( command.equals( CommandTask.SAVE_TOKEN ) ) {

            String displayName = ( displayNameEdit != null ) ? displayNameEdit.getTitle() : "";
              
            if( "".equals( displayName ) ) {
            }
             
            // Controller-level settings (alert volume, auto start) are stored by
            // controller.saveSettings. Community settings are stored later by RmsManager.save.
            controller.setAlertVolume( alertVolumeSelector.getSelectedIndex() );

            // applyAutoStart runs only when the checkbox differs from the current setting, and
            // only after setAutoStart has stored the new value.
            if ( autoStartField != null && 
                controller.getAutoStart() !=
                autoStartField.isChecked() ) {
                
                controller.setAutoStart( autoStartField.isChecked() );
                controller.applyAutoStart();    
            }
            
            controller.saveSettings();
            
            accountSettings
                .setNotifyOnMessage( notifyOnMessageField.isChecked() );
            accountSettings
                .setNotifyOnline( notifyOnlineField.isChecked() );
            accountSettings
                .setShowOfflineContacts( showOfflineField.isChecked() );

            // Only a title that differs from the stored display name is passed on. An unchanged
            // title makes neither call.
            if( displayNameEdit != null ) {
                String newDisplayName = 
                    ( displayNameEdit != null ) ? displayNameEdit.getTitle() : "";
                
                if( !newDisplayName.equals( AppController2.getInstance().getCommunityData( this.screenId )
                    .getAccountInfo().getDisplayName() ) ) {
                    
                    accountSettings.setStatusMessage( displayNameEdit.getTitle() );
                
                    AppController2.getCommunityData( this.screenId )
                        .leaveCommunity( displayNameEdit.getTitle() );
                }
            }
                    
            accountSettings.setAutoSignIn( autoSignInField.isChecked() );
                
            accountSettings.setAutoSignIn( autoSignInField.isChecked() );
          
            // Relies on isNudgeEnabled giving the same answer as at construction, since
            // nudgeVibrationField exists only in that case.
            if( accountSettings.isNudgeEnabled() ) {            
                accountSettings.setVibrateOnNudge( nudgeVibrationField.isChecked() );  
            }
            
            if( accountSettings.isHandleGroups() ) {            
                accountSettings.setGroupsMode( groupsModeField.isChecked() );
            }
            
            // The flag is read again from configuration. authorizationSelector exists only if the
            // flag was true when the screen was built.
            boolean showAskMyAuthorization = ConfigManager.getInstance()
                .getCommunityBoolean( this.screenId, 
                    "showAskMyAuthorization", false );

            if( showAskMyAuthorization ) {
                
                // Index 0 ("required") becomes true, and that value is written both as the
                // required setting and as the auth flag.
                final boolean authFlag = authorizationSelector.getSelectedIndex() == 0;
                
                AppController2.getCommunityData( screenId ).setAuthRequired( authFlag );
                
                AppController2.getCommunityData( screenId ).setAuthFlag( authFlag );
            }
            
            if( pictureSavingField != null ) {            
                accountSettings.setPendingAction( pictureSavingField.isChecked() );
            }
            
            if( presenceSelector != null ) {
                accountSettings.setStatusIndex( ConfigManager.getInstance()
                    .getStatusId( this.screenId, presenceSelector.getSelectedIndex() ) );
            }

            CommunityController settings;
            
            settings = accountSettings;
            
            // If storing fails, the screen stays open so the edits are kept and can be saved again.
            try {
                
                RmsManager.save( settings );        
            } catch( Exception ex ) {
                return;
            }

            // As on BACK, a copy kept by HELP must not come back on a later forward entry.
            instances[ screenId ] = null;

            // The call log screen of the same community is asked to refresh before the home screen
            // is shown.
            CallLogScreen.getInstance( this.screenId ).requestRefresh( false );
 
            AppController2.getInstance().showScreen( this.screenId, 5 );           
            AppController2.getInstance().returnToHome();
        } else if( command.equals( "BACK" ) ) {
            
            // BACK writes nothing. Edits in the fields are simply discarded together with the
            // parked instance.
            instances[ screenId ] = null;
            
            AppController2.getInstance().showScreen( this.screenId, 5 );           
            AppController2.getInstance().returnToHome();
        } else if( command.equals( "HELP" ) ) {
            
            // The screen is parked before the help action runs, so onEnter can restore it with its
            // unsaved edits. If neither field is hidden, no help is shown but the screen is still
            // parked.
            AccountEditScreen.instances[ this.screenId ] = this;
            
            if( autoSignInField.isHidden() ) {
                UiAction.runAction( new ActionTask( this.screenId, 14,
                    Strings.get( this.screenId, Strings.AUTO_SIGN_IN_HELP ) ) ); 
            } else if( authorizationSelector != null && authorizationSelector.isHidden() ) {
                UiAction.runAction( new ActionTask( this.screenId, 14,
                    Strings.get( this.screenId, Strings.AUTHORIZATION_HELP ) ) ); 
            }
        } else if( command.equals( CommandTask.OK_TOKEN ) ) {
            // The current display must be a ChoiceDialog. Its text is read before
            // restoreMainScreen and then set on the display name item, which must exist here.
            final ChoiceDialog popup = ( ChoiceDialog )MainCanvas.getInstance().getCurrentDisplay();
            
            final String value = popup.getText();
            
            MainCanvas.getInstance().restoreMainScreen();
            
            displayNameEdit.setUsername( value );
        }
    }
    
    /**
     * On a forward entry with a parked screen for this community, that screen is registered and
     * shown if current. The slot is not cleared here; it stays until SAVE or BACK.
     */
    public final void onEnter( UserInterface from, boolean forward, int enterType ) {

        if( forward && AccountEditScreen.instances[ this.screenId ] != null ) {

            AccountEditScreen editScreen = AccountEditScreen.instances[ this.screenId ];
            
            AppController2.getInstance().setScreen( this.screenId, editScreen );
            
            AppController2.getInstance()
                .showIfCurrent( this.screenId, 0 );
        }        
    }
    
    /**
     * The checked state is captured before super.onClick so a change from unchecked to checked can
     * be detected. Example: a tap turns auto sign-in on while the field is hidden, so screen 20 is
     * shown; a tap that turns it off does nothing extra. Always returns true.
     */
    public final boolean onClick( int x, int y, int width, int height ) {
        
        final boolean checked = autoSignInField.isChecked();
        
        super.onClick( x, y, width, height );

        if( autoSignInField.isHidden() ) {

            if( autoSignInField.isChecked() && !checked ) {
            
                AppController2.getInstance().showScreen( this.screenId, 20 );
                AppController2.getInstance()
                    .showIfCurrent( this.screenId, 0 );
             }
            
            // While the auto sign-in field is hidden the right softkey is Help; otherwise it is
            // switched back to Back.
            panel.setRightCommand( helpCommand );
        } else if( panel.getRightCommand() != backCommand ) {
                
            panel.setRightCommand( backCommand );
        }
        
        return true;
   }   
}
