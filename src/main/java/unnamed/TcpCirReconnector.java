/*
 * A Worker that rebuilds the TCP session for a TcpCirHandler owner, retrying and waiting between
 * attempts for times taken from the owner's timeout table. While polling is enabled, it first
 * switches the shared ConnectionPoller session into polling before the retries. A successful
 * attempt turns polling off and starts the owner's listeners. Every normal exit clears the owner's
 * reference to this reconnector.
 */
package unnamed;

final class TcpCirReconnector extends Worker
{
    private final TcpCirHandler owner;

    TcpCirReconnector(final TcpCirHandler owner) {
        this.owner = owner;
    }

    /**
     * Declared synchronized so that wait() can be called on this object; a notify on it ends a
     * wait early.
     */
    public final synchronized void execute() {
        boolean b = false;
        DebugScreen.logValue("TCP CIR Reconnector started, cirPollingEnabled=" + ConnectionPoller.pollingEnabled, 7);
        try {
            if (ConnectionPoller.pollingEnabled) {
                ConnectionPoller.cirFlagThree = true;
                ConnectionPoller.session.setPolling(true);
                DebugScreen.logValue("notifyPollingCIR()", 7);
                owner.connect();
            }
            // An owner that is already inactive is not retried: the reference is cleared and a
            // single doPoll() is run instead.
            if (!owner.active) {
                TcpCirHandler.clearReconnector(owner, (TcpCirReconnector)null);
                owner.doPoll();
                return;
            }
            int n2 = 0;
            while (owner.active && !b) {
                // The timeout index stops at 2, so attempts 0, 1 and 2 use entries 0 to 2 and
                // every later attempt uses entry 2; an entry of 0 or less ends retrying.
                final int n3 = Math.min(n2, 2);
                DebugScreen.logValue("TCPCIRReconnector ----- > reconnectAttemptsCount :" + n2, 7);
                if (TcpCirHandler.getTimeouts(owner)[n3] <= 0L) {
                    TcpCirHandler.clearReconnector(owner, (TcpCirReconnector)null);
                    return;
                }
                final TcpCirReconnector tcpCirReconnector3;
                final TcpCirReconnector tcpCirReconnector = tcpCirReconnector3 = this;
                b = false;
                DebugScreen.logValue("tryToReconnect()", 7);
                if (TcpCirHandler.initiateSession(tcpCirReconnector3.owner, TcpCirHandler.getHost(tcpCirReconnector3.owner), TcpCirHandler.getPort(tcpCirReconnector.owner))) {
                    ConnectionPoller.session.setPolling(false);
                    ConnectionPoller.cirFlagThree = false;
                    tcpCirReconnector.owner.connect();
                    TcpCirHandler.startListeners3(tcpCirReconnector.owner);
                    TcpCirHandler.clearStopped(tcpCirReconnector.owner, false);
                    tcpCirReconnector.owner.ensureInitialized();
                    b = true;
                }
                DebugScreen.logValue("TCPCIRReconnector, time: " + System.currentTimeMillis(), 7);
                if (!b) {
                    try {
                        this.wait(TcpCirHandler.getTimeouts(owner)[n3]);
                    }
                    catch (Exception e) {
                        DebugScreen.log(this, e, "wait() failed");
                    }
                }
                if (!owner.active) {
                    TcpCirHandler.clearReconnector(owner, (TcpCirReconnector)null);
                    return;
                }
                ++n2;
            }
            // This point is reached only after a successful reconnect, because an inactive owner
            // returns inside the loop.
            if (!ConnectionPoller.pollingEnabled) {
                final Transaction transaction = owner.createTransaction(TcpCirHandler.getCommunityId(owner));
                transaction.addValue("20", 0);
                final Boolean[] array = { new Boolean(false) };
                ConnectionPoller.session.dispatch(4, array, transaction, false);
                ConnectionPoller.session.enqueue(transaction, false);
            }
            TcpCirHandler.clearReconnector(owner, (TcpCirReconnector)null);
        }
        catch (Exception e2) {
            DebugScreen.log(this, e2, "TCPCIRReconnector failed");
        }
    }
}
