/*
 * Thread that keeps a TCP socket open to a host for one community. It greets with "HELO <session
 * id>" and expects "OK", then starts a writer and a reader thread. Without a connection it falls
 * back to timed polling through session requests. execute is the main cycle: doPoll tears down any
 * previous connection, request 19 may be sent, and the thread waits for paused. It then connects
 * if TCP is enabled and chooses a polling mode before entering ensureInitialized's poll loop.
 * Fields inherited from ConnectionPoller (paused, waiting, poll rates, flags, cirCountOne)
 * coordinate these steps, and stopped ends the loop.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Manages the TCP connection to the WEB server, and starts the two TCPHandlers
 * that communicate with it.
 */
public final class TcpCirHandler extends ConnectionPoller
{
    private String host = null;
    private int port = -1;

    /**
     * The connection to the tcp server
     */
    private SocketConnection socket = null;

    /**
     * Raw input stream.
     */
    private InputStream input = null;
    private OutputStream output = null;

    /**
     * lock for synchronizing output stream. on each write.
     */
    private Object writeLock;
    private long[] timeouts;
    private TcpPinger readListener;
    private CirListener writeListener;
    private TcpCirReconnector reconnector;
    private boolean stopped;
    private int communityId;
    /**
     * openCount is 1 only while this handler's connection is added to cirCountOne; doPoll
     * subtracts it and zeroes it, so the tally is never reduced twice.
     */
    private int openCount;
    private long pingRate;

    /**
     * A unit of reconnect time.
     */
    private static final long TIME_UNIT = 5 * 60 * 1000;

    /**
     * @param session
     */
    public TcpCirHandler(AddressUtils session, String ip, int port,
            final int communityId, String sessionId)
    {
        super(session);
        stopped = false;
        host = null;
        this.port = -1;
        socket = null;
        input = null;
        output = null;
        writeLock = new Object();
        // The session learns this community's session id here, before any HELO line reads it back.
        this.session.setSessionId(communityId, sessionId);

        // Entries are 5 minutes, 10 minutes and the inherited tcpReconnectRate.
        timeouts = new long[3];
        timeouts[0] = TIME_UNIT;
        timeouts[1] = TIME_UNIT * 2;
        timeouts[2] = tcpReconnectRate;

        this.communityId = communityId;
        this.port = port;
        this.host = ip;
        // The sessionId field receives the community's postLoginURL setting; the sessionId
        // argument went to the session above.
        this.sessionId = ConfigurationManager.getInstance().getCommunityString(
                this.communityId, "postLoginURL",
                "http://203.0.113.10/web/wv.dll");
        // The default is 26 minutes, i.e. 1,560,000 ms.
        this.pingRate = ConfigurationManager.getInstance().getLong(
                "tcpPingRate", 26 * 60 * 1000);
        setPriority(Thread.MIN_PRIORITY);
        stopped = false;
        // start is the last step, so the thread runs only after every field above is set.
        start();

    }

    public final void execute()
    {
        DebugScreen.logValue("TCPCIRHandler.runMe()", 7);

        // Closing first releases any previous socket and its openCount before the flags are reset
        // for this cycle.
        doPoll();
        stopped = false;
        waiting = false;

        if (!isSmsEnabled(communityId))
        {
            Transaction trans = buildRequest(communityId);
            // The parameter is the override in seconds plus 100: 600000 ms gives 700.
            Integer[] params = {new Integer((int) (pollRateOverride / 1000)
                    + 100),};
            session.prepareRequest(19, params,
                    trans, false);

            // Only sent if prepareRequest produced a non-empty command.
            if (trans.getCommand() != null && trans.getCommand().length() > 0)
            {
                session.send(trans, false);
                session.setPolling(false);
                cirFlagThree = false;
            }
        }

        // Waits in 5-second steps until paused becomes true; the rest of this method runs only
        // after that.
        while (paused == false)
        {
            Worker.sleep(5000);
        }

        if (isTcpEnabled(communityId))
        {
            DebugScreen.logValue("startCIR()", 7);
            boolean connected = false;
            // On success the listeners start and openCount becomes 1; on failure reconnect2 may
            // start a reconnector thread.
            if (initiateSession(host, port))
            {
                startListeners2();
                connected = true;
            }
            else
            {
                reconnect2(1);
            }
            openCount = connected ? 1 : 0;
            // Adds this connection to the cirCountOne tally that doPoll later subtracts.
            cirCountOne += openCount;
        }

        // Because && binds tighter than ||, polling is set up either when (initialized or TCP
        // enabled) and cirFlagTwo is false and no connection was opened, or when neither
        // initialized nor TCP enabled.
        if ((isInitialized() || isTcpEnabled(communityId))
                && (cirFlagTwo == false && openCount != 1)
                || (!isInitialized() && !isTcpEnabled(communityId)))
        {
            if (pollingEnabled)
            {
                cirFlagThree = true;
                session.setPolling(true);
                resetPollState();
            }
            else if (((!isInitialized() && !isTcpEnabled(communityId))
                    || (!isTcpEnabled(communityId) && cirFlagTwo == false)))
            {
                // Request 4 carries a true flag object and a false argument, the same form the
                // poll loop sends.
                requestPoll();
                Transaction trans = buildRequest(communityId);
                Object[] foundObjectArg = {new Boolean(true)};
                trans.setObject(foundObjectArg, 0);

                Boolean[] bll = {new Boolean(false),};
                session.prepareRequest(4, bll,
                        trans, false);
                session.send(trans, false);
            }
        }

        // The poll loop then runs on this thread until stopped or a poll is requested.
        ensureInitialized();
    }

    /**
     * Stops the CIR connection and its listeners.
     */
    public final void doPoll()
    {
        DebugScreen.logValue("stopCIR" + " ,Open TCPCirs " + cirCountOne
                + " minus " + openCount, 7);
        // openCount is zeroed right after it is subtracted, so calling doPoll again leaves
        // cirCountOne unchanged.
        cirCountOne -= openCount;
        openCount = 0;
        // stopped ends ensureInitialized's loop, and waiting is what reconnect2 consults.
        stopped = true;
        waiting = true;
        // Each close step has its own try, so a null or failing field does not skip the later
        // steps.
        try
        {
            readListener.close();
        }
        catch (Exception e)
        {
        }

        try
        {
            writeListener.stopped = true;
        }
        catch (Exception e)
        {
        }

        try
        {
            if (output != null)
            {
                // A PING line is written while the output is still open, just before the streams
                // close.
                writeLine("PING");
            }
        }
        catch (Exception e)
        {
        }
        // Close sequence
        try
        {
            output.close();
        }
        catch (Exception e)
        {
        }
        try
        {
            input.close();
        }
        catch (Exception e)
        {
        }
        try
        {
            socket.close();
        }
        catch (Exception e)
        {
        }
        // Clearing writeListener makes ensureInitialized's override check treat the connection as
        // gone.
        readListener = null;
        writeListener = null;
        input = null;
        output = null;
        socket = null;
    }

    /**
     * Waits until paused is set, then polls at the fast or normal poll rate,
     * or at the poll rate override while the TCP connection is up, until
     * stopped or a poll is requested.
     */
    public final void ensureInitialized()
    {
        DebugScreen.logValue("start TCPCIR " + "startPollingCIR",
                7);
        setPriority(Thread.MIN_PRIORITY);
        while (!paused)
        {
            Worker.sleep(1000);
        }
        // Each loop starts in the fast phase with no elapsed time.
        currentPollRate = fastPollRate;
        elapsedTime = 0;

        while (paused == true && !stopped)
        {
            synchronized (this)
            {
                try
                {

                    // wait needs the monitor held by the synchronized block; it returns after
                    // currentPollRate ms or earlier on notify.
                    wait(currentPollRate);
                    if (pollRequested)
                    {
                        // A requested poll leaves the loop and goes straight to pollNow.
                        break;
                    }
                    else if (paused)
                    {
                        // The override applies only while a writer thread exists, TCP is enabled
                        // and the session is not suspended.
                        if (pollRateOverride > 0
                                && isTcpEnabled(communityId)
                                && writeListener != null
                                && !session.isSuspended())
                        {
                            currentPollRate = pollRateOverride;
                        }
                        else
                        {
                            // Coming back from a shorter override rate restarts the fast phase
                            // from zero.
                            if (currentPollRate < fastPollRate)
                            {
                                elapsedTime = 0;
                                currentPollRate = fastPollRate;
                            }
                            elapsedTime += currentPollRate;

                            if (currentPollRate == fastPollRate)
                            {
                                // For example, a 10000 ms fast rate and a 60000 ms transition
                                // switch to the normal rate on the seventh wait, when the elapsed
                                // time reaches 70000.
                                if (elapsedTime > fastNormalTransition)
                                {
                                    currentPollRate = normalPollRate;
                                    elapsedTime = 0;
                                }
                            }
                            if (noPollEnabled
                                    && currentPollRate == normalPollRate)
                            {
                                // elapsedTime is not reset here, so once past the transition,
                                // request 4 is sent after every normal-rate wait.
                                if (elapsedTime > normalNoPollTransition)
                                {
                                    Transaction trans = buildRequest(communityId);
                                    Object[] foundObjectArg = {new Boolean(true)};
                                    trans.setObject(foundObjectArg, 0);
                                    Boolean[] bll = {new Boolean(false),};
                                    session
                                            .prepareRequest(
                                                    4,
                                                    bll, trans, false);
                                    session.send(trans, false);
                                }
                            }
                        }
                    }

                }
                catch (Exception e)
                {
                    DebugScreen.logValue("CIR-Error2\n" + e.getMessage(),
                            7);
                }
            }

            if (paused && !stopped)
            {
                try
                {
                    Transaction trans = buildRequest(communityId);
                    // Unlike execute, this sends the override in seconds without adding 100.
                    Integer[] params = {new Integer((int) (pollRateOverride / 1000)),};

                    session.prepareRequest(19,
                            params, trans, false);

                    // stopped is checked again because doPoll may have run during the wait.
                    if (trans.getCommand() != null
                            && trans.getCommand().length() > 0
                            && !stopped)
                    {
                        session.send(trans, false);
                    }
                }
                catch (Exception e)
                {
                    DebugScreen.logValue("CIR-Error3\n" + e.getMessage(),
                            7);
                }
            } // end if
        } // end while
        pollNow();
    }

    /**
     * Write a line to the output, without the LF/CR at the end.
     * 
     * @param input
     *            the text line to send.
     * @throws IOException
     */
    private final void writeLine(final String input) throws IOException
    {
        // writeLock serializes writes from this thread and the listener threads; CR LF is appended
        // to each line.
        synchronized (writeLock)
        {
            output.write((input + "\r\n").getBytes());
            if (AddressUtils.flushOnWrite)
            {
                output.flush();
            }
        }
    }

    /**
     * Read a line from the input stream until \\n.
     * 
     * @return the line that was read, without the \\n.
     * @throws IOException
     *             I/O exception
     */
    private final String readLine() throws IOException
    {
        byte[] buf = new byte[300];
        int length = 0;
        int avail = 0;

        while (true)
        {
            avail = input.available();
            int chr = input.read();
            // Reads one byte at a time until a newline or end of stream. A line over 300 bytes
            // throws ArrayIndexOutOfBoundsException, which initiateSession catches.
            if ((chr == (int) '\n') || (chr == -1))
            {
                break;
            }
            else
            {
                buf[length++] = (byte) chr;
            }
        }
        // trim also strips a trailing CR left by a CR LF line ending.
        return new String(buf, 0, length).trim();
    }

    /**
     * Initiates an TCP session. Creates a TCP socket connection to
     * <code>host</code> on port <code>port</code>.
     * 
     * @return <code>true</code> if session initiated successfully ,otherwise
     *         <code>false</code>.
     */
    private final boolean initiateSession(final String host, final int port)
    {
        String resp;
        try
        {
            DebugScreen.logValue("initiateTCPSession" + " " + host + ":"
                + port, 7 );
            socket = (SocketConnection) Connector.open("socket://" + host + ":"
                    + port);
            // DELAY 0 turns off write batching so short lines go out at once; KEEPALIVE 1 asks the
            // stack to probe idle connections.
            socket.setSocketOption(SocketConnection.DELAY, 0);
            socket.setSocketOption(SocketConnection.KEEPALIVE, 1);

            if (socket == null)
            {
                // failed to open socket.
                return false;
            }

            input = socket.openInputStream();
            // The output stream is set under the same lock that writeLine holds.
            synchronized (writeLock)
            {
                output = socket.openOutputStream();
            }

            // Up to three HELO attempts; a failed write is only logged and the response is still
            // read.
            for (int i = 0; i < 3; i++)
            {
                try
                {
                    writeLine("HELO " + session.getSessionId(communityId));
                }
                catch (Exception e)
                {
                    DebugScreen.log(this, e, "CIR @ writeLine1" + " : failed");
                }

                resp = readLine();

                // is it OK
                if (resp != null && resp.trim().equals("OK"))
                {
                    return true;
                }
            }

        }
        catch (Exception e)
        {
            DebugScreen.log(this, e, "CIR-Error4: "
                    + "initiateTCPSession");
        }
        // A failure to open or any exception outside the write also yields false.
        return false;
    }

    /**
     * Starts the TCPListener and the TCPWriter for output.
     */
    private final void startListeners2()
    {
        DebugScreen.logValue("startListeners()", 7);
        // The writer thread starts before the reader.
        writeListener = new CirListener(this);
        writeListener.start();
        readListener = new TcpPinger(this);
        readListener.start();
    }

    private void reconnect2(int failReason)
    {
        // Nothing happens for reason 3, or while paused is false.
        if (failReason != 3 && paused)
        {
            DebugScreen.logValue("reconnect(" + failReason + ")",
                    7);

            // doPoll sets waiting, so keep its previous value
            boolean logged = waiting;
            doPoll();
            waiting = logged;

            DebugScreen.logValue("reconnect with failReason : " + failReason,
                    7);
            // A reconnector starts only if waiting was false before doPoll.
            if (!waiting)
            {
                // A finished thread cannot be restarted, so a new reconnector replaces a dead one.
                if (reconnector == null || !reconnector.isAlive())
                {
                    reconnector = new TcpCirReconnector(this);
                }
                if (!reconnector.isAlive())
                {
                    reconnector.start();
                }
            }
        }
    }
}
