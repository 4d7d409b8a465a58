package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

/**
 * Passes key-down events to SettingsView: the first press to handleKey, repeats to handleKeyRepeat.
 * Every key event is consumed.
 */
final class MenuKeyListener implements View.OnKeyListener {

    private SettingsView target;

    MenuKeyListener(SettingsView tableView) {
        target = tableView;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        int keyCode2 = keyEvent.getKeyCode();
        if (keyEvent.getAction() == 0) {
            if (keyEvent.getRepeatCount() == 0)
                target.handleKey(keyCode2);
            else
                target.handleKeyRepeat(keyCode2);
        }
        return true;
    }
}
