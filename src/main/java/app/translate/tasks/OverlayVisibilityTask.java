/*
 * Changes overlay visibility according to its type. Type 0 shows or hides the bubble overlays and
 * drops the selection when hiding. Any other type switches inspect mode on the view and, if the
 * overlay window is shown, makes it touchable or not to match.
 */
package app.translate.tasks;

import android.view.WindowManager;

import app.overlay.BubbleOverlayView;
import app.overlay.OverlayManager;

public final class OverlayVisibilityTask implements Runnable {
    public final ServiceHolder holder;
    public final boolean visible;
    public final int taskType;

    public OverlayVisibilityTask(ServiceHolder holder, boolean visible, int type) {
        this.taskType = type;
        this.holder = holder;
        this.visible = visible;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 0:
                OverlayManager om = holder.service.overlayManager;
                // Al ocultar burbujas se descarta la selección.
                if (!visible) {
                    om.clearSelection();
                }
                om.bubbleView.setOverlaysVisible(visible);
                break;
            default:
                OverlayManager o = holder.service.overlayManager;
                BubbleOverlayView view = o.bubbleView;
                view.setInspectMode(visible);
                // Window flags are changed only while the overlay is shown and has layout params.
                // Without FLAG_NOT_TOUCHABLE, inspect mode can take touches; with it, touches pass
                // through to the app underneath.
                if (o.shown && o.overlayParams != null) {
                    if (visible) {
                        o.overlayParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    } else {
                        o.overlayParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                        // Al salir de inspect soltamos la selección.
                        o.clearSelection();
                    }
                    try {
                        // Applies the new flags to the window. A RuntimeException here is ignored,
                        // and the inspect state already set on the view stays as it is.
                        o.windowManager.updateViewLayout(view, o.overlayParams);
                    } catch (RuntimeException ignored) {
                    }
                }
                break;
        }
    }
}
