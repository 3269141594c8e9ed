/*
 * Tracks which dialogs and menus are open so they can be put aside during an incoming VoIP call
 * and brought back once all calls have ended. Callers go through show, hide and dismiss, which
 * keep a list of descriptors (dialog, optional type, return flag) in step with the dialogs
 * themselves, and each registered dialog reports its own dismissal back through onDismiss.
 * Phone-state and settings events arrive through the observers attached in onStartCtrl, which also
 * creates both lists, so it must run before any other method. Three flags for the EULA, doze-mode
 * and phone-permission screens are only stored here for callers to set and read.
 */
package com.lanvino.common.controller.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Menu;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DialogController extends RCtrlBase<IDialogCtrlObserver,IDialogCtrlActions> implements IDialogCtrlActions,IPhoneCtrlObserver, ISettingsObserver, DialogInterface.OnDismissListener{
    private final static String TAG = DialogController.class.getSimpleName();

    /**
     * Entries are pruned by remove, onDismiss, and when an incoming VoIP call arrives while a
     * dialog is not showing.
     */
    private ArrayList<DialogDescriptor> mListOfActiveDialogs;
    private List<Menu> mListOfActiveMenus;

    private IController mController;

    private boolean mIsEulaShowing;
    private boolean mIsDozeModeShowing;
    private boolean mIsPhonePermissionShowing;

    /**
     * Both lists are created here, so any show or dismiss before this call would hit a null list.
     */
    @Override
	public void onStartCtrl(IController aController, Context aContext) {
        mController = aController;
        mController.getPhoneCtrl().getObservable().attachObserver(this);
        mController.getSettingsCtrl().getObservable().attachObserver(this);

        mListOfActiveDialogs = new ArrayList<DialogController.DialogDescriptor>();
        mListOfActiveMenus = new ArrayList<Menu>();
	}

    @Override
    public void onReadyCtrl() {
    }

	/**
	 * Clears the lists without dismissing the dialogs they held.
	 */
	@Override
    public void onDestroyCtrl() {
    	Log.d( TAG, "shutdown()" );
	    mListOfActiveDialogs.clear();
	    mListOfActiveMenus.clear();
	    mController.getPhoneCtrl().getObservable().detachObserver(this);
	    mController.getSettingsCtrl().getObservable().detachObserver(this);
    }

    @Override
    public IDialogCtrlActions getEvents() {
        return this;
    }

    /**
     * A non-null type keeps at most one entry per type: every older entry of that type is dropped,
     * and hidden if still showing. Next, compareTo guards against duplicates. For example, show(d)
     * then show(d, "x") removes nothing in the first loop, because the old type is null. compareTo
     * then falls back to dialog equality and returns 0, so the list keeps the untyped entry.
     */
    private void add(DialogDescriptor dialogDesc) {
        // remove before as it's dialog with same type
        if(dialogDesc.type != null) {
            for(Iterator<DialogDescriptor> iter = mListOfActiveDialogs.iterator(); iter.hasNext(); ) {
                DialogDescriptor d = iter.next();
                if(d.getType() != null && d.getType().equals(dialogDesc.getType())) {
                    if(d.getDialog().isShowing()) {
                        hide(d.getDialog());
                    }
                    iter.remove();
                }
            }
        }

    	// Both branches add the entry and set this class as dismiss listener; only their order
    	// differs.
    	if( mListOfActiveDialogs.size() != 0 ) {
	    	boolean included = false;
	        for(Iterator<DialogDescriptor> iter = mListOfActiveDialogs.iterator(); iter.hasNext(); ) {
                if(iter.next().compareTo(dialogDesc) == 0) {
                    included = true;
                    break;
                }
            }

        	if( !included ) {
        		// add to active dialogs when not contained in list
        		dialogDesc.getDialog().setOnDismissListener( this );
        		mListOfActiveDialogs.add(dialogDesc);
        	}
        	return;
        }

        mListOfActiveDialogs.add(dialogDesc);
		dialogDesc.getDialog().setOnDismissListener( this );
    }

    private void remove(Dialog dialog) {
        for(Iterator<DialogDescriptor> iter = mListOfActiveDialogs.iterator(); iter.hasNext(); ) {
            if(iter.next().getDialog().equals(dialog)) {
                iter.remove();
                break;
            }
        }
    }

    private void add(Menu menu) {
    	if( !mListOfActiveMenus.contains(menu) ) {
    		mListOfActiveMenus.add(menu);
    	}
    }

    private void remove(Menu menu) {
        for(Iterator<Menu> iter = mListOfActiveMenus.iterator(); iter.hasNext(); ) {
            if(iter.next().equals(menu)) {
                iter.remove();
                break;
            }
        }
    }

    public void show(Dialog dialog) {
        show(dialog, false);
    }

    public void show(Dialog dialog, String type) {
        show(dialog, type, false);
    }

    public void show(Dialog dialog, boolean dismissAfterReturning) {
        show(dialog, null, dismissAfterReturning);
    }

    /**
     * The dialog is registered and given the dismiss listener before it is shown.
     */
    public void show(Dialog dialog, String type, boolean dismissAfterReturning) {
        DialogDescriptor dialogDesc = new DialogDescriptor(dialog, type, dismissAfterReturning);
        add(dialogDesc);
        dialog.show();
    }

    /**
     * Unlike dismiss, hide leaves the entry in the list, so the dialog can be shown again once
     * calls end.
     */
    public void hide(Dialog dialog) {
        dialog.hide();
    }

    public void show(Menu menu) {
    	add( menu );
    }

    public void dismiss(Menu menu) {
    	remove( menu );
    }

    /**
     * Dialogs closed by other means still reach remove through onDismiss, which calls back into
     * this method.
     */
    public void dismiss(Dialog dialog) {
        dialog.dismiss();
        remove(dialog);
    }

    /**
     * The final clear empties whatever is left after the loop.
     */
    public void dismissAllDialogs() {
        // iterate over a copy, dismiss() removes entries from the list
        for(DialogDescriptor dDesc : new ArrayList<DialogDescriptor>(mListOfActiveDialogs)) {
            dismiss(dDesc.dialog);
        }
        mListOfActiveDialogs.clear();
    }

	/**
	 * Builds a probe descriptor and matches it with compareTo. With a non-null type, any listed
	 * dialog of that type counts, even a different Dialog. With a null type, only the same dialog
	 * counts.
	 */
	public boolean isInList( Dialog dialog, String type ) {
		boolean included = false;
		DialogDescriptor dialogDesc = new DialogDescriptor(dialog, type);
	    for(Iterator<DialogDescriptor> iter = mListOfActiveDialogs.iterator(); iter.hasNext(); ) {
	        if(iter.next().compareTo(dialogDesc) == 0) {
	            included = true;
	            break;
	        }
	    }
	    return included;
	}

    @Override
    public void setIsEulaShowing(boolean isEulaShowing) {
        mIsEulaShowing = isEulaShowing;
    }

    @Override
    public boolean isEulaShowing() {
        return mIsEulaShowing;
    }
    @Override
    public void setIsDozeModeShowing(boolean isDozeModeShowing) {
        mIsDozeModeShowing = isDozeModeShowing;
    }

    @Override
    public boolean isDozeModeShowing() {
        return mIsDozeModeShowing;
    }

    @Override
    public void setIsPhonePermissionShowing(boolean isPhonePermissionShowing) {
        mIsPhonePermissionShowing = isPhonePermissionShowing;
    }

    @Override
    public boolean isPhonePermissionShowing() {
        return mIsPhonePermissionShowing;
    }

	/**
	 * The loop must stop after one match: dismiss removes from the list being iterated, so going
	 * on would make the iterator fail.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
        // to be sure that we removed dialog. also in case when destroy will be triggered without
        // removing all dialogs from list this cleanup removed them.
        for (Iterator<DialogDescriptor> iter = mListOfActiveDialogs.iterator(); iter.hasNext(); ) {
            DialogDescriptor d = iter.next();
            if (d.getDialog().equals(dialog)) {
                dismiss(d.getDialog());
                break;
            }
        }
	}

    /**
     * Only acts when ImPresence changed and is now off. It then dismisses the first showing
     * "buddy_req_options" dialog and breaks, because dismiss modifies the list mid-iteration.
     */
    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        if(changedSettings.contains(ESetting.ImPresence)){
            if(!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)){
                for(Iterator<DialogDescriptor> iter = mListOfActiveDialogs.iterator(); iter.hasNext(); ) {
                    DialogDescriptor d = iter.next();
                    if(d.getDialog().isShowing() && TextUtils.equals(d.getType(), "buddy_req_options")){
                        dismiss(d.getDialog());
                        break;
                    }
                }
            }
        }
    }

    /**
     * On an incoming VoIP call, dialogs that are showing are hidden but stay listed, and the rest
     * are dropped. Every tracked menu is closed but stays in its list.
     */
    @Override
    public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewPhoneState) {
        if(aNewPhoneState == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall) {
            for (Iterator<DialogDescriptor> iterator = mListOfActiveDialogs.iterator(); iterator.hasNext(); ) {
                DialogDescriptor d = iterator.next();
                if (d.getDialog().isShowing()) {
                    hide(d.getDialog());
                } else {
                    iterator.remove();
                }
            }

            for( Menu m : mListOfActiveMenus )
            	m.close();
        } else if(aNewPhoneState == IPhoneCtrlEvents.EPhoneState.eCallEnded && !mController.getContext().getApplicationContext().isRestricted()){
            // if conference active then dialogs should not be returned
            IPhoneCtrlEvents phoneCtrl = mController.getPhoneCtrl().getEvents();

            // Decision order: a conference call keeps dialogs away, then no active call or a
            // disconnected active call lets them return; any other active call leaves
            // allCallsEnded false.
            boolean allCallsEnded = false;
            if(phoneCtrl.isConferenceCall()) {
                allCallsEnded = false;
            }
            else if(!phoneCtrl.hasActiveCall()) {
                allCallsEnded = true;
            }
            else if (phoneCtrl.getActiveCall().getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED ) {
                allCallsEnded = true;
            }

            if( allCallsEnded )
            {
				try {
					// Iterates a copy, because show runs add, which removes same-type entries, and
					// dismiss removes entries too.
					ArrayList<DialogDescriptor> tempList = new ArrayList<DialogController.DialogDescriptor>( mListOfActiveDialogs );
					for(DialogDescriptor d : tempList) {
						// Reshowing goes back through show, so add re-registers the dialog. A
						// typed entry is replaced by a new descriptor, and an untyped one is found
						// equal to itself and kept.
						if(d.isSupposedToReturn()) {
							if(d.getType() != null) {
								show(d.getDialog(), d.getType());
							} else {
								show(d.getDialog());
							}
						} else {
							// in case when activity will not be resumed after receiving dialog
							// removed this dialog will be never be removed from collection which will lead to uncontrollable mass of open dialogs
							if( !d.getDialog().isShowing() ) {
								// Only dialogs marked dismissAfterReturning that are no longer
								// showing are dismissed here; ones still showing stay listed.
								dismiss(d.getDialog());
							}
						}
					}
				} catch(Exception e) {
					// An exception ends the loop, leaving the remaining dialogs as they were.
					Log.e(TAG, "", e);
				}
            }
        }
    }

    /**
     * Binds a dialog to its optional type and its return flag. The list in the enclosing class
     * only tests compareTo for 0.
     */
    private class DialogDescriptor implements Comparable<DialogDescriptor> {
        private String type;
        private Dialog dialog;
        private boolean dismissAfterReturning;

        public DialogDescriptor(Dialog dialog, String type) {
            this(dialog, type, false);
        }

        public DialogDescriptor(Dialog dialog, String type, boolean dismissAfterReturning) {
            this.type = type;
            this.dialog = dialog;
            this.dismissAfterReturning = dismissAfterReturning;
        }

        public Dialog getDialog() {
            return dialog;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * True unless the dialog was shown with dismissAfterReturning set, so only those dialogs
         * are reshown after a call.
         */
        public boolean isSupposedToReturn() {
            return !dismissAfterReturning;
        }


        /**
         * When both types are set, the order is by type string alone, whatever the dialogs are.
         * Otherwise the result is 0 for equal dialogs and -1 for all others, never a positive
         * value.
         */
        @Override
        public int compareTo(DialogDescriptor another) {
            int compareTo;
            if(getType()!= null && another.getType()!= null) {
                compareTo = getType().compareTo(another.getType());
            } else {
                boolean isEqual = getDialog().equals(another.getDialog());
                compareTo = isEqual ? 0 : -1;
            }

            return compareTo;
        }
    }

    /**
     * The observer callbacks from here to the end of the class are required by the interfaces and
     * do nothing.
     */
    @Override public void OnUIEventCallback(int aEventType, Object[] aArgs) {}
    @Override public void OnDisplayMessage(String aMessage) {}
	@Override public void OnPktLossInfo(int aLossRatio) {}
    @Override public void onPoorNetworkQuality(boolean poor) {}
	@Override public void onCallQualityChanged(int qualityVal) {}
    @Override public void OnNewCommLog(ICommLog aCommLog) {}
	@Override public void OnMissedCall() {}
	@Override public void OnGoodQualityProven() {}
    @Override public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType ntkType) {}
    @Override public void OnPowerManagerActivate() {}
    @Override public void OnPowerManagerDeactivate() {}
    @Override public void OnKeyguardEnable() {}
    @Override public void OnKeyguardDisable() {}
    @Override public void onIncomingCallUiNeeded() {}
    @Override public void OnManualHandoff(boolean cellMode) {}
    @Override public void OnWiredHeadsetStateChanged(boolean aIsHeadsetPluggedIn) {}
    @Override public void OnBluetoothStateChanged(boolean aIsBluetoothHeadsetConnected) {}

    @Override public void OnCallDataUpdated(CallData aCallData) {}
    @Override public void OnNativeCallTerminated() {}
    @Override public void OnVQmonAlert(int type, int state, int value,
                    String report) {}
    @Override public void OnVQmonServerPostFinished(boolean done, Exception e) {}
    @Override public void onMicrophoneMuteChanged(){}
    @Override public void onForceCallUi(){}

    @Override public void onRecordFileDeleted() {}
}
