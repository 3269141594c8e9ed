/*
 * Holds one VCCS account's connection and login values as plain fields, and converts them to and
 * from the SDK's VccsAccountSettings with its nested WebSocketSettings. The constructors store the
 * login strings and derive an integer ID from them. The setters return this so calls can be
 * chained, and none of them recomputes that ID. getSdkSettings builds new SDK objects from the
 * fields and setSdkSettings copies an SDK object's values back in. equals and hashCode compare the
 * fields directly, including the registration state.
 */
package com.lanvino.common.controller.collaboration.account;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.util.Log;
import com.rendator.sdk.pb.VccsAccount.VccsAccountSettings;
import com.rendator.sdk.pb.WebSocketSettings;

/**
 * A class that represents a light-weight container for VCCS accounts, mapped directly to an SDK
 * object. See {@link VccsAccountSettings}.
 */
public class SimpleVccsAccount {

	private static final String TAG = SimpleVccsAccount.class.getSimpleName();

	/**
	 * Set once by hash() in the constructor and afterwards changed only through setId.
	 */
	private int mAccountId;
	private EAccountState mState = EAccountState.UNREGISTERED;
	private String mWebSocketURL = null;
	private String mGroup = null;
	private String mUsername = null;
	private String mPassword = null;
	private String mDisplayName = null;
	private String mXmppUserName = null;
	/**
	 * These defaults go to the SDK through getSdkSettings unless changed; the maximum retry
	 * interval of 15 * 60 is 900 seconds.
	 */
	private int mPingIntervalSeconds = 60;
	private int mInitialRetryIntervalSeconds = 5;
	private int mMaxRetryIntervalSeconds = 15 * 60;
	private boolean mAutomaticConnectionRetry = true;
	private boolean mLogJsonPayload = true;
	private int mCertMode = 1;

	/**
	 * Constructs the SDK VCCS account object using the supplied parameters. The account ID
	 * is calculated from parameters fed to it.
	 *
	 * @param webSocketURL web socket URL
	 * @param group        group name
	 * @param username     username
	 * @param password     password
	 * @param displayName  display name
	 * @param xmppUserName XMPP username
	 */
	public SimpleVccsAccount(String group, String username, String password, String displayName, String xmppUserName, String webSocketURL) {
		mGroup = group;
		mUsername = username;
		mPassword = password;
		mDisplayName = displayName;
		mXmppUserName = xmppUserName;
		mWebSocketURL = webSocketURL;
		// The six values are passed in a fixed order, so swapping two of them, for example group
		// and username, normally gives a different ID.
		mAccountId = hash(mGroup, mUsername, mPassword, mDisplayName, mXmppUserName, mWebSocketURL);
	}

	/**
	 * See {@link SimpleVccsAccount#SimpleVccsAccount(String, String, String, String, String, String)}.
	 */
	public SimpleVccsAccount(String group, String username, String password) {
		// The three missing values are null, and string concatenation in hash() appends each null
		// as the text "null", so the ID is that of group + username + password + "nullnullnull".
		this(group, username, password, null, null, null);
	}

	/**
	 * Returns a hash value for the given parameters. Parameter order is significant.
	 *
	 * @param params vararg list of strings
	 * @return a hash value
	 */
	private int hash(String... params) {
		// -1 is returned only when no parameters are given; the constructor always passes six, so
		// it always takes the other branch.
		int hash = -1;
		if (params != null && params.length != 0) {
			// Values are joined without a separator, so ("ab", "c") and ("a", "bc") give the same
			// text and therefore the same ID.
			String hashFull = "";
			for (int i = 0; i < params.length; i++) {
				hashFull += params[i];
			}
			// String.hashCode may be negative; Integer.toHexString prints it in its unsigned
			// 32-bit form, so -1 is logged as 0xffffffff.
			hash = hashFull.hashCode();
			Log.d(TAG, String.format("Generated ID for VCCS account is 0x%s", Integer.toHexString(hash)));
		}
		return hash;
	}

	public int getId() {
		return mAccountId;
	}

	public SimpleVccsAccount setId(int id) {
		mAccountId = id;
		return this;
	}

	public EAccountState getState() {
		return mState;
	}

	public SimpleVccsAccount setState(EAccountState mState) {
		this.mState = mState;
		return this;
	}

	public String getWebSocketURL() {
		return mWebSocketURL;
	}

	public SimpleVccsAccount setWebSocketURL(String webSocketURL) {
		this.mWebSocketURL = webSocketURL;
		return this;
	}

	public String getGroup() {
		return mGroup;
	}

	public SimpleVccsAccount setGroup(String group) {
		this.mGroup = group;
		return this;
	}

	public String getUsername() {
		return mUsername;
	}

	public SimpleVccsAccount setUsername(String username) {
		this.mUsername = username;
		return this;
	}

	public String getPassword() {
		return mPassword;
	}

	public SimpleVccsAccount setPassword(String password) {
		this.mPassword = password;
		return this;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public SimpleVccsAccount setDisplayName(String display) {
		this.mDisplayName = display;
		return this;
	}

	public String getXmppUserName() {
		return mXmppUserName;
	}

	public SimpleVccsAccount setXmppUserName(String xmppUserName) {
		this.mXmppUserName = xmppUserName;
		return this;
	}

	public int getCertMode() {
		return mCertMode;
	}

	public SimpleVccsAccount setCertMode(int certMode) {
		this.mCertMode = certMode;
		return this;
	}

	public int getPingIntervalSeconds() {
		return mPingIntervalSeconds;
	}

	public SimpleVccsAccount setPingIntervalSeconds(int pingIntervalSeconds) {
		this.mPingIntervalSeconds = pingIntervalSeconds;
		return this;
	}

	public int getInitialRetryIntervalSeconds() {
		return mInitialRetryIntervalSeconds;
	}

	public SimpleVccsAccount setInitialRetryIntervalSeconds(int initialRetryIntervalSeconds) {
		this.mInitialRetryIntervalSeconds = initialRetryIntervalSeconds;
		return this;
	}

	public int getMaxRetryIntervalSeconds() {
		return mMaxRetryIntervalSeconds;
	}

	public SimpleVccsAccount setMaxRetryIntervalSeconds(int maxRetryIntervalSeconds) {
		this.mMaxRetryIntervalSeconds = maxRetryIntervalSeconds;
		return this;
	}

	public boolean getAutomaticConnectionRetry() {
		return mAutomaticConnectionRetry;
	}

	public SimpleVccsAccount setAutomaticConnectionRetry(boolean automaticConnectionRetry) {
		this.mAutomaticConnectionRetry = automaticConnectionRetry;
		return this;
	}

	public boolean getLogJsonPayload() {
		return mLogJsonPayload;
	}

	public SimpleVccsAccount setLogJsonPayload(boolean logJsonPayload) {
		this.mLogJsonPayload = logJsonPayload;
		return this;
	}

	/**
	 * Generates a {@link VccsAccountSettings} SDK object based on the data fed into
	 * this object.
	 *
	 * @return an instance of SDK {@link VccsAccountSettings}
	 */
	@NonNull
	public VccsAccountSettings getSdkSettings() {
		// New SDK objects are created on each call, so changing the returned settings does not
		// touch this object's fields. The ID, the state and the automatic retry flag are not set
		// on them.
		VccsAccountSettings settings = new VccsAccountSettings();
		WebSocketSettings webSocketSettings = new WebSocketSettings();
		webSocketSettings.setWebSocketURL(mWebSocketURL);
		webSocketSettings.setPingIntervalSeconds(mPingIntervalSeconds);
		webSocketSettings.setInitialRetryIntervalSeconds(mInitialRetryIntervalSeconds);
		webSocketSettings.setMaxRetryIntervalSeconds(mMaxRetryIntervalSeconds);
		webSocketSettings.setCertVerificationMode(mCertMode);
		webSocketSettings.setLogJSONPayload(mLogJsonPayload);

		settings.setWebSocketSettings(webSocketSettings);
		settings.setGroup(mGroup);
		settings.setUserName(mUsername);
		settings.setPassword(mPassword);
		settings.setDisplayName(mDisplayName);
		settings.setXmppUserName(mXmppUserName);
		return settings;
	}

	/**
	 * Updates this simple object based on the supplied SDK object.
	 *
	 * @param settings instance of a {@link VccsAccountSettings}
	 */
	public void setSdkSettings(@NonNull VccsAccountSettings settings) {
		// The ID is not recalculated here, so it keeps the value from the constructor or setId
		// even when the login values change.
		WebSocketSettings webSocketSettings = settings.getWebSocketSettings();
		mGroup = settings.getGroup();
		mUsername = settings.getUserName();
		mPassword = settings.getPassword();
		mDisplayName = settings.getDisplayName();
		mXmppUserName = settings.getXmppUserName();
		mWebSocketURL = webSocketSettings.getWebSocketURL();
		mPingIntervalSeconds = webSocketSettings.getPingIntervalSeconds();
		mInitialRetryIntervalSeconds = webSocketSettings.getInitialRetryIntervalSeconds();
		mMaxRetryIntervalSeconds = webSocketSettings.getMaxRetryIntervalSeconds();
		mLogJsonPayload = webSocketSettings.getLogJSONPayload();
		mCertMode = webSocketSettings.getCertVerificationMode();
	}

	@Override
	public String toString() {
		// TAG is joined into the format pattern itself. The ID prints in decimal and null fields
		// print as "null".
		return String.format(TAG + "[id:%s | user:%s | group:%s | socket:%s]",
				mAccountId, mUsername, mGroup, mWebSocketURL);
	}

	@Override
	public int hashCode() {
		// The hash uses ID, username, group and URL through toString, plus the display name.
		// equals compares all of these, so equal objects hash alike. String.valueOf turns a null
		// display name into "null" instead of failing.
		return toString().hashCode() +
				String.valueOf(mDisplayName).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof SimpleVccsAccount) {
			SimpleVccsAccount other = (SimpleVccsAccount) o;
			// TextUtils.equals treats two nulls as equal. State is compared too, so the same
			// account in different registration states is not equal. Certificate mode is not among
			// the compared fields.
			if (this.mState == other.mState &&
					TextUtils.equals(this.mWebSocketURL, other.mWebSocketURL) &&
					TextUtils.equals(this.mGroup, other.mGroup) &&
					TextUtils.equals(this.mUsername, other.mUsername) &&
					TextUtils.equals(this.mPassword, other.mPassword) &&
					TextUtils.equals(this.mDisplayName, other.mDisplayName) &&
					TextUtils.equals(this.mXmppUserName, other.mXmppUserName) &&
					this.mAccountId == other.mAccountId &&
					this.mPingIntervalSeconds == other.mPingIntervalSeconds &&
					this.mInitialRetryIntervalSeconds == other.mInitialRetryIntervalSeconds &&
					this.mMaxRetryIntervalSeconds == other.mMaxRetryIntervalSeconds &&
					this.mAutomaticConnectionRetry == other.mAutomaticConnectionRetry &&
					this.mLogJsonPayload == other.mLogJsonPayload) {
				result = true;
			}
		}
		return result;
	}
}
