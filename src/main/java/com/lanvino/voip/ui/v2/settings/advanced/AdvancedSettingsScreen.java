/*
 * Builds the advanced settings preference screen from four pages and gives three of its
 * preferences custom click actions. The root page uses advanced_settings_v2. The three codec pages
 * (mobile audio, Wi-Fi audio and video) are each built with that root as their last constructor
 * argument. Sending logs either shows a failure toast or opens the log screen in a dialog. The
 * audio gain entry opens a dialog only when the phone allows it, and call statistics navigates to
 * its own screen. Any other preference key falls through to the superclass handler.
 */
package com.lanvino.voip.ui.v2.settings.advanced;

import android.support.annotation.NonNull;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.AudioGainDialog1;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.lanvino.voip.ui.v2.settings.AbstractPreferenceScreen;
import com.lanvino.voip.ui.v2.settings.core.CpcPreferenceFragment;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.preference_screen)
public class AdvancedSettingsScreen extends AbstractPreferenceScreen<AdvancedSettingsPresenter> {
	public static final String TAG = AdvancedSettingsScreen.class.getSimpleName();

	protected AdvancedSettingsScreen() {
	}

	@Override
	protected List<PreferencePage> getPreferencePages()
	{
		List<PreferencePage> result = new ArrayList<PreferencePage>();

		// The last argument is null for this root page, while each codec page below passes this
		// advanced page instead.
		PreferencePage advanced = new PreferencePage(
				R.string.AdvancedSettingsGlobalScreen_PrefKey,
				R.string.tAdvancedSettings,
				R.xml.advanced_settings_v2,
				null);
		PreferencePage codecsAudioMobile = new PreferencePage(
				R.string.CellCodecsScreen_PrefKey,
				R.string.tCellCodecs,
				R.xml.advanced_settings_v2_codecs_audio_mobile,
				advanced);
		PreferencePage codecsAudioWifi = new PreferencePage(
				R.string.WiFiCodecsScreen_PrefKey,
				R.string.tWifiCodecs,
				R.xml.advanced_settings_v2_codecs_audio_wifi,
				advanced);
		PreferencePage codecsVideo = new PreferencePage(
				R.string.VideoCodecsScreen_PrefKey,
				R.string.tVideoCodecs,
				R.xml.advanced_settings_v2_codecs_video,
				advanced);

		// Pages are added root first, then the three codec pages in the order they were built.
		result.add(advanced);
		result.add(codecsAudioMobile);
		result.add(codecsAudioWifi);
		result.add(codecsVideo);

		return result;
	}

	@Override
	@NonNull
	public Class<? extends AdvancedSettingsPresenter> getPresenterClass()
	{
		return AdvancedSettingsPresenter.class;
	}


	/**
	 * These lifecycle overrides only delegate to the superclass and add no behaviour of their own.
	 */
	@Override
	public void onPause(boolean finishing) {
		super.onPause(finishing);
	}


	@Override
	public void onStop(boolean finishing)
	{
		super.onStop(finishing);
	}

	@Override
	public void onDestroy(boolean finishing)
	{
		super.onDestroy(finishing);
	}



	@SuppressWarnings("deprecation")
	@Override
	protected boolean onPreferenceClick(CpcPreferenceFragment.PrefInfo prefInfo)
	{
		// Stays true for every handled key except a refused log send, which returns false; unknown
		// keys return whatever the superclass decides.
		boolean result = true;
		// Preferences are told apart by the string resource id of their key, so each case label is
		// an R.string id rather than the key text.
		switch (prefInfo.guiKey.getId())
		{
		case R.string.SendLog_PrefKey:
			// When the presenter refuses, the user sees a short toast and no dialog is opened.
			if (!getPresenter().canSendLog())
			{
				CustomToast.makeCustText(getActivity(), R.string.msgSendingLogFailure, Toast.LENGTH_SHORT).show();
				result = false;
			}
			else
			{
				// The log screen is hosted in a minimum-size dialog and opened with no arguments.
				ScreenHolderDialog.createDialog(getActivity(), ScreenHolderDialog.EDialogStyle.MinSize, false).showScreen(EScreenList.SEND_LOG, null);
			}
			break;

		case R.string.AudioGainDialog_PrefKey:
			// Either condition is enough: an idle phone, or a call count of zero. If both fail,
			// nothing opens, but the click still counts as handled.
			if (Controllers.get().phone.getPhoneState() == IPhoneCtrlEvents.EPhoneState.eIdle || Controllers.get().phone.getCallCount() == 0)
			{
				AudioGainDialog1 agDialog = new AudioGainDialog1(getActivity(), Controllers.get().settings);
				agDialog.show();
			}
			break;

		case R.string.CallStatistics_PrefKey:
			// Navigation uses the coordinator field inherited from the base screen.
			mCoordinator.flow().goTo(EScreenList.CALL_STATS);
			break;

		default:
			// Keys this screen does not know are passed to the superclass handler.
			result = super.onPreferenceClick(prefInfo);
			break;
		}
		return result;
	}



}
