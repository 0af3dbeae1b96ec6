package unnamed;

final class IdleWatchdog extends Thread {

    private final TransportThread session;
    private int timeout;

    IdleWatchdog(TransportThread session) {
        this.session = session;
        // Starts from the session's network timeout. setTimeout can change it later.
        this.timeout = TransportThread.networkTimeoutOf(this.session);
    }

    public final void setTimeout(int newTimeout) {
        timeout = newTimeout;
        // Wakes the sleep below, which was measured with the old timeout.
        interrupt();
    }

    public final void run() {
        // Marks activity first, so the first idle check counts from thread start.
        TransportThread.touchActivity(this.session);

        while (true) {
            try {
                // Check if the connection has been idle too long
                if (System.currentTimeMillis() - TransportThread.lastActivityTimeOf(this.session) > this.timeout
                        && TransportThread.isBusy(this.session)) {
                    // Abort steps run under the session's current lock. They close connections,
                    // restore the timeout, clear busy, set the community status to -1 and dispatch
                    // null.
                    synchronized (TransportThread.currentLockOf(this.session)) {
                        int channel = TransportThread.currentTransactionOf(this.session).getCommunityId();

                        TransportThread.closeConnectionsOf(this.session);
                        setTimeout(TransportThread.networkTimeoutOf(this.session));
                        TransportThread.clearBusy(this.session);
                        AppController2.getInstance().getCommunityState(channel).setStatus(-1);
                        TransportThread.dispatchNull(this.session);
                    }
                }
            } catch (Exception exc) {
            }

            // Re-arm the watchdog timer proportional to the configured timeout
            try {
                // Compute remaining check interval; clamp to at least 1/4 of timeout
                long elapsed = System.currentTimeMillis() - TransportThread.lastActivityTimeOf(this.session);
                // Sleeps until the timeout would run out, but never less than a quarter of it.
                // With timeout 60000 and 50000 idle, 10000 is raised to 15000. With 10000 idle it
                // sleeps 50000.
                long remaining = this.timeout - elapsed;
                if (remaining <= this.timeout / 4) {
                    remaining = this.timeout / 4;
                }
                Thread.sleep(remaining);
            } catch (Exception exc) {
            }
        }
    }
}
