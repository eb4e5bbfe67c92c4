package app.task;

import android.app.Dialog;
import android.view.View;

import androidx.room.Room;

import app.overlay.ScrimOverlay;
import app.translate.ChatTranslationClient;
import app.translate.TranslationContext;
import app.ui3.HomePage;

import com.velvevex.App;
import com.velvevex.data.AppDatabase;
import com.velvevex.data.AppSettings;
import com.velvevex.data.SecureStore;
import com.velvevex.model.ModelManager;
import com.velvevex.model.ModelManifest;
import com.velvevex.telemetry.UsageStatsClient;

import onboarding.DownloadProgressListener;
import onboarding.OnboardingPage;

import storage.SecureStorage;

/**
 * The app's small end-of-animation and start-up tasks, chosen by kind: 5 the App's start-up on the
 * io executor, 7 hides the overlay scrim once it has faded out, 9 and 10 show that the Japanese
 * pack is being verified (Home, onboarding), 14 hides a view that has faded out, 15 dismisses a
 * dialog after its exit animation.
 */
public final class TargetRunnable implements Runnable {
    public final int kind;
    public final Object target;

    /** Shown while a downloaded file's SHA-256 is checked (as on the models page). */
    static final String VERIFYING = "SHA-256 \u6821\u9a8c\u4e2d\u2026";

    public TargetRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5: {
                // Each field is set as soon as it is built (the UI reads them independently);
                // initFuture completes either way, exceptionally when a step failed.
                App app = (App) target;
                try {
                    AppSettings settings = new AppSettings(app);
                    app.settings = settings;
                    app.secureStore = new SecureStore(app);
                    AppDatabase database = Room.databaseBuilder(app, AppDatabase.class, AppDatabase.DB_NAME).build();
                    app.database = database;
                    app.secureStorage = new SecureStorage(database.mangaDao(), settings);
                    app.cache = new TranslationContext();
                    app.translationClient = new ChatTranslationClient();
                    ModelManager modelManager = new ModelManager(app);
                    modelManager.setManifest(ModelManifest.defaultManifest(settings.getModelMirrorBaseUrl()));
                    app.modelManager = modelManager;
                    UsageStatsClient.initialize(app);
                    app.initFuture.complete(app);
                } catch (Throwable t) {
                    app.initFuture.completeExceptionally(t);
                }
                break;
            }
            case 7:
                // hide() keeps the children; the next show rebuilds them.
                ((ScrimOverlay) target).setVisibility(View.GONE);
                break;
            case 9: {
                HomePage home = ((HomePage.ProgressListener) target).p;
                // A late post after the page is gone or the download ended changes nothing.
                if (home.destroyed || !home.downloading.get()) return;
                home.jaPackStatus.setText(VERIFYING);
                break;
            }
            case 10: {
                OnboardingPage page = ((DownloadProgressListener) target).screen;
                if (page.destroyed || !page.downloadActive.get()) return;
                page.jaPackMissing.setText(VERIFYING);
                break;
            }
            case 14: {
                // The cross-faded view is hidden and given its opacity back for the next show.
                View outgoing = (View) target;
                outgoing.setVisibility(View.GONE);
                outgoing.setAlpha(1f);
                break;
            }
            case 15:
                ((Dialog) target).dismiss();
                break;
        }
    }
}
