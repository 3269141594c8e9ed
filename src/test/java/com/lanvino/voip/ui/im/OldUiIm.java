package com.lanvino.voip.ui.im;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.screen.ENavigation;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old UI's messaging screens as a user reaches them: the app started from its launcher (AppStart), the IM &amp;
 * presence purchase recorded by the test's own call, a messaging feature switched on, then the IM tab. The app keeps
 * singletons that a new process would drop, so each test class holds one test (surefire forks per class).
 */
final class OldUiIm {

    private OldUiIm() {
    }

    static MainActivity start(ESetting feature) throws Exception {
        Method launch = Class.forName("com.lanvino.voip.start.AppStart").getDeclaredMethod("launch");
        launch.setAccessible(true);
        MainActivity main = (MainActivity) launch.invoke(null);
        ((BillingCtrl) Controllers.get().billing).onItemPurchasedStateChange(EBillingItem.IMPSFeature, true);
        for (boolean on : new boolean[]{false, true}) {
            SettingsCtrl.SettingsUpdateTransaction transaction = Controllers.get().settings.startUpdateTransaction();
            transaction.set(feature, on);
            transaction.commitUpdates();
        }
        idle();
        return main;
    }

    static void openImTab(MainActivity main) {
        main.setSelectedTab(ENavigation.Im);
        idle();
        assertEquals(EScreen.ImSessionScreen, screen(main));
    }

    /** Taps the presence icon on the left of the IM list's toolbar. */
    static void presenceIcon(MainActivity main) {
        Toolbar toolbar = layout(main).findViewById(R.id.screen_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
    }

    static EScreen screen(MainActivity main) {
        return main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen();
    }

    static View layout(MainActivity main) {
        return main.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout();
    }

    /** Lays the list out on a phone-sized area, so that it makes its rows. */
    static <T extends View> T laidOut(T list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The texts of the shown text views under view, each followed by '|'. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The row of the laid-out list that shows text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text + "|")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** The first view under view that takes clicks. */
    static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper a second on (the buddy list fetches vCards half a second after a change). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
