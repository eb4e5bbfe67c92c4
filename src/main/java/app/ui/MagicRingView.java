/*
 * Draws a circular indicator with a pulsing radial glow, two rotating concentric rings with ticks
 * and small diamonds, a counter-rotating hexagram, and three arc segments that fill from a stage
 * or a progress fraction. setMode animates ringScale between an idle size and a full size. Through
 * updateAnimation it also starts or stops a repeating animator whose frame callback advances
 * rotation, innerRotation and pulsePhase from elapsed time and redraws. onSizeChanged builds the
 * glow shader and the origin-centred paths, and onDraw translates these to the view centre.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.velvevex.R;

/**
 * Animated "Magic Ring" circular indicator with multiple visual states.
 */
public final class MagicRingView extends View {

    /**
     * IDLE shrinks the ring and stops spinning. ACTIVE and PROCESSING enlarge it and keep it
     * spinning. Only PROCESSING counter-rotates the hexagram and always shows the progress arcs.
     */
    public enum Mode {
        IDLE, ACTIVE, PROCESSING
    }

    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint innerStarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint firstArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint secondArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint thirdArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final RectF arcBounds = new RectF();
    public final Path triangleUpPath = new Path();
    public final Path triangleDownPath = new Path();
    public final Path diamondPath = new Path();

    /**
     * spinAnimator is built once in the constructor and restarted as needed. ringAnimator exists
     * only for a scale transition started by setMode, and each call replaces it.
     */
    public ValueAnimator spinAnimator;
    public ValueAnimator ringAnimator;
    public Mode mode = Mode.IDLE;
    /**
     * A negative value means no stage, and drawSegment then fills the arcs from progress instead.
     */
    public int stage = -1;
    public float progress = 0f;
    /**
     * rotation and innerRotation are degrees and grow without wrapping. pulsePhase is radians and
     * is kept near 0..2π.
     */
    public float rotation = 0f;
    public float innerRotation = 0f;
    public float pulsePhase = 0f;
    /**
     * Starts below the idle target 0.68, and onDraw clamps it to the same look as 0.68. setMode
     * moves it toward 0.68 or 1.0.
     */
    public float ringScale = 0.65f;
    /**
     * Zero means no previous frame, so the first callback only records the time.
     */
    public long lastFrameNanos = 0L;
    public boolean compact;
    /**
     * Half the smaller view side, set in onSizeChanged. It is also the base size for the hexagram
     * and diamond paths.
     */
    public float glowRadius = 0f;
    public int gold;
    public int crimson;
    public int cyan;
    public int idleTrack;
    public int glowInner;
    public int glowOuter;
    public int transparent;

    /**
     * Reads colours from resources and scales every stroke by screen density, using the
     * non-compact widths that setCompactMode restores.
     */
    public MagicRingView(Context context) {
        super(context, null);

        gold = ContextCompat.getColor(context, R.color.magic_ring_gold);
        crimson = ContextCompat.getColor(context, R.color.magic_ring_crimson);
        cyan = ContextCompat.getColor(context, R.color.magic_ring_cyan);
        idleTrack = ContextCompat.getColor(context, R.color.magic_idle_ring);
        glowInner = ContextCompat.getColor(context, R.color.magic_glow_inner);
        glowOuter = ContextCompat.getColor(context, R.color.magic_glow_outer);
        transparent = ContextCompat.getColor(context, R.color.transparent);

        float density = context.getResources().getDisplayMetrics().density;
        glowPaint.setStyle(Paint.Style.FILL);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1.6f * density);
        ringPaint.setColor(gold);

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeWidth(1.4f * density);
        tickPaint.setColor(crimson);

        innerStarPaint.setStyle(Paint.Style.STROKE);
        innerStarPaint.setStrokeJoin(Paint.Join.ROUND);
        innerStarPaint.setStrokeWidth(1.25f * density);
        innerStarPaint.setColor(gold);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(2.6f * density);
        trackPaint.setColor(idleTrack);

        firstArcPaint.setStyle(Paint.Style.STROKE);
        firstArcPaint.setStrokeCap(Paint.Cap.ROUND);
        firstArcPaint.setStrokeWidth(3.0f * density);
        firstArcPaint.setColor(gold);

        secondArcPaint.setStyle(Paint.Style.STROKE);
        secondArcPaint.setStrokeCap(Paint.Cap.ROUND);
        secondArcPaint.setStrokeWidth(3.0f * density);
        secondArcPaint.setColor(cyan);

        thirdArcPaint.setStyle(Paint.Style.STROKE);
        thirdArcPaint.setStrokeCap(Paint.Cap.ROUND);
        thirdArcPaint.setStrokeWidth(3.0f * density);
        thirdArcPaint.setColor(crimson);

        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(gold);

        // The animated 0..1 value is never read; the animator serves only as a frame tick. Motion
        // is computed from elapsed nanoseconds, so the speed does not follow the frame rate.
        spinAnimator = ValueAnimator.ofFloat(0f, 1f);
        spinAnimator.setDuration(1000L);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());
        // Advances the pulse and rotation angles by the time elapsed since the last frame.
        spinAnimator.addUpdateListener(animation -> {
            long now = System.nanoTime();
            if (lastFrameNanos != 0L) {
                // A 16 ms gap gives deltaSec 0.016, which advances pulsePhase by 0.064 rad and
                // rotation by 0.416 degrees outside IDLE.
                float deltaSec = (now - lastFrameNanos) / 1_000_000_000f;

                pulsePhase += deltaSec * 4f;
                // At 4 rad/s one pulse cycle lasts about 1.57 s. Subtracting 2π rather than
                // resetting keeps the phase continuous.
                if (pulsePhase > Math.PI * 2) {
                    pulsePhase -= Math.PI * 2;
                }

                if (mode == Mode.IDLE) {
                    rotation += deltaSec * 6f;
                } else {
                    rotation += deltaSec * 26f;
                }

                // Falls by 38 degrees per second only in PROCESSING. In other modes the hexagram
                // holds its last angle.
                if (mode == Mode.PROCESSING) {
                    innerRotation -= deltaSec * 38f;
                }
            }
            lastFrameNanos = now;
            invalidate();
        });
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Clamps to 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
     */
    public void setProgress(float value) {
        progress = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    /**
     * Stage 0, 1 or 2 sets progress to one, two or three thirds, and larger stages cap it at 1. A
     * negative stage leaves progress unchanged. An IDLE view switches to PROCESSING with
     * animation, and that call already redraws, hence the early return.
     */
    public void setProgressStage(int value) {
        stage = value;
        if (stage >= 0) {
            progress = Math.min(1f, (stage + 1) / 3f);
            if (mode == Mode.IDLE) {
                setMode(Mode.PROCESSING, true);
                return;
            }
        }
        invalidate();
    }

    /**
     * Ring, tick and star strokes shrink to 85% in compact mode, while the track and arc strokes
     * switch to fixed thinner widths, e.g. 2.8 instead of 3.0 dp.
     */
    public void setCompactMode(boolean value) {
        if (compact == value) {
            return;
        }

        compact = value;
        float density = getResources().getDisplayMetrics().density;
        float sizeMul = value ? 0.85f : 1.0f;

        ringPaint.setStrokeWidth(1.6f * density * sizeMul);
        tickPaint.setStrokeWidth(1.4f * density * sizeMul);
        innerStarPaint.setStrokeWidth(1.25f * density * sizeMul);
        trackPaint.setStrokeWidth((value ? 2.4f : 2.6f) * density);
        firstArcPaint.setStrokeWidth((value ? 2.8f : 3.0f) * density);
        secondArcPaint.setStrokeWidth((value ? 2.8f : 3.0f) * density);
        thirdArcPaint.setStrokeWidth((value ? 2.8f : 3.0f) * density);

        invalidate();
    }

    /**
     * The mode changes at once. ringScale then moves toward 0.68 for IDLE or 1.0 otherwise, either
     * immediately or over 260 ms, and spinning is started or stopped to match.
     */
    public void setMode(Mode newMode, boolean animate) {
        mode = newMode;
        float targetScale = newMode == Mode.IDLE ? 0.68f : 1.0f;

        // Cancelling first lets a new call interrupt a running transition. The replacement starts
        // from the current ringScale, so the size does not jump.
        if (ringAnimator != null) {
            ringAnimator.cancel();
            ringAnimator = null;
        }

        if (!animate) {
            ringScale = targetScale;
            invalidate();
        } else {
            ringAnimator = ValueAnimator.ofFloat(ringScale, targetScale);
            ringAnimator.setDuration(260L);
            ringAnimator.setInterpolator(MotionUtils.emphasizedDecelerate);
            ringAnimator.addUpdateListener(v -> {
                ringScale = (float) v.getAnimatedValue();
                invalidate();
            });
            ringAnimator.start();
        }
        updateAnimation();
        invalidate();
    }

    /**
     * Single gate for the spin animator, used on mode, attach and visibility changes. It runs only
     * while attached, visible and not IDLE.
     */
    public void updateAnimation() {
        boolean shouldAnimate = isAttachedToWindow() && getVisibility() == VISIBLE && mode != Mode.IDLE;
        if (shouldAnimate) {
            if (!spinAnimator.isRunning()) {
                // Seeding the timestamp just before start keeps the first delta from covering the
                // whole stopped period.
                lastFrameNanos = System.nanoTime();
                spinAnimator.start();
            }
        } else {
            if (spinAnimator.isRunning()) {
                spinAnimator.cancel();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops both animators so no callbacks fire on a detached view. On reattach,
        // updateAnimation restarts only the spin animator.
        super.onDetachedFromWindow();
        if (spinAnimator.isRunning()) {
            spinAnimator.cancel();
        }
        if (ringAnimator != null) {
            ringAnimator.cancel();
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Kept at least 1 so the RadialGradient never gets a zero radius. The glow holds the inner
        // colour to 35% of the radius, passes the outer colour at 72%, and is transparent at the
        // edge.
        glowRadius = Math.max(1f, Math.min(w, h) * 0.5f);
        glowPaint.setShader(new RadialGradient(
                w * 0.5f,
                h * 0.5f,
                glowRadius,
                new int[]{glowInner, glowOuter, transparent},
                new float[]{0.35f, 0.72f, 1.0f},
                Shader.TileMode.CLAMP));

        // Two opposed triangles forming a hexagram, centred on the origin.
        float triRadius = glowRadius * 0.68f;
        triangleUpPath.reset();
        triangleDownPath.reset();
        for (int i = 0; i < 3; i++) {
            // The first triangle's vertices lie at -90, 30 and 150 degrees, so its first point is
            // straight up. The second uses 90, 210 and 330 degrees, putting its first point
            // straight down.
            double ang = Math.toRadians(i * 120f - 90f);
            float xU = (float) (Math.cos(ang) * triRadius);
            float yU = (float) (Math.sin(ang) * triRadius);
            if (i == 0) {
                triangleUpPath.moveTo(xU, yU);
            } else {
                triangleUpPath.lineTo(xU, yU);
            }

            double ang2 = Math.toRadians(i * 120f + 90f);
            float xD = (float) (Math.cos(ang2) * triRadius);
            float yD = (float) (Math.sin(ang2) * triRadius);
            if (i == 0) {
                triangleDownPath.moveTo(xD, yD);
            } else {
                triangleDownPath.lineTo(xD, yD);
            }
        }
        triangleUpPath.close();
        triangleDownPath.close();

        // Half-height is 3.2% of glowRadius but at least 2 px, and half-width is 65% of that;
        // glowRadius 100 gives 3.2 by 2.08 px.
        float dSize = Math.max(2f, glowRadius * 0.032f);
        diamondPath.reset();
        diamondPath.moveTo(0f, -dSize);
        diamondPath.lineTo(dSize * 0.65f, 0f);
        diamondPath.lineTo(0f, dSize);
        diamondPath.lineTo(-dSize * 0.65f, 0f);
        diamondPath.close();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        if (width <= 0 || height <= 0) return;

        float cx = width * 0.5f;
        float cy = height * 0.5f;
        float radius = Math.min(width, height) * 0.5f;

        // The inset is twice the ring stroke width; a 200 px view with a 4 px stroke leaves
        // drawRadius 92, and anything at or below 2 px skips drawing.
        float halfStroke = ringPaint.getStrokeWidth() * 2.0f;
        float drawRadius = radius - halfStroke;
        if (drawRadius <= 2.0f) return;

        float pulse = 0.5f + (0.5f * (float) Math.sin(pulsePhase));

        // Maps ringScale 0.68 to 0 and 1.0 to 1, and clamps the initial 0.65 to 0. At 0.84 it
        // gives 0.5, making animatedRadius 0.93 of drawRadius.
        float normalizedScale = Math.max(0.0f, Math.min(1.0f, (ringScale - 0.68f) / 0.32f));
        float animatedRadius = drawRadius * (0.86f + (0.14f * normalizedScale));

        // The glow appears only above idle size. At full scale its alpha runs from 130 to 225 and
        // it breathes between 94% and 100% of glowRadius about the centre.
        if (normalizedScale > 0.01f) {
            int glowAlpha = Math.round((130f + (pulse * 95f)) * normalizedScale);
            glowPaint.setAlpha(glowAlpha);
            float glowScale = 0.94f + (pulse * 0.06f);

            canvas.save();
            canvas.translate(cx, cy);
            canvas.scale(glowScale, glowScale);
            canvas.translate(-cx, -cy);
            canvas.drawCircle(cx, cy, glowRadius, glowPaint);
            canvas.restore();
        }

        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(rotation);

        // Until the matching restore, drawing is centred on the view and turned by rotation, so
        // rings, ticks and dots spin together.
        float outerRing = animatedRadius * 0.96f;
        float innerRing = animatedRadius * 0.85f;
        // setColor comes before setAlpha because setting a colour also replaces the alpha. At
        // normalizedScale 0.1 or less the rings use the idle track colour.
        ringPaint.setColor(normalizedScale > 0.1f ? gold : idleTrack);
        ringPaint.setAlpha(Math.round(135f + (120f * normalizedScale)));
        canvas.drawCircle(0f, 0f, outerRing, ringPaint);
        ringPaint.setAlpha(Math.round(80f + (110f * normalizedScale)));
        canvas.drawCircle(0f, 0f, innerRing, ringPaint);

        // Ticks alternate between full-length and shortened between the two rings.
        tickPaint.setAlpha(Math.round(65f + (150f * normalizedScale)));
        // 24 ticks give a 15-degree step, or 30 degrees for 12 compact ticks. Each tick is drawn
        // straight up, then the canvas turns one step, for a full 360 degrees after the loop.
        int tickCount = compact ? 12 : 24;
        float stepDeg = 360f / tickCount;
        for (int i = 0; i < tickCount; i++) {
            boolean strong = (i % 2 == 0);

            // Odd ticks start 35% of the way out; with rings at 85 and 96 px that is about 88.9
            // px.
            float startR = strong ? innerRing : innerRing + ((outerRing - innerRing) * 0.35f);
            canvas.drawLine(0f, -startR, 0f, -outerRing, tickPaint);
            canvas.rotate(stepDeg);
        }

        // Twelve diamonds sit halfway between the rings at 15 degrees plus multiples of 30. Each
        // one is wrapped in save and restore, so the turns do not accumulate.
        if (!compact && normalizedScale > 0.05f) {
            int dotAlpha = Math.round(190f * normalizedScale);
            dotPaint.setAlpha(dotAlpha);
            float dotRadius = (innerRing + outerRing) * 0.5f;
            for (int i = 0; i < 12; i++) {
                canvas.save();
                canvas.rotate((i * 30f) + 15f);
                canvas.translate(0f, -dotRadius);
                canvas.drawPath(diamondPath, dotPaint);
                canvas.restore();
            }
        }
        canvas.restore();

        // Skipped in compact mode. The hexagram turns by innerRotation rather than rotation and
        // shrinks to 88% of its path size at idle scale.
        if (!compact) {
            canvas.save();
            canvas.translate(cx, cy);
            canvas.rotate(innerRotation);
            float starScale = 0.88f + (0.12f * normalizedScale);
            canvas.scale(starScale, starScale);

            innerStarPaint.setColor(normalizedScale > 0.1f ? gold : idleTrack);
            innerStarPaint.setAlpha(Math.round(65f + (135f * normalizedScale)));
            canvas.drawPath(triangleUpPath, innerStarPaint);

            innerStarPaint.setColor(normalizedScale > 0.1f ? crimson : idleTrack);
            innerStarPaint.setAlpha(Math.round(55f + (125f * normalizedScale)));
            canvas.drawPath(triangleDownPath, innerStarPaint);
            canvas.restore();
        }

        // An ACTIVE view with no stage and zero progress shows no arcs.
        boolean showProgress = mode == Mode.PROCESSING || stage >= 0 || progress > 0f;

        if (showProgress) {
            // arcBounds uses view coordinates because the rotated canvas was restored. The arcs
            // sit at 78% of animatedRadius, or 90% in compact mode, where no hexagram is drawn.
            float ringRadius = animatedRadius * (compact ? 0.90f : 0.78f);
            arcBounds.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
            // Segments start at the top and drift at half the ring's rotation. The 106-degree
            // spans start 120 degrees apart, leaving 14-degree gaps.
            float baseStart = -90.0f + (rotation * 0.5f);

            drawSegment(canvas, baseStart, 0, firstArcPaint);
            drawSegment(canvas, baseStart + 106.0f + 14.0f, 1, secondArcPaint);
            drawSegment(canvas, baseStart + 240.0f, 2, thirdArcPaint);
        }
    }

    /**
     * Draws a faint full-length track, then a fill whose sweep length, not opacity, shows the
     * segment's state. The fill paint's alpha stays fixed at 240.
     */
    public void drawSegment(Canvas canvas, float start, int index, Paint paint) {
        final float span = 106.0f;
        // trackPaint is shared by all three segment calls, so its alpha is reset each time.
        trackPaint.setAlpha(75);
        canvas.drawArc(arcBounds, start, span, false, trackPaint);

        float alpha;
        // With a stage set, earlier segments are full, the current one pulses between 45% and 90%
        // of the span, and later ones are empty; stage 1 leaves segment 0 full and segment 1
        // pulsing.
        if (stage >= 0) {
            if (index < stage) {
                alpha = 1f;
            } else if (index == stage) {
                float pulse = 0.5f + (0.5f * (float) Math.sin(pulsePhase * 1.5f));
                alpha = 0.45f + (pulse * 0.45f);
            } else {
                alpha = 0f;
            }
        } else {
            // Each segment covers one third of progress. Progress 0.5 fills segment 0, half of
            // segment 1 (about 53 degrees) and none of segment 2.
            float low = index / 3.0f;
            float high = (index + 1) / 3.0f;
            alpha = Math.max(0.0f, Math.min(1.0f, (progress - low) / (high - low)));
        }

        // Fills of 1% or less are not drawn, which also covers empty later segments.
        if (alpha > 0.01f) {
            paint.setAlpha(240);
            canvas.drawArc(arcBounds, start, span * alpha, false, paint);
        }
    }
}
