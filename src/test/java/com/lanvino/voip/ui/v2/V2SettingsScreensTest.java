/*
 * Walks several v2 More-tab screens in one test, sharing mActivity and mUi between the test and
 * its helpers. goTo switches screens through the portrait coordinator. click taps a preference by
 * key in whichever fragment the generic preference container holds at that moment. up taps the
 * toolbar's image buttons, and dragFirstRowDown feeds a touch sequence to a list. The order of
 * steps matters, because click and fragment always act on the preference screen shown last. Each
 * step idles the main looper so a screen change has finished before the next lookup.
 */
package com.lanvino.voip.ui.v2;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.customelements.colorpicker.BriaColor;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.call.V2Phone;
import com.lanvino.voip.ui.v2.screens.AccountListScreen;
import com.lanvino.voip.ui.v2.screens.coordinator.PhonePortraitCoordinatorScreen;
import com.lanvino.voip.ui.v2.screens.utils.EActivityList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;
import com.lanvino.voip.ui.v2.settings.colorpicker.ColorPickerScreen;
import com.lanvino.voip.ui.v2.settings.core.CpcPreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * v2 More tab, the preference screens: Preferences saves a check box and leads to the colour list, whose rows show
 * their own colours and whose picker saves a colour; Advanced saves a dragged codec order, opens the send-log dialog
 * once logging is on and the call statistics; an account's advanced page opens; About shows the company logo; a web
 * settings page opened with a sign-in is posted with it, not also fetched plain.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V2SettingsScreensTest {

    /**
     * Set by the test before any helper runs; every helper reads these two fields.
     */
    private PhoneActivity mActivity;
    private UiManager mUi;

    @Test
    public void preferenceScreensOpenAndSave() throws Exception {
        BackEndHarness.start();
        // Creates the account that later shows as row 0 of the account list.
        BackEndHarness.createAndLogin("alice");
        Controllers.get().settings.set(ESetting.UseNewWindowManager, true);
        Controllers.get().settings.set(ESetting.EulaAccepted, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        mActivity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        idle();
        mUi = Orion.get().getScreenManager(EActivityList.PHONE);

        goTo(EScreenList.PREFERENCES);
        // The value is read before the tap so the test can check that the tap flipped it.
        boolean vibrate = Controllers.get().settings.getBool(ESetting.Vibrate);
        click(R.string.Vibrate_PrefKey);
        assertNotEquals(vibrate, Controllers.get().settings.getBool(ESetting.Vibrate));
        click(R.string.CustomColor_PrefKey);
        ColorPickerScreen colours = (ColorPickerScreen) mUi.getScreen(EScreenList.COLOR_PICKER);
        // Laid out by hand so its rows exist; the loop reads the first three rows, so the list
        // needs at least three colours.
        RecyclerView list = layout((RecyclerView) colours.getLayout().findViewById(R.id.color_picker_screen_list));
        for (int i = 0; i < 3; i++) {
            ImageView swatch = list.getChildAt(i).findViewById(R.id.color_picker_list_item_color);
            Bitmap drawn = Bitmap.createBitmap(swatch.getWidth(), swatch.getHeight(), Bitmap.Config.ARGB_8888);
            swatch.draw(new Canvas(drawn));
            // Pixel (1,1) of each drawn swatch must equal the fully opaque value of the colour at
            // the same position; the drawing comes from native graphics mode.
            assertEquals(colours.getPresenter().getDataProvider().getItemAt(i).getFullAlphaValue(), drawn.getPixel(1, 1));
        }
        // Kept before the click so the colour setting it names can be read after the picker saves.
        BriaColor first = colours.getPresenter().getDataProvider().getItemAt(0);
        colours.onItemClick(list.getChildAt(0), 0);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.color_picker_title)).setText("3366CC");
        picker.findViewById(R.id.color_picker_ok).performClick();
        idle();
        assertEquals(0xff3366cc, Coloring.get().decodeColor(Controllers.get().settings.getStr(first.getColorSetting())));

        goTo(EScreenList.ADVANCED);
        click(R.string.WiFiCodecsScreen_PrefKey);
        // Captured before the drag so priorities can be compared pairwise afterwards.
        Map<ECodecType, Integer> before = Controllers.get().settings.getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
        dragFirstRowDown(fragment().getListView());
        Map<ECodecType, Integer> after = Controllers.get().settings.getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
        // The drag must swap OPUSFB's and G722's priorities; if OPUSFB had 1 and G722 had 2, G722
        // then has 1 and OPUSFB has 2.
        assertEquals(before.get(ECodecType.OPUSFB), after.get(ECodecType.G722));
        assertEquals(before.get(ECodecType.G722), after.get(ECodecType.OPUSFB));
        // Returns to Advanced so the next taps reach its preferences and not the codec list's.
        up(EScreenList.ADVANCED);
        // Verbose logging is turned on before Send log is tapped, since the send-log dialog is
        // expected once logging is on.
        click(R.string.VerboseLogging_PrefKey);
        click(R.string.SendLog_PrefKey);
        Dialog sendLog = ShadowDialog.getLatestDialog();
        assertTrue(sendLog instanceof ScreenHolderDialog && sendLog.isShowing());
        assertTrue(sendLog.findViewById(R.id.send_log_buttons_yes).getGlobalVisibleRect(new Rect()));
        // Dismissed before the test goes on to the call statistics.
        sendLog.dismiss();
        click(R.string.CallStatistics_PrefKey);
        TextView noCall = ((AbstractScreen<?>) mUi.getScreen(EScreenList.CALL_STATS)).getLayout().findViewById(R.id.call_stats_message);
        // No call has been made in this test, so the statistics screen shows its no-data message.
        assertEquals(mActivity.getString(R.string.tCallStatNoCallData), noCall.getText().toString());

        goTo(EScreenList.ACCOUNT_LIST);
        ((AccountListScreen) mUi.getScreen(EScreenList.ACCOUNT_LIST)).onItemClick(null, 0);
        idle();
        click(R.string.AccountAdvanced_PrefKey);
        assertEquals(mActivity.getString(R.string.tAccountAdvanced), mUi.getScreen(EScreenList.ACCOUNT_DETAILS).getTitle());

        // About: the company logo under the credits
        goTo(EScreenList.ABOUT_SCREEN);
        assertTrue(V2Phone.seen(((AbstractScreen<?>) mUi.getScreen(EScreenList.ABOUT_SCREEN)).getLayout().findViewById(R.id.v2_about_screen_company_logo)));

        // a web settings page with its sign-in, as the account's page opens it
        Bundle web = new Bundle();
        // The page address, user name and password the web screen is given.
        web.putString("webview_url", "portal.example.com/settings");
        web.putString("webview_username", "alice");
        web.putString("webview_password", "secret");
        ((PhonePortraitCoordinatorScreen) mUi.getScreen(EScreenList.PHONE_PORTRAIT_COORDINATOR)).useBundle(web).flow().goTo(EScreenList.WEBVIEW);
        idle();
        WebView page = ((AbstractScreen<?>) mUi.getScreen(EScreenList.WEBVIEW)).getLayout().findViewById(R.id.webview_screen_main_webview);
        // Null means loadUrl was never called, so the page was not also fetched plain.
        assertNull(shadowOf(page).getLastLoadedUrl());
    }

    private void goTo(EScreenList screen) {
        ((PhonePortraitCoordinatorScreen) mUi.getScreen(EScreenList.PHONE_PORTRAIT_COORDINATOR)).flow().goTo(screen);
        idle();
    }

    /** Taps the up arrow of the screen's toolbar. */
    private void up(EScreenList screen) {
        // Clicks every ImageButton child of the toolbar; the up arrow is expected to be one of
        // them.
        Toolbar toolbar = mUi.getScreen(screen).getToolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
    }

    private CpcPreferenceFragment fragment() {
        // Cast to CpcPreferenceFragment, so this holds only while a preference screen is the one
        // shown.
        return (CpcPreferenceFragment) mActivity.getFragmentManager().findFragmentById(R.id.generic_preference_fragment);
    }

    /** Taps a preference of the preference screen shown. */
    private void click(int key) {
        // The key is resolved from its string resource before the lookup.
        fragment().findPreference(mActivity.getString(key)).performClick();
        idle();
    }

    /** Drags the first row of the list by its handle one row down, as a finger does on the drawn list. */
    private static void dragFirstRowDown(RecyclerView list) {
        // The list is laid out first so row 0 exists; its icon_frame view serves as the drag
        // handle.
        View row = layout(list).getChildAt(0);
        View handle = row.findViewById(R.id.icon_frame);
        int[] at = new int[2];
        int[] listAt = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        // Window positions are turned into list-local ones, which the list's touch dispatch uses:
        // a handle at window (40, 300), 48 px square, in a list at (0, 200) gives x = 64, y = 124.
        float x = at[0] - listAt[0] + handle.getWidth() / 2f;
        float y = at[1] - listAt[1] + handle.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves, 20 ms apart, each 12% of a row lower, reach 1.2 rows below the start;
            // with a 100 px row, y rises by 12, 24, and so on up to 120.
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * step, MotionEvent.ACTION_MOVE, x, y + row.getHeight() * 0.12f * step, 0));
            idle();
        }
        // The finger lifts at 300 ms, at the same point the last move reached.
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 300, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.2f, 0));
        // Moves the looper clock forward one second so delayed work queued by the drag runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the next frame drawn ends the drop
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Measures and lays out a list so that its rows exist. */
    private static <V extends View> V layout(V list) {
        // Exact specs force a 320 by 400 size whatever the parent would give.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        return list;
    }

    /**
     * Runs the main looper's tasks that are due now, without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
