/*
 * Holds one contact: several strings, a list of string entries matched through TextUtil, an
 * optional attached Conversation, and a binary form written and read in a fixed field order. Many
 * public accessors are aliases that read or write the same few fields, so a change through one
 * name shows up under all the others. A dirty flag is seeded from the visibility state and handed
 * out by takeDirty, and a sort priority comes from visibility together with the conversation's
 * unread count.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Contact2 implements Storable {
    private boolean cached;
    private String name;
    private String shortName;
    private String id;
    private Vector numbers;
    private String group;
    private String note;
    private String extra;
    private String ident;
    private boolean visible;
    private boolean dirty;
    private int type;
    private int level;
    private Conversation avatar;

    /**
     * Restores the defaults of every field except name, cached, rank and invitation. Unlike the
     * no-argument constructor it clears dirty, and it also sets note and ident to empty strings.
     */
    public final void reset3() {
        this.shortName = "";
        this.id = "";
        this.numbers = new Vector();
        this.group = "";
        this.extra = "";
        this.visible = false;
        this.type = 2;
        this.level = 5;
        this.avatar = null;
        this.note = "";
        this.ident = "";
        this.dirty = false;
    }

    public final String getKey() {
        return this.name;
    }

    /**
     * note and ident are not assigned here, so getNote and getUsername return null until a setter
     * or reset3 runs.
     */
    public Contact2() {
        this.name = "";
        this.shortName = "";
        this.id = "";
        this.numbers = new Vector();
        this.group = "";
        this.extra = "";
        this.dirty = true;
        this.type = 2;
        this.level = 5;
    }

    /**
     * level is not assigned here, so it keeps the int default 0 rather than 5. dirty starts equal
     * to visible, and the list starts with the single given entry.
     */
    public Contact2(String str, String str2, String str3, String str4, String str5, boolean z, int i) {
        this.name = str;
        this.shortName = str2;
        this.id = str3;
        this.numbers = new Vector();
        this.numbers.addElement(str4);
        this.group = str5;
        this.extra = "";
        this.visible = z;
        this.dirty = this.visible;
        this.type = i;
    }

    public final boolean setName(String str) {
        // The name can be set only once, and only to a non-empty value. For example, setName("a")
        // on an empty name returns true, and a later setName("b") returns false and leaves "a". A
        // null argument throws.
        if (str.length() <= 0 || this.name.length() != 0) {
            return false;
        }
        this.name = new String(str);
        return true;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean setShortName(String str) {
        boolean z = false;
        // An empty or null argument makes the short name a copy of name cut before the first
        // frameStart, or the whole name if it has none, and the method then returns false. It
        // returns true only for an explicit value.
        if (str == null || str.equals("")) {
            String str2 = this.name;
            this.shortName = str2;
            int indexOf = str2.indexOf(ProtocolHandler.frameStart);
            if (indexOf != -1) {
                this.shortName = this.shortName.substring(0, indexOf);
            }
        } else {
            this.shortName = str;
            z = true;
        }
        return z;
    }

    public final String getShortName() {
        return this.shortName;
    }

    public final String getTitle() {
        return new StringBuffer().append("Contact").append(VersionInfo.getVersionTag()).toString();
    }

    public final String getGroup() {
        return this.group;
    }

    public final boolean addNumber(String str, int i) {
        boolean z = false;
        // The method returns true for any non-empty string, even when hasNumber already found a
        // match and nothing was added; it returns false only for an empty string.
        if (str.length() > 0) {
            z = true;
            if (!hasNumber(str, i)) {
                this.numbers.addElement(str);
            }
        }
        return z;
    }

    public final Vector getNumbers() {
        return this.numbers;
    }

    public final boolean hasNumber(String str, int i) {
        boolean z = false;
        // The loop stops at the first entry that TextUtil.matches accepts under mode i.
        for (int i2 = 0; i2 < this.numbers.size() && !z; i2++) {
            if (TextUtil.matches((String) this.numbers.elementAt(i2), str, i)) {
                z = true;
            }
        }
        return z;
    }

    public final boolean removeNumber(String str) {
        boolean z = false;
        for (int i = 0; i < this.numbers.size() && !z; i++) {
            // Unlike hasNumber, this uses exact equality and removes only the first equal entry.
            if (((String) this.numbers.elementAt(i)).equals(str)) {
                this.numbers.removeElementAt(i);
                z = true;
            }
        }
        return z;
    }

    /**
     * Returns name, not the id field; id is read through getDomain.
     */
    public final String getId() {
        return this.name;
    }

    public final boolean setType(int i) {
        this.type = i;
        return true;
    }

    public final int getType() {
        return this.type;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean z) {
        // dirty receives the visibility held before this call, and only then is the new value
        // stored.
        this.dirty = this.visible;
        this.visible = z;
    }

    public final Conversation getAvatar() {
        return this.avatar;
    }

    public final boolean setAvatar(Conversation conversation) {
        boolean z = false;
        if (this.avatar == null) {
            z = true;
            this.avatar = conversation;
        }
        return z;
    }

    public final boolean clearAvatar() {
        boolean z = false;
        if (this.avatar != null) {
            z = true;
            this.avatar = null;
        }
        return z;
    }

    public final String getExtra() {
        return this.extra;
    }

    public final void setExtra(String str) {
        this.extra = str;
    }

    public final boolean tryReadFrom(DataInputStream dataInputStream) throws IOException {
        // Always reports true when it returns; a read failure surfaces as the IOException instead.
        readFrom(dataInputStream);
        return true;
    }

    public final int getPriority() {
        // The base is 2 when visible and 5 when not. An attached conversation subtracts 1, and
        // unread messages subtract another 1. Example: visible with unread messages gives 2-1-1=0;
        // invisible with no conversation gives 5.
        int i = 2;
        if (!this.visible) {
            i = 2 + 3;
        }
        Conversation conversation = this.avatar;
        if (conversation != null) {
            i--;
            if (conversation.getUnreadCount() > 0) {
                i--;
            }
        }
        return i;
    }

    public final void writeTo(DataOutputStream dataOutputStream) throws IOException {
        // readFrom must read in exactly this order. note, ident, cached, rank and the conversation
        // are not stored.
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeUTF(this.shortName);
        dataOutputStream.writeUTF(this.id);
        dataOutputStream.writeInt(this.numbers.size());
        for (int i = 0; i < this.numbers.size(); i++) {
            dataOutputStream.writeUTF((String) this.numbers.elementAt(i));
        }
        dataOutputStream.writeUTF(this.group);
        dataOutputStream.writeUTF(this.extra);
        dataOutputStream.writeBoolean(this.visible);
        dataOutputStream.writeInt(this.type);
        dataOutputStream.writeInt(this.level);
    }

    public final void readFrom(DataInputStream dataInputStream) throws IOException {
        this.name = dataInputStream.readUTF();
        this.shortName = dataInputStream.readUTF();
        this.id = dataInputStream.readUTF();
        int readInt = dataInputStream.readInt();
        // Entries are appended to the existing list without clearing it, so read into a fresh
        // instance or one cleared by reset3, or old entries remain.
        for (int i = 0; i < readInt; i++) {
            this.numbers.addElement(dataInputStream.readUTF());
        }
        this.group = dataInputStream.readUTF();
        this.extra = dataInputStream.readUTF();
        this.visible = dataInputStream.readBoolean();
        this.type = dataInputStream.readInt();
        this.level = dataInputStream.readInt();
    }

    public final void reset() {
    }

    public final boolean takeDirty() {
        // Returns the current flag and then re-seeds it from visible, so for a visible contact it
        // reads true on every call.
        boolean z = this.dirty;
        this.dirty = this.visible;
        return z;
    }

    public final boolean isCached() {
        return this.cached;
    }

    public final int getLevel() {
        return this.level;
    }

    public final void setLevel(int i) {
        this.level = i;
    }

    public final String getNote() {
        return this.note;
    }

    public final void setNote(String str) {
        this.note = str;
    }

    public final String getIdent() {
        return this.ident;
    }

    public final void setIdent(String str) {
        this.ident = str;
    }

    public final void markCached(boolean z) {
        // The flag becomes true whatever argument is given.
        this.cached = true;
    }

    // The names the store, the session and the screens use. name is the user address, shortName
    // the alias shown, numbers the contact's groups, group its client description, visible its
    // online state, type its presence status, level its client type and extra its status text.

    private int rank;
    private Object invitation;

    public final String getDescription() {
        return getTitle();
    }

    public final boolean readIfPresent(DataInputStream dataInputStream) throws IOException {
        return tryReadFrom(dataInputStream);
    }

    public final String getJid() {
        return this.name;
    }

    public final void setJid(String jid) {
        this.name = jid;
    }

    public final String getScreenName() {
        return this.name;
    }

    public final void setScreenName(String screenName) {
        this.name = screenName;
    }

    public final String getAddress() {
        return this.name;
    }

    /** The number a text message to the contact goes to. */
    public final String getUsername() {
        // Reads ident, which setSubtitle and setIdent write.
        return this.ident;
    }

    public final String getDefaultName() {
        return this.shortName;
    }

    public final int getGroupIndex() {
        return this.rank;
    }

    public final String getLongName() {
        return this.name;
    }

    public final String getName3() {
        return this.name;
    }

    public final String getAlias() {
        return this.shortName;
    }

    public final void setAlias(String alias) {
        this.shortName = alias;
    }

    public final String getDisplayName() {
        return this.shortName;
    }

    public final void setDisplayName(String displayName) {
        this.shortName = displayName;
    }

    public final String getNickname() {
        return this.shortName;
    }

    public final void setNickname(String nickname) {
        this.shortName = nickname;
    }

    public final String getDomain() {
        return this.id;
    }

    public final Vector getGroups() {
        return this.numbers;
    }

    public final Vector getGroupNames() {
        return this.numbers;
    }

    public final boolean addGroup(String groupName, int communityId) {
        return addNumber(groupName, communityId);
    }

    public final boolean setGroup(String groupName, int communityId) {
        // This adds an entry just as addGroup does, so existing entries are kept.
        return addNumber(groupName, communityId);
    }

    public final boolean hasGroup(String groupName, int communityId) {
        return hasNumber(groupName, communityId);
    }

    public final boolean isInGroup(String groupName, int communityId) {
        return hasNumber(groupName, communityId);
    }

    public final boolean removeGroup(String groupName) {
        return removeNumber(groupName);
    }

    public final String getClientInfo() {
        return this.group;
    }

    public final boolean isOnline() {
        return this.visible;
    }

    public final void setOnline(boolean online) {
        // Goes through setVisible, so the dirty flag is updated as well.
        setVisible(online);
    }

    public final boolean getAttributes() {
        return this.visible;
    }

    public final int getStatus() {
        return this.type;
    }

    public final void setStatus(int status) {
        this.type = status;
    }

    public final int getClientType() {
        return this.level;
    }

    public final void setClientType(int clientType) {
        this.level = clientType;
    }

    public final String getStatusText() {
        return this.extra;
    }

    public final void setStatusText(String statusText) {
        this.extra = statusText;
    }

    public final String getStatusMessage() {
        return this.extra;
    }

    public final void setTitle(String title) {
        // Stores into note, which getNote returns; getTitle builds its own text and does not read
        // it.
        this.note = title;
    }

    public final void setSubtitle(String subtitle) {
        this.ident = subtitle;
    }

    public final String getPhoneNumber() {
        return this.ident;
    }

    public final String getMobileNumber() {
        return this.ident;
    }

    public final String getCallNumber() {
        return this.ident;
    }

    public final String getMsisdn() {
        return this.ident;
    }

    public final Conversation getConversation() {
        return this.avatar;
    }

    public final void setConversation(Conversation conversation) {
        // Replaces any attached conversation, whereas setAvatar sets one only when none is
        // attached.
        this.avatar = conversation;
    }

    public final boolean clearConversation() {
        return clearAvatar();
    }

    public final ChatMessage getLastMessage() {
        // Returns null when there is no conversation or its message list is empty; otherwise it
        // returns the last element as a ChatMessage.
        if (this.avatar == null || this.avatar.getMessages().size() == 0) {
            return null;
        }
        return (ChatMessage) this.avatar.getMessages().lastElement();
    }

    public final Conversation getPicture() {
        return this.avatar;
    }

    /**
     * The list bucket (0 to 5) the contact is sorted into.
     */
    public final int getCategory() {
        return getPriority();
    }

    public final boolean isBlocked() {
        // Calling this consumes the dirty flag through takeDirty and re-seeds it from visible.
        return takeDirty();
    }

    public final void clearContactData() {
        reset3();
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    public final Object getInvitation() {
        return this.invitation;
    }
}
