/*
 * One form screen handles thirteen text-entry tasks, chosen by the MODE_ constant passed to the
 * constructor. These include adding contacts, editing a username, status, template or profile,
 * sending or composing messages, billing verification, joining a room and renaming a contact or
 * recipient. The constructor builds the soft-key bar, title bar and input widgets for that mode,
 * reading limits and flags from ConfigManager and optional values from the arguments table.
 * Commands such as "SEND" or "SAVE" reach onCommand. It handles "SYMBOL_OK" and "DOMAIN_CHANGED"
 * first, checks the login name in the contact and send modes, then acts per mode through
 * AppController2, ConversationManager, BillingManager and AlertManager. onEnter and onExit manage
 * the alert slot and the static join-room return screen, while canSelect swaps the left soft key
 * between help and save.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Every mode's widgets are fields of this one class. Fields a mode does not build stay null, so
 * each branch in onCommand and canSelect touches only the widgets its own mode created.
 */
public final class ContactEditForm extends BaseListScreen implements Callback
{
	/**
	 * The shorter constructors delegate to the five-argument form, defaulting the initial text to
	 * "", itemIndex to -1 and arguments to null. A null table suits only modes that do not read it
	 * unconditionally.
	 */
	public ContactEditForm(int accountIndex, int mode)
	{
		this(accountIndex, mode, "", -1, null);
	}

	public ContactEditForm(int accountIndex, int mode, String initialValue)
	{
		this(accountIndex, mode, initialValue, -1, null);
	}

	public ContactEditForm(int accountIndex, int mode, String initialValue, int itemIndex)
	{
		this(accountIndex, mode, initialValue, itemIndex, null);
	}

	/**
	 * Builds the screen in fixed phases: soft keys and extra fields, refresh(), title and top
	 * area, the main field's label, limit and widget, the domain lookup, then the body layout.
	 * Later phases read fields set by earlier ones (aliasEditable, showVerification, contact,
	 * titleLabel, firstNameField), so the order must be kept.
	 */
	public ContactEditForm(int accountIndex, int mode, String initialValue, int itemIndex, Hashtable arguments)
	{
		super(accountIndex, null);
		
		this.arguments = arguments;
		this.itemIndex = itemIndex;
		this.mode = mode;
		
		// add the soft keys.
		
		Vector properties = null;
		String displayName = "";
		
		// Both recipient modes need a non-null arguments table holding "ID" and "RECIPIENT".
		// contact is later read for its display name and name without a null check.
		if (mode == MODE_SEND_TO_RECIPIENT || mode == MODE_EDIT_MESSAGE_RECIPIENT)
		{
			itemId = ((String) arguments.get("ID"));
			this.contact = (Contact2) arguments.get("RECIPIENT");
		}
		
		// The help entry (menu 32) exists only with a QWERTY keyboard. canSelect matches this by
		// offering helpCommand in send-message mode only under the same check.
		if (InputConfig.isQwertyEnabled())
		{
			helpCommand = new MenuEntry(Strings.get(accountIndex, Strings.HELP_LABEL), new ContactMenu(32, accountIndex));
			((ContactMenu) helpCommand.getScreen()).setEnabled(true);
		}

		// Both add modes build firstNameField here with the username capacity, which is 64 when
		// unset. It is shown only when new nicknames are supported or, for address mode, in the
		// no-domain layout.
		if (mode == MODE_ADD_CONTACT || mode == MODE_ADD_CONTACT_FROM_ADDRESS) 
		{
			panel = new SoftkeyBar(new MenuEntry(Strings.get(accountIndex, Strings.ADD_LABEL),  new ContactMenu(22, accountIndex)),
									  new MenuEntry(Strings.get(accountIndex, Strings.BACK_LABEL), new ScreenNavigator(accountIndex, 5)));

			firstNameField = new ContactListItem(accountIndex, 262144, (ConfigManager.getInstance().getCommunityInt(accountIndex, "usernameCapacity", 64)), initialValue, Strings.get(accountIndex, Strings.USERNAME_HINT), "", InputConfig.displayMode);
		}

		// Unlike the add modes, BACK runs action 99 instead of navigating to screen 5, and the
		// name field gets 0 as its last argument.
		if (mode == MODE_EDIT_USERNAME) 
		{
			panel = new SoftkeyBar(new MenuEntry(Strings.get(accountIndex, Strings.ADD_LABEL), new ContactMenu(21, accountIndex)),
									  new MenuEntry(Strings.get(accountIndex, Strings.BACK_LABEL), new ActionTask(accountIndex, 99)));
			
			firstNameField = new ContactListItem(accountIndex, 262144, (ConfigManager.getInstance().getCommunityInt(accountIndex, "usernameCapacity", 64)), initialValue, Strings.get(accountIndex, Strings.USERNAME_HINT), "", 0);
		}

		// saveCommand mirrors the left soft key so that canSelect can put it back after showing
		// help in send-message mode.
		if (mode == MODE_SEND_MESSAGE || mode == MODE_COMPOSE_MESSAGE) 
		{
			saveCommand = new MenuEntry(Strings.get(accountIndex, Strings.SEND_SHORT_LABEL), new CommandTask("SEND"));
			panel = new SoftkeyBar(new MenuEntry(Strings.get(accountIndex, Strings.SEND_LABEL), new CommandTask("SEND")),
					  										new MenuEntry(Strings.get(accountIndex, Strings.BACK_LABEL), new ActionTask(accountIndex, 99)));
			
		}

		if (mode == MODE_EDIT_STATUS) 
		{
			saveCommand = new MenuEntry(Strings.get(accountIndex, Strings.SAVE_LABEL), new CommandTask("SAVE"));
			panel = new SoftkeyBar(new MenuEntry(Strings.get(accountIndex, Strings.SAVE_LABEL), new CommandTask("SAVE")),
									  new MenuEntry(Strings.get(accountIndex, Strings.BACK_LABEL), new ScreenNavigator(accountIndex, 5)));
		}

		if (mode == MODE_EDIT_TEMPLATE) 
		{
			saveCommand = new MenuEntry(Strings.get(accountIndex, Strings.SAVE_LABEL), new CommandTask("SAVE"));
			panel = new SoftkeyBar(new MenuEntry(Strings.get(accountIndex, Strings.SAVE_LABEL), new CommandTask("SAVE")),
									  new MenuEntry(Strings.get(accountIndex, Strings.BACK_LABEL), new ActionTask(accountIndex, 99)));
		}

		// While billing is active, the general setting decides whether the code field is shown;
		// otherwise the community setting decides. Both default to false, which leaves mainField
		// null and sends an empty code.
		if (mode == MODE_BILLING_VERIFY) 
		{
			if (BillingManager.isBillingActive()) 
			{
				showVerification = ConfigManager.getInstance().getBoolean("generalBillingShowVerificationScreen", false);
			}
			else 
			{
				showVerification = ConfigManager.getInstance().getCommunityBoolean(accountIndex, "billingShowVerificationScreen", false);
			}
			
			// Index -1 takes the default cancel and OK labels instead of the account's own
			// strings.
			if (accountIndex == -1) 
			{
				cancelLabel = Strings.get(Strings.DEFAULT_CANCEL_LABEL);
			}
			else 
			{
				cancelLabel = Strings.get(accountIndex, Strings.BILLING_CANCEL_LABEL);
			}
			
			String okText = "";
			
			if (accountIndex == -1) 
			{
				okText = Strings.get(Strings.DEFAULT_OK_LABEL);
			}
			else 
			{
				okText = Strings.get(accountIndex, Strings.OK_LABEL);
			}
			
			panel = new SoftkeyBar(new MenuEntry(okText, new CommandTask("OK")), new MenuEntry(cancelLabel, new CommandTask("CANCEL")));
			
			// titleLabel holds the initial value as the prompt placed above the code field in the
			// billing layout.
			titleLabel = new WrappedTextView(accountIndex);
			titleLabel.setFont(UiStyle.menuSmallFont);
			titleLabel.validate();
			titleLabel.setText(initialValue);
		}

		// arguments may be null here, which leaves itemId as "" and the alias not editable. When
		// the table is present, "isAliasEditable" must hold a Boolean, since unboxing a missing
		// value throws.
		if (mode == MODE_JOIN_ROOM) 
		{
			if (arguments != null) 
			{
				itemId = (String) arguments.get("roomKey");
				
				aliasEditable = ((Boolean) arguments.get("isAliasEditable")).booleanValue();
			}
			
			panel = new SoftkeyBar(new MenuEntry(Strings.get(accountIndex, Strings.JOIN_LABEL), new CommandTask("JOIN")), new MenuEntry(Strings.get(accountIndex, Strings.BACK_LABEL), new CommandTask("BACK")));
		}
		
		if (mode == MODE_EDIT_MESSAGE_RECIPIENT)
		{
			panel = new SoftkeyBar(new MenuEntry(Strings.get(accountIndex, Strings.OK_LABEL), 	new CommandTask("OK")),
									  new MenuEntry(Strings.get(accountIndex, Strings.BACK_LABEL), 	new ActionTask(accountIndex, 99)));
		}
		
		if (mode == MODE_RENAME_CONTACT) 
		{
			panel = new SoftkeyBar(new MenuEntry(Strings.get(accountIndex, Strings.RENAME_LABEL), new CommandTask("RENAME")),
									  new MenuEntry(Strings.get(accountIndex, Strings.BACK_LABEL), new ActionTask(accountIndex, 99)));
		}
		
		if (mode == MODE_SEND_TO_RECIPIENT) 
		{
			panel = new SoftkeyBar(new MenuEntry(Strings.get(accountIndex, Strings.SEND_LABEL), new CommandTask("SEND")),
									  new MenuEntry(Strings.get(accountIndex, Strings.BACK_LABEL), new ActionTask(accountIndex, 99)));
		}
		
		// firstTimeLogin becomes true only when arguments hold Boolean.TRUE under
		// "firstTimeLogin". The bar then has a single save entry and a null right entry, so there
		// is no back key.
		if (mode == MODE_EDIT_PROFILE) 
		{
			Boolean myProfile = null;
			
			if ((arguments != null) && 
					(myProfile = (Boolean) arguments.get("firstTimeLogin")) != null && myProfile.booleanValue()) 
			{
				firstTimeLogin = true;
			}

			if (this.firstTimeLogin) 
			{
				panel = new SoftkeyBar(new MenuEntry(Strings.get(accountIndex, Strings.FIRST_TIME_SAVE_LABEL), new CommandTask("SAVE")), null);
			}
			else 
			{
				panel = new SoftkeyBar(new MenuEntry(Strings.get(accountIndex, Strings.SAVE_LABEL), new CommandTask("SAVE")), new MenuEntry(Strings.get(accountIndex, Strings.BACK_LABEL), new CommandTask("BACK", this)));
			}
			
			// titleLabel is focused at creation. The profile layout later moves focus to mainField
			// by index.
			titleLabel = new WrappedTextView(accountIndex);
			titleLabel.setFont(UiStyle.menuSmallFont);
			titleLabel.validate();
			titleLabel.setText(initialValue);
			titleLabel.setFocused(true);
			
			// without arguments the first name and last name fields start empty,
			// otherwise they are filled from the given profile properties.

			if (arguments == null) 
			{
				firstNameField = new ContactListItem(accountIndex, 262144, (ConfigManager.getInstance().getCommunityInt(accountIndex, "usernameCapacity", 64)), "",
										  Strings.get(accountIndex, Strings.FIRST_NAME_HINT), "", 0);

				lastNameField  = new ContactListItem(accountIndex, 262144, (ConfigManager.getInstance().getCommunityInt(accountIndex, "usernameCapacity", 64)), "",
										  Strings.get(accountIndex, Strings.LAST_NAME_HINT),  "", 0);
			}
			else 
			{
				// The properties vector needs at least six elements: index 4 supplies the first
				// name and index 5 the last name. A null entry becomes "", so that field starts
				// blank.
				properties = (Vector) arguments.get("properties");
				displayName = (String) arguments.get("displayName");
				
				String firstName = (String) properties.elementAt(4);
				
				if (firstName == null)
				{
					firstName = "";
				}

				String lastName = (String) properties.elementAt(5);
				
				if (lastName == null)
				{
					lastName = "";
				}
				
				firstNameField = new ContactListItem(accountIndex, 262144, (ConfigManager.getInstance().getCommunityInt(accountIndex, "usernameCapacity", 64)), 
									firstName, Strings.get(accountIndex, Strings.FIRST_NAME_HINT), "", 0);

				lastNameField  = new ContactListItem(accountIndex, 262144, (ConfigManager.getInstance().getCommunityInt(accountIndex, "usernameCapacity", 64)),
									lastName, Strings.get(accountIndex, Strings.LAST_NAME_HINT), "", 0);
			}
		}
		
		// refresh() runs once the soft-key panel and the extra name fields exist, but before the
		// title, top area and main field are built.
		refresh();
		
		String title = "";

		// pick the title for the top area.

		if (mode == MODE_ADD_CONTACT || mode == MODE_ADD_CONTACT_FROM_ADDRESS) 
		{
			// With "modeAddMenu" on, the two add modes get distinct titles. Otherwise both share
			// the plain add title.
			boolean addMenuEnabled = ConfigManager.getInstance().getCommunityBoolean(accountIndex, "modeAddMenu", false);
				
			if (addMenuEnabled) 
			{
				if (mode == MODE_ADD_CONTACT_FROM_ADDRESS) 
				{
					title = Strings.get(accountIndex, Strings.ADD_CONTACT_FROM_ADDRESS_TITLE);
				}
				else 
				{
					title = Strings.get(accountIndex, Strings.ADD_CONTACT_TITLE);
				}
			}
			else 
			{
				title = Strings.get(accountIndex, Strings.ADD_TITLE);
			}
		}
		else if (mode == MODE_SEND_MESSAGE || mode == MODE_SEND_TO_RECIPIENT) 
		{
			title = Strings.get(accountIndex, Strings.SEND_TITLE);
		}
		else if (mode == MODE_EDIT_STATUS) 
		{
			title = Strings.get(accountIndex, Strings.STATUS_LABEL);
		}
		else if (mode == MODE_EDIT_TEMPLATE) 
		{
			title = Strings.get(accountIndex, Strings.TEMPLATE_LABEL);
		}
		else if (mode == MODE_BILLING_VERIFY) 
		{
			// The community billing title is used only for a real account whose
			// "isGeneralBillingTitle" is explicitly false. Index -1, or the default of true, picks
			// the shared default title.
			if ((accountIndex != -1) && 
					!ConfigManager.getInstance().getCommunityBoolean(accountIndex, "isGeneralBillingTitle", true)) 
			{
				title = Strings.get(accountIndex, Strings.BILLING_TITLE);
			}
			else 
			{
				title = Strings.get(Strings.DEFAULT_BILLING_TITLE);
			}
		}
		else if (mode == MODE_JOIN_ROOM) 
		{
			title = Strings.get(accountIndex, Strings.JOIN_TITLE);
		}
		else if (mode == MODE_RENAME_CONTACT) 
		{
			title = Strings.get(accountIndex, Strings.RENAME_TITLE);
		}
		else if (mode == MODE_EDIT_USERNAME) 
		{
			title = Strings.get(accountIndex, Strings.EDIT_USERNAME_TITLE);
		}
		else if (mode == MODE_EDIT_PROFILE) 
		{
			title = Strings.get(accountIndex, Strings.PROFILE_TITLE);
		}
		else if (mode == MODE_EDIT_MESSAGE_RECIPIENT) 
		{
			title = Strings.get(accountIndex, Strings.RECIPIENT_TITLE);
		}
		else if (mode == MODE_COMPOSE_MESSAGE) 
		{
			title = Strings.get(accountIndex, Strings.COMPOSE_TITLE);

			// initialValue is looked up as a contact. A match shows it in a recipient row and
			// stores its username in the initialValue field for the SEND command. No match keeps
			// the raw text and leaves the row null.
			recipientList = new ChatRow(accountIndex, 4);
			
			contact = AppController2.getInstance().getCommunityData(accountIndex).findContact(initialValue);
			
			if (contact != null) 
			{
				recipientList = new ChatRow(accountIndex, 4);
				recipientList.setMessage(contact, false);
				
				this.initialValue = contact.getUsername();
			}
			else 
			{
				this.initialValue = initialValue;
				recipientList = null;
			}
		}

		HeaderItem header;
		TitleBar2 info;

		// showHeader is inherited. While billing is active the header is always built and the
		// title bar never is, so the chosen title goes unused then.
		if (showHeader || BillingManager.isBillingActive()) 
		{
			header = new HeaderItem(accountIndex);
		}
		else 
		{
			header = null;
		}

		info = null;

		if (!BillingManager.isBillingActive()) 
		{
			info = new TitleBar2(accountIndex, title);
		}

		// Slots may be null as passed: header without showHeader or billing, recipientList outside
		// a matched compose, and info while billing is active.
		topArea.setChildren(new Widget[] { header, recipientList, info });

		if (info != null) 
		{
			// Icon-bar padding applies only with layout mode 1 and no account (index -1).
			if ((UiStyle.layoutMode == 1) && (accountIndex == -1)) 
			{
				info.setPadding(UiStyle.iconBarGap, 
								0,
								(UiStyle.iconBarPadding + UiStyle.conversationIconOffsetRight), 
								UiStyle.iconBarHeight);
			}
			else 
			{
				info.setPadding(UiStyle.titleBarMarginLeft, 
								UiStyle.titleMarginTop,
								(UiStyle.titleMarginRight + UiStyle.conversationIconOffsetRight), 
								UiStyle.titleMarginBottom);
			}
		}
		
		int fieldType = 0;
		String fieldLabel = "";
		
		// Modes with no named branch below (both add modes, send-message and compose) reach the
		// last else. That is the only branch that sets fieldType to 262144; every other mode keeps
		// 0.
		if (mode == MODE_EDIT_STATUS || mode == MODE_EDIT_TEMPLATE) 
		{
			fieldLabel = "";
		}
		else if (mode == MODE_BILLING_VERIFY) 
		{
			fieldLabel = "";
		}
		else if (mode == MODE_JOIN_ROOM) 
		{
			// When the alias is not editable, the label becomes a separate read-only roomLabel and
			// no text field is built. titleLabel later shows the room key beside it.
			if (aliasEditable) 
			{
				fieldLabel = Strings.get(accountIndex, Strings.ALIAS_LABEL) + ":";
			}
			else 
			{
				fieldLabel = Strings.get(accountIndex, Strings.ROOM_NAME_LABEL) + ":";
				
				roomLabel = new WrappedTextView(accountIndex);
				roomLabel.setFont(UiStyle.setFont);
				roomLabel.validate();
				roomLabel.setPadding(0, 4, 0, 4);
				roomLabel.setText(fieldLabel);
			}
		}
		else if (mode == MODE_RENAME_CONTACT) 
		{
			// arguments must hold a Contact2 under "contact". For a contact named "x" the label
			// reads the rename-from string, a space, then "x:".
			Contact2 temp = ((Contact2) arguments.get("contact"));
			String name = temp.getName();	
			fieldLabel = Strings.get(accountIndex, Strings.RENAME_FROM_LABEL) + " " + name + ":";
		}
		else if (mode == MODE_EDIT_USERNAME) 
		{
			fieldLabel = Strings.get(accountIndex, Strings.USERNAME_LABEL) + ":";
		}
		else if (mode == MODE_EDIT_PROFILE) 
		{
			fieldLabel = Strings.get(accountIndex, Strings.DISPLAY_NAME_LABEL);
		}
		else if (mode == MODE_SEND_TO_RECIPIENT) 
		{
			// contact was set from "RECIPIENT" at the start of the constructor. Its display name
			// is passed to the string lookup as a parameter.
			fieldLabel = Strings.get(accountIndex, Strings.SEND_TO_LABEL, contact.getDisplayName());
		}
		else if (mode == MODE_EDIT_MESSAGE_RECIPIENT) 
		{
			fieldLabel = Strings.get(accountIndex, Strings.RECIPIENT_LABEL);
		}
		else 
		{
			fieldLabel = Strings.get(accountIndex, Strings.FIELD_LABEL) + ":";
			fieldType = 262144;
		}

		int maxFieldChars = 0;		
		String fieldText = "";
		
		// Each limit comes from community config with a default. For example, a template with no
		// "maxCharactersPerUserTemplate" value gets 90, and billing always allows 4 characters
		// starting from empty text.
		if (mode == MODE_EDIT_PROFILE) 
		{
			maxFieldChars = ConfigManager.getInstance().getCommunityInt(accountIndex, "displayNameCapacity", 64);
		}
		else if (mode == MODE_BILLING_VERIFY) 
		{
			maxFieldChars = 4;
			fieldText = "";
		}
		else 
		{
			maxFieldChars = ((mode == MODE_EDIT_TEMPLATE) ? ConfigManager.getInstance().getCommunityInt(accountIndex, "maxCharactersPerUserTemplate", 90) : 
										  					(mode == MODE_JOIN_ROOM) ? ConfigManager.getInstance().getCommunityInt(accountIndex, "usernameCapacity", 64) :
										  					(mode == MODE_EDIT_STATUS) ?  ConfigManager.getInstance().getCommunityInt(accountIndex, "statusTextCapacity", 64) :
										  					(mode == MODE_RENAME_CONTACT) ? ConfigManager.getInstance().getCommunityInt(accountIndex, "displayNameCapacity", 64) : 
										  					ConfigManager.getInstance().getCommunityInt(accountIndex, "usernameCapacity", 64));

			// For join-room the starting text becomes the account's room key. This overwrites only
			// the parameter, not the initialValue field.
			if (mode == MODE_JOIN_ROOM)	
			{
				initialValue = AppController2.getInstance().getCommunityData(accountIndex).getRoomKey();
				
				if (!aliasEditable) 
				{
					titleLabel = new WrappedTextView(accountIndex);
					titleLabel.setFont(UiStyle.setFont);
					titleLabel.validate();
					titleLabel.setText(initialValue);
				 }
			}
			
			// A null value becomes "" so the field starts empty rather than holding null.
			initialValue = (initialValue == null) ? "" : initialValue;
			fieldText = initialValue;
		}

		if (mode == MODE_EDIT_USERNAME) 
		{
			// Edit-username passes InputConfig.maxSoftKeys as its last argument. The address form
			// passes "@" and reads the username capacity directly instead of maxFieldChars.
			mainField =  new ContactListItem(accountIndex, 524288, maxFieldChars, fieldText, fieldLabel, "", InputConfig.maxSoftKeys);
		}
		else if (mode == MODE_ADD_CONTACT_FROM_ADDRESS) 
		{
			mainField =  new ContactListItem(accountIndex, 0, (ConfigManager.getInstance().getCommunityInt(accountIndex, "usernameCapacity", 64)), fieldText, fieldLabel, "@", InputConfig.displayMode);
		}
		else if (mode == MODE_EDIT_PROFILE) 
		{
			// Profile mode starts the display-name field from the "displayName" argument when a
			// table was given, and empty otherwise.
			if (arguments == null)
			{
				mainField = new ContactListItem(accountIndex, fieldType, maxFieldChars, "", fieldLabel, Strings.get(accountIndex, Strings.DISPLAY_NAME_LABEL), InputConfig.displayMode);
			}
			else
			{
				mainField = new ContactListItem(accountIndex, fieldType, maxFieldChars, displayName, fieldLabel, Strings.get(accountIndex, Strings.DISPLAY_NAME_LABEL), InputConfig.displayMode);
			}
		}
		else if (mode == MODE_SEND_TO_RECIPIENT) 
		{
			// The send-to-recipient field always starts empty; the initial value is not used for
			// it.
			mainField = new ContactListItem(accountIndex, 0, maxFieldChars, "", fieldLabel, "", 0, true);
		}
		else if (mode == MODE_COMPOSE_MESSAGE) 
		{
			// Compose has no mainField. Its text goes into a multi-line editor sized by the global
			// "multieditorLines" setting (2 by default) and capped by the community
			// outgoing-message length (200 by default).
			int numVisibleLines = ConfigManager.getInstance().getInt("multieditorLines", 2);
			multiTextField = new MultiLineTextField("", accountIndex, ConfigManager.getInstance().getCommunityInt(accountIndex, "maxCharactersPerOutgoingMessage", 200), numVisibleLines);
		}
		else if (mode == MODE_EDIT_MESSAGE_RECIPIENT)
		{
			mainField = new ContactListItem(accountIndex, 0, maxFieldChars, "", fieldLabel, "", 0);
		}
		else 
		{
			// mainField stays null for billing without verification and for a read-only room.
			// onEnter skips the cursor step for null, and the JOIN command falls back to
			// titleLabel.
			if ((mode == MODE_BILLING_VERIFY) && !showVerification) 
			{
				mainField = null;
			}
			else if (mode == MODE_RENAME_CONTACT) 
			{
				// contact is reassigned from the same "contact" entry that the RENAME command
				// reads again later.
				contact = (Contact2) arguments.get("contact");
				
				mainField = new ContactListItem(accountIndex, fieldType, maxFieldChars,
					(contact.getDisplayName()), fieldLabel, "", 0);
			}
			else if (mode == MODE_JOIN_ROOM) 
			{
				if (aliasEditable) 
				{
					// if the alias for new room is being inputted then show this text edit field
					
					mainField = new ContactListItem(accountIndex, fieldType, maxFieldChars, fieldText, fieldLabel, "", 0);
				}
				else 
				{
					mainField = null;
				}
			}
			else 
			{
				mainField = new ContactListItem(accountIndex, fieldType, maxFieldChars, fieldText, fieldLabel, "", 0);
			}
		}
		
		// make the main field expand to max allowed lines.

		if (mainField != null) 
		{
			mainField.setWidth(10);
		}
		
		// Domain names are fetched only while billing is inactive. Null selects the no-domain
		// layout and makes getDomainSuffix return "".
		boolean newNickNameSupported = false;
		 
		if (!BillingManager.isBillingActive()) 
		{
			newNickNameSupported = ConfigManager.getInstance().getCommunityBoolean(accountIndex, "supportedAddContactNewNick", false);
		
			AppController2.getInstance();
			CommunityController community = AppController2.getCommunityState(accountIndex);
			
			domainNames = community.captureCredentials();
		 }
		 else 
		 {
			 domainNames = null;
		 }
		
		// layout depending on the various modes.
		
		if (mode == MODE_JOIN_ROOM || mode == MODE_BILLING_VERIFY || mode == MODE_EDIT_TEMPLATE ||
			mode == MODE_EDIT_STATUS || mode == MODE_RENAME_CONTACT || mode == MODE_EDIT_MESSAGE_RECIPIENT)
		{
			// These six modes ignore domains entirely. Billing places the prompt above an optional
			// code field, which may be null, and a read-only room shows its label and the room
			// key.
			if (mode == MODE_BILLING_VERIFY) 
			{
				mainArea.setChildren(new Widget[] { titleLabel, mainField });
			}
			else if ((mode == MODE_JOIN_ROOM) && !aliasEditable) 
			{
				mainArea.setChildren(new Widget[] { roomLabel, titleLabel });
			}
			else 
			{
				mainArea.setChildren(new Widget[] { mainField });
			}
		}
		else if (domainNames == null || mode == MODE_EDIT_PROFILE || mode == MODE_COMPOSE_MESSAGE) 										// it doesn't support domains
		{
			// Profile and compose always take this branch, even when domains exist.
			if ((mode == MODE_ADD_CONTACT || (mode == MODE_EDIT_USERNAME)) && newNickNameSupported) 			// newnick
			{
				mainArea.setChildren(new Widget[] { mainField, firstNameField });
			}
			else if (mode == MODE_ADD_CONTACT_FROM_ADDRESS) 
			{
				mainArea.setChildren(new Widget[] { mainField, firstNameField, lastNameField, titleLabel });
			}
			else if (mode == MODE_EDIT_PROFILE)
			{
				mainArea.setChildren(new Widget[] { titleLabel, mainField, firstNameField, lastNameField });
				// Focus moves to the display-name field, replacing the focus given to titleLabel
				// earlier.
				mainArea.setFocusIndex(mainArea.indexOf(mainField));
			}
			else if (mode == MODE_COMPOSE_MESSAGE) 
			{
				// Compose puts its editor in bottomArea, so mainArea ends up holding only the
				// backdrop added below.
				bottomArea.setChildren(new Widget[] { multiTextField });
			}
			else 
			{
				mainArea.setChildren(new Widget[] { mainField });
			}
		}
		else 																								// supports domains
		{
			// The chooser fires "DOMAIN_CHANGED" on each selection, starts at index 0, and takes
			// its style from "SignInDomainSelectionType", which is 0 by default.
			int style = ConfigManager.getInstance().getInt("SignInDomainSelectionType", 0);
			domainChooser = new ChoiceItem(accountIndex, new CommandTask("DOMAIN_CHANGED"), style, domainNames, 0, "", false);
			domainChooser.setPadding(0, -4, 0, 0);
			
			domainLabel = new WrappedTextView(accountIndex);
			domainLabel.setFont(UiStyle.setFont);
			domainLabel.validate();
			domainLabel.setAlignment(UiStyle.getColor(accountIndex, 1));
			domainLabel.setPadding(0, 4, 4, 4);

			String label = Strings.get(accountIndex, Strings.DOMAIN_LABEL);
			domainLabel.setText(label);

			// Edit-username never shows the domain widgets. Both add modes show them above the
			// name field, with the first-name field only when new nicknames are supported.
			if ((mode == MODE_ADD_CONTACT || mode == MODE_ADD_CONTACT_FROM_ADDRESS || mode == MODE_EDIT_USERNAME) && newNickNameSupported) 					// newnick
			{
				if (mode == MODE_EDIT_USERNAME) 
				{
					mainArea.setChildren(new Widget[] { mainField, firstNameField });
				}
				else 
				{
					mainArea.setChildren(new Widget[] { domainLabel, domainChooser, mainField, firstNameField });
				}
			}
			else if (mode != MODE_EDIT_USERNAME) 
			{
				mainArea.setChildren(new Widget[] { domainLabel, domainChooser, mainField });
			}
			else 
			{
				mainArea.setChildren(new Widget[] { mainField });
			}
		}

		// The backdrop is appended after the mode's children, so it is always the last child of
		// mainArea.
		mainArea.addChild(new ScreenBackdrop(accountIndex, 3));
		setBody(mainArea);
		
		display.repaint();
	}

	/**
	 *  Dispatches command tasks.
	 */
	public final void onCommand(Object command) 
	{
		// firstNameField is validated only when validating mainField returns false. Neither
		// outcome falls through to the per-mode handling.
		if (command.equals("SYMBOL_OK")) 
		{
			if (!TextUtil.validate(mainField)) 
			{
				TextUtil.validate(firstNameField);
			}
			
			return;
		}
		else if (command.equals("DOMAIN_CHANGED")) 
		{
			// The last domain entry is treated apart: selecting it swaps the field text to the
			// select-domain label, and any other index restores the plain field label. Both paths
			// re-lay out the field and the area so the new text is measured.
			if (domainChooser.getSelectedIndex() == (domainNames.length - 1)) 
			{
				mainField.setText(Strings.get(accountIndex, Strings.SELECT_DOMAIN_LABEL) + ":");
				mainField.layout();
				mainArea.layout();
			}
			else 
			{
				mainField.setText(Strings.get(accountIndex, Strings.FIELD_LABEL) + ":");
				mainField.layout();
				mainArea.layout();
			}
			
			return;
		}

		String errMsg = null;

		if (mode == MODE_ADD_CONTACT || mode == MODE_EDIT_USERNAME || mode == MODE_ADD_CONTACT_FROM_ADDRESS || mode == MODE_SEND_MESSAGE) 
		{
			// In these four modes, every command except CANCEL first checks the typed name plus
			// domain suffix with isValidLogin. A failed check shows an alert and stops.
			// takeLastError is called with -1, and the code is appended only above 99: 120 adds a
			// newline and "(code: 120)", while 7 leaves the text alone.
			if (!command.equals("CANCEL") 	&& (AppController2.getInstance().getCommunityState(this.accountIndex).isValidLogin(mainField.getTitle() + getDomainSuffix())) == false) 
			{
				AppController2.getInstance();
				CommunityUIHandler currentAccount = AppController2.getCommunityData(accountIndex);
				
				int lastErrorCode = -1;
				
				lastErrorCode = currentAccount.takeLastError(lastErrorCode);
				errMsg = Strings.get(accountIndex, Strings.ERROR_TEXT);
				
				if (lastErrorCode > 99) 
				{
					errMsg = errMsg + "\n(code: " + lastErrorCode + ")";
				}
				
				Hashtable alertData = new Hashtable();
				
				alertData.put("title", Strings.get(accountIndex, Strings.ALERT_TITLE));
				alertData.put("text", errMsg);
				
				alertData.put("cmdLine", new SoftkeyBar(new MenuEntry(Strings.get(accountIndex, Strings.OK_LABEL), new ActionTask(accountIndex, 98)), null));
				
				AlertManager.getInstance().showWithData(accountIndex, 16, alertData);
				return;
			}
		}

		if (mode == MODE_ADD_CONTACT || mode == MODE_EDIT_USERNAME || mode == MODE_ADD_CONTACT_FROM_ADDRESS) 
		{
			// The domain suffix is added only in the two add modes and only to a non-empty name,
			// so edit-username stores the name as typed. An empty first-name field leaves the
			// alias unset.
			if (command.equals("ADD")) 
			{
				Contact2 contact = new Contact2();
				String nickName = mainField.getTitle();

				if (!"".equals(nickName)) 
				{
					if ((mode == MODE_ADD_CONTACT) || (mode == MODE_ADD_CONTACT_FROM_ADDRESS)) 
					{
						nickName = nickName + getDomainSuffix();
					}
				}

				contact.setName(nickName);
				
				if ((firstNameField != null) && !"".equals(firstNameField.getTitle())) 
				{
					contact.setAlias(firstNameField.getTitle());
				}

				// Action 17 handles both add modes and action 28 the username edit; each receives
				// the new contact.
				if (mode == MODE_ADD_CONTACT || mode == MODE_ADD_CONTACT_FROM_ADDRESS)
				{
					UiAction.runAction(new ActionTask(accountIndex, 17, contact));
				}
				else if (mode == MODE_EDIT_USERNAME) 
				{
					UiAction.runAction(new ActionTask(accountIndex, 28, contact));
				}
			}
			else if (command.equals("CANCEL")) 
			{
				// The progress screen is shown and refreshed before the cancel request is made. If
				// nothing pending was cancelled, the main screen is shown again instead.
				Hashtable progressData = new Hashtable();
				progressData.put("messageText", Strings.get(accountIndex, Strings.PROGRESS_TEXT));
				progressData.put("progressMode", new Integer(0));
				progressData.put("commandLine", new SoftkeyBar(null, null));
				
				AppController2.getInstance().replaceScreen(accountIndex, 4, progressData);
				AppController2.getInstance().returnToHome();
				
				CommunityUIHandler current = AppController2.getInstance().getCommunityData(accountIndex);
				boolean cancelled = current.respondToRequest(AppController2.getInstance().getCommunityState(accountIndex).getTransactionId(), true);
				
				if (!cancelled) 
				{
					MainCanvas.getInstance().showMainScreen();
				}
			}
		}
		else if (mode == MODE_SEND_MESSAGE) 
		{
			if (command.equals("SEND")) 
			{
				String title = mainField.getTitle();
				
				title = title + getDomainSuffix();
				
				// The conversation is looked up with the suffixed name after the checks.
				// The checks see only the raw field text.
				
				if (TextUtil.isBlank(mainField.getTitle())) 
				{
					// Each failed check shows a one-button alert whose OK runs action 98, then
					// returns, so the form stays open.
					errMsg = Strings.get(accountIndex, Strings.EMPTY_MESSAGE_ERROR);
					
					Hashtable alertData = new Hashtable();
					alertData.put("title", Strings.get(accountIndex, Strings.ALERT_TITLE));
					alertData.put("text", errMsg);
					alertData.put("cmdLine", new SoftkeyBar(new MenuEntry(Strings.get(accountIndex, Strings.OK_LABEL), new ActionTask(accountIndex, 98)), null));
					
					AlertManager.getInstance().showWithData(accountIndex, 16, alertData);
					return;
				}
				else if (AppController2.getInstance().getCommunityData(accountIndex).containsForbidden(mainField.getTitle())) 
				{
					errMsg = Strings.get(accountIndex, Strings.FORBIDDEN_ERROR);
					
					Hashtable alertData = new Hashtable();
					alertData.put("title", Strings.get(accountIndex, Strings.ALERT_TITLE));
					alertData.put("text", errMsg);
					alertData.put("cmdLine", new SoftkeyBar(new MenuEntry(Strings.get(accountIndex, Strings.OK_LABEL), new ActionTask(accountIndex, 98)), null));
					
					AlertManager.getInstance().showWithData(accountIndex, 16, alertData);
					return;
				}
				
				// The Contact2 returned for the suffixed name replaces the contact field before
				// that conversation is opened.
				contact = ConversationManager.getInstance().getOrCreateConversation(title, accountIndex);
				ConversationManager.getInstance().openConversation(contact, accountIndex);
			}
		}
		else if (mode == MODE_COMPOSE_MESSAGE) 
		{
			if (command.equals("SEND")) 
			{
				// initialValue holds the matched contact's username, or the raw text when none
				// matched. It is passed with the editor text to TextUtil.append, then action 99
				// leaves the screen.
				TextUtil.append(initialValue, multiTextField.getText());
				
				UiAction.runAction(new ActionTask(accountIndex, 99));
			}
		}
		else if (mode == MODE_EDIT_STATUS) // editing status of user.
		{
			if (command.equals("SAVE")) 
			{
				String text = mainField.getTitle();
				
			    CommunityUIHandler current = AppController2.getInstance().getCommunityData(accountIndex);
			    
			    // The status text is stored against the profile's long name.
			    String longName 	= AppController2.getInstance().getCommunityData(accountIndex).getProfile().getLongName();

			    current.setStatusText(longName, text);
				
				AppController2.getInstance().showScreen(accountIndex, 5);
				AppController2.getInstance().showIfCurrent(accountIndex, 0);
			}
		}
		else if (mode == MODE_EDIT_TEMPLATE) 
		{
			if (command.equals("SAVE")) 
			{
				String text = mainField.getTitle();
				
				// An empty template becomes the default name string. itemIndex, passed to
				// setEmoticon, is -1 unless the four- or five-argument constructor supplied it.
				if (text.equals("")) 
				{
					text = Strings.get(Strings.DEFAULT_NAME);
				}

			    AppController2.getInstance();
				CommunityController currentCommunity = AppController2.getCommunityState(accountIndex);
				currentCommunity.setEmoticon(itemIndex, text);

				// Save community
			    AppController2.getInstance();
				CommunityController currentCommunity2 = AppController2.getCommunityState(accountIndex);
				// Each save failure shows the generic error alert and returns before the screen is
				// restored, so the form stays open.
				try {
					RmsManager.save(currentCommunity2);
				} catch (Exception e) {
					showSaveError();
					return;
				}

				// Save community list
			    AppController2.getInstance();
				CommunityController currentCommunity3 = AppController2.getCommunityState(accountIndex);
				try {
					RmsManager.save(currentCommunity3);
				} catch (Exception e) {
					showSaveError();
					return;
				}

				AppController2.getInstance().restoreScreen(accountIndex);
				AppController2.getInstance().returnToHome();
			}
		}
		else if (mode == MODE_BILLING_VERIFY) 
		{
			if (command.equals("OK")) 
			{
				// arguments must hold a ChatMessage under "message" and a String under
				// "selectedOption".
				ChatMessage eventsMessage = (ChatMessage) arguments.get("message");
				String letterAnswer = (String) arguments.get("selectedOption");
				
				Vector answers = new Vector();

				answers.addElement(eventsMessage.getSender());
				answers.addElement(letterAnswer);
				// The answer vector always has three entries in this order: the message's key (its
				// sender), selected option, then the code. The code is "" when no field was shown.
				answers.addElement((showVerification) ? mainField.getTitle() : "");
				
				BillingManager.getInstance(accountIndex).submitMessages(answers);
			}
			else if (command.equals("CANCEL")) 
			{
				// Cancelling ends billing with false for any account index.
				if (accountIndex == -1) 
				{
					BillingManager.getInstance(accountIndex).endBilling(false);
				}
				else 
				{
					BillingManager.getInstance(accountIndex).endBilling(false);
				}
			}
		}
		else if (mode == MODE_RENAME_CONTACT) 
		{
			if (command.equals("RENAME")) 
			{
				Contact2 contact = ((Contact2) arguments.get("contact"));
				String longName = contact.getName();
				String alias = mainField.getTitle();

				// On an empty alias, the title and text are written into the caller's arguments
				// table itself, and that table is handed to showWithOptions.
				if ((alias == null) || alias.equals("")) 
				{
					errMsg = Strings.get(accountIndex, Strings.EMPTY_NAME_ERROR);
					arguments.put("title", Strings.get(accountIndex, Strings.ALERT_TITLE));
					arguments.put("text", errMsg);
					
					AlertManager.getInstance().showWithOptions(accountIndex, 16, true, arguments);
					return;
				}

				// The alias is keyed by the contact's name, not by the display name that prefilled
				// the field.
				AppController2.getInstance().getCommunityData(accountIndex).setAlias(longName, alias);
				
				AppController2.getInstance().replaceScreen(accountIndex, 5, null);
				AppController2.getInstance().returnToHome();
			}
		}
		else if (mode == MODE_JOIN_ROOM) 
		{
			if (command.equals("JOIN")) 
			{
				String title;
				
				// An editable alias is kept as the account's room alias. Otherwise the alias shown
				// in titleLabel is sent.
				if (mainField != null) 
				{
					title = mainField.getTitle();

					AppController2.getInstance().getCommunityData(accountIndex).addRoom(title);
				}
				else
				{
					title = titleLabel.getText();
				}
				
				// itemId is the "roomKey" from arguments, or "" when no table was given.
				ConversationManager.getInstance().sendTextMessage(accountIndex, itemId, title);
			}
			else if (command.equals("BACK")) 
			{
				// returnScreen is static and is cleared before use, so a second BACK with no new
				// onEnter in between falls back to action 99.
				if (returnScreen != null) 
				{
					BaseListScreen returnScr = returnScreen;
					returnScreen = null;
					AppController2.getInstance().setScreen(accountIndex, returnScr);
					AppController2.getInstance().returnToHome();
				}
				else 
				{
					UiAction.runAction(new ActionTask(accountIndex, 99));
				}
			}
		}
		else if (mode == MODE_EDIT_PROFILE) 
		{
			if (command.equals("SAVE")) 
			{
				Hashtable profileData = new Hashtable();
				
				String displayName = mainField.getTitle();

				// Nothing is saved and no navigation happens when the field returns a null title.
				// firstNameField and lastNameField exist in this mode because the constructor
				// builds them whether or not arguments were given.
				if (displayName != null) 
				{
					profileData.put("first name", firstNameField.getTitle());
					profileData.put("last name", lastNameField.getTitle());
					profileData.put("key", AppController2.getInstance().getCommunityData(accountIndex).getProfile().getKey());

					AppController2.getInstance().getCommunityData(accountIndex).saveProfile(profileData, displayName);

					// After saving from the progress, terms or sign-in screen (the one before this
					// form), it goes to screen 5 rather than popping this form. BACK below checks only
					// the first two.
					if ((AppController2.getInstance().getPreviousScreen(accountIndex) instanceof ProgressScreen) || 
						(AppController2.getInstance().getPreviousScreen(accountIndex) instanceof IdentityScreen) || 
						(AppController2.getInstance().getPreviousScreen(accountIndex) instanceof SignInScreen)) 
					{
						AppController2.getInstance().showScreen(accountIndex, 5);
					}
					else 
					{
						AppController2.getInstance().restoreScreen(accountIndex);
					}
					
					AppController2.getInstance().showIfCurrent(accountIndex, 0);
				}
			}
			else if (command.equals("BACK")) 
			{
				if ((AppController2.getInstance().getPreviousScreen(accountIndex) instanceof ProgressScreen) || 
					(AppController2.getInstance().getPreviousScreen(accountIndex) instanceof IdentityScreen)) 
				{
					UiAction.runAction(new ScreenNavigator(accountIndex, 5));
				}
				else 
				{
					UiAction.runAction(new ActionTask(accountIndex, 99));
				}
			}
		}
		else if (mode == MODE_SEND_TO_RECIPIENT)
		{
			if (command.equals("SEND")) 
			{
				// The conversation named by itemId is renamed from the recipient's display name to
				// the typed text.
				ConversationManager.getInstance().renameConversation(accountIndex, itemId, contact.getDisplayName(), mainField.getTitle());
			}
		}
		else if (mode == MODE_EDIT_MESSAGE_RECIPIENT)
		{
			if (command.equals("OK")) 
			{
				// save the alias.
				
				AppController2.getInstance().getCommunityData(accountIndex).setRecipientAlias(itemId, contact.getName(), mainField.getTitle());
				
				// After the alias is stored, the conversation item is deselected, the call log is
				// asked to refresh, and screen 5 is shown, in that order.
				ConversationItem.getInstance(accountIndex).select(false);
				
				CallLogScreen.getInstance(accountIndex).requestRefresh(false);
				
				UiAction.runAction(new ScreenNavigator(accountIndex, 5));
			}
		}
	}
	
	/**
	 * Records where join-room BACK should return, claims the alert slot, places the cursor and may
	 * hide an alert, all before the base class handles the entry.
	 */
	public final void onEnter(UserInterface screen, boolean incoming, int key)
	{
		// save the return screen so that we can navigate back.
		
		if (this.mode == MODE_JOIN_ROOM)
		{
			// Another ContactEditForm is never recorded, so moving between forms keeps the earlier
			// screen. The cast assumes the current screen is a BaseListScreen.
			if (!(((AppController2.getInstance().getScreen(accountIndex) instanceof ContactEditForm))))
			{
				returnScreen = (BaseListScreen) AppController2.getInstance().getScreen(accountIndex);
			}
		}
	
		// Reserving the alert slot is skipped only for send-message and join-room.
		if ((this.mode != MODE_SEND_MESSAGE) && (this.mode != MODE_JOIN_ROOM)) 
		{
			AlertManager.getInstance().reserve(accountIndex);
		}

		if ((this.mode != MODE_COMPOSE_MESSAGE) &&
			(this.mode != MODE_BILLING_VERIFY) && 
			(this.mode != MODE_EDIT_TEMPLATE) &&
			(this.mode != MODE_EDIT_STATUS) && mainField != null) 
		{
	        // The cursor goes to the text length minus one: 4 for "hello", and -1 for an empty
	        // field.
	        mainField.setCursor(this.mainField.getTitle().length() - 1);
		}

		// The alert is hidden when billing is inactive, the mode is not join-room, and any of
		// these holds: add-contact entered as incoming with key 0, key 2 with no menu active, or
		// key 3. For example, add-contact entered incoming with key 0 hides it, while join-room
		// never does.
		if ((((this.mode == MODE_ADD_CONTACT || this.mode == MODE_JOIN_ROOM) && incoming && (key == 0)) ||
				((key == 2) && !MainCanvas.getInstance().isMenuActive()) ||
				(key == 3)) &&
				!BillingManager.isBillingActive() && !BillingManager.isBillingActive() &&
				(this.mode != MODE_JOIN_ROOM)) 
		{
			AlertManager.getInstance().hide(accountIndex);
		}

		super.onEnter(screen, incoming, key);
	}
	
	/**
	 * Returns the selected domain to append to the typed name. It returns "" when the name already
	 * contains "@", no domains exist, or the last entry is chosen. With three domains, index 1
	 * yields domainNames[1] and index 2 yields "". Every mode that calls this builds domainChooser
	 * whenever domainNames is non-null.
	 */
	private String getDomainSuffix()
	{
		String fieldSuffix = "";
		
		if ((mainField.getTitle().indexOf("@") == -1) && (domainNames != null) && (domainChooser.getSelectedIndex() != (domainNames.length - 1))) 
		{
			fieldSuffix = domainNames[domainChooser.getSelectedIndex()];
		}
		
		return fieldSuffix;
	}
	
	/**
	 * Shows the generic error alert with one OK key that runs action 98. The template save uses it
	 * when a save fails.
	 */
	private void showSaveError()
	{
		Hashtable alertData = new Hashtable();
		alertData.put("title", Strings.get(accountIndex, Strings.ALERT_TITLE));
		alertData.put("text", Strings.get(accountIndex, Strings.DEFAULT_ERROR_MESSAGE));
		alertData.put("cmdLine", new SoftkeyBar(new MenuEntry(Strings.get(accountIndex, Strings.OK_LABEL), new ActionTask(accountIndex, 98)), null));
		AlertManager.getInstance().showWithData(accountIndex, 16, alertData);
	}
	
	/**
	 * Returns the mode chosen at construction, one of the MODE_ constants; only the constructor
	 * assigns it.
	 */
	public final int getMode()
	{
		return mode;
	}

	public final void onExit(UserInterface newScreen, boolean incoming)
	{
		// Only when leaving an incoming profile form are the first-login mark and the alert slot
		// cleared.
		if (incoming)

		{
			if (mode == MODE_EDIT_PROFILE)
			{
				AppController2.getInstance();
				CommunityController community = AppController2.getCommunityState(accountIndex);
				
				community.clearSavedLogin();
				
				AlertManager.getInstance().clearSlot(accountIndex, false);
			}
		}
		
		// The base class exit runs in every case, after any profile cleanup.
		super.onExit(newScreen, incoming);
	}
	
	/**
	 * Returns the base class's answer unchanged. Its own work is to swap or enable the left soft
	 * key in the modes whose field can show help.
	 */
	public final boolean canSelect(int command)
	{
		boolean isHandled = super.canSelect(command);
			
		if ((mode == MODE_EDIT_TEMPLATE) || (mode == MODE_EDIT_STATUS))
		{
			// While either field reports hasMore, a QWERTY device gets a new help entry (menu 31)
			// in place of the constructor's menu 32 entry. Otherwise, or without QWERTY, the save
			// entry is restored.
			if (((mainField != null) && mainField.hasMore()) ||
				((firstNameField != null) && (firstNameField.hasMore())))
			{
				if (InputConfig.isQwertyEnabled())
				{
					helpCommand = new MenuEntry(Strings.get(accountIndex, Strings.HELP_LABEL), new ContactMenu(31, accountIndex));
					((ContactMenu) helpCommand.getScreen()).setEnabled(true);
				
					panel.setCommand(helpCommand);
				}
				else
				{
					panel.setCommand(saveCommand);
				}
			}
			else
			{
				panel.setCommand(saveCommand);
			}
		}
		else if ((mode == MODE_ADD_CONTACT) || (mode == MODE_EDIT_USERNAME) || (mode == MODE_ADD_CONTACT_FROM_ADDRESS))
		{
			if (InputConfig.isQwertyEnabled())
			{
				((ContactMenu) panel.getLeftCommand().getScreen()).setEnabled(mainField.hasMore());
			}
		}
		else if (mode == MODE_SEND_MESSAGE)
		{
			if (InputConfig.isQwertyEnabled())
			{
				// helpCommand exists only under QWERTY, which the enclosing check matches.
				panel.setCommand(mainField.hasMore() ? helpCommand : saveCommand);
			}
		}
		
		return isHandled;
	}
	
	/**
	 * MODE_ADD_CONTACT is -1, and the rest take 0 to 11 in declaration order, assigned in the
	 * static block below.
	 */
	public static final int MODE_ADD_CONTACT;
	public static final int MODE_SEND_MESSAGE;
	public static final int MODE_EDIT_STATUS;
	public static final int MODE_EDIT_TEMPLATE;
	public static final int MODE_BILLING_VERIFY;
	public static final int MODE_JOIN_ROOM;
	public static final int MODE_RENAME_CONTACT;
	public static final int MODE_EDIT_USERNAME;
	public static final int MODE_SEND_TO_RECIPIENT;
	public static final int MODE_EDIT_PROFILE;
	public static final int MODE_ADD_CONTACT_FROM_ADDRESS;
	public static final int MODE_COMPOSE_MESSAGE;
	public static final int MODE_EDIT_MESSAGE_RECIPIENT;

	/**
	 * Drives the post-increment sequence in the static block, starting at 0 and ending at 12;
	 * nothing else in the class reads it.
	 */
	private static int modeCounter = -1;
	
	static 
	{
        modeCounter = 0;

        // ADD_CONTACT sits outside the sequence at -1. Each later constant takes the counter and
        // then increments it, so SEND_MESSAGE is 0 and EDIT_MESSAGE_RECIPIENT is 11.
        MODE_ADD_CONTACT		   = -1;
        MODE_SEND_MESSAGE		   = modeCounter++;
        MODE_EDIT_STATUS		   = modeCounter++;
        MODE_EDIT_TEMPLATE		   = modeCounter++;
        MODE_BILLING_VERIFY		   = modeCounter++;
        MODE_JOIN_ROOM			   = modeCounter++;
        MODE_RENAME_CONTACT		   = modeCounter++;
        MODE_EDIT_USERNAME		   = modeCounter++;
        MODE_SEND_TO_RECIPIENT	   = modeCounter++;
        MODE_EDIT_PROFILE		   = modeCounter++;
        MODE_ADD_CONTACT_FROM_ADDRESS = modeCounter++;
        MODE_COMPOSE_MESSAGE	   = modeCounter++;
        MODE_EDIT_MESSAGE_RECIPIENT = modeCounter++;
	}

	private int mode;
	/**
	 * Template slot passed to setEmoticon; -1 unless a constructor supplied it.
	 */
	private int itemIndex = -1;

	/**
	 * Built only in the domain layout branch; read by DOMAIN_CHANGED and getDomainSuffix.
	 */
	private ChoiceItem domainChooser;
	
	/**
	 * Community domains, or null while billing is active. Choosing the last entry adds no suffix.
	 */
	private String[] domainNames;
	
	/**
	 * The two left soft-key entries canSelect switches between; helpCommand stays null without
	 * QWERTY.
	 */
	private MenuEntry saveCommand;
	private MenuEntry helpCommand;
	
	/**
	 * Set from "isAliasEditable" in join-room; chooses between an editable alias field and a
	 * read-only room label.
	 */
	private boolean aliasEditable = false;

	/**
	 * Set only in billing mode, for its cancel key.
	 */
	private String cancelLabel;
	
	/**
	 * Null in compose, in billing without verification, and for a read-only room.
	 */
	private ContactListItem mainField;
	private ContactListItem firstNameField;
	private ContactListItem lastNameField;
	private MultiLineTextField multiTextField;
	
	/**
	 * Non-null only in compose when the initial value matched a contact.
	 */
	private ChatRow recipientList;
	
	private WrappedTextView titleLabel;
	private WrappedTextView domainLabel;
	private WrappedTextView roomLabel;
	
	/**
	 * Billing only: whether the code field exists and its text is sent with the answer.
	 */
	private boolean showVerification = false;
	private boolean firstTimeLogin = false;
	/**
	 * The caller's table, kept and read again by several commands. Rename also writes alert data
	 * into it.
	 */
	private Hashtable arguments;

	/**
	 * Holds "ID" in the recipient modes or "roomKey" in join-room; "" otherwise.
	 */
	private String itemId = "";
	
	/**
	 * Depending on mode, the recipient, the matched compose contact, the contact being renamed, or
	 * the conversation returned by send-message.
	 */
	private Contact2 contact = null;
	
	/**
	 * Assigned only in compose: the matched username or the raw value. Other modes leave it as "".
	 */
	private String initialValue = "";
	
	/**
	 * Static, so one value is shared by every form. It is set on join-room entry and consumed by
	 * that mode's BACK.
	 */
	private static BaseListScreen returnScreen;
}
