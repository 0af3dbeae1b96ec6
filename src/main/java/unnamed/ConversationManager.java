/*
 * Tracks and opens the per-account conversations and rooms, reacts to incoming chat messages, and
 * enforces the per-account "maxConversationsNumber" preference. Opening a conversation first runs
 * isConversationLimitReached, which shows an alert and blocks when the limit is hit.
 * onMessageReceived plays sounds, vibrates, raises alerts and trims past the limit. It also stores
 * the account index and conversation key of the last message from someone else, and
 * activateCurrent later opens that contact. The commands array keeps one saved screen per account
 * so it can be shown again later. It is written by setCommandAt and consumed by dispatchCommand,
 * both of which need initCommands to have run first. The members near the end forward to the
 * earlier methods under other names.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final public class ConversationManager {
    private static ConversationManager instance;
    /**
     * One saved screen per account index, sized by AppController2.communityCount. It stays null
     * until initCommands runs, so setCommandAt, dispatchCommand and sendTextMessage would throw
     * NullPointerException before then.
     */
    private BaseListScreen[] commands;
    /**
     * Together with conversationKey, written by onMessageReceived only for messages not sent from
     * the account's own address, and read by activateCurrent. The values before any such message
     * are 0 and "".
     */
    private int accountIndex;
    private String conversationKey;
    /**
     * Result of the last findLatestUnread scan; -1 and null when no message in state 1 was found.
     */
    private Contact2 currentConversation = null;

    private int currentIndex = -1;

    /**
     * Instances normally come from getInstance, which creates the single shared one on first use.
     */
    protected ConversationManager() {
        conversationKey = "";
    }

    public final void initCommands() {
        // A repeat call keeps the existing array, so screens saved by setCommandAt are not lost.
        if (commands == null) {
            commands = new BaseListScreen[AppController2.communityCount];
        }

    }

    public static ConversationManager getInstance() {
        if (instance == null) {
            instance = new ConversationManager();
        }
        return instance;
    }

    /**
     * Returns the account's contact for userId if it has one. Otherwise it builds a new Contact2
     * from userId and fixed literal values, with userId also as the nickname; this method itself
     * does not store that new contact anywhere.
     */
    public static Contact2 getOrCreateConversation(final String userId, final int accountIndex) {
        final AppController2 mm = AppController2.getInstance();
        final CommunityUIHandler account = mm.getAccount(accountIndex);
        Contact2 contact = null;
        if ((contact = account.findContact(userId)) == null) {
            contact = new Contact2(userId, userId, "Domain", "Group", "Device", true, 2);
            contact.setNickname(userId);
        }
        return contact;
    }

    public static Vector getConversations(final int accountIndex) {
        final AppController2 mm = AppController2.getInstance();
        final CommunityUIHandler account = mm.getAccount(accountIndex);
        return account.getConversations();
    }

    public static Conversation getConversationGroup(int n, final String s) {
        return AppController2.getCommunityData(n).findConversation(s);
    }

    /**
     * Order matters: it makes the remembered account active and shows its screens before looking
     * up the contact by conversationKey. If no contact matches, for example while the key is still
     * "", only the screen changes happen and ActionTask 10 is not run.
     */
    public final void activateCurrent() {
        final AppController2 mm = AppController2.getInstance();
        mm.setActiveAccount(this.accountIndex);
        AppController2.getInstance().showScreen(this.accountIndex, 5);
        AppController2.getInstance().showIfCurrent(this.accountIndex, 0);
        final Contact2 contact = AppController2.getCommunityData(this.accountIndex).findContact(this.conversationKey);
        if (contact != null) {
            new ActionTask(this.accountIndex, 10, contact).run();
        }
    }

    /**
     * A null list counts as zero. Example: 2 conversations, null invitations, 1 room and 3
     * notifications give 6, while countBasicItems for the same account gives 3.
     */
    public static int countItems(final int n) {
        int n2 = 0;
        final CommunityUIHandler account = AppController2.getCommunityData(n);
        if (account.getConversations() != null) {
            n2 += account.getConversations().size();
        }
        if (account.getInvitations() != null) {
            n2 += account.getInvitations().size();
        }
        if (account.getRooms() != null) {
            n2 += account.getRooms().size();
        }
        if (account.getNotifications() != null) {
            n2 += account.getNotifications().size();
        }
        return n2;
    }

    public static int countBasicItems(final int n) {
        int n2 = 0;
        final CommunityUIHandler account = AppController2.getCommunityData(n);
        if (account.getConversations() != null) {
            n2 += account.getConversations().size();
        }
        if (account.getRooms() != null) {
            n2 += account.getRooms().size();
        }
        return n2;
    }

    public final void openConversation(final Contact2 contact, final int n) {
        // openConversationAt repeats this check because callers such as openChatAt reach it
        // directly. When the limit is hit here, the alert is shown once and nothing opens.
        if (!this.isConversationLimitReached(n, contact)) {
            this.openConversationAt(contact, n, 0);
        }
    }

    public final void openConversationAt(final Contact2 contact, final int n, final int n2) {
        if (!this.isConversationLimitReached(n, contact)) {
            final AppController2 mm;
            (mm = AppController2.getInstance()).setCurrentScreen(new ConversationScreen(n, contact));
            AppController2.getInstance().showCurrentScreen(n2);
            AppController2.getCommunityData(n).markAsRead(contact.getId());
        }
    }

    /**
     * Opens the room screen for key s without any limit check, unlike openConversationAt.
     */
    public static void openConversationByName(final String s, final int n, final int n2) {
        final AppController2 mm;
        (mm = AppController2.getInstance()).setCurrentScreen(new ConversationScreen2(n, getChatByName(s, n)));
        AppController2.getInstance().showCurrentScreen(n2);
    }

    /**
     * Here s is the conversation key. The conversation must exist and already hold the new
     * message: findConversation returning null gives NullPointerException, and lastElement on an
     * empty Vector throws NoSuchElementException.
     */
    public final void onMessageReceived(final String s, final int accountIndex) {
        for (int i = 0; i < AppController2.communityCount; ++i) {
            CallLogScreen.getInstance(i).requestRefresh(true);
        }
        final CommunityUIHandler account = AppController2.getCommunityState(accountIndex).getAccount();
        final ChatMessage message2 = (ChatMessage) account.findConversation(s).getMessages().lastElement();
        final String ownAddress = AppController2.getCommunityData(accountIndex).getSelf().getId();
        final String sender = message2.getSender();
        // sameAddress marks a message this account sent itself. Such messages get no notification
        // text, no alert, and do not update the remembered conversation.
        final boolean sameAddress = TextUtil.addressesEqual(sender, ownAddress, accountIndex);
        if (AppController2.getCommunityState(accountIndex).areNotificationsEnabled() && !sameAddress) {
            if (AppController2.getCommunityState(accountIndex).getUserId().equals(message2.getRecipient())) {
                String name;
                final Contact2 senderContact = AppController2.getCommunityData(accountIndex).findContact(message2.getSender());
                // Falls back to the raw sender address when the sender is not a contact or has an
                // empty display name.
                if (senderContact == null || (name = senderContact.getDisplayName()).equals("")) {
                    name = message2.getSender();
                }
                // the text after the '$' marker of the template follows the sender's name
                final String template = Strings.get(accountIndex, Strings.NEW_MESSAGE_NOTIFICATION);
                // Example: template "$ wrote" and sender name "user1" give "user1 wrote". If the
                // template has no '$', indexOf returns -1, so the whole template follows the name.
                message2.setNotificationText(name + template.substring(template.indexOf(36) + 1, template.length()));
                message2.markNotified();
                if (message2.shouldAlert()) {
                    if (AppController2.getCommunityState(accountIndex).isVibrationEnabled()) {
                        SoundPlayer.getInstance();
                        SoundPlayer.vibrate2(1000);
                    }
                }
            }
        }
        final boolean soundEnabled = AppController2.getCommunityState(accountIndex).isSoundEnabled();
        final boolean chatSoundEnabled = AppController2.getCommunityState(accountIndex).isChatSoundEnabled();
        // True while some Displayable other than MainCanvas itself is on the display. In that case
        // the message alerts below are not shown.
        final boolean inBackground = MainCanvas.getInstance().getCurrentDisplayable() != MainCanvas.getInstance();
        UserInterface screen;
        UserInterface parentScreen;
        // When the image viewer is on top, the screen it was opened from is treated as the current
        // one.
        if ((screen = MainCanvas.getInstance().getCurrentScreen()) instanceof ImageViewer
                && (parentScreen = ImageViewer.getPreviousScreen()) instanceof BaseListScreen) {
            screen = (BaseListScreen) parentScreen;
        }
        // Three cases follow. If the open conversation is this one, it sounds only when both sound
        // preferences are on and the message is from someone else, then refreshes. If a different
        // conversation is open, it sounds on soundEnabled alone and alerts. If any other screen is
        // showing, it behaves the same unless the message state is 16.
        if (screen instanceof ConversationScreen) {
            if (TextUtil.addressesEqual(((ConversationScreen) screen).getContact().getId(), s, accountIndex)) {
                if (!sameAddress && soundEnabled && chatSoundEnabled) {
                    SoundPlayer.getInstance().playMessage();
                }
                ((ConversationScreen) screen).scheduleRefresh(true);
            } else {
                if (soundEnabled) {
                    SoundPlayer.getInstance().playMessage();
                }
                if (!sameAddress && !inBackground) {
                    AlertManager.getInstance().showWithData(accountIndex, 1, null);
                }
                // Selects the item of the account that owns the open screen, which can differ from
                // accountIndex.
                ConversationItem.getInstance(((UserInterface) ((ConversationScreen) screen)).accountIndex).select(true);
            }
        } else if (message2.getState() != 16) {
            if (soundEnabled) {
                SoundPlayer.getInstance().playMessage();
            }
            if (!sameAddress && !inBackground) {
                AlertManager.getInstance().showWithData(accountIndex, 1, null);
            }
        }
        // Runs in every case for the receiving account, so in the different-conversation branch
        // select may run for two accounts.
        ConversationItem.getInstance(accountIndex).select(true);
        // When the preference is unset, the default of -1 means there is no maximum.
        final int maxConversations = ConfigManager.getInstance().getCommunityInt(accountIndex, "maxConversationsNumber", -1);
        final int openConversations = AppController2.getCommunityData(accountIndex).getConversationCount();
        // The message's conversation is already counted, so only exceeding the maximum triggers
        // the trim. Example: a maximum of 5 with 6 open runs action 57 with 6 and then shows alert
        // 16 with the same table.
        if (maxConversations >= 0 && openConversations > maxConversations) {
            final Hashtable hashtable = new Hashtable();
            hashtable.put("currentOpenConversations", new Integer(openConversations));
            hashtable.put("title", Strings.get(accountIndex, Strings.MAX_CONVERSATIONS_TITLE));
            hashtable.put("text", Strings.get(accountIndex, Strings.MAX_CONVERSATIONS_EXCEEDED));
            UiAction.runAction(new ActionTask(accountIndex, 57, hashtable));
            AlertManager.getInstance().showWithData(accountIndex, 16, hashtable);
        }
        if (!sameAddress) {
            this.accountIndex = accountIndex;
            this.conversationKey = s;
        }
    }

    /**
     * Despite its name, this closes the contact's conversation through removeConversationByName.
     */
    public static void openConversationByName(final int n, final Contact2 contact2) {
        removeConversationByName(n, contact2.getId());
    }

    /**
     * Closes the conversation and leaves its screen with BACK when that screen is showing. It then
     * passes s to the account state's send and refreshes the conversation item and call log.
     */
    public static void removeConversationByName(final int n, final String s) {
        AppController2.getCommunityData(n).closeConversation(s);
        final UserInterface screen = MainCanvas.getInstance().getCurrentScreen();
        if (screen instanceof ConversationScreen && s.equals(((ConversationScreen) screen).getContact().getId())) {
            ((ConversationScreen) screen).onCommand("BACK");
        }
        AppController2.getCommunityState(n).send(s);
        ConversationItem.getInstance(n).select(true);
        CallLogScreen.getInstance(n).requestRefresh(true);
    }

    /**
     * Scans only logged-in accounts for the newest message in state 1. Because the comparison is
     * strict, the first message found wins a timestamp tie. The contact comes from element 1 of
     * the participants, so each scanned conversation needs at least two participants. With no
     * match the returned screen gets -1 and null.
     */
    public final BaseListScreen findLatestUnread() {
        this.currentIndex = -1;
        this.currentConversation = null;
        long n = Long.MIN_VALUE;
        for (int i = 0; i < AppController2.communityCount; ++i) {
            if (AppController2.getCommunityState(i).isLoggedIn()) {
                final Vector conversations = getConversations(i);
                for (int j = 0; j < conversations.size(); ++j) {
                    final Conversation conversation = (Conversation) conversations.elementAt(j);
                    final Vector messages = conversation.getMessages();
                    for (int k = 0; k < messages.size(); ++k) {
                        final ChatMessage message2 = (ChatMessage) messages.elementAt(k);
                        final long timestamp;
                        if ((timestamp = message2.getTimeMillis()) > n && message2.getState() == 1) {
                            n = timestamp;
                            this.currentIndex = i;
                            this.currentConversation = getOrCreateConversation((String) conversation.getParticipants().elementAt(1), i);
                        }
                    }
                }
            }
        }
        return new ConversationScreen(this.currentIndex, this.currentConversation);
    }

    /**
     * The account's messages in state 1, the ones findLatestUnread looks for.
     */
    public static Vector getPendingMessages(final int n) {
        // Messages are collected in conversation order, then message order. The result is an empty
        // Vector when there are none.
        final Vector pending = new Vector();
        final Vector conversations = getConversations(n);
        for (int j = 0; j < conversations.size(); ++j) {
            final Vector messages = ((Conversation) conversations.elementAt(j)).getMessages();
            for (int k = 0; k < messages.size(); ++k) {
                if (((ChatMessage) messages.elementAt(k)).getState() == 1) {
                    pending.addElement(messages.elementAt(k));
                }
            }
        }
        return pending;
    }

    public final boolean isConversationLimitReached(final int n, final Contact2 contact2) {
        final int maxConversations = ConfigManager.getInstance().getCommunityInt(n, "maxConversationsNumber", -1);
        final CommunityUIHandler account = AppController2.getCommunityData(n);
        final int openConversations = account.getConversationCount();
        Conversation conversation = null;
        // A null contact leaves conversation null, so at the limit it is blocked like a new
        // conversation. Otherwise the contact's own conversation is tried first, then the
        // community lookup by the contact's id.
        if (contact2 != null) {
            conversation = contact2.getConversation();
            if (conversation == null) {
                conversation = getConversationGroup(n, contact2.getId());
            }
            if (conversation == null) {
                conversation = account.findConversation(contact2.getId());
            }
        }
        boolean b = false;
        // Only a new or empty conversation is blocked; one that already has messages always opens.
        // With the preference unset, the default of -1 sets no limit.
        if ((conversation == null || conversation.getMessages().size() == 0) && maxConversations >= 0 && openConversations >= maxConversations) {
            // Example: a maximum of 3 with 3 open and a new contact gives 3 >= 3. The alert is
            // shown with a count of 4, and true stops the caller from opening the screen.
            b = true;
            final Hashtable hashtable;
            // The count includes the conversation asked for, so action 57 closes the oldest ones
            // until it fits; the alert closes itself first (type 16 wraps its keys in action 98).
            (hashtable = new Hashtable()).put("currentOpenConversations", new Integer(openConversations + 1));
            hashtable.put("title", Strings.get(n, Strings.MAX_CONVERSATIONS_TITLE));
            hashtable.put("text", Strings.get(n, Strings.MAX_CONVERSATIONS_REACHED));
            hashtable.put("cmdLine", new SoftkeyBar(new MenuEntry(Strings.get(n, Strings.CLOSE_CONVERSATIONS), new ActionTask(n, 57, hashtable)), null));
            AlertManager.getInstance().showWithData(n, 16, hashtable);
        }
        return b;
    }

    /**
     * Closes the oldest conversations until no more than the configured maximum are open.
     */
    public final void trimConversations(final int n, final Hashtable hashtable) {
        final CommunityUIHandler account = AppController2.getCommunityData(n);
        final int maxConversations = ConfigManager.getInstance().getCommunityInt(n, "maxConversationsNumber", -1);
        int openConversations;
        // Without a table the live count is used. The alert's table can carry one more than is
        // open, for the conversation waiting to be opened.
        if (hashtable == null) {
            openConversations = account.getConversationCount();
        } else {
            openConversations = ((Integer) hashtable.get("currentOpenConversations")).intValue();
        }
        // remaining caps the loop at the number of conversations actually open, so it ends even
        // when the requested count cannot be reached. Example: maximum 3, table count 4, 3 open
        // closes one, leaving 3.
        int remaining = account.getConversationCount();
        for (; maxConversations >= 0 && openConversations > maxConversations && remaining > 0; --openConversations, --remaining) {
            final String[] oldest;
            // Element [0] selects the route and [1] is the key: a [0] containing "0" goes through
            // removeConversationByName, anything else through hideConversation.
            if ((oldest = account.getOldestConversation())[0].indexOf("0") != -1) {
                removeConversationByName(n, oldest[1]);
            } else {
                hideConversation(n, oldest[1]);
            }
        }
    }

    public static int getOpenConversationCount(final int n) {
        return AppController2.getCommunityData(n).getOpenCount();
    }

    /**
     * Example: with 3 accounts and n = 1, this returns the open counts of accounts 0 and 2 added
     * together.
     */
    public static int countOtherConversations(final int n) {
        int n2 = 0;
        for (int i = 0; i < AppController2.communityCount; ++i) {
            if (i != n) {
                n2 += AppController2.getCommunityData(i).getOpenCount();
            }
        }
        return n2;
    }

    public static boolean isSendingToOfflineEnabled(final int n) {
        return ConfigManager.getInstance().getCommunityBoolean(n, "enableSendingToOffline", true);
    }

    public static boolean canSendTo(final Contact2 contact2, final int n) {
        // True when the contact is not in this account's list, or the "enableSendingToOffline"
        // preference (default true) is on, or the contact's status is neither 2 nor 5.
        return !AppController2.getCommunityData(n).hasContact(contact2.getId()) || isSendingToOfflineEnabled(n) || (contact2.getStatus() != 2 && contact2.getStatus() != 5);
    }

    public static boolean canSendWhenInvisible(final int n) {
        final boolean a = ConfigManager.getInstance().getCommunityBoolean(n, "enableSendingWhenInvisible", true);
        final int status;
        // The result equals a || !b. It is false only when the account's own status is 5 or 2 and
        // "enableSendingWhenInvisible" (default true) is off.
        final boolean b = (status = AppController2.getCommunityData(n).getSelf().getStatus()) == 5 || status == 2;
        return (a && b) || !b;
    }

    public static ChatRoomInfo getChatByName(final String s, final int n) {
        return AppController2.getCommunityData(n).getChatRoom(s, true);
    }

    /**
     * Closes the room and backs out of its screen when that screen is showing. Unlike
     * removeConversationByName, it refreshes the call log with false.
     */
    public static void hideConversation(final int n, final String s) {
        AppController2.getCommunityData(n).closeRoom(s);
        final UserInterface screen = MainCanvas.getInstance().getCurrentScreen();
        if (screen instanceof ConversationScreen2 && s.equals(((ConversationScreen2) screen).getRoom().getName())) {
            ((ConversationScreen2) screen).onCommand("BACK");
        }
        CallLogScreen.getInstance(n).requestRefresh(false);
    }

    public final void sendTextMessage(final int n, final String s, final String s2) {
        // Works as the room-join flow, with s as the room key and s2 as the nickname (see
        // joinRoom). The current screen is saved first, even when validation fails below; it must
        // be a BaseListScreen or the cast throws ClassCastException.
        this.setCommandAt(n, (BaseListScreen) MainCanvas.getInstance().getCurrentScreen());
        final AppController2 mm;
        final CommunityUIHandler account = (mm = AppController2.getInstance()).getAccount(n);
        // An empty nickname only shows an error alert whose OK runs action 98, and sends nothing.
        if (s2.length() == 0) {
            final Hashtable info = new Hashtable();
            info.put("title", Strings.get(n, Strings.ERROR_TITLE));
            info.put("text", Strings.get(n, Strings.EMPTY_FIELD_ERROR));
            info.put("cmdLine", new SoftkeyBar(new MenuEntry(Strings.get(n, Strings.OK_LABEL), new ActionTask(n, 98)), null));
            AlertManager.getInstance().showWithOptions(n, 16, true, info);
            return;
        }
        if (account.isRoomJoined(s)) {
            openConversationByName(s, n, 0);
            return;
        }
        // A room not yet joined gets a join request over the account's session. Screen 4 is then
        // replaced with a please-wait progress screen before returning home.
        mm.getSession(n).send(account.buildJoinRequest(s, s2));
        final Hashtable hashtable;
        (hashtable = new Hashtable()).put("messageText", Strings.get(n, Strings.PLEASE_WAIT));
        hashtable.put("progressMode", new Integer(0));
        hashtable.put("commandLine", SoftkeyBar.instance);
        AppController2.getInstance().replaceScreen(n, 4, hashtable);
        AppController2.getInstance().returnToHome();
    }

    public static void renameConversation(final int n, final String s, final String s2, final String s3) {
        final AppController2 mm;
        (mm = AppController2.getInstance()).getAccount(n).addRoom(s, s3, s2);
        openConversationByName(s, n, 0);
    }

    public static boolean isRoomsSupported(final int n) {
        return ConfigManager.getInstance().getCommunityBoolean(n, "isRoomsSupportEnabled", false);
    }

    public static boolean canSendPicture(final int n, final Contact2 contact2) {
        // The global "enableSendPicture" switch (default true) overrides everything else.
        if (!ConfigManager.getInstance().getBoolean("enableSendPicture", true)) {
            return false;
        }
        final boolean online = contact2.isOnline();
        final boolean mobile = contact2.getClientType() == 1;
        final boolean toNonMobile = ConfigManager.getInstance().getCommunityBoolean(n, "enableSendIMPictureToNonMobile", false);
        final boolean enabled = !AppController2.getCommunityState(n).isPictureSendingDisabled()
                && ConfigManager.getInstance().getCommunityBoolean(n, "enableSendIMPicture", false);
        final boolean toOffline = ConfigManager.getInstance().getCommunityBoolean(n, "enableSendingToOffline", false);
        // Offline contacts need "enableSendingToOffline", which defaults to false here, while
        // isSendingToOfflineEnabled defaults to true. Online contacts need client type 1 or
        // "enableSendIMPictureToNonMobile".
        return (enabled && toOffline && !online) || (enabled && online && (mobile || toNonMobile));
    }

    /**
     * Replaces any screen already saved for the account and reports whether one was there.
     */
    public final boolean setCommandAt(final int n, final BaseListScreen screen) {
        final boolean b = this.commands[n] != null;
        this.commands[n] = screen;
        return b;
    }

    public final boolean dispatchCommand(final int n) {
        if (this.commands[n] != null) {
            final BaseListScreen screen;
            (screen = this.commands[n]).setReturning(true);
            this.commands[n] = null;
            AppController2.getInstance().setScreen(n, screen);
            AppController2.getInstance().showIfCurrent(n, 0);
            return true;
        }
        return false;
    }

    public final int getAccountIndex() {
        return this.accountIndex;
    }

    public final void setAccountIndex(final int accountIndex) {
        this.accountIndex = accountIndex;
    }

    public final String getConversationKey() {
        return this.conversationKey;
    }

    public final void setConversationKey(final String conversationKey) {
        this.conversationKey = conversationKey;
    }

    // The names the lists, menus and the dispatcher use.

    public static ConversationManager ensureLoaded() {
        return getInstance();
    }

    /**
     * This and the next two return whatever getOrCreateConversation gives, including a newly built
     * contact the account does not hold.
     */
    public static Contact2 findContactByName(String userId, int accountIndex) {
        return getOrCreateConversation(userId, accountIndex);
    }

    public static Contact2 getContact(String userId, int accountIndex) {
        return getOrCreateConversation(userId, accountIndex);
    }

    public final Contact2 getContactInfo(String userId, int accountIndex) {
        return getOrCreateConversation(userId, accountIndex);
    }

    public static Conversation findConversation(int accountIndex, String key) {
        return getConversationGroup(accountIndex, key);
    }

    public final ChatRoomInfo getConversation(String key, int accountIndex) {
        return getChatByName(key, accountIndex);
    }

    public final Vector getConversationList(int accountIndex) {
        return getConversations(accountIndex);
    }

    public static int getConversationCount(int accountIndex) {
        return getOpenConversationCount(accountIndex);
    }

    public static int getPendingCount(int accountIndex) {
        return countItems(accountIndex);
    }

    public final int getFolderCount(int accountIndex) {
        return countBasicItems(accountIndex);
    }

    /**
     * Counts the open conversations of all other accounts, as countOtherConversations does.
     */
    public final int getUnreadCount(int accountIndex) {
        return countOtherConversations(accountIndex);
    }

    public final boolean hasRooms(int accountIndex) {
        return isRoomsSupported(accountIndex);
    }

    public final boolean canSendFile(int accountIndex, Contact2 contact) {
        return canSendPicture(accountIndex, contact);
    }

    public static boolean isAwaitingAuthorization(Contact2 contact, int accountIndex) {
        return AppController2.getCommunityData(accountIndex).hasRequestFrom(contact.getId());
    }

    /** Back from a screen that saved the one it came from (sendTo): that screen is shown again. */
    public final void clearPendingMessages(int accountIndex) {
        dispatchCommand(accountIndex);
    }

    public final void handle(int accountIndex, Hashtable params) {
        // Expects the table built for action 57 or null, as trimConversations reads it.
        trimConversations(accountIndex, params);
    }

    public final void joinRoom(int accountIndex, String roomKey, String nickname) {
        sendTextMessage(accountIndex, roomKey, nickname);
    }

    public final void openChat(String key, int accountIndex, int direction) {
        openConversationByName(key, accountIndex, direction);
    }

    public final void openChatAt(Contact2 contact, int accountIndex, int direction) {
        openConversationAt(contact, accountIndex, direction);
    }

    public static void removeConversation(int accountIndex, Contact2 contact) {
        removeConversationByName(accountIndex, contact.getId());
    }

    public final void sendTo(String key, int accountIndex, int direction) {
        openConversationByName(key, accountIndex, direction);
    }

    public final boolean sendTo(int accountIndex, BaseListScreen screen) {
        return setCommandAt(accountIndex, screen);
    }

    /** A private message to one member (by nickname) of the room conversationId, kept in the room. */
    public final int sendTo(int accountIndex, String conversationId, String name, String text) {
        // Returns the community's sendAttachment result, with the text passed before the member
        // name.
        return AppController2.getCommunityData(accountIndex).sendAttachment(conversationId, text, name);
    }

    public final void updateProfile() {
        // Opens the conversation remembered from the last message someone else sent.
        activateCurrent();
    }
}
