package prilavel.com.kateb;

/**
 * LessonView's loader, run on its own thread at the first draw: fills and paints the menu.
 */
final class LessonViewTask implements Runnable {

    // The view whose menu is loaded
    private LessonView target;

    /**
     * Creates a new LessonViewTask for the specified LessonView.
     *
     * @param target the LessonView to run on
     */
    LessonViewTask(LessonView target) {
        // The target is fixed here, and each run loads the same view's menu.
        this.target = target;
    }

    @Override
    public final void run() {
        LessonView.loadMenu(this.target);
    }
}
