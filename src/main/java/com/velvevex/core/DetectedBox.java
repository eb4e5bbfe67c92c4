/*
 * Holds one detected text region as an immutable value: its rectangle, orientation, background and
 * foreground colors and a confidence score. It can also carry a per-pixel text mask, stored as a
 * flat byte array of maskWidth by maskHeight.
 */
package com.velvevex.core;

public final class DetectedBox {
    public final int id;
    public final RectBox rect;
    public final boolean vertical;
    public final int bgColor;
    public final int fgColor;
    public final float confidence;
    public final byte[] textMask;
    public final int maskWidth;
    public final int maskHeight;

    public DetectedBox(
            int id,
            RectBox rect,
            boolean vertical,
            int bgColor,
            int fgColor,
            float confidence
    ) {
        // Delegates with a null mask and zero dimensions, so hasMask is false for boxes built this
        // way.
        this(id, rect, vertical, bgColor, fgColor, confidence, null, 0, 0);
    }

    public DetectedBox(
            int id,
            RectBox rect,
            boolean vertical,
            int bgColor,
            int fgColor,
            float confidence,
            byte[] textMask,
            int maskWidth,
            int maskHeight
    ) {
        this.id = id;
        // A null rectangle becomes an empty zero box, so rect is never null.
        this.rect = rect == null ? new RectBox(0, 0, 0, 0) : rect;
        this.vertical = vertical;
        this.bgColor = bgColor;
        this.fgColor = fgColor;
        this.confidence = confidence;
        // The array is kept by reference, not copied, so later writes by the caller show through
        // here.
        this.textMask = textMask;
        this.maskWidth = Math.max(0, maskWidth);
        this.maskHeight = Math.max(0, maskHeight);
    }

    public boolean hasMask() {
        // The array must cover at least maskWidth * maskHeight bytes, for example 12 for a 4 by 3
        // mask; a longer array still passes.
        return textMask != null && maskWidth > 0 && maskHeight > 0 && textMask.length >= maskWidth * maskHeight;
    }

    @Override
    public String toString() {
        return "DetectedBox{" +
                "id=" + id +
                ", rect=" + rect +
                ", vertical=" + vertical +
                ", confidence=" + confidence +
                ", hasMask=" + hasMask() +
                '}';
    }
}
