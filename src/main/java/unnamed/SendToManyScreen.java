/*
 * Builds a recipient list once in the constructor and keeps a boolean array index-aligned with it,
 * plus a running selectedCount, that together record which recipients are checked. The carousel
 * pulls each row from this screen as item source, and toggles arrive through leaveItem or through
 * the row widget's onTick callback, both of which hold the count within maxSelections. Softkey and
 * menu actions reach onCommand as string tokens; sending and inviting collect checked contact ids
 * through getSelectedNumbers, which relies on the count matching the array. Modes 0 and 2 add a
 * text field in the footer, and modes 1 and 2 need a conversation id in the args.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/* Lists contacts to pick recipients from. Mode 0 invites the selected
contacts with a message, mode 1 invites them to a group, and mode 2 sends
a message to one member of a conversation. */
public final class SendToManyScreen
        extends BaseListScreen
        implements ItemSource, AccessChecker, Callback {
    /**
     * Commands are built first so the scene graph already holds the softkey popup; the primary row
     * widget is registered under tag 0, which is what onTick checks.
     */
    public SendToManyScreen(int id, int maxSelections, int mode, Hashtable args) {
        super(id, new SoftkeyBar((MenuEntry) null, (MenuEntry) null));
        this.mode = mode;
        this.maxSelections = maxSelections;
        this.quickTextOpened = false;
        this.buildCommands();

        TitleBar2 title = null;
        this.checkedList = new ChatRow(id, 2);
        this.checkedList.setTimestamp(0L);
        this.checkedList.setListener(this);
        this.uncheckedList = new ChatRow(id, 2);
        if (mode == 0) {
            title = new TitleBar2(id, Strings.getString(id, Strings.INVITE_FRIEND));
        } else if (mode == 1) {
            title = new TitleBar2(id, Strings.getString(id, Strings.INVITE_TO_GROUP));
        } else if (mode == 2) {
            title = new TitleBar2(id, Strings.getString(id, Strings.SEND_MESSAGE));
        }

        if ((mode == 0) || (mode == 2)) {
            String titleText = "";
            if (title != null) {
                titleText = title.getText();
            }

            // The field is titled with the screen title and limited by the community setting
            // maxCharactersPerOutgoingMessage, with 200 as the default passed in.
            this.messageInput = new MultiLineTextField(titleText, id, ConfigManager.getInstance().getCommunityInt(id, "maxCharactersPerOutgoingMessage", 200), 0, 0);
            ((TextInputScreen) this.messageInput).disableTransition();
            super.footerBar.setChildren(new Widget[]{this.messageInput});
        }

        if ((mode == 1) || (mode == 2)) {
            // Modes 1 and 2 read the conversation id from args under "ID", so args must be
            // non-null there; mode 0 never reads args.
            this.conversationId = (String) args.get("ID");
        }

        HeaderItem modeItem;
        // The header item exists only when displayHeaderBar is set; otherwise a null entry is
        // passed in its slot.
        if (displayHeaderBar) {
            modeItem = new HeaderItem(id);
        } else {
            modeItem = null;
        }


        super.headerLeft.setChildren(new Widget[]{modeItem, title});
        if (title != null) {
            // Layout mode 1 with id -1 uses the icon bar metrics; every other case uses the title
            // margins.
            if ((UiStyle.layoutMode == 1) && (id == -1)) {
                title.setBounds(UiStyle.iconBarGap + UiStyle.contactIconPadRight, 0, UiStyle.iconBarPadding + UiStyle.conversationIconOffsetRight + 5, UiStyle.iconBarHeight);
            } else {
                title.setBounds(UiStyle.titleBarMarginLeft + UiStyle.contactIconPadRight, UiStyle.titleMarginTop, UiStyle.titleMarginRight + UiStyle.conversationIconOffsetRight + 5, UiStyle.titleMarginBottom);
            }
        }

        this.recipientList = new CarouselList(this, new ScreenBackdrop(id, 1));
        this.recipientList.setVisibleCount(2);
        this.recipientList.setSource(this);
        // Modes 0 and 1 start from the visible contacts, with a null result treated as an empty
        // list.
        if ((this.mode == 1) || (this.mode == 0)) {
            this.recipients = AppController2.getInstance().getCommunityData(id).getVisibleContacts(true);
            if (this.recipients == null) {
                this.recipients = new Vector();
            } else {
                CommunityUIHandler communityData = AppController2.getInstance().getCommunityData(id);

                // Drops the blocked contacts. The index advances only when nothing was removed, so
                // the element shifted into place is checked too.
                for (int i = 0; i < this.recipients.size(); ) {
                    if (communityData.containsContactKey(((Contact2) this.recipients.elementAt(i)).getId())) {
                        this.recipients.removeElementAt(i);
                    } else {
                        i++;
                    }
                }
            }

        } else if (this.mode == 2) {
            // Mode 2 turns each conversation member id into a contact and sets its rank to 1.
            ConversationManager manager = ConversationManager.getInstance();
            Vector members = manager.getConversation(this.conversationId, id).getMembers();
            this.recipients = new Vector();

            for (int i = 0; i < members.size(); i++) {
                String memberId = (String) members.elementAt(i);

                ConversationManager contactManager = ConversationManager.getInstance();
                Contact2 contact = (Contact2) contactManager.getContact(memberId, id);
                contact.setRank(1);
                this.recipients.addElement(contact);
            }

            this.recipients.trimToSize();
        }

        // checkedStates is sized to recipients once here, staying aligned with the list, and
        // starts all false with a count of zero.
        this.checkedStates = new boolean[this.recipients.size()];
        this.selectedCount = 0;
        this.recipientList.refreshItems();
        this.recipientList.layoutItems();
        // With recipients the list replaces the right header and row 0 takes focus; with none the
        // right header shows the no-contacts text and focus goes to the footer.
        if (this.recipients.size() > 0) {
            super.rootGroup.setChildren(new Widget[]{super.sceneGraph, super.headerLeft, this.recipientList, super.footerBar});
            this.recipientList.moveSelection(0);
            this.setFocusedItem(this.recipientList);
        } else {
            WrappedTextView emptyText = new WrappedTextView(id);

            emptyText.setText(Strings.getString(id, Strings.NO_CONTACTS));
            emptyText.setFont(UiStyle.mediumFont);
            emptyText.setAlignment(0);
            emptyText.setOffset(0, 0);
            emptyText.validate();
            super.headerRight.setChildren(new Widget[]{emptyText});
            super.rootGroup.setChildren(new Widget[]{super.sceneGraph, super.headerLeft, super.headerRight, super.footerBar});
            this.setFocusedItem(super.footerBar);
        }

        super.rootGroup.layout();
    }

    /**
     * Creates the back entry and the action entry, SEND for modes 0 and 2 or INVITE for mode 1,
     * each carrying its token for onCommand. Modes with a text field get an options menu paired
     * with back, mode 1 pairs the action itself with back, and the bar's popup becomes the scene
     * graph's only child. It runs again after a mode 0 send, which rebuilds the bar.
     */
    private void buildCommands() {
        this.backButton = new MenuEntry(Strings.getString(super.screenId, Strings.BACK), new CommandTask("BACK"));
        if ((this.mode == 0) || (this.mode == 2)) {
            this.actionButton = new MenuEntry(Strings.getString(super.screenId, Strings.SEND), new CommandTask("SEND"));
        } else if (this.mode == 1) {
            this.actionButton = new MenuEntry(Strings.getString(super.screenId, Strings.INVITE_TO_GROUP), new CommandTask("INVITE"));
        }

        // The options entry stored as emoticonButton is created only when QWERTY input is enabled.
        if (InputConfig.isQwertyEnabled()) {
            this.emoticonButton = new MenuEntry(Strings.getString(super.screenId, Strings.OPTIONS), new ContactMenu(32, super.screenId));
            ((ContactMenu) this.emoticonButton.getListener()).setSignedIn(true);
        }

        if ((this.mode == 0) || (this.mode == 2)) {
            super.panel = new SoftkeyBar(new MenuEntry(Strings.getString(super.screenId, Strings.OPTIONS), new ContactMenu(27, super.screenId)), this.backButton);
        } else {
            super.panel = new SoftkeyBar(this.actionButton, this.backButton);
        }

        if (super.panel != null) {
            super.sceneGraph.setChildren(new Widget[]{super.panel.createPopup()});
        }

    }

    public Widget getPrimaryIcon() {
        return this.checkedList;
    }

    public Widget getAlternateIcon() {
        return this.uncheckedList;
    }

    /**
     * Binds the contact at index to the primary or alternate row widget and copies its flag from
     * checkedStates, so the row shows the current state each time it is drawn.
     */
    public void updateItemIcon(int index, boolean primary) {
        ChatRow item = primary ? this.checkedList : this.uncheckedList;
        item.bindData((Contact2) this.recipients.elementAt(index), primary);
        new StringBuffer().append("SendToManyScreen.populateComponent() - getIsChecked(index) is ").append(this.checkedStates[index]).toString();
        item.setChecked(this.checkedStates[index]);
    }

    /**
     * One row per recipient; the list is fixed after construction.
     */
    public int getItemCount() {
        return this.recipients.size();
    }

    /**
     * Toggles the checked state of the activated item. Returns false if
     * the selection limit has been reached.
     */
    public boolean leaveItem(int itemIndex) {
        // 2 = Send To, 0 = Invite, 1 = Invite to Group
        boolean flag = false;
        // Send To mode keeps a single choice: unchecking sets the count to 0, while checking
        // replaces the array with a fresh all-false one before the item's flag is set below. With
        // row 3 checked, activating row 5 leaves only row 5 checked, the count at 1, and focus on
        // the message field.
        if (mode == 2) {
            if (checkedStates[itemIndex] == true) {
                flag = false;
                selectedCount = 0;
            } else {
                flag = true;
                selectedCount = 1;
                // In "Send To" mode only one item may be checked, so checking
                // a new one clears all others.
                checkedStates = new boolean[recipients.size()];
                this.setFocusedItem(super.footerBar);
            }
        } else { // mode is 0 or 1.
            // Invite modes count up and down; with maxSelections 3 and three checked, activating a
            // fourth shows the limit alert and returns false with nothing changed.
            if (checkedStates[itemIndex] == true) {
                flag = false;
                selectedCount--;
            } else { // check the maximum number.
                if (selectedCount < maxSelections) {
                    flag = true;
                    selectedCount++;
                } else { // Maximum selectable reached.
                    Hashtable h = new Hashtable();
                    h.put("title", Strings.getString(super.screenId, Strings.ALERT_TITLE));
                    h.put("text", Strings.getString(super.screenId, Strings.LIMIT_REACHED));
                    AlertManager.getInstance().showWithOptions(super.screenId, 16, true, h);
                    return false;
                }
            }
        }

        checkedStates[itemIndex] = flag;
        new StringBuffer().append("SendToManyScreen.itemActivated() - out is ").append(flag).toString();
        // The primary row widget is updated directly so the change shows before the list redraws.
        checkedList.setChecked(flag);
        return true;
    }

    /**
     * Gathers ids of checked recipients, in list order, into an array of selectedCount slots; this
     * needs selectedCount to equal the number of true flags, since more flags would overrun the
     * array and fewer would leave null slots at the end.
     */
    private String[] getSelectedNumbers() {
        String as[] = new String[selectedCount];
        int i = 0;
        int j = recipients.size();
        for (int k = 0; k < j; k++) {
            if (checkedStates[k] == true) {
                as[i] = ((Contact2) recipients.elementAt(k)).getId();
                i++;
            }
        }
        return as;
    }


    public void onCommand(Object command) {
        Hashtable ht = new Hashtable();
        // BACK goes through the conversation manager's sendTo in Send To mode when the previous
        // screen is a conversation screen, and clears pending messages otherwise.
        if (command.equals("BACK")) {
            UserInterface s = AppController2.getInstance().getPreviousScreen(super.screenId);
            if ((mode == 2) && (s instanceof ConversationScreen)) {
                ConversationManager.getInstance().sendTo(conversationId, super.screenId, 0);
            } else {
                ConversationManager.getInstance().clearPendingMessages(super.screenId);
            }
        } else if (command.equals("SEND")) {
            // SEND first resets the canvas layers. No selection always shows the none-selected
            // alert; with recipients selected but an empty field, the field only gets focus and
            // nothing is sent.
            MainCanvas.getInstance().resetLayers();
            if (((TextInputScreen) messageInput).isEmpty()) {
                setFocusedItem(super.footerBar);
            }
            if (selectedCount == 0) {
                ht.put("title",
                        Strings.getString(super.screenId, Strings.ALERT_TITLE));
                ht.put("text",
                        Strings.getString(super.screenId, Strings.NONE_SELECTED));
                AlertManager.getInstance().showWithData(super.screenId, 32, ht);
                return;
            }
            if (!((TextInputScreen) messageInput).isEmpty()) {
                String name = "";
                switch (mode) {
                    // Mode 0 invites every checked contact with the typed text, confirms, clears
                    // the field and rebuilds the softkey bar.
                    case 0: //Invite
                        AppController2.getInstance().getCommunityData(super.screenId).inviteContacts(getSelectedNumbers(),
                                messageInput.getText());
                        ht.put("title",
                                Strings.getString(super.screenId, Strings.ALERT_TITLE));
                        ht.put("text",
                                Strings.getString(super.screenId, Strings.INVITES_SENT));
                        AlertManager.getInstance().showWithData(super.screenId,
                                32, ht);
                        messageInput.commitText("", true);
                        buildCommands();
                        return;
                    case 2: //Send To
                        // The recipient is the one member whose box is checked.
                        name = getSelectedNumbers()[0];
                        ConversationManager.getInstance().sendTo(super.screenId, conversationId, name, messageInput.getText()); //Send a message
                        return;
                    default:
                        return;
                }
            }
        } else if (command.equals("INVITE")) {
            // INVITE needs at least one checked contact; it creates the group with them under
            // conversationId, confirms, then runs the BACK handling.
            if (selectedCount == 0) {
                ht.put("title",
                        Strings.getString(super.screenId, Strings.ALERT_TITLE));
                ht.put("text",
                        Strings.getString(super.screenId, Strings.NONE_SELECTED));
                AlertManager.getInstance().showWithData(super.screenId, 16, ht);
                return;
            } else { //Invite selected contacts
                AppController2.getInstance().getCommunityData(super.screenId).createGroupWithMembers(getSelectedNumbers(), conversationId);
                ht.put("title", Strings.getString(super.screenId, Strings.ALERT_TITLE));
                ht.put("text", Strings.getString(super.screenId, Strings.GROUP_INVITES_SENT));
                AlertManager.getInstance().showWithData(super.screenId, 32, ht);
                onCommand("BACK");
                return;
            }
        } else if (command.equals("EMOTICON_OK")) {
            // The current display must be the ChoiceDialog picker here.
            String message = ((ChoiceDialog) MainCanvas.getInstance().getCurrentDisplay()).getText();
            // Restoring comes only after the text is read, because afterwards the current display
            // is no longer the dialog.
            MainCanvas.getInstance().restoreMainScreen();
            ((TextInputScreen) this.messageInput).appendText(message);
            return;
        } else if (command.equals("EMOTICON_CANCEL")) {
            MainCanvas.getInstance().restoreMainScreen();
            return;
        } else if (command == "QUICK_TEXT") {
            // QUICK_TEXT replaces this screen through AppController2 with id 18, passing this
            // screen under "convScreen", then returns to the home view.
            Hashtable ht1 = new Hashtable();
            ht1.put("convScreen", this);
            AppController2.getInstance().replaceScreen(super.screenId, 18, ht1);
            AppController2.getInstance().returnToHome();
        } else if (command.equals(CommandTask.OK_TOKEN)) {
            // OK_TOKEN takes a ChoiceDialog result the same way as EMOTICON_OK.
            String value = ((ChoiceDialog) MainCanvas.getInstance().getCurrentDisplay()).getText();
            MainCanvas.getInstance().restoreMainScreen();
            ((TextInputScreen) this.messageInput).appendText(value);
            return;
        } else {
            return;
        }
    }

    /**
     * In modes 0 and 2, fire while the text field is hidden sends at once, and text input keys
     * focus the footer and go to the field. With QWERTY input the softkey bar is rebuilt with the
     * options menu before other keys fall through; mode 1 uses only the base handling.
     */
    @Override
    public boolean canSelect(int keyCode) {
        if ((this.mode == 0) || (this.mode == 2)) {
            if (((keyCode == -5) || (keyCode == 10)) && ((Widget) this.messageInput).isHidden()) {
                onCommand("SEND");
                return true;
            }
            if (InputConfig.isInputKey(keyCode)) {
                setFocusedItem(super.footerBar);
                return this.messageInput.canSelect(keyCode);
            }
            if (InputConfig.isQwertyEnabled()) {
                super.panel = new SoftkeyBar(new MenuEntry(Strings.getString(super.screenId,
                        Strings.OPTIONS), new ContactMenu(27, super.screenId)), this.backButton);
            }
        }
        return super.canSelect(keyCode);
    }


    /**
     * Wraps the action entry's listener and label in a new Command2 when the panel's right command
     * is some other entry, and returns null when it is the action entry.
     */
    public Command2 getLeftCommandHolder() {
        if (super.panel.getRightCommand() != this.actionButton) {
            return new Command2(this.actionButton.getListener(), this.actionButton.getLabel());
        }
        return null;
    }

    /**
     * Widget for the primary row, and the one whose listener reports toggles under tag 0.
     */
    private ChatRow checkedList;

    private ChatRow uncheckedList;

    private CarouselList recipientList;

    private Vector recipients;

    /**
     * Checked flag per recipient, at the same index as recipients.
     */
    private boolean[] checkedStates;

    /**
     * Upper limit for modes 0 and 1; mode 2 allows one.
     */
    private int maxSelections;

    /**
     * Number of true entries in checkedStates; getSelectedNumbers sizes its result with it.
     */
    private int selectedCount;

    private MultiLineTextField messageInput;

    private MenuEntry backButton;

    private MenuEntry actionButton;

    private MenuEntry emoticonButton;

    private int mode;

    private String conversationId;

    /**
     * Guards onEnter so its sendTo call runs once for this instance.
     */
    private boolean quickTextOpened;

    /**
     * Appends to the field rather than replacing its text.
     */
    public void setMessageText(String text) {
        ((TextInputScreen) this.messageInput).appendText(text);
    }

    /**
     * On the first forward entry with reason 0 or 2, hands the previous screen to the conversation
     * manager's sendTo; later entries skip it.
     */
    public void onEnter(UserInterface screen, boolean forward, int reason) {
        if ((forward) && (
                (reason == 2) || (reason == 0)) && (!this.quickTextOpened)) {
            ConversationManager.getInstance().sendTo(super.screenId, (BaseListScreen) AppController2.getInstance().getPreviousScreen(super.screenId));
            this.quickTextOpened = true;
        }
    }

    @Override
    public void onTick(long tag, int command) {
        // Tag 0 is the primary row widget: command 0 means it was checked, command 1 unchecked. A
        // check is stored first so checkItemLimit sees it, and is reverted in the array and on the
        // widget when the limit refuses it.
        if ((tag == 0) && (command == 0)) {
            this.checkedStates[this.recipientList.getSelectedIndex()] = true;
            boolean res = checkItemLimit(this.recipientList.getSelectedIndex());
            if (res == false) {
                this.checkedStates[this.recipientList.getSelectedIndex()] = false;
                new StringBuffer().append("SendToManyScreen.onComponentChanged() - checked[list.getFocusedIndex()] is ").append(this.checkedStates[this.recipientList.getSelectedIndex()]).toString();
                this.checkedList.setChecked(this.checkedStates[this.recipientList.getSelectedIndex()]);
            }
        } else if ((tag == 0) && (command == 1)) {
            // An uncheck always succeeds and lowers the count.
            this.checkedStates[this.recipientList.getSelectedIndex()] = false;
            checkItemLimit(this.recipientList.getSelectedIndex());
        }
    }

    /**
     * Adjusts selectedCount for the flag already stored at index: a true flag counts only while
     * below maxSelections, otherwise an alert shows and false returns with the count kept; a false
     * flag decrements. With maxSelections 2 and count 2, a new check returns false and the count
     * stays 2.
     */
    private boolean checkItemLimit(int index) {
        if (this.checkedStates[index] == true) {
            if (selectedCount < maxSelections) {
                selectedCount++;
                return true;
            } else { // Maximum selectable reached.
                Hashtable ht = new Hashtable();
                ht.put("title", Strings.getString(super.screenId, Strings.ALERT_TITLE));
                ht.put("text", Strings.getString(super.screenId, Strings.LIMIT_REACHED));
                AlertManager.getInstance().showWithFlags(super.screenId, 16, true, ht, true);
            }
            return false;
        } else { // (checked[index] == false) - User unchecked the item:
            selectedCount--;
            return true;
        }
    }
}
