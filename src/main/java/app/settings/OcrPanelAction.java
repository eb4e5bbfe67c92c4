/*
 * Runs one of four OcrSettingsPanel actions chosen by an integer code. Code 0 starts an ONNX
 * benchmark and code 1 starts a scan of installed apps, both on AppExecutors.io. Code 2 scrolls to
 * the smart-visibility section, and any other code refreshes the permission state. Codes 0 and 1
 * each set a panel flag before submitting their task, so repeated taps do not start a second run.
 */
package app.settings;

import android.view.View;

import app.ui.StatusChip;
import com.velvevex.App;
import com.velvevex.MainActivity;
import app.concurrent.AppExecutors;

public final class OcrPanelAction implements Runnable {
    public final int action;
    public final OcrSettingsPanel page;

    public OcrPanelAction(OcrSettingsPanel page, int action) {
            this.action = action;
            this.page = page;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = action;
        OcrSettingsPanel panel = page;
        if (i == 0) {
            OcrSettingsPanel benchmarkPage = page;
            // hasPendingModels serves as the benchmark guard; the button is also disabled, and the
            // status chip is shown in ACCENT state.
            if (!benchmarkPage.hasPendingModels) {
                benchmarkPage.hasPendingModels = true;
                benchmarkPage.countButton.setEnabled(false);
                benchmarkPage.countButton.setText("正在运行 ONNX 基准测试…");
                benchmarkPage.statusView.setVisibility(View.VISIBLE);
                benchmarkPage.statusView.updateStatus(StatusChip.ChipStatus.ACCENT, "测试中，请稍候…");
                App app = App.instance;
                AppExecutors.io.execute(new BackgroundTask(benchmarkPage, app, 0));
                return;
            }
            return;
        }
        if (i == 1) {
            OcrSettingsPanel scanPage = page;
            // The same single-run guard as the benchmark; the scan runs on AppExecutors.io too.
            if (!scanPage.hasPendingSave) {
                scanPage.hasPendingSave = true;
                ((MainActivity) scanPage.hostActivity).showMessage("正在扫描已安装应用…");
                App app2 = App.instance;
                AppExecutors.io.execute(new BackgroundTask(scanPage, app2, 1));
                return;
            }
            return;
        }
        if (i == 2) {
            // getTop is the title's offset inside the scroll content, so it lands at the top of
            // the view.
            panel.scrollView.smoothScrollTo(0, page.smartVisibilityTitle.getTop());
        } else {
            // Every code other than 0, 1 and 2, negative codes included, ends here.
            panel.refreshPermissionState();
        }
    }
}
