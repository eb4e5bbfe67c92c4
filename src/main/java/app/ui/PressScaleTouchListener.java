package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.velvevex.R;

/**
 * Shrinks a view while pressed and springs it back on release. It always returns false, so the
 * view's own touch and click handling still run.
 */
public final class PressScaleTouchListener implements View.OnTouchListener {
    public final float pressScale = 0.97f;
    public final boolean haptics = true;
    
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Disabled views get no press feedback.
        if (view.isEnabled()) {
            switch (motionEvent.getActionMasked()) {
                case 0: {
                    final Object tagX = view.getTag(R.id.tag_press_spring_x);
                    if (tagX instanceof d0.d_2) {
                        ((d0.d_2)tagX).b();
                    }
                    final Object tagY = view.getTag(R.id.tag_press_spring_y);
                    if (tagY instanceof d0.d_2) {
                        ((d0.d_2)tagY).b();
                    }
                    view.animate().scaleX(this.pressScale).scaleY(this.pressScale).setDuration(110L).setInterpolator(MotionUtils.standardInterpolator).start();
                    if (this.haptics) {
                        MotionUtils.hapticSelect(view);
                        break;
                    }
                    break;
                }
                // Cancel (3) is handled like up (1), so an interrupted gesture never leaves the
                // view at 0.97 scale.
                case 1:
                case 3: {
                    // Stops the 110 ms press animation so it cannot keep shrinking the view after
                    // release.
                    view.animate().cancel();
                    // spring the view back to full scale, reusing springs cached on the view
                    final d0.b_2.m_2 propertyX = d0.b_2.m;
                    final Object releaseTagX = view.getTag(R.id.tag_press_spring_x);
                    d0.d_2 springX;
                    // One spring per axis is created on first release and kept in a view tag, so
                    // later presses reuse it.
                    if (releaseTagX instanceof d0.d_2) {
                        springX = (d0.d_2)releaseTagX;
                    }
                    else {
                        springX = MotionUtils.createSpring(view, propertyX, 1.0f);
                        springX.h = 0.002f;
                        view.setTag(R.id.tag_press_spring_x, springX);
                    }
                    final d0.b_2.m_2 propertyY = d0.b_2.n;
                    final Object releaseTagY = view.getTag(R.id.tag_press_spring_y);
                    d0.d_2 springY;
                    if (releaseTagY instanceof d0.d_2) {
                        springY = (d0.d_2)releaseTagY;
                    }
                    else {
                        springY = MotionUtils.createSpring(view, propertyY, 1.0f);
                        springY.h = 0.002f;
                        view.setTag(R.id.tag_press_spring_y, springY);
                    }
                    springX.e(1.0f);
                    springY.e(1.0f);
                    break;
                }
            }
        }
        return false;
    }
}
