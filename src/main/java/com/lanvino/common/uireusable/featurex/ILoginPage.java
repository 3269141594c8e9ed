package com.lanvino.common.uireusable.featurex;

import android.support.annotation.NonNull;

public interface ILoginPage {
	/**
	 * STATE_NONE is -1 so every real state is zero or more. LoginState must list every constant
	 * declared here.
	 */
	int STATE_NONE = -1;
	int STATE_LOGGED_OUT = 0;
	int STATE_LOGGING_IN = 1;
	int STATE_LOGGED_IN = 2;
	int STATE_ABOUT = 3;
	int STATE_IMPORT = 4;

	/**
	 * {@code ILoginFlow} interface will let the {@code ILoginPage}
	 * reference to know the current active page. Use it to declare your
	 * UI state.
	 *
	 * @param loginFlow feature's login flow backreference
	 */
	void setLoginFlow(@NonNull ILoginFlow loginFlow);
}
