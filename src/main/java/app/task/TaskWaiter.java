package app.task;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Blocks a worker thread on a Play services Task, at most TIMEOUT units of the given unit.
 */
public final class TaskWaiter {
    public static final long TIMEOUT = 10L;

    private TaskWaiter() {
    }

    /**
     * Returns the task's result. A failed task throws ExecutionException with its exception as the
     * cause, a cancelled one CancellationException, and one still running after the timeout
     * TimeoutException.
     */
    public static Object await(Task<?> task, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!task.isComplete()) {
            CountDownLatch done = new CountDownLatch(1);
            // The listener runs on the completing thread, so nothing is posted to a looper.
            task.addOnCompleteListener(Runnable::run, completed -> done.countDown());
            if (!done.await(TIMEOUT, unit)) {
                throw new TimeoutException("Task did not complete within " + TIMEOUT + " " + unit);
            }
        }
        if (task.isSuccessful()) {
            return task.getResult();
        }
        if (task.isCanceled()) {
            throw new CancellationException("Task was cancelled");
        }
        throw new ExecutionException(task.getException());
    }
}
