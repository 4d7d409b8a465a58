package prilavel.com.kateb;

/**
 * Runnable that calls LessonView.access$000 on its target.
 */
final class LessonViewTask implements Runnable {

    // The view passed to LessonView.access$000
    private LessonView target;

    /**
     * Creates a new LessonViewTask for the specified LessonView.
     *
     * @param target the LessonView to run on
     */
    LessonViewTask(LessonView target) {
        // The target is fixed here, and each run calls access$000 on the same view.
        this.target = target;
    }

    @Override
    public final void run() {
        LessonView.loadMenu(this.target);
    }
}
