package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Named entry with flags and a queue of pending messages.
 */
public class ChatGroup {

	// shared byte counters for queued messages
	public static int maxBytes = 1000;
	public static int pendingBytes = 0;

	// just support flags & name

	/**
	 * Define the optional flags.
	 */
	public int flags;
	public String label;
	public String name;
	public Vector messages = new Vector();

	public ChatGroup(String name, String label, int flags) {
		this.flags = flags;
		// With ignoreCase set, names are stored in lower case so matchesName compares alike.
		this.name = Settings.ignoreCase ? name.toLowerCase() : name;
		this.label = label;
	}

	public static ContactStore getStore() { return ContactStore.getInstance(); }
	public static ChatEventListener getCallback() { return (getStore() != null && getStore().listener != null ? getStore().listener : null); }

	public final String getName() {
		return this.name;
	}
    
	public boolean matchesName(String testName) {
		return this.name.equals(Settings.ignoreCase ? testName.toLowerCase() : testName);
	}

	public String getLabel() {
		return this.label;
	}
    
	public void setLabel(String label) {
		if (label != null && label.length() > 0) {
			this.label = label;
			if (getCallback() != null) { getCallback().nameChanged(this,this.label); }
		}
		// A null label still notifies listeners with the current label; an empty one does nothing.
		if (label == null && getCallback() != null) { getCallback().nameChanged(this,this.label); }
	}
    
	public final void setFlags(int flags) {	this.flags = flags; }
	/**
	 * True only when every given bit is set; lacksFlags needs none of them set.
	 */
	public boolean hasFlags(int flags) { return (this.flags & flags) == flags; }
	public boolean lacksFlags(int flags) { return (this.flags & flags) == 0; }
    
	public String toString() { return getLabel(); }
    
	/**
	 * Get child elements (if any).
	 */
	public Vector getChildren() {
		return null;
	}

	public int childCount() {
		Vector children = getChildren();
		return children == null ? 0 : children.size();
	}
	

    
	/**
	 * Write to / read from a data stream.
	 */
	public void writeTo(DataOutputStream dos) throws IOException {
        	
		// readFrom must read fields in this same order: name, label, flags.
		dos.writeUTF(this.name);
		dos.writeUTF(this.label);
		dos.writeInt(this.flags);
	}
    
	public void readFrom(DataInputStream dis) throws IOException {
		this.name = dis.readUTF();
		this.label = dis.readUTF();
		this.flags = dis.readInt();
	}
    
	public ChatGroup() {
		
    }

	public RecordEntry peekMessage() {

		try {
			if (messages != null && messages.size() > 0) {
				return (RecordEntry)messages.elementAt(0);
			}
		} catch (Throwable t) {}

		return null;
	}

	public void dropFirstMessage() {
		// Subtracts the label length, or the record size when there is no label; throws on an
		// empty queue.
		pendingBytes -= ((RecordEntry)messages.elementAt(0)).label == null ? ((MessageRecord)((RecordEntry)messages.elementAt(0)).extra).size : ((RecordEntry)messages.elementAt(0)).label.length();
		if (getCallback() != null) { getCallback().removeFirstMessage((MessageRecord)((RecordEntry)messages.elementAt(0)).extra); }
		messages.removeElementAt(0);
		
	}
		
	public boolean isFirstActive() {
		if (messages == null || messages.size() < 1) return false;
		// A first entry with no record is never active.
		if (((RecordEntry)messages.elementAt(0)).extra == null) return false;
		return getCallback() != null && getCallback().isActive(((RecordEntry)messages.elementAt(0)).extra);
	}

}
