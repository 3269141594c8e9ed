package com.lanvino.common.util;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

/**
 * Decides what a tap on a phone number does: place the call at once or show the actions dialog.
 */
public class CallDecisionUtils
{
	/** Place a video call. */
	public static final int VIDEO_CALL = 0;
	/** Place a voice call. */
	public static final int AUDIO_CALL = 1;
	/** Show the actions dialog. */
	public static final int SHOW_DIALOG = 2;

	/**
	 * The call is placed at once only with single-touch calling on and no other action to offer:
	 * no SMS, no transfer, no prefix calling and no video call with the account.
	 */
	public static int whatToDo(IController controller, Account account, boolean canSendSms, boolean canTransfer) {
		ISettingsCtrlActions settings = controller.getSettingsCtrl().getEvents();
		if (!settings.getBool(ESetting.SingleTouchtoCall) || canSendSms || canTransfer)
			return SHOW_DIALOG;
		if (settings.getBool(ESetting.FeatureCustomPrefixCalling) && settings.getBool(ESetting.CustomPrefixCallingEnabled))
			return SHOW_DIALOG;
		boolean video = settings.getBool(ESetting.FeatureVideo) && settings.getBool(ESetting.VideoEnabled)
				&& (account == null || account.getBool(EAccSetting.VideoEnabled));
		return video ? SHOW_DIALOG : AUDIO_CALL;
	}
}
