/*
 * Collects statistics text for one call from the SIP stack, splits it into title/value rows and
 * notifies subscribers when the row list or the refresh mode changes. Each update runs through one
 * Runnable posted on a Handler. The update picks which call to report on, fetches and parses that
 * call's statistics, fires CALL_STATS_REFRESH, and posts itself again after the interval only
 * while auto refresh is on and a confirmed call exists. refresh() and autoRefresh() set the mode,
 * fire AUTO_REFRESH_CHANGED and replace any pending post, while stop() only removes pending posts.
 */
package com.lanvino.voip.ui.v2.callstats;

import android.os.Handler;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CallStatsPresenter extends AbstractPresenter {
    private static final String TAG = CallStatsPresenter.class.getSimpleName();

    /**
     * Reset to -1 at the start of every update and left there when updateCallInfo finds no call.
     */
    private int mCallId;
    private boolean mCallInProgress;
    private boolean mAutoRefresh;
    private String mCallStatsStr;
    private List<CallStatsItem> mCallStatsItems = new ArrayList<>();

    /**
     * Delay in milliseconds before the next auto-refresh update.
     */
    private int mAutoRefreshInterval = 1000;
    /**
     * Created without a Looper argument, so it is bound to the Looper of the thread that builds
     * the presenter, and every update runs on that thread.
     */
    private Handler mHandler = new Handler();

    public List<CallStatsItem> getItems() {
        return mCallStatsItems;
    }

    public boolean getAutoRefresh() {
        return mAutoRefresh;
    }

    public enum Events implements IPresenterEventTypeEnum {
        CALL_STATS_REFRESH, AUTO_REFRESH_CHANGED;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    public void start() {
        autoRefresh();
    }

    public void refresh() {
        // With the flag cleared, the update posted below runs once and does not schedule another.
        mAutoRefresh = false;
        firePresenterEvent(Events.AUTO_REFRESH_CHANGED);
        // Removing before posting leaves at most one queued run, so repeated menu taps cannot
        // start parallel update chains.
        mHandler.removeCallbacks(mUpdateStatsRunnable);
        mHandler.post(mUpdateStatsRunnable);
    }

    public void autoRefresh() {
        mAutoRefresh = true;
        firePresenterEvent(Events.AUTO_REFRESH_CHANGED);
        mHandler.removeCallbacks(mUpdateStatsRunnable);
        mHandler.post(mUpdateStatsRunnable);
    }

    public void stop() {
        mHandler.removeCallbacks(mUpdateStatsRunnable);
    }

    private final Runnable mUpdateStatsRunnable = new Runnable() {
        @Override
        public void run() {
            updateStats();
        }
    };

    private void updateStats() {
        updateCallInfo();

        // Cleared on every pass, so the list ends up empty when no call is found.
        mCallStatsItems.clear();

        // Statistics are requested only when updateCallInfo picked some call.
        if (mCallInProgress || mCallId >= 0) {
            String currCallStatsString = SipStackManager.getInstance().getCallManager().getCallStatistics(mCallId);
            // An empty reply keeps the previously fetched text, so the last statistics stay
            // visible when the stack stops reporting them for the chosen call.
            mCallStatsStr = !currCallStatsString.isEmpty() ? currCallStatsString : mCallStatsStr;
            parseCallStatsItems(mCallStatsStr);
        }

        firePresenterEvent(Events.CALL_STATS_REFRESH);

        if (mAutoRefresh && mCallInProgress) {
            mHandler.postDelayed(mUpdateStatsRunnable, mAutoRefreshInterval);
        }
    }

    private void parseCallStatsItems(String statsString) {
        if (TextUtils.isEmpty(statsString)) {
            Log.e(TAG, "updateCallStatsDataList - statsString is empty");
        } else {
            // Rows are split on newlines and columns on tabs. For example, "Codec\tPCMU\nRTP"
            // gives (Codec, PCMU) and (RTP, null), and any columns after the second are dropped.
            String[] rows = statsString.split("\\n");
            for (String row : rows) {
                if (!row.isEmpty()) {
                    CallStatsItem item = new CallStatsItem();
                    String[] col = row.split("\\t");

                    item.title = col[0];
                    item.value = col.length > 1 ? col[1] : null;

                    mCallStatsItems.add(item);
                }
            }
        }
    }

    /**
     * The first confirmed call wins, and the loop stops there. Otherwise the last disconnected
     * call in the list is used, then the last on-hold call, then getLastCall(). Only a confirmed
     * call sets mCallInProgress, so auto refresh stops repeating for held or ended calls.
     */
    private void updateCallInfo() {
        mCallId = -1;
        mCallInProgress = false;
        ArrayList<CallData> mCalls = Controllers.get().phone.getCallListCopy();

        CallData callData = null;
        CallData callDataConfirmed = null;
        CallData callDataDisconnected = null;

        for (CallData cd : mCalls) {
            if (cd.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED) {
                callDataConfirmed = cd;
                break;
            } else if (cd.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
                callDataDisconnected = cd;
            } else if (cd.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD) {
                callData = cd;
            }
        }

        if (callDataConfirmed != null) {
            callData = callDataConfirmed;
            mCallInProgress = true;
        } else if (callDataDisconnected != null) {
            callData = callDataDisconnected;
        } else if (callData == null) {
            callData = Controllers.get().phone.getLastCall();
        }

        if (callData != null) {
            mCallId = callData.getCallId();
        }
    }

    /**
     * Row holder whose value is null when its source row had no tab.
     */
    public static class CallStatsItem {
        public String title;
        public String value;
    }
}
