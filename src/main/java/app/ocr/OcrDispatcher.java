/*
 * Turns detected text boxes on one bitmap into OcrItem results. Each call picks one engine by
 * source language, then recognizes every OcrInput either on the calling thread or as OcrTask jobs
 * on the executor. Either way each input goes through recognizeItem, which crops the box with
 * cropRegion, runs the engine, cleans the text for the language and sizes it with
 * estimateTextSize. A CancelToken is checked between steps, and cancellation surfaces as
 * CancellationException. close shuts whichever of the three engines were supplied.
 */
package app.ocr;

import android.graphics.Bitmap;

import app.concurrent.CancelToken;

import com.velvevex.core.DetectedBox;
import com.velvevex.core.OcrItem;
import com.velvevex.core.RectBox;
import com.velvevex.core.SourceLang;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;

public final class OcrDispatcher implements Closeable {
    /**
     * Used for JA when the native engine is not preferred or does not report itself available.
     */
    public final MangaOcrEngine japaneseEngine;
    /**
     * Chosen for JA only when preferNativeEngine is true and this engine is non-null and
     * available.
     */
    public final NativeOcrEngine nativeEngine;
    /**
     * Handles every language except JA; a null language has already been mapped to JA by then.
     */
    public final MlKitOcrEngine mlKitEngine;
    /**
     * When null, every request runs sequentially on the caller's thread.
     */
    public final ExecutorService executor;
    public final int parallelism;

    public OcrDispatcher(final MangaOcrEngine japaneseEngine, final NativeOcrEngine nativeEngine, final MlKitOcrEngine mlKitEngine, final ThreadPoolExecutor executor) {
        this.japaneseEngine = japaneseEngine;
        this.nativeEngine = nativeEngine;
        this.mlKitEngine = mlKitEngine;
        this.executor = executor;
        // This always evaluates to 3, so the parallel path runs whenever an executor exists and
        // there is more than one input.
        this.parallelism = Math.max(1, Math.min(3, 3));
    }

    /**
     * A null token never counts as cancelled; a cancelled one becomes CancellationException, which
     * both recognizeAll and OcrTask rely on to unwind.
     */
    public static void throwIfCancelled(final CancelToken signal) {
        if (signal != null) {
            if (signal.isCancelled()) {
                throw new CancellationException("OCR cancelled");
            }
        }
    }

    /**
     * Cancels with interruption so tasks blocked in Semaphore.acquire or inside an engine are
     * interrupted; futures that have already finished are unaffected.
     */
    public static void cancelAll(final ArrayList<Future<OcrItem>> list) {
        for (final Future future : list) {
            future.cancel(true);
        }
    }

    /**
     * After this the ML Kit engine reports itself unavailable, so a later recognizeAll that picks
     * it throws IllegalStateException.
     */
    @Override
    public void close() {
        if (this.japaneseEngine != null) {
            this.japaneseEngine.close();
        }
        if (this.nativeEngine != null) {
            this.nativeEngine.close();
        }
        if (this.mlKitEngine != null) {
            this.mlKitEngine.close();
        }
    }

    /**
     * Returns an empty list for a null bitmap or no inputs; otherwise returns the items in input
     * order, leaving out inputs that yield no text.
     */
    public final List<OcrItem> recognizeAll(final Bitmap bitmap, final ArrayList<OcrInput> list, final SourceLang sourceLang, final boolean preferNativeEngine, final CancelToken cancelSignal) {
        if (bitmap != null) {
            if (!list.isEmpty()) {
                throwIfCancelled(cancelSignal);
                // A null language selects the Japanese engines, but the original sourceLang,
                // possibly null, is what gets passed on, so recognizeItem then only trims the
                // text.
                SourceLang ja;
                if (sourceLang != null) {
                    ja = sourceLang;
                }
                else {
                    ja = SourceLang.JA;
                }
                OcrEngine engine;
                if (ja == SourceLang.JA) {
                    if (preferNativeEngine) {
                        if (this.nativeEngine != null && this.nativeEngine.isAvailable()) {
                            engine = this.nativeEngine;
                        }
                        else {
                            engine = this.japaneseEngine;
                        }
                    }
                    else {
                        engine = this.japaneseEngine;
                    }
                }
                else {
                    engine = this.mlKitEngine;
                }
                // The message uses the caller's sourceLang, so it shows null when no language was
                // given.
                if (engine == null || !engine.isAvailable()) {
                    throw new IllegalStateException("OCR engine unavailable for language: " + sourceLang);
                }
                // A single input, or no executor, runs inline instead of going through the pool.
                if (this.executor != null && list.size() != 1 && this.parallelism != 1) {
                    // This per-call semaphore caps concurrent engine work at parallelism, even if
                    // the pool has more threads.
                    final Semaphore semaphore = new Semaphore(this.parallelism);
                    final ArrayList<Future<OcrItem>> futures = new ArrayList<>(list.size());
                    for (final OcrInput input : list) {
                        final OcrTask command = new OcrTask(this, cancelSignal, semaphore, bitmap, input, sourceLang, engine);
                        futures.add(this.executor.submit(command));
                    }
                    final ArrayList<OcrItem> results = new ArrayList<>(list.size());
                    try {
                        // Waiting on the futures in submission order keeps the results in input
                        // order, whatever order the tasks finish in.
                        for (final Future<OcrItem> future : futures) {
                            throwIfCancelled(cancelSignal);
                            final OcrItem item = future.get();
                            if (item != null) {
                                results.add(item);
                            }
                        }
                    }
                    catch (final InterruptedException ex) {
                        // Restores the interrupt flag that InterruptedException cleared, stops the
                        // remaining tasks and reports the interruption as a cancellation.
                        Thread.currentThread().interrupt();
                        cancelAll(futures);
                        throw new CancellationException("OCR interrupted");
                    }
                    catch (final ExecutionException ex2) {
                        // Only a cancellation inside a task is propagated; other task failures end the wait
                        // and the items collected so far are returned.
                        if (ex2.getCause() instanceof CancellationException) {
                            cancelAll(futures);
                            throw (CancellationException) ex2.getCause();
                        }
                    }
                    catch (final CancellationException ex3) {
                        // Reached from throwIfCancelled or from get on a future that was
                        // cancelled; the remaining tasks are cancelled before the exception is
                        // rethrown.
                        cancelAll(futures);
                        throw ex3;
                    }
                    return results;
                }
                // Sequential path: the same per-item work as OcrTask, without the semaphore.
                final ArrayList<OcrItem> results = new ArrayList<>(list.size());
                for (final OcrInput ocrInput : list) {
                    throwIfCancelled(cancelSignal);
                    final OcrItem item = recognizeItem(bitmap, ocrInput, sourceLang, engine);
                    if (item != null) {
                        results.add(item);
                    }
                }
                return results;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns null for a null bitmap or box; otherwise the caller owns the returned bitmap.
     */
    public static Bitmap cropRegion(final Bitmap bitmap, final RectBox rectBox) {
        if (bitmap != null) {
            if (rectBox != null) {
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
                // Pads the box by 4% of its width and height on each side, then clamps it to the
                // bitmap. Example: box (100,50)-(300,150) in a 1000x800 bitmap pads 8 and 4
                // pixels, giving left 92, top 46, right 308, bottom 154, a 216x108 crop.
                final float n = rectBox.width() * 0.04f;
                final float n2 = rectBox.height() * 0.04f;
                final int index = Math.max(0, Math.min(width - 1, Math.floorDiv((int)Math.floor(rectBox.left - n), 1)));
                final int index2 = Math.max(0, Math.min(height - 1, Math.floorDiv((int)Math.floor(rectBox.top - n2), 1)));
                // Right and bottom stay at least one pixel past left and top. A box lying wholly
                // outside the bitmap, for example left 2000 in a 1000-wide bitmap, therefore still
                // gives a one-pixel-wide crop at the edge.
                final int index3 = Math.max(index + 1, Math.min(width, (int)Math.ceil(rectBox.right + n)));
                final int index4 = Math.max(index2 + 1, Math.min(height, (int)Math.ceil(rectBox.bottom + n2)));
                final int n3 = index3 - index;
                final int n4 = index4 - index2;
                if (n3 > 0 && n4 > 0) {
                    return Bitmap.createBitmap(bitmap, index, index2, n3, n4);
                }
            }
        }
        return null;
    }

    public static OcrItem recognizeItem(final Bitmap bitmap, final OcrInput input, final SourceLang sourceLang, final OcrEngine engine) {
        if (input != null) {
            final DetectedBox box = input.box;
            if (box != null) {
                String text = input.text;
                if (text == null) {
                    // An input without preset text is read from a crop; preset text skips the
                    // engine entirely.
                    final Bitmap crop = cropRegion(bitmap, box.rect);
                    if (crop == null) {
                        return null;
                    }
                    try {
                        text = engine.recognizeText(crop, box, sourceLang);
                    }
                    catch (final Exception ex) {
                        // Any engine exception becomes empty text, so only this item is dropped
                        // and the rest of the batch goes on.
                        text = "";
                    }
                    finally {
                        // createBitmap can return the source bitmap itself when the crop covers
                        // all of it; recycling that would break the caller's bitmap and the other
                        // tasks sharing it.
                        if (crop != bitmap) {
                            crop.recycle();
                        }
                    }
                }
                String cleanText;
                if (text != null && !text.isEmpty()) {
                    if (sourceLang == SourceLang.JA) {
                        cleanText = MangaOcrEngine.cleanText(text);
                    }
                    else if (sourceLang == SourceLang.KO) {
                        cleanText = MlKitOcrEngine.collapseLines(text);
                    }
                    else if (sourceLang == SourceLang.EN) {
                        cleanText = MlKitOcrEngine.formatEnglish(text);
                    }
                    else {
                        cleanText = text.trim();
                    }
                }
                else {
                    cleanText = "";
                }
                if (cleanText.isEmpty()) {
                    return null;
                }
                final int estimateTextSize = estimateTextSize(box.rect, cleanText);
                // Keeps both the raw engine text and the cleaned text; input.sequence is copied
                // through unchanged.
                return new OcrItem(box.id, box, text, cleanText, sourceLang, input.sequence, estimateTextSize);
            }
        }
        return null;
    }

    // Estimates a text size from the box area and the text length.
    public static int estimateTextSize(RectBox box, String text) {
        int baseSize = 12;
        if (text != null) {
            // The base size grows with character count and never drops below 4: 10 characters give
            // round(11.5) = 12.
            baseSize = Math.max(4, Math.round(text.length() * 1.15f));
        }
        if (box != null && !(box.area() <= 0f)) {
            // Example: a box of area 20000 gives round(61.7) = 62. With 10 characters the limit is
            // 16, so the result is min(62, 16) = 16, inside the 4 to 60 clamp.
            int boxHeight = Math.max(4, Math.round(box.area() / 324.0f));
            int textHeightLimit = Math.max(6, baseSize + 4);
            return Math.max(4, Math.min(60, Math.min(boxHeight, textHeightLimit)));
        }
        // With no box or a non-positive area, null text gives 12 and other text gives the base
        // size capped at 40.
        return Math.min(40, baseSize);
    }

    /**
     * One box to recognize; a non-null text bypasses OCR and is only cleaned.
     */
    public static final class OcrInput {
        public final DetectedBox box;
        public final long sequence;
        public final String text;

        public OcrInput(final DetectedBox box, final long sequence, final String text) {
            this.box = box;
            this.sequence = sequence;
            this.text = text;
        }

    }
}
