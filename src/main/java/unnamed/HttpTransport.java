/*
 * Runs a single worker thread that sends queued request transactions over HTTP one at a time and
 * hands each response to a listener registered under the transaction's title. Callers add
 * RequestState objects with enqueue, either at the back or at the front. run takes the head under
 * queueLock and calls executeRequest. That method opens the connection through openConnection,
 * follows redirects, reads the body and retries with pauses, and handleResponse then routes the
 * text to onResponse or onFailure. cancelRequest and cancelTransactions mark or drop transactions
 * from other threads under queueLock, while the static uploadStream and downloadBytes helpers do
 * one-off transfers outside the queue.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;

import ui.Main;

public class HttpTransport extends Thread {
    /**
     * Pending transactions in send order; index 0 is the next one run takes. Guarded by queueLock
     * in every method except the size check inside run's drain loop.
     */
    private Vector queue;
    /**
     * Transaction being sent, or null between transactions. The cancel methods read it under
     * queueLock.
     */
    private RequestState currentTransaction;
    private HttpConnection connection;
    private OutputStream outputStream;
    private InputStream inputStream;
    private static HttpTransport instance;
    private boolean abortPending;
    /**
     * Maps a transaction title, or the fixed key "Protocol" used by dispatchResponse, to the
     * ListChangeListener that receives results.
     */
    private Hashtable handlers;
    /**
     * Flat list alternating header name and value, parsed once from the HTTP_HEADERS preference
     * and then reused for every connection of every instance.
     */
    private static Vector httpHeaders;
    /**
     * Chunk size in bytes for uploadStream, read from preferences when the class loads (default
     * 1000).
     */
    private static final int uploadBufferSize = Preferences.getInstance().getInt("uploadBufferSize", 1000);
    /**
     * Configured timeout in milliseconds (default 120000); setNetworkTimeout passes it back to
     * keepAliveThread.
     */
    private final int networkTimeout;
    /**
     * Helper task built with this instance; run starts it only when the platform timeout request
     * in getInstance failed.
     */
    private CommandTask keepAliveThread;
    /**
     * True when platformRequest returned without ConnectionNotFoundException.
     */
    private static boolean platformTimeoutSet;
    /**
     * Milliseconds timestamp refreshed when a connection opens and around each transaction; read
     * through getLastActivityTime.
     */
    private long lastActivityTime;
    /**
     * Guards queue and the taking or clearing of currentTransaction.
     */
    private Object queueLock = new Object();
    /**
     * Guards clearing currentTransaction after run wakes from wait; other classes obtain it
     * through getResponseLock.
     */
    private Object responseLock = new Object();
    /**
     * True while a transaction is being executed. If it is cleared early through resetHandling,
     * executeRequest's loop stops and handleResponse treats the result as a failure.
     */
    private boolean handling = false;
    /**
     * Monitor shared by closeConnection and synchronizedStream so that closing streams never
     * interleaves with handing out a stream reference.
     */
    private Object streamLock = new Object();
    /**
     * Class object cached after the first load and used as the monitor for lazy creation in
     * getInstance.
     */
    private static Class lockClass;

    /**
     * Creates the instance lazily with a double check, locking on the Class loaded for the name
     * "p". It then sends a platform timeout request and records in platformTimeoutSet whether it
     * was accepted. The thread is not started here, so the caller must call start() before queued
     * work is processed.
     */
    public static HttpTransport getInstance() {
        if (instance == null) {
            Class lock = lockClass != null ? lockClass
                    : (lockClass = loadClass("p"));
            synchronized (lock) {
                if (instance == null) {
                    instance = new HttpTransport();
                    try {
                        ((MIDlet) Main.instance)
                                .platformRequest("ngm-net-timeout:60000");
                        platformTimeoutSet = true;
                    } catch (ConnectionNotFoundException e) {
                        platformTimeoutSet = false;
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Reads the configured timeout, creates the queue and handler map, loads NetworkSettings, and
     * builds the keep-alive task around this instance.
     */
    private HttpTransport() {
        this.connection = null;
        this.outputStream = null;
        this.inputStream = null;
        this.networkTimeout = Preferences.getInstance().getInt(
                "networkTimeout", 120000);
        if (this.queue == null) {
            this.queue = new Vector();
            this.handlers = new Hashtable();
            NetworkSettings.loadSettings();
        }
        this.keepAliveThread = new CommandTask(this);
    }

    /**
     * Forwards a timeout in milliseconds to the keep-alive task; setNetworkTimeout restores the
     * configured value.
     */
    public final void setTimeout(int i) {
        keepAliveThread.setTimeout(i);
    }

    public final void setNetworkTimeout() {
        keepAliveThread.setTimeout(networkTimeout);
    }

    /**
     * Opens the connection for currentTransaction. An operation starting with "http" is itself the
     * URL and is sent as GET. Otherwise the target is the URL, and the operation text becomes the
     * POST body, with headers built from preferences and NetworkSettings. Any exception only drops
     * the outputStream reference. Either a null connection or an unopened stream then fails inside
     * executeRequest's try and counts as a failed attempt.
     */
    private void openConnection() {
        RequestState rs;

        lastActivityTime = System.currentTimeMillis();
        try {
            // Closes only the connection, not the streams. Callers that need a fresh output stream
            // call closeConnection first, because the stream is reopened only when outputStream is
            // null.
            if (connection != null) {
                connection.close();
                connection = null;
            }
            rs = currentTransaction;
            if (rs != null) {
                String url = "";
                String op = rs.getOperation();
                boolean isHttp = op.startsWith("http");
                url = isHttp ? rs.getOperation() : rs.getTarget();
                if (url == null || url.length() == 0) {
                    Exception e = new Exception("URL name NOT found [Transport]");
                    throw e;
                }
                // Mode 3 is Connector.READ_WRITE, and true asks the connection to throw on
                // timeouts instead of blocking forever.
                connection = (HttpConnection) Connector.open(url, 3, true);
                String method = rs.getOperation().startsWith("http") ? "GET"
                        : "POST";
                connection.setRequestMethod(method);
                if (method.equals("POST")) {
                    String reqOp = rs.getOperation();
                    Preferences prefs = Preferences.getInstance();
                    String xmlIdent = prefs.getString("XMLRequestIdent", "WV-CSP-Message");
                    String contentType;
                    // The XML content type is chosen when the body contains the configured
                    // identifier string; for example, with default preferences a body containing
                    // "WV-CSP-Message" is sent with the XML type and any other body with the
                    // message type.
                    if (reqOp.indexOf(xmlIdent) == -1) {
                        contentType = prefs.getString("MessageContentType", "application/vnd.wv.csp.sms");
                    } else {
                        contentType = prefs.getString("XMLContentType", "application/vnd.wv.csp.xml");
                    }
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setRequestProperty("Content-Language",
                            TextUtil.contentLanguage);

                    String agent = NetworkSettings.getUserAgent();
                    connection.setRequestProperty("ifollow_imps_j2me_agent", agent);

                    agent = NetworkSettings.getUserAgentBase();
                    connection.setRequestProperty("User-Agent", agent);

                    // The device identity headers are added only when the opened URL starts with
                    // "https".
                    if (connection.getURL().startsWith("https")) {
                        String imei = TextUtil.imei;
                        connection.setRequestProperty("x-id-imei", imei);

                        String imsi = TextUtil.imsi;
                        connection.setRequestProperty("x-id-imsi", imsi);
                    }

                    String version = TextUtil.impsVersion;
                    connection.setRequestProperty("ifollow_imps_j2me_version", version);

                    if (NetworkSettings.isSelfUpgradeable()) {
                        connection.setRequestProperty("client_self_upgrade", "1");
                    }

                    if (NetworkSettings.isCloseConnection()) {
                        connection.setRequestProperty("Connection", "close");
                    }

                    applyHeaders(connection);

                    if (connection != null) {
                        if (outputStream == null) {
                            outputStream = ((OutputConnection) connection).openOutputStream();
                        }

                        try {
                            // Pauses 250 ms before and after writing the body; interruptions are
                            // ignored.
                            Thread.sleep(250L);
                        } catch (Exception ex) {
                        }

                        String opData = rs.getOperation();
                        byte[] data = Delimiters.toBytes(opData);
                        outputStream.write(data);

                        try {
                            Thread.sleep(250L);
                        } catch (Exception ex) {
                        }

                        // Flushes only when Delimiters.flushRequired is set; otherwise the body is
                        // pushed out when the response code is requested.
                        if (Delimiters.flushRequired) {
                            outputStream.flush();
                        }
                    }
                }
            }
        } catch (Exception e) {
            outputStream = null;
        }
        // Logged after every call, including ones that failed inside the try.
        AppController.getInstance().log("Opened HTTP conn");
    }

    /**
     * Sends currentTransaction and returns the decoded response body, or null if no attempt
     * succeeded. The loop ends on a response, at the reconnect limit, when handling is cleared, on
     * an error message containing "-5105", on a pending abort, or when the time budget is spent.
     * After each failed attempt it sleeps 5 seconds, including the last, so a limit of 3 can mean
     * three pauses. The connection is always closed before returning.
     */
    private String executeRequest() {
        String response = null;

        AppController.getInstance().log("->");
        long startTime = System.currentTimeMillis();

        int reconnectCount = 0;
        int reconnectLimit = NetworkSettings.getReconnectAttempts();

        while (reconnectCount < reconnectLimit && response == null && handling) {
            int retryAttempt = reconnectCount;

            if (retryAttempt > 0) {
                // Clears the streams as well as the connection, so the reopened POST gets a new
                // output stream and writes its body again.
                closeConnection();
            }

            try {
                openConnection();
                int responseCode = connection.getResponseCode();

                int redirectCount = 0;
                int maxRedirects = NetworkSettings.getRedirectAttempts();

                // Follows up to getRedirectAttempts codes in 301–307. Each pass writes the
                // Location value back into the operation (GET) or the target (POST) and reopens.
                // If the limit is reached while still redirected, the code falls to the non-200
                // branch.
                while (redirectCount < maxRedirects &&
                       (responseCode == 301 || responseCode == 302 || responseCode == 303 ||
                        responseCode == 304 || responseCode == 305 || responseCode == 306 ||
                        responseCode == 307)) {
                    String newUrl = connection.getHeaderField("Location");
                    if (currentTransaction == null) {
                        break;
                    }

                    boolean isHttpOp = currentTransaction.getOperation().startsWith("http");
                    if (isHttpOp) {
                        currentTransaction.setOperation(newUrl);
                    } else {
                        currentTransaction.setTarget(newUrl);
                    }

                    // closeConnection resets outputStream, so openConnection writes the body again
                    // on the new connection.
                    closeConnection();
                    redirectCount++;
                    openConnection();
                    responseCode = connection.getResponseCode();
                }

                // Only 200 or 100 yields a body; any other final code ends this attempt with a
                // null response.
                if (responseCode == 200 || responseCode == 100) {
                    if (inputStream == null) {
                        inputStream = ((InputConnection) connection).openInputStream();
                    }

                    byte[] data;
                    // ContentConnection.getLength returns -1 when the length is unknown; 0 and -1
                    // both take the read-until-end branch.
                    int contentLength = (int) ((ContentConnection) connection).getLength();
                    InputStream stream = synchronizedStream(inputStream);

                    if (contentLength > 0) {
                        long freeMem = Runtime.getRuntime().freeMemory();
                        long margin = 10240;
                        // Requires 10240 bytes to remain free after allocation. For example, with
                        // 50000 bytes free, bodies up to 39760 bytes are read and a larger one
                        // throws, which counts as a failed attempt.
                        if (freeMem - margin < contentLength) {
                            throw new IOException(String.valueOf(55));
                        }
                        data = new byte[contentLength];
                        DataInputStream dis = new DataInputStream(stream);
                        dis.readFully(data);
                        dis.close();
                    } else {
                        // Unknown length: copies in 1024-byte chunks until end of stream.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] tempBuf = new byte[1024];
                        if (stream != null) {
                            int bytesRead;
                            while ((bytesRead = stream.read(tempBuf)) != -1) {
                                baos.write(tempBuf, 0, bytesRead);
                            }
                        }
                        data = baos.toByteArray();
                        baos.close();
                    }

                    if (data == null) {
                        response = null;
                    } else {
                        response = Delimiters.fromBytes(data);
                    }
                } else {
                    response = null;
                    closeConnection();
                }
            } catch (Exception e) {
                String errMsg = e.getMessage();

                // A message containing "-5105" marks the transaction TERMINAL_ERROR and reports
                // failure at once. No further retries are made.
                if (errMsg != null && errMsg.indexOf("-5105") > -1) {
                    if (currentTransaction != null) {
                        currentTransaction.setOperation("TERMINAL_ERROR");
                        String title = currentTransaction.getTitle();
                        ListChangeListener handler = (ListChangeListener) handlers.get(title);
                        if (handler != null) {
                            handler.onFailure(currentTransaction);
                        }
                    }
                    break;
                }
                response = null;

                // abortPending is set by markResponses when every entry of the current transaction
                // was cancelled. It is consumed on this exception path and cleared when the next
                // transaction starts.
                if (abortPending) {
                    abortPending = false;
                    break;
                }
            }

            long endAll = System.currentTimeMillis();
            // Time budget is reconnect attempts times the CSP transaction timeout. For example, 3
            // × 20000 gives 60000 ms since the first attempt, after which no further pause or
            // retry happens.
            long requiredTime = NetworkSettings.getReconnectAttempts() *
                               NetworkSettings.getCspTransactionTimeout();
            long elapsed = endAll - startTime;

            if (requiredTime < elapsed || response != null) {
                break;
            }

            try {
                Preferences.getInstance();
                Thread.sleep(5000);
            } catch (Exception ex) {
            }
            reconnectCount++;
        }

        closeConnection();
        return response;
    }

    /**
     * Returns the given stream unchanged; the reference is taken while holding streamLock, the
     * monitor closeConnection holds while closing.
     */
    private InputStream synchronizedStream(InputStream stream) {
        InputStream result = null;
        Object lock = streamLock;

        synchronized (lock) {
            result = stream;
        }

        return result;
    }

    /**
     * Stores the response text on the current transaction, then notifies its handler. A missing
     * transaction or handler means nobody is told. On failure, handling is cleared. While the app
     * is in the foreground, the handler is not told; otherwise queued requests with the same
     * status are dropped before onFailure, which a terminal error has already reported. On
     * success, onResponse runs before the event is
     * published.
     */
    private void handleResponse(String response) {
        Object handler = null;

        RequestState current = currentTransaction;
        if (current == null) {
            return;
        }

        // The text is stored even when the response is null, replacing any earlier text.
        current.setText(response);

        String title = current.getTitle();
        handler = handlers.get(title);

        ListChangeListener cl = null;
        if (handler != null) {
            cl = (ListChangeListener) handler;
        } else {
            cl = null;
        }

        if (cl == null) {
            return;
        }

        // A non-null response still counts as a failure if handling was cleared during the
        // request.
        boolean valid = (response != null && handling == true);
        if (!valid) {
            handling = false;

            boolean onForeground = AppController2.getInstance().isForeground();
            if (onForeground == true) {
                return;
            }

            int status = current.getStatus();
            cancelTransactions(status);
            if (!"TERMINAL_ERROR".equals(current.getOperation())) {
                cl.onFailure(current);
            }
        } else {
            cl.onResponse(current);
            EventHub.getInstance().publish(current);
        }
    }

    /**
     * Closes input stream, output stream and connection in that order, ignoring close errors, and
     * nulls each field so the next openConnection starts from nothing. It may be called from
     * another thread through disconnect.
     */
    private void closeConnection() {
        Object lock = streamLock;

        synchronized (lock) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
                inputStream = null;
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                }
                outputStream = null;
            }

            if (connection != null) {
                try {
                    connection.close();
                    connection = null;
                } catch (Exception ex) {
                }
                connection = null;
            }
        }
    }

    /**
     * Stamps the request and adds it under queueLock, at index 0 when highPriority so it is the
     * next one run takes. It then notifies on this object, the monitor run waits on.
     */
    public final void enqueue(RequestState request, boolean highPriority) {
        Object lock = queueLock;

        synchronized (lock) {
            stampTransaction(request);

            if (highPriority) {
                queue.insertElementAt(request, 0);
            } else {
                queue.addElement(request);
            }
        }

        Object thisLock = this;
        synchronized (thisLock) {
            notify();
        }
    }

    /**
     * Sets the current time as the request's timestamp; null requests are ignored.
     */
    private static void stampTransaction(RequestState request) {
        if (request != null) {
            request.setTimestamp(System.currentTimeMillis());
        }
    }

    /**
     * Worker loop. It drains the queue one transaction at a time and, when empty, waits on this
     * object for enqueue's notify. The keep-alive task runs at priority 1, Thread.MIN_PRIORITY,
     * and is started only if the platform timeout was not accepted.
     */
    public void run() {
        lastActivityTime = System.currentTimeMillis();
        keepAliveThread.setPriority(1);

        if (!platformTimeoutSet) {
            keepAliveThread.start();
        }

        while (true) {
            if (queue != null) {
                while (true) {
                    lastActivityTime = System.currentTimeMillis();
                    int queueSize = queue.size();

                    if (queueSize <= 0) {
                        break;
                    }

                    String response = null;

                    try {
                        synchronized (queueLock) {
                            // Makes the head current, clears any abort left from the previous
                            // transaction, and removes it in the same locked block, so cancel
                            // methods see the transaction either queued or current.
                            currentTransaction = (RequestState) queue.firstElement();
                            abortPending = false;
                            String msg = new StringBuffer()
                                    .append("handling transaction:").append(currentTransaction.getFirstId())
                                    .toString();
                            // Timestamps are refreshed at start, after the response arrives and
                            // after it is handled.
                            stampTransaction(currentTransaction);
                            queue.removeElementAt(0);
                        }

                        handling = true;
                        response = executeRequest();

                        stampTransaction(currentTransaction);

                        String respMsg = new StringBuffer().append("Got Response:")
                                .append(response).toString();

                        handleResponse(response);

                        stampTransaction(currentTransaction);

                        String msg = new StringBuffer()
                                .append("handled transaction:").append(currentTransaction.getFirstId())
                                .toString();

                        synchronized (queueLock) {
                            currentTransaction = null;
                        }
                    } catch (Exception e) {
                        // Reports whatever response was obtained, which is null if the failure
                        // came before executeRequest returned; a second failure is ignored.
                        try {
                            handleResponse(response);
                        } catch (Exception ex) {
                        }
                    }

                    handling = false;
                    lastActivityTime = System.currentTimeMillis();
                }
            }

            try {
                Object thisLock = this;
                synchronized (thisLock) {
                    // The size check and wait happen inside the same monitor enqueue takes to
                    // notify. An item added before the check is seen, and a later notify cannot
                    // arrive until wait has released the monitor, so no wake-up is lost.
                    if (queueSize() == 0) {
                        wait();
                    }
                }
            } catch (Exception e) {
            }

            Object lock = responseLock;
            synchronized (lock) {
                currentTransaction = null;
            }
        }
    }

    /**
     * Flags every entry of request whose id equals id and sets its enabled value, returning true
     * if any matched; a null request returns false. For example, with entries whose ids are 7, 7
     * and 9, cancelling 7 marks two entries without an abort. If all three had id 7 and the
     * request is current, abortPending is set.
     */
    private boolean markResponses(RequestState request, int id, boolean enabled) {
        int count = -1;
        if (request != null) {
            count = request.getSize();
        }

        boolean marked = false;
        if (count != -1) {
            int index = 0;
            int matchCount = 0;

            while (index < count) {
                boolean isMatch = (request.getId(index) == id);
                if (isMatch) {
                    request.setFlag(true, index);
                    request.setEnabled(enabled, index);
                    marked = true;
                    matchCount++;
                }
                index++;
            }

            if (request == currentTransaction && matchCount == count) {
                abortPending = true;
            }
        }
        return marked;
    }

    /**
     * Returns 0 when any entry in the current or queued transactions matched id, otherwise 1.
     * Matching entries are flagged in place, not removed from the queue.
     */
    public final int cancelRequest(int id, boolean enabled) {
        int result = 0;

        Object lock = queueLock;
        synchronized (lock) {
            result = 1;
            boolean marked = markResponses(currentTransaction, id, enabled);
            if (marked) {
                result = 0;
            }

            int size = 0;
            if (queue != null) {
                size = queue.size();
            }

            if (size > 0) {
                int index = 0;
                while (index < queue.size()) {
                    RequestState req = (RequestState) queue.elementAt(index);
                    String debug = new StringBuffer().append(" pos. in queue: ").append(index).toString();
                    boolean markedInQueue = markResponses(req, id, enabled);
                    if (markedInQueue) {
                        result = 0;
                    }
                    index++;
                }
            }
        }

        return result;
    }

    private int queueSize() {
        int size = 0;
        Object lock = queueLock;

        synchronized (lock) {
            size = queue.size();
        }

        return size;
    }

    /**
     * Empties the pending queue only; a transaction already being sent continues.
     */
    public final void clearQueue() {
        Object lock = queueLock;

        synchronized (lock) {
            queue.removeAllElements();
        }
    }

    /**
     * Hashtable.put replaces any listener already registered under the same key and throws
     * NullPointerException for a null key or listener.
     */
    public final void registerHandler(ListChangeListener handler, String key) {
        handlers.put(key, handler);
    }

    private void applyHeaders(HttpConnection conn) {
        if (httpHeaders == null) {
            httpHeaders = new Vector();
            Preferences prefs = Preferences.getInstance();
            String headers = prefs.getString("HTTP_HEADERS", "");
            int numHeaders = TextUtil.countSegments(headers, ';');

            int count = 0;
            // Each segment must have the form name#value. For example, "X-A#1" yields name X-A and
            // value 1, while "X-B#", "X-B#null" and a segment without '#' are skipped.
            while (count < numHeaders) {
                String seg = TextUtil.getSegment(headers, ';', count + 1);
                int colonIndex = seg.indexOf('#');
                String value = seg.substring(colonIndex + 1);

                if (colonIndex < 0 || value == null || value.equals("null") || value.length() <= 0) {
                    count++;
                } else {
                    httpHeaders.addElement(seg.substring(0, colonIndex));
                    httpHeaders.addElement(value);
                    count++;
                }
            }
        }

        // Applies stored name/value pairs in order; a pair whose setRequestProperty throws is
        // skipped and the next pair is still applied.
        if (httpHeaders.size() > 1) {
            int idx = 0;
            while (idx < httpHeaders.size()) {
                try {
                    String key = (String) httpHeaders.elementAt(idx);
                    String val = (String) httpHeaders.elementAt(idx + 1);
                    conn.setRequestProperty(key, val);
                    idx += 2;
                } catch (Exception e) {
                    idx += 2;
                }
            }
        }
    }

    /**
     * POSTs the bytes of inputStream to url and returns the HTTP response code. params[2] must be
     * "POST", params[3] is the content type, and a non-null params[5] is Base64-encoded into a
     * Basic Authorization header. The stream is copied in uploadBufferSize chunks, and the given
     * input stream is always closed.
     */
    public static int uploadStream(InputStream inputStream, String url,
                                   Object[] params, long length) {
        try {
            HttpConnection conn = null;
            OutputStream outputStream = null;
            int responseCode = 0;
            boolean oversized = false;
            Preferences prefs = Preferences.getInstance();
            long maxAllocation = prefs.getLong("MaxMemoryAllocationForImage", 150000L);

            try {
                conn = (HttpConnection) Connector.open(url);

                Object method = params[2];
                String methodStr = (String) method;
                boolean isPost = methodStr.equals("POST");

                if (!isPost) {
                    Exception ex = new IllegalArgumentException("Method not implemented");
                    throw ex;
                }

                conn.setRequestMethod("POST");

                String contentType = (String) params[3];
                conn.setRequestProperty("Content-Type", contentType);

                Object authParam = params[5];
                if (authParam != null) {
                    String authCreds = (String) authParam;
                    String encoded = TextUtil.encodeBase64(authCreds);
                    String authValue = new StringBuffer()
                            .append("Basic ").append(encoded).toString();
                    conn.setRequestProperty("Authorization", authValue);
                }

                // Length limits: above MaxMemoryAllocationForImage (default 150000) or above free
                // memory minus 10240 throws an IOException whose numeric message is kept for the
                // caller.
                if (length > maxAllocation) {
                    oversized = true;
                    IOException e = new IOException(String.valueOf(55));
                    throw e;
                }

                long freeMem = Runtime.getRuntime().freeMemory();
                long margin = 10240;
                long needed = freeMem - margin;
                if (needed < length) {
                    oversized = true;
                    IOException e = new IOException(String.valueOf(55));
                    throw e;
                }

                try {
                    String logMsg = new StringBuffer()
                            .append("Starting to upload file. Size: ").append(length).toString();

                    outputStream = ((OutputConnection) conn).openOutputStream();
                    byte[] buf = new byte[uploadBufferSize];

                    int bytesRead = 0;
                    while ((bytesRead = inputStream.read(buf)) > -1) {
                        outputStream.write(buf, 0, bytesRead);
                    }

                    outputStream.flush();
                    responseCode = conn.getResponseCode();
                } catch (Exception e) {
                    // Any failure while copying or reading the response code becomes an Exception
                    // with an empty message.
                    Exception retEx = new Exception("");
                    throw retEx;
                }
            } catch (IOException e) {
                // oversized tells the size-limit IOExceptions, whose message is preserved, apart
                // from other IOExceptions, which are replaced by an empty-message Exception.
                if (oversized) {
                    throw new IOException(e.getMessage());
                }
                Exception ex = new Exception("");
                throw ex;
            } catch (Exception e) {
                Exception ex = new Exception("");
                throw ex;
            } finally {
                // Each close is wrapped separately, so a null stream or connection from an early
                // failure does not stop the remaining closes.
                try {
                    outputStream.close();
                } catch (Exception ex) {
                }
                try {
                    conn.close();
                } catch (Exception ex) {
                }
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }

            return responseCode;
        } catch (Throwable t) {
            // Rethrows any caught checked exception without a throws clause, so callers get the
            // Exception or IOException built above unchanged.
            throw sneakyThrow(t);
        }
    }

    /**
     * Fetches url and returns its body as a byte array. Failures surface as IOExceptions with
     * separate numeric messages for an open failure, a 404, any other non-200 code and a size
     * limit; all other errors become an Exception with an empty message.
     */
    public static byte[] downloadBytes(String targetUrl, int contentLen, boolean useGet) {
        try {
            HttpConnection conn = null;
            DataInputStream dataInput = null;
            byte[] result = null;
            boolean oversized = false;
            Preferences prefs = Preferences.getInstance();
            long maxAllocation = prefs.getLong("MaxMemoryAllocationForImage", 150000L);

            // Encodes the URL as UTF-8 bytes and rebuilds a String from them with the platform
            // default encoding.
            byte[] bytes = targetUrl.getBytes("UTF-8");
            String encodedUrl = new String(bytes);

            try {
                if (!useGet) {
                    conn = (HttpConnection) Connector.open(encodedUrl);
                    conn.setRequestMethod("HEAD");
                } else {
                    try {
                        conn = (HttpConnection) Connector.open(encodedUrl);
                    } catch (Exception ex) {
                        oversized = true;
                        IOException e = new IOException(String.valueOf(53));
                        throw e;
                    }
                }

                conn.setRequestMethod("GET");

                int respCode = conn.getResponseCode();
                if (respCode == 404) {
                    oversized = true;
                    IOException e = new IOException(String.valueOf(54));
                    throw e;
                }

                // A 404 was handled above, so this check catches every other code that is not 200.
                int codeCheck = conn.getResponseCode();
                if (codeCheck != 200) {
                    oversized = true;
                    IOException e = new IOException(String.valueOf(53));
                    throw e;
                }

                dataInput = new DataInputStream(((InputConnection) conn).openInputStream());

                // contentLen -1 means the size is taken from the response header; if that is also
                // -1, the body is read byte by byte.
                int length = contentLen;
                if (length == -1) {
                    length = (int) ((ContentConnection) conn).getLength();
                }

                if (length == -1) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    long byteCount = 0;
                    int c;

                    while ((c = dataInput.read()) != -1) {
                        baos.write(c);
                        byteCount++;
                        // Counts bytes while reading; with the default 150000 limit, reading byte
                        // 150001 aborts with the size error.
                        if (byteCount > maxAllocation) {
                            baos.close();
                            oversized = true;
                            IOException e = new IOException(String.valueOf(55));
                            throw e;
                        }
                    }

                    result = baos.toByteArray();
                    baos.close();
                } else {
                    if (length > maxAllocation) {
                        oversized = true;
                        IOException e = new IOException(String.valueOf(55));
                        throw e;
                    }

                    long freeMem = Runtime.getRuntime().freeMemory();
                    long margin = 10240;
                    long needed = freeMem - margin;
                    // Requires 10240 bytes to stay free after allocating the array, the same
                    // margin executeRequest uses.
                    if (needed < length) {
                        oversized = true;
                        IOException e = new IOException(String.valueOf(55));
                        throw e;
                    }

                    // An allocation or short-read failure is also reported with the size error
                    // message.
                    try {
                        result = new byte[length];
                        dataInput.readFully(result);
                    } catch (Exception ex) {
                        oversized = true;
                        IOException e = new IOException(String.valueOf(55));
                        throw e;
                    }
                }
            } catch (IOException e) {
                if (oversized) {
                    throw new IOException(e.getMessage());
                }
                Exception ex = new Exception("");
                throw ex;
            } catch (Exception e) {
                Exception ex = new Exception("");
                throw ex;
            } finally {
                try {
                    conn.close();
                } catch (Exception ex) {
                }
                try {
                    dataInput.close();
                } catch (Exception ex) {
                }
            }

            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reports a finished transfer to the listener registered under "Protocol"; nothing happens if
     * request is null or no listener is registered. The status is stored as decimal text, so 200
     * becomes "200". A note of "upload" notifies directly. A note of "download" first replaces
     * object 0 with a four-element array holding the first two old parameters, the status as an
     * Integer and the payload.
     */
    public final void dispatchResponse(RequestState request, int status, Object payload) {
        if (request == null) {
            return;
        }

        String msg = new StringBuffer().append("Response Type [").append(status).append("]").toString();

        ListChangeListener cl = null;
        Object handler = handlers.get("Protocol");
        if (handler != null) {
            cl = (ListChangeListener) handler;
        } else {
            cl = null;
        }

        if (cl == null) {
            return;
        }

        String statusStr = new StringBuffer().append(status).append("").toString();
        request.setText(statusStr);

        String note = request.getNote();
        boolean isUpload = note.equals("upload");
        if (isUpload) {
            cl.onTransferComplete(request);
        }

        boolean isDownload = request.getNote().equals("download");
        if (isDownload) {
            Object[] newParams = new Object[4];
            Object firstObj = request.getFirstObject();
            Object[] oldParams = (Object[]) firstObj;
            newParams[0] = oldParams[0];
            newParams[1] = oldParams[1];

            Integer statusInt = new Integer(status);
            newParams[2] = statusInt;
            newParams[3] = payload;

            request.setObject(newParams, 0);
            cl.onTransferComplete(request);
        }
    }

    /**
     * Removes every queued transaction whose status equals status. If the current transaction has
     * that status, it is not removed, but all its entries are flagged.
     */
    public final void cancelTransactions(int status) {
        Object lock = queueLock;

        synchronized (lock) {
            int i = 0;
            while (i < queue.size()) {
                RequestState req = (RequestState) queue.elementAt(i);

                int cmpStatus = req.getStatus();
                boolean matches = (cmpStatus == status);

                if (matches) {
                    queue.removeElementAt(i);
                    // Steps back so the element shifted into slot i is checked next. For example,
                    // statuses 2, 2, 5 cancelled with 2 remove both leading entries and keep the
                    // 5.
                    i--;
                }
                i++;
            }

            boolean hasCurrentTx = (currentTransaction != null);
            if (hasCurrentTx) {
                int txStatus = currentTransaction.getStatus();
                boolean matchTx = (status == txStatus);
                if (matchTx) {
                    int size = currentTransaction.getSize();
                    int idx = 0;
                    while (idx < size) {
                        currentTransaction.setFlag(true, idx);
                        idx++;
                    }
                }
            }
        }
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so the failure propagates unchecked.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Package-level accessors that let other classes in this package read the timeout, activity
     * time, handling flag, current transaction and response lock, refresh activity, and close the
     * connection.
     */
    static int getNetworkTimeout(HttpTransport httptransport) {
        return httptransport.networkTimeout;
    }

    static void touchActivity(HttpTransport httptransport) {
        httptransport.lastActivityTime = System.currentTimeMillis();
    }

    static long getLastActivityTime(HttpTransport httptransport) {
        return httptransport.lastActivityTime;
    }

    static boolean isHandling(HttpTransport httptransport) {
        return httptransport.handling;
    }

    static Object getResponseLock(HttpTransport httptransport) {
        return httptransport.responseLock;
    }

    static RequestState getCurrentTransaction(HttpTransport httptransport) {
        return httptransport.currentTransaction;
    }

    /**
     * Closes streams and connection under streamLock, possibly from another thread while
     * executeRequest is using them.
     */
    static void disconnect(HttpTransport httptransport) {
        httptransport.closeConnection();
    }

    /**
     * Clears handling, so executeRequest stops after its current attempt and handleResponse
     * reports failure; always returns false.
     */
    static boolean resetHandling(HttpTransport httptransport) {
        httptransport.handling = false;
        return false;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the Throwable is thrown as is; the RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
