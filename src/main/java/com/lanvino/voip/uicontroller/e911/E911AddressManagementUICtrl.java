/*
 * Bridges the E911 address controller and UI observers in both directions. UI requests go to the
 * controller's events interface cached at construction: reading the formatted address, requesting
 * an address, and reporting a finished web page load. The instance also registers as the
 * controller's observer and re-fires each address-updated notification to its own UI observers.
 * onUiCtrlShutDown detaches that observer and clears the cached references, so the forwarding
 * methods must not be called afterwards.
 */
package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class E911AddressManagementUICtrl
extends SpecUICtrl<IE911AddressManagementUICtrlObserver, IE911AddressManagementUICtrlActions, IE911AddressManagementUICtrlActions.E911AddressManagementUiState>
implements IE911AddressManagementCtrlObserver, IE911AddressManagementUICtrlActions, IUIBaseType.E911AddressManagement
{
	private IController mCtrl;
	private IE911AddressManagementCtrlEvents mE911AddressManagementController;
	private IUIController mUICtrl;


	/**
	 * The observer is attached here, so updates can arrive as soon as the object exists; this
	 * pairs with the detach in onUiCtrlShutDown.
	 */
	public E911AddressManagementUICtrl( IController aCtrl, IUIController aUIController )
	{
		super();
		mCtrl = aCtrl;
		mUICtrl = aUIController;

		mE911AddressManagementController = mCtrl.getE911AddressCtrl().getEvents();
		mCtrl.getE911AddressCtrl().getObservable().attachObserver(this);
	}

	@Override
	public IE911AddressManagementUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mCtrl.getE911AddressCtrl().getObservable().detachObserver(this);
		mCtrl = null;
		mE911AddressManagementController = null;
	}

    @Override
    public String getFormattedE911Address()
    {
        return mE911AddressManagementController.getFormattedE911Address();
    }

    @Override
    public void requestE911Address()
    {
        mE911AddressManagementController.requestE911Address();
    }

    @Override
    public Object[] getParams()
    {
        return null;
    }

    @Override
    public void onE911AddressUpdated()
    {
        fireOnE911AddressUpdated();
    }

    protected void fireOnE911AddressUpdated()
    {
        notifyObserver( new INotificationAction<IE911AddressManagementUICtrlObserver>() {
            public void execute( IE911AddressManagementUICtrlObserver aObserver ) {aObserver.onE911AddressUpdated();}
        } );
    }

    @Override
    public void webViewFinishedLoading(String url, String title)
    {
        // Only the title is logged; both values are then passed on unchanged.
        Log.d("E911UICtrl", "Page Title is: " + title );

        mE911AddressManagementController.webViewFinishedLoading( url, title );
    }

}
