/*
 * Holds the emoticons of one community, parsed from the comma-separated "emoticons" configuration
 * string, and looks them up in text. Each entry is a code followed by space-separated names, and
 * every name is put into a KeyValueStore mapped to its code. Text ranges are matched against that
 * store to test for an emoticon or to load the image named after the code plus ".png". One
 * instance per community is created lazily and cached in a static array.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Emoticons{
	
	private final int communityId;
	private String[] emoticonNames;
	private String[] emoticonCodes;
	private KeyValueStore trie = new KeyValueStore();
	/**
	 * Indexed by community id, so the id must lie between 0 and communityCount - 1.
	 */
	private static Emoticons[] instances =
		new Emoticons[CommunityController.communityCount];
	
	
	private Emoticons(final int communityId) {
		this.communityId = communityId;
        loadEmoticons();
        this.buildTrie();
	}
	
	/**
	 * An entry "smile :) :-)" gives code "smile" and name string ":) :-)". Every entry needs a
	 * space, because without one indexOf returns -1 and substring throws.
	 */
	private Hashtable loadEmoticons() {

		final Hashtable emoticons = new Hashtable();

        String emoticonsString = ConfigurationManager.getInstance().getCommunityString(communityId, "emoticons", "");

        int count = StringUtil.countTokens(emoticonsString, ',');

        emoticonNames = new String[count];

        emoticonCodes = new String[count];

        for (int i = 0; i < count; ++i) {
            String emoticon = StringUtil.getToken(emoticonsString, ',', i + 1);

            int codeEnd = emoticon.indexOf(" ");

            String code = emoticon.substring(0, codeEnd);

            String emoticonString = emoticon.substring(codeEnd + 1);

            emoticons.put(code, emoticonString);

            emoticonCodes[i] = code;
            emoticonNames[i] = emoticonString;
        }
        
        return emoticons;
    }
	
	public static Emoticons getInstance(final int communityId) {
		if (instances[communityId] == null) {
			instances[communityId] = new Emoticons(communityId);
		}	
		return instances[communityId];
	}
	
	private void buildTrie()
	{
		final Vector emoticonName = new Vector();	
		final int length = emoticonCodes.length;
		String emoticonStr = "";
		String emoticonName2 = "";
	  
		for(int i=0;i<length;i++){
			emoticonStr = emoticonCodes[i];
			emoticonName2 = emoticonNames[i];
			int k = 0;
			int codeEnd = 0;
			// Splits the names on spaces; a name with no following space runs to the end of the
			// string.
			while(emoticonName2.length()>0){
						codeEnd = emoticonName2.indexOf(' ');
						if (codeEnd == -1 ) codeEnd = emoticonName2.length() ;
						String tempStr = emoticonName2.substring(0,codeEnd).trim();
				emoticonName.addElement(tempStr);
				// A failed insert is logged and skipped, so the remaining names still go in.
				try
				{
					trie.put(tempStr,emoticonStr);
				}		 
				catch (Exception e)
				{
					e.printStackTrace();
					DebugScreen.logValue("Inserting an object failed",2);
				}				 
				// Stops when the space was at or past the last character, otherwise continues
				// after it; ":) :-)" yields ":)" and then ":-)".
				emoticonName2 = (codeEnd>=emoticonName2.length()-1) ? "" : emoticonName2.substring(codeEnd+1);
			}
		}	  
		emoticonName.removeAllElements();
	}
	
	public boolean isEmoticon2(final String source, final int from, final int to) {		
		  // Sets lookup mode 0 before matching the range from..to against the stored names; any
		  // exception is logged and reported as no match.
		  this.trie.mode = 0;
		  try{
			  Object o = this.trie.getRange(source, from, to);					
			  if (o != null) {						
				  return true;				  
			  }
			  return false;
		  }catch( Exception e ){	  
			  e.printStackTrace();
				DebugScreen.logValue("isEmoticon() failed on text: "+source.substring(from,to), 2);
		  }
		  return false;
	}
	
	/**
	 * Returns null when the range matches no name or the lookup throws; otherwise the matched code
	 * names the image.
	 */
	public Image getEmoticonIcon(String source, int from, int to){
		Object o = null;
		this.trie.mode = 0;
		try{
			  o = this.trie.getRange(source, from, to);				
			  if(o !=null){
				  String iconName = (String)o;					
				  return loadEmoticonImage(iconName);				  
			  }
			  return null;
		  }catch( Exception e ){	  
			  e.printStackTrace();
			  DebugScreen.logValue("isEmoticon() failed on text: "+source.substring(from,to),2);
			  return null;
		  }
	}
	
	/**
	 * Returns the internal array itself, so changes made by a caller reach this instance.
	 */
	public String[] getCodes() {
		return emoticonCodes;
	}

	/**
	 * Builds a new array holding the first name of each entry, which is the text before its first
	 * space.
	 */
	public String[] getEmoticonNames() {
		final String[] invisCodes = new String[emoticonNames.length];
		for (int i = 0; i < emoticonNames.length; i++) {
			if(emoticonNames[i].indexOf(" ") == -1) {
				invisCodes[i] = emoticonNames[i];
			}
			else {
				invisCodes[i] = emoticonNames[i].substring(0, emoticonNames[i].indexOf(" "));
			}
		}
		return invisCodes;
	}

	public Image loadEmoticonImage(final String emoticonName) {
		return ResourceLoader.loadImageAt(communityId, emoticonName
				+ ".png");
	}
	
	public static Image getPicIcon(final boolean selected) {
		if (selected) {
			return (ResourceLoader.loadImageOptional("C_pic_selected.png", true));
		} else {
			return (ResourceLoader.loadImageOptional("C_pic.png", true));
		}
	}
}
