/*
 * Robolectric entry point for running the app by hand rather than asserting anything. It empties
 * target/run and starts the app. It then takes the comma-separated steps of the keys property in
 * order: tap, swipe, restart, or else a bare integer key code. After the start and after each
 * step, shot draws the window to a numbered PNG and prints the file, the step and the current
 * view's class.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start command (README): starts Kateb under Robolectric, sends the steps given in
 * -Dkeys (key codes, tap:x:y, swipe:x1:y1:x2:y2, restart), lets the app's clock run after each
 * step and writes the screen to target/run/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        File dir = new File("target/run");
        dir.mkdirs();
        // Earlier screenshots are deleted so the numbering starts again at 00.
        for (File old : dir.listFiles()) old.delete();
        AppDriver app = AppDriver.start();
        int n = 0;
        shot(app, dir, n++, "start");
        // With no keys property the string is empty, so only the start screenshot is written;
        // empty items between commas are skipped.
        for (String step : System.getProperty("keys", "").split(",")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            String[] parts = step.split(":");
            if (parts[0].equals("tap")) {
                app.tap(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            } else if (parts[0].equals("swipe")) {
                app.swipe(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
            } else if (parts[0].equals("restart")) {
                app.restart();
            } else {
                // Any other word must be an integer; anything else throws NumberFormatException
                // and ends the run.
                app.keys(Integer.parseInt(parts[0]));
            }
            shot(app, dir, n++, step);
        }
    }

    private void shot(AppDriver app, File dir, int n, String step) throws Exception {
        // The view is taken before drawing, so the printed class is the screen the step led to.
        View view = app.current();
        View root = app.kateb().getWindow().getDecorView();
        // Math.max(1, …) keeps createBitmap from getting a zero size when the window has not been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // %02d pads the number: step 3 writes 03.png; from 100 on, names have three digits.
        File file = new File(dir, String.format("%02d.png", n));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file + "  after " + step + ": " + view.getClass().getSimpleName());
    }
}
