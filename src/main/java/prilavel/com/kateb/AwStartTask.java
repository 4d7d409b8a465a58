package prilavel.com.kateb;

final class AwStartTask implements Runnable {
    private PageView view; // Target PageView

    AwStartTask(PageView pageView) {
        view = pageView;
    }

    @Override
    public final void run() {
        // Lets PageView.reloadPage be posted or run on a thread for this view.
        PageView.finishLoading(view);
    }
}
