/*
 * Background singleton thread that puts the app into idle mode after a configured period with no
 * activity. resetIdleTimer records the time of activity and wakes the thread. run waits up to the
 * timeout, and if checks are not paused, the thread is still running, the app is not idle and the
 * gap exceeds the timeout, it sets idle, pushes the flag to logged-in sessions and shows an
 * AboutPanel built on the idle handler. exitIdle undoes this by removing layer 5 and restarting
 * the timer. All state is static, and wait and notify use the current instance's monitor.
 */
package unnamed;

public final class IdleThread extends Thread
{
    private static boolean idle = false;
    private static IdleThread instance;
    private static boolean running;
    private static boolean paused;
    private static long lastActivityTime = 0;

    /**
     * instance is assigned before resetIdleTimer because that method does nothing while instance
     * is null.
     */
    protected IdleThread() {
        IdleThread.idle = false;
        IdleThread.instance = this;

        IdleThread.running = true;
        IdleThread.paused = false;
        resetIdleTimer();
    }

    /**
     * A second call is a no-op until stopThread clears instance.
     */
    public static void ensureStarted() {
        if (IdleThread.instance == null) {
            IdleThread.instance = new IdleThread();
            IdleThread.instance.start();
        }
    }

    public final void run() {
        // Read once when the thread starts; the default is 500000 ms, and later config changes do
        // not apply.
        final int idleDelay = ConfigManager.getInstance().getInt("idleTimeout", 500000);
        // The loop ends when stopThread clears running, or when instance no longer refers to this
        // thread.
        while (IdleThread.running && IdleThread.instance == this) {
            try {
                synchronized (IdleThread.instance) {
                    if (IdleThread.idle) {
                        // While idle, the thread waits with no timeout until some call notifies
                        // it.
                        IdleThread.instance.wait();
                    } else {
                        IdleThread.instance.wait(idleDelay);
                        if (!IdleThread.paused && IdleThread.running) {
                            if (!IdleThread.idle) {
                                // Activity wakes the wait early, the elapsed check then fails, and
                                // a full new period begins. For example, with a 500000 ms timeout
                                // and activity at 300000 ms, idle can start only after 800000 ms.
                                if (System.currentTimeMillis() - IdleThread.lastActivityTime > idleDelay) {
                                    IdleThread.idle = true;
                                    notifyCommunities();
                                    final int communityId = MainCanvas.getInstance().getCurrentDisplay().screenId;
                                    new StringBuffer().append("IdleModeThread.displayIdleLayer() - communityId is ").append(communityId).toString();
                                    final AboutPanel idleAction = new AboutPanel(AppController2.getInstance().getIdleHandler());
                                    MainCanvas.getInstance().setDisplay(idleAction);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Pushes the current idle value to the session of each logged-in community, both when entering
     * and when leaving idle.
     */
    private static void notifyCommunities() {
        new StringBuffer().append("Idle mode change: ").append((IdleThread.idle ? "start" : "stop")).toString();
        final int userControllerCount = AppController2.communityCount;
        for (int i = 0; i < userControllerCount; ++i) {
            if (AppController2.getInstance().getCommunity(i).isLoggedIn()) {
                new StringBuffer().append("Idle for community ").append(i).append(": ")
                .append((IdleThread.idle ? "started" : "stopped")).toString();
                AppController2.getInstance().getSession(i).setIdle(IdleThread.idle);
            }
        }
    }

    public static void resetIdleTimer() {
        if (IdleThread.instance != null) {
            IdleThread.lastActivityTime = System.currentTimeMillis();
            synchronized (IdleThread.instance) { IdleThread.instance.notify(); }
        }
    }

    /**
     * Clearing instance makes the old thread's loop check fail, and lets ensureStarted create a
     * fresh thread.
     */
    public static void stopThread() {
        if (IdleThread.instance != null) {
            IdleThread.running = false;
            synchronized (IdleThread.instance) { IdleThread.instance.notify(); }
            IdleThread.instance = null;
        }
    }

    /**
     * While paused the thread keeps waking but never enters idle. resumeChecks resets the timer so the
     * paused time does not count.
     */
    public static void pauseChecks() {
        if (IdleThread.instance != null)
            IdleThread.paused = true;
    }

    public static void resumeChecks() {
        if (IdleThread.instance != null) {
            IdleThread.paused = false;
            try {
                synchronized (IdleThread.instance) {
                    resetIdleTimer();
                    IdleThread.instance.notify();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Does nothing when the app is not idle, so repeated calls are harmless.
     */
    public static void exitIdle() {
        if (IdleThread.idle) {
            IdleThread.idle = false;
            MainCanvas.getInstance().removeLayer(5);
            notifyCommunities();
            resetIdleTimer();
        }
    }
}
