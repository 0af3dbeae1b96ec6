package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Keeps the client version and provides the version tag
 */

public final class VersionInfo implements Storable {

    private static VersionInfo instance = null;
    private String version;
    public static String versionPrefix = "//v:";

	private VersionInfo() {
	}

	public static String getVersionTag() {
		// Example: a version "X" gives the tag "//v:X".
		return versionPrefix+getInstance().version;
	}

	public static VersionInfo getInstance() {
		// The configured version is read before the instance is published: ConfigManager's own
		// load asks for the version tag, which must not see an instance without one.
		String configured = instance==null ? ConfigManager.getInstance().getClientVersion() : null;
		if (instance==null) {
			instance = new VersionInfo();
			// The configured version is set first. A successful load then replaces it with the
			// stored one, and a failed load keeps the configured value.
			instance.version = configured;
			try {
				RmsManager.load(instance);
			} catch (Exception e) {
			}
		}
		return instance;
	}

	public void reset() {
		try {
				// Reset stores the current version rather than clearing it.
				RmsManager.save(instance);
		} catch (Exception e3) {
		}
	}

	public String getDescription() {
	    return getName() + versionPrefix + version;
    }

    public String getName() {
        return "VersionController";
    }

    public void readFrom(DataInputStream iStream) throws IOException {
			version = iStream.readUTF();
	}

    public void writeTo(DataOutputStream oStream) throws IOException {
        oStream.writeUTF(version);
	}

    public boolean readIfPresent(DataInputStream iStream) {
    	// Reports nothing read without touching the stream.
    	return false;
	}

}
