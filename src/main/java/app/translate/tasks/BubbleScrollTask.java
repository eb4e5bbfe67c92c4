/*
 * Shifts every rendered bubble and fading rectangle on the overlay vertically by a scroll offset
 * in screen pixels, drops those that leave the viewport, then redraws. Screen bounds move by the
 * raw offset while each bubble's source rect moves by the offset divided by scaleY, which keeps
 * both coordinate spaces aligned. The selection is cleared first, even when the offset turns out
 * to be unusable or nothing is shown.
 */
package app.translate.tasks;

import app.overlay.BubbleOverlayView;
import app.overlay.OverlayManager;

public final class BubbleScrollTask implements Runnable {
    public final ServiceHolder holder;
    public final float offset;

    public BubbleScrollTask(ServiceHolder holder, float offsetY) {
        this.holder = holder;
        this.offset = offsetY;
    }

    @Override
    public void run() {
        OverlayManager om = holder.service.overlayManager;
        // Scroll invalida la selección.
        om.clearSelection();
        BubbleOverlayView bv = om.bubbleView;
        float dy = offset;
        // NaN, infinite or zero offsets return before anything moves; the selection has already
        // been cleared by then.
        if (Float.isNaN(dy) || Float.isInfinite(dy) || dy == 0f) return;
        if (bv.bubbles.isEmpty() && bv.fadingRects.isEmpty()) return;
        // Falls back to the stored viewportHeight while the view has no laid-out height; if both
        // are 0, the off-screen tests below are false, so nothing is dropped, only moved.
        float viewportHeight = bv.getHeight() > 0 ? bv.getHeight() : bv.viewportHeight;
        // dy está en px de pantalla; scaleY lo convierte al espacio de origen de las burbujas.
        float dySource = bv.scaleY > 0f ? dy / bv.scaleY : dy;

        // Example: with scaleY 2, a 40 px scroll moves bounds by 40 and the source rect by 20;
        // with scaleY 0 or less both move by 40.
        java.util.Iterator<java.util.Map.Entry<Integer, BubbleOverlayView.RenderedBubble>> it = bv.bubbles.entrySet().iterator();
        while (it.hasNext()) {
            BubbleOverlayView.RenderedBubble bubble = it.next().getValue();
            bubble.bounds.offset(0, dy);
            bubble.offsetY += dy;
            // A bubble is dropped only once it is wholly outside: with a 1000 px viewport, top 990
            // and bottom 1040 stays, while top 1000 is removed.
            float top = bubble.bounds.top;
            float bottom = bubble.bounds.bottom;
            // Fuera del rango visible: se descarta la burbuja.
            boolean offScreen = viewportHeight > 0 && (bottom <= 0 || top >= viewportHeight);
            if (offScreen) {
                // Si era la burbuja seleccionada, se limpia la selección.
                if (bubble.bubble.id == bv.selectedBubbleId) {
                    bv.selectedBubbleId = -1;
                }
                // Removal goes through the iterator so the map can shrink while it is being
                // walked.
                it.remove();
                continue;
            }
            // Desplaza también el rect en coordenadas de origen.
            com.velvevex.core.RectBox r = bubble.bubble.rect;
            com.velvevex.core.RectBox migrated = new com.velvevex.core.RectBox(
                    r.left, r.top + dySource, r.right, r.bottom + dySource);
            // A new TranslatedBubble is built that copies every other field and keeps the id, so
            // only the rect changes and the map key still matches.
            bubble.bubble = new com.velvevex.core.TranslatedBubble(
                    bubble.bubble.id, migrated, bubble.bubble.vertical,
                    bubble.bubble.bgColor, bubble.bubble.fgColor,
                    bubble.bubble.sourceText, bubble.bubble.translatedText,
                    bubble.bubble.sourceLang, bubble.bubble.phash,
                    bubble.bubble.fromCache, bubble.bubble.textMask,
                    bubble.bubble.maskWidth, bubble.bubble.maskHeight);
        }
        // Desplaza también los rects en desvanecimiento y descarta los que salen de pantalla.
        if (!bv.fadingRects.isEmpty()) {
            java.util.Iterator<java.util.Map.Entry<Integer, android.graphics.RectF>> fadingIt = bv.fadingRects.entrySet().iterator();
            while (fadingIt.hasNext()) {
                android.graphics.RectF r = fadingIt.next().getValue();
                r.offset(0, dy);
                float t = r.top;
                float b = r.bottom;
                if (viewportHeight > 0 && (b <= 0 || t >= viewportHeight)) {
                    fadingIt.remove();
                }
            }
            // Once no fading rects remain, the shimmer is stopped, as the insert path also does.
            if (bv.fadingRects.isEmpty()) bv.stopShimmer();
        }
        // Derived rects are rebuilt from the moved bubbles before the redraw is requested.
        bv.rebuildRects();
        bv.invalidate();
    }
}
