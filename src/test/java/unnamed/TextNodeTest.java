package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Hashtable;

import org.junit.Test;

/** The value tree that server replies are read into: rows become key/value maps, numbers read safely. */
public class TextNodeTest {
    private static TextNode leaf(String value) {
        TextNode node = new TextNode();
        node.setLeafValue(value);
        return node;
    }

    private static TextNode row(String key, String value) {
        TextNode row = new TextNode();
        row.addChild(leaf(key));
        row.addChild(leaf(value));
        return row;
    }

    @Test
    public void rowsBecomeAMapAndLeavesListInOrder() {
        TextNode list = new TextNode();
        list.addChild(row("alice", "Online"));
        list.addChild(row("bob", "Away"));
        list.addChild(leaf("carol"));
        Hashtable map = list.getMap(0, 1);
        assertEquals("Online", map.get("alice"));
        assertEquals("Away", map.get("bob"));
        assertEquals("carol", map.get("carol"));
        assertArrayEquals(new String[] {"alice", "bob", "carol"}, list.getValues());
    }

    @Test
    public void emptyGroupsHaveNoValue() {
        // "()" in a reply: a node with neither a value nor children.
        TextNode alice = new TextNode();
        alice.addChild(leaf("alice"));
        alice.addChild(new TextNode());
        TextNode list = new TextNode();
        list.addChild(alice);
        list.addChild(new TextNode());
        TextNode nested = new TextNode();
        nested.addChild(new TextNode());
        TextNode deep = new TextNode();
        deep.addChild(leaf("bob"));
        deep.addChild(nested);
        list.addChild(deep);
        Hashtable map = list.getMap(0, 1);
        assertEquals("", map.get("alice"));
        assertEquals("", map.get("bob"));
        assertEquals(2, map.size());
        assertFalse(new TextNode().isTrue());
    }

    @Test
    public void numbersThatDoNotParseReadAsMinusOne() {
        assertEquals(200, leaf("200").getInt());
        assertEquals(-1, leaf("OK").getInt());
        assertEquals(-1, new TextNode().getInt());
    }
}
