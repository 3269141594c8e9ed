/*
 * Builds the user preferences screen from one XML page and adds handling on top of the base
 * preference screen: Wi-Fi lock confirmation, recording actions, a jump to the color picker and
 * warning dialogs. Clicks and validation failures arrive as base-class overrides and are handled
 * here or passed up. showAlertDialog builds every dialog and keeps the latest in a field so onStop
 * can cancel it. Its buttons act only when they carry the Wi-Fi lock preference, by opening the
 * system Wi-Fi settings or showing a toast.
 */
package com.lanvino.voip.ui.v2.settings.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.lanvino.voip.ui.v2.settings.AbstractPreferencePresenter;
import com.lanvino.voip.ui.v2.settings.AbstractPreferenceScreen;
import com.lanvino.voip.ui.v2.settings.core.CpcCheckBoxPreference;
import com.lanvino.voip.ui.v2.settings.core.CpcPreferenceFragment;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.preference_screen)
public class PreferencesScreen  extends AbstractPreferenceScreen<PreferencesPresenter> {
	private static final String 		TAG = PreferencesScreen.class.getSimpleName();

    /**
     * Holds the most recently shown dialog of any kind, not only the Wi-Fi lock one; each
     * showAlertDialog call overwrites it, so only the last one is cancelled in onStop.
     */
    private AlertDialog 				mWifiLockAlertDialog;

	protected int getPreferencesXmlResId() {
		return R.xml.preferences_v2;
	}

	@Override
	protected List<PreferencePage> getPreferencePages() {
		ArrayList<PreferencePage> pages = new ArrayList<AbstractPreferenceScreen.PreferencePage>();
        // PREFERENCE XML FILE
		pages.add(new PreferencePage(R.string.UserPrefsScreen_PrefKey, R.string.tUserPreferences, R.xml.preferences_v2, null));
		return pages;
	}

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent e) {
        // This informational dialog passes no PrefInfo, so its OK button only dismisses; the event
        // still goes to the base class afterwards.
        if (PreferencesPresenter.Events.WIFI_LOCK_DISABLED.equals((e.getType()))) {
            String wifiLockStr = LocalString.getStr(R.string.tWifiLock);
            String msg = LocalString.getStr(R.string.tInformWiFiChange, wifiLockStr);
            showAlertDialog(LocalString.getStr(R.string.tWifiLock), msg, true, LocalString.getStr(R.string.tOk), null, null);
        }
        super.onPresenterEvent(e);
    }

	@NonNull
	@Override
	public Class<? extends PreferencesPresenter> getPresenterClass() {
		return PreferencesPresenter.class;
	}

    @Override
    public String getTitle() {
        return getActivity().getString(R.string.tPreferences);
    }

    @Override
    public void onStart(Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, which includes coming back from the system Wi-Fi settings opened by
        // the confirmation dialog.
        getPresenter().checkWifiLockSystemSetting();
    }
    
    @Override
    public void onStop(boolean finishing) {
        super.onStop(finishing);
        // A showing dialog is cancelled when the screen stops so it does not outlive the screen.
        if(mWifiLockAlertDialog != null && mWifiLockAlertDialog.isShowing()) {
            mWifiLockAlertDialog.cancel();
        }
    }

	@Override
	protected void onValidateError(CpcPreferenceFragment.PrefInfo pi, AbstractPreferencePresenter.ValidateResult vr) {
		switch (pi.guiKey.getId()) {
		// A failed Wi-Fi lock validation skips the base handler and shows a non-cancelable Yes/No
		// dialog carrying the PrefInfo, whose buttons act on this key.
		case R.string.WifiLock_PrefKey:
            String confirmMsg = LocalString.getStr(R.string.tRequestWiFiChange);
            showAlertDialog(null, confirmMsg, false, LocalString.getStr(R.string.tYes), LocalString.getStr(R.string.tNo), pi);
			break;
		default:
			super.onValidateError(pi, vr);
			break;
		}
	}

	@Override
	protected boolean onPreferenceClick(CpcPreferenceFragment.PrefInfo prefInfo)
	{
		// Stays true for the recording, color picker and phonetic sorting cases; only default, and
		// auto-record through fall-through, take the base class result.
		boolean ret = true;
		
		switch(prefInfo.guiKey.getId())
		{
		case R.string.DeleteRecordings_PrefKey:
			RecordingUtils.deleteAll(getActivity());
			break;
			
		case R.string.ViewRecordings_PrefKey:
			RecordingUtils.viewAll(getActivity());
			break;
			
		case R.string.AutoRecordOnOff_PrefKey:
			// Reads the new state, so the warning appears only when auto-record is turned on and
			// the presenter says it applies; base handling runs either way.
			if(((CpcCheckBoxPreference)prefInfo.preference).isChecked()) {
				if (getPresenter().showAutoRecordCellWarning()) {
		            showAlertDialog(LocalString.getStr(R.string.tWarning), LocalString.getStr(R.string.tAutoRecordCallWarning), false, LocalString.getStr(R.string.tOk), null, prefInfo);
				}
			}
			// falls through to the default handling
		
		default:
			ret = super.onPreferenceClick(prefInfo);
            break;

        // Placed after default but still matched by its label, since case order does not affect
        // which case Java picks.
        case R.string.CustomColor_PrefKey:
            getCoordinator().flow().goTo(EScreenList.COLOR_PICKER);
            break;
            
        case R.string.UsePhoneticSorting_PrefKey:
            // Only enabling phonetic sorting shows the notice; its OK button only dismisses
            // because the key is not the Wi-Fi lock one.
            if(((CpcCheckBoxPreference)prefInfo.preference).isChecked()) {
                String title = LocalString.getStr(R.string.tEnablingPhoneticTitle);
                String message = LocalString.getStr(R.string.tEnablingPhoneticMessage);
                showAlertDialog(title, message, false, LocalString.getStr(R.string.tOk), null, prefInfo);
            }
            break;
		}
		
		return ret;
	}
	
    /**
     * An empty or null title or button label leaves that part out, so a dialog has one or two
     * buttons. A null PrefInfo, or any key but Wi-Fi lock, makes the buttons plain dismiss
     * actions.
     */
    private void showAlertDialog(String title, String msg, boolean isCancelable,String positiveBtnLabel, String negativeBtnLabel, final CpcPreferenceFragment.PrefInfo prefInfo) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(msg).setCancelable(isCancelable).setIcon(R.drawable.icon);
        
        if(!TextUtils.isEmpty(positiveBtnLabel)) {
            builder.setPositiveButton(positiveBtnLabel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    if (prefInfo != null) {
                        if (prefInfo.guiKey.getId() == R.string.WifiLock_PrefKey) {
                            // Confirming opens the Wi-Fi IP settings, stores the preference as
                            // true and refreshes the shown values.
                            getActivity().startActivity(new Intent(android.provider.Settings.ACTION_WIFI_IP_SETTINGS));
                            getPresenter().updateBoolValue(prefInfo.guiKey, true);
                            refreshPreferences();
                        }
                    }

                    dialog.dismiss();
                }
            });
        }
        
        if(!TextUtils.isEmpty(negativeBtnLabel)) {
            builder.setNegativeButton(negativeBtnLabel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    if (prefInfo != null) {
                        if (prefInfo.guiKey.getId() == R.string.WifiLock_PrefKey) {
                            String wifiLockStr = LocalString.getStr(R.string.tWifiLock);
                            // Declining leaves the setting unchanged and says so in a long toast.
                            String msg = LocalString.getStr(R.string.tWifiRemainsSame, wifiLockStr);
                            CustomToast.makeCustText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    dialog.dismiss();
                }
            });
        }
        
        mWifiLockAlertDialog = builder.create();
        mWifiLockAlertDialog.show();
    }
}
