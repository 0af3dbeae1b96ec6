/*
 * Loads key:value configuration from bundled resource files (a general file and one file per
 * community under /NAME/) and merges it with JAD application properties and with values from an
 * over-the-air update. Everything is persisted through RmsManager as a Storable. Each typed getter
 * goes through getValue or getCommunityValue, which check propertyCache first, then the JAD
 * property, then the parsed file table, then the caller's default, caching what they find.
 * loadConfigFile and readLine share static buffer and cursor fields, so two parses must not
 * overlap. The same tables drive presence status-pattern matching, keypad and QWERTY key maps, and
 * a periodic OTA refresh whose applied values override the cache.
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

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import ui.Main;

/**
 Configuration Manager - used to load and keep all configuration
 data from resource files, including general configuration data 
 and community specific configuration data.
 */
public final class ConfigManager implements Storable {

    /*-[ Defines ]---------------------------------------------------------*/
    /** Message sound file name */
    private static String messageSoundFileName;

    /** Error sound file name */
    private static String errorSoundFileName;

    /** Contact sound file name */
    private static String contactSoundFileName;

    /**
     * Audio MIME type, filled once by getMimeType and then returned without another lookup.
     */
    private static String mimeType;

    /*-[ Private Members ]-------------------------------------------------*/
    /** Holds the general configuration entries */
    private Hashtable generalConfig;

    /** Holds the values from RMS and JAD, for caching */
    private Hashtable propertyCache;

    /** Holds a hash of configuration entries for each community */
    private Hashtable communityConfigs = new Hashtable();

    /** Holds the keyMap configuration entries */
    private Hashtable keyMapConfig;

    /**
     * Filled lazily by getAlertVolumeNames with four localized community names.
     */
    private static String[] alertVolumeNames;

    /**
     * Number of ';'-terminated tokens parseStatusPattern takes from each pattern string, so every
     * pattern string must hold at least this many semicolons.
     */
    private static final int NUM_STATUS_PATTERN_FIELDS = 6;

    private static final Runtime RT = Runtime.getRuntime();

    /**
     * Characters of the resource currently being parsed, shared by loadConfigFile and readLine;
     * readLine sets it to null once it has returned the last line.
     */
    private static char[] configBuffer = null;

    /**
     * Count of valid characters in configBuffer, usually fewer than the array length; set to -1
     * when reading the resource fails.
     */
    private static int bufferLength;

    /**
     * Start of the line readLine is assembling; loadConfigFile resets it to 0 before each parse.
     */
    private static int lineBegin = 0;

    /**
     * Scan position of readLine, at or after lineBegin while a line is being read.
     */
    private static int lineEnd = 0;

    /**
     * Per-community cache of parsed status patterns, indexed by community index, each slot holding
     * the String[] arrays from parseStatusPattern and filled on first use. It is static, so
     * readIfPresent does not clear it.
     */
    private static Object[][] statusPatterns;

    /** Specialcharacter list*/
    private static     String[]        specialCharacterList;

    /*-[ Static Members ]--------------------------------------------------*/
    /** This class is a singleton. This is it's instance. */
    private static ConfigManager instance;

    /*-[ Construction ]----------------------------------------------------*/
    /**
     The constructor 
     */
    private ConfigManager() {
    }

    /*-[ Public Methods ]--------------------------------------------------*/
    /**
     Returns the Configuration Manager instance. If the instance
     doesn't yet exist, it is created also loaded from the RMS.
     */
    public static ConfigManager getInstance() {
        // The first call builds the singleton and restores its tables from RMS. Any load failure
        // is ignored, which leaves generalConfig and propertyCache null until ensureGeneralLoaded
        // fills them.
        if (instance == null) {
            instance = new ConfigManager();
            try {
                RmsManager.load(instance);
            } catch (Exception e4NoRms) {
            }
        }

        return instance;
    }

    public final void reset() {
    }

    /** 
     Returns the name of the community whose index is specified.
     */
    public static String getCommunityName(int communityIndex) {
        // Matches the index against the AppController2 constants in this order. -1 gives
        // "GENERAL", and any other unmatched index gives the empty string, so getCommunityPath
        // would return "//" for it.
        String name = "";
        if (communityIndex == AppController2.ocIndex) {
            name = "OC";
        } else if (communityIndex == AppController2.msnIndex) {
            name = "MSN";
        } else if (communityIndex == AppController2.yahooIndex) {
            name = "YAHOO";
        } else if (communityIndex == AppController2.icqIndex) {
            name = "ICQ";
        } else if (communityIndex == AppController2.aimIndex) {
            name = "AIM";
        } else if (communityIndex == -1) {
            name = "GENERAL";
        }
        return name;
    }

    /**
     * Reverse of getCommunityName over indices 0 to communityCount-1. Only the stored name is
     * lowercased, so the argument must already be lowercase: "msn" matches, while "MSN" returns
     * -1. The GENERAL index -1 is never returned as a match.
     */
    private static int getCommunityIndex(String name) {
        for (int i = 0; i < AppController2.communityCount; i++) {
			if (getCommunityName(i).toLowerCase().equals(name)) return i;
		}
		return -1;
	}

    /** 
     Returns the relative path for the communities configuration
     files, including slashes.
     */
    public static String getCommunityPath(int communityIndex) {
        // Example: index -1 gives "/GENERAL/", the folder that also holds appConfig.txt and the
        // key map files.
        String protocol = getCommunityName(communityIndex);

        StringBuffer buf = new StringBuffer();

        // /OC/
        buf.append("/").append(protocol).append("/");

        return buf.toString();
    }

    /**
     * Runs the whole OTA cycle: check whether it is due, download, normalise separators, parse,
     * apply. It then posts exactly one ActionTask, whose second argument is -1 when an update was
     * applied and 0 on every other path, including a failed download or an unchanged version.
     */
    public final void loadOtaConfig() {
        String url = getString("otaCfgUrl","");
        if (isOtaCheckDue()) {
            new StringBuffer().append("CFG UPDATE................. ").append(url).toString();
            byte[] downloadedContents = null;
            try{
                TransportThread.getInstance();
                // Download exceptions are swallowed, leaving downloadedContents null so the
                // no-update path is taken.
                downloadedContents = TransportThread.downloadBytes(url, -1, true);
            } catch (Exception e) {
                new StringBuffer().append("Exception while trying to get OTA configuration [").append(url).append("]").toString();
            }
            if (null != downloadedContents) {
                // Decoded with the platform default charset, unlike resource files, which
                // loadConfigFile reads as UTF-8.
                String downloadedConfig = new String(downloadedContents);
                boolean isApplied = false;
                if (downloadedConfig.length() > 0) {
                    // Normalising must come before parsing, because applyOtaUpdate and
                    // applyCommunityUpdate split each assignment at its first ':'.
                    downloadedConfig = replaceFirstSeparator(downloadedConfig);
                    Hashtable prop = parseOtaConfig(downloadedConfig);
                    if (null != prop && prop.size() > 0) {
                        // Removing the general entries and the version leaves only community-name
                        // keys in prop, which applyOtaUpdate then treats as community updates.
                        Vector generalEntry = (Vector)prop.remove("general");
                        String newVersion = (String)prop.remove("otaCfgUpdateVersion");
                        isApplied = applyOtaUpdate(generalEntry, prop, newVersion);
                    }
                }
                if (isApplied) {
                    UiAction.runAction(new ActionTask(-1, -1));
                } else {
                    UiAction.runAction(new ActionTask(-1, 0));
                }
            } else {
                UiAction.runAction(new ActionTask(-1, 0));
            }
        } else {
            UiAction.runAction(new ActionTask(-1, 0));
        }
    }

    public final boolean isOtaCheckDue() {
        boolean otaCheckDue = false;
        // Timestamps are System.currentTimeMillis values written by markUpdated. The default 0
        // makes the first check due as soon as a URL is configured.
        long lastTimeDownloaded = getLong("otaCfgUpdateTime", 0L);
        long checkPeriodInDays = getLong("otaCfgCheckRate", 5L);
        long nowTime = System.currentTimeMillis();
        // Example: the default 5-day rate is 5*24*60*60*1000 = 432,000,000 ms, so a download
        // stamped at time T becomes due once now exceeds T + 432,000,000.
        final boolean alreadyDueCondition = nowTime - (checkPeriodInDays * 24L * 60 * 60 * 1000) > lastTimeDownloaded;
        String url = getString("otaCfgUrl","");
        if (alreadyDueCondition) {
            // An empty or missing otaCfgUrl disables checking even after the period has passed.
            otaCheckDue = url != null && !url.equals("");
        }
        return otaCheckDue;
    }

    /**
     Reads and returns a hexa-decimal integer from the properties file.
     @param key            The key to the value.
     @param defaultValue The default value of the key.
     */
    public final int getHexInt(String key, String defaultValue) {
        // The default is given as a string so it can be written in hex; for example "ff" yields
        // 255. A stored value that is not valid hex makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getValue(key, defaultValue), 16);
    }

    public final int getInt(String key, int defaultValueInt) {
        // The default is turned into text so it goes through the same lookup as stored values,
        // then is parsed back. A non-numeric stored value throws NumberFormatException.
        String defaultValue = new StringBuffer().append(defaultValueInt).append("").toString();
        return Integer.parseInt(getValue(key, defaultValue));
    }

    public final boolean getBoolean(String key, boolean defaultValueBool) {
        String defaultValue =  new StringBuffer().append(defaultValueBool).append("").toString();
        // Only the exact lowercase string "true" counts as true; "TRUE" or "yes" give false.
        return getValue(key, defaultValue).equals("true");
    }

    public final String getString(String key, String defaultValue) {
        return getValue(key, defaultValue);
    }

    public final long getLong(String key, long defaultValueLong) {
        String defaultValue = new StringBuffer().append(defaultValueLong).append("").toString();
        return Long.parseLong(getValue(key, defaultValue));
    }

    /**
     Returns a String value from the properties file.
     @param key            The key to the value.
     @param defaultValue The default value of the key.
     */
    private String getValue(String key, String defaultValue) {
        String value;
        // Loading the general file on the first lookup makes sure propertyCache exists and
        // generalConfig is filled before either is read. A true result means the tables just
        // changed and are saved below.
        final boolean bFlushNeeded = ensureGeneralLoaded();
        value = (String)propertyCache.get(key);
        // An empty cached value counts as missing. loadProperties stores empty strings for keys
        // the JAD lacks, so those keys fall through to a fresh JAD lookup and then to the file
        // table.
        if (null == value || value.length() == 0) {
            value = ((MIDlet)Main.instance).getAppProperty(key);
        }
        // A non-null JAD value, even an empty one, is cached and returned. Because the cache is
        // checked first, values an OTA update wrote there take precedence over both the JAD and
        // the file.
        if (null != value) {
            propertyCache.put(key, value);
        } else {
            if (null != generalConfig) {
                value = (String)generalConfig.get(key);
            }
            if (null == value || value.length() == 0) {
                // Example: getInt("fullCanvasWidth", 0) with no JAD or file entry returns "0"
                // here, and that default is not cached.
                value = defaultValue;
            } else {
                propertyCache.put(key, value);
            }
        }
        // Saving after the first general load keeps the parsed file in RMS, so a later startup
        // restores it through readFrom instead of parsing it again. Save failures are ignored.
        if (bFlushNeeded) {
            try {
                RmsManager.save(this);
            } catch (Exception eInFlush) {
            }
        }
        return value;
    }

    public final boolean getCommunityBoolean(int communityIndex, String key, boolean defaultValueBool) {
        String defaultValue = new StringBuffer().append(defaultValueBool).append("").toString();
        return getCommunityValue(communityIndex, key, defaultValue).equals("true");
    }

    public final int getCommunityHexInt(int communityIndex, String key, String defaultValue) {
        return Integer.parseInt(getCommunityValue(communityIndex, key, defaultValue), 16);
    }

    public final int getCommunityInt(int communityIndex, String key, int defaultValueInt) {
        String defaultValue = new StringBuffer().append(defaultValueInt).append("").toString();
        return Integer.parseInt(getCommunityValue(communityIndex, key, defaultValue));
    }

    public final String getCommunityString(int communityIndex, String key, String defaultValue) {
        return getCommunityValue(communityIndex, key, defaultValue);
    }

    /**
     Returns a value from the properties file.
     @param communityIndex  The index of the community to get the value from.
     @param key              The key to the value.
     @param defaultValue   The default value of the key.
     */
    private String getCommunityValue(int communityIndex, String key, String defaultValue) {
        String value = null;

        // Check if the community configurations are already loaded. If not, load'em.
        Integer communityIndexObj = new Integer(communityIndex);
        // Community files load lazily. The first lookup for an index reads /NAME/config.txt,
        // caches the JAD values for its keys under community keys and saves to RMS; tables
        // restored by readFrom skip this step.
        Hashtable communityTab = (Hashtable)communityConfigs.get(communityIndexObj);
        if (communityTab == null) {
            communityTab = loadConfigFile(
                    getCommunityPath(communityIndex) + "config.txt");
            communityConfigs.put(new Integer(communityIndex), communityTab);
            loadProperties(communityTab, communityIndex);
            try {
                RmsManager.save(this);
            } catch (Exception eInFlush) {
            }
        }

        // Same order as getValue, except that the cache and JAD are keyed with communityKey while
        // the file table uses the plain key.
        value = (String)propertyCache.get(communityKey(key, communityIndex));
        // An empty cached value is replaced by whatever the JAD returns for the community key. If
        // that is null, the file table and then the default are tried.
        if (null == value || value.length() == 0) {
            String communityKey = communityKey(key, communityIndex);
            value = ((MIDlet)Main.instance).getAppProperty(communityKey);
            if (null != value) {
                propertyCache.put(communityKey, value);
            }
        }
        if (null == value) {
            value = (String)communityTab.get(key);
            if (null == value || value.length() == 0) {
                value = defaultValue;
            } else {
                propertyCache.put(communityKey(key, communityIndex), value);
            }
        }
        return value;
    }

    /**
     * Returns the next non-comment, non-blank line of configBuffer starting at lineEnd, or null at
     * the end, when it also drops the buffer. A line ends at '\n' or at the buffer's last
     * character, and a line starting with '#' is skipped.
     */
    private static String readLine() {
        char c;
        int size;
        RT.freeMemory();
        while (lineEnd < bufferLength) {
            c = configBuffer[lineEnd];
            if (c == '\n' || lineEnd == bufferLength - 1) {
                if (configBuffer[lineBegin] != '#') {
                    // lineEnd-lineBegin-1 is the line length without the '\n' and the character
                    // before it, so lines are expected to end in CRLF. A value of 0 means a bare
                    // "\r\n", and that line is skipped.
                    if (lineEnd - lineBegin - 1 != 0) {
                        if (lineEnd == bufferLength - 1) {
                            // The final line has no terminator to drop, so its length runs to the
                            // buffer end and trailing '\n' and '\r' are trimmed. Example:
                            // "a:1\r\nb:2" (8 chars) gives "a:1" at lineEnd 4 (size 4-0-1=3), then
                            // "b:2" at lineEnd 7 (size 8-5=3).
                            size = bufferLength - lineBegin;
                            while (size > 0 && (configBuffer[lineBegin + size - 1] == '\n' || configBuffer[lineBegin + size - 1] == '\r')) {
                                size--;
                            }
                        } else {
                            size = lineEnd - lineBegin - 1;
                        }
                        String line = new String(configBuffer, lineBegin, size);
                        // Both cursors move past the terminator so the next call resumes on the
                        // following line.
                        lineBegin = ++lineEnd;
                        return line;
                    }
                    lineBegin = ++lineEnd;
                } else {
                    // skip comment lines
                    lineBegin = lineEnd + 1;
                }
            }
            lineEnd++;
        }
        // Dropping the buffer here releases the resource text once every line has been returned.
        configBuffer = null;
        return null;
    }

    /**
     * On each line the first separator decides: if '=' comes before any ':', that '=' becomes ':'
     * and later characters are left alone. Example: "msn.x=a:b" becomes "msn.x:a:b", while
     * "msn.x:a=b" is unchanged.
     */
    private static String replaceFirstSeparator(String text) {
        StringBuffer buf = new StringBuffer(text);
        boolean pending = true;
        for (int i = 0; i < buf.length(); i++) {
            char c = buf.charAt(i);
            // Any line break rearms the check, so CR, LF and CRLF endings all start a new line
            // here.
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
     * Expects the first non-empty line to be an integer version and each later line to be
     * "<community>.<name>:<value>". Fewer than two non-empty lines yields null.
     */
    private Hashtable parseOtaConfig(String fileContents) {
        Vector lines = new Vector();
        String currentString = "";
        for (int i=0;i<fileContents.length();i++) {
            if (fileContents.charAt(i) == '\n' || fileContents.charAt(i) == '\r') {
                if (currentString.length() != 0) lines.addElement(currentString);
                currentString = "";
            } else {
                currentString = new StringBuffer().append(currentString).append(fileContents.charAt(i)).toString();
            }
        }
        if (currentString.length() != 0) lines.addElement(currentString);
        if (lines.size() > 1) {
            String newVersion = (String)lines.elementAt(0);
            // The version is compared with the stored otaCfgUpdateVersion, which is -1 when
            // absent. An unparsable first line also becomes -1, so with no stored version it never
            // counts as newer.
            int currentVersion = ConfigManager.getInstance().getInt("otaCfgUpdateVersion", -1);
            int newVersionInt = -1;
            try{
                newVersionInt = Integer.parseInt(newVersion);
            } catch (Exception e) {
                newVersionInt = -1;
            }
            if (newVersionInt > currentVersion) { // Version increased: update needed
                Hashtable changedConfig = new Hashtable();
                // Example: lines "7", "MSN.foo:bar" and "general.otaCfgCheckRate:3" give
                // {otaCfgUpdateVersion="7", msn=[foo:bar], general=[otaCfgCheckRate:3]}. The
                // prefix before the first '.' is trimmed and lowercased; the rest is kept after
                // trimming.
                changedConfig.put("otaCfgUpdateVersion", new StringBuffer().append(newVersionInt).append("").toString());
                for (int i=1; i < lines.size(); i++) {
                    String currLine = (String)lines.elementAt(i);
                    int dotIndex = currLine.indexOf('.');
                    String protocol = currLine.substring(0,dotIndex).trim().toLowerCase();
                    String assignment = currLine.substring(dotIndex + 1, currLine.length()).trim();
                    Vector assignments;
                    if (changedConfig.get(protocol) == null) {
                        assignments = new Vector();
                        changedConfig.put(protocol, assignments);
                    }
                    assignments = (Vector)changedConfig.get(protocol);
                    assignments.addElement(assignment);
                }
                return changedConfig;
            } else {
                if (newVersionInt == currentVersion) { // versions identical: do not reload
                    // A repeated identical version still restamps otaCfgUpdateTime, which
                    // postpones the next check by a full period. The caller then receives null and
                    // applies nothing.
                    markUpdated(new StringBuffer().append(newVersionInt).append("").toString()); // save time of update anyway
                }
                return null;
            }
        }
        return null;
    }

    /**
     Loads the configuration file specified into a new table.
     @param fileName    The name of the configuration file.
     @return the loaded table, or null if the resource could not be read.
     */
    private static Hashtable loadConfigFile(String fileName) {
        // Reads the whole resource into configBuffer as UTF-8, then splits each line at its first
        // ':' into a trimmed key and value. Any read failure, including a missing resource, makes
        // it return null.
        Hashtable configTable;
        String line;
        InputStream is = null;
        InputStreamReader isr = null;
        try {
            try {
                is = ConfigManager.class.getResourceAsStream(fileName);

                // available() counts bytes and is only an estimate, so 1024 extra chars of
                // headroom are added, and the loop below doubles the array whenever it fills.
                configBuffer = new char[is.available() + 1024];

                isr = new InputStreamReader(is, "UTF-8");

                int nCharsRead = 0;
                bufferLength = 0;

                // Example: available() of 100 gives a 1124-char buffer. If 1124 chars are read, it
                // grows to 2248 and reading continues at index 1124.
                while ((nCharsRead = isr.read(configBuffer, bufferLength, configBuffer.length - bufferLength)) > 0) {
                    bufferLength += nCharsRead;
                    if (bufferLength >= configBuffer.length) {
                        char[] grown = new char[configBuffer.length * 2];
                        System.arraycopy(configBuffer, 0, grown, 0, bufferLength);
                        configBuffer = grown;
                    }
                }

            } catch (IOException ioe) {
                configBuffer = null;
                bufferLength = -1;
                // Rethrown as IOException so the outer catch turns it into a null result, after
                // the finally block has closed both streams.
                throw new IOException("could not read the resource [" + fileName + "]");
            } finally {
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (Exception isrFailedCloseIsNotUsed) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception isFailedClose) {
                    }
                }
            }
        } catch (Exception notUsed) {
            return null;
        }
        configTable = new Hashtable();
        // The line cursors are static, so they are reset for this buffer. Another parse started
        // before this loop ends would disturb both cursors and the buffer.
        lineBegin = 0;
        lineEnd = 0;
        int colon;
        String key, value;
        while ((line = ConfigManager.readLine()) != null) {
            colon = line.indexOf(':');
            key = line.substring(0, colon).trim();
            // Only the first ':' splits, so values may contain colons: "a: b:c" gives key "a" and
            // value "b:c". A later duplicate key overwrites the earlier one.
            value = line.substring(colon + 1, line.length()).trim();

            // store the entry.
            configTable.put(key, value);
        }
        return configTable;
    }

    /**
     * Caches all the values of keys from the configuration files from the JAD
     * 
     * @param config
     *            the configuration hashtable from the .txt file
     * @param communityIndex
     *            -1 for general apptProperties, otherwise community
     */
    private void loadProperties(final Hashtable config, final int communityIndex) {
        // Creates the cache on first use, then snapshots the JAD value for every key in the file
        // table. Absent JAD values are stored as empty strings, which getValue and
        // getCommunityValue treat as missing.
        if (null == propertyCache) {
            propertyCache = new Hashtable();
        }
        String property, key;
        Enumeration en = config.keys();
        while (en.hasMoreElements()) {
            property = (String)en.nextElement();

            // check if it's a general or community config property
            if (communityIndex == -1) {
                key = property;
            } else {
                key = communityKey(property, communityIndex);
            }
            String value = ((MIDlet)Main.instance).getAppProperty(key);
            if (null == value) {
                value = "";
            }
            propertyCache.put(key, value);
        }
    }

    /**
     * Generates the appProperty key for a community
     * 
     * @param property the property name
     * @param communityIndex the community index
     * @return the community specific key
     */
    private static String communityKey(final String property, final int communityIndex) {
        // Example: property "numOfStatusPatterns" for the MSN index gives
        // "community_numOfStatusPatterns_MSN"; an index with no name leaves only the trailing "_".
        return new StringBuffer()
        .append("community_")
        .append(property).append("_")
        .append(getCommunityName(communityIndex)).toString();
    }

    private boolean ensureGeneralLoaded() {
        // An empty table counts as not loaded, so a general table restored empty from RMS is
        // parsed again. Returns true only when the file was just parsed, which tells getValue to
        // save.
        if (null != generalConfig && generalConfig.size() != 0) {
            return false;
        }
        generalConfig = loadConfigFile("/GENERAL/appConfig.txt");
        loadProperties(generalConfig, -1);
        return true;
    }

    /**
     Parses the status pattern string into an array of flags.
     @param inputString
     The status pattern string returned from the resource file.
     @return
     An array of flags representing the specified status pattern.
     */
    private static String[] parseStatusPattern(String inputString) {
        // Takes exactly six ';'-terminated tokens, left untrimmed except for the "null" test. The
        // literal "null" becomes a Java null, which status matching treats as a wildcard. Example:
        // "3;T;null;;away;x;" gives {"3","T",null,"","away","x"}. With fewer than six semicolons,
        // indexOf returns -1 and substring throws.
        int startPos = 0;
        int endPos;

        String[] result = new String[NUM_STATUS_PATTERN_FIELDS];

        String token;
        for (int i = 0; i < NUM_STATUS_PATTERN_FIELDS; i++) {
            endPos = inputString.indexOf(";", startPos);
            token = inputString.substring(startPos, endPos);
            if (token.trim().equals("null")) {
                result[i] = null;
            } else {
                result[i] = token;
            }
            startPos = endPos + 1;
        }
        return result;
    }

    /**
     Gets the array of status pattern flag arrays for the specified
     community. If the array is not yet in cache, it is loaded.
     @return
     An array of status pattern flag arrays for the specified
     community.
     */
    public final Object[] getStatusPatterns(int communityIndex) {
        // The outer array is sized once from communityCount and shared by all callers.
        if (null == statusPatterns) {
            statusPatterns = new Object[AppController2.communityCount][];
        }
        if (statusPatterns[communityIndex] == null) {
            // Patterns come from the community keys statusPatterns0 to statusPatterns<n-1>, with n
            // taken from numOfStatusPatterns (default 1). A missing key gives "", which holds no
            // semicolon to split on.
            int numOfPatterns = getCommunityInt(communityIndex, "numOfStatusPatterns", 1);
            statusPatterns[communityIndex] = new Object[numOfPatterns];
            String key = "statusPatterns";
            for (int i = 0; i < numOfPatterns; i++) {
                String patternKey = key + i;
                String inputString = getCommunityString(communityIndex, patternKey, "");
                statusPatterns[communityIndex][i] = parseStatusPattern(inputString);
            }
        }
        return statusPatterns[communityIndex];
    }

    /**
     Returns the status id based on the fields returned by the
     server.
     @param presenceArray
     presence array returned by the server.
     @param communityIndex
     @return
     The status index.
     */
    public final int getStatusIndex(String[] presenceArray, int communityIndex) {
        // Starts at 2, or at 1 when the presence says "T" with a non-null second field. A matching
        // pattern then replaces it with that pattern's id, so the result is a status id rather
        // than an array position.
        int result = 2;

        boolean notextstatus = getCommunityBoolean(communityIndex, "noPresenceStatusText", false);

        if (presenceArray != null && presenceArray.length >= 2 && presenceArray[0] != null && presenceArray[0].equals("T") && presenceArray[1] != null) {
            result = 1;
        }

        // get status pattern objects 
        Object[] statusPatterns = getStatusPatterns(communityIndex);
        String[] curpatt;
        // Every pattern is tested without breaking, so when several match, the last one wins.
        // Field 1 must equal presence[0] and field 2 presence[1], with null fields matching
        // anything. Field 3, when set and text matching is on, must equal presence[2]. Example:
        // pattern {"4","T","away","",...} against {"T","away"} gives 4.
        for (int i = 0; i < statusPatterns.length; i++) {
            // consider each status pattern separately
            curpatt = (String[])statusPatterns[i];

            // Check if all the fixed fields match.
            if ((curpatt[2] == null || curpatt[2].equals(presenceArray[1])) && (curpatt[1] == null || curpatt[1].equals(presenceArray[0]))) {
                // 4th field in pattern - fixed text part
                if (notextstatus || curpatt[3] == null || curpatt[3].length() == 0) {
                    // get matches
                    result = Integer.parseInt(curpatt[0]);
                } else {
                    // matches with full text check
                    if (presenceArray.length > 2 && curpatt[3].equals(presenceArray[2])) {
                        result = Integer.parseInt(curpatt[0]);
                    }
                }
            }
        }
        return result;
    }

    /**
     Return the id of the status at the given index for the specified
     community.
     @return
     The id of the status at the given index.
     */
    public static int getStatusId(int communityId, int index) {
        // Returns field 0 of the pattern at that array position, parsed as an int. A position of
        // numOfStatusPatterns or beyond throws ArrayIndexOutOfBoundsException.
        String[] patternsPattern = (String[])ConfigManager.getInstance().getStatusPatterns(communityId)[index];
        String result = patternsPattern[0];
        return Integer.parseInt(result);
    }

    /**
     * Finds index of the status in status patterns
     * @param statusId statusId
     * @return index of the status patterns or 0 if not found
     */
    public static int getStatusIndexOf(final int communityId, final int statusId) {
        // Returns the position of the first pattern whose id text equals statusId. 0 also means
        // not found, so a miss cannot be told apart from a match at position 0.
        final Object[] statusPatterns = ConfigManager.getInstance().getStatusPatterns(communityId);
        int idx = 0;
        final String sid = String.valueOf(statusId);
        for (int i = 0; i<statusPatterns.length; i++) {
            if (sid.equals(((String[])statusPatterns[i])[0])) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     Returns the status with the id specified for the community
     specified.
     @param statusId
     The status id.
     @param communityId
     The community id.
     @return
     The fixed fields of the matching status pattern, or null.
     */
    public final String[] getStatusEntry(int statusId, int communityId) {
        // When several patterns share the id, fields 1 to 3 of the last one are returned; the
        // result is null when none matches.
        String[] result = null; //default

        Object[] statusPatterns = getStatusPatterns(communityId);
        for (int i = 0; i < statusPatterns.length; i++) {
            // consider each status pattern separately
            String[] curpatt = (String[])statusPatterns[i];
            // get matches
            if (Integer.parseInt(curpatt[0]) == statusId) {
                result = new String[3];
                result[0] = curpatt[1];
                result[1] = curpatt[2];
                result[2] = curpatt[3];
            }
        }
        return result;
    }

    /**
     This function is used to get a certain status image using the 
     status id. 
     @param communityId
     The community id
     @param statusId
     The status id
     @param useAlternateIcon
     Whether the alternate icon is wanted.
     @return
     Image name.
     */
    public final String getStatusImage(int communityId, int statusId, boolean useAlternateIcon) {
        // Uses the first pattern with that id, whose field 4 is the image base name. For example,
        // "online" gives "online_01.png", or "online_02.png" for the alternate icon.
        Object[] statusPatterns = ConfigManager.getInstance().getStatusPatterns(communityId);

        String[] result = null; //default
        String[] curpatt;
        String patternid;
        int i = 0;
        // search for pattern id 
        patternid = String.valueOf(statusId);
        for (i = 0; i < statusPatterns.length; i++) {//loop on community patterns
            curpatt = (String[])statusPatterns[i];
            if (patternid.equals(curpatt[0])) {
                result = curpatt;
                break;
            }
        }
        final String imageFileName = result[4];

        if (useAlternateIcon) {
            return imageFileName + "_02.png";
        }
        return imageFileName + "_01.png";
    }

    public static String getClientTypeIcon(int communityId, int clientType) {
        // Types 1, 3 and 4 share the mobile icon and 2 is the PC icon. Type 5 and any unknown type
        // give null, so callers must handle having no icon.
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
                new StringBuffer().append("ERROR! can't find clientType [").append(clientType).append("] for community ").append(communityId).toString();
                break;
        }
        return null;
    }

    public static String[] getAlertVolumeNames() {
        if (alertVolumeNames == null) { 
            // Fixed at four entries in the order OC, MSN, YAHOO, ICQ; AIM has no entry.
            alertVolumeNames = new String[4];
            alertVolumeNames[0] = Strings.getString(Strings.OC_NAME);
            alertVolumeNames[1] = Strings.getString(Strings.MSN_NAME);
            alertVolumeNames[2] = Strings.getString(Strings.YAHOO_NAME);
            alertVolumeNames[3] = Strings.getString(Strings.ICQ_NAME);
        }
        return alertVolumeNames;
    }

    /**
     Get the contact online file name
     */
    public final String getContactSoundFile() {
        // Resolved through getValue once and kept in a static field, so later changes to
        // contactOLFileName are not picked up while the field is set.
        if (contactSoundFileName == null) {
            contactSoundFileName = getValue("contactOLFileName", "contact.mid");            
        }
        return contactSoundFileName;
    }

    /**
     Get the message sound file name
     */
    public final String getMessageSoundFile() {
        // Same one-time static caching as getContactSoundFile.
        if (messageSoundFileName == null) {
            messageSoundFileName = getValue("msgSoundFileName", "msg.mid");
        }
        return messageSoundFileName;
    }

    // Get the mime
    public final String getMimeType() {
        if (mimeType == null) {
            mimeType = getValue("mimeType", "audio/midi");
        }
        return mimeType;
    }

    /*-[ Interface Methods ]----------------------------------------------*/
    /**
     Returns the name of the stored component.
     @return the name of the stored component.
     */
    public final String getName() {
        return "Configuration_Manager_";
    }

    private static void readTable(Hashtable table, DataInputStream dis) throws IOException {
        // Format shared with writeTable: an int count followed by that many UTF key and value
        // pairs. The target is cleared first, so stale entries do not survive a restore.
        int size = dis.readInt();
        table.clear();
        for (int i = 0; i < size; i++) {
            table.put(dis.readUTF(), dis.readUTF());
        }
    }

    private static void writeTable(Hashtable table, DataOutputStream dos) throws IOException {
        // Values are cast to String, so only String-to-String tables can be written. Exceptions
        // inside the loop are caught, letting the caller go on to write the later tables.
        dos.writeInt(table.size());
        try {
            Enumeration keys = table.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                dos.writeUTF(key);
                dos.writeUTF((String)table.get(key));
            }
        } catch (Exception eTable) {
        }
    }

    /**
     Reads the relevant data from RMS to the given input stream.
     @param dis
     The data input stream to read from.
     */
    public final void readFrom(DataInputStream dis) throws IOException {
        if (generalConfig == null) generalConfig = new Hashtable();
        if (propertyCache == null) propertyCache = new Hashtable();
        if (communityConfigs == null) communityConfigs = new Hashtable();

        // Read order must mirror writeTo: the general table, the property cache, then a count of
        // community tables, each preceded by its index.
        readTable(generalConfig, dis);
        readTable(propertyCache, dis);

        int tableCount = dis.readInt();
        for (int i = 0; i < tableCount; i++) {
            int index = dis.readInt();
            Hashtable table = new Hashtable();
            readTable(table, dis);
            communityConfigs.put(new Integer(index), table);
        }
    }

    /**
     Writes the relevant data to RMS to the given input stream.
     @param dos
     The data output stream to write to.
     */
    public final void writeTo(DataOutputStream dos) throws IOException {
        if (generalConfig == null) generalConfig = new Hashtable();
        if (propertyCache == null) propertyCache = new Hashtable();
        if (communityConfigs == null) communityConfigs = new Hashtable();
        writeTable(generalConfig, dos);
        writeTable(propertyCache, dos);

        // Only indices 0 to communityCount-1 are written, each followed by its table, matching
        // what readFrom rebuilds under Integer keys.
        dos.writeInt(communityConfigs.size());
        for (int i = 0; i < AppController2.communityCount; i++) {
            Hashtable table = (Hashtable)communityConfigs.get(new Integer(i));
            if (table != null) {
                dos.writeInt(i);
                writeTable(table, dos);
            }
        }
    }

    public final String getDescription() {
        return "ConfigurationManager" + VersionInfo.getVersionTag();
    }

    /**
     * Ignores the stream, drops all three tables and asks RmsManager to save this object; writeTo
     * recreates empty tables for the null fields. The next getValue parses the general file again.
     * It always returns true.
     */
    public final boolean readIfPresent(DataInputStream dis) {
        generalConfig = null;
        communityConfigs = null;
        propertyCache = null;
        try {
            RmsManager.save(this);
        } catch (Exception eOnDelete) {
        }
        return true;
    }

    /**
     * Each general entry is "name:value", split at the first ':'. It is applied only when
     * getString already finds a value for the name and that value differs, by writing the new
     * value into propertyCache, where it overrides JAD and file values. Unknown names are ignored.
     */
    private boolean applyOtaUpdate(Vector generalUpdate, Hashtable communitiesUpdate, String newVersion) {
        boolean updated = false;
        int i,k;
        for (i=0;generalUpdate != null && i < generalUpdate.size();i++) {
            String val =  (String)generalUpdate.elementAt(i);
            int equalsPos = val.indexOf(':');
            String paramName = val.substring(0,equalsPos);
            String paramValue = val.substring(equalsPos + 1);
            String updateMsg = "";
            k=-1;
            if (paramName.toLowerCase().indexOf("community") != -1) {
                if ((k=(paramName.toLowerCase().indexOf("active")))!= -1) {
                    String communityName = paramName.substring("community".length(),k-1);
                    updateMsg = new StringBuffer().append(updateMsg).append("".equals(updateMsg)?communityName.toUpperCase():
                    new StringBuffer().append(",").append(communityName.toUpperCase()).toString()).toString();
                    k=paramValue.toLowerCase().indexOf("true");
                }
            }
            String oldVal = getString(paramName,null);
            if (oldVal != null) {
                if (oldVal.equals(paramValue)) {
                    //nothing changed ...
                } else {
                    //something to update ...
                    updated = true;
                    propertyCache.remove(paramName);
                    propertyCache.put(paramName,paramValue);
                }
            }
        }
        // Community entries are keyed by lowercase community name; names that getCommunityIndex
        // cannot map to an index are skipped.
        for (i=0;communitiesUpdate != null && i < communitiesUpdate.size();i++) {
            Enumeration protocols=communitiesUpdate.keys();
            while (protocols.hasMoreElements()) {
                String currProt = (String)protocols.nextElement();
                Vector vals = (Vector)communitiesUpdate.get(currProt);
                int protIndex;
                if ((protIndex = getCommunityIndex(currProt)) != -1) {
                    updated |= applyCommunityUpdate(protIndex, vals);
                }
            }
        }
        // Only a real change records the version and time. An OTA file whose values all equal the
        // current ones leaves otaCfgUpdateTime untouched, so the check stays due.
        if (updated) {
            markUpdated(newVersion);
        }
        return updated;
    }

    /**
     * Stamps otaCfgUpdateTime with the current millisecond time, which restarts the isOtaCheckDue
     * period, records the version and saves to RMS so both survive a restart.
     */
    private void markUpdated(String newVersion) {
        new StringBuffer().append("updateRMSdueToOTA ").append(newVersion).append(" CFG").toString();
        propertyCache.remove("otaCfgUpdateTime");
        String newUpdateVal = new StringBuffer().append(System.currentTimeMillis()).append("").toString();
        propertyCache.put("otaCfgUpdateTime",newUpdateVal);
        propertyCache.remove("otaCfgUpdateVersion");
        propertyCache.put("otaCfgUpdateVersion", newVersion);
        try {
            RmsManager.save(this);
        } catch (Exception eInFlush) {
        }
    }

    private boolean applyCommunityUpdate(int protIndex, Vector vals) {
        boolean updated = false;
        for (int k=0;vals != null && k < vals.size();k++) {
            String val =  (String)vals.elementAt(k);
            int equalsPos = val.indexOf(':');
            String paramName = val.substring(0,equalsPos);
            String paramValue = val.substring(equalsPos + 1);
            // Unlike the general pass, any known parameter counts as an update even when its value
            // is unchanged. The new value goes into the cache under the community key.
            String oldVal = getCommunityString(protIndex,paramName,null);
            if (oldVal != null) {
                updated = true;
                propertyCache.remove(communityKey(paramName, protIndex));
                propertyCache.put(communityKey(paramName, protIndex), paramValue);
            }
        }
        return updated;
    }

    public final void initKeyMap() {
        // LOWER and UPPER start as label-only maps. When T9 is mandatory, or TextUtil reports
        // support for the language or a locale, no key map file is read and TextInputScreen is
        // marked initialized at once.
        KeyMap.LOWER = KeyMap.UPPER = 
            new KeyMap(
                    Strings.getString(Strings.UPPER_LABEL));
        if (getBoolean("mandatoryT9", false) || 
            TextUtil.isSupported(TextUtil.language) || TextUtil.hasLocale()) {
            TextInputScreen.markInitialized();
            return;
        }
        // load keymap if no locale
        StringBuffer keymapName = new StringBuffer("keyMapConfig.txt");
        String localeSuffix;
        if (TextUtil.language == null) {
            localeSuffix = "";
        } else {
            localeSuffix = "_" + TextUtil.getLocaleSuffix();
            TextUtil.currentLocale = TextUtil.getLocaleSuffix();
        }
        // The suffix is inserted before ".txt" at index 12, so a suffix of "_de" gives
        // "keyMapConfig_de.txt". With no language, the plain name is tried first.
        keymapName.insert("keyMapConfig.txt".indexOf('.'), localeSuffix);
        keyMapConfig = loadKeyMap(keymapName.toString());
        // Fallbacks are the plain language code, then the unsuffixed file, each time setting
        // TextUtil.currentLocale to match, with the last using defaultLang ("en" by default). This
        // works because loadKeyMap only reads a file while keyMapConfig is still null.
        if (keyMapConfig == null) {
            String fallbackSuffix = "_" + TextUtil.languageCode(TextUtil.language);
            TextUtil.currentLocale = TextUtil.languageCode(TextUtil.language);
            keymapName = new StringBuffer("keyMapConfig.txt");
            keymapName.insert("keyMapConfig.txt".indexOf('.'), fallbackSuffix);
            keyMapConfig = loadKeyMap(keymapName.toString());
            if (keyMapConfig == null) {
                keyMapConfig = loadKeyMap("keyMapConfig.txt");
                TextUtil.currentLocale = getInstance().getString("defaultLang", "en");
            }
        }

        KeyMap.DEFAULT = loadKeyboard("defaultLatin");

        KeyMap.ALPHA = loadKeyboard("defaultLatinCapital");

        KeyMap.NUMERIC = loadKeyboard("defaultNumeric");

        KeyMap.SYMBOLS = loadKeyboard("defaultNumbersOnly");

        // EXTRA and ACCENTED reuse the DEFAULT and ALPHA objects rather than separate copies.
        KeyMap.EXTRA = KeyMap.DEFAULT;	// same as DEFAULT
        KeyMap.ACCENTED = KeyMap.ALPHA;	// same as ALPHA

        
        // With QWERTY on, LOWER is replaced by the QWERTY layout, which is also exposed as ALT.
        if (ConfigManager.isQwertyEnabled()) {
            KeyMap.ALT = KeyMap.LOWER = loadKeyboard("defaultQwertyLatin");
            KeyMap.SPECIAL = loadKeyboard("defaultQwertyNumbersOnly");
        }
        // Clearing the table releases it and lets the next initKeyMap call read a file again
        // through loadKeyMap.
        keyMapConfig = null;
    }

    private Hashtable loadKeyMap(final String language) {
        // Reads from the GENERAL folder only while no table is held, so keyMapConfig must be null
        // before a different file can be loaded.
        if (keyMapConfig == null){ 
			keyMapConfig = loadConfigFile(getCommunityPath(-1) + language);
        }
        return keyMapConfig;
    }

    private KeyMap loadKeyboard(final String keyboardName) {
        // The label comes from "<keyboard>Label" and is passed through TextUtil.decodeText; "XXX"
        // marks a missing label.
        String keyLabel = (String)keyMapConfig.get(keyboardName + "Label");
        if (keyLabel == null) {
            keyLabel = "XXX";
        } else {
            keyLabel = TextUtil.decodeText(keyLabel);
        }
        final String[] chars = loadKeyButtons(keyboardName);
        return new KeyMap(keyLabel, chars);
    }

    public static boolean isQwertyEnabled() {
        return ConfigManager.getInstance().getBoolean("isQwertyEnable", false);
    }

    private String[] loadKeyButtons(final String keyLabel) {
        // 11 keys unless a QWERTY keyboard is loaded
        final int length;
        int firstCharIdx = 0;
        // QWERTY layouts read KeyMap.NUM_CHARS entries numbered from Button32; every other layout
        // reads 11 keypad entries, Button0 to Button10. Example: key 0 of "defaultNumeric" is
        // "defaultNumericButton0", and key 0 of "defaultQwertyLatin" is
        // "defaultQwertyLatinButton32".
        if (isQwertyEnabled() && 
            ("defaultQwertyLatin".equals(keyLabel) ||
            "defaultQwertyNumbersOnly".equals(keyLabel)
            )) {
            length = KeyMap.NUM_CHARS;
            firstCharIdx = 32;
        } else {
            length = 11;
        }
        final String[] chars = new String[length];
        for (int i = 0; i < length; i++) {
            String keyChars = (String)keyMapConfig.get(keyLabel + "Button" + (i + firstCharIdx));
            if (null == keyChars) {
                // Missing buttons become empty strings, keeping the array at its fixed length.
                keyChars = "";
            } else {
                // One double quote is stripped from each end independently, so a quoted value
                // keeps the spaces that loadConfigFile's trim would otherwise remove. If decoding
                // fails, the undecoded text is kept.
                if (keyChars.startsWith("\"")) {
                    keyChars = keyChars.substring(1);
                }
                if (keyChars.endsWith("\"")) {
                    keyChars = keyChars.substring(0, keyChars.length() - 1);
                }
                try {
                    keyChars = TextUtil.decodeText(keyChars);
                } catch (Exception fatal) {
                    fatal.printStackTrace();
                }
            }
            chars[i] = keyChars;
        }
        return chars;
    }

    public final String[] getSpecialCharacters() {
        if (specialCharacterList == null) {
            String list = getString("specialCharacters", "");
            // The comma-separated list is parsed once and kept statically. TextUtil.tokenAt is
            // called with 1-based positions, so i+1 selects the i-th token.
            final int size = TextUtil.countTokens(list, ',');
            specialCharacterList = new String[size];
            for (int i = 0; i < size; i++) {
                specialCharacterList[i] = TextUtil.tokenAt(list, ',', i + 1);
            }
        }
        return specialCharacterList;
    }

    public final String getErrorSoundFile() {
        if (errorSoundFileName == null) {
            // Same one-time static caching as the other sound file names.
            errorSoundFileName = getString("errorSoundFileName", "error.mid");            
        }
        return errorSoundFileName;
    }

    public final String getClientVersion() {
        String sVersion = "VERSION#ERROR";
        // Reads clientVersion straight from the general file table, bypassing the cache and the
        // JAD, so neither a JAD entry nor an OTA update changes it. "VERSION#ERROR" is returned
        // when the key is absent or empty.
        if (generalConfig == null) {
            ensureGeneralLoaded();
        }
        String value = (String)generalConfig.get("clientVersion");
        if (value == null || value.length() == 0) {
            value = sVersion;
        }
        return value;
    }

    public static final int getFullCanvasWidth() {
        // A configured non-zero width wins. 0, the default, means measuring a BlankCanvas in
        // full-screen mode, and a new canvas is created on every call that measures, since nothing
        // is cached.
        int iWidth = getInstance().getInt("fullCanvasWidth", 0);
        if (0 == iWidth) {
            final Canvas testC = new BlankCanvas();
            testC.setFullScreenMode(true);
            iWidth = testC.getWidth();
        }
        return iWidth;
    }

    public static final int getFullCanvasHeight() {
        // Same rule as getFullCanvasWidth, applied to the height.
        int iHeight = getInstance().getInt("fullCanvasHeight", 0);
        if (0 == iHeight) {
            final Canvas testC = new BlankCanvas();
            testC.setFullScreenMode(true);
            iHeight = testC.getHeight();
        }
        return iHeight;
    }
    public static final String getEnabledCommunities() {
        return getInstance().getString("EnabledCommunities", "");
    }
    public static int getEnabledCommunityCount() {
        // The count is the number of comma-separated tokens TextUtil.countTokens finds, with the
        // empty default meaning no enabled community.
        return TextUtil.countTokens(getEnabledCommunities(), ',');
    }
    public static final String getSelectionCommunities() {
        // The default lists four communities, leaving out AIM.
        return getInstance().getString("selectionScreenCommunities", "OC,MSN,YAHOO,ICQ");
    }
    public static int getSelectionCommunityCount() {
        return TextUtil.countTokens(getSelectionCommunities(), ',');
    }
    
    public static final boolean isFlushEnabled() {
        return getInstance().getBoolean("enableFlush", false);
    }

}
