package com.lanvino.voip.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.controller.service.BriaVoipService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as the host: launches the launcher activity, runs the main looper, starts the
 * services and activities that the app asks for, answers the EULA and permission steps as a user would, then prints
 * the activity that shows with the texts of its visible views and writes a picture of its window.
 * Run: mvn test -Dtest=AppStart (the v2 UI: mvn test -Dtest=AppStart -DUseNewWindowManager=true)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final long RUN_MILLIS = 5000;

    @Test
    public void start() throws IOException {
        Activity shown = launch();
        System.out.println("Activity: " + shown.getClass().getName());
        printTexts(shown.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        View window = shown.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File target = new File(System.getProperty("user.dir"), "target");
        File dir = new File(System.getProperty("build.dir", target.getPath()));
        File png = new File(dir, shown.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }

    /** Starts the app from its launcher intent and returns the activity in front once the start has settled. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The phone's contacts provider, which a device has and Robolectric lacks.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // The binder that a bind to the service hands out; the service itself is created once the app starts or binds it.
        Map<String, ServiceController<?>> services = new HashMap<>();
        ServiceController<BriaVoipService> voipService = Robolectric.buildService(BriaVoipService.class);
        services.put(BriaVoipService.class.getName(), voipService);
        host.setComponentNameAndServiceForBindService(new ComponentName(app, BriaVoipService.class),
                voipService.get().onBind(null));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> front = start(launcher);
        List<Object> created = new ArrayList<>();
        ShadowActivity.PermissionsRequest answered = null;
        Dialog accepted = null;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + RUN_MILLIS;
        int bound = host.getBoundServiceConnections().size();
        while (true) {
            // Services: a start creates the service (once) and delivers the intent; a bind only creates it.
            List<Intent> requests = new ArrayList<>();
            for (Intent intent; (intent = host.getNextStartedService()) != null; ) {
                requests.add(intent);
            }
            int binds = host.getBoundServiceConnections().size() - bound;
            bound += binds;
            for (int i = 0; i < requests.size(); i++) {
                Intent intent = requests.get(i);
                ServiceController<?> service = services.get(intent.getComponent().getClassName());
                if (service == null) {
                    service = Robolectric.buildService(serviceClass(intent), intent);
                    services.put(intent.getComponent().getClassName(), service);
                }
                if (!created.contains(service)) {
                    System.out.println("Service: " + intent.getComponent().getClassName());
                    created.add(service);
                    service.create();
                    if (service == voipService && Boolean.getBoolean("UseNewWindowManager")) {
                        Controllers.get().settings.set(ESetting.UseNewWindowManager, true); // -DUseNewWindowManager=true: the v2 UI
                    }
                }
                if (i < requests.size() - binds) {
                    service.startCommand(0, i + 1);
                }
            }
            // Activities: the next one comes to the front, the one before stops (and goes if it finished).
            Intent next = host.getNextStartedActivity();
            if (next != null) {
                Activity before = front.get();
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                    continue; // the system's permission dialog: the user answers it below
                }
                if (app.getPackageManager().resolveActivity(next, 0) == null) {
                    // A system screen (settings prompt): the user comes straight back from it.
                    System.out.println("System screen: " + next.getAction());
                    shadowOf(before).receiveResult(next, Activity.RESULT_CANCELED, null);
                    continue;
                }
                front.pause();
                ActivityController<? extends Activity> previous = front;
                front = start(next);
                previous.stop();
                if (before.isFinishing()) {
                    previous.destroy();
                }
                continue;
            }
            // The user: grants what the app asks for and accepts the splash screen's dialogs (EULA).
            ShadowActivity.PermissionsRequest request = shadowOf(front.get()).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                System.out.println("User grants: " + Arrays.toString(request.requestedPermissions));
                host.grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                front.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing() && dialog != accepted
                    && front.get().getComponentName().equals(launcher.getComponent())) {
                accepted = dialog;
                System.out.println("User accepts: " + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText());
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                continue;
            }
            if (!looper.isIdle() || (!looper.getNextScheduledTaskTime().isZero()
                    && looper.getNextScheduledTaskTime().toMillis() <= end)) {
                looper.runOneTask();
            } else if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
                LockSupport.parkNanos(10_000_000); // the start's background work (the billing query, the loaders) goes on
            } else {
                break;
            }
        }
        return front.get();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("Activity started: " + cls.getName());
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
