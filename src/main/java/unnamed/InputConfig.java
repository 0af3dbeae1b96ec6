package unnamed;

public final class InputConfig {
    public static int displayMode;
    public static int fixedPointScale;
    public static int maxSoftKeys;
    public static int defaultOrientation;
    public static int hashKeyCode = 35;
    public static int starKeyCode = 42;

    static{
        // Reads the preference once at class load; the returned value is not stored.
        ConfigManager.getInstance().getBoolean("qwertyOnLandscape",true);
    }

    public static void resetDefaults() {
        displayMode = 1;
        // 65536 is 1 << 16.
        fixedPointScale = 65536;
        maxSoftKeys = 3;
        defaultOrientation = 2;
        // 35 and 42 are the ASCII codes of '#' and '*'.
        hashKeyCode = 35;
        starKeyCode = 42;
    }

    // with QWERTY active every printable key is input; otherwise only digits and '*'
    public static boolean isInputKey(int key) {

    	ConfigManager.getInstance();
        // The printable range starts at 32 and spans KeyMap.NUM_CHARS codes; for example, a
        // NUM_CHARS of 95 gives 32..126. Digits are 48..57.
        if (!ConfigManager.isQwertyEnabled() || key < 32 || key > 32 + KeyMap.NUM_CHARS - 1) {
            if (key >= 48 && key <= 57 || key == starKeyCode)
                return true;
        } else
            return true;
        return false;
    }

    public static boolean isQwertyEnabled()
    	{
        	ConfigManager.getInstance();
        	return ConfigManager.isQwertyEnabled();
    }

    /**
     * A number-only field takes the numeric key map unless a full keyboard is in use, as the
     * other text fields do.
     */
    public static boolean usePhoneNumberMode() {
        return !isQwertyEnabled();
    }
}
