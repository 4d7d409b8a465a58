/*
 * Runnable that calls layoutView on the LineSelectView it was given.
 */
package prilavel.com.kateb;

final class PageLayoutTask implements Runnable {
	private LineSelectView target;

	PageLayoutTask(LineSelectView view) {
		this.target = view;
	}

	@Override
	public final void run() {
		this.target.layoutView();
	}
}
