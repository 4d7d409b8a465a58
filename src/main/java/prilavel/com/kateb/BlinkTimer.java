/*
 * Flips the owning NumberField's cursorVisible flag, redraws its listener view in full and reposts
 * itself after 1000 ms, so once posted the cursor blinks each second.
 */
package prilavel.com.kateb;

final class BlinkTimer implements Runnable
{
    private NumberField owner;

    BlinkTimer(NumberField owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.cursorVisible = !owner.cursorVisible;

        BaseView view = owner.listener;
        BaseView.postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
        AppState.activity.postDelayed(this, 1000L);
    }
}
