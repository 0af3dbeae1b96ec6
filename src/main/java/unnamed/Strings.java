package unnamed;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * The string table: every text the program shows, looked up by int id, for the whole program
 * (community -1) or for one community. The texts are read from the resource
 * /GENERAL/strings.txt and, for a community, from strings.txt in the community's folder
 * (ConfigManager.getCommunityPath), which holds only the ids whose text differs there. Each file
 * is UTF-8 with one "id: text" line per text; lines starting with '#' are comments.
 */
public final class Strings {

    public static final int aboutTitle = 1;
    public static final int ALTERNATE_ITEM_TEXT = 2;
    public static final int BACK = 2;
    public static final int BACK_KEY = 2;
    public static final int BACK_LABEL = 2;
    public static final int LABEL_BACK = 2;
    public static final int SEARCH_BACK = 2;
    public static final int back = 2;
    public static final int ABOUT_TITLE = 3;
    public static final int ABOUT = 3;
    public static final int VERSION_FORMAT = 4;
    public static final int CONTACT_MENU = 5;
    public static final int MENU = 5;
    public static final int MENU_LABEL = 5;
    public static final int FIRST_TIME_SAVE_LABEL = 6;
    public static final int SAVE = 6;
    public static final int SAVE_LABEL = 6;
    public static final int END_LABEL = 7;
    public static final int BLOCK = 8;
    public static final int BLOCK_LABEL = 8;
    public static final int BLOCK_ALL_LABEL = 9;
    public static final int BLOCK_AND_DELETE = 9;
    public static final int BLOCK_TITLE = 9;
    public static final int DENY = 10;
    public static final int ALERT_ERROR = 11;
    public static final int ERROR_TITLE = 11;
    public static final int MISSING_CHAT_NAME_TITLE = 11;
    public static final int PERSISTENT_TITLE = 11;
    public static final int TITLE_ERROR = 11;
    public static final int errorTitle = 11;
    public static final int HELP = 12;
    public static final int HELP_KEY = 12;
    public static final int HELP_LABEL = 12;
    public static final int ACCOUNT_SETTINGS_TITLE = 13;
    public static final int SETTINGS = 13;
    public static final int DISPLAY_NAME = 14;
    public static final int DISPLAY_NAME_LABEL = 14;
    public static final int displayNameLabel = 14;
    public static final int DISPLAY_NAME_PROMPT = 15;
    public static final int AUTO_SIGN_IN = 16;
    public static final int AUTO_SIGN_IN_LABEL = 16;
    public static final int SIGN_IN_OPTIONS = 17;
    public static final int NOTIFY_ON_MESSAGE = 18;
    public static final int NOTIFY_ONLINE = 19;
    public static final int NUDGE_VIBRATION = 20;
    public static final int SIGN_OUT = 21;
    public static final int ALERT_OPTIONS = 22;
    public static final int CONTACT_LIST_OPTIONS = 23;
    public static final int SHOW_OFFLINE = 24;
    public static final int GROUPS_MODE = 25;
    public static final int PRESENCE = 26;
    public static final int ADD_CONTACT = 27;
    public static final int ADD_CONTACT_LABEL = 27;
    public static final int ADD_CONTACT_TITLE = 27;
    public static final int AUTHORIZATION_REQUIRED = 28;
    public static final int AUTHORIZATION_NOT_REQUIRED = 29;
    public static final int AUTHORIZATION = 30;
    public static final int PICTURE_OPTIONS = 31;
    public static final int SAVE_PICTURES = 32;
    public static final int CAMERA_DELAY_TEXT = 33;
    public static final int SECONDS_UNIT = 33;
    public static final int AUTO_START = 34;
    public static final int CAMERA_BUSY = 35;
    public static final int AUTO_SIGN_IN_HELP = 36;
    public static final int AUTHORIZATION_HELP = 37;
    public static final int PROFILE = 40;
    public static final int PROFILE_TITLE = 40;
    public static final int DEFAULT_NAME = 45;
    public static final int SELF_NAME = 45;
    public static final int BLOCKED_CONTACTS = 46;
    public static final int BLOCKED_TITLE = 46;
    public static final int PROGRESS_UNIFORM = 50;
    public static final int STATE_WAITING = 50;
    public static final int PROGRESS_PREFIX = 51;
    public static final int STATE_CONNECTING = 51;
    public static final int SEND = 52;
    public static final int SEND_LABEL = 52;
    public static final int SEND_SHORT_LABEL = 52;
    public static final int sendLabel = 52;
    public static final int PICTURE_LABEL = 53;
    public static final int COMMUNITY_NAME = 54;
    public static final int TITLE = 54;
    public static final int communityName = 54;
    public static final int BILLING_CANCEL_LABEL = 55;
    public static final int CANCEL = 55;
    public static final int CANCEL_BUTTON = 55;
    public static final int CANCEL_LABEL = 55;
    public static final int DEFAULT_CANCEL_LABEL = 55;
    public static final int communityTermsDecline = 55;
    public static final int BLOCK_TEXT = 56;
    public static final int QUICK_TEXT = 57;
    public static final int QUICK_TEXT_LABEL = 57;
    public static final int TEMPLATE_LABEL = 57;
    public static final int templatesTitle = 57;
    public static final int BLOCK_TEXT_ALT = 58;
    public static final int REMOVE_TEXT = 59;
    public static final int EMOTICONS = 60;
    public static final int REMOVE_TEXT_ALT = 61;
    public static final int PROGRESS_MESSAGE = 62;
    public static final int PROGRESS_SENDING_CONTACT = 62;
    public static final int EMPTY_TEXT_ERROR = 63;
    public static final int BILLING_COMMAND = 64;
    public static final int BUTTON_OK = 64;
    public static final int DEFAULT_OK_LABEL = 64;
    public static final int OK = 64;
    public static final int OK_BUTTON = 64;
    public static final int OK_LABEL = 64;
    public static final int okLabel = 64;
    public static final int ADD_TITLE = 65;
    public static final int CONTACTS_TITLE = 65;
    public static final int WORD_PREFIX = 66;
    public static final int WORD_JOIN = 67;
    public static final int WORD_QUESTION = 68;
    public static final int REMOVE_TITLE = 69;
    public static final int WORD_REMOVE = 70;
    public static final int CONTACTS = 71;
    public static final int WORD_FROM = 71;
    public static final int WORD_END = 72;
    public static final int WORD_BLOCK = 73;
    public static final int SIGN_OUT_QUESTION = 74;
    public static final int CLOSE_CONVERSATIONS = 75;
    public static final int CLOSE_CONVERSATIONS_QUESTION = 76;
    public static final int EXIT_TEXT = 77;
    public static final int BODY_SHARED = 78;
    public static final int SEND_SMS = 79;
    public static final int OPEN_LINK = 80;
    public static final int browserWarningTitle = 80;
    public static final int SEND_MMS = 81;
    public static final int ALL_COMMUNITIES = 82;
    public static final int ACCEPT = 83;
    public static final int communityTermsAccept = 83;
    public static final int DECLINE = 84;
    public static final int PROGRESS_REQUEST = 85;
    public static final int PICTURE_DOWNLOADING = 86;
    public static final int PICTURE_BUSY = 87;
    public static final int CONFIRM_STOP = 88;
    public static final int PROGRESS_SETTING_CONTACT = 89;
    public static final int PICTURE_NAME_EMPTY = 90;
    public static final int PICTURE_NAME_EDIT = 91;
    public static final int PICTURE_NAME = 92;
    public static final int save = 92;
    public static final int SETUP_TEXT = 93;
    public static final int SYMBOLS = 94;
    public static final int PROGRESS_STOPPING = 95;
    public static final int CANCELLING = 96;
    public static final int CANCEL_MESSAGE = 96;
    public static final int PICTURE_TEXT = 97;
    public static final int CONVERSATIONS_TITLE = 98;
    public static final int MAX_CONVERSATIONS_TITLE = 98;
    public static final int MAX_CONVERSATIONS_EXCEEDED = 99;
    public static final int TOO_MANY_CONVERSATIONS = 99;
    public static final int PICTURE_NOT_ALLOWED = 100;
    public static final int PICTURE_SENDING = 101;
    public static final int AUTH_REQUEST = 102;
    public static final int CONTACTS_ADDED = 103;
    public static final int NONE_SELECTED = 104;
    public static final int NO_CONTACTS = 104;
    public static final int EXIT = 105;
    public static final int SAVE_NO_ROOT = 106;
    public static final int FILE_EXISTS = 107;
    public static final int MEMORY_FULL = 108;
    public static final int SAVE_FAILED = 109;
    public static final int PLEASE_WAIT = 110;
    public static final int PROGRESS_TEXT = 110;
    public static final int REMOVE_TEXT_CONTACT = 111;
    public static final int COMPOSE_TITLE = 112;
    public static final int PRESENCE_REQUEST_TITLE = 112;
    public static final int PRESENCE_REQUEST_TEXT = 113;
    public static final int BUTTON_REJECT = 114;
    public static final int CLOSE = 114;
    public static final int UPDATE_CLOSE_LABEL = 114;
    public static final int BUTTON_ACCEPT = 115;
    public static final int ALERT_REQUEST_TITLE = 116;
    public static final int ALERT_REQUEST_TEXT = 117;
    public static final int CONTACT_SUFFIX = 117;
    public static final int BUTTON_ALLOW = 118;
    public static final int OPTIONS = 118;
    public static final int SECONDARY_COMMAND = 118;
    public static final int fallbackText = 118;
    public static final int menu = 118;
    public static final int softKeyText = 118;
    public static final int HIDE_CONFIRMATIONS = 119;
    public static final int LABEL_TOGGLE = 119;
    public static final int JOIN_TITLE = 120;
    public static final int HINT = 121;
    public static final int TEXT = 122;
    public static final int ACCEPT_LABEL = 123;
    public static final int IMPORT_LABEL = 123;
    public static final int browserWarningContinue = 123;
    public static final int termsAccept = 123;
    public static final int DECLINE_BUTTON = 124;
    public static final int DECLINE_LABEL = 124;
    public static final int IMPORT_CANCEL = 124;
    public static final int browserWarningCancel = 124;
    public static final int termsDecline = 124;
    public static final int BILLING_PROGRESS = 125;
    public static final int SENDING_PROGRESS = 126;
    public static final int BILLING_TITLE = 127;
    public static final int DEFAULT_BILLING_TITLE = 127;
    public static final int TITLE_GENERAL = 127;
    public static final int COMMUNITY_BILLING_TITLE = 128;
    public static final int TITLE_BILLING = 128;
    public static final int LOGIN_BILLING_TEXT = 129;
    public static final int BILLING_NOTICE_TEXT = 130;
    public static final int CONTINUE_COMMAND = 131;
    public static final int DEFAULT_ITEM_TEXT = 132;
    public static final int SELECT = 132;
    public static final int leftSoftKeyLabel = 132;
    public static final int CONTACTS_ALL = 133;
    public static final int ALERT_TITLE = 134;
    public static final int NO_SEND = 135;
    public static final int CONTACTS_NONE = 136;
    public static final int CONTACTS_FILTERED = 137;
    public static final int CAMERA_INITIALIZING = 138;
    public static final int CAMERA_GET_PICTURE_LOCK_ERROR = 139;
    public static final int CAMERA_READY = 140;
    public static final int CAMERA = 141;
    public static final int LOADING_MESSAGE = 142;
    public static final int MESSAGE_DOWNLOAD_FAILED = 143;
    public static final int PICTURES = 144;
    public static final int NO_ITEMS = 145;
    public static final int IMPORT_TEXT = 147;
    public static final int ROOM_CLOSED_TEXT = 148;
    public static final int SEARCH_EMPTY = 149;
    public static final int NO_ROOMS_FOUND = 150;
    public static final int CALL = 151;
    public static final int CALL_LABEL = 151;
    public static final int SEARCH_MANY = 152;
    public static final int CONNECTING = 153;
    public static final int LOADING_CONTACTS = 154;
    public static final int UPDATING_STATUS = 155;
    public static final int COUNT_SUFFIX = 156;
    public static final int NO_CONNECTION_TEXT = 157;
    public static final int ADDED_TITLE = 158;
    public static final int ADDED_CONTACT_TEXT = 159;
    public static final int ADDED_SUFFIX = 160;
    public static final int ROOM_REMOVED_SUFFIX = 161;
    public static final int REMOVED_TITLE = 162;
    public static final int BLOCKED_TEXT = 163;
    public static final int BLOCKED_TEXT_ALT = 164;
    public static final int SESSION_WARNING_TEXT = 165;
    public static final int LOGIN_WARNING = 166;
    public static final int UNBLOCKED_TEXT = 167;
    public static final int UNBLOCKED_TITLE = 168;
    public static final int UNBLOCKED_TEXT_ALT = 169;
    public static final int UNBLOCKED_TITLE_ALT = 170;
    public static final int CONFIRM_FORMAT = 171;
    public static final int MAX_CONTACTS_FULL = 172;
    public static final int MAX_CONTACTS_WARN = 173;
    public static final int MAX_CONTACTS_TITLE = 174;
    public static final int UPDATE_URL_TEXT = 175;
    public static final int SELF_UPGRADE_TEXT = 176;
    public static final int ACTIVATE_TEXT_LABEL = 177;
    public static final int TEXT_LABEL = 177;
    public static final int NOT_ALLOWED = 178;
    public static final int NOT_SUPPORTED_NOTICE = 178;
    public static final int BLOCKED_NOTICE = 179;
    public static final int NOT_IN_ROOM_NOTICE = 180;
    public static final int UPGRADE_TEXT = 181;
    public static final int UPDATE_TITLE = 182;
    public static final int PICTURE_SEND_FAILED = 183;
    public static final int LAST_MESSAGE_TIME_FORMAT = 184;
    public static final int PICTURE_TOO_LARGE = 185;
    public static final int ERROR_MESSAGE_21 = 186;
    public static final int FILE_ERROR_TEXT = 186;
    public static final int FILE_MISSING_TEXT = 187;
    public static final int FILE_TOO_LARGE_TEXT = 188;
    public static final int ROOM_CREATED_TEXT = 189;
    public static final int INVITE_TEXT = 190;
    public static final int INVITE_TITLE = 191;
    public static final int QUESTION = 192;
    public static final int INFO_CODE_CALL_LOG = 193;
    public static final int INFO_CODE_CONTACT_FORM = 194;
    public static final int INFO_CODE_SETTINGS = 195;
    public static final int INVITED_USERS = 198;
    public static final int OC_NAME = 199;
    public static final int MSN_NAME = 200;
    public static final int YAHOO_NAME = 201;
    public static final int ICQ_NAME = 202;
    public static final int UPPER_LABEL = 203;
    public static final int TITLE_DETAILS = 206;
    public static final int CHANGE_IDENTITY = 207;
    public static final int TITLE_MY_PROFILE = 207;
    public static final int TITLE_NOT_IN_LIST = 208;
    public static final int LABEL_ADDRESS = 209;
    public static final int USERNAME_LABEL = 209;
    public static final int LABEL_MSISDN = 210;
    public static final int LABEL_FIRST_NAME = 211;
    public static final int LABEL_ACCOUNT = 212;
    public static final int PRESENCE_PREFIX = 212;
    public static final int LABEL_CLIENT_TYPE = 214;
    public static final int LABEL_NAME = 215;
    public static final int LABEL_LAST_NAME = 216;
    public static final int ADD = 217;
    public static final int ADD_LABEL = 217;
    public static final int USERNAME_HINT = 218;
    public static final int JOIN = 219;
    public static final int JOIN_LABEL = 219;
    public static final int JOIN_ROOM = 219;
    public static final int RENAME_CONTACT = 220;
    public static final int RENAME_LABEL = 220;
    public static final int FIRST_NAME_HINT = 221;
    public static final int firstNameLabel = 221;
    public static final int LAST_NAME_HINT = 222;
    public static final int lastNameLabel = 222;
    public static final int ADD_BY_MESSENGER_ID = 223;
    public static final int ADD_CONTACT_FROM_ADDRESS_TITLE = 223;
    public static final int SEND_MESSAGE_TO = 224;
    public static final int SEND_TITLE = 224;
    public static final int STATUS_LABEL = 225;
    public static final int STATUS_MESSAGE = 225;
    public static final int RENAME_TITLE = 226;
    public static final int ADD_BY_MOBILE_NUMBER = 227;
    public static final int EDIT_USERNAME_TITLE = 227;
    public static final int ALIAS_LABEL = 228;
    public static final int RECIPIENT_TITLE = 228;
    public static final int ROOM_NAME_LABEL = 229;
    public static final int roomNameLabel = 229;
    public static final int RENAME_FROM_LABEL = 230;
    public static final int SEND_TO_LABEL = 231;
    public static final int FIELD_LABEL = 233;
    public static final int DOMAIN = 234;
    public static final int DOMAIN_LABEL = 234;
    public static final int SELECT_DOMAIN_LABEL = 235;
    public static final int ERROR_TEXT = 236;
    public static final int EMPTY_MESSAGE_ERROR = 237;
    public static final int FORBIDDEN_ERROR = 238;
    public static final int EMPTY_NAME_ERROR = 239;
    public static final int GROUP_LABEL_1 = 240;
    public static final int ONLINE_TITLE = 240;
    public static final int RESULTS_TITLE = 241;
    public static final int SEAMLESS_LOGIN_LABEL = 242;
    public static final int SIGN_IN = 242;
    public static final int UNREAD_MESSAGES = 243;
    public static final int IMPORT_ADDRESS_BOOK = 244;
    public static final int SEARCH_CONTACTS = 245;
    public static final int contactSearchTitle = 245;
    public static final int CHAT_GROUPS = 246;
    public static final int CHAT_ROOMS_TITLE = 246;
    public static final int SEND_MESSAGE = 247;
    public static final int SEND_TO_MANY = 247;
    public static final int HELP_MAIN = 248;
    public static final int PUBLIC_CHAT = 249;
    public static final int PRIVATE_CHAT = 250;
    public static final int INVITATIONS_HISTORY = 251;
    public static final int EDIT = 252;
    public static final int rightSoftKeyLabel = 252;
    public static final int HELP_SECONDARY = 253;
    public static final int ADD_PARTICIPANT_LABEL = 254;
    public static final int INVITE = 254;
    public static final int INVITE_LABEL = 254;
    public static final int NEW_SEARCH = 255;
    public static final int INVITE_FRIEND = 247;
    public static final int INVITE_TO_GROUP = 257;
    public static final int PARTICIPANTS_LABEL = 258;
    public static final int HELP_ADD_CONTACT = 259;
    public static final int TAKE_PHOTO = 260;
    public static final int OPEN = 261;
    public static final int SHOW_PICTURE = 262;
    public static final int HIDE_KEYPAD = 263;
    public static final int SHOW_KEYPAD = 264;
    public static final int ACCOUNT_SUFFIX = 265;
    public static final int INVITATION_DETAILS = 266;
    public static final int ALLOW = 267;
    public static final int IGNORE = 268;
    public static final int PUBLIC_CHAT_LIST = 269;
    public static final int DISCOVER_PUBLIC = 270;
    public static final int roomSearchTitle = 270;
    public static final int VIEW_DETAILS = 271;
    public static final int ADD_TO_CONTACTS = 272;
    public static final int DELETE = 273;
    public static final int SEND_FILE = 274;
    public static final int CHAT_NAME_PROMPT = 275;
    public static final int PUBLIC_IDENTITY = 275;
    public static final int SELECT_ALL = 282;
    public static final int DESELECT_ALL = 283;
    public static final int ADD_SELECTED = 284;
    public static final int GROUP_LABEL_2 = 287;
    public static final int OFFLINE_TITLE = 287;
    public static final int GROUP_LABEL_3 = 288;
    public static final int INFO_TITLE = 289;
    public static final int UNREAD_MESSAGES_PLURAL = 290;
    public static final int UNREAD_MESSAGES_SINGULAR = 291;
    public static final int UNREAD_COUNT_PLURAL = 292;
    public static final int UNREAD_COUNT_SINGULAR = 293;
    public static final int NO_MESSAGES = 294;
    public static final int NEW_MESSAGE_NOTIFICATION = 295;
    public static final int MAX_CONVERSATIONS_REACHED = 296;
    public static final int EMPTY_FIELD_ERROR = 297;
    public static final int NEW_MESSAGE_TEXT = 298;
    public static final int NO_PARTICIPANTS_TEXT = 299;
    public static final int MESSAGE_LABEL = 300;
    public static final int RECIPIENT_LABEL = 301;
    public static final int OTHER_DOMAIN_USERNAME = 303;
    public static final int ERROR_MESSAGE_901 = 304;
    public static final int emptyEntry = 307;
    public static final int DEFAULT_ERROR_MESSAGE = 311;
    public static final int browserWarningText = 313;
    /** The picture viewer's title once it shows a picture. */
    public static final int loading = 315;
    public static final int capture = 317;
    public static final int reload = 318;
    public static final int retry = 319;
    public static final int progress = 320;
    public static final int PRIVATE_PREFIX = 321;
    public static final int ROSTER_CHANGE_FORMAT = 322;
    public static final int BLOCK_PREFIX = 323;
    public static final int ROOM_FORMAT = 324;
    public static final int MEMBERS_ADDED = 325;
    public static final int MEMBERS_REMOVED = 326;
    public static final int LIMIT_REACHED = 327;
    public static final int INVITES_SENT = 328;
    public static final int GROUP_INVITES_SENT = 329;
    public static final int LIST_LIMIT_REACHED = 330;
    public static final int DEFAULT_MESSAGE_TITLE = 331;
    public static final int RETURN_TO_SIGN_IN_TITLE = 331;
    public static final int DEFAULT_MESSAGE_TEXT = 332;
    public static final int SEAMLESS_LOGIN_TEXT = 333;
    public static final int RETURN_TO_SIGN_IN_TEXT = 334;
    public static final int NOTICE_TITLE = 335;
    public static final int NOTICE_TEXT = 336;
    public static final int ALTERNATE_NOTICE_TEXT = 337;
    public static final int MISSING_CHAT_NAME_TEXT = 338;
    public static final int STARTUP_NOTICE_TITLE = 339;
    public static final int STARTUP_NOTICE_TEXT = 340;
    public static final int STARTUP_EXIT_TEXT = 341;
    public static final int STARTUP_ACTION_TEXT = 342;
    public static final int searchLabel = 343;
    public static final int clearLabel = 344;
    public static final int roomTopicLabel = 345;
    public static final int errorText = 346;
    public static final int USERNAME = 348;
    public static final int USERNAME_TITLE = 349;
    public static final int PASSWORD = 350;
    public static final int PASSWORD_TITLE = 351;
    public static final int REMEMBER_USERNAME = 352;
    public static final int REMEMBER_PASSWORD = 353;
    public static final int ACCEPT_TOU = 354;
    public static final int TOU_LINK = 355;
    public static final int FIELD_EMPTY = 356;
    public static final int USERNAME_TOO_SHORT = 357;
    public static final int PASSWORD_TOO_SHORT = 358;
    public static final int BUTTON_RETRY = 359;
    public static final int TITLE_SETTINGS = 360;
    public static final int MESSAGE_TOGGLE = 361;
    public static final int ERROR_MESSAGE_41 = 362;
    public static final int STATUS_TEXT_ID = 362;
    public static final int FILE_TEXT_ID = 363;
    public static final int ERROR_MESSAGE_0 = 364;
    public static final int ERROR_MESSAGE_1 = 365;
    public static final int ERROR_MESSAGE_2 = 366;
    public static final int ERROR_MESSAGE_4 = 367;
    public static final int ERROR_MESSAGE_5 = 368;
    public static final int ERROR_MESSAGE_6 = 369;
    public static final int ERROR_MESSAGE_7 = 370;
    public static final int ERROR_MESSAGE_8 = 371;
    public static final int ERROR_MESSAGE_9 = 372;
    public static final int ERROR_MESSAGE_10 = 373;
    public static final int ERROR_MESSAGE_11 = 374;
    public static final int ERROR_MESSAGE_12 = 375;
    public static final int ERROR_MESSAGE_13 = 376;
    public static final int ERROR_MESSAGE_14 = 377;
    public static final int ERROR_MESSAGE_15 = 378;
    public static final int ERROR_MESSAGE_16 = 379;
    public static final int ERROR_MESSAGE_17 = 380;
    public static final int ERROR_MESSAGE_18 = 381;
    public static final int ERROR_MESSAGE_19 = 382;
    public static final int ERROR_MESSAGE_20 = 383;
    public static final int ERROR_MESSAGE_22 = 384;
    public static final int ERROR_MESSAGE_26 = 385;
    public static final int ERROR_MESSAGE_27 = 386;
    public static final int ERROR_MESSAGE_28 = 387;
    public static final int ERROR_MESSAGE_29 = 388;
    public static final int ERROR_MESSAGE_30 = 389;
    public static final int ERROR_MESSAGE_31 = 390;
    public static final int ERROR_MESSAGE_32 = 391;
    public static final int ERROR_MESSAGE_33 = 392;
    public static final int ERROR_MESSAGE_34 = 393;
    public static final int ERROR_MESSAGE_35 = 394;
    public static final int ERROR_MESSAGE_36 = 395;
    public static final int ERROR_MESSAGE_37 = 396;
    public static final int ERROR_MESSAGE_38 = 397;
    public static final int ERROR_MESSAGE_39 = 398;
    public static final int ERROR_MESSAGE_40 = 399;
    public static final int ERROR_MESSAGE_42 = 400;
    public static final int ERROR_MESSAGE_43 = 401;
    public static final int ERROR_MESSAGE_44 = 402;
    public static final int ERROR_MESSAGE_45 = 403;
    public static final int ERROR_MESSAGE_46 = 404;
    public static final int ERROR_MESSAGE_47 = 405;
    public static final int ERROR_MESSAGE_100 = 406;
    public static final int ERROR_MESSAGE_101 = 407;
    public static final int ERROR_MESSAGE_102 = 408;
    public static final int ERROR_MESSAGE_200 = 409;
    public static final int ERROR_MESSAGE_201 = 410;
    public static final int ERROR_MESSAGE_202 = 411;
    public static final int ERROR_MESSAGE_400 = 412;
    public static final int ERROR_MESSAGE_401 = 413;
    public static final int ERROR_MESSAGE_402 = 414;
    public static final int ERROR_MESSAGE_403 = 415;
    public static final int ERROR_MESSAGE_404 = 416;
    public static final int ERROR_MESSAGE_405 = 417;
    public static final int ERROR_MESSAGE_408 = 418;
    public static final int ERROR_MESSAGE_409 = 419;
    public static final int ERROR_MESSAGE_410 = 420;
    public static final int ERROR_MESSAGE_415 = 421;
    public static final int ERROR_MESSAGE_420 = 422;
    public static final int ERROR_MESSAGE_422 = 423;
    public static final int ERROR_MESSAGE_423 = 424;
    public static final int ERROR_MESSAGE_424 = 425;
    public static final int ERROR_MESSAGE_425 = 426;
    public static final int ERROR_MESSAGE_426 = 427;
    public static final int ERROR_MESSAGE_431 = 428;
    public static final int ERROR_MESSAGE_432 = 429;
    public static final int ERROR_MESSAGE_500 = 430;
    public static final int ERROR_MESSAGE_501 = 431;
    public static final int ERROR_MESSAGE_503 = 432;
    public static final int ERROR_MESSAGE_504 = 433;
    public static final int ERROR_MESSAGE_505 = 434;
    public static final int ERROR_MESSAGE_506 = 435;
    public static final int ERROR_MESSAGE_507 = 436;
    public static final int ERROR_MESSAGE_516 = 437;
    public static final int ERROR_MESSAGE_521 = 438;
    public static final int ERROR_MESSAGE_522 = 439;
    public static final int ERROR_MESSAGE_531 = 440;
    public static final int ERROR_MESSAGE_532 = 441;
    public static final int ERROR_MESSAGE_533 = 442;
    public static final int ERROR_MESSAGE_535 = 443;
    public static final int ERROR_MESSAGE_536 = 444;
    public static final int ERROR_MESSAGE_537 = 445;
    public static final int ERROR_MESSAGE_538 = 446;
    public static final int ERROR_MESSAGE_540 = 447;
    public static final int ERROR_MESSAGE_541 = 448;
    public static final int ERROR_MESSAGE_542 = 449;
    public static final int ERROR_MESSAGE_543 = 450;
    public static final int ERROR_MESSAGE_600 = 451;
    public static final int ERROR_MESSAGE_601 = 452;
    public static final int ERROR_MESSAGE_603 = 453;
    public static final int ERROR_MESSAGE_604 = 454;
    public static final int ERROR_MESSAGE_605 = 455;
    public static final int ERROR_MESSAGE_700 = 456;
    public static final int ERROR_MESSAGE_701 = 457;
    public static final int ERROR_MESSAGE_702 = 458;
    public static final int ERROR_MESSAGE_750 = 459;
    public static final int ERROR_MESSAGE_751 = 460;
    public static final int ERROR_MESSAGE_752 = 461;
    public static final int ERROR_MESSAGE_753 = 462;
    public static final int ERROR_MESSAGE_754 = 463;
    public static final int ERROR_MESSAGE_755 = 464;
    public static final int ERROR_MESSAGE_760 = 465;
    public static final int ERROR_MESSAGE_800 = 466;
    public static final int ERROR_MESSAGE_801 = 467;
    public static final int ERROR_MESSAGE_802 = 468;
    public static final int ERROR_MESSAGE_803 = 469;
    public static final int ERROR_MESSAGE_804 = 470;
    public static final int ERROR_MESSAGE_805 = 471;
    public static final int ERROR_MESSAGE_806 = 472;
    public static final int ERROR_MESSAGE_807 = 473;
    public static final int ERROR_MESSAGE_808 = 474;
    public static final int ERROR_MESSAGE_809 = 475;
    public static final int ERROR_MESSAGE_810 = 476;
    public static final int ERROR_MESSAGE_811 = 477;
    public static final int ERROR_MESSAGE_812 = 478;
    public static final int ERROR_MESSAGE_813 = 479;
    public static final int ERROR_MESSAGE_814 = 480;
    public static final int ERROR_MESSAGE_815 = 481;
    public static final int ERROR_MESSAGE_816 = 482;
    public static final int ERROR_MESSAGE_817 = 483;
    public static final int ERROR_MESSAGE_821 = 484;
    public static final int ERROR_MESSAGE_822 = 485;
    public static final int ERROR_MESSAGE_823 = 486;
    public static final int ERROR_MESSAGE_824 = 487;
    public static final int ERROR_MESSAGE_900 = 488;
    public static final int ERROR_MESSAGE_902 = 489;
    public static final int ERROR_MESSAGE_903 = 490;
    public static final int ERROR_MESSAGE_5031 = 491;

    /** The status names: STATUS_NAMES + status id (1 online, 2 offline, 3 busy, 4 away, 5 invisible). */
    public static final int STATUS_NAMES = 492;
    /** The default quick texts: STRING_COUNT ids from KEY_BASE. */
    public static final int KEY_BASE = 502;
    public static final int STRING_COUNT = 10;
    /** The preset account values: SLOT_COUNT ids from SLOT_PREFIX, empty unless a community file sets them. */
    public static final int SLOT_PREFIX = 512;
    public static final int SLOT_COUNT = 2;

    private static final String FILE_NAME = "strings.txt";

    private static Strings instance;

    /** id (Integer) to text for the whole program. */
    private Hashtable general;

    /** community index (Integer) to its table of id (Integer) to text. */
    private final Hashtable communities = new Hashtable();

    private Strings() {
    }

    public static synchronized Strings getInstance() {
        if (instance == null) {
            instance = new Strings();
        }
        return instance;
    }

    /** Reads the general texts; the community texts are read again on their next look-up. */
    public final synchronized void load() {
        general = read("/GENERAL/" + FILE_NAME);
        communities.clear();
    }

    /** The community's text for the id, else the general one, else null. */
    private synchronized String find(int community, int id) {
        if (general == null) {
            load();
        }
        Integer key = new Integer(id);
        if (community != -1) {
            Integer index = new Integer(community);
            Hashtable table = (Hashtable) communities.get(index);
            if (table == null) {
                table = read(ConfigManager.getCommunityPath(community) + FILE_NAME);
                communities.put(index, table);
            }
            String text = (String) table.get(key);
            if (text != null) {
                return text;
            }
        }
        return (String) general.get(key);
    }

    /** Parses a text file of the class jar; a missing or unreadable file gives an empty table. */
    private Hashtable read(String path) {
        Hashtable table = new Hashtable();
        String content;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                return table;
            }
            try {
                content = new String(FileStore.readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return table;
        }
        int start = 0;
        while (start < content.length()) {
            int end = content.indexOf('\n', start);
            if (end == -1) {
                end = content.length();
            }
            String line = content.substring(start, end);
            start = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int colon = line.indexOf(':');
            if (line.startsWith("#") || colon == -1) {
                continue;
            }
            String text = line.substring(colon + 1);
            if (text.startsWith(" ")) {
                text = text.substring(1);
            }
            table.put(new Integer(Integer.parseInt(line.substring(0, colon).trim())), text);
        }
        return table;
    }

    /** Puts value in place of the first marker in text. */
    private static String fill(String text, String marker, String value) {
        int index;
        if (text == null || (index = text.indexOf(marker)) == -1) {
            return text;
        }
        return text.substring(0, index) + value + text.substring(index + marker.length());
    }

    /* General texts. */

    public static String get(int id) {
        return getInstance().find(-1, id);
    }

    public static String getString(int id) {
        return get(id);
    }

    public static String getText(int id) {
        return get(id);
    }

    public static String getGlobal(int id) {
        return get(id);
    }

    public static String getGlobalString(int id) {
        return get(id);
    }

    public static String text(int id) {
        return get(id);
    }

    /* Texts of a community (-1 = general). */

    public static String get(int community, int id) {
        return getInstance().find(community, id);
    }

    public static String getString(int community, int id) {
        return get(community, id);
    }

    public static String getText(int community, int id) {
        return get(community, id);
    }

    public static String getForCommunity(int community, int id) {
        return get(community, id);
    }

    public static String getLabel(int community, int id) {
        return get(community, id);
    }

    public static String format(int community, int id) {
        return get(community, id);
    }

    /* Texts with $1 (and $2) filled in. */

    public static String get(int community, int id, String value) {
        return fill(get(community, id), "$1", value);
    }

    public static String get(int community, int id, int value) {
        return get(community, id, String.valueOf(value));
    }

    public static String get(int community, int id, String first, String second) {
        return fill(get(community, id, first), "$2", second);
    }

    public static String getString(int community, int id, String value) {
        return get(community, id, value);
    }

    public static String getString(int community, int id, int value) {
        return get(community, id, value);
    }

    public static String format(int community, int id, String first, String second) {
        return get(community, id, first, second);
    }

    /*
     * The name of a presence status (the id in the first field of statusPatterns<i>) in a
     * community. The flag selects the alternate icon in the twin icon look-up
     * (ConfigManager.getStatusImage); a status has one name.
     */

    public static String get(int community, int status, boolean alternate) {
        return get(community, STATUS_NAMES + status);
    }

    public static String getStatusName(int community, int status, boolean alternate) {
        return get(community, status, alternate);
    }

    public static String getStatusText(int community, int status, boolean alternate) {
        return get(community, status, alternate);
    }

    public static String getLabel(int community, int status, boolean alternate) {
        return get(community, status, alternate);
    }

    public static String getTextFormatted(int community, int status, boolean alternate) {
        return get(community, status, alternate);
    }

    /** The time of day of a message, as HH:MM. */
    public static String formatTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        return (hour < 10 ? "0" : "") + hour + (minute < 10 ? ":0" : ":") + minute;
    }
}
