/*
 * Top-level settings menu that lists presenter-supplied items in a RecyclerView and routes each
 * click. Most items move to another screen through the coordinator. Help opens the presenter's URL
 * in an app-provided dialog on Good Dynamics builds and in a browser otherwise, and Logout may ask
 * for confirmation first. The presenter subscription is held between onStart and onStop, and its
 * events either redraw the list or switch to the login activity after logout.
 */
package com.lanvino.voip.ui.v2.settings;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.v2.screens.utils.EActivityList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

@Layout(R.layout.settings_screen_p)
public class SettingsScreen extends AbstractScreen<SettingsScreenPresenter> implements OnRecyclerItemClickListener {
    public static final String TAG = SettingsScreen.class.getSimpleName();
    private IconizedListAdapter mAdapter;
    /**
     * Dialog id is the hash of a fixed string so createDialog can recognise the help dialog among
     * others.
     */
    private int mGoodHelpDialogId = "GOOD_HELP_DIALOG".hashCode();

    @NonNull
    @Override
    public Class<? extends SettingsScreenPresenter> getPresenterClass() {
        return SettingsScreenPresenter.class;
    }

    @Override
    public String getTitle() {
        return getActivity().getString(R.string.tSettings);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // mLayout is the view inflated from the layout named in the class annotation.
        RecyclerView list = (RecyclerView) mLayout.findViewById(R.id.settings_screen_list);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        list.setLayoutManager(llm);

        // The adapter reads its items from the presenter's data provider and reports clicks to
        // this screen.
        mAdapter = new IconizedListAdapter(list);
        mAdapter.setUseColoredIcons(false);
        mAdapter.setDataProvider(getPresenter().getSettingsItemListDataProvider());
        mAdapter.setIconPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.spacing_normal));
        mAdapter.setShowIcons(true);
        mAdapter.setOnItemClickListener(this);
        list.setAdapter(mAdapter);
    }

    @Override
    public void onStart(Bundle bundle) {
        super.onStart(bundle);

        getPresenter().subscribe(this);
    }

    @Override
    public void onStop(boolean finishing) {
        getPresenter().unsubscribe();

        super.onStop(finishing);
    }

    @Override
    public void onItemClick(View item, int index) {
        if (mAdapter.getDataProvider() == null) {
            Log.e(TAG, "onItemClick: Data provider is null!");
            return;
        }

        // Each list item's id must be an ESettingsListItem, since it is cast before the switch.
        SettingsScreenPresenter.ESettingsListItem itemId = (SettingsScreenPresenter.ESettingsListItem) mAdapter.getDataProvider().getItemAt(index).id;

        switch (itemId) {
            case Accounts:
                mCoordinator.flow().goTo(EScreenList.ACCOUNT_LIST);
                break;
            case Preferences:
                // The analytics event is sent before navigating to the preferences screen.
                getPresenter().sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessPreferenceSettings);
                mCoordinator.flow().goTo(EScreenList.PREFERENCES);
                break;
            case Advanced:
                mCoordinator.flow().goTo(EScreenList.ADVANCED);
                break;
            case Premium:
                mCoordinator.flow().goTo(EScreenList.PREMIUM_FEATURES);
                break;
            case Help:
                getPresenter().sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessHelpSettings);
                final String helpUrl = getPresenter().getHelpUrl();
                // A null or empty help URL makes the click do nothing.
                if (TextUtils.isEmpty(helpUrl)) {
                    return;
                }
                if (Utils.isGoodDynamicsBuild()) {
                    // The URL travels as dialog data and reaches createDialog below under
                    // mGoodHelpDialogId.
                    showDialog(mGoodHelpDialogId, helpUrl, true);
                } else {
                    // Opens the URL with a browsable VIEW intent typed text/html; if no app can
                    // handle it the error is only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(helpUrl), "text/html");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    try {
                        getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Open help url error: " + e);
                    }
                }
                break;
            case HelpDesk:
                mCoordinator.flow().goTo(EScreenList.HELP_DESK);
                break;
            case About:
                mCoordinator.flow().goTo(EScreenList.ABOUT_SCREEN);
                break;
            case Logout:
                // The presenter decides whether to warn; confirming logs out, cancelling only
                // dismisses, and the LOGGED_OUT event later moves to the login activity.
                if (getPresenter().showLogoutWarning()) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setCancelable(true)
                            .setPositiveButton(R.string.tLogoutButton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getPresenter().logout();
                                }
                            })
                            .setNegativeButton(R.string.tCancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setMessage(R.string.tLogoutWarningMessage)
                            .setTitle(R.string.tWarning);
                    final AlertDialog logoutDialog = dialogBuilder.create();
                    logoutDialog.show();
                } else {
                    getPresenter().logout();
                }
                break;
            case Announcements:
                // Announcements and ExtraItem both pass their URL under "webview_url"; ExtraItem
                // reuses the same bundle variable.
                Bundle bundle = new Bundle();
                bundle.putString("webview_url", getPresenter().getSsmLink());
                mCoordinator.useBundle(bundle).flow().goTo(EScreenList.SSM_WEBVIEW);
                break;
            case ExtraItem:
                bundle = new Bundle();
                bundle.putString("webview_url", getPresenter().getExtraItemUrl());
                mCoordinator.useBundle(bundle).flow().goTo(EScreenList.WEBVIEW);
                break;
            default:
                // Items without a case only show a toast naming the clicked item.
                CustomToast.makeCustText(getActivity(), "Clicked " + getPresenter().getSettingsItemListDataProvider().getItemAt(index).name, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        // ITEM_LIST_CHANGED redraws the list from the data provider.
        if (SettingsScreenPresenter.Events.ITEM_LIST_CHANGED == event.getType()) {
            mAdapter.notifyDataChanged();
        } else if (SettingsScreenPresenter.Events.LOGGED_OUT == event.getType()) {
            Orion.get().showActivity(EActivityList.LOGIN, true);
        }
    }

    @Nullable
    @Override
    protected Dialog createDialog(int which, @Nullable Object data) {
        Dialog dialog;
        // The data is the help URL passed to showDialog; when no service app can open it, an error
        // dialog is shown instead, and other ids go to the base class.
        if (mGoodHelpDialogId == which) {
            String url = null;
            if (data != null) {
                url = (String) data;
            }
            try {
                dialog = AppKineticsHandler.createDialogForBrowserHandler(getActivity(), url);
            } catch (NoGoodServiceAppFoundException e) {
                dialog = AppKineticsHandler.createNotFoundErrorDialog(getActivity());
            }
        } else {
            dialog = super.createDialog(which, data);
        }
        return dialog;
    }
}
