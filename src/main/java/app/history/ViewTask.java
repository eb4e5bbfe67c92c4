/*
 * A Runnable holding five untyped slots whose meaning is chosen by kind. Kind 0 puts a loaded
 * thumbnail into a list row. Kind 1 saves a finished translation and its bubbles to history, then
 * recycles the page bitmap. Kind 2 refits a showing dialog's width to the window. Any other kind
 * opens the app update prompt. Each branch casts the slots to the types it needs, so the
 * constructor arguments must match the kind.
 */
package app.history;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import app.translate2.TranslationPipeline;
import app.translate2.TranslationSession;
import app.ui.LayoutHelper;
import app.ui.WindowSizeUtils;

import com.velvevex.R;
import com.velvevex.core.TranslatedBubble;
import com.velvevex.core.TranslationResult;
import com.velvevex.data.AppSettings;
import com.velvevex.data.HistoryBubbleEntity;
import com.velvevex.data.HistoryPageEntity;
import com.velvevex.update.AppUpdatePrompt;
import com.velvevex.update.UpdateClient;

import java.util.ArrayList;
import java.util.Objects;

public final class ViewTask implements Runnable {
    public final int kind;
    /**
     * Slot meaning depends on kind. A wrong type for the chosen kind fails with a
     * ClassCastException in run, not at construction.
     */
    public final Object owner2;
    public final Object target;
    public final Object payload;
    public final Object tag;
    public final Object source;

    public ViewTask(HistoryPage owner, ImageView target, String tag, Bitmap payload, ImageView source) {
        this.kind = 0;
        this.owner2 = owner;
        this.target = target;
        this.tag = tag;
        this.payload = payload;
        this.source = source;
    }

    /**
     * Takes any kind. For kind 2 the slots must be a Dialog, a LayoutHelper, an anchor View as
     * source, a Window as tag and the content View as payload.
     */
    public ViewTask(Object owner, LayoutHelper target, Object source, Object tag, Object payload, int kind) {
        this.kind = kind;
        this.owner2 = owner;
        this.target = target;
        this.source = source;
        this.tag = tag;
        this.payload = payload;
    }

    public ViewTask(TranslationPipeline translationPipeline, TranslationSession translationSession, String str, TranslationResult translationResult, Bitmap bitmap) {
        this.kind = 1;
        this.owner2 = translationPipeline;
        this.target = translationSession;
        this.tag = str;
        this.source = translationResult;
        this.payload = bitmap;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HistoryPage history = (HistoryPage) this.owner2;
                ImageView imageView = (ImageView) this.target;
                String str = (String) this.tag;
                Bitmap bitmap = (Bitmap) this.payload;
                ImageView imageView2 = (ImageView) this.source;
                // The row's ImageView may have been rebound to another key while the bitmap
                // loaded. If its tag no longer equals the requested key, the result is dropped.
                if (!history.released && Objects.equals(imageView.getTag(), str)) {
                    // A usable bitmap hides the placeholder view (GONE). A null or recycled one
                    // leaves the placeholder VISIBLE.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        imageView2.setVisibility(8);
                        imageView.setImageBitmap(bitmap);
                        break;
                    } else {
                        imageView2.setVisibility(0);
                        break;
                    }
                }
                break;
            case 1:
                TranslationPipeline p = (TranslationPipeline) this.owner2;
                TranslationSession session = (TranslationSession) this.target;
                String bubbleIdentity = (String) this.tag;
                TranslationResult request = (TranslationResult) this.source;
                Bitmap bitmap2 = (Bitmap) this.payload;
                try {
                    // Nothing is saved when there is no DAO or the result has no bubbles.
                    if (p.mangaDao != null && !request.bubbles.isEmpty()) {
                        AppSettings settings = p.appSettings;
                        // Missing settings count as history saving being on.
                        if (settings == null || settings.isSaveHistoryEnabled()) {
                            String saveThumbnail = p.saveThumbnail(session.sessionId, bitmap2);
                            String str2 = session.label;
                            // A non-empty session label replaces the given string in this slot,
                            // and the original string is still passed as the next argument.
                            if (str2 != null && !str2.isEmpty()) {
                                bubbleIdentity = session.label;
                            }
                            com.velvevex.data.HistoryPageEntity historyPageEntity = new HistoryPageEntity(session.sessionId, 0L, bubbleIdentity, (String) this.tag, session.sourceLang, saveThumbnail, request.bubbles.size(), request.promptTokens, request.completionTokens, request.elapsedMs, session.startTime);
                            ArrayList historyBubbles = new ArrayList(request.bubbles.size());
                            for (TranslatedBubble bubble : request.bubbles) {
                                historyBubbles.add(HistoryBubbleEntity.fromBubble(session.sessionId, bubble));
                            }
                            p.mangaDao.saveHistoryPageWithBubbles(historyPageEntity, historyBubbles);
                        }
                    }
                } catch (RuntimeException e) {
                    // saving history is best-effort
                } finally {
                    // The bitmap goes to recycleSafely on every path, including skipped saves and
                    // failures, so the bitmap is this task's to release.
                    TranslationPipeline.recycleSafely(bitmap2);
                }
                break;
            case 2:
                Dialog dialog = (Dialog) this.owner2;
                LayoutHelper ui = (LayoutHelper) this.target;
                View anchor = (View) this.source;
                Window window = (Window) this.tag;
                View content = (View) this.payload;
                // The dialog may have been dismissed before this ran, and then nothing is changed.
                if (dialog.isShowing()) {
                    int available = WindowSizeUtils.availableWidth(ui.context, anchor);
                    int spacing = ui.dimenPx(R.dimen.space_lg);
                    int maxWidth = ui.dimenPx(R.dimen.dialog_max_width);
                    int margin = Math.max(0, spacing);
                    int width = Math.max(1, maxWidth);
                    // keep a margin on both sides when the window is narrower than the max width
                    if (available > 0) {
                        // With 1000 px available, 48 px spacing and a 1200 px maximum, the width
                        // is min(1000 − 96, 1200) = 904. When the available width is 0 or less,
                        // the maximum is used. Negative spacing counts as 0.
                        width = Math.min(Math.max(1, available - margin * 2), width);
                    }
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    // If the width already matches, only the content is laid out again. Otherwise
                    // setLayout applies the width with a height of -2, which is WRAP_CONTENT.
                    if (attributes != null && attributes.width == width) {
                        content.requestLayout();
                    } else {
                        window.setLayout(width, -2);
                    }
                }
                break;
            default:
                // Every kind other than 0, 1 and 2 ends here.
                AppUpdatePrompt.launch((Activity) this.owner2, (LayoutHelper) this.target, (UpdateClient) this.source, (AppSettings) this.tag, (com.velvevex.update.UpdateClient.Release) this.payload);
                break;
        }
    }
}
