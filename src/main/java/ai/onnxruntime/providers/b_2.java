package ai.onnxruntime.providers;

/**
 * The app's string helper (not an ONNX Runtime class).
 */
public final class b_2 {

    /**
     * Text followed by a number, e.g. a("HTTP ", 500) gives "HTTP 500".
     */
    public static String a(String text, int number) {
        return text + number;
    }
}
