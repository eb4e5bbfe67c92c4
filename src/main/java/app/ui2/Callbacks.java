package app.ui2;

/**
 * Serial executor as DispatchRunnable kind 0 sees it: scheduleNext starts the next command when one
 * ends (also when it throws). Nothing in the app creates one.
 */
public interface Callbacks {
    void scheduleNext();
}
