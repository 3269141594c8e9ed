package com.lanvino.common.controller.provisioning;

import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;

import java.util.Map;

/**
 * Operations on the provisioning controller: login and logout, refresh scheduling, cookie
 * persistence per URL, and the onboarding data exchange.
 */
public interface IProvisioningCtrlActions {

	public EUserType getUserType();

	public EProvisioningLoginState getLoginState();

	public ProvisioningCtrl.ProvRequest getLastFinishedProvRequest();

	public ProvisioningCtrl.ProvRequest getLastLoginProvRequest();

	/**
	 * provtype is LOGIN or REGISTER, the two request kinds
	 * ProvisioningUtils.generateProvRequestXml can build.
	 */
	public void triggerProvisioningRequest(ProvisioningUtils.EProvType provtype);

	void logIn(String aUsername, String aPassword,
			String aProvServerUrl);

	public void logIn(String aUsername, String aPassword, String aProvServerUrl, boolean aRememberCreds);
	
	/**
	 * Same as the four-argument form. With a_backdoor the stored server URL is kept, while the
	 * request still goes to aProvServerUrl.
	 */
	public void logIn(String aUsername, String aPassword, String aProvServerUrl, boolean aRememberCreds, boolean a_backdoor);
		
	/**
	 * Don't call login, directly do the registration request.
	 */
	public void logInPush(); 
	
	/**
	 * Logout
	 */
	public void logOut();

	/**
	 * Takes the settings store to read the refresh time from, and a delay in seconds that
	 * overrides it when not null.
	 */
	public void scheduleRefresh(ISettings<ESetting> aFromSettings, String forceDelaySeconds);

	public void saveAllCookies(String url, Context context);

	/**
	 * Look into content-cookies and if there are any, then restore them
	 * and return true. Else, return false.
	 */
	public boolean revertCookies(String url, Context context);

	public void removeAllCookies();

	/**
	 * Add data which will be returned during request for ccs onboarding data.
	 * @param aKey the parameter name
	 * @param aValue the parameter value
	 */
	public void saveCcsOnboardingData(String aKey, String aValue);
	
	/**
	 * Returns the url of ccs onboarding web page.
	 */
	public String getCcsOnboardingURL();

	/**
	 * Returns json string with data collected with method saveCcsOnboardingData(key, value)
	 * @param str the name of function from java script object.
	 */
	public String getCcsOnboardingData(String str);

	public void logLastProvisioningResponse();

	public ProvisioningError getLastProvisioningError();

	public String getSavedCookies();

	public String getLocalConnectingPageName();

	public String getLocalFailedToConnectPageName();

	/**
	 * The outer key is a string name; the inner map gives a visibility for each GUI key.
	 */
	public void initializeUserProfileVisibilities(Map<String, Map<IGuiKey, EGuiVisibility>> map);

	public void initializeGuiKeyMap(Map<String, IGuiKey> map);

	public ProvisioningMap getProvMap();
	
	/**
	 * Returns 'true' if the flow of started App was automatic login.
	 */
	public boolean getAutologinStarted();

	/**
	 * Getter and setter for the skipped-login flag.
	 */
	public boolean getSkippedLogin();
	public void setSkippedLogin(boolean aVal);

}
