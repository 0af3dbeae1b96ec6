// Stand-in for the messaging server, not part of the client: the text codec of its "WV" lines.
// Requests are read in the form MessageBuilder writes them; replies are written in the form
// WvMessageParser reads them.
package server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One value of a field: a leaf text, or a group "(a,b,...)" of values. */
final class Node {
    final String text;
    final List<Node> kids;

    Node(String text) {
        this.text = text;
        this.kids = null;
    }

    Node(List<Node> kids) {
        this.text = null;
        this.kids = kids;
    }

    /** The leaf text, or the first leaf inside a group; "" when there is none. */
    String value() {
        if (kids == null) {
            return text;
        }
        return kids.isEmpty() ? "" : kids.get(0).value();
    }

    /** The values of a group, or the leaf as a one-element list; an empty leaf gives none. */
    List<String> values() {
        List<String> out = new ArrayList<String>();
        if (kids == null) {
            if (text.length() > 0) {
                out.add(text);
            }
        } else {
            for (Node n : kids) {
                out.add(n.value());
            }
        }
        return out;
    }

    /** The pairs or triples of a group, e.g. ((a,b),(c,d)); a lone (a,b) counts as one pair. */
    List<Node> rows() {
        List<Node> out = new ArrayList<Node>();
        if (kids != null) {
            if (!kids.isEmpty() && kids.get(0).kids == null) {
                out.add(this);
            } else {
                out.addAll(kids);
            }
        }
        return out;
    }

    String at(int i) {
        return kids != null && i < kids.size() ? kids.get(i).value() : "";
    }

    /** Writes the value back in the wire form. */
    String wire() {
        if (kids == null) {
            return Wire.q(text);
        }
        StringBuilder b = new StringBuilder("(");
        for (int i = 0; i < kids.size(); i++) {
            b.append(i > 0 ? "," : "").append(kids.get(i).wire());
        }
        return b.append(")").toString();
    }
}

/** One request of a POST body: "WV<tag><ID><seq> TAG=value ...". */
final class Request {
    final String id;
    final String seq;
    final List<String> tags = new ArrayList<String>();
    final List<Node> nodes = new ArrayList<Node>();

    Request(String id, String seq) {
        this.id = id;
        this.seq = seq;
    }

    Node node(String tag) {
        int i = tags.indexOf(tag);
        return i < 0 ? null : nodes.get(i);
    }

    String get(String tag) {
        Node n = node(tag);
        return n == null ? null : n.value();
    }

    List<String> values(String tag) {
        Node n = node(tag);
        return n == null ? new ArrayList<String>() : n.values();
    }

    /** Every node of every field with this tag (a login may carry two EB fields). */
    List<Node> all(String tag) {
        List<Node> out = new ArrayList<Node>();
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).equals(tag)) {
                out.add(nodes.get(i));
            }
        }
        return out;
    }
}

final class Wire {
    private static final Pattern HEAD = Pattern.compile("WV\\d*([A-Z]{2})(\\d+)");

    /** Splits a body at the " & " that joins batched requests, outside quotes and groups. */
    static List<String> split(String body) {
        List<String> out = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth <= 0 && body.startsWith(" & ", i)) {
                out.add(body.substring(start, i));
                start = i + 3;
                i += 2;
            }
        }
        out.add(body.substring(start));
        return out;
    }

    /** Parses one request, or returns null when it does not start with a "WV" header. */
    static Request parse(String s) {
        s = s.trim();
        Matcher m = HEAD.matcher(s);
        if (!m.lookingAt()) {
            return null;
        }
        Request r = new Request(m.group(1), m.group(2));
        int i = m.end();
        int n = s.length();
        while (i < n) {
            while (i < n && s.charAt(i) == ' ') {
                i++;
            }
            int t = i;
            while (i < n && s.charAt(i) != '=' && s.charAt(i) != ' ') {
                i++;
            }
            if (t == i) {
                break;
            }
            r.tags.add(s.substring(t, i));
            if (i < n && s.charAt(i) == '=') {
                Node[] out = new Node[1];
                i = value(s, i + 1, false, out);
                r.nodes.add(out[0]);
            } else {
                r.nodes.add(new Node(""));
            }
        }
        return r;
    }

    private static int value(String s, int i, boolean inGroup, Node[] out) {
        int n = s.length();
        if (inGroup) {
            while (i < n && s.charAt(i) == ' ') {
                i++;
            }
        }
        if (i < n && s.charAt(i) == '(') {
            List<Node> kids = new ArrayList<Node>();
            i++;
            while (i < n) {
                while (i < n && s.charAt(i) == ' ') {
                    i++;
                }
                if (i >= n || s.charAt(i) == ')') {
                    break;
                }
                Node[] kid = new Node[1];
                i = value(s, i, true, kid);
                kids.add(kid[0]);
                while (i < n && s.charAt(i) == ' ') {
                    i++;
                }
                if (i < n && s.charAt(i) == ',') {
                    i++;
                }
            }
            out[0] = new Node(kids);
            return i + 1;
        }
        if (i < n && s.charAt(i) == '"') {
            StringBuilder b = new StringBuilder();
            i++;
            while (i < n) {
                char c = s.charAt(i++);
                if (c != '"') {
                    b.append(c);
                } else if (i < n && s.charAt(i) == '"') {
                    b.append('"');
                    i++;
                } else {
                    break;
                }
            }
            out[0] = new Node(b.toString());
            return i;
        }
        int e = i;
        while (e < n && (inGroup ? (s.charAt(e) != ',' && s.charAt(e) != ')') : s.charAt(e) != ' ')) {
            e++;
        }
        out[0] = new Node(s.substring(i, e).trim());
        return e;
    }

    /** Quotes a value the way MessageBuilder.quoteValue does, so the client's parser reads it back. */
    static String q(String v) {
        if (v == null || v.length() == 0) {
            return "";
        }
        for (int i = 0; i < v.length(); i++) {
            if (" \",()=&".indexOf(v.charAt(i)) >= 0) {
                return "\"" + v.replace("\"", "\"\"") + "\"";
            }
        }
        return v;
    }

    /** "(a,b)" for a list of values, "" for none. */
    static String list(Collection<String> values) {
        if (values.isEmpty()) {
            return "";
        }
        StringBuilder b = new StringBuilder("(");
        for (String v : values) {
            b.append(b.length() > 1 ? "," : "").append(q(v));
        }
        return b.append(")").toString();
    }

    /** "((a1,b1),(a2,b2))" from alternating a, b values; "" for none. */
    static String pairs(List<String> ab) {
        if (ab.isEmpty()) {
            return "";
        }
        StringBuilder b = new StringBuilder("(");
        for (int i = 0; i + 1 < ab.size(); i += 2) {
            b.append(i > 0 ? "," : "").append('(').append(q(ab.get(i))).append(',').append(q(ab.get(i + 1))).append(')');
        }
        return b.append(")").toString();
    }

    /** A status field: "ST=200" or "ST=(code,"text")". */
    static String st(int code, String text) {
        return code == 200 ? "ST=200" : "ST=(" + code + "," + q(text) + ")";
    }

    /** One reply line; the client's parser needs the space after the header. */
    static String reply(String method, String seq, String fields) {
        return "WV12" + method + seq + " " + fields;
    }
}
