/*
 * Forwards key presses to the owning SmsComposeView: the first key-down goes to handleKey, and
 * repeats while the key is held go to handleKeyRepeat. Key-ups are ignored, and every event is
 * reported as consumed.
 */
package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

final class KeyDispatcher implements View.OnKeyListener {
    private SmsComposeView owner;

    KeyDispatcher(SmsComposeView owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        int code = event.getKeyCode();
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            if(event.getRepeatCount() == 0) {
                this.owner.handleKey(code);
            } else {
                this.owner.handleKeyRepeat(code);
            }
        }

        return true;
    }
}
