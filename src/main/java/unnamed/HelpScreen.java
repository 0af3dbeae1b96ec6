package unnamed;

import java.util.Vector;

/**
 * Address-book import screen (screen 27). Lists the phone-book entries that ContactEntries reads,
 * each with a check box. Its menu (type 20) checks or clears every box (actions 52 and 53) and
 * hands the checked entries to action 17, which adds them in bulk.
 */
public final class HelpScreen extends BaseListScreen implements Switchable {

    /**
     * String[] {name, number} per phone-book entry, parallel to items.
     */
    private Vector entries;

    private CheckItem[] items;

    public HelpScreen(int screenId) {
        super(screenId, new SoftkeyBar(
                new MenuEntry(Strings.get(screenId, Strings.OPTIONS), new ContactMenu(20, screenId)),
                new MenuEntry(Strings.get(screenId, Strings.BACK), new ActionTask(screenId, 99))));
        super.headerLeft.setChildren(new Widget[]{
                displayHeaderBar ? new HeaderItem(screenId) : null,
                new TitleBar2(screenId, Strings.get(screenId, Strings.IMPORT_ADDRESS_BOOK))
        });

        // Every entry starts unchecked.
        this.entries = ContactEntries.loadContacts();
        this.items = new CheckItem[this.entries.size()];
        for (int i = 0; i < this.items.length; i++) {
            this.items[i] = new CheckItem(screenId, false, ((String[]) this.entries.elementAt(i))[0]);
        }
        super.headerRight.setChildren(this.items);
        this.setFocusedItem(super.headerRight);
        super.rootGroup.layout();
    }

    /**
     * Checks (true) or clears (false) every entry and closes the menu, whose "Add selected" holds
     * the entries checked when it opened.
     */
    public void setEnabled(boolean on) {
        for (int i = 0; i < this.items.length; i++) {
            this.items[i].setChecked(on);
        }
        MainCanvas.getInstance().showMainScreen();
    }

    /**
     * Returns the checked entries as a Vector of String[] {name, number}.
     */
    public Vector getMembers() {
        Vector selected = new Vector();
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].isChecked()) {
                selected.addElement(this.entries.elementAt(i));
            }
        }
        return selected;
    }
}
