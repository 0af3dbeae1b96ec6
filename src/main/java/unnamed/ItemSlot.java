/*
 * Pairs a widget with x and y offsets, which the constructor stores unchanged.
 */
package unnamed;

public final class ItemSlot {

    Widget owner;

    int xOffset;

    int yOffset;

    public ItemSlot(Widget item, int xOffset, int yOffset) {
        this.owner = item;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

}
