/*
 * Contacts-list screen that reuses all of ContactsListScreen's behaviour with its own layout, menu
 * and presenter class. Only the presenter class and the title differ from the base; onStart just
 * defers to it.
 */
package com.lanvino.voip.ui.v2.screens;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.presenters.contacts.GenbandContactsListPresenter;

@Layout(R.layout.v2_contacts_list_screen)
@Menu(R.menu.buddy_menu)
public class GenbandListScreen extends ContactsListScreen<GenbandContactsListPresenter> {

    @NonNull
    @Override
    public Class<GenbandContactsListPresenter> getPresenterClass() {
        return GenbandContactsListPresenter.class;
    }

    @Override
    public void onStart(Bundle b) {
        super.onStart(b);
    }

    @Override
    public String getTitle() {
        return "GENBAND!!!";
    }
}
