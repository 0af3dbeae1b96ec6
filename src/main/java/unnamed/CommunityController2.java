/*
 * Keeps the per-account community state (user id, alias, presence and notification flags, limit,
 * cached strings, transaction id) and turns ChatSession callbacks into screen changes,
 * contact-list pending flags, conversation-manager updates and alert popups for that account. The
 * constructor loads the record through RmsPersistence, and loadSession writes it back; readFrom
 * and writeTo fix the field order of that record. The transactionId field links async session
 * commands to their callbacks. connect and requestNewTransaction store the id the session returns,
 * and handlers such as onContactAdded, onContactRemoved, onScreenChange and onDataDownload take
 * their "own request" path only when the incoming resultId matches it. The responses table caches
 * per-contact data vectors that onXmlData fills and the getContent* accessors read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class CommunityController2 implements Storable {

	/**
	 * Source of contacts, chats, rooms, error descriptions and every outgoing command; callbacks
	 * query it for details after being told only a key or a result id.
	 */
	private ChatSession session;

	/**
	 * Index of this community, passed to every manager and singleton call so that screens and
	 * alerts stay scoped to this account; getKey also builds the storage key from it.
	 */
	private int accountId;

	/**
	 * User id copied by rememberUser and compared with userId in isSeamlessReady; it is persisted,
	 * so the comparison survives restarts.
	 */
	private String savedName;

	/**
	 * Set by rememberUser and cleared only by clearFirstTime; selects the first-login branch in
	 * onLoginDone and forces the properties screen in onXmlData. It is not written by writeTo, so
	 * it starts false after each load.
	 */
	private boolean firstTime = false;

	private boolean pending = false;

	private String userId;

	private String alias;

	/**
	 * When false, writeTo stores an empty alias and a false online flag instead of the live
	 * values.
	 */
	private boolean active;

	private boolean online;

	/**
	 * One-shot guard for broadcastNotice; it is not persisted, so it resets with each new
	 * instance.
	 */
	private boolean sentOnce;

	/**
	 * Passed to rebindSession by connect, and persisted.
	 */
	private int limit;

	private boolean adminOnly;

	private boolean notifyOnMessage;

	private boolean audibleInActive;

	private boolean notifyOnline;

	private boolean showOffline;

	private boolean groupsMode;

	private String roomKey;

	/**
	 * Command ids whose error notice must be swallowed: onXmlResponse adds them as both key and
	 * value, onErrorNotice and onXmlData remove them.
	 */
	private Hashtable pendingRequests;

	/**
	 * Sized Strings.CACHE_SIZE, and readFrom and writeTo walk exactly that many entries.
	 * DataOutputStream.writeUTF throws NullPointerException on null, so every entry must be
	 * non-null before writeTo runs; reset fills them all.
	 */
	private String[] cachedStrings = new String[Strings.CACHE_SIZE];

	private boolean vibrateOnNudge;

	/**
	 * -1 means no outstanding command. Callbacks treat a result id as their own only when this is
	 * not -1 and equals it.
	 */
	private int transactionId = -1;

	/**
	 * Maps contact key to the data Vector from onXmlData. Index 1 holds the content bytes, 2 the
	 * key, 3 the size, 4 the type, 5 the name and 7 a Boolean notify flag.
	 */
	private Hashtable responses;

	/**
	 * Monitor taken by onXmlData and removeResponse around their updates to responses.
	 */
	private Object lock = new Object();

	private boolean propsPending = false;

	/**
	 * One-shot flag set by skipNextSearch; the next onSearchDone or onSearchResult consumes it and
	 * returns before showing anything.
	 */
	private boolean skipSearch;

	/**
	 * True from uploadFile or startFileTransfer until onDownloadError or onDataDownload clears it.
	 */
	private boolean busy = false;

	/**
	 * Both tables are created before loading because the persisted record does not contain them.
	 * accountId is assigned before loadFromRms, since getKey depends on it. Any load failure is
	 * swallowed, which leaves the Java field defaults, for example a null userId.
	 */
	public CommunityController2(int entry, ChatSession session) {
		this.session = session;
		this.accountId = entry;
		skipSearch = false;
		sentOnce = false;
		responses = new Hashtable();
		pendingRequests = new Hashtable();
		try {
			RmsPersistence.loadFromRms(this);
		} catch (Exception e) {
		}

	}

	/**
	 * With the list loaded, the pending marker is cleared. While disconnected, a ProgressForm in
	 * front loses its right soft key.
	 */
	public final void onContactListUpdated() {
		DebugScreen.logValue("Contact List Updated", 4);
		ContactListScreen3 list = ContactListScreen3
				.getInstance(accountId);
		list.setPending(false);
		if (isConnected() == false) {
			Screen screen = ScreenManager.getInstance()
					.getCurrentScreen();
			if (screen instanceof ProgressForm) {
				ProgressForm form = (ProgressForm) screen;

				form.softKeys.rightCommand = null;
			}
		}

	}

	public final void onNewMessage(String assocKey) {
		DebugScreen.logValue(new StringBuffer("onNewMessage [").append(
				assocKey).append("]").toString(), 4);
		EventListScreen.refreshIfCurrent((BaseScreen) null);
		ConversationManager.getInstance().onMessageReceived(assocKey,
				accountId);

	}

	/**
	 * Chat keys that the session does not know are ignored: no refresh, nothing marked.
	 */
	public final void onNewChatMessage(String msgKey) {
		DebugScreen.logValue(new StringBuffer("onNewChatMessage [")
				.append(msgKey).append("]").toString(), 4);
		ChatRoomInfo chatroom = session.getChat(msgKey);
		if (chatroom != null) {
			EventListScreen.refreshIfCurrent((BaseScreen) null);
			ConversationManager.getInstance().markContactRead(msgKey,
					accountId);
		}
	}

	/**
	 * The log line takes the first 16 characters of Date.toString. The conversation item is
	 * deactivated in every case, but the refresh and the alert happen only while connected.
	 */
	public final void onAuthorizationRequest(String ctxKey) {
		DebugScreen.logValue(
				new StringBuffer("onAuthorizationRequest [").append(
						new Date(System.currentTimeMillis()).toString()
								.substring(0, 16)).append(
						" + contactKey: ").append(ctxKey).append(" ] ")
						.toString(), 4);
		ConversationItem item = ConversationItem
				.getInstance(accountId);
		item.activate(false);
		if (isConnected()) {
			EventListScreen.refreshIfCurrent((BaseScreen) null);
			AlertManager.getInstance().showAlertWithData(accountId, 2,
					null);
		}

	}

	/**
	 * Marks the account logged in, reloads the conversation item and the contact list, then picks
	 * the post-login flow. On a first login with address-book import enabled, the yes/no prompt is
	 * shown. When public identity is disabled, the slot is then cleared and action 3 dispatched;
	 * otherwise the prompt stays and action 3 is not dispatched here. A first login without import
	 * always dispatches action 3, clearing the slot only when public identity is disabled. Later
	 * logins always clear the slot and dispatch 3.
	 */
	public final void onLoginDone() {
		DebugScreen.logValue("Login Done", 4);
		notifyLogin(true);
		ConversationItem.getInstance(accountId).reload();
		ContactListScreen3.getInstance(accountId).onShow();
		if (firstTime) {
			if (ConfigurationManager.getInstance().getCommunityBoolean(
					accountId, "enableImportAddressBook", false)) {
				Hashtable optMap = new Hashtable();
				optMap.put("text", Strings.get(accountId,
						Strings.IMPORT_TEXT));
				optMap.put("title", Strings.get(accountId,
						Strings.TITLE));

				MenuOption yes = new MenuOption(Strings.get(accountId,
						Strings.LABEL_YES), new UserControllerAction(
						accountId, 98));
				MenuOption no = new MenuOption(Strings.get(accountId,
						Strings.LABEL_NO), new UserControllerAction(
						accountId, 31));
				SoftKeys keys = new SoftKeys(yes, no);
				optMap.put("cmdLine", keys);
				AlertManager.getInstance().showAlertWithData(accountId,
						32, optMap);
				if (ConfigurationManager.getInstance()
						.getCommunityBoolean(accountId,
								"enablePublicIdentity", false) == false) {
					AlertManager.getInstance().clearSlot(accountId, false);
					AsyncAction
							.dispatchAction(new UserControllerAction(
									accountId,
									3));
				}

			} else {
				if (ConfigurationManager.getInstance()
						.getCommunityBoolean(accountId,
								"enablePublicIdentity", false) == false) {
					AlertManager.getInstance().clearSlot(accountId, false);

				}
				AsyncAction
						.dispatchAction(new UserControllerAction(
								accountId,
								3));
			}

			CommunityController.getInstance().setDirty(false);
		} else {
			AlertManager.getInstance().clearSlot(accountId, false);
			AsyncAction
					.dispatchAction(new UserControllerAction(accountId,
							3));
		}

		// With seamless login, the logged-in name becomes userId and the record is written
		// immediately, through loadSession's saveToRms call.
		boolean seamlessLogin = ConfigurationManager.getInstance()
				.getCommunityBoolean(accountId, "seamlessLogin", false);
		if (seamlessLogin) {
			userId = session.getCurrentUser().getName();
			loadSession();
		}

	}

	public final void onUserDataUpdated() {
		DebugScreen.logValue("User Data Updated", 4);
		Screen screen = ScreenManager.getInstance().getCurrentScreen();
		// An EntryFormScreen in front means the user is still on a form, so the account returns to
		// its contact list with the list marked ready. Otherwise the list is only flagged pending,
		// to be rebuilt later.
		if (screen instanceof EntryFormScreen) {
			CommunityController.getInstance().showContacts(accountId);

			ContactListScreen3 list = ContactListScreen3
					.getInstance(accountId);
			list.setPending(false);
			CommunityController.getInstance().refreshCurrent();
		} else {
			ContactListScreen3 list = ContactListScreen3
					.getInstance(accountId);
			list.setPending(true);
			EventListScreen.refreshIfCurrent((BaseScreen) null);
		}

	}

	/**
	 * Only the first numKeys entries are read; null or empty keys are skipped. takeDirty runs for
	 * every contact found, before the visibility check, so its side effect happens even for hidden
	 * contacts. The online sound plays at most once per call, and only for a contact whose
	 * takeDirty returned false and that is visible. Every non-empty key is marked read even when
	 * no contact exists. An exception on one key is printed and the loop continues.
	 */
	public final void onContactsUpdated(String[] keys, int numKeys) {
		boolean soundPlayed = false;
		for (int i = 0; i < numKeys; i++) {
			try {
				if (keys[i] != null && !"".equals(keys[i])) {
					Contact2 ctx = session.getContact(keys[i]);
					if (ctx != null && !ctx.takeDirty() && ctx.isVisible()) {
						// The notify flag is read from the community registered for this accountId
						// in CommunityController, not from this instance's own field.
						CommunityController2 controller2 = CommunityController
								.getInstance().getCommunity(accountId);

						// play the alert only once per update
						if (controller2.isNotifyOnline() && soundPlayed == false) {
							SoundPlayer player = SoundPlayer
									.getInstance();
							player.playContactAlert();
							soundPlayed = true;
						}
					}

					ConversationManager manager = ConversationManager
							.getInstance();
					manager.markChatRead(keys[i], accountId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		ContactListScreen3 list = ContactListScreen3.getInstance(accountId);
		list.setPending(true);
		EventListScreen.refreshIfCurrent((BaseScreen) null);

	}

	public final void onRoomClosedByServer(String roomKey) {
		DebugScreen.logValue(new StringBuffer("Room Closed By Server ")
				.append(roomKey).toString(), 4);
		Hashtable table = new Hashtable();
		table.put("title", Strings.get(accountId, Strings.TITLE));
		String msg = Strings.get(accountId, Strings.ROOM_CLOSED_TEXT);
		// The normalised key loses one leading slash before it replaces "%" in the message; for
		// example "/lobby" turns "Room % closed" into "Room lobby closed".
		String chatKey = AddressUtils.normalize(roomKey);
		if (chatKey.startsWith("/")) {
			chatKey = chatKey.substring(1);
		}
		msg = StringUtil.replace(msg, "%", chatKey);
		table.put("text", msg);
		AlertManager.getInstance().showAlertOptions(accountId, 32, true,
				table);

		ConversationManager manager = ConversationManager.getInstance();
		manager.removeContact(accountId, roomKey);
		EventListScreen.refreshIfCurrent((BaseScreen) null);
		CommunityController controller = CommunityController.getInstance();
		BaseScreen current = (BaseScreen) controller.getScreen(accountId);
		// Only when this account's screen is a chat on the same room is the account moved to state
		// 5 and mode 0.
		if (current instanceof ChatScreen) {
			ChatScreen scr = (ChatScreen) current;
			String screenKey = scr.getRoom().getKey();
			if (StringUtil.isSameContact(screenKey, roomKey, accountId)) {
				CommunityController.getInstance().setState(accountId, 5);
				CommunityController.getInstance().setMode(accountId, 0);
			}

		}

	}

	public final void onSearchDone() {
		DebugScreen.logValue("Search Done", 4);
		AlertManager.getInstance().clearSlot(accountId, false);
		if (skipSearch) {
			skipSearch = false;
			return;
		}
		// results comes from getGroups, while getUnreadCount is used as a status code. With no
		// results, 0 or 2 give the no-results text, 1 gives the search-error text, and any other
		// value leaves the alert without text.
		Hashtable commandParams = new Hashtable();
		Vector results = session.getGroups();
		int retV = session.getUnreadCount();
		int count = results.size();
		if (count == 0) {
			Screen current = CommunityController.getInstance().getScreen(
					accountId);
			// The flags are true when the screen is NOT of the named type. Contacts are shown and
			// the screen finished only when the current screen is neither an EntryFormScreen nor a
			// ContactListScreen3.
			boolean onSearch = !(current instanceof EntryFormScreen);
			if (onSearch) {
				Screen current2 = CommunityController.getInstance()
						.getScreen(accountId);
				boolean onAdd = !(current2 instanceof ContactListScreen3);
				if (onAdd) {
					CommunityController.getInstance().showContacts(
							accountId);
					CommunityController.getInstance().finishScreen(
							accountId);
				}
			}

			commandParams.put("title", Strings.get(accountId,
					Strings.TITLE));
			switch (retV) {
			case 0:
			case 2:
				commandParams.put("text", Strings.get(accountId,
						Strings.NO_RESULTS_TEXT));
				break;
			case 1:
				commandParams.put("text", Strings.get(accountId,
						Strings.SEARCH_ERROR_TEXT));
				break;
			}

			MenuOption dismiss = new MenuOption(Strings
					.get(accountId, Strings.LABEL_OK),
					new UserControllerAction(accountId, 98));

			SoftKeys keys = new SoftKeys(null, dismiss);
			commandParams.put("cmdLine", keys);
			AlertManager.getInstance().showAlertOptions(accountId, 16,
					true, commandParams);
		} else {
			commandParams.put("results", results);
			// Status 0 opens screen 30 and status 1 opens screen 31; any other value opens
			// nothing, yet finishScreen still runs.
			int callingScreen = session.getUnreadCount();

			if (callingScreen == 0) {
				CommunityController.getInstance().showScreen(accountId,
						30, commandParams);
			} else if (callingScreen == 1) {
				CommunityController.getInstance().showScreen(accountId,
						31, commandParams);
			}

			CommunityController.getInstance().finishScreen(accountId);
		}

	}

	public final void onTransactionState(int resultId, int state) {
		// State 5 is an error. The message comes from the session's error state for this result,
		// with "$" replaced by the community title. Codes above 99 get a suffix, so 404 appends
		// "\n(code: 404)". The handler then sets state 2, refreshes and returns without logging.
		if (state == 5) {
			Hashtable table = new Hashtable();
			CommunityController controller = CommunityController
					.getInstance();

			int errorCode = session.getErrorState(resultId);
			String message = session.describeError(errorCode);
			String source = Strings.get(accountId, Strings.TITLE);
			message = StringUtil.replace(message, "$", source);

			table.put("title", Strings.get(accountId, Strings.TITLE));
			if (errorCode > 99) {
				message = new StringBuffer().append(message).append(
						"\n(code: ").append(errorCode).append(")")
						.toString();
			}
			table.put("text", message);
			MenuOption dismiss = new MenuOption(Strings.get(
					accountId, Strings.LABEL_OK),
					new UserControllerAction(accountId, 98));

			SoftKeys keys = new SoftKeys(null, dismiss);
			table.put("cmdLine", keys);
			AlertManager.getInstance().showAlertOptions(accountId, 32,
					false, table);
			controller.setState(accountId, 2);

			controller.refreshCurrent();
			return;
		}
		String msgString = "";
		// A result id of -1 skips the status text and the repaint, and only the log below runs.
		if (resultId != -1) {
			boolean isBusy = false;
			// With colour scheme 0 the text is the prefix (with "$" set to the title) followed by
			// the user id, whatever the state. Otherwise states 0, 2, 3 and 4 each pick a label,
			// and any other state leaves the empty string.
			if (StyleManager.colorScheme == 0) {
				String str = Strings.get(accountId,
						Strings.STATE_PREFIX);
				String name = Strings.get(accountId, Strings.TITLE);
				String statusStr = StringUtil.replace(str, "$", name);
				msgString = new StringBuffer().append(statusStr).append(" ")
						.append(userId).toString();
			} else {
				switch (state) {
				case 0:
					msgString = Strings.get(accountId,
							Strings.STATE_ONLINE);
					break;
				case 2:
					msgString = Strings.get(accountId,
							Strings.STATE_BUSY);

					isBusy = true;
					break;
				case 3:
					msgString = Strings.get(accountId,
							Strings.STATE_AWAY);

					break;
				case 4:
					msgString = Strings.get(accountId,
							Strings.STATE_INVISIBLE);

					break;
				}
			}
			DebugScreen.logValue(new StringBuffer().append(
					"on state: [").append(msgString).append("]").toString(),
					5);

			BaseScreen mainScreen = ScreenManager.getInstance()
					.getMainScreen();
			// The progress form is updated only when it is the main screen, belongs to this
			// account and the session reports busy. State 2 additionally removes both soft keys.
			if ((mainScreen.zOrder == accountId)
					&& (mainScreen instanceof ProgressForm)
					&& (session.isBusy())) {
				ProgressForm form = (ProgressForm) mainScreen;
				form.setStatus(msgString);
				if (isBusy) {
					SoftKeys keys1 = new SoftKeys(null, null);
					mainScreen.softKeys = keys1;
				}

			}

			ScreenManager.getInstance().requestScreenRepaint();
		}
		DebugScreen.logValue(new StringBuffer("Transaction State ")
				.append(resultId).append(" state ").append(state)
				.toString(), 4);

	}

	public final void onServerError(int errorCode) {
		AlertManager.getInstance().clearSlot(accountId, false);
		Hashtable hashtable = new Hashtable();
		hashtable.put("title", Strings.get(accountId, Strings.TITLE));
		// A positive code is shown as the number followed by the contact-limit suffix; for example
		// 150 gives "150" plus that suffix. Zero or negative codes use the generic failure text.
		if (errorCode > 0) {
			String strVal = String.valueOf(errorCode);
			String msg = new StringBuffer().append(strVal).append(
					Strings.get(accountId,
							Strings.CONTACT_LIMIT_SUFFIX))
					.toString();

			hashtable.put("text", msg);
		} else {
			hashtable.put("text", Strings.get(accountId,
					Strings.FAILURE_TEXT));
		}
		MenuOption okItem = new MenuOption(Strings.get(accountId,
				Strings.LABEL_OK), new UserControllerAction(accountId,
				98));

		hashtable.put("cmdLine", new SoftKeys(null, okItem));
		ContactListScreen3 list = ContactListScreen3
				.getInstance(accountId);
		list.setPending(false);

		Screen current = CommunityController.getInstance().getScreen(
				accountId);
		// Nothing is shown unless this account's screen is a ProgressForm. A positive code alerts
		// and moves to state 5. Any other code returns to the contact list before alerting.
		if (current instanceof ProgressForm) {
			if (errorCode > 0) {
				AlertManager.getInstance().showAlertOptions(accountId,
						32, false, hashtable);

				CommunityController.getInstance().setState(accountId, 5);
				CommunityController.getInstance().setMode(accountId, 0);

			} else {
				CommunityController.getInstance().showContacts(accountId);
				CommunityController.getInstance().setMode(accountId, 0);
				AlertManager.getInstance().showAlertOptions(accountId,
						32, true, hashtable);
			}

		}

	}

	public final void onContactAdded(int resultId, String contactKey,
			boolean success) {
		DebugScreen.logValue(new StringBuffer("Contact Added [").append(
				contactKey).append("]").toString(), 4);

		ContactListScreen3 list = ContactListScreen3
				.getInstance(accountId);
		list.setPending(false);
		boolean showInContactList = true;
		Screen currentPopup = ScreenManager.getInstance()
				.getCurrentScreen();
		// When this account's alert popup is in front, transactionId is reset to -1 and the list
		// is shown without the contact-list flag. Because of that reset, the matched-transaction
		// path further down cannot run on this call.
		if ((currentPopup.zOrder == accountId)
				&& (ScreenManager.getInstance().getCurrentScreen() instanceof AlertPopup)) {
			transactionId = -1;
			CommunityController.getInstance().showContacts(accountId);
			showInContactList = false;
		} else {
			AlertManager.getInstance().refreshSlot(accountId);
		}

		Hashtable alrtOptions = new Hashtable();
		alrtOptions.put("title", Strings.get(accountId,
				Strings.ADDED_TITLE));
		String msg = "";
		if (success) {
			msg = Strings.get(accountId, Strings.ADDED_TEXT_FORMAT);
			// Only the first "%" is replaced; for example "Added %!" with key "bob" becomes "Added
			// bob!".
			if (msg.indexOf("%") != -1) {
				String pre = msg.substring(0, msg.indexOf('%'));
				String post = msg.substring(msg.indexOf('%') + 1);
				msg = new StringBuffer().append(pre).append(contactKey)
						.append(post).toString();
			}

			alrtOptions.put("text", msg);
		} else {
			Contact2 contact = session.getContact(contactKey);
			// A missing contact or an empty short name falls back to the raw key before the
			// failure suffix is appended.
			msg = (contact != null) ? contact.getShortName() : null;
			if ((msg == null) || (msg.equals(""))) {
				msg = contactKey;
			}
			msg = new StringBuffer().append(msg).append(" ").append(
					Strings.get(accountId, Strings.ADDED_SUFFIX))
					.toString();

			alrtOptions.put("text", msg);
		}

		// On success, returning from ContactListScreen2 dispatches action 99; from anywhere else
		// screen 5 is opened and refreshed. In both cases the alert goes to slot 16 and the method
		// ends.
		if (success) {
			BaseScreen prevScreen = ScreenManager.getInstance()
					.getPreviousMainScreen();
			boolean fromContactList = prevScreen instanceof ContactListScreen2;
			if (fromContactList == true) {
				UserControllerAction a4 = new UserControllerAction(
						accountId, 99);
				AsyncAction.dispatchAction(a4);
			} else {
				CommunityController.getInstance().showScreen(accountId,
						5, null);
				CommunityController.getInstance().refreshCurrent();
			}

			AlertManager.getInstance().showAlertOptions(accountId, 16,
					true, alrtOptions);
			return;
		}

		// A failure that is not this instance's pending transaction leaves the progress form for
		// the list. On an entry form it instead gets an OK soft key that dispatches action 100.
		if (transactionId == -1 || resultId != transactionId) {
			Screen currentScreen = CommunityController.getInstance()
					.getScreen(accountId);
			if (currentScreen instanceof ProgressForm) {
				CommunityController.getInstance().showContacts(accountId);
				CommunityController.getInstance().refreshCurrent();
			} else {
				currentScreen = CommunityController.getInstance()
						.getScreen(accountId);
				if (currentScreen instanceof EntryFormScreen) {
					MenuOption okItem2 = new MenuOption(Strings.get(
							accountId, Strings.LABEL_OK),
							new UserControllerAction(
									accountId, 100));

					alrtOptions.put("cmdLine", new SoftKeys(null,
							okItem2));

				}

			}

			AlertManager.getInstance().showAlertOptions(accountId, 32,
					showInContactList, alrtOptions);
			return;
		}
		// A failure on the matched transaction picks the next screen from getScreenOf: a
		// ContactScreen is refreshed in place, an entry form or ContactListScreen2 opens screen 5,
		// and anything else opens the contact list.
		Screen currentScreen = CommunityController.getInstance()
				.getScreenOf(accountId);
		if (currentScreen instanceof ContactScreen) {
			ContactScreen screen = (ContactScreen) currentScreen;
			screen.refresh();

		} else if (currentScreen instanceof EntryFormScreen) {
			CommunityController.getInstance().showScreen(accountId, 5,
					null);
		} else {
			if (currentScreen instanceof ContactListScreen2) {
				CommunityController.getInstance().showScreen(accountId,
						5, null);

			} else {
				CommunityController.getInstance().showContacts(accountId);
			}

		}

		CommunityController.getInstance().setMode(accountId, 0);
		AlertManager.getInstance().showAlertOptions(accountId, 32, true,
				alrtOptions);

	}

	public final void onContactRemoved(int resultId, String contactKey) {
		DebugScreen.logValue(new StringBuffer("Contact Removed [").append(
				contactKey).append("]").toString(), 4);

		ContactListScreen3 list = ContactListScreen3
				.getInstance(accountId);
		list.setPending(false);

		// The conversation is marked dirty before it is closed, and the contact key is used for
		// both calls.
		ConversationManager manager = ConversationManager.getInstance();
		manager.markConversationDirty(accountId, contactKey);

		manager = ConversationManager.getInstance();
		manager.closeChat(accountId, contactKey);
		// Same popup test as in onContactAdded: an own popup in front clears transactionId, which
		// rules out the matched branch below.
		if ((ScreenManager.getInstance().getCurrentScreen().zOrder == accountId)
				&& (ScreenManager.getInstance().getCurrentScreen() instanceof AlertPopup)) {
			transactionId = -1;
		} else {
			AlertManager.getInstance().refreshSlot(accountId);
		}

		String strText = Strings.get(accountId, Strings.REMOVED_SUFFIX);
		Hashtable alrtOptions = new Hashtable();
		alrtOptions.put("title", Strings.get(accountId,
				Strings.REMOVED_TITLE));
		alrtOptions.put("text", new StringBuffer().append(contactKey)
				.append(" ").append(strText).toString());
		MenuOption okItem2 = new MenuOption(Strings.get(accountId,
				Strings.LABEL_OK), new UserControllerAction(accountId,
				98));

		alrtOptions.put("cmdLine", new SoftKeys(null, okItem2));

		// The account's own removal shows a non-list alert, returns to contacts, sets mode 0 and
		// stops. Other removals refresh a carousel if one is shown and mark the list pending.
		if (transactionId != -1 && resultId == transactionId) {
			AlertManager.getInstance().showAlertOptions(accountId, 32,
					false, alrtOptions);
			CommunityController.getInstance().showContacts(accountId);
			CommunityController.getInstance().setMode(accountId, 0);
			return;
		}

		BaseScreen currentScreen = (BaseScreen) CommunityController
				.getInstance().getScreen(accountId);
		if (currentScreen instanceof ContactCarouselScreen) {
			ContactCarouselScreen screen = (ContactCarouselScreen) currentScreen;

			screen.refreshContacts();
		}

		list = ContactListScreen3.getInstance(accountId);
		list.setPending(true);
		AlertManager.getInstance().showAlertOptions(accountId, 32, true,
				alrtOptions);

	}

	public final void onContactBlocked(int resultId, String contactKey,
			boolean blocked) {
		DebugScreen.logValue(new StringBuffer("Contact Blocked [").append(
				contactKey).append("]").toString(), 4);

		String msg = Strings.get(accountId, Strings.BLOCKED_TEXT);

		String title = Strings.get(accountId, Strings.BLOCKED_TITLE);
		// blocked selects the alternate text here and, further down, the unblock title. The later
		// put replaces the title already stored in the map.
		if (blocked) {
			msg = Strings.get(accountId, Strings.BLOCKED_TEXT_ALT);

		}

		Hashtable alrtOptions = new Hashtable();
		alrtOptions.put("title", title);
		alrtOptions.put("text", new StringBuffer().append(contactKey)
				.append(" ").append(msg).toString());
		MenuOption okItem2 = new MenuOption(Strings.get(accountId,
				Strings.LABEL_OK), new UserControllerAction(accountId,
				98));

		alrtOptions.put("cmdLine", new SoftKeys(null, okItem2));

		if (blocked) {
			title = Strings.get(accountId, Strings.UNBLOCK_TITLE);

			alrtOptions.put("title", title);
		}

		AlertManager.getInstance().refreshSlot(accountId);

		ContactListScreen3 list = ContactListScreen3
				.getInstance(accountId);
		list.setPending(false);

		ConversationManager manager = ConversationManager.getInstance();
		manager.markSessionUpdated(accountId);

		// For this account's own transaction the list is reopened and refreshed after the alert;
		// other results only get the list-flagged alert.
		if (transactionId != -1 && resultId == transactionId) {
			AlertManager.getInstance().showAlertOptions(accountId, 32,
					false, alrtOptions);
			CommunityController.getInstance().showContacts(accountId);
			CommunityController.getInstance().refreshCurrent();
			return;
		}

		AlertManager.getInstance().showAlertOptions(accountId, 32, true,
				alrtOptions);

	}

	public final void onRemoteStatus(int serviceId) {
		BillingManager manager = BillingManager.getInstance(accountId);
		manager.requestBilling(serviceId);

	}

	/**
	 * Clears the alert slot, the list's pending marker and the conversation item's active state,
	 * but leaves every stored field unchanged.
	 */
	public final void resetState() {
		AlertManager.getInstance().clearSlot(accountId, false);

		ContactListScreen3 list = ContactListScreen3
				.getInstance(accountId);
		list.setPending(false);
		ConversationItem item = ConversationItem
				.getInstance(accountId);
		item.activate(false);

	}

	public final void setOnline(boolean online) {
		this.online = online;
	}

	public final boolean isOnline() {
		return online;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final boolean isActive() {
		return active;
	}

	public final void setRoomKey(String key) {
		roomKey = key;
	}

	public final boolean isNotifyOnline() {
		return notifyOnline;
	}

	public final void setNotifyOnline(boolean notify) {
		notifyOnline = notify;
	}

	public final boolean isNotifyOnMessage() {
		return notifyOnMessage;
	}

	public final void setNotifyOnMessage(boolean notify) {
		notifyOnMessage = notify;
	}

	public final boolean isAudibleInActive() {
		return audibleInActive;
	}

	public final boolean isShowOffline() {
		return showOffline;
	}

	public final void setShowOffline(boolean show) {
		showOffline = show;
	}

	public final boolean isGroupsMode() {
		return groupsMode;
	}

	public final void setGroupsMode(boolean mode) {
		groupsMode = mode;
	}

	public final String getAlias() {
		return alias;
	}

	public final String getUserId() {
		return userId;
	}

	public final String[] getCachedStrings() {
		return cachedStrings;
	}

	/**
	 * index must lie in 0..Strings.CACHE_SIZE-1, otherwise an ArrayIndexOutOfBoundsException is
	 * thrown. The value is persisted only on the next write.
	 */
	public final void setCachedString(int index, String value) {
		cachedStrings[index] = value;
	}

	public final void setUserData(String userId, String alias,
			boolean active, boolean online, int limit) {
		this.userId = userId;
		this.alias = alias;
		this.active = active;
		this.online = online;
		this.limit = limit;
	}

	/**
	 * Changes only online and limit; active, alias and userId keep their values.
	 */
	public final void setOnlineMode(boolean online, int limit) {
		this.online = online;
		this.limit = limit;
	}

	/**
	 * Marks the next login as first-time for onLoginDone and onXmlData. savedName reaches storage
	 * only on the next write.
	 */
	public final void rememberUser() {
		savedName = userId;
		firstTime = true;
	}

	/**
	 * When userId is non-null and matches savedName, the result is true, except when seamless
	 * login is on and userId is empty. With no match, the result is simply the seamless-login
	 * setting.
	 */
	public final boolean isSeamlessReady() {
		boolean seamlessLogin = ConfigurationManager.getInstance()
				.getCommunityBoolean(accountId, "seamlessLogin", false);
		if ((userId != null)
				&& (StringUtil.isSameContact(userId, savedName, accountId))) {
			if (seamlessLogin) {
				if (userId.equals("")) {
					return false;
				}
			}

			return true;
		}
		if (seamlessLogin) {
			return true;
		}
		return false;
	}

	public final boolean supportsAvatars() {
		return ConfigurationManager.getInstance().getCommunityBoolean(
				accountId, "avatarSupport", false);
	}

	public final boolean supportsProperties() {
		return ConfigurationManager.getInstance().getCommunityBoolean(
				accountId, "propertiesSupport", false);
	}

	public final boolean supportsNudge() {
		return ConfigurationManager.getInstance().getCommunityBoolean(
				accountId, "enableNudge", false);
	}

	public final boolean handlesGroups() {
		return ConfigurationManager.getInstance().getCommunityBoolean(
				accountId, "handleGroups", false);
	}

	public final boolean isVibrateOnNudge() {
		return vibrateOnNudge;
	}

	public final void setVibrateOnNudge(boolean vibrate) {
		vibrateOnNudge = vibrate;
	}

	/**
	 * Falls back to "( ( Nudge ) )" when the community has no nudgePattern setting.
	 */
	public final String getNudgePattern() {
		String pattern = ConfigurationManager.getInstance()
				.getCommunityString(accountId, "nudgePattern",
						"( ( Nudge ) )");

		return pattern;
	}

	public final void setLimit(int limit) {
		this.limit = limit;
	}

	public final int getLimit() {
		return limit;
	}

	public final void setAdminOnly(boolean admin) {
		adminOnly = admin;
	}

	public final boolean isAdminOnly() {
		return adminOnly;
	}

	/**
	 * Writes this object to the record store, despite the method's name; any storage failure is
	 * ignored.
	 */
	public final void loadSession() {
		try {
			RmsPersistence.saveToRms(this);
		} catch (Exception e) {
		}

	}

	/**
	 * Each notification and display flag goes back to its configured default: messages,
	 * contacts-online, nudge vibration, offline contacts and groups mode default to true, and
	 * audible alerts to false. Strings become empty, so writeTo can store them.
	 */
	public final void reset() {
		userId = "";
		alias = "";
		active = false;
		online = false;
		savedName = "";
		notifyOnMessage = ConfigurationManager.getInstance()
				.getCommunityBoolean(accountId,
						"notifyWhenReceivingMessage", true);
		audibleInActive = ConfigurationManager.getInstance()
				.getCommunityBoolean(accountId,
						"AudibleAlertsInActiveConversation", false);
		notifyOnline = ConfigurationManager
				.getInstance()
				.getCommunityBoolean(accountId,
						"notifyContactsComeOnline", true);

		vibrateOnNudge = ConfigurationManager.getInstance()
				.getCommunityBoolean(accountId, "notifyNudgeVibration",
						true);
		showOffline = ConfigurationManager.getInstance()
				.getCommunityBoolean(accountId, "showOfflineContacts",
						true);
		groupsMode = ConfigurationManager.getInstance()
				.getCommunityBoolean(accountId, "groupsMode", true);
		roomKey = "";
		adminOnly = false;
		transactionId = -1;
		// Refills every cache slot from Strings entries CACHE_PREFIX + i, for i from 0 up to
		// CACHE_SIZE - 1.
		for (int i = 0; i < Strings.CACHE_SIZE; i++) {
			cachedStrings[i] = Strings.get(Strings.CACHE_PREFIX + i);
		}
	}

	/**
	 * Account 2, for example, gives "community2".
	 */
	public final String getKey() {
		return new StringBuffer().append("community").append(accountId)
				.toString();
	}

	/**
	 * Must read in exactly writeTo's order and types. A record written with a different CACHE_SIZE
	 * or field order misaligns every later read, or ends in an EOFException.
	 */
	public final void readFrom(DataInputStream is) throws IOException {
		userId = is.readUTF();
		alias = is.readUTF();
		active = is.readBoolean();
		online = is.readBoolean();
		savedName = is.readUTF();
		notifyOnMessage = is.readBoolean();
		audibleInActive = is.readBoolean();
		notifyOnline = is.readBoolean();
		showOffline = is.readBoolean();
		groupsMode = is.readBoolean();
		roomKey = is.readUTF();
		transactionId = is.readInt();
		vibrateOnNudge = is.readBoolean();
		limit = is.readInt();
		adminOnly = is.readBoolean();
		for (int i = 0; i < Strings.CACHE_SIZE; i++) {
			cachedStrings[i] = is.readUTF();
		}
	}

	/**
	 * An inactive account is stored with an empty alias and online false, so it reloads that way.
	 * Null strings make writeUTF throw, which includes userId and savedName before reset or a load
	 * has set them. firstTime, sentOnce and the caches are not stored.
	 */
	public final void writeTo(DataOutputStream os) throws IOException {
		os.writeUTF(userId);
		if (active) {
			os.writeUTF(alias);
		} else {
			os.writeUTF("");
		}
		os.writeBoolean(active);

		if (active) {
			os.writeBoolean(online);
		} else {
			os.writeBoolean(false);
		}

		os.writeUTF(savedName);

		os.writeBoolean(notifyOnMessage);

		os.writeBoolean(audibleInActive);

		os.writeBoolean(notifyOnline);

		os.writeBoolean(showOffline);

		os.writeBoolean(groupsMode);

		os.writeUTF(roomKey);

		os.writeInt(transactionId);

		os.writeBoolean(vibrateOnNudge);

		os.writeInt(limit);

		os.writeBoolean(adminOnly);
		for (int i = 0; i < Strings.CACHE_SIZE; i++) {
			os.writeUTF(cachedStrings[i]);
		}
	}

	private void notifyLogin(boolean logged) {
		CommunityController controller = CommunityController.getInstance();
		controller.setLoggedIn(accountId, logged);

	}

	public final boolean isConnected() {
		return this.session.network.isConnected();
	}

	public final ChatSession getSession() {
		return session;
	}

	public final String getDialogTitle() {
		return Strings.get(accountId, Strings.TITLE);
	}

	/**
	 * The record is written before the rebind. The id that rebindSession returns becomes
	 * transactionId, so callbacks carrying that id take their own-request paths.
	 */
	public final void connect() {
		loadSession();

		int cmdId = session.rebindSession(userId, alias, limit, active);
		transactionId = cmdId;

	}

	/**
	 * Blanking both fields first makes the saved record and the rebind both use empty strings.
	 */
	public final void resetAndConnect() {
		userId = "";
		alias = "";
		connect();
	}

	/**
	 * Tokens are fetched 1-based, so "a.com,b.org" gives count 2 and the array {"a.com", "b.org"}.
	 * When countTokens reports zero the method returns null, not an empty array.
	 */
	public final String[] getDomains() {
		String domainString = ConfigurationManager.getInstance()
				.getCommunityString(accountId, "domains", "");
		int domainsCount = StringUtil.countTokens(domainString, ',');

		if (domainsCount == 0) {
			return null;
		}
		String[] domainsArr = new String[domainsCount];
		for (int an = 1; an <= domainsCount; an++) {
			domainsArr[an - 1] = StringUtil.getToken(domainString, ',',
					an);
		}
		return domainsArr;
	}

	public final void onCloseByServer() {
		DebugScreen.logValue(
				"CommunityController.onCloseByServer()", 4);

		// Passing false keeps the alert slot during logout; the server-closed alert below then
		// shows with "$" replaced by the title.
		logout(false);
		Hashtable hashtable = new Hashtable();
		hashtable.put("title", Strings.get(accountId, Strings.TITLE));
		String msg = Strings.get(accountId,
				Strings.SERVER_CLOSED_TEXT);
		msg = StringUtil.replace(msg, "$", Strings.get(accountId,
				Strings.TITLE));
		hashtable.put("text", msg);
		AlertManager.getInstance().showAlertOptions(accountId, 16, true,
				hashtable);

	}

	public final void onContactUnblocked(int resultId, String contactKey,
			boolean success) {
		DebugScreen.logValue(new StringBuffer("Contact Unblocked [")
				.append(contactKey).append("]").toString(), 4);
		ContactListScreen3 list = ContactListScreen3.getInstance(accountId);
		list.setPending(true);
		AlertManager.getInstance().refreshSlot(accountId);

		String msg = Strings.get(accountId,
				Strings.UNBLOCKED_TEXT);

		String title = Strings.get(accountId,
				Strings.UNBLOCKED_TITLE);

		// success chooses the alternate text and title. A matched transaction reopens the list
		// first, and the list-flagged alert is shown in both cases.
		if (success == true) {
			msg = Strings.get(accountId,
					Strings.UNBLOCKED_TEXT_ALT);

			title = Strings.get(accountId,
					Strings.UNBLOCKED_TITLE_ALT);

		}

		Hashtable optionsMap = new Hashtable();
		optionsMap.put("title", title);
		optionsMap.put("text", new StringBuffer().append(contactKey).append(
				" ").append(msg).toString());

		MenuOption okItem = new MenuOption(Strings.get(accountId,
				Strings.LABEL_OK), new UserControllerAction(accountId,
				98));

		SoftKeys softkeys = new SoftKeys(null, okItem);
		optionsMap.put("cmdLine", softkeys);

		if (transactionId != -1 && resultId == transactionId) {
			CommunityController.getInstance().showContacts(accountId);
			CommunityController.getInstance().refreshCurrent();

		}

		AlertManager.getInstance().showAlertOptions(accountId, 32, true,
				optionsMap);

	}

	public final void onErrorCode(int resultCode) {
		Hashtable commandParams = new Hashtable();
		int errorCode = session.getErrorState(resultCode);
		String message = session.describeError(errorCode);
		String title = Strings.get(accountId, Strings.TITLE);
		commandParams.put("title", title);
		if (errorCode > 99) {
			message = new StringBuffer().append(message)
					.append("\n(code: ").append(errorCode).append(")")
					.toString();

		}
		commandParams.put("text", message);
		MenuOption dismiss = new MenuOption(Strings.get(accountId,
				Strings.LABEL_OK), new UserControllerAction(accountId,
				98));

		SoftKeys keys = new SoftKeys(null, dismiss);
		commandParams.put("cmdLine", keys);

		// Codes 403 and 503 clear the slot and show a non-list alert. On one specific account
		// index they also mark the community offline and inactive, then set state 2 and mode 0.
		// They return early, so the shared alert at the end is not shown a second time.
		switch (errorCode) {
		case 403:
		case 503:
			AlertManager.getInstance().clearSlot(accountId, false);
			AlertManager.getInstance().showAlertOptions(accountId, 16,
					false, commandParams);

			if (accountId == CommunityController.icqIndex) {
				CommunityController.getInstance().getCommunity(accountId)
						.setOnline(false);
				CommunityController.getInstance().getCommunity(accountId)
						.setActive(false);
			}

			CommunityController.getInstance().setState(accountId, 2);

			CommunityController.getInstance().setMode(accountId, 0);
			return;
		case 800:
			// Code 800 picks its dismiss action by the previous main screen: 98 after an
			// EventListScreen, 100 otherwise. It also returns to the contacts.
			SoftKeys softkeys;
			BaseScreen screenObj;
			screenObj = (BaseScreen) ScreenManager.getInstance()
					.getPreviousMainScreen();
			if (screenObj instanceof EventListScreen) {
				softkeys = new SoftKeys(null, new MenuOption(Strings.get(
						accountId, Strings.LABEL_OK),
						new UserControllerAction(accountId, 98)));
			} else {
				softkeys = new SoftKeys(
						null,
						new MenuOption(
								Strings.get(accountId,
										Strings.LABEL_OK),
								new UserControllerAction(
										accountId, 100)));

			}
			commandParams.put("cmdLine", softkeys);
			CommunityController.getInstance().showContacts(accountId);
			CommunityController.getInstance().setMode(accountId, 0);
			break;
		default:
			Screen communityScreen;
			// The screen is fetched again because showContacts may have changed it. The slot is
			// cleared only when an entry form is still in front.
			communityScreen = CommunityController.getInstance().getScreen(
					accountId);
			if (communityScreen instanceof ProgressForm) {
				CommunityController.getInstance().showContacts(accountId);
				CommunityController.getInstance().setMode(accountId, 0);
			}

			communityScreen = CommunityController.getInstance().getScreen(
					accountId);
			if (communityScreen instanceof EntryFormScreen) {
				AlertManager.getInstance().clearSlot(accountId, false);
			}

			break;
		}
		AlertManager.getInstance().showAlertOptions(accountId, 16, true,
				commandParams);

	}

	public final void onScreenChange(int resultId, int chatRoomid,
			String key) {
		boolean changeScreen = true;
		Hashtable commandParams = new Hashtable();
		commandParams.put("text", key);
		int param;
		// The codes are parsed from localized strings, so a non-numeric entry throws
		// NumberFormatException. Only the first code is always parsed; the others are parsed only
		// when the earlier comparisons fail.
		param = Integer.parseInt(Strings.get(accountId,
				Strings.CODE_CONTACT_SCREEN));

		// The contact-screen code opens in mode 1, returning to screen 26 from the event list and
		// to 5 otherwise. The switch happens only from ContactListScreen3 or EventListScreen.
		if (chatRoomid == param) {
			commandParams.put("mode", new Integer(1));
			commandParams.put("previousScreenID", new Integer(5));
			if (CommunityController.getInstance().getScreenOf(accountId) instanceof ContactListScreen3) {
				commandParams.put("previousScreenID", new Integer(5));

			} else if (CommunityController.getInstance().getScreenOf(
					accountId) instanceof EventListScreen) {
				commandParams.put("previousScreenID", new Integer(26));

			}

			if (!(CommunityController.getInstance().getScreenOf(accountId) instanceof ContactListScreen3)
					&& !(CommunityController.getInstance().getScreenOf(
							accountId) instanceof EventListScreen)) {
				changeScreen = false;
			}

		} else if (chatRoomid == Integer.parseInt(Strings.get(
				accountId, Strings.CODE_VERIFICATION))) {
			Screen screen;
			screen = CommunityController.getInstance().getScreen(
					accountId);
			if (screen instanceof EntryFormScreen) {
				EntryFormScreen form;
				form = (EntryFormScreen) screen;
				// The back target follows the form mode: none gives 35, add-user gives 42,
				// add-contact gives 34. Any other mode leaves previousScreenID unset.
				if (form.getMode() == EntryFormScreen.MODE_NONE) {
					commandParams.put("previousScreenID", new Integer(35));

				} else if (form.getMode() == EntryFormScreen.MODE_ADD_USER) {
					commandParams.put("previousScreenID", new Integer(42));

				} else if (form.getMode() == EntryFormScreen.MODE_ADD_CONTACT) {
					commandParams.put("previousScreenID", new Integer(34));

				}

			}

			Screen currentScreen;
			currentScreen = CommunityController.getInstance()
					.getScreenOf(accountId);
			if (!(currentScreen instanceof EntryFormScreen)) {
				changeScreen = false;
			}

		} else if (chatRoomid == Integer.parseInt(Strings.get(
				accountId, Strings.CODE_EDIT_PROFILE))) {
			commandParams.put("previousScreenID", new Integer(10));

			Screen currentScreen;
			currentScreen = CommunityController.getInstance()
					.getScreenOf(accountId);
			if (!(currentScreen instanceof ProfileScreen)) {
				changeScreen = false;
			}

		}

		// An unknown code keeps changeScreen true with only the text parameter. Even so, screen 16
		// opens only for this instance's pending transaction.
		if (transactionId == -1 || resultId != transactionId
				|| !changeScreen) {
			return;
		}

		CommunityController.getInstance().showScreen(accountId, 16,
				commandParams);
		CommunityController.getInstance().setMode(accountId, 0);

	}

	public final void onLogout() {
		DebugScreen.logValue("CommunityController.onLogout()", 4);
		logout(true);
	}

	/**
	 * The order is: logged-out flag, list cleared, sign-in fields and alert history wiped,
	 * optional slot clear, action 23, then state 2. The refresh happens only when the screen in
	 * front belongs to this account.
	 */
	private void logout(boolean handleAlert) {
		notifyLogin(false);
		ContactListScreen3 list = ContactListScreen3
				.getInstance(accountId);
		list.clearList();

		SignInScreen.clearFields(accountId);
		AlertManager.getInstance();
		AlertManager.clearHistory(accountId);
		if (handleAlert) {
			AlertManager.getInstance().clearSlot(accountId,
					false);
		}
		AsyncAction.dispatchAction(new UserControllerAction(accountId,
				23));
		CommunityController controller2 = CommunityController
				.getInstance();
		controller2.setState(accountId, 2);
		if (accountId == ScreenManager.getInstance().getCurrentScreen().zOrder) {
			CommunityController.getInstance().refreshCurrent();
		}

	}

	public final void showMaxContactsWarning() {
		Hashtable hashtable = new Hashtable();
		String string = Strings.get(accountId,
				Strings.MAX_CONTACTS_TEXT);

		// The first "%" becomes the configured maximum, which defaults to 150. For example, "Limit
		// is % contacts" becomes "Limit is 150 contacts".
		int n = ConfigurationManager.getInstance()
				.getCommunityInt(accountId, "maxContactsNumber",
						150);

		if (string.indexOf('%') != -1) {
			String string2 = string.substring(0, string.indexOf('%'));
			String string3 = string.substring(string.indexOf('%') + 1,
					string.length());
			string = new StringBuffer().append(string2).append(n).append(
					string3).toString();
		}

		hashtable.put("text", string);
		string = Strings.get(accountId, Strings.MAX_CONTACTS_TITLE);

		hashtable.put("title", string);
		AlertManager.getInstance().showAlertWithData(accountId, 32,
				hashtable);

	}

	public final void showUpgradeNotice(int entry) {
		Hashtable commandParams = new Hashtable();
		// The message's name is used as the upgrade target. A URL adds an OK key that opens it
		// through PlatformRequestTask; otherwise the text depends on SelfUpgradeable. A missing
		// message still opens screen 11, with an empty parameter table.
		TextMessage2 message = session.getMessage(entry);
		if (message != null) {
			String upgradeURL = message.getName();
			SoftKeys keys = new SoftKeys(new MenuOption(Strings.get(
					accountId, Strings.UPGRADE_LABEL),
					new ActionCommand(0)), null);

			String msgStr;
			if (StringUtil.isUrl(upgradeURL)) {
				MenuOption okItem = new MenuOption(Strings.get(
						accountId, Strings.LABEL_OK),
						new PlatformRequestTask(upgradeURL, true));

				keys.rightCommand = okItem;
				msgStr = Strings.get(Strings.UPGRADE_MESSAGE);
			} else {
				boolean autoUpgrade = ConfigurationManager
						.getInstance().getBoolean(
								"SelfUpgradeable", false);
				if (autoUpgrade) {
					msgStr = Strings
							.get(Strings.UPGRADE_MESSAGE_SELF);
				} else {
					msgStr = Strings
							.get(Strings.UPGRADE_MESSAGE_PLAIN);
				}

			}

			commandParams.put("messageText", msgStr);

			msgStr = Strings.get(Strings.UPGRADE_TITLE);
			commandParams.put("messageTitle", msgStr);
			commandParams.put("commandLine", keys);
		}
		CommunityController.getInstance().showScreen(accountId, 11,
				commandParams);
		CommunityController.getInstance().refreshCurrent();
	}

	public final boolean isValidInput(String text) {
		if (text == null) {
			return false;
		}
		if (accountId == CommunityController.msnIndex) {
			if (text.length() == 0) {
				return false;
			}
		} else if (accountId == CommunityController.icqIndex) {
			try {
				Long.parseLong(text, 10);
			} catch (NumberFormatException e) {
				return false;
			}
		} else if (accountId == CommunityController.yahooIndex) {
			if (text.indexOf("@") < 1) {
				return false;
			}
		} else if (accountId == CommunityController.aimIndex) {
			if (text.length() == 0) {
				return false;
			}
		}
		return StringUtil.isValid(text);
	}

	public final void onXmlResponse(String contactKey,
			boolean isPending) {
		// A pending request for a contact already cached only refreshes the matching details form
		// or conversation. In every other case setUserBlocked(key, false) is sent, and the
		// returned id is recorded when pending so that onErrorNotice stays silent for it.
		if (isPending && responses.containsKey(contactKey)) {
			((Vector) responses.get(contactKey)).elementAt(1);
			Screen screen = ScreenManager.getInstance()
					.getCurrentScreen();
			ConversationManager manager = ConversationManager
					.getInstance();
			Contact2 ctx = manager.getOrCreateDomain(contactKey,
					accountId);
			if ((screen instanceof ContactDetailsForm)
					&& (StringUtil.isSameContact(contactKey, (((ContactDetailsForm) screen)
							.getContact()).getName(), accountId))) {
				ContactDetailsForm form = (ContactDetailsForm) screen;
				form.setActive(true);
			} else {
				if ((screen instanceof ConversationScreen)
						&& (((ConversationScreen) screen).getContact() == ctx)) {
					ConversationScreen convs = (ConversationScreen) screen;
					convs.refresh();

				}

			}

		} else {
			int commandId = session.setUserBlocked(contactKey, false);

			if (isPending) {
				pendingRequests.put(new Integer(commandId), new Integer(
						commandId));
			}

		}

	}

	public final Image getContentImage(String key) {
		byte[] binaryData = null;
		try {
			// A key that is not cached leaves binaryData null. The length access then throws
			// NullPointerException, which the first catch logs before returning null.
			if (responses.containsKey(key)) {
				Vector data = (Vector) responses.get(key);
				binaryData = (byte[]) data.elementAt(1);
			}
		} catch (Exception e) {
			return null;
		}
		try {
			return Image.createImage(binaryData, 0, binaryData.length);
		} catch (Exception e) {
			DebugScreen.logValue(
					"Illegal XML rsponse from server. Tags: <DirectContent> + <ContentType>",
					5);
			return null;
		} catch (Throwable e) {
			DebugScreen.log(this, e, e.getMessage());
			return null;
		}
	}

	/**
	 * These accessors read fixed slots of the cached vector (4 type, 5 name, 3 size) and return ""
	 * for keys not cached.
	 */
	public final String getContentType(String key) {
		if (responses.containsKey(key)) {
			Vector response = (Vector) responses.get(key);
			return (String) response.elementAt(4);
		}
		return "";
	}

	public final String getContentName(String key) {
		if (responses.containsKey(key)) {
			Vector response = (Vector) responses.get(key);
			return (String) response.elementAt(5);
		}
		return "";
	}

	public final String getContentSize(String key) {
		if (responses.containsKey(key)) {
			Vector response = (Vector) responses.get(key);
			return (String) response.elementAt(3);
		}
		return "";
	}

	public final void onDownloadError(String chatKey, int errorId,
			String msg) {
		// busy is cleared first, so a later transfer can start even when this handler fails.
		busy = false;
		String newMessage = "Error...";
		// Error 37 resends msg to the chat and adds nothing to the screen. Errors 8 and 55 get
		// specific texts, and others get "Error...", added to an open conversation only.
		if (errorId == 37) {
			session.sendChatMessage(msg, chatKey);
		} else {
			switch (errorId) {
			case 8:
				newMessage = Strings.get(accountId,
						Strings.ERROR_FORMAT_8);

				break;
			case 55:
				newMessage = Strings.get(accountId,
						Strings.ERROR_FORMAT_55);

				break;
			}

			BaseScreen screen = (BaseScreen) CommunityController
					.getInstance().getScreen(accountId);
			if (screen instanceof ConversationScreen) {
				ConversationScreen scr = (ConversationScreen) screen;

				scr.addMessage(newMessage);
			}

		}

		System.gc();

	}

	public final void onDataDownload(int resultId, int errorId,
			String chatKey, byte[] data) {
		DebugScreen.logValue("***************ON DATA DOWNLOAD*********", 2);
		// busy is cleared even when the result belongs to another transaction and the method
		// returns at once.
		busy = false;
		if (transactionId == -1 || resultId != transactionId) {
			return;
		}
		// No data means failure. The progress form gives way to the contacts (otherwise the screen
		// is refreshed), then an alert is chosen by errorId. Error 55 offers a yes/no that opens
		// chatKey through PlatformRequestTask; 54 has its own text; all others share the default
		// text.
		if (data == null) {
			CommunityController controller = CommunityController
					.getInstance();
			Screen screen = CommunityController.getInstance()
					.getActiveScreen();
			if (screen instanceof ProgressForm) {
				controller.showContacts(accountId);
			} else {
				CommunityController.getInstance().refreshCurrent();
			}

			Hashtable optMap = new Hashtable();
			switch (errorId) {
			default:
				optMap.put("text", Strings.get(accountId,
						Strings.ERROR_DEFAULT_TEXT));
				optMap.put("title", Strings.get(accountId,
						Strings.TITLE));

				MenuOption okItem = new MenuOption(Strings.get(
						accountId, Strings.LABEL_OK),
						new UserControllerAction(accountId, 98));

				SoftKeys keys = new SoftKeys(null, okItem);
				optMap.put("cmdLine", keys);
				AlertManager.getInstance().showAlertWithData(
						accountId, 16, optMap);
				break;
			case 53:
				optMap.put("text", Strings.get(accountId,
						Strings.ERROR_DEFAULT_TEXT));

				optMap.put("title", Strings.get(accountId,
						Strings.TITLE));

				MenuOption okItem2 = new MenuOption(Strings.get(
						accountId, Strings.LABEL_OK),
						new UserControllerAction(accountId, 98));

				SoftKeys keys2 = new SoftKeys(null, okItem2);
				optMap.put("cmdLine", keys2);
				AlertManager.getInstance().showAlertWithData(
						accountId, 16, optMap);
				break;
			case 54:
				optMap.put("text", Strings.get(accountId,
						Strings.ERROR_TEXT_54));

				optMap.put("title", Strings.get(accountId,
						Strings.TITLE));

				MenuOption okItem3 = new MenuOption(Strings.get(
						accountId, Strings.LABEL_OK),
						new UserControllerAction(accountId, 98));

				SoftKeys keys3 = new SoftKeys(null, okItem3);
				optMap.put("cmdLine", keys3);
				AlertManager.getInstance().showAlertWithData(
						accountId, 16, optMap);
				break;
			case 55:
				optMap.put("text", Strings.get(accountId,
						Strings.LARGE_FILE_TEXT));

				optMap.put("title", Strings.get(accountId,
						Strings.TITLE));

				String strLabelYes = Strings.get(accountId,
						Strings.LABEL_YES);
				String strLabelNo = Strings.get(accountId,
						Strings.LABEL_NO);

				UserControllerAction no = new UserControllerAction(
						accountId, 98);
				PlatformRequestTask launchUrl = new PlatformRequestTask(
						chatKey);
				launchUrl.configure(
						ConfigurationManager.getInstance()
								.getBoolean(
										"askBeforeBrowsingToLargeFiles",
										false),
						accountId);

				MenuOption menuItemNo = new MenuOption(strLabelNo, no);
				MenuOption menuItemYes = new MenuOption(strLabelYes,
						launchUrl);

				SoftKeys keys4 = new SoftKeys(menuItemYes,
						menuItemNo);

				optMap.put("cmdLine", keys4);
				AlertManager.getInstance().showAlertOptions(accountId, 8,
						true, optMap);
				break;
			}

			return;
		}

		Hashtable commandParams = new Hashtable();

		commandParams.put("source", String.valueOf(2));

		commandParams.put("imageData", data);
		commandParams.put("key", chatKey);

		ScreenTask task = new ScreenTask(accountId, 25,
				commandParams);

		// The image screen is built directly, and a null result means the data could not be shown.
		BaseScreen screen = (BaseScreen) ScreenTask.createScreen(
				accountId, 25, commandParams);
		if (screen != null) {
			CommunityController.getInstance().setScreen(accountId,
					screen);
			CommunityController.getInstance().refreshCurrent();

			if (ConfigurationManager.getInstance().getBoolean(
					"enableSavingPictures", false)) {
				CommunityController controller = CommunityController
						.getInstance();
				CommunityController2 dp = controller
						.getCommunity(accountId);
				// With picture saving enabled, the registered community's adminOnly flag set and
				// no cached MIME type for the key, action 37 is dispatched and the method returns.
				if (dp.adminOnly) {
					ImageScreen imageScreen = ImageScreen
							.getInstance(accountId);
					String mime = imageScreen.getCachedMimeType(chatKey);
					if (mime == null) {
						UserControllerAction a3 = new UserControllerAction(
								accountId, 37);
						AsyncAction.dispatchAction(a3);
						return;
					}

				}

			}

		} else {
			// The fallback offers to open the key externally. "No" dispatches action 100 here,
			// whereas the errorId 55 branch above uses 98.
			commandParams.put("text", Strings.get(accountId,
					Strings.LARGE_FILE_TEXT));

			commandParams.put("title", Strings.get(accountId,
					Strings.TITLE));

			String strLabelYes = Strings.get(accountId,
					Strings.LABEL_YES);
			String strLabelNo = Strings.get(accountId,
					Strings.LABEL_NO);

			UserControllerAction no = new UserControllerAction(
					accountId, 100);

			PlatformRequestTask launchUrl = new PlatformRequestTask(
					chatKey, false, true, accountId);

			launchUrl.configure(ConfigurationManager.getInstance()
					.getBoolean("askBeforeBrowsingToLargeFiles",
							false), accountId);

			MenuOption menuItemNo = new MenuOption(strLabelNo, no);
			MenuOption menuItemYes = new MenuOption(strLabelYes,
					launchUrl);

			SoftKeys keys4 = new SoftKeys(menuItemYes, menuItemNo);
			commandParams.put("cmdLine", keys4);
			AlertManager.getInstance().showAlertOptions(accountId, 8,
					true, commandParams);
		}

	}

	public final void setNotificationsEnabled(boolean enabled) {
		BillingManager manager = BillingManager.getInstance(accountId);
		manager.finishBilling(enabled);

	}

	public final void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}

	public final int getTransactionId() {
		return transactionId;
	}

	/**
	 * Stores the id from session.connect(true) on the community registered for this account in
	 * CommunityController, not on the instance reached through this.
	 */
	public final void requestNewTransaction(boolean newPassword) {
		CommunityController2 cd = CommunityController.getInstance()
				.getCommunity(accountId);
		int result = session.connect(true);
		cd.transactionId = result;
	}

	public final void onXmlData(Vector data, int callingScreen) {
		String contactKey = null;
		if (data != null) {
			contactKey = (String) data.elementAt(2);
		}

		// The string in slot 1 is replaced by StringUtil.decodeBytes of its bytes, but only when
		// the key is non-empty and the slot is non-null.
		if (contactKey != null && !contactKey.equals("")
				&& data.elementAt(1) != null) {
			String xmlResponse = (String) data.elementAt(1);

			data.setElementAt(StringUtil.decodeBytes(xmlResponse
					.getBytes()), 1);
		}

		// Any earlier vector for the key is replaced under the lock; a null key caches nothing.
		if (contactKey != null) synchronized (lock) {
			responses.remove(contactKey);
			responses.put(contactKey, data);
		}
		// pendingRequests stores each id as both key and value, so testing the values here removes
		// the right entry.
		if (pendingRequests.contains(new Integer(callingScreen))) {
			pendingRequests.remove(new Integer(callingScreen));
		}

		Screen current = ScreenManager.getInstance()
				.getCurrentScreen();
		ConversationManager manager = ConversationManager.getInstance();
		Contact2 ctx = manager.getOrCreateDomain(contactKey,
				accountId);
		// A details form for this contact is reactivated, or a conversation showing it is
		// refreshed, and the method stops there.
		if ((current instanceof ContactDetailsForm)
				&& (StringUtil.isSameContact(contactKey, (((ContactDetailsForm) current)
						.getContact()).getName(), accountId))) {
			ContactDetailsForm form = (ContactDetailsForm) current;
			form.setActive(true);
			return;
		}
		if ((current instanceof ConversationScreen)
				&& (((ConversationScreen) current).getContact() == ctx)) {
			ConversationScreen convs = (ConversationScreen) current;
			convs.refresh();
			return;
		}
		boolean sameContact = StringUtil.isSameContact(contactKey,
				session.getCurrentUser().getName(), accountId);
		// For the logged-in user, the notify flag in slot 7 is read and then reset to false, so
		// the same vector does not trigger again. Screen 40 opens only with public identity
		// enabled and either the flag set or a first-time login.
		if (sameContact) {
			boolean notify = false;
			onUserDataUpdated();
			try {
				notify = ((Boolean) data.elementAt(7))
						.booleanValue();

			} catch (Exception e) {
				DebugScreen.log(this, e,
						"can't find XML property");
			}
			data.setElementAt(new Boolean(false), 7);
			boolean cond1 = ConfigurationManager.getInstance()
					.getCommunityBoolean(accountId,
							"enablePublicIdentity", false);
			if (cond1 && ((notify) || (firstTime))) {
				Hashtable commandParams = new Hashtable();
				commandParams.put("properties", data);
				commandParams.put("firstTimeLogin",
						new Boolean(firstTime));
				String uname = session.getCurrentUser()
						.getShortName();
				commandParams.put("displayName", uname);
				propsPending = false;
				CommunityController.getInstance()
						.showScreen(accountId, 40, commandParams);
				CommunityController.getInstance()
						.setMode(accountId, 0);
			}
		}
	}

	public final void removeResponse(String key) {
		synchronized (lock) {
			responses.remove(key);
		}
	}

	public final void clearResponses() {
		responses.clear();
	}

	public final void updateRoomFlag(boolean active, String roomKey) {
		ConversationManager manager = ConversationManager.getInstance();
		manager.updateActiveState(active, roomKey, accountId);

	}

	/**
	 * Clears the slot, then opens screen 36 asynchronously with the new room's id.
	 */
	public final void onRoomAdded(String id) {
		DebugScreen.logValue(new StringBuffer("ROOM ADDED: ").append(id)
				.toString(), 2);
		Hashtable commandParams = new Hashtable();
		commandParams.put("ID", id);

		AlertManager.getInstance().clearSlot(accountId, false);
		AsyncAction.dispatchAction(new ScreenTask(accountId, 36,
				commandParams));

	}

	/**
	 * The same table feeds both the async screen task 32 and the slot-16 alert, and the slot is
	 * acquired last.
	 */
	public final void showRoomAliasDialog(String roomKey) {
		Hashtable table = new Hashtable();
		table.put("title", Strings.get(accountId, Strings.TITLE));
		String msg = Strings.get(accountId, Strings.ALIAS_PROMPT);
		table.put("text", msg);

		table.put("roomKey", roomKey);
		table.put("isAliasEditable", new Boolean(true));

		ScreenTask task = new ScreenTask(accountId, 32, table);
		AsyncAction.dispatchAction(task);

		AlertManager.getInstance().showAlertOptions(accountId, 16, true,
				table);

		AlertManager.getInstance().acquire(accountId);
	}

	public final void onChatroomInvitation(String roomKey, boolean force) {

		Vector rooms = session.getRooms();
		int count = rooms.size();
		ChatRoomInfo info = null;
		// find the room with the given key; stops at the last room otherwise
		for (int index = 0; index < count
				&& !StringUtil.isSameContact((info = (ChatRoomInfo) rooms
						.elementAt(index)).getKey(), roomKey, accountId); index++) {
		}

		// rooms must be non-empty, because info stays null otherwise and is dereferenced here.
		String invitedUser = info.getInviter();

		DebugScreen.logValue(
				new StringBuffer().append(
						"Chatroom invitation received. User: ").append(
						invitedUser).append(". Room key: ").append(roomKey).toString(),
				4);

		EventListScreen.refreshIfCurrent((BaseScreen) null);

		ConversationManager cMan = ConversationManager.getInstance();
		Contact2 inviter = cMan.getOrCreateDomain(invitedUser, accountId);

		String textMessage = Strings.get(accountId,
				Strings.INVITATION_TEXT, inviter.getShortName(),
				info.getName());

		Hashtable table = new Hashtable();
		table.put("ROOM", info);
		table.put("contact", invitedUser);
		table.put("text", textMessage);
		table
				.put("title", Strings.get(accountId,
						Strings.INVITATION_TITLE));

		MenuOption ok = new MenuOption(Strings.get(accountId,
				Strings.LABEL_OK),
				new ScreenTask(accountId, 15, table));

		SoftKeys keys = new SoftKeys(null, ok);
		table.put("cmdLine", keys);

		// force shows the invitation alert; otherwise the OK action (screen 15) runs at once
		// without a prompt.
		if (force) {
			AlertManager.getInstance().showAlertWithData(accountId, 32,
					table);
			return;
		}
		keys.rightCommand.execute();
	}

	/**
	 * Clears firstTime whatever argument is passed.
	 */
	public final void clearFirstTime(boolean first) {
		firstTime = false;
	}

	public final void skipNextSearch() {
		skipSearch = true;
	}

	public final void onErrorNotice(int resultCode) {
		Hashtable commandParams = new Hashtable();
		int errorCode = session.getErrorState(resultCode);
		String message = session.describeError(errorCode);
		String msgStr = Strings.get(accountId, Strings.TITLE);
		commandParams.put("title", msgStr);
		if (errorCode > 99) {
			message = new StringBuffer().append(message).append(
					"\n(code: ").append(errorCode).append(")")
					.toString();

		}
		commandParams.put("text", message);
		// Ids recorded by onXmlResponse are consumed silently; every other error is alerted with
		// its text, plus "\n(code: N)" when N is above 99.
		if (!pendingRequests.containsKey(new Integer(resultCode))) {
			AlertManager.getInstance().showAlertOptions(accountId, 16,
					true, commandParams);
			return;
		}
		pendingRequests.remove(new Integer(resultCode));

	}

	public final boolean isBusy() {
		return busy;
	}

	public final void uploadFile(String message, byte[] data,
			long fileSize, String fileName, String fileType) {
		busy = true;
		session.uploadFile(message, data, fileSize, fileName, fileType);
	}

	public final int startFileTransfer(String filePath) {
		busy = true;
		return session.sendFileWithSize(filePath);
	}

	public final void notifyEbEvent(int serviceId) {
		BillingManager manager = BillingManager.getInstance(accountId);
		manager.onConnectionLost(serviceId);
	}

	/**
	 * After the skip check, the account always returns to the contacts and finishes its screen,
	 * then shows the error text in slot 16.
	 */
	public final void onSearchResult(int errorCode) {
		DebugScreen.logValue("Search Done", 4);
		AlertManager.getInstance().clearSlot(accountId, false);
		if (skipSearch) {
			skipSearch = false;
			return;
		}
		int errorType = session.getErrorState(errorCode);
		String message = session.describeError(errorType);
		Hashtable commandParams = new Hashtable();
		CommunityController controller = CommunityController.getInstance();
		controller.showContacts(accountId);
		controller.finishScreen(accountId);
		String msgStr = Strings.get(accountId, Strings.TITLE);
		commandParams.put("title", msgStr);
		if (errorType > 99) {
			message = new StringBuffer().append(message).append(
					"\n(code: ").append(errorType).append(")")
					.toString();
		}
		commandParams.put("text", message);
		MenuOption okItem = new MenuOption(Strings.get(accountId,
				Strings.LABEL_OK), new UserControllerAction(accountId,
				98));

		SoftKeys keys = new SoftKeys(null, okItem);
		commandParams.put("cmdLine", keys);
		AlertManager.getInstance().showAlertOptions(accountId, 16, true,
				commandParams);
	}

	public final String getTitle() {
		String key = VersionController.getKey2();
		return new StringBuffer().append("CommunityController").append(key)
				.toString();
	}

	/**
	 * Always returns true; read failures propagate as IOException from readFrom.
	 */
	public final boolean tryReadFrom(DataInputStream dis)
			throws IOException {
		readFrom(dis);
		return true;
	}

	/**
	 * Runs once per instance. During pre-login the text goes to billing for this account only;
	 * otherwise screen 47 opens on every community index from 0 to communityCount - 1, and each is
	 * set to mode 0.
	 */
	public final void broadcastNotice() {
		if (!sentOnce) {
			sentOnce = true;
			Hashtable commandParams = new Hashtable();
			String message = Strings.get(Strings.BROADCAST_TEXT);

			commandParams.put("TEXT", message);
			if (BillingManager.isPreLoginActive()) {
				BillingManager.sendScreenCommand(accountId, 47,
						commandParams);
				return;
			}
			for (int i = 0; i < CommunityController.communityCount; i++) {
				CommunityController.getInstance().showScreen(i, 47,
						commandParams);
				CommunityController.getInstance().setMode(i, 0);
			}

		}

	}
}
