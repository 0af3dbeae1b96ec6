/*
 * Builds protocol requests for one community as Transaction objects, passes each to the
 * ProtocolHandler together with a request code and its parameters, and sends the result; decoded
 * replies come back through handleResponse, which switches on each record's code. A successful
 * login reply leads to setPostLoginData, whose client-settings reply leads to applyServerSettings.
 * That step stores the negotiated MT value in transactionCount, which later request methods use to
 * decide when a batch is full and must be sent. Session id, token, TCP endpoint and counters are
 * fields shared by all methods, persisted through readFrom and writeTo in one fixed order. The
 * state byte is 2 while active, 0 once marked inactive and 1 after resetSession.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import ui.Main;

/**
 * Assembles and dispatches protocol requests, tracks session state and channel
 * lifecycle, and forwards responses to the listener.
 *
 * <p>
 * Callers invoke the request methods, which build a {@link Message2}, hand it
 * to the {@link ProtocolHandler} and send it. Responses come back through
 * {@link #handleResponse(Message2)}, which sends follow-up requests and
 * forwards the response to the {@link MessageProcessor}.
 *
 * <p>
 * Session id, token, TCP endpoint and transaction settings are persisted
 * through {@link RmsManager} via the {@link Storable} interface.
 */
public final class TransactionManager implements Storable {

    /**
     * Session id copied into every request by createRequest. The empty string means no session:
     * resetSession posts a logout only when this is non-empty.
     */
    private String sessionId;
    /**
     * TCP push endpoint host taken from the TA entry of the client-settings reply. Channels are
     * opened only when it is non-empty.
     */
    private String tcpAddress;
    /**
     * Token from the last successful login. login sends it in place of the password only when the
     * same user and password log in again.
     */
    private String savedToken;
    /**
     * User key and password of the last successful login, compared by login before the saved token
     * is reused. clearSession(true) wipes them, which makes the next login send the plain
     * password.
     */
    private String previousUserKey;
    private String previousSecret;
    /**
     * TCP push port from the TP entry. It stays -1 when TP is missing or does not parse as an int.
     */
    private int tcpPort = -1;
    private int communityId;
    /**
     * Encodes every request. It must be set through setRequestSender before any request method
     * runs, because they all dereference it.
     */
    private ProtocolHandler requestSender;
    private MessageProcessor listener;
    /**
     * MT value: the number of requests one transaction may carry. It starts at 1, and with 1 every
     * batching loop sends after each request. login and sendBillingLogin reset it to 1, and
     * applyServerSettings raises it.
     */
    private int transactionCount = 1;
    /**
     * True only after applyServerSettings parsed an MT value above 1. login, sendBillingLogin and
     * clearSession reset it to false.
     */
    private boolean hasMultipleTrans;
    /**
     * 2 means active (isActive), 0 means marked inactive, and 1 is set by resetSession. Only 2
     * counts as active.
     */
    private byte state;
    /**
     * User key and password of the current login attempt. The code-33 reply path replays them
     * through login when the session is not active.
     */
    private String userKey;
    private String userPassword;
    /**
     * Remembered so that a re-login from the code-33 reply path makes the same token choice as the
     * original call.
     */
    private boolean tokenRequested;
    /**
     * Presence status key given to login. applyServerSettings uses it to look up the OS, UA and ST
     * values of the first presence update. It is persisted and reset to 1 by clearSession.
     */
    private int pendingRequestId = 1;
    /**
     * Set to the inverse of login's syncContacts argument and forwarded as the last flag of
     * contact-removal requests. When it is false, list fetches also send a request 41 if calling
     * or SMS to contacts is enabled.
     */
    private boolean contactSyncEnabled;
    /**
     * Screen names of lists already fetched by sendContactFetch. It is replaced with an empty
     * Vector on login and on resetSession.
     */
    private Vector addedContacts;
    /**
     * Read from the getPresenceOnBackFromHide community setting at the start of each
     * sendContactStatus call. It selects between a full presence fetch and a plain CIR poll.
     */
    private boolean presenceOnBackFromHide;

    private String skipSegments(String str, int count) {
        int idx;
        if (count <= 0 || (idx = str.indexOf("@@@")) == -1) {
            return str;
        }
        return skipSegments(str.substring(idx + 3), count - 1);
    }

    private String extractUserPart(String str) {
        int hash = str.indexOf('#');
        return skipSegments(str.substring(0, hash), 2);
    }

    /**
     * Creates a manager bound to the given community.
     *
     * @param communityId community the manager operates against.
     */
    public TransactionManager(int communityId) {
        // String fields start as "" rather than null because writeTo passes them to
        // DataOutputStream.writeUTF, which throws NullPointerException on null.
        this.communityId = communityId;
        this.sessionId = "";
        this.tcpAddress = "";
        this.savedToken = "";
        this.previousUserKey = "";
        this.previousSecret = "";
        this.contactSyncEnabled = false;
        this.addedContacts = new Vector();
    }

    /**
     * Wires the outbound request handler and registers this manager with it.
     */
    public final void setRequestSender(ProtocolHandler handler) {
        this.requestSender = handler;
        // The handler learns which manager serves this community id, which presumably lets it
        // route replies back to handleResponse.
        this.requestSender.registerManager(this, this.communityId);
    }

    /**
     * Wires the queue that receives processed responses.
     */
    public final void setListener(MessageProcessor listener) {
        this.listener = listener;
    }

    /**
     * Closes the channel and stops the poller, optionally also the notifier.
     *
     * @param stopServices when true, the notifier is refreshed and disabled too
     */
    public final void disconnect(boolean stopServices) {
        // Both calls go through the ChannelRegistry singleton keyed by community id, so only this
        // community's TCP channel and poller stop. The notifier is touched only when stopServices
        // is true.
        ChannelRegistry.getInstance().closeChannel(this.communityId);
        ChannelRegistry.getInstance().stopPoller(this.communityId);
        if (stopServices) {
            ChannelRegistry.getInstance().refreshNotifier(this.communityId);
            ChannelRegistry.getInstance().setNotifierEnabled(false);
        }
    }

    private Transaction createRequest() {
        // The capacity is fixed at creation from the current transactionCount. A message built
        // before applyServerSettings raises the count keeps the old capacity.
        Transaction msg = new Transaction(this.transactionCount);
        msg.setCommunityId(this.communityId);
        msg.setUrl(ConfigManager.getInstance().getCommunityString(this.communityId, "postLoginURL", ""));
        msg.setTimestamp(System.currentTimeMillis());
        // Every request starts as ASYNC to postLoginURL with the current session id. Callers
        // switch the type to SYNC or CIR where the request needs it.
        msg.setType("ASYNC");
        msg.setSessionId(this.sessionId);
        return msg;
    }

    private String[] findPresenceEntry(int presenceType) {
        // Each pattern is a String array whose element 0 is the status key. Callers read elements
        // 1, 2 and 3 as OS, UA and ST. For example, presenceType 3 matches the first pattern whose
        // element 0 is "3", and null is returned when none matches.
        Object[] patterns = ConfigManager.getInstance().getStatusPatterns(this.communityId);
        String[] match = null;
        String key = String.valueOf(presenceType);
        for (int i = 0; i < patterns.length; i++) {
            String[] pattern = (String[]) patterns[i];
            if (key.equals(pattern[0])) {
                // A copy: sendPresenceStatus fills in its text field.
                match = new String[pattern.length];
                System.arraycopy(pattern, 0, match, 0, pattern.length);
                break;
            }
        }
        return match;
    }

    /**
     * Requests presence of the own user and of the given contacts, or only opens the
     * connection when presence is fetched on return from hide.
     *
     * @param statusFilters contacts whose presence is requested
     */
    public final void sendContactStatus(String[] statusFilters) {
        // With the flag false, presence of the own user and of every contact is requested in
        // batches. With it true, only a CIR poll is sent.
        this.presenceOnBackFromHide = ConfigManager.getInstance().getCommunityBoolean(this.communityId, "getPresenceOnBackFromHide", true);
        if (!this.presenceOnBackFromHide) {
            Transaction batch = createRequest();
            int id = Transaction.nextId();
            // Every request in this method reserves a slot under the same id, so the whole
            // presence fetch is tracked as one request.
            batch.reserveSlot(id);

            // The same attribute list is used for the own user and for each contact, passed
            // through params[1].
            String[] fields = {"AI", "OS", "UA", "ST", "CF"};
            Object[] args = new Object[] {new String[] {this.userKey}, fields};
            this.requestSender.handleRequest(16, args, batch, false);

            // With MT 1 the own-presence request must leave alone, so it is sent and a new batch
            // is started before the contact loop.
            if (this.transactionCount <= 1) {
                ProtocolHandler.send(batch, true);
                batch = createRequest();
            }

            // Each contact adds one request, and the batch is sent once getCount reaches
            // transactionCount. For example, with MT 3 and four contacts, the own request and two
            // contacts fill the first batch, and the last two contacts go in the next.
            for (int i = 0; i < statusFilters.length; i++) {
                batch.reserveSlot(id);
                Object[] params = new Object[3];
                params[0] = null;
                params[1] = fields;
                params[2] = new String[] {statusFilters[i]};
                this.requestSender.handleRequest(16, params, batch, true);

                if (this.transactionCount <= batch.getCount()) {
                    ProtocolHandler.send(batch, true);
                    batch = createRequest();
                } else if (i == statusFilters.length - 1 && ConfigManager.getInstance().getBoolean("rmsSaveBlockedList", true)) {
                    ProtocolHandler.send(batch, true);
                }
            }

            // Appends a request 15 with the TRUE value and a false slot flag to the same batch and
            // sends it, so it travels with the last contacts.
            if (!ConfigManager.getInstance().getBoolean("rmsSaveBlockedList", true)) {
                int slot = batch.reserveSlot(id);
                batch.setParams(new Object[] {new Boolean(false)}, slot);
                Object[] params = new Object[] {Main.TRUE_VALUE};
                this.requestSender.handleRequest(15, params, batch, true);
                ProtocolHandler.send(batch, true);
            } else if (statusFilters.length == 0 && batch.getCount() > 0) {
                ProtocolHandler.send(batch, true);
            }
            return;
        }

        // Return-from-hide path: no presence requests are sent, only a CIR open-connection poll
        // with a fresh id.
        Transaction msg = createRequest();
        // A poll: what it brings is handled as the poller's replies are (sendCirRequest).
        msg.setType("CIR");
        msg.reserveSlot(Transaction.nextId());
        this.requestSender.handleRequest(17, null, msg, false);
        ProtocolHandler.send(msg, false);
    }

    /**
     * Builds and sends the SYNC login request.
     *
     * @param username        account identifier
     * @param password        account password
     * @param requestId       presence status applied after login
     * @param requestToken    whether a session token may be requested or used
     * @param syncContacts    whether contact lists are persisted
     * @param contactLists    contact lists
     * @return id of the login message
     */
    public final int login(String username, String password, int requestId,
    boolean requestToken, boolean syncContacts, Vector contactLists) {
        // Resets the batching state so the login and the early post-login requests are built for a
        // single-request transaction until the server's MT value is known.
        hasMultipleTrans = false;
        transactionCount = 1;
        pendingRequestId = requestId;
        // contactSyncEnabled becomes the inverse of syncContacts: true when contact lists are not
        // persisted.
        if (syncContacts) {
            contactSyncEnabled = false;
        } else {
            contactSyncEnabled = true;
        }
        // Starts a new list of fetched screen names for this login.
        addedContacts = new Vector();

        Object[] loginParams = new Object[7];
        Transaction msg = new Transaction();
        msg.setCommunityId(this.communityId);
        int slot = msg.reserveSlot(Transaction.nextId());

        // A user name of just "wv:" is treated as empty.
        String normalizedUser = username.equals("wv:") ? "" : username;
        userKey = normalizedUser;
        userPassword = password;
        tokenRequested = requestToken;

        loginParams[0] = normalizedUser;
        loginParams[1] = password;

        // A new token is requested only when the community's requestToken setting and the
        // requestToken argument are both true.
        boolean shouldRequestToken = ConfigManager.getInstance().getCommunityBoolean(communityId, "requestToken", false);
        if (!requestToken) {
            shouldRequestToken = false;
        }

        boolean useToken = false;
        // The saved token replaces the password only when a token would be requested, a non-empty
        // token exists, the user key matches the last login under the community's name comparison
        // and the password is identical. The request then carries the token and asks for no new
        // one.
        if (shouldRequestToken && savedToken != null && !savedToken.equals("") && TextUtil.namesEqual(previousUserKey, userKey, communityId) && previousSecret.equals(password)) {
            useToken = true;
            loginParams[1] = savedToken;
            shouldRequestToken = false;
        }

        // Slots 2 and 3 tell the handler whether slot 1 holds a token and whether a token should
        // be issued.
        loginParams[2] = new Boolean(useToken);
        loginParams[3] = new Boolean(shouldRequestToken);
        loginParams[4] = ConfigManager.getInstance().getCommunityString(communityId, "billingURL", "");
        loginParams[5] = this.sessionId;
        loginParams[6] = ConfigManager.getInstance().getString("clientVersion", "notFound");

        // These values are stored with the reserved slot rather than encoded. They are the token
        // used, user key, persist-contacts flag, contact lists and requested status.
        Object[] params = new Object[5];

        String tokenParam = useToken ? savedToken : null;
        msg.setUrl(ConfigManager.getInstance().getCommunityString(communityId, "loginURL", ""));
        msg.setType("SYNC");

        boolean persistContacts = ConfigManager.getInstance().getCommunityBoolean(communityId, "persistContactLists", true);
        // Contact lists are persisted only when the community allows it and the caller asked for
        // it.
        boolean syncContactsFlag = persistContacts && syncContacts;

        params[0] = tokenParam;
        params[1] = userKey;
        params[2] = new Boolean(syncContactsFlag);
        params[3] = contactLists;
        params[4] = new Integer(requestId);

        msg.setParams(params, slot);
        // Encoded as request code 1 with hasMultipleTrans, which is false at this point.
        requestSender.handleRequest(1, loginParams, msg, hasMultipleTrans);
        ProtocolHandler.send(msg, false);
        return msg.getId();
    }

    /**
     * Sends a billing login against the general billing URL.
     */
    public final int requestBilling(String username) {
        // A fresh id and force=true send the billing login to the general billing URL with no
        // balance flag.
        int requestId = Transaction.nextId();
        return sendBillingLogin(username, requestId, true, false);
    }

    /**
     * Shared by requestBilling and the reply paths for codes 7 and 10, which reuse the id of the
     * reply that triggered them. force selects generalBillingURL and leaves billingParams[1] null;
     * otherwise the community billingURL is used and showBalance is stored.
     */
    private int sendBillingLogin(String username, int requestId, boolean force, boolean showBalance) {
        hasMultipleTrans = false;
        transactionCount = 1;
        // The same seven-slot layout as login, with a fixed literal in the password slot and both
        // token flags false.
        Object[] loginParams = new Object[7];
        Transaction msg = new Transaction();
        msg.setCommunityId(this.communityId);
        msg.reserveSlot(requestId);

        String normalizedUser = username.equals("wv:") ? "" : username;
        userKey = normalizedUser;

        loginParams[0] = normalizedUser;
        loginParams[1] = "showMeTheMoney";
        loginParams[2] = new Boolean(false);
        loginParams[3] = new Boolean(false);

        String billingUrl = force
        ? ConfigManager.getInstance().getString("generalBillingURL", "ErrorNoGeneralBillingURL")
        : ConfigManager.getInstance().getCommunityString(this.communityId, "billingURL", "ErrorNoBillingURL");

        loginParams[4] = billingUrl;
        loginParams[5] = this.sessionId;
        loginParams[6] = ConfigManager.getInstance().getString("clientVersion", "");

        msg.setUrl(billingUrl);
        msg.setType("SYNC");

        Object[] billingParams = new Object[2];
        billingParams[0] = new Boolean(true);
        billingParams[1] = null;
        if (!force) {
            billingParams[1] = new Boolean(showBalance);
        }
        // The billing values are stored under index 0 rather than under the slot returned by
        // reserveSlot.
        msg.setParams(billingParams, 0);

        // Encoded as request code 23, using the batching state just reset to a single request.
        requestSender.handleRequest(23, loginParams, msg, hasMultipleTrans);
        ProtocolHandler.send(msg, false);
        return msg.getId();
    }

    /**
     * Dispatches a decoded SYNC or CIR response: updates session state, sends
     * follow-up requests and forwards the response to the listener unless suppressed.
     */
    public final void handleResponse(Transaction response) {
        // Cleared only by the code-14 branch while the session is inactive. When cleared, the
        // response is not passed to the listener.
        boolean enqueue = true;
        // A response flagged dirty is also handled by the CIR block below, even when its type is
        // SYNC.
        boolean cirResponse = response.dirty;

        if ("SYNC".equals(response.getType())) {
            // Each record is a Vector whose element 0 is an Integer code. Null records are
            // skipped, and the code name is echoed to the screen before dispatch.
            for (int i = 0; i < response.getCount(); i++) {
                Vector values = null;
                if ((values = response.getRecord(i)) == null) {
                    continue;
                }
                int code = ((Integer) response.getRecord(i).elementAt(0)).intValue();
                MainCanvas.getInstance().showWrappedText("<- " + Transaction.codeName(code));
                switch (code) {
                    case 0: {
                        // Login succeeded: the first six values go into a copy of the response
                        // under index 0. That copy drives setPostLoginData, while the original
                        // continues to the listener.
                        if (!response.isError(i)) {
                            Vector loginData = new Vector();
                            loginData.addElement(values.elementAt(0));
                            loginData.addElement(values.elementAt(1));
                            loginData.addElement(values.elementAt(2));
                            loginData.addElement(values.elementAt(3));
                            loginData.addElement(values.elementAt(4));
                            loginData.addElement(values.elementAt(5));
                            Transaction copy = new Transaction();
                            copy.copyFrom(response);
                            // Under setUserKeyFromSessionId, element 3 of the record the listener
                            // receives is replaced with the user part decoded from the session id,
                            // matching the userKey that setPostLoginData derives.
                            if (ConfigManager.getInstance().getCommunityBoolean(this.communityId, "setUserKeyFromSessionId", false)) {
                                String session = (String) values.elementAt(1);
                                values.setElementAt(extractUserPart(ProtocolHandler.decodeSessionId(session)), 3);
                                response.setParams(values, i);
                            }
                            copy.setParams(loginData, 0);
                            // The session is marked active before setPostLoginData sends the
                            // follow-up requests.
                            setActive(true);
                            copy.setText("");
                            setPostLoginData(copy, i);
                            break;
                        }
                        // Login failed: the session id carried in record 0 is adopted, so
                        // resetSession can post a logout for it and then clear it.
                        sessionId = (String) response.getRecord(0).elementAt(1);
                        requestSender.setSessionKey(communityId, sessionId);
                        resetSession(false, false, false);
                        break;
                    }
                    case 1: {
                        // Client settings were accepted: channels are opened and the record is
                        // rewritten so the listener sees code 49.
                        if (!response.isError(i)) {
                            new StringBuffer().append("&&&& setPostRmsLoginData to community").append(this.communityId)
                                    .toString();
                            ChannelRegistry registry = ChannelRegistry.getInstance();
                            // The registry's channel id is set to the negotiated transaction
                            // count. KeepAlive defaults to 180000.
                            registry.setChannelId(this.transactionCount);
                            ChannelRegistry.setInterval((long) ConfigManager.getInstance().getInt("KeepAlive", 180000));
                            // The TCP push channel is opened only when cirTCPEnabled allows it and
                            // a TA address was received.
                            if (ConfigManager.getInstance().getCommunityBoolean(this.communityId, "cirTCPEnabled", true) && this.tcpAddress != null && this.tcpAddress.length() > 0) {
                                registry.openChannel(this.tcpAddress, this.tcpPort, this.communityId, this.sessionId);
                            }
                            if (ConfigManager.getInstance().getBoolean("cirSMSEnabled", false)) {
                                registry.startNotifier(this.communityId, this.requestSender.getNameFor(this.communityId));
                            }
                            if (ConfigManager.getInstance().getCommunityBoolean(this.communityId, "HTTPPollingEnabled", true)) {
                                registry.startPoller(this.communityId);
                            }
                            registry.setActive(this.communityId, true);
                            Vector vWV1 = response.getResponseVector();
                            // Element 2 of the response vector is reused as the session id of the
                            // replacement record below.
                            String sId = (String) vWV1.elementAt(2);
                            // Replace the first record with a rebind-session record for the same session id
                            Vector rebind = new Vector();
                            rebind.addElement(new Integer(49));
                            rebind.addElement(sId);
                            response.setParams(rebind, 0);
                            break;
                        }
                        // On failure the handler is given the current session id before
                        // resetSession posts the logout and clears it.
                        requestSender.setSessionKey(communityId, sessionId);
                        resetSession(false, false, false);
                        break;
                    }
                    case 4:
                        // Elements 1 and 2 are passed as tag and status, and the subscribe flag is
                        // false.
                        sendTagUpdate((String) values.elementAt(1), (String) values.elementAt(2), false);
                        break;
                    case 7:
                        if (!response.isError(i)) {
                            // Sends a billing login to the community billing URL, reusing this
                            // reply's id, when such a URL is configured and billingLoginEnabled
                            // allows it.
                            int id = response.getId();
                            String user = (String) values.elementAt(1);
                            if (ConfigManager.getInstance().getCommunityString(this.communityId, "billingURL", "").length() > 0
                                    && ConfigManager.getInstance().getCommunityBoolean(this.communityId, "billingLoginEnabled", true)) {
                                sendBillingLogin(user, id, false, false);
                            }
                        }
                        break;
                    case 9:
                        if (!response.isError(i)) {
                            try {
                                // The session is cleared including token and saved credentials,
                                // and the result is saved to storage. Exceptions thrown in this
                                // block are swallowed, so the registry below is always marked
                                // inactive for a success record.
                                clearSession(true);
                                Vector responseVector = response.getResponseVector();
                                Vector checked = responseVector;
                                String[] last = (String[]) responseVector.elementAt(responseVector.size() - 1);
                                if (checked != null && last[0].equals("REBINDSESSION")) {
                                    new Vector().addElement(new Integer(50));
                                }
                            } catch (Exception e) {}
                            ChannelRegistry.getInstance().setActive(this.communityId, false);
                        }
                        break;
                    case 10: {
                        String errorCode = (String) values.elementAt(1);
                        // Only error code "902" triggers a billing login, with showBalance true
                        // and the stored userKey, when billingIMEnabled allows it and a community
                        // billing URL exists.
                        if (errorCode.equals("902")) {
                            int id = response.getId();
                            String user = userKey;
                            boolean billingIMEnabled = ConfigManager.getInstance().getCommunityBoolean(this.communityId, "billingIMEnabled", true);
                            if (billingIMEnabled && ConfigManager.getInstance().getCommunityString(this.communityId, "billingURL", "").length() > 0) {
                                sendBillingLogin(user, id, false, true);
                            }
                        }
                        break;
                    }
                    case 11: {
                        if (!response.isError(i)) {
                            // contactVisibilityInfo works on a copy, and the original's text is
                            // cleared before it goes to the listener.
                            Transaction copy = new Transaction();
                            copy.copyFrom(response);
                            response.setText("");
                            contactVisibilityInfo(copy, i);
                            break;
                        }
                        resetSession(false, false, false);
                        break;
                    }
                    case 14:
                        // Code-14 replies are dropped while the session is not active. Otherwise
                        // they are queued like any other reply.
                        if (!isActive()) {
                            enqueue = false;
                        }
                        break;
                    case 15: {
                        // Elements 1 to 3 are the user name, request id and the key whose details
                        // are requested, and update=true asks for the contact to be updated with
                        // the result.
                        String username = (String) values.elementAt(1);
                        String reqId = (String) values.elementAt(2);
                        String persExt = (String) values.elementAt(3);
                        sendContactDetails(new String[] {persExt}, false, response.getRecordId(i), "", true, username, reqId);
                        break;
                    }
                    case 17: {
                        if (!response.isError(i)) {
                            String listId;
                            // Lists whose id contains the private-list or block-list marker are
                            // not fetched.
                            if ((listId = (String) values.elementAt(1)).indexOf("~pep1.0_privatelist") == -1
                                    && listId.indexOf("~pep1.0_blocklist") == -1) {
                                String[] entries = (String[]) values.elementAt(3);
                                // The last argument is true when the list's entry array holds at
                                // least one pair (length 2 or more).
                                sendContactFetch(response, i, entries.length / 2 > 0);
                                // With contact sync off (contactSyncEnabled false), a request 41
                                // for the whole list follows, but only if calling or SMS to
                                // contacts is enabled.
                                if (!contactSyncEnabled) {
                                    boolean callEnabled = ConfigManager.getInstance().getCommunityBoolean(this.communityId, "enableCallContact", false);
                                    boolean smsEnabled = ConfigManager.getInstance().getCommunityBoolean(this.communityId, "enableSendSMSToContact", false);
                                    if (!callEnabled && !smsEnabled) {
                                        break;
                                    }
                                    int id = Transaction.nextId();
                                    Transaction msg = createRequest();
                                    int slot = msg.reserveSlot(id);
                                    Object[] params = new Object[3];
                                    params[0] = null;
                                    params[1] = listId;
                                    params[2] = new Boolean(true);
                                    msg.setParams(listId, slot);
                                    requestSender.handleRequest(41, params, msg, true);
                                    ProtocolHandler.send(msg, true);
                                }
                            }
                            break;
                        }
                        // On a failed list reply the session is reset.
                        resetSession(false, false, false);
                        break;
                    }
                    case 20: {
                        String user = (String) values.elementAt(1);
                        Hashtable attributes;
                        if ((attributes = (Hashtable) values.elementAt(2)) != null) {
                            attributes.size();
                        }
                        // The details request covers this single user with the template id from
                        // element 4, without detailed presence.
                        String[] users = {user};
                        String templateId = (String) values.elementAt(4);
                        sendContactDetails(users, false, response.getRecordId(i), templateId, false, "", "");
                        break;
                    }
                    case 25: {
                        // Element 1 is the action type, element 2 the affected users and element 5
                        // a count. Nothing is sent when the count is 0 or less.
                        int actionType = ((Integer) values.elementAt(1)).intValue();
                        String[] users = (String[]) values.elementAt(2);
                        int count = ((Integer) values.elementAt(5)).intValue();
                        if (count > 0) {
                            switch (actionType) {
                                case 0: {
                                    // Action 0 requests AI and OS presence for the users under
                                    // this reply's record id.
                                    int recordId = response.getRecordId(i);
                                    Transaction msg = createRequest();
                                    int slot = msg.reserveSlot(recordId);
                                    Object[] params = new Object[2];
                                    params[0] = users;
                                    params[1] = new String[] {"AI", "OS"};
                                    msg.setParams(Main.TRUE_VALUE, slot);
                                    requestSender.handleRequest(16, params, msg, true);
                                    ProtocolHandler.send(msg, true);
                                    break;
                                }
                                case 1:
                                case 3:
                                    // Actions 1 and 3 request detailed details for the users.
                                    sendContactDetails(users, true, response.getRecordId(i), "", false, "", "");
                                    break;
                                case 2: {
                                    // Action 2 re-adds only the first user, with the display name,
                                    // group and status keys from elements 7 to 9, without a
                                    // presence request.
                                    String displayName = (String) values.elementAt(7);
                                    String group = (String) values.elementAt(8);
                                    String[] statusKeys = (String[]) values.elementAt(9);
                                    int recordId = response.getRecordId(i);
                                    sendAddContacts(new String[] {users[0]}, new String[] {displayName}, group, true, recordId, statusKeys);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 30: {
                        if (!response.isError(i)) {
                            // Progress step 2 is reported for this reply id before the settings
                            // are applied.
                            this.listener.getView().setProgress(response.getId(), 2);
                            Transaction copy = new Transaction();
                            copy.copyFrom(response);
                            response.setText("");
                            applyServerSettings(copy, i);
                            break;
                        }
                        resetSession(false, false, false);
                        break;
                    }
                    case 33: {
                        boolean skip = false;
                        // A three-element record carries a skip flag in element 2. When it is set,
                        // neither a re-login nor a reset happens.
                        if (values.size() == 3) {
                            skip = ((Boolean) values.elementAt(2)).booleanValue();
                        }
                        if (!skip) {
                            if (!response.isError(i)) {
                                if (!isActive()) {
                                    // When the session is not active, login is replayed with the
                                    // stored credentials and token choice and this reply's id as
                                    // the status key, without persisting contact lists.
                                    login(userKey, userPassword, response.getId(), tokenRequested, false, null);
                                }
                                break;
                            }
                            resetSession(false, false, false);
                        }
                        break;
                    }
                    case 34:
                        // Wipes the session including token and saved credentials and saves the
                        // result, but does not close channels.
                        clearSession(true);
                        break;
                    case 41: {
                        // Element 1 gives the number of Contact2 entries, which start at element
                        // 2. For example, a count of 2 reads elements 2 and 3.
                        int count = ((Integer) values.elementAt(1)).intValue();
                        String[] users = new String[count];
                        for (int j = 0; j < count; j++) {
                            users[j] = ((Contact2) values.elementAt(j + 2)).getName();
                        }
                        ConfigManager.getInstance().getCommunityBoolean(this.communityId, "createAttributedListRequest", false);
                        values.elementAt(values.size() - 3);
                        boolean callEnabled = ConfigManager.getInstance().getCommunityBoolean(this.communityId, "enableCallContact", false);
                        boolean smsEnabled = ConfigManager.getInstance().getCommunityBoolean(this.communityId, "enableSendSMSToContact", false);
                        // A request 41 for these users is sent only when calling or SMS to
                        // contacts is enabled.
                        if (!callEnabled && !smsEnabled) {
                            break;
                        }
                        int id = Transaction.nextId();
                        Transaction msg = createRequest();
                        int slot = msg.reserveSlot(id);
                        Object[] params = new Object[3];
                        params[0] = users;
                        params[1] = null;
                        params[2] = new Boolean(false);
                        msg.setParams("", slot);
                        requestSender.handleRequest(41, params, msg, true);
                        ProtocolHandler.send(msg, true);
                        break;
                    }
                    case 47: {
                        // Element 1 decides the path. When it is true, the MessageBuilder value
                        // for this community is cleared. When it is false, channels close on a
                        // successful reply if cirTCPClosedByIdleMode is set and element 3 does not
                        // report an SMS close.
                        boolean sc = ((Boolean) values.elementAt(1)).booleanValue();
                        boolean smsClosed = false;
                        if (values.size() > 3 && values.elementAt(3) != null) {
                            smsClosed = ((Boolean) values.elementAt(3)).booleanValue();
                        }
                        if (sc) {
                            MessageBuilder.getInstance().setValue(this.communityId, (String) null);
                        } else {
                            boolean closedByIdle = ConfigManager.getInstance().getBoolean("cirTCPClosedByIdleMode", true);
                            if (!response.isError(i) && closedByIdle && !smsClosed) {
                                disconnect(false);
                            }
                        }
                        // stop processing the remaining records
                        i = response.getCount();
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // CIR replies, and SYNC replies flagged dirty, may trigger another CIR poll so that
        // polling continues.
        if ("CIR".equals(response.getType()) || cirResponse) {
            MainCanvas.getInstance().showWrappedText("<- CIR message");

            // Nothing in this block runs while the session is inactive, so no poll is renewed
            // after logout.
            if (isActive()) {
                int code = -1;
                boolean lastRecordEmpty = false;

                // The response vector's element 0 is the code used below to decide on a new poll.
                // It stays -1 when the vector is null or empty.
                if (response.getResponseVector() != null && response.getResponseVector().size() != 0) {
                    code = ((Integer) response.getResponseVector().elementAt(0)).intValue();
                }

                for (int i = 0; i < response.getCount(); i++) {
                    if (response.getRecord(i) != null && response.getRecord(i).size() != 0) {
                        int c = ((Integer) response.getRecord(i).elementAt(0)).intValue();
                        if (c == 15) {
                            String username = (String) response.getRecord(i).elementAt(1);
                            String reqId = (String) response.getRecord(i).elementAt(2);
                            String persExt = (String) response.getRecord(i).elementAt(3);
                            // Details requests from CIR records use the first record's id, not the
                            // id of the record that carried them.
                            sendContactDetails(new String[] {persExt}, false, response.getRecordId(0), "", true, username, reqId);
                        }
                    }
                }

                // The record at index transactionCount - 1 counts as the last one. When it is
                // missing or empty, a plain CIR reply does not renew the poll, but a dirty one
                // still does.
                if (response.getRecord(transactionCount - 1) == null
                || response.getRecord(transactionCount - 1).size() == 0) {
                    lastRecordEmpty = true;
                }

                // A new poll goes out for any known code except 1, 9, 14 and 17, and only while
                // still active. For example, a CIR reply with code 20 and a filled last record
                // sends one more sendCirRequest.
                if (code != -1 && (!lastRecordEmpty || cirResponse) && code != 9 && isActive() && code != 1 && code != 14 && code != 17) {
                    sendCirRequest();
                }
            }
        }

        // The listener receives the response after all follow-up requests have been sent, with any
        // records rewritten above.
        if (enqueue) {
            listener.enqueue(response);
        }
    }

    /**
     * Stores the login result and sends the post-login service and client-settings requests.
     */
    private void setPostLoginData(Transaction login, int index) {
        // The post-login transaction takes its capacity from the community's multiTrans setting,
        // because transactionCount is still 1 at this point.
        int multiTrans = ConfigManager.getInstance().getCommunityInt(this.communityId, "multiTrans", 1);
        Transaction postLogin = new Transaction(multiTrans);
        // Record elements 1, 2, 4 and 5 hold session id, token, a flag and contact lists. A null
        // token is stored as "", so writeTo can persist it.
        this.sessionId = (String) login.getRecord(index).elementAt(1);
        this.savedToken = (String) login.getRecord(index).elementAt(2);
        Boolean loginFlag = (Boolean) login.getRecord(index).elementAt(4);
        Vector contactLists = (Vector) login.getRecord(index).elementAt(5);
        this.savedToken = this.savedToken == null ? "" : this.savedToken;
        if (ConfigManager.getInstance().getCommunityBoolean(this.communityId, "setUserKeyFromSessionId", false)) {
            this.userKey = extractUserPart(ProtocolHandler.decodeSessionId(this.sessionId));
        }
        // Recording the credentials of this successful login lets the next login reuse savedToken.
        this.previousUserKey = this.userKey;
        this.previousSecret = this.userPassword;
        // The handler gets the new session id before any follow-up request is encoded.
        this.requestSender.setSessionKey(this.communityId, this.sessionId);
        postLogin.setUrl(ConfigManager.getInstance().getCommunityString(this.communityId, "postLoginURL", ""));
        postLogin.setSessionId(this.sessionId);
        postLogin.setCommunityId(this.communityId);
        Hashtable settings = new Hashtable();
        // The client-settings proposal carries the desired MT value, default language, client type
        // MP and the CIR channel (SC) key.
        settings.put("MT", "" + ConfigManager.getInstance().getCommunityInt(this.communityId, "multiTrans", 1));
        String lang;
        if ((lang = ConfigManager.getInstance().getString("defaultLang", "en")) != null) {
            settings.put("DL", lang);
        }
        settings.put("CT", "MP");
        if (ConfigManager.getInstance().getBoolean("cirSMSEnabled", false)) {
            settings.put(" SC", "SS");
        }
        if (ConfigManager.getInstance().getCommunityBoolean(this.communityId, "cirTCPEnabled", true)) {
            settings.put("SC", "ST");
        }
        Object[] serviceParams = new Object[2];
        Object[] settingsParams = new Object[2];
        settingsParams[0] = settings;
        Object[] postLoginParams = new Object[3];
        postLoginParams[0] = Main.TRUE_VALUE;
        postLoginParams[1] = loginFlag;
        postLoginParams[2] = contactLists;
        // The service request (code 3, asking for "WV") is built on its own transaction, and the
        // client settings (code 2) on the post-login one. Both reuse the login record's id.
        Transaction serviceRequest = createRequest();
        serviceRequest.reserveSlot(login.getRecordId(index));
        serviceParams[0] = new String[] {"WV"};
        serviceParams[1] = Main.TRUE_VALUE;
        this.requestSender.handleRequest(3, serviceParams, serviceRequest, false);
        postLogin.setParams(postLoginParams, postLogin.reserveSlot(login.getRecordId(index)));
        postLogin.setType("SYNC");
        this.requestSender.handleRequest(2, settingsParams, postLogin, false);
        // Client settings are sent before the service request, although the service request was
        // built first. The settings reply (code 30) drives applyServerSettings.
        ProtocolHandler.send(postLogin, true);
        ProtocolHandler.send(serviceRequest, true);
    }

    /**
     * Applies the negotiated client settings (transactions, TCP endpoint) and sends the
     * initial presence, capability, attribute and profile requests.
     */
    private void applyServerSettings(Transaction settingsResponse, int index) {
        boolean noPresenceStatusText = ConfigManager.getInstance().getCommunityBoolean(this.communityId, "noPresenceStatusText", false);
        // Record elements 1 to 3 hold the settings Hashtable, a Boolean marking full settings and
        // a send-later flag.
        Hashtable settings = (Hashtable) settingsResponse.getRecord(index).elementAt(1);
        Boolean fullSettings = (Boolean) settingsResponse.getRecord(index).elementAt(2);
        boolean sendLater = ((Boolean) settingsResponse.getRecord(index).elementAt(3)).booleanValue();
        settingsResponse.getRecord(index).elementAt(4);
        try {
            // A missing or unparsable MT entry, or a null settings table, leaves transactionCount
            // unchanged, since the exception is swallowed.
            this.transactionCount = Integer.parseInt((String) settings.get("MT"));
            if (this.transactionCount > 1) {
                this.hasMultipleTrans = true;
            }
        } catch (Exception e) {}
        // The TCP endpoint is reset before parsing, so a reply without TA or TP leaves no address
        // and port -1.
        this.tcpAddress = "";
        this.tcpPort = -1;
        if (settings != null) {
            this.tcpAddress = (String) settings.get("TA");
            this.tcpAddress = this.tcpAddress == null ? "" : this.tcpAddress;
            try {
                this.tcpPort = Integer.parseInt((String) settings.get("TP"));
            } catch (Exception e) {}
        }
        ChannelRegistry registry = ChannelRegistry.getInstance();
        // The registry routes pushed data to the request handler and uses the transaction count as
        // its channel id.
        registry.setListener(this.requestSender);
        registry.setChannelId(this.transactionCount);
        // identity comparison with the shared TRUE value
        if (this.sessionId != null && fullSettings != Main.TRUE_VALUE) {
            return;
        }
        // The initial requests below share one batch and this reply's record id. A batch is sent
        // whenever the slot index just reserved reaches transactionCount - 1, so with MT 1 each
        // request leaves alone.
        Transaction msg = createRequest();
        int recordId = settingsResponse.getRecordId(index);
        int slot = msg.reserveSlot(recordId);
        Object[] params = new Object[1];
        Object[] slotParams = new Object[1];
        params[0] = Main.TRUE_VALUE;
        slotParams[0] = new Boolean(sendLater);
        msg.setType("SYNC");
        msg.setParams(slotParams, slot);
        // Request 15 is sent twice, first with TRUE and then with FALSE, each with the send-later
        // flag stored in its slot.
        this.requestSender.handleRequest(15, params, msg, true);
        if (this.transactionCount - 1 <= slot) {
            // The second argument to send is the inverse of sendLater from the reply.
            ProtocolHandler.send(msg, !sendLater);
            msg = createRequest();
        }
        int slot2 = msg.reserveSlot(recordId);
        Object[] params2 = new Object[1];
        params2[0] = Main.FALSE_VALUE;
        Object[] slotParams2 = new Object[1];
        slotParams2[0] = new Boolean(sendLater);
        msg.setType("SYNC");
        msg.setParams(slotParams2, slot2);
        this.requestSender.handleRequest(15, params2, msg, true);
        if (this.transactionCount - 1 <= slot2) {
            ProtocolHandler.send(msg, !sendLater);
            msg = createRequest();
        }
        Hashtable capabilities = new Hashtable();
        // The capability request always carries the configured client capability pair. OS, UA and
        // ST are added from the status pattern matching the login's status key, and ST is left out
        // under noPresenceStatusText.
        capabilities.put(ConfigManager.getInstance().getString("ClientCapKey", ""), ConfigManager.getInstance().getString("ClientCapValue", ""));
        String[] status;
        if ((status = findPresenceEntry(this.pendingRequestId)) != null && status[1] != null) {
            capabilities.put("OS", status[1]);
        }
        if (status != null && status[2] != null) {
            capabilities.put("UA", status[2]);
        }
        if (status != null && status[3] != null && !noPresenceStatusText) {
            capabilities.put("ST", status[3]);
        }
        int slot3 = msg.reserveSlot(recordId);
        Object[] capabilityParams = new Object[1];
        capabilityParams[0] = capabilities;
        msg.setParams(capabilityParams[0], slot3);
        this.requestSender.handleRequest(14, capabilityParams, msg, true);
        if (this.transactionCount - 1 <= slot3) {
            ProtocolHandler.send(msg, !sendLater);
            msg = createRequest();
        }
        // Own presence is requested with AI, ST and CE.
        String[] self = {this.userKey};
        Object[] presenceParams = new Object[2];
        presenceParams[0] = self;
        presenceParams[1] = new String[] {"AI", "ST", "CE"};
        int slot4 = msg.reserveSlot(recordId);
        msg.setParams(Main.FALSE_VALUE, slot4);
        this.requestSender.handleRequest(16, presenceParams, msg, true);
        if (this.transactionCount - 1 <= slot4) {
            ProtocolHandler.send(msg, !sendLater);
            msg = createRequest();
        }
        // The same array is reused for request 37: element 0 becomes "GA" while element 1 still
        // holds the AI/ST/CE list. This batch is always sent, however full it is.
        presenceParams[0] = "GA";
        msg.setParams(presenceParams, msg.reserveSlot(recordId));
        this.requestSender.handleRequest(37, presenceParams, msg, true);
        ProtocolHandler.send(msg, !sendLater);
        boolean uniqueChatAlias = ConfigManager.getInstance().getCommunityBoolean(this.communityId, "enableUniqueChatAlias", false);
        boolean publicIdentity = ConfigManager.getInstance().getCommunityBoolean(this.communityId, "enablePublicIdentity", false);
        boolean avatarSupport = ConfigManager.getInstance().getCommunityBoolean(this.communityId, "avatarSupport", false);
        boolean loadOwnAvatar = ConfigManager.getInstance().getCommunityBoolean(this.communityId, "loadOwnAvatar", false);
        // The own profile is fetched only when unique chat alias and public identity are both on,
        // or avatar support and own-avatar loading are both on.
        if (uniqueChatAlias && publicIdentity || avatarSupport && loadOwnAvatar) {
            Object[] profileParams = new Object[3];
            profileParams[0] = new Integer(22);
            profileParams[1] = ProtocolHandler.normalizeUserKey(this.userKey, this.communityId);
            profileParams[2] = new Boolean(false);
            Transaction profileMsg = createRequest();
            int profileSlot = profileMsg.reserveSlot(recordId);
            profileMsg.setParams(profileParams, profileSlot);
            this.requestSender.handleRequest(22, profileParams, profileMsg, false);
            ProtocolHandler.send(profileMsg, false);
        }
    }

    /**
     * Sends a CIR open-connection request.
     */
    public final void sendCirRequest() {
        // Each poll gets a fresh id. Replies re-enter handleResponse through the CIR block, which
        // may call this method again.
        Transaction msg = createRequest();
        msg.setType("CIR");
        msg.reserveSlot(Transaction.nextId());

        requestSender.handleRequest(17, null, msg, false);
        ProtocolHandler.send(msg, false);
    }

    /**
     * Tears down channels and queues, clears the session and posts a logout request
     * when a session id is present.
     *
     * @param closeAll send the logout over HTTP POST and mark the session inactive
     * @return id of the logout request, or -1 when none was sent
     */
    public final int resetSession(boolean keepToken, boolean unused1, boolean closeAll) {
        // Returns -1 when no session id exists, because then no logout request is built.
        int requestId = -1;

        // Channels, notifier and queued work stop before the logout is built, so no pushed data
        // arrives for the ending session.
        disconnect(true);

        state = 1;
        TransportThread.getInstance().clear(this.communityId);
        listener.clearQueue();
        // Contact lists fetched in this session are forgotten.
        addedContacts = new Vector();

        if (this.sessionId != null && this.sessionId.length() > 0) {
            Object[] closeParams = {new Boolean(false)};

            Transaction msg = createRequest();
            requestId = Transaction.nextId();
            int slot = msg.reserveSlot(requestId);
            msg.setType("SYNC");
            // The logout uses request code 4, with three flags stored in its slot.
            msg.setParams(new Object[] {new Boolean(true), new Boolean(false), new Boolean(false)}, slot);

            requestSender.handleRequest(4, closeParams, msg, false);

            // With closeAll, the logout is posted directly over HTTP and the session marked
            // inactive. Otherwise it is queued with send and the state stays 1.
            if (closeAll) {
                requestSender.sendHttpPost(msg);
                setActive(false);
            } else {
                ProtocolHandler.send(msg, true);
            }
        }
        // Token and saved credentials survive this reset, so the next login by the same user can
        // reuse the token.
        clearSession(false);
        return requestId;
    }

    /**
     * Adds contacts to a group and optionally requests their presence.
     *
     * @param displayNames contact keys
     * @param usernames    contact display names
     * @param group        target group name
     * @param notify       when true, also sends a presence request for the contacts
     * @param requestId    id to reuse, or -1 for a new one
     * @param statusKeys   groups passed along with the request
     */
    public final int sendAddContacts(String[] displayNames, String[] usernames, String group, boolean notify, int requestId, String[] statusKeys) {
        // Layout: code 5, then key/name pairs, then group and false. For example, two contacts
        // give 2*2+3 = 7 slots: [5, k0, n0, k1, n1, group, false].
        Object[] addParams = new Object[2 * displayNames.length + 3];
        addParams[0] = new Integer(5);
        for (int i = 0; i < displayNames.length; i++) {
            addParams[2 * i + 1] = displayNames[i];
            addParams[2 * i + 2] = usernames[i];
        }
        addParams[addParams.length - 2] = group;
        addParams[addParams.length - 1] = new Boolean(false);

        Transaction msg = createRequest();
        // Passing -1 allocates a fresh id. Callers such as sendContactInvite pass their own id so
        // both requests share it.
        int transId = requestId == -1 ? Transaction.nextId() : requestId;
        int slot = msg.reserveSlot(transId);

        Object[] listParams = new Object[5];
        listParams[0] = addParams[0];
        listParams[1] = statusKeys;
        listParams[2] = group;
        listParams[3] = new Boolean(false);
        listParams[4] = displayNames;
        msg.setParams(addParams, slot);
        msg.setType("SYNC");

        requestSender.handleRequest(5, addParams, msg, true);

        if (notify) {
            // With MT 1 the add request is sent alone before the presence subscription is built.
            if (transactionCount <= 1) {
                ProtocolHandler.send(msg, true);
                msg = createRequest();
            }

            slot = msg.reserveSlot(transId);

            Object[] persons = new Object[displayNames.length];
            for (int i = 0; i < displayNames.length; i++) {
                persons[i] = displayNames[i];
            }

            // The subscription slot stores code 8, true and the keys. The handler receives only
            // the keys.
            Object[] subParams = new Object[displayNames.length + 2];
            subParams[0] = new Integer(8);
            subParams[1] = new Boolean(true);
            for (int i = 0; i < displayNames.length; i++) {
                subParams[i + 2] = displayNames[i];
            }
            msg.setParams(subParams, slot);

            requestSender.handleRequest(8, persons, msg, true);
        }
        // This send covers the add request alone when notify is false, or the batch holding the
        // subscription.
        ProtocolHandler.send(msg, true);
        return transId;
    }

    /**
     * Adds contacts to a group in batches of at most {@code maxContactsInBulkUpload}
     * and then requests their presence.
     *
     * @param contactNames contact keys
     * @param contactIds   contact display names
     * @param grpName      target group name
     */
    public final int sendBulkContactUpload(String[] contactNames, String[] contactIds, String grpName) {
        // Batches hold at most maxContactsInBulkUpload contacts (25 by default). For example, 60
        // contacts go out as batches of 25, 25 and 10, and only the last has isLastBatch true.
        int batchSize = ConfigManager.getInstance().getCommunityInt(communityId, "maxContactsInBulkUpload", 25);
        int remaining = Math.min(batchSize, contactNames.length);
        int startIdx = 0;
        boolean isFirstBatch = true;

        Transaction msg = createRequest();
        int transId = Transaction.nextId();

        while (remaining > 0) {
            // Layout: name/id pairs followed by the group, so 25 contacts need 51 slots.
            Object[] addParams = new Object[1 + remaining * 2];
            for (int i = 0; i < remaining; i++) {
                addParams[i * 2] = contactNames[startIdx + i];
                addParams[i * 2 + 1] = contactIds[startIdx + i];
            }
            addParams[addParams.length - 1] = grpName;

            int slot = msg.reserveSlot(transId);

            Object[] listParams = new Object[5];
            listParams[0] = new Integer(46);
            listParams[1] = grpName;
            listParams[2] = new Boolean(false);
            // startIdx and remaining advance before the first/last flags are computed, so
            // isLastBatch is true exactly when no contacts remain.
            startIdx = startIdx + remaining;
            remaining = Math.min(batchSize, contactNames.length - startIdx);
            boolean isLastBatch = (remaining == 0);
            listParams[3] = new Boolean(isFirstBatch);
            listParams[4] = new Boolean(isLastBatch);
            isFirstBatch = false;

            msg.setParams(listParams, slot);
            msg.setType("SYNC");

            requestSender.handleRequest(46, addParams, msg, true);

            // Each batch is one request 46, and the transaction is sent once it holds
            // transactionCount requests.
            if (transactionCount <= msg.getCount()) {
                ProtocolHandler.send(msg, true);
                msg = createRequest();
            }
        }

        // After all batches, one subscription request (code 8) covers every contact. With an empty
        // name array the loop never runs and only this request is sent.
        int slot = msg.reserveSlot(transId);
        Object[] users = new Object[contactNames.length];
        for (int i = 0; i < contactNames.length; i++) {
            users[i] = contactNames[i];
        }

        Object[] subParams = new Object[contactNames.length + 2];
        subParams[0] = new Integer(8);
        subParams[1] = new Boolean(true);
        for (int i = 0; i < contactNames.length; i++) {
            subParams[i + 2] = contactNames[i];
        }
        msg.setParams(subParams, slot);

        requestSender.handleRequest(8, users, msg, true);
        ProtocolHandler.send(msg, false);
        return transId;
    }

    /**
     * Removes a single contact from one group.
     *
     * @param contactName contact to remove
     * @param groupName   group to remove it from
     * @return request id
     */
    public final int sendRemoveContact(String contactName, String groupName) {
        Object[] params = new Object[6];
        // Slot layout: code 6, contact, group, the remove-from-all-groups setting, a last-request
        // flag (true here, since only one group is involved) and the contact-sync flag.
        params[0] = new Integer(6);
        params[1] = contactName;
        params[2] = groupName;

        boolean enableRemoveFromAll = ConfigManager.getInstance().getCommunityBoolean(communityId, "EnableRemoveContactFormAllGroups", false);
        params[3] = new Boolean(enableRemoveFromAll);
        params[4] = new Boolean(true);
        params[5] = new Boolean(contactSyncEnabled);

        Transaction msg = createRequest();
        int id = Transaction.nextId();
        msg.setParams(params, msg.reserveSlot(id));

        requestSender.handleRequest(6, params, msg, true);
        ProtocolHandler.send(msg, false);
        return id;
    }

    /**
     * Removes a single contact from a set of groups.
     *
     * @param contactName name of the contact to remove
     * @param groupNames  groups from which to remove the contact
     */
    public final int sendRemoveContacts(String contactName, String[] groupNames) {
        // With no groups, -1 is returned. The batch then stays empty and nothing is sent.
        int id = groupNames.length > 0 ? Transaction.nextId() : -1;
        Transaction batch = createRequest();

        for (int i = 0; i < groupNames.length; i++) {
            Object[] params = new Object[6];
            params[0] = new Integer(6);
            params[1] = contactName;
            params[2] = groupNames[i];

            boolean enableRemoveFromAll = ConfigManager.getInstance().getCommunityBoolean(communityId, "EnableRemoveContactFormAllGroups", false);
            params[3] = new Boolean(enableRemoveFromAll);
            params[4] = new Boolean(false);

            // Only the request for the last group carries true in the last-request slot.
            if (i == groupNames.length - 1) {
                params[4] = new Boolean(true);
            }

            params[5] = new Boolean(contactSyncEnabled);
            batch.setParams(params, batch.reserveSlot(id));

            requestSender.handleRequest(6, params, batch, true);

            // Removals are batched up to transactionCount requests per transaction, and the
            // remainder is sent after the loop.
            if (transactionCount <= batch.getCount()) {
                ProtocolHandler.send(batch, false);
                batch = createRequest();
            }
        }
        if (batch.getCount() > 0) {
            ProtocolHandler.send(batch, false);
        }
        return id;
    }

    /**
     * Deletes the contact and optionally removes it from its groups, ordered by the
     * {@code blockAfterDelete} community setting.
     *
     * @param contactName  contact to delete
     * @param groups       groups from which the contact is removed
     * @param denyContact  whether the contact is also removed from its groups
     */
    public final int sendDeleteContacts(String contactName, String[] groups, boolean denyContact) {
        int reqId2 = 0;

        boolean enableRemoveFromAll = ConfigManager.getInstance().getCommunityBoolean(communityId, "EnableRemoveContactFormAllGroups", false);
        boolean blockAfterDelete = ConfigManager.getInstance().getCommunityBoolean(communityId, "blockAfterDelete", false);

        // The delete request (code 7) gets a fourth slot only when denyContact is set. That slot
        // is filled once the order of requests is known.
        Object[] removeParams = new Object[denyContact ? 4 : 3];
        removeParams[0] = new Integer(7);
        removeParams[1] = contactName;

        // A null group array is treated as empty. A non-null array must hold at least one element,
        // because groups[0] is read.
        if (groups == null) {
            removeParams[2] = null;
            groups = new String[0];
        } else {
            removeParams[2] = groups[0];
        }

        int id = Transaction.nextId();
        Transaction msg = createRequest();
        Transaction[] attribMsg = new Transaction[groups.length];
        int slot = msg.reserveSlot(id);

        // Without multiple transactions, each group removal gets its own transaction and the
        // delete goes in msg. blockAfterDelete decides whether the removals or the delete are sent
        // first.
        if (denyContact && (!hasMultipleTrans || transactionCount <= 1)) {
            for (int i = 0; i < groups.length; i++) {
                Object[] denyParams = new Object[denyContact ? 7 : 6];
                denyParams[0] = new Integer(6);
                denyParams[1] = new String(contactName);
                denyParams[2] = new String(groups[i]);
                denyParams[3] = new Boolean(enableRemoveFromAll);
                denyParams[4] = new Boolean(false);
                denyParams[5] = new Boolean(contactSyncEnabled);

                if (i == groups.length - 1) {
                    denyParams[4] = new Boolean(true);
                    // The last removal carries the inverse of blockAfterDelete in its seventh
                    // slot.
                    denyParams[6] = new Boolean(!blockAfterDelete);
                }

                attribMsg[i] = createRequest();
                reqId2 = attribMsg[i].reserveSlot(id);
                attribMsg[i].setParams(denyParams, reqId2);

                requestSender.handleRequest(6, denyParams, attribMsg[i], true);
            }

            msg.setParams(removeParams, slot);
            requestSender.handleRequest(7, removeParams, msg, true);

            if (blockAfterDelete) {
                removeParams[3] = Main.TRUE_VALUE;
                for (int i = 0; i < groups.length; i++) {
                    ProtocolHandler.send(attribMsg[i], false);
                }
                ProtocolHandler.send(msg, false);
            } else {
                removeParams[3] = Main.FALSE_VALUE;
                ProtocolHandler.send(msg, false);
                for (int i = 0; i < groups.length; i++) {
                    ProtocolHandler.send(attribMsg[i], false);
                }
            }
        } else {
            // With multiple transactions and blockAfterDelete, the removals are batched before the
            // delete, and the last one carries false in its seventh slot.
            if (denyContact && blockAfterDelete) {
                for (int i = 0; i < groups.length; i++) {
                    Object[] denyProviderParams = new Object[7];
                    denyProviderParams[0] = new Integer(6);
                    denyProviderParams[1] = contactName;
                    denyProviderParams[2] = groups[i];
                    denyProviderParams[3] = new Boolean(enableRemoveFromAll);
                    denyProviderParams[4] = new Boolean(false);
                    denyProviderParams[5] = new Boolean(contactSyncEnabled);

                    if (i == groups.length - 1) {
                        denyProviderParams[4] = new Boolean(true);
                        denyProviderParams[6] = new Boolean(false);
                    }

                    msg.setParams(denyProviderParams, msg.reserveSlot(id));
                    requestSender.handleRequest(6, denyProviderParams, msg, true);

                    if (transactionCount <= msg.getCount()) {
                        ProtocolHandler.send(msg, false);
                        msg = createRequest();
                    }
                }
                // If the removals filled the batch, it is sent so that the delete starts in a new
                // transaction.
                if (transactionCount <= msg.getCount()) {
                    ProtocolHandler.send(msg, false);
                    msg = createRequest();
                }
                slot = msg.reserveSlot(id);
            }

            msg.setParams(removeParams, slot);
            requestSender.handleRequest(7, removeParams, msg, true);

            // Without blockAfterDelete, the removals follow the delete in the same batching, and
            // the last one carries true in its seventh slot.
            if (denyContact && !blockAfterDelete) {
                for (int i = 0; i < groups.length; i++) {
                    Object[] denyMultiParams = new Object[7];
                    denyMultiParams[0] = new Integer(6);
                    denyMultiParams[1] = contactName;
                    denyMultiParams[2] = groups[i];
                    denyMultiParams[3] = new Boolean(enableRemoveFromAll);
                    denyMultiParams[4] = new Boolean(false);
                    denyMultiParams[5] = new Boolean(contactSyncEnabled);

                    if (i == groups.length - 1) {
                        denyMultiParams[4] = new Boolean(true);
                        denyMultiParams[6] = new Boolean(true);
                    }

                    msg.setParams(denyMultiParams, msg.reserveSlot(id));
                    requestSender.handleRequest(6, denyMultiParams, msg, true);

                    if (transactionCount <= msg.getCount()) {
                        ProtocolHandler.send(msg, false);
                        msg = createRequest();
                    }
                }
                if (transactionCount <= msg.getCount()) {
                    ProtocolHandler.send(msg, false);
                    msg = createRequest();
                }
            }
            // the fourth slot only exists when denyContact is set
            if (blockAfterDelete && denyContact) {
                removeParams[3] = Main.TRUE_VALUE;
            } else if (denyContact) {
                removeParams[3] = Main.FALSE_VALUE;
            }
            ProtocolHandler.send(msg, false);
        }
        return id;
    }

    /**
     * Requests presence of a contact and optionally adds it to a group.
     *
     * @param destUserKey       target user key
     * @param message           group name used when adding
     * @param resend            whether the contact is also added
     */
    public final int sendContactInvite(String destUserKey, String message, boolean resend, int userAttributes, String displayName, String groups[]) {
        // The handler receives only the key. The slot stores code 8, the resend flag and the key.
        Object[] accParams = new Object[] {destUserKey};

        Object[] sendParams = new Object[3];
        sendParams[0] = new Integer(8);
        sendParams[1] = new Boolean(resend);
        sendParams[2] = destUserKey;

        Transaction msg = createRequest();
        int id = Transaction.nextId();
        msg.setParams(sendParams, msg.reserveSlot(id));
        requestSender.handleRequest(8, accParams, msg, true);
        ProtocolHandler.send(msg, false);

        // With resend, the contact is also added to the group named by message under the same id,
        // without a second presence request.
        if (resend) {
            sendAddContacts(new String[] {destUserKey}, new String[] {displayName}, message, false, id, groups);
        }
        return id;
    }

    /**
     * Accepts a contact's request and optionally adds the contact to a group.
     *
     * @param userKey       user to accept
     * @param nickName      group name used when adding
     * @param contactInvite whether the contact is also added
     * @param groups        groups passed along with the add request
     */
    public final int sendAcceptContact(String userKey, String nickName, boolean contactInvite, String[] groups) {
        Object[] params = new Object[2];
        params[0] = "Accept";
        params[1] = userKey;

        Transaction msg = createRequest();
        int id = Transaction.nextId();
        msg.reserveSlot(id);

        // The accept is encoded as code 9 with "Accept" and the user key.
        requestSender.handleRequest(9, params, msg, true);

        if (contactInvite) {
            // With MT 1 the accept is sent alone before the add request is built.
            if (transactionCount <= 1) {
                ProtocolHandler.send(msg, false);
                msg = createRequest();
            }
            int slot = msg.reserveSlot(id);
            Object[] sendParams = new Object[5];
            sendParams[0] = new Integer(5);
            sendParams[1] = userKey;

            String message = "";
            // The nickname slot is empty unless sendEmptyNickName is false, in which case the user
            // key is used.
            if (!ConfigManager.getInstance().getCommunityBoolean(this.communityId, "sendEmptyNickName", true)) {
                message = userKey;
            }
            sendParams[2] = message;
            sendParams[3] = nickName;
            sendParams[4] = new Boolean(false);

            Object[] addParams = new Object[5];
            addParams[0] = sendParams[0];
            addParams[1] = groups;
            addParams[2] = nickName;
            addParams[3] = new Boolean(false);
            addParams[4] = userKey;

            msg.setParams(sendParams, slot);
            msg.setType("SYNC");

            requestSender.handleRequest(5, sendParams, msg, true);
        }
        ProtocolHandler.send(msg, false);
        return id;
    }

    /**
     * Sets the alias (when a nickname is given) and updates the user attributes.
     *
     * @param properties   user attributes to set
     * @param nickname     alias to set, or null/empty to skip
     */
    public final int sendAliasRequest(Hashtable properties, String nickname) {
        Object[] siParams = null;
        int id = Transaction.nextId();
        Hashtable attrib = new Hashtable();

        // A non-empty nickname is sent first as its own request 26 setting AI, under the same id
        // as the attribute update below.
        if (nickname != null && !"".equals(nickname)) {
            attrib.put("AI", nickname);

            siParams = new Object[2];
            siParams[0] = new Integer(26);
            siParams[1] = attrib;

            Transaction msg = createRequest();
            int slot = msg.reserveSlot(id);

            msg.setParams(siParams[1], slot);
            requestSender.handleRequest(26, siParams, msg, true);
            ProtocolHandler.send(msg, true);
        }
        Transaction msg = createRequest();
        int slot2 = msg.reserveSlot(id);

        // The attribute update (code 43) is encoded before its slot values are stored. The slot
        // holds the normalized own key and the "alias" property.
        requestSender.handleRequest(43, new Object[] {properties}, msg, true);
        siParams = new Object[4];
        siParams[0] = new Integer(43);
        siParams[1] = ProtocolHandler.normalizeUserKey(this.userKey, this.communityId);
        siParams[2] = new Boolean(false);
        siParams[3] = properties.get("alias");

        msg.setParams(siParams, slot2);
        ProtocolHandler.send(msg, true);
        return id;
    }

    /**
     * Sets presence state and text using community-specific status patterns.
     *
     * @param statusFlag status key looked up in the status patterns
     * @param text status text, may be null
     */
    public final int sendPresenceStatus(int statusFlag, String text) {
        boolean noPresenceStatusText = ConfigManager.getInstance().getCommunityBoolean(this.communityId, "noPresenceStatusText", false);

        Object[] params = new Object[4];
        Hashtable serviceAttr = new Hashtable();

        // Works on a copy of the status pattern, so filling element 3 with text never changes the
        // shared patterns.
        String[] status = findPresenceEntry(statusFlag);
        if (status != null) {
            if (status[3] == null) {
                status[3] = text;
            }
            if (status[1] != null) {
                serviceAttr.put("OS", status[1]);
            }

            if (status[2] != null) {
                serviceAttr.put("UA", status[2]);
            }

            // ST is the pattern text followed by ';' and the caller's text. For example, "Busy"
            // with "meeting" gives "Busy;meeting", and with null text gives "Busy;". Under
            // noPresenceStatusText only the caller's text is sent.
            if (status[3] != null && !noPresenceStatusText) {
                String statusText = status[3];
                if (text != null) {
                    statusText = statusText + ';' + text;
                } else {
                    statusText = statusText + ';';
                }
                serviceAttr.put("ST", statusText);
            } else if (text != null && noPresenceStatusText) {
                serviceAttr.put("ST", text);
            }
        }

        // A null text is passed on as the string "null". The attributes above were already built
        // without it.
        if (text == null) {
            text = "null";
        }
        params[0] = new Integer(13);
        params[1] = serviceAttr;
        params[2] = new Integer(statusFlag);
        params[3] = text;

        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        int slot = msg.reserveSlot(reqId);
        // When no pattern matches the status key, the request carries an empty attribute table.
        msg.setParams(params[1], slot);
        requestSender.handleRequest(13, params, msg, true);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Sets the {@code AI} attribute to the given text.
     *
     * @param statusText text to set, null is sent as empty
     */
    public final int sendStatusText(String statusText) {
        Hashtable statusProperties = new Hashtable();

        // Null text becomes "", which clears AI.
        if (statusText == null) {
            statusText = "";
        }
        statusProperties.put("AI", statusText);

        Object[] params = new Object[2];
        params[0] = new Integer(26);
        params[1] = statusProperties;

        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        int slot = msg.reserveSlot(reqId);
        msg.setParams(params[1], slot);
        requestSender.handleRequest(26, params, msg, true);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Sends a text message to the given target.
     *
     * @param target    recipient address
     * @param message   message body
     */
    public final int sendTextMessage(String target, String message) {
        // The own user key goes in slot 2, and the FALSE flag marks a plain message, while
        // sendAliasMessage sends TRUE.
        Object[] params = new Object[4];
        params[0] = target;
        params[1] = message;
        params[2] = userKey;
        params[3] = Main.FALSE_VALUE;
        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        msg.setParams(target, msg.reserveSlot(reqId));
        msg.setType("SYNC");
        requestSender.handleRequest(11, params, msg, true);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Sends a group request with the given values and group name.
     */
    public final int sendGroupRequest(String[] attribValues, String groupName) {
        // The own user key is passed with the values and group name as request code 12.
        Object[] params = new Object[3];
        params[0] = attribValues;
        params[1] = groupName;
        params[2] = userKey;

        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        msg.reserveSlot(reqId);
        requestSender.handleRequest(12, params, msg, true);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Sends a search request with the four given values.
     */
    public final int sendSearchRequest(String descriptor, String userScreenIndex, String userPresenceStatus, String query) {
        Object[] params = new Object[4];
        params[0] = descriptor;
        params[1] = userScreenIndex;
        params[2] = userPresenceStatus;
        params[3] = query;
        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        msg.reserveSlot(reqId);
        // Encoded as request code 40, with hasMultipleTrans passed through as the handler's last
        // argument.
        requestSender.handleRequest(40, params, msg, hasMultipleTrans);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Requests details for each given contact, starting a new message when the
     * current one has no free slot.
     *
     * @param userKey       contact keys
     * @param detailedPres  whether detailed presence is requested
     * @param templateId    template identifier
     * @param update        whether the contact is updated after receiving the details
     * @param displayName   display name for update
     * @param userName      username for update
     */
    private void sendContactDetails(String[] userKey, boolean detailedPres, int requestId, String templateId, boolean update, String displayName, String userName) {
        Transaction msg = createRequest();
        // The one-element key array is reused for every contact and refilled before each
        // handleRequest call.
        Object[] keyParams = new Object[1];

        for (int i = 0; i < userKey.length; i++) {
            Object[] params = new Object[6];
            if (detailedPres) {
                params[1] = Main.TRUE_VALUE;
            } else {
                params[1] = Main.FALSE_VALUE;
            }
            int slot;
            // reserveSlot returns -1 when the current transaction is full. The transaction is then
            // sent and the slot reserved on a new one.
            if ((slot = msg.reserveSlot(requestId)) == -1) {
                ProtocolHandler.send(msg, true);
                msg = createRequest();
                slot = msg.reserveSlot(requestId);
            }
            keyParams[0] = userKey[i];
            params[0] = userKey[i];
            params[2] = templateId;
            params[3] = new Boolean(update);
            params[4] = displayName;
            params[5] = userName;
            msg.setParams(params, slot);
            requestSender.handleRequest(31, keyParams, msg, true);
        }
        // The final send covers the last partly filled transaction. An empty key array still ends
        // in one send of a message with no requests.
        ProtocolHandler.send(msg, true);
    }

    /**
     * Requests the profile of the given user.
     *
     * @param userKey    target user
     * @param getPublic  request flag passed to the server
     */
    public final int sendProfileRequest(String userKey, boolean getPublic) {
        Object[] sessionParams = new Object[3];
        sessionParams[0] = new Integer(22);
        // The user key is normalized for this community before it goes into the stored slot
        // values.
        sessionParams[1] = ProtocolHandler.normalizeUserKey(userKey, this.communityId);
        sessionParams[2] = new Boolean(getPublic);
        Transaction msg = createRequest();
        int reqId = Transaction.nextId();

        msg.setParams(sessionParams, msg.reserveSlot(reqId));
        requestSender.handleRequest(22, sessionParams, msg, false);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Requests the help file for the given topic in the current language.
     *
     * @param topic help topic, also used as numeric id when it parses
     */
    public final int sendHelpRequest(String topic) {
        Object[] params = new Object[2];
        String locale = "";
        // The locale is the language code, plus "-" and the country code when that code has at
        // least two characters. For example, "en" with "GB" gives "en-GB". With no language set,
        // the locale is empty.
        if (TextUtil.language != null) {
            String country = "";
            if (TextUtil.countryCode.length() > 1) {
                country = "-" + TextUtil.countryCode;
            }
            locale = TextUtil.languageCode(TextUtil.language) + country;
        }
        params[0] = ConfigManager.getInstance().getCommunityString(this.communityId, "HelpFolder", "") + locale + "/" + topic
                + ConfigManager.getInstance().getString("HelpFileType", "");
        // A numeric topic becomes the request id value. For example, "12" gives 12, while a
        // non-numeric topic falls back to 1.
        try {
            params[1] = Integer.valueOf(topic);
        } catch (Exception e) {
            params[1] = new Integer(1);
        }
        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        int slot = msg.reserveSlot(reqId);
        msg.setParams(params[1], slot);
        requestSender.handleRequest(18, params, msg, true);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Sends a status-change request for each listed contact and starts the
     * configured channels.
     */
    private void contactVisibilityInfo(Transaction response, int index) {
        Vector cirData = response.getRecord(index);
        // Record element 1 is a flag, and element 2 is a Vector of strings walked from last to
        // first. Each non-empty entry gets its own request 21 carrying that flag.
        boolean sc = ((Boolean) cirData.elementAt(1)).booleanValue();
        Vector contacts = (Vector) cirData.elementAt(2);

        int num = contacts.size();
        String port = null;
        for (int i = num - 1; i >= 0; i--) {
            if ((port = (String) contacts.elementAt(i)) != null && port.length() > 0) {
                Object[] destParams = new Object[] {port};
                Object[] params = new Object[3];
                params[0] = new Integer(21);
                params[1] = port;
                params[2] = new Boolean(sc);
                Transaction msg = createRequest();
                msg.setType("SYNC");
                msg.setParams(params, msg.reserveSlot(response.getRecordId(index)));
                requestSender.handleRequest(21, destParams, msg, true);
                ProtocolHandler.send(msg, false);
            }
        }
        // Channels open the same way as after an accepted client-settings reply, but without the
        // cirTCPEnabled check and without marking the registry active.
        ChannelRegistry registry = ChannelRegistry.getInstance();
        if (this.tcpAddress != null && this.tcpAddress.length() > 0) {
            registry.openChannel(this.tcpAddress, this.tcpPort, this.communityId, this.sessionId);
        }
        if (ConfigManager.getInstance().getBoolean("cirSMSEnabled", false)) {
            registry.startNotifier(this.communityId, this.requestSender.getNameFor(this.communityId));
        }
        if (ConfigManager.getInstance().getCommunityBoolean(this.communityId, "HTTPPollingEnabled", true)) {
            registry.startPoller(this.communityId);
        }
    }

    /**
     * Fetches the members of a received list, optionally with attributes and
     * call/SMS capabilities, and records the list as added.
     */
    private void sendContactFetch(Transaction cir, int index, boolean enableSms) {
        // Holds the enableCallContact setting. Together with enableSendSMSToContact it gates the
        // request 41 below.
        boolean smsEnabled = ConfigManager.getInstance().getCommunityBoolean(this.communityId, "enableCallContact", false);
        boolean enableSendSMS = ConfigManager.getInstance().getCommunityBoolean(this.communityId, "enableSendSMSToContact", false);

        int id = cir.getRecordId(index);
        Vector responseVector = cir.getRecord(index);
        String screenName = (String) responseVector.elementAt(1);
        String[] cirRecord = (String[]) responseVector.elementAt(3);

        Object[] params = new Object[4];
        params[0] = new Integer(24);
        params[1] = new String[]{screenName};
        params[2] = new String[] {"UA", "OS", "ST", "CF", "AI"};
        // The even-indexed entries of the list's pair array fill the first half. For example, [a,
        // 1, b, 2] gives [a, b, null, null].
        String[] personalGroups = new String[cirRecord.length];
        for (int j = 0; j < cirRecord.length; j = j + 2) {
            String aliasActive = cirRecord[j];
            personalGroups[j / 2] = aliasActive;
        }
        params[3] = personalGroups;

        Transaction msg2 = createRequest();
        msg2.reserveSlot(id);
        requestSender.handleRequest(24, params, msg2, true);
        // With createAttributedListRequest, a request 25 with a wider attribute set follows. With
        // MT 1 the request 24 is sent alone first.
        if (ConfigManager.getInstance().getCommunityBoolean(this.communityId, "createAttributedListRequest", false)) {
            if (transactionCount <= 1) {
                ProtocolHandler.send(msg2, true);
                msg2 = createRequest();
            }
            msg2.reserveSlot(id);
            params[2] = new String[] {"OS", "UA", "ST", "SC", "AI", "CF", "CE"};
            requestSender.handleRequest(25, params, msg2, true);
        }
        // A request 41 for the list is added only when calling or SMS is enabled and the list had
        // at least one pair, after flushing a full batch.
        if ((smsEnabled || enableSendSMS) && enableSms) {
            if (transactionCount <= msg2.getCount()) {
                ProtocolHandler.send(msg2, true);
                msg2 = createRequest();
            }
            Object[] acceptparams = new Object[3];
            acceptparams[0] = null;
            acceptparams[1] = screenName;
            acceptparams[2] = new Boolean(true);

            msg2.setParams(screenName, msg2.reserveSlot(id));
            requestSender.handleRequest(41, acceptparams, msg2, true);
        }
        ProtocolHandler.send(msg2, true);
        // The list's screen name is recorded after all its requests have been sent.
        this.addedContacts.addElement(screenName);
    }

    /**
     * Requests the user attributes: all of them, or a fixed list of attribute names.
     *
     * @param render when true all attributes are requested
     */
    public final int sendUserAttributes(boolean render) {
        Object[] args = new Object[2];

        String[] updateQualifiedName = null;
        // With render true, the request is "DA" with a null name list. Otherwise it is "CA" with
        // the fixed attribute names.
        if (!render) {
            updateQualifiedName = new String[] {"RG", "OS", "CF", "TZ", "GL", "AD", "FT", "PM", "CC", "UA", "PC", "PL", "ST", "SM", "AI", "SC", "CE", "IL"};
        }
        args[0] = updateQualifiedName == null ? "DA" : "CA";
        args[1] = updateQualifiedName;

        Transaction msg = createRequest();
        int id = Transaction.nextId();
        msg.setParams(args, msg.reserveSlot(id));
        requestSender.handleRequest(37, args, msg, true);
        ProtocolHandler.send(msg, false);
        return id;
    }

    /**
     * Sends billing data to the general or the community billing URL.
     */
    public final int sendBillingData(Vector billingParams, boolean useDefaultUrl) {
        // Built like createRequest, except that the URL is a billing URL, so it cannot reuse that
        // helper.
        Transaction msg = new Transaction(this.transactionCount);
        msg.setCommunityId(this.communityId);
        msg.setTimestamp(System.currentTimeMillis());
        msg.setType("ASYNC");
        msg.setSessionId(this.sessionId);
        int id = Transaction.nextId();
        msg.reserveSlot(id);

        Object[] params = new Object[2];
        params[0] = billingParams;
        params[1] = new Boolean(useDefaultUrl);
        msg.setType("SYNC");
        String billingUrl;
        if (useDefaultUrl) {
            billingUrl = ConfigManager.getInstance().getString("generalBillingURL", "");
        } else {
            billingUrl = ConfigManager.getInstance().getCommunityString(this.communityId, "billingURL", "");
        }

        msg.setUrl(billingUrl);
        Object[] sessionParams = new Object[] {new Boolean(true)};
        // The session flag is stored under index 0, and the billing values go to the handler as
        // request code 28.
        msg.setParams(sessionParams, 0);
        requestSender.handleRequest(28, params, msg, true);
        ProtocolHandler.send(msg, true);
        return id;
    }

    /**
     * Requests session info from the server and then disconnects.
     */
    public final int sendSessionInfo() {
        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        int slot = msg.reserveSlot(reqId);
        Object[] sessionParams = new Object[3];
        sessionParams[0] = new Boolean(false);
        sessionParams[1] = null;
        sessionParams[2] = new Boolean(AppController2.getInstance().getActive());
        msg.setParams(sessionParams, slot);
        msg.setType("SYNC");
        // The session info request (code 27) is queued first, then channel and poller are closed.
        // The session id is kept.
        requestSender.handleRequest(27, null, msg, true);
        ProtocolHandler.send(msg, false);

        disconnect(false);
        return reqId;
    }

    /**
     * Opens configured channels (TCP/poller/notifier) and sends an open-connection request.
     */
    public final int startConnection() {
        // Opens the TCP channel when an address is known, starts the poller when
        // HTTPPollingEnabled allows it, and starts and enables the SMS notifier when cirSMSEnabled
        // is set, then marks the community active in the registry.
        if (this.tcpAddress != null && this.tcpAddress.length() > 0) {
            ChannelRegistry.getInstance().openChannel(this.tcpAddress, this.tcpPort, this.communityId, this.sessionId);
        }

        if (ConfigManager.getInstance().getCommunityBoolean(this.communityId, "HTTPPollingEnabled", true)) {
            ChannelRegistry.getInstance().startPoller(this.communityId);
        }
        if (ConfigManager.getInstance().getBoolean("cirSMSEnabled", false)) {
            ChannelRegistry.getInstance().startNotifier(this.communityId, this.requestSender.getNameFor(this.communityId));
            ChannelRegistry.getInstance().setNotifierEnabled(true);
        }
        ChannelRegistry.getInstance().setActive(this.communityId, true);

        Transaction msg = createRequest();
        // A poll: what it brings is handled as the poller's replies are (sendCirRequest).
        msg.setType("CIR");
        int reqId = Transaction.nextId();
        msg.reserveSlot(reqId);
        requestSender.handleRequest(17, null, msg, true);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Applies a status change to the pending request and to the queued responses.
     *
     * @return result of the protocol handler's status check
     */
    public final boolean updateState(int Message2Id, boolean validated) {
        // Both the protocol handler and the listener's queued entries get the same id and flag.
        // Only the handler's result is returned.
        boolean result = ProtocolHandler.checkStatus(Message2Id, validated);
        this.listener.updateQueuedFlags(Message2Id, validated);
        return result;
    }

    /**
     * Sets online/offline state; when going offline, tears down channels and clears the session id.
     *
     * @param state desired state
     */
    public final void setOnlineState(boolean state) {
        setActive(state);
        // Going offline closes all channels, sets the registry's network flag, and empties the
        // session id in the handler, so later requests carry no session.
        if (!state) {
            this.disconnect(true);
            ChannelRegistry registry = ChannelRegistry.getInstance();
            ChannelRegistry.setNetworkFlag(this.communityId);
            this.sessionId = "";
            this.requestSender.setSessionKey(this.communityId, this.sessionId);

            ChannelRegistry.getInstance().setActive(this.communityId, state);
        }
    }

    /**
     * Returns true when the session is marked active.
     */
    public final boolean isActive() {
        // Only state 2 counts as active. The 1 set by resetSession and the 0 set by
        // setActive(false) both return false.
        if (this.state == 2) {
            return true;
        }

        return false;
    }

    /**
     * Sets the active/inactive state.
     *
     * @param flag active flag
     */
    public final void setActive(boolean flag) {
        this.state = (flag) ? (byte) 2 : (byte) 0;
    }

    /**
     * Returns the current lifecycle state.
     */
    public final byte getState() {
        return this.state;
    }

    /**
     * Returns the RMS record name for this manager.
     */
    public final String getName() {
        // The record name includes the community id, so managers for different communities persist
        // separately.
        return "TransactionManager_" + this.communityId;
    }

    public final void reset() {
    }

    /**
     * Restores persisted session fields from the stream.
     *
     * @param input stream positioned at this manager's record
     */
    public final void readFrom(DataInputStream input) throws IOException {
        // Must read fields in exactly the order writeTo writes them: five UTF strings, port,
        // status key, multi-transaction flag and transaction count.
        this.sessionId = input.readUTF();
        this.tcpAddress = input.readUTF();
        this.savedToken = input.readUTF();
        this.previousUserKey = input.readUTF();
        this.previousSecret = input.readUTF();
        this.tcpPort = input.readInt();
        this.pendingRequestId = input.readInt();
        this.hasMultipleTrans = input.readBoolean();
        this.transactionCount = input.readInt();
    }

    /**
     * Persists session fields to the stream.
     *
     * @param output stream positioned at this manager's record
     */
    public final void writeTo(DataOutputStream output) throws IOException {
        // Every string here must be non-null, because writeUTF throws on null. The constructor,
        // setPostLoginData and clearSession keep them that way.
        output.writeUTF(this.sessionId);
        output.writeUTF(this.tcpAddress);
        output.writeUTF(this.savedToken);
        output.writeUTF(this.previousUserKey);
        output.writeUTF(this.previousSecret);
        output.writeInt(this.tcpPort);
        output.writeInt(this.pendingRequestId);
        output.writeBoolean(this.hasMultipleTrans);
        output.writeInt(this.transactionCount);
    }

    /**
     * Clears session data, resets counters, and persists the reset state.
     *
     * @param clearSecret whether the stored token and credentials are wiped too
     */
    private void clearSession(boolean clearSecret) {
        this.sessionId = "";
        this.tcpAddress = "";
        if (clearSecret) {
            this.savedToken = "";
            this.previousUserKey = "";
            this.previousSecret = "";
        }
        // transactionCount keeps its value here, while hasMultipleTrans is reset to false.
        this.tcpPort = -1;
        this.pendingRequestId = 1;
        this.hasMultipleTrans = false;
        // Storage failures are swallowed, so the cleared state may live only in memory.
        try {
            RmsManager.save(this);
        } catch (Exception ex) {
        }
    }

    /**
     * Uploads the stream content to the given URL.
     *
     * @param inputStream    content source
     * @param url            upload endpoint
     * @param target         target identifier
     * @param fileType       file type label
     * @param contentLength  total content length
     * @param updateInterval value passed to the transfer as the last parameter
     */
    public final void uploadFile(InputStream inputStream, String url, String target, String fileType,
    long contentLength, long updateInterval) {
        // Sent through ProtocolHandler.startAsync rather than send. The transaction gets type
        // "upload" and the given URL as target endpoint.
        Transaction msg = createRequest();
        msg.setType("upload");
        msg.setUrl(url);
        msg.setTarget(target);
        msg.setCommunityId(this.communityId);
        msg.setText("upload");
        int slot = msg.reserveSlot(Transaction.nextId());

        Object[] paramsFileTransfer = new Object[] {fileType, url, String.valueOf(contentLength),
        new Integer(communityId)
        };
        msg.setParams(paramsFileTransfer, slot);

        Object[] params = new Object[8];
        // Transfer layout: slot index as a string, file type, POST, target, an empty value, the
        // session id prefixed with ':', the source stream and the interval.
        params[0] = String.valueOf(slot);
        params[1] = fileType;
        params[2] = "POST";
        params[3] = target;
        params[4] = "";
        params[5] = ":" + this.sessionId;
        params[6] = inputStream;
        params[7] = new Long(updateInterval);
        ProtocolHandler.startAsync(msg, params);
    }

    /**
     * Pushes a message into the listener's queue.
     */
    public final void notifyListener(Transaction message) {
        // Lets other components put a message in the listener queue the same way handleResponse
        // does.
        this.listener.enqueue(message);
    }

    /**
     * Requests a download from the given URL.
     *
     * @param url            download endpoint
     * @param updateInterval value passed to the transfer
     */
    public final int downloadFile(String url, int updateInterval) {
        Transaction msg = createRequest();
        msg.setType("download");
        msg.setUrl(url);
        msg.setCommunityId(this.communityId);
        msg.setText("download");
        int reqId = Transaction.nextId();
        int slot = msg.reserveSlot(reqId);
        Object[] paramsFileTransfer = new Object[] {url, new Integer(this.communityId)};
        msg.setParams(paramsFileTransfer, slot);

        // Only slots 0, 2, 3 and 4 are filled: slot index, GET, the interval and an empty value.
        // The other slots stay null.
        Object[] params = new Object[7];
        params[0] = String.valueOf(slot);
        params[2] = "GET";
        params[3] = new Integer(updateInterval);
        params[4] = "";
        ProtocolHandler.startAsync(msg, params);
        return reqId;
    }

    /**
     * Sends a SYNC request with the three given values.
     */
    public final int setOnlineStateTag(String statusTag, String action, String statusText) {
        Object[] sessionParams = new Object[3];
        sessionParams[0] = statusTag;
        sessionParams[1] = action;
        sessionParams[2] = statusText;

        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        int slot = msg.reserveSlot(reqId);
        Object[] params = new Object[1];
        // The slot stores 0, while the three values go to the handler as request code 29.
        params[0] = new Integer(0);
        msg.setParams(params, slot);
        msg.setType("SYNC");
        requestSender.handleRequest(29, sessionParams, msg, true);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Sends a member action request for the specified user.
     */
    public final int setMemberAction(String userKey, String memberAction) {
        Object[] sessionParams = new Object[2];
        sessionParams[0] = userKey;
        sessionParams[1] = memberAction;
        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        int slot = msg.reserveSlot(reqId);
        Object[] params = new Object[1];
        // The slot stores 1, while user key and action go to the handler as request code 30.
        params[0] = new Integer(1);
        msg.setParams(params, slot);
        msg.setType("SYNC");
        requestSender.handleRequest(30, sessionParams, msg, true);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Sends a request with an event code and the three given values.
     */
    public final int sendAliasUpdate(String alias, String aliasErrorMsg, String aliasName) {
        Object[] params = new Object[4];
        params[0] = new Integer(10);
        params[1] = alias;
        params[2] = aliasErrorMsg;
        params[3] = aliasName;

        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        msg.setParams(params, msg.reserveSlot(reqId));
        requestSender.handleRequest(10, params, msg, true);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Denies the given user's request and optionally removes the contact from a group.
     *
     * @param destUserKey    contact username
     * @param contactName    group name used for the removal
     * @param addToDenyList  whether the removal is also sent
     * @return request id
     */
    public final int sendDenyContact(String destUserKey, String contactName, boolean addToDenyList) {
        Object[] params = new Object[2];

        params[0] = "Deny";
        params[1] = destUserKey;

        Object[] addDenyParams = null;
        Transaction msg = createRequest();
        Transaction msg2 = null;
        int reqId = Transaction.nextId();
        msg.reserveSlot(reqId);

        // The deny (code 9) is encoded first. With addToDenyList, a removal (code 7) follows.
        requestSender.handleRequest(9, params, msg, true);
        addDenyParams = new Object[3];
        addDenyParams[0] = new Integer(7);
        addDenyParams[1] = destUserKey;
        addDenyParams[2] = contactName;
        if (addToDenyList) {
            // The removal shares the deny's transaction only when multiple transactions are
            // allowed and it still has room. Otherwise it gets its own transaction, sent after the
            // deny.
            if (hasMultipleTrans && transactionCount > msg.getCount()) {
                msg.setParams(addDenyParams, msg.reserveSlot(reqId));
                requestSender.handleRequest(7, addDenyParams, msg, true);
            } else {
                msg2 = createRequest();
                int slot2 = msg2.reserveSlot(reqId);

                msg2.setParams(addDenyParams, slot2);
                requestSender.handleRequest(7, addDenyParams, msg2, true);
                ProtocolHandler.send(msg, false);
                ProtocolHandler.send(msg2, false);
            }
        }
        if (msg2 == null) {
            ProtocolHandler.send(msg, false);
        }
        return reqId;
    }

    /**
     * Creates a private restricted list with the given name.
     *
     * @param listName list name
     * @return request id
     */
    public final int createRestrictedList(String listName) {
        Object[] params = null;
        Hashtable attr = new Hashtable();

        // Fixed attributes make the list private and restricted, and the caller's name is added as
        // NM.
        attr.put("AT", "Restricted");
        attr.put("AD", "T");
        attr.put("HT", "F");
        attr.put("PM", "F");
        attr.put("SE", "F");
        attr.put("TY", "Private");
        attr.put("VL", "0");

        // The list id is "wv:", the user key, "/" and the last five digits of the current
        // millisecond time. For example, a user key "user1" and a time ending in 12345 give
        // "wv:user1/12345".
        String timeTicks = "" + System.currentTimeMillis();
        // list id built from the user key and the last five digits of the current time
        String listID = "wv:" + userKey + "/" + timeTicks.substring(timeTicks.length() - 5, timeTicks.length());

        attr.put("NM", listName);
        params = new Object[4];
        params[0] = listID;
        params[1] = attr;
        params[2] = new Boolean(false);
        params[3] = new Boolean(false);

        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        int slot = msg.reserveSlot(reqId);

        Object[] params2 = new Object[2];
        params2[0] = listID;
        params2[1] = listName;
        msg.setParams(params2, slot);
        msg.setType("SYNC");
        requestSender.handleRequest(34, params, msg, true);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Sends a SYNC request for the given user with the extra values.
     *
     * @return request id
     */
    public final int sendFileRequest(String userKey, String transferId, String site, String[] recipients) {
        Object[] searchParams = new Object[1];
        searchParams[0] = userKey;

        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        int slot = msg.reserveSlot(reqId);
        // The slot stores 2 and the three values, while only the user key goes to the handler as
        // request code 33.
        Object[] params = new Object[4];
        params[0] = new Integer(2);
        params[1] = transferId;
        params[2] = site;
        params[3] = recipients;
        msg.setParams(params, slot);
        msg.setType("SYNC");
        requestSender.handleRequest(33, searchParams, msg, true);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Sends a text message to the given user with the alias flag set.
     *
     * @param userName  target username
     * @param text      message text
     */
    public final int sendAliasMessage(String userName, String text) {
        Object[] params = new Object[4];

        params[0] = userName;
        params[1] = text;
        params[2] = userKey;
        params[3] = Main.TRUE_VALUE;
        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        msg.setParams(userName, msg.reserveSlot(reqId));
        msg.setType("SYNC");
        requestSender.handleRequest(11, params, msg, true);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Sends a search by tag and status.
     *
     * @param tag        tag
     * @param status     status text
     * @param subscribe  flag stored with the request
     */
    public final int sendTagUpdate(String tag, String status, boolean subscribe) {
        // Double quotes in status are doubled before quoting. For example, tag X and status say
        // "hi" give (("say ""hi""",X)).
        String querystring = "((\"" + TextUtil.replace(status, "\"", "\"\"") + '"' + "," + tag + "))";
        Hashtable attr = new Hashtable();
        attr.put("SI", "F");

        Object[] params = new Object[3];
        params[0] = tag;
        params[1] = querystring;
        params[2] = attr;

        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        int slot = msg.reserveSlot(reqId);

        Object[] params2 = new Object[3];
        params2[0] = tag;
        params2[1] = status;
        params2[2] = new Boolean(subscribe);
        msg.setParams(params2, slot);
        msg.setType("SYNC");

        requestSender.handleRequest(32, params, msg, true);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Sends a contact list for a group, then a follow-up request for the same contacts.
     *
     * @return request id
     */
    public final int sendContactList(String[] contacts, String groupName, String groupId) {
        Object[] params = new Object[2];
        params[0] = groupName;
        params[1] = contacts;

        Object[] params2 = new Object[6];
        params2[0] = groupId;
        params2[1] = "GR";
        params2[2] = groupName;
        params2[3] = null;
        params2[4] = contacts;
        params2[5] = null;
        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        msg.reserveSlot(reqId);
        requestSender.handleRequest(35, params, msg, true);

        // With MT 1 the request 35 is sent alone before the follow-up request 36 is built.
        if (transactionCount <= 1) {
            ProtocolHandler.send(msg, true);
            msg = createRequest();
        }
        int slot = msg.reserveSlot(reqId);

        Object[] slotParams = new Object[2];
        slotParams[0] = params2[2];
        slotParams[1] = contacts;
        msg.setParams(slotParams, slot);
        requestSender.handleRequest(36, params2, msg, true);

        ProtocolHandler.send(msg, true);
        return reqId;
    }

    /**
     * Sends a chat invitation, then a follow-up request for the given chat.
     *
     * @param users    invitation target
     * @param chatId   chat for the follow-up request
     * @param from     sender user
     * @param message  invitation value
     * @param text     additional value
     */
    public final int sendChatInvite(String users, String chatId, String from, String message, String text) {
        Object[] params = new Object[7];
        params[0] = users;
        params[1] = new Boolean(false);
        params[2] = message;
        params[3] = ProtocolHandler.normalizeUserKey(from, this.communityId);
        params[4] = from;
        params[5] = userKey;
        params[6] = text;
        Object[] params2 = new Object[1];
        params2[0] = chatId;
        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        msg.reserveSlot(reqId);
        requestSender.handleRequest(38, params, msg, true);
        // With MT 1 the invitation (code 38) is sent alone before the request 39 for the chat is
        // built.
        if (transactionCount <= 1) {
            ProtocolHandler.send(msg, true);
            msg = createRequest();
        }
        msg.setParams(new Boolean(true), msg.reserveSlot(reqId));
        requestSender.handleRequest(39, params2, msg, true);
        ProtocolHandler.send(msg, true);
        return reqId;
    }

    /**
     * Leaves a chat.
     *
     * @param text chat target
     */
    public final int sendChatDecline(String text) {
        Object[] params = new Object[1];
        params[0] = text;
        Boolean leaveFlag = new Boolean(true);
        Transaction msg = createRequest();
        int reqId = Transaction.nextId();
        // A request 39 with a TRUE slot value, like the second half of sendChatInvite, but encoded
        // with false as the handler's last argument.
        msg.setParams(leaveFlag, msg.reserveSlot(reqId));
        requestSender.handleRequest(39, params, msg, false);
        ProtocolHandler.send(msg, false);
        return reqId;
    }

    /**
     * Sends one request per block-list entry, batching by the transaction count.
     *
     * @return request id, or -1 when there are no entries
     */
    public final int sendBlockListEntries(String[] blockListEntries) {
        Transaction msg = null;
        int id = -1;
        // A null or empty array returns -1 without creating a transaction.
        if (blockListEntries != null && blockListEntries.length > 0) {
            msg = createRequest();
            id = Transaction.nextId();

            for (int i = 0; i < blockListEntries.length; i++) {
                msg.reserveSlot(id);

                Object[] params = new Object[] {blockListEntries[i]};
                requestSender.handleRequest(44, params, msg, true);

                // Each entry is one request 44. Full transactions are sent inside the loop, and a
                // partly filled one is sent after it.
                if (transactionCount <= msg.getCount()) {
                    ProtocolHandler.send(msg, false);

                    msg = createRequest();
                }
            }
            if (msg.getCount() != 0) {
                ProtocolHandler.send(msg, false);
            }
        }
        return id;
    }

    /**
     * Sends a SYNC request without parameters.
     */
    public final int sendSyncRequest() {
        Transaction msg = createRequest();
        int id = Transaction.nextId();
        int slot = msg.reserveSlot(id);

        msg.setType("SYNC");
        Object[] params = new Object[1];
        // The slot stores 3, and request code 45 carries no parameters.
        params[0] = new Integer(3);
        msg.setParams(params, slot);
        requestSender.handleRequest(45, null, msg, true);
        ProtocolHandler.send(msg, false);
        return id;
    }

    /**
     * Sets the contact-sync flag passed with contact removals.
     */
    public final void disableContactSync() {
        // After this call, contact removals carry true in their contact-sync slot, and list
        // fetches skip the extra request 41.
        this.contactSyncEnabled = true;
    }

    /**
     * Returns a descriptor string for this manager.
     */
    public final String getDescription() {
        return "TransactionManager" + VersionInfo.getVersionTag();
    }

    /**
     * Reads persisted session data; always returns true.
     *
     * @param input stream containing persisted session state
     */
    public final boolean readIfPresent(DataInputStream input) throws IOException {
        // Delegates to readFrom, so a truncated record throws IOException instead of returning
        // false.
        this.readFrom(input);
        return true;
    }

    /**
     * Returns the transaction capacity negotiated by the server (MT tag).
     */
    public final int getTransactionCount() {
        // Returns the MT value last parsed by applyServerSettings, or 1 after login or a fresh
        // manager.
        return this.transactionCount;
    }

    // The names the session (CommunityUIHandler) and the MessageProcessor use.

    public final int updateRoom(Hashtable properties, String nickname) {
        // Each method below forwards to a method with a different name, and overloads are resolved
        // by parameter types. For example, the four-String sendFileRequest reaches the search
        // request, while the call with a String[] reaches the real file request, so the two never
        // call each other in a loop.
        return sendAliasRequest(properties, nickname);
    }

    public final int sendGroupAction(String firstName, String lastName, String alias) {
        return setOnlineStateTag(firstName, lastName, alias);
    }

    public final int sendChatInvite(String groupName, String topic) {
        return setMemberAction(groupName, topic);
    }

    public final int sendSyncRequest(String groupId) {
        // Leaves the chat named by groupId through sendChatDecline.
        return sendChatDecline(groupId);
    }

    public final int sendContactsRequest(String listName) {
        return createRestrictedList(listName);
    }

    public final int sendContactList(Vector contacts, boolean useDefaultUrl) {
        // Sends billing data, not a contact list.
        return sendBillingData(contacts, useDefaultUrl);
    }

    public final int sendBillingRequest(String username) {
        return requestBilling(username);
    }

    public final int sendGroupMessage(String[] contacts, String groupName, String groupId) {
        return sendContactList(contacts, groupName, groupId);
    }

    public final int sendChatDecline(String users, String chatId, String from, String message, String text) {
        return sendChatInvite(users, chatId, from, message, text);
    }

    public final int sendRecipients(String[] entries) {
        return sendBlockListEntries(entries);
    }

    /** The public room list (ActionTask 64 through CommunityUIHandler.getConnectionCount). */
    public final int getSessionCount() {
        // Returns the id of a request-45 sync message, not a count.
        return sendSyncRequest();
    }

    public final int getConnectionCount() {
        // Returns the negotiated transaction count.
        return getTransactionCount();
    }

    public final boolean isConnected() {
        return isActive();
    }

    /**
     * Pause and resume touch only the push channel and the poller of this community; the session
     * stays signed in.
     */
    public final void resume() {
        ChannelRegistry.getInstance().setActive(this.communityId, true);
    }

    public final void suspend() {
        ChannelRegistry.getInstance().setActive(this.communityId, false);
    }

    public final void setEnabled(boolean enabled) {
        setActive(enabled);
    }

    /**
     * Without keep-alive the channel and the poller of this community are closed.
     */
    public final void setKeepAlive(boolean keepAlive) {
        // Passing true changes nothing. Passing false closes channel and poller but leaves the
        // notifier running.
        if (!keepAlive) {
            disconnect(false);
        }
    }

    public final void setOnlineMode(boolean online) {
        setOnlineState(online);
    }

    public final void completeSync() {
        disableContactSync();
    }

    /**
     * Once the presence of the whole contact list has been applied, the push channels are
     * opened and polling starts.
     */
    public final int commit() {
        // Returns the id of the CIR poll sent by startConnection.
        return startConnection();
    }

    public final int sendFileRequest(String descriptor, String userScreenIndex, String userPresenceStatus, String query) {
        return sendSearchRequest(descriptor, userScreenIndex, userPresenceStatus, query);
    }

    public final int sendSearchRequest(String userKey, String transferId, String site, String[] recipients) {
        return sendFileRequest(userKey, transferId, site, recipients);
    }
}
