/*
 * Acts as a short-lived launcher for translation that shows no transition animation when it
 * closes. If the service is already running, it sends the service a translate-now action. If
 * overlay permission is missing, it sends the user to MainActivity with a permission-fix extra.
 * Otherwise it asks the system for screen-capture consent and passes a granted result to
 * TranslateService.startWithProjection.
 */
package com.velvevex.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.provider.Settings;

import com.velvevex.MainActivity;

public final class ProjectionRequestActivity extends Activity {

    /**
     * Passed as both the enter and exit animation to overridePendingTransition; zero means no
     * animation.
     */
    public static final int NO_FLAGS = 0;

    /**
     * Guards against a second consent request within the same instance; recreation is caught
     * separately by the savedInstanceState check.
     */
    public boolean projectionRequested;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TranslateService.STATE.running) {
            // Already running: ask the service to translate now instead of requesting consent.
            if (TranslateService.STATE.running) {
                final Intent now = new Intent(this, TranslateService.class)
                        .setAction("com.velvevex.service.ACTION_TRANSLATE_NOW");
                try {
                    // startService throws IllegalStateException when the app may not start
                    // services from the background.
                    startService(now);
                } catch (final IllegalStateException ignored) {
                    // Background start refused; nothing to deliver.
                }
            }
            finish();
            overridePendingTransition(NO_FLAGS, NO_FLAGS);
            return;
        }
        if (!Settings.canDrawOverlays(this)) {
            // CLEAR_TOP reuses an existing MainActivity instead of stacking a new one on top of
            // it.
            final Intent main = new Intent(this, MainActivity.class)
                    .putExtra("extra_open_permission_fix", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main);
            finish();
            overridePendingTransition(NO_FLAGS, NO_FLAGS);
            return;
        }
        // Request screen-capture consent only once, and not again on recreation.
        if (savedInstanceState != null || projectionRequested) {
            return;
        }
        projectionRequested = true;
        final MediaProjectionManager projectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (projectionManager == null) {
            finish();
            overridePendingTransition(NO_FLAGS, NO_FLAGS);
            return;
        }
        try {
            // The consent result comes back in onActivityResult under the same request code.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 4101);
        } catch (final RuntimeException failed) {
            finish();
            overridePendingTransition(NO_FLAGS, NO_FLAGS);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted consent that carries data starts the service; a cancel or any other
        // request code simply closes the activity.
        if (requestCode == 4101
                && resultCode == Activity.RESULT_OK
                && data != null) {
            TranslateService.startWithProjection(this, resultCode, data);
        }
        finish();
        overridePendingTransition(NO_FLAGS, NO_FLAGS);
    }
}
