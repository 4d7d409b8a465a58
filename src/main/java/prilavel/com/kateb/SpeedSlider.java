package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * ============ This class use for show the speed slider. ============
 */
public final class SpeedSlider {
    /**
     * adjustSpeed keeps this between 10 and 100 in steps of 5.
     */
    public static byte speed = 10;

    public static void draw(Canvas canvas) {

        // _sleep ranges from 2 to 20. The knob sits (_sleep-2) steps from the left, which is 0 to
        // 18 steps. This matches repeat and the division by 18 in sx.
        int _sleep = speed / 5;
        System.out.println(" SLEEP_TIME " + speed);
        System.out.println(" _sleep " + _sleep);

        final int rw = AppState.screenWidth - AppState.margin * 4;
        final int rh = 90;
        final int rx = (AppState.screenWidth - rw) / 2;
        final int ry = (AppState.screenHeight - rh) / 2;
        AppState.activity.painter.setColor(PagedListView.colorHighlight);
        AppState.activity.painter.drawRoundRect(canvas, rx, ry, rw, rh, 15, 15);
        AppState.activity.painter.setColor(PagedListView.colorNormal);
        AppState.activity.painter.fillRoundRect(canvas, rx + 2, ry + 2, rw - 4, rh - 4, 15, 15);
        // ============= draw loading =========================
        final Bitmap iconBitmap = AppState.activity.progress.getBitmap();
        final int iw = iconBitmap.getWidth();
        // ih is half the icon bitmap's height.
        final int ih = iconBitmap.getHeight() / 2;

        final int repeat = 20 - 2;

        // Example: screen 480 and icon width 40. sx is (480-40-80)/18 = 20, rss is 20*18+40 = 400,
        // and left is 40.
        final int sx = (AppState.screenWidth - 40 - iconBitmap.getWidth() * 2) / 18;
        final int rss = sx * repeat + iconBitmap.getWidth();
        AppState.activity.painter.setColor(PagedListView.colorNormal);
        final int left = (AppState.screenWidth - rss) / 2;
        // The slider line runs through the vertical middle of the 90-pixel box.
        final int top = ry + 45;

        AppState.activity.painter.fillRect(canvas, left, top, rss, 2);

        AppState.activity.painter.fillEllipse(canvas, left + (_sleep - 2) * sx, top - ih + (ih / 2) + 1, iw, ih);
        AppState.activity.painter.drawBitmap(canvas, iconBitmap, left + (_sleep - 2) * sx, top - ih * 2 + (ih / 2) + 1);
        // ===== draw texts =========
        AppState.activity.painter.commit(canvas);

        final byte[] message2 = new byte[]{21, 11, 4, -33, 61, 21, 1, 23,
                -33, 54, 13, 102, 41, -33, 21, 6, 112, -33};
        final byte[] message = new byte[]{-57, -33};
        final byte[] message1;
        // The label number is _sleep/2. For odd _sleep, a fixed two-byte prefix goes before that
        // number.
        if (_sleep % 2 == 0)
            message1 = ArrayUtil.numberToBytes(_sleep / 2, true);
        else {
            final byte[] _num1 = ArrayUtil.numberToBytes(_sleep / 2, true);
            final byte[] _num2 = new byte[]{-70, -51};
            message1 = new byte[_num1.length + _num2.length];
            System.arraycopy(_num2, 0, message1, 0, _num2.length);
            System.arraycopy(_num1, 0, message1, _num2.length, _num1.length);
        }

        final byte[] message4 = new byte[]{-33, 44, 1, 24, 33, 113, -33, -58};

        // Concatenated in order: message, message1, message4.
        final byte[] _message = new byte[message.length + message1.length + message4.length];
        System.arraycopy(message, 0, _message, 0, message.length);
        System.arraycopy(message1, 0, _message, message.length,
                message1.length);
        System.arraycopy(message4, 0, _message, message.length
                + message1.length, message4.length);

        int w2 = ArrayUtil.measureText(message2, 0, message2.length);
        int x2 = (AppState.screenWidth - w2) / 2;

        AppState.activity.textRenderer.setCanvas(canvas);
        AppState.activity.textRenderer.setPage(1);
        AppState.activity.textRenderer.setMode(w2);
        AppState.activity.textRenderer.setText(message2);
        AppState.activity.textRenderer.computeLayout();

        // The first line is drawn one line height above the box. The second is drawn one line
        // height above the slider.
        TextRenderer.setCursor(x2, ry - AppState.activity.textRenderer.lineHeight);
        AppState.activity.textRenderer.draw();

        w2 = ArrayUtil.measureText(_message, 0, _message.length);
        x2 = (AppState.screenWidth - w2) / 2;
        AppState.activity.textRenderer.setMode(w2);
        AppState.activity.textRenderer.setText(_message);
        AppState.activity.textRenderer.computeLayout();
        TextRenderer.setCursor(x2, top - AppState.activity.textRenderer.lineHeight);
        AppState.activity.textRenderer.draw();
    }

    /**
     * Key 22 (D-pad right) raises speed by 5 and key 21 (D-pad left) lowers it by 5, within 10 to
     * 100. Returns true only when the value changed.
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
