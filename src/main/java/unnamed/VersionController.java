/*
 * Keeps one lazily created record of the client version, first taken from the configuration and
 * then passed to RmsPersistence.loadFromRms. readFrom and writeTo move that version as a single
 * UTF string, and getKey2 and getTitle join it to the prefix.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class VersionController implements Storable {
    private String version;
    public static String prefix = "//v:";
    private static VersionController instance = null;

    private VersionController() {
    }

    public static String getKey2() {
        return prefix + getInstance().version;
    }

    public static VersionController getInstance() {
        if(instance == null) {
            instance = new VersionController();
            // The version is set before loading, so a failed load keeps the configured value.
            instance.version = ConfigurationManager.getInstance().getClientVersion();

            try {
                RmsPersistence.loadFromRms(instance);
            } catch (Exception e) {
                DebugScreen.logValue("Failed to load VersionController", 4);
            }

            DebugScreen.logValue("Running version: " + instance.version, 6);
        }

        return instance;
    }

    /**
     * Saves the shared instance rather than this; the private constructor makes them the same
     * object once getInstance has run.
     */
    public final void reset() {
        try {
            RmsPersistence.saveToRms(instance);
        } catch (Exception e) {
            DebugScreen.logValue("Failed to save VersionController", 4);
        }

    }

    public final String getTitle() {
        return "VersionController" + prefix + this.version;
    }

    public final String getKey() {
        return "VersionController";
    }

    public final void readFrom(DataInputStream stream) throws IOException {
        this.version = stream.readUTF();
    }

    public final void writeTo(DataOutputStream stream) throws IOException {
        stream.writeUTF(this.version);
    }

    /**
     * Always returns false and reads nothing from the stream.
     */
    public final boolean tryReadFrom(DataInputStream stream) {
        return false;
    }
}
