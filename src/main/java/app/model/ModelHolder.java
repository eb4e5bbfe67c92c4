package app.model;

import app.norlalia.TextDetector;

/**
 * The detector's model source: holds the ModelManager that TextDetector asks for the detector
 * model file.
 */
public final class ModelHolder implements TextDetector.ModelProvider {
    public final Object manager;

    public ModelHolder(Object manager) {
        this.manager = manager;
    }
}
