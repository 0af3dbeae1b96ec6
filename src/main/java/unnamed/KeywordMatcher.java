/*
 * Wraps a trie of string keys and checks arguments before handing put, lookup and compact to the
 * root node.
 */
package unnamed;

public final class KeywordMatcher
{
    private TrieNode root;
    /**
     * ResourceLoader sets this to 0 before each lookup.
     */
    int position;

    public KeywordMatcher() {
        this.position = 0;
        this.root = new TrieNode(this, '\0');
    }

    public final Object put(final String s, final Object obj) {
        if (obj == null || s == null) {
            throw new NullPointerException("Key or Object are null");
        }
        // Returns whatever the root node's put returns for this key.
        return this.root.put(s, obj);
    }

    public final Object get(final String s, final int n, final int i) {
        if (s == null) {
            throw new NullPointerException("Key is null");
        }
        // Accepts only 0 <= first <= last <= s.length(); first == last passes these checks.
        if (n < 0 || i > s.length()) {
            throw new ArrayIndexOutOfBoundsException("Check first/last parameters");
        }
        if (n > i) {
            throw new IllegalArgumentException("first > last");
        }
        return this.root.lookup(s, n, i);
    }

    public final void compact() {
        this.root.compact();
    }
}
