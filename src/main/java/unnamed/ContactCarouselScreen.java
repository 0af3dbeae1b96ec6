/*
 * Shows the account's contacts in a carousel, or a bold "no contacts" label in the body bar when
 * the list is empty. onEnter decides when to rebuild, and refreshContacts reloads the contact
 * vector and swaps the panel's middle item between the carousel and the body bar. The carousel is
 * given this screen as its item source: getItemCount reports the vector size, and bindItem fills
 * one of two reusable ChatRow widgets. The contacts field is only set by refreshContacts, so that
 * call has to come before the carousel asks for items.
 */
package unnamed;

import java.util.Vector;

/**
 * Screen containing Contact list.
 */
public final class ContactCarouselScreen extends BaseScreen implements Selectable {

    private Vector            contacts;
    private CarouselList             carousel;
    private MenuOption       addContactCommand;
    private TextItem          headerLabel;
    private ChatRow           leftPanel;
    private ChatRow           rightPanel;

    public ContactCarouselScreen(int id) {
        super(id);

        // When DisplayContactCarousel is true no add command is made, so the left soft key stays
        // empty.
        addContactCommand = ConfigurationManager.getInstance().getBoolean("DisplayContactCarousel", false) ? null :
            new MenuOption(
              Strings.get(id, Strings.ADD_CONTACT), new AccountList(17, id));

        softKeys = new SoftKeys(addContactCommand,
                            new MenuOption(
                            Strings.get(id, Strings.BACK),
			    new UserControllerAction(id, 99)));

	headerBar.setItems(new Widget[]{(headerEnabled ? new HeaderItem(id) : null),
	    new TitleBar(id, Strings.get(id, Strings.CONTACTS_TITLE))});
	headerLabel = new TextItem(id);
	headerLabel.setText(Strings.get(id, Strings.NO_CONTACTS));
	headerLabel.setFont(ResourceLoader.boldFont);
	headerLabel.setTextColor(0);
	headerLabel.setAlignment(0, 0);
	headerLabel.setTransparent(true);
	headerLabel.setPadding(4, 4, 4, 4);

	bodyBar.setItems(new Widget[]{headerLabel});

        leftPanel = new ChatRow(id, 0);
        rightPanel = new ChatRow(id, 0);

        carousel = new CarouselList(this, new PageBackground(id, 1));
	carousel.setScrollbarMode(2);
    }

    /**
     * Called when screen is shown.
     */
    public final void onEnter(final Screen prevScreen,
                              final boolean isBack,
                              final int returnInfo) {

	// Rebuilds only when coming back with return info 0 or 1, or when the previous screen is any
	// Panel.
	if (((isBack)
	    && ((returnInfo == 0)
	    || (returnInfo == 1)))
	    || (prevScreen instanceof Panel)) {
            refreshContacts();
            setActiveWidget(carousel);
            panel.layout();
	    
	    AlertManager.getInstance().clear(id);
        }
    }

    /**
     * Rebuild the contact list.
     *
     * This method tries to keep the hilighted
     * items when possible.
     */
    public final void refreshContacts() {
        AppController aplication = AppController.getInstance();
        contacts = AppController.getAccountSettings(id).getContactList().getContacts();

        if (contacts.size() > 0) {
            // Read before updateItems so the highlight can be restored afterwards; for example,
            // index 7 with only 5 contacts left selects 4, and a negative index (nothing selected)
            // selects 0.
            int carouselIndex = carousel.getSelectedIndex();

            panel.setItems(new Widget[]{headerBar, carousel, footerBar});
            setActiveWidget(carousel);
            softKeys.leftCommand = addContactCommand;

            carousel.updateItems(0);
            if (carouselIndex >= 0) {
                if (carouselIndex < contacts.size() ) {
                    carousel.select(carouselIndex);
                } else {
                    carousel.select(contacts.size() - 1);
                }
            } else {
                carousel.select(0);
            }
	    carousel.layout();
        } else {
            // With no contacts the add command is removed and the body bar with its label replaces
            // the carousel.
            softKeys.leftCommand = null;
            panel.setItems(new Widget[]{headerBar, bodyBar, footerBar});
        }

        ImageScreen.getInstance().repaint();
    }

    public final int getItemCount() {
        return contacts.size();
    }

    public final boolean onItemSelected(int index) {
        return leftPanel.activate();
    }

    public final Widget getSelectedItem() {
        return leftPanel;
    }

    public final Widget getItem() {
        return rightPanel;
    }

    /**
     * The carousel flag picks the left panel, which getSelectedItem and onItemSelected use, and
     * otherwise the right panel.
     */
    public final void bindItem(int selected, boolean carousel) {
        ChatRow dest = carousel ? leftPanel : rightPanel;
	dest.setContact((Contact2) contacts.elementAt(selected), carousel);
    }
}
