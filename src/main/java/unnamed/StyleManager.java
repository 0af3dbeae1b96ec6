/*
 * Holds the application's look as static state. initStyles fills layout sizes, fonts, colors and
 * row 0 of the color table for the fixed 240x320 screen. reloadStyles, run once community profiles
 * are loaded, rebuilds one color row and one skin path per community while keeping row 0 and the
 * defaults path. initStyles must run before reloadStyles, getColor or any image loader, because
 * colorTable and skinPaths start out null. Images are read through ResourceManager by skin path
 * plus file name and kept in a shared Hashtable keyed by that joined string.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class StyleManager {

    /**
     * Rows are shifted by one: community -1 reads row 0, the general colors, and community i reads
     * row i + 1. Columns are 0 background, 1 foreground, 2 contact background, 3 contact focused,
     * 4 popup text and 5 popup background. Row 0 gets only columns 0 and 1, so its other columns
     * hold 0, and community rows stay 0 until reloadStyles. Example: getColor(2, 1) reads
     * colorTable[3][1], the text color of community 2.
     */
    public static int getColor(int community, int type) {
        return colorTable[community + 1][type];
    }
    
    /**
     * Each size branch compares the constants screenWidth 240 and screenHeight 320. None of the
     * small-screen conditions match that size, so the larger values are taken. Because colorScheme
     * is set to 1 first, the colorScheme 0 blocks are skipped.
     */
    public static void initStyles() {
        
        // Hard-coded color scheme.
        colorScheme = 1;
        
        // Skin resource paths: index 0 holds the UI element defaults,
        // reloadStyles() adds one per loaded community profile.
        skinPaths = new String[1];
        
        // The path to the defaults.
        skinPaths[0] = ConfigurationManager.communityPath(-1);
        // Backslashes become forward slashes; reloadStyles does the same for each community path.
        skinPaths[0] = skinPaths[0].replace('\\', '/');
        
        // Allocate the color table.
        colorTable = new int[CommunityController.communityCount + 1][6];
        
        shadowAlpha = 127;
        
        // PageBackground copies this value into a static field when that class is first
        // initialized, so that must happen after this line for it to see the configured color.
        notificationColor = ConfigurationManager.getInstance().getHexInt("colorNotification", 0xe90000);
        
        // Read the general colors.
        colorTable[0][0] = ConfigurationManager.getInstance().getHexInt("colorBackground", 0xffffff);
        colorTable[0][1] = ConfigurationManager.getInstance().getHexInt("colorForeground", 0x000000);
        
        reloadPending = false;
            
        // Brushstroke parameters of the skinnable element.
        
        if (colorScheme == 0) {
            // The same small-screen test recurs throughout: width up to 176, 640x200, width 800,
            // or 320x240.
            if (screenWidth <= 176 || (screenWidth == 640 && screenHeight == 200) || screenWidth == 800 || (screenWidth == 320 && screenHeight == 240))
            {
                leftSteps = new int[][] {{0, 0, 0, 0}, {4, 2, 1, 1}};
                rightSteps = new int[][] {{0, 2, 3, 3}, {4, 2, 1, 1}};
                
                leftWeights = new int[][] {{0, 0, 0, 0}, {1, 1, 2, 4}};
                rightWeights = new int[][] {{3, 3, 2, 0}, {1, 1, 2, 4}};
                
                stepCount = 4;
            } else {
                leftSteps = new int[][] {{0, 0, 0, 0, 0}, {5, 3, 2, 1, 1}};
                rightSteps = new int[][] {{0, 2, 3, 4, 4}, {5, 3, 2, 1, 1}};

                leftWeights = new int[][] {{0, 0, 0, 0, 0}, {1, 1, 2, 3, 5}};
                rightWeights = new int[][] {{4, 4, 3, 2, 0}, {1, 1, 2, 3, 5}};

                stepCount = 5;
            }
        }
        
        // At width 240 the else branch applies: wave rows of 10 entries peaking at 5, and five
        // bars of length 10.
        if (screenWidth <= 176 || (screenWidth == 640 && screenHeight == 200) || screenWidth == 800 || (screenWidth == 320 && screenHeight == 240))
        {
            waveLeft = new int[][] {{0, 0, 0, 0, 0, 0, 0, 0}, {1, 2, 3, 4, 4, 3, 2, 1}};
            waveRight = new int[][] {{3, 2, 1, 0, 0, 1, 2, 3}, {1, 2, 3, 4, 4, 3, 2, 1}};
            
            waveSteps = 4;
            
            waveLength = 8;
            
            barOffsets = new int[][] {{0, 1, 2, 3}, {8, 6, 4, 2}};
            
            barLength = 8;
            barCount = 4;
        } else {
            waveLeft = new int[][] {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 2, 3, 4, 5, 5, 4, 3, 2, 1}};
            waveRight = new int[][] {{4, 3, 2, 1, 0, 0, 1, 2, 3, 4}, {1, 2, 3, 4, 5, 5, 4, 3, 2, 1}};
            
            waveSteps = 5;
            
            waveLength = 10;
            
            barOffsets = new int[][] {{0, 1, 2, 3, 4}, {10, 8, 6, 4, 2}};
            
            barLength = 10;
            barCount = 5;
        }
        
        if (colorScheme == 0) {
            if (screenWidth <= 176 || (screenWidth == 640 && screenHeight == 200) || screenWidth == 800 || (screenWidth == 320 && screenHeight == 240))
            {
                listPadding = 6;

                arrowSizes = new int[][] {{4, 2, 1, 1}, {2, 4, 5, 5}};
                arrowWeights = new int[][] {{1, 1, 2, 4}, {5, 5, 4, 2}};

                arrowSteps = 4;

                // Evaluates to 16; the larger set gives 5 * 2 + 10 = 20.
                arrowLength = (4 * 2) + 8;
            } else {
                listPadding = 8;

                arrowSizes = new int[][] {{5, 3, 2, 1, 1}, {3, 5, 6, 7, 7}};
                arrowWeights = new int[][] {{1, 1, 2, 3, 5}, {7, 7, 6, 5, 3}};

                arrowSteps = 5;

                arrowLength = (5 * 2) + 10;
            }
        }
        
        // Only width 128 gets -5; width 240 gets 0.
        if (screenWidth == 128) {
            verticalOffset = -5;
        } else {
            verticalOffset = 0;
        }
        
        if (screenWidth <= 176 || (screenWidth == 640 && screenHeight == 200) || screenWidth == 800 || (screenWidth == 320 && screenHeight == 240))
        {
            marginSmall = new int[] {9, 7};
            paddingSmall = new int[] {4, 6};
            paddingLarge = new int[] {6, 6};
            gapSize = 3;
        } else {
            marginSmall = new int[] {12, 7};
            paddingSmall = new int[] {6, 6};
            paddingLarge = new int[] {8, 6};
            gapSize = 4;
        }
        
        borderWidth = 1;
        
        iconSize = new int[] {5, 8};
        iconSizeSelected = new int[] {5, 8};
        iconSizeLarge = new int[] {5, 14};
        
        if (colorScheme == 1) {
            backColor = 0x000000;
            borderColor = 0x000000;
        } else {
            backColor = 0x000000;
            borderColor = 0x808080;
        }
        disabledColor = 0xc0c0c0;
        
        // fontMedium and fontMediumBold are already set, because static field initializers run
        // when the class is initialized, before initStyles can be called.
        fontPair = new Font[] {fontMedium, fontMediumBold};
        defaultFont = fontMedium;
        
        if (screenWidth == 128) {
            rowHeight = 14;
            lineHeight = 14;
        } else {
            rowHeight = 22;
            lineHeight = 22;
        }
        
        buttonSize = new int[] {31, 34};
        buttonSizeSmall = new int[] {27, 34};
        
        if (screenWidth == 128) {
            tabHeight = 12;
            tabHeightSmall = 12;
        } else {
            tabHeight = 16;
            tabHeightSmall = 16;
        }
        
        // Must follow the assignments of marginSmall, rowHeight and paddingSmall. At width 240,
        // leftMargin is 12 and itemBaseHeight is 12 + 22 + 6 = 40.
        leftMargin = marginSmall[0];
        itemBaseHeight = marginSmall[0] + rowHeight + paddingSmall[0];
        
        // 240 matches neither the 176/640/320x240 group nor 128, so the header is 24.
        if (screenWidth == 176 || screenWidth == 640 || (screenWidth == 320 && screenHeight == 240))
        {
            headerHeight = 15;
        } else if (screenWidth == 128) {
            headerHeight = 11;
        } else {
            headerHeight = 24;
        }
        
        dividerWidth = 3;
        contentLeft = leftMargin;
        if (colorScheme == 1) {
            focusLeft = leftMargin;
            // Reads leftMargin and waveSteps, so it must stay after both. At width 240: focusLeft
            // 12, focusRight 12 + 5 + 8 = 25.
            focusRight = contentLeft + waveSteps + 8;
        } else {
            focusLeft = itemBaseHeight;
            focusRight = itemBaseHeight;
        }
        
        titleFont = fontMedium;
        
        if (colorScheme == 1) {
            foregroundColor = 0x000000;
            backgroundColor = 0x000000;
        } else {
            foregroundColor = 0xffffff;
            backgroundColor = 0xffffff;
        }
        accentColor = 0xe90000;
        
        if (screenWidth <= 176 || (screenWidth == 640 && screenHeight == 200) || screenWidth == 800 || (screenWidth == 320 && screenHeight == 240))
        {
            paddingTop = 3;
            paddingBottom = 3;
            paddingLeft = 3;
            paddingRight = 3;
        } else {
            paddingTop = 4;
            paddingBottom = 4;
            paddingLeft = 4;
            paddingRight = 4;
        }
        
        subtitleFont = fontMediumBold;
        selectedTextColor = 0x000000;
        normalTextColor = 0xffffff;
        
        if (colorScheme == 1) {
            cursorLeft = 4;
            cursorTop = 6;
            cursorRight = 4;
            cursorBottom = 6;
        } else {
            if (screenWidth <= 176 || (screenWidth == 640 && screenHeight == 200) || screenWidth == 800 || (screenWidth == 320 && screenHeight == 240))
            {
                cursorLeft = 3;
                cursorTop = 3;
                cursorRight = 3;
                cursorBottom = 3;
            } else {
                cursorLeft = 4;
                cursorTop = 4;
                cursorRight = 4;
                cursorBottom = 4;
            }
        }
        
        scrollbarWidth = 4;
        scrollbarOffset = 0;
        
        thumbWidth = 4;
        thumbHeight = 6;
        
        labelFont = fontMedium;
        
        checkboxSize = 4;
        checkboxGap = 3;
        radioSize = 4;
        radioGap = 2;
        
        tickThickness = 2;
        
        menuWidth = 45;
        menuMinWidth = 45;
        
        toolbarHeight = 22;
        toolbarHeightSmall = 22;
        
        if (screenWidth <= 176 || (screenWidth == 640 && screenHeight == 200) || screenWidth == 800 || (screenWidth == 320 && screenHeight == 240))
        {
            iconMargin = 6;
            iconPadding = 3;
            iconSpacing = 3;
        } else {
            iconMargin = 8;
            iconPadding = 4;
            iconSpacing = 4;
        }
        
        hintFont = fontMedium;
        
        if (colorScheme == 1) {
            gradientStart = 0x2c5073;
            gradientEnd = 0x344758;
        
            gradientColors = new int[] {0xffffff, 0xe0e0e0};
        } else {
            gradientStart = 0xc0c0c0;
            gradientEnd = 0x808080;
            
            highlightBorder = 0xffffff;
        }
        
        if (screenWidth <= 176 || (screenWidth == 640 && screenHeight == 200) ||
           screenWidth == 800 || (screenWidth == 320 && screenHeight == 240))
        {
            scrollStep = 3;
            scrollStepLarge = 3;
            scrollDelay = 6;
            scrollSpeed = 3;
            scrollMax = 6;
        } else {
            scrollStep = 3;
            scrollStepLarge = 5;
            scrollDelay = 8;
            scrollSpeed = 4;
            scrollMax = 8;
        }
        
        if (colorScheme == 1) {
            listColumns = 1;
        } else {
            if (screenWidth > 176 && screenWidth > 640) {
                listColumns = 3;
            } else {
                listColumns = 2;
            }
        }
        
        tabOffsets = new int[] {4, 6};
        tabIndices = new int[] {0, 2};
        
        buttonOffsets = new int[] {4, 6};
        buttonGaps = new int[] {4, 0};
        
        labelOffsets = new int[] {6, 7};
        labelOffsetsAlt = new int[] {6, 7};
        
        disabledColors = new int[] {0xa8a8a8, 0xa8a8a8};
        
        switchColors = new int[] {0xffffff, 0x505050};
        
        toggleColors = new int[] {0x000000, 0xffffff};
        
        gridColors = new int[][] {new int[0], {0xffffff, 0x999999}};
        
        fontStyles = new Font[] {fontMedium, fontMedium};
        
        // Tests only the width, unlike the wider groups above; 240 gets frame sizes of 7, width 8
        // and spacing 4.
        if (screenWidth <= 176)
        {
            frameSizes = new int[] {5, 5};
            
            frameWidth = 6;
            frameHeight = 16;
        
            frameSpacing = 3;
        } else {
            frameSizes = new int[] {7, 7};
            
            frameWidth = 8;
            frameHeight = 16;
        
            frameSpacing = 4;
        }
        
        if (colorScheme == 1) {
            scrollMode = 1;
            scrollBarColor = 0x335574;
        } else {
            if (screenWidth <= 176 || (screenWidth == 640 && screenHeight == 200)) {
                scrollMode = 2;
            } else {
                scrollMode = 3;
            }
            scrollBarColor = 0x000000;
        }
        
        tooltipFont = fontMedium;
        menuFont = fontMedium;
        menuIndex = 0;
        
        if (colorScheme == 1) {
            menuBackColor = 0xa4ccef;
        } else {
            // getColor(-1, 0) reads colorTable[0][0], filled near the top of this method, so this
            // line must stay after that read.
            menuBackColor = StyleManager.getColor(-1, 0);
        }
        
        captionFont = fontSmall;
        
        // Three tiers: up to 128, then 176 or 320x240, then everything else; 240 falls in the last
        // and gets padding 4.
        if (screenWidth <= 128) {
            captionPaddingTop = 2;
            captionPaddingBottom = 2;
            captionPaddingSide = 2;
        } else
        if (screenWidth == 176 || (screenWidth == 320 && screenHeight == 240))
        {
            captionPaddingTop = 3;
            captionPaddingBottom = 3;
            captionPaddingSide = 3;
        } else {
            captionPaddingTop = 4;
            captionPaddingBottom = 4;
            captionPaddingSide = 4;
        }
        
        if (screenWidth <= 128) {
            captionHeight = 14;
            captionHeightAlt = 14;
        } else {
            captionHeight = 22;
            captionHeightAlt = 22;
        }
        
        statusFont = fontMedium;
        
        if (screenWidth <= 176 || (screenWidth == 640 && screenHeight == 200) ||
        screenWidth == 800 || (screenWidth == 320 && screenHeight == 240))
        {
            statusPadding = 3;
        } else {
            statusPadding = 4;
        }
        
        badgeFont = fontMedium;
        
        // Uses the same three tiers as the caption padding; 240 gets size 20, gap 6, offset 4 and
        // radius 4.
        if (screenWidth <= 128) {
            badgeSize = 13;
            badgeGap = 2;
            badgeOffset = 1;
            badgeRadius = 1;
        } else if (screenWidth == 176 || (screenWidth == 320 && screenHeight == 240))
        {
            badgeSize = 16;
            badgeGap = 4;
            badgeOffset = 3;
            badgeRadius = 3;
        } else {
            badgeSize = 20;
            badgeGap = 6;
            badgeOffset = 4;
            badgeRadius = 4;
        }
        
        footerFont = fontSmall;
        
    }
    
    /**
     * Reuses the row 0 array and the defaults path from initStyles, so initStyles must have run
     * first, or the reads of colorTable[0] and skinPaths[0] fail on null. Calling it again after
     * communityCount changes resizes both arrays to match.
     */
    public static void reloadStyles() {
        
        // New community data was loaded, regenerate the color list.
        // The general colors in row 0 are kept.
        
        int[] generalColors = colorTable[0];
        
        // Reallocation drops every community row; the loop below refills community i into row i +
        // 1.
        colorTable = new int[CommunityController.communityCount + 1][6];
        
        colorTable[0] = generalColors;
        
        // Save the colors of all loaded community profiles.
        
        for (int i = 0; i < CommunityController.communityCount; i++) {
            // Community background color.
            colorTable[i + 1][0] = ConfigurationManager.getInstance().getCommunityHexInt(i, "colorBackground", 0xffffff);
            
            // Community text color.
            colorTable[i + 1][1] = ConfigurationManager.getInstance().getCommunityHexInt(i, "colorForeground", 0x000000);
            
            // Contact screen background color.
            colorTable[i + 1][2] = ConfigurationManager.getInstance().getCommunityHexInt(i, "colorContactBG", 0xffffff);
            
            // Contact screen focused color.
            colorTable[i + 1][3] = ConfigurationManager.getInstance().getCommunityHexInt(i, "colorContactFocused", 0xffffff);
            
            // Popup text and background colors.
            colorTable[i + 1][4] = ConfigurationManager.getInstance().getCommunityHexInt(i, "colorPopupFG", colorTable[i + 1][1]);
            // The popup colors fall back to this community's own text and background colors read
            // just above, so those must be filled first. Example: with no colorPopupBG and
            // colorBackground 0x202020, column 5 becomes 0x202020.
            colorTable[i + 1][5] = ConfigurationManager.getInstance().getCommunityHexInt(i, "colorPopupBG", colorTable[i + 1][0]);
        }
        
        // The defaults path in slot 0 is kept.
        
        String temp = skinPaths[0];
        
        // Save the paths of the skin files of all loaded community profiles.
        
        skinPaths = new String[CommunityController.communityCount + 1];
        
        skinPaths[0] = temp;
        
        // The bound skinPaths.length - 1 equals communityCount, so community i's path goes to slot
        // i + 1, matching the colorTable rows and the shift in loadImageAt.
        for (int i = 0; i < (skinPaths.length - 1); i++) {
            skinPaths[i + 1] = ConfigurationManager.communityPath(i);
            skinPaths[i + 1] = skinPaths[i + 1].replace('\\', '/');
        }
        
    }
    
    // Cache images in a hashtable for faster access.
    private static Hashtable imageCache = new Hashtable();
    
    public static boolean isEnabled(int community) {
        return false;
    }
    
    // Asset shorthand. Loads the image from the default skin path.
    public static Image loadImage(String filename) {
        return StyleManager.loadImageOptional(filename, true);
    }
    public static Image loadImageOptional(String filename, boolean generalImage) {
        // Reads from skinPaths[0] with caching on, so repeated calls for the same file return the
        // same Image object.
        return loadLocalImage(skinPaths[0], filename, true);
    }
    
    public static Image loadImageAt(int community, String filename) {
        // Community -1 maps to the defaults path in slot 0. Any other index works only after
        // reloadStyles, because before that skinPaths has one slot and a higher index throws
        // ArrayIndexOutOfBoundsException.
        return loadLocalImage(skinPaths[community + 1], filename, true);
    }
    
    /**
     * Returns null for a name without a dot, or when the text after the last dot is unknown to
     * ImageScreen.indexOfType; for "shadow.png" the checked extension is "png". It looks in the
     * cache under path + filename and on a miss loads the bytes with ResourceManager.load(path,
     * filename). A missing resource, or any Throwable while loading or decoding, gives null.
     */
    public static Image loadCachedImage(String path, String filename, boolean generalImage) {
        // Get the file extension and check its validity.
        
        String ext = "";
        
        int dot = filename.lastIndexOf('.');
        
        if (dot != -1) {
            ext = filename.substring(dot + 1);
        } else {
            return null;
        }
        
        if (ImageScreen.indexOfType(ext) == -1) {
            return null;
        }
        
        Image result = null;
        
        String hash = path + filename;
        
        result = (Image)imageCache.get(hash);
        
        if (result == null) {
            try {
                ResourceManager resourceManager = ResourceManager.getInstance();
                
                byte[] resource = resourceManager.load(path, filename);
                
                if (resource != null) {
                    result = Image.createImage(resource, 0, resource.length);
                }
            } catch (Throwable e) {
                return null;
            }
        }
        
        return result;
    }
    
    /**
     * Any Throwable from getting the manager or loading is swallowed and yields null.
     */
    public static byte[] readResource(String path, String filename) {
        byte[] result = null;
        
        try {
            ResourceManager resourceManager = ResourceManager.getInstance();
            
            result = resourceManager.load(path, filename);
        } catch (Throwable e) {
        }
        
        return result;
    }
    
    /**
     * Unlike loadCachedImage, passes the joined base + filename to ResourceManager.loadBytes as
     * one path and checks no extension. A missing resource is logged at level 5 and gives null.
     * Only non-null images are cached, and only when cache is true, so a failed lookup is tried
     * again on the next call.
     */
    private static Image loadLocalImage(String base, String filename, boolean cache) {
        
        Image result = null;
        
        // Plain concatenation with no separator added; the same string is both the cache key and
        // the path given to loadBytes.
        String hash = base + filename;
        
        result = (Image)imageCache.get(hash);
        
        if (result == null) {
            ResourceManager resourceManager = ResourceManager.getInstance();
            
            // Attempt to read the file.
            byte[] resource = resourceManager.loadBytes(hash);
            
            // Resource was found.
            if (resource != null) {
                result = Image.createImage(resource, 0, resource.length);
            } else {
                DebugScreen.logValue("ERROR while loading [" + hash + "] at StyleManager.getLocalImage()", 5);
            }
            
            if (cache && result != null) {
                imageCache.put(hash, result);
            }
        }
        
        return result;
    }
    
    public static Vector[] loadResourceLists(String path) {
        ResourceManager resourceManager = ResourceManager.getInstance();

        Vector[] res = resourceManager.getRecords(path);
        
        return res;
    }
    
    /**
     * An IOException from save passes straight to the caller.
     */
    public static void writeResource(String path, String filename, byte[] value) throws IOException {
        ResourceManager resourceManager = ResourceManager.getInstance();
        
        resourceManager.save(path, filename, value);
    }
    
    /**
     * Indexed by the FontSizeSmall and FontSizeMedium settings, so those must be 0, 1 or 2; any
     * other value makes class initialization fail.
     */
    private static final int[] fontSizes = {
        Font.SIZE_SMALL,
        Font.SIZE_MEDIUM,
        Font.SIZE_LARGE,
    };
    
    /**
     * Static initializers run in textual order after fontSizes, so these fonts exist before
     * initStyles runs. FontSizeSmall defaults to index 0 (small) and FontSizeMedium to 1 (medium).
     */
    public static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSizes[ConfigurationManager.getInstance().getInt("FontSizeSmall", 0)]);
    public static Font fontSmallBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSizes[ConfigurationManager.getInstance().getInt("FontSizeSmall", 0)]);
    public static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSizes[ConfigurationManager.getInstance().getInt("FontSizeMedium", 1)]);
    public static Font fontMediumBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSizes[ConfigurationManager.getInstance().getInt("FontSizeMedium", 1)]);
    public static Font fontMediumItalic = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, fontSizes[ConfigurationManager.getInstance().getInt("FontSizeMedium", 1)]);
    
    // Color scheme for the text and skinnable element (0 or 1).
    public static int colorScheme;
    
    /**
     * Fixed at 240 by 320 pixels; every size test in initStyles compares against these two
     * constants.
     */
    public static final int screenWidth = 0xf0;
    public static final int screenHeight = 0x140;
    
    public static boolean reloadPending = false;
    
    // The origin of the text rendering area ("x" in (x, y) coordinates).
    public static final int originX = 0;
    
    /**
     * Two-row tables with one column per step, filled only in the colorScheme 0 branch of
     * initStyles, so they stay null while colorScheme is 1.
     */
    public static int[][] leftSteps;
    public static int[][] rightSteps;
    public static int[][] leftWeights;
    public static int[][] rightWeights;
    public static int stepCount;
    
    /**
     * Two rows of waveLength entries each; row 1 rises to waveSteps and falls back, 1 2 3 4 5 5 4
     * 3 2 1 at width 240.
     */
    public static int[][] waveLeft;
    public static int[][] waveRight;
    public static int waveSteps;
    public static int waveLength;
    
    /**
     * One column per bar: row 0 counts up by 1 from 0 and row 1 counts down by 2 from barLength,
     * giving {0..4} and {10, 8, 6, 4, 2} at width 240.
     */
    public static int[][] barOffsets;
    public static int barLength;
    public static int barCount;
    
    // Padding of list items.
    public static int listPadding;
    
    // Arrow shape definitions.
    public static int[][] arrowSizes;
    public static int[][] arrowWeights;
    public static int arrowSteps;
    public static int arrowLength;
    
    public static int verticalOffset;
    
    // Margin between two screen elements. The first value is horizontal, the second one is vertical.
    public static int[] marginSmall;
    // Padding between an element's border and its content, also in horizontal and vertical values.
    public static int[] paddingSmall;
    // Some elements have extra padding.
    public static int[] paddingLarge;
    
    public static int gapSize;
    
    // Border thickness.
    public static int borderWidth;
    
    public static int[] iconSize;
    public static int[] iconSizeSelected;
    
    public static int[] iconSizeLarge;
    
    // Background color.
    public static int backColor;
    // Border color.
    public static int borderColor;
    // Text and graphics color of disabled elements.
    public static int disabledColor;
    
    public static Font[] fontPair;
    public static Font defaultFont;
    
    // Row height (list element height).
    public static int rowHeight;
    // Line height size, spacing between two lines of text.
    public static int lineHeight;
    
    // Button sizes.
    public static int[] buttonSize;
    public static int[] buttonSizeSmall;
    
    // Tab heights.
    public static int tabHeight;
    public static int tabHeightSmall;
    
    // Left margin of any item text.
    public static int leftMargin;
    
    // Total list item height.
    private static int itemBaseHeight;
    
    public static int headerHeight;
    public static int dividerWidth;
    
    public static int contentLeft;
    public static int focusLeft;
    public static int focusRight;
    
    public static Font titleFont;
    public static int foregroundColor;
    public static int backgroundColor;
    public static int accentColor;
    
    public static int paddingTop;
    public static int paddingBottom;
    public static int paddingLeft;
    public static int paddingRight;
    
    public static Font subtitleFont;
    public static int selectedTextColor;
    public static int normalTextColor;
    
    public static int cursorLeft;
    public static int cursorTop;
    public static int cursorRight;
    public static int cursorBottom;
    
    public static int scrollbarWidth;
    public static int scrollbarOffset;
    
    public static int thumbWidth;
    public static int thumbHeight;
    
    public static Font labelFont;
    
    public static int checkboxSize;
    public static int checkboxGap;
    public static int radioSize;
    public static int radioGap;
    
    public static int tickThickness;
    
    public static int menuWidth;
    public static int menuMinWidth;
    
    public static int toolbarHeight;
    public static int toolbarHeightSmall;
    
    public static int iconMargin;
    public static int iconPadding;
    public static int iconSpacing;
    
    public static Font hintFont;
    
    public static int gradientStart;
    public static int gradientEnd;
    public static int[] gradientColors;
    
    public static int highlightBorder;
    
    public static int scrollStep;
    public static int scrollStepLarge;
    public static int scrollDelay;
    public static int scrollSpeed;
    public static int scrollMax;
    
    /**
     * 1 under colorScheme 1. Under scheme 0 it is 3 only when the width exceeds 640, otherwise 2.
     */
    public static int listColumns;
    
    public static int[] tabOffsets;
    public static int[] tabIndices;

    public static int[] buttonOffsets;
    public static int[] buttonGaps;
    
    public static int[] labelOffsets;
    
    public static int[] labelOffsetsAlt;
    
    public static int[] disabledColors;
    
    public static int[] switchColors;
    public static int[] toggleColors;
    
    // The colors of the rows inside a list.
    public static int[][] gridColors;
    
    public static Font[] fontStyles;
    
    public static int[] frameSizes;
    
    /**
     * 1 under colorScheme 1. Otherwise 2 for width up to 176 or 640x200, else 3.
     */
    public static int scrollMode;
    
    // Alpha of the shadow.
    public static int shadowAlpha;

    public static int notificationColor;
    
    public static int scrollBarColor;
    
    public static int frameWidth;
    public static int frameHeight;
    
    public static int frameSpacing;
    
    public static Font tooltipFont;
    
    // Font of menu elements.
    public static Font menuFont;
    
    public static int menuIndex;
    
    public static int menuBackColor;
    
    // Font of the text in the title bar.
    public static Font captionFont;
    
    // Top body padding.
    public static int captionPaddingTop;
    
    // Bottom body padding.
    public static int captionPaddingBottom;
    
    // Side body padding.
    public static int captionPaddingSide;
    
    // Caption area height.
    public static int captionHeight;
    public static int captionHeightAlt;
    
    public static Font statusFont;
    public static int statusPadding;
    
    public static Font badgeFont;
    public static int badgeSize;
    public static int badgeGap;
    public static int badgeOffset;
    
    public static int badgeRadius;
        
    // Used for certain texts at the bottom of the Canvas, such as footer.
    public static Font footerFont;
    
    // Skin resource paths: index 0 holds the UI element defaults,
    // the rest one per loaded community profile.
    private static String[] skinPaths;
    
    /**
     * Row 0 holds the general colors and row i + 1 holds community i, with six columns each. Both
     * initStyles and reloadStyles size it to communityCount + 1 rows.
     */
    private static int[][] colorTable;
}
