package unnamed;

import java.util.Vector;

public final class Transaction {

	//response constants
	public final static int LOGIN_RESPONSE			                  = 0;
	public final static int KEEP_ALIVE_RESPONSE		                = 1;
	public final static int UPDATE_PRESENCE_RESPONSE              = 2;
	public final static int CREATE_LIST_RESPONSE	                = 3;
	public final static int CREATE_GROUP_RESPONSE                 = 4;
	public final static int DELETE_LIST_RESPONSE                  = 5;
	public final static int SYSTEM_MESSAGE_RESPONSE               = 6;
	public final static int OUT_OF_CREDIT_RESPONSE                = 7;
	public final static int ERROR_RESPONSE			                  = 8;
	public final static int DISCONNECT_RESPONSE		                = 9;
	public final static int SEND_MESSAGE_RESPONSE                 = 10;
	public final static int GET_LIST_RESPONSE		                  = 11;
	public final static int NEW_MESSAGE_RESPONSE	                = 12;
	public final static int PRESENCE_RESPONSE		                  = 13;
	public final static int PRESENCE_NOTIFICATION_RESPONSE        = 14;
	public final static int INVITE_USER_RESPONSE	                = 15;
	public final static int INVITE_RESPONSE		                   	= 16;
	public final static int LIST_MANAGE_RESPONSE	                = 17;
	public final static int GET_WATCHER_LIST_RESPONSE             = 18;
	public final static int BLOCKED_LIST_RESPONSE	                = 19;
	public final static int JOIN_GROUP_RESPONSE		                = 20;
	public final static int LEAVE_GROUP_RESPONSE	                = 21;
	public final static int GROUP_CHANGE_NOTIFICATION_RESPONSE	  = 22;
	public final static int PRESENCE_AUTHORIZATION_RESPONSE	      = 23;
	public final static int GET_GROUP_PROPS_RESPONSE              = 24;
	public final static int GET_SEARCH_RESPONSE                   = 25;
	public final static int GET_MESSAGE_LIST_RESPONSE             = 26;
	public final static int GET_MESSAGE_RESPONSE                  = 27;
	public final static int GET_GROUP_MEMBERS_RESPONSE            = 28;
	public final static int GET_ATTRIBUTED_LIST_RESPONSE	        = 29;
	public final static int CLIENT_CAPABILITY_RESPONSE	          = 30;
	public final static int GET_JOINED_USERS_RESPONSE    	        = 31;
	public final static int SYSTEM_MESSAGE_REQUEST_RESPONSE       = 32;
	public final static int SYSTEM_MESSAGE_USER_RESPONSE          = 33;
	public final static int LOGIN_FAILED_RESPONSE	                = 34;
	public final static int HELP_RESPONSE			                    = 35;
	public final static int XML_RESPONSE			                    = 36;
	public final static int SUCCESS_RESPONSE		                  = 37;
	public final static int PROFILE_RESPONSE		                  = 38;
	public final static int UNBLOCK_CONTACT_RESPONSE              = 39;
	public final static int CHANGE_USER_DETAILS_RESPONSE	        = 40;
	public final static int ADD_CONTACT_RESPONSE	                = 41;
	public final static int DELETE_CONTACT_RESPONSE               = 42;
	public final static int RENAME_CONTACT_RESPONSE               = 43;
	public final static int BLOCK_CONTACT_RESPONSE                = 44;
	public final static int GET_PROPERTIES_RESPONSE               = 45;
	public final static int AUTHORIZATION_RESPONSE	              = 46;
	public final static int LOGOUT_RESPONSE			                  = 47;
	public final static int FORCED_UPGRADE_RESPONSE       	      = 48;
	public final static int RMS_LOGIN_KEEPALIVE_OK                = 49;
	public final static int DOWNLOAD_DATA_RESPONSE                = 52;
	public final static int GET_USER_SERVICES_RESPONSE            = 59;


	public static String getResponseName(final int responseType) {
		String name;

		switch (responseType) {
      case LOGIN_RESPONSE:                name = "LOGIN_RESPONSE";                   break;
      case KEEP_ALIVE_RESPONSE:           name = "KEEP_ALIVE_RESPONSE";              break;
      case UPDATE_PRESENCE_RESPONSE:      name = "UPDATE_PRESENCE_RESPONSE";         break;
      case CREATE_LIST_RESPONSE:          name = "CREATE_LIST_RESPONSE";             break;
      case CREATE_GROUP_RESPONSE:         name = "CREATE_GROUP_RESPONSE";            break;
      case DELETE_LIST_RESPONSE:          name = "DELETE_LIST_RESPONSE";             break;
      case SYSTEM_MESSAGE_RESPONSE:       name = "SYSTEM_MESSAGE_RESPONSE";          break;
      case OUT_OF_CREDIT_RESPONSE:        name = "OUT_OF_CREDIT_RESPONSE";           break;
      case ERROR_RESPONSE:                name = "ERROR_RESPONSE";                   break;
      case DISCONNECT_RESPONSE:           name = "DISCONNECT_RESPONSE";              break;
      case SEND_MESSAGE_RESPONSE:         name = "SEND_MESSAGE_RESPONSE";            break;
      case GET_LIST_RESPONSE:             name = "GET_LIST_RESPONSE";                break;
      case NEW_MESSAGE_RESPONSE:          name = "NEW_MESSAGE_RESPONSE";             break;
      case PRESENCE_RESPONSE:             name = "PRESENCE_RESPONSE";                break;
      case PRESENCE_NOTIFICATION_RESPONSE:name = "PRESENCE_NOTIFICATION_RESPONSE";   break;
      case INVITE_USER_RESPONSE:          name = "INVITE_USER_RESPONSE";             break;
      case INVITE_RESPONSE:               name = "INVITE_RESPONSE";                  break;
      case LIST_MANAGE_RESPONSE:          name = "LIST_MANAGE_RESPONSE";             break;
      case GET_WATCHER_LIST_RESPONSE:     name = "GET_WATCHER_LIST_RESPONSE";        break;
      case BLOCKED_LIST_RESPONSE:         name = "BLOCKED_LIST_RESPONSE";            break;
      case JOIN_GROUP_RESPONSE:           name = "JOIN_GROUP_RESPONSE";              break;
      case LEAVE_GROUP_RESPONSE:          name = "LEAVE_GROUP_RESPONSE";             break;
      case GROUP_CHANGE_NOTIFICATION_RESPONSE:name = "GROUP_CHANGE_NOTIFICATION_RESPONSE"; break;
      case PRESENCE_AUTHORIZATION_RESPONSE:name = "PRESENCE_AUTHORIZATION_RESPONSE";        break;
      case GET_GROUP_PROPS_RESPONSE:      name = "GET_GROUP_PROPS_RESPONSE";         break;
      case GET_SEARCH_RESPONSE:           name = "GET_SEARCH_RESPONSE";              break;
      case GET_MESSAGE_LIST_RESPONSE:     name = "GET_MESSAGE_LIST_RESPONSE";        break;
      case GET_MESSAGE_RESPONSE:          name = "GET_MESSAGE_RESPONSE";             break;
      case GET_GROUP_MEMBERS_RESPONSE:    name = "GET_GROUP_MEMBERS_RESPONSE";       break;
      case GET_ATTRIBUTED_LIST_RESPONSE:  name = "GET_ATTRIBUTED_LIST_RESPONSE";     break;
      case CLIENT_CAPABILITY_RESPONSE:    name = "CLIENT_CAPABILITY_RESPONSE";       break;
      case GET_JOINED_USERS_RESPONSE:     name = "GET_JOINED_USERS_RESPONSE";        break;
      case SYSTEM_MESSAGE_REQUEST_RESPONSE:name = "SYSTEM_MESSAGE_REQUEST_RESPONSE"; break;
      case SYSTEM_MESSAGE_USER_RESPONSE:  name = "SYSTEM_MESSAGE_USER_RESPONSE";     break;
      case LOGIN_FAILED_RESPONSE:         name = "LOGIN_FAILED_RESPONSE";            break;
      case HELP_RESPONSE:                 name = "HELP_RESPONSE";                    break;
      case XML_RESPONSE:                  name = "XML_RESPONSE";                     break;
      case SUCCESS_RESPONSE:              name = "SUCCESS_RESPONSE";                 break;
      case PROFILE_RESPONSE:              name = "PROFILE_RESPONSE";                 break;
      case UNBLOCK_CONTACT_RESPONSE:      name = "UNBLOCK_CONTACT_RESPONSE";         break;
      case CHANGE_USER_DETAILS_RESPONSE:  name = "CHANGE_USER_DETAILS_RESPONSE";    break;
      case ADD_CONTACT_RESPONSE:          name = "ADD_CONTACT_RESPONSE";             break;
      case DELETE_CONTACT_RESPONSE:       name = "DELETE_CONTACT_RESPONSE";          break;
      case RENAME_CONTACT_RESPONSE:       name = "RENAME_CONTACT_RESPONSE";          break;
      case BLOCK_CONTACT_RESPONSE:        name = "BLOCK_CONTACT_RESPONSE";           break;
      case GET_PROPERTIES_RESPONSE:       name = "GET_PROPERTIES_RESPONSE";          break;
      case AUTHORIZATION_RESPONSE:        name = "AUTHORIZATION_RESPONSE";           break;
      case LOGOUT_RESPONSE:               name = "LOGOUT_RESPONSE";                  break;
      case FORCED_UPGRADE_RESPONSE:       name = "FORCED_UPGRADE_ RESPONSE";         break;
      case RMS_LOGIN_KEEPALIVE_OK:        name = "RMS_LOGIN_KEEPALIVE_OK";           break;
      case DOWNLOAD_DATA_RESPONSE:        name = "DOWNLOAD DATA RESPONSE";           break;
      case GET_USER_SERVICES_RESPONSE:    name = "GET_USER_SERVICES_RESPONSE";       break;

			default: name = "@#$WRONG_CONST@#$ ["+responseType+"]";  break;
		}

		return name;
	}

	private static int counter = 0;

	private String command;
	private String target;
	private int status;
	private int[] ids;
	private long timestamp;
	private String label;
	private String message;
	private String details;
	private Vector[] vectors;
	private Object[] objects;
	private boolean[] flags;
	private boolean[] secondaryFlags;

	private String tag;

	private int count = 0;
	private int maxIndex;
	public boolean dirty;
	public boolean lastBatch;

	/**
	 * Creates a <code>Transaction<code> instance with one slot for each type of data.
	 */
	public Transaction(){
		this(1);
	}

	/**
	 * Creates a <code>Transaction<code> instance with as many slot for each data type as specified.
	 */
	public Transaction(final int capacity){
		ids = new int[capacity];
		vectors = new Vector[capacity];
		objects = new Object[capacity];
		flags = new boolean[capacity];
		secondaryFlags = new boolean[capacity];
    count = 0;

		this.maxIndex = capacity - 1;
	}

	/**
	 * Copies all fields of the other transaction to the current one.
	 *
	 * @param other the transaction to be copied
	 */
	public final void copyFrom(final Transaction other) {
		this.command = other.command;
		this.target = other.target;
		this.status = other.status;
		this.ids = new int[other.ids.length];
		System.arraycopy(other.ids, 0, this.ids, 0, other.ids.length);
		this.timestamp=other.timestamp;
		this.vectors = new Vector[other.vectors.length];
		this.objects = new Object[other.objects.length];
		for(int i = 0; i < other.count; i++) {
			this.vectors[i] = other.vectors[i];
			this.objects[i] = other.objects[i];
		}
		this.label = other.label;
		this.message = other.message;
		this.flags = new boolean[other.flags.length];
		System.arraycopy(other.flags, 0, this.flags, 0, other.flags.length);
		this.secondaryFlags = new boolean[other.secondaryFlags.length];
		System.arraycopy(other.secondaryFlags, 0, this.secondaryFlags, 0, other.secondaryFlags.length);
		this.details = other.details;
    this.count = other.count;
		this.maxIndex = other.maxIndex;
		dirty = false;
	}

	/*
	 * Returns the command that this transaction type represents.
	 */
	public final String getCommand() {
		return command;
	}

	/*
	 * Sets the command that this transaction type represents.
	 */
	public final void setCommand(final String command) {
		this.command = command;
	}

	/**
	 * Returns the string identifier of the target of this transaction.
	 */
	public final String getTarget() {
		return target;
	}

	/**
	 * Sets the string identifier of the target of this transaction.
	 */
	public final void setTarget(final String target) {
		this.target = target;
	}

	/**
	 * Returns the transaction status code or error code.
	 */
	public final int getStatus() {
		return status;
	}

	/**
	 * Sets the transaction status code or error code.
	 */
	public final void setStatus(final int status) {
		this.status = status;
	}

	/**
	 * Gets the integer ID stored at index 0.
	 */
	public final int getFirstId() {
		return ids[0];
	}

	/**
	 * Gets the integer ID stored at the index specified.
	 */
	public final int getId(final int index) {
		int id;

		if (index <= maxIndex) {
			id = ids[index];
		} else {
			id = -1;
		}

		return id;
	}

	/**
	 * Adds an integer to the transaction after this last inserted one
	 * Stores the given integer ID in the next available slot.
	 */
	public final int addId(final int id) {
		int result;

		if (count<=maxIndex) {
			result = count;
			ids[count]=id;
			count++;
		} else {
			result=-1;
			DebugScreen.logValue("!!! setTransaction(): VERY WRONG SITUATION: "+count+" > "+maxIndex+" !!!!!",5);
		}

		return result;
	}

	/*
	 * Assigns a timestamp to this transaction.
	 */
	public final void setTimestamp(final long timestamp) {
    this.timestamp = timestamp;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(final String label) {
		this.label = label;
	}

	/**
	 * Returns the  Vector found at index 0.
	 */
	public final Vector getFirstVector(){
		return vectors[0];
	}

	/**
	 * Returns the  Vector found at the index specified.
	 */
	public final Vector getVector(final int index) {
		Vector vector;

		if (index < count) {
			vector = vectors[index];
		} else {
			vector = null;
		}

		return vector;
	}

	/**
	 * Stores a vector at the index specified. If the data position already exists, the last
	 * vector inserted at that data position will be overwritten.
	 */
	public final int setVector(final Vector vector,final int index) {
		int result;

		if (index < count) {
			vectors[index] = vector;
			result = index;
		} else {
			result = -1;
		}

		return result;
	}

	/**
	 * Returns the string message stored in this transaction.
	 */
	public final String getMessage() {
		return message;
	}

	/**
	 * Stores the given string object in this transaction.
	 */
	public final void setMessage(final String message) {
		this.message = message;
	}

	/**
	 * Returns the boolean object stored at the index specified.
	 */
	public final boolean getFlag(final int index) {
		boolean flag;

		if (index <= maxIndex) {
			flag = flags[index];
		} else {
			flag = false;
		}

		return flag;
	}

	/**
	 * Stores a boolean object at the index specified. If the data position already exists, the
	 * last object inserted at that data position will be overwritten.
	 */
	public final int setFlag(final boolean flag,final int index) {
		int result;

		if (index < count) {
			flags[index] = flag;
			result = index;
		} else {
			result = -1;
		}

		return result;
	}

	/**
	 * Returns the boolean object stored at the index specified.
	 */
	public final boolean getSecondaryFlag(final int index) {
		boolean flag;

		if (index <= maxIndex) {
			flag = secondaryFlags[index];
		} else {
			flag = false;
		}

		return flag;
	}

	/**
	 * Stores a boolean object at the index specified. If the data position already exists, the
	 * last object inserted at that data position will be overwritten.
	 */
	public final int setSecondaryFlag(final boolean flag,final int index) {
		int result;

		if (index < count) {
			secondaryFlags[index] = flag;
			result = index;
		} else {
			result = -1;
		}

		return result;
	}

	/**
	 * Gets the string of extra details contained in this transaction.
	 */
    public final String getDetails(){
        return details;
    }

	/**
	 * Sets the string of extra details contained in this transaction.
	 */
    public final void setDetails(final String details){
        this.details=details;
    }

	/**
	 * Returns the Object found at index 0.
	 */
	public final Object getFirstObject(){
		return objects[0];
	}

	/**
	 * Returns the Object found at the index specified.
	 */
	public final Object getObject(final int index) {
		Object object;

		if( index < count){
			object = objects[index];
		}else{
			object = null;
		}

		return object;
	}

	/**
	 * Stores an Object at the index specified. If the data position already exists, the last
	 * object inserted at that data position will be overwritten.
	 */
	public final int setObject(final Object object,final int index) {
		int result;

		if ( ((index) > -1) && (index < count) ) {
			objects[index] = object;
			result = index;
		} else {
			result = -1;
		}

		return result;
	}

	/**
	 * Gets the session ID that belongs to this transaction.
	 */
	public final String getSessionId(){
		return tag;
	}

	/**
	 * Sets the session ID that belongs to this transaction.
	 */
	public final void setSessionId(final String tag){
		this.tag=tag;
	}

	// ID management.

	/**
	 * Returns the number of items of each data type stored in this transaction.
	 */
	public final int getCount(){
		return count;
	}

	/**
	 * Returns the index at which the integer ID has been stored in this transaction.
	 */
	public final int indexOfId(final int id) {
		int index = -1;

		// the last matching index is returned
		for (int i = 0; i < count; i++) {
			if (ids[i] == id) {
				index = i;
			}
		}

		return index;
	}

	// sequence management

	/**
	 * Calculates the next sequence number.
	 */
	public static int nextSequence() {
		counter++;
		if (counter > 10000) {
			counter = 0;
		}

		return counter;
	}

	public final void setDirty(final boolean dirty) {
		this.dirty = dirty;
	}

	// Names the network classes use for the same slots.

	private String url;

	/** The server address the request is posted to. */
	public final String getUrl() {
		return url;
	}

	public final void setUrl(final String url) {
		this.url = url;
	}

	public final void setClientId(final String url) {
		this.url = url;
	}

	/** The community the transaction belongs to, kept in the status slot. */
	public final int getCommunityId() {
		return status;
	}

	public final void setCommunityId(final int communityId) {
		this.status = communityId;
	}

	public final void setCommunityIndex(final int communityId) {
		this.status = communityId;
	}

	public final int getMode() {
		return status;
	}

	public final int getChannelId() {
		return status;
	}

	/** "SYNC", "ASYNC", "CIR", "upload" or "download", kept as the command. */
	public final String getType() {
		return command;
	}

	public final void setType(final String type) {
		this.command = type;
	}

	public final void setService(final String type) {
		this.command = type;
	}

	public final void setSource(final String type) {
		this.command = type;
	}

	/** The request text (or a URL to fetch), kept as the message. */
	public final String getText() {
		return message;
	}

	public final void setText(final String text) {
		this.message = text;
	}

	public final String getDescription() {
		return message;
	}

	public final String getBody() {
		return message;
	}

	/** The raw server reply, kept as the label until the parser has read it. */
	public final void setResult(final String result) {
		this.label = result;
	}

	/** The name of the handler that the transport hands the reply to. */
	public final String getProtocol() {
		return details;
	}

	public final void setHandlerName(final String name) {
		this.details = name;
	}

	public final String getSourceId() {
		return tag;
	}

	public final int getId() {
		return getFirstId();
	}

	public final int reserveSlot(final int id) {
		return addId(id);
	}

	public final int setRequestId(final int id) {
		return addId(id);
	}

	public final int setSequence(final int id) {
		return addId(id);
	}

	public final int getRecordId(final int index) {
		return getId(index);
	}

	public final int getCodeAt(final int index) {
		return getId(index);
	}

	public final int getEntryStatus(final int index) {
		return getId(index);
	}

	public final int getEntryCount() {
		return count;
	}

	public final int getRequestCount() {
		return count;
	}

	public final Vector getRecord(final int index) {
		return getVector(index);
	}

	public final Vector getArgs(final int index) {
		return getVector(index);
	}

	public final Vector getResponseVector() {
		return getFirstVector();
	}

	public final int setResponse(final Vector vector, final int index) {
		return setVector(vector, index);
	}

	public final Object getParams() {
		return getFirstObject();
	}

	public final Object getPayload() {
		return getFirstObject();
	}

	public final int setParams(final Object object, final int index) {
		return setObject(object, index);
	}

	public final int setPayload(final Object object, final int index) {
		return setObject(object, index);
	}

	public final int setArguments(final Object object, final int index) {
		return setObject(object, index);
	}

	/** Set once the entry has been handled (answered or marked by updateState). */
	public final boolean isFlaggedAt(final int index) {
		return getFlag(index);
	}

	public final boolean isError(final int index) {
		return getFlag(index);
	}

	public final int setQueuedAt(final boolean flag, final int index) {
		return setFlag(flag, index);
	}

	public final int setEntryCompleted(final boolean flag, final int index) {
		return setFlag(flag, index);
	}

	/** The state that updateState gave the entry. */
	public final boolean isPendingAt(final int index) {
		return getSecondaryFlag(index);
	}

	public final int setPendingAt(final boolean flag, final int index) {
		return setSecondaryFlag(flag, index);
	}

	public final int setEntryFlag(final boolean flag, final int index) {
		return setSecondaryFlag(flag, index);
	}

	public static int nextId() {
		return nextSequence();
	}

	public static int newRequestId() {
		return nextSequence();
	}

	public static String codeName(final int responseType) {
		return getResponseName(responseType);
	}
}
