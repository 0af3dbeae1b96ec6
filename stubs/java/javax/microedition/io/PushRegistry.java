/*
 * Stand-in for the phone's push registry (MIDP 2.0 javax.microedition.io.PushRegistry), whose
 * MicroEmulator 2.0.4 version keeps nothing and never names a connection. It sits before
 * microemu-midp on the JVM classpath, so the emulator and the MIDlet load this one. It works with
 * the sms stand-in (org.microemu.cldc.sms.SmsConnection): a registration is kept, as a phone keeps
 * it from one start of the program to the next, in the file push.txt in the sms folder (sms.dir),
 * one "connection<TAB>MIDlet class<TAB>filter" line each; a registered sms://:PORT has input
 * waiting while a file lies in inbox/PORT there.
 */
package javax.microedition.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class PushRegistry {

    private static File file() {
        return new File(org.microemu.cldc.sms.SmsConnection.folder(), "push.txt");
    }

    /** The registered lines, each split into connection, MIDlet class and filter. */
    private static synchronized Vector registrations() {
        Vector all = new Vector();
        File f = file();
        if (!f.exists()) {
            return all;
        }
        try {
            InputStream in = new FileInputStream(f);
            try {
                byte[] data = new byte[(int) f.length()];
                int n = 0;
                for (int r; n < data.length && (r = in.read(data, n, data.length - n)) > 0;) {
                    n += r;
                }
                String[] lines = new String(data, 0, n, "UTF-8").split("\n");
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].trim().length() > 0) {
                        all.addElement(lines[i].split("\t", -1));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // an unreadable file registers nothing
        }
        return all;
    }

    /**
     * Registers a connection for the MIDlet class. As on a phone, a connection is registered once:
     * a second registration of it throws IOException.
     */
    public static synchronized void registerConnection(String connection, String midlet, String filter)
            throws ClassNotFoundException, IOException {
        if (midlet == null) {
            throw new ClassNotFoundException("no MIDlet class named");
        }
        if (connection == null || filter == null) {
            throw new IllegalArgumentException("connection and filter are needed");
        }
        if (!connection.startsWith("sms://")) {
            throw new ConnectionNotFoundException("no push for " + connection);
        }
        Vector all = registrations();
        for (int i = 0; i < all.size(); i++) {
            if (((String[]) all.elementAt(i))[0].equals(connection)) {
                throw new IOException("already registered: " + connection);
            }
        }
        File f = file();
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f, true);
        try {
            out.write((connection + "\t" + midlet + "\t" + filter + "\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The registered connections; with available set, only those with input waiting: a server
     * connection sms://:PORT whose inbox folder holds a message.
     */
    public static String[] listConnections(boolean available) {
        Vector all = registrations();
        Vector names = new Vector();
        for (int i = 0; i < all.size(); i++) {
            String connection = ((String[]) all.elementAt(i))[0];
            if (!available || waiting(connection)) {
                names.addElement(connection);
            }
        }
        String[] out = new String[names.size()];
        names.copyInto(out);
        return out;
    }

    private static boolean waiting(String connection) {
        String rest = connection.substring("sms://".length());
        if (!rest.startsWith(":")) {
            return false;
        }
        String[] files = new File(org.microemu.cldc.sms.SmsConnection.folder(), "inbox" + File.separator + rest.substring(1)).list();
        return files != null && files.length > 0;
    }
}
