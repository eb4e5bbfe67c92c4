/*
 * Builds the top-level settings screen as a view tree in its constructor and routes each section
 * to a detail screen. Row clicks go through SettingsRowClick with ids 0 to 7, and the usage
 * statistics switch goes through ActionConsumer. The status TextViews kept in fields are the value
 * labels found in those rows. onEnter waits for App initialization before TaskCompletion runs,
 * onReset clears active, and applyUpdateRelease stops touching the update label once active is
 * false.
 */
package app.settings;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.telemetry.UsageStatsClient;
import com.velvevex.update.AppUpdatePrompt;
import com.velvevex.update.UpdateClient;

import app.concurrent.AppExecutors;
import support.SelectionListener;
import app.history.TaskCompletion;
import app.host.HostActivity;
import app.ui.LayoutHelper;
import app.ui.SegmentedControl;
import app.ui.ViewHost;
import app.ui2.DispatchRunnable;

import java.util.Locale;

public final class SettingsPage implements ViewHost {
    /**
     * Theme keys listed in the same order as the selector's segments: system, light, dark.
     */
    public static final String[] THEME_MODES = new String[] {"system", "light", "dark"};
    public final HostActivity host;
    public final LayoutHelper builder;
    public final LinearLayout root;
    public final SegmentedControl themeSelector;
    /**
     * Value labels of the rows below; each can be null when findValueView finds no TextView, so
     * writes should go through setTextIfPresent.
     */
    public final TextView keyStatus;
    public final TextView displayStatus;
    public final TextView ballStatus;
    public final TextView recognitionStatus;
    public final TextView modelStatus;
    public final TextView cacheStatus;
    public final TextView updateStatus;
    public final Switch usageStatsSwitch;
    public final TextView aboutStatus;
    /**
     * Cleared by onReset; applyUpdateRelease returns early once it is false.
     */
    public boolean active = true;
    public boolean suppressSwitchListener;

    public SettingsPage(HostActivity host) {
        this.host = host;
        // The host must be a MainActivity, which also serves as the Context for every view built
        // here.
        Context context = (MainActivity) host;
        this.builder = new LayoutHelper(context);
        this.root = builder.createRoot();
        root.addView(builder.createHeader(R.string.settings_title, null));

        LinearLayout content = builder.createColumn();
        builder.applyPadding(content, R.dimen.space_md, R.dimen.space_sm);
        content.addView(builder.createSectionTitle(R.string.settings_theme));
        ViewGroup themeGroup = builder.createGroup();
        this.themeSelector = new SegmentedControl(context);
        themeSelector.setItems(new int[] {
                R.string.settings_theme_system,
                R.string.settings_theme_light,
                R.string.settings_theme_dark
        });
        themeSelector.setOnSelectionChangedListener(new SelectionListener(3, this));
        themeGroup.addView(themeSelector, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        builder.addBlock(content, themeGroup);

        content.addView(builder.createSectionTitle(R.string.settings_group_service));
        LinearLayout serviceGroup = builder.createGroup();
        // SettingsRowClick receives ids 0 to 3 for the service rows, 4 and 5 for the models and
        // cache rows, 6 for the update row and 7 for the about row.
        LinearLayout connectionRow = builder.createActionRow(R.drawable.ic_key, R.string.settings_group_service, null, context.getString(R.string.not_set), new SettingsRowClick(this, 0));
        this.keyStatus = findValueView(connectionRow);
        serviceGroup.addView(connectionRow);
        serviceGroup.addView(builder.createDivider());
        LinearLayout displayRow = builder.createActionRow(R.drawable.ic_palette, R.string.settings_group_display, null, "—", new SettingsRowClick(this, 1));
        this.displayStatus = findValueView(displayRow);
        serviceGroup.addView(displayRow);
        serviceGroup.addView(builder.createDivider());
        LinearLayout bubbleRow = builder.createActionRow(R.drawable.ic_butterfly, R.string.settings_group_ball, null, "—", new SettingsRowClick(this, 2));
        this.ballStatus = findValueView(bubbleRow);
        serviceGroup.addView(bubbleRow);
        serviceGroup.addView(builder.createDivider());
        LinearLayout recognitionRow = builder.createActionRow(R.drawable.ic_auto, R.string.settings_group_recognition, null, "—", new SettingsRowClick(this, 3));
        this.recognitionStatus = findValueView(recognitionRow);
        serviceGroup.addView(recognitionRow);
        builder.addBlock(content, serviceGroup);

        content.addView(builder.createSectionTitle(R.string.settings_group_models));
        LinearLayout modelGroup = builder.createGroup();
        LinearLayout modelRow = builder.createActionRow(R.drawable.ic_download, R.string.settings_group_models, null, "—", new SettingsRowClick(this, 4));
        this.modelStatus = findValueView(modelRow);
        modelGroup.addView(modelRow);
        modelGroup.addView(builder.createDivider());
        LinearLayout cacheRow = builder.createActionRow(R.drawable.ic_nav_history, R.string.settings_group_cache, null, "—", new SettingsRowClick(this, 5));
        this.cacheStatus = findValueView(cacheRow);
        modelGroup.addView(cacheRow);
        builder.addBlock(content, modelGroup);

        LinearLayout aboutGroup = builder.createGroup();
        LinearLayout updateRow = builder.createActionRow(R.drawable.ic_refresh, R.string.settings_check_update, null,
                "v1.0.1", new SettingsRowClick(this, 6));
        this.updateStatus = findValueView(updateRow);
        aboutGroup.addView(updateRow);
        aboutGroup.addView(builder.createDivider());
        String usageStatsDesc = context.getString(R.string.settings_usage_stats_desc);
        // The switch starts from the current usage statistics state; changes are passed to
        // ActionConsumer with id 0.
        boolean usageStatsOn = UsageStatsClient.enabled();
        this.usageStatsSwitch = builder.createSwitchRow(aboutGroup, R.drawable.ic_sparkle,
                R.string.settings_usage_stats, usageStatsDesc, usageStatsOn,
                new ActionConsumer(this, 0));
        aboutGroup.addView(builder.createDivider());
        LinearLayout aboutRow = builder.createActionRow(R.drawable.ic_info, R.string.settings_group_about, null,
                "v1.0.1", new SettingsRowClick(this, 7));
        this.aboutStatus = findValueView(aboutRow);
        aboutGroup.addView(aboutRow);
        builder.addBlock(content, aboutGroup);
        // Shows any cached release right away; active is still true here, so the label is set
        // unless updateStatus is null.
        applyUpdateRelease(AppUpdatePrompt.cachedRelease());
        View scrollView = builder.wrapScroll(content);
        // Zero height with weight 1 lets the scroll area take all the space left under the header.
        root.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @Override
    public View getHostView() {
        return root;
    }

    @Override
    public void onEnter() {
        App app = App.instance;
        if (app == null) return;
        // Work for this screen waits on App initialization; if App.instance is null, nothing is
        // scheduled.
        app.initFuture.whenComplete(new TaskCompletion(this, app, 5));
    }

    @Override
    public void onReset() {
        active = false;
    }

    /** Formats a byte count as KB below one megabyte, otherwise as MB. */
    public static String formatSize(long bytes) {
        // Zero and negative counts give "0 MB". For example, 512000 bytes gives "500 KB", 1048576
        // gives "1.0 MB" and 1572864 gives "1.5 MB"; Locale.ROOT keeps the dot as the decimal
        // separator.
        if (bytes <= 0L) return "0 MB";
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    public static void setTextIfPresent(TextView view, CharSequence value) {
        if (view != null) view.setText(value);
    }

    /** Locate the value TextView inside a navRow */
    public static TextView findValueView(LinearLayout row) {
        // Takes the second-to-last child as the value label; a row with fewer than two children,
        // or with no TextView in that slot, gives null.
        int n = row.getChildCount();
        if (n >= 2) {
            View child = row.getChildAt(n - 2);
            if (child instanceof TextView) return (TextView) child;
        }
        return null;
    }

    public void applyUpdateRelease(UpdateClient.Release hit) {
        if (!this.active || this.updateStatus == null) return;
        // The thread is judged by comparing the main looper's thread with the current one; any
        // failure there counts as off the main thread.
        boolean onMainThread;
        try {
            Looper mainLooper = Looper.getMainLooper();
            onMainThread = mainLooper != null && mainLooper.getThread() == Thread.currentThread();
        } catch (Throwable e) {
            onMainThread = false;
        }
        if (!onMainThread) {
            // Off the main thread, the same release is handed to the main thread through
            // DispatchRunnable, and this call returns without touching the view.
            AppExecutors.runOnMain(new DispatchRunnable(19, this, hit));
            return;
        }
        if (hit != null && hit.version != null && !hit.version.trim().isEmpty()) {
            String v = hit.version.trim();
            // Surrounding spaces are trimmed first, then "1.2" becomes "v1.2", while "v1.2" or
            // "V1.2" stays as it is.
            String versionLabel = v.startsWith("v") || v.startsWith("V") ? v : "v" + v;
            // A release with a version shows the update badge in the primary color.
            this.updateStatus.setText(this.builder.context.getString(R.string.settings_update_badge, versionLabel));
            this.updateStatus.setTextColor(this.builder.color(R.color.primary));
            return;
        }
        // No release, or a null or blank version, restores the fixed version label in the
        // secondary color.
        this.updateStatus.setText("v1.0.1");
        this.updateStatus.setTextColor(this.builder.color(R.color.text_secondary));
    }

    public void openSection(String section) {
        // Names are trimmed and lower-cased, so " Provider " opens the provider screen; null,
        // empty or unknown names push nothing.
        String key = section == null ? "" : section.trim().toLowerCase(Locale.ROOT);
        MainActivity host = (MainActivity) this.host;
        switch (key) {
            case "provider":
                host.pushScreen(new ProviderSettingsController(host));
                break;
            case "models":
                host.pushScreen(new ModelSettingsPanel(host));
                break;
            // OcrSettingsPanel and BubbleSettingsPage each serve two names, told apart by the
            // boolean passed in.
            case "ocr":
                host.pushScreen(new OcrSettingsPanel(host, false));
                break;
            case "apps":
                host.pushScreen(new OcrSettingsPanel(host, true));
                break;
            case "style":
                host.pushScreen(new BubbleSettingsPage(host, false));
                break;
            case "ball":
                host.pushScreen(new BubbleSettingsPage(host, true));
                break;
            // Both names open the same CachePage.
            case "cache":
            case "privacy":
                host.pushScreen(new CachePage(host));
                break;
            case "about":
                host.pushScreen(new UpdatePresenter(host));
                break;
            default:
                break;
        }
    }
}
