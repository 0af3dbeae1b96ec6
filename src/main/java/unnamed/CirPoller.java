/*
 * Base for a polling worker thread whose settings are class-wide statics, refreshed from
 * ConfigManager whenever any poller is constructed, so all pollers share rates, the protocol
 * handler and per-slot flags. Subclasses supply execute and execute2; requestPoll runs execute2
 * and then raises pollRequested. Waiting threads are woken through two monitors: pollLock when the
 * poller is stopped, and the poller itself when its rate resets. The per-slot flag arrays are
 * built lazily on first access and sized by the community count.
 */
package unnamed;

public abstract class CirPoller extends WorkerThread2 {
    public static boolean cirSmsEnabled;
    protected static ProtocolHandler connection;
    protected static int keepAliveMs;
    public static String statusText = "";
    protected static boolean pollingActive;
    protected static boolean cirPollingEnabled;
    private static boolean[] cirTcpEnabled = null;
    protected static boolean reconnectRequested;
    protected static boolean unusedFlag = false;
    protected static int reconnectAttempts = 0;
    protected static int cirSlotCount = 0;
    protected static boolean pollEnabled = true;
    protected static boolean noPollState = true;
    private static boolean useFixedRate = true;
    private static boolean[] cirLocked = null;
    protected static long fastPollRateMs = 3000L;
    protected static long normalPollRateMs = 7000L;
    protected static long fastToNormalMs = 20000L;
    protected static long cirCheckPointMs = 1800000L;
    protected static long normalNoPollMs = 1800000L;
    protected static long pendingRateMs = -1L;
    protected static String clientKey = "";
    /**
     * Field initializers run before the constructor body, so this takes fastPollRateMs as it stood
     * before this poller's configure call; a newly read FastPollRate applies only from the next
     * resetPollRate or the next poller.
     */
    protected long pollRate = fastPollRateMs;
    protected long lastPollTime = 0L;
    protected boolean pollRequested;
    protected boolean paused;
    protected boolean stopped;
    protected String clientId;
    public Object pollLock = new Object();

    protected CirPoller(ProtocolHandler handler) {
        configure(handler);
    }

    /**
     * The name is the thread's, which a Storable poller is also saved under.
     */
    protected CirPoller(ProtocolHandler handler, String name) {
        super(name);
        configure(handler);
    }

    /**
     * Runs for every new poller and overwrites the shared statics, so constructing a poller resets
     * a rate set through setPollRateOverride back to the configured NormalPollRate. The rates are
     * read as int and widened to long.
     */
    private static void configure(ProtocolHandler handler) {
        noPollState = ConfigManager.getInstance().getBoolean("NoPollStateEnabled", false);
        fastPollRateMs = (long) ConfigManager.getInstance().getInt("FastPollRate", (int) fastPollRateMs);
        normalPollRateMs = (long) ConfigManager.getInstance().getInt("NormalPollRate", (int) normalPollRateMs);
        fastToNormalMs = (long) ConfigManager.getInstance().getInt("FastNormalTransition", (int) fastToNormalMs);
        normalNoPollMs = (long) ConfigManager.getInstance().getInt("NormalNoPollTransition", (int) normalNoPollMs);
        cirCheckPointMs = ConfigManager.getInstance().getLong("CIRCheckPointRate", cirCheckPointMs);
        ConfigManager.getInstance().getInt("reconnectAttemptsCount", 3);
        cirPollingEnabled = ConfigManager.getInstance().getBoolean("cirPollingEnabled", true);
        connection = handler;
        keepAliveMs = ConfigManager.getInstance().getInt("KeepAlive", 180000);
        loadSettings();
    }

    /**
     * Caches the community count once it is non-zero; while it is still 0, every call rereads both
     * the count and the SMS setting.
     */
    private static int loadSettings() {
        if (cirSlotCount == 0) {
            cirSlotCount = AppController2.communityCount;
            cirSmsEnabled = ConfigManager.getInstance().getBoolean("cirSMSEnabled", false);
        }

        return cirSlotCount;
    }

    public static final int getCirSlotCount() {
        return loadSettings();
    }

    /**
     * Waking waiters on pollLock lets a thread blocked there see the stop instead of sleeping out
     * its wait; setting false wakes nobody.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        if (stopped) {
            synchronized (this.pollLock) {
                this.pollLock.notifyAll();
                return;
            }
        }
    }

    /**
     * Returns to the fast rate and wakes threads waiting on this poller's own monitor, which
     * notifyAll requires the caller to hold.
     */
    protected final void resetPollRate() {
        this.lastPollTime = 0L;
        this.pollRate = fastPollRateMs;
        synchronized (this) {
            this.notifyAll();
        }
    }

    public final void requestPoll() {
        execute2();
        this.pollRequested = true;
    }

    /**
     * The value is always kept in pendingRateMs, and it also becomes the normal rate while
     * useFixedRate is set.
     */
    public static final void setPollRateOverride(long rateMs) {
        pendingRateMs = rateMs;
        if (useFixedRate) {
            normalPollRateMs = pendingRateMs;
        }
    }

    public final void requestImmediate() {
        this.pollRequested = true;
    }

    /**
     * The type argument becomes the transaction's community id; the request is stamped with this
     * poller's client id, the current time, the CIR service and a new sequence number.
     */
    protected Transaction createCirRequest(int type) {
        int channelId = ChannelRegistry.getInstance().getChannelId();
        Transaction request;
        (request = new Transaction(channelId)).setCommunityId(type);
        request.setClientId(this.clientId);
        request.setTimestamp(System.currentTimeMillis());
        request.setService("CIR");
        request.setSequence(Transaction.nextSequence());
        return request;
    }

    public abstract void execute();

    public abstract void execute2();

    protected static void markReconnectRequested() {
        reconnectRequested = true;
    }

    protected static boolean isReconnectRequested() {
        return reconnectRequested;
    }

    /**
     * The array is built once from cirSlotCount as it stands, so a poller must have been
     * constructed first or the array has no slots, and later config changes are not seen. A slot
     * outside 0..count-1 throws ArrayIndexOutOfBoundsException.
     */
    public static final boolean isCirTcpEnabled(int slot) {
        if (cirTcpEnabled == null) {
            cirTcpEnabled = new boolean[cirSlotCount];

            for (int i = 0; i < cirSlotCount; ++i) {
                cirTcpEnabled[i] = ConfigManager.getInstance().getCommunityBoolean(i, "cirTCPEnabled",
                        true);
            }
        }

        return cirTcpEnabled[slot];
    }

    /**
     * Unlike the TCP flags, this array is sized through loadSettings; its entries start false, so
     * isCirLocked is false until something sets a slot.
     */
    public static void clearCirLock(int slot) {
        if (cirLocked == null) {
            cirLocked = new boolean[loadSettings()];
        }

        cirLocked[slot] = false;
    }

    public static boolean isCirLocked(int slot) {
        if (cirLocked == null) {
            cirLocked = new boolean[loadSettings()];
        }

        return cirLocked[slot];
    }
}
