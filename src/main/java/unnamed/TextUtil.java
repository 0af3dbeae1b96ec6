package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import ui.Main;

/**
 * Static text, number, locale and layout helpers. Where the callers name one function in several
 * ways, the extra names call the one implementation.
 */
public final class TextUtil {

	/** The platform locale, for example "en-US", or null when the platform gives none. */
	public static String language;
	/** The same value as language; sent as the Content-Language header. */
	public static String contentLanguage;
	/** The country part of the platform locale, or "" when there is none. */
	public static String countryCode = "";
	/** The suffix of the key map that was loaded, or the configured default language. */
	public static String currentLocale;

	public static String imei;
	public static String imsi;
	public static String platformName;
	public static String buildVersion;
	/** The client version from the general configuration, set by initLocale. */
	public static String impsVersion;

	/** Key under which a controller stores its emoticon codes with its cached properties. */
	public static final String AVATAR_KEY = "emoticons";
	/** Label of the mode that capitalises the first letter only. */
	public static final String modeLabelKey = "Abc";

	private static boolean rtl;

	private static final char[] BASE64 =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	static {
		readPlatform();
	}

	private static String property(String[] keys) {
		for (int i = 0; i < keys.length; i++) {
			String value = System.getProperty(keys[i]);
			if (value != null && value.length() > 0) {
				return value;
			}
		}
		return "";
	}

	private static void readPlatform() {
		language = System.getProperty("microedition.locale");
		contentLanguage = language;
		countryCode = "";
		if (language != null) {
			int sep = separatorIndex(language);
			if (sep != -1) {
				countryCode = language.substring(sep + 1);
			}
		}
		String code = languageCode(language);
		rtl = code != null && (code.equals("ar") || code.equals("he") || code.equals("iw")
				|| code.equals("fa") || code.equals("ur"));
		if (currentLocale == null && language != null) {
			currentLocale = getLocaleSuffix();
		}
		imei = property(new String[] { "com.nokia.mid.imei", "phone.imei", "com.sonyericsson.imei", "IMEI" });
		imsi = property(new String[] { "com.nokia.mid.imsi", "phone.imsi", "com.sonyericsson.imsi", "IMSI" });
		platformName = property(new String[] { "microedition.platform" });
		buildVersion = Main.instance == null ? "" : Main.instance.getAppProperty("MIDlet-Version");
		if (buildVersion == null) {
			buildVersion = "";
		}
	}

	private static int separatorIndex(String locale) {
		int sep = locale.indexOf('-');
		return sep == -1 ? locale.indexOf('_') : sep;
	}

	/**
	 * Reads the locale and device values again, and the client version from the configuration.
	 */
	public static void initLocale() {
		readPlatform();
		impsVersion = ConfigManager.getInstance().getClientVersion();
	}

	public static void clearTemp() {
		initLocale();
	}

	/** The language part of a locale: "en-GB" gives "en". Null stays null. */
	public static String languageCode(String locale) {
		if (locale == null) {
			return null;
		}
		int sep = separatorIndex(locale);
		return (sep == -1 ? locale : locale.substring(0, sep)).toLowerCase();
	}

	/** The platform locale as a file suffix: "en-GB" gives "en_GB", "en" gives "en". */
	public static String getLocaleSuffix() {
		String code = languageCode(language);
		if (code == null) {
			return null;
		}
		return countryCode.length() > 0 ? code + "_" + countryCode.toUpperCase() : code;
	}

	/**
	 * Whether the device has its own predictive input for the locale. The host has none.
	 */
	public static boolean isSupported(String locale) {
		return false;
	}

	/**
	 * Whether the device has its own predictive input for its current locale. The host has none.
	 */
	public static boolean hasLocale() {
		return isSupported(language);
	}

	public static boolean isRtl() {
		return rtl;
	}

	public static boolean hasTouch() {
		return MainCanvas.getInstance().hasPointerEvents();
	}

	/** The label of the default key map once it is loaded; otherwise the given text. */
	public static String localize(String text) {
		if (KeyMap.DEFAULT != null && KeyMap.DEFAULT.getName() != null && KeyMap.DEFAULT.getName().length() >= 3) {
			return KeyMap.DEFAULT.getName();
		}
		return text;
	}

	/** A platform name made safe for a header value: null gives "", spaces become '_'. */
	public static String formatName(String name) {
		return name == null ? "" : name.replace(' ', '_');
	}

	/*
	 * Starting at power-on is a device feature that MIDP does not expose, and the host has none:
	 * these two are plain stand-ins.
	 */
	public static void enableAutoStart() {
	}

	public static void disableAutoStart() {
	}

	public static void refreshAll() {
		enableAutoStart();
	}

	// ---------------------------------------------------------------- layout numbers

	/**
	 * In a right-to-left layout, the x of a box of width w mirrored across the screen; otherwise x.
	 * For example, screen 240, x 10 and w 16 give 214.
	 */
	public static int mirrorX(int x, int w) {
		return rtl ? UiStyle.screenWidth - (x + w) : x;
	}

	public static int clampTo(int x, int w) {
		return mirrorX(x, w);
	}

	public static int toLocalX(int x, int w) {
		return mirrorX(x, w);
	}

	/** value limited to the range 0 to max. */
	public static int clampRange(int value, int max) {
		if (value > max) {
			value = max;
		}
		return value < 0 ? 0 : value;
	}

	/**
	 * a divided by b, rounded up, so that b parts of that size cover a. A divisor of 0 gives 0.
	 */
	public static int divide(int a, int b) {
		if (b == 0) {
			return 0;
		}
		int q = a / b;
		if (a % b != 0 && (a ^ b) >= 0) {
			q++;
		}
		return q;
	}

	/** index moved into 0 to count-1, wrapping at both ends. */
	public static int wrapIndex(int index, int count) {
		if (count <= 0) {
			return 0;
		}
		return ((index % count) + count) % count;
	}

	/**
	 * The size at which an image of imageWidth x imageHeight fits a box of width x height, keeping
	 * its proportions. Smaller images keep their size.
	 */
	public static int[] fitDimensions(int width, int height, int imageWidth, int imageHeight) {
		int w = imageWidth;
		int h = imageHeight;
		if (w > width && w > 0) {
			h = h * width / w;
			w = width;
		}
		if (h > height && h > 0) {
			w = w * height / h;
			h = height;
		}
		return new int[] { w, h };
	}

	/** A source rectangle of width x height, cut down to the image size. */
	public static int[] fitSize(int width, int height, int imageWidth, int imageHeight) {
		return new int[] { Math.min(width, imageWidth), Math.min(height, imageHeight) };
	}

	/** How many characters from start fit in width pixels, at most end - start. */
	public static int fitLength(String text, Font font, int width, int start, int end) {
		int count = 0;
		while (start + count < end && font.substringWidth(text, start, count + 1) <= width) {
			count++;
		}
		return count;
	}

	// ---------------------------------------------------------------- text tests

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean hasText(String s) {
		return !isBlank(s);
	}

	public static boolean hasContent(String s) {
		return !isBlank(s);
	}

	/** Whether the text is a web link: it starts with http://, https:// or www. */
	public static boolean isCancelText(String s) {
		if (s == null) {
			return false;
		}
		String t = s.trim().toLowerCase();
		return t.startsWith("http://") || t.startsWith("https://") || t.startsWith("www.");
	}

	public static boolean containsUrl(String s) {
		return s != null && s.indexOf("http:") != -1;
	}

	/** Whether the link from "http:" on holds a character that a URL must carry encoded. */
	public static boolean isUrlAllowed(int communityId, String s) {
		int start = s.indexOf("http:");
		for (int i = start < 0 ? 0 : start; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > 127 || c == ' ') {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- replace and split

	/** s with every occurrence of from replaced by to. */
	public static String replace(String s, String from, String to) {
		if (s == null || from == null || from.length() == 0) {
			return s;
		}
		StringBuffer out = new StringBuffer();
		int pos = 0;
		int found;
		while ((found = s.indexOf(from, pos)) != -1) {
			out.append(s.substring(pos, found)).append(to);
			pos = found + from.length();
		}
		return out.append(s.substring(pos)).toString();
	}

	/** s with the first occurrence of from replaced by to. */
	public static String replaceFirst(String s, String from, String to) {
		int found;
		if (s == null || from == null || (found = s.indexOf(from)) == -1) {
			return s;
		}
		return s.substring(0, found) + to + s.substring(found + from.length());
	}

	/** The number of sep-separated items in s; null or "" has none. */
	public static int countTokens(String s, char sep) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		int count = 1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == sep) {
				count++;
			}
		}
		return count;
	}

	/** Item n of the sep-separated s, counted from 1, trimmed; null past the last item. */
	public static String tokenAt(String s, char sep, int n) {
		if (s == null || n < 1) {
			return null;
		}
		int start = 0;
		for (int i = 1; i < n; i++) {
			start = s.indexOf(sep, start);
			if (start == -1) {
				return null;
			}
			start++;
		}
		int end = s.indexOf(sep, start);
		return (end == -1 ? s.substring(start) : s.substring(start, end)).trim();
	}

	/**
	 * Decodes the escapes of a key map value: \\uXXXX, \\n, \\t and a backslash before any other
	 * character.
	 */
	public static String decodeText(String s) {
		if (s == null || s.indexOf('\\') == -1) {
			return s;
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char next = s.charAt(++i);
				if (next == 'u' && i + 4 < s.length()) {
					out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
					i += 4;
				} else if (next == 'n') {
					out.append('\n');
				} else if (next == 't') {
					out.append('\t');
				} else {
					out.append(next);
				}
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	// ---------------------------------------------------------------- identities

	private static boolean caseSensitive(int communityId) {
		return communityId >= 0
				&& ConfigManager.getInstance().getCommunityBoolean(communityId, "caseSensitiveServer", false);
	}

	/** A user, group or room name as the community compares it: lower case unless case counts. */
	public static String normalizeName(String name, int communityId) {
		if (name == null || caseSensitive(communityId)) {
			return name;
		}
		return name.toLowerCase();
	}

	public static String normalizeKey(String name, int communityId) {
		return normalizeName(name, communityId);
	}

	/** Whether two names are the same user for the community. Null equals nothing. */
	public static boolean namesEqual(String a, String b, int communityId) {
		if (a == null || b == null) {
			return false;
		}
		return caseSensitive(communityId) ? a.equals(b) : a.equalsIgnoreCase(b);
	}

	public static boolean isSameKey(String a, String b, int communityId) {
		return namesEqual(a, b, communityId);
	}

	public static boolean addressesEqual(String a, String b, int communityId) {
		return namesEqual(a, b, communityId);
	}

	public static boolean isSameUser(String a, String b, int communityId) {
		return namesEqual(a, b, communityId);
	}

	public static boolean matchesParticipant(String a, String b, int communityId) {
		return namesEqual(a, b, communityId);
	}

	public static boolean matches(String a, String b, int communityId) {
		return namesEqual(a, b, communityId);
	}

	/** A login name is usable when it holds more than blanks. */
	public static boolean isValidKey(String login, int communityId) {
		return hasText(login);
	}

	/**
	 * Whether text is a picture link: one the community's content server gave (ContentServerURL
	 * up to its %sen or %rec part), or one whose picture was saved here.
	 */
	public static boolean isMessengerId(int communityId, String text) {
		if (text == null) {
			return false;
		}
		if (communityId < 0 || communityId >= AppController2.communityCount) {
			return ImageViewer.getCachedImage(text) != null;
		}
		String server = ConfigManager.getInstance().getCommunityString(communityId, "ContentServerURL", "");
		if (server.indexOf('%') >= 0) {
			server = server.substring(0, server.indexOf('%'));
		}
		return ImageViewer.getCachedImage(text) != null || (server.length() > 0 && text.startsWith(server));
	}

	/**
	 * The start of a link that a browser opens in s from start to end: a web address (the whole
	 * range) or an e-mail address (text@domain.part); -1 when there is none.
	 */
	public static int indexOfEmail(String s, int start, int end) {
		if (isCancelText(s.substring(start, end))) {
			return start;
		}
		int at = s.indexOf('@', start);
		if (at <= start || at >= end - 1) {
			return -1;
		}
		int begin = at;
		while (begin > start && isAddressChar(s.charAt(begin - 1))) {
			begin--;
		}
		int stop = at + 1;
		while (stop < end && isAddressChar(s.charAt(stop))) {
			stop++;
		}
		int dot = s.indexOf('.', at);
		if (begin == at || dot == -1 || dot >= stop - 1) {
			return -1;
		}
		return begin;
	}

	private static boolean isAddressChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| c == '.' || c == '_' || c == '-' || c == '+';
	}

	/**
	 * The first phone number in s from start to end as {first index, index past it}, or {-1, -1}.
	 * A number is an optional '+' and at least three digits, which may be split by spaces, '-',
	 * '.' or brackets.
	 */
	public static int[] checkPhoneNumber(String s, int start, int end) {
		int i = start;
		while (i < end) {
			char c = s.charAt(i);
			if (c == '+' || (c >= '0' && c <= '9') || c == '(') {
				int j = i;
				int digits = 0;
				int last = i;
				if (s.charAt(j) == '+') {
					j++;
				}
				while (j < end) {
					char d = s.charAt(j);
					if (d >= '0' && d <= '9') {
						digits++;
						last = j + 1;
					} else if (d != ' ' && d != '-' && d != '.' && d != '(' && d != ')') {
						break;
					}
					j++;
				}
				if (digits >= 3) {
					return new int[] { i, last };
				}
				i = j + 1;
			} else {
				i++;
			}
		}
		return new int[] { -1, -1 };
	}

	/** A phone number as dialled: a leading '+' and the digits, nothing else. */
	public static String normalizePhoneNumber(String s) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= '0' && c <= '9') || (c == '+' && out.length() == 0)) {
				out.append(c);
			}
		}
		return out.toString();
	}

	/** The contacts ordered by name, ignoring case; a new vector. */
	public static Vector sort(Vector contacts) {
		Vector sorted = new Vector();
		for (int i = 0; i < contacts.size(); i++) {
			Contact2 c = (Contact2) contacts.elementAt(i);
			String name = c.getName() == null ? "" : c.getName().toLowerCase();
			int pos = sorted.size();
			while (pos > 0) {
				String other = ((Contact2) sorted.elementAt(pos - 1)).getName();
				if ((other == null ? "" : other.toLowerCase()).compareTo(name) <= 0) {
					break;
				}
				pos--;
			}
			sorted.insertElementAt(c, pos);
		}
		return sorted;
	}

	// ---------------------------------------------------------------- encodings

	public static String encodeBase64(String s) {
		byte[] data;
		try {
			data = s.getBytes("UTF-8");
		} catch (Exception e) {
			data = s.getBytes();
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < data.length; i += 3) {
			int b0 = data[i] & 0xff;
			int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
			int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
			out.append(BASE64[b0 >> 2]);
			out.append(BASE64[((b0 & 3) << 4) | (b1 >> 4)]);
			out.append(i + 1 < data.length ? BASE64[((b1 & 15) << 2) | (b2 >> 6)] : '=');
			out.append(i + 2 < data.length ? BASE64[b2 & 63] : '=');
		}
		return out.toString();
	}

	/** Decodes base64 text given as bytes; characters outside the alphabet are skipped. */
	public static byte[] decodeBytes(byte[] text) {
		byte[] out = new byte[text.length * 3 / 4 + 3];
		int n = 0;
		int bits = 0;
		int count = 0;
		for (int i = 0; i < text.length; i++) {
			int c = text[i];
			int v;
			if (c >= 'A' && c <= 'Z') {
				v = c - 'A';
			} else if (c >= 'a' && c <= 'z') {
				v = c - 'a' + 26;
			} else if (c >= '0' && c <= '9') {
				v = c - '0' + 52;
			} else if (c == '+') {
				v = 62;
			} else if (c == '/') {
				v = 63;
			} else {
				continue;
			}
			bits = (bits << 6) | v;
			count += 6;
			if (count >= 8) {
				count -= 8;
				out[n++] = (byte) (bits >> count);
			}
		}
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}

	/** Characters above 127 and spaces as UTF-8 %XX escapes; the rest of the URL stays. */
	public static String encodeUrl(String s) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > 127 || c == ' ') {
				byte[] bytes;
				try {
					bytes = String.valueOf(c).getBytes("UTF-8");
				} catch (Exception e) {
					bytes = new byte[] { (byte) c };
				}
				for (int k = 0; k < bytes.length; k++) {
					int b = bytes[k] & 0xff;
					out.append('%').append(Integer.toHexString(b >> 4).toUpperCase())
							.append(Integer.toHexString(b & 15).toUpperCase());
				}
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	// ---------------------------------------------------------------- time and files

	private static String two(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/**
	 * Style 0 gives the time "HH:MM", style 1 the date and time "DD/MM/YYYY HH:MM", style 2 a
	 * name usable for a file, "YYYYMMDD_HHMMSS". A time of 0 or less gives null.
	 */
	public static String formatDate(long time, int style) {
		if (time <= 0) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(time));
		String hm = two(cal.get(Calendar.HOUR_OF_DAY)) + ":" + two(cal.get(Calendar.MINUTE));
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		switch (style) {
		case 1:
			return two(day) + "/" + two(month) + "/" + year + " " + hm;
		case 2:
			return year + two(month) + two(day) + "_" + two(cal.get(Calendar.HOUR_OF_DAY))
					+ two(cal.get(Calendar.MINUTE)) + two(cal.get(Calendar.SECOND));
		default:
			return hm;
		}
	}

	public static String format(long time, int style) {
		return formatDate(time, style);
	}

	public static String limitText(long time, int style) {
		return formatDate(time, style);
	}

	/** An upload name from a number and a size. */
	public static String buildFileName(long n, long size) {
		return String.valueOf(Math.abs(n)) + String.valueOf(size);
	}

	/** A file name with the characters that a file URL cannot carry replaced by '_'. */
	public static String safeFileName(String name) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			out.append("/\\:*?\"<>| ".indexOf(c) == -1 ? c : '_');
		}
		return out.toString();
	}

	/**
	 * The position of the file's extension among the supported image types; a link's query
	 * ("?size=...") is not part of its name.
	 */
	public static int parseIndex(String fileName) {
		if (fileName.indexOf('?') >= 0) {
			fileName = fileName.substring(0, fileName.indexOf('?'));
		}
		int dot = fileName.lastIndexOf('.');
		return ImageViewer.indexOfType(dot == -1 ? "" : fileName.substring(dot + 1));
	}

	// ---------------------------------------------------------------- messages and fields

	/** Sends text as an SMS to the number, on its own thread. */
	public static void append(String number, String text) {
		new SmsSender(number.startsWith("sms://") ? number : "sms://" + number, text).start();
	}

	/**
	 * Puts the symbol chosen in the open symbol dialog into the field, when that field is being
	 * edited, and closes the dialog. Returns whether the field took it.
	 */
	public static boolean insertSymbol(ContactListItem field) {
		if (field == null || !field.hasMore()) {
			return false;
		}
		UserInterface top = MainCanvas.getInstance().getTopScreen();
		if (top instanceof ChoiceDialog) {
			String symbol = ((ChoiceDialog) top).getText();
			MainCanvas.getInstance().restoreMainScreen();
			if (symbol != null) {
				field.setUsername(symbol);
			}
		}
		return true;
	}

	public static boolean validate(ContactListItem field) {
		return insertSymbol(field);
	}

	// ---------------------------------------------------------------- rich text layout

	/** The height of the tallest node, 0 for no lines. */
	public static int maxSegmentHeight(LayoutNode[][] lines) {
		int max = 0;
		for (int i = 0; lines != null && i < lines.length; i++) {
			for (int j = 0; j < lines[i].length; j++) {
				max = Math.max(max, lines[i][j].getDepth());
			}
		}
		return max;
	}

	/*
	 * Node kinds: 1 plain text, 2 emoticon, 3 web link or e-mail address, 4 phone number,
	 * 6 a picture that this client keeps.
	 */
	private static int kindOf(int communityId, String text, int start, int end) {
		String word = text.substring(start, end);
		if (communityId >= 0 && communityId < AppController2.communityCount
				&& ResourceLoader.forCommunity(communityId).isEmoticon(text, start, end)) {
			return 2;
		}
		if (isMessengerId(communityId, word)) {
			return 6;
		}
		if (isCancelText(word) || indexOfEmail(word, 0, word.length()) == 0) {
			return 3;
		}
		int[] phone = checkPhoneNumber(word, 0, word.length());
		if (phone[0] == 0 && phone[1] == word.length()) {
			return 4;
		}
		return 1;
	}

	private static LayoutNode node(int communityId, String text, int start, int end, int kind, Font font) {
		LayoutNode n = new LayoutNode(start, end, kind);
		Image image = null;
		if (kind == 2) {
			image = ResourceLoader.forCommunity(communityId).getEmoticonImage(text, start, end);
		} else if (kind == 6) {
			image = ResourceLoader.getSelectionImage(false);
		}
		if (image != null) {
			n.setHeight(image.getWidth());
			n.setDepth(image.getHeight());
		} else {
			n.setHeight(font.substringWidth(text, start, end - start));
			n.setDepth(font.getHeight());
		}
		return n;
	}

	/**
	 * Breaks text into lines no wider than width. Each line is an array of nodes; a node holds the
	 * start and end index of its text (getX, getY), its width (getHeight), its height (getDepth)
	 * and its kind. Words break at spaces and line ends; a word wider than a line is cut.
	 */
	public static LayoutNode[][] wrapLines(int communityId, String text, Font font, int width, boolean fit) {
		if (text == null || font == null) {
			return null;
		}
		Vector lines = new Vector();
		Vector line = new Vector();
		int lineWidth = 0;
		int length = text.length();
		int pos = 0;
		while (pos < length) {
			char c = text.charAt(pos);
			if (c == '\n') {
				lines.addElement(line);
				line = new Vector();
				lineWidth = 0;
				pos++;
				continue;
			}
			int end = pos;
			while (end < length && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
				end++;
			}
			if (end == pos) {
				// a run of spaces
				while (end < length && text.charAt(end) == ' ') {
					end++;
				}
				LayoutNode space = node(communityId, text, pos, end, 1, font);
				if (lineWidth + space.getHeight() <= width || line.size() == 0) {
					line.addElement(space);
					lineWidth += space.getHeight();
				}
				pos = end;
				continue;
			}
			int kind = kindOf(communityId, text, pos, end);
			LayoutNode word = node(communityId, text, pos, end, kind, font);
			if (lineWidth + word.getHeight() > width && line.size() > 0) {
				lines.addElement(line);
				line = new Vector();
				lineWidth = 0;
			}
			if (word.getHeight() > width && kind != 2 && kind != 6) {
				// cut the word at the line width
				int from = pos;
				while (from < end) {
					int count = fitLength(text, font, width - lineWidth, from, end);
					if (count == 0 && line.size() > 0) {
						lines.addElement(line);
						line = new Vector();
						lineWidth = 0;
						continue;
					}
					if (count == 0) {
						count = 1;
					}
					LayoutNode part = node(communityId, text, from, from + count, kind, font);
					line.addElement(part);
					lineWidth += part.getHeight();
					from += count;
					if (from < end) {
						lines.addElement(line);
						line = new Vector();
						lineWidth = 0;
					}
				}
			} else {
				line.addElement(word);
				lineWidth += word.getHeight();
			}
			pos = end;
		}
		if (line.size() > 0 || lines.size() == 0) {
			lines.addElement(line);
		}
		LayoutNode[][] result = new LayoutNode[lines.size()][];
		for (int i = 0; i < result.length; i++) {
			Vector v = (Vector) lines.elementAt(i);
			result[i] = new LayoutNode[v.size()];
			v.copyInto(result[i]);
		}
		return result;
	}
}
