// Stand-in for the messaging server, not part of the client: users, sessions, presence, contact
// lists, messages, rooms and invitations, and the answer to each request id the client sends.
package server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class User {
    final String id;
    final String password;
    String first;
    String last;
    String token;
    /** Mobile number ("" when none): adding a contact by number or from the phone book finds the user by it. */
    String mobile = "";
    /** Presence attributes (OS, UA, ST, AI, ...) in their wire form. */
    final Map<String, String> attrs = new LinkedHashMap<String, String>();
    /** Contact lists: list id -> (member id -> nickname). */
    final Map<String, Map<String, String>> lists = new LinkedHashMap<String, Map<String, String>>();
    /** Users this one lets see its presence. */
    final Set<String> allowed = new HashSet<String>();
    /** Blocked users: id -> nickname. */
    final Map<String, String> blocked = new LinkedHashMap<String, String>();
    /** Attribute names set by a CA request; empty means all. */
    final List<String> attrList = new ArrayList<String>();
    /** Users asking to see this one's presence, not answered yet: asked again at each sign-in. */
    final Set<String> requests = new HashSet<String>();
    /** Signs in only through billing: every sign-in is answered 902, and billing is never paid. */
    boolean billing;
    /** Replies waiting for the next sign-in. */
    final List<String> offline = new ArrayList<String>();
    /** The user's picture (avatar), or null: the file avatars/<id>.png of the data folder. */
    byte[] picture;

    User(String id, String password, String nick, String first, String last) {
        this.id = id;
        this.password = password;
        this.first = first;
        this.last = last;
        attrs.put("OS", "F");
        attrs.put("AI", Wire.q(nick));
    }

    String nick() {
        return Hub.unwire(attrs.get("AI"));
    }

    boolean hasContact(String other) {
        for (Map<String, String> l : lists.values()) {
            if (l.containsKey(other)) {
                return true;
            }
        }
        return false;
    }
}

final class Session {
    final String id;
    final User user;
    long lastSeen = System.currentTimeMillis();
    long timeoutMs = 660000L;
    int mt = 1;
    /** Queued replies, each "<method>|<fields>"; the poll's sequence number is added on delivery. */
    final List<String> queue = new ArrayList<String>();
    Socket push;
    OutputStream pushOut;

    Session(String id, User user) {
        this.id = id;
        this.user = user;
    }
}

final class Room {
    final String id;
    String name;
    String topic;
    String type;
    String owner;
    int max;
    /** Members by session, with their nickname in the room. */
    final Map<Session, String> members = new LinkedHashMap<Session, String>();
    /** Users let into a private room (owner, added members, invitees). */
    final Set<String> allowed = new HashSet<String>();

    Room(String id, String name, String topic, String type, String owner, int max) {
        this.id = id;
        this.name = name;
        this.topic = topic;
        this.type = type;
        this.owner = owner;
        this.max = max;
    }

    boolean isPublic() {
        return "Public".equals(type);
    }
}

final class Hub {
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    /** Seamless sign-in: login path -> the user that the operator's network names there. */
    final Map<String, String> seamless = new HashMap<String, String>();
    /** Invitations: id -> {room, inviter, invitee}. */
    private final Map<String, String[]> invites = new HashMap<String, String[]>();
    private final Random random = new Random();
    private int counter;
    int tcpPort;
    /** The data folder: client.txt is read there at each sign-in. */
    File dir;

    /** Strips "wv:" and any client part after the frame separator: "wv:bob" gives "bob". */
    static String norm(String id) {
        if (id == null) {
            return "";
        }
        id = id.trim();
        if (id.toLowerCase().startsWith("wv:")) {
            id = id.substring(3);
        }
        int cut = id.indexOf('\u0002');
        return (cut >= 0 ? id.substring(0, cut) : id).toLowerCase();
    }

    /**
     * The user a client names by id or by mobile number, or null. A number is found as written in
     * users.txt ("+15550007", as a phone book holds it) or as the add form's digits-only field lets
     * a user type it ("15550007").
     */
    User user(String key) {
        String k = norm(key);
        User u = users.get(k);
        for (Iterator<User> it = users.values().iterator(); u == null && k.length() > 0 && it.hasNext();) {
            User c = it.next();
            u = k.equals(c.mobile) || ("+" + k).equals(c.mobile) ? c : null;
        }
        return u;
    }

    /** The id under which the viewer's lists hold a user: the number it was added by, or its own id. */
    String idIn(User viewer, User of) {
        for (Map<String, String> l : viewer.lists.values()) {
            for (String k : l.keySet()) {
                if (user(k) == of) {
                    return k;
                }
            }
        }
        return of.id;
    }

    static String wv(String id) {
        return "wv:" + id;
    }

    /** The text of a stored wire value: "\"a b\"" gives "a b". */
    static String unwire(String w) {
        if (w == null) {
            return "";
        }
        Request r = Wire.parse("WV12XX0 V=" + w);
        return r == null || r.node("V") == null ? w : r.get("V");
    }

    private String newId(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & 0xffffffffffffL) + (++counter);
    }

    /**
     * A session id that names its user, as a client with setUserKeyFromSessionId reads it (a
     * seamless sign-in learns its user so): Base64 of "standin@@@wv@@@<user>#<unique part>",
     * padded so that no '=' ends it.
     */
    private String sessionId(User u) {
        StringBuilder plain = new StringBuilder("standin@@@wv@@@" + u.id + "#" + newId("S"));
        while (plain.length() % 3 != 0) {
            plain.append('.');
        }
        return Base64.getEncoder().encodeToString(plain.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** A list id in the client's form "wv:owner/Name"; a bare name is put under the owner. */
    static String listId(User owner, String ref) {
        return ref.indexOf('/') >= 0 ? ref : wv(owner.id) + "/" + ref;
    }

    static String listName(String listId) {
        return listId.substring(listId.indexOf('/') + 1);
    }

    // ---- delivery -------------------------------------------------------------------------

    /** Queues a reply for every session of the user, or keeps it until the user signs in. */
    void deliver(User to, String item) {
        boolean online = false;
        for (Session s : sessions.values()) {
            if (s.user == to) {
                queue(s, item);
                online = true;
            }
        }
        if (!online) {
            to.offline.add(item);
        }
    }

    void queue(Session s, String item) {
        s.queue.add(item);
        announce(s);
    }

    /** Sends "WVCI" on the session's push channel when it has something queued. */
    void announce(Session s) {
        if (s.pushOut == null || s.queue.isEmpty()) {
            return;
        }
        try {
            s.pushOut.write(("WVCI " + s.id + "\r\n").getBytes("ISO-8859-1"));
            s.pushOut.flush();
        } catch (IOException e) {
            s.pushOut = null;
        }
    }

    private boolean visible(User of, User to) {
        return of == to || (of.allowed.contains(to.id) && !of.blocked.containsKey(to.id));
    }

    /**
     * "(wv:u,((OS,T,T),(AI,T,Nick)))": the attributes of one user that the viewer may see, those
     * asked for and the client type (CT) with them.
     */
    private String presence(User of, User viewer, List<String> wanted) {
        StringBuilder b = new StringBuilder("(" + wv(idIn(viewer, of)) + ",(");
        boolean first = true;
        for (Map.Entry<String, String> e : of.attrs.entrySet()) {
            String k = e.getKey();
            if (!wanted.isEmpty() && !wanted.contains(k) && !k.equals("CT")) {
                continue;
            }
            String v = e.getValue();
            if (!visible(of, viewer) && !k.equals("AI")) {
                if (!k.equals("OS")) {
                    continue;
                }
                v = "F";
            }
            b.append(first ? "" : ",").append('(').append(k).append(",T,").append(v).append(')');
            first = false;
        }
        return b.append("))").toString();
    }

    /** Sends a user's presence to every signed-in user who lists it and may see it. */
    void notifyWatchers(User of) {
        for (Session s : sessions.values()) {
            if (s.user != of && s.user.hasContact(idIn(s.user, of)) && visible(of, s.user)) {
                queue(s, "PN|PR=(" + presence(of, s.user, new ArrayList<String>()) + ")");
            }
        }
    }

    private void tellSessions(User to, User of) {
        for (Session s : sessions.values()) {
            if (s.user == to) {
                queue(s, "PN|PR=(" + presence(of, to, new ArrayList<String>()) + ")");
            }
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date());
    }

    // ---- sessions -------------------------------------------------------------------------

    private boolean online(User u) {
        for (Session s : sessions.values()) {
            if (s.user == u) {
                return true;
            }
        }
        return false;
    }

    /** Ends a session: leaves its rooms, closes its push channel, and shows the user offline. */
    void end(Session s) {
        sessions.remove(s.id);
        for (Room r : rooms.values()) {
            leave(r, s);
        }
        closePush(s);
        if (!online(s.user)) {
            s.user.attrs.put("OS", "F");
            notifyWatchers(s.user);
        }
        System.out.println("session " + s.id + " of " + s.user.id + " ended");
    }

    void closePush(Session s) {
        try {
            if (s.push != null) {
                s.push.close();
            }
        } catch (IOException e) {
            // already closed
        }
        s.push = null;
        s.pushOut = null;
    }

    synchronized void expire() {
        long t = System.currentTimeMillis();
        for (Session s : new ArrayList<Session>(sessions.values())) {
            if (t - s.lastSeen > s.timeoutMs) {
                end(s);
            }
        }
    }

    /** Handles a "HELO <session>" line; returns the session or null. */
    synchronized Session bindPush(String sid, Socket socket, OutputStream out) {
        Session s = sessions.get(sid);
        if (s != null) {
            if (s.push != null && s.push != socket) {
                closePush(s);
            }
            s.push = socket;
            s.pushOut = out;
            s.lastSeen = System.currentTimeMillis();
        }
        return s;
    }

    synchronized void touch(Session s) {
        s.lastSeen = System.currentTimeMillis();
    }

    synchronized void unbindPush(Session s, Socket socket) {
        if (s.push == socket) {
            s.push = null;
            s.pushOut = null;
        }
    }

    synchronized Session session(String sid) {
        return sid == null ? null : sessions.get(sid);
    }

    // ---- requests -------------------------------------------------------------------------

    /** Answers one POST body: each request in it gets its reply, joined by " & ". */
    synchronized String handle(String body, String host, String path) {
        if (body.trim().length() == 0) {
            // A stored session is resumed with an empty login body: only a keep-alive answer fits.
            return Wire.reply("AK", "0", "KA=" + 600);
        }
        StringBuilder out = new StringBuilder();
        for (String token : Wire.split(body)) {
            Request r = Wire.parse(token);
            String reply = r == null ? null : answer(r, host, path);
            if (reply != null && reply.length() > 0) {
                out.append(out.length() > 0 ? " & " : "").append(reply);
            }
        }
        return out.toString();
    }

    private String answer(Request r, String host, String path) {
        if (r.id.equals("LR")) {
            return login(r, path);
        }
        Session s = sessions.get(r.get("SI"));
        if (s == null) {
            return Wire.reply("DI", r.seq, Wire.st(600, "Session expired"));
        }
        s.lastSeen = System.currentTimeMillis();
        User u = s.user;
        String ok = Wire.reply("ST", r.seq, Wire.st(200, null));
        String id = r.id;
        if (id.equals("KA")) {
            int tl = toInt(r.get("TL"), 600);
            s.timeoutMs = (Math.max(tl, 300) + 60) * 1000L;
            return Wire.reply("AK", r.seq, "KA=" + tl);
        } else if (id.equals("PO")) {
            return poll(s, r.seq);
        } else if (id.equals("CP")) {
            for (Node row : nodeRows(r, "CA")) {
                if (row.at(0).equals("MT")) {
                    s.mt = Math.max(1, Math.min(10, toInt(row.at(1), 1)));
                }
            }
            return Wire.reply("PC", r.seq, "AP=((MT," + s.mt + "),(TA," + host + "),(TP," + tcpPort + "))");
        } else if (id.equals("OR")) {
            if (r.node("EB") != null && r.node("EB").wire().indexOf("(MD,SP)") >= 0) {
                closePush(s);
            } else {
                end(s);
            }
            return ok;
        } else if (id.equals("GL")) {
            return Wire.reply("LG", r.seq, "CL=" + Wire.list(u.lists.keySet()));
        } else if (id.equals("GB")) {
            List<String> bs = new ArrayList<String>();
            List<String> ids = new ArrayList<String>();
            for (Map.Entry<String, String> e : u.blocked.entrySet()) {
                ids.add(wv(e.getKey()));
                bs.add(e.getValue());
                bs.add(wv(e.getKey()));
            }
            return Wire.reply("BG", r.seq, "BU=T BL=" + Wire.list(ids) + " BS=" + Wire.pairs(bs));
        } else if (id.equals("LM")) {
            return listManage(r, u);
        } else if (id.equals("SB")) {
            for (String l : r.values("CL")) {
                Map<String, String> members = u.lists.get(listId(u, l));
                for (String m : members == null ? new ArrayList<String>() : new ArrayList<String>(members.keySet())) {
                    User other = user(m);
                    if (other != null) {
                        queue(s, "PN|PR=(" + presence(other, u, r.values("PS")) + ")");
                    }
                }
            }
            return ok;
        } else if (id.equals("GP")) {
            List<String> targets = new ArrayList<String>(r.values("UI"));
            for (String l : r.values("CL")) {
                Map<String, String> members = u.lists.get(listId(u, l));
                if (members != null) {
                    targets.addAll(members.keySet());
                }
            }
            StringBuilder pr = new StringBuilder();
            for (String t : targets) {
                User other = user(t);
                if (other != null) {
                    pr.append(pr.length() > 0 ? "," : "").append(presence(other, u, r.values("PS")));
                }
            }
            return pr.length() == 0 ? Wire.reply("ST", r.seq, Wire.st(404, "Unknown user"))
                    : Wire.reply("PG", r.seq, "PR=(" + pr + ") ST=200");
        } else if (id.equals("UP")) {
            boolean changed = false;
            for (Node row : nodeRows(r, "UV")) {
                String k = row.at(0);
                if (k.length() == 0) {
                    continue;
                }
                Node v = row.kids.size() >= 3 ? row.kids.get(2) : row.kids.get(row.kids.size() - 1);
                String w = k.equals("OS") && row.at(1).equals("F") ? "F" : v.wire();
                changed |= !w.equals(u.attrs.put(k, w));
            }
            if (changed) {
                notifyWatchers(u);
            }
            return ok;
        } else if (id.equals("SM")) {
            return sendMessage(r, s);
        } else if (id.equals("BE")) {
            String target = r.get("BL");
            if (target != null && target.length() > 0) {
                User b = user(target);
                if (b == null) {
                    return Wire.reply("ST", r.seq, Wire.st(404, "Unknown user"));
                }
                u.blocked.put(b.id, b.nick());
                u.requests.remove(b.id); // blocking a user who asks for one answers the request: no
                tellHidden(u, b);
            }
            for (String v : r.values("UU")) {
                if (u.blocked.remove(norm(v)) != null && users.get(norm(v)) != null) {
                    User b = users.get(norm(v));
                    if (b.hasContact(idIn(b, u)) && visible(u, b)) {
                        tellSessions(b, u);
                    }
                }
            }
            return ok;
        } else if (id.equals("RP")) {
            User other = users.get(norm(r.get("UI")));
            if (other == null) {
                return Wire.reply("ST", r.seq, Wire.st(404, "Unknown user"));
            }
            u.requests.remove(other.id);
            if ("T".equals(r.get("AC"))) {
                u.allowed.add(other.id);
                if (other.hasContact(idIn(other, u)) && visible(u, other)) {
                    tellSessions(other, u);
                }
            } else {
                u.allowed.remove(other.id);
                tellHidden(u, other);
            }
            return ok;
        } else if (id.equals("SR")) {
            return search(r, u);
        } else if (id.equals("GR")) {
            Room room = rooms.get(r.get("GI"));
            if (room == null) {
                return Wire.reply("ST", r.seq, Wire.st(404, "Unknown room"));
            }
            // AU: the users in the room now (the client shows it beside the name and counts joins and leaves).
            return Wire.reply("RG", r.seq, "GP=((NM," + Wire.q(room.name) + "),(TY," + room.type + "),(TO,"
                    + Wire.q(room.topic) + "),(AU," + room.members.size() + "))");
        } else if (id.equals("JG")) {
            return join(r, s);
        } else if (id.equals("LU")) {
            Room room = rooms.get(r.get("GI"));
            if (room == null) {
                return Wire.reply("ST", r.seq, Wire.st(404, "Unknown room"));
            }
            // Leaving a room one is not in (as a declined invitation does) leaves nothing to do.
            leave(room, s);
            return ok;
        } else if (id.equals("GM")) {
            Room room = rooms.get(r.get("GI"));
            if (room == null) {
                return Wire.reply("ST", r.seq, Wire.st(404, "Unknown room"));
            }
            return Wire.reply("GG", r.seq, "GI=" + Wire.q(room.id) + members(room));
        } else if (id.equals("CG")) {
            return createRoom(r, s);
        } else if (id.equals("AM")) {
            Room room = rooms.get(r.get("GI"));
            if (room == null || !(u.id.equals(room.owner) || room.members.containsKey(s))) {
                return Wire.reply("ST", r.seq, Wire.st(room == null ? 404 : 403, "Not allowed"));
            }
            for (String v : r.values("UI")) {
                room.allowed.add(norm(v));
            }
            return ok;
        } else if (id.equals("IR")) {
            return invite(r, s);
        } else if (id.equals("UI")) {
            return inviteAnswer(r, u);
        } else if (id.equals("GZ")) {
            // Phone numbers of a contact list's members (CL) or of the users named (UI): for each
            // user with a number, under the id the viewer lists it by, the number to call and the
            // number for text messages.
            List<String> ids = new ArrayList<String>(r.values("UI"));
            Map<String, String> members = r.get("CL") == null ? null : u.lists.get(listId(u, r.get("CL")));
            if (members != null) {
                ids.addAll(members.keySet());
            }
            StringBuilder up = new StringBuilder();
            for (String m : ids) {
                User o = user(m);
                if (o != null && o.mobile.length() > 0) {
                    up.append(up.length() > 0 ? "," : "").append("(").append(wv(idIn(u, o))).append(",(")
                            .append(Wire.q(o.mobile)).append(",").append(Wire.q(o.mobile)).append("))");
                }
            }
            return Wire.reply("ZG", r.seq, up.length() > 0 ? "ST=200 UP=(" + up + ")" : "ST=200");
        } else if (id.equals("GA")) {
            List<String> names = new ArrayList<String>(u.attrList);
            if (names.isEmpty()) {
                names.addAll(u.attrs.keySet());
            }
            return Wire.reply("AG", r.seq, "DA=" + Wire.list(names));
        } else if (id.equals("CA")) {
            if (r.node("CL") == null) {
                u.attrList.clear();
                u.attrList.addAll(r.values("PS"));
            }
            return ok;
        } else if (id.equals("DA")) {
            u.attrList.clear();
            return ok;
        } else if (id.equals("SQ")) {
            return ok;
        }
        return Wire.reply("ST", r.seq, Wire.st(501, "Request " + id + " not supported"));
    }

    /** When a user hides from another (block, deny), the other sees it offline. */
    private void tellHidden(User u, User from) {
        String id = idIn(from, u);
        if (from.hasContact(id)) {
            for (Session o : sessions.values()) {
                if (o.user == from) {
                    queue(o, "PN|PR=((" + wv(id) + ",((OS,T,F))))");
                }
            }
        }
    }

    private static List<Node> nodeRows(Request r, String tag) {
        Node n = r.node(tag);
        return n == null ? new ArrayList<Node>() : n.rows();
    }

    static int toInt(String v, int def) {
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * client.txt: "<oldest version> <download link>". A client whose client id ends in an older version
     * (after its last "/") is refused with 505 and the link.
     */
    private String tooOld(Request r) {
        File f = new File(dir, "client.txt");
        String ci = r.get("CI");
        if (dir == null || !f.exists() || ci == null) {
            return null;
        }
        try {
            for (String line : new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\n")) {
                String[] v = line.replaceFirst("#.*", "").trim().split("\\s+");
                if (v.length >= 2 && compareVersions(ci.substring(ci.lastIndexOf('/') + 1), v[0]) < 0) {
                    return Wire.reply("ST", r.seq, Wire.st(505, "Version not supported")
                            + " EB=(standin,(ER,505),(UR," + v[1] + "))");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Compares dotted version numbers part by part: "0.9.1" is older than "1.0". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = toInt(i < x.length ? x[i] : "0", 0) - toInt(i < y.length ? y[i] : "0", 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private String login(Request r, String path) {
        String refused = tooOld(r);
        if (refused != null) {
            return refused;
        }
        User u = users.get(norm(r.get("UI")));
        String token = null;
        boolean wantToken = false;
        for (Node eb : r.all("EB")) {
            for (Node row : deepRows(eb)) {
                if (row.at(0).equals("LT")) {
                    token = row.at(1);
                } else if (row.at(0).equals("TR")) {
                    wantToken = row.at(1).equals("T");
                }
            }
        }
        // A sign-in with neither user nor password is a seamless one: the user is the one that
        // the operator's network names for this login path; where it names none, it is refused.
        boolean named = norm(r.get("UI")).length() == 0 && (r.get("PW") == null || r.get("PW").length() == 0)
                && (token == null || token.length() == 0) && seamless.containsKey(path);
        if (named) {
            u = users.get(seamless.get(path));
        }
        if (u == null) {
            return Wire.reply("ST", r.seq, Wire.st(404, "Unknown user"));
        }
        boolean good = named || (token != null ? (token.equals(u.token) || token.equals(u.password)) : u.password.equals(r.get("PW")));
        if (!good) {
            return Wire.reply("ST", r.seq, Wire.st(401, "Wrong password"));
        }
        if (u.billing) {
            return Wire.reply("ST", r.seq, Wire.st(902, "Service charges apply"));
        }
        boolean wasOnline = online(u);
        Session s = new Session(sessionId(u), u);
        sessions.put(s.id, s);
        s.queue.addAll(u.offline);
        u.offline.clear();
        for (String asking : u.requests) {
            s.queue.add("PR|UI=" + wv(asking));
        }
        if (!wasOnline) {
            u.attrs.put("OS", "T");
            notifyWatchers(u);
        }
        System.out.println("session " + s.id + " for " + u.id);
        String fields = "SI=" + s.id;
        if (wantToken) {
            u.token = newId("T");
            fields += " EB=((x,((LT," + u.token + "))))";
        }
        return Wire.reply("RL", r.seq, fields);
    }

    /** Every innermost (key,value) group below a node. */
    private static List<Node> deepRows(Node n) {
        List<Node> out = new ArrayList<Node>();
        if (n.kids == null) {
            return out;
        }
        boolean leaves = true;
        for (Node k : n.kids) {
            if (k.kids != null) {
                leaves = false;
                out.addAll(deepRows(k));
            }
        }
        if (leaves && n.kids.size() >= 2) {
            out.add(n);
        }
        return out;
    }

    private String poll(Session s, String seq) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.mt && !s.queue.isEmpty(); i++) {
            String item = s.queue.remove(0);
            int bar = item.indexOf('|');
            b.append(i > 0 ? " & " : "").append(Wire.reply(item.substring(0, bar), seq, item.substring(bar + 1)));
        }
        announce(s);
        return b.toString();
    }

    private String listManage(Request r, User u) {
        String ref = r.get("CL");
        if (ref == null || ref.length() == 0) {
            return Wire.reply("ML", r.seq, Wire.st(404, "No list named"));
        }
        String lid = listId(u, ref);
        Map<String, String> list = u.lists.get(lid);
        List<Node> add = nodeRows(r, "AN");
        List<Node> remove = nodeRows(r, "RN");
        for (Node row : add) {
            if (user(row.at(1)) == null) {
                return Wire.reply("ML", r.seq, Wire.st(404, "Unknown user " + row.at(1)));
            }
        }
        if (list == null) {
            if (add.isEmpty()) {
                return Wire.reply("ML", r.seq, Wire.st(404, "No list " + ref));
            }
            list = new LinkedHashMap<String, String>();
            u.lists.put(lid, list);
        }
        for (Node row : add) {
            User c = user(row.at(1));
            // Kept under the id the adder used (a number stays a number), or where the list holds the user already.
            String key = norm(row.at(1));
            for (String k : list.keySet()) {
                key = user(k) == c ? k : key;
            }
            boolean isNew = !list.containsKey(key);
            list.put(key, row.at(0).length() > 0 ? row.at(0) : c.nick());
            if (isNew && !c.allowed.contains(u.id) && c.requests.add(u.id)) {
                for (Session o : sessions.values()) {
                    if (o.user == c) {
                        queue(o, "PR|UI=" + wv(u.id));
                    }
                }
            } else if (isNew && visible(c, u)) {
                tellSessions(u, c);
            }
        }
        for (Node row : remove) {
            list.remove(norm(row.at(1)));
        }
        List<String> un = new ArrayList<String>();
        for (Map.Entry<String, String> e : list.entrySet()) {
            un.add(e.getValue());
            un.add(wv(e.getKey()));
        }
        return Wire.reply("ML", r.seq, "CP=((DN," + Wire.q(listName(lid)) + ")) UN=" + Wire.pairs(un) + " ST=200");
    }

    private String sendMessage(Request r, Session s) {
        User u = s.user;
        String text = r.get("MC");
        String tail = " DT=" + now() + " MI=M" + (++counter) + " MC=" + Wire.q(text == null ? "" : text);
        List<User> to = new ArrayList<User>();
        for (String v : r.values("RE")) {
            User c = user(v);
            if (c == null) {
                return Wire.reply("MS", r.seq, Wire.st(404, "Unknown user " + v));
            }
            to.add(c);
        }
        List<Room> in = new ArrayList<Room>();
        for (String v : r.values("RG")) {
            Room room = rooms.get(v);
            if (room == null || !room.members.containsKey(s)) {
                return Wire.reply("MS", r.seq, Wire.st(404, "Not in room " + v));
            }
            in.add(room);
        }
        for (User c : to) {
            if (!c.blocked.containsKey(u.id)) {
                deliver(c, "NM|SE=" + wv(idIn(c, u)) + tail);
            }
        }
        for (Room room : in) {
            String from = room.members.get(s);
            for (Session m : room.members.keySet()) {
                if (m != s) {
                    queue(m, "NM|SM=((" + Wire.q(from) + "," + Wire.q(room.id) + "))" + tail);
                }
            }
        }
        for (Node row : nodeRows(r, "RM")) {
            Room room = rooms.get(row.at(1)) != null ? rooms.get(row.at(1)) : rooms.get(row.at(0));
            String nick = rooms.get(row.at(1)) != null ? row.at(0) : row.at(1);
            if (room == null || !room.members.containsKey(s)) {
                return Wire.reply("MS", r.seq, Wire.st(404, "Not in that room"));
            }
            for (Map.Entry<Session, String> e : room.members.entrySet()) {
                if (e.getValue().equalsIgnoreCase(nick) || e.getKey().user.id.equals(norm(nick))) {
                    queue(e.getKey(), "NM|SM=((" + Wire.q(room.members.get(s)) + "," + Wire.q(room.id) + "))" + tail);
                }
            }
        }
        return Wire.reply("MS", r.seq, Wire.st(200, null));
    }

    private String search(Request r, User u) {
        Map<String, String> crit = new HashMap<String, String>();
        for (Node row : nodeRows(r, "SP")) {
            crit.put(row.at(0), row.at(1).toLowerCase());
        }
        int limit = toInt(r.get("SL"), 25);
        List<String> found = new ArrayList<String>();
        if (crit.containsKey("GN") || crit.containsKey("GT")) {
            for (Room room : rooms.values()) {
                String gn = crit.get("GN");
                String gt = crit.get("GT");
                if (room.isPublic() && (gn == null || gn.equals("*") || room.name.toLowerCase().contains(gn))
                        && (gt == null || room.topic.toLowerCase().contains(gt)) && found.size() < limit) {
                    found.add(room.id);
                }
            }
        } else if (!crit.isEmpty()) {
            for (User c : users.values()) {
                String[][] tests = {{"UF", c.first}, {"UL", c.last}, {"UA", c.nick()}, {"UM", c.id}};
                boolean match = true;
                for (String[] t : tests) {
                    String want = crit.get(t[0]);
                    if (want != null && want.length() > 0) {
                        match &= t[0].equals("UM") ? c.id.equals(norm(want)) || want.equals(c.mobile) : t[1].toLowerCase().contains(want);
                    }
                }
                if (match && c != u && found.size() < limit) {
                    found.add(wv(c.id));
                }
            }
        }
        return Wire.reply("RS", r.seq, "SD=R" + (++counter) + " SF=" + found.size() + " CF=T SX=0 SR=" + Wire.list(found));
    }

    private String members(Room room) {
        List<String> ju = new ArrayList<String>();
        for (String nick : room.members.values()) {
            ju.add(nick);
            ju.add(nick);
        }
        return ju.isEmpty() ? "" : " JU=" + Wire.pairs(ju);
    }

    private String join(Request r, Session s) {
        User u = s.user;
        Room room = rooms.get(r.get("GI"));
        if (room == null) {
            return Wire.reply("ST", r.seq, Wire.st(404, "Unknown room"));
        }
        String nick = r.get("SN");
        nick = nick == null || nick.length() == 0 ? u.nick() : nick;
        if (!room.isPublic() && !room.allowed.contains(u.id)) {
            return Wire.reply("ST", r.seq, Wire.st(403, "Private room"));
        }
        for (Map.Entry<Session, String> e : room.members.entrySet()) {
            if (e.getKey() != s && e.getValue().equalsIgnoreCase(nick)) {
                return Wire.reply("ST", r.seq, Wire.st(409, "Nickname in use"));
            }
        }
        if (!room.members.containsKey(s) && room.max > 0 && room.members.size() >= room.max) {
            return Wire.reply("ST", r.seq, Wire.st(403, "Room is full"));
        }
        room.members.remove(s);
        for (Session m : room.members.keySet()) {
            queue(m, "GG|GI=" + Wire.q(room.id) + " JU=((" + Wire.q(nick) + "," + Wire.q(nick) + "))");
        }
        room.members.put(s, nick);
        for (Iterator<String[]> it = invites.values().iterator(); it.hasNext();) {
            String[] inv = it.next();
            if (inv[0].equals(room.id) && inv[2].equals(u.id)) {
                it.remove();
            }
        }
        return Wire.reply("GJ", r.seq, members(room).trim() + " WT=" + Wire.q(room.topic.length() > 0 ? room.name + ": " + room.topic : room.name));
    }

    void leave(Room room, Session s) {
        String nick = room.members.remove(s);
        if (nick != null) {
            for (Session m : room.members.keySet()) {
                queue(m, "GG|GI=" + Wire.q(room.id) + " LU=((" + Wire.q(nick) + "," + Wire.q(nick) + "))");
            }
        }
    }

    private String createRoom(Request r, Session s) {
        User u = s.user;
        String rid = r.get("GI");
        if (rid == null || rid.length() == 0) {
            rid = newId("G");
        }
        Map<String, String> props = new HashMap<String, String>();
        for (Node row : nodeRows(r, "GP")) {
            props.put(row.at(0), row.at(1));
        }
        Room room = rooms.get(rid);
        if (room != null && !u.id.equals(room.owner)) {
            return Wire.reply("ST", r.seq, Wire.st(403, "Not the owner"));
        }
        if (room == null) {
            room = new Room(rid, rid, "", "Private", u.id, 0);
            room.allowed.add(u.id);
            rooms.put(rid, room);
        }
        room.name = props.containsKey("NM") ? props.get("NM") : room.name;
        room.topic = props.containsKey("TO") ? props.get("TO") : room.topic;
        room.type = props.containsKey("TY") ? props.get("TY") : room.type;
        room.max = toInt(props.get("AU"), room.max);
        if ("T".equals(r.get("JG")) && !room.members.containsKey(s)) {
            room.members.put(s, u.nick());
        }
        return Wire.reply("ST", r.seq, Wire.st(200, null));
    }

    private String invite(Request r, Session s) {
        User u = s.user;
        Room room = rooms.get(r.get("GI"));
        if (room == null) {
            return Wire.reply("ST", r.seq, Wire.st(404, "Unknown room"));
        }
        if (!room.isPublic() && !u.id.equals(room.owner) && !room.members.containsKey(s)) {
            return Wire.reply("ST", r.seq, Wire.st(403, "Not a member"));
        }
        String iid = r.get("II");
        List<String> who = new ArrayList<String>(r.values("RE"));
        who.addAll(r.values("PS"));
        for (String v : who) {
            User c = users.get(norm(v));
            if (c == null || c == u) {
                continue;
            }
            String id = iid == null || iid.length() == 0 || invites.containsKey(iid) ? newId("I") : iid;
            invites.put(id, new String[] {room.id, u.id, c.id});
            room.allowed.add(c.id);
            if (!c.blocked.containsKey(u.id)) {
                deliver(c, "IU|II=" + Wire.q(id) + " IT=GR SE=" + wv(u.id) + " GI=" + Wire.q(room.id));
            }
        }
        return Wire.reply("ST", r.seq, Wire.st(200, null));
    }

    /** An answer to an invitation: the inviter learns who accepted or declined it. */
    private String inviteAnswer(Request r, User u) {
        String key = r.get("II");
        String found = null;
        for (Map.Entry<String, String[]> e : invites.entrySet()) {
            String[] inv = e.getValue();
            if (inv[2].equals(u.id) && (e.getKey().equals(key) || inv[0].equals(key))) {
                found = e.getKey();
            }
        }
        if (found == null) {
            return Wire.reply("ST", r.seq, Wire.st(404, "No such invitation"));
        }
        String[] inv = invites.remove(found);
        User inviter = users.get(inv[1]);
        String ac = "T".equals(r.get("AC")) ? "T" : "F";
        deliver(inviter, "RI|II=" + Wire.q(inv[0]) + " AC=" + ac + " IX=" + wv(u.id) + " SE=" + wv(u.id));
        return Wire.reply("ST", r.seq, Wire.st(200, null));
    }

    // ---- profile (the XML requests the client wraps in a CSP envelope) --------------------

    synchronized String xml(String body) {
        String sid = between(body, "<SessionID>", "</SessionID>");
        String tid = between(body, "<TransactionID>", "</TransactionID>");
        Session s = sessions.get(sid);
        String kind = body.indexOf("UpdatePresence-Request") >= 0 ? "UpdatePresence" : "GetPresence";
        String content;
        if (s == null) {
            content = result(604, "Session expired");
        } else if (kind.equals("UpdatePresence")) {
            String card = between(body, "<ContainedvCard>", "</ContainedvCard>");
            for (String line : card == null ? new String[0] : unxml(card).split("\n")) {
                if (line.startsWith("N:")) {
                    String[] parts = line.substring(2).split(";", -1);
                    s.user.last = parts[0].trim().equals("null") ? "" : parts[0].trim();
                    s.user.first = parts.length > 1 && !parts[1].trim().equals("null") ? parts[1].trim() : "";
                }
            }
            String alias = between(body, "<PresenceValue>", "</PresenceValue>");
            if (alias != null) {
                s.user.attrs.put("AI", Wire.q(unxml(alias)));
                notifyWatchers(s.user);
            }
            content = result(200, "OK");
        } else {
            User of = users.get(norm(unxml(between(body, "<UserID>", "</UserID>"))));
            if (of == null) {
                content = result(404, "Unknown user");
            } else {
                content = result(200, "OK") + "<Presence><UserID>" + wv(of.id) + "</UserID>"
                        + "<PresenceSubList xmlns=\"http://www.openmobilealliance.org/DTD/WV-PA1.2\">"
                        + "<ContactInfo><ContainedvCard>BEGIN:vCard\nVERSION:3.0\nN:" + esc(of.last) + ";" + esc(of.first)
                        + ";\nEND:vCard</ContainedvCard></ContactInfo>"
                        + "<Alias><Qualifier>T</Qualifier><PresenceValue>" + esc(of.nick()) + "</PresenceValue></Alias>"
                        + (of.picture == null ? "" : "<StatusContent><Qualifier>T</Qualifier><DirectContent>"
                        + Base64.getEncoder().encodeToString(of.picture) + "</DirectContent></StatusContent>")
                        + "</PresenceSubList></Presence>";
            }
        }
        return "<WV-CSP-Message xmlns=\"http://www.openmobilealliance.org/DTD/WV-CSP1.2\"><Session><SessionDescriptor>"
                + "<SessionType>Inband</SessionType><SessionID>" + esc(sid) + "</SessionID></SessionDescriptor><Transaction>"
                + "<TransactionDescriptor><TransactionMode>Response</TransactionMode><TransactionID>" + esc(tid)
                + "</TransactionID></TransactionDescriptor><TransactionContent xmlns=\"http://www.openmobilealliance.org/DTD/WVTRC1.2\">"
                + "<" + kind + "-Response>" + content + "</" + kind + "-Response></TransactionContent></Transaction></Session></WV-CSP-Message>";
    }

    private static String result(int code, String text) {
        return "<Result><Code>" + code + "</Code><Description>" + esc(text) + "</Description></Result>";
    }

    private static String between(String s, String a, String b) {
        int i = s.indexOf(a);
        int j = i < 0 ? -1 : s.indexOf(b, i + a.length());
        return j < 0 ? null : s.substring(i + a.length(), j);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unxml(String s) {
        return s == null ? "" : s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
