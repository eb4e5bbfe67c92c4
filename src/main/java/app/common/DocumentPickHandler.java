/*
 * Receives the document the picker returned (MainActivity.openDocument). Its one kind (2) is
 * a model bundle (.zip) for the models page, unpacked into the models folder by
 * ModelManager.importBundleZip on the io executor; the page is told the imported files
 * (BatchActionRunner 0) or the failure (ImportFailureNotifier 1). A cancelled pick (null) does
 * nothing.
 */
package app.common;

import android.net.Uri;

import com.velvevex.App;

import app.concurrent.AppExecutors;
import app.settings.BatchActionRunner;
import app.settings.ImportFailureNotifier;
import app.settings.ModelSettingsPanel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.function.Consumer;

public final class DocumentPickHandler implements Consumer<Uri> {
    public final Object owner;

    public DocumentPickHandler(int kind, Object owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Uri uri) {
        App app = App.instance;
        if (uri == null || app == null || app.modelManager == null) {
            return;
        }
        ModelSettingsPanel page = (ModelSettingsPanel) owner;
        page.host.showMessage("\u6b63\u5728\u5bfc\u5165\u6a21\u578b\u538b\u7f29\u5305\u2026");
        AppExecutors.io.execute(() -> importBundle(page, app, uri));
    }

    /** Runs on the io executor; the stream is closed whatever happens. */
    public static void importBundle(ModelSettingsPanel page, App app, Uri uri) {
        try (InputStream in = page.layoutBuilder.context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            List<File> files = app.modelManager.importBundleZip(in);
            AppExecutors.runOnMain(new BatchActionRunner(page, files, 0));
        } catch (Throwable t) {
            AppExecutors.runOnMain(new ImportFailureNotifier(page, t, 1));
        }
    }
}
