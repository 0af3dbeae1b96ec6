/*
 * Saves and loads a Storable as record 1 of the RecordStore named by its getKey(). A record holds
 * the title written with writeUTF, which splits at VersionController.prefix into a type part and a
 * version part, followed by whatever the object writes. Loading resets the object to defaults when
 * no record exists or the type differs. When only the version differs, the object first tries
 * tryReadFrom and is reset if that fails.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class RmsPersistence
{

    /**
     * The type-mismatch and version paths return normally even after a reset; any exception,
     * including one from readFrom, resets the object and is rethrown as IOException. The finally
     * blocks close both streams on every return.
     */
    public static void loadFromRms(final Storable storable) throws IOException {
        final byte[] recordById;
        if ((recordById = readRecord(storable.getKey())) == null) {
            storable.reset();
            return;
        }
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(recordById);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                final String title = storable.getTitle();
                final String extractType = extractType(title);
                final String extractVersion = extractVersion(title);
                final String utf = dataInputStream.readUTF();
                final String extractType2 = extractType(utf);
                final String extractVersion2 = extractVersion(utf);
                if (!extractType.equals(extractType2)) {
                    DebugScreen.logValue("Error loading object " + extractType + ": Found " + extractType2 + " instead.", 5);
                    storable.reset();
                    return;
                }
                if (!extractVersion.equals(extractVersion2)) {
                    DebugScreen.logValue("Error loading object " + extractType + ": Expected version: " + extractVersion + ", RMS version: " + extractVersion2, 5);
                    if (storable.tryReadFrom(dataInputStream)) {
                        DebugScreen.logValue("Succeeded anyway in loading version " + extractVersion2, 5);
                    }
                    else {
                        DebugScreen.logValue("Initializing default values for object " + extractType, 5);
                        storable.reset();
                    }
                    return;
                }
                storable.readFrom(dataInputStream);
            }
            finally {
                try {
                    dataInputStream.close();
                }
                catch (IOException ex) {}
            }
        }
        catch (Exception t) {
            DebugScreen.logValue("Exception caught while loading from RMS, using default values", 5);
            storable.reset();
            throw new IOException("Error while reading from RMS");
        }
        finally {
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                }
                catch (IOException ex2) {}
            }
        }
    }

    /**
     * The store is opened without creating it, so a missing store throws and the swallowed
     * exception gives null. Only record id 1 is read, and the store is closed on every path.
     */
    private static byte[] readRecord(final String s) {
        byte[] record = null;
        try {
            RecordStore recordStore = null;
            try {
                if ((recordStore = RecordStore.openRecordStore(s, false)).getNumRecords() > 0) {
                    record = recordStore.getRecord(1);
                }
            }
            finally {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
        }
        catch (Exception ex) {}
        return record;
    }

    /**
     * Writes the title and then the body. It adds the record when the store is empty and
     * overwrites record 1 otherwise. A failure is logged and rethrown as IOException, which passes
     * through rethrow, so callers get it without it being declared.
     */
    public static void saveToRms(final Storable storable) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                try {
                    final ByteArrayOutputStream byteArrayOutputStream2 = byteArrayOutputStream = new ByteArrayOutputStream();
                    DataOutputStream dataOutputStream = null;
                    try {
                        dataOutputStream = new DataOutputStream(byteArrayOutputStream2);
                        dataOutputStream.writeUTF(storable.getTitle());
                        storable.writeTo(dataOutputStream);
                        dataOutputStream.flush();
                        final String key = storable.getKey();
                        final byte[] byteArray = byteArrayOutputStream2.toByteArray();
                        RecordStore recordStore = null;
                        try {
                            if ((recordStore = RecordStore.openRecordStore(key, true)).getNumRecords() == 0) {
                                recordStore.addRecord(byteArray, 0, byteArray.length);
                            }
                            else {
                                recordStore.setRecord(1, byteArray, 0, byteArray.length);
                            }
                        }
                        finally {
                            if (recordStore != null) {
                                recordStore.closeRecordStore();
                            }
                        }
                    }
                    finally {
                        if (dataOutputStream != null) {
                            try {
                                dataOutputStream.close();
                            }
                            catch (Exception ex) {}
                        }
                    }
                }
                catch (Exception e) {
                    DebugScreen.log(storable.getClass(), e, "Error while saving to RMS");
                    e.printStackTrace();
                    throw new IOException("Error while saving to RMS");
                }
            }
            finally {
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    }
                    catch (Exception ex2) {}
                }
            }
        }
        catch (Throwable t) {
            throw RmsPersistence.<RuntimeException>rethrow(t);
        }
    }

    /**
     * For a header made of a type, the prefix and a version, this returns the type part. With no
     * prefix, the result embeds the current time, so the two sides compare unequal unless both
     * calls fall in the same millisecond.
     */
    private static String extractType(final String s) {
        final int index;
        if ((index = s.indexOf(VersionController.prefix)) > -1) {
            return s.substring(0, index);
        }
        return "ERROR - Corrupted" + "header." + String.valueOf(System.currentTimeMillis());
    }

    private static String extractVersion(final String s) {
        final int index;
        if ((index = s.indexOf(VersionController.prefix)) > -1) {
            return s.substring(index + VersionController.prefix.length());
        }
        return "ERROR - Corrupted" + "header." + String.valueOf(System.currentTimeMillis());
    }

    // Throws the given exception unchanged, even if it is checked and undeclared
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown without a
        // ClassCastException.
        throw (T) thrown;
    }
}
