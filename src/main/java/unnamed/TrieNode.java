/*
 * Stores values keyed by strings in a character trie, one node per character, with each node's
 * children kept sorted by key. Entries are added with put while children is a Vector; compact then
 * turns every Vector into an Object[] down the tree, and lookup only works on that array form. So
 * the order is all puts, then compact on the root, then lookups; put after compact would fail its
 * cast to Vector. lookup reports progress through the owner's position field.
 */
package unnamed;

import java.util.Vector;

final class TrieNode {
   private char key;
   private Object value;
   private Object children;
   private final KeywordMatcher owner;

   public TrieNode(KeywordMatcher owner, char key) {
      this.owner = owner;
      this.value = null;
      this.children = null;
      this.key = key;
   }

   public final Object put(String path, Object newValue) {
      // Empty path: the value belongs to this node, and the previous value, or null, is returned.
      if (path.length() == 0) {
         Object previous = this.value;
         this.value = newValue;
         return previous;
      } else {
         int index;
         if (this.children == null) {
            this.children = new Vector();
         } else {
            for(index = 0; index < ((Vector)this.children).size(); ++index) {
               if (((TrieNode)((Vector)this.children).elementAt(index)).key == path.charAt(0)) {
                  return ((TrieNode)((Vector)this.children).elementAt(index)).put(path.substring(1, path.length()), newValue);
               }
            }
         }

         // No child for the first character yet: for put("ab", x) on an empty node, nodes for 'a'
         // and then 'b' are created and x lands on 'b'.
         TrieNode child = new TrieNode(this.owner, path.charAt(0));
         boolean inserted = false;

         // keep children sorted by key
         for(index = 0; index < ((Vector)this.children).size(); ++index) {
            // Inserted before the first larger key: with children 'a' and 'c', a new 'b' goes to
            // index 1.
            if (child.key < ((TrieNode)((Vector)this.children).elementAt(index)).key) {
               ((Vector)this.children).insertElementAt(child, index);
               inserted = true;
               break;
            }
         }

         if (!inserted) {
            ((Vector)this.children).insertElementAt(child, ((Vector)this.children).size());
         }

         return child.put(path.substring(1, path.length()), newValue);
      }
   }

   /**
    * Works only after compact(), because it casts children to Object[]. Matches the characters in
    * [start, end) exactly and returns null at the first missing child. When start equals end it
    * returns this node's value. Each matched character adds one to owner.position.
    */
   public final Object lookup(String text, int start, int end) {
      TrieNode node = this;

      Object[] nodes;
      for(nodes = (Object[])this.children; start < end; ++start) {
         if (nodes == null) {
            return null;
         }

         boolean found = false;

         for(int i = 0; i < nodes.length; ++i) {
            if (((TrieNode)nodes[i]).key == text.charAt(start)) {
               // Counted before the walk ends, so a failed lookup still leaves position advanced
               // by the characters it matched.
               this.owner.position++;
               node = (TrieNode)nodes[i];
               nodes = (Object[])node.children;
               found = true;
               break;
            }
         }

         if (!found) {
            return null;
         }
      }

      return node.value;
   }

   public final void compact() {
      // Only a Vector is converted; a node already compacted is left as is, without recursing.
      if (this.children != null && this.children instanceof Vector) {
         int size = ((Vector)this.children).size();
         Object[] array = new Object[size];
         ((Vector)this.children).copyInto(array);
         this.children = null;
         this.children = array;

         for(int i = 0; i < array.length; ++i) {
            ((TrieNode)array[i]).compact();
         }

      }
   }
}
