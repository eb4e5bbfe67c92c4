/*
 * Bubble inspect listener that only keeps the OverlayManager that installed it.
 */
package app.overlay;

public final class InspectListenerAdapter implements BubbleOverlayView.InspectListener {
    public final OverlayManager overlay;

    public InspectListenerAdapter(OverlayManager manager) {
        this.overlay = manager;
    }
}
