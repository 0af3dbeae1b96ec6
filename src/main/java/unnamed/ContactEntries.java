/*
 * Reads the device's contacts through the PIM API and flattens them into a Vector of two-element
 * String arrays, each holding a display label and one phone number. A single static method opens
 * the first contact list and copies its items. For each contact it gathers phone numbers with
 * their attribute labels, then picks a name from NAME, then FORMATTED_NAME, then joined nicknames,
 * and builds one entry per number. An exception outside the per-value reads ends the scan and
 * keeps the entries gathered so far, and the list is closed in a finally block.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class ContactEntries {
    /**
     * The private constructor blocks instantiation, so the class is only reached through its
     * static method.
     */
    private ContactEntries() {
    }

    /**
     * Element 0 of each array is the label and element 1 is the number. An empty Vector comes back
     * when no contact list exists, TEL is unsupported, or an exception hits before any entry is
     * added.
     */
    public static Vector loadContacts() {
        Vector results = new Vector();
        PIMList contactList = null;
        PIM pim = PIM.getInstance();
        try {
            String[] listName = pim.listPIMLists(PIM.CONTACT_LIST);
            if (listName.length > 0) {
                // Only the first contact list reported by the device is read.
                contactList = (ContactList) pim.openPIMList(
                        PIM.CONTACT_LIST, PIM.READ_WRITE, listName[0]);
            }
            // Without TEL support no entry can be built, so the method returns early, and the
            // finally block still closes a list that was opened.
            if ((contactList == null) || !contactList.isSupportedField(Contact.TEL)) {
                return results;
            }
            // The enumeration is copied into a Vector so contacts can then be walked by index.
            Enumeration contacts2 = contactList.items();
            Vector allContacts = new Vector(); // add all contacts to the
            // Vector
            while (contacts2.hasMoreElements()) {
                allContacts.addElement((Contact) contacts2
                        .nextElement());
            }
            if (allContacts.size() > 0) {
                // The supported TEL attributes are fetched once per list and reused for every
                // number of every contact.
                int[] availAttrs = contactList
                        .getSupportedAttributes(Contact.TEL);
                for (int i = 0; i < allContacts.size(); i++) {
                    PIMItem contact = (Contact) allContacts
                            .elementAt(i);
                    int phoneCount = contact
                            .countValues(Contact.TEL);
                    Vector phones = new Vector();
                    Vector phideTypes = new Vector();
                    for (int num = 0; num < phoneCount; num++) {
                        int i2 = 0;
                        String phideLabel = "";
                        // getAttributes returns a bit field, and a label is found only when it
                        // equals one supported attribute exactly. A number flagged with two
                        // attributes at once matches no entry and falls back to its index.
                        int supAtrs = contact.getAttributes(
                                Contact.TEL, num);
                        for (int a = 0; a < availAttrs.length; a++) {
                            if (supAtrs == availAttrs[a]) {
                                phideLabel = contactList
                                        .getAttributeLabel(availAttrs[a]);
                                break;
                            }
                        }
                        // The fallback label is the value index, so a third number with no
                        // matching label gets "2".
                        if ((phideLabel == null) || (phideLabel.length() == 0)) {
                            phideLabel = String.valueOf(num);
                        }
                        // A failed read skips only that number. phones and phideTypes are always
                        // appended together, which keeps their indexes aligned for the label loop
                        // below.
                        try {
                            String phoneNum = contact.getString(
                                    Contact.TEL, num);
                            if (phoneNum != null) {
                                phones.addElement(phoneNum);
                                phideTypes.addElement(phideLabel);
                            }
                        } catch (Exception e) {
                        }
                    }
                    // A contact without a readable number produces no entry.
                    if (phones.size() < 1) {
                        continue;
                    }
                    String fname = "";
                    String sname = "";
                    String nname = "";
                    // Elements 0 and 1 of each NAME value go into fname and sname. The loop stops
                    // at the first value that fills either one, and values that are null or throw
                    // are skipped.
                    if (contactList.isSupportedField(Contact.NAME)) {
                        int nameCount = contact
                                .countValues(Contact.NAME);
                        for (int num = 0; num < nameCount; num++) {
                            try {
                                String[] nName = contact.getStringArray(
                                        Contact.NAME, num);
                                if (nName == null) {
                                    continue;
                                } else {
                                    if (nName.length > 0) {
                                        if (nName[0] != null) {
                                            fname = nName[0];
                                        }
                                    }
                                    if (nName.length > 1) {
                                        if (nName[1] != null) {
                                            sname = nName[1];
                                        }
                                    }
                                    if ((fname.length() != 0)
                                            || (sname.length() != 0)) {
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }
                    }
                    // FORMATTED_NAME is used only when NAME gave nothing. Each non-empty value
                    // overwrites fname with no break, so the last non-empty one wins.
                    if (((fname.length() == 0) && (sname.length() == 0))
                            && (contactList.isSupportedField(Contact.FORMATTED_NAME))) {
                        int nameCount = contact
                                .countValues(Contact.FORMATTED_NAME);
                        for (int num = 0; num < nameCount; num++) {
                            try {
                                String fullName = contact.getString(
                                        Contact.FORMATTED_NAME, num);
                                if (fullName != null) {
                                    if (fullName.length() > 0) {
                                        fname = fullName;
                                    } else {
                                        continue;
                                    }
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }
                    }
                    // Nicknames are joined with no separator, so "Bo" and "Bob" give "BoBob". A
                    // failed or null read adds nothing for that value.
                    if (contactList.isSupportedField(Contact.NICKNAME)) {
                        int nameCount = contact
                                .countValues(Contact.NICKNAME);
                        for (int num = 0; num < nameCount; num++) {
                            String nname2 = "";
                            try {
                                nname2 = contact.getString(
                                        Contact.NICKNAME, num);
                            } catch (Exception e) {
                            }
                            nname = (new StringBuffer())
                                    .append(nname).append(nname2 == null ? "" : nname2)
                                    .toString();
                        }
                    }
                    // With fname "Ann" and empty sname the result is "Ann " with a trailing space.
                    // Nicknames are used only when both parts are empty.
                    String fullName = null;
                    if ((fname.length() > 0) || (sname.length() > 0)) {
                        fullName = (new StringBuffer()).append(fname)
                                .append(" ").append(sname).toString();
                    } else {
                        fullName = nname;
                    }
                    // A single number gets no type suffix, and the number itself serves as the
                    // label when no name was found.
                    if (phones.size() == 1) {
                        String[] block = new String[2];
                        String name = fullName;
                        block[0] = (fullName.length() == 0) ? (String)phones
                                .elementAt(0) : name;
                        block[1] = (String)phones.elementAt(0);
                        results.addElement(block);
                    } else {
                        // Each of several numbers is labelled "name (type)". With no name and no
                        // matching attribute, the second number 12345 gets the label "12345 (1)".
                        for (int j = 0; j < phones.size(); j++) {
                            String[] block = new String[2];
                            StringBuffer buffer = new StringBuffer();
                            String name = fullName;
                            block[0] = buffer
                                    .append((fullName.length() == 0) ? (String)phones
                                            .elementAt(j)
                                            : name)
                                    .append(" (")
                                    .append((String)phideTypes.elementAt(j))
                                    .append(")").toString();
                            block[1] = (String)phones.elementAt(j);
                            results.addElement(block);
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Closing here releases the list on the early return, on normal completion and after
            // exceptions. Errors from close are ignored.
            if (contactList != null) {
                try {
                    contactList.close();
                } catch (Exception e) {
                }
            }
        }
        // This is reached after success or after a caught exception, so the result may be partial.
        return results;
    }
}
