package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Displays a menu of options as a borderless list.
 */
public final class MenuScreen extends Panel {

    /** Width of the screen. */
    private static int screenWidth = StyleManager.screenWidth;
    /** The layout type. */
    private int layout;
    /** The list of items. */
    private ListContainer list;
    private int areaTop;
    private int areaHeight;

    /**
     * Creates a new instance of MenuScreen.
     *
     * @param items the items to display
     */
    public MenuScreen(ArrowedItem[] items) {
        this(ScreenManager.getInstance().getCurrentScreen().zOrder, items, 0, 0);
    }

    /**
     * Creates a new instance of MenuScreen.
     *
     * @param items the items to display
     * @param focus the id of the focused item
     * @param layout the layout
     */
    public MenuScreen(ArrowedItem[] items, int focus, int layout) {
        this(ScreenManager.getInstance().getCurrentScreen().zOrder, items, focus, layout);
    }

    /**
     * Creates a new instance of MenuScreen.
     *
     * @param zorder the zorder of the screen
     * @param items the list of items
     * @param focus the item id to focus
     * @param layout the layout type
     */
    private MenuScreen(int zorder, ArrowedItem[] items, int focus, int layout) {
        super(zorder, new SoftKeys(MenuOption.SELECT_OPTION, MenuOption.BACK_OPTION));
        int num = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                num++;
            }
        }
        ArrowedItem[] menu = new ArrowedItem[num];
        num = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                menu[num++] = items[i];
            }
        }
        if (menu.length > 0) {
            this.layout = layout;
            for (int i = 0; i < menu.length; i++) {
                menu[i].setArrowState(layout);
            }
            areaHeight = menu[0].getItemHeight() *
                    Math.min(menu.length, StyleManager.frameSizes[this.layout]);
            areaTop = SoftKeys.barTop - areaHeight - StyleManager.scrollMode;
            list = new ListContainer(new PageBackground(zorder,
                    layout == 0 ? 4 : 5));
            list.setBounds(0, areaTop + StyleManager.scrollMode,
                    screenWidth, areaHeight);
            list.setItemsFocused(menu, focus);
            root = list;
            setFocus(list);
            root.refresh();
        }
    }

    /**
     * Paints the menu.
     *
     * @param g the graphics context
     */
    public final void paint(Graphics g) {
        g.setColor(StyleManager.scrollBarColor);
        g.fillRect(0, areaTop, screenWidth, StyleManager.scrollMode);
        super.paint(g);
    }

    /**
     * Gets the height of the menu.
     *
     * @return the height of the menu
     */
    public final int getHeight() {
        return areaHeight;
    }

    /**
     * Gets the number of columns for this menu.
     *
     * @return the number of columns (2 or 3)
     */
    public final int getColumnCount() {
        if (layout == 0) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Gets array of items in the menu.
     *
     * @return items the array of items
     */
    public final ArrowedItem[] getItems() {
        if (list != null &&
                list.getChildren() instanceof ArrowedItem[]) {
            return (ArrowedItem[]) list.getChildren();
        }
        return null;
    }

}
