/*
 * Saves a LineSelectView's pending text as a note when run, then reports the outcome through that
 * view. run builds a NoteSaver from pendingText and pageId, saves, clears pendingText and maps the
 * returned byte to one of the message arrays from messages().
 */
package prilavel.com.kateb;

final class ResultChecker implements Runnable {
	private LineSelectView host;

	ResultChecker(LineSelectView view) {
		this.host = view;
	}

	@Override
	public final void run() {
		NoteSaver saver = new NoteSaver();
		saver.setData(this.host.pendingText, this.host.pageId, false);
		byte result = saver.save();
		// Cleared after every save attempt, whatever its result.
		this.host.pendingText = null;
		report(messages(), result);
	}

	// The save messages; ResultTask shows the same ones for a note.
	static byte[][] messages() {
		byte[][] messages = new byte[3][];
		messages[0] = new byte[] {59, 9, 33, 13, 28, -33, 15, 1, 61, 30, -33, 2, 13, -33, 12, 26, 30, -33, 54, 1, 18, 17, 113, -33, 21, 33, 66, 13, -33, 24, 22, 31, -33, 2, 1, 68, 11, -33, -51};
		messages[1] = new byte[] {59, 9, 33, 13, 28, -33, 15, 1, 61, 30, -33, 2, 13, -33, 12, 26, 30, -33, 54, 1, 18, 17, 113, -33, 5, 110, 95, 112, -33, 29, 22, 13, 0, 28, -33, 2, 1, -33, 21, 27, 18, 99, 33, 41, -33, 2, 113, -33, 0, 5, 22, 1, 20, -33, 12, 15, 33, 11, -33, -51};
		messages[2] = new byte[] {59, 9, 33, 13, 28, -33, 15, 1, 61, 30, -33, 2, 13, -33, 12, 26, 30, -33, 102, 1, 12, 4, -33, 54, 1, 18, 17, 113, -33, 2, 1, -33, 21, 27, 18, 99, 33, 41, -33, 2, 113, -33, 0, 5, 22, 1, 20, -33, 12, 15, 33, 11, -33, -51};
		return messages;
	}

	private void report(byte[][] messages, byte result) {
		// Result -1 shows messages[0] and 0 shows messages[2]; any other value shows nothing.
		switch (result) {
			case -1:
				LineSelectView.showResult(this.host, messages[0]);
				break;
			case 0:
				LineSelectView.showResult(this.host, messages[2]);
				break;
			default:
				break;
		}
	}
}
