package ai.onnxruntime.providers;

import app.translate.ChatTranslationClient;

/**
 * The app's kinded marker object (not an ONNX Runtime class). Kind 2 is the chat client's
 * PromptBatching, kind 0 the capture pipeline's Clock; no behaviour is called on it, only the
 * chat client reads the kind.
 */
public final class a_2 implements ChatTranslationClient.PromptBatching, app.translate2.CapturePipeline.Clock {
    public final int a;

    public a_2(int kind) {
        this.a = kind;
    }
}
