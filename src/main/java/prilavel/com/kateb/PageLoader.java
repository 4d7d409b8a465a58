package prilavel.com.kateb;

final class PageLoader implements Runnable {
    private PageView view; // Target PageView

    PageLoader(PageView pageView) {
        view = pageView;
    }

    @Override
    public final void run() {
        // Lets PageView.reloadPage be posted or run on a thread for this view.
        PageView.finishLoading(view);
    }
}
