package prilavel.com.kateb;

/**
 * Single-slot worker. run() executes the latest enqueued task, and a newer task replaces one not
 * yet taken. A priority task arriving while another is pending is appended to it instead.
 */
public class TaskWorker implements Runnable {

    private volatile boolean busy;
    private RunnableBase pending;  // Pending task to run
    private PriorityTask pendingPriority; // Pending priority task
    private final Object lock; // Lock for wait/notify

    public TaskWorker() {
        busy = false;
        pending = null;
        pendingPriority = null;
        lock = new Object();
    }

    // Wait until the pending priority task has run
    public final void waitForIdle() {
        // The check is made while holding lock, and run() clears pendingPriority and notifies
        // under the same lock, so the wakeup cannot be missed. An interrupt ends the wait early.
        synchronized (lock) {
            synchronized (this) {
                if (pendingPriority == null)
                    return; // No task to wait for
            }
            try {
                lock.wait();
            } catch (InterruptedException e) {
            }
        }

    }

    // Execute the given task (override for specific logic)
    protected void runTask(RunnableBase task) {
        task.run();
    }

    // Enqueue a new task, possibly stacking with pending priority tasks
    public final void postRedraw(RunnableBase task) {
        synchronized (this) {
            // Plain tasks always replace pending. A priority task does so only when no priority
            // task is pending.
            if (!(task instanceof PriorityTask) || pendingPriority == null) {
                if (task instanceof PriorityTask)
                    pendingPriority = (PriorityTask) task;
                else
                    // The plain task drops the pending priority task, which will not run: later
                    // priority tasks must not be appended to it.
                    pendingPriority = null;
                pending = task;
                notify();
            } else {
                // Appended to the pending priority task; pending itself is unchanged.
                pendingPriority.append((PriorityTask) task);
            }
        }
    }

    // Main execution loop
    @Override
    public void run() {
        while (true) {
            RunnableBase task = null;
            synchronized (this) {
                if (pending != null) {
                    task = pending;
                    pending = null;
                } else {
                    try {
                        // Woken by postRedraw's notify. The loop checks pending again either way.
                        wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
            }
            if (task != null) {
                if (task instanceof PriorityTask) {
                    synchronized (lock) {
                        // Cleared before running, so a priority task enqueued during this run
                        // becomes the new pending task instead of being appended to the running
                        // one.
                        pendingPriority = null;
                        runTask(task);
                        lock.notifyAll();
                    }
                } else
                    runTask(task);
            }
        }
    }

    /** Asks for a redraw of the whole current view. */
    public final void redrawAll() {
        postRedraw(new RedrawRequest(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE));
    }

    /**
     * A redraw of a rectangle of the current view. Requests that arrive while one is pending
     * merge into it.
     */
    public final class RedrawRequest extends PriorityTask {
        private int left, top, right, bottom;

        public RedrawRequest(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public void append(PriorityTask other) {
            RedrawRequest r = (RedrawRequest) other;
            left = Math.min(left, r.left);
            top = Math.min(top, r.top);
            right = Math.max(right, r.right);
            bottom = Math.max(bottom, r.bottom);
        }

        public void run() {
            BaseView view = AppState.activity.currentScreen();
            if (view != null) {
                view.postInvalidate(left, top, right, bottom);
            }
        }
    }
}
