/*
 * Shows the list of active IM or SMS sessions, lets the user switch between the two kinds and
 * starts new conversations. The screen registers as an observer of the IM, buddy, presence,
 * optional SMS sync and optional accounts controllers in onCreate, and onDestroy detaches the same
 * set. Each event either reloads the ImListAdapter from the IM controller's active sessions or
 * updates the toolbar. Settings decide whether the IM/SMS filter bar and the presence icon appear.
 * The session type held by the IM controller drives the filter highlight and decides which
 * recipient picker the add action opens; picking a recipient creates a session, records it as the
 * last session and opens the conversation or SMS screen.
 */
package com.lanvino.voip.ui.im.list;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject.ContactType;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.ImpsUtils.EImErrorType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uireusable.dialogs.AbstractBuddyPickerDialog;
import com.lanvino.common.uireusable.dialogs.BuddyMultiPickerDialog;
import com.lanvino.common.uireusable.dialogs.GenbandFriendsPickerDialog;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.misc.BuddyListAdapter;
import com.lanvino.voip.ui.im.misc.DialogSearchWatcher;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents.EContactFilterType;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.List;

public class ImListScreen extends IMBaseScreen implements OnClickListener, IImUICtrlObserver, IContactsUICtrlObserver, ISmsSyncUICtrlObserver,
	IBuddyUICtrlObserver, IPresenceUIObserver, OnScrollListener
{
	private static final String LOG_TAG                  = ImListScreen.class.getSimpleName();
	/**
	 * Upper bound, in seconds, for how long onMessageDeliveryFailed keeps a delivery error toast
	 * on screen, whatever the MsgDelErrorDisplayTime setting asks for.
	 */
	private static final int    MAX_ERROR_DISPLAY_TIME   = 10;     // seconds

	
	/**
	 * Injected views are bound through the Inject annotation rather than findViewById, unlike
	 * mSmsSyncProgress, which the constructor looks up by hand.
	 */
	@Inject(id = R.id.im_list_message_list, back=ESetting.ColorSelection)
	private ListView                mListView;

	@Inject(id = R.id.im_list_filter_sms, col=false)
	private TextView                mSwitchToSms;

	@Inject(id = R.id.im_list_filter_im, col=false)
	private TextView				mSwitchToIm;

	@Inject(id = R.id.im_list_filter_bar, tag=5, back=ESetting.ColorNavBar)
	private ViewGroup				mFilterBar;

	
	/**
	 * One watcher instance is reused by every buddy selector dialog; showOldBuddyPicker points it
	 * at the new clear button and adapter each time it builds a dialog.
	 */
	private DialogSearchWatcher     mBuddySearchTextWatcher = new DialogSearchWatcher();
	
	/**
	 * The three dialog fields hold whichever recipient picker is open, so that onStop can dismiss
	 * it; mBuddySelectDialog is also checked by onRemoteEndPresenceChanged to push presence
	 * changes into an open selector.
	 */
	private Dialog                  mBuddySelectDialog;
	private AbstractBuddyPickerDialog mBuddyPickerDialog;
	private BuddyMultiPickerDialog mMultiPickerDialog;

	/**
	 * Visible only between onSmsSyncStarted and the next success, failure or pause callback.
	 */
	private ProgressBar             mSmsSyncProgress;
	private ImListAdapter           mAdapter;

	

	public ImListScreen(final MainActivity aActivity)
	{
		super(aActivity);
		// The adapter is built before the views are configured because it is also installed below
		// as the list's item click and context menu listener.
		mAdapter = new ImListAdapter(this);
		mSmsSyncProgress = (ProgressBar) getScreenLayout().findViewById(R.id.im_list_progress);

		if (mSwitchToSms != null)
		{
			mSwitchToSms.setOnClickListener(this);
		}

		if (mSwitchToIm != null)
		{
			mSwitchToIm.setOnClickListener(this);
		}
		
		// This layout also holds a recycler view, a left toolbar slot and a new-IM button that
		// this screen does not use; they are hidden so that only the ListView shows the sessions,
		// and new sessions start from the options menu instead.
		getScreenLayout().findViewById(R.id.im_list_recycler_view).setVisibility(View.GONE);
		getScreenLayout().findViewById(R.id.screen_toolbar_left).setVisibility(View.GONE);
		getScreenLayout().findViewById(R.id.im_list_new_im).setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		
		if (mListView != null)
		{
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(mAdapter);
			mListView.setOnCreateContextMenuListener(mAdapter);
			mListView.setOnScrollListener(this);
		}
	}

	
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.im_list_screen;
	}


	@Override
	public EScreen getScreen()
	{
		return EScreen.ImSessionScreen;
	}
	
	
	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Im;
	}

	

	
	/*****************************************
	 * 
	 * Activity Lifecycle 
	 * 
	 *****************************************/

	@Override
	protected void onCreate()
	{
		super.onCreate();
		// Each observer attached here has a matching detach in onDestroy under the same condition;
		// the SMS sync and accounts registrations are conditional, so any change to those
		// conditions must be made in both places.
		getMainActivity().getUIController().getImUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getBuddyUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getPresenceUICBase().getObservable().attachObserver(this);
		
		if(getMainActivity().getUIController().getSmsSyncUICBase() != null)
		{
			getMainActivity().getUIController().getSmsSyncUICBase().getObservable().attachObserver(this);
		}
		
		if(mFeatureRcs)
		{
			getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);
		}
	}
	
	
	@Override
	protected void onDestroy()
	{
		Log.d(LOG_TAG, "onDestroy() - ImSessionScreen");
		// The adapter reference is dropped before the observers are detached.
		mAdapter = null;
		getMainActivity().getUIController().getImUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getPresenceUICBase().getObservable().detachObserver(this);

		if(getMainActivity().getUIController().getSmsSyncUICBase() != null)
		{
			getMainActivity().getUIController().getSmsSyncUICBase().getObservable().detachObserver(this);
		}
		if(mFeatureRcs)
		{
			getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
		}
		super.onDestroy();
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		// Remote sync restarts from the first page each time the screen starts: the offset is
		// reset to 0 and the first batch is fetched, and onScroll fetches later batches from
		// there.
		if(mSettingsUICtrl.getBool(ESetting.FeatureRemoteSync))
		{
			IRemoteSyncCtrlActions remoteSyncCtrl = Controllers.get().remoteSync;
			remoteSyncCtrl.setConversationsOffset(0);
			remoteSyncCtrl.fetchConversations(0);
		}
		
		// An unset or unexpected session type falls back to eIM only for the filter highlight
		// below; the controller's stored type is not changed at this point, although
		// updateToolbarAndFilter may overwrite it from the IM and SMS settings.
		ESessionType sessionType = mImUICtrl.getSessionType();
		if (sessionType == null || (sessionType != ESessionType.eIM && sessionType != ESessionType.eSMS))
		{
			Log.e(LOG_TAG, "ESessionType is not set properly");
			sessionType = ESessionType.eIM;
		}
		
		updateToolbarAndFilter(getMainActivity().getUIController().getPresenceUICBase().getUICtrlEvents().getPresence());

		updateFilterButtons(sessionType);
		// Invalidating rather than just notifying tells the list that its old data is no longer
		// valid, so every row is rebuilt from the freshly assigned sessions.
		mAdapter.assignData(mImUICtrl.getAllActiveSessions());
		mAdapter.notifyDataSetInvalidated();
	}


	@Override
	protected void onStop()
	{
		// Any picker still open is closed and the presence icon is removed, so neither remains
		// over the screen that replaces this one.
		dismissDialog(mBuddySelectDialog);
		dismissDialog(mBuddyPickerDialog);
		dismissDialog(mMultiPickerDialog);
		hidePresenceIcon();
		super.onStop();
	}

	@Override
	protected void onRefresh()
	{
		super.onRefresh();
		updateToolbarAndFilter(getMainActivity().getUIController().getPresenceUICBase().getUICtrlEvents().getPresence());
	}


	@Override
	protected void onSaveScreenState(ScreenState aState)
	{
	}


	@Override
	protected boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// The add action is always shown as a toolbar icon, and selecting it is routed through
		// onOptionsItemSelected to handleNewImClick.
		menu.add(0, R.id.miMessagingNew, 0, R.string.tNewImSession)
		.setIcon(recolorForToolbar(R.drawable.icon_add))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item)
	{
		boolean aResult = false;
		switch (item.getItemId())
		{
			case R.id.miMessagingNew:
				handleNewImClick();
				aResult = true;
				break;

			default:
				aResult = super.onOptionsItemSelected(item);
		}

		return aResult;
	}
	
	
	@Override
	protected void onRestoreScreenState(ScreenState aState)
	{
	}
	
	
	/**
	 * Replaces the toolbar navigation icon with a transparent one and removes its click handling.
	 */
	private void hidePresenceIcon()
	{
		mToolbar.setNavigationIcon(R.drawable.transparent);
		
		if(getMainActivity().getSupportActionBar() != null)
		{
			getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
		
		// Removing the listener stops a tap on the now transparent icon from opening the status
		// change screen.
		mToolbar.setNavigationOnClickListener(null);
	}
	
	/**
	 * Turns the toolbar navigation slot into the user's own presence icon; a tap on it goes to
	 * handlePresenceIconClick. The up flag is enabled so that the navigation icon is shown at all.
	 */
	private void showPresenceIcon(int aIconId)
	{
		if(getMainActivity().getSupportActionBar() != null)
		{
			getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		mToolbar.setNavigationOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handlePresenceIconClick();
			}
		});
		
		mToolbar.setNavigationIcon(aIconId);
	}
	
	/********************************************
	 * 
	 * Click handling + helpers 
	 * 
	 ********************************************/
	
	@Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Each filter tap stores the new type in the IM controller and swaps the highlight.
            // The session list itself is not reassigned here.
            case R.id.im_list_filter_sms:
            {
            	mImUICtrl.setSessionType(ESessionType.eSMS);
                updateFilterButtons(ESessionType.eSMS);
                break;
            }
            case R.id.im_list_filter_im:
            {
            	mImUICtrl.setSessionType(ESessionType.eIM);
            	updateFilterButtons(ESessionType.eIM);
                break;
            }
            default:
            {
            	
            }
        }
    }

    
    /**
     * Opens the status change screen only when the user may change the status or the note and at
     * least one account is active. With Genband enabled, the primary account's setting replaces
     * the global status flag; for example, a global flag that allows changes is overridden when
     * the primary account disables status changes.
     */
    private void handlePresenceIconClick()
	{
    	// check presence buttons status
		boolean canChangeStatus = !mSettingsUICtrl.getBool(ESetting.FeatureDisableStatusChange);
		if (mSettingsUICtrl.genbandEnabled())
		{
			Account acc = mAccountsUICtrl.getPrimaryAccount();
			if (acc != null)
			{
				canChangeStatus = !acc.getBool(EAccSetting.GenbandAccDisableChangeMyStatus);
			}
		}

		IAccountsCtrlActions accountsController = Controllers.get().accounts;
		boolean canChangeNote = !mSettingsUICtrl.getBool(ESetting.FeatureDisableMyStatusNote);
		// If both changes are disabled the tap is only logged and no message is shown; the
		// missing-account case below also shows a toast.
		if (!canChangeStatus && !canChangeNote)
		{
			Log.d(LOG_TAG, "Both Status and CustomNote change are disabled, so no ImStatusChangeScreen screen!");
		}
		else if(accountsController.getAccounts(IAccountsFilter.ACTIVE).isEmpty())
		{
			Log.d(LOG_TAG, "There are no registered accounts, so no ImStatusChangeScreen screen!");
			CustomToast.makeCustText(getMainActivity(), R.string.tPresenceCannotBeChanged, Toast.LENGTH_LONG).show();
		}
		else
		{
			Log.d(LOG_TAG, "Change presence status dialog! Number of registered IMPS accs: " + accountsController.getActiveImAccounts().size());
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImStatusChangeScreen);
		}
	}


    /**
     * Checks that a new session of the current type can be started, then opens a recipient picker
     * or shows a toast that explains why not. The message id is narrowed as each check runs, so
     * the toast names the check that failed last.
     */
    private void handleNewImClick()
	{
		Log.d(LOG_TAG, "Creating new IM Session!");
	
		boolean isValid = true;
		ArrayList<Buddy> listOfAllBuddies = null;
		int lErrorMsgId = R.string.tNoBuddiesToastAccountsSMS;

		ESessionType sessionType = mImUICtrl.getSessionType();
		
		if (sessionType == ESessionType.eIM)
		{
			List<Account> xmpps = mAccountsUICtrl.getActiveAccounts(EAccountType.Xmpp);				
			List<Account> sipAccs = mAccountsUICtrl.getActiveAccounts(EAccountType.Sip);
			// Every active XMPP account counts toward the IM-capable total, but SIP accounts count
			// only when their IM/presence setting is on; for example, one XMPP account plus two
			// SIP accounts of which one has IM enabled gives 2.
			int imppsCounter = xmpps.size();
			for(Account tAcc : sipAccs)
			{
				if(tAcc.getBool(EAccSetting.IsIMPresence))
				{
					imppsCounter++;
				}
			}
			isValid = imppsCounter > 0;
			lErrorMsgId = R.string.tNoBuddiesToastAccountsIM;

			if (isValid)
			{
				boolean genband = mSettingsUICtrl.genbandEnabled();
				if (genband)
				{
					// Genband users need at least one friend in the full friends list, which
					// ignores any search filter. Other users need at least one buddy, and that
					// list is the one passed on to the picker.
					List<GenbandContactDataObject> lFriendsList = mGenbandUiCtrl.getFriendsIgnoreSearchList();
					isValid = (lFriendsList.size() != 0);
					lErrorMsgId = R.string.tNoBuddiesToast;
				}
				else
				{
					listOfAllBuddies = Controllers.get().buddy.getListOfAllBuddies();
					isValid = (listOfAllBuddies.size() != 0);
					lErrorMsgId = R.string.tNoBuddiesToast;
				}
			}
		}
		else
		{
			// SMS needs the global SMS setting and at least one active SIP account flagged for
			// SMS; the OR-assignment keeps the flag true once any account sets it.
			boolean enableSms = mSettingsUICtrl.getBool(ESetting.Sms);
			boolean isSmsAccountExists = false;
			List<Account> sipAccs = mAccountsUICtrl.getActiveAccounts(EAccountType.Sip);
			for(Account tAcc : sipAccs)
			{
				isSmsAccountExists |= tAcc.getBool(EAccSetting.IsSMS);
			}

			isValid = (enableSms && isSmsAccountExists);
			if (isValid)
			{
				// Analytics, send an report with the event name.
				sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_ComposeSMS);
			}
			else
			{
				lErrorMsgId = R.string.tNoBuddiesToastAccountsSMS;
			}
		}

		if (isValid)
		{
			// Only the non-Genband IM branch fills listOfAllBuddies, so the SMS and Genband paths
			// pass null here.
			showBuddySelector(listOfAllBuddies);
		}
		else
		{
			CustomToast.makeCustText(getMainActivity(), lErrorMsgId, Toast.LENGTH_SHORT).show();
		}
	}
	
	/********************************************
	 * 
	 * Observer interface implementation 
	 * 
	 ********************************************/


	@Override
	public void onPresenceUpdate(Presence aPresence)
	{
		updateToolbarAndFilter(aPresence);
	}




	@Override
	public void onRemoteEndPresenceChanged(String aAccountId, String aRemoteAddress, final EPresenceStatus aRemoteBuddyPresenceStatus, String aPresenceNote)
	{
		// The session list is refreshed only when an IM session with this remote address exists on
		// this account, which avoids redrawing the list for presence changes of unrelated buddies.
		if(mImUICtrl.sessionExists(aAccountId, aRemoteAddress, ESessionType.eIM, null))
		{
			
			mAdapter.assignData(mImUICtrl.getAllActiveSessions());
			mAdapter.notifyDataSetChanged();
		}
		
		
		// When a buddy selector is open its adapter is updated as well, so the presence shown next
		// to each candidate stays current while the user is choosing.
		if (mBuddySelectDialog == null || !mBuddySelectDialog.isShowing())
		{
			return;
		}

		ListView lListView = (ListView) mBuddySelectDialog.findViewById(R.id.im_buddy_list_lvBuddies);
		BuddyListAdapter bla = (BuddyListAdapter) lListView.getAdapter();
		bla.updateBuddyPresence(aAccountId, aRemoteAddress, aRemoteBuddyPresenceStatus, aPresenceNote);
		bla.notifyDataSetChanged();
	}

	@Override
	public void onMessageQueued(InstantMessage aMessage)
	{
	}


	/**
	 * Chooses a toast text in priority order: the SIP error's user message when that setting is
	 * on, branded or not according to FeatureBrandedSipErrors; then specific texts for the
	 * not-found and not-implemented types; otherwise a generic failure text.
	 */
	@Override
	public void onMessageDeliveryFailed(InstantMessage aMessage)
	{
		Log.e(LOG_TAG, "onMessageDeliveryFailed " + aMessage.getErrorType());
		CustomToast lToastMessage = null;

		boolean lShowFailure = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.SipErrMsgOnMsgDeliveryFailure);
		if (lShowFailure)
		{
			boolean lShowBranded = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureBrandedSipErrors);
			lToastMessage = CustomToast.makeCustText(getMainActivity(), aMessage.getSipError().getUserMsg(lShowBranded), Toast.LENGTH_SHORT);
		}
		else if (aMessage.getErrorType() == EImErrorType.eNotFound)
		{
			lToastMessage = CustomToast.makeCustText(getMainActivity(), R.string.tMessageDeliveryNotFound, Toast.LENGTH_SHORT);
		}
		else if (aMessage.getErrorType() == EImErrorType.eNotImplemented)
		{
			lToastMessage = CustomToast.makeCustText(getMainActivity(), R.string.tMessageDeliveryNotImplemented, Toast.LENGTH_SHORT);
		}
		else
		{
			lToastMessage = CustomToast.makeCustText(getMainActivity(), R.string.tMessageDeliveryFailed, Toast.LENGTH_SHORT);
		}
		lToastMessage.show();

        // Display times of 2 seconds or less rely on the toast's own short duration. Larger values
        // are capped at MAX_ERROR_DISPLAY_TIME and the toast is re-shown every second. For
        // example, 5 gives a timer of (5 - 2) * 1000 + 10 = 3010 ms, and 15 is capped to 10,
        // giving 8010 ms. The extra 10 ms lets the last tick fall inside the timer before onFinish
        // shows it once more.
        int lDisplayTime = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getInt(ESetting.MsgDelErrorDisplayTime);
        if (lDisplayTime > 2)
        {
            if (lDisplayTime > MAX_ERROR_DISPLAY_TIME)
                lDisplayTime = MAX_ERROR_DISPLAY_TIME;
            final CustomToast toast = lToastMessage;

            // keep re-showing the toast so it stays visible for the configured time
            new CountDownTimer((lDisplayTime - 2) * 1000 + 10, 1000)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                    toast.show();
                }

                @Override
                public void onFinish()
                {
                    toast.show();
                }
            }.start();
        }
	}


	@Override
	public void onUserTyping(ImSession aImSession)
	{
	}


	@Override
	public void onMUCRoomActivated(ImSession aImSession)
	{
	}


	@Override
	public void onMessageReceived(InstantMessage aMessage)
	{		
		// Jumping to the first row brings the list to the top when a message arrives; the adapter
		// is only notified, and its data is not reassigned.
		mListView.setSelection(0);
		mAdapter.notifyDataSetChanged();
	}


	@Override
	public void onImSessionListChanged()
	{
		// Re-applies the highlight, because the session type may have changed together with the
		// list. The reload is wrapped so that an exception is only logged instead of leaving this
		// observer callback.
		updateFilterButtons(mImUICtrl.getSessionType());
		try
		{
			mAdapter.assignData(mImUICtrl.getAllActiveSessions());
			mAdapter.notifyDataSetChanged();
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, ex.getMessage());
		}
	}


	@Override
	public void onAccountChangedDeletedOrAdded()
	{
		mAdapter.notifyDataSetChanged();
	}


	@Override
	public void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages)
	{
	}

	
	@Override
	public void onMessagesAddedToSession()
	{
	}

	
	@Override
	public void onImSyncLoadingComplete()
	{
		// When SMS/IM sync finishes, the screen does the same full reload as for a session list
		// change.
		onImSessionListChanged();
	}


	@Override
	public void onError(EImErrorType aImErrorType, BriaError aBriaError, Object aErrorObject)
	{
	}


	@Override
	public void onImUIShutdown()
	{
	}


	@Override
	public void onContactListChanged()
	{
		// The Handler binds to the looper of the thread delivering this callback, so the reload
		// runs later on that thread's queue instead of inside the contact list notification.
		Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mAdapter.assignData(mImUICtrl.getAllActiveSessions());
				mAdapter.notifyDataSetChanged();				
			}		
		});		
	}
	

	@Override
	public void onContactDeleted()
	{
	}


	@Override
	public void onSmsSyncStarted()
	{
		mSmsSyncProgress.setVisibility(View.VISIBLE);
	}


	@Override
	public void onSmsSyncSucceeded()
	{
		mSmsSyncProgress.setVisibility(View.GONE);
	}


	@Override
	public void onSmsSyncFailed()
	{
		mSmsSyncProgress.setVisibility(View.GONE);
	}
	
	@Override
	public void onSmsSyncPaused()
	{
		mSmsSyncProgress.setVisibility(View.GONE);
	}


	@Override
	public void onBuddyListUpdated()
	{
		mAdapter.notifyDataSetChanged();
		
	}


	@Override
	public void onBuddyFilterChanged(EBuddyFilterType aBuddyFilterType)
	{
	}


	@Override
	public void onBuddyRequestNumberChanged(int aNewRequestsCounter, int aAllRequestsCounter)
	{
	}


	@Override
	public void onContactFilterChanged(EContactFilterType aContactFilterType)
	{
	}
	
	/********************************************
	 * 
	 * Visual stuff 
	 * 
	 ********************************************/


	private void updateFilterButtons(final ESessionType aSessionType)
	{
		if (aSessionType == ESessionType.eIM)
		{
			recolorFilters(mSwitchToIm, mSwitchToSms);
		}
		else
		{
			recolorFilters(mSwitchToSms, mSwitchToIm);
		}
	}


	private void recolorFilters(TextView aActiveFilter, TextView aInactiveFilter)
	{
		ColoringHelper.recolorActiveFilter(aActiveFilter, R.drawable.btn_filter_normal);
		ColoringHelper.recolorInactiveFilter(aInactiveFilter, R.drawable.btn_filter_normal);
		aActiveFilter.setPadding(0, 0, 0, 0);
		aInactiveFilter.setPadding(0, 0, 0, 0);
		// The active filter is made non-clickable, so tapping the filter already selected does not
		// fire onClick; only the other filter responds.
		aActiveFilter.setClickable(false);
		aInactiveFilter.setClickable(true);
	}



	/**
	 * For SMS with exactly one candidate account the session is created and the SMS screen opened
	 * without showing any dialog. Otherwise SMS uses the old list dialog, and IM uses the Genband
	 * or multi-select picker, both of which load their own data and ignore aItems.
	 */
	private void showBuddySelector(ArrayList<Buddy> aItems)
	{
		
		final BuddyListAdapter lAdapter = new BuddyListAdapter(getMainActivity(), aItems,
			mSettingsUICtrl.getBool(ESetting.Sms));
		
		int lDialogLabel = R.string.tChooseBuddyRecipient;
		boolean showOldBuddyPicker = true;
		
		ESessionType sessionType = mImUICtrl.getSessionType();
		
		if (sessionType == ESessionType.eSMS)
		{
			lDialogLabel = R.string.tChooseAccountRecipient;
			
			if (lAdapter.getCount() == 1)
			{
				//If only 1 account exists, instant SMS session creation
				Presence lPresence = (Presence) lAdapter.getItem(0);
				// The single adapter item is cast to Presence; its account id and address identify
				// the SMS target.
				final ImSession lImSession = addNewSession(lPresence.getAccountId(), lPresence.getAddress(), sessionType);
				lImSession.setPresence(lPresence);
				mImUICtrl.setLastIMSession(lImSession);
				// Asks the IM controller not to restore a previous SMS screen, because this
				// session is opened directly here.
				mImUICtrl.setRestoreSmsScreen(false);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen, false);
				showOldBuddyPicker = false;
			}
		}
		
		if (showOldBuddyPicker)
		{
			if(sessionType == ESessionType.eSMS)
			{
				showOldBuddyPicker(lAdapter, lDialogLabel, sessionType);
			}
			else
			{
				showBuddyPickerForIm();
			}
		}
	}


	private void showBuddyPickerForIm()
	{		
		boolean genband = mSettingsUICtrl.genbandEnabled();

		if (genband)
		{
			final IDialogUiCtrlActions dialogUiCtrl = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();
			// Each invocation builds a new Genband picker and keeps it in mBuddyPickerDialog, so
			// onStop can dismiss it and the listener below can refer to it.
			mBuddyPickerDialog = GenbandFriendsPickerDialog.create(getMainActivity(), true);
			mBuddyPickerDialog.setInteractionListener(new AbstractBuddyPickerDialog.Listener<GenbandContactDataObject>()
			{
				
				@Override
				public void onNavigationButtonPressed(View v)
				{
					dialogUiCtrl.dismiss(mBuddyPickerDialog);
				}

				@Override
				public void onItemClicked(View item, int index, @Nullable GenbandContactDataObject bdo)
				{
					if (bdo != null)
					{
						Account acc = mAccountsUICtrl.getAccount(bdo.getAccountId());
						if (acc != null)
						{
							// The account's nickname, not its id, is what the IM controller takes
							// as the account identifier, the same as in startChatImmediately and
							// the old picker.
							String accountId = acc.getStr(EAccSetting.Nickname);
							String imName = "#SMS_SESSION#";
							
							String displayName = bdo.getDisplayName();
							
							// Contact id and IM name keep these defaults for any contact type
							// other than the three handled below, and XMPP contacts keep the
							// default contact id of -1.
							int contactId = -1;
							
							if (bdo.getType() == ContactType.ePab)
							{
								ContactFullInfo contactData = GenbandContactDataConversion.getFriendsContactFullInfo(bdo);
								imName = contactData.getExtension();
								contactId = contactData.getId();
							}
							else if (bdo.getType() == ContactType.eSip)
							{
								ContactFullInfo contactData = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().getFullContactData(bdo.getId());
								imName = contactData.getExtension();
								contactId = contactData.getId();
							}
							else if (bdo.getType() == ContactType.eXmpp)
							{
								// For XMPP the address and display name come from the matching
								// buddy when one exists; otherwise the contact's own display name
								// and the default IM name are used.
								Buddy buddy = mBuddyUICtrl.getBuddy(bdo.getPrimaryContact(), bdo.getAccountId());
								
								if (buddy != null)
								{
									imName = buddy.getImAddress();
									displayName = buddy.getDisplayName();
								}
							}
							
							if (acc.isRegistered())
							{
								ImSession imSession = Controllers.get().im.startImSession(accountId, imName, ESessionType.eIM);
								// A null session from the controller means no screen change and no
								// toast; the picker is still dismissed below.
								if (imSession != null)
								{
									imSession.setNickname(displayName);
									imSession.setContactId(contactId);
									getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
									getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
								}
							}
							else
							{
								CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
							}
						}
					}
					dialogUiCtrl.dismiss(mBuddyPickerDialog);
				}
				
			});
			
			dialogUiCtrl.show(mBuddyPickerDialog);
		}
		else
		{
			mMultiPickerDialog = BuddyMultiPickerDialog.create(getMainActivity(), true);
			mMultiPickerDialog.setInteractionListener(new BuddyMultiPickerDialog.Listener()
			{

				
				@Override
				public void onNavigationButtonPressed(View v)
				{
					mMultiPickerDialog.dismiss();
				}

				@Override
				public void onSelected(List<Buddy> buddies)
				{
					// One selected buddy opens a direct IM session through that buddy's presence;
					// any other count goes to a group chat.
					if (buddies.size() == 1)
					{
						startChatImmediately(buddies.get(0).getPresence(), ESessionType.eIM);
					}
					else
					{
						startGroupChat(buddies);						
					}
					mMultiPickerDialog.dismiss();
				}
			});
			mDialogUICtrl.show(mMultiPickerDialog);
		}
	}


	/**
	 * Creates the group chat through ImpsUtils; on success the session is marked as read, made the
	 * last session and opened, and a null result only shows a toast.
	 */
	private void startGroupChat(List<Buddy> aBuddies)
	{
		ImSession imSession = ImpsUtils.createGroupChat(aBuddies);
		if(imSession == null)
		{
			CustomToast.makeCustText(getMainActivity(), R.string.tPresenceCannotBeChanged, Toast.LENGTH_SHORT).show();
		}
		else
		{
			mImUICtrl.markImSessionAsRead(imSession);
			mImUICtrl.setLastIMSession(imSession);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
		}
	}


	/**
	 * Uses the presence's own account if it is registered, otherwise the first active IM account
	 * for the same domain. For example, a buddy on an unregistered account of a domain that
	 * another registered account also serves is reached through that other account.
	 */
	private void startChatImmediately(Presence aPresence, ESessionType sessionType)
	{
		Account acc = mAccountsUICtrl.getAccount(aPresence.getAccountId());
		if (acc == null || !acc.isRegistered())
		{
			List<Account> accounts = mAccountsUICtrl.getActiveImAccountsForDomain(aPresence.getDomain());
			if (!accounts.isEmpty())
			{
				acc = accounts.get(0);
			}
		}
		if (acc != null && acc.isRegistered())
		{
			final ImSession lImSession = addNewSession(acc.getStr(EAccSetting.Nickname), aPresence.getAddress(), sessionType);
			lImSession.setPresence(aPresence);
			if(aPresence.getAccountType() == EAccountType.Sip)
			{
				SipBuddy lBuddy = (SipBuddy) mBuddyUICtrl.getBuddy(aPresence.getAddress(), aPresence.getAccountId());
				if (lBuddy != null)
				{
					lImSession.setContactId(lBuddy.getContactId());
				}
			}
			mImUICtrl.setLastIMSession(lImSession);
			
			// The target screen follows the type of the session the controller returned, not the
			// requested type.
			EScreen targetScreen = (lImSession.getSessionType() == ESessionType.eSMS)? EScreen.ImSmsScreen:EScreen.ImConversationScreen;
			
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, targetScreen, false);
		}
		else
		{
			CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the list-style recipient dialog used for SMS. Choosing an entry starts a session
	 * using the same account fallback as startChatImmediately, then dismisses the dialog and
	 * clears mBuddySelectDialog, which makes onRemoteEndPresenceChanged stop updating it.
	 */
	private void showOldBuddyPicker(final BuddyListAdapter lAdapter, int lDialogLabel, final ESessionType sessionType)
	{
		final EditText lSearchView;
		View lCancelView;
		ListView lListView;
		
		mBuddySelectDialog = new Dialog(getMainActivity(), R.style.AccountsDialogTheme);
		// A plain rectangle tinted white gives the dialog window an opaque white background in
		// place of the theme's own.
		Drawable back = new ShapeDrawable(new RectShape());
		back.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		mBuddySelectDialog.getWindow().setBackgroundDrawable(back);
		mBuddySelectDialog.setContentView(R.layout.im_buddy_list);
		mBuddySelectDialog.setTitle(lDialogLabel);

		lSearchView = (EditText) mBuddySelectDialog.findViewById(R.id.im_buddy_list_search_edit);
		lCancelView = mBuddySelectDialog.findViewById(R.id.im_buddy_list_search_cancel);
		lCancelView.setOnClickListener(null);
		lCancelView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (lSearchView != null)
				{
					lSearchView.setText("");
				}
			}
		});

		mBuddySearchTextWatcher.setClearButton(lCancelView);
		mBuddySearchTextWatcher.setAdapter(lAdapter);
		// Removing before adding ensures the shared watcher is registered on this search field at
		// most once.
		lSearchView.removeTextChangedListener(mBuddySearchTextWatcher);
		lSearchView.addTextChangedListener(mBuddySearchTextWatcher);

		lListView = (ListView) mBuddySelectDialog.findViewById(R.id.im_buddy_list_lvBuddies);
		lListView.setAdapter(lAdapter);
		
		// The buddy list background follows the ColorSelection setting, colored the same way as
		// the main list.
		ViewGroup root = (ViewGroup) mBuddySelectDialog.findViewById(android.R.id.content);
		ArrayList<ColoringData> mapping = new ArrayList<ColoringData>();
		mapping.add(new ColoringData(R.id.im_buddy_list_lvBuddies, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
		ColoringHelper.colorViews(root, mapping);

		final IDialogUiCtrlActions dialogUiCtrl = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();
		
		dialogUiCtrl.show(mBuddySelectDialog, "buddy_selector");

		lListView.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPosition, long aId)
			{
				Presence lPresence = (Presence) lAdapter.getItem(aPosition);
				Account acc = mAccountsUICtrl.getAccount(lPresence.getAccountId());
				if (acc == null || !acc.isRegistered())
				{
					List<Account> accounts = mAccountsUICtrl.getActiveImAccountsForDomain(lPresence.getDomain());
					if (accounts.size() != 0)						
					{
						acc = accounts.get(0);
					}
				}
				if (acc != null && acc.isRegistered())
				{
					final ImSession lImSession = addNewSession(acc.getStr(EAccSetting.Nickname), lPresence.getAddress(), sessionType);
					lImSession.setPresence(lPresence);
					if(lPresence.getAccountType() == EAccountType.Sip)
					{
						SipBuddy lBuddy = (SipBuddy) mBuddyUICtrl.getBuddy(lPresence.getAddress(), lPresence.getAccountId());
						if (lBuddy != null)
						{
							lImSession.setContactId(lBuddy.getContactId());
						}
					}
					mImUICtrl.setLastIMSession(lImSession);
					
					EScreen targetScreen = (lImSession.getSessionType() == ESessionType.eSMS)? EScreen.ImSmsScreen:EScreen.ImConversationScreen;
					
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, targetScreen, false);
				}
				else
				{
					CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
				}
				
				// The dialog is dismissed whether or not a session was started, and the field is
				// cleared so later presence updates skip it.
				dialogUiCtrl.dismiss(mBuddySelectDialog);
				mBuddySelectDialog = null;
			}
		});

		// The search field is hidden for SMS, whose list contains accounts rather than buddies.
		if(sessionType == ESessionType.eSMS)
		{
			mBuddySelectDialog.findViewById(R.id.im_buddy_list_searchContainer).setVisibility(View.GONE);
		}
	}


	/**
	 * Falls back to the controller's current session type when none is given, and reloads the
	 * adapter right away so the new session appears in the list before the next screen opens.
	 */
	private ImSession addNewSession(String aAccountId, String aRemoteAddress, ESessionType sessionType)
	{
		Log.d(LOG_TAG, "addNewSession " + aAccountId + " address " + aRemoteAddress);

		ESessionType type = sessionType == null ? mImUICtrl.getSessionType() : sessionType;
		
		final ImSession loReturnValue = mImUICtrl.startImSession(aAccountId, aRemoteAddress, type);
		mAdapter.assignData(mImUICtrl.getAllActiveSessions());
		mAdapter.notifyDataSetChanged();
		return loReturnValue;
	}
	
	/**
	 * Chooses the toolbar state from the settings. With both IM presence and SMS on, the filter
	 * bar and presence icon are shown. With only one of them on, the filter bar is hidden and the
	 * controller's session type is forced to that kind. SMS alone also hides the presence icon and
	 * uses a fixed title.
	 */
	private void updateToolbarAndFilter(Presence aPresence)
	{
		String titleText = "";
		if (mSettingsUICtrl.getBool(ESetting.ImPresence) && mSettingsUICtrl.getBool(ESetting.Sms))
		{
			mFilterBar.setVisibility(View.VISIBLE);
			// The title combines a fixed label with the user's presence note, and the icon
			// reflects the user's current status.
			showPresenceIcon(aPresence.getStatus().getIconResourceId());
			titleText = getMainActivity().getString(R.string.tMyPresenceStatus)+" "+aPresence.getPresenceNote();
		} 
		else if (mSettingsUICtrl.getBool(ESetting.ImPresence))
		{
			mImUICtrl.setSessionType(ESessionType.eIM);
			mFilterBar.setVisibility(View.GONE);
			showPresenceIcon(aPresence.getStatus().getIconResourceId());
			titleText = getMainActivity().getString(R.string.tMyPresenceStatus)+" "+aPresence.getPresenceNote();
		}
		else if (mSettingsUICtrl.getBool(ESetting.Sms))
		{
			mImUICtrl.setSessionType(ESessionType.eSMS);
			mFilterBar.setVisibility(View.GONE);
			hidePresenceIcon();
			titleText = getMainActivity().getString(R.string.tTextMessages);
		}
		else
		{
			Log.w(LOG_TAG, "Invalid state - no SMS and no IM. How did you get here?");
		}
		
		((TextView)mToolbar.findViewById(R.id.screen_toolbar_title)).setText(titleText);
		
		// Re-applies the colors of every injected view, filter bar included, after their
		// visibility may have changed.
		recolorAllInjected();		
	}

	@Override
	public void onAccountStatusChanged(Account aAccount)
	{
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int i)
	{

	}

	/**
	 * With remote sync on, another batch is requested whenever the stored conversation offset is
	 * below the first visible row. For example, offset 0 with row 3 at the top calls
	 * fetchConversations(0). onScroll can fire many times per gesture, so this check runs on every
	 * scroll event.
	 */
	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if(mSettingsUICtrl.getBool(ESetting.FeatureRemoteSync))
		{
			IRemoteSyncCtrlActions remoteSyncCtrl = Controllers.get().remoteSync;
			if(remoteSyncCtrl.getConversationsOffset() < firstVisibleItem)
			{
				remoteSyncCtrl.fetchConversations(remoteSyncCtrl.getConversationsOffset());
			}
		}
	}
}
