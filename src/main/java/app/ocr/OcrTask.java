/*
 * Runs one dispatcher item on an executor thread. It shares a per-call semaphore with its sibling
 * tasks, so at most parallelism of them run recognizeItem at once, and it checks the cancel token
 * before and after waiting for a permit.
 */
package app.ocr;

import android.graphics.Bitmap;

import app.concurrent.CancelToken;

import com.velvevex.core.OcrItem;
import com.velvevex.core.SourceLang;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

public final class OcrTask implements Callable<OcrItem> {
    public final CancelToken cancelSignal;
    public final Semaphore semaphore;
    public final Bitmap bitmap;
    public final OcrDispatcher.OcrInput input;
    public final SourceLang lang;
    public final OcrEngine engine;
    public final OcrDispatcher processor;

    public OcrTask(final OcrDispatcher processor, final CancelToken cancelSignal, final Semaphore semaphore, final Bitmap bitmap, final OcrDispatcher.OcrInput input, final SourceLang lang, final OcrEngine engine) {
        this.processor = processor;
        this.cancelSignal = cancelSignal;
        this.semaphore = semaphore;
        this.bitmap = bitmap;
        this.input = input;
        this.lang = lang;
        this.engine = engine;
    }

    @Override
    public OcrItem call() throws InterruptedException {
        final Bitmap bitmap = this.bitmap;
        final OcrDispatcher.OcrInput input = this.input;
        final SourceLang lang = this.lang;
        final OcrEngine engine = this.engine;

        final CancelToken signal = this.cancelSignal;
        OcrDispatcher.throwIfCancelled(signal);
        final Semaphore sem = this.semaphore;
        // Acquired outside the try, so a permit is released only if it was actually taken; an
        // interrupt from cancelAll while waiting ends the task with InterruptedException.
        sem.acquire();
        try {
            // Checked again because the token may have been cancelled while this task waited for a
            // permit.
            OcrDispatcher.throwIfCancelled(signal);
            return OcrDispatcher.recognizeItem(bitmap, input, lang, engine);
        }
        finally {
            sem.release();
        }
    }
}
