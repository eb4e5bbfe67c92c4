package com.velvevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.settings.ModelSettingsPanel;
import app.settings.SettingsPage;
import app.ui3.HomePage;
import support.ActivityTask;

/** The shell: start-up, routing, theme, tabs and back, intent routing, activity results. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    App app;

    @Before
    public void startUp() throws Exception {
        MainActivity.appliedTheme = null;
        app = App.instance;
        app.initFuture.get(30, TimeUnit.SECONDS);
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private MainActivity launch(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void startUpRoutesToOnboardingAndItsFinishToMain() throws Exception {
        assertSame(app, app.initFuture.get());
        assertNotNull(app.settings);
        assertNotNull(app.database.mangaDao());
        assertNotNull(app.secureStorage);
        assertNotNull(app.translationClient);
        assertNotNull(app.modelManager);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertNotNull(activity.onboarding);
        assertFalse(activity.started);

        new ActivityTask(activity, 2).run();
        assertNull(activity.onboarding);
        assertTrue(activity.started);
        assertTrue(activity.currentScreen instanceof HomePage);
    }

    @Test
    public void darkThemeIsAppliedToTheActivity() throws Exception {
        app.settings.setThemeMode("dark");
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("dark", MainActivity.appliedTheme);
        // The instance recreate() makes gets a night base context.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void settingsTargetOpensItsSectionAndBackReturnsHome() throws Exception {
        app.settings.setOnboardingCompleted(true);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).putExtra("extra_open_settings_target", "MODEL_MISSING"));
        assertEquals(1, activity.selectedTab);
        assertTrue(activity.currentScreen instanceof ModelSettingsPanel);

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
        activity.openDocument(new String[]{"application/zip"}, seen::add);
        assertEquals("android.intent.action.OPEN_DOCUMENT", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.onActivityResult(3105, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://doc/1")));
        activity.onActivityResult(3105, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://doc/2")));
        activity.openDocument(new String[]{"a/b", "c/d"}, seen::add);
        activity.onActivityResult(3105, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(Uri.parse("content://doc/1")), seen.subList(0, 1));
        assertNull(seen.get(1));

        activity.activityResults.denyCallback = () -> seen.add("denied");
        activity.activityResults.extraReturnCallback = () -> seen.add("usage access");
        activity.activityResults.permissionCallback = () -> seen.add("notifications");
        for (int i = 0; i < 2; i++) {
            activity.onActivityResult(3101, Activity.RESULT_CANCELED, null);
            activity.onActivityResult(3104, Activity.RESULT_OK, null);
            activity.onRequestPermissionsResult(3103, new String[0], new int[0]);
        }
        assertEquals(List.of("denied", "usage access", "notifications"), seen.subList(2, seen.size()));

        activity.showMessage("saved");
        idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }
}
