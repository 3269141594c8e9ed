/*
 * Quick settings tile that shows the current presence status icon and note, and opens a
 * QSPresenceDialog when tapped. onCreate stores the instance in a static field so the tile
 * controller can refresh the tile, disable it or dismiss the dialog. updateTile greys the tile out
 * when controllers are destroyed or status changes are disabled; otherwise it refreshes any open
 * dialog and sets icon and label from the current presence. disableTile always dismisses the
 * dialog first.
 */
package com.lanvino.common.controller.quicksettings;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

@TargetApi(24)
public class QuickSettingsTilePresenceService extends TileService {

    /**
     * Most recently created dialog, kept so repeated taps do not open a second one and so updates
     * can refresh it.
     */
    private QSPresenceDialog mDialog;
    private static QuickSettingsTilePresenceService mInstance;

    private final String TAG = QuickSettingsTilePresenceService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    public static QuickSettingsTilePresenceService get() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        updateTile();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onClick() {
        super.onClick();

        if (Controllers.isDestroyed()) {
            Log.d(TAG, "controllers not initialized: ");
            disableTile();
            dismissDialog();
        } else if (mDialog == null || !mDialog.isShowing()){
            mDialog = new QSPresenceDialog(getApplicationContext());
            mDialog.create();
            // TileService.showDialog collapses the quick settings panel and shows the dialog.
            showDialog(mDialog);
        }
    }

    public void dismissDialog() {
        Log.d(TAG, "dismissDialog()");
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    protected void updateTile() {
        Log.d(TAG, "updateTile()");

        if (Controllers.isDestroyed()) {
            Log.d(TAG, "controllers not initialized: ");
            disableTile();
        } else if (!Controllers.get().quickSettings.isStatusChangeEnabled()) {
            Log.d(TAG, "QuickSettings are disabled ");
            disableTile();
        } else {
            final Tile tile = getQsTile();

            if (tile != null) {
                // Keeps an open dialog in step with presence changes made elsewhere.
                if (mDialog != null) {
                    mDialog.update();
                }

                Presence presence = Controllers.get().presence.getPresence();
                tile.setIcon(Icon.createWithResource(getApplicationContext(),
                        Utils.getIconResourceForPresenceStatus(presence.getStatus())));
                tile.setLabel(getApplicationContext().getString(
                        R.string.tQuickSettingsTilePresenceServiceStatus, presence.getPresenceNote()));
                // Whenever status changes are enabled the tile is shown as active, whatever the
                // current status.
                tile.setState(Tile.STATE_ACTIVE);

                tile.updateTile();
            }
        }
    }

    public void disableTile() {
        // Closing the dialog first means a disabled tile never leaves a status picker open.
        dismissDialog();
        Log.d(TAG, "disableTile");

        final Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(Tile.STATE_UNAVAILABLE);
            tile.updateTile();
        }
    }
}
