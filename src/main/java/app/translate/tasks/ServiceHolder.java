package app.translate.tasks;

import app.translate2.CapturePipeline;

import com.velvevex.service.TranslateService;

/**
 * Wraps the service so it can be handed to the capture pipeline as its dispatcher.
 */
public final class ServiceHolder implements CapturePipeline.Dispatcher {
    public final TranslateService service;
    public ServiceHolder(TranslateService service) { this.service = service; }
}
