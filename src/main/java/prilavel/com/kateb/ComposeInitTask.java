package prilavel.com.kateb;

/**
 * ComposeView's first-draw loader: builds the editor fields and paints the screen.
 */
final class ComposeInitTask implements Runnable {
    private ComposeView view;

    ComposeInitTask(ComposeView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        ComposeView.buildScreen(this.view);
    }
}
