package com.lanvino.voip.ui.settings.preferences.core;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Ringtone preference whose value lives in the app settings (as a URI string) instead of the
 * shared preferences; the summary shows the chosen ringtone's title.
 */
public class CustomRingtonePreference extends RingtonePreference {
	private String mRingtoneUriStr;

	public CustomRingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomRingtonePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public String getRingtoneUriStr() {
		return mRingtoneUriStr;
	}

	/**
	 * Shows the ringtone of the URI string (empty for silent).
	 *
	 * @throws SecurityException when the ringtone may not be read (external storage)
	 */
	public void setRingtoneUriStr(String uriStr) {
		mRingtoneUriStr = uriStr;
		if (TextUtils.isEmpty(uriStr)) {
			setSummary("");
			return;
		}
		Ringtone ringtone = RingtoneManager.getRingtone(getContext(), Uri.parse(uriStr));
		setSummary(ringtone != null ? ringtone.getTitle(getContext()) : uriStr);
	}

	@Override
	protected Uri onRestoreRingtone() {
		return TextUtils.isEmpty(mRingtoneUriStr) ? null : Uri.parse(mRingtoneUriStr);
	}

	@Override
	protected void onSaveRingtone(Uri ringtoneUri) {
		try {
			setRingtoneUriStr(ringtoneUri != null ? ringtoneUri.toString() : "");
		} catch (SecurityException e) {
			mRingtoneUriStr = ringtoneUri != null ? ringtoneUri.toString() : "";
			setSummary(mRingtoneUriStr);
		}
	}
}
