package capture;

import android.media.Image;
import android.media.ImageReader;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The shared state of the screen capture: the reader the virtual display draws into, the latest
 * image taken from it (kept open until a newer one replaces it) and the frame size. The reader and
 * latestImage are only touched while holding lock.
 */
public final class FrameCaptureState {
    public final Object lock = new Object();
    /** Set once the virtual display draws into the reader. */
    public final AtomicBoolean capturing = new AtomicBoolean(false);
    /** Set once the capture is released or the projection was stopped. */
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public ImageReader imageReader;
    public Image latestImage;
    public int width;
    public int height;
}
