/*
 * Clears overlay content according to its type: type 0 clears the bubbles; any other type clears
 * the selection and then resets the whole bubble view.
 */
package app.translate.tasks;

import app.overlay.OverlayManager;

public final class OverlayActionTask implements Runnable {
    public final ServiceHolder holder;
    public final int taskType;

    public OverlayActionTask(ServiceHolder holder, int type) {
        this.taskType = type;
        this.holder = holder;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 0:
                holder.service.overlayManager.clearBubbles();
                break;
            default:
                OverlayManager overlayManager = holder.service.overlayManager;
                // The selection is dropped before the reset, so no selected id outlives the
                // bubbles it pointed to.
                overlayManager.clearSelection();
                overlayManager.bubbleView.reset();
                break;
        }
    }
}
