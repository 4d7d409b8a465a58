package prilavel.com.kateb;

/**
 * Runnable that calls IndexView.finishLoading on its target.
 */
final class ReaderViewTask implements Runnable {

    // The view passed to IndexView.finishLoading
    private IndexView target;

    /**
     * Creates a new ReaderViewTask for the specified IndexView.
     *
     * @param target the IndexView to run on
     */
    ReaderViewTask(IndexView target) {
        this.target = target;
    }

    @Override
    public final void run() {
        IndexView.finishLoading(this.target);
    }
}
