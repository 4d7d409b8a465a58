package prilavel.com.kateb;

/**
 * Reschedules itself on every run. The interval is the sound's duration / the line total in
 * seconds, so 5000 / 1000 waits 5000 ms. A line total of 0 throws and stops the cycle.
 */
public final class PeriodicTask implements Runnable {
    private GameBoard owner;

    public PeriodicTask(GameBoard owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        int interval = this.owner.soundPlayer.getDuration() / this.owner.settings.lineTotal;
        if(!this.owner.settings.atEnd) {
            AppState.activity.pageView.clearSelection();
        }

        AppState.activity.postDelayed(this, interval * 1000);
    }
}
