package prilavel.com.kateb;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The app's only activity. It holds the objects every screen shares, shows one view at a time
 * and runs posted tasks on the UI thread.
 */
public class Kateb extends Activity {
    Painter painter;
    TextRenderer textRenderer;
    TextLayout textLayout;
    FontRenderer textPainter;
    GestureDetector gestureDetector;
    ScreenFrame screenFrame;
    MainMenuView mainMenu;
    FrameRenderer frameRenderer;
    PagedListView listView;
    KeyboardPanel keyboardPanel;
    InfoPanel infoPanel;
    TextInputView textInput;
    PageRenderer pageRenderer;
    KineticScroller scrollBar;
    AssetBlockReader storage;
    AssetPageReader pageReader;
    TextIndexStore indexStore;
    SortedIntSet sortedSet;
    ActivationManager activation;
    MusicPlayer musicPlayer;
    IndexView indexView;
    PageView pageView;
    SpinnerAnimation progress;
    TaskWorker worker;
    private BaseView current;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.activity = this;
        Thread.currentThread().setName("event-thread");
        handler = new Handler(Looper.getMainLooper());
        StateStore.load();
        painter = new Painter();
        worker = new KatebHandler(this);
        Thread workerThread = new Thread(worker, "worker");
        workerThread.setDaemon(true);
        workerThread.start();
        SplashView splash = new SplashView(
                new String[]{"mth.mm/mth.sp1", "mth.mm/mth.sp2", "mth.mm/mth.sp3"}, new int[]{1, 6, 10});
        splash.setColors(new int[]{0x203060, 0x206030, 0x603020});
        showScreen(splash);
    }

    /** Keeps the last page read and the settings when the app leaves the screen. */
    @Override
    protected void onStop() {
        super.onStop();
        new StateStore().save();
    }

    /** Makes v the current view and gives it the keys; it may be called from any thread. */
    public void showScreen(final BaseView v) {
        current = v;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                public void run() {
                    showScreen(v);
                }
            });
            return;
        }
        setContentView(v);
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
    }

    public BaseView currentScreen() {
        return current;
    }

    public void post(Runnable r) {
        handler.post(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    public void removeCallbacks(Runnable r) {
        handler.removeCallbacks(r);
    }

    /** The main menu's back: the app closes. */
    public void goBack() {
        finish();
    }

    public void exit() {
        finish();
    }

    /** The app has ended: its music stops with it, and the message frame's timer ends. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (musicPlayer != null) {
            musicPlayer.stop();
        }
        if (frameRenderer != null) {
            frameRenderer.release();
        }
    }

    /** Runs a task the worker took off its queue. */
    void handleTask(RunnableBase task) {
        task.run();
    }
}
