package com.lanvino.voip.ui.v2.call;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.v2.call.V2Phone.LOCAL_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The v2 contacts tab: the list shows the contacts and finds one by search; its details show its number, whose Call action calls it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V2ContactsCallJobTest {

    private V2Phone mPhone;

    @After
    public void stop() throws Exception {
        mPhone.stop();
    }

    @Test
    public void contactsListShowsContactAndCallsIt() throws Exception {
        mPhone = new V2Phone("alice");
        mPhone.addContact("Carol", "Smith", "1002");
        mPhone.addContact("Dave", "Jones", "1003");

        mPhone.goTo(EScreenList.CONTACT_LIST);
        RecyclerView list = (RecyclerView) mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_list);
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // search: the typed text leaves the one contact that matches
        assertTrue(mPhone.ui.getScreen(EScreenList.CONTACT_LIST).onMenuItemClick(new RoboMenuItem(R.id.mi_search)));
        idle();
        ((TextView) mPhone.view(EScreenList.CONTACT_LIST, R.id.search_elevated_box)).setText("car");
        V2Phone.advanceUntil(() -> list.getAdapter().getItemCount() == 1);
        V2Phone.layout(list);
        assertEquals("Carol", V2Phone.text(list.getChildAt(0), R.id.person_list_item_relative_first_name));
        V2Phone.tap(list.getChildAt(0));
        View display = mPhone.ui.getScreen(EScreenList.CONTACT_DISPLAY).getLayout();
        assertEquals("Carol Smith", V2Phone.text(display, R.id.contact_display_screen_name));
        assertEquals("1002", V2Phone.text(display, R.id.phone_list_item_number));

        display.findViewById(R.id.phone_list_item_number).performClick();
        idle();
        RecyclerView actions = V2Phone.layout((RecyclerView) mPhone.view(EScreenList.PHONE_ACTION_SELECT, R.id.phone_number_action_list));
        assertEquals(1, actions.getAdapter().getItemCount());
        V2Phone.tap(actions.getChildAt(0));
        until(() -> mPhone.far.state == LOCAL_RINGING);
        CallData call = Controllers.get().phone.getCallListCopy().get(0);
        assertEquals("sip:1002@" + BackEndHarness.DOMAIN, call.getRemoteUri());
        assertEquals("Carol Smith", call.getContactDisplayName());
    }
}
