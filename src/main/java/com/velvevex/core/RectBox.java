/*
 * Models an axis-aligned float rectangle given by its four edges. Its geometry helpers return new
 * instances and never change this one. Width and height are clamped at zero, so inverted edges
 * count as empty, and intersects and iou treat empty rectangles as never overlapping.
 */
package com.velvevex.core;

import java.util.Objects;

public final class RectBox {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    /**
     * Edges are stored as given with no reordering, so left may exceed right.
     */
    public RectBox(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float width() {
        return Math.max(0f, right - left);
    }

    public float height() {
        return Math.max(0f, bottom - top);
    }

    public float area() {
        return width() * height();
    }

    public float centerX() {
        return (left + right) * 0.5f;
    }

    public float centerY() {
        return (top + bottom) * 0.5f;
    }

    public boolean isEmpty() {
        return width() <= 0f || height() <= 0f;
    }

    /**
     * Edges are inclusive, so a point on the boundary counts as inside, and a zero-width rectangle
     * still contains points on its line.
     */
    public boolean contains(float x, float y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Uses strict comparisons, so rectangles that only share an edge do not intersect.
     */
    public boolean intersects(RectBox other) {
        return other != null
                && !isEmpty()
                && !other.isEmpty()
                && left < other.right
                && right > other.left
                && top < other.bottom
                && bottom > other.top;
    }

    public RectBox union(RectBox other) {
        // A null argument returns this same instance.
        if (other == null) return this;
        return new RectBox(
                Math.min(left, other.left),
                Math.min(top, other.top),
                Math.max(right, other.right),
                Math.max(bottom, other.bottom)
        );
    }

    public RectBox expand(float amount) {
        return expand(amount, amount, amount, amount);
    }

    public RectBox expand(float padLeft, float padTop, float padRight, float padBottom) {
        return new RectBox(
                left - padLeft,
                top - padTop,
                right + padRight,
                bottom + padBottom
        );
    }

    /**
     * Forces each edge into the bounds and keeps right and bottom at least left and top. For
     * example, (-5, 10, 50, 20) clamped to (0, 0, 40, 15) becomes (0, 10, 40, 15), and a rectangle
     * wholly outside collapses to zero size.
     */
    public RectBox clamp(float minLeft, float minTop, float maxRight, float maxBottom) {
        float clampedLeft = Math.max(minLeft, Math.min(left, maxRight));
        float clampedTop = Math.max(minTop, Math.min(top, maxBottom));
        float clampedRight = Math.max(clampedLeft, Math.min(right, maxRight));
        float clampedBottom = Math.max(clampedTop, Math.min(bottom, maxBottom));
        return new RectBox(clampedLeft, clampedTop, clampedRight, clampedBottom);
    }

    /**
     * Intersection over union: boxes (0,0,10,10) and (5,0,15,10) share 50 of 150 total area,
     * giving about 0.333.
     */
    public float iou(RectBox other) {
        if (other == null || !intersects(other)) return 0f;
        float intersectionLeft = Math.max(left, other.left);
        float intersectionTop = Math.max(top, other.top);
        float intersectionRight = Math.min(right, other.right);
        float intersectionBottom = Math.min(bottom, other.bottom);
        float intersectionWidth = Math.max(0f, intersectionRight - intersectionLeft);
        float intersectionHeight = Math.max(0f, intersectionBottom - intersectionTop);
        float intersectionArea = intersectionWidth * intersectionHeight;
        float union = area() + other.area() - intersectionArea;
        return union <= 0f ? 0f : intersectionArea / union;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RectBox)) return false;
        RectBox rectBox = (RectBox) o;
        // Float.compare treats NaN as equal to itself and tells 0.0 from -0.0, which keeps equals
        // consistent with hashCode.
        return Float.compare(rectBox.left, left) == 0
                && Float.compare(rectBox.top, top) == 0
                && Float.compare(rectBox.right, right) == 0
                && Float.compare(rectBox.bottom, bottom) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, top, right, bottom);
    }

    @Override
    public String toString() {
        return "RectBox[" + left + ", " + top + ", " + right + ", " + bottom + "]";
    }
}
