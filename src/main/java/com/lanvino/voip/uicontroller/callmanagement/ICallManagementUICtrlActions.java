/*
 * Lists the calls the UI can make on the call-management UI controller: reading items and
 * active-rule status, reporting that a web page finished loading, asking for the E911 view or a
 * refresh, keeping a selected item, and reading connection type and signal strength.
 */
package com.lanvino.voip.uicontroller.callmanagement;

import android.telephony.SignalStrength;

import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.List;

public interface ICallManagementUICtrlActions extends IUICtrlEvents
{
    List<CallManagementItem> getItems();
    CallManagementItem getItem( String aName);
    boolean hasActiveRule();
    void webViewFinishedLoading(String aUrl, String aTitle);

    void requestActiveRule();

    CallManagementItem getCallManagementItem();
    void setCallManagementItem(CallManagementItem aCi);
    void requestE911WebViewDisplay();
    void refreshWebview(CallManagementItem aCi);

    INetworkCtrlObserver.EConnType getConnectionType();
    SignalStrength getSignalStrength();


    /**
     * Has no constants, so this controller has no UI states to move between.
     */
    public static enum ECallManagementUIState implements IUIStateEnum  {
    }
}
