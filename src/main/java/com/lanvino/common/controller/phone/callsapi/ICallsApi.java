package com.lanvino.common.controller.phone.callsapi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * The callsapi contains a list with all ongoing calls and it keeps track of the active call.
 */
public interface ICallsApi {

    /**
     * Returns the active call, this call can be used for sdk tasks like accept,
     * decline, hold, resume, etc.
     * @return Active call, null if there is no active call available.
     */
    @Nullable
    CallInfo getActiveCall();

    /**
     * Returns a list with all the available calls.
     * @return List with all available calls.
     */
    @NonNull
    List<CallInfo> getCalls();

    /**
     * Hold the current and resume the previous call.
     */
    void swap();

    /**
     * Merge all calls together into a conference.
     */
    void merge();

    /**
     * Accept the current ringing call.
     * This method can only be called when the getActiveCall() returns a valid object
     * that is in ringing state.
     */
    void answer();

    /**
     * Declines a incoming call or hangup a call.
     * This method can only be called when an active call is available.
     */
    void hangup();

    /**
     * Put the current call on hold.
     * The method can only be called when getActiveCall() returns a valid object
     * and that object shouldn't be on hold already.
     */
    void hold();

    /**
     * Resume the current call.
     * The method can only be called when getActiveCall() returns a valid object
     * and that object is on hold.
     */
    void resume();

    /**
     * Try to start sending video for the current call, this method will only work
     * when doing an audio only call.
     * This method can only be called when getActiveCall() returns a valid object.
     */
    void startVideo();

    /**
     * Stops sending video for the current call, this method will only work when
     * doing a video call.
     * This method can only be called when getActiveCall() returns a valid object.
     */
    void stopVideo();

    /**
     * Start local camera capture.
     * The method can only be called when getActiveCall() returns a valid object.
     */
    void startCapture();

    /**
     * Stop local camera capture.
     * The method can only be called when getActiveCall() returns a valid object
     * and that object was using local capture before.
     */
    void stopCapture();

    /**
     * Add a listener to receive callbacks from the api. The listener has to be removed again when no longer needed.
     * @param listener to add for receiving callbacks.
     */
    void addListener(@NonNull ICallsApiListener listener);

    /**
     * Remove a listener to stop receiving callbacks from the api.
     * @param listener to remove from all callbacks to free resources.
     */
    void removeListener(@NonNull ICallsApiListener listener);
}
