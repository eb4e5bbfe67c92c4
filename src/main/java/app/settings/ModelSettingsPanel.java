/*
 * Builds the page for offline recognition models and starts model downloads. The constructor lays
 * out a header card (icon, title, storage text, warning chip, download button), a card of built-in
 * packs, an empty column for per-entry rows, and import and mirror action rows, all inside a
 * scroll view. onEnter waits for App's init future before loading. startDownload marks an entry
 * active, switches the header and that entry's ModelRow into progress mode, then hands the work to
 * the network executor. The three maps and sets keyed by model id are the state shared with the
 * click and task runnables.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.history.MainActivityTask;
import app.history.TaskCompletion;
import app.ui.LayoutHelper;
import app.ui.StatusChip;
import app.ui.ViewHost;
import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.model.ModelManager;
import com.velvevex.model.ModelManifest;
import app.concurrent.AppExecutors;
import app.host.HostActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

public final class ModelSettingsPanel implements ViewHost {
    public final HostActivity host;
    public final LayoutHelper layoutBuilder;
    public final LinearLayout rootView;
    public final ImageView modelIcon;
    public final TextView manageText;
    public final TextView storageText;
    public final StatusChip warningBanner;
    public final TextView downloadButton;
    public final LinearLayout extraSection;
    /**
     * Raw map from model id to ModelRow; startDownload casts each value it looks up to ModelRow.
     */
    public final HashMap holdersByModelId = new HashMap();
    /**
     * Keyed by model id; startDownload drops the entry's record as soon as a download begins.
     */
    public final HashMap pendingByModelId = new HashMap();
    /**
     * Ids of downloads already started; membership makes a second startDownload for the same id do
     * nothing.
     */
    public final HashSet activeDownloadIds = new HashSet();
    /**
     * True from construction; onReset is the only shown code that changes it.
     */
    public boolean attached = true;

    public ModelSettingsPanel(HostActivity host) {
            super();
            this.host = host;
            // The host must be a MainActivity: another type throws ClassCastException, and null
            // passes the cast but fails requireNonNull.
            MainActivity activity = (MainActivity) host;
            this.layoutBuilder = new LayoutHelper(Objects.requireNonNull(activity));
            LinearLayout rootView = this.layoutBuilder.createRoot();
            this.rootView = rootView;
            rootView.addView(
                    this.layoutBuilder.createHeader(
                            R.string.settings_group_models,
                            new MainActivityTask(host, 8)));
            LinearLayout content = this.layoutBuilder.createColumn();
            this.layoutBuilder.applyPadding(
                    content,
                    R.dimen.space_md,
                    R.dimen.space_sm);
            LinearLayout card =
                    this.layoutBuilder.createCard(
                            R.color.glass_surface_strong);
            ViewGroup row = this.layoutBuilder.createRow();
            ImageView imageView = new ImageView(activity);
            this.modelIcon = imageView;
            imageView.setImageResource(com.velvevex.R.drawable.onboarding_5);
            this.modelIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The same size is used for width and height, so the icon is square at the space_72
            // dimension.
            int iconSize = this.layoutBuilder.dimenPx(
                    R.dimen.space_72);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.rightMargin = this.layoutBuilder.dimenPx(
                    R.dimen.space_12);
            row.addView(this.modelIcon, iconParams);
            LinearLayout textColumn = this.layoutBuilder.createColumn();
            TextView textView4 = this.layoutBuilder.createTitle(
                    activity.getText(
                            R.string.settings_models_manage));
            this.manageText = textView4;
            textColumn.addView(textView4);
            // The storage line starts from the format string filled with "0 MB".
            TextView textView5 = this.layoutBuilder.createBodyText(
                    activity.getString(
                            R.string.settings_models_storage,
                            "0 MB"));
            LayoutHelper.applySecondaryStyle(textView5);
            this.storageText = textView5;
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the text spans the column and takes its
            // own height.
            LinearLayout.LayoutParams storageParams = new LinearLayout.LayoutParams(-1, -2);
            storageParams.topMargin = this.layoutBuilder.dimenPx(
                    R.dimen.space_xxs);
            storageParams.bottomMargin = this.layoutBuilder.dimenPx(
                    R.dimen.space_6);
            textColumn.addView(this.storageText, storageParams);
            StatusChip warningBanner = new StatusChip(activity);
            this.warningBanner = warningBanner;
            // The chip starts in WARNING state, saying the Japanese offline pack is not ready.
            warningBanner.updateStatus(
                    StatusChip.ChipStatus.WARNING,
                    "日语离线包未就绪");
            textColumn.addView(
                    this.warningBanner,
                    new LinearLayout.LayoutParams(-2, -2));
            // Width 0 with weight 1 lets the text column take whatever row width the icon leaves.
            row.addView(
                    textColumn,
                    new LinearLayout.LayoutParams(0, -2, 1.0f));
            this.layoutBuilder.addBlock(card, row);
            TextView sourceNote = this.layoutBuilder.createCaption(
                    R.string.settings_models_source_note);
            LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(-1, -2);
            sourceParams.bottomMargin = this.layoutBuilder.dimenPx(
                    R.dimen.space_10);
            card.addView(sourceNote, sourceParams);
            // ModelSettingsAction is built with code 0 here and codes 1 and 2 for the import rows,
            // so one class serves all three clicks.
            this.downloadButton = this.layoutBuilder.createPrimaryButton(
                    R.string.onboarding_5_download,
                    R.drawable.ic_download,
                    new ModelSettingsAction(this, 0));
            card.addView(
                    this.downloadButton,
                    new LinearLayout.LayoutParams(-1, -2));
            this.layoutBuilder.addBlock(content, card);
            content.addView(
                    this.layoutBuilder.createSectionTitle(
                            "内置离线识别（免下载）"));
            ViewGroup packs = this.layoutBuilder.createCard();
            ViewGroup packRow = this.layoutBuilder.createRow();
            StatusChip koChip = new StatusChip(activity);
            koChip.updateStatus(
                    StatusChip.ChipStatus.OK,
                    activity.getString(
                            R.string.onboarding_5_ko_pack));
            packRow.addView(koChip);
            StatusChip enChip = new StatusChip(activity);
            enChip.updateStatus(
                    StatusChip.ChipStatus.OK,
                    activity.getString(
                            R.string.onboarding_5_en_pack));
            LinearLayout.LayoutParams enParams = new LinearLayout.LayoutParams(-2, -2);
            enParams.leftMargin = this.layoutBuilder.dimenPx(
                    R.dimen.space_sm);
            packRow.addView(enChip, enParams);
            packs.addView(packRow);
            TextView packNote = this.layoutBuilder.createBodyText(
                    "韩语与英语使用离线内置 ML Kit，无需额外下载即可识别。");
            LinearLayout.LayoutParams packNoteParams = new LinearLayout.LayoutParams(-1, -2);
            packNoteParams.topMargin = this.layoutBuilder.dimenPx(
                    R.dimen.space_sm);
            packs.addView(packNote, packNoteParams);
            this.layoutBuilder.addBlock(content, packs);
            content.addView(
                    this.layoutBuilder.createSectionTitle(
                            "日语离线模型（HuggingFace / hf-mirror 双源）"));
            // Left empty by the constructor; it is the section under the Japanese model title.
            this.extraSection = this.layoutBuilder.createColumn();
            this.layoutBuilder.addBlock(content, this.extraSection);
            content.addView(
                    this.layoutBuilder.createSectionTitle(
                            "导入与镜像"));
            ViewGroup importCard = this.layoutBuilder.createGroup();
            importCard.addView(
                    this.layoutBuilder.createActionRow(
                            R.drawable.ic_folder,
                            R.string.settings_models_import_local,
                            "支持导入单个 ONNX / 词表文件或模型 .zip 包",
                            "",
                            new ModelSettingsAction(this, 1)));
            importCard.addView(this.layoutBuilder.createDivider());
            importCard.addView(
                    this.layoutBuilder.createActionRow(
                            R.drawable.ic_edit,
                            R.string.settings_models_mirror_title,
                            "留空使用默认 HuggingFace + hf-mirror.com 双源",
                            "",
                            new ModelSettingsAction(this, 2)));
            this.layoutBuilder.addBlock(content, importCard);
            content.addView(
                    this.layoutBuilder.createSpacer(
                            R.dimen.space_lg));
            // Height 0 with weight 1 gives the scroll view the root's space below the header.
            this.rootView.addView(
                    this.layoutBuilder.wrapScroll(content),
                    new LinearLayout.LayoutParams(-1, 0, 1.0f));
    }

    /**
     * Three cases: null gives a fixed unknown-error text, a non-blank message is trimmed and
     * prefixed, and anything else falls back to the class's simple name. Example: an IOException
     * with message " timeout " gives the prefix plus "timeout"; an IOException with no message
     * gives the prefix plus "IOException".
     */
    public static String downloadErrorMessage(Throwable error) {
        String message;
        if (error == null) {
            return "下载失败：未知错误";
        }
        message = error.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            return new StringBuilder().append("下载失败：").append(message.trim()).toString();
        }
        return new StringBuilder().append("下载失败：").append(error.getClass().getSimpleName()).toString();
    }

    @Override // app.ui.ViewHost
    public final View getHostView() {
        return rootView;
    }

    @Override // app.ui.ViewHost
    public final void onEnter() {
        loadManifest();
    }

    @Override // app.ui.ViewHost
    public final void onReset() {
        // Only clears the flag; the maps, the active ids and any running download are left as they
        // are.
        attached = false;
    }

    public final void loadManifest() {
        App app = App.instance;
        // Without an App instance nothing loads, and nothing retries.
        if (app == null) {
            return;
        }
        // The TaskCompletion callback runs once init finishes, whether normally or with an error,
        // so it must handle both outcomes.
        app.initFuture.whenComplete(
                new TaskCompletion(this, app, 3));
    }

    public final void startDownload(ModelManifest.ModelEntry entry) {
        App app = App.instance;
        // A missing manager returns silently, before any id is recorded, so a later call can still
        // start the download.
        if (app == null || app.modelManager == null) {
            return;
        }
        // The id is checked and added before any work is submitted, so a second tap during
        // connection is ignored.
        if (activeDownloadIds.contains(entry.id)) {
            return;
        }
        activeDownloadIds.add(entry.id);
        pendingByModelId.remove(entry.id);
        // The header icon and title switch to the downloading state even if the entry has no row.
        modelIcon.setImageResource(com.velvevex.R.drawable.model_downloading);
        manageText.setText(R.string.model_downloading_title);
        // Switch the model's row into progress mode with a cancel action.
        ModelRow row = (ModelRow) holdersByModelId.get(entry.id);
        // The row may be missing; then only the header changes.
        if (row != null) {
            row.statusBanner.updateStatus(StatusChip.ChipStatus.ACCENT, "连接中…");
            row.sizeText.setVisibility(View.GONE);
            row.progressHolder.setVisibility(View.VISIBLE);
            // Clearing first keeps repeated entries into progress mode from stacking bars; the new
            // bar starts at 0 of 100.
            row.progressHolder.removeAllViews();
            row.progressHolder.addView(layoutBuilder.createProgressBar(0L, 100L));
            row.actionButton.setText(R.string.cancel);
            // The same button now runs ModelEntryAction code 7, matching its cancel label.
            layoutBuilder.setClickAction(row.actionButton, new ModelEntryAction(this, entry, 7));
        }
        ModelManager manager = app.modelManager;
        // The download runs on the network executor, not the main thread; the panel, manager and
        // entry go to ThreeArgRunnable with code 12.
        AppExecutors.network.execute(
                new app.task.ThreeArgRunnable(this, manager, entry, 12));
    }

    /**
     * Immutable holder pairing an entry with its installed flag and size in bytes.
     */
    public static final class ModelItem {
        public final ModelManifest.ModelEntry entry;
        public final boolean installed;
        public final long sizeBytes;

        public ModelItem(ModelManifest.ModelEntry entry, boolean installed, long sizeBytes) {
            this.entry = entry;
            this.installed = installed;
            this.sizeBytes = sizeBytes;
        }
    }

    /**
     * Holds the views of one model's row, which startDownload switches into progress mode.
     */
    public static final class ModelRow {
        public final StatusChip statusBanner;
        public final FrameLayout progressHolder;
        public final TextView sizeText;
        public final TextView actionButton;

        /**
         * The card argument is accepted but not stored.
         */
        public ModelRow(
                LinearLayout card,
                StatusChip statusBanner,
                FrameLayout progressHolder,
                TextView sizeText,
                TextView actionButton) {
            this.statusBanner = statusBanner;
            this.progressHolder = progressHolder;
            this.sizeText = sizeText;
            this.actionButton = actionButton;
        }
    }
}
