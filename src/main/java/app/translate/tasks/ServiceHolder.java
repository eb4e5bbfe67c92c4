package app.translate.tasks;

import app.translate2.CapturePipeline;

import com.velvevex.service.TranslateService;

/**
 * Wraps the service so it can be handed to the capture pipeline as its dispatcher. The service
 * hands the same object (an OverlayHostHolder) to the overlay, whose code casts it either way.
 */
public class ServiceHolder implements CapturePipeline.Dispatcher {
    public final TranslateService service;
    public ServiceHolder(TranslateService service) { this.service = service; }
}
