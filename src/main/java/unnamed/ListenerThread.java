/*
 * Runs a loop on a worker thread that reacts to the owning window's last CIR response while the
 * window is stopped, this listener is not disabled and CirPoller holds a connection. Each pass may
 * first run a periodic channel checkpoint. It then wakes the poller on an "OK" reply, sends a new
 * CIR request on a "WVCI" reply, or sets state 3 and waits on owner.lock until another thread
 * notifies it. An exception either parks the thread once and ends it, or closes the owner if the
 * owner is no longer stopped.
 */
package unnamed;

final class ListenerThread extends WorkerThread2 {
   boolean disabled;
   private long startTime;
   private final ActiveWindow owner;

   ListenerThread(ActiveWindow owner) {
      this.owner = owner;
      this.disabled = false;
      this.startTime = System.currentTimeMillis();
   }

   public final void execute() {
      try {
         while (this.owner.stopped && !this.disabled && CirPoller.connection != null) {
            // A value of zero or less turns the checkpoint off. startTime is reset on each
            // checkpoint, so it runs once per interval.
            if (CirPoller.cirCheckPointMs > 0L && System.currentTimeMillis() - this.startTime > CirPoller.cirCheckPointMs) {
               this.startTime = System.currentTimeMillis();
               // While the owner's channel is active it is refreshed, and state 4 is set if the
               // poller thread is missing or has ended.
               boolean active = ChannelRegistry.getInstance().isChannelActive(ActiveWindow.channelIdOf(this.owner));
               int i = 0;
               if (active) {
                  ChannelRegistry
                     .getInstance()
                     .updateChannel(ActiveWindow.channelIdOf(this.owner));
                  if (ActiveWindow.getPoller(this.owner) == null
                     || !ActiveWindow.getPoller(this.owner).isAlive()) {
                     ActiveWindow.setState(this.owner, 4);
                  }
               }
            }

            String response = ActiveWindow.getLastResponse(this.owner);
            // An "OK" reply clears the shared polling flag and notifies the poller while holding
            // its monitor, as notify() requires; the loop then returns to the top without waiting.
            if (response != null && response.startsWith("OK")) {
               CirPoller.pollingActive = false;
               if (ActiveWindow.getPoller(this.owner) != null) {
                  synchronized (ActiveWindow.getPoller(this.owner)) {
                     ActiveWindow.getPoller(this.owner).notify();
                  }
               }
               continue;
            }

            if (response != null && response.startsWith("WVCI")) {
               // The loop conditions are checked again before sending; the request for the owner's
               // channel goes to the connection's handleRequest with code 17 and is then sent
               // through ProtocolHandler.
               if (this.owner.stopped && !this.disabled) {
                  Transaction message = this.owner.createCirRequest(ActiveWindow.channelIdOf(this.owner));
                  CirPoller.connection.handleRequest(17, null, message, false);
                  ProtocolHandler.send(message, false);
               }
               continue;
            }

            // Any other reply, including none, sets state 3 and blocks until owner.lock is
            // notified; an interrupt simply resumes the loop.
            ActiveWindow.setState(this.owner, 3);
            synchronized (this.owner.lock) {
               try {
                  this.owner.lock.wait();
               } catch (InterruptedException e) {
               }
            }
         }
      } catch (Exception e) {
         new StringBuffer().append("TCPCir Listener error, login status: ").append(this.owner.stopped).toString();
         // If the owner is still stopped, the listener is disabled so the loop cannot resume,
         // parks once on the lock and exits; otherwise the owner is closed.
         if (this.owner.stopped) {
            this.disabled = true;
            ActiveWindow.setState(this.owner, 3);
            synchronized (this.owner.lock) {
               try {
                  this.owner.lock.wait();
               } catch (InterruptedException e1) {
               }
            }

            return;
         }

         this.owner.close();
      }
   }
}
