package app.translate.tasks;

import app.overlay.OverlayManager;

import com.velvevex.service.TranslateService;

/**
 * Wraps the service so it can be handed to the overlay manager as its dock callback; being a
 * ServiceHolder too, the same object is the capture pipeline's dispatcher.
 */
public final class OverlayHostHolder extends ServiceHolder implements OverlayManager.DockCallback {
    public OverlayHostHolder(TranslateService service) { super(service); }
}
