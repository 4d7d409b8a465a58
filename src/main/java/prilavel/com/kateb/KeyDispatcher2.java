package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

final class KeyDispatcher2 implements View.OnKeyListener {

    private KatebPageView page;

    KeyDispatcher2(KatebPageView page) {
        this.page = page;
    }

    @Override
    public final boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        int key = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                page.handleKey(key);
            } else {
                page.handleKeyRepeat(key);
            }
        }
        return true;
    }
}
