/*
 * Offers the choices for either a contact request (mode 0, with no "ROOM" entry in params) or a
 * chat room invitation (mode 1), and carries out the chosen one on OK. The constructor builds the
 * option labels for the community from localized strings, adds a message line and the header, and
 * acknowledges the screen's alert. onCommand picks the action by comparing the selected label with
 * those strings, then runs account calls, action tasks or screen changes. onEnter records the
 * screen to return to, which returnToPrevious restores on "Cancel_Back".
 */
package unnamed;

import java.util.Hashtable;

public final class ContactOptionsScreen
        extends BaseListScreen
        implements Callback {
    private String[] options;
    private ChoiceItem optionGroup;
    private String contact;
    private int mode;
    private ChatRoomInfo room;
    private BaseListScreen previousScreen = null;

    public ContactOptionsScreen(int screenId, Hashtable params) {
        super(screenId, null);
        String message = "";
        // A "ROOM" entry switches to invitation mode. Both modes read "contact" from params; an
        // invitation also reads "text" as its message.
        this.room = ((ChatRoomInfo) params.get("ROOM"));
        if (this.room == null) {
            this.mode = 0;
        } else {
            this.mode = 1;
        }
        this.contact = ((String) params.get("contact"));
        if (this.mode == 0) {
            // The offered answers depend on the screen id: two for ocIndex and aimIndex, four for
            // msnIndex (three without add when restricted), and three each for yahooIndex and
            // icqIndex. Any other id leaves options null.
            if ((screenId == AppController2.ocIndex) || (screenId == AppController2.aimIndex)) {
                this.options = new String[2];
                this.options[0] = Strings.get(screenId, Strings.ADD_CONTACT);
                this.options[1] = Strings.get(screenId, Strings.ACCEPT);
            } else if (screenId == AppController2.msnIndex) {
                if (!CommunityUIHandler.isRestricted) {
                    this.options = new String[4];
                    this.options[0] = Strings.get(screenId, Strings.ADD_CONTACT);
                    this.options[1] = Strings.get(screenId, Strings.BLOCK);
                    this.options[2] = Strings.get(screenId, Strings.ACCEPT);
                    this.options[3] = Strings.get(screenId, Strings.DENY);
                } else {
                    this.options = new String[3];
                    this.options[0] = Strings.get(screenId, Strings.BLOCK);
                    this.options[1] = Strings.get(screenId, Strings.ACCEPT);
                    this.options[2] = Strings.get(screenId, Strings.DENY);
                }
            } else if (screenId == AppController2.yahooIndex) {
                this.options = new String[3];
                this.options[0] = Strings.get(screenId, Strings.ADD_CONTACT);
                this.options[1] = Strings.get(screenId, Strings.BLOCK);
                this.options[2] = Strings.get(screenId, Strings.ACCEPT);
            } else if (screenId == AppController2.icqIndex) {
                this.options = new String[3];
                this.options[0] = Strings.get(screenId, Strings.ADD_CONTACT);
                this.options[1] = Strings.get(screenId, Strings.ACCEPT);
                this.options[2] = Strings.get(screenId, Strings.DENY);
            }
            // The message is the contact id, a space and the localized suffix.
            message = this.contact + " " + Strings.get(screenId, Strings.CONTACT_SUFFIX);
        } else if (this.mode == 1) {
            this.options = new String[2];
            this.options[0] = Strings.get(screenId, Strings.JOIN_TITLE);
            this.options[1] = Strings.get(screenId, Strings.ACCEPT);

            message = (String) params.get("text");
        }
        // The left softkey sends "OK" and the right one sends "Cancel_Back" to onCommand.
        this.panel = new SoftkeyBar(new MenuEntry(Strings.get(screenId, Strings.OK), new CommandTask("OK")), new MenuEntry(Strings.get(screenId, Strings.CANCEL), new CommandTask("Cancel_Back")));

        refresh();
        // Option 0 starts selected, and the message is passed in as the item's text.
        this.optionGroup = new ChoiceItem(screenId, this.options, 0, message, true);
        // When showHeader is false, the first header slot is null. The title is the invite title
        // in mode 1 and the hint otherwise.
        this.header.setChildren(new Widget[]{this.showHeader ? new HeaderItem(screenId) : null, new TitleBar2(screenId, Strings.get(screenId, this.mode == 1 ? Strings.INVITE_TITLE : Strings.HINT))});
        this.body.setChildren(new Widget[]{this.optionGroup});
        this.body.add(new ScreenBackdrop(screenId, 3));
        setContent(this.body);
        this.root.layout();
        AlertManager.getInstance().acknowledge(screenId);
    }


    public final void onCommand(Object command) {
        if (command.equals("OK")) {
            // An answered request leaves the list, as the request menu's answers do (ActionTask 58-61).
            if (this.mode == 0) {
                AppController2.getNavigator().getAccount(this.id).clearRequest(this.contact);
            }
            // The action is chosen by label text, so if two labels were equal the else-if order
            // would decide: add, accept, block, deny, join.
            if (this.options[this.optionGroup.getSelectedIndex()].equals(Strings.get(this.id, Strings.ADD_CONTACT))) {
                // The add request's transaction id is stored on the community, where the "CANCEL"
                // branch later reads it.
                AppController2.getNavigator().getCommunity(this.id).setTransactionId(AppController2.getNavigator().getAccount(this.id).updateContactPolicy(this.contact, true));

                AlertManager.getInstance().clearSlot(this.id, false);

                CallLogScreen.getInstance(this.id).requestRefresh(false);

                // A transaction id of -1 means the request was not started; the error is shown, with
                // the configured limit filled in for the contact-limit error.
                if (AppController2.getNavigator().getCommunity(this.id).getTransactionId() == -1) {
                    int code = AppController2.getNavigator().getAccount(this.id).getCode(-1);

                    Hashtable alertData = new Hashtable();

                    String errorText = AppController2.getNavigator().getAccount(this.id).getErrorText(code);
                    if (code == ErrorCodes.MAX_CONTACTS_REACHED) {
                        CallLogScreen.getInstance(this.id).requestRefresh(false);
                        // The '%' placeholder becomes the maxContactsNumber setting, or 150 when
                        // that setting is absent.
                        errorText = TextUtil.replace(errorText, "%", String.valueOf(ConfigManager.getInstance().getCommunityInt(this.id, "maxContactsNumber", 150)));
                    }

                    alertData.put("title", Strings.get(this.id, Strings.TITLE));
                    // Codes above 99 are also appended to the text; code 105, for example, adds
                    // "(code: 105)" on a new line.
                    if (code > 99) {
                        errorText = errorText + "\n(code: " + code + ")";
                    }
                    alertData.put("text", errorText);
                    alertData.put("cmdLine", new SoftkeyBar(new MenuEntry(Strings.get(this.id, Strings.OK), new ActionTask(this.id, 100)), null));


                    AlertManager.getInstance().showWithData(this.id, 32, alertData);
                } else {
                    new Hashtable();
                    // A started request shows a progress screen whose cancel softkey runs action
                    // 18.
                    Hashtable progressData = new Hashtable();

                    progressData.put("messageText", Strings.get(this.id, Strings.PROGRESS_MESSAGE));


                    progressData.put("progressMode", new Integer(0));
                    progressData.put("commandLine", new SoftkeyBar(new MenuEntry(Strings.get(this.id, Strings.CANCEL), new ActionTask(this.id, 18)), null));


                    AppController2.getNavigator().createScreen(this.id, 4, progressData);
                    AppController2.getNavigator().restoreLast();
                }
            } else if (this.options[this.optionGroup.getSelectedIndex()].equals(Strings.get(this.id, Strings.ACCEPT))) {
                switch (this.mode) {
                    case 0:
                        // Mode 0 first leaves this screen, then either asks for confirmation or
                        // accepts at once, depending on ignoreAuthorizationRequest, which defaults
                        // to false.
                        AppController2.getNavigator().closeScreen(this.id);
                        AppController2.getNavigator().restoreLast();
                        boolean ignoreRequests = ConfigManager.getInstance().getCommunityBoolean(this.id, "ignoreAuthorizationRequest", false);

                        if (ignoreRequests) {
                            String title = Strings.get(this.id, Strings.TITLE);
                            String text = Strings.get(this.id, Strings.TEXT);
                            String acceptLabel = Strings.get(this.id, Strings.ACCEPT_LABEL);
                            String declineLabel = Strings.get(this.id, Strings.DECLINE_LABEL);


                            Hashtable dialogData = new Hashtable();
                            dialogData.put("title", title);
                            dialogData.put("text", text);
                            ActionTask acceptTask = new ActionTask(this.id, 47, this.contact);
                            ActionTask declineTask = new ActionTask(this.id, 46, this.contact);

                            MenuEntry acceptEntry = new MenuEntry(acceptLabel, acceptTask);
                            MenuEntry declineEntry = new MenuEntry(declineLabel, declineTask);

                            // Decline (action 46) sits on the left softkey and accept (action 47)
                            // on the right.
                            dialogData.put("cmdLine", new SoftkeyBar(declineEntry, acceptEntry));
                            AlertManager.getInstance().showWithOptions(this.id, 8, true, dialogData);
                        } else {
                            UiAction.runAction(new ActionTask(this.id, 47, this.contact));


                        }

                        break;
                    case 1:
                        // Accepting an invitation opens screen 45 for the room, with the contact's
                        // conversation, which getOrCreateConversation creates if none exists.
                        Hashtable roomData = new Hashtable();
                        roomData.put("ID", this.room.getId());
                        roomData.put("RECIPIENT", ConversationManager.getInstance().getOrCreateConversation(this.contact, this.id));

                        UiAction.runAction(new ScreenNavigator(this.id, 45, roomData));
                        break;
                }
            } else if (this.options[this.optionGroup.getSelectedIndex()].equals(Strings.get(this.id, Strings.BLOCK))) {
                // Blocking passes false as the second flag, then frees the alert slot, refreshes
                // the call log and runs action 99.
                AppController2.getNavigator().getAccount(this.id).blockContact(this.contact, false);
                AlertManager.getInstance().release(this.id);
                CallLogScreen.getInstance(this.id).requestRefresh(false);
                UiAction.runAction(new ActionTask(this.id, 99));
            } else if (this.options[this.optionGroup.getSelectedIndex()].equals(Strings.get(this.id, Strings.DENY))) {
                // Deny runs action 46 directly on the current thread rather than through UiAction.
                new ActionTask(this.id, 46, this.contact).run();
                AlertManager.getInstance().release(this.id);
            } else if (this.options[this.optionGroup.getSelectedIndex()].equals(Strings.get(this.id, Strings.JOIN_TITLE))) {
                UiAction.runAction(new ActionTask(this.id, 48, this.room.getId()));
            }
            // Invitation answers keep the alert slot, while every request answer clears it after
            // its action.
            if (this.mode != 1) {
                AlertManager.getInstance().clearSlot(this.id, false);
            }
        } else if (command.equals("CANCEL")) {
            // "CANCEL" is not sent by this screen's own softkeys. It shows a progress screen with
            // no softkeys, then cancels the stored transaction, and closes popups when cancel
            // returns false.
            Hashtable cancelData = new Hashtable();
            cancelData.put("messageText", Strings.get(this.id, Strings.CANCEL_MESSAGE));

            cancelData.put("progressMode", new Integer(0));
            cancelData.put("commandLine", new SoftkeyBar(null, null));

            AppController2.getNavigator().createScreen(this.id, 4, cancelData);
            AppController2.getNavigator().restoreLast();

            if (!AppController2.getNavigator().getAccount(this.id).cancel(AppController2.getNavigator().getCommunity(this.id).getTransactionId(), true)) {
                MainCanvas.getInstance().closePopups();
            }
        } else if (command.equals("Cancel_Back")) {
            AlertManager.getInstance().release(this.id);
            // Declining an invitation also removes the room from the account.
            if (this.mode == 1) {
                AppController2.getNavigator().getAccount(this.id).removeRoom(this.room.getId());
            }
            CallLogScreen.getInstance(this.id).requestRefresh(false);
            returnToPrevious();
        }
    }

    public final void onEnter(UserInterface screen, boolean flag, int value) {
        // Reserves the alert slot each time the screen is shown, and makes the contact the
        // account's current one.
        AlertManager.getInstance().reserve(this.id);


        // The return target, the screen under this one, is captured only on the first show, so
        // later re-shows do not overwrite it.
        if (this.previousScreen == null) {
            this.previousScreen = MainCanvas.getInstance().getPreviousMainScreen();
        }
        AppController2.getNavigator().getAccount(this.id).setCurrentContact(this.contact);
        ConversationItem.getInstance(this.id).select(false);
    }

    public final void returnToPrevious() {
        // Brings back the screen captured in onEnter, then calls restoreLast.
        AppController2.getNavigator().restoreScreen(this.id, this.previousScreen);
        AppController2.getNavigator().restoreLast();
    }
}
