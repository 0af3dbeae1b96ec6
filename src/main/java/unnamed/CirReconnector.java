/*
 * Runs on a worker thread and tries to re-establish a stopped session by calling connect with the
 * session's stored credentials, waiting between attempts with the session's retry delays. While it
 * works it switches CIR polling on. Once connected it switches polling off again, fires the
 * session's reconnect callbacks, runs pollLoop and wakes threads waiting on session.lock. Every
 * exit path, including the exception handler, ends with ActiveWindow.cleanupSession.
 */
package unnamed;

final class CirReconnector extends WorkerThread2 {
    /**
     * The session being reconnected; its stopped flag decides whether a reconnect is needed and
     * whether the retry loop keeps going.
     */
    private final ActiveWindow session;

    CirReconnector(ActiveWindow session) {
        this.session = session;
    }

    public final void execute() {
        new StringBuffer().append("TCP CIR Reconnector started, cirPollingEnabled=").append(
            CirPoller.cirPollingEnabled).toString();

        boolean reestablished = false;

        try {
            // if cir pooling enabled, activate connection and enable polling
            if (CirPoller.cirPollingEnabled) {
                // Polling stays off while a reconnect has been requested, even though the CIR
                // connection itself is enabled.
                CirPoller.pollEnabled = !CirPoller.reconnectRequested;
                CirPoller.connection.setEnabled(true);
                session.resetPollRate();
            }

            // A session that is not stopped needs no reconnect, so it is cleaned up and its
            // connection closed straight away.
            if (!session.stopped) {
                ActiveWindow.cleanupSession(session);
                session.closeConnection();

                return;
            }

            int retryCount = 0;

            while (session.stopped && !reestablished) {
                // The index is capped at 2, so attempts 0, 1 and 2 use retryDelays[0], [1] and
                // [2], and attempt 3 onward keeps using [2].
                int count = Math.min(retryCount, 2);

                // A delay of zero or less for this step means no further retries, so the
                // reconnector gives up.
                if (ActiveWindow.retryDelays(session)[count] <= 0) {
                    ActiveWindow.cleanupSession(session);

                    return;
                }

                System.out.println("Trying to initiate new TCPSession ");
                reestablished = ActiveWindow.connect(session,
                        ActiveWindow.getUsername(session),
                        ActiveWindow.getPassword(session));

                if (reestablished) {
                    // After a successful connect, CIR polling is turned back off and the poll rate
                    // reset before the session's ready callbacks and pollLoop run.
                    CirPoller.connection.setEnabled(false);
                    CirPoller.pollEnabled = false;
                    session.resetPollRate();
                    ActiveWindow.onReconnected(session);
                    ActiveWindow.onSessionReady(session);
                    session.pollLoop();
                }

                new StringBuffer().append("TCPCIRReconnector, time: ").append(System.currentTimeMillis()).toString();

                if (!reestablished) {
                    try {
                        synchronized (this) {
                            // Any exception from the sleep, such as an interrupt, is swallowed, so
                            // the wait just ends early and the next attempt follows.
                            WorkerThread2.sleep(ActiveWindow.retryDelays(
                                    session)[count]);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    synchronized (session.lock) {
                        // Wakes any threads waiting on the session lock for the reconnect to
                        // finish.
                        session.lock.notifyAll();
                    }
                }

                // The session may have been restarted elsewhere during the attempt or the wait; in
                // that case it is cleaned up and the loop ends.
                if (!session.stopped) {
                    ActiveWindow.cleanupSession(session);

                    return;
                }

                retryCount++;
            }

            // The loop only ends here after a successful connect with the session still stopped,
            // since every other exit returns early.
            if (!CirPoller.cirPollingEnabled) {
                // we are not polling cir, send CIR [20] directly
                System.out.println("cir pooling is disabled, sending cir logout message [20] for " +
                    String.valueOf(
                        ActiveWindow.getUserKey(session)));

                Transaction loMsg = session.createCirRequest(ActiveWindow.getUserKey(
                            session));
                loMsg.setParams("20", 0);
                CirPoller.connection.handleRequest(4,
                    new Boolean[] { new Boolean(false) }, loMsg, false);
                ProtocolHandler.send(loMsg, false);
            }

            ActiveWindow.cleanupSession(session);
        } catch (Exception e) {
            // Any failure still cleans up the session, the same as a normal exit.
            e.printStackTrace();
            ActiveWindow.cleanupSession(session);
        }
    }
}
