// Stand-in for the messaging server that the client talks to; it is not part of the client and
// is not built into the MIDlet. It runs on a normal JVM and listens on 127.0.0.1 only:
//
//   java -cp <classes> server.StandInServer [httpPort=18080] [tcpPushPort=18081]
//
// HTTP paths (the client's settings point at them):
//   /login, /wv   POST, body = one or more "WV12<ID><seq> TAG=value ..." requests joined by " & ";
//                 the reply holds one "WV12<RM><seq> ..." line per request, joined the same way.
//                 A body in the XML envelope (profile get/set) gets an XML reply.
//   /billing      POST, the billing service (Billing, data billing.txt): it never takes a payment;
//                 a billing sign-in of an account billing.txt names gets its charge question, the
//                 answer to it is answered unpaid, every other request gets ST=(402,"Not paid").
//   /content/...  POST stores a picture (Basic auth ":<session id>"), GET/HEAD fetches it.
//   /help/...     GET, the page named by the last path part (extension dropped) from help.txt.
//   /ota          GET, the over-the-air settings file ota.txt.
// TCP push port: "HELO <session id>" is answered "OK", "PING" is answered "OK", and the server
// writes "WVCI <session id>" whenever it has news queued for that session, which the client
// then fetches with a PO poll.
//
// Data files sit in the folder given by -Dstandin.dir (default "stubs"). users.txt, one entry a
// line, fields split by spaces, '#' starts a comment:
//   user <id> <password> <nickname> <first name> <last name> [mobile number] [billing]
//                                                    a number is found with or without its "+"
//                                                    (the add form's field takes digits only);
//                                                    "billing": the user's sign-in is answered 902
//                                                    (service charges apply), so the client turns
//                                                    to billing, which /billing answers unpaid
//   list <owner id> <list name> <member id> ...     a contact list (group) of the owner
//   room <id> <max users> <name> <topic words...>    a public chat room
//   seamless <login path> <user id>                 the operator's network: a sign-in with an
//                                                   empty user and password posted to this path
//                                                   (e.g. /operator/login) signs in this user; on
//                                                   a path that names none it is refused (404)
// A user's picture (avatar) is the file avatars/<user id>.png in the same folder, if there is
// one; the profile request (GetPresence) serves it base64-encoded as the StatusContent.
// Users named in each other's lists may see each other's presence from the start; others
// must ask (an authorisation request) when they add a contact.
// client.txt, read at each sign-in: "<oldest client version> <download link>"; an older client
// is refused with status 505 and the link.
// ota.txt, served as it is: the over-the-air settings file. Its first line is the settings
// version (applied once, when higher than the one applied before), each other line
// "<general or community name>.<key>=<value>" for a key the client's settings already hold. The
// client's reader takes every line after the first for a setting, so the file holds no comment.
//
// A second user can take part with plain HTTP, e.g. bob talking to a signed-in alice:
//   POST /login  WV12LR0 UI=wv:bob PW=bob1                          -> WV12RL0 SI=<sid>
//   POST /wv     WV12UP1 SI=<sid> UV=((OS,T,T),(UA,T,AVAILABLE))    bob shows online
//   POST /wv     WV12SM2 SI=<sid> RE=wv:alice MC="hello alice"      a message to alice
//   POST /wv     WV12UP3 SI=<sid> UV=((UA,T,NOT_AVAILABLE),(ST,T,"away;out"))   away, with a text
//   POST /wv     WV12OR4 SI=<sid>                                   bob signs out
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInServer {
    private final Hub hub = new Hub();
    private final File dir;
    private final Billing billing;
    private final int httpPort;
    /** Uploaded pictures by path, with their content types. */
    private final Map<String, byte[]> content = new HashMap<String, byte[]>();
    private final Map<String, String> contentTypes = new HashMap<String, String>();

    StandInServer(File dir, int httpPort, int tcpPort) {
        this.dir = dir;
        this.billing = new Billing(dir);
        this.httpPort = httpPort;
        hub.tcpPort = tcpPort;
        hub.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        int http = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int tcp = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        StandInServer server = new StandInServer(new File(System.getProperty("standin.dir", "stubs")), http, tcp);
        server.load();
        server.start();
    }

    void load() throws IOException {
        for (String line : readText(new File(dir, "users.txt")).split("\n")) {
            int hash = line.indexOf('#');
            String[] f = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (f[0].equals("user") && f.length >= 6) {
                User u = new User(f[1].toLowerCase(), f[2], f[3], f[4], f[5]);
                for (int i = 6; i < f.length; i++) {
                    u.billing |= f[i].equals("billing");
                    u.mobile = f[i].equals("billing") ? u.mobile : f[i];
                }
                hub.users.put(u.id, u);
            } else if (f[0].equals("list") && f.length >= 3) {
                User owner = hub.users.get(f[1].toLowerCase());
                Map<String, String> list = new LinkedHashMap<String, String>();
                owner.lists.put(Hub.listId(owner, f[2]), list);
                for (int i = 3; i < f.length; i++) {
                    User m = hub.users.get(f[i].toLowerCase());
                    list.put(m.id, m.nick());
                    m.allowed.add(owner.id);
                    owner.allowed.add(m.id);
                }
            } else if (f[0].equals("seamless") && f.length >= 3) {
                hub.seamless.put(f[1], f[2].toLowerCase());
            } else if (f[0].equals("room") && f.length >= 4) {
                String topic = line.trim().replaceFirst("^room\\s+\\S+\\s+\\S+\\s+\\S+\\s*", "");
                hub.rooms.put(f[1], new Room(f[1], f[3], topic, "Public", "", Hub.toInt(f[2], 0)));
            }
        }
        for (User u : hub.users.values()) {
            File picture = new File(dir, "avatars/" + u.id + ".png");
            if (picture.exists()) {
                FileInputStream in = new FileInputStream(picture);
                try {
                    u.picture = readAll(in);
                } finally {
                    in.close();
                }
            }
        }
        System.out.println("users " + hub.users.keySet() + ", rooms " + hub.rooms.keySet());
    }

    void start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 50);
        http.createContext("/", ex -> {
            try {
                serve(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", new byte[0]);
            } finally {
                ex.close();
            }
        });
        http.start();
        final ServerSocket push = new ServerSocket(hub.tcpPort, 50, local);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket s = push.accept();
                    new Thread(() -> pushClient(s)).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        acceptor.start();
        Thread reaper = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    return;
                }
                hub.expire();
            }
        });
        reaper.setDaemon(true);
        reaper.start();
        System.out.println("stand-in server: http://127.0.0.1:" + httpPort + "/ push 127.0.0.1:" + hub.tcpPort);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.startsWith("/content")) {
            content(ex, path.substring("/content".length()), method);
        } else if (path.startsWith("/help")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            name = name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
            String page = helpPage(name);
            send(ex, page == null ? 404 : 200, "text/plain; charset=UTF-8", (page == null ? "" : page).getBytes("UTF-8"));
        } else if (path.startsWith("/ota")) {
            File f = new File(dir, "ota.txt");
            send(ex, f.exists() ? 200 : 404, "text/plain; charset=UTF-8", f.exists() ? readText(f).getBytes("UTF-8") : new byte[0]);
        } else if (method.equals("POST")) {
            String body = new String(readAll(ex.getRequestBody()), "UTF-8");
            String reply;
            if (path.startsWith("/billing")) {
                reply = billing.answer(body);
            } else if (body.indexOf("WV-CSP-Message") >= 0) {
                reply = hub.xml(body);
            } else {
                String host = ex.getRequestHeaders().getFirst("Host");
                host = host == null ? "127.0.0.1" : host.replaceFirst(":\\d+$", "");
                reply = hub.handle(body, host, path);
            }
            System.out.println(path + " <- " + body + "\n" + path + " -> " + reply);
            send(ex, 200, "application/vnd.wv.csp.sms; charset=UTF-8", reply.getBytes("UTF-8"));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private void content(HttpExchange ex, String name, String method) throws IOException {
        if (method.equals("POST") || method.equals("PUT")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String sid = null;
            if (auth != null && auth.startsWith("Basic ")) {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
                sid = pair.substring(pair.indexOf(':') + 1);
            }
            if (hub.session(sid) == null) {
                send(ex, 401, "text/plain", "Sign in first".getBytes("UTF-8"));
                return;
            }
            byte[] data = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            synchronized (content) {
                content.put(name, data);
                contentTypes.put(name, type == null ? "application/octet-stream" : type);
            }
            String link = "http://" + ex.getRequestHeaders().getFirst("Host") + "/content" + name + "?size=" + data.length;
            ex.getResponseHeaders().set("Location", link);
            System.out.println("stored " + data.length + " bytes at " + link);
            send(ex, 201, "text/plain", link.getBytes("UTF-8"));
            return;
        }
        byte[] data;
        String type;
        synchronized (content) {
            data = content.get(name);
            type = contentTypes.get(name);
        }
        if (data == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else if (method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, -1);
        } else {
            send(ex, 200, type, data);
        }
    }

    /** help.txt holds pages, each under a "[name]" line; the page is the text up to the next one. */
    private String helpPage(String name) throws IOException {
        File f = new File(dir, "help.txt");
        if (!f.exists()) {
            return null;
        }
        StringBuilder page = null;
        for (String line : readText(f).split("\n")) {
            if (line.startsWith("[") && line.trim().endsWith("]")) {
                if (page != null) {
                    break;
                }
                if (line.trim().equals("[" + name + "]")) {
                    page = new StringBuilder();
                }
            } else if (page != null) {
                page.append(line).append('\n');
            }
        }
        return page == null ? null : page.toString().trim();
    }

    /** One push-channel client: a HELO handshake, then PING lines until it goes away. */
    private void pushClient(Socket socket) {
        Session session = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                String answer = null;
                if (line.startsWith("HELO")) {
                    session = hub.bindPush(line.substring(4).trim(), socket, out);
                    answer = session == null ? "ERR" : "OK";
                } else if (line.equals("PING") && session != null) {
                    hub.touch(session);
                    answer = "OK";
                }
                if (answer != null) {
                    synchronized (hub) {
                        out.write((answer + "\r\n").getBytes("ISO-8859-1"));
                        out.flush();
                        if (session != null) {
                            hub.announce(session);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (session != null) {
                hub.unbindPush(session, socket);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(data);
            os.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    static String readText(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            return new String(readAll(in), "UTF-8").replace("\r", "");
        } finally {
            in.close();
        }
    }
}
