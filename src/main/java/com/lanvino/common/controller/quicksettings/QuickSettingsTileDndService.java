/*
 * Quick settings tile that toggles do-not-disturb. A click publishes a DND copy of the current
 * presence, or, when already in DND, publishes the state the tile controller saved before DND.
 * updateTile shows the tile as unavailable when status changes are not enabled, active in DND and
 * inactive otherwise. onCreate stores the instance in a static field so the tile controller can
 * refresh or disable the live service; when controllers are destroyed, the tile is disabled
 * instead.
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

@TargetApi(24)
public class QuickSettingsTileDndService extends TileService {
    private Presence mOldPresence;
    /**
     * Set in onCreate; get() returns null until the system has created the service.
     */
    private static QuickSettingsTileDndService mInstance;
    private final String TAG = QuickSettingsTileDndService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    public static QuickSettingsTileDndService get() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    @Override
    public void onClick() {
        super.onClick();

        if (Controllers.isDestroyed()) {
            disableTile();
        } else {
            // A new Presence built from the controller's, so setting DND below does not touch the
            // controller's object before it is published.
            Presence presence = new Presence(Controllers.get().presence.getPresence());

            if (isDndState()) {
                Controllers.get().presence.updatePresence(
                        Controllers.get().quickSettings.getStateBeforeDND(), true);
            } else {
                presence.setStatus(Presence.EPresenceStatus.eDoNotDisturb);
                Controllers.get().presence.updatePresence(presence, true);
            }
        }
    }


    @Override
    public void onStartListening() {
        super.onStartListening();
        // Refreshes the tile each time the quick settings panel starts listening, so it reflects
        // changes made while it was hidden.
        updateTile();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    protected void updateTile() {
        Log.d(TAG, "updateTile");

        if (Controllers.isDestroyed()) {
                Log.d(TAG, "controllers not initialized: ");
                disableTile();
        } else {
            // getQsTile can be null when the tile is not bound, so updates are skipped then.
            final Tile tile = getQsTile();
            if (tile != null) {
                tile.setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.dnd_clone));
                tile.setLabel(getApplicationContext().getString(R.string.app_qs_tile_dnd_service_name));

                if (!Controllers.get().quickSettings.isStatusChangeEnabled()) {
                    tile.setState(Tile.STATE_UNAVAILABLE);
                } else if (isDndState()) {
                    tile.setState(Tile.STATE_ACTIVE);
                } else {
                    tile.setState(Tile.STATE_INACTIVE);
                }

                tile.updateTile();
            }
        }
    }

    public void disableTile() {
        Log.d(TAG, "disableTile");
        final Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(Tile.STATE_UNAVAILABLE);
            tile.updateTile();
        }
    }

    private boolean isDndState() {
        boolean dnd = false;
        // Besides returning false, this disables the tile when controllers are gone.
        if (Controllers.isDestroyed()) {
            Log.d(TAG, "controllers not initialized: ");
            disableTile();
        } else {
            dnd = Controllers.get().presence.getPresence().getStatus() ==
                    Presence.EPresenceStatus.eDoNotDisturb;
        }

        return dnd;
    }
}
