package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

/**
 * Passes key-down events to SettingsView: the first press to handleKey, repeats to handleKeyRepeat.
 * Every key event is consumed.
 */
final class MenuKeyListener implements View.OnKeyListener {

    private SettingsView target;

    MenuKeyListener(SettingsView settings) {
        target = settings;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        int key = keyEvent.getKeyCode();
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyEvent.getRepeatCount() == 0)
                target.handleKey(key);
            else
                target.handleKeyRepeat(key);
        }
        return true;
    }
}
