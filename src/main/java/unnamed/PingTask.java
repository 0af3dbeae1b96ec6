package unnamed;

/**
 * Periodically sends PING requests to keep the server connection alive.
 * Uses the CirPoller polling flag to detect a reply. Stops on cancel or a zero interval.
 */
final class PingTask extends WorkerThread2 {

    private boolean cancelled;
    private final ActiveWindow connection;

    /**
     * pollingActive is static, so every ping task shares one reply flag.
     */
    PingTask(ActiveWindow owner) {
        this.connection = owner;
        this.cancelled = false;
    }

    public final void execute() {
        // A zero interval disables pinging
        if (ActiveWindow.getTimeout(this.connection) == 0) {
            this.cancelled = true;
        }

        try {
            while (this.connection.stopped && !this.cancelled) {
                if (ActiveWindow.getStream(this.connection) != null) {
                    if (pingServer()) {
                        if (this.connection.stopped && !this.cancelled) {
                            // Wait the interval before trying again
                            sleepFor(ActiveWindow.getTimeout(this.connection));
                        }
                    } else {
                        // No ack within the retry period
                        ActiveWindow.setState(this.connection, 4);
                    }
                }
            }
        } catch (Exception exc) {
        }
    }

    private synchronized void sleepFor(long millis) throws InterruptedException {
        // wait releases the monitor while sleeping. cancel() does not wake it, so cancelling takes
        // effect when the wait ends.
        wait(millis);
    }

    public final synchronized void cancel() {
        this.cancelled = true;
    }

    /**
     * Sends PING requests and waits for the CirPoller polling flag to be cleared.
     *
     * @return true if the flag was cleared or the task stopped
     */
    public final synchronized boolean pingServer() {
        // Set before pinging. It counts as a reply once something outside this class clears it.
        CirPoller.pollingActive = true;

        // Retry a couple of times
        for (int i = 0; i < 2 && CirPoller.pollingActive; i++) {
            if (this.connection.stopped && !this.cancelled) {
                try {
                    ActiveWindow.send(this.connection, "PING");

                    // Wait for the polling flag to be reset
                    sleepFor(10000);
                } catch (Exception exc) {
                }
            } else {
                // Stopping clears the flag so a stop returns true and is not reported as a missed
                // reply.
                CirPoller.pollingActive = false;
            }
        }

        return (!CirPoller.pollingActive);
    }
}
