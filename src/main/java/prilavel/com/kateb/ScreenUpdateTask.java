package prilavel.com.kateb;

/**
 * Runnable that calls EditScreen.finishLoading for its owner, so that call can be scheduled.
 */
final class ScreenUpdateTask implements Runnable
{
    private EditScreen owner;

    ScreenUpdateTask(EditScreen owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        EditScreen.finishLoading(this.owner);
    }
}
