package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.velvevex.R;

/**
 * The app's full-screen background, added first so it paints beneath pages and the navigation
 * bar: the background colour with slow-moving soft colour glows (AuroraView) over it. The glow
 * animation runs only while the layout is attached.
 */
public final class BlurFrameLayout extends FrameLayout {
    public final AuroraView aurora;
    public final ValueAnimator animator;

    public BlurFrameLayout(Context context) {
        super(context);
        setBackgroundColor(ContextCompat.getColor(context, R.color.background));
        aurora = new AuroraView(context);
        addView(aurora, new FrameLayout.LayoutParams(-1, -1));
        // One slow cycle of 16 s, played back and forth so the glows never jump.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(16000L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            aurora.phase = (Float) a.getAnimatedValue();
            aurora.invalidate();
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Draws three large radial glows whose centres drift with phase (0..1). The glow colours are
     * the hero gradient colours at low opacity, so text on top keeps its contrast.
     */
    public static final class AuroraView extends View {
        public float phase;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final int[] colors;

        public AuroraView(Context context) {
            super(context);
            colors = new int[]{
                    LayoutHelper.withAlpha(ContextCompat.getColor(context, R.color.hero_grad_start), 0x38),
                    LayoutHelper.withAlpha(ContextCompat.getColor(context, R.color.hero_grad_mid), 0x30),
                    LayoutHelper.withAlpha(ContextCompat.getColor(context, R.color.hero_grad_end), 0x28)
            };
        }

        @Override
        public void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            if (w <= 0f || h <= 0f) {
                return;
            }
            double angle = phase * Math.PI * 2.0;
            float radius = Math.max(w, h) * 0.6f;
            // Each glow circles its own anchor point, a third of a turn apart from the others.
            for (int i = 0; i < colors.length; i++) {
                double a = angle + i * (Math.PI * 2.0 / 3.0);
                float cx = w * (0.2f + 0.3f * i) + (float) Math.cos(a) * w * 0.12f;
                float cy = h * (0.15f + 0.3f * i) + (float) Math.sin(a) * h * 0.08f;
                paint.setShader(new RadialGradient(cx, cy, radius, colors[i], colors[i] & 0x00FFFFFF, Shader.TileMode.CLAMP));
                canvas.drawCircle(cx, cy, radius, paint);
            }
        }
    }
}
