/*
 * Runs a background loop for one TCP CIR connection for as long as the connection is running, the
 * listener is not stopped and ConnectionPoller has a session. On each pass it may run a timed
 * checkpoint that discards a pending message for the community and reconnects if no reader is
 * active. It then reads one line and acts on its prefix. An "OK" line clears a poller flag and
 * wakes the waiting reader, a "WVCI" line queues a new transaction, and any other line reconnects.
 * An exception ends the loop and either reconnects or falls back to polling.
 */
package unnamed;

/* SMS call back listener loop */
final class CirListener extends Worker{
	/**
	 * Checked at the top of each pass, so setting it ends the loop only once the current pass is
	 * finished.
	 */
	boolean stopped;
	private long lastPollTime;
	private final TcpCirHandler connection;
  public final void execute() {
    DebugScreen.logValue("start run TCPCIRListener", 7);
    try {
          while(connection.running && !stopped && (ConnectionPoller.session != null)) {
              // The checkpoint runs only when checkPointRate is positive and more than that many
              // milliseconds have passed; with a rate of 30000 and the last check 31000 ms ago it
              // fires and restarts the timer, while a rate of zero or less turns it off.
              if(ConnectionPoller.checkPointRate > 0 &&
                      (System.currentTimeMillis() - lastPollTime) > ConnectionPoller.checkPointRate) {
                DebugScreen.logValue("CIR_CHECKPOINT", 7);
                lastPollTime = System.currentTimeMillis();
                boolean b = ConnectionManager.getInstance().hasMessage(connection.getCommunityId());
                if(b) {
                  DebugScreen.logValue("SMS Received", 7);
                  ConnectionManager.getInstance().discardMessage(connection.getCommunityId());
                  // Forces a reconnect only when there is no reader or the reader is inactive; an
                  // active reader already handles the connection.
                  if(connection.getReadListener() == null || !connection.getReadListener().isActive()) {
                    TcpCirHandler.reconnect3(connection, 4);
                  }
                }
              }
                      
                  String s = TcpCirHandler.readLine(connection);
                  if(s.startsWith("OK")) {
                ConnectionPoller.cirFlagOne = false;

                // notify any waiting readers here
                if(connection.getReadListener() != null) {
                  // notify() must be called while holding the reader's monitor, otherwise it
                  // throws IllegalMonitorStateException.
                  synchronized(connection.getReadListener()) {
                    connection.getReadListener().notify();
                  }
                }

                continue;
              } else if(s.startsWith("WVCI")) {
                // Checked again because readLine may have blocked while the connection stopped or
                // the listener was stopped.
                if(connection.running && !stopped) {
                  Transaction t = connection.createTransaction(connection.getCommunityId());
                  ConnectionPoller.session.notifyListeners(17, null, t, false);
                  ConnectionPoller.session.enqueue(t, false);
                }
                continue;
              }
              // Any line that starts with neither prefix reconnects, and the loop then tests its
              // conditions again.
              TcpCirHandler.reconnect3(connection, 3);
          }
    } catch (Exception ex) {
          DebugScreen.logValue("CIR-Error5\n" + ex.getMessage(), 7);
      if (connection.running) {
        TcpCirHandler.reconnect3(connection, 3);
      } else {
        connection.doPoll();
      }
    }
  }
  
  CirListener(TcpCirHandler owner) {
	  connection = owner;
	  stopped = false;
      // Starting the timer at construction makes the first checkpoint wait a full checkPointRate
      // interval.
      lastPollTime = System.currentTimeMillis();
  }
}
