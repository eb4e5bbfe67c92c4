/*
 * Runs one of many small deferred actions, selected by the integer kind, and casts target and
 * payload to the types that kind expects. Some branches do background reads (database rows,
 * settings, model storage) and post the results to the main thread through AppExecutors.runOnMain.
 * Other branches apply results to views, and most of those first check a disposed, released,
 * destroyed or active flag so that late results are dropped. Kinds 0 and 3 wrap a command so that
 * the owner's scheduleNext runs even when the command throws. A kind that does not match its
 * target and payload types fails only when run() executes.
 */
package app.ui2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.room.InvalidationTracker;
import androidx.room.MultiInstanceInvalidationClient;
import androidx.room.TransactionExecutor;

import app.host.HostActivity;
import app.overlay.DismissTargetView;
import app.overlay.ScrimOverlay;
import app.history.ConfirmListener;
import app.history.HistoryDetailPanel;
import app.history.HistoryListDiffCallback;
import app.history.HistoryEmptyTask;
import app.history.HistoryPage;
import app.settings.OcrPanelAction;
import app.settings.ProviderSettingsController;
import app.settings.BubbleSettingsPage;
import app.settings.OcrSettingsPanel;
import app.settings.SettingsPage;
import app.settings.SettingsRefresher;
import app.settings.UiStateUpdateTask;
import app.settings.UpdatePresenter;
import app.ui.ActivityResults;
import app.ui.DialogActionListener;
import app.ui.DialogHelper;
import app.ui.DialogRunnable;
import app.ui.LayoutHelper;
import app.ui.MotionUtils;
import app.ui.SelectionUpdater;
import app.translate.ChatTranslationClient.ConnectionTestResult;
import app.ui.StatusChip.ChipStatus;
import androidx.dynamicanimation.animation.DynamicAnimation;
import font.TypefaceLoader;
import app.concurrent.AppExecutors;
import support.SwitchListener;
import util.AreaComparator;
import onboarding.OnboardingPage;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.core.BubbleStyleMode;
import com.velvevex.core.PipelineError;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TranslateStyle;
import com.velvevex.core.TranslatedBubble;
import com.velvevex.data.AppSettings;
import com.velvevex.data.HistoryBubbleEntity;
import com.velvevex.data.HistoryPageEntity;
import com.velvevex.data.HistoryPageWithBubbles;
import com.velvevex.data.MangaDao;
import com.velvevex.data.SecureStore;
import com.velvevex.model.ModelManager;
import com.velvevex.service.TranslateService;
import com.velvevex.telemetry.UsageStatsClient;
import com.velvevex.update.AppUpdatePrompt;
import com.velvevex.update.UpdateClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * 对象内部的异步分发回调。
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Chooses the branch in run(). Values 0 to 26 each fix the runtime types of target and
     * payload, and every other value falls to the default branch.
     */
    public final int kind;

    /**
     * Object the action works on. It is cast according to kind, so a mismatched type throws
     * ClassCastException inside run().
     */
    public final Object target;

    /**
     * Argument for the action, also cast according to kind. Some branches accept null here: the
     * callbacks of kinds 6 and 25, and the entries list of kind 10.
     */
    public final Object payload;

    /**
     * General constructor. Nothing checks that kind agrees with the types of target and payload
     * until run() casts them.
     */
    public DispatchRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            // The finally block calls outer.scheduleNext() even when the command throws, so the
            // queue behind it keeps moving. The exception still propagates to the caller of run().
            case 0: {
                Callbacks outer = (Callbacks) target;
                Runnable command = (Runnable) payload;
                try {
                    command.run();
                } finally {
                    outer.scheduleNext();
                }
                break;
            }
            // Hands the loaded typeface to its callback on whichever thread runs this object.
            case 1:
                ((TypefaceLoader.TypefaceCallback) target).onTypefaceLoaded((Typeface) payload);
                break;
            // Passes table invalidations received by a multi-instance client on to the tracker's
            // observers.
            case 2: {
                MultiInstanceInvalidationClient client = (MultiInstanceInvalidationClient) target;
                String[] tables = (String[]) payload;
                InvalidationTracker tracker = client.getInvalidationTracker();
                // The observers are notified with a copy of the table names, so later changes to
                // the caller's array cannot reach them.
                String[] tableCopy = Arrays.copyOf(tables, tables.length);
                Object lock = tracker.getObserverMap$room_runtime_release();
                // The loop holds the monitor of the object returned by
                // getObserverMap$room_runtime_release. Any other code that synchronizes on that
                // map waits until notification finishes.
                synchronized (lock) {

                    Iterator<Map.Entry<InvalidationTracker.Observer, InvalidationTracker.ObserverWrapper>> it = tracker.getObserverMap$room_runtime_release().iterator();
                    while (true) {
                        Iterator flowIterator = it;
                        if (!flowIterator.hasNext()) {
                            break;
                        }

                        Map.Entry<InvalidationTracker.Observer, InvalidationTracker.ObserverWrapper> entry =
                                (Map.Entry<InvalidationTracker.Observer, InvalidationTracker.ObserverWrapper>) flowIterator.next();
                        InvalidationTracker.Observer entryKey = entry.getKey();
                        InvalidationTracker.ObserverWrapper entryValue = entry.getValue();
                        // 跳过多实例客户端自己的观察者，只通知本地观察者
                        if (!entryKey.isRemote$room_runtime_release()) {
                            entryValue.notifyByTableNames$room_runtime_release(tableCopy);
                        }
                    }

                }
                break;
            }
            // Same run-then-scheduleNext pattern as kind 0, applied to a TransactionExecutor. The
            // two-argument constructor at the end of the class builds this kind.
            case 3: {
                Runnable command = (Runnable) payload;
                TransactionExecutor executor = (TransactionExecutor) target;
                try {
                    command.run();
                } finally {
                    executor.scheduleNext();
                }
                break;
            }
            // Detaches the payload view from the activity's content container.
            case 4:
                ((MainActivity) target).contentLayout.content.removeView((View) payload);
                break;
            case 5: {
                ScrimOverlay scrimOverlay = (ScrimOverlay) target;
                View view = (View) payload;
                // The restore animation runs only while the scrim is still shown. It fades the
                // view to full opacity over 140 ms and springs translation back to 0 and scale
                // back to 1.
                if (scrimOverlay.shown) {

                    view.animate().alpha(1f).setDuration(140).start();
                    scrimOverlay.addSpring(view, DynamicAnimation.TRANSLATION_X, 0f);
                    scrimOverlay.addSpring(view, DynamicAnimation.TRANSLATION_Y, 0f);
                    scrimOverlay.addSpring(view, DynamicAnimation.SCALE_X, 1f);
                    scrimOverlay.addSpring(view, DynamicAnimation.SCALE_Y, 1f);

                }
                break;
            }
            case 6: {
                DismissTargetView dismissView = (DismissTargetView) target;
                Runnable onHidden = (Runnable) payload;
                // INVISIBLE keeps the view's layout space, unlike GONE. The optional callback runs
                // only after the view is hidden.
                dismissView.setVisibility(View.INVISIBLE);
                if (onHidden != null) {
                    onHidden.run();
                }
                break;
            }
            case 7: {
                final HistoryDetailPanel p = (HistoryDetailPanel) target;
                final App app = (App) payload;
                // A disposed panel skips the database query entirely.
                if (p.disposed) return;
                final HistoryPageWithBubbles data =
                        app.database.mangaDao().getHistoryPageWithBubbles(p.label);
                // When the row is missing, or has no page, HistoryEmptyTask is posted instead of
                // the detail data.
                if (data == null || data.page == null) {
                    AppExecutors.runOnMain(new HistoryEmptyTask(p, 0));
                    return;
                }
                // safeBubbles() is copied into a new list before sorting, so the list held by data
                // keeps its order. The sorted list, the decoded thumbnail and the row then go to
                // the main thread together in ConfirmListener.
                final java.util.List<HistoryBubbleEntity> bubbles =
                        new ArrayList<>(data.safeBubbles());
                bubbles.sort(new AreaComparator(1));
                final Bitmap source = HistoryPage.decodeSampledBitmap(720,
                        data.page.thumbnailPath);
                AppExecutors.runOnMain(new ConfirmListener(p, data, bubbles, source, 1));
                break;
            }
            case 8: {
                final HistoryDetailPanel p = (HistoryDetailPanel) target;
                final HistoryBubbleEntity bubble = (HistoryBubbleEntity) payload;
                // The id leaves pendingIds even when the panel is disposed, so the pending set
                // stays accurate. Only the adapter refresh and the network error message are
                // skipped.
                p.pendingIds.remove(bubble.id);
                if (p.disposed) return;
                p.bubbleAdapter.notifyDataSetChanged();
                ((MainActivity) p.host).showMessage(p.builder.context.getString(R.string.error_network));
                break;
            }
            case 9: {
                final HistoryPage hp = (HistoryPage) target;
                final HistoryPageEntity pg = (HistoryPageEntity) payload;
                App app2 = App.instance;
                // The branch returns quietly when App or its database is not yet available.
                // Otherwise it hands the page, the app and the history page to an I/O task.
                if (app2 == null || app2.database == null) return;
                AppExecutors.io.execute(new app.task.ThreeArgRunnable(hp, app2, pg, 4));
                break;
            }
            case 10: {
                final HistoryPage hp = (HistoryPage) target;
                java.util.List entries = (java.util.List) payload;
                // A released page ignores results that arrive late.
                if (hp.released) return;
                hp.loaded = true;
                hp.gridContent.setVisibility(LinearLayout.GONE);
                HistoryPage.HistoryAdapter ha = hp.adapter;
                // DiffUtil compares a snapshot of the current items with the new list. Only then
                // are the adapter items replaced and the diff dispatched, so that the
                // notifications match the data the adapter now holds. A null entries list counts
                // as empty.
                java.util.ArrayList oldItems =
                        new ArrayList<>(ha.items);
                java.util.List newItems =
                        entries != null ? new ArrayList<>(entries) : Collections.emptyList();
                androidx.recyclerview.widget.DiffUtil.DiffResult diffResult =
                        androidx.recyclerview.widget.DiffUtil.calculateDiff(
                                new HistoryListDiffCallback(oldItems, newItems));
                ha.items.clear();
                ha.items.addAll(newItems);
                diffResult.dispatchUpdatesTo(ha);
                // An empty list shows emptyView and hides both the list and the clear button. A
                // non-empty list does the reverse.
                if (newItems.isEmpty()) {
                    hp.emptyView.setVisibility(View.VISIBLE);
                    hp.recyclerView.setVisibility(View.GONE);
                    hp.clearButton.setVisibility(android.widget.Button.GONE);
                } else {
                    hp.emptyView.setVisibility(LinearLayout.GONE);
                    hp.clearButton.setVisibility(android.widget.Button.VISIBLE);
                    hp.recyclerView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 11: {

                OnboardingPage op = (OnboardingPage) target;
                ConnectionTestResult result = (ConnectionTestResult) payload;
                // A destroyed onboarding page drops the result. Otherwise the test button is
                // re-enabled and relabelled. Success shows the elapsed milliseconds plus a haptic
                // click, and failure shows the text from describeError.
                if (op.destroyed) return;
                op.testing = false;
                op.testButton.setEnabled(true);
                op.testButton.setText(R.string.onboarding_4_test);
                if (result.success) {
                    op.testResult.updateStatus(ChipStatus.OK, (op.ui.context).getString(R.string.onboarding_4_test_ok, result.elapsedMillis));
                    MotionUtils.hapticClick(op.testButton);
                } else {
                    op.testResult.updateStatus(ChipStatus.ERROR, op.describeError(result.error));
                    op.testResult.applyStyle();
                }
                break;
            }
            case 12: {
                OnboardingPage op = (OnboardingPage) target;
                View bar = (View) payload;
                int width = bar.getWidth();
                // A width of 0 means the bar has not been laid out yet, so nothing changes.
                if (width > 0) {

                    // The fill covers (currentPage + 1) of 5 steps of the bar. For example, page 1
                    // on a 500 px bar gives round(2 / 5 × 500) = 200 px, which is then kept at no
                    // less than space_md.
                    int targetW = Math.round((op.currentPage + 1.0F) / 5.0F * width);
                    ViewGroup.LayoutParams lp = op.progressFill.getLayoutParams();
                    lp.width = Math.max((op.ui).dimenPx(R.dimen.space_md), targetW);
                    op.progressFill.setLayoutParams(lp);
                }

                break;
            }
            case 13: {
                UpdatePresenter up = (UpdatePresenter) target;
                HostActivity mainActivity = (HostActivity) payload;
                App app3 = App.instance;
                // The manual update check starts only when App and its settings exist. A
                // SwitchListener tied to this presenter receives the outcome.
                if (app3 == null || app3.settings == null) return;
                AppUpdatePrompt.checkManually((MainActivity) mainActivity, up.ui, app3.updateClient, app3.settings, new SwitchListener(1, up));
                break;
            }
            case 14:
                ((UpdatePresenter) target).handleRelease((UpdateClient.Release) payload);
                break;
            case 15: {
                OcrSettingsPanel op15 = (OcrSettingsPanel) target;
                HostActivity mainActivity15 = (HostActivity) payload;
                // The callback is stored in extraReturnCallback before the usage-access settings
                // screen is launched, so it can run when the result comes back.
                OcrPanelAction rf = new OcrPanelAction(op15, 3);
                ActivityResults av = ((MainActivity) mainActivity15).activityResults;
                av.extraReturnCallback = rf;
                try {
                    av.activity.startActivityForResult(new Intent("android.settings.USAGE_ACCESS_SETTINGS"), 3104);
                } catch (RuntimeException e15) {
                    av.extraReturnCallback = null;
                    rf.run();
                }
                break;
            }
            case 16: {
                OcrSettingsPanel op16 = (OcrSettingsPanel) target;
                java.util.List providers = (java.util.List) payload;
                // hasPendingSave is cleared before the states check, so it resets even when the
                // panel no longer shows the dialog. An empty provider list shows a message instead
                // of the dialog.
                op16.hasPendingSave = false;
                if (!op16.states) return;
                if (providers.isEmpty()) {
                    ((MainActivity) op16.hostActivity).showMessage("未扫描到可选应用");
                    return;
                }
                int size = providers.size();
                String[] names = new String[size];
                boolean[] checked = new boolean[providers.size()];
                // names and checked share indexes with providers. Each label reads "model
                // (baseUrl)", and each starts checked from the draft's enabled flag.
                for (int i = 0; i < providers.size(); i++) {
                    OcrSettingsPanel.ProviderDraft provider = (OcrSettingsPanel.ProviderDraft) providers.get(i);
                    names[i] = provider.model + " (" + provider.baseUrl + ")";
                    checked[i] = provider.enabled;
                }
                // applyRunnable holds the same checked array that the rows toggle, so Done applies
                // the edited selection.
                app.task.ThreeArgRunnable applyRunnable = new app.task.ThreeArgRunnable(op16, providers, checked, 16);
                LayoutHelper layoutHelper = op16.ui;
                LinearLayout container = layoutHelper.createColumn();
                container.setBackground(layoutHelper.roundedBackground(R.color.surface_subtle, R.dimen.radius_button));
                container.setClipToOutline(true);
                for (int j = 0; j < size; j++) {
                    // A divider goes before every row except the first, so n rows get n − 1
                    // dividers.
                    if (j > 0) {
                        container.addView(layoutHelper.createDivider());
                    }
                    LinearLayout row = layoutHelper.createRow();
                    row.setMinimumHeight(layoutHelper.dimenPx(R.dimen.row_height));
                    layoutHelper.applyPadding(
                            row,
                            R.dimen.space_md,
                            R.dimen.space_sm
                    );
                    LayoutHelper rowHelper = layoutHelper;
                    String rowText = names[j];
                    TextView rowLabel = rowHelper.createBodyText(rowText);
                    TextView label = rowLabel;
                    LayoutHelper iconHelper = layoutHelper;
                    int iconRes = R.drawable.ic_check;
                    int tintRes = R.color.primary;
                    int sizeRes = R.dimen.icon_sm;
                    ImageView check = iconHelper.createIcon(iconRes, tintRes, sizeRes);
                    int index = j;
                    SelectionUpdater updater2 = new SelectionUpdater(checked, index, row, layoutHelper, label, check);
                    // Zero width with weight 1 lets the label fill the remaining space and pushes
                    // the check icon to the row's end.
                    LinearLayout.LayoutParams flexParams = new LinearLayout.LayoutParams(0, -2, 1f);
                    row.addView(label, flexParams);
                    row.addView(check);
                    // Running the updater once sets the row's initial checked look before any
                    // click toggles it.
                    updater2.run();
                    LayoutHelper.setClickAction(row, new DialogRunnable(checked, j, updater2));
                    container.addView(row);
                }
                LayoutHelper layoutHelper2 = layoutHelper;
                CharSequence titleText = layoutHelper2.context.getText(R.string.settings_smart_whitelist);
                CharSequence title = titleText;
                int cancelRes = R.string.cancel;
                int doneRes = R.string.done;
                boolean destructive = false;
                // Only the done button carries applyRunnable. The dialog is not styled as
                // destructive.
                DialogActionListener doneListener = new DialogActionListener(2, applyRunnable);
                DialogHelper.showDialog(layoutHelper2, title, (View) container, cancelRes, doneRes, destructive, doneListener);
                break;
            }
            case 17: {
                ProviderSettingsController ap = (ProviderSettingsController) target;
                App app4 = (App) payload;
                AppSettings settings = app4.settings;
                SecureStore s = app4.secureStore;
                // Nothing is posted when settings are null. A missing secure store gives an empty
                // API key, and the snapshot reaches the main thread through UiStateUpdateTask.
                if (settings != null) {
                    UiStateUpdateTask uiStateUpdateTask;
                    String baseUrl = settings.getBaseUrl();

                    String model = settings.getModel();
                    float temp = settings.getTemperature();

                    TranslateStyle style = settings.getTranslateStyle();
                    String apiKey = s != null ? s.getApiKey() : "";
                    uiStateUpdateTask = new UiStateUpdateTask(ap, baseUrl, model, apiKey, temp, style);
                    AppExecutors.runOnMain(uiStateUpdateTask);
                }
                break;
            }

            case 18: {
                ProviderSettingsController ap = (ProviderSettingsController) target;
                ConnectionTestResult result = (ConnectionTestResult) payload;
                // An inactive controller drops the result. Otherwise the testing flag and button
                // are reset, and an OK or error status is shown as in kind 11.
                if (!ap.active) return;
                ap.testing = false;
                TextView tb = ap.testButton;
                tb.setEnabled(true);
                tb.setText(R.string.settings_test_connection);
                if (result.success) {
                    MotionUtils.hapticClick(ap.root);
                    ap.showStatus(ChipStatus.OK, ap.ui.context.getString(R.string.onboarding_4_test_ok, result.elapsedMillis));
                } else {
                    ap.showStatus(ChipStatus.ERROR, ap.errorMessage(result.error));
                    ap.statusChip.applyStyle();
                }
                break;
            }
            case 19:
                ((SettingsPage) target).applyUpdateRelease((UpdateClient.Release) payload);
                break;
            case 20: {
                SettingsPage sp = (SettingsPage) target;
                App app5 = (App) payload;
                AppSettings s2 = app5.settings;
                SecureStore ss = app5.secureStore;
                ModelManager mm = app5.modelManager;
                MangaDao dao = app5.database != null ? app5.database.mangaDao() : null;
                // Every summary string is built here and then posted in one SettingsRefresher.
                // Null settings end the branch before anything is posted.
                if (s2 == null) return;
                String themeMode = s2.getThemeMode();
                // "light" maps to 1 and "dark" to 2. Any other value, including null, maps to 0.
                int themeIdx = "light".equals(themeMode) ? 1 : "dark".equals(themeMode) ? 2 : 0;
                // The provider and model show only when a stored API key exists; otherwise the
                // not_set text is used.
                String apiText = ss != null && ss.hasApiKey()
                        ? s2.getProviderName() + " · " + s2.getModel()
                        : sp.builder.context.getString(R.string.not_set);
                BubbleStyleMode bubbleStyleMode = s2.getBubbleStyleMode();
                // The font scale becomes a whole percent. For example, 1.15 gives round(115.0) =
                // 115, shown as "… · 115%".
                int fontPct = Math.round(s2.getFontScale() * 100);
                LayoutHelper helper = sp.builder;
                String string2;
                // A null mode and any mode not listed both use the cover label.
                if (bubbleStyleMode == null) {
                    string2 = helper.context.getString(R.string.bubble_style_cover);
                } else switch ((BubbleStyleMode) bubbleStyleMode) {
                    case OUTLINE_TEXT:
                        string2 = helper.context.getString(R.string.bubble_style_outline);
                        break;
                    case CREAM_CARD:
                        string2 = helper.context.getString(R.string.bubble_style_cream);
                        break;
                    default:
                        string2 = helper.context.getString(R.string.bubble_style_cover);
                        break;
                }
                StringBuilder builder = new StringBuilder();
                String style = builder.append(string2).append(" · ").append(fontPct).append("%").toString();
                String rowDesc = new StringBuilder().append(s2.getBallSizeDp()).append("dp").append(s2.isBallAutoEdgeHide() ? " · 贴边" : "").toString();
                builder = new StringBuilder();
                String recognitionDesc = builder.append(s2.isFastOcrMode() ? "极速" : "精准").append(" · ").append(s2.getAutoStableMs()).append("ms").toString();
                String autoOcrDesc = "";
                // Total model storage is shown only when the JA models for the current OCR mode
                // are ready. Otherwise, or with no ModelManager, the not_installed text is used.
                if (mm != null) {
                    boolean modelsReady = mm.isLanguageReady(SourceLang.JA, s2.isFastOcrMode());
                    long modelsBytes = mm.getTotalStorageBytes();
                    autoOcrDesc = modelsReady ? SettingsPage.formatSize(modelsBytes) : sp.builder.context.getString(R.string.not_installed);
                } else {
                    autoOcrDesc = sp.builder.context.getString(R.string.not_installed);
                }

                int cacheCount = 0;
                int historyCount = 0;
                if (dao != null) {
                    // The first failing count query leaves its count and any later one at 0. A
                    // count read before the failure is kept.
                    try {
                        cacheCount = dao.countCacheEntries();
                        historyCount = dao.countHistoryPages();
                    } catch (RuntimeException e) {
                    }
                }
                String storageDesc = "缓存 " + cacheCount + " · 记录 " + historyCount;
                int finalThemeIdx = themeIdx;
                SettingsRefresher summaryTask = new SettingsRefresher(sp,
                        finalThemeIdx,
                        apiText,
                        style,
                        rowDesc,
                        recognitionDesc,
                        autoOcrDesc,
                        storageDesc
                );
                AppExecutors.runOnMain(summaryTask);
                break;
            }
            case 21: {
                BubbleSettingsPage bsp = (BubbleSettingsPage) target;
                Typeface tf = (Typeface) payload;
                // An inactive page drops the typeface. Only the exact font name "lxgw_wenkai"
                // selects the lxgw label; every other name uses the system label.
                if (!bsp.active) return;
                bsp.previewTypeface = tf;
                if (bsp.fontNameLabel != null) {
                    bsp.fontNameLabel.setText("lxgw_wenkai".equals(bsp.fontName)
                            ? R.string.settings_font_lxgw : R.string.settings_font_system);
                }
                bsp.refreshPreview();
                break;
            }
            case 22: {
                TranslateService service = (TranslateService) target;
                PipelineError.Code errorCode = (PipelineError.Code) payload;
                // The error code's enum name travels as the "extra_open_settings_target" extra.
                String settingsTarget = errorCode.name();
                Intent intent = new Intent(service, MainActivity.class);
                // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses
                // an existing MainActivity in that task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (settingsTarget != null) {
                    intent.putExtra("extra_open_settings_target", settingsTarget);
                }
                service.startActivity(intent);
                break;
            }
            case 23: {
                TranslateService service2 = (TranslateService) target;
                TranslatedBubble bubble2 = (TranslatedBubble) payload;
                // Shows the translated bubble through the service's overlay manager, passing 0 as
                // the second argument.
                service2.overlayManager.showBubble(bubble2, 0);
                break;
            }
            case 24:
                UsageStatsClient.runQueuedTask((UsageStatsClient) target, (Runnable) payload);
                break;
            case 25: {
                ActivityResults activityResults = (ActivityResults) target;
                Runnable callback = (Runnable) payload;
                // With overlay permission granted, the callback goes through requestNotifications;
                // without it, the callback runs directly if present.
                if (Settings.canDrawOverlays(activityResults.activity)) {
                    activityResults.requestNotifications(callback);
                } else if (callback != null) {
                    callback.run();
                }
                break;
            }
            case 26: {
                ActivityResults activityResults = (ActivityResults) target;
                CharSequence message = (CharSequence) payload;
                Activity activity = activityResults.activity;
                // The toast appears only while the activity is neither finishing nor destroyed.
                // Duration 0 is Toast.LENGTH_SHORT.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Toast.makeText(activity, message, 0).show();
                }
                break;
            }
            // Every kind outside 0 to 26 arrives here, so target must be an Activity and payload a
            // LayoutHelper.
            default:
                AppUpdatePrompt.openInstallPrompt((Activity) target, (LayoutHelper) payload);
                break;
        }
    }

    /** 事务执行器用：先执行命令，再调度下一个。 */
    public DispatchRunnable(Runnable command, TransactionExecutor executor) {
        // Fixes kind 3 so run() takes the TransactionExecutor branch. The command becomes the
        // payload and the executor becomes the target.
        this.kind = 3;
        this.payload = command;
        this.target = executor;
    }
}
