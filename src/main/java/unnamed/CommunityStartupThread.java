/*
 * Runs community startup on its own thread. After beginStartup it loads the communities and checks
 * every session's startup state, sleeping two seconds between passes. A session in state 2 gets a
 * new CommunityStarter on every pass that still sees it in that state, and a session in state 1
 * keeps the loop going. The loop ends when a full pass finds no session in state 1 or 2.
 */
package unnamed;

final class CommunityStartupThread extends Thread
{
    private final boolean enabled;
    private final AppController2 owner;

    CommunityStartupThread(final AppController2 app, final boolean en) {
        this.owner = app;
        this.enabled = en;
    }

    public final void run() {
        AppController2.beginStartup(this.owner);
        // With a count of zero or less, loading and polling are skipped, but finishStartup still
        // runs.
        final int userControllerCount = this.owner.getCommunityCount();
        if (userControllerCount > 0) {
            this.owner.loadCommunities();
            final int n = AppController2.communityCount;
            boolean done = false;
            while (!done) {
                done = true;
                for (int i = 0; i < n; ++i) {
                    switch (AppController2.getSession(i).getStartupState()) {
                        case 1: {
                            done = false;
                            break;
                        }
                        case 2: {
                            new CommunityStarter(i, this.enabled).start();
                            done = false;
                        }
                    }
                }
                if (!done) {
                    try {
                        Thread.sleep(2000L);
                    } catch (Exception e) {}
                }
            }
        }
        AppController2.finishStartup();
    }
}
