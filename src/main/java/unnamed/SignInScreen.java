package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import ui.Main;

/**
 * Screen on which the user enters the username, the password and the sign-in options.
 */
public final class SignInScreen extends BaseListScreen implements Callback {

  /**
   * Per application, set when an automatic sign-in has been performed.
   */
  private static boolean autoSignInDone[] = new boolean[AppController2.communityCount];

  /**
   * The username field will have a max length of usernameCapacity
   */
  private int usernameCapacity;

  /**
   * The password field will have a max length of passwordCapacity
   */
  private int passwordCapacity;

  /**
   * Text field that holds the username
   */
  private ContactListItem usernameField;

  /**
   * Text field that holds the password
   */
  private ContactListItem passwordField;

  /**
   * ChoiceItem for choosing the domain of the sign in field
   */
  private ChoiceItem domainChoice;

  /**
   * Choice field for presence during sign-in screen
   */
  private ChoiceItem presenceChoice;

  /**
   * String array of the domains supported by the application, stored in
   *   order of precedence
   */
  private String[] domains;

  /**
   * This variable is used to keep track of the username field before any of the keys it pressed
   */
  private String lastUsername = "";

  /**
   * This variable is used to keep track of the domain before the domain choice has changed
   */
  private int selectedDomain;

  /**
   * First save option check box (field id 0)
   */
  private CheckItem rememberUsername;

  /**
   * Second save option check box (field id 1), which requires the first one
   */
  private CheckItem rememberPassword;

  /**
   * CheckBox item used to record if the TOU container is active and if the user has
   * checked if off
   */
  private CheckItem touCheckbox;

  /**
   * Link item that opens the terms of use
   */
  private IconBarItem touLink;

  /**
   * boolean defining whether the to display the choice listing of valid domains
   */
  private boolean displayDomains;

  private boolean touAccepted;

  /**
   * Sign-in command of this screen's application.
   */
  private MenuEntry signInCommand;
  private MenuEntry cancelCommand;
  private MenuEntry secondaryCommand;

  /**
   * Community settings object that relates with this sign in screen for sign in information
   */
  private CommunityController accountSettings;

  /**
   * Create a sign-in screen.
   *
   * @param id the application id
   */
  public SignInScreen(int id) {
    this(id, false, false);
  }

  /**
   * Creates a sign-in screen.
   * @param logins the application id
   * @param isUserAccepted indicates the user has accepted the TOU
   * @param isPWSaved when true the stored password is filled in
   */
  public SignInScreen(int logins, boolean isUserAccepted, boolean isPWSaved) {
    super(logins, new SoftkeyBar(new MenuEntry(Strings.get(logins, Strings.CANCEL), new MessageEvent(0)), null));

    AppController2.getInstance();
    accountSettings = AppController2.getCommunityState(appId);
    if (InputConfig.isQwertyEnabled()) {
      secondaryCommand = new MenuEntry(Strings.get(logins, Strings.SECONDARY_COMMAND), new ContactMenu(3, logins));
      ((ContactMenu) secondaryCommand.getScreen()).setActive(true);
    }
    touAccepted = isUserAccepted;

    signInCommand = new MenuEntry(Strings.get(logins, Strings.SIGN_IN), new CommandTask("SIGNIN"));

    cancelCommand = new MenuEntry(Strings.get(logins, Strings.CANCEL), new ActionTask(logins, 73));

    //Create CommandBar
    panel = new SoftkeyBar(signInCommand, cancelCommand);
    if (panel != null) {
      footer.setWidgets(new Widget[] {panel.getWidget()});
      SoftkeyBar.layoutLabels();
    }

    //Apply fieldLength fom settings
    usernameCapacity = ConfigManager.getInstance().getCommunityInt(logins, "usernameCapacity", 64);
    passwordCapacity = ConfigManager.getInstance().getCommunityInt(logins, "passwordCapacity", 20);

    //apply widget layouts to our top scroller
    header.setWidgets(new Widget[] {
      showHeader ? (new HeaderItem(logins)) : null,
      signedIn ? AppController2.getInstance().getCarousel() : AppController2.getInstance().getCarouselOverlay()
    });

    //now add the username field
    usernameField = new ContactListItem(logins, 262144, usernameCapacity, "", Strings.get(logins, Strings.USERNAME) + ":", Strings.get(logins, Strings.USERNAME_TITLE), InputConfig.displayMode);
    // handleEvent rechecks for a changed username on source id 2.
    usernameField.setTimestamp(2L);
    usernameField.setListener(this);

    // add the password field, masked if configured
    if (ConfigManager.getInstance().getCommunityBoolean(logins, "maskPassword", true)) {
      // The two branches differ only in the constraint flag passed for the field.
      passwordField = new ContactListItem(logins, 65536, passwordCapacity, "", Strings.get(logins, Strings.PASSWORD) + ":", Strings.get(logins, Strings.PASSWORD_TITLE), InputConfig.fixedPointScale);
    }
    else {
      passwordField = new ContactListItem(logins, 262144, passwordCapacity, "", Strings.get(logins, Strings.PASSWORD) + ":", Strings.get(logins, Strings.PASSWORD_TITLE), InputConfig.fixedPointScale);
    }

    rememberUsername = new CheckItem(logins, false, Strings.get(logins, Strings.REMEMBER_USERNAME));
    rememberUsername.setTimestamp(0L);
    rememberUsername.setListener(this);

    rememberPassword = new CheckItem(logins, false, Strings.get(logins, Strings.REMEMBER_PASSWORD));
    rememberPassword.setTimestamp(1L);
    rememberPassword.setListener(this);

    // TOU
    boolean showTOU = ConfigManager.getInstance().getCommunityBoolean(logins, "loginScreenTOU", false);
    AppController2.getInstance();
    boolean canLoginSeamlessly = AppController2.getCommunityState(logins).canLoginSeamlessly();
    // Checked before the stored login name is written into the username field below.
    if (showTOU && (!canLoginSeamlessly || "".equals(usernameField.getTitle()))) {
      touCheckbox = new CheckItem(logins, touAccepted, Strings.get(logins, Strings.ACCEPT_TOU));
      touLink = new IconBarItem(logins, Strings.get(logins, Strings.TOU_LINK), null, 32);
      touLink.setFocused(true);
    }
    else {
      touCheckbox = null;
      touLink = null;
    }

    // create the domains field
    domains = accountSettings.captureCredentials();
    // get the domain selection type
    int nDomainSelectType = ConfigManager.getInstance().getInt("SignInDomainSelectionType", 0);
    // get whether or not to display the domain choice field
    displayDomains = ConfigManager.getInstance().getCommunityBoolean(logins, "displayDomainsField", false);
    // domainChoice exists only when domains is non-null and displayDomains is set; later uses test
    // the same pair.
    if (domains != null && displayDomains) {
      domainChoice = new ChoiceItem(logins, new CommandTask("DOMAIN_CHANGED"), nDomainSelectType, domains, 0, Strings.get(logins, Strings.DOMAIN), false);
    }

    // Configure the presence list
    if (ConfigManager.getInstance().getCommunityBoolean(logins, "showPresenceSelect", false)) {
      //Create choice strings
      Vector presenceSettings = ContactMenu.getStatusItems(logins);
      // Choice index x, its name and its icon all come from element x of the status list, so the
      // three stay aligned.
      String[] presenceChoices = new String[presenceSettings.size()];
      for (int x = 0; x < presenceChoices.length; x++) {
        presenceChoices[x] = ContactMenu.getProfileItemText(logins, x);
      }
      //Create icons
      Image[] icons = new Image[presenceChoices.length];
      for (int x = 0; x < presenceChoices.length; x++) {
        int statusIndex = ((Command2) presenceSettings.elementAt(x)).getStatus();
        icons[x] = UiStyle.loadImageAt(logins,
            ConfigManager.getInstance().getStatusImage(logins, statusIndex, true));
      }
      // select the presence according to the current account state
      AppController2.getInstance();
      // Maps the account status to a choice index; toPresenceStatus maps a choice index back.
      int defaultPresence = ConfigManager.getStatusIndexOf(appId,
          AppController2.getCommunityState(logins).getStatusIndex());
      presenceChoice = new ChoiceItem(logins, nDomainSelectType, presenceChoices, icons, defaultPresence, Strings.get(logins, Strings.PRESENCE) + ":", false);
    }

    // fill in the stored login name, without a domain that the domain choice shows
    if (domains != null && displayDomains) {
      String loginName = accountSettings.getLoginName();
      if (domains != null && loginName.indexOf("@") != -1 && displayDomains) {
        domainChoice.setSelectedIndex(findDomainIndex());
        if (findDomainIndex() != domains.length - 1) {
          loginName = loginName.substring(0, loginName.indexOf("@"));
        }
      }
      usernameField.setTitle(loginName);
    }
    else {
      usernameField.setTitle(accountSettings.getLoginName());
    }

    if (isPWSaved || accountSettings.isSavePassword()) {
      passwordField.setTitle(accountSettings.getPassword());
    }
    else {
      passwordField.setTitle("");
    }

    if (accountSettings.isSavePassword()) {
      rememberUsername.setChecked(true);
    }
    if (accountSettings.isAutoSignIn()) {
      rememberPassword.setChecked(true);
    }

    //select appropriate domain if it does not match the loaded address
    if (domains != null && displayDomains) {
      // An empty username always starts on the first domain, overriding the selection made above.
      if (usernameField.getTitle().equals("")) {
        domainChoice.setSelectedIndex(0);
      }
      else {
        //Synchronize domainChoice value depending on loginName provided.
        domainChoice.setSelectedIndex(findDomainIndex());
      }
    }

    //apply widget layouts to our center scroller
    content.setWidgets(new Widget[] {
      domainChoice,
      usernameField,
      passwordField,
      presenceChoice,
      touLink,
      touCheckbox,
      rememberUsername,
      rememberPassword
    });

    //add a background
    content.setBackground(new ScreenBackdrop(logins, 0x03));
  }

  /**
   * Handles a key press on the focused item of this sign in screen.
   * @param command the key code
   */
  public final boolean canSelect(int command) {
    // lastUsername keeps the text from before editing began, so a change is detected against it
    // once the field has focus.
    if (!usernameField.isHidden()) {
      lastUsername = usernameField.getTitle();
    }

    //if the domain choice needs to be processed first
    if ((command == -5 || command == 10) && domains != null && displayDomains && domainChoice.isHidden()) {
      // Taken before super.onCommand can change the selection, so DOMAIN_CHANGED compares the old
      // index with the new one.
      selectedDomain = domainChoice.getSelectedIndex();
    }

    boolean parentHandled = super.canSelect(command);

    boolean warnSave = ConfigManager.getInstance().getCommunityBoolean(appId, "warningSavePassword", false);

    // Only the first matching branch runs for a key press.
    if ((command == -5 || command == 10) && rememberUsername.isHidden() && rememberUsername.isChecked() && warnSave) {
      AppController2.getInstance().showScreen(appId, 19);
      AppController2.getInstance().returnToHome();
    }
    else if ((command == -5 || command == 10) && rememberUsername.isHidden() && !rememberUsername.isChecked()) {
      // Unchecking the first save option also unchecks the second, which cannot stay checked
      // alone.
      rememberPassword.setChecked(false);
    }
    else if ((command == -5 || command == 10) && rememberPassword.isHidden() && rememberPassword.isChecked()) {
      //Checking the second box also checks the first one, with a warning if configured
      boolean needToWarn = true;
      if (!warnSave) {
        needToWarn = false;
      }

      rememberUsername.setChecked(true);
      if (needToWarn) {
        AppController2.getInstance().showScreen(appId, 20);
        AppController2.getInstance().returnToHome();
      }
    }
    else if ((command == -5 || command == 10) && touCheckbox != null && touCheckbox.isHidden() && !touCheckbox.isChecked()) {
      AppController2.getInstance();
      AppController2.getCommunityState(appId).clearDirty();
    }
    else if ((command == -5 || command == 10) && touLink != null && touLink.isHidden()) {
      AppController2.getInstance();
      CommunityController UDBobject = AppController2.getCommunityState(appId);
      int presence = UDBobject.getStatusIndex();
      if (presenceChoice != null) {
        presence = toPresenceStatus(presenceChoice.getSelectedIndex());
      }
      // Credentials are stored before screen 3 is shown so they survive the round trip back to
      // this screen.
      UDBobject.setCredentials(usernameField.getTitle().trim() + getDomainSuffix(), passwordField.getTitle().trim(), rememberUsername.isChecked(), rememberPassword.isChecked(), presence);
      //Show screen 3 and come back to the sign-in screen afterwards
      Hashtable stateChange = new Hashtable();
      stateChange.put("backToSignInScreen", new Boolean(true));
      AppController2.getInstance().replaceScreen(appId, 3, stateChange);

      //refresh if this application's screen is the current one
      if (appId == ((UserInterface) MainCanvas.getInstance().getCurrentScreen()).appId) {
        AppController2.getInstance().returnToHome();
      }
    }

    //this will check if the username has changed in the middle of the login
    if (usernameField.isHidden() && !Main.equalsIgnoreCase(lastUsername, usernameField.getTitle())) {
      clearCredentials();
    }

    //offer the secondary command while a text field is being edited
    panel.setLeft((usernameField.hasMore() && appId != AppController2.ocIndex || passwordField.hasMore()) && InputConfig.isQwertyEnabled() ? secondaryCommand : signInCommand);
    return parentHandled;
  }

  //clear the saved username and password if the username has changed
  private void clearCredentials() {
    passwordField.setTitle("");
    rememberPassword.setChecked(false);
    rememberUsername.setChecked(false);
    if (presenceChoice != null) {
      presenceChoice.setSelectedIndex(0);
    }
    touAccepted = false;
    AppController2.getInstance();
    AppController2.getCommunityState(appId).clearDirty();
    boolean showTOU = ConfigManager.getInstance().getCommunityBoolean(appId, "loginScreenTOU", false);
    if (showTOU) {
      // The TOU items may have been removed by onEnter; they are re-added in the same widget order
      // as the constructor.
      if (touLink == null) {
        touLink = new IconBarItem(appId, Strings.get(appId, Strings.TOU_LINK), null, 32);
        touLink.setFocused(true);
        touCheckbox = new CheckItem(appId, touAccepted, Strings.get(appId, Strings.ACCEPT_TOU));
        content.setWidgets(new Widget[] {domainChoice, usernameField, passwordField, presenceChoice, touLink, touCheckbox, rememberUsername, rememberPassword});
        //lay out the new items
        content.relayout();
      }
      else {
        touCheckbox.setChecked(touAccepted);
      }
    }
  }

  /**
   * This call back will be called back when the command has been triggered like the Ok button
   */
  public final void onCommand(Object ev) {
    // Cleared when validation fails, so nothing is stored and no sign-in starts.
    boolean saveSettings = true;

    //sign-in action
    if ("SIGNIN".equals(ev)) {
      //Sign-in
      boolean hasUsername = true;
      boolean hasPassword = true;

      int usernameLenght = usernameField.getTitle().length();
      int passwordLength = passwordField.getTitle().length();
      // lengthError holds the minimum length that the username or the
      //   password does not meet, -1 if none applies.
      String bodyTxt = null;
      int lengthError = -1;

      // A minimum of 0, the default, never fails. The username is checked first, so only one error
      // is reported.
      if (usernameLenght < ConfigManager.getInstance().getCommunityInt(appId, "usernameMin", 0)) {
        hasUsername = false;
        if (usernameLenght == 0) {
          bodyTxt = Strings.get(appId, Strings.FIELD_EMPTY);
        }
        else {
          bodyTxt = Strings.get(appId, Strings.USERNAME_TOO_SHORT);
          lengthError = ConfigManager.getInstance().getCommunityInt(appId, "usernameMin", 0);
        }
      }
      else if (passwordLength < ConfigManager.getInstance().getCommunityInt(appId, "passwordMin", 0)) {
        hasPassword = false;
        if (passwordLength == 0) {
          bodyTxt = Strings.get(appId, Strings.FIELD_EMPTY);
        }
        else {
          bodyTxt = Strings.get(appId, Strings.PASSWORD_TOO_SHORT);
          lengthError = ConfigManager.getInstance().getCommunityInt(appId, "passwordMin", 0);
        }
      }

      if (!hasUsername || !hasPassword) {
        Hashtable props = new Hashtable();
        if (usernameLenght != 0 || passwordLength != 0) {
          if (lengthError != -1) {
            // "%" is replaced with the minimum length, so usernameMin 4 and "ab" put 4 into the
            // message.
            bodyTxt = TextUtil.replace(bodyTxt, "%", String.valueOf(lengthError));
          }
        }
        props.put("text", bodyTxt);
        props.put("title", Strings.get(appId, Strings.ERROR_TITLE));
        ActionTask cancelCommand = new ActionTask(appId, 98);
        MenuEntry closeCommand = new MenuEntry(Strings.get(appId, Strings.CLOSE), cancelCommand);
        props.put("cmdLine", new SoftkeyBar(closeCommand, null));
        AlertManager.getInstance().showWithOptions(appId, 0x10, true, props);
        saveSettings = false;
      }

      if (saveSettings) {
        AppController2.getInstance();
        CommunityController UDBobject = AppController2.getCommunityState(appId);
        // Set presence here between init and login
        int presence = UDBobject.getStatusIndex();
        if (presenceChoice != null) {
          presence = toPresenceStatus(presenceChoice.getSelectedIndex());
        }
        UDBobject.setCredentials(usernameField.getTitle().trim() + getDomainSuffix(), passwordField.getTitle().trim(), rememberUsername.isChecked(), rememberPassword.isChecked(), presence);
        // Seamless readiness is marked when this setting is off or the TOU box is checked.
        boolean showTOU = ConfigManager.getInstance().getCommunityBoolean(appId, "showTOU", true);
        if (!showTOU || (touCheckbox != null && touCheckbox.isChecked())) {
          UDBobject.markDirty();
        }
        // Without seamless sign-in and an unchecked TOU box, screen 3 is shown with no return;
        // otherwise action 2 proceeds.
        if (!UDBobject.canLoginSeamlessly() && (touCheckbox == null || !touCheckbox.isChecked())) {
          //Show screen 3 without coming back to the sign-in screen
          Hashtable stateChange = new Hashtable();
          stateChange.put("backToSignInScreen", new Boolean(false));
          AppController2.getInstance().replaceScreen(appId, 3, stateChange);

          //refresh if this application's screen is the current one
          if (appId == ((UserInterface) MainCanvas.getInstance().getCurrentScreen()).appId) {
            AppController2.getInstance().returnToHome();
          }
        }
        else {
          ActionTask proceed = new ActionTask(appId, 2);
          UiAction.runAction(proceed);
        }
      }
    }
    else if ("DOMAIN_CHANGED".equals(ev) || "DOMAIN_CHANGED_ENTERING".equals(ev)) {
      if (this.domains != null && this.displayDomains) {
        // The ENTERING variant only records the selection; a real change clears the credentials.
        if ("DOMAIN_CHANGED_ENTERING".equals(ev)) {
          selectedDomain = domainChoice.getSelectedIndex();
        }
        else {
          //another domain was chosen, clear the credentials
          if (selectedDomain != domainChoice.getSelectedIndex()) {
            clearCredentials();
          }
        }
      }

      // Keep the caret position.
      int cp = usernameField.getRowIndex();

      // Set the label of the username field according to the domain choice
      if (domainChoice != null && domainChoice.getSelectedIndex() == domains.length - 1) {
        usernameField.setText(Strings.get(appId, Strings.OTHER_DOMAIN_USERNAME) + ":");
      }
      else {
        usernameField.setText(Strings.get(appId, Strings.USERNAME) + ":");
      }

      // Redraw the screen.
      usernameField.onDismiss();
      content.relayout();

      // Restore the caret position.
      usernameField.setCursor(cp);
    }
    // insert a symbol into the field being edited
    else if (ev.equals("SYMBOL_OK")) {
      // The username field takes precedence when both are in editing.
      if (usernameField.hasMore()) {
        TextUtil.insertSymbol(usernameField);
      }
      else if (passwordField.hasMore()) {
        TextUtil.insertSymbol(passwordField);
      }
    }
  }

  /**
   * Return the correct presence status
   * @return the application status for the presence respective to the choice field
   */
  private int toPresenceStatus(int presenceOpt) {
    return ConfigManager.getStatusId(appId, presenceOpt);
  }

  /**
   * Returns the domain from the domain field as it was selected
   * @return the String value that the domain choice field contains
   */
  private String getDomainSuffix() {
    String usernameValue = usernameField.getTitle();
    // The suffix is empty when the text already has "@", there is no shown domain list, or the
    // last entry is selected.
    if (usernameValue.indexOf("@") == -1 && domains != null && displayDomains && domainChoice.getSelectedIndex() != domains.length - 1) {
      return domains[domainChoice.getSelectedIndex()];
    }
    return "";
  }

  /**
   * This method is implemented to update the text field contents when the
   *   screen is entered
   * @param previous the previous screen that this sign in screen was navigated from
   * @param stateChanged whether the screen is being entered
   * @param transitionType the transition type
   */
  public final void onEnter(UserInterface previous, boolean stateChanged, int transitionType) {
    String username = usernameField.getTitle();
    String currentUser = usernameField.getTitle();

    if (username.indexOf("@") != -1) {
      currentUser = username.substring(0, username.indexOf("@"));
    }

    //set when the password is still empty after an automatic sign-in
    boolean clearPassword = false;

    if (domains != null) {
      //after an automatic sign-in, focus the empty password field once
      if (autoSignInDone[appId] && passwordField.getTitle().equals("") && !currentUser.equals("")) {
        clearPassword = true;
        //don't allow this again
        autoSignInDone[appId] = false;
      }
    }
    else {
      //after an automatic sign-in, focus the empty password field once
      if (autoSignInDone[appId] && passwordField.getTitle().equals("") && !usernameField.getTitle().equals("")) {
        clearPassword = true;
        //don't allow this again
        autoSignInDone[appId] = false;
      }
    }

    //remove the TOU items once the user can sign in without them
    boolean showTOU = ConfigManager.getInstance().getCommunityBoolean(appId, "loginScreenTOU", false);

    AppController2.getInstance();
    boolean canLoginSeamlessly = AppController2.getCommunityState(appId).canLoginSeamlessly();
    // The TOU items go once seamless sign-in is possible and a username exists; clearCredentials
    // can add them back.
    if (touLink != null && showTOU && canLoginSeamlessly && !"".equals(usernameField.getTitle())) {
      touLink = null;
      touCheckbox = null;
      // Editing is ended before the rebuild so no field stays in editing mode after the items
      // change.
      content.removeAll();

      //flush any current editing fields
      passwordField.setEditing(false);
      usernameField.setEditing(false);

      content.setWidgets(new Widget[] {
        domainChoice,
        usernameField,
        passwordField,
        presenceChoice,
        rememberUsername,
        rememberPassword
      });

      //reset the cursor to the top
      content.scrollTo(0);
    }

    if (stateChanged && (transitionType == 0 || transitionType == 1)) {
      if (clearPassword) {
        setActiveScroller(content);
      }
      else {
        setActiveScroller(header);
      }
      menuBar.relayout();
      //remember the username to detect later changes
      lastUsername = usernameField.getTitle();
    }

    //focus the password field
    if (clearPassword) {
      content.focus(content.indexOf(passwordField));
    }
    if (stateChanged) {
      //update the username label for the selected domain
      if (domains != null) {
        // Only sets the label and records the selection; it never clears credentials.
        onCommand("DOMAIN_CHANGED_ENTERING");
      }
      // Put the caret at the end of the name, before any domain
      if (username.indexOf("@") != -1) {
        usernameField.setCursor(username.indexOf("@") - 1);
      }
      else {
        usernameField.setCursor(username.length() - 1);
      }
    }
    //hide any alert
    if ((stateChanged && (transitionType == 0)) || (transitionType == 2 && !MainCanvas.getInstance().isMenuActive()) || (transitionType == 3)) {
      AlertManager.getInstance().hide(appId);
    }
  }

  /**
   * A method to acknowledge that username and password have been automatically submitted
   * from this screen.
   * @param logins the application id
   */
  public static void markAutoSignIn(int logins) {
    //only mark it if the top screen belongs to this application
    if (((UserInterface) (MainCanvas.getInstance().getTopScreen())).appId == logins) {
      // autoSignInDone is set only when the top screen belongs to the given application.
      autoSignInDone[logins] = true;
    }
  }

  /**
   * Finds the appropriate index for the current domain choice
   * based on the domain of the stored login name. If no domain
   * matches, the index of the last domain is returned.
   *
   * @return the index of the current selected domain
   */
  private int findDomainIndex() {
    String loginName = accountSettings.getLoginName();
    // Substring match with the first hit winning, so the precedence order of domains decides.
    // domains must be non-null.
    for (int i = 0; i < domains.length; i++) {
      if (loginName.indexOf(domains[i]) > -1) {
        return i;
      }
    }
    return domains.length - 1;
  }

  /**
   * Returns the filter of the screen, depending on the sign-in state
   * @return the correct IndexFilter
   */
  public final AccessChecker getOverlay() {
    if (signedIn) {
      return AppController2.getInstance().getCarousel();
    }
    else {
      return AppController2.getInstance().getCarouselOverlay();
    }
  }

  /**
   * Returns the session associated with this screen.
   * @return Session associated with current application, or null.
   */
  public final ImageStrip getFooter() {
    if (signedIn) {
      return AppController2.getInstance().getCarousel().getParentStrip();
    }
    else {
      return null;
    }
  }

  /**
   * Handles the responses of the alerts and the events of the fields.
   * @param msgType id of the source
   * @param resp the response
   */
  public final void onTick(long msgType, int resp) {
    // Source id 0 answers the save-option prompt; "No" unchecks the second save option.
    if (msgType == 0x00) {
      if (resp == 0) { //Yes
        AppController2.getInstance().showScreen(appId, 19);
        AppController2.getInstance().showIfCurrent(appId, 0);
      }
      else if (resp == 1) { //No
        rememberPassword.setChecked(false);
      }
    }
    else if (msgType == 0x01) {
      if (resp == 0) {
        rememberUsername.setChecked(true);
        // Show warning if this is enabled
        if (ConfigManager.getInstance().getBoolean("showAutoSignInWarning", true)) {
          AppController2.getInstance().showScreen(appId, 20);
          AppController2.getInstance().showIfCurrent(appId, 0);
        }
      }
    }
    else if (msgType == 0x02) {
      //this will check if the username has changed in the middle of the login
      if (usernameField.isHidden() && !Main.equalsIgnoreCase(lastUsername, usernameField.getTitle())) {
        clearCredentials();
      }
    }

    super.onTick(msgType, resp);
  }

  /**
   * Handles a pointer press on the TOU link here and passes any other
   *   press to the default handling.
   *
   * @param x the x coordinate of the press
   * @param y the y coordinate of the press
   */
  public final boolean onPointerMove(int touchId, int component, int x, int y) {
    if (!usernameField.isHidden()) {
      lastUsername = usernameField.getTitle();
    }

    boolean done;

    // if the coordinates are not on the TOU link,
    // let the default onPointerPressed handle the event.
    if (touLink != null && touLink.isHidden() && x >= touLink.getX() && x <= touLink.getX() + touLink.getWidth2() && y >= touLink.getY() && y <= touLink.getY() + touLink.getHeight2()) {
      AppController2.getInstance();
      CommunityController UDBobject = AppController2.getCommunityState(appId);
      int presence = UDBobject.getStatusIndex();
      if (presenceChoice != null) {
        presence = toPresenceStatus(presenceChoice.getSelectedIndex());
      }
      UDBobject.setCredentials(usernameField.getTitle().trim() + getDomainSuffix(), passwordField.getTitle().trim(), rememberUsername.isChecked(), rememberPassword.isChecked(), presence);
      //Show screen 3 and come back to the sign-in screen afterwards
      Hashtable stateChange = new Hashtable();
      stateChange.put("backToSignInScreen", new Boolean(true));
      AppController2.getInstance().replaceScreen(appId, 3, stateChange);

      //refresh if this application's screen is the current one
      if (appId == ((UserInterface) MainCanvas.getInstance().getCurrentScreen()).appId) {
        AppController2.getInstance().returnToHome();
      }
      done = true;
    }
    else {
      done = super.onPointerMove(touchId, component, x, y);
    }

    // The sign-in command returns only when neither field is being edited.
    if (!usernameField.hasMore() && !passwordField.hasMore()) {
      panel.setLeft(signInCommand);
    }

    return done;
  }
}
