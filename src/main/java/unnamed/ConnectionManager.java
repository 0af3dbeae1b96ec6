package unnamed;

/**
 * Manager for network connections.
 */
public final class ConnectionManager {
    /**
     * The static instance of the connection manager all of its users will use.
     */
    private static ConnectionManager instance = null;
    /** Array of connection handlers. */
    private TcpCirHandler[] connections;
    /** Array of active polling threads. */
    private PollingThread[] pollers;
    /** An SMS messenger. */
    private SmsCirHandler messenger;
    /** The active callback listener. */
    private AddressUtils listener;
    /** The operating mode. */
    private int mode;

    /**
     * Returns the instance of this singleton class that all of its users will
     * share.
     *
     * @return the instance of the connection manager
     */
    public static ConnectionManager getInstance() {
        if (instance == null)
            instance = new ConnectionManager();
        return instance;
    }

    /** Creates a new connection manager. */
    private ConnectionManager() {
        connections = new TcpCirHandler[ConnectionPoller.getInitState()];
        pollers = new PollingThread[ConnectionPoller.getInitState()];
    }

    /**
     * Sets the callback listener.
     *
     * @param responseListener the listener to callback
     */
    public final void setListener(final AddressUtils responseListener) {
        this.listener = responseListener;
    }

    /**
     * Opens a TCP connection.
     *
     * @param serverAddress   the IP address or hostname
     * @param serverPort      the port number
     * @param serverId        an identifier for the community
     * @param encryptionKey   security encryption token
     */
    public final void openConnection(String serverAddress, int serverPort,
                                     int serverId, String encryptionKey) {
		if (listener != null && connections != null && connections[serverId] == null
				&& ConnectionPoller.isTcpEnabled(serverId)) {
			connections[serverId] = new TcpCirHandler(listener, serverAddress,
					serverPort, serverId, encryptionKey);
		}
	}

    /**
     * Starts polling the server for responses (if the HTTP polling feature
     * is enabled).
     *
     * @param serverId  an identifier for the community
     */
    public final void startPolling(int serverId) {
        boolean usePolling = ConfigurationManager.getInstance()
                .getCommunityBoolean(serverId, "HTTPPollingEnabled", true);
		if (listener != null && usePolling && pollers != null
                && pollers[serverId] == null) {
			pollers[serverId] = new PollingThread(listener, serverId);
		}
	}

    /**
     * Sends an SMS message using an SMS connection handler. The handler is
     * created on first use.
     *
     * @param serverId  an identifier for the community
     * @param protocol  the protocol the message is sent with
     */
    public final void sendMessage(int serverId, String protocol) {
        if (messenger == null)
            messenger = new SmsCirHandler(listener, protocol, serverId);
        else {
            if (protocol != null && protocol.length() > 0) {
                messenger.setSessionId(serverId, protocol);
            }
            messenger.ensureInitialized();
        }
    }

    /**
     * Checks an SMS message using the SMS connection handler, if one exists.
     *
     * @param serverId  an identifier for the community
     */
	public final void checkMessage(int serverId) {
		if (messenger != null) {
			if (messenger.setSessionId(serverId, null)) {
				messenger.doPoll();
			}
		}
	}

    /**
     * Closes a connection handler.
     *
     * @param serverId  an identifier for the community
     */
    public final void closeConnection(int serverId) {
		if (connections != null && connections[serverId] != null) {
            connections[serverId].doPoll();
            connections[serverId].setActive(false);
            connections[serverId] = null;
        }
    }

    /**
     * Stops polling the server for responses.
     *
     * @param serverId  an identifier for the community
     */
    public final void stopPolling(int serverId) {
        if (pollers != null && pollers[serverId] != null) {
            pollers[serverId].setRunning(false);
            pollers[serverId] = null;
        }
    }

    /**
     * Sets a connection handler active status.
     *
     * @param serverId  an identifier for the community
     * @param connectionState  the new active status
     */
    public final void setConnectionActive(int serverId, boolean connectionState) {
        // Set flag in the connection
        if (connections != null && connections[serverId] != null) {
            connections[serverId].setActive(connectionState);
        }
        // Set or reset flag in polling thread
        if (pollers != null && pollers[serverId] != null) {
            if (connectionState) {
                pollers[serverId].setRunning(true);
            } else {
                stopPolling(serverId);
            }
        }
        if (connectionState && messenger != null && ConnectionPoller.isInitialized()) {
            messenger.setPaused(connectionState);
        }
    }

    /**
     * Sets a CIR flag.
     *
     * @param serverId an identifier for the community
     * @param hasData true if there is data in the input stream, false otherwise
     */
    public static void setConnectionFlag(final int serverId, final boolean hasData) {
        TcpCirHandler.setFlag(serverId, hasData);
    }

    /**
     * Sets the operating mode.
     *
     * @param newMode the new operating mode to set
     */
    public final void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * Returns the operating mode.
     *
     * @return the operating mode
     */
    public final int getMode() {
        return mode;
    }

    /**
     * Sets an SMS delay.
     *
     * @param delay poll rate
     */
    public static void setDelay(long delay) {
        ConnectionPoller.setPollRate(delay);
    }

    /**
     * Fetches the number of received SMS.
     *
     * @return the number of received SMS
     */
    public static int getMessageCount() {
        SmsCirHandler smsHandler = new SmsCirHandler();
        return smsHandler.fetchReceivedSms();
    }

    /** Checks if SMS received. */
    public final boolean hasMessage(int messageId) {
        return messenger.hasReceived(messageId);
    }

    /** Discards an SMS. */
    public final void discardMessage(int deadMessage) {
        messenger.clearReceived(deadMessage);
    }

    /** Sets an SMS active status. */
    public final void setMessengerActive(boolean active) {
        messenger.setActive(active);
    }

    /** Dispatches a transaction to its polling thread. */
    public final void dispatch(Transaction t) {
        if (pollers != null && pollers[t.getStatus()] != null) {
            pollers[t.getStatus()].onResponse(t);
        }
    }
}
