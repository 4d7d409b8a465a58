package prilavel.com.kateb;

/**
 * Runnable that calls ReaderView.finishLoading on its target.
 */
final class ReaderViewTask implements Runnable {

    // The view passed to ReaderView.finishLoading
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
        ReaderView.finishLoading(this.target);
    }
}
