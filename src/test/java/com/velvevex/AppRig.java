package com.velvevex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvevex.core.ServiceSnapshot;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TriggerMode;
import com.velvevex.model.ModelManager;
import com.velvevex.model.ModelManifest;
import com.velvevex.service.TranslateService;
import com.velvevex.update.UpdateClient;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.concurrent.AppExecutors;
import standin.ModelFileServer;
import standin.ReleaseServer;

/**
 * What the tests share: the App once its start-up is done, MainActivity launched and routed,
 * waits on the main looper while workers run, shown text, Room calls off the main thread, the
 * tiny models of src/test/resources/models and a JA pack served by the model file stand-in.
 */
public final class AppRig {
    private AppRig() {
    }

    /** The App after its start-up; statics an earlier test left in the sandbox are reset. */
    public static App app() throws Exception {
        MainActivity.appliedTheme = null;
        TranslateService.STATE = ServiceSnapshot.idle(TriggerMode.HYBRID, SourceLang.AUTO);
        App app = App.instance;
        app.initFuture.get(30, TimeUnit.SECONDS);
        return app;
    }

    /** MainActivity as the launcher starts it, once routed to the onboarding or the main layout. */
    public static MainActivity launch(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        until(() -> activity.started || activity.onboarding != null);
        return activity;
    }

    /** Runs the main looper until done holds (worker threads post their results to it). */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        await("the condition", done);
    }

    /** Real time passes (workers run) while the main looper runs. */
    public static void pass(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first TextView under root showing exactly this text, or null. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView t && text.contentEquals(t.getText())) return t;
        if (root instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The window of the dialog shown last. */
    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Points the app's update checks at the release stand-in (its own client has the real hosts). */
    public static void useReleaseServer(App app, ReleaseServer server) throws Exception {
        Field client = App.class.getField("updateClient");
        client.setAccessible(true);
        client.set(app, new UpdateClient(List.of(server.manifestUrl()), true, null));
    }

    /** Room refuses the main thread. */
    public static <T> T onIo(Callable<T> work) throws Exception {
        return AppExecutors.io.submit(work).get();
    }

    /** Copies tiny models (src/test/resources/models) into dir under their own names. */
    public static void copyModels(File dir, String... names) throws Exception {
        dir.mkdirs();
        for (String name : names) {
            try (InputStream in = AppRig.class.getResourceAsStream("/models/" + name)) {
                Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Serves four JA files of random bytes; the model manager is handed a manifest with their URLs,
     * sizes and hashes, as a remote manifest would be, and the mirror setting stays blank (a mirror
     * means the default manifest, which pins the real models).
     */
    public static ModelFileServer serveJaPack(App app, File root) throws Exception {
        String[][] pack = {
                {ModelManifest.ID_CTD_DET, ModelManifest.FILE_CTD_DET},
                {ModelManifest.ID_MANGA_OCR_ENC, ModelManifest.FILE_MANGA_OCR_ENC},
                {ModelManifest.ID_MANGA_OCR_DEC, ModelManifest.FILE_MANGA_OCR_DEC},
                {ModelManifest.ID_MANGA_OCR_VOCAB, ModelManifest.FILE_MANGA_OCR_VOCAB}};
        ModelFileServer server = new ModelFileServer(root, 0).start();
        String mirror = server.baseUrl() + "/models";
        StringBuilder json = new StringBuilder("{\"mirrorBaseUrl\":\"" + mirror + "\",\"models\":[");
        for (int i = 0; i < pack.length; i++) {
            byte[] bytes = new byte[40_000 * (i + 1)];
            new Random(i).nextBytes(bytes);
            File file = new File(root, "models/" + pack[i][1]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            json.append(i > 0 ? "," : "").append("{\"id\":\"").append(pack[i][0]).append("\",\"sha256\":\"")
                    .append(ModelManager.computeSha256(file)).append("\",\"sizeBytes\":").append(bytes.length)
                    .append(",\"requiredForLangs\":[\"ja\"]}");
        }
        app.modelManager.setManifest(ModelManifest.fromJson(json + "]}"));
        return server;
    }
}
