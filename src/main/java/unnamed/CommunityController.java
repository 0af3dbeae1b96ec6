/*
 * Connects one account's messaging session to the phone UI. The session calls the entry points at
 * the end of the class (updatePresence, setProgress, showImage and the rest), and most of them
 * forward to an on... handler. Each handler builds an info Hashtable of title, text and a
 * SoftkeyBar, then has AlertManager show it or has AppController2 switch screens. The stored
 * transactionId ties a request sent through login, send or setTransactionId to its later callback:
 * the contact, server-message and file handlers treat a callback as their own answer only when its
 * id equals the stored one and that id is not -1. Login data, notification flags and per-key
 * string arrays are persisted through writeTo and readFrom, which must keep the same field order.
 * The constructor hands the controller to RmsManager.load, and login hands it to RmsManager.save.
 * Avatar and property data arrive in onPropertiesLoaded and are kept in avatarCache, where
 * getAvatarImage and the getAvatarField methods read them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Per-account "community" controller. Holds the login settings of one {@link Account}
 * session, reacts to the events of that session and persists its state.
 */
public final class CommunityController implements Storable
{
    /**
     * The live session of this account. Handlers ask it for contacts, error codes and texts,
     * search results and avatar bytes, and login and the file methods send their requests through
     * it.
     */
    private CommunityUIHandler session;
    /**
     * Slot index passed to every Strings, ConfigManager, AlertManager and AppController2 call, so
     * texts, settings and screens all belong to this account; getName builds its result from it
     * too.
     */
    private int accountId;
    /** Login name recorded by {@link #markDirty}. */
    private String savedLogin;
    /** Set by {@link #markDirty}, cleared by {@link #clearSavedLogin}. */
    private boolean firstTimeLogin = false;
    /**
     * Set true by login before any answer arrives and updated by setLoggedIn. useUserCredentials
     * reads it, while isLoggedIn asks the session instead.
     */
    private boolean loggedIn = false;
    /**
     * Persisted login name. reset and connect set it to "", and onLoginSuccess replaces it with
     * the own contact's id when seamlessLogin is configured.
     */
    private String loginName;
    /**
     * Kept on disk only while savePassword is true; otherwise writeTo stores "", so after a reload
     * it is "".
     */
    private String password;
    /**
     * When false, writeTo stores neither the password nor autoSignIn, writing "" and false in
     * their places.
     */
    private boolean savePassword;
    /**
     * Decides the last branch of useUserCredentials: set, and not logged in, all accounts are
     * refreshed instead of this one logging off.
     */
    private boolean autoSignIn;
    /** Set once the prompt of {@link #showPrompt} has been shown. */
    private boolean dialogShown;
    /**
     * Status choice handed to session.connect together with the credentials. It is persisted, and
     * reset leaves it unchanged.
     */
    private int statusIndex;
    /**
     * Persisted flag that onFileReceived reads on the controller AppController2 returns for this
     * slot, to decide whether a received picture is also saved.
     */
    private boolean pendingAction;
    /**
     * Returned alike by isNotifyOnMessage, areNotificationsEnabled and isSoundEnabled.
     */
    private boolean notifyOnMessage;
    /**
     * Returned by isAudibleAlerts and isChatSoundEnabled.
     */
    private boolean audibleAlerts;
    /**
     * onMessagesReceived reads this through AppController2.getCommunity, so the controller
     * registered there for this slot decides whether the online sound plays.
     */
    private boolean notifyOnline;
    private boolean showOfflineContacts;
    private boolean groupsMode;
    /**
     * Persisted with the other settings; reset sets it to "" because writeTo cannot write null.
     */
    private String statusMessage;
    /**
     * Ids of property requests sent by onAvatarUpdate, each stored as an Integer key with an equal
     * Integer value. contains (a value lookup, used by onPropertiesLoaded) and containsKey (used
     * by onImageReceivedError) therefore both find an id.
     */
    private Hashtable pendingRequests;
    /** Per-account localized string array (length = {@link Strings#STRING_COUNT}). */
    private String[] emoticons = new String[Strings.STRING_COUNT];
    /** String arrays stored per key; the current set is kept under {@link TextUtil#AVATAR_KEY}. */
    private Hashtable cachedProperties = new Hashtable();
    /**
     * Returned by isVibrateOnNudge and isVibrationEnabled; persisted.
     */
    private boolean vibrateOnNudge;
    /**
     * Id of the last request sent for this account, or -1 for none. A callback whose id equals it
     * is treated as the answer to that request, and every such comparison first tests the field
     * against -1, so -1 never matches.
     */
    private int transactionId = -1;
    /**
     * Maps a contact key to the Vector delivered by onPropertiesLoaded. Element 1 holds the
     * decoded picture bytes, element 2 the key, elements 3 to 5 strings read by the getAvatarField
     * methods, and element 7 a Boolean flag.
     */
    private Hashtable avatarCache;

    /** Lock held briefly while writing {@link #avatarCache}. */
    private Object cacheLock = new Object();
    /**
     * Consumed by whichever of onSearchResults or onSearchError runs first after
     * markSuppressNextEvent: that one event is dropped and the flag cleared.
     */
    private boolean suppressNextEvent;
    /**
     * True from uploadFile or fetchFile until onFileError or onFileReceived runs. onFileReceived
     * clears it even for a transaction that is not the stored one.
     */
    private boolean busy = false;
    /**
     * Lets canLoginSeamlessly return true for the saved login. markDirty sets it, clearDirty and
     * reset clear it, and it is persisted.
     */
    private boolean seamlessReady;
    /** Set when the public identity screen has been shown to this account. */
    private boolean publicIdentityPending = false;
    /**
     * Captured when the controller is built. Only onPropertiesLoaded reads through it; the other
     * methods call ConfigManager.getInstance() each time.
     */
    private ConfigManager settings = ConfigManager.getInstance();

    /**
     * @param accountId index of the account slot.
     * @param session   the live {@link Account} for this slot.
     */
    public CommunityController(int accountId, CommunityUIHandler session)
    {
        // The field initializers have already created emoticons and cachedProperties by now, so
        // the load below can fill them.
        this.session = session;
        this.accountId = accountId;
        suppressNextEvent = false;
        dialogShown = false;
        // Both tables exist before the load, so they are in place whether or not the load
        // succeeds.
        avatarCache = new Hashtable();
        pendingRequests = new Hashtable();
        try
        {
            // A load failure is ignored; the controller still works.
            RmsManager.load(this);
        }
        catch (Exception e)
        {
        }
    }

    // ------------------------------------------------------------------
    // Session events
    // ------------------------------------------------------------------

    /** Refreshes the list and, if the session is not active, removes the primary command of a progress screen. */
    public final void onSessionEnded()
    {
        // The list refresh runs first, whether or not the session is still active.
        CallLogScreen.getInstance(accountId).requestRefresh(true);
        if (!session.isActive())
        {
            // The current screen may belong to any account; only its type is tested, not its
            // accountId.
            UserInterface currScreen = MainCanvas.getInstance().getCurrentScreen();
            if (currScreen instanceof ProgressScreen)
            {
                ((ProgressScreen) currScreen).panel.setPrimary((MenuEntry) null);
            }
        }
    }

    /** Passes an incoming message to the conversation manager. */
    public final void onNewMessage(String key)
    {
        new StringBuffer().append("onNewMessage [").append(key).append("]").toString();
        // Only the key and this slot's id are passed on; nothing else in this controller reacts to
        // the message.
        ConversationManager.getInstance().onMessageReceived(key, accountId);
    }

    /** Marks a chat as unread and refreshes the contact list and the open conversation window showing it. */
    public final void onNewChatMessage(String key)
    {
        new StringBuffer().append("onNewChatMessage [").append(key).append("]").toString();
        // Keys that are not rooms of this session are ignored.
        if (session.getChat(key) == null) return;
        ConversationManager.getInstance();
        // setUnread is called on the result without a null check, so the conversation manager must
        // hold a chat for every key that the session's getChat knows.
        ConversationManager.getChatByName(key, accountId).setUnread(true);
        // The list refresh comes after the unread mark, so the refreshed list already has the chat
        // marked unread.
        CallLogScreen.getInstance(accountId).requestRefresh(true);
        UserInterface currScreen = MainCanvas.getInstance().getCurrentScreen();
        if (currScreen instanceof ConversationScreen2)
        {
            ConversationScreen2 screen = (ConversationScreen2) currScreen;
            ChatRoomInfo room = screen.getRoom();
            // Only the window showing the same room is activated. The keys are compared through
            // TextUtil.isSameKey with this account's id, not with String.equals.
            if (TextUtil.isSameKey(room.getKey(), key, accountId)) screen.activate(true);
        }
    }

    /** A contact is asking to add us to their list. */
    public final void onAuthorizationRequest(String contactKey)
    {
        Date d = new Date(System.currentTimeMillis());
        new StringBuffer().append("onAuthorizationRequest [").append(d.toString().substring(0, 16)).append(" + contactKey: ").append(contactKey).append(" ] ").toString();
        CallLogScreen.getInstance(accountId).requestRefresh(false);
        // Alert type 2 is shown only while the session is active; for an inactive session only the
        // list refresh above happens.
        if (session.isActive()) AlertManager.getInstance().showWithData(accountId, 2, null);
    }

    /** Login succeeded. */
    public final void onLoginSuccess()
    {
        // setLoggedIn also marks the account active in AppController2 before the conversation
        // items reload.
        setLoggedIn(true);
        ConversationItem.getInstance(accountId).reloadAll();
        CallLogScreen.getInstance(accountId).onEnter();
        AppController2.getInstance().setAccountVisible(accountId, true);
        // firstTimeLogin is set by markDirty and cleared by clearSavedLogin, so this branch runs
        // for every successful login between those two calls.
        if (firstTimeLogin)
        {
            // With address-book import configured, the import prompt goes to slot 32 with two
            // commands, action 31 and action 98.
            if (ConfigManager.getInstance().getCommunityBoolean(accountId, "enableImportAddressBook", false))
            {
                Hashtable info = new Hashtable();
                info.put("text", Strings.get(accountId, Strings.IMPORT_TEXT));
                info.put("title", Strings.get(accountId, Strings.TITLE));
                SoftkeyBar cmd = new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.IMPORT_LABEL), new ActionTask(accountId, 31)), new MenuEntry(Strings.get(accountId, Strings.IMPORT_CANCEL), new ActionTask(accountId, 98)));
                info.put("cmdLine", cmd);
                AlertManager.getInstance().showWithData(accountId, 32, info);
                // Without public identity, the slot is cleared and action 3 runs at once. With it,
                // onPropertiesLoaded for the own contact can open screen 40 instead, because
                // firstTimeLogin is still set.
                if (!ConfigManager.getInstance().getCommunityBoolean(accountId, "enablePublicIdentity", false))
                {
                    AlertManager.getInstance().clearSlot(accountId, false);
                    UiAction.runAction(new ActionTask(accountId, 3));
                }
            }
            else
            {
                // As after the import prompt: with public identity on, the public identity screen
                // (opened by the own profile's answer) leads to the list, not action 3.
                if (!ConfigManager.getInstance().getCommunityBoolean(accountId, "enablePublicIdentity", false))
                {
                    AlertManager.getInstance().clearSlot(accountId, false);
                    UiAction.runAction(new ActionTask(accountId, 3));
                }
            }
            // Only a first-time login clears the first-launch flag.
            AppController2.getInstance().setFirstLaunch(false);
        }
        else
        {
            // A repeat login shows no prompts and goes straight to action 3.
            AlertManager.getInstance().clearSlot(accountId, false);
            UiAction.runAction(new ActionTask(accountId, 3));
        }

        // With seamlessLogin, the stored login name becomes the id the session reports for the own
        // contact. It is saved at once, so the next start uses it; a save failure is ignored.
        if (ConfigManager.getInstance().getCommunityBoolean(accountId, "seamlessLogin", false))
        {
            loginName = session.getOwnContact().getId();
            try
            {
                RmsManager.save(this);
            }
            catch (Exception e)
            {
            }
        }
        AppController2.getInstance();
        // The refresh goes to the list of the active account, which can be a different slot from
        // this one.
        CallLogScreen.getInstance(AppController2.getActiveAccountId()).requestRefresh(true);
    }

    public final void onReady()
    {
        // A full list refresh only. clearAll, showSyncComplete and the own-contact branch of
        // onPropertiesLoaded all end here.
        CallLogScreen.getInstance(accountId).requestRefresh(true);
    }

    /**
     * Handles a batch of updated contact keys: alerts once if a visible, unblocked contact is among them
     * and refreshes an open conversation with any of them.
     */
    public final void onMessagesReceived(String[] keys, int cnt)
    {
        // Limits the online sound to one play per call, however many keys qualify.
        boolean soundPlayed = false;
        // The loop runs to cnt, not keys.length. An index past the array throws inside the try and
        // that key is skipped, like any other failure for a single key.
        for (int i = 0; i < cnt; i++)
        {
            try
            {
                // Null and empty keys are skipped entirely, the conversation check below included.
                if (keys[i] != null && !"".equals(keys[i]))
                {
                    Contact2 c = session.findContact(keys[i]);
                    // Blocked or hidden contacts, and keys without a contact, still reach the
                    // conversation check below but never the sound.
                    if (c != null && !c.isBlocked() && c.isVisible())
                    {
                        AppController2.getInstance();
                        // The contact-online sound plays at most once per batch, and only when notifyOnline is set
                        // on the controller that AppController2 holds for this account.
                        if (AppController2.getCommunity(accountId).notifyOnline && !soundPlayed)
                        {
                            SoundPlayer.getInstance().playRing();
                            soundPlayed = true;
                        }
                    }
                    ConversationManager.getInstance();
                    UserInterface activeScreen = MainCanvas.getInstance().getCurrentDisplay();
                    // Only a conversation showing this exact contact is refreshed; other screens
                    // are left alone.
                    if (activeScreen instanceof ConversationScreen && TextUtil.isSameKey(((ConversationScreen) activeScreen).getContact().getId(), keys[i], accountId))
                    {
                        ((ConversationScreen) activeScreen).scheduleRefresh(true);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
        // One list refresh for the whole batch, after every key has been handled.
        CallLogScreen.getInstance(accountId).requestRefresh(true);
    }

    /** A group chatroom has been closed by the server. */
    public final void onRoomClosed(String key)
    {
        new StringBuffer().append("Room Closed By Server ").append(key).toString();
        Hashtable info = new Hashtable();
        info.put("title", Strings.get(accountId, Strings.TITLE));
        String roomText = Strings.get(accountId, Strings.ROOM_CLOSED_TEXT);
        // Example: if stripping leaves "/lobby", the slash is removed and "lobby" replaces the
        // first % of the notice text.
        String cleanName = ProtocolHandler.stripWvPrefix(key);
        if (cleanName.startsWith("/")) cleanName = cleanName.substring(1);
        roomText = TextUtil.replaceFirst(roomText, "%", cleanName);
        info.put("text", roomText);
        // The notice is queued before the conversation is hidden and before any screen change.
        AlertManager.getInstance().showWithOptions(accountId, 32, true, info);
        ConversationManager.getInstance();
        ConversationManager.hideConversation(accountId, key);
        AppController2.getInstance();
        // The cast needs getScreen to return a BaseListScreen or null for this slot; any other
        // screen type throws ClassCastException.
        BaseListScreen currScreen = (BaseListScreen) AppController2.getScreen(accountId);
        if (currScreen instanceof ConversationScreen2)
        {
            ChatRoomInfo room = ((ConversationScreen2) currScreen).getRoom();
            if (TextUtil.isSameKey(room.getKey(), key, accountId))
            {
                // Only a user who is looking at the closed room is moved to screen 5 and
                // navigation mode 0.
                AppController2.getInstance().showScreen(accountId, 5);
                AppController2.getInstance().setNavigationMode(accountId, 0);
            }
        }
    }

    /** Directory search completed. */
    public final void onSearchResults()
    {
        // The slot is cleared before the suppress check, so even a dropped result clears it.
        AlertManager.getInstance().clearSlot(accountId, false);
        if (suppressNextEvent)
        {
            suppressNextEvent = false;
            return;
        }
        Hashtable info = new Hashtable();
        Vector results = session.getSearchResults();
        int type = session.getSearchType();
        // An empty result leaves the search screen, unless the user is on the contact edit form or
        // the call log screen. A notice with a single OK command (action 98) follows.
        if (results.size() == 0)
        {
            AppController2.getInstance();
            if (!(AppController2.getScreen(accountId) instanceof ContactEditForm))
            {
                AppController2.getInstance();
                if (!(AppController2.getScreen(accountId) instanceof CallLogScreen))
                {
                    AppController2.getInstance().goBack(accountId);
                    AppController2.getInstance().refreshScreen(accountId);
                }
            }
            info.put("title", Strings.get(accountId, Strings.TITLE));
            // Types 0 and 2 share one text, while 1 and 3 each have their own. Any other type
            // leaves the notice without a text entry.
            switch (type)
            {
                case 0:
                case 2:
                    info.put("text", Strings.get(accountId, Strings.SEARCH_EMPTY));
                    break;
                case 1:
                    info.put("text", Strings.get(accountId, Strings.NO_ROOMS_FOUND));
                    break;
                case 3:
                    info.put("text", Strings.get(accountId, Strings.SEARCH_MANY));
                    break;
                default:
                    break;
            }
            SoftkeyBar cmd = new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ActionTask(accountId, 98)), null);
            info.put("cmdLine", cmd);
            AlertManager.getInstance().showWithOptions(accountId, 16, true, info);
            return;
        }
        // A non-empty result opens the screen for its search type: type 0 opens 30, type 1 opens
        // 31 and type 3 opens 49. For type 2 or any other value no screen opens and only the
        // current one is refreshed.
        info.put("results", results);
        int st = session.getSearchType();
        if (st == 0) AppController2.getInstance().showScreen(accountId, 30, info);
        else if (st == 1) AppController2.getInstance().showScreen(accountId, 31, info);
        else if (st == 3) AppController2.getInstance().showScreen(accountId, 49, info);
        AppController2.getInstance().refreshScreen(accountId);
    }

    /** Per-transaction state update. */
    public final void onTransactionState(int transactionId, int state)
    {
        // State 5 is handled as a failure whatever the transaction id: error alert, then screen 2,
        // then a reload. The -1 check further down does not apply to it.
        if (state == 5)
        {
            Hashtable info = new Hashtable();
            AppController2 controller = AppController2.getInstance();
            int code = session.getErrorCode(transactionId);
            String errorText = session.getErrorText(code);
            // The first $ in the error text is replaced by the account title.
            errorText = TextUtil.replaceFirst(errorText, "$", Strings.get(accountId, Strings.TITLE));
            info.put("title", Strings.get(accountId, Strings.TITLE));
            // Codes above 99 are shown with their number: for 404 the text gains a new line and
            // "(code: 404)", while 50 adds nothing.
            if (code > 99) errorText = errorText + "\n(code: " + code + ")";
            info.put("text", errorText);
            SoftkeyBar cmd = new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ActionTask(accountId, 98)), null);
            info.put("cmdLine", cmd);
            AlertManager.getInstance().showWithOptions(accountId, 32, false, info);
            controller.showScreen(accountId, 2);
            controller.reloadCurrent();
            return;
        }
        String statusText = "";
        // The parameter shadows the field, so this tests the id passed in, not the stored
        // transactionId.
        if (transactionId != -1)
        {
            boolean shouldRefresh = false;
            // With layoutMode 0 every state shows the same connecting text followed by a space
            // and loginName.
            if (UiStyle.layoutMode == 0)
            {
                String connecting = Strings.get(accountId, Strings.STATE_CONNECTING);
                connecting = TextUtil.replaceFirst(connecting, "$", Strings.get(accountId, Strings.TITLE));
                statusText = connecting + " " + loginName;
            }
            else
            {
                // State 1 and any unknown state leave statusText empty; only state 2 also sets
                // shouldRefresh.
                switch (state)
                {
                    case 0:
                        statusText = Strings.get(accountId, Strings.CONNECTING);
                        break;
                    case 2:
                        statusText = Strings.get(accountId, Strings.STATE_WAITING);
                        shouldRefresh = true;
                        break;
                    case 3:
                        statusText = Strings.get(accountId, Strings.LOADING_CONTACTS);
                        break;
                    case 4:
                        statusText = Strings.get(accountId, Strings.UPDATING_STATUS);
                        break;
                    default:
                        break;
                }
            }
            new StringBuffer().append("on state: [").append(statusText).append("]").toString();
            UserInterface currScreen = MainCanvas.getInstance().getCurrentDisplay();
            // The text is set only on this account's progress screen, and only while the session
            // is still connecting; the repaint below happens in every case.
            if (currScreen.accountId == accountId && currScreen instanceof ProgressScreen && session.isConnecting())
            {
                ((ProgressScreen) currScreen).setMessage(statusText);
                // For state 2 the progress screen's command bar is replaced by one without
                // commands.
                if (shouldRefresh) currScreen.panel = new SoftkeyBar(null, null);
            }
            MainCanvas.getInstance().repaintCurrentDisplay();
        }
        new StringBuffer().append("Transaction State ").append(transactionId).append(" state ").append(state).toString();
    }

    public final void onPendingCount(int cnt)
    {
        // The slot is cleared first, so an earlier alert of this account gives way to the count
        // notice.
        AlertManager.getInstance().clearSlot(accountId, false);
        Hashtable info = new Hashtable();
        info.put("title", Strings.get(accountId, Strings.TITLE));
        // For cnt 3 the text is "3" followed by COUNT_SUFFIX; zero or a negative count shows
        // NO_CONNECTION_TEXT.
        if (cnt > 0)
        {
            info.put("text", String.valueOf(cnt) + Strings.get(accountId, Strings.COUNT_SUFFIX));
        }
        else
        {
            info.put("text", Strings.get(accountId, Strings.NO_CONNECTION_TEXT));
        }
        SoftkeyBar cmd = new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ActionTask(accountId, 98)), null);
        info.put("cmdLine", cmd);
        CallLogScreen.getInstance(accountId).requestRefresh(false);
        AppController2.getInstance();
        // Nothing is shown unless this account's screen is a progress screen; the list refresh
        // above happens either way.
        if (AppController2.getScreen(accountId) instanceof ProgressScreen)
        {
            // A positive count switches to screen 5 with the alert passed false as its third
            // argument. Otherwise the user goes back, the slot is released and the alert follows
            // with true.
            if (cnt > 0)
            {
                AlertManager.getInstance().showWithOptions(accountId, 32, false, info);
                AppController2.getInstance().showScreen(accountId, 5);
                AppController2.getInstance().setNavigationMode(accountId, 0);
                return;
            }
            AppController2.getInstance().goBack(accountId);
            AppController2.getInstance().setNavigationMode(accountId, 0);
            AlertManager.getInstance().release(accountId);
            AlertManager.getInstance().showWithOptions(accountId, 32, true, info);
        }
    }

    public final void onContactAdded(int transactionId, String contactKey, boolean duplicate)
    {
        new StringBuffer().append("Contact Added [").append(contactKey).append("]").toString();
        CallLogScreen.getInstance(accountId).requestRefresh(false);
        // Becomes false only when this account's alert screen is in front.
        boolean shouldShowPopup = true;
        UserInterface currScreen = MainCanvas.getInstance().getCurrentScreen();
        // This branch clears the stored id, so the matching branch below cannot run: a
        // non-duplicate add then always reaches the last branch and is shown with popup false.
        if (currScreen.accountId == accountId && MainCanvas.getInstance().getCurrentScreen() instanceof AlertScreen)
        {
            shouldShowPopup = false;
            this.transactionId = -1;
            AppController2.getInstance().goBack(accountId);
        }
        else
        {
            // Otherwise any alert of this account is released before the new notice.
            AlertManager.getInstance().release(accountId);
        }
        Hashtable info = new Hashtable();
        info.put("title", Strings.get(accountId, Strings.ADDED_TITLE));
        Contact2 contact = session.findContact(contactKey);
        // Example: with ADDED_CONTACT_TEXT "% is already listed" and key "bob", the text becomes
        // "bob is already listed". Only the first % is replaced, and a text without % is used
        // unchanged.
        if (duplicate)
        {
            String msg = Strings.get(accountId, Strings.ADDED_CONTACT_TEXT);
            if (msg.indexOf("%") != -1) msg = msg.substring(0, msg.indexOf('%')) + contactKey + msg.substring(msg.indexOf('%') + 1);
            info.put("text", msg);
        }
        else
        {
            String name = null;
            if (contact != null) name = contact.getDisplayName();
            // A contact without a display name, or one the session cannot find, is named by its
            // key.
            if (name == null || name.equals("")) name = contactKey;
            info.put("text", name + " " + Strings.get(accountId, Strings.ADDED_SUFFIX));
        }
        // A duplicate ends here. If the previous main screen was the help screen, action 99 runs;
        // otherwise screen 5 opens and reloads. A popup follows either way.
        if (duplicate)
        {
            if (MainCanvas.getInstance().getPreviousMainScreen() instanceof HelpScreen)
            {
                UiAction.runAction(new ActionTask(accountId, 99));
            }
            else
            {
                AppController2.getInstance().showScreen(accountId, 5, null);
                AppController2.getInstance().reloadCurrent();
            }
            AlertManager.getInstance().showWithOptions(accountId, 16, true, info);
            return;
        }
        // For the answer to our own request, the screen that started it is closed in a way that
        // depends on its type.
        if (this.transactionId != -1 && transactionId == this.transactionId)
        {
            UserInterface scr = AppController2.getInstance().getScreenForAccount(accountId);
            if (scr instanceof ContactOptionsScreen) ((ContactOptionsScreen) scr).returnToPrevious();
            else if (scr instanceof ContactEditForm) AppController2.getInstance().showScreen(accountId, 5, null);
            else if (scr instanceof HelpScreen) AppController2.getInstance().showScreen(accountId, 5, null);
            else AppController2.getInstance().goBack(accountId);
            AppController2.getInstance().setNavigationMode(accountId, 0);
            // The confirmation is skipped when the session has no contact for the key.
            if (contact != null) AlertManager.getInstance().showWithOptions(accountId, 32, true, info);
        }
        else
        {
            AppController2.getInstance();
            // An add that is not our own request, arriving while the contact edit form is open,
            // gets an OK command with action 100; in other cases no command bar is set.
            if (AppController2.getScreen(accountId) instanceof ContactEditForm)
            {
                info.put("cmdLine", new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ActionTask(accountId, 100)), null));
            }
            AlertManager.getInstance().showWithOptions(accountId, 32, shouldShowPopup, info);
        }
    }

    public final void onContactRemoved(int transactionId, String contactKey)
    {
        new StringBuffer().append("Contact Removed [").append(contactKey).append("]").toString();
        CallLogScreen.getInstance(accountId).requestRefresh(false);
        ConversationManager.getInstance();
        // select(true) runs only when the conversation list holds an entry for the key, and it
        // runs before that conversation is removed.
        if (ConversationItem.getInstance(accountId).indexOfMessage(contactKey) > -1)
        {
            ConversationItem.getInstance(accountId).select(true);
        }
        ConversationManager.getInstance();
        ConversationManager.removeConversationByName(accountId, contactKey);
        UserInterface currScreen = MainCanvas.getInstance().getCurrentScreen();
        // As in onContactAdded, this account's alert screen in front clears the stored id, so the
        // removal is then reported through the second branch below.
        if (currScreen.accountId == accountId && MainCanvas.getInstance().getCurrentScreen() instanceof AlertScreen)
        {
            this.transactionId = -1;
        }
        else
        {
            AlertManager.getInstance().release(accountId);
        }
        String msg = Strings.get(accountId, Strings.ROOM_REMOVED_SUFFIX);
        Hashtable info = new Hashtable();
        info.put("title", Strings.get(accountId, Strings.REMOVED_TITLE));
        // Example: key "bob" with the suffix "removed" gives "bob removed". The key is shown as
        // given, not a display name.
        info.put("text", contactKey + " " + msg);
        SoftkeyBar cmd = new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ActionTask(accountId, 98)), null);
        info.put("cmdLine", cmd);
        // Our own request gets an alert without popup, then goes back. In other cases a showing
        // contact list reloads and a popup follows.
        if (this.transactionId != -1 && transactionId == this.transactionId)
        {
            AlertManager.getInstance().showWithOptions(accountId, 32, false, info);
            AppController2.getInstance().goBack(accountId);
            AppController2.getInstance().setNavigationMode(accountId, 0);
        }
        else
        {
            AppController2.getInstance();
            BaseListScreen bz = (BaseListScreen) AppController2.getScreen(accountId);
            if (bz instanceof ContactListScreen)
            {
                ((ContactListScreen) bz).reloadContacts();
            }
            CallLogScreen.getInstance(accountId).requestRefresh(true);
            AlertManager.getInstance().showWithOptions(accountId, 32, true, info);
        }
    }

    public final void onContactBlocked(int transactionId, String contactKey, boolean messageSent)
    {
        new StringBuffer().append("Contact Blocked [").append(contactKey).append("]").toString();
        String msg = Strings.get(accountId, Strings.BLOCKED_TEXT);
        // messageSent picks the alternate text; the title stays the same either way.
        if (messageSent) msg = Strings.get(accountId, Strings.BLOCKED_TEXT_ALT);
        Hashtable info = new Hashtable();
        info.put("title", Strings.get(accountId, Strings.BLOCKED_TITLE));
        info.put("text", contactKey + " " + msg);
        SoftkeyBar cmd = new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ActionTask(accountId, 98)), null);
        info.put("cmdLine", cmd);
        AlertManager.getInstance().release(accountId);
        CallLogScreen.getInstance(accountId).requestRefresh(false);
        ConversationManager.getInstance();
        // The second refresh passes true only while the call log screen is in front.
        CallLogScreen.getInstance(accountId).requestRefresh(MainCanvas.getInstance().getCurrentScreen() instanceof CallLogScreen);
        ConversationItem.getInstance(accountId).select(true);
        if (this.transactionId != -1 && transactionId == this.transactionId)
        {
            AlertManager.getInstance().showWithOptions(accountId, 32, false, info);
            AppController2.getInstance().goBack(accountId);
            // After our own block request, a key with no contact (checked after normalizing) loses
            // its conversation, unless addNonContactToBlockedList is set or a message was sent. An
            // open conversation screen then gives way to screen 5.
            boolean addNonContact = ConfigManager.getInstance().getCommunityBoolean(accountId, "addNonContactToBlockedList", false);
            String key = TextUtil.normalizeKey(contactKey, accountId);
            if (session.findContact(key) == null && !addNonContact && !messageSent)
            {
                ConversationManager.getInstance();
                ConversationManager.removeConversationByName(accountId, contactKey);
                AppController2.getInstance();
                BaseListScreen bz = (BaseListScreen) AppController2.getScreen(accountId);
                if (bz instanceof ConversationScreen) AppController2.getInstance().showScreen(accountId, 5);
            }
            AppController2.getInstance().reloadCurrent();
        }
        else
        {
            AlertManager.getInstance().showWithOptions(accountId, 32, true, info);
        }
        AppController2.getInstance();
        UserInterface scr = AppController2.getScreen(accountId);
        // In every case an open conversation screen of this slot redraws its messages.
        if (scr instanceof ConversationScreen) ((ConversationScreen) scr).refreshMessages(true);
    }

    public final void onStatusChanged(int errorCode)
    {
        // The value goes to billing as a connection-lost code; showFailure also routes here while
        // billing is active.
        BillingManager.getInstance(accountId).onConnectionLost(errorCode);
    }

    /** Disconnect notification. */
    public final void onDisconnected()
    {
        // update() runs these same three steps before its own progress-screen check.
        AlertManager.getInstance().clearSlot(accountId, false);
        CallLogScreen.getInstance(accountId).requestRefresh(false);
        ConversationItem.getInstance(accountId).select(false);
    }

    /** Warns an active session unless the sign-in screen is showing. */
    public final void onAuthRequired()
    {
        AppController2.getInstance();
        UserInterface currentScreen = AppController2.getCurrentScreen();
        // The warning is skipped for an inactive session and while the sign-in screen is up. It
        // goes through showWithData rather than showWithOptions.
        if (session.isActive() && !(currentScreen instanceof SignInScreen))
        {
            Hashtable info = new Hashtable();
            info.put("text", Strings.get(accountId, Strings.SESSION_WARNING_TEXT));
            info.put("title", Strings.get(accountId, Strings.TITLE));
            SoftkeyBar cmd = new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ActionTask(accountId, 98)), null);
            info.put("cmdLine", cmd);
            AlertManager.getInstance().showWithData(accountId, 32, info);
        }
    }

    // ------------------------------------------------------------------
    // Credential / configuration access
    // ------------------------------------------------------------------

    public final void setAutoSignIn(boolean autoSignIn)
    {
        this.autoSignIn = autoSignIn;
    }

    public final boolean isAutoSignIn()
    {
        return autoSignIn;
    }

    /**
     * Only switches the flag on. setCredentials, or a login or connection error with
     * resetLoginScreenValuesOnLoginFailure configured, turns it off.
     */
    public final void enableSavePassword()
    {
        savePassword = true;
    }

    public final boolean isSavePassword()
    {
        return savePassword;
    }

    public final void setStatusMessage(String statusMessage)
    {
        this.statusMessage = statusMessage;
    }

    public final boolean isNotifyOnline()
    {
        return notifyOnline;
    }

    public final void setNotifyOnline(boolean notifyOnline)
    {
        this.notifyOnline = notifyOnline;
    }

    public final boolean isNotifyOnMessage()
    {
        return notifyOnMessage;
    }

    public final void setNotifyOnMessage(boolean notifyOnMessage)
    {
        this.notifyOnMessage = notifyOnMessage;
    }

    public final boolean isAudibleAlerts()
    {
        return audibleAlerts;
    }

    public final boolean isShowOfflineContacts()
    {
        return showOfflineContacts;
    }

    public final void setShowOfflineContacts(boolean v)
    {
        showOfflineContacts = v;
    }

    public final boolean isGroupsMode()
    {
        return groupsMode;
    }

    public final void setGroupsMode(boolean v)
    {
        groupsMode = v;
    }

    public final String getPassword()
    {
        return password;
    }

    public final String getLoginName()
    {
        return loginName;
    }

    /**
     * Returns the live array, not a copy; after readFrom it is the same array that is stored under
     * AVATAR_KEY in cachedProperties.
     */
    public final String[] getEmoticons()
    {
        return emoticons;
    }

    public final void setEmoticon(int index, String value)
    {
        // index must lie in 0..STRING_COUNT-1 or ArrayIndexOutOfBoundsException follows, and a
        // null value makes the next writeTo throw.
        emoticons[index] = value;
    }

    /**
     * Sets everything login needs in one call. Nothing is persisted here; login saves before it
     * connects.
     */
    public final void setCredentials(String loginName, String password, boolean savePassword, boolean autoSignIn, int statusIndex)
    {
        this.loginName = loginName;
        this.password = password;
        this.savePassword = savePassword;
        this.autoSignIn = autoSignIn;
        this.statusIndex = statusIndex;
    }

    public final void setAutoSignInAndStatus(boolean autoSignIn, int statusIndex)
    {
        this.autoSignIn = autoSignIn;
        this.statusIndex = statusIndex;
    }

    /** Records the current login as a first-time login and allows a seamless login with it. */
    public final void markDirty()
    {
        // savedLogin copies loginName as it is now. A later change of loginName makes
        // canLoginSeamlessly compare against this older value.
        savedLogin = loginName;
        firstTimeLogin = true;
        seamlessReady = true;
    }

    public final void clearDirty()
    {
        seamlessReady = false;
    }

    public final boolean canLoginSeamlessly()
    {
        // Example: after markDirty with loginName "ann", the keys match and seamlessReady is true,
        // so the result is true; after clearDirty it is false. With loginName "bob" against
        // savedLogin "ann", or a null loginName, the result is just the seamlessLogin setting.
        boolean seamless = ConfigManager.getInstance().getCommunityBoolean(accountId, "seamlessLogin", false);
        if (loginName != null && TextUtil.isSameKey(loginName, savedLogin, accountId))
        {
            // A matching but empty login name is refused when seamlessLogin is configured.
            if ((seamless && loginName.equals("")) || !seamlessReady) return false;
            return true;
        }
        else if (seamless) return true;
        return false;
    }

    public final boolean isAvatarSupported()
    {
        // This and the next three checks read the per-account setting on every call, defaulting to
        // false.
        return ConfigManager.getInstance().getCommunityBoolean(accountId, "avatarSupport", false);
    }

    public final boolean isPropertiesSupported()
    {
        return ConfigManager.getInstance().getCommunityBoolean(accountId, "propertiesSupport", false);
    }

    public final boolean isNudgeEnabled()
    {
        return ConfigManager.getInstance().getCommunityBoolean(accountId, "enableNudge", false);
    }

    public final boolean isHandleGroups()
    {
        return ConfigManager.getInstance().getCommunityBoolean(accountId, "handleGroups", false);
    }

    public final boolean isVibrateOnNudge()
    {
        return vibrateOnNudge;
    }

    public final void setVibrateOnNudge(boolean v)
    {
        vibrateOnNudge = v;
    }

    public final String getNudgePattern()
    {
        return ConfigManager.getInstance().getCommunityString(accountId, "nudgePattern", "( ( Nudge ) )");
    }

    public final void setStatusIndex(int b)
    {
        statusIndex = b;
    }

    public final int getStatusIndex()
    {
        return statusIndex;
    }

    public final void setPendingAction(boolean pendingAction)
    {
        this.pendingAction = pendingAction;
    }

    public final boolean isPendingAction()
    {
        return pendingAction;
    }

    /**
     * Restores the defaults. The notification flags come from the community settings with the
     * defaults shown, while statusIndex, firstTimeLogin and cachedProperties are left as they are.
     */
    public final void reset()
    {
        // Strings are set to "" rather than null so writeTo can write them.
        loginName = "";
        password = "";
        savePassword = false;
        autoSignIn = false;
        savedLogin = "";
        notifyOnMessage = ConfigManager.getInstance().getCommunityBoolean(accountId, "notifyWhenReceivingMessage", true);
        audibleAlerts = ConfigManager.getInstance().getCommunityBoolean(accountId, "AudibleAlertsInActiveConversation", false);
        notifyOnline = ConfigManager.getInstance().getCommunityBoolean(accountId, "notifyContactsComeOnline", true);
        vibrateOnNudge = ConfigManager.getInstance().getCommunityBoolean(accountId, "notifyNudgeVibration", true);
        showOfflineContacts = ConfigManager.getInstance().getCommunityBoolean(accountId, "showOfflineContacts", true);
        groupsMode = ConfigManager.getInstance().getCommunityBoolean(accountId, "groupsMode", true);
        statusMessage = "";
        pendingAction = false;
        seamlessReady = false;
        this.transactionId = -1;
        // Entry i takes the global string KEY_BASE + i, not an account-specific one. If the array
        // is the one stored under AVATAR_KEY, that entry changes too.
        for (int i = 0; i < Strings.STRING_COUNT; i++)
        {
            emoticons[i] = Strings.get(Strings.KEY_BASE + i);
        }
    }

    public final String getName()
    {
        // Example: slot 2 gives "community2", so each slot has its own name.
        return "community" + accountId;
    }

    // ------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------

    public final void readFrom(DataInputStream stream) throws IOException
    {
        // Fields are read in exactly the order writeTo writes them. Adding, dropping or
        // reordering a field in one method without the other misreads every stored record.
        loginName = stream.readUTF();
        // Fields are assigned one by one, so a stream that ends early throws EOFException with the
        // earlier fields already replaced and the rest unchanged.
        password = stream.readUTF();
        savePassword = stream.readBoolean();
        autoSignIn = stream.readBoolean();
        savedLogin = stream.readUTF();
        notifyOnMessage = stream.readBoolean();
        audibleAlerts = stream.readBoolean();
        notifyOnline = stream.readBoolean();
        showOfflineContacts = stream.readBoolean();
        groupsMode = stream.readBoolean();
        statusMessage = stream.readUTF();
        // The stored request id is restored as well, so a callback for a request sent before the
        // save can still match after a reload.
        this.transactionId = stream.readInt();
        vibrateOnNudge = stream.readBoolean();
        statusIndex = stream.readInt();
        pendingAction = stream.readBoolean();
        seamlessReady = stream.readBoolean();
        // The tail of the record is an int count, then for each entry a key and exactly
        // STRING_COUNT strings. Entries are added to the existing table, so keys the stream lacks
        // stay in it.
        int cachedPropCount = stream.readInt();
        for (int i = 0; i < cachedPropCount; i++)
        {
            String key = stream.readUTF();
            String[] values = new String[Strings.STRING_COUNT];
            for (int j = 0; j < Strings.STRING_COUNT; j++)
            {
                values[j] = stream.readUTF();
            }
            cachedProperties.put(key, values);
        }
        if (cachedProperties.get(TextUtil.AVATAR_KEY) != null)
        {
            // From here emoticons is the cached array itself, so later setEmoticon calls also
            // change the entry that writeTo stores.
            emoticons = (String[]) cachedProperties.get(TextUtil.AVATAR_KEY);
        }
        // readUTF never returns null, so this only fires when no AVATAR_KEY entry was read and the
        // constructor's empty array is still in use.
        if (emoticons[0] == null)
        {
            for (int i = 0; i < Strings.STRING_COUNT; i++)
            {
                emoticons[i] = Strings.get(Strings.KEY_BASE + i);
            }
        }
    }

    /** Serializes this controller; the password and auto sign-in flag are only kept when the password is saved. */
    public final void writeTo(DataOutputStream stream) throws IOException
    {
        // The current array is stored under AVATAR_KEY so it is written with the other sets and
        // picked up again by readFrom.
        if (cachedProperties.get(TextUtil.AVATAR_KEY) != null) cachedProperties.remove(TextUtil.AVATAR_KEY);
        // After this put the table holds at least one entry, so the count written below is at
        // least 1.
        cachedProperties.put(TextUtil.AVATAR_KEY, emoticons);
        // DataOutputStream.writeUTF throws NullPointerException on null. loginName, savedLogin,
        // statusMessage and every cached string must therefore be non-null; reset sets
        // them to "".
        stream.writeUTF(loginName);
        // Without savePassword an empty string is written, which keeps the field position that
        // readFrom expects.
        if (savePassword) stream.writeUTF(password);
        else stream.writeUTF("");
        // savePassword itself is always written, so readFrom restores the user's choice even when
        // the password is not kept.
        stream.writeBoolean(savePassword);
        // After a reload autoSignIn can only be true if savePassword was true as well.
        if (savePassword) stream.writeBoolean(autoSignIn);
        else stream.writeBoolean(false);
        stream.writeUTF(savedLogin);
        stream.writeBoolean(notifyOnMessage);
        stream.writeBoolean(audibleAlerts);
        stream.writeBoolean(notifyOnline);
        stream.writeBoolean(showOfflineContacts);
        stream.writeBoolean(groupsMode);
        stream.writeUTF(statusMessage);
        // Written even when it is -1, which keeps every field up to the table at a fixed position.
        stream.writeInt(transactionId);
        stream.writeBoolean(vibrateOnNudge);
        stream.writeInt(statusIndex);
        stream.writeBoolean(pendingAction);
        stream.writeBoolean(seamlessReady);
        // The count comes first and must equal the number of entries the loop writes. Enumeration
        // order is arbitrary, and readFrom does not depend on it.
        stream.writeInt(cachedProperties.size());
        Enumeration e = cachedProperties.keys();
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            stream.writeUTF(key);
            String[] values = (String[]) cachedProperties.get(key);
            // Every array must have at least STRING_COUNT entries with none null; only the first
            // STRING_COUNT are written.
            for (int j = 0; j < Strings.STRING_COUNT; j++)
            {
                stream.writeUTF(values[j]);
            }
        }
    }

    /**
     * Used by onLoginSuccess and logout. login sets loggedIn directly, without telling
     * AppController2.
     */
    private void setLoggedIn(boolean b)
    {
        AppController2.getInstance().setAccountActive(accountId, b);
        loggedIn = b;
    }

    public final boolean isLoggedIn()
    {
        // Answers from the session's state, not from the loggedIn field.
        return session.isActive();
    }

    public final CommunityUIHandler getSession()
    {
        return session;
    }

    public final String getTitle()
    {
        return Strings.get(accountId, Strings.TITLE);
    }

    /** Stores the settings and starts connecting with the current credentials. */
    public final void login()
    {
        try
        {
            // Settings are saved before connecting, so the credentials of this attempt persist
            // even if it fails; a save error is ignored.
            RmsManager.save(this);
        }
        catch (Exception e)
        {
        }
        // The returned id becomes the stored transactionId that later callbacks are matched
        // against, and loggedIn is set before any answer arrives.
        transactionId = session.connect(loginName, password, statusIndex, savePassword);
        loggedIn = true;
    }

    public final void connect()
    {
        // With the credentials cleared first, login saves and connects with empty strings.
        loginName = "";
        password = "";
        login();
    }

    /** Returns the configured values of this account, or null if one of them is empty. */
    public final String[] captureCredentials()
    {
        // Example: if SLOT_COUNT were 2 with values "a" and "", null is returned; with "a" and "b"
        // the array is {"a", "b"}. Strings.get must not return null here, or equals throws.
        String[] fields = new String[Strings.SLOT_COUNT];
        for (int i = 0; i < fields.length; i++)
        {
            String value = Strings.get(accountId, Strings.SLOT_PREFIX + i);
            if (value.equals("")) return null;
            fields[i] = value;
        }
        return fields;
    }

    /** Logs off a logged-in account with a notice; otherwise logs off, or refreshes all accounts when auto sign-in is set. */
    public final void useUserCredentials()
    {
        AppController2 controller = AppController2.getInstance();
        // Three outcomes. Signed in: it logs off without a reconnect and shows a notice whose OK
        // goes to screen 2, with the first $ of LOGIN_WARNING replaced by the title. Not signed in
        // and without auto sign-in: it only logs off. With auto sign-in: all accounts are
        // refreshed.
        if (loggedIn)
        {
            logout(false);
            Hashtable info = new Hashtable();
            info.put("title", Strings.get(accountId, Strings.TITLE));
            info.put("text", TextUtil.replaceFirst(Strings.get(accountId, Strings.LOGIN_WARNING), "$", Strings.get(accountId, Strings.TITLE)));
            SoftkeyBar cmd = new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ScreenNavigator(accountId, 2)), null);
            info.put("cmdLine", cmd);
            AlertManager.getInstance().showWithOptions(accountId, 16, true, info);
            return;
        }
        if (!autoSignIn)
        {
            logout(false);
            return;
        }
        if (autoSignIn) controller.refreshAll();
    }

    public final void onContactUnblocked(int transactionId, String contactKey, boolean messageSent)
    {
        new StringBuffer().append("Contact Unblocked [").append(contactKey).append("]").toString();
        CallLogScreen.getInstance(accountId).requestRefresh(true);
        AlertManager.getInstance().release(accountId);
        String msg = Strings.get(accountId, Strings.UNBLOCKED_TEXT);
        String title = Strings.get(accountId, Strings.UNBLOCKED_TITLE);
        // messageSent switches both the text and the title.
        if (messageSent)
        {
            msg = Strings.get(accountId, Strings.UNBLOCKED_TEXT_ALT);
            title = Strings.get(accountId, Strings.UNBLOCKED_TITLE_ALT);
        }
        Hashtable info = new Hashtable();
        info.put("title", title);
        info.put("text", contactKey + " " + msg);
        SoftkeyBar cmd = new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ActionTask(accountId, 98)), null);
        info.put("cmdLine", cmd);
        // Our own request goes back and reloads before the popup; every unblock then gets the same
        // popup.
        if (this.transactionId != -1 && transactionId == this.transactionId)
        {
            AppController2.getInstance().goBack(accountId);
            AppController2.getInstance().reloadCurrent();
        }
        AlertManager.getInstance().showWithOptions(accountId, 32, true, info);
        AppController2.getInstance();
        UserInterface scr = AppController2.getScreen(accountId);
        if (scr instanceof ConversationScreen) ((ConversationScreen) scr).refreshMessages(true);
    }

    public final void onLoginError(int transactionId)
    {
        Hashtable info = new Hashtable();
        // The session maps the request id to an error code, and that code to its text.
        int code = session.getErrorCode(transactionId);
        String errorText = session.getErrorText(code);
        if (code > 99) errorText = errorText + "\n(code: " + code + ")";
        // The help hint is appended only for RETRY_CODE and only when help is available;
        // onConnectionError appends it without that check.
        if (code == ErrorCodes.RETRY_CODE && AppController2.getInstance().isHelpAvailable())
        {
            String confirmValue = Strings.get(Strings.HELP);
            String confirmMessage = Strings.get(-1, Strings.CONFIRM_FORMAT, confirmValue);
            errorText = errorText + confirmMessage;
        }
        info.put("title", Strings.get(accountId, Strings.TITLE));
        info.put("text", errorText);
        info.put("cmdLine", new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ActionTask(accountId, 98)), null));
        // 403 and 503 end in their own case with a non-popup alert and login screen 2. 800 and
        // every other code continue to the popup at the end.
        switch (code)
        {
            case 403:
            case 503:
            {
                AlertManager.getInstance().clearSlot(accountId, false);
                AlertManager.getInstance().showWithOptions(accountId, 16, false, info);
                // With resetLoginScreenValuesOnLoginFailure set, auto sign-in and password saving
                // are switched off on the controller AppController2 holds for this slot. Nothing
                // is saved here.
                boolean resetValues = ConfigManager.getInstance().getCommunityBoolean(accountId, "resetLoginScreenValuesOnLoginFailure", false);
                if (resetValues)
                {
                    AppController2.getInstance();
                    CommunityController community = AppController2.getCommunity(accountId);
                    community.autoSignIn = false;
                    AppController2.getInstance();
                    AppController2.getCommunity(accountId).savePassword = false;
                }
                AppController2.getInstance().showScreen(accountId, 2);
                AppController2.getInstance().setNavigationMode(accountId, 0);
                return;
            }
            case 800:
            {
                // 800 replaces the OK command's action 98 with 100 and goes back one screen.
                info.put("cmdLine", new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ActionTask(accountId, 100)), null));
                AppController2.getInstance().goBack(accountId);
                AppController2.getInstance().setNavigationMode(accountId, 0);
                break;
            }
            default:
            {
                AppController2.getInstance();
                if (AppController2.getScreen(accountId) instanceof ProgressScreen)
                {
                    // Example: with public identity on and a first-time login, the progress screen
                    // is left only once publicIdentityPending is set and the session has stopped
                    // connecting. In every other case leaving only needs the session to have
                    // stopped connecting.
                    boolean publicIdentity = ConfigManager.getInstance().getCommunityBoolean(accountId, "enablePublicIdentity", false);
                    boolean leaveScreen = false;
                    if (publicIdentity && firstTimeLogin)
                    {
                        if (publicIdentityPending && !session.isConnecting())
                        {
                            leaveScreen = true;
                        }
                    }
                    else if (!session.isConnecting())
                    {
                        leaveScreen = true;
                    }
                    if (leaveScreen)
                    {
                        AppController2.getInstance().goBack(accountId);
                        AppController2.getInstance();
                        // If going back lands on the identity screen, the user is sent on to
                        // screen 2.
                        if (AppController2.getScreen(accountId) instanceof IdentityScreen)
                        {
                            AppController2.getInstance().showScreen(accountId, 2);
                        }
                        AppController2.getInstance().setNavigationMode(accountId, 0);
                    }
                }
                AppController2.getInstance();
                if (AppController2.getScreen(accountId) instanceof ContactEditForm)
                {
                    // On the contact edit form the slot is cleared before the popup below.
                    AlertManager.getInstance().clearSlot(accountId, false);
                }
                break;
            }
        }
        AlertManager.getInstance().showWithOptions(accountId, 16, true, info);
    }

    /** Opens the screen matching the message code when the message belongs to the current transaction. */
    public final void onServerMessage(int transactionId, int messageCode, String text)
    {
        boolean showMessage = true;
        Hashtable info = new Hashtable();
        info.put("text", text);
        // The three codes are read from this account's strings and parsed on every call, so a
        // non-numeric string throws NumberFormatException. A code matching none of them keeps
        // showMessage true, with only the text in the table.
        if (messageCode == Integer.parseInt(Strings.get(accountId, Strings.INFO_CODE_CALL_LOG)))
        {
            // Call-log messages use mode 1 with screen 5 to return to, and they are shown only
            // while the call log screen is in front.
            info.put("mode", new Integer(1));
            info.put("previousScreenID", new Integer(5));
            if (AppController2.getInstance().getScreenForAccount(accountId) instanceof CallLogScreen)
            {
                info.put("previousScreenID", new Integer(5));
            }
            if (!(AppController2.getInstance().getScreenForAccount(accountId) instanceof CallLogScreen))
            {
                showMessage = false;
            }
        }
        else if (messageCode == Integer.parseInt(Strings.get(accountId, Strings.INFO_CODE_CONTACT_FORM)))
        {
            // Same cast rule as in onRoomClosed: this slot's screen must be a BaseListScreen or
            // null.
            AppController2.getInstance();
            BaseListScreen scr = (BaseListScreen) AppController2.getScreen(accountId);
            // The return screen follows the form's mode: MODE_ADD_CONTACT gives 35,
            // MODE_ADD_CONTACT_FROM_ADDRESS 42 and MODE_EDIT_USERNAME 34. Other modes set none.
            if (scr instanceof ContactEditForm)
            {
                ContactEditForm form = (ContactEditForm) scr;
                if (form.getMode() == ContactEditForm.MODE_ADD_CONTACT)
                {
                    info.put("previousScreenID", new Integer(35));
                }
                else if (form.getMode() == ContactEditForm.MODE_ADD_CONTACT_FROM_ADDRESS)
                {
                    info.put("previousScreenID", new Integer(42));
                }
                else if (form.getMode() == ContactEditForm.MODE_EDIT_USERNAME)
                {
                    info.put("previousScreenID", new Integer(34));
                }
            }
            if (!(AppController2.getInstance().getScreenForAccount(accountId) instanceof ContactEditForm))
            {
                showMessage = false;
            }
        }
        else if (messageCode == Integer.parseInt(Strings.get(accountId, Strings.INFO_CODE_SETTINGS)))
        {
            // Settings messages return to screen 10 and are shown only on the account edit screen.
            info.put("previousScreenID", new Integer(10));
            if (!(AppController2.getInstance().getScreenForAccount(accountId) instanceof AccountEditScreen))
            {
                showMessage = false;
            }
        }
        // Screen 16 opens only for the answer to our own request, and only when the screen check
        // above passed.
        if (this.transactionId != -1 && transactionId == this.transactionId && showMessage)
        {
            AppController2.getInstance().showScreen(accountId, 16, info);
            AppController2.getInstance().setNavigationMode(accountId, 0);
        }
    }

    public final void scheduleReconnect()
    {
        // Clearing publicIdentityPending first means that a later login error on a first-time
        // login with public identity keeps the progress screen until onPropertiesLoaded sets the
        // flag again.
        publicIdentityPending = false;
        logout(true);
    }

    /** Logs the account off and resets its screens. */
    private void logout(boolean shouldReconnect)
    {
        // The slot is marked inactive before the check below. While any account is active, this
        // slot's screen becomes screen 2, reloaded if it is in front.
        setLoggedIn(false);
        boolean someoneAlreadyLoggedOff = AppController2.getInstance().isAnyAccountActive();
        if (someoneAlreadyLoggedOff)
        {
            AppController2.getInstance().showScreen(accountId, 2);
            if (accountId == MainCanvas.getInstance().getCurrentScreen().accountId) AppController2.getInstance().reloadCurrent();
        }
        // The call log, the sign-in flag and the alerts of this slot are reset in every case; only
        // a reconnect also clears the alert slot.
        CallLogScreen.getInstance(accountId).reset();
        SignInScreen.markAutoSignIn(accountId);
        AlertManager.getInstance().reset(accountId);
        if (shouldReconnect) AlertManager.getInstance().clearSlot(accountId, false);
        // Action 23 runs before the account is hidden and the active account's list is refreshed.
        UiAction.runAction(new ActionTask(accountId, 23));
        AppController2.getInstance().setAccountVisible(accountId, false);
        AppController2.getInstance();
        CallLogScreen.getInstance(AppController2.getActiveAccountId()).requestRefresh(true);
    }

    public final void showMaxContactsWarning(boolean full)
    {
        Hashtable info = new Hashtable();
        String msg = null;
        if (full) msg = Strings.get(accountId, Strings.MAX_CONTACTS_FULL);
        else msg = Strings.get(accountId, Strings.MAX_CONTACTS_WARN);
        int maxContacts = ConfigManager.getInstance().getCommunityInt(accountId, "maxContactsNumber", 150);
        // Only the first % is replaced: "Limit of % reached" with no maxContactsNumber configured
        // becomes "Limit of 150 reached".
        if (msg.indexOf('%') != -1) msg = msg.substring(0, msg.indexOf('%')) + maxContacts + msg.substring(msg.indexOf('%') + 1, msg.length());
        info.put("text", msg);
        info.put("title", Strings.get(accountId, Strings.MAX_CONTACTS_TITLE));
        AlertManager.getInstance().showWithData(accountId, 32, info);
    }

    public final void onUpdateRequired(int transactionId)
    {
        Hashtable info = new Hashtable();
        ChatMessage update;
        // Without update info, screen 11 still opens, with an empty table.
        if ((update = session.getUpdateInfo(transactionId)) != null)
        {
            String url = update.getUrl();
            SoftkeyBar cmd = new SoftkeyBar(null, new MenuEntry(Strings.get(accountId, Strings.UPDATE_CLOSE_LABEL), new MessageEvent(0)));
            String text;
            // The right-hand command with MessageEvent(0) is always present. A URL adds an OK
            // command that opens it; without one, the text depends on the global SelfUpgradeable
            // setting.
            if (TextUtil.hasContent(url))
            {
                cmd.setLeft(new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new FileOpenAction(url, true)));
                text = Strings.get(Strings.UPDATE_URL_TEXT);
            }
            else
            {
                boolean selfUpgradeable = ConfigManager.getInstance().getBoolean("SelfUpgradeable", false);
                if (selfUpgradeable)
                {
                    text = Strings.get(Strings.SELF_UPGRADE_TEXT);
                }
                else
                {
                    text = Strings.get(Strings.UPGRADE_TEXT);
                }
            }
            info.put("messageText", text);
            info.put("messageTitle", Strings.get(Strings.UPDATE_TITLE));
            info.put("commandLine", cmd);
        }
        AppController2.getInstance().showScreen(accountId, 11, info);
        AppController2.getInstance().reloadCurrent();
    }

    /** Checks a login name against the rules of this account's community. */
    public final boolean isValidLogin(String login)
    {
        if (login == null)
        {
            return false;
        }
        // Each of the four known slots adds its own check before the shared TextUtil.isValidKey,
        // which is the only check for any other slot.
        if (accountId == AppController2.msnIndex)
        {
            if (login.length() == 0)
            {
                return false;
            }
        }
        else if (accountId == AppController2.icqIndex)
        {
            // Example with useNumericUsername: "12345" goes on to the shared check, while "12a",
            // "" and a number too large for a long fail here.
            if (ConfigManager.getInstance().getCommunityBoolean(accountId, "useNumericUsername", false))
            {
                try
                {
                    Long.parseLong(login, 10);
                }
                catch (NumberFormatException e)
                {
                    return false;
                }
            }
            else if (login.length() == 0)
            {
                return false;
            }
        }
        else if (accountId == AppController2.yahooIndex)
        {
            // Needs an @ after at least one character: "a@b" passes, "@b" and "ab" fail.
            if (login.indexOf("@") < 1)
            {
                return false;
            }
        }
        else if (accountId == AppController2.aimIndex && login.length() == 0)
        {
            return false;
        }
        return TextUtil.isValidKey(login, accountId);
    }

    public final void onAvatarUpdate(String key, boolean v)
    {
        // A cached key with v set only refreshes the screen that shows that contact; every other
        // case sends a request to the session.
        if (v && avatarCache.containsKey(key))
        {
            ((Vector) avatarCache.get(key)).elementAt(1);
            UserInterface currentScreen = MainCanvas.getInstance().getCurrentScreen();
            ConversationManager.getInstance();
            Contact2 contact = ConversationManager.getContact(key, accountId);
            if (currentScreen instanceof ContactDetailsScreen && TextUtil.isSameKey(key, ((ContactDetailsScreen) currentScreen).getContact().getId(), accountId))
            {
                ((ContactDetailsScreen) currentScreen).refreshOrDefer(true);
                return;
            }
            // The conversation check compares contact objects by identity, not by key.
            if (currentScreen instanceof ConversationScreen && ((ConversationScreen) currentScreen).getContact() == contact)
            {
                ((ConversationScreen) currentScreen).scheduleRefresh(true);
                ((ConversationScreen) currentScreen).onShown();
            }
            return;
        }
        // The request is sent even when v is false, but only with v set is its id kept in
        // pendingRequests, which keeps onImageReceivedError silent for it.
        int requestID = session.getContactId(key, false);
        if (v) pendingRequests.put(new Integer(requestID), new Integer(requestID));
    }

    public final Image getAvatarImage(String key)
    {
        byte[] imageBytes = null;
        try
        {
            // The own login takes its bytes from the session; every other key takes element 1 of
            // its cached Vector. A key missing from the cache gives null.
            if (TextUtil.isSameKey(key, loginName, accountId)) imageBytes = session.getOwnAvatarBytes();
            else if (avatarCache.containsKey(key))
            {
                Vector data = (Vector) avatarCache.get(key);
                imageBytes = (byte[]) data.elementAt(1);
            }
        }
        catch (Exception e)
        {
            // Any failure in the lookup, such as a wrong element type, returns null instead of
            // throwing.
            return null;
        }
        try
        {
            if (imageBytes == null)
            {
                return null;
            }
            // Image.createImage throws IllegalArgumentException for bytes it cannot decode, which
            // also ends in null.
            return Image.createImage(imageBytes, 0, imageBytes.length);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Each of these three getters reads one element of the cached Vector as a String, or returns
     * "" for an unknown key. The Vector must therefore hold at least six elements.
     */
    public final String getAvatarField4(String data)
    {
        if (avatarCache.containsKey(data))
        {
            Vector cache = (Vector) avatarCache.get(data);
            return (String) cache.elementAt(4);
        }
        return "";
    }

    public final String getAvatarField5(String data)
    {
        if (avatarCache.containsKey(data))
        {
            Vector cache = (Vector) avatarCache.get(data);
            return (String) cache.elementAt(5);
        }
        return "";
    }

    public final String getAvatarField3(String data)
    {
        if (avatarCache.containsKey(data))
        {
            Vector cache = (Vector) avatarCache.get(data);
            return (String) cache.elementAt(3);
        }
        return "";
    }

    public final void onFileError(String s, int transactionId, String s1)
    {
        // The transfer counts as finished on any result, the upload case below included.
        busy = false;
        String errorMessage = "Error...";
        // Transaction 37 is an upload that succeeded: its link goes to the recipient, with no notice.
        if (transactionId == 37)
        {
            session.saveFile(s1, s);
            return;
        }
        // Example: id 8 shows PICTURE_SEND_FAILED, 55 shows PICTURE_TOO_LARGE, and any other id
        // shows the fixed "Error..." text.
        switch (transactionId)
        {
            case 8:
                errorMessage = Strings.get(accountId, Strings.PICTURE_SEND_FAILED);
                break;
            case 55:
                errorMessage = Strings.get(accountId, Strings.PICTURE_TOO_LARGE);
                break;
            default:
                break;
        }
        AppController2.getInstance();
        BaseListScreen bz = (BaseListScreen) AppController2.getScreen(accountId);
        // The message appears only in an open conversation screen of this slot; anywhere else it
        // is dropped.
        if (bz instanceof ConversationScreen) ((ConversationScreen) bz).addInfoMessage(errorMessage);
    }

    /** Shows a received picture, or an error when no data arrived for the current transaction. */
    public final void onFileReceived(int transactionId, int errorCode, String key, byte[] data)
    {
        busy = false;
        // Results for any other request are ignored, apart from clearing busy above.
        if (this.transactionId != -1 && transactionId == this.transactionId)
        {
            // With no data, a progress screen is left first (otherwise the current screen
            // reloads), then the error code is explained. 53 and unknown codes share
            // FILE_ERROR_TEXT.
            if (data == null)
            {
                AppController2.getInstance();
                if (AppController2.getCurrentScreen() instanceof ProgressScreen)
                {
                    AppController2.getInstance().goBack(accountId);
                }
                else
                {
                    AppController2.getInstance().reloadCurrent();
                }
                Hashtable info = new Hashtable();
                switch (errorCode)
                {
                    case 53:
                    {
                        info.put("text", Strings.get(accountId, Strings.FILE_ERROR_TEXT));
                        info.put("title", Strings.get(accountId, Strings.TITLE));
                        info.put("cmdLine", new SoftkeyBar(null, new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ActionTask(accountId, 98))));
                        AlertManager.getInstance().showWithData(accountId, 16, info);
                        return;
                    }
                    case 54:
                    {
                        info.put("text", Strings.get(accountId, Strings.FILE_MISSING_TEXT));
                        info.put("title", Strings.get(accountId, Strings.TITLE));
                        info.put("cmdLine", new SoftkeyBar(null, new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ActionTask(accountId, 98))));
                        AlertManager.getInstance().showWithData(accountId, 16, info);
                        return;
                    }
                    case 55:
                    {
                        info.put("text", Strings.get(accountId, Strings.FILE_TOO_LARGE_TEXT));
                        info.put("title", Strings.get(accountId, Strings.TITLE));
                        String cancelLabel = Strings.get(accountId, Strings.IMPORT_CANCEL);
                        String openLabel = Strings.get(accountId, Strings.IMPORT_LABEL);
                        ActionTask cancelTask = new ActionTask(accountId, 98);
                        // For 55 the open command browses to the key through FileOpenAction, which
                        // asks first when askBeforeBrowsingToLargeFiles is set.
                        FileOpenAction browse = new FileOpenAction(key);
                        browse.setWarning(ConfigManager.getInstance().getBoolean("askBeforeBrowsingToLargeFiles", false), accountId);
                        MenuEntry cancelEntry = new MenuEntry(cancelLabel, cancelTask);
                        MenuEntry openEntry = new MenuEntry(openLabel, browse);
                        info.put("cmdLine", new SoftkeyBar(openEntry, cancelEntry));
                        AlertManager.getInstance().showWithOptions(accountId, 8, true, info);
                        return;
                    }
                    default:
                    {
                        info.put("text", Strings.get(accountId, Strings.FILE_ERROR_TEXT));
                        info.put("title", Strings.get(accountId, Strings.TITLE));
                        info.put("cmdLine", new SoftkeyBar(null, new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ActionTask(accountId, 98))));
                        AlertManager.getInstance().showWithData(accountId, 16, info);
                        return;
                    }
                }
            }
            Hashtable info = new Hashtable();
            info.put("source", String.valueOf(2));
            info.put("imageData", data);
            info.put("key", key);
            ScreenNavigator navigator = new ScreenNavigator(accountId, 25, info);
            // When prepare returns null, the picture is not shown; instead the too-large prompt
            // appears with action 66 (carrying the key) and action 100.
            if (navigator.prepare(accountId, 25, info) != null)
            {
                AppController2.getInstance().showScreen(accountId, 25, info);
                AppController2.getInstance().reloadCurrent();
                // With enableSavingPictures and pendingAction on this slot's controller, action 37
                // runs only for a key that ImageViewer does not hold after open.
                if (ConfigManager.getInstance().getBoolean("enableSavingPictures", false))
                {
                    AppController2.getInstance();
                    if (AppController2.getCommunity(accountId).pendingAction)
                    {
                        ImageViewer.open(accountId);
                        if (ImageViewer.find(key) == null)
                        {
                            UiAction.runAction(new ActionTask(accountId, 37));
                            return;
                        }
                    }
                }
            }
            else
            {
                info.put("text", Strings.get(accountId, Strings.FILE_TOO_LARGE_TEXT));
                info.put("title", Strings.get(accountId, Strings.TITLE));
                String cancelLabel = Strings.get(accountId, Strings.IMPORT_CANCEL);
                String openLabel = Strings.get(accountId, Strings.IMPORT_LABEL);
                ActionTask cancelTask = new ActionTask(accountId, 100);
                ActionTask openTask = new ActionTask(accountId, 66, key);
                MenuEntry cancelEntry = new MenuEntry(cancelLabel, cancelTask);
                MenuEntry openEntry = new MenuEntry(openLabel, openTask);
                info.put("cmdLine", new SoftkeyBar(openEntry, cancelEntry));
                AlertManager.getInstance().showWithOptions(accountId, 8, true, info);
            }
        }
    }

    public final void setBillingEnabled(boolean enabled)
    {
        BillingManager.getInstance(accountId).endBilling(enabled);
    }

    public final void setTransactionId(int transactionId)
    {
        this.transactionId = transactionId;
    }

    public final int getTransactionId()
    {
        return transactionId;
    }

    /** Stores the loaded properties of a contact and refreshes the screens that show them. */
    public final void onPropertiesLoaded(Vector properties, int i)
    {
        String key = null;
        // Element 2 is the key. A null table or key skips the decoding, and a null key also skips
        // the cache.
        if (properties != null) key = (String) properties.elementAt(2);
        if (key != null && !key.equals(""))
        {
            String d = (String) properties.elementAt(1);
            byte[] realBytes = null;
            // Element 1 arrives as a String and is replaced by the bytes TextUtil.decodeBytes
            // makes of it, or by null when it is absent.
            if (d != null) realBytes = TextUtil.decodeBytes(d.getBytes());
            boolean mine = settings.getCommunityBoolean(accountId, "loadOwnAvatar", false);
            // For the own login with loadOwnAvatar, the bytes go to the session, and the cached
            // Vector gets them only if the session reports the own avatar stored; otherwise
            // element 1 stays as it arrived.
            if (TextUtil.isSameKey(loginName, key, accountId) && mine)
            {
                if (realBytes != null) session.setOwnAvatar(realBytes);
                if (session.isOwnAvatarStored(key)) properties.setElementAt(realBytes, 1);
            }
            else
            {
                properties.setElementAt(realBytes, 1);
            }
        }
        // Remove and put run under cacheLock, the same lock removeAvatar takes.
        if (key != null) synchronized (cacheLock)
        {
            avatarCache.remove(key);
            avatarCache.put(key, properties);
        }
        // The answered request leaves pendingRequests; contains finds it because its key and value
        // are the same Integer.
        if (pendingRequests.contains(new Integer(i))) pendingRequests.remove(new Integer(i));
        UserInterface scr = MainCanvas.getInstance().getCurrentScreen();
        ConversationManager.getInstance();
        Contact2 c = ConversationManager.getContact(key, accountId);
        // Only one screen reacts: a details screen of this contact, else its open conversation,
        // else the own-contact handling below.
        if (scr instanceof ContactDetailsScreen && TextUtil.isSameKey(key, ((ContactDetailsScreen) scr).getContact().getId(), accountId))
        {
            ((ContactDetailsScreen) scr).refreshOrDefer(true);
            return;
        }
        if (scr instanceof ConversationScreen && ((ConversationScreen) scr).getContact() == c)
        {
            ((ConversationScreen) scr).scheduleRefresh(true);
            ((ConversationScreen) scr).onShown();
            return;
        }
        if (TextUtil.isSameKey(key, session.getOwnContact().getId(), accountId))
        {
            boolean sendMessage = false;
            onReady();
            try
            {
                // Element 7 may be missing or not a Boolean; sendMessage then stays false.
                sendMessage = (Boolean) properties.elementAt(7);
            }
            catch (Exception e)
            {
            }
            // Resetting element 7 stops the same data from opening the public identity screen a
            // second time; the Vector needs at least eight elements for this.
            properties.setElementAt(new Boolean(false), 7);
            // Example: enablePublicIdentity on, flag false, first-time login: screen 40 opens and
            // publicIdentityPending becomes true, which onLoginError then checks.
            if (ConfigManager.getInstance().getCommunityBoolean(accountId, "enablePublicIdentity", false) && (sendMessage || firstTimeLogin))
            {
                Hashtable info = new Hashtable();
                info.put("properties", properties);
                info.put("firstTimeLogin", new Boolean(firstTimeLogin));
                info.put("displayName", session.getOwnContact().getDisplayName());
                AppController2.getInstance().showScreen(accountId, 40, info);
                AppController2.getInstance().setNavigationMode(accountId, 0);
                publicIdentityPending = true;
            }
        }
    }

    public final void removeAvatar(String key)
    {
        synchronized (cacheLock)
        {
            avatarCache.remove(key);
        }
    }

    public final void clearAvatars()
    {
        avatarCache.clear();
    }

    public final void onInviteReceived(boolean showScreenNavigator, String roomKey)
    {
        ConversationManager.getInstance();
        // With the flag set only open room list screens refresh, and the conversation list is left
        // alone.
        if (showScreenNavigator)
        {
            AppController2.getInstance();
            BaseListScreen bz = (BaseListScreen) AppController2.getScreen(accountId);
            if (bz instanceof RoomListPanel) ((RoomListPanel) bz).refresh(true);
            // A room list of search results shows the names and sizes that have just come in.
            if (bz instanceof RoomsListScreen) ((RoomsListScreen) bz).refreshResults();
            return;
        }
        ConversationItem.getInstance(accountId).select(false);
        UserInterface currentScreen = MainCanvas.getInstance().getCurrentDisplay();
        // When another room's window is in front nothing more happens; any screen that is not a
        // room window unhides the conversation item.
        if (currentScreen instanceof ConversationScreen2)
        {
            if (TextUtil.isSameKey(((ConversationScreen2) currentScreen).getRoom().getKey(), roomKey, accountId))
            {
                ((ConversationScreen2) currentScreen).activate(true);
                return;
            }
        }
        else
        {
            ConversationItem.getInstance(accountId).setHidden(false);
        }
    }

    public final void onRoomAdded(String key)
    {
        new StringBuffer().append("ROOM ADDED: ").append(key).toString();
        Hashtable info = new Hashtable();
        // The new room's key reaches screen 36 under "ID", after the alert slot is cleared.
        info.put("ID", key);
        AlertManager.getInstance().clearSlot(accountId, false);
        UiAction.runAction(new ScreenNavigator(accountId, 36, info));
    }

    public final void onRoomKeyReceived(String roomKey)
    {
        Hashtable info = new Hashtable();
        info.put("title", Strings.get(accountId, Strings.TITLE));
        info.put("text", Strings.get(accountId, Strings.ROOM_CREATED_TEXT));
        info.put("roomKey", roomKey);
        info.put("isAliasEditable", new Boolean(true));
        // Screen 32 receives the same table as the alert, roomKey and isAliasEditable included,
        // and the alert is hidden right after it is shown.
        UiAction.runAction(new ScreenNavigator(accountId, 32, info));
        AlertManager.getInstance().showWithOptions(accountId, 16, true, info);
        AlertManager.getInstance().hide(accountId);
    }

    /** Shows a received chat room invitation, or performs its second command directly. */
    public final void respondToInvite(String contact, boolean acceptLogging)
    {
        Vector accessorList = session.getRoomList();
        int numAccessors = accessorList.size();
        ChatRoomInfo membership = null;
        // Linear search of the session's rooms for the given key with TextUtil.isSameKey; with no
        // match the method ends without any notice.
        for (int i = 0; i < numAccessors; i++)
        {
            if (!TextUtil.isSameKey(((ChatRoomInfo) accessorList.elementAt(i)).getKey(), contact, accountId))
                continue;
            membership = (ChatRoomInfo) accessorList.elementAt(i);
            break;
        }
        if (membership == null) return;
        String contactKey = membership.getCreator();
        new StringBuffer().append("Chatroom invitation received. User: ").append(contactKey).append(". Room key: ").append(contact).toString();
        CallLogScreen.getInstance(accountId).requestRefresh(false);
        ConversationManager.getInstance();
        Contact2 invitingContact = ConversationManager.getContact(contactKey, accountId);
        // INVITE_TEXT is filled with the inviter's display name and the room name, so getContact
        // must return a contact for the room's creator.
        String prompt = Strings.get(accountId, Strings.INVITE_TEXT, invitingContact.getDisplayName(), membership.getName());
        Hashtable info = new Hashtable();
        info.put("ROOM", membership);
        info.put("contact", contactKey);
        info.put("isPopup", new Boolean(true));
        info.put("text", prompt);
        info.put("title", Strings.get(accountId, Strings.INVITE_TITLE));
        // OK opens screen 15 with this same table; reject runs action 98.
        SoftkeyBar cmd = new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ScreenNavigator(accountId, 15, info)), new MenuEntry(Strings.get(accountId, Strings.BUTTON_REJECT), new ActionTask(accountId, 98)));
        info.put("cmdLine", cmd);
        // When acceptLogging is false (the invitation picked in the contact list), its OK command
        // opens the options at once without showing the invite.
        if (acceptLogging) AlertManager.getInstance().showWithData(accountId, 32, info);
        else cmd.getLeftCommand().perform();
    }

    public final void clearSavedLogin()
    {
        firstTimeLogin = false;
    }

    /** Makes the next search result or search error be ignored. */
    public final void markSuppressNextEvent()
    {
        suppressNextEvent = true;
    }

    /** Shows a request error unless the request was a pending property request. */
    public final void onImageReceivedError(int transactionId)
    {
        Hashtable info = new Hashtable();
        int code = session.getErrorCode(transactionId);
        String errorText = session.getErrorText(code);
        info.put("title", Strings.get(accountId, Strings.TITLE));
        if (code > 99) errorText = errorText + "\n(code: " + code + ")";
        info.put("text", errorText);
        // Errors of requests listed in pendingRequests are only forgotten, not shown. Any other
        // error gets a popup, with the code appended above 99.
        if (!pendingRequests.containsKey(new Integer(transactionId)))
        {
            AlertManager.getInstance().showWithOptions(accountId, 16, true, info);
            return;
        }
        pendingRequests.remove(new Integer(transactionId));
    }

    /** Returns whether a file transfer is in progress. */
    public final boolean isBusy()
    {
        return busy;
    }

    /**
     * IdleThread's notice that idle mode started (true) or ended (false) for this signed-in
     * account. No version of the session reacts to it further, so only the state is kept.
     */
    private boolean idle;

    public final void setIdle(boolean idle)
    {
        this.idle = idle;
    }

    /** Forwards to {@link Account#uploadFile}. */
    public final void uploadFile(String filename, InputStream data, long length, String type, String host, long timeout)
    {
        busy = true;
        // busy is set before the call, so isPictureSendingDisabled already reports true while the
        // upload is under way.
        session.uploadFile(filename, data, length, type, host, timeout);
    }

    /** Forwards to {@link Account#downloadFile}. */
    public final int fetchFile(String fileName)
    {
        busy = true;
        // onFileReceived handles the result only if the returned id becomes the stored
        // transactionId.
        return session.downloadFile(fileName);
    }

    public final void onBillingProgress(int value)
    {
        BillingManager.getInstance(accountId).onBillingResponse(value);
    }

    public final void onSearchError(int transactionId)
    {
        AlertManager.getInstance().clearSlot(accountId, false);
        // The same one-shot suppression as in onSearchResults. Unlike there, an error that is not
        // dropped always goes back one screen.
        if (suppressNextEvent)
        {
            suppressNextEvent = false;
            return;
        }
        int code = session.getErrorCode(transactionId);
        String errorText = session.getErrorText(code);
        Hashtable info = new Hashtable();
        AppController2.getInstance().goBack(accountId);
        AppController2.getInstance().refreshScreen(accountId);
        info.put("title", Strings.get(accountId, Strings.TITLE));
        if (code > 99) errorText = errorText + "\n(code: " + code + ")";
        info.put("text", errorText);
        info.put("cmdLine", new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK_LABEL), new ActionTask(accountId, 98)), null));
        AlertManager.getInstance().showWithOptions(accountId, 16, true, info);
    }

    public final String getDescription()
    {
        return "CommunityController" + VersionInfo.getVersionTag();
    }

    public final boolean readIfPresent(DataInputStream stream) throws IOException
    {
        // Always reports the record as read; an IOException from readFrom propagates to the
        // caller.
        readFrom(stream);
        return true;
    }

    /** Shows the question screen once, through billing when it is active, otherwise on every account. */
    public final void showPrompt()
    {
        // Only the constructor sets dialogShown to false, so the prompt appears at most once per
        // controller.
        if (dialogShown) return;
        dialogShown = true;
        Hashtable info = new Hashtable();
        info.put("TEXT", Strings.get(Strings.QUESTION));
        if (BillingManager.isBillingActive())
        {
            // With billing active, only this slot's billing gets command 47, and no account's
            // screen is changed.
            BillingManager.sendCommand(accountId, 47, info, 1);
            return;
        }
        // In other cases every account index from 0 to accountCount-1 opens screen 47, not only
        // this one.
        for (int i = 0; i < AppController2.accountCount; i++)
        {
            AppController2.getInstance().showScreen(i, 47, info);
            AppController2.getInstance().setNavigationMode(i, 0);
        }
    }

    /** Handles a connection error of the session. */
    public final void onConnectionError(int code)
    {
        Hashtable info = new Hashtable();
        // The argument is a request id; it is swapped for the session's error code before the text
        // is looked up.
        code = session.getErrorCode(code);
        String errorText = session.getErrorText(code);
        if (code > 99) errorText = errorText + "\n(code: " + code + ")";
        if (code == ErrorCodes.RETRY_CODE)
        {
            String confirmValue = Strings.get(Strings.HELP);
            String confirmMessage = Strings.get(-1, Strings.CONFIRM_FORMAT, confirmValue);
            errorText = errorText + confirmMessage;
        }
        info.put("title", Strings.get(accountId, Strings.TITLE));
        info.put("text", errorText);
        AlertManager.getInstance().clearSlot(accountId, false);
        // The alert appears only while the session is still connecting, but the change to screen 2
        // happens in every case.
        if (session.isConnecting()) AlertManager.getInstance().showWithOptions(accountId, 16, false, info);
        if (ConfigManager.getInstance().getCommunityBoolean(accountId, "resetLoginScreenValuesOnLoginFailure", false))
        {
            AppController2.getInstance();
            AppController2.getCommunity(accountId).autoSignIn = false;
            AppController2.getInstance();
            AppController2.getCommunity(accountId).savePassword = false;
        }
        AppController2.getInstance().showScreen(accountId, 2);
        AppController2.getInstance().setNavigationMode(accountId, 0);
    }

    // The names the session (CommunityUIHandler) uses for these callbacks.

    public final void updatePresence(String[] keys, int cnt)
    {
        // Forwards the batch unchanged, so cnt still bounds the loop.
        onMessagesReceived(keys, cnt);
    }

    public final void setProgress(int transactionId, int state)
    {
        // Progress states reach onTransactionState unchanged, state 5 as a failure included.
        onTransactionState(transactionId, state);
    }

    public final void openChat(String key)
    {
        onNewMessage(key);
    }

    public final void updateChat(String key)
    {
        onNewChatMessage(key);
    }

    public final void showContactRequest(String contactKey)
    {
        onAuthorizationRequest(contactKey);
    }

    /** A billing message from the server (the session's type-64 message) goes to billing. */
    public final void showRequest(int messageId)
    {
        onBillingProgress(messageId);
    }

    public final void handleLoginResult()
    {
        useUserCredentials();
    }

    public final void showSyncComplete()
    {
        onReady();
    }

    /** A presence request was answered: the alert goes, and a waiting progress screen closes. */
    public final void update()
    {
        onDisconnected();
        // The progress screen closes only while a request id is stored and the screen belongs to
        // this slot.
        if (this.transactionId != -1 && MainCanvas.getInstance().getCurrentScreen() instanceof ProgressScreen
                && MainCanvas.getInstance().getCurrentScreen().accountId == accountId)
        {
            AppController2.getInstance().goBack(accountId);
            AppController2.getInstance().setNavigationMode(accountId, 0);
        }
    }

    public final void clearAll()
    {
        onReady();
    }

    public final void clearContacts()
    {
        onSessionEnded();
    }

    public final void resetSession()
    {
        scheduleReconnect();
    }

    public final void showLoggedOut()
    {
        // Runs the full login-success handling: prompts, the seamless-login save and the list
        // refresh.
        onLoginSuccess();
    }

    /** A room conversation came to the front: the contact list redraws its room entries. */
    public final void refresh()
    {
        CallLogScreen.getInstance(accountId).requestRefresh(false);
    }

    public final void setStatusLevel(int transactionId, int messageCode, String text)
    {
        onServerMessage(transactionId, messageCode, text);
    }

    public final void showDialog(int transactionId, String contactKey, boolean duplicate)
    {
        onContactAdded(transactionId, contactKey, duplicate);
    }

    public final void showInfo(int transactionId, String contactKey, boolean messageSent)
    {
        onContactUnblocked(transactionId, contactKey, messageSent);
    }

    public final void showToast(int transactionId, String contactKey, boolean messageSent)
    {
        onContactBlocked(transactionId, contactKey, messageSent);
    }

    public final void setTitle(int transactionId, String contactKey)
    {
        onContactRemoved(transactionId, contactKey);
    }

    public final void closeDialog(int cnt)
    {
        onPendingCount(cnt);
    }

    public final void showFailure(int transactionId)
    {
        // While general (or idle) billing runs, this controller listens to the billing session:
        // its failed answer (not paid) goes to billing, as the connection-lost report does.
        if (BillingManager.isBillingActive())
        {
            onStatusChanged(transactionId);
            return;
        }
        onConnectionError(transactionId);
    }

    public final void showError(int code)
    {
        onSearchError(code);
    }

    public final void showWarning(int code)
    {
        onLoginError(code);
    }

    public final void showRequestError(int transactionId)
    {
        onImageReceivedError(transactionId);
    }

    public final void showSyncError(int transactionId)
    {
        // The same handling as showError, one-shot suppression included.
        onSearchError(transactionId);
    }

    /**
     * Same billing forwarding as showRequest.
     */
    public final void setSyncState(int value)
    {
        onBillingProgress(value);
    }

    public final void setSearchMode(boolean showScreenNavigator, String roomKey)
    {
        onInviteReceived(showScreenNavigator, roomKey);
    }

    public final void showNotice(String s, int transactionId, String s1)
    {
        onFileError(s, transactionId, s1);
    }

    public final void showImage(int transactionId, int errorCode, String key, byte[] data)
    {
        onFileReceived(transactionId, errorCode, key, data);
    }

    public final void showPresenceUpdate(Vector properties, int i)
    {
        onPropertiesLoaded(properties, i);
    }

    public final void setSelectionText(String key, boolean v)
    {
        respondToInvite(key, v);
    }

    /** The server renamed a contact: the list shows the new name. */
    public final void showAlert(String key)
    {
        CallLogScreen.getInstance(accountId).requestRefresh(true);
    }

    public final void showDetails(String key)
    {
        onRoomAdded(key);
    }

    public final void showMessage(String roomKey)
    {
        onRoomKeyReceived(roomKey);
    }

    public final void setAlertsEnabled(boolean enabled)
    {
        setBillingEnabled(enabled);
    }

    public final void setEnabled(boolean pendingAction)
    {
        // Sets pendingAction, which onFileReceived checks before saving a picture.
        setPendingAction(pendingAction);
    }

    /** The network failed for good (flight mode): every account is told so. */
    public final void resetProgress()
    {
        showPrompt();
    }

    /**
     * The network watchdog sets -1 when it aborts the pending request.
     */
    public final void setStatus(int transactionId)
    {
        setTransactionId(transactionId);
    }

    // The names the conversation manager uses.

    public final CommunityUIHandler getAccount()
    {
        return getSession();
    }

    public final String getUserId()
    {
        return getLoginName();
    }

    public final boolean areNotificationsEnabled()
    {
        // areNotificationsEnabled and isSoundEnabled both return notifyOnMessage.
        return isNotifyOnMessage();
    }

    public final boolean isSoundEnabled()
    {
        return isNotifyOnMessage();
    }

    public final boolean isChatSoundEnabled()
    {
        return isAudibleAlerts();
    }

    public final boolean isVibrationEnabled()
    {
        return isVibrateOnNudge();
    }

    /** No picture is offered while another transfer runs (ConversationScreen asks isBusy there). */
    public final boolean isPictureSendingDisabled()
    {
        return isBusy();
    }

    /** Records the request sent on this account's behalf. */
    public final void send(int transactionId)
    {
        // Same effect as setTransactionId: the id becomes the one later callbacks are matched
        // against.
        setTransactionId(transactionId);
    }

    /** A closed conversation no longer counts as unread. */
    public final void send(String key)
    {
        session.markAsRead(key);
    }
}
