package com.lanvino.voip.ui.im;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.navigation.screen.ENavigation;

import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import static com.lanvino.voip.ui.oldui.OldUi.buyIm;
import static com.lanvino.voip.ui.oldui.OldUi.launch;
import static com.lanvino.voip.ui.oldui.OldUi.layout;
import static com.lanvino.voip.ui.oldui.OldUi.screen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old UI's messaging screens as a user reaches them: the app started from its launcher (AppStart), the IM &amp;
 * presence purchase recorded by the test's own call, a messaging feature switched on, then the IM tab. The app keeps
 * singletons that a new process would drop, so each test class holds one test (surefire forks per class), or stops the
 * app after each (CallScreens.stop).
 */
final class OldUiIm {

    private OldUiIm() {
    }

    static MainActivity start(ESetting feature) {
        MainActivity main = launch();
        buyIm(feature);
        idle();
        return main;
    }

    static void openImTab(MainActivity main) {
        main.setSelectedTab(ENavigation.Im);
        idle();
        assertEquals(EScreen.ImSessionScreen, screen(main));
    }

    /** Back, then the main looper a second on. */
    static void back(MainActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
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

    /** Picks an item of the conversation's overflow menu. */
    static void overflow(MainActivity main, View chat, int item) {
        chat.findViewById(R.id.im_conversation_screen_overflow).performClick();
        main.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item));
        idle();
    }

    /** Runs the main looper a second on (the buddy list fetches vCards half a second after a change), then until the app's background tasks are done. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        BackEndHarness.settle();
    }
}
