/*
 * Keeps a set of call heads in step with the phone controller's calls and pushes each change to
 * CallHeadService. Phone state changes, call data updates, show or hide requests and orientation
 * changes all go through updateHeads. It rebuilds heads from a copy of the call list and diffs
 * them against mHeads into deleted, added and same sets. It then hands those sets to one
 * CallHeadImageLoader per head. onStartCtrl must run first because it sets the controllers and
 * mHeads, and onDestroyCtrl removes heads for the remaining calls and stops the service.
 */
package com.lanvino.common.controller.callhead;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.internal.SetUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallHeadController extends RCtrlBase<ICallHeadCtrlObserver, ICallHeadCtrlActions>
		implements ICallHeadCtrlActions, IPhoneCtrlObserver {
	
	private static final String TAG = CallHeadController.class.getSimpleName();

    private IController mController;
    private IPhoneCtrlEvents mPhoneC;
    private IVideoCtrlEvents mVideoC;
    /**
     * A Handler built with no argument binds to the looper of the thread that constructs the
     * controller; image loaders post their service updates through it.
     */
    private final Handler mHandler = new Handler();
    
    /**
     * Only decides whether heads are made visible; heads are still tracked and sent to the service
     * while this is false.
     */
    private boolean mShowHeads;
    /**
     * Starts as eIdle; updateHeads asks for visible heads only while this is eInCall.
     */
    private IPhoneCtrlEvents.EPhoneState mPhoneState;
    
    /**
     * updateHeads diffs this set by equality, so which heads count as added, deleted or kept
     * depends on CallHeadData equals and hashCode.
     */
    private Set<CallHeadData> mHeads;

    /**
     * Mirrored into the accounts controller, which disables all accounts while this is true.
     */
    private boolean mShowingPermissionScreen;

    @Override
    public void onStartCtrl(IController aController, Context aContext)
    {
        mController = aController;
        mPhoneC = aController.getPhoneCtrl().getEvents();
        mVideoC = aController.getVideoCtrl().getEvents();

        // Once attached, onPhoneStateChanged and OnCallDataUpdated both trigger updateHeads.
        mController.getPhoneCtrl().getObservable().attachObserver(this);

        mHeads = new HashSet<CallHeadData>();
        mPhoneState = IPhoneCtrlEvents.EPhoneState.eIdle;

        Log.d(TAG, "Created CallHead controller");
    }

    @Override
    public void onReadyCtrl()
    {
    	// Start the call heads service, regardless of whether or not it is actually enabled in the settings.
    	mController.getContext().startService(new Intent(mController.getContext(), CallHeadService.class));
    }

	@Override
	public void onDestroyCtrl() {
		mController.getPhoneCtrl().getObservable().detachObserver(this);
        // Drops updates that image loaders have posted but not yet run, so none reach the service
        // after teardown.
        mHandler.removeCallbacksAndMessages(null);

		// The delete set is built from the phone controller's live calls rather than from mHeads;
		// a call whose head cannot be built is skipped after printing its stack trace.
		if (mPhoneC != null &&  mPhoneC.getCallCount() > 0) {
			Set<CallHeadData> deleteAllSet = new HashSet<CallHeadData>();
			for(CallData call: mPhoneC.getCallListCopy()) {
				try {
					deleteAllSet.add(new CallHeadData(call));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (CallHeadService.get() != null) {
				// Passing null for the added and same sets makes the service treat them as empty,
				// so this update only removes views.
				CallHeadService.get().update(this, new CallHeadsUpdateInfo(null, deleteAllSet, null, false));
			}
		}
		
		if ( CallHeadService.get() != null )
			CallHeadService.get().killService();

		// Cleared last, so getNumberOfHeads reports zero after teardown.
		mHeads.clear();
	}
    
    @Override
	public int getNumberOfHeads() {
    	return mHeads.size();
	}

	@Override
    public void showCallHeads() {
    	Log.d(TAG, "showCallHeads()");
    	mShowHeads = true;
    	// updateHeads returns early when the UseCallHeads setting is off, but mShowHeads is still
    	// recorded for the next update.
    	updateHeads();
    }
    
    @Override
    public void hideCallHeads() {
    	Log.d(TAG, "hideCallHeads()");
    	mShowHeads = false;
    	updateHeads();
    }

	@Override
	public Set<CallHeadData> getHeads() {
		return mHeads;
	}

	@Override
	public CallHeadData getHeadData(int headCode) {
		CallHeadData ret = null;
		// Linear scan on hashCode alone; if two heads share a hash code, the first one the HashSet
		// iterates over is returned, and an unmatched code gives null.
		for ( CallHeadData data : mHeads ) {
			if ( data.hashCode() == headCode ) {
				ret = data;
				break;
			}
		}
		return ret;
	}

	@Override
	public int getCallHeadState(CallHeadData head) {
		// INVALID when head is null or its call is gone; local or remote hold wins over video, and
		// video counts only in the Inited or Started state.
		int ret = INVALID;
		if ( head != null ) {
			// Replace head with the most up to date one.
			CallData call = mPhoneC.getCall(head.getCallData().getCallId());
			if ( call != null ) {
				if ( mVideoC == null ) {
				} else if ( call.getOnHold() || call.getRemoteHold() ) {
					ret = ON_HOLD;
				} else {
					VideoData vData = mVideoC.getVideoData(call.getCallId());
					if (vData != null && (vData.getState() == VideoData.EVideoState.Inited || vData.getState() == VideoData.EVideoState.Started)) {
						ret = VIDEO;
					} else {
						ret = IN_CALL;
					}
				}
			}
		}
		return ret;
	}

	@Override
	public void notifyCallHeadClick(CallHeadData head) {
		// If in call & on hold, switch back to it.
		if ( mHeads.size() > 1 && head.getCallData().getOnHold() && !head.isConferenceHead() ) {
			// Only tried with more than one head, a single non-conference head, and a stored
			// CallData that reports hold.
			mPhoneC.swap();
		}
		
		// Observers hear of the click after any swap has been requested.
		fireOnHeadClicked(head);
	}

	@Override
	public void notifyOrientationChanged() {
		updateHeads();
	}

	@Override
	public void setShowingPermissionScreen(boolean showing) {
		Log.d(TAG, (showing ? "Showing" : "Not showing") + " permission screen");
		mShowingPermissionScreen = showing;
		if ( mShowingPermissionScreen ) {
			// Accounts stay disabled until setShowingPermissionScreen(false) re-enables them all.
			mController.getAccountsCtrl().getEvents().disableAllAccounts();
		} else {
			mController.getAccountsCtrl().getEvents().enableAllAccounts();
		}
	}
	
	@Override
	public boolean isShowingPermissionScreen() {
		return mShowingPermissionScreen;
	}

    @Override
    public ICallHeadCtrlActions getEvents()
    {
        return this;
    }

	/**
	 * Wraps an onHeadCreated call in an action handed to notifyObserver; fireOnHeadClicked does
	 * the same for clicks.
	 */
	private void fireOnHeadCreated(final CallHeadData head) {
		notifyObserver(new INotificationAction<ICallHeadCtrlObserver>() {
			@Override
			public void execute(final ICallHeadCtrlObserver observer) {
				observer.onHeadCreated(head);
			}
		});
	}
	
	private void fireOnHeadClicked(final CallHeadData head) {
		notifyObserver(new INotificationAction<ICallHeadCtrlObserver>() {
			@Override
			public void execute(final ICallHeadCtrlObserver observer) {
				observer.onHeadClicked(head);
			}
		});
	}
	
    private void updateHeads() {
    	Log.d(TAG, "updateHeads()");

    	// Check if call heads enabled
    	boolean settingEnabled = mController.getSettingsCtrl().getEvents().getBool(ESetting.UseCallHeads);
    	// With the setting off, mHeads is left unchanged and nothing is sent to the service.
    	if ( !settingEnabled ) return;
    	
    	// Check if incall
    	boolean hasHeads = false;
    	// hasHeads only feeds the showHeads flag; heads are still diffed in other phone states.
    	if ( mPhoneState == IPhoneCtrlEvents.EPhoneState.eInCall ) {
    		hasHeads = true;
    	}
        
        // Prepare involved sets of heads
        Set<CallHeadData> deleted = new HashSet<CallHeadData>();
        Set<CallHeadData> added = new HashSet<CallHeadData>();
        Set<CallHeadData> same = new HashSet<CallHeadData>();
        
        // Get new heads
        Set<CallHeadData> newHeads = createHeadsSetFromCallData(mPhoneC.getCallListCopy());
        
        // Filter out what should be removed, added or stay the same.
        deleted.addAll(SetUtils.difference(mHeads, newHeads));
        // Example: mHeads {A,B} and newHeads {B,C} give deleted {A}, added {C} and same {B}.
        added.addAll(SetUtils.difference(newHeads, mHeads));
        same.addAll(SetUtils.intersection(mHeads, newHeads));
        
        // Perform the changes
        mHeads.removeAll(deleted);
        mHeads.addAll(added);
        // HashSet.addAll keeps an existing equal element, so removing first is what lets the
        // stored heads be replaced by the ones built from fresh call data.
        mHeads.removeAll(same);
        mHeads.addAll(same);

        // Make sure new data is passed to the loaders
    	boolean permissionEnabled = checkCallHeadsPermission();
    	final CallHeadsUpdateInfo wrapper;
    	if ( !permissionEnabled ) {
    		// Without overlay permission only deletions are sent, with empty added and same sets
    		// and the heads hidden; mHeads is still updated.
    		wrapper = new CallHeadsUpdateInfo(new HashSet<CallHeadData>(), deleted, new HashSet<CallHeadData>(), false);
    	} else {
    		wrapper = new CallHeadsUpdateInfo(added, deleted, same, mShowHeads && hasHeads);
    	}
        
        // Observers are told of new heads whether or not the overlay permission is granted.
        for ( CallHeadData head : added ) {
        	fireOnHeadCreated(head);
        }
        
        // Pass the info to the async task to load the images
        for ( CallHeadData h : mHeads ) {
        	new CallHeadImageLoader(h, wrapper, mController, mHandler).execute();
        }
        for ( CallHeadData h : deleted ) {
        	new CallHeadImageLoader(h, wrapper, mController, mHandler).execute();
        }
    }
    
    /**
     * A null list gives an empty set; calls whose CallHeadData constructor throws are logged and
     * skipped, so there can be fewer heads than calls.
     */
    private Set<CallHeadData> createHeadsSetFromCallData(List<CallData> callDataList) {
    	Set<CallHeadData> res = null;
    	
    	if ( callDataList == null ) {
    		res = new HashSet<CallHeadData>();
    	} else {
    		res = new HashSet<CallHeadData>();
        	for ( CallData call : callDataList ) {
        		try {
        			res.add(new CallHeadData(call));
        		} catch (Exception e) {
        			Log.w(TAG, "Error while creating a CallHeadData ", e);
        		}
        	}
    	}

    	return res;
    }
    
    /**
     * <p>
     * Determines if the system allows us to display call heads over other applications.
     * </p><p>
     * In Android 6.0 user HAS to manually allow Bria to display the call heads, for
     * lower versions of Android this permission is automatically given at install time.
     * </p>
     * 
     * @return True if Bria is allowed to display the call heads
     * 
     * @see Settings#canDrawOverlays(Context)
     */
    private boolean checkCallHeadsPermission() {
    	boolean res = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		  if (!Settings.canDrawOverlays(mController.getContext())) {
		      res = false;
		  }
		}
    	return res;
    }

	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aState) {
		// Stored before updateHeads so that its eInCall check sees the new state.
		mPhoneState = aState;
		updateHeads();
	}

	@Override
	public void OnCallDataUpdated(CallData aCallData) {
		// The passed call is ignored; updateHeads re-reads the whole call list.
		updateHeads();
	}

    /**
     * This and the remaining phone observer callbacks do nothing for call heads.
     */
    @Override
    public void OnDisplayMessage(String aMessage) {}

	@Override
	public void OnPktLossInfo(int aLossRatio) {}
    
    @Override
    public void OnNewCommLog(ICommLog aCommLog) {}

    @Override
    public void OnMissedCall() {}

    @Override
    public void OnGoodQualityProven() {}

	@Override
	public void onNoAudioFix(CallData aCallData, INetworkCtrlObserver.EConnType aType) {}

	@Override
	public void OnPowerManagerActivate() {}

	@Override
	public void OnPowerManagerDeactivate() {}

	@Override
	public void OnKeyguardEnable() {}

	@Override
	public void OnKeyguardDisable() {}

	@Override
	public void onIncomingCallUiNeeded() {}

	@Override
	public void OnManualHandoff(boolean cellMode) {}

	@Override
	public void OnWiredHeadsetStateChanged(boolean aInserted) {}

	@Override
	public void OnBluetoothStateChanged(boolean aEnabled) {}

	@Override
	public void onPoorNetworkQuality(boolean aPoorConn) {}
	
	@Override
	public void onCallQualityChanged(int aQuality) {}

	@Override
	public void OnNativeCallTerminated() {
	}
	
	@Override
	public void OnVQmonAlert(int aAlertId, int aAlertDurSec, int aAlertVal, String aAlertTime) {}

	@Override
	public void OnVQmonServerPostFinished(boolean aSuccess, Exception aError) {}

	@Override
	public void onMicrophoneMuteChanged() {}

	@Override
	public void onForceCallUi() {}

	@Override
	public void onRecordFileDeleted() {}

	@Override
	public void OnUIEventCallback(int aId, Object[] aData) {}
}
