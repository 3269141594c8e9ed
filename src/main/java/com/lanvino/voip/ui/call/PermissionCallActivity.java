/*
 * Gate activity that checks for microphone permission before the call screen opens. On each start
 * it forwards straight to CallActivity when RECORD_AUDIO is granted. Otherwise it shows over the
 * lock screen and requests the permission from the main thread. A refusal, in the explanation
 * dialog or the system prompt, hangs up the calls when a SIP account is active and closes this
 * activity; a grant passes the result to PhoneHolder and forwards. A phone-state observer attached
 * in onStart closes this screen when the call ends, and doOnDestroyOperation detaches it.
 */
package com.lanvino.voip.ui.call;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.view.WindowManager;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.uiframework.internal.AbstractLifecycleActivity;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.R;

import java.util.List;

public class PermissionCallActivity extends AbstractLifecycleActivity implements IPermissionCallback {

    /**
     * Closes any explanation dialog before finishing, so it is not left over the ended call.
     */
    IPhoneCtrlObserver mPhoneObserver = new PhoneObserverAdapter() {
        @Override
        public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState newPhoneState) {
            if (newPhoneState == IPhoneCtrlEvents.EPhoneState.eCallEnded) {
                PermissionHandler.dismissExplanation(PermissionCallActivity.this);
                PermissionCallActivity.this.finish();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (PermissionHandler.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
            continueToCallActivity();
        } else {
            // Window flags let the permission prompt show over the keyguard, turn the screen on
            // and keep it on.
            unlockScreen();
            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    PermissionHandler.requestPermission(PermissionCallActivity.this,
                            Manifest.permission.RECORD_AUDIO,
                            GlobalConstants.CP_PERMISSION_REQ_MIC,
                            getString(R.string.tPermissionMicrophone),
                            PermissionCallActivity.this);
                }
            });
        }
        // Attached after both branches, including the granted one that has already called finish;
        // detached in doOnDestroyOperation.
        Observables.get().phone.attachObserver(mPhoneObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    @CallSuper
    public void doOnStopOperation() {
        // The explanation dialog is closed whenever the activity stops, so it does not outlive the
        // window.
        PermissionHandler.dismissExplanation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    @CallSuper
    public void doOnDestroyOperation() {
        PermissionHandler.dismissExplanation(this);
        Observables.get().phone.detachObserver(mPhoneObserver);
    }

    @Override
    public void onExplanationDialogResult(int requestCode, boolean accepted) {
        // Declining the microphone explanation ends the calls just as a denied system prompt does;
        // acceptance leaves the request in progress.
        switch (requestCode) {
            case GlobalConstants.CP_PERMISSION_REQ_MIC:
                if (!accepted) {
                    destroyActivity();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array carries no decision, so nothing is done and the activity stays
        // open.
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case GlobalConstants.CP_PERMISSION_REQ_MIC:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // PhoneHolder is told of the result only on grant, before moving on to the
                    // call screen.
                    PhoneHolder.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
                    continueToCallActivity();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    destroyActivity();
                }
                break;
            default:
                break;
        }
    }

    private void unlockScreen() {
        Log.d("PermissionCallActivity", "unlockScreen");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void continueToCallActivity() {
        Intent callActivity = new Intent(this, CallActivity.class);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        callActivity.setFlags(flags);
        callActivity.setAction(Intent.ACTION_VIEW);
        startActivity(callActivity);
        // Finishing right after starting CallActivity keeps this gate out of the back stack.
        finish();
    }

    public void destroyActivity() {
        List<Account> activeAccounts = Controllers.get().accounts.getAccounts(IAccountsFilter.ACTIVE_SIP);
        List<CallData> activeCalls = Controllers.get().phone.getCallListCopy();

        // Calls are hung up only when an active SIP account exists and the call list is non-empty;
        // for example, two calls and one active account hang up both by id. The activity finishes
        // in every case.
        if (!activeAccounts.isEmpty() && !activeCalls.isEmpty()) {
            for (CallData call : activeCalls) {
                Controllers.get().phone.hangup(call.getCallId());
            }
        }
        finish();
    }
}
