package prilavel.com.kateb;

final class InfoPanelLoader implements Runnable {
	private KatebView host;

	public InfoPanelLoader(KatebView panel) {
		this.host = panel;
	}

	@Override
	public final void run() {
		KatebView.access$500(this.host);
		this.host.loadContent();
		KatebView.access$700(this.host);
		this.host.showContent();
	}
}
