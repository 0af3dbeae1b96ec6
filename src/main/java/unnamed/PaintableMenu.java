/*
 * Shows a one-pixel-bordered popup list of commands anchored to an owner item, as a menu layer
 * with its own softkey bar. setItems wraps plain commands and derives the popup's position and
 * size from the owner's bounds. It opens the popup below the owner, or above it when the space
 * over the softkey bar is too small. refresh rebuilds the list from its current items and
 * selection. The public constructor takes its screen id from the current display, which must be a
 * UserInterface.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PaintableMenu extends AbstractMenuLayer {
    private ScrollList menu;
    private LabeledTextItem owner;
    private int itemWidth, innerWidth, height, contentHeight;
    private int posX, posY;

    public PaintableMenu(Command2[] commands, int index, ChoiceItem owner) {
        this(((UserInterface) MainCanvas.getInstance().getCurrentDisplay()).screenId,
                commands, index, owner);
    }

    private PaintableMenu(int screenId, Command2[] commands, int index, LabeledTextItem owner) {
        super(screenId, new SoftkeyBar(MenuEntry.DEFAULT_ITEM, MenuEntry.ALTERNATE_ITEM));
        this.owner = owner;
        // Geometry in setItems reads owner, so owner is assigned first.
        setItems(commands, index);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        drawFrame(g);
    }

    public final int getHeight() {
        return height;
    }

    public final int getType() {
        return 2;
    }

    public final boolean isFocusable() {
        return false;
    }

    private void setItems(Command2[] commands, int index) {
        // A null array drops the list but leaves the previously set layer content in place.
        if (commands == null) {
            menu = null;

            return;
        }

        Command2[] newItems;

        // When filtering leaves no commands, nothing is rebuilt and the previous menu and geometry
        // remain.
        if ((newItems = MenuLayer.filterNull(commands)).length > 0) {
            for (int i = 0; i < newItems.length; ++i) {
                Command2 cmd;

                if (!((cmd = newItems[i]) instanceof ActionRow)) {
                    // Commands that are not ActionRow are replaced in the slot by a
                    // HighlightedItem built from their action, label and index.
                    newItems[i] = new HighlightedItem(cmd.getAction(), cmd.getLabel(), cmd.getIndex());
                }

                newItems[i].setIndex(0);
            }

            // With an item height of 20, 7 commands and a cap of 5 entries, contentHeight is 100
            // and height is 102, which leaves one border pixel on each edge.
            contentHeight = newItems[0].getItemHeight() *
                    Math.min(newItems.length, UiStyle.menuMaxEntries[0]);
            height = contentHeight + 2;

            posX = owner.getX();
            posY = owner.getY() + owner.getHeight2();
            itemWidth = owner.getWidth2();
            innerWidth = itemWidth - 2;
            posX = TextUtil.mirrorX(posX, itemWidth);

            int marginTop = 0;

            if (UiStyle.isSplitCmdLineLandscape()) {
                marginTop = TitleBar.barHeight;
            }

            // open above the owner when there is no room below it
            if (posY > UiStyle.screenHeight - SoftkeyBar.barHeight - height) {
                Widget root = owner.getRoot();

                // The popup's bottom sits at the owner's bottom, raised by the vertical spacer.
                posY = owner.getY() + owner.getHeight2() - height - UiStyle.setSpacerVMiddle;

                if (posY < (root.getY() + marginTop)) {
                    // If opening upward would pass the root's top (plus the title bar in split
                    // landscape), the popup is centred on the owner instead, and a negative result
                    // is clamped to 10.
                    posY = owner.getY() + (owner.getHeight2() / 2) - (height / 2) + marginTop;

                    if (posY < 0)
                        posY = 10;
                }

            }

            menu = new ScrollList(new ScreenBackdrop(screenId, 4));
            // The list is inset one pixel inside the border, matching innerWidth = itemWidth - 2.
            menu.setBounds(posX + 1, posY + 1, innerWidth, contentHeight);
            menu.setComponentsAt(newItems, index);

            // rootGroup is assigned before setContent and layout so that the layer lays out the
            // new list.
            rootGroup = menu;
            setContent(menu);
            rootGroup.layout();
        }
    }

    public final boolean canSelect(int code) {
        return super.canSelect(code);
    }

    public final void drawFrame(Graphics g) {
        int[] borderColors;
        int darkest = UiStyle.getColor(screenId, 1);
        borderColors = new int[] { darkest, 0xFFFFFF };
        // The border uses the screen's color index 1 and white.
        GraphicsUtils.drawBorder(g, posX, posY, itemWidth, height, 1, 3, borderColors);
    }

    public final boolean onClick(int x1, int y1, int x2, int y2) {
        // Both x coordinates go through mirrorX before the drag is replayed on the list, and the
        // click's result is whether the selected action fired.
        int right = TextUtil.mirrorX(x2, 0);
        int left = TextUtil.mirrorX(x1, 0);

        menu.pointerDragged(left, y1, right, y2);
        return menu.fireSelectedAction();
    }

    public final void refresh() {
        itemWidth = UiStyle.screenWidth;

        Canvas c = (Canvas) MainCanvas.getInstance();
        // Pending paints are flushed before a new repaint is queued and the list is rebuilt.
        c.serviceRepaints();
        c.repaint();

        Command2[] cmds = null;
        int index = 0;

        if (menu != null) {
            // Current items are reused only when they form a Command2 array; otherwise null is
            // passed and setItems drops the list.
            if (menu.getItems() instanceof Command2[]) {
                cmds = (Command2[]) menu.getItems();
            }
            index = menu.getSelectedIndex();
        }

        setItems(cmds, index);
    }
}
