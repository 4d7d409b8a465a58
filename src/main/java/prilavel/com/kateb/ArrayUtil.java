package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers: assets as bitmaps or bytes, text widths in the UI font, bitmap tiling, tinting
 * and rotation, digits as glyph codes, int[] editing, and the settings that follow the screen
 * size.
 */
public final class ArrayUtil {
    // The page font's character table (mth.uni), read by the first toBytes call.
    private static byte[] charTable;

    /** The asset decoded as a bitmap, or null if it cannot be read. */
    public static Bitmap loadBitmap(String assetPath) {
        try {
            InputStream in = AppState.activity.getAssets().open(assetPath);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The asset's bytes, or null if it cannot be read. */
    public static byte[] decodeBytes(String assetPath) {
        try {
            InputStream in = AppState.activity.getAssets().open(assetPath);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The width of codes[from..toExclusive) in the UI font. Codes 233 and above add nothing. */
    public static int measureText(byte[] codes, int from, int toExclusive) {
        if (codes == null) {
            return 0;
        }
        int width = 0;
        for (int i = from; i < toExclusive; i++) {
            int code = codes[i] & 0xFF;
            if (code < 233) {
                width += AppState.activity.textRenderer.getMetric(code);
            }
        }
        return width;
    }

    /** Fills the w x h rectangle at (x, y) with copies of b, starting at its top left corner. */
    public static void drawTiled(Canvas c, Bitmap b, int w, int h, int x, int y) {
        c.save();
        c.clipRect(x, y, x + w, y + h);
        for (int ty = y; ty < y + h; ty += b.getHeight()) {
            for (int tx = x; tx < x + w; tx += b.getWidth()) {
                c.drawBitmap(b, tx, ty, null);
            }
        }
        c.restore();
    }

    /** Draws b at (drawX, drawY), showing only what falls inside the clip rectangle. */
    public static void drawImageRegion(Canvas c, Bitmap b, int drawX, int drawY,
                                       int clipX, int clipY, int clipW, int clipH) {
        c.save();
        c.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
        c.drawBitmap(b, drawX, drawY, null);
        c.restore();
    }

    /** A new bitmap in which every pixel of src takes the colour rgb and keeps its own alpha. */
    public static Bitmap recolor(Bitmap src, int rgb) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] & 0xFF000000) | (rgb & 0xFFFFFF);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /** A new mutable bitmap holding src turned a quarter turn clockwise. */
    public static Bitmap rotateBitmap(Bitmap src) {
        Bitmap result = Bitmap.createBitmap(src.getHeight(), src.getWidth(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        c.translate(src.getHeight(), 0);
        c.rotate(90);
        c.drawBitmap(src, 0, 0, null);
        return result;
    }

    /**
     * One glyph code per decimal digit, most significant first: digit d is -75 + d when flag is
     * true, else -85 + d (the other digit set).
     */
    public static byte[] numberToBytes(int value, boolean flag) {
        String digits = Integer.toString(value);
        byte[] codes = new byte[digits.length()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = (byte) ((flag ? -75 : -85) + (digits.charAt(i) - '0'));
        }
        return codes;
    }

    /**
     * The glyph codes of s, one per char: the code whose entry in the font's character table
     * (big-endian 16-bit chars) is that char, or the space code 223 if none is.
     */
    public static byte[] toBytes(String s) {
        if (charTable == null) {
            charTable = decodeBytes("mth.fo/mth.nf/mth.uni");
        }
        byte[] table = charTable;
        // Codes above 240 draw nothing, so they are not looked at.
        int entries = table == null ? 0 : Math.min(table.length / 2, 241);
        byte[] codes = new byte[s.length()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = (byte) 223;
            for (int code = 0; code < entries; code++) {
                char ch = (char) (((table[2 * code] & 0xFF) << 8) | (table[2 * code + 1] & 0xFF));
                if (ch == s.charAt(i)) {
                    codes[i] = (byte) code;
                    break;
                }
            }
        }
        return codes;
    }

    /** A new array: a with items inserted before index. */
    public static int[] insert(int[] a, int index, int[] items) {
        int[] result = new int[a.length + items.length];
        System.arraycopy(a, 0, result, 0, index);
        System.arraycopy(items, 0, result, index, items.length);
        System.arraycopy(a, index, result, index + items.length, a.length - index);
        return result;
    }

    /** A new array: a without its element at index. */
    public static int[] remove(int[] a, int index) {
        int[] result = new int[a.length - 1];
        System.arraycopy(a, 0, result, 0, index);
        System.arraycopy(a, index + 1, result, index, a.length - index - 1);
        return result;
    }

    /** A new array: a with value added at the end. */
    public static int[] append(int[] a, int value) {
        int[] result = new int[a.length + 1];
        System.arraycopy(a, 0, result, 0, a.length);
        result[a.length] = value;
        return result;
    }

    /**
     * Sets what follows from the screen size just stored in AppState: the size class (0 below 360
     * px on the short side, 1 below 480, else 2), the font variant and the margins.
     */
    public static void init() {
        int shortSide = Math.min(AppState.screenWidth, AppState.screenHeight);
        AppState.sizeMode = (byte) (shortSide < 360 ? 0 : shortSide < 480 ? 1 : 2);
        TextRenderer.variant = (byte) (AppState.sizeMode == 2 ? 1 : 0);
        // Menus leave 2 * margin + 10 of the height for the two bars, and the slider panels are
        // 4 * margin narrower than the screen; their tracks (screenWidth - 40 - knob width) must
        // fit inside.
        AppState.margin = AppState.sizeMode == 0 ? 12 : 15;
        // The page text keeps clear of the side bar, which is the large one only in class 2.
        AppState.sideMargin = AppState.sizeMode == 2 ? 15 : 10;
        // The main menu title's y in class 0; the other classes place it at 25.
        AppState.topMargin = AppState.sizeMode == 0 ? 10 : 25;
    }
}
