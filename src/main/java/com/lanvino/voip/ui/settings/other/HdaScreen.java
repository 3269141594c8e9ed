/*
 * Shows a remote-debug connection screen with one connect/disconnect button, a progress bar and a
 * status line, all driven by the remote-debug UI controller. A local State mirrors the controller:
 * readCurrentState maps the controller's status on each start, the inner observer updates it when
 * the controller reports connect or disconnect, and a click moves DISCONNECTED to
 * TRYING_TO_CONNECT. Every state change goes through setState, which restyles the button's text,
 * enabled flag, progress bar and background color. The observer is attached in onStart and
 * detached in onStop only while the FeatureRemoteDebug setting is on, and the state and status
 * text are kept across screen recreation through the screen state storage.
 */
package com.lanvino.voip.ui.settings.other;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlActions;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

public class HdaScreen extends BaseScreen implements View.OnClickListener {

    public final static String			LOG_TAG				        = HdaScreen.class.getSimpleName();
    /**
     * Keys under which onSaveScreenState stores mState and the status text; onRestoreScreenState
     * reads them back with casts to State and String.
     */
    public static final String          STATE_STORAGE_KEY           = "state";
    public static final String          STATUS_TEXT_STORAGE_KEY     = "statusText";


    /**
     * Screen-local view of the connection; TRYING_TO_CONNECT disables the button, so no second
     * connect can be issued until the controller reports back or the status is re-read.
     */
    private enum State {
        CONNECTED,
        DISCONNECTED,
        TRYING_TO_CONNECT;
    }

    @Inject(id = R.id.screen_toolbar)       private Toolbar         mToolbar;

    /**
     * Created once in the constructor so the same instance is attached in onStart and detached in
     * onStop.
     */
    private IRemoteDebugUICtrlObserver      mRemoteDebugUiControllerObserver;
    /**
     * Used for the network check, connect, disconnect and reading the current connection status.
     */
    private IRemoteDebugUICtrlActions       mRemoteDebugUiController;

    private Button                          mConnectionButton;
    private ProgressBar                     mProgressBar;
    private TextView                        mStatusText;
    private State                           mState;

    public HdaScreen(MainActivity mainActivity) {
        super(mainActivity);

        ((TextView) mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tRemoteDebug);

        mStatusText = (TextView) getScreenLayout().findViewById(R.id.more_hda_screen_status_text);
        mConnectionButton = (Button) getScreenLayout().findViewById(R.id.more_hda_screen_connection_button);
        mProgressBar = (ProgressBar) getScreenLayout().findViewById(R.id.more_hda_screen_progress_bar);

        mConnectionButton.setOnClickListener(this);

        mRemoteDebugUiController = mainActivity.getUIController().getRemoteDebugUICBase().getUICtrlEvents();

        mRemoteDebugUiControllerObserver = new HdaScreen.RemoteDebugUiControllerObserver();

        // Starts blank and DISCONNECTED; onStart's readCurrentState then replaces this with the
        // controller's real status.
        mStatusText.setText("");
        setState(State.DISCONNECTED);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ISettingsUiCtrlActions settingsUiController = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        boolean featureRemoteDebugEnabled = settingsUiController.getBool(ESetting.FeatureRemoteDebug);
        // The observer is attached only when the feature setting is on; onStop reads the same
        // setting to decide whether to detach.
        if(featureRemoteDebugEnabled) {
            getMainActivity().getUIController().getRemoteDebugUICBase().getObservable().attachObserver(mRemoteDebugUiControllerObserver);
        }

        // Runs whether or not the observer was attached, so the screen reflects the controller's
        // status on every start even without live updates.
        readCurrentState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        ISettingsUiCtrlActions settingsUiController = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        boolean featureRemoteDebugEnabled = settingsUiController.getBool(ESetting.FeatureRemoteDebug);
        if(featureRemoteDebugEnabled) {
            getMainActivity().getUIController().getRemoteDebugUICBase().getObservable().detachObserver(mRemoteDebugUiControllerObserver);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.more_hda_screen;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.HdaScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState outState) {
        outState.setData(STATE_STORAGE_KEY, mState);
        // The text is saved as a String so a reference number or remote message shown earlier
        // survives recreation.
        outState.setData(STATUS_TEXT_STORAGE_KEY, mStatusText.getText().toString());
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState outState) {
        // A null state means nothing was saved, so the constructor defaults stay.
        if (outState != null)
        {
            State hdaState = (State) outState.getData(STATE_STORAGE_KEY);
            String statusTextString = (String) outState.getData(STATUS_TEXT_STORAGE_KEY);

            setState(hdaState);
            mStatusText.setText(statusTextString);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == mConnectionButton.getId()) {
            // Without a network only a toast is shown and the state stays unchanged.
            if (!mRemoteDebugUiController.isNetworkAvailable()) {
                CustomToast.makeCustText(getMainActivity(), R.string.tNoInternetConnection, Toast.LENGTH_SHORT).show();
            } else {
                // TRYING_TO_CONNECT has no case, so a click while connecting does nothing. A
                // disconnect leaves the state CONNECTED until the observer's onDisconnected
                // arrives.
                switch (mState) {
                    case CONNECTED:
                        mRemoteDebugUiController.disconnect();
                        break;
                    case DISCONNECTED:
                        mRemoteDebugUiController.connect();
                        // The status line is hidden while connecting so an old message is not
                        // shown next to the spinner.
                        mProgressBar.setVisibility(View.VISIBLE);
                        mStatusText.setVisibility(View.GONE);
                        setState(State.TRYING_TO_CONNECT);
                        break;
                }
            }
        }
    }

    /**
     * Maps the controller's EHdaConnectionStatus to the three local states. Both connected
     * statuses become CONNECTED, both disconnected statuses and any unlisted status become
     * DISCONNECTED, and CONNECTING becomes TRYING_TO_CONNECT.
     */
    private void readCurrentState() {
        EHdaConnectionStatus currentConnectionStatus = mRemoteDebugUiController.getCurrentConnectionStatus();
        switch (currentConnectionStatus)
        {
            case CONNECTED_TO_CONSOLE:
                setState(State.CONNECTED);
                break;
            // Also shown as CONNECTED; the status line shows the formatted reference-number string
            // only when the last reference id is non-empty, otherwise the existing text and
            // visibility stay.
            case READY_TO_CONNECT_TO_CONSOLE:
                setState(State.CONNECTED);
                String id = Controllers.get().remoteDebug.getLastReferenceId();
                if(!TextUtils.isEmpty(id))
                {
                    mStatusText.setText(String.format(getMainActivity().getString(R.string.tRemoteDebugReferenceNumber), id));
                    mStatusText.setVisibility(View.VISIBLE);
                }
                break;
            case DISCONNECTED:
                mStatusText.setText("");
                setState(State.DISCONNECTED);
                break;
            // The status text is left as it was, so it keeps whatever was shown before.
            case CONNECTING:
                setState(State.TRYING_TO_CONNECT);
                break;
            // A remote disconnect keeps a visible message, unlike the plain DISCONNECTED case,
            // which blanks the text.
            case DISCONNECTED_REMOTELY:
                mStatusText.setText(R.string.tRemoteDebugDisconnected);
                mStatusText.setVisibility(View.VISIBLE);
                setState(State.DISCONNECTED);
                break;
            default:
                mStatusText.setText("");
                setState(State.DISCONNECTED);
                break;
        }
    }

    /**
     * The only place mState changes, so the button always matches the stored state.
     */
    private void setState(State state) {
        mState = state;
        setupConnectionButton(mState);
    }

    private void setupConnectionButton(State newState) {
        switch(newState)
        {
            case CONNECTED:
                mConnectionButton.setText(R.string.tDisconnect);
                mConnectionButton.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
                break;
            case DISCONNECTED:
                mConnectionButton.setText(R.string.tConnect);
                mConnectionButton.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
                break;
            // The button text is left unchanged, so after a click on Connect it still reads
            // Connect, but disabled, next to the visible spinner.
            case TRYING_TO_CONNECT:
                mConnectionButton.setEnabled(false);
                mProgressBar.setVisibility(View.VISIBLE);
                break;
        }

        // The background is rebuilt on every state change, so the color always follows the new
        // state.
        Drawable appropriateDrawable = makeAppropriateDrawable(newState);
        setButtonDrawableBackground(appropriateDrawable);
    }

    /**
     * Picks a color per state and builds a background whose pressed color is a lightened version
     * of it; the disabled color equals the normal one, so the gray TRYING_TO_CONNECT button keeps
     * its gray while disabled. The default branch is reached by no current State value; it logs
     * and uses color 0.
     */
    private Drawable makeAppropriateDrawable(State state) {
        int color;
        Coloring coloring = Coloring.get();
        switch (state) {
            case CONNECTED:
                color = getMainActivity().getResources().getColor(R.color.hda_button_connected_state);
                break;
            case DISCONNECTED:
                color = getMainActivity().getResources().getColor(R.color.hda_button_disconnected_state);
                break;
            case TRYING_TO_CONNECT:
                color = getMainActivity().getResources().getColor(R.color.gray_light);
                break;
            default:
                color = 0;
                Log.wtf(LOG_TAG, "Shouldn't have gone in here. Investigate. State: " + state);
                break;
        }

        int normalColor = color;
        int pressedColor = coloring.lightenColor(normalColor);
        int disabledColor = normalColor;

        return coloring.createBackgroundDrawable(normalColor, pressedColor, disabledColor, true);
    }

    private void setButtonDrawableBackground(Drawable buttonDrawable)
    {
        // Before API 16 (JELLY_BEAN) View.setBackground does not exist, so the older
        // setBackgroundDrawable is used there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mConnectionButton.setBackgroundDrawable(buttonDrawable);
        } else {
            mConnectionButton.setBackground(buttonDrawable);
        }
    }

    /**
     * Receives the controller's connection events while attached and shows the controller's
     * message as the status text.
     */
    private class RemoteDebugUiControllerObserver implements IRemoteDebugUICtrlObserver {

        @Override
        public void onConnected(String message, EHdaConnectionStatus connectionLevel) {
            // The connectionLevel argument is not used; any onConnected call shows CONNECTED and
            // hides the spinner.
            mStatusText.setText(message);
            setState(State.CONNECTED);

            mStatusText.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onDisconnected(String message) {
            // Sets DISCONNECTED, which re-enables the button as Connect, and shows the message in
            // place of the spinner.
            mStatusText.setText(message);
            setState(State.DISCONNECTED);

            mStatusText.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAppExit() {
            //No additional handling required here.
        }
    }
}
