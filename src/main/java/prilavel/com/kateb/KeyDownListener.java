package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

final class KeyDownListener implements View.OnKeyListener {
    private SplashView splash;

    KeyDownListener(SplashView splash) {
        this.splash = splash;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the first press of a key turns the page. Held-key repeats are ignored.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            splash.advancePage();
        }

        // Every key event is consumed, including key-up.
        return true;
    }
}
