package com.lanvino.voip.ui.v2.call;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.oldui.OldUi;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.im.ImV2;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.v2.call.V2Phone.LOCAL_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The v2 dialer: dial, the call screen, the dial-out account, and the statistics of the call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V2DialerJobTest {

    private V2Phone mPhone;

    @After
    public void stop() throws Exception {
        mPhone.stop();
    }

    /**
     * Keys and dial (the field opens without its clear key, key 1 reads "1" over its voicemail mark, the call key's
     * handset reads on it): 1002 rings, the call screen shows the answered call and its hang-up button ends it. Dial
     * with an empty field then fills in the last number, and input that is neither a number nor a user name stays in
     * the field with a warning instead of being called.
     */
    @Test
    public void dialShowAndHangUpOnCallScreen() throws Exception {
        mPhone = new V2Phone("alice");
        TextView edit = mPhone.activity.findViewById(R.id.dialer_edit);
        assertFalse(mPhone.activity.findViewById(R.id.dialer_clear).isShown());
        TextView one = (TextView) ((ViewGroup) mPhone.activity.findViewById(R.id.dialer_button_1)).getChildAt(0);
        assertTrue("1".contentEquals(one.getText()) && one.isShown() && mPhone.activity.findViewById(R.id.dialer_button_1_iv).isShown());
        assertTrue(ImV2.readable(mPhone.activity.findViewById(R.id.dialer_button_dial_icon)));
        for (int key : new int[]{R.id.dialer_button_1, R.id.dialer_button_0, R.id.dialer_button_0, R.id.dialer_button_2}) {
            mPhone.activity.findViewById(key).performClick();
        }
        assertEquals("1002", edit.getText().toString());
        mPhone.activity.findViewById(R.id.dialer_button_dial).performClick();
        until(() -> mPhone.far.state == LOCAL_RINGING);
        assertEquals("", edit.getText().toString());
        answer();

        Intent shown = shadowOf(mPhone.activity.getApplication()).getNextStartedActivity();
        while (shown != null && !CallActivity.class.getName().equals(shown.getComponent().getClassName())) {
            shown = shadowOf(mPhone.activity.getApplication()).getNextStartedActivity();
        }
        assertNotNull(shown);
        CallActivity call = Robolectric.buildActivity(CallActivity.class, shown).setup().get();
        idle();
        assertTrue(V2Phone.text(call.getWindow().getDecorView(), R.id.call_screen_display_name).startsWith("1002"));
        call.findViewById(R.id.call_screen_hangup).performClick();
        until(() -> mPhone.far.ended);
        assertEquals(0, Controllers.get().phone.getCallCount());
        idle();
        assertTrue(call.isFinishing());
        // Opened once the call is over, the call screen hands back to the v2 UI's main activity (the old UI's refuses
        // to start with the v2 UI on).
        Robolectric.buildActivity(CallActivity.class, shown).setup();
        Intent back = shadowOf(mPhone.activity.getApplication()).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), back.getComponent().getClassName());

        mPhone.activity.findViewById(R.id.dialer_button_dial).performClick();
        idle();
        assertEquals("1002", edit.getText().toString());
        assertEquals(0, Controllers.get().phone.getCallCount());
        edit.setText("a b");
        mPhone.activity.findViewById(R.id.dialer_button_dial).performClick();
        idle();
        assertEquals(0, Controllers.get().phone.getCallCount());
        assertEquals("a b", edit.getText().toString());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertTrue(V2Phone.shows(warning.getWindow().getDecorView(), mPhone.activity.getString(R.string.tWarning)));
    }

    /**
     * With two accounts, the account icon picks the primary account (its row marked as selected, the mark apart from
     * the other row's status), and a long press on dial picks the call's account.
     */
    @Test
    public void choosePrimaryAndDialOutAccount() throws Exception {
        mPhone = new V2Phone("alice", "bob");
        assertEquals("alice", V2Phone.text(mPhone.activity.getWindow().getDecorView(), R.id.dialer_account_name));
        mPhone.activity.findViewById(R.id.dialer_account_icon).performClick();
        idle();
        RecyclerView accounts = V2Phone.layout((RecyclerView) mPhone.view(EScreenList.ACCOUNT_SELECT, R.id.account_select_list));
        assertEquals(2, accounts.getAdapter().getItemCount());
        assertEquals("bob", V2Phone.text(accounts.getChildAt(1), R.id.account_select_list_item_name));
        View mark = accounts.getChildAt(0).findViewById(R.id.account_select_list_selected_indicator);
        assertTrue(mark.isShown() && mark.getWidth() > 0);
        OldUi.glanceApart(mark, accounts.getChildAt(1).findViewById(R.id.account_select_list_item_status));
        V2Phone.tap(accounts.getChildAt(1));
        assertEquals("bob", Controllers.get().accounts.getPrimaryAccount().getStr(EAccSetting.AccountName));
        assertEquals("bob", V2Phone.text(mPhone.activity.getWindow().getDecorView(), R.id.dialer_account_name));

        ((TextView) mPhone.activity.findViewById(R.id.dialer_edit)).setText("1002");
        assertTrue(mPhone.activity.findViewById(R.id.dialer_button_dial).performLongClick());
        idle();
        accounts = V2Phone.layout((RecyclerView) mPhone.view(EScreenList.ACCOUNT_SELECT, R.id.account_select_list));
        assertEquals("alice", V2Phone.text(accounts.getChildAt(0), R.id.account_select_list_item_name));
        V2Phone.tap(accounts.getChildAt(0));
        until(() -> mPhone.far.state == LOCAL_RINGING);
        assertEquals("alice", Controllers.get().phone.getCallListCopy().get(0).getAccountNickname());
    }

    /** More → Advanced → Call statistics during an answered call: the audio figures of the call, under their names. */
    @Test
    public void callStatisticsOfAnsweredCall() throws Exception {
        mPhone = new V2Phone("alice");
        ((TextView) mPhone.activity.findViewById(R.id.dialer_edit)).setText("1002");
        mPhone.activity.findViewById(R.id.dialer_button_dial).performClick();
        until(() -> mPhone.far.state == LOCAL_RINGING);
        answer();

        mPhone.goTo(EScreenList.CALL_STATS);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        android.view.View stats = mPhone.view(EScreenList.CALL_STATS, R.id.call_stats_data);
        assertTrue(stats.isShown());
        assertTrue(V2Phone.shows(stats, mPhone.activity.getString(R.string.tCSRemotePeer)));
        assertTrue(V2Phone.shows(stats, "sip:1002@example.test"));
        assertTrue(V2Phone.shows(stats, mPhone.activity.getString(R.string.tCSCallTime)));
    }

    private void answer() throws Exception {
        mPhone.far.call.accept();
        until(() -> Controllers.get().phone.getActiveCall() != null
                && Controllers.get().phone.getActiveCall().getCallState() == ECallStates.STATE_CONFIRMED);
    }
}
