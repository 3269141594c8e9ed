/*
 * Drives the remote-debug screen. A single ScreenData instance holds the status text, button
 * label, colour, enabled state and progress visibility. updateData rewrites it from the
 * remote-debug controller's current connection status and then fires DATA_UPDATED so the view can
 * read it again. The presenter listens for status changes only while FeatureRemoteDebug is on,
 * attaching in onCreate and detaching in onDestroy. The connection button checks for a network and
 * then toggles the connection, and each INFO status message triggers another refresh.
 */
package com.lanvino.common.uiframework.presenters.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.lanvino.common.R;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

public class HdaScreenPresenter extends AbstractPresenter implements IRemoteDebugCtrlObserver
{
    private static final String TAG = HdaScreenPresenter.class.getSimpleName();

    /**
     * Created once in the constructor and changed in place, so getScreenData never returns null
     * and callers see later updates through the same reference.
     */
    private ScreenData mScreenData;
    /**
     * Latest message from onStatusChanged, shown as status text while connected or ready to
     * connect; it is null until the first callback.
     */
    private RemoteDebugStatusMessage mLastRemoteDebugStatusMessage;

    public HdaScreenPresenter()
    {
        mScreenData = new ScreenData();
    }

    public enum Events implements IPresenterEventTypeEnum
    {
        DATA_UPDATED,
        SHOW_MESSAGE;

        @Override
        public IPresenterEventTypeEnum getType()
        {
            return this;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The same setting is checked again on detach, so attach and detach stay paired only if
        // the setting does not change between onCreate and onDestroy.
        if (mControllers.settings.getBool(ESetting.FeatureRemoteDebug))
            Observables.get().remoteDebug.attachObserver(this);
    }

    public void onScreenStart()
    {
        updateData();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mControllers.settings.getBool(ESetting.FeatureRemoteDebug))
            Observables.get().remoteDebug.detachObserver(this);
    }

    public void connectionButtonClicked()
    {
        // Without a connected or connecting network, only a message is shown and the connection is
        // left unchanged.
        if (!isNetworkAvailable())
            firePresenterEvent(Events.SHOW_MESSAGE, getContext().getString(R.string.tNoInternetConnection));
        else
        {
            // If connected, this disconnects; for any other status, it starts a new connection.
            if (mControllers.remoteDebug.isConnected())
                mControllers.remoteDebug.disconnect();
            else
                mControllers.remoteDebug.start();
            // Refreshes at once, showing whatever status the controller reports right after the
            // call; later changes arrive through onStatusChanged.
            updateData();
        }
    }

    public String getScreenTitle()
    {
        return getString(R.string.tRemoteDebug);
    }

    @NonNull
    public ScreenData getScreenData()
    {
        return mScreenData;
    }

    private boolean isNetworkAvailable()
    {
        NetworkInfo activeNetwork = null;
        // Any exception while querying connectivity is logged and treated as no network.
        try
        {
            ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetwork = manager.getActiveNetworkInfo();
        }
        catch (Exception e)
        {
            Log.w(TAG, "Unable to fetch connectivity status", e);
        }
        // A network that is still connecting counts as available.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    @Override
    public void onLogSettingsToLog()
    {

    }

    @Override
    public void onStatusChanged(RemoteDebugStatusMessage remoteDebugStatusMessage, EHdaConnectionStatus status)
    {
        // The message must be non-null, since its type is read right after.
        mLastRemoteDebugStatusMessage = remoteDebugStatusMessage;
        updateStatusMessage(mLastRemoteDebugStatusMessage);
        // Messages of other types are stored but do not refresh the screen data by themselves.
        if (mLastRemoteDebugStatusMessage.getType() == RemoteDebugStatusMessage.EType.INFO)
            updateData();
    }

    private void updateStatusMessage(RemoteDebugStatusMessage remoteDebugStatusMessage)
    {
    }

    private void updateData()
    {
        // Each handled case sets all six ScreenData fields, so no value from the previous status
        // carries over.
        final EHdaConnectionStatus status = mControllers.remoteDebug.getCurrentConnectionStatus();
        switch (status)
        {
            // These states show a visible but empty status text and an enabled Connect button.
            case DISCONNECTED:
            case UNAUTHORIZED:
            case ERROR:
                mScreenData.setStatusText("");
                mScreenData.setStatusTextVisible(true);
                mScreenData.setConnectionButtonText(getString(R.string.tConnect));
                mScreenData.setConnectionButtonEnabled(true);
                mScreenData.setConnectionButtonColor(getContext().getResources().getColor(R.color.hda_button_disconnected_state));
                mScreenData.setProgressBarVisible(false);
                break;
            // Same as DISCONNECTED, except that the status text explains the remote disconnect.
            case DISCONNECTED_REMOTELY:
                mScreenData.setStatusText(getString(R.string.tRemoteDebugDisconnected));
                mScreenData.setStatusTextVisible(true);
                mScreenData.setConnectionButtonText(getString(R.string.tConnect));
                mScreenData.setConnectionButtonEnabled(true);
                mScreenData.setConnectionButtonColor(getContext().getResources().getColor(R.color.hda_button_disconnected_state));
                mScreenData.setProgressBarVisible(false);
                break;
            case CONNECTED_TO_CONSOLE:
            case READY_TO_CONNECT_TO_CONSOLE:
                // Falls back to an empty string before the first status callback.
                mScreenData.setStatusText(mLastRemoteDebugStatusMessage != null ? mLastRemoteDebugStatusMessage.getMessage() : "");
                mScreenData.setStatusTextVisible(true);
                mScreenData.setConnectionButtonText(getString(R.string.tDisconnect));
                mScreenData.setConnectionButtonEnabled(true);
                mScreenData.setConnectionButtonColor(getContext().getResources().getColor(R.color.hda_button_connected_state));
                mScreenData.setProgressBarVisible(false);
                break;
            // While connecting, the Connect button is disabled and greyed out, the status text is
            // hidden and the progress bar is shown.
            case CONNECTING:
                mScreenData.setStatusText("");
                mScreenData.setStatusTextVisible(false);
                mScreenData.setConnectionButtonText(getString(R.string.tConnect));
                mScreenData.setConnectionButtonEnabled(false);
                mScreenData.setConnectionButtonColor(getContext().getResources().getColor(R.color.gray_light));
                mScreenData.setProgressBarVisible(true);
                break;
            // Unlisted statuses leave ScreenData as it was, yet DATA_UPDATED still fires below.
            default:
                Log.d(TAG, "No actions defined for status: " + status);
                break;
        }
        firePresenterEvent(Events.DATA_UPDATED);
    }

    @Override
    public void onAppExit()
    {
    }

    /**
     * Plain mutable holder of view state; its fields keep Java defaults (null text, false flags,
     * colour 0) until the first updateData.
     */
    public static class ScreenData
    {
        private String mStatusText;
        private boolean mStatusTextVisible;
        private String mConnectionButtonText;
        private boolean mConnectionButtonEnabled;
        /**
         * Holds a resolved colour value from resources, not a resource id.
         */
        private int mConnectionButtonColor;
        private boolean mProgressBarVisible;

        public String getStatusText()
        {
            return mStatusText;
        }

        public void setStatusText(String statusText)
        {
            mStatusText = statusText;
        }

        public boolean isStatusTextVisible()
        {
            return mStatusTextVisible;
        }

        public void setStatusTextVisible(boolean statusTextVisible)
        {
            mStatusTextVisible = statusTextVisible;
        }

        public String getConnectionButtonText()
        {
            return mConnectionButtonText;
        }

        public void setConnectionButtonText(String connectionButtonText)
        {
            mConnectionButtonText = connectionButtonText;
        }

        public boolean isConnectionButtonEnabled()
        {
            return mConnectionButtonEnabled;
        }

        public void setConnectionButtonEnabled(boolean connectionButtonEnabled)
        {
            mConnectionButtonEnabled = connectionButtonEnabled;
        }

        public int getConnectionButtonColor()
        {
            return mConnectionButtonColor;
        }

        public void setConnectionButtonColor(int connectionButtonColor)
        {
            mConnectionButtonColor = connectionButtonColor;
        }

        public boolean isProgressBarVisible()
        {
            return mProgressBarVisible;
        }

        public void setProgressBarVisible(boolean progressBarVisible)
        {
            mProgressBarVisible = progressBarVisible;
        }
    }
}
