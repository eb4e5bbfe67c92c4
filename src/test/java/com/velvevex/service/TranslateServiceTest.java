/*
 * Drives TranslateService through ServiceRig the way the platform would: the consent activity
 * starts it, and each test then checks the foreground notification, the overlay windows and how
 * the service ends. The first test starts the service four times on one rig and stops it four
 * ways: the notification's stop action, the radial menu, dropping the ball on the dismiss target,
 * and the projection ended by the system. Each stop is checked in full by assertStopped. The tile
 * test binds TranslateTileService with a proxied IQSService and follows its state across the
 * consent activity. The last test feeds usage events so the overlay hides over apps that are not
 * whitelisted, and every test closes its rig through try-with-resources.
 */
package com.velvevex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Process;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import android.view.MotionEvent;
import android.view.View;

import app.overlay.OverlayManager;

import com.velvevex.AppRig;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.core.ServiceSnapshot;
import com.velvevex.core.TriggerMode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** TranslateService as Android starts it: consent, foreground notification, windows, each stop, tile. */
@RunWith(RobolectricTestRunner.class)
public class TranslateServiceTest {

    /**
     * Reads the action of the intent wrapped in a notification button's PendingIntent, so each
     * button can be matched against a TranslateService action constant.
     */
    private static String actionOf(Notification.Action action) {
        return shadowOf(action.actionIntent).getSavedIntent().getAction();
    }

    @Test
    public void consentStartsServiceWithNotificationAndWindows_stopActionRadialDismissAndSystemStopEndIt() throws Exception {
        List<ServiceSnapshot> snapshots = new ArrayList<>();
        TranslateService.SnapshotListener listener = snapshots::add;
        // The listener goes on a static list before the rig starts, so it also sees the snapshot
        // published by the first start; the finally block takes it off again because statics
        // outlive a test.
        TranslateService.snapshotListeners.add(listener);
        // HYBRID gives the toggle below a mode to switch away from: one toggle turns it into
        // MANUAL_ONLY.
        try (ServiceRig rig = new ServiceRig(TriggerMode.HYBRID)) {
            TranslateService svc = rig.start();
            assertTrue(TranslateService.STATE.running);
            assertTrue(snapshots.get(snapshots.size() - 1).running);
            assertEquals(TranslateService.NOTIFICATION_ID, shadowOf(svc).getLastForegroundNotificationId());
            Notification n = shadowOf(svc).getLastForegroundNotification();
            NotificationManager nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(nm.getNotificationChannel(n.getChannelId()));
            assertEquals(MainActivity.class.getName(),
                    shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
            // Exactly three buttons, in this order: translate now, toggle auto, stop.
            assertEquals(3, n.actions.length);
            assertEquals(TranslateService.ACTION_TRANSLATE_NOW, actionOf(n.actions[0]));
            assertEquals(TranslateService.ACTION_TOGGLE_AUTO, actionOf(n.actions[1]));
            assertEquals(TranslateService.ACTION_STOP, actionOf(n.actions[2]));
            OverlayManager om = svc.overlayManager;
            assertTrue(om.bubbleView.isAttachedToWindow());
            assertTrue(om.ballView.isAttachedToWindow());

            // The notification's toggle switches the trigger mode, saves it and relabels itself.
            rig.command(TranslateService.ACTION_TOGGLE_AUTO);
            assertEquals(TriggerMode.MANUAL_ONLY, svc.settings.getTriggerMode());
            // Both the saved setting and the pipeline's live mode are checked, so the toggle has
            // to reach the running pipeline as well as storage.
            assertEquals(TriggerMode.MANUAL_ONLY, svc.pipeline.triggerMode);
            // The notification is read again from NotificationManager rather than reusing the one
            // captured at start, because the relabelled version is the latest one posted under the
            // same ID.
            Notification shown = shadowOf(nm).getNotification(TranslateService.NOTIFICATION_ID);
            assertEquals(svc.getString(R.string.notif_action_auto_on), shown.actions[1].title.toString());

            rig.command(TranslateService.ACTION_STOP);
            rig.assertStopped(svc);
            assertFalse(snapshots.get(snapshots.size() - 1).running);

            // The radial menu's stop item.
            svc = rig.start();
            // rig.start() on the same rig gives a fresh service instance; item 5 is the sixth
            // toolbar child, the stop item.
            rig.radial(5);
            rig.assertStopped(svc);

            // Dropping the ball on the dismiss target.
            svc = rig.start();
            om = svc.overlayManager;
            // The first move goes 30 px left and 30 px down of the ball's stored position, which
            // is enough for the status view holding the dismiss target to be attached.
            rig.dragBall(om.ballX - 30, om.ballY + 30);
            assertTrue(om.statusView.isAttachedToWindow());
            int[] at = new int[2];
            om.statusView.iconContainer.getLocationOnScreen(at);
            // The drop point is the centre of the icon container in screen coordinates: its
            // top-left corner from getLocationOnScreen plus half its width and half its height.
            float x = at[0] + om.statusView.iconContainer.getWidth() / 2f;
            float y = at[1] + om.statusView.iconContainer.getHeight() / 2f;
            // The move is sent twice to the same point, with no idle between the two, before the
            // highlight is checked.
            ServiceRig.touch(om.ballView, MotionEvent.ACTION_MOVE, x, y);
            ServiceRig.touch(om.ballView, MotionEvent.ACTION_MOVE, x, y);
            assertTrue(om.statusView.highlighted);
            // dropBall lifts the finger and then lets 400 ms pass, so the dismissal has run before
            // assertStopped looks.
            rig.dropBall(x, y);
            rig.assertStopped(svc);

            // The user ends the capture from the system UI.
            svc = rig.start();
            // The token proxy saved this callback when the framework called start on it. Calling
            // onStop imitates the system ending the projection, and idle lets the service react on
            // the main looper.
            rig.projectionCallback.onStop();
            ServiceRig.idle();
            rig.assertStopped(svc);
        } finally {
            TranslateService.snapshotListeners.remove(listener);
        }
    }

    @Test
    public void tileShowsStateAndTogglesThroughTheConsentActivity() throws Exception {
        try (ServiceRig rig = new ServiceRig(TriggerMode.MANUAL_ONLY)) {
            // Bound as System UI binds a tile: its IQSService and the tile token.
            List<Object[]> calls = new ArrayList<>();
            // Every IQSService call is recorded as its method name and argument array. Methods
            // returning boolean answer false and all others answer null.
            IQSService qs = (IQSService) Proxy.newProxyInstance(IQSService.class.getClassLoader(),
                    new Class<?>[] {IQSService.class}, (p, m, a) -> {
                        calls.add(new Object[] {m.getName(), a});
                        return m.getReturnType() == boolean.class ? false : null;
                    });
            Binder binder = new Binder();
            binder.attachInterface(qs, "android.service.quicksettings.IQSService");
            // bind() delivers this intent to the tile's onBind, carrying the proxied service
            // binder and a plain token binder in its extras.
            TranslateTileService tile = Robolectric.buildService(TranslateTileService.class,
                    new Intent().putExtra("service", binder).putExtra("token", new Binder())).create().bind().get();
            tile.onStartListening();
            // No service has been started yet, so STATE.running is false and the tile shows as
            // inactive.
            assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

            // Without the overlay permission the consent activity sends the user to fix it.
            ShadowSettings.setCanDrawOverlays(false);
            ProjectionRequestActivity denied = Robolectric.buildActivity(ProjectionRequestActivity.class).setup().get();
            Intent fix = shadowOf(denied).getNextStartedActivity();
            assertTrue(fix.getBooleanExtra("extra_open_permission_fix", false));
            assertTrue(denied.isFinishing());
            // The permission is restored so that later starts through the consent activity reach
            // the projection request again, which rig.start() relies on.
            ShadowSettings.setCanDrawOverlays(true);

            tile.onClick();
            // The click is seen as the latest IQSService call: startActivity, whose argument at
            // index 1 is the PendingIntent aimed at the consent activity.
            Object[] start = calls.get(calls.size() - 1);
            assertEquals("startActivity", start[0]);
            android.app.PendingIntent pi = (android.app.PendingIntent) ((Object[]) start[1])[1];
            assertEquals(ProjectionRequestActivity.class.getName(),
                    shadowOf(pi).getSavedIntent().getComponent().getClassName());

            TranslateService svc = rig.start();
            // Asked to listen again after the start, the tile now reads the running state and
            // shows as active.
            tile.onStartListening();
            assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
            // The consent activity opened while running asks for a translation instead.
            Robolectric.buildActivity(ProjectionRequestActivity.class).setup();
            assertEquals(TranslateService.ACTION_TRANSLATE_NOW,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
            tile.onClick();
            // Clicking the active tile turns it inactive straight away and sends ACTION_STOP. That
            // intent is only recorded, so the test hands it to onStartCommand itself with start id
            // 3.
            assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
            Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(TranslateService.ACTION_STOP, stop.getAction());
            svc.onStartCommand(stop, 0, 3);
            rig.assertStopped(svc);
            assertFalse(TranslateService.STATE.running);
        }
    }

    @Test
    public void smartVisibilityHidesTheOverlayOverAppsOffTheWhitelist() throws Exception {
        try (ServiceRig rig = new ServiceRig(TriggerMode.MANUAL_ONLY)) {
            AppOpsManager ops = (AppOpsManager) rig.app.getSystemService(Context.APP_OPS_SERVICE);
            // Usage-stats access is granted through AppOpsManager for this app's uid, so usage
            // events can be read.
            shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), rig.app.getPackageName(),
                    AppOpsManager.MODE_ALLOWED);
            ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) rig.app.getSystemService(Context.USAGE_STATS_SERVICE));
            rig.app.settings.setWhitelistPackages(Set.of("a"));
            rig.app.settings.setSmartVisibilityEnabled(true);
            // Only package "a" is whitelisted, and "a" is the latest resumed app when the service
            // starts.
            usage.addEvent("a", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
            TranslateService svc = rig.start();
            OverlayManager om = svc.overlayManager;
            // After 1.5 s have passed the ball is still visible over the whitelisted app.
            AppRig.pass(1500);
            assertEquals(View.VISIBLE, om.ballView.getVisibility());

            usage.addEvent("b", System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
            // A later resume of "b", which is not whitelisted, suppresses the overlay. The ball
            // becomes INVISIBLE rather than GONE.
            AppRig.await("hidden over b", () -> om.suppressed);
            assertEquals(View.INVISIBLE, om.ballView.getVisibility());

            rig.app.settings.setSmartVisibilityEnabled(false);
            // The switch is changed in settings and then ACTION_RELOAD_SETTINGS is sent. After
            // that the overlay comes back although "b" is still the latest resumed app.
            rig.command(TranslateService.ACTION_RELOAD_SETTINGS);
            AppRig.await("shown with the switch off", () -> !om.suppressed);
            assertEquals(View.VISIBLE, om.ballView.getVisibility());
        }
    }
}
