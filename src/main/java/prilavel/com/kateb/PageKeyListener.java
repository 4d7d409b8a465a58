package prilavel.com.kateb;

import android.view.KeyEvent;
import android.view.View;

final class PageKeyListener implements View.OnKeyListener {
	private LineSelectView target;

	PageKeyListener(LineSelectView view) {
		this.target = view;
	}

	@Override
	public final boolean onKey(View view,
			int keyCodeArg, KeyEvent event) {   
		int keyCode = event.getKeyCode();
		// Only key-down events act. A first press and an auto-repeat go to separate handlers. Every
		// event is consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getRepeatCount() == 0) {
				this.target.handleKeyCode(keyCode);
			} else {
				this.target.handleKeyRepeat(keyCode);
			}
		}
		return true;
	}
}
