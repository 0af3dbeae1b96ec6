/*
 * Stores and restores Storable objects in MIDP record stores, with one record store per object
 * name whose first record holds the data. The record starts with the object's description as a UTF
 * string, which carries its name and version split around VersionInfo.versionPrefix, and the
 * object's own fields follow. On load, the stored name and version are checked against the
 * object's current description: a name mismatch resets the object, a version mismatch gives the
 * object a chance to read the data anyway, and a full match reads it normally. Saving writes the
 * same header and then adds or overwrites that first record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RmsManager {
    /**
     * Returns the text before the version prefix, e.g. "Prefs" for "Prefs" + versionPrefix + "2".
     * Without the prefix it returns an error string that carries the current time.
     */
    private static String getRecordName(String description) {
        int indexOf = description.indexOf(VersionInfo.versionPrefix);

        return (indexOf > -1) ? description.substring(0, indexOf)
                : ("ERROR - Corrupted" + "header." + System.currentTimeMillis());
    }

    /**
     * Returns the text after the version prefix, e.g. "2" for "Prefs" + versionPrefix + "2", or
     * the same timestamped error string when no prefix is found.
     */
    private static String getRecordVersion(String description) {
        int indexOf = description.indexOf(VersionInfo.versionPrefix);

        return (indexOf > -1) ? description.substring(indexOf
                + VersionInfo.versionPrefix.length())
                : ("ERROR - Corrupted" + "header."
                        + System.currentTimeMillis());
    }

    /**
     * Fills v from its record store, falling back to v.reset() when nothing is stored, the names
     * differ, or old-version data cannot be read. A read error also resets v and is then reported
     * as an IOException.
     */
    public static void load(Storable v) throws IOException {
        byte[] bytes;

        // A missing store or an empty store both give null here, so v is reset to its defaults.
        if ((bytes = readRecord(v.getName())) == null) {
            v.reset();

            return;
        }

        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            bais = new ByteArrayInputStream(bytes);
            dis = new DataInputStream(bais);

            String expectedDescription = v.getDescription();
            String expectedRecordName = getRecordName(expectedDescription);
            String expectedRecordVersion = getRecordVersion(expectedDescription);
            String storedDescription = dis.readUTF();
            String recordName = getRecordName(storedDescription);
            String recordVersion = getRecordVersion(storedDescription);

            // The stored header belongs to a different object, so its data is ignored.
            if (!(expectedRecordName.equals(recordName))) {
                new StringBuffer().append("RmsManager: Error loading object ").append(expectedRecordName).append(
                    ": Found ").append(recordName)
                              .append(" instead.").toString();
                v.reset();
            } else if (!(expectedRecordVersion.equals(recordVersion))) {
                new StringBuffer().append("RmsManager: Error loading object ").append(expectedRecordName).append(
                    ": Expected version: ").append(expectedRecordVersion).append(
                    ", RMS version: ")
                              .append(recordVersion).toString(); 

                // readIfPresent decides whether data written under another version can still be
                // used; if it returns false, v gets its defaults.
                if (v.readIfPresent(dis)) {
                    new StringBuffer().append("RmsManager: Succeeded anyway in loading version ").append(recordVersion).toString();  
                } else {
                    new StringBuffer().append("RmsManager: Initializing default values for object ").append(expectedRecordName).toString();  
                    v.reset();
                }
            } else {
                v.readFrom(dis);
            }
        } catch (Exception e) {
            // v is reset before the exception is thrown, so a failed load never leaves it partly
            // filled.
            v.reset();

            throw new IOException("Error while reading from RMS");
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e1) {
                }
            }

            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    /**
     * Returns the first record of the named store, or null when the store does not exist, is
     * empty, or cannot be read. Errors are printed and not passed on.
     */
    private static byte[] readRecord(String recordStoreName) {
        RecordStore recordStore = null;
        byte[] recordData = null;

        try {
            // Opening with create set to false makes a missing store throw
            // RecordStoreNotFoundException instead of creating an empty one.
            recordStore = RecordStore.openRecordStore(recordStoreName, false);

            if (recordStore.getNumRecords() > 0) {
                // Only record ID 1 is read, matching writeRecord, which always stores the object
                // under that ID.
                recordData = recordStore.getRecord(1);
            }
        } catch (RecordStoreFullException rsfe) {
            rsfe.printStackTrace();
        } catch (RecordStoreNotFoundException rsnfe) {
            rsnfe.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } finally {
            try {
                if (recordStore != null) {
                    // The store is closed on every path, so each open is matched by a close.
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }

        return recordData;
    }

    /**
     * Writes v's description header followed by v's own data as the single record of the store
     * named by v.getName().
     */
    public static void save(Storable v) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeUTF(v.getDescription());
            // The header must come first, since load reads it with readUTF before handing the
            // stream to v.
            v.writeTo(dos);
            dos.flush();
            writeRecord(v.getName(), baos.toByteArray());
        } catch (Exception e) {
            // Any failure, including one from writeRecord, is printed and then rethrown as an
            // IOException that save does not declare.
            e.printStackTrace();

            // the IOException is thrown without being declared
            throw sneakyThrow(new IOException("Error while saving to RMS, " +
                e.getMessage()));
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates the store if needed. An empty store gets a new record, which in a newly created
     * store is ID 1; otherwise record 1 is overwritten, so the store keeps one current copy.
     */
    private static void writeRecord(String recordStoreName, byte[] data) throws RecordStoreException {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);

            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        } finally {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
    }

    /**
     * Rethrows a checked exception without declaring it. Its RuntimeException return type lets
     * callers write throw sneakyThrow(...), which tells the compiler that control stops at that
     * point.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
