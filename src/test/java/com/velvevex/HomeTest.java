/*
 * Drives the Home tab of MainActivity under Robolectric once onboarding is marked done, with a
 * local ModelFileServer serving the Japanese pack from a temporary directory. Each test gets the
 * page through home(), clicks its controls, and checks what follows in settings, started services,
 * dialogs and the model manager. home() waits until the page has loaded the saved source language
 * and its JA pack status no longer starts with "Japanese". The App comes from AppRig and is shared
 * by the helpers and assertions. The file server is opened before each test and closed after it.
 */
package com.velvevex;

import static com.velvevex.AppRig.find;
import static com.velvevex.AppRig.launch;
import static com.velvevex.AppRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.velvevex.core.PipelineState;
import com.velvevex.core.ServiceSnapshot;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TriggerMode;
import com.velvevex.data.AppSettings;
import com.velvevex.model.ModelManifest;
import com.velvevex.service.TranslateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.ui.MagicToggle;
import app.ui3.HomePage;
import standin.ModelFileServer;

/** The Home tab as the app shows it after onboarding: prerequisites, selectors, start/stop, JA pack. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    App app;
    /**
     * The directory the file server reads. The hash test overwrites one file under its models
     * folder to make a download fail.
     */
    File served;
    /**
     * Serves the JA pack files. pauseNextResponseAfter and release let a test hold a download
     * partway through.
     */
    ModelFileServer files;

    @Before
    public void startUp() throws Exception {
        app = AppRig.app();
        // Without this flag, launch shows onboarding, and home() would fail its started assertion.
        app.settings.setOnboardingCompleted(true);
        served = Files.createTempDirectory("served").toFile();
        // The JA pack downloads in these tests fetch the files placed under served.
        files = AppRig.serveJaPack(app, served);
    }

    @After
    public void stop() throws Exception {
        // Closes the server so the next test can start its own.
        files.close();
    }

    /**
     * Launches MainActivity, asserts it reached the main layout, and takes the first screen as the
     * Home page. It returns only after the page has finished its first load.
     */
    private HomePage home(Intent intent) throws Exception {
        MainActivity activity = launch(intent);
        assertTrue(activity.started);
        HomePage home = (HomePage) activity.screens[0];
        // Both conditions are read from the page: the source language must match the saved
        // setting, and the pack status must have moved past the text it starts with. Tests that
        // assert right after launch then see loaded values.
        until(() -> home.sourceLang == app.settings.getSourceLang() && !home.jaPackStatus.getText().toString().startsWith("Japanese"));
        return home;
    }

    @Test
    public void prerequisiteSheetAndSelectorsReachTheRunningService() throws Exception {
        // With JA as the source language, the JA pack is one of the prerequisites the sheet can
        // list.
        app.settings.setSourceLang(SourceLang.JA);
        HomePage home = home(new Intent(Intent.ACTION_MAIN));
        // There is no overlay permission, API key or pack yet, so the click opens the prerequisite
        // sheet, and the toggle stays IDLE.
        home.statusToggle.contentLayout.performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(sheet, app.getString(R.string.onboarding_2_title)));
        assertNotNull(find(sheet, app.getString(R.string.settings_group_service)));
        assertNotNull(find(sheet, app.getString(R.string.chip_ja_pack)));
        assertEquals(MagicToggle.State.IDLE, home.statusToggle.getState());
        // The overlay row opens the system page; its return re-checks the permission.
        find(sheet, app.getString(R.string.go_fix)).performClick();
        MainActivity activity = (MainActivity) home.host;
        // 3102 is the request code the overlay row uses for the system settings page.
        assertEquals(3102, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        ShadowSettings.setCanDrawOverlays(true);
        // The result is RESULT_CANCELED, yet the page still re-reads the overlay permission, which
        // the shadow now grants.
        activity.onActivityResult(3102, Activity.RESULT_CANCELED, null);
        // The page sets onboardingDone on this return path once the check has run.
        until(() -> home.onboardingDone);

        // With overlay, key and pack there, the sheet the permission fix opens lists nothing.
        app.secureStore.putApiKey("sk-standin");
        // A null listener is enough here. Each missing JA file is fetched from the local server,
        // so the pack is complete before the next launch.
        for (ModelManifest.ModelEntry entry : app.modelManager.getMissingModels(SourceLang.JA)) app.modelManager.downloadEntry(entry, null);
        // This extra makes the launch open the permission-fix sheet straight away.
        HomePage ready = home(new Intent(Intent.ACTION_MAIN).putExtra("extra_open_permission_fix", true));
        // No provider is saved in this test, and the row shows this provider and model pair.
        assertEquals("DeepSeek · deepseek-chat", ready.providerValue.getText().toString());
        sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(sheet, app.getString(R.string.installed)));
        assertNull(find(sheet, app.getString(R.string.onboarding_2_title)));
        assertNull(find(sheet, app.getString(R.string.chip_ja_pack)));

        // Selectors persist and tell a running service to reload.
        TranslateService.STATE = new ServiceSnapshot(true, PipelineState.IDLE, TriggerMode.HYBRID, SourceLang.JA, 0, null);
        // Item 2 of the source selector is KO, as the next assertion shows.
        home.sourceLangSelector.itemViews.get(2).performClick();
        until(() -> shadowOf(app).peekNextStartedService() != null);
        // A new AppSettings reads the stored value, so this proves the choice was persisted and
        // not only held by the page.
        assertEquals(SourceLang.KO, new AppSettings(app).getSourceLang());
        Intent reload = shadowOf(app).getNextStartedService();
        assertEquals(TranslateService.ACTION_RELOAD_SETTINGS, reload.getAction());
        assertEquals(TranslateService.class.getName(), reload.getComponent().getClassName());
        // Item 1 of the trigger selector is MANUAL_ONLY.
        home.triggerModeSelector.itemViews.get(1).performClick();
        until(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(TriggerMode.MANUAL_ONLY, new AppSettings(app).getTriggerMode());
        assertEquals(TranslateService.ACTION_RELOAD_SETTINGS, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void startAsksNotificationsThenCaptureConsentAndStartsTheServiceStopEndsIt() throws Exception {
        // Overlay and key are present, so the click goes into the start sequence instead of the
        // sheet.
        ShadowSettings.setCanDrawOverlays(true);
        app.secureStore.putApiKey("sk-standin");
        HomePage home = home(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = (MainActivity) home.host;
        home.statusToggle.contentLayout.performClick();
        // While the notification permission is being asked, which uses request code 3103, the
        // toggle shows STARTING.
        assertEquals(MagicToggle.State.STARTING, home.statusToggle.getState());
        assertEquals(3103, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A grant result of 0 (PERMISSION_GRANTED) moves on to the capture-consent request, code
        // 3101.
        activity.onRequestPermissionsResult(3103, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertEquals(3101, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A cancelled consent drops the toggle back to IDLE without starting anything.
        activity.onActivityResult(3101, Activity.RESULT_CANCELED, null);
        assertEquals(MagicToggle.State.IDLE, home.statusToggle.getState());

        // The notification permission is now held, so this click goes straight to the consent
        // request.
        home.statusToggle.contentLayout.performClick();
        assertEquals(3101, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onActivityResult(3101, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TranslateService.ACTION_START, start.getAction());
        // The consent result code is passed to the service. The default of 0 differs from
        // RESULT_OK (-1), so a missing extra would fail this assertion.
        assertEquals(Activity.RESULT_OK, start.getIntExtra(TranslateService.EXTRA_RESULT_CODE, 0));

        TranslateService.STATE = new ServiceSnapshot(true, PipelineState.IDLE, TriggerMode.HYBRID, SourceLang.AUTO, 0, null);
        // Pushes the snapshot the way the service would, which is what turns the toggle ACTIVE.
        activity.onSnapshot(TranslateService.STATE);
        assertEquals(MagicToggle.State.ACTIVE, home.statusToggle.getState());
        // A click while ACTIVE sends ACTION_STOP.
        home.statusToggle.contentLayout.performClick();
        assertEquals(TranslateService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void jaPackDownloadShowsProgressCancelsAndChecksHashes() throws Exception {
        HomePage home = home(new Intent(Intent.ACTION_MAIN));
        // Records every text the status view receives. Polling the view could miss a brief
        // progress text between two checks.
        List<String> shown = new ArrayList<>();
        home.jaPackStatus.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        // Held halfway through the first file: progress shows, then the button cancels.
        files.pauseNextResponseAfter(16 * 1024);
        home.jaPackButton.performClick();
        // Waits for a progress text other than 0%, which proves progress updates arrive while the
        // download is paused.
        until(() -> shown.stream().anyMatch(t -> t.startsWith("下载中 ") && !t.startsWith("下载中 0%")));
        assertEquals(View.VISIBLE, home.jaProgressContainer.getVisibility());
        // A second click during the download cancels it.
        home.jaPackButton.performClick();
        // Releases the held response so the download worker can end.
        files.release();
        // The cancel's own refresh and the one after the worker ended both write the idle row.
        int cancelled = shown.size();
        until(() -> shown.subList(cancelled, shown.size()).stream().filter(t -> t.startsWith("未安装")).count() >= 2);
        assertEquals(View.GONE, home.errorText.getVisibility());
        // All four JA files are still missing, so the cancel left none of them installed.
        assertEquals(4, app.modelManager.getMissingModels(SourceLang.JA).size());

        // A served file with other bytes fails its hash check: error shown, Retry offered.
        File vocab = new File(served, "models/" + ModelManifest.FILE_MANGA_OCR_VOCAB);
        byte[] good = Files.readAllBytes(vocab.toPath());
        // Same length but all zero bytes, so only the hash check can reject the file.
        Files.write(vocab.toPath(), new byte[good.length]);
        home.jaPackButton.performClick();
        // Both the error and the end of the worker are awaited, so the button text read next is
        // final.
        until(() -> home.errorText.getVisibility() == View.VISIBLE && !home.downloading.get());
        assertTrue(home.errorText.getText().toString().startsWith("下载失败"));
        until(() -> home.jaPackButton.getText().toString().equals(app.getString(R.string.retry)));
        // Only the vocab entry is missing, so the other files were downloaded, verified and kept.
        assertEquals(List.of(ModelManifest.ID_MANGA_OCR_VOCAB), app.modelManager.getMissingModels(SourceLang.JA).stream().map(e -> e.id).toList());

        // The original bytes are restored, and the retry now passes the hash check.
        Files.write(vocab.toPath(), good);
        home.jaPackButton.performClick();
        until(() -> home.jaPackInstalled);
        assertTrue(app.modelManager.isLanguageReady(SourceLang.JA));
        assertEquals("日语离线包已就绪", ShadowToast.getTextOfLatestToast());
        assertTrue(home.jaPackStatus.getText().toString().startsWith("已安装"));
    }
}
