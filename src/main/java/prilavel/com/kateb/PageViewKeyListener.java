package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

/**
 * Forwards key-down events to a PageView. Key-ups are ignored, and every event is reported as
 * consumed.
 */
final class PageViewKeyListener implements View.OnKeyListener {
    private PageView target; // Target PageView

    // view: the PageView to send key events to
    PageViewKeyListener(PageView view) {
        target = view;
    }

    // --- Handle key event ---
    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        int code = event.getKeyCode();
        // Only ACTION_DOWN is forwarded. The repeat count separates a first press from
        // auto-repeat.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Check if repeat count is 0
            if (event.getRepeatCount() == 0)
                target.handleKey(code); // First press
            else
                target.handleKey(code); // Repeat key press
        }
        return true;
    }
}
