/*
 * Gives numeric error codes and turns them into message text. A static initializer numbers the
 * ERROR_n fields so that each one holds n, with 23 skipped. The same initializer fills a table
 * shared by all instances, mapping each code, sequential or literal, to a string id that
 * lookupMessage resolves through Strings for a given table index. Each instance also keeps its own
 * table of pending errors. registerError records a caller key against a code, and
 * takeRegisteredCode or takeNextError later removes it and returns the code. A result of -1 means
 * nothing was pending, and lookupMessage reads -1 as DEFAULT_ERROR.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ErrorCodes {

    /**
     * Counter for the static block to hand out codes. It starts at 0 and is bumped before its
     * first use, so ERROR_1 gets 1, and the counter ends at 48 once ERROR_47 is set.
     */
    private static int nextCode;

    /**
     * Set to the literal 0 in the static block rather than from the counter. Like the other blank
     * finals here, it is not a compile-time constant, so it cannot serve as a switch case label.
     */
    public static final int ERROR_0;

    /**
     * Private and not final, but the static block still sets it to 1 and gives it a message entry,
     * so lookupMessage(1, t) resolves even though callers cannot name it.
     */
    private static int ERROR_1;

    public static final int ERROR_2;

    /**
     * Public and not final, so its value of 3 from the static block can be reassigned from
     * outside. lookupMessage substitutes whatever this field holds at call time for -1.
     */
    public static int DEFAULT_ERROR;

    public static final int ERROR_4;

    public static final int ERROR_5;

    public static final int ERROR_6;

    public static final int ERROR_7;

    public static final int ERROR_8;

    public static final int ERROR_9;

    public static final int ERROR_10;

    public static final int ERROR_11;

    public static final int ERROR_12;

    public static final int ERROR_13;

    public static final int ERROR_14;

    private static int ERROR_15;

    public static final int ERROR_16;

    public static final int ERROR_17;

    public static final int ERROR_18;

    private static int ERROR_19;

    private static int ERROR_20;

    private static int ERROR_21;

    public static final int ERROR_22;

    public static final int ERROR_24;

    public static final int ERROR_25;

    public static final int ERROR_26;

    private static int ERROR_27;

    private static int ERROR_28;

    private static int ERROR_29;

    public static final int ERROR_30;

    private static int ERROR_31;

    private static int ERROR_32;

    public static final int ERROR_33;

    public static final int ERROR_34;

    public static final int ERROR_35;

    public static final int ERROR_36;

    public static final int ERROR_37;

    public static final int ERROR_38;

    public static final int ERROR_39;

    public static final int ERROR_40;

    private static int ERROR_41;

    private static int ERROR_42;

    public static final int ERROR_43;

    public static final int ERROR_44;

    public static final int ERROR_45;

    public static final int ERROR_46;

    public static final int ERROR_47;

    /**
     * Static and seen by every instance: maps an Integer code to an Integer string id for
     * Strings.get. It must be initialized here, above the static block, because static
     * initializers run in textual order and the block writes into it.
     */
    private static Hashtable codeMessages = new Hashtable();

    /**
     * Per instance: maps a caller-chosen Integer key to the Integer code registered for it.
     * Entries stay until takeRegisteredCode or takeNextError removes them.
     */
    private Hashtable pendingErrors = new Hashtable();

    /**
     * Resolves a code to text in two steps: the code picks a string id from codeMessages, and that
     * id together with tableIndex picks the text from Strings. The code must have an entry in
     * codeMessages, because the result of the get is cast and unboxed directly. An empty string,
     * not null, comes back when Strings has no text, so callers can test the length alone.
     */
    public static String lookupMessage(int errorCode, int tableIndex) {
        // -1 is what takeRegisteredCode and takeNextError return when nothing is pending. Passing
        // that result straight in yields the message for DEFAULT_ERROR, which is code 3.
        if (errorCode == -1)
            errorCode = DEFAULT_ERROR;
        // For example, code 401 gives the id Strings.ERROR_MESSAGE_401, and
        // Strings.get(tableIndex, that id) gives the text.
        String message = Strings.get(tableIndex,
                ((Integer) codeMessages.get(new Integer(errorCode)))
                        .intValue());
        // Covers a string id that has no text in that table. registerError reads this empty result
        // as its signal to store a message of its own.
        if (message == null)
            return "";
        return message;
    }

    /**
     * Records that key failed with errorCode and makes sure the code has some text. When
     * lookupMessage gives nothing for the code in the given table, the message argument is stored
     * as the code's entry, or a fixed fallback if message is null or empty. A code that already
     * has text keeps it, and the message argument is dropped. Only the pending entry belongs to
     * this instance; the message entry goes into the static table that all instances see.
     */
    public final void registerError(int key, int errorCode, String message,
            int tableIndex) {
        String knownMessage = lookupMessage(errorCode, tableIndex);
        if ((knownMessage == null) || (knownMessage.length() < 1)) {
            if ((message == null) || ("".equals(message)))
                message = "UNKNOWN ERRROR";
            codeMessages.put(new Integer(errorCode), message);
        }
        // A second registration under the same key replaces the first code, so only the latest
        // code for each key is kept.
        pendingErrors.put(new Integer(key), new Integer(errorCode));
    }

    /**
     * Removes and returns the code pending under index, so each registration is handed out only
     * once. An unknown or already-taken index gives -1, which lookupMessage maps to DEFAULT_ERROR.
     */
    public final int takeRegisteredCode(int index) {
        Integer code = (Integer) pendingErrors.remove(new Integer(index));
        if (code == null)
            return -1;
        return code.intValue();
    }

    /**
     * Takes one pending code without the caller knowing its key: it uses whichever key the
     * Hashtable enumeration yields first. Hashtable gives no order guarantee, so with several
     * pending errors this is not first-in first-out. Returns -1 when the table is empty, and a
     * code registered as -1 reads the same as an empty table.
     */
    public final int takeNextError() {
        int errorCode = -1;
        // A fresh enumeration is taken on each call and only its first key is used, so removing
        // that key afterwards does not disturb an iteration still in progress.
        Enumeration keys = pendingErrors.keys();
        if (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            // Goes through takeRegisteredCode so the entry is removed by the same path as a direct
            // take by key.
            errorCode = takeRegisteredCode(key.intValue());
            pendingErrors.remove(key);
        }
        return errorCode;
    }

    static {
        // Each blank final must be assigned exactly once in this block, in the order written.
        // Inserting a new code in the middle shifts every later value by one, and the aliases at
        // the end of the class pick up the shifted values.
        nextCode = 0;
        // Bumped before any assignment so the counter matches the field suffix: ERROR_1 takes 1,
        // ERROR_2 takes 2 and DEFAULT_ERROR takes 3.
        nextCode++;
        ERROR_0 = 0;
        ERROR_1 = nextCode++;
        ERROR_2 = nextCode++;
        DEFAULT_ERROR = nextCode++;
        ERROR_4 = nextCode++;
        ERROR_5 = nextCode++;
        ERROR_6 = nextCode++;
        ERROR_7 = nextCode++;
        ERROR_8 = nextCode++;
        ERROR_9 = nextCode++;
        ERROR_10 = nextCode++;
        ERROR_11 = nextCode++;
        ERROR_12 = nextCode++;
        ERROR_13 = nextCode++;
        ERROR_14 = nextCode++;
        ERROR_15 = nextCode++;
        ERROR_16 = nextCode++;
        ERROR_17 = nextCode++;
        ERROR_18 = nextCode++;
        ERROR_19 = nextCode++;
        ERROR_20 = nextCode++;
        ERROR_21 = nextCode++;
        ERROR_22 = nextCode++;

        // code 23 is left unused
        nextCode++;
        // ERROR_22 = 22 left the counter at 23, and the bare increment moved it to 24. So ERROR_24
        // takes 24, and the rule that each value equals its suffix holds through ERROR_47 = 47.
        ERROR_24 = nextCode++;

        ERROR_25 = nextCode++;
        ERROR_26 = nextCode++;
        ERROR_27 = nextCode++;
        ERROR_28 = nextCode++;
        ERROR_29 = nextCode++;
        ERROR_30 = nextCode++;
        ERROR_31 = nextCode++;
        ERROR_32 = nextCode++;
        ERROR_33 = nextCode++;
        ERROR_34 = nextCode++;
        ERROR_35 = nextCode++;
        ERROR_36 = nextCode++;
        ERROR_37 = nextCode++;
        ERROR_38 = nextCode++;
        ERROR_39 = nextCode++;
        ERROR_40 = nextCode++;
        ERROR_41 = nextCode++;
        ERROR_42 = nextCode++;
        ERROR_43 = nextCode++;
        ERROR_44 = nextCode++;
        ERROR_45 = nextCode++;
        ERROR_46 = nextCode++;
        ERROR_47 = nextCode++;

        // Each put pairs a sequential code with a string id from Strings. Both are boxed as
        // Integer because Hashtable stores objects, and lookupMessage casts the value back to
        // Integer.
        codeMessages.put(new Integer(ERROR_0),
                new Integer(Strings.ERROR_MESSAGE_0));
        codeMessages.put(new Integer(ERROR_1),
                new Integer(Strings.ERROR_MESSAGE_1));
        codeMessages.put(new Integer(ERROR_2),
                new Integer(Strings.ERROR_MESSAGE_2));
        codeMessages.put(new Integer(DEFAULT_ERROR),
                new Integer(Strings.DEFAULT_ERROR_MESSAGE));
        codeMessages.put(new Integer(ERROR_4),
                new Integer(Strings.ERROR_MESSAGE_4));
        codeMessages.put(new Integer(ERROR_5),
                new Integer(Strings.ERROR_MESSAGE_5));
        codeMessages.put(new Integer(ERROR_6),
                new Integer(Strings.ERROR_MESSAGE_6));
        codeMessages.put(new Integer(ERROR_7),
                new Integer(Strings.ERROR_MESSAGE_7));
        codeMessages.put(new Integer(ERROR_8),
                new Integer(Strings.ERROR_MESSAGE_8));
        codeMessages.put(new Integer(ERROR_9),
                new Integer(Strings.ERROR_MESSAGE_9));
        codeMessages.put(new Integer(ERROR_10),
                new Integer(Strings.ERROR_MESSAGE_10));
        codeMessages.put(new Integer(ERROR_11),
                new Integer(Strings.ERROR_MESSAGE_11));
        codeMessages.put(new Integer(ERROR_12),
                new Integer(Strings.ERROR_MESSAGE_12));
        codeMessages.put(new Integer(ERROR_13),
                new Integer(Strings.ERROR_MESSAGE_13));
        codeMessages.put(new Integer(ERROR_14),
                new Integer(Strings.ERROR_MESSAGE_14));
        codeMessages.put(new Integer(ERROR_16),
                new Integer(Strings.ERROR_MESSAGE_16));
        codeMessages.put(new Integer(ERROR_17),
                new Integer(Strings.ERROR_MESSAGE_17));
        codeMessages.put(new Integer(ERROR_18),
                new Integer(Strings.ERROR_MESSAGE_18));
        codeMessages.put(new Integer(ERROR_19),
                new Integer(Strings.ERROR_MESSAGE_19));
        codeMessages.put(new Integer(ERROR_20),
                new Integer(Strings.ERROR_MESSAGE_20));
        codeMessages.put(new Integer(ERROR_21),
                new Integer(Strings.ERROR_MESSAGE_21));
        codeMessages.put(new Integer(ERROR_22),
                new Integer(Strings.ERROR_MESSAGE_22));
        // Placed out of sequence, but Hashtable ignores insertion order, so ERROR_15 resolves the
        // same as it would if put in line.
        codeMessages.put(new Integer(ERROR_15),
                new Integer(Strings.ERROR_MESSAGE_15));
        codeMessages.put(new Integer(ERROR_26),
                new Integer(Strings.ERROR_MESSAGE_26));
        codeMessages.put(new Integer(ERROR_27),
                new Integer(Strings.ERROR_MESSAGE_27));
        codeMessages.put(new Integer(ERROR_28),
                new Integer(Strings.ERROR_MESSAGE_28));
        codeMessages.put(new Integer(ERROR_29),
                new Integer(Strings.ERROR_MESSAGE_29));
        codeMessages.put(new Integer(ERROR_30),
                new Integer(Strings.ERROR_MESSAGE_30));
        codeMessages.put(new Integer(ERROR_31),
                new Integer(Strings.ERROR_MESSAGE_31));
        codeMessages.put(new Integer(ERROR_32),
                new Integer(Strings.ERROR_MESSAGE_32));
        codeMessages.put(new Integer(ERROR_33),
                new Integer(Strings.ERROR_MESSAGE_33));
        codeMessages.put(new Integer(ERROR_34),
                new Integer(Strings.ERROR_MESSAGE_34));
        codeMessages.put(new Integer(ERROR_35),
                new Integer(Strings.ERROR_MESSAGE_35));
        codeMessages.put(new Integer(ERROR_36),
                new Integer(Strings.ERROR_MESSAGE_36));
        codeMessages.put(new Integer(ERROR_37),
                new Integer(Strings.ERROR_MESSAGE_37));
        codeMessages.put(new Integer(ERROR_38),
                new Integer(Strings.ERROR_MESSAGE_38));
        codeMessages.put(new Integer(ERROR_39),
                new Integer(Strings.ERROR_MESSAGE_39));
        codeMessages.put(new Integer(ERROR_40),
                new Integer(Strings.ERROR_MESSAGE_40));
        codeMessages.put(new Integer(ERROR_41),
                new Integer(Strings.ERROR_MESSAGE_41));

        // From here on the codes are literal numbers rather than counter values. The smallest is
        // 100, above the sequential range 0 to 47, so the two sets cannot overwrite each other's
        // entries. A new sequential code must stay below 100 to keep that true.
        codeMessages.put(new Integer(100),
                new Integer(Strings.ERROR_MESSAGE_100));
        codeMessages.put(new Integer(101),
                new Integer(Strings.ERROR_MESSAGE_101));
        codeMessages.put(new Integer(102),
                new Integer(Strings.ERROR_MESSAGE_102));
        codeMessages.put(new Integer(200),
                new Integer(Strings.ERROR_MESSAGE_200));
        codeMessages.put(new Integer(201),
                new Integer(Strings.ERROR_MESSAGE_201));
        codeMessages.put(new Integer(202),
                new Integer(Strings.ERROR_MESSAGE_202));
        codeMessages.put(new Integer(400),
                new Integer(Strings.ERROR_MESSAGE_400));
        codeMessages.put(new Integer(401),
                new Integer(Strings.ERROR_MESSAGE_401));
        codeMessages.put(new Integer(402),
                new Integer(Strings.ERROR_MESSAGE_402));
        codeMessages.put(new Integer(403),
                new Integer(Strings.ERROR_MESSAGE_403));
        codeMessages.put(new Integer(404),
                new Integer(Strings.ERROR_MESSAGE_404));
        codeMessages.put(new Integer(405),
                new Integer(Strings.ERROR_MESSAGE_405));
        codeMessages.put(new Integer(408),
                new Integer(Strings.ERROR_MESSAGE_408));
        codeMessages.put(new Integer(409),
                new Integer(Strings.ERROR_MESSAGE_409));
        codeMessages.put(new Integer(410),
                new Integer(Strings.ERROR_MESSAGE_410));
        codeMessages.put(new Integer(415),
                new Integer(Strings.ERROR_MESSAGE_415));
        codeMessages.put(new Integer(420),
                new Integer(Strings.ERROR_MESSAGE_420));

        codeMessages.put(new Integer(422),
                new Integer(Strings.ERROR_MESSAGE_422));
        codeMessages.put(new Integer(423),
                new Integer(Strings.ERROR_MESSAGE_423));
        codeMessages.put(new Integer(424),
                new Integer(Strings.ERROR_MESSAGE_424));
        codeMessages.put(new Integer(425),
                new Integer(Strings.ERROR_MESSAGE_425));
        codeMessages.put(new Integer(426),
                new Integer(Strings.ERROR_MESSAGE_426));
        codeMessages.put(new Integer(431),
                new Integer(Strings.ERROR_MESSAGE_431));
        codeMessages.put(new Integer(432),
                new Integer(Strings.ERROR_MESSAGE_432));
        codeMessages.put(new Integer(500),
                new Integer(Strings.ERROR_MESSAGE_500));
        codeMessages.put(new Integer(501),
                new Integer(Strings.ERROR_MESSAGE_501));
        codeMessages.put(new Integer(503),
                new Integer(Strings.ERROR_MESSAGE_503));
        codeMessages.put(new Integer(504),
                new Integer(Strings.ERROR_MESSAGE_504));
        codeMessages.put(new Integer(505),
                new Integer(Strings.ERROR_MESSAGE_505));
        codeMessages.put(new Integer(506),
                new Integer(Strings.ERROR_MESSAGE_506));
        codeMessages.put(new Integer(507),
                new Integer(Strings.ERROR_MESSAGE_507));
        codeMessages.put(new Integer(516),
                new Integer(Strings.ERROR_MESSAGE_516));
        codeMessages.put(new Integer(521),
                new Integer(Strings.ERROR_MESSAGE_521));
        codeMessages.put(new Integer(522),
                new Integer(Strings.ERROR_MESSAGE_522));

        codeMessages.put(new Integer(531),
                new Integer(Strings.ERROR_MESSAGE_531));
        codeMessages.put(new Integer(532),
                new Integer(Strings.ERROR_MESSAGE_532));
        codeMessages.put(new Integer(533),
                new Integer(Strings.ERROR_MESSAGE_533));
        codeMessages.put(new Integer(534),
                new Integer(Strings.ERROR_MESSAGE_533));
        codeMessages.put(new Integer(535),
                new Integer(Strings.ERROR_MESSAGE_535));
        codeMessages.put(new Integer(536),
                new Integer(Strings.ERROR_MESSAGE_536));
        codeMessages.put(new Integer(537),
                new Integer(Strings.ERROR_MESSAGE_537));
        codeMessages.put(new Integer(538),
                new Integer(Strings.ERROR_MESSAGE_538));
        codeMessages.put(new Integer(540),
                new Integer(Strings.ERROR_MESSAGE_540));
        codeMessages.put(new Integer(541),
                new Integer(Strings.ERROR_MESSAGE_541));
        codeMessages.put(new Integer(542),
                new Integer(Strings.ERROR_MESSAGE_542));
        codeMessages.put(new Integer(543),
                new Integer(Strings.ERROR_MESSAGE_543));
        codeMessages.put(new Integer(600),
                new Integer(Strings.ERROR_MESSAGE_600));
        codeMessages.put(new Integer(601),
                new Integer(Strings.ERROR_MESSAGE_601));
        codeMessages.put(new Integer(603),
                new Integer(Strings.ERROR_MESSAGE_603));
        codeMessages.put(new Integer(604),
                new Integer(Strings.ERROR_MESSAGE_604));

        codeMessages.put(new Integer(605),
                new Integer(Strings.ERROR_MESSAGE_605));
        codeMessages.put(new Integer(700),
                new Integer(Strings.ERROR_MESSAGE_700));
        codeMessages.put(new Integer(701),
                new Integer(Strings.ERROR_MESSAGE_701));
        codeMessages.put(new Integer(702),
                new Integer(Strings.ERROR_MESSAGE_702));
        codeMessages.put(new Integer(750),
                new Integer(Strings.ERROR_MESSAGE_750));
        codeMessages.put(new Integer(751),
                new Integer(Strings.ERROR_MESSAGE_751));
        codeMessages.put(new Integer(752),
                new Integer(Strings.ERROR_MESSAGE_752));
        codeMessages.put(new Integer(753),
                new Integer(Strings.ERROR_MESSAGE_753));
        codeMessages.put(new Integer(754),
                new Integer(Strings.ERROR_MESSAGE_754));
        codeMessages.put(new Integer(755),
                new Integer(Strings.ERROR_MESSAGE_755));
        codeMessages.put(new Integer(760),
                new Integer(Strings.ERROR_MESSAGE_760));
        codeMessages.put(new Integer(800),
                new Integer(Strings.ERROR_MESSAGE_800));
        codeMessages.put(new Integer(801),
                new Integer(Strings.ERROR_MESSAGE_801));
        codeMessages.put(new Integer(802),
                new Integer(Strings.ERROR_MESSAGE_802));
        codeMessages.put(new Integer(803),
                new Integer(Strings.ERROR_MESSAGE_803));
        codeMessages.put(new Integer(804),
                new Integer(Strings.ERROR_MESSAGE_804));
        codeMessages.put(new Integer(805),
                new Integer(Strings.ERROR_MESSAGE_805));

        codeMessages.put(new Integer(806),
                new Integer(Strings.ERROR_MESSAGE_806));
        codeMessages.put(new Integer(807),
                new Integer(Strings.ERROR_MESSAGE_807));
        codeMessages.put(new Integer(808),
                new Integer(Strings.ERROR_MESSAGE_808));
        codeMessages.put(new Integer(809),
                new Integer(Strings.ERROR_MESSAGE_809));
        codeMessages.put(new Integer(810),
                new Integer(Strings.ERROR_MESSAGE_810));
        codeMessages.put(new Integer(811),
                new Integer(Strings.ERROR_MESSAGE_811));
        codeMessages.put(new Integer(812),
                new Integer(Strings.ERROR_MESSAGE_812));
        codeMessages.put(new Integer(813),
                new Integer(Strings.ERROR_MESSAGE_813));
        codeMessages.put(new Integer(814),
                new Integer(Strings.ERROR_MESSAGE_814));
        codeMessages.put(new Integer(815),
                new Integer(Strings.ERROR_MESSAGE_815));
        codeMessages.put(new Integer(816),
                new Integer(Strings.ERROR_MESSAGE_816));
        codeMessages.put(new Integer(817),
                new Integer(Strings.ERROR_MESSAGE_817));
        codeMessages.put(new Integer(821),
                new Integer(Strings.ERROR_MESSAGE_821));
        codeMessages.put(new Integer(822),
                new Integer(Strings.ERROR_MESSAGE_822));
        codeMessages.put(new Integer(823),
                new Integer(Strings.ERROR_MESSAGE_823));
        codeMessages.put(new Integer(824),
                new Integer(Strings.ERROR_MESSAGE_824));
        codeMessages.put(new Integer(900),
                new Integer(Strings.ERROR_MESSAGE_900));
        codeMessages.put(new Integer(901),
                new Integer(Strings.ERROR_MESSAGE_901));
        codeMessages.put(new Integer(902),
                new Integer(Strings.ERROR_MESSAGE_902));
        codeMessages.put(new Integer(903),
                new Integer(Strings.ERROR_MESSAGE_903));

        codeMessages.put(new Integer(5031),
                new Integer(Strings.ERROR_MESSAGE_5031));

        // Back to sequential codes, ERROR_42 to ERROR_47. They fall in the 0 to 47 range, so they
        // do not clash with the literal codes put above.
        codeMessages.put(new Integer(ERROR_43),
                new Integer(Strings.ERROR_MESSAGE_43));
        codeMessages.put(new Integer(ERROR_42),
                new Integer(Strings.ERROR_MESSAGE_42));

        codeMessages.put(new Integer(ERROR_44),
                new Integer(Strings.ERROR_MESSAGE_44));

        codeMessages.put(new Integer(ERROR_45),
                new Integer(Strings.ERROR_MESSAGE_45));

        codeMessages.put(new Integer(ERROR_46),
                new Integer(Strings.ERROR_MESSAGE_46));

        codeMessages.put(new Integer(ERROR_47),
                new Integer(Strings.ERROR_MESSAGE_47));
    }

    /*
     * Names the callers give the codes. The numbers behind them are not in the code: each name
     * takes one of the codes above that has a message, in the order the session first reports
     * them. Names used for the same case in different files share one code.
     */
    public static final int CONTACT_NOT_FOUND = ERROR_0;
    /**
     * Each alias copies the value of the field it names at class initialization, so CONTACT_EXISTS
     * is 2 and CONTACT_LIMIT_REACHED is 4. These reads must stay below the static block, because a
     * blank final static field cannot be read by simple name in an initializer that runs before
     * the field is assigned.
     */
    public static final int CONTACT_EXISTS = ERROR_2;
    public static final int CONTACT_LIMIT_REACHED = ERROR_4;
    /**
     * MAX_CONTACTS and MAX_CONTACTS_REACHED are the same code, 4, under other names, so a test
     * against any of the three matches the same errors.
     */
    public static final int MAX_CONTACTS = CONTACT_LIMIT_REACHED;
    public static final int MAX_CONTACTS_REACHED = CONTACT_LIMIT_REACHED;
    /**
     * From here on, each name takes the value of its ERROR_n, for example ALREADY_CONNECTED is 5
     * and DECLINE_CHAT_FAILED is 40. The name's code decides its message through codeMessages.
     */
    public static final int ALREADY_CONNECTED = ERROR_5;
    public static final int LOGIN_FAILED = ERROR_6;
    public static final int NOT_CONNECTED = ERROR_7;
    public static final int SESSION_RESET_FAILED = ERROR_8;
    public static final int ADD_CONTACT_FAILED = ERROR_9;
    public static final int CONTACT_UPDATE_FAILED = ERROR_10;
    public static final int REMOVE_CONTACT_FAILED = ERROR_11;
    public static final int INVITE_FAILED = ERROR_12;
    public static final int CONTACT_STATUS_FAILED = ERROR_13;
    public static final int CONTACT_GROUP_FAILED = ERROR_14;
    public static final int INVALID_CONTACT = ERROR_16;
    public static final int STATUS_QUERY_FAILED = ERROR_17;
    public static final int COMMUNITY_UPDATE_FAILED = ERROR_18;
    public static final int PRESENCE_FAILED = ERROR_22;
    public static final int MESSAGE_FAILED = ERROR_26;
    public static final int CLOSE_CHAT_FAILED = ERROR_30;
    public static final int MEMBER_UPDATE_FAILED = ERROR_33;
    public static final int ACCEPT_INVITE_FAILED = ERROR_34;
    public static final int BILLING_FAILED = ERROR_35;
    public static final int NO_CONTACTS = ERROR_36;
    public static final int CONTACTS_REQUEST_FAILED = ERROR_37;
    public static final int NO_RECIPIENTS = ERROR_38;
    public static final int GROUP_CHAT_FAILED = ERROR_39;
    public static final int DECLINE_CHAT_FAILED = ERROR_40;
    /*
     * A failed YS or LR request with its flag set is reported with one of the two codes that
     * MessageProcessor treats as retryable; without the flag it is DEFAULT_ERROR.
     */
    public static final int ERR_RETRY_A = ERROR_43;
    /**
     * ERR_RETRY_A is 43 and ERR_RETRY_B is 44. FLAGGED_YS_ERROR and FLAGGED_LR_ERROR below hold
     * those same two values, so a check against the retry names also matches the flagged ones.
     */
    public static final int ERR_RETRY_B = ERROR_44;
    public static final int FLAGGED_YS_ERROR = ERR_RETRY_A;
    public static final int FLAGGED_LR_ERROR = ERR_RETRY_B;
    /**
     * ERR_IGNORED is 45 and RETRY_CODE is 46. Both have message entries from the static block, so
     * lookupMessage resolves them.
     */
    public static final int ERR_IGNORED = ERROR_45;
    public static final int RETRY_CODE = ERROR_46;
}
