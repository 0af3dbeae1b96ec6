/*
 * Shows an incoming contact request or room invitation and lets the user choose what to do with it
 * from a list of localized actions. The constructor reads the request from a hashtable and picks
 * mode 0 (contact) or mode 1 (room), building the option list for the network. onCommand acts on
 * the selected option by comparing its label text. onActivated records the screen to return to,
 * which goBack later restores.
 */
package unnamed;

import java.util.Hashtable;

public final class ContactScreen extends ScreenView implements CommandListener {

	/**
	 * Localized labels shown in the list; onCommand finds the chosen action by comparing the
	 * selected label with these texts.
	 */
	private String[] options;
	private ChoiceList optionList;
	private String contactId;
	private boolean handled;
	private int mode;
	private Room room;
	/**
	 * Screen restored by goBack, set on the first activation only.
	 */
	private ScreenView previousScreen = null;
	
	/**
	 * Reads the keys "ROOM" (a Room, which selects the mode), "contact" (the contact id) and, in
	 * room mode only, "text" (the prompt shown above the list).
	 */
	public ContactScreen(int networkId, Hashtable hashtable) {
		super(networkId, null);
		String text = "";
		room = (Room) hashtable.get("ROOM");
		// Mode 0 handles a contact, mode 1 a room.
		if (room == null)
			mode = 0;
		else
			mode = 1;
		contactId = (String) hashtable.get("contact");
		
		// The set and order of options differs per network, so the same index can mean different
		// actions: ACCEPT is index 1 on SIMPLE_NETWORK but index 2 on FULL_NETWORK.
		if (mode == 0) {
			if (networkId == Session.SIMPLE_NETWORK || networkId == Session.SECOND_SIMPLE_NETWORK) {
				options = new String[2];
				options[0] = Texts.get(networkId,Texts.ADD_CONTACT);
				options[1] = Texts.get(networkId,Texts.ACCEPT);
			} else if (networkId == Session.FULL_NETWORK) {
				options = new String[4];
				options[0] = Texts.get(networkId,Texts.ADD_CONTACT);
				options[1] = Texts.get(networkId,Texts.IGNORE);
				options[2] = Texts.get(networkId,Texts.ACCEPT);
				options[3] = Texts.get(networkId,Texts.DECLINE);
			} else if (networkId == Session.IGNORE_NETWORK) {
				options = new String[3];
				options[0] = Texts.get(networkId,Texts.ADD_CONTACT);
				options[1] = Texts.get(networkId,Texts.IGNORE);
				options[2] = Texts.get(networkId,Texts.ACCEPT);
			} else if (networkId == Session.DECLINE_NETWORK) {
				options = new String[3];
				options[0] = Texts.get(networkId,Texts.ADD_CONTACT);
				options[1] = Texts.get(networkId,Texts.ACCEPT);
				options[2] = Texts.get(networkId,Texts.DECLINE);
			}
			// Prompt is the contact id followed by the localized request suffix.
			text = contactId + Texts.get(networkId, Texts.CONTACT_REQUEST_SUFFIX);
		} else {
			if (mode == 1) {
				options = new String[2];
				options[0] = Texts.get(networkId,Texts.VIEW_ROOM);
				options[1] = Texts.get(networkId,Texts.ACCEPT);
				text = (String) hashtable.get("text");
			}
		}
		// The left key sends "OK" and the right key sends "Cancel_Back" to onCommand.
		softKeys = new SoftKeyBar(new SoftKey(Texts.get(networkId,Texts.OK), new KeyCommand("OK")), new SoftKey(Texts.get(
				networkId,Texts.CANCEL), new KeyCommand("Cancel_Back")));
		optionList = new ChoiceList(networkId, 0, options, 0, text, true);
		// The top bar slot is left null when showTopBar is false.
		Widget headerItems[] = {showTopBar ? new TopBar(networkId) : null,
				new Label(networkId, Texts.get(networkId,Texts.CONTACT_REQUEST_TITLE)) };
		header.setChildren(headerItems);
		body.setChildren(new Widget[] { optionList });
		body.setScrollbar(new Scrollbar(networkId, 3));
		focus(body);
		root.layout();
		handled = false;
		
		// Notifications for this network are hidden while the request is on screen.
		Notifier.getInstance().hideNotifications(networkId);
	}

	public final void onCommand(Object obj) {
		if (obj.equals("OK")) {
			Hashtable hashtable = new Hashtable();
			// Each branch fires only when the chosen label equals that action's text, so an action
			// missing from this network's list can never run.
			if (options[optionList.getSelectedIndex()].equals(Texts.get(network,Texts.ADD_CONTACT))) {
				
				Session.getInstance(); 
				// The id returned by requestContact is stored as the pending request; -1 means the
				// request failed, which is tested next.
				Session.getState(network).setPendingRequest(Session.getClient(network).requestContact(contactId, true));
				Session.getInstance();
				if (Session.getState(network).getPendingRequest()== -1) {
					Session.getInstance(); 
					int code = Session.getClient(network).getLastError(-1);
					hashtable = new Hashtable();
					Session.getInstance(); 
					String errorText = Session.getClient(network).getErrorText(code);
					String message = errorText;
					// For the contact limit error, the % in the text is replaced by the
					// maxContactsNumber setting, default 150, giving for example "limit 150".
					if (code == Codes.CONTACT_LIMIT_REACHED)
						message = TextUtil.replace(errorText, "%", String.valueOf(Settings.getInstance().getInt(network, "maxContactsNumber", 150)));
					hashtable.put("title", Texts.get(network,Texts.INFO_TITLE));
					// Codes above 99 get a suffix, e.g. code 120 adds "\n(code: 120)".
					if (code > 99)
						message += "\n(code: " + code + ")";
					hashtable.put("text", message);
					SoftKey okKey = new SoftKey(Texts.get(network,Texts.OK), new NetworkAction(network, 98));
					hashtable.put("cmdLine", new SoftKeyBar(null, okKey));
					Notifier.getInstance().showPopup(network, 32, hashtable);
				} else {
					// On success a progress screen (screen 4) is shown with a Cancel key so the
					// pending request can be cancelled.
					hashtable = new Hashtable();
					hashtable.put("messageText", Texts.get(network,Texts.ADDING_CONTACT));
					hashtable.put("progressMode", new Integer(0));
					SoftKey cancelKey = new SoftKey(Texts.get(network,Texts.CANCEL), new NetworkAction(network, 18));
					hashtable.put("commandLine", new SoftKeyBar(null, cancelKey));
					
					
					Session.getInstance().showScreen(network, 4, hashtable);
					Session.getInstance().flushDisplay();
				}
			} else {
				if (options[optionList.getSelectedIndex()].equals(Texts.get(network,Texts.ACCEPT))) {
					switch (mode) {
					case 0:
						// The contact list is opened and flushed before the accept step runs.
						Session.getInstance().openContactList(network);
						Session.getInstance().flushDisplay();
						// FULL_NETWORK asks for confirmation first; other networks run the accept
						// action at once.
						if (network == Session.FULL_NETWORK) {
							String title = Texts.get(network,Texts.INFO_TITLE);
							String question = Texts.get(network,Texts.CONFIRM_QUESTION);
							String yesLabel = Texts.get(network,Texts.YES);
							String noLabel = Texts.get(network,Texts.NO);
							Hashtable hashtable1 = new Hashtable();
							hashtable1.put("title", title);
							hashtable1.put("text", question);
							NetworkAction acceptAction = new NetworkAction(network, 46, contactId);
							NetworkAction declineAction = new NetworkAction(network, 47, contactId);
							SoftKey yesKey = new SoftKey(yesLabel, acceptAction);
							SoftKey noKey = new SoftKey(noLabel, declineAction);
							// No goes in the first (left) slot and Yes in the second; both actions
							// carry the contact id.
							hashtable1.put("cmdLine", new SoftKeyBar(noKey, yesKey));
							Notifier.getInstance().showModalPopup(network, 8, true, hashtable1);
						} else {
							NetworkAction acceptAction = new NetworkAction(network, 46, contactId);
							ActionRunner.run( acceptAction);
						}
						break;

					case 1:
						// Room mode passes the room id and the contact found through ChatManager
						// as the recipient.
						Hashtable hashtable2 = new Hashtable();
						hashtable2.put("ID", room.getId());
						ChatManager.getInstance();
						hashtable2.put("RECIPIENT", ChatManager.findContact(contactId, network));
						ActionRunner.run( new RoomAction(network, '-', hashtable2));
						break;
					}
				} else {
					if (options[optionList.getSelectedIndex()].equals(Texts.get(network,Texts.IGNORE))) {
						
						Session.getInstance(); 
						// Ignoring sends requestContact with false, then closes all notifications
						// and clears the list screen's previous target.
						Session.getClient(network).requestContact(contactId, false);
						Notifier.getInstance().closeAll(network);
						ListScreen.setPrevious(null);
						ActionRunner.run( new NetworkAction(network, 99));
					} else {
						if (options[optionList.getSelectedIndex()].equals(Texts.get(network,Texts.DECLINE))) {
							NetworkAction declineAction = new NetworkAction(network, 47, contactId);
							// Decline runs directly through execute rather than through
							// ActionRunner.
							declineAction.execute();
							Notifier.getInstance().closeAll(network);
						} else {
							if (options[optionList.getSelectedIndex()].equals(Texts.get(network,Texts.VIEW_ROOM))) {
								ActionRunner.run( new NetworkAction(network,48,room.getId()));
							}
						}
					}
				}
			}
			// Room mode returns here and does not close the current notification.
			if (mode == 1)
				return;
			Notifier.getInstance().closeCurrent(network, false);
		} else {
			if (obj.equals("CANCEL")) {
				// Shows a cancelling progress screen with no soft keys, then asks the client to
				// cancel the stored pending request; if that call returns false, the top screen is
				// popped.
				Hashtable hashtable3 = new Hashtable();
				hashtable3.put("messageText", Texts.get(network,Texts.CANCELLING));
				hashtable3.put("progressMode", new Integer(0));
				hashtable3.put("commandLine", new SoftKeyBar(null, null));
				
				Session.getInstance().showScreen(network, 4, hashtable3);
				Session.getInstance().flushDisplay();
				boolean cancelled;
				
				Session.getInstance(); 
				if (!(cancelled = Session.getClient(network).cancelRequest(Session.getState(network).getPendingRequest(), true)))
					ScreenStack.getInstance().popTop();
				return;
			}
			if (obj.equals("Cancel_Back")) {
				// Back closes notifications and returns to the saved screen; in room mode it also
				// declines the room invitation.
				Notifier.getInstance().closeAll(network);
				goBack();
				if (mode == 1) {
					Session.getInstance(); 
					Session.getClient(network).declineRoomInvite(room.getId(), true);
				}
			}
		}
	}

	public final void onActivated(View previous, boolean flag, int reason) {
		Notifier.getInstance().markNotificationsSeen(network);
		// Only the first activation records the previous screen, so later activations keep the
		// original return target.
		if (previousScreen == null)
			previousScreen = ScreenStack.getInstance().getPrevious();
		Session.getInstance(); 
		Session.getClient(network).markContactSeen(contactId);
		// Clears the tab's updated flag once the request has been seen.
		TabBar.forNetwork(network).setUpdated(false);
	}

	/**
	 * Restores the screen saved in onActivated as both the list screen's previous target and the
	 * current screen.
	 */
	public final void goBack() {
		ListScreen.setPrevious(previousScreen);
		Session.getInstance(); 
		Session.setCurrentScreen(network, previousScreen);
		Session.getInstance().flushDisplay();
	}
	
}
