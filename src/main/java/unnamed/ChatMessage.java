/*
 * Holds one chat item as plain fields and saves it as a Storable through writeTo and readFrom,
 * which must keep the same field order. Each new instance takes an id from a shared, wrapping
 * counter. The alias getters and setters further down expose the same fields under other names, so
 * one field can carry several meanings: fresh alone answers isUnread, isSent, isShowable and
 * shouldAlert. Attachment, participants and sort index live only in memory and are never written.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ChatMessage implements Storable {
    private String author;
    private String text;
    private String timestamp;
    private String subject;
    private long timeMillis;
    private boolean read;
    private int priority;
    private boolean fresh;
    private boolean flagged;
    private int uniqueId;
    private boolean delivered = false;
    private Object attachment;
    private Vector participants;
    private int sortIndex = -1;
    /**
     * Shared by all instances; only nextId changes it.
     */
    private static int idCounter = 0;

    /**
     * Pre-increments, so ids start at 1; when the count passes 10000 it restarts at 0 and that
     * call returns 0. Ids therefore repeat after 10001 messages: ..., 9999, 10000, 0, 1, ...
     */
    private static int nextId() {
        if (++idCounter > 10000) {
            idCounter = 0;
        }
        return idCounter;
    }

    /**
     * Every string starts empty and fresh starts true, so a message counts as unread until
     * markRead, release or consumeFreshFlag clears it.
     */
    public ChatMessage() {
        uniqueId = nextId();
        author = "";
        text = "";
        timestamp = "";
        subject = "";
        timeMillis = 0L;
        read = false;
        priority = 0;
        fresh = true;
        flagged = false;
        attachment = null;
        participants = null;
    }

    /**
     * Unlike the no-argument constructor, this leaves subject and participants null and stores any
     * priority without the 1..1023 check of setPriority; writeTo later writes a null subject as an
     * empty string.
     */
    public ChatMessage(String author, String text, String timestamp,
                       long timeMillis, int priority) {
        this.author = author;
        this.text = text;
        this.timestamp = timestamp;
        this.timeMillis = timeMillis;
        read = false;
        this.priority = priority;
        uniqueId = nextId();
        flagged = false;
        fresh = true;
        attachment = null;
    }

    /**
     * Two messages are equal when their bodies match, whatever their author, time or id; hashCode
     * hashes the same text, so equal messages hash alike.
     */
    public final boolean equals(Object other) {
        boolean equal = false;
        if (other instanceof ChatMessage) {
            equal = text.equals(((ChatMessage) other).text);
        }
        return equal;
    }

    public final int hashCode() {
        return text == null ? 0 : text.hashCode();
    }

    public final void markDelivered() {
        delivered = true;
    }

    public final boolean isDelivered() {
        return delivered;
    }

    /**
     * An empty name is ignored and returns false, keeping the previous author; setTitle goes
     * through here too.
     */
    public final boolean setAuthor(String author) {
        boolean changed = false;
        if (author.length() > 0) {
            changed = true;
            this.author = author;
        }

        return changed;
    }

    public final String getAuthor() {
        return this.author;
    }

    /**
     * Null or empty text clears the body to an empty string and returns false, so getText does not
     * yield null after this call.
     */
    public final boolean setText(String text) {
        boolean changed = false;
        if (text != null && text.length() > 0) {
            changed = true;
            this.text = text;
        } else {
            this.text = "";
        }

        return changed;
    }

    public final String getText() {
        return this.text;
    }

    public final String getTimestamp() {
        return this.timestamp;
    }

    public final boolean setSubject(String subject) {
        boolean changed = false;
        if (subject.length() > 0) {
            changed = true;
            this.subject = subject;
        }

        return changed;
    }

    public final String getSubject() {
        return this.subject;
    }

    public final boolean setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
        return true;
    }

    public final long getTimeMillis() {
        return this.timeMillis;
    }

    public final boolean setRead(boolean read) {
        this.read = read;
        return true;
    }

    public final boolean isRead() {
        return this.read;
    }

    public final int getPriority() {
        return this.priority;
    }

    /**
     * Only 1 to 1023 is stored: 0, negatives and 1024 return false and keep the old value. setType
     * goes through this same check.
     */
    public final boolean setPriority(int priority) {
        boolean changed = false;
        if (priority > 0 && priority < 1024) {
            this.priority = priority;
            changed = true;
        }

        return changed;
    }

    public final int getUniqueId() {
        return this.uniqueId;
    }

    /**
     * Test-and-clear: the first call on a new message returns true and every later call returns
     * false, so a caller can act once per message.
     */
    public final boolean consumeFreshFlag() {
        boolean wasFresh = this.fresh;
        this.fresh = false;
        return wasFresh;
    }

    public final boolean isFresh() {
        return this.fresh;
    }

    public final boolean isFlagged() {
        return this.flagged;
    }

    public final boolean setFlagged(boolean flagged) {
        this.flagged = flagged;
        return true;
    }

    public final Object getAttachment() {
        return this.attachment;
    }

    public final boolean setAttachment(Object attachment) {
        this.attachment = attachment;
        return true;
    }

    public final Vector getParticipants() {
        return this.participants;
    }

    public final boolean setParticipants(Vector participants) {
        this.participants = participants;
        return true;
    }

    /**
     * Nulls are first replaced by empty strings on the object itself, because
     * DataOutputStream.writeUTF cannot write null. The eleven values go out in exactly the order
     * readFrom reads them back.
     */
    public final void writeTo(DataOutputStream stream) throws IOException {
        ChatMessage self = this;
        if (this.author == null) {
            self.author = "";
        }

        if (self.text == null) {
            self.text = "";
        }

        if (self.timestamp == null) {
            self.timestamp = "";
        }

        if (self.subject == null) {
            self.subject = "";
        }

        stream.writeUTF(this.author);
        stream.writeUTF(this.text);
        stream.writeUTF(this.timestamp);
        stream.writeUTF(this.subject);
        stream.writeLong(this.timeMillis);
        stream.writeBoolean(this.read);
        stream.writeInt(this.priority);
        stream.writeBoolean(this.fresh);
        stream.writeBoolean(this.flagged);
        stream.writeInt(this.uniqueId);
        stream.writeBoolean(this.delivered);
    }

    /**
     * Replaces the id taken at construction with the saved one, and takes the priority as stored
     * without the setPriority range check. A stream that ends early throws an IOException partway
     * through, with the earlier fields already replaced.
     */
    public final void readFrom(DataInputStream stream)
            throws IOException {
        this.author = stream.readUTF();
        this.text = stream.readUTF();
        this.timestamp = stream.readUTF();
        this.subject = stream.readUTF();
        this.timeMillis = stream.readLong();
        this.read = stream.readBoolean();
        this.priority = stream.readInt();
        this.fresh = stream.readBoolean();
        this.flagged = stream.readBoolean();
        this.uniqueId = stream.readInt();
        this.delivered = stream.readBoolean();
    }

    public final String getName() {
        return null;
    }

    public final void reset() {
    }

    /**
     * Appends the version tag to a fixed type name.
     */
    public final String getDescription() {
        return new StringBuffer().append("TextMessage").append(
                VersionInfo.getVersionTag()).toString();
    }

    /**
     * Always reads and returns true; read errors surface as an IOException rather than as false.
     */
    public final boolean readIfPresent(DataInputStream stream)
            throws IOException {
        this.readFrom(stream);
        return true;
    }

    public final void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public final int getSortIndex() {
        return this.sortIndex;
    }

    // The names the conversation, alert and list classes use. The text is the message body,
    // the author its sender (or an alert's title) and the timestamp text its recipient; read
    // marks a received message and fresh one not yet shown.

    public final String getContent() {
        return this.text;
    }

    /**
     * The body doubles as the URL, so setText changes both.
     */
    public final String getUrl() {
        return this.text;
    }

    public final String getSender() {
        return this.author;
    }

    public final String getContactName() {
        return this.author;
    }

    public final String getTitle() {
        return this.author;
    }

    public final boolean setTitle(String title) {
        return setAuthor(title);
    }

    public final String getRecipient() {
        return this.timestamp;
    }

    public final boolean isIncoming() {
        return this.read;
    }

    public final boolean isUnread() {
        return this.fresh;
    }

    /**
     * Clearing fresh also makes isUnread, isSent, isShowable and shouldAlert return false, since
     * all of them read that flag.
     */
    public final void markRead() {
        this.fresh = false;
    }

    public final boolean isSent() {
        return this.fresh;
    }

    public final boolean isShowable() {
        return this.fresh;
    }

    public final boolean shouldAlert() {
        return this.fresh;
    }

    /**
     * Drops the fresh mark of a message that leaves its conversation.
     */
    public final void release() {
        this.fresh = false;
    }

    /**
     * Reports the delivered flag that markDelivered sets and writeTo saves.
     */
    public final boolean isInfo() {
        return this.delivered;
    }

    public final long getTime() {
        return this.timeMillis;
    }

    public final boolean setTimestamp(long timeMillis) {
        return setTimeMillis(timeMillis);
    }

    public final int getId() {
        return this.uniqueId;
    }

    /**
     * getType and getState both return priority, so a type set through setType must lie in
     * 1..1023.
     */
    public final int getType() {
        return this.priority;
    }

    public final int getState() {
        return this.priority;
    }

    public final boolean setType(int type) {
        return setPriority(type);
    }

    /**
     * Shares sortIndex with getSortIndex and setSortIndex; it stays at -1 until one of the setters
     * runs.
     */
    public final int getSlot() {
        return this.sortIndex;
    }

    public final void setSlot(int slot) {
        this.sortIndex = slot;
    }

    /**
     * Buttons are kept in the attachment field, so setAttachment replaces them.
     */
    public final Object getButtons() {
        return this.attachment;
    }

    public final boolean setButtons(Object buttons) {
        return setAttachment(buttons);
    }

    /**
     * A confirm message carries its choices as the participants list.
     */
    public final Vector getOptions() {
        return this.participants;
    }

    /**
     * False for both a null and an empty participants list.
     */
    public final boolean hasDetails() {
        return this.participants != null && this.participants.size() > 0;
    }

    public final boolean isConfirmRequired() {
        return this.flagged;
    }

    /**
     * Writes subject directly, without the empty check of setSubject.
     */
    public final void setNotificationText(String text) {
        this.subject = text;
    }

    /**
     * Sets the same flag that isConfirmRequired and isFlagged read, so once notified a message
     * reports that a confirmation is required.
     */
    public final void markNotified() {
        this.flagged = true;
    }
}
