/*
 * Builds and draws the screen's top and bottom bars. loadBitmaps composes each bar once into an
 * offscreen bitmap from a background tile plus corner and middle pieces. The draw methods then
 * copy a bar onto the canvas and lay text over it through the shared TextRenderer. drawSoftKeys
 * paints the bottom bar with up to three labels picked by index from a fixed table and returns
 * their combined width, and drawArrows adds arrow halves around a gap of a given width. drawTitle
 * and drawText paint the top bar with a centered table title, or with caller text cut to fit.
 * loadBitmaps must run before any draw method, since the bars and the arrow bitmap start null, and
 * it also replaces the static topHeight and bottomHeight defaults with the heights of the loaded
 * bitmaps.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class ScreenFrame {

    /**
     * Height of the top bar; it starts at 20 and loadBitmaps sets it to the border bitmap's
     * height, and drawTitle and drawText center their text line in it.
     */
    public static int topHeight = 20;
    /**
     * Height of the bottom bar; it starts at 20 and loadBitmaps sets it to the bottom strip's
     * height, which places the bar, the soft-key text and the arrows at the screen's bottom edge.
     */
    public static int bottomHeight = 20;
    /**
     * Screen-wide bars composed once by loadBitmaps and copied onto the canvas by each draw call;
     * they stay null until then.
     */
    private Bitmap topBar = null;
    private Bitmap bottomBar = null;
    /**
     * drawArrows shows only the left half of this bitmap for the left arrow and only its right
     * half for the right arrow.
     */
    private Bitmap arrowBitmap;
    /**
     * Width of the top border bitmap; drawText keeps its text within screenWidth minus this width.
     */
    private int topWidth;
    /**
     * Half the width of the bottom corner bitmap, or 2 after the sizeMode 0 rule; it is both the
     * width of each bottom corner strip and the inset of the left and right soft-key labels.
     */
    private int edgeWidth;

    /**
     * Each label index must be 0 for no label or 1 to 16. The return value is the sum of the drawn
     * labels' measured widths, for example 40 + 30 = 70 when the left and right labels are 40 and
     * 30 wide and center is 0.
     */
    public final int drawSoftKeys(Canvas canvas, byte left, byte center, byte right) {

        // The bar is copied first so the labels land on top of it, at y = screenHeight -
        // bottomHeight.
        AppState.activity.painter.drawBitmap(canvas, bottomBar, 0, AppState.screenHeight - bottomHeight);

        // Entry 0 is empty so that index 0 can mean "no label". The other entries are font codes
        // measured by ArrayUtil.measureText.
        byte[][] labels = {
                new byte[0],
                new byte[]{5, 1, 32, 33, 11},
                new byte[]{0, 24, 73, 13, 0, 93},
                new byte[]{2, 1, 61, 106, 69, 41},
                new byte[]{106, 62, 32, 25, 113, -33, 29, 1},
                new byte[]{0, 24, 6, 58, 1, 35},
                new byte[]{2, 13, 26},
                new byte[]{5, 27, 98, 94},
                new byte[]{2, 110, 113},
                new byte[]{9, 33, 13},
                new byte[]{0, 12, 15, 1, 108},
                new byte[]{59, 9, 33, 13, 28},
                new byte[]{0, 32, 22, 33, 109},
                new byte[]{9, 13, 26, 7},
                new byte[]{8, 66, 6, 47, 27},
                new byte[]{44, 37, 41},
                new byte[]{54, 60, 93}
        };

        // Each label uses the same sequence on the shared renderer: measure the codes, pass that
        // width to setMode, set the text, run computeLayout, place the cursor and draw.
        TextRenderer textRenderer = AppState.activity.textRenderer;
        textRenderer.setPage(1);
        textRenderer.setCanvas(canvas);

        // Centers the text line in the bottom bar: with screenHeight 320, bottomHeight 20 and
        // lineHeight 12, textY is 320 - 10 - 6 = 304.
        int textY = (AppState.screenHeight - bottomHeight / 2) - textRenderer.lineHeight / 2;
        textRenderer.selectBitmap(AppState.singleFontSheet);

        int totalWidth = 0;

        if (left != 0) {
            byte[] text = labels[left];
            int width = ArrayUtil.measureText(text, 0, text.length);
            textRenderer.setMode(width);
            textRenderer.setText(text);
            textRenderer.computeLayout();
            TextRenderer.setCursor(edgeWidth, textY);
            textRenderer.draw();
            totalWidth += width;
        }

        if (center != 0) {
            byte[] text = labels[center];
            int width = ArrayUtil.measureText(text, 0, text.length);
            totalWidth += width;
            textRenderer.setMode(width);
            textRenderer.setText(text);
            textRenderer.computeLayout();
            // The center label is centered on the whole screen width, not between the side labels:
            // a label 50 wide on a 240-wide screen starts at 95.
            TextRenderer.setCursor((AppState.screenWidth - width) / 2, textY);
            textRenderer.draw();
        }

        if (right != 0) {
            byte[] text = labels[right];
            int width = ArrayUtil.measureText(text, 0, text.length);
            totalWidth += width;
            textRenderer.setMode(width);
            textRenderer.setText(text);
            textRenderer.computeLayout();
            // The right label ends edgeWidth pixels from the right edge, mirroring the left
            // label's inset.
            TextRenderer.setCursor(AppState.screenWidth - width - edgeWidth, textY);
            textRenderer.draw();
        }

        // When singleFontSheet is false, the labels were drawn after selectBitmap(false), so the
        // renderer is switched back with selectBitmap(true); when it is true, no further call is
        // made.
        if (!AppState.singleFontSheet) {
            textRenderer.selectBitmap(!AppState.singleFontSheet);
        }

        return totalWidth;
    }

    /**
     * The asset set follows sizeMode. screenWidth and the main menu's background tile must be
     * ready before this call.
     */
    public final void loadBitmaps() {
        Bitmap borderBmp;
        // sizeMode 2 selects the "b" asset set; every other value uses "s".
        if (AppState.sizeMode == 2) {
            borderBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.b/mth.hs");
        } else {
            borderBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.s/mth.hs");
        }

        // topHeight and topWidth come from the border bitmap, so every later title and text layout
        // follows the loaded asset size.
        topHeight = borderBmp.getHeight();
        topWidth = borderBmp.getWidth();

        topBar = Bitmap.createBitmap(AppState.screenWidth, topHeight, Bitmap.Config.ARGB_8888);
        Canvas topCanvas = new Canvas(topBar);

        // The background tile is painted first, so areas that the bar pieces leave transparent
        // show the menu background.
        Bitmap screenBg = AppState.activity.mainMenu.getBgTile();
        ArrayUtil.drawTiled(topCanvas, screenBg, AppState.screenWidth, screenBg.getHeight(), 0, 0);

        // The border bitmap is split in half: its left half becomes the left corner and its right
        // half the right corner. With width 16 on a 240-wide screen, cornerW is 8, and the left
        // clip covers x 0 to 8, the middle 8 to 232 and the right 232 to 240.
        int cornerW = borderBmp.getWidth() / 2;
        AppState.activity.painter.clip(topCanvas, 0, 0, cornerW, topHeight);
        AppState.activity.painter.drawBitmap(topCanvas, borderBmp, 0, 0);
        AppState.activity.painter.restore(topCanvas);

        Bitmap centerBmp;
        if (AppState.sizeMode == 2) {
            centerBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.b/mth.ht");
        } else {
            centerBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.s/mth.ht");
        }
        int centerH = centerBmp.getHeight();

        // The middle piece is tiled across the full width but clipped to the span between the
        // corners, so it does not cover them.
        AppState.activity.painter.clip(topCanvas, cornerW, 0, AppState.screenWidth - cornerW * 2, topHeight);
        ArrayUtil.drawTiled(topCanvas, centerBmp, AppState.screenWidth, centerH, 0, 0);
        AppState.activity.painter.restore(topCanvas);

        AppState.activity.painter.clip(topCanvas, AppState.screenWidth - cornerW, 0, cornerW, topHeight);
        // The whole bitmap is drawn at screenWidth - 2 * cornerW, but the clip starts at
        // screenWidth - cornerW, so only its right half shows; in the example above it is drawn at
        // 224 and its pixels 8 to 15 land on 232 to 240.
        AppState.activity.painter.drawBitmap(topCanvas, borderBmp, AppState.screenWidth - cornerW * 2, 0);
        AppState.activity.painter.restore(topCanvas);

        Bitmap bottomBmp;
        if (AppState.sizeMode == 2) {
            bottomBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.b/mth.ft");
        } else {
            bottomBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.s/mth.ft");
        }

        // bottomHeight is updated here, before drawSoftKeys or drawArrows use it.
        int bmpHeight = bottomBmp.getHeight();
        bottomHeight = bmpHeight;
        bottomBar = Bitmap.createBitmap(AppState.screenWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas bottomCanvas = new Canvas(bottomBar);

        Bitmap screenBg2 = AppState.activity.mainMenu.getBgTile();
        ArrayUtil.drawTiled(bottomCanvas, screenBg2, AppState.screenWidth, screenBg2.getHeight(), 0, 0);

        // The strip is tiled over the background across the whole width, and the corners then
        // cover its two ends.
        ArrayUtil.drawTiled(bottomCanvas, bottomBmp, AppState.screenWidth, bmpHeight, 0, 0);

        arrowBitmap = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.ar");

        Bitmap cnrBmp;
        if (AppState.sizeMode == 2) {
            cnrBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.b/mth.fs");
        } else {
            cnrBmp = ArrayUtil.loadBitmap("mth.th/mth.fh/mth.s/mth.fs");
        }
        // Uses the same half-split as the top corners: the left strip shows the bitmap's first
        // edgeWidth columns.
        edgeWidth = cnrBmp.getWidth() / 2;
        // On sizeMode 0, an edge wider than 5 is narrowed to 2. This shrinks both the corner
        // strips and the label inset.
        if (AppState.sizeMode == 0 && edgeWidth > 5) {
            edgeWidth = 2;
        }

        int cnrH = cnrBmp.getHeight();
        AppState.activity.painter.clip(bottomCanvas, 0, 0, edgeWidth, cnrH);
        AppState.activity.painter.drawBitmap(bottomCanvas, cnrBmp, 0, 0);
        AppState.activity.painter.restore(bottomCanvas);

        // The right corner is drawn at screenWidth - 2 * edgeWidth and clipped to the last
        // edgeWidth pixels of the screen.
        AppState.activity.painter.clip(bottomCanvas, AppState.screenWidth - edgeWidth, 0, edgeWidth, cnrH);
        AppState.activity.painter.drawBitmap(bottomCanvas, cnrBmp, AppState.screenWidth - edgeWidth * 2, 0);
        AppState.activity.painter.restore(bottomCanvas);
    }

    /**
     * Copies topBar to the top of the canvas. Unless index is -1, it also draws title index 0 to
     * 21 from the table, centered in the bar; -1 draws only the bar.
     */
    public final void drawTitle(Canvas canvas, int index) {
        AppState.activity.painter.drawBitmap(canvas, topBar, 0, 0);

        TextRenderer textRenderer = AppState.activity.textRenderer;
        textRenderer.setPage(1);
        textRenderer.setCanvas(canvas);

        byte[][] titles = {
                new byte[]{18, 114, 13, 15, 41},
                new byte[]{24, 22, 1, 32, 16, -33, 21, 6, 112},
                new byte[]{8, 66, 6, 47, 27},
                new byte[]{2, 13, 26, 2, 113},
                new byte[]{12, 0, 29, 25, 22, 1},
                new byte[]{10, 12, 2, 1, 12, 28, -33, 21, 1},
                new byte[]{10, 12, 2, 1, 12, 28},
                new byte[]{0, 32, 22, 33, 109},
                new byte[]{0, 12, 15, 1, 108, -33, 3, 33, 1, 20, -33, 102, 27, 5, 1, 28},
                new byte[]{5, 25, 17, 33, 22, 1, 4},
                new byte[]{0, 24, 6, 58, 1, 35, -33, 21, 6, 112},
                new byte[]{32, 1, 10, 34, 26, 12, 30, -33, -57, 29, 1, -58},
                new byte[]{10, 12, 2, 1, 12, 28, -33, 24, 13, 20, -33, 0, 18, 62, 0, 12},
                new byte[]{18, 88, 1, 19, 66, 1, 61, 30},
                new byte[]{0, 24, 6, 58, 1, 35, -33, 98, 110, 111},
                new byte[]{0, 12, 15, 1, 108, -33, 24, 13, 20, -33, 0, 18, 62, 0, 12},
                new byte[]{0, 24, 99, 77, 1},
                new byte[]{18, 114, 13, 15, 41, -33, 21, 25, 6, 58, 36},
                new byte[]{21, 11, 32, 13, 32, 41, -33, 2, 13, 8, 66, 6, 113, -33, 24, 22, 27, 10, 23, -33, 21, 6, 112},
                new byte[]{21, 11, 32, 13, 32, 41, -33, 32, 1, 10, 10, 0, 68, 41, 29, 1},
                new byte[]{0, 21, 103, 1, 24, 1, 4},
                new byte[]{32, 1, 10, 10, 0, 68, 41}
        };

        if (index != -1) {
            byte[] text = titles[index];
            int width = ArrayUtil.measureText(text, 0, text.length);
            int startX = (AppState.screenWidth - width) / 2;
            // Centers vertically in the top bar: topHeight 20 and lineHeight 12 give startY 4,
            // while startX centers the measured width on the screen.
            int startY = (topHeight - textRenderer.lineHeight) / 2;
            textRenderer.setMode(width);
            textRenderer.setText(text);
            textRenderer.computeLayout();
            TextRenderer.setCursor(startX, startY);
            textRenderer.selectBitmap(AppState.singleFontSheet);
            textRenderer.draw();
            if (!AppState.singleFontSheet) {
                textRenderer.selectBitmap(!AppState.singleFontSheet);
            }
        }
    }

    /**
     * Draws the left arrow, the right arrow or both in the bottom bar, around a gap of textWidth
     * pixels, with the whole group centered on the screen.
     */
    public final void drawArrows(Canvas canvas, boolean hasLeft, boolean hasRight, int textWidth) {
        // arrowY centers the arrow bitmap vertically inside the bottom bar.
        int arrowY = AppState.screenHeight - bottomHeight + ((bottomHeight - arrowBitmap.getHeight()) / 2);
        int arrowW = arrowBitmap.getWidth();
        // The two halves plus the gap span arrowW + textWidth. With screenWidth 240, textWidth 60
        // and arrowW 20, arrowX is 80, the left half covers 80 to 90, the gap 90 to 150 and the
        // right half 150 to 160.
        int arrowX = (AppState.screenWidth - textWidth - arrowW) / 2;

        if (hasRight) {
            // The bitmap is drawn at arrowX + textWidth, but the clip begins arrowW / 2 further
            // right, so only its right half appears, just after the gap.
            AppState.activity.painter.clip(canvas, arrowX + textWidth + arrowW / 2, arrowY, arrowW, arrowBitmap.getHeight());
            AppState.activity.painter.drawBitmap(canvas, arrowBitmap, arrowX + textWidth, arrowY);
            AppState.activity.painter.restore(canvas);
        }

        if (hasLeft) {
            // This clip keeps only the left half of the bitmap, ending where the gap begins.
            AppState.activity.painter.clip(canvas, arrowX, arrowY, arrowW / 2, arrowBitmap.getHeight());
            AppState.activity.painter.drawBitmap(canvas, arrowBitmap, arrowX, arrowY);
            AppState.activity.painter.restore(canvas);
        }
    }

    /**
     * Like drawTitle but for caller text: paints topBar and centers the text in it. If the
     * measured width exceeds screenWidth - topWidth, the text is first cut short and ellipsisText
     * is appended.
     */
    public final void drawText(Canvas canvas, byte[] text) {
        AppState.activity.painter.drawBitmap(canvas, topBar, 0, 0);

        TextRenderer textRenderer = AppState.activity.textRenderer;
        textRenderer.setPage(1);
        textRenderer.setCanvas(canvas);

        int maxWidth = AppState.screenWidth - topWidth;
        int textWidth = ArrayUtil.measureText(text, 0, text.length);
        byte[] trimmedText;

        if (textWidth <= maxWidth) {
            trimmedText = text;
        } else {
            // ellipsisText goes after the kept codes, so its own width is reserved before the
            // codes are counted.
            byte[] ellipsisText = {-51, -51, -51};
            int ellipsisWidth = ArrayUtil.measureText(ellipsisText, 0, ellipsisText.length);
            int availableWidth = maxWidth - ellipsisWidth;

            int textLen = text == null ? 0 : text.length;
            int accWidth = 0;
            int charIndex = 0;
            // Codes are taken until the running width reaches availableWidth, so the last code
            // taken can pass it: with availableWidth 50 and codes 8 wide, seven codes are kept, 56
            // pixels.
            while (accWidth < availableWidth && charIndex < textLen) {
                // Bytes are read as unsigned codes 0 to 255: a negative byte b becomes 256 + b, so
                // -1 gives 255.
                int code = text[charIndex] >= 0 ? text[charIndex] : 128 + (128 + text[charIndex]);
                charIndex++;
                // Only codes below 233 add width from getMetric; higher codes stay in the text but
                // count as zero width here.
                if (code < 233) {
                    accWidth += AppState.activity.textRenderer.getMetric(code);
                }
            }

            int visibleLen = charIndex;
            trimmedText = new byte[visibleLen + ellipsisText.length];
            System.arraycopy(text, 0, trimmedText, 0, visibleLen);
            System.arraycopy(ellipsisText, 0, trimmedText, visibleLen, ellipsisText.length);
            // The final array is measured again, so centering uses the width that is actually
            // drawn, not the running sum.
            textWidth = ArrayUtil.measureText(trimmedText, 0, trimmedText.length);
        }

        int startX = (AppState.screenWidth - textWidth) / 2;
        int startY = (topHeight - textRenderer.lineHeight) / 2;
        textRenderer.setMode(textWidth);
        textRenderer.setText(trimmedText);
        textRenderer.computeLayout();
        TextRenderer.setCursor(startX, startY);
        textRenderer.selectBitmap(AppState.singleFontSheet);
        textRenderer.draw();

        if (!AppState.singleFontSheet) {
            textRenderer.selectBitmap(!AppState.singleFontSheet);
        }
    }

    /**
     * Width of the whole arrow bitmap, both halves together; it is valid only after loadBitmaps.
     */
    public final int getArrowWidth() {
        return arrowBitmap.getWidth();
    }
}
