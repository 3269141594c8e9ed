/*
 * Presenter that holds one XMPP buddy, looked up by id, and turns its data into values a details
 * view can show directly: a circular photo, View visibility flags and a list of detail rows. It
 * registers with the presence, buddy and accounts observables in onCreate and unregisters in
 * onDestroy. Of its many callbacks, only the two presence ones act; they update the cached buddy's
 * presence. Callers should call setActiveContact first, because most getters dereference mBuddy
 * without a null check. isBuddyLoaded reports whether a lookup has succeeded.
 */
package com.lanvino.common.uiframework.presenters.impl;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.datatypes.ListItemDetail;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;

public class XMPPBuddyDetailsPresenter extends AbstractPresenter implements IBuddyCtrlObserver, 
IPresenceCtrlObserver, IAccountsCtrlObserver{
	private final String TAG = XMPPBuddyDetailsPresenter.class.getSimpleName();
	
	public static final String KEY_BUDDY_ID = "KEY_BUDDY_ID";
	
	/**
	 * Events this presenter fires to its view; getType returns the constant itself, so each value
	 * serves as its own event type.
	 */
	public enum Events implements IPresenterEventTypeEnum{
		BUDDY_DETAILS_CHANGED,
		BUDDY_PRESENCE_CHANGED;
		
		@Override
		public IPresenterEventTypeEnum getType(){
			return this;
		}
	}
	/**
	 * Id last passed to setActiveContact; it stays null until that is called.
	 */
	private String mActiveBuddyId;
	/**
	 * Stays null until a lookup returns an XmppBuddy; a later failed lookup leaves the previous
	 * buddy in place.
	 */
	private XmppBuddy mBuddy;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Observables.get().presence.attachObserver(this);
		Observables.get().buddy.attachObserver(this);
		Observables.get().accounts.attachObserver(this);
	
	}

	@Override
	public void onDestroy() {
		// Detaches the same three observers attached in onCreate, so callbacks stop once the
		// presenter is destroyed.
		Observables.get().presence.detachObserver(this);
		Observables.get().buddy.detachObserver(this);
		Observables.get().accounts.detachObserver(this);
		super.onDestroy();
	}

	//***** Listeners overrides *****
	
	@Override
	public void onRemoteEndPresenceChanged(String accId, String remoteAddr, Presence.EPresenceStatus presenceStatus, String presenceNote) {
		//need to notify view
		if(mBuddy != null && remoteAddr.equals(mBuddy.getImAddress())){
			// Only a remote address equal to the buddy's IM address gets here, and accId is
			// ignored. The existing Presence object is changed in place and then the view is told
			// through BUDDY_PRESENCE_CHANGED.
			mBuddy.getPresence().setStatus(presenceStatus);
			mBuddy.getPresence().setPresenceNote(presenceNote);
			firePresenterEvent(Events.BUDDY_PRESENCE_CHANGED);
		}
	}
	
	//******* Buddy listeners *******
	
		@Override
		public void onPresenceUpdate(Presence aPresence) {}

		@Override
		public void onSubscriptionRequest() {}

		@Override
		public void onBuddyRequestNumberChanged(int newRequestCount, int allRequestsCount) {}

		@Override
		public void onBuddyListUpdated() {}

		@Override
		public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {}

		@Override
		public void onPrimaryAccountChanged(Account aAccount) {}

		@Override
		public void onAccountStatusChanged(Account aAccount) {}

		@Override
		public void onAccountsChanged(AccountsChangeInfo info) {}

		@Override
		public void onVpnConnectionFailed(int event, String stringSet) {}
		
		@Override
		public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {}
	
		//***** Utility methods for buddy data management/view simplification *****
		
		public void setActiveContact(String contact_id){
			mActiveBuddyId = contact_id;
			// Loads the buddy immediately, so the getters can be used right after this call.
			refreshBuddyData();
		}
		
		public void refreshBuddyData(){
			// A result that is not an XmppBuddy, including null, fails the instanceof test. mBuddy
			// then keeps its old value and only an error is logged.
			Buddy buddy = Controllers.get().buddy.getBuddy(mActiveBuddyId);
			if(buddy instanceof XmppBuddy){
				mBuddy = (XmppBuddy)buddy;
			}else{
				Log.e(TAG, "buddy not reference xmppbuddy");
			}
		}
		
		public boolean isBuddyLoaded(){
			return mBuddy != null;
		}
		
		//***** Getter methods for view data simplification *****
		
		public String getBuddyDisplayName(){
			return mBuddy.getDisplayName();
		}
		
		public String getBuddyImAddress(){
			return mBuddy.getImAddress();
		}
		
		public Bitmap getBuddyPhoto() {
			Bitmap buddyPhotoBitmap = mBuddy.getAvatarIcon();
			if(buddyPhotoBitmap == null) {
				// Falls back to a bundled default picture when the buddy has no avatar. The cast
				// needs that resource to load as a BitmapDrawable.
				Drawable lPhoto = Utils.getResourceBitmapDrawable("contact_default_picture");
				buddyPhotoBitmap = ((BitmapDrawable) lPhoto).getBitmap();
			}
			// The avatar and the default picture both go through the same circular crop.
			buddyPhotoBitmap = Controllers.get().image.cropToCircle(buddyPhotoBitmap);
			return buddyPhotoBitmap;
		}
		
		public int getBuddyAccountVisibility() {
			// The account row is shown only when the buddy has an account value.
			return mBuddy.getAccount() != null ? View.VISIBLE : View.GONE;
		}
		
		public String getBuddyAccount() {
			// Resolves the buddy's account value to an Account and reads its AccountName. Pair it
			// with getBuddyAccountVisibility, which hides the row when there is no account.
			return mControllers.accounts.getAccount(mBuddy.getAccount()).getStr(EAccSetting.AccountName);
		}
		
	    /**
	     * Rows come in this order: the IM address (flag false), then each vCard phone, then the
	     * vCard email (flag true). For example, a buddy with an address, two phones and no email
	     * yields 3 rows. An empty address or email is skipped.
	     */
	    public ArrayList<ListItemDetail> getXmppBuddyDetails() {
	    	
	    	ListItemDetail item;
	    	ArrayList<ListItemDetail> retLst = new ArrayList<ListItemDetail>();
	    	
	    	//Add im address
	    	if (!TextUtils.isEmpty(mBuddy.getImAddress())) {
	    		item = new ListItemDetail(mBuddy.getImAddress(), false);
	    		retLst.add(item);
	    	}
	    	
	    	if (mBuddy.getVCard() != null) {
	    		
	    		//Add phones
	    		if (mBuddy.getVCard().getPhoneList() != null && !mBuddy.getVCard().getPhoneList().isEmpty()) {
		    		for (VCard.PhoneNumberType phone : mBuddy.getVCard().getPhoneList()) {
			    		item = new ListItemDetail(phone);
			    		retLst.add(item);	    			
		    		}		    		
		    	}
		    	
		    	//Add email
		    	if (!TextUtils.isEmpty(mBuddy.getVCard().getEmail())) {
		    		item = new ListItemDetail(mBuddy.getVCard().getEmail(), true);
		    		retLst.add(item);
		    	}
	    	}
	    	
	    	return retLst;
        }
	    
	    public int getBuddyUnblockVisibility() {
	    	// Shown only when the ImPresence setting is on and the buddy's status is eBlocked. The
	    	// null checks make this safe to call before a buddy loads.
	    	if(mControllers.settings.getBool(ESetting.ImPresence) && 
	    			mBuddy != null && 
	    			mBuddy.getPresence() != null && 
	    			mBuddy.getPresence().getStatus() == Presence.EPresenceStatus.eBlocked ) {
	    		return View.VISIBLE;
	    	}
	    	return View.GONE;
	    }
	    
	    //***** Video enabling validation methods ***** 
	    public int getSmsVisibility(){	    	
	        // SMS needs both the global Sms setting and the primary account's IsSMS flag. With no
	        // primary account the result is GONE.
	        boolean lbSMSEnabled = mControllers.settings.getBool(ESetting.Sms);
	        Account loAccount = mControllers.accounts.getPrimaryAccount();
	        if (loAccount != null)
	            lbSMSEnabled = lbSMSEnabled && loAccount.getBool(EAccSetting.IsSMS);
	        else
	            lbSMSEnabled = false;
	        	        
	    	return (lbSMSEnabled ? View.VISIBLE : View.GONE);
	    }
	    
		public int getVideoVisibility(){
	        // Video needs the video feature to be available and the VideoEnabled setting to be on.
	        boolean lbVideoEnabled = mControllers.settings.checkAppFeature(ESetting.FeatureVideo) && mControllers.settings.getBool(ESetting.VideoEnabled);
			return lbVideoEnabled ? View.VISIBLE : View.GONE;
		}

		@Override
		public void onBuddyPresenceChanged(Presence aPresence) {
			// Unlike onRemoteEndPresenceChanged, this replaces the whole Presence object and fires
			// no event.
			if(mBuddy != null && aPresence.getAddress().equals(mBuddy.getImAddress())){
				mBuddy.setPresence(aPresence);
			}
		}
		
		public Presence getBuddyPresence(){
			// May return null, a case that getBuddyUnblockVisibility already checks for.
			return mBuddy.getPresence();
		}
}
