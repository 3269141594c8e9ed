/*
 * Collects a username and display name for a new buddy and leaves all logic to
 * AddXmppBuddyPresenter, with the layout and views bound through annotations. onStart subscribes
 * the screen to the presenter and then hands it the account nickname from the start bundle, and
 * onStop unsubscribes it again. Save sends the trimmed field text to the presenter and Cancel
 * notifies it, and the presenter answers through onPresenterEvent by asking to go back or to show
 * a message.
 */
package com.lanvino.voip.ui.v2.screens;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.presenters.impl.AddXmppBuddyPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;

@Layout(R.layout.add_xmpp_buddy_screen_p)
public class XmppBuddyAddScreen extends AbstractScreen<AddXmppBuddyPresenter> {

    private final static String TAG = XmppBuddyAddScreen.class.getSimpleName();

    @Inject(id = R.id.add_xmpp_buddy_action_bar, col = false)
    private LinearLayout mActionBar;

    // Template components
    @Inject(id = R.id.add_xmpp_buddy_username_field, col = false)
    private EditText mUsername;
    @Inject(id = R.id.add_xmpp_buddy_displayname_field, col = false)
    private EditText mDisplayName;
    @Clickable
    @Inject(id = R.id.add_xmpp_buddy_save_button, fore = ESetting.ColorBrandDefault, back = ESetting.ColorBrandDefault)
    private Button mSaveButton;
    @Clickable
    @Inject(id = R.id.add_xmpp_buddy_cancel_button, fore = ESetting.ColorBrandDefault, back = ESetting.ColorBrandDefault)
    private Button mCancelButton;

    @Override
    @NonNull
    public Class<? extends AddXmppBuddyPresenter> getPresenterClass() {
        return AddXmppBuddyPresenter.class;
    }

    @Override
    public String getTitle() {
        // An empty title is returned, so the screen supplies no title text of its own.
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fonts are applied once, at creation, to every child view of the inflated layout.
        Utils.applyFontsToAllChildViews(getLayout(), false);
    }

    @Override
    public void onStart(Bundle b) {
        super.onStart(b);
        // Subscribing comes before onScreenStart so that events the presenter raises while
        // starting reach this screen.
        getPresenter().subscribe(this);

        // An empty nickname is passed when the screen is started without a bundle.
        String nickname = "";
        if (b != null) {
            nickname = b.getString("ACCOUNT_NICKNAME_KEY", nickname);
        }
        getPresenter().onScreenStart(nickname);
    }

    @Override
    public void onStop(boolean isFinishing) {
        super.onStop(isFinishing);
        // The keyboard is hidden before the presenter is released, because either text field may
        // still hold focus.
        hideSoftKeyboard();
        getPresenter().unsubscribe();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.add_xmpp_buddy_save_button:
                // Both values are trimmed first, so " bob " reaches the presenter as "bob".
                getPresenter().saveButtonClicked(
                        mUsername.getText().toString().trim(),
                        mDisplayName.getText().toString().trim());
                break;

            case R.id.add_xmpp_buddy_cancel_button:
                getPresenter().cancelButtonClicked();
                break;
        }
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        // The cast needs the presenter to emit only AddXmppBuddyPresenter.Events; an event of any
        // other type would throw ClassCastException here.
        AddXmppBuddyPresenter.Events eventType = (AddXmppBuddyPresenter.Events) event.getType();

        switch (eventType) {
            case GO_BACK:
                mCoordinator.flow().goBack();
                break;

            case SHOW_MESSAGE:
                // SHOW_MESSAGE events must carry a String as their data.
                final String msg = (String) event.getData();
                CustomToast.makeCustText(getActivity(), msg, Toast.LENGTH_LONG).show();
                break;

            default:
                Log.w(TAG, "onPresenterEvent: eventType [" + eventType + "] is not handled!");
                break;
        }
    }

    public void hideSoftKeyboard() {
        // This needs the screen to be attached to an activity, and it uses the layout's window
        // token to find the input window.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getLayout().getWindowToken(), 0);
    }
}
