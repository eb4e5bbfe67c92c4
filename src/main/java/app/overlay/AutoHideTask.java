/*
 * Runnable with two modes that drive the toast's hide. Mode 0 cancels any queued hide post and, if
 * the toast is visible, fades it out while sliding it up 8 dp over 150 ms, with a mode 1 task
 * chained as the end action. Any other mode sets the toast GONE and clears its onHidden action.
 * When the OverlayManager still has the toast window attached, it also removes that window and
 * clears panelAttached.
 */
package app.overlay;

import android.view.ViewPropertyAnimator;

public final class AutoHideTask implements Runnable {
    public final int mode;
    public final ToastView owner;

    public AutoHideTask(ToastView toastView, int mode) {
        this.mode = mode;
        this.owner = toastView;
    }

    @Override
    public final void run() {
        int index = this.mode;
        ToastView toastView = this.owner;
        switch (index) {
            case 0:
                AutoHideTask autoHideTask = toastView.hideTask;
                if (autoHideTask != null) {
                    // Removing the post first stops a queued mode 0 run from starting a second
                    // fade after this one.
                    toastView.handler.removeCallbacks(autoHideTask);
                    toastView.hideTask = null;
                }
                int visibility = toastView.getVisibility();
                // 0 is View.VISIBLE, so a toast that is already hidden gets no fade and no chained
                // mode 1 task.
                if (visibility == 0) {
                    ViewPropertyAnimator animator = toastView.animate();
                    animator.cancel();
                    ViewPropertyAnimator alpha = toastView.animate().alpha(0.0f);
                    alpha.translationY(-toastView.dpToPx(8)).setDuration(150L).withEndAction(new AutoHideTask(toastView, 1)).start();
                }
                break;
            default:
                toastView.setVisibility(8);
                toastView.onHidden = null;
                ToastView.DismissListener dismissListener = toastView.dismissListener;
                if (dismissListener != null) {
                    // The listener is the BallPositionListener mode 0 that OverlayManager
                    // installs, and its controller field is how this task reaches the manager.
                    BallPositionListener positionListener = ((BallPositionListener) dismissListener);
                    OverlayManager overlayManager = positionListener.controller;
                    boolean panelAttached = overlayManager.panelAttached;
                    if (panelAttached) {
                        overlayManager.removeViewSafely(overlayManager.toastView);
                        positionListener.controller.panelAttached = false;
                        break;
                    }
                }
                break;
        }
    }
}
