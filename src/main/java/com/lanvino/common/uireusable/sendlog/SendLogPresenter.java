/*
 * Runs one log upload as a small state machine. It moves from Confirmation to Progress while a
 * SendLog runs, then to Success, Error or Canceled depending on which observer callback arrives,
 * and back to Confirmation through finish. Each transition except finish goes through setState,
 * which stores the state and message and fires REFRESH so the observing screen reads the getters
 * again. sendLog first writes general, network, settings and account details into the log, then
 * closes the log files and hands off to SendLog.
 */
package com.lanvino.common.uireusable.sendlog;

import android.text.Html;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.ISendLogObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.SendLog;

/**
 * Sends the app's logs to the log server (v2 send log screen): asks for confirmation, shows the
 * progress, and ends with the reference number, an error or the cancellation. Every state change
 * fires {@link Events#REFRESH}.
 */
public class SendLogPresenter extends AbstractPresenter implements ISendLogObserver {
	private static final String TAG = SendLogPresenter.class.getSimpleName();

	/**
	 * The only event type; REFRESH tells the screen to re-read the state, message and reference
	 * id.
	 */
	public enum Events implements IPresenterEventTypeEnum {
		REFRESH;

		@Override
		public IPresenterEventTypeEnum getType() {
			return this;
		}
	}

	public enum EState {
		Confirmation, Progress, Canceled, Error, Success
	}

	private EState mState = EState.Confirmation;
	/**
	 * The text shown for the current state; finish resets it to the sending prompt.
	 */
	private String mMessage = LocalString.getStr(R.string.msgSendingLog);
	private String mProgressMessage = LocalString.getStr(R.string.msgSendingLogProgress);
	/**
	 * Reference code of a successful upload; null before one and after finish.
	 */
	private String mRefId;
	/**
	 * The running or last sender; cancelSendLog needs it and finish drops it.
	 */
	private SendLog mSendLog;

	public EState getState() {
		return mState;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getProgressMessage() {
		return mProgressMessage;
	}

	public String getRefId() {
		return mRefId;
	}

	/**
	 * Collects the logs and starts sending them.
	 */
	public void sendLog() {
		// A repeated call while an upload runs is ignored rather than starting a second sender.
		if (mState == EState.Progress) {
			return;
		}
		ISettingsCtrlActions settings = mControllers.settings;
		LogUtils.logGeneralInfo();
		LogUtils.logBaseNetworkInfo();
		LogUtils.logAppSettingsToSimplifiedClientLog();
		LogUtils.logSettingsToLog(settings);
		LogUtils.logAllAccounts(mControllers.accounts.getAccounts());

		Account primary = mControllers.accounts.getPrimaryAccount();
		// Without a primary account, the placeholders "default" and "domain" are passed in place
		// of the user name and domain.
		String userName = primary == null ? "default" : primary.getStr(EAccSetting.UserName);
		String domain = primary == null ? "domain" : primary.getStr(EAccSetting.Domain);
		String userAgent = LocalString.getBrandedString(settings.getStr(ESetting.HttpUserAgent));
		boolean toCustomerServer = settings.getBool(ESetting.FeatureSendLogToCustomerLogServer);
		// Simplified logging needs its feature on plus either verbose logging or the customer
		// server target. For example, feature on, verbose off and customer server off gives the
		// full log.
		boolean simplified = settings.getBool(ESetting.FeatureSimplifiedClientLog)
				&& (settings.getBool(ESetting.VerboseLogging) || toCustomerServer);

		mSendLog = new SendLog(userName, domain, userAgent, simplified, toCustomerServer);
		mSendLog.setObserver(this);
		// The customer log server parameters are set only for the simplified log.
		if (simplified) {
			mSendLog.setParams4SimplifiedLog(settings.getStr(ESetting.LogCustomerPostUrl),
					settings.getStr(ESetting.LogCustomerDomain), settings.getStr(ESetting.LogCustomerUser),
					settings.getStr(ESetting.LogCustomerPostUsername), settings.getStr(ESetting.LogCustomerPostPassword));
		}
		// Progress is set before the send starts, so a callback fired from inside
		// mSendLog.sendLog() lands after it and is not overwritten.
		setState(EState.Progress, mMessage);
		Log.closeFile();
		Log.closeSimplifiedFile();
		// A false return is shown as the generic send failure.
		if (!mSendLog.sendLog()) {
			setState(EState.Error, LocalString.getStr(R.string.msgSendingLogFailure));
		}
	}

	public void cancelSendLog() {
		// Does nothing unless a send is in progress.
		if (mSendLog != null && mState == EState.Progress) {
			mSendLog.cancel();
		}
	}

	/**
	 * The user closed the result; the next run starts at the confirmation again.
	 */
	public void finish() {
		// Unlike setState, this fires no REFRESH.
		mSendLog = null;
		mRefId = null;
		mState = EState.Confirmation;
		mMessage = LocalString.getStr(R.string.msgSendingLog);
	}

	private void setState(EState state, String message) {
		mState = state;
		mMessage = message;
		firePresenterEvent(Events.REFRESH);
	}

	@Override
	public void onSendLogArchiveCreated() {
		Log.d(TAG, "Log archive created");
	}

	@Override
	public void onSendLogArchiveCreationFailed() {
		setState(EState.Error, LocalString.getStr(R.string.msgPreparingLogFailed));
	}

	@Override
	public void onSendLogFailed() {
		// Handled as a failure without a message, which falls back to the generic failure text.
		onSendLogFailed(null);
	}

	@Override
	public void onSendLogFailed(String message) {
		setState(EState.Error, message == null || message.isEmpty()
				? LocalString.getStr(R.string.msgSendingLogFailure) : message);
	}

	@Override
	public void onSendLogCanceled() {
		setState(EState.Canceled, LocalString.getStr(R.string.msgSendingLogCancelled));
	}

	@Override
	public void onSendLogSuccess(String refCode) {
		mRefId = refCode;
		// The reference code is put into the success format string, which is then parsed as HTML
		// and flattened to plain text, so the markup does not appear in the message.
		setState(EState.Success,
				Html.fromHtml(String.format(LocalString.getStr(R.string.msgSendingLogSuccess), refCode)).toString());
	}

	@Override
	public void onDestroy() {
		// A send still in progress is cancelled when the presenter is destroyed.
		cancelSendLog();
		super.onDestroy();
	}
}
