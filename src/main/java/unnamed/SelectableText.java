/*
 * Text widget that has StringUtil.layoutText split its text into rows of ViewState runs, numbers
 * the link runs, and paints only the rows visible in its box. setText drops the layout, and paint
 * draws nothing until refresh rebuilds it and sets the visible row range and offset. A link index
 * moved by hasPendingAt and the reset methods picks the highlighted link, whose text
 * getSelectedLinkText returns. The lock keeps setText from swapping text while it is read.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SelectableText extends TextItem implements CarouselControl {


	private int lineHeight;


	private int contentHeight;


	private int firstRow;


	private int lastRow;


	private int maxScrollOffset = 0;


	/**
	 * Layout as rows of runs. It is null after setText until refresh parses again.
	 */
	private ViewState[][] lines;


	private Object lock = new Object();


	private int rowCount;


	private boolean wrapping = true;


	private int topOffset;


	private int horizontalOffset;


	private boolean overflowing;


	private int fontId;


	private boolean inlineEditable = false;


	private boolean selectable = false;


	private int linkCount = 0;


	/**
	 * Marker of the highlighted link, or -1 for none; valid values run from 0 to linkCount - 1.
	 */
	private int selectedLink = -1;






	public SelectableText(int positionIndex) {


		this.fontId = positionIndex;


	}






	public final void setText(String text) {


		synchronized (this.lock) {


			super.setText(text);


			this.lines = null;


		}


	}






	public final void setFont(Font font) {


		super.setFont(font);


		this.lineHeight = font.getHeight();


	}






	public final void setReadOnly(boolean readonly) {


		inlineEditable = readonly;


	}






	public final void setSelectable(boolean selectable) {


		this.selectable = selectable;


	}






	public final int getContentHeight() {


		return contentHeight;


	}






	public final String getSelectedLinkText() {


		// No selection, or an index beyond the current links, gives null without taking the lock.
		if ((selectedLink < 0) || (selectedLink > linkCount - 1)) {


			return null;


		}


		synchronized (this.lock) {


			String link = null;


			if ((text == null) || (lines == null)) {


				return link;


			}


			int linkStart = 0;


			int linkEnd = 0;


			int linkType = 0;


			int linkIndex = -1;


			// Only visible rows are searched. Runs carrying the selected marker are merged from
			// the first start to the last end, so a link wrapped over two rows comes back whole.
			// The scan stops at the next valid run with another marker.
			for (int y = firstRow; y <= lastRow; y++) {


				for (int x = 0; x < lines[y].length; x++) {


					ViewState lineState = lines[y][x];


					int lineType = lineState.getKind();


					if (ViewState.isKindValid(lineType)) {


						linkIndex = lineState.getMarker();


						if (linkIndex == selectedLink) {


							if (linkType == 0) {


								linkStart = lineState.getStart();


								linkEnd = lineState.getEnd();


								linkType = lineType;


							} else {


								linkEnd = lineState.getEnd();


							}


						} else if (linkType != 0) {


							return text.substring(linkStart, linkEnd);


						}


					}


				}


			}


			if (linkType != 0) {


				link = text.substring(linkStart, linkEnd);


			}


			return link;


		}


	}






	public final void refresh() {


		maxWidth = (width - paddingLeft - paddingRight);


		// In sized mode the widget grows to fit every row, so all rows are visible with no offset.
		if (sized) {


			parseText(text, (inlineEditable) || (selectable));


			contentHeight = (minHeight = rowCount * lineHeight);


			height = (minHeight + paddingTop + paddingBottom);


			firstRow = 0;


			lastRow = (rowCount - 1);


			topOffset = 0;


			return;


		}


		minHeight = (height - paddingTop - paddingBottom);


		if ((text == null) || (maxWidth <= 0)) {


			return;


		}


		parseText(text, (inlineEditable) || (selectable));


		int top = 0;


		contentHeight = rowCount * lineHeight;


		overflowing = (contentHeight > minHeight);


		if (!wrapping) {


			horizontalOffset = 0;


			top = 0;


		} else if (!overflowing) {


			horizontalOffset = 0;


			// When the content fits, top is zero or negative and moves the text down: minHeight
			// 100, contentHeight 40 and offsetY 1 give top -30, firstRow 0 and topOffset 30.
			switch (offsetY) {


			case 1:


				top = (contentHeight - minHeight) / 2;


				break;


			case 2:


				top = contentHeight - minHeight;


				break;


			case 0:


			default:


				top = 0;


			}


		} else {


			horizontalOffset = StringUtil.clamp(0, 0, contentHeight - minHeight);


			top = horizontalOffset;


		}


		// rowAt clamps to the existing rows. With lineHeight 12 and top 30, firstRow is 2 and
		// topOffset is 24 - 30 = -6.
		firstRow = rowAt(top);


		lastRow = rowAt(top + minHeight - 1);


		topOffset = (firstRow * lineHeight - top);


	}






	public final void paint(Graphics graphics) {


		synchronized (this.lock) {


			if ((text == null) || (lines == null) || (maxWidth <= 0)) {


				return;


			}


			int x = posX + paddingLeft;


			int y = posY + paddingTop;


			saveClip(graphics);


			graphics.clipRect(x, y, maxWidth, minHeight);


			// Starting one line above the clip lets a row cut off at the top still be drawn.
			int fromY = clipY - lineHeight;


			int toY = clipY + clipHeight;


			graphics.setColor(alignment);


			graphics.setFont(font);


			y += topOffset;


			int startx = x;


			for (int i = firstRow; i <= lastRow; i++) {


				// offsetX 1 centres each row and 2 right-aligns it, using the sum of its runs'
				// getTop values, the same amount x advances per run.
				if ((offsetX == 1) || (offsetX == 2)) {


					int totalWidth = 0;


					for (int j = 0; j < lines[i].length; j++) {


						totalWidth += lines[i][j].getTop();


					}


					if (offsetX == 1) {


						x += ((maxWidth - totalWidth) / 2);


					} else if (offsetX == 2) {


						x += (maxWidth - totalWidth);


					}


				}


				for (int j = 0; j < lines[i].length; j++) {


					ViewState elem = lines[i][j];


					if ((y >= fromY) && (y <= toY)) {


						try {


							drawElement(graphics, elem, x, y + StyleManager.originX, text);


						} catch (Exception e) {


							DebugScreen.log(


									"drawElement",


									e,


									"probably because the text changed and we're trying to draw the previous text...");


						}


					}


					x += elem.getTop();


				}


				y += lineHeight;


				x = startx;


			}


			restoreClip(graphics);


		}


	}






	private void drawElement(Graphics graphics, ViewState elem, int x, int y, String text) {


		switch (elem.getKind()) {


		case 1:


			graphics.setColor(alignment);


			graphics.drawSubstring(text, elem.getStart(), elem.getEnd() - elem.getStart(), x, y, 20);


			break;


		case 2: {


			// Kind 2 is an inline image looked up by its text range, and without an image the
			// range is drawn as text. The image is centred on the line: font height 16 and image
			// height 10 give a 3-pixel drop.
			Image image = InlineImages.getInstance(fontId).getImage(text, elem.getStart(), elem.getEnd());


			if (image != null) {


				graphics.drawImage(image, x,


						y + (Math.max(graphics.getFont().getHeight(), image.getHeight()) - image.getHeight() + 1) / 2, 20);


				break;


			}


			graphics.setColor(alignment);


			graphics.drawSubstring(text, elem.getStart(), elem.getEnd() - elem.getStart(), x, y, 20);


			break;


		}


		case 3:


			// links are underlined; the selected one is drawn in blue while focused


			if (selectable) {


				if (focused && elem.getMarker() == selectedLink) {


					graphics.setColor(0, 0, 255);


					int lineY = y + graphics.getFont().getBaselinePosition() + 1;


					graphics.drawLine(x, lineY, x + elem.getTop(), lineY);


				} else {


					graphics.setColor(alignment);


					int lineY = y + graphics.getFont().getBaselinePosition() + 1;


					graphics.drawLine(x, lineY, x + elem.getTop(), lineY);


				}


			} else {


				graphics.setColor(alignment);


			}


			graphics.drawSubstring(text, elem.getStart(), elem.getEnd() - elem.getStart(), x, y, 20);


			break;


		case 4:


			if (selectable) {


				// While focused, the selected link is drawn as blue text on a cyan box. Other
				// links of this kind are underlined in the colour held in alignment.
				if (focused && elem.getMarker() == selectedLink) {


					graphics.setColor(0, 255, 255);


					graphics.fillRect(x, y, elem.getTop(), elem.getHeight());


					graphics.setColor(0, 0, 255);


				} else {


					graphics.setColor(alignment);


					int lineY = y + graphics.getFont().getBaselinePosition() + 1;


					graphics.drawLine(x, lineY, x + elem.getTop(), lineY);


				}


			} else {


				graphics.setColor(alignment);


			}


			graphics.drawSubstring(text, elem.getStart(), elem.getEnd() - elem.getStart(), x, y, 20);


			break;


		case 6: {


			InlineImages.getInstance(fontId);


			// Kind 6 draws the link icon, using the focused variant only for the selected link
			// while the widget has focus.
			Image image = InlineImages.getLinkIcon(focused && elem.getMarker() == selectedLink);


			graphics.drawImage(image, x,


					y + (Math.max(graphics.getFont().getHeight(), image.getHeight()) - image.getHeight() + 1) / 2, 20);


			break;


		}


		default:


			break;


		}


	}






	private int rowAt(int y) {


		// Maps a pixel offset to a row index clamped at 0 and at rowCount - 1; lineHeight 12 and y
		// 30 give row 2.
		if (y <= 0) {


			return 0;


		}


		if (y >= rowCount * lineHeight) {


			return rowCount - 1;


		}


		return y / lineHeight;


	}






	public final int getLineHeight() {


		return lineHeight;


	}






	private void parseText(String text, boolean isReadOnly) {


		if ("".equals(text)) {


			return;


		}


		lines = StringUtil.layoutText(fontId, text, font, maxWidth, isReadOnly);


		if (lines != null) {


			int link = -1;


			int prevLineType = 0;


			for (int y = 0; y < lines.length; y++) {


				for (int x = 0; x < lines[y].length; x++) {


					ViewState lineState = lines[y][x];


					int lineType = lineState.getKind();


					if (ViewState.isKindValid(lineType)) {


						// Each new run of a valid kind starts a new marker, and consecutive runs
						// of the same kind share it, even across rows. Kinds 1,3,3,1,3 give the
						// first two 3s marker 0 and the last 3 marker 1, so linkCount is 2.
						if (prevLineType != lineType) {


							link++;


						}


						lineState.setMarker(link);


					}


					prevLineType = lineType;


				}


			}


			linkCount = (link + 1);


			if (isReadOnly) {


				// In this mode rows take the tallest run's height when that exceeds the font
				// height.
				lineHeight = Math.max(font.getHeight(), StringUtil.getMaxHeight(lines));


			} else {


				lineHeight = font.getHeight();


			}


			rowCount = lines.length;


		}


	}






	public final boolean hasPendingAt(int direction) {


		boolean moved = false;


		if ((selectable) && (linkCount > 0)) {


			// -1 moves to the previous link and -2 to the next. The result is true only when the
			// selection moved, so at either end false is returned and the index stays.
			switch (direction) {


			case -1:


				if (selectedLink > 0) {


					selectedLink -= 1;


					moved = true;


				}


				if (!moved) {


					break;


				}


				return true;


			case -2:


				if (selectedLink < linkCount - 1) {


					selectedLink += 1;


					moved = true;


				}


				if (!moved) {


					break;


				}


				return true;


			}


		}


		return false;


	}






	public final boolean isAvailable(int index) {


		return false;


	}






	public final boolean hasNext() {


		return false;


	}






	public final boolean isCurrent() {


		// Puts the selection on the last link, or -1 when there are no links.
		selectedLink = (linkCount - 1);


		return false;


	}






	public final boolean hasPrevious() {


		this.selectedLink = 0;


		return false;


	}






	public final void movePrevious() {


		// Clears the selection so no link is highlighted.
		this.selectedLink = -1;


	}






	public final void moveNext() {


		this.selectedLink = -1;


	}


}
