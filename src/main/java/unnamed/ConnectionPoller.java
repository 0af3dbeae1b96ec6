/*
 * Abstract base for a worker that polls a connection: subclasses supply doPoll and execute, and
 * this class keeps the timing settings and per-community flags. Those settings live in static
 * fields that every instance shares, while each instance keeps its own poll request, pause,
 * elapsed time and current rate. Each constructor call reads the settings again from
 * ConfigurationManager and starts a one-time read of the community count, which sizes the TCP and
 * SMS flag arrays that are built lazily on first access.
 */
package unnamed;

public abstract class ConnectionPoller extends Worker {
    protected static NameCodec session;
    public static String statusText = "";
    public static boolean smsEnabled;
    protected static long fastNormalTransition = 20000;
    protected static long normalPollRate = 7000;
    protected static int keepAliveTime;
    protected static boolean cirFlagOne;
    protected static boolean cirFlagTwo;
    private static boolean initFlag;
    protected static boolean cirFlagThree = true;
    protected static boolean pollingEnabled;
    protected static boolean noPollEnabled = true;
    protected static long normalNoPollTransition = 1800000;
    protected static long fastPollRate = 3000;
    protected static long checkPointRate = 1800000;
    protected static long tcpReconnectRate;
    protected static int cirCountOne;
    protected static String statusMessage = "";
    protected static long pollRateOverride = -1;
    protected static int typeCount;
    private static boolean[] tcpEnabledFlags;
    private static boolean useRateOverride = true;
    private static boolean[] smsEnabledByType;
    protected boolean pollRequested;
    protected boolean waiting;
    /**
     * Field initialisers run before the constructor body, so this takes fastPollRate as it was
     * before the constructor reads FastPollRate; resetPollState later applies the configured
     * value.
     */
    protected long currentPollRate = fastPollRate;
    protected String sessionId;
    protected long elapsedTime = 0;
    protected boolean paused;

    public abstract void doPoll();

    public abstract void execute();

    protected ConnectionPoller(NameCodec nameCodec) {
        // Every construction overwrites the shared static settings, and each read defaults to the
        // field's current value when the key is absent. For example, with no FastPollRate entry
        // the rate stays 3000.
        noPollEnabled = ConfigurationManager.getInstance().getBoolean("NoPollStateEnabled", false);
        fastPollRate = ConfigurationManager.getInstance().getInt("FastPollRate", (int) fastPollRate);
        normalPollRate = ConfigurationManager.getInstance().getInt("NormalPollRate", (int) normalPollRate);
        fastNormalTransition = ConfigurationManager.getInstance().getInt("FastNormalTransition", (int) fastNormalTransition);
        normalNoPollTransition = ConfigurationManager.getInstance().getInt("NormalNoPollTransition", (int) normalNoPollTransition);
        checkPointRate = ConfigurationManager.getInstance().getLong("CIRCheckPointRate", checkPointRate);
        ConfigurationManager.getInstance().getInt("reconnectAttemptsCount", 3);
        tcpReconnectRate = ConfigurationManager.getInstance().getInt("TCPCIRreconnectRate", 0);
        pollingEnabled = ConfigurationManager.getInstance().getBoolean("cirPollingEnabled", true);
        session = nameCodec;
        keepAliveTime = ConfigurationManager.getInstance().getInt("KeepAlive", 180000);
        ensureInitialized();
    }

    private static int ensureInitialized() {
        int i = typeCount;
        // While communityCount is still zero this branch runs again on every call, so the count
        // and the SMS setting are copied by the first call that sees a nonzero count.
        if (i == 0) {
            typeCount = CommunityController.communityCount;
            smsEnabled = ConfigurationManager.getInstance().getBoolean("cirSMSEnabled", false);
        }
        return typeCount;
    }

    public static final int getInitState() {
        return ensureInitialized();
    }

    public final void setPaused(boolean z) {
        this.paused = z;
    }

    protected final void resetPollState() {
        this.elapsedTime = 0;
        this.currentPollRate = fastPollRate;
        // notifyAll needs this object's monitor, so it must sit inside the synchronized block; it
        // wakes any thread waiting on this poller so that it sees the reset rate.
        synchronized (this) {
            notifyAll();
        }
    }

    public final void pollNow() {
        // Runs the poll on the calling thread first, then raises the same flag that requestPoll
        // sets.
        doPoll();
        this.pollRequested = true;
    }

    public static final void setPollRate(long pollRate) {
        pollRateOverride = pollRate;
        // While useRateOverride is set the value becomes the normal poll rate at once;
        // pollRateOverride keeps it either way.
        if (useRateOverride) {
            normalPollRate = pollRateOverride;
        }
    }

    public final void requestPoll() {
        this.pollRequested = true;
    }

    protected Transaction buildRequest(int status) {
        // Stamps a new transaction with the connection manager's current mode, the given status,
        // this poller's sessionId and the current time.
        int mode = ConnectionManager.getInstance().getMode();
        Transaction transaction = new Transaction(mode);
        transaction.setStatus(status);
        transaction.setTarget(this.sessionId);
        transaction.setTimestamp(System.currentTimeMillis());
        transaction.setMessage("CIR");
        transaction.setMessage(Transaction.nextSequence());
        return transaction;
    }

    protected static boolean isInitialized() {
        return initFlag;
    }

    protected static void markInitialized(boolean z) {
        initFlag = true;
    }

    public static final boolean isTcpEnabled(int i) {
        // The array is filled once from per-community settings, each defaulting to true, and is
        // sized by typeCount at that moment, so i must stay below that count.
        if (tcpEnabledFlags == null) {
            tcpEnabledFlags = new boolean[typeCount];
            for (int i2 = 0; i2 < typeCount; i2++) {
                tcpEnabledFlags[i2] = ConfigurationManager.getInstance().getCommunityBoolean(i2, "cirTCPEnabled", true);
            }
        }
        return tcpEnabledFlags[i];
    }

    public static void setSmsEnabled(int i, boolean z) {
        // setSmsEnabled and isSmsEnabled share one lazily created array whose entries all start
        // false until set; it is separate from the global smsEnabled flag.
        if (smsEnabledByType == null) {
            smsEnabledByType = new boolean[ensureInitialized()];
        }
        smsEnabledByType[i] = z;
    }

    public static boolean isSmsEnabled(int i) {
        if (smsEnabledByType == null) {
            smsEnabledByType = new boolean[ensureInitialized()];
        }
        return smsEnabledByType[i];
    }
}
