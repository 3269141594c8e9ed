/*
 * Shows one contact's details (name, company, photo, presence, IM and mail buttons, and a row per
 * phone number) and keeps them in step with a ContactDisplayPresenter. On start the screen
 * subscribes to the presenter and passes it the incoming bundle; the presenter then drives the
 * view through events. CONTACT_DATA_UPDATED redraws everything through updateVisibilities, and
 * PRESENCE_UPDATED redraws only the presence parts. Phone-row taps go back to the presenter as an
 * index, and its PHONE_SELECT and ACCOUNT_SELECT events open bottom-sheet dialogs. Every value
 * shown is read from the presenter on each update, so the screen holds no contact state of its own
 * beyond the views.
 */
package com.lanvino.voip.ui.v2.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.v2.accountselect.AccountSelectPresenter;
import com.lanvino.voip.ui.v2.presenters.PhoneNumberActionsPresenter;
import com.lanvino.voip.ui.v2.presenters.contacts.ContactDisplayPresenter;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

@Layout(R.layout.contact_display_screen_p)
@Menu(R.menu.contact_display)
public class ContactDisplayScreen<Presenter extends ContactDisplayPresenter> extends AbstractScreen<Presenter> {
    private static final String TAG = ContactDisplayScreen.class.getSimpleName();

    @Inject(id = R.id.screen_toolbar_left)
    private Toolbar mToolbar;

    @Inject(col = false, id = R.id.contact_display_screen_basic_info)
    private LinearLayout mBasicInfoHolder;
    @Inject(col = false, id = R.id.contact_display_screen_contact_image_holder)
    private RelativeLayout mImageHolder;
    @Inject(col = false, id = R.id.contact_display_screen_contact_image)
    private ImageView mContactImage;
    @Inject(col = false, id = R.id.contact_display_screen_presence_image)
    private ImageView mPresenceImage;
    @Inject(col = false, id = R.id.contact_display_screen_name)
    private TextView mContactName;
    @Inject(col = false, id = R.id.contact_display_screen_company)
    private TextView mCompany;
    @Inject(col = false, id = R.id.contact_display_screen_send_im_title)
    private TextView mSendImTitle;
    @Clickable
    @Inject(col = false, id = R.id.contact_display_screen_send_im_button)
    private Button mSendImButton;
    @Inject(col = false, id = R.id.contact_display_screen_send_mail_title)
    private TextView mSendMailTitle;
    @Clickable
    @Inject(col = false, id = R.id.contact_display_screen_send_mail_button)
    private Button mSendMailButton;
    @Inject(col = false, id = R.id.contact_display_screen_phones_fake_list)
    private LinearLayout mPhoneListContainer;
    @Inject(col = false, id = R.id.contact_display_screen_divider)
    private View mDivider;

    /**
     * Obtained in onStart; updatePhoneList needs it to build the phone rows.
     */
    private LayoutInflater mInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart(Bundle b) {
        super.onStart(b);
        // Subscribing before the bundle is handed over means events the presenter raises in
        // response to setContactData can reach this screen.
        getPresenter().subscribe(this);
        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no bundle the presenter keeps whatever contact data it already had.
        if (b != null) {
            getPresenter().setContactData(b);
        }
        recolorAll();
    }

    /**
     * Handles clicks on phone list items; the phone index is kept in the view tag.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onClick(View view) {
        // Does not call super, so only the two phone-row ids are acted on and every other click is
        // ignored here.
        Log.d(TAG, "onClick: " + view.getId());
        switch (view.getId()) {
            case R.id.phone_list_item_holder:
            case R.id.phone_list_item_number:
                // Both ids are only ever set up in updatePhoneList, which stores the row index as
                // an Integer tag that is unboxed here; for example, tapping the number in the
                // second row sends phoneSelected(1).
                getPresenter().phoneSelected((int) view.getTag());
                break;
            default:
                break;
        }
    }

    @Override
    public void updateMenuItems(@NonNull android.view.Menu menu, String groupName) {
        super.updateMenuItems(menu, groupName);
        // Menu items are removed rather than hidden, and the menu is rebuilt each time this runs.
        if (!getPresenter().shouldDisplayEditContactMenu()) {
            menu.removeItem(R.id.miContactDetailsEdit);
        }
        if (getPresenter().shouldDisplayFavoriteContactMenu()) {
            MenuItem item = menu.findItem(R.id.miContactDetailsFavorites);
            if (item != null) {
                // The favorite icon reflects the presenter's current state, so it flips between
                // selected and unselected each time the menu is updated.
                item.setIcon(getPresenter().isFavorite() ? R.drawable.btn_favourite_selected : R.drawable.btn_favourite);
            }
        }
        if (getPresenter().shouldDisplayAddToNativeMenu()) {
            menu.removeItem(R.id.miContactDetailsEdit);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.mi_add_account) {
            mCoordinator.flow().goTo(EScreenList.CONTACT_EDIT_SCREEN);
            return true;
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        // The cast assumes every event from this presenter carries a
        // ContactDisplayPresenter.Events type.
        ContactDisplayPresenter.Events type = (ContactDisplayPresenter.Events) event.getType();
        Log.i(TAG, "Presenter Event: " + type.name());
        switch (type) {
            case CONTACT_DATA_UPDATED:
                updateVisibilities();
                break;
            case PRESENCE_UPDATED:
                updatePresence();
                break;
            case PHONE_SELECT: {
                // The dialog is only opened when the event carries data; that data is passed
                // unchanged to the phone-action screen under its data TAG.
                if (event.getData() != null) {
                    Bundle b = new Bundle();
                    b.putNonParcelable(PhoneNumberActionsPresenter.PhoneNumberActionData.TAG, event.getData());
                    ScreenHolderDialog.createDialog(getActivity(), ScreenHolderDialog.EDialogStyle.BottomSheet, false).showScreen(EScreenList.PHONE_ACTION_SELECT, b);
                }
                break;
            }
            case ACCOUNT_SELECT: {
                Bundle b = new Bundle();
                // Unlike PHONE_SELECT, the data comes from the presenter rather than from the
                // event, so the dialog is always opened.
                b.putNonParcelable(AccountSelectPresenter.AccountSelectData.TAG, getPresenter().getAccountSelectData());
                ScreenHolderDialog.createDialog(getActivity(), ScreenHolderDialog.EDialogStyle.BottomSheet, false).showScreen(EScreenList.ACCOUNT_SELECT, b);
                break;
            }
            case SHOW_INFO: {
                if (event.getData() != null) {
                    // Event data is expected to be the message String; null data shows nothing.
                    CustomToast.makeCustText(getActivity(), (String) event.getData(), Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                break;
        }
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Class<Presenter> getPresenterClass() {
        // A Class<Presenter> cannot be written directly for a generic type parameter, so the
        // literal is cast through the raw Class type, which is why the unchecked warning is
        // suppressed.
        return (Class<Presenter>) (Class) ContactDisplayPresenter.class;
    }

    /**
     * Redraws the whole screen from the presenter; name and company are hidden (not cleared) when
     * empty, so an empty company collapses its row instead of leaving a blank line.
     */
    private void updateVisibilities() {
        if (!TextUtils.isEmpty(getPresenter().getDisplayName())) {
            mContactName.setText(getPresenter().getDisplayName());
            mContactName.setVisibility(View.VISIBLE);
        } else {
            mContactName.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(getPresenter().getCompany())) {
            mCompany.setText(getPresenter().getCompany());
            mCompany.setVisibility(View.VISIBLE);
        } else {
            mCompany.setVisibility(View.GONE);
        }

        mContactImage.setImageBitmap(getPresenter().getContactImage());
        updatePresence();
        updateSendImButton();
        updateSendMailButton();
        updateDivider();
        updatePhoneList();
    }

    /**
     * Shared by the full redraw and by PRESENCE_UPDATED, so a presence change does not rebuild the
     * phone list.
     */
    private void updatePresence() {
        Drawable drawable = getPresenter().getPresenceIcon();
        if (drawable != null) {
            mPresenceImage.setImageDrawable(drawable);
            mPresenceImage.setVisibility(View.VISIBLE);
        } else {
            mPresenceImage.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(getPresenter().getPresenceNote())) {
            mToolbar.setSubtitle(getPresenter().getPresenceNote());
        } else {
            // The subtitle is set to an empty string rather than left alone, so an earlier note
            // does not linger once the presenter has none.
            mToolbar.setSubtitle("");
        }
    }

    private void updateSendImButton() {
        // Title and button are switched together so a label never shows without its button.
        mSendImButton.setVisibility(getPresenter().isSendImButtonVisible() ? View.VISIBLE : View.GONE);
        mSendImTitle.setVisibility(getPresenter().isSendImButtonVisible() ? View.VISIBLE : View.GONE);
    }

    private void updateSendMailButton() {
        mSendMailButton.setVisibility(getPresenter().isSendMailButtonVisible() ? View.VISIBLE : View.GONE);
        mSendMailTitle.setVisibility(getPresenter().isSendMailButtonVisible() ? View.VISIBLE : View.GONE);
    }

    private void updateDivider() {
        mDivider.setVisibility(getPresenter().isDividerVisible() ? View.VISIBLE : View.GONE);
    }

    private void updatePhoneList() {
        Log.d(TAG, "updatePhoneList: ");
        // Existing rows are dropped first; without this each redraw would add a second copy of
        // every number.
        mPhoneListContainer.removeAllViews();

        for (int i = 0; i < getPresenter().getPhoneNumbersCount(); i++) {
            // Inflated with the container as parent but not attached, so the row gets the
            // container's layout params, then it is added explicitly below.
            RelativeLayout singleContainerItem = (RelativeLayout) mInflater.inflate(R.layout.phone_list_item, mPhoneListContainer, false);
            TextView type = (TextView) singleContainerItem.findViewById(R.id.phone_list_item_type);
            TextView number = (TextView) singleContainerItem.findViewById(R.id.phone_list_item_number);
            ImageButton rcs = (ImageButton) singleContainerItem.findViewById(R.id.phone_list_item_rcs_call);
            RelativeLayout holder = (RelativeLayout) singleContainerItem.findViewById(R.id.phone_list_item_holder);
            // The index is set as the tag on both clickable views so onClick can report which row
            // was tapped whichever part is touched; with three numbers the rows carry tags 0, 1
            // and 2.
            holder.setTag(i);
            holder.setOnClickListener(this);
            number.setOnClickListener(this);
            number.setTag(i);

            type.setText(getPresenter().getPhoneType(i));
            number.setText(getPresenter().getPhoneNumber(i));
            // The call button in each row is shown only when the presenter reports that number as
            // RCS capable.
            rcs.setVisibility(getPresenter().isRcsCapable(i) ? View.VISIBLE : View.GONE);
            mPhoneListContainer.addView(singleContainerItem);
        }
    }

    @Override
    public String getTitle() {
        return "Contact Display Screen";
    }

    @Override
    public void onStop(boolean isFinishing) {
        super.onStop(isFinishing);
        // Only a finishing stop drops the subscription; a plain stop keeps receiving presenter
        // events.
        if (isFinishing) {
            getPresenter().unsubscribe();
        }
    }
}
