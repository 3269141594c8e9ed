/*
 * Adapts the remote debug controller for the UI. Connection requests and state queries are
 * forwarded to that controller, and network availability comes from Android's ConnectivityManager.
 * Controller status changes are turned into status bar messages, or into connect and disconnect
 * notifications for UI observers. The constructor attaches as an observer of the remote debug
 * controller, and onUiCtrlShutDown detaches it. The UI controller reference is used for the status
 * bar and for localized strings.
 */
package com.lanvino.voip.uicontroller.remotedebug;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

public class RemoteDebugUICtrl
extends SpecUICtrl<IRemoteDebugUICtrlObserver, IRemoteDebugUICtrlActions, IRemoteDebugUICtrlActions.ERemoteDebugUIState>
implements IRemoteDebugUICtrlActions, IUIBaseType.RemoteDebug, IRemoteDebugCtrlObserver {	

	static final String LOG_TAG = RemoteDebugUICtrl.class.getCanonicalName();

	private IRemoteDebugCtrlActions mRemoteDebugController;
	private ConnectivityManager mConnectivityManager;
	private IController mController;
	private IUIController mUIController;

	public RemoteDebugUICtrl(UIController uiController, IController controller, Context context) {
		mController = controller;
		mUIController = uiController;
		// Obtained once from the passed context and reused by every isNetworkAvailable call.
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		mRemoteDebugController = controller.getRemoteDebugCtrl().getEvents();
		controller.getRemoteDebugCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void connect() {
		// Repeated connect calls reach start only while the controller reports itself
		// disconnected.
		if(!mRemoteDebugController.isConnected()){
			mRemoteDebugController.start();
		}		
	}

	@Override
	public boolean isConnected() {
		return mRemoteDebugController.isConnected();
	}
	
	public void disconnect() {
		mRemoteDebugController.disconnect();
	}

	@Override
	public boolean isNetworkAvailable() {
		NetworkInfo info = null;
		try
		{
      // A failure reading the active network is logged and treated like having no network: info
      // stays null, so the method returns false.
      info = mConnectivityManager.getActiveNetworkInfo();
    }
    catch ( Exception error )
    {
      Log.w( LOG_TAG, "Unable to fetch connectivity status", error );
    }
		// A network that is still connecting counts as available and returns true.
		return info != null && info.isConnectedOrConnecting(); 				 		
	}

	public EHdaConnectionStatus getCurrentConnectionStatus() {	
		return mRemoteDebugController.getCurrentConnectionStatus();
	}

	private void fireOnConnected(final String message, final EHdaConnectionStatus connectionLevel) {
		notifyObserver( new INotificationAction<IRemoteDebugUICtrlObserver>()
		{
			@Override
			public void execute( IRemoteDebugUICtrlObserver a_observer )
			{
				a_observer.onConnected( message, connectionLevel );
			}
		});
	}
	
	private void fireOnDisconnected(final String message) {
		notifyObserver( new INotificationAction<IRemoteDebugUICtrlObserver>()
		{
			@Override
			public void execute( IRemoteDebugUICtrlObserver a_observer )
			{
				a_observer.onDisconnected( message );
			}
		});
	}

	@Override
	public void onLogSettingsToLog() {
		// Settings come from the global Controllers instance rather than from mController.
		ISettingsCtrlActions settings = Controllers.get().settings;
		LogUtils.logSettingsToLog( settings );
	}
	
	@Override
	public void onStatusChanged(RemoteDebugStatusMessage remoteDebugStatusMessage, EHdaConnectionStatus status) {
		// convert between ctrl message and ui message
		StatusMessage statusUiMessage = new StatusMessage();
		// Builds one status bar message from the controller message. Title and text are copied,
		// and category and type are mapped below.
		statusUiMessage.Title = remoteDebugStatusMessage.getTitle();
		statusUiMessage.Message = remoteDebugStatusMessage.getMessage();

		// PHONE keeps its category. REMOTE_DEBUG also refreshes the remote debug status bar
		// notification with the message's getNotifBar value and is then shown as OTHER. Any other
		// category is also shown as OTHER.
		if (remoteDebugStatusMessage.getCategory() == RemoteDebugStatusMessage.ECategory.PHONE) {
			statusUiMessage.Category = StatusMessage.EStatusMsgCategory.PHONE_CATEGORY;
		} 
		else if (remoteDebugStatusMessage.getCategory() == RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG) {
			// update the status bar notification as well
			mUIController.getStatusBarUICBase().getUICtrlEvents().updateRemoteDebugNotification(remoteDebugStatusMessage.getNotifBar());
		    statusUiMessage.Category = StatusMessage.EStatusMsgCategory.OTHER_CATEGORY;
		} 
		else {
			statusUiMessage.Category = StatusMessage.EStatusMsgCategory.OTHER_CATEGORY;
		}

		// INFO messages are never posted to the status bar; they only trigger observer
		// notifications chosen by status. For example, DISCONNECTED_REMOTELY sends onDisconnected
		// with the localized tRemoteDebugDisconnected text, while DISCONNECTED, UNAUTHORIZED and
		// ERROR send it with a null message.
		if (remoteDebugStatusMessage.getType() == RemoteDebugStatusMessage.EType.INFO) {
			statusUiMessage.Type = StatusMessage.EStatusMsgType.MSG_TYPE_STATUS;

			// status must be non-null here, since switching on a null enum throws
			// NullPointerException.
			switch (status) {
			case DISCONNECTED:
			case UNAUTHORIZED:
			case ERROR:
				fireOnDisconnected(null);
				break;
			case DISCONNECTED_REMOTELY:
				fireOnDisconnected(mUIController.getContext().getString(R.string.tRemoteDebugDisconnected));
				break;
			case CONNECTED_TO_CONSOLE:
			case READY_TO_CONNECT_TO_CONSOLE:
				// Both console states are reported as connected, passing the message text along
				// with the exact status.
				fireOnConnected(statusUiMessage.Message, status);
				break;
			default:
				Log.d(LOG_TAG, "No actions defined for status: " + status);
			}	
		} else if (remoteDebugStatusMessage.getType() == RemoteDebugStatusMessage.EType.WARNING) {
			// WARNING and ERROR only post a status bar message, as urgent and error types
			// respectively. Any other type posts nothing and notifies no observer.
			statusUiMessage.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
			mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statusUiMessage);
		} else if (remoteDebugStatusMessage.getType() == RemoteDebugStatusMessage.EType.ERROR) {
			statusUiMessage.Type = StatusMessage.EStatusMsgType.MSG_TYPE_ERROR;
			mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statusUiMessage);
		}
	}

	@Override
	public void onAppExit() {
		// Forwards the controller's app exit to UI observers unchanged.
		notifyObserver( new INotificationAction<IRemoteDebugUICtrlObserver>()
		{
			@Override
			public void execute( IRemoteDebugUICtrlObserver a_observer )
			{
				a_observer.onAppExit();
			}
		});
	}

	@Override
	public IRemoteDebugUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return null;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Detaches from the observable attached in the constructor.
		mController.getRemoteDebugCtrl().getObservable().detachObserver(this);
	}

}
