package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Draws the title bar and the soft-key bar. loadBitmaps composes each bar once into a screen-wide
 * bitmap, which is then drawn whole on every frame.
 */
public final class ScreenFrame {

    /**
     * The default of 20 for both bars holds only until loadBitmaps replaces it with the height of
     * the loaded header or footer bitmap.
     */
    public static int topHeight = 20;
    public static int bottomHeight = 20;
    private Bitmap topBar = null;
    private Bitmap bottomBar = null;
    private Bitmap arrowBitmap;
    private int topWidth;
    private int edgeWidth;

    /**
     * Draws the bottom bar and up to three labels, each chosen by its index into the label table.
     * Index 0 leaves that slot empty. Indexes above 16 or below 0 throw. Returns the summed width
     * of the labels drawn, or 0 when all three are 0.
     */
    public final int drawSoftKeys(Canvas canvas, byte left, byte center, byte right) {

        Globals.view.painter.drawBitmap(canvas, bottomBar, 0, Globals.screenHeight - bottomHeight);

        // Entry 0 is empty so that index 0 can mean "no label". The other entries are font codes
        // measured by ArrayUtil.textWidth.
        byte[][] labels = {
                new byte[0],
                new byte[]{(byte) 5, (byte) 1, (byte) 32, (byte) 33, (byte) 11},
                new byte[]{(byte) 0, (byte) 24, (byte) 73, (byte) 13, (byte) 0, (byte) 93},
                new byte[]{(byte) 2, (byte) 1, (byte) 61, (byte) 106, (byte) 69, (byte) 41},
                new byte[]{(byte) 106, (byte) 62, (byte) 32, (byte) 25, (byte) 113, (byte) -33, (byte) 29, (byte) 1},
                new byte[]{(byte) 0, (byte) 24, (byte) 6, (byte) 58, (byte) 1, (byte) 35},
                new byte[]{(byte) 2, (byte) 13, (byte) 26},
                new byte[]{(byte) 5, (byte) 27, (byte) 98, (byte) 94},
                new byte[]{(byte) 2, (byte) 110, (byte) 113},
                new byte[]{(byte) 9, (byte) 33, (byte) 13},
                new byte[]{(byte) 0, (byte) 12, (byte) 15, (byte) 1, (byte) 108},
                new byte[]{(byte) 59, (byte) 9, (byte) 33, (byte) 13, (byte) 28},
                new byte[]{(byte) 0, (byte) 32, (byte) 22, (byte) 33, (byte) 109},
                new byte[]{(byte) 9, (byte) 13, (byte) 26, (byte) 7},
                new byte[]{(byte) 8, (byte) 66, (byte) 6, (byte) 47, (byte) 27},
                new byte[]{(byte) 44, (byte) 37, (byte) 41},
                new byte[]{(byte) 54, (byte) 60, (byte) 93}
        };

        TextRenderer textRenderer = Globals.view.textRenderer;
        textRenderer.setPage(1);
        textRenderer.setCanvas(canvas);

        // Centres the text line in the bar. With screenHeight 320, bottomHeight 20 and lineHeight
        // 12, textY = 320 - 10 - 6 = 304.
        int textY = (Globals.screenHeight - bottomHeight / 2) - textRenderer.lineHeight / 2;
        textRenderer.selectBitmap(Globals.useAltBitmap);

        int totalWidth = 0;

        if (left != 0) {
            byte[] text = labels[left];
            int width = ArrayUtil.textWidth(text, 0, text.length);
            textRenderer.setMode(width);
            textRenderer.setText(text);
            textRenderer.computeLayout();
            // The left label is inset by edgeWidth so it clears the left corner piece.
            TextRenderer.setCursor(edgeWidth, textY);
            textRenderer.draw();
            totalWidth += width;
        }

        if (center != 0) {
            byte[] text = labels[center];
            int width = ArrayUtil.textWidth(text, 0, text.length);
            totalWidth += width;
            textRenderer.setMode(width);
            textRenderer.setText(text);
            textRenderer.computeLayout();
            TextRenderer.setCursor((Globals.screenWidth - width) / 2, textY);
            textRenderer.draw();
        }

        if (right != 0) {
            byte[] text = labels[right];
            int width = ArrayUtil.textWidth(text, 0, text.length);
            totalWidth += width;
            textRenderer.setMode(width);
            textRenderer.setText(text);
            textRenderer.computeLayout();
            // Right-aligned, inset by edgeWidth from the right edge.
            TextRenderer.setCursor(Globals.screenWidth - width - edgeWidth, textY);
            textRenderer.draw();
        }

        // After this the renderer always has selectBitmap(true) applied, whichever bitmap drew the
        // labels.
        if (!Globals.useAltBitmap) {
            textRenderer.selectBitmap(!Globals.useAltBitmap);
        }

        return totalWidth;
    }

    /**
     * Must run before any draw method or getArrowWidth, since they read the bitmaps and sizes set
     * here.
     */
    public final void loadBitmaps() {
        Bitmap borderBmp;
        // screenSize 2 selects the "b" asset set; every other value uses "s".
        if (Globals.screenSize == 2) {
            borderBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.b/mth.hs");
        } else {
            borderBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.s/mth.hs");
        }

        // topHeight now follows the loaded bitmap instead of the default.
        topHeight = borderBmp.getHeight();
        topWidth = borderBmp.getWidth();

        topBar = Bitmap.createBitmap(Globals.screenWidth, topHeight, Bitmap.Config.ARGB_8888);
        Canvas topCanvas = new Canvas(topBar);

        Bitmap screenBg = Globals.view.backdrop.getBitmap();
        // The backdrop goes in first so that transparent pixels of the pieces drawn over it show
        // the backdrop.
        ArrayUtil.tileBitmap(topCanvas, screenBg, Globals.screenWidth, screenBg.getHeight(), 0, 0);

        // The border bitmap holds the left corner in its left half and the right corner in its
        // right half. With a width of 16, cornerW is 8. The right copy is drawn at screenWidth -
        // 16 and clipped to the last 8 pixels, which shows bitmap columns 8 to 15.
        int cornerW = borderBmp.getWidth() / 2;
        Globals.view.painter.setClip(topCanvas, 0, 0, cornerW, topHeight);
        Globals.view.painter.drawBitmap(topCanvas, borderBmp, 0, 0);
        Globals.view.painter.resetClip(topCanvas);

        Bitmap centerBmp;
        if (Globals.screenSize == 2) {
            centerBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.b/mth.ht");
        } else {
            centerBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.s/mth.ht");
        }
        int centerH = centerBmp.getHeight();

        // The tiled middle is clipped to the span between the corners (x = cornerW, width =
        // screenWidth - 2 * cornerW) so it never covers them.
        Globals.view.painter.setClip(topCanvas, 0 + cornerW, 0, Globals.screenWidth - (0 + cornerW) * 2, topHeight);
        ArrayUtil.tileBitmap(topCanvas, centerBmp, Globals.screenWidth, centerH, 0, 0);
        Globals.view.painter.resetClip(topCanvas);

        Globals.view.painter.setClip(topCanvas, Globals.screenWidth - cornerW, 0, cornerW, topHeight);
        Globals.view.painter.drawBitmap(topCanvas, borderBmp, Globals.screenWidth - cornerW * 2, 0);
        Globals.view.painter.resetClip(topCanvas);

        Bitmap bottomBmp;
        if (Globals.screenSize == 2) {
            bottomBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.b/mth.ft");
        } else {
            bottomBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.s/mth.ft");
        }

        int bmpHeight = bottomBmp.getHeight();
        // Like topHeight, bottomHeight now follows the footer bitmap.
        bottomHeight = bmpHeight;
        bottomBar = Bitmap.createBitmap(Globals.screenWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas bottomCanvas = new Canvas(bottomBar);

        Bitmap screenBg2 = Globals.view.backdrop.getBitmap();
        ArrayUtil.tileBitmap(bottomCanvas, screenBg2, Globals.screenWidth, screenBg2.getHeight(), 0, 0);

        ArrayUtil.tileBitmap(bottomCanvas, bottomBmp, Globals.screenWidth, bmpHeight, 0, 0);

        arrowBitmap = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.ar");

        Bitmap cnrBmp;
        if (Globals.screenSize == 2) {
            cnrBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.b/mth.fs");
        } else {
            cnrBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.s/mth.fs");
        }
        // Half the corner bitmap width, using the same two-halves layout as the header. It is also
        // the label inset used by drawSoftKeys.
        edgeWidth = cnrBmp.getWidth() / 2;
        // On screenSize 0, an edge wider than 5 is narrowed to 2. This shrinks both the corner
        // strips and the label inset.
        if (Globals.screenSize == 0 && edgeWidth > 5) {
            edgeWidth = 2;
        }

        int cnrH = cnrBmp.getHeight();
        Globals.view.painter.setClip(bottomCanvas, 0, 0, edgeWidth, cnrH);
        Globals.view.painter.drawBitmap(bottomCanvas, cnrBmp, 0, 0);
        Globals.view.painter.resetClip(bottomCanvas);

        Globals.view.painter.setClip(bottomCanvas, Globals.screenWidth - edgeWidth, 0, edgeWidth, cnrH);
        Globals.view.painter.drawBitmap(bottomCanvas, cnrBmp, Globals.screenWidth - edgeWidth * 2, 0);
        Globals.view.painter.resetClip(bottomCanvas);
    }

    /**
     * Draws the top bar and, unless index is -1, the title at that index centred in it. index must
     * be -1 or from 0 to 21.
     */
    public final void drawTitle(Canvas canvas, int index) {
        Globals.view.painter.drawBitmap(canvas, topBar, 0, 0);

        TextRenderer textRenderer = Globals.view.textRenderer;
        textRenderer.setPage(1);
        textRenderer.setCanvas(canvas);

        byte[][] titles = {
                new byte[]{(byte) 18, (byte) 114, (byte) 13, (byte) 15, (byte) 41},
                new byte[]{(byte) 24, (byte) 22, (byte) 1, (byte) 32, (byte) 16, (byte) -33, (byte) 21, (byte) 6, (byte) 112},
                new byte[]{(byte) 8, (byte) 66, (byte) 6, (byte) 47, (byte) 27},
                new byte[]{(byte) 2, (byte) 13, (byte) 26, (byte) 2, (byte) 113},
                new byte[]{(byte) 12, (byte) 0, (byte) 29, (byte) 25, (byte) 22, (byte) 1},
                new byte[]{(byte) 10, (byte) 12, (byte) 2, (byte) 1, (byte) 12, (byte) 28, (byte) -33, (byte) 21, (byte) 1},
                new byte[]{(byte) 10, (byte) 12, (byte) 2, (byte) 1, (byte) 12, (byte) 28},
                new byte[]{(byte) 0, (byte) 32, (byte) 22, (byte) 33, (byte) 109},
                new byte[]{(byte) 0, (byte) 12, (byte) 15, (byte) 1, (byte) 108, (byte) -33, (byte) 3, (byte) 33, (byte) 1, (byte) 20, (byte) -33, (byte) 102, (byte) 27, (byte) 5, (byte) 1, (byte) 28},
                new byte[]{(byte) 5, (byte) 25, (byte) 17, (byte) 33, (byte) 22, (byte) 1, (byte) 4},
                new byte[]{(byte) 0, (byte) 24, (byte) 6, (byte) 58, (byte) 1, (byte) 35, (byte) -33, (byte) 21, (byte) 6, (byte) 112},
                new byte[]{(byte) 32, (byte) 1, (byte) 10, (byte) 34, (byte) 26, (byte) 12, (byte) 30, (byte) -33, (byte) -57, (byte) 29, (byte) 1, (byte) -58},
                new byte[]{(byte) 10, (byte) 12, (byte) 2, (byte) 1, (byte) 12, (byte) 28, (byte) -33, (byte) 24, (byte) 13, (byte) 20, (byte) -33, (byte) 0, (byte) 18, (byte) 62, (byte) 0, (byte) 12},
                new byte[]{(byte) 18, (byte) 88, (byte) 1, (byte) 19, (byte) 66, (byte) 1, (byte) 61, (byte) 30},
                new byte[]{(byte) 0, (byte) 24, (byte) 6, (byte) 58, (byte) 1, (byte) 35, (byte) -33, (byte) 98, (byte) 110, (byte) 111},
                new byte[]{(byte) 0, (byte) 12, (byte) 15, (byte) 1, (byte) 108, (byte) -33, (byte) 24, (byte) 13, (byte) 20, (byte) -33, (byte) 0, (byte) 18, (byte) 62, (byte) 0, (byte) 12},
                new byte[]{(byte) 0, (byte) 24, (byte) 99, (byte) 77, (byte) 1},
                new byte[]{(byte) 18, (byte) 114, (byte) 13, (byte) 15, (byte) 41, (byte) -33, (byte) 21, (byte) 25, (byte) 6, (byte) 58, (byte) 36},
                new byte[]{(byte) 21, (byte) 11, (byte) 32, (byte) 13, (byte) 32, (byte) 41, (byte) -33, (byte) 2, (byte) 13, (byte) 8, (byte) 66, (byte) 6, (byte) 113, (byte) -33, (byte) 24, (byte) 22, (byte) 27, (byte) 10, (byte) 23, (byte) -33, (byte) 21, (byte) 6, (byte) 112},
                new byte[]{(byte) 21, (byte) 11, (byte) 32, (byte) 13, (byte) 32, (byte) 41, (byte) -33, (byte) 32, (byte) 1, (byte) 10, (byte) 10, (byte) 0, (byte) 68, (byte) 41, (byte) 29, (byte) 1},
                new byte[]{(byte) 0, (byte) 21, (byte) 103, (byte) 1, (byte) 24, (byte) 1, (byte) 4},
                new byte[]{(byte) 32, (byte) 1, (byte) 10, (byte) 10, (byte) 0, (byte) 68, (byte) 41}
        };

        if (index != -1) {
            byte[] text = titles[index];
            int width = ArrayUtil.textWidth(text, 0, text.length);
            int startX = (Globals.screenWidth - width) / 2;
            // Vertical centring: topHeight 24 and lineHeight 12 give startY 6.
            int startY = (topHeight - textRenderer.lineHeight) / 2;
            textRenderer.setMode(width);
            textRenderer.setText(text);
            textRenderer.computeLayout();
            TextRenderer.setCursor(startX, startY);
            textRenderer.selectBitmap(Globals.useAltBitmap);
            textRenderer.draw();
            // As in drawSoftKeys, this leaves selectBitmap(true) applied.
            if (!Globals.useAltBitmap) {
                textRenderer.selectBitmap(!Globals.useAltBitmap);
            }
        }
    }

    /**
     * Draws half-arrows flush on either side of a centred text of width textWidth. The arrow
     * bitmap holds the left arrow in its left half and the right arrow in its right half. With
     * screenWidth 240, textWidth 60 and arrowW 20, arrowX is 80. The left half fills 80 to 90 and
     * the text spans 90 to 150. The right half (columns 10 to 19) is clipped to 150 to 160.
     */
    public final void drawArrows(Canvas canvas, boolean hasLeft, boolean hasRight, int textWidth) {
        // Centres the arrow vertically inside the bottom bar.
        int arrowY = Globals.screenHeight - bottomHeight + ((bottomHeight - arrowBitmap.getHeight()) / 2);
        int arrowW = arrowBitmap.getWidth();
        int arrowX = (Globals.screenWidth - textWidth - arrowW) / 2;

        if (hasRight) {
            Globals.view.painter.setClip(canvas, arrowX + textWidth + arrowW / 2, arrowY, arrowW, arrowBitmap.getHeight());
            Globals.view.painter.drawBitmap(canvas, arrowBitmap, arrowX + textWidth, arrowY);
            Globals.view.painter.resetClip(canvas);
        }

        if (hasLeft) {
            Globals.view.painter.setClip(canvas, arrowX, arrowY, arrowW / 2, arrowBitmap.getHeight());
            Globals.view.painter.drawBitmap(canvas, arrowBitmap, arrowX, arrowY);
            Globals.view.painter.resetClip(canvas);
        }
    }

    /**
     * Draws the top bar with a text centred in it. A text that is too wide is cut and given a
     * three-code suffix. text must not be null, because its length is read at once.
     */
    public final void drawText(Canvas canvas, byte[] text) {
        Globals.view.painter.drawBitmap(canvas, topBar, 0, 0);

        TextRenderer textRenderer = Globals.view.textRenderer;
        textRenderer.setPage(1);
        textRenderer.setCanvas(canvas);

        // topWidth is the full border bitmap width, so the text keeps clear of both corners.
        int maxWidth = Globals.screenWidth - topWidth;
        int textWidth = ArrayUtil.textWidth(text, 0, text.length);
        byte[] trimmedText;

        if (textWidth <= maxWidth) {
            trimmedText = text;
        } else {
            byte[] ellipsisText = {-51, -51, -51};
            int ellipsisWidth = ArrayUtil.textWidth(ellipsisText, 0, ellipsisText.length);
            // Room left for the text once the suffix is reserved.
            int availableWidth = maxWidth - ellipsisWidth;

            int textLen = text == null ? 0 : text.length;
            int accWidth = 0;
            int charIndex = 0;
            // The glyph that crosses availableWidth is still kept, so the cut text can overshoot
            // by up to one glyph.
            while (accWidth < availableWidth && charIndex < textLen) {
                // Converts the signed byte to 0..255: -51 becomes 128 + 77 = 205.
                int code = text[charIndex] >= 0 ? text[charIndex] : 128 + (128 + text[charIndex]);
                charIndex++;
                // Codes 233 and above add no width.
                if (code < 233) {
                    accWidth += Globals.view.textRenderer.getMetric(code);
                }
            }

            int visibleLen = charIndex - 0;
            trimmedText = new byte[visibleLen + ellipsisText.length];
            System.arraycopy(text, 0, trimmedText, 0, visibleLen);
            System.arraycopy(ellipsisText, 0, trimmedText, visibleLen, ellipsisText.length);
            // Re-measured so that centring uses the width of what is actually drawn.
            textWidth = ArrayUtil.textWidth(trimmedText, 0, trimmedText.length);
        }

        int startX = (Globals.screenWidth - textWidth) / 2;
        int startY = (topHeight - textRenderer.lineHeight) / 2;
        textRenderer.setMode(textWidth);
        textRenderer.setText(trimmedText);
        textRenderer.computeLayout();
        TextRenderer.setCursor(startX, startY);
        textRenderer.selectBitmap(Globals.useAltBitmap);
        textRenderer.draw();

        if (!Globals.useAltBitmap) {
            textRenderer.selectBitmap(!Globals.useAltBitmap);
        }
    }

    /**
     * Valid only after loadBitmaps has set arrowBitmap.
     */
    public final int getArrowWidth() {
        return arrowBitmap.getWidth();
    }
}
