/*
 * Runs one background thread that takes queued transactions off a shared vector in order, sends
 * each over HTTP with retries, and passes the result to an ItemListener looked up in a static
 * table by the transaction's details string. Callers add work with enqueue and flag entries with
 * cancel; these and the dequeue step in run all synchronize on one static lock. transmit drives
 * openHTTPConnection and closeConnection, which share the connection and stream fields, and all
 * three are reached only through run. The static postBytes and fetchBytes do one-shot uploads and
 * downloads with size and free-memory checks, and handleResponse reports such results to the
 * "Protocol" handler.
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
import javax.microedition.io.HttpConnection;

/**
 * Enqueue and Dequeue the messages from the NetworkMessageQueue
 * Transaction - stores the message the queue before transmitting it
 * a message can be whatever (Login, Download etc)
 */
public final class Transport extends Thread {

    /**
     * Pending transactions in send order; run always removes index 0 next.
     */
    private Vector queue;
    /**
     * Set and cleared by run around each send; cancel reads it under the lock, and transmit's
     * error path reports on it.
     */
    private Transaction currentTransaction;
    /**
     * Connection and streams for the attempt in progress, shared by openHTTPConnection, transmit
     * and closeConnection.
     */
    private HttpConnection connection = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private static Transport instance;
    private boolean started = false;
    /**
     * Set by cancelTransaction when every entry of the in-flight transaction was cancelled;
     * transmit checks it after a failed attempt to stop retrying, and clears it on every exit.
     */
    private boolean cancelPending;
    /**
     * Maps a name (a transaction's details string, or "Protocol") to the listener that receives
     * results.
     */
    private static Hashtable handlers;
    /**
     * Header names and values parsed once from configuration, stored alternately as name, value,
     * name, value.
     */
    private static Vector headers = null;
    /**
     * Guards changes to queue and cancel's read of currentTransaction.
     */
    private static Object lock = new Object();

    /**
     * The first call also creates the handler table, so registerHandler and every handler lookup
     * need this to have run first.
     */
    public static Transport getInstance() {
        if (instance == null) {
            instance = new Transport();
            handlers = new Hashtable();
        }
        return instance;
    }

    private Transport() {

        if (queue == null) {
            queue = new Vector();
        }
    }

    /**
     * Sends the current transaction, retrying on failure, and reads the response.
     * @return the response text, or null if no response was received
     */
    private String transmit() {

        // Stays null until a body is decoded; the loop keeps retrying while it is null.
        String response = null;
        int reConnectAttemptsCount;
        // Set when an attempt has failed
        boolean mustReconnect = false;
        //Get the reconnect attempts counter
        reConnectAttemptsCount = ConfigurationManager.getInstance().getInt("reconnectAttemptsCount", 3);
        // Start of the overall time limit, which is the attempt count times 25000 ms; with the
        // default of 3 attempts it is 75000 ms.
        long curTime = System.currentTimeMillis();
        for (int i = 0; (i < reConnectAttemptsCount) && (response == null); i++) {
            try {
                openHTTPConnection();
                // Reading the response code makes the connection send the request, including any
                // body written in openHTTPConnection.
                int iC = connection.getResponseCode();
                // 200 and 100 both have their body read; any other code leaves response null so
                // the loop tries again.
                if (iC == HttpConnection.HTTP_OK || iC == 100 /*HttpConnection.HTTP_CONTINUE*/) {
                    if (inputStream == null) {
                        inputStream = connection.openInputStream();
                    }
                    byte data[] = null;
                    // A positive length reads exactly that many bytes, 0 gives an empty body, and
                    // -1 (length unknown, as with chunked encoding) reads until end of stream.
                    if ( (int)connection.getLength() > 0 ) //not chunked encoding and has content
                    {
                        int length = (int) connection.getLength();
                        // Refuses a body that would leave under 10 KB free: with 50000 bytes free
                        // and a length of 45000, 40000 < 45000, so the attempt fails and is
                        // retried after the gc call.
                        if (Runtime.getRuntime().freeMemory() - 10 * 1024 < length) {
                            Runtime.getRuntime().gc();
                            throw new IOException("55");
                        }
                        data = new byte[length];
                        DataInputStream dis = new DataInputStream(inputStream);
                        dis.readFully(data);
                    } else if (  (int)connection.getLength() == 0) 
                    {
                        data = new byte[0];
                    } else //chunked encoding
                    {
                        // Reads 1 KB at a time and applies the same 10 KB headroom check to the
                        // bytes gathered so far.
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        byte [] chunk = new byte[1024];
                        int len = 0;                            
                        while( (len = inputStream.read(chunk) ) != -1 ) {
                            bout.write(chunk,0,len);
                            if (Runtime.getRuntime().freeMemory() - 10 * 1024 < bout.size()) {
                                bout.close();
                                Runtime.getRuntime().gc();
                                throw new IOException("55");
                            }
                            // Copied after each chunk, so data holds everything read once the
                            // stream ends; an empty stream leaves data null and the response null.
                            data=bout.toByteArray();
                        };                            
                    }
                    if (data == null) {
                        response = null;
                    }else {
                        response = AddressUtils.decode(data); //data != null
                    }
                } else {
                    response = null;
                    //if connection response code is not 200, the response is not read
                    closeConnection();
                }
            } catch (Exception ee) {

                // error code -5105 is reported in flight mode
                if (String.valueOf(ee.getMessage()).indexOf("-5105") > -1) {
                    // On this error the transaction's command becomes "TERMINAL_ERROR" and its
                    // listener is told at once through onItemChanged; no further attempts are
                    // made, and run skips its own failure notice for that command.
                    DebugScreen.logValue("Flight mode bug detected", 5);
                    if (currentTransaction != null) {
                        currentTransaction.setCommand("TERMINAL_ERROR");
                        String details = currentTransaction.getDetails();
                        ItemListener listener = (ItemListener) handlers.get(details);
                        if (listener != null) {
                            listener.onItemChanged(currentTransaction);
                        }
                    }
                    break;
                }
                // Only makes the method call System.gc once the loop ends.
                mustReconnect = true;
                response = null;

                // A cancel of the whole in-flight transaction stops retrying after the current
                // failed attempt.
                if (cancelPending) {
                    cancelPending = false;
                    break;
                }
            }

            //stop once the attempts have taken more than 25 seconds each
            if (response != null || (System.currentTimeMillis() - curTime > ((reConnectAttemptsCount) * 25000))) {
                // Also stops once total elapsed time passes the limit, even if attempts remain.
                break;
            }
        }

        if (mustReconnect) {
            System.gc();
        }
        // Runs after every outcome, so no stream or connection stays open between transactions.
        closeConnection();
        cancelPending = false;

        return response;
    }

    /**
     * Opens the HTTP connection for the current transaction and, for a POST
     * request, writes the request body.
     */
    private void openHTTPConnection() throws Exception {
        try {
            if (currentTransaction != null) {
                // A command starting with "http" is itself the URL and is fetched with GET; any
                // other command is a body POSTed to the transaction's URL.
                String url = currentTransaction.getCommand().startsWith("http")
                        ? currentTransaction.getCommand() : currentTransaction.getUrl();
                if (url == null || url.length() == 0) {
                    throw new Exception("URL name NOT found [Transport]");
                }
                // Closes and clears the previous attempt's streams before the new connection
                // replaces the old one.
                closeConnection();
                connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
                String method = currentTransaction.getCommand().startsWith("http") ? "GET" : "POST";
                String userAgent = ConfigurationManager.getInstance().getString("userAgent", "");
                connection.setRequestMethod(method);
                if (method.equals("POST")) {
                    String command = currentTransaction.getCommand();
                    String xmlIdent = ConfigurationManager.getInstance().getString("XMLRequestIdent", "WV-CSP-Message");
                    String xmlType = ConfigurationManager.getInstance().getString("XMLContentType", "application/vnd.wv.csp.xml");
                    String messageType = ConfigurationManager.getInstance().getString("MessageContentType", "application/vnd.wv.csp.sms");
                    // Commands that contain the configured XML identifier are sent with the XML
                    // content type, the rest with the message content type.
                    connection.setRequestProperty("Content-Type", command.indexOf(xmlIdent) == -1 ? messageType : xmlType);
                    connection.setRequestProperty("Content-Language", ConfigurationManager.getInstance().getString("defaultLang", "en"));
                    connection.setRequestProperty("ifollow_imps_j2me_agent", userAgent);
                    connection.setRequestProperty("User-Agent", userAgent);
                    connection.setRequestProperty("ifollow_imps_j2me_version", ConfigurationManager.getInstance().getString("clientVersion", "notFound"));
                    if (ConfigurationManager.getInstance().getBoolean("SelfUpgradeable", false)) {
                        connection.setRequestProperty("client_self_upgrade", "1");
                    }
                    // Sends "Connection: close" unless configuration turns it off.
                    if (ConfigurationManager.getInstance().getBoolean("CloseConnection", true)) {
                        connection.setRequestProperty("Connection", "close");
                    }
                    // Configured extra headers are added after the fixed ones.
                    addHeaders(connection);
                    if (connection != null) {
                        if (outputStream == null) {
                            DebugScreen.logValue("openHTTPConnection() - openOutputStream()", 7);
                            outputStream = connection.openOutputStream();
                        }
                        // The body is the encoded command text; GET requests send no body.
                        outputStream.write(AddressUtils.encode(currentTransaction.getCommand()));
                        if (AddressUtils.flushAfterWrite) {
                            outputStream.flush();
                        }
                    }
                }
            }
        } catch (Exception e) {
            outputStream = null;
            DebugScreen.log(this, e, "Error in Transport.openHTTPConnection");
            // The original message is appended so transmit's check for a specific error code still
            // finds it.
            throw new Exception("Error in Transport.openHTTPConnection \n" + e.getMessage());
        }
    }

    /**
     * Close HTTP connection
     */
    private void closeConnection() {

        // If InputStream is opened - close it
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                DebugScreen.log(this, e, "Error 1 in Transport.closeHTTPConnection");
            }
            inputStream = null;
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception ee) {
                DebugScreen.log(this, ee, "Error 2 in Transport.closeHTTPConnection");
            }
            outputStream = null;
        }

        // The connection field keeps its reference; the next openHTTPConnection overwrites it.
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ee) {
                DebugScreen.log(this, ee, "Error 3 in Transport.closeHTTPConnection");
            }
        }
    }

    /**
     * Enque a transaction to be transmitted later
     * @param tran message to be sent
     * @param fv true to put the transaction at the head of the queue
     */
    public final void enqueue(Transaction tran, boolean fv) {
        // Stamping and insertion happen under the lock so run never takes a half-added
        // transaction.
        synchronized (Transport.lock) {
            stampTime(tran);
            // With fv true the transaction is sent next, ahead of earlier queued ones, but never
            // interrupts the one already in flight.
            if (fv) {
                queue.insertElementAt(tran, 0);
            } else {
                queue.addElement(tran);
            }
        }
    }

    /**
     * Set the transaction time
     * @param tran the transaction as received
     */
    private static void stampTime(Transaction tran) {

        // Null transactions are ignored.
        if (tran != null) {
            tran.setTimestamp(System.currentTimeMillis());
        }
    }

    /**
     * Time to dequeue the message, transmit the message then asynchronously process the result
     * The messages in the queue should have tags like Login or Download which is handled at RECEIVING SIDE
     * so when its handled a command is sent from receiving side to activate page asynchronously
     * WITHIN CALLBACK
     */
    public final void run() {
        // Infinitely process request queue
        DebugScreen.logValue("start running Transport", 3);
        // Drains the queue, then sleeps 2 seconds and checks again, forever.
        while (true) {
            if (queue != null) {
                // The size is read outside the lock, but the element is taken and removed inside
                // it together with the in-flight assignment, so cancel sees it in exactly one
                // place.
                while (queue.size() > 0) {
                    try {
                        synchronized (Transport.lock) {
                            currentTransaction = (Transaction) queue.firstElement();
                            DebugScreen.logValue("handling transaction:" + currentTransaction.getFirstId(), 3);
                            // Stamped when taken, after transmit, and after handling.
                            stampTime(currentTransaction);
                            queue.removeElementAt(0);
                        }
                        DebugScreen.logValue("Community:" + currentTransaction.getStatus() + " Post Request:" + currentTransaction.getCommand(), 3);
                        String response = transmit();
                        stampTime(currentTransaction);

                        DebugScreen.logValue("Got Response:" + response, 3);

                        String received = response;

                        //Used to enter into the processing layer where the response is handled
                        if (currentTransaction != null) {
                            // The response text, or null on failure, is stored for the listener to
                            // read.
                            currentTransaction.setLabel(received);
                            String details = currentTransaction.getDetails();
                            ItemListener listener = (ItemListener) handlers.get(details);

                            if (listener != null) {
                                // Failure goes to onItemChanged unless transmit already reported a
                                // terminal error; success goes to onItemAdded and then to
                                // ConnectionManager for dispatch.
                                if (received == null) {
                                    if (!"TERMINAL_ERROR".equals(currentTransaction.getCommand())) {
                                        listener.onItemChanged(currentTransaction);  // --failed
                                    }
                                } else {
                                    listener.onItemAdded(currentTransaction);  //---added
                                    ConnectionManager.getInstance().dispatch(currentTransaction);//disptach
                                }
                            }
                        }
                        stampTime(currentTransaction);
                        DebugScreen.logValue("handled transaction:" + currentTransaction.getFirstId(), 3);
                        currentTransaction = null;
                        System.gc();
                    } catch (Exception e) {
                        // An error while handling one transaction is logged and the loop moves on
                        // to the next.
                        DebugScreen.log(this, e, "Error in Transport.run()");
                    }
                }
            } else {
                DebugScreen.logValue("Network Message Queue is not declared", 3);

            }

            //this is within the process loop
            try {
                sleep(2000);
            } catch (Exception ee) {
                DebugScreen.log(this, ee, "Error in Transport.sleep()");

            }
        }
    }

    /**
     * This the actual cancel of a particular transaction
     */
    private boolean cancelTransaction(Transaction tran, int id, boolean status) {
        boolean result = false;

        int count = -1;
        // A null transaction counts as -1, so nothing is flagged.
        count = (tran == null) ? -1 : tran.getCount();
        int cancelCount = 0;
        int item;
        if (count != -1) {
            // Every entry whose id matches is flagged, and its secondary flag takes the given
            // status.
            for (item = 0; item < count; item++) {
                int j = tran.getId(item);
                if (j == id) {
                    tran.setFlag(true, item);
                    tran.setSecondaryFlag(status, item);

                    DebugScreen.logValue("-------------Transport.cancel: [" + tran.getCommand() + "], tId: [" + id + "] ", 3);
                    result = true;
                    cancelCount++;

                }
            }
            // Retries stop only if all entries matched: with three entries and two matching, the
            // send continues.
            if (tran == currentTransaction && cancelCount == count) {
                cancelPending = true;
            }
        }
        return result;
    }

    /**
     * This will help list all the transactions in the transport queue in order to cancel them
     * Cancelling the whole actual message here
     * status can be deleted or not
     */
    public final int cancel(int tId, boolean status) {
        // Returns 0 if any entry matched, in flight or queued, otherwise 1; matched transactions
        // stay in the queue with only their flags set.
        int result = 1;
        synchronized (Transport.lock) {
            boolean value = false;
            //cancel transactions in the currentTransaction
            value = cancelTransaction(currentTransaction, tId, status);
            if (value == true) {
                result = 0;
            }
            //cancel transactions in queueTransactions
            if (queue != null && queue.size() > 0) {

                int i = 0;

                for (i = 0; i < queue.size(); i++) {
                    Transaction item = (Transaction) queue.elementAt(i);
                    value = cancelTransaction(item, tId, status);
                    if (value == true) {
                        //do not reset result!!!
                        result = 0;
                    }
                }
            }
            return result;
        }
    }

    /**
     * clear all items from queue
     */
    public final void clearQueue() {
        synchronized (lock) {
            // The in-flight transaction is not affected.
            queue.removeAllElements();
        }
    }

    /**
     * Later registration under the same name replaces the earlier handler.
     */
    public static void registerHandler(ItemListener handler, String name) {
        handlers.put(name, handler);
    }

    /*
     * This is for request headers in http post request
     */
    private void addHeaders(HttpConnection conn) {

        // Parsed on the first POST only and then reused for every later connection.
        if (headers == null) {
            headers = new Vector();

            String h = ConfigurationManager.getInstance().getString("HTTP_HEADERS", "");
            int count = StringUtil.countFields(h, ';');

            for (int i = 0; i < count; i++) {
                // A field such as "X-Key#abc" adds the name "X-Key" and the value "abc"; a field
                // with no '#', an empty value or the value "null" is skipped.
                String str = StringUtil.fieldAt(h, ';', i + 1);
                int num = str.indexOf('#');

                String value = str.substring(num + 1);
                if (num != -1 && value != null && !value.equals("null") && value.length() > 0) {
                    headers.addElement(str.substring(0, num));
                    headers.addElement(value);
                }

            }
        }
        if (headers.size() > 1) {
            for (int i = 0; i < headers.size(); i++) {
                try {
                    // The ++i inside the call advances one pair per pass, so each name is set with
                    // the value that follows it.
                    conn.setRequestProperty((String) headers.elementAt(i), (String) headers.elementAt(++i));
                } catch (Exception e) {
                    DebugScreen.log(this, e, "Error in Transport.addHeaders()");
                }
            }
        }
    }

    /**
     * Posts the bytes to the url. <code>restriction</code> holds the HTTP method
     * at index 2, the content type at index 3 and the credentials for basic
     * authorization at index 5.
     */
    public static int postBytes(byte[] bytes, String _url, Object[] restriction) throws Exception {
        // Upload size limit, 150000 bytes unless configured.
        long maxImgSize = ConfigurationManager.getInstance().getLong("MaxMemoryAllocationForImage", 150000);
        HttpConnection http_request = null;
        OutputStream os = null;
        boolean imgLoadError = false;
        int responseCode = 0;

        try {
            http_request = (HttpConnection) Connector.open(_url);
            // Only "POST" is accepted; any other method fails, and the catch below turns that into
            // an exception with an empty message.
            if (restriction[2].equals("POST")) {
                http_request.setRequestMethod(HttpConnection.POST);
            } else {
                throw new IllegalArgumentException("Method not implemented");
            }

            http_request.setRequestProperty("Content-Type", (String) restriction[3]);
            // Credentials at index 5 are sent Base64-encoded as Basic authorization when present.
            if ((restriction[5]) != null) {
                http_request.setRequestProperty("Authorization", "Basic " + StringUtil.encodeBase64((String) restriction[5]));
            }

            long sz = bytes.length;
            // Payloads over the limit, or above free memory less 10 KB, fail with message "55" and
            // keep that message; any other failure is rethrown with an empty message, so callers
            // can tell the two apart.
            if (sz > maxImgSize) {
                imgLoadError = true;
                throw new IOException("55");
            }
            long memoryAvailable = Runtime.getRuntime().freeMemory();
            if (memoryAvailable - 10 * 1024 < sz) {
                Runtime.getRuntime().gc();
                imgLoadError = true;
                throw new IOException("55");
            }
            try {

                os = http_request.openOutputStream();
                os.write(bytes);
                responseCode = http_request.getResponseCode();

            } catch (Exception e) {
                throw new Exception("");
            }
        } catch (IOException io) {
            if (imgLoadError) {
                throw new IOException(io.getMessage());
            } else {
                throw new Exception("");
            }
        } catch (Exception e) {
            throw new Exception("");
        } finally {
            // Both closes run in every case, and their errors are ignored.
            try {
                os.close();
            } catch (Exception ignore) {
            }
            try {
                http_request.close();
            } catch (Exception ignore) {
            }
        }
        // Returns the server's code as is; a non-200 code is not treated as an error.
        return responseCode;
    }

    public static byte[] fetchBytes(String _url, int contentLen, boolean bytesKnown) throws Exception {
        long maxImgSize = ConfigurationManager.getInstance().getLong("MaxMemoryAllocationForImage", 150000);
        byte[] data = null;

        HttpConnection http_request = null;

        DataInputStream is = null;

        boolean imgLoadError = false;
        // Rebuilds the URL string from its UTF-8 bytes using the platform's default encoding.
        _url = new String(_url.getBytes("UTF-8"));
        try {
            // When bytesKnown is false, a HEAD request is set up and closed before the real GET.
            if (bytesKnown == false) {
                http_request = (HttpConnection) Connector.open(_url);
                http_request.setRequestMethod(HttpConnection.HEAD);
                http_request.close();
            }

            try {
                http_request = (HttpConnection) Connector.open(_url);

            } catch (Exception e) {
                imgLoadError = true;
                // A failed open gives message "53", a 404 gives "54", and any other non-200 code
                // gives "53".
                throw new IOException(String.valueOf(53));
            }
            http_request.setRequestMethod(HttpConnection.GET);
            if (http_request.getResponseCode() == HttpConnection.HTTP_NOT_FOUND) {
                imgLoadError = true;
                throw new IOException(String.valueOf(54));
            } else if (http_request.getResponseCode() != HttpConnection.HTTP_OK) {
                imgLoadError = true;
                throw new IOException(String.valueOf(53));
            }
            is = new DataInputStream(http_request.openInputStream());
            // The caller's length wins; -1 falls back to the header length, and if that is also -1
            // the body is read byte by byte.
            int length = contentLen;
            if (length == -1) {
                length = (int) http_request.getLength();
            }
            if (length == -1) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                int b;
                long size = 0;
                while ((b = is.read()) != -1) {
                    o.write(b);
                    size++;
                    // An unknown-length body is capped at maxImgSize bytes: with the default
                    // 150000, reading byte 150001 fails with "55".
                    if (size > maxImgSize) {
                        o.close();
                        imgLoadError = true;
                        throw new IOException(String.valueOf(55));
                    }
                }
                data = o.toByteArray();
                o.close();
            } else {
                // A known length is checked against the size limit and against free memory less 10
                // KB before the buffer is allocated.
                if (length > maxImgSize) {
                    imgLoadError = true;
                    throw new IOException(String.valueOf(55));
                } else {
                    long memoryAvailable = Runtime.getRuntime().freeMemory();
                    if (memoryAvailable - 10 * 1024 < length) {
                        Runtime.getRuntime().gc();
                        imgLoadError = true;
                        throw new IOException(String.valueOf(55));
                    }
                    try {
                        data = new byte[length];
                        is.readFully(data);
                    } catch (Exception e) {
                        imgLoadError = true;
                        throw new IOException(String.valueOf(55));
                    }
                }
            }
        } catch (IOException io) {
            // As in postBytes, only size, memory and HTTP failures keep their message; everything
            // else becomes an empty message.
            if (imgLoadError) {
                throw new IOException(io.getMessage());
            } else {
                throw new Exception("");
            }
        } catch (Exception e) {

            throw new Exception("");
        } finally {
            try {
                http_request.close();
            } catch (Exception ignore) {
            }
            try {
                is.close();
            } catch (Exception ignore) {
            }
        }

        return data;
    }

    public static void handleResponse(final Transaction tr, final int status, final Object msg) {
        if (tr != null) {
            DebugScreen.logValue("Response Type [" + status + "]", 4);
            // Reports to the "Protocol" handler with the status as the transaction label; other
            // messages than "upload" and "download" are not reported.
            ItemListener listener = (ItemListener) handlers.get("Protocol");
            if (listener != null) {
                tr.setLabel(status + "");
                if (tr.getMessage().equals("upload")) {
                    listener.onItemRemoved(tr);
                }
                if (tr.getMessage().equals("download")) {
                    // The first object must be an array with at least two entries; it is replaced
                    // by a new array holding those two, the status as an Integer, and msg.
                    Object[] receipt = (Object[]) tr.getFirstObject();
                    Object[] newObj = new Object[4];
                    newObj[0] = receipt[0];
                    newObj[1] = receipt[1];
                    newObj[2] = new Integer(status);
                    newObj[3] = msg;
                    tr.setObject(newObj, 0);
                    listener.onItemRemoved(tr);
                }
            }
        }
        return;
    }
}
