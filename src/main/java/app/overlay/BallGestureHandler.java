/*
 * Handles the end of a ball drag. First the dismiss target is hidden. If the ball was dropped
 * while the target was highlighted, the translate service is shut down and nothing else happens.
 * Otherwise the ball springs to a position from MotionController.createPlacement, using 8 dp side,
 * 40 dp top and 48 dp bottom padding. Each axis that is not yet in place gets its own spring, and
 * both springs share a position array and the arrival flags with their listeners and
 * CompletionRunnables, which carry OverlayTask2 mode 1 to reschedule the edge hide. The dock side
 * and position are written to the service settings.
 */
package app.overlay;

import com.velvevex.service.TranslateService;

import app.translate.tasks.OverlayHostHolder;
import app.ui2.DispatchRunnable;
import androidx.dynamicanimation.animation.SpringAnimation;

import java.util.concurrent.CopyOnWriteArrayList;

public final class BallGestureHandler implements FloatingBallView.GestureListener {
    public final OverlayManager overlay;

    public BallGestureHandler(OverlayManager overlayManager) {
        this.overlay = overlayManager;
    }

    public final void snapBallAfterDrag() {
        OverlayManager manager = overlay;
        DismissTargetView statusView = manager.statusView;
        // Read before the hide below calls setHighlighted(false), so a drop onto the target is
        // still recognised.
        boolean highlighted = statusView.highlighted;
        if (manager.ballAttached) {
            OverlayTask2 hideTask = new OverlayTask2(manager, 0);
            // An unshown target has its window removed at once by OverlayTask2 mode 0. A shown one
            // fades and drops 36 dp over 180 ms, and the same task is handed to DispatchRunnable
            // as the end action.
            if (!statusView.shown) {
                hideTask.run();
            } else {
                statusView.shown = false;
                statusView.setHighlighted(false);
                statusView.animate().cancel();
                statusView.animate().alpha(0.0f).translationY((float) statusView.dpToPx(36)).setDuration(180L).withEndAction(new DispatchRunnable(6, statusView, hideTask)).start();
            }
        }
        OverlayManager.DockCallback callback = manager.callback;
        if (highlighted) {
            if (callback != null) {
                OverlayHostHolder holder = ((OverlayHostHolder) callback);
                CopyOnWriteArrayList<TranslateService.SnapshotListener> listeners = TranslateService.snapshotListeners;
                holder.service.shutdown();
            }
            // A drop on the target never snaps the ball or saves its position.
            return;
        }
        int totalSize = manager.ballView.getTotalSizePx();
        int currentX = manager.ballX;
        int currentY = manager.ballY;
        int screenWidth = manager.screenWidth;
        int screenHeight = manager.screenHeight;
        int edgePadding = manager.dpToPx(8);
        int topPadding = manager.dpToPx(40);
        int bottomPadding = manager.dpToPx(48);
        BallPositionListener positionListener = new BallPositionListener(manager, 4);
        OverlayTask2 settleTask = new OverlayTask2(manager, 1);
        MotionController motionController = manager.snapController;
        // Springs left over from an earlier drag are cancelled and settling is cleared before new
        // ones start.
        motionController.cancelAnimations();
        motionController.settling = false;
        
        MotionController.Placement placement = MotionController.createPlacement(currentX, currentY, totalSize, totalSize, screenWidth, screenHeight, edgePadding, topPadding, bottomPadding);
        // One-element arrays, so the spring listeners and completion callbacks can read and update
        // the same position and arrival flags.
        int[] position = {currentX, currentY};
        boolean[] xArrived = {currentX == placement.visibleX};
        boolean[] yArrived = {currentY == placement.targetY};
        
        // Already in place: the listener gets the final position once and the settle task runs
        // synchronously, with no spring started.
        if (xArrived[0] && yArrived[0]) {
            positionListener.onPositionChanged(placement.visibleX, placement.targetY);
            settleTask.run();
        } else {
            OverlayTask2 finishTask = settleTask;
            
            if (!xArrived[0]) {
                // Both axes use the same 500 / 0.72 spring values. Each CompletionRunnable gets
                // its own axis flag first and the other axis flag second.
                SpringAnimation xAnimator = MotionController.startSpring(currentX, placement.visibleX, 500.0f, 0.72f, new DialogInputListener(0, position, positionListener), new CompletionRunnable(xArrived, yArrived, finishTask, 0));
                motionController.xAnimation = xAnimator;
                xAnimator.start();
            }
            
            if (!yArrived[0]) {
                SpringAnimation yAnimator = MotionController.startSpring(currentY, placement.targetY, 500.0f, 0.72f, new DialogInputListener(1, position, positionListener), new CompletionRunnable(yArrived, xArrived, finishTask, 1));
                motionController.yAnimation = yAnimator;
                yAnimator.start();
            }
        }
        
        // The saved dock comes from the placement, not from where the springs end, so it is
        // written while the springs may still be running.
        boolean isDockedRight = placement.nearRight;
        manager.dockedRight = isDockedRight;
        if (callback != null) {
            TranslateService translateService = ((OverlayHostHolder) callback).service;
            translateService.settings.setBallLastX(placement.visibleX);
            translateService.settings.setBallLastY(placement.targetY);
            translateService.settings.setBallDockedRight(isDockedRight);
        }
    }
}
