/*
 * Saves the screen's decoded text through NoteSaver, clears that text, and then shows an overlay
 * message picked by the save result.
 */
package prilavel.com.kateb;

final class ResultTask implements Runnable {

    private KatebPageView screen;

    ResultTask(final KatebPageView screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        NoteSaver saver = new NoteSaver();

        saver.setData(screen.decodedText, -1, true);
        byte saved = saver.save();

        KatebPageView.clearDecodedText(screen);

        byte[][] texts = ResultChecker.messages();
        // A result of -1 shows the first message and 0 shows the third; any other result shows
        // nothing.
        switch (saved) {
            case -1:
                KatebPageView.showOverlay(screen, texts[0]);
                break;
            case 0:
                KatebPageView.showOverlay(screen, texts[2]);
                break;
        }
    }
}
