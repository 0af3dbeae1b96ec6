/*
 * Paints a scrolling title label over a theme image or a flat fallback color. The constructor
 * picks padding and, when layoutMode is 1 with a real theme, a normal or long title image to match
 * the orientation. paint fills the background, draws the text and schedules another repaint while
 * the text overflows. layout reloads the image when the orientation no longer matches the loaded
 * one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleBar2 extends ScrollingLabel {
	private Image titleImage;
	private int fallbackColor;
	private int themeId;
	private boolean longTitle;

	public TitleBar2(final String text) {
		validate();
		setText(text);
		setScrolling(true);
	}

	public TitleBar2(final int themeId, final String text) {
		this(text);
		this.themeId = themeId;
		setFont(UiStyle.iconBarFont);
		setOffset(Graphics.HCENTER, 0);
		setTextColor(UiStyle.getColor(themeId, 1));
		// Theme -1 in layoutMode 1 gets the icon bar padding and no image, so it paints the
		// fallback color.
		if (UiStyle.layoutMode == 1
				&& themeId == -1) {
			setPadding(UiStyle.iconBarGap, 0, 
					UiStyle.iconBarPadding, UiStyle.iconBarHeight);
		} else {
			setPadding(UiStyle.titleBarMarginLeft, UiStyle.titleMarginTop,
					UiStyle.titleMarginRight, UiStyle.titleMarginBottom);
		}
		if (UiStyle.layoutMode == 1
				&& themeId != -1) {
			if (UiStyle.landscape) {
				titleImage = UiStyle.loadImageAt(themeId,
						"titlebar_long.png");
				longTitle = true;
			} else {
				titleImage = UiStyle.loadImageAt(themeId,
						"titlebar.png");
			}
		} else {
			fallbackColor = UiStyle.getColor(themeId, 0);
		}
	}

	/** Change the fallback color used when a graphical titlebar is unavailable. */
	public void setFallbackColor(int color) {
		// Takes effect only when no title image was loaded.
		this.fallbackColor = color;
	}

	public void paint(Graphics g, int effectState) {
		if (titleImage != null) {
			GraphicsUtils.drawEndcaps(g, titleImage, x, y, width, height);
		} else {
			g.setColor(fallbackColor);
			g.fillRect(x, y, width, height);
		}
		super.paint(g, effectState);
		if (isTextOverflowing()) {
			MainCanvas.getInstance().scheduleEffect(
					ScrollingLabel.scrollDelay, this);
		}
	}

	public void layout() {
		super.layout();
		// XOR is true when the image's long form no longer matches the orientation; titles without
		// an image never reload.
		if (titleImage != null && (longTitle ^ UiStyle.landscape)) {
			// Reload the image when the orientation changed.
			if (UiStyle.landscape) {
				titleImage = UiStyle.loadImageAt(
						themeId, "titlebar_long.png");
			} else {
				titleImage = UiStyle.loadImageAt(
						themeId, "titlebar.png");
			}
			longTitle = UiStyle.landscape;
		}
	}
}
