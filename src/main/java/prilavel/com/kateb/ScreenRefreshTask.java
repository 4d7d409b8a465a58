package prilavel.com.kateb;

final class ScreenRefreshTask implements Runnable {
    private SettingsView screen;

    ScreenRefreshTask(SettingsView s) {
        this.screen = s;
    }

    @Override
    public final void run() {
        SettingsView.access$000(this.screen);
    }
}
