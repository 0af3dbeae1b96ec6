/*
 * Lays out a Vector of MessageRecord items on a canvas as a text list, a single column with choice
 * marks, or an image grid. It tracks a cursor, a selected flag per item and a vertical scroll
 * offset. setItems resets the cursor and selection and marks the layout as pending. The first
 * paint runs layoutItems, then the layout's paint method finishes sizing and sets layoutDone. Keys
 * go through navigateGrid or navigateList, then updateScroll recomputes scrollOffset; pointer
 * releases are replayed as key presses. Ok and back report the selection array to a
 * ResultCallback, and a worker thread shifts textScrollX so text wider than the canvas scrolls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.Main;

public class ChoiceCanvas extends Canvas implements CommandListener {

	/**
	 * Soft key labels.
	 */
	public static String backLabel = "Back";
	/**
	 * The constructor reads these labels, so a changed label only shows on canvases created
	 * afterwards.
	 */
	public static String selectLabel = "Select";
	public static String okLabel = "Ok";
	
	/**
	 * Fonts for the title and header text and for the item text.
	 */
	private static Font titleFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Settings.getFontSize());
	/**
	 * Both fonts are static and shared by every instance; setBaseFont replaces them together.
	 */
	private static Font itemFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Settings.getFontSize());
	
	/**
	 * Used to change the background color of the canvas. 
	 */
	public static int backgroundColor = 0xffffffff;
	
	/**
	 * Foreground text color.
	 */
	public static int foregroundColor = 0x000000ff;
	
	/**
	 * Color of the selection marker.
	 */
	public  int selectionColor = 0xeeeeeeee;
	
	/**
	 * Image to be drawn when an item is selected.
	 * If null, the paint method is supposed to draw a rectangle.
	 */
	public static Image selectionImage = null;
	
	public static Image spareImage = null;
	
	/**
	 * Indicates whether the content area background is filled.
	 */
	public boolean showScrollBar = true;
	
	/**
	 * Indicates if cursor control movement should wrap around.
	 */
	public static boolean wrapAround = true;
	
	/**
	 * Indicates whether the selection is drawn by {@link UiUtil#drawSelection}
	 * rather than as a rounded rectangle.
	 */
	public static boolean roundSelection = false;
	
	/**
	 * When set, the select command is updated after each paint.
	 */
	public static boolean callbackPending = false;
	
	/*
	 * Layout types: 1 list, 2 single column, 3 grid, 4 list with large images.
	 * Choice types: 1 exclusive, 2 multiple, 3 implicit, 4 implicit without ok command.
	 */
	private int cursorIndex = -1;
	/**
	 * Passed back unchanged to the ResultCallback so the listener can tell which caller the result
	 * belongs to.
	 */
	private int callbackId = 0;
	private int layoutType = 1;
	private int choiceType = 3;
	private ResultCallback choiceListener;
	/**
	 * Holds MessageRecord objects; paint, layout and command handling cast every element to
	 * MessageRecord.
	 */
	private Vector elements;
	/**
	 * False until a paint method has measured the items; setItems sets it false again, and
	 * setHeader is only accepted while it is false.
	 */
	private boolean layoutDone = false;
	/**
	 * In list layouts this is the highlighted item, while cursorIndex counts scroll steps of one
	 * cellHeight; in grid and single column layouts cursorIndex itself is the highlighted item.
	 */
	private int topIndex = -1;
	/**
	 * Sum of the heights of the items above topIndex, rebuilt on each paintList; it is the y of
	 * the highlighted row's outline and the threshold computeListScroll compares against.
	 */
	private int itemOffset;
	public int marginLeft = 3, marginRight = 2;
	/**
	 * Left and top edges of the item area; layoutItems adds the margin, the check-mark column, the
	 * title bar and the header to them.
	 */
	private int contentX, contentY;
	/**
	 * Zero or negative; the paint methods translate by it, and updateScroll clamps any positive
	 * value to 0.
	 */
	private int scrollOffset;
	/**
	 * cursorX and cursorY are the content coordinates of the cursor cell, set by
	 * computeGridScroll; the grid and column painters find the highlighted cell by comparing each
	 * cell's position with them.
	 */
	private int cellWidth, cellHeight, columns, itemCount, cursorY, cursorX;
	/**
	 * Scrollable content height used for the scroll bar, hit tests and list navigation; grid and
	 * column layouts raise it to at least the visible height.
	 */
	private int totalHeight, canvasWidth, canvasHeight;
	public int textOffsetY = 0, imageOffsetY = 0;
	public int headerHeight;
	private String title, headerText, currentItemText;
	/**
	 * textScrolling, textScrollX and textWidth are shared with scrollThread through the static
	 * accessors at the end of the class.
	 */
	private boolean textScrolling = false;
	private int textScrollX, textWidth;
	/**
	 * Parallel to elements; setItems always allocates it with the same length.
	 */
	private boolean[] selected = new boolean[]{};
	private Command okCommand, selectCommand, backCommand;
	/**
	 * Receives every command other than ok, back and select; the canvas itself stays the listener
	 * registered with the platform.
	 */
	private CommandListener commandListener;
	private boolean ownCommands;
	
	/**
	 * Updates the select command for the current selection.
	 */
	private Runnable repaintRunnable = new Runnable() {
		
		// Posted by paint through Settings.callLater when callbackPending is set, so the select
		// command is updated outside the paint call.
		public void run() {
			updateCommands(ChoiceCanvas.this);
		}
	};
	
	/**
	 * Controls scrolling of current item text.
	 */
	private WorkerThread scrollThread = new WorkerThread() {
		
		// Waits are in milliseconds: pollWait between passes, idleWait before text starts moving,
		// resetWait before it jumps back.
		private boolean stopped = false;
		private int idleWait = 2000;
		private int pollWait = 10;
		private int resetWait = 1000;
		
		public void runTask() {
			// Each pass waits pollWait. While text is scrolling it pauses idleWait at position 0,
			// moves one pixel left, and once shifted by the whole textWidth pauses resetWait and
			// resets to 0. Otherwise it holds position 0 so the next long text starts from its
			// left edge. Example: textWidth 200 reaches -200 after 200 passes.
			while(!stopped) {
				synchronized (this) {
					try {
						wait(pollWait);
					} catch (InterruptedException e) {}
				}
				if(isTextScrolling(ChoiceCanvas.this)) {
					if(getTextScrollX(ChoiceCanvas.this) == 0) {
						synchronized (this) {
							try {
								wait(idleWait);
							} catch (InterruptedException ex) {}	
						}
					}
					decrementTextScrollX(ChoiceCanvas.this);
					// Together the two tests mean the text has moved left by at least its own
					// width.
					if(-getTextScrollX(ChoiceCanvas.this) == getTextWidth(ChoiceCanvas.this) || 
						-getTextScrollX(ChoiceCanvas.this) > getTextWidth(ChoiceCanvas.this)) {
						synchronized (this) {
							try {
								wait(resetWait);
							} catch (InterruptedException ex) {}
						}
						setTextScrollX(ChoiceCanvas.this,0);
					}
					// Repaints on each moved step so the shifted text is drawn.
					ChoiceCanvas.this.repaint();
				}else{
					setTextScrollX(ChoiceCanvas.this,0);	
				}	
			}
		}
		
		// Only sets the flag; the loop ends after its current wait completes.
		public void requestStop() {
			stopped = true;
		}
	};
	
	/**
	 * Time of the previous pointer release, used to detect a second tap within 300 ms.
	 */
	public long lastPointerTime = 0;
	/**
	 * Static, so it is shared by all instances; it holds the y of the last applied drag step.
	 */
	public static int dragY = 0;
	/**
	 * True while a press began where UiUtil.scrollHitTest reported 3; updateScroll does nothing
	 * while it is set.
	 */
	public boolean dragging = false;
	
	public String label = null;

	/**
	 * @param layoutType Describes the layout for drawing elements
	 * @param choiceType Indicates the type of choice
	 * @param ownCommands True if the canvas adds its own back and ok commands;
	 * no other command listener may be set then.
	 */
	public ChoiceCanvas(int layoutType, int choiceType, boolean ownCommands) {
		// paintGrid draws no choice marks, so exclusive and multiple choice are refused for the
		// grid layout.
		if(layoutType == 3 && (choiceType == 1 || choiceType == 2)) {
			throw new IllegalArgumentException("Incompatible layout and choice type");
		}
		this.ownCommands = ownCommands;
		this.layoutType = layoutType;
		this.choiceType = choiceType;
		if(ownCommands) {
			backCommand = new Command(backLabel, Command.CANCEL, 1);
			addCommand(backCommand);
			// Type 4 gets no ok command, so setChoiceListener ignores its listener and FIRE never
			// triggers ok.
			if(choiceType != 4) {
				okCommand = new Command(okLabel, Command.OK, 1);
				addCommand(okCommand);
			}
		}
		// Created here but added or removed later by updateSelectCommand.
		if(choiceType == 1 || choiceType == 2) {
			selectCommand = new Command(selectLabel, Command.ITEM, 1);
		}
		// Passing this only re-registers the canvas, so it does not trip the ownCommands check in
		// the override.
		setCommandListener(this);
	}
	
	/**
	 * Adds items to the current layout.
	 * @param callbackId Id that can be used to identify the calling window
	 * @param elements Elements to be added
	 */
	public void setItems(int callbackId, Vector elements) {
		this.callbackId = callbackId;
		this.elements = elements;
		// An empty or null Vector leaves no cursor (-1) and a zero-length selection array.
		if(this.elements != null && elements.size() > 0 ) {
			itemCount = elements.size();
			cursorIndex = 0; 
			topIndex = 0;
			selected = new boolean[elements.size()];
			// Exclusive and implicit choices start with the first item selected; multiple choice
			// starts with none.
			if(choiceType == 3 || choiceType == 1) {
				selected[0] = true;
			}
		}else{
			itemCount = 0;
			cursorIndex = -1;
			topIndex = -1;
			selected = new boolean[0];
		}
		// The layout is redone on the next paint.
		layoutDone = false;
	}
	
	/**
	 * Sets the callback listener.
	 * @param listener Listener notified when ok or back is chosen
	 */
	public void setChoiceListener(ResultCallback listener) {
		// A listener is only kept when the canvas made its own ok command (ownCommands and a
		// choice type other than 4); otherwise it is silently dropped.
		if(okCommand != null) {
			choiceListener = listener;
		}
	}
	
	/**
	 * Sets the selected state of the element at the given index.
	 * @param index Index of an item in the chooser
	 * @param selected New selected state of the item
	 */
	public void setSelected(int index, boolean selected) {
		// An index outside the element range is refused with IndexOutOfBoundsException.
		if(this.selected != null && elements != null && index >= 0 && index < elements.size()) {
			// Exclusive and implicit choices allow one selected item, so all others are cleared
			// first.
			if(choiceType == 1 || choiceType == 3) {
				clearSelection();
			}
			this.selected[index] = selected;
			// Grid and column layouts move the cursor to the item. List layouts highlight it
			// through topIndex and set cursorIndex to -1; paintList later derives cursorIndex from
			// where that row is drawn.
			if(layoutType == 3 || layoutType == 2) {
				cursorIndex = index;
			}else if(layoutType == 1 || layoutType == 4) {
				cursorIndex = -1;
				topIndex = index;
			}
			updateScroll(0, cursorIndex);
		}else{
			String string = "elementNum is invalid";
			if(elements == null) {
				string = "List elements are not initialized";
			}
			throw new IndexOutOfBoundsException(string);
		}
	}
	
	/**
	 * Returns the selection for all items.
	 * @return True/false array matching the structure of the row array
	 */
	public boolean[] getSelected() {
		// Returns the live array, so changes by the caller show on the canvas.
		return selected;
	}
	
	/**
	 * Returns all the elements held by the list.
	 * @return Row array
	 */
	public Vector getElements() {
		return elements;
	}
	
	/**
	 * Either adds or replaces the current message header with a new text line.
	 * This should be called before the canvas is first laid out, otherwise
	 * an {@link IllegalStateException} is thrown.
	 * @param message Message to be drawn above the graphic chooser
	 */
	public void setHeader(String message) {
		if(!layoutDone) {
			headerText = message;
		}else{
			throw new IllegalStateException("CustomList instance already shown. " +
			"Setting title possible only before first 'setCurrent()' call ");
		}
	}
	
	public void setCommandListener(CommandListener listener) {
		// Any listener other than this becomes the forward target; the canvas always registers
		// itself with super so commandAction sees each command first.
		if(listener != this) {
			if(ownCommands) {
				throw new IllegalStateException("Cannot add CommandListener - controls uses own commands (by constructor argument)");
			}else{
				commandListener = listener;
			}
		}
		super.setCommandListener(this);
	}
	
	
	/**
	 * Sets the default font to be used when drawing chooser
	 * entries.
	 * @param font Default font
	 */
	public static void setBaseFont(Font font) {
		// The title font keeps the face and size of the new item font but is always plain style.
		itemFont = font;
		titleFont = Font.getFont(itemFont.getFace(), Font.STYLE_PLAIN, itemFont.getSize());
	}
	
	/**
	 * Handles various key events.
	 */
	public void keyPressed(int key) {
		
		try {
			// oldIndex is kept so updateScroll can tell whether the cursor moved up or down.
			int action = getGameAction(key);
			int oldIndex = cursorIndex;
			if (layoutType == 3 || layoutType == 2) {
				navigateGrid(oldIndex, action);
			} else if (layoutType == 1 || layoutType == 4) {
				navigateList(oldIndex, action);
			}
			updateScroll(oldIndex, cursorIndex);
			// For implicit choice the selection follows the cursor: cursorIndex in grid and column
			// layouts, topIndex in list layouts.
			if (choiceType == 3 && 
					(action == Canvas.RIGHT || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.UP)) {
				clearSelection();
				if (layoutType == 3 || layoutType == 2) {
					selected[cursorIndex] = true;
				} else if (layoutType == 1 || layoutType == 4) {
					selected[topIndex] = true;
				}
			}
		} catch (Throwable e) {}
	}

	
	private void navigateGrid(int oldIndex, int action) {
		switch(action) {
			case UP: {	
				// Moves up a row unless the cursor is in the first row. On wrap it goes to the
				// same column in the last row. With 10 items and 4 columns, index 1 goes to 9;
				// index 2 gives 10, past the end, so it goes to 9. With 8 items, index 1 gives 9,
				// and a full last row subtracts 4 to reach 5.
				if(cursorIndex + 1 > columns) {
					cursorIndex -= columns;
				}else if(wrapAround) {
					cursorIndex = (itemCount / columns) * columns + cursorIndex;
					if(cursorIndex >= itemCount) {
						if(itemCount % columns == 0) {
							cursorIndex -= columns;
							break;
						}
						cursorIndex = itemCount - 1;
					}else if(itemCount <= columns) {
						cursorIndex = 0;
					}
				}else{
					// Without wrapping nothing moves; keyPressed still runs updateScroll.
					return;
				}
				break;
			}
			case LEFT: {
				// Left and right step through items in order, crossing row boundaries.
				if(cursorIndex > 0) {
					cursorIndex--;
				}else if (wrapAround) {
					cursorIndex = itemCount - 1;
				}
				break;
			}
			case RIGHT: {
				if(cursorIndex + 1 < itemCount) {
					cursorIndex++;
				}else if(wrapAround) {
					cursorIndex = 0;
				}
				break;
			}
			case DOWN: {
				// Moves down a row when one exists below. On wrap, a cursor in the first row goes
				// to the last item; otherwise it goes to the same column in the first row. With 9
				// items and 4 columns, index 6 goes to 2. With 5 items, index 2 goes to 4.
				if(cursorIndex + 1 + columns <= itemCount) {
					cursorIndex += columns;
				}else if (wrapAround) {
					if(cursorIndex == cursorIndex % columns) {
						cursorIndex = itemCount - 1;
					}else{
						cursorIndex %= columns;
					}
				}else{
					return;
				}
				break;
			}
			case FIRE: {
				// FIRE triggers ok for implicit choice, toggles the item for multiple choice, and
				// makes it the only selected item for exclusive choice.
				if(okCommand != null && choiceType == 3) {
					commandAction(okCommand, this);
				}else if(choiceType == 2) {
					selected[cursorIndex] = !selected[cursorIndex];
				}else if(choiceType == 1) {
					clearSelection();
					selected[cursorIndex] = true;
				}
				break;
			}
			default: {break;}	
		}
	}
	
	public void navigateList(int oldIndex, int action) {
		
		// Here cursorIndex counts scroll steps and topIndex is the highlighted item, and the two
		// move separately.
		switch(action) {
			case UP:
			case LEFT: {
				// At the top of the scroll range with items above, up moves the highlight back one
				// item instead of scrolling.
				if(cursorIndex <= 0 && topIndex > 0) {
					if(topIndex > 0) {
						topIndex--;
						updateScroll(0, 0);
						break;
					}
					cursorIndex = 0;
					break;
				}
				if(cursorIndex >= 1) {
					cursorIndex--;
				}
				break;
			}
			case RIGHT:
			case DOWN: {
				// Scrolls down one step while the visible bottom (cursorIndex * cellHeight plus
				// the visible height) has not reached totalHeight. With cellHeight 20,
				// canvasHeight 200, contentY 40 and totalHeight 300, this stops at cursorIndex 7;
				// later presses move topIndex until the last item.
				if(cursorIndex * cellHeight + canvasHeight - contentY < totalHeight) {
					cursorIndex++;
				}else if(topIndex + 1 < itemCount){
					topIndex++;
					updateScroll(0, 0);
				}
				break;
			}
			case FIRE: {
				if(okCommand != null && choiceType == 3) {
					commandAction(okCommand, this);
				}else if(choiceType == 2) {
					selected[topIndex] = !selected[topIndex];
				}else if(choiceType == 1) {
					clearSelection();
					selected[topIndex] = true;
				}
				break;
			}
			default: {break;}
		}
	}
	
	/**
	 * Paints the background, the items in the current layout,
	 * the title and the header.
	 */
	public void paint(Graphics graphics) {
		
		try {
			graphics.setFont(itemFont);
			graphics.setColor(foregroundColor);
			// Canvas size is read on each paint, and layout and scroll math use these cached
			// values.
			canvasWidth = getWidth();
			canvasHeight = getHeight();
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			graphics.setColor(backgroundColor);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			
			// layoutItems runs before the layout paint method, which finishes sizing and sets
			// layoutDone.
			if(!layoutDone) {
				layoutItems(elements);
			}
			if (showScrollBar) {
				UiUtil.fillArea(graphics, contentY - headerHeight , canvasWidth, canvasHeight - (contentY - headerHeight));
			}	
			switch (layoutType) {
				case 1: {
					paintList(graphics);
					break;	
				}
				case 4: {
					paintList(graphics);
					break;	
				}
				case 2: {
					paintSingleColumn(graphics);
					break;
				}
				case 3: {
					paintGrid(graphics);
					break;
				}
				default:
					break;
			}
			
			if(title != null) {
				// Each paint method leaves the origin shifted by scrollOffset, so this undoes it
				// and the title stays fixed.
				graphics.translate(0, -scrollOffset);
				UiUtil.drawTitle(graphics, title);
				graphics.translate(0, scrollOffset);
			}
			
			// The header is painted after the items so it covers rows scrolled up under it.
			if(headerText != null) {
				final int baseLine = title == null ? 0 : UiUtil.titleBarHeight;
				graphics.translate(0, -scrollOffset);
				graphics.setClip(0, contentY - headerHeight, canvasWidth, contentY);
				graphics.setColor(backgroundColor);
				graphics.fillRect(0, baseLine, canvasWidth, headerHeight);
				if (showScrollBar) {
					UiUtil.fillArea(graphics, contentY - headerHeight , canvasWidth, canvasHeight - (contentY - headerHeight));
				}	
				UiUtil.drawTextLines(headerText, marginLeft, baseLine + textOffsetY, 
					canvasWidth - (marginLeft + marginRight), graphics, titleFont, false);
				// The separator line under the header is drawn only when the content is taller
				// than the visible area.
				if (elements != null && canvasHeight - contentY < totalHeight) {
					graphics.setColor(UiUtil.palette[3]);
					graphics.drawLine(UiUtil.scrollBarWidth, contentY - 1, canvasWidth, contentY - 1);
				}
				graphics.translate(0, scrollOffset);
			}
		}catch(Exception e) {}
		if(callbackPending) {
			Settings.callLater(this.repaintRunnable);
		}
	}

	private void paintGrid(Graphics graphics) {
		
		if(elements == null || elements.size() == 0) {
			return;
		}
		if(!layoutDone) {
			// Columns come from the width left beside the scroll bar, and the remainder centres
			// the grid. Width 240, scroll bar 6, margin 2 and cellWidth 48 give 232 pixels, so 4
			// columns, with contentX moved 20 right.
			columns = (canvasWidth - UiUtil.scrollBarWidth - marginRight) / cellWidth;
			contentX += ((canvasWidth - UiUtil.scrollBarWidth - marginRight) % cellWidth) / 2;
			totalHeight = cellHeight * (itemCount / columns);
			textOffsetY = UiUtil.textOffset(UiUtil.lineHeight(null, titleFont), titleFont);
			// Reserves one title-font line above the grid, where the cursor item's text is drawn.
			contentY += UiUtil.lineHeight(null, titleFont);
			updateScroll(0, cursorIndex);
			// A partial last row still adds a full row of height.
			if(itemCount % columns != 0) {
				totalHeight += cellHeight;
			}
			if(totalHeight < (canvasHeight - contentY)) {
				totalHeight = canvasHeight - contentY;
			}
			layoutDone = true;
		}
		
		// The strip above the grid shows the text of the item under the cursor.
		MessageRecord r = (MessageRecord)elements.elementAt(cursorIndex);
		if(r != null) {
			currentItemText = r.getText();
		}
		graphics.translate(0,scrollOffset);
		for(int i = 0; i < itemCount; i++) {
			final int localX = contentX + cellWidth * (i % columns);
			final int localY = contentY + cellHeight * (i / columns);
			final Image image = ((MessageRecord)elements.elementAt(i)).image;
			// The highlighted cell is the one whose position equals the cursor coordinates from
			// computeGridScroll.
			if(localX == cursorX && localY == cursorY) {
				if(selectionImage != null) {
					graphics.drawImage(selectionImage, localX + (cellWidth / 2), localY + (cellHeight / 2), 
						Graphics.HCENTER | Graphics.VCENTER);
				}else{
					graphics.setColor(selectionColor);
					if(roundSelection) {
						UiUtil.drawSelection(graphics, localX, localY, cellWidth, cellHeight, roundSelection);
					}else{
						graphics.fillRoundRect(localX, localY, cellWidth, cellHeight, 8, 8);
					}
				}
			}
			if(image != null) {
				graphics.drawImage(image, localX + (cellWidth/ 2), localY + (cellHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
			}else{
				UiUtil.drawPlaceholder(graphics, localX + (cellWidth/ 2), localY + (cellHeight / 2));
			}
		}
		// The scroll bar is drawn in screen coordinates; the pair of translations that follows
		// leaves the origin unshifted for the text strip.
		graphics.translate(0, -scrollOffset);
		UiUtil.drawScrollBar(graphics, canvasWidth - UiUtil.scrollBarWidth, contentY, canvasHeight - contentY, totalHeight, scrollOffset);
		graphics.translate(0, scrollOffset);
		graphics.translate(0, -scrollOffset);
		// Clears the strip above contentY so grid rows scrolled upward do not show behind the
		// text.
		graphics.setClip(0, 0, canvasWidth, contentY);
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, canvasWidth, contentY);
		graphics.setClip(Settings.mirrorLayout ? marginRight - UiUtil.scrollBarWidth : marginLeft, 0, 
			canvasWidth - marginLeft - marginRight - UiUtil.scrollBarWidth, contentY);
		graphics.setFont(titleFont);
		graphics.setColor(foregroundColor);
		if(currentItemText != null) {
			textWidth = titleFont.stringWidth(currentItemText);
			// Text wider than the canvas starts the scroll thread the first time; later paints
			// find it alive and only set textScrolling.
			if(textWidth > canvasWidth) {
				if(!scrollThread.isAlive()) {
					try{
						scrollThread.start();
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				textScrolling = true;
			}else{
				textScrolling = false;
			}
			// The strip's baseline sits below the title bar and header when they are present.
			int baseLine = textOffsetY;
			if(title != null) {
				baseLine += UiUtil.titleBarHeight;
			}
			if(headerText != null) {
				baseLine += headerHeight;
			}
			graphics.drawString(currentItemText, marginLeft + textScrollX, baseLine, Graphics.BASELINE | Graphics.LEFT);
		}
		graphics.setColor(foregroundColor);
		graphics.drawLine(0, contentY - 1, canvasWidth, contentY - 1);
		graphics.translate(0, scrollOffset);
	}

	private void paintSingleColumn(Graphics g) {
		
		if(elements == null || elements.size() == 0) {
			return;
		}
		if(!layoutDone) {
			// One item per cellHeight row, with totalHeight raised to at least the visible height.
			columns = 1;
			totalHeight = cellHeight * itemCount;
			if(totalHeight < (canvasHeight - contentY)) {
				totalHeight = canvasHeight - contentY;
			}
			updateScroll(0, cursorIndex);
			layoutDone = true;
		}
		g.translate(0, scrollOffset);
		for(int i = 0, localX = contentX, localY = contentY; i < itemCount; 
			i++, localY = contentY + cellHeight * i) {
			MessageRecord r = (MessageRecord)elements.elementAt(i);
			Image image =  r.image;
			// The cursor row is the one whose y equals cursorY from computeGridScroll.
			if(localY == cursorY) {
				if(selectionImage != null) {
					UiUtil.drawImage(g, selectionImage, localX + (cellWidth / 2),
						localY + (cellHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
				}else{
					g.setColor(selectionColor);
					if(roundSelection) {
						UiUtil.drawSelection(g, localX , localY, 
							canvasWidth - localX - marginRight - UiUtil.scrollBarWidth, cellHeight, roundSelection);
					}else{
						UiUtil.drawRoundSelection(g, localX, localY, 
							canvasWidth - localX - marginRight - UiUtil.scrollBarWidth, cellHeight, 8, 8);
					}
				}
				// Clips the cursor row to the text area right of the image cell so scrolling text
				// does not draw over the image or the scroll bar; mirrored layout uses the other
				// edge.
				g.setClip(Settings.mirrorLayout ? marginRight + UiUtil.scrollBarWidth : localX + cellWidth, localY, 
					canvasWidth - (localX + cellWidth + marginRight + UiUtil.scrollBarWidth), cellHeight);
				g.setFont(itemFont);
				g.setColor(foregroundColor);
				currentItemText = r.getText();
				if(currentItemText != null) {
					textWidth = itemFont.stringWidth(currentItemText);
					if(textWidth > canvasWidth) {
						if(!scrollThread.isAlive()) {
							try{
								scrollThread.start();
							}catch(Exception e) {
								e.printStackTrace();
							}
						}
						textScrolling = true;
					}else{
						textScrolling = false;
					}
					UiUtil.drawClippedText(g, currentItemText, localX + cellWidth + textScrollX, 
						localY + textOffsetY, Graphics.BASELINE | Graphics.LEFT, canvasWidth);
				}
				// Resets the clip to the whole canvas; the height subtracts scrollOffset because
				// the origin is still translated.
				g.setClip(0, 0, canvasWidth, canvasHeight - scrollOffset);
			}else {
				g.setFont(itemFont);
				g.setColor(foregroundColor);
				UiUtil.drawClippedText(g, r.getText(), localX + cellWidth, localY + textOffsetY, 
					Graphics.BASELINE | Graphics.LEFT, canvasWidth);
			}
			if(image != null) {
				UiUtil.drawImage(g, image, localX + (cellWidth / 2), localY + imageOffsetY, Graphics.HCENTER | Graphics.BOTTOM);
			}
			// The mark goes in the check column that layoutItems reserves for exclusive and
			// multiple choice.
			UiUtil.drawChoiceMark(g, choiceType, selected[i], marginLeft + (UiUtil.checkWidth() / 2), localY + (cellHeight / 2));
		}
		g.translate(0, -scrollOffset);
		UiUtil.drawScrollBar(g, canvasWidth - UiUtil.scrollBarWidth, contentY, canvasHeight - contentY, totalHeight, scrollOffset);
		g.translate(0, scrollOffset);
	}

	private void paintList(Graphics graphics) {
		
		if(elements == null || elements.size() == 0) {
			return;
		}
		if(!layoutDone) {
			// List layouts do not set totalHeight here; rows whose getRowSpan() is -1 add to it
			// inside the loop.
			columns = 1;
			updateScroll(0, cursorIndex);
			layoutDone = true;
		}
		graphics.translate(0, scrollOffset);
		// Rebuilt on each paint from the heights of the items above topIndex.
		itemOffset = 0;
		for(int i = 0, localX = contentX, localY = contentY; i < itemCount; i++) {
			try {
				localX = contentX;
				MessageRecord record = (MessageRecord)elements.elementAt(i);
				boolean cursor = i == topIndex;
				if(i < topIndex) {
					itemOffset += record.getRowSpan() * cellHeight;
					if(layoutType == 4 && record.image != null) {
						itemOffset += record.image.getHeight();
					}
				}
				int h = 0;
				UiUtil.drawChoiceMark(graphics, choiceType, selected[i], 
					marginLeft + (UiUtil.checkWidth() / 2), localY + (cellHeight / 2));
				if(record.image != null) {
					// Layout 4 draws the image centred across the width above the text and moves
					// the text down by its height; layout 1 puts the image in a left cell and
					// moves the text right by cellWidth.
					if(layoutType == 4) {
						graphics.drawImage(record.image, canvasWidth / 2, localY + 
							record.image.getHeight() / 2,
							Graphics.HCENTER | Graphics.VCENTER);
						localY += record.image.getHeight();
						h += record.image.getHeight();
						if(record.getRowSpan() == -1) {
							totalHeight += record.image.getHeight();
						}
					}else if(layoutType == 1) {
						UiUtil.drawImage(graphics, record.image, localX + (cellWidth / 2), 
							localY + imageOffsetY, Graphics.HCENTER | Graphics.BOTTOM);
						localX += cellWidth;
					}
				}else{
					// Rows without an image only get a 2 pixel indent.
					localX += 2;
				}	
				int lines = 0;
				if(layoutType == 4) {
					lines = UiUtil.drawTextLines(record.getText(), localX, localY + textOffsetY, 
						canvasWidth - (localX + marginRight + UiUtil.scrollBarWidth) , graphics, itemFont, true);
				}else if(layoutType == 1){
					lines = UiUtil.drawTextLines(record.getText(), localX, localY + textOffsetY, 
						canvasWidth - (localX + marginRight + UiUtil.scrollBarWidth), graphics, itemFont, false);
					if(record.subText != null && record.subText.length() != 0) {
						lines += UiUtil.drawTextLines(record.subText, localX, localY + textOffsetY + (lines * itemFont.getHeight()), 
							canvasWidth - (localX + marginRight + UiUtil.scrollBarWidth), graphics,itemFont, false);
					}
				}
				// A row span of -1 means the height follows the wrapped text
				if(record.getRowSpan() == -1) {
					// Converts wrapped text lines into cellHeight units, rounded up. Three lines
					// of a 15 pixel font are 45 pixels; with cellHeight 20, 45 / 20 = 2 and 40 <
					// 45, so 3.
					if(lines * itemFont.getHeight() > cellHeight) {
						int newLines = lines * itemFont.getHeight() / cellHeight;
						if(newLines * cellHeight < lines * itemFont.getHeight()) {
							newLines++;
						}
						lines = newLines;
					}
					record.lines = lines;
					totalHeight += record.getRowSpan() * cellHeight;
				}
				localY = localY + record.getRowSpan() * cellHeight;
				int yOffset = h + record.getRowSpan() * cellHeight;
				// The outline spans the image and the rows of the highlighted item, drawn at
				// itemOffset; it is skipped when selectionColor equals the background.
				if(cursor) {
					if(selectionColor != backgroundColor) {
						graphics.setColor(selectionColor);
						graphics.drawRect(contentX, itemOffset, canvasWidth - 4, yOffset);
					}
					// After setSelected on a list, cursorIndex is -1 and is derived from this
					// row's bottom. localY 400, visible height 160 and cellHeight 20 give 12,
					// followed by a scroll update and another repaint.
					if(cursorIndex == -1) {
						cursorIndex = (localY - (canvasHeight - contentY)) / cellHeight;
						updateScroll(0, cursorIndex);
						repaint();
					}
				}
			}catch(Exception e) {}	
		}	
		graphics.translate(0, -scrollOffset);
		UiUtil.drawScrollBar(graphics, canvasWidth - UiUtil.scrollBarWidth, contentY, canvasHeight - contentY, totalHeight, scrollOffset);
		graphics.translate(0, scrollOffset);
	}
	
	/**
	 * Determines coordinates of the current item and updates
	 * the scroll position accordingly.
	 * @param oldIndex Index before update
	 * @param newIndex Index after update
	 */
	private void updateScroll(int oldIndex, int newIndex) {
		
		// While dragging, only pointerDragged changes scrollOffset.
		if(dragging) {
			return;
		}
		if(layoutType == 3 || layoutType == 2) {
			scrollOffset = computeGridScroll();
		}else if(layoutType == 1 || layoutType == 4) {
			scrollOffset = computeListScroll(oldIndex, newIndex);
		}
		// Content never moves below its top position.
		if(scrollOffset > 0) {
			scrollOffset = 0;
		}
		repaint();
	}

	private int computeGridScroll() {

		int scroll = 0;
		// Each cursor move restarts the current item's text from its left edge.
		textScrollX = 0;
		if(columns != 0) {
			cursorY = contentY + cursorIndex / columns * cellHeight;
			cursorX = contentX + cursorIndex % columns * cellWidth;
			// Aligns the cursor cell's bottom with the canvas bottom. Height 200, contentY 40,
			// cellHeight 50, 4 columns: index 8 gives cursorY 140 and scroll 10, clamped to 0;
			// index 12 gives cursorY 190 and scroll -40.
			scroll = canvasHeight - cursorY - cellHeight;
		}
		return scroll;
	}

	private int computeListScroll(int oldIndex, int newIndex) {
		
		// With no cursor the list shows from the top.
		if(cursorIndex == -1) {
			return 0;
		}
		// Moving up: once the scroll top is above the highlighted item's top, the previous item
		// becomes highlighted.
		if(cursorIndex < oldIndex && cursorIndex * cellHeight < itemOffset && topIndex - 1 >= 0) {
			topIndex--;
		}
		// Moving down: once the scrolled-to step passes the end of the highlighted item, including
		// its image in layout 4, the next item becomes highlighted.
		if(cursorIndex > oldIndex) {
			int offset = ((MessageRecord)elements.elementAt(topIndex)).getRowSpan() * cellHeight;
			if(layoutType == 4 && ((MessageRecord)elements.elementAt(topIndex)).image != null) {
				offset += ((MessageRecord)elements.elementAt(topIndex)).image.getHeight();
			}
			if(((cursorIndex + 1) * cellHeight) > (itemOffset + offset) && (topIndex + 1) < elements.size()) {
				topIndex++;
			}
		}
		// Each cursor step scrolls exactly one cellHeight.
		return -cursorIndex * cellHeight;
	}
	
	/**
	 * Handles commands for this chooser.
	 */
	public void commandAction(Command command, Displayable displayable) {
		
		if(command != null) {
			// Before dispatch, each record's callback gets onDismiss for ok, back, or any command
			// while a forward listener is set.
			if((command == okCommand || command == backCommand || commandListener != null) && elements != null) {
				for(int i = 0; i < elements.size(); i++) {
					MessageRecord r = (MessageRecord)elements.elementAt(i);
					if(r.callback != null) {
						r.callback.onDismiss();
					}
				}	
			}
			// The select command acts like a FIRE key press.
			if(command == selectCommand) {
				keyPressed(getKeyCode(FIRE));
				return;
			}
			if(command == backCommand) {
				if(choiceListener != null) {
					// Back reports an all-false array of the same length so nothing counts as
					// chosen; ok reports the live array.
					choiceListener.onResult(callbackId, new boolean[selected.length], elements);
				}	
			}else if(command == okCommand) {
				if(choiceListener != null) {
					choiceListener.onResult(callbackId, selected, elements);
				}	
			}
			// Other commands go to the forward listener, except a command matching
			// UiUtil.isCommand(command, 8) on a displayable titled Settings.getString(584), which
			// calls Main.loginScreen instead.
			if((command != okCommand && command != backCommand && command != selectCommand) && commandListener != null){
				if(UiUtil.isCommand(command, 8) && 
					displayable.getTitle().equals(Settings.getString(584))) {
					Main.loginScreen(Settings.getString(470));
				}else{
					commandListener.commandAction(command, displayable);
				}
			}
		}
	}
	
	/**
	 * Sets up content layout with the given row array.
	 * @param imageItems Row array
	 */
	private void layoutItems(Vector imageItems) {
		
		// These values are added to, not assigned, starting from the field values.
		contentX += marginLeft;
		if(title != null) {
			contentY += UiUtil.titleBarHeight;
		}
		// Exclusive and multiple choice reserve a check-mark column plus 2 pixels on the left.
		if(choiceType != 3 && choiceType != 4) {
			contentX += UiUtil.checkWidth() + 2;
		}
		// Layout 4 and a null Vector skip sizing cells from an image.
		if(layoutType == 4 || imageItems == null) {
			
		}else{
			for(int i = 0; i < imageItems.size(); i++){
				Image image = ((MessageRecord)imageItems.elementAt(i)).image;
				if(image != null) {
					// The cell is 1.5 times the first image found; a 32×32 image gives 48×48.
					cellWidth = image.getWidth() + image.getWidth() / 2;
					cellHeight = image.getHeight() + image.getHeight() / 2;
					imageOffsetY = UiUtil.imageOffset(cellHeight, image.getHeight());
					break;
				}	
			}
		}
		if(layoutType == 3) {
			if(cellHeight == 0) {
				cellHeight = UiUtil.defaultCellSize + UiUtil.defaultCellSize / 2;
				cellWidth  = UiUtil.defaultCellSize + UiUtil.defaultCellSize / 2;
			}
		}else{
			// Non-grid rows are always at least one item-font line tall.
			if(cellHeight != 0) {
				if(cellHeight < itemFont.getHeight()) {
					cellHeight = UiUtil.lineHeight(null ,itemFont);
				}
			}else{
				cellHeight = UiUtil.lineHeight(UiUtil.defaultImage ,itemFont);
			}	
		}
		// Even sizes keep the halving used for centring exact.
		if(cellWidth % 2 != 0) {
			cellWidth++;
		}
		if(cellHeight % 2 != 0) {
			cellHeight++;
		}
		textOffsetY = UiUtil.textOffset(cellHeight, itemFont);
		if(headerText != null) {
			// Header lines are rounded up to whole cellHeight rows, the same way as wrapped list
			// rows, and headerHeight pushes contentY down.
			int lines = UiUtil.countTextLines(headerText, canvasWidth - (marginLeft + marginRight), titleFont);
			
			if(lines * itemFont.getHeight() > cellHeight) {
				int newLines = lines * itemFont.getHeight() / cellHeight;
				if(newLines * cellHeight < lines * itemFont.getHeight()) {
					newLines++;
				}
				lines = newLines;
			}
			headerHeight = lines * cellHeight + textOffsetY - itemFont.getBaselinePosition();
			contentY += headerHeight;
		}
	}
	
	/**
	 * Clears selection for all items.
	 */
	private void clearSelection() {
		
		// Keeps the array length and only resets every flag.
		for(int i = 0; i < selected.length; i++ ) {
			selected[i] = false;
		}
	}
	
	public void keyRepeated(int key) {
		// A held key repeats the navigation step.
		keyPressed(key);
	}
	
	public void hideNotify() {
		// Stops scrolling while hidden; the thread keeps running and holds textScrollX at 0.
		textScrolling = false;
	}
	
	/**
	 * Returns the title of the grid layout.
	 */
	public String getTitle() {
		
		if(title != null) {
			return title;
		}
		return super.getTitle();
	}
	
	/**
	 * Called by the runnable to add or remove the select command
	 * depending on the selection state of the current item.
	 */
	private void updateSelectCommand() {
		
		// Select is offered only while the current item is unselected; the grid is not handled
		// because the constructor refuses choice types 1 and 2 for it.
		if(choiceType == 1 || choiceType == 2) {
			if(layoutType == 2) {
				if(selected[cursorIndex]) {
					removeCommand(selectCommand);
				}else{
					addCommand(selectCommand);
				}
			}else if(layoutType == 1 || layoutType == 4) {
				if(selected[topIndex]) {
					removeCommand(selectCommand);
				}else{
					addCommand(selectCommand);
				}	
			}
		}
	}
	
	public void pointerReleased(int mouseX, int mouseY) {
		
		// Taps on the title or header are ignored.
		if(mouseY < contentY) {
			return;
		}
		int hit = UiUtil.scrollHitTest(mouseX, mouseY, 
			canvasWidth - UiUtil.scrollBarWidth, 
			contentY, canvasHeight - contentY, totalHeight, scrollOffset); 
		// Hit 1 adds one cellHeight to the scroll offset and hit 2 subtracts one; any scroll-bar
		// hit ends handling.
		if(hit != 0) {
			if(hit == 1) {
				scrollOffset += cellHeight;
				repaint();
			}else if(hit == 2){
				scrollOffset -= cellHeight;
				repaint();
			}
			return;
		}
		int baseX = contentX;
		// Choice type 4 ignores taps on items.
		if(choiceType != 4) {
			final long now = System.currentTimeMillis();
			int newIndex = indexAt(mouseX, mouseY);
			int key = directionKey(cursorIndex, newIndex);	
			// The tap becomes one key press per index of distance; from cursor 2 to a grid tap at
			// 5 gives three RIGHT presses.
			int count = Math.abs(newIndex - cursorIndex);
			for(int i = 0; i < count && key != -1000; i++) {
				keyPressed(key);
			}
			// A tap left of the item area, or a second tap on the same index within 300 ms, fires
			// the item.
			if(mouseX < baseX || (newIndex == cursorIndex && now - lastPointerTime <= 300)) {
				keyPressed(getKeyCode(FIRE));
			}
			lastPointerTime = now;
		}
	}
	
	public void pointerPressed(int mouseX, int mouseY) {
		
		if(mouseY < contentY) {
			return;
		}
		int hit = UiUtil.scrollHitTest(mouseX, mouseY, 
			canvasWidth - UiUtil.scrollBarWidth, 
			contentY, canvasHeight - contentY, totalHeight, scrollOffset);
			
		// A drag only starts when the press lands in the region scrollHitTest reports as 3.
		if(hit == 3) {
			dragY = mouseY;
			dragging = true;
		}else{
			dragging = false;
		}
	}
	
	public void pointerDragged(int mouseX, int mouseY) {
		
		if(mouseY < contentY) {
			return;
		}
		if(dragging) {
			// Moves of a third of a cell or less are ignored, and dragY only advances on applied
			// steps, so small moves add up.
			if(Math.abs(mouseY - dragY) > cellHeight / 3) {
				int hit = UiUtil.scrollHitTest(mouseX, mouseY, 
					canvasWidth - UiUtil.scrollBarWidth, 
					contentY, canvasHeight - contentY, totalHeight, scrollOffset);
				if(hit != 3) {
					return;
				}
				scrollOffset = UiUtil.scrollDrag(getWidth() - UiUtil.scrollBarWidth, contentY, 
					canvasHeight - contentY, totalHeight, scrollOffset, dragY, mouseY);
				dragY = mouseY;
				repaint();
			}
		}	
	}
	
	private int directionKey(int from , int to) {
		
		int key = -1000;
		// The grid uses left and right so each press moves one item; -1000 means no movement.
		if(to - from > 0) {
			if(layoutType == 3) {
				key = getKeyCode(RIGHT);
			}else{
				key = getKeyCode(DOWN);
			}	
		}else if(to - from < 0) {
			if(layoutType == 3) {
				key = getKeyCode(LEFT);
			}else{
				key = getKeyCode(UP);
			}
		}
		return key;
	}
	
	
	private int indexAt(int mouseX, int mouseY) {
		
		if(layoutType == 3) {
			// Grid hit index: row times columns plus the column of the tapped cell.
			// With 4 columns, cellWidth 30, contentX 0, contentY 0, no scroll and cellHeight 40, a
			// tap at (70, 90) gives 2 * 4 + 2 = 10.
			return (-scrollOffset + mouseY - contentY) / cellHeight * columns + (mouseX - contentX)/ cellWidth;
		}
		// List hit row in cellHeight units with the scroll undone: offset -40, contentY 40, y 100
		// and cellHeight 20 give row 5.
		return (-scrollOffset + mouseY - contentY) / cellHeight; 
	}
	
	/**
	 * For internal use only.
	 */
	public static void updateCommands(ChoiceCanvas chooser) {
		// Called from repaintRunnable.
		chooser.updateSelectCommand();
	}
	
	/**
	 * For internal use only.
	 */
	public static boolean isTextScrolling(ChoiceCanvas chooser) {
		 return chooser.textScrolling;
	}
	
	/**
	 * For internal use only.
	 */
	public static int getTextScrollX(ChoiceCanvas chooser) {
		return chooser.textScrollX;
	}
	
	/**
	 * For internal use only.
	 */
	public static int decrementTextScrollX(ChoiceCanvas chooser) {
		// Returns the value before the decrement.
		return chooser.textScrollX--;
	}
	
	/**
	 * For internal use only.
	 */
	public static int getTextWidth(ChoiceCanvas chooser) {
		return chooser.textWidth;
	}
	
	/**
	 * For internal use only.
	 */
	public static int setTextScrollX(ChoiceCanvas chooser, int value) {
		// Returns the value just assigned.
		return chooser.textScrollX = value;
	}
}
