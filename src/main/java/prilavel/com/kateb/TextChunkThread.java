/*
 * Sends the screen's `messageText` in parts of at most 420 or 960 characters. Each part goes to a
 * new `SmsMultipartSender`, and this thread waits on its own monitor until `wake()` is called
 * before the next part. It stops early once `screen.sending` turns false. Afterwards, a successful
 * large-part send clears `AppState.firstRun`, saves state and opens the main menu or, when a date
 * check runs and refuses, an alert screen. A failed send shows the failure screen.
 */
package prilavel.com.kateb;

final class TextChunkThread extends Thread {
    private SmsComposeView screen;

    public TextChunkThread(SmsComposeView screen) {
        this.screen = screen;
    }

    /**
     * Must hold this object's monitor to notify, and it releases the single `wait()` in `run`.
     */
    public final synchronized void wake() {
        this.notify();
    }

    @Override
    public final void run() {
        int maxChars = this.screen.largeChunks ? 960 : 420;

        boolean checkDates;
        String remaining = this.screen.messageText;
        int length = remaining.length();
        // Rounded up: 1000 characters in 420-character parts give 3 parts of 420, 420 and 160.
        // Empty text gives 0 parts, so nothing is sent.
        int chunkCount = length / maxChars;
        if (length % maxChars != 0) {
            ++chunkCount;
        }

        int chunk = 1;
        while (chunk <= chunkCount && this.screen.sending) {
            String part;
            // The last part takes whatever remains, which is at most `maxChars`.
            if (chunk == chunkCount) {
                part = remaining;
            } else {
                part = remaining.substring(0, maxChars);
                remaining = remaining.substring(maxChars, remaining.length());
            }

            this.screen.senderThread = null;
            this.screen.senderThread = new SmsMultipartSender(this.screen, part);
            // wait until wake() is called before sending the next part
            synchronized (this) {
                // Started under the lock, so its result cannot wake this thread before it waits.
                this.screen.senderThread.start();
                try {
                    // An interruption hides the progress and repaints, but the part is still
                    // counted and sending moves on to the next one.
                    this.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                    this.screen.hideProgress();
                    this.screen.postInvalidateRect(0, 0, this.screen.getWidth(),
                            this.screen.getHeight());
                }
                ++chunk;
            }
        }

        this.screen.hideProgress();
        this.screen.postInvalidateRect(0, 0, this.screen.getWidth(), this.screen.getHeight());
        // Reached only for large parts that were sent successfully.
        if (this.screen.largeChunks && this.screen.sentOk) {
            AppState.firstRun = 0;
            (new StateStore()).save();
            // Bit 8 of the gate's mode skips the date check and goes straight to the main menu.
            if ((DateRangeGate.mode & 8) == 8) {
                checkDates = false;
            } else {
                checkDates = true;
            }

            if (checkDates) {
                new DateRangeGate();
            }

            if (!checkDates || DateRangeGate.isAllowed()) {
                AppState.activity.showScreen(AppState.activity.mainMenu);
            } else {
                // Outside the allowed dates, the gate is marked active and an alert screen
                // replaces the menu.
                DateRangeGate.active = true;
                AlertScreen alertScreen = new AlertScreen(AppState.activity);
                AppState.activity.showScreen(alertScreen);
            }
        } else if (!this.screen.sentOk) {
            SmsComposeView.showFailure(this.screen);
        }

    }
}
