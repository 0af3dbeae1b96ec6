/*
 * Turns UI commands into work: each ChatAction carries an account id, a numeric action code and an
 * optional payload, and run() dispatches on the code to screens, alerts, camera and image
 * handling, or to requests through the account's CommunityUIHandler. Most request actions store
 * the returned request id with setPendingRequestId and show progress screen 4 through
 * showProgressDialog, whose softkey usually runs action 18 to answer that pending request and
 * leave the progress screen. Actions that need consent first call showConfirmation, which posts an
 * alert whose yes-softkey is a copy of the action with confirmed set, so running that copy does
 * the work after clearPending. Startup runs as a chain: -2 ends in screen 51 or
 * continueAfterApnCheck, which either pushes screen 50 or runs 63, and 63 runs action 0 and so
 * showTermsOrHome. All instances share the static AppController singleton held in core.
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

public final class ChatAction extends UiAction {
	
	/**
	 * Community index passed to every AppController, Strings and AlertManager call; the startup
	 * chain and action 63's follow-up use -1.
	 */
	private int accountId;
	/**
	 * Selects the branch taken in run(); continueAfterApnCheck overwrites it with 63 on this same
	 * object before running it again.
	 */
	private int action;
	/**
	 * Its type depends on the action: Contact2, String, Integer, Hashtable, Vector, Group or
	 * UiAction, and the casts in run() rely on the caller passing the matching type.
	 */
	private Object payload;
	
	/**
	 * Set by the constructor from a Contact2's key or from a String payload and left null for any
	 * other payload; block, policy, remove and leave actions send it as the contact key.
	 */
	private String targetKey;
	/**
	 * False on construction; showConfirmation builds a copy with it set so that the alert's
	 * yes-softkey skips the question, and clearPending and the sign-out and clear branches reset
	 * it.
	 */
	private boolean confirmed;
	
	/**
	 * One AppController shared by every instance and by the static helpers showProgressDialog and
	 * openScreen.
	 */
	private static AppController core = AppController.getInstance();
	
	/**
	 * Stores the three values and derives targetKey, so a payload given here is the only way
	 * targetKey gets set outside showConfirmation.
	 */
	public ChatAction(int accountId, int action, Object payload) {
		this.accountId = accountId;
		this.action = action;
		this.payload = payload;
		
		if (payload != null && payload instanceof Contact2) {
			targetKey = ((Contact2) payload).getKey();
		}
		else if (payload != null && payload instanceof String) {
			targetKey = (String) payload;
		}
	}
	
	/**
	 * Without a payload targetKey stays null, so this form suits only actions that need no
	 * contact, such as 5, 18, 98 or 99.
	 */
	public ChatAction(int accountId, int action) {
		
		this(accountId, action, null);
	}
	
	/**
	 * Ends the startup chain: shows screen 1 when the user is not signed in and general terms are
	 * configured, and starts billing for this action's account in every other case.
	 */
	private void showTermsOrHome() {
		
		// With fewer than two communities case -2 skips its own UiStyle.reload, so the style is
		// reloaded here instead.
		if (AppController.communityCount < 2) {
			
			UiStyle.reload();
		}
		
		boolean showTerms = ConfigManager.getInstance().getBoolean("displayGeneralTerms", false);
		
		// Both conditions are needed: a signed-in user, or the "displayGeneralTerms" flag left at
		// its default false, goes straight to billing.
		if (!core.getSignedIn() && showTerms) {
			
			// Resets the current community to -1 before screen 1 is pushed, so that screen is not
			// tied to any community.
			AppController.setCurrentCommunity(-1);
			
			core.pushScreen(1);
		
			// The string cache is cleared only when the application auto-started; a manual start
			// keeps it.
			if (core.getAutoStart()) {
				
				StringUtil.clearCache();
			}
		}
		else {
		
			// Runs for the account of this action, which is -1 when reached through action 63's
			// ChatAction(-1, 0).
			BillingManager.getInstance(accountId).startBilling();
		}
	}
	
	/**
	 * Decides whether the APN alert screen comes before the configuration-update check; case -2
	 * and case 71 both enter here.
	 */
	private void continueAfterApnCheck() {
		
		boolean active = ConfigManager.getInstance().getBoolean("APNAlertOn", false);
		
		// Either a false "APNAlertOn" flag or a disabled retry is enough to skip screen 50.
		if (!active || !core.getRetryEnabled()) {
		
			// Changing action on this object and calling run() again makes it take case 63 at
			// once, in the same call stack; the object keeps code 63 afterwards.
			action = 63;
			run();
		}
		else {
		
			// Pushes screen 50 with null data and parameter 1 instead; nothing here continues the
			// chain, and case 71 is how this method is entered again.
			core.pushScreenWithParams(50, null, 1);
		}
	}
	
	/**
	 * Shows the connecting screen and then starts either a login (action 33) or a connect (action
	 * 2) on the account's CommunityState.
	 */
	private void showProgress(boolean isLogin) {
		
		ConfigManager cm = ConfigManager.getInstance();
		
		String message;
		
		boolean uniformLabel = cm.getCommunityBoolean(accountId, "uniformTextInProgressScreen", false);
		
		// Layout mode 0 or the "uniformTextInProgressScreen" flag picks the prefixed text; any
		// other layout without the flag uses UNIFORM_PROGRESS.
		if (UiStyle.layoutMode == 0 || uniformLabel) {
			
			// The "$" in STATUS_PREFIX is replaced by the application name, then a space and the
			// account user name are appended: prefix "Connecting to $", name "Chat" and user
			// "user1" give "Connecting to Chat user1".
			message = StringUtil.replace(Strings.getLocalizedText(accountId, Strings.STATUS_PREFIX), "$", Strings.getLocalizedText(accountId, Strings.APP_NAME));
			
			message += " " + AppController.getCommunityState(accountId).getUsername();
		}
		else {
			
			message = Strings.getLocalizedText(accountId, Strings.UNIFORM_PROGRESS);
		}
		
		// The right softkey runs action 5, which answers the pending request with false, unlike
		// action 18 which answers with true.
		Action cmdAbort = new Action(Strings.getLocalizedText(accountId, Strings.CMD_CONTINUE),
				new ChatAction(accountId, 5));
		
		// A null payload or one equal to Main.TRUE_VALUE shows the progress screen; any other
		// payload only replaces screen 4 without bringing it forward.
		boolean showDialog = payload == null || payload.equals(Main.TRUE_VALUE);
		
		// The progress screen is set up before the login or connect call below starts the request.
		ChatAction.showProgressDialog(accountId, message, 0, new SoftkeyBar(null, cmdAbort), showDialog);
		
		if (isLogin) {
		
			// Login marks the password as remembered and then resets the credentials, in that
			// order.
			AppController.getCommunityState(accountId).markRememberPassword();
			AppController.getCommunityState(accountId).resetCredentials();
		}
		else {
		
			AppController.getCommunityState(accountId).connect();
		}
	}
	
	/**
	 * Packs the message, progress mode and softkey bar into the keys "messageText", "progressMode"
	 * and "commandLine", replaces the account's screen 4 with them and, if asked, shows it through
	 * openScreen; this file passes progress mode 0 or 1.
	 */
	public static void showProgressDialog(int accountId, String message, int progressMode, SoftkeyBar cmdLine, boolean showDialog) {
		
		Hashtable params = new Hashtable();
		
		params.put("messageText", message);
		params.put("progressMode", new Integer(progressMode));
		params.put("commandLine", cmdLine);
		
		// Screen 4 is replaced even when showDialog is false, so its content is ready whenever it
		// is later shown.
		core.replaceScreen(accountId, 4, params);
		
		if (showDialog) {
			
			ChatAction.openScreen(accountId);
		}
	}
	
	/**
	 * Sends the block request for targetKey, with removeContact also asking for removal, keeps its
	 * request id and shows a progress screen that action 18 can abort.
	 */
	private void showSendResult(boolean removeContact) {
		
		// The returned id becomes the pending request that action 18 or 5 later answers.
		int packetId = AppController.getCommunityData(accountId).blockContact(targetKey, removeContact);
		
		AppController.getCommunityState(accountId).setPendingRequestId(packetId);
		
		ConfigManager cm = ConfigManager.getInstance();
		
		boolean closeConversation = cm.getCommunityBoolean(accountId, "closeConversationWhenBlocking", false);
		
		// The conversation is closed when the contact is removed or when
		// "closeConversationWhenBlocking" is set; payload must be a Contact2 for that cast.
		if (removeContact || closeConversation) {
		
			// The getInstance() result is discarded and closeContact is called statically.
			ContactManager.getInstance();
			ContactManager.closeContact(accountId, (Contact2) payload);
		}
		
		String message = Strings.getLocalizedText(accountId, Strings.MSG_UPDATING_BLOCK);
		
		// Removing uses the blocking text, a plain block keeps the updating text.
		if (removeContact) {
		
			message = Strings.getLocalizedText(accountId, Strings.MSG_BLOCKING_CONTACT);
		}
		
		Action cmdCancel = new Action(Strings.getLocalizedText(accountId, Strings.CMD_ABORT),
			new ChatAction(accountId, 18));
		
		ChatAction.showProgressDialog(accountId, message, 0, new SoftkeyBar(null, cmdCancel), true);
	}
	
	/**
	 * Sends a contact-policy update for targetKey; action 19 passes true to allow and action 8
	 * false to deny, and the progress text follows that flag.
	 */
	private void showSendStatus(boolean sendAuth) {
		
		int packetId = AppController.getCommunityData(accountId).updateContactPolicy(targetKey, sendAuth);
		
		AppController.getCommunityState(accountId).setPendingRequestId(packetId);
		
		String message = Strings.getLocalizedText(accountId, Strings.MSG_DENYING);
		
		if (sendAuth) {
		
			message = Strings.getLocalizedText(accountId, Strings.MSG_ALLOWING);
		}
		
		Action cmdCancel = new Action(Strings.getLocalizedText(accountId, Strings.CMD_ABORT),
			new ChatAction(accountId, 18));
		
		ChatAction.showProgressDialog(accountId, message, 0, new SoftkeyBar(null, cmdCancel), true);
	}
	
	/**
	 * Sends an add-contact request (action 17) or a group message request (action 28) for the
	 * contact, then shows progress or, when no request was sent, an error alert.
	 */
	private void sendMessage(Contact2 contact, boolean group) {
		
		CommunityUIHandler cdh = AppController.getCommunityData(accountId);
		
		String user = cdh.getUserName();
		String key = contact.getKey();
		String nick = contact.getNickName();
		
		// An empty nickname is kept as "" while "sendEmptyNickName" is true, its default; when
		// false the key is sent instead, so key "a@x" with nickname "" sends "a@x".
		if (nick.equals("")) {
			
			boolean sendEmpty = ConfigManager.getInstance().getCommunityBoolean(accountId, "sendEmptyNickName", true);
			
			nick = (sendEmpty) ? nick : key;
		}
		
		if (group) {
			
			AppController.getCommunityState(accountId).setPendingRequestId(cdh.sendGroupMessage(key, nick, user));
		}
		else {
		
			AppController.getCommunityState(accountId).setPendingRequestId(cdh.addContact(key, nick, user));
		}
		
		// The id is read back from the community state, and -1 is taken to mean the request could
		// not be sent.
		int pendingRequestId = AppController.getCommunityState(accountId).getPendingRequestId();
		
		if (pendingRequestId == -1) {
			
			showErrorDialog(key, nick);
		}
		else {
			
			// Aborting the progress screen runs action 18 to answer the pending request.
			ChatAction cmdCancel = new ChatAction(accountId, 18);
			
			String message = Strings.getLocalizedText(accountId, Strings.MSG_ADDING_CONTACT);
			
			SoftkeyBar cmdAbort = new SoftkeyBar(null, new Action(Strings.getLocalizedText(accountId, Strings.CMD_ABORT), cmdCancel));
			
			ChatAction.showProgressDialog(accountId, message, 0, cmdAbort, true);
		}
	}
	
	/**
	 * Builds and posts an error alert for a failed add; the value returned by getErrorCountFor(-1)
	 * is used as the error code for both the message lookup and the checks below.
	 */
	private void showErrorDialog(String contactKey, String nickName) {
		
		int errorCode = AppController.getCommunityData(accountId).getErrorCountFor(-1);
		
		String debugErrorKey = "Error key from CORE: [" + errorCode + "]";
	    String debugErrorDesc = "Error description from CORE: [" + AppController.getCommunityData(accountId).getErrorMessage(errorCode) + "]";
   
	    Hashtable hashtable = new Hashtable();
	    String message = AppController.getCommunityData(accountId).getErrorMessage(errorCode);
	    int maxContacts;
	   
	    // For the contact-limit error the first "%" pass puts in "maxContactsNumber", default 150;
	    // for other errors an empty contact key swaps in ERR_EMPTY_CONTACT_KEY.
	    if (errorCode == ErrorCodes.MAX_CONTACTS_REACHED) {
		   
	    	maxContacts = ConfigManager.getInstance().getCommunityInt(accountId, "maxContactsNumber", 150);
	    	
	    	if (message.indexOf('%') != -1) {
	    		
	    		message = StringUtil.replace(message, "%", String.valueOf(maxContacts));
	    	}
	    }
	    else {
	    	
	    	if (contactKey.equals("")) {
	    		message = Strings.getLocalizedText(accountId, Strings.ERR_EMPTY_CONTACT_KEY);
	    	}
	    }
	    
	    hashtable.put("title", Strings.getLocalizedText(accountId, Strings.APP_NAME));
	    
	    // Runs after the limit substitution, so only a "%" still left then is filled with the
	    // nickname: "Cannot add %" with nickname "x" gives "Cannot add x".
	    if (message.indexOf('%') != -1) {
		    message = StringUtil.replace(message, "%", nickName);
	    }
	    
	    // Codes above 99 get their number on a new line: code 120 turns "Cannot add x" into
	    // "Cannot add x" plus "(code: 120)" below it.
	    if (errorCode > 99) {
	    	message = message + "\n" + "(code: " + errorCode + ")";
	    }
	    
	    hashtable.put("text", message);
	    
	    // The only softkey is OK on the left, running action 98 to acknowledge the alert.
	    SoftkeyBar cmdLine = new SoftkeyBar(new Action(Strings.getLocalizedText(accountId, Strings.CMD_OK), new ChatAction(accountId, 98)), null);
		
	    hashtable.put("cmdLine", cmdLine);
	    
	    AlertManager.getInstance().postAlertDefault(accountId, 16, hashtable);
	}
	
	/**
	 * Fills a title and question for the given confirmation event and posts an alert whose
	 * yes-softkey reruns this action confirmed and whose no-softkey runs action 98.
	 */
	private void showConfirmation(int eventType) {
		
		String title = "";
		String label = "";
		
		String contactName = "";
		
		// Only the contact events 6, 7 and 9 read a name, and only when a payload exists; payload
		// must then be a Contact2.
		if ((eventType == 6 ||
				eventType == 7 ||
				eventType == 9) && payload != null) {
			
			Contact2 contact = (Contact2) payload;
			
			contactName = contact.getNickName();
			
			// A null or empty nickname falls back to the contact key.
			if (contactName == null || contactName.length() < 1) {
				
				contactName = contact.getKey();
			}
			
			int index = contactName.indexOf(ProtocolHandler.frameStart);
			
			// Cuts the name at the first ProtocolHandler.frameStart: a name with it at index 5
			// keeps characters 0 to 4.
			if (index != -1) {
				
				contactName = contactName.substring(0, index);
			}
		}
		
		// Event types without a case leave title and label empty and still post the alert.
		switch (eventType) {
		
			case 6:
				
				title = Strings.getLocalizedText(accountId, Strings.TITLE_REMOVE_CONTACT);
				
				label = Strings.getLocalizedText(accountId, Strings.TEXT_DO_YOU_WANT) +
				" " + Strings.getLocalizedText(accountId, Strings.TEXT_REMOVE) +
				" " + contactName +
				" " + Strings.getLocalizedText(accountId, Strings.TEXT_FROM_LIST) + "?";
				
				break;
			
			case 7:
				
				title = Strings.getLocalizedText(accountId, Strings.TITLE_BLOCK_CONTACT);
				
				// The block question names the contact twice, once in the question and once in the
				// note that follows.
				label = Strings.getLocalizedText(accountId, Strings.TEXT_DO_YOU_WANT) +
				" " + Strings.getLocalizedText(accountId, Strings.TEXT_BLOCK) +
				" " + contactName + "?" +
				" " + Strings.getLocalizedText(accountId, Strings.TEXT_CONTACT) +
				" " + contactName +
				" " + Strings.getLocalizedText(accountId, Strings.TEXT_WILL_NOT_SEE);
				
				break;
			
			case 9:
				
				title = Strings.getLocalizedText(accountId, Strings.TITLE_REMOVE_AND_BLOCK);
				
				label = Strings.getLocalizedText(accountId, Strings.TEXT_DO_YOU_WANT) +
				" " + Strings.getLocalizedText(accountId, Strings.TEXT_BLOCK) +
				" " + Strings.getLocalizedText(accountId, Strings.TEXT_AND) +
				" " + Strings.getLocalizedText(accountId, Strings.TEXT_REMOVE) +
				" " + contactName+
				" " + Strings.getLocalizedText(accountId, Strings.TEXT_FROM_LIST) + "? " +
				Strings.getLocalizedText(accountId, Strings.TEXT_CONTACT) +
				" " + contactName +
				" " + Strings.getLocalizedText(accountId, Strings.TEXT_WILL_NOT_SEE);
				
				break;
				
			case 12:
				
				title = Strings.getLocalizedText(accountId, Strings.TITLE_SIGN_OUT);
				
				label = Strings.getLocalizedText(accountId, Strings.HINT_TEXT);
				
				break;
				
			case 15:
				
				title = Strings.getLocalizedText(accountId, Strings.TITLE_CLEAR_CONVERSATIONS);
				
				label = Strings.getLocalizedText(accountId, Strings.TEXT_CLEAR_CONVERSATIONS);
				
				break;
				
			case 26: {
				
				title = Strings.getLocalizedText(accountId, Strings.TITLE_EXIT);
				
				// The template must contain "$1", with "$2" and "$3" both after it, since
				// everything before "$1" is dropped.
				String label0 = Strings.getLocalizedText(accountId, Strings.TEXT_EXIT_TEMPLATE);
				
				// the template's "$1" part is replaced by a global text, "$2" and "$3" by the sign-out title
				
				String label1 = Strings.getText(0);
				
				int index = 0;
				
				index = label0.indexOf("$1");
				
				// Template "Exit $1? $2 and $3 first" with global text G and sign-out title T
				// becomes "G? T and T first".
				label1 = label1 + label0.substring(index + 2, label0.length());
				
				index = label1.indexOf("$2");
				
				label1 = label1.substring(0, index) + Strings.getLocalizedText(accountId, Strings.TITLE_SIGN_OUT) + label1.substring(index + 2, label1.length());
				
				index = label1.indexOf("$3");
				
				label = label1.substring(0, index) + Strings.getLocalizedText(accountId, Strings.TITLE_SIGN_OUT) + label1.substring(index + 2, label1.length());
				
				break;
			}
				
			case 49:
				
				title = Strings.getLocalizedText(accountId, Strings.TITLE_CALL);
				
				label = Strings.getLocalizedText(accountId, Strings.TEXT_CONFIRM_COST);
				
				break;
				
			case 50:
				
				title = Strings.getLocalizedText(accountId, Strings.TITLE_SMS);
				
				label = Strings.getLocalizedText(accountId, Strings.TEXT_CONFIRM_COST);
				
				break;
				
			case 51:
				
				title = Strings.getLocalizedText(accountId, Strings.TITLE_BROWSE);
				
				label = Strings.getLocalizedText(accountId, Strings.TEXT_CONFIRM_COST);
				
				break;
				
			case 68:
				
				title = Strings.getLocalizedText(accountId, Strings.TITLE_MMS);
				
				label = Strings.getLocalizedText(accountId, Strings.TEXT_CONFIRM_COST);
				
				break;
				
			case 73:
				
				title = Strings.getLocalizedText(accountId, Strings.TITLE_SIGN_OUT) + " - " +  Strings.getLocalizedText(accountId, Strings.TITLE_ALL);
				
				label = Strings.getLocalizedText(accountId, Strings.HINT_TEXT);
				
				break;
			
			default:
				
				break;
		}
		
			
		Hashtable hashtable = new Hashtable();
		
		hashtable.put("text", label);
		hashtable.put("title", title);
		
		// The yes-action is built with no payload, so payload and targetKey are copied by hand;
		// without the copy the confirmed run would act on a null contact.
		ChatAction chatAction = new ChatAction(accountId, action);
		
		chatAction.confirmed = true;
		chatAction.payload = payload;
		chatAction.targetKey = targetKey;
		
		SoftkeyBar bar = new SoftkeyBar(
			new Action(Strings.getLocalizedText(accountId, Strings.CMD_YES), chatAction),
			new Action(Strings.getLocalizedText(accountId, Strings.CMD_NO), new ChatAction(accountId, 98)));
		
		hashtable.put("cmdLine", bar);
		
		// The exit question uses alert type 128, every other event alert type 8.
		if (eventType == 26) {
			
			AlertManager.getInstance().postAlertFull(accountId, 128, true, hashtable, true);
		}
		else {
		
			AlertManager.getInstance().postAlertFull(accountId, 8, true, hashtable, true);
		}
	}
	
	/**
	 * Executes the work for the action code; branches that return early and those that break end
	 * run() the same way, since nothing follows the switch.
	 */
	public final void run() {
		
		switch (action) {
			case -2: {
			
				ConfigManager config = ConfigManager.getInstance();
				
				// Splash wait in milliseconds: 500, raised to 1500 when fewer than two communities
				// exist.
				int splashDelay = 500;
				
				if (AppController.communityCount < 2) {
					
					splashDelay += 1000;
				}
				
				boolean splashEnabled = config.getBoolean("displaySplashScreen", false);
				
				// The splash shows only with "displaySplashScreen"; landscape uses the long image.
				if (splashEnabled) {
					
					ImageViewer splash = ImageViewer.getInstance(-1);
					
					String logoImage = UiStyle.landscape ? "splash_long.png" : "splash.png";
					
					splash.showImage(UiStyle.loadImage(logoImage, false));
					
					MainCanvas.getInstance().setDisplay(splash);
				}
				
				StringUtil.initLocale();
					
				ConfigManager.getInstance().initKeyMap();
				
				// A failure resetting input keys is ignored so startup continues.
				try {
				
					InputKeys.resetDefaults();
				}
				catch (Exception exp) {}

				// The sleep keeps the splash visible for splashDelay whether or not the splash was
				// shown.
				try {
		
					Thread.sleep(splashDelay);
				}
				catch (Exception exp) {}
				
				// Two or more communities reload the style and initialise communities here; with
				// fewer, showTermsOrHome reloads the style later.
				if (AppController.communityCount >= 2) {
				
					UiStyle.reload();
					
					AppController.getInstance().initCommunities();
				}
				
				boolean promo = config.getBoolean("enableSubscriptionSms", false);
				
				// The subscription screen 51 is pushed only when "enableSubscriptionSms" is set
				// and the user is not subscribed; otherwise the APN check follows.
				if (promo && !core.getSubscribed()) {
					
					AppController.getInstance().pushScreen(51);
				}
				else {
					
					continueAfterApnCheck();
				}
				
				break;
			}
			
			case -1:
			
				// Any exception stops the remaining reloads silently, and showTermsOrHome still
				// runs.
				try {
			
					AppController.initServiceIndices();
					
					Strings.getInstance().reload();
					
					ConfigManager.getInstance().initKeyMap();
				}
				catch (Exception exp) {}
				
				showTermsOrHome();
				
				break;
			
			case 0:
			
				showTermsOrHome();
				
				break;
			
			case 1: {
			
				ConfigManager cm = ConfigManager.getInstance();
				
				boolean showCommScreen = cm.getBoolean("CommSelScreen", true);
				
				boolean showCommScreenOnResume = cm.getBoolean("CommSelScreenOnResumeHide", true);
				
				boolean communitiesChanged = core.getDirty();
				
				int selectionCount = ConfigManager.getSelectionCommunityCount();
				
				// Screen 48 needs the flag, more than one community or selectable community, and
				// either the resume flag or unchanged communities: flag true, one community,
				// selection count 2, resume flag false and dirty true leads to initCommunities.
				if (showCommScreen && (AppController.communityCount > 1 || selectionCount > 1) &&
						(showCommScreenOnResume || !communitiesChanged)) {
					
					core.pushScreen(48);
				}
				else {
					
					core.initCommunities();
				}
				
				// Clearing the dirty mark and saving run in both branches.
				core.clearDirty();
				core.saveSettings();
				
				break;
			}
			
			case 2:
				
				showProgress(false);
				
				break;
			
			case 3:
				
				// Shows screen 5 for the account and then shows it as current.
				core.showScreen(accountId, 5);
				
				ChatAction.openScreen(accountId);
				
				break;
			
			case 5: {
				
				String message = Strings.getLocalizedText(accountId, Strings.MSG_CANCELLING);
				
				// The cancelling screen has no softkeys, so the cancel itself cannot be aborted.
				ChatAction.showProgressDialog(accountId, message, 0, new SoftkeyBar(null, null), true);
				
				// "cancelTimeout", default 10000, becomes the transport watchdog timeout while the
				// cancel is answered.
				int timeout = ConfigManager.getInstance().getInt("cancelTimeout", 10000);
				
				TransportThread.getInstance().setWatchdogTimeout(timeout);
				
				int packetId = AppController.getCommunityState(accountId).getPendingRequestId();
				
				// The pending request is answered with false, then the id is reset to -1 so no
				// later action answers it again.
				AppController.getCommunityData(accountId).respondToRequest(packetId, false);
				AppController.getCommunityState(accountId).setPendingRequestId(-1);
				
				break;
			}
			
			case 6: {
				
				// The first run only asks; the confirmed copy returns here with confirmed set.
				if (!confirmed) {
					
					showConfirmation(6);
					
					return;
				}
				
				clearPending();
				
				CommunityUIHandler cdh = AppController.getCommunityData(accountId);
				
				boolean removeFromGroup = false;
				
				ConfigManager cm = ConfigManager.getInstance();
				
				// With "EnableRemoveContactFormAllGroups" true, its default, the contact is moved
				// by renameContact instead of being removed.
				boolean allGroups = cm.getCommunityBoolean(accountId, "EnableRemoveContactFormAllGroups", true);
				
				String currentGroup = null;
				
				BaseListScreen mainScreen = MainCanvas.getInstance().getMainScreen();
				
				// Per-group removal applies only when the flag is false and the main screen is the
				// contact list.
				if (!allGroups && mainScreen instanceof ContactListScreen2) {
					
					currentGroup = ((ContactListScreen2) mainScreen).findLastGroupName();
					
					Contact2 toDelete = cdh.getContact(targetKey);
					
					// The default group is excluded, and the contact must be in the current group,
					// for removeFromGroup to be set.
					if (!StringUtil.matchesGroup(currentGroup, ContactGroup.defaultName, accountId) &&
							toDelete.isInGroup(currentGroup, accountId)) {
							
						removeFromGroup = true;
					}
				}
				
				if (removeFromGroup) {
					
					AppController.getCommunityState(accountId).setPendingRequestId(cdh.renameContact(targetKey, currentGroup));
				}
				else if (allGroups) {
					
					ContactManager.getInstance();
					
					Contact2 contact = ContactManager.findContact(targetKey, accountId);
					
					// The target group is the contact's first group, or the own user name when the
					// contact is not found or has no groups.
					String group = cdh.getUserName();
					
					Vector groups;
					
					if (contact != null && (groups = contact.getGroups()) != null && groups.size() > 0) {
						
						group = (String) groups.elementAt(0);
					}
					
					AppController.getCommunityState(accountId).setPendingRequestId(AppController.getCommunityData(accountId).renameContact(targetKey, group));
				}
				else {
					
					// Reached only when the flag is false and the group test failed, so the
					// contact is removed outright.
					AppController.getCommunityState(accountId).setPendingRequestId(cdh.removeContact(targetKey));
				}
				
				// Aborting the removal runs action 18.
				Action cmdCancel = new Action(Strings.getLocalizedText(accountId, Strings.CMD_ABORT),
					new ChatAction(accountId, 18));
				
				ChatAction.showProgressDialog(accountId, Strings.getLocalizedText(accountId, Strings.MSG_REMOVING_CONTACT), 0, new SoftkeyBar(null, cmdCancel), true);
				
				break;
			}
			
			case 7:
				
				// Action 7 blocks without removing; the confirmed run calls showSendResult(false).
				if (!confirmed) {
					
					showConfirmation(7);
				}
				else {
				
					clearPending();
					
					showSendResult(false);
				}
				
				break;
			
			case 8:
				
				showSendStatus(false);
				
				break;
			
			case 9:
				
				if (!confirmed) {
				
					showConfirmation(9);
					
					return;
				}
					
				clearPending();
				
				// showSendResult(true) removes and closes the contact before the code below reads
				// the flag again.
				showSendResult(true);
				
				if (payload instanceof Contact2) {
					
					Contact2 contact = (Contact2) payload;
					
					ConfigManager cm = ConfigManager.getInstance();
					
					boolean close = cm.getCommunityBoolean(accountId, "closeConversationWhenBlocking", false);
					
					// With "closeConversationWhenBlocking" set, an open chat screen is also left
					// by sending it the "BACK" command.
					if (close) {
						
						ContactManager.getInstance();
						ContactManager.closeContact(accountId, contact);
						
						if (MainCanvas.getInstance().getMainScreen() instanceof ChatScreen) {
							
							((ChatScreen) MainCanvas.getInstance().getMainScreen()).onCommand("BACK");
						}
					}
					
					return;
				}
				
				break;
			
			case 10: {
				
				// The community current before this action is kept so its alert is acknowledged at
				// the end.
				int currentAccount = AppController.getCurrentCommunity();
				
				// An account id of -1 leaves the current community unchanged.
				if (accountId != -1) {
				
					AppController.setCurrentCommunity(accountId);
				}
				
				// Only an unlocked contact manager checks for a pending chat; a locked one goes
				// straight to handleContact.
				if (!ContactManager.isLocked(accountId)) {
					
					Contact2 contact = (Contact2) payload;
					
					if (contact.getPendingChat() == null) {
						
						Hashtable params = new Hashtable();
						
						params.put("title", Strings.getLocalizedText(accountId, Strings.APP_NAME));
						
						String retryText = Strings.getLocalizedText(accountId, Strings.ERR_NO_CONVERSATION);
						
						// Only the first "%" is replaced by formatted text 5: "No chat with %."
						// becomes the part before it, that text, then ".".
						if (retryText.indexOf('%') != -1) {
							
							retryText = retryText.substring(0, retryText.indexOf('%')) +
								Strings.getLocalizedTextFormatted(accountId, 5, false) + 
								retryText.substring(retryText.indexOf('%') + 1, retryText.length());
						}
						
						params.put("text", retryText);
						
						AlertManager.getInstance().postAlert(accountId, 16, true, params);
						
						// Returns without handling the contact and without acknowledging the
						// alert.
						return;
					}
				}
				
				ContactManager.getInstance().handleContact((Contact2) payload, accountId);
				
				// Acknowledges the alert of the community that was current before the switch.
				AlertManager.getInstance().acknowledgeAlert(currentAccount);
				
				break;
			}
				
			case 11: {
				
				// payload must be an Integer holding the role; it is applied to the own member id.
				int role = ((Integer) payload).intValue();
				
				AppController.getCommunityData(accountId).setMemberRole(role, AppController.getCommunityData(accountId).getOwnContact().getMemberId());
				
				MainCanvas.getInstance().resetLayers();
				
				break;
			}
				
			case 12: {
				
				ContactManager.getInstance();
				
				// With no contacts the sign-out question is skipped.
				if (ContactManager.getCount(accountId) == 0) {
					
					confirmed = true;
				}
				
				if (!confirmed) {
					
					showConfirmation(12);
				}
				else {
					
					confirmed = false;
					
					// Signing out first clears conversations through refreshConversations, then
					// clears the alert and saves settings.
					refreshConversations();
					
					AlertManager.getInstance().clearAlert(accountId);
					
					AppController.storedText = "UserControllerAction.signOut()";
					
					AppController.getInstance().saveSettings();
					
					AlertManager.getInstance().tryClaim(accountId);
					
					// The refreshContacts request id becomes the pending request; the progress
					// screen has no softkeys.
					int packet = AppController.getCommunityData(accountId).refreshContacts();

					AppController.getCommunityState(accountId).setPendingRequestId(packet);
					
					String label = Strings.getLocalizedText(accountId, Strings.MSG_SIGNING_OUT);
					
					ChatAction.showProgressDialog(accountId, label, 0, new SoftkeyBar(null, null), true);
				}
				
				break;
			}
				
			case 13: {
				
				Hashtable params = new Hashtable();
				
				params.put("contact", payload);
				
				// Screen 13 gets the payload under "contact" before returning home.
				core.replaceScreen(accountId, 13, params);
				
				core.returnToHome();
				
				break;
			}
				
			case 14: {
				
				String id = (String) payload;
				
				// payload must be the invite id as a String; the accepting screen's softkey runs
				// action 18.
				int packetId = AppController.getCommunityData(accountId).acceptInvite(id);
				
				AppController.getCommunityState(accountId).setPendingRequestId(packetId);
				
				String label = Strings.getLocalizedText(accountId, Strings.MSG_ACCEPTING_INVITE);
				
				ChatAction cmdRetry = new ChatAction(accountId, 18);
				
				ChatAction.showProgressDialog(accountId, label, 0, new SoftkeyBar(null, new Action(Strings.getLocalizedText(accountId, Strings.CMD_CONTINUE), cmdRetry)), true);
				
				break;
			}
				
			case 15:
				
				if (!confirmed) {
					
					showConfirmation(15);
				}
				else {
					
					// The flag is reset before clearing so this object would ask again if rerun.
					confirmed = false;
					
					refreshConversations();
				}
				
				break;
				
			case 16:
				
				MainCanvas.getInstance().resetLayers();
				
				break;
				
			case 17:
				
				// Any payload that is not a Contact2, null included, is treated as a Vector; null
				// then reaches the no-contacts alert.
				if (payload instanceof Contact2) {
					
					sendMessage((Contact2) payload, false);
				}
				else {
				
					showSelectionList((Vector) payload);
				}
				
				break;
				
			case 18: {
				
				int packetId = AppController.getCommunityState(accountId).getPendingRequestId();
				
				// Answers the pending request with true and resets the id to -1.
				AppController.getCommunityData(accountId).respondToRequest(packetId, true);
				AppController.getCommunityState(accountId).setPendingRequestId(-1);
				
				// When the progress screen is active the screen is restored and home is shown;
				// otherwise only the screen is restored.
				if (core.getActiveScreen(accountId) instanceof ProgressScreen) {
					
					resetCore();
				}
				else {
					
					core.restoreScreen(accountId);
				}
				
				// Shows screen 0 of the account if it is the current one, after either branch.
				core.showIfCurrent(accountId, 0);
				
				break;
			}
				
			case 19:
				
				showSendStatus(true);
				
				break;
				
			case 20:
				
				CameraController.getInstance().saveCapture();
				
				break;
				
			case 21:
				
				ImageViewer.getInstance(accountId).clearImage();
				
				// A paused camera is marked as stopping and unpaused, and the method returns; a
				// running one is paused.
				if (CameraController.getInstance().isPaused()) {
					
					CameraController.getInstance().setStopping();
					CameraController.getInstance().togglePause();
					
					return;
				}
				
				CameraController.getInstance().pause();
				
				break;
				
			case 22: {
				
				MainCanvas.getInstance().resetLayers();

				String fileType = "";
				String srcFile = null;
				
				InputStream is = null;
				long fileLength = 0;
				
				Screen pScreen;
				
				long modTime;
				
				// The picture comes from the image cache when it is active, otherwise from the
				// camera capture.
				if (ImageCache.getInstance().isActive()) {
					
					pScreen = ImageCache.getInstance().getPage();
					
					ImageCache.getInstance();
					
					srcFile = ImageCache.getStaticString();
					
					// The file URL is the cache's current id followed by the static name.
					String imageFile = ImageCache.getInstance().getCurrentId() + srcFile;
					
					try {
						
						FileConnection fc = (FileConnection) Connector.open(imageFile, Connector.READ);
						
						try {
							is = fc.openInputStream();
							fileLength = fc.fileSize();
						}
						finally {
							fc.close();
						}
					}
					catch (Exception exp) {}
					
					modTime = System.currentTimeMillis();
					
					// This takes the extension after the last dot: "photo.jpg" gives "jpg" and the
					// MIME type "image/jpg". A name ending in a dot, or with no dot, leaves fileType
					// empty.
					int dotIndex = srcFile.lastIndexOf('.');
					
					if (dotIndex != -1 && dotIndex + 1 < srcFile.length()) {
						
						fileType = srcFile.substring(dotIndex + 1);
					}
				
					ImageCache.getInstance().reset();
				}
				else {
				
					// The camera path removes the alert and restores the screen before stopping
					// capture.
					AlertManager.getInstance().removeAlert(accountId, false);
				
					resetCore();
					
					CameraController cc = CameraController.getInstance();
				
					try {
					
						cc.stopCapture();
					}
					catch (MediaException exp) {}
				
					// The camera encoding string becomes the MIME subtype, giving "image/"
					// followed by it.
					fileType = cc.getEncoding();
					
					ImageViewer.getInstance(accountId);
					
					byte[] rawPayload = ImageViewer.getImageData();
					
					is = new ByteArrayInputStream(rawPayload);
					// The length comes from the captured bytes, and modTime from the capture
					// start.
					fileLength = rawPayload.length;
					
					modTime = cc.getStartTime();
					
					pScreen = AppController.getCurrentScreen();
				}
				
				Contact2 targetContact = null;
				
				// From the contact list the selected entry is opened with handleContact, and the
				// current screen is read again since handleContact may change it.
				if (pScreen instanceof ContactListScreen2) {
					
					targetContact = (Contact2) ContactListScreen2.getInstance(accountId).getSelectedEntry();
					
					ContactManager.getInstance().handleContact(targetContact, accountId);
					
					pScreen = AppController.getCurrentScreen();
				}
				else if (pScreen instanceof ChatScreen) {
					
					targetContact = ((ChatScreen) pScreen).getContact();
				}
				
				if (targetContact == null) {
					
					// exit if no selected contact
					closeStream(is);
					
					return;
				}

				String recipient = targetContact.getKey();
				
				AppController.getInstance();
				
				// With the default "maxConversationsNumber" of -1 any non-negative unread count
				// meets the limit, so the existing-chat lookup decides.
				if (AppController.getCommunityData(accountId).getUnreadCount() >=
						ConfigManager.getInstance().getCommunityInt(accountId, "maxConversationsNumber", -1)) {
					
					ContactManager.getInstance();
					
					// An existing chat with the recipient is exempt from the limit.
					if (ContactManager.findChat(accountId, recipient) == null) {
						
						Hashtable params0 = new Hashtable();
						
						params0.put("currentOpenConversations", new Integer(AppController.getCommunityData(accountId).getUnreadCount()));
						
						params0.put("title", Strings.getLocalizedText(accountId, Strings.TITLE_CONVERSATION_LIMIT));
						
						params0.put("text", Strings.getLocalizedText(accountId, Strings.TEXT_CONVERSATION_LIMIT));
						
						Action abort = new Action(Strings.getLocalizedText(accountId, Strings.CMD_OK), new ActionFactory(accountId, 5));
						
						params0.put("cmdLine", new SoftkeyBar(abort, null));
						
						// The stream is closed before the alert is posted and the method returns.
						closeStream(is);
						
						AlertManager.getInstance().postAlertDefault(accountId, 16, params0);
							
						return;
					}
				}
				
				AppController.setCurrentScreen((BaseListScreen) pScreen);
				
				core.returnToHome();
				
				AppController.getInstance();
				
				// pScreen must be a ChatScreen when this holds; the upload is refused with a
				// notice and the stream closed.
				if (AppController.getCommunityData(accountId).containsContactKey(targetContact.getKey())) {
					
					((ChatScreen) pScreen).addNotice(Strings.getLocalizedText(accountId, Strings.NOTICE_UPLOAD_REFUSED));
					
					closeStream(is);
					
					return;
				}
					
				if (pScreen instanceof ChatScreen) {
				
					((ChatScreen) pScreen).addNotice(Strings.getLocalizedText(accountId, Strings.NOTICE_UPLOAD_STARTED));
				}
				
				String key = recipient;
				
				if (key.indexOf('@') == -1) {
					
					if (!targetContact.getDomain().equals("")) {
					
						key += "@" + targetContact.getDomain();
					}
					else if (key.indexOf('@') == key.length() - 1) {
						
						key += targetContact.getDomain();
					}
				}
				
				ImageViewer.getInstance(accountId);
				// The viewer's resources are released before the stream is handed to uploadFile.
				ImageViewer.releaseResources();
				
				// srcFile is null on the camera path; the MIME type is "image/" plus fileType.
				AppController.getCommunityState(accountId).uploadFile(srcFile, is, modTime, "image/" + fileType, key, fileLength);
				
				break;
			}
				
			case 23:
				
				// Both outcomes of a playing camera return inside this block, so the release below
				// runs only when nothing was playing.
				if (CameraController.getInstance().isPlaying()) {
					
					try {
					
						CameraController.getInstance().stopCapture();
						
						ImageViewer.getInstance(accountId).clearImage();
					}
					catch (Exception exp) {
						
						// A failed stop resets the camera; the finally block still releases the
						// viewer resources.
						CameraController.getInstance().reset();
						
						return;
					}
					finally {
						
						// ensure that image viewer is created but resources released
						
						ImageViewer.getInstance(accountId);
						ImageViewer.releaseResources();
					}
					
					return;
				}
				
				ImageViewer.getInstance(accountId);
				ImageViewer.releaseResources();
				
				break;
				
			case 24:
				
				// payload must be the image id as a String; a cached copy is shown, otherwise a
				// download is requested.
				if (payload != null && payload instanceof String) {
					
					try {
					
						ImageViewer.getInstance(accountId);
						
						String imageName = ImageViewer.getCachedImage((String) payload);
						
						if (imageName != null) {
							
							// Splits at the last "/": "/photos/a.jpg" gives folder "/photos/" and
							// name "a.jpg".
							int nameIndex = imageName.lastIndexOf('/') + 1;
							
							byte[] content = UiStyle.loadResource(
								imageName.substring(0, nameIndex),
								imageName.substring(nameIndex));
							
							if (content != null) {
								
								Hashtable params = new Hashtable();
								
								// Screen 25 gets source "4" and the loaded bytes, then home is
								// shown.
								params.put("source", String.valueOf(4));
								params.put("imageData", content);
								
								core.replaceScreen(accountId, 25, params);
								core.returnToHome();
								
								return;
							}
						}
					}
					catch (Exception exp) {}
					
					AlertManager.getInstance().tryClaim(accountId);
					AlertManager.getInstance().acknowledgeAlert(accountId);
					
					// A download starts only when no request is busy; its id becomes pending and
					// the progress screen uses mode 1.
					if (!AppController.getCommunityState(accountId).isRequestBusy()) {
					
						int packetId = AppController.getCommunityState(accountId).getUploadQuota((String) payload);
					
						AppController.getCommunityState(accountId).setPendingRequestId(packetId);
						
						String message = Strings.getLocalizedText(accountId, Strings.MSG_DOWNLOADING_IMAGE);
						
						Action cmdRetry12 = new Action(Strings.getLocalizedText(accountId, Strings.CMD_CONTINUE), new ChatAction(accountId, 18));
						
						ChatAction.showProgressDialog(accountId, message, 1, new SoftkeyBar(null, cmdRetry12), true);
						
						return;
					}
						
					AppController.getInstance();
					
					// When busy, the account screen must be a ChatScreen to receive the busy
					// notice.
					ChatScreen cs = (ChatScreen) AppController.getScreen(accountId);
					
					cs.addNotice(Strings.getLocalizedText(accountId, Strings.NOTICE_REQUEST_BUSY));
					
					return;
				}
				
				break;
				
			case 25:
				
				core.restoreScreen(accountId);
				
				break;
				
			case 26: {
				
				if (!confirmed) {
					
					// Unconfirmed exit asks only when connections exist and exit confirmation is
					// enabled.
					int connected = core.getConnectedCount();
					
					if (connected > 0 && core.isExitConfirmationEnabled()) {
						
						showConfirmation(26);
						
						return;
					}
					
					// Without connections the application exits at once, without saving settings.
					if (connected > 0) {
						
						AlertManager.getInstance().acknowledgeAlert(accountId);
						AlertManager.getInstance().tryClaim(accountId);
						
						ChatAction.showProgressDialog(accountId, Strings.getLocalizedText(accountId, Strings.MSG_EXITING), 1, new SoftkeyBar(null, null), true);
						
						core.saveSettings();
						core.disconnectAll(true);
					}
					
					core.exit();
					
					return;
				}
				
				// The confirmed path saves, disconnects every community and exits.
				AlertManager.getInstance().acknowledgeAlert(accountId);
				AlertManager.getInstance().tryClaim(accountId);
				
				ChatAction.showProgressDialog(accountId, Strings.getLocalizedText(accountId, Strings.MSG_EXITING), 1, new SoftkeyBar(null, null), true);
				
				core.saveSettings();
				core.disconnectAll(true);
				core.exit();
				
				break;
			}
				
			case 27:
				
				BillingManager.getInstance(accountId).finishBilling(false);
				
				break;
				
			case 28:
				
				sendMessage((Contact2) payload, true);
				
				break;
				
			case 29: {
				
				String fName = "";
				String lName = "";
				String nickName = "";
				
				// A null payload sends empty strings; a Hashtable missing a key sends null for it.
				if (payload != null) {
					
					Hashtable contactData = (Hashtable) payload;
					
					fName = (String) contactData.get("firstName");
					lName = (String) contactData.get("lastName");
					nickName = (String) contactData.get("displayName");
				}
				
				int packetId = AppController.getCommunityData(accountId).updateCommunityMember(fName, lName, nickName);
				
				AppController.getCommunityState(accountId).setPendingRequestId(packetId);
				
				// The continue softkey runs action 36, which finishes the request and restores the
				// screen.
				Action cmdCancel0 = new Action(Strings.getLocalizedText(accountId, Strings.CMD_CONTINUE), new ChatAction(accountId, 36));
				
				ChatAction.showProgressDialog(
					accountId, Strings.getLocalizedText(accountId, Strings.MSG_UPDATING_PROFILE), 0, new SoftkeyBar(null, cmdCancel0), true);
				
				break;
			}
				
			case 30: {

				String name = "";
				String topic = "";
				
				if (payload != null) {
					
					Hashtable information = (Hashtable) payload;
					
					name = (String) information.get("roomName");
					topic = (String) information.get("roomTopic");
				}
				
				// The name and topic are passed straight through, and no pending request id is
				// stored.
				AppController.getCommunityData(accountId).setPresenceMessage(name, topic);
				
				Action cmdCancel00 = new Action(Strings.getLocalizedText(accountId, Strings.CMD_CONTINUE), new ChatAction(accountId, 36));
				
				ChatAction.showProgressDialog(
					accountId, Strings.getLocalizedText(accountId, Strings.MSG_UPDATING_PROFILE), 0, new SoftkeyBar(null, cmdCancel00), true);
				
				break;
			}
				
			case 31:
				
				UiAction.runAction(new ActionFactory(accountId, 27));
				
				AlertManager.getInstance().acknowledgeAlert(accountId);
				
				break;
				
			case 32:
				
				// When the contact manager is busy nothing happens.
				if (!ContactManager.getInstance().isBusy(accountId, null)) {
					
					CommunityUIHandler cdh = AppController.getCommunityData(accountId);
					
					String nickName = cdh.getOwnContact().getNickName();
					
					int packetId = AppController.getCommunityData(accountId).updateNickName(nickName);
					
					AppController.getCommunityState(accountId).setPendingRequestId(packetId);
					
					// The progress screen shows only when the nickname request was sent.
					if (packetId != -1) {
						
						Action cmdAbort1 = new Action(Strings.getLocalizedText(accountId, Strings.CMD_ABORT), new ChatAction(accountId, 18));
						
						ChatAction.showProgressDialog(accountId, Strings.getLocalizedText(accountId, Strings.MSG_UPDATING_PROFILE), 0, new SoftkeyBar(null, cmdAbort1), true);
					}
				}
				
				break;
				
			case 33:
				
				showProgress(true);
				
				break;
				
			case 34: {
				
				CommunityUIHandler cdh = AppController.getCommunityData(accountId);

				String userId = cdh.getOwnContact().getKey();
				
				// The own key is queried; the returned value is not stored as the pending request.
				cdh.queryStatus(userId, true);
				
				AlertManager.getInstance().acknowledgeAlert(accountId);
				
				ChatAction cmdAbort = new ChatAction(accountId, 18);
				
				Action cmdRetry1 = new Action(Strings.getLocalizedText(accountId, Strings.CMD_CONTINUE), cmdAbort);
				
				String label = Strings.getLocalizedText(accountId, Strings.MSG_REFRESHING_STATUS);
				
				ChatAction.showProgressDialog(accountId, label, 0, new SoftkeyBar(null, cmdRetry1), true);
				
				break;
			}
				
			case 36:
				
				// Finishes the request and then runs action 99 to restore the screen and show
				// home.
				AppController.getCommunityState(accountId).finishRequest();
				
				UiAction.runAction(new ChatAction(accountId, 99));
				
				break;
				
			case 37: {
				
				Screen topScreen = MainCanvas.getInstance().getTopScreen();
				
				// A text dialog on top is the file-name dialog from action 38; an empty or null
				// name gets ERR_EMPTY_FILE_NAME.
				if (topScreen instanceof TextInputDialog) {
					
					String fileName = ((TextInputDialog) topScreen).getText();
					
					if (fileName != null && !"".equals(fileName)) {
						
						saveFile(fileName, ImageViewer.getInstance(accountId).getExtension());
						
						return;
					}
					
					Hashtable params = new Hashtable();
					
					params.put("title", Strings.getLocalizedText(accountId, Strings.APP_NAME));
					params.put("text", Strings.getLocalizedText(accountId, Strings.ERR_EMPTY_FILE_NAME));
					params.put("cmdLine", new SoftkeyBar(new Action(Strings.getLocalizedText(accountId, Strings.CMD_OK),
						new ChatAction(accountId, 98)), null));
					
					AlertManager.getInstance().postAlert(accountId, 16, true, params);
					
					return;
				}
				
				ImageViewer.getInstance(accountId);
				
				// Without the dialog the picture is saved under a timestamp name in format 2, if
				// image data exists.
				if (ImageViewer.getImageData() != null) {
					
					saveFile(StringUtil.formatTimestamp(System.currentTimeMillis(), 2), ImageViewer.getInstance(accountId).getExtension());
					
					return;
				}
				
				break;
			}
				
			case 38: {
				
				MainCanvas.getInstance().resetLayers();
				
				boolean editName = ConfigManager.getInstance().getBoolean("enableEditPictureName", false);
				
				String title;
				
				if (editName) {
					
					title = Strings.getLocalizedText(accountId, Strings.TITLE_EDIT_PICTURE_NAME);
				}
				else {
					
					title = Strings.getLocalizedText(accountId, Strings.TITLE_SAVE_PICTURE);
				}
				
				TextInputDialog dialog = new TextInputDialog(accountId, title,
						new SoftkeyBar(new Action(Strings.getLocalizedText(accountId, Strings.CMD_OK), new ChatAction(accountId, 37)),
						new Action(Strings.getLocalizedText(accountId, Strings.CMD_ABORT), new ChatAction(accountId, 98))));
				
				dialog.setText(StringUtil.formatTimestamp(System.currentTimeMillis(), 2));
				// The name is editable only with "enableEditPictureName"; OK runs action 37 and
				// abort runs 98.
				dialog.setEditable(editName);
				
				MainCanvas.getInstance().setDisplayWithTransition(dialog, 5);
				
				break;
			}
				
			case 39:
				
				// The camera is opened for the account, the alert claimed, and capture started; an
				// exception posts a camera error alert.
				try {
				
					CameraController cc = CameraController.getInstance();
					
					cc.open(accountId);
					
					AlertManager.getInstance().tryClaim(accountId);
					
					cc.startCapture();
					
					return;
				}
				catch (Exception exp) {
					
					long capturePeriod = CameraController.getInstance().getElapsedTime();
					
					if ("CAMERA_USAGE_DELAY".equals(exp.getMessage())) {
						
						AlertManager.getInstance().clearAlert(accountId);
						
						// Remaining wait is "CameraUsageDelay", default 30000, minus the elapsed
						// time: 12000 elapsed leaves 18000.
						long delay = ConfigManager.getInstance().getInt("CameraUsageDelay", 30000) - capturePeriod;
						
						Hashtable hashtable = new Hashtable();
						
						String label = Strings.getLocalizedText(accountId, Strings.TEXT_CAMERA_WAIT);
						
						// 18000 becomes "18" followed by the label text after "$": "Wait $
						// seconds" gives "18 seconds", and ERR_CAMERA plus ", " goes in front.
						String content = "" + (int) delay / 1000 + label.substring(label.indexOf('$') + 1, label.length());
						content = Strings.getLocalizedText(accountId, Strings.ERR_CAMERA) + ", " + content;
						
						hashtable.put("title", Strings.getLocalizedText(accountId, Strings.APP_NAME));
						
						hashtable.put("text", content);
						
						AlertManager.getInstance().postAlertDefault(accountId, 32, hashtable);
						
						return;
					}
						
					// Any other exception posts ERR_CAMERA alone, also with alert type 32.
					AlertManager.getInstance().clearAlert(accountId);
					
					Hashtable hashtable = new Hashtable();
					
					hashtable.put("title", Strings.getLocalizedText(accountId, Strings.APP_NAME));
					
					hashtable.put("text", Strings.getLocalizedText(accountId, Strings.ERR_CAMERA));
					
					AlertManager.getInstance().postAlertDefault(accountId, 32, hashtable);
					
					return;
				}
				
			case 40:
				
				// Cases 40 to 45 forward directly to the image cache or the account's image
				// viewer.
				ImageCache.getInstance().show();
				
				break;
				
			case 41:
				
				ImageCache.getInstance();
				ImageCache.close();
				
				break;
				
			case 42:
				
				ImageViewer.getInstance(accountId).zoomIn();
				
				break;
				
			case 43:
				
				ImageViewer.getInstance(accountId).zoomOut();
				
				break;
				
			case 44:
				
				ImageViewer.getInstance(accountId).rotate();
				
				break;
				
			case 45:
				
				ImageCache.getInstance().selectItem();
				
				break;
				
			case 46:
				
				// Actions 46 and 47 need a String payload so targetKey holds the contact to set.
				leaveConversation(true);
				
				break;
				
			case 47:
				
				leaveConversation(false);
				
				break;
				
			case 48:
				
				if (payload != null) {
					
					String roomKey = (String) payload;
					
					CommunityUIHandler cdh = AppController.getCommunityData(accountId);
					
					// Proceeds when the room already exists or the contact manager is not busy;
					// otherwise nothing happens.
					if (cdh.hasChatRoom(roomKey) || !ContactManager.getInstance().isBusy(accountId, null)) {
						
						String alias = cdh.getChatAlias();
						
						ChatRoomInfo room = cdh.getOrCreateChat(roomKey, true);
						
						if (room.needsAlias()) {
							
							Hashtable params = new Hashtable();
							
							params.put("roomKey", roomKey);
							
							// The alias is fixed only when it is not empty and
							// "enableUniqueChatAlias" is set; otherwise ActionFactory action 32
							// gets an editable alias.
							if (alias != null && !"".equals(alias) && ConfigManager.getInstance().getCommunityBoolean(accountId, "enableUniqueChatAlias", false)
									|| !room.needsAlias()) {
								
								params.put("isAliasEditable", new Boolean(false));
							}
							else {
								
								params.put("isAliasEditable", new Boolean(true));
							}
							
							UiAction.runAction(new ActionFactory(accountId, 32, params));
							
							return;
						}
						
						ContactManager contactManager = ContactManager.getInstance();
						
						CommunityUIHandler handler = AppController.getCommunityData(accountId);
						
						ChatRoomInfo chat = handler.getOrCreateChat(roomKey, true);
						
						String nickName;
						
						// The room is fetched again and opened with the chat alias if it needs
						// one, otherwise with the own nickname.
						if (chat.needsAlias()) {
							
							nickName = handler.getChatAlias();
						}
						else {
							
							nickName = handler.getOwnContact().getNickName();
						}
						
						contactManager.openChatRoom(accountId, roomKey, nickName);
					}
					
					return;
				}
				
				break;
				
			case 49: {
				
				if (!confirmed) {
					
					showConfirmation(49);
					
					return;
				}
				
				clearPending();
				
				String identity = (String) payload;
				
				// Confirmed calls open "tel:" followed by the payload string.
				UiAction.runAction(new FileOpenAction("tel:" + identity));
				
				break;
			}
				
			case 50: {
				
				if (!confirmed) {
					
					showConfirmation(50);
					
					return;
				}
				
				clearPending();
				
				String number = (String) payload;
				
				Hashtable params = new Hashtable();
				
				params.put("phoneNumber", number);
				
				// The number is passed under "phoneNumber" to ActionFactory action 44.
				UiAction.runAction(new ActionFactory(accountId, 44, params));
				
				break;
			}
				
			case 51: {
				
				if (!confirmed) {
					
					showConfirmation(51);
					
					return;
				}
				
				clearPending();
				
				// payload is the resource opened after the cost question.
				String resource = (String) payload;
				
				UiAction.runAction(new FileOpenAction(resource));
				
				break;
			}
				
			case 52:
				
				// Actions 52 and 53 check and uncheck a Group payload; other payloads do nothing.
				if (payload != null && payload instanceof Group) {
					
					((Group) payload).setChecked(true);
					
					return;
				}
				
				break;
				
			case 53:
				
				if (payload != null && payload instanceof Group) {
					
					((Group) payload).setChecked(false);
					
					return;
				}
				
				break;
				
			case 54:
				
				// Toggles the keypad and saves settings so the choice persists.
				TextInputScreen.setKeypadActive(!TextInputScreen.isKeypadActive());
				
				core.saveSettings();
				
				MainCanvas.getInstance().resetLayers();
				
				break;
			
			case 55: {
				
				// OK and continue send the "EMOTICON_OK" and "EMOTICON_CANCEL" commands.
				Action cmdOk0 = new Action(Strings.getLocalizedText(accountId, Strings.CMD_OK), new ActionCommand("EMOTICON_OK"));
				Action cmdCancel0 = new Action(Strings.getLocalizedText(accountId, Strings.CMD_CONTINUE), new ActionCommand("EMOTICON_CANCEL"));
				
				SoftkeyBar bar0 = new SoftkeyBar(cmdOk0, cmdCancel0);
				
				PopupDialog popup = new PopupDialog(Strings.getLocalizedText(accountId, Strings.TITLE_EMOTICONS), accountId, bar0);
				
				MainCanvas.getInstance().setDisplayWithTransition(popup, 5);
				MainCanvas.getInstance().resetLayers();
				
				break;
			}
				
			case 56:
				
				BillingManager.getInstance(accountId).finishBilling(false);
				
				break;
				
			case 57:
				
				ContactManager.getInstance().handleParams(accountId, (Hashtable) payload);
				
				break;
				
			case 58: {
				
				String userId = (String) payload;
				
				AppController.getCommunityData(accountId).discardItem(userId);
				
				CommunityState state = AppController.getCommunityState(accountId);
				
				// Accepts authorization for the user id; the request id becomes pending.
				state.setPendingRequestId(AppController.getCommunityData(accountId).respondToAuthorization(userId, true));
				
				if (AppController.getCommunityState(accountId).getPendingRequestId() == -1) {
					
					int errorCode = AppController.getCommunityData(accountId).getErrorCountFor(-1);
					
					Hashtable hashtable = new Hashtable();
					
					String message = AppController.getCommunityData(accountId).getErrorMessage(errorCode);
					
					// Only the contact-limit error gets an alert; other failures return silently.
					if (errorCode == ErrorCodes.MAX_CONTACTS_REACHED) {
						
						ContactListScreen2.getInstance(accountId).scheduleRefresh(false);
						
						// Every "%" handling here runs once with "maxContactsNumber", default 150,
						// and codes above 99 get their number appended.
						String text = StringUtil.replace(message, "%", String.valueOf(ConfigManager.getInstance().getCommunityInt(accountId, "maxContactsNumber", 150)));
						
						hashtable.put("title", Strings.getLocalizedText(accountId, Strings.APP_NAME));
						
						if (errorCode > 99) {
							text = text + "\n(code: " + errorCode + ")";
						}
						
						hashtable.put("text", text);
						hashtable.put("cmdLine", new SoftkeyBar(new Action(Strings.getLocalizedText(accountId, Strings.CMD_OK), new ChatAction(accountId, 98)), null));
						
						AlertManager.getInstance().postAlertDefault(accountId, 32, hashtable);
						
						MainCanvas.getInstance().resetLayers();
					}
					
					return;
				}
				
				Hashtable params = new Hashtable();
				
				// Success builds screen 4 directly and returns home instead of going through
				// showProgressDialog.
				params.put("messageText", Strings.getLocalizedText(accountId, Strings.MSG_ADDING_CONTACT));
				params.put("progressMode", new Integer(0));
				params.put("commandLine", new SoftkeyBar(null, new Action(Strings.getLocalizedText(accountId, Strings.CMD_CONTINUE), new ChatAction(accountId, 18))));
				
				AppController.getInstance().replaceScreen(accountId, 4, params);
				AppController.getInstance().returnToHome();
				
				break;
			}
				
			case 59: {
				
				String userId = (String) payload;
				
				AppController.getCommunityData(accountId).discardItem(userId);
				
				// The reject response is not stored as a pending request.
				AppController.getCommunityData(accountId).respondToAuthorization(userId, false);
				
				AlertManager.getInstance().clearAlert(accountId);
				
				ContactListScreen2.getInstance(accountId).scheduleRefresh(false);
				
				// A progress screen runs action 99, otherwise action 98 acknowledges the alert.
				if (AppController.getCurrentScreen() instanceof ProgressScreen) {
					
					UiAction.runAction(new ChatAction(accountId, 99));

					return;
				}
				
				UiAction.runAction(new ChatAction(accountId, 98));
				
				break;
			}
				
			case 60: {
				
				String userId1 = (String) payload;
				
				AppController.getCommunityData(accountId).discardItem(userId1);
				
				ConfigManager cm = ConfigManager.getInstance();
				
				// With "ignoreAuthorizationRequest" set the user is asked; yes runs action 47 and
				// no runs action 46.
				boolean showNotice = cm.getCommunityBoolean(accountId, "ignoreAuthorizationRequest", false);
				
				if (showNotice) {
					
					String titleString = Strings.getLocalizedText(accountId, Strings.APP_NAME);
					String messageString = Strings.getLocalizedText(accountId, Strings.TEXT_AUTHORIZATION_REQUEST);
					String negativeAnswer = Strings.getLocalizedText(accountId, Strings.CMD_NO);
					String positiveAnswer = Strings.getLocalizedText(accountId, Strings.CMD_YES);
					
					Hashtable params0 = new Hashtable();
					
					params0.put("title", titleString);
					params0.put("text", messageString);
					
					ChatAction action0 = new ChatAction(accountId, 46, userId1);
					ChatAction action1 = new ChatAction(accountId, 47, userId1);
					
					Action cmdAbort0 = new Action(negativeAnswer, action0);
					Action cmdOk0 = new Action(positiveAnswer, action1);
					
					SoftkeyBar cmdLine0 = new SoftkeyBar(cmdOk0, cmdAbort0);
					
					params0.put("cmdLine", cmdLine0);
					
					AlertManager.getInstance().postAlert(accountId, 8, true, params0);
					
					return;
				}
					
				// Without the question, action 46 runs at once.
				UiAction.runAction(new ChatAction(accountId, 46, userId1));
				
				break;
			}
				
			case 61: {
				
				String userId = (String) payload;
				
				AppController.getCommunityData(accountId).discardItem(userId);
				
				// Action 47 runs synchronously on a new object before the alert is cleared.
				new ChatAction(accountId, 47, userId).run();
				
				AlertManager.getInstance().clearAlert(accountId);
				
				break;
			}
				
			case 62:
				
				BillingManager.getInstance(accountId).openBilling();
				
				break;
				
			case 63: {
				
				boolean updatePending = ConfigManager.getInstance().isUpdatePending();
				
				// A pending configuration update shows a wait screen and starts the update, ending
				// the startup chain here.
				if (updatePending) {
					
					MainCanvas.getInstance().setDisplay(new WaitScreen(-1, Strings.getText(Strings.MSG_UPDATING_CONFIG), 0, new SoftkeyBar(null, null)));
					
					ConfigManager.getInstance().startUpdate();
					
					return;
				}
				
				// Otherwise action 0 runs with account -1, ending in showTermsOrHome.
				UiAction.runAction(new ChatAction(-1, 0));
				
				break;
			}
				
			case 64: {
				
				// The connection count result becomes the pending request id.
				AppController.getCommunityState(accountId).setPendingRequestId(AppController.getCommunityData(accountId).getConnectionCount());
				
				String label = Strings.getLocalizedText(accountId, Strings.MSG_UPDATING_PROFILE);
				
				Action cmdAbort1 = new Action(Strings.getLocalizedText(accountId, Strings.CMD_ABORT), new ChatAction(accountId, 18));
				
				ChatAction.showProgressDialog(accountId, label, 0, new SoftkeyBar(null, cmdAbort1), true);
				
				break;
			}
				
			case 65:
				
				ContactManager.getInstance().clearAll();
				
				break;
				
			case 66: {
				
				String resource = (String) payload;
				
				// The screen is restored before the file action is confirmed and run.
				resetCore();
				
				FileOpenAction browseAction = new FileOpenAction(resource, false);
				
				Runnable runnable = browseAction;
				
				// "askBeforeBrowsingToLargeFiles", default false, is passed to confirm, and the
				// action is then run directly.
				browseAction.confirm(
					ConfigManager.getInstance().getBoolean("askBeforeBrowsingToLargeFiles", false),
					accountId);
				
				runnable.run();
				
				break;
			}
				
			case 67:
				
				IdleThread.exitIdleMode(); 
				core.returnToHome();
			
				break;
				
			case 68: {
				
				if (!confirmed) {
					
					showConfirmation(68);
					
					return;
				}
				
				clearPending();
				
				String target = (String) payload;
				
				// "MMSConnection", default "mms", gives the scheme: target "12345" becomes
				// "mms:12345".
				String mmsScheme = ConfigManager.getInstance().getString("MMSConnection", "mms");
				
				UiAction.runAction(new FileOpenAction(mmsScheme + ":" + target));
				
				break;
			}
				
			case 70:
				
				// The current community is reset to -1 before the SMS subscription starts.
				AppController.setCurrentCommunity(-1);
				
				core.subscribeToSms();
				
				break;
				
			case 71:
				
				continueAfterApnCheck();
				
				break;
				
			case 72:
				
				// OK sends the default command; continue runs MenuAction 3.
				MainCanvas.getInstance().setDisplay(new PopupDialog(1, Strings.getText(Strings.INFO_TEXT), accountId,
						new SoftkeyBar(new Action(Strings.getLocalizedText(accountId, Strings.CMD_OK), new ActionCommand(ActionCommand.DEFAULT_COMMAND)),
						new Action(Strings.getLocalizedText(accountId, Strings.CMD_CONTINUE), new MenuAction(3)))));
				
				break;
				
			// Mirrors action 26 but shows the signing-out text and passes false to disconnectAll;
			// the application exits on every path.
			case 73: {
				
				if (!confirmed) {
					
					int connected = core.getConnectedCount();
					
					if (connected > 0 && core.isExitConfirmationEnabled()) {
						
						showConfirmation(73);
						
						return;
					}
					
					if (connected > 0) {
						
						AlertManager.getInstance().acknowledgeAlert(accountId);
						AlertManager.getInstance().tryClaim(accountId);
						
						ChatAction.showProgressDialog(accountId, Strings.getLocalizedText(accountId, Strings.MSG_SIGNING_OUT), 1, new SoftkeyBar(null, null), true);
						
						core.saveSettings();
						core.disconnectAll(false);
					}
					
					core.exit();
					
					return;
				}
				
				AlertManager.getInstance().acknowledgeAlert(accountId);
				AlertManager.getInstance().tryClaim(accountId);
				
				ChatAction.showProgressDialog(accountId, Strings.getLocalizedText(accountId, Strings.MSG_SIGNING_OUT), 1, new SoftkeyBar(null, null), true);
				
				core.saveSettings();
				core.disconnectAll(false);
				core.exit();
				
				break;
			}
				
			case 98:
				
				clearPending();
				
				// A UiAction payload is run after acknowledging, which chains a further action
				// onto dismissal.
				if (payload != null && payload instanceof UiAction) {
					
					((UiAction) payload).run();
					
					return;
				}
				
				break;
				
			case 99:
				
				resetCore();
				
				break;
				
			// Action 100 restores first and then acknowledges, the reverse of 98.
			case 100:
				
				resetCore();
				
				clearPending();
				
				break;
				
			// Codes without a case, such as 4, 35 or 69, do nothing.
			default:
				
				break;
		}
	}
	
	/**
	 * Restores the account screen and then shows home, in that order.
	 */
	private void resetCore() {
		
		core.restoreScreen(accountId);
		core.returnToHome();
	}
	
	/**
	 * Accepts null and ignores a failed close.
	 */
	private static void closeStream(InputStream is) {
		
		if (is != null) {
			
			try {
				
				is.close();
			}
			catch (IOException exp) {}
		}
	}
	
	/**
	 * Resets confirmed and acknowledges the account's current alert; the confirmed branches call
	 * it before doing their work.
	 */
	private void clearPending() {
		
		confirmed = false;
		
		AlertManager.getInstance().acknowledgeAlert(accountId);
	}
	
	/**
	 * Saves the viewer's picture as name plus "." plus extension into the photo folder and caches
	 * the mapping so action 24 finds it; failures become alerts by exception message.
	 */
	private void saveFile(String name, String extension) {
		
		try {
			
			String idPath = FileStore.getPhotoFolder();
			
			// When the photo folder equals the default path, an alert with TEXT_SAVED_DEFAULT is
			// posted and no bytes are written here.
			if (FileStore.defaultPath.equals(idPath)) {
				
				Hashtable params = new Hashtable();
				
				params.put("title", Strings.getLocalizedText(accountId, Strings.APP_NAME));
				params.put("text", Strings.getLocalizedText(accountId, Strings.TEXT_SAVED_DEFAULT));
				
				SoftkeyBar cmdLine = new SoftkeyBar(new Action(Strings.getLocalizedText(accountId, Strings.CMD_OK),
					new ChatAction(accountId, 98)), null);
				
				params.put("cmdLine", cmdLine);
				
				AlertManager.getInstance().postAlertDefault(accountId, 16, params);
			}
			else {
				
				// Name "pic" and extension "jpg" give "pic.jpg" in idPath.
				String fileName = name + "." + extension;
				
				ImageViewer.getInstance(accountId);
				
				UiStyle.saveResource(idPath, fileName, ImageViewer.getImageData());
				
				// Caching the viewer's file name against idPath plus "pic.jpg" lets getCachedImage
				// in action 24 load the saved copy.
				if (ImageViewer.getInstance(accountId).getFileName() != null) {
				
					ImageViewer.getInstance(accountId);
					
					ImageViewer.putCachedImage(ImageViewer.getInstance(accountId).getFileName(), idPath + name + "." + extension);
				}
			
				MainCanvas.getInstance().clearLayer(0);
			}
			
			// Runs on both success paths; an exception skips it.
			ImageViewer.getInstance(accountId).onVisibilityChanged(true);
		}
		catch (IOException exp) {
			
			// "FILE_ALREADY_EXISTS" and "MEMORY FULL" get their own texts; any other message gets
			// ERR_SAVE_FAILED.
			if ("FILE_ALREADY_EXISTS".equals(exp.getMessage())) {
				
				Hashtable params = new Hashtable();
				
				params.put("title", Strings.getLocalizedText(accountId, Strings.APP_NAME));
				params.put("text", Strings.getLocalizedText(accountId, Strings.ERR_FILE_EXISTS));
				
				SoftkeyBar cmdLine = new SoftkeyBar(new Action(Strings.getLocalizedText(accountId, Strings.CMD_OK),
					new ChatAction(accountId, 98)), null);
				
				params.put("cmdLine", cmdLine);
				
				AlertManager.getInstance().postAlert(accountId, 16, true, params);
			}
			else if ("MEMORY FULL".equals(exp.getMessage())) {
				
				Hashtable params = new Hashtable();
				
				params.put("title", Strings.getLocalizedText(accountId, Strings.APP_NAME));
				params.put("text", Strings.getLocalizedText(accountId, Strings.ERR_MEMORY_FULL));
				
				SoftkeyBar cmdLine = new SoftkeyBar(new Action(Strings.getLocalizedText(accountId, Strings.CMD_OK),
					new ChatAction(accountId, 98)), null);
				
				params.put("cmdLine", cmdLine);
				
				AlertManager.getInstance().postAlert(accountId, 16, true, params);
			}
			else {
				
				Hashtable params = new Hashtable();
				
				params.put("title", Strings.getLocalizedText(accountId, Strings.APP_NAME));
				params.put("text", Strings.getLocalizedText(accountId, Strings.ERR_SAVE_FAILED));
				
				SoftkeyBar cmdLine = new SoftkeyBar(new Action(Strings.getLocalizedText(accountId, Strings.CMD_OK),
					new ChatAction(accountId, 98)), null);
				
				params.put("cmdLine", cmdLine);
				
				AlertManager.getInstance().postAlert(accountId, 16, true, params);
			}
		}
	}
	
	/**
	 * Clears all contacts and history for the account, removes pending chat groups, and schedules
	 * a full contact-list refresh before returning home.
	 */
	private void refreshConversations() {
		
		ConversationItem ci = ConversationItem.getInstance(accountId);
		
		ci.setBlocked(false);
		
		ContactManager.getInstance();
		
		Vector histories = ContactManager.getHistory(accountId);
		
		AppController.getInstance();
		
		CommunityUIHandler cdh = AppController.getCommunityData(accountId);
		
		if (histories != null) {
			
			// Each history must hold at least two recipients, as element 1 is read.
			for (int j = 0, l = histories.size(); j < l; j++) {
				
				ConversationHistory ch = (ConversationHistory) histories.elementAt(j);
				
				Vector recipients = ch.getRecipients();
				
				cdh.isContactKnown((String) recipients.elementAt(1));
			}
			
			AppController.getInstance();
			// Avatars are cleared only when a history list exists.
			AppController.getCommunityState(accountId).clearAvatars();
		}
		
		Vector entries = cdh.getPendingEntries();
		
		if (entries != null) {
			
			// Each pending entry must be a ChatRoomInfo; its id names the group removed.
			for (int j = 0, l = entries.size(); j < l; j++) {
			
				ContactManager.removeGroup(accountId, ((ChatRoomInfo) entries.elementAt(j)).getId());
			}
		}
		
		// Contacts and history are cleared after the loops that read them.
		cdh.clearContacts();
		cdh.clearAllHistory();
		
		ci.select(true);
		
		// True asks for a full refresh, where other callers pass false.
		ContactListScreen2.getInstance(accountId).scheduleRefresh(true);
		
		AlertManager.getInstance().clearAlert(accountId);
		
		core.returnToHome();
	}
	
	/**
	 * Shows screen 0 for the account if it is current.
	 */
	private static void openScreen(int accountId) {
	
		core.showIfCurrent(accountId, 0);
	}
	
	/**
	 * Sets targetKey's contact status, false for action 46 and true for 47, then clears the alert
	 * and refreshes the list.
	 */
	private void leaveConversation(boolean block) {
		
		AppController.getInstance().restoreScreen(accountId);
		AppController.getInstance().returnToHome();
		
		if (block) {
			
			AppController.getCommunityData(accountId).setContactStatus(targetKey, false);
		}
		else {
		
			AppController.getCommunityData(accountId).setContactStatus(targetKey, true);
		}
		
		AlertManager.getInstance().clearAlert(accountId);
		
		ContactListScreen2.getInstance(accountId).scheduleRefresh(false);
			
		// The screen is restored and home shown a second time after the refresh is scheduled.
		resetCore();
	}
	
	private void showSelectionList(Vector badEntries) {
		
		// Each entry is a String[] {name, number} (HelpScreen.getMembers): names[] gets the number,
		// sent as the key, and uris[] the name. A null or empty vector gets the no-contacts alert.
		if (badEntries != null && badEntries.size() > 0) {
			
			String[] names = new String[badEntries.size()];
			String[] uris = new String[badEntries.size()];
			
			for (int j = 0; j < badEntries.size(); j++) {
				
				String[] entry = (String[]) badEntries.elementAt(j);
				
				names[j] = entry[1];
				uris[j] = entry[0];
			}
			
			String nickName = AppController.getCommunityData(accountId).getUserName();
			
			// The whole batch goes out as one request, with the own user name as nickname.
			int packetId = AppController.getCommunityData(accountId).addContacts(names, uris, nickName);
			
			AppController.getCommunityState(accountId).setPendingRequestId(packetId);
			
			if (AppController.getCommunityState(accountId).getPendingRequestId() == -1) {
			
				// A failed batch passes the first number as key and the first name as nickname, so
				// an empty first number shows ERR_EMPTY_CONTACT_KEY.
				showErrorDialog(names[0], uris[0]);
			}
			else {
			
				// The continue softkey runs action 18 to answer the batch request.
				ChatAction cmdCancel1 = new ChatAction(accountId, 18);
			
				String message = Strings.getLocalizedText(accountId, Strings.MSG_ADDING_CONTACTS);
			
				SoftkeyBar cmdAbort11 = new SoftkeyBar(null, new Action(Strings.getLocalizedText(accountId, Strings.CMD_CONTINUE), cmdCancel1));
			
				ChatAction.showProgressDialog(accountId, message, 0, cmdAbort11, true);
			}
		}
		else {
		
			Hashtable params = new Hashtable();
				
			params.put("title", Strings.getLocalizedText(accountId, Strings.APP_NAME));
			params.put("text", Strings.getLocalizedText(accountId, Strings.ERR_NO_CONTACTS_SELECTED));
			
			SoftkeyBar cmdLine = new SoftkeyBar(new Action(Strings.getLocalizedText(accountId, Strings.CMD_OK),
			new ChatAction(accountId, 98)), null);
			
			params.put("cmdLine", cmdLine);
			
			AlertManager.getInstance().postAlert(accountId, 16, true, params);
		}
	}
}
