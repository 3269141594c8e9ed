/*
 * Screen for editing a contact, bound to ContactEditPresenter. It receives the presenter's events
 * and reads a CONTACT_ID string from the start bundle. Any click on the screen goes to the account
 * list.
 */
package com.lanvino.voip.ui.v2.screens;

import android.support.annotation.NonNull;
import android.view.View;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.presenters.contacts.ContactEditPresenter;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

@Layout(R.layout.contact_edit_screen)
public class ContactEditScreen extends AbstractScreen<ContactEditPresenter> {
    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        ContactEditPresenter.Events type = (ContactEditPresenter.Events) event.getType();
        switch (type) {
            // A deleted contact currently causes no change on this screen.
            case CONTACT_DELETED:
                break;
        }
    }

    @Override
    public void onStart(Bundle b) {
        super.onStart(b);
        String contactId = "NO DISPLAY NAME";
        if (b != null) {
            // The fallback value remains when there is no bundle or the key is absent.
            contactId = b.getString("CONTACT_ID", contactId);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Runs after the base handling for every click, whichever view was tapped.
        mCoordinator.flow().goTo(EScreenList.ACCOUNT_LIST);
    }

    @NonNull
    @Override
    public Class<? extends ContactEditPresenter> getPresenterClass() {
        return ContactEditPresenter.class;
    }

    @Override
    public String getTitle() {
        return "Contact Display Screen222";
    }
}
