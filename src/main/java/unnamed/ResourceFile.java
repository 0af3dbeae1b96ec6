/*
 * Wraps a classpath resource path, reading the whole resource into memory on the first getStream
 * and handing back the same ByteArrayInputStream afterwards; equality and hash code use the path
 * given at construction.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceFile {
    private final String key;
    private String resourcePath;
    protected int loadState = -2;
    protected String label;
    private ByteArrayInputStream stream;

    public ResourceFile(String path, String label) {
        this.resourcePath = path;
        this.key = path;
        this.loadState = -2;
        this.label = label;
    }

    public final ByteArrayInputStream getStream() throws IOException {
        if (this.stream == null) {
            // Cached: later calls return the same stream, so bytes already read are not read again
            // unless it is reset.
            this.stream = new ByteArrayInputStream(this.readResource());
        }
        return this.stream;
    }

    private byte[] readResource() throws IOException {
        byte[] buffer;
        InputStream in = null;
    
        try {
            in = getClass().getResourceAsStream(resourcePath);
            buffer = FileStore.readAll(in);
        } finally {
            if (in != null)
                in.close();
        }

        return buffer;
    }

    public final boolean equals(Object other) {
        // Unequal to null, and to everything when resourcePath is null; otherwise equal to another
        // ResourceFile with the same key.
        return !(other == null || this.resourcePath == null) && (other instanceof ResourceFile && this.key.equals(((ResourceFile)other).key));
    }

    public final int hashCode() {
        return this.key.hashCode();
    }
}
