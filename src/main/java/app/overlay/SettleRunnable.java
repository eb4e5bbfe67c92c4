/*
 * A delayed task that parks the ball mostly off-screen. When it runs, it clears its own pending
 * slot in MotionController and sets settling. It then works out an edge position that leaves about
 * 45% of the ball visible and asks the owning OverlayManager's snap controller to spring there
 * from the current ball position.
 */
package app.overlay;

/**
 * 延后执行的回弹:把球移到只露出约 45% 的贴边位。
 */
public final class SettleRunnable implements Runnable {

    private final MotionController motion;
    private final boolean atRight;
    private final int totalSize;
    private final int screenWidth;
    private final MotionController.Cancelable listener;

    public SettleRunnable(MotionController motion, boolean atRight, int totalSize, int screenWidth,
                          BallPositionListener listener) {
        this.motion = motion;
        this.atRight = atRight;
        this.totalSize = totalSize;
        this.screenWidth = screenWidth;
        this.listener = listener;
    }

    @Override
    public void run() {
        MotionController motion = this.motion;
        // Clearing the pending slot first means a later cancelPending finds nothing to remove for
        // a task that has already run.
        motion.pendingRunnable = null;
        motion.settling = true;

        int size = Math.max(1, totalSize);
        // With a 100 px ball, vis is 45. A ball of 2 px still keeps 1 px visible, because vis is
        // at least 1.
        int vis = Math.max(1, Math.round(size * 0.45f));
        // On the right, x becomes screenWidth - 45, so 45 px stay on screen. On the left, x
        // becomes -55, which hides 55 px past the left edge.
        int targetX = atRight ? Math.max(0, screenWidth) - vis : -(size - vis);
        OverlayManager owner = ((BallPositionListener) listener).controller;
        // The move starts from the ball's current X and keeps its current Y, so only the
        // horizontal position springs.
        owner.snapController.moveTo(owner.ballX, targetX, new BallPositionListener(owner, 3), owner.ballY);
    }
}
