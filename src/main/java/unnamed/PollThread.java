package unnamed;

/**
 * Background thread that sends "CIR" poll requests, first at a fast rate,
 * then at a normal rate. When the no-poll state is enabled, polling stops
 * once the normal poll state has lasted longer than its transition time,
 * until other traffic restarts fast polling.
 */
public final class PollThread extends WorkerThread2 {
  /**
   * Receives the poll requests
   */
  private static ProtocolHandler pollOwner;
  
  /**
   * When true, polling stops after the normal poll state has lasted normalNoPollTransition ms
   */
  private static boolean noPollEnabled = true;
  
  /**
   * The time used between polls in a fast polling state
   */
  private static long fastPollRate = 3000;
  
  /**
   * The time between polls used during a normal poll state
   */
  private static long normalPollRate = 7000;
  
  /**
   * The length of time (in ms) that the application remains in the fast poll
   * state before shifting to a normal poll state
   */
  private static long fastNormalTransition = 20000;
  
  /**
   * The time (in ms) that the application will remain in the normal poll state
   * before shifting to a no-poll state
   */
  private static long normalNoPollTransition = 1800000;
  
  /**
   * The rate that the application is currently polling at
   */
  private long currentInterval = fastPollRate;
  /**
   * Time spent in the current poll state, summed from whole wait intervals rather than measured,
   * and reset to 0 on each state change.
   */
  private long elapsed = 0;
  
  /**
   * Suspend polling until this is set to true
   */
  private boolean running;

  /**
   * Thread shut-down flag
   */
  private boolean finished;

  /**
   * True while polling is suspended in the no-poll state
   */
  private boolean inNoPollState;
  
  private String postLoginUrl;
  private int userIndex;
  
  /**
   * False while the previous poll request is in transit
   */
  private boolean reportPending;

  /**
   * Creates a new poll thread and starts the thread with a waiting state
   */
  public PollThread(ProtocolHandler owner, int index) {
    userIndex = index;
    
    // These settings are static, so each new poll thread overwrites them for every instance. The
    // no-poll state stays off unless the setting enables it.
    noPollEnabled = ConfigManager.getInstance().getBoolean("NoPollStateEnabled", false);
    fastPollRate = ConfigManager.getInstance().getInt("FastPollRate", (int) fastPollRate);
    normalPollRate = ConfigManager.getInstance().getInt("NormalPollRate", (int) normalPollRate);
    fastNormalTransition = ConfigManager.getInstance().getInt("FastNormalTransition", (int) fastNormalTransition);
    normalNoPollTransition = ConfigManager.getInstance().getInt("NormalNoPollTransition", (int) normalNoPollTransition);
    finished = false;
    // Starts true so the first poll is sent without waiting for a response.
    reportPending = true;
    inNoPollState = false;
    postLoginUrl = ConfigManager.getInstance().getCommunityString(userIndex, "postLoginURL", "");
    pollOwner = owner;
    start();
  }

  /**
   * Starts or suspends polling.
   */
  public final void setRunning(boolean newState) {
    running = newState;
  }
  
  public final void execute() {
    setPriority(MIN_PRIORITY);
    while (!running) {
      sleep(1000);
    }
    
    currentInterval = fastPollRate;
    elapsed = 0;   
    
    // start by polling at the fast interval
    while (running && !finished) {
      try {
        synchronized (this) {
          // onResponse may end this wait early; the full interval is still added to elapsed below.
          wait(currentInterval);
        }
        
        synchronized (this) {
        if (running && !finished) {
          if (currentInterval < fastPollRate) {
            elapsed = 0;
            currentInterval = fastPollRate;
          }
          // With the default 3000 ms fast rate and 20000 ms transition, elapsed reaches 21000 on
          // the seventh wakeup, which switches to the normal rate.
          elapsed += currentInterval;
          // if the elapsed time has exceeded the given threshold then switch the interval to the next state
          if (currentInterval == fastPollRate && elapsed > fastNormalTransition) {
            currentInterval = normalPollRate;
            elapsed = 0;
          }
          // the no-poll state is entered once the normal poll state has lasted long enough
          if (noPollEnabled && currentInterval == normalPollRate && elapsed > normalNoPollTransition) {
            inNoPollState = true;
          }
          else {
            inNoPollState = false;
          }
        }
        }
      }
      catch (Exception e) {
        // ignored, the loop conditions decide whether to go on
      }
      
      // Only one poll is outstanding at a time; the next waits until onResponse sees a CIR reply.
      if (running && reportPending && !inNoPollState) {
        // send a poll unless the previous one is still in transit or polling is suspended
        String url = postLoginUrl;
        int threadId = ChannelRegistry.getInstance().getChannelId();
        Transaction request = new Transaction(threadId);
        request.setStatus(userIndex);
        request.setUrl(url);
        request.setTimestamp(System.currentTimeMillis());
        request.setType("CIR");
        request.addId(Transaction.nextId());
        reportPending = false;
        pollOwner.handleRequest(17, null, request, false);
        ProtocolHandler.send(request, false);
      }
    }
    finished = true;
  }
  
  protected final void onResponse(Transaction response) {
    if (!response.getType().equals("CIR")) {
      synchronized (this) {
        // other traffic restarts fast polling
        elapsed = 0;
        currentInterval = fastPollRate;
        inNoPollState = false;
        // Wakes the wait in execute; Java only allows notify while holding the monitor.
        notify();
      }
    }
    else {
      reportPending = true;
    }
  }

  /**
   * Called by ChannelRegistry with every answered transaction of this community.
   */
  final void handleMessage(Transaction response) {
    onResponse(response);
  }
}
