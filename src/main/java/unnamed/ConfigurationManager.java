/*
 * Resolves string settings, global or per community, through layers: an in-memory property cache,
 * the application descriptor, then "key:value" resource text files, then the caller's default.
 * Each resource is read whole into a static char buffer, which readLine walks with static cursors,
 * so loadConfigFile and readLine share state. The tables are persisted through RmsPersistence with
 * readFrom and writeTo, and saved after a file's first load or an OTA change. checkOtaUpdate
 * downloads a newer OTA config text, applies changed values and dispatches a UserControllerAction
 * with the result. Status patterns from community files map presence strings to status codes and
 * icon names, and key maps are built from a key map file.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ui.Main;

public final class ConfigurationManager implements Storable {
	/**
	 * Parsed /GENERAL/appConfig.txt; when null or empty, loadDefaultConfig reads the file again.
	 */
	private Hashtable defaultConfig;
	/**
	 * Resolved values, keyed by the plain key for general settings and by communityKey for
	 * community ones; an empty string marks a file key with no descriptor value.
	 */
	private Hashtable propertyCache;
	/**
	 * Maps an Integer community index to that community's parsed config.txt.
	 */
	private Hashtable communityConfigs = new Hashtable();
	/**
	 * Only filled during loadKeyMaps and set back to null after the maps are built.
	 */
	private Hashtable keyMapConfig;
	private static String[] communityNames;
	private static final Runtime runtime = Runtime.getRuntime();
	/**
	 * Decoded text of the resource being parsed; segStart marks the start of the current line and
	 * segEnd the scan position.
	 */
	private static char[] fileResourceData = null;
	private static int fileResourceLength;
	private static int segStart = 0;
	private static int segEnd = 0;
	/*
	 * [communityIndex][status pattern index] -> parsed status pattern fields
	 * (see parseStatusPattern)
	 */
	private static Object[][] statusPatternCache;

	/**
	 * Created by getInstance, which also restores the stored tables from RMS.
	 */
	private static ConfigurationManager instance;

	private ConfigurationManager() {
	}

	public static ConfigurationManager getInstance() {
		// A failure in loadFromRms is swallowed, so callers still get an instance, holding
		// whatever tables were read.
		if (instance == null) {
			instance = new ConfigurationManager();
			try {
				RmsPersistence.loadFromRms(instance);
			} catch (Exception e) {
			}
		}
		return instance;
	}

	public final void reset() {
	}

	private static String communityName(int communityIndex) {
		// An index matching none of the known communities gives "", so communityPath returns "//".
		if (communityIndex == AppController.ocIndex)
			return "OC";
		if (communityIndex == AppController.msnIndex)
			return "MSN";
		if (communityIndex == AppController.yahooIndex)
			return "YAHOO";
		if (communityIndex == AppController.icqIndex)
			return "ICQ";
		if (communityIndex == AppController.aimIndex)
			return "AIM";
		if (communityIndex == -1)
			return "GENERAL";
		else
			return "";
	}

	private static int communityIndex(String communityName) {
		for (int i = 0; i < AppController.communityCount; i++) {
			// Compares the lower-cased name with the argument, so the argument must be lower case;
			// "msn" finds the index whose name is "MSN".
			if (communityName(i).toLowerCase().equals(communityName)) {
				return i;
			}
		}
		return -1; // not found
	}

	public static String communityPath(int communityIndex) {
		return "/" + communityName(communityIndex) + "/";
	}

	public final void checkOtaUpdate() {
		int updateFlag = 0;
		// A check runs only after otaCfgCheckRate days (default 5) since otaCfgUpdateTime; with
		// rate 5 the gap is 5 × 86400000 = 432000000 ms.
		long lastUpdateTime = getLong("otaCfgUpdateTime", 0);
		if ((System.currentTimeMillis() - 86400000L * getLong(
				"otaCfgCheckRate", 5)) > lastUpdateTime) {
			updateFlag = 1;
		} else
			updateFlag = 0;
		String otaCfgUrl = getString("otaCfgUrl", "");
		if (updateFlag != 0 && otaCfgUrl != null && !otaCfgUrl.equals("")) {
			DebugScreen.logValue("CFG UPDATE................. " + otaCfgUrl, 4);
			byte[] otaCfgBytes = null;
			try {
				otaCfgBytes = Transport.getInstance().fetchBytes(otaCfgUrl, -1,
						true);
			} catch (Exception e) {
				DebugScreen.logValue("Exception while trying to get OTA "
						+ "configuration [" + otaCfgUrl + "]", 5);
			}
			if (otaCfgBytes != null) {
				String otaCfg = new String(otaCfgBytes);
				boolean otaUpdated = false;
				Hashtable otaCommunitiesv2 = null;
				if (otaCfg.length() > 0) {
					// Turns the first '=' of each line into ':' so "key=value" lines parse like
					// "key:value".
					otaCfg = replaceFirstSeparator(otaCfg);
					otaCommunitiesv2 = parseOtaConfig(otaCfg);
					if (otaCommunitiesv2 != null && otaCommunitiesv2.size() > 0) {
						// The "general" lines and the version are removed from the table first, so
						// only per-community vectors remain for the community loop.
						otaUpdated = applyOtaConfig((Vector) otaCommunitiesv2
								.remove("general"), otaCommunitiesv2,
								(String) otaCommunitiesv2
										.remove("otaCfgUpdateVersion"));
					}
				}
				// Every path dispatches exactly one action: -1 as second argument when an update
				// was applied, 0 otherwise.
				if (!otaUpdated) {
					AsyncAction
							.dispatchAction(new UserControllerAction(-1, 0));
				} else {
					AsyncAction
							.dispatchAction(new UserControllerAction(-1, -1));
				}
			} else {
				DebugScreen.logValue("OTA - no update or error 1", 4);
				AsyncAction.dispatchAction(new UserControllerAction(-1, 0));
			}
		} else {
			DebugScreen.logValue("OTA - no update or error 2", 4);
			AsyncAction.dispatchAction(new UserControllerAction(-1, 0));
		}
	}

	public final int getHexInt(String key, int defaultValue) {
		// The default is turned into a hex string so it parses back to itself; 255 becomes "ff"
		// and then 255 again. A stored value that is not hex throws NumberFormatException.
		return Integer.parseInt(lookup(key, Integer.toString(defaultValue, 16)), 16);
	}

	public final int getInt(String key, int defaultValue) {
		return Integer.parseInt(lookup(key, defaultValue + ""));
	}

	public final boolean getBoolean(String key, boolean defaultValue) {
		// Only the exact text "true" yields true.
		return lookup(key, defaultValue + "").equals("true");
	}

	public final String getString(String key, String defaultValue) {
		return lookup(key, defaultValue);
	}

	public final long getLong(String key, long defaultValue) {
		return Long.parseLong(lookup(key, defaultValue + ""));
	}

	/**
	 * Reads the property from the cache or the jad; if missing, falls back to
	 * appConfig.txt (GENERAL), else to defaultValue.
	 */
	private String lookup(String key, String defaultValue) {
		// The first call loads appConfig.txt and then saves the manager to RMS at the end of this
		// lookup.
		boolean fetchedDefaultConfig = loadDefaultConfig();
		String value = (String) propertyCache.get(key);
		// Empty cached values, which cacheProperties stores for keys missing from the descriptor,
		// fall through to the descriptor and the file.
		if (value == null || value.length() == 0) {
			value = Main.instance.getAppProperty(key);
			if (value != null)
				propertyCache.put(key, value);
		}
		if (value == null) {
			if (defaultConfig != null)
				value = (String) defaultConfig.get(key);
			// A value found in the file is cached; a default is never cached.
			if (value == null || value.length() == 0) {
				value = defaultValue;
			} else {
				propertyCache.put(key, value);
			}
		}
		if (fetchedDefaultConfig) {
			saveToRms();
		}
		return value;
	}

	public final boolean getCommunityBoolean(int communityIndex, String key,
			boolean defaultValue) {
		return lookupCommunity(communityIndex, key, defaultValue + "").equals(
				"true");
	}

	public final int getCommunityHexInt(int communityIndex, String key,
			int defaultValue) {
		return Integer.parseInt(lookupCommunity(communityIndex, key,
				Integer.toString(defaultValue, 16)), 16);
	}

	public final int getCommunityInt(int communityIndex, String key,
			int defaultValue) {
		return Integer.parseInt(lookupCommunity(communityIndex, key,
				defaultValue + ""));
	}

	public final String getCommunityString(int communityIndex, String key,
			String defaultValue) {
		return lookupCommunity(communityIndex, key, defaultValue);
	}

	private String lookupCommunity(int communityIndex, String key,
			String defaultValue) {
		String value = null;
		// Same order as lookup, but the cache and descriptor use the communityKey form while the
		// community file is read with the plain key.
		Integer communityKey = new Integer(communityIndex);
		Hashtable communityProperties = (Hashtable) communityConfigs
				.get(communityKey);

		if (communityProperties == null) {
			// load and cache the community's config file on first use
			communityProperties = loadConfigFile(communityPath(communityIndex)
					+ "config.txt");
			communityConfigs.put(new Integer(communityIndex),
					communityProperties);
			cacheProperties(communityProperties, communityIndex);
			saveToRms();
		}

		value = (String) propertyCache.get(communityKey(key, communityIndex));

		if (value == null || value.length() == 0) {
			String communityPropertyKey = communityKey(key, communityIndex);
			value = (String) Main.instance
					.getAppProperty(communityPropertyKey);
			if (value != null) {
				propertyCache.put(communityPropertyKey, value);
			}
		}
		if (value == null) {
			value = (String) communityProperties.get(key);
			if (value == null || value.length() == 0) {
				value = defaultValue;
			} else {
				propertyCache.put(communityKey(key, communityIndex), value);
			}
		}
		return value;
	}

	/**
	 * Reads a line from the cached file data and determine the line length as
	 * it goes.
	 * 
	 * @return the next line, or null at the end of the data
	 */
	private static String readLine() {
		// Collects garbage when free memory is under 50000 bytes, before a new line string is
		// made.
		long freeMemory = runtime.freeMemory();
		if (freeMemory < 50000)
			System.gc();
		String theLine = null;
		while (segEnd < fileResourceLength) {
			// A line ends at a '\n' or at the last character of the data.
			if (fileResourceData[segEnd] == '\n'
					|| segEnd == fileResourceLength - 1) { // found
				// Lines starting with '#' are comments and are dropped whole.
				if (fileResourceData[segStart] != '#') {// end of line - as long
					// as it is not a
					// comment
					if (segEnd - segStart - 1 != 0) {
						int length;
						// The last line has no newline to step over, so trailing CR and LF
						// characters are trimmed from the remainder; for "a:1\r\nb:2" (length 8),
						// segStart 5 gives length 3, "b:2".
						if (segEnd == fileResourceLength - 1) {
							length = fileResourceLength - segStart;
							while (length > 0
									&& (fileResourceData[segStart + length - 1] == '\n' || fileResourceData[segStart
											+ length - 1] == '\r'))
								length--;
						} else {
							// Leaves out the newline and the character before it, which is the
							// '\r' of a CRLF line end; for "a:1\r\n" segEnd 4 gives length 3,
							// "a:1".
							length = segEnd - segStart - 1;
						}
						theLine = new String(fileResourceData, segStart, length);
						segStart = ++segEnd;
						return theLine;
					} else {
						segStart = ++segEnd;
					}
				} else { // make sure we drop a comment
					segStart = segEnd + 1;
				}
			}
			segEnd++;
		}

		// The buffer is released at the end, so loadConfigFile must fill it again before readLine
		// can return more lines.
		fileResourceData = null;
		return null;
	}

	private static String replaceFirstSeparator(String text) {
		// Per line, only a separator that comes before any ':' is rewritten: "a=b:c" becomes
		// "a:b:c", while "a:b=c" stays as it is.
		StringBuffer buf = new StringBuffer(text);
		boolean pending = true;
		for (int i = 0; i < buf.length(); i++) {
			char c = buf.charAt(i);
			if (c == '\n' || c == '\r') {
				pending = true;
			} else if (pending && c == ':') {
				pending = false;
			} else if (pending && c == '=') {
				buf.setCharAt(i, ':');
				pending = false;
			}
		}
		return buf.toString();
	}

	/**
	 * Parses the OTA config text into a hashtable with one entry per
	 * community.
	 * 
	 * @return HashTable of OTA Communities
	 */
	private Hashtable parseOtaConfig(String otaCfg) {
		// Split into non-empty lines
		char LF = 0xA;
		char CR = 0xD;
		// Lines are split on CR or LF and empty ones dropped; the first is the version and each
		// other line is grouped by the lower-cased text before its first '.', so "MSN.status:1"
		// adds "status:1" under "msn".
		int start = 0;
		Vector lines = new Vector();
		String line = new String("");

		for (int i = start; i < otaCfg.length(); i++) {
			if (otaCfg.charAt(i) != LF && otaCfg.charAt(i) != CR) {
				line += otaCfg.charAt(i);
			} else {
				if (line.length() != 0) {
					lines.addElement(line);
				}
				line = new String("");
			}
		}
		if (line.length() != 0)
			lines.addElement(line);

		// If the OTA version is newer than the current one,
		// group the remaining lines by community

		int currentOtaVersion = -1;
		int otaVersion = -1;
		Hashtable otaCommunities = null;

		String t = null;

		// First line contains the OTA version number:
		if (lines.size() > 1) {
			// Fewer than two lines, an older version or an equal version all return null.
			t = (String) lines.elementAt(0);
			currentOtaVersion = ConfigurationManager.getInstance().getInt(
					"otaCfgUpdateVersion", -1);
			try {
				// A version that does not parse becomes -1, so it is never newer than the stored
				// version.
				otaVersion = Integer.parseInt(t);
			} catch (Exception e) {
				otaVersion = -1;
			}

			if (otaVersion > currentOtaVersion) {
				otaCommunities = new Hashtable();
				otaCommunities.put("otaCfgUpdateVersion", otaVersion + "");
				for (int i = 1; i < lines.size(); i++) {
					t = (String) lines.elementAt(i);
					int separatorIndex = t.indexOf('.');
					String community = t.substring(0, separatorIndex).trim()
							.toLowerCase();
					String value = t.substring(separatorIndex + 1, t.length())
							.trim();
					Vector s = (Vector) otaCommunities.get(community);
					if (s == null) {
						s = new Vector();
						otaCommunities.put(community, s);
					}
					s.addElement(value);
				}
			} else if (otaVersion == currentOtaVersion) {
				// Update the last update time
				markOtaUpdated(otaVersion + "");
				otaCommunities = null;
			}
		}
		return otaCommunities;
	}

	/**
	 * Load specific configuration file. Loads an entire resource file with one
	 * read and creates a hashtable of properties.
	 * 
	 * @param filePath
	 *            (relative to the classes)
	 * 
	 * @return Hashtable of data, or null if the resource cannot be read.
	 */
	private static Hashtable loadConfigFile(String filePath) {
		try {
			final String resourceName = filePath;
			InputStream is = null;
			InputStreamReader isr = null;
			try {
				is = new Object().getClass().getResourceAsStream(resourceName);
				int size = is.available();
				// available() counts bytes, an upper bound on the UTF-8 characters, so one buffer
				// holds the whole file.
				fileResourceData = new char[size];
				isr = new InputStreamReader(is, "UTF-8");
				fileResourceLength = 0; // current size of data
				int count; // chars read
				// Reads until read returns 0 or -1 or the buffer is full; fileResourceLength ends
				// as the number of characters actually decoded, which is less than size when the
				// text has multibyte characters.
				while ((count = isr.read(fileResourceData, fileResourceLength,
						size - fileResourceLength)) > 0
						&& (fileResourceLength += count) < size) {
				}

			} catch (final IOException ex) {
				fileResourceData = null;
				fileResourceLength = -1;
				throw new IOException("could not read the resource ["
						+ resourceName + "]");
			} finally {
				if (isr != null) {
					try {
						isr.close();
					} catch (final Exception ex) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (final Exception ex) {
					}
				}
			}
		} catch (final Exception ex) {
			return null;
		}

		Hashtable propertyCache = new Hashtable();
		String line = null;
		// The cursors are reset so readLine starts at the first character of the new buffer.
		segStart = 0;
		segEnd = 0;

		while ((line = readLine()) != null) {
			// Each line is split at its first ':' and both sides trimmed, so "a : b:c" gives key
			// "a" and value "b:c".
			final int pos2 = line.indexOf(':');
			final String key = line.substring(0, pos2).trim();
			final String value = line.substring(pos2 + 1, line.length()).trim();
			propertyCache.put(key, value);
		}
		return propertyCache;
	}

	private void cacheProperties(Hashtable propertiesHt, int communityIndex) {
		// Puts every key of the file in the cache, taking the descriptor value when there is one
		// and "" otherwise; community keys are put in the communityKey form.
		if (propertyCache == null) {
			propertyCache = new Hashtable();
		}
		for (Enumeration e = propertiesHt.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (communityIndex != -1)
				key = communityKey(key, communityIndex);
			String value = Main.instance.getAppProperty(key);
			if (value == null) {
				value = "";
			}
			propertyCache.put(key, value);
		}
	}

	/**
	 * Builds the property key of a community-specific setting.
	 */
	private static String communityKey(String key, int communityIndex) {
		// "status" for the MSN index becomes "community_status_MSN".
		return "community_" + key + "_" + communityName(communityIndex);
	}

	/**
	 * Loads appConfig.txt if the default config is not loaded yet.
	 * 
	 * @return true if the default config was loaded
	 */
	private boolean loadDefaultConfig() {
		boolean fetchedDefaultConfig = false;
		// An empty table restored from RMS also triggers a reload; a true result makes lookup
		// persist the loaded table.
		if (defaultConfig == null || defaultConfig.size() == 0) {
			defaultConfig = loadConfigFile("/GENERAL/appConfig.txt");
			cacheProperties(defaultConfig, -1);
			fetchedDefaultConfig = true;
		}
		return fetchedDefaultConfig;
	}

	/**
	 * Parse status pattern entry. Get values from a string. String split token
	 * is ';'.
	 */
	private static String[] parseStatusPattern(String pattern) {
		// The pattern must hold at least six ';'-ended fields; a field whose trimmed text is
		// "null" becomes null, so "3;T;away;null;ic;x;" gives {"3","T","away",null,"ic","x"}.
		int oldPos = 0;
		int newPos;
		String value;
		final int TOTAL_STRING_PATTERNS = 6;
		String[] st = new String[TOTAL_STRING_PATTERNS];
		for (int i = 0; i < TOTAL_STRING_PATTERNS; i++) {
			newPos = pattern.indexOf(";", oldPos);
			value = pattern.substring(oldPos, newPos);
			if (value.trim().equals("null"))
				value = null;
			st[i] = value;
			oldPos = newPos + 1;
		}
		return st;

	}

	/**
	 * Extract status patterns.
	 */
	public final Object[] getStatusPatterns(int communityIndex) {
		// Parsed once per community: numOfStatusPatterns (default 1) entries read from
		// statusPatterns0 up to statusPatterns(n-1); the index must be below communityCount.
		if (statusPatternCache == null) {
			statusPatternCache = new Object[AppController.communityCount][];
		}
		if (statusPatternCache[communityIndex] == null) {
			final int loopCount = getCommunityInt(communityIndex,
					"numOfStatusPatterns", 1);
			statusPatternCache[communityIndex] = new Object[loopCount];
			for (int i = 0; i < loopCount; i++) {
				String sStatusPatterns = lookupCommunity(communityIndex,
						"statusPatterns" + i, "");
				statusPatternCache[communityIndex][i] = parseStatusPattern(sStatusPatterns);
			}
		}

		return statusPatternCache[communityIndex];
	}

	/**
	 * Resolve status. Return status associated with proper input values.
	 * 
	 * @param st
	 *            array of string values representing status
	 */
	public final int resolveStatus(String[] st, int communityIndex) {
		// Starts at 2, or 1 when st[0] is "T" and st[1] is set; st must have at least two
		// elements.
		int status = 2;
		boolean noPresenceStatusText = getCommunityBoolean(communityIndex,
				"noPresenceStatusText", false);
		if (st != null && st.length >= 2 && st[0] != null
				&& st[0].equals("T") && st[1] != null) {
			status = 1;
		}
		String[] statusPatterns;
		Object[] communityStatusPatterns = getStatusPatterns(communityIndex);
		for (int i = 0; i < communityStatusPatterns.length; i++) {
			statusPatterns = (String[]) communityStatusPatterns[i];
			// A pattern matches when its non-null fields 2 and 1 equal st[1] and st[0]; every
			// matching pattern can override the result, so the last match wins.
			if ((statusPatterns[2] == null || statusPatterns[2]
					.equals(st[1]))
					&& (statusPatterns[1] == null || statusPatterns[1]
							.equals(st[0]))) {
				// A non-empty field 3 also requires st[2] to equal it, unless noPresenceStatusText
				// is set; with {"T","busy"} the pattern "5;T;busy;null;..." yields 5.
				if (!noPresenceStatusText && statusPatterns[3] != null
						&& statusPatterns[3].length() != 0) {
					if (st.length > 2 && statusPatterns[3].equals(st[2])) {
						status = Integer.parseInt(statusPatterns[0]);
					}
				} else {
					status = Integer.parseInt(statusPatterns[0]);
				}
			} // if
		} // for
		return status;
	}

	/**
	 * Returns the status value of the given status pattern.
	 */
	public static int getStatusValue(int communityIndex, int statusIndex) {
		Object[] communityStatusPatterns = ConfigurationManager.getInstance()
				.getStatusPatterns(communityIndex);
		// Field 0 of a pattern holds its status number as decimal text.
		String[] statusPatterns = (String[]) communityStatusPatterns[statusIndex];
		return Integer.parseInt(statusPatterns[0]);
	}

	/**
	 * Returns the index of the status pattern with the given status value, or
	 * 0 if none matches.
	 */
	public static int findStatusIndex(int communityIndex, int status) {
		String statusString;
		// The first match wins; no match also returns 0, the same as a match at index 0.
		int statusIndex = 0;
		Object[] communityStatusPatterns = ConfigurationManager.getInstance()
				.getStatusPatterns(communityIndex);
		statusString = String.valueOf(status);
		for (int i = 0; i < communityStatusPatterns.length; i++) {
			String[] statusEntry = (String[]) communityStatusPatterns[i];
			if (statusString.equals(statusEntry[0])) {
				statusIndex = i;
				break;
			}
		}
		return statusIndex;
	}

	public final String[] findStatusEntry(int status, int communityIndex) {
		// Returns fields 1 to 3 of the last pattern whose number equals status, or null if none
		// does.
		String[] se = null;
		Object[] communityStatusPatterns = getStatusPatterns(communityIndex);
		for (int i = 0; i < communityStatusPatterns.length; i++) {
			String[] statusEntry = (String[]) communityStatusPatterns[i];
			if (Integer.parseInt(statusEntry[0]) == status) {
				se = new String[3];
				se[0] = statusEntry[1];
				se[1] = statusEntry[2];
				se[2] = statusEntry[3];
			}
		}
		return se;
	}

	public final String getStatusIconName(int communityIndex, int status,
			boolean largeIcon) {
		String statusIconPrefix;
		String[] statusEntry = null;
		Object[] communityStatusPatterns = ConfigurationManager.getInstance()
				.getStatusPatterns(communityIndex);
		String statusString;
		statusString = String.valueOf(status);
		for (int i = 0; i < communityStatusPatterns.length; i++) {
			String[] se = (String[]) communityStatusPatterns[i];
			if (statusString.equals(se[0])) {
				statusEntry = se;
				break;
			}
		}
		// The status must match some pattern, else statusEntry is still null here; prefix "away"
		// gives "away_02.png" when large and "away_01.png" otherwise.
		statusIconPrefix = statusEntry[4];
		if (largeIcon) {
			return statusIconPrefix + "_02.png";
		}
		return statusIconPrefix + "_01.png";
	}

	/**
	 * Get client type icon.
	 */
	public static String getClientTypeIcon(int communityIndex, int clientType) {
		// Types 1, 3 and 4 share the mobile icon; 5 and unknown types both give null, and only
		// unknown ones are logged.
		switch (clientType) {
		case 1:
			return "client_type_Mobile.png";
		case 2:
			return "client_type_PC.png";
		case 3:
			return "client_type_Mobile.png";
		case 4:
			return "client_type_Mobile.png";
		case 5:
			return null;
		default:
			DebugScreen.logValue("ERROR! can't find clientType ["
					+ clientType + "] for community " + communityIndex, 4);
			return null;
		}
	}

	public static String[] getCommunityNames() {
		if (communityNames == null) {
			// Holds four display names in a fixed order with no entry for OC, built on the first
			// call.
			communityNames = new String[4];
			communityNames[0] = StringTable.get(StringTable.MSN);
			communityNames[1] = StringTable.get(StringTable.YAHOO);
			communityNames[2] = StringTable.get(StringTable.ICQ);
			communityNames[3] = StringTable.get(StringTable.AIM);
		}
		return communityNames;
	}

	public final String getKey() {
		return "Configuration_Manager_";
	}

	private static void readTable(Hashtable table, DataInputStream in)
			throws IOException {
		// Format: an int count, then that many pairs of UTF key and value; the table is cleared
		// first.
		final int count = in.readInt();
		table.clear();
		for (int ii = 0; ii < count; ii++) {
			table.put(in.readUTF(), in.readUTF());
		}
	}

	private static void writeTable(Hashtable table, DataOutputStream out)
			throws IOException {
		// The count is written before the pairs; an exception while writing pairs is logged and
		// not rethrown.
		out.writeInt(table.size());
		try {
			for (final Enumeration en = table.keys(); en.hasMoreElements();) {
				final String key = (String) en.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) table.get(key));
			}
		} catch (final Exception ex) {
			DebugScreen.logValue("Configuration Manager - hashtable Save", 4);
		}
	}

	public final void readFrom(DataInputStream in) throws IOException {
		if (defaultConfig == null)
			defaultConfig = new Hashtable();
		if (propertyCache == null)
			propertyCache = new Hashtable();
		if (communityConfigs == null)
			communityConfigs = new Hashtable();
		// Must read in the order writeTo writes: defaultConfig, propertyCache, then a count of
		// (index, table) community pairs.
		readTable(defaultConfig, in);
		readTable(propertyCache, in);
		// Load communities - no connections - no UX messages
		final int count = in.readInt();
		for (int ii = 0; ii < count; ii++) {
			final int communityIndex = in.readInt();
			final Hashtable config = new Hashtable();
			readTable(config, in);
			communityConfigs.put(new Integer(communityIndex), config);
		}
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		if (defaultConfig == null)
			defaultConfig = new Hashtable();
		if (propertyCache == null)
			propertyCache = new Hashtable();
		if (communityConfigs == null)
			communityConfigs = new Hashtable();
		writeTable(defaultConfig, out);
		writeTable(propertyCache, out);
		// Communities are written in index order, each table after its index, as readFrom reads
		// them back.
		out.writeInt(communityConfigs.size());
		for (int i = 0; i < AppController.communityCount; i++) {
			final Hashtable config = (Hashtable) communityConfigs
					.get(new Integer(i));
			if (config != null) {
				out.writeInt(i);
				writeTable(config, out);
			}
		}
	}

	private void saveToRms() {
		try {
			// A failed save is only printed, so callers go on with the in-memory tables.
			RmsPersistence.saveToRms(this);
		} catch (final Exception ex) {
			System.out
					.println("Critical ERROR - ConfigurationManager : save2rms ");
		}
	}

	/**
	 * Applies OTA settings, either general or specific to a community, to the
	 * property cache.
	 * 
	 * @return true if an update was applied
	 */
	private boolean applyOtaConfig(Vector otaDefault,
			Hashtable otaCommunities, String otaUpdateVersion) {
		boolean updateRequired = false;
		String t, key, value, communityName, totals = "";
		int idx = 0;
		for (int i = 0; otaDefault != null && i < otaDefault.size(); i++) {
			t = (String) otaDefault.elementAt(i);
			idx = t.indexOf(':');
			key = t.substring(0, idx);
			value = t.substring(idx + 1);
			// Keys with "community" and "active" in them also feed the totals text; the value is
			// stored like any other key below.
			if (key.toLowerCase().indexOf("community") != -1) {
				if ((idx = key.toLowerCase().indexOf("active")) != -1) {
					communityName = key.substring("community".length(), idx - 1);
					totals += ("".equals(totals) ? communityName.toUpperCase()
							: "," + communityName.toUpperCase());
					value.toLowerCase().indexOf("true");
				}
			}
			// A null result means the key exists in no source; such keys are not added, and only
			// existing keys with a different value count as a change.
			String cur = lookup(key, null);
			if ((cur != null) && !cur.equals(value)) {
				updateRequired = true;
				propertyCache.remove(key);
				propertyCache.put(key, value);
			}
		}
		// Apply per-community settings
		for (int i = 0; otaCommunities != null && i < otaCommunities.size(); i++) {
			for (final Enumeration en = otaCommunities.keys(); en
					.hasMoreElements();) {
				final String community = (String) en.nextElement();
				final Vector configLines = (Vector) otaCommunities
						.get(community);
				// map community name to its index
				final int communityIndex = communityIndex(community);
				if (communityIndex != -1) {
					updateRequired |= applyCommunityValues(communityIndex,
							configLines);
				}
			}
		}
		// Without a change, otaCfgUpdateTime stays as it was, so the next checkOtaUpdate downloads
		// again.
		if (updateRequired) {
			markOtaUpdated(otaUpdateVersion);
		}
		return updateRequired;
	}

	private void markOtaUpdated(String otaUpdateVersion) {
		DebugScreen.logValue("updateRMSdueToOTA " + otaUpdateVersion + " CFG", 4);
		// Stores the current time and version in the cache and persists them; checkOtaUpdate reads
		// the time back through getLong.
		propertyCache.remove("otaCfgUpdateTime");
		final String key = System.currentTimeMillis() + "";
		propertyCache.put("otaCfgUpdateTime", key);
		propertyCache.remove("otaCfgUpdateVersion");
		propertyCache.put("otaCfgUpdateVersion", otaUpdateVersion);
		saveToRms();
	}

	private boolean applyCommunityValues(int communityIndex,
			Vector otaCommunityConfig) {
		// Unlike the general lines, every key that already resolves to a value counts as an
		// update, even when the new value is equal.
		boolean updateReqiured = false;
		String t, key, value;
		for (int i = 0; otaCommunityConfig != null
				&& i < otaCommunityConfig.size(); i++) {
			t = (String) otaCommunityConfig.elementAt(i);
			int idx = t.indexOf(':');
			key = t.substring(0, idx);
			value = t.substring(idx + 1);
			final String cur = lookupCommunity(communityIndex, key, null);
			if (cur != null) {
				updateReqiured = true;
				propertyCache.remove(communityKey(key, communityIndex));
				propertyCache
						.put(communityKey(key, communityIndex), value);
			}
		}
		return updateReqiured;
	}

	private KeyMap buildKeyMap(String keyMapName) {
		// Reads <name>Label and <name>Button0 to Button10; a missing label gives "XXX" and a
		// missing button "".
		final String title = (String) keyMapConfig.get(keyMapName + "Label");
		final String caption = (title == null) ? "XXX" : StringUtil.decode(title);
		final String[] actions = new String[11];
		for (int i = 0; i < 11; i++) {
			String action = (String) keyMapConfig.get(keyMapName + "Button" + i);
			if (action == null) {
				action = "";
			} else {
				// One leading and one trailing double quote are stripped before decoding, so
				// "\"abc\"" becomes abc.
				if (action.startsWith("\"")) {
					action = action.substring(1);
				}
				if (action.endsWith("\"")) {
					action = action.substring(0, action.length() - 1);
				}
				try {
					action = StringUtil.decode(action);
				} catch (final Exception ex) {
					ex.printStackTrace();
					DebugScreen.log("getKeyMap", ex, "");
				}
			}
			actions[i] = action;
		}
		return new KeyMap(caption, actions);
	}

	/**
	 * Loads the keymaps from keyMapConfig.txt, or a single keymap from the
	 * string table when the 'mandatoryT9' flag is set.
	 */
	public final void loadKeyMaps() {
		// With mandatoryT9 set, one map comes from the string table and the file is not read.
		final boolean mandatoryT9 = getBoolean("mandatoryT9", false);
		if (!mandatoryT9) {
			// load keymapconfig from file
			if (keyMapConfig == null) {
				keyMapConfig = loadConfigFile("/GENERAL/keyMapConfig.txt");
			}
			// generate maps
			KeyMap.primaryMap = buildKeyMap("defaultLatin");
			KeyMap.secondaryMap = buildKeyMap("defaultLatinCapital");
			KeyMap.tertiaryMap = buildKeyMap("defaultNumeric");
			KeyMap.quaternaryMap = buildKeyMap("defaultNumbersOnly");
			// The file table is dropped after the four maps are built, so a later call reads the
			// file again.
			keyMapConfig = null;
		} else {
			// use a single keymap from the string table
			KeyMap.quinaryMap = new KeyMap(StringTable.get(StringTable.MSN_9));
			TextInputBase.markInitialized();
		}
		DebugScreen.logValue("KeyMaps loaded", 2);
	}

	/**
	 * Returns the title of the Configuration Manager
	 */
	public final String getTitle() {
		return "ConfigurationManager" + VersionController.getKey2();
	}

	/**
	 * Clears the stored configuration when a new version is detected.
	 */
	public final boolean tryReadFrom(DataInputStream in) {
		// Ignores the stream and empties all stored tables; writeTo recreates them empty, so the
		// saved record holds no settings.
		this.defaultConfig = null;
		this.communityConfigs = null;
		this.propertyCache = null;
		DebugScreen.logValue("New version detected - clearing RMS", 6);
		saveToRms();
		return true;
	}

	/**
	 * Returns the client version from appConfig.txt.
	 */
	public final String getClientVersion() {
		String value = null;
		String errVal = "VERSION#ERROR";
		String key = "clientVersion";

		// Loads only when the table is null; an empty table restored from RMS gives the error
		// value.
		if (defaultConfig == null) {
			loadDefaultConfig();
		}

		value = (String) defaultConfig.get(key);

		if (value == null || value.length() == 0) {
			value = errVal;
		}
		return value;
	}

	public static final String getEnabledCommunities() {
		// The default list applies when no source sets EnabledCommunities.
		return ConfigurationManager.getInstance().getString(
				"EnabledCommunities", "MSN,YAHOO,ICQ");
	}

	public static final String getModelName() {
		return "W910i";
	}

	public static final String getVendor() {
		return "Sony-Ericsson";
	}

	public static final String getMediaType() {
		return "video";
	}

	public static String getPhotosDir() {
		// The value is returned as the platform gives it and is null where the property is not
		// defined.
		return System.getProperty("fileconn.dir.photos");
	}

}
