/*
 * Holds application-wide fixed values: intent actions and extra keys, permission request codes,
 * notification and widget action strings, call-origin tags, port bounds and template tokens. The
 * class has no methods and no instance state. Every field except ONBOARDING_URL_TAG is static
 * final and set from a constant expression, so Java copies these String and int values into each
 * class that reads them, and a changed value only takes effect there once that class is
 * recompiled.
 */
package com.lanvino.common.util;

/**
 *
 * This class provides all global constants in this application.
 *
 */
public class GlobalConstants {

    // intent
    public static final String INTENT_ACTION_CALL_BRANDED = "com.lanvino.voip.action.CALL";
    /**
     * Actions in the com.lanvino.voip.action namespace and the bare upper-case names below are plain
     * strings. Senders and receivers only match when they use the same constant, so changing a
     * value breaks any caller that still holds the old text.
     */
    public static final String INTENT_ACTION_CALL_BRANDED_NATIVE = "com.lanvino.voip.action.CALL_NATIVE_PROMPT";
    /**
     * Bare upper-case actions carry no package prefix, unlike the com.lanvino.voip.action ones
     * above, so they rely only on the exact text matching.
     */
    public static final String INTENT_ACTION_SHOW_HELP = "INTENT_ACTION_SHOW_HELP";
    public static final String INTENT_ACTION_SHOW_ACCOUNTS = "INTENT_ACTION_SHOW_ACCOUNTS";

    public static final String INTENT_ACTION_SHOW_CALL_STATISTICS = "INTENT_ACTION_SHOW_CALL_STATISTICS";
    /**
     * The android.intent.action prefix makes this a platform action name, not one of the app's
     * own, so its text must stay exactly as the system defines it.
     */
    public static final String INTENT_ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";
    public static final String INTENT_ACTION_ASK = "com.lanvino.voip.action.CALL_ASK";
    public static final String INTENT_ACTION_INTERCEPT = "com.lanvino.voip.action.CALL_INTERCEPT";
    public static final String INTENT_ACTION_PHONE_TAB = "com.lanvino.voip.action.PHONE_TAB";
    public static final String INTENT_ACTION_ACTIVE_CALL = "com.lanvino.voip.action.ACTIVE_CALL";
    /**
     * This text is the platform action that opens the system list of apps exempt from battery
     * optimization.
     */
    public static final String INTENT_ACTION_DOZE_MODE_SETTINGS = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS";
    // add any intent actions you may need here
    public static final String INTENT_ACTION_INCOMING_CALL = "INTENT_ACTION_INCOMING_CALL";
    public static final String INTENT_ACTION_CALL_HEAD_CLICKED = "INTENT_ACTION_CALL_HEAD_CLICKED";

    //passing any data between Activities.
    public static final String INTENT_EXTRA_DO_NOT_RESTORE_STATE = "INTENT_ACTION_DO_NOT_RESTORE_STATE";

    //Controller Permissions
    public static final int CP_PERMISSION_ASK_MULTIPLE = 100;
    /**
     * Permission request codes are ASK_MULTIPLE (100) plus an offset, declared out of order:
     * READ_PHONE_STATE is 100+1=101 and READ_CONTACTS is 100+2=102. Offsets 1 through 27 are each
     * used exactly once, giving 101–127, so a new code should take offset 28 (128) to stay
     * distinct.
     */
    public static final int CP_PERMISSION_READ_CONTACTS = CP_PERMISSION_ASK_MULTIPLE + 2;
    public static final int CP_PERMISSION_READ_PHONE_STATE = CP_PERMISSION_ASK_MULTIPLE + 1;
    public static final int CP_PERMISSION_INIT_CONTACTS = CP_PERMISSION_ASK_MULTIPLE + 3;
    public static final int CP_PERMISSION_LOAD_CONTACTS = CP_PERMISSION_ASK_MULTIPLE + 5;
    public static final int CP_PERMISSION_CAMERA      = CP_PERMISSION_ASK_MULTIPLE + 4;
    public static final int CP_PERMISSION_CALL_PHONE  = CP_PERMISSION_ASK_MULTIPLE + 6;
    public static final int CP_PERMISSION_CALL_PHONE_DIRECT  = CP_PERMISSION_ASK_MULTIPLE + 7;

    public static final int CP_PERMISSION_RECORD_AUDIO_FROM_OTHER = CP_PERMISSION_ASK_MULTIPLE + 8;
    public static final int CP_PERMISSION_RECORD_AUDIO_CALL_COMMAND = CP_PERMISSION_ASK_MULTIPLE + 9;
    public static final int CP_PERMISSION_RECORD_WRITE_EXTERNAL_STORAGE = CP_PERMISSION_ASK_MULTIPLE + 10;
    public static final int CP_PERMISSION_WRITE_CONTACTS = CP_PERMISSION_ASK_MULTIPLE + 11;

    public static final int CP_PERMISSION_CALL_CONTACT = CP_PERMISSION_ASK_MULTIPLE + 12;
    public static final int CP_PERMISSION_CALL_MICROPHONE = CP_PERMISSION_ASK_MULTIPLE + 13;
    public static final int CP_PERMISSION_ADD_CONTACT = CP_PERMISSION_ASK_MULTIPLE + 14;
    public static final int CP_PERMISSION_UPDATE_CONTACT = CP_PERMISSION_ASK_MULTIPLE + 15;
    public static final int CP_PERMISSION_VIEW_CONTACT = CP_PERMISSION_ASK_MULTIPLE + 16;
    public static final int CP_PERMISSION_ADD_SIP_BUDDY = CP_PERMISSION_ASK_MULTIPLE + 17;
    public static final int CP_PERMISSION_MICROPHONE_PRESS = CP_PERMISSION_ASK_MULTIPLE + 18;
    public static final int CP_PERMISSION_REQ_MIC = CP_PERMISSION_ASK_MULTIPLE + 19;

    public static final int CP_PERMISSION_OUT_MIC = CP_PERMISSION_ASK_MULTIPLE + 20;
    public static final int CP_PERMISSION_WRITE_CONTACTS_LDAP = CP_PERMISSION_ASK_MULTIPLE + 21;
    public static final int CP_PERMISSION_RECORD_AUDIO = CP_PERMISSION_ASK_MULTIPLE + 22;
    public static final int CP_PERMISSION_MIGRATE_CALL_RECORDING = CP_PERMISSION_ASK_MULTIPLE + 23;
    /**
     * BUDDIES uses offset 25 and the next line uses 24, so the numeric order does not follow the
     * declaration order.
     */
    public static final int CP_PERMISSION_WRITE_CONTACTS_BUDDIES = CP_PERMISSION_ASK_MULTIPLE + 25;
    public static final int CP_PERMISSION_READ_EXTERNAL_RINGTONE = CP_PERMISSION_ASK_MULTIPLE + 24;
    public static final int CP_PERMISSION_READ_EXTERNAL_RINGTONE2 = CP_PERMISSION_ASK_MULTIPLE + 26;

    public static final int CP_PERMISSION_QUICK_SEARCH = CP_PERMISSION_ASK_MULTIPLE + 27;

    /**
     * The login address is fixed when the app is built and is not read from settings, so pointing
     * provisioning elsewhere means changing this constant.
     */
    public static final String CP_PROVISIONING_LOGIN_URL = "https://provisioning.example/login";

    // the notification ids for the native notification system
    // notifications
    public static final String INTENT_NOTIFICATION_REGISTERED_ACCOUNT = "NOTIFICATION_REGISTERED_ACCOUNT";
    public static final String INTENT_NOTIFICATION_UNREGISTERED_ACCOUNT = "NOTIFICATION_UNREGISTERED_ACCOUNT";
    /**
     * The stored text carries a VOIP_ infix that the constant name lacks, so code comparing raw
     * strings must use the value, not the name.
     */
    public static final String INTENT_NOTIFICATION_MISSED_CALL = "NOTIFICATION_VOIP_MISSED_CALL";
    public static final String INTENT_NOTIFICATION_VOICE_MAIL = "NOTIFICATION_VOIP_VOICE_MAIL";
    public static final String INTENT_NOTIFICATION_NEW_BUDDY_REQUEST = "NOTIFICATION_NEW_BUDDY_REQUEST";
    public static final String INTENT_NOTIFICATION_HELP_DESK_ASSISTANT = "NOTIFICATION_HDA";
    public static final String INTENT_NOTIFICATION_UNREAD_IM = "NOTIFICATION_UNREAD_IM";
    public static final String INTENT_NOTIFICATION_UNREAD_SMS = "NOTIFICATION_UNREAD_SMS";


    public static final String EXTRA_PUSH_BUNDLE = "EXTRA_PUSH_BUNDLE";
    
    public static final String EXTRA_CLEAR_MISSED_CALL_NOTIFICATION = "CLEAR_MISSED_CALL_NOTIFICATION";
    public static final String EXTRA_INTENT_SOURCE = "EXTRA_INTENT_SOURCE";
    /**
     * Call-log markers are the negative values -3, -4 and -5, each distinct, so code comparing
     * against them can tell the three kinds of entry apart.
     */
    public static final int CALL_LOG_GENBAND_FRIEND_ID = -3;
    public static final String COLORING_NO_RECOLOR = "NO_RECOLOR";
    public static final int CALL_LOG_LDAP_CONTACT = -4;
    public static final int CALL_LOG_XMPP_BUDDY_ID = -5;
    public static final String CONTACT_EXT_LABEL = "Sip";
    public static final String UNKNOWN_ACC = "unknownAcc";

    public static final String ACTION_SEND_SMS = "ACTION_SEND_SMS";
    public static final String ACTION_SEND_IM = "ACTION_SEND_IM";
    public static final String EXTRA_SEND_SMS_TO = "SEND_SMS_TO";
    public static final String EXTRA_SEND_SMS_FROM = "SEND_SMS_FROM";
    
    /**
     * This dialog id is 1. Any other dialog id used alongside it needs a different value.
     */
    public static final int GENBAND_REQUEST_DIALOG = 1;

    // widget actions
    public static final String ACTION_WIDGET_PHONE = "ACTION_WIDGET_PHONE";
    /**
     * Each widget action below has an SMP_ twin in the next group, except CALLMONITOR, which has
     * none. Because the texts differ, a receiver matching one group never matches the other.
     */
    public static final String ACTION_WIDGET_CALL_LOG = "ACTION_WIDGET_CALL_LOG";
    public static final String ACTION_WIDGET_IM = "ACTION_WIDGET_IM";
    public static final String ACTION_WIDGET_PROBA = "ACTION_WIDGET_PROBA";
    public static final String ACTION_WIDGET_CONTACTS = "ACTION_WIDGET_CONTACTS";
    public static final String ACTION_WIDGET_CALLMONITOR = "ACTION_WIDGET_CALLMONITOR";
    public static final String ACTION_WIDGET_SETTINGS = "ACTION_WIDGET_SETTINGS";
    public static final String ACTION_WIDGET_UPDATE_AT_START = "ACTION_WIDGET_UPDATE_AT_START";
    public static final String ACTION_WIDGET_SETTINGS_CHANGED = "ACTION_WIDGET_SETTINGS_CHANGED";

    public static final String ACTION_WIDGET_SMP_PHONE = "ACTION_WIDGET_SMP_PHONE";
    public static final String ACTION_WIDGET_SMP_CALL_LOG = "ACTION_WIDGET_SMP_CALL_LOG";
    public static final String ACTION_WIDGET_SMP_IM = "ACTION_WIDGET_SMP_IM";
    public static final String ACTION_WIDGET_SMP_PROBA = "ACTION_WIDGET_SMP_PROBA";
    public static final String ACTION_WIDGET_SMP_CONTACTS = "ACTION_WIDGET_SMP_CONTACTS";
    public static final String ACTION_WIDGET_SMP_SETTINGS = "ACTION_WIDGET_SMP_SETTINGS";
    public static final String ACTION_WIDGET_SMP_UPDATE_AT_START = "ACTION_WIDGET_SMP_UPDATE_AT_START";
    public static final String ACTION_WIDGET_SMP_SETTINGS_CHANGED = "ACTION_WIDGET_SMP_SETTINGS_CHANGED";

    /**
     * This is a plain count of 50. Every reader of it shares this one value.
     */
    public static final int REMOTE_SYNC_COUNT = 50;
    
    /**
     * Both port ranges span 0 to 65535, the full range of 16-bit port numbers, so these bounds
     * allow any port value.
     */
    public static final int SIP_PORT_RANGE_START = 0;
    public static final int SIP_PORT_RANGE_END = 65535;
    public static final int RTP_PORT_RANGE_START = 0;
    public static final int RTP_PORT_RANGE_END = 65535;

    public static final String COLLABORATION_PRIVATE_IM = "COLLABORATION_PRIVATE_IM";
    public static final String COLLABORATION_PRIVATE_IM_JID = "COLLABORATION_PRIVATE_IM_JID";

    public static final String COLLABORATION_ORIGIN_KEY = "COLLABORATION_ORIGIN_KEY";
    /**
     * CALL_ACTIVITY_ORIGIN is the extra key, and the CALL_ACT_ORIGIN_ strings below are the values
     * placed under it, so a reader compares the extra against these exact texts.
     */
    public static final String CALL_ACTIVITY_ORIGIN = "CALL_ACTIVITY_ORIGIN";
    public static final String CALL_ACT_ORIGIN_FAKE_CALL = "CALL_ACT_ORIGIN_FAKE_CALL";
    public static final String CALL_ACT_ORIGIN_DIALER_ADD = "CALL_ACT_ORIGIN_DIALER_ADD";
    public static final String CALL_ACT_ORIGIN_DIALER_CALL = "CALL_ACT_ORIGIN_DIALER_CALL";
    public static final String CALL_ACT_ORIGIN_INCOMING_NEED = "CALL_ACT_ORIGIN_INCOMING_NEED";
    public static final String CALL_ACT_ORIGIN_QUICK_START = "CALL_ACT_ORIGIN_QUICK_START";
    public static final String CALL_ACT_ORIGIN_PERMISSION = "CALL_ACT_ORIGIN_PERMISSION";
    public static final String CALL_ACT_ORIGIN_FORCE_CALL_UI = "CALL_ACT_ORIGIN_FORCE_CALL_UI";
    public static final String CALL_ACT_ORIGIN_NAVIGATION = "CALL_ACT_ORIGIN_NAVIGATION";
    public static final String CALL_ACT_ORIGIN_STATE_CHANGED = "CALL_ACT_ORIGIN_STATE_CHANGED";
    public static final String CALL_ACT_ORIGIN_DIALER_PREFIX = "CALL_ACT_ORIGIN_DIALER_PREFIX";
    public static final String CALL_ACT_ORIGIN_DIALER_ACC_CHOOSER = "CALL_ACT_ORIGIN_DIALER_ACC_CHOOSER";
    
    /**
     * Recording triggers are the distinct ints 2 to 5. A handler branching on them must compare
     * exact values, since no value is shared.
     */
    public static final int CALL_RECORDING_STATE_CHANGED = 2;
    public static final int CALL_RECORDING_FROM_CALL_COMMAND = 3;
    public static final int CALL_RECORDING_FROM_AUTO = 4;
    public static final int CALL_RECORDING_WITH_PERMISSION = 5;

    /**
     * The only field declared without final, so code can reassign it while running, and readers
     * cannot assume it still holds the text shown.
     */
    public static String ONBOARDING_URL_TAG = "ONBOARDING_URL";

    /**
     * Voice-input request codes 523 and 524 lie outside the 101–127 permission codes, so a handler
     * that receives both kinds of code can tell them apart.
     */
    public static final int INTENT_CODE_VOICE_INPUT_SMS = 523;
    public static final int INTENT_CODE_VOICE_INPUT_IM = 524;

    /**
     * Callback tokens are wrapped in percent signs, unlike the ${...} tokens that
     * LocalString.getBrandedString replaces, so that method leaves them untouched.
     */
    public static final String CallBackLocalNumber = "%callbacklocalnumber%";
    public static final String CallBackServiceId = "%callbackserviceid%";
    public static final String CallBackRemoteNumber = "%callbackremotenumber%";
    public static final String CallBackPassword = "%callbackpassword%";
    public static final String CallBackUserId = "%callbackuserid%";

    public static final String DIALOG_TYPE_BUDDYREQ_OPTIONS = "buddy_req_options";

    public static final String NOTIFICATION_ID= "NOTIFICATION_ID";
    public static final String NOTIFICATION_GROUP ="NOTIFICATION_GROUP";
    public static final String NOTIFICATION_DELETE = "NOTIFICATION_DELETE";
    public static final String NOTIFICATION_REPLY_ACTION = "NOTIFICATION_REPLY_ACTION";
    /**
     * These two extra keys are short lower-case words, so any other extra stored under "tab" or
     * "number" in the same intent would collide with them.
     */
    public static final String EXTRA_KEY_NOTIFICATION_TAB = "tab";
    public static final String EXTRA_KEY_INTERCEPT_NUM = "number";
    public static final String NOTIFICATION_MARK_AS_READ = "NOTIFICATION_MARK_AS_READ";
    public static final String NOTIFICATION_MARK_AS_READ_EXTRA = "NOTIFICATION_MARK_AS_READ_EXTRA";
    public static final String NOTIFICATION_SNOOZE = "NOTIFICATION_SNOOZE";
    public static final String NOTIFICATION_SNOOZE_EXTRA = "NOTIFICATION_SNOOZE_EXTRA";
    public static final String NOTIFICATION_SNOOZE_IM_TEXT_EXTRA = "NOTIFICATION_SNOOZE_IM_TEXT_EXTRA";

    /**
     * This reply key is lower-case, unlike its neighbours. Only the exact text matches, so sender
     * and reader must both use the constant.
     */
    public static final String NOTIFICATION_KEY_TEXT_REPLY = "notification_key_text_reply";
    public static final String NOTIFICATION_KEY_CALL_BACK = "NOTIFICATION_KEY_CALL_BACK";
    public static final String NOTIFICATION_VIEW_IM_EXTRA = "NOTIFICATION_VIEW_IM_EXTRA";
    public static final String NOTIFICATION_EXTRA_IM_SESSION_KEY = "NOTIFICATION_EXTRA_IM_SESSION_KEY";
    public static final String NOTIFICATION_UNREAD_IM_ACTION = "notification_unread_im_action";
    public static final String EXTRA_KEY_DOZE_MODE_SETTINGS = "DOZE_MODE_SETTINGS";
    public static final String DIRECT_BOOT_MODE = "DIRECT_BOOT_MODE";
    /**
     * The constant name says APP_EXIT while the stored text says DOZE_MODE_EXIT. Matching depends
     * on the text, not the name.
     */
    public static final String EXTRA_KEY_APP_EXIT = "DOZE_MODE_EXIT";

    /**
     * The two values are adjacent ints that differ by one, so code comparing them must test for
     * the exact value rather than a range.
     */
    public static final int COORDINATED_RUNTIME_BRANDING = 13500417;
    public static final int COORDINATED_SHUTTING_DOWN = 13500418;
}
