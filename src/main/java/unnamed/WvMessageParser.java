/*
 * Turns a transaction's batched text replies into Vectors that begin with an Integer result code,
 * and stores one Vector per reply back on the Transaction. record splits the ' & '-joined commands
 * and replies. It pairs each reply with a command by position, or by the number read from each
 * token when the counts differ, and passes the pair, with the command's stored object, to
 * parseResponse. parseResponse handles upload, download, http and XML commands directly. For other
 * replies it builds TextNode fields with parseFields and parseParamValue, then picks a per-message
 * parser from characters 4 and 5 of the reply. The per-message parsers read fields by their
 * two-letter names and copy parts of the command object into their results.
 */
package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class WvMessageParser
{
	/**
	 * parseBlockList cuts a blocked ID at this character when the reply gives no nickname for it;
	 * the part before the first occurrence becomes the nickname.
	 */
	private static char delimiter = (char) 2;
	/**
	 * parseGroupProperties places this character after the group name and after the public flag in
	 * the text it writes into a ChatMessage.
	 */
	private static char valueDelimiter = (char) 4;
	// tags searched in order to locate the presence value
	private static final String[] presenceStartTags = {"<Alias>", "<Qualifier>T</Qualifier>", "<PresenceValue>"};
	/**
	 * Only the first entry is searched for, starting where the last start tag was found, to end
	 * the presence text in parseXmlResponse.
	 */
	private static final String[] presenceEndTags = {"</PresenceValue>", "</Alias>"};

	/**
	 * Takes a text String that represents fields in a Wireless Village
	 * message, starting at the given index.  Converts each entry into a TextNode object.
	 * This TextNode may also contain more TextNode objects, which represents
	 * the split up value of an entry.
	 */
	private Vector parseFields(String reply, int index)
	{
		// Field names are exactly two characters. After the name, '=' means a value follows, a
		// space means an empty value, and end of input hands the position to parseParamValue,
		// which stores an empty leaf. Example "ST=(200,OK) SI=abc": "ST" is read, i moves past '='
		// to 3, the group parse returns 11 (past ')'), and i++ skips the space to 12. "SI" then
		// takes the bare value "abc" up to the end.
		Vector ret = new Vector(5);
		int i = index;
		int repl_length = reply.length();
		// Any exception, for example substring(i, i + 2) when only one character is left, ends the
		// loop quietly; the fields collected so far are still returned.
		try
		{
			while (i < repl_length)
			{
				TextNode f = new TextNode();
				f.setText(reply.substring(i, i + 2));
				i += 2;
				if (i != reply.length())
				{
					char next = reply.charAt(i);
					if (next == '=')
					{
						i++;
						i = parseParamValue(f, reply, i, false);
						// parseParamValue returns the index of the character that ended the value,
						// or the index past ')' or the closing quote, so exactly one separator
						// character is skipped here.
						i++; /* step over space, ) or , */
					}
					else if (next == ' ')
					{
						i++;
						f.setLeafValue("");
					}
					else
					{
						// Only a stack trace is printed. i is not advanced, so the unexpected
						// character becomes the first character of the next two-character name,
						// and the current node is still added with no value set.
						Exception e = new Exception("*** Parse error at " +
							i + " in " + reply);
						e.printStackTrace();
					}
				}
				else
				{
					// Here i equals the length, so parseParamValue takes its empty-input path and
					// the node gets an empty leaf value.
					i = parseParamValue(f, reply, i, false);
				}
				ret.addElement(f);
			}
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	/**
	 * Parses one value starting at i into node and returns the position that follows it. '('
	 * starts a comma-separated group whose items become child nodes, each parsed recursively with
	 * group set. '"' starts a quoted string in which a doubled quote stands for one quote.
	 * Anything else is a bare token. At top level the token ends at the next space. Inside a group
	 * it ends at the first ',' or ')'. Without a terminator it runs to the end of the string.
	 */
	private int parseParamValue(TextNode node, String reply, int i, boolean group)
	{
		try
		{
			int reply_length = reply.length();
			char c;
			// Reaching the end of input exactly gives an empty value rather than an exception.
			if (i >= reply_length)
			{
				node.setLeafValue("");
				return i;
			}
			switch (c = reply.charAt(i))
			{
			case '(':
				i++; /* step over ( */
				// Reads children until the closing ')' or the end of input. Nested groups recurse,
				// so "(a,(b,c))" gives children "a" and a node with children "b" and "c".
				while (i < reply.length() && reply.charAt(i) != ')')
				{
					TextNode tn = new TextNode();
					i = parseParamValue(tn, reply, i, true);
					// A child that ran to the end of input has no closing ')' after it. The method
					// returns at once, and that child is not added to node.
					if (i >= reply_length)
					{
						/* bad reply? */
						return i;
					}
					node.addChild(tn);
					try
					{
						// After a child, i sits on ',' or ')'. Stepping over a comma puts i on the
						// next child; a ')' is left for the loop test to stop on.
						if (reply.charAt(i) == ',')
						{
							i++; /* step over , */
						}
					}
					catch (Throwable exc)
					{
						return i;
					}
				}
				// The returned index points just past ')', so callers see the character that
				// follows the group.
				i++; /* step over ) */
				break;
			case '"':
				i++; /* step over " */
				node.setLeafValue("");
				boolean cont = true;
				while (cont)
				{
					/* constant string param - scan to unquoted " */
					int pos;
					// Finds the next quote. If the next character is also a quote, pos++ keeps one
					// quote in the appended text and the scan continues after the pair. Example:
					// for a""b" the first pass appends a" and resumes at b. The second quote found
					// ends the loop and appends b, so the value is a"b.
					if ((pos = reply.indexOf('"', i)) < reply_length - 1 &&
						reply.charAt(pos + 1) == '"')
					{
						/* skip doubly-quoted " - scan again */
						pos++;
					}
					else
					{
						/* this is the terminating " */
						cont = false;
					}
					// appendValue adds to the value that was started as "" at the opening quote,
					// so doubled-quote segments build up one string.
					node.appendValue(reply.substring(i, pos));
					// After the last pass, i points just past the closing quote.
					i = pos + 1; /* step over terminating " */
				}
				break;
			default:
				// When no terminator is found, the token runs to the end of the reply.
				int new_i = reply_length;
				if (group)
				{
					// Inside a group the token ends at whichever of ',' and ')' comes first.
					// Example: from "x,y)", the comma at 1 wins over ')' at 3.
					int rb = reply.indexOf(',', i);
					int repb = reply.indexOf(')', i);
					if (rb != -1)
					{
						new_i = rb;
					}
					if (repb != -1 && repb < new_i)
					{
						new_i = repb;
					}
				}
				else
				{
					int eb;
					// Outside a group only a space ends the token, so commas and parentheses
					// inside a bare top-level value stay part of it.
					if ((eb = reply.indexOf(' ', i)) != -1)
					{
						new_i = eb;
					}
				}
				String value = reply.substring(i, new_i);
				node.setLeafValue(value);
				i = new_i;
				break;
			}
		}
		catch (Exception e)
		{
			// The error is logged and i is returned as it stood when the exception was thrown, so
			// the caller carries on from there.
			DebugScreen.logValue("Parser.parseParamValue[" + i + "," + reply.length() + "] " + e, 4);
		}
		return i;
	}

	/**
	 * Reads the text from index 6 up to the first space and parses it as an int. Example: a token
	 * "ABCDEF42 X=1" gives 42. A token with no space, or with non-digits in that range, throws
	 * from substring or parseInt.
	 */
	private static int parseTransactionId(String tid)
	{
		String tidNoCode = tid.substring(6, tid.indexOf(" "));
		return Integer.parseInt(tidNoCode);
	}

	// Command should look something like this:
	// <response code> <transaction-ID> <encoding> <param-list>
	// param-list fields are separated by ' '
	// "XXXX & YYYY ..."
	// Characters 4-6 of each reply select its parser.
	//
	public final void record(Transaction trans)
	{
		// The message holds the commands joined by " & ", the label holds the raw reply text, and
		// the count says how many commands were joined.
		String command = trans.getMessage();
		String rawReply = trans.getLabel();
		int cmdCount = trans.getCount();

		/* split command */
		int cmdIndex = 0;
		// Splits the command string into exactly count tokens, and the last token takes the rest.
		// Example: "A & B & C" with count 3 gives "A", "B", "C", and cmdIndex jumps 3 characters
		// past each separator. The string must contain at least count - 1 separators, or indexOf
		// returns -1 and substring throws.
		String[] commandTokens = new String[cmdCount];
		for (int i = 0; i < commandTokens.length; i++)
		{
			if (i == commandTokens.length - 1)
			{
				commandTokens[i] = command.substring(cmdIndex);
			}
			else
			{
				int ampIndex = command.indexOf(" & ", cmdIndex);
				commandTokens[i] = command.substring(cmdIndex, ampIndex);
				cmdIndex = ampIndex + 3;
			}
		}

		/* split command reply */
		int repIndex = 0;
		String[] replyTokens;
		// A null reply yields no tokens, so the pairing loop below does nothing and only the
		// label, timestamp and dirty flag are updated.
		if (rawReply == null)
		{
			replyTokens = new String[0];
		}
		else
		{
			// Counts the separators that are followed by "WV" and the protocol tag, plus one for
			// the final failed search. A plain " & " inside a reply's text therefore does not
			// split it. The first search starts at index 1, so a reply that begins with the
			// separator is not split there.
			int replyCount = 0;
			while (repIndex != -1)
			{
				repIndex = rawReply.indexOf(" & WV" + ProtocolStrings.protocolTag,
					repIndex + 1);
				replyCount++;
			}
			replyTokens = new String[replyCount];
			repIndex = 0;
			for (int i = 0; i < replyTokens.length; i++)
			{
				if (i == replyTokens.length - 1)
				{
					replyTokens[i] = rawReply.substring(repIndex);
				}
				else
				{
					// repIndex = ampIndex + 3 lands on the "WV" that starts the next reply.
					int ampIndex = rawReply.indexOf(
						" & WV" + ProtocolStrings.protocolTag, repIndex);
					replyTokens[i] = rawReply.substring(repIndex, ampIndex);
					repIndex = ampIndex + 3;
				}
			}
		}
		// The transaction status is passed to every parser as resCode. Some parsers use it as the
		// key for community settings, others for status text.
		int transResCode = trans.getStatus();
		int groupCount = replyTokens.length;
		int groupSize = 0;
		int commandIndex = 0;
		int replyIndex = 0;

		// Zero means there is one reply per command, so pairs are matched by index. Any other
		// difference, more or fewer replies, uses the transaction-ID matching below.
		groupSize = groupCount - commandTokens.length;
		for (int i = 0; i < replyTokens.length; i++)
		{
			if (groupSize == 0)
			{ // we have received what we ask for.
				// match a command token to each reply token
				Object cmdObj = trans.getObject(i);
				// The result is stored at the reply's index, and the command object is cleared so
				// it cannot be handed to a later reply.
				Vector g = parseResponse(commandTokens[i], replyTokens[i],
										 cmdObj,
										 transResCode);
				trans.setVector(g, i);
				trans.setObject(null, i);
			}
			else // difference in group size
			{
				/* we didn't get back as many responses
				 * as requests so try to match them by transaction id
				 */
				if (commandIndex >= commandTokens.length ||
					parseTransactionId(commandTokens[commandIndex]) !=
					parseTransactionId(replyTokens[replyIndex]))
				{

					/* command token might not be present yet (server error) */
					trans.addId(-1);
					// An unmatched reply is parsed with an empty command and no command object,
					// and addId is called with -1. replyIndex moves on but commandIndex does not,
					// so the next reply is compared with the same command. Example: commands with
					// IDs 5 and 6 and replies 5, 9, 6: reply 5 pairs with command 5, reply 9 is
					// parsed unpaired, and reply 6 pairs with command 6.
					Vector g = parseResponse("", replyTokens[replyIndex], null,
											 transResCode);
					trans.setVector(g, replyIndex);
					replyIndex++;
				}
				else
				{
					/* ids match - do it */
					Object cmdObj = trans.getObject(commandIndex);
					// When the IDs match, both indexes advance together. Commands left over after
					// the last reply keep their objects.
					Vector g = parseResponse(commandTokens[commandIndex],
											 replyTokens[replyIndex],
											 cmdObj,
											 transResCode);
					trans.setVector(g, replyIndex);
					trans.setObject(null, commandIndex);
					commandIndex++;
					replyIndex++;
				}
			}
		}
		// The raw reply is dropped once every token has been parsed, and the timestamp records
		// when parsing finished.
		trans.setLabel(null);
		trans.setTimestamp(System.currentTimeMillis());

		// More replies than commands marks the transaction dirty.
		if (commandTokens.length < replyTokens.length)
		{
			trans.setDirty(true);
		}
		else
		{
			trans.setDirty(false);
		}
	}

	/**
	 * The checks run in a fixed order. A null reply gives null. "upload" and "download" build
	 * fixed results without reading the reply. Short replies are handled next, then commands
	 * starting with "http", then XML commands. Only then is the reply parsed into fields and
	 * dispatched on its two-letter method code. An unknown code leaves the result null.
	 */
	private Vector parseResponse(String cmd, String reply, 
								 Object cmdObj,
								 int resCode)
	{
		if (reply == null)
		{
			return null;
		}
		Vector retval = null;
		if (cmd != null && cmd.equals("upload"))
		{
			retval = new Vector();
			// Upload result: 51, then 37 when the reply text is exactly "200" or "201" and 8
			// otherwise, then the raw reply, then every element of the command's Object[].
			retval.addElement(new Integer(51));
			if (reply.equals("201") || reply.equals("200"))
			{
				retval.addElement(new Integer(37));
			}
			else
			{
				retval.addElement(new Integer(8));
			}
			retval.addElement(reply);
			if (cmdObj != null)
			{
				Object[] objects = (Object[]) cmdObj;
				for (int i = 0; i < objects.length; i++)
				{
					retval.addElement(objects[i]);
				}
			}
			return retval;
		}
		else if (cmd != null && cmd.equals("download"))
		{
			retval = new Vector();
			// Download result: 52 and 37, then the command objects. The reply text is not
			// examined.
			retval.addElement(new Integer(52));
			retval.addElement(new Integer(37));
			if (cmdObj != null)
			{
				Object[] objects = (Object[]) cmdObj;
				for (int i = 0; i < objects.length; i++)
				{
					retval.addElement(objects[i]);
				}
			}
			return retval;
		}
		// Seven characters are needed to reach past the two-letter method code. A short but
		// non-empty reply gives null.
		if (reply.length() < 7)
		{
			//is there something wrong with the connection - we got an empty response
			if (reply.length() != 0)
			{
				return null;
			}
			if (cmd != null && cmd.length() != 0)
			{
				// For an empty reply, a command whose characters 4 and 5 are "PO" gets null.
				if (cmd.substring(4, 6).equals("PO")) //ignore response for polling to receive messages
				{
					return null;
				}
				//https connection failure generate an error message
				String tmp = Strings.getText(resCode, Strings.STATUS_TEXT_ID);
				// For other non-empty commands, the empty reply is replaced by a built reply whose
				// method code is "DI", so it goes through parseDisconnect. The status text looked
				// up for resCode becomes the second item of its ST group, which parseDisconnect
				// reports as the error.
				reply = "WV12DI0 ST=(601,\"" + tmp +
					"\") EB=(http://www.imvendor.example,(ER,5031))";
			}
		}
		// From here cmd must be non-null. The http result is 35, the command object cast to
		// Integer, and then either the file status text for resCode, when the reply contains
		// "WV12DI" as the built reply above does, or the raw reply.
		if (cmd.startsWith("http"))
		{
			Vector retval_ = new Vector();

			retval_.addElement(new Integer(35));
			retval_.addElement((Integer) cmdObj);
			if (reply.indexOf("WV12DI") != -1)
				retval_.addElement(Strings.getText(resCode, Strings.FILE_TEXT_ID));
			else
				retval_.addElement(reply);
			return retval_;
		}
		// A command containing the configured request marker, "WV-CSP-Message" by default, has an
		// XML reply, which is handled by string search rather than by the field parser.
		if (cmd.indexOf(ConfigManager.getInstance().getString(
			"XMLRequestIdent", "WV-CSP-Message")) != -1)
		{
			return parseXmlResponse(cmd, reply, cmdObj);
		}

		// Fields start after the first space at or after index 6. If there is no space, indexOf
		// gives -1 and parsing starts at index 0.
		String replyMethod = reply.substring(4, 6);
		int firstFieldIndex = reply.indexOf(' ', 6) + 1;
		// reply limit
		String limitStr;
		// The limit is parserBufferSize shifted left by 10, which is parserBufferSize times 1024
		// characters. A value of 8 allows 8192. Longer replies are cut to that length and logged
		// before parsing.
		if (reply.length() > ProtocolStrings.parserBufferSize << 10)
		{
			DebugScreen.logValue("response was cut [" + reply.length() + "] !!!", 4);
			limitStr = reply.substring(0, ProtocolStrings.parserBufferSize << 10);
		}
		else
		{
			limitStr = reply;
		}

		Vector fields = parseFields(limitStr, firstFieldIndex);
		DebugScreen.logValue("Parser parse message:" + replyMethod, 4);
		// Each branch calls one parser. Each parser shown here puts its Integer code first. Two
		// branches add the first command object: LG inserts it at index 1, which moves the group
		// names to index 2, and BG appends it after the block table. QS gives an empty Vector.
		if (replyMethod.equals("RL"))
		{
			retval = parseLoginResponse(fields, cmdObj);
		}
		else if (replyMethod.equals("AK"))
		{
			retval = parseKeepAlive(fields, cmdObj);
		}
		else if (replyMethod.equals("ST"))
		{
			retval = parseTransactionResult(cmd, fields, cmdObj);
		}
		else if (replyMethod.equals("DI"))
		{
			retval = parseDisconnect(fields, cmdObj);
		}
		else if (replyMethod.equals("MS"))
		{
			retval = parseMessageResponse(fields, cmdObj);
		}
		else if (replyMethod.equals("LG"))
		{
			retval = parseGroupList(fields);
			retval.insertElementAt(((Object[]) cmdObj)[0], 1);
		}
		else if (replyMethod.equals("NM"))
		{
			retval = parseIncomingMessage(fields,resCode);
		}
		else if (replyMethod.equals("PG"))
		{
			retval = parsePresenceList(fields, cmdObj);
		}
		else if (replyMethod.equals("QS"))
		{
			retval = new Vector();
		}
		else if (replyMethod.equals("PN"))
		{
			retval = parsePresenceNotify(fields,resCode);
		}
		else if (replyMethod.equals("IU"))
		{
			retval = parseUserInfo(fields);
		}
		else if (replyMethod.equals("RI"))
		{
			retval = parseContactInfo(fields);
		}
		else if (replyMethod.equals("ML"))
		{
			retval = parseMultiLogin(fields, cmdObj,resCode);
		}
		else if (replyMethod.equals("WG"))
		{
			retval = parseWatchList(fields);
		}
		else if (replyMethod.equals("BG"))
		{
			retval = parseBlockList(fields);
			retval.addElement(((Object[]) cmdObj)[0]);
		}
		else if (replyMethod.equals("GJ"))
		{
			retval = parseGroupJoin(fields, cmdObj);
		}
		else if (replyMethod.equals("UL"))
		{
			retval = parseGroupInfo(fields, cmdObj);
		}
		else if (replyMethod.equals("GG"))
		{
			retval = parseLookupList(fields);
		}
		else if (replyMethod.equals("PR"))
		{
			retval = parseUserIdResult(fields);
		}
		else if (replyMethod.equals("RG"))
		{
			retval = parseGroupProperties(fields, cmdObj);
		}
		else if (replyMethod.equals("RS"))
		{
			retval = parseFileTransferResult(fields, cmdObj);
		}
		else if (replyMethod.equals("MX"))
		{
			retval = parseIncomingMessage(fields,resCode);
			Vector aux;
			if (retval.elementAt(1) instanceof Vector &&
				((Vector) retval.elementAt(1)).elementAt(1) instanceof
				ChatMessage)
			{
				aux = (Vector) retval.elementAt(1);
				aux.setElementAt(((ChatMessage) aux.elementAt(1)), 1);
				retval.setElementAt(aux, 1);
			}
		}
		else if (replyMethod.equals("AG"))
		{
			retval = parseDataAttributes(fields);
		}
		else if (replyMethod.equals("PC"))
		{
			retval = parseAccessPolicy(fields, cmdObj);
		}
		else if (replyMethod.equals("SY"))
		{
			retval = parseSearchList(fields);
		}
		else if (replyMethod.equals("RS"))
		{
			retval = parseFileTransferInfo(fields, cmdObj);
		}
		else if (replyMethod.equals("ZG"))
		{
			//upload status
			retval = parseUploadStatus(fields, cmdObj);
		}
		return retval;
	}
	
	/**
	 * The ST status is the first child of a group or the plain value. Each UP item with at least
	 * two children maps its first child, with the wv prefix stripped, to the getValues() of its
	 * second child; a repeated user keeps the last entry. The result is 59, the command object as
	 * a String, and the table, but only when the status is exactly "200". Otherwise it is an empty
	 * Vector.
	 */
	private static Vector parseUploadStatus(Vector fields, Object cmdObj)
	{
		Vector retval = new Vector();
		String status = "";
		String key =null;
		if(cmdObj!=null)
		{
			key = (String) cmdObj;
		}
		Hashtable indiStatusesTable = new Hashtable();
		
		for (Enumeration it = fields.elements(); it.hasMoreElements();)
		{
			TextNode n = (TextNode) it.nextElement();
			if (n.getText().equals("ST"))
			{
				if(n.hasChildren())
				{
					Vector stValues = n.getChildren();
                    if(stValues!=null && !stValues.isEmpty())
                    {
                    	status = ((TextNode)stValues.elementAt(0)).getValue();
                        //other status values are not handled
		                if (stValues.size() > 1)
		                {
		                }
                    }
				}
				else
				{
					status = n.getValue();
				}
			}
			if (n.getText().equals("UP"))
	        {
				Vector uploadValues = n.getChildren();
                // iterate other upload values
                if(uploadValues!=null)
                {
	                for (Enumeration valuesEnum = uploadValues.elements(); 
	                													valuesEnum.hasMoreElements();)
					{
	                	TextNode value = (TextNode) valuesEnum.nextElement();
						if(value.hasChildren())
						{
							Vector attributeItems = value.getChildren();
							String user = ((TextNode)attributeItems.elementAt(0)).getValue();
                            user = ProtocolHandler.stripWvPrefix(user);
			                if(attributeItems.size()>1)
	                        {
	                            String [] attachment = ((TextNode)attributeItems.elementAt(1)).getValues();
	                            indiStatusesTable.put(user, attachment);
	                        }
						}
					}
                }
	        }	
		}
		
		if("200".equals(status))
		{
			retval.addElement(new Integer(59));
			retval.addElement(key);
			retval.addElement(indiStatusesTable);
		}
		
		return retval;
	}
	
	/**
	 * SD, SF, CF, SX and SR fill the description, size, content flag, expiry and resource IDs, and
	 * a later field of the same name overwrites an earlier one. Missing numbers stay -1 and
	 * missing text stays null. The command object must be an Object[] with an Integer at index 0.
	 * Type 2 also passes on elements 1 and 2.
	 */
	private static Vector parseFileTransferInfo(Vector fields, Object cmdObj)
	{
		Vector retval = new Vector();
		Enumeration iterator = fields.elements();
		String description = null;
        int sizeFile = -1;
		boolean isContent = false;
        int expire = -1;
		String [] sResourcesIds = null;
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("SD"))
			{
				description = tn.getValue();
			}
            else if (tn.getText().equals("SF"))
            {
                sizeFile = tn.getInt();
            }
			else if(tn.getText().equals("CF"))
			{
				isContent = tn.isTrue();
			}
            else if(tn.getText().equals("SX"))
            {
                expire = tn.getInt();
            }
            else if (tn.getText().equals("SR"))
			{
				sResourcesIds = tn.getValues();
			}
		}
		retval.addElement(new Integer(25));
		Object[] objs = (Object[]) cmdObj;
		retval.addElement((Integer)objs[0]);
		retval.addElement(sResourcesIds);
		retval.addElement(new Integer(expire));
		retval.addElement(new Boolean(isContent));
		retval.addElement(new Integer(sizeFile));
		retval.addElement(description);
		int fileTransType = ((Integer)objs[0]).intValue();
		if(fileTransType == 2)
		{
			retval.addElement(objs[1]);
            retval.addElement(objs[2]);
		}
		return retval;
	}


	/**
	 * The welcome text and encoded version come from elements 0 and 1 of the command object, and
	 * an EB field can replace the welcome text. Example: EB=((u,((k,Hello)))) gives children [c0],
	 * c0's children [u, d1], d1's children [e0], and e0's children [k, Hello]. The welcome text
	 * becomes "Hello". The empty checks guard only against zero children.
	 */
	private static Vector parseLoginResponse(Vector fields, Object cmdObj)
	{
		DebugScreen.logValue("TransManager LoginResponse", 4);
		Vector retval = new Vector();
		String sessionID = "";
		String rcsVersionEncoded = "";
		String welcomeString = "";
		if (cmdObj != null)
		{
			Object[] objs = (Object[]) cmdObj;
			welcomeString = (String) objs[0];
			rcsVersionEncoded = (String) objs[1];
		}
		for (Enumeration iterator = fields.elements(); iterator.hasMoreElements();)
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("SI"))
			{
				sessionID = tn.getValue();
			}
			else if (tn.getText().equals("EB") && tn.hasChildren())//login response extra info
			{
				Vector elements = tn.getChildren();
                if (elements != null && !elements.isEmpty())
                {
                    elements = ((TextNode) elements.elementAt(0)).getChildren();
                    if (elements != null && !elements.isEmpty())
                    {
                        elements = ((TextNode) elements.elementAt(1)).getChildren();
                        if(elements != null && !elements.isEmpty())
                        {   
                        	elements = ((TextNode) elements.elementAt(0)).getChildren();
                        	if(elements != null && !elements.isEmpty())
                        	{
                        		welcomeString = ((TextNode) elements.elementAt(1)).getValue();
                        	}
                        }
                    }
                }
			}
		}
		DebugScreen.logValue("session Id is " + sessionID, 4);
		// Layout: 0, session ID, welcome text, version, then command object elements from index 2
		// on. An absent SI leaves the session ID as "".
		retval.addElement(new Integer(0));
		retval.addElement(sessionID);
		retval.addElement(welcomeString);
		retval.addElement(rcsVersionEncoded);
		if (cmdObj != null)
		{
			// the sync flag, the contact lists and the status of the login request follow
			Object[] objs = (Object[]) cmdObj;
			for (int i = 2; i < objs.length; i++)
			{
				retval.addElement(objs[i]);
			}
		}
		return retval;
	}

	/**
	 * The last KA field gives the interval, or null if none is present. A non-null element 1 of
	 * the command object is appended as the retry interval, so the result has two or three
	 * elements.
	 */
	private static Vector parseKeepAlive(Vector fields, Object cmdObj)
	{
		Vector retval = new Vector();
		Enumeration iterator = fields.elements();
		String interval = null;
		String retryInterval = null;
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("KA"))
			{
				interval = tn.getValue();
			}
		}
		
		Object [] cmdArray = null;
		if(cmdObj != null)
		{
			cmdArray =(Object []) cmdObj;
			if(cmdArray[1] != null)
				retryInterval = (String) cmdArray[1];
		}
		retval.addElement(new Integer(1));
		retval.addElement(interval);
		if(retryInterval!=null)
			retval.addElement(retryInterval);
		return retval;
	}

	/**
	 * The command type comes from characters 4 and 5 of the command, not the reply. ST gives the
	 * result code and an optional description. EB's second child's second child gives an error
	 * code, and its third child's second child gives extra text. A non-empty EB code replaces the
	 * code used for branching, so "200" plus an EB code is treated as a failure. Example:
	 * ST=(503,Busy) EB=(h,(ER,5031),(L,x)) gives code 503, type 5031, extra "x".
	 */
	private Vector parseTransactionResult(String cmd, Vector fields,
										  Object cmdObj)
	{
		Vector retval = new Vector();
		Enumeration iterator = fields.elements();
		String resultCode = "";
		String resultType = "";
		String resultDesc = "";
		
		String cmType = cmd;
		cmType = cmType.substring(4, 6);
		String clErrorDesc = "";
		String clExtraInfo = "";
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("ST"))
			{
				if(tn.hasChildren())
				{
					Vector stValues = tn.getChildren();
                    if(stValues!=null && !stValues.isEmpty())
                    {
                    	resultCode = ((TextNode)stValues.elementAt(0)).getValue();
                        resultType = resultCode;
		                if (stValues.size() > 1)
		                {
		                    resultDesc = ((TextNode) stValues.elementAt(1)).getValue();
		                }
                    }
				}
				else
				{
					resultCode = tn.getValue();
		            resultType = resultCode;
				}
			}
			if(tn.getText().equals("EB") && tn.hasChildren())
            {
                Vector elements = tn.getChildren();
                if(elements!=null && ! elements.isEmpty())
                {
                    Vector descElements = ((TextNode)elements.elementAt(1)).getChildren();
                    String errDesc = ((TextNode) descElements.elementAt(1)).getValue();
                    if(errDesc != null)
                    	clErrorDesc = errDesc;
                    // iterate others
                    if(elements.size()>2)
                    {
                        Vector extraElements = ((TextNode)elements.elementAt(2)).getChildren();
                        if(extraElements.size()>=2)
                        {
	                        clExtraInfo = ((TextNode) extraElements.elementAt(1)).getValue();
                        }
                    }
                }
            }
		}
		if(clErrorDesc!=null && clErrorDesc.length()>0)
        {
			resultType = clErrorDesc;
        }
		// Success results depend on the command type. UP passes the command object; CL reorders
		// the command's Vector to language, extra text, suggestion flag; CG, DL, BE, GP, OR and IR
		// copy chosen command-object elements under their own codes. Other types give 37, the type
		// and the first command object if there is one.
		if (resultType.equals("200")) // successful command response
		{
			if (cmType.equals("UP")) // update attributes
			{

				retval.addElement(new Integer(2));
				retval.addElement(cmdObj);
			}
			else if(cmType.equals("CL"))//change language 
			{
				// The command object here is a Vector of a String, a Boolean and a String. The
				// result lists the two Strings before the Boolean.
				Vector vv=(Vector)cmdObj;
	            String altLang = (String)vv.elementAt(0);
	            boolean isSugs = ((Boolean)vv.elementAt(1)).booleanValue();
	            String clExtra = (String)vv.elementAt(2);
				retval.addElement(new Integer(3));
	            retval.addElement(altLang);
				retval.addElement(clExtra);
	            retval.addElement(new Boolean(isSugs));
			}
			else if (cmType.equals("CG")) // create group successful
			{
				retval.addElement(new Integer(4));
				Object[] objects = (Object[]) cmdObj;
				retval.addElement((String) objects[0]);
				retval.addElement((String) objects[1]);
			}
			else if (cmType.equals("DL")) // delete contact list command
				// response
			{
				retval.addElement(new Integer(5));
				retval.addElement((String) cmdObj);
			}
			else if (cmType.equals("YS"))//HideFromContactList support
			{
				// When the command object is not an Object[], or is empty, the exception is
				// ignored and the result is just 33 and true.
				retval.addElement(new Integer(33));
				retval.addElement(new Boolean(true));
				if (cmdObj != null)
				{
					try
					{
						retval.addElement(((Object[]) cmdObj)[0]);//filePointer
					}
					catch (Exception e)
					{
						//ignore
					}
				}
			}
			else if (cmType.equals("BE")) // adding block user command
				// response
			{
				// Element 0 selects the result. Method 8 gives 39, element 1, the number of
				// remaining elements and those elements. Example: 5 elements give cNum 3 and
				// elements 2 to 4. Method 7 gives 44, elements 1 and 2, and element 3 if present.
				// Any other method leaves the result empty.
				Object[] objects = (Object[]) cmdObj;
				int method = ((Integer) objects[0]).intValue();
				if (method == 8)
				{
					retval.addElement(new Integer(39));
					retval.addElement(objects[1]);
					int cNum = objects.length - 2;
					retval.addElement(new Integer(cNum));
					for (int c = 0; c < cNum; c++)
					{
						retval.addElement(objects[c + 2]);
					}
				}
				else if (method == 7)
				{
					retval.addElement(new Integer(44));
					retval.addElement(objects[1]);
					retval.addElement(objects[2]);
					if (objects.length > 3)
					{
						retval.addElement(objects[3]);
					}
				}
			}
			else if (cmType.equals("GP")) // searching extend response
            {
                // Only method 13 produces output (40, elements 2 and 3); otherwise the result is
                // an empty Vector.
                Object[] objects = (Object[]) cmdObj;
                int method = ((Integer) objects[0]).intValue();
                if (method == 13)
                {
                    retval.addElement(new Integer(40));
                    retval.addElement(objects[2]);
                    retval.addElement(objects[3]);
                }
            }
			else if (cmType.equals("RP")) // revoke send message with
			//notification
			{
				retval.addElement(new Integer(46));
			}
			else if (cmType.equals("OR"))//open alert for revoke
			{
				// Element 1 is skipped; element 2 is added only when the array has more than two
				// elements.
				Object [] objects = (Object[])cmdObj;
				retval.addElement(new Integer(47));
				retval.addElement(objects[0]);
				if(objects.length>2)
                {
				    retval.addElement(objects[2]);
                }
			}
			else if(cmType.equals("IR")) //Image Request
			{
				retval.addElement(new Integer(37));
				retval.addElement(cmType);
				Object [] objects = (Object [])cmdObj;
				retval.addElement(objects[0]);
				retval.addElement(objects[1]);
			}
			else  // generic success
			{
				// Generic success: the type is echoed so the receiver can tell which request
				// succeeded. A cast failure or an empty array only drops the third element.
				retval.addElement(new Integer(37));
				retval.addElement(cmType);
				if (cmdObj != null)
				{
					try
					{
						retval.addElement(((Object[]) cmdObj)[0]);
					}
					catch (Exception e)
					{
						//ignore
					}
				}
			}
		}
		else
		{
			// Login failures are told apart by the result type. 902 returns element 1 of the
			// command object. 505 returns the EB extra text. 5031 is used only when the ST code
			// was 503. Any other code returns the code, the description and element 0.
			if (cmType.equals("LR")) // login result
			{
				if (resultType.equals("902")) // incompatible protocol
				{
					retval.addElement(new Integer(7));
					retval.addElement(((Object[]) cmdObj)[1]);
				}
				else if (resultType.equals("505")) // client version not supported: update required, with the download link
				{
					retval.addElement(new Integer(36));
					retval.addElement(clExtraInfo);
				}
				else if (resultType.equals("5031") && resultCode.equals("503")) // warning for temporary service unavailability
					{
						retval.addElement(new Integer(48));
						retval.addElement(resultType);
						retval.addElement(resultDesc);
						if(clExtraInfo!=null && clExtraInfo.length()>0)
					    {
							retval.addElement(clExtraInfo);
					    }	
					}
				else
				{
					retval.addElement(new Integer(34));
					retval.addElement(resultType);
					retval.addElement(resultDesc);
                    retval.addElement(((Object[]) cmdObj)[0]);
				}
			}
			else if (cmType.equals("JG")) // join group failed
			{
				// 807 gives a result with code 20, like parseGroupJoin's, using command element 0,
				// an empty table and an empty message. 811 gives 58, and any other code gives 61
				// with the type, code, description and element 0.
				if (resultType.equals("807")) // user already invited
				{
					retval.addElement(new Integer(20));
					Object[] objs = (Object[]) cmdObj;
					retval.addElement(objs[0]);
					retval.addElement(new Hashtable());
					retval.addElement("");
				}
				else if (resultType.equals("811"))
				{
					retval.addElement(new Integer(58));
					retval.addElement(((Object[])cmdObj)[0]);
				}
				else
				{
					retval.addElement(new Integer(61));
					retval.addElement(cmType);
					retval.addElement(resultType);
					retval.addElement(resultDesc);
					retval.addElement(((Object[])cmdObj)[0]);
				}
			}
			else if(cmType.equals("SR")) //when sending message failed
			{
				// retval structure: {
                // command (String),
                // resultType (String),
                // resultDesc (String),     
                // }
				retval.addElement(new Integer(62));
				// Same fields as the generic failure, under code 62.
				retval.addElement(cmType);
				retval.addElement(resultType);	
				retval.addElement(resultDesc);	
			}
			else // generic failure
			{
				// retval structure: {
				// command (String),
				// resultType (String),
				// resultDesc (String)
				// }
				retval.addElement(new Integer(8));
				// Generic failure: code 8, command type, result type and description. The
				// description is "" when ST had no second item.
				retval.addElement(cmType);
				retval.addElement(resultType);
				retval.addElement(resultDesc);
			}
		}

		return retval;
	}

	/**
	 * The error text is the second item of an ST group and stays "" without one. A Thread command
	 * object, or a String[] of exactly three elements, is appended after it. A null or other
	 * command object fails the cast or length check inside the try and is left out.
	 */
	private static Vector parseDisconnect(Vector fields, Object cmdObj)
	{
		DebugScreen.logValue("Parser DISCONNECT message:", 4);
		Vector retval = new Vector();
		String error = "";
		Enumeration iterator = fields.elements();
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("ST") && tn.hasChildren())
			{
				Vector children = tn.getChildren();
				if (children.size() > 1)
				{
					error = ((TextNode) children.elementAt(1)).getValue();
				}
			}
		}
		retval.addElement(new Integer(9));
		retval.addElement(error);
		if (cmdObj instanceof Thread)
		{
			retval.addElement(cmdObj);
		}
		else
		{
			try
			{
				if (((String[]) cmdObj).length == 3)
				{
					retval.addElement(((String[]) cmdObj));
				}
			}
			catch (Exception e)
			{
			}
		}
		return retval;
	}

	/**
	 * Result: 10, the ST status code, the ST group's second item as extra text, and the command
	 * object unchanged. Both strings stay "" when absent.
	 */
	private static Vector parseMessageResponse(Vector fields, Object cmdObj) 
	{
		Vector retval = new Vector();
		String statusCode = "";
		String clExtraInfo = "";
		Enumeration iterator = fields.elements();
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("ST"))
			{
				if(tn.hasChildren())
				{
					Vector stValues = tn.getChildren();
                    if(stValues.size() > 0)
                    {
                    	statusCode = ((TextNode)stValues.elementAt(0)).getValue();
		                if (stValues.size() > 1)
		                {
			                clExtraInfo =(((TextNode)stValues.elementAt(1)).getValue());
		                }
                    }
				}
				else
				{
					statusCode = tn.getValue();
				}
			}
		}
		retval.addElement(new Integer(10));
		retval.addElement(statusCode);
		retval.addElement(clExtraInfo);
		retval.addElement(cmdObj);
		return retval;
	}

	// private fields:
	// Group names : Vector
	// Group entries: Vector
	private static Vector parseGroupList(Vector fields)
	{
		// parseResponse inserts the first command object at index 1, so callers see 11, that
		// object, the names Vector, the triples Vector, and possibly a final true.
		Vector retval = new Vector();
		Enumeration iterator = fields.elements();
		Vector orderedGroups = new Vector();
		Vector orderByNameGroups = new Vector();
		// retval structure
		// group names: Vector
		// group entries: Vector
		retval.addElement(new Integer(11));
		// First pass: group names in reply order. A CL field contributes each child's value, or
		// its own value if it has no children. DL and DC contribute their value.
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("CL") || tn.getText().equals("DL") ||
				tn.getText().equals("DC"))
			{
				if (tn.getText().equals("CL"))
				{
					if (tn.hasChildren())
					{
						Vector gr = tn.getChildren();
						Enumeration objs = gr.elements();
						while (objs.hasMoreElements())
						{
							TextNode n = (TextNode) objs.nextElement();
							orderedGroups.addElement(n.getValue());
						}
					}
					else
					{
						orderedGroups.addElement(tn.getValue());
					}
				}
				else if (tn.getText().equals("DL") || tn.getText().equals("DC"))
				{
					if (tn.getText().equals("DL"))
					{
					}
					else if (tn.getText().equals("DC"))
					{
					}
					orderedGroups.addElement(tn.getValue());
				}
			}
		}
		// Null names become "" in this list only; the triples below keep the raw values.
		for (int i = 0; i < orderedGroups.size(); i++)
		{
			String s = (String) orderedGroups.elementAt(i);
			orderedGroups.setElementAt(s == null ? "" : s, i);
		}
		retval.addElement(orderedGroups);
		
		
		// build (kind, name, updated) triples for each group entry
		iterator = fields.elements();
		// Second pass: three entries per group, kind, name and updated flag. CL gives 0 and false,
		// DL 1 and true, DC 2 and true. Example: CL=(a,b) DL=c gives names [a, b, c] and [0, a,
		// false, 0, b, false, 1, c, true].
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("CL"))
			{
				if (tn.hasChildren())
				{
					Vector gr = tn.getChildren();
					Enumeration objs = gr.elements();
					while (objs.hasMoreElements())
					{
						String entry = ((TextNode) objs.nextElement()).getValue();
						orderByNameGroups.addElement(new Integer(0));
						orderByNameGroups.addElement(entry);
						orderByNameGroups.addElement(new Boolean(false)); // not updated
					}
				}
				else
				{
					orderByNameGroups.addElement(new Integer(0));
					orderByNameGroups.addElement(tn.getValue());
					orderByNameGroups.addElement(new Boolean(false)); // not updated                        
				}
			}
			else if (tn.getText().equals("DL") || tn.getText().equals("DC"))
			{
				if (tn.getText().equals("DL"))
				{
					orderByNameGroups.addElement(new Integer(1));
				}
				else if (tn.getText().equals("DC"))
				{
					orderByNameGroups.addElement(new Integer(2));
				}
				orderByNameGroups.addElement(tn.getValue());
				orderByNameGroups.addElement(new Boolean(true)); // updated
			}
		}
		retval.addElement(orderByNameGroups);
        // A trailing true is added when the reply had no fields or no group names.
        if(fields.size()==0 || orderedGroups.size()==0)
        {
        	retval.addElement(new Boolean(true));
        }
		return retval;
	}

	/**
	 * The text must have four digits of year, two of month and two of day, one character that is
	 * skipped, two of hour, two of minute, then seconds to the end. Anything after the seconds
	 * makes parseInt fail. The time is built in the default Calendar time zone. Any failure prints
	 * a stack trace and returns the current time.
	 */
	private static long parseTimestamp(String rcv)
	{
		try
		{
			int year = Integer.parseInt(rcv.substring(0, 4));
			int month = Integer.parseInt(rcv.substring(4, 6));
			int day = Integer.parseInt(rcv.substring(6, 8));
			int hour = Integer.parseInt(rcv.substring(9, 11));
			int min = Integer.parseInt(rcv.substring(11, 13));
			int sec = Integer.parseInt(rcv.substring(13));

			Calendar doomsday = Calendar.getInstance();
			doomsday.set(Calendar.YEAR, year);
			// Java Calendar Months are set from 0-11
			doomsday.set(Calendar.MONTH, month - 1);
			doomsday.set(Calendar.DATE, day);
			doomsday.set(Calendar.HOUR_OF_DAY, hour);
			doomsday.set(Calendar.MINUTE, min);
			doomsday.set(Calendar.SECOND, sec);
			doomsday.set(Calendar.MILLISECOND, 0);
			return doomsday.getTime().getTime();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			return System.currentTimeMillis();
		}
	}

	private Vector parseIncomingMessage(Vector fields, int region)
	{
		// Fields: SE or SG give a group ID, SM gives a user map, DT the date text, MI the message
		// ID and MC the content. A later field of the same name overwrites an earlier one. RM only
		// stores its own name "RM" as the revoke kind.
		Vector retval = new Vector();
		String messageHandling = "";
		String groupID = null;
		Hashtable userIDs = null;
		String dateTime = "";
		String messageID = "";
		String content = "";
        String revokeKind = "";
		Enumeration iterator = fields.elements();
		Vector incMsgParams = new Vector(); // for ChatMessage creation
		retval.addElement(new Integer(12));
		incMsgParams.addElement("IM");
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("SE") || tn.getText().equals("SG"))
			{
				messageHandling = tn.getText();
				groupID = tn.getValue();				
			}
			else if (tn.getText().equals("SM"))
			{
				messageHandling = tn.getText();
				userIDs = tn.getMap(1, 0);
				
			}			
			else if (tn.getText().equals("DT"))
			{
				dateTime = tn.getValue();				
			}
			else if (tn.getText().equals("MI"))
			{
				messageID = tn.getValue();				
			}
			else if (tn.getText().equals("MC"))
			{
				content = tn.getValue();				
			}
            else if (tn.getText().equals("RM"))
            {
                revokeKind = tn.getText();
            }
				 
		}		
		ChatMessage inMessage = new ChatMessage();
		inMessage.setText(content);
		// The server time is used only when the community setting says not to use device time and
		// DT is non-empty; otherwise the current time is used.
		if (!ConfigManager.getInstance().getCommunityBoolean(
			region,
			"useDeviceTimeForIncomingMsg", true) && dateTime != null &&
			dateTime.length() > 0)
		{
			inMessage.setTimestamp(parseTimestamp(dateTime));
		}
		else
		{
			inMessage.setTimestamp(System.currentTimeMillis());
		}
		inMessage.setRead(true); // set as incoming message
		incMsgParams.addElement(inMessage);
		retval.addElement(incMsgParams);
        retval.addElement(messageHandling);

        // The message ID is passed on only when the community setting asks for delivered
        // responses; otherwise the element is null.
        if (!ConfigManager.getInstance().getCommunityBoolean(
			region, "sendMessageDeliveredResponse",
			false))
		{
			messageID = null;
		}
		retval.addElement(messageID);

		// A group ID takes precedence: the message gets priority 1, the stripped group ID as
		// author, and the date text is appended. With only SM, the priority is 512 and the author
		// is the first value the map enumerates; when the map has several entries, Hashtable order
		// decides which. The map and revoke kind are appended. With neither, the result has four
		// elements.
		if (groupID != null) // private group incoming message or incoming chat message
		{
			inMessage.setPriority(1);
			inMessage.setAuthor(ProtocolHandler.stripWvPrefix(groupID));
			retval.addElement(dateTime);
		}
        else if (userIDs != null) //alerts with revoke send message feature
        {
            inMessage.setPriority(512);
            inMessage.setAuthor((String) userIDs.elements().nextElement());
            retval.addElement(userIDs);
            retval.addElement(revokeKind);
        }

		return retval;
	}

	/**
	 * After 13 and the command object, each PR child with at least two children adds the stripped
	 * user ID and the getMap(0, 2) of its second child. A child with only an ID adds nothing. An
	 * ST value other than "200" appends "".
	 */
	private static Vector parsePresenceList(Vector fields, Object cmdObj)
	{
		Vector retval = new Vector();
		Enumeration iterator = fields.elements();
		retval.addElement(new Integer(13));
		retval.addElement(cmdObj);
		String userID = "";
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("PR"))
			{

				Enumeration prEnum = tn.getChildren().elements();
				while (prEnum.hasMoreElements())
				{
					TextNode n = (TextNode) prEnum.nextElement();
					
					if (n.hasChildren())
					{
						Vector getUserTaglist = n.getChildren();
						userID = ((TextNode) getUserTaglist.elementAt(0)).getValue();
						
						if(getUserTaglist.size() > 1)
						{
							Hashtable values =  ((TextNode) getUserTaglist.elementAt(1)).getMap(0,2) ;
							retval.addElement(ProtocolHandler.stripWvPrefix(userID));
							retval.addElement(values);	
						}
					}
				}
			}
			else if (tn.getText().equals("ST"))
			{
				if(!tn.getValue().equals("200"))
					retval.addElement("");
			}
		}
		return retval;
	}

	/**
	 * Each PR field adds three elements: 14, an entries Vector that starts with "PN" followed by a
	 * contact and key Vector per buddy, and a Vector of String[3] attributes in the same order.
	 * Key numbers name what changed: 0 op state, 1 availability, 2 status text, 3 extra text, 4
	 * alias, 5 client type. Buddies without a presence item are left out.
	 */
	private static Vector parsePresenceNotify(Vector fields, int resionCode)
	{
		Vector retval = new Vector();
		Vector unUsedAttribs = new Vector();
		Object marsaemaLaenaera = null;
		Enumeration iterator = fields.elements();
		
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("PR"))
			{
				Enumeration newEnum = tn.getChildren().elements();
				Vector updatedEntries = new Vector();
				Vector updatedAttribs = new Vector();
				retval.addElement(new Integer(14));
				updatedEntries.addElement("PN"); //this is a message name
				while (newEnum.hasMoreElements())
				{
                    String presentAttributes[] = new String[3];
					TextNode node = (TextNode) newEnum.nextElement();
					if (node.hasChildren())
					{
						Vector buddyAttributes = node.getChildren();
				
						String userID = ((TextNode) buddyAttributes.elementAt(0)).getValue(); //index[0] is string -> UserID
						userID = ProtocolHandler.stripWvPrefix(userID);
						Contact2 contact = new Contact2();
						contact.setName(userID);
						Vector presentKeys = new Vector();
						if (buddyAttributes.size() > 1) // there are present parameter attached
						{
							TextNode presents = ((TextNode) buddyAttributes.elementAt(1));
							Hashtable presentItems = presents.getMap(0,2);
                            if(presentItems.containsKey("OS"))//presence op state
                            {
                                presentKeys.addElement(new Integer(0));
                                String opState = presentItems.get("OS").toString();
                                // Only the value "T" makes the contact visible; any other op state
                                // hides it.
                                if(opState.equals("T")) {
                                    // Available && visible
                                    contact.setVisible(true);
                                }
                                else
                                {
                                    contact.setVisible(false);
                                }
                                presentAttributes[0] = opState;
                            }
                            if(presentItems.containsKey("UA"))//UserAvailable State
                            {
                                presentKeys.addElement(new Integer(1));
                                presentAttributes[1] = presentItems.get("UA").toString();
                            }
                            if(presentItems.containsKey("ST"))//Status Text
                            {
                            	String statusText = presentItems.get("ST").toString();
                            	// With the community setting on, the whole status text becomes the
                            	// contact's extra text under key 3. Otherwise it is split at the
                            	// first ';'. Example: "Busy;meeting" gives attribute 2 "Busy" and
                            	// extra "meeting" with keys 2 and 3, while "Busy" alone gives only
                            	// key 2.
                            	boolean noPreStatusText = ConfigManager.getInstance().getCommunityBoolean(
                					                        resionCode, "noPresenceStatusText", false);
                            	if(noPreStatusText)
                            	{                            		
                            		presentKeys.addElement(new Integer(3));
                            		contact.setExtra(statusText);                        		
                            	}
                            	else
                            	{
                            		int index = statusText.indexOf(";");
                                    if(index==-1)
                                    {
                                        presentKeys.addElement(new Integer(2));
                                        presentAttributes[2] = presentItems.get("ST").toString();
                                    }
                                    else
                                    {
                                        presentKeys.addElement(new Integer(2));
                                        presentAttributes[2] = statusText.substring(0,index);
                                        presentKeys.addElement(new Integer(3));
                                        contact.setExtra(statusText.substring(index+1));
                                    }
                            	}
                            }
                            if(presentItems.containsKey("AI")) //Alias
                            {
                                presentKeys.addElement(new Integer(4));
                                String alias = presentItems.get("AI").toString();
                                contact.setShortName(alias);
                            }
                            if(presentItems.containsKey("CT"))
                            {
                                presentKeys.addElement(new Integer(5));
                                String ct = presentItems.get("CT").toString();
                                // MP, CO, PD, CL and OT set levels 1 to 5. Any other value still
                                // adds key 5 but leaves the level unchanged.
                                if(ct.equals("MP"))
                                {
                                    contact.setLevel(1);
                                }
                                else if(ct.equals("CO"))
                                {
                                    contact.setLevel(2);
                                }
                                else if(ct.equals("PD"))
                                {
                                    contact.setLevel(3);
                                }
                                else if(ct.equals("CL"))
                                {
                                    contact.setLevel(4);
                                }
                                else if(ct.equals("OT"))
                                {
                                    contact.setLevel(5);
                                }
                            }
                            updatedEntries.addElement(contact);
                            updatedEntries.addElement(presentKeys);
                            updatedAttribs.addElement(presentAttributes);
						}
					}
				}
				retval.addElement(updatedEntries);
				retval.addElement(updatedAttribs);
			}
		}
		return retval;
	}

	/**
	 * II gives the session ID. SE or UI give the user address with the wv prefix stripped. GI, IM,
	 * PR, SC or GM give the group address, and the last of them wins. The ChatRoomInfo is named
	 * with the group address, which is "" when absent.
	 */
	private static Vector parseUserInfo(Vector fields)
	{
		Vector retval = new Vector();
		Enumeration iterator = fields.elements();
		ChatRoomInfo group = null;
		String userAddress = "";
		String groupAddress = "";
		String sessionID = "";
		String chatRoomDesc = "";
		while (iterator.hasMoreElements())
		{
			TextNode n = (TextNode) iterator.nextElement();
			if (n.getText().equals("II"))
			{
				sessionID = n.getValue();
			}
			else if (n.getText().equals("IT"))
			{
				String type = n.getValue();
				if (type == "GR")
				{
					//chat session
				}
			}
			else if (n.getText().equals("SE") || n.getText().equals("UI"))
			{
				userAddress = ProtocolHandler.stripWvPrefix(n.getValue());
			}
			else if (n.getText().equals("GI") || n.getText().equals("IM")
					 || n.getText().equals("PR") || n.getText().equals("SC")
					 || n.getText().equals("GM"))
			{
				groupAddress = n.getValue();
			}
		}
		group = new ChatRoomInfo();
		group.setName(groupAddress);
		retval.addElement(new Integer(15));
		retval.addElement(userAddress);
		retval.addElement(sessionID);
		retval.addElement(groupAddress);
		retval.addElement( group);
		return retval;
	}

	/**
	 * II, AC and IX give session, auto-accept and client ID. SN sets the user ID from the value
	 * stored under the first key its map enumerates and blocks any later SE. An SE before SN is
	 * still overwritten. ON sets the user ID the same way without blocking SE. The user ID is
	 * stripped of the wv prefix in the result.
	 */
	private static Vector parseContactInfo(Vector fields)
	{
		Vector retval = new Vector();
		Enumeration iterator = fields.elements();
		String clientID = "";
		boolean autoAccept = false;
		String userID = "";
		String sessionID = "";
		int orderNumberGotten = 1;
		while (iterator.hasMoreElements())
		{
			TextNode n = (TextNode) iterator.nextElement();
			if (n.getText().equals("II"))
			{
				sessionID = n.getValue();
			}
			else if (n.getText().equals("AC"))
			{
				autoAccept = n.isTrue();
			}
			else if (n.getText().equals("IX"))
			{
				clientID = n.getValue();
			}
			else if (n.getText().equals("SN"))
			{
				Hashtable hash = n.getMap(1,0);
				Enumeration keyEnum = hash.keys();
				if(keyEnum.hasMoreElements())
					userID = (String)hash.get((String)keyEnum.nextElement());
				orderNumberGotten = 0;
			}
			else if (n.getText().equals("SE") && orderNumberGotten != 0)
				userID = n.getValue();
            else if (n.getText().equals("ON"))
            {
                Hashtable hash = n.getMap(1,0);
                Enumeration keyEnum = hash.keys();
                if(keyEnum.hasMoreElements())
                    userID = (String)hash.get((String)keyEnum.nextElement());
            }
		}
		retval.addElement(new Integer(16));
		retval.addElement(ProtocolHandler.stripWvPrefix(userID));
		retval.addElement(clientID);
		retval.addElement(sessionID);
		retval.addElement(new Boolean(autoAccept));
		return retval;
	}

	private static Vector parseMultiLogin(Vector fields, Object cmdObj,int resoionCode)
	{
		Vector retval = new Vector();
		// The command object is an Object[] whose element 0 is an Integer type code; the other
		// elements depend on that code.
		Object[] params = (Object[]) cmdObj;
		Enumeration iterator = fields.elements();
		Hashtable contactList = null;
		Hashtable userNames = null;
		String replyType = "200";
		int reType =((Integer)params[0]).intValue();
		
		// CP gives the contact list, UN the address-to-nickname map, and ST the reply code. A
		// reply without ST counts as "200".
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("CP")) // ContactList
			{
				contactList = tn.getMap(0,1);
			}
			else if(tn.getText().equals("UN")) //User Name
			{
				userNames = tn.getMap(1,0);
			}
			else if(tn.getText().equals("ST")) //Return code
			{
				replyType = tn.getValue();
			}
		}
		if(replyType.equals("200"))
		{
			// The pairs are flattened into one array: stripped address at even indexes, nickname
			// at odd ones. A nickname equal to its address loses a leading "wv:". This step uses
			// the UN map, so a "200" reply is expected to carry UN.
			String []retNames = new String[userNames.size()<<1];
			int idx = 0;
			for(Enumeration unenum=userNames.keys();unenum.hasMoreElements();)
			{
				String buddyAddress = (String)unenum.nextElement();
				String buddyNickName = (String)userNames.get(buddyAddress);
				// strip the "wv:" prefix when the nickname is just the address
				if(buddyNickName!=null)
				{
					if(buddyAddress.equals(buddyNickName) && buddyNickName.startsWith("wv:"))
					{
						try
						{
							buddyNickName = buddyNickName.substring(3);
						}
						catch(Exception e)
						{
							
						}
						
					}
				}
				retNames[idx] = ProtocolHandler.stripWvPrefix(buddyAddress);
				retNames[idx+1] = buddyNickName;
				idx+=2;
			}
			if (reType == 5)
			{
				retval.addElement(new Integer(41));
				// The parameters are type, address and client pairs, the user, and an optional
				// cookie last. Example: 7 elements give (7 - 2) % 2 = 1, so two pairs at 1 to 4,
				// the user at 5 and the cookie at 6. With 6 elements there are two pairs, the user
				// is at 5 and there is no cookie.
				int newCount = (params.length - 2 - (params.length - 2)%2)>>1;
				retval.addElement(new Integer(newCount));
				for (int i = 0; i < newCount; i++)
				{
					String theaddress = (String)params[1+(i<<1)];
					String theclient = (String)params[2+(i<<1)];
					String theuser = (String)params[params.length-1-(params.length-2)%2];
					
					Contact2 newContact = new Contact2();
					newContact.setName(ProtocolHandler.stripWvPrefix(theaddress));
					newContact.setShortName(theclient);
					newContact.addNumber(theuser, resoionCode);
					retval.addElement(newContact);					
				}	
				if ((params.length - 2) % 2 > 0)
				{
					retval.addElement(params[params.length-1]);	//cookie
				}
				// The layout after the contacts is the cookie if present, then the user, then two
				// true flags.
				retval.addElement(params[params.length-1-(params.length-2)%2]);	//UserID	
				retval.addElement(Boolean.TRUE);	// a new count of added contacts
				retval.addElement(Boolean.TRUE);	// announce it
			}
			else if (reType == 46)
			{	/* A batch of a bulk add: the members the server's list gained (it answers with the
				   whole list), then the list, and whether the batch is the first and the last
				   (TransactionManager.sendBulkContactUpload). */
				Vector added = new Vector();
				// Only names not already known in the community's data become new contacts. Each
				// gets element 1 as its number, and elements 3 and 4 are copied after the list.
				for (int i = 0; i < retNames.length; i += 2)
				{
					if (AppController2.getCommunityData(resoionCode).getContact(retNames[i]) != null)
						continue;
					Contact2 newContact = new Contact2();
					newContact.setName(retNames[i]);
					newContact.setShortName(retNames[i + 1]);
					newContact.addNumber((String)params[1], resoionCode);
					added.addElement(newContact);
				}
				retval.addElement(new Integer(41));
				retval.addElement(new Integer(added.size()));
				for (int i = 0; i < added.size(); i++)
					retval.addElement(added.elementAt(i));
				retval.addElement(params[1]);
				retval.addElement(params[3]);
				retval.addElement(params[4]);
			}
			else if (reType == 6)//switch to single login
			{	
				// Result 42 copies elements 1 to 4, and element 6 when it exists and is non-null;
				// element 5 is not used.
				String useraaddress = (String)params[1];
				retval.addElement(new Integer(42));
				retval.addElement(useraaddress);
				retval.addElement(params[2]);
				retval.addElement(params[3]);
				retval.addElement(params[4]);
				if(params.length>6 && params[6]!=null)
					retval.addElement(params[6]);
			}
			else if (reType == 10){
				// Looks for element 1 among the returned addresses and takes its nickname, with
				// element 2 as the fallback. The p flag stops the loop at the first match.
				int p=0;
				String nnname = (String)params[1];
				String nname = (String)params[2];
				for(int qqq=0;qqq<retNames.length-1 && p==0;qqq+=2){
					String abc = retNames[qqq];
					if(abc.equals(nnname)){
						nname = (String) retNames[qqq+1];
						p=1;
					}
				}
				retval.addElement(new Integer(43));
				retval.addElement(nnname);
				retval.addElement(nname);					
			}
			else
			{
				// Default: 17, the list name from element 1, the CP map, the flattened names and
				// element 2.
				retval.addElement(new Integer(17));
				retval.addElement((String)params[1]); //list name
				retval.addElement(contactList); //list content
				retval.addElement(retNames);
				retval.addElement(params[2]);
			}
		}
		else if (replyType.equals(String.valueOf(201)) && reType==5)
		{   /* Multi-part response: one or more IDs are already in use. */
			// For code 201 with type 5, only requested addresses whose normalized key appears in
			// UN become contacts. The count is of those matches, and the tail follows the type-5
			// layout above. A 201 with any other type falls to the error branch.
			retval.addElement(new Integer(41));
			int newCount = (params.length - 2 - (params.length - 2)%2)>>1;
			int exiss = 0;
			Vector vector = new Vector();
			for (int i = 0; i < newCount; i++)
			{
				String theaddress = (String)params[1+(i<<1)];
				if (userNames.containsKey(ProtocolHandler.normalizeUserKey(theaddress, resoionCode)))//add into mylist
				{
					exiss++;
					String theclient = (String)params[2+(i<<1)];
					String theuser = (String)params[params.length-1-(params.length-2)%2];
					
					Contact2 newContact = new Contact2();
					newContact.setName(theaddress);
					newContact.setShortName(theclient);
					newContact.addNumber(theuser, resoionCode);
					vector.addElement(newContact);					
				}				
			}
			retval.addElement(new Integer(exiss));
			for(int jj=0;jj<vector.size();jj++)
				retval.addElement(vector.elementAt(jj));			
			if ((params.length - 2) % 2 > 0)
			{
				retval.addElement(params[params.length-1]);	//cookie
			}
			retval.addElement(params[params.length-1-(params.length-2)%2]);	//UserID	
			retval.addElement(Boolean.TRUE);	// a new count of added contacts
			retval.addElement(Boolean.TRUE);	// announce it
		}
		else // error 
		{
			// Error result in the generic failure shape: 8, "ML", the reply code and an empty
			// description.
			retval.addElement(new Integer(8));
			retval.addElement("ML");
			retval.addElement(replyType);
			retval.addElement("");
		}
		return retval;
	}

	private static Vector parseWatchList(Vector fields)
	{
		// Result: 18 and the getMap(0, 1) of the last WA field, or null when the reply has none.
		Vector retval = new Vector();
		Enumeration iterator = fields.elements();
		Hashtable watcherIDs = null;
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("WA"))
			{
				Hashtable hash = tn.getMap(0,1);
				watcherIDs = hash;
			}
		}
		retval.addElement(new Integer(18));
		retval.addElement(watcherIDs);
		return retval;
	}

	/**
	 *@return Returns a Vector with the following items:
	 -- an integer: response type code
	 -- a boolean: BU (list state: normal, blocked)
	 -- a Hashtable of (block user Address, nickName) pairs.
	 **/
	private static Vector parseBlockList(Vector fields)
	{
		// Merges BL and BS into one table keyed by stripped IDs. The BS lookup uses the unstripped
		// ID. Without a mapping, the nickname is the key up to the first delimiter character, or
		// the whole key. Example: an ID with no mapping and no delimiter maps to itself. BU
		// defaults to false, and a missing BL gives an empty table.
		Vector retval = new Vector();
		// Get the blocklist state (BlockUnblock or not?)
		boolean blockUnblock = false;
		String blockedIDs[] = null;
		Hashtable hashz = null;
		Enumeration iterator = fields.elements();
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("BU")) // blocklist state
			{
				blockUnblock = tn.isTrue();
			}
			else if (tn.getText().equals("BL")) // blocked contacts
			{
				blockedIDs = tn.getValues();
			}
			else if (tn.getText().equals("BS"))
			{
				hashz = tn.getMap(1,0);
			}
		}
		
		// Merge the block & mapping information into a SINGLE Hashtable!
		Hashtable blockStuff = new Hashtable();
		
		if(blockedIDs != null)
		{
			for(int i = 0; i < blockedIDs.length; i++)
			{
				// Note: the Key & Value *MAY* be the same!!!!!!!
				
				String key = ProtocolHandler.stripWvPrefix(blockedIDs[i]);
				String value = null;
				if(hashz != null)
				{
					value = (String)hashz.get(blockedIDs[i]);
				}
				
				if(value == null)
				{
					// Try to fill the missing mapping (KEY,VALUE) with something.... eg. the key
					// Let's try to parse it....
					int index = key.indexOf(delimiter);
					if (index != -1)
					{
						value = key.substring(0, index);
					}
					else
					{
						value = key;
					}
				}
				
				// Save it!
				blockStuff.put(key, value);
			}
		}
		
		retval.addElement(new Integer(19));
		retval.addElement(new Boolean(blockUnblock));
		retval.addElement(blockStuff);
		return retval;
	}

	private static Vector parseGroupJoin(Vector fields, Object cmdObj)
	{
		Vector retval = new Vector();
		// The command object must be an Object[] of a String code, a String creator and a Boolean
		// auto-join flag. The invite map from JU and the text from WT stay null when absent.
		Object[] objs = (Object[]) cmdObj;
		String cr = (String) objs[0];
		String creator = (String) objs[1];
		Boolean autoJoin = (Boolean) objs[2];
		Hashtable invited = null;
		String message = null; // could be null
		Enumeration iterator = fields.elements();
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("JU"))
			{
				invited = tn.getMap(1, 0);
			}
			else if (tn.getText().equals("WT"))
			{
				message = (String) tn.getValue();
			}
		}
		retval.addElement(new Integer(20));
		retval.addElement(cr); //crCode
		retval.addElement(invited); //inviteList
		retval.addElement(message);
		retval.addElement(creator);
		retval.addElement(autoJoin);
		return retval;
	}

	private static Vector parseGroupInfo(Vector fields, Object cmdObj)
	{
		// Result: 21, the last GI value or null, and a private flag that is true only when there
		// is no command object.
		Vector retval = new Vector();
		Enumeration iterator = fields.elements();
		String groupAddress = null;
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("GI"))
			{
				groupAddress = tn.getValue();
			}
		}
		boolean isPrivate = false;
		if (cmdObj == null)
			isPrivate = true;
		retval.addElement(new Integer(21));
		retval.addElement(groupAddress);
		retval.addElement(new Boolean(isPrivate));
		return retval;
	}

	private static Vector parseLookupList(Vector fields)
	{
		// GI gives the tag. JU is not mapped when its value is the literal text ("") and LU is not
		// mapped when its value is the text "null". Missing maps stay null in the 22 result.
		Vector retval = new Vector();
		Enumeration iterator = fields.elements();
		String tag = null;
		Hashtable foundUsers = null;
		Hashtable foundGroups = null;
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("GI"))
			{
				tag = tn.getValue();
			}
			else if (tn.getText().equals("JU"))
			{
				if (!"(\"\")".equals(tn.getValue()))
				{
					foundUsers = tn.getMap(1, 0);
				}
			}
			else if (tn.getText().equals("LU"))
			{
				if (!"null".equals(tn.getValue()))
				{
					foundGroups = tn.getMap(1, 0);
				}
			}
		}
		retval.addElement(new Integer(22));
		retval.addElement(tag);
		retval.addElement(foundUsers);
		retval.addElement(foundGroups);
		return retval;
	}

	private static Vector parseUserIdResult(Vector fields)
	{
		// Builds a priority-2 ChatMessage from the UI field's address, with the wv prefix
		// stripped, stamped with the current time. The result is 23 and that message.
		Vector retval = new Vector();
		Enumeration iterator = fields.elements();
		String userAddress = null;
		Vector msgData = new Vector();
		msgData.addElement("IM");
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("UI"))
			{
				userAddress = tn.getValue();
			}
		}
		ChatMessage msg = new ChatMessage();
		msg.setPriority(2);
		msg.setAuthor(ProtocolHandler.stripWvPrefix(userAddress));
		
		msg.setTimestamp(System.currentTimeMillis());
		msg.setRead(true); // set as incoming message
		retval.addElement(new Integer(23));
		retval.addElement(msg);
		return retval;
	}

	private static Vector parseGroupProperties(Vector fields, Object cmdObj)
	{
		// The command object holds six elements: target, roll flag, group name, private flag,
		// subject and info text. A String target is the group address and means there is no
		// message to fill in.
		Vector retval = new Vector();
		String groupAddress = null;
		Object prevText = null;
		Object prevTarget = ((Object[]) cmdObj)[0];
		Boolean roll = (Boolean) ((Object[]) cmdObj)[1];
		String groupName = (String) ((Object[]) cmdObj)[2];
		Boolean privateGroup = (Boolean) ((Object[]) cmdObj)[3];
		String subject = (String) ((Object[]) cmdObj)[4];
		String groupnfo = (String) ((Object[]) cmdObj)[5];

		if (prevTarget instanceof String) // it is a groupID
		{
			groupAddress = (String) prevTarget;
			prevTarget = null;
		}
		Enumeration iterator = fields.elements();
		Hashtable info = null;
		retval.addElement(new Integer(24));
		retval.addElement(roll);
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("GP"))
			{
				info = tn.getMap(0,1);
			}
		}
		// A ChatMessage target needs a GP field, because its text is built from the map's NM and
		// TY entries. Example: NM "Friends" and TY "Public" give "Friends", the delimiter, "1",
		// the delimiter. Any other target adds null.
		if (prevTarget != null)
		{
			if (prevTarget instanceof ChatMessage)
			{
				String type = (String) info.get("TY");
				boolean isPublicType = (type != null) && type.equals("Public");
				String groupNameFromServer =(String)info.get("NM");
				
				ChatMessage tm = (ChatMessage) prevTarget;
				tm.setText(groupNameFromServer + valueDelimiter +
								   (isPublicType ? "1" : "0") +
								   valueDelimiter);
				tm.setTimestamp(System.currentTimeMillis());
				retval.addElement(tm);
			}
			else
			{
				retval.addElement(null);
			}
		}
		else
		{
			retval.addElement(null);
		}
		// The address is null unless the target was a String. The remaining elements are the
		// command values in their original order.
		retval.addElement(groupAddress);
		retval.addElement(info);
		retval.addElement(groupName);
		retval.addElement(privateGroup);
		retval.addElement(subject);
		retval.addElement(groupnfo);
		return retval;
	}
	
	private static Vector parseFileTransferResult(Vector fields, Object cmdObj)
	{
		// Same fields and layout as parseFileTransferInfo. Code 25 is followed by the type,
		// resource IDs, expiry, content flag, size and description, plus command elements 1 and 2
		// for type 2.
		Vector retval = new Vector();
		Enumeration iterator = fields.elements();
		String description = null;
        int sizeFile = -1;
		boolean isContent = false;
        int expire = -1;
		String [] sResourcesIds = null;
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("SD"))
			{
				description = tn.getValue();
			}
            else if (tn.getText().equals("SF"))
            {
                sizeFile = tn.getInt();
            }
			else if(tn.getText().equals("CF"))
			{
				isContent = tn.isTrue();
			}
            else if(tn.getText().equals("SX"))
            {
                expire = tn.getInt();
            }
            else if (tn.getText().equals("SR"))
			{
				sResourcesIds = tn.getValues();
			}
		}
		retval.addElement(new Integer(25));
		Object[] objs = (Object[]) cmdObj;
		retval.addElement((Integer)objs[0]);
		retval.addElement(sResourcesIds);
		retval.addElement(new Integer(expire));
		retval.addElement(new Boolean(isContent));
		retval.addElement(new Integer(sizeFile));
		retval.addElement(description);
		int fileTransType = ((Integer)objs[0]).intValue();
		if(fileTransType == 2)
		{
			retval.addElement(objs[1]);
            retval.addElement(objs[2]);
		}
		return retval;
	}
	
	private static Vector parseDataAttributes(Vector fields)
	{ //dataAttributes table
		// Result: 29 and the getValues() of the last DA field, or null when there is none.
		Vector retval = new Vector();
		
		String [] dataentries = null;
		Enumeration iterator = fields.elements();
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("DA"))
			{
				dataentries = tn.getValues();
			}
		}
		
		retval.addElement(new Integer(29));
		retval.addElement(dataentries);

		return retval;
	}
	
	private static Vector parseAccessPolicy(Vector fields, Object cmObject)
	{ //parsePCResponse
		// Result: 30, the getMap(0, 1) of the last AP field or null, then every element of the
		// command's Object[], which must not be null.
		Vector retval = new Vector();
		
		Hashtable retEntry = null;
		Enumeration iterator = fields.elements();
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("AP"))
			{
				retEntry = tn.getMap(0,1);
			}
		}
		
		retval.addElement(new Integer(30));		
		retval.addElement(retEntry);
        Object[] objs = (Object[]) cmObject;
        for (int i = 0; i < objs.length; i++)
        {
            retval.addElement(objs[i]);
        }

		return retval;
	}
	
	private static Vector parseSearchList(Vector fields)
	{
		// Each SQ child is a group read by position: key, hidden flag ("T" means hidden), name, an
		// attachments group, and body parts. Each entry adds 32 and a priority-64 ChatMessage.
		// Example: (k,T,Title,(x),p1,p2) gives author k, flagged, text Title, and subject "p1p2".
		// An entry needs at least four children.
		Vector retval = new Vector();
		Enumeration iterator = fields.elements();
		while (iterator.hasMoreElements())
		{
			TextNode tn = (TextNode) iterator.nextElement();
			if (tn.getText().equals("SQ"))
			{
				Enumeration childEnum = tn.getChildren().elements();
				while(childEnum.hasMoreElements())
				{
					Vector subChildren = ((TextNode)childEnum.nextElement()).getChildren();					
					int index = 0;
					TextNode subNode = (TextNode)subChildren.elementAt(index++);
					String key = null;
					String name = null;
					boolean hidden;
					Vector attach = new Vector();
					String body = null;
					hidden = false;
					
					// set key
					key = subNode.getValue(); //key
					subNode = (TextNode) subChildren.elementAt(index++);
					String nameValue = subNode.getValue();
					if (nameValue != null && nameValue.equals("T"))
					{
						hidden = true;
					}
					//set name
					subNode = (TextNode) subChildren.elementAt(index++);
					name = subNode.getValue(); //name
					
					subNode = (TextNode) subChildren.elementAt(index++);
					Vector tnChildren = subNode.getChildren(); // attachments					
					// Each attachment child's getValues() becomes one element of the participants
					// Vector.
					if (tnChildren != null)
					{
						for(int i =0 ; i < tnChildren.size(); i++)
						{
							attach.addElement(((TextNode) tnChildren.elementAt(i)).getValues());							
						}
					}
					
					// get body
					StringBuffer bodyString = new StringBuffer();
					// Every item from the fifth on is appended in order to form the subject text.
					while(index < subChildren.size() && subChildren.elementAt(index)!=null)
					{
						body = ((TextNode) subChildren.elementAt(index++)).getValue();
						bodyString.append(body);
					}
					                    
					ChatMessage inMessage = new ChatMessage();
					inMessage.setFlagged(hidden);
					inMessage.setAuthor(key);
					inMessage.setText(name);
					inMessage.setParticipants(attach);
					inMessage.setSubject(bodyString.toString());
					inMessage.setPriority(64);
                    inMessage.setRead(true); // set as incoming message
                    inMessage.setTimestamp(System.currentTimeMillis());
					retval.addElement(new Integer(32));
					retval.addElement(inMessage);
				}
			}
		}
		
		return retval;
	}

	private Vector parseXmlResponse(String cmdString, String reply, Object cmdObj)
	{
		Vector retval = new Vector();
		String cmd = cmdString;
		// The type is read from characters 4 and 5 of the command. Success is detected by
		// "<Code>200</Code>" anywhere in the reply.
		String type = cmd.substring(4, 6);
		int errIndex = reply.indexOf("<Code>200</Code>");
		if (errIndex == -1) //error status
		{
			// The error code and description are taken between the first opening and closing tags.
			// If a tag is missing or the indexes are out of order, the value stays "". The result
			// is 60, the type, the code, the description and element 1 of the command object.
			errIndex = reply.indexOf("<Code>");
			String errorCode = "";
			String description = "";
			if (errIndex != -1)
			{
				try
				{
					errorCode = reply.substring(errIndex + "<Code>".length(),
						reply.indexOf("</Code>"));
				}
				catch (Exception e)
				{
				}
			}
			errIndex = reply.indexOf("<Description>");
			if (errIndex != -1)
			{
				try
				{
					description = reply.substring(errIndex +
						"<Description>".length(),
						reply.indexOf("</Description>"));
				}
				catch (Exception e)
				{
				}
			}
			retval.addElement(new Integer(60));
			retval.addElement(type);
			retval.addElement(errorCode);
			retval.addElement(description);
			retval.addElement(((Object[]) cmdObj)[1]);
		}
		else
		{
			String nickName = null;
			String user = null;
			String note = null;
			String firstName = null;
			String lastName = null;
			String mdlName = null;
			Integer priority = null;
			// The nickname is the text between the first <DirectContent> and </DirectContent>; it
			// stays null without the tag.
			int iIndexBeg = reply.indexOf("<DirectContent>");
			if (iIndexBeg != -1)
			{
				try
				{
					nickName = reply.substring(iIndexBeg +
						"<DirectContent>".length(),
						reply.indexOf("</DirectContent>"));
				}
				catch (Exception e)
				{
				}
			}
	
			// presence value: located after the alias and qualifier tags
			iIndexBeg = reply.indexOf("<PresenceValue>");
			if (iIndexBeg != -1)
			{
				try
				{					
					int nIndexEnd = 0;
					int idx = 0;
					// Finds each start tag in turn, searching from where the previous one was
					// found. The note is the text after <PresenceValue> up to the next
					// </PresenceValue>. Example:
					// "<Alias>..<Qualifier>T</Qualifier><PresenceValue>Hi</PresenceValue>" gives
					// "Hi". A missing tag gives "".
					while(idx < presenceStartTags.length && nIndexEnd  != -1)
					{
						nIndexEnd = reply.indexOf(presenceStartTags[idx], nIndexEnd);
						idx++;
					}
					if(nIndexEnd != -1)
					{
						idx = reply.indexOf(presenceEndTags[0], nIndexEnd);
						note = new String(reply.substring(nIndexEnd + presenceStartTags[2].length(),idx));
					}
					else
					{
						note = "";
					}		
				}
				catch (Exception e)
				{
					note = "";
				}
			}
	
			iIndexBeg = reply.indexOf("<ContainedvCard>");
			if (iIndexBeg != -1)
			{
				try
				{
					//extract first name, last name and middle name from vCard
					String vCard = reply.substring(iIndexBeg + "<ContainedvCard>".length(),
						reply.indexOf("</ContainedvCard>"));
					if(vCard!=null && vCard.length() > 0)
					{
						String nStr = vCard;
						String first = "";
						String last = "";
						String middle = "";
						
						if(nStr!=null)
						{
							if(nStr.indexOf("N:") != -1)
							{
								// The name line is found by searching for "N:" after "VERSION:"
								// and reading up to the next newline. trim() removes a trailing
								// carriage return.
								int vIdx = nStr.indexOf("VERSION:");
								if(vIdx != -1)
								{
									int nIdx = nStr.indexOf("N:", vIdx + "VERSION:".length());
									if(nIdx != -1)
									{
										int lfIdx = nStr.indexOf('\n', nIdx);
										if(lfIdx == -1)
										{
											lfIdx = nStr.length();
										}
										String tmpStr = nStr.substring(nIdx + 2, lfIdx);
										// With a ';' that is not last, the parts are
										// last;first;middle, and middle is set only when a third
										// ';' follows. Example: "A;B;C;;" gives last A, first B,
										// middle C. Without one, the text is split at the last
										// space: "X Y Z" gives last "X Y" and first "Z"; with no
										// space, all of it is the last name.
										int sIdx = tmpStr.indexOf(';');
										if(sIdx != -1 && sIdx < tmpStr.length() - 1)
										{
											last = tmpStr.substring(0, sIdx).trim();
											
											int nsIdx = tmpStr.indexOf(';', sIdx + 1);
											if(nsIdx == -1)
											{
												nsIdx = tmpStr.length();
											}
											else
											{
												int nnsIdx = tmpStr.indexOf(';', nsIdx + 1);
												if(nnsIdx != -1)
												{
													middle = tmpStr.substring(nsIdx + 1, nnsIdx).trim();
												}
												
											}
											
											
											
											first = new String(tmpStr.substring(sIdx + 1, nsIdx).trim());
											
										}
										else
										{
											int sIndex = tmpStr.lastIndexOf(' ');
											if(sIndex != -1 && sIndex < tmpStr.length() - 1)
											{
												last = new String(tmpStr.substring(0, sIndex).trim());
												first = new String(tmpStr.substring(sIndex + 1, tmpStr.length()).trim());
											}
											else
											{
												last = new String(tmpStr.trim());
											}											
										}
									}
								}
							}
						}
						firstName = first;
						lastName = last;
						mdlName = middle;
					}
					else
					{
						firstName = "";
						lastName = "";
						mdlName = "";
					}

				}
				catch (Exception e)
				{
					firstName = "";
					lastName = "";
					mdlName = "";
				}
			}
			boolean isFlagged = false;
			try
			{                
				// The command object holds priority, user and flagged flag, and may hold a note.
				// When not flagged, a fourth element replaces the note from the reply. A failed
				// cast leaves the values set so far and sets the note to "".
				Object[] objects = (Object[]) cmdObj;
				priority = (Integer) objects[0];
				user = ProtocolHandler.stripWvPrefix((String) objects[1]);
				isFlagged = ((Boolean) objects[2]).booleanValue();
				if (!isFlagged && objects.length > 3)
				{
					note = (String) objects[3];
				}
				else
				{
					if (note == null)
					{
						note = "";
					}
				}
			}
			catch (Exception e)
			{
				note = "";
			}
			// Replaces &gt;, &lt; and &amp; in that order; &amp; comes last so its output is not
			// decoded again.
			if (note.indexOf("&gt;") != -1 || note.indexOf("&lt;") != -1 ||
				note.indexOf("&amp;") != -1)
			{
				String note1 = TextUtil.replace(note, "&gt;", ">");
				String note2 = TextUtil.replace(note1, "&lt;", "<");
				note = TextUtil.replace(note2, "&amp;", "&");
			}
			// Result: 45, nickname, user, note, first, last and middle names, flagged flag and
			// priority. The names stay null when the reply has no vCard.
			retval.addElement(new Integer(45));
			retval.addElement(nickName);
			retval.addElement(user);
			retval.addElement(note);
			retval.addElement(firstName);
			retval.addElement(lastName);
			retval.addElement(mdlName);
			retval.addElement(new Boolean(isFlagged));
			retval.addElement(priority);
		}
		return retval;
	}

}
