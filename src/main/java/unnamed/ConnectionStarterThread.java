/*
 * Background thread that marks the controller ready and, if any community is active, saves
 * settings and polls every community's state until none is busy. On each pass, state 2 starts a
 * RefreshThread carrying the retry flag and state 1 just keeps the loop going; any other state
 * counts as finished. Passes are two seconds apart. Once a pass finds nothing busy, or when no
 * community was active at the start, the thread exits the application.
 */
package unnamed;

final class ConnectionStarterThread extends Thread {

	private final AppController2 owner;
	private final boolean retry;
	
	 ConnectionStarterThread(AppController2 owner, boolean retry) {
		this.owner = owner;
		this.retry = retry;
	 }

	 public final void run() {
			AppController2.markReady(owner);
            if (owner.countActiveCommunities() > 0) {
				owner.saveSettings();
				
				// The community count is read once, so communities added during polling are never
				// visited.
				final int communityCount = AppController2.communityCount;
	            boolean stop = false;
	            
	            while (!stop) {
	                stop = true; // done unless a community is still busy
	                for (int i = 0; i < communityCount; i++) {
	                    switch (AppController2.getCommunityData(i).getState()) {
	                        case 2 : {
	                            Thread refreshThread = new RefreshThread(i, retry);
	                            refreshThread.start();
	                            stop = false;
	                            break;
	                        }
	                        case 1 : {
	                            stop = false;
	                            break;
	                        }
	                    }
	                }
	                // wait before polling again
	                if (!stop) {
	                    try {
	                        Thread.sleep(2000);
	                    } catch (Exception e) {
	                    }
	                }
	            }
	        } 
			AppController2.exitApp();
	 }
}
