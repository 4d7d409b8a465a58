/*
 * Sends key-down events to a GroupListView. The first press goes to handleKey and auto-repeats go
 * to dispatchKey.
 */
package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

final class ListKeyListener implements View.OnKeyListener {

    private GroupListView view;

    ListKeyListener(GroupListView view) {
        this.view = view;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int key = event.getKeyCode();

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                view.handleKey(key);
            } else {
                view.dispatchKey(key);
            }
        }

        // Every event, including key-up, is reported as consumed.
        return true;
    }
}
