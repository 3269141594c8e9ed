package com.lanvino.common.permission;

import android.support.annotation.NonNull;

/**
 * Receives the outcome of a permission request made through {@link PermissionHandler}: whether the
 * user accepted the explanation dialog, and the system's grant results.
 */
public interface IPermissionCallback {
    void onExplanationDialogResult(int requestCode, boolean accepted);

    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
