/*
 * Bridges JavaScript in a web page to the app: methods marked @JavascriptInterface become callable
 * from the page once this object is added to a WebView. Most methods look up the provisioning
 * controller's events through BriaVoipService.get() on every call and delegate to them, covering
 * cookie storage, onboarding parameters, the onboarding URL and local page names. The remaining
 * methods show a toast, report connectivity or turn a resource string into plain text. The
 * delegating methods need the service to be running when the page calls them.
 */
package com.lanvino.voip.ui.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.Spanned;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.custom.CustomToast;

public class JavaScriptInterface {
	/**
	 * Used for toasts and connectivity lookups, and passed as the context when cookies are saved
	 * or reverted.
	 */
	private Context context;

	/**
	 * @param URLforReverting
	 *            - URL whose cookies are reverted in the cookie storage.
	 */
    public JavaScriptInterface(Context context, String URLforReverting) {
    	this.context = context;
    	// Reverting runs during construction, before the page can call any method.
    	if (URLforReverting != null)
    	    revertCookies(URLforReverting);
    }
    
    public JavaScriptInterface(Context context) {
    	this.context = context;
    }
    
    @JavascriptInterface
    public String getSavedCookies(String URL) {
    	IProvisioningCtrlActions pca = BriaVoipService.get().GetController().getProvisioningCtrl().getEvents();
    	return pca.getSavedCookies();
    }
    
    @JavascriptInterface
    public void saveAllCookies(String URL) {
    	IProvisioningCtrlActions pca = BriaVoipService.get().GetController().getProvisioningCtrl().getEvents();
    	pca.saveAllCookies(URL, context);
    }

    @JavascriptInterface
    public boolean revertCookies(String URL) {
    	IProvisioningCtrlActions pca = BriaVoipService.get().GetController().getProvisioningCtrl().getEvents();
    	return pca.revertCookies(URL, context);
    }
    
    @JavascriptInterface
    public void removeAllCookies() {
    	IProvisioningCtrlActions pca = BriaVoipService.get().GetController().getProvisioningCtrl().getEvents();
    	pca.removeAllCookies();
    }
    
    @JavascriptInterface
    public void saveParameter(String parameterName, String parameterValue) {
    	IProvisioningCtrlActions pca = BriaVoipService.get().GetController().getProvisioningCtrl().getEvents();
    	// Both name and value are trimmed before they are stored, so " key " and "key" refer to
    	// the same entry; getParameter trims the name the same way.
    	pca.saveCcsOnboardingData(parameterName.trim(), parameterValue.trim());
    }
    
    @JavascriptInterface
    public String getParameter(String parameterName) {
    	IProvisioningCtrlActions pca = BriaVoipService.get().GetController().getProvisioningCtrl().getEvents();
    	return pca.getCcsOnboardingData(parameterName.trim());
    }

    @JavascriptInterface
	public void sendMessage(String message) {
    	// A null message shows nothing; any other message is trimmed and shown briefly.
    	if(message != null) {
    		CustomToast.makeCustText(context, message.trim(), Toast.LENGTH_SHORT).show();
    	}
	}

    @JavascriptInterface
	public String getCcsOnboardingURL() {
    	IProvisioningCtrlActions pca = BriaVoipService.get().GetController().getProvisioningCtrl().getEvents();
    	return pca.getCcsOnboardingURL();
    }

    @JavascriptInterface
	public boolean isInternetConnected() {
		ConnectivityManager conMan = null;
		NetworkInfo netInfo = null;
		
		// Any failure while getting the service or the network info leaves netInfo null, so the
		// page gets false instead of an exception.
		try{
			conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			netInfo = conMan.getActiveNetworkInfo();
		}catch(Exception ex){}
		
		return (netInfo != null && netInfo.isConnected());
    }

    @JavascriptInterface
	public String getLocalConnectingPageName() {
    	IProvisioningCtrlActions pca = BriaVoipService.get().GetController().getProvisioningCtrl().getEvents();
    	return pca.getLocalConnectingPageName();
    }

	@JavascriptInterface
	public String getLocalFailedToConnectPageName() {
		IProvisioningCtrlActions pca = BriaVoipService.get().GetController().getProvisioningCtrl().getEvents();
		return pca.getLocalFailedToConnectPageName();
	}

	@JavascriptInterface
	public String getLocalizedString(String str){
		String out = "";
		try {
			// Looks up the resource string for str and renders it as HTML, keeping only the text:
			// a resource "<b>Hi</b>" returns "Hi". A RuntimeException anywhere in this yields an
			// empty string.
			Spanned sp = Html.fromHtml(Utils.getResourceString(str));
			out = sp.toString();
		} catch (RuntimeException rex){ }
		return out;
	}
}
