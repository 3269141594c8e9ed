/*
 * Screen offering actions for a phone number as an iconized list, with a row showing the active
 * account and an optional button to change it. onCreate builds the list from the presenter's data
 * provider and reads the action data from the saved bundle. onResume hands that data to the
 * presenter, subscribes and refreshes the account row, and onPause unsubscribes, so events arrive
 * only while resumed. Choosing an action or the change-account button dismisses the dialog holding
 * the screen and forwards the choice to the presenter.
 */
package com.lanvino.voip.ui.v2.screens;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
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
import com.lanvino.voip.ui.v2.presenters.PhoneNumberActionsPresenter;
import com.lanvino.voip.ui.v2.presenters.PhoneNumberActionsPresenter.Events;
import com.lanvino.voip.ui.v2.presenters.PhoneNumberActionsPresenter.PhoneNumberActionData;

@Layout(R.layout.phone_number_action)
public class PhoneNumberActionsScreen extends AbstractScreen<PhoneNumberActionsPresenter> implements OnRecyclerItemClickListener
{
    private static final String TAG = PhoneNumberActionsScreen.class.getSimpleName();

    @Inject(id=R.id.phone_number_action_list, col=false)
    private RecyclerView mRecyclerView;

    private IconizedListAdapter mAdapter;

    @Inject(id=R.id.phone_number_action_account_title, col=false)
    private ViewGroup mAccountChooser;

    @Inject(id=R.id.phone_number_action_account_name, col=false) @Clickable
    private TextView mAccountName;

    @Inject(id=R.id.phone_number_action_account_change, col=false) @Clickable
    private ImageView mAccountChange;

    /**
     * Stays null when the bundle lacks the key, and is then passed to initData as null on each
     * resume.
     */
    private PhoneNumberActionData mData;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Made visible here, but refreshUI later shows or hides it according to the presenter.
        mAccountChange.setVisibility(View.VISIBLE);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new IconizedListAdapter(mRecyclerView);
        mAdapter.setUseColoredIcons(false);
        mAdapter.setDataProvider(getPresenter().getListDataProvider());
        mAdapter.setIconPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.spacing_normal));
        mAdapter.setShowIcons(true);
        mAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataChanged();

        // containsKey is called on savedInstanceState directly, so a non-null bundle is required
        // here.
        if(savedInstanceState.containsKey(PhoneNumberActionData.TAG)) {
            mData = (PhoneNumberActionData) savedInstanceState.getNonParcelable(PhoneNumberActionData.TAG);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // initData runs before subscribe and refreshUI, so the refreshed account row reflects the
        // data just passed in.
        getPresenter().initData(mData);
        getPresenter().subscribe(this);
        refreshUI();
    }

    @Override
    public void onPause(boolean finishing) {
        super.onPause(finishing);
        getPresenter().unsubscribe();
    }

    /**
     * Reads picker visibility and the account name from the presenter on each call; it runs on
     * resume and on REFRESH_SCREEN.
     */
    private void refreshUI() {
        mAccountChooser.setVisibility(View.VISIBLE);
        mAccountChange.setVisibility(getPresenter().isAccountPickerVisible() ? View.VISIBLE : View.GONE);
        mAccountName.setText(getPresenter().getActiveAccountName());
    }

    @Override
    public void onClick(View view)
    {
        super.onClick(view);
        int clickedId = view.getId();
        // super.onClick runs first for every click; only the change-account id is handled here.
        if(clickedId == R.id.phone_number_action_account_change) {
            getPresenter().onSelectAccountClicked();
            // The presenter is told first, then the holding dialog is dismissed.
            dismissScreenHolderDialog();
        }
    }

    @Override
    public String getTitle()
    {
        return getString(R.string.tEmptyString);
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event)
    {
        Events eventType = (Events)event.getType();
        // Every event type is logged; types other than SHOW_INFO and REFRESH_SCREEN are then
        // ignored.
        Log.i(TAG, "Presenter Event: " + eventType.name());
        switch (eventType)
        {
            case SHOW_INFO:
                // SHOW_INFO carries the message as its data and shows nothing when the data is
                // null.
                if(event.getData() != null)
                    CustomToast.makeCustText(getActivity(), (String)event.getData(), Toast.LENGTH_LONG).show();
                break;
            case REFRESH_SCREEN:
                refreshUI();
                break;
        }
    }

    @Override
    @NonNull
    public Class<? extends PhoneNumberActionsPresenter> getPresenterClass()
    {
        return PhoneNumberActionsPresenter.class;
    }

    @Override
    public void onItemClick(View clicked, int position)
    {
        if(mAdapter != null && mAdapter.getDataProvider() != null) {
            // The row's id is read as a String before the dialog is dismissed, then passed to the
            // presenter as the chosen action.
            String menuItemId = (String)mAdapter.getDataProvider().getItemAt(position).id;
            dismissScreenHolderDialog();
            getPresenter().onActionSelected(menuItemId);
        }
    }
}
