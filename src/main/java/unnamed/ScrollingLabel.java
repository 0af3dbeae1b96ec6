package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A label that can auto-layout, auto-size, and auto-scroll. */

public class ScrollingLabel extends LabelItem {

	/** Displayed text width, font height and number of visible characters */
	private int textWidth, fontHeight, visibleLength;

	/** Time to wait (in milliseconds) before advancing the scrolled text. */
	public static final int scrollDelay = ConfigManager.getInstance().getInt("labelScrollDelay", 50);

	/** Number of repaints the text stays at an edge before scrolling on. */
	private static int edgeFramesDelay = ConfigManager.getInstance().getInt("labelEdgeFramesDelay", 10);

	/** Repaints spent at the current edge */
	private int scrollFrame = 0;

	/** Number of pixels to advance per frame; flips sign at the edges */
	private int scrollStep;

	/** Full width of the text, while `textWidth` is the displayed width. */
	private int fullTextWidth;

	/** Horizontal offset of the scrolled text */
	private int scrollOffset;

	/** Whether scrolling is enabled */
	private boolean scrolling;

	/** Should this item adhere to the content width? */
	private boolean fitWidth;

	/**
	 * Set by layout when the text is cut to fit and "..." is drawn after the visible part.
	 */
	private boolean truncated;

	/** The width of the "..." that is added to the end of the truncated (stripped) strings */
	private int ellipsisWidth;

	public ScrollingLabel() {
		super();
	}

	public final void setFont(Font font) {
		super.setFont(font);
		fontHeight = font.getHeight();
		ellipsisWidth = font.stringWidth("...");
	}

	public final void setFitWidth(boolean fitWidth) {
		this.fitWidth = fitWidth;
	}

	public final void setWidth(int width) {
		if (width != this.width) {
			super.setWidth(width);
			// A real width change resets scrolling, so the new width starts from the initial edge
			// pause.
			layoutNeeded = true; resetScroll(); // mark this item as "layout needed"
		}
	}

	public final void setText(String text) {
		// Null or identical text is ignored, which keeps the current layout and scroll position.
		if ((text == null) || text.equals(this.text)) {
			return;
		}

		super.setText(text);
		layoutNeeded = true; resetScroll(); // mark this item as "layout needed"
	}

	public final int getWidth2() {
		if (fitWidth) {
			return textWidth + paddingLeft + paddingRight;
		} else {
			return width;
		}
	}

	public final int getHeight2() {
		if (validated) {
			return fontHeight + paddingTop + paddingBottom;
		} else {
			return height;
		}
	}

	public final int getTextWidth() {
		return textWidth;
	}

	public final int getFontHeight() {
		return fontHeight;
	}

	public void layout() {
		layoutNeeded = false;

		if (validated) {
			innerHeight = fontHeight;
			height = (fontHeight + paddingTop + paddingBottom);
		} else {
			innerHeight = height - paddingTop - paddingBottom;
		}

		truncated = false;

		if (text != null) {
			visibleLength = text.length();
			textWidth = font.stringWidth(text);
			fullTextWidth = textWidth;

			if (fitWidth) {
				innerWidth = textWidth;
				width = textWidth + paddingLeft + paddingRight;
			} else {
				innerWidth = width - paddingLeft - paddingRight;

				// Truncation needs positive inner width. With innerWidth 100 and ellipsisWidth 12,
				// characters are fitted into 88 px, and textWidth becomes their width plus 12.
				if ((innerWidth > 0) && (textWidth > innerWidth)) {
					truncated = true;
					visibleLength = TextUtil.fitLength(text, font, innerWidth - ellipsisWidth, 0, text.length());
					textWidth = font.substringWidth(text, 0, visibleLength) + ellipsisWidth;
				}
			}
		}
	}

	public void paint(Graphics g) {
		paint(g, 0);
	}

	public void paint(Graphics g, int pass) {
		if (text == null) {
			return;
		}

		if (layoutNeeded) {
			layout();
		}

		// A label with no inner width draws nothing and leaves the clip untouched.
		if (innerWidth > 0) {
			g.setColor(alignment);
			g.setFont(font);

			int xx = x + paddingLeft;
			if (isHighlight()) {
				xx = TextUtil.mirrorX(xx, innerWidth);
			}

			int yy = y + paddingTop;

			switch (getOffsetY()) {
				case 1:
					// With fontHeight 20 and innerHeight 16, case 1 moves the text up 2 px to
					// centre it, and case 2 moves it up 4 px so the bottoms line up.
					yy -= (fontHeight - innerHeight) / 2;
					break;
				case 2:
					yy -= fontHeight - innerHeight;
					break;
				default:
					break;
			}

			clipToText(g);

			if (scrolling && isTextOverflowing()) {
				// Outside this range the text is at an edge and pauses for edgeFramesDelay frames
				boolean noUse = (scrollOffset <= 0) && (scrollOffset >= (innerWidth - fullTextWidth));

				// Each paint is one frame. With innerWidth 100 and fullTextWidth 160 the text
				// moves freely for offsets from -60 to 0, and outside that range it waits
				// edgeFramesDelay frames.
				if (!noUse && (scrollFrame < edgeFramesDelay)) {
					scrollFrame++;
				} else {
					if (!noUse) {
						scrollFrame = 0;
					}

					// Past the left limit the text turns right, and past 0 it turns left. Inside
					// the range the current step is kept.
					boolean isAtEnd = scrollOffset < (innerWidth - fullTextWidth);
					if (isAtEnd) {
						scrollStep = 2;
					} else if (scrollOffset > 0) {
						scrollStep = -2;
					}

					scrollOffset += scrollStep;
				}

				// The full string is drawn; the clip from clipToText hides what falls outside the
				// text area.
				g.drawString(text, xx + scrollOffset, yy, Graphics.TOP | Graphics.LEFT);
			} else {
				switch (getOffsetX()) {
					case 1:
						xx += (innerWidth - textWidth) / 2;
						break;
					case 2:
						xx += (innerWidth - textWidth);
						break;
					default:
						break;
				}

				g.drawSubstring(text, 0, visibleLength, xx, yy, Graphics.TOP | Graphics.LEFT);

				if (truncated) {
					g.drawString("...", xx + textWidth - ellipsisWidth, yy, Graphics.TOP | Graphics.LEFT);
				}
			}

			// Pairs with the clipToText call above; it must run on every path that clipped.
			restoreClip(g);
		}
	}

	/**
	 * Draws this label's background.
	 *
	 * @param g Graphics context.
	 */
	public final void paintBackground(Graphics g) {
		g.fillRect(x + paddingLeft, y + paddingTop, innerWidth, innerHeight);
	}

	/**
	 * Clips this label's text area.
	 *
	 * @param g Graphics context.
	 */
	public final void clipToText(Graphics g) {
		saveClip(g);
		g.clipRect(x + paddingLeft, y + paddingTop, innerWidth, innerHeight);
	}

	/**
	 * Indicates whether or not this label's text is being truncated.
	 *
	 * @return <code>true</code> if this label's text is being truncated; <code>false</code>
	 * otherwise.
	 */
	public final boolean isTextOverflowing() {
		// This is true only after layout truncated the text, so fitWidth labels never report
		// overflow or scroll.
		if (fullTextWidth != textWidth) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets whether or not this label is scrolling.
	 *
	 * @param scrolling If <code>true</code>, this label should scroll.
	 */
	public final void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	public final void resetScroll() {
		// Offset 1 lies just right of the free range, so the first frames pause at the edge and
		// then move left by 2.
		scrollOffset = 1;
		scrollStep = -(2);
		scrollFrame = 0;
	}
}
