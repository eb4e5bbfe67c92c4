/*
 * Routes a value to one of three settings actions chosen by kind, casting owner and payload to the
 * types each kind needs. The value is a mirror URL typed for ModelSettingsPanel, a file URI picked
 * for importing a model entry, or the state of the OCR panel's smart visibility switch.
 */
package app.settings;

import android.net.Uri;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.model.ModelManifest;

import app.history.ConfirmListener;
import app.concurrent.AppExecutors;
import app.host.HostActivity;
import app.ui.ViewHost;
import app.text.StringConcat;

import java.util.function.Consumer;

public final class SettingsActionConsumer implements Consumer {
    public final int kind;
    public final ViewHost owner;
    public final Object payload;

    public SettingsActionConsumer(ViewHost owner, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void accept(Object object) {
        switch (kind) {
            case 0: {
                ModelSettingsPanel modelDownloadPage = (ModelSettingsPanel) owner;
                App app = (App) payload;
                String string = (String) object;
                if (string.isEmpty() || string.startsWith("https://")) {
                    AppExecutors.io.execute(new app.task.ThreeArgRunnable(modelDownloadPage, app, string, 10));
                    return;
                }
                ((MainActivity) modelDownloadPage.host).showMessage("\u955c\u50cf\u5730\u5740\u5fc5\u987b\u4ee5 https:// \u5f00\u5934");
                return;
            }
            case 1: {
                ModelSettingsPanel modelDownloadPage2 = (ModelSettingsPanel) owner;
                ModelManifest.ModelEntry modelEntry = (ModelManifest.ModelEntry) payload;
                Uri uri = (Uri) object;
                // Uses App.instance rather than the payload; a null URI, app or model manager ends
                // the import with no message.
                App app2 = App.instance;
                if (uri == null || app2 == null || app2.modelManager == null) {
                    return;
                }
                ((MainActivity) modelDownloadPage2.host).showMessage(StringConcat.join(new StringBuilder("\u6b63\u5728\u5bfc\u5165 "), modelEntry.fileName, "\u2026"));
                // The import runs on the io executor after the message is shown.
                AppExecutors.io.execute(new ConfirmListener(modelDownloadPage2, app2, modelEntry, uri, 6));
                return;
            }
            default: {
                OcrSettingsPanel ocrSettingsPanel = (OcrSettingsPanel) owner;
                HostActivity hostActivity = (HostActivity) payload;
                Boolean b2 = (Boolean) object;
                // While this flag is set the switch is being changed in code, so the change is
                // ignored.
                if (ocrSettingsPanel.suppressSeekCallback) {
                    return;
                }
                // Only turning the switch on needs the usage stats permission; turning it off is
                // always written.
                if (b2.booleanValue() && !OcrSettingsPanel.hasUsageStatsPermission(ocrSettingsPanel.ui.context)) {
                    ocrSettingsPanel.usageStatusChip.applyStyle();
                    ((MainActivity) hostActivity).showMessage("\u8bf7\u5148\u6388\u4e88\u300c\u4f7f\u7528\u60c5\u51b5\u8bbf\u95ee\u300d\u6743\u9650");
                    // Reset the switch without triggering this listener again
                    ocrSettingsPanel.suppressSeekCallback = true;
                    ocrSettingsPanel.smartVisibilitySwitch.setChecked(false);
                    ocrSettingsPanel.suppressSeekCallback = false;
                    return;
                }
                ocrSettingsPanel.updateAppSettings(new SettingSetter(b2, 0));
                return;
            }
        }
    }
}
