package app.imaging;

import android.graphics.Bitmap;
import android.media.Image;

import capture.FrameCaptureHolder;

import java.nio.ByteBuffer;

/**
 * Turns a captured screen image into a pipeline frame for the capture it holds: the RGBA plane is
 * copied into a bitmap (row padding cut off) whose pixels map onto the screen by the returned
 * scale factors.
 */
public final class ModelHolder {
    public final FrameCaptureHolder capture;

    public ModelHolder(FrameCaptureHolder capture) {
        this.capture = capture;
    }

    /** Returns a FrameCaptureHolder.Frame; width and height are the capture size in screen px. */
    public final Object convert(Image image, int width, int height) {
        Image.Plane plane = image.getPlanes()[0];
        int pixelStride = plane.getPixelStride();
        int rowWidth = plane.getRowStride() / Math.max(1, pixelStride);
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        ByteBuffer buffer = plane.getBuffer();
        buffer.rewind();
        int needed = Math.max(imageWidth, rowWidth) * imageHeight * 4;
        // The last row may come without its padding; the bitmap copy needs every row whole.
        if (buffer.remaining() < needed) {
            ByteBuffer whole = ByteBuffer.allocateDirect(needed);
            whole.put(buffer);
            whole.rewind();
            buffer = whole;
        }
        Bitmap padded = Bitmap.createBitmap(Math.max(imageWidth, rowWidth), imageHeight, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(buffer);
        Bitmap bitmap = padded;
        if (padded.getWidth() != imageWidth) {
            bitmap = Bitmap.createBitmap(padded, 0, 0, imageWidth, imageHeight);
            padded.recycle();
        }
        float scaleX = width > 0 ? (float) width / imageWidth : 1f;
        float scaleY = height > 0 ? (float) height / imageHeight : 1f;
        return new FrameCaptureHolder.Frame(bitmap, null, scaleX, scaleY);
    }
}
