package com.lanvino.common.sdkwrapper.telephony.features;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;

/**
 * An outgoing intercom call: an outgoing call whose type is the intercom type (one-to-one or group).
 */
public class OutgoingIntercomCallFeature extends OutgoingCallFeature {

	public OutgoingIntercomCallFeature(CallManager callMgr, String nickName, String destinationUri, EEncryptAudio type,
			boolean offerVideo, CallData.ECallType intercomCallType) {
		super(callMgr, nickName, destinationUri, type, offerVideo);
		callType = intercomCallType;
	}

	/**
	 * INTERCOM_1TO1 or INTERCOM_1TOMANY when the dialled number starts with one of the provisioned
	 * intercom service codes (lists of "code:label" joined by '|'), otherwise Generic. Nothing is an
	 * intercom number while the intercom feature is off.
	 */
	public static CallData.ECallType isIntercomNumber(ISettingsCtrlActions settings, String uri) {
		if (uri == null || !settings.getBool(ESetting.FeatureIntercom)) {
			return CallData.ECallType.Generic;
		}
		String number = uri.startsWith("sip:") ? uri.substring(4) : uri;
		if (settings.getBool(ESetting.OneToOneIntercomEnabled)
				&& startsWithCode(number, settings.getStr(ESetting.IntercomIntercomIndexMap))) {
			return CallData.ECallType.INTERCOM_1TO1;
		}
		if (startsWithCode(number, settings.getStr(ESetting.IntercomGroupIntercomIndexMap))) {
			return CallData.ECallType.INTERCOM_1TOMANY;
		}
		return CallData.ECallType.Generic;
	}

	private static boolean startsWithCode(String number, String codes) {
		if (TextUtils.isEmpty(codes)) {
			return false;
		}
		for (String entry : codes.split("\\|")) {
			int colon = entry.indexOf(':');
			String code = (colon < 0 ? entry : entry.substring(0, colon)).trim();
			if (code.length() > 0 && number.startsWith(code)) {
				return true;
			}
		}
		return false;
	}
}
