/*
 * Builds the text request lines sent for each community session, plus two XML requests. Most
 * public builders first store the community index in `current`, then call beginMessage, which
 * writes the version prefix, a two-letter command, a rolling counter and, when asked, an SI field
 * holding that community's pending value. They then add named fields through the append helpers
 * and return the StringBuffer for the caller to send. One shared instance, from getInstance, keeps
 * arrays indexed by community number plus the `current` and `counter` fields that every call
 * shares. buildEnvelope and buildVCard instead join WvXmlTemplates fragments around the pending
 * value.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the wireless village request
 * messages sent to the server
 */
public final class RequestBuilder {

    /**
     * Instance variables
     */
    private int size;
    /**
     * Index of the community being built for; each public builder sets it before beginMessage
     * reads pending[current], so the assignment has to come first.
     */
    private int current;
    /**
     * Set true by buildLogin for a community; getStored returns the stored value only once this is
     * set.
     */
    private boolean[] flags = null;
    /**
     * Per-community session value written into the SI field; set by setPending or by buildLogin
     * when a server search is given, and cleared by buildOrderStatus.
     */
    private String[] pending = null;
    /**
     * The SC value generated by the last buildLogin for each community.
     */
    private String[] stored = null;
    /**
     * Sequence number shared by all communities; beginMessage keeps it in 0 to 999.
     */
    private int counter = 0;
    /**
     * Created lazily by getInstance.
     */
    private static RequestBuilder instance = null;

    private RequestBuilder() {
        // Arrays are sized once from the community count; a negative count gives one slot, while
        // zero is kept and yields empty arrays.
        size = AppController.communityCount;
        if (size < 0)
            size = 1;
        flags = new boolean[size];
        pending = new String[size];
        stored = new String[size];
    }

    /**
     * Get the single instance
     */
    public static RequestBuilder getInstance() {
        // Created on the first call; every later call returns the same object and its arrays.
        if (instance == null)
            instance = new RequestBuilder();

        return instance;
    }

    /**
     * Set pending session ID for login
     */
    public final void setPending(int serialNumber,
                           String aSessionID) {
        // serialNumber must lie in 0..size-1, or an ArrayIndexOutOfBoundsException is thrown.
        pending[serialNumber] = aSessionID;
    }

    /**
     * Get session id 
     */
    public final String getStored(
        int serialNumber) {
        String r = null;
        // Returns null until buildLogin has run for this index; afterwards it returns a value like
        // "u1#c#" followed by the login time in milliseconds.
        if (flags[serialNumber])
            r = stored[serialNumber];
        return r;
    }

    /**
     * Begin message
     */
    private StringBuffer beginMessage(
        String command,
        boolean includeSessionID) {
        // The capacity of 16 is only a starting size; the buffer grows as fields are appended.
        StringBuffer m = new StringBuffer(16);
        m.append(
            "WV" + WvXmlTemplates.version);
        // The command follows the version prefix directly, then the counter, so command "KA" with
        // counter 7 gives the prefix then "KA7".
        m.append(command);

        /* Check for reset condition */
        if (this.counter == 1000)
            this.counter = 0;
        m.append(this.counter++);

        // Reads pending[current], so current must already be set; when that value is null the line
        // gets a bare " SI" with no '='.
        if (includeSessionID)
            appendValue(m, "SI", pending[current]);
        return m;
    }


    /**
     * Append name
     */
    private static void appendName(StringBuffer m,
                                  String name) {
        // Always writes " name=", even when the caller then appends nothing.
        m.append(' ');
        m.append(name);
        m.append('=');
    }

    /**
     * Append value if not null
     */
    private void appendValue(StringBuffer m,
                                   String name,
                                   String value) {
        m.append(' ');
        m.append(name);
        // A null value leaves only the name; an empty string gives "name=" with nothing after it,
        // since quote returns "".
        if (value != null) {
            m.append('=');
            m.append(quote(value, false));
        }
    }

    /**
     * Append flag
     */
    private void appendFlag(StringBuffer m,
                                  String name,
                                  boolean value) {
        // Booleans are encoded as a single T or F.
        appendName(m, name);
        m.append(value ? 'T' : 'F');
    }

    /**
     * Append number
     */
    private void appendNumber(StringBuffer m,
                                    String name,
                                    int value) {
        appendName(m, name);
        m.append(value);
    }

    /**
     * Append a list if not null of more
     * than zero elements
     */
    private void appendList(StringBuffer m,
                                  String name,
                                  String[] value) {
        appendName(m, name);

        // The name and '=' are already written, so a null or empty list leaves " PS=" with no
        // value.
        if (value == null ||
            value.length == 0)
            return;

        // One element is written bare, more are parenthesised: {"a"} gives " PS=a" and {"a","b c"}
        // gives " PS=(a,\"b c\")".
        if (value.length == 1) {
            m.append(
                quote(value[0], true));
            return;
        }

        m.append('(');
        m.append(
            quote(value[0], true));
        for (int i = 1; i < value.length; ++i) {
            m.append(',');
            m.append(
                quote(value[i], true));
        }
        m.append(')');
    }

    /**
     * Append a map if not null and
     * not empty
     */
    private void appendMap(StringBuffer m,
                                 String name,
                                 Hashtable value) {
        // Entries come out as (key,value); appendMapRaw writes the same entries as (value,key).
        appendName(m, name);
        appendMapEntries(
            m, value, false, false);
    }

    /**
     * Append map entries with values
     * before keys
     */
    private void appendMapRaw(StringBuffer m,
                              String name,
                              Hashtable value) {
        appendName(m, name);
        appendMapEntries(
            m, value, false, true);
    }

    /**
     * Quote string (escape if needed)
     */
    private static String quote(
        String s, boolean l) {
        // Null and empty both become "", so callers never see "null" from this method.
        if (s == null || s.length() == 0)
            return "";
        // When l is true, a value starting with '(' is passed through unchanged as already
        // structured; list and map values use this, plain field values do not.
        if (s.charAt(0) == '(' && l)
            return s;

        boolean quote = false;
        // Any space, double quote, comma, parenthesis, '=' or '&' forces quoting.
        String delimiters = " \",()=&";
        for (int j = 0,
                 c = delimiters.length();
                 j < c; ++j) {
            if (s.indexOf(
                  delimiters.charAt(j)) > -1) {
                quote = true;
                break;
            }
        }

        /* Quote as necessary */
        if (quote) {
            int i;
            // Doubles every embedded double quote: for a"b, i=1 gives a""b, i becomes 3, the next
            // search returns -1, and the result is then wrapped as "a""b".
            if (s.indexOf('\"') > -1) {
                for (i = 0; i < s.length();) {
                    if ((i = s.indexOf('\"', i))
                        == -1) break;
                    s = s.substring(0, i) +
                    '\"' + s.substring(i);
                    i += 2;
                }
            }
            s = "\"" + s + "\"";
        }

        return s;
    }

    /**
     * Append map entries
     */
    private void appendMapEntries(StringBuffer m,
                           Hashtable value,
                           boolean typed,
                           boolean raw) {
        // A null or empty map appends nothing, leaving only the name written by the caller.
        if (value == null ||
            value.size() == 0)
            return;

        boolean first = true;
        m.append('(');
        // Hashtable enumeration order is not defined, so entry order in the output can vary
        // between runs.
        for (Enumeration e = value.keys();
             e.hasMoreElements();) {
            if (first)
                first = false;
            else
                m.append(',');

            String forKey =
                (String)e.nextElement();
            // Values must be Strings, since the cast would otherwise throw ClassCastException;
            // they are quoted with structured values allowed through.
            String forValue = quote(
                    (String)value.get(forKey), true);
            // A CE value is wrapped again, so CE mapped to x becomes (RV,x).
            if (forKey.equals("CE")) {
                forValue = "(RV," + forValue + ")";
            }

            m.append('(');
            // Keys are trimmed but values are not; raw mode swaps which one comes first.
            m.append(raw ? forValue : forKey.trim());
            if (forKey.equals("OS") && forValue.equals("I")) {
                m.append(typed ? ",F," : ",");
                forValue = "";
            } else {
                m.append(typed ? ",T," : ",");
            }

            m.append(raw ? forKey.trim() : forValue);
            m.append(')');
        }
        m.append(')');
    }

    /**
     * Build login message
     */
    public final StringBuffer buildLogin(int serialNumber,
                                   String userID,
                                   String clientID,
                                   String password,
                                   boolean useMD5,
                                   boolean trace,
                                   String serverSearch,
                                   boolean isRetry)
    {
        // current and flags are set before the search check, so getStored works even when this
        // call returns null.
        current = serialNumber;
        flags[current] = true;
        /* Check for pending search */
        if (serverSearch != null &&
            serverSearch.length() > 0 && isRetry==false)
        {
            pending[current] = serverSearch;
            return null;
        }

        /* Format login message */
        StringBuffer m =
            beginMessage("LR", false);
        // A non-empty userID gets the "wv:" prefix; null or empty gives " UI=" with no value.
        appendValue(m, "UI", userID != null && userID.length() != 0 ? "wv:" + userID : "");
        // A non-empty ClientId setting replaces the prefixed clientID argument.
        String clientID1 = Applicationp.getInstance().getString("ClientId", "");
        if (clientID1.equals(""))
       	    appendValue(m, "CI", "WV://CHATVENDOR/"+ clientID);
        else
            appendValue(m, "CI", "" + clientID1);    
        // The password goes either quoted inside an EB extension block or as a plain PW field.
        if (useMD5)
            m.append(" EB=((http://www.chatvendor.example, (" +
                     "(LT," + quote(password, false) + "))))");
        else
            appendValue(m, "PW", password);
        // The SC value joins userID, clientID and the current time with '#'; a null userID is
        // written as "null" by string concatenation.
        String aStored = userID + "#" +
            clientID + "#" +
            System.currentTimeMillis();
        appendValue(m, "SC", aStored);
        stored[serialNumber] = aStored;
        // Tracing adds a second EB block after SC.
        if (trace)
            m.append(" EB=((\"http://" +
                "www.chatvendor.example" + "\", (" +
                "(TR,T))))");
        return m;
    }

    /**
     * Build order completed message
     */
    public final synchronized StringBuffer buildOrderComplete(
        int serialNumber) {
        // Always builds the OR line, unlike buildOrderStatus, which depends on a pending value.
        current = serialNumber;
        StringBuffer m =
            beginMessage("OR", true);
        m.append(
            " EB=((\"http://" +
            "www.chatvendor.example" + "\", " +
            "(MD,SP)))");
        return m;
    }

    /**
     * Build order completed messages
     * if applicable
     */
    public final synchronized StringBuffer buildOrderStatus(
        int serialNumber, boolean orderCompleted) {
        current = serialNumber;
        StringBuffer m = null;
        // Builds only when the pending value is non-empty, then clears it, so a given pending
        // value yields this message at most once.
        if (pending[current] != null &&
            pending[current].length() > 0) {
            m = beginMessage("OR", true);
            if (orderCompleted)
                m.append(
                    " EB=((\"http://" +
                    "www.chatvendor.example" + "\", " +
                    "(MD,SP)))");
            pending[current] = null;
        }
        return m;
    }

    /**
     * Build keep alive message
     */
    public final StringBuffer buildKeepAlive(int serialNumber,
                                       int timeout) {
        current = serialNumber;
        StringBuffer m =
            beginMessage("KA", true);
        // TL is written as a bare number, unquoted.
        appendNumber(m, "TL", timeout);
        return m;
    }

    /**
     * Build checkpoint
     */
    public final StringBuffer buildCheckpoint(int serialNumber,
                                              Hashtable attributes)
    {
        current = serialNumber;
        StringBuffer m =
            beginMessage("CP", true);
        // Attributes become (key,value) pairs under CA.
        appendMap(m, "CA", attributes);
        return m;
    }

    /**
     * Build subscription message
     */
    public final StringBuffer buildSubscribe(int serialNumber,
                                       String[] contacts,
                                       String[] communities,
                                       String[] myStatus,
                                       boolean sync)
    {
        current = serialNumber;
        StringBuffer m =
            beginMessage("SB", true);
        // CL is left out entirely when communities is null, while PS is always written, even
        // empty.
        if (communities != null)
            appendList(m, "CL", communities);
        appendList(m, "PS", myStatus);
        // AS is always T.
        appendFlag(m, "AS", true);
        return m;
    }

    /**
     * Build sending message
     */
    public final StringBuffer buildSendMessage(int serialNumber,
                                        String messageType,
                                        boolean deliveryReceipt,
                                        String message,
                                        String[] publicRecipients,
                                        String[] uniqueRecipients,
                                        String[] groupRecipients,
                                        Hashtable privateMessages)
    {
        current = serialNumber;

        /* Begin message */
        StringBuffer m =
            beginMessage("SM", true);
        appendValue(m, "SE", messageType);
        // DE carries deliveryReceipt as T or F.
        appendFlag(m, "DE",
                   deliveryReceipt);
        appendList(m, "RE", publicRecipients);
        appendList(m, "RI", (String[])null);
        appendList(m, "RG", groupRecipients);
        // Private messages are written value first, as (text,recipient) pairs.
        appendMapRaw(m, "RM", privateMessages);

        /* Add private message prefix */
            String pm = "";
            // The localized prefix is added only when private messages exist and the community
            // setting, true by default, allows it; the message text is then appended as MC.
            if (privateMessages != null &&
                Applicationp.getInstance().getCommunityBoolean(
                serialNumber, "privateMessagePrefixEnabled", true))
                pm = Strings.getString(serialNumber,
                    Strings.privateMessagePrefix) + " ";

            /* Append the public text */
            appendValue(m, "MC", pm + message);
        return m;
    }

    /**
     * Build get profile message
     */
    public final StringBuffer buildGetProfile(int serialNumber,
            String[] usersID,
            String[] communities,
            String[] categories) {
        current = serialNumber;
        StringBuffer m = beginMessage("GP", true);
        // UI and CL are skipped when null; PS is always written.
        if (usersID != null) {
            appendList(m, "UI", usersID);
        }
        if (communities != null) {
            appendList(m, "CL", communities);
        }
        appendList(m, "PS", categories);
        return m;
    }

    /**
     * Build message info request
     */
    public final StringBuffer buildMessageInfo(int serialNumber,
                                         String messageID)
    {
        current = serialNumber;
        StringBuffer m =
            beginMessage("MD", true);
        appendValue(m, "MI", messageID);
        return m;
    }

    /**
     * Build polling message if available
     */
    public final StringBuffer buildPoll(int serialNumber) {
        /* Set current context */
        current = serialNumber;
        // Requires only a non-null pending value, so an empty string still builds PO, unlike
        // buildOrderStatus.
        if (pending[current] != null)
            return
                beginMessage("PO", true);
        else
            return null;
    }

    /**
     * Build get list message
     */
    public final StringBuffer buildGetList(int serialNumber) {
        current = serialNumber;
        return
            beginMessage("GL", true);
    }

    /**
     * Build search request
     */
    public final StringBuffer buildSendQuery(int serialNumber,
                                       String[] selectionCriteria,
                                       boolean returnAppropriateContact) {
        current = serialNumber;
        StringBuffer m =
            beginMessage("SQ", true);
        // RF criteria are written as a list, followed by AR as T or F.
        appendList(m, "RF", selectionCriteria);
        appendFlag(m, "AR",
                   returnAppropriateContact);
        return m;
    }

    /**
     * Build update profile
     */
    public final StringBuffer buildUpdateProfile(int serialNumber, Hashtable updates) {
        current = serialNumber;
        StringBuffer m =
            beginMessage("UP", true);
        // Typed entries under UV look like (NM,T,bob), or (OS,F,) for OS mapped to I.
        appendName(m, "UV");
        appendMapEntries(
            m, updates, true, false);
        return m;
    }

    /**
     * Build create group message
     */
    public final StringBuffer buildCreateGroup( int serialNumber,
                                		 String addressRoot,
                              			 Hashtable profileData,
                                         boolean fake,
                                       	 boolean doJoinMessage) {

        current = serialNumber;
        StringBuffer m = beginMessage("CG", true);
        appendValue(m, "GI", addressRoot);
        appendMap(m, "GP", profileData);
        // JG takes the fake argument and SA takes doJoinMessage.
        appendFlag(m, "JG", fake);
        appendFlag(m, "SA", doJoinMessage);
        return m;
    }

    /**
     * Image request
     */
    public final StringBuffer buildImageRequest(int serialNumber,
                                           String imageID,
                                           String imageType,
                                           String address,
                                           String[] pubAttributes,
                                           String[] priAttributes,
                                           String action) {
        current = serialNumber;

        /* Begin request */
        StringBuffer m =
            beginMessage("IR", true);
        appendValue(m, "II", imageID);
        appendValue(m, "IT", imageType);
        appendValue(m, "GI", address);
        appendList(m, "PS", pubAttributes);
        appendList(m, "RE", priAttributes);
        appendValue(m, "IR", action);
        return m;
    }

    /**
     * Update image
     */
    public final StringBuffer buildUpdateImage(int serialNumber,
                                         String imageID,
                                         boolean setImage,
                                         String mediaType,
                                         String attribute,
                                         String isSubscribed,
                                         String onOffStatus,
                                         String imageData)
    {
        current = serialNumber;

        /* Update image */
        StringBuffer m =
            beginMessage("UI", true);
        appendValue(m, "II", imageID);
        appendFlag(m, "AC", setImage);
        appendValue(m, "IX", mediaType);

        /* Set group image for a group */
        Hashtable groupMediaAttrs = new Hashtable();
        // Each one-entry map gives e.g. SM=((attr,value)); Hashtable.put throws
        // NullPointerException if either key or value is null.
        groupMediaAttrs.put(attribute,
                            isSubscribed);
        appendMap(m, "SM", groupMediaAttrs);

        /* Set off-line message */
        Hashtable offLineAttrs = new Hashtable();
        // Same shape as SM, with onOffStatus as the key and imageData as the value.
        offLineAttrs.put(onOffStatus, imageData);
        appendMap(m, "ON", offLineAttrs);
        return m;
    }

    /**
     * Build server sync message
     */
    public final StringBuffer buildSync(
        int serialNumber,
        Hashtable contactList)
    {
        current = serialNumber;
        StringBuffer m =
            beginMessage("YS", true);
        // SV is followed by one parenthesised group per contact entry inside an outer pair of
        // parentheses.
        appendName(m, "SV");

        /* Each element is a vector of values */
        m.append('(');
        // contactList must be non-null; a Vector [a,1] is written as (a,1), using toString with no
        // quoting.
        for (Enumeration e = contactList.elements();
             e.hasMoreElements();) {
            // An element that is not a Vector fails the cast before anything is appended, and it
            // is skipped.
            try {
                Vector entry =
                    (Vector)e.nextElement();
                m.append('(');
                for (int i = 0; i < entry.size(); ++i)
                    m.append(
                        entry.elementAt(i).toString() + ",");
                m.deleteCharAt(m.length() - 1);
                m.append("),");
            } catch (Exception ex) {
            }
        }
        // Drops the trailing comma; an empty table leaves "(" last, so the result is "()".
        if (m.charAt(m.length() - 1) == ',')
            m.deleteCharAt(m.length() - 1);
        m.append(')');
        return m;
    }

    /**
     * Build search query
     */
    public final StringBuffer buildSearchResults(int serialNumber,
                                           int maxCount,
                                           Hashtable searchCriteria)
    {
        current = serialNumber;
        StringBuffer m =
            beginMessage("SR", true);
        // SL is the result limit as a bare number, then the criteria map under SP.
        appendNumber(m, "SL", maxCount);
        appendMap(m, "SP", searchCriteria);
        return m;
    }

    /**
     * Build list messages
     */
    public final StringBuffer buildListMessages(int serialNumber,
                                          String criteria,
                                          boolean listMessages)
    {
        current = serialNumber;
        StringBuffer m =
            beginMessage("LM", true);
        appendValue(m, "CL", criteria);
        // RL is always T.
        appendFlag(m, "RL", true);
        return m;
    }

    /**
     * Build get zone
     */
    public final StringBuffer buildGetZone(int serialNumber,
                                     String[] contacts,
                                     String boardID,
                                     boolean useServerBoard)
    {
        current = serialNumber;
        StringBuffer m =
            beginMessage("GZ", true);
        // Sends the board ID under CL when useServerBoard is set, else the contact list under UI
        // when it is non-null, else no field.
        if (useServerBoard)
            appendValue(m, "CL", boardID);
        else if (contacts != null)
            appendList(m, "UI", contacts);
        return m;
    }

    /**
     * Build list messages
     */
    public final StringBuffer buildListMessagesAn(
        int serialNumber,
        String recipientContact,
        Hashtable requestData)
    {
        current = serialNumber;
        StringBuffer m =
            beginMessage("LM", true);
        appendValue(m, "CL",
                    recipientContact);
        // Request data is written value first under AN.
        appendMapRaw(m, "AN", requestData);
        appendFlag(m, "RL", true);
        return m;
    }

    /**
     * Build list roster
     */
    public final StringBuffer buildListRoster(
        int serialNumber,
        String recipientContact,
        Hashtable requestData)
    {
        current = serialNumber;
        StringBuffer m =
            beginMessage("LM", true);
        appendValue(m, "CL",
                    recipientContact);
        // Same as buildListMessagesAn but under RN.
        appendMapRaw(m, "RN", requestData);
        appendFlag(m, "RL", true);
        return m;
    }

    /**
     * Build get board request
     */
    public final StringBuffer getBoard(
        int serialNumber)
    {
        current = serialNumber;
        StringBuffer m =
            beginMessage("GB", true);
        return m;
    }

    /**
     * Build join group request
     */
    public final StringBuffer buildJoinGroup(int serialNumber,
                                       String addressRoot,
                                       String password,
                                       Hashtable profileData,
                                       boolean doJoin,
                                       boolean sendConfirmation)
    {
        current = serialNumber;
        StringBuffer m =
            beginMessage("JG", true);
        appendValue(m, "GI", addressRoot);
        // SN is written directly, unquoted, unlike appendValue; a null password leaves a bare "
        // SN".
        m.append(' ');
        m.append("SN");
        if (password != null) {
            m.append('=');
            m.append(password);
        }
        // JR and SA are both written as T.
        appendFlag(m, "JR",
                   true);
        appendFlag(m, "SA",
                   true);
        // OP appears only for a non-null map; an empty map gives " OP=".
        if (profileData != null)
            appendMap(m, "OP", profileData);
        return m;
    }

    /**
     * Build lookup
     */
    public final StringBuffer buildLookup(int serialNumber,
                                    String id) {
        current = serialNumber;
        StringBuffer m =
            beginMessage("LU", true);
        appendValue(m, "GI", id);
        return m;
    }

    /**
     * Build begin event request
     */
    public final StringBuffer buildBeginEvent(int serialNumber,
                                        String bookmark) {
        current = serialNumber;
        StringBuffer m =
            beginMessage("BE", true);
        appendValue(m, "BL",
                    bookmark);
        // BU goes through appendValue, so it reads " BU=T", the same text appendFlag would give.
        appendValue(m, "BU", "T");
        return m;
    }

    /**
     * Build begin event request
     */
    public final StringBuffer buildBeginUsers(int serialNumber,
                                        String[] userIDs) {
        current = serialNumber;
        StringBuffer m =
            beginMessage("BE", true);
        // User IDs are written as a list under UU.
        appendList(m, "UU",
                   userIDs);
        appendValue(m, "BU", "T");
        return m;
    }

    /**
     * Build message reply
     */
    public final StringBuffer buildReply(int serialNumber,
                                   String id,
                                   String[] userAttrib,
                                   boolean heartBeat) {
        current = serialNumber;
        StringBuffer m =
            beginMessage("RP", true);
        appendValue(m, "UI", id);
        appendList(m, "PS",
                   userAttrib);
        appendFlag(m, "AC",
                   heartBeat);
        return m;
    }

    /**
     * Build get record request
     */
    public final StringBuffer buildGetRecord(int serialNumber,
                                       String address) {
        current = serialNumber;
        StringBuffer m =
            beginMessage("GR", true);
        appendValue(m, "GI", address);
        return m;
    }

    /**
     * Build cancel request
     */
    public final StringBuffer buildCancel(int serialNumber,
     										 String[] messageIDs,
                                   			 String[] communities,
                                   			 String[] communicants,
                                   			 boolean sync) {
        current = serialNumber;
        StringBuffer m =
            beginMessage("CA", true);
        // CL is skipped when null; PS is always written and DL takes sync.
        if (communities != null)
            appendList(m, "CL", communities);
        appendList(m, "PS",
                   communicants);
        appendFlag(m, "DL",
        		   sync);
        return m;
    }

    /**
     * Build delete all
     */
    public final StringBuffer buildDeleteAll(int serialNumber,
                                       String[] userIDs,
                                       String[] communicants,
                                       boolean sync)
    {
        current = serialNumber;
        StringBuffer m =
            beginMessage("DA", true);
        // DL is always T.
        appendFlag(m, "DL",
        		   true);
        return m;
    }

    /**
     * Build get all
     */
    public final StringBuffer buildGetAll(int serialNumber,
                                    boolean sync)
    {
        current = serialNumber;
        StringBuffer m =
            beginMessage("GA", true);
        // DL is always T.
        appendFlag(m, "DL", true);
        return m;
    }

    /**
     * Build get media
     */
    public final StringBuffer buildGetMedia(int serialNumber,
                                      String id)
    {
        current = serialNumber;
        StringBuffer m =
            beginMessage("GM", true);
        // The ID is written under GI.
        appendValue(m, "GI",
                    id);
        return m;
    }

    /**
     * Build add member
     */
    public final StringBuffer buildAddMember(int serialNumber,
                                       String id,
                                       String[] userIDs)
    {
        current = serialNumber;
        StringBuffer m =
            beginMessage("AM", true);
        // GI holds the group ID and UI holds the member list.
        appendValue(m, "GI", id);
        appendList(m, "UI", userIDs);
        return m;
    }

    /**
     * Wrap string
     */
    public final StringBuffer wrapString(int serialNumber,
                                           String text) {
        current = serialNumber;
        // Only updates current; new StringBuffer(null) throws NullPointerException.
        return new StringBuffer(text);
    }

    /**
     * Build envelope
     */
    public final StringBuffer buildEnvelope(
            int serialNumber,
            String recipientID) {
        current = serialNumber;
        StringBuffer message =
            new StringBuffer();
        // The pending session value goes between the first two CSP fragments; a null value is
        // appended as the text "null".
        message.append(
            WvXmlTemplates.
            wvCspTemplates[0]);
        message.append(pending[current]);
        message.append(
            WvXmlTemplates.
            wvCspTemplates[1]);
        // The ID is "5000" followed by the current time in milliseconds.
        String fakeSessionId = "5000" +
            System.currentTimeMillis();
        message.append(
            fakeSessionId);
        message.append(
            WvXmlTemplates.
            wvCspTemplates[2]);
        message.append(
            WvXmlTemplates.
            presenceQueryTemplates[0]);
        // recipientID is inserted as is, with no escaping.
        message.append(recipientID);
        message.append(
            WvXmlTemplates.
            presenceQueryTemplates[1]);
        message.append(
            WvXmlTemplates.
            wvCspTemplates[3]);
        return message;
    }

    /**
     * Build a message carrying a vCard
     * with the contact's name
     */
    public final StringBuffer buildVCard(
            int serialNumber,
            Hashtable attributes) {
        current = serialNumber;

        /* Contact's last and first name */
        String lastName = (String)
            attributes.get("last name");
        String firstName = (String)
            attributes.get("first name");

        /* Build vCard */
        StringBuffer message =
            new StringBuffer();
        message.append(
            WvXmlTemplates.
            wvCspTemplates[0]);
        message.append(pending[current]);
        message.append(
            WvXmlTemplates.
            wvCspTemplates[1]);
        String fakeSessionId = "5000" +
            System.currentTimeMillis();
        message.append(
            fakeSessionId);
        message.append(
            WvXmlTemplates.
            wvCspTemplates[2]);
        // Update fragments 0, 3 and 4 surround the vCard text.
        message.append(
            WvXmlTemplates.
            presenceUpdateTemplates[0]);
        message.append(
            WvXmlTemplates.
            presenceUpdateTemplates[3]);
        message.append("BEGIN:vCard\n");
        message.append("VERSION:3.0\n");
        // Writes the N line as last;first;, so Doe and Jane give "N:Doe;Jane;".
        message.append("N:" +
                       lastName + ";" +
                       firstName + ";");
        message.append(
            "\nEND:vCard");
        message.append(
            WvXmlTemplates.
            presenceUpdateTemplates[4]);
        message.append(
            WvXmlTemplates.
            wvCspTemplates[3]);
        return message;
    }

}
