package prilavel.com.kateb;

final class InfoPanelLoader implements Runnable {
	private KatebView host;

	public InfoPanelLoader(KatebView panel) {
		this.host = panel;
	}

	@Override
	public final void run() {
		AppState.activity.progress.advance();
		this.host.loadContent();
		AppState.activity.progress.advance();
		this.host.showContent();
	}
}
