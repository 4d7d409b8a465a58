/*
 * Draws short strings of digits and a few symbols from a bitmap glyph sheet, with the cell size
 * picked by TextRenderer.variant in the constructor. Each character maps to one fixed-width cell:
 * digits sit in columns 10 to 19, the symbols listed in charMap start at column 20, and the row
 * argument selects the vertical strip.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class FontRenderer {
    private Bitmap glyphs = null;
    private int mapLength = 0;
    private static final byte[] charWidths = new byte[]{7, 12};
    private static final byte[] charHeights = new byte[]{11, 17};
    // Character codes of the non-digit symbols; the row index selects the glyph slot.
    private static final byte[][] charMap = new byte[][]{{0, 58}, {1, 47}};
    private byte charHeight = 11;
    private byte charWidth = 7;

    public FontRenderer() {
        this.glyphs = ArrayUtil.loadBitmap("mth.fo/mth.nuf/mth.nf" + (TextRenderer.variant + 1));
        this.charWidth = charWidths[TextRenderer.variant];
        this.charHeight = charHeights[TextRenderer.variant];
        this.mapLength = charMap.length;
    }

    public static void loadFont() {
        ActivationManager.signKey = ArrayUtil.decodeBytes("mth.th/mth.cn/mth.s/mth.blt");
    }

    public final byte getCharHeight() {
        return this.charHeight;
    }

    /**
     * Every character counts as one cell, so with the first variant a 3-character string measures
     * 3 * 7 = 21 pixels.
     */
    public final int measure(String text) {
        return text.length() * this.charWidth;
    }

    public final void drawText(Canvas canvas, String text, int x, int y, byte row) {
        int length = text.length();

        for(int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            int symbol = -1;

            for(int j = 0; j < this.mapLength; ++j) {
                if(ch == (char)charMap[j][1]) {
                    symbol = j;
                    break;
                }
            }

            // With width 7, the digit 3 reads from x = (3 + 10) * 7 = 91 and the charMap row 1
            // symbol from (1 + 20) * 7 = 147; an unmapped non-digit gets digit -1 and so column 9.
            int sourceX = symbol == -1 ? (Character.digit(ch, 10) + 10) * this.charWidth : (symbol + 20) * this.charWidth;
            // Each character is placed one cell right of the previous one, starting at x; the
            // source y is the row times the cell height.
            AppState.activity.painter.drawBitmap(canvas, this.glyphs, sourceX, row * this.charHeight, this.charWidth, this.charHeight, x + this.charWidth * i, y);
        }

    }
}
