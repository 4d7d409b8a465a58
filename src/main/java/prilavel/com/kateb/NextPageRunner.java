package prilavel.com.kateb;

/** Task that advances PageView. */
final class NextPageRunner implements Runnable {

    private PageView owner;

    NextPageRunner(PageView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (!owner.bookView.atEnd) {
            owner.lineDown();
        } else {
            // Clears any pending posts of this runner before the page is turned.
            AppState.activity.removeCallbacks(this);
            if (owner.audioStrip == null || !owner.audioStrip.isRunning()) {
                owner.nextPage();
                return;
            }
            System.out.println("in  next Page ");
        }
        // Reschedules scrollTask unless a page turn has re-armed it. The delay is
        // speed*100, which is 1000 at the default speed 10.
        AppState.activity.postDelayed(owner.scrollTask, SpeedSlider.speed * 100);
    }
}
