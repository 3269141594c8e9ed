package com.lanvino.voip.ui.calllog;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.navigation.screen.ENavigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.lanvino.voip.ui.oldui.OldUi.idle;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.oldui.OldUi.readableTabs;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static com.lanvino.voip.ui.oldui.OldUi.text;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static com.lanvino.voip.ui.oldui.OldUi.yes;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call log tab of the old UI with calls recorded by the back end: alice (logged in behind the licence check)
 * calls carol, then carol calls and gives up. The tab opens on the missed calls while one is unread, the All filter
 * lists both (the filters are tapped where they show, also over an empty list), a row opens the details, whose call
 * button calls carol back; the details delete their entry, and the options menu clears the missed calls and then all
 * entries. The Missed tab is readable on the filter bar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallLogScreenTest {

    private static final int LOCAL_RINGING = 1030;

    @Test
    public void callLogListsDetailsCallsBackFiltersAndDeletes() throws Exception {
        MainActivity main = launch();
        BackEndHarness.createAndLogin("alice");
        BackEndHarness.FarEnd carol = new BackEndHarness.FarEnd("carol");
        IPhoneCtrlEvents phone = Controllers.get().phone;
        ICommLogCtrlEvents log = Controllers.get().localCommLog;
        assertTrue(phone.call("carol", "alice", "", CallData.ECallType.Generic));
        until(() -> carol.state == LOCAL_RINGING);
        carol.call.accept();
        until(() -> phone.getActiveCall() != null && phone.getActiveCall().getCallState() == ECallStates.STATE_CONFIRMED);
        carol.call.end();
        until(() -> phone.getCallCount() == 0);
        carol.call("sip:alice@example.test");
        idle();
        carol.call.end();
        until(() -> phone.getCallCount() == 0);

        // The tab opens on the unread missed call, shown in red; All lists both, newest first.
        main.setSelectedTab(ENavigation.CallLog);
        idle();
        assertEquals(EScreen.CallLogMainScreen, screen(main));
        View layout = layout(main);
        ListView list = layout.findViewById(R.id.call_log_list);
        assertEquals(1, list.getAdapter().getCount());
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.call_log_item_name);
        assertEquals("carol@example.test", name.getText().toString());
        assertEquals(Color.RED, name.getCurrentTextColor());
        touch(layout.findViewById(R.id.call_log_filter_all));
        assertEquals(2, list.getAdapter().getCount());
        name = list.getAdapter().getView(1, null, list).findViewById(R.id.call_log_item_name);
        assertEquals("carol@example.test", name.getText().toString());
        assertEquals(Color.BLACK, name.getCurrentTextColor());

        // The missed call's details; its call button calls carol back.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(EScreen.CallLogDetailScreen, screen(main));
        View details = layout(main);
        assertEquals(main.getString(R.string.comm_log_missed_call), text(details, R.id.tvCallLogDetailType_CallLogDetails));
        assertTrue(text(details, R.id.tvCallLog_AccountCallInfo).contains("alice@example.test"));
        assertEquals("carol@example.test", text(details, R.id.btn1_CallLogDetails));
        carol.state = 0;
        details.findViewById(R.id.btn1_CallLogDetails).performClick();
        until(() -> carol.state == LOCAL_RINGING);
        assertEquals("sip:carol@example.test", phone.getCallListCopy().get(0).getRemoteUri());
        assertTrue(phone.hangup(phone.getCallListCopy().get(0).getCallId()));
        until(() -> phone.getCallCount() == 0);
        assertEquals(3, log.getListSize());

        // Delete the missed call from its details: back on the list, the two dialed calls are left.
        assertTrue(shadowOf(main).clickMenuItem(R.id.miCallLogDeleteCallLog));
        idle();
        yes();
        assertEquals(EScreen.CallLogMainScreen, screen(main));
        layout = layout(main);
        list = layout.findViewById(R.id.call_log_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(0, log.getMissedCallCount());

        // A new missed call shows on the open list; the Missed filter lists it alone; clear it, then everything.
        carol.call("sip:alice@example.test");
        idle();
        carol.call.end();
        until(() -> phone.getCallCount() == 0);
        assertEquals(3, list.getAdapter().getCount());
        readableTabs(layout, R.id.call_log_filter_bar, R.id.call_log_filter_all, R.id.call_log_filter_missed);
        touch(layout.findViewById(R.id.call_log_filter_missed));
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(shadowOf(main).clickMenuItem(R.id.miCallLogRemoveMissedEntries));
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(onWindow(layout.findViewById(R.id.call_log_empty_view)));
        touch(layout.findViewById(R.id.call_log_filter_all));
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(shadowOf(main).clickMenuItem(R.id.miCallLogRemoveAllEntries));
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, log.getListSize());
    }
}
