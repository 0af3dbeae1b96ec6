package unnamed;

/**
 * A pinger for a single connection.
 */
final class TcpPinger extends Worker {
    /** The connection this pinger will try to ping. */
    private final TcpCirHandler connection;
    /** A flag determining if this pinger is closed or not. */
    private boolean closed;

    /**
     * Constructs a pinger for use with the given connection.
     *
     * @param connection the connection this pinger will try to ping
     */
    TcpPinger(final TcpCirHandler connection) {
        this.connection = connection;
        closed = false;
    }

    /**
	 * Periodically pings the server while the connection is running and this
	 * pinger is not closed.
	 */
	public final void execute() {
        DebugScreen.logValue("start run TCPCIRPinger", 7);
		try {
			final TcpCirHandler handler = connection;
			while (handler.running && !closed) {
				if (TcpCirHandler.getOutput(handler) != null) {
					DebugScreen.logValue("Trying to ping...", 7);
					// ping
					if (!ping2()) {
						// ping failed, let's start over from scratch...
						DebugScreen.logValue("Reconnect(4)...", 7);
						TcpCirHandler.reconnect3(handler, 4);
						continue;
					}
					if (handler.running && !closed) {
						// ping succeeded, let's sleep for a while....
						DebugScreen.logValue("Pinger waiting()...", 7);
						waitFor(TcpCirHandler.getPingRate(handler));
					}
				}
			}
			return;
		} catch (Exception e) {
			DebugScreen.logValue("CIR-Error1\n"+e.getMessage(), 7);
			return;
		}
	}

    /**
     * Waits for the given number of milliseconds.
     *
     * @param delay number of milliseconds to wait before proceeding
     * @throws InterruptedException thrown if calling thread is interrupted
     */
    private synchronized void waitFor(final long delay) throws InterruptedException {
        wait(delay);
    }

    /** Disables this pinger. */
    public final synchronized void close() {
        DebugScreen.logValue("closeMe()", 7);
        closed = true;
        try {
            notifyAll();
        }
        catch (Exception e) {
            DebugScreen.logValue("CIR-notifyAll\n"+e.getMessage(), 7);
        }
    }

    /**
     * Attempts to ping the server and returns whether ping was successful.
     *
     * @return <code>true</code> if ping was successful;<br />
     *         <code>false</code> otherwise.
     */
    public final synchronized boolean ping2() {
        DebugScreen.logValue("ping()", 7);
        ConnectionPoller.cirFlagOne = true;
        int i = 0;
        while ((i < 2) && ConnectionPoller.cirFlagOne) {
            if (connection.running && !closed) {
                try {
                    DebugScreen.logValue("trying to ping()", 7);
                    TcpCirHandler.writeLine(connection, "PING");
                    waitFor(10000);
                } catch (Exception e) {
                    DebugScreen.log(this, e, "CIR @ writeLine3 : failed");
                }
            } else {
                ConnectionPoller.cirFlagOne = false;
            }
            i++;
        }
        return ConnectionPoller.cirFlagOne ? false : true;
    }
}
