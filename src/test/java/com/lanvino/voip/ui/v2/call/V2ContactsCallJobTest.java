package com.lanvino.voip.ui.v2.call;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.contacts.LdapDirectoryTabTest;
import com.lanvino.voip.ui.settings.BroadWorksXsiTest;
import com.lanvino.voip.ui.v2.im.ImV2;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.v2.call.V2Phone.LOCAL_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The v2 contacts tab: the list shows the contacts, its index letters scroll it, the search finds one or says that
 * nothing matches; the contact's details show its number, whose row's Call action calls it. Back from the buddies tab
 * (and a search), the index scrolls the contacts list, not by the buddies; on the buddies tab it scrolls the buddies
 * shown, also those a search leaves or those that join. A buddy's details show its presence note as the toolbar's
 * subtitle, readable on the bar.
 * The Directory tab (LDAP or BroadWorks) lists the entries a search matches or says that none does, its index scrolling
 * the BroadWorks entries a search leaves; an entry's details show its number, which Call rings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V2ContactsCallJobTest {

    private V2Phone mPhone;
    private InMemoryDirectoryServer mLdap;
    private HttpServer mXsi;

    @After
    public void stop() throws Exception {
        mPhone.stop();
        if (mLdap != null) {
            mLdap.shutDown(true);
        }
        if (mXsi != null) {
            mXsi.stop(0);
        }
    }

    @Test
    public void contactsListShowsContactAndCallsIt() throws Exception {
        mPhone = new V2Phone("alice");
        String[] first = {"Ann", "Bea", "Carol", "Dave", "Eve", "Fay", "Gus", "Zoe"};
        for (int i = 0; i < first.length; i++) {
            mPhone.addContact(first[i], "Smith", i == 2 ? "1002" : "200" + i);
        }

        mPhone.goTo(EScreenList.CONTACT_LIST);
        RecyclerView list = (RecyclerView) mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_list);
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 8);
        View letters = mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_letter_scroller);
        assertTrue(V2Phone.seen(list) && V2Phone.seen(letters));
        // the index: a finger on its last letter shows the letter and scrolls to the last contact
        touchLastLetter(list, letters);
        assertEquals(7, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());

        // search: a text that no contact has says so; the typed text leaves the one contact that matches
        TextView box = mPhone.search(EScreenList.CONTACT_LIST);
        assertTrue(V2Phone.seen(box));
        box.setText("xyz");
        TextView info = (TextView) mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_info_text);
        V2Phone.advanceUntil(() -> mPhone.activity.getString(R.string.tNoResults).contentEquals(info.getText()));
        assertFalse(list.isShown());
        box.setText("car");
        V2Phone.advanceUntil(() -> list.getAdapter().getItemCount() == 1 && list.isShown());
        V2Phone.layout(list);
        assertEquals("Carol", V2Phone.text(list.getChildAt(0), R.id.person_list_item_relative_first_name));
        openAndCall(mPhone, list.getChildAt(0), "Carol Smith", "1002", mPhone.far);
        CallData call = Controllers.get().phone.getCallListCopy().get(0);
        assertEquals("sip:1002@" + BackEndHarness.DOMAIN, call.getRemoteUri());
        assertEquals("Carol Smith", call.getContactDisplayName());
    }

    @Test
    public void indexFollowsContactsAfterBuddiesTab() throws Exception {
        RecyclerView list = contactsThenBuddies("ida", "Mia", "Nat");
        showTab(list, R.id.v2_contacts_list_screen_contacts_tab, 8);
        // a search, then the search text cleared: the whole list again, indexed anew
        TextView box = mPhone.search(EScreenList.CONTACT_LIST);
        box.setText("zo");
        V2Phone.advanceUntil(() -> list.getAdapter().getItemCount() == 1);
        box.setText("");
        V2Phone.advanceUntil(() -> list.getAdapter().getItemCount() == 8);
        View letters = mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_letter_scroller);
        assertTrue(V2Phone.seen(letters));
        touchLastLetter(list, letters);
        assertTrue(V2Phone.shows(list, "Zoe"));
    }

    @Test
    public void indexFollowsEachTab() throws Exception {
        RecyclerView list = contactsThenBuddies("jan", "Abe", "Bo", "Cy", "Di", "Ed", "Flo", "Gil", "Hal", "Ike", "Jo", "Kim");
        View letters = mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_letter_scroller);
        touchLastLetter(list, letters);
        V2Phone.advanceUntil(() -> V2Phone.shows(list, "Kim Lee"));
        // a contact saved while the buddies show; back on contacts, the index scrolls the contacts
        mPhone.addContact("Uma", "Smith", "3009");
        showTab(list, R.id.v2_contacts_list_screen_contacts_tab, 9);
        touchLastLetter(list, letters);
        V2Phone.advanceUntil(() -> V2Phone.shows(list, "Zoe"));
    }

    @Test
    public void buddyDetailsShowPresenceNote() throws Exception {
        RecyclerView list = contactsThenBuddies("kay", "Lou");
        V2Phone.tap(V2Phone.layout(list).getChildAt(0));
        Toolbar bar = ((AbstractScreen<?>) mPhone.ui.getScreen(EScreenList.BUDDY_DISPLAY)).getToolbar();
        View note = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            boolean subtitle = bar.getChildAt(i) instanceof TextView && TextUtils.equals(bar.getSubtitle(), ((TextView) bar.getChildAt(i)).getText());
            note = subtitle ? bar.getChildAt(i) : note;
        }
        assertTrue(V2Phone.seen(note) && ImV2.readable(note));
    }

    @Test
    public void indexFollowsBuddiesShown() throws Exception {
        RecyclerView list = contactsThenBuddies("uli", "Ali", "Bix", "Cid", "Dina", "Eli", "Fio", "Gia", "Hiro", "Iris", "Jin", "Kim", "Zane");
        View letters = mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_letter_scroller);
        // a search leaves the eleven with an i: Z scrolls to the last of them
        TextView box = mPhone.search(EScreenList.CONTACT_LIST);
        box.setText("i");
        V2Phone.advanceUntil(() -> list.getAdapter().getItemCount() == 11);
        touchLastLetter(list, letters);
        V2Phone.advanceUntil(() -> V2Phone.shows(list, "Kim Lee"));
        // the search cleared, buddies join while the tab shows: Z scrolls to Zane, not to where Zane was
        box.setText("");
        V2Phone.advanceUntil(() -> list.getAdapter().getItemCount() == 12);
        for (String buddy : new String[]{"Pam", "Pat", "Peg", "Pru", "Pus"}) {
            assertTrue(Controllers.get().buddy.addNewBuddyWithName("uli", buddy.toLowerCase(), -1, buddy + " Lee", "", EAccountType.Xmpp));
        }
        V2Phone.advanceUntil(() -> list.getAdapter().getItemCount() == 17);
        touchLastLetter(list, letters);
        V2Phone.advanceUntil(() -> V2Phone.shows(list, "Zane Lee"));
    }

    /**
     * alice, on a call with 1002, opens the card of ola's buddy Lou, whose vCard gives the number 1003 (the loopback
     * server's vCards carry none), and its number's actions: Transfer asks 1002 to take the call to 1003 and closes
     * the dialog.
     */
    @Test
    public void buddyNumberTransfersTheCall() throws Exception {
        mPhone = new V2Phone(true, "alice");
        Controllers.get().settings.set(ESetting.SingleTouchtoCall, false); // a number's tap shows its actions
        ImpsHarness.login(EAccountType.Xmpp, "ola");
        assertTrue(Controllers.get().buddy.addNewBuddyWithName("ola", "lou", -1, "Lou Lee", "", EAccountType.Xmpp));
        ImpsHarness.idle();
        VCard card = new VCard();
        card.insertPhoneNumber(VCard.EPhoneType.Work, "1003", 0);
        ((XmppBuddy) Controllers.get().buddy.getBuddy("lou@" + ImpsHarness.DOMAIN, "ola")).setVCard(card);
        String[] target = new String[1];
        SipConversationApi.get(mPhone.far.account).addHandler(new SipConversationHandler.SipConversationHandlerAdapter() {
            @Override
            public void onTransferRequestEvent(SipConversation call, Conversation.ConversationEvents.TransferRequestEvent e) {
                target[0] = e.getTransferTargetAddress();
                SipConversationApi.get(mPhone.far.account).getConversation(e.getTransferTargetConversation()).reject(); // 1002 declines it and stays
            }
        });
        assertTrue(Controllers.get().phone.call("1002", "alice", "", CallData.ECallType.Generic));
        until(() -> mPhone.far.state == LOCAL_RINGING);
        SipConversation call = mPhone.far.call;
        call.accept();
        until(() -> Controllers.get().phone.getActiveCall() != null
                && Controllers.get().phone.getActiveCall().getCallState() == ECallStates.STATE_CONFIRMED);

        mPhone.goTo(EScreenList.CONTACT_LIST);
        RecyclerView list = (RecyclerView) mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_list);
        showTab(list, R.id.v2_contacts_list_screen_buddies_tab, 1);
        V2Phone.tap(V2Phone.layout(list).getChildAt(0));
        idle();
        V2Phone.tap(((AbstractScreen<?>) mPhone.ui.getScreen(EScreenList.BUDDY_DISPLAY)).getLayout().findViewWithTag("1003")); // the number's row
        Dialog actions = ShadowDialog.getLatestDialog();
        View transfer = actions.findViewById(R.id.buddy_vcard_accounts_llTransfer);
        assertTrue(transfer.isShown());
        transfer.performClick();
        until(() -> target[0] != null);
        assertTrue(target[0].contains("1003"));
        assertFalse(actions.isShowing());
        call.end(); // 1002 leaves the call
        until(() -> Controllers.get().phone.getCallCount() == 0);
    }

    /**
     * Eight contacts, Ann to Zoe, and the XMPP user's buddies (all "... Lee"; the loopback server keeps a user's
     * roster from test to test): the contacts page, then its buddies tab.
     */
    private RecyclerView contactsThenBuddies(String user, String... buddies) throws Exception {
        mPhone = new V2Phone(true);
        String[] first = {"Ann", "Bea", "Carol", "Dave", "Eve", "Fay", "Gus", "Zoe"};
        for (int i = 0; i < first.length; i++) {
            mPhone.addContact(first[i], "Smith", "300" + i);
        }
        ImpsHarness.login(EAccountType.Xmpp, user);
        for (String buddy : buddies) {
            assertTrue(Controllers.get().buddy.addNewBuddyWithName(user, buddy.toLowerCase(), -1, buddy + " Lee", "", EAccountType.Xmpp));
        }
        ImpsHarness.idle();

        mPhone.goTo(EScreenList.CONTACT_LIST);
        RecyclerView list = (RecyclerView) mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_list);
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 8);
        showTab(list, R.id.v2_contacts_list_screen_buddies_tab, buddies.length);
        return list;
    }

    private void showTab(RecyclerView list, int tab, int rows) throws Exception {
        View view = mPhone.view(EScreenList.CONTACT_LIST, tab);
        assertTrue(V2Phone.seen(view));
        view.performClick();
        V2Phone.advanceUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
    }

    @Test
    public void ldapDirectorySearchListsEntriesAndCallsOne() throws Exception {
        mLdap = LdapDirectoryTabTest.directory();
        mPhone = new V2Phone(false, () -> {
            LdapDirectoryTabTest.switchOn(mLdap);
            return null;
        }, "alice");
        TextView box = searchDirectory();
        box.setText("zzq");
        TextView info = (TextView) mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_info_text);
        V2Phone.advanceUntil(() -> info.isShown() && mPhone.activity.getString(R.string.tNoResults).contentEquals(info.getText()));
        mPhone.view(EScreenList.CONTACT_LIST, R.id.search_elevated_clear).performClick();
        V2Phone.advanceUntil(() -> info.isShown() && mPhone.activity.getString(R.string.tContactsEmpty).contentEquals(info.getText()));
        box.setText("smi");
        RecyclerView list = (RecyclerView) mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_list);
        V2Phone.advanceUntil(() -> list.isShown() && list.getAdapter().getItemCount() == 2);
        assertEquals("John", V2Phone.text(V2Phone.layout(list).getChildAt(1), R.id.ldap_list_name1));
        openAndCall(mPhone, list.getChildAt(1), "John Smith", "5551000", new BackEndHarness.FarEnd("5551000"));
    }

    @Test
    public void broadWorksDirectoryEntryShowsAndCalls() throws Exception {
        broadWorks();
        searchDirectory().setText("car");
        RecyclerView list = (RecyclerView) mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_list);
        V2Phone.advanceUntil(() -> list.isShown() && list.getAdapter().getItemCount() == 1);
        openAndCall(mPhone, V2Phone.layout(list).getChildAt(0), "Carol Cole", "5550202", new BackEndHarness.FarEnd("5550202"));
    }

    @Test
    public void broadWorksIndexFollowsSearch() throws Exception {
        broadWorks("Adam Abbot", "Dana Dale", "Eli Eddy", "Fay Ford", "Gina Gray", "Ivo Irby", "Kai Kent", "Lou Lowe", "Nina Nash",
                "Otto Olds", "Rhea Ross", "Tom Tull", "Zara Zane");
        // a search leaves the ten with an a: Z scrolls to the last of them
        searchDirectory().setText("a");
        RecyclerView list = (RecyclerView) mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_list);
        V2Phone.advanceUntil(() -> list.isShown() && list.getAdapter().getItemCount() == 10);
        touchLastLetter(list, mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_letter_scroller));
        V2Phone.advanceUntil(() -> V2Phone.shows(list, "Zara"));
    }

    /** alice's BroadWorks directory (Bob Baker, Carol Cole and the "First Last" names given) switched on and loaded. */
    private void broadWorks(String... more) throws Exception {
        mXsi = BroadWorksXsiTest.serve(new ConcurrentHashMap<>(), new ArrayList<>(), more);
        mPhone = new V2Phone(false, () -> {
            BroadWorksXsiTest.switchOn(mXsi);
            return null;
        }, "alice");
        BroadWorksXsiTest.loginAgain(Controllers.get().accounts.getAccount("alice"));
        until(() -> Controllers.get().broadworksContacts.getListSize() == 2 + more.length);
    }

    /** Contacts page → Directory tab → search: the search box. */
    private TextView searchDirectory() throws Exception {
        mPhone.goTo(EScreenList.CONTACT_LIST);
        View directory = mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_directory_tab);
        assertTrue(V2Phone.seen(directory));
        directory.performClick();
        idle();
        return mPhone.search(EScreenList.CONTACT_LIST);
    }

    /** A touch on the list's row opens the details with the name and number; the number row's Call action rings it. */
    static void openAndCall(V2Phone phone, View listRow, String name, String number, BackEndHarness.FarEnd far) throws Exception {
        V2Phone.tap(listRow);
        View display = phone.ui.getScreen(EScreenList.CONTACT_DISPLAY).getLayout();
        assertEquals(name, V2Phone.text(display, R.id.contact_display_screen_name));
        assertEquals(number, V2Phone.text(display, R.id.phone_list_item_number));

        // the number's row, type above number, takes the tap
        View row = display.findViewById(R.id.phone_list_item_holder);
        assertTrue(V2Phone.seen(row));
        row.performClick();
        idle();
        RecyclerView actions = V2Phone.layout((RecyclerView) phone.view(EScreenList.PHONE_ACTION_SELECT, R.id.phone_number_action_list));
        assertEquals(1, actions.getAdapter().getItemCount());
        V2Phone.tap(actions.getChildAt(0));
        until(() -> far.state == LOCAL_RINGING);
    }

    /**
     * A finger on the index's last letter, Z, once the strip's indexing thread is done: the letter shows beside the
     * list, which scrolls by the index.
     */
    private void touchLastLetter(RecyclerView list, View letters) throws Exception {
        TextView letter = (TextView) mPhone.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_touched_letter);
        BackEndHarness.settle(letters::isShown); // the index is built on a thread of its own
        letters.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, letters.getHeight() - 2, 0));
        V2Phone.advanceUntil(() -> letter.getHeight() > 0);
        letters.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 5, letters.getHeight() - 1, 0));
        V2Phone.advanceUntil(() -> V2Phone.seen(letter) && letter.getBottom() <= list.getBottom());
        assertEquals("Z", letter.getText().toString());
    }
}
