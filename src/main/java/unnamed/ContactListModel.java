/*
 * Supplies an icon strip with the menu commands that ContactMenu builds for one contact on one
 * account. setItems swaps in the command list for a new contact and, when the contact's name
 * differs from the last one by TextUtil.namesEqual, moves the listener back to index 0. Images
 * come from each command's index, with a suffix picked by focus, while labels come from
 * ContactMenu by position. Several size answers are fixed constants.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ContactListModel implements ItemSource2 {

    private int accountId;

    private ImageStrip listener;

    private Contact2 contact;

    private String lastName;

    private Vector entries;

    public ContactListModel(int accountId) {
        entries = new Vector();

        this.accountId = accountId;
    }

    public final void setListener(ImageStrip listener) {
        this.listener = listener;
    }

    public final int getCount() {
        return entries.size();
    }

    public final boolean isItemEnabled(int index) {
        return ((Command2) entries.elementAt(index)).isEnabled();
    }

    /**
     * A null contact is ignored and the previous entries stay in place. On the first call lastName
     * is null, so no reset happens. setListener must have been called before a later contact with
     * a different name arrives, because listener is used here.
     */
    public final void setItems(Object contact) {

        if (contact == null) {
            return;
        }

        if (lastName != null
                && !TextUtil.namesEqual(lastName, ((Contact2) contact).getName(),
                        accountId)) {
            listener.selectIndex(0);
        }

        this.contact = (Contact2) contact;
        lastName = this.contact.getName();

        entries = ContactMenu.getContactMenuItems(accountId,
                (Contact2) contact);
    }

    public final void reset() {
        listener.selectIndex(0);
    }

    public final void refresh() {}

    public final boolean isEmpty() {
        return true;
    }

    public final int size2() {
        return 3;
    }

    /**
     * For example, a command with index 17 drawn focused loads "CM_Me_available_02.png", and
     * unfocused loads "CM_Me_available_01.png". Index pairs 7/8 and 6/9 share one icon.
     */
    public final Image getImage(int i, boolean focused) {
        String iconName = "";
        switch (((Command2) entries.elementAt(i)).getIndex()) {
        default:
            break;
        case 17:
            iconName = "CM_Me_available";
            break;

        case 33:
            iconName = "CM_Me_busy";
            break;

        case 8:
        case 7:
            iconName = "CM_contact_block";
            break;

        case 6:
        case 9:
            iconName = "CM_contact_delete";
            break;

        case 13:
            iconName = "CM_contact_info";
            break;

        case 10:
            iconName = "CM_contact_start_chat";
            break;
        }
        return UiStyle.loadImage(iconName
                + (focused ? "_02" : "_01") + ".png");
    }

    public final int getSelectedIndex() {
        return 24;
    }

    public final int getColumns() {
        return 28;
    }

    /**
     * The label is looked up by position i through ContactMenu, not read from the stored command
     * at i.
     */
    public final String getLabel(int i) {
        return ContactMenu.getItemText(accountId, i);
    }
}
