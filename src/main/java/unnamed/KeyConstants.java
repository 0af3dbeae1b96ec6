/*
 * Holds shared key codes and default input settings as mutable statics; the static block sets only
 * the two key codes, so the other fields stay zero until resetDefaults runs.
 */
package unnamed;

public final class KeyConstants {
	public static int keyHash;
	public static int keyStar;
	public static int defaultInputFlags;
	public static int defaultInputMode;
	public static int stateCount;
	public static int defaultIndex;

	static {
		KeyConstants.keyHash = 35;
		KeyConstants.keyStar = 42;
	}

	public KeyConstants() {
		super();
	}

	public static void resetDefaults() {
		KeyConstants.defaultInputFlags = 65536;
		KeyConstants.defaultInputMode = 0;
		KeyConstants.stateCount = 3;
		KeyConstants.defaultIndex = 2;
		KeyConstants.keyHash = 35;
		KeyConstants.keyStar = 42;
	}

	/**
	 * Returns true for codes 48 through 57 or the current keyStar value; keyHash is not accepted.
	 */
	public static boolean isDialKey(int key) {
		if (((key >= 48) && (key <= 57))
				|| (key == KeyConstants.keyStar)) {
			return true;
		}
		return false;
	}
}
