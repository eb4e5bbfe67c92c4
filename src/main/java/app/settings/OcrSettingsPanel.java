/*
 * Builds the recognition settings page: a card with the auto-stable delay slider, the OCR speed
 * selector, a benchmark button and its status chip; a row of switches; and a usage-access card
 * with a grant button. Controls do not write settings themselves; they hand small listener or
 * action objects (SwitchListener, SelectionListener, OcrPanelAction, DispatchRunnable,
 * SettingsActionConsumer) a kind code and this panel. Settings writes go through updateAppSettings
 * onto the io executor. Each time the page is entered, the usage-access state is checked again,
 * and a hint action is posted when smart hints are enabled.
 */
package app.settings;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.compat.AppOpsCompat;
import app.history.MainActivityTask;
import app.norlalia.OnnxRuntimeHelper;
import app.ui.SegmentedControl;
import app.ui.StatusChip;
import app.ui.LayoutHelper;
import app.ui.ViewHost;
import app.ui2.DispatchRunnable;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.data.AppSettings;

import app.concurrent.AppExecutors;
import support.SelectionListener;
import support.SwitchListener;

import app.host.HostActivity;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Its root column holds a header and a scroll view, and getHostView returns that root.
 */
public final class OcrSettingsPanel implements ViewHost {

    public final HostActivity hostActivity;
    public final boolean smartHintsEnabled;
    public final LinearLayout root;
    public final ScrollView scrollView;
    public final LayoutHelper ui;
    public final TextView countButton;
    public final Switch ignoreBarsSwitch;
    public final SeekBar autoStableSeekBar;
    public final TextView autoStableLabel;
    public final SegmentedControl speedModeSelector;
    public final StatusChip statusView;
    public final StatusChip usageStatusChip;
    public final Switch smartVisibilitySwitch;
    public final LinearLayout smartVisibilityTitle;
    public final TextView grantButton;
    public final TextView switchLabel;

    /**
     * While true, a slider change only updates the label text and queues no settings write.
     */
    public boolean suppressSeekCallback;
    public boolean hasPendingModels;
    public boolean hasPendingSave;
    /**
     * Starts true and is cleared by onReset; nothing else in this panel reads or sets it.
     */
    public boolean states;

    public OcrSettingsPanel(HostActivity activity, boolean smartHintsEnabled) {
        suppressSeekCallback = false;
        hasPendingModels = false;
        hasPendingSave = false;
        states = true;
        hostActivity = activity;
        this.smartHintsEnabled = smartHintsEnabled;
        MainActivity context = (MainActivity) activity;
        ui = new LayoutHelper(Objects.requireNonNull(context));
        root = ui.createRoot();
        root.addView(ui.createHeader(R.string.settings_group_recognition, new MainActivityTask(activity, 9)));
        LinearLayout content = ui.createColumn();
        ui.applyPadding(content, R.dimen.space_md, R.dimen.space_md);
        content.addView(ui.createSectionTitle(R.string.settings_group_recognition));
        LinearLayout autoCard = ui.createCard();
        // The starting text uses 250 ms because the slider starts at progress 10, and 10 * 10 +
        // 150 = 250.
        autoStableLabel = ui.createLabel(context.getString(R.string.settings_auto_stable_ms, Integer.valueOf(250)));
        LayoutHelper.applyBodyStyle(autoStableLabel);
        autoStableLabel.setTypeface(LayoutHelper.regularTypeface);
        autoCard.addView(autoStableLabel);
        autoCard.addView(ui.createCaption(R.string.settings_auto_stable_desc));
        autoStableSeekBar = new SeekBar(context);
        // A maximum of 35 makes the top of the range 35 * 10 + 150 = 500 ms.
        autoStableSeekBar.setMax(35);
        autoStableSeekBar.setProgress(10);
        autoStableSeekBar.setProgressTintList(ColorStateList.valueOf(ui.color(R.color.primary)));
        autoStableSeekBar.setThumbTintList(ColorStateList.valueOf(ui.color(R.color.primary)));
        autoStableSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // progress 0..35 maps to 150..500 ms in steps of 10
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives 150 ms, progress 12 gives 270 ms and progress 35 gives 500 ms.
                int ms = progress * 10 + 150;
                autoStableLabel.setText(ui.context.getString(R.string.settings_auto_stable_ms, Integer.valueOf(ms)));
                if (!suppressSeekCallback) {
                    // onProgressChanged fires on every step of a drag, so each step queues a
                    // separate write to the io executor.
                    updateAppSettings(new AutoStableTask(ms, 0));
                }
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ui.addBlock(autoCard, autoStableSeekBar);
        TextView localDesc = ui.createCaption(R.string.settings_ocr_speed_mode);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(-1, -2);
        descParams.bottomMargin = ui.dimenPx(R.dimen.space_xs);
        autoCard.addView(localDesc, descParams);
        speedModeSelector = new SegmentedControl(context);
        speedModeSelector.setItems(new int[]{R.string.settings_ocr_accurate, R.string.settings_ocr_fast});
        speedModeSelector.setOnSelectionChangedListener(new SelectionListener(2, this));
        ui.addBlock(autoCard, speedModeSelector);
        countButton = ui.createSecondaryButton("\u8fd0\u884c\u8bbe\u5907\u57fa\u51c6\u6d4b\u8bd5", R.drawable.ic_magic_spark, new OcrPanelAction(this, 0));
        ui.addBlock(autoCard, countButton);
        statusView = new StatusChip(context);
        // 8 is View.GONE, so the chip takes no space in the card while it is hidden.
        statusView.setVisibility(8);
        autoCard.addView(statusView, new LinearLayout.LayoutParams(-1, -2));
        ui.addBlock(content, autoCard);
        LinearLayout bubbleCard = ui.createGroup();
        // The row starts switched on. SwitchListener kind 4 receives the toggles.
        ignoreBarsSwitch = ui.createSwitchRow(bubbleCard, R.drawable.ic_auto, R.string.settings_ignore_bars, context.getString(R.string.settings_ignore_bars_desc), true, new SwitchListener(4, this));
        ui.addBlock(content, bubbleCard);
        smartVisibilityTitle = ui.createSectionTitle(R.string.settings_group_smart_visibility);
        content.addView(smartVisibilityTitle);
        LinearLayout smartCard = ui.createCard();
        ViewGroup usageRow = ui.createRow();
        usageStatusChip = new StatusChip(context);
        usageStatusChip.updateStatus(StatusChip.ChipStatus.WARNING, "\u4f7f\u7528\u60c5\u51b5\u6743\u9650\u672a\u5f00\u542f");
        usageRow.addView(usageStatusChip, new LinearLayout.LayoutParams(0, -2, 1.0f));
        grantButton = ui.createSecondaryButton("\u524d\u5f80\u6388\u6743", 0, new DispatchRunnable(15, this, activity));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
        buttonParams.leftMargin = ui.dimenPx(R.dimen.space_sm);
        usageRow.addView(grantButton, buttonParams);
        ui.addBlock(smartCard, usageRow);
        smartCard.addView(ui.createCaption(R.string.settings_usage_access_hint));
        ui.addBlock(content, smartCard);
        LinearLayout smartRow = ui.createGroup();
        // The row starts switched off. SettingsActionConsumer kind 2 receives the toggles with the
        // activity.
        smartVisibilitySwitch = ui.createSwitchRow(smartRow, R.drawable.ic_sparkle, R.string.settings_group_smart_visibility, context.getString(R.string.settings_smart_whitelist_desc), false, new SettingsActionConsumer(this, activity, 2));
        smartRow.addView(ui.createDivider());
        ViewGroup whitelistRow = ui.createActionRow(R.drawable.ic_book, R.string.settings_smart_whitelist, context.getString(R.string.settings_smart_whitelist_desc), "0 \u4e2a\u5e94\u7528", new OcrPanelAction(this, 1));
        // the value label sits second to last in the action row
        View countText = whitelistRow.getChildCount() >= 2 ? whitelistRow.getChildAt(whitelistRow.getChildCount() - 2) : null;
        // Stays null when the row has fewer than two children or that child is not a TextView, so
        // any code that updates the app count must check for null.
        switchLabel = whitelistRow.getChildCount() >= 2 && countText instanceof TextView ? (TextView) countText : null;
        smartRow.addView(whitelistRow);
        ui.addBlock(content, smartRow);
        content.addView(ui.createSpacer(R.dimen.space_lg));
        scrollView = ui.wrapScroll(content);
        // A height of 0 with weight 1 makes the scroll view fill whatever height the header
        // leaves.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
    }

    @Override
    public final View getHostView() {
        return root;
    }

    @Override
    public final void onEnter() {
        // The check runs again on every entry, so a grant made in system settings while the page
        // was away shows when the user returns.
        refreshPermissionState();
        if (smartHintsEnabled) {
            scrollView.post(new OcrPanelAction(this, 2));
        }
    }

    @Override
    public final void onReset() {
        states = false;
    }

    /**
     * The update is dropped without notice when App.instance is null. Otherwise SettingsDispatch
     * kind 0 applies the consumer to the settings on the io executor.
     */
    public final void updateAppSettings(Consumer<AppSettings> action) {
        App app = App.instance;
        if (app != null) {
            AppExecutors.io.execute(new SettingsDispatch(app, action, 0));
        }
    }

    /**
     * The chip and the grant button change at once on the calling thread. The rest of the state
     * waits on app.initFuture, and WhenCompleteHandler receives the granted flag taken here.
     */
    public final void refreshPermissionState() {
        boolean granted = hasUsageStatsPermission(ui.context);
        StatusChip.ChipStatus chipStatus = granted ? StatusChip.ChipStatus.OK : StatusChip.ChipStatus.WARNING;
        String statusText = granted ? "\u4f7f\u7528\u60c5\u51b5\u8bbf\u95ee\u6743\u9650\u5df2\u5c31\u7eea" : "\u4f7f\u7528\u60c5\u51b5\u8bbf\u95ee\u6743\u9650\u672a\u6388\u4e88";
        usageStatusChip.updateStatus(chipStatus, statusText);
        // 8 is View.GONE and 0 is View.VISIBLE, so the grant button shows only while access is
        // missing.
        grantButton.setVisibility(granted ? 8 : 0);
        App app = App.instance;
        if (app != null) {
            app.initFuture.whenComplete(new WhenCompleteHandler(this, app, granted));
        }
    }

    /**
     * Only mode 0 (AppOpsManager.MODE_ALLOWED) counts as granted. A missing manager, any other
     * mode, including the default mode, and any Throwable all give false.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        int mode;
        boolean granted = false;
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService("appops");
            if (manager == null) {
                return false;
            }
            int myUid = Process.myUid();
            String packageName = context.getPackageName();
            // From API 29 the check goes through AppOpsCompat; older versions call checkOpNoThrow
            // with the op name string.
            if (Build.VERSION.SDK_INT >= 29) {
                mode = AppOpsCompat.checkUsageStatsOp(manager, myUid, packageName);
            } else {
                mode = manager.checkOpNoThrow("android:get_usage_stats", myUid, packageName);
            }
            if (mode == 0) {
                granted = true;
            }
            return granted;
        } catch (Throwable th) {
            return granted;
        }
    }

    /**
     * Holds a base URL, a model name and an enabled flag together as one unit.
     */
    public static final class ProviderDraft {
        public final String baseUrl;
        public final String model;
        public final boolean enabled;

        public ProviderDraft(String baseUrl, String model, boolean enabled) {
            this.baseUrl = baseUrl;
            this.model = model;
            this.enabled = enabled;
        }
    }

    /**
     * getEnvironment is called only for its side effect, and any failure is ignored. The timed
     * work is BenchmarkRunnable either way.
     */
    public static OnnxRuntimeHelper.ProbeResult runBenchmark() {
        try {
            OnnxRuntimeHelper.getEnvironment();
        } catch (Throwable th) {
        }
        Runnable task = new BenchmarkRunnable();
        // one warm-up run, then timed runs averaged in whole milliseconds
        int runs = Math.max(1, 3);
        int warmup = Math.max(0, 1);
        for (int i = 0; i < warmup; i++) {
            task.run();
        }
        long totalMs = 0;
        long maxMs = 0;
        long minMs = Long.MAX_VALUE;
        for (int i = 0; i < runs; i++) {
            long start = System.nanoTime();
            task.run();
            // Integer division truncates to whole milliseconds, so a run of 1.9 ms counts as 1 and
            // any run under 1 ms counts as 0.
            long elapsed = (System.nanoTime() - start) / 1000000L;
            totalMs += elapsed;
            if (elapsed < minMs) {
                minMs = elapsed;
            }
            if (elapsed > maxMs) {
                maxMs = elapsed;
            }
        }
        // For example, runs of 180, 210 and 240 ms average 210, while a total of 900 ms averages
        // 300.
        double avgMs = ((double) totalMs) / runs;
        // The second argument is true only when the average exceeds 250 ms. The 300 ms average
        // above sets it; the 210 ms average does not.
        return new OnnxRuntimeHelper.ProbeResult(avgMs, avgMs > 250.0);
    }
}
