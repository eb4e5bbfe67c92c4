/*
 * Carries out the translation card's button actions: dismiss, copy, re-translate and close, chosen
 * by the kind fixed at construction. It reaches the overlay through the card's listener and the
 * capture service through the overlay's callback. It assumes the listener is a
 * StateListenerAdapter and the callback a ServiceHolder; any other type throws ClassCastException
 * on click. A missing listener, callback, bubble or pipeline makes the action do nothing.
 */
package app.overlay;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.velvevex.R;
import com.velvevex.core.TranslatedBubble;
import com.velvevex.service.TranslateService;

import app.translate.tasks.ServiceHolder;
import app.translate2.TranslationPipeline;
import app.concurrent.AppExecutors;

/** Click handler for the translation card's buttons; {@code kind} selects the action. */
public final class CardActionListener implements View.OnClickListener {

    /**
     * 0 is the header close icon, 1 copy, 2 re-translate; any other value, including the 3 used by
     * the close chip, runs the dismiss path.
     */
    public final int kind;
    public final TranslationCard card;

    public CardActionListener(TranslationCard card, int kind) {
        this.kind = kind;
        this.card = card;
    }

    @Override public void onClick(View v) {
        switch (kind) {
            case 0: {
                // Dismiss clears the overlay's selection first, then ends inspect mode on the
                // capture pipeline so the service leaves the tapped-bubble state.
                TranslationCard.CardListener l = card.listener;
                if (l != null) {
                    ((StateListenerAdapter) l).overlay.clearSelection();
                    OverlayManager.DockCallback c = ((StateListenerAdapter) l).overlay.callback;
                    if (c != null) ((ServiceHolder) c).service.pipeline.finishInspect();
                }
                break;
            }
            case 1: {
                // Copy needs a bound bubble; with none, the click is ignored and no message is
                // shown.
                TranslatedBubble bubble = card.bubble;
                if (bubble != null) {
                    String text = bubble.translatedText;
                    ClipboardManager clipboard = (ClipboardManager) card.getContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        // A null translation is copied as an empty string, so the clipboard is
                        // still replaced and the confirmation still appears.
                        clipboard.setPrimaryClip(ClipData.newPlainText("XXMangaTrans", text == null ? "" : text));
                    }
                    // The confirmation is shown only when a listener is set, even though the copy
                    // itself has already happened.
                    TranslationCard.CardListener l = card.listener;
                    if (l != null) {
                        ((StateListenerAdapter) l).overlay.showMessage(((StateListenerAdapter) l).overlay.appContext.getString(R.string.copied), false, null, null);
                    }
                }
                break;
            }
            case 2: {
                // Re-translation needs the bubble, the service and its translation pipeline; any
                // null link drops the click silently.
                TranslatedBubble bubble = card.bubble;
                if (bubble != null) {
                    TranslationCard.CardListener l = card.listener;
                    OverlayManager.DockCallback c = l != null ? ((StateListenerAdapter) l).overlay.callback : null;
                    if (c != null) {
                        TranslateService svc = ((ServiceHolder) c).service;
                        TranslationPipeline p = svc.translationPipeline;
                        if (p != null) {
                            // The work runs on the network executor, so the click handler returns
                            // at once and the main thread is not blocked by the request.
                            AppExecutors.network.execute(new app.task.ThreeArgRunnable(svc, p, bubble, 19));
                        }
                    }
                }
                break;
            }
            // Same steps as case 0, so the close chip and the header close icon behave the same
            // way.
            default: {
                TranslationCard.CardListener l = card.listener;
                if (l != null) {
                    ((StateListenerAdapter) l).overlay.clearSelection();
                    OverlayManager.DockCallback c = ((StateListenerAdapter) l).overlay.callback;
                    if (c != null) ((ServiceHolder) c).service.pipeline.finishInspect();
                }
                break;
            }
        }
    }
}
