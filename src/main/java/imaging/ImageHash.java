/*
 * Computes a 64-bit difference hash of a bitmap region. hashRegion clamps the box to the bitmap,
 * converts its pixels to luminance, shrinks that grid to 32x32 and then to 9x8 with resampleArea,
 * and sets one bit for each horizontally adjacent pair whose left cell is brighter. resampleArea
 * is a pure function over row-major double grids and serves both resize steps. A null or recycled
 * bitmap, or a null box, gives 0.
 */
package imaging;

import android.graphics.Bitmap;

import com.velvevex.core.RectBox;

/**
 * Perceptual hash of a frame region, the translation cache's phash key.
 */
public final class ImageHash {
    private ImageHash() {}

    /**
     * 64-bit difference hash of the luminance inside box: the region is scaled to
     * 32x32, then to 9x8, and each bit compares two horizontally adjacent cells.
     */
    public static long hashRegion(Bitmap bitmap, RectBox box) {
        if (bitmap == null || bitmap.isRecycled() || box == null) {
            return 0L;
        }

        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();
        // Rounding and clamping keep the crop at least one pixel and inside the bitmap: in a
        // 100-wide bitmap, a box from -5.2 to 150 gives left 0 and right 100, and a right edge at
        // or before left becomes left + 1.
        int left = Math.max(
                0,
                Math.min(sourceWidth - 1, Math.round(box.left)));
        int top = Math.max(
                0,
                Math.min(sourceHeight - 1, Math.round(box.top)));
        int right = Math.max(
                left + 1,
                Math.min(sourceWidth, Math.round(box.right)));
        int bottom = Math.max(
                top + 1,
                Math.min(sourceHeight, Math.round(box.bottom)));
        int cropWidth = right - left;
        int cropHeight = bottom - top;
        if (cropWidth <= 0 || cropHeight <= 0) {
            return 0L;
        }

        int[] pixels = new int[cropWidth * cropHeight];
        // A stride of cropWidth packs the crop row-major from index 0, which is how gray and
        // resampleArea index it.
        bitmap.getPixels(pixels, 0, cropWidth, left, top, cropWidth, cropHeight);

        int hash2Size = 32;
        int hashWidth = 9;
        int hashHeight = 8;

        double[] gray = new double[cropWidth * cropHeight];
        int pixelIndex = 0;
        while (pixelIndex < gray.length) {
            int pixel = pixels[pixelIndex];
            // Rec. 709 luma weights on the red, green and blue bytes; alpha is ignored.
            gray[pixelIndex] = 0.2126 * ((pixel >> 16) & 255) +
                    0.7152 * ((pixel >> 8) & 255) +
                    0.0722 * (pixel & 255);
            pixelIndex += 1;
        }

        // The first resize is skipped only for an exact 32x32 crop; smaller crops are upscaled by
        // the same routine.
        double[] resizedGray = (
                cropWidth != hash2Size || cropHeight != hash2Size
        )
                ? resampleArea(gray, cropWidth, cropHeight, hash2Size, hash2Size)
                : gray;

        double[] resampled = resampleArea(
                resizedGray,
                hash2Size,
                hash2Size,
                hashWidth,
                hashHeight);

        long hash = 0L;
        int bit = 0;
        int row = 0;
        while (row < hashHeight) {
            int rowIndex = row * hashWidth;
            int col = 0;
            // The bound is hashHeight (8) while rows hold hashWidth (9) cells, so index + 1 stays
            // in the row: 8 comparisons in each of 8 rows fill bits 0 to 63.
            while (col < hashHeight) {
                int index = rowIndex + col;
                if (resampled[index] > resampled[index + 1]) {
                    hash = hash | (1L << (bit & 63));
                }
                bit += 1;
                col += 1;
            }
            row += 1;
        }

        return hash;
    }

    /** Area-weighted downscale of a row-major grid of values. */
    public static double[] resampleArea(
            double[] source,
            int sourceWidth,
            int sourceHeight,
            int targetWidth,
            int targetHeight) {
        double[] target = new double[targetWidth * targetHeight];
        // Each target cell covers the source span from t*scale to (t+1)*scale; for 32 to 9 columns
        // scaleX is about 3.556, so cell 0 reads columns 0 to 3, with column 3 weighted about
        // 0.556.
        double scaleX = (double) sourceWidth / targetWidth;
        double scaleY = (double) sourceHeight / targetHeight;
        double epsilon = 1.0E-9;

        int targetY = 0;
        while (targetY < targetHeight) {
            double y0 = targetY * scaleY;
            double y1 = (targetY + 1) * scaleY;
            int yStart = Math.max(0, (int) Math.floor(y0));
            // Subtracting epsilon keeps an exact integer end out: for 32 to 8 rows y1 is 4.0, so
            // yEnd is 3 and row 4 is not read with zero weight.
            int yEnd = Math.min(
                    sourceHeight - 1,
                    (int) Math.floor(Math.max(y0, y1 - epsilon)));
            int targetX = 0;
            while (targetX < targetWidth) {
                double x0 = targetX * scaleX;
                double x1 = (targetX + 1) * scaleX;
                int xStart = Math.max(0, (int) Math.floor(x0));
                int xEnd = Math.min(
                        sourceWidth - 1,
                        (int) Math.floor(Math.max(x0, x1 - epsilon)));

                double sum = 0.0;
                double weightSum = 0.0;
                int sourceY = yStart;
                while (sourceY <= yEnd) {
                    // The weight is the overlap of the source row with the span; a non-positive
                    // overlap falls back to 1 so the row still counts.
                    double yWeight = Math.min(sourceY + 1.0, y1) - Math.max((double) sourceY, y0);
                    if (yWeight <= 0.0) {
                        yWeight = 1.0;
                    }
                    int rowOffset = sourceY * sourceWidth;
                    int sourceX = xStart;
                    while (sourceX <= xEnd) {
                        double xWeight = Math.min(sourceX + 1.0, x1) - Math.max((double) sourceX, x0);
                        if (xWeight <= 0.0) {
                            xWeight = 1.0;
                        }
                        double weight = xWeight * yWeight;
                        sum += source[rowOffset + sourceX] * weight;
                        weightSum += weight;
                        sourceX += 1;
                    }
                    sourceY += 1;
                }

                // Dividing by the summed weights gives a weighted mean, so values stay within the
                // range of the source values.
                target[targetY * targetWidth + targetX] =
                        weightSum > 0.0 ? sum / weightSum : 0.0;
                targetX += 1;
            }
            targetY += 1;
        }

        return target;
    }
}
