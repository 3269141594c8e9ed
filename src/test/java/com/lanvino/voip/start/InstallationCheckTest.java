package com.lanvino.voip.start;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.SplashScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.lanvino.voip.ui.oldui.OldUi.shows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * An installation whose own storage can't be written (here its files directory is a plain file) starts no back end:
 * the splash screen shows the installation error instead of going on.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallationCheckTest {

    @After
    public void endProcess() {
        // the app's process ends after the installation error, so the next start finds no service
        ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
    }

    @Test
    public void unwritableStorageEndsInTheInstallationError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File files = app.getFilesDir();
        assertTrue(files.delete() && files.createNewFile());

        assertTrue(AppStart.launch() instanceof SplashScreenActivity);
        assertFalse(BriaVoipService.get().isValidInstallation());
        assertNull(BriaVoipService.get().GetController());
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(shows(error.getWindow().getDecorView(), app.getString(com.lanvino.voip.R.string.tInstallationError)));
    }

    @Test
    public void volumeChangeAfterTheInstallationErrorLeavesTheServiceUp() throws Exception {
        startWithTheInstallationError();

        // the user presses a volume key while the installation error shows; the system's volume broadcast reaches the service
        Intent volume = new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 2)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 5);
        BriaVoipService.get().onStartCommand(volume, 0, 2);
        assertFalse(BriaVoipService.get().isValidInstallation());
    }

    @Test
    public void pushAfterTheInstallationErrorLeavesTheServiceUp() throws Exception {
        Application app = startWithTheInstallationError();

        // the push service hands a push that asks for a provisioning refresh to the service
        Bundle push = new Bundle();
        push.putString("cpc", "{\"event\":\"contentsAvailable\"}");
        BriaVoipService.get().onStartCommand(new Intent(app, BriaVoipService.class).putExtra("EXTRA_PUSH_BUNDLE", push), 0, 2);
        assertFalse(BriaVoipService.get().isValidInstallation());
    }

    /** Starts the app with its files directory a plain file, so the service is up without a controller. */
    private static Application startWithTheInstallationError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File files = app.getFilesDir();
        assertTrue(files.delete() && files.createNewFile());
        AppStart.launch();
        assertNull(BriaVoipService.get().GetController());
        return app;
    }
}
