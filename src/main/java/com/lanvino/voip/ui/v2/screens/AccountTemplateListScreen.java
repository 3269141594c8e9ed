/*
 * Lists account templates, with item and header rows, for creating a new account. The presenter
 * doubles as the adapter's data provider and reports list changes as events carrying integer
 * pairs. Each pair is forwarded to the matching adapter notify method. After every event the
 * loading bar is shown or hidden from the presenter's state. Tapping a template opens account
 * details in create mode with that template's name.
 */
package com.lanvino.voip.ui.v2.screens;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.PatchedLinearLayoutManager;
import com.lanvino.common.uireusable.adapters.AccountTemplateListAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.v2.presenters.AccountTemplateListPresenter;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

@Layout(R.layout.account_template_list_screen_p)
public class AccountTemplateListScreen extends AbstractScreen<AccountTemplateListPresenter> implements OnRecyclerItemClickListener {

    @Inject(R.id.account_templates_list)
    private RecyclerView mList;

    /**
     * Visible only while the presenter reports that loading is in progress; refreshed in onCreate
     * and after each presenter event.
     */
    @Inject(id = R.id.account_templates_progress,
            fore = ESetting.ColorBrandTint)
    private ProgressBar mProgressBar;

    private AccountTemplateListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two layouts are given, one for template items and one for section headers.
        mAdapter = new AccountTemplateListAdapter(mList,
                new int[] {R.layout.account_template_item_p, R.layout.account_template_header_p},
                getPresenter().getImageLoader());
        // The presenter object itself is cast to ISimpleDataProvider and serves as the list data,
        // so onItemClick can read items from it by adapter position.
        mAdapter.setDataProvider((ISimpleDataProvider) getPresenter());
        mAdapter.setOnItemClickListener(this);
        mList.setLayoutManager(new PatchedLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mList.setAdapter(mAdapter);
        updateProgressBarVisibility();
    }

    @Override
    public void onStart(Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        getPresenter().subscribe(this);
    }

    @Override
    public void onStop(boolean isFinishing) {
        super.onStop(isFinishing);
        getPresenter().unsubscribe();
    }

    @NonNull
    @Override
    public Class<? extends AccountTemplateListPresenter> getPresenterClass() {
        return AccountTemplateListPresenter.class;
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent presenterEvent) {
        AccountTemplateListPresenter.Events type = (AccountTemplateListPresenter.Events) presenterEvent.getType();
        switch (type) {
            case ITSP_LOADING_FAILED:
                // A loading failure is reported with a long toast, and no list change is notified.
                CustomToast.makeCustText(getActivity(), R.string.tAccTemplates_ITSPFailed, Toast.LENGTH_LONG).show();
                break;
            case LIST_ITEMS_ADDED:
                // The two ints are passed in order to the adapter's insert notification; the
                // moved, removed and updated cases follow the same pattern.
                int insertionParams[] = (int[]) presenterEvent.getData();
                mAdapter.notifyDataInserted(insertionParams[0], insertionParams[1]);
                break;
            case LIST_ITEMS_MOVED:
                int moveParams[] = (int[]) presenterEvent.getData();
                mAdapter.notifyDataMoved(moveParams[0], moveParams[1]);
                break;
            case LIST_ITEMS_REMOVED:
                int removalParams[] = (int[]) presenterEvent.getData();
                mAdapter.notifyDataRemoved(removalParams[0], removalParams[1]);
                break;
            case LIST_ITEMS_UPDATED:
                int updateParams[] = (int[]) presenterEvent.getData();
                mAdapter.notifyDataChanged(updateParams[0], updateParams[1]);
                break;
            case LIST_RELOADED:
                // A full reload refreshes every row rather than a range.
                mAdapter.notifyDataChanged();
                break;
            default:
                break;
        }
        // Runs for every event type, including the ones the switch ignores, so the loading bar
        // follows each change.
        updateProgressBarVisibility();
    }

    private void updateProgressBarVisibility() {
        mProgressBar.setVisibility(getPresenter().shouldShowLoadingBar() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(View itemView, int index) {
        Bundle bundle = new Bundle();
        bundle.putString("mode", "create");
        // The template is identified to the details screen by its name, alongside mode "create".
        bundle.putString("template", getPresenter().getItemAt(index).name);

        mCoordinator.useBundle(bundle).flow().goTo(EScreenList.ACCOUNT_DETAILS);
    }

    @Override
    public String getTitle() {
        return getString(R.string.tAccountTypes);
    }
}
