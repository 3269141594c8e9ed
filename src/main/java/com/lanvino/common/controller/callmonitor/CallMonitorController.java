/*
 * Tracks calls on monitored shared (SCA) lines by observing CallManager, and places outgoing calls
 * on a chosen shared line. onStartCtrl must run first: it fills the settings, CallManager and
 * controller references every other method uses, attaches this object as a CallManager observer
 * and picks the first configured SCA line as the default selection. makeCall sets the monitored
 * line on CallManager, records the number and hands the call to the phone controller under the
 * primary account. Conversation changes from CallManager reach this controller's observers as one
 * notification with no arguments, after which they read the list again.
 */
package com.lanvino.common.controller.callmonitor;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.rendator.sdk.pb.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Call monitor: keeps the conversations seen on the monitored shared lines as CallManager reports
 * them, the shared line outgoing calls are made on, and the last number dialled on it.
 */
public class CallMonitorController extends RCtrlBase<ICallMonitorObserver, ICallMonitorActions>
		implements ICallMonitorActions, ICallManagerObserver {

	private static final String LOG_TAG = CallMonitorController.class.getSimpleName();

	private IController mController;
	private ISettingsCtrlActions mSettings;
	private CallManager mCallManager;
	/**
	 * Chosen from the first ScaMonitoredLines entry at start, and null when that setting is
	 * missing or empty; setSelectedScaMonitoredLine replaces it, and makeCall never touches it.
	 */
	private String mSelectedScaMonitoredLine;
	/**
	 * Written only by makeCall, once the number is non-empty and a primary account exists, so it
	 * holds the number even when phone.call then returns false.
	 */
	private String mLastDialedNumber;

	@Override
	public void onStartCtrl(IController controller, Context context) {
		mController = controller;
		mSettings = controller.getSettingsCtrl().getEvents();
		mCallManager = SipStackManager.getInstance().getCallManager();
		// Callbacks from CallManager can arrive from here on, until onDestroyCtrl detaches this
		// object.
		mCallManager.attachObserver(this);
		List<String> lines = mSettings.getList(ESetting.ScaMonitoredLines, String.class);
		if (lines != null && !lines.isEmpty()) {
			mSelectedScaMonitoredLine = lines.get(0);
		}
	}

	@Override
	public void onReadyCtrl() {
		Log.d(LOG_TAG, "ready, selected SCA line " + mSelectedScaMonitoredLine);
	}

	@Override
	public void onDestroyCtrl() {
		mCallManager.detachObserver(this);
	}

	@Override
	public ICallMonitorActions getEvents() {
		return this;
	}

	@Override
	public String getSelectedScaMonitoredLine() {
		return mSelectedScaMonitoredLine;
	}

	@Override
	public void setSelectedScaMonitoredLine(String line) {
		mSelectedScaMonitoredLine = line;
	}

	@Override
	public String getLastDialedNumber() {
		return mLastDialedNumber;
	}

	/**
	 * The call goes out from the primary account with the monitored line as the shared appearance.
	 */
	@Override
	public boolean makeCall(String monitoredLine, String number) {
		// A null or empty number returns false before anything changes, so the CallManager line
		// and mLastDialedNumber stay as they were.
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		Account account = mController.getAccountsCtrl().getEvents().getPrimaryAccount();
		if (account == null) {
			Log.e(LOG_TAG, "makeCall - no primary account");
			return false;
		}
		// Set before phone.call, so CallManager already holds the shared line when the phone
		// controller starts the call.
		mCallManager.setScaCallMonitorLine(monitoredLine);
		mLastDialedNumber = number;
		IPhoneCtrlEvents phone = mController.getPhoneCtrl().getEvents();
		// The primary account is passed to the phone controller by its Nickname setting, and the
		// phone controller's result is returned unchanged.
		return phone.call(number, account.getStr(EAccSetting.Nickname), "", CallData.ECallType.Generic);
	}

	@Override
	public List<ActiveRichConversation> getActiveRichConversations() {
		// Copies the map's values at this moment, so later changes in CallManager don't show up in
		// the returned list.
		return new ArrayList<ActiveRichConversation>(mCallManager.getARCMap().values());
	}

	private void fireOnActiveRichConversationsChanged() {
		notifyObserver(new INotificationAction<ICallMonitorObserver>() {
			@Override
			public void execute(ICallMonitorObserver observer) {
				observer.onActiveRichConversationsChanged();
			}
		});
	}

	@Override
	public void onActiveRichConversationChanged(ActiveRichConversation arc) {
		fireOnActiveRichConversationsChanged();
	}

	/**
	 * A shared-line conversation that ends leaves the list.
	 */
	@Override
	public void onCallListChanged(int callId, ECallListChangeType changeType) {
		// Only Remove events for ids that have an active rich conversation are handled; Add events
		// and calls without one are ignored, because new conversations arrive through
		// onActiveRichConversationChanged.
		if (changeType == ECallListChangeType.Remove && mCallManager.getActiveRichConversation(callId) != null) {
			mCallManager.removeActiveRichConversation(callId);
			fireOnActiveRichConversationsChanged();
		}
	}

	@Override
	public void onMediaStatusUpdated(int callId, EMediaType mediaType) {
		// media changes don't change the monitored conversations
	}

	@Override
	public void onCallStatisticsUpdated(int callId, Conversation.ConversationStatistics stats) {
		// statistics don't change the monitored conversations
	}
}
