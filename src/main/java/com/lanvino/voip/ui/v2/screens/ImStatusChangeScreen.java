/*
 * Screen where the user picks a presence status from a list and edits a custom note; both go to
 * the presenter in one publish when the screen is destroyed. onStart builds the status list from
 * the presenter's data provider, marks the active status and seeds the note from the current
 * presence, and presenter events update both later. List taps only report the index to the
 * presenter, while a watcher on the note field toggles the delete button and caps the note length.
 * The presenter subscription is dropped in onStop only when the screen is finishing.
 */
package com.lanvino.voip.ui.v2.screens;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.adapters.PresenceStatusAdapter;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.v2.presenters.ImStatusChangePresenter;

@Layout(R.layout.im_personal_status)
@StayUnderKeyboard
public class ImStatusChangeScreen
		extends AbstractScreen<ImStatusChangePresenter>
		implements View.OnKeyListener
{
	@Inject(id = R.id.im_personal_status_recycler_view)
	private RecyclerView mRecyclerList;
	/**
	 * Created in onStart together with the adapter; onDestroy reads the adapter's active status,
	 * so onStart must have run first.
	 */
	private ScrollLinearLayoutManager mLayoutManager;
	private PresenceStatusAdapter mAdapter;
	@Inject(col = false, id = R.id.im_personal_status_flCustNoteContainer)
	private FrameLayout mCustomNoteContainer;
	@Inject(id = R.id.im_personal_status_tvPresenceNote)
	private TextView presenceStatusCaption;
	@Inject(col = false, id = R.id.im_personal_status_etStatusMessage)
	private EditText mPresenceStatusText;
	@Inject(id = R.id.im_personal_status_ivDelCustNote)
	private ImageView mDeleteCustomNoteBtn;
	/**
	 * The text watcher cuts longer notes back to this many characters.
	 */
	private final int MAX_CUSTOM_NOTE_SIZE = 64;


	
//**********************************************************************************************************************
// LIFECYCLE CALLBACKS
//**********************************************************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Hides the top action bar and the older status list view; onStart makes the recycler list
		// visible.
		getLayout().findViewById(R.id.im_personal_status_topActionBar).setVisibility(View.GONE);
		getLayout().findViewById(R.id.im_personal_status_lvStatusList).setVisibility(View.GONE);


	}
	
	@Override
	public void onStart(Bundle savedInstanceState)
	{
		super.onStart(savedInstanceState);
		getPresenter().subscribe(this);
		
		mDeleteCustomNoteBtn.setOnClickListener(this);
		mPresenceStatusText.setOnKeyListener(this);
		// Added before the note is seeded below, so that setText already runs the watcher and sets
		// the delete button's visibility.
		mPresenceStatusText.addTextChangedListener(mCustomNoteTextWatcher);

		// The list accepts clicks only when the presenter enables changing status.
		boolean changeStatusFeature = getPresenter().isChangeStatusFeature();
		mRecyclerList.setClickable(changeStatusFeature);
		if(changeStatusFeature)
			mRecyclerList.setOnClickListener(this);

		mAdapter = new PresenceStatusAdapter(mRecyclerList);
		mAdapter.setDataProvider(getPresenter().getDataProvider());
		mAdapter.setOnItemClickListener(new OnItemClickListener());
		mAdapter.setActiveStatus(getPresenter().getActivePresence().getStatus());

		mLayoutManager = new ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		mRecyclerList.setAdapter(mAdapter);
		mRecyclerList.setLayoutManager(mLayoutManager);
		mRecyclerList.setVisibility(View.VISIBLE);
		
		Utils.applyFontsToAllChildViews(getLayout(), true);
		
		Presence presence = getPresenter().getPresence();
		mPresenceStatusText.setText(presence.getRealPresenceNote());
		
		// Drops focus after seeding so the field does not start in edit mode.
		mPresenceStatusText.clearFocus();
		
		// The caption and the note container are shown or hidden together.
		int vis = getPresenter().shouldHideCustomNote()? View.GONE: View.VISIBLE;
		presenceStatusCaption.setVisibility(vis);
		mCustomNoteContainer.setVisibility(vis);
		
	}

	@Override
	public void onStop(boolean finish)
	{
		// Unsubscribes only when finishing, so a stopped screen that is kept still receives
		// presenter events.
		if(finish)
			getPresenter().unsubscribe();

		super.onStop(finish);
	}

	@Override
	public void onDestroy(boolean finish)
	{

        // Publishes the highlighted status and the note text as they stand, on every destroy
        // whatever the finish flag.
        getPresenter().publishPresence(mAdapter.getActiveStatus(), mPresenceStatusText.getText().toString());
		super.onDestroy(finish);
	}

	
//**********************************************************************************************************************
// ABSTRACTSCREEN
//**********************************************************************************************************************
	@Override 
	public void onPresenterEvent(@NonNull IPresenterEvent event) 
	{
		ImStatusChangePresenter.Events eventType = (ImStatusChangePresenter.Events) event.getType();

		switch(eventType) 
		{
			// A full presence update replaces both the highlighted status and the note text.
			case PRESENCE_UPDATED:
				Presence presence = (Presence)event.getData();
				mAdapter.setActiveStatus(presence.getStatus());
				mPresenceStatusText.setText(presence.getRealPresenceNote());
				
				mPresenceStatusText.clearFocus();
				break;
			case PRESENCE_CHANGED:
				// A status-only change moves the highlight and, when the presenter asks for it,
				// shows a long do-not-disturb warning toast.
				Presence.EPresenceStatus status = (Presence.EPresenceStatus)event.getData();
				mAdapter.setActiveStatus(status);
				if(getPresenter().shouldShowDndWarning(status))
					CustomToast.makeCustText(getActivity(),
										 R.string.pr_message_dnd_warning,
										 Toast.LENGTH_LONG).show();
				break;
			default:
				break;
		}
	}
	
	@Override
	@NonNull
	public Class<? extends ImStatusChangePresenter> getPresenterClass() 
	{
		return ImStatusChangePresenter.class;
	}

	@Override
	public String getTitle()
	{
		return getString(R.string.tMyPresenceNote);
	}

//***********************************************************************************************************************
// ONKEYLISTENER
//***********************************************************************************************************************
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Consumes Enter key-down events on the note field so they stop here; all other keys pass
		// on.
		return event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER;
	}
//**********************************************************************************************************************
// ONCLICKLISTENER
//**********************************************************************************************************************
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.im_personal_status_ivDelCustNote:
				// Clearing the note fires the watcher, which hides the delete button.
				mPresenceStatusText.getText().clear();
				break;
			default:
				break;
		}
		super.onClick(v);
	}

//**********************************************************************************************************************
// ONITEMCLICKLISTENER
//**********************************************************************************************************************
	class OnItemClickListener implements OnRecyclerItemClickListener
	{
		@Override
		public void onItemClick(View item, int index)
		{
			// Only passes the tapped index to the presenter; this listener does not change the
			// adapter's active status itself.
			getPresenter().setSelectedPresenceIndex(index);
		}
	}

	private TextWatcher mCustomNoteTextWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count){ }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after){ }

		@Override
		public void afterTextChanged(Editable s)
		{
			if(s.toString().isEmpty())
			{
				// INVISIBLE rather than GONE, so the button keeps its space in the layout.
				mDeleteCustomNoteBtn.setVisibility(View.INVISIBLE);
			}
			else
			{
				mDeleteCustomNoteBtn.setVisibility(View.VISIBLE);
				// Over-long text is cut to the first 64 characters with the caret at the end. That
				// setText re-enters this watcher, which then sees exactly 64 characters and stops.
				if(s.toString().length() > MAX_CUSTOM_NOTE_SIZE)
				{
					CustomToast.makeCustText(getActivity(),
											 R.string.tCustomStatusNoteMaxMeassage,
											 Toast.LENGTH_LONG).show();
					mPresenceStatusText.setText(s.subSequence(0, MAX_CUSTOM_NOTE_SIZE));
					mPresenceStatusText.setSelection(MAX_CUSTOM_NOTE_SIZE);
				}
			}
		}
	};
}
