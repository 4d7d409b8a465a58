package prilavel.com.kateb;

/**
 * A task the worker (TaskWorker) runs.
 */
public abstract class RunnableBase implements Runnable {
}
