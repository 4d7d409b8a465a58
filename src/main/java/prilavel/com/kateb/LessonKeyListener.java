package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

/**
 * Key listener that forwards key-down events to a LessonView.
 */
final class LessonKeyListener implements View.OnKeyListener {

    // The view that receives the key commands
    private LessonView target;

    /**
     * Creates a new LessonKeyListener for the specified LessonView.
     *
     * @param target the LessonView to receive key commands
     */
    LessonKeyListener(LessonView target) {
        this.target = target;
    }

    /**
     * Handles key events by dispatching to the view. For initial
     * key presses, uses handleCommand; for key repeats, uses dispatchCommand.
     */
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        int key = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The first press goes to handleCommand and auto-repeats go to dispatchCommand. Key-up
            // events are dropped.
            if (event.getRepeatCount() == 0) {
                target.handleCommand(key);
            } else {
                target.dispatchCommand(key);
            }
        }
        // Returns true even for ignored events, so no key reaches other handlers.
        return true;
    }
}
