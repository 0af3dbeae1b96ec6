/*
 * Loads each community's emoticons from its comma-separated emoticons setting, once per community,
 * through forCommunity. Each entry is a code, a space, then one or more space-separated text
 * forms. Every form goes into a KeywordMatcher that maps it back to its code, and the code plus
 * ".png" names the image.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private KeywordMatcher matcher;
    private String[] replacements;
    private String[] codes;
    private int communityId;
    /**
     * Sized to AppController2.communityCount by the static block, so forCommunity only takes ids
     * from 0 to that count minus one.
     */
    private static ResourceLoader[] instances;

    private ResourceLoader(final int communityId) {
        this.matcher = new KeywordMatcher();
        this.communityId = communityId;
        this.buildTable();
        this.buildMatcher();
    }

    /**
     * An entry like "smile :) :-)" gives code "smile" and replacement ":) :-)". It fills codes and
     * replacements in the setting's order, and the returned table is built alongside them.
     */
    private Hashtable buildTable() {
        String s = "";
        final Hashtable<String, String> table = new Hashtable<String, String>();
        final int n = TextUtil.countTokens(s = ConfigManager.getInstance().getCommunityString(this.communityId, "emoticons", ""), ',');
        this.replacements = new String[n];
        this.codes = new String[n];
        for (int i = 0; i < n; ++i) {
            final String token = TextUtil.tokenAt(s, ',', i + 1);
            final String code = token.substring(0, token.indexOf(" "));
            final String substring = token.substring(token.indexOf(" ") + 1);
            table.put(code, substring);
            this.codes[i] = code;
            this.replacements[i] = substring;
        }
        return table;
    }

    public static ResourceLoader forCommunity(final int n) {
        if (ResourceLoader.instances[n] == null) {
            ResourceLoader.instances[n] = new ResourceLoader(n);
        }
        return ResourceLoader.instances[n];
    }

    /**
     * Splits each replacement on spaces and maps every piece to its code: ":) :-)" puts ":)" and
     * then ":-)". Exceptions from put are swallowed, so a key that put rejects is skipped and the
     * rest still load. compact runs once, after every key is in.
     */
    private void buildMatcher() {
        final Vector<String> vector = new Vector<String>();
        for (int length = this.codes.length, i = 0; i < length; ++i) {
            final String s = this.codes[i];
            String s2;
            int index;
            for (String string = this.replacements[i]; string.length() > 0; string = ((index < string.length() - 1) ? string.substring(index + 1) : "")) {
                s2 = string;
                if ((index = s2.indexOf(32)) == -1) {
                    index = s2.length();
                }
                s2 = s2.substring(0, index).trim();
                vector.addElement(s2);
                try {
                    this.matcher.put(s2, s);
                }
                catch (Exception ex) {}
            }
        }
        this.matcher.compact();
        vector.removeAllElements();
    }

    public final boolean isEmoticon(final String s, final int n, final int n2) {
        final KeywordMatcher matcher = this.matcher;
        // The matcher's position is reset before each lookup; any exception in the lookup counts
        // as no match.
        matcher.position = 0;
        try {
            return this.matcher.get(s, n, n2) != null;
        }
        catch (Exception ex) {
            new StringBuffer().append("isEmoticon() failed on text: ").append(s.substring(n, n2)).toString();
            return false;
        }
    }

    public final Image getEmoticonImage(final String s, final int n, final int n2) {
        final KeywordMatcher matcher = this.matcher;
        String value = null;
        matcher.position = 0;
        try {
            // The stored value is the code, which getImage turns into "code.png".
            value = (String) this.matcher.get(s, n, n2);
            if (value != null) {
                return this.getImage(value);
            }
        }
        catch (Exception ex) {
            new StringBuffer().append("isEmoticon() failed on text: ").append(s.substring(n, n2)).toString();
        }
        return null;
    }

    public final String[] getCodes() {
        return this.codes;
    }

    public final String[] getEmoticonNames() {
        // Returns the first text form of each entry, in the same order as getCodes.
        final String[] array = new String[this.replacements.length];
        for (int i = 0; i < this.replacements.length; ++i) {
            if (this.replacements[i].indexOf(" ") == -1) {
                array[i] = this.replacements[i];
            }
            else {
                array[i] = this.replacements[i].substring(0, this.replacements[i].indexOf(" "));
            }
        }
        return array;
    }

    public final Image getImage(final String s) {
        return UiStyle.loadImageAt(this.communityId, s + ".png");
    }

    public static Image getSelectionImage(final boolean b) {
        if (b) {
            return UiStyle.loadImage("C_pic_selected.png", true);
        }
        return UiStyle.loadImage("C_pic.png", true);
    }

    static {
        ResourceLoader.instances = new ResourceLoader[AppController2.communityCount];
    }
}
