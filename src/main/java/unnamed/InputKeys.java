/*
 * Holds shared, mutable key codes and layout values for input handling, and decides which key
 * codes count as text input. The QWERTY check is made against ConfigManager on every call, not
 * cached.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class InputKeys {
    public static int hashKey = Canvas.KEY_POUND;
    public static int starKey = Canvas.KEY_STAR;
    public static int layoutMode;
    public static int scaleFactor;
    public static int alignment;
    public static int orientation;

    static {
        ConfigManager.getInstance().getBoolean("qwertyOnLandscape", true);
    }

    /**
     * Puts the layout fields and both special keys back to fixed values, undoing any reassignment
     * of hashKey or starKey.
     */
    public static void resetDefaults() {
        layoutMode = 1;
        scaleFactor = 0x10000;
        alignment = Graphics.HCENTER | Graphics.VCENTER;
        orientation = 2;

        hashKey = Canvas.KEY_POUND;
        starKey = Canvas.KEY_STAR;
    }

    public static boolean isTextInputKey(int keycode) {
        // With QWERTY enabled, the inclusive range from 32 to 32 + NUM_CHARS - 1 is accepted as
        // text.
        if (ConfigManager.getInstance().isQwertyEnabled() && keycode >= 32 && keycode <= 32 + KeyMap.NUM_CHARS - 1) {
            return true;
        }

        // The digit keys and whatever starKey currently holds are accepted; hashKey is not.
        if ((keycode >= Canvas.KEY_NUM0 && keycode <= Canvas.KEY_NUM9) || keycode == starKey) {
            return true;
        }

        return false;
    }

    public static boolean isQwertyLandscape() {
        return ConfigManager.getInstance().isQwertyEnabled();
    }
}
