package app.translate;

/**
 * The app's kinded marker object. Kind 2 is the chat client's PromptBatching, kind 0 the capture
 * pipeline's Clock; no behaviour is called on it and the kind is not read.
 */
public final class KindedMarker implements ChatTranslationClient.PromptBatching, app.translate2.CapturePipeline.Clock {
    public final int kind;

    public KindedMarker(int kind) {
        this.kind = kind;
    }
}
