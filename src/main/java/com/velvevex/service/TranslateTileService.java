/*
 * Quick Settings tile that toggles translation based on TranslateService.STATE.running. While the
 * service runs, a click sends it a stop action and redraws the tile as inactive. Otherwise the
 * click collapses the shade and opens ProjectionRequestActivity, unlocking the device first if it
 * is locked. refreshTile copies the running flag into the tile's icon, label, state and, on
 * Android 10 and later, its subtitle.
 */
package com.velvevex.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.velvevex.R;

public final class TranslateTileService extends TileService {

    public static final int DEFAULT_STATE = 0;

    @Override
    public void onStartListening() {
        super.onStartListening();
        // Redraws from the service flag each time the shade shows the tile, so the tile matches
        // the real state.
        refreshTile(TranslateService.STATE.running);
    }

    @Override
    public void onClick() {
        super.onClick();
        if (TranslateService.STATE.running) {
            // Already running: ask the service to stop.
            final Intent stop = new Intent(this, TranslateService.class)
                    .setAction("com.velvevex.service.ACTION_STOP");
            try {
                startService(stop);
            } catch (final IllegalStateException ignored) {
                // Background start refused; the tile still shows the stopped state.
            }
            // The tile is drawn as stopped right away, without waiting for the service to confirm.
            refreshTile(false);
            return;
        }
        // Not running: open the consent activity, unlocking the device first if needed.
        final Runnable launch = () -> {
            final Intent intent = new Intent(this, ProjectionRequestActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // On API 34 and later startActivityAndCollapse takes a PendingIntent; the Intent
            // overload is the older path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                final PendingIntent pending = PendingIntent.getActivity(
                        this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                startActivityAndCollapse(pending);
                return;
            }
            //noinspection deprecation // API < 34 path isolated here
            startActivityAndCollapse(intent);
        };
        // unlockAndRun runs launch only after the user unlocks, so the activity does not open over
        // the lock screen.
        if (isLocked()) unlockAndRun(launch);
        else launch.run();
    }

    /** Push the running state into the tile the user actually sees. */
    public void refreshTile(final boolean running) {
        final Tile tile = getQsTile();
        // getQsTile returns null when the tile is not bound, so there is nothing to update.
        if (tile == null) return;
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_butterfly));
        tile.setLabel(getString(R.string.tile_label));
        tile.setState(running ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.setSubtitle(getString(running ? R.string.toggle_active_title : R.string.toggle_start_title));
        }
        tile.updateTile();
    }
}
