package com.lanvino.voip.ui.call;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.oldui.OldUi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static com.lanvino.common.controller.phone.BackEndHarness.until;
import static com.lanvino.voip.ui.call.CallScreens.type;
import static com.lanvino.voip.ui.oldui.OldUi.onWindow;
import static com.lanvino.voip.ui.oldui.OldUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old UI dialer's own jobs, touched where they show in the window. T9: the digits typed find the phone's contact
 * in the list above the keypad; dragging the list slides the keypad away, the button left behind brings it back, and
 * touching the match calls its number. The dialer opens without the clear button (key 1 reads "1" over its voicemail
 * mark); typed digits show it, and it empties the field; the overflow button opens the menu. With prefix calling on, the voicemail key
 * opens the actions dialog, whose rows call the typed number with the prefix and call the account's voicemail. The
 * account icon's chooser picks the primary account and marks its row apart from the rows' statuses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialerJobTest {

    // conversation state of the SDK
    private static final int LOCAL_RINGING = 1030;

    private MainActivity mMain;
    private Account mAlice;

    @Before
    public void startApp() {
        mMain = OldUi.launchWithContacts();
        shadowOf(mMain.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mAlice = BackEndHarness.createAndLogin("alice");
    }

    @After
    public void stopApp() throws Exception {
        Controllers.get().phone.hangupAll();
        until(() -> Controllers.get().phone.getCallCount() == 0);
        CallScreens.stop();
    }

    @Test
    public void t9MatchIsDialledAndTheFieldClears() throws Exception {
        BackEndHarness.FarEnd carl = new BackEndHarness.FarEnd("2001");
        OldUi.contact(mMain, "Carl Bee", "2001");
        mMain.setSelectedTab(ENavigation.Phone);
        idle();
        TextView field = mMain.findViewById(R.id.dialer_edit);
        // the dialer opens without the clear key; key 1 reads "1" over its voicemail mark
        assertFalse(onWindow(mMain.findViewById(R.id.dialer_clear)));
        TextView one = (TextView) ((ViewGroup) mMain.findViewById(R.id.dialer_button_1)).getChildAt(0);
        assertTrue("1".contentEquals(one.getText()) && onWindow(one) && onWindow(mMain.findViewById(R.id.dialer_button_1_iv)));

        type(mMain, "9");
        touch(mMain.findViewById(R.id.dialer_clear));
        assertEquals("", field.getText().toString());
        touch(mMain.findViewById(R.id.dialer_overflow));
        assertTrue(ShadowPopupMenu.getLatestPopupMenu() != null);

        type(mMain, "227");
        RecyclerView matches = mMain.findViewById(R.id.template_multi_state_recycler_view);
        for (long end = System.nanoTime() + 30_000_000_000L; matches.getChildCount() == 0 && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        View carlRow = matches.getChildAt(0);
        assertTrue(OldUi.shows(carlRow, "Carl Bee") && onWindow(carlRow));

        // dragging the list slides the input and keypad away; the button behind them slides them back
        View keypad = mMain.findViewById(R.id.input_and_buttons_container);
        drag(matches);
        assertEquals(keypad.getHeight(), keypad.getTranslationY(), 0);
        touch(mMain.findViewById(R.id.dialer_fab));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, keypad.getTranslationY(), 0);

        touch(carlRow);
        until(() -> carl.state == LOCAL_RINGING);
    }

    @Test
    public void voicemailKeyOffersAPrefixCallAndTheVoicemail() throws Exception {
        BackEndHarness.FarEnd prefixed = new BackEndHarness.FarEnd("92001"), voicemail = new BackEndHarness.FarEnd("2099");
        Controllers.get().settings.set(ESetting.FeatureCustomPrefixCalling, true);
        Controllers.get().settings.set(ESetting.CustomPrefixCallingEnabled, true);
        Controllers.get().settings.set(ESetting.CustomPrefixCallingNumber, "9");
        mAlice.set(EAccSetting.VMNumber, "2099");
        mMain.setSelectedTab(ENavigation.Phone);
        idle();
        TextView field = mMain.findViewById(R.id.dialer_edit);

        type(mMain, "2001");
        touch(mMain.findViewById(R.id.dialer_button_vm));
        TextView prefixCall = ShadowDialog.getLatestDialog().findViewById(R.id.phone_idle_accounts_tvPrefixCallNumber);
        assertEquals(mMain.getString(R.string.tPrefixCall) + " " + field.getText(), prefixCall.getText().toString());
        assertTrue(onWindow(prefixCall));
        touch(prefixCall);
        until(() -> prefixed.state == LOCAL_RINGING);
        Controllers.get().phone.hangupAll();
        until(() -> Controllers.get().phone.getCallCount() == 0);

        touch(mMain.findViewById(R.id.dialer_button_vm));
        Dialog actions = ShadowDialog.getLatestDialog();
        TextView voicemailRow = actions.findViewById(R.id.phone_idle_accounts_tvVoiceMail);
        assertEquals(mMain.getString(R.string.tVoiceMail), voicemailRow.getText().toString());
        touch(voicemailRow);
        until(() -> voicemail.state == LOCAL_RINGING);
        assertTrue(!actions.isShowing());
    }

    /**
     * With bob logged in too, the account icon opens the chooser: picking bob makes him the primary account, and the
     * chooser then marks his row, its mark apart from the rows' statuses.
     */
    @Test
    public void accountIconPicksThePrimaryAccount() throws Exception {
        BackEndHarness.createAndLogin("bob");
        mMain.setSelectedTab(ENavigation.Phone);
        idle();
        touch(mMain.findViewById(R.id.dialer_account_icon));
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.account_select_lv);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        idle();
        assertEquals("bob", Controllers.get().accounts.getPrimaryAccount().getStr(EAccSetting.AccountName));
        touch(mMain.findViewById(R.id.dialer_account_icon));
        rows = ShadowDialog.getLatestDialog().findViewById(R.id.account_select_lv);
        View mark = rows.getChildAt(1).findViewById(R.id.account_select_list_item_selected_iv);
        assertTrue(onWindow(mark));
        OldUi.glanceApart(mark, rows.getChildAt(0).findViewById(R.id.account_select_list_item_status_iv));
    }

    /** Drags the list upward by a finger's move, as a user scrolls it, and lets the slide play. */
    private static void drag(View list) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f, y = at[1] + 20;
        long t = SystemClock.uptimeMillis();
        View window = list.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y + 20, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
