/*
 * Runs one contact-list screen per community index, built lazily by getInstance and cached in a
 * static array sized by AppController.communityCount. The screen holds an own-contact item in the
 * left header, a status label in the right header, a carousel of entries, and a search form in the
 * footer. Entries are a mixed list of Contact2, ContactGroup, ChatMessage and ChatRoomInfo, and
 * leaveItem and updateItemIcon branch on that type. scheduleRefresh only sets a flag, and each
 * paint calls onVisibilityChanged, which rebuilds the list from the search query when the flag is
 * set. After rebuilding, it swaps the carousel for the status label when empty and restores the
 * old selection by name.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ContactListScreen2 extends BaseListScreen implements ItemSource, CommandListener2 {
    /**
     * One screen per community index, created on first request; an index at or beyond
     * AppController.communityCount throws ArrayIndexOutOfBoundsException.
     */
    private static ContactListScreen2[] instances;
    private CarouselList carousel;
    private DialogForm form;
    /**
     * The current search result, with mixed element types; it is null before the first reload and
     * after reset, and getItemCount counts null as 0.
     */
    private Vector contacts;
    private WrappedTextView statusLabel;
    private ContactItem currentItem;
    /**
     * Set by scheduleRefresh and consumed by onVisibilityChanged, which clears it before deciding
     * whether to rebuild the list.
     */
    private boolean reloadRequested;
    /**
     * updateItemIcon fills this row for the entry drawn with itemVisible true, and leftSlot for
     * the other one.
     */
    private ContactRow content;
    private ContactRow leftSlot;
    private Action selectAction;
    private Action backAction;
    /**
     * Both filters are reread from the community state on every onEnter and feed searchContacts
     * and group counts.
     */
    private boolean showOffline;
    private boolean groupsMode;

    public static ContactListScreen2 getInstance(int screenType) {
        if (instances[screenType] == null) {
            instances[screenType] = new ContactListScreen2(screenType);
        }

        return instances[screenType];
    }

    private ContactListScreen2(int screenType) {
        // The left softkey's target is a ContactMenu; onEnter and canSelect cast the left
        // command's target back to ContactMenu, so it must stay that type.
        super(screenType, new SoftkeyBar((new Action(Strings.getString(screenType, Strings.CONTACT_MENU_LABEL), new ContactMenu(4, screenType))), (Action)null));
        new Action(Strings.getString(Strings.SELECT_LABEL), new ActionCommand("Select"));
        this.selectAction = new Action(Strings.getString(super.screenType, Strings.SELECT_ACTION_LABEL), new ChatAction(super.screenType, 73));
        // The right softkey reuses the select action; onVisibilityChanged sets it again after each
        // rebuild.
        this.backAction = selectAction;
        this.reloadRequested = false;
        this.panel.setRightCommand(backAction);
        
        this.currentItem = new ContactItem(screenType, 3);
        // When displayOverlayCarousel is set, the first child is null and only the own-contact
        // item remains.
        super.headerLeft.setChildren(new Widget[]{super.displayOverlayCarousel? null : AppController.getInstance().getCarouselOverlay(), this.currentItem});
        
        this.statusLabel = new WrappedTextView(screenType);
        this.statusLabel.setText(Strings.getString(screenType, Strings.HINT_EMPTY_TEXT));
        this.statusLabel.setFont(UiStyle.mediumFont);
        this.statusLabel.setAlignment(0);
        this.statusLabel.setOffset(0, 0);
        this.statusLabel.setMultiLine();
        this.statusLabel.setPadding(4, 4, 4, 4);
        super.headerRight.setChildren(new Widget[]{this.statusLabel});
        
        this.content = new ContactRow(screenType);
        // onTick acts only when its first argument is 0L, the value given to this row; the
        // carousel gets 1L.
        this.content.setTimestamp(0L);
        this.content.setListener(this);
        this.leftSlot = new ContactRow(screenType);
        
        this.carousel = new CarouselList(this, new ScreenBackdrop(screenType, 1));
        this.carousel.setTimestamp(1L);
        this.carousel.setListener(this);
        this.carousel.setVisibleCount(2);
        // The search form's capacity comes from the community setting "usernameCapacity", with 64
        // passed alongside the key.
        this.form = new DialogForm(screenType, ConfigManager.getInstance().getCommunityInt(screenType, "usernameCapacity", 64), this);
        super.footerBar.setBackdrop(new ScreenBackdrop(screenType, 2));
        super.footerBar.setChildren(new Widget[]{this.form});
    }

    /**
     * The reload is only flagged, not forced, so it happens on the next paint. The left header is
     * shown only in layout mode 0 while the own contact count is positive, and hidden in every
     * other layout mode.
     */
    public final void showLayout() {
        this.scheduleRefresh(false);
        this.setActiveWidget(super.headerLeft);
        if(UiStyle.layoutMode == 0) {
            int contacts = ContactManager.getInstance().getContactCount(super.screenType);
            if(contacts > 0) {
                super.headerLeft.show();
            } else {
                super.headerLeft.hide();
            }
        } else {
            super.headerLeft.hide();
        }
        this.rootGroup.layout();
    }

    /**
     * Drops the list and clears the search text so that the next rebuild starts from an empty
     * query.
     */
    public final void reset() {
        this.contacts = null;
        this.carousel.reset();
        ((TextInputScreen)this.form).commitTextDefault("");
        this.form.sendCommand();
    }

    /**
     * Returns null when there is nothing to select or the carousel index is outside the list. In
     * groups mode, emptiness comes from countVisible(true, true) rather than the list size, but
     * the bounds check still uses getItemCount, so a null list yields null.
     */
    public final Object getSelectedEntry() {
        int pos = this.carousel.getSelectedIndex();
        boolean noContacts;
        if(this.groupsMode) {
            noContacts = AppController.getInstance().getCommunityData(super.screenType).countVisible(true, true) == 0;
        } else {
            noContacts = this.getItemCount() == 0;
        }
        return noContacts || pos < 0 || pos >= this.getItemCount()? null : this.contacts.elementAt(pos);
    }

    public final int getItemCount() {
        return this.contacts != null? this.contacts.size() : 0;
    }

    /**
     * Acts on the entry at index, which must lie in 0..getItemCount()-1 because it is not
     * range-checked here. The result is true only when a group was expanded or collapsed.
     */
    public final boolean leaveItem(int index) {
        boolean noContacts = false;
        if(this.getItemCount() > 0) {
            Object target = this.contacts.elementAt(index);
            ContactManager manager2;
            if(target instanceof Contact2) {
                Contact2 contact = (Contact2)target;
                // A contact opens a chat if it has an alias, or if the community is offline and
                // the contact can be messaged. Otherwise the user gets one of two alerts.
                if(ContactManager.isOffline(super.screenType) || contact.getAlias() != null) {
                    if(ContactManager.canMessage(contact, super.screenType) || contact.getAlias() != null) {
                        manager2 = ContactManager.getInstance();
                        manager2.openChat(ContactManager.resolveContact(contact.getName(), super.screenType), super.screenType);
                    } else {
                        Hashtable group = new Hashtable();
                        group.put("title", Strings.getString(super.screenType, Strings.ALERT_TITLE));
                        group.put("text", Strings.getString(super.screenType, Strings.ALERT_TEXT_NOT_ALLOWED));
                        AlertManager.getInstance().postAlert(super.screenType, 16, true, group);
                    }
                } else {
                    Hashtable group = new Hashtable();
                    group.put("title", Strings.getString(super.screenType, Strings.ALERT_TITLE));
                    String alertText = Strings.getString(super.screenType, Strings.ALERT_TEXT_PATTERN);
                    // indexOf(37) finds the '%' character, and only the first one is replaced by
                    // the formatted string; for example, "A%B" becomes "A" + formatted + "B".
                    if(alertText.indexOf(37) != -1) {
                        alertText = alertText.substring(0, alertText.indexOf(37)) + Strings.getFormattedString(super.screenType, 5, false) + alertText.substring(alertText.indexOf(37) + 1, alertText.length());
                    }

                    group.put("text", alertText);
                    AlertManager.getInstance().postAlert(super.screenType, 16, true, group);
                }
            } else if(target instanceof ContactGroup) {
                ContactGroup contactGroup = (ContactGroup)target;
                // A group with no entries under the current offline filter is not toggled. After a
                // toggle, the list is rebuilt at once as user input so the carousel shows the
                // group's entries or hides them.
                if(contactGroup.getCount(this.showOffline) > 0) {
                    contactGroup.setEnabled(!contactGroup.isEnabled());
                    this.onVisibilityChanged(true);
                    noContacts = true;
                }
            } else if(target instanceof ChatMessage) {
                Hashtable params = new Hashtable();
                params.put("contact", ((ChatMessage)target).getText());
                ActionFactory action = new ActionFactory(super.screenType, 15, params);
                action.setMode(0);
                action.run();
            } else if(target instanceof ChatRoomInfo) {
                ChatRoomInfo room = (ChatRoomInfo)target;
                // A room without host info goes through an ActionFactory dispatched by
                // UiAction.runAction, while a room with host info is passed to the community state
                // as a chat invitation.
                if(!room.hasHostInfo()) {
                    Hashtable params = new Hashtable();
                    params.put("ID", room.getId());
                    ActionFactory action = new ActionFactory(super.screenType, 36, params);
                    UiAction.runAction(action);
                } else {
                    AppController.getInstance().getCommunityState(super.screenType).onChatInvitation(room.getId(), false);
                }
            } else {
                String message = "Invalid entry on CL screen " + target.toString();
            }
        }

        return noContacts;
    }

    public final Widget getPrimaryIcon() {
        return this.content;
    }

    public final Widget getAlternateIcon() {
        return this.leftSlot;
    }

    /**
     * Runs only while the carousel is attached to the root group and entry is below the list size.
     * It copies the entry's type-specific data into the row chosen by itemVisible.
     */
    public final void updateItemIcon(int entry, boolean itemVisible) {
        if(this.rootGroup.indexOfChild(this.carousel) != -1 && entry < this.contacts.size()) {
            ContactRow icon = itemVisible? this.content : this.leftSlot;
            Object target = this.contacts.elementAt(entry);
            if(target instanceof Contact2) {
                icon.setContact((Contact2)target, itemVisible);
            } else if(target instanceof ContactGroup) {
                icon.setGroupItem((ContactGroup)target);
            } else if(target instanceof ChatMessage) {
                icon.setMessage((ChatMessage)target);
            } else if(target instanceof ChatRoomInfo) {
                icon.setRoomItem((ChatRoomInfo)target);
            } else {
                String message = "Invalid entry on CL screen " + target.toString();
            }
        }

    }

    /**
     * The menu's signed-in flag mirrors whether the search form is open. In groups mode, visible
     * counts entries with countVisible(true, false); otherwise it is the current list size.
     */
    public final void onEnter(UserInterface prevScreen, boolean rewind, int transition) {
        ((ContactMenu)this.panel.getLeftCommand().getCommandTarget()).setSignedIn(this.form.isOpen());
        this.showOffline = AppController.getInstance().getCommunityState(super.screenType).isShowOffline();
        EditScreenCommunityController community = AppController.getInstance().getCommunityState(super.screenType);
        this.groupsMode = community.isGroupsMode() && community.isGroupHandling();
        int visible = this.groupsMode? AppController.getInstance().getCommunityData(super.screenType).countVisible(true, false) : this.getItemCount();
        // Alerts left by the edit, search or sign-in screens are removed when coming back from
        // them.
        if(AppController.getInstance().getPreviousScreen(super.screenType) instanceof EditScreen || AppController.getInstance().getPreviousScreen(super.screenType) instanceof SearchForm || AppController.getInstance().getPreviousScreen(super.screenType) instanceof SignInScreen2) {
            AlertManager.getInstance().removeAlert(super.screenType, false);
        }

        // Focus and layout are recomputed only when rewinding with transition 0 or 1, or when
        // returning from a menu layer.
        if(rewind && (transition == 0 || transition == 1) || prevScreen instanceof AbstractMenuLayer) {
            if(this.currentItem != null) {
                this.currentItem.refreshUnread();
            }

            // Passing false means the list is rebuilt only if a refresh was already scheduled.
            this.onVisibilityChanged(false);
            ConversationItem.getInstance(super.screenType).refresh(false);
            if(prevScreen instanceof AbstractMenuLayer) {
                // Returning from a menu moves focus to the carousel when there is no own contact
                // but there are visible entries, and to the header in the opposite case; otherwise
                // focus stays where it was.
                if(ContactManager.getInstance().getContactCount(super.screenType) < 1 && visible > 0) {
                    this.setActiveWidget(this.carousel);
                } else {
                    if(ContactManager.getInstance().getContactCount(super.screenType) > 0 && visible == 0) {
                        this.setActiveWidget(super.headerLeft);
                    }
                }
            } else if(this.getFocusedItem() != null && !this.getFocusedItem().equals(this.carousel)) {
                // Only a header focus is reconsidered here, and it falls to the carousel only when
                // there are no own contacts, the item is not expanded, and entries are visible.
                if(this.getFocusedItem().equals(super.headerLeft)) {
                    if(ContactManager.getInstance().getContactCount(super.screenType) > 0) {
                        this.setActiveWidget(super.headerLeft);
                    } else if(this.currentItem.isExpanded()) {
                        this.setActiveWidget(super.headerLeft);
                        super.headerLeft.hide();
                    } else if(this.contacts != null && visible > 0) {
                        this.setActiveWidget(this.carousel);
                    } else {
                        this.setActiveWidget(super.headerLeft);
                    }
                }
            } else if(this.contacts != null && visible > 0) {
                this.setActiveWidget(this.carousel);
            } else {
                this.setActiveWidget(super.headerLeft);
            }

            this.rootGroup.layout();
        }

        // The alert is hidden on a rewind with transition 0, on transition 2 while no menu is
        // active, on transition 3, or when coming from a menu layer.
        if(rewind && transition == 0 || transition == 2 && !MainCanvas.getInstance().isMenuActive() || transition == 3 || prevScreen instanceof AbstractMenuLayer) {
            AlertManager.getInstance().hideAlert(super.screenType);
        }

    }

    public final boolean isCurrentScreen() {
        return this.equals(MainCanvas.getInstance().getCurrentDisplay());
    }

    /**
     * There are two paths. Without a pending refresh or user input, the light path only ensures
     * the own-contact item sits in the header and redraws the selected row. With either one, the
     * list is rebuilt from the query and the selection restored. For example, scheduleRefresh sets
     * the flag, the next paint rebuilds once, and later paints take the light path.
     */
    public final void onVisibilityChanged(boolean fromUserInput) {
        boolean wasRequested = this.reloadRequested;
        this.reloadRequested = false;
        if(!wasRequested && !fromUserInput) {
            if(super.headerLeft.indexOfChild(this.currentItem) == -1) {
                super.headerLeft.addChild(this.currentItem);
                this.currentItem.bindData(AppController.getInstance().getCommunityData(super.screenType).getOwnContact(), true);
                // The recursive call finds the flag already cleared and the item now attached, so
                // it takes the light path once more and stops.
                this.onVisibilityChanged(fromUserInput);
            }

            if(this.carousel.getSelectedIndex() >= 0) {
                this.updateItemIcon(this.carousel.getSelectedIndex(), true);
            }
        } else {
            if(super.headerLeft.indexOfChild(this.currentItem) != -1) {
                this.currentItem.bindData(AppController.getInstance().getCommunityData(super.screenType).getOwnContact(), true);
            }

            // The selection is remembered by name before the list is replaced, because its index
            // may change; a selected contact in groups mode also records its nearest group as a
            // fallback.
            Object selected = this.getSelectedEntry();
            String selectedName = null;
            String groupName = null;
            boolean wasGroup = false;
            int oldIndex = -1;
            int oldFirst = 0;
            if(selected != null) {
                oldIndex = this.carousel.getSelectedIndex();
                oldFirst = this.carousel.getFirstIndex();
                if(selected instanceof ContactGroup) {
                    wasGroup = true;
                    selectedName = ((ContactGroup)selected).getDisplayName();
                } else if(selected instanceof Contact2) {
                    selectedName = ((Contact2)selected).getName();
                    if(this.groupsMode) {
                        // nearest group header above the selected contact
                        int index = oldIndex;

                        // Scans backward from the entry just above the selection to index 0; when
                        // no group precedes it, groupName stays null.
                        while(index > 0) {
                            --index;
                            if(this.contacts.elementAt(index) instanceof ContactGroup) {
                                groupName = ((ContactGroup)this.contacts.elementAt(index)).getDisplayName();
                                break;
                            }
                        }
                    }
                }
            }

            String query = ((TextInputScreen)this.form).getText();
            boolean wasEmpty = this.getItemCount() == 0;
            this.contacts = AppController.getInstance().getCommunityData(super.screenType).searchContacts(query, this.showOffline, this.groupsMode);
            int visible = AppController.getInstance().getCommunityData(super.screenType).countVisible(true, false);
            boolean expanded = this.currentItem.isExpanded();
            boolean empty;
            // With an empty query, emptiness follows the community's visible count rather than the
            // result list. For example, with a visible count of 3 and no results, the carousel
            // still replaces the status label.
            if(query.equals("")) {
                empty = visible == 0;
            } else {
                empty = this.getItemCount() == 0;
            }

            if(!empty) {
                this.carousel.refreshItems();
                this.carousel.layoutItems();
                boolean carouselFocused = this.carousel.equals(this.getFocusedItem());
                // When results appear after an empty list and the carousel lacks focus, layout
                // mode 0 keeps the header focused with its expanded state, and other modes focus
                // the carousel.
                if(wasEmpty && !carouselFocused) {
                    this.rootGroup.setChildren(new Widget[]{this.sceneGraph, super.headerLeft, this.carousel, super.footerBar});
                    if(UiStyle.layoutMode == 0) {
                        this.setActiveWidget(super.headerLeft);
                        this.currentItem.setExpanded(expanded);
                    } else {
                        this.setActiveWidget(this.carousel);
                    }
                } else {
                    this.rootGroup.setChildren(new Widget[]{this.sceneGraph, super.headerLeft, this.carousel, super.footerBar});
                    if(carouselFocused) {
                        this.setActiveWidget(this.carousel);
                    } else {
                        this.setActiveWidget(super.headerLeft);
                        this.currentItem.setExpanded(expanded);
                    }
                }

                this.panel.setRightCommand(this.backAction);
                this.rootGroup.layout();
                // Selection is reset to the first entry here and then moved to the remembered
                // entry below, if it is found.
                this.carousel.moveSelection(0);
            } else {
                boolean headerFocused = super.headerLeft.equals(this.getFocusedItem());
                // If the list was already empty and the header has focus, only the header is
                // hidden and the children are left as they are.
                if(wasEmpty && headerFocused) {
                    this.setActiveWidget(super.headerLeft);
                    super.headerLeft.setHidden(headerFocused);
                    this.currentItem.setExpanded(expanded);
                } else {
                    this.rootGroup.setChildren(new Widget[]{this.sceneGraph, super.headerLeft, super.headerRight, super.footerBar});
                    if(headerFocused) {
                        this.setActiveWidget(super.headerLeft);
                        super.headerLeft.setHidden(headerFocused);
                        this.currentItem.setExpanded(expanded);
                    } else if(ConversationItem.getInstance(super.screenType).getUnreadCount() > 0) {
                        this.setActiveWidget(super.headerLeft);
                        ConversationItem.getInstance(super.screenType).setHidden(true);
                    } else {
                        this.setActiveWidget(super.headerRight);
                    }

                    this.rootGroup.layout();
                }

                this.panel.setRightCommand(this.backAction);
                // The hint depends on the query and the visible count: an empty query with no
                // visible entries gives HINT_EMPTY_TEXT, an empty query with visible entries gives
                // HINT_NO_RESULTS, and any query gives HINT_SEARCH_RESULTS, each followed by a
                // period.
                if(query.equals("")) {
                    if(visible == 0) {
                        this.statusLabel.setText(Strings.getString(super.screenType, Strings.HINT_EMPTY_TEXT) + ".");
                    } else {
                        this.statusLabel.setText(Strings.getString(super.screenType, Strings.HINT_NO_RESULTS) + ".");
                    }
                } else {
                    this.statusLabel.setText(Strings.getString(super.screenType, Strings.HINT_SEARCH_RESULTS) + ".");
                }

                this.statusLabel.layoutItems();
                this.content.setHidden(false);
                this.leftSlot.setHidden(false);
            }

            // A group is found by display name, and a contact by name with its group as fallback.
            // Outside groups mode, a selected group keeps its old index. For example, if contact
            // "x" under group "G" drops out of the search, selection moves to "G".
            if(this.getItemCount() > 0 && selectedName != null) {
                int targetIndex;
                if(this.groupsMode) {
                    if(wasGroup) {
                        targetIndex = this.findEntryIndex(selectedName, true);
                    } else {
                        targetIndex = this.findEntryIndex(selectedName, false);
                        if(targetIndex < 0 && groupName != null) {
                            targetIndex = this.findEntryIndex(groupName, true);
                        }
                    }
                } else if(!wasGroup) {
                    targetIndex = this.findEntryIndex(selectedName, false);
                } else {
                    targetIndex = oldIndex;
                }

                if(targetIndex >= 0 && targetIndex < this.getItemCount()) {
                    this.carousel.moveSelection(targetIndex);
                    // When the entry kept its index, the old first visible index is restored so
                    // the list does not scroll.
                    if(targetIndex == oldIndex) {
                        this.carousel.scrollTo(oldFirst);
                    }

                    this.carousel.layoutItems();
                } else {
                    this.carousel.moveSelection(0);
                }
            }

        }
    }

    /**
     * Linear scan returning the first match, or -1. With groupsOnly, only group display names are
     * compared; otherwise the name is matched against a contact's name, a room's id or a message's
     * text.
     */
    private int findEntryIndex(String name, boolean groupsOnly) {
        int index = 0;

        for(int count = this.getItemCount(); index < count; ++index) {
            Object entry = this.contacts.elementAt(index);
            if(groupsOnly) {
                if(entry instanceof ContactGroup && ((ContactGroup)entry).getDisplayName().equals(name)) {
                    return index;
                }
            } else if(entry instanceof Contact2 && ((Contact2)entry).getName().equals(name) || entry instanceof ChatRoomInfo && ((ChatRoomInfo)entry).getId().equals(name) || entry instanceof ChatMessage && ((ChatMessage)entry).getText().equals(name)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Either way, the flag makes the next paint rebuild the list; only an immediate request on the
     * current screen triggers a repaint now.
     */
    public final void scheduleRefresh(boolean immediate) {
        if(immediate && this.isCurrentScreen()) {
            this.reloadRequested = true;
            MainCanvas.getInstance().repaintCurrentDisplay();
        } else {
            this.reloadRequested = true;
        }

    }

    public final boolean canSelect(int key) {
        // The search form gets the key first. If it takes the key, focus moves to the results.
        if(this.form.handleKeyPress(key)) {
            if(this.getItemCount() > 0) {
                this.setActiveWidget(this.carousel);
                this.rootGroup.layout();
            }

            ((ContactMenu)this.panel.getLeftCommand().getCommandTarget()).setSignedIn(this.form.isOpen());
            return true;
        } else {
            return super.canSelect(key);
        }
    }

    public final boolean canShow(int key) {
        // The search form gets soft keys first, and the base screen sees only the keys the form
        // leaves.
        return this.form.handleSoftKeyPress(key)? true : super.canShow(key);
    }

    /**
     * Every paint first applies any pending refresh, so the list is current before drawing. The
     * left header is painted again after the base paint so it is drawn on top.
     */
    public final void paint(Graphics g) {
        this.onVisibilityChanged(false);
        super.paint(g);
        super.headerLeft.paint(g);
    }

    public final void onCommand(Object payload) {
        if(payload.equals(ActionCommand.OK_TOKEN)) {
            // This assumes the current display is a PopupDialog; its value must be read before
            // restoreMainScreen replaces that display, and it is then appended to the search text.
            String value = ((PopupDialog)MainCanvas.getInstance().getCurrentDisplay()).getValue();
            MainCanvas.getInstance().restoreMainScreen();
            ((TextInputScreen)this.form).appendText(value);
        } else if(payload.equals("Select")) {
            if(this.currentItem.hasUnread()) {
                this.currentItem.isEnabled();
            } else {
                int selection;
                // The selected entry is opened only when the carousel has a selection and the list
                // is not empty.
                if((selection = this.carousel.getSelectedIndex()) >= 0 && this.getItemCount() > 0) {
                    this.leaveItem(selection);
                }
            }
        }

    }

    public final CarouselOverlay getOverlay() {
        // The overlay and the footer strip are exclusive: displayOverlayCarousel decides which one
        // is returned and the other is null.
        return !super.displayOverlayCarousel? AppController.getInstance().getCarouselOverlay() : null;
    }

    public final ImageStrip getFooter() {
        return super.displayOverlayCarousel? AppController.getInstance().getCarousel().getParentStrip() : null;
    }

    /**
     * Returns the nearest group name above the selection, or ContactGroup.defaultName when no
     * group precedes it or the selection index is 0 or negative.
     */
    public final String findLastGroupName() {
        String value = ContactGroup.defaultName;
        int firstIndex = this.carousel.getSelectedIndex() - 1;

        while(firstIndex >= 0) {
            if(this.contacts.elementAt(firstIndex) instanceof ContactGroup) {
                value = ((ContactGroup)this.contacts.elementAt(firstIndex)).getDisplayName();
                break;
            }

            --firstIndex;
        }

        return value;
    }

    /**
     * Only calls with numMillis 0L are handled. Value 4 casts the selected entry to ContactGroup
     * and toggles it, so a group must be selected. Value 5 opens the selected entry through
     * leaveItem.
     */
    public final void onTick(long numMillis, int value) {
        if(numMillis == 0L) {
            if(value == 4) {
                ContactGroup group;
                if((group = (ContactGroup)this.getSelectedEntry()).getCount(this.showOffline) > 0) {
                    group.setEnabled(!group.isEnabled());
                    this.onVisibilityChanged(true);
                }

                return;
            }

            if(value == 5) {
                this.leaveItem(this.carousel.getSelectedIndex());
            }
        }

    }

    static {
        // Sized once to the number of communities, which bounds every screenType passed to
        // getInstance.
        instances = new ContactListScreen2[AppController.communityCount];
    }
}
