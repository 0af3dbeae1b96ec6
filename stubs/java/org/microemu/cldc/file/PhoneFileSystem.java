/*
 * Stand-in for the phone's file system (JSR-75 FileConnection): MicroEmulator's own, registered
 * as its FileSystem does (run with "--impl org.microemu.cldc.file.PhoneFileSystem" in place of
 * "--impl org.microemu.cldc.file.FileSystem"), with one answer changed. For a file not created
 * yet the emulator's availableSize() is 0 (it asks the missing file for the free space of its
 * disk), where a phone answers the free space of the file system; the program checks that space
 * before it writes a picture (FileStore.writeFile).
 */
package org.microemu.cldc.file;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;

public class PhoneFileSystem implements ImplementationInitialization {
    private FileSystemConnectorImpl files;

    public void registerImplementation(Map parameters) {
        final String root = (String) parameters.get("fsRoot");
        files = new FileSystemConnectorImpl(root) {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                if (!name.startsWith("file://")) {
                    throw new IOException("Invalid Protocol " + name);
                }
                return new FileSystemFileConnection(root, name.substring("file://".length()), this) {
                    public long availableSize() {
                        long free = super.availableSize();
                        return free == 0 && !exists() ? getRoot(root).getFreeSpace() : free;
                    }
                };
            }
        };
        ImplFactory.registerGCF("file", files);
        ImplFactory.register(FileSystemRegistryDelegate.class, new FileSystemRegistryImpl(root, (String) parameters.get("fsSingle")));
        MIDletSystemProperties.setProperty("microedition.io.file.FileConnection.version", "1.0");
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
        files.notifyMIDletDestroyed();
    }
}
