/*
 * Turns a vertical drag on a sheet header into a move, a dismiss or a spring-back. The caller owns
 * the one-element arrays, so the start point, the drag flag and the velocity tracker persist
 * between touch events. A gesture must begin with ACTION_DOWN, which sets them up. Closing goes
 * through SheetDialogs.dismissWithAnimation; the spring-back animates sheet and scrim here.
 */
package app.ui;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

/**
 * Drag-to-dismiss on a bottom sheet's header. Past the touch slop the sheet follows the finger
 * downwards and the scrim fades with it. On release the sheet closes when flung down faster than
 * flingVelocity (px/s) or dragged past a third of its height (at least minVisible px); otherwise
 * it springs back. The one-element arrays hold the gesture state between events.
 */
public final class DismissTouchListener implements View.OnTouchListener {
    public final float[] dragStartY;
    public final boolean[] dragging;
    public final VelocityTracker[] tracker;
    public final int touchSlop;
    public final View sheet;
    public final View scrim;
    public final int minVisible;
    public final float flingVelocity;
    public final LayoutHelper ctx;
    public final Dialog dialog;

    public DismissTouchListener(float[] dragStartY, boolean[] dragging, VelocityTracker[] tracker, int touchSlop,
                                View sheet, View scrim, int minVisible, float flingVelocity,
                                LayoutHelper ctx, Dialog dialog) {
        this.dragStartY = dragStartY;
        this.dragging = dragging;
        this.tracker = tracker;
        this.touchSlop = touchSlop;
        this.sheet = sheet;
        this.scrim = scrim;
        this.minVisible = minVisible;
        this.flingVelocity = flingVelocity;
        this.ctx = ctx;
        this.dialog = dialog;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragStartY[0] = event.getRawY();
            dragging[0] = false;
            // Each gesture gets a fresh tracker; one left from an unfinished gesture is recycled
            // first so it is not leaked.
            if (tracker[0] != null) {
                tracker[0].recycle();
            }
            tracker[0] = VelocityTracker.obtain();
        }
        if (tracker[0] != null) {
            // Screen coordinates: the header itself moves with the sheet.
            MotionEvent screen = MotionEvent.obtain(event);
            screen.setLocation(event.getRawX(), event.getRawY());
            tracker[0].addMovement(screen);
            screen.recycle();
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = event.getRawY() - dragStartY[0];
                // The drag only starts once the finger is more than touchSlop below the start
                // point; upward motion never starts it.
                if (!dragging[0] && dy > touchSlop) {
                    dragging[0] = true;
                }
                if (dragging[0]) {
                    // Clamped at 0 so the sheet never rises above its resting place. For example,
                    // a 600 px sheet dragged 150 px sits 150 px lower with the scrim at alpha
                    // 0.75; the max(1, height) avoids dividing by zero before layout.
                    float offset = Math.max(0f, dy);
                    sheet.setTranslationY(offset);
                    scrim.setAlpha(1f - Math.min(1f, offset / Math.max(1, sheet.getHeight())));
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                float velocity = 0f;
                if (tracker[0] != null) {
                    // Units of 1000 give pixels per second; a positive Y velocity means a downward
                    // fling.
                    tracker[0].computeCurrentVelocity(1000);
                    velocity = tracker[0].getYVelocity();
                    tracker[0].recycle();
                    tracker[0] = null;
                }
                // A tap that never passed the slop leaves the sheet untouched.
                if (!dragging[0]) {
                    return true;
                }
                dragging[0] = false;
                // For example, a 600 px sheet with minVisible 120 gives a 200 px threshold.
                float threshold = Math.max(minVisible, sheet.getHeight() / 3f);
                // A cancelled gesture always springs back, however far or fast it went.
                if (action == MotionEvent.ACTION_UP && (velocity > flingVelocity || sheet.getTranslationY() > threshold)) {
                    SheetDialogs.dismissWithAnimation(ctx, dialog, sheet, scrim);
                } else {
                    sheet.animate().translationY(0f).setDuration(180L).setInterpolator(MotionUtils.emphasizedDecelerate).start();
                    scrim.animate().alpha(1f).setDuration(180L).start();
                }
                return true;
            }
            default:
                return false;
        }
    }
}
