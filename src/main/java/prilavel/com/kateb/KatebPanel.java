/*
 * Draws a rounded panel with a horizontal track, a marker whose position shows level, a title
 * above the panel, and a text naming the level. level is static state shared by drawPanel and
 * adjustLevel. adjustLevel changes it in steps of 10 between 0 and 100, starting from 0. drawPanel
 * only reads level, so a caller changes it with adjustLevel and then redraws.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class KatebPanel {
    /**
     * Moved only in steps of 10 by adjustLevel, so from its default of 0 it stays a multiple of 10
     * between 0 and 100.
     */
    public static byte level;
    public static boolean enabled = true;

    public static void drawPanel(Canvas canvas) {
        byte[] title = new byte[]{21, 33, 62, 0, 23, -33, 12, 26, 68, 25, 1, 32, 31, -33, 72, 95, 55, 113};
        // The panel is the screen width minus four margins. For example, a 480 px screen with a
        // margin of 10 gives 440.
        int panelWidth = AppState.screenWidth - (AppState.margin << 2);
        AppState.activity.painter.setColor(PagedListView.colorHighlight);
        // A 90 px high rounded outline centred on screen, then a fill inset by 2 px on each side.
        AppState.activity.painter.drawRoundRect(canvas, (AppState.screenWidth - panelWidth) / 2, (AppState.screenHeight - 90) / 2, panelWidth, 90, 15, 15);
        AppState.activity.painter.setColor(PagedListView.colorNormal);
        AppState.activity.painter.fillRoundRect(canvas, (AppState.screenWidth - panelWidth) / 2 + 2, (AppState.screenHeight - 90) / 2 + 2, panelWidth - 4, 86, 15, 15);
        Bitmap marker = AppState.activity.progress.getBitmap();
        int barWidth = marker.getWidth();
        // Half the marker bitmap's height, used for the bar under the marker and to centre the
        // marker on the track.
        int barHeight = marker.getHeight() >> 1;
        // Track width is the usable span, rounded down to a multiple of 10, plus one marker width.
        // For a 480 px screen and a 20 px marker: 480 - 40 - 40 = 400, so 400 + 20 = 420.
        int stepSize = ((((AppState.screenWidth - 40) - (marker.getWidth() << 1)) / 10) * 10) + marker.getWidth();
        AppState.activity.painter.setColor(PagedListView.colorNormal);
        AppState.activity.painter.drawRect(canvas, (AppState.screenWidth - stepSize) / 2, (AppState.screenHeight - 90) / 2 + 45, stepSize, 2);
        // the marker moves one step for every 10 units of level
        int drawOffset = (level / 10) * (((((AppState.screenWidth - 40) - (marker.getWidth() << 1)) / 10) * 10) / 10);
        // Continuing the example, each step is 400 / 10 = 40 px. Level 30 puts the marker 120 px
        // in, and level 100 puts it 400 px in, flush with the track's right end.
        AppState.activity.painter.fillRect(canvas, (AppState.screenWidth - stepSize) / 2 + drawOffset, (((AppState.screenHeight - 90) / 2 + 45) - barHeight) + (barHeight >> 1) + 1, barWidth, barHeight);
        AppState.activity.painter.drawBitmap(canvas, marker, drawOffset + (AppState.screenWidth - stepSize) / 2, (((AppState.screenHeight - 90) / 2 + 45) - (barHeight << 1)) + (barHeight >> 1) + 1);
        AppState.activity.painter.commit(canvas);
        byte[] levelText = null;
        // Level 0 shows a fixed text. Every other level is built from the prefix, the level's
        // digits and the suffix.
        switch (level) {
            case 0:
                levelText = new byte[]{-57, -33, 91, 33, 13, 18, 88, 1, 108, -33, -58};
                break;
            default:
                byte[] percentPrefix = {-57, -33};
                byte[] percentSuffix = {-33, 10, 12, 72, 11, -33, -58, -33};
                byte[] percentDigits = ArrayUtil.numberToBytes(level, true);
                levelText = new byte[percentPrefix.length + percentDigits.length + percentSuffix.length];
                System.arraycopy(percentPrefix, 0, levelText, 0, percentPrefix.length);
                System.arraycopy(percentDigits, 0, levelText, percentPrefix.length, percentDigits.length);
                System.arraycopy(percentSuffix, 0, levelText, percentPrefix.length + percentDigits.length, percentSuffix.length);
                break;
        }
        // Each text is laid out at exactly its measured width, so it stays on one line, and is
        // centred by x.
        int titleWidth = ArrayUtil.measureText(title, 0, title.length);
        int titleX = (AppState.screenWidth - titleWidth) / 2;
        AppState.activity.textRenderer.setCanvas(canvas);
        AppState.activity.textRenderer.setPage(1);
        AppState.activity.textRenderer.setMode(titleWidth);
        AppState.activity.textRenderer.setText(title);
        AppState.activity.textRenderer.computeLayout();
        // The title sits one line height above the panel's top edge.
        TextRenderer.setCursor(titleX, (AppState.screenHeight - 90) / 2 - AppState.activity.textRenderer.lineHeight);
        AppState.activity.textRenderer.draw();
        int levelTextWidth = ArrayUtil.measureText(levelText, 0, levelText.length);
        int levelTextX = (AppState.screenWidth - levelTextWidth) / 2;
        AppState.activity.textRenderer.setMode(levelTextWidth);
        AppState.activity.textRenderer.setText(levelText);
        AppState.activity.textRenderer.computeLayout();
        // The level text sits one line above the track, which runs through the panel's middle.
        TextRenderer.setCursor(levelTextX, ((AppState.screenHeight - 90) / 2 + 45) - AppState.activity.textRenderer.lineHeight);
        AppState.activity.textRenderer.draw();
    }

    /**
     * Key 22 raises level by 10 and key 21 lowers it by 10. Returns true only if level changed; at
     * 100, key 22 returns false. Any other key returns false.
     */
    public static boolean adjustLevel(int key) {
        boolean handled = false;
        if (key == 22) {
            if (level < 100) {
                level += 10;
                handled = true;
            }
        } else if (key == 21 && level > 0) {
            level -= 10;
            handled = true;
        }
        return handled;
    }
}
