package prilavel.com.kateb;

final class InfoPanelLoader implements Runnable {
	private InfoPanel host;

	public InfoPanelLoader(InfoPanel panel) {
		this.host = panel;
	}

	@Override
	public final void run() {
		InfoPanel.access$500(this.host);
		this.host.loadContent();
		InfoPanel.access$700(this.host);
		this.host.showContent();
	}
}
