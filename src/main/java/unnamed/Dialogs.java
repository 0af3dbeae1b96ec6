/*
 * Keeps one alert slot per community, picks which alert to show and builds the alert screen for
 * it. The postAlert methods create or fetch an alert, store it in the community's slot or push it
 * onto that community's queue, and show it at once when canShowAlert allows. When nothing fresh is
 * stored, showAlert picks the newest candidate from error state, queues, pending messages and
 * current messages. displayAlert claims the community and hands an AlertScreen to AppController;
 * acknowledgeAlert, removeAlert and clearQueue release slots afterwards. The slot and queue arrays
 * are static and indexed by community, while the claim flags, popup settings and the shared
 * currentAlert belong to the singleton.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Dialogs
{
    /**
     * Per-community claim flag, set by tryClaim (which displayAlert always calls) and cleared by
     * removeAlert and acknowledgeAlert; postAlertFull and showAlert read it to decide whether a
     * community is busy.
     */
    private boolean[] displayed = new boolean[AppRuntime.communityCount];
    /**
     * Alert held for each community index; the same Message2 instance can sit in several slots,
     * which is why removeAlert clears by identity across all of them.
     */
    private static Message2[] alerts;
    private static Dialogs instance;
    /**
     * Per-community stacks: enqueueAlert appends at the end, and popAlert and peekAlert read the
     * last element, so the newest queued alert is used first.
     */
    private static Vector[] alertQueues;
    /**
     * Alert of priority 1 or 2, or a peer alert, that was last displayed; showAlert may show it
     * again for another community instead of choosing a new one.
     */
    private Message2 currentAlert = null;
    private boolean preApproved = false; // set while postAlertFull displays an alert it has already checked
    /**
     * Cached per community at construction from the "acceptPopupFromOthercommunity" setting,
     * default true; when set, that community may show alerts that come from other communities.
     */
    private boolean[] popupAllowed;

    /**
     * Creates the instance lazily on the first call; later calls return the same object.
     */
    public static Dialogs getInstance() {
        if (instance == null) {
            instance = new Dialogs();
        }
        return instance;
    }

    private Dialogs() {
        this.popupAllowed = new boolean[AppRuntime.communityCount];
        int i = 0;
        while (i < AppRuntime.communityCount) {
            this.popupAllowed[i] = Settings.getInstance().getCommunityBoolean(i, "acceptPopupFromOthercommunity", true);
            ++i;
        }
    }

    /**
     * Returns true only for the caller that first claims a free community; -1 and an already
     * claimed community both give false and change nothing.
     */
    public final boolean tryClaim(int community) {
        if (community != -1) {
            if (this.displayed[community]) {
                return false;
            }
            this.displayed[community] = true;
            return true;
        }
        return false;
    }

    /**
     * Same as removeAlert with showAfter set, so the next candidate is selected right after the
     * slot is freed; -1 is ignored.
     */
    public final void clearAlert(int community) {
        if (community != -1) {
            this.removeAlert(community, true);
        }
    }

    /**
     * Frees a community's slot and claim, then optionally runs showAlert to fill it again with
     * priority 0.
     */
    public final void removeAlert(int community, boolean showAfter) {
        if (community != -1) {
            if (alerts[community] != null) {
                // queued alerts of other communities and error alerts stay in place
                if ((alerts[community].getPriority() != 32 || isPeerAlert(alerts[community])) && alerts[community].getPriority() != 16) {
                    // Every slot holding this same instance is cleared with its claim, so an alert
                    // shared by several communities disappears from all of them together.
                    Message2 alert = alerts[community];
                    for (int j = 0; j < AppRuntime.communityCount; j++) {
                        if (alerts[j] == alert) {
                            this.displayed[j] = false;
                            alerts[j] = null;
                        }
                    }
                }
            } else {
                // Here the slot is null, so the loop matches every community whose slot is also
                // empty and clears its claim flag.
                Message2 alert = alerts[community];
                for (int j = 0; j < AppRuntime.communityCount; j++) {
                    if (alerts[j] == alert) {
                        this.displayed[j] = false;
                        alerts[j] = null;
                    }
                }
            }
            if (showAfter) {
                this.showAlert(community, 0);
            }
        }
    }

    /**
     * Re-runs selection with priority 0, which never bypasses the candidate scan that priority 1
     * skips.
     */
    public final void hideAlert(int community) {
        this.showAlert(community, 0);
    }

    /**
     * Shows the community's stored alert if it is still fresh; otherwise it rebuilds the slot from
     * error state or the newest candidate and shows that. A priority of 1 skips both the candidate
     * scan and the deferral to currentAlert.
     */
    public final void showAlert(int community, int priority) {
        // A claimed community with an empty slot only goes on when a current alert exists and
        // either belongs to this community or popups from other communities are allowed here.
        if (this.displayed[community] && alerts[community] == null) {
            if (this.currentAlert == null) {
                return;
            }
            if (this.currentAlert.getSortIndex() != community) {
                if (!this.popupAllowed[community]) {
                    return;
                }
            }
        }
        // While billing is active the method does nothing at all.
        if (!BillingManager.isBillingActive()) {
            if (alerts[community] != null && alerts[community].isFresh()) {
                if (alerts[community].getPriority() == 2 || alerts[community].getPriority() == 1 || isPeerAlert(alerts[community])) {
                    this.currentAlert = alerts[community];
                }
                this.displayAlert(community, alerts[community].getPriority(), false);
                return;
            }
            // A stored alert that is no longer fresh is dropped before a replacement is chosen.
            alerts[community] = null;
            int shownPriority = 32;
            AppRuntime.getInstance();
            int errorCode = AppRuntime.getCommunityData(community).getErrorCode();
            boolean deferToCurrent = false;
            // -1 means no error. Any other code builds an error alert with an OK command; 503 gets
            // an ActionFactory command instead of the close action.
            if (errorCode != -1) {
                Metrics commands = new Metrics(new Command2(Strings.get(community, Strings.OK), new ChatAction(community, 98)), null);
                if (errorCode == 503) {
                    commands = new Metrics(new Command2(Strings.get(community, Strings.OK), new ActionFactory(community, 2)), null);
                }
                alerts[community] = new Message2();
                alerts[community].setText(Strings.get(community, Strings.ERROR_TITLE));
                AppRuntime.getInstance();
                String errorText = AppRuntime.getCommunityData(community).getErrorText(errorCode);
                // Codes above 99 get the number appended, e.g. 404 gives the error text followed
                // by "\n(code: 404)"; lower codes show the text alone.
                if (errorCode > 99) {
                    errorText = new StringBuffer().append(errorText).append("\n(code: ").append(errorCode).append(")").toString();
                }
                alerts[community].setAuthor(errorText);
                alerts[community].setSortIndex(community);
                alerts[community].setAttachment(commands);
                alerts[community].setPriority(32);
                alerts[community].setTimeMillis(System.currentTimeMillis());
            }
            if (alerts[community] == null) {
                // look for the newest pending item in the communities this one may show
                long newest = Long.MIN_VALUE;
                int source = 32;
                int sourceCommunity = community;
                boolean usePeek = false;
                // The scan covers only this community unless popups are allowed, in which case it
                // covers every index from 0 to communityCount - 1.
                int from = community;
                int to = community + 1;
                if (this.popupAllowed[community]) {
                    from = 0;
                    to = AppRuntime.communityCount;
                }
                if (priority != 1) {
                    // If another community's alert is current and popups are allowed, that alert
                    // is shown again and no new candidate is chosen.
                    if (this.currentAlert != null && this.currentAlert.getSortIndex() != community && this.popupAllowed[community]) {
                        deferToCurrent = true;
                    }
                    if (!deferToCurrent) {
                        Message2 queued = null;
                        if (alertQueues[community] != null && alertQueues[community].size() > 0) {
                            queued = (Message2) alertQueues[community].lastElement();
                        }
                        // The top of this community's own queue only raises the bar here; it
                        // leaves sourceCommunity and usePeek unchanged, so a win by it later pops
                        // from sourceCommunity.
                        if (queued != null && queued.getTimeMillis() > newest) {
                            source = 32;
                            newest = queued.getTimeMillis();
                        }
                        // Newest timestamp wins, and later checks need a strictly greater time.
                        // Example with popups allowed: a pending item at 100 in community 1 and a
                        // current message at 150 in community 2 give source 1 with sourceCommunity
                        // 2; a peer alert at 150 would not replace it.
                        for (; from < to; from++) {
                            if (!AppRuntime.getCommunityData(from).isBlocked()) {
                                Message2 pending;
                                if ((pending = (Message2) AppRuntime.getCommunityData(from).getPendingMessage()) != null && pending.getTimeMillis() > newest) {
                                    source = 2;
                                    newest = pending.getTimeMillis();
                                    sourceCommunity = from;
                                }
                                Message2 current;
                                if ((current = (Message2) AppRuntime.getCommunityData(from).getCurrentMessage()) != null && current.getTimeMillis() > newest) {
                                    source = 1;
                                    newest = current.getTimeMillis();
                                    sourceCommunity = from;
                                }
                                Message2 peeked;
                                if ((peeked = this.peekAlert(from)) != null && peeked.getTimeMillis() > newest) {
                                    source = 32;
                                    usePeek = true;
                                    newest = peeked.getTimeMillis();
                                    sourceCommunity = from;
                                }
                            }
                        }
                    }
                }
                if (!deferToCurrent) {
                    switch (source) {
                        case 1: {
                            Message2 current;
                            // A current message with priority 16 is not taken, so the slot stays
                            // empty and nothing is shown.
                            if ((current = (Message2) AppRuntime.getCommunityData(sourceCommunity).getCurrentMessage()) != null && current.getPriority() != 16) {
                                alerts[community] = current;
                                alerts[community].setSortIndex(sourceCommunity);
                                shownPriority = 1;
                            }
                            break;
                        }
                        case 2:
                            alerts[community] = (Message2) AppRuntime.getCommunityData(sourceCommunity).getPendingMessage();
                            alerts[community].setSortIndex(sourceCommunity);
                            shownPriority = 2;
                            break;
                        case 32:
                            // A peeked peer alert stays on its queue and leaves it later in
                            // acknowledgeAlert; otherwise the newest queue element is popped now.
                            if (usePeek) {
                                alerts[community] = this.peekAlert(sourceCommunity);
                            } else {
                                alerts[community] = popAlert(sourceCommunity);
                            }
                            if (alerts[community] != null) {
                                alerts[community].setSortIndex(sourceCommunity);
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Deferral keeps the slot untouched and displays currentAlert with its own
                    // priority.
                    shownPriority = this.currentAlert.getPriority();
                }
            }
            if (deferToCurrent && this.currentAlert != null) {
                this.displayAlert(community, shownPriority, true);
                return;
            }
            if (alerts[community] != null && alerts[community].isFresh()) {
                AppRuntime.getInstance();
                // Alerts are shown only while the community they came from reports itself visible.
                if (AppRuntime.getCommunityData(alerts[community].getSortIndex()).isVisible()) {
                    if (alerts[community].getPriority() == 2 || alerts[community].getPriority() == 1 || isPeerAlert(alerts[community])) {
                        this.currentAlert = alerts[community];
                    }
                    this.displayAlert(community, shownPriority, false);
                }
            }
            return;
        }
    }

    /**
     * Claims the community before building the screen, so displayed becomes true even when
     * canShowAlert rejects it. The layout follows the priority argument, while the final check
     * uses the alert's own priority, unless postAlertFull has already checked the alert. An
     * unknown priority keeps the placeholder title and text.
     */
    private void displayAlert(int community, int priority, boolean showCurrent) {
        this.tryClaim(community);
        String title = "Empty Title";
        String text = "Empty Text";
        Metrics commands = new Metrics(new Command2(Strings.get(community, Strings.OK), new ChatAction(community, 98)), null);
        Message2 alert;
        if (showCurrent) {
            alert = this.currentAlert;
        } else {
            alert = alerts[community];
        }
        int style = 2;
        Contact2 contact = null;
        int alertCommunity;
        // A sort index of -1 falls back to the displaying community for strings and contact
        // lookup.
        if ((alertCommunity = alert.getSortIndex()) == -1) {
            alertCommunity = community;
        }
        switch (priority) {
            case 1: {
                title = Strings.get(alertCommunity, Strings.MESSAGE_TITLE);
                style = 1;
                String sender = alert.getText();
                // An unknown sender gets a placeholder contact built from the sender name, so
                // contact is never null for priority 1 and the contact-aware screen is used.
                if ((contact = AppRuntime.getCommunityData(alertCommunity).findContact(sender)) == null) {
                    contact = new Contact2(sender, "", "domain", "group", "device", true, 1);
                }
                String body = alert.getDetail();
                // A priority-1 layout for an alert whose own priority is 16 treats the detail as a
                // numeric error code and shows its description instead of reply commands.
                if (alert.getPriority() == 16) {
                    title = sender;
                    text = ErrorCodes.describe(Integer.parseInt(body), alertCommunity);
                    style = 4;
                    break;
                }
                text = new StringBuffer().append(contact.getDisplayName()).append(" ").append(Strings.get(alertCommunity, Strings.MESSAGE_SENDER_SUFFIX)).append("\n").append(body).toString();
                commands.setRightCommand(new Command2(Strings.get(alertCommunity, Strings.CLOSE), new ChatAction(alertCommunity, 98)));
                commands.setLeftCommand(new Command2(Strings.get(alertCommunity, Strings.REPLY), new ChatAction(alertCommunity, 10, contact)));
                break;
            }
            case 2: {
                title = Strings.get(alertCommunity, Strings.REQUEST_TITLE);
                text = new StringBuffer().append(alert.getText()).append(Strings.get(alertCommunity, Strings.REQUEST_TEXT_SUFFIX)).toString();
                String sender = alert.getText();
                commands.setLeftCommand(new Command2(Strings.get(alertCommunity, Strings.REQUEST_ACTION), new MenuCommand(28, sender, alertCommunity)));
                commands.setRightCommand(new Command2(Strings.get(alertCommunity, Strings.CLOSE), new ChatAction(alertCommunity, 98)));
                style = 3;
                break;
            }
            case 8:
            case 128:
                title = alert.getText();
                text = alert.getDetail();
                commands = (Metrics) alert.getAttachment();
                // Both kinds use the alert's own attachment as commands; only the style differs, 6
                // for 128 and 5 for 8.
                if (priority == 128) {
                    style = 6;
                    break;
                }
                style = 5;
                break;
            case 16: {
                title = alert.getText();
                text = alert.getDetail();
                Conversation conversation = AppRuntime.getCommunityData(community).findConversation(title);
                // When a conversation titled like the alert exists, the detail is parsed as a
                // numeric error code and described, and the attached commands give way to a plain
                // OK.
                if (conversation != null) {
                    int code = Integer.parseInt(text);
                    text = ErrorCodes.describe(code, alertCommunity);
                    commands = new Metrics(new Command2(Strings.get(community, Strings.OK), new ChatAction(community, 98)), null);
                } else {
                    commands = (Metrics) alert.getAttachment();
                }
                style = 4;
                break;
            }
            case 32:
                title = alert.getText();
                text = alert.getDetail();
                commands = (Metrics) alert.getAttachment();
                style = 2;
                break;
            default:
                break;
        }
        AlertScreen screen;
        if (contact != null) {
            screen = new AlertScreen(alertCommunity, title, text, style, contact, commands);
        } else {
            screen = new AlertScreen(alertCommunity, title, text, style, commands);
        }
        // postAlertFull has already checked its alert with the requested kind and force; any other
        // alert is checked against its own priority.
        if (preApproved || canShowAlert(alert, alert.getPriority(), false)) {
            AppController.getInstance().showAlertScreen(screen);
        }
    }

    public final void postAlert(int community, int kind, boolean show, Hashtable hashtable) {
        this.postAlertFull(community, kind, show, hashtable, false);
    }

    public final void postAlertDefault(int community, int kind, Hashtable hashtable) {
        this.postAlertFull(community, kind, true, hashtable, false);
    }

    /**
     * Builds or fetches an alert of the given kind for a community and optionally shows it now.
     * force lets canShowAlert ignore the source community's visibility.
     */
    public final void postAlertFull(int community, int kind, boolean show, Hashtable hashtable, boolean force) {
        Metrics defaultCommands = new Metrics(new Command2(Strings.get(community, Strings.OK), new ChatAction(community, 98)), null);
        String text = null;
        String title = null;
        Metrics commands = null;
        int currentCommunity = AppRuntime.getCurrentCommunity();
        // Kinds 8, 16 and 128 always go through; any other kind needs both the current and target
        // communities unclaimed. When blocked, only kind 32 is queued and every other kind is
        // dropped.
        if (!this.displayed[currentCommunity] && !this.displayed[community] || kind == 8 || kind == 16 || kind == 128) {
            // A priority-32 alert about to be replaced is pushed onto the queue unless it is
            // already there, so showAlert can pop it later.
            if (alerts[community] != null && alerts[community].getPriority() == 32 && (alertQueues[community] == null || !alertQueues[community].contains(alerts[community]))) {
                enqueueAlert(community, alerts[community]);
            }
            alerts[community] = null;
            if (hashtable != null) {
                text = (String) hashtable.get("text");
                title = (String) hashtable.get("title");
                commands = (Metrics) hashtable.get("cmdLine");
            }
            switch (kind) {
                case 1:
                    // Kinds 1 and 2 take the community's current or pending message only when its
                    // state allows it; otherwise the slot stays empty and nothing is shown.
                    if (AppRuntime.getCommunityState(community).isAllowed()) {
                        alerts[community] = (Message2) AppRuntime.getCommunityData(community).getCurrentMessage();
                    }
                    break;
                case 2:
                    if (AppRuntime.getCommunityState(community).isAllowed()) {
                        alerts[community] = (Message2) AppRuntime.getCommunityData(community).getPendingMessage();
                    }
                    break;
                case 8: {
                    String alertTitle = title != null ? title : "Error";
                    String alertText = text != null ? text : "ERROR";
                    Metrics alertCommands = commands != null ? commands : defaultCommands;
                    alerts[community] = new Message2();
                    alerts[community].setText(alertTitle);
                    alerts[community].setAuthor(alertText);
                    alerts[community].setAttachment(alertCommands);
                    alerts[community].setPriority(8);
                    break;
                }
                case 16: {
                    String alertTitle = title != null ? title : "Error";
                    String alertText = text != null ? text : "ERROR";
                    if (commands != null) {
                        Command2 leftCommand = null;
                        Command2 rightCommand = null;
                        if (commands.getLeftCommand() != null) {
                            // Each supplied command keeps its label and payload but is rebuilt
                            // around a close action for this community.
                            leftCommand = new Command2(commands.getLeftCommand().getLabel(), new ChatAction(community, 98, commands.getLeftCommand().getPayload()));
                        }
                        if (commands.getRightCommand() != null) {
                            rightCommand = new Command2(commands.getRightCommand().getLabel(), new ChatAction(community, 98, commands.getRightCommand().getPayload()));
                        }
                        commands = new Metrics(leftCommand, rightCommand);
                    }
                    Metrics alertCommands = commands != null ? commands : defaultCommands;
                    alerts[community] = new Message2();
                    alerts[community].setText(alertTitle);
                    alerts[community].setAuthor(alertText);
                    alerts[community].setAttachment(alertCommands);
                    alerts[community].setPriority(16);
                    break;
                }
                case 32:
                // Kind 128 is stored with priority 32, yet displayed with the 128 layout because
                // displayAlert receives kind, not the stored priority.
                case 128: {
                    String alertTitle = title != null ? title : "Error";
                    String alertText = text != null ? text : "ERROR";
                    Metrics alertCommands = commands != null ? commands : defaultCommands;
                    alerts[community] = new Message2();
                    alerts[community].setText(alertTitle);
                    alerts[community].setAuthor(alertText);
                    alerts[community].setAttachment(alertCommands);
                    alerts[community].setPriority(32);
                    alerts[community].setSortIndex(community);
                    // Peer alerts also go onto the queue at once, so acknowledgeAlert can remove
                    // them by identity.
                    if (isPeerAlert(alerts[community])) {
                        enqueueAlert(community, alerts[community]);
                    }
                    break;
                }
                default:
                    break;
            }
            if (alerts[community] != null) {
                // The sort index is forced to the target community for every kind, including
                // messages fetched for kinds 1 and 2.
                alerts[community].setSortIndex(community);
                alerts[community].setTimeMillis(System.currentTimeMillis());
                if (show && canShowAlert(alerts[community], kind, force)) {
                    if (alerts[community].getPriority() == 2 || alerts[community].getPriority() == 1 || isPeerAlert(alerts[community])) {
                        this.currentAlert = alerts[community];
                    }
                    // preApproved makes displayAlert skip its own check, because this alert
                    // already passed with kind and force; finally resets it even when displayAlert
                    // throws.
                    preApproved = true;
                    try {
                        displayAlert(community, kind, false);
                    } finally {
                        preApproved = false;
                    }
                    return;
                }
            }
        } else if (kind == 32) {
            if (hashtable != null) {
                text = (String) hashtable.get("text");
                title = (String) hashtable.get("title");
                commands = (Metrics) hashtable.get("cmdLine");
            }
            // A blocked kind-32 post becomes a timestamped queued alert that showAlert can pick up
            // later.
            Message2 queued = new Message2();
            String alertTitle = title != null ? title : "Error";
            String alertText = text != null ? text : "ERROR";
            Metrics alertCommands = commands != null ? commands : defaultCommands;
            queued.setText(alertTitle);
            queued.setAuthor(alertText);
            queued.setAttachment(alertCommands);
            queued.setPriority(32);
            queued.setTimeMillis(System.currentTimeMillis());
            queued.setSortIndex(community);
            enqueueAlert(community, queued);
        }
    }

    /**
     * Visibility of the alert's source community is required unless kind is 8, 16 or 128 or force
     * is set. The alert is then shown in its own community, or elsewhere only if popups are
     * allowed there and the kind is 1 or 2 or the alert is a peer alert. Example: a non-peer
     * kind-32 alert from community 1 while community 0 is current gives false.
     */
    private boolean canShowAlert(Message2 msg, int kind, boolean force) {
        AppRuntime.getInstance();
        int currentCommunity = AppRuntime.getCurrentCommunity();
        AppRuntime.getInstance();
        if (AppRuntime.getCommunityData(msg.getSortIndex()).isVisible() || kind == 16 || kind == 128 || kind == 8 || force) {
            if (currentCommunity == msg.getSortIndex()) {
                return true;
            }
            if (this.popupAllowed[currentCommunity] && (kind == 1 || kind == 2 || isPeerAlert(msg))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A peer alert is a priority-32 alert whose title equals the localized peer-alert title of its
     * sort-index community; null gives false.
     */
    private static boolean isPeerAlert(Message2 msg) {
        if (msg != null) {
            if (msg.getPriority() == 32 && Strings.get(msg.getSortIndex(), Strings.PEER_ALERT_TITLE).equals(msg.getText())) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void enqueueAlert(int community, Message2 msg) {
        if (alertQueues[community] == null) {
            alertQueues[community] = new Vector();
        }
        // Inserting at size appends, so the newest alert becomes the last element.
        alertQueues[community].insertElementAt(msg, alertQueues[community].size());
    }

    private static Message2 popAlert(int community) {
        Message2 msg = null;
        if (alertQueues[community] != null && alertQueues[community].size() > 0 && (msg = (Message2) alertQueues[community].lastElement()) != null) {
            alertQueues[community].removeElementAt(alertQueues[community].size() - 1);
        }
        return msg;
    }

    /**
     * Returns the queue top only when it is a peer alert, and leaves it on the queue; otherwise
     * null.
     */
    private Message2 peekAlert(int community) {
        Message2 msg = null;
        if (alertQueues[community] != null && alertQueues[community].size() > 0 && !isPeerAlert(msg = (Message2) alertQueues[community].lastElement())) {
            msg = null;
        }
        return msg;
    }

    /**
     * Runs ActionTask 3, releases currentAlert if it matches, records the alert with its
     * community, then frees the slot and returns home.
     */
    public final void acknowledgeAlert(int relatedAccount) {
        Action.runAction(new ActionTask(3));
        // currentAlert is released when this slot is empty or holds that very alert.
        if (alerts[relatedAccount] == null && this.currentAlert != null || alerts[relatedAccount] != null && alerts[relatedAccount].equals(this.currentAlert)) {
            this.currentAlert = null;
        }
        // A peer alert leaves its queue by identity: one shown from its own queue top was
        // already popped when it was selected.
        if (isPeerAlert(alerts[relatedAccount]) && alertQueues[alerts[relatedAccount].getSortIndex()] != null) {
            alertQueues[alerts[relatedAccount].getSortIndex()].removeElement(alerts[relatedAccount]);
        }
        // Non-peer priority-32 alerts and priority-16 alerts are simply discarded, so nothing is
        // recorded for them below.
        if (alerts[relatedAccount] != null && (alerts[relatedAccount].getPriority() == 32 && !isPeerAlert(alerts[relatedAccount]) || alerts[relatedAccount].getPriority() == 16)) {
            this.displayed[relatedAccount] = false;
            alerts[relatedAccount] = null;
        }
        if (alerts[relatedAccount] != null) {
            // A priority-1 alert marks its source community's data as updated by text; any other
            // remaining alert is recorded in this account's data with its unique id.
            if (alerts[relatedAccount].getPriority() == 1) {
                AppRuntime.getCommunityData(alerts[relatedAccount].getSortIndex()).markUpdated(alerts[relatedAccount].getText());
            } else {
                AppRuntime.getCommunityData(relatedAccount).recordAlert(alerts[relatedAccount].getText(), alerts[relatedAccount].getUniqueId());
            }
        }
        // Frees the slot and immediately selects the next alert before the home screen is
        // restored.
        this.clearAlert(relatedAccount);
        AppRuntime.getInstance().returnToHome();
    }

    public final boolean isAlertActive(int community) {
        return this.displayed[community];
    }

    /**
     * Empties the community's queue and slot; currentAlert is reset even if it belongs to another
     * community.
     */
    public final void clearQueue(int community) {
        if (alertQueues != null && alertQueues[community] != null) {
            alertQueues[community].removeAllElements();
        }
        alerts[community] = null;
        this.currentAlert = null;
    }

    static {
        // Both arrays are sized by communityCount, so valid community indexes run from 0 to
        // communityCount - 1; -1 is treated as "none" only by tryClaim, clearAlert and
        // removeAlert.
        AppRuntime.getInstance();
        alerts = new Message2[AppRuntime.communityCount];
        alertQueues = new Vector[AppRuntime.communityCount];
    }
}
