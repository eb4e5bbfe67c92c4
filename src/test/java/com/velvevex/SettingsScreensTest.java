/*
 * Opens the settings tab and its sections from MainActivity the way a user would, by clicking
 * labels found in the view tree and by passing section names in intents. It then checks what each
 * section saves, sends or shows. Local servers stand in for the chat-completions API, the model
 * file host and the release feed, and history and cache rows are written straight into the Room
 * DAO. The helpers clickable, click and headerBack search a screen's view tree by text or content
 * description. s and screen read the activity stored by launch, so they can be used only after
 * launch. Static state touched here, such as system proxy properties, the usage client flag and
 * the cached release, is restored within the test.
 */
package com.velvevex;

import static com.velvevex.AppRig.dialog;
import static com.velvevex.AppRig.find;
import static com.velvevex.AppRig.onIo;
import static com.velvevex.AppRig.pass;
import static com.velvevex.AppRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.history.HistoryDetailPanel;
import app.history.HistoryPage;
import app.settings.BubbleSettingsPage;
import app.settings.CachePage;
import app.settings.ModelSettingsPanel;
import app.settings.OcrSettingsPanel;
import app.settings.ProviderSettingsController;
import app.settings.SettingsPage;
import app.settings.UpdatePresenter;

import com.velvevex.core.BubbleStyleMode;
import com.velvevex.core.PipelineState;
import com.velvevex.core.ServiceSnapshot;
import com.velvevex.core.SourceLang;
import com.velvevex.data.CacheEntity;
import com.velvevex.data.HistoryBubbleEntity;
import com.velvevex.data.HistoryPageEntity;
import com.velvevex.data.MangaDao;
import com.velvevex.model.ModelManifest;
import com.velvevex.service.TranslateService;
import com.velvevex.telemetry.UsageStatsClient;
import com.velvevex.update.AppUpdatePrompt;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import standin.ChatCompletionsServer;
import standin.ModelFileServer;
import standin.ReleaseServer;

/**
 * The settings tab, its sections and the history they lead to, as a user reaches them from
 * MainActivity, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Holds the thumbnails and served model files. The rule removes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    App app;
    /**
     * Set by launch. s and screen read it.
     */
    MainActivity activity;

    @Before
    public void startUp() throws Exception {
        app = AppRig.app();
        app.settings.setOnboardingCompleted(true);
    }

    /**
     * Every test here runs with onboarding completed, so the launch must reach the main layout.
     */
    MainActivity launch(Intent intent) throws InterruptedException {
        activity = AppRig.launch(intent);
        assertTrue(activity.started);
        return activity;
    }

    /** The deepest clickable view that shows text, or null. */
    static View clickable(View v, String text) {
        // Children are searched first, so the deepest match wins. A group is considered only when
        // none of its children matched.
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = clickable(g.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        // The view must both have a click listener and show the text somewhere in its subtree.
        return v.hasOnClickListeners() && find(v, text) != null ? v : null;
    }

    static void click(View root, String text) {
        View v = clickable(root, text);
        // The text is the failure message, so a missing label is named in the report.
        assertNotNull(text, v);
        v.performClick();
    }

    /** The back button of a page header (a content description, no text). */
    void headerBack(View v) {
        // String.valueOf turns a missing description into "null", so such views never match. A
        // matched view is clicked and its children are not searched.
        if (s(R.string.back).contentEquals(String.valueOf(v.getContentDescription()))) {
            v.performClick();
        } else if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) headerBack(g.getChildAt(i));
        }
    }

    String s(int res) {
        return activity.getString(res);
    }

    View screen() {
        return activity.currentScreen.getHostView();
    }

    @Test
    public void eachSectionOpensFromTheTabAndByName() throws Exception {
        app.settings.setProviderName("Stand-in");
        app.settings.setModel("m1");
        app.secureStore.putApiKey("k");
        launch(new Intent(Intent.ACTION_MAIN));
        click(activity.contentLayout.navBar, s(R.string.nav_settings));
        SettingsPage tab = (SettingsPage) activity.currentScreen;
        until(() -> "Stand-in \u00b7 m1".equals(tab.keyStatus.getText().toString()));
        // The switch is clicked twice, so the process-wide reporting flag ends where it started.
        boolean reporting = UsageStatsClient.enabled();
        tab.usageStatsSwitch.performClick();
        until(() -> UsageStatsClient.enabled() != reporting);
        tab.usageStatsSwitch.performClick();
        until(() -> UsageStatsClient.enabled() == reporting);
        // Each row pairs a group label with the screen class it opens. Display and ball both lead
        // to BubbleSettingsPage.
        Object[][] rows = {
                {R.string.settings_group_service, ProviderSettingsController.class},
                {R.string.settings_group_display, BubbleSettingsPage.class},
                {R.string.settings_group_ball, BubbleSettingsPage.class},
                {R.string.settings_group_recognition, OcrSettingsPanel.class},
                {R.string.settings_group_models, ModelSettingsPanel.class},
                {R.string.settings_group_cache, CachePage.class},
                {R.string.settings_group_about, UpdatePresenter.class}};
        for (Object[] row : rows) {
            // Each round starts again from the tab, so a section left open cannot hide the next
            // label.
            click(activity.contentLayout.navBar, s(R.string.nav_settings));
            until(() -> activity.currentScreen instanceof SettingsPage);
            click(screen(), s((Integer) row[0]));
            // The resource id, as text, is the failure message.
            assertEquals(row[0].toString(), row[1], activity.currentScreen.getClass());
            headerBack(screen());
            // Back returns the same tab instance, not a new one.
            assertSame(tab, activity.currentScreen);
        }
        // Each section name paired with the screen it opens. Several names are aliases: apps opens
        // OCR, ball opens style, and privacy opens cache.
        String[][] names = {{"provider", "ProviderSettingsController"}, {"models", "ModelSettingsPanel"},
                {"ocr", "OcrSettingsPanel"}, {"apps", "OcrSettingsPanel"}, {"style", "BubbleSettingsPage"},
                {"ball", "BubbleSettingsPage"}, {"cache", "CachePage"}, {"privacy", "CachePage"},
                {"about", "UpdatePresenter"}};
        for (String[] name : names) {
            activity.onNewIntent(new Intent(Intent.ACTION_MAIN).putExtra("open_section", name[0]));
            until(() -> activity.currentScreen.getClass().getSimpleName().equals(name[1]));
            activity.onBackPressed();
            assertTrue(activity.currentScreen instanceof SettingsPage);
        }
    }

    @Test
    public void providerIsCheckedListedTestedAndSaved() throws Exception {
        // The server accepts only sk-test, so the stored sk-old gets the invalid-key error.
        try (ChatCompletionsServer server = new ChatCompletionsServer(0, "sk-test")) {
            server.start();
            app.settings.setBaseUrl(server.baseUrl());
            app.settings.setModel("standin-chat");
            app.secureStore.putApiKey("sk-old");
            launch(new Intent(Intent.ACTION_MAIN).putExtra("open_section", "provider"));
            ProviderSettingsController page = (ProviderSettingsController) activity.currentScreen;
            // Waits for the saved values to load into the fields before reading or changing them.
            until(() -> page.baseUrlInput.getText().toString().equals(server.baseUrl()));
            assertEquals("sk-old", page.apiKeyInput.getText().toString());
            click(screen(), s(R.string.settings_test_connection));
            until(() -> !page.testing);
            assertEquals(s(R.string.error_invalid_key), page.statusChip.getText().toString());

            page.apiKeyInput.setText("sk-test");
            // An empty model for another host is refused, not replaced by the default one.
            page.modelInput.setText("");
            click(screen(), s(R.string.save));
            // The save is refused on the spot, and nothing is written.
            assertEquals(s(R.string.settings_model_required), page.statusChip.getText().toString());

            click(screen(), s(R.string.settings_fetch_models));
            until(() -> ShadowDialog.getLatestDialog() != null);
            // Picks the model from the list the server returned.
            click(dialog(), "standin-reasoner");
            assertEquals("standin-reasoner", page.modelInput.getText().toString());

            click(screen(), s(R.string.settings_test_connection));
            until(() -> !page.testing);
            assertTrue(page.statusChip.getText().toString(),
                    page.statusChip.getText().toString().matches("Connected in \\d+ ms"));

            click(screen(), s(R.string.save));
            // The key is awaited first, because the save completes after the click returns. The
            // model and URL are then already stored.
            until(() -> "sk-test".equals(app.secureStore.getApiKey()));
            assertEquals("standin-reasoner", app.settings.getModel());
            assertEquals(server.baseUrl(), app.settings.getBaseUrl());
        }
    }

    @Test
    public void ocrModeIsSavedBenchmarkRunsAndUsageAccessReturnRefreshes() throws Exception {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Usage access is denied, so the section shows its grant button.
        shadowOf(appOps).setMode("android:get_usage_stats", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        launch(new Intent(Intent.ACTION_MAIN).putExtra("open_section", "apps"));
        OcrSettingsPanel page = (OcrSettingsPanel) activity.currentScreen;
        pass(200);
        assertEquals(View.VISIBLE, page.grantButton.getVisibility());
        // Index 1 of the speed selector is the fast OCR mode, as the next wait checks.
        page.speedModeSelector.selectIndex(1, true, true);
        until(() -> app.settings.isFastOcrMode());

        click(screen(), "\u8fd0\u884c\u8bbe\u5907\u57fa\u51c6\u6d4b\u8bd5");
        // The benchmark is finished once hasPendingModels clears. The status then shows a time in
        // ms.
        until(() -> !page.hasPendingModels);
        assertTrue(page.statusView.getText().toString(), page.statusView.getText().toString().matches(".* ms.*"));

        // Usage access granted in the system screen: its result (3104) refreshes the chip.
        click(screen(), "\u524d\u5f80\u6388\u6743");
        // The grant row opens the system usage access settings.
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(appOps).setMode("android:get_usage_stats", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Usage access is now allowed, and result code 3104 makes the page re-check it and hide
        // the button.
        activity.onActivityResult(3104, Activity.RESULT_OK, null);
        assertEquals(View.GONE, page.grantButton.getVisibility());

        // The app whitelist: launcher apps listed (whitelisted first), one more picked.
        for (String[] pkg : new String[][] {{"com.example.comics", "Comics"}, {"com.example.reader", "Reader"}}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg[0];
            info.activityInfo.name = pkg[0] + ".Main";
            info.nonLocalizedLabel = pkg[1];
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        }
        // Comics would sort before Reader by name. Reader is whitelisted, so Reader above Comics
        // shows that whitelisted apps come first.
        app.settings.setWhitelistPackages(Set.of("com.example.reader"));
        click(screen(), s(R.string.settings_smart_whitelist));
        until(() -> !page.hasPendingSave && ShadowDialog.getLatestDialog() != null);
        TextView reader = find(dialog(), "Reader (com.example.reader)");
        TextView comics = find(dialog(), "Comics (com.example.comics)");
        // Compares the positions of the two rows inside their shared list container.
        assertTrue(((ViewGroup) reader.getParent().getParent()).indexOfChild((View) reader.getParent())
                < ((ViewGroup) comics.getParent().getParent()).indexOfChild((View) comics.getParent()));
        click(dialog(), "Comics (com.example.comics)");
        click(dialog(), s(R.string.done));
        // Comics is added to the existing Reader entry, giving two packages.
        until(() -> app.settings.getWhitelistPackages().size() == 2);
        // The switch label then states the count of two apps.
        until(() -> "2 \u4e2a\u5e94\u7528".equals(page.switchLabel.getText().toString()));
    }

    @Test
    public void bubbleStyleChangesThePreviewIsSavedAndReachesTheRunningService() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("open_section", "style"));
        BubbleSettingsPage page = (BubbleSettingsPage) activity.currentScreen;
        pass(200);
        int[] before = pixels(page.previewView);
        // The service is marked running, so the style change is expected to send a reload.
        TranslateService.STATE = new ServiceSnapshot(true, PipelineState.IDLE, null, null, 0, null);
        // Index 2 of the style spinner is OUTLINE_TEXT.
        page.bubbleStyleSpinner.selectIndex(2, true, true);
        assertEquals(BubbleStyleMode.OUTLINE_TEXT, page.previewView.style.mode);
        // The preview's pixels change, so it was redrawn with the new style.
        assertFalse(Arrays.equals(before, pixels(page.previewView)));
        until(() -> app.settings.getBubbleStyleMode() == BubbleStyleMode.OUTLINE_TEXT);
        until(() -> shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> TranslateService.ACTION_RELOAD_SETTINGS.equals(i.getAction())));
    }

    /**
     * Lays the view out at a fixed 400 by 300 and draws it into a bitmap. Two calls therefore
     * compare the same 120000 pixels.
     */
    static int[] pixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, 400, 300);
        view.draw(new Canvas(bitmap));
        int[] out = new int[400 * 300];
        bitmap.getPixels(out, 0, 400, 0, 0, 400, 300);
        return out;
    }

    ModelSettingsPanel openModels() throws InterruptedException {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("open_section", "models"));
        ModelSettingsPanel page = (ModelSettingsPanel) activity.currentScreen;
        // The page is ready once the four model rows are bound.
        until(() -> page.holdersByModelId.size() == 4);
        return page;
    }

    ModelSettingsPanel.ModelRow row(ModelSettingsPanel page, String id) {
        // Rows are looked up by model id.
        return (ModelSettingsPanel.ModelRow) page.holdersByModelId.get(id);
    }

    @Test
    public void mirrorBytesFailThePinnedHashMirrorIsSavedAndModelDeleted() throws Exception {
        File served = tmp.newFolder();
        // The served folder holds only the CTD detector file.
        AppRig.copyModels(new File(served, "models"), ModelManifest.FILE_CTD_DET);
        // The page builds the default manifest on the mirror: its pinned hash refuses the served
        // bytes (the part file goes), and the real hosts it tries next lead to a closed port here.
        int closed;
        // Binding port 0 and closing the socket leaves a port number with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // These are JVM-wide properties, so they are cleared in finally.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closed));
        try (ModelFileServer server = new ModelFileServer(served, 0).start()) {
            app.settings.setModelMirrorBaseUrl(server.baseUrl() + "/models");
            ModelSettingsPanel page = openModels();
            String id = ModelManifest.ID_CTD_DET;
            row(page, id).actionButton.performClick();
            until(() -> row(page, id).sizeText.getVisibility() == View.VISIBLE);
            assertTrue(row(page, id).sizeText.getText().toString().startsWith("\u4e0b\u8f7d\u5931\u8d25"));
            // Exactly one request reached the mirror, for that file.
            assertEquals(List.of("GET /models/" + ModelManifest.FILE_CTD_DET), server.requests());
            assertFalse(app.modelManager.isModelInstalled(id));
            // A failed download leaves neither an installed model nor its .part file.
            assertFalse(new File(app.modelManager.getModelsDir(), id + ".part").exists());

            // A model put on disk shows as installed once the saved mirror reloads the list.
            AppRig.copyModels(app.modelManager.getModelsDir(), ModelManifest.FILE_CTD_DET);
            click(screen(), s(R.string.settings_models_mirror_title));
            ((EditText) find(dialog(), app.settings.getModelMirrorBaseUrl())).setText("https://mirror.example/hf");
            click(dialog(), s(R.string.save));
            until(() -> "https://mirror.example/hf".equals(app.settings.getModelMirrorBaseUrl()));
            // The manifest is rebuilt on the new mirror. The row then reloads and finds the file
            // on disk.
            until(() -> "https://mirror.example/hf".equals(app.modelManager.getManifest().mirrorBaseUrl));
            until(() -> s(R.string.installed).equals(row(page, id).statusBanner.getText().toString()));

            // On an installed row, the action button offers deletion. Confirming removes the file.
            row(page, id).actionButton.performClick();
            click(dialog(), s(R.string.delete));
            until(() -> !app.modelManager.isModelInstalled(id));
            assertFalse(new File(app.modelManager.getModelsDir(), ModelManifest.FILE_CTD_DET).exists());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /** Pages saved as the pipeline saves them: a PNG thumbnail each and one bubble. */
    List<File> seedHistory(long... createdAt) throws Exception {
        MangaDao dao = app.database.mangaDao();
        List<File> thumbs = new ArrayList<>();
        for (int i = 0; i < createdAt.length; i++) {
            File thumb = tmp.newFile("thumb" + i + ".png");
            Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
            // Each page gets its own colour, for example rgb(0,200,90) for page 0 and
            // rgb(40,200,90) for page 1.
            bitmap.eraseColor(Color.rgb(40 * i, 200, 90));
            try (FileOutputStream out = new FileOutputStream(thumb)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            thumbs.add(thumb);
            // The first decode of the process initialises Robolectric's native graphics JNI
            // constants; on several io threads at once that start-up races and aborts the JVM.
            assertNotNull(BitmapFactory.decodeFile(thumb.getPath()));
            HistoryPageEntity entity = new HistoryPageEntity("p" + i, 1, "Work " + i, "pkg", SourceLang.JA,
                    thumb.getPath(), 1, 0, 0, 0, createdAt[i]);
            List<HistoryBubbleEntity> bubbles = List.of(new HistoryBubbleEntity("p" + i, 0,
                    0, 0, 10, 10, false, "source " + i, "translated " + i, SourceLang.JA, i));
            // Each page is saved together with its single bubble in one DAO call.
            onIo(() -> { dao.saveHistoryPageWithBubbles(entity, bubbles); return null; });
        }
        return thumbs;
    }

    /** Newer pages without a thumbnail, so that seeded pages lie past the first 1000 read at once. */
    void padHistory(long newerThan) throws Exception {
        MangaDao dao = app.database.mangaDao();
        onIo(() -> {
            // The 1000 inserts run in one transaction.
            app.database.runInTransaction(() -> {
                for (int i = 1; i <= 1000; i++) {
                    dao.saveHistoryPageWithBubbles(new HistoryPageEntity("pad" + i, 2, "Pad", "pkg", SourceLang.JA,
                            null, 0, 0, 0, 0, newerThan + i), List.of());
                }
            });
            return null;
        });
    }

    @Test
    public void cacheCountsAreShownAndCacheAndHistoryAreCleared() throws Exception {
        MangaDao dao = app.database.mangaDao();
        onIo(() -> {
            // Three cache rows, with indices 0 to 2.
            for (int i = 0; i < 3; i++) dao.upsertCache(new CacheEntity(i, "ja", "m", "src " + i, "dst " + i, i, i));
            return null;
        });
        // Two history pages, with thumbnails, at timestamps 1000 and 2000.
        List<File> thumbs = seedHistory(1000, 2000);
        launch(new Intent(Intent.ACTION_MAIN).putExtra("open_section", "cache"));
        CachePage page = (CachePage) activity.currentScreen;
        // The cache count shows 3 with its unit. The browse count shows the two pages.
        until(() -> "3 \u6761".equals(page.clearCountView.getText().toString()));
        assertEquals("2 \u9875", page.browseCountView.getText().toString());
        // The translation of cache entry 2 is listed among the recent entries.
        assertNotNull(find(page.recentContainer, "dst 2"));

        click(screen(), s(R.string.settings_clear_cache));
        until(() -> "0 \u6761".equals(page.clearCountView.getText().toString()));
        assertEquals(0, (int) onIo(dao::countCacheEntries));

        // With 1000 newer pages, the two seeded pages lie past the first 1000 read. Clearing must
        // still remove them and their thumbnails.
        padHistory(2000);
        click(screen(), s(R.string.history_clear_all));
        click(dialog(), s(R.string.delete));
        until(() -> "0 \u9875".equals(page.clearAllCountView.getText().toString()));
        assertEquals(0, (int) onIo(dao::countHistoryPages));
        // Neither thumbnail file is left on disk.
        assertFalse(thumbs.get(0).exists() || thumbs.get(1).exists());
    }

    @Test
    public void historyIsGroupedByDayShowsADetailAndDeletesWithThumbnails() throws Exception {
        long now = System.currentTimeMillis();
        // Two pages from today and one from three days ago (3 * 86400000 ms).
        List<File> thumbs = seedHistory(now - 1000, now - 2000, now - 3 * 86_400_000L);
        launch(new Intent(Intent.ACTION_MAIN).putExtra("open_section", "cache"));
        click(screen(), s(R.string.cache_browse_history));
        HistoryPage page = (HistoryPage) activity.currentScreen;
        // Five items: a today header, p0 and p1, a second header, and p2.
        until(() -> page.adapter.getItemCount() == 5);
        List<String> rows = new ArrayList<>();
        for (HistoryPage.ListItem item : page.adapter.items) rows.add(item.isHeader ? item.title : item.entry.pageId);
        assertEquals(List.of(s(R.string.history_today), "p0", "p1"), rows.subList(0, 3));
        assertEquals("p2", rows.get(4));
        assertEquals(View.GONE, page.emptyView.getVisibility());
        assertEquals(View.VISIBLE, page.clearButton.getVisibility());
        // The cards bind their thumbnails.
        page.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        page.recyclerView.layout(0, 0, 1080, 2000);
        HistoryPage.ItemViewHolder card = (HistoryPage.ItemViewHolder) page.recyclerView.findViewHolderForAdapterPosition(1);
        until(() -> card.thumbnail.getDrawable() != null);

        // Clicking the card opens the page's detail, which shows its one bubble.
        card.itemView.performClick();
        HistoryDetailPanel detail = (HistoryDetailPanel) activity.currentScreen;
        until(() -> detail.bubbleAdapter.items.size() == 1);
        assertEquals("translated 0", detail.bubbleAdapter.items.get(0).translatedText);
        activity.onBackPressed();
        assertSame(page, activity.currentScreen);

        // Cancelled, the confirmation deletes nothing.
        card.deleteButton.performClick();
        click(dialog(), s(R.string.cancel));
        pass(200);
        assertEquals(5, page.adapter.getItemCount());
        card.deleteButton.performClick();
        click(dialog(), s(R.string.delete));
        // Deleting p0 leaves four items and removes only p0's thumbnail.
        until(() -> page.adapter.getItemCount() == 4);
        assertFalse(thumbs.get(0).exists());
        assertTrue(thumbs.get(1).exists());

        // The padding again puts the remaining pages past the first 1000 read.
        padHistory(now);
        page.clearButton.performClick();
        click(dialog(), s(R.string.delete));
        until(() -> page.adapter.getItemCount() == 0);
        assertEquals(0, (int) onIo(app.database.mangaDao()::countHistoryPages));
        // Clearing all also deletes the thumbnails of p1 and p2.
        assertFalse(thumbs.get(1).exists() || thumbs.get(2).exists());
        assertEquals(View.VISIBLE, page.emptyView.getVisibility());
        assertEquals(View.GONE, page.clearButton.getVisibility());
    }

    @Test
    public void manualUpdateChecksFromTheTabAndTheAboutPageShowTheNewRelease() throws Exception {
        try (ReleaseServer server = new ReleaseServer(0).start()) {
            // The published release is newer than the installed v1.0.1.
            server.publish("1.0.2", 10003, "prompt", new byte[1000]);
            launch(new Intent(Intent.ACTION_MAIN));
            AppRig.useReleaseServer(app, server);
            // Clears any cached release so the check asks the server.
            AppUpdatePrompt.cacheRelease(null);
            click(activity.contentLayout.navBar, s(R.string.nav_settings));
            SettingsPage page = (SettingsPage) activity.currentScreen;
            assertEquals("v1.0.1", page.updateStatus.getText().toString());
            String badge = activity.getString(R.string.settings_update_badge, "v1.0.2");
            click(screen(), s(R.string.settings_check_update));
            // The tab's status changes to the badge with the new version, and the update dialog
            // opens.
            until(() -> badge.equals(page.updateStatus.getText().toString()));
            assertNotNull(find(dialog(), s(R.string.update_dialog_now)));

            // Cleared again so the About page starts from the installed version and runs its own
            // check.
            AppUpdatePrompt.cacheRelease(null);
            activity.onNewIntent(new Intent(Intent.ACTION_MAIN).putExtra("open_section", "about"));
            UpdatePresenter about = (UpdatePresenter) activity.currentScreen;
            assertEquals("v1.0.1", about.updateStatus.getText().toString());
            click(screen(), s(R.string.settings_check_update));
            until(() -> badge.equals(about.updateStatus.getText().toString()));
        } finally {
            // Leaves no cached release for later tests.
            AppUpdatePrompt.cacheRelease(null);
        }
    }
}
