package com.lanvino.voip.ui.v2.im;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.im.ImpsHarness;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.call.V2Phone;
import com.lanvino.voip.ui.v2.screens.coordinator.PhonePortraitCoordinatorScreen;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * v2 contacts, buddies tab: the XMPP account that takes no request at once lists the subscription requests; a tap on
 * one opens its prompt, whose Accept, Ignore and Block answer it (a finger held on one shows the empty Options dialog of
 * rows that are not contacts), and the Accept and Decline buttons above the list accept or decline them all (each tapped
 * as seen, by its label; held on a 3366CC pick, also with a dark Dialer background, each reads on its pressed colour);
 * the answers reach the asking accounts. The contacts tab, with no contacts, says so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V2BuddyRequestsTest {

    @Test
    public void answerRequests() {
        RecyclerView list = requestsTo("ida", "wes", "xan", "yan");
        Controllers.get().settings.set(ESetting.ColorSelection, "963366cc"); // 3366CC picked: the colour screen keeps it see-through
        assertTrue(heldReadable(R.id.v2_contacts_list_screen_accept_all) && heldReadable(R.id.v2_contacts_list_screen_decline_all));
        Controllers.get().settings.set(ESetting.ColorPhoneBackground, "ff333333"); // a dark Dialer background: the page stays light
        assertTrue(heldReadable(R.id.v2_contacts_list_screen_accept_all) && heldReadable(R.id.v2_contacts_list_screen_decline_all));
        holdRequest(list, "wes");
        tapRequest(list, "wes", R.id.buddy_request_chooser_xmpp_accept, R.string.tAccept);
        tapRequest(list, "xan", R.id.buddy_request_chooser_xmpp_ignore, R.string.tIgnore);
        tapRequest(list, "yan", R.id.buddy_request_chooser_xmpp_block, R.string.tBlock);
        assertEquals(0, Controllers.get().presence.getBuddyRequestsCount());
        assertTrue(subscribed("wes", "ida"));
        assertFalse(subscribed("xan", "ida") || subscribed("yan", "ida"));

        ask("jon", "ida");
        ask("kim", "ida");
        tapLabelled(ImV2.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_accept_all), R.string.tAccept);
        ImpsHarness.idle();
        assertTrue(subscribed("jon", "ida") && subscribed("kim", "ida"));

        ask("lea", "ida");
        ask("max", "ida");
        tapLabelled(ImV2.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_decline_all), R.string.tDecline);
        ImpsHarness.idle();
        assertEquals(0, Controllers.get().presence.getBuddyRequestsCount());
        assertFalse(subscribed("lea", "ida") || subscribed("max", "ida"));

        // back on the contacts tab, which has none: the page says so
        tapLabelled(ImV2.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_contacts_tab), R.string.tSwitchToContacts);
        TextView info = ImV2.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_info_text);
        assertTrue(V2Phone.seen(info));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tContactsEmpty), info.getText().toString());
    }

    /** The account to takes no request at once; on its buddies tab the others, logged in, ask it; the tab lists the requests. */
    private static RecyclerView requestsTo(String to, String... from) {
        ImpsHarness.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ImV2.openImList();
        ImpsHarness.login(EAccountType.Xmpp, to, EAccSetting.AutoAcceptSubscriptionRequests, "NEVER");
        ((PhonePortraitCoordinatorScreen) ImV2.screen(EScreenList.PHONE_PORTRAIT_COORDINATOR)).flow().goTo(EScreenList.CONTACT_LIST);
        ImV2.idle();
        tapLabelled(ImV2.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_buddies_tab), R.string.tSwitchToBuddies);
        for (String user : from) {
            ask(user, to);
        }
        RecyclerView list = ImV2.view(EScreenList.CONTACT_LIST, R.id.v2_contacts_list_screen_list);
        assertEquals(from.length, list.getAdapter().getItemCount());
        return list;
    }

    private static void ask(String from, String to) {
        if (Controllers.get().accounts.getAccount(from) == null) {
            ImpsHarness.login(EAccountType.Xmpp, from);
        }
        assertTrue(Controllers.get().buddy.addNewBuddyWithName(from, to, -1, to, "", EAccountType.Xmpp));
        ImpsHarness.idle();
    }

    /** Holds a finger on the request of user in the list: as on other rows that are not contacts, an Options dialog with nothing to pick. */
    private static void holdRequest(RecyclerView list, String user) {
        assertTrue(request(list, user).performLongClick());
        ImV2.idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = options.findViewById(R.id.alertTitle);
        assertTrue(V2Phone.seen(title));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cl_context_header), title.getText().toString());
        assertEquals(0, options.getListView().getCount());
        options.dismiss();
        ImV2.idle();
    }

    /** Taps the request of user in the list and the prompt's button, which reads label. */
    private static void tapRequest(RecyclerView list, String user, int button, int label) {
        request(list, user).performClick();
        ImV2.idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        tapLabelled(prompt.findViewById(button), label);
        ImpsHarness.idle();
        assertFalse(prompt.isShowing());
    }

    /** The view of the request of user in the list that takes its touches. */
    private static View request(RecyclerView list, String user) {
        layout(list);
        int row = 0;
        while (!(user + "@" + ImpsHarness.DOMAIN).contentEquals(((TextView) list.getChildAt(row).findViewById(R.id.buddy_request_item_uri)).getText())) {
            row++;
        }
        View item = list.getChildAt(row);
        while (!item.hasOnClickListeners()) {
            item = ((ViewGroup) item).getChildAt(0);
        }
        return item;
    }

    /** Rests a finger on the button above the list until it shows pressed: whether its word stands out in the window. */
    private static boolean heldReadable(int button) {
        return heldReadable(ImV2.view(EScreenList.CONTACT_LIST, button));
    }

    /** A finger rests on the view, then leaves it without a tap: whether the view, pressed, reads on its colour. */
    public static boolean heldReadable(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout())); // a press shows after the tap timeout
        view.jumpDrawablesToCurrentState();
        boolean readable = view.isPressed() && ImV2.readable(view);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        return readable;
    }

    /** Taps a button that a user sees, reading label. */
    private static void tapLabelled(View button, int label) {
        assertTrue(V2Phone.seen(button));
        assertEquals(RuntimeEnvironment.getApplication().getString(label), ((TextView) button).getText().toString());
        button.performClick();
        ImV2.idle();
    }

    private static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Whether from's buddy to is subscribed to. */
    private static boolean subscribed(String from, String to) {
        Buddy buddy = Controllers.get().buddy.getBuddy(to + "@" + ImpsHarness.DOMAIN, from);
        return buddy != null && buddy.getPresence().isSubscribed();
    }
}
