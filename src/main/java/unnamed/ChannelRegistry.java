package unnamed;

public final class ChannelRegistry {

    private static ChannelRegistry instance = null;
    /**
     * Both arrays are sized once from the CIR slot count. Every slot argument must be below it,
     * and only getChannel checks the upper bound.
     */
    private ActiveWindow[] channels = new ActiveWindow[CirPoller.getCirSlotCount()];
    private PollThread[] pollers = new PollThread[CirPoller.getCirSlotCount()];
    private SmsCirHandler notifier;
    private ProtocolHandler listener;
    private int channelId;

    public static ChannelRegistry getInstance() {
        if (instance == null) {
            instance = new ChannelRegistry();
        }
        return instance;
    }

    private ChannelRegistry() {
    }

    public final ActiveWindow getChannel(int slot) {
        if (this.channels.length > slot)
            return this.channels[slot];
        else
            return null;
    }

    public final void setListener(ProtocolHandler listener) {
        this.listener = listener;
    }


    /**
     * Opens an active channel for the given slot with the specified host and port.
     *
     * @param host host name or IP to connect
     * @param port port number to connect
     * @param slot channel slot index
     * @param flag connection option flag
     */
    public final void openChannel(String host, int port, int slot, String flag) {
        if (this.listener != null && this.channels != null &&
                this.channels[slot] == null && CirPoller.isCirTcpEnabled(slot)) {
            // An occupied slot is never replaced. closeChannel must empty it first.
            this.channels[slot] = new ActiveWindow(this.listener, host, port, slot, flag);
        }
    }

    /**
     * Creates the notifier or refreshes it if it exists.
     * If it exists, optionally updates the session UUID and starts a dispatch thread.
     *
     * @param dispatchId  slot identifier
     * @param sessionUUID session identifier to use; may be null to skip updating
     */
    public final void startNotifier(int dispatchId, String sessionUUID) {
        if (notifier == null) {
            // The first call only creates the notifier. Later calls update a non-empty session id
            // and start a new DispatchThread2 each time.
            notifier = new SmsCirHandler(this.listener, sessionUUID, dispatchId);
        } else {
            if (sessionUUID != null && sessionUUID.length() > 0) {
                notifier.setSessionId(dispatchId, sessionUUID);
            }
            DispatchThread2 thread = new DispatchThread2(this);
            thread.start();
        }
    }

    /**
     * Refreshes the notifier for the given slot index.
     * If the notifier exists and accepts the update for this index, it is executed.
     *
     * @param index slot identifier
     */
    public final void refreshNotifier(int index) {
        // Executes only if the notifier accepts the null session update for this index.
        if (notifier != null && notifier.setSessionId(index, null)) {
            notifier.execute2();
        }
    }

    /**
     * Closes and cleans up the active channel for the given slot index.
     *
     * @param slotIdx channel slot index
     */
    public final void closeChannel(int slotIdx) {
        if (channels != null && channels[slotIdx] != null) {
            channels[slotIdx].close();
            channels[slotIdx].setActive(false);
            // Emptying the slot lets openChannel create a fresh channel later.
            channels[slotIdx] = null;
        }
    }

    public final void setActive(int slot, boolean active) {
        if (this.channels != null && this.channels[slot] != null)
            this.channels[slot].setActive(active);
        if (this.pollers != null && this.pollers[slot] != null) {
            if (active)
                this.pollers[slot].setRunning(true);
            else
                stopPoller(slot);
        }
        if (active && this.notifier != null && CirPoller.isReconnectRequested())
            this.notifier.setStopped(active);
    }

    /**
     * Clears network lock for given slot.
     *
     * @param slot channel slot index
     */
    public static void setNetworkFlag(int slot) {
        CirPoller.clearCirLock(slot);
    }

    public final void stopNotifier() {
        // Call only after startNotifier has created the notifier. The same applies to
        // isChannelActive and updateChannel.
        notifier.execute2();
    }

    public final void setChannelId(int slot) {
        this.channelId = slot;
    }

    public final int getChannelId() {
        return this.channelId;
    }

    public static void setInterval(long millis) {
        CirPoller.setPollRateOverride(millis);
    }

    /**
     * Creates a notifier handler and returns its incoming index.
     *
     * @return incoming index
     */
    public static int getActiveCount() {
        // Uses a newly created handler, not the registered notifier.
        return (new SmsCirHandler()).readIncomingIndex();
    }

    public final boolean isChannelActive(int slotIndex) {
        return this.notifier.isLoggedIn(slotIndex);
    }

    /**
     * Clears the logged-in state of the given slot.
     */
    public final void updateChannel(int slot) {
        this.notifier.clearLoggedIn(slot);
    }

    public final void setNotifierEnabled(boolean enable) {
        if (this.notifier != null) {
            this.notifier.setActive(enable);
        }
    }

    /**
     * Creates a poller for the given slot if HTTP polling is enabled.
     *
     * @param i channel slot index
     */
    public final void startPoller(int i) {
        // Polling is on unless the community sets HTTPPollingEnabled to false. An existing poller
        // is kept.
        boolean httpPollingEnabled = ConfigManager.getInstance().getCommunityBoolean(i, "HTTPPollingEnabled", true);
        if (this.listener != null && httpPollingEnabled && this.pollers != null && this.pollers[i] == null) {
            this.pollers[i] = new PollThread(this.listener, i);
        }
    }

    public final void stopPoller(int i) {
        if (this.pollers != null && this.pollers[i] != null) {
            this.pollers[i].setRunning(false);
            this.pollers[i] = null;
        }
    }

    public final void dispatchMessage(Transaction msg) {
        // Channel id -1 marks a message with no slot. Such messages, and those for slots without a
        // poller, are dropped.
        if (this.pollers != null && msg.getChannelId() != -1
                && this.pollers[msg.getChannelId()] != null) {
            this.pollers[msg.getChannelId()].handleMessage(msg);
        }
    }

    static SmsCirHandler getNotifier(ChannelRegistry sender) {
        return sender.notifier;
    }
}
