/*
 * The "about" page of the settings tab: app name and installed version, and a row that checks for
 * an update by hand. The row runs DispatchRunnable 13, which calls AppUpdatePrompt.checkManually
 * with this page's LayoutHelper (the field ui); the release it finds comes back through
 * SwitchListener 1 and DispatchRunnable 14 to handleRelease and shows on the row.
 */
package app.settings;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.update.AppUpdatePrompt;
import com.velvevex.update.UpdateClient;

import app.history.MainActivityTask;
import app.host.HostActivity;
import app.ui.LayoutHelper;
import app.ui.ViewHost;
import app.ui2.DispatchRunnable;

import java.util.Objects;

public final class UpdatePresenter implements ViewHost {
    /** The page's view builder, handed to AppUpdatePrompt.checkManually for its dialogs. */
    public final LayoutHelper ui;
    public final LinearLayout root;
    /** Installed version name without the leading "v". */
    public final String installedVersion;
    /** Value label of the update row; null if the row layout has no label in that place. */
    public final TextView updateStatus;
    /** Cleared by onReset; a release that arrives later changes no view. */
    public boolean active = true;

    public UpdatePresenter(HostActivity host) {
        MainActivity context = (MainActivity) Objects.requireNonNull(host);
        ui = new LayoutHelper(context);
        root = ui.createRoot();
        root.addView(ui.createHeader(R.string.settings_group_about, new MainActivityTask(host, 12)));

        LinearLayout content = ui.createColumn();
        ui.applyPadding(content, R.dimen.space_md, R.dimen.space_sm);
        installedVersion = versionName(context);

        LinearLayout card = ui.createCard();
        card.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_app);
        int iconSize = ui.dimenPx(R.dimen.space_72);
        card.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        card.addView(ui.createTitle(context.getText(R.string.app_display_name)));
        card.addView(ui.createCaption("v" + installedVersion));
        ui.addBlock(content, card);

        LinearLayout group = ui.createGroup();
        LinearLayout updateRow = ui.createActionRow(R.drawable.ic_refresh, R.string.settings_check_update, null,
                "v" + installedVersion, new DispatchRunnable(13, this, host));
        updateStatus = SettingsPage.findValueView(updateRow);
        group.addView(updateRow);
        ui.addBlock(content, group);
        content.addView(ui.createSpacer(R.dimen.space_lg));

        // Zero height with weight 1 lets the scroll area fill the space below the header.
        root.addView(ui.wrapScroll(content), new LinearLayout.LayoutParams(-1, 0, 1f));
    }

    /** The package's version name; "1.0.1", the manifest's, if the package manager has none. */
    public static String versionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (name != null && !name.trim().isEmpty()) {
                return name.trim();
            }
        } catch (Exception ignored) {
        }
        return "1.0.1";
    }

    @Override
    public View getHostView() {
        return root;
    }

    @Override
    public void onEnter() {
        // A release found earlier (launch check or the settings tab) shows at once.
        handleRelease(AppUpdatePrompt.cachedRelease());
    }

    @Override
    public void onReset() {
        active = false;
    }

    /**
     * Shows a newer release as "v…" in the primary colour on the update row; null (already the
     * latest) puts the installed version back.
     */
    public void handleRelease(UpdateClient.Release release) {
        if (!active || updateStatus == null) {
            return;
        }
        if (release != null && release.version != null && !release.version.trim().isEmpty()) {
            String v = release.version.trim();
            String label = v.startsWith("v") || v.startsWith("V") ? v : "v" + v;
            updateStatus.setText(ui.context.getString(R.string.settings_update_badge, label));
            updateStatus.setTextColor(ui.color(R.color.primary));
            return;
        }
        updateStatus.setText("v" + installedVersion);
        updateStatus.setTextColor(ui.color(R.color.text_secondary));
    }
}
