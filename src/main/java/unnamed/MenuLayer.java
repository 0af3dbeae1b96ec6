/*
 * Builds a command menu anchored above the softkey bar, with at most half the screen height of
 * visible rows. The constructor drops null items, applies the variant to each item, sizes the menu
 * from the first item's height and places a ScrollList just below a border strip. Touch handlers
 * send bar-area presses to the softkey panel and the rest to the list. refresh repeats the
 * geometry from the stored item count and row height after the screen size changes. With no items,
 * list stays null and the touch handlers fall through.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * With no non-null items the fields keep their zero defaults, so the layer has zero height and no
 * list.
 */
public final class MenuLayer 
	extends AbstractMenuLayer {
	private int top;
	private int width; // Menu width or screen width
	private int height; // Menu height
	private int itemHeight; // Height of a single item
	private ScrollList list;
	private int variant;
	private int itemCount;

	/**
	 * Uses the screen id of the display that is current when the menu is built.
	 */
	public MenuLayer(Command2[] items) {
		this(((UserInterface) MainCanvas.getInstance()
				.getCurrentDisplay()).screenId, items, 0, 0);
	}

	public MenuLayer(Command2[] items, int variant) {
		this(((UserInterface) MainCanvas.getInstance()
				.getCurrentDisplay()).screenId, items, 0, variant);
	}

	public MenuLayer(int screenId, Command2[] items, int firstItem, int variant) {
		super(screenId, new SoftkeyBar(MenuEntry.DEFAULT_ITEM, MenuEntry.ALTERNATE_ITEM));
		
		// Working on the filtered copy keeps null entries out of the list and out of the row
		// count.
		items = filterNull(items);
		if(items.length > 0) {
			this.variant = variant;
			for (int i = 0; i < items.length; i++) {
				items[i].setVariant(variant);
			}
			// Row height comes from the first item only and is read after setVariant has run on
			// every item.
			this.itemHeight = items[0].getHeight2();
			// For example, screenHeight 320 and itemHeight 20 allow 320/2/20 = 8 rows, so 12 items
			// give height 160.
			this.height = itemHeight * Math.min(items.length, maxVisibleRows());
			// The menu sits on the softkey bar; top also leaves room for the border strip of
			// menuVariant pixels that paint draws.
			this.top = UiStyle.screenHeight - SoftkeyBar.barHeight - height - UiStyle.menuVariant;
			this.width = UiStyle.screenWidth;
	
			this.list = new ScrollList(new ScreenBackdrop(screenId,
					variant == 0 ? 4 : 5));
			// The list starts one border strip below top, so the strip and the list never overlap.
			this.list.setBounds(0, top + UiStyle.menuVariant, width, height);
			this.list.setComponentsAt(items, 0);
			this.list.setMode(1);
			
			this.itemCount = items.length;
			
			this.rootGroup = list;
			this.setFocusedItem(list);
			this.rootGroup.layout();
		}
	}

	public void paint(Graphics g) {
		// Bar above the menu items
		g.setColor(UiStyle.menuBorderColor);
		// The strip spans from top to exactly where the list begins.
		g.fillRect(0, top, width, UiStyle.menuVariant);

		super.paint(g);
	}

	/**
	 * Counts first, then copies in order, so the result has no spare slots; all-null input gives
	 * an empty array, and items itself must not be null.
	 */
	public static final Command2[] filterNull(Command2[] items) {
		int count = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				count++;
			}
		}
		Command2[] t = new Command2[count];
		int n = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				t[n++] = items[i];
			}
		}
		return t;
	}

	/**
	 * Integer division by itemHeight, so the row height must be nonzero.
	 */
	private int maxVisibleRows() {
		return UiStyle.screenHeight / 2 / itemHeight;
	}

	public int getHeight() {
		return height;
	}

	public int getType() {
		// Variant 0 reports type 2 and any other variant reports type 3, matching the backdrop
		// choice of 4 or 5.
		return variant == 0 ? 2 : 3;
	}

	public boolean isFocusable() {
		return true;
	}

	/**
	 * Gives null when there is no list or its component array is not a Command2 array at run time.
	 */
	public Command2[] getItems() {
		if (list != null) {
			if (list.getComponents() instanceof Command2[]) {
				return (Command2[]) list.getComponents();
			}
		}
		return null;
	}

	public boolean onPointerDown(int x, int y) {
		return list != null && list.pointerPressed(x, y);
	}

	public boolean onClick(int x, int y, int downX, int downY) {
		// Presses that start inside the bar, from screenHeight - barHeight to screenHeight, go to
		// the softkey panel whatever the release point.
		if (downY >= UiStyle.screenHeight - SoftkeyBar.barHeight
				&& downY <= UiStyle.screenHeight - SoftkeyBar.barHeight
						+ SoftkeyBar.barHeight) {
			return super.panel.onPointerReleased(x, y, downX, downY);
		}

		// Returning false leaves presses above the menu to other handlers.
		if (downY < top || list == null) {
			// Don't capture other click events
			return false;
		}

		if (list.isInScrollArea(downX, downY)) {
			return list.pointerDragged(x, y, downX, downY);
		}

		// A press outside the scroll area first moves the selection to the release point, then
		// runs the selected item's action.
		list.pointerDragged(x, y, downX, downY);

		return list.fireSelectedAction();
	}

	/**
	 * Always reports the event as handled, whether or not an item was hit.
	 */
	public boolean onScroll(int x1, int y1, int x2, int y2) {
		if (list != null && !list.pointerReleased(x1, y1, x2, y2)) {
			if (!list.isDragging()) {
				// When the list neither consumes the release nor is dragging, the end point (x2,
				// y2) is hit-tested against each item's bounds, edges included.
				for (int i = 0; i < list.getComponents().length; i++) {
					int cLeft = list.getComponents()[i].getX();
					int cTop = list.getComponents()[i].getY();
					int cRight = cLeft
							+ list.getComponents()[i].getWidth2();
					int cBottom = cTop
							+ list.getComponents()[i].getHeight2();

					if (x2 >= cLeft && x2 <= cRight && y2 >= cTop && y2 <= cBottom) {
						// Select the touched item
						list.setSelectedIndex(i);
						// The list steps one row in each direction after selecting, in an order
						// set by whether the drag went down or up.
						if (y1 < y2) {
							list.scrollStepDown();
							list.scrollStepUp();
						} else {
							list.scrollStepUp();
							list.scrollStepDown();
						}
						return true;
					}
				}
			}
		}
		return true;
	}
	
	public void refresh(){
		this.width = UiStyle.screenWidth;
		// An empty menu gets zero height without calling maxVisibleRows, whose division would fail
		// with a zero row height.
		this.height = itemCount == 0 ? 0 : itemHeight * Math.min(itemCount, maxVisibleRows());
		
		new StringBuffer().append("Menu Layer - numOfItems: ").append(itemCount).toString();
		
		this.top = UiStyle.screenHeight - SoftkeyBar.barHeight - height - UiStyle.menuVariant;
		
		if (list != null) {
			list.setBounds(0, top + UiStyle.menuVariant, width, height);
		}
		// The softkey labels are repositioned too, since they depend on the same screen
		// dimensions.
		SoftkeyBar.layoutLabels();
		new StringBuffer().append("Menu Layer - width: ").append(width)
				.append(" height: ").append(height).toString();
		new StringBuffer().append("Menu Layer - top: ").append(top)
				.append(" StyleManager.MENU_THICKBAR_H: ").append(UiStyle.menuVariant).toString();
	}
	
	
}
