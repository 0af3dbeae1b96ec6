/*
 * Keeps a logged-in client reachable by the server over an SMS listener, a TCP socket opened with
 * a HELO handshake, or plain polling as the fallback. work() runs on the worker thread: it opens
 * the enabled channels, picks heartbeat polling or keep-alive mode, then stays in pollLoop(),
 * which waits on this object between calls. While the socket is up, a receiver worker reads lines
 * and a pinger worker sends PING, and the two share pingPending. Receiver and pinger failures go
 * through startReconnector(). Most settings are static, so every instance shares them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.SocketConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class CirConnection extends Worker implements MessageListener {



	public static boolean smsEnabled = false;
	public static boolean socketEnabled = false;
	public static boolean cirPollingEnabled = true;

	private MessageConnection smsConnection = null;
	public javax.microedition.io.SocketConnection socketConnection = null;
	public java.io.InputStream socketIn = null;
	public java.io.OutputStream socketOut = null;

	public static int smsPort = 3716;

	public static boolean pushRegistrationEnabled = false;

	public static String host = null;
	public static int port = -1;
	public static long reconnectDelay = 5000L;
	public static long reconnectAttempts = 5L;
	public static boolean pingPending = false;
	public static long pingInterval = 60000L;
	private static int sessionTimeout;
	public long pollDelay = -1L;
	private static boolean heartbeatMode = true;
	private static boolean loginTimeoutEnabled = true;
	private static long shortPollDelay = 3000L;
	private static long longPollDelay = 7000L;
	private static long idleThreshold = 20000L;
	private static long loginTimeout = 1800000L;

	public static boolean adaptiveDelay = true;
	private long currentDelay = shortPollDelay;
	private long idleElapsed = 0L;
	private boolean stopRequested = false;
	private boolean paused = false;
	private boolean disconnected = false;

	public static String smsDestNumber = "";
	public static String smsDestPort = "";

	public static Client client;
	private LoginListener loginListener;
	private String midletClassName;

	public Worker pinger;
	public Worker receiver;
	public Worker reconnector;
	public byte lineBuffer[] = new byte[300];

	/**
	 * Reads timings from fixed slots: [0] equal to 1 enables the login timeout, [1] is the short
	 * and [2] the long poll delay, [3] the idle threshold, [4] the login timeout and [5] the
	 * session timeout. The array needs at least six entries. host, port and client are static, so
	 * a new instance replaces them for all instances.
	 */
	public CirConnection(Client client, LoginListener loginListener,
			long timeouts[], String host, int port, String midletClassName) {

		loginTimeoutEnabled = (timeouts[0] == 1L);
		shortPollDelay = timeouts[1];
		longPollDelay = timeouts[2];
		idleThreshold = timeouts[3];
		loginTimeout = timeouts[4];
		pollDelay = -1L;
		sessionTimeout = (int)timeouts[5];
		this.host = host;
		this.port = port;
		this.client = client;
		this.loginListener = loginListener;
		this.midletClassName = midletClassName;
	}

	public static void setSmsPort(int port) {
		smsPort = port;
	}

	public final String getHost() {
		return host;
	}

	public final int getPort() {
		return port;
	}

	/**
	 * Restarts the backoff at the short delay and ends pollLoop()'s wait(currentDelay), which is
	 * why the notify is on this object.
	 */
	private final void wakeUp() {
		idleElapsed = 0L;
		currentDelay = shortPollDelay;
		synchronized (this) {
			notifyAll();
		}
	}

	public final void wakeAndStop() {
		stopRequested = true;
		wakeUp();
	}

	public final void resetIdleTimer() {
		idleElapsed = 0L;
	}

	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
	}

	/**
	 * Sets disconnected first, so startReconnector() stops starting reconnects, then drops the SMS
	 * listener and the socket; close errors are ignored.
	 */
	public final void disconnect() {
		disconnected = true;

		try {

			if (smsConnection != null) {
				smsConnection.setMessageListener(null);
				smsConnection.close();
				smsConnection = null;
			}

		} catch (Exception _ex) {
		}
		closeSocket();
	}

	/**
	 * Cancels both workers before the streams close, so their loops see finished set rather than
	 * only an I/O error. A last PING goes out while the output stream is still open, and every
	 * field ends null even when a close throws.
	 */
	public final void closeSocket() {

		if (pinger != null) {
			pinger.cancel();
			pinger = null;

		}

		if (receiver != null) {
			receiver.cancel();
			receiver = null;

		}


		try {

			if (socketOut != null) {
				writeLine("PING");
			}

		} catch (IOException _ex) {
		}
		try {

			if (socketIn != null) {
				socketIn.close();
			}

		} catch (Exception _ex) {
		} finally {
			socketIn = null;
		}
		try {

			if (socketOut != null) {
				socketOut.close();
			}

		} catch (Exception _ex) {
		} finally {
			socketOut = null;
		}
		try {

			if (socketConnection != null) {
				socketConnection.close();
			}

		} catch (Exception _ex) {
		} finally {
			socketConnection = null;
			socketIn = null;
			socketOut = null;
		}
	}

	/**
	 * Returns false when the listening connection or the connection to the destination cannot be
	 * opened. Push registration and HELO send errors are only ignored or printed.
	 */
	public final boolean openSmsConnection() {
		try {

			if (smsConnection != null) {
				smsConnection.setMessageListener(null);
				smsConnection.close();
				smsConnection = null;
			}

		} catch (Throwable _ex) {
		}

		String connStr = "sms://:" + smsPort ;

		// Registers only when listConnections(false) does not already list the same connection
		// string.
		if (pushRegistrationEnabled) {
			try {
				boolean isRegistered = false;
				String registeredConnections[] = PushRegistry
						.listConnections(false);

				for (int i = 0; i < registeredConnections.length; i++) {
					
					if (!registeredConnections[i].equals(connStr))
						continue;
					
					isRegistered = true;
					break;
					
				}

				if (!isRegistered) {
					PushRegistry.registerConnection(connStr, midletClassName,
							"*");
				}

			} catch (Exception _ex) {
			}
		}

		try {

			smsConnection = (MessageConnection) Connector.open(connStr);
			smsConnection.setMessageListener(this);

			// From here pollLoop() waits the session timeout between keep-alives instead of
			// backing off, as long as smsEnabled is set and the client is not busy.
			pollDelay = sessionTimeout;
			if (smsDestNumber != null && smsDestNumber.length() > 0) {
				
				sleep(2000L);

				MessageConnection smsConn = (MessageConnection) Connector
						.open("sms://" + smsDestNumber + ":" + smsDestPort);
				
				try {
					try {
						PushRegistry.registerConnection("sms://"+smsDestNumber + ":" + smsDestPort, midletClassName, "*");
					} catch (final Exception ex) {}			
					
								
					final TextMessage helo = (TextMessage) smsConn.newMessage(MessageConnection.TEXT_MESSAGE);
					helo.setPayloadText("HELO " + client.getSessionId());
					smsConn.send(helo);
				
				} catch (final Exception ex) {
					
					ex.printStackTrace();
					
				} finally {
					smsConn.close();
				}

			}

			client.setPolling(false);

		} catch (Exception _ex) {
			_ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Called for each incoming SMS. The body is read and discarded because only its arrival
	 * matters: the client polls at once, and with TCP enabled the socket is rebuilt through the
	 * reconnector.
	 */
	public void notifyIncomingMessage(
			MessageConnection messageConnection) {
		try {
			messageConnection.receive();
		} catch (Throwable _ex) {
		}

		try {
			client.poll();
			if (socketEnabled) {
				startReconnector(5);
			}
		} catch (Throwable _ex) {
		}
	}

	/**
	 * Lines end in CR LF; the flush is skipped when Client.skipFlush is set.
	 */
	private final void writeLine(String str) throws IOException {
		
		socketOut.write((str + "\r\n").getBytes());
		
		if (!Client.skipFlush) { socketOut.flush(); }
		
	}

	/**
	 * Collects bytes up to a newline or end of stream and decodes them with the platform default
	 * encoding; trim() drops the CR. End of stream yields what was read so far, possibly an empty
	 * string, never null. More than 300 bytes throws, since lineBuffer holds 300.
	 */
	private final String readLine() throws IOException {

		int i = 0;

		int ch=0;
		while (true) {

				this.socketIn.available();
				
				if ((ch = this.socketIn.read()) == -1) {
					break;
				} else if (ch == '\n') {
					break;
				} else {
					if (i >= this.lineBuffer.length) {
						throw new IOException("Line too long");
					}
					this.lineBuffer[(i++)] = (byte) (ch & 0xFF);
				}
		}
		return new String(this.lineBuffer, 0, i).trim();
	}

	/**
	 * Returns true once the server answers OK. It returns false, with the socket closed, when the
	 * client is logged out, has no session id, every try fails or an exception occurs.
	 */
	private final boolean connectSocket(String host, int port) {

		if (!client.isLoggedIn())
			return false;
		try {

			socketConnection = (SocketConnection) Connector
					.open("socket://" + host + ":" + port);

			// Option 0 is SocketConnection.DELAY, set to 0 so small writes go out at once; option
			// 2 is KEEPALIVE, switched on.
			socketConnection.setSocketOption((byte) 0, 0);
			socketConnection.setSocketOption((byte) 2, 1);
			
			App.log("TCP CIR Open for " +  host + ":" + port);

			if (socketConnection != null) {
				socketIn = socketConnection.openInputStream();
				socketOut = socketConnection.openOutputStream();

				int trials = 3;
				boolean helloOk = false;
				int i = 0;
				
				// handshake: the server answers HELO with OK
				while (i < trials) {
					
					if (!client.isLoggedIn() || client.getSessionId() == null) {
						
						closeSocket();
						return false;
					}

					App.log("TCP CIR send HELLO");
					writeLine("HELO "+ client.getSessionId());
					
					App.log("TCP CIR read response for HELLO");
					
					// Checked again after the write, so a logout during the send closes the socket
					// before readLine() blocks.
					if (!client.isLoggedIn() ) {
						
						closeSocket();
						return false;
					}

					String serverReturn = readLine();

					App.log("TCP CIR response for HELLO is "+serverReturn);
					
					// A bad reply counts as a failed try; the HELO is sent again on the same
					// socket, which is closed once every try has failed.
					if (serverReturn == null || !serverReturn.trim().equals("OK")) {
						i++;
						continue;
					}

					helloOk = true;
					break;
				}

				if (!helloOk) {
					closeSocket();
					return false;
				}
			}

		} catch (Exception _ex) {
			
			App.log("TCP CIR response for HELLO is "+_ex);
			closeSocket();
			
			return false;
		}
		return true;
	}

	private final void startListeners() {

		App.log("TCP CIR start listeners");
		
		receiver = new Worker() {

			public boolean finished;
			
			{   
				finished = false;
			}

			public void work() {
				try {
					while (!shutdown && !finished
							&& client.isLoggedIn()) {

						String serverDataLine = readLineOf(CirConnection.this);
						App.log("TCP CIR data received: "+serverDataLine);
						// An OK answers a PING. Clearing pingPending and notifying the pinger ends
						// its 10-second wait early; the lock is taken because sleepFor() waits on
						// the pinger.
						if (serverDataLine.startsWith("OK")) {
							pingPending = false;

							if (pinger != null) {
								synchronized (pinger) {
									pinger.notify();
								}
							}

							continue;
						}

						if (serverDataLine.startsWith("WVCI")) {
							if (!shutdown && !finished
									&& client.isLoggedIn()) {
								client.poll();
							}

							continue;
						}

						// Any line other than OK or WVCI is treated as an error, and the
						// reconnector rebuilds the socket.
						reportError(CirConnection.this, 2);
					}
				} catch (Exception _ex) {
					if (!shutdown && !finished
							&& client.isLoggedIn()) {
						reportError(CirConnection.this, 3);
					}
					if (shutdown) {
						disconnect();
					}
				}
			}

			// Sets finished, then closes the streams so a read blocked in readLine() fails; work()
			// then leaves its loop without reporting an error.
			public void cancel() {
				finished = true;
				try {
					socketOut.close();
					socketIn.close();
				} catch (Exception _ex) {
				}
				try {
					socketOut.write(new byte[0]);
				} catch (Exception _ex) {
				}

			}

		};
		receiver.start();

		pinger = new Worker() {
		
			public boolean finished;
			
			{   
				finished=false;
			}
			
			public void work() {
				App.log("TCP CIR Pinger started");
				try {
					while (!shutdown && !finished
							&& client.isLoggedIn()) {

						if (socketOut == null)
							continue;

						synchronized (socketOut) {
							// Each round sends at most two PINGs, each followed by a 10-second
							// wait. For example, no reply to either leaves pingPending true after
							// about 20 seconds and reports error 4; an OK instead leads to a wait
							// of pingInterval before the next round.
							for (int controlLoop = 0; controlLoop < 2; controlLoop++) {
								
								pingPending = true;
								
								if (shutdown || finished || !client.isLoggedIn()) {
									pingPending = false;
									break;
								}
								
								App.log("TCP CIR Send PING");

								writeLineTo(CirConnection.this, "PING");

								sleepFor(10000L);

								if (!pingPending)
									break;

								App.log("TCP CIR PING timeout");
							}
							if (pingPending)
								reportError(CirConnection.this, 4);
							else if (!shutdown && !finished
									&& client.isLoggedIn()) {
								sleepFor(pingInterval);
							}
						}
					}
				} catch (Exception _ex) {
					reportError(CirConnection.this, 5);
				}

			}

			public synchronized void sleepFor(long time) throws Exception {
				wait(time);
			}

			public synchronized void cancel() {
				finished = true;
				try {
					notifyAll();
				} catch (Exception _ex) {
				}

			}

		};
		pinger.start();
	}

	/**
	 * Closes any old socket and workers first. On failure the reconnector takes over and the call
	 * returns false at once.
	 */
	public final boolean connectTcp() {

		closeSocket();
		
		if (connectSocket(host, port)) {
			startListeners();
			return true;
		}
		
		startReconnector(1);

		return false;
		
	}

	/**
	 * With adaptiveDelay on, the given delay also becomes the long backoff delay.
	 */
	public void setPollDelay(long pollDelay) {
		
		this.pollDelay = pollDelay;
		
		if (adaptiveDelay){
			longPollDelay = pollDelay;
		}
		
	}

	/**
	 * Runs until shutdown, stopPolling() or wakeAndStop(). Each turn waits currentDelay unless
	 * woken, then polls (heartbeat mode) or sends a keep-alive; the call is skipped while the
	 * network is not ready or the connection is paused.
	 */
	public void pollLoop() {

		setPriority(Thread.MIN_PRIORITY);

		while (!App.network.isReady()) { sleep(1000); }
			
		
		resetIdleTimer();
		currentDelay = shortPollDelay;

		while (!shutdown) {

			synchronized (this) {
				try {
					wait(currentDelay);
				
					if (shutdown || stopRequested) {
						break;
					}
					
					if (!App.network.isReady()) {
						continue;
					}
					
					if (shutdown) {
						break;
					}
							
					// back off unless a push channel is up and the client is idle
					if (	(pollDelay <= 0L) || 
							(  ( !socketEnabled || receiver == null ) && !smsEnabled ) || 
								client.isBusy() ) {
							
							// A delay below the short one, left over from push mode, is raised to
							// it and the idle count restarts.
							if (currentDelay < shortPollDelay) {
								resetIdleTimer();
								currentDelay = shortPollDelay;
							}

							// Example with short 3000, long 7000 and threshold 20000: idleElapsed
							// reaches 21000 on the seventh short wait, which switches to the long
							// delay and resets the count. With a login timeout of 1800000, the
							// 258th long wait (1806000) logs out with code 4.
							idleElapsed += currentDelay;

							if (currentDelay == shortPollDelay	&& idleElapsed > idleThreshold) {
									currentDelay = longPollDelay;
									idleElapsed = 0L;
							}

							if (loginTimeoutEnabled && currentDelay == longPollDelay	&& idleElapsed > loginTimeout) {

							client.logout(false, true);
							loginListener.loginDenied(4,null);
							
						}
					} else {
						currentDelay = pollDelay;
					}
				} catch (Exception _ex) {
				}
			}

			if (shutdown) {
				break;
			}
			
			if (shutdown
					|| !App.network.isReady()
					|| paused) {
				continue;
			}

			// In keep-alive mode the poll delay is sent in seconds; for example 60000 ms sends 60.
			if (heartbeatMode) {
				client.poll();
			} else {
				
				client.keepAlive( (int) pollDelay / 1000);
			}
		}
		
		if (shutdown) {
			cancel();
		}
	}

	public void stopPolling() {
		stopRequested = true;
	}

	/**
	 * Closes channels left from an earlier run and clears disconnected so reconnects are allowed
	 * again. The keep-alive asks for the session timeout in seconds plus 100; for example 120000
	 * ms gives 220.
	 */
	public final void work() {
		loginListener.updateTCPCIR(host, "" + port);
		
		try {
			disconnect();
		} catch (Exception _ex) {
		}
		disconnected = false;

		client.keepAlive( (sessionTimeout / 1000) + 100);

		client.setPolling(false);
		heartbeatMode = false;

		while (!App.network.started) {
			
			sleep(5000); 
			
		}

		boolean smsOk = false;
		
		if (smsEnabled) {
			try {
				smsOk = openSmsConnection();
			} catch (Exception _ex) {
			}
		}

		boolean socketOk = false;
		
		if (socketEnabled) {
			
			socketOk = connectTcp();
		}

		// Runs when every enabled channel failed or none is enabled. With polling allowed the
		// client polls in heartbeat mode. Otherwise it logs out with code 5, except when TCP was
		// enabled, because connectTcp() already started the reconnector, which logs out after its
		// last failed try.
		if (((smsEnabled || socketEnabled) && !smsOk && !socketOk)
				|| (!smsEnabled && !socketEnabled)) {
			
			if (cirPollingEnabled) {
				
				heartbeatMode = true;
				
				client.setPolling(true);
				wakeUp();
				
			} else if ((!smsEnabled && !socketEnabled)
					|| (!socketEnabled && !smsOk)) {
				stopPolling();
				client.logout(false, true);
				loginListener.loginDenied(5, null);
			}
		}
		

		pollLoop();
	}

	/**
	 * Closes the socket, then starts a reconnect worker only if none is running and disconnect()
	 * was not called, the client is still logged in and shutdown is not set.
	 */
	private final void startReconnector(final int errorCode) {
		
		closeSocket();
		
		if (disconnected || !client.isLoggedIn() || Worker.shutdown) { return;}
		
		Worker r = reconnector;
		if (r == null || !r.isAlive()) {
			
			reconnector = r = new Worker() {
				
				public synchronized void work() {

					App.log("TCP CIR Reconnector started, cirPollingEnabled="+cirPollingEnabled);
					
					if (cirPollingEnabled) {
						
						setHeartbeatMode(true);
						
						client.setPolling(true);
						wakeUpOf(CirConnection.this);
					}
					
					// Tries up to reconnectAttempts times, waiting reconnectDelay after each
					// failure. With 5 and 5000 it gives up after five failures and about 25
					// seconds of waiting, then logs out with code 5 only when polling is off. A
					// success returns to push mode and starts new listeners.
					for (int i = 0; i < reconnectAttempts; i++) {
						
						if (shutdown) {
							reconnector = null;
							return;
						}
						
						if ( connectSocketOf(CirConnection.this, host, port) ) {
							
							client.setPolling(false);
							setHeartbeatMode(false);
							
							wakeUpOf(CirConnection.this);
							startListenersOf(CirConnection.this);
							return;
							
						} else {
							
							try {
								wait(reconnectDelay);
							} catch (InterruptedException _ex) {
							}
							
							if (shutdown) {
								reconnector = null;
								return;
							}
						}
					}
					
					
					if (!cirPollingEnabled) {
						
						client.logout(false, true);
						getLoginListenerOf(CirConnection.this).loginDenied(5,
								null);
						
						
					}
					
					reconnector = null;
					
				}
				
				public void cancel() {
					disconnect();
					reconnector = null;
				}
			
			};
			
			// Only a new worker is started; a live reconnector is left alone.
			r.start();
		}
		
	}

	/**
	 * Closes every channel and makes pollLoop() leave after its current wait.
	 */
	public final void cancel() {
		
		disconnect();
		
		stopRequested = true;
	}

	/**
	 * listConnections(true) lists only push connections with input waiting. One message from the
	 * first is read and discarded, and the result says whether any was waiting.
	 */
	public static boolean drainPushMessage() {
		
		String messageConnections[] = PushRegistry.listConnections(true);
		boolean messageExist = messageConnections.length > 0;
		
		if (messageExist) {
			
			MessageConnection pushConn = null;
			
			try {
				pushConn = (MessageConnection) Connector.open(messageConnections[0]);
				pushConn.receive();
			} catch (Exception _ex) {
			}
			
			try {
				
				if (pushConn != null) {
					pushConn.close();
				}
				
			}  catch (Exception _ex) {
			}			
		
		}
		return messageExist;
	}

	/**
	 * Static forwarders let the anonymous workers reach private members of a given instance.
	 */
	public static String readLineOf(CirConnection conn) throws IOException {
		return conn.readLine();
	}

	public static void reportError(CirConnection conn, int errorCode) {
		conn.startReconnector(errorCode);		
	}

	public static void writeLineTo(CirConnection conn, String msg) throws IOException {
		conn.writeLine(msg);
	}

	public static boolean setHeartbeatMode(boolean flag) {
		heartbeatMode = flag;
		return heartbeatMode;
	}

	public static void wakeUpOf(CirConnection conn) {
		conn.wakeUp();
	}

	public static boolean connectSocketOf(CirConnection conn, String host, int port) {
		return conn.connectSocket(host, port);
	}

	public static void startListenersOf(CirConnection conn) {
		conn.startListeners();
	}

	public static LoginListener getLoginListenerOf(CirConnection conn) {
		return conn.loginListener;
	}
	
}
