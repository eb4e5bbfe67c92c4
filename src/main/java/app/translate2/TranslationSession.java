/*
 * Collects the state of one translation run: a detected-box list, the source language, translated
 * bubbles keyed by id, a history list and input/output counters. Bubbles and counters are guarded
 * by a private lock, while the box list and the language are volatile references that are replaced
 * whole. buildResult snapshots everything into a TranslationResult, ordering bubbles by the
 * detected boxes and appending any unmatched ones in insertion order.
 */
package app.translate2;

import app.concurrent.CancelToken;

import com.velvevex.core.DetectedBox;
import com.velvevex.core.ReadingDirection;
import com.velvevex.core.SourceLang;
import com.velvevex.core.TranslatedBubble;
import com.velvevex.core.TranslationResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public final class TranslationSession {

   /**
    * These two are written without the lock; readers see whichever reference was set last.
    */
   public volatile SourceLang sourceLang;
   public volatile List<DetectedBox> detectedBoxes;
    /**
     * Guards bubbles, history, inCount and outCount.
     */
    public final Object lock;
    /**
     * Keyed by bubble id. Putting an existing id replaces the bubble but keeps its first insertion
     * position, which buildResult uses for unmatched bubbles.
     */
    public final LinkedHashMap bubbles;
    public final ArrayList history;
    public final String sessionId;
    public final long startTime;
    public final String label;
    public int inCount;
    public int outCount;

    public TranslationSession(String uri, CancelToken token) {
        this.sourceLang = SourceLang.AUTO;
        this.detectedBoxes = Collections.emptyList();
        this.lock = new Object();
        this.bubbles = new LinkedHashMap();
        this.history = new ArrayList();
        this.sessionId = UUID.randomUUID().toString();
        this.startTime = System.currentTimeMillis();
        // A null uri gives an empty label.
        this.label = uri == null ? "" : uri;
    }

    public static void normalizeDirection(ReadingDirection direction) {
    }

    public final void setDetectedBoxes(ArrayList boxes) {
        // The argument must be non-null. It is copied and then wrapped, so later changes to the
        // caller's list do not reach readers of detectedBoxes.
        this.detectedBoxes = Collections.unmodifiableList(new ArrayList(boxes));
    }

    public final void addBubble(TranslatedBubble bubble) {
        // A null bubble is ignored.
        if (bubble == null) return;
        synchronized (this.lock) {
            this.bubbles.put(bubble.id, bubble);
        }
    }

    public final void setSourceLang(SourceLang lang) {
        // Null maps back to AUTO, so sourceLang is never null.
        this.sourceLang = lang == null ? SourceLang.AUTO : lang;
    }

    public final void recordCounts(int charsIn, int charsOut) {
        synchronized (this.lock) {
            Math.max(0, charsIn);
            Math.max(0, charsOut);
        }
    }

    public final void addCounts(int inDelta, int outDelta) {
        synchronized (this.lock) {
            // Negative deltas count as 0, so the totals never go down; addCounts(5, -3) adds 5 and
            // 0.
            this.inCount += Math.max(0, inDelta);
            this.outCount += Math.max(0, outDelta);
        }
    }

    /**
     * Example: boxes ordered [b2, b1] with bubbles inserted as b1, b3, b2 give [b2, b1] from the
     * boxes, then b3 appended, for [b2, b1, b3].
     */
    public final TranslationResult buildResult(long glossaryPack) {
        // The box list is read once, so the ordering uses a single snapshot even if
        // setDetectedBoxes runs meanwhile.
        List detected = this.detectedBoxes;
        List ordered;
        synchronized (this.lock) {
            if (this.bubbles.isEmpty()) {
                ordered = Collections.emptyList();
            } else {
                ArrayList list = new ArrayList(this.bubbles.size());
                if (!detected.isEmpty()) {
                    Iterator d = detected.iterator();
                    while (d.hasNext()) {
                        DetectedBox box = (DetectedBox) d.next();
                        TranslatedBubble bubble = (TranslatedBubble) this.bubbles.get(box.id);
                        if (bubble != null) {
                            list.add(bubble);
                        }
                    }
                }
                // The second pass runs only when some bubble had no matching box id; contains
                // makes it quadratic in the bubble count.
                if (list.size() < this.bubbles.size()) {
                    Collection values = this.bubbles.values();
                    Iterator v = values.iterator();
                    while (v.hasNext()) {
                        TranslatedBubble bubble = (TranslatedBubble) v.next();
                        if (!list.contains(bubble)) {
                            list.add(bubble);
                        }
                    }
                }
                ordered = Collections.unmodifiableList(list);
            }
        }
        synchronized (this.lock) {
            // History is copied so the result does not follow later changes, and a negative
            // glossaryPack becomes 0.
            return new TranslationResult(this.sessionId, ordered, new ArrayList(this.history), this.inCount, this.outCount, Math.max(0L, glossaryPack));
        }
    }
}
