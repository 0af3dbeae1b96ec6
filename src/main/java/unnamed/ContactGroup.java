/*
 * Holds a named contact group whose members are split into six buckets indexed by contact
 * category. Each bucket is kept sorted by lower-cased name so that findIndex can binary search it.
 * addContact and removeContact keep the cached count in step, and collect and collectBucket
 * flatten buckets into a caller's Vector. Only the enabled flag, name and display name are stored,
 * so the buckets and count start empty after reading and must be refilled. The id, label and
 * expanded accessors expose those same fields under the names the store and the lists use.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ContactGroup implements Storable {
	/**
	 * A contact's category must be 0 to 5, or indexing buckets throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int NUM_BUCKETS = 6;
	public static String defaultName = "";
	/**
	 * This copies defaultName's value at class initialisation; later assignments to defaultName do
	 * not change it.
	 */
	public static String DEFAULT_GROUP = defaultName;

	private String name;
	private String displayName;
	private boolean enabled;
	/**
	 * Counts entries added or removed across all six buckets unless overwritten by setCount,
	 * whereas getCount(false) sums only the first three buckets.
	 */
	private int count;
	private Vector[] buckets;

	public ContactGroup() {
		buckets = new Vector[NUM_BUCKETS];

		for (int i = 0; i < NUM_BUCKETS; i++) {
			buckets[i] = new Vector();
		}

		count = 0;
		enabled = true;
	}

	public final void addContact(Contact2 contact, Hashtable tmpIndex) {
		Vector bucket = buckets[contact.getCategory()];
		Contact2 old;

		// If tmpIndex holds an entry with the same id and category that is still present in this
		// bucket, the contact is not added again. Without tmpIndex, a duplicate id is not
		// detected.
		if (tmpIndex != null && (old = (Contact2) tmpIndex.get(contact.getId())) != null
				&& old.getCategory() == contact.getCategory()
				&& findIndex(old, bucket, false) >= 0) {

			return;
		}

		int cur = findIndex(contact, bucket, true);

		// A result of -1 here comes only from a null contact name.
		if (cur == -1) {
			return;
		}

		bucket.insertElementAt(contact, cur);
		count++;
	}

	// Binary search on the lower-cased name; with anyMatch set, returns the
	// insertion point when no entry has the same name.
	private static final int findIndex(Contact2 contact, Vector bucket,
			boolean anyMatch) {
		if (contact == null || bucket == null || contact.getName() == null) {
			return -1;
		}

		String cur = contact.getName().toLowerCase();

		// An empty bucket gives insertion point 0, or not found.
		if (bucket.size() == 0) {
			return anyMatch ? 0 : -1;
		}

		Contact2 fromBucket;
		int hi = bucket.size();
		int lo = 0;
		int compare;

		while (lo < hi) {
			int mid = (hi + lo) / 2;
			fromBucket = (Contact2) bucket.elementAt(mid);

			compare = cur
					.compareTo(fromBucket.getName().toLowerCase());

			if (compare == 0) {
				// With anyMatch, any entry with an equal name will do, and the new contact goes
				// before it. Otherwise the id must match, so the neighbours sharing the name are
				// scanned both ways.
				if (anyMatch || contact.getId().equals(fromBucket.getId())) {
					return mid;
				}

				for (int i = mid - 1; i >= 0; i--) {
					fromBucket = (Contact2) bucket.elementAt(i);

					if (fromBucket.getName().equalsIgnoreCase(
							cur)) {
						if (contact.getId().equals(
								fromBucket.getId())) {
							return i;
						}
					} else {
						break;
					}
				}

				int limit = bucket.size();

				for (int i = mid + 1; i < limit; i++) {
					fromBucket = (Contact2) bucket.elementAt(i);

					if (fromBucket.getName().equalsIgnoreCase(
							cur)) {
						if (contact.getId().equals(
								fromBucket.getId())) {
							return i;
						}
					} else {
						return -1;
					}
				}

				return -1;
			} else if (compare < 0) {
				hi = mid;
			} else {
				lo = mid + 1;
			}
		}

		// The loop ends with lo at the sorted insertion point; inserting "bob" into ["amy", "cat"]
		// gives mid 1 (cat, hi = 1), then mid 0 (amy, lo = 1), so 1.
		return anyMatch ? lo : -1;
	}

	public final boolean removeContact(Contact2 contact) {
		return removeContact(contact, true);
	}

	public final boolean removeContact(Contact2 contact, boolean fallbackScan) {
		int bucketIndex = contact.getCategory();
		Contact2 check;

		int cur = findIndex(contact, buckets[bucketIndex], false);

		// When the binary search misses and fallbackScan is set, a linear scan by id alone finds
		// the contact even when its current name would not lead the search to its slot.
		if (cur >= 0 || !fallbackScan) {
			if (cur >= 0) {
				buckets[bucketIndex].removeElementAt(cur);
				count--;
				return true;
			}

			return false;
		}

		for (int i = 0; i < buckets[bucketIndex].size(); i++) {
			check = (Contact2) buckets[bucketIndex].elementAt(i);

			if (contact.getId().equals(check.getId())) {

				buckets[bucketIndex].removeElementAt(i);
				count--;
				return true;
			}
		}

		return false;
	}

	public final Vector collect(Vector buffer, boolean appendRaw,
			boolean asContacts) {
		int limit;

		// The group itself is placed ahead of its members when appendRaw is set.
		if (appendRaw) {
			buffer.addElement(this);
		}

		// A disabled (collapsed) group contributes no members. asContacts chooses all six buckets
		// rather than only the first three.
		if (enabled) {
			limit = asContacts ? NUM_BUCKETS : 3;

			for (int i = 0; i < limit; i++) {
				for (int j = 0; j < buckets[i].size(); j++) {
					buffer.addElement(buckets[i].elementAt(j));
				}
			}
		}

		return buffer;
	}

	public final Vector collectBucket(Vector out, int bucketIndex) {
		for (int j = 0; j < buckets[bucketIndex].size(); j++) {
			// Entries already present, judged by Vector.contains and so by equals, are skipped,
			// which lets several groups merge into one list without repeats.
			if (!out.contains(buckets[bucketIndex]
					.elementAt(j))) {
				out.addElement(buckets[bucketIndex]
						.elementAt(j));
			}
		}
		return out;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final int getCount(boolean cache) {
		int c = count;

		// With cache false, the count is recomputed from the first three buckets only.
		if (!cache) {
			c = 0;

			for (int i = 0; i < 3; i++) {
				c += buckets[i].size();
			}
		}

		return c;
	}

	public final void setCount(int count) {
		this.count = count;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getName2() {
		return null;
	}

	public final void readFrom(DataInputStream in) throws IOException {
		// The field order must match writeTo: flag, name, display name.
		enabled = in.readBoolean();
		name = in.readUTF();
		displayName = in.readUTF();
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeBoolean(enabled);
		out.writeUTF(name);
		out.writeUTF(displayName);
	}

	public final String getDescription() {
		return new StringBuffer().append("ContactGroup").append(
				VersionInfo.getVersionTag()).toString();
	}

	public final void reset() {
	}

	public final boolean readIfPresent(DataInputStream in)
			throws IOException {
		// The group record is read unconditionally and always reported as present.
		readFrom(in);
		return true;
	}

	// The names the store and the lists use: the id is the group name, the label its display
	// name, and an expanded group is an enabled one.

	public final String getId() {
		return name;
	}

	public final void setId(String id) {
		this.name = id;
	}

	public final String getLabel() {
		return displayName;
	}

	public final void setExpanded(boolean expanded) {
		this.enabled = expanded;
	}

	public final boolean isExpanded() {
		return enabled;
	}

	public final int countMembers(boolean cache) {
		return getCount(cache);
	}

	public final Vector collectContacts(Vector buffer, boolean appendRaw, boolean asContacts) {
		return collect(buffer, appendRaw, asContacts);
	}

	public final Vector collectContactsWithStatus(Vector out, int bucketIndex) {
		return collectBucket(out, bucketIndex);
	}

	public final boolean detachContact(Contact2 contact, boolean fallbackScan) {
		return removeContact(contact, fallbackScan);
	}
}
