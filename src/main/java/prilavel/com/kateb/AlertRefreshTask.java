/*
 * Runnable whose only work is passing its stored AlertScreen to AlertScreen.finishSetup.
 */
package prilavel.com.kateb;

final class AlertRefreshTask implements Runnable {
	private AlertScreen target;

	AlertRefreshTask(AlertScreen alertScreen) {
		this.target = alertScreen;
	}

	@Override
	public final void run() {
		AlertScreen.finishSetup(this.target);
	}
}
