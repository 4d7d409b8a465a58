/*
 * Runs a KatebView's load step and then its show step, advancing the shared progress indicator
 * before each one.
 */
package prilavel.com.kateb;

final class KatebViewTask implements Runnable {
	private KatebView host;

	public KatebViewTask(KatebView view) {
		this.host = view;
	}

	@Override
	public final void run() {
		AppState.activity.progress.advance();
		this.host.loadContent();
		AppState.activity.progress.advance();
		this.host.showContent();
	}
}
