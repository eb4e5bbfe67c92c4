/*
 * Turns the row index picked in the import dialog built by ModelSettingsAction into a document
 * picker request on the host activity. Index 0 is the archive row and goes to DocumentPickHandler
 * kind 2. Index n for n >= 1 maps to entries[n - 1], which matches the dialog labels, where rows
 * after the first list the manifest entries in order.
 */
package app.settings;

import com.velvevex.MainActivity;
import com.velvevex.model.ModelManifest;

import app.common.DocumentPickHandler;

import java.util.List;
import java.util.function.IntConsumer;

public final class ModelImportChoice implements IntConsumer {
    public final ModelSettingsPanel settings;
    public final List entries;

    public ModelImportChoice(ModelSettingsPanel settings, List entries) {
        this.settings = settings;
        this.entries = entries;
    }

    @Override
    public final void accept(int choice) {
        MainActivity host = (MainActivity) this.settings.host;
        if (choice == 0) {
            String[] archiveMimeTypes = new String[] {"application/zip", "application/octet-stream", "*/*"};
            DocumentPickHandler archiveOnPicked = new DocumentPickHandler(2, this.settings);
            host.openDocument(archiveMimeTypes, archiveOnPicked);
            return;
        }
        // For example, choice 2 picks entries.get(1); that entry rides along in
        // SettingsActionConsumer kind 1 so the picked file is tied to it.
        ModelManifest.ModelEntry entry = (ModelManifest.ModelEntry) this.entries.get(choice - 1);
        String[] mimeTypes = new String[] {"application/octet-stream", "*/*"};
        SettingsActionConsumer onPicked = new SettingsActionConsumer(this.settings, entry, 1);
        host.openDocument(mimeTypes, onPicked);
    }
}
