package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** Lets the user pick a color by moving a cursor over the palette image. */
public final class SelectionCursor {

    private Bitmap image;
    private boolean inverted;

    private int margin;
    private int x;
    private int y;
    private int step;

    private int offsetX;
    private int offsetY;
    private int sampledColor;

    public SelectionCursor() {
        margin = 7;
        step = 1;
        inverted = false;

        // Pick a palette sprite appropriate for the screen mode.
        if (AppState.sizeMode != 2) {
            image = ArrayUtil.loadBitmap("mth.fo/mth.cbs");
        } else {
            image = ArrayUtil.loadBitmap("mth.fo/mth.cbb");
        }
    }

    /** Samples the color under the cursor and tints the matching renderer bitmap. */
    private void sampleColor() {
        int[] pixelBuffer = new int[1];
        // Subtracting the offsets turns screen coordinates into image coordinates. x and y must
        // lie inside the image, or Bitmap.getPixels throws IllegalArgumentException.
        image.getPixels(pixelBuffer, 0, 1, x - offsetX, y - offsetY, 1, 1);
        // The mask drops alpha and keeps only the RGB bits.
        sampledColor = pixelBuffer[0] & 0x00FFFFFF;

        // The inverted side tints the main bitmap. The normal side tints the secondary one.
        if (inverted) {
            Bitmap recolored = ArrayUtil.recolor(AppState.activity.pageRenderer.getMainBitmap(), sampledColor);
            AppState.activity.pageRenderer.setMainBitmap(recolored);
        } else {
            Bitmap recolored = ArrayUtil.recolor(AppState.activity.pageRenderer.getSecondaryBitmap(), sampledColor);
            AppState.activity.pageRenderer.setSecondaryBitmap(recolored);
        }
    }

    /** Positions the cursor from the saved offsets for the active (normal/inverted) page. */
    public final void layout() {
        // The palette is centered horizontally. Its top sits half its height below the top frame.
        offsetX = (AppState.screenWidth - image.getWidth()) / 2;
        offsetY = (image.getHeight() / 2) + ScreenFrame.topHeight;
        int baseX = inverted ? AppState.invertedX : AppState.normalX;
        int baseY = inverted ? AppState.invertedY : AppState.normalY;
        // Saved positions are relative to the image. Adding the offsets gives screen coordinates,
        // and commit stores them back the same way.
        x = baseX + offsetX;
        y = baseY + offsetY;
    }

    /** Renders the selector, its labels and the cursor marker. */
    public final void draw(Canvas canvas) {
        AppState.activity.painter.drawBitmap(canvas, image, offsetX, offsetY);

        AppState.activity.textRenderer.setMode(AppState.screenWidth - AppState.margin * 2);
        AppState.activity.textRenderer.setPage(1);
        byte[] labelBytes = new byte[]{24, 22, 27, 24, 113, -33, -48};
        AppState.activity.textRenderer.setText(labelBytes);
        AppState.activity.textRenderer.computeLayout();
        AppState.activity.textRenderer.setCanvas(canvas);
        // Labels go below the palette, measured from twice the image height past offsetY.
        TextRenderer.setCursor(0, offsetY + image.getHeight() * 2 - 15);
        AppState.activity.textRenderer.draw();

        byte[] encoded;
        if (inverted) {
            encoded = new byte[]{2, 113, -33, 24, 1, 20, -33, 9, 11, 0, 26, 24, 11, -33, 21, 114, 13, 2, 1, 23};
        } else {
            encoded = new byte[]{2, -20, 66, -22, 111, -20, -33, 0, 19, 110, -16, -21, 113, -20, -33, 0, 19, 13, -16,
                    -21, 54, -22, 22, -21, 112, -20, -33, 0, 19, 13, -16, -21, 54, -20, 33, 111};
        }
        AppState.activity.pageRenderer.setViewWidth(AppState.screenWidth - AppState.margin * 2);
        AppState.activity.pageRenderer.setTextHeight(AppState.screenHeight);
        AppState.activity.pageRenderer.setText(encoded);
        AppState.activity.pageRenderer.reloadText();
        AppState.activity.pageRenderer.setCanvas(canvas);
        PageRenderer.setCursor(0, offsetY + image.getHeight() * 2 + 15);
        AppState.activity.pageRenderer.drawPage();

        // Draw the cursor marker.
        AppState.activity.painter.setColor(0);
        // The marker is a margin by margin square with its top-left at the cursor.
        AppState.activity.painter.drawSquare(canvas, x, y, margin, margin);
    }

    /** Switches between the normal and inverted positions and relocates the handle. */
    public final void setInverted(boolean on) {
        inverted = on;
        offsetX = (AppState.screenWidth - image.getWidth()) / 2;
        offsetY = (image.getHeight() / 2) + ScreenFrame.topHeight;
        int baseX = inverted ? AppState.invertedX : AppState.normalX;
        int baseY = inverted ? AppState.invertedY : AppState.normalY;
        x = baseX + offsetX;
        y = baseY + offsetY;
        // Until the cursor moves, this side keeps its current font color.
        sampledColor = inverted ? PageRenderer.primaryFontColor : PageRenderer.secondaryFontColor;
    }

    /**
     * Android D-pad codes: 19 up, 20 down, 21 left, 22 right. Each accepted key moves by step and
     * resamples. Returns true only when the cursor moved.
     */
    public final boolean moveByKey(int keyCode) {
        boolean consumed = false;

        switch (keyCode) {
            case 19:
                if (y > offsetY) {
                    y -= step;
                    sampleColor();
                    consumed = true;
                }
                break;

            case 20:
                // Downward travel stops 2*margin short of the image bottom. Example: offsetY 100,
                // height 200, margin 7 stops y at 286.
                if (y < offsetY + image.getHeight() - margin * 2) {
                    y += step;
                    sampleColor();
                    consumed = true;
                }
                break;

            case 21:
                if (x > offsetX) {
                    x -= step;
                    sampleColor();
                    consumed = true;
                }
                break;

            case 22:
                // Rightward travel stops margin short of the right edge.
                if (x < offsetX + image.getWidth() - margin) {
                    x += step;
                    sampleColor();
                    consumed = true;
                }
                break;
        }

        return consumed;
    }

    /** Moves the handle to a touch point if it lands on the palette. */
    public final boolean touchAt(int touchX, int touchY) {
        boolean consumed = false;
        // The inequalities are strict, so a touch exactly on an edge is ignored.
        if (offsetX < touchX && touchX < offsetX + image.getWidth()
                && touchY > offsetY && touchY < offsetY + image.getHeight()) {
            x = touchX;
            y = touchY;
            sampleColor();
            consumed = true;
        }
        return consumed;
    }

    /** Saves the sampled color as this side's font color. */
    public final void commit() {
        // Committing without a move stores the color this side had when setInverted chose it.
        if (inverted) {
            PageRenderer.primaryFontColor = sampledColor;
            AppState.invertedX = x - offsetX;
            AppState.invertedY = y - offsetY;
        } else {
            PageRenderer.secondaryFontColor = sampledColor;
            AppState.normalX = x - offsetX;
            AppState.normalY = y - offsetY;
        }
    }
}
