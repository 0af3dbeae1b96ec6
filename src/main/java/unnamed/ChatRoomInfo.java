/*
 * Holds one chat room's state (id, name, member set, conversation, topic, owner, creator, host id
 * and flags) and saves it to or restores it from a data stream. writeTo and readFrom must keep the
 * same field order, because readFrom consumes exactly what writeTo emits: id, name, private flag,
 * member count and names, conversation marker and data, then the four optional strings. Many
 * getters are aliases over the same few fields. The pending flag is shared by the methods for new
 * messages, notification and unread state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ChatRoomInfo implements Storable {
    String id = null;
    String name = null;
    boolean isPrivate = false;
    /**
     * Set of member names: each name is both key and value, so adding a name twice keeps one
     * entry.
     */
    Hashtable members = new Hashtable();
    Conversation state = new Conversation();
    String topic = null;
    String owner = null;
    String creator = null;
    String hostId = null;
    private boolean pending = false;
    private boolean opened = false;
    boolean active = true;
    /**
     * Starts at -1 and is raised only by addMembers; getType returns it.
     */
    int memberCount = -1;
    boolean autoJoin = false;
    String description = null;

    public final String getName3() {
        return this.name;
    }

    public final boolean isPrivateRoom() {
        return this.isPrivate;
    }

    public final String getId() {
        return this.id;
    }

    /**
     * When no name has been set yet, the id doubles as the display name; a later setId leaves a
     * non-empty name alone.
     */
    public final void setId(final String id) {
        this.id = id;
        if (this.name == null || this.name.length() == 0) {
            this.name = id;
        }

    }

    public final Conversation getState() {
        return this.state;
    }

    /**
     * Builds a new Vector on each call, in the table's enumeration order, so callers may change it
     * without touching the room.
     */
    public final Vector getMemberList() {
        Vector list = new Vector();
        Enumeration values = this.members.elements();

        while (values.hasMoreElements()) {
            list.addElement((String) values.nextElement());
        }

        return list;
    }

    /** An invitation names its room by address (parseUserInfo): that is the id. */
    public final void setName(final String name) {
        setId(name);
    }

    public final String getTopic() {
        return this.topic;
    }

    public final String getOwner() {
        return this.owner;
    }

    public final String getCreator() {
        return this.creator;
    }

    public final String getHostId() {
        return this.hostId;
    }

    public final void setHostId(final String hostId) {
        this.hostId = hostId;
    }

    public final void reset() {
    }

    public final String getName() {
        return this.name;
    }

    /**
     * id and name are written with writeUTF, which rejects null, so both must be set before
     * saving.
     */
    public final void writeTo(final DataOutputStream stream) throws IOException {
        stream.writeUTF(this.id);
        stream.writeUTF(this.name);
        stream.writeBoolean(this.isPrivate);
        Vector list;
        // The member count goes out as one signed byte and readFrom reads it back as one byte, so
        // both sides must keep that width.
        byte count = (byte) (list = this.getMemberList()).size();
        stream.writeByte(count);

        for (int i = 0; i < count; ++i) {
            stream.writeUTF((String) list.elementAt(i));
        }

        // A null conversation is written as two true booleans; readFrom sees the first, consumes
        // the second, and leaves its own state object unchanged.
        if (this.state == null) {
            stream.writeBoolean(true);
            stream.writeBoolean(true);
        } else {
            stream.writeBoolean(false);
            this.state.writeTo(stream);
        }

        // Null strings are saved as empty strings, and readFrom turns empty back into null, so an
        // empty topic and a missing one read back the same.
        stream.writeUTF(this.topic == null ? "" : this.topic);
        stream.writeUTF(this.owner == null ? "" : this.owner);
        stream.writeUTF(this.creator == null ? "" : this.creator);
        stream.writeUTF(this.hostId == null ? "" : this.hostId);
    }

    public final void readFrom(final DataInputStream stream) throws IOException {
        this.id = stream.readUTF();
        this.name = stream.readUTF();
        this.isPrivate = stream.readBoolean();
        byte count = stream.readByte();
        // The saved list replaces the members; it is not merged into them.
        this.members = new Hashtable();

        for (int i = 0; i < count; ++i) {
            String member;
            this.members.put(member = stream.readUTF(), member);
        }

        if (stream.readBoolean()) {
            stream.readBoolean();
        } else {
            this.state = new Conversation();
            this.state.readFrom(stream);
        }

        this.topic = stream.readUTF();
        if (this.topic.equals("")) {
            this.topic = null;
        }

        this.owner = stream.readUTF();
        if (this.owner.equals("")) {
            this.owner = null;
        }

        this.creator = stream.readUTF();
        if (this.creator.equals("")) {
            this.creator = null;
        }

        this.hostId = stream.readUTF();
        if (this.hostId.equals("")) {
            this.hostId = null;
        }

    }

    /**
     * Each enumerated name raises memberCount by one, even a name already present, so adding three
     * names to a fresh room moves the count from -1 to 2.
     */
    public final void addMembers(final Hashtable newMembers) {
        Enumeration values = newMembers.elements();

        while (values.hasMoreElements()) {
            String member;
            this.members.put(member = (String) values.nextElement(), member);
            ++this.memberCount;
        }

    }

    public final boolean isPending() {
        return this.pending;
    }

    public final void markPending() {
        this.pending = true;
    }

    public final boolean isEmpty() {
        if (this.members.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when both host id and creator are non-null and non-empty.
     */
    public final boolean hasHostInfo() {
        if (this.hostId != null && this.creator != null && !this.hostId.equals("") && !this.creator.equals("")) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isOpened() {
        return this.opened;
    }

    public final void setOpened(final boolean opened) {
        this.opened = opened;
    }

    /**
     * Returns a record tag made of "ChatRoom" and the version tag, not the description field.
     */
    public final String getDescription() {
        return new StringBuffer().append("ChatRoom").append(VersionInfo.getVersionTag())
                .toString();
    }

    /**
     * Always reads a full record and returns true; failures surface as IOException from readFrom.
     */
    public final boolean readIfPresent(final DataInputStream stream) throws IOException {
        this.readFrom(stream);
        return true;
    }

    public final int getMemberCount() {
        return this.memberCount;
    }

    // The names the room screens and lists use.

    public final String getRoomId() {
        return this.id;
    }

    public final String getKey() {
        return this.id;
    }

    public final String getRoomName() {
        return this.name;
    }

    public final String getStatus() {
        return this.topic;
    }

    public final int getType() {
        return this.memberCount;
    }

    public final Vector getMembers() {
        return getMemberList();
    }

    public final Vector getMemberNames() {
        return getMemberList();
    }

    public final Conversation getConversation() {
        return this.state;
    }

    public final Conversation getHistory() {
        return this.state;
    }

    public final boolean isOpen() {
        return this.opened;
    }

    /**
     * A room entry that no one has joined yet has no members.
     */
    public final boolean isNew() {
        return isEmpty();
    }

    public final boolean hasNewMessages() {
        return this.pending;
    }

    public final boolean needsNotify() {
        return this.pending;
    }

    /**
     * setPending, setUnread, markPending and markUpdated all write the one pending flag that
     * isPending, hasNewMessages and needsNotify read.
     */
    public final void setPending(final boolean pending) {
        this.pending = pending;
    }

    public final void setUnread(final boolean unread) {
        this.pending = unread;
    }

    /**
     * Called when the room's screen has been shown; its messages count as seen.
     */
    public final void markUpdated() {
        this.pending = false;
    }
}
