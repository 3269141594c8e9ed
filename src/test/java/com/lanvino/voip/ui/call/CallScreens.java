package com.lanvino.voip.ui.call;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.phone.BackEndHarness;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.oldui.OldUi;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import static com.lanvino.common.controller.phone.BackEndHarness.idle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the call screen tests do as the user and as the system: start the app, type on the keypad, open the screens it asks for. */
public final class CallScreens {

    private static final int[] KEYS = {R.id.dialer_button_0, R.id.dialer_button_1, R.id.dialer_button_2, R.id.dialer_button_3,
            R.id.dialer_button_4, R.id.dialer_button_5, R.id.dialer_button_6, R.id.dialer_button_7, R.id.dialer_button_8, R.id.dialer_button_9};

    private CallScreens() {
    }

    /** Stops the back end; the service's process would end then, so the next start finds no service. */
    public static void stop() throws ReflectiveOperationException {
        BackEndHarness.stop(BriaVoipService.get());
        Field service = BriaVoipService.class.getDeclaredField("smInstance");
        service.setAccessible(true);
        service.set(null, null);
    }

    /** Types the digits on the dialer's keypad and presses call, touching the keys where they show in the window. */
    static void dial(MainActivity main, String digits) {
        type(main, digits);
        OldUi.touch(main.findViewById(R.id.dialer_button_dial));
    }

    static void type(MainActivity main, String digits) {
        for (char digit : digits.toCharArray()) {
            OldUi.touch(main.findViewById(KEYS[digit - '0']));
        }
    }

    static Intent nextActivity(Activity any) {
        Intent next = shadowOf(any.getApplication()).getNextStartedActivity();
        assertTrue(next != null);
        return next;
    }

    @SuppressWarnings("unchecked")
    static ActivityController<Activity> open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = (ActivityController<Activity>) Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /** The main screen goes to the background while the call screen is in front. */
    static void hide(MainActivity main) {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(main);
        system.callActivityOnStop(main);
    }

    /** The main screen (single task) comes back to the front with the intent that asked for it. */
    static void bringBack(MainActivity main, Intent intent) {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnNewIntent(main, intent);
        system.callActivityOnRestart(main);
        system.callActivityOnStart(main);
        system.callActivityOnResume(main);
        idle();
    }

    /** Draws the window twice, as the screen does frame by frame: a pager's slide to a page moves as it is drawn. */
    static void draw(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 2; frame++) {
            window.draw(screen);
            idle();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Drags the panel's handle (its second child) across the panel, as the user slides it to answer or decline. */
    static void slide(View panel, boolean toRight) {
        int width = panel.getWidth();
        int handle = ((ViewGroup) panel).getChildAt(1).getWidth();
        float y = panel.getHeight() / 2f, from = toRight ? handle / 2f : width - handle / 2f, to = toRight ? width : 0;
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, to, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The DTMF digits that the app's side of the calls on the loopback network has sent. */
    static String sentDtmf() throws Exception {
        Field convs = Class.forName("com.rendator.sdk.LoopbackSip").getDeclaredField("sConvs");
        convs.setAccessible(true);
        StringBuilder sent = new StringBuilder();
        for (Object conv : ((Map<?, ?>) convs.get(null)).values()) {
            Field dtmf = conv.getClass().getDeclaredField("dtmf");
            dtmf.setAccessible(true);
            sent.append(dtmf.get(conv));
        }
        return sent.toString();
    }
}
