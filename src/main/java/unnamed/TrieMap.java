package unnamed;

/**
 * A map from strings to objects, stored as a tree with one node per character.
 * The lookups need compact() to have been called after the last put.
 */
public class TrieMap
{
   private TrieNode root;
   //Number of nodes stepped through by lookups since the last resetCount()
   public int nodeCount = 0;

   public TrieMap()
   {
      // The root's char is unused; keys start at its children.
      root = new TrieNode(this, (char) 0);
   }

   /**
    * Put a <key> => <value> payload
    * @param key
    * @param Object
    * @return The Object we replaced or null if we didn't
    * @throws NullPointerException if the key or the object is null
    */
   public Object put(String key, Object Object) throws Exception
   {
      if (Object == null || key == null)
      {
         throw new NullPointerException("Key or Object are null");
      }

      return root.put(key, Object);
   }

   /**
    * Looks up the key made of the characters of key from first (inclusive) to last (exclusive)
    * @return The value or null if there is none
    */
   public Object getRange(String key, int first, int last) throws Exception
   {
      if(key == null)
      {
         throw new NullPointerException("Key is null");
      }
      // first is inclusive and last exclusive; first == last looks up the empty key.
      if(first < 0 || last > key.length())
      {
         throw new ArrayIndexOutOfBoundsException("Check first/last parameters");
      }
      if(first > last)
      {
         throw new IllegalArgumentException("first > last");
      }

      return root.getRange(key, first, last);
   }

   public void resetCount()
   {
      nodeCount = 0;
   }

   public int getNodeCount()
   {
      return nodeCount;
   }

   public void compact(){
		root.compact();
   }
   
   /**
    * Looks up the key made of the characters of key from 'from' to the end.
    * If a node without children is reached first, that node's value is returned.
    */
   public Object getFrom(String key, int from)
   {
      if(key == null)
      {
         throw new NullPointerException("Key is null");
      }
      // Any non-empty key is accepted; from at or past its end returns the root value.
      if(from < 0 || key.length() <= 0)
      {
         throw new ArrayIndexOutOfBoundsException("Check first/last parameters");
      }

      return root.getFrom(key, from);
   }


}
