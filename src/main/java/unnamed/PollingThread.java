package unnamed;

/**
 * Background thread that periodically sends CIR polling requests for one account.
 *
 * The poll interval grows from the fast rate to the normal rate while no other traffic arrives, and polling may stop
 * entirely after a long idle time.
 */
public final class PollingThread extends Worker {

	/** Connection used to send the polling requests. */
	private AddressUtils connection;

	/** Whether polling stops after a long idle time at the normal poll rate. */
	private static boolean noPollEnabled = true;

	/** Poll interval after traffic was received. */
	private static long fastPollMs = 3000L;

	/** Poll interval after the fast phase has expired. */
	private static long normalPollMs = 7000L;

	/** Idle time at the fast rate before switching to the normal rate. */
	private static long fastToNormalMs = 20000L;

	/** Idle time at the normal rate before polling stops, if enabled. */
	private static long normalToNoPollMs = 1800000L;

	/** The current poll interval. */
	private long currentPollMs = fastPollMs;

	/** Idle time in milliseconds accumulated at the current rate. */
	private long idleMs = 0L;

	/** True once the thread has finished. */
	private boolean stopped;

	/** True while polling is suspended because of a long idle time. */
	private volatile boolean noPollActive;

	/** Polling only runs while this flag is set. */
	private volatile boolean running;

	/** URL set as the target of the polling requests. */
	private String postLoginUrl;

	/** Account the polling requests are sent for. */
	private int accountId;

	/** True when the response to the last CIR request has been received. */
	private volatile boolean cirPending;

	/**
	 * Initializes the polling thread for a single account connection.
	 *
	 * <p>The thread is started immediately and begins in an active polling state.
	 *
	 * @param connection
	 *            connection instance used to send polling requests
	 * @param accountId
	 *            account identifier associated with the connection
	 */
	public PollingThread(AddressUtils connection, int accountId) {
		this.accountId = accountId;
		noPollEnabled = ConfigurationManager.getInstance().getBoolean("NoPollStateEnabled", false);
		PollingThread.fastPollMs = ConfigurationManager.getInstance().getInt("FastPollRate", (int)PollingThread.fastPollMs);
		PollingThread.normalPollMs = ConfigurationManager.getInstance().getInt("NormalPollRate", (int)PollingThread.normalPollMs);
		PollingThread.fastToNormalMs = ConfigurationManager.getInstance().getInt("FastNormalTransition", (int)PollingThread.fastToNormalMs);
		PollingThread.normalToNoPollMs = ConfigurationManager.getInstance().getInt("NormalNoPollTransition", (int)PollingThread.normalToNoPollMs);

		stopped = false;
		cirPending = true;
		noPollActive = false;
		postLoginUrl = ConfigurationManager.getInstance().getCommunityString(this.accountId, "postLoginURL", "");
		this.connection = connection;
		start();
	}

	// ************** Worker Thread *********************************************

	/** Polling loop of the thread. */
	public final void execute() {
		DebugScreen.logValue("start HTTP Polling Thread", 7);

		setPriority(Thread.MIN_PRIORITY);

		// Waits until polling is enabled.

		while (!running) {
			Worker.sleep(1000L);
		}

		currentPollMs = fastPollMs;
		idleMs = 0L;

		while (running && !stopped) {

			// Sleeps for the current polling interval or until woken up by a received packet.

			try {
				synchronized (this) {
					wait(currentPollMs);

					if (running && !stopped) {
						if (currentPollMs < fastPollMs) {
							idleMs = 0L;
							currentPollMs = fastPollMs;
						}

						idleMs += currentPollMs;

						if (currentPollMs == fastPollMs && idleMs > fastToNormalMs) {
							currentPollMs = normalPollMs;
							idleMs = 0L;
						}

						if (noPollEnabled && currentPollMs == normalPollMs && idleMs > normalToNoPollMs) {
							noPollActive = true;
						} else {
							noPollActive = false;
						}
					}
				}
			} catch (Exception ex) {
				DebugScreen.logValue(
						new StringBuffer().append("HTTP Polling\n").append(ex.getMessage()).toString(),
						7);
			}

			// Send a new CIR request once the previous one was answered.

			if (running && cirPending && !noPollActive) {
				Transaction request;

				final ConnectionManager connectionManager = ConnectionManager.getInstance();
				final int communityId = connectionManager.getMode();
				request = new Transaction(communityId);
				request.setStatus(accountId);
				request.setTarget(postLoginUrl);
				request.setTimestamp(System.currentTimeMillis());
				request.setMessage("CIR");
				request.addId(Transaction.nextSequence());

				cirPending = false;
				connection.fireEvent(17, null, request, false);
				connection.send(request, false);
			}
		}

		stopped = true;
	}

	/** Enables or disables polling. */
	public final void setRunning(boolean running) {
		this.running = running;
	}

	// ****************** NativeConnection ******************************************************************************

	/**
	 * Handles a received transaction: any response other than CIR resets the poll rate to fast and wakes the thread,
	 * a CIR response allows the next CIR request.
	 */
	protected final void onResponse(Transaction response) {
		if (!response.getMessage().equals("CIR")) {
			synchronized (this) {
				idleMs = 0L;
				currentPollMs = fastPollMs;
				noPollActive = false;
				notify();
			}
		} else {
			cirPending = true;
		}
	}
}
