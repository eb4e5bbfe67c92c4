package app.translate2;

import com.velvevex.core.TranslatedBubble;

/**
 * Callbacks of the chat translation client: each bubble is handed over as soon as its line of
 * the reply has been parsed.
 */
public final class Callbacks {

    public interface BubbleCallback {
        void onBubble(TranslatedBubble bubble);
    }
}
