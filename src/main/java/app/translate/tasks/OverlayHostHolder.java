package app.translate.tasks;

import app.overlay.OverlayManager;

import com.velvevex.service.TranslateService;

/**
 * Wraps the service so it can be handed to the overlay manager as its dock callback.
 */
public final class OverlayHostHolder implements OverlayManager.DockCallback {
    public final TranslateService service;
    public OverlayHostHolder(TranslateService service) { this.service = service; }
}
