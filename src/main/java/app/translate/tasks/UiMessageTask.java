/*
 * Runs a main-thread message posted by PipelineListener: types 0 through 3 all clear the overlay's
 * bubbles, and any other type shows the no-text error message.
 */
package app.translate.tasks;

import com.velvevex.R;

public final class UiMessageTask implements Runnable {
    public final PipelineListener owner;
    public final int taskType;

    public UiMessageTask(PipelineListener owner, int type) {
        this.taskType = type;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 0:
                owner.service.overlayManager.clearBubbles();
                break;
            case 1:
                owner.service.overlayManager.clearBubbles();
                break;
            case 2:
                owner.service.overlayManager.clearBubbles();
                break;
            case 3:
                owner.service.overlayManager.clearBubbles();
                break;
            default:
                // PipelineListener posts type 4 to reach this branch when a manual request ends
                // with no bubbles.
                owner.service.overlayManager.showMessage(owner.service.getString(R.string.error_no_text), false, null, null);
                break;
        }
    }
}
