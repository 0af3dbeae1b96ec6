/*
 * Shows an authorization request as a list of answers built from localized strings and acts on the
 * chosen answer when the OK softkey fires. The request comes either from a single contact or from
 * a room. The constructor picks the mode from whether args holds a ROOM entry, and it builds the
 * option array per screen id. onCommand then matches the selected option's text against the same
 * Strings keys to choose an action, so the labels and the dispatch must stay in step. onEnter
 * records the screen to go back to, which returnToPrevious later restores.
 */
package unnamed;

import java.util.Hashtable;

public final class AuthorizationRequestScreen extends PanelScreen implements CommandListener {
    private OptionList optionList;
    private String[] options;
    private Room room;
    /**
     * Set to 0 when args gives no ROOM value and 1 otherwise; it never changes after construction
     * and onCommand reads it to choose between contact and room handling.
     */
    private int mode;
    /**
     * Filled only on the first onEnter, so coming back to this screen later keeps the original
     * place to return to.
     */
    private PanelScreen returnScreen = null;
    private String contact;

    public AuthorizationRequestScreen(int screenId, Hashtable args) {
        super(screenId, null);
        // mode 0: request from a contact, mode 1: request from a room
        room = (Room) args.get("ROOM");
        String text = "";
        if (room == null) {
            mode = 0;
        } else {
            mode = 1;
        }
        contact = (String) args.get("contact");

        // Each screen id branch gives its own set and order of options; the index selected in the
        // list is only meaningful against this array.
        if (mode == 0) {
            if (screenId == ScreenManager.ID_BASIC || screenId == ScreenManager.ID_BASIC_ALT) {
                options = new String[2];
                options[0] = Strings.get(screenId, Strings.OPTION_PRIMARY);
                options[1] = Strings.get(screenId, Strings.OPTION_SECONDARY);
            } else if (screenId == ScreenManager.ID_FULL) {
                // When the session already has a contact selected, the primary option is left out,
                // giving three entries instead of four.
                if (!ChatSession.isContactSelected) {
                    options = new String[4];
                    options[0] = Strings.get(screenId, Strings.OPTION_PRIMARY);
                    options[1] = Strings.get(screenId, Strings.OPTION_TERTIARY);
                    options[2] = Strings.get(screenId, Strings.OPTION_SECONDARY);
                    options[3] = Strings.get(screenId, Strings.OPTION_QUATERNARY);
                } else {
                    options = new String[3];
                    options[0] = Strings.get(screenId, Strings.OPTION_TERTIARY);
                    options[1] = Strings.get(screenId, Strings.OPTION_SECONDARY);
                    options[2] = Strings.get(screenId, Strings.OPTION_QUATERNARY);
                }
            } else if (screenId == ScreenManager.ID_NO_BLOCK) {
                options = new String[3];
                options[0] = Strings.get(screenId, Strings.OPTION_PRIMARY);
                options[1] = Strings.get(screenId, Strings.OPTION_TERTIARY);
                options[2] = Strings.get(screenId, Strings.OPTION_SECONDARY);
            } else if (screenId == ScreenManager.ID_NO_REFUSE) {
                options = new String[3];
                options[0] = Strings.get(screenId, Strings.OPTION_PRIMARY);
                options[1] = Strings.get(screenId, Strings.OPTION_SECONDARY);
                options[2] = Strings.get(screenId, Strings.OPTION_QUATERNARY);
            }
            // The prompt reads as the contact name followed directly by a localized suffix.
            text = contact
                    + Strings.get(screenId, Strings.SUFFIX);
        } else if (mode == 1) {
            options = new String[2];
            options[0] = Strings.get(screenId, Strings.OPTION_ROOM_PRIMARY);
            options[1] = Strings.get(screenId, Strings.OPTION_SECONDARY);
            // In room mode the prompt text comes straight from the caller's args instead of being
            // built here.
            text = (String) args.get("text");
        }


        // The right softkey issues Cancel_Back, so it leads to the back branch of onCommand rather
        // than the CANCEL branch.
        panel = new SoftkeyBar(new UiAction(Strings.get(screenId, Strings.SOFTKEY_OK), new CommandId("OK")), new UiAction(Strings.get(screenId, Strings.SOFTKEY_CANCEL), new CommandId("Cancel_Back")));
        refresh();
        // Selection starts at index 0, the first option built above.
        optionList = new OptionList(screenId, options, 0, text, true);

        // The header bar slot is null when displayHeaderBar is off, leaving only the label.
        headerLeft.setChildren(new Widget[] { displayHeaderBar ? new HeaderBar(screenId) : null,
                new Label(screenId, Strings.get(screenId, Strings.HEADER_TEXT)) });
        headerRight.setChildren(new Widget[] { optionList });
        headerRight.setOwner(new PanelStyle(screenId, 3));

        setBody(headerRight);

        rootGroup.layout();
        AlertManager.getInstance().acknowledgeAlert(screenId);
    }

    /**
     * For OK, the selected label is compared with each Strings key in turn and the first match
     * wins, so two keys sharing a text would always resolve to the earlier branch.
     */
    public final void onCommand(Object cmd) {
        if (cmd.equals("OK")) {
            if (options[optionList.getSelectedIndex()].equals(Strings.get(screenId,
                    Strings.OPTION_PRIMARY))) {
                // The boolean returned by updateContactPolicy, called with true, is passed
                // straight to setNudgeVibration on the account.
                ScreenManager.getInstance()
                .getAccount(screenId)
                .setNudgeVibration(
                        ScreenManager
                        .getInstance()
                        .getChatSession(
                                screenId)
                                .updateContactPolicy(
                                        contact,
                                        true));

                AlertManager.getInstance().removeAlert(screenId, false);
                ContactListScreen2.getInstance(screenId).scheduleRefresh(false);

                // A pending request id of -1 leads to an error alert; any other id leads to the
                // progress screen in the else branch.
                if (ScreenManager.getInstance().getAccount(screenId)
                        .getPendingRequestId() == -1) {
                    int errorCode = ScreenManager.getInstance()
                            .getChatSession(screenId)
                            .getErrorCountFor(-1);
                    Hashtable data = new Hashtable();
                    String msg = ScreenManager.getInstance()
                            .getChatSession(screenId)
                            .getErrorMessage(errorCode);

                    // For the contact-limit error, each % in the message is replaced by the
                    // community maxContactsNumber setting, which is 150 when unset.
                    if (errorCode == ErrorCodes.MAX_CONTACTS) {
                        ContactListScreen2.getInstance(screenId).scheduleRefresh(false);

                        msg = Utils.replace(msg, "%", String
                                .valueOf(Config.getInstance()
                                        .getCommunityInt(
                                                screenId,
                                                "maxContactsNumber",
                                                150)));
                    }
                    data
                    .put(
                            "title",
                            Strings.get(screenId,
                                    Strings.TITLE));
                    // Codes above 99 get the number appended, so 105 adds a new line reading
                    // (code: 105); codes of 99 or less show only the message.
                    if (errorCode > 99) {
                        msg += "\n(code: " + errorCode + ")";
                    }
                    data.put("text", msg);
                    // The alert's single OK softkey runs ChatAction 100.
                    data.put("cmdLine", new SoftkeyBar(new UiAction(Strings.get(screenId, Strings.SOFTKEY_OK), new ChatAction(screenId, 100)), null));
                    AlertManager
                    .getInstance()
                    .postAlertDefault(
                            screenId,
                            32,
                            data);
                } else {
                    new Hashtable();
                    Hashtable progressProps = new Hashtable();
                    progressProps
                    .put(
                            "messageText",
                            Strings.get(screenId,
                                    Strings.PROGRESS_MESSAGE));
                    progressProps.put("progressMode", new Integer(
                            0));
                    progressProps.put("commandLine", new SoftkeyBar(new UiAction(Strings.get(screenId, Strings.SOFTKEY_CANCEL), new ChatAction(screenId, 18)), null));
                    // Screen type 4 acts as a progress view whose cancel softkey runs ChatAction
                    // 18; home is shown right after the replacement.
                    ScreenManager.getInstance().replaceScreen(
                            screenId, 
                            4,
                            progressProps);
                    ScreenManager.getInstance().returnToHome();
                }

            } else if (options[optionList.getSelectedIndex()].equals(Strings.get(
                    screenId, Strings.OPTION_SECONDARY))) {
                // The secondary option exists in both modes, so the mode decides whether it
                // answers a contact or a room.
                switch (mode) {
                case 0:
                    // The screen is restored and home shown before any confirmation alert is
                    // posted below.
                    ScreenManager.getInstance().restoreScreen(screenId);
                    ScreenManager.getInstance().returnToHome();
                    // When the community flag ignoreAuthorizationRequest is true, the user must
                    // confirm first; otherwise action 46 is queued at once.
                    boolean doctor = Config.getInstance().getCommunityBoolean(
                            screenId,
                            "ignoreAuthorizationRequest",
                            false);
                    int result = 0;
                    if (doctor) {
                        String title = Strings.get(screenId, Strings.TITLE);
                        String text = Strings.get(screenId, Strings.ALERT_TEXT);
                        String trueText = Strings.get(screenId, Strings.LABEL_YES);
                        String falseText = Strings.get(screenId, Strings.LABEL_NO);

                        Hashtable data = new Hashtable();
                        data.put("title", title);
                        data.put("text", text);
                        ChatAction ListenerTrue = new ChatAction(screenId,
                                46, contact);

                        ChatAction ListenerFalse = new ChatAction(screenId,
                                47, contact);

                        UiAction comTrue = new UiAction(trueText, ListenerTrue);
                        UiAction comFalse = new UiAction(falseText, ListenerFalse);
                        // The no choice (action 47) sits on the left softkey and the yes choice
                        // (action 46) on the right.
                        data.put("cmdLine", new SoftkeyBar(comFalse, comTrue));
                        AlertManager.getInstance().postAlert(
                                screenId,
                                8,
                                true, data);

                    } else {
                        ChatAction l = new ChatAction(screenId,
                                46,
                                contact);
                        TaskQueue.enqueue(l);
                    }

                    break;

                case 1:
                    // The room id and the contact, as resolved by ContactManager after a reload,
                    // go to action 45 under the ID and RECIPIENT keys.
                    Hashtable idsData = new Hashtable();
                    idsData.put("ID", room.getId());
                    ContactManager.reload();
                    String actual = ContactManager.resolve(contact, screenId);
                    idsData.put("RECIPIENT", actual);
                    ActionFactory ca = new ActionFactory(screenId,
                            45, idsData);
                    TaskQueue.enqueue(ca);
                    break;

                default:
                    break;
                }

            } else if (options[optionList.getSelectedIndex()].equals(Strings.get(
                    screenId, Strings.OPTION_TERTIARY))) {
                // The tertiary option updates the policy with false, clears the alert, refreshes
                // the contact list and queues action 99.
                ScreenManager
                .getInstance()
                .getChatSession(screenId)
                .updateContactPolicy(contact, false);
                AlertManager.getInstance().clearAlert(screenId);

                ContactListScreen2.getInstance(screenId).scheduleRefresh(false);
                ChatAction l = new ChatAction(screenId, 99);
                TaskQueue.enqueue(l);
            } else if (options[optionList.getSelectedIndex()].equals(Strings.get(
                    screenId, Strings.OPTION_QUATERNARY))) {
                // Unlike the other branches, this action runs at once on the calling thread
                // instead of going through TaskQueue.
                ChatAction l = new ChatAction(screenId,
                        47, contact);
                l.run();

                AlertManager.getInstance().clearAlert(screenId);
            } else if (options[optionList.getSelectedIndex()].equals(Strings.get(
                    screenId, Strings.OPTION_ROOM_PRIMARY))) {
                ChatAction l = new ChatAction(screenId,
                        48, room
                        .getId());
                TaskQueue.enqueue(l);
            }
            // Room requests keep their alert here; in room mode the back branch marks the room as
            // read instead.
            if (mode != 1) {
                AlertManager.getInstance().removeAlert(screenId, false);
            }

        } else if (cmd.equals("CANCEL")) {
            // The progress screen has no softkeys; if respondToRequest returns false for the
            // pending request, the main screen is restored.
            Hashtable progressProps = new Hashtable();
            progressProps.put("messageText", Strings.get(screenId,Strings.CANCEL_MESSAGE));
            progressProps.put("progressMode",new Integer(0));
            progressProps.put("commandLine", new SoftkeyBar(null, null));
            ScreenManager.getInstance().replaceScreen(screenId, 4, progressProps);
            ScreenManager.getInstance().returnToHome();
            ChatSession sessionStack = ScreenManager.getInstance().getChatSession(screenId);
            if (!sessionStack.respondToRequest(ScreenManager.getInstance().getAccount(screenId).getPendingRequestId(), true)) {
                MainCanvas.getInstance().restoreMainScreen();
            }
        } else if (cmd.equals("Cancel_Back")) {// Cancel (back)
            AlertManager.getInstance().clearAlert(screenId);
            ContactListScreen2.getInstance(screenId).scheduleRefresh(false);
            // The switch back happens before the room is marked as read.
            returnToPrevious();
            if (mode == 1) { // room invitation, mark as read
                ScreenManager.getInstance().getChatSession(screenId).markAsRead(room.getId());
            }
        }
    }

    /**
     * Claims the alert for this screen id, records the return screen once, looks up the contact's
     * message by key and clears the conversation item's selection.
     */
    public final void onEnter(Screen from, boolean forward, int id) {
        AlertManager.getInstance().tryClaim(screenId);
        if (returnScreen == null) {
            returnScreen = MainCanvas.getInstance().getPreviousMainScreen();
        }
        ScreenManager.getInstance().getChatSession(screenId).getMessageByKey(contact);
        ConversationItem.getInstance(screenId).select(false);
    }

    /**
     * Relies on onEnter having run at least once; until then returnScreen is still null when it is
     * passed to setScreen.
     */
    public final void returnToPrevious() {
        ScreenManager.getInstance().setScreen(screenId, returnScreen);
        ScreenManager.getInstance().returnToHome();
    }

}
