package prilavel.com.kateb;

import android.app.Activity;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.android.internal.telephony.ISms;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric, for the tests and the start command: starts Kateb, sends
 * keys and touches to the current view and lets the app's clock run after each step.
 */
final class AppDriver {
    ActivityController<Kateb> controller;
    private Bitmap display;
    /** The multipart SMS messages the device sent, in order. */
    final List<ShadowSmsManager.TextMultipartParams> sentSms = new ArrayList<>();
    /** The last data SMS the device reported sent. */
    private ShadowSmsManager.DataMessageParams sentData;

    static AppDriver start() {
        // The device's media player: every sound the app loads plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.events.clear();
            info.scheduleEventAtOffset(1000, AppDriver::trackEnd);
            return info;
        });
        // The device's SMS service, which Robolectric's SmsManager needs to split and send a message.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0
                        : method.getReturnType() == boolean.class ? false
                        : method.getName().equals("asBinder") ? new Binder() : null));
        AppDriver app = new AppDriver();
        app.controller = Robolectric.buildActivity(Kateb.class).setup();
        app.settle();
        return app;
    }

    /**
     * The end of a track: a looping one (the music) starts over, another completes. The shadow's
     * own end event schedules a looping track's next end twice, doubling at every loop.
     */
    private static void trackEnd(MediaPlayer mp, ShadowMediaPlayer shadow) {
        if (mp.isLooping()) {
            shadow.setCurrentPosition(0);
            shadow.setCurrentPosition(-shadow.getCurrentPositionRaw());
        } else {
            shadow.doStop();
            shadow.invokeCompletionListener();
        }
    }

    Kateb kateb() {
        return controller.get();
    }

    View current() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return content.getChildCount() > 0 ? content.getChildAt(0) : content;
    }

    /** Presses and releases each key, letting the clock run after each. */
    AppDriver keys(int... codes) {
        for (int code : codes) {
            View v = current();
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            settle();
        }
        return this;
    }

    /**
     * Sends the key, lays the screen out and draws the window twice while no other thread of the
     * app can post to the UI thread, as when a screen's loader runs behind the display; tells
     * whether the second frame is the loading indicator (its upper half: the step dots below may
     * light up meanwhile, as the loader's first step is done). Then lets the clock run.
     */
    boolean showsIndicatorWhileLoading(int code) {
        View root = controller.get().getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap indicator = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        boolean shown;
        synchronized (Looper.getMainLooper().getQueue()) {
            View v = current();
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            root.draw(new Canvas(frame));
            root.draw(new Canvas(frame));
            controller.get().progress.draw(new Canvas(indicator));
            int w = root.getWidth(), h = root.getHeight() / 2;
            shown = Bitmap.createBitmap(frame, 0, 0, w, h).sameAs(Bitmap.createBitmap(indicator, 0, 0, w, h));
        }
        settle();
        return shown;
    }

    /** An auto-repeat of a held key. */
    AppDriver repeat(int code) {
        long now = SystemClock.uptimeMillis();
        current().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 1));
        settle();
        return this;
    }

    AppDriver tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        settle();
        return this;
    }

    AppDriver swipe(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
        settle();
        return this;
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        current().dispatchTouchEvent(e);
        e.recycle();
    }

    /** Confirms through the splash pages until the main menu shows. */
    AppDriver toMainMenu() {
        for (int i = 0; i < 10 && !(current() instanceof MainMenuView); i++) {
            keys(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        return this;
    }

    /** Turns the device to landscape. */
    AppDriver rotate() {
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        return this;
    }

    /** A new activity in the same process, as after the app was closed and started again. */
    AppDriver restart() {
        return restart(() -> { });
    }

    /** A new activity in a new process: processStart sets the statics to what a new process finds. */
    AppDriver restart(Runnable processStart) {
        controller.pause().stop().destroy();
        processStart.run();
        controller = Robolectric.buildActivity(Kateb.class).setup();
        settle();
        return this;
    }

    /** Runs the main looper for a while, giving the app's own threads time between the steps. */
    void settle() {
        for (int i = 0; i < 40; i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            reportSms();
            draw();
        }
    }

    /** The device's radio: it keeps each multipart SMS that went out and reports it, and each data SMS, sent. */
    private void reportSms() {
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextMultipartParams sent = radio.getLastSentMultipartTextMessageParams();
        ShadowSmsManager.DataMessageParams data = radio.getLastSentDataMessageParams();
        try {
            if (data != null && data != sentData) {
                sentData = data;
                data.getSentIntent().send(Activity.RESULT_OK);
            }
            if (sent == null || !sentSms.isEmpty() && sentSms.get(sentSms.size() - 1) == sent) return;
            sentSms.add(sent);
            for (PendingIntent report : sent.getSentIntents()) report.send(Activity.RESULT_OK);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the window when a view in it was invalidated, as the device's display does. */
    private void draw() {
        View root = controller.get().getWindow().getDecorView();
        if (!root.isDirty() || root.getWidth() == 0) return;
        if (display == null || display.getWidth() != root.getWidth() || display.getHeight() != root.getHeight())
            display = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(display));
    }
}
