/*
 * When run, passes its screen to the static KatebPageView.initializeContent.
 */
package prilavel.com.kateb;

final class ScreenTask implements Runnable {

    private KatebPageView screen;

    ScreenTask(final KatebPageView screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        KatebPageView.initializeContent(screen);
    }
}
