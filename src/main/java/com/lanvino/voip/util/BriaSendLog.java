/*
 * Runs the user-facing flow for uploading the app's log files. It shows a confirmation dialog,
 * then a cancellable progress dialog while a SendLog object archives and sends the logs, then a
 * result dialog or a status-bar message. uploadFile builds the confirmation, and its Yes handler
 * writes diagnostic info into the logs, closes the log files and starts a SendLog that reports
 * back through this class's ISendLogObserver callbacks. Those callbacks update or dismiss the
 * progress dialog and call createNotificationDialog. mAlertDialog and mLogShown are shared with
 * showLogSuccess, which re-displays a result the user has not yet acknowledged.
 */
package com.lanvino.voip.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.ISendLogObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.SendLog;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.List;

public class BriaSendLog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, DialogInterface.OnClickListener, ISendLogObserver
{
	private static final String LOG_TAG = BriaSendLog.class.getSimpleName();

	/**
	 * A new instance is created on each confirmed upload; it is null until the first confirmation,
	 * which onClick checks before cancelling.
	 */
	private SendLog mSendLog;

	/**
	 * The branded user agent is read once in the constructor and passed to every SendLog this
	 * object creates.
	 */
	private String mHttpUserAgent                 = "";
	/**
	 * Cleared both by dismissProgressDialog and by the dialog's own onDetachedFromWindow, so
	 * callbacks check it for null before use.
	 */
	private ProgressDialog mProgressDialog;
	private Activity mActivity;
	private IUIController mUiController;

	/**
	 * Always this instance; handed to SendLog so that its progress and result callbacks arrive
	 * here.
	 */
	private ISendLogObserver mSendLogObserver;
	/**
	 * Holds whichever confirmation or result dialog was created last, so showLogSuccess can bring
	 * it back.
	 */
	private AlertDialog mAlertDialog;
	/**
	 * Becomes true only when OK is pressed on a result dialog, and is reset to false each time a
	 * result dialog is shown.
	 */
	private boolean mLogShown                     = false;
	private boolean mSendSimplified               = false;
	private boolean mFeatureSimplifiedLog         = false;
	private boolean mFeatureSendToCustomerServer  = false;

	private INotificationsUiController mStatusBarController;
	private IDialogUiCtrlActions mDialogController;

	/**
	 * Requires a non-null uiController, which supplies the dialog controller and the HTTP user
	 * agent; a null one logs a warning and throws IllegalArgumentException. This constructor
	 * leaves all feature flags false, so the full log is sent.
	 */
	public BriaSendLog(Activity activity, IUIController uiController, INotificationsUiController statusBarController)
	{
		mActivity = activity;
		mUiController = uiController;
		mSendLogObserver = this;
		mStatusBarController = statusBarController;

		if (null != uiController)
		{
			mDialogController = uiController.getDialogUICBase().getUICtrlEvents();

			String httpUserAgent = uiController.getSettingsUICBase().getUICtrlEvents().getStr(ESetting.HttpUserAgent);
			mHttpUserAgent = LocalString.getBrandedString(httpUserAgent);
		}
		else
		{
			Log.w(LOG_TAG, "Throwing exception... uiController is null. mDialogUiCtrl cannot be initialized.");
			throw new IllegalArgumentException("Error: uiController is null, mDialogUiCtrl cannot be initialized!");
		}
	}

	/**
	 * Also reads the feature flags from settings. mSendSimplified needs the simplified-log feature
	 * and either the chosen button or the customer-server feature. For example, feature on, button
	 * false and customer server on gives true, while feature off gives false whatever the button
	 * was.
	 */
	public BriaSendLog(Activity activity, IUIController uiController, INotificationsUiController statusBarController, boolean sendSimplifiedLog)
	{
		this(activity, uiController, statusBarController);

		mFeatureSimplifiedLog = uiController.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureSimplifiedClientLog);
		mFeatureSendToCustomerServer = uiController.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureSendLogToCustomerLogServer);

		// This is for sending to Bria. This means that which button was used on displayLog dialog wins
		// this button is passed into BriaSendLog class upon creation
		mSendSimplified = mFeatureSimplifiedLog && (sendSimplifiedLog || mFeatureSendToCustomerServer );
	}

	/**
	 * Collects log files into zip file, uploads it.
	 * Must run in UI Thread
	 * @return true if file upload in progress.
	 */
	public boolean uploadFile()
	{
		Log.d(LOG_TAG, "uploadFile() start");

		// With logging disabled, a failure toast is shown and false is returned without any
		// dialog.
		if(! AndroidLog.isLoggingEnabled())
		{
			CustomToast.makeCustText(mActivity, R.string.msgSendingLogFailure, Toast.LENGTH_SHORT).show();
			return false;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(LocalString.getStr(R.string.tSendingLogTitle)).setMessage(LocalString.getStr(R.string.msgSendingLog)).setCancelable(false).setPositiveButton(LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Diagnostic info is written here, before the log files are closed further down.
				LogUtils.logGeneralInfo();
				LogUtils.logGoodSdkVersion();
				LogUtils.logBaseNetworkInfo();

				ISettingsCtrlActions settingsCtrl = Controllers.get().settings;
				LogUtils.logAppSettingsToSimplifiedClientLog();
				LogUtils.logSettingsToLog(settingsCtrl);
				mUiController.getProvisioningUICBase().getUICtrlEvents().logLastProvisioningResponse();

				List<Account> accounts = mUiController.getAccountsUICBase().getUICtrlEvents().getAccounts();
				LogUtils.logAllAccounts(accounts);

				String userName;
				Account primaryAccount= mUiController.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
				// Without a primary account, the placeholder strings "default" and "domain" are
				// used as user name and domain.
				if (primaryAccount == null)
					userName = "default";
				else
					userName = primaryAccount.getStr(EAccSetting.UserName);

				String domain = (primaryAccount == null ) ? "domain" : primaryAccount.getStr(EAccSetting.Domain);

				mSendLog = new SendLog(userName, domain, mHttpUserAgent, mSendSimplified, mFeatureSendToCustomerServer);

				mSendLog.setObserver(mSendLogObserver);

				// Only simplified mode takes the customer upload URL, domain, user and post
				// credentials from settings.
				if ( mSendSimplified )
				{
					String url4scl = settingsCtrl.getStr(ESetting.LogCustomerPostUrl);
					String domain4scl = settingsCtrl.getStr(ESetting.LogCustomerDomain);
					String user4scl = settingsCtrl.getStr(ESetting.LogCustomerUser);
					String postUsername = settingsCtrl.getStr(ESetting.LogCustomerPostUsername);
					String postPassword = settingsCtrl.getStr(ESetting.LogCustomerPostPassword);

					mSendLog.setParams4SimplifiedLog(url4scl, domain4scl, user4scl, postUsername, postPassword);
				}

				// The progress dialog appears before the files are closed and sending starts, so
				// its Cancel button is available for the whole send.
				showProgressDialog(mActivity);
				Log.closeFile();
				Log.closeSimplifiedFile();

				mSendLog.sendLog();
			}
		}).setNegativeButton(LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				mAlertDialog = null;
			}
		});

		mAlertDialog = builder.create();

		// With no dialog controller, the dialog is built but not displayed, and true is still
		// returned.
		if ( mDialogController != null )
			mDialogController.show(mAlertDialog);

		Log.d(LOG_TAG, "uploadFile() end");
		return true;
	}

	private void showProgressDialog(Context ctx)
	{
		// The anonymous subclass clears the field when its window detaches, so later callbacks do
		// not touch a dialog that is already gone.
		mProgressDialog = new ProgressDialog(ctx)
		{

			@Override
			public void onDetachedFromWindow()
			{
				super.onDetachedFromWindow();
				Log.d(LOG_TAG, "onDetachedFromWindow called");
				mProgressDialog = null;
			}
		};
		mProgressDialog.setMessage(LocalString.getStr(R.string.msgPreparingLogProgress));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.setOnDismissListener(this);
		// Only this Cancel button routes to onClick, which cancels the SendLog; a back-press
		// cancel reaches onCancel, which only logs.
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocalString.getStr(R.string.tCancel), this);

		if ( mDialogController != null )
			mDialogController.show(mProgressDialog);
	}

	/**
	 * Does nothing when the dialog is already null, so both failure and success paths can call it
	 * unconditionally.
	 */
	private void dismissProgressDialog()
	{
		if (mProgressDialog != null)
		{
			if (mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	public void activityPaused()
	{
	}

	public void activityStopped()
	{
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		Log.d(LOG_TAG, "onCancel called");
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		Log.d(LOG_TAG, "onDismiss called");
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Reacts only to the progress dialog's negative button and asks the current SendLog, if
		// any, to stop.
		if (dialog == mProgressDialog && which == DialogInterface.BUTTON_NEGATIVE)
		{
			if (mSendLog != null)
				mSendLog.cancel();
		}
	}

	@Override
	public void onSendLogArchiveCreated()
	{
		// Switches the progress text from preparing to sending once the archive exists, if the
		// dialog is still attached.
		if (mProgressDialog != null)
			mProgressDialog.setMessage(LocalString.getStr(R.string.msgSendingLogProgress));
	}

	@Override
	public void onSendLogArchiveCreationFailed()
	{
		dismissProgressDialog();
		createNotificationDialog(LocalString.getStr(R.string.tSendingLogFailureTitle), LocalString.getStr(R.string.msgPreparingLogFailed));
	}

	@Override
	public void onSendLogFailed()
	{
		// Passes null so that the generic localized failure text is used.
		onSendLogFailed(null);
	}

	@Override
	public void onSendLogFailed(String message)
	{
		Log.w(LOG_TAG, "Send log failed");

		dismissProgressDialog();

		// A null or empty message falls back to the localized failure string.
		String failmsg = (null != message && message.length() != 0) ? message : LocalString.getStr(R.string.msgSendingLogFailure);
		createNotificationDialog(LocalString.getStr(R.string.tSendingLogFailureTitle), failmsg);
	}

	@Override
	public void onSendLogCanceled()
	{
		Log.d(LOG_TAG, "Send log cancelled");

		createNotificationDialog(LocalString.getStr(R.string.tSendingLogTitle), LocalString.getStr(R.string.msgSendingLogCancelled));
	}

	@Override
	public void onSendLogSuccess(String refCode)
	{
		// refCode is inserted into a localized HTML format string, which is rendered and then
		// flattened to plain text for the dialog. For example, with the simplified feature on,
		// simplified not chosen and customer server off, the alternative "no simplified" message
		// is used instead.
		CharSequence msgStr = Html.fromHtml(String.format(LocalString.getStr(R.string.msgSendingLogSuccess), refCode));

		// user has chosen Send Log option with detailedLog on dialog
		// and org supports simplified log but logs to Bria, not to a customer
		if ( mFeatureSimplifiedLog && !mSendSimplified && !mFeatureSendToCustomerServer )
			msgStr =  Html.fromHtml(String.format(LocalString.getStr(R.string.msgSendingLogSuccessNoSimplified), refCode));

		dismissProgressDialog();
		createNotificationDialog(LocalString.getStr(R.string.tSendingLogSuccessTitle), msgStr.toString());
	}

	public void createNotificationDialog(String title, final String message)
	{
		// When there is no activity or it is finishing, the result goes to the status bar as an
		// urgent message instead of a dialog.
		if (mActivity != null && !mActivity.isFinishing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					mAlertDialog = null;
					mLogShown = true;
				}
			});

			// Create ability to copy log reference code on success
			if(LocalString.getStr(R.string.tSendingLogSuccessTitle).equals(title))
			{
				// Added only when the title equals the success title. It pulls the reference
				// number out of the message and copies it to the clipboard.
				builder.setNeutralButton(R.string.tMessageCopy, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
						String referenceNumber = SendLog.extractLogReferenceNumber(message);
						ClipData clip = ClipData.newPlainText("Log number", referenceNumber);
						clipboard.setPrimaryClip(clip);
						CustomToast.makeText(mActivity, "Log number copied", Toast.LENGTH_SHORT).show();
					}
				});
			}

			mAlertDialog = builder.create();
			if ( mDialogController != null )
				mDialogController.show(mAlertDialog);
			// Marks the result as unacknowledged so showLogSuccess keeps re-showing it until OK is
			// pressed.
			mLogShown = false;
		}
		else
			mStatusBarController.sendNewUrgentMsg(title, message, StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY);
	}

	public void showLogSuccess()
	{
		// Does nothing once the user has pressed OK on the last result dialog.
		if (!mLogShown)
		{
			// A dialog that is already showing is hidden and shown again through the dialog
			// controller.
			if (mAlertDialog != null && mAlertDialog.isShowing())
			{
				mAlertDialog.hide();
				if ( mDialogController != null )
					mDialogController.show(mAlertDialog);
			}

			// A dialog that exists but is not showing is shown; with no dialog, or no controller,
			// nothing happens.
			if (!(mAlertDialog == null || mAlertDialog.isShowing() == true) && null != mDialogController)
				mDialogController.show(mAlertDialog);
		}
	}

	/**
	 * Only dialogs built after this call use the new activity; dialogs already created keep the
	 * context they were built with.
	 */
	public void setActivityContext(Activity act)
	{
		mActivity = act;
	}
}
