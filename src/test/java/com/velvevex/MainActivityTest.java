/*
 * Exercises the MainActivity shell under Robolectric: app start-up, routing to onboarding or the
 * main layout, theme application, tab and back navigation, and routing of incoming intents. It
 * also checks how activity and permission results reach the registered callbacks, the update
 * prompt against a local ReleaseServer, and the usage report against a local UsageCollector. Each
 * test starts from AppRig's App. The tests that change static state through reflection or
 * TranslateService-like globals restore it themselves.
 */
package com.velvevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.velvevex.AppRig.find;
import static com.velvevex.AppRig.launch;
import static com.velvevex.AppRig.pass;
import static com.velvevex.AppRig.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.concurrent.AppExecutors;
import app.settings.ModelSettingsPanel;
import app.settings.SettingsPage;
import app.ui.BottomNavLayout;
import app.ui3.HomePage;
import com.velvevex.telemetry.UsageStatsClient;
import com.velvevex.update.AppUpdatePrompt;
import standin.ReleaseServer;
import standin.UsageCollector;

/** The shell: start-up, routing, theme, tabs and back, intent routing, activity results, update prompt, usage report. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    App app;

    @Before
    public void startUp() throws Exception {
        app = AppRig.app();
    }

    @Test
    public void startUpFillsTheAppAndAFirstStartRoutesToOnboarding() throws Exception {
        // initFuture resolves to the App itself once every field checked below has been filled.
        assertSame(app, app.initFuture.get());
        assertNotNull(app.settings);
        assertNotNull(app.database.mangaDao());
        assertNotNull(app.secureStorage);
        assertNotNull(app.translationClient);
        assertNotNull(app.modelManager);
        // Onboarding is not marked done, so launch builds the onboarding page and the main layout
        // never starts.
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertNotNull(activity.onboarding);
        assertFalse(activity.started);
    }

    @Test
    public void settingsTargetOpensItsSectionAndBackReturnsHome() throws Exception {
        app.settings.setOnboardingCompleted(true);
        // The MODEL_MISSING target selects the settings tab (index 1) and opens the model section
        // on top of it.
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).putExtra("extra_open_settings_target", "MODEL_MISSING"));
        assertEquals(1, activity.selectedTab);
        assertTrue(activity.currentScreen instanceof ModelSettingsPanel);

        // Back walks the stack one level at a time: section to settings tab, settings tab to Home,
        // and from Home it finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.currentScreen instanceof SettingsPage);
        activity.onBackPressed();
        assertEquals(0, activity.selectedTab);
        assertTrue(activity.currentScreen instanceof HomePage);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachResultReachesItsSlotOnce() throws Exception {
        app.settings.setOnboardingCompleted(true);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        List<Object> seen = new ArrayList<>();
        // The callback receives the picked Uri, or null on cancel.
        activity.openDocument(new String[]{"application/zip"}, seen::add);
        assertEquals("android.intent.action.OPEN_DOCUMENT", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // 3105 is the open-document request code. This first result fills the waiting slot.
        activity.onActivityResult(3105, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://doc/1")));
        // A second result for the same code finds the slot already used, so doc/2 never reaches
        // the list.
        activity.onActivityResult(3105, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://doc/2")));
        activity.openDocument(new String[]{"a/b", "c/d"}, seen::add);
        // A cancel for a new request delivers null. After these calls the list holds doc/1 and
        // then null.
        activity.onActivityResult(3105, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(Uri.parse("content://doc/1")), seen.subList(0, 1));
        assertNull(seen.get(1));

        activity.activityResults.denyCallback = () -> seen.add("denied");
        activity.activityResults.extraReturnCallback = () -> seen.add("usage access");
        activity.activityResults.permissionCallback = () -> seen.add("notifications");
        activity.activityResults.returnCallback = () -> seen.add("overlay");
        // Every result is sent twice. The assertion below allows each callback to run once in
        // total.
        for (int i = 0; i < 2; i++) {
            activity.onActivityResult(3101, Activity.RESULT_CANCELED, null);
            activity.onActivityResult(3102, Activity.RESULT_CANCELED, null);
            activity.onActivityResult(3104, Activity.RESULT_OK, null);
            activity.onRequestPermissionsResult(3103, new String[0], new int[0]);
        }
        // Request codes map to callbacks here as follows: 3101 cancelled to deny, 3102 to overlay,
        // 3104 to usage access, 3103 to notifications. The list holds them after the two document
        // entries.
        assertEquals(List.of("denied", "overlay", "usage access", "notifications"), seen.subList(2, seen.size()));
    }

    @Test
    @Config(qualifiers = "night")
    public void lightThemeAtStartAndSystemChosenInSettings() throws Exception {
        app.settings.setOnboardingCompleted(true);
        // A light theme is saved on a device configured for night, so the applied theme must
        // override the device.
        app.settings.setThemeMode("light");
        // The first activity applies the saved theme, which is recorded in the static
        // appliedTheme.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        until(() -> "light".equals(MainActivity.appliedTheme));
        // The instance recreate() makes gets a day base context on the night device.
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Masks uiMode down to its night bits, so only the day/night flag is compared.
        assertEquals(Configuration.UI_MODE_NIGHT_NO, activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

        activity.selectTab(1);
        SettingsPage page = (SettingsPage) activity.currentScreen;
        // Index 1 of the theme selector matches the saved light mode, and index 0 is system.
        until(() -> page.themeSelector.getSelectedIndex() == 1);
        page.themeSelector.itemViews.get(0).performClick();
        until(() -> "system".equals(MainActivity.appliedTheme));
        assertEquals("system", app.settings.getThemeMode());
        // After system is chosen, a new launch follows the night device again.
        activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void wideScreenShowsTheRailWhoseItemsSwitchTabs() throws Exception {
        app.settings.setOnboardingCompleted(true);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        BottomNavLayout nav = activity.contentLayout;
        int rail = nav.factory.dimenPx(R.dimen.tablet_nav_rail_width);
        // This width gives layout tier 3. The content is padded on the left by exactly the rail
        // width.
        assertEquals(3, nav.layoutTier);
        assertEquals(rail, nav.content.getPaddingLeft());
        nav.itemContainer.getChildAt(1).performClick();
        assertTrue(activity.currentScreen instanceof SettingsPage);
        // An opened section hides the rail and removes the padding. Back restores both.
        activity.openSettingsSection("provider");
        assertEquals(View.GONE, nav.navBar.getVisibility());
        assertEquals(0, nav.content.getPaddingLeft());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, nav.navBar.getVisibility());
        assertEquals(rail, nav.content.getPaddingLeft());
        nav.itemContainer.getChildAt(0).performClick();
        assertTrue(activity.currentScreen instanceof HomePage);
    }

    @Test
    public void startTranslationIntentAsksForCaptureConsent() throws Exception {
        app.settings.setOnboardingCompleted(true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // All prerequisites are granted, so the START_TRANSLATION action goes straight to the
        // capture-consent request (3101).
        MainActivity activity = launch(new Intent("com.velvevex.action.START_TRANSLATION"));
        assertEquals(3101, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.selectTab(1);
        // The extra on a new intent switches back to Home (tab 0) and asks for consent again.
        activity.onNewIntent(new Intent(Intent.ACTION_MAIN).putExtra("action_start_translate", true));
        pass(200);
        assertEquals(0, activity.selectedTab);
        assertEquals(3101, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void launchOffersTheNewerReleaseOfTheReleaseServer() throws Exception {
        // Port 0 lets the server take a free port.
        try (ReleaseServer server = new ReleaseServer(0).start()) {
            server.publish("1.0.2", 10003, "prompt", new byte[150_000]);
            AppRig.useReleaseServer(app, server);
            // The flag is private and static. It is reset through reflection so this launch
            // performs a check even if an earlier test already did.
            Field checked = AppUpdatePrompt.class.getDeclaredField("checkedThisProcess");
            checked.setAccessible(true);
            checked.set(null, false);
            app.settings.setOnboardingCompleted(true);
            launch(new Intent(Intent.ACTION_MAIN));
            until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The size argument is 150000 / 1048576, about 0.143 MiB, formatted by the resource
            // string. The dialog must contain the resulting text.
            assertNotNull(find(dialog.getWindow().getDecorView(), app.getString(R.string.update_available, "v1.0.2", 150_000 / 1048576.0)));
            // Clears the cached release so later tests start without it.
            AppUpdatePrompt.cacheRelease(null);
        }
    }

    @Test
    public void resumeSendsTheDailyUsageReport() throws Exception {
        // The static default client is read first so it can be restored in finally.
        Field field = UsageStatsClient.class.getDeclaredField("defaultClient");
        field.setAccessible(true);
        Object appClient = field.get(null);
        try (UsageCollector collector = new UsageCollector(0).start()) {
            // The default client as App start-up builds it, pointed at the collector.
            UsageStatsClient client = new UsageStatsClient(app.getNoBackupFilesDir(), collector.endpoint(), true, "1.0.1", 10002,
                    Build.VERSION.RELEASE, UsageStatsClient.combineModel(Build.MANUFACTURER, Build.MODEL),
                    System::currentTimeMillis, () -> System.nanoTime() / 1_000_000L, AppExecutors.io);
            // Loads the client's stored state before it is installed as the default.
            client.loadSync();
            field.set(null, client);
            app.settings.setOnboardingCompleted(true);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // The first resume sends one report.
            until(() -> collector.reports().size() == 1);
            // A pause and resume soon after sends nothing more, so the count stays at one.
            controller.pause().resume();
            pass(200);
            assertEquals(1, collector.reports().size());
        } finally {
            // Restores the client the App built, even when an assertion fails.
            field.set(null, appClient);
        }
    }
}
