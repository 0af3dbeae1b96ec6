/*
 * Runs one shared worker thread that takes Transactions from a queue, sends each as an HTTP GET or
 * POST with retries and redirects, and passes the decoded response, or null on failure, to the
 * ListListener registered for the transaction's protocol. enqueue adds under queueLock and
 * notifies the thread, which waits on itself while the queue is empty. The constructor creates an
 * IdleWatchdog, run starts it, and the static accessors at the end give it the activity time, busy
 * flag, current transaction and connection cleanup. The static uploadStream and downloadBytes do
 * one-off transfers on their own connections and report size and status failures through
 * IOException messages.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

// Worker thread that sends queued transactions over HTTP and hands the responses to the registered handlers.

public class TransportThread extends Thread {
	/**
	 * Queue of Transaction objects; index 0 is sent next. Every change happens under queueLock.
	 */
	private Vector pendingTransactions;

	/**
	 * Set from the queue head by run and cleared after dispatch; the watchdog reads it through
	 * currentTransactionOf.
	 */
	private Transaction currentTransaction;

	/**
	 * The connection and its two streams are shared by openConnection, executeRequest and
	 * closeConnections; closeConnections sets all three back to null.
	 */
	private HttpConnection httpConnection = null;

	private OutputStream outputStream = null;

	private InputStream inputStream = null;

	private static TransportThread instance;

	/**
	 * Set by markMatchingEntries once every entry of the current transaction is marked;
	 * executeRequest reads it only after an exception, then resets it and stops retrying.
	 */
	private boolean cancelled;

	private Hashtable protocolHandlers;

	private static Vector httpHeaders = null;

	/**
	 * Chunk size in bytes for uploadStream, read once when the class loads.
	 */
	private static final int uploadBufferSize = ConfigManager.getInstance()
			.getInt("uploadBufferSize", 1000);

	/**
	 * Milliseconds; the default of 120000 is two minutes. applyNetworkTimeout hands it to the
	 * watchdog.
	 */
	private final int networkTimeout = ConfigManager.getInstance().getInt("networkTimeout", 120000);

	private IdleWatchdog watchdog;

	/**
	 * Refreshed when a connection opens and around each transaction; read by the watchdog through
	 * lastActivityTimeOf.
	 */
	private long lastActivityTime;

	private Object queueLock = new Object();

	private Object currentLock = new Object();

	/**
	 * True from the start of executeRequest until the transaction has been dispatched.
	 */
	private boolean busy = false;

	private Object streamLock = new Object();

	/**
	 * Double-checked creation, using the Class object of this class as the monitor. The instance
	 * is created but not started; run begins only once a caller starts it.
	 */
	public static TransportThread getInstance() {
		if (instance == null) {
			if (classRef == null) {
				classRef = loadClass("unnamed.TransportThread");
			}

			synchronized (classRef) {
				if (instance == null) {
					instance = new TransportThread();
				}
			}
		}
		return instance;
	}

	/**
	 * pendingTransactions has no initializer, so it is null here, and the queue, the handler table
	 * and ConnectionConfig.load are set up on every construction.
	 */
	private TransportThread() {
		if (pendingTransactions == null) {
			this.pendingTransactions = new Vector();
			this.protocolHandlers = new Hashtable();

			ConnectionConfig.load();
		}

		this.watchdog = new IdleWatchdog(this);
	}

	public final void setWatchdogTimeout(int timeout) {
		this.watchdog.setTimeout(timeout);
	}

	public final void applyNetworkTimeout() {
		this.watchdog.setTimeout(networkTimeout);
	}

	/**
	 * Closes any previous connection, then opens one for the current transaction. When getText
	 * starts with "http" that URL is requested with GET; otherwise getUrl is opened and
	 * the getText text is sent as the POST body. Failures are swallowed and only surface when the
	 * caller reads the response code.
	 */
	private void openConnection() {
		String url = null;

		this.lastActivityTime = System.currentTimeMillis();

		try {
			// A connection left over from a redirect or an earlier attempt is closed before a new
			// one is opened.
			if (this.httpConnection != null) {
				this.httpConnection.close();
				this.httpConnection = null;
			}

			if (this.currentTransaction != null) {
				// Text that starts with "http" is itself the URL to fetch; any other text is a
				// body to post to getUrl.
				if (this.currentTransaction.getText().startsWith("http")) {
					url = this.currentTransaction.getText();
				} else {
					url = this.currentTransaction.getUrl();
				}

				// An empty URL jumps to the catch below and leaves httpConnection null, so the
				// caller's getResponseCode throws and that attempt fails.
				if ((url == null) || (url.length() == 0)) {
					throw new Exception("URL name NOT found [Transport]");
				}

				// The third argument asks the platform to raise timeout exceptions.
				this.httpConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);

				String method;

				if (this.currentTransaction.getText().startsWith("http")) {
					method = "GET";
				} else {
					method = "POST";
				}

				this.httpConnection.setRequestMethod(method);

				if (method.equals("POST")) {
					// If the body contains XMLRequestIdent (default "WV-CSP-Message"),
					// XMLContentType is sent; otherwise MessageContentType is sent.
					this.httpConnection.setRequestProperty("Content-Type", (this.currentTransaction.getText()
							.indexOf((ConfigManager.getInstance().getString("XMLRequestIdent", "WV-CSP-Message"))) == -1) ? ConfigManager
							.getInstance().getString("MessageContentType", "application/vnd.wv.csp.sms")
							: ConfigManager.getInstance().getString("XMLContentType", "application/vnd.wv.csp.xml"));

					this.httpConnection.setRequestProperty("Content-Language", TextUtil.contentLanguage);
					this.httpConnection.setRequestProperty("ifollow_imps_j2me_agent",
							ConnectionConfig.getUserAgentFull());

					this.httpConnection.setRequestProperty("User-Agent", ConnectionConfig.getUserAgent());

					// The device identity headers are added only when the URL is https.
					if (this.httpConnection.getURL().startsWith("https")) {
						this.httpConnection.setRequestProperty("x-id-imei", TextUtil.imei);
						this.httpConnection.setRequestProperty("x-id-imsi", TextUtil.imsi);
					}

					this.httpConnection.setRequestProperty("ifollow_imps_j2me_version", TextUtil.impsVersion);

					if (ConnectionConfig.isSelfUpgradeable()) {
						this.httpConnection.setRequestProperty("client_self_upgrade", "1");
					}

					if (ConnectionConfig.isCloseConnection()) {
						this.httpConnection.setRequestProperty("Connection", "close");
					}

					this.applyHeaders(this.httpConnection);

					if (this.httpConnection != null) {
						// An open output stream is reused; closeConnections nulls it so a retry
						// gets a new one.
						if (this.outputStream == null) {
							this.outputStream = this.httpConnection.openOutputStream();
						}

						try {
							Thread.sleep(250);
						} catch (Exception e) {
						}

						this.outputStream.write(ProtocolHandler.toUtf8Bytes(this.currentTransaction.getText()));

						try {
							Thread.sleep(250);
						} catch (Exception e) {
						}

						if (ProtocolHandler.initialized) {
							this.outputStream.flush();
						}
					}
				}
			}
		} catch (Exception e) {
			// On any failure only the output stream is closed here; the connection field stays as
			// it was.
			if (this.outputStream != null) {
				try {
					this.outputStream.close();
				} catch (Exception ce) {
				}
			}
			this.outputStream = null;
		}
		MainCanvas.getInstance().showWrappedText("Opened HTTP conn");
	}

	/**
	 * Makes up to getReconnectAttempts tries and returns the UTF-8 decoded body of the first 200
	 * or 100 response, or null.
	 */
	private String executeRequest() {
		String result = null;

		long time = 0;
		long initialTime = 0;
		int responseCode = 0;

		MainCanvas.getInstance().showWrappedText("->");

		long startTime = System.currentTimeMillis();

		for (int i = 0; (i < ConnectionConfig.getReconnectAttempts()) && (result == null); i++) {
			if (i > 0) {
				// Each retry starts from closed streams and a closed connection.
				this.closeConnections();
			}

			try {
				this.openConnection();

				responseCode = this.httpConnection.getResponseCode();

				// Codes 301 to 307 are followed up to getRedirectAttempts times; the Location is
				// stored in the same slot (text or URL) that was used, so the next
				// openConnection picks it up.
				for (int j = 0; (j < ConnectionConfig.getRedirectAttempts()) && (responseCode >= 301)
						&& (responseCode <= 307); responseCode = this.httpConnection.getResponseCode(), j++) {
					String redirTarget = this.httpConnection.getHeaderField("Location");

					if (this.currentTransaction == null) {
						break;
					}

					if (this.currentTransaction.getText().startsWith("http")) {
						this.currentTransaction.setText(redirTarget);
					} else {
						this.currentTransaction.setUrl(redirTarget);
					}

					this.closeConnections();
					this.openConnection();
				}

				// Any other status, including a 3xx left after the redirect limit, closes the
				// connection and counts as a failed attempt.
				if ((responseCode != HttpConnection.HTTP_OK) && (responseCode != 100)) {
					this.closeConnections();
					result = null;
				} else {
					byte data[] = null;
					if (this.inputStream == null) {
						this.inputStream = ((InputConnection) this.httpConnection).openInputStream();
					}

					DataInputStream dis = null;
					int contentLength = 0;

					// getLength returns -1 when the length is unknown, which sends the read to the
					// chunked branch.
					contentLength = (int) ((ContentConnection) this.httpConnection).getLength();

					InputStream networkStream = synchronizedStream(this.inputStream);

					// For example, with contentLength 5000 and freeMemory 20000, 20000 - 10240 =
					// 9760 is at least 5000, so the body is read into an array of exactly 5000
					// bytes. Otherwise it is read in 1024-byte chunks until end of stream.
					if ((contentLength > 0) && (contentLength <= (Runtime.getRuntime().freeMemory() - 10240))) {
						data = new byte[contentLength];

						dis = new DataInputStream(networkStream);
						dis.readFully(data);
						dis.close();
					} else {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte temp[] = new byte[1024];
						int available = 0;

						int read = 0;

						if (networkStream != null) {
							while ((read = networkStream.read(temp)) != -1) {
								baos.write(temp, 0, read);
							}
						}

						data = baos.toByteArray();

						baos.close();
					}

					if (data == null) {
						result = null;
					} else {
						result = ProtocolHandler.decodeUtf8(data);
					}
				}
			} catch (Exception e) {
				result = null;

				String em = e.getMessage();

				// An exception whose message contains "-5105" marks the transaction with the text
				// "TERMINAL_ERROR", reports it to its protocol handler and ends the retries.
				if (em != null && em.indexOf("-5105") > -1) {
					if (this.currentTransaction != null) {
						this.currentTransaction.setText("TERMINAL_ERROR");
						String sType = this.currentTransaction.getProtocol();
						((ListListener) this.protocolHandlers.get(sType)).itemChanged(this.currentTransaction);
					}
					break;
				}

				// The cancel flag is only checked after an exception; a cancel during a normal
				// read takes effect at the next failed attempt or not at all.
				if (this.cancelled) {
					this.cancelled = false;
					break;
				}
			}

			time = System.currentTimeMillis();

			// Caps total time across attempts. With 3 attempts and a transaction timeout of 30000,
			// the loop stops once more than 90000 ms have passed since the first try.
			if ((ConnectionConfig.getReconnectAttempts() * ConnectionConfig.getTransactionTimeout()) < (time - startTime)) {
				break;
			}

			if (result != null) {
				break;
			}

			try {
				ConfigManager.getInstance();
				// Waits five seconds before the next attempt.
				Thread.sleep(5000);
			} catch (Exception e) {
			}
		}

		// The connection is closed on every exit path of the loop, including the break statements.
		this.closeConnections();

		return result;
	}

	private InputStream synchronizedStream(InputStream netStream) {
		synchronized (this.streamLock) {
			return netStream;
		}
	}

	/**
	 * A null response is a failure: unless the overlay carousel is active, queued transactions
	 * with the same id are dropped and the handler gets itemChanged, unless a terminal error has
	 * already reported it. On success the handler gets
	 * itemAdded and the message goes to ChannelRegistry. With no handler registered for the
	 * protocol, only the result is stored.
	 */
	private void dispatchResponse(String rs) {
		if (this.currentTransaction != null) {
			this.currentTransaction.setResult(rs);

			String key = this.currentTransaction.getProtocol();

			ListListener handler = (ListListener) protocolHandlers.get(key);

			if (null != handler) {
				if (rs == null) {
					/**
					 * Failed
					 */
					if (!AppController2.getInstance().getOverlayCarousel()) {
						// Queued transactions that share the failed id are dropped together with
						// it.
						this.removeEntriesById(this.currentTransaction.getId());
						// Skips the report that the "-5105" branch of executeRequest has already
						// sent.
						if (!"TERMINAL_ERROR".equals(this.currentTransaction.getText())) {
							handler.itemChanged(currentTransaction);
						}
					}
				} else {
					/**
					 * Success
					 */
					handler.itemAdded(currentTransaction);
					ChannelRegistry.getInstance().dispatchMessage(currentTransaction);
				}
			}
		}
	}

	private void closeConnections() {
		// Each close has its own try, so a failing stream does not stop the others from being
		// closed and nulled. Holding streamLock keeps the fields from being swapped halfway
		// through.
		synchronized (this.streamLock) {
			if (this.inputStream != null) {
				try {
					this.inputStream.close();
				} catch (Exception e) {
				}
				this.inputStream = null;
			}

			if (this.outputStream != null) {
				try {
					this.outputStream.close();
				} catch (Exception e) {
				}
				this.outputStream = null;
			}

			if (this.httpConnection != null) {
				try {
					this.httpConnection.close();
					this.httpConnection = null;
				} catch (Exception e) {
				}
				this.httpConnection = null;
			}
		}
	}

	public final void enqueue(Transaction transaction, boolean urgent) {
		synchronized (queueLock) {
			// The timestamp is set before the transaction becomes visible to run.
			markTime(transaction);

			if (urgent) {
				// Urgent transactions go ahead of all queued ones.
				pendingTransactions.insertElementAt(transaction, 0);
			} else {
				pendingTransactions.addElement(transaction);
			}
		}

		synchronized (this) {
			// Wakes run if it is waiting on this monitor. The queue has already been changed, so
			// run's size check inside the same monitor cannot miss it.
			this.notify();
		}
	}

	private static void markTime(Transaction trans) {
		if (trans != null) {
			trans.setTimestamp(System.currentTimeMillis());
		}
	}

	public void run() {
		this.lastActivityTime = System.currentTimeMillis();

		// The watchdog runs at minimum priority so it yields to this thread.
		this.watchdog.setPriority(Thread.MIN_PRIORITY);
		this.watchdog.start();

		while (true) {
			if (pendingTransactions != null) {
				this.lastActivityTime = System.currentTimeMillis();
				while (this.pendingTransactions.size() > 0) {
					String rs = null;
					try {
						synchronized (queueLock) {
							// The head is read and removed under queueLock, so enqueue, clear and
							// removeEntriesById cannot change the queue in between.
							this.currentTransaction = (Transaction) this.pendingTransactions.firstElement();
							this.cancelled = false;

							new StringBuffer().append("handling transaction:").append(
									currentTransaction.getLabel()).toString();

							markTime(currentTransaction);

							this.pendingTransactions.removeElementAt(0);
						}

						this.busy = true;
						rs = executeRequest();
						markTime(currentTransaction);
						new StringBuffer().append("Got Response:").append(rs).toString();
						dispatchResponse(rs);
						markTime(currentTransaction);
						new StringBuffer().append("handled transaction:").append(currentTransaction.getLabel())
								.toString();

						this.currentTransaction = null;
					} catch (Exception e) {
						// rs is usually still null here, so the handler gets a failure report.
						dispatchResponse(rs);
					}
					this.busy = false;
					this.lastActivityTime = System.currentTimeMillis();
				}
			}

			try {
				// The empty check and the wait share the monitor that enqueue notifies on, so a
				// transaction added after the drain loop is either seen here or wakes the wait.
				synchronized (this) {
					if (this.queueSize() == 0) {
						this.wait(); // Pause this thread
					}
				}
			} catch (Exception e) {
			}

			synchronized (currentLock) {
				// Cleared under currentLock, the lock the watchdog gets through currentLockOf.
				currentTransaction = null;
			}
		}
	}

	/**
	 * Marks each entry whose status equals type as completed with the given flag and returns
	 * whether any matched; a null transaction matches nothing. For example, three entries all with
	 * status 2 and type 2 give cSize 3 == entryCount, which cancels the current transaction.
	 */
	private boolean markMatchingEntries(Transaction trans, int type, boolean flag) {
		boolean selected = false;

		int cSize = 0;
		int entryCount = 0;

		if (trans != null) {
			entryCount = trans.getEntryCount();
		} else {
			entryCount = -1;
		}

		if (entryCount != -1) {
			for (int j = 0; j < entryCount; j++) {
				if (trans.getEntryStatus(j) == type) {
					trans.setEntryCompleted(true, j);
					trans.setEntryFlag(flag, j);
					selected = true;
					cSize += 1;
				}
			}

			if ((trans == currentTransaction) && (cSize == entryCount)) {
				this.cancelled = true;
			}
		}

		return selected;
	}

	/**
	 * Marks the entries of the given type in the current and the queued
	 * transactions as completed and sets their flag.
	 * 
	 * @param type --
	 *            Type of the entry
	 * @param flag --
	 *            Request Status
	 * @return 0 if any entry matched, 1 otherwise
	 */

	public final int updateEntryState(int type, boolean flag) {
		// Returns 0 if any entry matched in the current or a queued transaction, else 1.
		int mSize = 0;

		synchronized (queueLock) {
			if (this.markMatchingEntries(this.currentTransaction, type, flag)) {
				mSize = 0;
			} else {
				mSize = 1;
			}

			if ((this.pendingTransactions != null) && (this.pendingTransactions.size() > 0)) {
				for (int i = 0; i < this.pendingTransactions.size(); i++) {
					Transaction nextTrans = (Transaction) this.pendingTransactions.elementAt(i);
					new StringBuffer().append(" pos. in queue: ").append(i).toString();
					if (markMatchingEntries(nextTrans, type, flag)) {
						mSize = 0;
					}
				}
			}
		}

		return mSize;
	}

	private int queueSize() {
		int size = 0;

		synchronized (queueLock) {
			size = this.pendingTransactions.size();
		}

		return size;
	}

	public final void clearQueue() {
		synchronized (queueLock) {
			this.pendingTransactions.removeAllElements();
		}
	}

	public final void registerHandler(ListListener handler, String protocol) {
		// One handler per protocol key; registering the same key again replaces the earlier
		// handler.
		this.protocolHandlers.put(protocol, handler);
	}

	/**
	 * Applies the extra headers configured in HTTP_HEADERS ("name#value"
	 * pairs separated by ';').
	 * 
	 * @param conn
	 */
	private void applyHeaders(HttpConnection conn) {
		// HTTP_HEADERS is parsed once and cached in a static vector of alternating names and
		// values. For example, "X-A#1;X-B#null" yields ["X-A","1"], because empty and "null"
		// values and segments without '#' are skipped. Later config changes are not seen.
		if (TransportThread.httpHeaders == null) {
			TransportThread.httpHeaders = new Vector();

			String strRest;
			String headerString = ConfigManager.getInstance().getString("HTTP_HEADERS", "");
			int delperpos = 0;
			int tokenCnt = TextUtil.countTokens(headerString, ';');

			for (int i = 0; i < tokenCnt; i++) {
				strRest = TextUtil.tokenAt(headerString, ';', i + 1);
				delperpos = strRest.indexOf('#');

				String token = strRest.substring(delperpos + 1);

				if ((delperpos != -1) && (token != null) && !token.equals("null") && (token.length() > 0)) {
					TransportThread.httpHeaders.addElement(strRest.substring(0, delperpos));
					TransportThread.httpHeaders.addElement(token);
				}
			}
		}

		if (TransportThread.httpHeaders.size() > 1) {
			// Even indices hold names and odd indices hold values; the ++i in the call reads the
			// value and skips past it.
			for (int i = 0; i < TransportThread.httpHeaders.size(); i += 1) {
				try {
					conn.setRequestProperty(((String) TransportThread.httpHeaders.elementAt(i)),
							((String) httpHeaders.elementAt(++i)));
				} catch (Exception e) {
					// A header the platform rejects is skipped and the rest are still applied.
					continue;
				}
			}
		}
	}

	/**
	 * parameters[2] must be "POST", parameters[3] is the Content-Type and parameters[5], if not
	 * null, becomes a Basic Authorization header. Returns the response code. Only the size checks
	 * keep their IOException message "55"; every other failure becomes an Exception with an empty
	 * message. The input stream s is closed in every case.
	 */
	public static int uploadStream(InputStream s, String url, Object[] parameters, long size) throws Exception {
		int r = 0;

		int read = 0;
		boolean tooLarge = false;
		long maxFileSize = ConfigManager.getInstance().getLong("MaxMemoryAllocationForImage", 150000);

		HttpConnection conn = null;

		OutputStream os = null;

		try {
			conn = (HttpConnection) Connector.open(url);

			if (parameters[2].equals("POST")) {
				conn.setRequestMethod("POST");
			} else {
				throw new IllegalArgumentException("Method not implemented");
			}

			conn.setRequestProperty("Content-Type", (String) parameters[3]);

			if (parameters[5] != null) {
				String auth = "Basic " + TextUtil.encodeBase64((String) parameters[5]);

				conn.setRequestProperty("Authorization", auth);
			}

			// For example, with the default limit of 150000, a size of 200000 fails here before
			// anything is sent.
			if (size > maxFileSize) {
				tooLarge = true;
				throw new IOException("55");
			}

			if ((Runtime.getRuntime().freeMemory() - 10240) < size) {
				tooLarge = true;
				throw new IOException("55");
			}

			try {
				new StringBuffer().append("Starting to upload file. Size: ").append(size).toString();

				os = conn.openOutputStream();
				int available = 0;
				byte buf[] = new byte[uploadBufferSize];

				while ((read = s.read(buf)) > -1) {
					os.write(buf, 0, read);
				}

				os.flush();

				r = conn.getResponseCode();
			} catch (Exception e) {
				throw new Exception("");
			}
		} catch (IOException e) {
			if (tooLarge) {
				throw new IOException(e.getMessage());
			} else {
				throw new Exception("");
			}
		} catch (Exception e) {
			throw new Exception("");
		} finally {
			try {
				os.close();
			} catch (Exception e) {
			}
			try {
				conn.close();
			} catch (Exception e) {
			}
			try {
				s.close();
			} catch (Exception e) {
			}
		}

		return r;
	}

	public static byte[] downloadBytes(String uri, int size, boolean head) throws Exception {
		long maxImage = ConfigManager.getInstance().getLong("MaxMemoryAllocationForImage", 150000);

		HttpConnection connection = null;
		DataInputStream inputStream = null;
		byte[] result = null;

		boolean tooLarge = false;

		String uTFuri = new String(uri.getBytes("UTF-8"));

		try {
			if (head == false) {
				connection = (HttpConnection) Connector.open(uTFuri);
				connection.setRequestMethod(HttpConnection.HEAD);
			} else {
				try {
					connection = (HttpConnection) Connector.open(uTFuri);
				} catch (Exception e) {
					tooLarge = true;
					throw new IOException("" + 53);
				}
			}

			connection.setRequestMethod(HttpConnection.GET);

			// A 404 status ends with message "54" and any other non-200 status ends with "53";
			// both keep their message because tooLarge is set.
			if (connection.getResponseCode() == HttpConnection.HTTP_NOT_FOUND) {
				tooLarge = true;
				throw new IOException("" + 54);
			}

			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				tooLarge = true;
				throw new IOException("" + 53);
			}

			inputStream = new DataInputStream(connection.openInputStream());

			// A size of -1 means the Content-Length reported by the connection is used instead.
			if (size == -1) {
				size = (int) ((ContentConnection) connection).getLength();
			}

			if (size == -1) {
				// length unknown: read byte by byte into a buffer
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				long tSize = 0;
				int read = 0;

				while ((read = inputStream.read()) != -1) {
					baos.write(read);
					// The byte that takes the count past maxImage aborts the read; with the
					// default of 150000, that is byte 150001.
					if (++tSize > maxImage) {
						baos.close();
						tooLarge = true;
						throw new IOException("" + 55);
					}
				}

				result = baos.toByteArray();
				baos.close();
			} else if (size > maxImage) {
				tooLarge = true;
				throw new IOException("" + 55);
			} else if ((Runtime.getRuntime().freeMemory() - 10240) < size) {
				tooLarge = true;
				throw new IOException("" + 55);
			} else {
				try {
					result = new byte[size];
					inputStream.readFully(result);
				} catch (Exception e) {
					tooLarge = true;
					throw new IOException("" + 55);
				}
			}
		} catch (IOException e) {
			// tooLarge decides whether the numeric message reaches the caller or is replaced by an
			// empty generic Exception.
			if (tooLarge) {
				throw new IOException(e.getMessage());
			} else {
				throw new Exception("");
			}
		} catch (Exception e) {
			throw new Exception("");
		} finally {
			try {
				connection.close();
			} catch (Exception e) {
			}
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Looks up only the handler registered under "Protocol" and stores the response code as the
	 * result text. A download gets a new four-element payload: the first two old elements, the
	 * code as an Integer, and the result.
	 */
	public final void onResponse(Transaction msg, int responseCode, Object result) {
		if (msg != null) {
			new StringBuffer().append("Response Type [").append(responseCode).append("]").toString();

			ListListener handler = (ListListener) protocolHandlers.get("Protocol");
			if (null != handler) {
				msg.setResult(responseCode + "");
				if (msg.getType().equals("upload")) {
					handler.itemRemoved(msg);
				}

				if (msg.getType().equals("download")) {
					Object[] lastPayload = (Object[]) msg.getPayload();

					Object[] payload = new Object[4];
					payload[0] = lastPayload[0];
					payload[1] = lastPayload[1];
					payload[2] = new Integer(responseCode);
					payload[3] = result;
					msg.setPayload(payload, 0);

					handler.itemRemoved(msg);
				}
			}
		}
	}

	public final void removeEntriesById(int id) {
		synchronized (queueLock) {
			// After a removal, i-- makes the loop check the element that has moved into slot i.
			for (int i = 0; i < pendingTransactions.size(); i++) {
				Transaction trans = (Transaction) pendingTransactions.elementAt(i);

				if (trans.getId() == id) {
					this.pendingTransactions.removeElementAt(i);
					i--;
				}
			}
		}
	}

	private static Class classRef = null;

	private static Class loadClass(String classId) {
		try {
			return Class.forName(classId);
		} catch (ClassNotFoundException e) {
			// The checked ClassNotFoundException becomes an error, so getInstance needs no throws
			// clause.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Drops the queued transactions of one community.
	 */
	public final void clear(int communityId) {
		synchronized (queueLock) {
			// Walking backwards lets removals happen without shifting elements that are still
			// unvisited.
			for (int i = pendingTransactions.size() - 1; i >= 0; i--) {
				if (((Transaction) pendingTransactions.elementAt(i)).getCommunityId() == communityId) {
					pendingTransactions.removeElementAt(i);
				}
			}
		}
	}

	// Access for the IdleWatchdog of this thread.

	static int networkTimeoutOf(TransportThread t) {
		return t.networkTimeout;
	}

	static void touchActivity(TransportThread t) {
		t.lastActivityTime = System.currentTimeMillis();
	}

	static long lastActivityTimeOf(TransportThread t) {
		return t.lastActivityTime;
	}

	static boolean isBusy(TransportThread t) {
		return t.busy;
	}

	static void clearBusy(TransportThread t) {
		t.busy = false;
	}

	static Object currentLockOf(TransportThread t) {
		return t.currentLock;
	}

	static Transaction currentTransactionOf(TransportThread t) {
		return t.currentTransaction;
	}

	static void closeConnectionsOf(TransportThread t) {
		t.closeConnections();
	}

	static void dispatchNull(TransportThread t) {
		// Reports the current transaction to its handler as a failure, as if executeRequest had
		// returned null.
		t.dispatchResponse(null);
	}
}
