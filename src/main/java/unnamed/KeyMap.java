/*
 * Holds, for each key index, a string of the characters that key produces, and returns one of them
 * by press count. A mapped instance needs exactly 11 keys or NUM_CHARS keys, where NUM_CHARS is
 * read from the config entry qwertyNumberOfChars with a default of 95; any other count throws
 * IllegalArgumentException. Names are cut to three characters by the constructor, four by setName
 * and two by getShortName, so shorter names make substring throw.
 */
package unnamed;

public final class KeyMap {
	public static final int NUM_CHARS = ConfigManager.getInstance().getInt("qwertyNumberOfChars", 95);

	public static KeyMap DEFAULT;

	public static KeyMap ALPHA;
	public static KeyMap NUMERIC;
	public static KeyMap SYMBOLS;
	public static KeyMap UPPER;
	public static KeyMap LOWER;
	public static KeyMap SPECIAL;
	public static KeyMap EXTRA;
	public static KeyMap ACCENTED;
	public static KeyMap ALT;

	public KeyMap(String name) {
		// Maps made this way have no keys, so charAt2 and getLength throw NullPointerException on
		// them.
		this.keys = null;
		this.name = name;
	}

	private String name = "";
	private String[] keys;

	public KeyMap(String name, String[] keys) {
		if (keys.length == 11 || keys.length == NUM_CHARS) {
			this.keys = keys;
			this.name = name.substring(0, 3);
		} else {
			throw new IllegalArgumentException("KeyMap should have all keys mapped.");
		}
	}

	public final String getName() {
		return this.name;
	}

	public final String getShortName() {
		return this.name.substring(0, 2);
	}

	public final char charAt2(int key, int index) {
		String chars;
		// Cycles through the key's characters: for a key mapped to "abc", index 4 gives 4 % 3 = 1,
		// the second character.
		return (chars = this.keys[key]).charAt(index % chars.length());
	}

	public final void setName(String name) {
		this.name = name.substring(0, 4);
	}

	/**
	 * Returns the number of characters mapped to the given key.
	 */
	public final int getLength(int key) {
		String chars = this.keys[key];
		return chars.length();
	}

}
