/*
 * Caches connection settings read from ConfigManager in static fields so that other code can read
 * them without going back to the configuration. load() fills every field, and each getter only
 * returns the cached value. Until load() has run, the getters return null, false or 0.
 */
package unnamed;

final class ConnectionConfig {
    private static boolean selfUpgradeable;
    private static String userAgent;
    private static String userAgentFull;
    private static boolean closeConnection;
    private static int reconnectAttempts;
    private static int redirectAttempts;
    private static int transactionTimeout;

    private ConnectionConfig() {
    }

    static void load() {
        userAgent = ConfigManager.getInstance().getString("userAgent", "");

        // Built from the userAgent value read just above, so it must follow that line: agent, "_",
        // formatted platform name, "-", build version.
        userAgentFull = new StringBuffer().append(userAgent).append("_")
                .append(TextUtil.formatName(TextUtil.platformName))
                .append("-")
                .append(TextUtil.buildVersion).toString();

        // Each key falls back to the given default when it is not configured, for example three
        // reconnect attempts and 25000 for the transaction timeout.
        selfUpgradeable = ConfigManager.getInstance().getBoolean("SelfUpgradeable", false);
        closeConnection = ConfigManager.getInstance().getBoolean("CloseConnection", true);
        reconnectAttempts = ConfigManager.getInstance().getInt("reconnectAttemptsCount", 3);
        redirectAttempts = ConfigManager.getInstance().getInt("redirectAttemptsCount", 3);
        transactionTimeout = ConfigManager.getInstance().getInt("cspTranscationTimeout", 25000);
    }

    static String getUserAgentFull() {
        return userAgentFull;
    }

    static String getUserAgent() {
        return userAgent;
    }

    static boolean isSelfUpgradeable() {
        return selfUpgradeable;
    }

    static boolean isCloseConnection() {
        return closeConnection;
    }

    static int getReconnectAttempts() {
        return reconnectAttempts;
    }

    static int getRedirectAttempts() {
        return redirectAttempts;
    }

    static int getTransactionTimeout() {
        return transactionTimeout;
    }
}
