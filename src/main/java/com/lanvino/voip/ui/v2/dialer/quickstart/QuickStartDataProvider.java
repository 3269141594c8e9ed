/*
 * Builds the list of quick-start actions for the dialer from live phone state, the primary
 * account's settings and global settings. Each available action becomes an IconizedListItem
 * carrying its localized label and icon. The constructor builds the list once, and refresh()
 * rebuilds it in place. getItemsCount and getItemAt only read that cached list, so call-state
 * changes show up only after another refresh.
 */
package com.lanvino.voip.ui.v2.dialer.quickstart;

import android.content.Context;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

public class QuickStartDataProvider implements ISimpleDataProvider<IconizedListItem>
{
	private static final String TAG = QuickStartDataProvider.class.getSimpleName();

	/**
	 * Each constant pairs a label string resource with a drawable resource. CallBack and
	 * PrefixCall pass 0 as their icon id in place of a drawable.
	 */
	public enum EQuickStartItem
	{
		//@formatter:off
		VoiceMail 	 (R.string.tVoiceMail, 		 R.drawable.btn_dialpad_voice_mail),
		CallGrabber  (R.string.tCallGrabberItem, R.drawable.icon_callgrabber),
		PushToCell 	 (R.string.tPushToCellItem,  R.drawable.icon_pushcell),
		PushToVoip   (R.string.tPushToVoIPItem,  R.drawable.icon_callvoip),
		MeetMeConf   (R.string.tMeetMeConferenceItem,  R.drawable.ic_meet),
		PullCall 	 (R.string.tPullCall, R.drawable.icon_pushcell),
		CallBack	 (R.string.tCallBack, 0),
        PrefixCall   (R.string.tPrefixCall, 0);
		//@formatter:on		
 
		private int mStringId;
		private int mIconId;

		private EQuickStartItem(int stringId, int iconId)
		{
			mStringId = stringId;
			mIconId = iconId;
		}

		public int getStringId()
		{
			return mStringId;
		}

		public int getIconId()
		{
			return mIconId;
		}
	}


	private Context mContext;
	/**
	 * The list is rebuilt in place rather than replaced, so a reference to this provider held by
	 * an adapter keeps seeing current contents.
	 */
	private List<IconizedListItem> mQuickStartItemList = new ArrayList<IconizedListItem>();

	public QuickStartDataProvider(Context mContext)
	{
		this.mContext = mContext;
		refresh();
	}

	@Override
	public int getItemsCount()
	{
		return mQuickStartItemList != null ? mQuickStartItemList.size() : 0;
	}

	@Override
	public IconizedListItem getItemAt(int position)
	{
		// The position must lie between 0 and getItemsCount() - 1, otherwise ArrayList throws
		// IndexOutOfBoundsException.
		return mQuickStartItemList.get(position);
	}

	@Override
	public void clean()
	{
		mQuickStartItemList.clear();	
	}

	public void destroy()
	{
		// After destroy the count drops to 0, and refresh() would need a context again to resolve
		// labels.
		mContext = null;
		clean();
	}

	public void refresh()
	{
		// Availability is computed before clearing, and the enum constant is stored as the item id
		// so that click handling can cast it back.
		List<EQuickStartItem> itemList = getAvailableQuickStartItems();
		mQuickStartItemList.clear();
		for(EQuickStartItem item : itemList)
		{
			String name = mContext.getString(item.getStringId());
			mQuickStartItemList.add(new IconizedListItem(item, name, item.getIconId(), null));
		}
	}

	/**
	 * Items are added in a fixed order: MeetMeConf first, then at most one of PushToVoip,
	 * CallGrabber or PushToCell, then PullCall, CallBack, PrefixCall, and VoiceMail always last,
	 * so the result is never empty.
	 */
	private List<EQuickStartItem> getAvailableQuickStartItems()
	{
		ArrayList<EQuickStartItem> result = new ArrayList<EQuickStartItem>();
		Account primaryAccount = null;
		// These defaults mean a missing or unregistered account disables every account-dependent
		// item, and callMode -1 fails each callMode > 0 test.
		boolean callGrabberEnb = false, meetMeEnb = false, voipAvailable, grabCallEnb = false, pushedToCell = false, pushToCellEnb = false;
		int callMode = -1, numOfCalls = 0;

		numOfCalls = Controllers.get().phone.getCallCount();
		pushedToCell = Controllers.get().phone.isPushedToCell();
		voipAvailable = Controllers.get().phone.isVoIPOutgoingCallAvailable();

		primaryAccount = Controllers.get().accounts.getPrimaryAccount();
		if(primaryAccount != null && primaryAccount.isRegistered())
		{
			callGrabberEnb = primaryAccount.getBool(EAccSetting.GenbandAccEnableCallGrabber);
			meetMeEnb = primaryAccount.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
			grabCallEnb = primaryAccount.getBool(EAccSetting.GenbandAccGrabCallEnabled);
			pushToCellEnb = primaryAccount.getBool(EAccSetting.GenbandAccEnablePushToCell);
			callMode = getCallingMode(primaryAccount);
		}
		else
		{
			Log.w(TAG,"Primary account is null or not registered!");
		}

		//Only if the account is Meet-Me enabled, VoIP is available and the calling mode allows it
		if(meetMeEnb && voipAvailable && isMeetMeConfAllowed(callMode))
		{
			result.add(EQuickStartItem.MeetMeConf);
			Log.d(TAG,"meet-me-conference Uri: "+primaryAccount.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri));
			Log.d(TAG,"meet-me-conference access code set: "+(primaryAccount.getStr(EAccSetting.GenbandAccMeetMeAccessCode) != null));
		}

		// With no calls, either PushToVoip or CallGrabber may appear, depending on whether the
		// call was pushed to cell. With exactly one call, only PushToCell may appear. With two or
		// more calls, none of these three appears.
		if(numOfCalls == 0)
		{
			if(pushedToCell)
			{
				if(grabCallEnb && voipAvailable && callMode > 0)
				{
					result.add(EQuickStartItem.PushToVoip);
				}
				else
				{
					Log.w(TAG,"PushToVoIP is not available. Can not move back to VoIP!");
				}
			}
			else
			{
				// && binds tighter than ||. For example, callMode 2 adds CallGrabber even when
				// VoIP is unavailable, while callMode 1 also needs voipAvailable.
				if(callGrabberEnb && (voipAvailable && callMode > 0 || callMode == 2))
					result.add(EQuickStartItem.CallGrabber);

			}
		}
		else if(numOfCalls == 1 && pushToCellEnb && Controllers.get().phone.isCellServiceAvailable())
		{
			result.add(EQuickStartItem.PushToCell);
		}
		
		//Pull/hand-off call quickstart item
		if(Controllers.get().settings.isPullCallEnabled()
				&&  primaryAccount != null
				&&  primaryAccount.getBool(EAccSetting.PullCallEnabled) 
				&&  primaryAccount.getHandOffNumber() != null 
				&& !primaryAccount.getHandOffNumber().equals("") )
		{
			result.add(EQuickStartItem.PullCall);
		}

		
		if(Controllers.get().settings.isCallbackEnabled())
				result.add(EQuickStartItem.CallBack);
		
		if(Controllers.get().settings.isPrefixCallingEnabled())
			result.add(EQuickStartItem.PrefixCall);
		
		result.add(EQuickStartItem.VoiceMail);
		

		return result;
	}

	/**
	 * On Wi-Fi the mode defaults to 1 and is replaced by the account's Wi-Fi calling mode only
	 * when the account enables it. Any other connection type uses the account's mobile-data
	 * calling mode.
	 */
	private int getCallingMode(Account acc)
	{
		int callMode;
		INetworkCtrlObserver.EConnType conType = Controllers.get().network.getConnectionStatus();
		if(conType == INetworkCtrlObserver.EConnType.Wifi)
		{
			callMode = 1;
			if(acc.getBool(EAccSetting.GenbandAccEnableWifiCM))
				callMode = acc.getInt(EAccSetting.GenbandAccWifiCallingMode);
		}
		else
		{
			callMode = acc.getInt(EAccSetting.GenbandMobileDataCallingMode);
		}
		return callMode;
	}

	/**
	 * For example, 1 gives true, while 2 and -1 both give false.
	 */
	private boolean isMeetMeConfAllowed(int callMode)
	{
		return callMode > 0 && callMode != 2;
	}
}
