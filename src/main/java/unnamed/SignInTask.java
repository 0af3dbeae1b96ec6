/*
 * A Task that opens a screen through AppController when run, plus a static factory that builds a
 * screen for a numeric type code. run sends screenId -1 to openGlobalScreen; otherwise it opens
 * the community screen and only then applies the stored mode. createScreen switches on the type,
 * reads optional values from params by key, builds command groups for dialog-style screens, and
 * returns the result cast to InputEvent. It returns null for any type without a case, such as 21,
 * 43 or anything above 49.
 */
package unnamed;

import java.util.Hashtable;

public final class SignInTask extends Task {
	private int screenId;
	private int action;
	private Hashtable params;
	/**
	 * Applied through setScreenMode after the screen opens; it stays 0 unless setMode is called.
	 */
	private int mode;

	/**
	 * Leaves screenId, action and params at their defaults of 0, 0 and null.
	 */
	public SignInTask() {
		super(false);
	}

	public SignInTask(int screenId, int action) {
		this(screenId, action, null);
	}

	public SignInTask(int screenId, int action, Hashtable params) {
		super(false);
		this.action = action;
		this.screenId = screenId;
		this.params = params;
		this.mode = 0;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}


	public final void run() {
		if (this.screenId == -1) {
			AppController.getInstance().openGlobalScreen(this.action, this.params, 1);
			return;
		}
		AppController.getInstance().openScreen(this.screenId, this.action, this.params);
		// The mode is set after openScreen, so it reaches a screen that has already been opened.
		AppController.getInstance().setScreenMode(this.screenId, this.mode);
	}

	/**
	 * slot selects the community for texts and settings. Besides unmatched types, null is also
	 * returned by case 6 without params and by case 25 when no image is loaded.
	 */
	public static InputEvent createScreen(int slot, int type, Hashtable params) {
		BaseScreen screen = null;
		String text = "";
		String title = "";
		int progressMode = 0;
		Object cmdLine = null;
		switch (type) {
			case 1:
				screen = new ConfirmDialog(slot, StringTable.getGlobalText(StringTable.TITLE_CONFIRM_APP), StringTable.getGlobalText(StringTable.TEXT_CONFIRM_APP));
				break;
			case 2:
				boolean seamless = Settings.getInstance().getCommunityBoolean(slot, "seamlessLogin", false);
				// Seamless login is offered only for the slot equal to ocIndex and only with the
				// seamlessLogin setting on; every other slot gets a plain SignInScreen.
				if (slot == AppController.ocIndex && seamless) {
					CommandAction cmd = new CommandAction("SEAMLESS_LOGIN");
					cmdLine = new CommandGroup(new CommandItem(StringTable.getText(slot, StringTable.LABEL_SEAMLESS_ALTERNATIVE), new ResumeTask(slot, 26)), new CommandItem(StringTable.getText(slot, StringTable.LABEL_SEAMLESS_LOGIN), cmd));
					screen = new SignInScreen2(slot, "", StringTable.getText(slot, StringTable.TEXT_SEAMLESS_LOGIN), (CommandGroup) cmdLine, true, 2);
				} else {
					screen = new SignInScreen(slot);
				}
				break;
			case 3:
				screen = new ConfirmDialog(slot, StringTable.getText(slot, StringTable.TITLE_CONFIRM_COMMUNITY), StringTable.getText(slot, StringTable.TEXT_CONFIRM_COMMUNITY));
				break;
			case 4:
				if (params != null) {
					text = (String) params.get("messageText");
					// When params is given it must hold an Integer under progressMode, because a
					// missing key makes intValue throw.
					progressMode = ((Integer) params.get("progressMode")).intValue();
					cmdLine = (CommandGroup) params.get("commandLine");
				}

				// With null params the ChatView gets empty text, mode 0 and no command group.
				screen = new ChatView(slot, text, progressMode, (CommandGroup) cmdLine);
				break;
			case 5:
				screen = Conversation2.getInstance(slot);
				break;
			case 6:
				if (params != null) {
					Contact2 c = (Contact2) params.get("contact");
					screen = new ConversationScreen(slot, c);
				} else {
					// No screen is built here, so the method returns null.
					Logger.logValue("No contact found while trying to open conversation", 5);
				}
				break;
			case 7:
				screen = new EntryFormScreen(slot, EntryFormScreen.MODE_NONE);
				break;
			case 8:
				screen = new EntryFormScreen(slot, EntryFormScreen.MODE_SEND_MESSAGE);
				break;
			case 9:
				screen = new AboutScreen(slot);
				break;
			case 10:
				screen = new AccountSettingsScreen(slot);
				break;
			case 11:
				if (params != null) {
					text = (String) params.get("messageText");
					title = (String) params.get("messageTitle");
					cmdLine = (CommandGroup) params.get("commandLine");
				}
				screen = new SignInScreen2(slot, title, text, (CommandGroup) cmdLine, false);
				break;
			case 12:
				if (params != null) {
					text = (String) params.get("text");
				}
				screen = new EntryFormScreen(slot, EntryFormScreen.MODE_STATUS_TEXT, text);
				break;
			case 13:
				// Unlike most cases this reads params without a null check, so callers must supply
				// it.
				Contact2 targetContact = (Contact2) params.get("contact");
				screen = new ContactDetailsForm(slot, targetContact, "About.png");
				break;
			case 14:
				// Stays -1 when params is null.
				int active = -1;
				if (params != null) {
					text = (String) params.get("text");
					active = ((Integer) params.get("index")).intValue();
				}
				screen = new EntryFormScreen(slot, EntryFormScreen.MODE_TEMPLATE_TEXT, text, active);
				break;
			case 15:
				screen = new ContactScreen(slot, params);
				break;
			case 16:
				title = StringTable.getText(slot, StringTable.TITLE_INFO);
				int prev = -1;
				if (params != null) {
					text = (String) params.get("text");
					Object valueObj;
					if ((valueObj = params.get("mode")) != null) {
						progressMode = ((Integer) params.get("mode")).intValue();
					}
					if ((valueObj = params.get("previousScreenID")) != null) {
						prev = ((Integer) valueObj).intValue();
					}
					// Back runs SignInTask(slot, prev), whose run calls openScreen(slot, prev,
					// null); with previousScreenID 27 it reopens action 27 on this slot.
					cmdLine = new CommandGroup(null, new CommandItem(StringTable.getText(slot, StringTable.LABEL_BACK), new SignInTask(slot, prev)));
				}
				// Covers both null params and a missing previousScreenID, replacing any Back built
				// above with a ResumeTask.
				if (prev == -1) {
					cmdLine = new CommandGroup(null, new CommandItem(StringTable.getText(slot, StringTable.LABEL_BACK), new ResumeTask(slot, 99)));
				}
				screen = new SignInScreen2(slot, title, text, (CommandGroup) cmdLine, false, progressMode);
				break;
			case 17:
				screen = new ContactCarouselScreen(slot);
				break;
			case 18:
				screen = new ItemEditForm(slot, (BaseScreen) params.get("convScreen"));
				break;
			case 19:
				cmdLine = new CommandGroup(new CommandItem(StringTable.getText(slot, StringTable.LABEL_OK), new ResumeTask(slot, 99)), null);
				screen = new SignInScreen2(slot, StringTable.getText(slot, StringTable.TITLE_NOTICE), StringTable.getText(slot, StringTable.TEXT_NOTICE), (CommandGroup) cmdLine, true);
				break;
			case 20:
				cmdLine = new CommandGroup(new CommandItem(StringTable.getText(slot, StringTable.LABEL_OK), new ResumeTask(slot, 99)), null);
				screen = new SignInScreen2(slot, StringTable.getText(slot, StringTable.TITLE_NOTICE), StringTable.getText(slot, StringTable.TEXT_NOTICE_ALTERNATIVE), (CommandGroup) cmdLine, true);
				break;
			case 22:
				// Falls back to 5 recipients when the community setting is absent.
				int maxNum = Settings.getInstance().getCommunityInt(slot, "maxMultipileRecepients", 5);
				screen = new MessageSendScreen(slot, maxNum, 0, null);
				break;
			case 23:
				ChatMessage chatMessage = null;
				if (params != null) {
					chatMessage = (ChatMessage) params.get("message");
				}
				screen = new MessageConfirmScreen(slot, chatMessage);
				break;
			case 24:
				if (params != null) {
					text = (String) params.get("text");
				}
				screen = new EntryFormScreen(slot, EntryFormScreen.MODE_VERIFICATION, text, 0, params);
				break;
			case 25:
				AppController.getInstance();
				InputEvent e;
				// The image view returns to the current screen unless it is a ChatView or its
				// zOrder differs from slot; then the slot's home screen is used.
				if (((e = AppController.getCurrentScreen()) instanceof ChatView) || (e.zOrder != slot)) {
					e = AppController.getInstance().getHomeScreen(slot);
				}
				ImageView imageView = ImageView.getInstance(slot);
				boolean result = false;
				ImageView.setPreviousScreen(e);
				if (params != null) {
					String cacheKey = (String) params.get("key");
					// source is stored as a decimal string and parsed here; a non-numeric value
					// makes Integer.valueOf throw NumberFormatException.
					result = imageView.loadImageData((byte[]) params.get("imageData"), Integer.valueOf((String) params.get("source")).intValue());
					imageView.setCacheKey(cacheKey);
				}
				// The shared ImageView is returned only when loadImageData succeeded.
				screen = result ? imageView : null;
				break;
			case 26:
				screen = new EventListScreen(slot);
				break;
			case 27:
				screen = new ContactListScreen2(slot);
				break;
			case 28:
				screen = new SearchForm(slot, 0);
				break;
			case 29:
				screen = new SearchForm(slot, 1);
				break;
			case 30:
				screen = new SearchResultsScreen(slot, 0, params);
				break;
			case 31:
				screen = new SearchResultsScreen(slot, 1, params);
				break;
			case 32:
				screen = new EntryFormScreen(slot, EntryFormScreen.MODE_JOIN_ROOM, "", 0, params);
				break;
			case 33:
				screen = new EntryFormScreen(slot, EntryFormScreen.MODE_RENAME_CONTACT, "", 0, params);
				break;
			case 34:
				screen = new EntryFormScreen(slot, EntryFormScreen.MODE_ADD_CONTACT);
				break;
			case 35:
				screen = new EntryFormScreen(slot, EntryFormScreen.MODE_NONE);
				break;
			case 36:
				String groupChatId = (String) params.get("ID");
				ConversationStore.getInstance();
				screen = new ChatScreen(slot, ConversationStore.getContactEntry(groupChatId, slot));
				break;
			case 37:
				String cachePath = FileManager.getStoragePath();
				if (!FileManager.defaultPath.equals(cachePath)) {
					// The listener is set before the list screen is built, and the new screen is
					// registered with ImageCache right after.
					ImageCache.getInstance().setListener(AppController.getInstance().getCurrentScreen());
					screen = new ContactListScreen(slot, FileManager.getStoragePath());
					ImageCache.getInstance().setContactListScreen((ContactListScreen) screen);
				} else {
					// no usable storage: report it and stay on the main screen
					params = new Hashtable();
					params.put("title", StringTable.getText(slot, StringTable.TITLE_ERROR));
					params.put("text", StringTable.getText(slot, StringTable.TEXT_NO_STORAGE));
					params.put("cmdLine", new CommandGroup(new CommandItem(StringTable.getText(slot, StringTable.LABEL_OK), new ResumeTask(slot, 98)), null));
					AlertManager.getInstance().showAlertWithData(slot, 16, params);
					// The main screen is returned instead of null, so the caller still receives a
					// screen after the alert.
					screen = EmoticonPicker.getInstance().getMainScreen();
				}
				break;
			case 38: {
				// Reuses the maxNum declared in case 22, since all cases of a switch share one
				// scope.
				maxNum = Settings.getInstance().getCommunityInt(slot, "maxInvitationsNumber", 5);
				screen = new MessageSendScreen(slot, maxNum, 1, params);
				break;
			}
			case 39: {
				maxNum = Settings.getInstance().getCommunityInt(slot, "maxMultipileRecepients", 5);
				screen = new MessageSendScreen(slot, maxNum, 2, params);
				break;
			}
			case 40:
				title = StringTable.getText(slot, StringTable.TITLE_PROFILE);
				// With no params the pending alert for the slot is acknowledged before the profile
				// form opens.
				if (params == null) {
					AlertManager.getInstance().acknowledgeAlert(slot);
				}
				// The profile title is passed in the text position of the form constructor.
				screen = new EntryFormScreen(slot, EntryFormScreen.MODE_PROFILE, title, 0, params);
				break;
			case 41:
				screen = new EntryFormScreen(slot, EntryFormScreen.MODE_SEND_TO, "", 0, params);
				break;
			case 42:
				screen = new EntryFormScreen(slot, EntryFormScreen.MODE_ADD_USER);
				break;
			case 44:
				if (params != null) {
					text = (String) params.get("contactKey");
				}
				screen = new EntryFormScreen(slot, EntryFormScreen.MODE_OUTGOING_MESSAGE, text);
				break;
			case 45:
				screen = new EntryFormScreen(slot, EntryFormScreen.MODE_EDIT_NICKNAME, "", 0, params);
				break;
			case 46:
				screen = new EventListScreen(slot, 1);
				break;
			case 47:
				if (params != null) {
					text = (String) params.get("TEXT");
				}
				screen = new SignInScreen2(slot, StringTable.getGlobalText(StringTable.TITLE_APP_MESSAGE), text, new CommandGroup(new CommandItem(StringTable.getGlobalText(StringTable.LABEL_CLOSE), new ActionCommand(4)), null), false);

				break;
			case 48:
				screen = new CommSelectScreen();
				break;
			case 49:

				if (params != null) {
					text = (String) params.get("contactKey");
				}
				// transitionStep is set before the form is built.
				EmoticonPicker.getInstance().transitionStep = 3;
				screen = new EntryFormScreen(slot, EntryFormScreen.MODE_SEND_SMS, text);
				break;
		}

		// Each screen type assigned above is returned through this cast, so each must be an
		// InputEvent or the cast throws ClassCastException.
		return (InputEvent) screen;
	}
}
