/*
 * Connects the call-management screens to the core call-management controller and, when the
 * FeatureProvisioning setting is on, to provisioning login events. Calls from the UI are passed
 * straight to the core controller. Events from the core controller, such as active-rule updates,
 * E911 web-view requests and refreshes, are sent on to UI observers as INotificationAction objects
 * through notifyObserver. Observers are attached in the constructor and detached in
 * onUiCtrlShutDown, which also clears the core-controller reference, so UI calls that use it
 * cannot be made after shutdown. The class also keeps the selected CallManagementItem and reads
 * connection type and signal strength from the network controller.
 */
package com.lanvino.voip.uicontroller.callmanagement;

import android.telephony.SignalStrength;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserverCallMgmt;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.List;

public class CallManagementUICtrl
        extends SpecUICtrl<ICallManagementUICtrlObserver, ICallManagementUICtrlActions, ICallManagementUICtrlActions.ECallManagementUIState>
        implements ICallManagementCtrlObserver,
        ICallManagementUICtrlActions,
        IUIBaseType.CallManagementinterface,
        IProvisioningUiCtrlObserverCallMgmt
{
    private IController mCtrl;
    private IUIController mUiCtrl;
    /**
     * Taken once in the constructor and set to null on shutdown.
     */
    private ICallManagementCtrlEvents mCallManagementController;

    /**
     * The item the UI has selected, kept only in this object and never passed to the core
     * controller.
     */
    private CallManagementItem mCallManagementItem;

    /**
     * False until a logout is seen, so the first login after startup triggers no refresh.
     */
    private boolean mWebviewRefreshRequired = false;



    public CallManagementUICtrl( IController aCtrl, IUIController aUICtrl)
    {
        mCtrl=aCtrl;
        mUiCtrl = aUICtrl;
        mCallManagementController = mCtrl.getCallManagementCtrl().getEvents();
        mCtrl.getCallManagementCtrl().getObservable().attachObserver(this);
        // The setting is checked again at shutdown, so attach and detach follow the same
        // condition.
        if(mUiCtrl.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioning)){
            mUiCtrl.getProvisioningUICBase().getObservable().attachObserver(this);
        }
    }

    @Override
    public ICallManagementUICtrlActions getUICtrlEvents()
    {
        return this;
    }

    @Override
    public void onUiCtrlShutDown() {
        mCtrl.getCallManagementCtrl().getObservable().detachObserver(this);
        // From here on, getItems, getItem, hasActiveRule and the other calls that use this field
        // cannot be made.
        mCallManagementController = null;
        if(mUiCtrl.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioning)) {
            mUiCtrl.getProvisioningUICBase().getObservable().detachObserver(this);
        }
    }

    @Override
    public List<CallManagementItem> getItems()
    {
        return mCallManagementController.getItems();
    }

    /**
     * Finds a name with a case-insensitive match, checking top-level items and one level of
     * sub-items, and returns null when nothing matches. For example, for a "Forwarding" item with
     * a sub-item named "busy", getItem("BUSY") returns that sub-item.
     */
    @Override
    public CallManagementItem getItem( String aName)
    {
        CallManagementItem tempItem = null;
        for(CallManagementItem m: mCallManagementController.getItems()) {
            if (m.getName().equalsIgnoreCase(aName)) {
                tempItem = m;
                break;
            }
            // Only direct sub-items are searched; deeper levels are not.
            if(m.hasSubItems()){
                for(CallManagementItem n: m.getSubItems()){
                    if (n.getName().equalsIgnoreCase(aName)) {
                        tempItem = n;
                        break;
                    }
                }
            }
        }

        return tempItem;
    }

    @Override
    public boolean hasActiveRule()
    {
        return mCallManagementController.hasActiveRule();
    }

    @Override
    public void webViewFinishedLoading(String aUrl, String aTitle)
    {
        Log.d("CallManagementUICtrl","Page Title is: "+aTitle);
        // The title is logged first and then passed on with the URL, so the core controller can
        // act on the page that loaded.
        mCallManagementController.webViewFinishedLoading(aUrl,aTitle);
    }

    /**
     * Passes the flag from the core controller on to UI observers without changing it.
     */
    @Override
    public void onActiveRuleUpdated(boolean isFromTitleHash)
    {
        fireOnActiveRuleUpdated(isFromTitleHash);
    }

    protected void fireOnActiveRuleUpdated(final boolean isFromTitleHash){
        notifyObserver(new INotificationAction<ICallManagementUICtrlObserver>() {
            @Override
            public void execute(ICallManagementUICtrlObserver aObserver) {
                aObserver.onActiveRuleUpdated(isFromTitleHash);
            }
        });
    }

    /**
     * Used when the UI asks for a refresh, while onRefreshWebView handles a request from the core
     * controller; both call onRefreshWebview on each observer with the same item.
     */
    protected void fireOnRefreshWebview(final CallManagementItem aCallManagementItem){
        notifyObserver(new INotificationAction<ICallManagementUICtrlObserver>() {
            @Override
            public void execute(ICallManagementUICtrlObserver aObserver) {
                aObserver.onRefreshWebview(aCallManagementItem);
            }
        });
    }

    @Override
    public void requestActiveRule()
    {
        mCallManagementController.requestActiveRule();
    }


    @Override
    public CallManagementItem getCallManagementItem() {
        return mCallManagementItem;
    }

    @Override
    public void setCallManagementItem(CallManagementItem aCi) {
        this.mCallManagementItem = aCi;
    }

    /**
     * The core controller calls this once the E911 view is ready, after requestE911WebViewDisplay
     * asked for it.
     */
    @Override
    public void onE911WebViewDisplayRequested() {
        notifyObserver(new INotificationAction<ICallManagementUICtrlObserver>() {
            @Override
            public void execute(ICallManagementUICtrlObserver
                                        aObserver)
            {
                aObserver.onE911WebViewDisplayRequested();
            }
        });

    }

    @Override
    public void onRefreshWebView(final CallManagementItem aCi){
        notifyObserver(new INotificationAction<ICallManagementUICtrlObserver>() {
            @Override
            public void execute(ICallManagementUICtrlObserver
                                        aObserver)
            {
                aObserver.onRefreshWebview(aCi);
            }
        });

    }

    @Override
    public void requestE911WebViewDisplay() {
        // Ask the core to get the E911 web-view
        mCallManagementController.requestE911WebView();

    }

    /**
     * No request goes to the core controller: the item goes straight to the UI observers.
     */
    @Override
    public void refreshWebview(CallManagementItem aCi) {
        fireOnRefreshWebview(aCi);
    }

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState aLoginState)
    {
        // After a logout, the blocked-number page is refreshed on the next login
        if(aLoginState == EProvisioningLoginState.LoggedIn){
            // Example: LoggedOut sets the flag, the next LoggedIn refreshes once and clears it,
            // and a second LoggedIn does nothing. Repeated logouts still give just one refresh,
            // and any other login state is ignored.
            if(mWebviewRefreshRequired){
                mCallManagementController.refreshBlockedNumberWebView();
                mWebviewRefreshRequired = false;
            }
        }else if(aLoginState == EProvisioningLoginState.LoggedOut){
            mWebviewRefreshRequired = true;
        }
    }

    @Override
    public void showRegEventDialog() {

    }

    @Override
    public Object[] getParams()
    {
        return null;
    }

    /**
     * Only login-state changes are acted on; provisioning errors are ignored here.
     */
    @Override
    public void onProvisioningError(ProvisioningError error) {

    }

    /**
     * Returns None when either the network controller or its events object is missing, so callers
     * never get null.
     */
    @Override
    public INetworkCtrlObserver.EConnType getConnectionType()
    {
        IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mCtrl.getNetworkCtrl();
        if (networkCtrl != null)
        {
            INetworkCtrlEvents networkEvents = networkCtrl.getEvents();
            return networkEvents != null ? networkEvents.getConnectionStatus() : INetworkCtrlObserver.EConnType.None;
        }
        return INetworkCtrlObserver.EConnType.None;
    }

    /**
     * Returns null when the network controller or its events object is missing, so callers must
     * check for null.
     */
    @Override
    public SignalStrength getSignalStrength()
    {
        SignalStrength signalStrength = null;
        IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mCtrl.getNetworkCtrl();
        if (networkCtrl != null)
        {
            INetworkCtrlEvents networkEvents = networkCtrl.getEvents();
            if (networkEvents != null)
            {
                signalStrength = networkEvents.getConnectivityCtrl().getSignalStrength();
            }
        }

        return signalStrength;
    }



}
