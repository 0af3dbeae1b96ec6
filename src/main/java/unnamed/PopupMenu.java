/*
 * Pops up a list of entries anchored to an owning widget, drawn with a border frame. layoutItems
 * copies the entries, turns non-selectable ones into highlighted items, sizes the list to the
 * visible row limit and places it below the owner, or above or centred on it when there is no room
 * below. The inner ItemList is created and added once and reused by later layouts; refresh lays it
 * out again from its current items and selection.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PopupMenu extends Container{
    private ItemList menuList;
    private LabelFactory owner;
    private int menuWidth;
    private int innerWidth;
    private int menuHeight;
    private int itemsHeight;
    private int menuX;
    private int menuY;

    public PopupMenu(ListEntry[] items, int selectedIndex, ChoiceItem owner) {
        // The current screen must be a Screen2; its id becomes the popup's screen id.
        this(((Screen2)(AppController.getInstance().getCurrentScreen())).id, items, selectedIndex, owner);
    }

    private PopupMenu(int screenId, ListEntry[] originalItems, int selectedIndex, LabelFactory owner) {
        super(screenId, new ActionPair(MenuEntry.DEFAULT_ITEM, MenuEntry.ALTERNATE_ITEM));
        this.owner = owner;
        layoutItems(originalItems, selectedIndex);
    }

    public final boolean isFullScreen() { return false; }

    private void layoutItems(ListEntry[] originalItems, int selectedIndex) {
        if (originalItems != null) {
            ListEntry[] copySubItems;
            // An empty copy leaves the popup as it was, without a list change.
            if ((copySubItems = MenuUtils.copyEntries(originalItems)).length <= 0)
                return;
            
            int i;
            for (i = 0; i < copySubItems.length; ++i) {
            	ListEntry item = copySubItems[i];
                // Entries that are not SelectableEntry become HighlightedItem with the same title,
                // subtitle and icon, and every entry's state is set to 0.
                if (!(item instanceof SelectableEntry)) {
                	copySubItems[i] = new HighlightedItem(item.getTitle(), item.getSubtitle(), item.getIcon());
                   
                }
                copySubItems[i].setState(0);
            }

            // Example: items 20 pixels high, 8 entries and a visible limit of 5 give 100 for the
            // items and 102 for the menu, one pixel of frame on each side.
            this.itemsHeight = copySubItems[0].getHeight() * Math.min(copySubItems.length,
            		ImageLoader.submenuVisible[0]);
            this.menuHeight = this.itemsHeight + 2;
            this.menuX = this.owner.getX();
            this.menuY = this.owner.getY() + this.owner.getHeight();
            this.menuWidth = this.owner.getWidth();
            this.innerWidth = this.menuWidth - 2;

            this.menuX = TextUtil.clamp(this.menuX,this.menuWidth);
            int upperOffset = 0;
            if (ImageLoader.usesTopOffset()) {
                upperOffset = Palette.statusBarHeight;
            }

            // not enough room below the owner: open above it, or centred on it if that does not fit either
            if (this.menuY > ImageLoader.screenHeight - (ActionPair.softKeyHeight + this.menuHeight)) {
            	Widget root = this.owner.getRoot();
                this.menuY = this.owner.getY() + this.owner.getHeight() - this.menuHeight - ImageLoader.menuMargin;
                if (this.menuY < root.getY() + upperOffset) {
                    // Centred on the owner's middle, shifted by the status-bar offset; a negative
                    // result is replaced with 10.
                    this.menuY = this.owner.getY() + this.owner.getHeight() / 2 - this.menuHeight / 2 + upperOffset;
                    if (this.menuY < 0)
                        this.menuY = 10;
                }
            }

            // Created and added only on the first layout; later calls just rebound it and replace
            // its items.
            boolean isNewList = this.menuList == null;
            if (isNewList)
                this.menuList = new ItemList(new Background(id, 0x4));
            this.menuList.setBounds(this.menuX + 1, this.menuY + 1, this.innerWidth, this.itemsHeight);
            this.menuList.setItems(copySubItems, selectedIndex);
            this.itemList = this.menuList;
            if (isNewList)
                addWidget(this.menuList);
            this.itemList.layout();
        } else
            this.menuList = null;
    }

    public final boolean handleKeyPress(int key) {
        return super.handleKeyPress(key);
    }

    public final void drawSelectionFrame(Graphics g) {
    	// Frame colours: screen colour 1 and white.
    	int[] BORDER_RGB= {ImageLoader.getColor(id,1),0xFFFFFF};
    	DrawUtil.drawBorder(g, this.menuX, this.menuY, this.menuWidth, this.menuHeight, 1,3, BORDER_RGB);
    }

    public final boolean handlePointer(int x, int y, int width, int height) {
    	// Width and x go through TextUtil.clamp with 0 before the press reaches the list; the
    	// result is whether the list handled it.
    	int safeWidth=TextUtil.clamp(width,0);
    	int safeX=TextUtil.clamp(x,0);
        this.menuList.handlePress(safeX, y, safeWidth, height);
        return this.menuList.wasHandled();
    }

    public final int getPriority() { return 2; }

    public final void paint(Graphics g) {
        super.paint(g);
        drawSelectionFrame(g);
    }

    public final int getMenuHeight() {
        return this.menuHeight;
    }

    public final void refresh() {
        this.menuWidth = ImageLoader.defaultMenuWidth;
        ((Canvas) AppController.getInstance()).serviceRepaints();
        ((Canvas)AppController.getInstance()).repaint();
        // Re-lays out with the list's current items and selection; with no list, or items that are
        // not a ListEntry array, null is passed and menuList is set to null.
        this.layoutItems(this.menuList != null && this.menuList.getItems() instanceof ListEntry[] ? (ListEntry[])this.menuList.getItems() : null, this.menuList != null ? this.menuList.getSelectedIndex() : 0);
    }
}
