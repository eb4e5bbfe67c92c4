package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.concurrent.AppExecutors;
import app.ui2.DispatchRunnable;

import compat.ResourceHolder;

import java.util.function.Consumer;

/**
 * The activity's outstanding requests and their one-shot callbacks, one slot per request code.
 * The requests below fill a slot and start the system screen; MainActivity's onActivityResult /
 * onRequestPermissionsResult empty the slot for the code that came back and run it once.
 */
public final class ActivityResults {
    /** Screen-capture consent; a refusal runs denyCallback, a grant starts the service. */
    public static final int REQUEST_CAPTURE = 3101;
    /** Return from the overlay-permission settings: returnCallback. */
    public static final int REQUEST_OVERLAY = 3102;
    /** Notification permission answered: permissionCallback. */
    public static final int REQUEST_NOTIFICATIONS = 3103;

    public final Activity activity;
    public Runnable denyCallback;
    public Runnable returnCallback;
    public Runnable permissionCallback;
    /** Return from the usage-access settings (request 3104). */
    public Runnable extraReturnCallback;
    /** Document picked (or cancelled, null) (request 3105). */
    public Consumer<Uri> documentCallback;

    public ActivityResults(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the system page that grants drawing over other apps; onReturn runs when the user comes
     * back (granted or not). Where the page cannot open, onReturn runs at once.
     */
    public void requestOverlay(Runnable onReturn) {
        returnCallback = onReturn;
        try {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), REQUEST_OVERLAY);
        } catch (RuntimeException e) {
            returnCallback = null;
            if (onReturn != null) {
                onReturn.run();
            }
        }
    }

    /**
     * Asks for the notification permission (a runtime permission from API 33) and runs next once
     * answered, whatever the answer; runs next at once when there is nothing to ask.
     */
    public void requestNotifications(Runnable next) {
        if (Build.VERSION.SDK_INT >= 33 && ResourceHolder.checkSelfPermission(activity,
                "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            permissionCallback = next;
            activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQUEST_NOTIFICATIONS);
            return;
        }
        if (next != null) {
            next.run();
        }
    }

    /**
     * Shows the system's screen-capture consent. A refusal runs onDenied; a grant is handed to the
     * translate service by MainActivity. If the consent cannot be shown, onDenied runs at once.
     */
    public void requestCapture(Runnable onDenied) {
        denyCallback = onDenied;
        try {
            MediaProjectionManager manager = activity.getSystemService(MediaProjectionManager.class);
            activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        } catch (RuntimeException e) {
            denyCallback = null;
            if (onDenied != null) {
                onDenied.run();
            }
        }
    }

    /** Runs task on the main thread, after the notification permission when overlays are allowed. */
    public void runWhenReady(Runnable task) {
        AppExecutors.runOnMain(new DispatchRunnable(25, this, task));
    }

    /** A short toast from any thread, dropped when the activity is going away. */
    public void showToast(CharSequence message) {
        AppExecutors.runOnMain(new DispatchRunnable(26, this, message));
    }
}
