package prilavel.com.kateb;

/**
 * Reschedules itself on every run. The interval is the sound's duration / the line total in
 * seconds, so 5000 / 1000 waits 5000 ms. A line total of 0 throws and stops the cycle.
 */
public final class PeriodicTask implements Runnable {
    private AudioStrip owner;

    public PeriodicTask(AudioStrip owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        int interval = this.owner.soundPlayer.getDuration() / this.owner.renderer.lineTotal;
        if(!this.owner.renderer.atEnd) {
            AppState.activity.pageView.lineDown();
        }

        AppState.activity.postDelayed(this, interval * 1000);
    }
}
