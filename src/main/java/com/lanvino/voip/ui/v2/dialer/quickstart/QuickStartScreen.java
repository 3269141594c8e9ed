/*
 * Screen showing the quick-start items in a RecyclerView backed directly by the presenter's data
 * provider. Tapping an item runs it through the presenter and then closes the hosting dialog. The
 * host's listener arrives in the start Bundle and is cleared on stop. Presenter events are
 * received only between onResume and onPause.
 */
package com.lanvino.voip.ui.v2.dialer.quickstart;

import static com.lanvino.voip.ui.v2.dialer.quickstart.QuickStartPresenter.Events.ITEM_LIST_CHANGED;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.dialer.quickstart.QuickStartDataProvider.EQuickStartItem;
import com.lanvino.voip.ui.v2.dialer.quickstart.QuickStartPresenter.IQuickStartListener;

@Layout(R.layout.quick_start_v2)
public class QuickStartScreen extends AbstractScreen<QuickStartPresenter> implements OnRecyclerItemClickListener
{
	public static final String TAG = QuickStartScreen.class.getSimpleName();

	private RecyclerView mList;
	private IconizedListAdapter mAdapter;
	private TextView mTitle;

	@Override
	@NonNull
	public Class<? extends QuickStartPresenter> getPresenterClass()
	{
		return QuickStartPresenter.class;
	}

	@Override
	public String getTitle()
	{
		return getString(R.string.tQuickStartMenu);
	}

	@Override
	public TextView getTitleView()
	{
		return mTitle;
	}

	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);

		mTitle = (TextView)mLayout.findViewById(R.id.dialog_screen_title);

		mList = (RecyclerView) mLayout.findViewById(R.id.quick_start_list);
		mList.setLayoutManager(new LinearLayoutManager(getActivity()));

		mAdapter = new IconizedListAdapter(mList);
		mAdapter.setUseColoredIcons(false);
		mAdapter.setIconPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.spacing_normal));
		mAdapter.setShowIcons(true);
		// The adapter reads straight from the provider, so list changes appear only after
		// notifyDataChanged.
		mAdapter.setDataProvider(getPresenter().getQuickStartItemDataProvider());
		mAdapter.setOnItemClickListener(this);

		mList.setAdapter(mAdapter);
	}

	@Override
	public void onStart(Bundle b)
	{
		super.onStart(b);

		// The listener travels as a non-parcelable entry keyed by the interface's simple name. If
		// the key is absent, the presenter's current listener is left unchanged.
		if(b.containsKey(IQuickStartListener.class.getSimpleName()))
		{
			getPresenter().setListener((IQuickStartListener) b.getNonParcelable(IQuickStartListener.class.getSimpleName()));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		getPresenter().subscribe(this);
	}

	@Override
	public void onPause(boolean isFinishing)
	{
		// The screen unsubscribes before the base pause runs, mirroring the subscribe after
		// super.onResume.
		getPresenter().unsubscribe();
		super.onPause(isFinishing);
	}

	@Override
	public void onStop(boolean isFinishing)
	{
		// Once cleared, the presenter neither consults a host for item handling nor reports errors
		// until a new listener is set.
		getPresenter().setListener(null);

		super.onStop(isFinishing);
	}

	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent event)
	{
		if(ITEM_LIST_CHANGED == event.getType())
			mAdapter.notifyDataChanged();
	}

	@Override
	public void onItemClick(View item, int position)
	{
		IconizedListItem iconizedListItem = getPresenter().getQuickStartItemDataProvider().getItemAt(position);
		// The id holds the EQuickStartItem that the provider's refresh stored, so the cast
		// matches.
		getPresenter().executeQuickStartItem((EQuickStartItem) iconizedListItem.id);
		// The dialog is dismissed after the item is run, whether or not an error was reported.
		dismissScreenHolderDialog();
	}
}
