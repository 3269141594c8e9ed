/*
 * Presenter for the screen where users view and change their own presence status and note. It
 * reads the current presence from the presence controller, builds and publishes a new one on
 * request, and saves it to settings only if the controller reports a change. When the
 * passive-presence feature setting is on, it observes presence updates and re-fires them to the
 * view as PRESENCE_UPDATED. A list selection becomes a PRESENCE_CHANGED event carrying the chosen
 * status, without publishing anything.
 */
package com.lanvino.voip.ui.v2.presenters;

import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;

public class ImStatusChangePresenter extends AbstractPresenter implements
		IPresenceCtrlObserver {

	public enum Events implements IPresenterEventTypeEnum {
		PRESENCE_UPDATED,
		PRESENCE_CHANGED;
		@Override
		public IPresenterEventTypeEnum getType() {
			return this;
		}
	}

	/**
	 * Last presence built by publishPresence or read by getActivePresence; getPresence returns the
	 * controller's value without storing it here.
	 */
	private Presence mPresence;

	/**
	 * Registration depends on the feature setting, and onDestroy checks the same setting to decide
	 * whether to detach.
	 */
	public ImStatusChangePresenter(){
		if (Controllers.get().settings.getBool(ESetting.FeaturePassivePresence))
			Observables.get().presence.attachObserver(this);
	}


	@Override
	public void onDestroy(){
		super.onDestroy();
		if (Controllers.get().settings.getBool(ESetting.FeaturePassivePresence))
				Observables.get().presence.detachObserver(this);
	}

	/**
	 * Starts true and the global disable setting can turn it off. When the account-specific mode
	 * is on and a primary account exists, that account's flag decides instead and overrides the
	 * global result. Example: global disable true, account disable flag false, so the method
	 * returns true.
	 */
	public boolean isChangeStatusFeature() {
		boolean changeStatusFeature = true;

		if(Controllers.get().settings.getBool(ESetting.FeatureDisableStatusChange)) {
			changeStatusFeature = false;
		}

		if(Controllers.get().settings.genbandEnabled()) {
			Account genbandAccount = Controllers.get().accounts.getPrimaryAccount();
			if (genbandAccount != null) {
				changeStatusFeature = !genbandAccount.getBool(EAccSetting.GenbandAccDisableChangeMyStatus);
			}
		}

		return changeStatusFeature;
	}

	public Presence getPresence() {
		return mControllers.presence.getPresence();
	}

	/**
	 * The note is hidden when its feature is disabled or when there is no active IM account to
	 * carry it.
	 */
	public boolean shouldHideCustomNote() {
		return mControllers.settings.getBool(ESetting.FeatureDisableMyStatusNote) ||
				mControllers.accounts.getActiveImAccounts().isEmpty();
	}


	@Override
	public void onPresenceUpdate(Presence aPresence){
		firePresenterEvent(Events.PRESENCE_UPDATED, aPresence);
	}

	@Override
	public void onRemoteEndPresenceChanged(String aAccId, String aRemoteAddr, EPresenceStatus aPresenceStatus, String aPresenceMsg) {
		// no need to handle
	}
	public void onSubscriptionRequest(){
		// no need to handle
	}
	public void onBuddyRequestNumberChanged(final int aNewRequestsCount, final int aRequestsCount) {
		// no need to handle
	}

	/**
	 * The presence is published first and then checked with isPresenceChanged. Only a confirmed
	 * change is written to settings; otherwise the user gets a long toast and settings keep the
	 * old value.
	 */
	public void publishPresence(EPresenceStatus status, String userMsg) {
		mPresence = new Presence(null, null);
		mPresence.setStatus(status);
		mPresence.setPresenceNote(userMsg);
		IPresenceCtrlEvents presenceCtrl = Controllers.get().presence;
		presenceCtrl.updatePresence(mPresence, true);
		if (!presenceCtrl.isPresenceChanged()) {
			CustomToast.makeCustText(getCurrentActivity(), LocalString.getStr(R.string.tPresenceCannotBeChanged), Toast.LENGTH_LONG).show();
		}else {
			presenceCtrl.savePresenceToSettings(mPresence);
		}
	}

	public ISimpleDataProvider<EPresenceStatus> getDataProvider() {
		return Controllers.get().presence.getPresenceDataProvider();
	}

	public Presence getActivePresence() {
		mPresence = mControllers.presence.getPresence();
		return mPresence;
	}

	/**
	 * The index is resolved through the same provider the view lists from, so it must be a
	 * position in that provider.
	 */
	public void setSelectedPresenceIndex(int selectedIndex) {
		EPresenceStatus status = getDataProvider().getItemAt(selectedIndex);
		firePresenterEvent(Events.PRESENCE_CHANGED, status);
	}

	/**
	 * Warn only for do-not-disturb, and only while at least one SIP or XMPP account is active.
	 */
	public boolean shouldShowDndWarning(EPresenceStatus status) {
		return status == EPresenceStatus.eDoNotDisturb &&
				!mControllers.accounts.getActiveAccounts(EAccountType.Sip, EAccountType.Xmpp).isEmpty();
	}
}
