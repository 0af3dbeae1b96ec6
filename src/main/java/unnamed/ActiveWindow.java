/*
 * Keeps a TCP push channel open to a host and port for one community and falls back to timed
 * polling when that channel is missing or fails. The constructor stores the session key, host,
 * port and timing settings, then calls start() last, so every field is set before execute() can
 * run. execute() waits until setStopped(true) arrives, sends an initial request, opens the socket
 * with a HELO handshake and starts the listener and ping workers, then enters pollLoop(). Writes
 * go through sendLine under writeLock, closeConnection() tears everything down, and the static
 * accessors at the end give the worker and reconnect threads access to this window's state.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ActiveWindow
extends CirPoller {
    private String host;
    private int port;
    private int communityId;
    /**
     * Interval in ms read from tcpPingRate (default 90000); the ping thread reads it through
     * getTimeout.
     */
    private long pingRate;
    /**
     * 1 after a successful connect in execute, otherwise 0; added to the shared
     * CirPoller.reconnectAttempts and subtracted again by closeConnection, so each window adds at
     * most one to that counter.
     */
    private int reconnectCounted;
    private SocketConnection socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private PingTask pingTask;
    private ListenerThread listenerThread;
    private CirReconnector reconnector;
    /**
     * Set by closeConnection and cleared by execute and onSessionReady; pollLoop keeps running
     * only while it is false.
     */
    private boolean closing;
    /**
     * Guards every write in sendLine and the assignment of outputStream in openSocket, so a line
     * is never written halfway through a stream swap.
     */
    private Object writeLock;
    public Object lock;
    /**
     * Three delays in ms handed to the reconnect thread through retryDelays: the first two are
     * 15000 and the third comes from TCPCIRreconnectRate, also 15000 by default.
     */
    private long[] reconnectDelays;
    private Object waitLock;

    public ActiveWindow(final ProtocolHandler protocolHandler, final String host, final int port, final int communityID, final String s) {
        super(protocolHandler);
        this.host = null;
        this.port = -1;
        this.socket = null;
        this.inputStream = null;
        this.outputStream = null;
        this.closing = false;
        this.writeLock = new Object();
        this.lock = new Object();
        this.waitLock = new Object();
        CirPoller.connection.setSessionKey(communityID, s);
        (this.reconnectDelays = new long[3])[0] = 15000L;
        this.reconnectDelays[1] = 15000L;
        this.reconnectDelays[2] = ConfigManager.getInstance().getInt("TCPCIRreconnectRate", 15000);
        this.communityId = communityID;
        this.port = port;
        this.host = host;
        // clientId takes the community's postLoginURL setting.
        this.clientId = ConfigManager.getInstance().getCommunityString(this.communityId, "postLoginURL", "http://203.0.113.10/web/wv.dll");
        this.pingRate = ConfigManager.getInstance().getLong("tcpPingRate", 90000L);
        this.setPriority(1);
        this.closing = false;
        this.start();
    }

    public final void closeStreams() {
        // Does nothing unless at least one handle is open. A failing close leaves the later fields
        // set.
        if (this.outputStream == null && this.inputStream == null && this.socket == null) {
            return;
        }
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
            if (this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * A false value is dropped while the app controller reports itself active. A true value also
     * notifies waitLock, which is what releases execute() from its wait.
     */
    public final void setStopped(final boolean b) {
        if (!b && AppController2.getInstance().getActive()) {
            return;
        }
        super.setStopped(b);
        if (b) {
            synchronized (this.waitLock) {
                this.waitLock.notify();
            }
        }
    }

    /**
     * Clears any earlier connection first, then resets the flags that closeConnection set, so a
     * restarted run does not exit pollLoop at once.
     */
    public final void execute() {
        this.closeConnection();
        this.closing = false;
        super.paused = false;
        this.pollRequested = false;
        // Waits with no timeout; only setStopped(true) notifies waitLock, and the loop checks
        // stopped again after each wakeup.
        while (!this.stopped) {
            synchronized (this.waitLock) {
                try {
                    this.waitLock.wait();
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (!CirPoller.isCirLocked(this.communityId)) {
            final Transaction cirRequest = this.createCirRequest(this.communityId);
            // Request 19 carries pendingRateMs in seconds plus 100, e.g. 600000 ms gives 700; it
            // is sent only if the connection filled in text, and then polling is switched off.
            final Integer[] data = { new Integer((int)(CirPoller.pendingRateMs / 1000L) + 100) };
            CirPoller.connection.handleRequest(19, data, cirRequest, false);
            if (cirRequest.getText() != null && cirRequest.getText().length() > 0) {
                ProtocolHandler.send(cirRequest, false);
                CirPoller.connection.setEnabled(false);
                CirPoller.pollEnabled = false;
            }
        }
        if (CirPoller.isCirTcpEnabled(this.communityId)) {
            final ActiveWindow window = this;
            boolean b = false;
            if (window.openSocket(window.host, window.port)) {
                window.startWorkers();
                b = true;
            }
            else {
                window.handleReconnect(1);
            }
            // On success the count is 1 and the workers are running; on failure it stays 0, so the
            // fallback test below still sees reconnectCounted != 1.
            this.reconnectCounted = (b ? 1 : 0);
            CirPoller.reconnectAttempts += this.reconnectCounted;
        }
        // Falls back to polling when TCP or a reconnect is wanted but no session counted (and
        // unusedFlag is false), or when neither TCP nor a reconnect is wanted at all.
        if (((CirPoller.isReconnectRequested() || CirPoller.isCirTcpEnabled(this.communityId)) && !CirPoller.unusedFlag && this.reconnectCounted != 1)
                || (!CirPoller.isReconnectRequested() && !CirPoller.isCirTcpEnabled(this.communityId))) {
            // With cirPollingEnabled the poller is re-enabled at its reset rate; otherwise a
            // request 4 with argument true and flag false is sent at once.
            if (CirPoller.cirPollingEnabled) {
                CirPoller.pollEnabled = true;
                CirPoller.connection.setEnabled(true);
                this.resetPollRate();
            }
            else if ((!CirPoller.isReconnectRequested() && !CirPoller.isCirTcpEnabled(this.communityId)) || (!CirPoller.isCirTcpEnabled(this.communityId) && !CirPoller.unusedFlag)) {
                this.requestImmediate();
                final Transaction cirRequest2 = this.createCirRequest(this.communityId);
                final Object[] params = new Object[1];
                params[0] = new Boolean(true);
                cirRequest2.setArguments(params, 0);
                final Boolean[] flags = { new Boolean(false) };
                CirPoller.connection.handleRequest(4, flags, cirRequest2, false);
                ProtocolHandler.send(cirRequest2, false);
            }
        }
        this.pollLoop();
    }

    /**
     * Runs in a fixed order: undo the counter, set closing and paused so pollLoop stops, stop the
     * ping and listener workers, write a last "PING" line, then close output, input and socket.
     * Each step has its own try, so a failure in one never skips the ones after it.
     */
    public final void closeConnection() {
        CirPoller.reconnectAttempts -= this.reconnectCounted;
        this.reconnectCounted = 0;
        this.closing = true;
        super.paused = true;
        try {
            if (this.pingTask != null) {
                this.pingTask.cancel();
                this.pingTask = null;
            }
        }
        catch (Exception ex) {}
        try {
            if (this.listenerThread != null) {
                this.listenerThread.disabled = true;
                this.listenerThread = null;
            }
        }
        catch (Exception ex2) {}
        try {
            if (this.outputStream != null) {
                this.sendLine("PING");
            }
        }
        catch (Exception ex3) {}
        try {
            System.identityHashCode(this.socket);
            this.outputStream.close();
        }
        catch (Exception ex4) {}
        try {
            // The input stream is closed only when enableCloseTCPInputStream is set (default
            // false).
            if (this.inputStream != null && ConfigManager.getInstance().getBoolean("enableCloseTCPInputStream", false)) {
                this.inputStream.close();
                this.inputStream = null;
            }
        }
        catch (Exception ex5) {}
        try {
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
        }
        catch (Exception ex6) {}
    }

    /**
     * First sleeps in 1 s steps until stopped is true, then repeats while stopped holds and
     * closing is false. Each round waits pollRate ms on this object's monitor and returns at once
     * if pollRequested is set. The same monitor is used by the synchronized handleReconnect.
     */
    public final void pollLoop() {
        this.setPriority(1);
        while (!this.stopped) {
            WorkerThread2.sleep(1000L);
        }
        this.pollRate = CirPoller.fastPollRateMs;
        this.lastPollTime = 0L;
        while (this.stopped && !this.closing) {
            synchronized (this) {
                try {
                    this.wait(this.pollRate);
                    if (this.pollRequested) {
                        return;
                    }
                    if (this.stopped) {
                        // While the TCP channel is up (listener present, connection disabled), the
                        // wait uses pendingRateMs instead of the fast/normal schedule.
                        if (CirPoller.pendingRateMs > 0L && CirPoller.isCirTcpEnabled(this.communityId) && this.listenerThread != null && !CirPoller.connection.getEnabled()) {
                            this.pollRate = CirPoller.pendingRateMs;
                        }
                        else {
                            // A rate below the fast rate, as a short pendingRateMs can leave
                            // behind, restarts the fast phase from zero.
                            if (this.pollRate < CirPoller.fastPollRateMs) {
                                this.lastPollTime = 0L;
                                this.pollRate = CirPoller.fastPollRateMs;
                            }
                            this.lastPollTime += this.pollRate;
                            // lastPollTime counts time spent at the fast rate. With fastPollRateMs
                            // 5000 and fastToNormalMs 30000 it reaches 35000 on the seventh wait,
                            // and the rate then drops to normalPollRateMs.
                            if (this.pollRate == CirPoller.fastPollRateMs && this.lastPollTime > CirPoller.fastToNormalMs) {
                                this.pollRate = CirPoller.normalPollRateMs;
                                this.lastPollTime = 0L;
                            }
                            // lastPollTime is not reset here, so once normalNoPollMs is passed,
                            // request 4 is sent again on every normal-rate round.
                            if (CirPoller.noPollState && this.pollRate == CirPoller.normalPollRateMs && this.lastPollTime > CirPoller.normalNoPollMs) {
                                final Transaction cirRequest = this.createCirRequest(this.communityId);
                                final Object[] params = new Object[1];
                                params[0] = new Boolean(true);
                                cirRequest.setArguments(params, 0);
                                final Boolean[] flags = { new Boolean(false) };
                                CirPoller.connection.handleRequest(4, flags, cirRequest, false);
                                ProtocolHandler.send(cirRequest, false);
                            }
                        }
                    }
                }
                catch (Exception ex) {}
            }
            if (this.stopped && !this.closing) {
                try {
                    final Transaction cirRequest2 = this.createCirRequest(this.communityId);
                    // Unlike the request in execute, this request 19 carries pendingRateMs in
                    // seconds with no 100 added, and it is skipped if closing turned true
                    // meanwhile.
                    final Integer[] data = { new Integer((int)(CirPoller.pendingRateMs / 1000L)) };
                    CirPoller.connection.handleRequest(19, data, cirRequest2, false);
                    if (cirRequest2.getText() != null && cirRequest2.getText().length() > 0 && !this.closing) {
                        ProtocolHandler.send(cirRequest2, false);
                    }
                }
                catch (Exception ex3) {}
            }
        }
    }

    /**
     * Appends CRLF and sleeps 250 ms before and after the write while holding writeLock, so each
     * line takes at least 500 ms and blocks other writers. It flushes only once
     * ProtocolHandler.initialized is set.
     */
    private final void sendLine(final String s) throws IOException {
        synchronized (this.writeLock) {
            try {
                Thread.sleep(250L);
            }
            catch (Exception ex) {}
            this.outputStream.write(new StringBuffer().append(s).append("\r\n").toString().getBytes());
            try {
                Thread.sleep(250L);
            }
            catch (Exception ex2) {}
            if (ProtocolHandler.initialized) {
                this.outputStream.flush();
            }
        }
    }

    /**
     * Reads one byte at a time until LF or end of stream and trims the result, which also drops a
     * CR before the LF. It returns "" when there is no input stream. The bytes are decoded with
     * the platform default charset.
     */
    private final String readLine() throws IOException {
        final byte[] b = new byte[300];
        int i = 0;
        while (this.inputStream != null) {
            final int read = this.inputStream.read();
            if (read == -1 || read == 10) {
                return new String(b, 0, i).trim();
            }
            b[i++] = (byte)read;
        }
        return "";
    }

    private final boolean openSocket(final String s, final int i) {
        int attempt = 0;
        try {
            new StringBuffer().append("initiating TCPSession ").append(s).append(":").append(i).toString();
            this.socket = (SocketConnection)Connector.open(new StringBuffer().append("socket://").append(s).append(":").append(i).toString());
            try {
                // Options 0 and 2 are SocketConnection.DELAY and KEEPALIVE; a device that refuses
                // either one is ignored.
                this.socket.setSocketOption((byte) 0, 0);
            }
            catch (IOException ex) {}
            try {
                this.socket.setSocketOption((byte) 2, 1);
            }
            catch (IOException ex2) {}
            if (this.socket == null) {
                return false;
            }
            this.inputStream = this.socket.openInputStream();
            synchronized (this.writeLock) {
                this.outputStream = this.socket.openOutputStream();
                attempt = 0;
            }
        }
        catch (Exception ex4) {
            this.closeStreams();
            return false;
        }
        // Handshake: up to three HELO attempts, each expecting an "OK" line back.
        while (true) {
            try {
                if (attempt >= 3) {
                    break;
                }
                // A failed HELO write is ignored so that the read still runs, but an exception
                // from readLine ends all attempts.
                try {
                    this.sendLine(new StringBuffer().append("HELO ").append(ActiveWindow.connection.getSessionKey(this.communityId)).toString());
                }
                catch (Exception ex3) {}
                final String line = this.readLine();
                if (line != null && "OK".equals(line.trim())) {
                    return true;
                }
            }
            catch (Exception ex5) {
                break;
            }
            ++attempt;
        }
        this.closeStreams();
        return false;
    }

    /**
     * Both workers get this window; they reach its streams and settings through the static
     * accessors below.
     */
    private final void startWorkers() {
        this.listenerThread = new ListenerThread(this);
        this.listenerThread.start();
        this.pingTask = new PingTask(this);
        this.pingTask.start();
    }

    /**
     * Acts only on fail reason 3 while stopped is true. closeConnection forces paused to true, so
     * the earlier value is saved and put back, and a CirReconnector starts only if the window was
     * not paused.
     */
    private synchronized void handleReconnect(final int i) {
        new StringBuffer().append("reconnecting tcpCir, failReason:(").append(i).append(") + loginStatus:").append(this.stopped).append(" startFinalization:").append(super.paused).toString();
        if (i == 3 && this.stopped) {
            final boolean paused = super.paused;
            this.closeConnection();
            super.paused = paused;
            if (!super.paused) {
                (this.reconnector = new CirReconnector(this)).start();
            }
        }
    }

    /**
     * Polling on this window means dropping the TCP connection (as requestPoll asks).
     */
    public final void execute2() {
        this.closeConnection();
    }

    public final void close() {
        this.closeConnection();
    }

    public final void setActive(final boolean active) {
        this.setStopped(active);
    }

    // Access for the listener, ping and reconnect threads of this window.

    static int channelIdOf(final ActiveWindow window) {
        return window.communityId;
    }

    /**
     * Returns communityId, the same value as channelIdOf.
     */
    static int getUserKey(final ActiveWindow window) {
        return window.communityId;
    }

    static PingTask getPoller(final ActiveWindow window) {
        return window.pingTask;
    }

    static void setState(final ActiveWindow window, final int failReason) {
        window.handleReconnect(failReason);
    }

    static String getLastResponse(final ActiveWindow window) throws IOException {
        return window.readLine();
    }

    static long getTimeout(final ActiveWindow window) {
        return window.pingRate;
    }

    static OutputStream getStream(final ActiveWindow window) {
        return window.outputStream;
    }

    static void send(final ActiveWindow window, final String line) throws IOException {
        window.sendLine(line);
    }

    static void cleanupSession(final ActiveWindow window) {
        window.reconnector = null;
    }

    static long[] retryDelays(final ActiveWindow window) {
        return window.reconnectDelays;
    }

    /**
     * Returns the host given to the constructor; getPassword below returns the port.
     */
    static String getUsername(final ActiveWindow window) {
        return window.host;
    }

    static int getPassword(final ActiveWindow window) {
        return window.port;
    }

    /**
     * Runs the same open and handshake as the first connect but starts no workers; on a true
     * result the caller must call onReconnected.
     */
    static boolean connect(final ActiveWindow window, final String host, final int port) {
        return window.openSocket(host, port);
    }

    static void onReconnected(final ActiveWindow window) {
        window.startWorkers();
    }

    /**
     * Clears closing, which pollLoop needs to be false to keep running after a reconnect.
     */
    static void onSessionReady(final ActiveWindow window) {
        window.closing = false;
    }
}
