/*
 * Adds a describer name to a chat group, stores it after the group's own serialised fields, and
 * fetches or filters messages through the store by group name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Describer extends ChatGroup {

	public String describerName;
	private int flags2 = 0;

	public Describer(String dn, String n, String s, int flags, int flags2) {

		super(n, s, flags);

		describerName = dn;
	}

	/**
	 * The name is used both as the group name and as describerName.
	 */
	public Describer(String dn, String s) {

		super(dn, s, 0);

		describerName = dn;
	}

	public final String getDescriberName() {

		return describerName;
	}

	public Vector loadMessages() {

		return getStore().getMessages(getName());
	}

	final public Vector findMatching(Vector messages) {

		return getStore().filterMessages(messages, getDescriberName(),getName(), true);
	}

	public boolean hasPendingAuth() {
		
		return lacksFlags(2);
		
	}

	public boolean isOffline() {

		return !hasFlags(1);
		
	}

	/**
	 * The describer name is written after the group's fields, so readFrom() must read in the same
	 * order.
	 */
	public void writeTo(DataOutputStream output) throws IOException {

		super.writeTo(output);

		output.writeUTF(describerName);

	}

	public void readFrom(DataInputStream input) throws IOException {

		super.readFrom(input);

		describerName = input.readUTF();
	}

	public Describer() {
	}

}
