package prilavel.com.kateb;

final class ScreenRefreshTask implements Runnable {
    private PlayView screen;

    ScreenRefreshTask(PlayView s) {
        this.screen = s;
    }

    @Override
    public final void run() {
        PlayView.access$000(this.screen);
    }
}
