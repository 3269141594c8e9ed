/*
 * Renders a contact card from the presenter's ScreenData and turns user input and presenter events
 * into UI work. onStart subscribes this screen to the presenter before asking it to start, and
 * onStop unsubscribes it, so events only arrive between those two calls. Clicks on the screen and
 * on its dialogs all go through onClick, which passes each one on to a presenter method. Presenter
 * events make the screen re-read ScreenData, start an activity, show a toast or open a dialog.
 * Dialogs are opened by id through showDialog and built in createDialog. The phone-item dialog
 * needs a Bundle as its data; the account dialog ignores its data.
 */
package com.lanvino.voip.ui.v2.screens;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.presenters.impl.ViewVCardPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.accountselect.AccountSelectDialog;
import com.lanvino.voip.ui.dialogs.accountselect.IAccountSelectDialogObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Layout(R.layout.view_vcard_screen)
public class BuddyDisplayScreen extends AbstractScreen<ViewVCardPresenter> {

    /**
     * Tag for the warnings logged when an event or dialog id is not handled.
     */
    private static final String TAG = BuddyDisplayScreen.class.getSimpleName();

    /**
     * Dialog ids passed to showDialog and dismissDialog and matched in createDialog; the two
     * values must stay distinct, or one dialog would be built in place of the other.
     */
    private static final int PHONE_ITEM_ACTIONS_DIALOG_ID = 1;
    private static final int ACCOUNT_SELECTION_DIALOG_ID = 2;

    @Inject(id = R.id.view_vcard_ivContactImage, col = false)
    private ImageView mContactImage;

    @Inject(id = R.id.view_vcard_tvContactNameInfo, col = false)
    private TextView mContactNameInfo;

    @Inject(id = R.id.view_vcard_ivPresenceImage, col = false)
    private ImageView mPresenceIcon;

    @Inject(id = R.id.view_vcard_ivPredefinedProviderIcon, col = false)
    private ImageView mProviderIcon;

    /**
     * Shown or hidden as a whole from ScreenData.phonesVisible; the phone rows themselves are
     * added to mListView.
     */
    @Inject(id = R.id.view_vcard_phonesContainer, col = false)
    private LinearLayout mPhoneContainer;

    @Inject(id = R.id.view_vcard_tvUsername, col = false)
    private TextView mUsername;

    @Inject(fore = ESetting.ColorBrandTint, id = R.id.view_vcard_tvUsernameTitle)
    private TextView mUsernameTitle;

    @Inject(id = R.id.view_vcard_etDisplayName, col = false)
    private EditText mDisplayName;

    @Inject(fore = ESetting.ColorBrandTint, id = R.id.view_vcard_tvDisplayName)
    private TextView mDisplayNameTitle;

    @Inject(id = R.id.view_vcard_tvContactCompany, col = false)
    private TextView mCompany;

    @Inject(fore = ESetting.ColorBrandTint, id = R.id.view_vcard_tvSendEmail)
    private TextView mSendEmailTitle;

    /**
     * Marked Clickable; its clicks reach the view_vcard_ibSendEmail branch of onClick through this
     * view id.
     */
    @Inject(id = R.id.view_vcard_ibSendEmail, fore = ESetting.ColorBlack, tag = 2)
    @Clickable
    private Button mSendEmailButton;

    @Inject(fore = ESetting.ColorBrandTint, id = R.id.view_vcard_tvSendIM)
    private TextView mSendIMTitle;

    /**
     * Marked Clickable like the email button; its clicks reach the view_vcard_ibSendIM branch of
     * onClick.
     */
    @Inject(id = R.id.view_vcard_ibSendIM, fore = ESetting.ColorBlack, tag = 2)
    @Clickable
    private Button mSendIMButton;

    /**
     * Receives one inflated row per phone item; updatePhoneList empties it before each refill.
     */
    @Inject(id = R.id.view_vcard_llPhoneContainer, col = false)
    private LinearLayout mListView;

    @Inject(id = R.id.view_vcard_phonesDivider, col = false)
    private View mPhonesDivider;



    @Override
    public String getTitle() {
        // Asked of the presenter on every call, so the title follows whatever the presenter
        // currently reports.
        return getPresenter().getScreenTitle();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The injected buttons are touched only after super.onCreate; passing a null typeface with
        // NORMAL resets the buttons' text style to regular.
        mSendIMButton.setTypeface(null, Typeface.NORMAL);
        mSendEmailButton.setTypeface(null, Typeface.NORMAL);
    }

    @Override
    public void onStart(Bundle savedState) {
        super.onStart(savedState);
        // Subscribing before onScreenStart means events the presenter raises while starting are
        // delivered to this screen.
        this.getPresenter().subscribe(this);
        this.getPresenter().onScreenStart(savedState);
    }

    @Override
    public void onStop(boolean hasBeenCompletelyObscured) {
        super.onStop(hasBeenCompletelyObscured);
        // Pairs with the subscribe in onStart; after this, presenter events no longer reach the
        // screen until the next start.
        this.getPresenter().unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume redraws everything from the presenter's current ScreenData, so changes made
        // while the screen was stopped still appear.
        updateUi();
    }


    @Override
    public void onClick(final View v) {
        super.onClick(v);
        // The buddy_vcard_accounts ids belong to the phone-item actions dialog, and each such
        // branch closes that dialog before telling the presenter. The view_vcard ids belong to
        // this screen.
        switch (v.getId()) {

            case R.id.buddy_vcard_accounts_rlAccounts:
                dismissDialog(PHONE_ITEM_ACTIONS_DIALOG_ID);
                getPresenter().chooseAccountOptionClicked();
                break;
            case R.id.buddy_vcard_accounts_llCall:
                dismissDialog(PHONE_ITEM_ACTIONS_DIALOG_ID);
                getPresenter().callOptionClicked();
                break;
            case R.id.buddy_vcard_accounts_llPrefixCall:
                dismissDialog(PHONE_ITEM_ACTIONS_DIALOG_ID);
                getPresenter().prefixCallOptionClicked();
                break;
            case R.id.buddy_vcard_accounts_llVideoCall:
                dismissDialog(PHONE_ITEM_ACTIONS_DIALOG_ID);
                getPresenter().videoOptionClicked();
                break;
            case R.id.buddy_vcard_accounts_llSms:
                dismissDialog(PHONE_ITEM_ACTIONS_DIALOG_ID);
                getPresenter().smsOptionClicked();
                break;
            case R.id.buddy_vcard_accounts_llTransfer:
                dismissDialog(PHONE_ITEM_ACTIONS_DIALOG_ID);
                getPresenter().transferOptionClicked();
                break;

            case R.id.view_vcard_ibSendIM:
                getPresenter().sendImButtonClicked();
                break;

            case R.id.view_vcard_ibSendEmail:
                getPresenter().sendEmailButtonClicked();
                break;

            case R.id.view_vcard_screen_phone_item:
                // The tag holds the phone number set in updatePhoneList; the cast assumes nothing
                // else is stored there.
                String number = (String) v.getTag();
                getPresenter().phoneItemClicked(number);
                break;
        }
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent ev) {
        // The cast assumes every event this presenter posts uses its Events enum as its type.
        ViewVCardPresenter.Events eventType = (ViewVCardPresenter.Events) ev.getType();
        switch (eventType) {
            case DATA_UPDATED:
                updateUi();
                break;
            case PRESENCE_UPDATED:
                updatePresence();
                break;
            case START_ACTIVITY:
                // The event data must be an Intent, and the toast case below expects a String; any
                // other data type throws on the cast.
                this.getActivity().startActivity((Intent) ev.getData());
                break;
            case SHOW_MESSAGE:
                CustomToast.makeCustText(getActivity(), (String)ev.getData(), Toast.LENGTH_LONG).show();
                break;
            case SHOW_PHONE_ITEM_ACTIONS_DIALOG:
                // The data goes through to createDialog, which builds the actions dialog only when
                // that data is a non-null Bundle.
                this.showDialog(PHONE_ITEM_ACTIONS_DIALOG_ID, ev.getData());
                break;
            case SHOW_ACCOUNT_SELECTION_DIALOG:
                this.showDialog(ACCOUNT_SELECTION_DIALOG_ID, ev.getData());
                break;
            case GO_TO_IM_CONVERSATION:
                CustomToast.makeCustText(getActivity(), "not implemented yet", Toast.LENGTH_SHORT).show();
                break;
            default:
                // Unknown event types are only logged, so adding a new Events value needs a
                // matching branch here.
                Log.w(TAG, "onPresenterEvent: eventType [" + eventType + "] is not handled!");
                break;
        }
    }

    @Override
    public boolean onBackPressed(boolean up) {
        // The trimmed display name reaches the presenter before super handles the back press; for
        // example, "  Home  " is passed as "Home".
        String displayName = mDisplayName.getText().toString().trim();
        getPresenter().backPressed(displayName);
        return super.onBackPressed(up);
    }

    @Override
    protected void onUpNavigationClicked(View upv) {
        super.onUpNavigationClicked(upv);
        String displayName = mDisplayName.getText().toString().trim();
        // Unlike onBackPressed, super runs first here, and the presenter is told afterwards with
        // the same trimmed name.
        getPresenter().backPressed(displayName);
    }

    @NonNull
    @Override
    public Class<? extends ViewVCardPresenter> getPresenterClass() {
        return ViewVCardPresenter.class;
    }



    private void updateUi() {

        // ScreenData is fetched again on each call, so every field below reflects the presenter's
        // latest state.
        ViewVCardPresenter.ScreenData screenData = this.getPresenter().getScreenData();

        // general info

        mContactImage.setImageBitmap(screenData.contactImageBitmap);

        mContactNameInfo.setText(screenData.contactNameInfoText);

        // username

        mUsernameTitle.setVisibility(screenData.usernameFieldVisible ? View.VISIBLE : View.GONE);
        // The title and the value share one flag, so they always show or hide together.
        mUsername.setVisibility(screenData.usernameFieldVisible ? View.VISIBLE : View.GONE);
        mUsername.setText(screenData.usernameText);

        // display name

        mDisplayName.setText(screenData.displayNameText);
        // Focus is cleared after the text is set, so a refresh does not leave the name field
        // focused.
        mDisplayName.clearFocus();

        // company

        mCompany.setVisibility(screenData.companyVisible ? View.VISIBLE : View.GONE);
        mCompany.setText(screenData.companyText);

        // send email

        mSendEmailTitle.setVisibility(screenData.sendEmailFieldVisible ? View.VISIBLE : View.GONE);
        mSendEmailButton.setVisibility(screenData.sendEmailFieldVisible ? View.VISIBLE : View.GONE);
        mSendEmailButton.setText(screenData.sendEmailButtonText);

        // provider icon

        mProviderIcon.setVisibility(screenData.providerIconVisible ? View.VISIBLE : View.GONE);

        // A zero id means no icon: the previous image stays, and only the visibility set above
        // changes.
        if (screenData.providerIconResId!=0)
            mProviderIcon.setImageResource(screenData.providerIconResId);

        // phones info

        mPhoneContainer.setVisibility(screenData.phonesVisible ? View.VISIBLE : View.GONE);
        mPhonesDivider.setVisibility(screenData.phonesVisible ? View.VISIBLE : View.GONE);

        // Both the phone rows and the presence are rebuilt on each full update; PRESENCE_UPDATED
        // refreshes only the presence part.
        updatePhoneList();

        // presence status

        updatePresence();
    }

    private void updatePhoneList() {
        ViewVCardPresenter.ScreenData screenData = this.getPresenter().getScreenData();

        if (screenData.phonesVisible) {
            // Clearing first keeps refreshes from stacking rows. With two phone items, two
            // DATA_UPDATED events still leave two rows. When phonesVisible is false, the old rows
            // stay but sit in a hidden container.
            mListView.removeAllViews();
            LayoutInflater inflater = this.getActivity().getLayoutInflater();


            for (ViewVCardPresenter.ScreenData.PhoneItem item:screenData.phoneItems) {

                // Inflated with no parent; the row is attached later by addView.
                LinearLayout phoneItemContainer = (LinearLayout) inflater.inflate(R.layout.view_vcard_screen_phone_item, null);
                // onClick's phone-item branch reads this number back from the tag, and the screen
                // itself handles the click.
                phoneItemContainer.setTag(item.number);
                phoneItemContainer.setOnClickListener(this);

                TextView type = (TextView) phoneItemContainer.findViewById(R.id.view_vcard_screen_phone_item_type);
                TextView number = (TextView) phoneItemContainer.findViewById(R.id.view_vcard_screen_phone_item_number);

                type.setText(item.type);
                number.setText(item.number);

                // coloring

                Collection<ColoringData> mapping = new ArrayList<ColoringData>();
                // Two coloring entries: one uses ColorBrandDefault in its third slot with the -1
                // id, and one tints the type label with ColorBrandTint; colorViews applies both
                // within this row.
                mapping.add(new ColoringData(-1, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
                mapping.add(new ColoringData(R.id.view_vcard_screen_phone_item_type, ESetting.ColorBrandTint,  null, ColoringHelper.EColoringMode.Simple));
                ColoringHelper.colorViews(phoneItemContainer, mapping);

                // Rows are appended in the order of screenData.phoneItems.
                mListView.addView(phoneItemContainer);
            }
        }

    }

    private void updatePresence() {
        ViewVCardPresenter.ScreenData screenData = this.getPresenter().getScreenData();

        // As with the provider icon, a zero id leaves the previous presence image in place.
        if (screenData.presenceIconResId!=0)
            mPresenceIcon.setImageResource(screenData.presenceIconResId);

        // The presence note is shown as the toolbar subtitle rather than in the card layout.
        this.getToolbar().setSubtitle(screenData.presenceNoteText);
    }

    @Override
    @Nullable
    protected Dialog createDialog(int which, @Nullable Object data) {
        // Stays null when the id is unknown or the phone dialog has no data; the method is marked
        // Nullable for that reason.
        Dialog dialog = null;
        switch (which) {
            case PHONE_ITEM_ACTIONS_DIALOG_ID:
                if (null!=data) {
                    // This is the uiframework Bundle, not Android's; the cast assumes the
                    // presenter sent that type.
                    Bundle bundle = (Bundle) data;
                    dialog = createPhoneItemActionsDialog(bundle);
                } else {
                    Log.w(TAG, "createDialog: which [PHONE_ITEM_ACTIONS_DIALOG_ID], data is null!");
                }
                break;

            case ACCOUNT_SELECTION_DIALOG_ID:
                // Any data passed with this id is ignored, because the dialog needs only the
                // presenter's accounts provider.
                dialog = createAccountSelectionDialog();
                break;

            default:
                Log.w(TAG, "createDialog: which [" + which + "] is not handled");
                break;
        }
        return dialog;
    }

    private Dialog createPhoneItemActionsDialog(Bundle bundle) {
        Dialog dialog = new Dialog(this.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.buddy_vcard_actions);
        TextView tvAccount = (TextView) dialog.findViewById(R.id.buddy_vcard_accounts_tvAccount);
        TextView tvCallNumber = (TextView) dialog.findViewById(R.id.buddy_vcard_accounts_tvCallNumber);
        TextView tvPrefixCallNumber = (TextView) dialog.findViewById(R.id.buddy_vcard_accounts_tvPrefixCallNumber);
        TextView tvVideoNumber = (TextView) dialog.findViewById(R.id.buddy_vcard_accounts_tvVideoNumber);
        TextView tvSmsNumber = (TextView) dialog.findViewById(R.id.buddy_vcard_accounts_tvSmsNumber);
        View callOption = dialog.findViewById(R.id.buddy_vcard_accounts_llCall);
        View chooseAccountOption = dialog.findViewById(R.id.buddy_vcard_accounts_rlAccounts);
        View chooseAccountOptionIcon = dialog.findViewById(R.id.buddy_vcard_accounts_ivArrowIcon);
        View videoOption = dialog.findViewById(R.id.buddy_vcard_accounts_llVideoCall);
        View smsOption = dialog.findViewById(R.id.buddy_vcard_accounts_llSms);
        View prefixCallOption = dialog.findViewById(R.id.buddy_vcard_accounts_llPrefixCall);
        View transferOption = dialog.findViewById(R.id.buddy_vcard_accounts_llTransfer);
        View callDivider = dialog.findViewById(R.id.buddy_vcard_dividerCall);
        View videoDivider = dialog.findViewById(R.id.buddy_vcard_dividerVideo);
        View smsDivider = dialog.findViewById(R.id.buddy_vcard_dividerSms);
        View prefixCallDivider = dialog.findViewById(R.id.buddy_vcard_dividerPrefixCall);
        View transferDivider = dialog.findViewById(R.id.buddy_vcard_dividerTransfer);

        // Missing keys fall back to an empty string or false, so with an empty Bundle the optional
        // rows and the arrow icon stay hidden. The call row's visibility is never changed here.
        String accountName = bundle.getString("accountName", "");
        String phoneNumber = bundle.getString("phoneNumber", "");
        Boolean chooseAccountOptionIconVisible = bundle.getBoolean("chooseAccountOptionIconVisible", false);
        Boolean videoOptionVisible = bundle.getBoolean("videoOptionVisible", false);
        Boolean smsOptionVisible= bundle.getBoolean("smsOptionVisible", false);
        Boolean prefixCallOptionVisible= bundle.getBoolean("prefixCallOptionVisible", false);
        Boolean transferOptionVisible= bundle.getBoolean("transferOptionVisible", false);

        tvAccount.setText(accountName);
        // Each label is a string resource, one space, then the number; for example, a label "L"
        // and the number "123" give "L 123".
        tvCallNumber.setText(getActivity().getString(R.string.tCallNumber) + " " + phoneNumber);
        tvPrefixCallNumber.setText(getActivity().getString(R.string.tPrefixCall) + " " + phoneNumber);
        tvVideoNumber.setText(getActivity().getString(R.string.tVideoNumber) + " " + phoneNumber);
        tvSmsNumber.setText(getActivity().getString(R.string.tSMSNumber) + " " + phoneNumber);

        chooseAccountOptionIcon.setVisibility(chooseAccountOptionIconVisible ? View.VISIBLE : View.GONE);
        videoOption.setVisibility(videoOptionVisible ? View.VISIBLE : View.GONE);
        smsOption.setVisibility(smsOptionVisible ? View.VISIBLE : View.GONE);
        prefixCallOption.setVisibility(prefixCallOptionVisible ? View.VISIBLE : View.GONE);
        transferOption.setVisibility(transferOptionVisible ? View.VISIBLE : View.GONE);

        // Each divider copies its option's final visibility, so this must run after the
        // setVisibility calls above.
        callDivider.setVisibility(callOption.getVisibility());
        videoDivider.setVisibility(videoOption.getVisibility());
        smsDivider.setVisibility(smsOption.getVisibility());
        prefixCallDivider.setVisibility(prefixCallOption.getVisibility());
        transferDivider.setVisibility(transferOption.getVisibility());

        // All options route to onClick, which closes this dialog by PHONE_ITEM_ACTIONS_DIALOG_ID
        // before calling the presenter.
        callOption.setOnClickListener(this);
        chooseAccountOption.setOnClickListener(this);
        videoOption.setOnClickListener(this);
        smsOption.setOnClickListener(this);
        prefixCallOption.setOnClickListener(this);
        transferOption.setOnClickListener(this);

        // coloring

        List<ColoringData> mapping = new ArrayList<ColoringData>();

        // The account header uses ColorNavBar, with its text and arrow in Inverse mode against
        // that color. The option rows use ColorSelection, and their icons are tinted with
        // ColorBrandTint.
        mapping.add(new ColoringData(R.id.buddy_vcard_accounts_rlAccounts, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple, false));
        mapping.add(new ColoringData(R.id.buddy_vcard_accounts_tvAccount, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, false));
        mapping.add(new ColoringData(R.id.buddy_vcard_accounts_ivArrowIcon, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse, true));

        mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llPrefixCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llVideoCall, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llSms, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        mapping.add(new ColoringData(R.id.buddy_vcard_accounts_llTransfer, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));

        mapping.add(new ColoringData(R.id.buddy_vcard_ivCallNumber, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
        mapping.add(new ColoringData(R.id.buddy_vcard_ivPrefixCallNumber, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
        mapping.add(new ColoringData(R.id.buddy_vcard_ivCallVideo, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
        mapping.add(new ColoringData(R.id.buddy_vcard_ivCallSms, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
        mapping.add(new ColoringData(R.id.buddy_vcard_ivCallTransfer, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));

        // android.R.id.content is the dialog's content root, so coloring and fonts reach every
        // view inflated from buddy_vcard_actions.
        ViewGroup layout = (ViewGroup) dialog.findViewById( android.R.id.content);
        ColoringHelper.colorViews(layout, mapping);

        // Fonts
        Utils.applyFontsToAllChildViews(layout, false);
        // Runs after the all-children pass, so the account name's font, set here with true,
        // replaces the one that pass gave it.
        Utils.applyFontToTextView(tvAccount, true);

        return dialog;
    }

    private Dialog createAccountSelectionDialog() {
        // Only accounts matching IAccountsFilter.ACTIVE_SIP are offered. The chosen account goes
        // to the presenter first, and then the dialog is closed by its id.
        AccountSelectDialog dialog = new AccountSelectDialog(this.getActivity(), getPresenter().getAccountsProvider(), IAccountsFilter.ACTIVE_SIP, null, new IAccountSelectDialogObserver() {
            @Override
            public void onAccountSelected(AccountSelectDialog accountSelectDialog, Account selectedAccount) {
                getPresenter().chooseAccountOptionAccountSelected(selectedAccount);
                dismissDialog(ACCOUNT_SELECTION_DIALOG_ID);
            }
        });
        return dialog;
    }
}
