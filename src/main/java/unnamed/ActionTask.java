/*
 * Carries out one user-interface operation for one account, picked by an integer action code when
 * run() is called: starting up, signing in, managing contacts and requests, presence, the camera
 * and picture transfer, calls, SMS, links, and shutting down. The constructor stores the account
 * index, the code and an optional payload; a Contact2 or String payload also becomes the target
 * address. Many codes work in two steps: the first run opens a confirmation popup through
 * showDialog, and its Accept entry holds a copy of this task with confirmed set, which then does
 * the real work. Network operations save the returned transaction id in the account's session and
 * open progress screen 4 through showScreen, whose softkey usually dispatches action 18 or 5.
 * Shared state lives in the AppController2 singleton kept in app and in the static managers and
 * screens.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.MediaException;

import ui.Main;

/**
 * Instances are either bound to softkey menu entries and run later, or run at once through
 * UiAction.runAction or a direct run() call, so one code can start another with a fresh
 * ActionTask.
 */
public final class ActionTask extends UiAction {
    /**
     * Index handed to AppController2.getAccount and getSession for every operation; -1 is used
     * where no account applies, as in the task built by case 63 and the check in setupTargetRules.
     */
    private int accountId;
    /**
     * Chooses the branch in run(); checkApnAlert overwrites it with 63 and runs this same instance
     * again.
     */
    private int action;
    /**
     * Its type depends on the action: Contact2, a String (address, phone number, URL or file
     * path), an Integer status, a Hashtable of form fields, a Vector of String pairs, a
     * Switchable, or a UiAction for code 98. Each case casts it without checking the type unless
     * the code tests with instanceof.
     */
    private Object payload;
    /**
     * Filled by the constructor only for Contact2 and String payloads and left null otherwise;
     * showDialog copies it into the confirming task.
     */
    private String address;
    /**
     * False on every new task; only showDialog sets it, on the Accept task, and resetConfirm or
     * the sign-out and close branches clear it again.
     */
    private boolean confirmed;

    /**
     * Read once when the class is initialized, so every task shares the same controller instance.
     */
    private static AppController2 app = AppController2.getInstance();

    /**
     * A Contact2 payload provides its address and a String payload is used as the address as it
     * stands; any other payload, or null, leaves address null.
     */
    public ActionTask(int accountID, int action, Object payload) {
        this.accountId = accountID;
        this.action = action;
        this.payload = payload;

        if (payload != null && payload instanceof Contact2) {
            address = ((Contact2) payload).getAddress();
        } else if (payload != null && payload instanceof String) {
            address = (String) payload;
        }
    }

    /**
     * For codes that need no payload; address stays null.
     */
    public ActionTask(int accountID, int action) {
        this(accountID, action, null);
    }

    /**
     * Runs for codes -1 and 0. With fewer than two accounts the style is reloaded first. Billing
     * starts when the app already has a community or general terms are not configured to show;
     * otherwise the active account is cleared to -1 and screen 1 is shown, with a text refresh
     * when countQueued() returns true.
     */
    private void checkGeneralTerms() {
        if (AppController2.accountCount < 2) {
            UiStyle.reload();
        }

        boolean displayGeneralTerms =
                ConfigManager.getInstance().getBoolean("displayGeneralTerms", false);
        // For example, with displayGeneralTerms false, billing starts whether or not
        // hasCommunity() is true; the terms screen appears only when the flag is true and no
        // community exists.
        if (app.hasCommunity() || !displayGeneralTerms) {
            BillingManager.getInstance(accountId).startGeneralBilling();
        } else {
            AppController2.setActiveAccount(-1);
            app.showScreen(1);
            if (app.countQueued()) {
                TextUtil.refreshAll();
            }
        }
    }

    /**
     * When the APN alert flag is on and canCancel() allows it, popup 50 is shown and the chain
     * stops here; otherwise the startup goes on through code 63.
     */
    private void checkApnAlert() {
        boolean apnAlertEnabled = ConfigManager.getInstance().getBoolean("APNAlertOn", false);

        if (apnAlertEnabled && app.canCancel()) {
            app.showPopup(50, null, 1);
        } else {
            // This mutates the instance itself, so if this object is run again later it performs
            // code 63 and not its original code.
            action = 63;
            run();
        }
    }

    /**
     * Used by code 2 (reset false, plain login) and code 33 (reset true, password saving enabled
     * and then connect). The progress screen is opened before the session call, so its Cancel
     * entry (code 5) is available while the call runs.
     */
    private void showProgress(boolean reset) {
        String title = null;

        boolean uniformText =
                ConfigManager.getInstance().getCommunityBoolean(
                        accountId, "uniformTextInProgressScreen",
                        false);

        // A nonzero layout mode without the uniform-text community flag gets the single uniform
        // string. Otherwise the prefix string has its "$" handed to TextUtil.replace with the
        // TITLE text, and the session's login name is appended after a space.
        if (UiStyle.layoutMode != 0 && !uniformText) {
            title = Strings.get(accountId, Strings.PROGRESS_UNIFORM);
        } else {
            title = Strings.get(accountId, Strings.PROGRESS_PREFIX);
            title = TextUtil.replace(title, "$", Strings.get(accountId, Strings.TITLE));

            String account = AppController2.getSession(accountId).getLoginName();
            title = title + " " + account;
        }

        // Cancel dispatches code 5, which runs cancelWaiting on this account.
        SoftkeyBar cmd = new SoftkeyBar(null,
                new MenuEntry(Strings.get(accountId, Strings.CANCEL),
                        new ActionTask(accountId, 5)));

        // With a null payload, or one equal to Main.TRUE, the screen is opened and the loading
        // state is reset. Any other payload only opens the screen.
        boolean navigate = (payload == null || payload.equals(Main.TRUE));

        showScreen(accountId, title, 0, cmd, navigate);

        if (reset) {
            AppController2.getSession(accountId).enableSavePassword();
            AppController2.getSession(accountId).connect();
        } else {
            AppController2.getSession(accountId).login();
        }
    }

    /**
     * Packs the three keys that screen 4 reads (messageText, progressMode, commandLine) into a map
     * and opens the screen for the account. When navigate is true, it also sets the loading state
     * to 0 through goToScreen. In this file mode 0 is used for ordinary progress, and mode 1 for
     * the picture download and the shutdown screens.
     */
    public static void showScreen(int accountId, String text, int mode, SoftkeyBar cmd, boolean navigate) {
        Hashtable data = new Hashtable();

        data.put("messageText", text);
        // Hashtable values must be objects, so the mode is boxed by hand.
        data.put("progressMode", new Integer(mode));
        data.put("commandLine", cmd);

        app.openScreen(accountId, 4, data);

        if (navigate) {
            goToScreen(accountId);
        }
    }

    /**
     * Code 7 calls this with false and code 9 with true, and block is passed to blockContact as it
     * is. The transaction id from that call is saved in the session, and a progress screen with a
     * Back entry (code 18) is shown.
     */
    private void sendMessage(boolean block) {
        AppController2.getSession(accountId).setTransactionId(
                AppController2.getAccount(accountId).blockContact(address, block));

        boolean closeConversationWhenBlocking =
            ConfigManager.getInstance().getCommunityBoolean(accountId,
                    "closeConversationWhenBlocking", false);

        // With block false and the community flag off, the conversation stays open. When this
        // branch runs, the payload must be a Contact2, because its id names the conversation.
        if (block || closeConversationWhenBlocking) {
            // The returned instance is discarded; removeConversationByName is called statically.
            ConversationManager.getInstance();
            ConversationManager.removeConversationByName(accountId, ((Contact2) payload).getId());
        }

        String message = Strings.get(accountId, Strings.BLOCK_TEXT);
        if (block) {
            message = Strings.get(accountId, Strings.BLOCK_TEXT_ALT);
        }

        SoftkeyBar cmd = new SoftkeyBar(null,
                    new MenuEntry(Strings.get(accountId, Strings.BACK),
                            new ActionTask(accountId, 18)));

        showScreen(accountId, message, 0, cmd, true);
    }

    /**
     * Code 8 passes false and code 19 passes true to ignoreContact for the constructor's address.
     * The transaction id is saved, and REMOVE_TEXT_ALT replaces REMOVE_TEXT when reconnect is
     * true.
     */
    private void sendRequest(boolean reconnect) {
        // The answered request leaves the list, as the request menu's answers do (58-61).
        AppController2.getAccount(accountId).clearRequest(address);
        AppController2.getSession(accountId)
            .setTransactionId(AppController2.getAccount(accountId).ignoreContact(address, reconnect));

        String message = Strings.get(accountId, Strings.REMOVE_TEXT);
        if (reconnect) {
            message = Strings.get(accountId, Strings.REMOVE_TEXT_ALT);
        }

        SoftkeyBar cmd = new SoftkeyBar(null,
                new MenuEntry(Strings.get(accountId, Strings.BACK),
                        new ActionTask(accountId, 18)));

        showScreen(accountId, message, 0, cmd, true);
    }

    /**
     * The contact's address is sent as the display name, into the account's default group. Code 28
     * sets avoidAuth and uses addContactNoAuth; code 17 uses addContact. A transaction id of -1
     * from either call leads to the error popup, and any other value to a progress screen with a
     * Back entry (code 18).
     */
    private void addContact(Contact2 contact, boolean avoidAuth) {
        String group = AppController2.getAccount(accountId).getDefaultGroup();

        String displayName = contact.getAddress();
        String nickname = contact.getNickname();

        // getNickname() must not return null here. An empty nickname is sent empty by default;
        // only when sendEmptyNickName is false is the address used in its place.
        if (nickname.equals("")) {
            boolean sendEmptyNickName =
                ConfigManager.getInstance().getCommunityBoolean(accountId, "sendEmptyNickName", true);
            if (!sendEmptyNickName) {
                nickname = displayName;
            }
        }

        if (avoidAuth) {
            AppController2.getSession(accountId).setTransactionId(
                AppController2.getAccount(accountId)
                .addContactNoAuth(displayName, nickname, group));
        } else {
            AppController2.getSession(accountId).setTransactionId(
                AppController2.getAccount(accountId)
                .addContact(displayName, nickname, group));
        }

        // -1 is the failure value for transaction ids in this class; case 18 and cancelWaiting
        // also reset the id to -1 after answering the request.
        if (AppController2.getSession(accountId).getTransactionId() == -1) {
            showError(displayName, nickname);
        } else {
            ActionTask cmd = new ActionTask(accountId, 18);
            showScreen(accountId,
                       Strings.get(accountId, Strings.PROGRESS_SENDING_CONTACT),
                       0,
                       new SoftkeyBar(null,
                               new MenuEntry(Strings.get(accountId, Strings.BACK), cmd)),
                       true);
        }
    }

    /**
     * Fetches the account's last error code and its text, fills placeholders in the text, and
     * shows alert 16 with a single OK entry that runs code 98. For MAX_CONTACTS the "%" takes the
     * configured contact limit (150 by default). For any other code with an empty display name,
     * the text becomes EMPTY_TEXT_ERROR. Any "%" still left then takes the nickname.
     */
    private void showError(String displayName, String nickname) {
        int error = AppController2.getAccount(accountId).getErrorCode(-1);
        new StringBuffer().append("Error key from CORE: [").append(error).append("]").toString();
        new StringBuffer().append("Error description from CORE: [")
                .append(AppController2.getAccount(accountId).getErrorText(error)).append("]").toString();

        Hashtable popupData = new Hashtable();
        String ls_text = AppController2.getAccount(accountId).getErrorText(error);

        if (error == ErrorCodes.MAX_CONTACTS) {
            int contactsLimitTotal =
                ConfigManager.getInstance().getCommunityInt(accountId, "maxContactsNumber", 150);

            // For example, "Limit % reached" with the default limit becomes "Limit 150 reached",
            // so the nickname replacement below finds no "%" left.
            if (ls_text.indexOf('%') != -1) {
                ls_text = TextUtil.replace(ls_text, "%",
                        String.valueOf(contactsLimitTotal));
            }

        } else if (displayName.equals("")) {
            ls_text = Strings.get(accountId, Strings.EMPTY_TEXT_ERROR);
        }

        popupData.put("title", Strings.get(accountId, Strings.TITLE));
        if (ls_text.indexOf('%') != -1) {
            ls_text = TextUtil.replace(ls_text, "%", nickname);
        }

        // Only codes above 99 are shown to the user: error 205 appends "\n(code: 205)", while
        // error 42 adds nothing.
        if (error > 99) {
            ls_text += "\n(code: " + error + ")";
        }

        popupData.put("text", ls_text);
        popupData.put("cmdLine",
                new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK),
                        new ActionTask(accountId, 98)), null));

        AlertManager.getInstance().showWithData(accountId, 16, popupData);
    }

    /**
     * Builds the confirmation popup for one of the confirm-first codes; type only chooses the
     * wording. The Accept entry is a new task for this.action with confirmed set and the same
     * payload and address; Decline runs code 98. Callers pass their own code as type, so the
     * wording and the action that Accept repeats match. An unknown type still opens a popup, with
     * an empty title and text.
     */
    private void showDialog(int type) {
        String title = "";
        String text = "";

        // For these three types, a non-null payload is cast to Contact2, so they need a contact
        // payload.
        boolean internal = type == 6 || type == 7 || type == 9;

        String targetName = "";
        if (internal && payload != null) {
            targetName = ((Contact2) payload).getNickname();
            if (targetName == null || targetName.length() < 1) {
                targetName = ((Contact2) payload).getAddress();
            }
            // The nickname, or the address when the nickname is null or empty, is cut at the first
            // ProtocolHandler.frameStart marker. A marker at index 3 keeps only the first three
            // characters.
            int sep = targetName.indexOf(ProtocolHandler.frameStart);
            if (sep != -1) {
                targetName = targetName.substring(0, sep);
            }
        }

        switch (type) {
            case 6:
                title = Strings.get(accountId, Strings.ADD_TITLE);
                // The question is assembled from word fragments joined by single spaces, with the
                // target name before the question word and a "?" after it.
                text = Strings.get(accountId, Strings.WORD_PREFIX) + " "
                    + Strings.get(accountId, Strings.WORD_JOIN) + " " + targetName + " "
                    + Strings.get(accountId, Strings.WORD_QUESTION) + "?";
                break;

            case 7:
                title = Strings.get(accountId, Strings.REMOVE_TITLE);
                // The removal wording names the target twice, once in the question and once in the
                // trailing WORD_FROM clause.
                text = Strings.get(accountId, Strings.WORD_PREFIX) + " "
                    + Strings.get(accountId, Strings.WORD_REMOVE) + " " + targetName + "? "
                    + Strings.get(accountId, Strings.WORD_FROM) + " " + targetName + " "
                    + Strings.get(accountId, Strings.WORD_END);
                break;

            case 9:
                title = Strings.get(accountId, Strings.BLOCK_TITLE);
                text = Strings.get(accountId, Strings.WORD_PREFIX) + " "
                    + Strings.get(accountId, Strings.WORD_REMOVE) + " "
                    + Strings.get(accountId, Strings.WORD_BLOCK) + " "
                    + Strings.get(accountId, Strings.WORD_JOIN) + " " + targetName + " "
                    + Strings.get(accountId, Strings.WORD_QUESTION) + "? "
                    + Strings.get(accountId, Strings.WORD_FROM) + " " + targetName + " "
                    + Strings.get(accountId, Strings.WORD_END);
                break;

            case 12:
                title = Strings.get(accountId, Strings.SIGN_OUT);
                text = Strings.get(accountId, Strings.SIGN_OUT_QUESTION);
                break;

            case 15:
                title = Strings.get(accountId, Strings.CLOSE_CONVERSATIONS);
                text = Strings.get(accountId, Strings.CLOSE_CONVERSATIONS_QUESTION);
                break;

            case 26: {
                title = Strings.get(accountId, Strings.EXIT);
                String template = Strings.get(accountId, Strings.EXIT_TEXT);

                // fills the $1, $2 and $3 placeholders of the template in turn
                String first = Strings.getGlobal(0)
                        + template.substring(template.indexOf("$1") + 2, template.length());
                // The $1, $2 and $3 steps assume the template holds all three markers. A missing
                // $2 or $3 gives indexOf -1, and substring(0, -1) throws. Text before $1 is
                // dropped and replaced by Strings.getGlobal(0). Both $2 and $3 get the sign-out
                // label. For example "A $1 B $2 C $3 D" becomes getGlobal(0) + " B " + label +
                // " C " + label + " D".
                String second = first.substring(0, first.indexOf("$2"))
                        + Strings.get(accountId, Strings.SIGN_OUT)
                        + first.substring(first.indexOf("$2") + 2, first.length());
                text = second.substring(0, second.indexOf("$3"))
                        + Strings.get(accountId, Strings.SIGN_OUT)
                        + second.substring(second.indexOf("$3") + 2, second.length());
                break;
            }

            // Codes 49, 50, 51 and 68 share one body text, BODY_SHARED; only the title tells the
            // user which external action follows.
            case 49:
                title = Strings.get(accountId, Strings.CALL);
                text = Strings.get(accountId, Strings.BODY_SHARED);
                break;

            case 50:
                title = Strings.get(accountId, Strings.SEND_SMS);
                text = Strings.get(accountId, Strings.BODY_SHARED);
                break;

            case 51:
                title = Strings.get(accountId, Strings.OPEN_LINK);
                text = Strings.get(accountId, Strings.BODY_SHARED);
                break;

            case 68:
                title = Strings.get(accountId, Strings.SEND_MMS);
                text = Strings.get(accountId, Strings.BODY_SHARED);
                break;

            case 73:
                title = Strings.get(accountId, Strings.SIGN_OUT) + " - " + Strings.get(accountId, Strings.ALL_COMMUNITIES);
                text = Strings.get(accountId, Strings.SIGN_OUT_QUESTION);
                break;

            default:
                break;
        }

        Hashtable popupData = new Hashtable();
        popupData.put("text", text);
        popupData.put("title", title);

        // this.action, not type, is repeated, so Accept re-enters run() on the same branch and
        // skips the dialog, because confirmed is now true.
        ActionTask cmd = new ActionTask(accountId, action);
        cmd.confirmed = true;
        // The payload and address objects are shared with the new task, so the confirmed run acts
        // on the same contact, number or URL.
        cmd.payload = payload;
        cmd.address = address;

        popupData.put("cmdLine", new SoftkeyBar(
                new MenuEntry(Strings.get(accountId, Strings.ACCEPT), cmd),
                new MenuEntry(Strings.get(accountId, Strings.DECLINE),
                        new ActionTask(accountId, 98))));

        // Exit uses alert kind 128 and every other confirmation uses kind 8; both are shown with
        // the same flags.
        if (type == 26) {
            AlertManager.getInstance().showWithFlags(accountId, 128, true, popupData, true);
        } else {
            AlertManager.getInstance().showWithFlags(accountId, 8, true, popupData, true);
        }
    }

    /**
     * Dispatches on action. Most cases return after their work. Cases 9 (non-contact payload), 24
     * (non-String payload), 37 (no image), 48 (null payload), 52 and 53 (non-Switchable payload),
     * 72, 98 (non-UiAction payload) and any unlisted code leave the switch through break, and
     * nothing follows it.
     */
    public final void run() {
        switch (action) {
            case -2:
                // Code -2 starts the splash-to-startup sequence, which ends in checkApnAlert or
                // the subscription screen.
                transitionSplash();
                return;

            case -1:
                // Any failure while loading the controller, strings or key map is swallowed, so
                // the general-terms check below still runs.
                try {
                    AppController2.initialize();
                    Strings.getInstance().load();
                    ConfigManager.getInstance().initKeyMap();
                } catch (Exception e) {
                }
                checkGeneralTerms();
                return;

            case 0:
                checkGeneralTerms();
                return;

            case 1: {
                // The community selection screen 48 opens only when the flag is on, more than one
                // account or selectable community exists, and either hideOnResume is set or the
                // app was not resumed. For example, with two accounts, hideOnResume false and a
                // resumed app, save() runs instead.
                boolean commSelScreen = ConfigManager.getInstance().getBoolean("CommSelScreen", true);
                boolean hideOnResume = ConfigManager.getInstance().getBoolean("CommSelScreenOnResumeHide", true);
                boolean resumed = app.isResumed();
                int commCount = ConfigManager.getSelectionCommunityCount();
                if (commSelScreen && (AppController2.accountCount > 1 || commCount > 1)
                        && (hideOnResume || !resumed)) {
                    app.showScreen(48);
                } else {
                    app.save();
                }
                // Sessions are resumed and the UI refreshed on both branches.
                app.resumeAll();
                app.refreshUi();
                return;
            }

            case 2:
                showProgress(false);
                return;

            case 3:
                // Opens account screen 5 and then resets the loading state to 0.
                app.showAccountScreen(accountId, 5);
                goToScreen(accountId);
                return;

            case 5:
                cancelWaiting();
                return;

            case 6:
                // removeContactFromGroup handles the confirmation step itself, using dialog type
                // 6.
                removeContactFromGroup();
                return;

            case 7:
                // The first run only asks; the Accept task built by showDialog comes back here
                // with confirmed true.
                if (!confirmed) {
                    showDialog(7);
                    return;
                }
                // resetConfirm clears the flag and acknowledges the popup before the unblock
                // request is sent.
                resetConfirm();
                sendMessage(false);
                return;

            case 8:
                sendRequest(false);
                return;

            case 9:
                // Blocking needs confirmation like unblocking, and uses dialog type 9.
                if (!confirmed) {
                    showDialog(9);
                    return;
                }
                resetConfirm();
                sendMessage(true);
                if (payload instanceof Contact2) {
                    Contact2 contact = (Contact2) payload;
                    boolean closeConversationWhenBlocking = ConfigManager.getInstance().getCommunityBoolean(accountId,
                            "closeConversationWhenBlocking", false);
                    // With the community flag on, the contact's conversation is removed and, when
                    // a conversation screen is current, the BACK command is sent to it so the user
                    // leaves the closed chat.
                    if (closeConversationWhenBlocking) {
                        ConversationManager.getInstance();
                        ConversationManager.removeConversationByName(accountId, contact.getId());
                        if (MainCanvas.getInstance().getCurrentScreen() instanceof ConversationScreen) {
                            ((ConversationScreen) MainCanvas.getInstance().getCurrentScreen())
                                    .onCommand("BACK");
                        }
                    }
                    return;
                }
                break;

            case 10:
                setupTargetRules();
                return;

            case 11: {
                // The payload must be an Integer status. The status text is kept from the
                // account's selected contact.
                int status = ((Integer) payload).intValue();
                AppController2.getAccount(accountId).setPresence(status,
                        AppController2.getAccount(accountId).getSelected().getStatusText());
                MainCanvas.getInstance().resetLayers();
                return;
            }

            case 12:
                ConversationManager.getInstance();
                // With no open conversations, sign-out goes ahead without a dialog.
                if (ConversationManager.getConversationCount(accountId) == 0) {
                    confirmed = true;
                }
                if (!confirmed) {
                    showDialog(12);
                    return;
                }
                // Conversations are torn down by reloadData before the alert is released and
                // signOut sends the request, so the progress screen is the last view opened.
                confirmed = false;
                reloadData();
                AlertManager.getInstance().release(accountId);
                signOut();
                return;

            case 13: {
                Hashtable data = new Hashtable();
                // Screen 13 reads the payload under the key "contact".
                data.put("contact", payload);
                app.openScreen(accountId, 13, data);
                app.refresh();
                return;
            }

            case 14: {
                // The payload is the address to ask authorization from; the request's transaction
                // id is saved so the Cancel entry (code 18) can answer it.
                String jid = (String) payload;
                AppController2.getSession(accountId).setTransactionId(
                        AppController2.getAccount(accountId).requestAuthorization(jid));
                showScreen(accountId, Strings.get(accountId, Strings.PROGRESS_REQUEST), 0,
                        new SoftkeyBar(null,
                                new MenuEntry(Strings.get(accountId, Strings.CANCEL),
                                        new ActionTask(accountId, 18))), true);
                return;
            }

            case 15:
                if (!confirmed) {
                    showDialog(15);
                    return;
                }
                // Code 15 clears conversations, contacts and rooms through reloadData without
                // signing out.
                confirmed = false;
                reloadData();
                return;

            case 16:
                MainCanvas.getInstance().repaint();
                return;

            case 17:
                // A single Contact2 is added with authorization; any other payload is treated as a
                // Vector of String pairs for a batch add.
                if (payload instanceof Contact2) {
                    addContact((Contact2) payload, false);
                    return;
                }
                showContacts((Vector) payload);
                return;

            case 18:
                // true is passed to respondToRequest here, while cancelWaiting passes false. The
                // pending request is then cleared to -1.
                AppController2.getAccount(accountId).respondToRequest(
                        AppController2.getSession(accountId).getTransactionId(), true);
                AppController2.getSession(accountId).setTransactionId(-1);
                // Over a conversation screen the account view is closed and the display refreshed;
                // elsewhere only the account view is closed. The loading state is reset in both
                // cases.
                if (app.getScreenFor(accountId) instanceof ConversationScreen) {
                    closeChat();
                } else {
                    app.closeAccount(accountId);
                }
                app.setLoadingState(accountId, 0);
                return;

            case 19:
                sendRequest(true);
                return;

            case 20:
                // Code 20 takes the picture through the camera controller.
                CameraController.getInstance().capture();
                return;

            case 21:
                ImageViewer.create(accountId).clearImage();
                // While the camera runs, the picture taken is dropped and the camera restarts
                // (toggleMode of an armed camera, with no usage delay).
                if (CameraController.getInstance().isRunning()) {
                    CameraController.getInstance().releaseResources();
                    CameraController.getInstance().toggleMode();
                    return;
                }
                // When the camera is not running, only its state is cleared.
                CameraController.getInstance().clearState();
                return;

            case 22:
                sendPicture();
                return;

            case 23:
                cancelActiveCamera();
                return;

            case 24:
                // The payload is a file path. A copy the viewer can resolve locally is opened in
                // viewer screen 25; any exception or a null result falls through to a download
                // request.
                if (payload != null && payload instanceof String) {
                    try {
                        ImageViewer.create(accountId);
                        String filePath = ImageViewer.resolvePath((String) payload);
                        int nameStart;
                        byte[] imageData;
                        // The resolved path is split after its last '/'. "a/b/pic.jpg" gives
                        // nameStart 4, folder "a/b/" and name "pic.jpg"; a path without '/' gives
                        // an empty folder and the whole path as the name.
                        if (filePath != null
                                && (imageData = UiStyle.loadResource(
                                        filePath.substring(0, nameStart = filePath.lastIndexOf('/') + 1),
                                        filePath.substring(nameStart))) != null) {
                            Hashtable data = new Hashtable();
                            // The viewer screen receives its source as the String "4", not as an
                            // Integer.
                            data.put("source", String.valueOf(4));
                            data.put("imageData", imageData);
                            app.openScreen(accountId, 25, data);
                            app.refresh();
                            return;
                        }
                    } catch (Exception e) {
                    }
                    AlertManager.getInstance().reserve(accountId);
                    AlertManager.getInstance().acknowledge(accountId);
                    // When the session is idle, the file fetch starts with download progress (mode
                    // 1) and a Cancel entry (code 18). When it is busy, nothing is fetched.
                    if (!AppController2.getSession(accountId).isBusy()) {
                        AppController2.getSession(accountId).setTransactionId(
                                AppController2.getSession(accountId).fetchFile((String) payload));
                        showScreen(accountId, Strings.get(accountId, Strings.PICTURE_DOWNLOADING), 1,
                                new SoftkeyBar(null,
                                        new MenuEntry(Strings.get(accountId, Strings.CANCEL),
                                                new ActionTask(accountId, 18))),
                                true);
                        return;
                    }
                    // The busy notice needs the account's screen to be a ConversationScreen,
                    // because the cast is not checked.
                    AppController2.getInstance();
                    ((ConversationScreen) AppController2.getScreen(accountId))
                            .addInfoMessage(Strings.get(accountId, Strings.PICTURE_BUSY));
                    return;
                }
                break;

            case 25:
                app.closeAccount(accountId);
                return;

            case 26:
                // First pass: with active sessions and exit confirmation wanted, the dialog is
                // shown. With active sessions and no confirmation wanted, the stop screen is shown
                // and all sessions are disconnected before closing. With no active session, the
                // app closes at once.
                if (!confirmed) {
                    int activeCount;
                    if ((activeCount = app.getActiveCount()) > 0 && app.shouldConfirmExit()) {
                        showDialog(26);
                        return;
                    }
                    if (activeCount > 0) {
                        AlertManager.getInstance().acknowledge(accountId);
                        AlertManager.getInstance().reserve(accountId);
                        showScreen(accountId, Strings.get(accountId, Strings.CONFIRM_STOP), 1,
                                new SoftkeyBar(null, null), true);
                        app.refreshUi();
                        app.disconnectAll(true);
                    }
                    app.close();
                    return;
                }
                // The confirmed path shuts down without checking the session count.
                AlertManager.getInstance().acknowledge(accountId);
                AlertManager.getInstance().reserve(accountId);
                showScreen(accountId, Strings.get(accountId, Strings.CONFIRM_STOP), 1,
                        new SoftkeyBar(null, null), true);
                app.refreshUi();
                app.disconnectAll(true);
                app.close();
                return;

            case 27:
                // Codes 27 and 56 both end billing with false.
                BillingManager.getInstance(accountId).endBilling(false);
                return;

            case 28:
                addContact((Contact2) payload, true);
                return;

            case 29:
                saveProfileData();
                return;

            case 30:
                saveRoomData();
                return;

            case 31:
                UiAction.runAction(new ScreenNavigator(accountId, 27));
                AlertManager.getInstance().acknowledge(accountId);
                return;

            case 32:
                addContactToRoom();
                return;

            case 33:
                showProgress(true);
                return;

            case 34: {
                // Asks for the selected contact's status with true, then shows a progress screen
                // with a Cancel entry (code 18).
                CommunityUIHandler account = AppController2.getAccount(accountId);
                String id = account.getSelected().getAddress();
                account.queryStatus(id, true);
                AlertManager.getInstance().acknowledge(accountId);
                showScreen(accountId,
                           Strings.get(accountId, Strings.PROGRESS_SETTING_CONTACT),
                           0,
                           new SoftkeyBar(null,
                                   new MenuEntry(Strings.get(accountId, Strings.CANCEL),
                                           new ActionTask(accountId, 18))),
                           true);
                return;
            }

            case 36:
                AppController2.getInstance();
                AppController2.getSession(accountId).clearSavedLogin();
                // The chat is closed by dispatching action 99 rather than inline, so it happens
                // after clearSavedLogin returns.
                UiAction.runAction(new ActionTask(accountId, 99));
                return;

            case 37: {
                // With a form on top, its text names the file; a null or empty name opens alert 16
                // with an OK entry (code 98) and saves nothing.
                UserInterface view = MainCanvas.getInstance().getTopScreen();
                if (view instanceof FormScreen) {
                    String name = ((FormScreen) view).getText();
                    if (name != null && !"".equals(name)) {
                        saveFile(name, ImageViewer.create(accountId).getExtension());
                        return;
                    }
                    Hashtable a_data = new Hashtable();
                    a_data.put("title", Strings.get(accountId, Strings.TITLE));
                    a_data.put("text", Strings.get(accountId, Strings.PICTURE_NAME_EMPTY));
                    a_data.put("cmdLine", new SoftkeyBar(
                            new MenuEntry(Strings.get(accountId, Strings.OK),
                                    new ActionTask(accountId, 98)), null));
                    AlertManager.getInstance().showWithOptions(accountId, 16, true, a_data);
                    return;
                }
                // Without a form, image data is saved under a date-based name, using the same
                // formatDate style 2 that case 38 uses as the default name.
                ImageViewer.create(accountId);
                if (ImageViewer.getImageData() != null) {
                    saveFile(TextUtil.formatDate(System.currentTimeMillis(), 2),
                            ImageViewer.create(accountId).getExtension());
                    return;
                }
                break;
            }

            case 38: {
                MainCanvas.getInstance().repaint();
                // The name form is prefilled with the date-based name and can be edited only when
                // enableEditPictureName is on. OK runs code 37, which reads the text back, and
                // Back runs code 98.
                boolean editable = ConfigManager.getInstance().getBoolean("enableEditPictureName", false);
                String title;
                if (editable) {
                    title = Strings.get(accountId, Strings.PICTURE_NAME_EDIT);
                } else {
                    title = Strings.get(accountId, Strings.PICTURE_NAME);
                }
                FormScreen screen = new FormScreen(accountId, title,
                        new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK),
                                new ActionTask(accountId, 37)),
                                new MenuEntry(Strings.get(accountId, Strings.BACK),
                                        new ActionTask(accountId, 98))));
                screen.setText(TextUtil.formatDate(System.currentTimeMillis(), 2));
                screen.setEditing(editable);
                MainCanvas.getInstance().setDisplayWithTransition(screen, 5);
                return;
            }

            case 39:
                try {
                    // The alert slot is reserved between start and startCapture; both failure
                    // branches release it again.
                    CameraController camera = CameraController.getInstance();
                    camera.start(accountId);
                    AlertManager.getInstance().reserve(accountId);
                    camera.startCapture();
                } catch (Exception _ex) {

                    long current = CameraController.getInstance().getElapsedMillis();
                    // A CAMERA_USAGE_DELAY message means the camera was used too recently, so the
                    // alert tells the user the remaining wait. Any other failure shows only the
                    // busy text.
                    if ("CAMERA_USAGE_DELAY".equals(_ex.getMessage())) {
                        AlertManager.getInstance().release(accountId);
                        // start() titled the shared viewer for the camera; the refusal drops it.
                        ImageViewer.releaseResources();
                        // The delay comes from configuration in milliseconds, 30000 by default,
                        // and elapsed milliseconds are subtracted from it.
                        long desired = ConfigManager.getInstance().getInt("CameraUsageDelay", 30000);
                        long delta = desired - current;

                        Hashtable a_data = new Hashtable();
                        String secondz = Strings.get(accountId, Strings.SECONDS_UNIT);
                        // The cast applies to delta before the division, so 30000 minus 12500
                        // elapsed gives 17500 and then "17". Integer division truncates toward
                        // zero.
                        String secondz_int = String.valueOf((int) delta / 1000);
                        // Text after the first "$" of the unit string follows the number, so "$ s"
                        // gives "17 s"; with no "$", indexOf returns -1 and the whole unit string
                        // follows the number.
                        secondz = secondz_int + secondz.substring(secondz.indexOf('$') + 1, secondz.length());

                        String com_out = Strings.get(accountId, Strings.CAMERA_BUSY);
                        String text = com_out + ", " + secondz;
                        a_data.put("title", Strings.get(accountId, Strings.TITLE));
                        a_data.put("text", text);
                        AlertManager.getInstance().showWithData(accountId, 32, a_data);
                    } else {
                        AlertManager.getInstance().release(accountId);
                        String com_out = Strings.get(accountId, Strings.CAMERA_BUSY);

                        Hashtable a_data = new Hashtable();
                        a_data.put("title", Strings.get(accountId, Strings.TITLE));
                        a_data.put("text", com_out);
                        AlertManager.getInstance().showWithData(accountId, 32, a_data);
                    }
                }
                return;

            case 40:
                // Codes 40, 41 and 45 act on the image cache; 42, 43 and 44 act on this account's
                // viewer.
                ImageCache.getInstance().refreshItem();
                return;

            case 41:
                ImageCache.getInstance();
                ImageCache.releaseStatic();
                return;

            case 42:
                ImageViewer.create(accountId).close();
                return;

            case 43:
                ImageViewer.create(accountId).moveDown();
                return;

            case 44:
                ImageViewer.create(accountId).saveImage();
                return;

            case 45:
                ImageCache.getInstance().popItem();
                return;

            case 46:
                // Code 46 answers the request for this task's address with false, and code 47 with
                // true.
                closeRoomOnDisk(true);
                return;

            case 47:
                closeRoomOnDisk(false);
                return;

            case 48:
                // The payload is the room key. Nothing happens unless the room is already joined
                // or the conversation limit has not been reached.
                if (payload != null) {
                    String roomKey = (String) payload;
                    AppController2.getInstance();
                    CommunityUIHandler account = AppController2.getAccount(accountId);
                    if (account.isRoomJoined(roomKey)
                            || !ConversationManager.getInstance().isConversationLimitReached(accountId, null)) {
                        String alias = account.getRoomAlias();
                        ChatRoomInfo room = account.getRoom(roomKey, true);
                        if (room.isNew()) {
                            Hashtable data = new Hashtable();
                            data.put("roomKey", roomKey);
                            // && binds tighter than ||, so a non-empty alias together with
                            // enableUniqueChatAlias makes the alias read-only on room screen 32.
                            if (alias != null && !"".equals(alias)
                                    && ConfigManager.getInstance().getCommunityBoolean(accountId, "enableUniqueChatAlias", false)
                                    || !room.isNew()) {
                                data.put("isAliasEditable", new Boolean(false));
                            } else {
                                data.put("isAliasEditable", new Boolean(true));
                            }
                            UiAction.runAction(new ScreenNavigator(accountId, 32, data));
                            return;
                        }
                        ConversationManager manager = ConversationManager.getInstance();
                        AppController2.getInstance();
                        CommunityUIHandler roomAccount = AppController2.getAccount(accountId);
                        ChatRoomInfo entry = roomAccount.getRoom(roomKey, true);
                        String nick;
                        // A new entry joins under the account's room alias; an existing one joins
                        // under the selected contact's nickname.
                        if (entry.isNew()) {
                            nick = roomAccount.getRoomAlias();
                        } else {
                            nick = roomAccount.getSelected().getNickname();
                        }
                        manager.joinRoom(accountId, roomKey, nick);
                    }
                    return;
                }
                break;

            case 49: {
                if (!confirmed) {
                    showDialog(49);
                    return;
                }
                resetConfirm();
                String number = (String) payload;
                // The number is opened as a "tel:" URI, so "12345" becomes "tel:12345".
                UiAction.runAction(new FileOpenAction("tel:" + number));
                return;
            }

            case 50: {
                if (!confirmed) {
                    showDialog(50);
                    return;
                }
                resetConfirm();
                String number = (String) payload;
                Hashtable data = new Hashtable();
                // The SMS screen 44 reads the number under "phoneNumber".
                data.put("phoneNumber", number);
                UiAction.runAction(new ScreenNavigator(accountId, 44, data));
                return;
            }

            case 51: {
                if (!confirmed) {
                    showDialog(51);
                    return;
                }
                resetConfirm();
                String url = (String) payload;
                // The URL is handed to FileOpenAction as it stands, after the confirmation.
                UiAction.runAction(new FileOpenAction(url));
                return;
            }

            case 52:
                // Codes 52 and 53 switch a Switchable payload on and off; any other payload is
                // ignored.
                if (payload != null && payload instanceof Switchable) {
                    ((Switchable) payload).setEnabled(true);
                    return;
                }
                break;

            case 53:
                if (payload != null && payload instanceof Switchable) {
                    ((Switchable) payload).setEnabled(false);
                    return;
                }
                break;

            case 54:
                // Flips the shared keypad flag, then refreshes and repaints so the change shows at
                // once.
                TextInputScreen.setKeypadActive(!TextInputScreen.isKeypadActive());
                app.refreshUi();
                MainCanvas.getInstance().repaint();
                return;

            case 55: {
                // The emoticon chooser reports through command strings, not action codes, with
                // EMOTICON_OK and EMOTICON_CANCEL.
                SoftkeyBar pair = new SoftkeyBar(
                        new MenuEntry(Strings.get(accountId, Strings.OK), new CommandTask("EMOTICON_OK")),
                        new MenuEntry(Strings.get(accountId, Strings.CANCEL), new CommandTask("EMOTICON_CANCEL")));
                MainCanvas.getInstance().setDisplayWithTransition(
                        new ChoiceDialog(Strings.get(accountId, Strings.EMOTICONS), accountId, pair), 5);
                MainCanvas.getInstance().repaint();
                return;
            }

            case 56:
                BillingManager.getInstance(accountId).endBilling(false);
                return;

            case 57:
                // The payload must be a Hashtable; it goes to the conversation manager for this
                // account.
                ConversationManager.getInstance().handle(accountId, (Hashtable) payload);
                return;

            case 58:
                // Codes 58 to 61 answer an incoming contact request whose address is the String
                // payload.
                addRequestedContact();
                return;

            case 59:
                declineResponseRequest();
                return;

            case 60:
                authorizeRequest();
                return;

            case 61:
                acceptResponseRequest();
                return;

            case 62:
                BillingManager.getInstance(accountId).showBilling();
                return;

            case 63: {
                // When the OTA configuration check is due, a setup progress screen with no
                // softkeys is shown and loading starts; otherwise startup goes on with code 0 and
                // account -1, which runs checkGeneralTerms.
                boolean firstRun = ConfigManager.getInstance().isOtaCheckDue();
                if (firstRun) {
                    MainCanvas.getInstance().setDisplay(new ProgressScreen(-1,
                            Strings.getGlobal(Strings.SETUP_TEXT), 0, new SoftkeyBar(null, null)));
                    ConfigManager.getInstance().loadOtaConfig();
                    return;
                }
                UiAction.runAction(new ActionTask(-1, 0));
                return;
            }

            case 64:
                selfContactCard();
                return;

            case 65:
                ConversationManager.getInstance().updateProfile();
                return;

            case 66: {
                // The current chat is closed before the URL opens; whether to warn before large
                // files comes from askBeforeBrowsingToLargeFiles. The task runs synchronously.
                String url = (String) payload;
                closeChat();
                FileOpenAction task = new FileOpenAction(url, false);
                task.setWarning(ConfigManager.getInstance().getBoolean("askBeforeBrowsingToLargeFiles", false),
                        accountId);
                task.run();
                return;
            }

            case 67:
                // Leaves idle mode and refreshes the display.
                IdleThread.exitIdle();
                app.refresh();
                return;

            case 68: {
                if (!confirmed) {
                    showDialog(68);
                    return;
                }
                resetConfirm();
                String number = (String) payload;
                // The URI scheme is configurable and "mms" by default, so "12345" becomes
                // "mms:12345".
                String scheme = ConfigManager.getInstance().getString("MMSConnection", "mms");
                UiAction.runAction(new FileOpenAction(scheme + ":" + number));
                return;
            }

            case 70:
                closeAccount();
                return;

            case 71:
                checkApnAlert();
                return;

            case 72:
                // The symbol chooser reports OK as the SYMBOL_OK command and cancels through code
                // 98.
                MainCanvas.getInstance().setDisplay(new ChoiceDialog(1, Strings.getGlobal(Strings.SYMBOLS), accountId,
                        new SoftkeyBar(new MenuEntry(Strings.get(accountId, Strings.OK), new CommandTask("SYMBOL_OK")),
                                new MenuEntry(Strings.get(accountId, Strings.CANCEL), new ActionTask(accountId, 98)))));
                break;

            case 73:
                // Same flow as code 26, but with PROGRESS_STOPPING text and disconnectAll(false).
                if (!confirmed) {
                    int activeCount;
                    if ((activeCount = app.getActiveCount()) > 0 && app.shouldConfirmExit()) {
                        showDialog(73);
                        return;
                    }
                    if (activeCount > 0) {
                        AlertManager.getInstance().acknowledge(accountId);
                        AlertManager.getInstance().reserve(accountId);
                        showScreen(accountId, Strings.get(accountId, Strings.PROGRESS_STOPPING), 1,
                                new SoftkeyBar(null, null), true);
                        app.refreshUi();
                        app.disconnectAll(false);
                    }
                    app.close();
                    return;
                }
                AlertManager.getInstance().acknowledge(accountId);
                AlertManager.getInstance().reserve(accountId);
                showScreen(accountId, Strings.get(accountId, Strings.PROGRESS_STOPPING), 1,
                        new SoftkeyBar(null, null), true);
                app.refreshUi();
                app.disconnectAll(false);
                app.close();
                return;

            case 98:
                // Dismisses the current popup; a UiAction payload then runs synchronously as the
                // follow-up.
                resetConfirm();
                if (payload != null && payload instanceof UiAction) {
                    ((UiAction) payload).run();
                    return;
                }
                break;

            case 99:
                closeChat();
                return;

            case 100:
                // Code 100 closes the chat and also clears the confirmation state, while code 99
                // only closes the chat.
                closeChat();
                resetConfirm();
                return;

            default:
                break;
        }
    }

    /**
     * The watchdog timeout is set (10000 ms by default) before the pending request is answered
     * with false, so the cancel has that long to complete; the transaction id is then cleared to
     * -1.
     */
    private void cancelWaiting() {
        showScreen(accountId, Strings.get(accountId, Strings.CANCELLING), 0, new SoftkeyBar(null, null), true);
        int timeout = ConfigManager.getInstance().getInt("cancelTimeout", 10000);
        TransportThread.getInstance().setWatchdogTimeout(timeout);
        AppController2.getAccount(accountId).respondToRequest(
                AppController2.getSession(accountId).getTransactionId(), false);
        AppController2.getSession(accountId).setTransactionId(-1);
    }

    /**
     * storedText is set to a fixed marker before the UI refresh. The alert slot is reserved, the
     * sign-out transaction id saved, and a progress screen without softkeys shown.
     */
    private void signOut() {
        AppController2.storedText = "UserControllerAction.signOut()";
        AppController2.getInstance().refreshUi();
        AlertManager.getInstance().reserve(accountId);
        AppController2.getSession(accountId).setTransactionId(
                AppController2.getAccount(accountId).signOut());
        showScreen(accountId, Strings.get(accountId, Strings.PROGRESS_STOPPING), 0,
                new SoftkeyBar(null, null), true);
    }

    /**
     * Opens a conversation with the Contact2 payload. When the manager reports that messages
     * cannot be sent while invisible and the contact has no picture, a notice is shown instead and
     * no conversation opens.
     */
    private void setupTargetRules() {
        // Captured before the active account changes, so the acknowledgement at the end goes to
        // the account that was current when the action started.
        int mainAccount = AppController2.getCurrentIndex();

        if (accountId != -1) {
            AppController2.setActiveAccount(accountId);
        }

        if (!ConversationManager.canSendWhenInvisible(accountId)
                && ((Contact2) payload).getPicture() == null) {
            Hashtable a_data = new Hashtable();
            a_data.put("title", Strings.get(accountId, Strings.TITLE));

            String text = Strings.get(accountId, Strings.PICTURE_TEXT);
            // Only the first "%" is replaced with label 5: "A % B" becomes "A " + label + " B".
            if (text.indexOf('%') != -1) {
                String restricted = Strings.getLabel(accountId, 5, false);
                text = text.substring(0, text.indexOf('%')) + restricted
                        + text.substring(text.indexOf('%') + 1, text.length());
            }

            a_data.put("text", text);
            AlertManager.getInstance().showWithOptions(accountId, 16, true, a_data);
            return;
        }

        ConversationManager.getInstance().
            openConversation((Contact2) payload, accountId);
        AlertManager.getInstance().acknowledge(mainAccount);
    }

    /**
     * Sends a picture from one of two sources. When the image cache is active, a stored file is
     * read through a FileConnection; otherwise the last camera capture is read from the viewer's
     * bytes. The recipient then comes from the current call log or conversation. Each early return
     * closes the stream; on success, the stream goes to uploadFile.
     */
    private void sendPicture() {
        MainCanvas.getInstance().repaint();
        String extension = "";
        String fileName = null;
        InputStream stream = null;
        long size = 0L;
        UserInterface view;
        long timestamp;

        if (ImageCache.getInstance().isActive()) {
            view = ImageCache.getInstance().getPage();
            ImageCache.getInstance();
            fileName = ImageCache.getStaticString();
            String path = ImageCache.getInstance().getCurrentId() + fileName;
            FileConnection connection = null;
            try {
                // Mode 1 is Connector.READ. The path is the cache's current id followed by the
                // file name.
                connection = (FileConnection) Connector.open(path, 1);
                stream = connection.openInputStream();
                // An open failure is swallowed, which leaves the stream null and the size 0.
                size = connection.fileSize();
            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (IOException e) {
                    }
                }
            }
            timestamp = System.currentTimeMillis();
            int lastDot;
            // A name with no dot, or ending in '.', leaves the extension empty.
            if ((lastDot = fileName.lastIndexOf('.')) != -1 && lastDot + 1 < fileName.length()) {
                extension = fileName.substring(lastDot + 1);
            }
            ImageCache.getInstance().reset();
        } else {
            // Camera branch: the alert slot is cleared and the chat closed first. A failure in
            // stopCapture is ignored, and the viewer must still hold image data for the byte
            // stream.
            AlertManager.getInstance().clearSlot(accountId, false);
            closeChat();
            CameraController camera = CameraController.getInstance();
            try {
                camera.stopCapture();
            } catch (Exception e) {
            }
            extension = camera.getCaptureFormat();
            ImageViewer.create(accountId);
            byte[] imageData = ImageViewer.getImageData();
            stream = new ByteArrayInputStream(imageData);
            size = imageData.length;
            // Camera pictures are stamped with the capture start time; cached files are stamped
            // with the current time.
            timestamp = camera.getStartTime();
            view = AppController2.getCurrentView();
        }

        Contact2 contact = null;
        // From the call log, the selected entry's conversation is opened and becomes the view.
        // From a conversation, its own contact is used. Any other view leaves contact null, and
        // nothing is sent.
        if (view instanceof CallLogScreen) {
            contact = (Contact2) CallLogScreen.getInstance(accountId).selectedEntry();
            ConversationManager.getInstance().openConversation(contact, accountId);
            view = AppController2.getCurrentView();
        } else if (view instanceof ConversationScreen) {
            contact = ((ConversationScreen) view).getContact();
        }
        if (contact == null) {
            closeStream(stream);
            return;
        }

        String recipient = contact.getAddress();
        AppController2.getInstance();
        // The default limit is -1, and any count of zero or more is at least -1, so unless a limit
        // is configured this branch always runs. It blocks only when no conversation with the
        // recipient exists yet.
        if (AppController2.getAccount(accountId).getOpenConversationCount()
                >= ConfigManager.getInstance().getCommunityInt(accountId, "maxConversationsNumber", -1)) {
            ConversationManager.getInstance();
            if (ConversationManager.findConversation(accountId, recipient) == null) {
                Hashtable a_data = new Hashtable();
                AppController2.getInstance();
                a_data.put("currentOpenConversations",
                        new Integer(AppController2.getAccount(accountId).getOpenConversationCount()));
                a_data.put("title", Strings.get(accountId, Strings.CONVERSATIONS_TITLE));
                a_data.put("text", Strings.get(accountId, Strings.TOO_MANY_CONVERSATIONS));
                a_data.put("cmdLine", new SoftkeyBar(
                        new MenuEntry(Strings.get(accountId, Strings.OK), new ScreenNavigator(accountId, 5)), null));
                AlertManager.getInstance().showWithData(accountId, 16, a_data);
                closeStream(stream);
                return;
            }
        }

        // The view must be a BaseListScreen here, because the cast is not checked.
        AppController2.setCurrentScreen((BaseListScreen) view);
        app.refresh();
        AppController2.getInstance();
        // A recipient who does not accept pictures gets an info line in the conversation, which
        // the cast expects, and the stream is closed.
        if (AppController2.getAccount(accountId).isPictureBlocked(contact.getAddress())) {
            ((ConversationScreen) view).addInfoMessage(Strings.get(accountId, Strings.PICTURE_NOT_ALLOWED));
            closeStream(stream);
            return;
        }
        if (view instanceof ConversationScreen) {
            ((ConversationScreen) view).addInfoMessage(Strings.get(accountId, Strings.PICTURE_SENDING));
        }

        // An address without "@" gets "@" and the contact's domain when the domain is non-empty:
        // "ann" with domain "d" becomes "ann@d".
        if (recipient.indexOf("@") == -1) {
            if (!contact.getDomain().equals("")) {
                recipient = recipient + "@" + contact.getDomain();
            } else if (recipient.indexOf("@") == recipient.length() - 1) {
                recipient = recipient + contact.getDomain();
            }
        }

        ImageViewer.create(accountId);
        // The viewer's copy is cleared before the upload starts; the camera stream already wraps
        // that byte array.
        ImageViewer.clearImageData();
        AppController2.getSession(accountId)
                .uploadFile(fileName, stream, timestamp, "image/" + extension, recipient, size);
    }

    /**
     * Close failures are ignored, so callers can use this on any exit path.
     */
    private static void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Code 59: removes the pending request, records a negative result, releases the alert and
     * refreshes the call log. It then closes the chat (code 99) when a conversation is current, or
     * dismisses the popup (code 98).
     */
    private void declineResponseRequest() {
        String _full = (String) payload;

        AppController2.getAccount(accountId).clearRequest(_full);
        AppController2.getInstance();
        AppController2.getAccount(accountId).setRequestResult(_full, false);

        AlertManager.getInstance().release(accountId);
        CallLogScreen.getInstance(accountId).refresh(false);

        if (AppController2.getCurrentView() instanceof ConversationScreen) {
            UiAction.runAction(new ActionTask(accountId, 99));
        } else {
            UiAction.runAction(new ActionTask(accountId, 98));
        }
    }

    /**
     * Code 58: records a positive result for the request and saves the transaction id. On -1, only
     * MAX_CONTACTS shows a popup; any other error returns silently. On success, screen 4 opens
     * with the same keys showScreen uses, without the loading-state reset.
     */
    private void addRequestedContact() {
        String jid = (String) payload;
        AppController2.getAccount(accountId).clearRequest(jid);
        AppController2.getInstance();
        CommunityController session = AppController2.getSession(accountId);
        AppController2.getInstance();
        session.setTransactionId(AppController2.getAccount(accountId).setRequestResult(jid, true));
        AppController2.getInstance();
        if (AppController2.getSession(accountId).getTransactionId() == -1) {
            AppController2.getInstance();
            int error = AppController2.getAccount(accountId).getErrorCode(-1);
            Hashtable popupData = new Hashtable();
            AppController2.getInstance();
            String errorText = AppController2.getAccount(accountId).getErrorText(error);
            if (error == ErrorCodes.MAX_CONTACTS) {
                CallLogScreen.getInstance(accountId).refresh(false);
                // The "%" becomes the configured contact limit, 150 by default, and codes above 99
                // get the "(code: n)" suffix, as in showError.
                String text = TextUtil.replace(errorText, "%", String.valueOf(
                        ConfigManager.getInstance().getCommunityInt(accountId, "maxContactsNumber", 150)));
                popupData.put("title", Strings.get(accountId, Strings.TITLE));
                if (error > 99) {
                    text = text + "\n(code: " + error + ")";
                }
                popupData.put("text", text);
                popupData.put("cmdLine", new SoftkeyBar(
                        new MenuEntry(Strings.get(accountId, Strings.OK),
                                new ActionTask(accountId, 98)), null));
                AlertManager.getInstance().showWithData(accountId, 32, popupData);
                MainCanvas.getInstance().repaint();
            }
            return;
        }

        Hashtable data = new Hashtable();
        data.put("messageText", Strings.get(accountId, Strings.PROGRESS_SENDING_CONTACT));
        data.put("progressMode", new Integer(0));
        data.put("commandLine", new SoftkeyBar(null,
                new MenuEntry(Strings.get(accountId, Strings.CANCEL), new ActionTask(accountId, 18))));
        AppController2.getInstance().openScreen(accountId, 4, data);
        AppController2.getInstance().refresh();
    }

    /**
     * Code 60: removes the pending request. When ignoreAuthorizationRequest is on, a two-entry
     * popup offers code 47 on the left and code 46 on the right, both with the same address;
     * otherwise code 46 is dispatched directly.
     */
    private void authorizeRequest() {
        String _full = (String) payload;
        AppController2.getAccount(accountId).clearRequest(_full);

        boolean showDialog = ConfigManager.getInstance().getCommunityBoolean(accountId, "ignoreAuthorizationRequest",
                false);

        if (showDialog) {
            String text = Strings.get(accountId, Strings.TITLE);
            String LS_msgtxt = Strings.get(accountId, Strings.AUTH_REQUEST);
            String LS_good = Strings.get(accountId, Strings.DECLINE);
            String LS_skip = Strings.get(accountId, Strings.ACCEPT);

            Hashtable alertData = new Hashtable();
            alertData.put("title", text);
            alertData.put("text", LS_msgtxt);

            ActionTask acceptInternal = new ActionTask(accountId, 46, _full);
            ActionTask denyInternal = new ActionTask(accountId, 47, _full);
            alertData.put("cmdLine", new SoftkeyBar(
                    new MenuEntry(LS_skip, denyInternal),
                    new MenuEntry(LS_good, acceptInternal)));

            AlertManager.getInstance().showWithOptions(accountId, 8, true, alertData);
        } else {
            UiAction.runAction(new ActionTask(accountId, 46, _full));
        }
    }

    /**
     * Code 61: runs code 47 synchronously, which answers the request with true through
     * closeRoomOnDisk, and then releases the alert.
     */
    private void acceptResponseRequest() {
        String _full = (String) payload;
        AppController2.getAccount(accountId).clearRequest(_full);
        new ActionTask(accountId, 47, _full).run();
        AlertManager.getInstance().release(accountId);
    }

    /**
     * Waits 500 ms, or 1500 ms with fewer than two accounts, on the calling thread while the
     * optional splash image is shown. With two or more accounts the style is reloaded and saved
     * here; with fewer, checkGeneralTerms reloads it later.
     */
    private void transitionSplash() {
        int splashTimeout = 500;
        if (AppController2.accountCount < 2) {
            splashTimeout += 1000;
        }

        boolean displaySplash = ConfigManager.getInstance().getBoolean("displaySplashScreen", false);

        if (displaySplash) {
            ImageViewer splash = ImageViewer.create(-1);
            // Landscape layouts load the wide splash image.
            splash.setImage(UiStyle.loadImage(
                    UiStyle.landscape ? "splash_long.png" : "splash.png", false));
            splash.show();

            MainCanvas.getInstance().setDisplay(splash);
        }

        TextUtil.clearTemp();
        ConfigManager.getInstance().initKeyMap();
        try {
            // A failure while resetting input defaults does not stop startup.
            InputConfig.resetDefaults();
        } catch (Exception _ex) {
        }

        try {
            Thread.sleep(splashTimeout);
        } catch (Exception ex) {
        }

        if (AppController2.accountCount >= 2) {
            UiStyle.reload();
            AppController2.getInstance().save();
        }

        boolean enableSubscriptionSms =
            ConfigManager.getInstance().getBoolean("enableSubscriptionSms", false);

        // The subscription screen 51 replaces the APN step until the app is subscribed, when
        // subscription SMS is enabled.
        if (enableSubscriptionSms && !app.isSubscribed()) {
            AppController2.getInstance().showScreen(51);
        } else {
            checkApnAlert();
        }
    }

    /**
     * A running camera is stopped and its image cleared; if stopping throws, the camera state is
     * reset instead. The finally block clears the viewer's data on both paths. With no running
     * camera, only the data is cleared.
     */
    private void cancelActiveCamera() {
        if (CameraController.getInstance().isRunning()) {
            try {
                CameraController.getInstance().stopCapture();
                ImageViewer.create(accountId).clearImage();
            } catch (Exception ex) {
                CameraController.getInstance().clearState();
                return;
            } finally {
                ImageViewer.create(accountId);
                ImageViewer.clearImageData();
            }
            return;
        }
        ImageViewer.create(accountId);
        ImageViewer.clearImageData();
    }

    /**
     * Sets the account's loading state to 0; showScreen calls this when it navigates.
     */
    private static void goToScreen(int accountId) {
        app.setLoadingState(accountId, 0);
    }

    /**
     * Each element is a String array holding the name at index 0 and the id at index 1. All pairs
     * are added to the default group in one request; a -1 transaction id reports the error against
     * the first pair. A null or empty vector opens a NO_CONTACTS alert.
     */
    private void showContacts(Vector contacts) {
        if (contacts != null && contacts.size() > 0) {
            String [] ids = new String[contacts.size()];
            String [] names = new String[contacts.size()];
            for (int i = 0; i < contacts.size(); i++) {
                String contactEntry[] = (String []) contacts.elementAt(i);
                ids[i] = contactEntry[1];
                names[i] = contactEntry[0];
            }

            String group = AppController2.getAccount(accountId).getDefaultGroup();
            AppController2.getSession(accountId).setTransactionId(
                    AppController2.getAccount(accountId).addContacts(ids, names, group));

            if (AppController2.getSession(accountId).getTransactionId() == -1) {
                showError(ids[0], names[0]);
            } else {
                ActionTask cmd = new ActionTask(accountId, 18);
                showScreen(accountId,
                           Strings.get(accountId, Strings.CONTACTS_ADDED),
                           0,
                           new SoftkeyBar(null, new MenuEntry(Strings.get(accountId, Strings.CANCEL), cmd)),
                           true);
            }
        } else {
            Hashtable a_data = new Hashtable();
            a_data.put("title", Strings.get(accountId, Strings.TITLE));
            a_data.put("text", Strings.get(accountId, Strings.NO_CONTACTS));
            a_data.put("cmdLine", new SoftkeyBar(
                    new MenuEntry(Strings.get(accountId, Strings.OK),
                            new ActionTask(accountId, 98)), null));

            AlertManager.getInstance().showWithOptions(accountId, 16, true, a_data);
        }
    }

    /**
     * Closes the account's view and refreshes the display.
     */
    private void closeChat() {
        app.closeAccount(accountId);
        app.refresh();
    }

    /**
     * Clears the two-step flag and acknowledges the account's popup.
     */
    private void resetConfirm() {
        confirmed = false;
        AlertManager.getInstance().acknowledge(accountId);
    }

    /**
     * When the photo folder is still the default path, the user is told there is no storage root.
     * Otherwise the image bytes are written as name "." extension, a viewer source file is moved
     * to that same destination, and layer 0 is removed. setSaved(true) runs after either branch.
     * IOException messages FILE_ALREADY_EXISTS and MEMORY FULL get their own alerts; any other
     * message gets a generic save failure.
     */
    private void saveFile(String name, String extension) {
        try {
            String path = FileStore.getPhotoFolder();
            if (FileStore.defaultPath.equals(path)) {
                Hashtable a_data = new Hashtable();
                a_data.put("title", Strings.get(accountId, Strings.TITLE));
                a_data.put("text", Strings.get(accountId, Strings.SAVE_NO_ROOT));
                a_data.put("cmdLine", new SoftkeyBar(
                        new MenuEntry(Strings.get(accountId, Strings.OK),
                                new ActionTask(accountId, 98)), null));

                AlertManager.getInstance().showWithData(accountId, 16, a_data);
            } else {
                String fileName = name + "." + extension;

                ImageViewer.create(accountId);
                UiStyle.saveResource(path, fileName, ImageViewer.getImageData());

                if (ImageViewer.create(accountId).getSourcePath() != null) {
                    ImageViewer.create(accountId);
                    // The destination is path + name + "." + extension, the same file
                    // UiStyle.saveResource was given above.
                    String dstPath = path + name + "." + extension;
                    ImageViewer.moveFile(ImageViewer.create(accountId).getSourcePath(), dstPath);
                }

                MainCanvas.getInstance().removeLayer(0);
            }

            ImageViewer.create(accountId).setSaved(true);
        } catch (IOException _ex) {
            String msg = _ex.getMessage();
            Hashtable a_data;
            if ("FILE_ALREADY_EXISTS".equals(msg)) {
                String exists = Strings.get(accountId, Strings.FILE_EXISTS);

                a_data = new Hashtable();
                a_data.put("title", Strings.get(accountId, Strings.TITLE));
                a_data.put("text", exists);
                a_data.put("cmdLine", new SoftkeyBar(new MenuEntry(
                        Strings.get(accountId, Strings.OK),
                        new ActionTask(accountId, 98)), null));

                AlertManager.getInstance().showWithOptions(accountId, 16, true, a_data);
            } else if ("MEMORY FULL".equals(msg)) {
                String mem_full = Strings.get(accountId, Strings.MEMORY_FULL);

                a_data = new Hashtable();
                a_data.put("title", Strings.get(accountId, Strings.TITLE));
                a_data.put("text", mem_full);
                a_data.put("cmdLine", new SoftkeyBar(new MenuEntry(
                        Strings.get(accountId, Strings.OK),
                        new ActionTask(accountId, 98)), null));

                AlertManager.getInstance().showWithOptions(accountId, 16, true, a_data);
            } else {
                String saveFailed = Strings.get(accountId, Strings.SAVE_FAILED);

                a_data = new Hashtable();
                a_data.put("title", Strings.get(accountId, Strings.TITLE));
                a_data.put("text", saveFailed);
                a_data.put("cmdLine", new SoftkeyBar(new MenuEntry(
                        Strings.get(accountId, Strings.OK),
                        new ActionTask(accountId, 98)), null));

                AlertManager.getInstance().showWithOptions(accountId, 16, true, a_data);
            }
        }
    }

    /**
     * Used by codes 12 and 15. Each conversation's session is closed using the participant at
     * index 1, so every participants vector needs at least two entries. Avatars are cleared only
     * when the list exists. Each room's conversation is then hidden, contacts and rooms are
     * cleared, and the call log, alert and display are reset.
     */
    private void reloadData() {
        ConversationItem.getInstance(accountId).setBlocked(false);
        ConversationManager.getInstance();
        Vector conversations = ConversationManager.getConversations(accountId);
        AppController2.getInstance();
        CommunityUIHandler account = AppController2.getAccount(accountId);

        if (conversations != null) {
            int size = conversations.size();
            for (int i = 0; i < size; i++) {
                Conversation conversation = (Conversation) conversations.elementAt(i);
                Vector participants = conversation.getParticipants();
                account.closeSession((String) participants.elementAt(1));
            }
            AppController2.getInstance();
            AppController2.getSession(accountId).clearAvatars();
        }

        Vector entries = account.getRooms();
        if (entries != null) {
            int size = entries.size();
            for (int i = 0; i < size; i++) {
                ConversationManager.hideConversation(accountId,
                        ((ChatRoomInfo) entries.elementAt(i)).getId());
            }
        }

        account.clearContacts();
        account.clearRooms();

        ConversationItem.getInstance(accountId).select(true);
        CallLogScreen.getInstance(accountId).refresh(true);
        AlertManager.getInstance().release(accountId);

        app.refresh();
    }

    /**
     * Closes the account view, answers the request for this task's address (false when forLater,
     * true otherwise), releases the alert, refreshes the call log and closes the chat.
     */
    private void closeRoomOnDisk(boolean forLater) {
        AppController2.getInstance().closeAccount(accountId);
        AppController2.getInstance().refresh();

        if (forLater) {
            AppController2.getAccount(accountId).respondToRequest(address, false);
        } else {
            AppController2.getAccount(accountId).respondToRequest(address, true);
        }

        AlertManager.getInstance().release(accountId);
        CallLogScreen.getInstance(accountId).refresh(false);
        closeChat();
    }

    private void saveProfileData() {
        String firstName = "";
        String lastName = "";
        String displayName = "";

        // Without a payload, all three fields are sent empty; a Hashtable missing a key yields
        // null for that field.
        if (payload != null) {
            Hashtable data = (Hashtable) payload;
            firstName = (String) data.get("firstName");
            lastName = (String) data.get("lastName");
            displayName = (String) data.get("displayName");
        }

        AppController2.getSession(accountId).setTransactionId(
                AppController2.getAccount(accountId).updateProfile(firstName, lastName, displayName));

        // The Cancel entry runs code 36, which clears the saved login and then closes the chat.
        showScreen(accountId,
                   Strings.get(accountId, Strings.PLEASE_WAIT),
                   0,
                   new SoftkeyBar(null,
                           new MenuEntry(Strings.get(accountId, Strings.CANCEL),
                                   new ActionTask(accountId, 36))),
                   true);
    }

    /**
     * roomName and roomTopic come from the form map. The createRoom result is not stored as a
     * transaction id.
     */
    private void saveRoomData() {
        String internal = "", roomKey = "";

        if (payload != null) {
            Hashtable data = (Hashtable) payload;
            internal = (String) data.get("roomName");
            roomKey = (String) data.get("roomTopic");
        }

        AppController2.getAccount(accountId).createRoom(internal, roomKey);

        showScreen(accountId,
                   Strings.get(accountId, Strings.PLEASE_WAIT),
                   0,
                   new SoftkeyBar(null,
                           new MenuEntry(Strings.get(accountId, Strings.CANCEL),
                                   new ActionTask(accountId, 36))),
                   true);
    }

    /**
     * Does nothing when the conversation limit is reached. The result of getErrorCodeFor for the
     * selected contact's nickname is saved as the transaction id; the wait screen appears only
     * when it is not -1.
     */
    private void addContactToRoom() {
        if (!ConversationManager.getInstance()
                .isConversationLimitReached(accountId, null))
        {
            AppController2.getInstance();
            CommunityUIHandler account = AppController2.getAccount(accountId);
            String nickname = account.getSelected().getNickname();
            AppController2.getInstance();
            int result = AppController2.getAccount(accountId).getErrorCodeFor(nickname);

            AppController2.getInstance();
            AppController2.getSession(accountId).setTransactionId(result);
            if (result != -1) {
                showScreen(accountId, Strings.get(accountId, Strings.PLEASE_WAIT),
                        0,
                        new SoftkeyBar(null,
                                new MenuEntry(Strings.get(accountId, Strings.BACK),
                                        new ActionTask(accountId, 18))), true);
            }
        }
    }

    /**
     * Code 6, after confirmation. With the all-groups flag off, on a call log section that is not
     * the default group and holds the contact, only that group is left. With the flag on (the
     * default), the contact leaves its first group, or the default group when it has none. With
     * the flag off anywhere else, the contact is removed entirely.
     */
    private void removeContactFromGroup() {
        if (!confirmed) {
            showDialog(6);
            return;
        }
        resetConfirm();

        CommunityUIHandler account = AppController2.getAccount(accountId);
        boolean removeFromGroup = false;
        boolean allGroups = ConfigManager.getInstance().getCommunityBoolean(
                accountId, "EnableRemoveContactFormAllGroups", true);
        String groupName = null;

        UserInterface currentScreen = MainCanvas.getInstance().getCurrentScreen();
        if (!allGroups && currentScreen instanceof CallLogScreen) {
            groupName = ((CallLogScreen) currentScreen).currentSectionTitle();
            // findContact must return a contact for this address, because isInGroup is called on
            // it without a null check.
            Contact2 contact = account.findContact(address);
            if (!TextUtil.matches(groupName, ContactGroup.DEFAULT_GROUP, accountId)
                    && contact.isInGroup(groupName, accountId)) {
                removeFromGroup = true;
            }
        }

        if (removeFromGroup) {
            AppController2.getSession(accountId).setTransactionId(
                    account.removeFromGroup(address, groupName));
        } else if (allGroups) {
            ConversationManager.getInstance();
            Contact2 activeContact = ConversationManager.getOrCreateConversation(address, accountId);
            String activeGroup = account.getDefaultGroup();
            Vector values;
            // For example, a contact in groups "Work" and "Family" is removed from "Work"; one
            // with no groups uses the account's default group.
            if (activeContact != null && (values = activeContact.getGroups()) != null && values.size() > 0) {
                activeGroup = (String) values.elementAt(0);
            }
            AppController2.getSession(accountId).setTransactionId(
                    AppController2.getAccount(accountId).removeFromGroup(address, activeGroup));
        } else {
            AppController2.getSession(accountId).setTransactionId(
                    account.removeContact(address));
        }

        String text = Strings.get(accountId, Strings.REMOVE_TEXT_CONTACT);
        showScreen(accountId, text,
                0,
                new SoftkeyBar(null,
                        new MenuEntry(Strings.get(accountId, Strings.BACK),
                                new ActionTask(accountId, 18))),
                true);
    }

    /**
     * Code 70.
     */
    private void closeAccount() {
        // The active account is cleared to -1 before the subscription SMS is sent (screen 53, or 52).
        AppController2.setActiveAccount(-1);
        app.subscribeToSms();
    }

    /**
     * Code 64: saves getConnectionCount() as the transaction id and shows a wait screen whose Back
     * entry runs code 18.
     */
    private void selfContactCard() {
        AppController2.getSession(accountId).setTransactionId(
                AppController2.getAccount(accountId).getConnectionCount());

        showScreen(accountId,
                   Strings.get(accountId, Strings.PLEASE_WAIT),
                   0,
                   new SoftkeyBar(null,
                           new MenuEntry(Strings.get(accountId, Strings.BACK),
                                   new ActionTask(accountId, 18))),
                   true);
    }
}
