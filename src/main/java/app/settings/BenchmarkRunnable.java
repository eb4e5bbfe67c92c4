/*
 * The fixed CPU workload that OcrSettingsPanel.runBenchmark times when no ONNX model can be run:
 * one pass of a 3x3 convolution with 32 filters and ReLU over a 224x224 RGB image, about the first
 * layer of a small OCR encoder. Inputs are the same on every run; the sum is kept in sink so the
 * work cannot be optimised away.
 */
package app.settings;

public final class BenchmarkRunnable implements Runnable {
    public static final int SIZE = 224;
    public static final int CHANNELS = 3;
    public static final int FILTERS = 32;
    public static volatile float sink;

    public final float[] image = new float[SIZE * SIZE * CHANNELS];
    public final float[] weights = new float[FILTERS * CHANNELS * 9];

    public BenchmarkRunnable() {
        // A fixed linear congruential sequence gives the same inputs in [-0.5, 0.5) every time.
        long seed = 42L;
        for (int i = 0; i < image.length; i++) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            image[i] = ((seed >>> 40) & 0xFFFF) / 65536f - 0.5f;
        }
        for (int i = 0; i < weights.length; i++) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            weights[i] = ((seed >>> 40) & 0xFFFF) / 65536f - 0.5f;
        }
    }

    @Override
    public final void run() {
        float total = 0f;
        for (int f = 0; f < FILTERS; f++) {
            int wBase = f * CHANNELS * 9;
            // The one-pixel border is skipped, as a convolution without padding does.
            for (int y = 1; y < SIZE - 1; y++) {
                for (int x = 1; x < SIZE - 1; x++) {
                    float acc = 0f;
                    for (int ky = 0; ky < 3; ky++) {
                        int rowBase = ((y + ky - 1) * SIZE + (x - 1)) * CHANNELS;
                        for (int kx = 0; kx < 3; kx++) {
                            int px = rowBase + kx * CHANNELS;
                            int w = wBase + ky * 3 + kx;
                            for (int c = 0; c < CHANNELS; c++) {
                                acc += image[px + c] * weights[w + c * 9];
                            }
                        }
                    }
                    total += Math.max(0f, acc);
                }
            }
        }
        sink = total;
    }
}
