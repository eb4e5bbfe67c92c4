/*
 * Runs a follow-up step on a model settings panel for a list of items, and does nothing once the
 * panel is no longer attached. Kind 0 reports how many files were imported and reloads the
 * manifest. Any other kind treats the list as model entries and starts one download for each.
 */
package app.settings;

import app.ui.MotionUtils;
import com.velvevex.MainActivity;
import com.velvevex.model.ModelManifest;

import java.util.List;
import java.util.Locale;

public final class BatchActionRunner implements Runnable {
    public final int kind;
    public final ModelSettingsPanel host;
    public final List items;

    public BatchActionRunner(ModelSettingsPanel host, List items, int kind) {
        this.kind = kind;
        this.host = host;
        this.items = items;
    }

    @Override
    public void run() {
        int i = this.kind;
        List l = this.items;
        ModelSettingsPanel modelSettingsPanel = this.host;
        switch (i) {
            case 0:
                if (modelSettingsPanel.attached) {
                    MotionUtils.hapticClick(modelSettingsPanel.rootView);
                    // The count is the list size, so a list of three items gives a message naming
                    // 3 imported files.
                    String acceptedIds = String.format(Locale.ROOT, "成功导入 %d 个文件", l.size());
                    ((MainActivity) modelSettingsPanel.host).showMessage(acceptedIds);
                    modelSettingsPanel.loadManifest();
                }
                return;
            default:
                if (modelSettingsPanel.attached) {
                    // An empty list means nothing is left to fetch, so the panel shows a ready
                    // message and reloads instead of starting downloads.
                    if (l.isEmpty()) {
                        ((MainActivity) modelSettingsPanel.host).showMessage("日语离线包已全部就绪");
                        modelSettingsPanel.loadManifest();
                    } else {
                        for (ModelManifest.ModelEntry modelEntry : (List<ModelManifest.ModelEntry>) l) {
                            modelSettingsPanel.startDownload(modelEntry);
                        }
                    }
                }
                return;
        }
    }
}
