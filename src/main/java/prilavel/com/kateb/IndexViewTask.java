package prilavel.com.kateb;

/**
 * Runnable that calls IndexView.finishLoading on its target.
 */
final class IndexViewTask implements Runnable {

    // The view passed to IndexView.finishLoading
    private IndexView target;

    /**
     * Creates a new IndexViewTask for the specified IndexView.
     *
     * @param target the IndexView to run on
     */
    IndexViewTask(IndexView target) {
        this.target = target;
    }

    @Override
    public final void run() {
        IndexView.finishLoading(this.target);
    }
}
