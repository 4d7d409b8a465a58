/*
 * Draws a bar of fixed 10-pixel height: the background across the full width, then the fill across
 * progress percent of it, so width 200 at 35 fills 70. setProgress stores a new percentage and
 * asks for a redraw only when it changes to a multiple of 5.
 */
package prilavel.com.kateb;

import android.graphics.Canvas;

public final class ProgressBar
{
    public static int COLOR_FILL = 5786413;
    public static int COLOR_BACKGROUND = 15924947;
    private int width;
    private int height;
    private int left;
    private int top;
    private byte progress = 0;

    public final int getWidth()
    {
        return width;
    }

    public final void setWidth(int pTotalWidth)
    {
        width = pTotalWidth;
        height = 10;
    }

    public final void setPosition(int pX, int pY)
    {
        left = pX;
        top = pY;
    }

    public final void draw(Canvas pCanvas)
    {
        AppState.activity.painter.setColor(COLOR_BACKGROUND);
        AppState.activity.painter.setFillStyle();
        AppState.activity.painter.fillRect(pCanvas, left, top, width, height);
        AppState.activity.painter.setColor(COLOR_FILL);
        AppState.activity.painter.fillRect(pCanvas, left, top, progress * width / 100, height);
    }

    public final boolean setProgress(byte pPercentage)
    {
        boolean shouldRedraw = false;
        if (progress != pPercentage)
        {
            progress = pPercentage;
            // Going from 3 to 4 returns false; going from 4 to 5 returns true.
            if (progress % 5 == 0)
                shouldRedraw = true;
        }
        return shouldRedraw;
    }
}
