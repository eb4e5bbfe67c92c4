/*
 * Rebuilds the model download page from a list of ModelItem values that ModelRefreshTask gathers
 * and posts through AppExecutors.runOnMain. The header shows storage use, whether any download is
 * active and whether the Japanese language pack is ready. Every item then gets a card with a name,
 * a file description, a status chip, a progress holder, error text and one action button. Each
 * card's views are stored in holdersByModelId by model id, where DownloadProgressUpdater and
 * DownloadStatusUpdater look them up to update a single row without rebuilding the list.
 */
package app.settings;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevex.R;
import com.velvevex.model.ModelManifest;

import app.ui.LayoutHelper;
import app.ui.StatusChip;

import java.util.ArrayList;
import java.util.List;

public final class ModelListRenderer implements Runnable {
    public final ModelSettingsPanel page;
    public final List models;
    public final long totalBytes;
    public final boolean languageReady;

    public ModelListRenderer(ModelSettingsPanel modelDownloadPage, ArrayList arrayList, long l, boolean bl) {
        this.page = modelDownloadPage;
        this.models = arrayList;
        this.totalBytes = l;
        this.languageReady = bl;
    }

    @Override
    public final void run() {
        ModelSettingsPanel modelDownloadPage = page;
        // The task may run after the page has been detached, in which case nothing is touched.
        if (!modelDownloadPage.attached) {
            return;
        }
        modelDownloadPage.storageText.setText(modelDownloadPage.layoutBuilder.context.getString(R.string.settings_models_storage, SettingsPage.formatSize(totalBytes)));
        // Any active download switches the header icon and title to their downloading variants.
        boolean bl = !page.activeDownloadIds.isEmpty();
        page.modelIcon.setImageResource(bl ? R.drawable.model_downloading : R.drawable.onboarding_5);
        page.manageText.setText(bl ? R.string.model_downloading_title : R.string.settings_models_manage);
        page.warningBanner.updateStatus(this.languageReady ? StatusChip.ChipStatus.OK : StatusChip.ChipStatus.WARNING, this.languageReady ? "\u65e5\u8bed\u79bb\u7ebf\u5305\u5df2\u5c31\u7eea" : "\u65e5\u8bed\u79bb\u7ebf\u5305\u672a\u5b8c\u6574\u5b89\u88c5");
        // Visibility 8 is View.GONE and 0 is View.VISIBLE, so the download button hides once the
        // language pack is ready.
        page.downloadButton.setVisibility(this.languageReady ? 8 : 0);
        page.extraSection.removeAllViews();
        // Old cards and holders are dropped together, so no updater finds a row whose views are no
        // longer shown.
        page.holdersByModelId.clear();
        for (ModelSettingsPanel.ModelItem item : (List<ModelSettingsPanel.ModelItem>) this.models) {
            TextView textView;
            TextView textView3;
            ModelManifest.ModelEntry entry;
            entry = item.entry;
            LinearLayout linearLayout = page.layoutBuilder.createCard();
            ViewGroup rowCenter = page.layoutBuilder.createRow();
            ViewGroup group = page.layoutBuilder.createColumn();
            TextView titleView = page.layoutBuilder.createTitle(entry.name);
            titleView.setTypeface(LayoutHelper.boldTypeface);
            group.addView(titleView);
            List<String> fallbackUrls = entry.fallbackUrls;
            // Entries with fallback URLs are labelled with both hosts, and entries without any get
            // a different source label.
            String source = fallbackUrls != null && !fallbackUrls.isEmpty() ? "HF + hf-mirror" : "\u81ea\u5b9a\u4e49\u6e90";
            TextView descView = page.layoutBuilder.createBodyText(entry.fileName + " \u00b7 " + SettingsPage.formatSize(item.sizeBytes) + " \u00b7 " + source);
            LayoutHelper.applySecondaryStyle(descView);
            descView.setMaxLines(2);
            descView.setEllipsize(TextUtils.TruncateAt.END);
            group.addView(descView);
            // Width 0 with weight 1 lets the text column take whatever space the chip leaves.
            LinearLayout.LayoutParams groupLayoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            rowCenter.addView(group, groupLayoutParams);
            StatusChip statusChip = new StatusChip(page.layoutBuilder.context);
            // An active download takes precedence over installed, which takes precedence over not
            // installed.
            if (page.activeDownloadIds.contains(entry.id)) {
                statusChip.updateStatus(StatusChip.ChipStatus.ACCENT, "\u4e0b\u8f7d\u4e2d\u2026");
            } else if (item.installed) {
                statusChip.updateStatus(StatusChip.ChipStatus.OK, page.layoutBuilder.context.getString(R.string.installed));
            } else {
                statusChip.updateStatus(StatusChip.ChipStatus.NEUTRAL, page.layoutBuilder.context.getString(R.string.not_installed));
            }
            LinearLayout.LayoutParams lpChip = new LinearLayout.LayoutParams(-2, -2);
            lpChip.leftMargin = page.layoutBuilder.dimenPx(R.dimen.space_sm);
            rowCenter.addView(statusChip, lpChip);
            linearLayout.addView(rowCenter);
            FrameLayout progressHolder = new FrameLayout(page.layoutBuilder.context);
            progressHolder.setVisibility(page.activeDownloadIds.contains(entry.id) ? 0 : 8);
            LinearLayout.LayoutParams lpProgress = new LinearLayout.LayoutParams(-1, -2);
            lpProgress.topMargin = page.layoutBuilder.dimenPx(R.dimen.space_sm);
            linearLayout.addView(progressHolder, lpProgress);
            // A stored error for the model is shown only while it is non-empty and the model is
            // not installed.
            String pendingError = (String) page.pendingByModelId.get(entry.id);
            textView3 = page.layoutBuilder.createText(pendingError != null ? pendingError : "", R.dimen.text_caption, R.color.error);
            textView3.setMaxLines(3);
            textView3.setEllipsize(TextUtils.TruncateAt.END);
            textView3.setVisibility((pendingError == null || pendingError.isEmpty() || item.installed) ? 8 : 0);
            LinearLayout.LayoutParams lpError = new LinearLayout.LayoutParams(-1, -2);
            lpError.topMargin = page.layoutBuilder.dimenPx(R.dimen.space_xs);
            linearLayout.addView(textView3, lpError);
            LinearLayout actions = page.layoutBuilder.createRow();
            // 8388613 is Gravity.END, which places the action button at the end of the row.
            actions.setGravity(8388613);
            // The button is cancel (ModelEntryAction kind 2) while downloading, delete (kind 3)
            // when installed, and otherwise download (kind 4); the download button switches to a
            // second label when an error is pending.
            if (page.activeDownloadIds.contains(entry.id)) {
                textView = page.layoutBuilder.createSecondaryButton(R.string.cancel, R.drawable.ic_close, new ModelEntryAction(page, entry, 2));
            } else if (item.installed) {
                textView = page.layoutBuilder.createSecondaryButton(R.string.delete, R.drawable.ic_delete, new ModelEntryAction(page, entry, 3));
            } else {
                textView = page.layoutBuilder.createPrimaryButton((pendingError == null || pendingError.isEmpty()) ? "\u4e0b\u8f7d" : "\u91cd\u8bd5", R.drawable.ic_download, new ModelEntryAction(page, entry, 4));
            }
            actions.addView(textView);
            LinearLayout.LayoutParams lpActions = new LinearLayout.LayoutParams(-1, -2);
            lpActions.topMargin = page.layoutBuilder.dimenPx(R.dimen.space_sm);
            linearLayout.addView(actions, lpActions);
            ModelSettingsPanel.ModelRow row = new ModelSettingsPanel.ModelRow(linearLayout, statusChip, progressHolder, textView3, textView);
            // Keyed by entry id, which matches the modelId the download updaters use for lookup.
            page.holdersByModelId.put(item.entry.id, row);
            page.layoutBuilder.addBlock(page.extraSection, linearLayout);
        }
    }
}
