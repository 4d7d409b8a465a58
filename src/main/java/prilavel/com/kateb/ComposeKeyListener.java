package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

/**
 * Forwards key-down events to a ComposeView, first presses and auto-repeats alike.
 */
final class ComposeKeyListener implements View.OnKeyListener
{
    private ComposeView owner;

    ComposeKeyListener(ComposeView owner)
    {
        this.owner = owner;
    }

    public final boolean onKey(View view, int keyCode, KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            this.owner.onKeyCommand(event.getKeyCode());
        }

        return true;
    }
}
