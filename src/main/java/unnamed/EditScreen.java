/*
 * Builds one text-entry screen whose fields, title and soft keys depend on a mode code passed to
 * the constructor, then applies the user's input when a command arrives. The constructor picks the
 * command line, title, input fields and layout for the mode; onAction reads the same mode to
 * validate input and call the community data, contact, billing or storage services. canSelect
 * swaps the left soft key as field focus changes, and onEnter and onExit manage dialogs, caret
 * position and the profile commit. The static returnScreen is shared by every instance, so
 * join-room navigation depends on the order in which screens are entered.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class EditScreen extends MainScreen implements CommandListener2 {

	/**
	 * Counter for the mode codes below. Static fields initialise in textual order, so it starts at
	 * 0: MODE_SEND_MESSAGE is 0, MODE_STATUS 1, and so on up to MODE_EDIT_ALIAS at 11. Inserting a
	 * mode in the middle shifts every later value.
	 */
	private static int nextModeCode;

	/**
	 * Fixed at -1 so it can never equal a counter-assigned code, which all start at 0.
	 */
	public static final int MODE_ADD_CONTACT = -1;

	public static final int MODE_SEND_MESSAGE = nextModeCode++;

	public static final int MODE_STATUS = nextModeCode++;

	public static final int MODE_TEMPLATE = nextModeCode++;

	public static final int MODE_VERIFY = nextModeCode++;

	public static final int MODE_JOIN_ROOM = nextModeCode++;

	public static final int MODE_CONTACT_RENAME = nextModeCode++;

	public static final int MODE_ADD_USER = nextModeCode++;

	public static final int MODE_INVITE = nextModeCode++;

	public static final int MODE_PROFILE = nextModeCode++;

	public static final int MODE_NEW_CONTACT = nextModeCode++;

	public static final int MODE_MULTI_EDIT = nextModeCode++;
	
	public static final int MODE_EDIT_ALIAS = nextModeCode++;

	/**
	 * Set once in the constructor. It selects the layout there and the branch taken in onAction,
	 * onEnter and canSelect.
	 */
	private int mode;

	private String cancelLabel;
	/**
	 * Candidates for the left soft key. canSelect swaps them in and out of commandLine depending
	 * on which field is active.
	 */
	private Command2 iconCommand, defaultCommand;
	/**
	 * Domain list from the community state, or null while billing is active. The last entry means
	 * the user types a full address, so no suffix is added.
	 */
	private String[] domains;
	private ChoiceItem domainSelector;
	private InputField mainField;
	private InputField firstNameField;
	private InputField lastNameField;
	private CommandScreen multiEditor;
	private ContactItem contactPicker;
	private WrappedTextView titleLabel;
	private WrappedTextView domainLabel;
	private WrappedTextView statusLabel;
	/**
	 * Caller-supplied input. The keys read depend on the mode: ID and RECIPIENT for invite and
	 * alias, roomKey and isAliasEditable for join room, firstTimeLogin, properties and displayName
	 * for profile, contact for rename, and message and selectedOption for verify.
	 */
	private Hashtable params;
	/**
	 * Template slot passed to setTemplate when a template is saved. Other modes ignore it.
	 */
	private int targetId = -1;
	private String roomKey = "";
	/**
	 * Static, so it is shared by all instances. A join-room screen sets it in onEnter, and BACK
	 * reads it once and clears it.
	 */
	private static MainScreen returnScreen;
	/**
	 * Only used in multi-edit mode: the chat id of the contact resolved from the text, or the raw
	 * text if no contact matches. It is passed to sendMessage as the target.
	 */
	private String initialText;
	private Contact2 contact;
	private boolean showVerification;
	private boolean firstTimeLogin;
	private boolean aliasEditable;

	/**
	 * Each shorter constructor delegates to the five-argument one, using an empty text, targetId
	 * -1 and no params.
	 */
	public EditScreen(int screen, int mode) {
		this(screen, mode, "", -1, null);
	}

	public EditScreen(int screen, int mode, String text) {
		this(screen, mode, text, -1, null);
	}

	public EditScreen(int screen, int mode, String text, int targetId) {
		this(screen, mode, text, targetId, null);
	}

	/**
	 * Builds the whole screen in four passes over the mode: the command line and extra fields, the
	 * title row, the main field with its label and capacity, and finally the arrangement of
	 * widgets in headerRight or footerBar.
	 */
	public EditScreen(int screen, int mode, String text, int targetId, Hashtable input) {
		super(screen, null);
		contact = null;
		initialText = "";
		showVerification = false;
		firstTimeLogin = false;
		aliasEditable = false;

		params = input;
		this.targetId = targetId;
		this.mode = mode;

		String title = "";
		String displayName = "";

		// Both modes require params to be non-null and to hold these keys. contact is later read
		// for the invite prompt and the alias update.
		if (mode == EditScreen.MODE_INVITE || mode == EditScreen.MODE_EDIT_ALIAS) {

			this.roomKey = (String) params.get("ID");
			this.contact = (Contact2) params.get("RECIPIENT");

		}

		// On landscape QWERTY devices a menu command is prepared up front. canSelect places it on
		// the left soft key while a field is active.
		if (Capabilities.isQwertyLandscape()) {
			iconCommand = new Command2(Strings.getText(screen, Strings.COMMAND_MENU_LABEL), new MenuCommand(32, screen));
			((MenuCommand) iconCommand.getAction()).setOnline(true);
		}

		// Adding a contact gets a nickname field in firstNameField. Whether it is shown is decided
		// later by the supportedAddContactNewNick setting.
		if (mode == EditScreen.MODE_ADD_CONTACT || mode == MODE_NEW_CONTACT) {
			commandLine = new Metrics(new Command2(Strings.getText(screen, Strings.ADD_LABEL), new MenuCommand(22, screen)), new Command2(Strings.getText(screen, Strings.BACK_LABEL), new ActionFactory(screen, 5)));
			firstNameField = new InputField(screen, 262144, Settings.getInstance().getCommunityInt(screen, "usernameCapacity", 64), text, Strings.getText(screen, Strings.NICKNAME_LABEL), "", Capabilities.addressInputMode);
		}

		else if (mode == EditScreen.MODE_SEND_MESSAGE || mode == MODE_MULTI_EDIT) {
			// defaultCommand and the left command both carry SEND, so the left key sends whether
			// or not canSelect has swapped it.
			defaultCommand = new Command2(Strings.getText(screen, Strings.SEND_DEFAULT_LABEL), new ActionCommand("SEND"));
			commandLine = new Metrics(new Command2(Strings.getText(screen, Strings.SEND_LABEL), new ActionCommand("SEND")), new Command2(Strings.getText(screen, Strings.BACK_LABEL), new ChatAction(screen, 99)));
		}

		else if (mode == MODE_STATUS) {
			defaultCommand = new Command2(Strings.getText(screen, Strings.SAVE_LABEL), new ActionCommand(ActionCommand.SAVE_TOKEN));
			commandLine = new Metrics(new Command2(Strings.getText(screen, Strings.SAVE_LABEL), new ActionCommand(ActionCommand.SAVE_TOKEN)), new Command2(Strings.getText(screen, Strings.BACK_LABEL), new ActionFactory(screen, 5)));
		}

		else if (mode == MODE_TEMPLATE) {
			defaultCommand = new Command2(Strings.getText(screen, Strings.SAVE_LABEL), new ActionCommand(ActionCommand.SAVE_TOKEN));
			commandLine = new Metrics(new Command2(Strings.getText(screen, Strings.SAVE_LABEL), new ActionCommand(ActionCommand.SAVE_TOKEN)), new Command2(Strings.getText(screen, Strings.BACK_LABEL), new ChatAction(screen, 99)));
		}

		else if (mode == MODE_VERIFY) {
			// The verification-field flag comes from a general setting while billing is active,
			// otherwise from the community setting.
			if (BillingManager.isBillingActive()) {
				showVerification = Settings.getInstance().getBoolean("generalBillingShowVerificationScreen", false);
			} else {
				showVerification = Settings.getInstance().getCommunityBoolean(screen, "billingShowVerificationScreen", false);
			}

			// Screen -1 has no community strings, so the default texts are used. The same check
			// appears again for the billing title.
			if (screen == -1) {
				cancelLabel = Strings.getDefaultText(Strings.DEFAULT_CANCEL_LABEL);
				title = Strings.getDefaultText(Strings.DEFAULT_OK_LABEL);
			} else {
				cancelLabel = Strings.getText(screen, Strings.CANCEL_LABEL);
				title = Strings.getText(screen, Strings.OK_LABEL);
			}

			commandLine = new Metrics(new Command2(title, new ActionCommand("OK")), new Command2(cancelLabel, new ActionCommand("CANCEL")));
			titleLabel = new WrappedTextView(screen);
			titleLabel.setFont(ScreenSize.menuSmallFont);
			titleLabel.applyStyle();
			titleLabel.setText(text);
		} else if (mode == MODE_JOIN_ROOM) {

			// When params is present, isAliasEditable must be present too; otherwise unboxing the
			// missing Boolean throws.
			if (params != null) {
				roomKey = (String) params.get("roomKey");
				aliasEditable = ((Boolean) params.get("isAliasEditable")).booleanValue();
			}

			commandLine = new Metrics(new Command2(Strings.getText(screen, Strings.JOIN_LABEL), new ActionCommand("JOIN")), new Command2(Strings.getText(screen, Strings.BACK_LABEL), new ActionCommand("BACK")));
		} else if (mode == MODE_EDIT_ALIAS) {
			commandLine = new Metrics(new Command2(Strings.getText(screen, Strings.OK_LABEL), new ActionCommand("OK")), new Command2(Strings.getText(screen, Strings.BACK_LABEL), new ChatAction(screen, 99)));
		} else if (mode == MODE_CONTACT_RENAME) {
			commandLine = new Metrics(new Command2(Strings.getText(screen, Strings.RENAME_LABEL), new ActionCommand("RENAME")), new Command2(Strings.getText(screen, Strings.BACK_LABEL), new ChatAction(screen, 99)));
		} else if (mode == MODE_INVITE) {
			commandLine = new Metrics(new Command2(Strings.getText(screen, Strings.SEND_LABEL), new ActionCommand("SEND")), new Command2(Strings.getText(screen, Strings.BACK_LABEL), new ChatAction(screen, 99)));
		}

		// Handled outside the else-if chain because MODE_ADD_USER is not one of its branches. This
		// replaces any commandLine set above.
		if (mode == MODE_ADD_USER) {
			commandLine = new Metrics(new Command2(Strings.getText(screen, Strings.ADD_LABEL), new MenuCommand(21, screen)), new Command2(Strings.getText(screen, Strings.BACK_LABEL), new ChatAction(screen, 99)));
			firstNameField = new InputField(screen, 262144, Settings.getInstance().getCommunityInt(screen, "usernameCapacity", 64), text, Strings.getText(screen, Strings.NICKNAME_LABEL), "", 0);
		}

		if (mode == MODE_PROFILE) {
			Boolean firstTime = null;

			if (params != null) {

				firstTime = (Boolean) params.get("firstTimeLogin");

				// Only an explicit TRUE marks a first login. A missing key or FALSE keeps the
				// normal Save and Back keys.
				if (firstTime != null && firstTime.booleanValue()) {
					firstTimeLogin = true;
				}
			}

			if (firstTimeLogin) {
				// On first login the right soft key is null, so there is no way back from the
				// profile until it is saved.
				commandLine = new Metrics(new Command2(Strings.getText(screen, Strings.FIRST_LOGIN_SAVE_LABEL), new ActionCommand(ActionCommand.SAVE_TOKEN)), null);
			} else {
				commandLine = new Metrics(new Command2(Strings.getText(screen, Strings.SAVE_LABEL), new ActionCommand(ActionCommand.SAVE_TOKEN)), new Command2(Strings.getText(screen, Strings.BACK_LABEL), new ActionCommand("BACK", this)));
			}

			titleLabel = new WrappedTextView(screen);
			titleLabel.setFont(ScreenSize.menuSmallFont);
			titleLabel.applyStyle();
			titleLabel.setText(text);
			titleLabel.setFocusable(true);

			if (params == null) {
				firstNameField = new InputField(screen, 262144, Settings.getInstance().getCommunityInt(screen, "usernameCapacity", 64), "", Strings.getText(screen, Strings.FIRST_NAME_LABEL), "",
						0);

				lastNameField = new InputField(screen, 262144, Settings.getInstance().getCommunityInt(screen, "usernameCapacity", 64), "", Strings.getText(screen, Strings.LAST_NAME_LABEL), "",
						0);
			} else {

				// Profile data arrives as a Vector where index 4 is the first name and index 5 the
				// last name. Null entries become empty strings so the fields start blank.
				Vector props = (Vector) params.get("properties");
				displayName = (String) params.get("displayName");

				String first = (String) props.elementAt(4);
				String last = (String) props.elementAt(5);

				if (first == null) {
					first = "";
				}

				if (last == null) {
					last = "";
				}

				int size = Settings.getInstance().getCommunityInt(screen, "usernameCapacity", 64);
				firstNameField = new InputField(screen, 262144, size, first, Strings.getText(screen, Strings.FIRST_NAME_LABEL), "", 0);

				lastNameField = new InputField(screen, 262144, Settings.getInstance().getCommunityInt(screen, "usernameCapacity", 64), last, Strings.getText(screen, Strings.LAST_NAME_LABEL), "",
						0);
			}
		}

		setupTitle();

		// The title is chosen per mode. For add and new contact it depends on whether the
		// modeAddMenu setting is on.
		if (mode == EditScreen.MODE_ADD_CONTACT || mode == MODE_NEW_CONTACT) {

			if (Settings.getInstance().getCommunityBoolean(screen, "modeAddMenu", false)) {

				if (mode == MODE_NEW_CONTACT) {
					title = Strings.getText(screen, Strings.NEW_CONTACT_MENU_TITLE);
				} else {
					title = Strings.getText(screen, Strings.ADD_CONTACT_MENU_TITLE);
				}

			} else {
				title = Strings.getText(screen, Strings.ADD_CONTACT_TITLE);
			}

		} else if (mode == MODE_ADD_USER) {
			title = Strings.getText(screen, Strings.ADD_USER_TITLE);
		} else if (mode == MODE_SEND_MESSAGE) {
			title = Strings.getText(screen, Strings.SEND_MESSAGE_TITLE);
		} else if (mode == MODE_STATUS) {
			title = Strings.getText(screen, Strings.STATUS_TITLE);
		} else if (mode == MODE_TEMPLATE) {
			title = Strings.getText(screen, Strings.TEMPLATE_TITLE);
		} else if (mode == MODE_VERIFY) {
			if (screen == -1 || Settings.getInstance().getCommunityBoolean(screen, "isGeneralBillingTitle", true)) {
				title = Strings.getDefaultText(Strings.DEFAULT_BILLING_TITLE);
			} else {
				title = Strings.getText(screen, Strings.BILLING_TITLE);
			}
		} else if (mode == MODE_JOIN_ROOM) {
			title = Strings.getText(screen, Strings.JOIN_ROOM_TITLE);
		} else if (mode == MODE_CONTACT_RENAME) {
			title = Strings.getText(screen, Strings.RENAME_TITLE);
		} else if (mode == MODE_PROFILE) {
			title = Strings.getText(screen, Strings.PROFILE_TITLE);
		} else if (mode == MODE_INVITE) {
			title = Strings.getText(screen, Strings.SEND_MESSAGE_TITLE);
		} else if (mode == MODE_EDIT_ALIAS) {
			title = Strings.getText(screen, Strings.ALIAS_TITLE);
		} else if (mode == MODE_MULTI_EDIT) {
			title = Strings.getText(screen, Strings.MULTI_EDIT_TITLE);
			// The contact is looked up by the passed text. If found, its item appears in the title
			// row and its chat id becomes the send target; if not, the picker is dropped and the
			// raw text is used as the target.
			contactPicker = new ContactItem(screen, 4);
			contact = AppRuntime.getInstance().getCommunityData(screen).getContact(text);
			if (contact != null) {
				contactPicker = new ContactItem(screen, 4);
				contactPicker.bindData(contact, false);
				initialText = contact.getChatId();
			} else {
				initialText = text;
				contactPicker = null;
			}
		}

		BaseWidget titleWidget = null;
		// The header icon appears when iconVisible is set or billing is active. The TitleBar is
		// created, and captured in titleWidget, only while billing is inactive.
		titleRow.setChildren(new BaseWidget[] { !iconVisible && !BillingManager.isBillingActive() ? null : new HeaderIcon(screen), contactPicker,
				!BillingManager.isBillingActive() ? (titleWidget = new TitleBar(screen, title)) : null });

		if (titleWidget != null) {
			// Layout mode 1 on screen -1 uses the master title insets. Every other case uses the
			// regular title insets, always plus the right inset.
			if (ScreenSize.layoutMode == 1 && screen == -1) {
				titleWidget.setPadding(ScreenSize.masterTitleLeft, 0, ScreenSize.masterTitleRight + ScreenSize.rightInset, ScreenSize.masterTitleBottom);
			} else {
				titleWidget.setPadding(ScreenSize.titleLeft, ScreenSize.titleTop, ScreenSize.titleRight + ScreenSize.rightInset, ScreenSize.titleBottom);
			}
		}

		// label, type, maxSize and defaultValue feed the main InputField built further down.
		String label = "";
		int type = 0;
		int maxSize = 0;
		String defaultValue = "";

		if (mode == MODE_STATUS || mode == MODE_TEMPLATE) {
			label = "";
		} else if (mode == MODE_VERIFY) {
			label = "";
		} else if (mode == MODE_JOIN_ROOM) {
			if (aliasEditable) {
				label = Strings.getText(screen, Strings.ALIAS_LABEL) + ":";
			} else {
				label = Strings.getText(screen, Strings.ALIAS_FIXED_LABEL) + ":";
				statusLabel = new WrappedTextView(screen);
				statusLabel.setFont(ScreenSize.setFont);
				statusLabel.applyStyle();
				statusLabel.setPadding(0, 4, 0, 4);
				statusLabel.setText(label);
			}
		} else if (mode == MODE_CONTACT_RENAME) {
			Contact2 contact = (Contact2) params.get("contact");
			String username = contact.getAddress();
			label = Strings.getText(screen, Strings.RENAME_PROMPT) + " " + username + ":";
		} else if (mode == MODE_ADD_USER) {
			label = Strings.getText(screen, Strings.USER_LABEL) + ":";
		} else if (mode == MODE_PROFILE) {
			label = Strings.getText(screen, Strings.DISPLAY_NAME_LABEL);
		} else if (mode == MODE_INVITE) {
			label = Strings.format(screen, Strings.INVITE_PROMPT, contact.getDisplayName());
		} else if (mode == MODE_EDIT_ALIAS) {
			label = Strings.getText(screen, Strings.ALIAS_PROMPT);
		} else {
			label = Strings.getText(screen, Strings.USERNAME_LABEL) + ":";
			type = 262144;
		}

		if (mode == MODE_PROFILE) {
			maxSize = Settings.getInstance().getCommunityInt(screen, "displayNameCapacity", 64);
			defaultValue = "";
		} else if (mode == MODE_VERIFY) {
			// A verification entry is capped at 4 characters and starts empty.
			maxSize = 4;
			defaultValue = "";
		} else {
			if (mode == MODE_TEMPLATE) {
				maxSize = Settings.getInstance().getCommunityInt(screen, "maxCharactersPerUserTemplate", 90);
			} else if (mode == MODE_JOIN_ROOM) {
				// The incoming text is replaced by the stored nickname. If the alias cannot be
				// edited, the nickname is shown as fixed text in titleLabel instead of a field.
				text = AppRuntime.getInstance().getCommunityData(screen).getNickname();

				if (!aliasEditable) {
					titleLabel = new WrappedTextView(screen);
					titleLabel.setFont(ScreenSize.setFont);
					titleLabel.applyStyle();
					titleLabel.setText(text);
				}

				maxSize = Settings.getInstance().getCommunityInt(screen, "usernameCapacity", 64);
			} else if (mode == MODE_STATUS) {
				maxSize = Settings.getInstance().getCommunityInt(screen, "statusTextCapacity", 64);
			} else if (mode == MODE_CONTACT_RENAME) {
				maxSize = Settings.getInstance().getCommunityInt(screen, "displayNameCapacity", 64);
			} else {
				maxSize = Settings.getInstance().getCommunityInt(screen, "usernameCapacity", 64);
			}

			// Null text is turned into "" so the field and the caret code always get a string.
			if (text == null) {
				text = "";
			}

			defaultValue = text;
		}

		// The main field is built per mode. In multi-edit it stays null and a MultiLineTextField
		// with a configured line count (default 2) is used instead. For verify with
		// showVerification set, the final else builds a 4-character field.
		if (mode == MODE_ADD_USER) {
			mainField = new InputField(screen, 524288, maxSize, defaultValue, label, "", Capabilities.userInputMode);
		} else if (mode == MODE_NEW_CONTACT) {
			mainField = new InputField(screen, 0, Settings.getInstance().getCommunityInt(screen, "usernameCapacity", 64), defaultValue, label, "@", Capabilities.addressInputMode);
		} else if (mode == MODE_PROFILE) {
			if (params == null) {
				mainField = new InputField(screen, type, maxSize, "", label, Strings.getText(screen, Strings.DISPLAY_NAME_LABEL), Capabilities.addressInputMode);
			} else {
				mainField = new InputField(screen, type, maxSize, displayName, label, Strings.getText(screen, Strings.DISPLAY_NAME_LABEL), Capabilities.addressInputMode);
			}
		} else if (mode == MODE_INVITE) {
			mainField = new InputField(screen, 0, maxSize, "", label, "", 0, true);
		} else if (mode == MODE_MULTI_EDIT) {

			int lineCount = Settings.getInstance().getInt("multieditorLines", 2);
			multiEditor = new MultiLineTextField("", screen, Settings.getInstance().getCommunityInt(screen, "maxCharactersPerOutgoingMessage", 200), lineCount);
		} else if (mode == MODE_EDIT_ALIAS) {
			mainField = new InputField(screen, type, maxSize, "", label, "", 0);
		} else if (mode == MODE_VERIFY && !showVerification) {
			mainField = null;
		} else if (mode == MODE_CONTACT_RENAME) {

			contact = (Contact2) params.get("contact");
			mainField = new InputField(screen, type, maxSize, contact.getDisplayName(), label, "", 0);
		} else if (mode == MODE_JOIN_ROOM) {
			if (aliasEditable) {
				mainField = new InputField(screen, type, maxSize, defaultValue, label, "", 0);
			} else {
				mainField = null;
			}
		} else {
			mainField = new InputField(screen, type, maxSize, defaultValue, label, "", 0);
		}

		// mainField can be null here, in multi-edit, verify without verification and join room
		// with a fixed alias.
		if (mainField != null) {
			mainField.setTextIndent(10);
		}

		boolean addDisplayNameField = false;

		// While billing is active neither the domain selector nor the extra nickname field can
		// appear, because domains stays null and the flag stays false.
		if (!BillingManager.isBillingActive()) {
			addDisplayNameField = Settings.getInstance().getCommunityBoolean(screen, "supportedAddContactNewNick", false);
			domains = AppRuntime.getInstance().getCommunityState(screen).getDomains();
		} else {
			domains = null;
		}

		// The modes excluded here only ever show their own text widgets. The remaining modes may
		// get the domain selector and nickname field.
		if (mode != MODE_JOIN_ROOM && mode != MODE_VERIFY && mode != MODE_TEMPLATE && mode != MODE_STATUS && mode != MODE_CONTACT_RENAME && mode != MODE_EDIT_ALIAS) {

			// The domain selector starts at index 0. Changing it fires DOMAIN_CHANGED, which
			// onAction uses to relabel mainField.
			if (domains != null && mode != MODE_PROFILE && mode != MODE_MULTI_EDIT) {

				int selectType = Settings.getInstance().getInt("SignInDomainSelectionType", 0);
				domainSelector = new ChoiceItem(screen, new ActionCommand("DOMAIN_CHANGED"), selectType, domains, 0, "", false);

				domainSelector.setPadding(0, -4, 0, 0);
				domainLabel = new WrappedTextView(screen);
				domainLabel.setFont(ScreenSize.setFont);
				domainLabel.applyStyle();
				domainLabel.setTextColor(ScreenSize.getColor(screen, 1));
				domainLabel.setPadding(0, 4, 4, 4);
				String label2 = Strings.getText(screen, Strings.DOMAIN_LABEL);
				domainLabel.setText(label2);

				// Add user with the nickname option shows only the address and nickname fields,
				// with no domain row, even when domains exist.
				if ((mode == EditScreen.MODE_ADD_CONTACT || mode == MODE_NEW_CONTACT || mode == MODE_ADD_USER) && addDisplayNameField) {
					if (mode == MODE_ADD_USER) {
						headerRight.setChildren(new BaseWidget[] { mainField, firstNameField });
					} else {
						headerRight.setChildren(new BaseWidget[] { domainLabel, domainSelector, mainField, firstNameField });
					}
				} else if (mode != MODE_ADD_USER) {
					headerRight.setChildren(new BaseWidget[] { domainLabel, domainSelector, mainField });
				} else {
					headerRight.setChildren(new BaseWidget[] { mainField });
				}
			} else if ((mode == EditScreen.MODE_ADD_CONTACT || mode == MODE_ADD_USER) && addDisplayNameField) {
				headerRight.setChildren(new BaseWidget[] { mainField, firstNameField });
			} else {

				if (mode == MODE_NEW_CONTACT) {
					headerRight.setChildren(new BaseWidget[] { mainField, firstNameField, lastNameField, titleLabel });
				} else if (mode == MODE_PROFILE) {
					headerRight.setChildren(new BaseWidget[] { titleLabel, mainField, firstNameField, lastNameField });
					// Focus starts on the display-name field, not on the title text above it.
					headerRight.setFocusIndex(headerRight.indexOf(mainField));
				} else if (mode == MODE_MULTI_EDIT) {
					// Multi-edit places its editor in the footer bar rather than in headerRight.
					footerBar.setChildren(new BaseWidget[] { multiEditor });
				} else {
					headerRight.setChildren(new BaseWidget[] { mainField });
				}
			}
		} else {
			if (mode == MODE_VERIFY) {
				headerRight.setChildren(new BaseWidget[] { titleLabel, mainField });
			} else if (mode == MODE_JOIN_ROOM && !aliasEditable) {
				headerRight.setChildren(new BaseWidget[] { statusLabel, titleLabel });
			} else {
				headerRight.setChildren(new BaseWidget[] { mainField });
			}
		}

		// headerRight becomes the screen content for every mode, including multi-edit, where it
		// was not filled above.
		headerRight.setStyle(new ListStyle(screen, 3));
		setWidget(headerRight);

		rootPanel.invalidate();
	}

	/**
	 * Routes a command string. OK_TOKEN and DOMAIN_CHANGED are handled for every mode before the
	 * per-mode branches.
	 */
	public final void onAction(Object command) {

		if (command.equals(ActionCommand.OK_TOKEN)) {

			// The command goes to the main field first; firstNameField only gets it when the main
			// field does not handle it.
			if (!LocaleUtil.handleFieldCommand(mainField)) {
				LocaleUtil.handleFieldCommand(firstNameField);
			}

			return;
		}

		if (command.equals("DOMAIN_CHANGED")) {

			// Selecting the last domain relabels the field as a full address, and any other entry
			// as a username. This matches getSelectedDomain, which adds no suffix for the last
			// entry.
			if (domainSelector.getSelectedIndex() == (domains.length - 1)) {
				mainField.setLabel(Strings.getText(screenId, Strings.FULL_ADDRESS_LABEL) + ":");
				mainField.invalidate();
				headerRight.invalidate();

			} else {
				mainField.setLabel(Strings.getText(screenId, Strings.USERNAME_LABEL) + ":");
				mainField.invalidate();
				headerRight.invalidate();

			}

			return;
		}

		String text = "";

		// Every command other than CANCEL in these modes first checks the typed text plus the
		// domain suffix. An invalid address posts an error alert and stops.
		if (mode == EditScreen.MODE_ADD_CONTACT || mode == MODE_ADD_USER || mode == MODE_NEW_CONTACT || mode == EditScreen.MODE_SEND_MESSAGE) {

			if (!command.equals("CANCEL")) {
				if (!AppRuntime.getInstance().getCommunityState(screenId).isValidAddress(mainField.getText() + getSelectedDomain())) {
					int errorCode = AppRuntime.getInstance().getCommunityData(screenId).getErrorCountFor(-1);
					Hashtable params = new Hashtable();
					params.put("title", Strings.getText(screenId, Strings.ERROR_TITLE));
					String msgText = Strings.getText(screenId, Strings.INVALID_ADDRESS_TEXT);

					// The error count is shown only above 99. For example, 150 yields the message
					// followed by "(code: 150)"; 99 or less adds nothing.
					if (errorCode > 99) {
						msgText = msgText + "\n(code: " + errorCode + ")";
					}

					params.put("text", msgText);

					params.put("cmdLine", new Metrics(new Command2(Strings.getText(screenId, Strings.OK_LABEL), new ChatAction(screenId, 98)), null));

					Dialogs.getInstance().postAlertDefault(screenId, 16, params);

					return;
				}
			}
		}

		// ADD builds a Contact2. The domain suffix is added only for add and new contact and only
		// when the text is non-empty; add user keeps the raw text. The nickname is set only if the
		// field exists and is non-empty.
		if (mode == EditScreen.MODE_ADD_CONTACT || mode == MODE_ADD_USER || mode == MODE_NEW_CONTACT) {
			if (command.equals("ADD")) {
				Contact2 contact = new Contact2();
				text = mainField.getText();

				if (!"".equals(text) && (mode == EditScreen.MODE_ADD_CONTACT || mode == MODE_NEW_CONTACT)) {
					text = text + getSelectedDomain();
				}

				contact.setAddress(text);

				if (firstNameField != null && !"".equals(firstNameField.getText())) {
					contact.setNickname(firstNameField.getText());
				}

				if (mode == EditScreen.MODE_ADD_CONTACT || mode == MODE_NEW_CONTACT) {
					Action.runAction(new ChatAction(screenId, 17, contact));
				} else if (mode == MODE_ADD_USER) {
					Action.runAction(new ChatAction(screenId, 28, contact));
				}

			} else if (command.equals("CANCEL")) {
				Hashtable params = new Hashtable();
				params.put("messageText", Strings.getText(screenId, Strings.CANCEL_PROGRESS_TEXT));
				params.put("progressMode", new Integer(0));
				params.put("commandLine", new Metrics(null, null));

				AppRuntime.getInstance().pushScreenWithParams(screenId, 4, params);
				AppRuntime.getInstance().reset();

				if (!AppRuntime.getInstance().getCommunityData(screenId).checkContactState(AppRuntime.getInstance().getCommunityState(screenId).getAccountId(), true)) {
					AppController.getInstance().restoreMainScreen();

					return;
				}

			}

		} else if (mode == EditScreen.MODE_SEND_MESSAGE) {
			// SEND uses the suffixed address for the invalid-address check, the duplicate check
			// and the contact it adds. Each failure shows its own alert and returns without
			// adding.
			if (command.equals("SEND")) {
				text = mainField.getText() + getSelectedDomain();

				// The contact is built from the suffixed address before the checks. The duplicate
				// check below uses the same suffixed address.
				contact = ContactManager.getInstance().createContact(text, screenId);

				if (LocaleUtil.isInvalidAddress(text)) {
					Hashtable params = new Hashtable();
					params.put("title", Strings.getText(screenId, Strings.ERROR_TITLE));
					params.put("text", Strings.getText(screenId, Strings.INVALID_CONTACT_TEXT));
					params.put("cmdLine", new Metrics(new Command2(Strings.getText(screenId, Strings.OK_LABEL), new ChatAction(screenId, 98)), null));
					Dialogs.getInstance().postAlertDefault(screenId, 16, params);

					return;
				}

				if (AppRuntime.getInstance().getCommunityData(screenId).containsContactKey(text)) {
					Hashtable params = new Hashtable();
					params.put("title", Strings.getText(screenId, Strings.ERROR_TITLE));
					params.put("text", Strings.getText(screenId, Strings.CONTACT_EXISTS_TEXT));
					params.put("cmdLine", new Metrics(new Command2(Strings.getText(screenId, Strings.OK_LABEL), new ChatAction(screenId, 98)), null));
					Dialogs.getInstance().postAlertDefault(screenId, 16, params);

					return;
				}

				ContactManager.getInstance().addContact(contact, screenId);

			}

		} else if (mode == MODE_MULTI_EDIT) {

			// The edited text goes to the target chosen in the constructor, then action 99 is run.
			if (command.equals("SEND")) {

				String alteredText = multiEditor.getText();

				LocaleUtil.sendMessage(initialText, alteredText);

				Action.runAction(new ChatAction(screenId, 99));
			}

		} else if (mode == MODE_STATUS) {

			// The own contact is renamed to the entered text, then screen 5 is set and shown if it
			// is current.
			if (command.equals(ActionCommand.SAVE_TOKEN)) {
				String status = mainField.getText();

				AppRuntime.getInstance().getCommunityData(screenId).renameContact(AppRuntime.getInstance().getCommunityData(screenId).getOwnContact().getId(), status);
				AppRuntime.getInstance().setScreen(screenId, 5);
				AppRuntime.getInstance().showIfCurrent(screenId, 0);

			}

		} else if (mode == MODE_TEMPLATE) {

			if (command.equals(ActionCommand.SAVE_TOKEN)) {
				String template = mainField.getText();
				// An empty template is replaced with the default template text before it is stored
				// in the targetId slot.
				if (template.equals("")) {
					template = Strings.getDefaultText(Strings.DEFAULT_TEMPLATE_TEXT);
				}

				AppRuntime.getInstance().getCommunityState(screenId).setTemplate(targetId, template);

				CommunityController model = AppRuntime.getInstance().getCommunityState(screenId);

				// A save failure shows an error and keeps the screen; a load failure is ignored.
				// The model is read back from storage right after saving.
				try {

					RmsManager.save(model);
				} catch (Exception e) {
					Hashtable params = new Hashtable();
					params.put("title", Strings.getText(screenId, Strings.ERROR_TITLE));
					params.put("text", Strings.getText(screenId, Strings.DEFAULT_ERROR_MESSAGE));
					params.put("cmdLine", new Metrics(new Command2(Strings.getText(screenId, Strings.OK_LABEL), new ChatAction(screenId, 98)), null));
					Dialogs.getInstance().postAlertDefault(screenId, 16, params);
					return;
				}

				model = AppRuntime.getInstance().getCommunityState(screenId);

				try {
					RmsManager.load(model);
				} catch (Exception e) {

				}

				AppRuntime.getInstance().restoreScreen(screenId);
				AppRuntime.getInstance().reset();
			}

		} else if (mode == MODE_VERIFY) {
			// Both values are read from the params field before the local Vector of the same name
			// hides it. The billing request is ordered as message id, selected option, then the
			// code or "" when no field is shown.
			if (command.equals("OK")) {
				ChatMessage message = (ChatMessage) params.get("message");
				String closing = (String) params.get("selectedOption");

				Vector params = new Vector();
				params.addElement(message.getMessageId());
				params.addElement(closing);

				if (showVerification) {
					params.addElement(mainField.getText());
				} else {
					params.addElement("");
				}

				BillingManager.getInstance(screenId).sendContacts(params);

			} else if (command.equals("CANCEL")) {

				if (screenId == -1) {
					BillingManager.getInstance(screenId).finishBilling(false);
				} else {
					BillingManager.getInstance(screenId).finishBilling(false);
				}
			}

		} else if (mode == MODE_CONTACT_RENAME) {

			// The new name must be non-empty. On failure the title and text are written into the
			// screen's own params map, which still holds the contact, and that map is passed to
			// the alert.
			if (command.equals("RENAME")) {

				Contact2 contact = (Contact2) params.get("contact");
				String username = contact.getAddress();
				String group = "";

				if ((group = mainField.getText()) == null || group.equals("")) {
					params.put("title", Strings.getText(screenId, Strings.ERROR_TITLE));
					params.put("text", Strings.getText(screenId, Strings.EMPTY_NAME_TEXT));
					Dialogs.getInstance().postAlert(screenId, 16, true, params);
					return;
				}

				// The contact is keyed by address, and the entered name is stored with
				// setContactGroup. Screen 5 is then pushed.
				AppRuntime.getInstance().getCommunityData(screenId).setContactGroup(username, group);
				AppRuntime.getInstance().pushScreenWithParams(screenId, 5, null);
				AppRuntime.getInstance().reset();
			}
		} else if (mode == MODE_JOIN_ROOM) {
			if (command.equals("JOIN")) {
				String roomName = null;

				// An editable alias is saved as the nickname before joining. A fixed alias is read
				// back from titleLabel.
				if (mainField != null) {
					roomName = mainField.getText();
					AppRuntime.getInstance().getCommunityData(screenId).saveNickname(roomName);
				} else {
					roomName = titleLabel.getText();
				}

				ContactManager.getInstance().joinRoom(screenId, roomKey, roomName);
			} else if (command.equals("BACK")) {

				// returnScreen is cleared before it is opened, so a second BACK falls through to
				// action 99.
				if (returnScreen != null) {
					MainScreen target = returnScreen;
					returnScreen = null;
					AppRuntime.getInstance().openScreen(screenId, target);
					AppRuntime.getInstance().reset();
				} else {

					Action.runAction(new ChatAction(screenId, 99));
				}

			}
		} else if (mode == MODE_PROFILE) {
			if (command.equals(ActionCommand.SAVE_TOKEN)) {
				Hashtable propMap = new Hashtable();
				String displayDiff = null;

				// Saving sends first name, last name and the own contact key, together with the
				// display name.
				if ((displayDiff = mainField.getText()) != null) {
					propMap.put("first name", firstNameField.getText());
					propMap.put("last name", lastNameField.getText());

					propMap.put("key", AppRuntime.getInstance().getCommunityData(screenId).getOwnContact().getKey());

					AppRuntime.getInstance().getCommunityData(screenId).updateProfile(propMap, displayDiff);

					// After saving, a profile reached from account, terms or identity screens
					// moves on to screen 5; any other path restores the previous screen.
					if (!(AppRuntime.getInstance().getPreviousScreen(screenId) instanceof AccountScreen) && !(AppRuntime.getInstance().getPreviousScreen(screenId) instanceof TermsScreen)
							&& !(AppRuntime.getInstance().getPreviousScreen(screenId) instanceof IdentityScreen)) {

						AppRuntime.getInstance().restoreScreen(screenId);
					} else {

						AppRuntime.getInstance().setScreen(screenId, 5);
					}

					AppRuntime.getInstance().showIfCurrent(screenId, 0);
				}

			} else if (command.equals("BACK")) {

				// BACK from account or terms screens runs ActionFactory 5; every other origin runs
				// action 99.
				if ((AppRuntime.getInstance().getPreviousScreen(screenId) instanceof AccountScreen) || (AppRuntime.getInstance().getPreviousScreen(screenId) instanceof TermsScreen)) {

					Action.runAction(new ActionFactory(screenId, 5));
				} else {
					Action.runAction(new ChatAction(screenId, 99));
				}
			}
		} else if (mode == MODE_INVITE) {

			if (command.equals("SEND")) {
				// The invitation goes to roomKey for the recipient taken from params in the
				// constructor, with the entered text.
				ContactManager.getInstance().invite(screenId, roomKey, contact.getDisplayName(), mainField.getText());
			}

		} else if (mode == MODE_EDIT_ALIAS) {
			if (command.equals("OK")) {
				// The alias is stored under the room key and the recipient's address. The
				// conversation item is hidden and the result listener deactivated before action 5
				// runs.
				AppRuntime.getInstance().getCommunityData(screenId).setAlias(roomKey, contact.getAddress(), mainField.getText());
				ConversationItem.getInstance(screenId).setVisible(false);
				ResultListener.getInstance(screenId).setActive(false);
				Action.runAction(new ActionFactory(screenId, 5));
			}
		}
	}

	/**
	 * The mode parameter is the transition kind and hides the field; this.mode is the screen's own
	 * mode. Dialogs are claimed for every mode except send message and join room.
	 */
	public final void onEnter(Screen last, boolean forward, int mode) {

		if (this.mode == MODE_JOIN_ROOM) {
			// remember where BACK leads, unless returning from another edit screen
			if (!(AppRuntime.getInstance().getPreviousScreen(screenId) instanceof EditScreen)) {
				// Returning from another edit screen keeps the earlier returnScreen, so BACK skips
				// past nested edit screens.
				returnScreen = (MainScreen) AppRuntime.getInstance().getPreviousScreen(screenId);
			}

		}

		if (this.mode != MODE_SEND_MESSAGE && this.mode != MODE_JOIN_ROOM) {
			Dialogs.getInstance().tryClaim(screenId);
		}

		if (this.mode != MODE_MULTI_EDIT && this.mode != MODE_VERIFY && this.mode != MODE_TEMPLATE && this.mode != MODE_STATUS && mainField != null) {
			// The caret goes one position before the end; for "abc" that is position 2.
			mainField.setCaretPosition(mainField.getText().length() - 1);
		}

		// The alert is hidden only while billing is inactive and outside join room, and only for a
		// forward add-contact entry with transition 0, transition 2 while not suspended, or
		// transition 3.
		if (((((this.mode == EditScreen.MODE_ADD_CONTACT) || (this.mode == MODE_JOIN_ROOM)) && forward && mode == 0) || ((mode == 2) && (!AppController.getInstance().isSuspended())) || (mode == 3))
				&& !BillingManager.isBillingActive() && !BillingManager.isBillingActive() && (this.mode != MODE_JOIN_ROOM)) {
			Dialogs.getInstance().hideAlert(screenId);
		}

		super.onEnter(last, forward, mode);
	}

	/**
	 * Returns the suffix for mainField. For example, with three domains, index 0 or 1 returns that
	 * entry and index 2 returns "". Text that already contains "@", or a null domain list, always
	 * yields "".
	 */
	private String getSelectedDomain() {

		String domain = "";

		if ((mainField.getText().indexOf("@") == -1) && (domains != null)) {
			// the last entry of the domain list adds no suffix
			if (domainSelector.getSelectedIndex() != domains.length - 1) {

				domain = domains[domainSelector.getSelectedIndex()];
			}
		}

		return domain;
	}

	public final int getMode() {
		return mode;
	}

	/**
	 * Leaving a profile screen forward commits the profile and turns off alerts for the screen.
	 * Backward exits skip both.
	 */
	public final void onExit(Screen next, boolean isForward) {

		if (isForward) {
			if (mode == MODE_PROFILE) {
				AppRuntime.getInstance().getCommunityState(screenId).commitProfile();
				Dialogs.getInstance().setAlertsEnabled(screenId, false);
			}
		}

		super.onExit(next, isForward);
	}

	/**
	 * Keeps the left soft key in step with focus; the result of the superclass check is returned
	 * unchanged.
	 */
	public final boolean canSelect(int key) {

		boolean ret = super.canSelect(key);

		if (mode == MODE_TEMPLATE || mode == MODE_STATUS) {
			// For template and status, an active field on landscape QWERTY gets a fresh menu
			// command 31 on the left key; otherwise the Save command returns.
			if (((mainField != null && mainField.isActive()) || (firstNameField != null && firstNameField.isActive())) && Capabilities.isQwertyLandscape()) {
				iconCommand = new Command2(Strings.getText(screenId, Strings.COMMAND_MENU_LABEL), new MenuCommand(31, screenId));
				((MenuCommand) iconCommand.getAction()).setOnline(true);
				commandLine.setLeftCommand(iconCommand);
			} else {
				commandLine.setLeftCommand(defaultCommand);
			}
		} else if ((mode == EditScreen.MODE_ADD_CONTACT || mode == MODE_NEW_CONTACT || mode == MODE_ADD_USER) && Capabilities.isQwertyLandscape()) {
			((MenuCommand) commandLine.getLeftCommand().getAction()).setOnline(mainField.isActive());

		} else if (mode == EditScreen.MODE_SEND_MESSAGE && Capabilities.isQwertyLandscape()) {
			// Send message shows the menu while the address field is active and SEND otherwise.
			commandLine.setLeftCommand(mainField.isActive() ? iconCommand : defaultCommand);
		}

		return ret;
	}
}
