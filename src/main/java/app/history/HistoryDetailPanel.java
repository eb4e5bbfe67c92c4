/*
 * One saved history page, pushed when a card in HistoryPage is tapped: the page's thumbnail, title,
 * date and bubble count on top, then each bubble's original text and translation in reading order.
 * onEnter queues DispatchRunnable kind 7 on the IO executor, which reads the page and its bubbles
 * and hands them back through ConfirmListener kind 1 (bind) or HistoryEmptyTask kind 0
 * (showMissing). After onReset sets disposed, late results are dropped.
 */
package app.history;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.concurrent.AppExecutors;
import app.host.HostActivity;
import app.ui.LayoutHelper;
import app.ui.ViewHost;
import app.ui2.DispatchRunnable;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.data.HistoryBubbleEntity;
import com.velvevex.data.HistoryPageEntity;
import com.velvevex.data.HistoryPageWithBubbles;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class HistoryDetailPanel implements ViewHost {
    public final HostActivity host;
    public final LayoutHelper builder;
    /** The pageId of the shown page; DispatchRunnable kind 7 looks the page up by it. */
    public final String label;
    public final LinearLayout root;
    /** Thumbnail, title and subtitle; hidden together with the list when the page is missing. */
    public final LinearLayout summary;
    public final ImageView thumbnail;
    public final ImageView placeholder;
    public final TextView titleView;
    public final TextView subtitleView;
    /** Shown instead of the page when its row no longer exists. */
    public final TextView missingText;
    public final RecyclerView bubbleList;
    public final BubbleAdapter bubbleAdapter;
    /**
     * Bubbles whose translation is being redone; their rows are drawn dimmed until the id is
     * removed (DispatchRunnable kind 8 removes it when the request fails).
     */
    public final Set<Long> pendingIds = ConcurrentHashMap.newKeySet();
    /** Set by onReset; read by the posted load results. */
    public volatile boolean disposed;
    /** Set once the load has been queued, so returning to the panel does not read the page again. */
    public boolean requested;

    /** Row holder: the original text and the translation of one bubble. */
    public static final class BubbleViewHolder extends RecyclerView.ViewHolder {
        public final TextView sourceView;
        public final TextView translatedView;

        public BubbleViewHolder(LinearLayout row, TextView sourceView, TextView translatedView) {
            super(row);
            this.sourceView = sourceView;
            this.translatedView = translatedView;
        }
    }

    /** The page's bubbles, one row each, in the order bind hands them over. */
    public final class BubbleAdapter extends RecyclerView.Adapter<BubbleViewHolder> {
        public final ArrayList<HistoryBubbleEntity> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public BubbleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = builder.createGroup();
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = builder.dimenPx(R.dimen.space_sm);
            row.setLayoutParams(params);
            builder.applyPadding(row, R.dimen.space_md, R.dimen.space_12);
            row.addView(builder.createCaption(R.string.history_original_label));
            TextView sourceView = builder.createBodyText("");
            LayoutHelper.applySecondaryStyle(sourceView);
            sourceView.setTextIsSelectable(true);
            row.addView(sourceView);
            TextView translatedLabel = builder.createCaption(R.string.history_translated_label);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = builder.dimenPx(R.dimen.space_sm);
            row.addView(translatedLabel, labelParams);
            TextView translatedView = builder.createBodyText("");
            translatedView.setTextColor(builder.color(R.color.text_primary));
            translatedView.setTextIsSelectable(true);
            row.addView(translatedView);
            return new BubbleViewHolder(row, sourceView, translatedView);
        }

        @Override
        public void onBindViewHolder(BubbleViewHolder holder, int position) {
            HistoryBubbleEntity bubble = items.get(position);
            holder.sourceView.setText(bubble.sourceText);
            holder.translatedView.setText(bubble.translatedText);
            holder.itemView.setAlpha(pendingIds.contains(bubble.id) ? 0.5f : 1f);
        }
    }

    public HistoryDetailPanel(HostActivity host, String pageId) {
        this.host = host;
        this.label = pageId;
        MainActivity activity = (MainActivity) host;
        this.builder = new LayoutHelper(Objects.requireNonNull(activity));
        this.root = builder.createColumn();
        root.addView(builder.createHeader(R.string.history_title, () -> ((MainActivity) host).popScreen()),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        summary = builder.createColumn();
        builder.applyPadding(summary, R.dimen.space_md, R.dimen.space_sm);
        // The placeholder sits under the thumbnail and shows until a bitmap is bound.
        FrameLayout thumbFrame = new FrameLayout(builder.context);
        thumbFrame.setBackground(builder.roundedBackground(R.color.surface_subtle, R.dimen.radius_card));
        builder.applyRadius(thumbFrame, R.dimen.radius_card);
        placeholder = builder.createIcon(R.drawable.ic_book, R.color.text_muted, R.dimen.icon_xl);
        int iconSize = builder.dimenPx(R.dimen.icon_xl);
        thumbFrame.addView(placeholder, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        thumbnail = new ImageView(builder.context);
        thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thumbFrame.addView(thumbnail, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        summary.addView(thumbFrame, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, builder.dimenPx(R.dimen.illustration_size)));
        titleView = builder.createLabel("");
        titleView.setTypeface(LayoutHelper.boldTypeface);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = builder.dimenPx(R.dimen.space_sm);
        summary.addView(titleView, titleParams);
        subtitleView = builder.createCaption("");
        summary.addView(subtitleView);
        root.addView(summary, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        missingText = builder.createBodyText(R.string.history_load_failed);
        missingText.setGravity(Gravity.CENTER);
        builder.applyPadding(missingText, R.dimen.space_lg, R.dimen.space_xl);
        missingText.setVisibility(View.GONE);
        root.addView(missingText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        bubbleAdapter = new BubbleAdapter();
        bubbleList = new RecyclerView(builder.context);
        bubbleList.setLayoutManager(new LinearLayoutManager(builder.context));
        bubbleList.setClipToPadding(false);
        int side = builder.dimenPx(R.dimen.space_md);
        bubbleList.setPadding(side, builder.dimenPx(R.dimen.space_xs), side, builder.dimenPx(R.dimen.space_lg));
        bubbleList.setAdapter(bubbleAdapter);
        // The list takes the height left below the summary and scrolls by itself.
        root.addView(bubbleList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @Override
    public View getHostView() {
        return root;
    }

    /** Queues the page load once, after App start-up has finished. */
    @Override
    public void onEnter() {
        if (requested) return;
        App app = App.instance;
        if (app == null) return;
        requested = true;
        app.initFuture.whenComplete((ready, ex) -> {
            if (ex != null || disposed || app.database == null) return;
            AppExecutors.io.execute(new DispatchRunnable(7, this, app));
        });
    }

    @Override
    public void onReset() {
        disposed = true;
    }

    /**
     * Shows the loaded page: title (or the untitled label), date and time with the bubble count,
     * the thumbnail (the placeholder when there is none) and the bubbles, diffed against the rows
     * already shown.
     */
    public void bind(HistoryPageWithBubbles data, List<HistoryBubbleEntity> bubbles, Bitmap bitmap) {
        if (disposed) return;
        HistoryPageEntity page = data.page;
        String title = page.workTitle == null || page.workTitle.trim().isEmpty()
                ? builder.context.getString(R.string.works_unknown_title) : page.workTitle;
        titleView.setText(title);
        var zdt = Instant.ofEpochMilli(page.createdAt).atZone(ZoneId.systemDefault());
        subtitleView.setText(HistoryPage.fullDateFormatter.format(zdt) + " " + HistoryPage.timeFormatter.format(zdt)
                + " · " + builder.context.getString(R.string.history_bubble_count, bubbles.size()));
        if (bitmap != null && !bitmap.isRecycled()) {
            thumbnail.setImageBitmap(bitmap);
            placeholder.setVisibility(View.GONE);
        } else {
            thumbnail.setImageDrawable(null);
            placeholder.setVisibility(View.VISIBLE);
        }
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new HistoryDiffCallback(bubbleAdapter.items, bubbles));
        bubbleAdapter.items.clear();
        bubbleAdapter.items.addAll(bubbles);
        diff.dispatchUpdatesTo(bubbleAdapter);
        missingText.setVisibility(View.GONE);
        summary.setVisibility(View.VISIBLE);
        bubbleList.setVisibility(View.VISIBLE);
    }

    /** The page was deleted meanwhile: the summary and list give way to a short message. */
    public void showMissing() {
        if (disposed) return;
        summary.setVisibility(View.GONE);
        bubbleList.setVisibility(View.GONE);
        missingText.setVisibility(View.VISIBLE);
    }
}
