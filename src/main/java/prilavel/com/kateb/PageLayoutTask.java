package prilavel.com.kateb;

final class PageLayoutTask implements Runnable {
	private LineSelectView target;

	PageLayoutTask(LineSelectView pageView) {
		this.target = pageView;
	}

	@Override
	public final void run() {
		this.target.layoutView();
	}
}
