/*
 * Applies a snapshot of cache state to a CachePage. It sets both switches, writes the page and
 * item counts into the count labels, and rebuilds the recent-entries list from scratch. Each entry
 * becomes a row with translated text, a detail caption and a delete button wired to a FieldSpec. A
 * null or empty list shows a placeholder caption instead. Nothing happens once the page is no
 * longer active.
 */
package app.settings;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.LayoutHelper;
import com.velvevex.R;
import com.velvevex.data.CacheEntity;

import java.util.List;

public final class CacheListUpdater implements Runnable {
    public final CachePage page;
    public final boolean persistent;
    public final boolean saveHistory;
    /**
     * Shown on both the browse-history label and the clear-all label.
     */
    public final int pageCount;
    /**
     * Shown only on the clear-cache label.
     */
    public final int itemCount;
    public final List entries;

    public CacheListUpdater(CachePage page, boolean persistent, boolean saveHistory, int pageCount, int itemCount, List entries) {
        this.page = page;
        this.persistent = persistent;
        this.saveHistory = saveHistory;
        this.pageCount = pageCount;
        this.itemCount = itemCount;
        this.entries = entries;
    }

    @Override
    public void run() {
        CachePage cachePage = this.page;
        // CachePage.onReset clears active, so if this runs after the page has been reset, no views
        // are changed.
        if (cachePage.active) {
            // updating is true only during these two setChecked calls, so any switch listener that
            // reads it can tell the change came from this snapshot.
            cachePage.updating = true;
            cachePage.persistentSwitch.setChecked(this.persistent);
            cachePage.historySwitch.setChecked(this.saveHistory);
            cachePage.updating = false;
            StringBuilder sb = new StringBuilder();
            sb.append(this.pageCount);
            sb.append(" 页");
            String str = sb.toString();
            TextView textView = cachePage.browseCountView;
            // Count labels come from findCountView and can be null when a row has fewer than two
            // children, so each one is checked before use.
            if (textView != null) {
                textView.setText(str);
            }
            StringBuilder sb2 = new StringBuilder();
            sb2.append(this.itemCount);
            sb2.append(" 条");
            String str2 = sb2.toString();
            TextView textView2 = cachePage.clearCountView;
            if (textView2 != null) {
                textView2.setText(str2);
            }
            StringBuilder sb3 = new StringBuilder();
            sb3.append(this.pageCount);
            sb3.append(" 页");
            String str3 = sb3.toString();
            TextView textView3 = cachePage.clearAllCountView;
            if (textView3 != null) {
                textView3.setText(str3);
            }
            LinearLayout recentContainer = cachePage.recentContainer;
            // Old rows are removed first so that repeated refreshes do not stack duplicate
            // entries.
            recentContainer.removeAllViews();
            List list = this.entries;
            LayoutHelper u = cachePage.ui;
            if (list != null && !list.isEmpty()) {
                int i = 0;
                while (i < this.entries.size()) {
                    // A divider goes before every row except the first, so n entries get n-1
                    // dividers.
                    if (i > 0) {
                        recentContainer.addView(u.createDivider());
                    }
                    // Each element is cast to CacheEntity, so an element of any other type throws
                    // ClassCastException.
                    CacheEntity entity = (CacheEntity) this.entries.get(i);
                    LinearLayout row = u.createRow();
                    u.applyPadding(row, R.dimen.space_14, R.dimen.space_10);
                    LinearLayout text = u.createColumn();
                    String str4 = entity.translatedText;
                    // A null translation shows as an empty line rather than failing.
                    if (str4 == null) {
                        str4 = "";
                    }
                    TextView translated = u.createBodyText(str4);
                    translated.setTypeface(LayoutHelper.boldTypeface);
                    translated.setMaxLines(2);
                    translated.setEllipsize(TextUtils.TruncateAt.END);
                    text.addView(translated);
                    String detailText;
                    // With non-blank source text the caption is source and model. For example,
                    // source "abc " with a null model gives "abc · ". Otherwise the language takes
                    // the source's place.
                    if (entity.sourceText != null && !entity.sourceText.trim().isEmpty()) {
                        StringBuilder sb4 = new StringBuilder();
                        sb4.append(entity.sourceText.trim());
                        sb4.append(" · ");
                        String str5 = entity.model;
                        if (str5 != null) {
                            detailText = str5.trim();
                        } else {
                            detailText = "";
                        }
                        sb4.append(detailText);
                        detailText = sb4.toString();
                    } else {
                        StringBuilder sb5 = new StringBuilder();
                        String a = entity.lang;
                        if (a == null) {
                            a = "";
                        }
                        sb5.append(a.trim());
                        sb5.append(" · ");
                        String str7 = entity.model;
                        if (str7 != null) {
                            detailText = str7.trim();
                        } else {
                            detailText = "";
                        }
                        sb5.append(detailText);
                        detailText = sb5.toString();
                    }
                    TextView detail = u.createCaption(detailText);
                    detail.setSingleLine(true);
                    detail.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    plp.topMargin = u.dimenPx(R.dimen.space_xxs);
                    text.addView(detail, plp);
                    // Zero width with weight 1 lets the text column take all the space left beside
                    // the fixed-size delete button.
                    row.addView(text,
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    LinearLayout.LayoutParams deleteLp = new LinearLayout.LayoutParams(u.dimenPx(R.dimen.touch_min),
                            u.dimenPx(R.dimen.touch_min));
                    deleteLp.leftMargin = u.dimenPx(R.dimen.space_xs);
                    // Each delete button gets a FieldSpec of kind 0, bound to this page and to
                    // this row's entity.
                    row.addView(
                            u.createIconButton(R.drawable.ic_delete, R.color.text_muted, R.string.delete,
                                    new FieldSpec(cachePage, entity, 0)),
                            deleteLp);
                    recentContainer.addView(row,
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                    i += 1;
                }
            } else {
                // Null and empty lists both end up at this single placeholder.
                TextView empty = u.createCaption(R.string.cache_empty);
                u.applyPadding(empty, R.dimen.space_14, R.dimen.space_14);
                recentContainer.addView(empty, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
