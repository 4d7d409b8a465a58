/*
 * Loads per-size font settings from mth.set when constructed, then font sheets and per-character
 * metrics in loadFonts, and turns a byte text into segments that TextLayout measures and draws.
 * setText and loadFonts must run before computeLayout, which needs both the text and the metrics,
 * and setCanvas must run before draw, which passes every stored field to textLayout.drawText. The
 * static variant chooses which numbered sheet files are read and where in mth.info the metrics
 * begin.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.DataInputStream;
import java.io.InputStream;

public final class TextRenderer {

    public static byte variant = 0;
    protected Bitmap bitmap = null;
    private Bitmap markBitmap = null;

    protected int lineCount;
    private byte[] text;
    /**
     * Start offsets of each segment plus a final entry equal to the text length, so segment p
     * spans lineStarts[p-1] to lineStarts[p]-1.
     */
    private int[] lineStarts;
    protected int segmentCount;
    protected short[] metrics;
    /**
     * Measured pair per shown segment, or null while rangesReady is false.
     */
    private int[][] ranges;
    private int[] spacing;
    private int lineWidth;
    private boolean rangesReady;
    protected int lineHeight = 14;
    protected int[] glyphHeights = {32, 47};
    private int[] sizes;
    private byte count;
    private Bitmap[] bitmaps;
    private Bitmap[] markBitmaps;
    private Canvas canvas = null;

    public TextRenderer() {
        bitmaps = new Bitmap[2];
        markBitmaps = new Bitmap[2];
        rangesReady = true;
        lineWidth = 0;
        sizes = new int[]{16, 21};
        count = 2;
        loadConfig();
    }

    public static void setCursor(int x, int y) {
        AppState.activity.textLayout.setOffset(x, y);
    }

    // Reads mth.set: a count byte followed by three unsigned bytes per entry
    private void loadConfig() {
        try {
            InputStream mthSetStream = AppState.activity.getAssets().open("mth.fo/mth.tf/mth.set");
            byte[] countBytes = new byte[1];
            mthSetStream.read(countBytes);
            count = countBytes[0];

            // The rest of the stream holds three bytes per entry, so count 2 needs six bytes; if
            // reading fails, the constructor defaults stay and spacing stays null.
            byte[] configData = new byte[mthSetStream.available()];
            mthSetStream.read(configData);
            mthSetStream.close();

            glyphHeights = new int[count];
            sizes = new int[count];
            spacing = new int[count];

            for (int frame = 0; frame < count; ++frame) {
                int glyphHeight = configData[frame * 3];
                // A stored 200 reads back as -56, and adding 256 restores 200.
                if (glyphHeight < 0) glyphHeight += 256; // unsigned byte
                glyphHeights[frame] = glyphHeight;

                int areaSize = configData[frame * 3 + 1];
                if (areaSize < 0) areaSize += 256;
                sizes[frame] = areaSize;

                int spacingValue = configData[frame * 3 + 2];
                if (spacingValue < 0) spacingValue += 256;
                spacing[frame] = spacingValue;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void clearRanges() {
        rangesReady = false;
        ranges = null;
    }

    public final void loadFonts(byte variantIndex) {
        try {
            // Two pixels are added to the glyph height, so height 32 gives 34. variantIndex must be
            // below count.
            lineHeight = glyphHeights[variantIndex] + 2;
            // The file suffix comes from the static variant, not from variantIndex, so variant 0
            // loads mth.tf1 and mth_e.tf1.
            Bitmap mainSheet = ArrayUtil.loadBitmap("mth.fo/mth.tf/mth.tf" + (variant + 1));
            bitmaps[0] = mainSheet;
            this.bitmap = mainSheet;
            Bitmap markSheet = ArrayUtil.loadBitmap("mth.fo/mth.tf/mth_e.tf" + (variant + 1));
            markBitmaps[0] = markSheet;
            this.markBitmap = markSheet;

            // With singleFontSheet set, index 1 of both arrays stays null, so selectBitmap(false)
            // would select null sheets.
            if (!AppState.singleFontSheet) {
                Bitmap wideSheet = ArrayUtil.loadBitmap("mth.fo/mth.tf/mth.tfw" + (variant + 1));
                bitmaps[1] = wideSheet;
                Bitmap wideMarkSheet = ArrayUtil.loadBitmap("mth.fo/mth.tf/mth_e.tfw" + (variant + 1));
                markBitmaps[1] = wideMarkSheet;
            }

            InputStream mthInfoStream = AppState.activity.getAssets().open("mth.fo/mth.tf/mth.info");
            DataInputStream mthInfoReader = new DataInputStream(mthInfoStream);
            // Each variant's block holds available/(count*2) shorts, and the skip of variant*512
            // bytes assumes 256 shorts per block; for example a 1024-byte file with count 2 gives
            // 256 shorts.
            metrics = new short[mthInfoReader.available() / (count * 2)];
            mthInfoReader.skip(variant * 512);
            for (int i = 0; i < metrics.length; ++i)
                metrics[i] = mthInfoReader.readShort();

            mthInfoStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void setPage(int lineCount) {
        // -1 is stored as lineCount 0.
        if (lineCount != -1) this.lineCount = lineCount;
        else this.lineCount = 0;
    }

    public final void setCanvas(Canvas c) {
        canvas = c;
    }

    public final void selectBitmap(boolean flag) {
        // True picks the main sheets at index 0, false the wide sheets at index 1.
        bitmap = flag ? bitmaps[0] : bitmaps[1];
        markBitmap = flag ? markBitmaps[0] : markBitmaps[1];
    }

    public final void setText(byte[] textData) {
        text = textData;
        // Until computeLayout runs, the whole text is one segment from 0 to its length.
        lineStarts = new int[2];
        lineStarts[0] = 0;
        lineStarts[1] = (text.length);
    }

    public final void draw() {
        AppState.activity.textLayout.drawText(
                this, text, metrics, ranges, rangesReady, 0,
                lineStarts, lineCount, lineWidth, bitmap, markBitmap, canvas);
    }

    public final void setMode(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    // Splits the text into segments after each 0xE0 or 0xF6 byte
    public final void computeLayout() {
        int textLength = text.length;
        rangesReady = false;
        ranges = null;
        // Only the segment count is taken from wrapLines; the boundaries are found by the scan
        // below.
        int[] segInfo = AppState.activity.textLayout.wrapLines(lineWidth, textLength, text, metrics);
        segmentCount = segInfo[0];
        lineStarts = new int[segmentCount + 1];
        lineStarts[0] = 0;
        lineStarts[segmentCount] = text.length;
        int bi = 1;
        // Bytes -32 and -10 are 0xE0 and 0xF6; each starts a new segment at the next byte. For a
        // 10-byte text with 0xE0 at index 3 and segmentCount 2, lineStarts becomes {0, 4, 10},
        // giving segments 0..3 and 4..9.
        for (int i = 0; i < text.length; ++i) {
            switch (text[i]) {
                case -32:
                case -10: {
                    lineStarts[bi] = i + 1;
                    ++bi;
                    break;
                }
            }
        }

        if (text.length == 0) {
            lineCount = 0;
        } else {
            // The lineCount cannot pass the last segment.
            if (lineCount > segmentCount)
                lineCount = segmentCount;
            if (lineCount != 0) {
                ranges = new int[lineCount][2];
                rangesReady = true;
                // Only the first lineCount segments are measured, each with inclusive end
                // lineStarts[p]-1.
                for (int p = 1; p <= lineCount; ++p) {
                    int[] arr = TextLayout.measureSegment(
                            lineWidth, text, metrics,
                            lineStarts[p - 1],
                            lineStarts[p] - 1
                    );
                    ranges[p - 1][0] = arr[0];
                    ranges[p - 1][1] = arr[1];
                }

                // When every segment is shown, the last range is cleared to 0,0.
                if (lineCount == segmentCount) {
                    ranges[lineCount - 1][0] = 0;
                    ranges[lineCount - 1][1] = 0;
                }
            }
        }

        // Reordering changes the bytes of text in place, after layout has already been measured
        // from the original order.
        if (!AppState.nativeRtl && !AppState.reverseText) {
            TextReorder.reorder(text);
        }
    }

    public final void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public final int getMetric(int code) {
        return TextLayout.charWidth(code, metrics);
    }

}
