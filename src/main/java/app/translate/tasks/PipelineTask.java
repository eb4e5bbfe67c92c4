package app.translate.tasks;

import ai.onnxruntime.OrtSession;

import capture.FrameCaptureHolder;
import capture.FrameCaptureState;
import app.model.ModelHolder;
import app.norlalia.OnnxRuntimeHelper;
import app.norlalia.TextDetector;
import app.translate2.CapturePipeline;

import com.velvevex.core.PipelineState;
import com.velvevex.core.RectBox;
import com.velvevex.core.TriggerMode;
import com.velvevex.model.ModelManager;
import com.velvevex.service.TranslateService;

import java.io.File;
import java.util.List;

/**
 * Tareas diferidas para el manejo del pipeline de traducción.
 *
 * <p>Cada instancia se crea con un tipo concreto en el constructor y
 * delega en {@code TranslateService} según ese tipo:
 *
 * <ul>
 *   <li>{@link #CIRCUIT_RESET} — restablece el adapter de traducción con la
 *       configuración del proveedor actual.</li>
 *   <li>{@link #MODEL_WARMUP} — si el modelo detector está en disco, abre la
 *       sesión ONNX y la precalienta.</li>
 *   <li>{@link #MONITOR_PROGRESS} — ciclo periódico de monitoreo de la captura
 *       que reprograma la siguiente vuelta.</li>
 *   <li>Cualquier otro tipo lanza un refresco del servicio.</li>
 * </ul>
 */
public final class PipelineTask implements Runnable {

    public final TranslateService service;
    public final int taskType;

    private static final int CIRCUIT_RESET = 0;
    private static final int MODEL_WARMUP = 1;
    private static final int MONITOR_PROGRESS = 2;

    public PipelineTask(TranslateService service, int type) {
        this.taskType = type;
        this.service = service;
    }

    @Override
    public void run() {
        switch (taskType) {
            case CIRCUIT_RESET:
                // Pre-warms the connection to the provider selected at the moment the task runs.
                service.translationClient.prewarm(service.settings.getProviderConfig(service.secureStore));
                break;

            case MODEL_WARMUP: {
                TextDetector.ModelProvider source = service.detector.modelProvider;
                // Assumes the model source is a ModelHolder wrapping a ModelManager; any other
                // source type fails this cast.
                File detectorModelFile = source != null
                        ? ((ModelManager) ((ModelHolder) source).manager).getDetectorModelFile()
                        : null;
                // A missing or zero-byte model file skips warm-up without error.
                if (detectorModelFile != null && detectorModelFile.isFile() && detectorModelFile.length() > 0L) {
                    TextDetector detector = service.detector;
                    // Holding detector.lock keeps warm-up from using the session at the same time as
                    // detection.
                    synchronized (detector.lock) {
                        OrtSession session = detector.loadSession();
                        if (session != null) {
                            OnnxRuntimeHelper.measureInferenceTime(session);
                        }
                    }
                }
                break;
            }

            case MONITOR_PROGRESS:
                // When monitoring is off, the task ends without scheduling another run, which
                // stops the cycle.
                if (service.monitoring) {
                    long cycleStart = System.currentTimeMillis();
                    try {
                        // Verificar timeout de error de forma atómica.
                        synchronized (service.pipeline) {
                            service.pipeline.checkErrorTimeout(System.currentTimeMillis());
                        }

                        // Prune de burbujas expiradas, como mucho una vez por segundo.
                        if (cycleStart - service.lastPruneTime >= 1000L) {
                            service.lastPruneTime = cycleStart;
                            service.pruneExpiredBubbles();
                        }

                        // En modo híbrido y fuera de inspect, se toma un frame de la
                        // captura de pantalla y se pasa al pipeline.
                        if (!service.inspectActive && service.settings.getTriggerMode() == TriggerMode.HYBRID) {
                            FrameCaptureHolder capture = service.frameCapture;
                            if (capture != null) {
                                FrameCaptureState captureState = capture.state;
                                if (captureState.capturing.get() && !captureState.stopped.get()) {
                                    // A null frame means nothing is passed to the pipeline on this
                                    // cycle.
                                    byte[] frame = capture.acquireFrame();
                                    if (frame != null) {
                                        List<RectBox> occludedRects = service.overlayManager.getOccupiedRects();
                                        service.pipeline.onFrame(frame, occludedRects);
                                    }
                                }
                            }
                        }
                    } finally {
                        // Rescheduling happens in finally, so an exception during the cycle still
                        // schedules the next one.
                        PipelineState currentState = service.pipeline.getState();
                        CapturePipeline pipeline = service.pipeline;
                        boolean followActive;
                        synchronized (pipeline) {
                            followActive = pipeline.followActive;
                        }
                        long delay = TranslateService.computePollDelay(currentState, followActive);
                        long elapsed = System.currentTimeMillis() - cycleStart;
                        // The cycle's own duration is subtracted, with a floor of 8 ms. Delay 100
                        // with elapsed 30 gives 70; elapsed 120 gives 8.
                        long adjustedDelay = Math.max(8L, delay - Math.max(0L, elapsed));
                        synchronized (service.scheduleLock) {
                            service.scheduleCapture(adjustedDelay, delay);
                        }
                    }
                }
                break;

            // Any type other than 0 to 2 refreshes the service.
            default:
                service.triggerRefresh();
                break;
        }
    }
}
