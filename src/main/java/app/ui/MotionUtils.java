/*
 * Shared motion helpers: two cubic-bezier interpolators, fades, haptic taps, a shake, and a
 * slide-and-fade transition between two views. The transition passes the outgoing view to
 * HideAfterAnimationListener and the incoming one to EndActionAnimatorListener. createSpring
 * supplies the spring settings that PressScaleTouchListener reuses.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.os.Build;
import android.util.Property;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;

import com.velvevex.R;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

public final class MotionUtils {
    public static final PathInterpolator standardInterpolator;
    public static final PathInterpolator emphasizedDecelerate;
    
    public static void crossFadeLayouts(final LinearLayout outgoing, final LinearLayout incoming, final long duration) {
        // The duration is at least 1 ms, so 0 or a negative value becomes 1.
        final long clampedDuration = Math.max(1L, duration);
        // Only a visible outgoing view is faded, and its running animation is cancelled first so
        // two fades do not fight.
        if (outgoing != null && outgoing.getVisibility() == 0) {
            outgoing.animate().cancel();
            outgoing.animate().alpha(0.0f).setDuration(clampedDuration).setInterpolator(MotionUtils.standardInterpolator).withEndAction(new app.task.TargetRunnable(14, outgoing)).start();
        }
        if (incoming != null) {
            incoming.animate().cancel();
            // Starts transparent and visible, so the fade-in is seen even if the view was hidden.
            incoming.setAlpha(0.0f);
            incoming.setVisibility(0);
            incoming.animate().alpha(1.0f).setDuration(clampedDuration).setInterpolator(MotionUtils.emphasizedDecelerate).start();
        }
    }
    
    public static void hapticClick(final View view) {
        if (view == null) {
            return;
        }
        // API 30 and later use CONFIRM (16); older releases fall back to VIRTUAL_KEY (1).
        view.performHapticFeedback(Build.VERSION.SDK_INT >= 30 ? 16 : 1);
    }
    
    public static void hapticSoft(final View view) {
        if (view == null) {
            return;
        }
        // REJECT (17) on API 30 and later, otherwise LONG_PRESS (0).
        view.performHapticFeedback(Build.VERSION.SDK_INT >= 30 ? 17 : 0);
    }
    
    public static void hapticSelect(final View view) {
        if (view == null) {
            return;
        }
        // TEXT_HANDLE_MOVE (9) on API 27 and later, otherwise KEYBOARD_TAP (3).
        view.performHapticFeedback(Build.VERSION.SDK_INT >= 27 ? 9 : 3);
    }
    
    public static void shakeView(final View view) {
        if (view == null) {
            return;
        }
        // Six density-independent pixels; at density 3.0 that is 18 px.
        final float distance = 6.0f * view.getResources().getDisplayMetrics().density;
        final Property<View, Float> translation_X = View.TRANSLATION_X;
        final float[] array = new float[8];
        array[0] = 0.0f;
        array[1] = -distance;
        array[2] = distance;
        array[3] = -distance * 0.7f;
        array[4] = 0.7f * distance;
        array[5] = -distance * 0.3f;
        array[6] = 0.3f * distance;
        array[7] = 0.0f;
        // Keyframes swing left and right with shrinking reach and end at rest. With 18 px they are
        // 0, -18, 18, -12.6, 12.6, -5.4, 5.4, 0.
        final ObjectAnimator shake = ObjectAnimator.ofFloat(view, translation_X, array);
        shake.setDuration(260L);
        shake.setInterpolator(MotionUtils.standardInterpolator);
        shake.start();
    }
    
    public static void animateSharedAxis(final View view, final View view2, final boolean forward, final Runnable dispatchRunnable) {
        // view must be non-null because it is animated unconditionally below; view2 may be null.
        final Resources resources = (view2 != null) ? view2.getResources() : view.getResources();
        final float dimension = resources.getDimension(R.dimen.motion_shared_axis_distance);
        final float direction = forward ? 1.0f : -1.0f;
        view.animate().cancel();
        view.setLayerType(2, null);
        // The outgoing view slides 60% of the distance against the travel direction while fading
        // out; the listener then hides and resets it.
        view.animate().translationX(-direction * dimension * 0.6f).alpha(0.0f).setDuration(110L).setInterpolator(MotionUtils.standardInterpolator).setListener(new HideAfterAnimationListener(view)).start();
        if (view2 != null) {
            view2.animate().cancel();
            view2.setLayerType(2, null);
            view2.setVisibility(0);
            view2.setAlpha(0.0f);
            // The incoming view starts a full distance away on the travel side, so forward means
            // it enters from positive x.
            view2.setTranslationX(direction * dimension);
            view2.animate().translationX(0.0f).alpha(1.0f).setDuration(180L).setInterpolator(MotionUtils.emphasizedDecelerate).setListener(new EndActionAnimatorListener(view2, dispatchRunnable)).start();
        }
        else if (dispatchRunnable != null) {
            dispatchRunnable.run();
        }
    }
    
    public static SpringAnimation createSpring(final View view, final DynamicAnimation.ViewProperty springProperty, final float finalValue) {
        final SpringAnimation springAnimator = new SpringAnimation(view, springProperty, finalValue);
        final SpringForce spring = new SpringForce(finalValue);
        // A damping ratio below 1 allows a slight overshoot before the spring settles.
        spring.setStiffness(340.0f);
        spring.setDampingRatio(0.88f);
        springAnimator.setSpring(spring);
        return springAnimator;
    }
    
    static {
        standardInterpolator = new PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f);
        new PathInterpolator(0.0f, 0.0f, 0.2f, 1.0f);
        emphasizedDecelerate = new PathInterpolator(0.2f, 0.0f, 0.0f, 1.0f);
    }
}
