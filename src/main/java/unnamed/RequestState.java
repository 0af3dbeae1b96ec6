/*
 * Holds one request or response: single values such as operation, target, status, text, note,
 * title, description and timestamp, plus a fixed number of slots. Each slot has an id, a Vector,
 * an Object, a flag and an enabled flag. addId claims slots in order and advances size. The
 * setters for a slot's vector, object, flag and enabled flag accept only claimed slots, while
 * getId, isFlag and isEnabled read any slot up to the capacity. Static helpers turn message type
 * codes into names and hand out a wrapping sequence number shared by all instances.
 */
package unnamed;

import java.util.Vector;

public final class RequestState {
    /**
     * Number of slots claimed by addId so far. It bounds getVector, getObject and the per-slot
     * setters.
     */
    private int size;

    /**
     * Shared by every instance through nextId.
     */
    private static int counter = 0;
    /**
     * Capacity minus one, fixed at construction. A capacity of 0 gives -1, so addId, getId, isFlag
     * and isEnabled refuse every index.
     */
    private int maxIndex;
    private String operation;
    private String target;
    private int status;
    private String description;
    private int[] ids;
    private long timestamp;
    private String text;
    private Vector[] vectors;
    private String note;
    private boolean[] flags;
    private boolean[] enabledFlags;
    private String title;
    private Object[] objects;
    /**
     * Reset to false by copyFrom and set by setDirty; nothing in this class reads it.
     */
    public boolean dirty;

    /**
     * Codes 50 and 51, and any value outside the listed cases, fall to the default. Example: 50
     * gives "UNKNOWN MESSAGE TYPE, null message? val:[50]".
     */
    public static String getResponseName(final int messageType) {
        switch (messageType) {

            case 59: {
                return "GET_USER_SERVICES_RESPONSE";
            }
            case 0: {
                return "LOGIN_RESPONSE";
            }
            case 1: {
                return "KEEP_ALIVE_RESPONSE";
            }
            case 2: {
                return "UPDATE_PRESENCE_RESPONSE";
            }
            case 3: {
                return "CREATE_LIST_RESPONSE";
            }
            case 4: {
                return "CREATE_GROUP_RESPONSE";
            }
            case 5: {
                return "DELETE_LIST_RESPONSE";
            }
            case 6: {
                return "SYSTEM_MESSAGE_RESPONSE";
            }
            case 7: {
                return "OUT_OF_CREDIT_RESPONSE";
            }
            case 8: {
                return "ERROR_RESPONSE";
            }
            case 9: {
                return "DISCONNECT_RESPONSE";
            }
            case 10: {
                return "SEND_MESSAGE_RESPONSE";
            }
            case 11: {
                return "GET_LIST_RESPONSE";
            }
            case 12: {
                return "NEW_MESSAGE_RESPONSE";
            }
            case 13: {
                return "PRESENCE_RESPONSE";
            }
            case 14: {
                return "PRESENCE_NOTIFICATION_RESPONSE";
            }
            case 15: {
                return "INVITE_USER_RESPONSE";
            }
            case 16: {
                return "INVITE_RESPONSE";
            }
            case 17: {
                return "LIST_MANAGE_RESPONSE";
            }
            case 18: {
                return "GET_WATCHER_LIST_RESPONSE";
            }
            case 19: {
                return "BLOCKED_LIST_RESPONSE";
            }
            case 20: {
                return "JOIN_GROUP_RESPONSE";
            }
            case 21: {
                return "LEAVE_GROUP_RESPONSE";
            }
            case 22: {
                return "GROUP_CHANGE_NOTIFICATION_RESPONSE";
            }
            case 23: {
                return "PRESENCE_AUTHORIZATION_RESPONSE";
            }
            case 24: {
                return "GET_GROUP_PROPS_RESPONSE";
            }
            case 25: {
                return "GET_SEARCH_RESPONSE";
            }
            case 26: {
                return "GET_MESSAGE_LIST_RESPONSE";
            }
            case 27: {
                return "GET_MESSAGE_RESPONSE";
            }
            case 28: {
                return "GET_GROUP_MEMBERS_RESPONSE";
            }
            case 29: {
                return "GET_ATTRIBUTED_LIST_RESPONSE";
            }
            case 30: {
                return "CLIENT_CAPABILITY_RESPONSE";
            }
            case 31: {
                return "GET_JOINED_USERS_RESPONSE";
            }
            case 32: {
                return "SYSTEM_MESSAGE_REQUEST_RESPONSE";
            }
            case 33: {
                return "SYSTEM_MESSAGE_USER_RESPONSE";
            }
            case 34: {
                return "LOGIN_FAILED_RESPONSE";
            }
            case 35: {
                return "HELP_RESPONSE";
            }
            case 36: {
                return "XML_RESPONSE";
            }
            case 37: {
                return "SUCCESS_RESPONSE";
            }
            case 38: {
                return "PROFILE_RESPONSE";
            }
            case 39: {
                return "UNBLOCK_CONTACT_RESPONSE";
            }
            case 40: {
                return "CHANGE_USER_DETAILS_RESPONSE";
            }
            case 41: {
                return "ADD_CONTACT_RESPONSE";
            }
            case 42: {
                return "DELETE_CONTACT_RESPONSE";
            }
            case 43: {
                return "RENAME_CONTACT_RESPONSE";
            }
            case 44: {
                return "BLOCK_CONTACT_RESPONSE";
            }
            case 45: {
                return "GET_PROPERTIES_RESPONSE";
            }
            case 46: {
                return "AUTHORIZATION_RESPONSE";
            }
            case 47: {
                return "LOGOUT_RESPONSE";
            }
            case 48: {
                return "FORCED_UPGRADE_ RESPONSE";
            }
            case 49: {
                return "RMS_LOGIN_KEEPALIVE_OK";
            }

            case 52: {
                return "DOWNLOAD DATA RESPONSE";
            }

            default: {
                return "UNKNOWN MESSAGE TYPE, null message? val:[" + messageType + "]";
            }
        }
    }

    /**
     * Creates a state with room for a single entry.
     */
    public RequestState() {
        this(1);
    }

    /**
     * @param size the number of entries; it cannot be changed after construction
     */
    public RequestState(int size) {
        // All five arrays share one length, so a slot index means the same position in each of
        // them.
        this.ids = new int[size];
        this.vectors = new Vector[size];
        this.objects = new Object[size];
        this.flags = new boolean[size];
        this.enabledFlags = new boolean[size];

        // No slot is claimed yet, so getVector and getObject return null until addId runs.
        this.size = 0;
        this.maxIndex = size - 1;
    }

    /**
     * Overwrites this state with the source's. The ids, flags and enabledFlags arrays become
     * shared with the source, so a later setFlag on either object changes both. Vectors and
     * objects get fresh arrays of the source's capacity, holding only the first size entries,
     * copied by reference. description keeps this object's own value, and dirty ends false.
     */
    public final void copyFrom(final RequestState requestState) {

        operation = requestState.operation;
        target = requestState.target;
        status = requestState.status;

        ids = requestState.ids;
        timestamp = requestState.timestamp;

        vectors = new Vector[requestState.maxIndex + 1];
        objects = new Object[requestState.maxIndex + 1];

        for (int i = 0; i < requestState.size; i++) {
            vectors[i] = requestState.vectors[i];
            objects[i] = requestState.objects[i];
        }

        text = requestState.text;
        note = requestState.note;
        flags = requestState.flags;
        enabledFlags = requestState.enabledFlags;
        title = requestState.title;
        this.size = requestState.size;
        maxIndex = requestState.maxIndex;
        dirty = false;
    }

    public final String getOperation() {
        return operation;
    }

    public final void setOperation(String s) {
        this.operation = s;
    }

    public final String getTarget() {
        return target;
    }

    public final void setTarget(String s) {
        this.target = s;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int i) {
        this.status = i;
    }

    /**
     * @return the first element in the array of ids
     */
    public final int getFirstId() {
        // Reads slot 0 even before any addId, giving 0. With a capacity of 0 it throws
        // ArrayIndexOutOfBoundsException.
        return ids[0];
    }

    /**
     * @return -1 if the index is past the last slot
     */
    public final int getId(int index) {
        int retVal = -1;
        // The bound is the capacity, not size, so an unclaimed slot returns 0. A negative index
        // throws ArrayIndexOutOfBoundsException.
        if (index <= maxIndex) {
            retVal = ids[index];
        }
        return retVal;
    }

    /**
     * @return the index that the value is stored at, -1 if there is no free slot
     */
    public final int addId(int id) {
        int retVal = -1;
        // Slots fill strictly in order. Example: with capacity 2, addId(5) returns 0, addId(9)
        // returns 1, and addId(4) returns -1 with size still 2 and nothing stored.
        if (size <= maxIndex) {
            //set values
            retVal = size;
            ids[size] = id;
            //increment the index pointer

            size++;
        } else {
            new StringBuffer().append("!!! setTransaction(): VERY WRONG SITUATION: ").append(size).append(" > ")
                    .append(maxIndex).append(" !!!!!").toString();
        }
        return retVal;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String s) {
        this.text = s;
    }

    public final Vector getFirstVector() {
        return vectors[0];
    }

    /**
     * @return null if no value
     */
    public final Vector getVector(int index) {
        Vector retVal = null;
        // Checked against size, so an unclaimed slot gives null whatever the array holds.
        if (index < size) {
            retVal = vectors[index];
        }
        return retVal;
    }

    /**
     * @return the index that the value is stored at, -1 if not set
     */
    public final int setVector(final Vector v, final int position) {
        int retVal = -1;
        // Only slots already claimed by addId can be written, so addId must come first. A negative
        // position passes this test and throws ArrayIndexOutOfBoundsException.
        if (position < size) {
            //set values
            retVal = position;
            vectors[position] = v;
        }
        return retVal;
    }

    public final String getNote() {
        return note;
    }

    public final void setNote(String s) {
        this.note = s;
    }

    /**
     * @return false if index is not valid, otherwise the value of the flag
     */
    public final boolean isFlag(int index) {
        boolean retval = false;
        // Like getId, this reads any slot up to the capacity, so an unclaimed slot gives false. A
        // negative index throws.
        if (index <= maxIndex) {
            retval = flags[index];
        }
        return retval;
    }

    /**
     * @param index the index of the flag to set
     * @return -1 if index out of bounds, else the index
     */
    public final int setFlag(boolean value, int index) {
        int retval = -1;
        // Only claimed slots are written. A negative index passes the test and throws, as in
        // setVector and setEnabled.
        if (index < size) {
            flags[index] = value;
            retval = index;
        }
        return retval;
    }

    /**
     * @return false if index is not valid, otherwise the value of the enabledFlag
     */
    public final boolean isEnabled(int index) {
        boolean retval = false;
        if (index <= maxIndex) {
            retval = enabledFlags[index];
        }
        return retval;
    }

    /**
     * @param index the index of the enabledFlag to set
     * @return -1 if index out of bounds, else the index
     */
    public final int setEnabled(boolean value, int index) {
        int retval = -1;
        if (index < size) {
            enabledFlags[index] = value;
            retval = index;
        }
        return retval;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String s) {
        this.title = s;
    }

    public final Object getFirstObject() {
        return objects[0];
    }

    /**
     * @return null if no value
     */
    public final Object getObject(int index) {
        Object retVal = null;
        if (index < size) {
            retVal = objects[index];
        }
        return retVal;
    }

    /**
     * @return index of the object, -1 if not set
     */
    public final int setObject(Object o, int index) {
        int retVal = -1;
        // The only per-slot setter that also turns away a negative index, returning -1 instead of
        // throwing.
        if (index > -1 && index < size) {
            objects[index] = o;
            retVal = index;
        }
        return retVal;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String s) {
        this.description = s;
    }

    public final int getSize() {
        return size;
    }

    /**
     * @return the next sequence number, wrapping back to 0 after 10000
     */
    public static int nextId() {
        // The first call returns 1. After 10000 the next call returns 0, then 1 again, and the
        // counter is shared by all instances.
        counter++;
        if (counter > 10000) {
            counter = 0;
        }
        return counter;
    }

    public final void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }
}
