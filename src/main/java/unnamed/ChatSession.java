/*
 * Connects one community's user interface to the contact store and the network layer. Outgoing
 * actions check the address, the contact's state or the contact limit, then call
 * TransactionManager; a return of -1 registers an error code in the ErrorCodeTable that
 * getLastError and getErrorState later drain. Incoming callbacks mostly forward straight to the
 * CommunityController2 view, and presence names are batched before they reach it. attachServices
 * and setView must run before nearly every method, since these dereference contactManager, network
 * and view. The pending flag is set by rebindSession and cleared by several completion and logout
 * paths. sessionId and userName are persisted through the Storable methods.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * As a Storable, each instance is saved under "CommunityUIHandler_" plus communityId, and its
 * record holds sessionId followed by userName, in the order shared by writeTo and readFrom.
 */
public final class ChatSession implements Storable
{
	/**
	 * Defaults to 0 until setCommunityId runs; it scopes every configuration lookup, address
	 * normalization, key conversion and registered error.
	 */
	private int 								communityId;
	/**
	 * Set by rebindSession and restored by readFrom; it is persisted but not otherwise read here.
	 */
	private String								userName 			= "";
	/**
	 * Holds the normalized domain from rebindSession or the value from setSessionId; login sends
	 * it to network.rebindSession after restoring it from RMS.
	 */
	private String 								sessionId			= "";
	private ContactManager 						contactManager;
	/**
	 * Accumulates registered errors with their community id; getLastError and getErrorState take
	 * entries back out.
	 */
	private ErrorCodeTable 						errorHandler;
	/**
	 * True from rebindSession until acceptContact, setConnected(false), onLoginDone, a successful
	 * notifyAuthResult, onDisconnected, setLoggedOut or clearPending resets it; isBusy exposes it.
	 */
	private boolean 							pending = false;
	public TransactionManager 					network;
	
	private CommunityController2 	view;

	private static final int 					PRESENCE_BUFFER_SIZE = 50;
	/**
	 * Holds contact names waiting to be passed to the view in one onContactsUpdated call; entries
	 * at index presenceBufferSize and beyond hold no pending names.
	 */
	private String[] 							presenceBuffer = new String[PRESENCE_BUFFER_SIZE];
	/**
	 * Count of valid leading entries in presenceBuffer; it is reset to 0 each time the buffer is
	 * flushed, so it stays between 0 and 49 between calls.
	 */
	private int  								presenceBufferSize = 0;
	/**
	 * Written only by setUserBlocked with the network's result.
	 */
	private int 								lastStatus = -1;

	public ChatSession()
	{
		// Only the error table exists after construction; contactManager, network and view stay
		// null until attachServices and setView are called.
		errorHandler = new ErrorCodeTable();
	}

	public final void attachServices(ContactManager contactManager, TransactionManager transactionManager)
	{
		this.contactManager = contactManager;
		this.network = transactionManager;
	}

	public final void setView(CommunityController2 controller)
	{
		this.view = controller;
	}

	/**
	 * Hashtable.get returns null for a missing "communityID" key, so intValue then throws
	 * NullPointerException, and a value that is not an Integer throws ClassCastException.
	 */
	public final void setCommunityId(Hashtable community)
	{
		this.communityId = ((Integer) community.get("communityID")).intValue();
	}

	public final int getCommunityId()
	{
		return this.communityId;
	}

	/**
	 * Rejects an empty address, one that starts with '@', and one whose '@' is its last character;
	 * an address with no '@' passes. For "bob@" atIndex is 3 and the domain part is "", so it
	 * fails; for "bob" atIndex is -1 and it passes. Every rejection registers INVALID_ADDRESS
	 * itself, so callers that add their own error code leave two entries.
	 */
	private boolean isValidAddress(String address)
	{
		boolean success = true;
		int atIndex = address.indexOf('@');
				
		String domainPart = address.substring(atIndex + 1);
		
		boolean missingDomain = false;
		if (atIndex != -1 && "".equals(domainPart))
		{
			missingDomain = true;
		}
		if (address == null || "".equals(address) || atIndex == 0 || missingDomain)
		{
			reportError(-1, ErrorCodeTable.INVALID_ADDRESS);
			success = false;
		}
		
		return success;
	}

	/**
	 * Succeeds only when the contact's presence in the store equals shouldExist; an invalid
	 * address fails first with INVALID_ADDRESS, otherwise a mismatch registers CONTACT_NOT_FOUND
	 * when a contact was required and CONTACT_EXISTS when it had to be absent.
	 */
	private boolean checkContactState(String address, boolean shouldExist)
	{
		if (!isValidAddress(address))
		{
			return false;
		}
		
		Contact2 contact = getContact(address);
		Object found = (contact != null) ? Boolean.TRUE : null;
		boolean success = (found != null) == shouldExist;
		if (!success)
		{
			reportError(-1, shouldExist ? ErrorCodeTable.CONTACT_NOT_FOUND : ErrorCodeTable.CONTACT_EXISTS);
		}
		return success;
	}

	/**
	 * Counts contacts through collectContacts(true, false) and compares count plus addCount with
	 * maxContactsNumber, defaulting to 150. With 148 contacts and addCount 2 the sum is 150 and
	 * the limit is reached; with 149 and addCount 0 it is not, so one more single add is allowed.
	 * A reached limit registers CONTACT_LIMIT_REACHED.
	 */
	private boolean isContactLimitReached(int addCount)
	{
		boolean limitReached = false;
		
        int maxContacts = ConfigurationManager.getInstance().getCommunityInt(this.communityId, "maxContactsNumber", 150);

		Vector vector = getContacts(true, false);
		if (vector.size() + addCount >= maxContacts)
		{
			limitReached = true;
            reportError(-1, ErrorCodeTable.CONTACT_LIMIT_REACHED);
		}
		return limitReached;
	}

	/**
	 * Registers the error with empty text; reportErrorWithText is used when the network supplies a
	 * message.
	 */
	private void reportError(int statusCode, int errorCode)
	{
		errorHandler.registerError(statusCode, errorCode, "", communityId);
	}

	private void reportErrorWithText(int statusCode, int errorCode, String text)
	{
		errorHandler.registerError(statusCode, errorCode, text, communityId);
	}

	/**
	 * Copies the group names into an array and passes them to network.saveRmsLogin; when there are
	 * no group names nothing is sent.
	 */
	public final void flushPendingContacts()
	{
		Vector vector1 = this.contactManager.getGroupNames();
		String[] nameArray;
		if (vector1.size() > 0)
		{
			nameArray = new String[vector1.size()];
			for (int i = 0; i < nameArray.length;)
			{
				nameArray[i] = (String) vector1.elementAt(i++);
			}
			this.contactManager.getRooms();
			this.network.saveRmsLogin(nameArray);
		}
	}

	/**
	 * Stores the login and normalized domain, then attempts a regular login only while the network
	 * is not online. An online network registers NOT_CONNECTED and returns -1 without a login. A
	 * status whose configured index is 0 is replaced by 1 before sending. The contact store is
	 * loaded from RMS first, and a load failure is only logged, so the login still proceeds.
	 */
	public final int rebindSession(String domain, String login, int status, boolean isUnexpectedLogout)
	{
		int statusCode = -1;
		domain = StringUtil.normalizeAddress(domain, this.communityId);
		this.userName = login;
		this.sessionId = domain;

		// Set before the online check, so the error path also leaves the session marked busy until
		// a later callback or clearPending resets it.
		pending = true;
		if (this.network.isOnline())
		{
			reportError(-1, ErrorCodeTable.NOT_CONNECTED);
		}
		else
		{
			if (ConfigurationManager.getInstance().findStatusIndex(this.communityId, status) == 0)
			{
				status = 1;
			}
			try
			{
				RmsPersistence.loadFromRms(this.contactManager);
			}
			catch (Exception exception)
			{
				DebugScreen.logValue("CommunityUIHandler:csRebindSession - error loading", 4);
			}
			statusCode = this.network.loginRegular(domain, login, status, isUnexpectedLogout);
			if (statusCode == -1)
			{
				reportError(statusCode, ErrorCodeTable.REBIND_FAILED);
			}
		}
		return statusCode;
	}

	/**
	 * Saving is switched off and aliases are cleared before the online check; onLoginDone switches
	 * saving back on. When the network is offline SESSION_INACTIVE is registered and -1 returned;
	 * otherwise the presence change result is returned, with LOGIN_FAILED registered on -1.
	 */
	public final int connect(boolean isReconnection)
	{
		this.contactManager.setSaveEnabled(false);
		int statusCode = -1;
		this.contactManager.clearAliases();
		if (this.network.isOnline() == false)
		{
			reportError(-1, ErrorCodeTable.SESSION_INACTIVE);
		}
		else
		{
			statusCode = this.network.sendPresenceChange(true, isReconnection);
			if (statusCode == -1)
			{
				reportError(statusCode, ErrorCodeTable.LOGIN_FAILED);
			}
		}
		return statusCode;
	}

	/**
	 * Clears the pending flag before dispatching the request, and returns the network's boolean
	 * result.
	 */
	public final boolean acceptContact(int requestId, boolean isBlocking)
	{
		boolean success;
		this.pending = false;
		success = this.network.dispatchRequest(requestId, true);
		return success;
	}

	/**
	 * Proceeds only when the address is valid, not yet a contact and at least one contact slot is
	 * free; the network call receives one-element address and name arrays.
	 */
	public final int addContact(String address, String name, String nickname)
	{
		int statusCode = -1;
		if (checkContactState(address, false) && !isContactLimitReached(0))
		{
			statusCode = this.network.sendAddContacts(new String[] { address }, new String[] { name }, nickname);
			if (statusCode == -1)
			{
				reportError(statusCode, ErrorCodeTable.ADD_CONTACT_FAILED);
			}
		}
		return statusCode;
	}

	/**
	 * Removes duplicate addresses before checking the limit. Duplicates are blanked in the
	 * caller's own arrays, since addressArray and nameArray are the same objects as the
	 * parameters. For ["a","b","a"] uniqueCount is 2, the third slot becomes "", and the compacted
	 * arrays ["a","b"] are sent. Contacts already in the store are not checked here.
	 */
	public final int addContacts(String[] addresses, String[] names, String nickname)
	{
		int statusCode = -1;
		String[] addressArray = addresses;
		String[] nameArray = names;
		
		Hashtable uniqueMap = new Hashtable();
		int uniqueCount = 0;
		
		// Hashtable throws NullPointerException on a null key, so every address must be non-null.
		for (int i = 0; i < addressArray.length; i++)
		{
			if (uniqueMap.containsKey(addressArray[i]) == false)
			{
				uniqueCount++;
				uniqueMap.put(addressArray[i], addressArray[i]);
			}
			else
			{
				addressArray[i] = "";
				nameArray[i] = "";
			}
		}
		
		// The limit is checked against the number of distinct addresses; when it is reached -1 is
		// returned with CONTACT_LIMIT_REACHED registered and nothing is sent.
		if (!isContactLimitReached(uniqueCount))
		{
			if (uniqueCount != addresses.length)
			{
				String[] uniqueAddresses = new String[uniqueCount];
				String[] uniqueNames = new String[uniqueCount];
				int index = 0;
				
				// Copies only non-empty entries, which drops the blanked duplicates while keeping
				// the order of first occurrences.
				for (int i = 0; i < addresses.length; i++)
				{
					if (addresses[i].length() != 0)
					{
						// Stops copying once uniqueCount entries are filled, so the compact arrays
						// cannot be overrun.
						if (index == uniqueCount)
						{
							System.out.println("ERROR FROM PIM - csAddContacts");
							break;
						}
						uniqueAddresses[index] = addresses[i];
						uniqueNames[index] = names[i];
						index++;
					}
				}
				addresses = uniqueAddresses;
				names = uniqueNames;
			}
			statusCode = this.network.sendAddContacts(addresses, names, nickname);
		}
		return statusCode;
	}

	/**
	 * Requires an existing contact, then passes the address and nickname to network.removeContact;
	 * REMOVE_CONTACT_FAILED is registered on -1.
	 */
	public final int updateContact(String address, String nickname)
	{
		int statusCode = -1;
		if (checkContactState(address, true))
		{
			statusCode = this.network.removeContact(address, nickname);
			if (statusCode == -1)
			{
				reportError(statusCode, ErrorCodeTable.REMOVE_CONTACT_FAILED);
			}
		}
		return statusCode;
	}

	/**
	 * checkContactState guarantees the contact exists, so getContact is non-null here. With
	 * EnableRemoveContactFormAllGroups set, only the first entry of the contact's number list is
	 * sent; otherwise every entry is copied into an array for removeContacts.
	 */
	public final int removeContact(String address)
	{
		int statusCode = -1;
		if (checkContactState(address, true))
		{
			boolean isAllGroups = ConfigurationManager.getInstance().getCommunityBoolean(this.communityId, "EnableRemoveContactFormAllGroups", false);
			Contact2 contact = this.contactManager.getContact(address);
			Vector vector = contact.getNumbers();
			if (isAllGroups)
			{
				statusCode = this.network.removeContact(address, (String) vector.elementAt(0));
			}
			else
			{
				String[] nameArray = new String[vector.size()];
				for (int i = 0; i < vector.size();)
				{
					nameArray[i] = (String) vector.elementAt(i++);
				}
				statusCode = this.network.removeContacts(address, nameArray);
			}
			if (statusCode == -1)
			{
				reportError(statusCode, ErrorCodeTable.REMOVE_CONTACT_FAILED);
			}
		}
		return statusCode;
	}

	/**
	 * Works even for addresses with no contact: isGroup is forced to false and groupArray stays
	 * null. The address is ignored locally before the request and un-ignored if the request
	 * returns -1, so a failed delete leaves local visibility as it was. An invalid address returns
	 * -1 before any change.
	 */
	public final int deleteContact(String address, boolean isGroup)
	{
		int statusCode = 0;
		
		boolean isAllGroups = ConfigurationManager.getInstance().getCommunityBoolean(this.communityId, "EnableRemoveContactFormAllGroups", false);
		
		if (!isValidAddress(address))
		{
			return -1;
		}
		Contact2 contact;
		Vector vector = null;
		
		// When isGroup is requested for an unknown address it is downgraded to false before the
		// network call.
		if (isGroup)
		{
			contact = this.contactManager.getContact(address);
			if (contact == null)
			{
				isGroup = false;
			}
		}

		contact = this.contactManager.getContact(address);
		String[] groupArray = null;
		
		if (contact != null)
		{
			vector = contact.getNumbers();
			if (isAllGroups)
			{
				groupArray = new String[1];
				groupArray[0] = (String) vector.elementAt(0);
			}
			else
			{
				groupArray = new String[vector.size()];
				for (int i = 0; i < vector.size(); i++)
				{
					groupArray[i] = (String) vector.elementAt(i);
				}
			}
		}
		this.contactManager.ignoreContact(address);
		
		statusCode = this.network.deleteContacts(address, groupArray, isGroup);
		
		if (statusCode == -1)
		{
			reportError(statusCode, ErrorCodeTable.DELETE_CONTACT_FAILED);
			this.contactManager.unignoreContact(address);
		}
		return statusCode;
	}

	/**
	 * The address is un-ignored before the request and ignored again if it fails, so a failed
	 * invite restores local visibility. The nickname is the contact's first number entry or, if
	 * that is empty or there is no contact, the store's status text; the blocked entry's short
	 * name, when one exists, is sent as extra data.
	 */
	public final int inviteContact(String address, boolean isChatInvite)
	{
		int statusCode = -1;
		if (!isValidAddress(address))
		{
			return statusCode;
		}
		this.contactManager.unignoreContact(address);
		
		Contact2 contact = this.contactManager.getContact(address);
		String nickname = "";
		if (contact != null)
		{
			nickname = (String) contact.getNumbers().elementAt(0);
		}
		if ("".equals(nickname))
		{
			nickname = this.contactManager.getStatusText();
		}
		
		String extra = "";
		Contact2 blockedContact = this.contactManager.getBlockedContact(address);
		if (blockedContact != null)
		{
			extra = blockedContact.getShortName();
		}
		
		statusCode = this.network.sendSubscriptionRequest(address, nickname, isChatInvite, -1, extra);

		if (statusCode == -1)
		{
			reportError(statusCode, ErrorCodeTable.INVITE_FAILED);
			this.contactManager.ignoreContact(address);
		}
		return statusCode;
	}

	/**
	 * The address is converted to a community key for the network; the nickname is the contact's
	 * first number entry, or "" for an unknown address.
	 */
	public final int requestContact(String address, boolean flag)
	{
		int statusCode = -1;
		if (!isValidAddress(address))
		{
			return statusCode;
		}
		
		String nickname = "";
		Contact2 contact = this.contactManager.getContact(address);
		if (contact != null)
		{
			nickname = (String) contact.getNumbers().elementAt(0);
		}
		statusCode = this.network.denyRequest(AddressUtils.toKey(address, this.communityId), nickname, flag);

		if (statusCode == -1)
		{
			reportError(statusCode, ErrorCodeTable.REQUEST_CONTACT_FAILED);
		}
		return statusCode;
	}

	/**
	 * Requires an existing contact and sends the message using the contact's first number entry as
	 * the nickname; APPROVE_FAILED is registered on -1.
	 */
	public final int approveContact(String address, String message)
	{
		int statusCode = -1;
		if (checkContactState(address, true))
		{
			Contact2 contact = this.contactManager.getContact(address);
			String nickname = (String) contact.getNumbers().elementAt(0);
			statusCode = this.network.sendTextMessage(address, message, nickname);

			if (statusCode == -1)
			{
				reportError(statusCode, ErrorCodeTable.APPROVE_FAILED);
			}
		}
		return statusCode;
	}

	/**
	 * For isGroup a free contact slot is required, and a full list returns -1 with
	 * CONTACT_LIMIT_REACHED only. An invalid address registers INVALID_ADDRESS and BLOCK_FAILED; a
	 * network -1 registers nothing here.
	 */
	public final int blockUser(String address, boolean isGroup)
	{
		int statusCode = -1;
		if (isValidAddress(address))
		{
			if (isGroup && isContactLimitReached(0))
			{
				return statusCode;
			}
			statusCode = this.network.acceptRequest(address, this.contactManager.getStatusText(), isGroup);
		}
		else
		{
			reportError(-1, ErrorCodeTable.BLOCK_FAILED);
		}
		return statusCode;
	}

	/**
	 * A forced disconnect leaves pending as it was; a normal logout clears it.
	 */
	public final void setConnected(boolean forceDisconnect)
	{
		this.network.logout(forceDisconnect);
		if (!forceDisconnect)
		{
			this.pending = false;
		}
	}

	/**
	 * The network result is also kept in lastStatus before the -1 check.
	 */
	public final int setUserBlocked(String address, boolean isBlocked)
	{
		this.lastStatus = this.network.sendAliasRequest(address, isBlocked);
		if (this.lastStatus == -1)
		{
			reportError(this.lastStatus, ErrorCodeTable.SET_BLOCKED_FAILED);
		}
		return this.lastStatus;
	}

	public final int sendSettings(Hashtable settings, String key)
	{
		int statusCode = this.network.sendSettings(settings, key);
		if (statusCode == -1)
		{
			reportError(statusCode, ErrorCodeTable.SETTINGS_FAILED);
		}
		return statusCode;
	}

	public final int sendRequest(int requestType, String value)
	{
		int statusCode = this.network.sendRequest(requestType, value);
		if (statusCode == -1)
		{
			reportError(statusCode, ErrorCodeTable.REQUEST_FAILED);
		}
		return statusCode;
	}

	/**
	 * Sends the stored profile's description and status along with the target.
	 */
	public final int sendProfileRequest(String target)
	{
		String profileText = this.contactManager.getProfile().getDescription();
		int profileStatus = this.contactManager.getProfile().getStatus();
		int statusCode = this.network.sendProfileRequest(target, profileText, profileStatus);
		if (statusCode == -1)
		{
			reportError(statusCode, ErrorCodeTable.REQUEST_FAILED);
		}
		return statusCode;
	}

	/**
	 * A local copy of the message, type 1 and authored by the profile name, is stored before
	 * sending, so it stays in the store even when the network call fails. Only a successful send
	 * notifies the view through notifyContactAdded. An invalid group returns -1 with
	 * INVALID_ADDRESS and SEND_FAILED registered.
	 */
	public final int sendChatMessage(String group, String message)
	{
		int statusCode = 0;
		if (isValidAddress(group))
		{
			String userName = this.contactManager.getProfile().getName();
			
			TextMessage2 m = new TextMessage2(message, userName, group, System.currentTimeMillis(), false, 1, false, null);

			this.contactManager.addMessage(m, null);
			statusCode = this.network.renameGroup(group, message);
			if (statusCode != -1)
			{
				notifyContactAdded(group);
			}
			return statusCode;
		}
		else
		{
			reportError(-1, ErrorCodeTable.SEND_FAILED);
			return -1;
		}
	}

	/**
	 * Requires an invitation record for the recipient, otherwise SEND_FAILED and -1. The local
	 * echo, type 512, is stored and the view is notified on success only while
	 * showOutgoingChatMessage is true, which is the default.
	 */
	public final int sendOutgoingMessage(String recipient, String message)
	{
		int statusCode = 0;
		ChatRoomInfo chatRoom = this.contactManager.getInvitation(recipient);
		if (chatRoom != null)
		{
			if (ConfigurationManager.getInstance().getCommunityBoolean(this.communityId, "showOutgoingChatMessage", true))
			{
				String userName = this.contactManager.getProfile().getName();
				TextMessage2 m = new TextMessage2(message, userName, userName, System.currentTimeMillis(), false, 512, false, null);
				
				this.contactManager.addRoomMessage(m, recipient, null);
			}
			statusCode = this.network.renameGroupPrivate(recipient, message);
			if (statusCode != -1 && ConfigurationManager.getInstance().getCommunityBoolean(this.communityId, "showOutgoingChatMessage", true))
			{

				notifyContactRemoved(recipient);
			}
			return statusCode;
		}
		else
		{
			reportError(-1, ErrorCodeTable.SEND_FAILED);
			return -1;
		}
	}

	/**
	 * Checking stops at the first invalid recipient, and any invalid recipient blocks the whole
	 * send. With three recipients and the second invalid, validCount drops to 2, which differs
	 * from 3, so nothing is sent and -1 is returned. An empty array gives validCount 0, so it
	 * returns -1 with no error registered.
	 */
	public final int sendBroadcast(String[] recipients, String message)
	{
		int statusCode = -1;
		int validCount = recipients.length;
		
		for (int i = 0; i < recipients.length; i++)
		{
			if (isValidAddress(recipients[i]) == false)
			{
				validCount--;
				break;
			}
		}
		
		boolean allValid = validCount == recipients.length;
		if (allValid && validCount > 0)
		{
			statusCode = this.network.deleteGroup(recipients, message);
			if (statusCode == -1)
			{
				reportError(statusCode, ErrorCodeTable.SEND_FAILED);
			}
		}
		return statusCode;
	}

	/**
	 * Requires an invitation record for the recipient; a local echo of type 8 is stored first, and
	 * the record's location is sent as the first network argument.
	 */
	public final int sendReply(String recipient, String message, String userName)
	{
		int statusCode = 0;
		ChatRoomInfo chatRoom = this.contactManager.getInvitation(recipient);
		if (chatRoom != null)
		{
			String senderName = this.contactManager.getProfile().getName();
			TextMessage2 m = new TextMessage2(message, senderName, senderName, System.currentTimeMillis(), false, 8, false, null);

			this.contactManager.addRoomMessage(m, recipient, null);
			String savePrivatePrefix = this.contactManager.getInvitation(recipient).getLocation();
			statusCode = this.network.sendDataRequest(savePrivatePrefix, recipient, message, userName);
			
			if (statusCode != -1)
			{
				notifyContactRemoved(recipient);
			}
			return statusCode;
		}
		else
		{
			reportError(-1, ErrorCodeTable.SEND_FAILED);
			return -1;
		}
	}

	/**
	 * The room is removed locally and the view's room flag cleared before the cancel request, and
	 * neither is undone when the request returns -1.
	 */
	public final int deleteChat(String userName)
	{
		int statusCode = 0;
		
		this.contactManager.removeRoom(userName);
		this.notifyPresence(false, userName);
		
		statusCode = this.network.sendFileCancel(userName);
		if (statusCode == -1)
		{
			reportError(statusCode, ErrorCodeTable.CANCEL_FAILED);
		}
		return statusCode;
	}

	/**
	 * Sends only when at least one of the three strings is non-empty, because && binds tighter
	 * than ||. All three empty or null, or a network -1, registers INVALID_INPUT and returns -1.
	 */
	public final int sendGroupMessage(String startTime, String startDate, String url)
	{
		int statusCode = -1;
		
		if (startTime != null && startTime.length() > 0 || startDate != null && startDate.length() > 0 ||
			url != null && url.length() > 0)
		{
			statusCode = this.network.sendProfileUpdate(startTime, startDate, url);
		}
		if (statusCode == -1)
		{
			reportError(statusCode, ErrorCodeTable.INVALID_INPUT);
		}
		return statusCode;
	}

	/**
	 * Requires a non-empty message and a free contact slot; a network -1 registers
	 * ADD_CONTACT_FAILED.
	 */
	public final int sendMessageToGroup(String message, String startTime, String startDate)
	{
		int statusCode = -1;
		boolean hasMessage = false;
		if (message != null)
		{
			if (message.length() > 0)
			{
				hasMessage = true;
			}
		}
		if (hasMessage && !isContactLimitReached(0))
		{
			statusCode = this.network.sendMediaRequest(message, startTime, startDate);
			if (statusCode == -1)
			{
				reportError(statusCode, ErrorCodeTable.ADD_CONTACT_FAILED);
			}
		}
		return statusCode;
	}

	/**
	 * Sends when either string is non-empty; otherwise, or on a network -1, INVALID_INPUT is
	 * registered.
	 */
	public final int sendAction(String userName, String message)
	{
		int statusCode = -1;
		if (userName != null && userName.length() > 0 || message != null && message.length() > 0)
		{
			statusCode = this.network.sendPublicKeyRequest(userName, message);
		}
		if (statusCode == -1)
		{
			reportError(statusCode, ErrorCodeTable.INVALID_INPUT);
		}
		return statusCode;
	}

	public final int leaveCommunity(String message)
	{
		int statusCode = this.network.requestHelp(message);
		if (statusCode == -1)
		{
			reportError(statusCode, ErrorCodeTable.LEAVE_FAILED);
		}
		return statusCode;
	}

	/**
	 * Restores this object's sessionId and userName from RMS, then the contact store, and only
	 * then asks the network to rebind with the restored sessionId. Either load failure is logged
	 * and returns -1 before any network call, so the order of the steps matters.
	 */
	public final int login()
	{
		int statusCode = 0;
		try
		{
			RmsPersistence.loadFromRms(this);
		}
		catch (Exception exception)
		{
			DebugScreen.logValue("CommunityUIHandler:csRebindSession - error loading", 4);
			return -1;
		}
		try
		{
			RmsPersistence.loadFromRms(this.contactManager);
		}
		catch (Exception exception)
		{
			DebugScreen.logValue("CommunityUIHandler:csRebindSession - error loading", 4);
			return -1;
		}
		statusCode = this.network.rebindSession(this.sessionId);
		return statusCode;
	}

	/**
	 * Returns the billing query's result without registering any error.
	 */
	public final int sendContactsList(Vector contacts, boolean forceRefresh)
	{
		int statusCode = 0;
		statusCode = this.network.queryBilling(contacts, forceRefresh);
		return statusCode;
	}

	public final int requestGeneralBilling()
	{
		int statusCode = -1;
		statusCode = this.network.loginWithBilling("GeneralBilling");
		if (statusCode == -1)
		{
			reportError(statusCode, ErrorCodeTable.BILLING_FAILED);
		}
		return statusCode;
	}

	/**
	 * Needs at least one contact. With none, NO_CONTACTS and then REMOVE_GROUP_FAILED are both
	 * registered, because statusCode is still -1 when the later check runs.
	 */
	public final int removeGroup(String groupName)
	{
		int statusCode = -1;
		Vector contacts = getContacts(true, false);
		if (contacts.size() == 0)
		{
			reportError(-1, ErrorCodeTable.NO_CONTACTS);
		}
		else
		{
			statusCode = this.network.createChatRoom(groupName);
		}
		if (statusCode == -1)
		{
			reportError(statusCode, ErrorCodeTable.REMOVE_GROUP_FAILED);
		}
		return statusCode;
	}

	/**
	 * The group id is the profile name, " # " and the current milliseconds, for example "alice #
	 * 12345". The alias is recorded locally before the invitation is sent and is kept even if the
	 * send fails. An empty list registers EMPTY_LIST and then CREATE_GROUP_FAILED.
	 */
	public final int createGroup(String[] contacts, String name)
	{
		int statusCode = -1;
		if (contacts.length == 0)
		{
			reportError(-1, ErrorCodeTable.EMPTY_LIST);
		}
		else
		{
			String ulid = this.contactManager.getProfile().getName() + " # " + System.currentTimeMillis();
			this.contactManager.setAlias(ulid, name);
			statusCode = this.network.sendGroupInvitation(contacts, name, ulid);
		}
		if (statusCode == -1)
		{
			reportError(statusCode, ErrorCodeTable.CREATE_GROUP_FAILED);
		}
		return statusCode;
	}

	/**
	 * The invitation found under ulid supplies the recipient through getExtra. The entry stored
	 * under that recipient is removed and the view's flag for ulid cleared before the transfer
	 * request, and neither is restored on failure.
	 */
	public final int moveContact(String ulid, String oldGroup, String newGroup)
	{
		int statusCode = 0;
		String contact = this.contactManager.getProfile().getShortName();
		
		String recipient = this.contactManager.getInvitation(ulid).getExtra();
		this.contactManager.removeInvitation(recipient);
		
		this.notifyPresence(false, ulid);
		statusCode = this.network.sendFileTransfer(recipient, ulid, oldGroup, newGroup, contact);
		if (statusCode == -1)
		{
			reportError(statusCode, ErrorCodeTable.MOVE_CONTACT_FAILED);
		}
		return statusCode;
	}

	public final void removeContacts(String[] recipients)
	{
		this.network.unblockContacts(recipients);
	}

	private Vector getContacts(boolean includeRequests, boolean includeGroups)
	{
		Vector vector = null;
		vector = this.contactManager.collectContacts(includeRequests, includeGroups);
		return vector;
	}

	/**
	 * An empty term returns the unfiltered list built with both flags. Otherwise the match is a
	 * case-insensitive substring test on the short name, falling back to getName when the short
	 * name is null or empty, and the second collection flag is always false. For the term "Bo", a
	 * short name "Robert" lowercases to "robert", which contains "bo" at index 2, so it matches.
	 */
	public final Vector searchContacts(String searchTerm, boolean includeBlocked, boolean excludeBlocked)
	{
		Vector vector = null;
		if (searchTerm.equals(""))
		{
			vector = getContacts(includeBlocked, excludeBlocked);
		}
		else
		{
			searchTerm = searchTerm.toLowerCase();
			Vector contacts = this.contactManager.collectContacts(includeBlocked, false);
			
			vector = new Vector();
			for (int i = 0; i < contacts.size();)
			{
				Contact2 contact = (Contact2) contacts.elementAt(i++);
				String displayName = contact.getShortName();
				if (displayName == null || "".equals(displayName))
				{
					displayName = contact.getName();
				}
				if (displayName.toLowerCase().indexOf(searchTerm) != -1)
				{
					vector.addElement(contact);
				}
			}
		}
		return vector;
	}

	public final int getContactCount()
	{
		return this.contactManager.getContactCount();
	}

	/**
	 * Splits the list into visible and hidden contacts, sorts each part separately and appends the
	 * hidden ones after the visible ones. The returned vector is the one that sortContacts
	 * produced for the visible part.
	 */
	public final Vector getSortedContacts()
	{
		Vector blockedContacts = this.contactManager.listBlockedContacts();
		Vector pendingContacts = new Vector();
		Vector blockedList = new Vector();
		int i = 0;
		while (i < blockedContacts.size())
		{
			Contact2 contact = (Contact2) blockedContacts.elementAt(i++);
			if (contact.isVisible())
			{
				pendingContacts.addElement(contact);
			}
			else
			{
				blockedList.addElement(contact);
			}
		}
		Vector sortedPending = StringUtil.sortContacts(pendingContacts);
		
		Vector sortedBlocked = StringUtil.sortContacts(blockedList);
		for (i = 0; i < sortedBlocked.size(); i++)
		{
			sortedPending.addElement(sortedBlocked.elementAt(i));
		}
		return sortedPending;
	}

	public final Vector getGroups()
	{
		Vector searchResults = this.contactManager.getSearchResults();
		return searchResults;
	}

	public final int getSearchType()
	{
		return this.contactManager.getSearchType();
	}

	public final Vector getAllContacts()
	{
		Vector vector = this.contactManager.getConversations();
		return vector;
	}

	public final Contact2 getContact(String contactId)
	{
		Contact2 contact = this.contactManager.getContact(contactId);
		return contact;
	}

	public final Conversation getOrCreateChat(String chatName)
	{
		Conversation conversation = this.contactManager.getConversation(chatName);
		return conversation;
	}

	/**
	 * Returns whatever contactManager.removeConversation reports for the id, so calling it has
	 * that method's effect on the store.
	 */
	public final boolean isContactOnline(String contactId)
	{
		boolean isOnline = this.contactManager.removeConversation(contactId);
		return isOnline;
	}

	public final TextMessage2 getMessage(int messageId)
	{
		return this.contactManager.removeMessageById(messageId);
	}

	public final String getCurrentUserName()
	{
		return this.contactManager.getStatusText();
	}

	public final String[] getSelectedNames()
	{
		return this.contactManager.findOldestConversation();
	}

	public final String getTitle()
	{
		return "CommunityUIHandler" + VersionController.getKey2();
	}

	/**
	 * Scans the keys of the blocked-contacts table with StringUtil.matchAddress and stops at the
	 * first match; a null table yields false.
	 */
	public final boolean hasMatchingKey(String name)
	{
		boolean hasKey = false;
		Hashtable blockedContacts = this.contactManager.getBlockedContacts();
		if (blockedContacts != null)
		{
			Enumeration keys = blockedContacts.keys();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				if (StringUtil.matchAddress(key, name, this.communityId))
				{
					hasKey = true;
					break;
				}
			}
		}
		return hasKey;
	}

	public final boolean hasContact(String contactId)
	{
		boolean hasContact = false;
		Contact2 contact = this.contactManager.getContact(contactId);
		if (contact != null)
		{
			hasContact = true;
		}
		return hasContact;
	}

	public final Contact2 getCurrentContact()
	{
		return this.contactManager.getProfile();
	}

	public final TextMessage2 getLastMessage()
	{
		return this.contactManager.getLastUnreadMessage();
	}

	public final TextMessage2 getMessageByKey(String messageKey)
	{
		return this.contactManager.findIncomingMessage(messageKey);
	}

	public final TextMessage2 getLatestMessage()
	{
		return this.contactManager.takeUnreadMessage();
	}

	public final TextMessage2 getMessageFrom(String messageKey)
	{
		return this.contactManager.removeIncomingMessage(messageKey);
	}

	public final void hideContact(String contactName)
	{
		this.contactManager.ignoreContact(contactName);
	}

	public final String[] getPendingIds()
	{
		String[] messageIds = this.contactManager.getIncomingMessageIds();
		return messageIds;
	}

	public final void showContact(String contactName)
	{
		this.contactManager.unignoreContact(contactName);
	}

	public final void markAsRead(String contactName)
	{
		this.contactManager.clearConversation(contactName);
	}

	public final void updateConversation(String contactName, int value)
	{
		this.contactManager.updateConversation(contactName, value);
	}

	public final void clearOldEntry(String contactName)
	{
		this.contactManager.clearRoomConversation(contactName);
	}

	public final Vector listContacts(boolean flag)
	{
		return this.contactManager.listContacts(flag);
	}

	public final void resetStore()
	{
		this.contactManager.clearIgnored();
	}

	public final ChatRoomInfo getChat(String roomName)
	{
		ChatRoomInfo room = this.contactManager.getInvitation(roomName);
		return room;
	}

	public final boolean containsUser(String userName)
	{
		boolean hasUser = false;
		hasUser = this.contactManager.hasRoom(userName);
		return hasUser;
	}

	/**
	 * Sums the unread counts of every conversation; an empty list gives 0.
	 */
	public final int getTotalCount()
	{
		int total = 0;
		Vector conversations = this.contactManager.getConversations();
		int size = conversations.size();
		for (int i = 0; i < size;)
		{
			Conversation conv = (Conversation) conversations.elementAt(i++);
			total += conv.getUnreadCount();
		}
		return total;
	}

	/**
	 * Returns the existing invitation for roomName, or creates one through the store when none
	 * exists.
	 */
	public final ChatRoomInfo getOrCreateChatRoom(String roomName, boolean flag)
	{
		ChatRoomInfo room = this.contactManager.getInvitation(roomName);
		if (room == null)
		{
			room = this.contactManager.createInvitation(roomName);
		}
		return room;
	}

	public final Vector getPendingRequests()
	{
		Vector pendingRequests = this.contactManager.getRooms();
		return pendingRequests;
	}

	public final void dropUser(String userName)
	{
		this.contactManager.setNickname(userName);
	}

	public final boolean isReady()
	{
		boolean ready = this.contactManager.isOnline();
		return ready;
	}

	public final void setOnline(boolean online)
	{
		this.contactManager.setOnline(online);
	}

	public final void setSessionId(String id)
	{
		this.sessionId = id;
	}

	public final void refreshStore()
	{
		this.contactManager.clearPendingMessages();
	}

	/**
	 * When buffering is on, names accumulate until the fiftieth arrives. For example, with 49
	 * stored the next call brings the count to 50 and the full array is sent at once.
	 * flushPresence sends a partial batch.
	 */
	public final void bufferPresence(String contactName)
	{
		// Presence updates are passed to the view in batches unless buffering is disabled.
		boolean enableBuffer = ConfigurationManager.getInstance().getBoolean("presenceBuffering", true);

		if (!enableBuffer)
		{
			this.view.onContactsUpdated(new String[] { contactName }, 1);
			return;
		}

		// The index stays below 50 because the count is reset to 0 whenever it reaches
		// PRESENCE_BUFFER_SIZE.
		this.presenceBuffer[this.presenceBufferSize] = contactName;
		this.presenceBufferSize++;

		if (this.presenceBufferSize == PRESENCE_BUFFER_SIZE)
		{
			// The same array object is passed to the view and blanked right after this call, so
			// the view must copy any names it keeps.
			this.view.onContactsUpdated(this.presenceBuffer, PRESENCE_BUFFER_SIZE);
			this.presenceBufferSize = 0;
			clearPresenceBuffer();
		}
	}

	public final Vector getHistory()
	{
		return this.contactManager.getInvitations();
	}

	public final void notifyContactAdded(String contactName)
	{
		this.view.onNewMessage(contactName);
	}

	public final Vector getAllUsers()
	{
		return this.contactManager.getRecentInvitations();
	}

	public final void flagContact(String contactName, boolean flag)
	{
		this.contactManager.setContactFlag(contactName, flag);
	}

	public final void notifyContactRemoved(String contactName)
	{
		this.view.onNewChatMessage(contactName);
	}

	/**
	 * Each call removes the returned entry from the error table.
	 */
	public final int getLastError()
	{
		return this.errorHandler.takeNextError();
	}

	/**
	 * Takes the text after "?size=" as the size. For "pic.jpeg?size=2048" the index is 8 and the
	 * size is 2048. When the marker is absent or at position 0, size_string stays "-1", parses to
	 * -1 and that size is sent. A marker with nothing after it, a non-numeric suffix or any
	 * exception thrown by sendDownload returns -1.
	 */
	public final int sendFileWithSize(String message)
	{
		String size_string = "-1";
		int index = message.indexOf("?size=");
		if (index > 0)
		{
			size_string = message.substring(index + 6);
		}
		int size = -1;

		if (size_string.length() > 0)
		{
			try
			{
				size = Integer.valueOf(size_string).intValue();
				int statusCode = this.network.sendDownload(message, size);
				return statusCode;
			}
			catch (Exception e)
			{
				return -1;
			}
		}

		return -1;
	}

	/**
	 * Re-enables the saving that connect disabled, then saves this object, the contact store and
	 * the network state to RMS. A save failure is only logged, and pending is cleared either way.
	 */
	public final void onLoginDone()
	{
		this.view.onLoginDone();
		this.contactManager.setSaveEnabled(true);
		try
		{
			RmsPersistence.saveToRms(this);
			RmsPersistence.saveToRms(this.contactManager);
			RmsPersistence.saveToRms(this.network);
		}
		catch (Exception e)
		{
			DebugScreen.logValue("Error ComUI-H.loginDone - save Data model 2 RMS", 4);
		}
		this.pending = false;
	}

	public final void notifyListChanged()
	{
		this.view.onSearchDone();
	}

	public final void notifyStatusChanged(int statusCode, boolean isActive)
	{
		this.view.onStatusChanged(isActive);
	}

	/**
	 * On success the view receives the code with state 5 and pending is cleared; on failure the
	 * view is told the server closed the session, and pending is left unchanged.
	 */
	public final void notifyAuthResult(boolean success, int errorCode)
	{
		if (success)
		{
			this.view.onTransactionState(errorCode, 5);
			this.pending = false;
			return;
		}
		this.view.onCloseByServer();
	}

	public final void notifyReady()
	{
		this.view.onContactListUpdated();
	}

	public final void onWatchersDone()
	{
		DebugScreen.logValue("Watchers List Done\n", 4);
	}

	/**
	 * The message is taken out of the store by id. Priority 2 strips everything from
	 * AddressUtils.SEPARATOR onward in key3, keeps the message as incoming and asks the view for
	 * authorization. Priority 64 stores the message by id again and passes the id to the view. Any
	 * other priority leaves the message removed.
	 */
	public final void handleMessage(int messageId)
	{
		TextMessage2 message = this.contactManager.removeMessageById(messageId);
		if (message == null)
		{
			return;
		}

		switch (message.getPriority())
		{
			case 2:
				String authAddress = message.getKey3();
				int index = authAddress.indexOf(AddressUtils.SEPARATOR);
				if (index != -1)
				{
					authAddress = authAddress.substring(0, index);
				}
				this.contactManager.addIncomingMessage(message);
				this.view.onAuthorizationRequest(authAddress);
				break;

			case 64:
				this.contactManager.addMessageById(message);
				this.view.onRemoteStatus(messageId);
				break;

			default:
				break;
		}
	}

	public final void notifyMessage(int i1, int i2, String str)
	{
		this.view.onScreenChange(i1, i2, str);
	}

	public final void notifyRefresh()
	{
		this.view.resetState();
	}

	public final String getSessionId()
	{
		return this.sessionId;
	}

	public final void notifyHistory()
	{
		this.view.broadcastNotice();
	}

	public final void notifyItem(int i1, String str, boolean b, boolean b2)
	{
		this.view.onContactAdded(i1, str, b2);
	}

	public final void notifyIndex(int errorCode)
	{
		this.view.onServerError(errorCode);
	}

	public final void notifyNamed(int errorCode, String roomName)
	{
		this.view.onContactRemoved(errorCode, roomName);
	}

	public final void notifyBlocked(int errorCode, String key, boolean status)
	{
		this.view.onContactBlocked(errorCode, key, status);
	}

	public final void notifyText(String message, int priority, String data)
	{
		this.view.onDownloadError(message, priority, data);
	}

	public final void notifyPair(int r1, int r2)
	{
		this.view.onTransactionState(r1, r2);
	}

	/**
	 * The error is registered with the nickname as its text before the view receives the status
	 * code.
	 */
	public final void notifyFull(int statusCode, int transactionState, int subState, String nickname)
	{
		this.reportErrorWithText(statusCode, transactionState, nickname);
		this.view.onErrorCode(statusCode);
	}

	public final void notifyDone()
	{
		this.view.onUserDataUpdated();
	}

	public final void notifyStopped()
	{
		this.view.onContactListUpdated();
	}

	public final void notifyUpdated()
	{
		this.view.onUserDataUpdated();
	}

	public final void onBlockListDone()
	{
		DebugScreen.logValue("BlockListDone\n", 4);
	}

	public final void notifyCleared()
	{
		this.view.onUserDataUpdated();
	}

	public final void clearPending()
	{
		this.pending = false;
	}

	public final void notifyLoaded()
	{
		this.view.showMaxContactsWarning();
	}

	public final void notifyFlagged(int errorCode, String key, boolean status)
	{
		this.view.onContactUnblocked(errorCode, key, status);
	}

	public final void onForcedUpgrade(int status, int major)
	{
		DebugScreen.logValue("onForcedUpgrade", 4);
		this.view.showUpgradeNotice(major);
	}

	/**
	 * Sets the shared screen state to mode 2 and state 1, the same values resetDisplay uses, and
	 * clears pending.
	 */
	public final void onDisconnected(int reason)
	{
		ScreenState.getInstance().setMode(2);
		ScreenState.getInstance().setState(1);
		this.pending = false;
	}

	public final void notifyActive(int statusCode)
	{
		this.view.onStatusChanged(true);
	}

	/**
	 * The response vector must have at least nine elements: element 2 is the sender, element 8 an
	 * Integer op code and element 6 a name. When the sender matches the profile name and the op
	 * code is 22, the store's nickname is set to element 6. The view always receives the response.
	 */
	public final void onMessageReceived(Vector response, int index)
	{
		String currentUser = this.contactManager.getProfile().getName();
		String fromUser = ((String) response.elementAt(2));
		int opCode = ((Integer) response.elementAt(8)).intValue();
		if (StringUtil.matchAddress(currentUser, fromUser, this.communityId) && opCode == 22)
		{
			String userName = ((String) response.elementAt(6));
			this.contactManager.setNickname(userName);
		}
		this.view.onXmlData(response, index);
	}

	public final void notifyGroupsDone()
	{
		IdleTimer.hideIdle();
	}

	/**
	 * Builds the upload URL from the ContentServerURL template. The first "%sen" is replaced by
	 * the sender's key, and "%rec" by the recipient key from fileKey only when "%sen" is absent.
	 * The generated id, the content subtype and the byte count are then appended. For "image/jpeg"
	 * and 2048 bytes the URL ends in ".jpeg?size=2048", the form that sendFileWithSize parses.
	 */
	public final void uploadFile(String filename, byte[] content, long duration, String contentType, String fileKey)
	{
		String uniqueId = "";
		
		try
		{
			uniqueId = StringUtil.buildName(Math.abs(this.hashCode() * (System.currentTimeMillis() - duration)) *
					System.currentTimeMillis(), duration);
		}
		catch (Exception ex)
		{
			// Fallback in case of unexpected calculation error.
			uniqueId = String.valueOf(new Random().nextInt() * (System.currentTimeMillis() / (System.currentTimeMillis() % 10)));
		}
		
		// "%sen" and "%rec" in the server URL stand for the sender's and the recipient's key.
		String urlTemplate = ConfigurationManager.getInstance().getCommunityParameter(this.communityId, "ContentServerURL", "");
		// With neither placeholder present, the template is used unchanged as the base URL.
		String targetUrl = urlTemplate;
		
		if (urlTemplate.indexOf("%sen") != -1)
		{
			targetUrl = urlTemplate.substring(0, urlTemplate.indexOf("%sen")) +
					AddressUtils.toKey(contactManager.getProfile().getName(), communityId) +
					urlTemplate.substring(urlTemplate.indexOf("%sen") + 4);
		}
		else if (urlTemplate.indexOf("%rec") != -1)
		{
			targetUrl = urlTemplate.substring(0, urlTemplate.indexOf("%rec")) +
					AddressUtils.toKey(fileKey, communityId) +
					urlTemplate.substring(urlTemplate.indexOf("%rec") + 4);
		}
		
		network.sendUpload(content, targetUrl + uniqueId +
				".".concat(contentType.substring(contentType.indexOf("/") + 1)) +
				"?size=".concat(String.valueOf(content.length)), contentType, fileKey, duration);
	}

	/**
	 * Registers REMOVE_CONTACT_FAILED when the user-data request returns -1.
	 */
	public final int syncRequest(boolean forceUpdate)
	{
		int statusCode = 0;
		statusCode = this.network.requestUserData(forceUpdate);
		if (statusCode == -1)
		{
			reportError(statusCode, ErrorCodeTable.REMOVE_CONTACT_FAILED);
		}
		return statusCode;
	}

	public final void notifyDownload(int requestId, boolean isImage, int status, String contentType, byte[] data)
	{
		this.view.onDownloadComplete(requestId, status, contentType, data);
	}

	public final boolean isBusy()
	{
		return this.pending;
	}

	public final void notifyPresence(boolean isOnline, String contactId)
	{
		this.view.updateRoomFlag(isOnline, contactId);
	}

	public final void notifyRemoved(String roomName)
	{
		this.view.onRoomAdded(roomName);
	}

	public final void notifyMoved(int errorCode, String roomName)
	{
		this.view.showRoomAliasDialog(roomName);
	}

	public final void notifyShown(String roomName)
	{
		this.view.onChatroomInvitation(roomName, true);
	}

	/**
	 * Adds a local message to the room that lists the recipients' short names, taken from
	 * ConversationManager, as "<A>,<B>" after the recipients label and a space. The message has
	 * priority 0x100 and the current time, and the view's room flag is then cleared.
	 */
	public final void sendToRecipients(String roomName, String[] recipients)
	{
		ChatRoomInfo chatRoom = this.contactManager.getInvitation(roomName);
		TextMessage2 message = new TextMessage2();
		message.setFlagged(false);

		String formattedRecipients = "";
		for (int i = 0; i < recipients.length; i++)
		{
			formattedRecipients = formattedRecipients + "<" + ConversationManager.getInstance().getOrCreateDomain(recipients[i],
					this.communityId).getShortName() + ">";
			if (i < recipients.length - 1)
			{
				formattedRecipients = formattedRecipients + ",";
			}
		}

		message.setName(Strings.getString(this.communityId, Strings.RECIPIENTS_LABEL) + " " + formattedRecipients);
		message.setPriority(0x100);
		message.setTimestamp(System.currentTimeMillis());
		chatRoom.getSettings().addMessage(message, this.communityId);
		this.view.updateRoomFlag(false, roomName);
	}

	public final void saveContacts()
	{
		this.contactManager.saveIfDirty();
	}

	public final void notifyGroupFlag(int i1, int i2, String str)
	{
		reportErrorWithText(i1, i2, str);
		this.view.onGroupAdded(i1);
	}

	public final void notifyAlert(String roomName)
	{
		this.view.onRoomClosedByServer(roomName);
	}

	public final void notifyStatus(int errorCode, int requestId, String nickname)
	{
		reportErrorWithText(errorCode, requestId, nickname);
		this.view.notifyEbEvent(errorCode);
	}

	/**
	 * Clears pending and notifies the view; the contact store is reset only on a logout that is
	 * not an error.
	 */
	public final void setLoggedOut(boolean isError)
	{
		this.pending = false;
		this.view.onLogout();
		if (isError == false)
		{
			this.contactManager.reset2();
		}
	}

	public final void notifyPosition(int id, int statusCode)
	{
		reportError(id, statusCode);
		this.view.onSearchResult(id);
	}

	public final String getNickname()
	{
		return this.contactManager.getNickname();
	}

	public final int getConversationTotal()
	{
		return this.contactManager.getConversationCount();
	}

	public final String describeError(int errorCode)
	{
		return ErrorCodeTable.lookupMessage(errorCode, this.communityId);
	}

	public final int getErrorState(int errorCode)
	{
		return this.errorHandler.takeRegisteredCode(errorCode);
	}

	public final void resetDisplay()
	{
		ScreenState.getInstance().setMode(2);
		ScreenState.getInstance().setState(1);
	}

	/**
	 * Sends only the buffered names with their real count, then resets the buffer; with an empty
	 * buffer the view is not called. The view should read only the first count entries.
	 */
	public final void flushPresence()
	{
		if (this.presenceBufferSize > 0)
		{
			this.view.onContactsUpdated(this.presenceBuffer, this.presenceBufferSize);
			this.presenceBufferSize = 0;
			clearPresenceBuffer();
		}
	}

	/**
	 * Overwrites all 50 slots with "" so that names from the previous batch do not stay in the
	 * array.
	 */
	private void clearPresenceBuffer()
	{
		int index = 0;
		while (index < PRESENCE_BUFFER_SIZE)
		{
			this.presenceBuffer[index] = "";
			index++;
		}
	}

	public final String getKey()
	{
		return "CommunityUIHandler_" + this.communityId;
	}

	public final void reset()
	{
	}

	/**
	 * Reads in the same order that writeTo writes: sessionId first, then userName.
	 */
	public final void readFrom(DataInputStream input) throws IOException
	{
		this.sessionId = input.readUTF();
		this.userName = input.readUTF();
	}

	public final void writeTo(DataOutputStream output) throws IOException
	{
		output.writeUTF(this.sessionId);
		output.writeUTF(this.userName);
	}

	/**
	 * Returns true whenever readFrom completes; a read failure propagates as IOException instead
	 * of returning false.
	 */
	public final boolean tryReadFrom(DataInputStream input) throws IOException
	{
		readFrom(input);
		return true;
	}
}
