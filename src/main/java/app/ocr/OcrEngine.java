/*
 * Common contract for the OCR back ends the dispatcher chooses between: recognizeText reads one
 * crop, and isAvailable decides whether the dispatcher may use the engine.
 */
package app.ocr;

import ai.onnxruntime.OrtException;

import android.graphics.Bitmap;

import com.velvevex.core.DetectedBox;
import com.velvevex.core.SourceLang;

import java.io.Closeable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface OcrEngine extends Closeable {
    String recognizeText(Bitmap bitmap, DetectedBox box, SourceLang lang) throws OrtException, InterruptedException, ExecutionException, TimeoutException;
    boolean isAvailable();
}
