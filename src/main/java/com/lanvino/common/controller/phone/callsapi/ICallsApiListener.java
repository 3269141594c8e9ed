package com.lanvino.common.controller.phone.callsapi;

import android.support.annotation.NonNull;

/**
 * Callbacks run inside the phone or video observer callbacks, after the internal lock is released.
 * Within one update they arrive in this order: new incoming or outgoing calls, updated calls, the
 * active call change, then ended calls.
 */
public interface ICallsApiListener {

    /**
     * Called every time a new incoming call is detected.
     * @param incomingCall The new call.
     * @param first True if this is the only call.
     */
    void onIncomingCall(@NonNull CallInfo incomingCall, boolean first);

    /**
     * Called every time a new outgoing call is detected.
     * @param outgoingCall The new call.
     * @param first True if this is the only call.
     */
    void onOutgoingCall(@NonNull CallInfo outgoingCall, boolean first);

    /**
     * Called every time an call has ended.
     * @param callInfo The ended call.
     * @param noOtherCalls True if all calls have been ended.
     */
    void onCallEnded(@NonNull CallInfo callInfo, boolean noOtherCalls);

    /**
     * Called when the active call has changed.
     * @param newActiveCall Call that is the new active call.
     */
    void onActiveCallChanged(@NonNull CallInfo newActiveCall);

    /**
     * Called whenever one of the ongoing calls has changed.
     * @param call The changed call.
     */
    void onCallUpdated(@NonNull CallInfo call);

}
