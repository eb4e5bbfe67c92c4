/*
 * Translation card listener that only keeps the OverlayManager that installed it.
 */
package app.overlay;

public final class StateListenerAdapter implements TranslationCard.CardListener {
    public final OverlayManager overlay;

    public StateListenerAdapter(OverlayManager manager) {
        this.overlay = manager;
    }
}
