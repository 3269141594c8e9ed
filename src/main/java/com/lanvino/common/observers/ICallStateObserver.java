package com.lanvino.common.observers;

/**
 * ICallStateObserver class.
 */
public interface ICallStateObserver
{
    /**
     * These are the status of video media.
     */
    public enum ECallVideoState
    {
        /**
         * Video media states of a call.
         */
        NONE,
        INCOMING,
        STARTED,
        PAUSED,
        STOPPED
    }
    
    public enum EMediaStatus
    {
        NONE,               // Default unknown.
        ACTIVE,             // Active & do not need to wait for ICE negotiation.
        INACTIVE,           // Need to wait for ICE negotiation.
        INACTIVE_HOLD,
        ACTIVE_HOLD,
    }

    /**
     * Calls' constants
     */
    static final int PJSUA_CALL_MEDIA_NONE         = 0;
    static final int PJSUA_CALL_MEDIA_ACTIVE       = 1;
    static final int PJSUA_CALL_MEDIA_LOCAL_HOLD   = 2;
    static final int PJSUA_CALL_MEDIA_REMOTE_HOLD  = 3;
    static final int PJSUA_CALL_MEDIA_ERROR        = 4;
    static final int PJSUA_CALL_MEDIA_DOUBLE_HOLD  = 5;

    /**
     * Invite session states. ECallStates reuses these numbers, so getValue matches the SIP stack's
     * state codes.
     */
    static final int PJSIP_INV_STATE_NULL          = 0;
    static final int PJSIP_INV_STATE_CALLING       = 1;
    static final int PJSIP_INV_STATE_INCOMING      = 2;
    static final int PJSIP_INV_STATE_EARLY         = 3;
    static final int PJSIP_INV_STATE_CONNECTING    = 4;
    static final int PJSIP_INV_STATE_CONFIRMED     = 5;
    static final int PJSIP_INV_STATE_DISCONNECTED  = 6;

    /**
     * The first seven constants map one to one onto the invite states above, and values 7 to 9
     * extend past them.
     */
    public enum ECallStates
    {
        STATE_NULL              (  PJSIP_INV_STATE_NULL),        /* < Before INVITE is sent or received  */
        STATE_CALLING           (  PJSIP_INV_STATE_CALLING),     /* < After INVITE is sent    */
        STATE_INCOMING          (  PJSIP_INV_STATE_INCOMING),    /* < After INVITE is received.    */
        STATE_EARLY             (  PJSIP_INV_STATE_EARLY),       /* < After response with To tag.    */
        STATE_CONNECTING        (  PJSIP_INV_STATE_CONNECTING),  /* < After 2xx is sent/received.    */
        STATE_CONFIRMED         (  PJSIP_INV_STATE_CONFIRMED),   /* < After ACK is sent/received.    */
        STATE_DISCONNECTED      (  PJSIP_INV_STATE_DISCONNECTED),/* < Session is terminated.    */
		/**
		 * No PJSIP constant exists for values 7 to 9.
		 */
		STATE_ATTEMPT_OUTCALL   (7),
        STATE_ON_HOLD           (8),
        STATE_RESET             (9);
        
        private int _value;
        private ECallStates (int Value) {_value = Value;}
        public int getValue() {return _value;}
        /**
         * Indexes values() by position, so every value must equal its ordinal. Keep the constants
         * in order 0 to 9 with no gaps; any other value throws ArrayIndexOutOfBoundsException.
         */
        public static ECallStates lookup(int value) { return ECallStates.values()[value]; }
    }    

    public void OnCallStateChange(final int callId);
    public void OnIncomingDtmf(int callId, int digit);    
    public void OnTransferStatus(final int callId, final int statusCode);
    public void onRecordFileDeleted();
    public void displayMessage(final String message);
}
