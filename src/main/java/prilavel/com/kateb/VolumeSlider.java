/*
 * Holds the static volume level, 0 to 100 in steps of 10 and 90 at start, and draws it as ten
 * bars. handleKey changes the level and passes it to the activity's music player, returning
 * whether it changed so the caller redraws.
 */
package prilavel.com.kateb;

import android.graphics.Canvas;

public final class VolumeSlider {
	public static byte level;

	static {
		level = 90;
	}

	public static void drawBoard(Canvas canvas) {
		// For example, screenWidth 640 gives cellSize 620 / 31 = 20, width 620 and panelX (640 -
		// 620) / 2 = 10.
		int cellSize = (AppState.screenWidth - 20) / 31;
		int panelWidth = cellSize * 31;
		int panelX = (AppState.screenWidth - panelWidth) / 2;
		AppState.activity.painter.setColor(PagedListView.colorHighlight);
		AppState.activity.painter.fillRoundRect(canvas, panelX, ScreenFrame.topHeight + (cellSize * 2) + 8 + 4 - 10, panelWidth, ScreenFrame.topHeight + (cellSize * 2) + 8 + 4 + 45, 15, 15);
		AppState.activity.painter.setColor(PagedListView.colorNormal);
		AppState.activity.painter.useStroke();
		AppState.activity.painter.drawRoundRect(canvas, panelX + 2, 2 + (ScreenFrame.topHeight + (cellSize * 2) + 8 + 4 - 10), panelWidth - 4, ScreenFrame.topHeight + (cellSize * 2) + 8 + 4 + 45 - 4, 15, 15);
		AppState.activity.painter.setColor(PagedListView.colorShadow);
		// ten rising bars, then the ones up to the current level are filled
		for (int j = 0; j < 10; j++) {
			// Bar j starts at panelX + cellSize + 3j cells, two cells wide with one-cell gaps, so
			// ten bars fill the 31 cells; each is 5 px taller than the last.
			AppState.activity.painter.fillRoundRect(canvas, cellSize + panelX + j * 3 * cellSize, ScreenFrame.topHeight + (cellSize * 2) + 8 + 4 + 50 - j * 5, cellSize * 2, (cellSize * 2) + j * 5, 6, 6);
		}
		AppState.activity.painter.setColor(PagedListView.colorNormal);
		// Level 90 fills 9 bars; only whole tens count.
		for (int i = 0; i < level / 10; i++) {
			AppState.activity.painter.fillRoundRect(canvas, cellSize + panelX + i * 3 * cellSize, ScreenFrame.topHeight + (cellSize * 2) + 8 + 4 + 50 - i * 5, cellSize * 2, (cellSize * 2) + i * 5, 6, 6);
		}
	}

	public static boolean handleKey(int key) {
		boolean changed = false;
		// Code 22 raises and 21 lowers by 10, each only inside 0 to 100, so the byte never
		// overflows.
		if (key == 22) {
			if (level < 100) {
				level = (byte) (10 + level);
				AppState.activity.musicPlayer.setVolume(level);
				changed = true;
			}
		} else if ((key == 21) && (level > 0)) {
			level = (byte) (level - 10);
			AppState.activity.musicPlayer.setVolume(level);
			changed = true;
		}
		return changed;
	}
}
