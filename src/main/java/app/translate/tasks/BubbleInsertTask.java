package app.translate.tasks;

import android.graphics.RectF;
import android.view.View;

import app.overlay.BubbleOverlayView;

import com.velvevex.core.RectBox;
import com.velvevex.core.TranslatedBubble;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Adds one translated bubble on the main thread. Outside inspect mode it hands the work to the
 * overlay manager.
 */
public final class BubbleInsertTask implements Runnable {
    public final PipelineListener owner;
    public final boolean inspectMode;
    public final TranslatedBubble bubble;
    public final int delay;

    public BubbleInsertTask(PipelineListener owner, boolean inspectMode, TranslatedBubble bubble, int delay) {
        this.owner = owner;
        this.inspectMode = inspectMode;
        this.bubble = bubble;
        this.delay = delay;
    }

    @Override
    public void run() {
        if (inspectMode) {
            BubbleOverlayView bv = owner.service.overlayManager.bubbleView;
            // A bubble with a null or empty rect is dropped without any change to the view.
            if (bubble == null || bubble.rect == null || bubble.rect.isEmpty()) return;
            // Trae la vista al frente: cancela animaciones y la deja opaca y visible.
            bv.animate().cancel();
            bv.setAlpha(1f);
            bv.setVisibility(View.VISIBLE);
            bv.overlaysVisible = true;
            // Quita el rect en desvanecimiento de esta misma burbuja.
            bv.fadingRects.remove(Integer.valueOf(bubble.id));
            RectF renderRect = bv.scaleRect(bubble.rect);
            // Descarta los rects en desvanecimiento que solapan la nueva burbuja (IoU >= 0.35).
            if (!bv.fadingRects.isEmpty()) {
                RectBox renderBox = BubbleOverlayView.toRectBox(renderRect);
                Iterator iterator = bv.fadingRects.entrySet().iterator();
                while (iterator.hasNext()) {
                    // A fading rect overlapping the new bubble by IoU 0.35 or more is treated as
                    // replaced by it.
                    if (renderBox.iou(BubbleOverlayView.toRectBox((RectF) ((Map.Entry) iterator.next()).getValue())) >= 0.35F) {
                        iterator.remove();
                    }
                }
            }
            if (bv.fadingRects.isEmpty()) {
                bv.stopShimmer();
            }
            RectBox uiRect = BubbleOverlayView.toRectBox(bv.scaleRect(bubble.rect));
            if (bv.overlapsBubble(uiRect)) {
                // Ya hay una burbuja en esa posición: solo se redibuja.
                bv.rebuildRects();
                bv.invalidate();
                return;
            }
            // La burbuja aparece con un retardo de 30 ms por posición en la detección.
            Integer targetSlot;
            // A taken id is replaced by the largest key plus one: keys 3 and 7 give 8. With only
            // non-positive keys the new id is 1.
            if (bv.bubbles.containsKey(bubble.id)) {
                // El id ya está en uso: se inserta con el siguiente id libre.
                targetSlot = 0;
                for (Integer k : (Set<Integer>) bv.bubbles.keySet()) if (k != null && k > targetSlot) targetSlot = k;
                targetSlot = targetSlot + 1;
                TranslatedBubble shiftedBubble = new TranslatedBubble(
                        targetSlot, bubble.rect, bubble.vertical,
                        bubble.bgColor, bubble.fgColor,
                        bubble.sourceText, bubble.translatedText,
                        bubble.sourceLang, bubble.phash, bubble.fromCache,
                        bubble.textMask, bubble.maskWidth, bubble.maskHeight);
                // A negative delay counts as 0. Slot 4 appears 120 ms after now, measured on the
                // uptime clock.
                long dupDelay = android.os.SystemClock.uptimeMillis() + Math.max(0, delay) * 30L;
                bv.bubbles.put(targetSlot, bv.buildBubble(shiftedBubble, dupDelay));
            } else {
                long uptime = android.os.SystemClock.uptimeMillis();
                long delayMs = uptime + Math.max(0, delay) * 30L;
                bv.bubbles.put(bubble.id, bv.buildBubble(bubble, delayMs));
            }
            bv.rebuildRects();
            // The redraw waits for the next animation frame.
            bv.postInvalidateOnAnimation();
            return;
        }

        owner.service.overlayManager.showBubble(bubble, delay);
    }
}
