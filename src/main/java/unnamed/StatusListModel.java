/*
 * List model of status entries for one community type. The constructor seeds Integer codes: 1,
 * then codes specific to the type, then 5, then 12 when supportedOwnStatusTextChange is set
 * (default true), then 13. For msnIndex that gives nine entries (1, 4, 6, 9, 7, 8, 5, 12, 13), and
 * for yahooIndex five. setItems replaces the list with ContactMenu.fillProfileItems. getImage
 * picks fixed images for codes 12 and 13 and the configured status image for any other code, each
 * in a normal or highlighted variant.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class StatusListModel implements ItemSource2
{
    private int type;
    private ImageStrip listener;
    private Vector items;

    public StatusListModel(final int type) {
        // The constructor stores Integer codes, but isItemEnabled and getImage cast to Command2.
        // setItems must replace the list before those are called.
        this.items = new Vector();
        this.type = type;
        this.items.addElement(new Integer(1));
        // A type that matches none of these indexes gets only the shared codes 1, 5, 13 and
        // possibly 12.
        if (type == AppController2.msnIndex) {
            this.items.addElement(new Integer(4));
            this.items.addElement(new Integer(6));
            this.items.addElement(new Integer(9));
            this.items.addElement(new Integer(7));
            this.items.addElement(new Integer(8));
        } else if (type == AppController2.yahooIndex) {
            this.items.addElement(new Integer(4));
        } else if (type == AppController2.icqIndex) {
            this.items.addElement(new Integer(6));
        } else if (type == AppController2.aimIndex) {
            this.items.addElement(new Integer(4));
        }
        this.items.addElement(new Integer(5));
        if (ConfigManager.getInstance().getBoolean("supportedOwnStatusTextChange", true)) {
            this.items.addElement(new Integer(12));
        }
        this.items.addElement(new Integer(13));
    }

    /**
     * Must be set before refresh, which calls selectIndex on it.
     */
    public final void setListener(final ImageStrip listener) {
        this.listener = listener;
    }

    public final int getCount() {
        return this.items.size();
    }

    public final boolean isItemEnabled(final int index) {
        return ((Command2)this.items.elementAt(index)).isEnabled();
    }

    public final void setItems(final Object context) {
        // The context argument is ignored; the list is rebuilt for this model's type.
        this.items = ContactMenu.fillProfileItems(this.type);
    }

    /**
     * Requires setListener to have been called; the strip calls it on gaining focus, which
     * moves the selection to the first entry.
     */
    public final void refresh() {
        this.listener.selectIndex(0);
    }

    public final void reset() {
    }

    /**
     * Returns true and size2 returns 3, whatever the list contains.
     */
    public final boolean isEmpty() {
        return true;
    }

    public final int size2() {
        return 3;
    }

    public final Image getImage(final int index, final boolean highlighted) {
        final Command2 listEntry = (Command2)this.items.elementAt(index);
        Image imageResource = null;
        final int statusCode;
        // The image is chosen by the entry's own code, not by its position in the list.
        switch (statusCode = listEntry.getIndex()) {
            case 12: {
                if (highlighted) {
                    imageResource = UiStyle.loadImage("CM_Me_status_message_02.png");
                    break;
                }
                imageResource = UiStyle.loadImage("CM_Me_status_message_01.png");
                break;
            }
            case 13: {
                if (highlighted) {
                    imageResource = UiStyle.loadImage("CM_Me_user_tile_02.png");
                    break;
                }
                imageResource = UiStyle.loadImage("CM_Me_user_tile_01.png");
                break;
            }
            default: {
                // The status image is loaded in the scope of this model's type.
                imageResource = UiStyle.loadImageAt(this.type, ConfigManager.getInstance().getStatusImage(this.type, statusCode, highlighted));
                break;
            }
        }
        return imageResource;
    }

    public final int getSelectedIndex() {
        return 24;
    }

    public final int getColumns() {
        return 28;
    }

    /**
     * The label is looked up by position, while getImage works from the entry's code.
     */
    public final String getLabel(final int index) {
        return ContactMenu.getProfileItemText(this.type, index);
    }
}
