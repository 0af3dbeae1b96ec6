/*
 * A contact list screen, one per community index, created lazily and cached. It fetches a filtered
 * list of Contact2 and ContactGroup items from the community's account list, using the search
 * field text, the show-offline setting and group mode. A non-empty result shows in a CarouselList,
 * and an empty one shows a label in the body bar. A rebuild is deferred: setPending marks it, and
 * paint calls setVisibleState, which rebuilds only when marked and otherwise just redraws the
 * selected row. Activating a contact opens its conversation or raises an alert, and activating a
 * group toggles its expansion. getSelectedIndex here returns the number of items, not a selection.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ContactListScreen3 extends BaseScreen implements Selectable, Callback {
    /**
     * The array is sized by communityCount when the class initialises, so every index passed to
     * getInstance must be below that count.
     */
    private static ContactListScreen3[] instances = new ContactListScreen3[CommunityController.communityCount];
    private Vector items;
    private boolean filtering;
    private boolean filterActive;
    private boolean pending;
    private ChatRow listPanel;
    private CarouselList list;
    private GameForm searchField;
    private boolean showCarousel;
    private SelectableText headerLabel;
    private ChatRow firstPanel;
    private ChatRow secondPanel;
    private MenuOption defaultCommand;

    public static ContactListScreen3 getInstance(int i) {
        if (instances[i] == null) {
            instances[i] = new ContactListScreen3(i);
        }
        return instances[i];
    }

    @Override
    public final IndexPredicate createOverlay() {
        // When overlayEnabled is set the callback does not become an overlay; createHeader returns
        // the view's header instead.
        if (this.overlayEnabled) {
            return null;
        }
        return CommunityController.getInstance().getCallback();
    }

    @Override
    public final ItemStrip createHeader() {
        if (this.overlayEnabled) {
            return CommunityController.getInstance().getView().createHeader();
        }
        return null;
    }

    private ContactListScreen3(int i) {
        super(i, new SoftKeys(new MenuOption(Strings.get(i, Strings.MENU), new ContactMenuTask(4, i)), null));
        this.defaultCommand = new MenuOption(Strings.get(Strings.SELECT), new ItemCommand("Select"));
        this.pending = false;
        this.showCarousel = ConfigurationManager.getInstance().getBoolean("DisplayUserCarousel", true);
        this.listPanel = new ChatRow(i, 3);
        // The first header child is null when overlayEnabled is set, because the callback is then
        // shown through createOverlay or createHeader.
        this.headerBar.setChildren(new Widget[]{this.overlayEnabled ? null : CommunityController.getInstance().getCallback(), this.listPanel, ConversationItem.getInstance(i)});
        this.headerLabel = new SelectableText(i);
        this.headerLabel.setText(Strings.get(i, Strings.CONTACTS_TITLE));
        this.headerLabel.setFont(StyleManager.fontMedium);
        this.headerLabel.setAlignment(0);
        this.headerLabel.setOffset(0, 0);
        this.headerLabel.setWrapping(true);
        this.headerLabel.setPadding(4, 4, 4, 4);
        this.bodyBar.setChildren(new Widget[]{this.headerLabel});
        this.firstPanel = new ChatRow(i, 0);
        this.secondPanel = new ChatRow(i, 0);
        this.list = new CarouselList(this, new PageBackground(i, 1));
        this.list.setLayoutMode(2);
        // The search field's capacity comes from the per-community usernameCapacity setting, with
        // 64 used when it is absent.
        this.searchField = new GameForm(i, ConfigurationManager.getInstance().getCommunityInt(i, "usernameCapacity", 64), this);
        // The footer gets its background first and then its single search field child.
        this.footerBar.setData(new PageBackground(i, 2));
        this.footerBar.setData(new Widget[]{this.searchField});
    }

    @Override
    public final void onShow() {
        setPending(false);
        setChildren(this.headerBar);
        // With a nonzero colour scheme the header bar is always reset. Otherwise it is refreshed
        // only when the community has conversation items.
        if (StyleManager.colorScheme != 0) {
            this.headerBar.reset();
        } else if (ConversationManager.getInstance().countAllItems(this.instanceId) > 0) {
            this.headerBar.refresh();
        } else {
            this.headerBar.reset();
        }
        this.root.refresh();
    }

    public final void clearList() {
        // With items null, getSelectedIndex reports 0 and getSelectedItem returns null until
        // setVisibleState rebuilds the list.
        this.items = null;
        this.list.resetState();
        ContactListScreen3 contactListScreen3 = this;
        contactListScreen3.searchField.setText("");
        contactListScreen3.searchField.deactivate();
    }

    public final Object getSelectedItem() {
        boolean z = false;
        int selectedIndex = this.list.getSelectedIndex();
        // In group mode emptiness is judged by the account list count; otherwise it is judged by
        // the filtered item count.
        if (this.filterActive) {
            if (CommunityController.getInstance().getAccountList(this.instanceId).getCount() == 0) {
                z = true;
            }
        } else if (getSelectedIndex() == 0) {
            z = true;
        }
        // The upper bound is the item count. For example, with 3 items a selection of 3, or of -1,
        // gives null.
        if (z || selectedIndex < 0 || selectedIndex >= getSelectedIndex()) {
            return null;
        }
        return this.items.elementAt(selectedIndex);
    }

    @Override
    public final Widget getFirstRow() {
        return this.firstPanel;
    }

    @Override
    public final Widget getLastRow() {
        return this.secondPanel;
    }

    @Override
    public final void setItemEnabled(int index, boolean enabled) {
        // Rows are filled only while the list is among the root's children. An enabled row uses
        // firstPanel and a disabled one uses secondPanel; any item that is not a contact is cast
        // to ContactGroup.
        if (this.root.indexOfChild(this.list) != -1) {
            ChatRow row = enabled ? this.firstPanel : this.secondPanel;
            Object item = this.items.elementAt(index);
            if (item instanceof Contact2) {
                row.setMessage((Contact2) item, enabled);
            } else {
                row.setTypingText((ContactGroup) item);
            }
        }
    }

    @Override
    public final int getSelectedIndex() {
        return this.items != null ? this.items.size() : 0;
    }

    /**
     * Despite its name this activates the item at i. It returns true only when a group with
     * visible members is toggled, which also forces a rebuild.
     */
    @Override
    public final boolean isItemEnabled(int i) {
        if (getSelectedIndex() <= 0) {
            return false;
        }
        Object element = this.items.elementAt(i);
        if (element instanceof Contact2) {
            Contact2 contact = (Contact2) element;
            // In carousel mode activation goes to the first panel's own check.
            if (this.showCarousel) {
                return this.firstPanel.isChecked();
            }
            // A contact with an existing conversation always passes this test. Without one it
            // needs chat enabled and picture sending allowed before a conversation is assigned,
            // and each refusal shows its own alert.
            if (ConversationManager.getInstance().isChatEnabled(this.instanceId) || contact.getAvatar() != null) {
                if (!ConversationManager.getInstance().canSendPicture(contact, this.instanceId) && contact.getAvatar() == null) {
                    Hashtable hashtable = new Hashtable();
                    hashtable.put("title", Strings.get(this.instanceId, Strings.TITLE));
                    hashtable.put("text", Strings.get(this.instanceId, Strings.TEXT2));
                    AlertManager.getInstance().showAlertWithData(this.instanceId, 16, true, hashtable);
                } else {
                    ConversationManager.getInstance().assignConversationToContact(ConversationManager.getOrCreateDomain(contact.getName(), this.instanceId), this.instanceId);
                }
            } else {
                Hashtable hashtable2 = new Hashtable();
                hashtable2.put("title", Strings.get(this.instanceId, Strings.TITLE));
                String str = Strings.get(this.instanceId, Strings.TEXT);
                // replace the first '%' placeholder
                if (str.indexOf(37) != -1) {
                    str = new StringBuffer().append(str.substring(0, str.indexOf(37))).append(Strings.get(this.instanceId, 5, false)).append(str.substring(str.indexOf(37) + 1, str.length())).toString();
                }
                hashtable2.put("text", str);
                AlertManager.getInstance().showAlertWithData(this.instanceId, 16, true, hashtable2);
            }
        } else {
            ContactGroup contactGroup = (ContactGroup) element;
            // A group is toggled only if it has members under the current offline filter; an empty
            // group does nothing and returns false.
            if (contactGroup.countGroup(this.filtering) > 0) {
                contactGroup.setExpanded(!contactGroup.isExpanded());
                setVisibleState(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onEnter(Screen screen, boolean z, int i) {
        // The filtering flag follows the session's show-offline setting. Group mode needs the
        // session both to be in groups mode and to handle groups.
        this.filtering = CommunityController.getInstance().getSession(this.instanceId).isShowOffline();
        AccountSession session = CommunityController.getInstance().getSession(this.instanceId);
        this.filterActive = session.isGroupsMode() && session.handlesGroups();
        // count means the account list size in group mode and the filtered item count otherwise;
        // the layout choices below test it against zero.
        int count = this.filterActive ? CommunityController.getInstance().getAccountList(this.instanceId).getCount() : getSelectedIndex();
        if ((CommunityController.getInstance().getScreen(this.instanceId) instanceof EntryFormScreen) || (CommunityController.getInstance().getScreen(this.instanceId) instanceof SearchForm)) {
            AlertManager.getInstance().clearSlot(this.instanceId, false);
        }
        // The layout is rechosen only for the z flag with i of 0 or 1, or when arriving from a
        // popup.
        if ((z && (i == 0 || i == 1)) || (screen instanceof PopupScreen)) {
            setVisibleState(false);
            ConversationItem.getInstance(this.instanceId).resetState(false);
            if (!(screen instanceof PopupScreen)) {
                // If the list had focus, or nothing did, focus stays on the list only while it has
                // items.
                if (getActiveChild() == null || getActiveChild().equals(this.list)) {
                    if (this.items == null || count <= 0) {
                        setChildren(this.headerBar);
                    } else {
                        setChildren(this.list);
                    }
                } else if (getActiveChild().equals(this.headerBar)) {
                    // From the header, focus moves to the list only when there are no conversation
                    // items, the carousel is closed and items exist.
                    if (ConversationManager.getInstance().countAllItems(this.instanceId) <= 0) {
                        if (this.listPanel.isCarouselOpen()) {
                            setChildren(this.headerBar);
                            this.headerBar.reset();
                        } else if (this.items != null && count > 0) {
                            setChildren(this.list);
                        } else {
                            setChildren(this.headerBar);
                        }
                    } else {
                        setChildren(this.headerBar);
                    }
                }
            } else if (ConversationManager.getInstance().countAllItems(this.instanceId) < 1 && count > 0) {
                setChildren(this.list);
            } else if (ConversationManager.getInstance().countAllItems(this.instanceId) > 0 && count == 0) {
                setChildren(this.headerBar);
            }
            this.root.refresh();
        }
        // The alert is dismissed for z with i 0, for i 2 when no dialog is open, for i 3, or when
        // coming from a popup.
        if ((z && i == 0) || ((i == 2 && !ScreenManager.getInstance().isDialogOpen()) || i == 3 || (screen instanceof PopupScreen))) {
            AlertManager.getInstance().dismiss(this.instanceId);
        }
    }

    public final boolean isCurrent() {
        return equals(ScreenManager.getInstance().getCurrentScreen());
    }

    public final void setVisibleState(boolean forceRefresh) {
        ContactListScreen3 self = this;
        // Without pending or a forced refresh, only the selected row is redrawn, through the else
        // branch.
        if (self.pending || forceRefresh) {
            DebugScreen.logValue("********************REFRESHING*********************", 2);
            self.pending = false;
            // The selection is captured before the refilter replaces items: the group label or
            // contact name, the nearest group in group mode, the carousel state, the index, the
            // scroll offset and the carousel index.
            self.listPanel.setRow(CommunityController.getInstance().getAccountList(self.instanceId).getIndex(), true);
            Object selectedItem = getSelectedItem();
            boolean isContactGroup = false;
            String str = null;
            String str2 = null;
            boolean z = false;
            int i = 0;
            int offset = 0;
            int carouselIndex = self.firstPanel.getCarouselIndex();
            if (selectedItem != null) {
                i = self.list.getSelectedIndex();
                offset = self.list.getScrollOffset();
                isContactGroup = selectedItem instanceof ContactGroup;
                if (isContactGroup) {
                    str = ((ContactGroup) selectedItem).getLabel();
                } else {
                    str = ((Contact2) selectedItem).getName();
                    if (self.filterActive) {
                        // nearest group above the selected contact
                        for (int i2 = i - 1; i2 >= 0; i2--) {
                            if (self.items.elementAt(i2) instanceof ContactGroup) {
                                str2 = ((ContactGroup) self.items.elementAt(i2)).getLabel();
                                break;
                            }
                        }
                    }
                    z = self.firstPanel.isCarouselOpen();
                }
            }
            String text = self.searchField.getText();
            ContactListScreen3 self2 = this;
            DebugScreen.logValue("////////////////////// CONTACT-LIST FILTERING //////////////////////", 2);
            // Records whether the list was empty before this refilter; it decides whether focus
            // jumps to the header or the list.
            boolean z2 = self2.getSelectedIndex() == 0;
            self2.items = CommunityController.getInstance().getAccountList(self2.instanceId).filter(text, self2.filtering, self2.filterActive);
            int count = CommunityController.getInstance().getAccountList(self2.instanceId).getCount();
            boolean isCarouselOpen = self2.listPanel.isCarouselOpen();
            // With no search text, emptiness follows the account list count; with text, it follows
            // the filtered result. For example, text matching nothing leaves 0 items and gives the
            // empty layout with the search title.
            boolean z3 = text.equals("") ? count == 0 : self2.getSelectedIndex() == 0;
            if (!z3) {
                self2.list.setItemCount(0);
                self2.list.refresh();
                boolean equals = self2.list.equals(self2.getActiveChild());
                if (z2 && !equals) {
                    // The root gets the list as its middle child. Focus goes to the header,
                    // keeping the carousel open or closed, unless the list was empty before and
                    // the colour scheme is nonzero, or the list already had focus.
                    self2.root.setChildren(new Widget[]{self2.headerBar, self2.list, self2.footerBar});
                    if (StyleManager.colorScheme == 0) {
                        self2.setChildren(self2.headerBar);
                        self2.listPanel.expandCarousel(isCarouselOpen);
                    } else {
                        self2.setChildren(self2.list);
                    }
                } else {
                    self2.root.setChildren(new Widget[]{self2.headerBar, self2.list, self2.footerBar});
                    if (equals) {
                        self2.setChildren(self2.list);
                    } else {
                        self2.setChildren(self2.headerBar);
                        self2.listPanel.expandCarousel(isCarouselOpen);
                    }
                }
                if (!self2.searchField.isEditing()) {
                    // The right soft key is touched only while the search field is not editing. A
                    // non-empty list shows Select only in carousel mode.
                    self2.softKeys.rightCommand = self2.showCarousel ? self2.defaultCommand : null;
                }
                self2.root.refresh();
                self2.list.selectIndex(0);
            } else {
                boolean equals2 = self2.headerBar.equals(self2.getActiveChild());
                if (z2 && equals2) {
                    self2.setChildren(self2.headerBar);
                    self2.headerBar.setSelected(equals2);
                    self2.listPanel.expandCarousel(isCarouselOpen);
                } else {
                    // The empty case puts the body label in place of the list. Focus goes to the
                    // header when it already had it or when the conversation item has unread
                    // messages, and to the body otherwise.
                    self2.root.setChildren(new Widget[]{self2.headerBar, self2.bodyBar, self2.footerBar});
                    if (equals2) {
                        self2.setChildren(self2.headerBar);
                        self2.headerBar.setSelected(equals2);
                        self2.listPanel.expandCarousel(isCarouselOpen);
                    } else if (ConversationItem.getInstance(self2.instanceId).getUnreadCount() > 0) {
                        self2.setChildren(self2.headerBar);
                        ConversationItem.getInstance(self2.instanceId).setSelected(true);
                    } else {
                        self2.setChildren(self2.bodyBar);
                    }
                    self2.root.refresh();
                }
                if (!self2.searchField.isEditing()) {
                    self2.softKeys.rightCommand = null;
                }
                if (text.equals("")) {
                    // An empty account list gives the contacts title, contacts hidden by the
                    // filter give the online title, and search text gives the search title, each
                    // followed by a full stop.
                    if (count == 0) {
                        self2.headerLabel.setText(new StringBuffer().append(Strings.get(self2.instanceId, Strings.CONTACTS_TITLE)).append(".").toString());
                    } else {
                        self2.headerLabel.setText(new StringBuffer().append(Strings.get(self2.instanceId, Strings.ONLINE_TITLE)).append(".").toString());
                    }
                } else {
                    self2.headerLabel.setText(new StringBuffer().append(Strings.get(self2.instanceId, Strings.SEARCH_TITLE)).append(".").toString());
                }
                self2.headerLabel.refresh();
                self2.firstPanel.setSelected(false);
                self2.secondPanel.setSelected(false);
            }
            // restore the previous selection in the refreshed list
            if (getSelectedIndex() > 0 && str != null) {
                int i3 = -1;
                // In group mode a contact that is no longer listed falls back to the group it sat
                // under, so the selection lands near its old place.
                if (self.filterActive) {
                    if (isContactGroup) {
                        i3 = indexOfItem(str, true);
                    } else {
                        i3 = indexOfItem(str, false);
                        if (i3 < 0 && str2 != null) {
                            i3 = indexOfItem(str2, true);
                        }
                    }
                } else {
                    i3 = indexOfItem(str, false);
                }
                if (i3 >= 0) {
                    self.list.selectIndex(i3);
                    // The old scroll offset is reapplied only when the item kept its index,
                    // because a shifted index would scroll to the wrong spot.
                    if (i3 == i) {
                        self.list.select(offset);
                    }
                    self.list.refresh();
                    // A carousel that was open on the selected contact is reopened at its earlier
                    // index.
                    if (z) {
                        self.firstPanel.expandCarousel(true);
                        self.firstPanel.setCarouselIndex(carouselIndex);
                    }
                }
            }
        } else {
            if (self.list.getSelectedIndex() >= 0) {
                setItemEnabled(self.list.getSelectedIndex(), true);
            }
        }
    }

    private int indexOfItem(String str, boolean z) {
        // Returns the first match: groups are matched by label and contacts by name, and -1 means
        // no match.
        int selectedIndex = getSelectedIndex();
        for (int i = 0; i < selectedIndex; i++) {
            Object elementAt = this.items.elementAt(i);
            if (z) {
                if ((elementAt instanceof ContactGroup) && ((ContactGroup) elementAt).getLabel().equals(str)) {
                    return i;
                }
            } else if ((elementAt instanceof Contact2) && ((Contact2) elementAt).getName().equals(str)) {
                return i;
            }
        }
        return -1;
    }

    public final void setPending(boolean z) {
        // pending is set in both branches, so the next paint rebuilds either way; only a true
        // request while this screen is current asks for an immediate repaint.
        if (z && isCurrent()) {
            this.pending = true;
            ScreenManager.getInstance().requestScreenRepaint();
        } else {
            this.pending = true;
            DebugScreen.logValue("****************************** ContactList-EVENT POSTPONED *****************************", 2);
        }
    }

    @Override
    public final boolean hasPendingAt(int i) {
        // The search field gets the input first. If it takes it and there are items, focus moves
        // to the list.
        if (this.searchField.hasPendingAt(i)) {
            if (getSelectedIndex() > 0) {
                setChildren(this.list);
                this.root.refresh();
            }
            return true;
        }
        return super.hasPendingAt(i);
    }

    @Override
    public final boolean isAvailable(int i) {
        if (this.searchField.isAvailable(i)) {
            return true;
        }
        return super.isAvailable(i);
    }

    public final void paint(Graphics graphics) {
        // The list is brought up to date before painting, and the header bar is painted last so it
        // sits on top.
        setVisibleState(false);
        super.paint(graphics);
        this.headerBar.paint(graphics);
    }

    @Override
    public final void onResult(Object obj) {
        // "Select" is the payload of defaultCommand's ItemCommand, which reaches this method when
        // run.
        if (obj.equals("Select")) {
            // While the list panel is expanded the selection goes to it and the list item is not
            // activated.
            if (this.listPanel.isExpanded()) {
                this.listPanel.isChecked();
                return;
            }
            int selectedIndex = this.list.getSelectedIndex();
            if (selectedIndex >= 0 && getSelectedIndex() > 0) {
                isItemEnabled(selectedIndex);
            }
        }
    }

    public final String getTopContact() {
        String str = ContactGroup.DEFAULT_NAME;
        // The scan starts above the selection, so a selected group is not counted. For example,
        // with items [G1, a, b] and b selected it returns G1; with nothing above, or no selection,
        // it returns DEFAULT_NAME.
        for (int selectedIndex = this.list.getSelectedIndex() - 1; selectedIndex >= 0; selectedIndex--) {
            if (this.items.elementAt(selectedIndex) instanceof ContactGroup) {
                str = ((ContactGroup) this.items.elementAt(selectedIndex)).getLabel();
                return str;
            }
        }
        return str;
    }
}
