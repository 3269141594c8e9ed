/*
 * Runs the import (migration) step. On start it registers with its presenter and the app event
 * bus, and starts a MigrationHandler when the presenter decides an import prompt is due. A
 * MigrationEvent posted on the bus then moves the app to the phone activity. On stop it
 * unregisters both, has the presenter persist the handler's current state, and only then stops the
 * handler.
 */
package com.lanvino.voip.ui.v2.provisioning.screens;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.busevents.MigrationEvent;
import com.lanvino.common.uireusable.migration.MigrationHandler;
import com.lanvino.common.util.EventBus;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.provisioning.presenters.ImportScreenPresenter;
import com.lanvino.voip.ui.v2.screens.utils.EActivityList;
import com.squareup.otto.Subscribe;

public class ImportScreen extends AbstractScreen<ImportScreenPresenter>
{
	private static final String TAG = ImportScreen.class.getSimpleName();
	private MigrationHandler mMigrationHandler;

	@Inject(R.id.fragment_progress_login_progress_bar)
	private ProgressBar mProgressBar;
	@Inject(id = R.id.fragmet_login_in_tv_waitServerResp, fore = ESetting.ColorAboutText)
	private TextView mWaitingMessage;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Both indicators start hidden, and nothing in this class sets them visible again.
		mWaitingMessage.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);

		// The handler is created once per screen instance, so every onStart and onStop cycle works
		// on the same handler.
		mMigrationHandler = new MigrationHandler(getActivity(), 0);

	}

	@Override
	public void onStart(Bundle params)
	{
		super.onStart(params);
		getPresenter().subscribe(this);
		EventBus.get().register(this);

		// The presenter decides from the handler whether the prompt is due. If not, the handler is
		// not started in this cycle, yet onStop still saves its state and calls onStop on it.
		if (getPresenter().shouldShowImportPrompt(mMigrationHandler))
		{
			mMigrationHandler.onStart();
		}
	}

	/**
	 * Presenter events are ignored; this screen reacts only to bus events.
	 */
	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent aEvent)
	{
	}

	@Override
	public void onStop(boolean finishing)
	{
		super.onStop(finishing);
		getPresenter().unsubscribe();
		EventBus.get().unregister(this);

		// save migration handler state
		getPresenter().persist("current_migration_handler_state", mMigrationHandler.getCurrentState());

		// The state is read before the handler's onStop runs, so the saved value is the state from
		// before stopping.
		mMigrationHandler.onStop();
	}

	@Override
	@NonNull
	public Class<? extends ImportScreenPresenter> getPresenterClass()
	{
		return ImportScreenPresenter.class;
	}

	@Override
	public String getTitle()
	{
		return "Fix me";
	}

	/**
	 * Delivered through the bus registration made in onStart, so it only arrives while the screen
	 * is started.
	 */
	@Subscribe
	public void onMigrationFinished(MigrationEvent aMigrationEvent)
	{
		Log.d(TAG, "onMigrationFinished()");

		// Show the phone activity
		Orion.get().showActivity(EActivityList.PHONE, true);
	}
}
