package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * CIR handler that receives push notifications over SMS.
 * It registers to one or more push ports and listens for incoming SMS messages,
 * and keeps the CIR sessions of the different communities alive.
 */
public final class SmsCirHandler extends CirPoller implements MessageListener, Storable {
    /**
     * Static and shared by all handlers. It is null until registerPushConnections runs and again
     * after execute2.
     */
    public static MessageConnection[] connections;
    
    // used to keep the session key for different communities
    private static String[] sessionIds; 
    private String callbackClass; 
    private boolean active;
    private boolean[] loggedIn;
    // flag that indicates if the ports have been registered
    private boolean pushRegistered;
    private int communityIndex;
    // post-login URL of the community the last request was made for
    private String url;
    private boolean loginSmsSent;

    public SmsCirHandler(ProtocolHandler connection, String sessionId, int communityId)
    {
        super(connection, "SMSCIR_HANDLER");
        
    	try {
			// Restores the stored session ids before this community's slot is set. A failed load
			// leaves sessionIds null, so a fresh array is created below.
			RmsManager.load(this);
		} catch (Exception e3) {
		}
		// Sized cirSlotCount and indexed by community id. Every instance shares it, and it is
		// persisted through writeTo.
		if(sessionIds==null) {
			sessionIds = new String[CirPoller.cirSlotCount];
		}
		
    	//sessionId may be null if we are reading an existing config
    	sessionIds[communityId] = sessionId==null?sessionIds[communityId]:sessionId; 
        this.communityIndex = communityId;
        loggedIn = new boolean[CirPoller.cirSlotCount];
        for (int i=0;i<CirPoller.cirSlotCount;i++) loggedIn[i]=false;
    	callbackClass = ConfigManager.getInstance().getString("callBackClassName",null);
        CirPoller.markReconnectRequested();
        try {
			// Saved right away so the new session id survives a restart.
			RmsManager.save(this);
		} catch (Exception e3) {
		}
        
        active = true;
        setPriority(Thread.MIN_PRIORITY);
        // Start the thread
        start();
    }

    /**
     * Constructor used during initialization to read the stored configuration
     * of the cir handler
     */
    public SmsCirHandler() {
    	// Only restores session ids; it has no connection and starts no thread.
    	super(null, "SMSCIR_HANDLER");
    	pushRegistered = false;
    	try {
			RmsManager.load(this);
		} catch (Exception e3) {
		}
    	active = true;
    }
    
	/**
	 * Sets the session id of a community. Returns true if no community
	 * has a session id left
	 * @param communityIndex
	 * @param sessionId
	 * @return
	 */
	public boolean setSessionId(int communityIndex,String sessionId) {
		// Returns true only when every slot is null or empty. The ids are saved either way.
		boolean disabled = true;
		sessionIds[communityIndex] = sessionId;
		for (int i=0;i<sessionIds.length;i++) {
			if (sessionIds[i] != null && sessionIds[i].length() > 0) {
				disabled = false;
				break;
			}
		}
		try {
			RmsManager.save(this);
		} catch (Exception e2) {
		}
		return disabled;
	}
	
	/**
	 * Registers the push ports if they have not been registered yet
	 */
	public void ensureRegistered() {
		if (!pushRegistered) {
			registerPushConnections();
		}
	}
    /**
     * Pauses the handler and closes the push connections
     */
    public void execute2() {
    	// Pauses before closing. Each listener is removed before its connection is closed so no
    	// callback arrives on a closing connection.
    	super.paused = true;
    	if (connections == null) return;
    	
    	// unregister the incoming connections by removing their message listeners
		pushRegistered = false;
    	for (int i=0;i<connections.length;i++) {
    		try {
    			if (connections[i]!=null) connections[i].setMessageListener(null);
    			if (connections[i]!=null) connections[i].close();
    		} catch (Exception e2) {}
    	}
    	// A null array lets the next registration build new connections.
    	connections = null;
    }
    
    private void registerPushConnections() {
    	// register the incoming connections
    	pushRegistered = true;
		// One slot per configured push entry. The keys are numbered from 1 and land in slot i-1.
		connections = new MessageConnection[ConfigManager.getInstance().getInt("totalMidletPush", 0)];
    	final int connectionNum = connections.length;

    	for (int i=1;i<connectionNum+1;i++) {
    		String pushConnection = ConfigManager.getInstance().getString("Dynamic_MIDlet-Push-"+i,null);
            if (pushConnection !=null) {
            	try {
            		String filter = "*";
            		// The entry may be "connection,filter" and is split at the first comma.
            		// Without a comma the filter is "*".
            		int index = pushConnection.indexOf(",");
            		if (index!=-1) {
            			filter = pushConnection.substring(index+1);
            			pushConnection = pushConnection.substring(0,index);
            		}
            		PushRegistry.registerConnection(pushConnection, callbackClass, filter);
            	} catch (Exception e1) {
            		// registration failed, the connection is still opened below
            	}
	    		// Opened even when push registration failed. A failed open leaves the slot null.
	    		try {
	            	connections[i-1] = (MessageConnection) Connector.open(pushConnection);
	    			connections[i-1].setMessageListener(this);
	    		} catch (Exception e1) {
	    			// connection could not be created
	    		}
            } else {
            	connections[i-1]=null;
            }
    	}
    }
    
    private boolean sendLoginSms() {
    	if (cirSmsEnabled && connections == null) {
    		registerPushConnections();
    	}
    	try {
	    	// monitorLoop keeps this rate while a reconnect is requested and the connection is
	    	// disabled.
	    	pendingRateMs = keepAliveMs;
            if (statusText !=null && statusText.length()>0) {
		    	WorkerThread2.sleep(2000);//wait for the registration to take effect
		    	// No SMS is sent when statusText is null or empty, but the method still returns
		    	// true.
		    	MessageConnection tmpConnection = (MessageConnection) Connector.open("sms://" + statusText + ":" + clientKey);
		    	try {
			        try{
			            PushRegistry.registerConnection("sms://" + statusText + ":" + clientKey, callbackClass, "*");
			        }catch(Exception ex){
			        }
		    		TextMessage tmpMsg = (TextMessage) tmpConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			    	tmpMsg.setPayloadText("HELO " );
			    	tmpConnection.send(tmpMsg);
		    	} catch (Exception e1) {
		    		e1.printStackTrace();
		    	} finally {
			    	// Closed in finally, so a failed send still releases the connection. Send
			    	// errors do not make the method return false.
			    	tmpConnection.close();
		    	}
    		}
	    	connection.setEnabled(false);
    	} catch (Exception e) {
	    	// exception during sending login sms
	    	e.printStackTrace();
	    	return false;
    	}
    	return true;
    }

    /**
     * Called while execute loop is paused
     */
    private void monitorLoop() {
        // Lower our priority
        this.setPriority(Thread.MIN_PRIORITY);

        // Wait until run loop is signalled to continue
        while(!stopped) {
            // Waits in 20 second steps until stopped becomes true.
            synchronized(pollLock) {
                try {
                    pollLock.wait(20000);
                } catch (InterruptedException e) {
                	e.printStackTrace();
                }
            }
        }

        // Reset timers
		pollRate = fastPollRateMs;
		lastPollTime = 0;

        // Main polling loop
        while(stopped) {
            synchronized(this) {
                try {
                    this.wait(pollRate);
                    // A poll request ends the loop, and pollingStopped then runs.
                    if (pollRequested) {
                        break;
                    }
                    if (stopped) {
	        			// keep the pending rate while a reconnect is requested and the connection is disabled
	        			if (pendingRateMs >0L && isReconnectRequested() && !connection.getEnabled()) {
	        				pollRate = pendingRateMs;
	        			} else {
		                // A rate below the fast rate is reset to it together with the timer.
		                if (pollRate < fastPollRateMs) {
		                    lastPollTime = 0;
		                    pollRate = fastPollRateMs;
		                }

		                lastPollTime  += pollRate;
		                // Example: with a fast rate of 5000 ms and fastToNormalMs of 60000, the
		                // switch comes on the 13th wait, at 65000.
		                if (pollRate == fastPollRateMs && lastPollTime > fastToNormalMs) {
		                    pollRate = normalPollRateMs;
		                    lastPollTime = 0;
		                }
		                // lastPollTime is not reset here. Once past normalNoPollMs, the unregister
		                // requests go out again after every later wait.
		                if (noPollState && pollRate == normalPollRateMs && lastPollTime > normalNoPollMs) {
		                	for (int i=0;i<sessionIds.length;i++) {
		                		if (sessionIds[i]!=null && sessionIds[i].length()>0) {
				                	final Transaction sRequest = createCirRequest(i);
				                	sRequest.setArguments(new Object[]{new Boolean(true)},0);
				                    final Boolean[] unregisterParam = {new Boolean(false)};
				            	    connection.handleRequest(4,unregisterParam,sRequest,false);
				                    ProtocolHandler.send(sRequest,false);
		                		}
		                	}
		                }
	        			}
                    }
                } catch(Exception e) {}
            }

            if(stopped && active) {
            if (pollEnabled) {
				// Send the sessionIds while polling is enabled
            	for (int i=0;i<sessionIds.length;i++) {
            		// This branch sends for any non-null id. The keepalive branch below also needs
            		// a non-empty session key from the connection.
            		if (sessionIds[i]!=null) {
               			Transaction sRequest = createCirRequest(i);
                        connection.handleRequest(17,null,sRequest, false);
                        ProtocolHandler.send(sRequest,false);
               		}                
            	}
			} else {
				// Send keepalive while waiting for push
            	for (int i=0;i<sessionIds.length;i++) {
            		//if we have receiving channel for the specific community then we don't have to do keepalive.
            		if (ChannelRegistry.getInstance().getChannel(i) == null) {
	            		String tmpSession = this.connection.getSessionKey(i);
	            		if (sessionIds[i]!=null && tmpSession!=null && tmpSession.length()>0) {
            				Transaction sRequest = createCirRequest(i);
            				// The rate is sent in seconds, e.g. 300000 ms becomes 300.
            				Integer[] pollRateParam = {new Integer((int)(pendingRateMs /1000))};
                            connection.handleRequest(19,pollRateParam,sRequest,false);
	                        ProtocolHandler.send(sRequest,false);
	                }
				}
					}
	   	}
            }
        }
        pollingStopped();
    }

    /**
     * creates a cir request
     * @param communityIndex
     * @return - request with fields populated
     */
    protected final Transaction createCirRequest(int communityIndex)
    {
    	int tmpReceivingChannel = ChannelRegistry.getInstance().getChannelId();
        final Transaction msg = new Transaction(tmpReceivingChannel);
        msg.setCommunityIndex(communityIndex);
        url = ConfigManager.getInstance().getCommunityString(communityIndex, "postLoginURL", "");
        msg.setUrl(url);
        msg.setTimestamp(System.currentTimeMillis());
        msg.setSource("CIR");
        msg.setRequestId(Transaction.newRequestId());
        return msg;
    }

    /**
     * Initializes the cir sessions, then runs the monitor loop
     */
    public void execute()
    {
    	int j = 0;
    	//this will enable initialization of the cir
    	super.paused = false;
		for (int i=0;i<sessionIds.length;i++) {
			if (sessionIds[i]!=null && !isCirTcpEnabled(i)) {
				final Transaction sRequest = createCirRequest(i);
				// Adds 100 seconds to the rate, e.g. 300000 ms becomes 400. The request is sent
				// only when handleRequest produced a body.
				Integer[] pollRateParam = {new Integer((int)(pendingRateMs /1000) + 100)};
	            connection.handleRequest(19,pollRateParam,sRequest,false);
	            if (sRequest.getBody()!=null && sRequest.getBody().length()>0) {
	        		ProtocolHandler.send(sRequest,false);
	            }
			}
                    }

		connection.setEnabled(false);

        //set poll to disabled
        pollEnabled = false;
        
        // wait for resume in order to wait for connection to be enabled
		while (!stopped) {
			// Polls in 5 second steps until stopped becomes true.
			WorkerThread2.sleep(5 * 1000);
		}
		// try to resume the login using the sms-cir
		if (isReconnectRequested()) {
			try {
				loginSmsSent = sendLoginSms();
			} catch (Exception e) {
			}
		}
		// && binds tighter than ||. The sessions are logged out when no reconnect is requested, or
		// when the login SMS failed and no reconnect attempts remain.
		if (!loginSmsSent && reconnectAttempts <= 0 || !isReconnectRequested()) {
			// logout from all the sessions
			for (int i=0;i<sessionIds.length;i++) {
				if (sessionIds[i]!=null && !isCirTcpEnabled(i))
				{
					j++;
					final Transaction sRequest = createCirRequest(i);
	            	sRequest.setArguments(new Object[]{new Boolean(true)},0);
	                final Boolean[] unregisterParam = {new Boolean(false)};
	        	    connection.handleRequest(4,unregisterParam,sRequest,false);
                    ProtocolHandler.send(sRequest,false);
				}
			}
			// j counts the sessions just logged out. An immediate request follows only when that
			// count equals cirSlotCount - 1.
			if (j==cirSlotCount -1 && !isReconnectRequested()) {
				requestImmediate();
			}
		}

    	monitorLoop();
    }

    //*******************************************/
    //Port Listener Implementation
    //*******************************************/
    public void notifyIncomingMessage(MessageConnection conn) {
		Message msgCurr = null;
		try {
			// A failed receive leaves the message null, so no community matches and every session
			// is polled below.
			msgCurr = conn.receive();
		} catch(Exception e) {
			// message could not be received
		}

		String msgReceived = extractText(msgCurr);
		int index = findCommunityIndex(msgReceived);
		if (index>=0) loggedIn[index] = true;
		if (index!=-1) {
            url = ConfigManager.getInstance().getCommunityString(index, "postLoginURL", "http://203.0.113.10/web/wv.dll");

            // send a poll request for the notified community
            final Transaction sRequest = createCirRequest(index);
            connection.handleRequest(17,null,sRequest, false);
            ProtocolHandler.send(sRequest,false);
        } else {
			for (int i=0;i<sessionIds.length;i++) {
				if (sessionIds[i]!=null) {
					// send a poll request for each session of each community that uses the SMSCIR
		            url = ConfigManager.getInstance().getCommunityString(i, "postLoginURL", "http://203.0.113.10/web/wv.dll");
		            final Transaction sRequest = createCirRequest(i);
		            connection.handleRequest(17,null,sRequest, false);
			    	ProtocolHandler.send(sRequest,false);
		        	}
				}
			}
		}

    private static String extractText(Message curMsg) {
		String messageReceived = null;
		if (curMsg != null) {
			if (curMsg instanceof TextMessage) {
				messageReceived = ((TextMessage) curMsg).getPayloadText();
			} else if (curMsg instanceof BinaryMessage) {
				byte[] tmpArray = ((BinaryMessage) curMsg).getPayloadData();
				if (tmpArray != null) {
					// Bytes are decoded with the platform default charset.
					messageReceived = new String(tmpArray);
				}
			}
		}
		return messageReceived;
    }
    private static int findCommunityIndex(String messageReceived) {
		int index = -1;
		if (messageReceived != null) {
			if (sessionIds != null) {
				for (int i = 0; i < sessionIds.length; i++) {
					// the message matches the first community whose session id it contains
					if (sessionIds[i] != null && messageReceived.indexOf(sessionIds[i]) != -1) {
						index = i;
						break;
					}
				}
			}
		}
		return index;
    }

    public static int readIncomingIndex() {
    	return findCommunityIndex(readPendingMessage());
    	}
    
    public static String readPendingMessage() {
    	String retval = null;
    	// Lists only connections with pending input. Only the first one is read, and receiving
    	// consumes its message.
    	String[] smsListOfConn = PushRegistry.listConnections(true);
    	if (smsListOfConn.length>0) {
    		// retrieve messages
    		Connection smsCon = null;
    		try {
       			smsCon = (Connection) Connector.open(smsListOfConn[0]); 
       			retval = extractText(((MessageConnection)smsCon).receive());
        	} catch (Exception e) {
    		}
        	try {
    			if (smsCon!=null) smsCon.close();
    		} catch (Exception e1) {
    		}
    	}
    	return retval;
    }

    public void reset() {
    }
    
	public void readFrom(DataInputStream iStream) {
		try {
			int len = CirPoller.cirSlotCount;
			sessionIds = new String[len];
			for(int i=0;i<len;i++) {
				// One UTF string per slot. An empty string becomes null, mirroring writeTo, so a
				// stored empty id and null cannot be told apart.
				sessionIds[i] = iStream.readUTF();
				if (sessionIds[i].length()==0) sessionIds[i]=null;
			}
		} catch (IOException e) {
			// rethrowUnchecked never returns. The throw here only ends the path for Java's
			// reachability rules, and the IOException propagates unchecked.
			throw SmsCirHandler.<RuntimeException>rethrowUnchecked(e);
		}
	}

	public void writeTo(DataOutputStream oStream) {
		try {
			
			int len = CirPoller.cirSlotCount;
			for(int i=0;i<len;i++) {
				if (sessionIds[i]==null) {
					oStream.writeUTF("");
				} else {
					oStream.writeUTF(sessionIds[i]);
				}
			}
					
		} catch (IOException e) {
			throw SmsCirHandler.<RuntimeException>rethrowUnchecked(e);
		}
	}

	public boolean readIfPresent(DataInputStream oStream) {
		readFrom(oStream);
		// Always reports the data as read.
		return true;
	}

	public boolean isLoggedIn(int communityIndex) {
		// communityIndex must lie in 0..cirSlotCount-1.
		return loggedIn[communityIndex];
	}

	public void clearLoggedIn(int communityIndex) {
		loggedIn[communityIndex] = false;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public String getDescription() {
		return "SMSCIRHandler" + VersionInfo.getVersionTag();
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Runs the monitor loop; started by ChannelRegistry on a DispatchThread2.
	 */
	final void pollChannels() {
		monitorLoop();
	}

	/**
	 * Once a poll request has ended the monitor loop, the handler pauses and closes its
	 * connections, as requestPoll does for every poller.
	 */
	private void pollingStopped() {
		requestPoll();
	}
}
