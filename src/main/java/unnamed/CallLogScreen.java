/*
 * Shows the contacts, groups, messages and rooms that the data store returns for the text typed in
 * the footer field, with one screen instance kept per index. Rebuilding is deferred:
 * requestRefresh only sets pendingRefresh, and paint calls refreshEntries(false), which rebuilds
 * when that flag is set or the call is forced, then restores the earlier selection by name.
 * entryList pulls its count and row widgets back from this screen through getItemCount,
 * updateItemIcon, getPrimaryIcon and getAlternateIcon. Activating an entry, through the "Select"
 * command, onTick or leaveItem, dispatches on the entry's type. onEnter with arguments reloads the
 * community settings before rebuilding, because refreshEntries reads them.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CallLogScreen extends BaseListScreen implements ItemSource, Callback {

    /**
     * One lazily created screen per index, so the array is sized by AppController2.MAX_SCREENS and
     * an index outside that range throws in getInstance.
     */
    private static CallLogScreen[] instances =
            new CallLogScreen[AppController2.MAX_SCREENS];
    /**
     * Row kept at the top of listContainer; refreshEntries puts it back if it is missing and loads
     * the own contact into it.
     */
    private ChatRow selector;
    /**
     * Vector returned by searchContacts; it is null before the first rebuild and after reset,
     * which getItemCount reports as 0.
     */
    private Vector entries;
    private CarouselList entryList;
    private DialogForm usernameField;
    private WrappedTextView statusLabel;
    private ContactRow primaryActions, secondaryActions;
    /**
     * Copied from isShowOfflineContacts in onEnter, then passed to searchContacts and
     * countMembers.
     */
    private boolean hideEmpty;
    /**
     * True only when the community is in groups mode and handles groups; the list then holds group
     * headers, and emptiness is judged by countVisibleContacts.
     */
    private boolean filterActive;
    /**
     * Right softkey, reapplied after every rebuild; it starts as the Exit command.
     */
    private MenuEntry defaultCommand, currentCommand;
    /**
     * Set by requestRefresh and cleared at the start of refreshEntries, so repeated paints rebuild
     * once per request.
     */
    private boolean pendingRefresh;

    /**
     * Creates the screen on the first call for an index and returns that same object afterwards.
     */
    public static CallLogScreen getInstance(int index) {
        if (instances[index] == null) {
            instances[index] = new CallLogScreen(index);
        }
        return instances[index];
    }

    /**
     * Builds the layout. listContainer holds the index filter (null in noFilter mode) and the
     * selector row. The header holds statusLabel, which is shown only while the list is empty. The
     * footer holds the text field, whose capacity is the community's "usernameCapacity", or 64 if
     * that is not set.
     */
    private CallLogScreen(int index) {
        super(index, new SoftkeyBar(new MenuEntry(Strings.getText(index,
                Strings.MENU), new ContactMenu(4, index)), null));
        new MenuEntry(Strings.getText(Strings.SELECT),
                new CommandTask("Select"));
        defaultCommand = new MenuEntry(Strings.getText(super.index,
                Strings.EXIT), new ActionTask(super.index, 73));
        currentCommand = defaultCommand;
        pendingRefresh = false;
        panel.setRightCommand(currentCommand);
        selector = new ChatRow(index, 3);
        super.listContainer.setChildren(new Widget[]{
                    ((noFilter ? null : AppController2.getInstance().getIndexFilter())),
                    selector
                });
        statusLabel = new WrappedTextView(index);
        statusLabel.setText(Strings.getText(index, Strings.CONTACTS_ALL));
        statusLabel.setFont(UiStyle.mediumFont);
        statusLabel.setAlignment(0);
        statusLabel.setOffset(0, 0);
        statusLabel.validate();
        statusLabel.setPadding(4, 4, 4, 4);
        super.headerContainer.setChildren(new Widget[]{statusLabel});
        // Two reusable rows: updateItemIcon loads the focused item into primaryActions and any
        // other item into secondaryActions.
        primaryActions = new ContactRow(index);
        // Id 0 matches the only id that onTick acts on.
        primaryActions.setTime(0);
        primaryActions.setListener(this);
        secondaryActions = new ContactRow(index);
        entryList = new CarouselList(this,
                new ScreenBackdrop(index, 1));
        entryList.setTime(1);
        entryList.setListener(this);
        entryList.setLayoutMode(2);
        usernameField = new DialogForm(index,
                ConfigManager.getInstance().getCommunityInt(index, "usernameCapacity", 64),
                this);
        super.footerContainer.setBackground(
                new ScreenBackdrop(index, 2));
        super.footerContainer.setChildren(new Widget[]{usernameField});
    }

    /**
     * Marks a refresh pending without repainting. In layout mode 0 the list part of listContainer
     * gets focus only when conversations exist; otherwise the default focus is used.
     */
    public final void onEnter() {
        requestRefresh(false);
        focusWidget(super.listContainer);
        if (UiStyle.layoutMode == 0) {
            if (ConversationManager.getInstance().countItems(super.index) > 0) {
                super.listContainer.focusList();
            } else {
                super.listContainer.focusDefault();
            }
        } else {
            super.listContainer.focusDefault();
        }
        rootContainer.layout();
    }

    /**
     * Drops the entries, so getItemCount is 0 until the next rebuild, then clears and closes the
     * text field; pendingRefresh is left unchanged.
     */
    public final void reset() {
        entries = null;
        entryList.resetState();
        usernameField.commitText("", true);
        usernameField.closeDialog();
    }

    /**
     * With filterActive, emptiness comes from countVisibleContacts(true, true) rather than from
     * the vector size, so a non-empty vector of group headers still yields null when that count is
     * 0. The bounds check covers a selection index left over from a longer list.
     */
    public final Object selectedEntry() {
        int selected = entryList.getSelectedIndex();
        boolean empty;
        if (filterActive) {
            empty = AppController2.getInstance().getDataStore(super.index).
                    countVisibleContacts(true, true) == 0;
        } else {
            empty = getItemCount() == 0;
        }
        if (!empty && selected >= 0 && selected < getItemCount()) {
            return entries.elementAt(selected);
        } else {
            return null;
        }
    }

    public final int getItemCount() {
        if (entries != null) {
            return entries.size();
        } else {
            return 0;
        }
    }

    /**
     * Activates the entry at index according to its type. It returns true only when a group was
     * toggled and the list rebuilt; otherwise, including on an empty list, it returns false.
     */
    public final boolean leaveItem(int index) {
        if (getItemCount() > 0) {
            Object o = entries.elementAt(index);
            if (o instanceof Contact2) {
                Contact2 contact = (Contact2) o;
                // A contact without an avatar is refused with alert 16 when sending while
                // invisible is not allowed.
                if (!ConversationManager.canSendWhenInvisible(super.index) &&
                        contact.getAvatar() == null) {
                    Hashtable h = new Hashtable();
                    h.put("title", Strings.getText(super.index,
                            Strings.ALERT_TITLE));
                    String text = Strings.getText(super.index,
                            Strings.NOT_ALLOWED);
                    // Only the first '%' is replaced by formatted text 5; for example "a%b"
                    // becomes "a" + formatted + "b".
                    if (text.indexOf('%') != -1) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(text.substring(0, text.indexOf('%'))).append(
                                Strings.getTextFormatted(super.index, 5, false)).
                                append(text.substring(text.indexOf('%') + 1,
                                        text.length()));
                        text = sb.toString();
                    }
                    h.put("text", text);
                    AlertManager.getInstance().showWithOptions(super.index,
                            16, true, h);
                } else {
                    // Same alert with a different text when this contact itself cannot receive
                    // messages.
                    if (!ConversationManager.canSendTo(contact,
                            super.index) &&
                            contact.getAvatar() == null) {
                        Hashtable h = new Hashtable();
                        h.put("title", Strings.getText(super.index,
                                Strings.ALERT_TITLE));
                        h.put("text", Strings.getText(super.index,
                                Strings.NO_SEND));

                        AlertManager.getInstance().showWithOptions(super.index,
                                16, true, h);
                    } else {
                        // Opens the conversation for the contact's name, creating it if it does
                        // not exist.
                        ConversationManager.getInstance().openConversation(
                                ConversationManager.getInstance().getOrCreateConversation(
                                contact.getName(), super.index),
                                super.index);
                    }
                }
            } else if (o instanceof ContactGroup) {
                ContactGroup c = (ContactGroup) o;
                // A group with no members under the current hideEmpty setting does not toggle. The
                // forced rebuild shows the change without waiting for pendingRefresh.
                if (c.countMembers(hideEmpty) > 0) {
                    c.setExpanded(!c.isExpanded());
                    refreshEntries(true);
                    return true;
                }
            } else if (o instanceof ChatMessage) {
                // Navigates to screen 15 with the message's contact name as the query, starting
                // progress at 0 and running the navigation immediately.
                Hashtable queryHash = new Hashtable();
                queryHash.put("contact", ((ChatMessage) o).getContactName());
                ScreenNavigator conAction = new ScreenNavigator(super.index,
                        15, queryHash);
                conAction.setProgress(0);
                conAction.run();
            } else if (o instanceof ChatRoomInfo) {
                ChatRoomInfo rEntry = (ChatRoomInfo) o;
                // A joined room is reached by navigating with its ID. An invitation, which holds
                // its host, is handed to the community controller instead.
                if (!rEntry.hasHostInfo()) {
                    Hashtable h = new Hashtable();
                    h.put("ID", rEntry.getRoomId());
                    UiAction.runAction(new ScreenNavigator(super.index,
                            36, h));
                } else {
                    AppController2.getInstance().getCommunityController(
                            super.index).respondToInvite(
                            rEntry.getRoomId(), false);
                }
            } else {
                new StringBuffer().append("Invalid entry on CL screen ").append(o.toString()).toString();
            }
        }
        return false;
    }

    public final Widget getPrimaryIcon() {
        return primaryActions;
    }

    public final Widget getAlternateIcon() {
        return secondaryActions;
    }

    /**
     * Does nothing while entryList is not attached to rootContainer or when index is past the end
     * of entries.
     */
    public final void updateItemIcon(int index, boolean focused) {
        if (rootContainer.indexOf(entryList) != -1 && index < entries.size()) {
            ContactRow entry = focused ? primaryActions : secondaryActions;
            Object item = entries.elementAt(index);
            if (item instanceof Contact2) {
                entry.setContact((Contact2) item, focused);
            } else if (item instanceof ContactGroup) {
                entry.setGroupItem((ContactGroup) item);
            } else if (item instanceof ChatMessage) {
                entry.setMessage((ChatMessage) item);
            } else if (item instanceof ChatRoomInfo) {
                entry.setRoomItem((ChatRoomInfo) item);
            } else {
                new StringBuffer().append("Invalid entry on CL screen ").append(item.toString()).toString();
            }
        }
    }

    /**
     * Settings are read first because the rebuild depends on hideEmpty and filterActive. With the
     * filter off, visibleItems is taken before the rebuild, so the focus choices below use the old
     * item count.
     */
    public final void onEnter(UserInterface lastScreen, boolean forward, int via) {
        ((ContactMenu) panel.getLeftCommand().getScreen()).
                setSignedIn(usernameField.isOpen());
        hideEmpty = AppController2.getInstance().getCommunityController(
                super.index).isShowOfflineContacts();
        CommunityController community = AppController2.getInstance().getCommunityController(
                super.index);
        filterActive = (community.isGroupsMode() &&
                community.isHandleGroups());
        int visibleItems;
        if (filterActive) {
            visibleItems = AppController2.getInstance().
                    getDataStore(super.index).countVisibleContacts(true, false);
        } else {
            visibleItems = getItemCount();
        }
        // Clears the alert slot when the screen at this index is the sign-in options, contact edit
        // or search screen.
        if (AppController2.getInstance().getScreenAt(super.index) instanceof SignInOptionsScreen ||
                AppController2.getInstance().getScreenAt(super.index) instanceof ContactEditForm ||
                AppController2.getInstance().getScreenAt(super.index) instanceof SearchForm) {
            AlertManager.getInstance().clearSlot(super.index, false);
        }
        // Rebuilds and refocuses only on a forward arrival via 0 or 1, or on a return from a menu
        // layer; otherwise the pending flag leaves the work to paint.
        if ((forward && (via == 0 || via == 1)) ||
                lastScreen instanceof AbstractMenuLayer) {
            if (selector != null) {
                selector.refresh();
            }
            refreshEntries(false);
            ConversationItem.getInstance(super.index).refresh(false);
            if (!(lastScreen instanceof AbstractMenuLayer)) {
                // Focus is on the list or on nothing: the list keeps or gets focus only if it has
                // visible items.
                if (getFocusedWidget() == null ||
                        getFocusedWidget().equals(entryList)) {
                    if (entries != null && visibleItems > 0) {
                        focusWidget(entryList);
                    } else {
                        focusWidget(super.listContainer);
                    }
                } else if (getFocusedWidget().equals(super.listContainer)) {
                    // Focus is on listContainer: it stays there when conversations exist or the
                    // selector carousel is open, and moves to the list otherwise if the list has
                    // items.
                    if (ConversationManager.getInstance().countItems(
                            super.index) > 0) {
                        focusWidget(super.listContainer);
                    } else if (selector.isCarouselOpen()) {
                        focusWidget(super.listContainer);
                        super.listContainer.focusDefault();
                    } else if (entries != null && visibleItems > 0) {
                        focusWidget(entryList);
                    } else {
                        focusWidget(super.listContainer);
                    }
                }
            } else {
                // After a menu, focus moves only when exactly one of the conversations and the
                // list has content.
                if (ConversationManager.getInstance().countItems(
                        super.index) < 1 && visibleItems > 0) {
                    focusWidget(entryList);
                } else if (ConversationManager.getInstance().countItems(
                        super.index) > 0 && visibleItems == 0) {
                    focusWidget(super.listContainer);
                }
            }
            rootContainer.layout();
        }
        // Evaluated as (forward and via 0) or (via 2 with no menu active) or via 3 or a return
        // from a menu layer, so a backward arrival via 3 also hides the alert.
        if (forward && (via == 0) || (via == 2 && !MainCanvas.getInstance().isMenuActive()) || via == 3 ||
                lastScreen instanceof AbstractMenuLayer) {
            AlertManager.getInstance().hide(super.index);
        }
    }

    public final boolean isCurrentScreen() {
        return equals(MainCanvas.getInstance().getCurrentDisplay());
    }

    /**
     * Without a request or force, this only restores the selector row and refreshes the selected
     * row's icon. Otherwise it re-runs the search with the footer text, switches rootContainer
     * between the list layout and the empty-header layout, and restores the previous selection.
     */
    public final void refreshEntries(boolean force) {
        boolean wasRequested = pendingRefresh;
        pendingRefresh = false;
        if (!wasRequested && !force) {
            if (super.listContainer.indexOf(selector) == -1) {
                super.listContainer.add(selector);
                selector.setMessage(AppController2.getInstance().
                        getDataStore(super.index).getOwnContact(), true);
                // The flag is already cleared, so this call takes the same branch, finds the
                // selector present, and only updates the icon.
                refreshEntries(force);
            }
            if (entryList.getSelectedIndex() >= 0) {
                updateItemIcon(entryList.getSelectedIndex(), true);
            }
            return;
        }
        if (super.listContainer.indexOf(selector) != -1) {
            selector.setMessage(AppController2.getInstance().getDataStore(
                    super.index).getOwnContact(), true);
        }
        // remember the current selection so it can be restored after rebuilding
        Object selection = selectedEntry();
        // Only groups and contacts set itemTitle, so a selected message or room is not restored
        // and stays at index 0.
        String itemTitle = null, prevGroup = null;
        boolean isGroup = false;
        int position = -1, subIndex = 0;
        if (selection != null) {
            position = entryList.getSelectedIndex();
            subIndex = entryList.getScrollOffset();
            isGroup = (selection instanceof ContactGroup);
            if (isGroup) {
                itemTitle = ((ContactGroup) selection).getName();
            } else if (selection instanceof Contact2) {
                itemTitle = ((Contact2) selection).getName();
                // Remembers the nearest group header above the contact as a fallback. For example,
                // with [GroupA, Bob, Carol] and Carol selected at 2, the loop checks Bob and then
                // sets prevGroup to "GroupA".
                if (filterActive) {
                    int index = position;
                    while (index > 0) {
                        index--;
                        if (entries.elementAt(index) instanceof ContactGroup) {
                            prevGroup = ((ContactGroup) entries.elementAt(index)).getName();
                            break;
                        }
                    }
                }
            }
        }
        String username = usernameField.getText();
        // Measured before entries is replaced, so it describes the previous list.
        boolean wasEmpty = getItemCount() == 0;
        entries = AppController2.getInstance().getDataStore(super.index).
                searchContacts(username, hideEmpty, filterActive);
        int visibleItems = AppController2.getInstance().
                getDataStore(super.index).countVisibleContacts(true, false);
        boolean editing = selector.isCarouselOpen();
        boolean empty;
        // With no query, emptiness depends on the visible contact count; with a query, it depends
        // on the number of results. So an empty query with 0 visible contacts shows the empty
        // layout even if entries holds groups.
        if (username.equals("")) {
            empty = visibleItems == 0;
        } else {
            empty = getItemCount() == 0;
        }
        if (!empty) {
            entryList.updateItemCount();
            entryList.layoutItems();
            boolean focused = entryList.equals(getFocusedWidget());
            // The list has just gained items and does not have focus; mode 0 keeps focus on
            // listContainer, and other modes move it to the list.
            if (wasEmpty && !focused) {
                rootContainer.setChildren(new Widget[]{titleBar,
                            super.listContainer, entryList, footerContainer});
                if (UiStyle.layoutMode == 0) {
                    focusWidget(super.listContainer);
                    selector.expandCarousel(editing);
                } else {
                    focusWidget(entryList);
                }
            } else {
                rootContainer.setChildren(new Widget[]{titleBar,
                            super.listContainer, entryList, footerContainer});
                if (focused) {
                    focusWidget(entryList);
                } else {
                    focusWidget(super.listContainer);
                    selector.expandCarousel(editing);
                }
            }
            panel.setRightCommand(currentCommand);
            rootContainer.layout();
            // Selection starts at the top; the restore block below may move it.
            entryList.selectAndReveal(0);
        } else {
            boolean focused = super.listContainer.equals(getFocusedWidget());
            if (wasEmpty && focused) {
                focusWidget(super.listContainer);
                super.listContainer.setHidden(focused);
                selector.expandCarousel(editing);
            } else {
                rootContainer.setChildren(new Widget[]{titleBar,
                            super.listContainer, headerContainer, footerContainer});
                if (focused) {
                    focusWidget(super.listContainer);
                    super.listContainer.setHidden(focused);
                    selector.expandCarousel(editing);
                } else {
                    // With unread conversations, focus stays on listContainer; otherwise it moves
                    // to the header that holds statusLabel.
                    if (ConversationItem.getInstance(super.index).getUnreadCount() > 0) {
                        focusWidget(super.listContainer);
                        ConversationItem.getInstance(super.index).setHidden(true);
                    } else {
                        focusWidget(headerContainer);
                    }
                }
                rootContainer.layout();
            }
            panel.setRightCommand(currentCommand);
            // An empty query shows CONTACTS_ALL when no contacts are visible and CONTACTS_NONE
            // otherwise; a query shows CONTACTS_FILTERED. A period is appended in each case.
            if (username.equals("")) {
                if (visibleItems == 0) {
                    statusLabel.setText(Strings.getText(super.index,
                            Strings.CONTACTS_ALL) + ".");
                } else {
                    statusLabel.setText(Strings.getText(super.index,
                            Strings.CONTACTS_NONE) + ".");
                }
            } else {
                statusLabel.setText(Strings.getText(super.index,
                        Strings.CONTACTS_FILTERED) + ".");
            }
            statusLabel.layout();
            primaryActions.setFocused(false);
            secondaryActions.setFocused(false);
        }
        // With the filter on, a group is found by its name, and a contact by its name, falling
        // back to its prevGroup header. With the filter off, a contact is found by name and a
        // group keeps its old position. The scroll offset is restored only when the index is
        // unchanged; if nothing matches, the first entry is selected.
        if (getItemCount() > 0 && itemTitle != null) {
            int index;
            if (filterActive) {
                if (isGroup) {
                    index = indexOfEntry(itemTitle, true);
                } else {
                    index = indexOfEntry(itemTitle, false);
                    if (index < 0 && prevGroup != null) {
                        index = indexOfEntry(prevGroup, true);
                    }
                }
            } else if (!isGroup) {
                index = indexOfEntry(itemTitle, false);
            } else {
                index = position;
            }
            if (index >= 0 && index < getItemCount()) {
                entryList.selectAndReveal(index);
                if (index == position) {
                    entryList.scrollTo(subIndex);
                }
                entryList.layoutItems();
                return;
            }
            entryList.selectAndReveal(0);
        }
    }

    /**
     * Linear search returning the first match or -1. When recursive is true, only group names
     * match; otherwise contact names, room IDs and message contact names match.
     */
    private int indexOfEntry(String item, boolean recursive) {
        int size = getItemCount();
        Object listEntry;
        for (int j = 0; j < size; j++) {
            listEntry = entries.elementAt(j);
            if (recursive) {
                if (listEntry instanceof ContactGroup &&
                        ((ContactGroup) listEntry).getName().equals(item)) {
                    return j;
                }
            } else {
                if ((listEntry instanceof Contact2 &&
                        ((Contact2) listEntry).getName().equals(item)) ||
                        (listEntry instanceof ChatRoomInfo &&
                        ((ChatRoomInfo) listEntry).getRoomId().equals(item)) ||
                        (listEntry instanceof ChatMessage &&
                        ((ChatMessage) listEntry).getContactName().equals(item))) {
                    return j;
                }
            }
        }
        return -1;
    }

    /**
     * Both branches set the flag, and paint performs the rebuild. instant only adds a repaint, and
     * only while this screen is displayed.
     */
    public final void requestRefresh(boolean instant) {
        if (instant && isCurrentScreen()) {
            pendingRefresh = true;
            MainCanvas.getInstance().repaintCurrentDisplay();
        } else {
            pendingRefresh = true;
        }
    }

    /**
     * The text field handles the key first; when it does, focus moves to the list if the list has
     * entries, and the menu is told whether the field is open.
     */
    public final boolean canSelect(int keyCode) {
        if (usernameField.canSelect(keyCode)) {
            if (getItemCount() > 0) {
                focusWidget(entryList);
                rootContainer.layout();
            }
            ((ContactMenu) panel.getLeftCommand().getScreen()).
                    setSignedIn(usernameField.isOpen());
            return true;
        } else {
            return super.canSelect(keyCode);
        }
    }

    public final boolean canShow(int keyCode) {
        if (usernameField.canShow(keyCode)) {
            return true;
        }
        return super.canShow(keyCode);
    }

    /**
     * Rebuilds before drawing, so a request is applied in the next frame. listContainer is drawn
     * after the base screen, so it appears on top.
     */
    public final void paint(Graphics buffer) {
        refreshEntries(false);
        super.paint(buffer);
        super.listContainer.paint(buffer);
    }

    /**
     * For "SYMBOL_OK", the text is read from the dialog before showMainScreen replaces the current
     * display, then appended to the text field.
     */
    public final void onCommand(Object id) {
        if (id.equals("Select")) {
            if (selector.isHidden()) {
                selector.isChecked();
            } else {
                int selected = entryList.getSelectedIndex();
                if (selected >= 0 && getItemCount() > 0) {
                    leaveItem(selected);
                }
            }
        } else if (id.equals("SYMBOL_OK")) {
            String nick = ((ChoiceDialog) MainCanvas.getInstance().getCurrentDisplay()).getText();
            MainCanvas.getInstance().showMainScreen();
            usernameField.appendText(nick);
        }
    }

    /**
     * Returns null in noFilter mode, matching the null slot the constructor puts in listContainer.
     */
    public final AccessChecker getOverlay() {
        if (super.noFilter) {
            return null;
        }
        return AppController2.getInstance().getIndexFilter();
    }

    /**
     * A contact list is returned only in noFilter mode, the reverse of getOverlay.
     */
    public final ImageStrip getFooter() {
        if (super.noFilter) {
            return AppController2.getInstance().getNavigator().getContactList();
        }
        return null;
    }

    /**
     * Scans upward from the item above the selection for the nearest group header, and returns
     * DEFAULT_GROUP when there is none, such as when the selection is 0 or -1. For example, with
     * [GroupA, Bob] and selection 1, the result is "GroupA".
     */
    public final String currentSectionTitle() {
        String res = ContactGroup.DEFAULT_GROUP;
        for (int i = entryList.getSelectedIndex() - 1; i >= 0; i--) {
            if (entries.elementAt(i) instanceof ContactGroup) {
                res = ((ContactGroup) entries.elementAt(i)).getName();
                break;
            }
        }
        return res;
    }

    /**
     * For id 0, arg 4 toggles the selected group's expansion as leaveItem does, and arg 5
     * activates the selected entry.
     */
    public final void onTick(long id, int arg) {
        if (id == 0) {
            if (arg == 4) {
                ContactGroup group = (ContactGroup) selectedEntry();
                if (group.countMembers(hideEmpty) > 0) {
                    group.setExpanded(!group.isExpanded());
                    refreshEntries(true);
                }
            } else if (arg == 5) {
                leaveItem(entryList.getSelectedIndex());
            }
        }
    }

    /**
     * The name ActionTask uses for requestRefresh.
     */
    public final void refresh(boolean instant) {
        requestRefresh(instant);
    }
}
