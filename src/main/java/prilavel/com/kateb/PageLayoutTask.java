package prilavel.com.kateb;

final class PageLayoutTask implements Runnable {
	private PageView2 target;

	PageLayoutTask(PageView2 pageView) {
		this.target = pageView;
	}

	@Override
	public final void run() {
		this.target.layoutView();
	}
}
