package com.lanvino.voip.ui.v2.im;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.UiManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.activities.PhoneActivity;
import com.lanvino.voip.ui.v2.screens.coordinator.PhonePortraitCoordinatorScreen;
import com.lanvino.voip.ui.v2.screens.utils.EActivityList;
import com.lanvino.voip.ui.v2.screens.utils.EScreenList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.IntSummaryStatistics;

import static org.robolectric.Shadows.shadowOf;

/** Opens the v2 PhoneActivity (back end already started, e.g. by ImpsHarness) on its IM tab, and finds the IM screens' views. */
public final class ImV2 {

    private ImV2() {
    }

    /** Drops the screens, presenters and IM database helper, as the app's process end does. */
    static void stop() {
        ImDatabaseHelper.destroyInstance();
        Orion.destroy();
        UiStorage.destroy();
        PresenterManager.destroy();
    }

    static PhoneActivity openImList() {
        Application app = RuntimeEnvironment.getApplication();
        Controllers.get().settings.set(ESetting.UseNewWindowManager, true);
        Controllers.get().settings.set(ESetting.EulaAccepted, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        idle();
        ((PhonePortraitCoordinatorScreen) screen(EScreenList.PHONE_PORTRAIT_COORDINATOR)).flow().goTo(EScreenList.IM_LIST);
        idle();
        return activity;
    }

    static AbstractScreen<?> screen(EScreenList which) {
        return (AbstractScreen<?>) ui().getScreen(which);
    }

    static UiManager ui() {
        return Orion.get().getScreenManager(EActivityList.PHONE);
    }

    static <T extends View> T view(EScreenList which, int id) {
        return (T) screen(which).getLayout().findViewById(id);
    }

    /** The item layout of a recycler row (inside the adapter's row template). */
    static View row(RecyclerView list, int position) {
        return ((ViewGroup) list.getChildAt(position).findViewById(R.id.recycler_item_container)).getChildAt(0);
    }

    /** The text of the latest toast. */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * The brightness of each pixel of the view's area in the window's picture, row by row from its top left corner
     * (none when the view is not on the window).
     */
    static int[] lights(View view) {
        View window = view.getRootView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        Rect area = new Rect();
        if (!view.getGlobalVisibleRect(area)) {
            return new int[0];
        }
        int[] lights = new int[area.width() * area.height()];
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                lights[(y - area.top) * area.width() + x - area.left] = light(picture.getPixel(x, y));
            }
        }
        return lights;
    }

    /** Whether the text stands out in the window's picture: its area holds both light and dark pixels. */
    public static boolean readable(View text) {
        IntSummaryStatistics lights = Arrays.stream(lights(text)).summaryStatistics();
        return lights.getCount() > 0 && lights.getMax() - lights.getMin() > 100;
    }

    /**
     * How many pixels of the view's area in the window's picture differ in brightness by more than the given amount
     * from its top left corner (the page behind it): the marks drawn there, such as text.
     */
    static int marks(View view, int by) {
        int[] lights = lights(view);
        int marks = 0;
        for (int light : lights) {
            marks += Math.abs(light - lights[0]) > by ? 1 : 0;
        }
        return marks;
    }

    private static int light(int pixel) {
        return (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
