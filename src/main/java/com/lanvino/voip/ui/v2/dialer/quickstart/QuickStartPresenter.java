/*
 * Presenter that owns the quick-start data provider and runs a chosen item. executeQuickStartItem
 * offers the item to the registered listener first. If there is no listener, or the listener
 * declines, the presenter performs the action itself through the phone controller and passes any
 * resulting error title and text back to the listener. ITEM_LIST_CHANGED tells a subscribed screen
 * that the provider's list was rebuilt.
 */
package com.lanvino.voip.ui.v2.dialer.quickstart;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.dialer.quickstart.QuickStartDataProvider.EQuickStartItem;

public class QuickStartPresenter extends AbstractPresenter
{
	private static final String TAG = QuickStartPresenter.class.getSimpleName();

	private IQuickStartListener mListener;

	private QuickStartDataProvider mQuickStartDataProvider;

	public interface IQuickStartListener
	{
		/**
		 * Returning true means the listener handled the item itself. Returning false makes the
		 * presenter fall back to its own handling.
		 */
		boolean onExecuteQuickStartItem(EQuickStartItem item);
		void onExecutionError(EQuickStartItem item, String errorTitle, String errorMessage);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		// The provider exists only after onCreate, so getQuickStartItemDataProvider returns null
		// before then.
		mQuickStartDataProvider = new QuickStartDataProvider(getContext());
	}

	public void setListener(IQuickStartListener listener)
	{
		mListener = listener;
	}

	public ISimpleDataProvider<IconizedListItem> getQuickStartItemDataProvider()
	{
		return mQuickStartDataProvider;
	}

	private void refreshItemList()
	{
		mQuickStartDataProvider.refresh();
		// The event is fired after the rebuild, so a subscriber redrawing on it reads the new
		// list.
		firePresenterEvent(Events.ITEM_LIST_CHANGED);
	}

	public void executeQuickStartItem(EQuickStartItem item)
	{
		// Short-circuiting means onExecuteQuickStartItem is never called when mListener is null.
		if(mListener == null || mListener.onExecuteQuickStartItem(item) == false)
		{
			String errorMsg = null;
			String errorTitle = "Error";
			// These flags are re-read at click time. They stay false without a registered account,
			// so CallGrabber and MeetMeConf then do nothing and report no error.
			boolean callGrabberEnb = false, meetMeEnb = false;
			Account primaryAccount = Controllers.get().accounts.getPrimaryAccount();
			if(primaryAccount != null && primaryAccount.isRegistered())
			{
				callGrabberEnb = primaryAccount.getBool(EAccSetting.GenbandAccEnableCallGrabber);
				meetMeEnb = primaryAccount.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
			}
			boolean voipAvailable = Controllers.get().phone.isVoIPOutgoingCallAvailable();

			switch(item)
			{
				case VoiceMail:
					if(primaryAccount != null)
						errorMsg = Controllers.get().phone.callVoiceMail(primaryAccount.getStr(EAccSetting.Nickname));
					break;
				case PullCall:
					if(primaryAccount == null || !Controllers.get().phone.pullCall(primaryAccount.getStr(EAccSetting.Nickname)))
					{
						errorMsg = getString(R.string.tPullCallFailed);
						errorTitle = getString(R.string.tPullCall);
					}
					break;
				case CallGrabber:
					if(callGrabberEnb)
						errorMsg = Controllers.get().phone.callGrabber(primaryAccount.getStr(EAccSetting.Nickname), voipAvailable);
					break;
				case PushToCell:
					// pushToCell reports success as a boolean, so a fixed message is used on
					// failure. An empty nickname is passed when there is no account.
					if(!Controllers.get().phone.pushToCell(primaryAccount == null ? "" : primaryAccount.getStr(EAccSetting.Nickname)))
						errorMsg = "Failed to place Cell Call!";
					break;
				case PushToVoip:
					errorMsg = Controllers.get().phone.pushToVoip(primaryAccount == null ? "" : primaryAccount.getStr(EAccSetting.Nickname));
					break;
				case MeetMeConf:
					if(meetMeEnb)
						errorMsg = Controllers.get().phone.meetMeConference(primaryAccount.getStr(EAccSetting.Nickname));
					break;
				// CallBack and PrefixCall reach this branch, so they only take effect when the
				// listener handles them.
				default:
					Log.w(TAG,"Unknown quick start item: "+item);
			}

			// Errors are dropped when no listener is set.
			if(errorMsg != null && mListener != null)
			{
				mListener.onExecutionError(item, errorTitle, errorMsg);
			}
		}
	}

	public static enum Events implements IPresenterEventTypeEnum
	{
		ITEM_LIST_CHANGED,
		;

		@Override
		public IPresenterEventTypeEnum getType()
		{
			// Returning the constant itself lets subscribers compare event types with ==.
			return this;
		}
	}
}
