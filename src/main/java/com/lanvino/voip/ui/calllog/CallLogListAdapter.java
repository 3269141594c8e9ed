/*
 * Binds call log entries from the call log UI controller to rows of a ListView, and turns taps on
 * a row's call and transfer icons into calls, transfers or an action dialog. getView derives a
 * display name and number for each row, hangs the number, action and account on the icons as keyed
 * tags, and installs click handlers. Those handlers read the tags back or rebuild the shared
 * dialog through callDialog. When scrolling stops, the visible positions are queued to a
 * background CallLogUpdateThread, which matches entries against contacts and buddies and refreshes
 * the list if anything changed. A touch scroll stops that thread. All list refreshes are posted to
 * the main thread through the overridden notifyDataSetChanged.
 */
package com.lanvino.voip.ui.calllog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.accountselect.AccountSelectDialog;
import com.lanvino.voip.ui.dialogs.accountselect.IAccountSelectDialogObserver;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * This class is used as an adapter between the call log list and the list view.
 * It takes care of filling data in the call log entries.
 * 
 */
public class CallLogListAdapter extends BaseAdapter implements View.OnClickListener, AbsListView.OnScrollListener {

    private static final String LOG_TAG = CallLogListAdapter.class.getSimpleName();

    /**
     * Action dialog for the last tapped call icon; callDialog replaces it on every tap, and the
     * click handlers in both getView and callDialog show or dismiss whichever instance is current.
     */
    private Dialog mDialog;

    /**
     * Background name updater; read and replaced only while holding this adapter's monitor, and
     * null whenever no update run is active.
     */
    private CallLogUpdateThread mCallLogUpdateThread = null;

    /**
     * Five icons: indexes 0 to 2 are chosen by call status and indexes 3 and 4 by the call and
     * transfer action values, so those values must stay within 0 to 4.
     */
    private Drawable[] mArDrawables;

    /**
     * Written by callDialog from the entry's account; the call icon handler reads it right after
     * calling callDialog to decide between a one-touch call and the dialog.
     */
    private boolean mNoVideoButton;

    /**
     * Set from outside through setCallTransferDisabled; updateVisibilities reads it to hide the
     * transfer icon even during a single active call.
     */
    private boolean mCallTransferDisabled;

    // Context
    private MainActivity mMainActivity;

    /**
     * Wait message shown after a call attempt returns code 100 or 101; at most one is kept, and an
     * earlier one still showing is dismissed before a new one is created.
     */
    public AlertDialog mGBAlertDialog;

    private ListView mListView;

    /**
     * The three KEY_ values serve only as resource ids for View.setTag(int, Object), which
     * requires an application resource id as the key; the strings behind them are never read.
     */
    private final int KEY_NUMBER_TO_CALL = R.string.abc_action_bar_home_description;
    private final int KEY_ACTION = R.string.abc_action_bar_home_description_format;
    private final int KEY_ACCOUNT = R.string.abc_action_bar_home_subtitle_description_format;

    private ICallLogUiCtrlEvents mLogUiCtrl;
    private IContactsUICtrlEvents mContactsUiCtrl;
    private IAccountsUiCtrlActions mAccountsUiCtrl;
    private ISettingsUiCtrlActions mSettingsUiCtrl;
    private IImUICtrlEvents mImUiCtrl;
    private IBuddyUICtrlEvents mBuddyUiCtrl;
    private IPhoneUIEvents mPhoneUiCtrl;

    /**
     * Read once at construction, so the Metaswitch formatting branch in getView stays fixed for
     * the adapter's lifetime.
     */
    private boolean mIsMetaswitch;

    /**
     * List constructor
     * 
     * @param    mainActivity    The activity which the adapter takes the context from
     * @param    listView        The list view showing the call log entries
     */
    public CallLogListAdapter(MainActivity mainActivity, ListView listView) {
        // Every controller below is fetched once and cached; the adapter therefore relies on
        // MainActivity's UI controller already holding its call log, contacts, accounts, settings,
        // IM, buddy and phone parts when it is built.
        mGBAlertDialog = null;
        mArDrawables = new Drawable[5];
        mNoVideoButton = false;
        mListView = listView;
        mMainActivity = mainActivity;
        mLogUiCtrl = mainActivity.getUIController().getLogUICBase().getUICtrlEvents();
        mContactsUiCtrl = mainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
        mAccountsUiCtrl = mainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
        mSettingsUiCtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mImUiCtrl = mainActivity.getUIController().getImUICBase().getUICtrlEvents();
        mBuddyUiCtrl = mainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
        mPhoneUiCtrl = mainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
        // Icons indexed by call status, call action and transfer action
        mArDrawables[0] = mainActivity.getResources().getDrawable(R.drawable.cl_call_incoming);
        mArDrawables[1] = mainActivity.getResources().getDrawable(R.drawable.cl_call_outgoing);
        mArDrawables[2] = mainActivity.getResources().getDrawable(R.drawable.cl_call_missed);
        mArDrawables[3] = mainActivity.getResources().getDrawable(R.drawable.btn_call_small);
        mArDrawables[4] = mainActivity.getResources().getDrawable(R.drawable.btn_transfer_small);
        // The drawables above are loaded once and shared by every row, so rows never load icons
        // while binding.
        mIsMetaswitch = Utils.isMetaswitch();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int pos, View inView, ViewGroup parent) {
        // Standard row recycling: a new row is inflated with its CallLogItemWrapper stored as the
        // tag, and a recycled row reuses its wrapper. Every visibility and colour set below must
        // therefore be set on both branches of each condition, or a recycled row keeps the state
        // left by its previous entry.
        View loView = inView; // the View to be returned

        CallLogItemWrapper itemWrapper;
        if (loView == null) {
            LayoutInflater inflater = (LayoutInflater) mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loView = inflater.inflate(R.layout.call_log_list_item, parent, false);
            itemWrapper = new CallLogItemWrapper(loView);
            loView.setTag(itemWrapper);
        } else {
            itemWrapper = (CallLogItemWrapper) loView.getTag();
        }
        // The entry is looked up by position on every bind, so the row reflects whatever the
        // controller holds at that index now, including names the background thread has already
        // updated.
        CallLogDataObject callLogDataObject = mLogUiCtrl.getCallLogItem(pos);
        String firstName, lastName;
        boolean shouldDisplayNumber = true;
        String lsNumber = callLogDataObject.getNumber();
        String DisplayName= callLogDataObject.getName();
        String account = callLogDataObject.getAccount();
        String numberType = callLogDataObject.getNumberType();
        long date = callLogDataObject.getTime();
        int action = callLogDataObject.getAction();
        int callStatus = callLogDataObject.getCallStatus();
        // Index into mArDrawables for the transfer icon; onClick treats the value 4 as a transfer
        // request.
        int action3 = callLogDataObject.getTransfer();
        String remoteName = callLogDataObject.getRemoteName();
        String remoteHost = callLogDataObject.getRemoteHost();
        // An unmodified copy of the number, kept because lsNumber is rewritten below and the
        // transfer target must be built from the raw value.
        String realNumber = callLogDataObject.getNumber();
        // The setting is read on every bind, so a change to URI domain display shows up on the
        // next refresh without rebuilding the adapter.
        boolean showUriDomain = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);

        CharSequence duration = Utils.makeFormattedTimeString(new Date(date));

        // Metaswitch builds fall back to the formatted number when the entry has no name, and keep
        // the raw number when formatting gives only whitespace.
        if (mIsMetaswitch) {
            Log.i(LOG_TAG, "getView - scrollingState == ?");
            if (TextUtils.isEmpty(DisplayName)) {
                shouldDisplayNumber = true;
                DisplayName = Validator.getMetaswitchFormattedNumber(lsNumber);
            }
            if (shouldDisplayNumber) {
                String originalRemotePartyExtension = lsNumber;
                // The original value is saved first so that a formatting result that is blank
                // after trimming can be swapped back for it.
                lsNumber = Validator.getMetaswitchFormattedNumber(lsNumber);
                if (lsNumber == null) {
                    Log.e(LOG_TAG, "Validator.getMetaswitchFormattedNumber(lsNumber) is null");
                } else if (lsNumber.trim().length() == 0) {
                    lsNumber = originalRemotePartyExtension;
                    if (lsNumber == null) {
                        Log.e(LOG_TAG, "originalRemotePartyExtension is null");
                    }
                }
            } else {
                lsNumber = "";
            }
        } else {
            // Check if we don't display only user name.
            if (!showUriDomain) {
                int liRemoveFrom = lsNumber.indexOf("@");
                // The test is > 0 rather than >= 0, so a number that starts with "@" keeps its
                // text.
                if (liRemoveFrom > 0) {
                    lsNumber = (String) lsNumber.subSequence(0, liRemoveFrom);
                }
                if (!TextUtils.isEmpty(DisplayName)) {
                    liRemoveFrom = DisplayName.indexOf("@");
                    if (liRemoveFrom > 0 && ((String) DisplayName.subSequence(0, liRemoveFrom)).compareTo(lsNumber) == 0) {
                        DisplayName = mPhoneUiCtrl.getFormattedNumber(((String) DisplayName.subSequence(0, liRemoveFrom)),true);
                    }
                }
            } else {
                // With domain display, a bare user part gains a domain, taken from the remote host
                // if there is one and otherwise from the account domain. For example, "1001" with
                // remote host "h" becomes "1001@h".
                if (!lsNumber.contains("@")) {
                    if (!TextUtils.isEmpty(callLogDataObject.getRemoteHost())) {
                        lsNumber += "@" + callLogDataObject.getRemoteHost();
                    } else {
                        lsNumber += "@" + callLogDataObject.getAccountDomain();
                    }
                }
                // Strip URI parameters.
                int liRemoveFrom = lsNumber.indexOf(";");
                if (liRemoveFrom > 0) {
                    lsNumber = (String) lsNumber.subSequence(0, liRemoveFrom);
                }
                if (!TextUtils.isEmpty(DisplayName)) {
                    liRemoveFrom = DisplayName.indexOf(";");
                    if (liRemoveFrom > 0 && ((String) DisplayName.subSequence(0, liRemoveFrom)).compareTo(lsNumber) == 0) {
                        DisplayName = mPhoneUiCtrl.getFormattedNumber(((String) DisplayName.subSequence(0, liRemoveFrom)),true);
                    }
                }

            }
            // Without a stored name, the remote party name is used, then a SIP-style address as it
            // stands, then the formatted number. The number line is then cleared so the same text
            // is not shown twice.
            if (TextUtils.isEmpty(DisplayName)) {
                if (!TextUtils.isEmpty(remoteName)) {
                    DisplayName = remoteName;
                } else {
                    if (lsNumber.contains("@")) {
                        DisplayName = lsNumber;
                    } else {
                        DisplayName = mPhoneUiCtrl.getFormattedNumber(lsNumber,true);
                    }

                }
                lsNumber = "";
            }
            // The last "@" splits the name, and the domain is dropped only when it equals the
            // account's domain. For example, "alice@d" on an account with domain "d" shows
            // "alice", while "alice@e" stays as it is.
            if (!showUriDomain && DisplayName.contains("@")&& DisplayName.length()>1) {
                String delims = "@";
                String tempDisplayName=null;
                String tempAcc=null;
                int lastIndexOfAt = DisplayName.lastIndexOf(delims);
                tempDisplayName = DisplayName.substring(0, lastIndexOfAt);
                tempAcc = DisplayName.substring(lastIndexOfAt + 1);
                if(!TextUtils.isEmpty(tempAcc)&&(tempAcc.equals(callLogDataObject.getAccountDomain()) ))
                DisplayName=tempDisplayName;

            }

        }
        // Data set
        if (TextUtils.equals(DisplayName, mMainActivity.getResources().getText(R.string.tVoiceMail))) {
            itemWrapper.getLastName().setVisibility(View.GONE);
            itemWrapper.getNumber().setVisibility(View.GONE);
            itemWrapper.getLabel().setVisibility(View.GONE);
            itemWrapper.getFirstName().setText(mMainActivity.getResources().getString(R.string.tVoiceMail));
            itemWrapper.getNumber().setText(TextUtils.isEmpty(lsNumber) ? DisplayName : lsNumber);
        } else {

            if (DisplayName != null) {

                // A name with spaces is split into a first word and the remaining words. For
                // example, "John Smith Jr" gives first name "John" and last name "Smith Jr" after
                // trimming. Showing either part hides the number line.
                if (DisplayName.contains(" ")) {
                    String[] name = DisplayName.trim().split(" ");
                    firstName = name[0].trim();
                    lastName = "";

                    for (int i = 1; i < name.length; i++) {
                        lastName += " " + name[i];
                    }

                    if (firstName.trim().isEmpty()) {
                        itemWrapper.getFirstName().setVisibility(View.GONE);
                    } else {
                        itemWrapper.getFirstName().setText(firstName.trim());
                        itemWrapper.getFirstName().setVisibility(View.VISIBLE);
                        itemWrapper.getNumber().setVisibility(View.GONE);
                    }
                    if (lastName.trim().isEmpty()) {
                        itemWrapper.getLastName().setVisibility(View.GONE);
                    } else {
                        itemWrapper.getLastName().setText(lastName.trim());
                        itemWrapper.getLastName().setVisibility(View.VISIBLE);
                        itemWrapper.getNumber().setVisibility(View.GONE);
                    }
                } else {
                    itemWrapper.getLastName().setVisibility(View.GONE);
                    if (DisplayName.trim().isEmpty()) {
                        itemWrapper.getFirstName().setVisibility(View.GONE);
                    } else {
                        itemWrapper.getFirstName().setText(DisplayName.trim());
                        itemWrapper.getFirstName().setVisibility(View.VISIBLE);
                        itemWrapper.getNumber().setVisibility(View.GONE);
                    }
                }
            }
            // The number text is always set, even when it is hidden; updateVisibilities makes it
            // visible only if neither name field ended up visible.
            itemWrapper.getNumber().setText(lsNumber);
        }

        itemWrapper.getDuration().setText(duration);

        // The label is made visible first so a recycled row hidden by the last branch below is
        // restored; only the plain non-contact, non-Genband case hides it again.
        itemWrapper.getLabel().setVisibility(View.VISIBLE);
        // Known contacts (positive id) show their number type, with the "Softphone" and "Home"
        // values replaced by localized strings. Genband builds fall back to a generic phone label
        // when there is no type. XMPP buddies show their raw type.
        if (!TextUtils.isEmpty(numberType) && callLogDataObject.getContactId() > 0) {
            if (numberType.trim().equalsIgnoreCase("Softphone")) {
                numberType = mMainActivity.getString(R.string.tPhoneTypeSoftphone);
            } else if (numberType.trim().equalsIgnoreCase("Home")) {
                numberType = mMainActivity.getString(R.string.tPhoneTypeHome);
            }

            itemWrapper.getLabel().setText(numberType);
        } else if (mSettingsUiCtrl.genbandEnabled()) {
            if (TextUtils.isEmpty(numberType)) {
                itemWrapper.getLabel().setText(mMainActivity.getString(R.string.tPhone));
            } else {
                itemWrapper.getLabel().setText(numberType);
            }
        } else {
            if (callLogDataObject.getContactId() == GlobalConstants.CALL_LOG_XMPP_BUDDY_ID) {
                itemWrapper.getLabel().setText(numberType);
            } else {
                itemWrapper.getLabel().setText(mMainActivity.getString(R.string.tPhone));
                itemWrapper.getLabel().setVisibility(View.GONE);
            }
        }

        // The recorded indicator appears only when recording is enabled and the entry's recording
        // file currently exists on disk.
        if (mSettingsUiCtrl.callRecordingEnabled()) {
            itemWrapper.getCallRecordedIndicator().setVisibility(
                    RecordingUtils.fileExists(callLogDataObject.getRecordingFile()) ? View.VISIBLE : View.GONE);
        } else {
            itemWrapper.getCallRecordedIndicator().setVisibility(View.GONE);
        }

        // Falls back to the display name when the number line was cleared, for example by the
        // no-name branch above, so the call icon still carries a target.
        String numberForCall = ((lsNumber != null && !lsNumber.isEmpty()) ? lsNumber : DisplayName);

        // if RCS, then change image to rcs image
        final boolean rcsCapable = mContactsUiCtrl.isContactRcsCapable(callLogDataObject
                .getContactId(), account);
        if (rcsCapable) {
            itemWrapper.getCallIcon().setImageResource(R.drawable.rcs_cap_general);
        } else {
            itemWrapper.getCallIcon().setImageDrawable(mArDrawables[action]);
        }

        // Add extras to it
        itemWrapper.getCallIcon().setTag(KEY_NUMBER_TO_CALL, numberForCall);
        itemWrapper.getCallIcon().setTag(KEY_ACTION, Integer.valueOf(action));
        itemWrapper.getCallIcon().setTag(KEY_ACCOUNT, account);
        // Captured so the anonymous listener can pass this adapter on and refresh it by its
        // BaseAdapter type.
        final CallLogListAdapter adapter = this;
        itemWrapper.getCallIcon().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The entry is fetched again at click time by the captured position, so it
                // reflects the list as it is when tapped, not when bound.
                CallLogDataObject dataObj = (CallLogDataObject)getItem(pos);
                IUIController uiCtrl = mMainActivity.getUIController();
                // callDialog must run before the test below because it sets mNoVideoButton and
                // rebuilds mDialog for this entry.
                callDialog(dataObj,(BaseAdapter)adapter);
                String numberToDial;
                // The dial string gets "@" plus the remote host when one is stored, for example
                // "1001" with host "h" dials "1001@h".
                if (TextUtils.isEmpty(dataObj.getRemoteHost())) {
                    numberToDial = dataObj.getNumber();
                } else {
                    numberToDial = dataObj.getNumber() + "@" + dataObj.getRemoteHost();
                }
                // A one-touch call is placed directly only when single-touch calling is on, no
                // video option is offered, and neither callback nor prefix calling is enabled. Any
                // of those would need the dialog's extra buttons.
                if (mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall)&& mNoVideoButton
                		&& !mSettingsUiCtrl.isCallbackEnabled() &&!mSettingsUiCtrl.prefixCallingEnabled()) {
                    // On failure the phone controller's last error goes to the status bar, and the
                    // list is refreshed so rows reflect the failed state.
                    if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().call(numberToDial, dataObj.getAccount())) {
                        BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
                        uiCtrl.getStatusBarUICBase().getUICtrlEvents()
                                .sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
                        ((BaseAdapter)adapter).notifyDataSetChanged();
                    }

                } else {
                	// After the dialog is shown, its window is widened to full width with content
                	// height.
                	mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
                    if(mDialog!=null){
                    	  WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
                    	    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    	    lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
                    	    mDialog.getWindow().setAttributes(lp);
                    }
                }
            }

        });

        // Set the call type icon
        itemWrapper.getCallTypeIcon().setImageDrawable(mArDrawables[callStatus]);

        // If missed set red text
        if (callStatus == 2) {
            itemWrapper.getFirstName().setTextColor(Color.RED);
            itemWrapper.getLastName().setTextColor(Color.RED);
            itemWrapper.getNumber().setTextColor(Color.RED);
        } else {
            itemWrapper.getFirstName().setTextColor(Color.BLACK);
            itemWrapper.getLastName().setTextColor(Color.BLACK);
            itemWrapper.getNumber().setTextColor(Color.BLACK);
        }

        // Append remote to the Number
        String numberForTransfer;
        // The transfer target uses the unmodified number plus the remote host when present,
        // independent of the display formatting above.
        if (TextUtils.isEmpty(remoteHost)) {
            numberForTransfer = realNumber;
        } else {
            numberForTransfer = realNumber + "@" + remoteHost;
        }

        // Set if to the button
        itemWrapper.getTransferIcon().setImageDrawable(mArDrawables[action3]);
        // Add extras to it
        itemWrapper.getTransferIcon().setTag(KEY_NUMBER_TO_CALL, numberForTransfer);
        itemWrapper.getTransferIcon().setTag(KEY_ACTION, Integer.valueOf(action3));
        itemWrapper.getTransferIcon().setTag(KEY_ACCOUNT, account);
        // The transfer icon shares the adapter-wide onClick, which reads the tags set just above.
        itemWrapper.getTransferIcon().setOnClickListener(this);

        // Entries flagged anonymous, or whose number is literally "anonymous" in any case, lose
        // their call and transfer icons.
        updateVisibilities(itemWrapper,
                callLogDataObject.isAnonymous() || callLogDataObject.getNumber().equalsIgnoreCase("anonymous"));
        // Fonts are applied after all text is set and then colouring is applied, on every bind,
        // because a recycled row may carry another entry's state.
        Utils.applyFontsToAllChildViews((ViewGroup) loView, true);


        Collection<ColoringData> mapping = new ArrayList<ColoringData>();

        // apply rcs icon to common colors only if not already set to RCS
        if (!rcsCapable) {
            // A non-RCS call icon is tinted with the phone call colour setting, falling back to
            // the brand default.
            mapping.add(new ColoringData(R.id.call_log_item_call, ESetting.ColorPhoneCall, ESetting.ColorBrandDefault,
                    ColoringHelper.EColoringMode.Simple, true));
        } else {
            // Passing null in place of the phone call colour setting leaves only the brand default
            // for the RCS image.
            mapping.add(new ColoringData(R.id.call_log_item_call, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple,
                    true));
        }

        mapping.add(new ColoringData(R.id.call_log_item_transfer, ESetting.ColorPhoneCall, ESetting.ColorBrandDefault,
                ColoringHelper.EColoringMode.Simple, true));
        ColoringHelper.colorViews((ViewGroup) loView, mapping);

        return loView;
    }

    /**
     * Builds a fresh untitled action dialog for one entry. It labels the call and video rows with
     * the entry's number, adds callback and prefix-call rows when those settings are on, and wires
     * click and long-click handlers on every row it shows. It also sets mNoVideoButton, which the
     * caller reads right afterwards.
     */
    private void callDialog(final CallLogDataObject dataObj, BaseAdapter superAdapter) {
    	mDialog=new Dialog(mMainActivity);
    	mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	mDialog.setContentView(R.layout.call_log_actions_dialog);
    	TextView callButton=(TextView)mDialog.findViewById(R.id.call_log_action_call_number);
    	TextView videoButton=(TextView)mDialog.findViewById(R.id.call_log_action_video_number);
    	String lsNumber = dataObj.getNumber();
    	boolean showUriDomain = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);
    	Account entryAccount = mAccountsUiCtrl.getAccount(dataObj.getAccount());
    	// True unless the account has video enabled and AlwaysOfferVideo is off. Only in that case
    	// does the dialog offer a separate video row.
    	mNoVideoButton = !(mAccountsUiCtrl.isVideoEnabled(entryAccount) && !entryAccount.getBool(EAccSetting.AlwaysOfferVideo));

        // Check if we don't display only user name.
        if (lsNumber != null && !showUriDomain) {
            int liRemoveFrom = lsNumber.indexOf("@");
            if (liRemoveFrom > 0) {
                lsNumber = (String) lsNumber.subSequence(0, liRemoveFrom);
            }
        }
        if (showUriDomain && lsNumber != null && !lsNumber.contains("@")) {
            if (!TextUtils.isEmpty(dataObj.getRemoteHost())) {
                lsNumber += "@" + dataObj.getRemoteHost();
            } else {
                lsNumber += "@" + dataObj.getAccountDomain();
            }
        }
    	callButton.setText(LocalString.getStr(R.string.tCallNumber) + " "+ lsNumber);
    	videoButton.setText(LocalString.getStr(R.string.tVideoNumber)+ " "+ lsNumber);
    	// With callback enabled, the callback row and its divider are shown, and a tap requests a
    	// callback to the formatted number and then closes the dialog.
    	if(mSettingsUiCtrl.isCallbackEnabled()){
    		mDialog.findViewById(R.id.call_log_action_callback).setVisibility(View.VISIBLE);
    		mDialog.findViewById(R.id.call_log_action_divider_down).setVisibility(View.VISIBLE);
    		TextView callBackButton=(TextView)mDialog.findViewById(R.id.call_log_action_callback_number);
    		callBackButton.setText(LocalString.getStr(R.string.tCallBack) + " "+ lsNumber);
    		final String number=lsNumber;
    		callBackButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().callBack(number);
					if(mDialog!=null && mDialog.isShowing()){
						mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
					}
					
				}
			});
    		// Inside the callback branch, the video row and upper divider are hidden again when no
    		// video button is wanted; the else branch near the end hides them on every path
    		// anyway.
    		if(mNoVideoButton){
    			mDialog.findViewById(R.id.call_log_action_video).setVisibility(View.GONE);
        		mDialog.findViewById(R.id.call_log_action_divider_up).setVisibility(View.GONE);
    		}
    	}
    	// With prefix calling enabled, its row and divider are shown, and a tap sends the number
    	// with remote host to prefixCall, with no third argument.
    	if(mSettingsUiCtrl.prefixCallingEnabled()){
    		mDialog.findViewById(R.id.call_log_action_prefixCall).setVisibility(View.VISIBLE);
    		mDialog.findViewById(R.id.call_log_action_divider_last).setVisibility(View.VISIBLE);
    		TextView prefixCallButton=(TextView)mDialog.findViewById(R.id.call_log_action_prefixCall_number);
    		prefixCallButton.setText(LocalString.getStr(R.string.tPrefixCall) + " "+ lsNumber);
    		prefixCallButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					IUIController uiCtrl = mMainActivity.getUIController();
                    String numberToDial;
                    if (TextUtils.isEmpty(dataObj.getRemoteHost())) {
                        numberToDial = dataObj.getNumber();
                    } else {
                        numberToDial = dataObj.getNumber() + "@" + dataObj.getRemoteHost();
                    }
					if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().prefixCall(numberToDial,dataObj.getAccount(),null)) {
                        BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
                        uiCtrl.getStatusBarUICBase().getUICtrlEvents()
                                .sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
                        notifyDataSetChanged();
                    }
					if(mDialog!=null && mDialog.isShowing()){
						mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
					}

				}
			});
    	}
        // The account is looked up again so the long-click handlers can pick a different account
        // and the video rows below can be configured.
        IAccountsUiCtrlActions accCtrl = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
        Account acc = accCtrl.getAccount(dataObj.getAccount());

    	// A plain tap on the call row dials the number with remote host on the entry's own
    	// account. Success can return code 100 or 101, which triggers the wait message, and the
    	// action dialog is closed in every case.
    	mDialog.findViewById(R.id.call_log_action_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
	            IUIController uiCtrl = mMainActivity.getUIController();
	            String numberToDial;
	            
	            if (TextUtils.isEmpty(dataObj.getRemoteHost())) {
	                numberToDial = dataObj.getNumber();
	            } else {
	                numberToDial = dataObj.getNumber() + "@" + dataObj.getRemoteHost();
	            }
	            if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().call(numberToDial, dataObj.getAccount())) {
	                BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
	                uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
	                notifyDataSetChanged();
	            } 
	            else{
	            	// The code is read only after a successful call; any value other than 100 or
	            	// 101 needs no extra UI.
	            	switch (uiCtrl.getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode()) {
					case 100:
					case 101:
						AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
						builder.setMessage(R.string.tCallInProgressWait).setCancelable(true)
						        .setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
						            @Override
						            public void onClick(DialogInterface dialog, int id) {
						                dialog.dismiss();
						                mGBAlertDialog = null;
						            }
						        });
						if (mGBAlertDialog != null && mGBAlertDialog.isShowing()) {
							mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
	                    }
		                mGBAlertDialog = builder.create();
		                mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);
						break;
	
					default:
						break;
					}
	            }
	            if(mDialog!=null && mDialog.isShowing()){
					mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
				}
		 }
	});
    	// A long press offers account choice only when more than one SIP account is active; with
    	// one or none nothing happens. It returns true in every case, so the press is always
    	// consumed.
    	mDialog.findViewById(R.id.call_log_action_call).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                if (accCtrl.getNumberActiveAccounts(EAccountType.Sip) > 1) {
                    final IPhoneUIEvents phoneUiCtrl = mMainActivity.getUIController().getPhoneUICBase()
                            .getUICtrlEvents();
                    AccountSelectDialog accountDialog = new AccountSelectDialog(mMainActivity,
                            accCtrl.getAccountsProvider(), IAccountsFilter.ACTIVE_SIP, accCtrl.getPrimaryAccount(),
                            new IAccountSelectDialogObserver() {
                                @Override
                                public void onAccountSelected(AccountSelectDialog dialog, Account acc) {
                                    dialog.dismiss();
                                    String numberToDial;
                                    if (TextUtils.isEmpty(dataObj.getRemoteHost())) {
                                        numberToDial = dataObj.getNumber();
                                    } else {
                                        numberToDial = dataObj.getNumber() + "@" + dataObj.getRemoteHost();
                                    }
                                    // The chosen account's nickname is used for the call, and only
                                    // after the dial string passes the user name or phone number
                                    // check; otherwise a long toast explains it is not dialable.
                                    if (Validator.isValidUserName(numberToDial)
                                            || Validator.isValidPhoneNumber(numberToDial)) {
                                        if (!phoneUiCtrl.call(numberToDial, acc.getStr(EAccSetting.Nickname))) {
                                            BriaError error = phoneUiCtrl.getLastError();
                                            StatusMessage statMsg = new StatusMessage(error,
                                                    StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                                            mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents()
                                                    .sendNewMsg(statMsg);
                                        }
                                    } else {
                                        CustomToast.makeCustText(mMainActivity, R.string.tDialNumberIncorrect1,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                    accountDialog.show();
                if(mDialog!=null && mDialog.isShowing()){
       					mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
       				}
                }
                return true;
            }

        });
        // The video row is wired only under the same condition that left mNoVideoButton false at
        // the top, so the flag is set to false again and the two stay in agreement.
        if (accCtrl.isVideoEnabled(acc) && !acc.getBool(EAccSetting.AlwaysOfferVideo)) {
            mNoVideoButton = false;
           mDialog.findViewById(R.id.call_log_action_video).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					IUIController uiCtrl = mMainActivity.getUIController();

		            // Video calls use the bare number without the remote host, unlike the voice
		            // call handlers above.
		            if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().callVideo(dataObj.getNumber(), dataObj.getAccount())) {
		                BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
		                uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
		                notifyDataSetChanged();
		            } 
		            if(mDialog!=null && mDialog.isShowing()){
						mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
					}

				}
			});
           mDialog.findViewById(R.id.call_log_action_video).setOnLongClickListener(new View.OnLongClickListener() {

               @Override
               public boolean onLongClick(View arg0) {
                   // Same account-choice flow as the call row's long press, but it places a video
                   // call and validates the bare number.
                   if (accCtrl.getNumberActiveAccounts(EAccountType.Sip) > 1) {
                       final IPhoneUIEvents phoneUiCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
                       AccountSelectDialog accountDialog = new AccountSelectDialog(mMainActivity,  accCtrl.getAccountsProvider(), 
                           		IAccountsFilter.ACTIVE_SIP, accCtrl.getPrimaryAccount(), new IAccountSelectDialogObserver() {
	                        @Override
	                        public void onAccountSelected(AccountSelectDialog dialog, Account acc) {
	                            dialog.dismiss();
	                            String callNum = dataObj.getNumber(); 
	                            if (Validator.isValidUserName(callNum) || Validator.isValidPhoneNumber(callNum)) {
	                                if (!phoneUiCtrl.callVideo(dataObj.getNumber(), acc.getStr(EAccSetting.Nickname))) {
	                                    BriaError error = phoneUiCtrl.getLastError();
	                                    StatusMessage statMsg = new StatusMessage(error,StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
	                                    mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
	                                }
	                            } else {
	                                CustomToast.makeCustText(mMainActivity, R.string.tDialNumberIncorrect1,
	                                        Toast.LENGTH_LONG).show();
	                            }
	                        }
                       });
                   accountDialog.show();
       				if(mDialog!=null && mDialog.isShowing()){
       					mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
       				}
               }
              return true;
             }
           });
        }
        else{
        	// Without video, the row and its divider are hidden and the flag is set so the caller
        	// can use one-touch calling.
        	mDialog.findViewById(R.id.call_log_action_video).setVisibility(View.GONE);
      		mDialog.findViewById(R.id.call_log_action_divider_up).setVisibility(View.GONE);
      		mNoVideoButton = true;
        }
    }
    /**
     * Sets icon and number visibility from the current call state. The call icon hides when
     * exactly two calls exist or the entry is anonymous. The transfer icon needs exactly one call
     * in the in-call state, transfer allowed and a non-anonymous entry. For example, with one
     * active call both icons show.
     */
    private void updateVisibilities(CallLogItemWrapper listItem, boolean isAnonymous) {
        int callCount = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount();
        listItem.getCallIcon().setVisibility(callCount != 2 && !isAnonymous ? View.VISIBLE : View.GONE);
        if (callCount == 1
                && mMainActivity.getUIController().getPhoneUICBase().getState().getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall &&
				!mCallTransferDisabled &&!isAnonymous) {
			listItem.getTransferIcon().setVisibility(View.VISIBLE);
        } else {
            listItem.getTransferIcon().setVisibility(View.GONE);
        }
        // Must run after the name fields are set in getView, because it shows the number only when
        // neither name field is visible and the entry is not anonymous.
        if (!isAnonymous && listItem.getFirstName().getVisibility() != View.VISIBLE && listItem.getLastName().getVisibility() != View.VISIBLE){
        	listItem.getNumber().setVisibility(View.VISIBLE);
        }
        else {
        	listItem.getNumber().setVisibility(View.GONE);
        }
    }

    /**
     * Takes effect on the next bind, since updateVisibilities reads the flag only from getView.
     */
    public void setCallTransferDisabled(boolean callTransferDisabled){
        mCallTransferDisabled = callTransferDisabled;
    }
    
    @Override
    public void onClick(View v) {
        // Acts only when all three keyed tags are present, so a view without them is ignored. A
        // tag that is not an Integer makes the cast throw, and the click is dropped.
        if (v.getTag(KEY_NUMBER_TO_CALL) != null && v.getTag(KEY_ACTION) != null && v.getTag(KEY_ACCOUNT) != null) {
            String numberToCall = ((String) v.getTag(KEY_NUMBER_TO_CALL)).trim();
            int action = 0;
            try {
                action = (Integer) v.getTag(KEY_ACTION);
            } catch (Exception e) {
                return;
            }

            String account = ((String) v.getTag(KEY_ACCOUNT)).trim();
            // The account tag may hold the text "null"; it becomes the empty string before
            // dialling.
            if (account == null || account.equals("null")) {
                account = "";
            }

            // Get data from the item
            Log.d(LOG_TAG, "onClick. Address is: " + numberToCall);
            Log.d(LOG_TAG, "onClick. Action is: " + action);
            Log.d(LOG_TAG, "onClick. Account is: " + account);

			// Action 3, the call icon index, places a call to the tagged number; failure is
			// reported on the status bar, and success with code 100 or 101 shows the single wait
			// message.
			if (action == 3) {
				IUIController uiCtrl = mMainActivity.getUIController();
				if (!uiCtrl.getPhoneUICBase().getUICtrlEvents()
						.call(numberToCall, account)) {
					BriaError error = uiCtrl.getPhoneUICBase()
							.getUICtrlEvents().getLastError();
					uiCtrl.getStatusBarUICBase()
							.getUICtrlEvents()
							.sendNewMsg(
									new StatusMessage(
											error,
											StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
					notifyDataSetChanged();
				} else {
					switch (mMainActivity.getUIController()
							.getPhoneUICBase().getUICtrlEvents()
							.getGenbandSpecificCallCode()) {
					case 100:
					case 101:
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mMainActivity);
						builder.setMessage(R.string.tCallInProgressWait)
								.setCancelable(true)
								.setPositiveButton(
										LocalString.getStr(R.string.tOk),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
												mGBAlertDialog = null;
											}
										});
						if (mGBAlertDialog != null
								&& mGBAlertDialog.isShowing()) {
							mMainActivity.getUIController()
									.getDialogUICBase().getUICtrlEvents()
									.dismiss(mGBAlertDialog);
						}
						mGBAlertDialog = builder.create();
						mMainActivity.getUIController().getDialogUICBase()
								.getUICtrlEvents().show(mGBAlertDialog);
						break;
					default:
						break;
					}
				}
			}
			// Action 4, the transfer icon index, transfers the only current call to the tagged
			// number and account with false as the last argument. With any other call count it
			// does nothing.
			if (action == 4) {
				final IPhoneUIEvents phoneUiCtrl = mMainActivity
						.getUIController().getPhoneUICBase()
						.getUICtrlEvents();
				if (phoneUiCtrl.getCallCount() == 1) {
					// A copy of the call list is taken, and the only entry is used since the count
					// was just checked to be one.
					CallData call = phoneUiCtrl.getCallListCopy()
							.get(0);
					// Checks whether transfer is possible
					if (call.isTransferPossible()) {
						phoneUiCtrl
								.transfer(call.getCallId(), numberToCall,
										account, false);
						notifyDataSetChanged();
					} else {
						mMainActivity
								.getUIController()
								.getStatusBarUICBase()
								.getUICtrlEvents()
								.sendNewMsg(
										new StatusMessage(
												LocalString
														.getStr(R.string.tPhoneTabTransferNotPossible),
																StatusMessage.EStatusMsgCategory.PHONE_CATEGORY));
					}
				}
			} else {
				Log.d(LOG_TAG, "onClick. Action Type is IM.");
			}
		}
    }

    /**
     * Gets whether Phone Number has same type or not
     * 
     * @param callLogDataObject
     *            the call log data object
     * @param phoneTypeForNumber
     *            phone type to compare with
     * @return whether Phone Number has same type or not
     */
    boolean isNumberTypeSame(CallLogDataObject callLogDataObject, String phoneTypeForNumber) {
        // Compares with the caller's type as receiver, so phoneTypeForNumber must be non-null; a
        // null number type on the entry just gives false.
        return phoneTypeForNumber.equals(callLogDataObject.getNumberType());
    }

    /**
     * Parses contactID and returns only the ID.
     * 
     * @param stringToBeParsed
     *            the contactID and the name of contact
     * @return the contactID without the name of contact.
     */
    public String parseID(String stringToBeParsed) {
        // Returns the text after the first "|". For example, "Ann|42" gives "42". Without a "|",
        // the index is -1, so the whole string is returned.
        int delimiterPosition = stringToBeParsed.indexOf("|");
        return stringToBeParsed.substring(delimiterPosition + 1);
    }

    /**
     * Parses contactID and returns only the name.
     * 
     * @param stringToBeParsed
     *            the contactID and the name of contact
     * @return the name of contact without the ID.
     */
    public String parseName(String stringToBeParsed) {
        return stringToBeParsed.substring(0, stringToBeParsed.indexOf("|") - 1);
    }

    @Override
    public int getCount() {
        // The row count and getItem both come from the call log controller, so the list size
        // follows whatever that controller currently holds.
        return mLogUiCtrl.getListSize();
    }

    @Override
    public Object getItem(int id) {
        return mLogUiCtrl.getCallLogItem(id);
    }

    @Override
    public long getItemId(int id) {
        // The position doubles as the id, so ids are not stable when entries move.
        return id;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Updates the call log list items after scrolling
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fling is not handled, so contact name matching starts only once the list comes to rest
        // and stops as soon as the user drags it.
        switch (scrollState) {
        // When the List View is already scrolled and the state of the scrolling is
        // changed to idle (the ListView is stable), the call log entry names are updated.
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                updateCallLogEntryNames();
                break;

            // When the scrolling state is "touch_scroll" - that is, the List View is touch-scrolled.
            // In that case, we stop all the name updating.
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                stopCallLogUpdateThread();
                break;

            default:
                break;
        }
    }

    /**
     * Runs under the adapter monitor, the same lock the thread takes when it empties its queue and
     * clears mCallLogUpdateThread. A running thread therefore either takes the new elements or has
     * already cleared the field, and a fresh one is started. Nothing happens when BroadWorks is
     * enabled.
     */
    private synchronized void updateCommLogEntryName(QueueElement[] elems) {
        if(!mSettingsUiCtrl.broadWorksEnabled()){
        if (mCallLogUpdateThread == null) {
            Log.i(LOG_TAG, "updateCommLogEntryName - Creating thread.");
            mCallLogUpdateThread = new CallLogUpdateThread();

            mCallLogUpdateThread.addToQueue(elems);

            mCallLogUpdateThread.start();
        } else {
            Log.i(LOG_TAG, "updateCommLogEntryName - Adding to queue of existing thread.");
            mCallLogUpdateThread.addToQueue(elems);
        }
        // The stop flag is reset in both branches so that a thread told to stop by a scroll starts
        // processing queued elements again.
        mCallLogUpdateThread.setShouldStopThread(false);
        }

    }

    /**
     * Sets the stop flag, drops pending elements and interrupts the thread before clearing the
     * field; the next idle scroll state starts a new thread.
     */
    public synchronized void stopCallLogUpdateThread() {

        Log.i(LOG_TAG, "stopCommLogUpdateThread()");
        if (mCallLogUpdateThread != null) {
            Log.i(LOG_TAG, "stopCommLogUpdateThread() - thread is not null.");
            mCallLogUpdateThread.setShouldStopThread(true);
            mCallLogUpdateThread.clearQueue();
            mCallLogUpdateThread.interrupt();
            mCallLogUpdateThread = null;
        }
    }

    /**
     * Snapshots the visible positions into an array, one slot per row from first to last visible,
     * and hands it to the updater. It does nothing while the list is empty, the contacts cursor is
     * not yet loaded, or BroadWorks is enabled.
     */
    public void updateCallLogEntryNames() {
        CallLogDataObject cldo;
        if(!mSettingsUiCtrl.broadWorksEnabled()){
        if (!mListView.getAdapter().isEmpty() && mContactsUiCtrl.isCursorLoaded()) {
            int firstVisiblePosition, lastVisiblePosition;
            QueueElement elems[];
            firstVisiblePosition = mListView.getFirstVisiblePosition();
            lastVisiblePosition = mListView.getLastVisiblePosition();
            // The array size follows the visible range. For example, rows 3 through 7 give five
            // slots, and slot i - 3 holds position i.
            elems = new QueueElement[lastVisiblePosition - firstVisiblePosition + 1];

            for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                cldo = mLogUiCtrl.getCallLogItem(i);
                if (cldo == null) {
                    // Let the UI handle this.
                    continue;
                }
                try {
                    elems[i - firstVisiblePosition] = new QueueElement(cldo.getContactId(), cldo.getNumber(), i, cldo.getName());
                } catch (NullPointerException e) {
                    Log.e(LOG_TAG, e.toString());
                }

            }
            updateCommLogEntryName(elems);
        }
        }
    }

    /**
     * Works through queued list positions off the main thread. It looks up each entry's contact,
     * Genband or XMPP matches and writes the results to the call log, then refreshes the list once
     * at the end if any write reported a change. Its queue is guarded by the adapter monitor
     * rather than its own lock.
     */
    public class CallLogUpdateThread extends Thread {

        private boolean shouldStopThread;

        private ArrayList<QueueElement> queue = new ArrayList<QueueElement>();

        public void addToQueue(int id, String number, int position, String name) {
            queue.add(new QueueElement(id, number, position, name));
        }

        /**
         * Called only from updateCommLogEntryName while the adapter monitor is held, which
         * protects the unsynchronized ArrayList.
         */
        public void addToQueue(QueueElement[] elems) {
            queue.addAll(Arrays.asList(elems));
        }

        public void clearQueue() {
            synchronized (CallLogListAdapter.this) {
                if (!queue.isEmpty()) {
                    queue.clear();
                }
            }
        }

        /**
         * Takes from the front, so positions are processed top to bottom in the order they were
         * visible. Callers must hold the adapter monitor.
         */
        private QueueElement getFromQueue() {
            QueueElement element = queue.size() == 0 ? null : queue.get(0);
            if (element != null) {
                queue.remove(0);
            }
            return element;
        }

        @Override
        public void run() {
            QueueElement elem = null;
            int update = 0;
            // The loop ends by interruption, either from stopCallLogUpdateThread or from its own
            // interrupt once the queue is empty.
            while (!isInterrupted()) {
                synchronized (CallLogListAdapter.this) {
                    elem = getFromQueue();
                    if (elem == null) {
                        Log.i(LOG_TAG, "CommLogUpdateThread.run() - empty queue, stopping thread.");
                        // If the updating queue is empty - stop the thread and assign null to mCallLogUpdateThread.
                        interrupt();
                        mCallLogUpdateThread = null;
                    }
                }
                if (elem != null){

                    // Skip the element if the thread should stop.
                    if (shouldStopThread) {
                         continue;
                    }
                    CallLogDataObject callLogDataObject = mLogUiCtrl.getCallLogItem(elem._position);
                    // Voicemail entries and vanished positions are skipped, as is every entry
                    // while the phone number trie has not been built.
                    if ((callLogDataObject != null && !callLogDataObject.getName().equals(mMainActivity.getResources().getString(R.string.tVoiceMail)))) {
                        if(Controllers.get().contacts.getPhoneNumbersTrie() == null){
                            continue;
                        }
                        ArrayList<ContactIDPhoneNumberPair> pairs = mLogUiCtrl.checkGenericOnly(callLogDataObject);
                        List<GenbandContactDataObject> gcdoOnly = mLogUiCtrl.checkGenbandOnly(callLogDataObject);
                        ArrayList<XmppBuddy> xmppBuddyToProcess = mLogUiCtrl.checkXMPPBuddiesOnly(callLogDataObject);
                        
                        // Each update call returns a change count that is summed into update, and
                        // a non-zero total triggers the single refresh after the loop.
                        if (!pairs.isEmpty()) {
                            update += mLogUiCtrl.updateGenericList(pairs, callLogDataObject);
                        }
                        if (!gcdoOnly.isEmpty()) {
                            update += mLogUiCtrl.updateGenband(gcdoOnly, callLogDataObject);
                        }
                        if(!xmppBuddyToProcess.isEmpty()){
                            update += mLogUiCtrl.updateXMPPBuddies(xmppBuddyToProcess, callLogDataObject);
                        }
                        // Entries with the LDAP contact marker keep their stored data even when
                        // nothing matches here.
                        if (callLogDataObject.getContactId() != GlobalConstants.CALL_LOG_LDAP_CONTACT) {
                            // When nothing matches, previously stored links are cleared: the
                            // contact id is reset to -1 for linked or Genband friend entries, and
                            // the name and number type are blanked when present.
                            if (pairs.isEmpty() && gcdoOnly.isEmpty() && xmppBuddyToProcess.isEmpty()) {
                                /* NO MATCHES FOUND */

                                // Update call log names
                                if (callLogDataObject.getContactId() > 0 || callLogDataObject.getContactId() == GlobalConstants.CALL_LOG_GENBAND_FRIEND_ID) {
                                        update += mLogUiCtrl.updateContactIdByPhoneNumberAndName(callLogDataObject.getName(), callLogDataObject.getNumber(), -1L);
                                }
                                if (!TextUtils.isEmpty(callLogDataObject.getName())) {
                                    update += mLogUiCtrl.updateContactNameById("", -1L);
                                }
                                if (!TextUtils.isEmpty(callLogDataObject.getNumberType())) {
                                    update += mLogUiCtrl.updateNumberType("", -1);
                                }
                            }
                        }
                    }
                }
            }

            // The refresh happens once per thread run, not per element, so a screen of matches
            // causes one list redraw.
            if (update > 0) {
                mLogUiCtrl.refreshCallList();
                notifyCommLogItemChanged();

            }

        }

        /**
         * Posts to the main thread because list adapters may only be notified there; the call
         * lands in the overridden notifyDataSetChanged, which posts again to the front of the
         * queue.
         */
        public void notifyCommLogItemChanged() {
            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, "CommLogUpdateThread.notifyCommLogItemNameChanged()");

                    CallLogListAdapter.this.notifyDataSetChanged();
                }
            });
        }

        /**
         * @return the shouldStopThread
         */
        public boolean isShouldStopThread() {
            return shouldStopThread;
        }

        /**
         * @param shouldStopThread the shouldStopThread to set
         */
        public void setShouldStopThread(boolean shouldStopThread) {
            this.shouldStopThread = shouldStopThread;
        }

    }

    /**
     * Queued snapshot of one visible row; the update thread reads only _position and fetches the
     * current entry for it.
     */
    public static class QueueElement {
        public int _id;
        public String _number;
        public int _position;
        public String _name;

        public QueueElement(int id, String number, int position, String name) {
            _id = id;
            _number = number;
            _position = position;
            _name = name;
        }
    }

    Runnable mRunnableCallLog = new Runnable() {
        @Override
        public void run() {
        	// Calls the BaseAdapter version directly, because calling the override here would post
        	// this runnable again endlessly.
        	CallLogListAdapter.super.notifyDataSetChanged();
        }
    };

    /**
     * Every refresh, from the UI or the background thread, is deferred to the front of the main
     * thread queue, so callers on any thread may use it but the list does not redraw before this
     * call returns.
     */
    @Override
    public void notifyDataSetChanged() {
        Threading.executeOnMainThreadFront(mRunnableCallLog);
    }
}
