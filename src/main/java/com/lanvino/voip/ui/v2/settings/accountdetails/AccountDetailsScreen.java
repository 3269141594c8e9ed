/*
 * Builds the account settings screen as a tree of preference pages and routes its events to an
 * AccountDetailsPresenter. The pages are: account details at the root, with features, advanced and
 * dial plans under it, and traversal and DNS under advanced. onCreate puts the presenter into
 * create or edit mode from the bundle before the base screen starts. When the presenter asks for
 * it, showPage merges the features page into the root page. The hooks set password masking,
 * summaries and branded titles, and show informational or confirmation dialogs when some switches
 * are turned on. Clicks on three Phytter keys open the web view with presenter-supplied URLs.
 */
package com.lanvino.voip.ui.v2.settings.accountdetails;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.text.InputType;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.lanvino.voip.ui.v2.settings.AbstractPreferenceScreen;
import com.lanvino.voip.ui.v2.settings.core.CpcEditTextPreference;
import com.lanvino.voip.ui.v2.settings.core.CpcPreferenceFragment;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.preference_screen)
public class AccountDetailsScreen extends AbstractPreferenceScreen<AccountDetailsPresenter> {
    public static final String TAG = AccountDetailsScreen.class.getSimpleName();

    /**
     * Dialog ids are hashes of fixed strings; createDialog compares its which argument against
     * these two and passes any other id to super.
     */
    private int mAlertDialogId = "ALERT_DIALOG".hashCode();
    private int mRemoteSyncConfirmationDialogId = "REMOTE_SYNC_CONFIRMATION".hashCode();

    protected AccountDetailsScreen() {
    }

    @Override
    protected List<PreferencePage> getPreferencePages() {
        // Each page names its parent, so the root passes null and the traversal and DNS pages hang
        // under accAdvanced rather than the root.
        List<PreferencePage> preferencePages = new ArrayList<PreferencePage>();

        PreferencePage accDetails = new PreferencePage(R.string.RootAccountPrefScreen_PrefKey, R.string.tAccountDetails, R.xml.account_details_v2, null);
        PreferencePage accFeatures = new PreferencePage(R.string.AccountSpecificFeaturesScreen_PrefKey, R.string.tAccountSpecificFeatures, R.xml.account_details_v2_features, accDetails);
        PreferencePage accAdvanced = new PreferencePage(R.string.AccountAdvanced_PrefKey, R.string.tAccountAdvanced, R.xml.account_details_v2_advanced, accDetails);
        PreferencePage accDialplans = new PreferencePage(R.string.PstNumberScreen_PrefKey, R.string.tDialPlans, R.xml.account_details_v2_dialplans, accDetails);
        
        PreferencePage accTraversal = new PreferencePage(R.string.NatTravStrategyScreen_PrefKey, R.string.tTravCurrentStrategy, R.xml.account_details_v2_advanced_traversal, accAdvanced);
        PreferencePage accDns = new PreferencePage(R.string.DnsScreen_PrefKey, R.string.tDnsServers, R.xml.account_details_v2_advanced_dnsservers, accAdvanced);

        preferencePages.add(accDetails);
        preferencePages.add(accFeatures);
		preferencePages.add(accAdvanced);
		preferencePages.add(accDialplans);
		
		preferencePages.add(accTraversal);
		preferencePages.add(accDns);
        return preferencePages;
    }

    @Override
    public
    @NonNull
    Class<? extends AccountDetailsPresenter> getPresenterClass() {
        return AccountDetailsPresenter.class;
    }

    @Override
    protected void showPage(PreferencePage page) {
        // Only the root page gets the merged layout, and only when the presenter asks for it;
        // every other case uses the base page handling.
        if (page.prefKeyResId == R.string.RootAccountPrefScreen_PrefKey && getPresenter().moveSpecificFeaturesToRoot()) {
            // The root page is loaded by hand here instead of through super, so the current page
            // must be recorded before refreshPreferences and updateTitle run.
            mCurrentPage = page;
            mPrefFragment.setPreferencesFromResource(page.xmlResId, null);
            // account details screen should contain account specific features
            int i;

            // Stays -1 if no UserDetails item exists; the features then take orders 0, 1, … and
            // every original item is pushed after them.
            int userDetailsOrder = -1;
            for (i = 0; i < mPrefFragment.getPreferenceScreen().getPreferenceCount(); i++) {
                if (getString(R.string.UserDetails_PrefKey).equals(mPrefFragment.getPreferenceScreen().getPreference(i).getKey())) {
                    userDetailsOrder = mPrefFragment.getPreferenceScreen().getPreference(i).getOrder();
                    break;
                }
            }
            // Items appended by addPreferencesFromResource land at indexes from originalCount
            // upward, which is how the feature items are told apart from the root items.
            int originalCount = mPrefFragment.getPreferenceScreen().getPreferenceCount();
            int order = userDetailsOrder;  // first feature item after UserDetails item
            mPrefFragment.addPreferencesFromResource(R.xml.account_details_v2_features);
            // Example: with 4 root items and UserDetails at order 1, three features at indexes
            // 4..6 get orders 2, 3, 4, then indexes 2 and 3 get 5 and 6.
            for (i = originalCount; i < mPrefFragment.getPreferenceScreen().getPreferenceCount(); i++) {
                Preference preference = mPrefFragment.getPreferenceScreen().getPreference(i);
                preference.setOrder(++order);
            }
            // Items after UserDetails are renumbered past the features, so the final order is
            // UserDetails, the features, then the rest of the root page.
            for (i = userDetailsOrder + 1; i < originalCount; i++) {
                Preference preference = mPrefFragment.getPreferenceScreen().getPreference(i);
                preference.setOrder(++order);
            }

            PreferenceCategory accountExtras = (PreferenceCategory) mPrefFragment.findPreference(getString(R.string.AccountExtras_PrefKey));
            // The link to the separate features page is dropped, since its items now appear inline
            // on the root page.
            accountExtras.removePreference(accountExtras.findPreference(getString(R.string.AccountSpecificFeaturesScreen_PrefKey)));

            refreshPreferences();
            updateTitle();
        } else {
            super.showPage(page);
        }
    }

    @Override
    public void onCreate(Bundle b) {
        // The mode is applied to the presenter before super.onCreate. A missing mode leaves the
        // presenter untouched, and an unknown one is only logged.
        String mode = b.getString("mode");
        if (mode != null) {
            switch (mode) {
                case "create":
                    String templateName = b.getString("template");
                    getPresenter().setCreateAccountMode(templateName);
                    break;
                case "edit":
                    int accountId = b.getInt("account");
                    getPresenter().setEditAccountMode(accountId);
                    break;
                default:
                    Log.w(TAG, "onCreate - invalid mode: " + mode);
            }
        }
        super.onCreate(b);
    }

    @Override
    protected void preProcessUpdateValue(CpcPreferenceFragment.PrefInfo prefInfo) {
        // Only the password field is adjusted. Adding TYPE_TEXT_VARIATION_PASSWORD masks the
        // characters, and plain TYPE_CLASS_TEXT shows them when the presenter allows it.
        if (prefInfo.guiKey.getId() == R.string.Password_PrefKey) {
            CpcEditTextPreference preference = (CpcEditTextPreference) prefInfo.preference;
            if (getPresenter().showPassword()) {
                preference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                preference.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
    }

    @Override
    protected void postProcessUpdateValue(CpcPreferenceFragment.PrefInfo prefInfo) {
        // The traversal entry links to a sub-page, so its summary shows the presenter's current
        // strategy instead of a stored value.
        if (prefInfo.guiKey.getId() == R.string.NatTravStrategyScreen_PrefKey) {
            prefInfo.preference.setSummary(getPresenter().getTraversalStrategy());
        }

        if (prefInfo.guiKey.getId() == R.string.SignUpForNewAccount_PrefKey
                || prefInfo.guiKey.getId() == R.string.PhytterSettings_PrefKey
                || prefInfo.guiKey.getId() == R.string.PurchasePhytterPoints_PrefKey) {
            // The title already set for these entries is passed through
            // LocalString.getBrandedString and replaced by the result.
            prefInfo.preference.setTitle(LocalString.getBrandedString((prefInfo.preference.getTitle().toString())));
        }
    }

    @Override
    protected boolean onPreferenceChange(CpcPreferenceFragment.PrefInfo prefInfo, Object newValue) {
        switch (prefInfo.guiKey.getId()) {
            case R.string.AccountIMPres_PrefKey:
                // newValue is cast to Boolean, so these keys must be switch-style preferences.
                // Turning IM or SMS on shows an OK-only notice and then still reaches super, which
                // handles the change.
                if((Boolean)newValue){
                    String title = getString(R.string.tEnablingIMAndPresenceTitle);
                    String msg = getString(R.string.tEnablingIMAndPresenceMessage);
                    showDialog(mAlertDialogId, new String[] {title, msg}, true);
                }
                break;
            case R.string.AccountSMS_PrefKey:
                if((Boolean)newValue){
                    String title = getString(R.string.tEnablingSMSTitle);
                    String msg = getString(R.string.tEnablingSMSMessage);
                    showDialog(mAlertDialogId, new String[]{title, msg}, true);
                }
                break;
            case R.string.RemoteSyncEnabled_PrefKey:
                if ((Boolean) newValue) {
                    showDialog(mRemoteSyncConfirmationDialogId, null, true);
                    // Not stored here (true skips the presenter update): Yes stores it through
                    // enableRemoteSync, No puts the switch back off.
                    return true;
                }
                // Switching it off goes to super like any other preference.
                break;
            default:
                break;
        }

        return super.onPreferenceChange(prefInfo, newValue);
    }


    @Override
    protected boolean onPreferenceClick(CpcPreferenceFragment.PrefInfo prefInfo) {
        boolean handled = false;
        // Each Phytter entry opens the web view through the coordinator with a URL from the
        // presenter, and returns true so the base click handling is skipped.
        if (prefInfo.guiKey.getId() == R.string.SignUpForNewAccount_PrefKey) {
            Bundle b = new Bundle();
            b.putString("webview_url", getPresenter().getPhytterRegisterUrl());
            mCoordinator.useBundle(b).flow().goTo(EScreenList.WEBVIEW);
            handled = true;
        } else if (prefInfo.guiKey.getId() == R.string.PhytterSettings_PrefKey) {
            Bundle b = new Bundle();
            b.putString("webview_url", getPresenter().getPhytterSettingsUrl());
            // Only the settings page also passes a username and password in the bundle for the web
            // view.
            b.putString("webview_username", getPresenter().getPhytterSettingsUsername());
            b.putString("webview_password", getPresenter().getPhytterSettingsPassword());
            mCoordinator.useBundle(b).flow().goTo(EScreenList.WEBVIEW);
            handled = true;
        } else if (prefInfo.guiKey.getId() == R.string.PurchasePhytterPoints_PrefKey) {
            Bundle b = new Bundle();
            b.putString("webview_url", getPresenter().getPhytterPurchasePointsUrl());
            mCoordinator.useBundle(b).flow().goTo(EScreenList.WEBVIEW);
            handled = true;
        } else {
            handled = super.onPreferenceClick(prefInfo);
        }
        return handled;
    }

    @Override
    public void onStop(boolean finishing) {
        // Overridden only to delegate to super.
        super.onStop(finishing);
    }

    @Nullable
    @Override
    protected Dialog createDialog(final int which, @Nullable Object data) {
        Dialog dialog = null;
        if (which == mAlertDialogId) {
            // data must be a String[] of {title, message}, as the IM and SMS cases pass it; null
            // data gives a dialog with no title or text.
            String title = (data != null) ? ((String[]) data)[0] : null;
            String message = (data != null) ? ((String[]) data)[1] : null;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.tOk), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            dialog = builder.create();
        } else if (which == mRemoteSyncConfirmationDialogId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.tEnablingImRemoteSyncTitle)
                    .setMessage(R.string.tEnablingImRemoteSyncMessage)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.tYes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Remote sync is enabled only on Yes; No closes the dialog and
                            // shows the stored value again.
                            getPresenter().enableRemoteSync();
                        }
                    }).setNegativeButton(getString(R.string.tNo), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    refreshPreferences();
                }
            });
            dialog = builder.create();
        } else {
            dialog = super.createDialog(which, data);
        }
        return dialog;
    }
}
