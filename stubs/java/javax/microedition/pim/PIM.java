/*
 * Stand-in for the JSR-75 PIM API, which MicroEmulator 2.0.4 lacks: the device phone book, read
 * from the text file named by the system property pim.file (default ${user.home}/phonebook.txt).
 * One contact a line: family name;given name;number[;number...]; a number may carry its kind as
 * home=, mobile= or work=. Lines starting with # are comments.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_WRITE = 3;

    private static final String[] LABELS = {"home", "mobile", "work"};
    private static final int[] ATTRIBUTES = {Contact.ATTR_HOME, Contact.ATTR_MOBILE, Contact.ATTR_WORK};

    private static PIM instance;

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM() {
            };
        }
        return instance;
    }

    public String[] listPIMLists(int type) {
        return type == CONTACT_LIST ? new String[] {"Contacts"} : new String[0];
    }

    public PIMList openPIMList(int type, int mode, String name) throws PIMException {
        if (type != CONTACT_LIST || !"Contacts".equals(name)) {
            throw new PIMException("no such list: " + name);
        }
        return new PhoneBook();
    }

    static File file() {
        return new File(System.getProperty("pim.file", System.getProperty("user.home") + File.separator + "phonebook.txt"));
    }

    static class PhoneBook implements ContactList {
        public boolean isSupportedField(int field) {
            return field == Contact.TEL || field == Contact.NAME || field == Contact.FORMATTED_NAME;
        }

        public Enumeration items() throws PIMException {
            Vector entries = new Vector();
            if (!file().exists()) {
                return entries.elements();
            }
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file()), "UTF-8"));
                try {
                    for (String line; (line = in.readLine()) != null;) {
                        line = line.trim();
                        if (line.length() > 0 && !line.startsWith("#")) {
                            entries.addElement(new Entry(line.split(";")));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new PIMException(e.getMessage());
            }
            return entries.elements();
        }

        public int[] getSupportedAttributes(int field) {
            return field == Contact.TEL ? (int[]) ATTRIBUTES.clone() : new int[0];
        }

        public String getAttributeLabel(int attribute) {
            for (int i = 0; i < ATTRIBUTES.length; i++) {
                if (ATTRIBUTES[i] == attribute) {
                    return LABELS[i];
                }
            }
            return "";
        }

        public void close() {
        }
    }

    static class Entry implements Contact {
        private final String[] name;
        private final Vector numbers = new Vector();
        private final Vector kinds = new Vector();

        Entry(String[] parts) {
            name = new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : ""};
            for (int i = 2; i < parts.length; i++) {
                String number = parts[i].trim();
                int kind = 0;
                int eq = number.indexOf('=');
                if (eq > 0) {
                    for (int k = 0; k < LABELS.length; k++) {
                        if (LABELS[k].equals(number.substring(0, eq).trim())) {
                            kind = ATTRIBUTES[k];
                        }
                    }
                    number = number.substring(eq + 1).trim();
                }
                numbers.addElement(number);
                kinds.addElement(new Integer(kind));
            }
        }

        public int countValues(int field) {
            return field == Contact.TEL ? numbers.size() : field == Contact.NAME || field == Contact.FORMATTED_NAME ? 1 : 0;
        }

        public int getAttributes(int field, int index) {
            return field == Contact.TEL ? ((Integer) kinds.elementAt(index)).intValue() : 0;
        }

        public String getString(int field, int index) {
            if (field == Contact.TEL) {
                return (String) numbers.elementAt(index);
            }
            if (field == Contact.FORMATTED_NAME && index == 0) {
                return (name[1] + " " + name[0]).trim();
            }
            throw new IllegalArgumentException("field " + field);
        }

        public String[] getStringArray(int field, int index) {
            if (field == Contact.NAME && index == 0) {
                return (String[]) name.clone();
            }
            throw new IllegalArgumentException("field " + field);
        }
    }
}
