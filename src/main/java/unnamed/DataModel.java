/*
 * Keeps the in-memory state of one chat account: the contact list with its groups, blocked users,
 * one-to-one and room conversations, queued request messages, room invitations, aliases and the
 * user's own profile. Many mutators follow one pattern: take a contact out of its ContactGroups
 * and its online or offline status group, change its data, then put it back, while
 * updateConversationsGroup and saveConversationsEntry keep the synthetic conversations group in
 * step. Persistence runs through writeTo and readFrom, whose sections appear only when the
 * matching ConfigManager flags are on, so both sides must see the same flags. Changes either save
 * at once through RmsManager when autosave is on or set dirty for checkSave. serverId feeds every
 * name normalization and community setting, so setServerId is needed before names are stored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements Storable through writeTo, readFrom, getName and the related methods; nearly every
 * public method locks the instance, and the unsynchronized ones at the end mostly delegate to
 * locked methods.
 */
public final class DataModel implements Storable {

    /**
     * Contact list of Contact2 values keyed by screen name; lookups build the key through
     * TextUtil.normalizeName, while addContact builds its own key by lowercasing unless
     * caseSensitive is set.
     */
    private Hashtable contacts;

    /**
     * Blocked users under the same keys; a blocked user who is also a contact shares the very
     * Contact2 held in contacts, otherwise the entry is a bare Contact2 carrying only the screen
     * name.
     */
    private Hashtable blockedContacts;

    /**
     * Only written and read back here; readFrom loads its values as Contact2.
     */
    private Hashtable watchers;

    /**
     * Conversations with users not on the contact list, keyed by normalized name; addContact moves
     * a matching entry onto the new Contact2 and deletes it from this table.
     */
    private Hashtable nonContactConversations;

    /**
     * ChatRoomInfo per room keyed by normalized room id; each room's message history lives in its
     * state Conversation.
     */
    private Hashtable rooms;

    /**
     * ContactGroup per server group keyed by normalized group name; the display name keeps the
     * spelling the group was created with.
     */
    private Hashtable groupTable;

    /**
     * Stored messages keyed by their numeric id as a normalized decimal string, so id 42 is filed
     * under the normalized form of "42".
     */
    private Hashtable messagesById;

    /**
     * The same keys as messagesById in insertion order; addMessage and removeMessage update both
     * together, and writeTo stores both.
     */
    private Vector messageIds;

    /**
     * Set of normalized user names whose conversations are hidden; every value is HIDDEN_MARKER,
     * so only the presence of a key matters.
     */
    private Hashtable hiddenConversations;

    /**
     * Normalized user name to normalized alias; both sides pass through normalizeName before
     * storage.
     */
    private Hashtable aliases;

    /**
     * Incoming messages in arrival order; getLatestUnreadMessage works from the end and discards
     * the read or hidden entries it passes.
     */
    private Vector newMessages;

    /**
     * Queue of pending request messages; lookups by name compare against getSender and take the
     * first match, and consumeContactMessage keeps one waiting entry per sender.
     */
    private Vector unsentMessages;

    /**
     * Pending room invitations; addInvitation refuses a second entry with the same id, but nothing
     * caps the length.
     */
    private Vector invitations;

    /**
     * Bounded history of invitations: addInvitation drops the oldest entry once
     * maxInvitationsNumber (default 5) is reached, and removeInvitation does not touch it.
     */
    private Vector recentInvitations;

    /**
     * One-to-one conversations in list order, including those of non-contacts; participant index 1
     * is read as the other party's screen name throughout this class.
     */
    private Vector conversations;

    private Contact2 ownContact;

    /**
     * Written and restored by the storage trailer and returned by getEnvironment; only init and
     * readFrom assign it.
     */
    private String accountInfo;

    /**
     * First non-empty value sticks: setStatusText overwrites it only when it is null or empty or
     * the caller forces it.
     */
    private String statusText;

    /**
     * Set through setInfo, which turns null into an empty string; it starts null and init leaves
     * it alone.
     */
    private String info;

    /**
     * Community id passed to every normalizeName, namesEqual and community config lookup; it stays
     * 0 until setServerId and survives init.
     */
    private int serverId;

    /**
     * Gates the immediate saves and most dirty marks; updateRoomInfo and updateInvitation set
     * dirty without consulting it, and checkSave saves whenever dirty is set.
     */
    private boolean autosave;

    /**
     * Deferred-save flag: set by mutators that do not save at once, cleared by checkSave after its
     * save attempt and by init.
     */
    private boolean dirty;

    /**
     * Persisted flag exposed as getVisible and isLoggedIn; init leaves it as it was.
     */
    private boolean visible;

    /**
     * Last search results, holding ChatRoomInfo entries when searchType is 1 or 3 and Contact2
     * entries when it is 0, as the casts in updateRoomInfo, setRoomStatus and findSearchResult
     * require.
     */
    private Vector searchResults;

    /**
     * Kind of the last search as given to setSearchResults; init does not reset it.
     */
    private int searchType;

    /**
     * Shared value stored for every hidden user, since a Hashtable cannot hold null values.
     */
    private static final Object HIDDEN_MARKER = new Object();

    /**
     * Static, so writeTo and readTable exclude one another across every DataModel instance, not
     * only on the same object.
     */
    private static final Object STORAGE_LOCK = new Object();

    /**
     * Own avatar bytes as set by setOwnAvatar; written and read only while the community flag
     * loadOwnAvatar is on.
     */
    private byte[] ownAvatar;

    /**
     * Synthetic group listing everyone with an open conversation, including non-contacts; it is
     * not kept in groupTable.
     */
    private ContactGroup conversationsGroup;

    /**
     * Status group for every contact whose status is not 2; like offlineGroup it is not kept in
     * groupTable.
     */
    private ContactGroup onlineGroup;

    /**
     * Status group that updateContactGroup fills with contacts whose status is 2.
     */
    private ContactGroup offlineGroup;

    /**
     * Cached ConfigManager instance; other methods also call ConfigManager.getInstance() directly.
     */
    private ConfigManager preferences = ConfigManager.getInstance();

    /**
     * Set from caseSensitiveServer by setServerId; only addContact reads it.
     */
    private boolean caseSensitive = false;

    /**
     * Read once when the object is built, so a later change to rmsSaveContactList does not affect
     * whether addContact marks the model dirty, while writeTo and readFrom read the flag afresh.
     */
    private boolean saveContactList = ConfigManager.getInstance().getBoolean("rmsSaveContactList", false);

    /**
     * Runs init while serverId is still 0, so the three synthetic group titles are looked up for
     * community 0; setServerId alone does not retitle them.
     */
    public DataModel() {
        this.init();
    }

    public final synchronized boolean getVisible() {
        return this.visible;
    }

    public final synchronized void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Allocates fresh collections rather than clearing the old ones, so a Vector or Hashtable
     * previously returned live by getInvitations, getRecentInvitations or getBlockedList keeps its
     * old contents and is no longer linked to the model. serverId, autosave, visible, info,
     * searchType and caseSensitive survive the call.
     */
    private void init() {
        this.contacts = new Hashtable();
        this.blockedContacts = new Hashtable();
        this.watchers = new Hashtable();
        this.nonContactConversations = new Hashtable();
        this.rooms = new Hashtable();
        this.groupTable = new Hashtable();
        this.messagesById = new Hashtable();
        this.messageIds = new Vector();
        this.hiddenConversations = new Hashtable();
        this.aliases = new Hashtable();
        this.newMessages = new Vector();
        this.unsentMessages = new Vector();
        this.invitations = new Vector();
        this.recentInvitations = new Vector();
        this.searchResults = new Vector();
        this.conversations = new Vector();
        this.ownContact = new Contact2();
        this.accountInfo = "";
        this.statusText = "";
        // Any pending deferred save is discarded along with the data.
        this.dirty = false;
        this.ownAvatar = null;
        this.conversationsGroup = new ContactGroup();
        this.conversationsGroup.setId("conversations");
        // Titles come from Strings for the current serverId, which is whatever setServerId set
        // before a reset, or 0 on construction.
        this.conversationsGroup.setDisplayName(Strings.get(this.serverId, Strings.CONVERSATIONS_TITLE));
        this.onlineGroup = new ContactGroup();
        this.onlineGroup.setId("online");
        this.onlineGroup.setDisplayName(Strings.get(this.serverId, Strings.ONLINE_TITLE));
        this.offlineGroup = new ContactGroup();
        this.offlineGroup.setId("offline");
        this.offlineGroup.setDisplayName(Strings.get(this.serverId, Strings.OFFLINE_TITLE));
    }

    public final synchronized Contact2 getContact(String screenName) {
        return lookup(screenName, this.contacts);
    }

    public final synchronized Contact2 getBlockedContact(String screenName) {
        return lookup(screenName, this.blockedContacts);
    }

    /**
     * A null name yields null without reaching normalizeName; otherwise the key is the normalized
     * name, so spellings that normalizeName folds together reach one entry.
     */
    private Contact2 lookup(String screenName, Hashtable members) {
        if (screenName == null) {
            return null;
        }
        return (Contact2)members.get(TextUtil.normalizeName(screenName, this.serverId));
    }

    /**
     * Builds the flat display list: with includePseudoContacts the conversations section comes
     * first, then contacts drawn either from every server group sorted by name or from the online
     * and, if showOffline, offline status groups. alphaOrder chooses between per-group
     * alphabetical output and a status-major order across all containers.
     */
    public final synchronized Vector getContactList(boolean showOffline, boolean allGroups, boolean alphaOrder, boolean includePseudoContacts) {
        Vector v = new Vector();
        Vector contactContainers = new Vector();
        if (includePseudoContacts) {
            int pseudoCount;
            // Pseudo entries are queued requests, conversations, rooms and invitations; the
            // section is skipped when their total is 0.
            if ((pseudoCount = this.unsentMessages.size() + this.conversations.size() + this.rooms.size() + this.invitations.size()) > 0) {
                // collectContacts receives the accumulating Vector and returns it, so each call
                // appends to v.
                v = this.conversationsGroup.collectContacts(v, alphaOrder, true);
                if (this.conversationsGroup.isExpanded()) {
                    int key;
                    Vector sortedUnsent = this.getSortedUnsentMessages();
                    for (key = 0; key < sortedUnsent.size(); key++) {
                        if (alphaOrder) {
                            // In alphabetical mode the requests go to positions 1, 2, 3 and so on,
                            // right after the first entry collectContacts put in v; e.g. two
                            // requests land at 1 and 2, ahead of the conversation entries. In the
                            // other mode they follow those entries.
                            v.insertElementAt(sortedUnsent.elementAt(key), key + 1);
                        } else {
                            v.addElement(sortedUnsent.elementAt(key));
                        }
                    }
                    Vector plainRooms = new Vector();
                    Vector specialRooms = new Vector();
                    // Rooms without autoJoin come first, then the autoJoin ones, each half sorted
                    // by name.
                    this.splitRoomsSorted(plainRooms, specialRooms);
                    for (key = 0; key < plainRooms.size(); key++) {
                        v.addElement(plainRooms.elementAt(key));
                    }
                    for (key = 0; key < specialRooms.size(); key++) {
                        v.addElement(specialRooms.elementAt(key));
                    }
                    Vector sortedInvitations = this.getSortedInvitations();
                    for (key = 0; key < sortedInvitations.size(); key++) {
                        v.addElement(sortedInvitations.elementAt(key));
                    }
                }
            }
            // Recorded even when the section was skipped, so a zero total overwrites an earlier
            // count.
            this.conversationsGroup.setCount(pseudoCount);
        }
        if (allGroups) {
            Enumeration groupList = this.groupTable.elements();
            while (groupList.hasMoreElements()) {
                ContactGroup group = (ContactGroup)groupList.nextElement();
                // Groups leave the Hashtable in no fixed order, so insertGroupSorted arranges them
                // by case-insensitive name.
                insertGroupSorted(group, contactContainers);
            }
        } else {
            contactContainers.addElement(this.onlineGroup);
            if (showOffline) {
                contactContainers.addElement(this.offlineGroup);
            }
        }
        if (alphaOrder) {
            for (int i = 0; i < contactContainers.size(); ++i) {
                ContactGroup g = (ContactGroup)contactContainers.elementAt(i);
                v = g.collectContacts(v, true, showOffline);
            }
        } else {
            // Status-major order: every container's status-0 contacts come before any status-1
            // contact, and so on. Statuses 0 to 5 are collected when offline contacts are shown,
            // only 0 to 2 otherwise.
            int maxStatus = 6;
            if (!showOffline) {
                maxStatus = 3;
            }
            for (int status = 0; status < maxStatus; ++status) {
                for (int j = 0; j < contactContainers.size(); ++j) {
                    v = ((ContactGroup)contactContainers.elementAt(j)).collectContactsWithStatus(v, status);
                }
            }
        }
        return v;
    }

    private Vector getSortedUnsentMessages() {
        Vector v = new Vector();
        for (int i = 0; i < this.unsentMessages.size(); ++i) {
            insertMessageSorted(v, (ChatMessage)this.unsentMessages.elementAt(i));
        }
        return v;
    }

    /**
     * Insertion step by lowercased sender: the message goes before the first entry whose name is
     * strictly greater, so equal names keep arrival order; with [ann, bob] and "Bob" no entry is
     * greater and it is appended, giving [ann, bob, Bob].
     */
    private static void insertMessageSorted(Vector v, ChatMessage m) {
        int j = -1;
        String name = m.getSender();
        for (int k = 0; j == -1 && k < v.size(); ++k) {
            if (((ChatMessage)v.elementAt(k)).getSender().toLowerCase().compareTo(name.toLowerCase()) > 0) {
                j = k;
            }
        }
        if (j == -1) {
            j = v.size();
        }
        v.insertElementAt(m, j);
    }

    /**
     * Sorts every room into one of the two caller-supplied Vectors: autoJoin rooms to
     * specialRooms, the rest to plainRooms.
     */
    private void splitRoomsSorted(Vector plainRooms, Vector specialRooms) {
        Enumeration roomList = this.rooms.elements();
        while (roomList.hasMoreElements()) {
            ChatRoomInfo re = (ChatRoomInfo)roomList.nextElement();
            if (re.autoJoin) {
                insertRoomSorted(specialRooms, re);
                continue;
            }
            insertRoomSorted(plainRooms, re);
        }
    }

    /**
     * Same stable insertion rule as insertMessageSorted, keyed on the lowercased room name.
     */
    private static void insertRoomSorted(Vector sortedRooms, ChatRoomInfo re) {
        String name = re.name;
        int n = -1;
        for (int j = 0; n == -1 && j < sortedRooms.size(); ++j) {
            if (((ChatRoomInfo)sortedRooms.elementAt(j)).name.toLowerCase().compareTo(name.toLowerCase()) > 0) {
                n = j;
            }
        }
        if (n == -1) {
            n = sortedRooms.size();
        }
        sortedRooms.insertElementAt(re, n);
    }

    /**
     * Builds a new sorted Vector; the invitations field itself keeps arrival order.
     */
    private Vector getSortedInvitations() {
        Vector v = new Vector();
        for (int i = 0; i < this.invitations.size(); ++i) {
            this.insertInvitationSorted(v, (ChatRoomInfo)this.invitations.elementAt(i));
        }
        return v;
    }

    // sorted by the display name of the inviting contact, if known
    private void insertInvitationSorted(Vector v, ChatRoomInfo re) {
        int j = -1;
        String name = re.creator;
        // The display name replaces the raw creator name only when the inviter is a contact, so
        // known and unknown inviters are sorted by different kinds of strings.
        Contact2 c = this.getContact(name);
        if (c != null) {
            name = c.getDisplayName();
        }
        // Comparison names are recomputed for each entry already placed, so every insertion costs
        // one contact lookup per existing entry.
        for (int k = 0; j == -1 && k < v.size(); ++k) {
            String otherName = ((ChatRoomInfo)v.elementAt(k)).creator;
            Contact2 other = this.getContact(otherName);
            if (other != null) {
                otherName = other.getDisplayName();
            }
            if (otherName.toLowerCase().compareTo(name.toLowerCase()) > 0) {
                j = k;
            }
        }
        if (j == -1) {
            j = v.size();
        }
        v.insertElementAt(re, j);
    }

    /**
     * Returns new Contact2 objects for the online and optionally offline groups in status order,
     * with no pseudo entries; each copy shares the original's Conversation object rather than a
     * copy of it.
     */
    public final synchronized Vector copyContacts(boolean showOffline) {
        Vector v = new Vector();
        Vector contacts = this.getContactList(showOffline, false, false, false);
        for (int i = 0; i < contacts.size(); ++i) {
            Contact2 c = (Contact2)contacts.elementAt(i);
            // The first group name goes into the constructor, so every listed contact must belong
            // to at least one group or elementAt(0) throws.
            Contact2 c2 = new Contact2(c.getScreenName(), c.getDisplayName(), c.getStatusMessage(), (String)c.getGroups().elementAt(0), c.getClientInfo(), c.getAttributes(), c.getStatus());
            Vector groups = c.getGroups();
            for (int j = 0; j < groups.size(); ++j) {
                // Every group, the first included, is then passed through addGroup with the
                // current serverId.
                c2.addGroup((String)groups.elementAt(j), this.serverId);
            }
            c2.setConversation(c.getConversation());
            v.addElement(c2);
        }
        return v;
    }

    /**
     * Sums table sizes directly; e.g. 10 contacts, 2 conversations, 1 room, 1 invitation and 3
     * groups give 17 with both flags set.
     */
    public final synchronized int countContacts(boolean countPseudo, boolean countGroups) {
        int n = this.contacts.size();
        if (countPseudo) {
            n += this.unsentMessages.size() + this.conversations.size() + this.rooms.size() + this.invitations.size();
        }
        if (countGroups) {
            n += this.groupTable.size();
        }
        return n;
    }

    /**
     * Snapshot: removals from the returned Vector leave the blocked table alone.
     */
    public final synchronized Vector getBlockedContacts() {
        Vector v = new Vector();
        Enumeration blocked = this.blockedContacts.elements();
        while (blocked.hasMoreElements()) {
            v.addElement((Contact2)blocked.nextElement());
        }
        return v;
    }

    /**
     * Returns the live table, so a caller's changes go straight into the model without a save;
     * setBlockedList and init replace the table, leaving an earlier reference detached.
     */
    public final synchronized Hashtable getBlockedList() {
        return this.blockedContacts;
    }

    /**
     * Empty Vector for an unknown group; otherwise members regardless of status.
     */
    public final synchronized Vector getGroupContacts(String groupName) {
        ContactGroup group;
        Vector v = new Vector();
        String groupId = TextUtil.normalizeName(groupName, this.serverId);
        if ((group = (ContactGroup)this.groupTable.get(groupId)) != null) {
            v = group.collectContacts(v, false, true);
        }
        return v;
    }

    /**
     * Null for an unknown group.
     */
    public final synchronized ContactGroup getGroup(String groupName) {
        String groupId = TextUtil.normalizeName(groupName, this.serverId);
        return (ContactGroup)this.groupTable.get(groupId);
    }

    /**
     * Returns true only when the screen name was not yet on the list. For a new name the passed
     * object is stored and linked to any blocked entry, pending non-contact conversation and
     * existing groups; for a known name the stored contact is kept and only gains the passed
     * object's missing group names, the rest of the argument being ignored.
     */
    public final synchronized boolean addContact(Contact2 c) {
        String name = c.getScreenName();
        // The key here comes from plain lowercasing rather than normalizeName, and caseSensitive
        // turns the lowercasing off.
        String id = this.caseSensitive ? name : name.toLowerCase();
        boolean newContact = false;
        if (!this.contacts.containsKey(id)) {
            newContact = true;
            this.contacts.put(id, c);
            // The blocked entry is swapped for this instance so both tables refer to one Contact2.
            if (this.blockedContacts.containsKey(id)) {
                this.blockedContacts.put(id, c);
            }
            if (this.nonContactConversations.containsKey(id)) {
                // The conversation moves onto the contact, so getConversation finds it through
                // contacts from now on.
                c.setConversation((Conversation)this.nonContactConversations.get(id));
                this.nonContactConversations.remove(id);
            }
            Vector groups = c.getGroups();
            for (int i = 0; i < groups.size(); ++i) {
                ContactGroup group;
                String groupName = (String)groups.elementAt(i);
                String groupId = this.caseSensitive ? groupName : groupName.toLowerCase();
                // Groups absent from groupTable are skipped, not created; addGroup must run first
                // for the contact to appear under a new group.
                if (!this.groupTable.containsKey(groupId) || (group = (ContactGroup)this.groupTable.get(groupId)) == null) continue;
                group.addContact(c, null);
            }
        } else {
            // Taken out of its status group before its groups change; updateContactGroup below
            // puts it back according to its status.
            this.refreshContactGroup(id);
            Contact2 old = this.getContact(id);
            Vector groups = c.getGroups();
            for (int i = 0; i < groups.size(); ++i) {
                ContactGroup group;
                String groupName = (String)groups.elementAt(i);
                String groupId = this.caseSensitive ? groupName : groupName.toLowerCase();
                // Only group names the stored contact lacks are added, so repeating a call with
                // the same groups changes nothing but the status group placement.
                if (old.hasGroup(groupId, this.serverId)) continue;
                old.addGroup(groupId, this.serverId);
                if (!this.groupTable.containsKey(groupId) || (group = (ContactGroup)this.groupTable.get(groupId)) == null) continue;
                group.addContact(old, this.contacts);
            }
        }
        this.updateContactGroup(id);
        // Marks dirty instead of saving, and only when saveContactList was set at construction and
        // autosave is on.
        if (this.saveContactList && this.autosave) {
            this.dirty = true;
        }
        return newContact;
    }

    /**
     * Creates the group under its normalized key with the given spelling as display name and
     * leaves an existing group as it is. Under autosave it saves at once whether or not anything
     * changed, without consulting rmsSaveGroupsList, and swallows save errors; the result is false
     * in both cases.
     */
    public final synchronized boolean addGroup(String groupName) {
        String groupId = TextUtil.normalizeName(groupName, this.serverId);
        if (!this.groupTable.containsKey(groupId)) {
            ContactGroup newGroup = new ContactGroup();
            newGroup.setId(groupId);
            newGroup.setDisplayName(groupName);
            this.groupTable.put(groupId, newGroup);
        }
        if (this.autosave) {
            try {
                RmsManager.save(this);
            }
            catch (Exception exception) {}
        }
        return false;
    }

    /**
     * Marks a user blocked. A contact is blocked through its own Contact2; a non-contact gets a
     * bare Contact2 only when addNonContactToBlockedList is on. With onlyBlocked true and that
     * setting off, nothing is stored even for a contact. The result is true in every case.
     */
    public final synchronized boolean blockContact(String screenName, boolean onlyBlocked) {
        Contact2 blocked = null;
        String key = TextUtil.normalizeName(screenName, this.serverId);
        boolean addToBlocked = ConfigManager.getInstance().getCommunityBoolean(this.serverId, "addNonContactToBlockedList", false);
        if (this.contacts.containsKey(key)) {
            blocked = (Contact2)this.contacts.get(key);
        } else if (addToBlocked) {
            blocked = new Contact2();
            blocked.setScreenName(screenName);
        }
        if ((!onlyBlocked || addToBlocked) && blocked != null) {
            this.blockedContacts.put(key, blocked);
        }
        if (ConfigManager.getInstance().getBoolean("rmsSaveBlockedList", false) && this.autosave) {
            try {
                RmsManager.save(this);
            }
            catch (Exception exception) {}
        }
        return true;
    }

    /**
     * Removes the contact from the group matching groupName, or from every group when removeAll is
     * set, and returns true whenever the screen name is a contact. A contact left with no group,
     * or any contact when removeAll is set, leaves the whole model.
     */
    public final synchronized boolean removeContactFromGroup(String screenName, String groupName, boolean removeAll) {
        boolean removed = false;
        String key = TextUtil.normalizeName(screenName, this.serverId);
        Contact2 c = (Contact2)this.contacts.get(key);
        if (c != null) {
            removed = true;
            Vector groups = c.getGroups();
            for (int i = 0; i < groups.size(); ++i) {
                ContactGroup group;
                String group2 = (String)groups.elementAt(i);
                String group_id = TextUtil.normalizeName(group2, this.serverId);
                // Group names are compared through namesEqual after normalization, so groupName
                // may use another spelling of the same group.
                if (!TextUtil.namesEqual(group_id, groupName, this.serverId) && !removeAll) continue;
                if (this.groupTable.containsKey(group_id) && (group = (ContactGroup)this.groupTable.get(group_id)) != null) {
                    group.removeContact(c);
                }
                c.removeGroup(group2);
            }
            if (removeAll || c.getGroups().size() == 0) {
                // Must run before contacts.remove below: refreshContactGroup looks the contact up
                // by name, and after the removal it would find nothing and leave the contact in
                // its status group.
                this.refreshContactGroup(screenName);
                this.saveConversationsEntry(screenName, c.getConversation());
                this.contacts.remove(key);
                Conversation cv = c.getConversation();
                if (cv != null) {
                    // The conversation also leaves the one-to-one list; it is not moved to
                    // nonContactConversations.
                    this.conversations.removeElement(cv);
                }
                boolean addToBlocked = ConfigManager.getInstance().getCommunityBoolean(this.serverId, "addNonContactToBlockedList", false);
                // Without addNonContactToBlockedList a removed contact is unblocked; with it the
                // blocked entry stays but loses its contact data.
                if (!addToBlocked) {
                    this.blockedContacts.remove(key);
                } else {
                    Contact2 blocked;
                    if (this.blockedContacts.containsKey(key) && (blocked = (Contact2)this.blockedContacts.get(key)) != null) {
                        blocked.clearContactData();
                    }
                }
            }
        }
        if (ConfigManager.getInstance().getBoolean("rmsSaveContactList", false) && this.autosave) {
            try {
                RmsManager.save(this);
            }
            catch (Exception exception) {}
        }
        return removed;
    }

    /**
     * Requires the group to exist, since its members are collected before any check. Each member
     * goes through removeContactFromGroup, so a member whose only group this was leaves the
     * contact list; the group is then dropped and the result is false regardless.
     */
    public final synchronized boolean removeGroup(String groupName) {
        String groupId = TextUtil.normalizeName(groupName, this.serverId);
        Vector contacts = new Vector();
        ContactGroup group = (ContactGroup)this.groupTable.get(groupId);
        contacts = group.collectContacts(contacts, false, true);
        for (int i = 0; i < contacts.size(); ++i) {
            this.removeContactFromGroup(((Contact2)contacts.elementAt(i)).getScreenName(), groupId, false);
        }
        this.groupTable.remove(groupId);
        if (ConfigManager.getInstance().getBoolean("rmsSaveContactList", false) && this.autosave) {
            try {
                RmsManager.save(this);
            }
            catch (Exception exception) {}
        }
        return false;
    }

    /**
     * Clears one user's conversation and reports whether anything was deleted: for a contact the
     * result is what clearConversation reports, for a non-contact it is true once the name has an
     * entry. The contact itself stays on the list.
     */
    public final synchronized boolean deleteConversation(String screenName) {
        boolean deleted = false;
        boolean res = false;
        String key = TextUtil.normalizeName(screenName, this.serverId);
        Contact2 c = (Contact2)this.contacts.get(key);
        if (c != null) {
            ContactGroup group;
            Vector groups = c.getGroups();
            for (int i = 0; i < groups.size(); ++i) {
                String group_id = TextUtil.normalizeName((String)groups.elementAt(i), this.serverId);
                if ((group = (ContactGroup)this.groupTable.get(group_id)) == null) continue;
                // Only the last group's removal result survives in res, and the re-adding loop
                // below depends on it.
                res = group.removeContact(c);
            }
            // Marks the messages read and refreshes group placement before the conversation is
            // detached.
            this.resetConversation(c.getScreenName());
            this.refreshContactGroup(key);
            Conversation cv = c.getConversation();
            this.conversations.removeElement(cv);
            this.saveConversationsEntry(key, cv);
            deleted = c.clearConversation();
            for (int i = 0; i < groups.size(); ++i) {
                String group_id = TextUtil.normalizeName((String)groups.elementAt(i), this.serverId);
                if ((group = (ContactGroup)this.groupTable.get(group_id)) == null || !res) continue;
                group.addContact(c, null);
            }
            this.updateContactGroup(key);
        } else if (this.nonContactConversations.containsKey(key)) {
            deleted = true;
            Object conversation;
            if ((conversation = this.nonContactConversations.get(key)) != null) {
                this.resetConversation(key);
                this.conversations.removeElement(conversation);
            }
            this.nonContactConversations.remove(key);
            this.saveConversationsEntry(key, (Conversation)conversation);
        }
        // Saves at once only when rmsSaveConversations and autosave are both on.
        if (ConfigManager.getInstance().getBoolean("rmsSaveConversations", false) && this.autosave) {
            try {
                RmsManager.save(this);
            }
            catch (Exception exception) {}
        }
        return deleted;
    }

    /**
     * A contact's conversation takes precedence; the non-contact table is consulted only for names
     * not on the list, and null comes back when neither has one.
     */
    public final synchronized Conversation getConversation(String user) {
        Conversation c;
        String key = TextUtil.normalizeName(user, this.serverId);
        Contact2 cc = (Contact2)this.contacts.get(key);
        if (cc != null) {
            c = cc.getConversation();
        } else {
            c = (Conversation)this.nonContactConversations.get(key);
        }
        return c;
    }

    /**
     * Null when the room is unknown; otherwise the room's own state Conversation.
     */
    private synchronized Conversation getRoomConversation(String room) {
        Conversation conversation = null;
        String key = TextUtil.normalizeName(room, this.serverId);
        ChatRoomInfo re = (ChatRoomInfo)this.rooms.get(key);
        if (re != null) {
            conversation = re.state;
        }
        return conversation;
    }

    /**
     * Rooms plus one-to-one conversations; addMessageToConversation lists non-contact
     * conversations in conversations too, so they are counted once here. Invitations are not
     * counted.
     */
    public final synchronized int getConversationCount() {
        return 0 + (this.rooms == null ? 0 : this.rooms.size()) + (this.conversations == null ? 0 : this.conversations.size());
    }

    /**
     * Shallow copy: the Vector is new but the Conversation objects are shared.
     */
    public final synchronized Vector getConversations() {
        Vector v = new Vector();
        for (int i = 0; i < this.conversations.size(); ++i) {
            v.addElement(this.conversations.elementAt(i));
        }
        return v;
    }

    /**
     * Duplicates are judged by Vector.contains, that is by ChatMessage.equals; the result is true
     * when the message was added, and under autosave the save runs either way.
     */
    public final synchronized boolean addUnsentMessage(ChatMessage message) {
        boolean ret = false;
        if (!this.unsentMessages.contains(message)) {
            ret = true;
            this.unsentMessages.addElement(message);
        }
        if (this.autosave) {
            try {
                RmsManager.save(this);
            }
            catch (Exception exception) {}
        }
        return ret;
    }

    /**
     * Deduplicates by room id through namesEqual. Both lists receive the same object, and
     * recentInvitations is trimmed from the front first: with the default limit 5 and five entries
     * the oldest goes and the new one makes five again. The result is true whether or not anything
     * was added.
     */
    public final synchronized boolean addInvitation(ChatRoomInfo invitation) {
        String invitationKey = invitation.id;
        boolean alreadyPresent = false;
        for (int roomNum = 0; roomNum < this.invitations.size(); ++roomNum) {
            ChatRoomInfo re = (ChatRoomInfo)this.invitations.elementAt(roomNum);
            if (TextUtil.namesEqual(re.id, invitationKey, this.serverId)) {
                alreadyPresent = true;
                break;
            }
        }
        if (!alreadyPresent) {
            int maxsize = ConfigManager.getInstance().getCommunityInt(this.serverId, "maxInvitationsNumber", 5);
            if (this.recentInvitations.size() >= maxsize) {
                this.recentInvitations.removeElementAt(0);
            }
            this.invitations.addElement(invitation);
            this.recentInvitations.addElement(invitation);
        }
        if (this.autosave) {
            try {
                RmsManager.save(this);
            }
            catch (Exception exception) {}
        }
        return true;
    }

    /**
     * The argument is compared with each message's sender, and only the first match is removed;
     * null comes back when none matches. Under autosave the save runs regardless of a match.
     */
    public final synchronized ChatMessage removeUnsentMessage(String messageId) {
        ChatMessage message = null;
        for (int i = 0; i < this.unsentMessages.size(); ++i) {
            ChatMessage m = (ChatMessage)this.unsentMessages.elementAt(i);
            if (TextUtil.namesEqual(messageId, m.getSender(), this.serverId)) {
                this.unsentMessages.removeElementAt(i);
                message = m;
                break;
            }
        }
        if (this.autosave) {
            try {
                RmsManager.save(this);
            }
            catch (Exception e) {
                new StringBuffer().append("RMS_SAVE - Error[").append(e).append("]").toString();
            }
        }
        return message;
    }

    /**
     * Works from the newest message back: read messages and those from hidden users are removed
     * from newMessages as they are passed, and the first unread message from a visible user is
     * returned but left in place. Null once the queue is empty; e.g. [A unread, B read] with
     * nobody hidden drops B and returns A.
     */
    public final synchronized ChatMessage getLatestUnreadMessage() {
        ChatMessage latest = null;
        while (this.newMessages.size() > 0) {
            ChatMessage newMessage = (ChatMessage)this.newMessages.lastElement();
            if (newMessage.isUnread() && !this.isConversationHidden(newMessage.getSender())) {
                latest = newMessage;
                break;
            }
            this.newMessages.removeElementAt(this.newMessages.size() - 1);
        }
        return latest;
    }

    /**
     * Marks every unread message in the user's conversation read. A contact is taken out of its
     * groups and status group first and put back afterwards, into groups only if the last group's
     * removal succeeded; the conversations group entry is removed and re-added the same way.
     * markModified and dirty follow only under autosave and when some message changed.
     */
    public final synchronized void resetConversation(String user) {
        boolean updated = false;
        boolean removed = false;
        Contact2 contact = this.getContact(user);
        Conversation conversation = this.getConversation(user);
        if (contact != null) {
            Vector groups = contact.getGroups();
            for (int i = 0; i < groups.size(); ++i) {
                ContactGroup g;
                String groupId = TextUtil.normalizeName((String)groups.elementAt(i), this.serverId);
                if ((g = (ContactGroup)this.groupTable.get(groupId)) != null) {
                    // Overwritten per group, so only the last group's result decides the re-adding
                    // below.
                    removed = g.removeContact(contact);
                }
            }
            this.refreshContactGroup(user);
        }
        // A user with no conversation skips this block; updateConversationsGroup then adds
        // nothing, and the dirty step is skipped because updated stays false.
        if (conversation != null) {
            this.saveConversationsEntry(user, conversation);
            Vector messages = conversation.getMessages();
            if (messages != null) {
                for (int i = 0; i < messages.size(); ++i) {
                    ChatMessage message = (ChatMessage)messages.elementAt(i);
                    if (!message.isUnread()) continue;
                    message.markRead();
                    // Reported once per message marked read, so the conversation's own unread
                    // accounting sees one call each.
                    conversation.onMessageRead();
                    updated = true;
                }
            }
        }
        if (contact != null) {
            Vector groups = contact.getGroups();
            for (int i = 0; i < groups.size(); ++i) {
                ContactGroup g;
                String groupId = TextUtil.normalizeName((String)groups.elementAt(i), this.serverId);
                if ((g = (ContactGroup)this.groupTable.get(groupId)) == null || !removed) continue;
                g.addContact(contact, null);
            }
            this.updateContactGroup(user);
        }
        this.updateConversationsGroup(user, conversation);
        if (this.autosave && updated) {
            conversation.markModified();
            this.dirty = true;
        }
    }

    /**
     * Same bracketing as resetConversation, but marks read only messages whose id equals
     * messageId, plus the first queued request from this user when its id matches. dirty is set
     * under autosave even if nothing matched.
     */
    public final synchronized void resetConversationByType(String screenName, int messageId) {
        boolean removed = false;
        Contact2 contact = this.getContact(screenName);
        Conversation conversation = this.getConversation(screenName);
        if (contact != null) {
            Vector groups = contact.getGroups();
            for (int i = 0; i < groups.size(); ++i) {
                ContactGroup g;
                String groupId = TextUtil.normalizeName((String)groups.elementAt(i), this.serverId);
                if ((g = (ContactGroup)this.groupTable.get(groupId)) != null) {
                    removed = g.removeContact(contact);
                }
            }
            this.refreshContactGroup(screenName);
        }
        ChatMessage message;
        if (conversation != null) {
            this.saveConversationsEntry(screenName, conversation);
            Vector messages = conversation.getMessages();
            if (messages != null) {
                for (int i = 0; i < messages.size(); ++i) {
                    message = (ChatMessage)messages.elementAt(i);
                    if (message.getId() != messageId) continue;
                    message.markRead();
                    conversation.onMessageRead();
                }
            }
        }
        // Only the first queued request from this sender is checked.
        if ((message = this.findUnsentMessage(screenName)) != null && message.getId() == messageId) {
            message.markRead();
        }
        if (contact != null) {
            Vector groups = contact.getGroups();
            for (int i = 0; i < groups.size(); ++i) {
                ContactGroup g;
                String groupId = TextUtil.normalizeName((String)groups.elementAt(i), this.serverId);
                if ((g = (ContactGroup)this.groupTable.get(groupId)) == null || !removed) continue;
                g.addContact(contact, null);
            }
            this.updateContactGroup(screenName);
        }
        this.updateConversationsGroup(screenName, conversation);
        if (this.autosave) {
            this.dirty = true;
        }
    }

    /**
     * Room variant: marks every unread room message read without touching any group.
     */
    public final synchronized void resetRoomConversation(String room) {
        Conversation rc;
        boolean received = false;
        Vector messages;
        if ((rc = this.getRoomConversation(room)) != null && (messages = rc.getMessages()) != null) {
            for (int i = 0; i < messages.size(); ++i) {
                ChatMessage message = (ChatMessage)messages.elementAt(i);
                if (!message.isUnread()) continue;
                message.markRead();
                received = true;
            }
        }
        // rc is non-null here, because received can only become true after the room was found.
        if (this.autosave && received) {
            rc.markModified();
            this.dirty = true;
        }
    }

    /**
     * Scans from the newest queued request back and returns the first unread one, leaving it
     * queued; null when none is unread or the queue is empty.
     */
    public final synchronized ChatMessage getLastUnsentMessage() {
        ChatMessage last = null;
        if (this.unsentMessages.size() > 0) {
            for (int i = this.unsentMessages.size() - 1; i > -1; --i) {
                ChatMessage testMessage = (ChatMessage)this.unsentMessages.elementAt(i);
                if (testMessage.isUnread()) {
                    return testMessage;
                }
            }
            return last;
        }
        return last;
    }

    /**
     * First queued message whose sender matches the name through namesEqual, or null.
     */
    public final synchronized ChatMessage findUnsentMessage(String screenName) {
        ChatMessage message = null;
        for (int i = 0; i < this.unsentMessages.size(); ++i) {
            ChatMessage m = (ChatMessage)this.unsentMessages.elementAt(i);
            if (TextUtil.namesEqual(screenName, m.getSender(), this.serverId)) {
                message = m;
                break;
            }
        }
        return message;
    }

    /**
     * Sender names of the queued messages in queue order, one per entry, so a sender queued twice
     * appears twice.
     */
    public final synchronized String[] getUnsentMessageIds() {
        String[] ids = new String[this.unsentMessages.size()];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = ((ChatMessage)this.unsentMessages.elementAt(i)).getSender();
        }
        return ids;
    }

    public final synchronized Contact2 getOwnContact() {
        return this.ownContact;
    }

    /**
     * E.g. with statusText "", a call with "Friends" stores it; a later call with "Family" and
     * forceUpdate false leaves "Friends".
     */
    public final synchronized void setStatusText(String status, boolean forceUpdate) {
        if (this.statusText == null || this.statusText.length() == 0 || forceUpdate) {
            this.statusText = status;
        }
    }

    public final synchronized String getStatusText() {
        return this.statusText;
    }

    /**
     * Files the message under its id; a second message with the same id is not stored and the
     * result is false. Under autosave the save runs either way.
     */
    public final synchronized boolean addMessage(ChatMessage message) {
        boolean newMessage = false;
        int messageId = message.getId();
        String key = TextUtil.normalizeName(messageId + "", this.serverId);
        if (!this.messagesById.containsKey(key)) {
            newMessage = true;
            this.messagesById.put(key, message);
            this.messageIds.addElement(key);
        }
        if (this.autosave) {
            try {
                RmsManager.save(this);
            }
            catch (Exception exception) {}
        }
        return newMessage;
    }

    /**
     * Looks the message up under the plain decimal id string and, if found, removes its normalized
     * key from messagesById and from the first equal entry of messageIds. Null when nothing is
     * stored under that string.
     */
    public final synchronized ChatMessage removeMessage(int messageId) {
        ChatMessage message;
        if ((message = (ChatMessage)this.messagesById.get(messageId + "")) != null) {
            String messageIdStr = TextUtil.normalizeName(messageId + "", this.serverId);
            this.messagesById.remove(messageIdStr);
            for (int i = 0; i < this.messageIds.size(); ++i) {
                if (TextUtil.namesEqual(messageIdStr, (String)this.messageIds.elementAt(i), this.serverId)) {
                    this.messageIds.removeElementAt(i);
                    return message;
                }
            }
            return message;
        }
        return message;
    }

    /**
     * Removes every group whose normalized key is absent from groupsToSave, except the key that
     * namesEqual matches to "2"; groupsToSave must therefore hold normalized ids. Contacts keep
     * the group names in their own lists.
     */
    public final synchronized void removeStaleGroups(Vector groupsToSave) {
        Enumeration groups = this.groupTable.keys();
        while (groups.hasMoreElements()) {
            String groupName = (String)groups.nextElement();
            String groupId = TextUtil.normalizeName(groupName, this.serverId);
            if (groupsToSave.contains(groupId) || TextUtil.namesEqual(groupId, "2", this.serverId)) continue;
            this.groupTable.remove(groupId);
        }
    }

    /**
     * Files a one-to-one message under the other party: the sender for incoming messages, the
     * recipient for outgoing ones. A first message creates the conversation, attaches it to the
     * contact or to nonContactConversations and inserts it in conversations; every call appends
     * extraText as pending text and queues incoming messages in newMessages.
     */
    public final synchronized void addMessageToConversation(ChatMessage message, String extraText) {
        boolean wasVisible = false;
        String user = message.isIncoming() ? message.getSender() : message.getRecipient();
        Conversation conversation = this.getConversation(user);
        Contact2 contact = this.getContact(user);
        if (contact != null) {
            Vector groups = contact.getGroups();
            for (int i = 0; i < groups.size(); ++i) {
                ContactGroup g;
                String k = TextUtil.normalizeName((String)groups.elementAt(i), this.serverId);
                if ((g = (ContactGroup)this.groupTable.get(k)) != null) {
                    wasVisible = g.removeContact(contact);
                }
            }
            this.refreshContactGroup(user);
        }
        if (conversation != null) {
            // The entry leaves the conversations group before the message is added;
            // updateConversationsGroup below adds it back.
            this.saveConversationsEntry(user, conversation);
            conversation.addMessage(message, this.serverId);
        } else {
            conversation = new Conversation();
            conversation.addMessage(message, this.serverId);
            if (contact != null) {
                contact.setConversation(conversation);
            } else {
                this.nonContactConversations.put(TextUtil.normalizeName(user, this.serverId), conversation);
            }
            // Only new conversations are placed here; existing ones keep their list position until
            // sortConversation runs.
            this.addConversationSorted(conversation, user);
        }
        conversation.appendPendingText(extraText);
        if (message.isIncoming()) {
            // Outgoing messages stay out of newMessages, so getLatestUnreadMessage sees only
            // incoming ones.
            this.newMessages.addElement(message);
        }
        if (contact != null) {
            Vector groups = contact.getGroups();
            for (int i = 0; i < groups.size(); ++i) {
                ContactGroup g;
                String k = TextUtil.normalizeName((String)groups.elementAt(i), this.serverId);
                if ((g = (ContactGroup)this.groupTable.get(k)) == null || !wasVisible) continue;
                g.addContact(contact, null);
            }
            this.updateContactGroup(user);
        }
        this.updateConversationsGroup(user, conversation);
        // Deferred save, only when text messages are persisted at all.
        if (ConfigManager.getInstance().getBoolean("rmsSaveTextMessages", false) && this.autosave) {
            this.dirty = true;
        }
    }

    /**
     * For a known room the message and the pending text go into the room's state conversation.
     */
    public final synchronized void addMessageToRoom(ChatMessage message, String room, String extraText) {
        Conversation rc;
        if ((rc = this.getRoomConversation(room)) != null) {
            rc.addMessage(message, this.serverId);
        } else {
            rc = new Conversation();
            rc.addMessage(message, this.serverId);
        }
        rc.appendPendingText(extraText);
    }

    /**
     * Replaces the blocked table with one built from the keys of new_blocked_list; its values are
     * ignored. Contacts are blocked through their own Contact2, and other names get a bare
     * Contact2 keeping the original spelling under the normalized key. A new Hashtable is made, so
     * references from getBlockedList are detached.
     */
    public final synchronized void setBlockedList(Hashtable new_blocked_list) {
        this.blockedContacts = new Hashtable();
        Enumeration blocked = new_blocked_list.keys();
        while (blocked.hasMoreElements()) {
            String user_namecase = (String)blocked.nextElement();
            String user = TextUtil.normalizeName(user_namecase, this.serverId);
            if (this.contacts.containsKey(user)) {
                Object cc;
                if ((cc = this.contacts.get(user)) != null) {
                    this.blockedContacts.put(user, cc);
                }
                continue;
            }
            Contact2 cc = new Contact2();
            cc.setScreenName(user_namecase);
            this.blockedContacts.put(user, cc);
        }
        if (ConfigManager.getInstance().getBoolean("rmsSaveBlockedList", false) && this.autosave) {
            try {
                RmsManager.save(this);
            }
            catch (Exception exception) {}
        }
    }

    /**
     * Sets own status to 1 without touching other own data or the dirty flag.
     */
    public final synchronized void resetOwnContact() {
        this.ownContact.setStatus(1);
    }

    public final synchronized void reset() {
        this.init();
    }

    /**
     * Wipes the model when a different user logs in or persistContactLists (default true) is off;
     * the same user with persistence on keeps everything loaded.
     */
    public final synchronized void resetIfOwnerChanged(String localName) {
        boolean retainList = ConfigManager.getInstance().getCommunityBoolean(this.serverId, "persistContactLists", true);
        if (!TextUtil.namesEqual(localName, this.ownContact.getScreenName(), this.serverId) || !retainList) {
            this.init();
        }
    }

    /**
     * Saves only when an entry was actually removed and blocked lists are persisted.
     */
    public final synchronized void unblockContact(String user) {
        String key = TextUtil.normalizeName(user, this.serverId);
        if (this.blockedContacts.remove(key) != null && ConfigManager.getInstance().getBoolean("rmsSaveBlockedList", false) && this.autosave) {
            try {
                RmsManager.save(this);
            }
            catch (Exception exception) {}
        }
    }

    /**
     * isMuted reaches this from outside.
     */
    private synchronized boolean isConversationHidden(String user) {
        String key = TextUtil.normalizeName(user, this.serverId);
        return this.hiddenConversations.containsKey(key);
    }

    /**
     * Besides recording the user, purges that user's messages from newMessages so
     * getLatestUnreadMessage no longer offers them.
     */
    public final synchronized void hideConversation(String user) {
        String key = TextUtil.normalizeName(user, this.serverId);
        this.hiddenConversations.put(key, HIDDEN_MARKER);
        int i = 0;
        while (i < this.newMessages.size()) {
            ChatMessage message = (ChatMessage)this.newMessages.elementAt(i);
            if (TextUtil.namesEqual(key, message.getSender(), this.serverId)) {
                // The index advances only when nothing was removed, since a removal shifts the
                // next message into slot i.
                this.newMessages.removeElementAt(i);
                continue;
            }
            ++i;
        }
    }

    /**
     * Messages purged by hideConversation do not come back.
     */
    public final synchronized void unhideConversation(String user) {
        String key = TextUtil.normalizeName(user, this.serverId);
        this.hiddenConversations.remove(key);
    }

    /**
     * Clears only the hidden set; purged messages stay gone.
     */
    public final synchronized void clearHiddenConversations() {
        this.hiddenConversations.clear();
    }

    /**
     * Ids as stored in each group, in Hashtable order.
     */
    public final synchronized Vector getGroupIds() {
        Vector v = new Vector();
        Enumeration groups = this.groupTable.elements();
        while (groups.hasMoreElements()) {
            v.addElement(((ContactGroup)groups.nextElement()).getId());
        }
        return v;
    }

    /**
     * Takes the contact out of its groups, its status group and the conversations group without
     * deleting anything; restoreContactToView reverses it.
     */
    public final synchronized void removeContactFromView(String user) {
        Contact2 contact;
        Vector groups;
        if ((contact = this.getContact(user)) != null && (groups = contact.getGroups()) != null) {
            for (int i = 0; i < groups.size(); ++i) {
                ContactGroup g;
                String groupId = TextUtil.normalizeName((String)groups.elementAt(i), this.serverId);
                if ((g = (ContactGroup)this.groupTable.get(groupId)) != null) {
                    g.removeContact(contact);
                }
            }
            this.refreshContactGroup(user);
            this.saveConversationsEntry(user, contact.getConversation());
        }
    }

    /**
     * Re-adds the contact to every known group, its status group and, if it has a conversation,
     * the conversations group; dirty is set under autosave even for an unknown name.
     */
    public final synchronized void restoreContactToView(String user) {
        Contact2 contact;
        if ((contact = this.getContact(user)) != null) {
            Vector groups = contact.getGroups();
            for (int i = 0; i < groups.size(); ++i) {
                ContactGroup g;
                String groupId = TextUtil.normalizeName((String)groups.elementAt(i), this.serverId);
                if ((g = (ContactGroup)this.groupTable.get(groupId)) != null) {
                    g.addContact(contact, this.contacts);
                }
            }
            this.updateContactGroup(user);
            this.updateConversationsGroup(user, contact.getConversation());
        }
        if (this.autosave) {
            this.dirty = true;
        }
    }

    private synchronized void detachFromStatusGroup(Contact2 contact) {
        this.moveContactGroup(contact, true);
    }

    /**
     * Status 2 selects offlineGroup and any other status onlineGroup; the flag goes to
     * detachContact unchanged, true from refreshContactGroup and false from readFrom. A null
     * contact is ignored.
     */
    private synchronized void moveContactGroup(Contact2 contact, boolean moveImmediately) {
        if (contact != null) {
            if (contact.getStatus() == 2) {
                this.offlineGroup.detachContact(contact, moveImmediately);
                return;
            }
            this.onlineGroup.detachContact(contact, moveImmediately);
        }
    }

    /**
     * Pairs with updateContactGroup: detach while the contact's status still selects the group
     * holding it, change the contact, then re-add by the new status.
     */
    public final synchronized void refreshContactGroup(String screenName) {
        this.detachFromStatusGroup(this.getContact(screenName));
    }

    /**
     * Unknown names do nothing.
     */
    public final synchronized void updateContactGroup(String screenName) {
        Contact2 contact = this.getContact(screenName);
        if (contact != null) {
            if (contact.getStatus() == 2) {
                this.offlineGroup.addContact(contact, this.contacts);
                return;
            }
            this.onlineGroup.addContact(contact, this.contacts);
        }
    }

    /**
     * Ensures the conversations group lists the user when conv is non-null. Membership is tested
     * by exact, case-sensitive equals on screen names. A non-contact is represented by a fresh
     * Contact2 whose display name is the screen name and which carries the conversation. Nothing
     * happens when conv is null or the name is already listed.
     */
    public final synchronized void updateConversationsGroup(String screenName, Conversation conv) {
        boolean found = false;
        Contact2 contact = this.getContact(screenName);
        Vector groupElements = new Vector();
        groupElements = this.conversationsGroup.collectContacts(groupElements, false, true);
        for (int i = 0; i < groupElements.size() && !found; ++i) {
            Contact2 groupedContact = (Contact2)groupElements.elementAt(i);
            if (groupedContact.getScreenName().equals(screenName)) {
                found = true;
            }
        }
        if (contact != null) {
            if (conv != null && !found) {
                this.conversationsGroup.addContact(contact, this.contacts);
                return;
            }
        } else if (conv != null && !found) {
            contact = new Contact2();
            contact.setScreenName(screenName);
            contact.setDisplayName(screenName);
            contact.setConversation(conv);
            this.conversationsGroup.addContact(contact, null);
        }
    }

    /**
     * Takes the user's entry out of the conversations group. For a non-contact a temporary
     * Contact2 with the name and conversation is passed as the removal key; for a contact nothing
     * happens when conv is null.
     */
    public final synchronized void saveConversationsEntry(String screenName, Conversation conv) {
        Contact2 contact = this.getContact(screenName);
        if (contact == null) {
            contact = new Contact2();
            contact.setScreenName(screenName);
            contact.setConversation(conv);
            this.conversationsGroup.removeContact(contact);
            return;
        }
        if (conv != null) {
            this.conversationsGroup.removeContact(contact);
        }
    }

    private static void writeTable(Hashtable table, DataOutputStream stream) throws IOException {
        // Format: entry count as an int, then per entry the key as UTF and the value as one of
        // three forms. A Vector is an int count plus UTF strings, a String is a single UTF, and
        // anything else is written in its own Storable form. Any other value type must
        // implement Storable.
        stream.writeInt(table.size());
        // Everything after the count runs inside the try, so any exception, including a
        // ClassCastException from a non-String key, is rethrown as an IOException carrying only
        // the original's text.
        try {
            Enumeration elements = table.keys();
            while (elements.hasMoreElements()) {
                String key = (String)elements.nextElement();
                stream.writeUTF(key);
                Object val = table.get(key);
                if (val instanceof Vector) {
                    stream.writeInt(((Vector)val).size());
                    for (int i = 0; i < ((Vector)val).size(); ++i) {
                        stream.writeUTF((String)((Vector)val).elementAt(i));
                    }
                    continue;
                }
                if (val instanceof String) {
                    stream.writeUTF((String)val);
                    continue;
                }
                ((Storable)val).writeTo(stream);
            }
        }
        catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Format: element count as an int, then each element as UTF if it is a String, else in its
     * Storable form.
     */
    private static void writeVector(Vector table, DataOutputStream stream) throws IOException {
        // Unlike writeTable, a value that is neither String nor Storable raises ClassCastException
        // unwrapped.
        stream.writeInt(table.size());
        for (int i = 0; i < table.size(); ++i) {
            Object val;
            if ((val = table.elementAt(i)) instanceof String) {
                stream.writeUTF((String)val);
                continue;
            }
            ((Storable)val).writeTo(stream);
        }
    }

    /**
     * Writes the model in a fixed section order that readFrom mirrors: the six optional tables,
     * the seven-part text message block, then always accountInfo, statusText, visible and
     * ownContact, then the optional avatar. Each optional part is present only under its flag, so
     * a flag changed between a save and a load shifts every later field.
     */
    public final synchronized void writeTo(DataOutputStream output) throws IOException {
        // The static lock is taken inside the instance lock, so writing one model also waits for a
        // readTable running on another.
        synchronized (STORAGE_LOCK) {
            ConfigManager prefs = ConfigManager.getInstance();
            if (prefs.getBoolean("rmsSaveContactList", false)) {
                DataModel.writeTable(this.contacts, output);
            }
            if (prefs.getBoolean("rmsSaveBlockedList", false)) {
                DataModel.writeTable(this.blockedContacts, output);
            }
            if (prefs.getBoolean("rmsSaveWatchersList", false)) {
                DataModel.writeTable(this.watchers, output);
            }
            if (prefs.getBoolean("rmsSaveNonContactConversationsList", false)) {
                DataModel.writeTable(this.nonContactConversations, output);
            }
            if (ConfigManager.getInstance().getBoolean("rmsSaveGroupsList", false)) {
                DataModel.writeTable(this.groupTable, output);
            }
            if (ConfigManager.getInstance().getBoolean("rmsSaveRoomsList", false)) {
                DataModel.writeTable(this.rooms, output);
            }
            if (prefs.getBoolean("rmsSaveTextMessages", false)) {
                DataModel.writeVector(this.unsentMessages, output);
                DataModel.writeVector(this.invitations, output);
                DataModel.writeVector(this.recentInvitations, output);
                DataModel.writeVector(this.conversations, output);
                DataModel.writeTable(this.messagesById, output);
                DataModel.writeVector(this.messageIds, output);
                DataModel.writeTable(this.aliases, output);
            }
            // writeUTF rejects null, so null strings are written as empty ones and read back as
            // "".
            if (this.accountInfo == null) {
                output.writeUTF("");
            } else {
                output.writeUTF(this.accountInfo);
            }
            if (this.statusText == null) {
                output.writeUTF("");
            } else {
                output.writeUTF(this.statusText);
            }
            output.writeBoolean(this.visible);
            this.ownContact.writeTo(output);
            boolean save_icon = this.preferences.getCommunityBoolean(this.serverId, "loadOwnAvatar", false);
            // Layout: a presence boolean, then the length as an int and one byte per writeByte
            // call; e.g. a 3-byte avatar takes 1 + 4 + 3 = 8 bytes.
            if (save_icon) {
                if (this.ownAvatar == null) {
                    output.writeBoolean(false);
                } else {
                    output.writeBoolean(true);
                    int iconsize = this.ownAvatar.length;
                    output.writeInt(iconsize);
                    for (int i = 0; i < iconsize; ++i) {
                        output.writeByte(this.ownAvatar[i]);
                    }
                }
            }
        }
    }

    // type: 0 contact, 1 conversation, 2 message, 3 plain string, 4 group, 5 room
    private static void readTable(Hashtable table, DataInputStream input, int type) throws IOException {
        // The table is cleared before reading, so entries already in memory are replaced, not
        // merged. Type 3 values are plain strings; every other type is read into a fresh
        // Storable.
        synchronized (STORAGE_LOCK) {
            // The count is read before the clear, so a stream that ends at once fails before the
            // table is touched.
            int size = input.readInt();
            table.clear();
            Storable p = null;
            for (int i = 0; i < size; ++i) {
                String key = input.readUTF();
                switch (type) {
                    case 0: {
                        p = new Contact2();
                        break;
                    }
                    case 1: {
                        p = new Conversation();
                        break;
                    }
                    case 2: {
                        p = new ChatMessage();
                        break;
                    }
                    case 3: {
                        table.put(key, input.readUTF());
                        break;
                    }
                    case 4: {
                        p = new ContactGroup();
                        break;
                    }
                    case 5: {
                        p = new ChatRoomInfo();
                        break;
                    }
                    default:
                        break;
                }
                // For type 3 the value was already stored in the switch; for other types the fresh
                // Storable reads its own fields and is stored under the key, replacing any earlier
                // entry with a duplicate key.
                if (type != 3) {
                    p.readFrom(input);
                    table.put(key, p);
                }
            }
        }
    }

    /**
     * Same scheme as readTable without the lock and without a group case, appending in stream
     * order so the order written by writeVector returns.
     */
    private static void readVector(Vector table, DataInputStream input, int type) throws IOException {
        int size = input.readInt();
        table.removeAllElements();
        Storable p = null;
        for (int i = 0; i < size; ++i) {
            switch (type) {
                case 0: {
                    p = new Contact2();
                    break;
                }
                case 1: {
                    p = new Conversation();
                    break;
                }
                case 2: {
                    p = new ChatMessage();
                    break;
                }
                case 3: {
                    table.addElement(input.readUTF());
                    break;
                }
                case 5: {
                    p = new ChatRoomInfo();
                    break;
                }
                default:
                    break;
            }
            if (type != 3) {
                p.readFrom(input);
                table.addElement(p);
            }
        }
    }

    /**
     * Restores the sections writeTo produced under the current flags, then rebuilds the links that
     * are not stored: conversations back onto contacts, group and status memberships and
     * conversations group entries. The trailer follows, then the avatar when loadOwnAvatar is on.
     */
    public final synchronized void readFrom(DataInputStream input) throws IOException {
        ConfigManager prefs = ConfigManager.getInstance();
        if (prefs.getBoolean("rmsSaveContactList", false)) {
            DataModel.readTable(this.contacts, input, 0);
        }
        if (prefs.getBoolean("rmsSaveBlockedList", false)) {
            DataModel.readTable(this.blockedContacts, input, 0);
        }
        if (prefs.getBoolean("rmsSaveWatchersList", false)) {
            DataModel.readTable(this.watchers, input, 0);
        }
        if (prefs.getBoolean("rmsSaveNonContactConversationsList", false)) {
            DataModel.readTable(this.nonContactConversations, input, 1);
        }
        if (prefs.getBoolean("rmsSaveGroupsList", false)) {
            DataModel.readTable(this.groupTable, input, 4);
        }
        if (ConfigManager.getInstance().getBoolean("rmsSaveRoomsList", false)) {
            DataModel.readTable(this.rooms, input, 5);
        }
        if (prefs.getBoolean("rmsSaveTextMessages", false)) {
            DataModel.readVector(this.unsentMessages, input, 2);
            DataModel.readVector(this.invitations, input, 5);
            DataModel.readVector(this.recentInvitations, input, 5);
            DataModel.readVector(this.conversations, input, 1);
            DataModel.readTable(this.messagesById, input, 2);
            DataModel.readVector(this.messageIds, input, 3);
            DataModel.readTable(this.aliases, input, 3);
        }
        for (int i = 0; i < this.conversations.size(); ++i) {
            Conversation conv = (Conversation)this.conversations.elementAt(i);
            Vector participants = conv.getParticipants();
            // Index 0 of participants is skipped; every later participant that is a contact gets
            // this conversation, and only the participant at index 1 receives a conversations
            // group entry.
            for (int j = 1; j < participants.size(); ++j) {
                String name = (String)participants.elementAt(j);
                Contact2 cc = this.getContact(name);
                if (cc != null) {
                    cc.setConversation(conv);
                } else if (this.nonContactConversations.containsKey(name)) {
                    this.nonContactConversations.put(name, conv);
                }
                if (j == 1) {
                    this.updateConversationsGroup(name, conv);
                }
            }
        }
        Enumeration e = this.contacts.elements();
        while (e.hasMoreElements()) {
            Contact2 cc = (Contact2)e.nextElement();
            Vector groups = cc.getGroups();
            for (int j = 0; j < groups.size(); ++j) {
                String group = (String)groups.elementAt(j);
                String cc_group;
                if ((cc_group = TextUtil.normalizeName(group, this.serverId)) != null && this.groupTable.containsKey(cc_group)) {
                    ((ContactGroup)this.groupTable.get(cc_group)).addContact(cc, this.contacts);
                }
            }
            // Detaches without moving immediately, then adds the contact by its current status.
            this.moveContactGroup(cc, false);
            this.updateContactGroup(cc.getScreenName());
        }
        this.accountInfo = input.readUTF();
        this.statusText = input.readUTF();
        this.visible = input.readBoolean();
        this.ownContact.readFrom(input);
        // With the flag on and no image in the stream the avatar is cleared; with the flag off it
        // is neither read nor changed.
        if (this.preferences.getCommunityBoolean(this.serverId, "loadOwnAvatar", false)) {
            boolean has_image = input.readBoolean();
            if (has_image) {
                int img_size = input.readInt();
                this.ownAvatar = new byte[img_size];
                for (int i = 0; i < img_size; ++i) {
                    this.ownAvatar[i] = input.readByte();
                }
                return;
            }
            this.ownAvatar = null;
        }
    }

    /**
     * One record per community, e.g. "DataModel_3" for serverId 3.
     */
    public final synchronized String getName() {
        return "DataModel_" + this.serverId;
    }

    public final synchronized void flush() {
    }

    public final synchronized void setDirty() {
        if (this.autosave) {
            this.dirty = true;
        }
    }

    /**
     * Sets the community for all later normalization and loads caseSensitiveServer for it; data
     * already keyed under the earlier serverId is not rekeyed.
     */
    public final synchronized void setServerId(int server_id) {
        this.serverId = server_id;
        this.caseSensitive = this.preferences.getCommunityBoolean(server_id, "caseSensitiveServer", false);
    }

    public final synchronized void setAutosave(boolean autosave) {
        this.autosave = autosave;
    }

    /**
     * dirty is cleared even when the save throws, so a failed save is not retried until another
     * change marks the model dirty again.
     */
    public final synchronized void checkSave() {
        if (this.dirty) {
            try {
                RmsManager.save(this);
            }
            catch (Exception e) {
            }
            this.dirty = false;
        }
    }

    /**
     * Keeps the caller's Vector itself; later lookups read whatever it holds at the time.
     */
    public final synchronized void setSearchResults(Vector searchResults, int searchType) {
        this.searchResults = searchResults;
        this.searchType = searchType;
    }

    public final synchronized Vector getSearchResults() {
        return this.searchResults;
    }

    public final synchronized int getSearchType() {
        return this.searchType;
    }

    /**
     * Updates a room found either among the latest search results, when searchType is 1 or 3, or
     * in the rooms table, and recomputes its name through setRoomStatus. dirty is set even when no
     * room matched and whatever autosave says.
     */
    public final synchronized void updateRoomInfo(boolean fromExternalSearch, String room, boolean autojoin, String properties, String topic, String description, int users) {
        ChatRoomInfo re = null;
        if (fromExternalSearch) {
            if (this.searchType == 1 || this.searchType == 3) {
                boolean found = false;
                for (int i = 0; i < this.searchResults.size() && !found; ++i) {
                    ChatRoomInfo room_result = (ChatRoomInfo)this.searchResults.elementAt(i);
                    if (!TextUtil.namesEqual(room, room_result.id, this.serverId)) continue;
                    re = room_result;
                    found = true;
                }
            }
        } else {
            // The normalized name is also what setRoomStatus receives below.
            room = TextUtil.normalizeName(room, this.serverId);
            if (this.rooms.containsKey(room)) {
                re = (ChatRoomInfo)this.rooms.get(room);
            }
        }
        if (re != null) {
            re.autoJoin = autojoin;
            // Runs before topic and description are set; with autojoin on, the new properties
            // become the name after prefix stripping, otherwise the member list does.
            this.setRoomStatus(room, properties, fromExternalSearch, false);
            re.topic = topic;
            re.description = description;
            re.memberCount = users;
        }
        this.dirty = true;
    }

    /**
     * The rooms table wins; invitations are searched by id only when no room has the key, and null
     * comes back when neither matches.
     */
    public final synchronized ChatRoomInfo findRoom(String room) {
        ChatRoomInfo re = null;
        String key = TextUtil.normalizeName(room, this.serverId);
        if (!this.rooms.containsKey(key)) {
            for (int i = 0; i < this.invitations.size(); ++i) {
                ChatRoomInfo room_result = (ChatRoomInfo)this.invitations.elementAt(i);
                if (TextUtil.namesEqual(room_result.id, key, this.serverId)) {
                    return room_result;
                }
            }
            return re;
        }
        re = (ChatRoomInfo)this.rooms.get(key);
        return re;
    }

    /**
     * Searches the bounded history, so an invitation already removed from invitations can still be
     * found here.
     */
    public final synchronized ChatRoomInfo findRecentInvitation(String room) {
        ChatRoomInfo re = null;
        for (int i = 0; i < this.recentInvitations.size(); ++i) {
            ChatRoomInfo room_result = (ChatRoomInfo)this.recentInvitations.elementAt(i);
            if (TextUtil.namesEqual(room_result.id, room, this.serverId)) {
                re = room_result;
                break;
            }
        }
        return re;
    }

    /**
     * Stores the incoming room under its normalized id. If a search result has that id, it absorbs
     * the incoming members and messages and becomes the stored entry; otherwise a new ChatRoomInfo
     * copies topic, autoJoin, id, name, description, members and messages, with creator cleared.
     * Either way an existing entry with that key is replaced.
     */
    public final synchronized void mergeRoom(ChatRoomInfo room) {
        String roomName = TextUtil.normalizeName(room.id, this.serverId);
        boolean found = false;
        ChatRoomInfo room_result = null;
        for (int i = 0; i < this.searchResults.size(); ++i) {
            ChatRoomInfo re = (ChatRoomInfo)this.searchResults.elementAt(i);
            if (TextUtil.namesEqual(re.id, roomName, this.serverId)) {
                found = true;
                room_result = re;
                break;
            }
        }
        if (found) {
            room_result.addMembers(room.members);
            Conversation room_result_conversation = room_result.state;
            Conversation merging_conversation = room.state;
            Vector messages = merging_conversation.getMessages();
            for (int i2 = 0; i2 < messages.size(); ++i2) {
                // Messages are re-added one at a time through addMessage, so the target
                // conversation applies its own handling to each.
                room_result_conversation.addMessage((ChatMessage)messages.elementAt(i2), this.serverId);
            }
            this.rooms.put(roomName, room_result);
        } else {
            room_result = new ChatRoomInfo();
            room_result.topic = room.topic;
            room_result.autoJoin = room.autoJoin;
            room_result.setId(room.id);
            room_result.name = room.name;
            room_result.description = room.description;
            room_result.creator = null;
            room_result.addMembers(room.members);
            Conversation room_result_conversation = room_result.state;
            Vector messages = room.state.getMessages();
            for (int i2 = 0; i2 < messages.size(); ++i2) {
                room_result_conversation.addMessage((ChatMessage)messages.elementAt(i2), this.serverId);
            }
            String newRoomName = TextUtil.normalizeName(room.id, this.serverId);
            this.rooms.put(newRoomName, room_result);
        }
        // setDirty adds the autosave condition on top of this flag.
        if (ConfigManager.getInstance().getBoolean("rmsSaveRoomsList", false)) {
            this.setDirty();
        }
    }

    public final synchronized void removeRoom(String room) {
        String key = TextUtil.normalizeName(room, this.serverId);
        if (this.rooms.containsKey(key)) {
            this.rooms.remove(key);
            if (ConfigManager.getInstance().getBoolean("rmsSaveRoomsList", false) && this.autosave) {
                try {
                    RmsManager.save(this);
                }
                catch (Exception exception) {}
            }
        }
    }

    /**
     * Only the display name changes; the key stays the old normalized name, so getGroup and
     * contacts' group lists keep using the old one.
     */
    public final synchronized void renameGroup(String old_name, String new_name) {
        String key = TextUtil.normalizeName(old_name, this.serverId);
        ContactGroup group;
        if (this.groupTable.containsKey(key) && (group = (ContactGroup)this.groupTable.get(key)) != null) {
            group.setDisplayName(new_name);
        }
    }

    public final synchronized Vector getRooms() {
        Vector v = new Vector();
        Enumeration e = this.rooms.elements();
        while (e.hasMoreElements()) {
            v.addElement((ChatRoomInfo)e.nextElement());
        }
        return v;
    }

    /**
     * Adds the members, then recomputes the name from the stored name; for a room without autoJoin
     * that becomes the member list.
     */
    public final synchronized void setRoomAttributes(String room, Hashtable attributes) {
        ChatRoomInfo re;
        if ((re = this.findRoom(room)) != null) {
            re.addMembers(attributes);
            this.setRoomStatus(room, re.name, false, false);
        }
    }

    /**
     * Each value of attributes is treated as a member key, and memberCount drops by one per value.
     */
    public final synchronized void removeRoomAttributes(String chat_room, Hashtable attributes) {
        ChatRoomInfo re;
        if ((re = this.findRoom(chat_room)) != null) {
            Enumeration keys = attributes.elements();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                re.members.remove(key);
                re.memberCount--;
            }
            this.setRoomStatus(chat_room, re.name, false, false);
        }
    }

    /**
     * Empties the queue only; the messages stay in their conversations with their read state.
     */
    public final synchronized void clearPendingMessages() {
        this.newMessages.removeAllElements();
    }

    /**
     * Matches on hostId rather than id. setRoomStatus gets callCheck true, so the new properties
     * become the name after prefix stripping; dirty is set without consulting autosave.
     */
    public final synchronized void updateInvitation(String invitation_id, String new_properties, String new_topic, String new_inviter, boolean autojoin) {
        ChatRoomInfo re = null;
        for (int i = 0; i < this.invitations.size(); ++i) {
            ChatRoomInfo room_result = (ChatRoomInfo)this.invitations.elementAt(i);
            if (TextUtil.namesEqual(room_result.hostId, invitation_id, this.serverId)) {
                re = room_result;
                break;
            }
        }
        if (re != null) {
            this.setRoomStatus(re.id, new_properties, false, true);
            re.topic = new_topic;
            re.creator = new_inviter;
            re.autoJoin = autojoin;
            this.dirty = true;
        }
    }

    /**
     * Live Vector: callers see later changes and can change it themselves.
     */
    public final synchronized Vector getInvitations() {
        return this.invitations;
    }

    public final synchronized boolean hasRoom(String room) {
        String key = TextUtil.normalizeName(room, this.serverId);
        return this.rooms.containsKey(key);
    }

    public final synchronized void setAlias(String user, String alias) {
        String key = TextUtil.normalizeName(user, this.serverId);
        String value = TextUtil.normalizeName(alias, this.serverId);
        this.aliases.put(key, value);
    }

    /**
     * An empty user name gives null at once; otherwise the stored alias or null.
     */
    public final synchronized String getAlias(String user) {
        String alias = null;
        if (!"".equals(user)) {
            String key = TextUtil.normalizeName(user, this.serverId);
            alias = (String)this.aliases.get(key);
        }
        return alias;
    }

    /**
     * Removes only the first invitation whose hostId matches; recentInvitations keeps its copy.
     */
    public final synchronized void removeInvitation(String invitation) {
        for (int i = 0; i < this.invitations.size(); ++i) {
            ChatRoomInfo room_result = (ChatRoomInfo)this.invitations.elementAt(i);
            if (TextUtil.namesEqual(room_result.hostId, invitation, this.serverId)) {
                this.invitations.removeElementAt(i);
                return;
            }
        }
    }

    public final synchronized void clearAliases() {
        this.aliases.clear();
    }

    /**
     * Stable insertion by lowercased group name, the same rule as insertMessageSorted.
     */
    private static void insertGroupSorted(ContactGroup group, Vector contactContainers) {
        int n = -1;
        for (int i = 0; n == -1 && i < contactContainers.size(); ++i) {
            ContactGroup g = (ContactGroup)contactContainers.elementAt(i);
            if (g.getName().toLowerCase().compareTo(group.getName().toLowerCase()) > 0) {
                n = i;
            }
        }
        if (n == -1) {
            n = contactContainers.size();
        }
        contactContainers.insertElementAt(group, n);
    }

    /**
     * Live Vector, like getInvitations.
     */
    public final synchronized Vector getRecentInvitations() {
        return this.recentInvitations;
    }

    public final synchronized void removeRecentInvitation(String room) {
        for (int i = 0; i < this.recentInvitations.size(); ++i) {
            ChatRoomInfo room_result = (ChatRoomInfo)this.recentInvitations.elementAt(i);
            if (TextUtil.namesEqual(room_result.hostId, room, this.serverId)) {
                this.recentInvitations.removeElementAt(i);
                return;
            }
        }
    }

    public final synchronized String getInfo() {
        return this.info;
    }

    /**
     * Null is stored as "", so getInfo returns null only before the first call.
     */
    public final synchronized void setInfo(String new_info) {
        if (new_info == null) {
            this.info = "";
            return;
        }
        this.info = new_info;
    }

    /**
     * An unknown room counts as open.
     */
    public final synchronized boolean isRoomOpen(String room) {
        boolean isOpen = true;
        ChatRoomInfo re;
        if ((re = this.findRoom(room)) != null) {
            isOpen = re.isOpened();
        }
        return isOpen;
    }

    public final synchronized void setRoomOpen(String room, boolean open) {
        ChatRoomInfo re;
        if ((re = this.findRoom(room)) != null) {
            re.setOpened(open);
        }
    }

    /**
     * Finds the conversation with the smallest last activity time and returns its kind and name:
     * {"0", other participant} for a one-to-one conversation, {"1", room id} for a room, or {"",
     * ""} when there is none. Ties keep the first found and rooms are scanned last, so a room wins
     * only if strictly older; e.g. conversations at 50 and 30 and a room at 30 give the
     * conversation at 30.
     */
    public final synchronized String[] getOldestConversation() {
        long oldest = Long.MAX_VALUE;
        String[] lastLog = new String[]{"", ""};
        for (int i = 0; i < this.conversations.size(); ++i) {
            long value = ((Conversation)this.conversations.elementAt(i)).getLastActivityTime();
            if (oldest > value) {
                lastLog[0] = "0";
                lastLog[1] = (String)((Conversation)this.conversations.elementAt(i)).getParticipants().elementAt(1);
                oldest = value;
            }
        }
        Enumeration rooms = this.rooms.elements();
        while (rooms.hasMoreElements()) {
            ChatRoomInfo room = (ChatRoomInfo)rooms.nextElement();
            long secondValue = room.state.getLastActivityTime();
            if (oldest > secondValue) {
                lastLog[0] = "1";
                lastLog[1] = room.id;
                oldest = secondValue;
            }
        }
        return lastLog;
    }

    public final synchronized String getDescription() {
        return "DataModel" + VersionInfo.getVersionTag();
    }

    /**
     * Reads unconditionally and reports true; a malformed stream surfaces as an IOException
     * instead.
     */
    public final synchronized boolean readIfPresent(DataInputStream input) throws IOException {
        this.readFrom(input);
        return true;
    }

    /**
     * With convListSortAB, inserts before the first conversation whose party's display name, or
     * screen name for non-contacts, is strictly greater in lower case; otherwise appends in
     * arrival order.
     */
    private void addConversationSorted(Conversation conversation, String screenName) {
        boolean sortAB = ConfigManager.getInstance().getCommunityBoolean(this.serverId, "convListSortAB", false);
        Contact2 contact = this.getContact(screenName);
        if (sortAB) {
            String key = screenName;
            if (contact != null) {
                key = contact.getDisplayName();
            }
            int i = -1;
            for (int j = 0; i == -1 && j < this.conversations.size(); ++j) {
                Conversation conv = (Conversation)this.conversations.elementAt(j);
                String screenName1 = (String)conv.getParticipants().elementAt(1);
                String name = screenName1;
                Contact2 c = this.getContact(screenName1);
                if (c != null) {
                    name = c.getDisplayName();
                }
                if (name.toLowerCase().compareTo(key.toLowerCase()) > 0) {
                    i = j;
                }
            }
            if (i == -1) {
                i = this.conversations.size();
            }
            this.conversations.insertElementAt(conversation, i);
            return;
        }
        this.conversations.addElement(conversation);
    }

    /**
     * Repositions one conversation after its sort name may have changed, only when convListSortAB
     * is on. The name must belong to a contact, since its Contact2 is used without a null check.
     */
    public final synchronized void sortConversation(String screenName) {
        boolean sortAB = ConfigManager.getInstance().getCommunityBoolean(this.serverId, "convListSortAB", false);
        if (sortAB) {
            Contact2 cc = this.getContact(screenName);
            Conversation conv;
            if ((conv = cc.getConversation()) != null) {
                this.conversations.removeElement(conv);
                this.addConversationSorted(conv, screenName);
            }
        }
    }

    /**
     * Stores the caller's array itself, so later changes to it alter what the next save writes.
     */
    public final synchronized void setOwnAvatar(byte[] iconBytes) {
        this.ownAvatar = iconBytes;
        this.setDirty();
    }

    public final synchronized byte[] getOwnAvatar() {
        return this.ownAvatar;
    }

    /**
     * Sets a room's name. The room comes from the search results when fromExternalSearch is set
     * and searchType is 1 or 3, otherwise from findRoom, and the lookup must find one. Without
     * autoJoin or callCheck the name becomes the member names joined by commas, own display name
     * first; otherwise it is status with a leading "wv:"-style prefix and one leading slash
     * removed.
     */
    private synchronized void setRoomStatus(String room, String status, boolean fromExternalSearch, boolean callCheck) {
        ChatRoomInfo re = null;
        if (fromExternalSearch) {
            if (this.searchType == 1 || this.searchType == 3) {
                boolean found = false;
                for (int i = 0; i < this.searchResults.size() && !found; ++i) {
                    ChatRoomInfo room_result = (ChatRoomInfo)this.searchResults.elementAt(i);
                    if (!TextUtil.namesEqual(room, room_result.id, this.serverId)) continue;
                    re = room_result;
                    found = true;
                }
            }
        } else {
            re = this.findRoom(room);
        }
        String use_status = status;
        if (!(re.autoJoin || callCheck)) {
            // the title becomes the comma separated member list, own name first
            Vector participants = re.getMemberNames();
            // Inserted into the Vector getMemberNames returns; e.g. own name "Me" with members Ann
            // and Bob gives "Me,Ann,Bob".
            participants.insertElementAt(this.ownContact.getDisplayName(), 0);
            if (participants.size() > 0) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < participants.size(); ++i) {
                    sb.append(participants.elementAt(i) + ",");
                }
                use_status = sb.toString();
                if (use_status.length() > 0) {
                    // Drops the trailing comma the loop leaves.
                    use_status = use_status.substring(0, use_status.length() - 1);
                }
            }
        } else {
            if (use_status.indexOf("wv:") != -1) {
                // Cuts everything through the first colon; e.g. "wv:/room" becomes "/room", and
                // the slash step below makes it "room".
                int sep = use_status.indexOf(58);
                use_status = use_status.substring(sep + 1);
            }
            if (use_status.startsWith("/")) {
                use_status = use_status.substring(1);
            }
        }
        re.name = use_status;
    }

    /**
     * Removes the first queued message from this sender, like removeUnsentMessage but without
     * returning it.
     */
    public final synchronized void dropUnsentMessage(String receiver) {
        for (int i = 0; i < this.unsentMessages.size(); ++i) {
            ChatMessage m = (ChatMessage)this.unsentMessages.elementAt(i);
            if (TextUtil.namesEqual(receiver, m.getSender(), this.serverId)) {
                this.unsentMessages.removeElementAt(i);
                break;
            }
        }
        if (this.autosave) {
            try {
                RmsManager.save(this);
            }
            catch (Exception err) {
                new StringBuffer().append("RMS_SAVE - Error[").append(err).append("]").toString();
            }
        }
    }

    /**
     * Screen names in Hashtable order, not sorted.
     */
    public final synchronized String[] getContactNames() {
        String[] contactNames = new String[this.contacts.size()];
        int i = 0;
        Enumeration contacts = this.contacts.elements();
        while (contacts.hasMoreElements()) {
            Contact2 cc = (Contact2)contacts.nextElement();
            contactNames[i] = cc.getScreenName();
            ++i;
        }
        return contactNames;
    }

    /**
     * Searched only after a contact search (searchType 0), with exact, case-sensitive matching;
     * null otherwise.
     */
    public final synchronized Contact2 findSearchResult(String screenName) {
        if (this.searchType == 0 && this.searchResults != null) {
            for (int i = 0; i < this.searchResults.size(); ++i) {
                Contact2 c;
                if ((c = (Contact2)this.searchResults.elementAt(i)).getScreenName().equals(screenName)) {
                    return c;
                }
            }
        }
        return null;
    }

    // The names the session (CommunityUIHandler) and MessageProcessor use for this store.

    public final void storeMessage(ChatMessage message) {
        // Files the message by id through addMessage and drops the new-or-duplicate result.
        addMessage(message);
    }

    public final boolean addMessage(ChatMessage message, String extraText) {
        // Routes a one-to-one message into its conversation; the result is true in every case.
        addMessageToConversation(message, extraText);
        return true;
    }

    public final void addMessageTo(ChatMessage message, String room, String extraText) {
        // Same routing as addRoomMessage.
        addMessageToRoom(message, room, extraText);
    }

    public final void addRoomMessage(ChatMessage message, String room, String extraText) {
        addMessageToRoom(message, room, extraText);
    }

    public final ChatMessage removeMessageById(int messageId) {
        // Same lookup rules as removeMessage.
        return removeMessage(messageId);
    }

    public final synchronized ChatMessage findMessage(String messageId) {
        // Unlike removeMessage, this normalizes the id string before the lookup.
        return (ChatMessage) this.messagesById.get(TextUtil.normalizeName(messageId, this.serverId));
    }

    /** A request carries no text, which equals compares: one waits per sender. */
    public final synchronized void consumeContactMessage(ChatMessage message) {
        // Queues the message unless one from the same sender, matched through namesEqual, is
        // already waiting; no save is attempted here.
        if (findUnsentMessage(message.getSender()) == null) {
            this.unsentMessages.addElement(message);
        }
    }

    public final void consumeRequestMessage(ChatMessage message) {
        // Files the message by id through addMessage.
        addMessage(message);
    }

    public final ChatMessage getLatestMessage() {
        // Same consuming scan as getLatestUnreadMessage.
        return getLatestUnreadMessage();
    }

    public final ChatMessage getLatestMessageFrom(String screenName) {
        // The first queued request from this name, or null.
        return findUnsentMessage(screenName);
    }

    public final ChatMessage pollPendingMessage() {
        // Newest unread queued request, left in the queue.
        return getLastUnsentMessage();
    }

    public final String[] getQueuedMessageNames() {
        // Sender names of the queued requests, one per entry.
        return getUnsentMessageIds();
    }

    public final void removeQueuedMessage(String messageId) {
        removeUnsentMessage(messageId);
    }

    public final void addBlocked(String screenName, boolean onlyBlocked) {
        // Same rules as the two-argument blockContact.
        blockContact(screenName, onlyBlocked);
    }

    public final void blockContact(String screenName) {
        // Unlike the two-argument overload, this one leaves the blocked table alone and re-adds
        // the contact to its groups through restoreContactToView.
        restoreContactToView(screenName);
    }

    public final void removeBlocked(String screenName) {
        // Saves only when something was removed.
        unblockContact(screenName);
    }

    /** The users whose contact requests wait for an answer, by name. */
    public final synchronized Hashtable getRequests() {
        // Keyed by sender as given, so a later queued message from the same spelling replaces an
        // earlier one in the result.
        Hashtable requests = new Hashtable();
        for (int i = 0; i < this.unsentMessages.size(); ++i) {
            requests.put(((ChatMessage)this.unsentMessages.elementAt(i)).getSender(), this.unsentMessages.elementAt(i));
        }
        return requests;
    }

    /** A room invitation that has come in (MessageProcessor, IU) waits among the invitations. */
    public final void addRoom(ChatRoomInfo room) {
        // Queues the room among invitations and the bounded recent history.
        addInvitation(room);
    }

    public final void addRoomInfo(ChatRoomInfo room) {
        // Same replacing rules as mergeRoom.
        mergeRoom(room);
    }

    public final boolean isRoom(String room) {
        return hasRoom(room);
    }

    /**
     * Stores a fresh ChatRoomInfo under the normalized id, replacing any room already held there,
     * and returns it for the caller to fill.
     */
    public final synchronized ChatRoomInfo createRoom(String room) {
        ChatRoomInfo re = new ChatRoomInfo();
        re.setId(room);
        this.rooms.put(TextUtil.normalizeName(room, this.serverId), re);
        return re;
    }

    /** An invitation answered (CommunityUIHandler) is dropped from the waiting ones. */
    public final void removeRoomById(String room) {
        // Looks the room up the findRoom way, rooms first, then drops the invitation whose hostId
        // equals the found entry's hostId; the two calls take the lock separately.
        ChatRoomInfo re = findRoom(room);
        if (re != null) {
            removeInvitation(re.hostId);
        }
    }

    public final void updateRoom(boolean fromExternalSearch, String room, boolean autojoin, String properties, String topic, String description, int users) {
        updateRoomInfo(fromExternalSearch, room, autojoin, properties, topic, description, users);
    }

    public final void updateRoomProperties(String room, Hashtable attributes) {
        setRoomAttributes(room, attributes);
    }

    public final void removeRoomProperties(String room, Hashtable attributes) {
        removeRoomAttributes(room, attributes);
    }

    public final boolean isInvitationAccepted(String room) {
        return isRoomOpen(room);
    }

    public final void setInvitationAccepted(String room, boolean accepted) {
        setRoomOpen(room, accepted);
    }

    public final void checkOwner(String localName) {
        // The same user with persistence on keeps the loaded data.
        resetIfOwnerChanged(localName);
    }

    public final synchronized String getOwnerName() {
        // Returns statusText, the value set through setOwnerName or setStatusText.
        return getStatusText();
    }

    /**
     * The default contact list: the first list of a sync, or the one the server flags.
     */
    public final void setOwnerName(String groupName, boolean buddyGroup) {
        // buddyGroup acts as the force flag: true overwrites the stored name, false sets it only
        // while it is still empty.
        setStatusText(groupName, buddyGroup);
    }

    public final void setGroupName(String groupName, String displayName) {
        // Changes only the display name; the key stays the same.
        renameGroup(groupName, displayName);
    }

    public final Vector getGroupLists() {
        // Normalized group ids in Hashtable order.
        return getGroupIds();
    }

    public final void pruneGroups(Vector groupsToSave) {
        // groupsToSave must hold normalized ids.
        removeStaleGroups(groupsToSave);
    }

    public final void clearContactGroups(String screenName) {
        // Hides the contact from every group view without deleting it.
        removeContactFromView(screenName);
    }

    public final void refreshContactByName(String screenName) {
        // Detaches the contact from its status group.
        refreshContactGroup(screenName);
    }

    public final void updateContactState(String screenName) {
        // Re-adds the contact by its current status.
        updateContactGroup(screenName);
    }

    public final void refreshEntry(String screenName) {
        // Marks all the user's messages read.
        resetConversation(screenName);
    }

    public final void removeEntry(String screenName) {
        // Marks every message of the named room read.
        resetRoomConversation(screenName);
    }

    public final void moveConversationToTop(String screenName) {
        // Re-places the conversation alphabetically only under convListSortAB; with that off the
        // list is unchanged.
        sortConversation(screenName);
    }

    public final void mute(String screenName) {
        // Also purges the user's queued new messages.
        hideConversation(screenName);
    }

    public final void unmute(String screenName) {
        // Messages purged while muted do not come back.
        unhideConversation(screenName);
    }

    public final boolean isMuted(String screenName) {
        return isConversationHidden(screenName);
    }

    public final Vector getContactsCopy(boolean showOffline) {
        return copyContacts(showOffline);
    }

    public final boolean deleteContact(String screenName) {
        // Clears the conversation only; the contact stays listed.
        return deleteConversation(screenName);
    }

    public final void resetOwnStatus() {
        // Sets own status to 1.
        resetOwnContact();
    }

    public final void reset2() {
        // Full reinitialization, as reset.
        reset();
    }

    public final void clearData() {
        // Full reinitialization, as reset.
        reset();
    }

    public final void resetContacts() {
        // Clears only the hidden-conversation set.
        clearHiddenConversations();
    }

    public final void clearHistory() {
        // Empties newMessages only.
        clearPendingMessages();
    }

    public final void clearCache() {
        // Clears only the hidden-conversation set, like resetContacts.
        clearHiddenConversations();
    }

    public final void markDirty() {
        // No effect unless autosave is on.
        setDirty();
    }

    public final void flushIfDirty() {
        // Saves only when dirty, then clears the flag.
        checkSave();
    }

    public final void setPersistenceEnabled(boolean enabled) {
        setAutosave(enabled);
    }

    public final boolean isLoggedIn() {
        // Reports the persisted visible flag.
        return getVisible();
    }

    public final void setLoggedIn(boolean loggedIn) {
        setVisible(loggedIn);
    }

    public final void setStatus(String status) {
        // Stores into info, not statusText; null becomes "".
        setInfo(status);
    }

    public final byte[] getAvatar() {
        return getOwnAvatar();
    }

    public final void setAvatar(byte[] iconBytes) {
        setOwnAvatar(iconBytes);
    }

    public final synchronized String getEnvironment() {
        // accountInfo as last read from storage, or "" after init.
        return this.accountInfo;
    }

    public final int getVersionCount() {
        // Rooms plus one-to-one conversations.
        return getConversationCount();
    }

    public final String[] getAllSessions() {
        // Screen names of all contacts in Hashtable order.
        return getContactNames();
    }

    /**
     * Called before a one-to-one message is stored; the counts are what maxConversationsNumber
     * limits.
     */
    public final int countRoomsAndConversations() {
        // Counts rooms plus one-to-one conversations the way getConversationCount does.
        return getConversationCount();
    }

    public final void setEntryFlag(String screenName, boolean hidden) {
        // true hides and purges queued messages; false only unhides.
        if (hidden) {
            hideConversation(screenName);
        } else {
            unhideConversation(screenName);
        }
    }

    public final void setEntryState(String screenName, int state) {
        // state is passed on as the id of the message to mark read.
        resetConversationByType(screenName, state);
    }

    /**
     * Keeps a contact's position in its group across a presence update.
     */
    public final void saveGroupIndex(String screenName, int index) {
        // Not synchronized itself: the lookup takes the lock, the setRank call does not. Unknown
        // names are ignored.
        Contact2 contact = getContact(screenName);
        if (contact != null) {
            contact.setRank(index);
        }
    }

    public final void restoreGroupIndex(String screenName, int index) {
        // Stores the index exactly as saveGroupIndex does.
        saveGroupIndex(screenName, index);
    }
}
