/*
 * Per-community session layer that sits between a CommunityController view, a DataModel store and
 * a TransactionManager connection, so setComponents, setView and loadParams must run before
 * anything reads store, connection, view or communityId. Outgoing actions check their input with
 * isValidEmail, checkContactState and checkContactLimit, then call one connection send method; a
 * -1 result registers an error in the per-instance ErrorCodes, tagged with communityId, which
 * callers later read through getError and getErrorCount. Callbacks from the connection side are
 * passed on to the view, except presence strings, which queueMessage can batch. The login name,
 * the login text and a dirty flag persist through the Storable readFrom/writeTo pair, and
 * requestPending follows a sign-in from sendMessage until a later callback clears it. Most short
 * methods after the marked sections forward either to methods above them or straight to the store.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Implements Storable so that RmsManager can save and load it; getRecordName gives each community
 * its own record, and getDescription appends VersionInfo's tag.
 */
public final class CommunityUIHandler implements Storable {
    /**
     * Last login text given to sendMessage, persisted as the second UTF string of the record.
     */
    private String lastText = "";

    /**
     * Normalized login name from the last sendMessage, persisted first; sendMessage compares it
     * with the new name to decide whether dirty survives, and setTarget can overwrite it directly.
     */
    private String target = "";

    private CommunityController view;

    private DataModel store;

    private ErrorCodes errors;

    public TransactionManager connection;

    /**
     * Set by sendMessage; cleared by respondToRequest, handleLogout, setOnlineMode(false),
     * resetSession, setLoginType(true), acknowledgeError, reportFailure and clearNotifications;
     * read by isRequestPending and isConnecting.
     */
    private boolean requestPending = false;

    /**
     * Fixed 50-slot batch for queueMessage; only the first bufferCount slots hold queued strings,
     * and the rest hold null before the first flush and empty strings after clearQueue.
     */
    private String[] pendingBuffer = new String[50];

    /**
     * Number of queued strings, between 0 and 49 between calls, because reaching 50 triggers an
     * immediate flush.
     */
    private int bufferCount = 0;

    /**
     * Persisted third; handleLogout sets it true before saving, and sendMessage keeps it true only
     * for a new sign-in under the same normalized name, then passes it to connection.login.
     */
    private boolean dirty;

    /**
     * Result of the last queryStatus, -1 until one runs; setConnectionActive returns it.
     */
    private int lastResult = -1;

    private int communityId;

    /**
     * Read once per instance from the global config, not the per-community one, with default true;
     * it decides whether queueMessage batches.
     */
    private boolean presenceBuffering = ConfigManager.getInstance().getBoolean("presenceBuffering", true);

    /**
     * Static, so all communities share it; handleMessageClick sets it to whether the sender of a
     * type-2 message is already a contact.
     */
    public static boolean isContactSelected = false;

    /**
     * Only the error registry is created here; store, connection and view stay null until
     * setComponents and setView, and communityId stays 0 until loadParams.
     */
    public CommunityUIHandler() {
        errors = new ErrorCodes();
    }

    public final void setComponents(DataModel model, TransactionManager connectionManager) {
        store = model;
        connection = connectionManager;
    }

    public final void setView(CommunityController controller) {
        view = controller;
    }

    public final void loadParams(Hashtable params) {
        // communityID must be present and an Integer: a missing key throws NullPointerException
        // and another type throws ClassCastException. Every error, config lookup and record name
        // uses this id.
        communityId = ((Integer) params.get("communityID")).intValue();
    }

    public final int getCommunityId() {
        return communityId;
    }

    private boolean isValidEmail(String email) {
        // Accepts any non-empty string whose '@' is either absent or has text on both sides: "a@b"
        // and "ab" pass, while "", "@b" and "a@" fail. Each failure registers error -1 with
        // context 0, so callers can simply return.
        boolean validForm = true;
        int atIndex = email.indexOf('@');
        String domain = email.substring(atIndex + 1);
        boolean emptyDomain = atIndex != -1 && "".equals(domain);

        if ((email == null)
                || ("".equals(email))
                || (atIndex == 0)
                || emptyDomain)
        {
            validForm = false;
            reportError(-1, 0);
        }

        return validForm;
    }

    private boolean checkContactState(String email, boolean shouldExist) {
        // True only when the email is well formed and its presence in the store equals
        // shouldExist. A missing contact that should exist registers CONTACT_NOT_FOUND, and an
        // existing one that should not registers CONTACT_EXISTS. A malformed email returns false
        // with only isValidEmail's error.
        if (!isValidEmail(email)) {
            return false;
        }

        boolean exists = (getContact(email) != null);
        boolean valid = exists == shouldExist;

        if (!valid) {
            reportError(-1, shouldExist ? ErrorCodes.CONTACT_NOT_FOUND : ErrorCodes.CONTACT_EXISTS);
        }

        return valid;
    }

    /**
     * Returns true when the list holds the most contacts allowed, or would with the additional
     * ones (counted as the other version counts them), so callers proceed on false. With a maximum
     * of 150 and 150 contacts, adding one is refused. The default maximum is 150 when the
     * community sets none.
     */
    private boolean checkContactLimit(int additional) {
        boolean exceeded = false;
        int max = ConfigManager.getInstance().getCommunityInt(communityId, "maxContactsNumber", 150);
        // The count comes from getFilteredContacts with only the first flag set; sendToContacts
        // tests the same count against zero.
        int current = getFilteredContacts(true, false, false, false).size();

        // For a bulk add of 3 against the default of 150, 146 existing contacts give 149 and the
        // add goes ahead, while 148 give 151 and the add is refused.
        if (current + additional >= max) {
            exceeded = true;
            reportError(-1, ErrorCodes.CONTACT_LIMIT_REACHED);
        }

        return exceeded;
    }

    private void reportError(int code, int context) {
        // Both report helpers tag the entry with communityId; this one passes an empty message.
        errors.registerError(code, context, "", communityId);
    }

    private void reportErrorWithText(int code, int context, String message) {
        errors.registerError(code, context, message, communityId);
    }

    public final void flushPendingContacts() {
        // Copies the store's group list into a String array and sends it with sendContactStatus;
        // an empty list sends nothing.
        Vector groups = store.getGroupLists();

        if (groups.size() > 0) {
            String[] array = new String[groups.size()];

            for (int i = 0; i < array.length; i++) {
                array[i] = (String) groups.elementAt(i);
            }

            store.getRooms();

            connection.sendContactStatus(array);
        }
    }

    public final int sendMessage(String contact, String text, int state, boolean flag) {
        // Starts a sign-in. This four-argument overload, reached through connect, is separate from
        // the two-argument sendMessage further down, which posts to a room.
        int status = -1;
        String target = TextUtil.normalizeName(contact, communityId);

        try {
            // Loading this object's record first restores the previous target and dirty flag,
            // which the comparison below needs; any exception from the load is ignored and the
            // in-memory values stand.
            RmsManager.load(this);
        } catch (Exception e) {
        }

        boolean sameTarget = this.target.equals(target);

        this.lastText = text;
        this.target = target;
        requestPending = true;

        if (connection.isActive()) {
            reportError(-1, ErrorCodes.ALREADY_CONNECTED);
        } else {
            // When getStatusIndexOf finds the requested state at index 0 of this community's
            // status list, state 1 is sent instead.
            if (ConfigManager.getInstance().getStatusIndexOf(communityId, state) == 0)
                state = 1;

            try {
                // The store is loaded from its record before its group lists are read, so login
                // receives the persisted groups; load failures are ignored.
                RmsManager.load(store);
            } catch (Exception e) {
            }

            Vector groups = store.getGroupLists();
            // dirty survives only a repeated sign-in: a previous target "x" with dirty true and a
            // new target "x" keeps true, while a new target "y" sends false.
            dirty = sameTarget && dirty;
            status = connection.login(target, text, state, flag, dirty, groups);

            // Only login's -1 registers LOGIN_FAILED; the ALREADY_CONNECTED path returns -1
            // without calling login.
            if (status == -1)
                reportError(status, ErrorCodes.LOGIN_FAILED);
        }
        return status;
    }

    public final int refreshContacts() {
        return loadContacts(false, false);
    }

    public final int loadContacts(boolean isFullSync, boolean isSync) {
        // Store persistence is turned off and aliases are cleared before anything else, even when
        // not connected; handleLogout turns persistence back on. isSync is passed through to
        // resetSession, and a -1 from it registers SESSION_RESET_FAILED.
        store.setPersistenceEnabled(false);

        int status = -1;
        store.clearAliases();

        if (!connection.isActive()) {
            reportError(-1, ErrorCodes.NOT_CONNECTED);
        } else {
            status = connection.resetSession(false, false, isSync);

            if (status == -1)
                reportError(status, ErrorCodes.SESSION_RESET_FAILED);
        }
        return status;
    }

    public final boolean respondToRequest(int requestCode, boolean response) {
        // Cleared before the answer is forwarded, so the flag drops even when updateState returns
        // false.
        requestPending = false;
        return connection.updateState(requestCode, response);
    }

    public final int addContact(String login, String alias, String group) {
        int status = -1;

        // A failed check has already registered its error, so nothing more is done and -1 is
        // returned.
        if (!checkContactState(login, false)) {
        } else if (!checkContactLimit(0)) {
            String[] contacts = store.getContactNames();
            // The single login and alias go out as one-element arrays, together with every contact
            // name in the store.
            status = connection.sendAddContacts(new String[] { login }, new String[] { alias }, group, true, -1, contacts);

            if (status == -1)
                reportError(status, ErrorCodes.ADD_CONTACT_FAILED);
        }

        return status;
    }

    public final int addContacts(String[] logins, String[] aliases, String group) {
        int status = -1;
        // These are the caller's own arrays, not copies, so the blanking below changes what the
        // caller passed and is what the filter loop later reads through logins and aliases.
        String[] aliasesCopy = aliases;
        String[] loginsCopy = logins;

        Hashtable seen = new Hashtable();
        int validCount = 0;

        // Duplicate logins are blanked out so that only the first occurrence is sent
        for (int i = 0; i < loginsCopy.length; i++) {
            if (!seen.containsKey(loginsCopy[i])) {
                validCount++;
                seen.put(loginsCopy[i], loginsCopy[i]);
            } else {
                loginsCopy[i] = "";
                aliasesCopy[i] = "";
            }
        }

        int finalCount = validCount;

        // With logins ["a","b","a"], the third entry is blanked, validCount is 2, and the filter
        // loop builds ["a","b"] with the matching aliases; when there are no duplicates the arrays
        // go out unchanged.
        if (!checkContactLimit(validCount)) {
            if (finalCount != logins.length) {
                String[] filteredLogins = new String[finalCount];
                String[] filteredAliases = new String[finalCount];
                int idx = 0;

                // Non-empty logins are copied in order, and copying stops once finalCount entries
                // are filled.
                for (int i = 0; i < logins.length; i++) {
                    if (logins[i].length() != 0) {
                        if (idx == finalCount) {
                            break;
                        }

                        filteredLogins[idx] = logins[i];
                        filteredAliases[idx] = aliases[i];
                        idx++;
                    }
                }

                logins = filteredLogins;
                aliases = filteredAliases;
            }

            // A -1 from the bulk upload is returned as it is.
            status = connection.sendBulkContactUpload(logins, aliases, group);
        }
        return status;
    }

    public final int renameContact(String login, String alias) {
        int status = -1;
        // Needs an existing contact; the login and alias go to sendRemoveContact, and a -1
        // registers CONTACT_UPDATE_FAILED.
        if (checkContactState(login, true)) {
            status = connection.sendRemoveContact(login, alias);

            if (status == -1)
                reportError(status, ErrorCodes.CONTACT_UPDATE_FAILED);
        }
        return status;
    }

    public final int removeContact(String login) {
        int status = -1;
        if (checkContactState(login, true)) {
            // With EnableRemoveContactFormAllGroups set (default false), only the first group name
            // is sent, through sendRemoveContact; otherwise every group is sent, through
            // sendRemoveContacts. The first branch needs at least one group, because elementAt(0)
            // throws on an empty Vector.
            boolean removeFromAllGroups = ConfigManager.getInstance().getCommunityBoolean(communityId, "EnableRemoveContactFormAllGroups", false);
            Vector groups = store.getContact(login).getGroupNames();

            if (removeFromAllGroups) {
                status = connection.sendRemoveContact(login, (String) groups.elementAt(0));
            } else {
                String[] groupsArray = new String[groups.size()];

                for (int i = 0; i < groups.size(); i++) {
                    groupsArray[i] = (String) groups.elementAt(i);
                }

                status = connection.sendRemoveContacts(login, groupsArray);
            }

            if (status == -1)
                reportError(status, ErrorCodes.CONTACT_UPDATE_FAILED);
        }
        return status;
    }

    public final int removeContactEverywhere(String email, boolean sendNotification) {
        boolean removeFromAllGroups = ConfigManager.getInstance().getCommunityBoolean(communityId, "EnableRemoveContactFormAllGroups", false);

        if (!isValidEmail(email)) {
            return -1;
        }

        // A notification is sent only for a contact the store holds.
        if (sendNotification && (store.getContact(email) == null)) {
            sendNotification = false;
        }

        Contact2 contact = store.getContact(email);
        // Stays null for an unknown contact, so the delete request carries no group names.
        String[] groups = null;

        if (contact != null) {
            Vector groupNames = contact.getGroupNames();

            // Same config switch as in removeContact: either the first group only or every group.
            if (removeFromAllGroups) {
                groups = new String[1];
                groups[0] = (String) groupNames.elementAt(0);
            } else {
                groups = new String[groupNames.size()];

                for (int i = 0; i < groupNames.size(); i++) {
                    groups[i] = (String) groupNames.elementAt(i);
                }
            }
        }

        // The contact is muted before the request and unmuted again only if the request fails, so
        // the local state follows the request's outcome.
        store.mute(email);
        int status = connection.sendDeleteContacts(email, groups, sendNotification);

        if (status == -1) {
            reportError(status, ErrorCodes.REMOVE_CONTACT_FAILED);
            store.unmute(email);
        }

        return status;
    }

    public final int inviteContact(String login, boolean sendToAll) {
        int status = -1;

        if (isValidEmail(login)) {
            // Mirror of removeContactEverywhere: the contact is unmuted first and muted again on
            // failure.
            store.unmute(login);

            Contact2 contact = store.getContact(login);
            String group = "";

            // The group is the contact's first group, or the owner name when the contact is
            // unknown or that group name is empty; the alias comes from the blocked-list entry and
            // is empty when there is none.
            if (contact != null)
                group = (String) contact.getGroupNames().elementAt(0);
            if ("".equals(group))
                group = store.getOwnerName();

            Contact2 blocked = store.getBlockedContact(login);
            String alias = "";

            if (blocked != null)
                alias = blocked.getAlias();

            String[] contacts = null;
            // The full list of contact names goes out only when sendToAll is true; otherwise null
            // is sent.
            if (sendToAll)
                contacts = store.getContactNames();

            status = connection.sendContactInvite(login, group, sendToAll, -1, alias, contacts);

            if (status == -1) {
                reportError(status, ErrorCodes.INVITE_FAILED);
                store.mute(login);
            }
        }

        return status;
    }

    public final int setContactStatus(String contact, boolean allowed) {
        int status = -1;
        if (isValidEmail(contact)) {
            Contact2 c = store.getContact(contact);
            String group;

            // A known contact gives its first group and an unknown one an empty group; the key is
            // normalized for this community before sending.
            if (c != null)
                group = (String) c.getGroupNames().elementAt(0);
            else
                group = "";

            status = connection.sendDenyContact(ProtocolHandler.normalizeUserKey(contact, communityId), group, allowed);

            if (status == -1)
                reportError(status, ErrorCodes.CONTACT_STATUS_FAILED);
        }
        return status;
    }

    public final int setContactGroup(String login, String newGroup) {
        int status = -1;
        if (checkContactState(login, true)) {
            // checkContactState has confirmed the contact, so getContact returns it here; its
            // first group is sent as the current group beside newGroup.
            Contact2 contact = store.getContact(login);
            String currentGroup = (String) contact.getGroupNames().elementAt(0);

            status = connection.sendAliasUpdate(login, newGroup, currentGroup);

            if (status == -1)
                reportError(status, ErrorCodes.CONTACT_GROUP_FAILED);
        }

        return status;
    }

    public final int updateContactPolicy(String login, boolean visible) {
        int status = -1;

        // A malformed login registers two errors: isValidEmail's own, then INVALID_CONTACT.
        if (!isValidEmail(login)) {
            reportError(-1, ErrorCodes.INVALID_CONTACT);
        } else if (!visible || !checkContactLimit(0)) {
            String[] contacts = store.getContactNames();
            status = connection.sendAcceptContact(login, store.getOwnerName(), visible, contacts);
        }

        return status;
    }

    public final int queryStatus(String contact, boolean inChat) {
        // Kept in lastResult so that setConnectionActive can return it later.
        lastResult = connection.sendProfileRequest(contact, inChat);

        if (lastResult == -1)
            reportError(lastResult, ErrorCodes.STATUS_QUERY_FAILED);

        return lastResult;
    }

    public final int updateCommunity(Hashtable params, String contentServerId) {
        int result = 0;
        // params and contentServerId pass through unchanged; a -1 registers
        // COMMUNITY_UPDATE_FAILED.
        result = connection.updateRoom(params, contentServerId);

        if (result == -1)
            reportError(result, ErrorCodes.COMMUNITY_UPDATE_FAILED);

        return result;
    }

    public final int setMemberRole(int role, String nick) {
        int result = 0;
        // setMemberRole and leaveCommunity both register PRESENCE_FAILED on -1.
        result = connection.sendPresenceStatus(role, nick);

        if (result == -1)
            reportError(result, ErrorCodes.PRESENCE_FAILED);

        return result;
    }

    public final int leaveCommunity(String key) {
        int result = 0;
        result = connection.sendStatusText(key);

        if (result == -1)
            reportError(result, ErrorCodes.PRESENCE_FAILED);

        return result;
    }

    public final int sendChatMessage(String to, String text) {
        int status = 0;

        // A malformed recipient registers both isValidEmail's error and MESSAGE_FAILED.
        if (!isValidEmail(to)) {
            reportError(-1, ErrorCodes.MESSAGE_FAILED);
            return -1;
        }

        // The outgoing message, type 1 with the own name as sender, is stored before sending and
        // stays even if the send fails; the chat opens only on success.
        ChatMessage tempMessage = new ChatMessage(store.getOwnContact().getName(), text, to, System.currentTimeMillis(), 1);
        store.addMessage(tempMessage, null);

        status = connection.sendTextMessage(to, text);

        if (status != -1)
            openChat(to);

        return status;
    }

    public final int sendChatReply(String key, String message) {
        int status = 0;
        ChatRoomInfo chat = store.findRoom(key);

        if (chat == null) {
            reportError(-1, ErrorCodes.MESSAGE_FAILED);
            return -1;
        }

        // The outgoing text is echoed into the room as type 512, with the own name as both sender
        // and recipient, only when showOutgoingChatMessage is set (default true). The same flag
        // decides below whether the view updates the chat after a successful send.
        if (ConfigManager.getInstance().getCommunityBoolean(communityId, "showOutgoingChatMessage", true)) {
            String ownKey = store.getOwnContact().getName();
            ChatMessage tempMessage = new ChatMessage(ownKey, message, ownKey, System.currentTimeMillis(), 512);
            store.addRoomMessage(tempMessage, key, null);
        }

        status = connection.sendAliasMessage(key, message);

        if (status != -1)
            if (ConfigManager.getInstance().getCommunityBoolean(communityId, "showOutgoingChatMessage", true))
                removeSelection(key);

        return status;
    }

    public final int inviteContacts(String[] members, String text) {
        int status = -1;
        int validated = 0;

        // Counts valid addresses from the start and stops at the first invalid one, which has
        // already registered its error. ["a@b","@x"] stops at 1, short of 2, so nothing is sent;
        // an empty array sends nothing and registers nothing.
        while (validated < members.length && isValidEmail(members[validated])) {
            validated++;
        }

        if (validated == members.length && validated > 0) {
            status = connection.sendGroupRequest(members, text);

            if (status == -1)
                reportError(status, ErrorCodes.MESSAGE_FAILED);
        }

        return status;
    }

    public final int sendAttachment(String roomKey, String filePath, String fileName) {
        int status = 0;
        ChatRoomInfo chat = store.findRoom(roomKey);

        if (chat == null) {
            reportError(-1, ErrorCodes.MESSAGE_FAILED);
            return -1;
        }

        String ownKey = store.getOwnContact().getName();
        // The file path is stored as the text of a type-8 message in the room before the upload
        // starts; findRoom is called again for the topic, so the room must still exist.
        ChatMessage tempMessage = new ChatMessage(ownKey, filePath, ownKey, System.currentTimeMillis(), 8);
        store.addRoomMessage(tempMessage, roomKey, null);

        String topic = store.findRoom(roomKey).getTopic();
        status = connection.sendFileRequest(topic, roomKey, filePath, fileName);

        if (status != -1)
            removeSelection(roomKey);

        return status;
    }

    public final int setRoomMember(String email, String reason) {
        // createIfMissing is true, so a missing room is created and isPrivate keeps its default of
        // true only when no room comes back; no error is registered for a -1.
        ChatRoomInfo room = getOrCreateChat(email, true);
        boolean isPrivate = true;

        if (room != null) {
            isPrivate = room.isPrivateRoom();
        }

        int status = 0;
        status = connection.sendTagUpdate(email, reason, isPrivate);

        return status;
    }

    public final int closeChat(String topic) {
        int status = 0;

        // The room is removed and search mode is turned off before the request; a failed request
        // registers CLOSE_CHAT_FAILED but the room is not restored.
        store.removeRoom(topic);
        setSearchMode(false, topic);

        status = connection.sendSyncRequest(topic);

        if (status == -1)
            reportError(status, ErrorCodes.CLOSE_CHAT_FAILED);

        return status;
    }

    public final int updateCommunityMember(String gid, String nick, String role) {
        int status = -1;

        // At least one of the three values must be non-empty; with none, nothing is sent and
        // MEMBER_UPDATE_FAILED is registered, just as for a failed send.
        if ((gid != null && gid.length() > 0) || (nick != null && nick.length() > 0) || (role != null && role.length() > 0)) {
            status = connection.sendGroupAction(gid, nick, role);
        }

        if (status == -1) {
            reportError(status, ErrorCodes.MEMBER_UPDATE_FAILED);
        }

        return status;
    }

    public final int sendGroupMessage(String room, String message, String style) {
        int status = -1;
        boolean shouldDeliver = (room != null && room.length() > 0);

        // Needs a non-empty room name and a contact list under the limit; a -1 from the send
        // registers ADD_CONTACT_FAILED.
        if (shouldDeliver && !checkContactLimit(0)) {
            String[] contacts = store.getContactNames();
            status = connection.sendSearchRequest(room, message, style, contacts);

            if (status == -1)
                reportError(status, ErrorCodes.ADD_CONTACT_FAILED);
        }

        return status;
    }

    public final int setPresenceMessage(String from, String message) {
        int status = -1;

        // Same rule as updateCommunityMember: at least one non-empty argument, or else -1 with
        // MEMBER_UPDATE_FAILED.
        if ((from != null && from.length() > 0) || (message != null && message.length() > 0)) {
            status = connection.sendChatInvite(from, message);
        }

        if (status == -1) {
            reportError(status, ErrorCodes.MEMBER_UPDATE_FAILED);
        }

        return status;
    }

    public final int acceptInvite(String email) {
        int status = connection.sendSyncRequest(email);

        if (status == -1) {
            reportError(status, ErrorCodes.ACCEPT_INVITE_FAILED);
        }

        return status;
    }

    public final int setConnectionActive(boolean active) {
        // resume and suspend run while holding this object's monitor; the value returned is
        // lastResult from queryStatus, not a result of this call.
        synchronized (this) {
            if (active) {
                connection.resume();
            } else {
                connection.suspend();
            }
        }
        return lastResult;
    }

    public final int sendContactList(Vector contacts, boolean flag) {
        return connection.sendContactList(contacts, flag);
    }

    public final int requestBilling() {
        int status = connection.sendBillingRequest("GeneralBilling");

        if (status == -1)
            reportError(status, ErrorCodes.BILLING_FAILED);

        return status;
    }

    public final int sendToContacts(String text) {
        int status = -1;

        // With no contacts, two errors are registered: NO_CONTACTS here and
        // CONTACTS_REQUEST_FAILED below, because status is still -1.
        if (getFilteredContacts(true, false, false, false).size() == 0) {
            reportError(-1, ErrorCodes.NO_CONTACTS);
        } else {
            status = connection.sendContactsRequest(text);
        }

        if (status == -1) {
            reportError(status, ErrorCodes.CONTACTS_REQUEST_FAILED);
        }

        return status;
    }

    public final int createGroupWithMembers(String[] users, String topic) {
        int status = -1;

        if (users.length == 0) {
            reportError(-1, ErrorCodes.NO_RECIPIENTS);
        } else {
            // The group name joins the own name, " # " and the current time in milliseconds,
            // giving for example "x # 12345"; the topic is stored as its alias before sending and
            // stays there if the send fails.
            String groupName = new StringBuffer().append(store.getOwnContact().getName()).append(" # ").append(System.currentTimeMillis()).toString();

            store.setAlias(groupName, topic);
            status = connection.sendGroupMessage(users, topic, groupName);
        }

        if (status == -1) {
            reportError(status, ErrorCodes.GROUP_CHAT_FAILED);
        }

        return status;
    }

    public final int createCommunityWithOwner(String user, String domain, String topic) {
        int status = 0;
        String ownId = store.getOwnContact().getAlias();
        // findRoom(user) must return a room, because its id is read directly; the room is removed
        // locally and search mode is turned off before the decline is sent with the own alias.
        String roomId = store.findRoom(user).getRoomId();

        store.removeRoomById(roomId);
        setSearchMode(false, user);
        status = connection.sendChatDecline(roomId, user, domain, topic, ownId);

        if (status == -1)
            reportError(status, ErrorCodes.DECLINE_CHAT_FAILED);

        return status;
    }

    public final void setSearchRecipients(String[] contacts) {
        connection.sendRecipients(contacts);
    }

    public final int getConnectionCount() {
        return connection.getSessionCount();
    }

    private Vector getFilteredContacts(boolean nameVisible, boolean onlineOnly, boolean excludeOthersChats, boolean excludeGroupChats) {
        // The four flags are passed positionally to store.getContactList.
        return store.getContactList(nameVisible, onlineOnly, excludeOthersChats, excludeGroupChats);
    }

    public final Vector searchContacts(String searchTerm, boolean onlineOnly, boolean excludeOwnChat) {
        Vector contacts;

        // An empty term lists contacts with the last two flags set. Any other term lists them with
        // those flags cleared and keeps each contact whose alias, or name when the alias is empty,
        // contains the term ignoring case, so "box" matches "Toolbox".
        if (searchTerm.equals("")) {
            contacts = getFilteredContacts(onlineOnly, excludeOwnChat, true, true);
        } else {
            String term = searchTerm.toLowerCase();
            Vector all = store.getContactList(onlineOnly, excludeOwnChat, false, false);
            contacts = new Vector();

            for (int i = 0; i < all.size(); i++) {
                Contact2 c = (Contact2) all.elementAt(i);

                String alias = c.getAlias();
                if (alias == null || "".equals(alias))
                    alias = c.getName();
                alias = alias.toLowerCase();

                if (alias.indexOf(term) != -1) {
                    contacts.addElement(c);
                }
            }
        }

        return contacts;
    }

    public final int countContacts(boolean onlineOnly, boolean excludeOwnChat) {
        return store.countContacts(onlineOnly, excludeOwnChat);
    }

    public final Vector getSortedContacts() {
        // Blocked contacts are split into online and offline lists, each sorted with
        // TextUtil.sort, and the offline list is appended after the online one, so an online
        // contact always precedes an offline one.
        Vector allBlocked = store.getBlockedContacts();
        Vector onlineList = new Vector();
        Vector offlineList = new Vector();

        for (int i = 0; i < allBlocked.size(); i++) {
            Contact2 c = (Contact2) allBlocked.elementAt(i);
            if (c.isOnline())
                onlineList.addElement(c);
            else
                offlineList.addElement(c);
        }

        onlineList = TextUtil.sort(onlineList);
        offlineList = TextUtil.sort(offlineList);

        for (int i = 0; i < offlineList.size(); i++) {
            onlineList.addElement(offlineList.elementAt(i));
        }

        return onlineList;
    }

    public final Vector getGroups() {
        return store.getSearchResults();
    }

    public final int getOnlineCount() {
        return store.getSearchType();
    }

    public final Vector getConversations() {
        return store.getConversations();
    }

    public final Contact2 getContact(String contact) {
        return store.getContact(contact);
    }

    public final Conversation getCommunityByName(String roomId) {
        return store.getConversation(roomId);
    }

    public final boolean isContactKnown(String email) {
        return store.deleteContact(email);
    }

    public final ChatMessage getMessage(int id) {
        return store.removeMessageById(id);
    }

    public final String getUserName() {
        return store.getOwnerName();
    }

    public final boolean hasRequestFrom(String user) {
        // Request keys are compared with TextUtil.namesEqual for this community; a null table
        // means no request.
        Hashtable requests = store.getRequests();
        boolean found = false;

        if (requests != null) {
            Enumeration keys = requests.keys();

            while (keys.hasMoreElements()) {
                if (TextUtil.namesEqual((String) keys.nextElement(), user, communityId)) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    public final boolean hasContact(String contact) {
        boolean found = false;

        if (store.getContact(contact) != null)
            found = true;

        return found;
    }

    public final Contact2 getOwnContact() {
        return store.getOwnContact();
    }

    public final ChatMessage getLastMessage() {
        return store.pollPendingMessage();
    }

    public final ChatMessage getMessageById(String messageId) {
        return store.findMessage(messageId);
    }

    public final ChatMessage getLatestMessage() {
        return store.getLatestMessage();
    }

    public final ChatMessage getLatestMessageFrom(String key) {
        return store.getLatestMessageFrom(key);
    }

    public final String[] getContactNames() {
        return store.getQueuedMessageNames();
    }

    public final void selectContact(String contact) {
        store.mute(contact);
    }

    public final void unselectContact(String contact) {
        store.unmute(contact);
    }

    public final void resetContacts() {
        store.resetContacts();
    }

    public final void refreshEntry(String key) {
        store.refreshEntry(key);
    }

    public final void setEntryState(String key, int state) {
        store.setEntryState(key, state);
    }

    public final void removeEntry(String key) {
        store.removeEntry(key);
    }

    public final Vector getVisibleContacts(boolean onlineOnly) {
        return store.getContactsCopy(onlineOnly);
    }

    public final int getUnreadTotal() {
        int unread = 0;
        Vector conversations = store.getConversations();
        int count = conversations.size();

        // The connection is checked on every pass, so an inactive connection gives 0 and a
        // connection lost mid-loop gives a partial sum.
        for (int i = 0; i < count && connection.isActive(); i++) {
            Conversation conv = (Conversation) conversations.elementAt(i);
            unread += conv.getUnreadCount();
        }

        return unread;
    }

    public final ChatRoomInfo getChat(String chatKey) {
        return store.findRoom(chatKey);
    }

    public final ChatRoomInfo getOrCreateChat(String email, boolean createIfMissing) {
        ChatRoomInfo room = store.findRoom(email);

        if (room == null && createIfMissing)
            room = store.createRoom(email);

        return room;
    }

    public final Vector getPendingEntries() {
        return (store.getRooms());
    }

    public final boolean isOnline() {
        return store.isLoggedIn();
    }

    public final void setOnline(boolean onlineState) {
        store.setLoggedIn(onlineState);
    }

    public final void clearAllHistory() {
        store.clearHistory();
    }

    public final Vector getAllEntries() {
        return store.getInvitations();
    }

    public final boolean isMuted(String chatIndex) {
        return store.isMuted(chatIndex);
    }

    public final Vector getRecentInvitations() {
        return store.getRecentInvitations();
    }

    public final void flagEntry(String key) {
        store.setEntryFlag(key, true);
    }

    public final void setStatusText(String text) {
        store.setStatus(text);
    }

    public final void setAvatar(byte[] data) {
        store.setAvatar(data);
    }

    public final byte[] saveState() {
        return store.getAvatar();
    }

    public final void removeQueuedMessage(String messageId) {
        store.removeQueuedMessage(messageId);
    }

    public final String getErrorMessage(int code) {
        return ErrorCodes.lookupMessage(code, communityId);
    }

    public final int getError(int index) {
        return errors.takeRegisteredCode(index);
    }

    public final int getErrorCount() {
        return errors.takeNextError();
    }

    public final void handleLogout() {
        // Persistence, which loadContacts turns off, is switched back on before store, this object
        // and connection are saved, in that order. dirty is set just before this object is saved
        // so that the stored flag is true. An exception stops the remaining saves and is ignored,
        // and requestPending is cleared either way.
        view.showLoggedOut();
        store.setPersistenceEnabled(true);

        try {
            RmsManager.save(store);
            dirty = true;
            RmsManager.save(this);
            RmsManager.save(connection);
        } catch (Exception e) {
        }

        requestPending = false;
    }

    public final void refreshView() {
        view.refresh();
    }

    public final String getEnvironment() {
        return store.getEnvironment();
    }

    public final int getVersionCount() {
        return store.getVersionCount();
    }

    public final String[] getAllSessions() {
        return store.getAllSessions();
    }

    public final String getRecordName() {
        // Community 3 gives "CommunityUIHandler_3", so each community keeps a separate record.
        return new StringBuffer().append("CommunityUIHandler_").append(communityId).toString();
    }

    public final String getDescription() {
        return new StringBuffer().append("CommunityUIHandler").append(VersionInfo.getVersionTag()).toString();
    }

    public final boolean readIfPresent(DataInputStream is) throws IOException {
        // Always reads the record and returns true; an IOException from a short or malformed
        // stream propagates to the caller.
        readFrom(is);
        return true;
    }

    public final void uploadFile(String url, InputStream is, long size, String input, String type, long timeout) {
        String fileName;

        try {
            // The file name comes from TextUtil.buildFileName over a number that mixes hashCode,
            // the current time and size; any exception switches to a number built from Random and
            // the clock.
            long p = Math.abs(hashCode() * (System.currentTimeMillis() - size));

            fileName = TextUtil.buildFileName(p * System.currentTimeMillis(), size);
        } catch (Exception e) {
            fileName = String.valueOf(new Random().nextInt() * (System.currentTimeMillis() / (System.currentTimeMillis() % 10L)));
        }

        String serverUrl = ConfigManager.getInstance().getCommunityString(communityId, "ContentServerURL", "");
        String replacedUrl;

        // The server URL may contain a sender (%sen) or recipient (%rec) placeholder
        if (serverUrl.indexOf("%sen") != -1) {
            // Only the first "%sen" is replaced, with the own name's key, and "%sen" takes
            // precedence over "%rec"; "%rec" is replaced with the key built from the type
            // argument.
            replacedUrl = new StringBuffer().append(serverUrl.substring(0, serverUrl.indexOf("%sen")))
                    .append(ProtocolHandler.normalizeUserKey(store.getOwnContact().getName(), communityId))
                    .append(serverUrl.substring(serverUrl.indexOf("%sen") + 4))
                    .toString();
        } else if (serverUrl.indexOf("%rec") != -1) {
            replacedUrl = new StringBuffer().append(serverUrl.substring(0, serverUrl.indexOf("%rec")))
                    .append(ProtocolHandler.normalizeUserKey(type, communityId))
                    .append(serverUrl.substring(serverUrl.indexOf("%rec") + 4))
                    .toString();
        } else {
            replacedUrl = serverUrl;
        }

        // The extension is the text after the first "/" in input: "image/jpeg" gives ".jpeg",
        // which is placed after the file name and before the "?size=" query.
        String uploadUrl = new StringBuffer().append(replacedUrl)
                .append(fileName)
                .append(new StringBuffer().append(".").append(input.substring(input.indexOf("/") + 1)).toString())
                .append("?size=")
                .append(timeout)
                .toString();
        connection.uploadFile(is, uploadUrl, input, type, size, timeout);
    }

    public final int startSync(boolean isLarge) {
        int status = 0;
        // A -1 registers CONTACT_UPDATE_FAILED.
        status = connection.sendUserAttributes(isLarge);

        if (status == -1)
            reportError(status, ErrorCodes.CONTACT_UPDATE_FAILED);

        return status;
    }

    public final void showNotice(String key, int type, String content) {
        view.showNotice(key, type, content);
    }

    public final int downloadSize(String url) {
        // Only text after a "?size=" found past position 0 counts. For a URL ending in
        // "?size=2048", 2048 is passed to downloadFile. If the marker is missing, -1 is passed,
        // which lets the download use the server's length; if nothing follows it, -1 is returned
        // without any request. A number that fails to parse, or an exception from the download
        // call, also gives -1.
        int index = url.indexOf("?size=");
        String sizeStr = "-1";

        if (index > 0) {
            sizeStr = url.substring(index + 6);
        }

        if (sizeStr.length() > 0) {
            try {
                int size = (Integer.valueOf(sizeStr)).intValue();

                int status = connection.downloadFile(url, size);
                return status;
            } catch (Exception e) {
            }
        }

        return -1;
    }

    public final void showImage(int requestId, int type, String fileName, byte[] data) {
        view.showImage(requestId, type, fileName, data);
    }

    public final boolean isRequestPending() {
        return requestPending;
    }

    public final boolean isConnected() {
        return connection.isActive();
    }

    public final byte getConnectionState() {
        return connection.getState();
    }

    public final void stopConnection() {
        // Keep-alive is turned off before the connection is disabled; the notifier is stopped only
        // when forceStopSMSCIROnExit is set (default false).
        connection.setKeepAlive(false);
        connection.setEnabled(false);

        if (ConfigManager.getInstance().getBoolean("forceStopSMSCIROnExit", false))
            ChannelRegistry.getInstance().stopNotifier();
    }

    public final void setSearchMode(boolean state, String contact) {
        view.setSearchMode(state, contact);
    }

    public final void postAlert(String message) {
        view.showAlert(message);
    }

    public final void showDetails(String message) {
        view.showDetails(message);
        // The store's status is cleared after the view has shown the details.
        store.setStatus(null);
    }

    public final void resetSelectionText(String text) {
        view.setSelectionText(text, true);
    }

    public final void sendRecipientsWithText(String topic, String[] users) {
        // The room must exist and every user must be a stored contact, because getHistory and
        // getAlias are called without checks.
        ChatRoomInfo chat = store.findRoom(topic);

        ChatMessage msg = new ChatMessage();

        msg.setRead(false);
        StringBuffer userList = new StringBuffer("");

        // Each alias is wrapped in angle brackets and the entries are joined with commas: users
        // with aliases A and B give "<A>,<B>", which is then prefixed by the INVITED_USERS text
        // and a space.
        for (int i = 0; i < users.length; i++) {
            userList.append("<");
            String code = store.getContact(users[i]).getAlias();
            userList.append(code);
            userList.append(">");

            if (i < users.length - 1) {
                userList.append(",");
            }
        }

        String content = new StringBuffer().append(Strings.get(communityId, Strings.INVITED_USERS)).append(" ").append(userList.toString()).toString();

        msg.setText(content);
        // The note is type 256, left unread and added to the room's history, after which search
        // mode for the topic is turned off.
        msg.setType(256);
        msg.setTimestamp(System.currentTimeMillis());
        chat.getHistory().addMessage(msg, communityId);
        view.setSearchMode(false, topic);
    }

    public final void clearCache() {
        store.clearCache();
    }

    public final void finishSync() {
        // completeSync runs first; the view is told only when notifyCLSynchComplete is set
        // (default true).
        connection.completeSync();

        if (ConfigManager.getInstance().getCommunityBoolean(communityId, "notifyCLSynchComplete", true))
            view.showSyncComplete();
    }

    public void readFrom(DataInputStream is) throws IOException {
        // The field order must match writeTo: target, lastText, then dirty.
        target = is.readUTF();
        lastText = is.readUTF();
        dirty = is.readBoolean();
    }

    public void writeTo(DataOutputStream os) throws IOException {
        os.writeUTF(target);
        os.writeUTF(lastText);
        os.writeBoolean(dirty);
    }

    public final void postMessage(String message) {
        queueMessage(message);
    }

    public final void postStatus(String status) {
        queueMessage(status);
    }

    public final void postEvent(String event) {
        queueMessage(event);
    }

    public final void setTarget(String url) {
        target = url;
    }

    public final void setOnlineMode(boolean preventSleep) {
        // Turning online mode off also clears requestPending.
        connection.setOnlineMode(preventSleep);

        if (!preventSleep)
            requestPending = false;
    }

    public final void setRetryDelay(int delay) {
        ChannelRegistry.getInstance().setInterval(delay);
    }

    public final void resetSession(boolean preserveState) {
        requestPending = false;
        view.resetSession();

        // Store data is cleared only when preserveState is false, while requestPending is always
        // cleared.
        if (!preserveState)
            store.clearData();
    }

    public final void setSyncState(int currentProgress) {
        view.setSyncState(currentProgress);
    }

    public final void setLoginType(boolean state, int subType) {
        // True shows progress with subType and 5 and clears requestPending; false hands the login
        // result to the view and leaves the flag as it is.
        if (state) {
            view.setProgress(subType, 5);
            requestPending = false;
        } else {
            view.handleLoginResult();
        }
    }

    public final void handleMessageClick(int messageID) {
        // The message is taken out of the store first, so an unknown id does nothing and a message
        // of a type other than 2 or 64 is dropped without any view call.
        ChatMessage msg = store.removeMessageById(messageID);
        if (msg == null)
            return;

        switch (msg.getType()) {
        case 2: {
            String contact = msg.getSender();
            // The sender is cut at the first ProtocolHandler.frameStart delimiter, if there is
            // one, before the contact lookup.
            int atIndex = contact.indexOf(ProtocolHandler.frameStart);

            if (atIndex != -1) {
                contact = contact.substring(0, atIndex);
            }

            isContactSelected = (getContact(contact) != null);
            store.consumeContactMessage(msg);
            view.showContactRequest(contact);
            break;
        }

        case 64: {
            store.consumeRequestMessage(msg);
            view.showRequest(messageID);
            break;
        }
        }
    }

    public final void setStatusLevel(int a, int b, String status) {
        view.setStatusLevel(a, b, status);
    }

    public final void updateView() {
        view.update();
    }

    public final String getLastText() {
        return target;
    }

    public final void setProgress(int a, int b) {
        view.setProgress(a, b);
    }

    public final void resetProgress() {
        view.resetProgress();
    }

    public final void showDialog(int a, String b, boolean c) {
        view.showDialog(a, b, c);
    }

    public final void closeDialog(int code) {
        view.closeDialog(code);
    }

    public final void setTitle(int increment, String text) {
        view.setTitle(increment, text);
    }

    public final void showInfo(int level, String message, boolean highlight) {
        view.showInfo(level, message, highlight);
    }

    public final void setEnabled(boolean state) {
        view.setEnabled(state);
    }

    public final void acknowledgeError(int sessionId) {
        // Billing for the session goes through this community's BillingManager, and requestPending
        // is cleared afterwards.
        BillingManager.getInstance(communityId).requestBilling(sessionId);
        requestPending = false;
    }

    /** The server refused this client version at sign-in. */
    public final void onForcedUpgrade(int status, int messageId) {
        view.onUpdateRequired(messageId);
    }

    public final void reportWarning(int a, int b, String c) {
        // reportWarning, reportProgress, reportFailure, reportRequestError and reportSyncError all
        // register the error first and then tell the view; only reportFailure also clears
        // requestPending.
        reportErrorWithText(a, b, c);
        view.showWarning(a);
    }

    public final void enableDisplay() {
        view.setEnabled(true);
    }

    /** The contact list holds the most contacts allowed: the user is told (full, or nearly). */
    public final void showMaxContactsWarning(boolean full) {
        view.showMaxContactsWarning(full);
    }

    public final void clearContacts() {
        view.clearContacts();
    }

    public final void clearAll() {
        view.clearAll();
    }

    public final void reset() {
    }

    public final void reportProgress(int a, int b) {
        reportError(a, b);
        view.showError(a);
    }

    public final void showToast(int a, String b, boolean c) {
        view.showToast(a, b, c);
    }

    public final void reportFailure(int a, int b, String c) {
        reportErrorWithText(a, b, c);
        view.showFailure(a);
        requestPending = false;
    }

    public final void reportRequestError(int a, int b, String c) {
        reportErrorWithText(a, b, c);
        view.showRequestError(a);
    }

    public final void reportSyncError(int a, int b, String c) {
        reportErrorWithText(a, b, c);
        view.showSyncError(a);
    }

    public final void notifyReady() {
        view.onSearchResults();
    }

    public final void closeView() {
        view.clearAll();
    }

    public final void clearView() {
        view.clearContacts();
    }

    public final void clearNotifications() {
        AppController2.getInstance().closeScreen(2);
        AppController2.getInstance().showScreen(1);
        requestPending = false;
    }

    public final void setAlertsEnabled(boolean enabled) {
        view.setAlertsEnabled(enabled);
    }

    public final void handlePresenceUpdate(Vector update, int type) {
        String owner = store.getOwnContact().getName();
        // The update has fixed positions: index 2 is compared with the own name, index 6 holds the
        // status text and index 8 an Integer code, so the Vector needs at least nine elements.
        int code = ((Integer) update.elementAt(8)).intValue();

        // Only an update naming the own account with code 22 changes the stored status, but every
        // update still reaches the view.
        if (TextUtil.namesEqual(owner, (String) update.elementAt(2), communityId) && code == 22) {
            store.setStatus((String) update.elementAt(6));
        }

        view.showPresenceUpdate(update, type);
    }

    // Presence updates are collected and handed to the view in batches of 50 when buffering is enabled
    private void queueMessage(String message) {
        if (!presenceBuffering) {
            // With buffering off, each string goes to the view on its own with count 1.
            view.updatePresence(new String[] { message }, 1);
        } else {
            pendingBuffer[bufferCount] = message;
            bufferCount++;

            // On the 50th string the whole buffer goes to the view, the count resets and every
            // slot is refilled with empty strings.
            if (bufferCount == 50) {
                view.updatePresence(pendingBuffer, 50);
                bufferCount = 0;

                clearQueue();
            }
        }
    }

    public static void resetNotifications() {
        // Static counterpart of clearNotifications that leaves requestPending unchanged.
        AppController2.getInstance().closeScreen(2);
        AppController2.getInstance().showScreen(1);
    }

    public final void flushQueue() {
        // Hands over a partial batch, passing the buffer with the number of filled slots; an empty
        // buffer sends nothing.
        if (bufferCount > 0) {
            view.updatePresence(pendingBuffer, bufferCount);
            bufferCount = 0;
            clearQueue();
        }
    }

    private void clearQueue() {
        for (int i = 0; i < 50; i++)
            pendingBuffer[i] = "";
    }

    public static void stopServices() {
        // Static and independent of any community; it only leaves the idle state.
        IdleThread.exitIdle();
    }

    public final void queueInvite(String invite) {
        queueMessage(invite);
    }

    public final void openChat(String chatId) {
        view.openChat(chatId);
    }

    public final void removeSelection(String chatKey) {
        view.updateChat(chatKey);
    }

    public final void showMessage(String message) {
        view.showMessage(message);
    }

    // The names the MessageProcessor uses for this session's view calls.

    public final void resetSelection(String text) {
        resetSelectionText(text);
    }

    public final String getTarget() {
        return getLastText();
    }

    public final void handleResponse(Vector update, int type) {
        handlePresenceUpdate(update, type);
    }

    public final void closeChatWindow(String chatKey) {
        removeSelection(chatKey);
    }

    public final void openGroupView(String chatId) {
        openChat(chatId);
    }

    public final void sendMessageToRecipients(String topic, String[] users) {
        sendRecipientsWithText(topic, users);
    }

    public final void setDisplayEnabled(boolean state) {
        setEnabled(state);
    }

    public final void enableUi() {
        enableDisplay();
    }

    public final void setAlert(boolean state, int subType) {
        setLoginType(state, subType);
    }

    public final void showAlertCode(int sessionId) {
        acknowledgeError(sessionId);
    }

    public final void showStatus(int a, int b, String status) {
        setStatusLevel(a, b, status);
    }

    public final void reportInfo(int a, int b, String c) {
        reportFailure(a, b, c);
    }

    public final void reportState(int a, int b, String c) {
        reportWarning(a, b, c);
    }

    public final void reset3() {
        handleLogout();
    }

    public final void hideView() {
        updateView();
    }

    public final void openView() {
        clearView();
    }

    public final void clearDisplay() {
        clearAll();
    }

    // The account names the per-account controller, the screens and the dispatcher use for this
    // session.

    public static boolean isRestricted = false;
    private String[] pendingText;
    private String currentContact;
    private boolean authRequired;

    public final String getName() {
        return getRecordName();
    }

    public final int connect(String loginName, String password, int statusIndex, boolean savePassword) {
        // Routes to the four-argument sendMessage, the sign-in; password becomes the login text
        // that is persisted.
        return sendMessage(loginName, password, statusIndex, savePassword);
    }

    public final int sendMessage(String roomKey, String message) {
        // This two-argument overload posts to a room through sendChatReply, unlike the
        // four-argument sign-in.
        return sendChatReply(roomKey, message);
    }

    public final int sendText(String to, String text) {
        return sendChatMessage(to, text);
    }

    public final int signOut() {
        // Resets the session through refreshContacts, which also turns off store persistence.
        return refreshContacts();
    }

    public final void saveRms() {
        // Same three saves as handleLogout, but without setting dirty, re-enabling persistence or
        // touching requestPending; an exception ends the remaining saves and is ignored.
        try {
            RmsManager.save(store);
            RmsManager.save(this);
            RmsManager.save(connection);
        } catch (Exception e) {
        }
    }

    public final boolean isActive() {
        return isConnected();
    }

    public final boolean isLoggedIn() {
        return isConnected();
    }

    public final boolean isOpen() {
        return isConnected();
    }

    public final boolean isConnecting() {
        return isRequestPending();
    }

    public final byte getState() {
        return getConnectionState();
    }

    public final void setPaused(boolean paused) {
        // paused true suspends the connection and false resumes it.
        setConnectionActive(!paused);
    }

    public final int getErrorCode(int index) {
        return getError(index);
    }

    public final int getErrorCode() {
        return getErrorCount();
    }

    public final int getCode(int index) {
        return getError(index);
    }

    public final int takeLastError(int index) {
        return getError(index);
    }

    public final String getErrorText(int code) {
        return getErrorMessage(code);
    }

    public final int getErrorCodeFor(String nickname) {
        return sendToContacts(nickname);
    }

    public final Vector getSearchResults() {
        return store.getSearchResults();
    }

    public final int getSearchType() {
        return store.getSearchType();
    }

    public final Contact2 findContact(String contact) {
        return getContact(contact);
    }

    /** Whether the contact is on the blocked list (the contact menu, the blocked overlay and send to many ask). */
    public final boolean containsContactKey(String contact) {
        return isBlocked(contact);
    }

    public final boolean isContact(String contact) {
        return hasContact(contact);
    }

    public final boolean isKnownContact(String contact) {
        return hasContact(contact);
    }

    public final boolean isBlocked(String contact) {
        return store.getBlockedContact(contact) != null;
    }

    public final Vector getBlockedTable() {
        return store.getBlockedContacts();
    }

    public final int countVisibleContacts(boolean onlineOnly, boolean excludeOwnChat) {
        return countContacts(onlineOnly, excludeOwnChat);
    }

    public final String getDefaultGroup() {
        return store.getOwnerName();
    }

    public final Contact2 getSelf() {
        return getOwnContact();
    }

    public final Contact2 getSelected() {
        return getOwnContact();
    }

    public final Contact2 getProfile() {
        return getOwnContact();
    }

    public final Contact2 getAccountInfo() {
        return getOwnContact();
    }

    public final byte[] getOwnAvatarBytes() {
        return saveState();
    }

    public final void setOwnAvatar(byte[] data) {
        setAvatar(data);
    }

    public final boolean isOwnAvatarStored(String key) {
        // True whenever the store holds avatar bytes.
        return store.getAvatar() != null;
    }

    public final Conversation findConversation(String contact) {
        return store.getConversation(contact);
    }

    public final Vector getHistoryList() {
        return getConversations();
    }

    public final int getConversationCount() {
        return store.getConversationCount();
    }

    public final int getOpenConversationCount() {
        return store.getConversationCount();
    }

    public final int getOpenCount() {
        return store.getConversationCount();
    }

    public final String[] getOldestConversation() {
        return store.getOldestConversation();
    }

    public final int getUnreadCount() {
        return getUnreadTotal();
    }

    public final void markAsRead(String contact) {
        store.resetConversation(contact);
    }

    public final void markRoomRead(String room) {
        store.resetRoomConversation(room);
    }

    public final void closeConversation(String contact) {
        store.deleteConversation(contact);
    }

    public final void closeSession(String contact) {
        store.deleteConversation(contact);
    }

    public final void savePendingText(String[] text) {
        this.pendingText = text;
    }

    public final void setPendingText(String[] text) {
        this.pendingText = text;
    }

    public final void setCurrentContact(String contact) {
        this.currentContact = contact;
    }

    public final Vector getInvitations() {
        return store.getInvitations();
    }

    public final Vector getNotifications() {
        return store.getRecentInvitations();
    }

    public final Vector getRooms() {
        return store.getRooms();
    }

    /** The room invitations waiting for an answer (CommunityController.respondToInvite). */
    public final Vector getRoomList() {
        return store.getInvitations();
    }

    public final ChatRoomInfo getRoom(String key, boolean createIfMissing) {
        return getOrCreateChat(key, createIfMissing);
    }

    public final ChatRoomInfo getChatRoom(String key, boolean createIfMissing) {
        return getOrCreateChat(key, createIfMissing);
    }

    public final boolean isRoomJoined(String room) {
        return store.hasRoom(room);
    }

    public final boolean isLeaving(String room) {
        // True when the store no longer holds the room.
        return !store.hasRoom(room);
    }

    public final int leaveRoom(String room, boolean notify) {
        return closeChat(room);
    }

    public final int closeRoom(String room) {
        return closeChat(room);
    }

    /** Declines the invitation to the room (its options screen's Cancel): the inviter is told. */
    public final void removeRoom(String room) {
        ChatRoomInfo invitation = store.findRoom(room);
        // The check is needed because createCommunityWithOwner reads the room found for the same
        // key without checking it; the invitation's creator is passed as the domain argument and
        // the topic is empty.
        if (invitation != null) {
            createCommunityWithOwner(room, invitation.getCreator(), "");
        }
    }

    public final void clearRooms() {
        Vector rooms = store.getRooms();
        for (int i = 0; i < rooms.size(); i++) {
            // Each room is removed through the store by its own id.
            store.removeRoom(((ChatRoomInfo) rooms.elementAt(i)).getId());
        }
    }

    /**
     * The room alias (nickname) last set for this account; it is kept as the store's info text.
     */
    public final String getRoomAlias() {
        return store.getInfo();
    }

    public final String getRoomKey() {
        return store.getInfo();
    }

    public final String getCurrentMode() {
        return store.getInfo();
    }

    public final int buildJoinRequest(String room, String nickname) {
        return setRoomMember(room, nickname);
    }

    public final int createRoom(String room, String topic) {
        return setPresenceMessage(room, topic);
    }

    /** The nickname typed to join a room becomes the room alias (getRoomAlias). */
    public final void addRoom(String alias) {
        // Stored as the store's info text, which getRoomAlias, getRoomKey and getCurrentMode all
        // return.
        store.setInfo(alias);
    }

    public final void addRoom(String room, String alias, String previousAlias) {
        // Maps the room to the alias in the store.
        store.setAlias(room, alias);
    }

    /** Renames a contact: the new name goes to the server, whose answer renames it in the list. */
    public final void setAlias(String user, String alias) {
        setContactGroup(user, alias);
    }

    /** Accepts the invitation to the room item (screen 45): it is dropped and the room joined under the alias. */
    public final int setRecipientAlias(String item, String login, String alias) {
        // The item is dropped from the store before joining; buildJoinRequest reaches
        // setRoomMember, which creates a room for the key if findRoom no longer finds one.
        store.removeRoomById(item);
        return buildJoinRequest(item, alias);
    }

    /**
     * A name must not carry the wire delimiter that separates user keys.
     */
    public final boolean containsForbidden(String name) {
        // A null name gives false.
        return name != null && name.indexOf(ProtocolHandler.frameStart) != -1;
    }

    /** Blocks a contact; with delete true it also leaves the contact lists. */
    public final int blockContact(String contact, boolean delete) {
        // Goes through removeContactEverywhere, so the contact is muted locally before the request
        // and unmuted if it fails; delete is passed on as that method's sendNotification flag.
        return removeContactEverywhere(contact, delete);
    }

    /** Denies a contact (false), or allows and adds it (true). */
    public final int ignoreContact(String contact, boolean allow) {
        return setRequestResult(contact, allow);
    }

    public final int addContactNoAuth(String login, String alias, String group) {
        return addContact(login, alias, group);
    }

    public final int removeFromGroup(String login, String group) {
        // The login is normalized for this community before sending.
        return connection.sendRemoveContact(ProtocolHandler.normalizeUserKey(login, communityId), group);
    }

    /** Action 14: asks the server for the help page of a topic. */
    public final int requestAuthorization(String topic) {
        return connection.sendHelpRequest(topic);
    }

    public final int getContactId(String contact, boolean inChat) {
        return queryStatus(contact, inChat);
    }

    public final int updateProfile(String firstName, String lastName, String alias) {
        return updateCommunityMember(firstName, lastName, alias);
    }

    public final int saveProfile(Hashtable properties, String displayName) {
        return updateCommunity(properties, displayName);
    }

    public final boolean cancel(int requestCode, boolean response) {
        return respondToRequest(requestCode, response);
    }

    public final void clearRequest(String contact) {
        removeQueuedMessage(contact);
    }

    /** Answers an authorization request: true accepts it and adds the user, false denies it. */
    public final int setRequestResult(String contact, boolean allowed) {
        // Accepting goes through updateContactPolicy with visible true, so the contact limit
        // applies; denying calls setContactStatus with false.
        return allowed ? updateContactPolicy(contact, true) : setContactStatus(contact, false);
    }

    public final boolean isPictureBlocked(String contact) {
        return isMuted(contact);
    }

    public final boolean canShowPopups() {
        return view.isNotifyOnMessage();
    }

    public final ChatMessage getPendingAlert() {
        return getLastMessage();
    }

    public final ChatMessage getPendingPresenceRequest() {
        return getLatestMessage();
    }

    public final void removeAlert(String contact, int messageId) {
        setEntryState(contact, messageId);
    }

    public final void removePresenceRequest(String contact) {
        refreshEntry(contact);
    }

    public final ChatMessage getUpdateInfo(int messageId) {
        return getMessage(messageId);
    }

    public final ChatMessage getBillingMessage(int messageId) {
        return getMessage(messageId);
    }

    public final int sendMessages(Vector messages, boolean flag) {
        return sendContactList(messages, flag);
    }

    public final void setBillingListener(CommunityController controller) {
        setView(controller);
    }

    /** Fetches a picture link: downloadSize reads the size from the link and starts the download. */
    public final int downloadFile(String url) {
        return downloadSize(url);
    }

    /** An uploaded picture's link goes to its recipient as a message (ChatSession.sendChatMessage). */
    public final void saveFile(String recipient, String link) {
        sendChatMessage(recipient, link);
    }

    public final boolean isAuthorizationRequired() {
        return this.authRequired;
    }

    public final void setAuthRequired(boolean required) {
        // setAuthRequired and setAuthFlag write the same field that isAuthorizationRequired reads.
        this.authRequired = required;
    }

    public final void setAuthFlag(boolean required) {
        this.authRequired = required;
    }

    public final int setPresence(int status, String text) {
        return setMemberRole(status, text);
    }

    public final void setStatusText(String user, String text) {
        // Keeps the own current status code and changes only the text, through setMemberRole.
        setPresence(getOwnContact().getStatus(), text);
    }

    public final boolean isMuted() {
        // True when the view does not notify on messages.
        return !canShowPopups();
    }

    /** Answers the authorization request of a user: true allows (without adding), false denies. */
    public final int respondToRequest(String user, boolean allowed) {
        // Allowing passes visible false, which skips the contact-limit check in
        // updateContactPolicy.
        return allowed ? updateContactPolicy(user, false) : setContactStatus(user, false);
    }
}
