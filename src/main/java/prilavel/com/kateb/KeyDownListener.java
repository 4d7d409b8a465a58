package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

final class KeyDownListener implements View.OnKeyListener {
    private SplashView handler;

    KeyDownListener(SplashView iconController) {
        handler = iconController;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        event.getKeyCode();

        // Action 0 is ACTION_DOWN, so only the first press of a key turns the page. Held-key
        // repeats are ignored.
        if (event.getAction() == 0 && event.getRepeatCount() == 0) {
            handler.advancePage();
        }

        // Every key event is consumed, including key-up.
        return true;
    }
}
