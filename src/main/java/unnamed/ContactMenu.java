/*
 * Builds and shows the pop-up menus of one messenger account. run calls buildMenu, which switches
 * on menuType and either assembles Command2 items inline from config flags and account state, or
 * hands off to static builders. Those builders read per-account Vectors held in static arrays
 * indexed by accountIndex. The Vectors are shared by every instance and depend on call order: the
 * main menu (type 4) fills addContactItems for type 6, fillContactItems fills contactMenuItems for
 * types 15 and 17, and fillProfileItems fills profileItems for type 16. Submenu entries wrap a new
 * ContactMenu in a Command2, so choosing one builds and shows the nested menu.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ContactMenu extends UiAction {

	/**
	 * Selects the case in buildMenu. A value with no matching case leaves the menu null, and run
	 * then shows nothing.
	 */
	private int menuType;

	/**
	 * Optional payload whose expected type depends on menuType: a MenuLayer for 14, a Hashtable
	 * with isSearch and contact for 15 and 17, a Contact2 for 18, a Hashtable with text and style
	 * for 26, and a String id for 28.
	 */
	private Object data;
	/**
	 * Created once per instance in the constructor, with action code 73 and the account's EXIT
	 * label. Types 1, 2, 4 and 11 reuse it as their last entry.
	 */
	private Command2 backItem;
	/**
	 * Used as the index into every static per-account array, so it must be from 0 up to
	 * AppController2.communityCount minus one or those lookups throw
	 * ArrayIndexOutOfBoundsException.
	 */
	protected int accountIndex;

	/**
	 * Per-account caches whose length is fixed from communityCount when the class loads. Each slot
	 * stays null until the matching fill method or the main menu stores a Vector in it, and later
	 * builds overwrite it for every instance.
	 */
	private static Vector[] contactMenuItems = new Vector[AppController2.communityCount];
	private static Vector[] statusItems = new Vector[AppController2.communityCount];
	private static Vector[] profileItems = new Vector[AppController2.communityCount];
	private static Vector[] addContactItems = new Vector[AppController2.communityCount];
	/**
	 * getSignInItem returns an item only when at least one of these flags is true. Both start
	 * false and change only through the setters below.
	 */
	private boolean signedIn = false;
	private boolean online = false;

	/**
	 * Constructor
	 */
	public ContactMenu(final int menuType, final int accountIndex) { 
		// backItem is built here rather than at the field so it can use this account's localized
		// EXIT label. data stays null with this constructor.
		this.menuType = menuType;
		this.accountIndex = accountIndex;
		this.backItem = new Command2(new ActionTask(this.accountIndex, 73), Strings.getString(this.accountIndex, Strings.EXIT));
	}

	/**
	 * Constructor
	 */
	public ContactMenu(final int menuType, final Object data, final int accountIndex) {
		// Chains to the two-argument constructor first so backItem exists before data is stored.
		this(menuType, accountIndex);
		this.data = data;
	}
	
	/**
	 * Builds menu
	 */
	public final MenuLayer buildMenu() { 
		// Stays null when menuType has no case or a builder finds no items, and run treats null as
		// nothing to show.
		MenuLayer menu = null;		
		AppController2.getInstance();
		// Read only by types 9 and 23, which ask the account's conversation screen for its own
		// menu.
		UserInterface screen = AppController2.getScreen(this.accountIndex);
		// Defaults to true. Only types 4 and 11 can switch it off, through the own-status check,
		// and it gates the send-to and send-to-many entries.
		boolean enableSending = true;
		switch (this.menuType) { 
			case 1 :
				// Types 1 and 2 build the same single-entry menu holding only the exit item.
				menu = new MenuLayer(new Command2[] { this.backItem });	
				break;
			case 2 : 				
				menu = new MenuLayer(new Command2[] {
					this.backItem
				});				
				break;
			// sign-in menu
			case 3 :			
				// The first slot is null whenever getSignInItem finds neither flag set or its
				// input conditions unmet.
				menu = new MenuLayer(new Command2[] {
					getSignInItem(),
					new Command2(new CommandTask("SIGNIN"), Strings.getString(this.accountIndex, Strings.SIGN_IN))
				});	
				break;
			// main menu
			case 4 : 
				// A true carousel flag drops the Contacts submenu. The user carousel flag drops
				// the Profile submenu.
				boolean isCarousel = ConfigManager.getInstance().getBoolean("DisplayContactCarousel", false);
				boolean isUserCarousel = ConfigManager.getInstance().getBoolean("DisplayUserCarousel", false);	
				boolean globalUnreadMsgIndicator = ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "globalUnreadMsgIndicator", true);
								
				Command2 unreadMsgItem = null;
				// The unread entry appears only when the indicator flag is on and the account has
				// at least one unread message. Otherwise its slot stays null.
				if (globalUnreadMsgIndicator) {
					if (ConversationManager.getInstance().getUnreadCount(this.accountIndex) > 0) {
						unreadMsgItem = new Command2(new ActionTask(this.accountIndex, 65),
								Strings.getString(this.accountIndex, Strings.UNREAD_MESSAGES));
					}
				}
				
				AppController2.getInstance();
				// With own status 5 or 2, sending follows enableSendingWhenInvisible. Any other
				// status keeps enableSending true. For example, status 2 with that flag false
				// removes both send entries from the menu.
				if (AppController2.getCommunityData(this.accountIndex).getOwnContact().getStatus() != 5) {
					AppController2.getInstance();
					if (AppController2.getCommunityData(this.accountIndex).getOwnContact().getStatus() == 2) {
						enableSending = ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enableSendingWhenInvisible", true);
					}
				} else {
					enableSending = ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enableSendingWhenInvisible", true);
				}
				
				// Both chat flags default to false here, unlike case 8 where they default to true.
				// The chat groups entry therefore needs rooms support plus one flag set
				// explicitly.
				boolean enablePriv = ConversationManager.getInstance().isRoomsSupported(this.accountIndex) && (
						ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enablePrivateChat", false) ||
						ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enablePublicChat", false));
				
				// no contact item when the contact list has no contact selected
				if (MainCanvas.getInstance().getMainScreen() instanceof CallLogScreen) {
					// The cast follows the instanceof check. When nothing is selected, or the
					// selection is not a Contact2, isCarousel is forced true, so the Contacts
					// entry is omitted in the same way as in carousel mode.
					CallLogScreen listScreen = (CallLogScreen) MainCanvas.getInstance().getMainScreen();
					if (listScreen.selectedEntry() == null || !(listScreen.selectedEntry() instanceof Contact2)) {
						isCarousel = true;
					}
				}
				
				Command2 addContactItem = null;
				// Only this branch ever stores a Vector in addContactItems, and it builds a new
				// one on each main-menu build. buildAddContactMenu (type 6) reads that Vector, so
				// type 6 relies on a main menu built earlier in this mode.
				if (ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "modeAddMenu", false)) {
					addContactItems[this.accountIndex] = new Vector();
					if (ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enableAddContactByMessengerId", false)) {
						addContactItems[this.accountIndex].addElement(new Command2(new ScreenNavigator(this.accountIndex, 42),
								Strings.getString(this.accountIndex, Strings.ADD_BY_MESSENGER_ID)));
					}
					if (ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enableAddContactByMobileNumber", false)) {
						String mobileLabel = Strings.getString(this.accountIndex, Strings.ADD_BY_MOBILE_NUMBER);
						// Only this entry passes a third argument, 34, which matches its navigator
						// target.
						addContactItems[this.accountIndex].addElement(new Command2(new ScreenNavigator(this.accountIndex, 34), mobileLabel, 34));
					}
					// Importing needs the flag and the PIM version system property. On a device
					// without that optional package the property is null and the entry is left
					// out.
					if (ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enableImportAddressBook", true)
							&& System.getProperty("microedition.pim.version") != null) {
						addContactItems[this.accountIndex].addElement(new Command2(new ScreenNavigator(this.accountIndex, 27),
								Strings.getString(this.accountIndex, Strings.IMPORT_ADDRESS_BOOK)));
					}
					if (ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "searchContacts", true)) {
						addContactItems[this.accountIndex].addElement(new Command2(new ScreenNavigator(this.accountIndex, 28),
								Strings.getString(this.accountIndex, Strings.SEARCH_CONTACTS)));
					}
					
					String label;
					// With all four flags off the Vector stays empty, addContactItem remains null
					// and the main menu has no Add Contact entry at all.
					if (addContactItems[this.accountIndex] != null && addContactItems[this.accountIndex].size() > 0) {
						label = Strings.getString(this.accountIndex, Strings.ADD_CONTACT);
						addContactItem = new Command2(new ContactMenu(6, this.accountIndex), label, -1, 2);
					}
				} else { 
					// Outside add-menu mode, Add Contact goes directly to navigator target 7
					// instead of opening a type 6 submenu.
					addContactItem = new Command2(new ScreenNavigator(this.accountIndex, 7),
							Strings.getString(this.accountIndex, Strings.ADD_CONTACT));
				}				
				
				boolean enableBlock = ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enableBlockContact", true);				
				ConfigManager.getInstance();
				// Entries are placed in fixed slots, and a disabled entry is a null slot instead
				// of being removed, so the order stays stable. Send-to-many also requires more
				// than one item in the account's CallLogScreen, and Close Conversations requires
				// at least one open folder.
				menu = new MenuLayer(new Command2[] {
					null,
					null,
					
					unreadMsgItem,
					addContactItem,
					
					// contacts
					isCarousel ? null : new Command2(new ContactMenu(15, this.accountIndex),
										Strings.getString(this.accountIndex, Strings.CONTACTS), 
										-1, 2),
					// you
					isUserCarousel ? null : new Command2(new ContactMenu(16, this.accountIndex),
							Strings.getString(this.accountIndex, Strings.PROFILE), 
							-1, 2),
							
					// chat group's
					enablePriv ? new Command2(new ContactMenu(8, this.accountIndex), 
							Strings.getString(this.accountIndex, Strings.CHAT_GROUPS),
							-1, 2) : null,
					// send to
					ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "sendMessageTo", true) && enableSending ? 
							new Command2(new ScreenNavigator(this.accountIndex, 8), Strings.getString(this.accountIndex, Strings.SEND_MESSAGE_TO)) : null,
					// send to many
					ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enableSendMessageToMany", true) && 
											enableSending && CallLogScreen.getInstance(this.accountIndex).getItemCount() > 1 ? 
								new Command2(new ScreenNavigator(this.accountIndex, 22),
											Strings.getString(this.accountIndex, Strings.SEND_TO_MANY)) : null,
							null,
							
					getSignInItem(),
					// settings
					new Command2(new ScreenNavigator(this.accountIndex, 10), Strings.getGlobalString(Strings.SETTINGS)),
					// blocked contacts
					enableBlock ? new Command2(new ScreenNavigator(this.accountIndex, 17),
							Strings.getString(this.accountIndex, Strings.BLOCKED_CONTACTS)) : null,
					// close conversations
					ConversationManager.getInstance().getFolderCount(this.accountIndex) > 0 ? new Command2(new ActionTask(this.accountIndex, 15),
												Strings.getString(this.accountIndex, Strings.CLOSE_CONVERSATIONS)) : null,
					// about
					new Command2(new ScreenNavigator(this.accountIndex, 9),
							Strings.getString(this.accountIndex, Strings.ABOUT)),
					// help
					new Command2(new ActionTask(this.accountIndex, 14, Strings.getString(this.accountIndex, Strings.HELP_MAIN)),
							Strings.getString(this.accountIndex, Strings.HELP)),
					// sign out
					new Command2(new ActionTask(this.accountIndex, 12),
										Strings.getString(this.accountIndex, Strings.SIGN_OUT)),

					// exit
					this.backItem,
				}, 0);
				break;
		
			// add contact menu
			case 6 :
				// Returns null when the add-contact Vector is empty.
				menu = buildAddContactMenu(this.accountIndex);
				break;
			// chat menu
			case 8 :
				// public
				Command2 commonItem = null;
				// publicChatMenuOptions picks the form of the public chat entry. A value of 1
				// calls action 64 directly, 2 opens navigator target 29, and 3 (the default) opens
				// a type 29 submenu that offers both. Any other value leaves the entry null.
				if (ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enablePublicChat", true)) {
					int publicChatMenuOptions = ConfigManager.getInstance().getCommunityInt(this.accountIndex, "publicChatMenuOptions", 3);
					int modleCR = 0;
					switch(publicChatMenuOptions)
					{ 
					case 1:
						commonItem = new Command2(new ActionTask(this.accountIndex, 64),
								Strings.getString(this.accountIndex, Strings.PUBLIC_CHAT));
						break;
					case 2:
						commonItem = new Command2(new ScreenNavigator(this.accountIndex, 29), Strings.getString(this.accountIndex, Strings.PUBLIC_CHAT));
						break;
					case 3:
							commonItem = new Command2(new ContactMenu(29, this.accountIndex),
									Strings.getString(this.accountIndex, Strings.PUBLIC_CHAT), -1, 2);
					}
				}
								
				// private				
				Command2 chatItem = null;
				if (ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enablePrivateChat", true)) {
					AppController2.getInstance();
					// The private chat entry appears only if countContacts(false, false) reports
					// at least one contact.
					if (AppController2.getCommunityData(this.accountIndex).countContacts(false, false) > 0) {
						chatItem = new Command2(new ActionTask(this.accountIndex, 32),
								Strings.getString(this.accountIndex, Strings.PRIVATE_CHAT));
					}
				}
						
				Command2 historyItem = null;
				AppController2.getInstance();
				// Invitation history needs a non-empty history list and the
				// enableInvitationsHistory flag, which defaults to true.
				if (AppController2.getCommunityData(this.accountIndex).getHistoryList().size() > 0 && 
						ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enableInvitationsHistory", true)) { 
					historyItem = new Command2(new ScreenNavigator(this.accountIndex, 46),
							Strings.getString(this.accountIndex, Strings.INVITATIONS_HISTORY));					
				}
				// All three slots may be null. For example, with public chat off, no contacts and
				// no history, the menu holds nothing but nulls.
				menu = new MenuLayer(new Command2[] {
					commonItem,
					chatItem,
					historyItem
				});							
				break;			
			// chat screen commands
			case 9 :
				// Types 9 and 23 assume the account's screen is a ConversationScreen or a
				// ConversationScreen2 respectively. Any other screen makes the cast throw.
				menu = ((ConversationScreen) screen).getMenu();
				break;
			// chat invitation command's
			case 10 :
				// The second constructor argument, 1, is passed as given. Types 4, 11 and 25 pass
				// 0 instead.
				menu = new MenuLayer(new Command2[] {
					new Command2(new CommandTask("EDIT"),
							Strings.getString(this.accountIndex, Strings.EDIT)),
					new Command2(new CommandTask("BACK"),
							Strings.getString(this.accountIndex, Strings.BACK))
				}, 1);
				break;
			case 11 :
				// Repeats the own-status check from case 4 because this case is reached separately
				// and enableSending must be set again.
				AppController2.getInstance();
				if (AppController2.getCommunityData(this.accountIndex).getOwnContact().getStatus() != 5) {
					AppController2.getInstance();
					if (AppController2.getCommunityData(this.accountIndex).getOwnContact().getStatus() == 2) {
						enableSending = ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enableSendingWhenInvisible", true);
					}
				} else {
					enableSending = ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enableSendingWhenInvisible", true);
				}
				
				// isUserCarousel is declared under case 4 but is in scope for the whole switch.
				// Case 4's initializer never runs on this path, so the value has to be assigned
				// here before it is used.
				isUserCarousel = ConfigManager.getInstance().getBoolean("DisplayUserCarousel", false);
				// A shorter form of the main menu, with no unread, add-contact, contacts, chat
				// groups, settings or blocked entries, and with HELP_SECONDARY in place of
				// HELP_MAIN as the help text.
				menu = new MenuLayer(new Command2[] {
					// you
					isUserCarousel ? null : new Command2(new ContactMenu(16, this.accountIndex),
							Strings.getString(this.accountIndex, Strings.PROFILE), 
							-1, 2),
					// send to
					ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "sendMessageTo", true) && enableSending ? 
							new Command2(new ScreenNavigator(this.accountIndex, 8), Strings.getString(this.accountIndex, Strings.SEND_MESSAGE_TO)) : null,
					// send to many
					ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enableSendMessageToMany", true) && 
													enableSending && CallLogScreen.getInstance(this.accountIndex).getItemCount() > 1 ? 
							new Command2(new ScreenNavigator(this.accountIndex, 22),
									Strings.getString(this.accountIndex, Strings.SEND_TO_MANY)) : null,
					// close conversations
					ConversationManager.getInstance().getFolderCount(this.accountIndex) > 0 ? new Command2(new ActionTask(this.accountIndex, 15),
								Strings.getString(this.accountIndex, Strings.CLOSE_CONVERSATIONS)) : null,
					// about
					new Command2(new ScreenNavigator(this.accountIndex, 9),
							Strings.getString(this.accountIndex, Strings.ABOUT)),
					// help
					new Command2(new ActionTask(this.accountIndex, 14, Strings.getString(this.accountIndex, Strings.HELP_SECONDARY)),
							Strings.getString(this.accountIndex, Strings.HELP)),
					// sign out
					new Command2(new ActionTask(this.accountIndex, 12),
											Strings.getString(this.accountIndex, Strings.SIGN_OUT)),
					// exit
					this.backItem,
				}, 0);
				break;
			case 13 :
				menu = new MenuLayer(new Command2[] {
					new Command2(new ActionTask(this.accountIndex, 20), 
										Strings.getString(this.accountIndex, Strings.INVITE))
				});
				break;			
			// generic menu passed as data
			case 14 :
				// Data of any type other than MenuLayer makes the cast throw ClassCastException,
				// which is caught, so menu stays null and run shows nothing.
				try {
					menu = (this.data != null) ? (MenuLayer) this.data : null;					
				} catch (Exception e) { }				
				break;			
			// contact menu
			case 15 :
			case 17 :
				// With null data the menu uses whatever contact items the last fill left.
				// Otherwise the Hashtable must hold a Boolean under isSearch, or unboxing it
				// throws NullPointerException.
				boolean isSearch = false;
				Contact2 contact = null;
				if (this.data != null) {
					Hashtable params = (Hashtable) this.data;
					isSearch = ((Boolean) params.get("isSearch")).booleanValue();
					contact = (Contact2) params.get("contact");
				}				
				menu = buildContactMenu(this.accountIndex, contact, isSearch);
				break;			
			// profile update menu
			case 16 :
				menu = buildProfileMenu(this.accountIndex);
				break;			
			// search result menu
			case 18 :
				// data must be a Contact2. It is wrapped with isSearch true so the first entry
				// opens a type 15 menu in search mode. Its label is Contacts for an existing
				// contact and Profile for anyone else.
				isCarousel = ConfigManager.getInstance().getBoolean("DisplayContactCarousel", false);
				Hashtable searchParams = new Hashtable();
				searchParams.put("isSearch", new Boolean(true));
				searchParams.put("contact", this.data);
				String contactKey = ((Contact2) this.data).getKey();
				AppController2.getInstance();
				boolean hasContact = AppController2.getCommunityData(this.accountIndex).isContact(contactKey);
				String contactLabel = Strings.getString(this.accountIndex, Strings.CONTACTS);
				if (!hasContact) {
					contactLabel = Strings.getString(this.accountIndex, Strings.PROFILE);
				}
				menu = new MenuLayer(new Command2[] {
					isCarousel ? null : new Command2(new ContactMenu(15, searchParams, this.accountIndex), contactLabel, -1, 2),
					new Command2(new ScreenNavigator(this.accountIndex, 28), Strings.getString(this.accountIndex, Strings.NEW_SEARCH)),
					new Command2(new ScreenNavigator(this.accountIndex, 5),
							Strings.getString(this.accountIndex, Strings.SEARCH_BACK))
				}, 1);
				break;
			case 19 :
				// Type 19 is the same as type 18 except that it has a join command and its
				// new-search target is 29 instead of 28.
				menu = new MenuLayer(new Command2[] {
					new Command2(new CommandTask("JOIN"),
							Strings.getString(this.accountIndex, Strings.JOIN)),
					new Command2(new ScreenNavigator(this.accountIndex, 29), Strings.getString(this.accountIndex, Strings.NEW_SEARCH)),
					new Command2(new ScreenNavigator(this.accountIndex, 5),
							Strings.getString(this.accountIndex, Strings.SEARCH_BACK))
				}, 1);
				break;
			// group chat contacts menu 
			case 20 :
				// When the main screen is not the import screen, the menu stays null and run shows nothing.
				if (MainCanvas.getInstance().getMainScreen() instanceof HelpScreen) {
					HelpScreen group = (HelpScreen) MainCanvas.getInstance().getMainScreen();
					menu = new MenuLayer(new Command2[] {
						new Command2(new ActionTask(this.accountIndex, 52, group),
								Strings.getString(this.accountIndex, Strings.SELECT_ALL)),
						new Command2(new ActionTask(this.accountIndex, 53, group), 
								Strings.getString(this.accountIndex, Strings.DESELECT_ALL)),
						new Command2(new ActionTask(this.accountIndex, 17, group.getMembers()), 
								Strings.getString(this.accountIndex, Strings.ADD_SELECTED))
					}, 1);
				}
				break;
			case 21 :
			case 22 :			
				// Types 21 and 22 share one menu, where the second slot is always null and the
				// third slot holds the sign-in item.
				menu = new MenuLayer(new Command2[] {
					new Command2(new CommandTask("ADD"),
							Strings.getString(this.accountIndex, Strings.ADD)),
					null,
					getSignInItem(),
					new Command2(new ActionTask(this.accountIndex, 14, Strings.getString(this.accountIndex, Strings.HELP_ADD_CONTACT)),
							Strings.getString(this.accountIndex, Strings.HELP))
				});
				break;
			case 23 :
				menu = ((ConversationScreen2) screen).getMenu();
				break;
			case 24 :
				// Both config flags default to false, so with no config both slots are null and
				// the menu is empty.
				menu = new MenuLayer(new Command2[] {
					ConfigManager.getInstance().getBoolean("enableCameraCapture", false) ?
								new Command2(new ActionTask(this.accountIndex, 39),
								Strings.getString(this.accountIndex, Strings.TAKE_PHOTO)) : null,
					ConfigManager.getInstance().getBoolean("enablePictureViewer", false) ?
								new Command2(new ScreenNavigator(this.accountIndex, 37),
								Strings.getString(this.accountIndex, Strings.PICTURES)) : null
				}, 1);
				break;
			case 25 :					
				menu = new MenuLayer(new Command2[] {
					(new Command2(new ActionTask(this.accountIndex, 41),
							Strings.getString(this.accountIndex, Strings.OPEN))),
					(new Command2(new ActionTask(this.accountIndex, 22),
							Strings.getString(this.accountIndex, Strings.SEND)))
				}, 0);
				break;
			case 26 : 
				// data must be a Hashtable with a String under text and an Integer under style.
				// The style is passed to MenuLayer as its second argument.
				Hashtable params = (Hashtable) this.data;				
				String recipient = (String) params.get("text");
				int returnTo = ((Integer) params.get("style")).intValue();
								
				Command2 recipientItem1 = null;
				Command2 recipientItem2 = null;
				Command2 recipientItem3 = null;
				Command2 recipientItem4 = null;
				Command2 recipientItem5 = null;
				
				// The messenger-id and email checks exclude each other, so at most one of the
				// first two items is set. The phone check below runs regardless.
				if (TextUtil.isMessengerId(this.accountIndex, recipient)) {
					recipientItem1 = new Command2(new ActionTask(this.accountIndex, 24, recipient), 
							Strings.getString(this.accountIndex, Strings.SHOW_PICTURE));					
				} else if (TextUtil.indexOfEmail(recipient, 0, recipient.length()) != -1) {
					recipientItem2 = new Command2(new ActionTask(this.accountIndex, 51, recipient),
							Strings.getString(this.accountIndex, Strings.OPEN_LINK));					
				} 
				
				// The number counts as valid when the first element of the array from
				// checkPhoneNumber is 0. It is normalized first, so Call, SMS and MMS all receive
				// the normalized form. For example, a valid number that is not a messenger id,
				// with default config, fills slots 3 and 4 and leaves slots 1, 2 and 5 null.
				if (TextUtil.checkPhoneNumber(recipient, 0, recipient.length())[0] == 0) {
					recipient = TextUtil.normalizePhoneNumber(recipient);					
					 recipientItem3 = new Command2(new ActionTask(this.accountIndex, 49, recipient),
							 Strings.getString(this.accountIndex, Strings.CALL));
					 if (ConfigManager.getInstance().getBoolean("EnableConvSms", true)) {
						 recipientItem4 = new Command2(new ActionTask(this.accountIndex, 50, recipient), 
								 Strings.getString(this.accountIndex, Strings.SEND_SMS));
					 }
					 if (ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "enableSendMMS", false)) {
						 recipientItem5 = new Command2(new ActionTask(this.accountIndex, 68, recipient),
								 Strings.getString(this.accountIndex, Strings.SEND_MMS));
					 }
					 ConfigManager.getInstance();
				}

				menu = new MenuLayer(new Command2[] {
					recipientItem1,
					recipientItem2,
					recipientItem3,					
					recipientItem4,					
					recipientItem5
				}, returnTo);								
				break;
			case 27 :								
				Command2 keypadItem = null; 
				if (!ConfigManager.getInstance().getBoolean("mandatoryT9", false)) { 
					String label;
					
					if (TextInputScreen.isKeypadActive()) {
						label = Strings.getString(this.accountIndex, Strings.HIDE_KEYPAD);
					} else { 
						label = Strings.getString(this.accountIndex, Strings.SHOW_KEYPAD);
					}
					
					keypadItem = new Command2(new ActionTask(this.accountIndex, 54), label);				
				}
 				// On a SendToManyScreen the first entry reuses that screen's own left command
 				// holder. On any other screen the slot is null.
 				BaseListScreen current = MainCanvas.getInstance().getMainScreen(); 
 				Command2 selectRecipientItem = null;
 				if (current instanceof SendToManyScreen) { 
 					selectRecipientItem = ((SendToManyScreen) current).getLeftCommandHolder();
 				}
 				
 				menu = new MenuLayer(new Command2[] {
					selectRecipientItem,
					new Command2(new ActionTask(this.accountIndex, 55),  Strings.getString(this.accountIndex, Strings.EMOTICONS)),
					new Command2(new CommandTask("QUICK_TEXT"),  Strings.getString(this.accountIndex, Strings.QUICK_TEXT)),					
					new Command2(new CommandTask("BACK"), Strings.getString(this.accountIndex, Strings.BACK))
				});				
				break;			
			case 28 :
				// data must be the invitation id as a String. It is passed to every action in this
				// menu.
				String id = (String) this.data;
				Command2 item = null;
				// The details entry is hidden while the shared static flag isContactSelected is
				// true.
				if (!CommunityUIHandler.isContactSelected) {
					item = new Command2(new ActionTask(this.accountIndex, 58, id), Strings.getString(this.accountIndex, Strings.INVITATION_DETAILS));
				}

				Command2 item1 = null;
				if (ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "showAllowOption", false)) {
					item1 = new Command2(new ActionTask(this.accountIndex, 61, id), 
							Strings.getString(this.accountIndex, Strings.ALLOW));
				}
				
				// Decline is the only entry that never depends on a flag. Allow and Ignore both
				// default to off.
				Command2 item2 = new Command2(new ActionTask(this.accountIndex, 59, id), Strings.getString(this.accountIndex, Strings.DECLINE));				
				Command2 item3 = null;
				if (ConfigManager.getInstance().getCommunityBoolean(this.accountIndex, "showIgnoreOption", false)) {
					item3 = new Command2(new ActionTask(this.accountIndex, 60, id), Strings.getString(this.accountIndex, Strings.IGNORE));
				}				
				menu = new MenuLayer(new Command2[] {
				    item,
					item1,
					item2,
					item3
				});
				// Building this menu acknowledges the account's alert as a side effect, even if
				// run later shows nothing.
				AlertManager.getInstance().acknowledge(this.accountIndex);
				break; 			
			case 29 :
				// The submenu reached from option 3 in case 8, combining the two forms that
				// options 1 and 2 offer on their own.
				menu = new MenuLayer(new Command2[] { 
					new Command2(new ActionTask(this.accountIndex, 64), Strings.getString(this.accountIndex, Strings.PUBLIC_CHAT_LIST)),
					new Command2(new ScreenNavigator(this.accountIndex, 29), Strings.getString(this.accountIndex, Strings.DISCOVER_PUBLIC))
				});
				break;
			case 30 :
				// Unlike the other cases, this one uses the four-argument MenuLayer constructor
				// with no items.
				menu = new MenuLayer(this.accountIndex, null, 0, 1);
				break;
			case 31 :
				// The first slot is always null. The sign-in slot may be null too, so the
				// save-token command may be the only entry.
				menu = new MenuLayer(new Command2[] {
					null,
					getSignInItem(),
					new Command2(new CommandTask(CommandTask.SAVE_TOKEN), Strings.getString(this.accountIndex, Strings.SAVE))
				}, 1);
				break;
			case 32 :
				// Built with the account-aware MenuLayer constructor, and otherwise the same
				// layout as type 31 with a send command.
				menu = new MenuLayer(
					this.accountIndex, 
					new Command2[] {
						null,
						getSignInItem(),			
						new Command2(new CommandTask("SEND"),
								Strings.getString(this.accountIndex, Strings.SEND))
					},
					0, 
					0);
				 break;
		}
		return menu;
	}

	/**
	 * The menu is built at the moment it is shown, so flags, counts and selection are read fresh
	 * on each run.
	 */
	public final void run() {
		MenuLayer menu = buildMenu();
		if (menu != null) { 
			// The left-soft delay is 5 by default and 0 when the split command line is in
			// landscape. It goes to showMenu unchanged.
			int leftSoftDelay = 5;
			if (UiStyle.isSplitCmdLineLandscape()) {
				leftSoftDelay = 0;
			}
			MainCanvas.getInstance().showMenu(menu, leftSoftDelay);		
		}
	}	

	/*
	 * Build UI for contact category
	 */
	private static MenuLayer buildContactMenu(int accountIndex, Contact2 contact, boolean isSearch) {
		// In search mode the cache is rebuilt in the short return form for the given contact.
		// Otherwise the Vector from the last fillContactItems call is used, so a non-search build
		// needs an earlier fill for this account. The items are copied into an array, and an empty
		// Vector gives null.
		if (isSearch) {
			contactMenuItems[accountIndex] = fillContactItems(accountIndex, contact, true);
		}
		
		MenuLayer menu = null;
		if (contactMenuItems[accountIndex].size() > 0) {
			Command2[] menuItems = new Command2[contactMenuItems[accountIndex].size()];
			for (int i = 0; i < menuItems.length; i++) {
				menuItems[i] = (Command2) contactMenuItems[accountIndex].elementAt(i);
			}
			menu = new MenuLayer(menuItems, 1);
		}
		return menu;
	}
	
	/**
	 * Reads the Vector that the main menu stored in add-menu mode. When that Vector is empty the
	 * result is null rather than an empty menu.
	 */
	private static MenuLayer buildAddContactMenu(int accountIndex) {
		MenuLayer menu = null;
		if (addContactItems[accountIndex].size() > 0) {
			Command2[] menuItems = new Command2[addContactItems[accountIndex].size()];
			for (int i = 0; i < menuItems.length; i++) {
				menuItems[i] = (Command2) addContactItems[accountIndex].elementAt(i);
			}
			menu = new MenuLayer(menuItems, 1);
		}
		return menu;
	}
	
	/**
	 * Builds the full contact list. As a side effect it replaces the account's cache, which later
	 * type 15 menus and getItemText read.
	 */
	public static Vector getContactMenuItems(int accountIndex, Contact2 contact) {
		return fillContactItems(accountIndex, contact, false);
	}

	
	/*
	 * Fills contact items
	 */
	private static Vector fillContactItems(int accountIndex, Contact2 contact, boolean isReturn) {
		// There are two modes. A null contact or isReturn gives a short list, and the full list is
		// built below. A null contact always yields a new empty Vector, whatever isReturn is.
		if (contact == null || isReturn) {
			if (isReturn && contact != null) {  
				contactMenuItems[accountIndex] = new Vector();
				
				AppController2.getInstance();
				boolean hasContact = AppController2.getCommunityData(accountIndex).isContact(contact.getKey());				
				String label = Strings.getString(accountIndex, Strings.TITLE_DETAILS);
				// For a non-contact, "add to contacts" goes in ahead of the details item, and the
				// details label switches to "view details". For example, a stranger gives two items
				// and an existing contact gives one.
				if (!hasContact) {
					label = Strings.getString(accountIndex, Strings.VIEW_DETAILS);
					contactMenuItems[accountIndex].addElement(new Command2(new ActionTask(accountIndex, 17, contact), 
							 Strings.getString(accountIndex, Strings.ADD_TO_CONTACTS), 17));
				}				
				contactMenuItems[accountIndex].addElement(new Command2(new ActionTask(accountIndex, 13, contact),
						label, 13));				
			} else {
				contactMenuItems[accountIndex] = new Vector();
			}	
			
			return contactMenuItems[accountIndex];
		}
		
		// Full mode always discards the previous cache and builds a new Vector for this account.
		String contactKey = contact.getKey();
		AppController2.getInstance();
		boolean hasContact = AppController2.getCommunityData(accountIndex).isContact(contactKey);
		boolean isWaitingAuth = ConversationManager.isAwaitingAuthorization(contact, accountIndex);
		String label = null;
		contactMenuItems[accountIndex] = new Vector();
		AppController2.getInstance();
		// The label variable is reused here. It first holds the details label and is then
		// overwritten with the deny label, which the third item picks up. Moving the third item
		// above the reassignment would give it the details label.
		if (isWaitingAuth) { 
			// contact details
			label = Strings.getString(accountIndex, Strings.VIEW_DETAILS);
			
			// While authorization is pending the list always has exactly three items: details,
			// then Delete for an existing contact or Add to Contacts for anyone else, then Deny.
			if (hasContact) {
				label = Strings.getString(accountIndex, Strings.TITLE_DETAILS);
			}  			
			contactMenuItems[accountIndex].addElement(new Command2(new ActionTask(accountIndex, 13, contact),
						label, 13));
			
			// delete or add to contacts
			if (hasContact) {
				label = Strings.getString(accountIndex, Strings.DENY);
				contactMenuItems[accountIndex].addElement(new Command2(new ActionTask(accountIndex, 6, contact), 
						Strings.getString(accountIndex, Strings.DELETE), 6));
			} else {
				label = Strings.getString(accountIndex, Strings.DENY);
				contactMenuItems[accountIndex].addElement(new Command2(new ActionTask(accountIndex, 19, contact), 
						 Strings.getString(accountIndex, Strings.ADD_TO_CONTACTS), 17));
			}

			// deny
			contactMenuItems[accountIndex].addElement(new Command2(new ActionTask(accountIndex, 8, contact),
						 label, 8));
		} else {
			// invitation			
			if (isWaitingAuth || contact.getInvitation() != null) {  
				// In this branch isWaitingAuth is false, so the auth request item depends only on
				// the contact carrying an invitation.
				contactMenuItems[accountIndex].addElement(new Command2(new ActionTask(accountIndex, 10, contact),
						 Strings.getString(accountIndex, Strings.AUTH_REQUEST), 10));
			}			

			if (hasContact) { 
				label = Strings.getString(accountIndex, Strings.TITLE_DETAILS);
				
				// Menu for sending files
				boolean isSonyEricsson = ConversationManager.getInstance().canSendFile(accountIndex, contact);
				// The send-file submenu (type 24) is offered only to existing contacts for whom
				// canSendFile reports true.
				if (isSonyEricsson) {
					contactMenuItems[accountIndex].addElement(new Command2( new ContactMenu(24, accountIndex), 
							Strings.getString(accountIndex, Strings.SEND_FILE), -1, 2));
				}				
			} else { 
				label = Strings.getString(accountIndex, Strings.VIEW_DETAILS);				
			}			
			
			// contact details
			contactMenuItems[accountIndex].addElement(new Command2(new ActionTask(accountIndex, 13, contact),
						label, 13));

			// delete
			if (hasContact) {
				// Example without a pending authorization, with no invitation, no file sending and
				// default flags. An existing contact gets Details, Delete, Block and Block and
				// Delete, which is four items. A stranger gets View Details and Block, which is
				// two items.
				contactMenuItems[accountIndex].addElement(new Command2(new ActionTask(accountIndex, 6, contact), 
						Strings.getString(accountIndex, Strings.DELETE), 6));
			} 		
			
			boolean enableBlock = ConfigManager.getInstance().getCommunityBoolean(accountIndex, "enableBlockContact", true);
			boolean isEnableRenameContact = false;
			// Block on its own needs both flags, and both default to true. Block and delete needs
			// only the block flag and an existing contact.
			if (enableBlock) { 
				if (ConfigManager.getInstance().getCommunityBoolean(accountIndex, "enableBlockWithoutDelete", true)) {
					// block without delete
					contactMenuItems[accountIndex].addElement(new Command2(new ActionTask(accountIndex, 7, contact), 
							Strings.getString(accountIndex, Strings.BLOCK), 7));
				}
				
				if (hasContact) { 
					// block and delete
					contactMenuItems[accountIndex].addElement(new Command2(new ActionTask(accountIndex, 9, contact), 
							Strings.getString(accountIndex, Strings.BLOCK_AND_DELETE), 9));
				}
			}
			
			isEnableRenameContact = ConfigManager.getInstance().getCommunityBoolean(accountIndex, "enableRenameContact", false);
			// Rename is offered only for existing contacts and is off by default. It opens
			// navigator target 33 with the contact in a Hashtable.
			if (hasContact && isEnableRenameContact) { 
				label = Strings.getString(accountIndex, Strings.RENAME_CONTACT);
				Hashtable params = new Hashtable();
				params.put("contact", contact);
				contactMenuItems[accountIndex].addElement(new Command2(new ScreenNavigator(accountIndex, 33, params), 
						label, 33));
			}
			
			boolean isEnableCallContact = ConfigManager.getInstance().getCommunityBoolean(accountIndex, "enableCallContact", false);
			boolean isEnableSendSMSToContact = ConfigManager.getInstance().getCommunityBoolean(accountIndex, "enableSendSMSToContact", false);
			ConfigManager.getInstance().getCommunityBoolean(accountIndex, "enableSendMMS", false);
			
			ConfigManager.getInstance();
			// Call uses the contact's phone number and passes it directly. The SMS entry checks
			// the mobile number but passes only the contact key, under contactKey. A null or empty
			// number hides its entry.
			String phoneNumber = contact.getPhoneNumber();
			if (isEnableCallContact && phoneNumber != null && !phoneNumber.equals("")) {
				contactMenuItems[accountIndex].addElement(new Command2(new ActionTask(accountIndex, 49, phoneNumber), 
						Strings.getString(accountIndex, Strings.CALL)));
			}
			
			phoneNumber = contact.getMobileNumber();
			if (isEnableSendSMSToContact && phoneNumber != null && !phoneNumber.equals("")) {
				Hashtable params = new Hashtable();
				params.put("contactKey", contact.getKey());
				contactMenuItems[accountIndex].addElement(new Command2(
						new ScreenNavigator(accountIndex, 44, params),
									Strings.getString(accountIndex, Strings.SEND_SMS)));
			}
		}
		
		return contactMenuItems[accountIndex];
	}
	
	/*
	 * Gets contact item text
	 */
	public static String getItemText(int accountIndex, int index) {
		 // The index refers to the current cached list, so it is valid only against the fill that
		 // built the menu on screen. Out of range it throws ArrayIndexOutOfBoundsException.
		 return ((Command2) contactMenuItems[accountIndex].elementAt(index)).getLabel();		 
	}	
	
	/*
	 * Build UI for profile category 
	 */
	private static MenuLayer buildProfileMenu(int accountIndex) {
		MenuLayer menu = null;
		// Reads profileItems without filling it, so type 16 relies on fillProfileItems or
		// getProfileItemText having run for this account first.
		if (profileItems[accountIndex].size() > 0) {
			Command2[] menuItems = new Command2[profileItems[accountIndex].size()];
			for (int i = 0; i < menuItems.length; i++) {
				menuItems[i] = (Command2) profileItems[accountIndex].elementAt(i);
			}		
			menu = new MenuLayer(menuItems, 1);			
		}
		return menu;
	}
	
	public static Vector getStatusItems(int accountIndex) {		
		// Built only once per account and then kept for the rest of the run. Status patterns read
		// from config afterwards do not change it.
		if (statusItems[accountIndex] == null) { 
			statusItems[accountIndex] = new Vector();
			Object[] statusPatterns = ConfigManager.getInstance().getStatusPatterns(accountIndex);		
			for (int i = 0; i < statusPatterns.length; i++) {
				String status = ((String[]) statusPatterns[i])[0];
				String message = null;
				// The first string of each pattern is parsed as a number, and a non-numeric value
				// throws NumberFormatException. Status 2 is always skipped. For example, patterns
				// starting with 1, 2 and 5 yield items for 1 and 5 only.
				int stat = Integer.parseInt(status);
				if (stat == 2) {
					continue;
				}
				String text = Strings.getStatusName(accountIndex, stat, true);
				// Each item carries its status both as an Integer in the action and as the third
				// Command2 argument.
				statusItems[accountIndex].addElement(new Command2(new ActionTask(accountIndex, 11, new Integer(stat)),
								text, stat));
			}
		}		
		return statusItems[accountIndex];
	}
	
	public static Vector fillProfileItems(int accountIndex) {		
		// A new Vector is built on each call. With no own contact it is returned empty.
		profileItems[accountIndex] = new Vector();
		AppController2.getInstance();
		Contact2 contact = AppController2.getCommunityData(accountIndex).getOwnContact();
		if (contact != null) {
			// status
			Vector statusItems = getStatusItems(accountIndex);
			for (int i = 0; i < statusItems.size(); i++) {
				// These are the same Command2 objects held in the status cache, not copies, so
				// both lists share them.
				profileItems[accountIndex].addElement(statusItems.elementAt(i));
			}
				
			// status message
			if (ConfigManager.getInstance().getCommunityBoolean(accountIndex, "supportedOwnStatusTextChange", true)) { 
				Hashtable params = new Hashtable();
				AppController2.getInstance();
				// The current status text is read once here. If it changes later, this entry still
				// holds the old text until the next fill.
				params.put("text", AppController2.getCommunityData(accountIndex).getOwnContact().getStatusText());
				profileItems[accountIndex].addElement(new Command2(new ScreenNavigator(accountIndex, 12, params), 
						Strings.getString(accountIndex, Strings.STATUS_MESSAGE),
										12));
			}
			
			// change identity
			Hashtable params = new Hashtable();
			params.put("contact", contact); 
			// The change-identity entry is always added when an own contact exists. It comes after
			// the status entries and the optional status-message entry.
			profileItems[accountIndex].addElement(new Command2(new ScreenNavigator(accountIndex, 13, params), 
					Strings.getString(accountIndex, Strings.CHANGE_IDENTITY),
								13));	
			
			// public identity
			if (ConfigManager.getInstance().getCommunityBoolean(accountIndex, "enablePublicIdentity", false)) { 
				profileItems[accountIndex].addElement(new Command2(new ActionTask(accountIndex, 34),
										Strings.getString(accountIndex, Strings.PUBLIC_IDENTITY)));
			}
		}
		
		return profileItems[accountIndex];
	}
	
	/**
	 * Gets profile item's text
	 */
	public static String getProfileItemText(int accountIndex, int index) {		
		// Fills the cache only if it has never been built. An existing list is used as it stands,
		// even if account state has changed since.
		if (profileItems[accountIndex] == null) { 
			profileItems[accountIndex] = fillProfileItems(accountIndex);
		}
		return (((Command2) profileItems[accountIndex].elementAt(index)).getLabel());
	}
	
	public final Command2 getSignInItem() {
		// Needs one of the two flags, QWERTY input and a hidden keypad. The returned item carries
		// the current community index from AppController2, not this instance's accountIndex, and
		// uses the global SYMBOLS label.
		if ((this.online || this.signedIn) && InputConfig.isQwertyEnabled() && !TextInputScreen.isKeypadActive()) { 
			AppController2.getInstance();
			return new Command2(new ActionTask(AppController2.getCurrentCommunity(), 72),
					Strings.getGlobalString(Strings.SYMBOLS));
		}
		return null;
	}
	
	public final void setSignedIn(boolean signedIn) {
		// Only affects later calls to getSignInItem. A menu that has already been built keeps its
		// entries.
		this.signedIn = signedIn;
	}
	
	public final void setOnline(boolean online) {
		this.online = online; 
	}

	/*
	 * The two flags and the sign-in item under the names that other screens use.
	 */

	public final void setEnabled(boolean online) {
		// setEnabled maps to the online flag, while setActive and setChecked both map to the
		// signed-in flag.
		setOnline(online);
	}

	public final void setActive(boolean signedIn) {
		setSignedIn(signedIn);
	}

	public final void setChecked(boolean signedIn) {
		setSignedIn(signedIn);
	}

	/**
	 * Returns a new item on each call, or null under the same conditions as getSignInItem.
	 */
	public final Command2 getEntry() {
		return getSignInItem();
	}
}
