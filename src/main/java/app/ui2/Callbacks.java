package app.ui2;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Serial executor over another executor: commands run one at a time in the order given. Each is
 * wrapped in DispatchRunnable kind 0, which calls scheduleNext when the command ends (also when it
 * throws), so the queue never stalls.
 */
public final class Callbacks implements Executor {
    public final Executor executor;
    public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    public Runnable active;

    public Callbacks(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable command) {
        tasks.offer(new DispatchRunnable(0, this, command));
        if (active == null) {
            scheduleNext();
        }
    }

    public synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
