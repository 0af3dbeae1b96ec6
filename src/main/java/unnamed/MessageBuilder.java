/*
 * Builds text request lines for a line-based protocol, with one builder per request type, each
 * returning a StringBuffer. Every builder first stores its community id in currentSlot.
 * createMessage then writes the header: the prefix, a two-letter request code and a rolling
 * sequence number, plus an SI field from slotValues when asked. Fields follow as space-separated
 * TAG=value pairs written by shared helpers, and quoteValue decides when a value needs quotes.
 * Per-community state lives in three parallel arrays sized once from
 * AppController2.communityCount. currentSlot and sequence are shared instance fields, and only
 * buildOrderRequest and buildConditionalOrderRequest are synchronized.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MessageBuilder
{
  /**
   * Number of community slots. A negative community count falls back to one slot, while zero gives
   * empty arrays.
   */
  private int slotCount;

  /**
   * Parallel arrays indexed by community id. slotUsed marks slots that have passed through
   * buildLoginRequest, slotValues holds the value sent as SI and placed in envelopes, and slotKeys
   * holds the SC string made at login.
   */
  private boolean[] slotUsed = null;
  private String[] slotValues = null;
  private String[] slotKeys = null;
  /**
   * Community id of the request being built. createMessage and the envelope builders read it to
   * pick the slot's value.
   */
  private int currentSlot;
  /**
   * Rolling counter written into every header.
   */
  private int sequence = 0;

  private static MessageBuilder instance = null;

  private MessageBuilder ()
  {
    slotCount = AppController2.communityCount;

    if (slotCount < 0)
      slotCount = 1;

    slotUsed = new boolean[slotCount];
    slotValues = new String[slotCount];
    slotKeys = new String[slotCount];
  }

  /**
   * Lazily created shared instance. The slot arrays are sized on the first call, so a later change
   * to communityCount does not resize them.
   */
  public static MessageBuilder getInstance ()
  {
    if (instance == null) {
      instance = new MessageBuilder();
    }

    return instance;
  }

  /**
   * Stores the per-community value that createMessage emits as SI and that buildWrappedRequest and
   * buildVCardRequest place in their envelopes.
   */
  public final void setValue (int communityId, String value)
  {
    slotValues[communityId] = value;
  }

  /**
   * Returns the SC string recorded for this community at login, or null if buildLoginRequest never
   * marked the slot as used.
   */
  public final String getValue (int communityId)
  {
    String result = null;

    if (slotUsed[communityId] == true) {
      result = slotKeys[communityId];
    }

    return result;
  }

  /**
   * Example: with sequence 7, code PO and attachServerId true, the buffer holds WV, then
   * protocolTag, then PO7, then SI= and the quoted slot value. A null slot value leaves a bare SI.
   */
  private StringBuffer createMessage (String messageId, boolean attachServerId)
  {
    StringBuffer output = new StringBuffer(16);

    output.append("WV" + ProtocolStrings.protocolTag);
    output.append(messageId);

    String number = "";

    // sequence numbers wrap around at 1000
    if (sequence == 1000)
      sequence = 0;

    number += sequence++;

    output.append(number);

    if (attachServerId) {
      appendStringField(output, "SI", slotValues[currentSlot]);
    }

    return output;
  }

  /**
   * Writes a space, the tag and '=' with nothing after it; the typed helpers append their value
   * directly behind.
   */
  private static void appendFlag (StringBuffer output, String fieldTag)
  {
    output.append(" ");
    output.append(fieldTag);
    output.append("=");
  }

  /**
   * A null value writes the bare tag with no '='. An empty string writes TAG= with nothing after,
   * because quoteValue turns it into an empty string.
   */
  private static void appendStringField (StringBuffer output, String fieldTag, String value)
  {
    output.append(" ");
    output.append(fieldTag);

    if (value != null) {
      output.append("=");
      output.append(quoteValue(value, false));
    }
  }

  private static void appendBooleanField (StringBuffer output, String fieldTag, boolean flag)
  {
    appendFlag(output, fieldTag);
    output.append(flag ? "T" : "F");
  }

  private static void appendIntField (StringBuffer output, String fieldTag, int number)
  {
    appendFlag(output, fieldTag);
    output.append(number);
  }

  /**
   * A null or empty array leaves TAG= with no value. One element is written without parentheses;
   * two or more become (a,b,c). Elements are quoted with allowParens true, so an element already
   * starting with '(' passes through as a nested list.
   */
  private void appendArrayField (StringBuffer output, String fieldTag, String[] values)
  {
    appendFlag(output, fieldTag);

    if (values == null || values.length == 0)
      return;

    if (values.length == 1) {
      output.append(quoteValue(values[0], true));

      return;
    }

    output.append("(");
    output.append(quoteValue(values[0], true));

    for (int counter = 1; counter < values.length; counter++) {
      output.append(",");
      output.append(quoteValue(values[counter], true));
    }

    output.append(")");
  }

  /**
   * Writes the table as plain (key,value) pairs, with no T/F marker. Values already in
   * parenthesised form pass through unquoted.
   */
  private void appendTableField (StringBuffer output, String fieldTag, Hashtable table)
  {
    appendFlag(output, fieldTag);
    appendTable(output, table, false, false, true);
  }

  /**
   * Same as appendTableField, except each pair is written value first, as (value,key).
   */
  private void appendTableFieldRaw (StringBuffer output, String fieldTag, Hashtable table)
  {
    appendFlag(output, fieldTag);
    appendTable(output, table, false, true, true);
  }

  /**
   * Null and empty values become an empty string. Any space, quote, comma, parenthesis, '=' or '&'
   * forces quoting: each embedded quote is doubled and the whole value is wrapped in quotes. So
   * a"b becomes "a""b" and a b becomes "a b". With allowParens, a leading '(' skips all of this.
   */
  private static String quoteValue (String value, boolean allowParens)
  {
    if (value == null || value.length() == 0)
      return "";


    if (value.charAt(0) == '(' && allowParens) {
      return value;
    }

    boolean requiresQuotes = false;
    String specials = " \",()=&";
    int bound = specials.length();

    for (int counter = 0; counter < bound; counter++) {
      if (value.indexOf(specials.charAt(counter)) > -1) {
        requiresQuotes = true;

        break;
      }
    }

    if (requiresQuotes) {
      // double every embedded quote character
      if (value.indexOf('"') > -1) {
        int startIndex = 0;

        while (startIndex < value.length()) {
          int quoteIndex = value.indexOf('"', startIndex);

          if (quoteIndex == -1) {
            break;
          }

          // Inserts an extra quote in front of the one found. Moving two places on steps past both
          // quotes, so the same quote is not doubled again.
          value = (new StringBuffer()).append(value.substring(0, quoteIndex)).append('"').append(value.substring(quoteIndex)).toString();

          startIndex = quoteIndex + 2;
        }
      }

      value = (new StringBuffer()).append("\"").append(value).append("\"").toString();
    }

    return value;
  }

  /**
   * Writes (pair,pair,...) in the Hashtable's enumeration order, and nothing at all for a null or
   * empty table. Each pair is (key,value), or (value,key) with swapPairs. escapeStrings puts a T
   * or F marker between the two parts, as in (KEY,T,value).
   */
  private void appendTable (StringBuffer output, Hashtable table, boolean escapeStrings, boolean swapPairs, boolean allowParens)
  {
    if (table == null || table.size() == 0)
      return;

    output.append("(");

    Enumeration keys = table.keys();
    boolean isFirstPair = true;

    while (keys.hasMoreElements()) {
      if (isFirstPair) {
        isFirstPair = false;
      } else {
        output.append(",");
      }

      String key = (String) keys.nextElement();
      String rawValue = (String) table.get(key);


      String tmp = null;
      String value = quoteValue(rawValue, allowParens);

      // A CE entry's quoted value is nested as (RV,value) before being written.
      if (key.equals("CE")) {
        value = "(RV," + value + ")";
      }

      output.append("(");
      output.append(swapPairs ? value : key.trim());

      if (key.equals("OS") && value.equals("I")) {
        if (escapeStrings) {
          output.append(",F,");
        } else {
          output.append(",");
        }

        value = "";
      } else {
        if (escapeStrings) {
          output.append(",T,");
        } else {
          output.append(",");
        }
      }

      output.append(swapPairs ? key.trim() : value);
      output.append(")");
    }

    output.append(")");
  }


  /**
   * Marks the slot as used. If a userId is supplied and getUserId is false, it only stores userId
   * as the slot's value and returns null. Otherwise it builds an LR request whose SC string,
   * username#clientId#current time, replaces userId. That string is kept in slotKeys unless
   * getUserId is set or communityId is -1.
   */
  public final StringBuffer buildLoginRequest (int communityId, String username, String password, String clientId, boolean profileEnabled, boolean tcpEnabled, String userId, boolean getUserId)
  {
    currentSlot = communityId;

    // -1 means no community slot; it skips the marking here and the slotKeys store further down.
    if (currentSlot != -1)
      slotUsed[currentSlot] = true;

    if (userId != null && userId.length() > 0 && !getUserId) {
      slotValues[communityId] = userId;
      return null;
    }

    StringBuffer output = createMessage("LR", false);

    // A null or empty username sends UI with an empty value; any other username gets the wv:
    // prefix.
    appendStringField(output, "UI", (username == null || username.length() == 0) ? ("") : ("wv:" + username));

    ConfigManager config = ConfigManager.getInstance();
    String es = config.getString("ClientId", "");

    String locale = TextUtil.languageCode(TextUtil.language);
    String regionTag = TextUtil.countryCode;

    if (es.equals("")) {
      appendStringField(output, "CI", "WV://FOLLOWAP/" + clientId);
    } else {
      // suffixLen is one past the last '/', or 0 when there is none, so it equals the length only
      // when the id ends in '/'.
      int suffixLen = 1 + es.lastIndexOf('/');

      // a client id ending in '/' gets the locale appended
      if (suffixLen == es.length()) {
        // Example: with language en and country US, a configured id ending in '/' gets en-US
        // appended. A country code of one character or less adds only the language.
        String localeTag = (regionTag.length() <= 1) ? ("") : ("-" + regionTag);
        es = es + locale + localeTag;
      }

      appendStringField(output, "CI", es);
    }

    // With profiles the password is written through quoteValue inside the extension block;
    // otherwise it goes through quoteValue as PW.
    if (profileEnabled) {
      output.append(" EB=((http://www.followap.com, ((LT,");
      output.append(quoteValue(password, false));
      output.append("))))");
    } else {
      appendStringField(output, "PW", password);
    }

    userId = username + "#" + clientId + "#" + System.currentTimeMillis();

    appendStringField(output, "SC", userId);

    if (!getUserId && communityId != -1)
      slotKeys[communityId] = userId;

    // This second extension block is added whenever TCP is enabled, independent of the profile
    // block above.
    if (tcpEnabled)
      output.append(" EB=((\"http://www.followap.com\", ((TR,T))))");

    return output;
  }

  public final synchronized StringBuffer buildOrderRequest (int communityId)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("OR", true);

    output.append(" EB=((\"http://www.followap.com\", (MD,SP)))");

    return output;
  }

  /**
   * Returns null when the slot's value is null or empty, so callers must check the result before
   * sending.
   */
  public final synchronized StringBuffer buildConditionalOrderRequest (int communityId, boolean secureConnection)
  {
    currentSlot = communityId;

    // Only built when the slot holds a value

    StringBuffer output = null;

    if (slotValues[currentSlot] != null && slotValues[currentSlot].length() > 0) {
      output = createMessage("OR", true);

      // Without secureConnection the request carries only the header and SI.
      if (secureConnection) {
        output.append(" EB=((\"http://www.followap.com\", (MD,SP)))");
      }
    }

    return output;
  }

  public final StringBuffer buildKeepAliveRequest (int communityId, int interval)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("KA", true);

    // TL carries the interval as a bare decimal number.
    appendIntField(output, "TL", interval);

    return output;
  }

  public final StringBuffer buildCartRequest (int communityId, Hashtable contactMap)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("CP", true);

    appendTableField(output, "CA", contactMap);

    return output;
  }

  public final StringBuffer buildSubscribeRequest (int communityId, String[] userIds, String[] pageIds)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("SB", true);

    // A null userIds omits CL entirely, while a null pageIds still writes an empty PS=.
    if (userIds != null) {
      appendArrayField(output, "CL", userIds);
    }

    appendArrayField(output, "PS", pageIds);

    appendBooleanField(output, "AS", true);

    return output;
  }

  public final StringBuffer buildSendMessageRequest (int communityId, String groupId, boolean prefixed, String content, String[] recipients, String[] addresses, String[] groups, Hashtable roomInfo)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("SM", true);

    appendStringField(output, "SE", groupId);

    appendBooleanField(output, "DE", prefixed);

    appendArrayField(output, "RE", recipients);

    // RI is always written with no value.
    appendArrayField(output, "RI", (String[]) null);

    appendArrayField(output, "RG", groups);

    appendTableFieldRaw(output, "RM", roomInfo);

    StringBuffer message = new StringBuffer("");

    // When room info is present and the community setting privateMessagePrefixEnabled is on
    // (default true), the localized private prefix and a space come before the content in MC.
    if (roomInfo != null) {
      ConfigManager config = ConfigManager.getInstance();

      if (config.getCommunityBoolean(communityId, "privateMessagePrefixEnabled", true) == true) {
        message.append(Strings.getLabel(communityId, Strings.PRIVATE_PREFIX)).append(" ");
      }
    }

    message.append(content);

    appendStringField(output, "MC", message.toString()); // message contents

    return output;
  }

  public final StringBuffer buildGroupPagesRequest (int communityId, String[] contentIds, String[] groupIds, String[] pageIds)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("GP", true);

    if (contentIds != null) {
      appendArrayField(output, "UI", contentIds);
    }

    if (groupIds != null) {
      appendArrayField(output, "CL", groupIds);
    }

    appendArrayField(output, "PS", pageIds);

    return output;
  }

  public final StringBuffer buildMediaRequest (int communityId, String mediaId)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("MD", true);

    appendStringField(output, "MI", mediaId);

    return output;
  }

  public final StringBuffer buildPollRequest (int communityId)
  {
    currentSlot = communityId;

    // A slot with no value yields null instead of a poll request.
    if (slotValues[currentSlot] == null)
      return null;

    return createMessage("PO", true);
  }

  public final StringBuffer buildGetListRequest (int communityId)
  {
    currentSlot = communityId;

    return createMessage("GL", true);
  }

  public final StringBuffer buildSequenceRequest (int communityId, String[] files, boolean autoPlay)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("SQ", true);

    appendArrayField(output, "RF", files);

    appendBooleanField(output, "AR", autoPlay);

    return output;
  }

  public final StringBuffer buildUpdateRequest (int communityId, Hashtable values)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("UP", true);

    appendFlag(output, "UV");
    // Update values use the T/F-marked pair form with allowParens false, so a value starting with
    // '(' is still quoted if it holds special characters.
    appendTable(output, values, true, false, false);

    return output;
  }

  public final StringBuffer buildChangeGroupRequest (int communityId, String archiveId, Hashtable properties, boolean friendly, boolean acknowledge)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("CG", true);

    appendStringField(output, "GI", archiveId);

    appendTableField(output, "GP", properties);

    appendBooleanField(output, "JG", friendly);

    appendBooleanField(output, "SA", acknowledge);

    return output;
  }

  public final StringBuffer buildInviteRequest (int communityId, String targetId, String targetName, String mediaId, String[] addresses, String[] labels, String version)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("IR", true);

    appendStringField(output, "II", targetId);

    appendStringField(output, "IT", targetName);

    appendStringField(output, "GI", mediaId);

    appendArrayField(output, "PS", addresses);

    appendArrayField(output, "RE", labels);

    appendStringField(output, "IR", version);

    return output;
  }

  public final StringBuffer buildUserInfoRequest (int communityId, String alias, boolean startConversation, String senderAddress, String attribute, String attributeValue, String key, String keyValue)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("UI", true);

    appendStringField(output, "II", alias);

    appendBooleanField(output, "AC", startConversation);

    appendStringField(output, "IX", senderAddress);

    // Each single-entry table is written as ((attribute,value)). Hashtable.put throws
    // NullPointerException if the key or value is null.
    Hashtable invocationTable = new Hashtable();
    invocationTable.put(attribute, attributeValue);

    appendTableField(output, "SM", invocationTable);

    Hashtable contextTable = new Hashtable();
    contextTable.put(key, keyValue);

    appendTableField(output, "ON", contextTable);

    return output;
  }

  public final StringBuffer buildSyncRequest (int communityId, Hashtable syncData)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("YS", true);

    // Example: one vector [a,b] and one empty vector give SV=((a,b),()) in enumeration order, and
    // an empty table gives SV=(). An element that is not a Vector throws ClassCastException before
    // anything is written for it, so it is skipped.
    appendFlag(output, "SV");

    Hashtable table = syncData;
    StringBuffer buffer = output;

    // each vector becomes a parenthesised, comma-separated group
    buffer.append("(");

    Enumeration elements = table.elements();

    while (elements.hasMoreElements()) {
      try {
        Vector next = (Vector) elements.nextElement();
        buffer.append("(");

        for (int counter = 0; counter < next.size(); counter++) {
          buffer.append(next.elementAt(counter).toString() + ",");
        }

        if (next.size() > 0)
          buffer.deleteCharAt(buffer.length() - 1);
        buffer.append("),");
      } catch (Exception e) {
      }
    }

    // Drops the comma after the last group. When no group was written, the last character is '('
    // and nothing is removed.
    if (buffer.charAt(buffer.length() - 1) == ',')
      buffer.deleteCharAt(buffer.length() - 1);
    buffer.append(")");

    return output;
  }

  public final StringBuffer buildLinkMessage (int communityId, String userBookName)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("LM", true);

    appendStringField(output, "CL", userBookName);

    appendBooleanField(output, "RL", true);

    return output;
  }

  public final StringBuffer buildGetZoneRequest (int communityId, String[] name, String finderName, boolean usePageName)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("GZ", true);

    // With usePageName, finderName is sent as CL. Otherwise a non-null name array goes out as UI,
    // and a null one leaves only the header.
    if (usePageName) {
      appendStringField(output, "CL", finderName);
    } else {
      if (name != null) {
        appendArrayField(output, "UI", name);
      }
    }

    return output;
  }

  public final StringBuffer buildAuthLoginRequest (int communityId, String typeName, Hashtable nameValuePairs, boolean isStandard)
  {
    currentSlot = communityId;

    // Shares the LM code with buildLinkMessage and buildRegisterRequest; the AN or RN tag and the
    // optional extension block tell them apart.
    StringBuffer output = createMessage("LM", true);

    appendStringField(output, "CL", typeName);

    appendTableFieldRaw(output, "AN", nameValuePairs);

    appendBooleanField(output, "RL", true);

    if (isStandard) {
      output.append(" EB=((\"http://www.followap.com\",((BU,AP))))");
    }

    return output;
  }

  public final StringBuffer buildRegisterRequest (int communityId, String typeName, Hashtable nameValuePairs)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("LM", true);

    appendStringField(output, "CL", typeName);

    appendTableFieldRaw(output, "RN", nameValuePairs);

    appendBooleanField(output, "RL", true);

    return output;
  }

  public final StringBuffer buildGetBadgeRequest (int communityId)
  {
    currentSlot = communityId;

    return createMessage("GB", true);
  }

  public final StringBuffer buildJoinGroupRequest (int communityId, String groupName, String displayName, Hashtable contextInfo)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("JG", true);

    appendStringField(output, "GI", groupName);

    // SN is written by hand: the display name is appended as-is without quoteValue, and a null
    // name leaves the bare SN tag.
    output.append(" ");
    output.append("SN");

    if (displayName != null) {
      output.append("=");
      output.append(displayName);
    }

    appendBooleanField(output, "JR", true);

    appendBooleanField(output, "SA", true);

    if (contextInfo != null) {
      appendTableField(output, "OP", contextInfo);
    }

    return output;
  }

  public final StringBuffer buildLookupRequest (int communityId, String userName)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("LU", true);

    appendStringField(output, "GI", userName);

    return output;
  }

  public final StringBuffer buildBlockRequest (int communityId, String userId)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("BE", true);

    appendStringField(output, "BL", userId);

    // BU is sent as the string T through quoteValue, which leaves it unquoted.
    appendStringField(output, "BU", "T");

    return output;
  }

  public final StringBuffer buildBlockListRequest (int communityId, String[] userIds)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("BE", true);

    appendArrayField(output, "UU", userIds);

    appendStringField(output, "BU", "T");

    return output;
  }

  public final StringBuffer buildReportRequest (int communityId, String abuserId, String[] addresses, boolean generateExchange)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("RP", true);

    appendStringField(output, "UI", abuserId);

    appendArrayField(output, "PS", addresses);

    appendBooleanField(output, "AC", generateExchange);

    return output;
  }

  public final StringBuffer buildGetRoomRequest (int communityId, String advertisingBoothId)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("GR", true);

    appendStringField(output, "GI", advertisingBoothId);

    return output;
  }

  public final StringBuffer buildSearchRequest (int communityId, int countLimit, Hashtable criteriaBundle)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("SR", true);

    // SL is the plain integer limit; the criteria follow as (key,value) pairs under SP.
    appendIntField(output, "SL", countLimit);

    appendTableField(output, "SP", criteriaBundle);

    return output;
  }

  public final StringBuffer buildCallRequest (int communityId, String[] uniqueNames, String[] pageNames, boolean receiverList)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("CA", true);

    if (uniqueNames != null) {
      appendArrayField(output, "CL", uniqueNames);
    }

    appendArrayField(output, "PS", pageNames);

    appendBooleanField(output, "DL", receiverList);

    return output;
  }

  public final StringBuffer buildDeleteAccountRequest (int communityId)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("DA", true);

    appendBooleanField(output, "DL", true);

    return output;
  }


  public final StringBuffer buildGetAccountRequest (int communityId)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("GA", true);

    appendBooleanField(output, "DL", true);

    return output;
  }

  public final StringBuffer buildGetMessageRequest (int communityId, String alias)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("GM", true);

    appendStringField(output, "GI", alias);

    return output;
  }

  public final StringBuffer buildAddMemberRequest (int communityId, String alias, String[] identifiers)
  {
    currentSlot = communityId;

    StringBuffer output = createMessage("AM", true);

    appendStringField(output, "GI", alias);

    appendArrayField(output, "UI", identifiers);

    return output;
  }

  /**
   * Wraps a ready-made message without a header or sequence number; the only state change is
   * currentSlot.
   */
  public final StringBuffer toBuffer (int communityId, String message)
  {
    currentSlot = communityId;
    StringBuffer output = new StringBuffer(message);
    return output;
  }

  /**
   * Assembles an envelope from the ProtocolStrings tag tables. It holds the slot's value, then an
   * id made of 5000 followed by the current time in milliseconds, then the raw contents.
   * StringBuffer writes a null slot value as the text null.
   */
  public final StringBuffer buildWrappedRequest (int communityId, String envelopeContents)
  {
    currentSlot = communityId;

    StringBuffer buffer = new StringBuffer();

    buffer.append(ProtocolStrings.wrapTags[0]);
    buffer.append(slotValues[currentSlot]);
    buffer.append(ProtocolStrings.wrapTags[1]);
    buffer.append("5000" + System.currentTimeMillis());
    buffer.append(ProtocolStrings.wrapTags[2]);
    buffer.append(ProtocolStrings.envelopeTags[0]);
    buffer.append(envelopeContents);
    buffer.append(ProtocolStrings.envelopeTags[1]);
    buffer.append(ProtocolStrings.wrapTags[3]);

    return buffer;
  }

  /**
   * Uses the same envelope as buildWrappedRequest, but the body is a minimal vCard 3.0 whose N
   * line is last;first; built from the "last name" and "first name" entries. A missing entry is
   * written as null.
   */
  public final StringBuffer buildVCardRequest (int communityId, Hashtable nameValuePairs)
  {
    currentSlot = communityId;

    String lastName = (String) nameValuePairs.get("last name");
    String firstName = (String) nameValuePairs.get("first name");
    StringBuffer buffer = new StringBuffer();

    buffer.append(ProtocolStrings.wrapTags[0]);
    buffer.append(slotValues[currentSlot]);
    buffer.append(ProtocolStrings.wrapTags[1]);
    buffer.append("5000" + System.currentTimeMillis());
    buffer.append(ProtocolStrings.wrapTags[2]);
    buffer.append(ProtocolStrings.vcardTags[0]);
    buffer.append(ProtocolStrings.vcardTags[3]);
    buffer.append("BEGIN:vCard\n");
    buffer.append("VERSION:3.0\n");
    buffer.append("N:" + lastName + ";" + firstName + ";");
    buffer.append("\nEND:vCard");
    buffer.append(ProtocolStrings.vcardTags[4]);
    buffer.append(ProtocolStrings.wrapTags[3]);

    return buffer;
  }
}
