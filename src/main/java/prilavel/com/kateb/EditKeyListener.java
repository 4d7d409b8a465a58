package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

final class EditKeyListener implements View.OnKeyListener
{
    private EditScreen owner;

    EditKeyListener(EditScreen owner)
    {
        this.owner = owner;
    }

    public final boolean onKey(View view, int keyCode, KeyEvent event)
    {
        keyCode = event.getKeyCode();

        // Only key-down is handled: a first press goes to handleKey and auto-repeats go
        // to handleKeyRepeat. Returning true consumes every event, key-up included.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                this.owner.handleKey(keyCode);
            } else {
                this.owner.handleKeyRepeat(keyCode);
            }
        }

        return true;
    }
}
