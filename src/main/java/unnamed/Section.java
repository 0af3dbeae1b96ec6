package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Interface for logical sections to be
 * plotted onto the strip
 *
 */
public interface Section {

    /**
     * Set the strip showing the section
     */
    void setHandler(ItemStrip sh);

    /**
     * Get selectable item count for the item
     */
    int getCount();

    /**
     * Indicates whether or not the item is
     * enabled
     */
    boolean isEnabled(
        int position);

    /**
     * Re-set state
     */
    void setData(Object data);

    /**
     * Reset the section list state
     */
    void reset();

    /**
     * Refresh the section
     */
    void refresh();

    /**
     * Indicate whether or not the 
     * section is done
     */
    boolean isDone();

    /**
     * Get index of label
     */
    int getIndex();

    /**
     * Get icons to be shown
     */
    Image getIcon(int position,
                  boolean scrolling);

    /**
     * Get the size
     */
    int getSize();

    /**
     * Get visible capacity
     */
    int getCapacity();

    /**
     * Get the string to be shown
     */
    String getLabel(
        int position);
}
