/*
 * Screen with a status text, a connection button and a progress bar, all driven by an
 * HdaScreenPresenter. On start it subscribes and tells the presenter the screen has started; each
 * DATA_UPDATED event then re-reads one ScreenData snapshot and applies every field to the views.
 * Connection button clicks go back to the presenter, and stopping for any reason unsubscribes.
 */
package com.lanvino.voip.ui.v2.screens;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.presenters.impl.HdaScreenPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;

@Layout(R.layout.more_hda_screen_p)
public class HelpDeskScreen extends AbstractScreen<HdaScreenPresenter> {

    public static final String TAG = HelpDeskScreen.class.getSimpleName();

    @Inject(col = false, id = R.id.more_hda_screen_status_text)
    TextView mStatusText;
    @Inject(col = false, id = R.id.more_hda_screen_connection_button)
    @Clickable
    Button mConnectionButton;
    @Inject(id = R.id.more_hda_screen_progress_bar)
    ProgressBar mProgressBar;

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        // The cast assumes every event from this presenter uses HdaScreenPresenter.Events.
        HdaScreenPresenter.Events eventType = (HdaScreenPresenter.Events) event.getType();

        switch (eventType) {
            case DATA_UPDATED:
                updateUi();
                break;
            case SHOW_MESSAGE:
                // Event data is cast to String, so this event must carry the message text.
                CustomToast.makeCustText(getActivity(), (String) event.getData(), Toast.LENGTH_SHORT).show();
                break;
            default:
                // Unhandled event types are logged rather than failing, so a newly added type is
                // visible in the log.
                Log.w(TAG, "onPresenterEvent: eventType [" + eventType + "] is not handled!");
        }

    }

    private void updateUi() {
        // The snapshot is read once, so all the widgets are set from the same data.
        final HdaScreenPresenter.ScreenData screenData = getPresenter().getScreenData();

        mStatusText.setText(screenData.getStatusText());
        mStatusText.setVisibility(screenData.isStatusTextVisible() ? View.VISIBLE : View.GONE);

        mConnectionButton.setText(screenData.getConnectionButtonText());
        mConnectionButton.setEnabled(screenData.isConnectionButtonEnabled());

        final int color = screenData.getConnectionButtonColor();
        // A new background is built on each update from the presenter's color and a lightened form
        // of it, so the button's look follows the current state.
        final Drawable pressedDrawable = Coloring.get().createBackgroundDrawable(color, Coloring.get().lightenColor(color), color, true);
        mConnectionButton.setBackground(pressedDrawable);

        mProgressBar.setVisibility(screenData.isProgressBarVisible() ? View.VISIBLE : View.GONE);
    }


    @NonNull
    @Override
    public Class<? extends HdaScreenPresenter> getPresenterClass() {
        return HdaScreenPresenter.class;
    }

    @Override
    public String getTitle() {
        return getPresenter().getScreenTitle();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onStart(Bundle b) {
        super.onStart(b);
        getPresenter().subscribe(this);
        // Called after subscribe, so any event the presenter raises on start is delivered to this
        // screen.
        getPresenter().onScreenStart();
    }


    @Override
    public void onStop(boolean isFinishing) {
        super.onStop(isFinishing);
        // Unsubscribes on every stop, finishing or not; the next onStart subscribes again.
        getPresenter().unsubscribe();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Compares against the injected button's id, so other clicks only get the base handling.
        if (v.getId() == mConnectionButton.getId()) {
            getPresenter().connectionButtonClicked();
        }
    }

}
