package com.lanvino.voip.ui.contacts;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.call.CallScreens;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.v2.im.V2BuddyRequestsTest;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.lanvino.common.controller.im.ImpsHarness.idle;
import static com.lanvino.voip.ui.oldui.OldUi.buyIm;
import static com.lanvino.voip.ui.oldui.OldUi.clickable;
import static com.lanvino.voip.ui.oldui.OldUi.laidOut;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.launchWithContacts;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.oldui.OldUi.text;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static com.lanvino.voip.ui.v2.im.ImV2.readable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The buddies tab of the contacts screen: with IM & presence bought and on, and the XMPP accounts vic and wes logged
 * in behind the licence check, vic opens the tab's add menu (account picker, then the add-buddy form) and leaves it
 * with Cancel, then adds wes there with Save, both tapped where they show; the tab lists the buddy by the name given,
 * with its presence, and again after the contacts tab; the search narrows the list to him and a tap shows his card,
 * whose Send IM opens a conversation with him. The team tab (Bria X only) stays hidden.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuddiesTabTest {

    private static final int LOCAL_RINGING = 1030; // the SDK's conversation state

    @After
    public void stopApp() throws Exception {
        CallScreens.stop();
        Controllers.destroy();
        Observables.destroy();
    }

    @Test
    public void addedBuddyIsListed() throws Exception {
        MainActivity main = launch();
        buyIm(ESetting.ImPresence);
        idle();
        ImpsHarness.login(EAccountType.Xmpp, "vic");
        ImpsHarness.login(EAccountType.Xmpp, "wes");

        main.setSelectedTab(ENavigation.Contacts);
        idle();
        View contacts = layout(main);
        assertEquals(View.GONE, contacts.findViewById(R.id.unified_contacts_screen_team_tab).getVisibility());
        contacts.findViewById(R.id.unified_contacts_screen_buddies_tab).performClick();
        idle();

        // Add buddy, then Cancel: back on the buddies tab with nothing added.
        View form = addBuddyForm(main);
        touch(form.findViewById(R.id.b_cancel_add_to_xmpp_buddy_list));
        assertEquals(EScreen.UnifiedContactsScreen, screen(main));
        assertNull(Controllers.get().buddy.getBuddy("wes@example.test", "vic"));

        // Add buddy again, and Save.
        form = addBuddyForm(main);
        assertTrue(onWindow(form.findViewById(R.id.add_xmpp_buddy_username_field)));
        assertTrue(onWindow(form.findViewById(R.id.add_xmpp_buddy_displayname_field)));
        ((EditText) form.findViewById(R.id.add_xmpp_buddy_username_field)).setText("wes@example.test");
        ((EditText) form.findViewById(R.id.add_xmpp_buddy_displayname_field)).setText("Wes Wood");
        touch(form.findViewById(R.id.b_save_xmpp_buddy));
        assertNotNull(Controllers.get().buddy.getBuddy("wes@example.test", "vic"));

        // Back on the buddies tab: wes is listed by his name and presence (and vic in wes's roster, by address).
        assertEquals(EScreen.UnifiedContactsScreen, screen(main));
        RecyclerView list = layout(main).findViewById(R.id.unified_contacts_screen_recycler_view);
        laidOut(list);
        assertEquals(2, list.getAdapter().getItemCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.buddy_list_item_first_name1) + "/" + text(list.getChildAt(i), R.id.buddy_list_item_last_presence_note1));
        }
        assertEquals("[vic@example.test/Available, Wes Wood/Available]", rows.toString());
        assertEquals(View.GONE, contacts.findViewById(R.id.unified_contacts_screen_empty).getVisibility());
        // The contacts tab and back: the buddies are listed again.
        contacts.findViewById(R.id.unified_contacts_screen_contacts_tab).performClick();
        idle();
        contacts.findViewById(R.id.unified_contacts_screen_buddies_tab).performClick();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());

        // Search "wes": the list narrows to him; a tap on him opens his card.
        assertTrue(shadowOf(main).clickMenuItem(R.id.miSearch));
        idle();
        ((EditText) contacts.findViewById(R.id.search_elevated_box)).setText("wes");
        BackEndHarness.until(() -> list.getAdapter().getItemCount() == 1);
        idle();
        assertEquals(1, laidOut(list).getChildCount());
        assertEquals("Wes Wood", text(list.getChildAt(0), R.id.buddy_list_item_first_name1));
        clickable(list.getChildAt(0)).performClick();
        idle();
        assertEquals(EScreen.eViewVCard, screen(main));
        View card = layout(main);
        assertEquals("Wes Wood", text(card, R.id.buddy_vcard_tvContactName));
        assertEquals("wes@example.test", text(card, R.id.buddy_vcard_tvUsername));

        // Send IM from his card: the conversation with him opens.
        touch(card.findViewById(R.id.buddy_vcard_ibSendIM));
        assertEquals(EScreen.ImConversationScreen, screen(main));
        assertEquals("wes@example.test", main.getUIController().getImUICBase().getUICtrlEvents().getLastIMSession().getRemoteAddress());
    }

    /**
     * alice, on a call with 1002, opens the card of ula's buddy Xan, whose vCard gives the number 1003 (the loopback
     * server's vCards carry none): the number's Transfer action asks 1002 to take the call to 1003 and closes the
     * dialog.
     */
    @Test
    public void cardNumberTransfersTheCall() throws Exception {
        MainActivity main = launch();
        buyIm(ESetting.ImPresence);
        idle();
        BackEndHarness.createAndLogin("alice");
        ImpsHarness.login(EAccountType.Xmpp, "ula");
        assertTrue(Controllers.get().buddy.addNewBuddyWithName("ula", "xan", -1, "Xan Wood", "", EAccountType.Xmpp));
        idle();
        VCard card = new VCard();
        card.setJid("xan@example.test");
        card.insertPhoneNumber(VCard.EPhoneType.Work, "1003", 0);
        ((XmppBuddy) Controllers.get().buddy.getBuddy("xan@example.test", "ula")).setVCard(card);
        BackEndHarness.FarEnd far = new BackEndHarness.FarEnd("1002");
        String[] target = new String[1];
        SipConversationApi.get(far.account).addHandler(new SipConversationHandler.SipConversationHandlerAdapter() {
            @Override
            public void onTransferRequestEvent(SipConversation call, Conversation.ConversationEvents.TransferRequestEvent e) {
                target[0] = e.getTransferTargetAddress();
                SipConversationApi.get(far.account).getConversation(e.getTransferTargetConversation()).reject(); // 1002 declines it and stays
            }
        });
        assertTrue(Controllers.get().phone.call("1002", "alice", "", CallData.ECallType.Generic));
        BackEndHarness.until(() -> far.state == LOCAL_RINGING);
        SipConversation call = far.call;
        call.accept();
        BackEndHarness.until(() -> Controllers.get().phone.getActiveCall() != null
                && Controllers.get().phone.getActiveCall().getCallState() == ECallStates.STATE_CONFIRMED);

        main.setSelectedTab(ENavigation.Contacts);
        idle();
        touch(layout(main).findViewById(R.id.unified_contacts_screen_buddies_tab));
        RecyclerView list = layout(main).findViewById(R.id.unified_contacts_screen_recycler_view);
        clickable(laidOut(list).getChildAt(0)).performClick();
        idle();
        assertEquals(EScreen.eViewVCard, screen(main));
        touch(layout(main).findViewById(R.id.buddy_vcard_item_llButton));
        Dialog actions = ShadowDialog.getLatestDialog();
        View transfer = actions.findViewById(R.id.buddy_vcard_accounts_llTransfer);
        assertTrue(transfer.isShown());
        transfer.performClick();
        BackEndHarness.until(() -> target[0] != null);
        assertTrue(target[0].contains("1003"));
        assertFalse(actions.isShowing());
        call.end(); // 1002 leaves the call
        BackEndHarness.until(() -> Controllers.get().phone.getCallCount() == 0);
    }

    /**
     * odo, who takes no request at once, on a 3366CC pick: two ask, and the bar above the requests that reads Accept
     * accepts both; two more ask, and the one that reads Decline declines both. Each reads at rest and held.
     */
    @Test
    public void requestsAnsweredAll() throws Exception {
        MainActivity main = launchWithContacts();
        buyIm(ESetting.ImPresence);
        idle();
        Controllers.get().settings.set(ESetting.ColorBrandTint, "ff3366cc"); // the bars at rest
        Controllers.get().settings.set(ESetting.ColorSelection, "963366cc"); // held: the colour screen keeps it see-through
        ImpsHarness.login(EAccountType.Xmpp, "odo", EAccSetting.AutoAcceptSubscriptionRequests, "NEVER");
        main.setSelectedTab(ENavigation.Contacts);
        idle();
        touch(layout(main).findViewById(R.id.unified_contacts_screen_buddies_tab));

        ask("pim", "quo");
        assertTrue(heldReadable(layout(main).findViewById(R.id.unified_contacts_screen_accept_all), R.string.tAccept));
        assertTrue(subscribed("pim") && subscribed("quo"));
        ask("rae", "sid");
        assertTrue(heldReadable(layout(main).findViewById(R.id.unified_contacts_screen_decline_all), R.string.tDecline));
        assertEquals(0, Controllers.get().presence.getBuddyRequestsCount());
        assertFalse(subscribed("rae") || subscribed("sid"));
    }

    private static void ask(String... users) {
        for (String user : users) {
            ImpsHarness.login(EAccountType.Xmpp, user);
            assertTrue(Controllers.get().buddy.addNewBuddyWithName(user, "odo", -1, "odo", "", EAccountType.Xmpp));
            ImpsHarness.idle();
        }
    }

    private static boolean subscribed(String user) {
        Buddy buddy = Controllers.get().buddy.getBuddy("odo@" + ImpsHarness.DOMAIN, user);
        return buddy != null && buddy.getPresence().isSubscribed();
    }

    /** Whether the bar reads word, standing out at rest and held; then a tap on it. */
    private static boolean heldReadable(TextView bar, int word) {
        boolean readable = bar.getContext().getString(word).contentEquals(bar.getText()) && readable(bar)
                && V2BuddyRequestsTest.heldReadable(bar);
        bar.performClick();
        ImpsHarness.idle();
        return readable;
    }

    /** The tab's add menu: two XMPP accounts, so the picker asks which one; vic. Returns the add-buddy form. */
    private static View addBuddyForm(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.miAddContact);
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView accounts = picker.findViewById(R.id.buddy_list_of_xmpp_accounts);
        assertEquals("vic", accounts.getAdapter().getItem(0));
        accounts.performItemClick(null, 0, 0);
        idle();
        assertEquals(EScreen.eAddXMPPBuddy, screen(main));
        return layout(main);
    }
}
