package prilavel.com.kateb;

final class UploadThread extends Thread {
	private ComposeView owner;

	public UploadThread(ComposeView composeView) {
		this.owner = composeView;
	}

	@Override
	public final void run() {
		// The upload runs first. The sending state ends with a redraw only if it is still set (a key
		// may have closed the message meanwhile); the result message always shows.
		this.owner.uploadResult = ComposeView.uploadMultipart(
				this.owner.editor.getText(0),
				this.owner.editor.getText(1),
				this.owner.pageData);
		if (this.owner.sending) {
			this.owner.sending = false;
			BaseView.postInvalidateRect(0, 0, this.owner.getWidth(), this.owner.getHeight());
			this.owner.refresh();
		}
		this.owner.alertVisible = true;
		this.owner.messageBox.setup(this.owner.activeDialog, ComposeView.resultMessage(this.owner), (byte) 2, (byte) 1);
	}
}
