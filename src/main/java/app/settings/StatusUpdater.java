/*
 * Copies latency, mode, two switch states and an app count into OcrSettingsPanel's controls. It does
 * nothing once the page is no longer active, and keeps suppressSeekCallback set while it writes.
 */
package app.settings;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvevex.R;

public final class StatusUpdater implements Runnable {
    public final OcrSettingsPanel owner;
    public final int latencyMs;
    public final boolean stableFlag;
    public final boolean primaryChecked;
    public final boolean secondaryChecked;
    public final int appCount;

    public StatusUpdater(OcrSettingsPanel owner, int latencyMs, boolean stableFlag, boolean primaryChecked, boolean secondaryChecked, int appCount) {
        this.owner = owner;
        this.latencyMs = latencyMs;
        this.stableFlag = stableFlag;
        this.primaryChecked = primaryChecked;
        this.secondaryChecked = secondaryChecked;
        this.appCount = appCount;
    }

    @Override
    public final void run() {
        OcrSettingsPanel owner = this.owner;
        if (owner.states) {
            // Suppress change callbacks while the controls are filled in.
            owner.suppressSeekCallback = true;
            ProgressBar progressBar = owner.autoStableSeekBar;
            int max = progressBar.getMax();
            int ms = latencyMs;
            // Maps latency to progress as (ms - 150) / 10, clamped to 0..max. For example, 650
            // gives 50 and 155 gives 0 by integer division; 150 or less also gives 0.
            progressBar.setProgress(Math.max(0, Math.min(max, (ms - 150) / 10)));
            owner.autoStableLabel.setText(owner.ui.context.getString(R.string.settings_auto_stable_ms, Integer.valueOf(ms)));
            // Index 1 when stableFlag is set, otherwise 0.
            owner.speedModeSelector.selectIndex(stableFlag ? 1 : 0, false, false);
            owner.ignoreBarsSwitch.setChecked(primaryChecked);
            owner.smartVisibilitySwitch.setChecked(secondaryChecked);
            TextView countLabel = owner.switchLabel;
            // switchLabel may be null, in which case the count is not shown.
            if (countLabel != null) {
                countLabel.setText(appCount + " \u4e2a\u5e94\u7528");
            }
            owner.suppressSeekCallback = false;
        }
    }
}
