/*
 * Carries out per-model actions for the model settings panel, with kind choosing which one. The
 * actions are clearing a download's busy mark, announcing an import, cancelling a download,
 * confirming a delete, starting a download, running the delete and announcing a removal. Kind 3
 * creates a kind 5 ModelEntryAction as the dialog's confirm action, so deletion runs only after
 * the user agrees. Kind 5 then hands the work to the IO executor through ThreeArgRunnable. The UI
 * kinds check attached and then reload the manifest, so the list reflects the change.
 */
package app.settings;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.model.ModelManifest;

import app.concurrent.AppExecutors;
import app.text.StringConcat;
import app.ui.DialogHelper;
import app.ui.MotionUtils;
import app.ui.LayoutHelper;

public final class ModelEntryAction implements Runnable {
    public final int kind;
    public final ModelSettingsPanel settings;
    public final ModelManifest.ModelEntry entry;

    public ModelEntryAction(ModelSettingsPanel settings, ModelManifest.ModelEntry entry, int kind) {
        this.kind = kind;
        this.settings = settings;
        this.entry = entry;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ModelSettingsPanel settings = this.settings;
                // The busy id is removed even when the panel is inactive, so it cannot linger.
                // Only the refresh depends on attached.
                settings.activeDownloadIds.remove(this.entry.id);
                if (settings.attached) {
                    settings.loadManifest();
                }
                return;
            }
            case 1: {
                ModelSettingsPanel settings = this.settings;
                if (settings.attached) {
                    MotionUtils.hapticClick(settings.rootView);
                    // The success text is the entry's file name followed by a fixed suffix.
                    String message = StringConcat.join(new StringBuilder(), this.entry.fileName, " \u5bfc\u5165\u6210\u529f");
                    ((MainActivity) settings.host).showMessage(message);
                    settings.loadManifest();
                }
                return;
            }
            case 2: {
                String id = this.entry.id;
                // Cancel goes through the global App.instance and the entry id rather than the
                // panel, so it works even when the panel is detached; without a model manager
                // nothing happens.
                App app = App.instance;
                if (app != null && app.modelManager != null) {
                    app.modelManager.cancelDownload(id);
                }
                return;
            }
            case 3: {
                ModelSettingsPanel settings = this.settings;
                ModelManifest.ModelEntry entry = this.entry;
                String name = entry.name;
                LayoutHelper builder = settings.layoutBuilder;
                // The title is the model's name, the message comes from resources, and
                // R.string.delete labels the confirm button.
                DialogHelper.confirm(builder, name, builder.context.getString(R.string.settings_models_delete_confirm),
                        R.string.delete, new ModelEntryAction(settings, entry, 5));
                return;
            }
            case 4:
                this.settings.startDownload(this.entry);
                return;
            case 5: {
                ModelSettingsPanel settings = this.settings;
                ModelManifest.ModelEntry entry = this.entry;
                App app = App.instance;
                if (app != null && app.modelManager != null) {
                    // Deletion runs on the IO executor; if the app or its model manager is
                    // missing, the confirmed delete is dropped without notice.
                    AppExecutors.io.execute(new app.task.ThreeArgRunnable(settings, app, entry, 9));
                }
                return;
            }
            case 6: {
                ModelSettingsPanel settings = this.settings;
                if (settings.attached) {
                    // The message uses a fixed prefix plus the entry's display name, not its file
                    // name.
                    String message = "\u5df2\u79fb\u9664 " + this.entry.name;
                    ((MainActivity) settings.host).showMessage(message);
                    settings.loadManifest();
                }
                return;
            }
            default: {
                // Any kind above 6 ends up here and behaves like kind 2, cancelling the entry's
                // download by id.
                String id = this.entry.id;
                App app = App.instance;
                if (app != null && app.modelManager != null) {
                    app.modelManager.cancelDownload(id);
                }
                return;
            }
        }
    }
}
