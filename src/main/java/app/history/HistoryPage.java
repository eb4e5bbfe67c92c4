/*
 * Shows saved history as a grid of thumbnail cards grouped under day headers, with a shimmer
 * placeholder before the first load and an empty view when nothing is saved. The constructor
 * builds every view once and stacks the shimmer, the empty view and the RecyclerView in one
 * FrameLayout. loadData reads entries from the history DAO on the IO executor, then on the UI
 * thread shows one of those layers and passes the entries to HistoryAdapter.rebuild, which inserts
 * headers and diffs against the rows already shown. Thumbnails decode off the UI thread into the
 * static bitmapCache, and after onReset sets released, late results are dropped.
 */
package app.history;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.concurrent.AppExecutors;
import app.ui2.DispatchRunnable;
import app.host.HostActivity;
import app.ui.DialogHelper;
import app.ui.LayoutHelper;
import app.ui.ShimmerViews;
import com.facebook.shimmer.ShimmerFrameLayout;
import app.ui.ViewHost;
import app.ui.WindowSizeUtils;

import com.velvevex.App;
import com.velvevex.MainActivity;
import com.velvevex.R;
import com.velvevex.core.SourceLang;
import com.velvevex.data.HistoryPageEntity;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class HistoryPage implements ViewHost {
    /**
     * Formats only the card subtitle time as 24-hour hours and minutes, such as 14:05, after
     * onBindViewHolder converts createdAt to the device's zone.
     */
    public static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault());
    /**
     * Used by getSectionHeader for days in the current year that are neither today nor yesterday.
     */
    public static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("M月d日", Locale.CHINA);
    /**
     * Used by getSectionHeader for days in any other year, so the year appears only when it
     * differs from the current one.
     */
    public static final DateTimeFormatter fullDateFormatter = DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.CHINA);

    /**
     * These bound the value returned by computeSpanCount; DEFAULT_SPAN_COUNT only sets how many
     * shimmer rows the constructor builds.
     */
    private static final int MIN_SPAN_COUNT = 2;
    private static final int DEFAULT_SPAN_COUNT = 3;
    private static final int MAX_SPAN_COUNT = 4;

    public final HostActivity host;
    public final LayoutHelper ui;
    /**
     * Column returned by getHostView, with the title bar on top and the scrollable container
     * filling the rest.
     */
    public final LinearLayout root;
    public final ImageView clearButton;
    /**
     * Holds the three stacked layers, and decode and load results are posted to it so they reach
     * the UI thread.
     */
    public final FrameLayout container;
    public final LinearLayout emptyView;
    public final ShimmerFrameLayout gridContent;
    public final RecyclerView recyclerView;
    public final HistoryAdapter adapter;
    public final GridLayoutManager gridLayoutManager;
    /**
     * Set on the UI thread after the first completed load; while it is false, loadData shows the
     * shimmer, and afterwards reloads keep the current grid until new results arrive.
     */
    public boolean loaded;
    /**
     * Set by onReset and checked by the posted UI callbacks of loadData and of thumbnail decoding,
     * so results arriving afterwards never touch the views or the cache.
     */
    public volatile boolean released;

    /**
     * One grid row. A header carries a title and a null entry, while an entry row carries a null
     * title and its entity; rebuild creates both kinds.
     */
    public static final class ListItem {
        public final boolean isHeader;
        public final String title;
        public final HistoryPageEntity entry;

        public ListItem(boolean isHeader, String title, HistoryPageEntity entry) {
            this.isHeader = isHeader;
            this.title = title;
            this.entry = entry;
        }
    }

    /**
     * Keeps the views built in onCreateViewHolder so binding an entry card needs no view lookups; language is the
     * badge drawn over the top-end corner of the thumbnail.
     */
    public static final class ItemViewHolder extends RecyclerView.ViewHolder {
        public final ImageView thumbnail, placeholder;
        public final TextView titleView, subtitleView, language;
        public final ImageView deleteButton;

        public ItemViewHolder(LinearLayout row, ImageView thumbnail,
                              ImageView placeholder, TextView language,
                              TextView titleView, TextView subtitleView,
                              ImageView deleteButton) {
            super(row);
            this.thumbnail = thumbnail;
            this.placeholder = placeholder;
            this.language = language;
            this.titleView = titleView;
            this.subtitleView = subtitleView;
            this.deleteButton = deleteButton;
        }
    }

    /**
     * Holds the TextView taken as the first child of the section header layout.
     */
    public static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;

        public HeaderViewHolder(LinearLayout label, TextView titleText) {
            super(label);
            this.titleView = titleText;
        }
    }

    /**
     * Shows the flattened list of headers and entries. View type 0 is a header and 1 an entry, and
     * the span lookup and the item decoration in the page constructor read the same mapping.
     */
    public final class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Replaced through applyUpdate after each rebuild; positions in this list are the adapter
         * positions used by binding, span lookup and decoration.
         */
        public final ArrayList<ListItem> items = new ArrayList<>();
        // Lets the item listeners reach the owning page.
        final HistoryPage page = HistoryPage.this;

        @Override
        public final int getItemViewType(int position) {
            return items.get(position).isHeader ? 0 : 1;
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        /**
         * Builds a holder for the given type. Type 0 gets a full-width section header whose first
         * child is its title, and any other value gets an entry card. Both use
         * RecyclerView.LayoutParams that fill the width and wrap the height.
         */
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                LinearLayout label = ui.createSectionTitle("");
                label.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                TextView titleText = (TextView) label.getChildAt(0);
                return new HeaderViewHolder(label, titleText);
            }

            LinearLayout item = ui.createGroup();
            item.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            // The thumbnail area stacks the centered book placeholder, then the full-size
            // thumbnail image, then the language badge, so a loaded bitmap covers the placeholder
            // and the badge stays on top.
            FrameLayout thumbnailContainer = new FrameLayout(ui.context);
            thumbnailContainer.setBackgroundColor(ui.color(R.color.surface_subtle));

            ImageView placeholder = ui.createIcon(R.drawable.ic_book,
                    R.color.text_muted, R.dimen.icon_xl);
            int piSize = ui.dimenPx(R.dimen.icon_xl);
            thumbnailContainer.addView(placeholder, new FrameLayout.LayoutParams(
                    piSize, piSize, android.view.Gravity.CENTER));

            ImageView thumbnail = new ImageView(ui.context);
            // CENTER_CROP fills the fixed-height area without distortion, trimming whichever side
            // overflows.
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnailContainer.addView(thumbnail, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            TextView badgeTextView = ui.createText("", R.dimen.text_caption, R.color.overlay_toast_text);
            badgeTextView.setTypeface(LayoutHelper.boldTypeface);
            badgeTextView.setGravity(android.view.Gravity.CENTER);
            LayoutHelper.applyCaptionStyle(badgeTextView);
            ui.applyPadding(badgeTextView, R.dimen.space_sm, R.dimen.space_xs);
            badgeTextView.setBackground(ui.roundedBackground(R.color.overlay_toast_bg, R.dimen.radius_pill));
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.TOP | android.view.Gravity.END);
            int badgeMargin = ui.dimenPx(R.dimen.space_sm);
            // The badge is inset by space_sm from the top and right edges of the thumbnail.
            badgeParams.topMargin = badgeParams.rightMargin = badgeMargin;
            thumbnailContainer.addView(badgeTextView, badgeParams);
            // The thumbnail area has a fixed height of history_thumb_height, the same value later
            // passed as the decode target size.
            item.addView(thumbnailContainer, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ui.dimenPx(R.dimen.history_thumb_height)));

            ViewGroup infoRow = ui.createRow();
            ui.applyPadding(infoRow, R.dimen.space_10, R.dimen.space_sm);

            ViewGroup textGroup = ui.createColumn();
            TextView titleView = ui.createLabel("");
            titleView.setTypeface(LayoutHelper.boldTypeface);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            textGroup.addView(titleView);
            TextView infoView = ui.createBodyText("");
            LayoutHelper.applyBodyStyle(infoView);
            infoView.setSingleLine(true);
            infoView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            infoParams.topMargin = ui.dimenPx(R.dimen.space_xxs);
            textGroup.addView(infoView, infoParams);
            // Width 0 with weight 1 lets the text column take all the space the square delete
            // button leaves, so long titles ellipsize instead of pushing the button out.
            infoRow.addView(textGroup, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            // No action is given here; onBindViewHolder attaches the delete action for each bound
            // entry.
            ImageView deleteButton = ui.createIconButton(R.drawable.ic_delete,
                    R.color.text_muted, R.string.delete, null);
            int delSize = ui.dimenPx(R.dimen.chip_height);
            infoRow.addView(deleteButton, new LinearLayout.LayoutParams(delSize, delSize));

            item.addView(infoRow, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            return new ItemViewHolder(item, thumbnail, placeholder, badgeTextView,
                    titleView, infoView, deleteButton);
        }

        /**
         * Fills a recycled holder for position. Headers only get their title, while entry cards
         * get text, a thumbnail and fresh listeners bound to this entry.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            var item = items.get(position);
            if (holder instanceof HeaderViewHolder header) {
                header.titleView.setText(item.title);
                return;
            }

            var h = (ItemViewHolder) holder;
            var entry = item.entry;

            // A title that is blank after trimming, such as three spaces, shows the
            // works_unknown_title string instead.
            String displayTitle = entry.workTitle.trim().isEmpty()
                    ? ui.context.getString(R.string.works_unknown_title)
                    : entry.workTitle;
            h.titleView.setText(displayTitle);
            // Any code that SourceLang.fromCode does not map to JA, KO or EN falls to the auto
            // label.
            String displayLang = switch (SourceLang.fromCode(entry.sourceLang)) {
                case JA -> ui.context.getString(R.string.lang_ja);
                case KO -> ui.context.getString(R.string.lang_ko);
                case EN -> ui.context.getString(R.string.lang_en);
                default -> ui.context.getString(R.string.lang_auto);
            };
            h.language.setText(displayLang);
            // createdAt is epoch milliseconds shown in the device's zone. With a bubbleCount of
            // 12, the subtitle reads like 14:05 · followed by the history_bubble_count string
            // formatted for 12.
            var zdt = Instant.ofEpochMilli(entry.createdAt).atZone(ZoneId.systemDefault());
            String timeStr = timeFormatter.format(zdt);
            String infoText = timeStr + " · " + ui.context.getString(R.string.history_bubble_count, entry.bubbleCount);
            h.subtitleView.setText(infoText);

            String thumbPath = entry.thumbnailPath;
            // The path is stored as the thumbnail's tag before any branch, so a decode finishing
            // later can tell whether this holder still shows the same entry.
            h.thumbnail.setTag(thumbPath);
            // A null or blank path shows only the placeholder and starts no decode; clearing the
            // drawable removes a bitmap left from the holder's previous entry.
            if (thumbPath == null || thumbPath.trim().isEmpty()) {
                h.thumbnail.setImageDrawable(null);
                h.placeholder.setVisibility(View.VISIBLE);
            } else {
                Bitmap cached = (Bitmap) bitmapCache.get(thumbPath);
                // A cached bitmap that has been recycled counts as a miss and is decoded again.
                if (cached != null && !cached.isRecycled()) {
                    h.placeholder.setVisibility(View.GONE);
                    h.thumbnail.setImageBitmap(cached);
                } else {
                    // Until the decode finishes, the card shows the placeholder rather than a
                    // bitmap left from an earlier binding.
                    h.thumbnail.setImageDrawable(null);
                    h.placeholder.setVisibility(View.VISIBLE);

                    AppExecutors.io.execute(() -> {
                        // The width target is the thumbnail height. A missing, empty or
                        // undecodable file returns null, and the card keeps its placeholder.
                        final int targetSize = ui.dimenPx(R.dimen.history_thumb_height);
                        var bitmap = decodeSampledBitmap(targetSize, thumbPath);
                        if (bitmap == null) return;
                        // Posting to container brings the result back to the UI thread before the
                        // cache and views are touched.
                        container.post(() -> {
                            if (released) return;
                            // The bitmap is cached even when the holder has moved on, so the next
                            // bind of this path hits the cache.
                            bitmapCache.put(thumbPath, bitmap);
                            // The holder may have been rebound to another entry meanwhile.
                            if (thumbPath.equals(h.thumbnail.getTag())) {
                                h.placeholder.setVisibility(View.GONE);
                                h.thumbnail.setImageBitmap(bitmap);
                            }
                        });
                    });
                }
            }

            // Listeners are recreated on every bind because a recycled holder may now show a
            // different entry. Action 0 opens the detail screen, 1 asks to delete, and a long
            // press also asks to delete.
            LayoutHelper.setClickAction(h.itemView, new HistoryItemAction(this, entry, 0));

            h.itemView.setOnLongClickListener(new HistoryItemLongClickListener(this, entry));

            LayoutHelper.setClickAction(h.deleteButton, new HistoryItemAction(this, entry, 1));
        }

        /**
         * Flattens entries into rows, adding a header whenever the day label differs from the
         * previous entry's, so same-day entries must be adjacent or their label repeats. For
         * example, two entries from today and one from yesterday become Today, entry, entry,
         * Yesterday, entry.
         */
        private void rebuild(List<HistoryPageEntity> entries, boolean isZh) {
            var newItems = new ArrayList<ListItem>();
            String lastHeader = null;
            for (var entry : entries) {
                String header = getSectionHeader(entry.createdAt, isZh);
                if (!header.equals(lastHeader)) {
                    newItems.add(new ListItem(true, header, null));
                    lastHeader = header;
                }
                newItems.add(new ListItem(false, null, entry));
            }
            applyUpdate(newItems);
        }

        /**
         * The diff is computed while items still holds the old rows, because the callback is given
         * that same list object. Only after the rows are swapped is the result dispatched, so the
         * adapter reports the new count when the RecyclerView applies the changes.
         */
        private void applyUpdate(ArrayList<ListItem> newItems) {
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(
                    new HistoryListDiffCallback(items, newItems));
            items.clear();
            items.addAll(newItems);
            result.dispatchUpdatesTo(HistoryAdapter.this);
        }
    }

    /**
     * Decodes path scaled down by a power of two so its width stays at or above targetSize.
     * Returns null for a null or empty path, a missing or zero-length file, unreadable bounds, or
     * a RuntimeException or OutOfMemoryError while decoding.
     */
    public static Bitmap decodeSampledBitmap(int targetSize, String path) {
        if (path == null || path.isEmpty()) return null;
        var file = new File(path);
        if (!file.isFile() || file.length() == 0L) return null;
        try {
            var options = new BitmapFactory.Options();
            // The first pass reads only the image dimensions into options without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;
            int sampleSize = 1;
            // Doubles the sample size while halving once more still leaves at least targetSize. A
            // 1200-pixel-wide image with a target of 300 stops at 4 and decodes 300 pixels wide,
            // while an image narrower than twice the target keeps size 1.
            while (options.outWidth / (sampleSize * 2) >= targetSize) {
                sampleSize *= 2;
            }
            var opt = new BitmapFactory.Options();
            opt.inSampleSize = sampleSize;
            // RGB_565 stores two bytes per pixel instead of four and drops alpha, halving each
            // thumbnail's memory in the cache.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(path, opt);
        } catch (RuntimeException | OutOfMemoryError ignored) {
            return null;
        }
    }

    /**
     * Converts the available width to dp, using a density of 1 when it is not a positive finite
     * number, then maps it to columns: under 480 gives 2, under 720 gives 3, under 1000 gives 4,
     * and 5 above that, which the clamp reduces to 4. For example, 1080 pixels at density 2.625 is
     * 411 dp, giving 2, and a non-positive width leaves widthDp at 0, also giving 2.
     */
    public int computeSpanCount() {
        var metrics = ui.context.getResources().getDisplayMetrics();
        int availableWidth = WindowSizeUtils.availableWidth(ui.context, root);
        int widthDp = 0;
        if (availableWidth > 0) {
            float r = metrics.density;
            widthDp = Math.round(availableWidth / ((Float.isNaN(r) || Float.isInfinite(r) || r <= 0f) ? 1f : r));
        }
        int spanCount;
        if (widthDp >= 1000) spanCount = 5;
        else if (widthDp >= 720) spanCount = 4;
        else spanCount = widthDp < 480 ? 2 : 3;
        return Math.max(MIN_SPAN_COUNT, Math.min(MAX_SPAN_COUNT, spanCount));
    }

    /**
     * Builds the whole view tree once: a title bar with the back action and the clear-all button,
     * then a container holding the shimmer placeholder, the empty view and the grid.
     * host must be a MainActivity, since it is cast here and again by the back action.
     */
    public HistoryPage(HostActivity host) {
        this.host = host;
        MainActivity activity = (MainActivity) host;
        this.ui = new LayoutHelper(Objects.requireNonNull(activity));
        this.root = ui.createColumn();
        // Clear-all asks for confirmation (HistoryTask 1), then HistoryLoader deletes the
        // thumbnail files and every row on the IO executor and the page reloads.
        this.clearButton = ui.createIconButton(R.drawable.ic_delete,
                R.color.error, R.string.history_clear_all, new HistoryTask(this, 1));

        clearButton.setVisibility(View.GONE);

        root.addView(ui.createHeader(R.string.history_title, () -> ((MainActivity) host).popScreen(), clearButton),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        this.container = new FrameLayout(activity);

        // Builds three placeholder rows of two equal shimmer cards, separated by a space_sm gap,
        // each as tall as a real thumbnail.
        int placeholderCount = Math.max(1, DEFAULT_SPAN_COUNT);
        var cardList = ui.createColumn();
        ui.applyPadding(cardList, R.dimen.space_md, R.dimen.space_12);
        int phHeight = ui.dimenPx(R.dimen.history_thumb_height);
        for (int i = 0; i < placeholderCount; i++) {
            var cardRow = ui.createRow();
            for (int c = 0; c < 2; c++) {
                var phc = ShimmerViews.createPlaceholder(ui);
                var phParams = new LinearLayout.LayoutParams(0, phHeight, 1f);
                if (c == 0) phParams.rightMargin = ui.dimenPx(R.dimen.space_sm);
                cardRow.addView(phc, phParams);
            }
            var rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = ui.dimenPx(R.dimen.space_sm);
            cardList.addView(cardRow, rowParams);
        }
        var loadingPlaceholder = ui.wrapScroll(cardList);
        // The shimmer layer wraps the scrollable placeholder and is the first child of container,
        // visible until the first load completes.
        gridContent = ShimmerViews.createShimmer(ui, loadingPlaceholder);
        container.addView(gridContent, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        var context = ui.context;
        CharSequence emptyTitle = context.getText(R.string.history_empty_title);
        CharSequence emptyDesc = context.getText(R.string.history_empty_desc);
        this.emptyView = ui.createColumn();
        emptyView.setGravity(android.view.Gravity.CENTER);
        ui.applyPadding(emptyView, R.dimen.space_lg, R.dimen.space_xl);

        int emptyIllustrationSize = ui.dimenPx(R.dimen.illustration_size);
        ImageView emptyIllust = new ImageView(context);
        emptyIllust.setImageResource(R.drawable.empty_history);
        emptyIllust.setScaleType(ImageView.ScaleType.FIT_CENTER);
        emptyView.addView(emptyIllust, new LinearLayout.LayoutParams(emptyIllustrationSize, emptyIllustrationSize));
        // The title and description are added only when their strings are non-empty, so the empty
        // view can show just the illustration.
        if (emptyTitle != null && emptyTitle.length() > 0) {
            TextView emptyTitleTextView = ui.createTitle(emptyTitle);
            emptyTitleTextView.setGravity(android.view.Gravity.CENTER);
            var eth = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            eth.topMargin = ui.dimenPx(R.dimen.space_12);
            emptyView.addView(emptyTitleTextView, eth);
        }
        if (emptyDesc != null && emptyDesc.length() > 0) {
            TextView emptyDescTextView = ui.createBodyText(emptyDesc);
            emptyDescTextView.setGravity(android.view.Gravity.CENTER);
            var ehh = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ehh.topMargin = ui.dimenPx(R.dimen.space_xs);
            emptyView.addView(emptyDescTextView, ehh);
        }
        // The empty view starts hidden, and loadData is what shows it.
        this.emptyView.setVisibility(View.GONE);
        container.addView(emptyView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The first column count comes from the width known at construction; onEnter and onLeave
        // recompute it later.
        int spanCount = computeSpanCount();
        this.gridLayoutManager = new GridLayoutManager(ui.context, spanCount);
        this.adapter = new HistoryAdapter();

        // Section headers span the full row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Uses the adapter's type for the position: headers return the span count,
                // and entries take a single span.
                return adapter.getItemViewType(position) == 0 ? gridLayoutManager.getSpanCount() : 1;
            }
        });

        this.recyclerView = new RecyclerView(ui.context);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setClipToPadding(false);
        int hPad = ui.dimenPx(R.dimen.space_12);
        recyclerView.setPadding(hPad, ui.dimenPx(R.dimen.space_xs), hPad, ui.dimenPx(R.dimen.space_lg));
        int itemSpacing = ui.dimenPx(R.dimen.space_6);
        // Entries get itemSpacing on all four sides, so neighbouring cards sit two spacings apart.
        // Headers get itemSpacing at the sides, space_sm above and space_xs below. A view whose
        // position resolves to NO_POSITION leaves outRect untouched.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
                RecyclerView owner;
                int itemPosition;
                if (holder != null && (owner = parent) != null) {
                    itemPosition = owner.getChildAdapterPosition(view);
                } else {
                    itemPosition = RecyclerView.NO_POSITION;
                }
                if (itemPosition == RecyclerView.NO_POSITION) return;
                if (adapter.getItemViewType(itemPosition) == 0) {
                    outRect.set(itemSpacing, ui.dimenPx(R.dimen.space_sm),
                            itemSpacing, ui.dimenPx(R.dimen.space_xs));
                } else {
                    outRect.set(itemSpacing, itemSpacing, itemSpacing, itemSpacing);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // The grid starts hidden behind the shimmer until loadData has results.
        recyclerView.setVisibility(View.GONE);
        container.addView(recyclerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A weight of 1 with zero height lets the container take all height left below the title
        // bar.
        root.addView(container,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @Override
    public View getHostView() {
        return root;
    }

    /**
     * Recomputes the column count for the current width. When it differs from the current span
     * count, it is set and every row is rebound; then loadData refreshes the entries each time
     * the page is entered.
     */
    @Override
    public void onEnter() {
        int spanCount = computeSpanCount();
        if (gridLayoutManager.getSpanCount() != spanCount) {
            gridLayoutManager.setSpanCount(spanCount);
            adapter.notifyDataSetChanged();
        }
        loadData();
    }

    /**
     * Performs the same column check as onEnter but does not reload.
     */
    @Override
    public void onLeave() {
        int spanCount = computeSpanCount();
        if (gridLayoutManager.getSpanCount() != spanCount) {
            gridLayoutManager.setSpanCount(spanCount);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the page released. The flag is not cleared anywhere in this class, so every later
     * posted load or thumbnail result is ignored.
     */
    @Override
    public void onReset() {
        released = true;
    }

    /**
     * Shared by all HistoryPage instances and keyed by thumbnail path; the decode callback in
     * onBindViewHolder fills it on the UI thread.
     */
    public static final BitmapCache bitmapCache;

    static {
        // Size in KB: a twelfth of the heap, kept between 4 MB and 16 MB.
        int cacheSizeKb = (int) Math.max(4096L,
                Math.min(16L * 1024L, Runtime.getRuntime().maxMemory() / 1024L / 12L));
        // A 48 MB heap gives 49152 / 12 = 4096 KB, the lower bound, while a 512 MB heap gives
        // 43690, capped to 16384.
        bitmapCache = new BitmapCache(cacheSizeKb);
    }

    /**
     * Reloads every history entry. The DAO is read on the IO executor once App initialization
     * completes, then on the UI thread exactly one of the shimmer, the empty view and the grid is
     * made visible and the adapter is rebuilt (HistoryLoader, then DispatchRunnable 10). An
     * initialization failure leaves the views as they were.
     */
    public void loadData() {
        var app = App.instance;
        if (app == null) return;
        // The shimmer appears only before the first completed load, so reloads after a delete do
        // not flash the placeholder.
        if (!loaded) {
            gridContent.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }
        app.initFuture.whenComplete((ctx, ex) -> {
            if (ex != null) return;
            AppExecutors.io.execute(new HistoryLoader(this, ctx, 0));
        });

    }

    /**
     * Asks for confirmation, then deletes entry through the history DAO on the IO executor and
     * reloads the page on the UI thread. A missing DAO ends silently, and a RuntimeException shows
     * clear_failed.
     */
    public static void confirmDelete(HistoryPage page, HistoryPageEntity entry) {
        DialogHelper.confirm(page.ui,
                page.ui.context.getText(R.string.delete),
                page.ui.context.getText(R.string.history_delete_item_confirm),
                R.string.delete,
                new DispatchRunnable(9, page, entry));

    }

    /**
     * Labels a timestamp's local day as Today or Yesterday, or their Chinese forms when isZh is
     * set. Other days in the current year get a month and day such as 3月5日, and days in other
     * years get the full date with the year. Both dates use the device's zone, so the label
     * follows its clock.
     */
    private static String getSectionHeader(long createdAt, boolean isZh) {
        var zdt = Instant.ofEpochMilli(createdAt).atZone(ZoneId.systemDefault());
        var today = java.time.LocalDate.now(ZoneId.systemDefault());
        var date = zdt.toLocalDate();
        if (date.equals(today)) {
            return isZh ? "今天" : "Today";
        }
        if (date.equals(today.minusDays(1))) {
            return isZh ? "昨天" : "Yesterday";
        }
        boolean sameYear = date.getYear() == today.getYear();
        return sameYear ? zdt.format(dateFormatter) : zdt.format(fullDateFormatter);
    }
}
