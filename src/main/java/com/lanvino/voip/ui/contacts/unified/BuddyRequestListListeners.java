/*
 * Handles taps in a buddy-request list: a row tap opens an options dialog for a Genband or XMPP
 * request, and the button chosen in that dialog is passed to the presence controller as the
 * response. The tapped request and the open dialog are kept in fields, so onItemClick must run
 * before any dialog button reaches onClick. onClick also serves the accept-all and decline-all
 * buttons, which do not use the stored request. Every onClick call ends by refreshing the adapter
 * so that handled requests leave the list.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uireusable.adapters.BuddyRequestsListAdapter;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.presence.IPresenceUIActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both the row listener for the list and the click listener for every button in the
 * dialogs it builds, telling buttons apart by view id.
 */
public class BuddyRequestListListeners implements OnRecyclerItemClickListener, View.OnClickListener {

    // Member Variables ///////////////////////////////////////////////////////////////
    private final MainActivity                                                         mMainActivity;
    /**
     * Source of the tapped request in onItemClick and the list refreshed at the end of each
     * onClick.
     */
    private final AbstractRecyclerAdapter<IBuddyRequest, BuddyRequestsListAdapter.BuddyRequestViewHolder> mAdapter;

    /**
     * Request from the most recent row tap; each dialog button in onClick acts on this value, not
     * on a value bound when the dialog was built.
     */
    private BuddyRequest                                                               mBuddyRequest;
    private IDialogUiCtrlActions                                                       mDialogUICtrl;
    private IPresenceUIActions                                                         mPresenceUIController;
    /**
     * Most recent options dialog, kept so onClick can dismiss it after handling a button; each new
     * tap replaces it.
     */
    private Dialog                                                                     mRequestDialog;

    // Constructor ////////////////////////////////////////////////////////////////////

    public BuddyRequestListListeners(
            MainActivity iMainActivity,
            AbstractRecyclerAdapter<IBuddyRequest, BuddyRequestsListAdapter.BuddyRequestViewHolder> iAdapter) {
        mMainActivity = iMainActivity;
        mAdapter = iAdapter;
        // Both controllers are looked up once here and reused for every click.
        mDialogUICtrl = mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents();
        mPresenceUIController = mMainActivity.getUIController().getPresenceUICBase().getUICtrlEvents();
    }

    // ItemClickListener //////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(View view, int position) {
        // The cast assumes every item the adapter provides is a BuddyRequest; another
        // IBuddyRequest implementation would throw ClassCastException here.
        mBuddyRequest = (BuddyRequest) mAdapter.getDataProvider().getItemAt(position);
        // With the IM presence setting off, a tap only records the request and opens nothing.
        if (mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ImPresence)) {
            if (mBuddyRequest.getType() == IBuddyRequest.EBuddyRequestType.Genband) {
                // Request types other than Genband and Xmpp get no dialog.
                showRequestDialogGenband(mBuddyRequest);
            } else if (mBuddyRequest.getType() == IBuddyRequest.EBuddyRequestType.Xmpp) {
                showRequestDialogXmpp(mBuddyRequest);
            }
        }
    }

    /**
     * Shows the dialog for showing options to the user for Genband requests
     * 
     * @param iRequestData the request to show information for
     */
    private void showRequestDialogGenband(BuddyRequest iRequestData) {
        // A new dialog is built on each tap, with no title bar, and can be closed by back or by
        // touching outside it.
        mRequestDialog = new Dialog(mMainActivity);
        mRequestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRequestDialog.setContentView(R.layout.buddy_request_chooser_genband);
        mRequestDialog.setCancelable(true);
        mRequestDialog.setCanceledOnTouchOutside(true);

        TextView tvName = (TextView) mRequestDialog.findViewById(R.id.buddy_request_chooser_gb_display_name);
        // TextUtils.isEmpty covers both null and "", so a request without a display name shows its
        // URI instead.
        if (TextUtils.isEmpty(iRequestData.getDisplayName())) {
            tvName.setText(iRequestData.getUri());
        } else {
            tvName.setText(iRequestData.getDisplayName());
        }

        // Looks for an existing Genband contact with the same URI on the same account nickname; a
        // non-empty result means the requester is already in the address book.
        List<GenbandContactDataObject> gbDataFromSelectedRequest = mMainActivity.getUIController().getGenbandContactUICBase().getUICtrlEvents()
                .getContactByAddress(iRequestData.getUri(),
                        iRequestData.getAccountNickname());
        // Already a contact: hide the "approve and add" option
        if (gbDataFromSelectedRequest != null && !gbDataFromSelectedRequest.isEmpty()) {
            mRequestDialog.findViewById(R.id.buddy_request_chooser_gb_approveAndAdd).setVisibility(View.GONE);
        }
        // All four buttons route to this object's onClick, which acts on mBuddyRequest.
        mRequestDialog.findViewById(R.id.buddy_request_chooser_gb_approve).setOnClickListener(this);
        mRequestDialog.findViewById(R.id.buddy_request_chooser_gb_approveAndAdd).setOnClickListener(this);
        mRequestDialog.findViewById(R.id.buddy_request_chooser_gb_decline).setOnClickListener(this);
        mRequestDialog.findViewById(R.id.buddy_request_chooser_gb_showOffline).setOnClickListener(this);

        ViewGroup vgContent = (ViewGroup) mRequestDialog.findViewById(android.R.id.content);
        ArrayList<ColoringData> alMapping = new ArrayList<ColoringData>();
        // Each button gets two entries: one applies the ColorSelection setting in Simple mode, and
        // the other applies the ColorBrandTint setting to the icon only.
        alMapping.add(new ColoringData(R.id.buddy_request_chooser_gb_approve, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        alMapping.add(new ColoringData(R.id.buddy_request_chooser_gb_approveAndAdd, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        alMapping.add(new ColoringData(R.id.buddy_request_chooser_gb_decline, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        alMapping.add(new ColoringData(R.id.buddy_request_chooser_gb_showOffline, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        alMapping.add(new ColoringData(R.id.buddy_request_chooser_gb_approve, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));
        alMapping.add(new ColoringData(R.id.buddy_request_chooser_gb_approveAndAdd, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));
        alMapping.add(new ColoringData(R.id.buddy_request_chooser_gb_decline, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));
        alMapping.add(new ColoringData(R.id.buddy_request_chooser_gb_showOffline, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.IconOnly, true));
        // Coloring is applied to the dialog's content view before it is shown.
        ColoringHelper.colorViews(vgContent, alMapping);
        // Shown through the dialog controller under the same tag as the XMPP dialog, so onClick
        // can dismiss it through that controller.
        mDialogUICtrl.show(mRequestDialog, "buddy_req_options");
    }

    /**
     * Shows the dialog for showing options to the user for XMPP requests
     * 
     * @param iRequestData the request to show information for
     */
    private void showRequestDialogXmpp(BuddyRequest iRequestData) {
        // Unlike the Genband dialog, this one has no coloring and no existing-contact check, so
        // all three buttons are always shown.
        mRequestDialog = new Dialog(mMainActivity);
        mRequestDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRequestDialog.setContentView(R.layout.buddy_request_chooser_xmpp);
        mRequestDialog.setCancelable(true);
        mRequestDialog.setCanceledOnTouchOutside(true);

        TextView tvName = (TextView) mRequestDialog.findViewById(R.id.buddy_request_chooser_xmpp_display_name);
        if (TextUtils.isEmpty(iRequestData.getDisplayName())) {
            tvName.setText(iRequestData.getUri());
        } else {
            tvName.setText(iRequestData.getDisplayName());
        }

        TextView accept = (TextView) mRequestDialog.findViewById(R.id.buddy_request_chooser_xmpp_accept);
        TextView ignore = (TextView) mRequestDialog.findViewById(R.id.buddy_request_chooser_xmpp_ignore);
        TextView block = (TextView) mRequestDialog.findViewById(R.id.buddy_request_chooser_xmpp_block);

        accept.setOnClickListener(this);
        ignore.setOnClickListener(this);
        block.setOnClickListener(this);

        mDialogUICtrl.show(mRequestDialog, "buddy_req_options");
    }

    /**
     * A single id chain handles the list-screen bulk buttons, the Genband dialog buttons and the
     * XMPP dialog buttons; an unknown id still falls through to the dismissal and refresh below.
     */
    @Override
    public void onClick(View v) {

        // ////// Common
        if (v.getId() == R.id.unified_contacts_screen_accept_all) {
            // The bulk actions ignore mBuddyRequest, so they work before any row has been tapped.
            mPresenceUIController.acceptAllBuddyRequests();
        } else if (v.getId() == R.id.unified_contacts_screen_decline_all) {
            mPresenceUIController.declineAllBuddyRequests();

            // ////// Genband
        } else if (v.getId() == R.id.buddy_request_chooser_gb_approve) {
            mPresenceUIController.handleGenbandResponse(mBuddyRequest, IBuddyRequest.EGenbandResponseType.Approve);
        } else if (v.getId() == R.id.buddy_request_chooser_gb_approveAndAdd) {
            // Builds a personal address book entry (ePab) marked as a buddy from the request:
            // account id from the account nickname, primary contact from the URI, and name from
            // the display name, falling back to the URI when it is empty.
            String userName, accountNick, extension;
            GenbandContactDataObject gbData = new GenbandContactDataObject();

            accountNick = mBuddyRequest.getAccountNickname();
            gbData.setAccountId(accountNick);
            extension = mBuddyRequest.getUri();
            gbData.setPrimaryContact(extension);

            if (TextUtils.isEmpty(mBuddyRequest.getDisplayName())) {
                userName = mBuddyRequest.getUri();
            } else {
                userName = mBuddyRequest.getDisplayName();
            }
            gbData.setName(userName);

            gbData.setType(GenbandContactDataObject.ContactType.ePab);
            gbData.setBuddy(true);

            // A GenbandException is only printed; the approve response and the move to the edit
            // screen below still go ahead.
            try {
                mMainActivity.getUIController().getGenbandContactUICBase().getUICtrlEvents().addAddressBookEntry(gbData);
            } catch (GenbandException genbandException) {
                genbandException.printStackTrace();
            }
            mPresenceUIController.handleGenbandResponse(mBuddyRequest, IBuddyRequest.EGenbandResponseType.ApproveAndAdd);

            // The same data object is converted into a ContactFullInfo so that the edit screen
            // opens on the new friend.
            ContactFullInfo contact = GenbandContactDataConversion.getFriendsContactFullInfo(gbData);

            mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contact);
            // The edit screen opens in the details container after the approval has been sent.
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
        } else if (v.getId() == R.id.buddy_request_chooser_gb_decline) {
            mPresenceUIController.handleGenbandResponse(mBuddyRequest, IBuddyRequest.EGenbandResponseType.Decline);
        } else if (v.getId() == R.id.buddy_request_chooser_gb_showOffline) {
            mPresenceUIController.handleGenbandResponse(mBuddyRequest, IBuddyRequest.EGenbandResponseType.ShowOffline);

            // ////// Xmpp
        } else if (v.getId() == R.id.buddy_request_chooser_xmpp_accept) {
            mPresenceUIController.handleXmppResponse(mBuddyRequest, IBuddyRequest.EXmppResponseType.Accept);
        } else if (v.getId() == R.id.buddy_request_chooser_xmpp_ignore) {
            mPresenceUIController.handleXmppResponse(mBuddyRequest, IBuddyRequest.EXmppResponseType.Ignore);
        } else if (v.getId() == R.id.buddy_request_chooser_xmpp_block) {
            mPresenceUIController.handleXmppResponse(mBuddyRequest, IBuddyRequest.EXmppResponseType.Block);
        }

        // The isShowing check covers bulk-button clicks, which can arrive while no dialog is open.
        if (mRequestDialog != null && mRequestDialog.isShowing()) {
            mDialogUICtrl.dismiss(mRequestDialog);
        }

        // Refreshes the list after every click, whichever branch ran.
        mAdapter.notifyDataChanged();
    }

}
