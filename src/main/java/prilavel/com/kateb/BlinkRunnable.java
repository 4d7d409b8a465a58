package prilavel.com.kateb;

final class BlinkRunnable implements Runnable {

    public BlinkRunnable(LineSelectView view) {
        owner = view;
    }

    private LineSelectView owner;

    @Override
    public final void run() {
        // Toggle the state, redraw and run again after one second
        owner.blinkOn = !owner.blinkOn;
        owner.renderPage();
        BaseView.postInvalidateRect(0, 0, owner.getWidth(), owner.getHeight());
        // Reposts owner.pendingTask rather than this object, so replacing that field changes what
        // runs next.
        AppState.activity.postDelayed(owner.pendingTask, 1000L);
    }
}
