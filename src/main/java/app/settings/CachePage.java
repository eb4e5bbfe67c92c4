/*
 * Builds the cache settings screen once, in the constructor: two toggles, three action rows with
 * count labels, and a container for recent entries, all inside a scrolling column. refresh, called
 * from onEnter, waits for the app's initFuture and hands the completion to a TaskCompletion of
 * kind 2. onReset marks the page inactive, so later updates such as CacheListUpdater leave its
 * views alone.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.history.MainActivityTask;
import app.history.TaskCompletion;
import app.host.HostActivity;
import app.ui.LayoutHelper;
import app.ui.ViewHost;
import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;

import java.util.Objects;

public final class CachePage implements ViewHost {

    public final HostActivity host;
    public final LayoutHelper ui;
    public final LinearLayout root;
    public final Switch persistentSwitch;
    public final Switch historySwitch;
    public final TextView browseCountView;
    public final TextView clearCountView;
    public final TextView clearAllCountView;
    public final LinearLayout recentContainer;

    /**
     * Starts true and is cleared only by onReset. CacheListUpdater checks it before touching any
     * views.
     */
    public boolean active = true;
    /**
     * Raised by CacheListUpdater while it sets the switches from a snapshot.
     */
    public boolean updating;

    public CachePage(HostActivity host) {
        this.host = host;
        // A null host fails here with NullPointerException, and a host that is not a MainActivity
        // makes the cast throw.
        MainActivity a = (MainActivity) Objects.requireNonNull(host);
        ui = new LayoutHelper(a);

        root = ui.createRoot();

        root.addView(ui.createHeader(R.string.settings_group_cache, new MainActivityTask(host, 6)));

        LinearLayout content = ui.createColumn();
        ui.applyPadding(content, R.dimen.space_md, R.dimen.space_sm);

        LinearLayout toggles = ui.createGroup();
        // Both switches start checked and show true until something such as CacheListUpdater sets
        // them.
        persistentSwitch = ui.createSwitchRow(toggles, R.drawable.ic_refresh,
                R.string.cache_persistent_title,
                a.getString(R.string.cache_persistent_desc),
                true, new ToggleConsumer(this, 0));
        toggles.addView(ui.createDivider());
        historySwitch = ui.createSwitchRow(toggles, R.drawable.ic_nav_history,
                R.string.cache_save_history_title,
                a.getString(R.string.cache_save_history_desc),
                true, new ToggleConsumer(this, 1));
        ui.addBlock(content, toggles);

        content.addView(ui.createSectionTitle(R.string.history_title));

        ViewGroup actions = ui.createGroup();
        LinearLayout browse = ui.createActionRow(R.drawable.ic_book,
                R.string.cache_browse_history,
                a.getString(R.string.cache_browse_history_desc),
                "0 页", new MainActivityTask(host, 7));
        // The count labels start with placeholder text. Keeping references to them lets later
        // updates rewrite the labels without searching the rows again.
        browseCountView = findCountView(browse);
        actions.addView(browse);

        actions.addView(ui.createDivider());
        LinearLayout clearCache = ui.createActionRow(R.drawable.ic_delete,
                R.string.settings_clear_cache,
                "清除内存与本地感知哈希译文缓存", "0 条", new ClearAction(this, 1));
        clearCountView = findCountView(clearCache);
        actions.addView(clearCache);

        actions.addView(ui.createDivider());
        LinearLayout clearHistory = ui.createActionRow(R.drawable.ic_delete,
                R.string.history_clear_all,
                "删除全部本机翻译记录与页面缩略图", "0 页", new ClearAction(this, 2));
        clearAllCountView = findCountView(clearHistory);
        actions.addView(clearHistory);
        ui.addBlock(content, actions);

        content.addView(ui.createSectionTitle(R.string.cache_recent_title));

        recentContainer = ui.createGroup();
        ui.addBlock(content, recentContainer);

        content.addView(ui.createSpacer(R.dimen.space_lg));

        // Zero height with weight 1 makes the scroll area fill whatever space the header leaves.
        root.addView(ui.wrapScroll(content),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    // The count label is the second-to-last child of an action row.
    public static TextView findCountView(LinearLayout row) {
        // Returns null when the row has fewer than two children or that child is not a TextView,
        // so callers must check for null.
        if (row.getChildCount() >= 2 && row.getChildAt(row.getChildCount() - 2) instanceof TextView countView) {
            return countView;
        }
        return null;
    }

    @Override
    public View getHostView() {
        return root;
    }

    @Override
    public void onEnter() {
        refresh();
    }

    @Override
    public void onReset() {
        active = false;
    }

    public void refresh() {
        App app = App.instance;
        // Without an App instance there is nothing to wait on, so refresh does nothing.
        if (app == null) {
            return;
        }
        app.initFuture.whenComplete(new TaskCompletion(this, app, 2));
    }

}
