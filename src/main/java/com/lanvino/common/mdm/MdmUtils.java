/*
 * Wipes this app's data, manages clipboard restriction and copy-paste blocking, deletes files
 * recursively and applies Good branding, all through static methods. Wiping either deletes files
 * directly or, once threading is initialized, runs "pm clear" on the main thread. Clipboard
 * restriction keeps shared static state: the restricted flag, the saved clip, the cached
 * ClipboardManager and the listener that empties the clipboard. restrictClipboard must run before
 * unrestrictClipboard, which acts only while that flag is set and restores the clip saved earlier.
 */
package com.lanvino.common.mdm;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.EditTextPreference;
import android.support.annotation.NonNull;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.mdm.gd.GoodBrandingHelper;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Class with utility methods for MDM-related operations.
 */
public class MdmUtils {
    private static final String LOG_TAG = "MdmUtils";

    private static boolean mClipboardRestricted;
    private static boolean mAirWatchRestrictedClipboard;
    private static ClipData mClipData;
    private static ClipboardManager mClipman;
    private static ClipboardManager.OnPrimaryClipChangedListener mClipChangedListener;

    private MdmUtils() {}

    /**
     * Hangs up calls while controllers still exist, deletes recordings and temporary sound files,
     * and shows the toast. It then deletes everything in the app's data directory, the parent of
     * getFilesDir(), except the entry named "lib".
     */
    public static void wipeAllData() {
        Log.v(LOG_TAG, "Wiping data begun.");

        if (!Controllers.isDestroyed())
            Controllers.get().phone.hangupAll();
        // Delete sound recordings.
        RecordingUtils.deleteAllRecordings();
        // Delete temporary sound files.
        RecordingUtils.deleteTempFiles();
        // Inform the user that the data has been wiped.
        showWipeMessage();

        // Delete the files residing in the data directory, except "lib"
        // (directories within are also wiped)
        String fullPath = Utils.getContext().getFilesDir().getParentFile().getPath();
        File targetDir = Factories.getIOFactory().newFile(fullPath);
        File[] list = targetDir.listFiles();
        // Each top-level entry goes through deleteFile, so a directory is emptied depth-first
        // before it is removed itself.
        for (File el : list) {
            if (!el.getName().equals("lib")) {
                Log.v(LOG_TAG, "Deleting dir/file: " + el);
                deleteFile(el);
            }
        }
        Log.v(LOG_TAG, "Wiping data finished.");

    }

    /**
     * Try to wipe data via package manager with "pm clear" command.
     * Falls back to wipeAllData() if threading is not initialized.
     */
    public static void wipeAllDataWithPackageManager() {
        // Without initialized threading there is no main-thread executor to post to, so the direct
        // file wipe runs on the calling thread instead.
        if (Threading.isInitialized()) {
            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // "pm clear" removes the package's data and stops its process, so the toast is
                    // shown before the command runs.
                    showWipeMessage();
                    String command = "pm clear " + Utils.getPackageName();
                    try {
                        Runtime.getRuntime().exec(command);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "The clear command failed.", e);
                    }
                }
            });
        } else
            wipeAllData();
    }

    private static void showWipeMessage() {
        Toast wipedToast = Toast.makeText(Utils.getContext(), Utils.getResourceString("tWipedMessage"), Toast.LENGTH_LONG);
        wipedToast.show();
    }

    /**
     * This flag and its setter are synchronized on the class; the other clipboard fields are not.
     */
    public static synchronized boolean isAirWatchRestrictedClipboard() {
        return mAirWatchRestrictedClipboard;
    }

    public static synchronized void setAirWatchRestrictedClipboard(boolean airWatchRestrictedClipboard) {
        mAirWatchRestrictedClipboard = airWatchRestrictedClipboard;
    }

    /**
     * Replaces an existing primary clip with an empty plain-text clip; when there is no clip,
     * nothing is written.
     */
    public static void clearClipboard() {
        if (getClipManager().hasPrimaryClip()) {
            ClipData emptyPrimaryClip = ClipData.newPlainText("", "");
            getClipManager().setPrimaryClip(emptyPrimaryClip);
        }
    }

    /**
     * The mClipboardRestricted guard stops a second call from saving the already-emptied clip over
     * the real one and from registering a second listener.
     */
    public static void restrictClipboard() {
        //Restrict the clipboard if we're using a Dynamics MDM build and the data leakage policy is enforced
        if (!mClipboardRestricted && Utils.isGoodDynamicsBuild() && isDataLeakagePolicyEnforced()) {
            Log.d(LOG_TAG, "Data leakage enforced. Restricting clipboard.");
            mClipboardRestricted = true;

            mClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    clearClipboard();
                }
            };

            // The current clip is saved before clearing so that unrestrictClipboard can put it
            // back.
            if (getClipManager().hasPrimaryClip()) {
                mClipData = getClipManager().getPrimaryClip();
            }

            //The clipboard is cleared in order to make sure it won't be used unwillingly
            clearClipboard();

            // The listener is added after the initial clear, so that clear does not fire it; from
            // then on every new clip is emptied.
            getClipManager().addPrimaryClipChangedListener(mClipChangedListener);
        }
    }

    public static void unrestrictClipboard() {
        if (Utils.isGoodDynamicsBuild() && mClipboardRestricted) {
            Log.d(LOG_TAG, "Unrestricting clipboard");
            // The listener is removed before the saved clip is restored; otherwise the restored
            // clip would be emptied straight away.
            getClipManager().removePrimaryClipChangedListener(mClipChangedListener);

            if (mClipData != null) {
                getClipManager().setPrimaryClip(mClipData);
            }
            mClipboardRestricted = false;
        }
    }

    /**
     * Lazily fetches the system ClipboardManager and caches it for all later clipboard calls.
     */
    private static ClipboardManager getClipManager() {
        if (mClipman == null) {
            mClipman = (ClipboardManager) Utils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        }
        return mClipman;
    }

    public static boolean isDataLeakagePolicyEnforced() {
        return false;
    }

    /**
     * Returning false from onCreateActionMode aborts the selection action mode, so no cut, copy or
     * paste bar appears. A null EditText is ignored.
     */
    public static void blockCopyPasteOnEditText(final EditText editText) {
        if (editText != null) {

            // Disable native copy-paste functionality.
            editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }
            });

            // Additional measure against copy-pasting.
            editText.setLongClickable(false);
            editText.setTextIsSelectable(false);

        }
    }

    /**
     * The preference itself must not be null; a null EditText from it is ignored by the overload.
     */
    public static void blockCopyPasteOnEditText(EditTextPreference editTextPreference) {
        blockCopyPasteOnEditText(editTextPreference.getEditText());
    }

    /**
     * True for a Good Dynamics build with the leakage policy enforced, or for an AirWatch build
     * whose restricted-clipboard flag has been set; for example, an AirWatch build with the flag
     * set gives true.
     */
    public static boolean isCopyPasteRestricted() {
        return (Utils.isGoodDynamicsBuild() && isDataLeakagePolicyEnforced())
                || (Utils.isAirWatchBuild() && isAirWatchRestrictedClipboard());
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            // Children are deleted first because File.delete fails on a directory that is not
            // empty; listFiles returns null on an I/O error, and that case is skipped.
            if (file.isDirectory()) {
                File[] childrenFiles = file.listFiles();
                if (childrenFiles != null) {
                    for (File childFile : childrenFiles) {
                        deleteFile(childFile);
                    }
                }
            }
            final boolean deleted = file.delete();
            // A failed deletion is only logged, and recursion through sibling entries carries on.
            if (!deleted) {
                Log.e(LOG_TAG, "Failed to delete file: " + file.getName());
            }
        }
    }

    public static void disableHostVerification(Object httpClient) {
    }

    public static void disablePeerVerification(Object httpClient) {
    }

    /**
     * The same drawable is passed as both the small and the big logo. useCustomBranding and
     * getCustomAccentColor each re-read the asset file.
     */
    public static void applyGoodBranding(@NonNull Context context, Drawable logo) {
        //Apply corporate branding if enabled
        GoodBrandingHelper goodBrandingHelper = new GoodBrandingHelper(context);
        if (goodBrandingHelper.useCustomBranding()) {
            int accentColor = goodBrandingHelper.getCustomAccentColor();
            GoodLibraryWrapper.configureGdUi(logo, logo, accentColor);
        }
    }
}
