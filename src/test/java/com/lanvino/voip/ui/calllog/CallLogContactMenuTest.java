package com.lanvino.voip.ui.calllog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.navigation.screen.ENavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.lanvino.voip.ui.oldui.OldUi.back;
import static com.lanvino.voip.ui.oldui.OldUi.choose;
import static com.lanvino.voip.ui.oldui.OldUi.idle;
import static com.lanvino.voip.ui.oldui.OldUi.items;
import static com.lanvino.voip.ui.oldui.OldUi.laidOut;
import static com.lanvino.voip.ui.oldui.OldUi.launchWithContacts;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A call log entry's long-press menu: for an unknown caller it offers to add the number to the contacts; the edit
 * screen opens with the number, and once saved under a name the row shows that name and the menu offers to view
 * the contact instead, which opens her details. The row's call button calls the entry back; with single touch to call
 * off it opens the call actions instead, whose "Call number" row (video not offered, so not shown) calls her.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallLogContactMenuTest {

    private static final int LOCAL_RINGING = 1030;

    @Test
    public void addEntryToContactsThenViewAndCallIt() throws Exception {
        MainActivity main = launchWithContacts();
        BackEndHarness.createAndLogin("alice");
        BackEndHarness.FarEnd carol = new BackEndHarness.FarEnd("carol");
        IPhoneCtrlEvents phone = Controllers.get().phone;
        assertTrue(phone.call("carol", "alice", "", CallData.ECallType.Generic));
        until(() -> carol.state == LOCAL_RINGING);
        carol.call.end();
        until(() -> phone.getCallCount() == 0);

        main.setSelectedTab(ENavigation.CallLog);
        idle();
        ListView list = layout(main).findViewById(R.id.call_log_list);
        AlertDialog menu = longPress(list);
        assertEquals("carol@example.test", shadowOf(menu).getTitle().toString());
        assertEquals("[" + main.getString(R.string.callLog) + " carol@example.test, " + main.getString(R.string.deletLog) + ", "
                + main.getString(R.string.addLogToContacts) + "]", items(menu).toString());

        // Add to contacts: the edit screen holds the number; a first name, and Back saves her.
        choose(menu, main.getString(R.string.addLogToContacts));
        assertEquals(EScreen.ContactEditScreen, screen(main));
        View edit = layout(main);
        assertEquals("carol@example.test", ((EditText) edit.findViewById(R.id.contacts_edit_item_etNumber)).getText().toString());
        ((EditText) edit.findViewById(R.id.contact_edit_first_name)).setText("Carol");
        back(main);
        assertEquals(EScreen.UnifiedContactsScreen, screen(main));

        // Back in the call log the row takes her name (the names are looked up again ten seconds after the list opens).
        main.setSelectedTab(ENavigation.CallLog);
        idle();
        ListView names = layout(main).findViewById(R.id.call_log_list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        until(() -> "Carol".equals(((TextView) names.getAdapter().getView(0, null, names).findViewById(R.id.call_log_item_name)).getText().toString()));
        menu = longPress(names);
        assertEquals("[" + main.getString(R.string.callLog) + " carol@example.test, " + main.getString(R.string.deletLog) + ", "
                + main.getString(R.string.viewLogContactDetails) + "]", items(menu).toString());
        choose(menu, main.getString(R.string.viewLogContactDetails));
        assertEquals(EScreen.ViewContacts, screen(main));
        View details = layout(main);
        assertEquals("Carol", ((TextView) details.findViewById(R.id.contacts_view_tvContactName)).getText().toString());

        // The row's call button calls her back.
        main.setSelectedTab(ENavigation.CallLog);
        idle();
        ListView calls = layout(main).findViewById(R.id.call_log_list);
        carol.state = 0;
        laidOut(calls).getChildAt(0).findViewById(R.id.call_log_item_call).performClick();
        until(() -> carol.state == LOCAL_RINGING);
        assertEquals("sip:carol@example.test", phone.getCallListCopy().get(0).getRemoteUri());
        assertTrue(phone.hangup(phone.getCallListCopy().get(0).getCallId()));
        until(() -> phone.getCallCount() == 0);

        // With single touch to call off, the call button opens the actions: "Call number" (no video offered) calls her.
        SettingsCtrl.SettingsUpdateTransaction transaction = Controllers.get().settings.startUpdateTransaction();
        transaction.set(ESetting.SingleTouchtoCall, false);
        transaction.commitUpdates();
        main.setSelectedTab(ENavigation.CallLog);
        idle();
        ListView actions = layout(main).findViewById(R.id.call_log_list);
        touch(actions.getChildAt(0).findViewById(R.id.call_log_item_call));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(onWindow(dialog.findViewById(R.id.call_log_action_video_number)));
        carol.state = 0;
        touch(dialog.findViewById(R.id.call_log_action_call_number));
        until(() -> carol.state == LOCAL_RINGING);
        assertFalse(dialog.isShowing());
    }

    /** A long press on the first row: the screen's context menu. */
    private static AlertDialog longPress(ListView list) {
        assertTrue(laidOut(list).showContextMenuForChild(list.getChildAt(0)));
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
