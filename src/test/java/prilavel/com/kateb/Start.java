package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (README): starts Kateb under Robolectric, sends the steps given in
 * -Dkeys (key codes, tap:x:y, swipe:x1:y1:x2:y2, restart), lets the app's clock run after each
 * step and writes the screen to target/run/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private ActivityController<Kateb> controller;

    @Test
    public void run() throws Exception {
        File dir = new File("target/run");
        dir.mkdirs();
        for (File old : dir.listFiles()) old.delete();
        // The device's media player: every sound the app loads plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(Kateb.class).setup();
        int n = 0;
        settle();
        shot(dir, n++, "start");
        String keys = System.getProperty("keys", "");
        for (String step : keys.split(",")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            String[] p = step.split(":");
            if (p[0].equals("tap")) {
                touch(MotionEvent.ACTION_DOWN, p[1], p[2]);
                touch(MotionEvent.ACTION_UP, p[1], p[2]);
            } else if (p[0].equals("swipe")) {
                touch(MotionEvent.ACTION_DOWN, p[1], p[2]);
                touch(MotionEvent.ACTION_MOVE, p[3], p[4]);
                touch(MotionEvent.ACTION_UP, p[3], p[4]);
            } else if (p[0].equals("restart")) {
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(Kateb.class).setup();
            } else {
                int code = Integer.parseInt(p[0]);
                View v = current();
                v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            settle();
            shot(dir, n++, step);
        }
    }

    private View current() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return content.getChildCount() > 0 ? content.getChildAt(0) : content;
    }

    private void touch(int action, String x, String y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
        current().dispatchTouchEvent(e);
        e.recycle();
    }

    /** Runs the main looper for a while, giving the app's own threads time between the steps. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void shot(File dir, int n, String step) throws Exception {
        View v = current();
        View root = controller.get().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File f = new File(dir, String.format("%02d.png", n));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(f + "  after " + step + ": " + v.getClass().getSimpleName());
    }
}
