/*
 * Serves two roles: a UiAction that, when run, asks AppController2's navigator to show a screen by
 * id and type, and a factory that maps a numeric screen type to a new UserInterface. The factory
 * reads optional entries from a Hashtable of parameters. Each call to createScreen with a real
 * screen id records the requested type in a static array shared by all instances. run and
 * createScreen do not call each other.
 */
package unnamed;

import java.util.Hashtable;

public final class ScreenNavigator extends UiAction {
    /**
     * Sized when the class loads from the enabled community count and indexed by screen id, so
     * destScreenId must be -1 or lie in 0 to count-1. An id outside that range throws
     * ArrayIndexOutOfBoundsException at the recording step.
     */
    private static int[] lastScreenTypes = new int[ConfigManager.getEnabledCommunityCount()];
    private int screenType;
    private int screenId;
    private Hashtable params;
    /**
     * Starts at 0 in the constructors and is sent to the navigator only when run has a specific
     * screen id.
     */
    private int progress;

    /**
     * Leaves screenId at 0, not -1, so run takes the branch for screen 0.
     */
    public ScreenNavigator() {
    }

    public ScreenNavigator(int destScreenId, int targetScreenType) {
        this(destScreenId, targetScreenType, null);
    }

    public ScreenNavigator(int destScreenId, int targetScreenType, Hashtable screenParams) {
        this.screenType = targetScreenType;
        this.screenId = destScreenId;
        this.params = screenParams;
        this.progress = 0;
    }

    public final void setProgress(int value) {
        this.progress = value;
    }

    /**
     * An id of -1 means no specific screen: the type-only navigate overload runs with parameters
     * and the value 1. Otherwise the screen is navigated to first, and only then is its progress
     * pushed.
     */
    public final void run() {
        if (this.screenId == -1) {
            AppController2.getNavigator().navigate(this.screenType, this.params, 1);
        } else {
            AppController2.getNavigator().navigate(this.screenId, this.screenType, this.params);
            AppController2.getNavigator().updateProgress(this.screenId, this.progress);
        }
    }

    public final UserInterface createScreen(int destScreenId, int targetScreenType) {
        return createScreen(destScreenId, targetScreenType, null);
    }

    /**
     * Types not matched below (for example 0, 21, 26, 43, or anything above 53) leave screen null,
     * yet the type is still recorded at the end. Several cases also return null when screenParams
     * is null.
     */
    public final UserInterface createScreen(int destScreenId, int targetScreenType, Hashtable screenParams) {
        UserInterface screen = null;
        String msg = "";
        String title = "";
        // Defaults used by cases that read optional parameters: empty message and title, progress
        // mode 0, no softkey bar.
        int progressMode = 0;
        SoftkeyBar cmdLine = null;

        switch (targetScreenType) {
            case 1:
                // Uses global strings without the screen id, and passes false as the last
                // argument.
                screen = new IdentityScreen(destScreenId, Strings.get(Strings.DEFAULT_MESSAGE_TITLE),
                        Strings.get(Strings.DEFAULT_MESSAGE_TEXT), false);
                break;
            case 2:
                // Seamless login needs both community flags true; each defaults to false when
                // missing.
                boolean useSeamlessLogin = ConfigManager.getInstance().getCommunityBoolean(destScreenId,
                        "enableSeamlessLogin", false);
                boolean seamlessLogin = ConfigManager.getInstance().getCommunityBoolean(destScreenId,
                        "seamlessLogin", false);

                // The network timeout is applied before either sign-in branch is built.
                TransportThread.getInstance().applyNetworkTimeout();
                
                if (useSeamlessLogin && seamlessLogin) {
                    CommandTask loginTask = new CommandTask("SEAMLESS_LOGIN");
                    // The left entry runs the SEAMLESS_LOGIN command task, and the right entry
                    // runs ActionTask 73 for this screen.
                    SoftkeyBar actions = new SoftkeyBar(new MenuEntry(Strings.get(destScreenId,
                            Strings.SEAMLESS_LOGIN_LABEL), loginTask), new MenuEntry(
                                    Strings.get(destScreenId, Strings.EXIT),
                                    new ActionTask(destScreenId, 73)));
                    screen = new SignInOptionsScreen(destScreenId, "",
                            Strings.get(destScreenId, Strings.SEAMLESS_LOGIN_TEXT), actions, true, 2);
                } else {
                    if (screenParams != null) {
                        // When parameters are given, they must hold a Boolean under
                        // "termsAccepted", because the cast and booleanValue run without a check.
                        boolean termsAccepted = ((Boolean) screenParams.get("termsAccepted"))
                                .booleanValue();

                        screen = new SignInScreen(destScreenId, termsAccepted, true);
                    } else {
                        screen = new SignInScreen(destScreenId);
                    }
                }
                break;
            case 3:
                // Without parameters this type yields null.
                if (screenParams != null) {
                    boolean backToSignInScreen = ((Boolean) screenParams.get("backToSignInScreen"))
                            .booleanValue();

                    screen = new IdentityScreen(destScreenId, Strings.get(destScreenId,
                            Strings.RETURN_TO_SIGN_IN_TITLE), Strings.get(destScreenId,
                            Strings.RETURN_TO_SIGN_IN_TEXT), backToSignInScreen);
                }
                break;
            case 4:
                if (screenParams != null) {
                    msg = (String) screenParams.get("messageText");
                    // When parameters are given, "progressMode" must be an Integer. Without them,
                    // the screen gets "", 0 and no softkey bar.
                    progressMode = ((Integer) screenParams.get("progressMode")).intValue();
                    cmdLine = (SoftkeyBar) screenParams.get("commandLine");
                }
                screen = new ProgressScreen(destScreenId, msg, progressMode, cmdLine);
                break;
            case 5:
                screen = CallLogScreen.getInstance(destScreenId);
                break;
            case 6:
                // Without parameters no conversation is opened, and the result is null.
                if (screenParams != null) {
                    Contact2 chatContact = (Contact2) screenParams.get("contact");
                    screen = new ConversationScreen(destScreenId, chatContact);
                }
                break;
            case 7:
                screen = new ContactEditForm(destScreenId, ContactEditForm.MODE_ADD_CONTACT);
                break;
            case 8:
                screen = new ContactEditForm(destScreenId, ContactEditForm.MODE_SEND_MESSAGE);
                break;
            case 9:
                screen = new AboutScreen(destScreenId);
                break;
            case 10:
                screen = new AccountEditScreen(destScreenId);
                break;
            case 11:
                if (screenParams != null) {
                    msg = (String) screenParams.get("messageText");
                    title = (String) screenParams.get("messageTitle");
                    cmdLine = (SoftkeyBar) screenParams.get("commandLine");
                }
                screen = new SignInOptionsScreen(destScreenId, title, msg, cmdLine, false);
                break;
            case 12:
                if (screenParams != null) {
                    msg = (String) screenParams.get("text");
                }
                screen = new ContactEditForm(destScreenId, ContactEditForm.MODE_EDIT_STATUS, msg);
                break;
            case 13:
                // The parameters must be non-null here, since get is called on them directly.
                Contact2 contact = (Contact2) screenParams.get("contact");
                screen = new ContactDetailsScreen(destScreenId, contact, "About.png");
                break;
            case 14:
                // Stays -1 when there are no parameters; otherwise "index" must hold an Integer.
                int contactId = -1;

                if (screenParams != null) {
                    msg = (String) screenParams.get("text");
                    contactId = ((Integer) screenParams.get("index")).intValue();
                }
                screen = new ContactEditForm(destScreenId, ContactEditForm.MODE_EDIT_TEMPLATE, msg, contactId);
                break;
            case 15:
                // Any screen already held for this id is cleared before the options screen is
                // built.
                if (destScreenId != -1) {
                    AppController2.getNavigator();
                    AppController2.clearScreen(destScreenId);
                }

                // Only the presence of "isPopup" matters; its value is never read.
                if ((screenParams != null) && (screenParams.get("isPopup") != null)) {
                    AlertManager.getInstance().acknowledge(destScreenId);
                }
                screen = new ContactOptionsScreen(destScreenId, screenParams);
                break;
            case 16:
                String header = Strings.get(destScreenId, Strings.INFO_TITLE);
                int nextScreenId = -1;

                // Example: "previousScreenID" 5 builds a back entry ScreenNavigator(destScreenId,
                // 5), so 5 becomes that navigator's screen type and destScreenId its id. "mode" is
                // optional and leaves progressMode 0 when absent.
                if (screenParams != null) {
                    msg = (String) screenParams.get("text");
                    if (screenParams.get("mode") != null) {
                        progressMode = ((Integer) screenParams.get("mode")).intValue();
                    }
                    Object id;
                    if ((id = screenParams.get("previousScreenID")) != null) {
                        nextScreenId = ((Integer) id).intValue();
                    }
                    cmdLine = new SoftkeyBar(null, new MenuEntry(Strings.get(destScreenId,
                            Strings.BACK_LABEL), new ScreenNavigator(destScreenId,
                                    nextScreenId)));
                }
                // When no previous id is given, including null parameters, the back entry is
                // replaced with ActionTask 99.
                if (nextScreenId == -1) {
                    cmdLine = new SoftkeyBar(null, new MenuEntry(
                            Strings.get(destScreenId, Strings.BACK_LABEL),
                            new ActionTask(destScreenId, 99)));
                }
                screen = new SignInOptionsScreen(destScreenId, header, msg, cmdLine, false,
                        progressMode);
                break;
            case 17:
                screen = new ContactListScreen(destScreenId);
                break;
            case 18:
                // The parameters must hold a BaseListScreen under "convScreen".
                screen = new TemplateListScreen(destScreenId, (BaseListScreen) screenParams.get("convScreen"));
                break;
            case 19: 
                // Types 19 and 20 both use a single left OK entry running ActionTask 99; they
                // differ only in the message text.
                SoftkeyBar onlineCmdLine = new SoftkeyBar(new MenuEntry(Strings.get(destScreenId,
                        Strings.OK_LABEL), new ActionTask(destScreenId, 99)), null);

                screen = new SignInOptionsScreen(destScreenId, Strings.get(destScreenId,
                        Strings.NOTICE_TITLE), Strings.get(destScreenId, Strings.NOTICE_TEXT),
                        onlineCmdLine, true);
                break;
            case 20: 
                cmdLine = new SoftkeyBar(new MenuEntry(Strings.get(destScreenId,
                        Strings.OK_LABEL), new ActionTask(destScreenId, 99)), null);

                screen = new SignInOptionsScreen(destScreenId, Strings.get(destScreenId,
                        Strings.NOTICE_TITLE), Strings.get(destScreenId, Strings.ALTERNATE_NOTICE_TEXT),
                        cmdLine, true);
                break;
            case 22:
                // Types 22, 38 and 39 share SendToManyScreen in modes 0, 1 and 2. Each
                // limit defaults to 5 when the preference is missing.
                screen = new SendToManyScreen(destScreenId, ConfigManager.getInstance().getCommunityInt(
                        destScreenId, "maxMultipileRecepients", 5), 0, null);
                break;
            case 23:
                ChatMessage message = null;

                // message stays null without parameters.
                if (screenParams != null) {
                    message = (ChatMessage) screenParams.get("message");
                }
                screen = new ConfirmMessageScreen(destScreenId, message);
                break;
            case 24:
                if (screenParams != null) {
                    msg = (String) screenParams.get("text");
                }
                // The whole parameter map is passed along with the text.
                screen = new ContactEditForm(destScreenId, ContactEditForm.MODE_BILLING_VERIFY, msg, 0, screenParams);
                break;
            case 25:
                UserInterface currentScreen;
                AppController2.getNavigator();
                
                // The current screen is used unless it is a ProgressScreen or belongs to another
                // id; in those cases the navigator looks the screen up by id. Example: a
                // ProgressScreen for this same id still triggers the lookup.
                if (((currentScreen = AppController2.getCurrentScreen()) instanceof ProgressScreen)
                        || currentScreen.screenId != destScreenId) {
                    currentScreen = AppController2.getNavigator().getScreenById(destScreenId);
                }
                ImageViewer cameraSession = ImageViewer.forScreen(destScreenId);
                boolean imageSet = false;

                ImageViewer.bind(currentScreen);

                if (screenParams != null) {
                    String key = (String) screenParams.get("key");
                    byte[] imageData = (byte[]) screenParams.get("imageData");
                    // "source" is stored as a String and parsed, so a non-numeric value throws
                    // NumberFormatException.
                    int imageSource = Integer.valueOf((String) screenParams.get("source")).intValue();

                    imageSet = cameraSession.loadImage(imageData, imageSource);
                    // The key is set even when loadImage returns false.
                    cameraSession.setKey(key);
                }

                // The camera session becomes the result only when loadImage accepted the data.
                // Otherwise this type yields null.
                if (imageSet) {
                    screen = cameraSession;
                } else {
                    screen = null;
                }
                break;
            case 27:
                // Help, search and room types differ only in the mode number passed: SearchForm 0
                // or 1, and RoomsListScreen 0, 1, or 2 for type 49.
                screen = new HelpScreen(destScreenId);
                break;
            case 28:
                screen = new SearchForm(destScreenId, 0);
                break;
            case 29:
                screen = new SearchForm(destScreenId, 1);
                break;
            case 30:
                screen = new RoomsListScreen(destScreenId, 0, screenParams);
                break;
            case 31:
                screen = new RoomsListScreen(destScreenId, 1, screenParams);
                break;
            case 32:
                screen = new ContactEditForm(destScreenId, ContactEditForm.MODE_JOIN_ROOM, "", 0,
                        screenParams);
                break;
            case 33:
                screen = new ContactEditForm(destScreenId, ContactEditForm.MODE_RENAME_CONTACT, "", 0, screenParams);
                break;
            case 34:
                screen = new ContactEditForm(destScreenId, ContactEditForm.MODE_EDIT_USERNAME);
                break;
            case 35:
                screen = new ContactEditForm(destScreenId, ContactEditForm.MODE_ADD_CONTACT);
                break;
            case 36:
                // The parameters must be non-null and hold the chat name under "ID"; the chat is
                // then found by name for this screen id.
                String chatWith = (String) screenParams.get("ID");
                ConversationManager.getInstance();
                screen = new ConversationScreen2(destScreenId, ConversationManager
                        .getChatByName(chatWith, destScreenId));
                break;
            case 37:
                String name = FileStore.getPhotoFolder();

                // When the photo folder equals the default path, an alert of type 16 is shown,
                // carrying title, text and an OK entry running ActionTask 98. The result is the
                // screen MainCanvas already shows, not a new one.
                if (FileStore.defaultPath.equals(name)) {
                    Hashtable params = new Hashtable();
                    
                    params.put("title", Strings.get(destScreenId, Strings.MISSING_CHAT_NAME_TITLE));
                    params.put("text", Strings.get(destScreenId, Strings.MISSING_CHAT_NAME_TEXT));
                    params.put("cmdLine", new SoftkeyBar(new MenuEntry(
                            Strings.get(destScreenId, Strings.OK_LABEL),
                            new ActionTask(destScreenId, 98)), null));
                    AlertManager.getInstance().showWithData(destScreenId, 16, params);
                    screen = MainCanvas.getInstance().getCurrentScreen();
                } else {
                    // The cache's page is set to the navigator's current screen before the new
                    // chat screen is pushed onto it.
                    ImageCache.getInstance().setPage(AppController2.getNavigator().getCurrentScreen());
                    ImageCache.getInstance().pushItem(
                            (ChatScreen2) (screen = new ChatScreen2(destScreenId, FileStore.getPhotoFolder())));
                }
                break;
            case 38:
                screen = new SendToManyScreen(destScreenId, ConfigManager.getInstance().getCommunityInt(
                        destScreenId, "maxInvitationsNumber", 5), 1, screenParams);
                break;
            case 39:
                screen = new SendToManyScreen(destScreenId, ConfigManager.getInstance().getCommunityInt(
                        destScreenId, "maxMultipileRecepients", 5), 2, screenParams);
                break;
            case 40:
                String chatName = Strings.get(destScreenId, Strings.CHAT_NAME_PROMPT);
                
                // Here the alert is acknowledged only when there are no parameters, the reverse of
                // the isPopup check in type 15.
                if (screenParams == null) {
                    AlertManager.getInstance().acknowledge(destScreenId);
                }
                screen = new ContactEditForm(destScreenId, ContactEditForm.MODE_EDIT_PROFILE, chatName, 0,
                        screenParams);
                break;
            case 41:
                screen = new ContactEditForm(destScreenId, ContactEditForm.MODE_SEND_TO_RECIPIENT, "", 0, screenParams);
                break;
            case 42:
                screen = new ContactEditForm(destScreenId, ContactEditForm.MODE_ADD_CONTACT_FROM_ADDRESS);
                break;
            case 44:
                if (screenParams != null) {
                    // "contactKey" takes priority and "phoneNumber" is the fallback. Example:
                    // parameters holding only phoneNumber pass that number; without parameters the
                    // message is "".
                    if ((msg = (String) screenParams
                            .get("contactKey")) == null) {
                        msg = (String) screenParams
                                .get("phoneNumber");
                    }
                }
                screen = new ContactEditForm(destScreenId, ContactEditForm.MODE_COMPOSE_MESSAGE, msg);
                break;
            case 45:
                screen = new ContactEditForm(destScreenId, ContactEditForm.MODE_EDIT_MESSAGE_RECIPIENT, "", 0, screenParams);
                break;
            case 46:
                screen = new RoomListPanel(destScreenId);
                break;
            case 47:
                if (screenParams != null) {
                    // This type reads the key in upper case, "TEXT", unlike the other types.
                    msg = (String) screenParams.get("TEXT");
                }
                screen = new SignInOptionsScreen(destScreenId, Strings.get(0), msg,
                        new SoftkeyBar(new MenuEntry(Strings.get(Strings.ACCEPT_LABEL), new MessageEvent(4)),
                                null), false);
                break;
            case 48:
                // No id is passed to this screen, but the id is still recorded below.
                screen = new CommSelectScreen();
                break;
            case 49:
                screen = new RoomsListScreen(destScreenId, 2, screenParams);
                break;
            case 50:
                screen = new ToggleScreen(destScreenId);
                break;
            case 51:
                // Types 51 to 53 pass -1 as the screen's id whatever destScreenId is. Only 51
                // offers both accept (ActionTask 70) and decline (MessageEvent 4).
                screen = new SignInOptionsScreen(-1, Strings.get(Strings.STARTUP_NOTICE_TITLE), Strings
                        .get(Strings.STARTUP_NOTICE_TEXT),
                        new SoftkeyBar(new MenuEntry(Strings.get(Strings.ACCEPT_LABEL), new ActionTask(-1, 70)),
                                new MenuEntry(Strings.get(Strings.DECLINE_LABEL), new MessageEvent(4))), false);
                break;
            case 52:
                screen = new SignInOptionsScreen(-1, Strings.get(Strings.STARTUP_NOTICE_TITLE), Strings
                        .get(Strings.STARTUP_EXIT_TEXT), new SoftkeyBar(new MenuEntry(Strings.get(Strings.ACCEPT_LABEL),
                                new MessageEvent(4)), null), false);
                break;
            case 53:
                screen = new SignInOptionsScreen(-1, Strings.get(Strings.STARTUP_NOTICE_TITLE), Strings
                        .get(Strings.STARTUP_ACTION_TEXT), new SoftkeyBar(new MenuEntry(Strings.get(Strings.ACCEPT_LABEL),
                                new ActionTask(-1, 71)), null), false);
                break;
        }
        
        // Example: createScreen(2, 9) sets lastScreenTypes[2] to 9. Unmatched types and null
        // results are recorded the same way.
        if (destScreenId != -1) {
            lastScreenTypes[destScreenId] = targetScreenType;
        }
        return screen;
    }

    /**
     * Builds the screen without showing it; null when the type cannot be built, as createScreen.
     */
    public final UserInterface prepare(int destScreenId, int targetScreenType, Hashtable screenParams) {
        return createScreen(destScreenId, targetScreenType, screenParams);
    }

    /**
     * Sets the same progress value that run sends to the navigator.
     */
    public final void setDirection(int value) {
        setProgress(value);
    }
}
