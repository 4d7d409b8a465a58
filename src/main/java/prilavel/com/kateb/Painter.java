package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * The drawing helper every screen shares: one Paint, used on whatever Canvas each call is given.
 * Colours are 24-bit RGB values and are drawn opaque. The paint's style is its only other state:
 * plain fill, or outline after useStroke() (which only drawRoundRect follows).
 */
public final class Painter {
    private int clips;
    // No anti-aliasing: the callers place every line and edge on whole pixels.
    private final Paint paint = new Paint(0);

    public void setColor(int rgb) {
        paint.setColor(0xFF000000 | rgb);
    }

    /** Back to the plain fill state; the colour is kept. */
    public void reset() {
        int color = paint.getColor();
        paint.reset();
        paint.setFlags(0);
        paint.setColor(color);
    }

    /** The next drawRoundRect draws an outline. */
    public void useStroke() {
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setFillStyle() {
        paint.setStyle(Paint.Style.FILL);
    }

    public void fillRect(Canvas c, int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(x, y, x + w, y + h, paint);
    }

    /** The outline of the w x h rectangle at (x, y). */
    public void drawRect(Canvas c, int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.STROKE);
        c.drawRect(x, y, x + w, y + h, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /** The colour picker's cursor: a hollow square, so the colour under it stays visible. */
    public void drawSquare(Canvas c, int x, int y, int w, int h) {
        drawRect(c, x, y, w, h);
    }

    /** The field's background. */
    public void fillBackground(Canvas c, int x, int y, int w, int h) {
        fillRect(c, x, y, w, h);
    }

    public void drawLine(Canvas c, int x1, int y1, int x2, int y2) {
        c.drawLine(x1, y1, x2, y2, paint);
    }

    /** Drawn in the current style: filled, or an outline after useStroke(). */
    public void drawRoundRect(Canvas c, int x, int y, int w, int h, int rx, int ry) {
        c.drawRoundRect(x, y, x + w, y + h, rx, ry, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    public void fillRoundRect(Canvas c, int x, int y, int w, int h, int rx, int ry) {
        paint.setStyle(Paint.Style.FILL);
        c.drawRoundRect(x, y, x + w, y + h, rx, ry, paint);
    }

    public void fillEllipse(Canvas c, int x, int y, int w, int h) {
        paint.setStyle(Paint.Style.FILL);
        c.drawOval(x, y, x + w, y + h, paint);
    }

    public void fillTriangle(Canvas c, int x1, int y1, int x2, int y2, int x3, int y3) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        c.drawPath(path, paint);
    }

    /**
     * One of the eight triangles of the splash's mode-10 wipe: every call gives the centre of the
     * view as its second corner, so the eight together cover the view and shrink as their third
     * corners slide along the edges.
     */
    public void drawRegion(Canvas c, int x1, int y1, int x2, int y2, int x3, int y3) {
        fillTriangle(c, x1, y1, x2, y2, x3, y3);
    }

    public void drawBitmap(Canvas c, Bitmap b, int x, int y) {
        c.drawBitmap(b, x, y, null);
    }

    /** The w x h part of b at (srcX, srcY), drawn at (dstX, dstY). */
    public void drawBitmap(Canvas c, Bitmap b, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        c.save();
        c.clipRect(dstX, dstY, dstX + w, dstY + h);
        c.drawBitmap(b, dstX - srcX, dstY - srcY, null);
        c.restore();
    }

    /** Limits drawing to the rectangle until the matching restore(c). */
    public void clip(Canvas c, int x, int y, int w, int h) {
        c.save();
        c.clipRect(x, y, x + w, y + h);
        clips++;
    }

    /** Ends the open clip; the main menu also calls it where its clip was not needed. */
    public void restore(Canvas c) {
        if (clips > 0) {
            clips--;
            c.restore();
        }
    }

    /**
     * Ends a panel's drawing. A Canvas draws at once, so there is nothing to flush: the paint goes
     * back to its plain fill state for what is drawn next.
     */
    public void commit(Canvas c) {
        reset();
    }
}
