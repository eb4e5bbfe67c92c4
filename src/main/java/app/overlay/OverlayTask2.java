/*
 * Runnable whose mode picks one of three actions on its OverlayManager. Mode 0 removes the
 * statusView window if ballAttached is set, mode 1 reschedules the ball's edge hide, and any other
 * mode tears the whole overlay down, undoing show(). BallGestureHandler runs modes 0 and 1
 * directly or as end actions after a drag.
 */
package app.overlay;

import android.animation.Animator;
import android.animation.ValueAnimator;

public final class OverlayTask2 implements Runnable {
    public final int mode;
    public final OverlayManager owner;

    public OverlayTask2(OverlayManager manager, int mode) {
        this.mode = mode;
        this.owner = manager;
    }

    @Override
    public final void run() {
        int currentMode = this.mode;
        OverlayManager currentOwner = this.owner;
        switch (currentMode) {
            case 0:
                OverlayManager overlayManager1 = currentOwner;
                if (overlayManager1.ballAttached) {
                    overlayManager1.removeViewSafely(overlayManager1.statusView);
                    overlayManager1.ballAttached = false;
                    break;
                }
                break;
            case 1:
                OverlayManager overlayManager2 = currentOwner;
                overlayManager2.scheduleAutoHide();
                break;
            default:
                OverlayManager overlayManager3 = currentOwner;
                // shown is cleared first, so a second teardown does nothing, and methods that
                // check shown stop acting from this point on.
                if (overlayManager3.shown) {
                    overlayManager3.shown = false;
                    MotionController controller = overlayManager3.snapController;
                    // The pending edge hide and the springs are stopped first. Then every posted
                    // touch callback and running animator of the ball is cancelled and cleared, so
                    // none of them runs against a detached view.
                    controller.cancelPending();
                    controller.cancelAnimations();
                    FloatingBallView ballView = overlayManager3.ballView;
                    OverlayTask dragPressTask = ballView.dragPressTask;
                    if (dragPressTask != null) {
                        ballView.mainHandler.removeCallbacks(dragPressTask);
                        ballView.dragPressTask = null;
                    }
                    ballView.cancelPendingTap();
                    ballView.mainHandler.removeCallbacks(ballView.longPressTask);
                    ballView.stopSpin();
                    ValueAnimator valueAnimator = ballView.pulseAnimator;
                    if (valueAnimator != null) {
                        valueAnimator.cancel();
                        ballView.pulseAnimator = null;
                    }
                    Animator animator = ballView.scaleAnimator;
                    if (animator != null) {
                        animator.cancel();
                        ballView.scaleAnimator = null;
                    }
                    // Bubble content is reset and the scrim and toast are hidden before their
                    // windows are removed.
                    BubbleOverlayView bubbleOverlayView = overlayManager3.bubbleView;
                    bubbleOverlayView.stopShimmer();
                    bubbleOverlayView.reset();
                    ScrimOverlay scrimOverlay = overlayManager3.toolbarView;
                    scrimOverlay.hideImmediately();
                    ToastView toastView = overlayManager3.toastView;
                    toastView.hide();
                    OverlayManager overlayManager4 = overlayManager3;
                    ToastView toastView2 = overlayManager3.toastView;
                    // Windows are removed in this order: toast, card, scrim, dismiss target, ball,
                    // bubble layer. removeViewSafely skips views without a parent, so windows that
                    // were never attached cause no error. Each flag is cleared right after its
                    // window, and the ball and bubble layer have no flag besides shown.
                    overlayManager4.removeViewSafely(toastView2);
                    overlayManager3.panelAttached = false;
                    OverlayManager overlayManager5 = overlayManager3;
                    TranslationCard translationCard = overlayManager3.indicatorView;
                    overlayManager5.removeViewSafely(translationCard);
                    overlayManager3.indicatorAttached = false;
                    OverlayManager overlayManager6 = overlayManager3;
                    ScrimOverlay scrimOverlay2 = overlayManager3.toolbarView;
                    overlayManager6.removeViewSafely(scrimOverlay2);
                    overlayManager3.bubbleAttached = false;
                    OverlayManager overlayManager7 = overlayManager3;
                    DismissTargetView dismissTargetView = overlayManager3.statusView;
                    overlayManager7.removeViewSafely(dismissTargetView);
                    overlayManager3.ballAttached = false;
                    OverlayManager overlayManager8 = overlayManager3;
                    FloatingBallView floatingBallView = overlayManager3.ballView;
                    overlayManager8.removeViewSafely(floatingBallView);
                    OverlayManager overlayManager9 = overlayManager3;
                    BubbleOverlayView bubbleOverlayView2 = overlayManager3.bubbleView;
                    overlayManager9.removeViewSafely(bubbleOverlayView2);
                    break;
                }
                break;
        }
    }
}
