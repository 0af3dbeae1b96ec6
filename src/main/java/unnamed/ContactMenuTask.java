/*
 * Builds the option menus for one account and, when run, shows the chosen menu on screen. The menu
 * depends on an action id and an optional argument given at construction. Static per-account
 * vectors cache the item lists for contacts, statuses, profile and add-contact entries. The public
 * static builders fill these caches and the private screen helpers copy them into MenuScreen
 * arrays. Call order matters: a contact menu that is not rebuilt, the profile menu and the
 * add-contact menu each read a cache that an earlier call must already have filled for that
 * account. buildMenu switches on the action id, and run shows the result only when one was built.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance is one pending menu request. Menu items themselves often hold further
 * ContactMenuTask instances, so choosing such an item runs a nested request and opens a submenu.
 */
public final class ContactMenuTask extends Task {

    /**
     * Holds one item list per account, indexed by accountIndex in the range 0 to communityCount-1.
     * Each call to buildContactItems replaces the list, and getItemLabel and contactScreen read
     * whatever list was built last.
     */
    private static Vector[] contactItems = new Vector[CommunityController.communityCount];
    /**
     * Built lazily once per account by getStatusItems and never rebuilt afterwards, so status
     * patterns read later from configuration do not change these items.
     */
    private static Vector[] statusItems = new Vector[CommunityController.communityCount];
    /**
     * Replaced by a fresh vector on every getProfileItems call. The status items it contains are
     * the same objects as in statusItems, not copies.
     */
    private static Vector[] profileItems = new Vector[CommunityController.communityCount];
    /**
     * Filled only by buildMenu case 4 when the community flag modeAddMenu is on. Case 6 reads it
     * afterwards.
     */
    private static Vector[] addContactItems = new Vector[CommunityController.communityCount];
    private int accountIndex;
    private int actionId;
    /**
     * Its expected type depends on actionId: a MenuScreen for 14, a Hashtable for 15, 17 and 26,
     * and a Contact2 for 18.
     */
    private Object argument;
    /**
     * Built once per instance with controller action 26. It is appended as the last entry of the
     * menus for ids 1 to 4 and 11.
     */
    private ArrowedItem mainItem;

    public ContactMenuTask(int actionId, int accountIndex) {
        super(false);
        this.actionId = actionId;
        this.accountIndex = accountIndex;
        this.mainItem = new ArrowedItem(new UserControllerAction(this.accountIndex, 26), Strings.get(this.accountIndex, Strings.MAIN_ITEM));
    }

    public ContactMenuTask(int actionId, Object argument, int accountIndex) {
        this(actionId, accountIndex);
        this.argument = argument;
    }

    /**
     * Always takes the branch where the flag is false, so the full item set is built for a
     * non-null contact. The result also stays in contactItems, and contactScreen reuses it when
     * its own flag is false.
     */
    public static Vector getContactItems(int accountIndex, Contact2 contact) {
        return buildContactItems(accountIndex, contact, false);
    }

    /**
     * itemIndex is a position in the list built last for this account. An index past its size
     * makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
     */
    public static String getItemLabel(int accountIndex, int itemIndex) {
        ArrowedItem item = (ArrowedItem)contactItems[accountIndex].elementAt(itemIndex);
        return item.getLabel();
    }

    /**
     * Each status pattern is a String array whose first element must parse as an int; otherwise
     * parseInt throws NumberFormatException. Every item runs controller action 11 with the status
     * id and also carries that id as its item id.
     */
    public static Vector getStatusItems(int accountIndex) {
        if (statusItems[accountIndex] == null) {
            statusItems[accountIndex] = new Vector();
            Object[] patterns = ConfigurationManager.getInstance().getStatusPatterns(accountIndex);
            for (int i = 0; i < patterns.length; i++) {
                int statusId = Integer.parseInt(((String[]) patterns[i])[0]);
                // status id 2 gets no menu item
                if (statusId != 2) {
                    String statusLabel = Strings.getStatusLabel(accountIndex, statusId, true);
                    statusItems[accountIndex].addElement(new ArrowedItem(new UserControllerAction(accountIndex, 11, new Integer(statusId)), statusLabel, statusId));
                }
            }
        }
        return statusItems[accountIndex];
    }

    /**
     * Returns an empty vector when the account has no own contact. Example: with three status
     * patterns, one of them id 2, status-text change enabled and public identity disabled, the
     * list is two status items, then write status text, then my profile, four items in all.
     */
    public static Vector getProfileItems(int accountIndex) {
        profileItems[accountIndex] = new Vector();
        CommunityController.getInstance();
        Contact2 contact = CommunityController.getUserController(accountIndex).getOwnContact();
        if (contact != null) {
            // Uses the cached status list, so the status part of the profile menu stays as first
            // built.
            Vector items = getStatusItems(accountIndex);
            int size = items.size();
            for (int i = 0; i < size; i++) {
                profileItems[accountIndex].addElement(items.elementAt(i));
            }

            // Defaults to true, so the write-status-text entry appears unless the community config
            // turns it off.
            boolean supportedOwnStatusTextChange = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "supportedOwnStatusTextChange", true);
            if (supportedOwnStatusTextChange) {
                Hashtable params = new Hashtable();
                CommunityController.getInstance();
                // The own contact's extra value goes to screen 12 under the key "text".
                params.put("text", CommunityController.getUserController(accountIndex).getOwnContact().getExtra());
                Task writeStatusTextTask = new ScreenTask(accountIndex, 12, params);
                profileItems[accountIndex].addElement(new ArrowedItem(writeStatusTextTask, Strings.get(accountIndex, Strings.WRITE_STATUS_TEXT), 12));
            }
            Hashtable params = new Hashtable();
            params.put("contact", contact);
            Task myProfileTask = new ScreenTask(accountIndex, 13, params);
            profileItems[accountIndex].addElement(new ArrowedItem(myProfileTask, Strings.get(accountIndex, Strings.MY_PROFILE), 13));
            // Defaults to false. When on, the last entry runs controller action 34.
            boolean enablePublicIdentity = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enablePublicIdentity", false);
            if (enablePublicIdentity) {
                profileItems[accountIndex].addElement(new ArrowedItem(new UserControllerAction(accountIndex, 34), Strings.get(accountIndex, Strings.PUBLIC_IDENTITY)));
            }
        }
        return profileItems[accountIndex];
    }

    /**
     * Builds the profile list only if none exists yet. Otherwise the label comes from the list as
     * last built, which may predate later status or config changes.
     */
    public static String getProfileItemLabel(int accountIndex, int itemIndex) {
        if (profileItems[accountIndex] == null) {
            profileItems[accountIndex] = getProfileItems(accountIndex);
        }
        ArrowedItem item = (ArrowedItem)profileItems[accountIndex].elementAt(itemIndex);
        return item.getLabel();
    }

    /**
     * Chooses among three item sets. A non-null contact with a false flag gets the full set. A
     * non-null contact with a true flag gets just add and send. A null contact gets an empty list.
     * The result is stored in contactItems and returned.
     */
    private static Vector buildContactItems(int accountIndex, Contact2 contact, boolean contactOnline) {
        if (contact != null && !contactOnline) {
            String name = contact.getName();
            CommunityController.getInstance();
            boolean inContactList = CommunityController.getUserController(accountIndex).isInContactList(name);
            boolean canSend = ConversationManager.canSendToContact(contact, accountIndex);
            contactItems[accountIndex] = new Vector();
            CommunityController.getInstance();
            // An account awaiting authorization always gets exactly three items: send, then
            // contact info or add-to-contacts, then authorize. The authorize label changes when
            // the contact is not yet in the list.
            if (CommunityController.getUserController(accountIndex).isAwaitingAuthorization(name)) {
                String contactName;
                if (inContactList) {
                    contactName = Strings.get(accountIndex, Strings.SEND_TO_CONTACT);
                } else {
                    contactName = Strings.get(accountIndex, Strings.SEND_TO_NON_CONTACT);
                }
                UserControllerAction sendTask = new UserControllerAction(accountIndex, 13, contact);
                contactItems[accountIndex].addElement(new ArrowedItem(sendTask, contactName, 13));
                String authorizeLabel;
                if (inContactList) {
                    authorizeLabel = Strings.get(accountIndex, Strings.AUTHORIZE);
                    UserControllerAction infoTask = new UserControllerAction(accountIndex, 6, contact);
                    contactItems[accountIndex].addElement(new ArrowedItem(infoTask, Strings.get(accountIndex, Strings.CONTACT_INFO), 6));
                } else {
                    authorizeLabel = Strings.get(accountIndex, Strings.AUTHORIZE_AND_ADD);
                    // The add entry runs controller action 19 here, while the online branch below
                    // uses action 17.
                    UserControllerAction addTask = new UserControllerAction(accountIndex, 19, contact);
                    contactItems[accountIndex].addElement(new ArrowedItem(addTask, Strings.get(accountIndex, Strings.ADD_TO_CONTACTS), 17));
                }
                UserControllerAction authorizeTask = new UserControllerAction(accountIndex, 8, contact);
                contactItems[accountIndex].addElement(new ArrowedItem(authorizeTask, authorizeLabel, 8));
            } else {
                // Write message appears when sending is allowed or when the contact has an avatar,
                // even if sending is not allowed.
                if (canSend || contact.getAvatar() != null) {
                    UserControllerAction writeMessageTask = new UserControllerAction(accountIndex, 10, contact);
                    contactItems[accountIndex].addElement(new ArrowedItem(writeMessageTask, Strings.get(accountIndex, Strings.WRITE_MESSAGE), 10));
                }
                String contactName;
                if (inContactList) {
                    contactName = Strings.get(accountIndex, Strings.SEND_TO_CONTACT);
                    ConversationManager.getInstance();
                    if (ConversationManager.canSendPicture(accountIndex, contact)) {
                        // The send-picture entry opens a nested menu with action 24, the
                        // take-photo and picture-viewer choices, and is offered only for listed
                        // contacts.
                        Task redirection = new ContactMenuTask(24, accountIndex);
                        contactItems[accountIndex].addElement(new ArrowedItem(redirection, Strings.get(accountIndex, Strings.SEND_PICTURE), -1, 2));
                    }
                } else {
                    contactName = Strings.get(accountIndex, Strings.SEND_TO_NON_CONTACT);
                }
                UserControllerAction sendTask = new UserControllerAction(accountIndex, 13, contact);
                contactItems[accountIndex].addElement(new ArrowedItem(sendTask, contactName, 13));
                UserControllerAction infoTask = new UserControllerAction(accountIndex, 6, contact);
                contactItems[accountIndex].addElement(new ArrowedItem(infoTask, Strings.get(accountIndex, Strings.CONTACT_INFO), 6));
                // The account at yahooIndex gets neither block nor hide. The account at ocIndex
                // gets hide but not block. Example: a listed contact that can receive messages and
                // pictures, on another account with rename, call and SMS off, gets write message,
                // send picture, send, info, block and hide, six items.
                if (accountIndex != CommunityController.yahooIndex) {
                    if (accountIndex != CommunityController.ocIndex) {
                        UserControllerAction action = new UserControllerAction(accountIndex, 7, contact);
                        contactItems[accountIndex].addElement(new ArrowedItem(action, Strings.get(accountIndex, Strings.BLOCK_CONTACT), 7));
                    }
                    UserControllerAction action = new UserControllerAction(accountIndex, 9, contact);
                    contactItems[accountIndex].addElement(new ArrowedItem(action, Strings.get(accountIndex, Strings.HIDE_CONTACT), 9));
                }
                boolean enableRenameContact = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enableRenameContact", false);
                // Rename needs both the contact to be in the list and enableRenameContact, which
                // defaults to false. It opens screen 33 with the contact under key "contact".
                if (inContactList && enableRenameContact) {
                    String renameLabel = Strings.get(accountIndex, Strings.RENAME_CONTACT);
                    Hashtable params = new Hashtable();
                    params.put("contact", contact);
                    Task renameTask = new ScreenTask(accountIndex, 33, params);
                    contactItems[accountIndex].addElement(new ArrowedItem(renameTask, renameLabel, 33));
                }
                boolean enableCallContact = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enableCallContact", false);
                boolean enableSendSMSToContact = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enableSendSMSToContact", false);
                String notes = contact.getNote();
                // The call entry passes the contact's note text to controller action 49. A null or
                // empty note means no call entry.
                if (enableCallContact && notes != null && !notes.equals("")) {
                    UserControllerAction dialTask = new UserControllerAction(accountIndex, 49, notes);
                    contactItems[accountIndex].addElement(new ArrowedItem(dialTask, Strings.get(accountIndex, Strings.CALL)));
                }
                String phoneNumber = contact.getIdent();
                // The check is on the contact's ident, but screen 44 receives the contact's name
                // under "contactKey".
                if (enableSendSMSToContact && phoneNumber != null && !phoneNumber.equals("")) {
                    Hashtable hash = new Hashtable();
                    hash.put("contactKey", contact.getName());
                    Task sendSmsTask = new ScreenTask(accountIndex, 44, hash);
                    contactItems[accountIndex].addElement(new ArrowedItem(sendSmsTask, Strings.get(accountIndex, Strings.SEND_SMS)));
                }
            }
        } else if (contactOnline && contact != null) {
            contactItems[accountIndex] = new Vector();
            CommunityController.getInstance();
            boolean inContactList = CommunityController.getUserController(accountIndex).isInContactList(contact.getName());
            String contactName = Strings.get(accountIndex, Strings.SEND_TO_CONTACT);
            if (!inContactList) {
                contactName = Strings.get(accountIndex, Strings.SEND_TO_NON_CONTACT);
                UserControllerAction addTask = new UserControllerAction(accountIndex, 17, contact);
                contactItems[accountIndex].addElement(new ArrowedItem(addTask, Strings.get(accountIndex, Strings.ADD_TO_CONTACTS), 17));
            }
            UserControllerAction sendTask = new UserControllerAction(accountIndex, 13, contact);
            contactItems[accountIndex].addElement(new ArrowedItem(sendTask, contactName, 13));
        } else {
            // A null contact leaves an empty list, which makes contactScreen return null so run
            // shows nothing.
            contactItems[accountIndex] = new Vector();
        }
        return contactItems[accountIndex];
    }

    /**
     * Rebuilds the list only when the flag is true. Otherwise it copies the contactItems list as
     * last built, which must already exist for this account. It returns null when the list is
     * empty.
     */
    private static MenuScreen contactScreen(int accountIndex, Contact2 contact, boolean contactOnline) {
        ArrowedItem tableOfItems[];
        if (contactOnline) {
            contactItems[accountIndex] = buildContactItems(accountIndex, contact, true);
        }
        if (contactItems[accountIndex].size() > 0) {
            tableOfItems = new ArrowedItem[contactItems[accountIndex].size()];
            for (int i = 0; i < tableOfItems.length; i++) {
                tableOfItems[i] = (ArrowedItem)contactItems[accountIndex].elementAt(i);
            }

            return new MenuScreen(tableOfItems, 0, 1);
        } else {
            return null;
        }
    }

    /**
     * Expects addContactItems for this account to have been filled by case 4 with modeAddMenu on.
     * It returns null when that list is empty.
     */
    private static MenuScreen addContactScreen(int accountIndex) {
        ArrowedItem tableOfItems[];
        if (addContactItems[accountIndex].size() > 0) {
            tableOfItems = new ArrowedItem[addContactItems[accountIndex].size()];
            for (int i = 0; i < tableOfItems.length; i++) {
                tableOfItems[i] = (ArrowedItem)addContactItems[accountIndex].elementAt(i);
            }

            return new MenuScreen(tableOfItems, 0, 1);
        } else {
            return null;
        }
    }

    /**
     * Expects getProfileItems to have run for this account. It returns null when the list is
     * empty, for example when there was no own contact.
     */
    private static MenuScreen profileScreen(int accountIndex) {
        ArrowedItem tableOfItems[];
        if (profileItems[accountIndex].size() > 0) {
            tableOfItems = new ArrowedItem[profileItems[accountIndex].size()];
            for (int i = 0; i < tableOfItems.length; i++) {
                tableOfItems[i] = (ArrowedItem)profileItems[accountIndex].elementAt(i);
            }

            return new MenuScreen(tableOfItems, 0, 1);
        } else {
            return null;
        }
    }

    /**
     * Returns null for action ids with no case and for cases whose conditions produce no menu. run
     * then shows nothing.
     */
    public final MenuScreen buildMenu() {
        MenuScreen menuScreen;
        menuScreen = null;
        CommunityController.getInstance();
        // Only cases 9 and 23 use this, and they cast it to ConversationScreen and ChatScreen. Any
        // other active screen type there throws ClassCastException.
        Screen activeScreen = CommunityController.getActiveScreen(accountIndex);
        // Stays true unless the own contact's type is 2 or 5 and enableSendingWhenInvisible is
        // false. In that case the send-message-to and send-to-many entries are left out.
        boolean menuOnContactDetails = true;
        switch (actionId) {
            case 1:
            case 2:
            case 3:
                menuScreen = new MenuScreen(new ArrowedItem[] {
                    mainItem
                });
                break;

            case 4: {
                // When a carousel flag is true, the matching contacts-menu or profile-menu entry
                // is left null.
                boolean menuCarousel = ConfigurationManager.getInstance().getBoolean("DisplayContactCarousel", false);
                boolean menuCarousel1 = ConfigurationManager.getInstance().getBoolean("DisplayUserCarousel", false);
                CommunityController.getInstance();
                if (CommunityController.getUserController(accountIndex).getOwnContact().getType() != 5) {
                    CommunityController.getInstance();
                    if (CommunityController.getUserController(accountIndex).getOwnContact().getType() == 2) {
                        menuOnContactDetails = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enableSendingWhenInvisible", true);
                    }
                } else {
                    menuOnContactDetails = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enableSendingWhenInvisible", true);
                }
                ConversationManager.getInstance();
                // The chats entry needs rooms enabled and either the private or the public chat
                // flag. Both default to false here, while case 8 defaults them to true.
                boolean menuOrganiseChats = ConversationManager.isRoomsEnabled(accountIndex) && (ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enablePrivateChat", false) || ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enablePublicChat", false));
                if (ScreenManager.getInstance().getMainScreen() instanceof ContactListScreen3) {
                    ContactListScreen3 mainSCreen = (ContactListScreen3)ScreenManager.getInstance().getMainScreen();
                    // With no selection, or with a group selected in the contact list, the
                    // contacts-menu entry is dropped just as with the carousel flag.
                    if (mainSCreen.getSelectedItem() == null || (mainSCreen.getSelectedItem() instanceof ContactGroup)) {
                        menuCarousel = true;
                    }
                }
                ArrowedItem aoTem = null;
                // With modeAddMenu on, the add entry opens the cached add-contact submenu through
                // action 6. If all four options are off, the list stays empty, aoTem stays null
                // and slot 1 is empty. With modeAddMenu off, it opens screen 7 directly.
                boolean modeAddMenu = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "modeAddMenu", false);
                if (modeAddMenu) {
                    addContactItems[accountIndex] = new Vector();
                    boolean enableAddContactByMessengerId = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enableAddContactByMessengerId", false);
                    if (enableAddContactByMessengerId) {
                        Task addByMessengerIdTask = new ScreenTask(accountIndex, 42);
                        addContactItems[accountIndex].addElement(new ArrowedItem(addByMessengerIdTask, Strings.get(accountIndex, Strings.ADD_BY_MESSENGER_ID)));
                    }

                    boolean enableAddContactByMobileNumber = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enableAddContactByMobileNumber", false);
                    if (enableAddContactByMobileNumber) {
                        String addByMobileNumber = Strings.get(accountIndex, Strings.ADD_BY_MOBILE_NUMBER);
                        Task addByMobileNumberTask = new ScreenTask(accountIndex, 34);
                        addContactItems[accountIndex].addElement(new ArrowedItem(addByMobileNumberTask, addByMobileNumber, 34));
                    }

                    boolean enableImportAddressBook = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enableImportAddressBook", true);
                    // The address-book import also requires the microedition.pim.version system
                    // property, which a device supporting the JSR 75 PIM API sets.
                    if (enableImportAddressBook && System.getProperty("microedition.pim.version") != null) {
                        Task importAddresBookTask = new ScreenTask(accountIndex, 27);
                        addContactItems[accountIndex].addElement(new ArrowedItem(importAddresBookTask, Strings.get(accountIndex, Strings.IMPORT_ADDRESS_BOOK)));
                    }
                    boolean searchContacts = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "searchContacts", true);
                    if (searchContacts) {
                        Task searchContactsTask = new ScreenTask(accountIndex, 28);
                        addContactItems[accountIndex].addElement(new ArrowedItem(searchContactsTask, Strings.get(accountIndex, Strings.SEARCH_CONTACTS)));
                    }
                    if (addContactItems[accountIndex] != null && addContactItems[accountIndex].size() > 0) {
                        ContactMenuTask contactMenuTask = new ContactMenuTask(6, accountIndex);
                        String addContact = Strings.get(accountIndex, Strings.ADD_CONTACT);
                        aoTem = new ArrowedItem(contactMenuTask, addContact, -1, 2);
                    }
                } else {
                    ScreenTask addContactTask = new ScreenTask(accountIndex, 7);
                    String addContact = Strings.get(accountIndex, Strings.ADD_CONTACT);
                    aoTem = new ArrowedItem(addContactTask, addContact);
                }

                // Each slot has a fixed position. A disabled entry stays null in its slot, so the
                // enabled entries keep their relative order. Slot 0 is always null, and slots 7,
                // 10, 11, 12 and 13 are always filled.
                ArrowedItem[] tableOfItems = new ArrowedItem[14];

                tableOfItems[0] = null;
                tableOfItems[1] = aoTem;

                tableOfItems[2] = menuCarousel ? null : new ArrowedItem(new ContactMenuTask(15, accountIndex), Strings.get(accountIndex, Strings.CONTACTS_MENU), -1, 2);
                tableOfItems[3] = menuCarousel1 ? null : new ArrowedItem(new ContactMenuTask(16, accountIndex), Strings.get(accountIndex, Strings.PROFILE_MENU), -1, 2);
                tableOfItems[4] = menuOrganiseChats ? new ArrowedItem(new ContactMenuTask(8, accountIndex), Strings.get(accountIndex, Strings.CHATS_MENU), -1, 2) : null;
                tableOfItems[5] = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "sendMessageTo", true) && menuOnContactDetails ? new ArrowedItem(new ScreenTask(accountIndex, 8), Strings.get(accountIndex, Strings.SEND_MESSAGE_TO)) : null;
                // Send-to-many also needs this account's ContactListScreen3 selected index to be
                // greater than 1.
                tableOfItems[6] = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enableSendMessageToMany", true) && menuOnContactDetails && ContactListScreen3.getInstance(accountIndex).getSelectedIndex() > 1 ? new ArrowedItem(new ScreenTask(accountIndex, 22), Strings.get(accountIndex, Strings.SEND_MESSAGE_TO_MANY)) : null;
                tableOfItems[7] = new ArrowedItem(new ScreenTask(accountIndex, 10), Strings.getCommon(Strings.SETTINGS));
                // The account at yahooIndex gets no account-options entry.
                tableOfItems[8] = accountIndex != CommunityController.yahooIndex ? new ArrowedItem(new ScreenTask(accountIndex, 17), Strings.get(accountIndex, Strings.ACCOUNT_OPTIONS)) : null;
                ConversationManager.getInstance();
                tableOfItems[9] = ConversationManager.countConversations(accountIndex) > 0 ? new ArrowedItem(new UserControllerAction(accountIndex, 15), Strings.get(accountIndex, Strings.CONVERSATIONS)) : null;
                tableOfItems[10] = new ArrowedItem(new ScreenTask(accountIndex, 9), Strings.get(accountIndex, Strings.HELP));
                // Free SMS passes the main-menu text variant. Case 11 uses the profile variant and
                // cases 21 and 22 the plain one.
                tableOfItems[11] = new ArrowedItem(new UserControllerAction(accountIndex, 14, Strings.get(accountIndex, Strings.FREE_SMS_TEXT_MAIN)), Strings.get(accountIndex, Strings.GIVE_FREE_SMS));
                tableOfItems[12] = new ArrowedItem(new UserControllerAction(accountIndex, 12), Strings.get(accountIndex, Strings.DISCONNECT));
                tableOfItems[13] = mainItem;
                menuScreen = new MenuScreen(tableOfItems, 0, 0);
                break;
            }

            case 6:
                // Reaches the add-contact list cached by an earlier case 4, so it is the submenu
                // behind the add entry built there.
                menuScreen = ContactMenuTask.addContactScreen(accountIndex);
                break;

            case 8: {
                ArrowedItem ai = null;
                // Here both chat flags default to true. Private chat appears only when the user
                // controller reports at least one private chat, and bookmarks only when the list
                // is non-empty. Any of the three entries may stay null.
                if (ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enablePublicChat", true)) {
                    ai = new ArrowedItem(new ScreenTask(accountIndex, 29), Strings.get(accountIndex, Strings.PUBLIC_CHAT));
                }
                ArrowedItem joinPrivateItem = null;
                if (ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enablePrivateChat", true)) {
                    CommunityController.getInstance();
                    if (CommunityController.getUserController(accountIndex).getPrivateChatCount() > 0) {
                        Task bookedPrivateChatTask = new UserControllerAction(accountIndex, 32);
                        joinPrivateItem = new ArrowedItem(bookedPrivateChatTask, Strings.get(accountIndex, Strings.PRIVATE_CHAT));
                    }
                }
                ArrowedItem bookmarksItem = null;
                CommunityController.getInstance();
                // getBookmarks must return a non-null vector, since size() is called on it
                // directly.
                Vector bookmarks = CommunityController.getUserController(accountIndex).getBookmarks();
                if (bookmarks.size() > 0) {
                    Task bookmarksTask = new ScreenTask(accountIndex, 46);
                    bookmarksItem = new ArrowedItem(bookmarksTask, Strings.get(accountIndex, Strings.BOOKMARKS));
                }
                menuScreen = new MenuScreen(new ArrowedItem[] {
                    ai, joinPrivateItem, bookmarksItem
                });
                break;
            }

            case 9:
                menuScreen = ((ConversationScreen)activeScreen).buildMenu();
                break;

            case 10: {
                // These items carry ItemCommand names instead of tasks, for the screen that
                // receives the menu to handle.
                ArrowedItem attachItem = new ArrowedItem(new ItemCommand("EDIT"), Strings.get(accountIndex, Strings.EDIT));
                ArrowedItem backItem = new ArrowedItem(new ItemCommand("BACK"), Strings.get(accountIndex, Strings.BACK));
                menuScreen = new MenuScreen(new ArrowedItem[] {
                    attachItem, backItem
                }, 0, 1);
                break;
            }

            case 11: {
                CommunityController.getInstance();
                // Applies the same own-contact type rule as case 4 before building the shorter
                // eight-slot menu.
                if (CommunityController.getUserController(accountIndex).getOwnContact().getType() != 5) {
                    CommunityController.getInstance();
                    if (CommunityController.getUserController(accountIndex).getOwnContact().getType() == 2) {
                        menuOnContactDetails = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enableSendingWhenInvisible", true);
                    }
                } else {
                    menuOnContactDetails = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enableSendingWhenInvisible", true);
                }
                boolean menuCarousel1 = ConfigurationManager.getInstance().getBoolean("DisplayUserCarousel", false);
                ArrowedItem[] tableOfItems = new ArrowedItem[8];
                tableOfItems[0] = menuCarousel1 ? null : new ArrowedItem(new ContactMenuTask(16, accountIndex), Strings.get(accountIndex, Strings.PROFILE_MENU), -1, 2);
                tableOfItems[1] = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "sendMessageTo", true) && menuOnContactDetails ? new ArrowedItem(new ScreenTask(accountIndex, 8), Strings.get(accountIndex, Strings.SEND_MESSAGE_TO)) : null;
                tableOfItems[2] = ConfigurationManager.getInstance().getCommunityBoolean(accountIndex, "enableSendMessageToMany", true) && menuOnContactDetails && ContactListScreen3.getInstance(accountIndex).getSelectedIndex() > 1 ? new ArrowedItem(new ScreenTask(accountIndex, 22), Strings.get(accountIndex, Strings.SEND_MESSAGE_TO_MANY)) : null;
                ConversationManager.getInstance();
                tableOfItems[3] = ConversationManager.countConversations(accountIndex) > 0 ? new ArrowedItem(new UserControllerAction(accountIndex, 15), Strings.get(accountIndex, Strings.CONVERSATIONS)) : null;
                tableOfItems[4] = new ArrowedItem(new ScreenTask(accountIndex, 9), Strings.get(accountIndex, Strings.HELP));
                tableOfItems[5] = new ArrowedItem(new UserControllerAction(accountIndex, 14, Strings.get(accountIndex, Strings.FREE_SMS_TEXT_PROFILE)), Strings.get(accountIndex, Strings.GIVE_FREE_SMS));
                tableOfItems[6] = new ArrowedItem(new UserControllerAction(accountIndex, 12), Strings.get(accountIndex, Strings.DISCONNECT));
                tableOfItems[7] = mainItem;
                menuScreen = new MenuScreen(tableOfItems, 0, 0);
                break;
            }

            case 13: {
                UserControllerAction pictureViewer = new UserControllerAction(accountIndex, 20);
                String optimiseBandwidth = Strings.get(accountIndex, Strings.OPTIMISE_BANDWIDTH);
                ArrowedItem[] tableOfItems = new ArrowedItem[] {
                    new ArrowedItem(pictureViewer, optimiseBandwidth)
                };
                menuScreen = new MenuScreen(tableOfItems);
                break;
            }

            case 14:
                try {
                    // A null argument leaves menuScreen null, so nothing is shown.
                    if (argument != null) {
                        MenuScreen menu = (MenuScreen)argument;
                        menuScreen = menu;
                    }
                } catch (Exception e) {
                    // an argument that is not a menu shows no menu
                }
                break;

            case 15:
            case 17: {
                boolean menuOnSearch = false;
                Contact2 contact = null;
                // Without an argument, contact is null and the flag is false, so contactScreen
                // reuses the cached contactItems. With a Hashtable, the "isSearch" key must hold a
                // Boolean; if it is missing, booleanValue throws NullPointerException.
                if (argument != null) {
                    Hashtable hash = (Hashtable)argument;
                    menuOnSearch = ((Boolean)hash.get("isSearch")).booleanValue();
                    contact = (Contact2)hash.get("contact");
                }
                menuScreen = ContactMenuTask.contactScreen(accountIndex, contact, menuOnSearch);
                break;
            }

            case 16:
                menuScreen = ContactMenuTask.profileScreen(accountIndex);
                break;

            case 18: {
                boolean menuCarousel = ConfigurationManager.getInstance().getBoolean("DisplayContactCarousel", false);
                // Wraps the contact with isSearch true, so the nested action-15 entry makes
                // contactScreen rebuild the list through the add/send branch. Its label is the
                // contacts menu for a listed contact and the profile menu otherwise. The argument
                // must be a Contact2.
                boolean isSearch = true;
                Hashtable hashtable = new Hashtable();
                hashtable.put("isSearch", new Boolean(isSearch));
                hashtable.put("contact", argument);
                String text1 = ((Contact2)argument).getName();
                CommunityController.getInstance();
                String text = CommunityController.getUserController(accountIndex).isInContactList(text1) ? Strings.get(accountIndex, Strings.CONTACTS_MENU) : Strings.get(accountIndex, Strings.PROFILE_MENU);

                ArrowedItem[] tableOfItems = new ArrowedItem[] {
                    menuCarousel ? null : new ArrowedItem(new ContactMenuTask(15, hashtable, accountIndex), text, -1, 2), new ArrowedItem(new ScreenTask(accountIndex, 28), Strings.get(accountIndex, Strings.NEW_SEARCH)), new ArrowedItem(new ScreenTask(accountIndex, 5), Strings.get(accountIndex, Strings.GO_TO_MAIN))
                };
                menuScreen = new MenuScreen(tableOfItems, 0, 1);
                break;
            }

            case 19: {
                // The join entry is an ItemCommand handled by the receiving screen. New search
                // opens screen 29 and go-to-main opens screen 5.
                ArrowedItem joinChatItem = new ArrowedItem(new ItemCommand("JOIN"), Strings.get(accountIndex, Strings.JOIN));
                ArrowedItem profileItem = new ArrowedItem(new ScreenTask(accountIndex, 29), Strings.get(accountIndex, Strings.NEW_SEARCH));
                ArrowedItem backItem = new ArrowedItem(new ScreenTask(accountIndex, 5), Strings.get(accountIndex, Strings.GO_TO_MAIN));
                menuScreen = new MenuScreen(new ArrowedItem[] {
                    joinChatItem, profileItem, backItem
                }, 0, 1);
                break;
            }

            case 20:
                // Built only when the main screen is a ContactListScreen2; otherwise the result is
                // null. Add-selected captures getSelectedItems() at build time, not when chosen.
                if (ScreenManager.getInstance().getMainScreen() instanceof ContactListScreen2) {
                    ContactListScreen2 contactListScreen = (ContactListScreen2)ScreenManager.getInstance().getMainScreen();
                    ArrowedItem[] tableOfItems = new ArrowedItem[] {
                        new ArrowedItem(new UserControllerAction(accountIndex, 52, contactListScreen), Strings.get(accountIndex, Strings.SELECT_ALL)), new ArrowedItem(new UserControllerAction(accountIndex, 53, contactListScreen), Strings.get(accountIndex, Strings.DESELECT_ALL)), new ArrowedItem(new UserControllerAction(accountIndex, 17, contactListScreen.getSelectedItems()), Strings.get(accountIndex, Strings.ADD_SELECTED))
                    };
                    menuScreen = new MenuScreen(tableOfItems, 0, 1);
                }
                break;

            case 21:
            case 22: {
                // Cases 21 and 22 build the same two entries: free SMS with the plain text variant
                // and back to screen 5.
                ArrowedItem giveFreeSmsItem = new ArrowedItem(new UserControllerAction(accountIndex, 14, Strings.get(accountIndex, Strings.FREE_SMS_TEXT)), Strings.get(accountIndex, Strings.GIVE_FREE_SMS));
                ArrowedItem backItemOnFreeSMS = new ArrowedItem(new ScreenTask(accountIndex, 5), Strings.get(accountIndex, Strings.BACK));
                menuScreen = new MenuScreen(new ArrowedItem[] {
                    giveFreeSmsItem, backItemOnFreeSMS
                });
                break;
            }

            case 23:
                menuScreen = ((ChatScreen)activeScreen).buildMenu();
                break;

            case 24: {
                // Picture viewer uses the global enablePictureViewer flag, not a community flag,
                // and stays null when it is off. Take photo is always present.
                ArrowedItem[] tableOfItems = new ArrowedItem[] {
                    new ArrowedItem(new UserControllerAction(accountIndex, 39), Strings.get(accountIndex, Strings.TAKE_PHOTO)),
                    ConfigurationManager.getInstance().getBoolean("enablePictureViewer", false) ? new ArrowedItem(new ScreenTask(accountIndex, 37), Strings.get(accountIndex, Strings.PICTURE_VIEWER)) : null
                };
                menuScreen = new MenuScreen(tableOfItems, 0, 1);
                break;
            }

            case 25: {
                // Save runs controller action 41 and discard runs action 22, both without an
                // argument.
                ArrowedItem[] tableOfItems = new ArrowedItem[] {
                    new ArrowedItem(new UserControllerAction(accountIndex, 41), Strings.get(accountIndex, Strings.SAVE)),
                    new ArrowedItem(new UserControllerAction(accountIndex, 22), Strings.get(accountIndex, Strings.DISCARD))
                };
                menuScreen = new MenuScreen(tableOfItems, 0, 0);
                break;
            }

            case 26: {
                // The argument must be a Hashtable with a String under "text" and an Integer under
                // "style". The style becomes the MenuScreen's third argument.
                Hashtable hash = (Hashtable)argument;
                String text = (String)hash.get("text");
                int style = ((Integer)hash.get("style")).intValue();
                ArrowedItem openLinkItem = null;
                ArrowedItem emailItem = null;
                ArrowedItem callItem = null;
                ArrowedItem smsItem = null;
                // A link gives only open-link; the email check runs only when the text is not a
                // link, so at most one of the two appears.
                if (TextParser.isLink(accountIndex, text)) {
                    openLinkItem = new ArrowedItem(new UserControllerAction(accountIndex, 24, text), Strings.get(accountIndex, Strings.OPEN_LINK));
                } else if (TextParser.indexOfEmail(text, 0, text.length()) != -1) {
                    emailItem = new ArrowedItem(new UserControllerAction(accountIndex, 51, text), Strings.get(accountIndex, Strings.SEND_EMAIL));
                }
                // Call and SMS entries appear only when the first element of findPhoneNumber's
                // result is 0. Both receive the number from extractPhoneNumber, not the raw text.
                if (TextParser.findPhoneNumber(text, 0, text.length())[0] == 0) {
                    String phoneNumber = TextParser.extractPhoneNumber(text);
                    callItem = new ArrowedItem(new UserControllerAction(accountIndex, 49, phoneNumber), Strings.get(accountIndex, Strings.CALL));
                    smsItem = new ArrowedItem(new UserControllerAction(accountIndex, 50, phoneNumber), Strings.get(accountIndex, Strings.SEND_SMS));
                }
                menuScreen = new MenuScreen(new ArrowedItem[] {
                    openLinkItem, emailItem, callItem, smsItem
                }, 0, style);
                break;
            }

            case 27: {
                ArrowedItem item = null;
                // The T9 toggle is hidden when mandatoryT9 is set. Otherwise its label reflects
                // the current T9 state.
                if (!ConfigurationManager.getInstance().getBoolean("mandatoryT9", false)) {
                    String t9Label;
                    if (TextInputBase.isT9Enabled()) {
                        t9Label = Strings.get(accountIndex, Strings.DISABLE_T9);
                    } else {
                        t9Label = Strings.get(accountIndex, Strings.ENABLE_T9);
                    }
                    item = new ArrowedItem(new UserControllerAction(accountIndex, 54), t9Label);
                }
                BaseScreen mainScreen = ScreenManager.getInstance().getMainScreen();
                ArrowedItem replyAllItem = null;
                // The first entry comes from the MessageSendScreen when that is the main screen;
                // otherwise it stays null.
                if (mainScreen instanceof MessageSendScreen) {
                    MessageSendScreen sendReplyScreen = (MessageSendScreen)mainScreen;
                    replyAllItem = sendReplyScreen.getCommandDescriptor();
                }
                menuScreen = new MenuScreen(new ArrowedItem[] {
                    replyAllItem, new ArrowedItem(new UserControllerAction(accountIndex, 55), Strings.get(accountIndex, Strings.INSERT_SMILEY)), new ArrowedItem(new ItemCommand("QUICK_TEXT"), Strings.get(accountIndex, Strings.QUICK_TEXT)), item, new ArrowedItem(new ItemCommand("BACK"), Strings.get(accountIndex, Strings.BACK))
                });
                break;
            }

            default:
                break;
        }
        return menuScreen;
    }

    /**
     * Shows the built menu with mode 5. When buildMenu returns null, nothing is shown and the
     * current screen stays.
     */
    public final void run() {
        MenuScreen menu;
        if ((menu = buildMenu()) != null) {
            ScreenManager.getInstance().setScreenWithMode(menu, 5);
        }
    }
}
