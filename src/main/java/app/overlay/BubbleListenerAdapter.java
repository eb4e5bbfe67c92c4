/*
 * Scrim dismiss listener that only keeps the OverlayManager that installed it.
 */
package app.overlay;

public final class BubbleListenerAdapter implements ScrimOverlay.DismissListener {
    public final OverlayManager overlay;

    public BubbleListenerAdapter(OverlayManager manager) {
        this.overlay = manager;
    }
}
