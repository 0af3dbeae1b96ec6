package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The soft key bar at the bottom of the screen, showing the labels of the
 * left and right commands and firing them on key presses.
 */
public final class SoftKeys extends Widget implements IndexPredicate {

    /** The height in pixels of the bar. */
    public static int barHeight = (StyleManager.iconSpacing << 1) +
            StyleManager.hintFont.getHeight();
    /** The top margin of the bar. */
    public static int barTop = StyleManager.screenHeight - barHeight;
    /** Displays the left soft key label. */
    private static ScrollingLabel leftItem;
    /** Displays the right soft key label. */
    private static ScrollingLabel rightItem;
    /** An empty soft keys panel. */
    public static SoftKeys emptyInstance;
    /** The MenuOption to fire when the left soft key is pressed. */
    public MenuOption leftCommand;
    /** The MenuOption to fire when the right soft key is pressed. */
    public MenuOption rightCommand;
    /** Flag indicating whether the right soft key is active. */
    public boolean rightEnabled;
    /** Flag indicating whether the panel accepts soft key presses. */
    private boolean active;

    private static ScrollingLabel createItem() {
        ScrollingLabel item = new ScrollingLabel();
        item.setFont(StyleManager.hintFont);
        item.setTextColor(StyleManager.gradientEnd);
        item.setSize(StyleManager.screenWidth / 2, barHeight);
        item.setScrolling(true);
        return item;
    }

    static {
        leftItem = createItem();
        leftItem.setPosition(0, barTop);
        leftItem.setOffset(0, 0);
        leftItem.setPadding(StyleManager.iconMargin, StyleManager.iconSpacing,
                StyleManager.iconPadding, 0);

        rightItem = createItem();
        rightItem.setPosition(StyleManager.screenWidth / 2, barTop);
        rightItem.setOffset(2, 0);
        rightItem.setPadding(StyleManager.iconPadding, StyleManager.iconSpacing,
                StyleManager.iconMargin, 0);
        
        // set empty instance
        emptyInstance = new SoftKeys(null, null);
    }

    /**
     * Creates a new instance of SoftKeys.
     *
     * @param leftCmd the left soft key command
     * @param rightCmd the right soft key command
     */
    public SoftKeys(MenuOption leftCmd, MenuOption rightCmd) {
        rightCommand = rightCmd;
        leftCommand = leftCmd;
        active = false;
    }

    /**
     * Handles a key press of the given key code.
     *
     * @param index the key code (-6 left soft key, -7 right soft key, -11 back)
     * @return true if a command handled the key
     */
    public final boolean hasPendingAt(int index) {
        if (index == -6 && active) {
            return handleLeft();
        } else if (index == -7 && active) {
            return fireRight();
        } else if (index == -11) {
            return isBackCommand(rightCommand) || isBackCommand(leftCommand);
        } else {
            return false;
        }
    }

    /**
     * Handles the release of the given key code on the right soft key.
     *
     * @param index the key code
     * @return true if the right command handled the key
     */
    public final boolean isAvailable(int index) {
        if (index == -7 && rightEnabled && active) {
            return fireRight();
        } else {
            return false;
        }
    }

    private boolean handleLeft() {
        if (leftCommand != null) {
            if (leftCommand == MenuOption.SELECT_OPTION) {
                Screen current = ScreenManager.getInstance().getCurrentScreen();
                CarouselControl c = current.focused;
                if (c != null) {
                    c.hasNext();
                }
            } else {
                leftCommand.hasAction();
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean fireRight() {
        if (rightCommand != null) {
            if (rightCommand == MenuOption.BACK_OPTION) {
                ScreenManager.getInstance().refreshScreen();
            } else {
                rightCommand.hasAction();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fires the given menu option, or the first of its menu items, whose label
     * is the select or back label.
     *
     * @param item the menu item to check
     */
    private static boolean isBackCommand(MenuOption item) {
        String selLabel = Strings.lookup(ScreenManager.getInstance().getMainScreen().zOrder,
                Strings.SELECT_LABEL);
        String backLabel = Strings.lookup(ScreenManager.getInstance().getMainScreen().zOrder,
                Strings.BACK_LABEL);
        if (item != null) {
            if (item.getLabel().equals(selLabel) ||
                    item.getLabel().equals(backLabel)) {
                return item.hasAction();
            }
            if (item.getAction() instanceof ContactMenuTask) {
                ArrowedItem[] items = ((ContactMenuTask) item.getAction()).buildMenu().getItems();
                if (items != null) {
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].getLabel().equals(selLabel) ||
                                items[i].getLabel().equals(backLabel)) {
                            return items[i].isChecked();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Paints the soft key bar.
     *
     * @param g the graphics context
     */
    public final void paint(Graphics g) {
        paintLayer(g, 0);
    }

    /**
     * Paints a specific layer of the soft key bar.
     *
     * @param g the graphics context
     * @param layer the layer to paint
     */
    public final void paintLayer(Graphics g, int layer) {
        if (StyleManager.gradientColors != null) {
            // paint the gradient backdrop
            Painter.drawBox(g, 0, barTop + 1,
                    StyleManager.screenWidth, barHeight - 1, 4, 0,
                    StyleManager.gradientColors);
        } else {
            g.setColor(StyleManager.highlightBorder);
            g.fillRect(0, barTop + 1,
                    StyleManager.screenWidth, barHeight - 1);
        }
        // top border line
        g.setColor(StyleManager.gradientStart);
        g.fillRect(0, barTop, StyleManager.screenWidth, 1);

        boolean needsScroll = false;
        if (leftCommand != null) {
            leftItem.setText(leftCommand.getLabel());
            leftItem.paintLayer(g, layer);
            needsScroll |= leftItem.needsScroll();
        }
        if (rightCommand != null) {
            rightItem.setText(rightCommand.getLabel());
            rightItem.paintLayer(g, layer);
            needsScroll |= rightItem.needsScroll();
        }
        if (needsScroll) {
            ScreenManager.getInstance().addEffect(ScrollingLabel.scrollDelay, this);
        }
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

}
