/*
 * Shows the import step after login, reusing the logging-in layout with its progress bar and
 * message hidden. A MigrationHandler runs the import. Its state is saved to UiStorage on stop and
 * fed back on start so the handler resumes where it was, and LoginActivity reads the same saved
 * value to decide whether to reopen this page. A MigrationEvent on the EventBus ends the page by
 * opening MainActivity.
 */
package com.lanvino.voip.ui.login.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uireusable.busevents.MigrationEvent;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.common.uireusable.migration.MigrationHandler;
import com.lanvino.common.util.EventBus;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.squareup.otto.Subscribe;

@Layout(R.layout.fragment_logging_in)
public class ImportFragment extends PageFragmentFeatureX {

    private static final String TAG = ImportFragment.class.getSimpleName();
    private MigrationHandler mMigrationHandler;
    //========================================================================
    // GUI
    //========================================================================

    @Inject(R.id.fragment_progress_login_progress_bar)
    private ProgressBar mProgressBar;

    @Inject(fore = ESetting.ColorAboutText, id = R.id.fragmet_login_in_tv_waitServerResp)
    private TextView mWaitingMessage;

    //========================================================================
    // Constructor
    //========================================================================

    public ImportFragment() {
        super();
        // Default constructor for system to use when restoring after 'this' is destroyed
    }

    @SuppressLint("ValidFragment")
    public ImportFragment(@NonNull Context context, @NonNull ILoginFlow loginFlow) {
        super(context, loginFlow);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance with the host activity and 0; state left by a
        // previous instance is applied in onStart.
        mMigrationHandler = new MigrationHandler(getActivity(), 0);
    }

    //========================================================================
    // Lifecycle
    //========================================================================

    @Override
    public void onStart()
    {
        super.onStart();

        // Both views come from the shared layout but this page does not use them.
        mWaitingMessage.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);

        // Registered before the handler starts, so events it posts while starting can already
        // reach this page.
        EventBus.get().register(this);

        Object restoredState = UiStorage.get().restore("current_migration_handler_state");
        if(restoredState != null) {
            int state = (Integer) restoredState;
            mMigrationHandler.setCurrentState(state);
        }
        // The handler runs while the import is not completed, or when the restored state is 4 even
        // after completion, so that step is shown again.
        if (!Controllers.get().migrate.isImportCompleted() || mMigrationHandler.getCurrentState() == 4) {
            mMigrationHandler.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.get().unregister(this);
        // Saved before the handler stops, under the key LoginActivity.goToImport checks.
        UiStorage.get().save("current_migration_handler_state", Integer.valueOf(mMigrationHandler.getCurrentState()));
        mMigrationHandler.onStop();
    }


    /**
     * Does nothing once detached; otherwise opens MainActivity and closes the login activity.
     */
    public void goToMainActivity() {
        if (getActivity() != null) {
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
            getActivity().finish();
        }
    }

    //========================================================================
    // BUS EVENTS
    //========================================================================

    @Subscribe
    public void onMigrationFinished(MigrationEvent migrationEvent) {
        Log.d(TAG, "onMigrationFinished()");
        goToMainActivity();
    }


}
