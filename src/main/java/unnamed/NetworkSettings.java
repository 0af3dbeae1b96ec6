/*
 * Holds connection settings read from ConfigManager into static fields by loadSettings; the
 * getters return them and give null, false or 0 until loadSettings has run.
 */
package unnamed;

final class NetworkSettings {
    private static String userAgentBase;
    private static String userAgent;
    private static boolean selfUpgradeable;
    private static boolean closeConnection;
    private static int reconnectAttempts;
    private static int redirectAttempts;
    private static int cspTransactionTimeout;

    private NetworkSettings() {}

    static void loadSettings() {
    	userAgentBase=ConfigManager.getInstance().getString("userAgent","");
        // Joined as base, "_", formatted platform name, "-", build version; with an empty base the
        // agent starts with "_".
        userAgent = new StringBuffer().append(userAgentBase).append("_").append(TextUtil.formatName(TextUtil.platformName)).append("-").append(TextUtil.buildVersion).toString();
        selfUpgradeable = ConfigManager.getInstance().getBoolean("SelfUpgradeable", false);
        closeConnection=ConfigManager.getInstance().getBoolean("CloseConnection", true);
        // Reconnect and redirect counts default to 3 each when the keys are absent.
        reconnectAttempts=ConfigManager.getInstance().getInt("reconnectAttemptsCount", 3);
        redirectAttempts=ConfigManager.getInstance().getInt("redirectAttemptsCount",3);
        // The value is read under the key exactly as written here, default 25000.
        cspTransactionTimeout=ConfigManager.getInstance().getInt("cspTranscationTimeout",25000);
    }

    static String getUserAgent() { return userAgent; }
    static String getUserAgentBase() { return userAgentBase; }
    static boolean isSelfUpgradeable() { return selfUpgradeable; }
    static boolean isCloseConnection() { return closeConnection; }
    static int getReconnectAttempts() { return reconnectAttempts; }
    static int getRedirectAttempts() { return redirectAttempts; }
    static int getCspTransactionTimeout() { return cspTransactionTimeout; }
}
