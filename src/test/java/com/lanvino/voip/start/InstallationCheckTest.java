package com.lanvino.voip.start;

import android.app.Application;
import android.app.Dialog;

import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
}
