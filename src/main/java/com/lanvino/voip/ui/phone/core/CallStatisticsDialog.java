/*
 * Shows full-screen statistics for one call and keeps them current while that call is connected.
 * onStart picks the call through updateCallInfo and posts mUpdateRunnable, which runs
 * startUpdateProcess. Each pass while a call is in progress re-selects the call, fetches the SIP
 * stack's statistics text, builds one row view per line and posts itself again. The refresh button
 * changes the call's auto-refresh flag, which the phone controller keeps per call id.
 * mCallStateEnum records which of the in-call, ended or no-data layouts is showing, so each layout
 * switch is applied once.
 */
package com.lanvino.voip.ui.phone.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class CallStatisticsDialog extends Dialog implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = CallStatisticsDialog.class.getSimpleName();

    private int UPDATE_INTERVAL_STATS = 1000;  //  Update once per second
    /**
     * Delay in milliseconds between passes of startUpdateProcess; passes are only posted while a
     * call is in progress.
     */
    private int UPDATE_INTERVAL_PEAKS = 1000;  //  Update once per second

    private Context mContext;

    private ScrollView mScrollView;
    private TextView mCallStatsMessage;
    private LinearLayout mCallStatsDataList;
    private ImageButton mManualRefreshButton;
    private Button mAutoRefreshCheckboxButton;
    private ViewGroup mAutoRefreshContainer;
    private Handler mUpdateHandler;


    private CallManager mCallManager;
    /**
     * Records which layout (in call, call ended, no calls) is showing; startUpdateProcess and
     * noCallDataMessage change view visibility only when the new state differs, and onStart resets
     * it to unknown so the first pass always applies a layout.
     */
    private CallStateEnum mCallStateEnum;
    private String mCallStatsString;
    /**
     * Number of passes in one cycle for both counters below; at 1, every pass both re-selects the
     * call and, while auto-refresh is on, fetches statistics.
     */
    private int mIntervalMax = 1;
    /**
     * Pass counter for fetching statistics: a fetch happens when it equals 1, and it is set to 0
     * while auto-refresh is off, so later passes skip the fetch until doRefresh sets it back to 1.
     */
    private int mRefreshInterval = 1;
    /**
     * Pass counter for re-selecting the call through updateCallInfo; it cycles the same way but is
     * not paused by auto-refresh.
     */
    private int mCallDataRefreshInterval = 1;
    /**
     * Id of the call whose statistics are shown, or -1 when updateCallInfo found no call.
     */
    private int mCallID = -1;
    /**
     * True only when updateCallInfo found a confirmed call; it decides whether further passes are
     * scheduled.
     */
    private boolean mCallInProgress = false;
    private boolean mShowAudioMeters = false;

    private static final boolean USE_AUTO_REFRESH_CHECKBOX = false;

    private final Runnable mUpdateRunnable = new Runnable() {
        public void run() {
            startUpdateProcess();
        }
    };

    public CallStatisticsDialog(Context context) {
        super(context, R.style.AppTheme);
        mContext = context;
        initialize();
    }

    private void recolorDialog() {
        // The action bar takes the navigation bar color setting as it is, while the title and
        // refresh button take its inverse; the views are found under the dialog's content root.
        Set<ColoringData> mapping = new HashSet<ColoringData>();
        mapping.add(new ColoringData(R.id.call_statistics_action_bar, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple));
        mapping.add(new ColoringData(R.id.call_statistics_title_top, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse));
        mapping.add(new ColoringData(R.id.call_statistics_refresh, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse));

        ViewGroup view = (ViewGroup)findViewById(android.R.id.content);
        ColoringHelper.colorViews(view, mapping);
    }

    private void initialize() {

        mCallManager = SipStackManager.getInstance().getCallManager();

        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.call_statistics);

        mScrollView = (ScrollView)findViewById(R.id.call_statistics_scrollView);
        mCallStatsMessage = (TextView) findViewById(R.id.call_statistics_message);
        mCallStatsDataList = (LinearLayout) findViewById(R.id.call_statistics_data);
        mManualRefreshButton = (ImageButton) findViewById(R.id.call_statistics_refresh);

        mAutoRefreshCheckboxButton = (Button)findViewById(R.id.call_statistics_auto_refresh);
        mAutoRefreshContainer = (ViewGroup)findViewById(R.id.call_statistics_auto_refresh_container);

        mManualRefreshButton.setOnClickListener(this);
        mManualRefreshButton.setOnLongClickListener(this);

        ViewGroup layout = (ViewGroup) findViewById(android.R.id.content);
        Utils.applyFontsToAllChildViews(layout, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // A new Handler is created on each start on the thread running onStart, so posted passes
        // run on that same thread and may touch views; onStop removes it again.
        mUpdateHandler = new Handler();
        mRefreshInterval = 1;
        mCallDataRefreshInterval = 1;
        mCallStateEnum = CallStateEnum.unknown;
        mShowAudioMeters = Controllers.get().settings.getBool(ESetting.FeatureAudioMeters) && Controllers.get().settings.getBool(ESetting.ShowAudioMeters);
        mShowAudioMeters = false;
        // updateCallInfo must run before setAutoRefresh, because the auto-refresh flag is stored
        // per call id and mCallID is only set here.
        updateCallInfo();

        setAutoRefresh(true);  // always refresh
        mScrollView.setVisibility(View.VISIBLE);
        mCallStatsMessage.setText("");
        mCallStatsMessage.setVisibility(View.GONE);

        // The first pass runs after 100 ms; every later pass is posted by startUpdateProcess
        // itself.
        mUpdateHandler.postDelayed(mUpdateRunnable, 100);  // start almost immediately
        recolorDialog();
    }

    private void setAutoRefresh(boolean autoRefresh) {
        Controllers.get().phone.setAutoRefreshCallStatistics(mCallID, autoRefresh);
    }

    private boolean isAutoRefresh() {
        return Controllers.get().phone.isAutoRefreshCallStatistics(mCallID);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        // Removing the pending pass keeps any update from touching the dialog's views after it has
        // stopped.
        mUpdateHandler.removeCallbacks(mUpdateRunnable);
        mUpdateHandler = null;
        super.onStop();
    }


    @Override
    public void onClick(View v) {
        // A short tap turns auto-refresh off for this call and fetches once now; mRefreshInterval
        // then drops to 0, so later passes still re-select the call but fetch no statistics until
        // the next tap or a long press.
        if (v.getId() == R.id.call_statistics_refresh) {
            setAutoRefresh(false);
            if (!isAutoRefresh()) {
                doRefresh();
            }
        } else if(v.getId() == R.id.call_statistics_auto_refresh) {
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press turns auto-refresh back on and refreshes at once; it reports the event as
        // consumed only when the flag really became set, so a long press while auto-refresh is
        // already on stays unconsumed and Android then delivers the normal click.
        boolean consumed = false;
        if (v.getId() == R.id.call_statistics_refresh) {
            if (!isAutoRefresh()) {
                setAutoRefresh(true);
                if (isAutoRefresh()) {
                    doRefresh();
                    consumed = true;
                }
            }
        }
        return consumed;
    }


    private void doRefresh() {
        mRefreshInterval = 1; // makes it refresh SIP stack info immediately
        mCallDataRefreshInterval = 1; // makes it refresh call data immediately
        // Both counters are now 1, so this pass re-selects the call and fetches statistics
        // wherever the cycle was.
        startUpdateProcess();
    }

    private void startUpdateProcess() {
        // Re-selecting the call on each cycle picks up a call that was answered, held or hung up
        // since the last pass.
        if (mCallDataRefreshInterval == 1) {
            updateCallInfo();
        }

        if (mCallInProgress) {  // an active call is running
            // The in-call layout is applied only on the transition into this state, not on every
            // pass.
            if (mCallStateEnum != CallStateEnum.inCall) {
                mManualRefreshButton.setVisibility(View.VISIBLE);
                mScrollView.setVisibility(View.VISIBLE);
                mCallStatsMessage.setVisibility(View.GONE);
                mCallStateEnum = CallStateEnum.inCall;
            }

            if (mRefreshInterval == 1) {
                setAutoRefresh(isAutoRefresh());

                String currCallStatsString = mCallManager.getCallStatistics(mCallID);
                mCallStatsString = !currCallStatsString.isEmpty() ? currCallStatsString : mCallStatsString; // ignore empty call stats data

                // localizeCallStats may rewrite mCallStatsString, so the list is built from the
                // field after that call rather than from currCallStatsString.
                if (!TextUtils.isEmpty(mCallStatsString)) {
                    localizeCallStats(mCallStatsString);
                    updateCallStatsDataList(mCallStatsString);
                } else {
                    noCallDataMessage();
                }
            }

            // With mIntervalMax at 1 the counter stays at 1 while auto-refresh is on, so every
            // pass fetches; with a max of 3 it would run 1, 2, 3, 1 and fetch every third pass.
            if (isAutoRefresh()) {
                if (mRefreshInterval == mIntervalMax) {
                    mRefreshInterval = 1;
                } else {
                    mRefreshInterval++;
                }
            } else {
                mRefreshInterval = 0;
            }

            if (mCallDataRefreshInterval == mIntervalMax) {
                mCallDataRefreshInterval = 1;
            } else {
                mCallDataRefreshInterval++;
            }
        } else if (mCallID >= 0 ){ // the call has ended but we have a callID

            // Reached when no confirmed call was found but some call id was, such as an ended or
            // held call. An empty result keeps the earlier text. This branch posts no further
            // pass, so the ended layout keeps what this fetch returned.
            String currCallStatsString = mCallManager.getCallStatistics(mCallID);
            mCallStatsString = !currCallStatsString.isEmpty() ? currCallStatsString : mCallStatsString; // ignore empty call stats data

            if (!TextUtils.isEmpty(mCallStatsString)) {
                localizeCallStats(mCallStatsString);
                updateCallStatsDataList(mCallStatsString);
                if (mCallStateEnum != CallStateEnum.callEnded) {
                    // The refresh button is hidden because no later passes follow once the call is
                    // no longer in progress.
                    mManualRefreshButton.setVisibility(View.INVISIBLE);
                    mScrollView.setVisibility(View.VISIBLE);
                    mCallStatsMessage.setVisibility(View.GONE);
                    mCallStateEnum = CallStateEnum.callEnded;
                }
            } else {
                noCallDataMessage();
            }
        } else {
            // No call id was found at all, so only the no-data message is shown.
            noCallDataMessage();
        }

        // schedule the next update
        if (mCallInProgress) {
            mUpdateHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL_PEAKS);
        }
    }

    private void updateCallInfo() {
        // Scans a copy of the phone's call list. The first confirmed call wins and ends the scan;
        // otherwise the last disconnected call is used, then the last held one, and if neither
        // exists the phone's last call. Only a confirmed call counts as in progress, so a held
        // call is shown like an ended one. For example, [held A, disconnected B, confirmed C]
        // picks C, while [held A, disconnected B] picks B.
        mCallID = -1;
        mCallInProgress = false;
        ArrayList<CallData> mCalls = Controllers.get().phone.getCallListCopy();
        CallData callData = null;
        CallData callDataConfirmed = null;
        CallData callDataDisconnected = null;
        for (CallData cd : mCalls) {
            if (cd.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED) {
                callDataConfirmed = cd;
                break; // we're done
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
            mCallID = callData.getCallId();
        }
    }

    private void noCallDataMessage() {
        // The text is set on every call, but the layout switches only when first entering the
        // no-calls state.
        mCallStatsMessage.setText(mContext.getText(R.string.tCallStatNoCallData));
        if (mCallStateEnum != CallStateEnum.noCalls) {
            mManualRefreshButton.setVisibility(View.INVISIBLE);
            mScrollView.setVisibility(View.GONE);
            mCallStatsMessage.setVisibility(View.VISIBLE);
            mCallStateEnum = CallStateEnum.noCalls;
        }
    }

    private static String translateStatTitles(String titleStr) {
        String localizedTitle;

        // Null and empty titles both give an empty string.
        if (TextUtils.isEmpty(titleStr)) {
            return "";
        }
        // Each whitespace-separated word is capitalised and the rest lower-cased, and non-word
        // characters are dropped after each word; for example "RTP jitter (ms)" becomes the
        // resource name "tCallStatRtpJitterms". If the lookup throws, the raw title is returned
        // instead.
        String resourceString = "tCallStat";
        String[] wordArr = titleStr.split("\\s");
        for (int i=0;i<wordArr.length;i++) {
            if (wordArr[i].length() > 0) {
                resourceString += wordArr[i].substring(0,1).toUpperCase() + (wordArr[i].length() > 1 ? wordArr[i].substring(1,wordArr[i].length()).toLowerCase() : "");
            }
            resourceString = resourceString.replaceAll("[^\\w]", "");
        }
        try {
            localizedTitle = Utils.getResourceString(resourceString);
        } catch (Exception ex) {
            localizedTitle = titleStr;
        }
        return localizedTitle;
    }

    private static String translateStatValues(String valStr) {
        String translatedVal;

        // Null stays null, which marks a row without a value column; empty stays empty.
        if (valStr == null) {
            return null;
        }
        if (TextUtils.isEmpty(valStr)) {
            return "";
        }
        translatedVal = valStr;

        // Every character that is not an ASCII letter, spaces included, becomes a separator, so
        // each phrase is a single run of letters. For "12 ms avg" the phrases are "ms" and "avg",
        // looked up as tCallStatValueMs and tCallStatValueAvg and replaced only as whole words. A
        // phrase whose lookup throws is left unchanged.
        String PhraseArr[] = valStr.replaceAll("[^a-zA-Z]", "#").split("#");
        for (int i=0; i<(PhraseArr.length); i++) {
            if (PhraseArr[i].length() > 0) {
                String currPhrase = PhraseArr[i].trim();
                if (currPhrase.length() > 0) {
                    String wordArr[] = currPhrase.split("\\s+");
                    boolean doLookup = false;
                    String rscStr = "tCallStatValue";
                    for (int j=0; j<(wordArr.length); j++) {
                        if (wordArr[j].length() > 0) {
                            rscStr += wordArr[j].substring(0, 1).trim().toUpperCase() + (wordArr[j].length() > 1 ? wordArr[j].substring(1, wordArr[j].length()).toLowerCase() : "");
                            doLookup = true;
                        }
                    }
                    if (doLookup) {
                        try {
                            translatedVal = translatedVal.replaceAll("\\b" + Pattern.quote(PhraseArr[i]) + "\\b", Utils.getResourceString(rscStr));
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
        return translatedVal;
    }

    private void localizeCallStats(String statStr) {
        boolean featureLocalizeCallStats = false;

        if (!featureLocalizeCallStats) {
            return;
        }

        String locStatStr = "";

        if (statStr != null && !statStr.isEmpty()) {
            String[] row = statStr.split("\\n");
            for (int index = 0; index < row.length; index++) {
                if (!row[index].isEmpty()) {
                    int count = 0, level;
                    while (row[index].charAt(count) == ' ') {
                        count++;
                    }
                    // Every two leading spaces make one nesting level, and columns are split on
                    // runs of two or more spaces, so single spaces inside a title or value
                    // survive; "    Jitter   5 ms" is level 2 with title "Jitter" and value "5
                    // ms".
                    level = count / 2;
                    String[] col = row[index].trim().split("  +");
                    if (col != null) {
                        String title = col[0].trim();
                        String value;
                        if (col.length > 1) {
                            value = col[1];
                        } else {
                            value = null;
                        }

                        String localizedTitle = translateStatTitles(title);
                        String localizedVal = translateStatValues(value);

                        String formattedRow = "";
                        // Levels above 2 match no case and add nothing to the result.
                        switch (level) {
                            case 0:
                                formattedRow = String.format("%-18s %s\n", localizedTitle, localizedVal == null ? "" : localizedVal);
                                break;
                            case 1:
                                formattedRow = String.format("  %-16s %s\n", localizedTitle, localizedVal == null ? "" : localizedVal);
                                break;
                            case 2:
                                formattedRow = String.format("    %-14s %s\n", localizedTitle, localizedVal == null ? "" : localizedVal);
                                break;
                        }

                        locStatStr += formattedRow;
                    }
                }
            }
            // An empty result leaves mCallStatsString as it was.
            if (!locStatStr.isEmpty()) {
                mCallStatsString = locStatStr;
            }
        }
    }

    private void updateCallStatsDataList(String statsString) {
        if (TextUtils.isEmpty(statsString)) {
            Log.e(TAG, "updateCallStatsDataList: statsString is empty!");
            return;
        }

        // Old rows are removed first, so each refresh replaces the list instead of appending to
        // it.
        mCallStatsDataList.removeAllViews();

        // Each non-empty line becomes one row, split on tabs into a title and a value, and any
        // further tab columns are ignored; "Codec\tOPUS" shows both parts, while a line with no
        // tab hides the value view.
        String rows[] = statsString.split("\\n");
        for (String row:rows) {
            if (row.isEmpty()) {
                continue;
            }
            String col[] = row.split("\\t");
            String title = col[0];
            String value;
            if (col.length > 1) {
                value = col[1];
            } else {
                value = null;
            }

            View itemView = getLayoutInflater().inflate(R.layout.call_statistics_list_item, null);
            TextView titleView = (TextView)itemView.findViewById(R.id.item_title);
            TextView valueView = (TextView)itemView.findViewById(R.id.item_value);

            Utils.applyMonoFontToTextView(titleView);
            Utils.applyMonoFontToTextView(valueView);

            titleView.setText(title);

            if (value != null) {
                valueView.setVisibility(View.VISIBLE);
                valueView.setText(value);
            } else {
                valueView.setVisibility(View.GONE);
            }

            mCallStatsDataList.addView(itemView);
        }
    }
}
