package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Text-message container.
 *
 * <p>Fields:
 * <ul>
 *   <li>{@code name} — display name.</li>
 *   <li>{@code key} — message key / ID (used by {@link #equals}).</li>
 *   <li>{@code sender} — sender name.</li>
 *   <li>{@code body} — the text content.</li>
 *   <li>{@code timestamp} — creation time in milliseconds.</li>
 *   <li>{@code flagged} — user-flagged.</li>
 *   <li>{@code priority} — integer priority index.</li>
 *   <li>{@code fresh} — true when not yet consumed.</li>
 *   <li>{@code hidden} — visibility flag.</li>
 *   <li>{@code serial} — counter-based serial (wraps after 10 000).</li>
 *   <li>{@code dirty} — set by {@link #markDirty()}.</li>
 *   <li>{@code data} — opaque object.</li>
 *   <li>{@code attachments} — Vector (not serialised).</li>
 * </ul>
 *
 * <p>Serialised by {@code writeTo}/{@code readFrom} using standard
 * java.io.DataOutput/DataInput methods.
 */
public final class TextMessage2 implements Storable {

    private String name;
    private String key;
    private String sender;
    private String body;
    private long timestamp;
    private boolean flagged;
    private int priority;
    private boolean fresh;
    private boolean hidden;
    private int serial;
    private boolean dirty = false;
    private Object data;
    private Vector attachments;
    private static int counter = 0;

    /**
     * Returns the next serial.
     *
     * <p>Increments a static counter; once it exceeds 10 000 it is reset
     * to 0 and 0 is returned.
     *
     * @return serial in [0, 10000]
     */
    private static int nextSerial() {
        if (++counter > 10000) {
            counter = 0;
        }
        return counter;
    }

    /**
    * Creates an empty TextMessage2 with a fresh serial and default flags.
    *
    * <p>All string fields are empty ("" not null), timestamp=0, flagged=false,
    * priority=0, fresh=true, hidden=false, serial=nextSerial(), data=null,
    * attachments=null.
    */
    public TextMessage2() {
        this.serial = nextSerial();
        this.name = "";
        this.key = "";
        this.sender = "";
        this.body = "";
        this.timestamp = 0;
        this.flagged = false;
        this.priority = 0;
        this.fresh = true;
        this.hidden = false;
        this.data = null;
        this.attachments = null;
    }

    /**
    * Creates a new message from the given fields.
    *
    * <p>The {@code flagged}, {@code fresh} and {@code data} arguments are
    * ignored: flagged starts false, fresh true, hidden false and data null.
    * The body is left unset. The serial is always auto-incremented.
    *
    * @param name      display name
    * @param key       message key / id
    * @param sender    sender name
    * @param timestamp creation time in ms
    * @param flagged   ignored
    * @param priority  integer priority index
    * @param fresh     ignored
    * @param data      ignored
    */
    public TextMessage2(String name, String key, String sender, long timestamp, boolean flagged, int priority, boolean fresh, Object data) {
        this.name = name;
        this.key = key;
        this.sender = sender;
        this.timestamp = timestamp;
        this.flagged = false;
        this.priority = priority;
        this.serial = nextSerial();
        this.hidden = false;
        this.fresh = true;
        this.data = null;
    }

    /**
    * Equality is based on key comparison only — two TextMessage2 objects
    * with the same key are considered equal regardless of other fields.
    *
    * @param other the object to compare
    * @return true if other is a TextMessage2 with the same key
    */
    public final boolean equals(Object other) {
        boolean result = false;
        if (other instanceof TextMessage2) {
            result = this.key.equals(((TextMessage2) other).key);
        }
        return result;
    }

    /**
    * Hash code consistent with {@link #equals}: based on the key only.
    *
    * @return hash of the key
    */
    public final int hashCode() {
        return this.key == null ? 0 : this.key.hashCode();
    }

    /**
    * Sets the dirty flag.
    */
    public final void markDirty() {
        this.dirty = true;
    }

    /**
    * Returns the dirty flag.
    *
    * @return the dirty flag
    */
    public final boolean isDirty() {
        return this.dirty;
    }

    /**
    * Sets the display name, ignoring empty values.
    *
    * @param name the new name (ignored if empty)
    * @return true if the name was set (non-empty string)
    */
    public final boolean setName(String name) {
        boolean ok = false;
        if (name.length() > 0) {
            ok = true;
            this.name = name;
        }
        return ok;
    }

    /**
    * Returns the display name.
    *
    * @return the name field
    */
    public final String getName() {
        return this.name;
    }

    /**
    * Sets the message key; null or empty values set the key to "".
    *
    * @param key the new key
    * @return true if the key was set (non-empty)
    */
    public final boolean setKey(String key) {
        boolean ok2 = false;
        if (key != null && key.length() > 0) {
            ok2 = true;
            this.key = key;
        } else {
            this.key = "";
        }
        return ok2;
    }

    /**
    * Returns the message key.
    *
    * @return the key field
    */
    public final String getKey3() {
        return this.key;
    }

    /**
    * Returns the sender name.
    *
    * @return the sender field
    */
    public final String getSender() {
        return this.sender;
    }

    /**
    * Returns the message body text.
    *
    * @return the body field
    */
    public final String getBody() {
        return this.body;
    }

    /**
    * Sets the message body text, ignoring empty values.
    *
    * @param body the new body
    * @return true if the body was set (non-empty)
    */
    public final boolean setBody(String body) {
        boolean ok3 = false;
        if (body.length() > 0) {
            ok3 = true;
            this.body = body;
        }
        return ok3;
    }

    /**
    * Sets the creation timestamp in milliseconds.
    * Always returns true.
    *
    * @param ts the new timestamp
    * @return true
    */
    public final boolean setTimestamp(long ts) {
        this.timestamp = ts;
        return true;
    }

    /**
    * Returns the creation timestamp in milliseconds.
    *
    * @return the timestamp field
    */
    public final long getTimestamp() {
        return this.timestamp;
    }

    /**
    * Sets the flagged flag.
    * Always returns true.
    *
    * @param b the new flag
    * @return true
    */
    public final boolean setFlagged(boolean b) {
        this.flagged = b;
        return true;
    }

    /**
    * Returns the flagged flag.
    *
    * @return the flagged field
    */
    public final boolean isFlagged() {
        return this.flagged;
    }

    /**
    * Returns the priority value.
    *
    * @return the priority field
    */
    public final int getPriority() {
        return this.priority;
    }

    /**
    * Sets the priority, allowed range: 1–1023 inclusive.
    * Returns false (and does not update) if priority is out of bounds.
    *
    * @param priority new priority value
    * @return true if priority was in bounds and was applied
    */
    public final boolean setPriority(int priority) {
        boolean ok2 = false;
        if (priority > 0 && priority < 1024) {
            this.priority = priority;
            ok2 = true;
        }
        return ok2;
    }

    /**
    * Returns the message serial.
    *
    * @return the serial field
    */
    public final int getSerial() {
        return this.serial;
    }

    /**
    * Consumes the "fresh" state: returns the previous value of fresh, then
    * clears fresh to false.
    *
    * @return the fresh state before consumption
    */
    public final boolean consumeFresh() {
        boolean was = this.fresh;
        this.fresh = false;
        return was;
    }

    /**
    * Returns whether the message is still in fresh (unconsumed) state.
    *
    * @return the fresh field
    */
    public final boolean isFresh() {
        return this.fresh;
    }

    /**
    * Returns whether the message is hidden.
    *
    * @return the hidden field
    */
    public final boolean isHidden() {
        return this.hidden;
    }

    /**
    * Sets the hidden flag.
    * Always returns true.
    *
    * @param b the new flag
    * @return true
    */
    public final boolean setHidden(boolean b) {
        this.hidden = b;
        return true;
    }

    /**
    * Returns the opaque data object.
    *
    * @return the data field
    */
    public final Object getData() {
        return this.data;
    }

    /**
    * Sets the opaque data object.
    * Always returns true.
    *
    * @param data the new data
    * @return true
    */
    public final boolean setData(Object data) {
        this.data = data;
        return true;
    }

    /**
    * Returns the attachments Vector (null if none).
    *
    * @return the attachments field
    */
    public final Vector getAttachments() {
        return this.attachments;
    }

    /**
    * Sets the attachments Vector.
    * Always returns true.
    *
    * @param attachments the new attachments Vector
    * @return true
    */
    public final boolean setAttachments(Vector attachments) {
        this.attachments = attachments;
        return true;
    }

    /**
     * Writes this message to stream.
     *
     * <p>Writes each field in order, using {@link DataOutputStream#writeUTF}
     * for strings (null → "").  The stream order matches {@link #readFrom}.
     *
     * @param out the output stream
     * @throws IOException on write error
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        if (this.name == null) {
            this.name = "";
        }
        if (this.key == null) {
            this.key = "";
        }
        if (this.sender == null) {
            this.sender = "";
        }
        if (this.body == null) {
            this.body = "";
        }
        out.writeUTF(this.name);
        out.writeUTF(this.key);
        out.writeUTF(this.sender);
        out.writeUTF(this.body);
        out.writeLong(this.timestamp);
        out.writeBoolean(this.flagged);
        out.writeInt(this.priority);
        out.writeBoolean(this.fresh);
        out.writeBoolean(this.hidden);
        out.writeInt(this.serial);
        out.writeBoolean(this.dirty);
    }

    /**
    * Reads this message from stream.
    *
    * <p>Strings are read with {@link DataInputStream#readUTF}.
    *
    * @param in the input stream
    * @throws IOException on read error
    */
    public final void readFrom(DataInputStream in) throws IOException {
        this.name = in.readUTF();
        this.key = in.readUTF();
        this.sender = in.readUTF();
        this.body = in.readUTF();
        this.timestamp = in.readLong();
        this.flagged = in.readBoolean();
        this.priority = in.readInt();
        this.fresh = in.readBoolean();
        this.hidden = in.readBoolean();
        this.serial = in.readInt();
        this.dirty = in.readBoolean();
    }

    /**
     * Returns the record key used in stores.
     *
     * @return always null
     */
    public final String getKey() {
        return null;
    }

    /**
     * Does nothing.
     */
    public final void reset() {
    }

    /**
     * Returns a descriptive title.
     *
     * <p>Format: "TextMessage" + VersionController.getKey2()
     *
     * @return the title string
     */
    public final String getTitle() {
        return new StringBuffer().append("TextMessage").append(VersionController.getKey2()).toString();
    }

    /**
     * Reads the full message state from the stream.
     *
     * <p>Delegates to {@link #readFrom} then returns true.
     *
     * @param in the input stream
     * @return true after reading
     * @throws IOException on read error
     */
    public final boolean tryReadFrom(DataInputStream in) throws IOException {
        readFrom(in);
        return true;
    }
}
