package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener that forwards key-down events to an IndexView.
 */
final class IndexKeyListener implements View.OnKeyListener {

    // The view that receives the key commands
    private IndexView target;

    /**
     * Creates a new IndexKeyListener for the specified IndexView.
     *
     * @param target the IndexView to receive key commands
     */
    IndexKeyListener(IndexView target) {
        // The target is fixed here; every key event goes to this one view.
        this.target = target;
    }

    /**
     * Handles key events by dispatching to the view. For initial
     * key presses, uses handleKey; for key repeats, uses handleKeyRepeat.
     */
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        // code is taken from the event; the keyCode parameter is not used.
        int code = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // First presses go to handleKey and repeats to handleKeyRepeat. Key-up events are
            // ignored.
            if (event.getRepeatCount() == 0) {
                target.handleKey(code);
            } else {
                target.handleKeyRepeat(code);
            }
        }
        // Returning true consumes every event, including ignored ones.
        return true;
    }
}
