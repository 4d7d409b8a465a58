package prilavel.com.kateb;

final class PageLoader implements Runnable {
    private PageView view; // Target PageView

    PageLoader(PageView pageView) {
        view = pageView;
    }

    @Override
    public final void run() {
        // Runs PageView.finishLoading for this view on the thread that onDraw starts.
        PageView.finishLoading(view);
    }
}
