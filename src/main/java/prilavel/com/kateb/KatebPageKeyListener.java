/*
 * Forwards key-down events to the page view: first presses go to handleKey and auto-repeats
 * (repeat count above zero) go to handleKeyRepeat, while key-ups are ignored.
 */
package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

final class KatebPageKeyListener implements View.OnKeyListener {

    private KatebPageView page;

    KatebPageKeyListener(KatebPageView page) {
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
        // Every event is consumed, key-ups included, so none reaches the view's default key
        // handling.
        return true;
    }
}
