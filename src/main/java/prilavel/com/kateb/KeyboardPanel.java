/*
 * Draws an on-screen keyboard into an off-screen bitmap and maps touch points back to key codes.
 * setup records the screen width and mode, builds the bitmap and places the panel above the bottom
 * frame. draw then copies the bitmap to the canvas at the current offsets, and getKeyAt turns a
 * point into a row and column of the active layout table. Layout 1 is a 4×3 numeric pad; other
 * layouts are a 5×12 character grid whose tables come in primary, secondary and shifted forms.
 * Shift, or the layout toggle in mode 3, flips state, rebuilds the bitmap and repaints the whole
 * view.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class KeyboardPanel
{
	/**
	 * Static palette shared by every panel: shadow for grid lines and some icons, face for the
	 * background, key for key fills, and selected for the shift key while shifted.
	 */
	public static int colorShadow = 0x8daa53;
	public static int colorFace = 0xd9da79;
	public static int colorKey = 0xb1d552;
	public static int colorSelected = 0xe3ec51;
	/**
	 * Mode passed to setup; only mode 3 enables the layout toggle key.
	 */
	private byte mode;
	/**
	 * buildBitmap sets these to 4×3 for layout 1 or 5×12 otherwise; drawGrid, drawKeys and
	 * getKeyAt all rely on them matching the table in use.
	 */
	private int rowCount = 5, columnCount = 12;
	/**
	 * unitSize caps key height. totalWidth starts as the screen width, and buildBitmap trims it to
	 * a whole number of keys plus one pixel.
	 */
	private int keyWidth, keyHeight, unitSize = 29, totalWidth;
	/**
	 * 2 selects the primary character table, 1 the numeric pad, any other value the secondary
	 * table.
	 */
	private byte layoutMode = 2;
	private Bitmap bitmap;
	/**
	 * Top-left of the panel on screen; getKeyAt subtracts these before dividing by key size.
	 */
	private int offsetX = 0, offsetY = 0;
	private int width = 0, height = 0;
	private BaseView view;
	private boolean shifted = false;

	//------------------------------------------------------------------------------
	public KeyboardPanel()
	{
		// unitSize comes from the text renderer's line height, so AppState.activity and its
		// renderer must exist before a panel is built.
		unitSize = AppState.activity.textRenderer.lineHeight;
	}

	//------------------------------------------------------------------------------
	private void drawGrid(Canvas canvas)
	{
		AppState.activity.painter.setColor(colorShadow);
		int y = 0;
		for (int i = 0; i <= rowCount; i++)
		{
			if (layoutMode != 1)
			{
				// In character layouts the line under row 2 stops at column 11, so the enter key,
				// which fills column 11 of rows 2 and 3, reads as one cell. The bottom line is
				// drawn one pixel up so it lands inside the bitmap.
				if (i == 3)
					AppState.activity.painter.drawLine(canvas, 0, y, keyWidth * 11, y);
				else if (i == rowCount)
					AppState.activity.painter.drawLine(canvas, 0, y - 1, totalWidth, y - 1); // last line
				else
					AppState.activity.painter.drawLine(canvas, 0, y, totalWidth, y);
			}
			else
				AppState.activity.painter.drawLine(canvas, 0, y, totalWidth, y);
			y = y + keyHeight;
		}
		int x = 0;
		for (int i = 0; i <= columnCount; i++)
		{
			if (layoutMode == 1)
			{
				// On the numeric pad the line at column 2 stops above the last row, joining that
				// row's two 314 cells into one backspace key. The right edge is drawn one pixel
				// left to stay inside the bitmap.
				if (i == 2)
					AppState.activity.painter.drawLine(canvas, x, 0, x, 0 + keyHeight * rowCount - keyHeight);
				else if (i == columnCount)
					AppState.activity.painter.drawLine(canvas, x - 1, 0, x - 1, 0 + keyHeight * rowCount); // last line
				else
					AppState.activity.painter.drawLine(canvas, x, 0, x, 0 + keyHeight * rowCount);
			}
			else
			{
				// These vertical lines stop above row 4, so paired cells in the bottom row read as
				// single wide keys: shift at columns 0–1, the layout toggle at 2–3, space at 4–6
				// and the 314 key at 7–8.
				if (i == 1 || i == 3 || i == 5 || i == 6 || i == 8)
					AppState.activity.painter.drawLine(canvas, x, 0, x, 0 + keyHeight * rowCount - keyHeight);
				else
					AppState.activity.painter.drawLine(canvas, x, 0, x, 0 + keyHeight * rowCount);
			}
			x = x + keyWidth;
		}
	}

	//------------------------------------------------------------------------------
	private void buildBitmap()
	{
		int y, x;
		if (layoutMode == 1) // numerical layout
		{
			rowCount = 4;
			columnCount = 3;
			// The numeric pad uses square keys one text line high.
			keyWidth = unitSize;
			keyHeight = unitSize;
			bitmap = Bitmap.createBitmap(keyWidth * columnCount, keyHeight * rowCount, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			AppState.activity.painter.setColor(colorFace);
			AppState.activity.painter.fillRect(canvas, 0, 0, totalWidth, rowCount * keyHeight);
			drawGrid(canvas);
			drawSpaceBar(canvas);
			drawKeys(canvas);
			// draw back-space
			final int xOrigin = keyWidth * 1;
			final int yOrigin = 0 + keyHeight * 3;
			// w and h cut the key into fifths of its height and sevenths of its width. The eraser
			// body is 4h wide and 3w tall, and the triangle to its left forms the pointed end
			// across columns 1–2 of the last row.
			int w = keyHeight / 5;
			int h = keyWidth * 2 / 7;
			// draw eraser icon
			AppState.activity.painter.setColor(colorShadow);
			AppState.activity.painter.fillRect(canvas, (xOrigin + 2 * h), yOrigin + w, 4 * h, 3 * w);
			AppState.activity.painter.fillTriangle(canvas, xOrigin + h, yOrigin + w * 2 + w / 2, xOrigin + 2 * h, yOrigin + w, xOrigin + h * 2, yOrigin + 4 * w - 1);
			AppState.activity.painter.setColor(0xFFFFFF);
			AppState.activity.painter.drawLine(canvas, xOrigin + h * 3, yOrigin + 2 * w, xOrigin + h * 5, yOrigin + 3 * w);
			AppState.activity.painter.drawLine(canvas, xOrigin + h * 3, yOrigin + 3 * w, xOrigin + h * 5, yOrigin + 2 * w);
			// width and height feed getKeyAt's bounds test and setup's vertical placement.
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
		else // character layouts
		{
			// AppState.reverseText is forced on while the character bitmap is built and restored at
			// the end of this branch.
			final boolean saveRendering = AppState.reverseText;
			AppState.reverseText = true;
			rowCount = 5;
			columnCount = 12;
			// Twelve equal columns across the available width, with keys no taller than one text
			// line; e.g. a 725-pixel width gives keyWidth 60.
			keyWidth = totalWidth / columnCount;
			keyHeight = (keyWidth > unitSize) ? unitSize : keyWidth;
			// Continuing the example, totalWidth becomes 721, the extra pixel holding the
			// right-hand grid line. Later rebuilds start from 721 and get the same keyWidth of 60.
			totalWidth = columnCount * keyWidth + 1;
			bitmap = Bitmap.createBitmap(totalWidth, keyHeight * rowCount, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			AppState.activity.painter.setColor(colorFace);
			AppState.activity.painter.fillRect(canvas, 0, 0, totalWidth, rowCount * keyHeight);
			drawSpaceBar(canvas);
			// draw enter key
			x = keyWidth * 11;
			y = 0 + keyHeight * 2;
			int w = keyWidth / 6;
			int h = keyHeight * 2 / 8;
			AppState.activity.painter.setColor(colorKey);
			// The enter background covers column 11 of rows 2 and 3, matching the -32 cells in
			// those rows of every character table.
			AppState.activity.painter.fillRect(canvas, keyWidth * (columnCount - 1), keyHeight * 2, keyWidth, keyHeight * 2);
			AppState.activity.painter.setColor(0x000000);
			AppState.activity.painter.fillRect(canvas, x + w * 4, y + h, w * 1, h * 4);
			AppState.activity.painter.fillRect(canvas, x + w * 3, y + h * 5, w * 2, h);
			AppState.activity.painter.fillTriangle(canvas, x + w, y + h * 5 + h / 2, x + w * 3, y + h * 4 + h / 2, x + w * 3, y + h * 7 - h / 2);
			drawKeys(canvas);
			// The shift fill depends on shifted, which is why each shift toggle rebuilds the
			// bitmap.
			int color = shifted ? colorSelected : colorKey;
			AppState.activity.painter.setColor(color);
			AppState.activity.painter.fillRect(canvas, 0, keyHeight * 4, keyWidth * 2, keyHeight);
			final byte[] shiftLabel =
					{(byte) 0xA4, (byte) 0x96, (byte) 0x99, (byte) 0x98, (byte) 0x89};
			// Renderer canvas, page, width and text are set again before each label, since
			// drawKeys and the other label leave their own values behind.
			AppState.activity.textRenderer.setCanvas(canvas);
			AppState.activity.textRenderer.setPage(1);
			AppState.activity.textRenderer.setMode(keyWidth * 2);
			AppState.activity.textRenderer.setText(shiftLabel);
			AppState.activity.textRenderer.computeLayout();
			// Centers the label in the two-key cell: labelX is half the width left after the
			// measured text, and the vertical offset is half the absolute difference between line
			// height and key height.
			int labelX = (keyWidth * 2 - ArrayUtil.measureText(shiftLabel, 0, shiftLabel.length)) / 2;
			final int labelY = AppState.activity.textRenderer.lineHeight > keyHeight ? (AppState.activity.textRenderer.lineHeight - keyHeight) / 2 : (keyHeight - AppState.activity.textRenderer.lineHeight) / 2;
			TextRenderer.setCursor(-labelX, keyHeight * 4 - labelY);
			AppState.activity.textRenderer.draw();
			//Toggle primary/secondary
			AppState.activity.painter.setColor(colorKey);
			AppState.activity.painter.fillRect(canvas, keyWidth * 2 + 1, keyHeight * 4, keyWidth * 2 - 1, keyHeight);
			final byte[] primaryLabel =
					{(byte) 0x77, (byte) 0x7C};
			final byte[] secondaryLabel =
					{(byte) 0x84, (byte) 0x7B};
			// Layout 2 shows the secondary layout's label and the other layouts the primary's.
			final byte[] toggleLabel = (layoutMode == 2 ? secondaryLabel : primaryLabel);
			AppState.activity.textRenderer.setCanvas(canvas);
			AppState.activity.textRenderer.setPage(1);
			AppState.activity.textRenderer.setMode(keyWidth * 2);
			AppState.activity.textRenderer.setText(toggleLabel);
			AppState.activity.textRenderer.computeLayout();
			labelX = (keyWidth * 2 - ArrayUtil.measureText(toggleLabel, 0, toggleLabel.length)) / 2;
			final int toggleLabelY = AppState.activity.textRenderer.lineHeight > keyHeight ? (AppState.activity.textRenderer.lineHeight - keyHeight) / 2 : (keyHeight - AppState.activity.textRenderer.lineHeight) / 2;
			// Same centering as the shift label, shifted two keys right into columns 2–3.
			TextRenderer.setCursor(-labelX + keyWidth * 2, keyHeight * 4 - toggleLabelY);
			AppState.activity.textRenderer.draw();
			//draw up/down arrows
			int xOr = keyWidth * 10;
			int yOr = 0 + keyHeight * 3;
			w = keyHeight / 6;
			h = keyWidth / 5;
			AppState.activity.painter.setColor(colorKey);
			// Key fills from column 9 rightward in row 4 and at column 10 of row 3; the up arrow
			// sits on the 310 cell and the down arrow on the 312 cell.
			AppState.activity.painter.fillRect(canvas, keyWidth * (columnCount - 3), keyHeight * 4, keyWidth * 4, keyHeight);
			AppState.activity.painter.fillRect(canvas, keyWidth * (columnCount - 2), keyHeight * 3, keyWidth, keyHeight);
			AppState.activity.painter.setColor(0x000000);
			AppState.activity.painter.fillRect(canvas, xOr + h * 2, yOr + w * 3, h, w * 2);
			AppState.activity.painter.fillTriangle(canvas, xOr + h * 2 + h / 2, yOr + w, xOr + h * 1, yOr + w * 3, xOr + h * 4, yOr + w * 3);
			xOr = keyWidth * 10;
			yOr = 0 + keyHeight * 4;
			AppState.activity.painter.fillRect(canvas, xOr + h * 2, yOr + w, h, w * 2);
			AppState.activity.painter.fillTriangle(canvas, xOr + h * 2 + h / 2, yOr + w * 5, xOr + h * 1, yOr + w * 3, xOr + h * 4, yOr + w * 3);
			//draw left/right arrows
			xOr = keyWidth * 9;
			yOr = 0 + keyHeight * 4;
			w = keyHeight / 5;
			h = keyWidth / 6;
			AppState.activity.painter.fillRect(canvas, xOr + h * 3, yOr + w * 2, h * 2, w);
			AppState.activity.painter.fillTriangle(canvas, xOr + h, yOr + w * 2 + w / 2, xOr + h * 3, yOr + w * 1, xOr + h * 3, yOr + w * 4);
			xOr = keyWidth * 11;
			yOr = 0 + keyHeight * 4;
			AppState.activity.painter.fillRect(canvas, xOr + h * 1, yOr + w * 2, h * 2, w);
			AppState.activity.painter.fillTriangle(canvas, xOr + h * 5, yOr + w * 2 + w / 2, xOr + h * 3, yOr + w * 1, xOr + h * 3, yOr + w * 4);
			// draw backspace
			xOr = keyWidth * 7;
			yOr = 0 + keyHeight * 4;
			w = keyHeight / 5;
			h = keyWidth * 2 / 7;
			AppState.activity.painter.setColor(colorKey);
			// Backspace background spans columns 7–8 of row 4, the two 314 cells.
			AppState.activity.painter.fillRect(canvas, keyWidth * (columnCount - 5), keyHeight * 4, keyWidth * 2, keyHeight);
			// draw eraser icon
			AppState.activity.painter.setColor(0x000000);
			AppState.activity.painter.fillRect(canvas, (xOr + 2 * h), yOr + w, 4 * h, 3 * w);
			AppState.activity.painter.fillTriangle(canvas, xOr + h, yOr + w * 2 + w / 2, xOr + 2 * h, yOr + w, xOr + h * 2, yOr + 4 * w - 1);
			AppState.activity.painter.setColor(0xFFFFFF);
			AppState.activity.painter.drawLine(canvas, xOr + h * 3, yOr + 2 * w, xOr + h * 5, yOr + 3 * w);
			AppState.activity.painter.drawLine(canvas, xOr + h * 3, yOr + 3 * w, xOr + h * 5, yOr + 2 * w);
			// The grid is drawn after the key fills so its lines sit on top of them.
			drawGrid(canvas);
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			AppState.reverseText = saveRendering;
		}
	}

	//------------------------------------------------------------------------------
	private void drawSpaceBar(Canvas canvas)
	{
		// space bar icon
		final int y = 0 + keyHeight * 4 + (keyHeight - 10) / 2;
		// Centers a two-key-wide, 10-pixel bar in the three-key space cell: with keyWidth 60 the
		// bar starts at 270 and ends at 390, inside 240–420. The second fill is 3 pixels higher
		// and 6 narrower, leaving a shadow edge.
		final int x = keyWidth * 4 + (keyWidth * 3 - keyWidth * 2) / 2;
		AppState.activity.painter.setColor(colorShadow);
		AppState.activity.painter.fillRect(canvas, x, y, keyWidth * 2, 10);
		AppState.activity.painter.setColor(colorFace);
		AppState.activity.painter.fillRect(canvas, x + 3, y - 3, keyWidth * 2 - 6, 10);
	}

	//------------------------------------------------------------------------------
	private void drawKeys(Canvas canvas)
	{
		AppState.activity.textRenderer.setCanvas(canvas);
		AppState.activity.textRenderer.setPage(1);
		AppState.activity.textRenderer.setMode(keyWidth);
		// Same table choice as getKeyAt: primary for layout 2, secondary otherwise, then numeric
		// for layout 1. The shifted choice is applied last and replaces any of them.
		short[][] keyLayout =
				(layoutMode == 2 ? layoutPrimary() : layoutSecondary());
		if (layoutMode == 1) keyLayout = layoutNumeric();
		// Text starts vertically centered in row 0 and moves down one keyHeight per row; x
		// restarts half a key left of column 0 on each row.
		int y = keyHeight / 2 - AppState.activity.textRenderer.lineHeight / 2;
		if (shifted) keyLayout = (layoutMode == 2 ?
				layoutPrimaryShifted() : layoutSecondaryShifted());
		int x = -keyWidth / 2;
		for (int i = 0; i < rowCount; i++)
		{
			for (int j = 0; j < columnCount; j++)
			{
				byte[] text =
						{(byte) 0x00};
				short key = keyLayout[i][j];
				// special keys are drawn as icons or left empty
				boolean hasGlyph = (key != 301 && key != 302 && key != 314 && key != 313
						&& key != 311 && key != 310 && key != 312 && key != -32
						&& key != -33 && key != 300);
				if (hasGlyph)
				{
					// Any other code is cast to one byte and drawn as a single character, offset
					// by half its measured width from the column's x.
					text[0] = (byte) key;
					AppState.activity.textRenderer.setText(text);
					AppState.activity.textRenderer.computeLayout();
					TextRenderer.setCursor(ArrayUtil.measureText(text, 0, text.length) / 2 + x, y);
					AppState.activity.textRenderer.draw();
				}
				x = x + keyWidth;
			}
			y += keyHeight;
			x = -keyWidth / 2;
		}
	}

	//------------------------------------------------------------------------------
	private static short[][] layoutPrimary()
	{
		// Rows run top to bottom and columns left to right, indexed [row][col] by drawKeys and
		// getKeyAt. The bottom row and the -32 cells in the last column of rows 2 and 3 are the
		// same in all four character tables.
		return new short[][]{
				{-74, -73, -72, -71, -70, -69, -68, -67, -66, -75, -52, -45},
				{74, 70, 42, 96, 93, 89, 85, 28, 56, 52, 7, 48},
				{67, 65, 30, 35, 108, 0, 4, 23, 20, 100, 104, -32},
				{82, 78, 61, 12, 59, 10, 116, 26, 63, 38, 310, -32},
				{301, 301, 302, 302, -33, -33, -33, 314, 314, 313, 312, 311}};
		// shift, shift, lang, lang, space...
	}

	private static short[][] layoutPrimaryShifted()
	{
		return new short[][]{
				{-65, -41, -63, -62, -61, 300, -60, -56, -58, -57, -37, -55},
				{300, 300, 300, -46, -44, 300, -54, -29, -40, -38, 300, 300, 300},
				{300, 300, 300, 300, 300, 34, 300, 300, -59, -48, -64, -32},
				{300, 300, 300, 300, -25, -27, 115, -31, -51, -43, 310, -32},
				{301, 301, 302, 302, -33, -33, -33, 314, 314, 313, 312, 311}};
	}

	private static short[][] layoutSecondary()
	{
		return new short[][]{
				{-84, -83, -82, -81, -80, -79, -78, -77, -76, -75, -52, -45},
				{-95, -89, -107, -94, -92, -87, -91, -103, -97, -96, -40, -38},
				{-111, -93, -108, -106, -105, -104, -102, -101, -100, -47, -59, -32},
				{-86, -88, -109, -90, -110, -98, -99, -53, -51, -50, 310, -32},
				{301, 301, 302, 302, -33, -33, -33, 314, 314, 313, 312, 311}};
	}

	private static short[][] layoutSecondaryShifted()
	{
		return new short[][]{
				{-65, -41, -63, -62, -61, 300, -60, -56, -58, -57, -37, -55},
				{-121, -115, 123, -120, -118, -113, -117, 127, -123, -122, -36, -35},
				{119, -119, 122, 124, 125, 126, -128, -127, -126, -48, -64, -32},
				{-112, -114, 121, -116, 120, -124, -125, -46, -44, -42, 310, -32},
				{301, 301, 302, 302, -33, -33, -33, 314, 314, 313, 312, 311}};
	}

	//------------------------------------------------------------------------------
	private static short[][] layoutNumeric()
	{
		// Numeric pad table. getKeyAt adds 0x52 to every entry except 314, so -74 is returned as
		// 8.
		return new short[][]{
				{-74, -73, -72},
				{-71, -70, -69},
				{-68, -67, -66},
				{-75, 314, 314}};
	}

	//------------------------------------------------------------------------------
	public final int getHeight()
	{
		return height;
	}

	//------------------------------------------------------------------------------
	public final int getKeyAt(int x, int y)
	{
		// Points outside the panel return 300. A y equal to offsetY + height still passes and is
		// folded into the last row by the boundary rule below.
		if (x < offsetX || x >= offsetX + width || y < offsetY || y > offsetY + height)
			return 300;
		int col, row;
		// calc row, col attributes
		if ((x - offsetX) % keyWidth == 0 && x > offsetX)
			col = (x - offsetX) / keyWidth - 1;
		else
			col = (x - offsetX) / keyWidth;
		if ((y - offsetY) % keyHeight == 0 && y > offsetY)
			row = (y - offsetY) / keyHeight - 1;
		else
			row = (y - offsetY) / keyHeight;
		//toggle layout
		if (mode == 3 && row == 4 && (col == 2 || col == 3))
		{
			layoutMode = (layoutMode == 2 ? (byte) 0 : (byte) 2);
			buildBitmap();
			BaseView.postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
			return 302;
		}
		// Shift flips state in any layout, rebuilds so the shifted glyphs and highlight appear,
		// and returns 301.
		if (row == 4 && (col == 0 || col == 1))//shift
		{
			shifted = !shifted;
			buildBitmap();
			BaseView.postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
			return 301;
		}
		// Repeats drawKeys' table choice so the returned code matches the glyph drawn in that
		// cell.
		short[][] keyLayout =
				(layoutMode == 2 ? layoutPrimary() : layoutSecondary());
		if (layoutMode == 1) keyLayout = layoutNumeric();
		if (shifted) keyLayout = (layoutMode == 2 ?
				layoutPrimaryShifted() : layoutSecondaryShifted());
		if (layoutMode == 1 && keyLayout[row][col] != 314)
			return (keyLayout[row][col] + 0x52);
		else
			return (keyLayout[row][col]);
	}

	//------------------------------------------------------------------------------
	public final void setup(byte mode, BaseView view)
	{
		// totalWidth must be set before buildBitmap, which derives the key width from it.
		totalWidth = AppState.screenWidth;
		// Modes 2 and 3 both start on the primary table; any other mode value is used as
		// layoutMode directly, so mode 1 gives the numeric pad.
		layoutMode = (mode == 3 || mode == 2 ? 2 : mode);
		this.mode = mode;
		offsetX = 0;
		this.view = view;
		shifted = false;
		buildBitmap();
		// Places the panel directly above the bottom frame; it needs height, so it must follow
		// buildBitmap.
		offsetY = AppState.screenHeight - ScreenFrame.bottomHeight - height;
	}

	//------------------------------------------------------------------------------
	public final void setOffsetX(int x)
	{
		offsetX = x;
	}

	//------------------------------------------------------------------------------
	public final void setOffsetY(int y)
	{
		offsetY = y;
	}

	//------------------------------------------------------------------------------
	public final void draw(Canvas canvas)
	{
		AppState.activity.painter.drawBitmap(canvas, bitmap, offsetX, offsetY);
	}

	//------------------------------------------------------------------------------
	public final void reset()
	{
		// Switches to the secondary character table and rebuilds; shifted and the offsets keep
		// their current values.
		layoutMode = 0;
		buildBitmap();
	}

}
