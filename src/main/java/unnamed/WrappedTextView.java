/*
 * Wraps a string into a grid of layout nodes with TextUtil.wrapLines, fits or scrolls that grid
 * inside the padded view, paints the visible lines, and lets the user step or tap through link
 * nodes. setText discards the grid, and layout must run afterwards to rebuild it and to work out
 * firstLine, lastLine and yOffset. paint, canSelect, selectAt and getSelectedText all rely on
 * those values and on lineHeight and the clip fields. The lock keeps setText from clearing the
 * grid while paint is reading it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text view that supports multi-line text with word wrapping and selection of embedded links.
 */
public final class WrappedTextView extends LabelItem implements SelectableItem {
	/**
	 * Structure wrapped text into a grid.
	 */
	private LayoutNode[][] lines;

	/**
	 * The height of a line of text, in pixels.
	 */
	private int lineHeight;

	/**
	 * The number of lines in this block of text.
	 */
	private int lineCount;

	/**
	 * The index of the first line of text to draw on screen.
	 */
	private int firstLine;

	/**
	 * The index of the last line of text to draw on screen.
	 */
	private int lastLine;

	/**
	 * Set to true to size lines to fit their tallest element.
	 */
	private boolean fitText = false;

	/**
	 * Set to true to enable selection of embedded links.
	 */
	private boolean interactive = false;

	/**
	 * Index of the selected link, or -1 if none is selected.
	 */
	private int selectedIndex = -1;

	/**
	 * Number of link groups found by buildLines; valid values of selectedIndex run from 0 to this
	 * minus one.
	 */
	private int selectableCount = 0;

	/**
	 * Head node of each link group, indexed by group order; later parts of the same link are
	 * stored as that head's children.
	 */
	private Vector items = new Vector();

	/**
	 * The total height of the text inside the scrollable area, excluding padding.
	 */
	private int contentHeight;

	/**
	 * Resource ID used to load subimages.
	 */
	private int resourceId;

	/**
	 * Guards text, lines and items between setText and paint.
	 */
	private Object lock = new Object();

	/**
	 * When false, layout leaves the scroll offset at 0, so text always starts at the top line.
	 */
	private boolean alignEnabled = true;

	private boolean overflowing;

	/**
	 * When true, unselected kind 4 nodes are drawn without their underline.
	 */
	private boolean dividersHidden = false;

	/**
	 * The vertical offset of the first line, when visible.
	 */
	private int yOffset;

	/**
	 * @param resourceId the resource ID
	 */
	public WrappedTextView(int resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * Sets the text.
	 * @param text the text to draw.
	 */
	public final void setText(String text) {
		// Holding the lock means paint sees either the old grid or none, never a half-cleared
		// state.
		synchronized(lock) {
			super.setText(text);
			// A null grid makes paint return early until layout rebuilds it.
			lines = null;
			items.removeAllElements();
			selectableCount = 0;
			selectedIndex = -1;
		}
	}

	/**
	 * Sets the font used to draw text and resets the line height to the font height.
	 * @param font the font
	 */
	public final void setFont(Font font) {
		super.setFont(font);
		// buildLines may replace this value later when lines are sized to fit their tallest
		// element.
		lineHeight = font.getHeight();
	}

	/**
	 * Sets fitted text mode.
	 */
	public final void enableFitText() {
		fitText = true;
	}

	/**
	 * Enables interactive (clickable) mode.
	 */
	public final void enableSelection() {
		interactive = true;
	}

	public final void hideDividers(){
		dividersHidden = true;
	}

	public final int getContentHeight() {
		return contentHeight;
	}

	public final String getSelectedText() {
		// Returns null when nothing is selected or the index is beyond the last group.
		if (selectedIndex < 0 || selectedIndex > selectableCount - 1) {
			return null;
		}
		String data = null;
		LayoutNode node = (LayoutNode)items.elementAt(selectedIndex);

		// getBottom is used as the node's line index.
		int selectedLine = node.getBottom();

		int minDisplayedPixel = clipY - lineHeight;
		int maxDisplayedPixel = clipY + clipHeight;

		int textY = y + paddingTop;
		int dataX = 0;
		int dataY = 0;
		int selectedX = textY + yOffset + lineHeight * selectedLine;
		int selectedY = 0;
		// A link whose line top lies outside the range from one line above the clip to the clip's
		// bottom edge is treated as off screen.
		if (selectedX < minDisplayedPixel || selectedX > maxDisplayedPixel) {
			return null;
		}

		int selectedPixel = node.getX();
		int underlineWidth = node.getWidth();
		int kind = node.getKind();
		// getX is the start offset in text, and getWidth was set by buildLines to the first node's
		// end offset, grown by the length of each merged part, so the substring spans the whole
		// link.
		if(kind != 0){
			data = text.substring(selectedPixel, underlineWidth);
		}
		if (kind == 6){
			// Picking a kind 6 node also flags the app controller as ready.
			AppController2.getInstance().setReady(true);
		}
		return data;
	}

	public final void layout() {
		innerWidth = width - paddingLeft - paddingRight;
		// A validated view grows to fit every line, so nothing is scrolled and all lines are
		// drawn.
		if (this.validated) {
			buildLines(text, fitText || interactive);
			this.innerHeight = contentHeight = this.lineCount * this.lineHeight;
			this.height = innerHeight + this.paddingTop + this.paddingBottom;
			this.firstLine = 0;
			this.lastLine = lineCount - 1;
			this.yOffset = 0;
		} else {
			// calculate the height of the inner portion of view
			innerHeight = height - paddingTop - paddingBottom;
			if (this.text != null && innerWidth > 0) {
				buildLines(text, fitText || interactive);
				int maxOffset = 0;
				this.contentHeight = this.lineCount * this.lineHeight;
				// Content taller than the inner area has to scroll; otherwise getOffsetY picks
				// where the shorter text sits.
				this.overflowing = this.contentHeight > this.innerHeight;
				if (alignEnabled) {
					if (!overflowing) {
						switch (getOffsetY()) {
						case 1:
							maxOffset = (this.contentHeight - this.innerHeight) / 2;
							break;
						case 2:
							maxOffset = this.contentHeight - this.innerHeight;
							break;
						default:
							maxOffset = 0;
							break;
						}
					} else {
						maxOffset = TextUtil.clampRange(0, this.contentHeight - this.innerHeight);
					}
				}

				this.firstLine = lineAt(maxOffset);
				// The last pixel row of the inner area decides the last line to draw.
				this.lastLine = lineAt(maxOffset + this.innerHeight - 1);

				// Moves the first drawn line up by the part of it that lies above the scroll
				// position.
				int offset = this.firstLine * this.lineHeight - maxOffset;
				this.yOffset = offset;
			}
		}

	}

	public final void paint(Graphics g) {
		synchronized(lock) {
			if (this.text == null || this.lines == null || innerWidth <= 0) {
				return;
			}

			int textX = x + paddingLeft;
			int textWidth = innerWidth;
			// When isHighlight() is set, the text's x position is passed through TextUtil.mirrorX.
			if (isHighlight()) {
				textX = TextUtil.mirrorX(textX, textWidth);
			}
			int textY = y + paddingTop;

			// set clipping for the text
			saveClip(g);
			g.clipRect(textX, textY, textWidth, innerHeight);

			// compute line range to draw
			int minDisplayedPixel = clipY - lineHeight;
			int maxDisplayedPixel = clipY + clipHeight;

			// draw text
			g.setColor(alignment);
			g.setFont(this.font);
			// selectedPixel holds the top y of the current line and advances by lineHeight for
			// each line.
			int selectedPixel = textY + yOffset;
			int lineWidth = textX;
			int wordWidth;

			for (int line = firstLine; line <= lastLine; line++) {
				// using the line width and innerWidth, determine the
				// necessary
				// x-offset for alignment
				if (this.getOffsetX() == 1 || this.getOffsetX() == 2) {
					wordWidth = 0;
					for (int i = 0; i < lines[line].length; i++) {
						wordWidth += lines[line][i].getHeight();
					}
					if (getOffsetX() == 1) {
						lineWidth += (innerWidth - wordWidth) / 2;
					} else if (getOffsetX() == 2) {
						lineWidth += (innerWidth - wordWidth);
					}

				}
				for (int word = 0; word < lines[line].length; word++) {
					LayoutNode charPart = lines[line][word];
					// Lines outside the clip window are skipped but still advance x and y, so the
					// layout does not shift.
					if (selectedPixel >= minDisplayedPixel && selectedPixel <= maxDisplayedPixel) {
						String data = this.text;
						int dataX = lineWidth;
						int dataY = selectedPixel;
						try {
							// Node kinds: 1 plain text, 2 emoticon image with text fallback, 3 and
							// 4 links, 6 selection icon; getX and getY bound the substring to
							// draw.
							switch (charPart.getKind()) {
							case 1:
								g.setColor(alignment);
								g.drawSubstring(data,charPart.getX(), charPart.getY()-charPart.getX() ,dataX, dataY,
										Graphics.LEFT | Graphics.TOP);
								break;

							case 2:
								Image image = ResourceLoader.forCommunity(resourceId).getEmoticonImage(data, charPart.getX(), charPart.getY());
								if (image != null) {
									// Centres the image vertically against the font height when
									// the image is shorter than the font.
									g.drawImage(image, dataX, dataY + (Math.max(g.getFont().getHeight(), image.getHeight()) - image.getHeight() + 1) / 2,
											Graphics.LEFT | Graphics.TOP);
								} else {
									g.setColor(alignment);
									g.drawSubstring(data, charPart.getX(), charPart.getY()-charPart.getX(), dataX, dataY,
											Graphics.LEFT | Graphics.TOP);
								}
								break;

							case 3:
								// selected item
								if (interactive) {
									// The underline turns blue only for parts whose group order
									// equals selectedIndex while this.hidden is set.
									if (this.hidden && charPart.getOrder() == selectedIndex) {
										int textHeight = charPart.getHeight();
										g.setColor(0, 0, 255);
										int uiStyle = dataY + g.getFont().getBaselinePosition() + 1 + UiStyle.underlineUrl;
										g.drawLine(dataX, uiStyle, dataX + textHeight, uiStyle);
									} else {
										// unselected item
										g.setColor(alignment);
										int uiStyle = dataY + g.getFont().getBaselinePosition() + 1 + UiStyle.underlineUrl;
										g.drawLine(dataX, uiStyle, dataX + charPart.getHeight(), uiStyle);
									}
								} else {
									g.setColor(alignment);
								}
								g.drawSubstring(data, charPart.getX(), charPart.getY()-charPart.getX(), dataX, dataY,
										Graphics.LEFT | Graphics.TOP);
								g.setColor(alignment);
								break;

							case 4:
								if (interactive) {
									// A selected kind 4 part gets a filled box of its advance by
									// getDepth behind it, and its text is then drawn in blue.
									if (this.hidden && charPart.getOrder() == selectedIndex) {
										g.setColor(0, 255, 255);
										g.fillRect(dataX, dataY, charPart.getHeight(), charPart.getDepth());
										g.setColor(0, 0, 255);
									} else {
										if(!dividersHidden){
											// unselected item
											g.setColor(alignment);
											int uiStyle = dataY + g.getFont().getBaselinePosition() + 1 + UiStyle.underlineUrl;
											g.drawLine(dataX, uiStyle, dataX + charPart.getHeight(), uiStyle);
										}
									}
								} else {
									g.setColor(alignment);
								}
								g.drawSubstring(data, charPart.getX(), charPart.getY()-charPart.getX(), dataX, dataY,
										Graphics.LEFT | Graphics.TOP);
								break;

							case 6:
								ResourceLoader presenceImageAsset = ResourceLoader.forCommunity(resourceId);
								Image presenceIcon = ResourceLoader.getSelectionImage(this.hidden && charPart.getOrder() == selectedIndex);

								g.drawImage(presenceIcon, dataX,
										dataY + (Math.max(g.getFont().getHeight(), presenceIcon.getHeight()) - presenceIcon.getHeight() + 1) /2,
										Graphics.LEFT | Graphics.TOP);

								break;
							} // end switch
						} catch (Exception e) {

						}
					}
					lineWidth += charPart.getHeight();

				} // end each char on a line

				selectedPixel = selectedPixel + lineHeight;
				lineWidth = textX;

			} // end each line
			// Restores the clip saved before the text clip was applied.
			restoreClip(g);
		}
	}

	/**
	 * @param minPixels a vertical offset in pixels
	 * @return the index of the line at <tt>minPixels</tt>
	 */
	private int lineAt(int minPixels) {
		if (minPixels <= 0) {
			return 0;
		} else if (minPixels >= lineCount * lineHeight) {
			return lineCount - 1;
		}
		return minPixels / lineHeight;
	}

	public final int getLineHeight() {
		return lineHeight;
	}

	private void buildLines(String text, boolean justifyText) {
		// For an empty string the grid is left as it was and the counts are not rebuilt.
		if(("").equals(text)){
			return;
		}
		lines = TextUtil.wrapLines(resourceId, text, this.font, innerWidth, justifyText);
		if (lines != null) {
			int lastKind = 0;
			int selectedIndex = -1;
			items = new Vector();
			for (int i = 0; i < lines.length; i++) {
				for (int j = 0; j < lines[i].length; j++) {
					LayoutNode node = lines[i][j];
					int kind = node.getKind();
					// Runs of consecutive nodes of the same link kind (3, 4 or 6) form one group;
					// lastKind carries across line ends, so a link wrapped onto two lines stays a
					// single group.
					boolean supportedKind = (kind == 4 || kind == 3 || kind == 6);
					if (supportedKind){
						if (lastKind != kind){
							items.addElement(node);
							selectedIndex++;
							node.setWidth(node.getY());
						}
						else{
							LayoutNode lastNode = (LayoutNode)items.elementAt(selectedIndex);
							lastNode.addChild(node);
							lastNode.setWidth(lastNode.getWidth() + node.getY()-node.getX());
						}
						// Every part gets its group index, which paint compares with selectedIndex
						// to highlight all parts of a link together.
						node.setOrder(selectedIndex);
					}
					lastKind = kind;
				}
			}
			selectableCount = selectedIndex + 1;
			if (justifyText) {
				// In fit mode lines are as tall as the tallest segment, but never shorter than the
				// font.
				lineHeight = Math.max(font.getHeight(), TextUtil.maxSegmentHeight(lines));
			} else {
				lineHeight = font.getHeight();
			}
			this.lineCount = lines.length;

		}
	}

	// SelectableItem
	public final boolean canSelect(int direction) {
		boolean move = false;

		// Only an interactive view with at least one link can move its selection.
		if (!interactive || selectableCount <= 0) {
			return false;
		}

		switch (direction) {
		// Direction -1 steps to the previous group and -2 to the next, and only when that group's
		// line lies in the visible clip window. It returns true only if the selection moved.
		case -1:
			LayoutNode nextNode = null;
			if (selectedIndex > 0) {
				nextNode = (LayoutNode)items.elementAt(selectedIndex - 1);
			}

			if (nextNode != null) {
				int selectedLine = nextNode.getBottom();

				int minDisplayedPixel = clipY - lineHeight;
				int maxDisplayedPixel = clipY + clipHeight;

				int textY = y + paddingTop;
				int dataX = 0;
				int dataY = 0;
				int selectedX = textY + yOffset + lineHeight * selectedLine;
				int selectedY = 0;
				if (selectedIndex > 0 && (selectedX >= minDisplayedPixel && selectedX <= maxDisplayedPixel)) {
					move = true;
					selectedIndex--;
				}
			}
			if (move) {
				return true;
			}
			break;

		case -2:
			LayoutNode nextNode2 = null;
			if (selectedIndex + 1 < items.size()) {
				nextNode2 = (LayoutNode)items.elementAt(selectedIndex + 1);
			}
			if (nextNode2 != null) {
				int selectedLine = nextNode2.getBottom();

				int minDisplayedPixel = clipY - lineHeight;
				int maxDisplayedPixel = clipY + clipHeight;

				int textY = y + paddingTop;
				int dataX = 0;
				int dataY = 0;
				int selectedX = textY + yOffset + lineHeight * selectedLine;
				int selectedY = 0;
				if (selectedIndex < selectableCount - 1 && (selectedX >= minDisplayedPixel && selectedX <= maxDisplayedPixel)) {
					move = true;
					selectedIndex++;
				}
			}
			if (move) {
				return true;
			}
			break;
		}
		return false;
	}

	// SelectableItem
	public final boolean canShow(int direction) {
		// Never asks the container to scroll.
		return false;
	}

	public final boolean selectAt(int x, int y) {
		// attempt to determine the selected link and set selectedIndex
		int previous = selectedIndex;
		// A tap that misses every link leaves nothing selected.
		selectedIndex = -1;

		for(int i=0; i<items.size();i++){
			LayoutNode node = null;
			node = ((LayoutNode)(items.elementAt(i)));
			if (node != null){
				if(isHit(x,y, node)){
					selectedIndex = i;

					// A first tap on a link only selects it and returns false; a second tap on the
					// same link returns true.
					if (selectedIndex == -1 || selectedIndex != previous) {
						return false;
					} else {
						return true;
					}
				}
				// Later parts of a wrapped link are hit-tested through the head node's children.
				if (node.getChildren() != null){
					Enumeration children = node.getChildren().elements();
					while(children.hasMoreElements()){
						LayoutNode child = ((LayoutNode)children.nextElement());
						if (isHit(x,y,child)){
							selectedIndex =i;
							if (selectedIndex == -1 || selectedIndex != previous) {
								return false;
							} else {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	private boolean isHit(int x, int y, LayoutNode node){
		boolean hit = false;
		int selectedLine = node.getBottom();
		int textY = this.y + paddingTop;
		int selectedY = textY + yOffset + lineHeight * selectedLine;
		// The hit box spans horizontally from getTop plus UiStyle.avatarWidth over the node's
		// advance, and vertically over one line from its top, both ends inclusive.
		int selectedX = node.getTop() + UiStyle.avatarWidth;
		int underlineW = node.getHeight();

		boolean greaterY = y >= selectedY;
		boolean lessY = y <= selectedY + lineHeight;
		if ((x >= selectedX && x<= selectedX + underlineW) && (greaterY) && (lessY)) {
			hit = true;
		}
		return hit;
	}

	public final boolean isChecked() {
		return false;
	}

	public final boolean isEmpty() {
		// Puts the selection on the last link group; it always returns false.
		selectedIndex = selectableCount - 1;
		return false;
	}

	public final boolean isSelected() {
		// Puts the selection on the first link group; it always returns false.
		selectedIndex = 0;
		return false;
	}

	public final void refresh() {
		selectedIndex = -1;
	}

	public final void reset() {
		selectedIndex = -1;
	}
}
