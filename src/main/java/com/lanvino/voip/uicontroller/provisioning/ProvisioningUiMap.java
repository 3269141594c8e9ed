/*
 * Maps provisioning element names to GUI keys and holds the per-name GUI key visibilities. A
 * subclass fills both in initMap, which the constructor calls after mGuiKeyMap is set.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;

import java.util.HashMap;
import java.util.Map;

public abstract class ProvisioningUiMap {

	
	protected Map<String,IGuiKey> mProvUiMap = new HashMap<String,IGuiKey>();
	protected Map<String,Map<IGuiKey,EGuiVisibility>> mUserProfileVisibilities = new HashMap<String,Map<IGuiKey, EGuiVisibility>>();
	
	protected IGuiKeyMap mGuiKeyMap;
	
	public ProvisioningUiMap(IGuiKeyMap aGuiKeyMap){
		mGuiKeyMap = aGuiKeyMap;
		initMap();
	}
	
	public IGuiKey get(String aElemName){
		return mProvUiMap.get(aElemName);
	}
	
	public Map<String,IGuiKey> getMap(){
		return mProvUiMap;
	}
	
	public Map<String,Map<IGuiKey,EGuiVisibility>> getUserProfileVisibilities(){
		return mUserProfileVisibilities;
	}

	/**
	 * Runs from this constructor, so subclass field initializers have not run yet when it
	 * executes.
	 */
	abstract protected void initMap();
}
