/*
 * Forwards key-down events (action 0) from a view to an AlertScreen: first presses go to
 * handleKey, auto-repeats to handleKeyRepeat, and every event is consumed.
 */
package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

final class AlertKeyListener implements View.OnKeyListener {
	private AlertScreen target;

	AlertKeyListener(AlertScreen alertScreen) {
		this.target = alertScreen;
	}

	@Override
	public final boolean onKey(View view, int keyCodeArg, KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (event.getAction() == 0) {
			if (event.getRepeatCount() == 0) {
				this.target.handleKey(keyCode);
			} else {
				this.target.handleKeyRepeat(keyCode);
			}
		}
		return true;
	}
}
