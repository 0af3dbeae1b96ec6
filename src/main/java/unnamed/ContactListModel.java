package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ContactListModel implements Section {

    private int accountId;

    private ItemStrip listener;

    private Contact2 contact;

    private String lastName;

    private Vector entries;

    public ContactListModel(int accountId) {
        entries = new Vector();

        this.accountId = accountId;
    }

    public final void setHandler(ItemStrip listener) {
        this.listener = listener;
    }

    public final int getCount() {
        return entries.size();
    }

    public final boolean isEnabled(int index) {
        return ((ArrowedItem) entries.elementAt(index)).isChecked();
    }

    public final void setData(Object contact) {

        if (contact == null) {
            return;
        }

        if (lastName != null
                && !TextUtil.namesEqual(lastName, ((Contact2) contact).getName(),
                        accountId)) {
            listener.select(0);
        }

        this.contact = (Contact2) contact;
        lastName = this.contact.getName();

        entries = ContactMenuTask.getContactItems(accountId,
                (Contact2) contact);
    }

    public final void reset() {
        listener.select(0);
    }

    public final void refresh() {}

    public final boolean isDone() {
        return true;
    }

    public final int getIndex() {
        return 3;
    }

    public final Image getIcon(int i, boolean focused) {
        String iconName = "";
        switch (((ArrowedItem) entries.elementAt(i)).itemId) {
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
        return StyleManager.loadImage(iconName
                + (focused ? "_02" : "_01") + ".png");
    }

    public final int getSize() {
        return 24;
    }

    public final int getCapacity() {
        return 28;
    }

    public final String getLabel(int i) {
        return ContactMenuTask.getItemLabel(accountId, i);
    }
}
