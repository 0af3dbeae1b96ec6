// Stand-in for the messaging server, not part of the client: its billing service (/billing). It
// never takes a payment, whatever the client sends: a billing sign-in (LR) of an account that
// billing.txt names is answered with the account's charge question, a charge question with its
// choices in the search-result form the client reads billing messages in (SY); the client's answer
// to it (YS, "SV=((question key,chosen value,code))") is answered unpaid in the same form, a
// message with no choices. Every other request, and a sign-in of an account billing.txt does not
// name, gets the unpaid status ST=(402,"Not paid").
package server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Billing {
    /** A charge question's key: this prefix and the account it was asked of. */
    private static final String KEY = "charge-";
    private final File data;

    Billing(File dir) {
        this.data = new File(dir, "billing.txt");
    }

    /** The reply to a POST body of billing requests, one line a request joined by " & ". */
    String answer(String body) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String token : Wire.split(body)) {
            Request r = Wire.parse(token);
            if (r == null) {
                continue;
            }
            String reply = null;
            if (r.id.equals("LR") && r.get("UI") != null) {
                String account = r.get("UI").replaceFirst("^wv:", "");
                List<String> charge = section(account);
                if (charge != null && value(charge, "question") != null) {
                    StringBuilder options = new StringBuilder("(");
                    for (String line : charge) {
                        if (line.startsWith("option:")) {
                            String[] o = line.substring(7).trim().split("\\s+", 2);
                            options.append(options.length() > 1 ? "," : "").append('(').append(Wire.q(o[0])).append(',')
                                    .append(Wire.q(o.length > 1 ? o[1] : o[0])).append(')');
                        }
                    }
                    String confirm = value(charge, "confirm");
                    reply = Wire.reply("SY", r.seq, "SQ=((" + KEY + account + ",T," + Wire.q(value(charge, "question")) + ","
                            + options.append(')') + (confirm == null ? "" : "," + Wire.q(confirm)) + "))");
                }
            } else if (r.id.equals("YS") && r.node("SV") != null && !r.node("SV").rows().isEmpty()) {
                String key = r.node("SV").rows().get(0).at(0);
                List<String> charge = key.startsWith(KEY) ? section(key.substring(KEY.length())) : null;
                String unpaid = charge == null ? null : value(charge, "unpaid");
                reply = Wire.reply("SY", r.seq, "SQ=((" + Wire.q(key) + ",F," + Wire.q(unpaid == null ? "Not paid" : unpaid) + ",()))");
            }
            out.append(out.length() > 0 ? " & " : "").append(reply != null ? reply : Wire.reply("ST", r.seq, Wire.st(402, "Not paid")));
        }
        return out.toString();
    }

    /** The "key: value" lines under "[account]" in billing.txt, or null when it names none. */
    private List<String> section(String account) throws IOException {
        if (!data.exists()) {
            return null;
        }
        List<String> lines = null;
        for (String line : StandInServer.readText(data).split("\n")) {
            line = line.trim();
            if (line.startsWith("#") || line.length() == 0) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                if (lines != null) {
                    break;
                }
                if (line.equalsIgnoreCase("[" + account + "]")) {
                    lines = new ArrayList<String>();
                }
            } else if (lines != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static String value(List<String> lines, String key) {
        for (String line : lines) {
            if (line.startsWith(key + ":")) {
                return line.substring(key.length() + 1).trim();
            }
        }
        return null;
    }
}
