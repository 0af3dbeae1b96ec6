/*
 * Stand-in for a JSR-120 MessageConnection on a phone without a radio. It works on files in the
 * folder named by the system property sms.dir (default: ${user.home}/sms):
 * - every message sent is appended to sent.txt as one line "address<TAB>text" (line breaks as \n);
 * - a listening connection (sms://:PORT) receives each file put into inbox/PORT/: the file's
 *   content is the message text; the file is removed once the message has been received.
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SmsConnection implements MessageConnection {
    private static final long POLL_MILLIS = 200;

    private final String url;
    private final File inbox;
    private volatile boolean closed;
    private volatile MessageListener listener;
    private String notified;

    public SmsConnection(String name) {
        url = name.startsWith("sms:") ? name : "sms:" + name;
        String rest = url.substring("sms://".length());
        int colon = rest.lastIndexOf(':');
        boolean server = rest.startsWith(":");
        inbox = server ? new File(folder(), "inbox" + File.separator + rest.substring(colon + 1)) : null;
        if (inbox != null) {
            inbox.mkdirs();
        }
    }

    public static File folder() {
        return new File(System.getProperty("sms.dir", System.getProperty("user.home") + File.separator + "sms"));
    }

    public Message newMessage(String type) {
        String address = inbox == null ? url : null;
        return BINARY_MESSAGE.equals(type) ? (Message) new Binary(address, new byte[0]) : new Text(address, null);
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (message.getAddress() == null) {
            throw new IllegalArgumentException("no address");
        }
        String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText()
                : new String(((BinaryMessage) message).getPayloadData(), "ISO-8859-1");
        File out = new File(folder(), "sent.txt");
        out.getParentFile().mkdirs();
        synchronized (SmsConnection.class) {
            OutputStream os = new FileOutputStream(out, true);
            try {
                os.write((message.getAddress() + "\t" + String.valueOf(text).replace("\n", "\\n") + "\n").getBytes("UTF-8"));
            } finally {
                os.close();
            }
        }
    }

    public Message receive() throws IOException {
        if (inbox == null) {
            throw new IOException("not a server connection: " + url);
        }
        while (!closed) {
            File next = oldest();
            if (next != null) {
                byte[] data = read(next);
                next.delete();
                return new Text(url, new String(data, "UTF-8"));
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                throw new IOException("interrupted");
            }
        }
        throw new IOException("connection closed");
    }

    public void setMessageListener(MessageListener l) throws IOException {
        if (inbox == null) {
            throw new IOException("not a server connection: " + url);
        }
        boolean start = listener == null && l != null;
        listener = l;
        if (start) {
            Thread watcher = new Thread("sms-inbox " + url) {
                public void run() {
                    watch();
                }
            };
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    private void watch() {
        while (!closed && listener != null) {
            File next = oldest();
            String name = next == null ? null : next.getName();
            if (name != null && !name.equals(notified)) {
                notified = name;
                MessageListener l = listener;
                if (l != null) {
                    l.notifyIncomingMessage(this);
                }
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private File oldest() {
        File[] files = inbox.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files);
        return files[0];
    }

    private static byte[] read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            for (int n; (n = in.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    public void close() {
        closed = true;
        listener = null;
    }

    static class Text implements TextMessage {
        private String address;
        private String text;

        Text(String address, String text) {
            this.address = address;
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    static class Binary implements BinaryMessage {
        private String address;
        private final byte[] data;

        Binary(String address, byte[] data) {
            this.address = address;
            this.data = data;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public byte[] getPayloadData() {
            return data;
        }
    }
}
