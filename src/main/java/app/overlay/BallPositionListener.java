/*
 * Passes every position callback it receives straight to the overlay manager's ball-position
 * setter, so the motion and dismiss code it is handed to can move the floating ball. The stored
 * kind picks a switch branch, but each branch makes the same call with the same coordinates.
 */
package app.overlay;

/**
 * Forwards position updates to {@link OverlayManager#setBallPosition}.
 */
public final class BallPositionListener implements ToastView.DismissListener, MotionController.Cancelable, MotionController.Target {

    /**
     * Selector fixed at construction; no branch of onPositionChanged uses it differently from
     * another.
     */
    public final int kind;
    public final OverlayManager controller;

    public BallPositionListener(OverlayManager controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    /**
     * Coordinates are passed through unchanged, so callers must already supply the ball's window
     * position.
     */
    @Override
    public final void onPositionChanged(int x, int y) {
        int kind = this.kind;
        OverlayManager controller = this.controller;
        switch (kind) {
            case 2:
                controller.setBallPosition(x, y);
                return;
            case 3:
                controller.setBallPosition(x, y);
                return;
            default:
                controller.setBallPosition(x, y);
                return;
        }
    }
}
