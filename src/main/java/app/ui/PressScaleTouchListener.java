/*
 * Touch listener that shrinks a pressed view to 97% with a short tween and a selection haptic. On
 * release or cancel it springs the view back to full scale. The springs are created once per view
 * and cached in view tags, so later presses reuse them. It always returns false, so the view's own
 * click handling still runs.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

import com.velvevex.R;

public final class PressScaleTouchListener implements View.OnTouchListener {
    public final float pressScale = 0.97f;
    public final boolean haptics = true;
    
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Disabled views get no press effect.
        if (view.isEnabled()) {
            switch (motionEvent.getActionMasked()) {
                case 0: {
                    // A release spring still running would pull the scale back toward 1 while this
                    // tween shrinks it, so both cached springs are stopped.
                    final Object tagX = view.getTag(R.id.tag_press_spring_x);
                    if (tagX instanceof SpringAnimation) {
                        ((SpringAnimation)tagX).cancel();
                    }
                    final Object tagY = view.getTag(R.id.tag_press_spring_y);
                    if (tagY instanceof SpringAnimation) {
                        ((SpringAnimation)tagY).cancel();
                    }
                    view.animate().scaleX(this.pressScale).scaleY(this.pressScale).setDuration(110L).setInterpolator(MotionUtils.standardInterpolator).start();
                    if (this.haptics) {
                        MotionUtils.hapticSelect(view);
                        break;
                    }
                    break;
                }
                case 1:
                case 3: {
                    // Stops the press-down tween so it does not keep shrinking the view while the
                    // spring grows it.
                    view.animate().cancel();
                    // spring the view back to full scale, reusing springs cached on the view
                    final DynamicAnimation.ViewProperty propertyX = DynamicAnimation.SCALE_X;
                    final Object releaseTagX = view.getTag(R.id.tag_press_spring_x);
                    SpringAnimation springX;
                    if (releaseTagX instanceof SpringAnimation) {
                        springX = (SpringAnimation)releaseTagX;
                    }
                    else {
                        springX = MotionUtils.createSpring(view, propertyX, 1.0f);
                        // Scale values sit near 1, so a fine threshold of 0.002 keeps the spring
                        // from stopping visibly short.
                        springX.setMinimumVisibleChange(0.002f);
                        view.setTag(R.id.tag_press_spring_x, springX);
                    }
                    final DynamicAnimation.ViewProperty propertyY = DynamicAnimation.SCALE_Y;
                    final Object releaseTagY = view.getTag(R.id.tag_press_spring_y);
                    SpringAnimation springY;
                    if (releaseTagY instanceof SpringAnimation) {
                        springY = (SpringAnimation)releaseTagY;
                    }
                    else {
                        springY = MotionUtils.createSpring(view, propertyY, 1.0f);
                        springY.setMinimumVisibleChange(0.002f);
                        view.setTag(R.id.tag_press_spring_y, springY);
                    }
                    springX.animateToFinalPosition(1.0f);
                    springY.animateToFinalPosition(1.0f);
                    break;
                }
            }
        }
        // The event is never consumed.
        return false;
    }
}
