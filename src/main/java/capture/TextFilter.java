package capture;

/**
 * Tells a frame blocked by FLAG_SECURE from a real one: the capture of a secure window comes out
 * black, so nearly every pixel of the frame's grey thumbnail (FrameCaptureHolder.encode) is black.
 * A few lit pixels (status bar, the floating ball) are allowed.
 */
public final class TextFilter {
    /** Thumbnail values at or under this count as black. */
    public static final int BLACK_LEVEL = 6;
    /** Share of black pixels from which the frame counts as blocked. */
    public static final float SECURE_SHARE = 0.95f;

    public boolean isSecureScreen(byte[] encoded) {
        if (encoded == null || encoded.length == 0) return false;
        int black = 0;
        for (byte b : encoded) {
            if ((b & 0xFF) <= BLACK_LEVEL) black++;
        }
        return black >= encoded.length * SECURE_SHARE;
    }
}
