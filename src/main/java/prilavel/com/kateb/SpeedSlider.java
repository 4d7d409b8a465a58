/*
 * Holds the page reader's speed setting and draws its dialog: a rounded box with a track, a knob
 * placed from speed / 5, a title line and a value line. The value line joins fixed byte runs with
 * the number from ArrayUtil.numberToBytes. adjustSpeed changes speed in steps of 5 on the left and
 * right key codes.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The speed slider of the settings: the page reader's auto-scroll waits speed * 100 ms.
 */
public final class SpeedSlider {
    /**
     * When adjustSpeed is the only writer, speed stays a multiple of 5 from 10 to 100, so it fits
     * in a byte.
     */
    public static byte speed = 10;

    public static void draw(Canvas canvas) {

        // sleep ranges from 2 to 20. The knob sits (sleep-2) steps from the left, which is 0 to
        // repeat (18) steps.
        int sleep = speed / 5;
        System.out.println(" SLEEP_TIME " + speed);
        System.out.println(" _sleep " + sleep);

        // The box is 90 pixels tall, narrower than the screen by four margins, and centered both
        // ways.
        final int rw = AppState.screenWidth - AppState.margin * 4;
        final int rh = 90;
        final int rx = (AppState.screenWidth - rw) / 2;
        final int ry = (AppState.screenHeight - rh) / 2;
        AppState.activity.painter.setColor(PagedListView.colorHighlight);
        AppState.activity.painter.drawRoundRect(canvas, rx, ry, rw, rh, 15, 15);
        AppState.activity.painter.setColor(PagedListView.colorNormal);
        // The fill is inset by 2 pixels on every side, so the highlight outline shows as a 2-pixel
        // border.
        AppState.activity.painter.fillRoundRect(canvas, rx + 2, ry + 2, rw - 4, rh - 4, 15, 15);
        // ============= draw the knob =========================
        final Bitmap iconBitmap = AppState.activity.progress.getBitmap();
        final int iw = iconBitmap.getWidth();
        // ih is half the icon bitmap's height. It sets the ellipse height and how far above the
        // track the bitmap is drawn.
        final int ih = iconBitmap.getHeight() / 2;

        // Eighteen steps, one for each change of sleep between 2 and 20.
        final int repeat = 20 - 2;

        // Example: screen 480 and icon width 40. stepWidth is (480-40-80)/18 = 20, trackWidth is
        // 20*18+40 = 400, and left is 40.
        final int stepWidth = (AppState.screenWidth - 40 - iconBitmap.getWidth() * 2) / repeat;
        final int trackWidth = stepWidth * repeat + iconBitmap.getWidth();
        AppState.activity.painter.setColor(PagedListView.colorNormal);
        final int left = (AppState.screenWidth - trackWidth) / 2;
        // The track lies 45 pixels below the box top, halfway down the 90-pixel box.
        final int top = ry + 45;

        AppState.activity.painter.fillRect(canvas, left, top, trackWidth, 2);

        // Example: speed 50 gives sleep 10. With the numbers above, the knob's left edge is 40 +
        // 8*20 = 200.
        AppState.activity.painter.fillEllipse(canvas, left + (sleep - 2) * stepWidth, top - ih + (ih / 2) + 1, iw, ih);
        // The bitmap is drawn one ih higher than the ellipse, at the same x.
        AppState.activity.painter.drawBitmap(canvas, iconBitmap, left + (sleep - 2) * stepWidth, top - ih * 2 + (ih / 2) + 1);
        // ===== draw texts =========
        AppState.activity.painter.commit(canvas);

        final byte[] title = new byte[]{21, 11, 4, -33, 61, 21, 1, 23,
                -33, 54, 13, 102, 41, -33, 21, 6, 112, -33};
        final byte[] valueStart = new byte[]{-57, -33};
        final byte[] value;
        // The label number is sleep/2. For odd sleep, a fixed two-byte prefix goes before that
        // number.
        if (sleep % 2 == 0)
            value = ArrayUtil.numberToBytes(sleep / 2, true);
        else {
            // Example: speed 15 gives sleep 3, which is odd. The value is the prefix followed by
            // the bytes for 3/2 = 1.
            final byte[] digits = ArrayUtil.numberToBytes(sleep / 2, true);
            final byte[] oddPrefix = new byte[]{-70, -51};
            value = new byte[digits.length + oddPrefix.length];
            System.arraycopy(oddPrefix, 0, value, 0, oddPrefix.length);
            System.arraycopy(digits, 0, value, oddPrefix.length, digits.length);
        }

        final byte[] valueEnd = new byte[]{-33, 44, 1, 24, 33, 113, -33, -58};

        // Concatenated in order: valueStart, value, valueEnd.
        final byte[] valueLine = new byte[valueStart.length + value.length + valueEnd.length];
        System.arraycopy(valueStart, 0, valueLine, 0, valueStart.length);
        System.arraycopy(value, 0, valueLine, valueStart.length,
                value.length);
        System.arraycopy(valueEnd, 0, valueLine, valueStart.length
                + value.length, valueEnd.length);

        // The title is centered on its measured width, and setMode limits the layout to that same
        // width.
        int textWidth = ArrayUtil.measureText(title, 0, title.length);
        int textX = (AppState.screenWidth - textWidth) / 2;

        AppState.activity.textRenderer.setCanvas(canvas);
        AppState.activity.textRenderer.setPage(1);
        AppState.activity.textRenderer.setMode(textWidth);
        AppState.activity.textRenderer.setText(title);
        AppState.activity.textRenderer.computeLayout();

        // The title sits one line height above the top of the box.
        TextRenderer.setCursor(textX, ry - AppState.activity.textRenderer.lineHeight);
        AppState.activity.textRenderer.draw();

        textWidth = ArrayUtil.measureText(valueLine, 0, valueLine.length);
        textX = (AppState.screenWidth - textWidth) / 2;
        AppState.activity.textRenderer.setMode(textWidth);
        AppState.activity.textRenderer.setText(valueLine);
        AppState.activity.textRenderer.computeLayout();
        // The value line sits one line height above the track, inside the box.
        TextRenderer.setCursor(textX, top - AppState.activity.textRenderer.lineHeight);
        AppState.activity.textRenderer.draw();
    }

    /**
     * Key code 22 raises speed by 5 up to 100, and key code 21 lowers it by 5 down to 10. Returns
     * true only when speed changed, so a key at a limit or any other key returns false.
     */
    public static boolean adjustSpeed(int keyCode) {

        if (keyCode == 22) {
            if (speed < 100) {
                speed += 5;
                return true;
            }
        } else if (keyCode == 21) {
            if (speed > 10) {
                speed -= 5;
                return true;
            }
        }
        return false;
    }
}
