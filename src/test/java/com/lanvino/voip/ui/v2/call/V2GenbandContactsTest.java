package com.lanvino.voip.ui.v2.call;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.contacts.GenbandFriendsTest.logIn;
import static com.lanvino.voip.ui.contacts.GenbandFriendsTest.server;
import static org.junit.Assert.assertTrue;

/**
 * The v2 contacts page of a Genband user (GenbandFriendsTest's provisioning login, with the address book and the
 * directory): the Friends tab lists the address book's friends; a search on the Directory tab lists the Genband users
 * that match it, or says that none does. A touched friend or user shows its name and address in the details, whose
 * Call rings it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V2GenbandContactsTest {

    private HttpServer mServer;
    private V2Phone mPhone;

    @After
    public void stop() throws Exception {
        mPhone.stop();
        mServer.stop(0);
        // the logged-in user's settings file, which the settings keep in a static, goes with the app's process
        SettingsPersister.DefaultPersister.setUser("");
    }

    @Test
    public void friendsTabListsFriends() throws Exception {
        RecyclerView list = open(R.id.v2_contacts_list_screen_buddies_tab);
        String[] names = {"Hugo Hart", "Ivy Stone"};
        for (int i = 0; i < names.length; i++) {
            GenbandContactDataObject friend = new GenbandContactDataObject();
            friend.setFirstName(names[i].split(" ")[0]);
            friend.setLastName(names[i].split(" ")[1]);
            friend.setPrimaryContact("604555010" + i);
            Controllers.get().genbandContact.addAddressBookEntry(friend);
            int count = i + 1;
            until(() -> Controllers.get().genbandContact.getFriendsList().size() == count);
        }
        V2Phone.advanceUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && V2Phone.seen(list));
        assertTrue(V2Phone.shows(V2Phone.layout(list), "Hugo") && V2Phone.shows(list, "Hart"));
        assertTrue(V2Phone.shows(list, "Ivy") && V2Phone.shows(list, "Stone"));
        V2ContactsCallJobTest.openAndCall(mPhone, list.getChildAt(0), "Hugo Hart | Hugo Hart", "6045550100@example.test", new BackEndHarness.FarEnd("6045550100"));
    }

    @Test
    public void directorySearchListsMatches() throws Exception {
        RecyclerView list = open(R.id.v2_contacts_list_screen_directory_tab);
        TextView box = mPhone.search(EScreenList.GENBAND_CONTACT_LIST);
        box.setText("example");
        V2Phone.advanceUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3 && V2Phone.seen(list));
        for (String user : new String[]{"gina", "hugo", "ivan"}) {
            assertTrue(V2Phone.shows(V2Phone.layout(list), user + "@example.test"));
        }
        box.setText("zzq");
        TextView info = (TextView) mPhone.view(EScreenList.GENBAND_CONTACT_LIST, R.id.v2_contacts_list_screen_info_text);
        V2Phone.advanceUntil(() -> mPhone.activity.getString(R.string.tNoResults).contentEquals(info.getText()) && V2Phone.seen(info));
        box.setText("ivan");
        V2Phone.advanceUntil(() -> list.isShown() && list.getAdapter().getItemCount() == 1);
        V2ContactsCallJobTest.openAndCall(mPhone, V2Phone.layout(list).getChildAt(0), "ivan@example.test", "ivan@example.test", new BackEndHarness.FarEnd("ivan"));
    }

    /** The Genband user's v2 contacts page, hugo and ivan signed in elsewhere, with the tab touched; its list. */
    private RecyclerView open(int tab) throws Exception {
        mServer = server();
        mPhone = new V2Phone(false, () -> logIn(mServer, "hugo", "ivan"));
        mPhone.goTo(EScreenList.CONTACT_LIST);
        View tabView = mPhone.view(EScreenList.GENBAND_CONTACT_LIST, tab);
        assertTrue(V2Phone.seen(tabView));
        tabView.performClick();
        idle();
        return (RecyclerView) mPhone.view(EScreenList.GENBAND_CONTACT_LIST, R.id.v2_contacts_list_screen_list);
    }
}
