/*
 * Marks one spring as settled by setting a shared flag, then runs the target only if a second
 * shared flag array already reads true at that moment.
 */
package app.overlay;

/**
 * X 与 Y 两个 spring 都收敛后才执行 onComplete(普通点击)。
 */
public final class CompletionRunnable implements Runnable {

    private final boolean[] flags;
    private final boolean[] onComplete;
    private final Runnable target;

    public CompletionRunnable(boolean[] flags, boolean[] onComplete, Runnable target, int index) {
        this.flags = flags;
        this.onComplete = onComplete;
        this.target = target;
    }

    @Override
    public void run() {
        // The arrays are shared by reference with whoever built this runnable, so this write is
        // seen by every other holder of the same array.
        flags[0] = true;
        if (onComplete[0] && target != null) target.run();
    }
}
