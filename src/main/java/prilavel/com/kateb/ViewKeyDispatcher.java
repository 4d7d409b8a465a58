package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

final class ViewKeyDispatcher implements View.OnKeyListener {

    private FavouritesView owner;

    ViewKeyDispatcher(FavouritesView owner) {
        this.owner = owner;
    }

    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        keyCode = event.getKeyCode();
        // Only key-down is handled: a first press goes to handleKey and auto-repeats go
        // to handleScrollKey. Returning true consumes every event, key-up included.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                this.owner.handleKey(keyCode);
            } else {
                this.owner.handleScrollKey(keyCode);
            }
        }
        return true;
    }
}
