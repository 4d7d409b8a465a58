package prilavel.com.kateb;

final class ScreenTask implements Runnable {

    private ReaderScreen screen;

    ScreenTask(final ReaderScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        screen.decodeInBackground();
    }
}
