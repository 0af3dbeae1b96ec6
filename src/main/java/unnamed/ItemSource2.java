/*
 * Contract for a list of indexed items that supplies images, labels, enabled state, selection and
 * column count, and takes an ImageStrip as listener.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ItemSource2 {
    void setListener(ImageStrip listener);

    int getCount();

    boolean isItemEnabled(int index);

    void setItems(Object itemData);

    void refresh();

    void reset();

    boolean isEmpty();

    int size2();

    Image getImage(int index, boolean highlighted);

    int getSelectedIndex();

    int getColumns();

    String getLabel(int index);
}
