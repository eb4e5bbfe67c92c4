/*
 * Wraps ONNX Runtime setup for loading and timing models. getEnvironment lazily creates one shared
 * environment, which createSession and measureInferenceTime both use. createSession builds its
 * options through createSessionOptions, trying NNAPI first when asked and falling back to options
 * without it if that attempt fails. measureInferenceTime fills each model input with a placeholder
 * tensor from createDummyInput, runs the session once and reports the elapsed milliseconds, or -1
 * on any failure. The close helpers release tensors and sessions and swallow their errors.
 */
package app.norlalia;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxJavaType;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;
import ai.onnxruntime.TensorInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class OnnxRuntimeHelper {
    /**
     * Guards the first creation of the shared environment.
     */
    public static final Object lock = new Object();
    /**
     * Volatile so that a thread skipping the lock still sees a fully published environment.
     */
    public static volatile OrtEnvironment environment;

    public static final class ProbeResult {
        public final double value;
        public final boolean valid;

        public ProbeResult(double value, boolean valid) {
            this.value = value;
            this.valid = valid;
        }
    }

    /**
     * Double-checked: the fast path reads the field without locking, and the second read inside
     * the lock stops two threads from both creating it.
     */
    public static OrtEnvironment getEnvironment() {
        OrtEnvironment current = environment;
        if (current != null) {
            return current;
        }
        synchronized (lock) {
            current = environment;
            if (current == null) {
                current = OrtEnvironment.getEnvironment();
                environment = current;
            }
        }
        return current;
    }

    /**
     * Throws IllegalArgumentException when the path is not a regular file. When NNAPI is
     * preferred, any OrtException or runtime error from that attempt is discarded and a second
     * session is built without NNAPI; the options object is closed as each attempt ends.
     */
    public static OrtSession createSession(File modelFile, boolean preferNnapi) throws OrtException {
        if (!modelFile.isFile()) {
            throw new IllegalArgumentException("ONNX model file does not exist: " + modelFile);
        }
        OrtEnvironment env = getEnvironment();
        if (preferNnapi) {
            try (OrtSession.SessionOptions options = createSessionOptions(true)) {
                return env.createSession(modelFile.getAbsolutePath(), options);
            } catch (OrtException | RuntimeException ignored) {
                // Fall back to a session without NNAPI
            }
        }
        try (OrtSession.SessionOptions options = createSessionOptions(false)) {
            return env.createSession(modelFile.getAbsolutePath(), options);
        }
    }

    public static OrtSession.SessionOptions createSessionOptions(boolean preferNnapi) throws OrtException {
        OrtSession.SessionOptions options = new OrtSession.SessionOptions();
        // The intra-op thread count is the processor count clamped to between 1 and 4, so 8 cores
        // give 4 and 1 core gives 1; XNNPACK is given the same count.
        int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
        options.setIntraOpNumThreads(threads);
        options.setInterOpNumThreads(1);
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        if (preferNnapi) {
            // Provider registration failures, including a LinkageError, are ignored, so the
            // options are still returned without that provider.
            try {
                options.addNnapi();
            } catch (OrtException | LinkageError | RuntimeException ignored) {
            }
        }
        try {
            options.addXnnpack(Collections.singletonMap("intra_op_num_threads", String.valueOf(threads)));
        } catch (OrtException | LinkageError | RuntimeException ignored) {
        }
        return options;
    }

    /**
     * Returns the elapsed milliseconds for one run, and the time includes input creation because
     * the clock starts first.
     */
    public static long measureInferenceTime(OrtSession session) {
        if (session == null) {
            return -1L;
        }
        long start = System.nanoTime();
        Map<String, OnnxTensor> inputs = new HashMap<>();
        try {
            OrtEnvironment env = getEnvironment();
            Map<String, NodeInfo> inputInfo = session.getInputInfo();
            for (Map.Entry<String, NodeInfo> entry : inputInfo.entrySet()) {
                // Non-tensor inputs and inputs too large to build are left out, and the count
                // check below turns either case into -1.
                if (!(entry.getValue().getInfo() instanceof TensorInfo)) {
                    continue;
                }
                TensorInfo info = (TensorInfo) entry.getValue().getInfo();
                OnnxTensor tensor = createDummyInput(env, entry.getKey(), info);
                if (tensor != null) {
                    inputs.put(entry.getKey(), tensor);
                }
            }
            if (inputs.size() != inputInfo.size()) {
                return -1L;
            }
            try (OrtSession.Result ignored = session.run(inputs)) {
                if (ignored.size() < 0) {
                    return -1L;
                }
            }
            return (System.nanoTime() - start) / 1_000_000L;
        } catch (OrtException | RuntimeException error) {
            return -1L;
        } finally {
            // Inputs are closed on every exit path, including early returns and exceptions.
            for (OnnxTensor tensor : inputs.values()) {
                closeQuietly(tensor);
            }
        }
    }

    /**
     * Builds a zero-filled input of the declared type with its dynamic dimensions filled in, and
     * returns null for unsupported types or for more than 16,000,000 elements.
     */
    public static OnnxTensor createDummyInput(OrtEnvironment environment, String name, TensorInfo info) throws OrtException {
        String lowerName = name == null ? "" : name.toLowerCase(Locale.ROOT);
        long[] shape = info.getShape();
        long[] concreteShape = new long[shape.length];
        long elements = 1L;
        for (int i = 0; i < shape.length; i++) {
            long dim = shape[i];
            // Dynamic dimensions get placeholder sizes (image-like 4D float inputs get 3 channels)
            if (dim <= 0L) {
                // A dynamic 4D float input named pixel_values becomes 1 by 3 by 224 by 224, or
                // 150528 elements; the same shape under another name uses 640 for height and
                // width, and dynamic dimensions in any other input become 1.
                if (shape.length == 4 && info.type == OnnxJavaType.FLOAT && i != 0) {
                    if (i == 1) {
                        dim = 3L;
                    } else {
                        dim = lowerName.contains("pixel") ? 224L : 640L;
                    }
                } else {
                    dim = 1L;
                }
            }
            concreteShape[i] = dim;
            elements *= dim;
            // Checking inside the loop stops the product before it can overflow and keeps the int
            // cast below in range.
            if (elements > 16_000_000L) {
                return null;
            }
        }
        int length = (int) elements;
        switch (info.type) {
            case FLOAT:
                return OnnxTensor.createTensor(environment, FloatBuffer.wrap(new float[length]), concreteShape);
            case INT64: {
                long[] values = new long[length];
                // A two-element input whose name contains size is filled with 640 and 640; an
                // input whose name contains input_ids only gets its first entry set.
                if (lowerName.contains("size") && length == 2) {
                    values[0] = 640L;
                    values[1] = 640L;
                } else if (lowerName.contains("input_ids") && length > 0) {
                    values[0] = 2L;
                }
                return OnnxTensor.createTensor(environment, LongBuffer.wrap(values), concreteShape);
            }
            case BOOL:
                return OnnxTensor.createTensor(environment, ByteBuffer.wrap(new byte[length]), concreteShape, OnnxJavaType.BOOL);
            default:
                return null;
        }
    }

    /**
     * Null is ignored and runtime failures during close are swallowed.
     */
    public static void closeQuietly(OnnxTensor tensor) {
        if (tensor == null) {
            return;
        }
        try {
            tensor.close();
        } catch (RuntimeException ignored) {
        }
    }

    public static void closeSessionQuietly(OrtSession session) {
        if (session == null) {
            return;
        }
        try {
            session.close();
        } catch (OrtException | RuntimeException ignored) {
        }
    }
}
