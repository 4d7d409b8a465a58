/*
 * Run on the thread that SettingsView.onDraw starts, this finishes loading: it builds and renders
 * the menu, then clears loading.
 */
package prilavel.com.kateb;

final class SettingsLoadTask implements Runnable {
    private SettingsView screen;

    SettingsLoadTask(SettingsView s) {
        this.screen = s;
    }

    @Override
    public final void run() {
        SettingsView.finishLoading(this.screen);
    }
}
