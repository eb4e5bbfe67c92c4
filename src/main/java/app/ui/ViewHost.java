/*
 * Contract for a screen that exposes its root view; its lifecycle hooks default to no-ops and
 * isBlocking to false.
 */
package app.ui;

import android.view.View;

public interface ViewHost {
    View getHostView();
    
    default void onEnter() {
    }
    
    default void onLeave() {
    }
    
    default void onReset() {
    }
    
    default boolean isBlocking() {
        return false;
    }
}
