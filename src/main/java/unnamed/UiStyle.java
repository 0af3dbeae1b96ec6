/*
 * Holds the application's layout metrics, fonts, colors and image loading as public static fields
 * and static methods. init() must run first. It fills the global values from ConfigManager,
 * falling back to built-in defaults. It picks fixed tables by whether the screen is exactly 176
 * pixels wide, and ends by forcing updateScreenSize(), which applies the orientation-dependent
 * popup and menu values. reload() then rebuilds the per-community color rows read by getColor()
 * and the per-community resource paths used by loadImageAt(). Images are read through FileStore
 * and kept in one Hashtable keyed by path plus file name, with a mirrored fallback for
 * right-to-left layouts.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Centralized ui constants.
 *
 * init() reads the global values, reload() reads the community-specific
 * colors and resource paths. updateScreenSize() is called when screen
 * dimensions change (portrait/landscape flip).
 */
public final class UiStyle {

	/**
	 * Singleton taken once when the class loads; most lookups in init() and updateScreenSize() go
	 * through it, while a few call ConfigManager.getInstance() again directly.
	 */
	private static ConfigManager configManager = ConfigManager.getInstance();

	/*
	 * =====================================================================
	 * bars
	 * =====================================================================
	 */
	public static int barCount;
	public static int[][] barWidths;// Not a constant here, since it is
									// different at different resolutions.
	public static int[][] barOffsets;// Not a constant here, since it is
										// different at different
										// resolutions.
	public static int[][] barStarts;// Not a constant here, since it is
									// different at different
									// resolutions.
	public static int[][] barEnds;// Not a constant here, since it is
									// different at different resolutions.
	/*******************************************************************************************************************************************************************
	 * notification colors
	 ******************************************************************************************************************************************************************/
	public static int colorNotification;
	/**
	 * Alpha of the white layer that GraphicsUtils.fillBackground lays over the screen behind a
	 * popup. Set by init().
	 */
	public static int backgroundAlpha;

	/*******************************************************************************************************************************************************************
	 * screen
	 ******************************************************************************************************************************************************************/
	public static int screenWidth = ConfigManager.getFullCanvasWidth();
	/**
	 * Both dimensions start as the full canvas size at class load; init() derives landscape from
	 * them, and afterwards only updateScreenSize() changes them.
	 */
	public static int screenHeight = ConfigManager.getFullCanvasHeight();
	/**
	 * True only when width exceeds height, so a square screen counts as portrait.
	 */
	public static boolean landscape;

	/**
	 * Both ramp tables have two rows of rampLength entries; the second row climbs to
	 * halfRampLength and falls back symmetrically, e.g. 1,2,3,4,4,3,2,1 at width 176.
	 */
	public static int[][] sliderRampUp;// "pointer sliders"
	public static int[][] sliderRampDown;// "pointer sliders"
	public static int halfRampLength; // width or height of the ramp
	public static int rampLength; // width or height of the bar slider
	/**
	 * fadeIn row 0 counts up from 0 while row 1 falls by 2 from fadeLength; fadeOut holds both
	 * rows reversed, and every row has fadeSteps entries.
	 */
	public static int[][] fadeIn;// "FadeIn"/"FadeOut" steps
	public static int[][] fadeOut;// "FadeIn"/"FadeOut" steps
	public static int fadeLength;
	public static int fadeSteps;

	/*******************************************************************************************************************************************************************
	 * icon bar
	 ******************************************************************************************************************************************************************/
	public static int iconBarSteps;
	public static int[][] iconStartSizes;
	public static int[][] iconEndSizes;
	public static int iconCount;
	public static int iconSpan;

	// icon offsets within conversation screen bubbles
	public static int conversationIconOffsetLeft;
	public static int conversationIconOffsetRight;

	public static int avatarWidth;

	/**
	 * Two-entry arrays chosen in init() by screen width; element 0 of the sizes and offsets also
	 * feeds avatarWidth and contactItemTotalWidth.
	 */
	public static int[] avatarSlotSizes;
	public static int[] avatarSlotOffsets;
	public static int[] avatarSlotSpans;
	public static int avatarPaddingLeft;
	public static int avatarPaddingRight;

	// indexed by the "FontSize..." config values
	private static final int[] fontSizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM,
			Font.SIZE_LARGE };

	/**
	 * The FontSize config value indexes fontSizes, so only 0, 1 and 2 are accepted; any other
	 * value throws ArrayIndexOutOfBoundsException while the class is being initialized. These
	 * fonts are fixed at class load and neither init() nor reload() reads them again.
	 */
	public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, fontSizes[ConfigManager.getInstance().getInt(
					"FontSizeSmall", 0)]);
	public static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, fontSizes[ConfigManager.getInstance().getInt(
					"FontSizeSmall", 0)]);
	public static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, fontSizes[ConfigManager.getInstance().getInt(
					"FontSizeMedium", 1)]);
	public static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, fontSizes[ConfigManager.getInstance().getInt(
					"FontSizeMedium", 1)]);
	public static Font mediumItalicFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_ITALIC, fontSizes[ConfigManager.getInstance().getInt(
					"FontSizeMedium", 1)]);

	/*******************************************************************************************************************************************************************
	 * contact list item spacing
	 ******************************************************************************************************************************************************************/

	public static int spacerCount;
	public static int[] contactItemSpacersTop;
	public static int[] contactItemSpacersMiddle;
	public static int[] contactItemSpacersBottom;
	/*******************************************************************************************************************************************************************
	 * contact list items
	 ******************************************************************************************************************************************************************/
	public static int separatorColor;
	public static int contactGroupHOffset;
	public static int contactItemOuterLeft;
	public static int contactItemOuterRight;
	public static int contactItemOuterTop;
	public static int contactItemOuterBottom;
	public static int contactItemInnerLeft;
	public static int contactItemInnerRight;
	public static int contactItemInnerTop;
	public static int contactItemInnerBottom;
	public static int contactItemSeparatorH;
	public static int contactItemSeparatorV;
	public static int contactItemHeightOneLine;
	public static int contactItemHeightTwoLines;
	public static int contactItemSlotLeftWidth;
	public static int contactItemSlotRightWidth;
	public static int dimColor;
	public static int backgroundColor;
	public static int focusBackgroundColor;// Background color when component is
											// focused.
	public static int contactSlotPresenceW;
	public static int contactSlotPresenceH;
	public static int[] avatarDimensions;
	public static int contactSlotToggleW;
	public static int contactSlotToggleH;
	/** Picture slot of a contact row (index 0 the own logo, 1 an avatar): widths, then heights. */
	public static int[] buttonSize = { 31, 34 };
	public static int[] buttonSizeSmall = { 27, 34 };
	/**
	 * Sum of the avatar slot, presence slot and avatar offset; read only when computing
	 * contactNameX and contactNameRightX for a layoutMode other than 1.
	 */
	private static int contactItemTotalWidth;
	public static int conversationBarExpandedH;
	public static int conversationBarGap;
	public static int contactNameX;
	public static int contactNameRightX;
	public static int nameBaseX;
	public static Font[] fonts;
	public static Font listFont;
	public static int titleForeground;
	public static int titleBackground;
	public static int highlightBorder;
	public static int highlightBackground;
	public static Font contactNameFont;
	public static int contactIconPadTop;
	public static int contactIconPadBottom;
	public static int contactIconPadLeft;
	public static int contactIconPadRight;
	public static int titleTextColor;
	public static Font titleFont;
	public static int titleBarMarginLeft;
	public static int titleMarginTop;
	public static int titleMarginRight;
	public static int titleMarginBottom;
	public static int iconBarGap;
	public static int iconBarPadding;
	public static int iconBarHeight;
	public static int iconBarLabelGap;
	public static int iconBarLabelPadding;
	public static int iconBarBigW;
	public static int iconBarBigH;
	public static int iconBarSmallW;
	public static int iconBarSmallH;
	public static Font iconBarFont;
	public static int cmdlineMarginOuter;
	public static int cmdlineMarginInner;
	public static int cmdlineMarginV;
	public static Font cmdlineFont;
	public static int softKeyBackground;
	public static int softKeyShadow;
	public static int softKeyColor;
	public static int[] softKeyGradient;
	public static int popupNewMessageLines;
	public static int popupNotificationLines;
	public static int popupMarginH;
	public static int popupHeaderMarginV;
	public static int popupBodyMarginV;
	public static int popupVariant;
	/**
	 * These two-entry graphics arrays are filled with fixed values in init(), not from config.
	 */
	public static int[] focusBorderWidths;
	public static int[] focusBorderOffsets;
	public static int[] focusBorderSizes;
	public static int[] focusBorderPadding;
	public static int[] scrollBarWidths;
	public static int[] scrollBarHeights;
	public static int[] gradientStartColors;
	public static int[] gradientEndColors;
	/**
	 * Row 0 is empty, so reading any color from it throws; only row 1 holds colors.
	 */
	public static int[][] separatorColors;
	public static int[] gradientStops;
	public static Font[] menuFonts;
	public static int[] menuMaxEntries;
	public static int menuVariant;
	public static int menuBorderColor;
	public static int menuMarginH1;
	public static int menuMarginH2;
	public static int menuMarginV;
	public static Font menuFont;
	public static Font menuTitleFont;
	public static Font menuSmallFont;
	public static int setSpacerVTop;
	public static int setSpacerVMiddle;
	public static int setSpacerVBottom;
	public static int setSlotPresenceW;
	public static int setSlotPresenceH;
	public static Font setFont;
	public static int textEntryMarginInner;
	public static Font textEntryFont;
	public static int checkboxSize;
	public static int checkboxSpacerH;
	public static int checkboxSpacerVTop;
	public static int checkboxSpacerVBottom;
	public static Font checkboxFont;
	public static int symbolWidth;

	public static int underlineUrl;

	public static int layoutMode;
	public static int maxIndex;

	/**
	 * Row 0 holds the global colors and row i+1 those of community i. Each row has 7 columns:
	 * background, foreground, contact background, focused contact, popup foreground, popup
	 * background and focused menu color. For row 0 only the first two columns are filled from
	 * config.
	 */
	private static int[][] styleColors;
	/**
	 * Read once at class load with default true; isSplitCmdLineLandscape() combines it with the
	 * current orientation.
	 */
	private static boolean splitCmdLineLandscape = ConfigManager.getInstance()
			.getBoolean("SplitCmdLineLandscape", true);

	/**
	 * Shifts index by one so that -1 selects the global row and community i selects row i+1; e.g.
	 * getColor(2, 0) returns community 2's background. An index outside -1..communityCount-1 or a
	 * color outside 0..6 throws ArrayIndexOutOfBoundsException, except that after reload() with no
	 * communities index 0 also works and yields the global colors.
	 */
	public static int getColor(int index, int color) {
		return styleColors[index + 1][color];
	}

	public static void init() {
		layoutMode = 1;
		// Only the global path (community -1) is known here, normalized to forward slashes;
		// reload() grows the array to one entry per community.
		resourcePaths = new String[1];
		resourcePaths[0] = ConfigManager.getCommunityPath(-1);
		resourcePaths[0] = resourcePaths[0].replace('\\', '/');
		// Community rows stay all zero until reload() fills them, so getColor for a community
		// returns 0 before then.
		styleColors = new int[AppController2.communityCount + 1][7];
		maxIndex = 0x7F;
		backgroundAlpha = 127;

		colorNotification = ConfigManager.getInstance().getHexInt(
				"colorNotification", "e90000");
		styleColors[0][0] = ConfigManager.getInstance().getHexInt(
				"colorBackground", "FFFFFF");
		styleColors[0][1] = ConfigManager.getInstance().getHexInt(
				"colorForeground", "000000");
		landscape = (screenWidth > screenHeight);

		/*******************************************************************************************************************************************************************
		 * bars
		 ******************************************************************************************************************************************************************/
		if (layoutMode == 0) {
			// Exact width 176 picks the smaller tables; any other width, wider or narrower, takes
			// the second set. Each bar table has barCount columns.
			if (screenWidth == 176) {
				barWidths = new int[][] { { 0, 0, 0, 0 }, { 4, 2, 1, 1 } };
				barOffsets = new int[][] { { 0, 2, 3, 3 }, { 4, 2, 1, 1 } };
				barStarts = new int[][] { { 0, 0, 0, 0 }, { 1, 1, 2, 4 } };
				barEnds = new int[][] { { 3, 3, 2, 0 }, { 1, 1, 2, 4 } };
				barCount = 4;
			} else {
				barWidths = new int[][] { { 0, 0, 0, 0, 0 },
						{ 5, 3, 2, 1, 1 } };
				barOffsets = new int[][] { { 0, 2, 3, 4, 4 },
						{ 5, 3, 2, 1, 1 } };
				barStarts = new int[][] { { 0, 0, 0, 0, 0 },
						{ 1, 1, 2, 3, 5 } };
				barEnds = new int[][] { { 4, 4, 3, 2, 0 }, { 1, 1, 2, 3, 5 } };
				barCount = 5;
			}
		}

		/*******************************************************************************************************************************************************************
		 * screen
		 ******************************************************************************************************************************************************************/
		if (screenWidth == 176) {
			// Width 176 uses 8-entry ramps and 4 fade steps, other widths 10 and 5; halfRampLength
			// is always half of rampLength, and fadeLength equals the first value of fadeIn's
			// second row.
			sliderRampUp = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0 },
					{ 1, 2, 3, 4, 4, 3, 2, 1 } };
			sliderRampDown = new int[][] { { 3, 2, 1, 0, 0, 1, 2, 3 },
					{ 1, 2, 3, 4, 4, 3, 2, 1 } };
			halfRampLength = 4;
			rampLength = 8;
			fadeIn = new int[][] { { 0, 1, 2, 3 }, { 8, 6, 4, 2 } };
			fadeOut = new int[][] { { 3, 2, 1, 0 }, { 2, 4, 6, 8 } };
			fadeLength = 8;
			fadeSteps = 4;
		} else {
			sliderRampUp = new int[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					{ 1, 2, 3, 4, 5, 5, 4, 3, 2, 1 } };
			sliderRampDown = new int[][] { { 4, 3, 2, 1, 0, 0, 1, 2, 3, 4 },
					{ 1, 2, 3, 4, 5, 5, 4, 3, 2, 1 } };
			halfRampLength = 5;
			rampLength = 10;
			fadeIn = new int[][] { { 0, 1, 2, 3, 4 }, { 10, 8, 6, 4, 2 } };
			fadeOut = new int[][] { { 4, 3, 2, 1, 0 }, { 2, 4, 6, 8, 10 } };
			fadeLength = 10;
			fadeSteps = 5;
		}

		/*******************************************************************************************************************************************************************
		 * icon bar
		 ******************************************************************************************************************************************************************/
		if (layoutMode == 0) {
			// iconCount equals the column count of both size tables, and iconSpan is iconCount
			// times 4 in both cases: 4 x 4 = 16 and 5 x 4 = 20.
			if (screenWidth == 176) {
				iconBarSteps = 6;
				iconStartSizes = new int[][] { { 4, 2, 1, 1 }, { 2, 4, 5, 5 } };
				iconEndSizes = new int[][] { { 1, 1, 2, 4 }, { 5, 5, 4, 2 } };
				iconCount = 4;
				iconSpan = 16;
			} else {
				iconBarSteps = 8;
				iconStartSizes = new int[][] { { 5, 3, 2, 1, 1 },
						{ 3, 5, 6, 7, 7 } };
				iconEndSizes = new int[][] { { 1, 1, 2, 3, 5 },
						{ 7, 7, 6, 5, 3 } };
				iconCount = 5;
				iconSpan = 20;
			}
		}

		/*******************************************************************************************************************************************************************
		 * contact list items
		 ******************************************************************************************************************************************************************/
		contactGroupHOffset = configManager.getInt(
				"contactListItemGroupHoffset", 8);
		contactItemOuterLeft = configManager.getInt(
				"contactListItemOuterLeft", 0);
		contactItemOuterRight = configManager.getInt(
				"contactListItemOuterRight", 0);
		contactItemOuterTop = configManager
				.getInt("contactListItemOuterTop", 0);
		contactItemOuterBottom = configManager.getInt(
				"contactListItemOuterBottom", 0);
		contactItemInnerLeft = configManager.getInt("contactListItemInnerLeft",
				4);
		contactItemInnerRight = configManager.getInt(
				"contactListItemInnerRight", 4);
		contactItemInnerTop = configManager.getInt("contactListItemInnerTop", 3);
		contactItemInnerBottom = configManager.getInt(
				"contactListItemInnerBottom", 3);
		contactItemSeparatorH = configManager.getInt(
				"contactListItemSeparatorH", 6);
		contactItemSeparatorV = configManager.getInt(
				"contactListItemSeparatorV", 0);
		contactItemHeightOneLine = configManager.getInt(
				"contactListItemHeightOneLine", 18);
		contactItemHeightTwoLines = configManager.getInt(
				"contactListItemHeightTwoLines", 34);
		contactItemSlotLeftWidth = configManager.getInt(
				"contactListItemWidthSlotLeft", 22);
		contactItemSlotRightWidth = configManager.getInt(
				"contactListItemWidthSlotRight", 16);
		// offset details for conversitation screen icons within bubbles
		conversationIconOffsetLeft = configManager.getInt(
				"ConversationScreenIconOffsetLeft", 0);
		conversationIconOffsetRight = configManager.getInt(
				"ConversationScreenIconOffsetRight", 0);

		if (screenWidth == 176) {
			avatarSlotSizes = new int[] { 9, 7 };
			avatarSlotOffsets = new int[] { 4, 6 };
			avatarSlotSpans = new int[] { 6, 6 };
			avatarPaddingLeft = 3;
			avatarPaddingRight = 4;
		} else {
			avatarSlotSizes = new int[] { 12, 7 };
			avatarSlotOffsets = new int[] { 6, 6 };
			avatarSlotSpans = new int[] { 8, 6 };
			avatarPaddingLeft = 4;
			avatarPaddingRight = 4;
		}

		// spacer details in contact list items
		spacerCount = 1;
		// Each spacer array is a {top, bottom} pair; the second value of the first and last pairs
		// comes from userBarSpacingTop and userBarSpacingBottom rather than from a
		// contactitemSpacer key.
		int spacerV1Top = configManager.getInt("contactitemSpacerV1_1", 5);
		int spacerV1Bottom = configManager.getInt("userBarSpacingTop", 8);
		contactItemSpacersTop = new int[] { spacerV1Top, spacerV1Bottom };

		int spacerV3Top = configManager.getInt("contactitemSpacerV3_1", 5);
		int spacerV3Bottom = configManager.getInt("contactitemSpacerV3_2", 8);
		contactItemSpacersMiddle = new int[] { spacerV3Top, spacerV3Bottom };

		int spacerV4Top = configManager.getInt("contactitemSpacerV4_1", 5);
		int spacerV4Bottom = configManager.getInt("userBarSpacingBottom", 14);
		contactItemSpacersBottom = new int[] { spacerV4Top, spacerV4Bottom };

		// color details for contact list separators
		if (layoutMode == 1) {
			separatorColor = 0x000000;
		} else {
			separatorColor = 0x808080;
		}
		dimColor = 0x999999;
		focusBackgroundColor = backgroundColor = 0xc0c0c0;
		fonts = new Font[] { mediumFont, mediumBoldFont };
		listFont = mediumFont;
		contactSlotPresenceW = configManager.getInt(
				"contactItemSlotPresenceW", 22);
		contactSlotPresenceH = configManager.getInt(
				"contactItemSlotPresenceH", 22);
		// "<width>x<height>"
		String avatarSize = configManager.getString(
				"avatarPreferredDimensions", "34x34");
		// Splits at the first 'x': "34x34" gives 34 and 34, "40x30" gives 40 and 30. A value
		// without 'x' makes substring(0, -1) throw StringIndexOutOfBoundsException, and an empty
		// or non-numeric part throws NumberFormatException, both escaping init().
		int avWidth = (Integer.valueOf(avatarSize.substring(0,
				avatarSize.indexOf("x")))).intValue();
		int avHeight = (Integer.valueOf(avatarSize.substring(avatarSize
				.indexOf("x") + 1))).intValue();
		avatarDimensions = new int[] { avWidth, avHeight };

		contactSlotToggleW = configManager.getInt("contactItemSlotToggleW", 16);
		contactSlotToggleH = configManager.getInt("contactItemSlotToggleH", 16);

		// With the default presence width of 22, contactItemTotalWidth below is 9 + 22 + 4 = 35 at
		// width 176 and 12 + 22 + 6 = 40 at other widths.
		avatarWidth = avatarSlotSizes[0];

		// size and offset details for contact icons

		contactItemTotalWidth = avatarSlotSizes[0] + contactSlotPresenceW
				+ avatarSlotOffsets[0];

		conversationBarExpandedH = configManager.getInt("conversationbarBarExpandedH", 24);
		conversationBarGap = 3;
		// spacer and offset details for contact icons
		nameBaseX = avatarWidth;
		// With layoutMode 1 the name starts right after the avatar slot, and the right edge adds
		// halfRampLength and 8: 9 + 4 + 8 = 21 at width 176, 12 + 5 + 8 = 25 otherwise. Other
		// modes use contactItemTotalWidth for both.
		contactNameX= layoutMode == 1 ? avatarWidth : contactItemTotalWidth ;
		contactNameRightX= layoutMode == 1 ? nameBaseX + halfRampLength + 8 : contactItemTotalWidth;
		contactNameFont = mediumFont;
		titleForeground = layoutMode == 1 ? 0x000000: 0xffffff;
		titleBackground = layoutMode == 1 ? 0x000000:0xffffff;
		highlightBackground = 0xe90000;
		highlightBorder = 4;

		// Icon padding is uniform on all four sides: 3 at width 176, 4 at any other width.
		if (screenWidth == 176) {
			contactIconPadTop = 3;
			contactIconPadBottom = 3;
			contactIconPadLeft = 3;
			contactIconPadRight = 3;
		} else {
			contactIconPadTop = 4;
			contactIconPadBottom = 4;
			contactIconPadLeft = 4;
			contactIconPadRight = 4;
		}
		titleFont = mediumBoldFont;
		titleTextColor = 0xffffff;
		// In layoutMode 1 the title margins ignore screen width; in both branches only the left
		// margin can be overridden from config.
		if (layoutMode == 1) {
			titleBarMarginLeft = configManager.getInt("TitleBarMarginLeft", 4);
			titleMarginTop = 6;
			titleMarginRight = 4;
			titleMarginBottom = 6;
		} else {
			if (screenWidth == 176) {
				titleBarMarginLeft = configManager.getInt("TitleBarMarginLeft",
						3);
				titleMarginTop = 3;
				titleMarginRight = 3;
				titleMarginBottom = 3;
			} else {
				titleBarMarginLeft = configManager.getInt("TitleBarMarginLeft",
						4);
				titleMarginTop = 4;
				titleMarginRight = 4;
				titleMarginBottom = 4;
			}
		}

		iconBarGap = 4;
		iconBarPadding = 4;
		iconBarHeight = 6;
		iconBarFont = mediumFont;
		iconBarLabelGap = 3;
		iconBarLabelPadding = 4;

		iconBarBigH = configManager.getInt("iconBarSlotImageBigH", 45);

		iconBarBigW = configManager.getInt("iconBarSlotImageBigW", 45);
		iconBarSmallH = configManager.getInt("iconBarSlotImageSmallH", 22);
		iconBarSmallW = configManager.getInt("iconBarSlotImageSmallW", 22);

		// Commandline properties
		cmdlineMarginOuter = configManager.getInt("cmdlineMarginHExternal", 8);
		cmdlineMarginInner = configManager.getInt("cmdlineMarginHInternal", 8);
		cmdlineMarginV = configManager.getInt("cmdlineMarginV", 4);
		cmdlineFont = mediumFont;

		// softKeyColor is set only when layoutMode is not 1 and softKeyGradient only when it is 1,
		// so each keeps its previous value (0 or null at first) in the other mode. The gradient
		// runs from colorSKBG to colorSKGradient.
		if (layoutMode != 1) {
			softKeyBackground = 12632256;
			softKeyShadow = 8421504;
			softKeyColor = ConfigManager.getInstance().getHexInt("colorSKBG",
					"FFFFFF");
		} else {
			softKeyBackground = 0x2c5073;
			softKeyShadow = 0x344758;
			softKeyGradient = new int[] {
					ConfigManager.getInstance().getHexInt("colorSKBG", "FFFFFF"),
					ConfigManager.getInstance().getHexInt("colorSKGradient",
							"e0e0e0") };
		}
		// PopUps
		popupNewMessageLines = configManager.getInt("popupLinesNewMessage", 3);
		// updateScreenSize(), forced at the end of init(), reads the notification and margin keys
		// again and lowers them in landscape; popupNewMessageLines and popupVariant keep the
		// values set here.
		popupNotificationLines = configManager
				.getInt("popupLinesNotification", 5);
		popupMarginH = configManager.getInt("popupMarginH", 8);
		popupHeaderMarginV = configManager.getInt("popupHeaderMarginV", 4);
		popupBodyMarginV = configManager.getInt("popupBodyMarginV", 8);
		// Variant 1 for layoutMode 1, otherwise 2 at width 176 and 3 at other widths; menuVariant
		// below follows the same rule.
		popupVariant = (layoutMode == 1 ? 1
				: (screenWidth == 176 ? 2 : 3));
		/*******************************************************************************************************************************************************************
		 * graphics
		 ******************************************************************************************************************************************************************/

		focusBorderWidths = new int[] { 4, 6 };
		focusBorderOffsets = new int[] { 0, 2 };
		focusBorderSizes = new int[] { 4, 6 };
		focusBorderPadding = new int[] { 4, 0 };
		scrollBarWidths = new int[] { 6, 7 };
		scrollBarHeights = new int[] { 6, 7 };
		gradientStartColors = new int[] { 0xa8a8a8, 0xa8a8a8 };
		gradientEndColors = new int[] { 0xffffff, 0x505050 };
		gradientStops = new int[] { 0x000000, 0xffffff };
		separatorColors = new int[][] { {}, { 0xffffff, 0x999999 } };
		// menu properties
		menuFonts = new Font[] { mediumFont, mediumFont };
		int menuMaxEntries1 = configManager.getInt("menuMaxentries_1", 7);
		int menuMaxEntries2 = configManager.getInt("menuMaxentries_2", 7);
		menuMaxEntries = new int[] { menuMaxEntries1, menuMaxEntries2 };
		menuMarginH1 = configManager.getInt("menuMarginH1", 8);
		menuMarginH2 = configManager.getInt("menuMarginH2", 16);
		menuMarginV = configManager.getInt("menuMarginV", 4);
		if (layoutMode == 1) {
			menuVariant = 1;
			menuBorderColor = 0x335574;
		} else {
			menuVariant = (screenWidth == 176 ? 2 : 3);
			menuBorderColor = 0x000000;
		}
		menuFont = mediumFont;
		menuTitleFont = mediumFont;
		menuSmallFont = smallFont;

		// settings properties
		setSpacerVTop = configManager.getInt("setSpacerVTop", 4);
		setSpacerVMiddle = configManager.getInt("setSpacerVMiddle", 4);
		setSpacerVBottom = configManager.getInt("setSpacerVBottom", 4);
		setSlotPresenceW = configManager.getInt("setSlotPresenceW", 22);
		setSlotPresenceH = configManager.getInt("setSlotPresenceH", 22);
		setFont = mediumFont;
		// text entry properties
		textEntryMarginInner = configManager.getInt("textentryMarginInner", 4);
		textEntryFont = mediumFont;
		// checkbox properties
		checkboxSize = configManager.getInt("checkboxSize", 20);
		checkboxSpacerH = configManager.getInt("checkboxSpacerH", 6);
		checkboxSpacerVTop = configManager.getInt("checkboxSpacerVTop", 4);
		checkboxSpacerVBottom = configManager.getInt("checkboxSpacerVBottom", 4);

		checkboxFont = smallFont;

		// Falls back to the height of the platform's default font when symbolWidth is not
		// configured.
		symbolWidth = configManager.getInt("symbolWidth", Font
				.getDefaultFont().getHeight());

		underlineUrl = configManager.getInt("UnderLineURL", 0);

		configManager.getInt("gprsIconSpacer", 0);

		// Forced so the orientation-dependent values are applied once at startup. This also
		// overwrites menuMaxEntries, menuMarginH1 and menuMarginV set above, whatever the
		// orientation. With the defaults, 7 entries become 4, margin 8 becomes 6 and margin 4
		// becomes 3. It also calls into IdleThread, so IdleThread must be usable when init() runs.
		updateScreenSize(screenWidth, screenHeight, true);
	}

	/**
	 * Reads the colors and resource paths of every community.
	 */
	public static void reload() {
		
		// Keeps at least two rows so that getColor(0, ...) has a row even with no communities; in
		// that case row 1 is the same array as row 0. init() must have run first, because row 0
		// and resourcePaths[0] are carried over from it and a null array here throws
		// NullPointerException.
		int rowCount = Math.max(2, AppController2.communityCount + 1);
		int[] base = styleColors[0];
		styleColors = new int[rowCount][7];
		styleColors[0] = base;// config values
		if (AppController2.communityCount == 0)
			styleColors[1] = styleColors[0];
		for (int i = 0; i < AppController2.communityCount; i++) {
			styleColors[i + 1][0] = ConfigManager.getInstance()
					.getCommunityHexInt(i, "colorBackground", "FFFFFF");

			styleColors[i + 1][1] = ConfigManager.getInstance()
					.getCommunityHexInt(i, "colorForeground", "000000");
			styleColors[i + 1][2] = ConfigManager.getInstance()
			.getCommunityHexInt(i, "colorContactBG", "ffffff");
			styleColors[i + 1][3] = ConfigManager.getInstance()
			.getCommunityHexInt(i, "colorContactFocused", "ffffff");
			// Popup colors default to the community's own foreground and background, passed back
			// to the lookup as hex text via Integer.toHexString.
			styleColors[i + 1][4] = ConfigManager.getInstance()
			.getCommunityHexInt(i, "colorPopupFG",
					Integer.toHexString(styleColors[i + 1][1]));
			styleColors[i + 1][5] = ConfigManager.getInstance()
			.getCommunityHexInt(i, "colorPopupBG",
					Integer.toHexString(styleColors[i + 1][0]));
			styleColors[i + 1][6] = ConfigManager.getInstance()
			.getCommunityHexInt(i, "menuColorFocused", "a4ccef");
		}

		String global = resourcePaths[0];
		// One entry per community plus the global one, unlike styleColors, which always has at
		// least two rows; with no communities loadImageAt accepts only -1 while getColor also
		// accepts 0.
		resourcePaths = new String[AppController2.communityCount + 1];
		resourcePaths[0] = global;
		for (int i = 0; i < resourcePaths.length - 1; i++) {
			resourcePaths[i + 1] = ConfigManager.getCommunityPath(i);
			resourcePaths[i + 1] = resourcePaths[i + 1].replace('\\', '/');
		}
	}
	
	
	/**
	 * Acts only when the width differs or force is true. A change of height alone is ignored, and
	 * screenHeight keeps its old value. Every value is recomputed from config rather than from the
	 * current fields, so repeated calls never compound the reductions. With defaults, landscape
	 * always gives 3 notification lines, margin 6, header margin 3 and body margin 6, and portrait
	 * restores 5, 8, 4 and 8. Returns true when the values were applied.
	 */
	public static boolean updateScreenSize(int w, int h, boolean force) {
		if (screenWidth != w || force) {
			screenWidth = w;
			screenHeight = h;
			landscape = (screenWidth > screenHeight);
			
			// The idle timer is restarted and idle mode left on every applied change, including
			// the forced call from init().
			IdleThread.resetIdleTimer();
			IdleThread.exitIdle();

			if (landscape) {
				popupNotificationLines = configManager.getInt("popupLinesNotification",5) - 2;
				popupMarginH = configManager.getInt("popupMarginH", 8) - 2;
				popupHeaderMarginV = configManager.getInt("popupHeaderMarginV",
						4) - 1;
				popupBodyMarginV = configManager.getInt("popupBodyMarginV", 8) - 2;
			} else {
				popupNotificationLines = configManager.getInt("popupLinesNotification",5);
				popupMarginH = configManager.getInt("popupMarginH", 8);
				popupHeaderMarginV = configManager.getInt("popupHeaderMarginV",
						4);
				popupBodyMarginV = configManager.getInt("popupBodyMarginV", 8);
			}
			// Unlike the popup values these do not depend on landscape; a configured
			// menuMaxentries below 3 leaves zero or a negative count, and menuMarginH2 keeps its
			// init() value.
			int portraitMenuMaxEntries1 = configManager.getInt(
					"menuMaxentries_1", 7);
			int portraitMenuMaxEntries2 = configManager.getInt(
					"menuMaxentries_2", 7);
			menuMaxEntries = new int[] { portraitMenuMaxEntries1 - 3,
					portraitMenuMaxEntries2 - 3 };
			menuMarginH1 = configManager.getInt("menuMarginH1", 8) - 2;
			menuMarginV = configManager.getInt("menuMarginV", 4) - 1;
			
			return true;
		}
		return false;
	}

	/**
	 * False in portrait even when the SplitCmdLineLandscape flag is set.
	 */
	public static boolean isSplitCmdLineLandscape() {
		return (splitCmdLineLandscape && landscape);
	}

	/*******************************************************************************************************************************************************************
	 * loading of images
	 ******************************************************************************************************************************************************************/
	private static String[] resourcePaths;
	/**
	 * loadLocalImage adds to this cache and findImage only reads it; keys are the path and file
	 * name joined with no separator, and no code here removes entries.
	 */
	private static Hashtable imageCache = new Hashtable();


	/**
	 * Uses the global resource path and caches the result; init() must have run first, because
	 * resourcePaths is null before it.
	 */
	public static Image loadImage(String filename) {
		return loadImage(filename, true);
	}

	public static Image loadImage(String filename, boolean cached) {
		return loadLocalImage(resourcePaths[0], filename, cached);
	}
	
	/**
	 * community -1 selects the global path as in getColor; other indexes must lie in
	 * 0..communityCount-1 after reload(), and before reload() only the global entry exists, so any
	 * community index throws ArrayIndexOutOfBoundsException.
	 */
	public static Image loadImageAt(int community, String filename) {
		return loadLocalImage(resourcePaths[community + 1], filename, true);
	}
	
    /**
     * Returns null without touching storage when the name has no '.' or ImageViewer.indexOfType
     * does not know its extension, e.g. "photo" or an unrecognized suffix. Otherwise a cached
     * image for path plus name is returned. Failing that, the bytes from FileStore.readFile are
     * decoded. Any exception, including a decoding failure, yields null.
     */
    public static Image findImage(String path, String name, boolean cache) {
        Image img = null;
    	int lamda = name.lastIndexOf('.');
    	if (lamda == -1)
    		return img;
    	else if (ImageViewer.indexOfType(name.substring(lamda+1)) == -1) 
    		return img;
        final String cacheKey = path + name;
        img = (Image) imageCache.get(cacheKey);
        if (img == null) {
			try {
	            byte[] m_icon = FileStore.getInstance().readFile(path, name);
	            if (m_icon != null) {
	                img = Image.createImage(m_icon, 0, m_icon.length);
	            }            
        	} catch (Exception e) {
        		String Output = "ERROR In createImage see printStackTrace ("
        				+ e.getMessage() + ")";
        		return null;
        	}
        }
        return img;
    }
    
    /**
     * Returns whatever readFile gives, or null when it throws, so a caller sees a null result for
     * both a missing file and a failed read.
     */
    public static byte[] loadResource(String path, String name){
        byte[] m_icon = null;
        try {
            m_icon = FileStore.getInstance().readFile(path, name);
        } catch (Exception e) { 
            return null;
        }
        return m_icon;
    }
	
	/**
	 * The cache key path + name also serves as the resource name handed to FileStore.readResource.
	 * On a miss in RTL mode, a name starting with "rtl_" falls back to the unprefixed name and
	 * stores a horizontally mirrored copy. For example, a missing "rtl_arrow.png" is served by
	 * mirroring "arrow.png" and cached under the "rtl_arrow.png" key. Failed loads are not cached,
	 * so they are retried on every call.
	 */
	private static Image loadLocalImage(String path, String name, boolean cached) {
		Image img = null;
	 
		final String cacheKey = path + name;
		img = (Image) imageCache.get(cacheKey);

		if (img == null) {
			byte[] m_icon;
			int width;
			int height;

			m_icon = FileStore.readResource(cacheKey);
			if (m_icon != null) {

				// Decoding is not guarded here: bytes that Image.createImage cannot decode throw
				// out of this method, unlike in findImage.
				img = Image.createImage(m_icon, 0, m_icon.length);
			
			} else {
				if (TextUtil.isRtl() && name != null && name.startsWith("rtl_")) {
					// Only one prefix is stripped; the recursive call passes cached false, but it
					// still returns an unprefixed image already in the cache.
					img =  loadLocalImage(path, name.substring(4), false);
				}
				if(img==null){
					
					String Output = "ERROR while loading [" + cacheKey
							+ "] at StyleManager.getLocalImage()";
				}else{
					// mirror the image found without the "rtl_" prefix
					width = img.getWidth();
					height = img.getHeight();
					// The mirrored copy is a new mutable image of the same size;
					// Sprite.TRANS_MIRROR flips the source left to right while drawing it at the
					// top-left corner.
					Image mirrored = Image.createImage(width, height);
					mirrored.getGraphics().drawRegion(img, 0, 0, width, height,
							Sprite.TRANS_MIRROR, 0, 0, Graphics.TOP | Graphics.LEFT);
					img = mirrored;
				}
			}

			// only cache, if we found it
			if (cached && img != null) {
				imageCache.put(cacheKey, img);
			}
		}
		return img;
	}

	/**
	 * Load the vectors from the specified list file.
	 * 
	 * @param fileName
	 *            Name of the list file
	 * @return the vectors read from the file
	 */
	public static Vector[] loadVectors(String fileName) {
		// Only IOException is turned into a null result; other exceptions from listDirectory reach
		// the caller. The file name is passed to listDirectory unchanged.
		Vector[] records = null;
		try {
			records = FileStore.getInstance().listDirectory(fileName);
		} catch (IOException e) {
		}
		return records;
	}
	
	public static void saveResource(String path, String filename, byte[] data) throws IOException{
		// Failures are not caught here: IOException from FileStore.writeFile reaches the caller.
		// imageCache is not touched, so an image already cached under the same path and name is
		// still served from the cache.
		FileStore.getInstance().writeFile(path, filename, data);
	}
  
}
