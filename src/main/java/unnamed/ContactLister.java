/*
 * Reads the phone numbers from the device's first PIM contact list and turns them into {display
 * text, number} pairs for a picker. Each contact's TEL values are paired with labels taken from
 * the list's attribute labels or from their value index. A display name is then built from NAME,
 * else FORMATTED_NAME, else nicknames. A contact with several numbers yields one entry per number,
 * with the label in parentheses.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class ContactLister {
    private ContactLister() {
    }

    /**
     * Returns a Vector of String[2] {display text, value}, one entry per non-null value of the TEL
     * field on each contact. Any exception while opening or reading is swallowed, so the result may
     * be partial or empty but is never null.
     */
    public static Vector getContacts() {
        Vector result = new Vector();
        PIMList contactList = null;
        PIM pim = PIM.getInstance();
        try {
            String[] lists;
            // Only the first contact list the device reports is opened.
            if ((lists = pim.listPIMLists(PIM.CONTACT_LIST)).length > 0) {
                contactList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, lists[0]);
            }
            // If the list lacks the TEL field, no contact contributes anything.
            if (contactList != null && contactList.isSupportedField(Contact.TEL)) {
                Enumeration enumeration = contactList.items();
                Vector contacts = new Vector();
                while (enumeration.hasMoreElements()) {
                    contacts.addElement((Contact) enumeration.nextElement());
                }
                if (contacts.size() > 0) {
                    // Fetched once and reused for every contact.
                    int[] supportedAttributes = contactList.getSupportedAttributes(Contact.TEL);
                    for (int i = 0; i < contacts.size(); i++) {
                        PIMItem item;
                        int valueCount = (item = (Contact) contacts.elementAt(i)).countValues(Contact.TEL);
                        Vector values = new Vector();
                        Vector labels = new Vector();
                        for (int valueIndex = 0; valueIndex < valueCount; valueIndex++) {
                            int index = 0;
                            String label = "";
                            int attributes = item.getAttributes(Contact.TEL, valueIndex);
                            for (int attrIndex = 0; attrIndex < supportedAttributes.length; attrIndex++) {
                                // A label is used only when a value's attribute bits exactly equal
                                // one supported attribute; a combined set matches none and falls
                                // back to the index.
                                if (attributes == supportedAttributes[attrIndex]) {
                                    label = contactList.getAttributeLabel(attributes);
                                    break;
                                }
                            }
                            if (label == null || label.length() == 0) {
                                // For example, the third number with no matching label is labelled
                                // "2".
                                label = String.valueOf(valueIndex);
                            }
                            // A null or unreadable value is skipped along with its label, so
                            // values and labels stay index-aligned.
                            try {
                                String value;
                                if ((value = item.getString(Contact.TEL, valueIndex)) != null) {
                                    values.addElement(value);
                                    labels.addElement(label);
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Contacts without any readable number add no entry.
                        if (values.size() >= 1) {
                            String firstPart = "";
                            String secondPart = "";
                            String extraText = "";
                            if (contactList.isSupportedField(Contact.NAME)) {
                                int fieldCount = item.countValues(Contact.NAME);
                                // Stops at the first NAME value that yields a non-empty element 0
                                // or 1.
                                for (int valueIndex = 0; valueIndex < fieldCount; valueIndex++) {
                                    try {
                                        String[] parts;
                                        if ((parts = item.getStringArray(Contact.NAME, valueIndex)) != null) {
                                            if (parts.length > 0 && parts[0] != null) {
                                                firstPart = parts[0];
                                            }
                                            if (parts.length > 1 && parts[1] != null) {
                                                secondPart = parts[1];
                                            }
                                            if (firstPart.length() != 0 || secondPart.length() != 0) {
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            if (firstPart.length() == 0 && secondPart.length() == 0 && contactList.isSupportedField(Contact.FORMATTED_NAME)) {
                                int fieldCount = item.countValues(Contact.FORMATTED_NAME);
                                // Runs only when NAME gave nothing; with no break, the last
                                // non-empty formatted name wins.
                                for (int valueIndex = 0; valueIndex < fieldCount; valueIndex++) {
                                    try {
                                        String value;
                                        if ((value = item.getString(Contact.FORMATTED_NAME, valueIndex)) != null && value.length() > 0) {
                                            firstPart = value;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            if (contactList.isSupportedField(Contact.NICKNAME)) {
                                int fieldCount = item.countValues(Contact.NICKNAME);
                                for (int valueIndex = 0; valueIndex < fieldCount; valueIndex++) {
                                    String part = "";
                                    try {
                                        part = item.getString(Contact.NICKNAME, valueIndex);
                                    } catch (Exception e) {
                                    }
                                    // All nicknames are joined with no separator and are used only
                                    // when no name part was found.
                                    extraText = new StringBuffer().append(extraText).append(part).toString();
                                }
                            }
                            Object o = null;
                            String displayName;
                            if (firstPart.length() <= 0 && secondPart.length() <= 0) {
                                displayName = extraText;
                            } else {
                                // If one part is empty, the name keeps a leading or trailing
                                // space.
                                displayName = new StringBuffer().append(firstPart).append(" ").append(secondPart).toString();
                            }
                            // A single number uses the name, or the number itself when the name is
                            // empty. Several numbers give "X (0)", "X (1)" and so on for display
                            // name X.
                            if (values.size() == 1) {
                                result.addElement(new String[]{displayName.length() == 0 ? (String) values.elementAt(0) : displayName,
                                        (String) values.elementAt(0)});
                            } else {
                                for (int valueIndex = 0; valueIndex < values.size(); valueIndex++) {
                                    result.addElement(new String[]{new StringBuffer()
                                            .append(displayName.length() == 0 ? (String) values.elementAt(valueIndex) : displayName).append(" (")
                                            .append((String) labels.elementAt(valueIndex)).append(")").toString(),
                                            (String) values.elementAt(valueIndex)});
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // The list is closed whether reading succeeded or threw.
            if (contactList != null) {
                try {
                    contactList.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }
}
