/*
 * Declares the E911 actions the UI may call: read the formatted address, request an address, and
 * report a loaded page's URL and title.
 */
package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IE911AddressManagementUICtrlActions extends IUICtrlEvents {

    public enum E911AddressManagementUiState implements IUIStateEnum {};

    public String getFormattedE911Address();
    public void requestE911Address();

    public void webViewFinishedLoading( String url, String title );
}
