/*
 * Implements a deferred user action that, when its AsyncAction base runs it, performs one of many
 * account-scoped operations chosen by an integer mode: startup and terms, connecting, adding,
 * removing and renaming contacts, conversations, rooms, camera capture, image upload, download and
 * saving, blocking, billing and disconnecting. Each instance holds an account index, the mode, a
 * mode-specific payload and a contact key, and all instances share one static CommunityController.
 * Destructive modes run twice: the first run only shows a confirmation alert whose confirm key
 * holds a copy of the action with confirmed set, and the copy does the work. Many operations store
 * a session transaction id and show a dialog whose key runs mode 18, which accepts that id, resets
 * it to -1 and closes the screen.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.MediaException;

import ui.Main;

public final class UserControllerAction extends AsyncAction {
	
	/**
	 * Account index passed to every session, string, alert and controller call made by this
	 * action.
	 */
	private int accountId;
	/**
	 * Selects the branch taken in run; an unmatched value only writes a debug log entry.
	 */
	private int mode;
	/**
	 * Payload whose type depends on the mode (Contact2, String, Integer, Vector, Hashtable, a
	 * screen or an AsyncAction); each branch casts it, so a payload of the wrong type for its mode
	 * throws ClassCastException.
	 */
	private Object data;
	/**
	 * Contact identifier derived from data by the constructor and used by the remove, update,
	 * rename and block calls; it stays null for any payload that is neither a Contact2 nor a
	 * String.
	 */
	private String key;
	/**
	 * False on new instances; set true on the copy built by showConfirmation, and by mode 12 when
	 * no conversations are open, so that guarded modes skip the prompt; resetPending and modes 12
	 * and 15 clear it again.
	 */
	private boolean confirmed;
	
	/**
	 * Loaded once when the class initialises and shared by all instances and by the static
	 * showDialog and showScreen helpers.
	 */
	private static CommunityController controller = CommunityController.getController();
	
	/**
	 * Stores the arguments and derives key: a Contact2 gives its getName value and a String is
	 * used as it is; null or any other type leaves key null.
	 */
	public UserControllerAction (int accountId, int mode, Object data) {
		super(false);
		this.accountId = accountId;
		this.mode = mode;
		this.data = data;
		if (data != null && data instanceof Contact2) {
			key = ((Contact2)data).getName();
			
		} else if (data != null && data instanceof String) {
			key = (String)data;
		}
	}
	
	/**
	 * For modes that need no payload, so data and key stay null; with null data, showChatScreen
	 * also switches to the dialog screen.
	 */
	public UserControllerAction (int accountId, int mode) {
		this(accountId, mode, null);
	}
	
	/**
	 * With displayGeneralTerms unset (default false) this always starts the billing pre-login; the
	 * terms screen (showScreen 1, 1) is shown only when the setting is true and the controller
	 * reports the terms as not yet accepted. Before that screen opens, the target index is reset
	 * to -1.
	 */
	private void showGeneralTerms() {
		StyleManager.reloadStyles();
		
		boolean showTerms = ConfigurationManager.getInstance().getBoolean("displayGeneralTerms", false);
		if (!controller.hasAcceptedTerms() && showTerms) {
			CommunityController.setTargetIndex(-1);
			controller.showScreen(1, 1);
			
		} else {
			BillingManager.getInstance(accountId).startPreLogin();
		}
	}
	
	/**
	 * Shows the connecting dialog and connects
	 * 
	 * @param login true to restart the connection
	 */
	private void showChatScreen (boolean login) {
		
		// Either the plain connecting text, or the name template with "$" replaced by the default
		// title, followed by a space and the session user id; for example template "$:", title
		// "Chat" and id "u1" give "Chat: u1".
		String headerText;		
		
		// The template form is used whenever partialTheme is 0 or this account is the one at
		// icqIndex; only a non-zero theme on any other account gets the plain connecting text.
		if (StyleManager.partialTheme != 0 && accountId != CommunityController.icqIndex) {
			headerText = Strings.getString(accountId, Strings.connectingText);
		} else {
			String nameTemplate = Strings.getString(accountId,Strings.nameTemplate);
			String username = Strings.getString(accountId,Strings.defaultTitle);
			String headerTemplate = StringUtil.replace(nameTemplate, "$", username);
			
			headerText = headerTemplate + " " + CommunityController.getSession(accountId).getUserId();
		}
		
		// The Continue key runs mode 5, which accepts the pending transaction. The dialog screen
		// is switched to only when data is null or equals Main.TRUE, so a caller that passes any
		// other payload keeps its current screen underneath.
		showDialog(accountId, headerText, 0, new SoftKeys(null,new MenuOption(Strings.getString(accountId,Strings.continueLabel), new UserControllerAction(accountId, 5))), data == null || data.equals(Main.TRUE));
		
		// Mode 33 passes true, marking the session active and then resetting before connecting;
		// mode 2 passes false and calls connect on the existing session state.
		if (login) { // Restart connection
			CommunityController.getSession(accountId).setActive(true);
			CommunityController.getSession(accountId).resetAndConnect();
			
		} else {
			CommunityController.getSession(accountId).connect();
		}
	}

	// static method to faciliate other access to showing the alertscreen
	public static void showDialog(int accountId,String headerText,int progressMode,SoftKeys commandLine,final boolean switchToScreen) {
		Hashtable params = new Hashtable();
		params.put("messageText",headerText);
		params.put("progressMode", new Integer(0));
		params.put("commandLine",commandLine);
		
		controller.sendCommand(accountId, 4, params);
		
		if (switchToScreen) {
			showScreen(accountId);
		}
	}
	
	/**
	 * Calls deleteContact with key and the group flag and stores the returned id as the session
	 * transaction, so the mode 18 continuation on the dialog can accept it. Mode 7 passes false
	 * and mode 9 passes true; for true, data must be a Contact2 because it is cast to close the
	 * domain chat.
	 */
	private void updateContact (final boolean groupUpdate) {
		Session session = CommunityController.getSession(accountId);
		final ChatSession chat = CommunityController.getChatSession(accountId);
		session.setTransactionId( chat.deleteContact(key, groupUpdate) );

		// Remove the corresponding chat, so does not appear again in the contact list
		ScreenManager.getInstance();
		if (groupUpdate) {
			ConversationManager.getInstance().closeDomainChat(accountId, (Contact2)data );
		}
		// The default text covers the single-contact case and is replaced with the group text only
		// when groupUpdate is true.
		String statusText = Strings.getString(accountId, Strings.addedText);
		if (groupUpdate) {
			statusText = Strings.getString(accountId, Strings.addedGroupText);
		}
		
		showDialog(accountId, statusText, 0, new SoftKeys(null,new MenuOption(
				Strings.getString(accountId, Strings.nextLabel), new UserControllerAction(accountId, 18))), true);
	}
		
	/**
	 * Stores the transaction id returned by inviteContact for key, then shows a dialog with the
	 * updated text (mode 8, false) or the pending text (mode 19, true); its Next key runs mode 18
	 * to accept that id.
	 */
	private void renameContact (boolean showGroupText) {
		CommunityController.getSession(accountId).setTransactionId( CommunityController.getChatSession(accountId).inviteContact(key, showGroupText) );
		String message = Strings.getString(accountId, Strings.contactUpdatedText);
		if (showGroupText) {
			message = Strings.getString(accountId, Strings.contactUpdatedPendingText);
		}
		showDialog(accountId, message, 0, new SoftKeys(null, new MenuOption(Strings.getString(accountId, Strings.nextLabel), new UserControllerAction(accountId, 18))), true);		
	}
	
	/**
	 * Mode 17 sends a normal add request and mode 28 passes true to send a group message instead;
	 * both record the returned id as the session transaction. A returned id of -1 is treated as
	 * failure and leads to the error alert; any other value shows the request-sent dialog, whose
	 * Next key runs mode 18.
	 */
	private void addContact (Contact2 contact, boolean isBroadcast) {
				
		String requesterName = CommunityController.getChatSession(accountId).getCurrentUser();
		String contactKey = contact.getName();
		
		String contactName = contact.getShortName();
		// An empty short name falls back to the full name, so short name "" with name "a1" sends
		// "a1" as the display name.
		if (contactName.equals("")) contactName = contactKey;
		if (isBroadcast) {
			CommunityController.getSession(accountId).setTransactionId( CommunityController.getChatSession(accountId).sendMessageToGroup(contactKey, contactName, requesterName) );
		} else {
			CommunityController.getSession(accountId).setTransactionId( CommunityController.getChatSession(accountId).addContact(contactKey, contactName, requesterName) );
		}
		
		// -1 is the same no-transaction value that modes 5 and 18 write back after accepting, so a
		// failed request leaves nothing for mode 18 to accept.
		if (CommunityController.getSession(accountId).getTransactionId() == -1) {
			showAddContactError(contactName);
			return;
		}

		UserControllerAction nextAction = new UserControllerAction(accountId, 18);
		showDialog(accountId, Strings.getString(accountId, Strings.addRequestSentText), 0, new SoftKeys(null, new MenuOption(Strings.getString(accountId, Strings.nextLabel), nextAction)), true);
	}
	
	/**
	 * Reads the chat session's error state (passing -1), logs the key and its description, and
	 * builds alert 16 with the default title, the adjusted description and an OK key that runs
	 * mode 98. The description is reshaped in order: contact limit, empty name, name substitution,
	 * then the code suffix.
	 */
	private void showAddContactError(String contactName) {
		DebugScreen.logValue("Error when trying to add contact", 5);
		int errorKey = CommunityController.getChatSession(accountId).getErrorState(-1);
		DebugScreen.logValue("Error key from CORE: ["+errorKey+"]", 4);
		DebugScreen.logValue("Error description from CORE: ["+CommunityController.getChatSession(accountId).describeError(errorKey)+"]", 4);

		Hashtable params = new Hashtable();
		String errorDesc = CommunityController.getChatSession(accountId).describeError(errorKey);
		
		// For the contact-limit code, "%" in the description is replaced by maxContactsNumber
		// (default 150), so "Limit % reached" becomes "Limit 150 reached"; with no "%" left, the
		// later name substitution changes nothing.
		if (errorKey == ErrorCodes.contactLimitCode) {
			int contactLimit = ConfigurationManager.getInstance().getCommunityInt(accountId, "maxContactsNumber", 150);
			if (errorDesc.indexOf('%') != -1) {
				errorDesc = StringUtil.replace(errorDesc, "%", String.valueOf(contactLimit));
			}
		} else if (contactName.equals("")){
			errorDesc = Strings.getString(accountId, Strings.emptyContactName);
		}
		params.put("title", Strings.getString(accountId, Strings.defaultTitle));
		// Any "%" still in the text is replaced by the contact name; for example "Cannot add %"
		// with name "a1" becomes "Cannot add a1".
		if (errorDesc.indexOf('%') != -1) {
			errorDesc = StringUtil.replace(errorDesc, "%", contactName);
		}
		// Only keys above 99 are shown to the user: key 205 appends a new line with "(code: 205)",
		// while 99 or lower appends nothing.
		if (errorKey > 99) {
			errorDesc = errorDesc + "\n(code: " + errorKey + ")";
		}
		params.put("text", errorDesc);
		params.put("cmdLine", new SoftKeys(null, new MenuOption(Strings.getString(accountId, Strings.okLabel), new UserControllerAction(accountId, 98))));
		AlertManager.getInstance().showAlertWithData(accountId, 16, params);
	}
	
	/**
	 * Builds a title and question for the given type and shows alert 8 with two keys: decline runs
	 * mode 98, which only clears the flag and acknowledges the alert because its data is null;
	 * confirm runs a copy of this action. A type with no case leaves both title and text as empty
	 * strings.
	 */
	private void showConfirmation (int type) {
		
		String title = "", text = "", contact = "";
		// For the removal prompts (6, 7, 9) data must be a Contact2. The shown name is the short
		// name, or the full name when that is null or empty, cut before the first
		// AddressUtils.separator: "user" followed by the separator and a domain becomes "user".
		if ((type == 6 || type == 7 || type == 9) && data != null) {
			contact = ((Contact2)data).getShortName();
			if (contact == null || contact.length() < 1)  {
				contact = ((Contact2)data).getName();
			}
			int domainIndex = contact.indexOf(AddressUtils.separator);
			if (domainIndex != -1) {
				contact = contact.substring(0, domainIndex);
			}
		}


		switch (type) {
		
			case 6:
				title = Strings.getString(accountId, Strings.removeContactTitle);
				text = Strings.getString(accountId, Strings.questionPrefix) + " " + Strings.getString(accountId, Strings.contactLabelWord) + " " + 
				contact + " " + Strings.getString(accountId, Strings.fromWord) + "?";
				break;

			case 7:
				title = Strings.getString(accountId, Strings.removeGroupTitle);
				text = Strings.getString(accountId, Strings.questionPrefix) + " " + Strings.getString(accountId, Strings.toWord) + " " + contact + "? "
						+ Strings.getString(accountId, Strings.anotherWord) + " " + contact + " " + Strings.getString(accountId, Strings.questionSuffix);
				break;

			case 9:
				title = Strings.getString(accountId, Strings.removeFromAllTitle);
				text = Strings.getString(accountId, Strings.questionPrefix) + " " + Strings.getString(accountId, Strings.toWord) + " " + Strings.getString(accountId, Strings.groupWord) + " "
						+ Strings.getString(accountId, Strings.contactLabelWord) + " " + contact + " " + Strings.getString(accountId, Strings.fromWord) + "? "
						+ Strings.getString(accountId, Strings.anotherWord) + " " + contact + " " + Strings.getString(accountId, Strings.questionSuffix);
				break;
			
			case 12:
				title = Strings.getString(accountId, Strings.infoTitle);
				text = Strings.getString(accountId, Strings.infoText);
				break;
				
			case 15:
				title = Strings.getString(accountId, Strings.alertTitle);
				text = Strings.getString(accountId, Strings.alertText);
				break;
				
			case 26:
				title = Strings.getString(accountId, Strings.errorTitle);
				text = Strings.getString(accountId, Strings.errorText);
				break;
			
			case 49:
				title = Strings.getString(accountId, Strings.linkTitle);
				text = Strings.getString(accountId, Strings.unavailableText);
				break;

			case 50:
				title = Strings.getString(accountId, Strings.phoneTitle);
				text = Strings.getString(accountId, Strings.unavailableText);
				break;

			case 51:
				title = Strings.getString(accountId, Strings.emailTitle);
				text = Strings.getString(accountId, Strings.unavailableText);
				break;

			default:
				break;
		}

		Hashtable params = new Hashtable();
		params.put("text", text);
		params.put("title", title);
		// The copy reuses this.mode rather than type; every caller passes its own mode number as
		// type, so the two match. data and key are copied because the two-argument constructor
		// leaves them null.
		UserControllerAction confirmAction = new UserControllerAction(accountId, mode);
		confirmAction.confirmed = true;
		confirmAction.data = this.data;
		confirmAction.key = this.key;

		params.put("cmdLine", new SoftKeys(new MenuOption(Strings.getString(accountId, Strings.declineLabel), new UserControllerAction(accountId, 98)), new MenuOption(Strings.getString(accountId,Strings.confirmLabel), confirmAction)));
		AlertManager.getInstance().showAlertWithData(accountId, 8, params);
	}
	
	
	/**
	 * Runs the branch for mode on whatever thread the AsyncAction base uses. No code follows the
	 * switch, so an early return and a break end the run the same way.
	 */
	public final void run () {
		switch (mode) {
		
			// Sleeping for 1500 ms blocks this action's thread while the splash image is shown; an
			// interruption only ends the wait early. The progress form stays up while
			// checkOtaUpdate runs.
			case -2:
				// Splash screen, then a progress form while checking for updates
				boolean showSplash = ConfigurationManager.getInstance().getBoolean("displaySplashScreen", false);
				if (showSplash) {
					ImageScreen splash = ImageScreen.getInstance(-1);
					splash.setImage(StyleManager.loadImage("splash.png"), 0);
					ScreenManager.getInstance().setScreen(splash);
					try {
						Thread.sleep(1500);
					} catch (java.lang.Exception e) {}
				}
				ScreenManager.getInstance().setScreen(new ProgressForm(-1, 
						Strings.getString(Strings.loadingTitle), 0, new SoftKeys(null, null)));
				ConfigurationManager.getInstance().checkOtaUpdate();
				break;
				
			// Any exception from initialisation, the string reset or key-map loading is swallowed,
			// so the terms or billing step in showGeneralTerms still runs afterwards.
			case -1:
				try {
					CommunityController.initialize();
					Strings.getInstance().reset();
					ConfigurationManager.getInstance().loadKeyMaps();
				} catch (java.lang.Exception e) { }
				
				showGeneralTerms();
			break;
			
			case 0:
				showGeneralTerms();
			break;
			
			// The default screen is shown when the selection screen is disabled, when there is at
			// most one community, or when the controller is hidden and CommSelScreenOnResumeHide
			// is false; for example, two communities and both settings true show screen 48. In
			// every case booted is then cleared and startApp is called.
			case 1:
				boolean showLoginScreen = ConfigurationManager.getInstance().getBoolean("CommSelScreen", true);
				boolean closedByUser =  ConfigurationManager.getInstance().getBoolean("CommSelScreenOnResumeHide", true);
				boolean isHidden = controller.isHidden();
				if (!showLoginScreen || CommunityController.communityCount <= 1 || (!closedByUser && isHidden)) {
					controller.showDefaultScreen();
				} else {
					controller.showScreen(48, 1);
				}
				
				controller.setBooted(false);
				controller.startApp();
				break;

			case 2:
				showChatScreen(false);
			break;
			
			// Modes 3 and 4 send controller commands 5 and 2 for the account, then set the
			// account's screen mode to 0.
			case 3:
				int accIndex = accountId;
				controller.sendCommand(accIndex, 5);
				showScreen(accIndex);
			break;
			
			case 4:
				controller.sendCommand(accountId, 2);
				showScreen(accountId);
			break;
		
			// Shows the saving dialog with no keys, so the user cannot act on it, then accepts the
			// stored transaction. The id has to be read before it is reset to -1.
			case 5:
				showDialog(accountId, 
						Strings.getString(accountId,Strings.savingText), 0, 
						new SoftKeys(null,null),
						true);
				
				CommunityController.getChatSession(accountId).acceptContact(CommunityController.getSession(accountId).getTransactionId(),true);
				CommunityController.getSession(accountId).setTransactionId(-1);
			break;
			
			// Removal of one contact, run only after confirmation. resetPending clears the flag
			// and dismisses the confirmation alert before the chosen request is sent.
			case 6:
				if (!confirmed) {
					showConfirmation(6);
					return;
				}
				
				resetPending();
				ChatSession chat = CommunityController.getChatSession(accountId);
							
				boolean senderNotSelected = false;
				// Three outcomes. If EnableRemoveContactFormAllGroups is false and the main screen
				// is a ContactListScreen3 whose top entry is not the store group, the contact is
				// updated relative to that top entry. If the setting is true (the default), the
				// contact is updated relative to an account taken from the contact's domain.
				// Otherwise, removeContact is called.
				boolean deleteForAll = ConfigurationManager.getInstance().getCommunityBoolean(accountId, "EnableRemoveContactFormAllGroups", true);
				String fromContact = null;
				
				BaseScreen currScr = ScreenManager.getInstance().getMainScreen();
				if (!deleteForAll && currScr instanceof ContactListScreen3) {
					String name = ((ContactListScreen3)currScr).getTopContact();
					if (! StringUtil.isStoreGroup(name, ContactGroup.storeName, accountId)) {
						senderNotSelected = true;
						fromContact = name;
					}
				}
				
				if (senderNotSelected) {
					CommunityController.getSession(accountId).setTransactionId( chat.updateContact(key, fromContact) );
					
				} else if (deleteForAll) {
					ConversationManager.getInstance();
					Contact2 groupRef = ConversationManager.getOrCreateDomain(key, accountId);
					Vector numbers;
					String account = chat.getCurrentUser();
					// account defaults to the current user and is replaced by the first of the
					// domain's numbers when there are any; numbers ["n1", "n2"] give "n1", while a
					// null domain or an empty list keeps the current user.
					if (groupRef != null && (numbers = groupRef.getNumbers()) != null && numbers.size() > 0) {
						account = (String)numbers.elementAt(0);
					}
					
					CommunityController.getSession(accountId).setTransactionId( CommunityController.getChatSession(accountId).updateContact(key, account) );
				} else {
					CommunityController.getSession(accountId).setTransactionId( chat.removeContact(key) );
				}

				// The same removed text and mode 18 continuation follow all three paths, so the
				// transaction stored above is the one accepted.
				String statusText = Strings.getString(accountId, Strings.removedContactText);
														
				showDialog(accountId, statusText, 0, new SoftKeys(null,new MenuOption(
						Strings.getString(accountId, Strings.nextLabel), new UserControllerAction(accountId, 18))), true);
			break;
			
			// Mode 7 and mode 9 share one pattern: confirm, then reset the flag, then call
			// updateContact with false or true.
			case 7:
				if (!confirmed) {
					showConfirmation(7);
					return;
				}
				resetPending();
				updateContact(false);
			
			break;
			
			case 8:
				renameContact(false);
			break;

			case 9:
				if (!confirmed) {
					showConfirmation(9);
					return;
				}
				resetPending();
				updateContact(true);
			break;
			
			// When sending while invisible is not allowed and the Contact2 payload has no avatar,
			// an alert explains why instead of opening the chat. Only the first "%" is replaced,
			// by formatted string 5: "Invite % now" becomes the prefix, then the formatted string,
			// then " now".
			case 10:
				if (!ConversationManager.canSendWhenInvisible(accountId) && ((Contact2)data).getAvatar() == null) {
					Hashtable dataL = new Hashtable();
					dataL.put("title",Strings.getString(accountId,Strings.defaultTitle));
					String text = Strings.getString(accountId,Strings.inviteText);
					if (text.indexOf('%') != -1) {
						text = text.substring(0,text.indexOf('%'))+Strings.getStringFormatted(accountId,5,false)+text.substring(text.indexOf('%')+1,text.length());
					}
					dataL.put("text",text);
					AlertManager.getInstance().showAlertOptions(accountId,16,true,dataL);
				} else {
					ConversationManager.getInstance().openChat((Contact2)data,accountId);
					AlertManager.getInstance().refreshSlot(accountId);
				}
			break;
			
			case 11:
				// data must be an Integer request id; it is sent together with the extra value of
				// the current contact, and the screen is then redrawn.
				int requestId = ((Integer)data).intValue();
				CommunityController.getChatSession(accountId).sendRequestById(requestId, CommunityController.getChatSession(accountId).getCurrentContact().getExtra());
				ScreenManager.getInstance().refreshScreen();
				
			break;

			// With no open conversations the prompt is skipped. After confirmation the flag is
			// cleared, all chats are closed, and the slot is refreshed and acquired. The id
			// returned by connect(false) is stored as the transaction, and the left dialog is
			// shown with no keys.
			case 12:
				ConversationManager.getInstance();
				if (ConversationManager.countConversations(accountId) == 0) {
					confirmed = true;
				}
				
				if (!confirmed) {
					showConfirmation(12);
					return;
				}
				
				confirmed = false;
				closeConversation();
				AlertManager.getInstance().refreshSlot(accountId);
				
				AlertManager.getInstance().acquire(accountId);
				
				CommunityController.getSession(accountId).setTransactionId(CommunityController.getChatSession(accountId).connect(false));
				
				showDialog(accountId, Strings.getString(accountId, Strings.leftText), 0, new SoftKeys(null, null), true);
								
			break;
			
			case 13:
				// The payload is passed unchanged under "contact" to controller command 13, after
				// the alert slot is acquired.
				Hashtable hashArray = new Hashtable();
				hashArray.put("contact", data);
				
				AlertManager.getInstance().acquire(accountId);
				
				controller.sendCommand(accountId, 13, hashArray);
				controller.refreshView();
			break;
			
			// data must be a String address. statusText is the local declared in case 6; all cases
			// share the switch's scope, so it is assigned here before use.
			case 14:
				String contactAddress = (String) data;
				CommunityController.getSession(accountId).setTransactionId( CommunityController.getChatSession(accountId).leaveCommunity(contactAddress) );
				statusText = Strings.getString(accountId, Strings.nameUpdatedText);

				showDialog(accountId, statusText, 0, new SoftKeys(null,new MenuOption(
						Strings.getString(accountId, Strings.continueLabel), new UserControllerAction(accountId, 18))), true);
			break;
			
			// Same confirmation pattern as mode 12, but always prompts and only closes
			// conversations afterwards, without reconnecting or showing a dialog.
			case 15:
				if (!confirmed) {
					showConfirmation(15);
					return;
				}
				
				confirmed = false;
				closeConversation();
			break;

			case 16:
				ScreenManager.getInstance().refreshScreen();
			break;
			
			// A Contact2 payload adds one contact; any other payload is cast to a Vector of String
			// arrays and handed to addContacts.
			case 17:
				if (data instanceof Contact2) {
					addContact((Contact2)data, false);
				} else {
					addContacts((Vector)data);
				}
			break;
			
			// Common continuation after most dialogs. It accepts the stored transaction, resets
			// the id to -1 and closes the top screen. On a ContactScreen, closeScreen also
			// refreshes the view; elsewhere only the controller closes the screen. Either way the
			// screen mode is set back to 0.
			case 18:
				CommunityController.getChatSession(accountId).acceptContact(CommunityController.getSession(accountId).getTransactionId(),true);
				CommunityController.getSession(accountId).setTransactionId(-1);
				
				boolean atContactScreen = (controller.getTopScreen(accountId) instanceof ContactScreen);
				if (atContactScreen) {
					closeScreen();
				} else {
					controller.closeScreen(accountId);
				}
				
				controller.setScreenMode(accountId, 0);
				break;

			case 19:
				renameContact(true);
			break;

			case 20:
				CameraController.getInstance().resume();
			break;

			// Clears the shown image and requests garbage collection before pausing the camera,
			// freeing image memory while the camera is idle.
			case 21:
				ImageScreen.getInstance(accountId).clearImage();
				System.gc();
				CameraController.getInstance().pause();
			break;

			// Two image sources. When the image cache is active, the bytes, target screen and file
			// name come from it, and the timestamp is the current time. Otherwise the camera
			// preview is stopped and the captured bytes, encoding and start time are used. A null
			// cache image or a MediaException from stopPreview ends the action with nothing sent.
			case 22: {
				// Send the picked or captured image to the selected conversation
				ScreenManager.getInstance().refreshScreen();
				String mimeType = "";
				String name = null;
				byte[] imageData;
				Screen screenScreen;
				long dateImage;
				if (ImageCache.getInstance().isActive()) {
					if ((imageData = ImageCache.getInstance().getData()) == null) {
						return;
					}
					screenScreen = ImageCache.getInstance().getListener();
					name = ImageCache.getInstance().getCurrentName();
					dateImage = System.currentTimeMillis();
					int dotIndex;
					// The extension after the last dot becomes the subtype: "pic.jpg" gives "jpg",
					// while "pic." or a name without a dot leaves "" and the upload type becomes
					// "image/". The cache is reset only after its data has been read.
					if ((dotIndex = name.lastIndexOf('.')) != -1 && dotIndex + 1 < name.length()) {
						mimeType = name.substring(dotIndex + 1);
					}
					ImageCache.getInstance().reset();
				} else {
					AlertManager.getInstance().clearSlot(accountId, false);
					closeScreen();
					CameraController camera = CameraController.getInstance();
					try {
						camera.stopPreview(true);
					} catch (MediaException e) {
						return;
					}
					mimeType = camera.getEncoding();
					ImageScreen.getInstance(accountId);
					imageData = ImageScreen.getImageData();
					dateImage = camera.getStartTime();
					ScreenManager.getInstance().transitionStep = 3;
					screenScreen = CommunityController.getCurrentScreen();
				}

				// The recipient is the selected item of a contact list, after its chat has been
				// opened and the current screen fetched again, or the contact of an open
				// conversation screen. Any other screen ends the action without uploading.
				Contact2 sendContact = null;
				if (screenScreen instanceof ContactListScreen3) {
					sendContact = (Contact2)ContactListScreen3.getInstance(accountId).getSelectedItem();
					ConversationManager.getInstance().openChat(sendContact, accountId);
					screenScreen = CommunityController.getCurrentScreen();
				} else if (screenScreen instanceof ConversationScreen) {
					sendContact = ((ConversationScreen)screenScreen).getContact();
				}
				
				if (sendContact == null) {
					return;
				}
				
				String userId = sendContact.getName();
				CommunityController.getController();
				// With maxConversationsNumber unset the limit is -1, so the count always reaches
				// it and only the existing-conversation check decides. A new conversation past the
				// limit gets alert 16 with the open count and an OK key that runs ScreenTask mode
				// 5.
				if (CommunityController.getChatSession(accountId).getOpenConversationCount() >= ConfigurationManager.getInstance().getCommunityInt(accountId, "maxConversationsNumber", -1)) {
					ConversationManager.getInstance();
					if (ConversationManager.getConversation(accountId, userId) == null) {
						Hashtable maxCon = new Hashtable();
						CommunityController.getController();
						maxCon.put("currentOpenConversations", new Integer(CommunityController.getChatSession(accountId).getOpenConversationCount()));
						maxCon.put("title", Strings.getString(accountId, Strings.maxConversationsTitle));
						maxCon.put("text", Strings.getString(accountId, Strings.maxConversationsText));
						maxCon.put("cmdLine", new SoftKeys(new MenuOption(Strings.getString(accountId, Strings.okLabel), new ScreenTask(accountId, 5)), null));
						AlertManager.getInstance().showAlertWithData(accountId, 16, maxCon);
						return;
					}
				}
				
				// Here screenScreen is cast to ConversationScreen, which is why the list branch
				// fetches the current screen again after openChat.
				CommunityController.setCurrentScreen((BaseScreen) screenScreen);
				controller.refreshView();
				((ConversationScreen)screenScreen).addMessage(Strings.getString(accountId, Strings.uploadingText));
				
				if (userId.indexOf("@") == -1) {
					if (!sendContact.getDomain().equals("")) {
						userId += "@" + sendContact.getDomain();
					} else if (userId.indexOf("@") == userId.length() - 1) {
						userId += sendContact.getDomain();
					}
				}
				
				// The image screen is released and garbage collection requested before the upload
				// gets the bytes. In the camera path the file name passed is still null.
				ImageScreen.getInstance(accountId).release();
				System.gc();
				CommunityController.getSession(accountId).uploadFile(name, imageData, dateImage, "image/" + mimeType, userId);
			break;
			}

			// When the camera is active the preview is stopped and the image cleared; any
			// exception deactivates the camera instead. The image screen is released in both
			// cases, and also when the camera is not active.
			case 23:
				if (CameraController.getInstance().isActive()) {
					try {
						CameraController.getInstance().stopPreview(true);
						ImageScreen.getInstance(accountId).clearImage();
					} catch (java.lang.Exception e) {
						CameraController.getInstance().deactivate(false);
					} finally {
						ImageScreen.getInstance(accountId).release();
					}
					break;
				}
				ImageScreen.getInstance(accountId).release();
			break;

			// A String payload names a file. A locally cached copy is shown directly through
			// controller command 25 with source "4", and nothing else happens. Any exception while
			// looking up or reading that copy falls through to requesting the file. A non-String
			// or null payload does nothing.
			case 24:
				if (data != null && data instanceof String) {
					// Use the locally cached copy when there is one, otherwise request the file
					try {
						ImageScreen.getInstance(accountId);
						String path;
						int splitIndex;
						byte[] fileData;
						if ((path = ImageScreen.findCachedFile((String)data)) != null
								&& (fileData = StyleManager.readResource(path.substring(0, splitIndex = path.lastIndexOf('/') + 1), path.substring(splitIndex))) != null) {
							Hashtable imageParams = new Hashtable();
							imageParams.put("source", String.valueOf(4));
							imageParams.put("imageData", fileData);
							controller.sendCommand(accountId, 25, imageParams);
							controller.refreshView();
							return;
						}
					} catch (java.lang.Exception e) {}
					AlertManager.getInstance().acquire(accountId);
					AlertManager.getInstance().acknowledgeAlert(accountId);
					// Only one transfer is requested at a time. When the session is busy, a
					// pending notice is added to the account's screen, which must then be a
					// ConversationScreen.
					if (!CommunityController.getSession(accountId).isFileTransferBusy()) {
						CommunityController.getSession(accountId).setTransactionId(CommunityController.getSession(accountId).requestFile((String)data));
						showDialog(accountId, Strings.getString(accountId, Strings.downloadingText), 0, new SoftKeys(null, new MenuOption(
								Strings.getString(accountId, Strings.continueLabel), new UserControllerAction(accountId, 18))), true);
						return;
					}
					CommunityController.getController();
					((ConversationScreen)CommunityController.getScreen(accountId)).addMessage(Strings.getString(accountId, Strings.transferPendingText));
					return;
				}
			break;

			case 25:
				controller.closeScreen(accountId);
			break;

			// Unconfirmed with no active connections, everything is disconnected at once with no
			// prompt or dialog. With active connections the prompt is shown first. The confirmed
			// copy dismisses the alert, shows the disconnecting dialog with no keys, then
			// disconnects all.
			case 26:
				if (!confirmed) {
					if (controller.getActiveConnectionCount() > 0) {
						showConfirmation(26);
						break;
					}
					controller.disconnectAll();
					return;
				}
				AlertManager.getInstance().acknowledgeAlert(accountId);
				AlertManager.getInstance().acquire(accountId);
				showDialog(accountId, Strings.getString(accountId, Strings.disconnectingText), 0, new SoftKeys(null, null), true);
				controller.disconnectAll();
			break;

			// Modes 27 and 56 both call finishBilling(false) for this account.
			case 27:
				BillingManager.getInstance(accountId).finishBilling(false);
			break;

			case 28:
				addContact((Contact2)data, true);
			break;

			// data is a Hashtable; a missing key yields null for that field, while a null payload
			// sends three empty strings. The dialog's Continue key runs mode 36, which disconnects
			// and then closes the screen.
			case 29: {
				String firstName = "";
				String lastName = "";
				String displayName = "";
				if (data != null) {
					Hashtable profile = (Hashtable)data;
					firstName = (String)profile.get("firstName");
					lastName = (String)profile.get("lastName");
					displayName = (String)profile.get("displayName");
				}
				CommunityController.getSession(accountId).setTransactionId(CommunityController.getChatSession(accountId).updateProfile(firstName, lastName, displayName));
				showDialog(accountId, Strings.getString(accountId, Strings.updatingText), 0, new SoftKeys(null, new MenuOption(
						Strings.getString(accountId, Strings.continueLabel), new UserControllerAction(accountId, 36))), true);
			break;
			}

			// Same shape as mode 29 for a room name and topic, except that the createRoom result
			// is not stored as a transaction.
			case 30: {
				String roomName = "";
				String roomTopic = "";
				if (data != null) {
					Hashtable roomData = (Hashtable)data;
					roomName = (String)roomData.get("roomName");
					roomTopic = (String)roomData.get("roomTopic");
				}
				CommunityController.getChatSession(accountId).createRoom(roomName, roomTopic);
				showDialog(accountId, Strings.getString(accountId, Strings.updatingText), 0, new SoftKeys(null, new MenuOption(
						Strings.getString(accountId, Strings.continueLabel), new UserControllerAction(accountId, 36))), true);
			break;
			}

			// The screen task is dispatched before the alert is acknowledged.
			case 31:
				dispatchAction(new ScreenTask(accountId, 27));
				AlertManager.getInstance().acknowledgeAlert(accountId);
			break;
			
			case 32:
				ConversationManager.getInstance().leaveCurrentChat(accountId);
			break;
			
			case 33:
				showChatScreen(true);
			break;
			
			// Reuses the chat and contactAddress locals declared in earlier cases. It blocks the
			// current contact of the chat session, then shows the removed dialog whose key runs
			// mode 18.
			case 34:
				chat = CommunityController.getChatSession(accountId);
				contactAddress = chat.getCurrentContact().getName();
				chat.setUserBlocked( contactAddress, true);
				AlertManager.getInstance().acknowledgeAlert(accountId);
				showDialog(accountId, Strings.getString(accountId, Strings.removedText), 0, new SoftKeys(null, new MenuOption(Strings.getString(accountId, Strings.continueLabel), new UserControllerAction(accountId, 18))), true);
			break;

			// Disconnects this account's session, then dispatches a new mode 99 action that closes
			// the screen and refreshes the view.
			case 36:
				CommunityController.getController();
				CommunityController.getSession(accountId).disconnect();
				dispatchAction(new UserControllerAction(accountId, 99));
			break;

			// On an InputForm, a non-empty entered name is saved with the image's extension, and
			// an empty one shows the empty-name alert. From any other screen, the image is saved
			// under a time-formatted name only when image data exists; otherwise nothing happens.
			case 37: {
				// Save the current image, named after the entered text or the current time
				Screen current = ScreenManager.getInstance().getCurrentScreen();
				if (current instanceof InputForm) {
					String fileName = ((InputForm)current).getText();
					if (fileName != null && !"".equals(fileName)) {
						saveFile(fileName, ImageScreen.getInstance(accountId).getExtension());
						return;
					}
					Hashtable dataT = new Hashtable();
					dataT.put("title", Strings.getString(accountId, Strings.defaultTitle));
					dataT.put("text", Strings.getString(accountId, Strings.emptyFileNameText));
					dataT.put("cmdLine", new SoftKeys(null, new MenuOption(Strings.getString(accountId, Strings.okLabel), new UserControllerAction(accountId, 98))));
					AlertManager.getInstance().showAlertOptions(accountId, 16, true, dataT);
					break;
				}
				ImageScreen.getInstance(accountId);
				if (ImageScreen.getImageData() != null) {
					saveFile(StringUtil.formatTime(System.currentTimeMillis(), 2), ImageScreen.getInstance(accountId).getExtension());
					return;
				}
			break;
			}

			// Opens a name form filled in with the current time (format 2). Its OK key runs mode
			// 37, which reads this form's text; its other key runs mode 98.
			case 38:
				ScreenManager.getInstance().refreshScreen();
				InputForm nameForm = new InputForm(accountId, Strings.getString(accountId, Strings.saveImageTitle),
						new SoftKeys(new MenuOption(Strings.getString(accountId, Strings.okLabel), new UserControllerAction(accountId, 37)),
						new MenuOption(Strings.getString(accountId, Strings.nextLabel), new UserControllerAction(accountId, 98))));
				nameForm.setText(StringUtil.formatTime(System.currentTimeMillis(), 2));
				ScreenManager.getInstance().setScreenWithMode(nameForm, 5);
			break;

			// Opens the camera for this account, acquires the alert slot and starts the preview.
			// Any exception refreshes the slot and shows alert 32: a delay message when the
			// exception says CAMERA_USAGE_DELAY, and the busy text otherwise.
			case 39:
				try {
					CameraController camera = CameraController.getInstance();
					camera.open(accountId, true);
					DebugScreen.logValue("Camera created", 2);

					AlertManager.getInstance().acquire(accountId);
					camera.startPreview();
					DebugScreen.logValue("Camera started", 2);
				} catch (java.lang.Exception e) {
					long elapsedTime = CameraController.getInstance().getElapsedTime();
					if ("CAMERA_USAGE_DELAY".equals(e.getMessage())) {
						AlertManager.getInstance().refreshSlot(accountId);
						// Remaining wait is CameraUsageDelay (default 30000 ms) minus the elapsed
						// time, so 12000 ms elapsed leaves 18000 ms. That is shown as "18"
						// followed by the delay text after its "$". With no "$", indexOf gives -1
						// and the whole text follows.
						long timeLeft = ConfigurationManager.getInstance().getInt("CameraUsageDelay", 30000) - elapsedTime;
						Hashtable dataNew = new Hashtable();
						String alertText = Strings.getString(accountId, Strings.cameraDelayText);
						
						String waitTimeText = (int)timeLeft/1000 + alertText.substring(alertText.indexOf('$')+1, alertText.length());
						alertText = Strings.getString(accountId, Strings.cameraBusyText) + ", " + waitTimeText;
						
						dataNew.put("title", Strings.getString(accountId, Strings.defaultTitle));
						dataNew.put("text", alertText);
						AlertManager.getInstance().showAlertWithData(accountId, 32, dataNew);
					} else {
						AlertManager.getInstance().refreshSlot(accountId);
						Hashtable dataNew = new Hashtable();				
						dataNew.put("title", Strings.getString(accountId, Strings.defaultTitle));
						dataNew.put("text", Strings.getString(accountId, Strings.cameraBusyText));
						AlertManager.getInstance().showAlertWithData(accountId, 32, dataNew);
					}
				}
			break;
			
			// Modes 40 to 45 each forward to one ImageCache or ImageScreen call for browsing
			// images.
			case 40:
				ImageCache.getInstance().clearCache();
			break;

			case 41:
				ImageCache.getInstance().removeCurrent();
			break;
		
			case 42:
				ImageScreen.getInstance(accountId).exitScreen();
			break;
			
			case 43:
				ImageScreen.getInstance(accountId).resetView();
			break;
			
			case 44:
				ImageScreen.getInstance(accountId).startImageTask();
			break;
			
			case 45:
				ImageCache.getInstance().refresh();
			break;
			
			// Mode 46 blocks and mode 47 unblocks the contact named by key; see setContactBlocked.
			case 46:
				setContactBlocked(true);
			break;
			
			case 47:
				setContactBlocked(false);
			break;
			
			// data is a room key String. The action goes on only when the user is already in that
			// room or checkConversationLimit returns false. A private room opens ScreenTask 32
			// with the room key and alias flag; any other room sends from the default
			// conversation.
			case 48:
				if (data != null) {
					String roomKey = (String)data;
					
					CommunityController.getController();
					chat = CommunityController.getChatSession(accountId);
					if (chat.containsUser(roomKey) || !ConversationManager.getInstance().checkConversationLimit(accountId, (Contact2) null)) {
						String alias = chat.getCurrentUserName();
							
						ChatRoomInfo chatRoom = chat.getOrCreateChat(roomKey, true);
						if (chatRoom.isPrivateRoom()) {
							Hashtable dataL = new Hashtable();
							dataL.put("roomKey",roomKey);
							// && binds tighter than ||, so this reads (alias non-empty and
							// enableUniqueChatAlias) or not private. Inside this branch the room
							// is private, so the alias is locked only when a current alias exists
							// and the setting is on.
							if (alias != null && !"".equals(alias) && ConfigurationManager.getInstance().getCommunityBoolean(accountId, "enableUniqueChatAlias", false) || !chatRoom.isPrivateRoom()) {
								dataL.put("isAliasEditable", new Boolean(false));
							} else {
								dataL.put("isAliasEditable", new Boolean(true));
							}
	
							ScreenTask task = new ScreenTask(accountId, 32, dataL);
							dispatchAction(task);
							return;
						} 
						ConversationManager.getInstance().sendMessageFromDefault(accountId, roomKey);
					}
				}
			break;

			// Confirmed then dials: the String payload is prefixed with "tel:" and handed to a
			// PlatformRequestTask.
			case 49:
				if (!confirmed) {
					showConfirmation(49);
					return;
				}
				resetPending();
				dispatchAction(new PlatformRequestTask("tel:" + (String)data));
			break;

			case 50:
				// The String payload is passed under "contactKey" to ScreenTask 49, with no
				// confirmation.
				Hashtable contactParams = new Hashtable();
				contactParams.put("contactKey", (String)data);
				dispatchAction(new ScreenTask(accountId, 49, contactParams));
			break;

			// Like mode 49, but the String payload is passed to the platform request as it is.
			case 51:
				if (!confirmed) {
					showConfirmation(51);
					return;
				}
				resetPending();
				dispatchAction(new PlatformRequestTask((String)data));
			break;
			
			// Modes 52 and 53 select or clear every entry when data is a ContactListScreen2, and
			// do nothing otherwise.
			case 52:
				if (data != null && data instanceof ContactListScreen2) {
				    ((ContactListScreen2)data).selectAll(true);
				}
				break;
				
			case 53:
				if (data != null && data instanceof ContactListScreen2) {
				    ((ContactListScreen2)data).selectAll(false);
				}
				break;

			// Toggles T9 input, then calls startApp and redraws the screen.
			case 54:
				TextInputBase.setT9Enabled(! TextInputBase.isT9Enabled());
				CommunityController.getController().startApp();
				ScreenManager.getInstance().refreshScreen();
			break;

			case 55:
				// The two keys send item commands EMOTICON_OK and EMOTICON_CANCEL to the emoticon
				// screen opened below.
				SoftKeys softKeys = new SoftKeys(
						new MenuOption(Strings.getString(accountId,Strings.okLabel),new ItemCommand("EMOTICON_OK")), 
						new MenuOption(Strings.getString(accountId,Strings.continueLabel),new ItemCommand("EMOTICON_CANCEL")));
				ScreenManager.getInstance().setScreenWithMode(new EmoticonScreen(Strings.getString(accountId,Strings.emoticonTitle),accountId,softKeys), 5);
				ScreenManager.getInstance().refreshScreen();
			break;

			case 56:
				BillingManager.getInstance(accountId).finishBilling(false);
			break;
			
			case 57:
				// data must be a Hashtable, handed unchanged to closeExcessConversations.
				ConversationManager.getInstance().closeExcessConversations(accountId, (Hashtable)data);
			break;
			
			// Generic dismiss key used by many alerts: it clears the flag and acknowledges the
			// alert, then runs data only when it is an AsyncAction. The alerts built here pass no
			// payload, so for them it only dismisses.
			case 98:
				resetPending();
				if (data != null && data instanceof AsyncAction) {
					((AsyncAction)data).execute();
				}
			break;
			case 99:
				closeScreen();
			break;
			// Mode 99 only closes the screen; mode 100 also clears the flag and acknowledges the
			// alert.
			case 100:
				closeScreen();
				resetPending();
			break;
			default:
				DebugScreen.logValue("Unknown mode in UserControllerAction", 2);
			break;
		}
	}
	


	/**
	 * Closes the account's top screen and refreshes the view, in that order, so the redraw shows
	 * the screen underneath.
	 */
	private void closeScreen () {
		controller.closeScreen(accountId);
		controller.refreshView();
	}
	
	/**
	 * Called before confirmed work so the confirmation alert is dismissed and the flag cannot
	 * carry into a later run of the same instance.
	 */
	private void resetPending () {
		confirmed = false;
		AlertManager.getInstance().acknowledgeAlert(accountId);
	}
	
	/**
	 * The first parameter is the base file name and the second the extension. Saving into the
	 * default directory is refused with an alert. Otherwise the bytes are written, any cache
	 * mapping for the shown image is pointed at the new file, and overlay 0 is cleared. Both
	 * non-exception paths make the image screen visible again.
	 */
	private void saveFile (String creationTime, String mimeType) {
		
		try {
			String dir = FileManager.getPhotoDirectory();
			if (FileManager.defaultDirectory.equals(dir)) {
				Hashtable menuData = new Hashtable();
				menuData.put("title", Strings.getString(accountId, Strings.defaultTitle));
				menuData.put("text", Strings.getString(accountId, Strings.sameFolderText));
				menuData.put("cmdLine", new SoftKeys(new MenuOption(Strings.getString(accountId, Strings.okLabel), new UserControllerAction(accountId, 98)), null));
				AlertManager.getInstance().showAlertWithData(accountId, 16, menuData);
				
			} else {
				// Base "shot1" and extension "jpg" give "shot1.jpg"; the cached path stored below
				// is the directory followed by that same name.
				String fileName = creationTime + "." + mimeType;
				ImageScreen.getInstance(accountId);
				StyleManager.writeResource(dir, fileName, ImageScreen.getImageData());

				// If the current view is cached, update the mapping to reflect the new location
				if (ImageScreen.getInstance(accountId).getCacheKey() != null) {
					ImageScreen.getInstance(accountId);
					ImageScreen.putCached(ImageScreen.getInstance(accountId).getCacheKey(), dir + creationTime + "." + mimeType);
				}
								
				ScreenManager.getInstance().clearOverlay(0);
			}
			ImageScreen.getInstance(accountId).setVisibleState(true);

		} catch (IOException e) {
		
			if ("FILE_ALREADY_EXISTS".equals(e.getMessage())) {
				Hashtable dataT = new Hashtable();
				dataT.put("title", Strings.getString(accountId, Strings.defaultTitle));
				dataT.put("text", Strings.getString(accountId, Strings.fileExistsText));
				dataT.put("cmdLine", new SoftKeys(null, new MenuOption(Strings.getString(accountId, Strings.okLabel), new UserControllerAction(accountId, 98))));
				AlertManager.getInstance().showAlertOptions(accountId, 16, true, dataT);

			} else if ("MEMORY FULL".equals(e.getMessage())) {
				Hashtable dataT = new Hashtable();
				dataT.put("title", Strings.getString(accountId, Strings.defaultTitle));
				dataT.put("text", Strings.getString(accountId, Strings.memoryFullText));
				dataT.put("cmdLine", new SoftKeys(null, new MenuOption(Strings.getString(accountId, Strings.okLabel), new UserControllerAction(accountId, 98))));
				AlertManager.getInstance().showAlertOptions(accountId, 16, true, dataT);
			} else {	
				Hashtable dataT = new Hashtable();
				dataT.put("title", Strings.getString(accountId, Strings.defaultTitle));
				dataT.put("text", Strings.getString(accountId, Strings.saveErrorText));
				dataT.put("cmdLine", new SoftKeys(null, new MenuOption(Strings.getString(accountId, Strings.okLabel), new UserControllerAction(accountId, 98))));
				AlertManager.getInstance().showAlertOptions(accountId, 16, true, dataT);
			}
		} catch (java.lang.SecurityException e) {
			Hashtable dataT = new Hashtable();
			dataT.put("title", Strings.getString(accountId, Strings.defaultTitle));
			dataT.put("text", Strings.getString(accountId, Strings.saveErrorText));
			dataT.put("cmdLine", new SoftKeys(null, new MenuOption(Strings.getString(accountId, Strings.okLabel), new UserControllerAction(accountId, 98))));
			AlertManager.getInstance().showAlertOptions(accountId, 16, true, dataT);
		} catch (java.lang.IllegalArgumentException e) {
			Hashtable dataT = new Hashtable();
			dataT.put("title", Strings.getString(accountId, Strings.defaultTitle));
			dataT.put("text", Strings.getString(accountId, Strings.saveErrorText));
			dataT.put("cmdLine", new SoftKeys(null, new MenuOption(Strings.getString(accountId, Strings.okLabel), new UserControllerAction(accountId, 98))));
			AlertManager.getInstance().showAlertOptions(accountId, 16, true, dataT);
		}
	}
	
	/**
	 * Ungroups the conversation item, closes all chats of the account and refreshes the slot.
	 * Command 5 is sent only when the account's screen is an EventListScreen; the view is
	 * refreshed last so it shows the final state.
	 */
	private void closeConversation () {
		ConversationItem.getInstance(accountId).setGrouped(false);
		ConversationManager.getInstance().closeAllChats(accountId);
		AlertManager.getInstance().refreshSlot(accountId);
		
		if (CommunityController.getScreen(accountId) instanceof EventListScreen) {
			controller.sendCommand(accountId, 5);
		}
		
		controller.refreshView();
	}

	/**
	 * Shared by showDialog and modes 3 and 4; it sets the account's screen mode to 0.
	 */
	private static void showScreen(int accountId) {
		controller.setScreenMode(accountId, 0);
	}
	
	/**
	 * requestContact gets false when blocking and true when unblocking. The slot and the current
	 * event list are then refreshed, and the screen is closed.
	 */
	private void setContactBlocked (final boolean block) {
		if (block) {
			CommunityController.getChatSession(accountId).requestContact(key, false);
		} else {
			CommunityController.getChatSession(accountId).requestContact(key, true);
		}

		AlertManager.getInstance().refreshSlot(accountId);
		
		EventListScreen.refreshIfCurrent((BaseScreen) null);
		
		closeScreen();
	}	
	
	private void addContacts (Vector contacts) {
		String domain = ConfigurationManager.getInstance().getCommunityString(accountId, "defaultDomainName", "");
		if (contacts != null && contacts.size() > 0) {
			String[] addresses = new String[contacts.size()];
			String[] names = new String[contacts.size()];
			// each entry holds the name and the user part of the address
			for (int i = 0; i < contacts.size(); i++) {
				String[] entry = (String[]) contacts.elementAt(i);
				addresses[i] = entry[1] + "@" + domain;
				names[i] = entry[0];
			}
			String requesterName = CommunityController.getChatSession(accountId).getCurrentUser();
			CommunityController.getSession(accountId).setTransactionId( CommunityController.getChatSession(accountId).addContacts(addresses, names, requesterName) );
			// As in addContact, -1 means failure. The error alert substitutes only the first
			// entry's name; a null or empty Vector shows the no-contacts alert instead.
			if (CommunityController.getSession(accountId).getTransactionId() != -1) {
				showDialog(accountId, Strings.getString(accountId, Strings.invitationsSentText), 0, new SoftKeys(null, new MenuOption(
						Strings.getString(accountId, Strings.continueLabel), new UserControllerAction(accountId, 18))), true);
				return;
			}
			showAddContactError(names[0]);
		} else {
			Hashtable dataT = new Hashtable();
			dataT.put("title", Strings.getString(accountId, Strings.defaultTitle));
			dataT.put("text", Strings.getString(accountId, Strings.noContactsText));
			dataT.put("cmdLine", new SoftKeys(null, new MenuOption(Strings.getString(accountId, Strings.okLabel), new UserControllerAction(accountId, 98))));
			AlertManager.getInstance().showAlertOptions(accountId, 16, true, dataT);
		}
	}

}
