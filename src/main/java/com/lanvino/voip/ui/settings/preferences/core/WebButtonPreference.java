/*
 * Holds a page address and optional credentials set by its owner and, when clicked, starts the web
 * view activity with them as extras. setUrl also enables the preference only for a non-empty
 * address.
 */
package com.lanvino.voip.ui.settings.preferences.core;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.helpers.WebViewActivity;

/**
 * Preference that opens a web page in the app's web view; the page may get the user's credentials
 * when it asks for HTTP authentication.
 */
public class WebButtonPreference extends Preference {
	private static final String LOG_TAG = WebButtonPreference.class.getSimpleName();

	private String mUrl;
	private String mUsername;
	private String mPassword;

	public WebButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setUrl(String url) {
		mUrl = url;
		setEnabled(!TextUtils.isEmpty(url));
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	@Override
	protected void onClick() {
		super.onClick();
		// Still checked on click in case the preference was enabled without an address being set;
		// the click is then only logged.
		if (TextUtils.isEmpty(mUrl)) {
			Log.w(LOG_TAG, "onClick - no url for " + getKey());
			return;
		}
		Intent intent = new Intent(getContext(), WebViewActivity.getIntentClass());
		intent.putExtra(WebViewActivity.EXTRA_URL, mUrl);
		// Credentials are added only when a user name was set, and the password then goes along
		// even if it is null.
		if (mUsername != null) {
			intent.putExtra(WebViewActivity.EXTRA_USERNAME, mUsername);
			intent.putExtra(WebViewActivity.EXTRA_PASSWORD, mPassword);
		}
		getContext().startActivity(intent);
	}
}
