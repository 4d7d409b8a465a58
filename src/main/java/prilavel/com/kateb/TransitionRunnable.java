package prilavel.com.kateb;

/**
 * Plays a splash page's wipe: each run moves the cover that SplashView.showPage set up for its
 * mode one step, redraws, and runs again a frame later until the cover is gone; then the page
 * counts as shown.
 */
final class TransitionRunnable implements Runnable {
    private static final long FRAME_DELAY = 40;
    // The newest transition; an older one whose page was replaced stops.
    private static TransitionRunnable current;

    private final SplashView view;

    TransitionRunnable(SplashView view) {
        this.view = view;
        // Taps wait until this page's cover is gone.
        view.animationDone = false;
        current = this;
    }

    public void run() {
        if (current != this) {
            return;
        }
        SplashView v = view;
        switch (v.mode) {
            case 0:
                v.offsetX += v.cellWidth;
                v.pageSpan -= 2 * v.cellWidth;
                break;
            case 1:
            case 8:
                v.offsetX += v.cellWidth;
                v.pageSpan -= v.cellWidth;
                break;
            case 2:
                v.offsetY += v.cellHeight;
                v.columnSpan -= 2 * v.cellHeight;
                break;
            case 3:
            case 6:
                v.offsetY += v.cellHeight;
                v.columnSpan -= v.cellHeight;
                break;
            case 5:
            case 7:
                v.columnSpan -= v.cellHeight;
                break;
            case 4:
            case 9:
                v.pageSpan -= v.cellWidth;
                break;
            case 10:
                v.slideX1 += v.cellWidth;
                v.slideX2 += v.cellWidth;
                v.slideX3 -= v.cellWidth;
                v.slideX4 -= v.cellWidth;
                v.slideY1 -= v.cellHeight;
                v.slideY2 -= v.cellHeight;
                v.slideY3 += v.cellHeight;
                v.slideY4 += v.cellHeight;
                break;
        }
        BaseView.postInvalidateRect(0, 0, v.getWidth(), v.getHeight());
        if (covered()) {
            AppState.activity.postDelayed(this, FRAME_DELAY);
        } else {
            current = null;
            v.animationDone = true;
        }
    }

    /** Whether SplashView.onDraw still paints a cover. */
    private boolean covered() {
        SplashView v = view;
        switch (v.mode) {
            case 10:
                return v.slideX1 <= v.viewWidth / 2 && v.slideX2 <= v.viewWidth
                        && v.slideX3 >= v.viewWidth / 2 && v.slideX4 >= 0
                        && v.slideY1 >= v.viewHeight / 2 && v.slideY2 > 0
                        && v.slideY3 <= v.viewHeight / 2 && v.slideY4 <= v.viewHeight;
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                return v.columnSpan > 0;
            default:
                return v.pageSpan > 0;
        }
    }
}
