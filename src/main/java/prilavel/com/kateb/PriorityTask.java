package prilavel.com.kateb;

/**
 * A worker task that takes in the work of another one that arrives while it is still pending.
 */
public abstract class PriorityTask extends RunnableBase {

    public abstract void append(PriorityTask other);
}
