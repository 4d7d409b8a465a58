/*
 * Each run flips the owner panel's blinkOn flag, shows it, refreshes the blink when blinkTimer is
 * set, then reposts itself on the activity one second later.
 */
package prilavel.com.kateb;

/**
 * Cursor blink timer task
 */
final class CursorBlinkTask implements Runnable {
    private InfoPanel owner;

    public CursorBlinkTask(InfoPanel panel) {
        owner = panel;
    }

    @Override
    public final void run() {
        owner.blinkOn = !owner.blinkOn;
        InfoPanel.showBlink(owner);
        if (owner.blinkTimer != null) {
            owner.refreshBlink();
        }
        AppState.activity.postDelayed(this, 1000L);
    }
}
