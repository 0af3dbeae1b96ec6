package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

import ui.Main;

public final class ProtocolHandler implements ListListener {
	public static char frameStart = '\u0002';
	private static boolean customUtf8 = true;
    public static boolean initialized = ConfigManager.isFlushEnabled();
    
    private Hashtable listeners;
    private boolean enabled;
    private String[] sessionKeys;
    private WvMessageParser eventLog;
    private MessageBuilder requestBuilder;

     public ProtocolHandler() {
     	this.enabled = true;
     	this.requestBuilder = MessageBuilder.getInstance();
		this.eventLog = new WvMessageParser();
		this.listeners = new Hashtable();
		TransportThread.getInstance().registerHandler(this, "Protocol");
		this.sessionKeys = new String[AppController2.communityCount];
		customUtf8 = ConfigManager.getInstance().getBoolean("SupportCustomUTF8", false);
	}
    
	
	public static void send(Transaction message, boolean v) {
		message.setHandlerName("Protocol");
		TransportThread.getInstance().enqueue(message, v);
	}
	
	 public static boolean checkStatus(int id, boolean b) {
		if (TransportThread.getInstance().updateEntryState(id, b) == 0) {
			return true;
		} else {
			return false;
		}
	}
	 
	public final void handleRequest(int cmd, Object[] params, Transaction message, final boolean v) {
		StringBuffer mesg = null;
		
		switch(cmd) {
			case 1:
				mesg = this.requestBuilder.buildLoginRequest(message.getCommunityId(), (String)params[0], (String)params[1], (String)params[6], (Boolean)params[2], (Boolean)params[3], (String)params[5], false);
				break;
					
			case 2:
				mesg = this.requestBuilder.buildCartRequest(message.getCommunityId(), (Hashtable)params[0]);
				break;
				
			case 3:
				mesg = this.requestBuilder.buildSequenceRequest(message.getCommunityId(), (String[])params[0], (Boolean)params[1]);
				break;
						
			case 4:
				mesg = this.requestBuilder.buildConditionalOrderRequest(message.getCommunityId(), (Boolean)params[0]);
				break;
										
			case 5:
				Hashtable pairs = new Hashtable();
				for(int i = 1; i < (params.length - 3); i = i + 2) {
					pairs.put(normalizeUserKey((String)params[i], message.getCommunityId()), params[i+1]);
				}
				mesg=this.requestBuilder.buildAuthLoginRequest(message.getCommunityId(), (String)params[params.length-2], pairs, false);
				break;
														
			case 6:
				pairs = new Hashtable();
				pairs.put(normalizeUserKey((String)params[1], message.getCommunityId()), "");
				mesg=this.requestBuilder.buildRegisterRequest(message.getCommunityId(), (String)params[2], pairs);
				break;
				
			case 7:
				String uid = normalizeUserKey((String)params[1], message.getCommunityId());
				mesg=this.requestBuilder.buildBlockRequest(message.getCommunityId(), uid);
				break;
																		
			case 8:
				String[] uids = new String[params.length];
				for(int i=0;i<params.length;i++){
					uids[i]=normalizeUserKey((String)params[i],  message.getCommunityId());
				}
				mesg=this.requestBuilder.buildBlockListRequest(message.getCommunityId(), uids);
				break;
																				
			case 9:
				String uid2 = (String)params[1];
				boolean accept = ((String)params[0]).equals("Accept");
				String[] tids = new String[0];
				mesg=this.requestBuilder.buildReportRequest(message.getCommunityId(), uid2, tids, accept);
				break;
				
			case 10:
				pairs = new Hashtable();
				pairs.put(normalizeUserKey((String)params[1], message.getCommunityId()), params[2]);
				mesg=this.requestBuilder.buildAuthLoginRequest(message.getCommunityId(), (String)params[3], pairs, false);
				break;
																						
			case 11:
				Boolean b = (Boolean)params[3];
				String uid3 = (String)params[0];
				String mid2 = (String)params[1];
				String msg = (String)params[2];
				if (b == Main.TRUE_VALUE) {
					mesg = this.requestBuilder.buildSendMessageRequest(message.getCommunityId(), new StringBuffer().append("wv:").append(msg).toString(), true, mid2, null, null, new String[]{uid3}, null);
				} else {
					String[] userids = new String[1];
					userids[0] = normalizeUserKey(uid3, message.getCommunityId());
					mesg = this.requestBuilder.buildSendMessageRequest(message.getCommunityId(), new StringBuffer().append("wv:").append(msg).toString(), false, mid2, userids, null, null, null);
				}
				break;
																								
			case 12:
				String[] uids2 = (String[])params[0];
				String mid3 = (String)params[1];
				String msg2 = (String)params[2];
				String[] array = new String[uids2.length];
				for(int i = 0; i < uids2.length; i++) {
					array[i] = normalizeUserKey(uids2[i], message.getCommunityId());
				}
				mesg=this.requestBuilder.buildSendMessageRequest(message.getCommunityId(), new StringBuffer().append("wv:").append(msg2).toString(), false, mid3, array, null, null, null);
				break;
																										
			case 13:
				mesg=this.requestBuilder.buildUpdateRequest(message.getCommunityId(), (Hashtable)params[1]);
				break;
																												
			case 14:
				mesg=this.requestBuilder.buildUpdateRequest(message.getCommunityId(), (Hashtable)params[0]);
				break;
																														
			case 15:
				b = (Boolean)params[0];
				
				if (b == Main.FALSE_VALUE) {
					mesg=this.requestBuilder.buildGetListRequest(message.getCommunityId());
				} else {
					mesg=this.requestBuilder.buildGetBadgeRequest(message.getCommunityId());
				}
				break;
																																
			case 16:
				String[] mids = (String[])params[0];
				String[] sids = (String[])params[1];
				String[] tids2 = params.length == 3 ? (String[])params[2] : null;
				mesg=this.requestBuilder.buildGroupPagesRequest(message.getCommunityId(), mids, tids2, sids);
				break;															
																																		
			case 17:
				mesg=this.requestBuilder.buildPollRequest(message.getCommunityId());
				break;
				
			case 18:
				String file = (String)params[0];
				String path = null;
				mesg=this.requestBuilder.toBuffer(message.getCommunityId(), file);
				break;
																																				
			case 19:
				if(this.sessionKeys[message.getCommunityId()] == null || this.sessionKeys[message.getCommunityId()].length() == 0) {
					mesg = new StringBuffer("");
				} else {
					int delay = (Integer)params[0];
					mesg=this.requestBuilder.buildKeepAliveRequest(message.getCommunityId(), delay);
				}
				break;
																																							
			case 21:
				file = (String)params[0];
				mesg=this.requestBuilder.buildLinkMessage(message.getCommunityId(), file);
				break;
																																								
			case 22:
				String data = (String)params[1];
				mesg=this.requestBuilder.buildWrappedRequest(message.getCommunityId(), data);
				break;
																																									
			case 23:
				mesg=this.requestBuilder.buildLoginRequest(message.getCommunityId(), (String)params[0], (String)params[1], (String)params[6], (Boolean)params[2], (Boolean)params[3], (String)params[5], true);
				break;
																																										
			case 24:
				String[] chatIds = (String[])params[1];
				String[] accounts = (String[])params[2];
				mesg=this.requestBuilder.buildSubscribeRequest(message.getCommunityId(), chatIds, accounts);
				break;
																																												
			case 25:
				String[] account2 = (String[])params[1];
				String[] cn = (String[])params[2];
				mesg=this.requestBuilder.buildCallRequest(message.getCommunityId(), account2, cn, false);
				break;
				
			case 26:
				mesg=this.requestBuilder.buildUpdateRequest(message.getCommunityId(), (Hashtable)params[1]);
				break;
				
			case 27:
				mesg=this.requestBuilder.buildOrderRequest(message.getCommunityId());
				break;
				
			case 28:
				Vector vector3 = (Vector)params[0];
				pairs = new Hashtable();
				pairs.put((String)vector3.elementAt(0), vector3);
				mesg=this.requestBuilder.buildSyncRequest((Boolean)params[1] ? 0 : message.getCommunityId(), pairs);
				break;
																																															
			case 29:
				pairs = new Hashtable();
				String[] codes = { "UF", "UL", "UA" };
				for(int i = 0; i < 3; i++) {
					if(params[i] != null && ((String)params[i]).length() > 0) {
						pairs.put(codes[i], params[i]);
					}
				}

				int maxItems = ConfigManager.getInstance().getCommunityInt(message.getCommunityId(), "roomsListItemsLimit", 25);
				
				mesg=this.requestBuilder.buildSearchRequest(message.getCommunityId(), maxItems, pairs);
				break;
				
			case 30:
				pairs = new Hashtable();
				String[] keys = { "GN", "GT" };
				for(int i = 0; i < 2; i++) {
					String text;
					if((text = (String)params[i]) != null
						&& text.length() > 0) {
						pairs.put(keys[i], params[i]);
					}
				}
				maxItems = ConfigManager.getInstance().getCommunityInt(message.getCommunityId(), "roomsListItemsLimit", 25);
				
				mesg=this.requestBuilder.buildSearchRequest(message.getCommunityId(), maxItems, pairs);
				break;
				
			case 31:
				mesg=this.requestBuilder.buildGetRoomRequest(message.getCommunityId(), (String)params[0]);
				break;
				
			case 32:
				String groupid = (String)params[0];
				String password = (String)params[1];
				pairs = (Hashtable)params[2];
				mesg=this.requestBuilder.buildJoinGroupRequest(message.getCommunityId(), groupid, password, pairs);
				break;
				
			case 33:
				pairs = new Hashtable();
				keys = new String[] { "UM" };
				for(int i = 0; i < 1; i++) {
					String text;
					if((text = (String)params[i]) != null
						&& text.length() > 0) {
						pairs.put(keys[i], params[i]);
					}
				}
				maxItems = ConfigManager.getInstance().getCommunityInt(message.getCommunityId(), "roomsListItemsLimit", 25);
				
				mesg=this.requestBuilder.buildSearchRequest(message.getCommunityId(), maxItems, pairs);
				break;
				
			case 34:
				String chatId = (String)params[0];
				pairs = (Hashtable)params[1];
				boolean removeOthers = (Boolean)params[2];
				boolean hasRights = (Boolean)params[3];
				
				mesg=this.requestBuilder.buildChangeGroupRequest(message.getCommunityId(), chatId, pairs, removeOthers, hasRights);
				break;
				
			case 35:
				chatId = (String)params[0];
				tids = (String[])params[1];
				mesg=this.requestBuilder.buildAddMemberRequest(message.getCommunityId(), chatId, tids);
				break;
				
			case 36:
				String grpid = (String)params[0];
				String memo = (String)params[1];
				String mid = (String)params[2];
				mids = (String[])params[3];
				sids = (String[])params[4];
				String clc = (String)params[5];
				mesg=this.requestBuilder.buildInviteRequest(message.getCommunityId(), grpid, memo, mid, mids, sids, clc);
				break;
																																																																														
			case 37:
				int ops = message.getCommunityId();
				mesg = null;
				if("GA".equals(params[0])) {
					mesg=this.requestBuilder.buildGetAccountRequest(ops);
				} else if ("DA".equals(params[0])) {
					mesg=this.requestBuilder.buildDeleteAccountRequest(ops);
				} else if ("CA".equals(params[0])) {
					mesg=this.requestBuilder.buildCallRequest(ops, (String[])null, (String[])params[1], true);
				}
				break;
				
			case 38:
				mid3 = (String)params[0];
				boolean showAll = (Boolean)params[1];
				String country = (String)params[2];
				String primLang = (String)params[3];
				String secLang = (String)params[4];
				String currency = (String)params[5];
				String hour = (String)params[6];
				mesg=this.requestBuilder.buildUserInfoRequest(message.getCommunityId(), mid3,
						showAll, country, primLang,
						secLang, currency, hour);
				break;
																																																																															
			case 39:
				mid3 = (String)params[0];
				mesg=this.requestBuilder.buildLookupRequest(message.getCommunityId(), mid3);
				break;

			case 40:
				pairs = new Hashtable();
				String key = (String)params[1];
				mid3 = (String)params[0];
				pairs.put(key, mid3);
				Hashtable ht = new Hashtable();
				ht.put(key, (String)params[3]);
				msg2 = (String)params[2];
				mesg=this.requestBuilder.buildSendMessageRequest(message.getCommunityId(), mid3, true, msg2, null, null, null, ht);
				break;
				
			case 41:
				uids = (String[])params[0];
				String action = (String)params[1];
				boolean op = (Boolean)params[2];
				mesg=this.requestBuilder.buildGetZoneRequest(message.getCommunityId(), uids, action, op);
				break;
																																																																																
			case 42:
				mid3 = (String)params[0];
				mesg=this.requestBuilder.buildGetMessageRequest(message.getCommunityId(), mid3);
				break;
				
			case 43:
				mesg=this.requestBuilder.buildVCardRequest(message.getCommunityId(), (Hashtable)params[0]);
				break;
				
			case 44:
				mid3 = (String)params[0];
				mesg=this.requestBuilder.buildMediaRequest(message.getCommunityId(), mid3);
				break;
				
			case 45:
				maxItems = ConfigManager.getInstance().getCommunityInt(message.getCommunityId(), "roomsListItemsLimit", 25);
				
				pairs = new Hashtable();
				pairs.put("GN", "*");
				mesg=this.requestBuilder.buildSearchRequest(message.getCommunityId(), maxItems, pairs);
				break;
				
			case 46:
				pairs = new Hashtable();
				for(int i = 0; i < params.length - 2; i = i + 2) {
					pairs.put(params[i], params[i+1]);
				}
				mesg=this.requestBuilder.buildAuthLoginRequest(message.getCommunityId(), (String)params[params.length-1], pairs, true);
				break;
																																																																																		
			default:
				break;
		}
		// append the built request; batched requests are joined with " & "
		
		int seq = message.getRequestCount();
		String currText = message.getText();
		if(currText == null) {
			currText = new String();
		}
		if(v && seq > 1) {
			currText = currText.concat(" & ");
		}
		message.setText(currText.concat(mesg == null ? "" : mesg.toString()));
	}
	
	public final void itemAdded(Transaction message) {
		try {
			eventLog.record(message);
		} catch (Exception e) {

		}
		message.setText((String) null);
		Integer key = new Integer(message.getCommunityId());
		TransactionManager listener = (TransactionManager) listeners.get(key);
		if (listener != null) {
			listener.handleResponse(message);
		} else {
			new StringBuffer().append("No Listener Found: ").append(message.getCommunityId()).toString();
		}
	}
	
	public final void itemChanged(Transaction message) {
		Vector tmp;
		String text = message.getText();
		String code = "";
		String status2 = message.getText().substring(4, 6);
		if (text.startsWith("TERMINAL_ERROR")) {
			tmp = new Vector();
			tmp.addElement(new Integer(63));
			message.setResponse(tmp, 0);
			TransactionManager listener;
			if ((listener = (TransactionManager) listeners.get(new Integer(message.getCommunityId()))) != null) {
				listener.handleResponse(message);
			}
			return;
		}
		if (text.startsWith("WV")) {
			if (status2.equals("OR")) {
				boolean startAutoSync = false;
				if(message.getParams() != null) {
					try {
						Object[] params = (Object[]) message.getParams();
						Boolean buy = null;
						startAutoSync = ((Boolean)params[2]).booleanValue();					
					} catch(Exception ex) {}
				}
				if(startAutoSync) {
					code = "WV12ST0 ST=200";
				}
			}
		}
		else if(text.startsWith("http")) {
			message.setResult(code);
			itemAdded(message);
			return;     
		}
		if ("".equals(code)) {
			tmp = new Vector();
			tmp.addElement(new Integer(56));
			if (status2.equals("YS") || status2.equals("LR")) {
				boolean q = false;
				try {
					Object[] params = (Object[]) message.getParams();
					q = (Boolean)params[0];
				} catch(Exception e) {}
				int error;
				if (status2.equals("YS")) {
					if (q) {
						error = ErrorCodes.FLAGGED_YS_ERROR;
					} else {
						error = ErrorCodes.DEFAULT_ERROR;
					}
				} else if (q) {
					error = ErrorCodes.FLAGGED_LR_ERROR;
				} else {
					error = ErrorCodes.DEFAULT_ERROR;
				}
				tmp.addElement(new Integer(error));
			} else {
				tmp.addElement(new Integer(ErrorCodes.DEFAULT_ERROR));
			}
			message.setResponse(tmp, 0);
			TransactionManager listener;
			if ((listener = (TransactionManager) listeners.get(new Integer(message.getCommunityId()))) != null) {
				listener.handleResponse(message);
			}
			return;
		}
		message.setResult(code);
		itemAdded(message);
	}
	
	public final void itemRemoved(Transaction message) {
		eventLog.record(message);
		Integer key = new Integer(message.getCommunityId());
		TransactionManager listener = (TransactionManager) listeners.get(key);
		if (listener != null) {
			if (message.getType().equals("upload") || message.getType().equals("download")) {
				listener.notifyListener(message);
			}
		} else {
			new StringBuffer().append("No Listener Found: ").append(message.getCommunityId()).toString();
		}
	}
	
	public final void addListener(TransactionManager listener, int key) {
		Integer aiName = new Integer(key);
		this.listeners.put(aiName, listener);
	}
	
	public final void setSessionKey(int community, String sessionId) {
		this.requestBuilder.setValue(community, sessionId);
		this.sessionKeys[community] = sessionId;
	}
	
	public final String getSessionKey(int id) {
		return sessionKeys[id];
	}
	
	public final String getNameFor(int community) {
		return this.requestBuilder.getValue(community);
	}

	public final boolean getEnabled() {
		return this.enabled;
	}
	
	public final void setEnabled(final boolean b) {
		this.enabled = b;
	}
	
	// hand-rolled UTF-8 encoding, each char as one to three bytes
 public static byte[] toUtf8Bytes(final String string) {
	    if (customUtf8) {
	        final char[] ai = new char[string.length()];
	        string.getChars(0, string.length(), ai, 0);
	        final char[] ai1 = ai;
	        final int l1 = ai.length;
	        char[] ai2 = ai1;
	        int i2 = ai1.length;
	        int i = 0;
	        for (int j1 = 0; j1 < i2; j1++) {
	            if (ai2[j1] <= 0x7f) {
	                i++;
	            }
	            else if (ai2[j1] <= 2047) {
	                i += 2;
	            }
	            else {
	                i += 3;
	            }
	        }

	        final byte[] byte0 = new byte[i];
	        i2 = 0;
	        for (int i1 = 0; i1 < l1; i1++) {
	            if (ai1[i1] <= 0x7f) {
	                byte0[i2] = (byte)ai1[i1];
	                i2++;
	            }
	            else {
	                if (ai1[i1] <= 2047) {
	                    byte0[i2] = (byte)(0xc0 | 0x3f & ai1[i1] >> 6);
                        i2++;
	                    byte0[i2] = (byte)(0x80 | 0x3f & ai1[i1]);
	                    i2++;
	                    continue;
	                }

	                byte0[i2] = (byte)(0xe0 | 0xf & ai2[i1] >> 12);
	                i2++;
	                byte0[i2] = (byte)(0x80 | 0x3f & ai2[i1] >> 6);
	                i2++;
	                byte0[i2] = (byte)(0x80 | 0x3f & ai2[i1]);
	                i2++;
	            }
	        }
	        return byte0;
	    }

	    try {
	        return string.getBytes("UTF-8");
	    }
	    catch (Exception _ex) {
	        return string.getBytes();
	    }
	}
 
	public static String decodeUtf8(final byte[] byteArray) {
	    String s = null;
	    String utf8;
	    if (customUtf8) {
	        try {
	            utf8 = new String(decodeUtf8Chars(byteArray));
	        }
	        catch (Exception e) {
	            utf8 = new String(byteArray);
	        }
	        
	    } else {
	    try {
		utf8 = new String(byteArray, "UTF-8");
	    }
	    catch (Exception e) {
		utf8 = new String(byteArray);
	    }
	    }

	    return utf8;
	}
	
	// first pass counts the chars, second pass decodes them
	private static char[] decodeUtf8Chars(final byte[] byteArray) throws Exception {
	    char[] chars = null;
	    final byte[] byteArray2 = byteArray;
	    final int length = byteArray2.length;
	    byte[] array2 = byteArray2;
	    int value = 0;
	    for(int i = 0; i < length; i++) {
		if((array2[i] & 0xE0) == 0xE0) {
		    i += 2;
		    if(i >= array2.length) {
			throw new Exception("Incomplete input");
		    }
		    ++value;
		}
		    
		    else if((array2[i] & 0xC0) == 0xC0) {
			++i;
			if(i >= array2.length) {
			    throw new Exception("Incomplete input");
			    }
			++value;
			}
		    else {
			if (array2[i] >= 0x80) {
			    throw new Exception(new StringBuffer().append("Bad input encountered: ").append(array2[i]).toString());
			}
			++value;
		    }
	    }
	    int value2 = 0;
	    chars = new char[value];
	    int count= 0;
	    for(int i1 = 0; i1<length; i1++) {
		if((byteArray[i1] & 0xE0) == 0xE0) {
		    if(i1+2 >= byteArray.length) {
			throw new Exception("Incomplete input");
		    }
		    value2 = ((byteArray[i1] & 0xF) << 12);
		    ++i1;
		    if((byteArray[i1] & 0x80) != 0x80) {
			throw new Exception(new StringBuffer().append("Bad input byte: ")
			    .append(byteArray[i1]).toString());
		    }
		    value2 |= ((byteArray[i1] & 0x3F) << 6);
		    ++i1;
			if((byteArray[i1] & 0x80) != 0x80) {
			    throw new Exception(new StringBuffer().append("Bad input byte: ")
				.append(byteArray[i1]).toString());
			}
		    value2 |= (byteArray[i1] & 0x3F);
		}
			else
			    if((byteArray[i1] & 0xC0) == 0xC0) {
				if(i1+1 >= byteArray.length) {
				    throw new Exception ("Incomplete input");
				}
				value2 = ((byteArray[i1] & 0x1F) << 6);
				++i1;
				if((byteArray[i1] & 0x80) != 0x80) {
				    throw new Exception(new StringBuffer().append("Bad input byte: ")
					    .append(byteArray[i1]).toString());
				    }
				value2 |= (byteArray[i1] & 0x3F);
			    }
			else {
			    if(byteArray[i1] >= 0x80) {
				throw new Exception(new StringBuffer().append("Bad input encountered: ")
					.append(byteArray[i1]).toString());
			    }
			    value2 = byteArray[i1];
			}
		chars[count++] = (char) value2;
	    }
	    return chars;
	}
    
    public static String stripWvPrefix(String s) {
	    if(s.indexOf("wv:") != -1) {
	        s = s.substring(s.indexOf(':') + 1);
	    }
	    return s;
	}
    
    public static String normalizeUserKey(String s, int community) {
		String s2 = s.substring(0, s.indexOf(frameStart) == -1 ? s.length() : s.indexOf(frameStart));
		if(ConfigManager.getInstance().getCommunityBoolean(community, "setUserKeyFromSessionId", false) && s2.indexOf("wv:") == -1) {
		    s2 = new StringBuffer().append("wv:").append(s2).toString();
		}
		return s2;
    	}
    
    public final void sendHttpPost(Transaction message) {
		HttpConnection c = null;
		OutputStream os = null;
		String text = "";
		String text2 = "";
		String text3 = "";
		try {
			if((message.getText()).startsWith("http")){
				text = message.getText();
			} else {
				text = message.getUrl();
			}
			text2 = ConfigManager.getInstance().getString("userAgent", "");
			text3 = ConfigManager.getInstance().getString("defaultLang", "en");
			if (TextUtil.language != null) {
				text3 = TextUtil.language;
			}
			c = (HttpConnection) Connector.open(text);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", ConfigManager.getInstance().getString("MessageContentType", "application/vnd.wv.csp.sms"));
			c.setRequestProperty("Content-Language", text3);
			c.setRequestProperty("ifollow_imps_j2me_agent", new StringBuffer().append(text2).append("_").append(TextUtil.formatName(TextUtil.language)).append("-").append(TextUtil.buildVersion).toString());
			c.setRequestProperty("User-Agent", text2);
			c.setRequestProperty("ifollow_imps_j2me_version", TextUtil.impsVersion);
			if(ConfigManager.getInstance().getBoolean("SelfUpgradeable", false))
			{
				c.setRequestProperty("client_self_upgrade", "1");
			}
			if(ConfigManager.getInstance().getBoolean("CloseConnection", true))
			{
				c.setRequestProperty("Connection", "close");
			}
			byte[] array = null;
			if (c != null) {
				os = ((OutputConnection) c).openOutputStream();
				array = toUtf8Bytes(message.getText());
				os.write(array);
			}
			os.close();
			os = null;
			// Reading the status sends the request: some implementations only send it then.
			c.getResponseCode();
			((Connection) c).close();
			c = null;
		} catch (IOException ioe) {

		} finally {
			try { if (os != null) os.close(); } catch (IOException e) {}
			try { if (c != null) ((Connection) c).close(); } catch (IOException e) {}
		}
		return;
	}

	public static void startAsync(Transaction message, Object[] params) {
		new TransferThread(message, params).start();
	}

	public final void registerManager(TransactionManager manager, int community) {
		addListener(manager, community);
	}

	/**
	 * The session id of communities with setUserKeyFromSessionId is Base64 text whose decoded
	 * form carries the user key.
	 */
	public static String decodeSessionId(final String sessionId) {
		final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		final byte[] out = new byte[sessionId.length() * 3 / 4 + 3];
		int length = 0;
		int bits = 0;
		int bitCount = 0;
		for (int i = 0; i < sessionId.length(); i++) {
			int value = alphabet.indexOf(sessionId.charAt(i));
			if (value < 0) {
				continue;
			}
			bits = (bits << 6) | value;
			bitCount += 6;
			if (bitCount >= 8) {
				bitCount -= 8;
				out[length++] = (byte) (bits >> bitCount);
			}
		}
		final byte[] decoded = new byte[length];
		System.arraycopy(out, 0, decoded, 0, length);
		return decodeUtf8(decoded);
	}
}
