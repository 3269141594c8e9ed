package com.lanvino.voip.ui.settings.presenter;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.base.BasePresenter;

import java.util.Locale;
import java.util.Set;

/***
 * Presents data to the main "more" screen.  Here is where we decide if
 * a particular item in a list is visible or not.
 */
public class MainMorePresenter extends BasePresenter
        implements ISettingsObserver, IBillingCtrlObserver, IProvisioningCtrlObserver {
    /**
     * Items start visible. Each case below can only narrow this, and About relies on the default
     * to stay visible.
     */
    private static final String LOG_TAG = MainMorePresenter.class.getSimpleName();
    
    private ISettingsCtrlActions mSettingsCtrl;
    private IMainMorePresenterListener mListener;
    
    /***
     * We store all of the possible items for the listview in this enum
     */
    public enum EMainMoreScreenItem {
    	ExtraSettingsItemOne,
    	Accounts,
    	Preferences,
    	BroadWorks,
    	AdvancedSettings,
        DoNotDisturb,
    	ForwardMyCalls,
        RingMyNumbers,
        BlockedNumbersWebView,
        WebView911,
        Help,
        RemoteDebug,
        About,
        SignOut,
        UpgradeToPremiumInApp,
        SocialMediaShare,
    	Divider
    }
    
    public MainMorePresenter(IController controller) {
		super(controller, null);
        // Every visibility check, URL getter and logout step reads settings through this
        // reference, cast once here from the settings controller's events object.
        mSettingsCtrl = controller.getSettingsCtrl().getEvents();
	}

    @Override
    public void create() {
    	
    	/***
    	 * Attach us as an observer so we can hide/show components when settings change
    	 */
    	mSettingsCtrl.attachObserver(this, ESettingGroup.SettingsData);
        // Billing changes refresh the list and provisioning logout clears web views. destroy()
        // detaches all three observers in reverse order.
        getController().getBillingCtrl().getObservable().attachObserver(this);
        getController().getProvisioningCtrl().getObservable().attachObserver(this);
    }

    @Override
    public void start() { }

    @Override
    public void stop() { }

    @Override
    public void destroy() {
        getController().getProvisioningCtrl().getObservable().detachObserver(this);
        getController().getBillingCtrl().getObservable().detachObserver(this);
    	mSettingsCtrl.detachObserver(this);
    }
    
    public void setListener(IMainMorePresenterListener listener) {
    	// May be null. The fire methods check for null, so events that arrive before a listener is
    	// set are dropped.
    	mListener = listener;
    }
    
    /***
     * Determines the visibility of a list item.
     * @param item the list item
     * @return true for visible, false for gone
     */
    public boolean isItemVisible(EMainMoreScreenItem item) {
    	
    	boolean visible = true;
    	
    	switch(item) {
        	
    	case UpgradeToPremiumInApp:
    	    EBaseLicenseType baseLicenseType = LicenseUtil.getAppBaseLicenseType();
            // Only free and market base licenses can offer the in-app upgrade. Trial and every
            // other license type hide it.
            switch (baseLicenseType) {
            case eFree:
            case eAndroidMarket:
                
                // Even with a qualifying license, the item is hidden when billing is unavailable
                // or the premium features GUI key is Hidden.
                if (item != EMainMoreScreenItem.UpgradeToPremiumInApp ||
                        (!BillingUtils.isBillingAvailable())
                        ||
                        EGuiVisibility.Hidden == getVisibility(R.string.PremiumFeatures_GuiKey)) {
                    visible = false;
                }
                break;
            case eTrial:
                // fall through
            default:
                visible = false;
                break;
            }
            break;
        
        case ExtraSettingsItemOne:
    		/***
    		 * Visible only if the web tab feature is on and a url value is available
    		 */
    		if (!mSettingsCtrl.getBool(ESetting.FeatureShowWebTab) || TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.WebUrl))) {
        		visible = false;
    		}
    		break;
        
        case Accounts:
        	if (EGuiVisibility.Hidden == getVisibility(R.string.Accounts_GuiKey)) {
        		visible = false;
        	}
            break;
            
        case Preferences:
        	if (EGuiVisibility.Hidden == getVisibility(R.string.UserPrefsScreen_PrefKey)) {
                visible = false;
        	}
            break;
            
        case AdvancedSettings:
        	if (EGuiVisibility.Hidden == getVisibility(R.string.AdvancedSettingsGlobalScreen_PrefKey)) {
                visible = false;
        	}
            break;
            
        case BroadWorks:
            // BroadWorks follows the controller's check alone, with no GUI visibility key
            // involved.
            visible = mSettingsCtrl.isBroadworksEnabled();
            break;
            
        case SignOut:
            visible = mSettingsCtrl.getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu);
            break;
            
        case DoNotDisturb:
        case ForwardMyCalls:
        case RingMyNumbers:
        case BlockedNumbersWebView:
            
            /***
             * Call management items are visible only if the call management feature is on
             */
            visible = mSettingsCtrl.getBool(ESetting.FeatureRogersCallManagement);
            break;

        case WebView911:
        	/***
        	 * Check to see if the 911 location feature is set to visible.
        	 */
        	visible = mSettingsCtrl.getBool(ESetting.FeatureRogersE911Address);
            break;
        
        case Divider:
        	/***
        	 * The "Divider" is just a grey line that separates items, it is never reported as visible.
        	 */
        	visible = false;
        	break;
            
        case Help:
            // Help needs all three conditions: the hide flag off, its GUI key not Hidden, and web
            // help on. With web help off the item is gone even when the key shows it.
            visible = !mSettingsCtrl.getBool(ESetting.FeatureHideHelpScreen)
                    && EGuiVisibility.Hidden != getVisibility(R.string.Help_GuiKey) && mSettingsCtrl.getBool(ESetting.FeatureWebHelp);
            break;
            
        case RemoteDebug:
        	visible = mSettingsCtrl.remoteDebugEnabled();
            break;
            
        case About:
            /***
             * About is always visible
             */
            break;
            
        case SocialMediaShare:
            visible = mSettingsCtrl.getBool(ESetting.FeatureSocialMediaShare);
            break;
            
        // Every current constant has its own case. A constant added without one lands here and is
        // hidden, with a warning.
        default:
        	Log.w(LOG_TAG, "isItemVisible - [" + item.name() + "] not handled properly, defaulting to false.");
        	visible = false;
        	break;
    	}
    	
    	return visible;
    }
    
    /***
     * The "about" item may or may not have the "(name of app)" appended to it.  
     * @return true if the app name should be appended
     */
    public boolean isAboutAppendAppName() {
    	// Only the Enabled state appends the name. Hidden and any other state leave the label as
    	// it is.
    	return EGuiVisibility.Enabled == this.getVisibility(R.string.AboutAppendAppName_PrefKey);
    }
    
    /***
     * For special handling of call management items 
     * @param item the list item
     * @return true if the item is a call management item and the feature is on
     */
    public boolean isRmr(EMainMoreScreenItem item) { 
    	
    // BlockedNumbersWebView returns false here, although isItemVisible groups it with these three.
    return mSettingsCtrl.getBool(ESetting.FeatureRogersCallManagement) && (item == EMainMoreScreenItem.DoNotDisturb || item == EMainMoreScreenItem.ForwardMyCalls || item == EMainMoreScreenItem.RingMyNumbers); 
    }
    
    /***
     * For determining if the proper dot colour should be used for the call management items 
     * @param item the list item
     * @return true if the matching call management rule is active
     */
    public boolean isRmrActive(EMainMoreScreenItem item) {
    	boolean result = false;
    	
    	if (mSettingsCtrl.getBool(ESetting.FeatureRogersCallManagement)) {
    		// The controller is fetched only when the feature is on, and items are looked up only
    		// when some rule is active. Any item other than the three keeps false.
    		ICallManagementCtrlEvents callManagementCtrl = getController().getCallManagementCtrl().getEvents();
    		if (callManagementCtrl.hasActiveRule()) {
    			
    			if (item == EMainMoreScreenItem.DoNotDisturb) {
    				result = callManagementCtrl.getItem("call_management_DoNotDisturb").isActive();
    			} else if (item == EMainMoreScreenItem.ForwardMyCalls) {
    				result = callManagementCtrl.getItem("call_management_CallForwarding").isActive();
    			} else if (item == EMainMoreScreenItem.RingMyNumbers) {
    				result = callManagementCtrl.getItem("call_management_RingMyNumbers").isActive();
    			}
    		}
    	}
    	
    	return result;
    }
    
    /***
     * This is the URL to be loaded in the webview, note that we replace the "loginusername" within the URL, with the actual provisioning username 
     * @return the URL with the provisioning username filled in
     */
    public String getExtraSettingsItemUrl() {
    	String extraSettingsItemUrl = mSettingsCtrl.getStr(ESetting.WebUrl);
    	// Every occurrence of the literal "loginusername" is replaced. For example,
    	// "u/loginusername/prefs" with username "user1" becomes "u/user1/prefs".
    	extraSettingsItemUrl = extraSettingsItemUrl.replace("loginusername", mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
    	return extraSettingsItemUrl;
    }
    
	public boolean isFeatureWebHelp() {
		return mSettingsCtrl.getBool(ESetting.FeatureWebHelp);
	}

	public String getWebHelpUrl(Locale currentLocale) {
	    String webHelpUrl = mSettingsCtrl.getStr(ESetting.HelpServerUrl);
		final String langCode = currentLocale.getLanguage();
		// The placeholder is filled before branding, so branding sees the final path. For example,
		// "help/${langCode}/index" under a French locale becomes "help/fr/index".
		webHelpUrl = webHelpUrl.replace("${langCode}", langCode);
		webHelpUrl = LocalString.getBrandedString(webHelpUrl);
		return webHelpUrl;
	}
	
    public void provisioningLogOut() {
        // With provisioning-once on, provisioning is switched back on first, so the check below
        // passes and logOut() runs.
        if (mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce)) {
            mSettingsCtrl.set(ESetting.FeatureProvisioning, true);
        }
        
        if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning)) {
        	//nullify prov password for log out, if needed
		    if (mSettingsCtrl.getBool(ESetting.FeatureClearPasswordOnProvLogout)){
	            // The password is cleared and committed in its own transaction before logOut() is
	            // called, so it is already empty when logout starts.
	            SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
	            transaction.set(ESetting.ProvisioningPassword, "");
	            transaction.commitUpdates();
            }
            
        	IProvisioningCtrlActions provCA = getController().getProvisioningCtrl().getEvents();
            provCA.logOut();
        }
    }
    
    
    /***
     * Listening for when the items in the settings change, we'll use them to determine what items are enabled and disabled
     */
    @Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
        // Only a change to GuiVisibilities refreshes the list. Other settings read by
        // isItemVisible do not trigger a refresh from here.
        if (changedSettings.contains(ESetting.GuiVisibilities)) {
        	fireOnRefreshItems();
        }
	}
    

    @Override
    public void onItemPurchasedStateChange(EBillingItem item, boolean isPurchase) {
        // A change for any billing item, purchase or not, refreshes the whole list.
        fireOnRefreshItems();
    }

    @Override
    public void onBillingNotificationPending() { }

    
	/***
	 * We've detected that a feature changed, if there is a listener set, then have it refresh the items
	 */
	private void fireOnRefreshItems() {
		if (mListener != null) {
			mListener.onRefreshItems();
		}
	}

    private void fireOnClearWebViews() {
        if (mListener != null) {
            mListener.onClearWebViews();
        }
    }
    
    public interface IMainMorePresenterListener {
    	void onRefreshItems();
    	void onClearWebViews();
    }

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
        /*
         * Only the logged out state requires the web views to be cleared.
         */
        if (EProvisioningLoginState.LoggedOut == loginState) {
            fireOnClearWebViews();
        }
    }

    @Override
    public void onProvisioningError(ProvisioningError error) {}
}
