/*
 * Draws a centred, framed box around a block of encoded text and sizes the box to fit the wrapped
 * text. setup stores the target view, content, mode and style. For a nonzero mode it loads a
 * header image and puts a fixed byte header in front of the content, then asks the view to
 * repaint. draw lays the text out through the activity's shared TextRenderer to get the box
 * height. It then fills and outlines the box, tiles the edge, side and corner bitmaps around it,
 * and draws the header image, the text and the soft keys picked by style. setup must run before
 * draw, because draw reads content.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Timer;

public final class FrameRenderer {
    /**
     * Static, so every instance shares it; draw uses it as the outline colour and, through the
     * painter's current colour, for the right and bottom fills.
     */
    public static int frameColor = 12037503;
    private BaseView view;
    private FrameRefreshTask refreshTask;
    private byte[] content = null;
    /**
     * Stays -1 until setup runs. draw treats any nonzero value as having a header image, so it
     * reads modeImage.
     */
    private byte mode = -1;
    private byte style = 0;
    /**
     * Prepended to the content by setup when mode is 1.
     */
    private final byte[] modeOneHeader = {0, 9, 81, 1, 12, -65, -32};
    /**
     * Prepended to the content by setup when mode is 2.
     */
    private final byte[] modeTwoHeader = {5, 27, 8, 113, -32};
    private int left = 0;
    private int top = 0;
    /**
     * With the default width, draw centres the box 10 px in from each side: left = (screenWidth -
     * width) / 2 = 10.
     */
    private int width = AppState.screenWidth - 20;
    private int height = 0;
    /**
     * Extra pixels that draw adds below the text when it computes height.
     */
    private int extraHeight = 0;
    private int delay = -1;
    private Bitmap modeImage = null;
    private Timer timer = new Timer();
    /**
     * Taken at construction, so AppState.activity must already exist. Its text state is
     * overwritten on every draw.
     */
    private TextRenderer renderer = AppState.activity.textRenderer;
    private Bitmap cornerBitmap;
    private Bitmap sideBitmap;
    private Bitmap edgeBitmap;
    private int edgeHalfHeight;
    private int sideHalfWidth;

    /**
     * If any bitmap fails to load, the exception is printed and the remaining bitmaps and half
     * sizes keep their defaults of null and 0.
     */
    public FrameRenderer() {
        try {
            cornerBitmap = ArrayUtil.loadBitmap("mth.th/mth.al/mth.cr");
            sideBitmap = ArrayUtil.loadBitmap("mth.th/mth.al/mth.lr");
            edgeBitmap = ArrayUtil.loadBitmap("mth.th/mth.al/mth.ud");
            edgeHalfHeight = edgeBitmap.getHeight() / 2;
            sideHalfWidth = sideBitmap.getWidth() / 2;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the default width of screen width minus 20.
     */
    public final void resetWidth() {
        width = AppState.screenWidth - 20;
    }

    /**
     * Zero or negative widths are ignored, so width stays positive.
     */
    public final void setWidth(int w) {
        if (w > 0) {
            width = w;
        }
    }

    public final int getWidth() {
        return width;
    }

    public final void draw(Canvas canvas) {
        // In mode 0 the header takes a fixed 25 px; otherwise it takes the header image's height.
        int headerHeight = mode != 0 ? modeImage.getHeight() : 25;
        int halfCornerW = cornerBitmap.getWidth() / 2;
        int halfCornerH = cornerBitmap.getHeight() / 2;
        renderer.setCanvas(canvas);
        // The text width is the box width minus one full side width (two halves). For example, a
        // width of 300 and a side bitmap 20 px wide give 280.
        renderer.setMode((width - sideHalfWidth) - sideHalfWidth);
        // The page size is how many lines fit on the screen, so layout can fill up to a whole
        // screen.
        renderer.setPage(AppState.screenHeight / renderer.lineHeight);
        // The renderer gets a copy, so content itself is never passed to it.
        byte[] data = new byte[content.length];
        System.arraycopy(content, 0, data, 0, data.length);
        renderer.setText(data);
        renderer.computeLayout();
        // Box height is the header plus the laid-out lines plus extraHeight. For example, 25 + 3 ×
        // 20 + 0 = 85.
        height = headerHeight + ((renderer.segmentCount * renderer.lineHeight) + extraHeight);
        left = (AppState.screenWidth - width) / 2;
        // Centred vertically. top turns negative when the text is taller than the screen.
        top = (AppState.screenHeight - height) / 2;
        AppState.activity.painter.setColor(EditScreen.backgroundColor);
        AppState.activity.painter.fillRect(canvas, left, top, width, height);
        AppState.activity.painter.setColor(frameColor);
        AppState.activity.painter.drawRect(canvas, left, top, width, height);
        // The fill and outline are committed before the bitmap tiles are drawn over them.
        AppState.activity.painter.commit(canvas);
        // Top edge, tiled between the two corners at half the edge bitmap's height.
        ArrayUtil.drawTiled(canvas, edgeBitmap, width - (halfCornerW << 1), edgeHalfHeight, left + halfCornerW, top);
        ArrayUtil.drawTiled(canvas, sideBitmap, sideHalfWidth, height - (halfCornerH << 1), left, top + halfCornerH);
        // Right side: a strip in the current colour is filled first, then the side bitmap is tiled
        // at full width, shifted left by half a side width.
        AppState.activity.painter.fillRect(canvas, (left + width) - halfCornerW, top + halfCornerH, sideHalfWidth, height - (halfCornerH << 1));
        ArrayUtil.drawTiled(canvas, sideBitmap, sideHalfWidth << 1, height - (halfCornerH << 1), (left + width) - halfCornerW - sideHalfWidth, top + halfCornerH);
        AppState.activity.painter.commit(canvas);
        // Bottom edge follows the same pattern: a fill, then a full-height tile ending half a
        // corner above the bottom.
        AppState.activity.painter.fillRect(canvas, left + halfCornerW, (top + height) - halfCornerH, width - (halfCornerW << 1), edgeHalfHeight);
        ArrayUtil.drawTiled(canvas, edgeBitmap, width - (halfCornerW << 1), edgeHalfHeight << 1, left + halfCornerW, ((top + height) - halfCornerH) - edgeHalfHeight);
        AppState.activity.painter.commit(canvas);
        // Each of the four calls draws a halfCornerW by halfCornerH region of cornerBitmap at one
        // corner of the box, after all edges, so corners cover the ends of the edge tiles.
        ArrayUtil.drawImageRegion(canvas, cornerBitmap, left, top, left, top, halfCornerW, halfCornerH);
        ArrayUtil.drawImageRegion(canvas, cornerBitmap, left, (top + height) - (halfCornerH << 1), left, ((top + height) - halfCornerH), halfCornerW, halfCornerH);
        ArrayUtil.drawImageRegion(canvas, cornerBitmap, (left + width) - (halfCornerW << 1), top, (left + width) - halfCornerW, top, halfCornerW, halfCornerH);
        ArrayUtil.drawImageRegion(canvas, cornerBitmap, (left + width) - (halfCornerW << 1), (top + height) - (halfCornerH << 1), (left + width) - halfCornerW, ((top + height) - halfCornerH), halfCornerW, halfCornerH);
        if (mode != 0) {
            // The header image is inset 5 px past the frame's top and left thickness.
            AppState.activity.painter.drawBitmap(canvas, modeImage, (left + 5) + sideHalfWidth, (top + 5) + edgeHalfHeight);
        }
        renderer.setCanvas(canvas);
        // Text starts half a side width in from the left and 5 px below the top.
        TextRenderer.setCursor(sideHalfWidth + left, top + 5);
        renderer.draw();
        // Style 0, and any value other than 1 to 5, draws no soft keys. Styles 4 and 5 make the
        // same call.
        if (style != 0) {
            switch (style) {
                case 1:
                    AppState.activity.screenFrame.drawSoftKeys(canvas, (byte) 1, (byte) 0, (byte) 0);
                    return;
                case 2:
                    AppState.activity.screenFrame.drawSoftKeys(canvas, (byte) 0, (byte) 0, (byte) 2);
                    return;
                case 3:
                    AppState.activity.screenFrame.drawSoftKeys(canvas, (byte) 1, (byte) 0, (byte) 2);
                    return;
                case 4:
                case 5:
                    AppState.activity.screenFrame.drawSoftKeys(canvas, (byte) 0, (byte) 0, (byte) 0);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * content is stored by reference when mode is 0. For mode 1 or 2 it is copied behind the
     * header, and the header image is loaded from the matching path. For example, mode 2 with 10
     * content bytes gives 5 + 10 = 15 bytes. The whole view is then invalidated so draw runs with
     * the new state.
     */
    public final void setup(BaseView view, byte[] content, byte mode, byte style) {
        String imagePath = "mth.th/mth.al/";
        this.view = view;
        this.mode = mode;
        this.style = style;
        delay = 0;
        if (delay > 0 && refreshTask == null) {
            refreshTask = new FrameRefreshTask(this);
            timer.schedule(refreshTask, delay);
        }
        if (this.mode != 0) {
            byte[] header = null;
            switch (this.mode) {
                case 1:
                    imagePath = imagePath + "mth.ai";
                    header = modeOneHeader;
                    break;
                case 2:
                    imagePath = imagePath + "mth.ii";
                    header = modeTwoHeader;
                    break;
            }
            modeImage = ArrayUtil.loadBitmap(imagePath);
            int contentLength = content.length;
            int headerLength = header.length;
            this.content = new byte[(contentLength + headerLength)];
            System.arraycopy(header, 0, this.content, 0, headerLength);
            System.arraycopy(content, 0, this.content, headerLength, contentLength);
        } else {
            this.content = content;
        }
        // Uses the view just stored, so view must be non-null.
        BaseView.postInvalidateRect(0, 0, this.view.getWidth(), this.view.getHeight());
    }

    /**
     * Cancels any pending refresh task and repaints the whole view. It relies on view being set by
     * an earlier setup.
     */
    public final void stop() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        BaseView.postInvalidateRect(0, 0, this.view.getWidth(), this.view.getHeight());
    }

    /**
     * Ends the refresh timer and its thread; the activity calls it when it is destroyed.
     */
    public final void release() {
        timer.cancel();
    }

    /**
     * Takes effect at the next draw, which recomputes height.
     */
    public final void setExtraHeight(int height) {
        extraHeight = height;
    }
}
