/*
 * Single background thread that switches the app into an idle state after a configurable time
 * without activity: it shows an AboutScreen2 and tells each logged-in community's network to start
 * idling. All state is static and shared with the static control methods; resetIdleTimer records
 * activity and wakes the thread, hideIdle leaves idle mode, and pause, resume and kill gate or
 * stop the loop.
 */
package unnamed;

public final class IdleTimer extends Thread {
	protected IdleTimer() {
		DebugScreen.logValue("*** Idle Layer Timer Created ***", 2);
		idleShown = false;
		instance = this;
		running = true;
		paused = false;
		resetIdleTimer();
	}

	/**
	 * The argument is ignored; a thread is created and started only if none exists.
	 */
	public static void start2(boolean create) {
		if (instance == null) {
			instance = new IdleTimer();
			instance.start();
		}
	}

	public final void run() {
		DebugScreen.logValue("*** Idle Layer Timer Started ***", 2);
		// Used both as the wait length and as the idle threshold, in milliseconds; defaults to
		// 500000.
		int timeout = ConfigurationManager.getInstance().getInt("idleTimeout", 500000);

		while (running && instance == this) {
			try {
				synchronized (instance) {
					if (idleShown) {
						// While idle is shown it waits until notified, for example by hideIdle
						// through resetIdleTimer.
						instance.wait();
					} else {
						instance.wait(timeout);

						if (!paused && running && !idleShown) {
							// A wake-up from resetIdleTimer also lands here, but the check fails
							// because the activity time was just updated.
							if (System.currentTimeMillis() - lastActivityTime > timeout) {
								DebugScreen.logValue("*** Idle Layer Displayed ***", 5);
								idleShown = true;
								updateCommunityIdleState();

								AboutScreen2 aboutScreen = new AboutScreen2(ScreenManager.getInstance().getCurrentScreen().zOrder);
								ScreenManager.getInstance().setScreen(aboutScreen);
							}
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private static void updateCommunityIdleState() {
		DebugScreen.logValue(
			"Idle mode change: " + (idleShown ? "start" : "stop"), 5);

		for (int i = 0; i < CommunityController.communityCount; i++) {
			CommunityController.getInstance();

			if (CommunityController.getController(i).isLoggedIn()) {
				DebugScreen.logValue(
					"Idle for community " + i + ": "
					+ (idleShown ? "started" : "stopped"),
					5);

				ChatSession instance = CommunityController.getInstance()
									   .getSession(i);
				boolean isStart = idleShown;

				if (isStart) {
					instance.network.startIdle();
				} else {
					instance.network.stopIdle();
				}
			}
		}
	}

	public static void resetIdleTimer() {
		if (instance != null) {
			lastActivityTime = System.currentTimeMillis();

			synchronized (instance) {
				instance.notify();
			}
		}
	}

	public static void kill() {
		if (instance != null) {
			DebugScreen.logValue("*** Idle Layer Timer Killed ***", 2);
			running = false;

			synchronized (instance) {
				instance.notify();
			}

			// Clearing instance also ends the run loop, whose condition requires instance == this.
			instance = null;
		}
	}

	public static void pause() {
		if (instance != null) {
			DebugScreen.logValue("*** Idle Layer Timer Paused ***", 2);
			paused = true;
		}
	}

	public static void resume() {
		if (instance != null) {
			DebugScreen.logValue("*** Idle Layer Timer Resumed ***", 2);
			paused = false;

			try {
				synchronized (instance) {
					resetIdleTimer();
					instance.notify();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public static void hideIdle() {
		if (idleShown) {
			DebugScreen.logValue("*** Idle Layer Hidden ***", 2);
			idleShown = false;
			ScreenManager.getInstance().clearOverlay(5);
			updateCommunityIdleState();
			resetIdleTimer();
		}
	}

	private static long lastActivityTime = 0L;

	private static boolean idleShown;

	private static IdleTimer instance;

	private static boolean running;

	private static boolean paused;
}
