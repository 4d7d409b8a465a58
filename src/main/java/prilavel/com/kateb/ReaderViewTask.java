package prilavel.com.kateb;

/**
 * Runnable that calls ReaderView.access$000 on its target.
 */
final class ReaderViewTask implements Runnable {

    // The view passed to ReaderView.access$000
    private ReaderView target;

    /**
     * Creates a new ReaderViewTask for the specified ReaderView.
     *
     * @param target the ReaderView to run on
     */
    ReaderViewTask(ReaderView target) {
        this.target = target;
    }

    @Override
    public final void run() {
        ReaderView.access$000(this.target);
    }
}
