package com.lanvino.voip.ui.v2.im;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.activities.Orion;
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

import static org.robolectric.Shadows.shadowOf;

/** Opens the v2 PhoneActivity (back end already started, e.g. by ImpsHarness) on its IM tab, and finds the IM screens' views. */
final class ImV2 {

    private ImV2() {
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
