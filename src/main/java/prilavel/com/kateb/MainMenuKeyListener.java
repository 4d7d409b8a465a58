package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

/**
 * Forwards key-down events to a MainMenuView, separating a first press from a repeat. Every event
 * is reported as consumed.
 */
final class MainMenuKeyListener implements View.OnKeyListener {
    private MainMenuView target; // Target menu view

    // menuView: the MainMenuView to send key events to
    MainMenuKeyListener(MainMenuView menuView) {
        target = menuView;
    }

    // --- Handle key event ---
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        int code = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0)
                target.handleAction(code); // First key press
            else
                target.handleKeyRepeat(code); // Repeat key press
        }
        return true;
    }
}
