/*
 * Shows the premium features list in a RecyclerView fed by the presenter's data provider and turns
 * row taps into purchase requests. The presenter is subscribed and started on resume, then stopped
 * and unsubscribed on pause, so billing updates reach the screen only while it is in front; its
 * events either redraw the list or show a toast.
 */
package com.lanvino.voip.ui.v2.settings.premium;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;

@Layout(R.layout.premium_features_v2)
public class PremiumFeaturesScreen extends AbstractScreen<PremiumFeaturesPresenter> implements OnRecyclerItemClickListener {

	private static final String TAG = PremiumFeaturesScreen.class.getSimpleName();

	private IconizedListAdapter mAdapter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// init premium features list
		RecyclerView list = (RecyclerView) mLayout.findViewById(R.id.premium_features_list);
		list.setLayoutManager(new LinearLayoutManager(getActivity()));

		// The adapter reads rows through the presenter's data provider, so notifyDataChanged is
		// all that is needed after the presenter rebuilds its list.
		mAdapter = new IconizedListAdapter(list);
		mAdapter.setUseColoredIcons(false);
		mAdapter.setDataProvider(getPresenter().getPremiumFeaturesItemListDataProvider());
		mAdapter.setIconPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.spacing_normal));
		mAdapter.setShowIcons(true);
		mAdapter.setOnItemClickListener(this);
		list.setAdapter(mAdapter);
    }
    
	@Override
	public void onResume() {
		super.onResume();

		// Subscribing before start means the ITEM_LIST_CHANGED fired by start's first refresh is
		// delivered here.
		getPresenter().subscribe(this);
		getPresenter().start();
	}	
	
	@Override
	public void onPause(boolean screenSwitch) {
		// Reverse order of onResume: the billing observer is detached before the screen stops
		// listening.
		getPresenter().stop();
		getPresenter().unsubscribe();

		super.onPause(screenSwitch);
	}
	

	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent e) {
		if (PremiumFeaturesPresenter.Events.ITEM_LIST_CHANGED == e.getType()) {
			// refresh item list view on item data set changes
			mAdapter.notifyDataChanged();
			
		} else if (PremiumFeaturesPresenter.Events.SHOW_NOTIFICATION == e.getType()) {
			// SHOW_NOTIFICATION data is the localized message string from the presenter.
			String message = e.getData().toString();
			
			CustomToast.makeCustText(getActivity(), message, Toast.LENGTH_LONG).show();
		}
	}

	@NonNull
	@Override
	public Class<? extends PremiumFeaturesPresenter> getPresenterClass() {
		return PremiumFeaturesPresenter.class;
	}
	
	@Override
    public String getTitle(){
        return getString(R.string.tPremiumFeatures);
    }

	@Override
	public void onItemClick(View view, int position) {
		if (mAdapter.getDataProvider() != null) {
			// The row id is the enum constant the presenter stored when building the list.
			PremiumFeaturesPresenter.EPremiumFeaturesItem item = 
					(PremiumFeaturesPresenter.EPremiumFeaturesItem) mAdapter.getDataProvider().getItemAt(position).id;

			getPresenter().purchase(item, getActivity());
			
		} else {
			Log.e(TAG, "onItemClick: Data provider is null!");
		}
	}
}
