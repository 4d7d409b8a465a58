package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Shows linesPerPage display lines starting at currentLine; lineJustify holds measurements only for
 * those visible lines and is shifted and partly re-measured on each one-line scroll.
 */
public final class PageRenderer {
    public static byte styleIndex = 1;
    public static int highlightColor = 14935174;
    private static int storedPrimaryFontColor = 0;// primary color stored in mth.set
    private static int storedSecondaryFontColor = 16711680; // secondary color stored in mth.set
    /**
     * Static, so the preference is shared by every instance and kept across settings reloads.
     */
    public static int primaryFontColor = -1; // user preference for primary glyph color; -1 = unset/use default
    public static int secondaryFontColor = -1;// user preference for secondary glyph color
    private int[] markers;
    private int markerCount;
    private int[] imageSpans;
    private Bitmap[] spanBitmaps;
    private int spanCount;
    private int spanBase; // base index for image files (file = base + spanIndex + 1)
    private boolean hasSpans;
    protected int currentLine; // topline
    protected int lineTotal;// total lines
    protected int linesPerPage;
    private int[] styleOffsets; // per-style offset; loaded from style config
    private byte[] markOffsets; // per-glyph offsets for diacritic placement, loaded from mth.erab
    private short[] glyphInfo; // per-glyph info, loaded from mth.info
    private Bitmap mainBitmap;
    private Bitmap secondaryBitmap;
    private byte[] text; // raw text blob (1-byte glyph IDs)
    private int[] lineStarts; // glyph indices where each line starts
    private int[][] lineJustify; // per-line [space count, spare pixels] pairs for current page
    private int highlightCount;
    protected boolean atEnd = false; // true when showing last line
    protected int lineHeight = 14; // pixel height per line
    protected int[] primaryDims = {28, 35, 40, 47}; // line height per style in primary units; loaded from style config
    protected int[] secondaryDims = {16, 21, 24, 26}; // line height per style in secondary units; loaded from style config
    private int viewWidth = 0;
    private int textHeight = 0;// pixel height of the text area
    private Canvas canvas = null;
    private int[] highlightRanges = null;
    private boolean justifyReady = true; // true if lineJustify computed
    private boolean usesPrimaryDims = false;
    private byte entrySize = 4; // number of style variants; loaded from mth.set

    public PageRenderer() {
        resetState();
        loadSettings();
    }

    /** Move all line entries one slot over to reflect a line scroll */
    private void shiftJustify(boolean forward) {
        // Copy direction follows the scroll so no slot is overwritten before it is read. With 4
        // lines, forward copies 1→0, 2→1, 3→2 and backward copies 2→3, 1→2, 0→1; the freed edge
        // slot is re-measured by the caller.
        int offset = forward ? 1 : -1;
        int startIdx = forward ? 1 : linesPerPage - 2;

        for (int i = 1; i < linesPerPage; i++) {
            lineJustify[startIdx - offset][0] = lineJustify[startIdx][0];
            lineJustify[startIdx - offset][1] = lineJustify[startIdx][1];
            startIdx += offset;
        }
    }

    /** Loads the sprite sheets, glyph info and glyph offsets for the given style. */
    private void loadStyle(byte style) {
        try {
            styleIndex = style;
            // Provisional height; layoutLines replaces it once it knows whether primary dimensions
            // are needed.
            lineHeight = secondaryDims[styleIndex] + 2;
            mainBitmap = null;
            mainBitmap = ArrayUtil.loadBitmap("mth.fo/mth.nf/nf" + (AppState.fontSet + 1) + "/mth.nf" + (styleIndex + 1));
            secondaryBitmap = ArrayUtil.loadBitmap("mth.fo/mth.nf/nf" + (AppState.fontSet + 1) + "/mth_e.nf" + (styleIndex + 1));

            // Sheets are recolored only when the preference differs from the color stored in
            // mth.set.
            if (storedPrimaryFontColor != primaryFontColor) {
                mainBitmap = ArrayUtil.recolor(mainBitmap, primaryFontColor);
            }

            if (storedSecondaryFontColor != secondaryFontColor) {
                secondaryBitmap = ArrayUtil.recolor(secondaryBitmap, secondaryFontColor);
            }

            InputStream infoStream = AppState.activity.getAssets().open("mth.fo/mth.nf/nf" + (AppState.fontSet + 1) + "/mth.info");
            DataInputStream dataStream = new DataInputStream(infoStream);
            // The file holds entrySize equal blocks, one per style. For example, 4096 bytes with
            // entrySize 4 gives 512 shorts per style, and style 2 skips 2048 bytes.
            glyphInfo = new short[dataStream.available() / (entrySize * 2)]; // number of shorts per style
            dataStream.skip(styleIndex * (glyphInfo.length * 2));

            for (int i = 0; i < glyphInfo.length; i++) {
                glyphInfo[i] = dataStream.readShort();
            }

            infoStream.close();
            InputStream erabStream = AppState.activity.getAssets().open("mth.fo/mth.nf/nf" + (AppState.fontSet + 1) + "/mth.erab");
            // One byte block per style. adjustOffset reads both baseGlyph and baseGlyph + 256
            // from it.
            markOffsets = new byte[erabStream.available() / entrySize]; // number of bytes per style
            erabStream.skip(styleIndex * markOffsets.length);
            erabStream.read(markOffsets);
            erabStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // sets the pen origin of the shared text layout
    public static void setCursor(int x, int y) {
        AppState.activity.textLayout.setOffset(x, y);
    }

    /**
     * Reflows the text blob into display lines for the current view width.
     *
     * Builds lineStarts, which maps line numbers to glyph indices, splitting on line-break markers and inserting
     * "virtual lines" for image spans (which take up multiple lines worth of height but no actual text glyphs).
     * Then calls computeLineJustify() to populate lineJustify for the currently visible page.
     *
     * <p>lineTotal becomes the number of display lines; linesPerPage becomes how many fit on screen.
     * usesPrimaryDims indicates which line height was used.
     */
    private void layoutLines(int maxWidth) {
        justifyReady = false;
        lineJustify = null;
        // number of text lines, and whether primary dimensions are needed
        int[] lineStats = AppState.activity.textLayout.wrapLines(viewWidth, maxWidth, text, glyphInfo);
        lineTotal = lineStats[0];

        // Any line needing primary dimensions switches the whole layout to the taller line height.
        if (lineStats[1] > 0) {
            lineHeight = primaryDims[styleIndex] + 2;
            usesPrimaryDims = true;
        } else {
            lineHeight = secondaryDims[styleIndex] + 2;
            usesPrimaryDims = false;
        }

        // pre-load all span bitmaps
        for (int i = 1; i <= spanCount; i++)
            spanBitmaps[i - 1] = ArrayUtil.loadBitmap("mth.da/mth.pt/mth" + (spanBase + i) + ".pt");

        // image spans consume extra display lines
        lineTotal += countSpanLines();

        // now that we know the real lineTotal (text lines + extra image lines),
        // build lineStarts in one pass, inserting span lines as we go
        lineStarts = new int[lineTotal + 1];
        lineStarts[0] = 0;
        // Sentinel, so that lineStarts[i + 1] - 1 is always the last glyph of line i, including
        // the last line.
        lineStarts[lineTotal] = text.length;
        int lineIndex = 0 + 1;
        int spanIdx = 0;

        for (int charIndex = 0; charIndex < text.length; charIndex++) {
            switch ((text[charIndex])) {
                // Each image slot line starts at the span marker itself, so several lines share
                // one start index. The span's first field is overwritten with the lineStarts index
                // of its first slot.
                case -15:
                    // image span: insert extra line slots so the page has vertical space for the image
                    if (hasSpans) {
                        int slots = imageSpans[spanIdx * 3 + 2];
                        imageSpans[spanIdx * 3] = lineIndex;
                        spanIdx++;

                        for (int s = 0; s < slots; s++) {
                            lineStarts[lineIndex] = charIndex;
                            lineIndex++;
                        }
                    }
                    break;
                // These two markers end a line, and the next line starts just after them.
                case -32:
                case -10:
                    // line-break marker: close current line, start new one
                    lineStarts[lineIndex] = charIndex + 1;
                    lineIndex++;
                    break;
            }
        }

        // textHeight is the pixel height of the text area; divide to get how many lines fit
        int fit = textHeight / lineHeight;

        if (fit != -1) {
            linesPerPage = fit;
        } else {
            linesPerPage = 0;
        }

        computeLineJustify();
    }

    /** Divide raw pixel heights by lineHeight to get slot counts and store them back. */
    private int countSpanLines() {
        int linesCount = 0;

        for (int i = 0; i < spanCount; i++) {
            int globalLines = imageSpans[i * 3 + 2];
            // Rounds up and overwrites the pixel height in place with a slot count. For example,
            // 30 px at lineHeight 14 gives 3 slots.
            imageSpans[i * 3 + 2] = globalLines % lineHeight == 0 ? (globalLines / lineHeight) : (globalLines / lineHeight) + 1;
            linesCount += imageSpans[i * 3 + 2];
        }

        return linesCount;
    }

    /** Measures the space count and spare pixels of each line on the current visible page. */
    private void computeLineJustify() {
        atEnd = false;

        // On empty text, lineJustify stays null and justifyReady stays false, so scrolling skips
        // re-measuring.
        if (text.length == 0) {
            currentLine = 0;
            linesPerPage = 0;
            atEnd = true;
        } else {
            // Every reflow returns to the top of the text.
            currentLine = 0;
            if (linesPerPage > lineTotal)
                linesPerPage = lineTotal;

            if (linesPerPage != 0) {
                lineJustify = new int[linesPerPage][2];
                justifyReady = true;
                for (int i = 1; i <= linesPerPage; i++) {
                    // measure each line's space count and spare pixels
                    int[] measured = TextLayout.measureSegment(viewWidth, text, glyphInfo, lineStarts[i - 1], lineStarts[i] - 1);
                    lineJustify[i - 1][0] = measured[0];
                    lineJustify[i - 1][1] = measured[1];
                }

                // When the page already holds every line, the final slot is zeroed, matching what
                // nextLine does on reaching the end.
                if (linesPerPage == lineTotal) {
                    atEnd = true;
                    lineJustify[linesPerPage - 1][0] = 0;
                    lineJustify[linesPerPage - 1][1] = 0;
                }
            }
        }
    }

    /** Calculates the vertical position of a mark glyph from the base glyph it attaches to. */
    public final int adjustOffset(int mark, int y, int baseGlyph, int baseIndex) {
        // Compares against unsigned values 0xE9–0xF0, so the caller must pass the glyph byte as
        // 0–255. baseGlyph -1 disables the shift, and baseIndex -1 skips the look-ahead.
        if (mark >= 0xE9 && mark <= 0xF0 && baseGlyph != -1) {

            // These two marks read the second 256-entry half of the offset table and move down
            // by 3. The others use the first half and move up by 3.
            if (mark == 0xEC || mark == 0xEE)
                y = (markOffsets[baseGlyph + 256] + y) + 3;
            else {

                y = (y + markOffsets[baseGlyph] - 3);
                // Looks at text[baseIndex + 1], so baseIndex must not be the last glyph.
                if (mark != 0xF0 && baseIndex != -1 && text[baseIndex + 1] == (byte) 0xF0)
                    y += (-styleOffsets[styleIndex]);
            }
        }

        return y;
    }

    /** Switches renderer to the given style and reloads all associated bitmaps and glyph index. */
    public final void setStyle(byte style) {
        loadStyle(style);
    }

    /** Sets the visible viewport width used for line-wrap measurements. */
    public final void setViewWidth(int width) {
        viewWidth = width;
    }

    /** Applies new primary and secondary font colors to the current sprite sheets. */
    public final void setBitmaps(int primaryColor, int secondaryColor) {
        mainBitmap = ArrayUtil.recolor(mainBitmap, primaryColor);
        secondaryBitmap = ArrayUtil.recolor(secondaryBitmap, secondaryColor);
    }

    /** Draws the highlight bar behind the glyph at glyphIndex if it lies in an active highlight range or marker. */
    public final void drawHighlights(int glyphIndex, int width, Canvas canvas, int lineX, int lineY) {
        // With secondary dimensions, the bar is shifted down by the height difference. For
        // example, style 0 gives lineHeight 18 against 28, moving it 10 px down.
        if (!usesPrimaryDims)
            lineY = (primaryDims[styleIndex] + lineY) - lineHeight;

        // draw the highlight background if this glyph lies in any active highlight range
        boolean drawn = false;
        for (int i = 0; i < highlightCount; i++) {
            // Range ends are inclusive.
            if (glyphIndex >= highlightRanges[i * 2] && glyphIndex <= highlightRanges[i * 2 + 1]) {
                drawn = true;
                break;
            }
        }
        if (drawn) {
            AppState.activity.painter.setColor(highlightColor);
            // In right-to-left mode, lineX is the glyph's right edge, so the bar extends
            // leftwards.
            if (AppState.rightToLeft)
                AppState.activity.painter.drawRect(canvas, lineX - width, lineY, width, lineHeight);
            else
                AppState.activity.painter.drawRect(canvas, lineX, lineY, width, lineHeight);
        }

        // draw markers with their assigned color
        int markerIndex = -1;
        for (int i = 0; i < markerCount; i++) {
            // Only the first matching marker is painted. It is drawn after the highlight, so it
            // covers it.
            if (glyphIndex >= markers[i * 3] && glyphIndex <= markers[i * 3 + 1]) {
                markerIndex = i;
                break;
            }
        }
        if (markerIndex != -1) {
            AppState.activity.painter.setColor(markers[markerIndex * 3 + 2]);
            if (AppState.rightToLeft)
                AppState.activity.painter.drawRect(canvas, lineX - width, lineY, width, lineHeight);
            else
                AppState.activity.painter.drawRect(canvas, lineX, lineY, width, lineHeight);
        }
    }

    /** Sets the primary sprite bitmap used for rendering line glyphs. */
    public final void setMainBitmap(Bitmap bmp) {
        mainBitmap = bmp;
    }

    /** Sets the canvas this renderer draws into. */
    public final void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    /** Sets the glyph blob that line boundaries and rendering operate on. */
    public final void setText(byte[] blob) {
        text = blob;
    }

    /** Sets the flat [start, end] pairs of glyph ranges that should be highlighted. */
    public final void setHighlightRanges(int[] array) {
        // each range is stored as two consecutive ints: [start, end]
        highlightRanges = null;
        highlightRanges = array;
        // An odd trailing int is ignored. The array must not be null.
        highlightCount = highlightRanges.length / 2;
    }

    /**
     * Registers inline image spans as [line, widthPx, heightPx] triplets.
     * baseIndex is used to compute the image file index: imageFile = baseIndex + spanIndex + 1.
     */
    public final void setImageSpans(int[] spans, int baseIndex) {
        imageSpans = null;
        imageSpans = spans;
        // Layout rewrites the first field with a start line and the third field with a slot count,
        // so spans must be set again before another layout.
        spanCount = imageSpans.length / 3;
        spanBase = baseIndex;
        hasSpans = spanCount > 0;
        spanBitmaps = new Bitmap[spanCount];
    }

    /** Returns the raw glyph text blob. */
    public final byte[] getText() {
        return text;
    }

    /** Returns the current primary sprite bitmap. */
    public final Bitmap getMainBitmap() {
        return mainBitmap;
    }

    /** Sets the pixel height of the text area. */
    public final void setTextHeight(int height) {
        textHeight = height;
    }

    /**
     * Replaces the current secondary sprite bitmap.
     */
    public final void setSecondaryBitmap(Bitmap bitmap) {
        this.secondaryBitmap = bitmap;
    }

    /** Sets colored position markers as flat [start, end, color] triplets. */
    public final void setMarkers(int[] array) {
        markers = null;
        markers = array;
        markerCount = markers.length / 3;
    }

    /** Returns the secondary/extra sprite bitmap. */
    public final Bitmap getSecondaryBitmap() {
        return secondaryBitmap;
    }

    /**
     * Adds a glyph position range to the highlight list.
     * Extends an existing entry if the start matches. Grows the array by 10 if full.
     */
    public final void addMark(int rangeStart, int rangeEnd) {
        int capacity = highlightRanges.length / 2;

        // The array grows by 10 ints, which is 5 ranges. An empty array from resetState grows on
        // the first call.
        if (highlightCount >= capacity) {
            // grow the array by 10 slots when it's full
            int[] expanded = new int[highlightRanges.length + 10];
            System.arraycopy(highlightRanges, 0, expanded, 0, highlightRanges.length);
            highlightRanges = null;
            highlightRanges = expanded;
        }

        // if an existing range starts at the same position, extend it instead of adding a new one
        int index = 0;
        while (index < highlightCount) {
            // A range with the same start is only ever lengthened, never shortened, and no second
            // entry is added for it.
            if (highlightRanges[index * 2] == rangeStart) {
                if (highlightRanges[index * 2 + 1] <= rangeEnd) {
                    highlightRanges[index * 2] = rangeStart;
                    highlightRanges[index * 2 + 1] = rangeEnd;
                }

                return;
            }
            index++;
        }

        highlightRanges[highlightCount * 2] = rangeStart;
        highlightRanges[highlightCount * 2 + 1] = rangeEnd;
        highlightCount++;
    }

    /** Seeks to targetLine by stepping forward or backward one line at a time. */
    public final boolean seekTo(int targetLine) {
        boolean moved = false;

        // Moves one line at a time, so the cost grows with the distance. Returns true if at least
        // one line moved. Stops early at the top or the end.
        if (targetLine - currentLine > 0) {
            for (int i = currentLine; i < targetLine; i++) {
                if (nextLine())
                    moved = true;
                else
                    break;
            }
        } else {
            for (int i = currentLine; i > targetLine; i--) {
                if (previousLine())
                    moved = true;
                else
                    break;
            }
        }

        return moved;
    }

    /**
     * Reads {@code mth.set} for the current {@link AppState#fontSet} and populates the per-style tables.
     *
     * <p>File layout:
     * <pre>
     *   byte  [0]          : entrySize  — number of style variants N (= stride for all per-style tables)
     *   following bytes    : triplets, one per style i:
     *                          primaryDims[i], secondaryDims[i], styleOffsets[i]
     *   last 8 bytes       : two ints — the stored primary and secondary colors
     * </pre>
     *
     * <p>The stored colors become the user colors if none are set yet.
     */
    public final void loadSettings() {
        try {
            String path = "mth.fo/mth.nf/nf" + (AppState.fontSet + 1) + "/mth.set";
            InputStream s = AppState.activity.getAssets().open(path);
            DataInputStream ds = new DataInputStream(s);

            byte[] entrySizeHolder = new byte[1];
            ds.read(entrySizeHolder);
            entrySize = entrySizeHolder[0];

            // Everything except the trailing two colors holds the per-style triplets.
            byte[] bytes = new byte[ds.available() - 8];
            ds.read(bytes);
            storedPrimaryFontColor = ds.readInt();
            storedSecondaryFontColor = ds.readInt();

            // Stored colors are adopted only when no preference exists yet. Both preferences are
            // set together.
            if (primaryFontColor == -1) {
                primaryFontColor = storedPrimaryFontColor;
                secondaryFontColor = storedSecondaryFontColor;
            }

            ds.close();

            primaryDims = new int[entrySize];
            secondaryDims = new int[entrySize];
            styleOffsets = new int[entrySize];
            for (int i = 0; i < entrySize; i++) {
                // Reads each byte as unsigned, so -56 becomes 200.
                primaryDims[i] = bytes[i * 3] < 0 ? 256 + bytes[i * 3] : bytes[i * 3];
                secondaryDims[i] = bytes[i * 3 + 1] < 0 ? 256 + bytes[i * 3 + 1] : bytes[i * 3 + 1];
                styleOffsets[i] = bytes[i * 3 + 2] < 0 ? 256 + bytes[i * 3 + 2] : bytes[i * 3 + 2];
            }

            // Keeps the current style in range when the new font set has fewer variants.
            if (styleIndex + 1 > entrySize)
                styleIndex = (byte) (entrySize - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Scrolls the renderer so that glyphIndex's line is the top line of the page. */
    public final void restorePosition(int glyphIndex) {
        // move up to a line that starts before or at glyphIndex
        while (glyphIndex < lineStarts[currentLine])
            previousLine();

        // then advance while glyphIndex is still inside or past the current line
        while (true) {
            // Stops at the first line reached that starts exactly at glyphIndex.
            if (glyphIndex == lineStarts[currentLine])
                break;

            if (glyphIndex > lineStarts[currentLine]) {
                if (!nextLine())
                    break;
            } else {
                // Overshot into a line starting after glyphIndex, so step back to the line that
                // contains it.
                previousLine();
                break;
            }
        }
    }

    /** Draws the visible lines onto the page canvas, then the visible slices of any image spans. */
    public final void drawPage() {
        AppState.activity.textLayout.drawText(this, text, glyphInfo, lineJustify, justifyReady, currentLine, lineStarts, linesPerPage, viewWidth, mainBitmap, secondaryBitmap, canvas);

        if (hasSpans) {
            int imgX, imgY = 0;

            // origin of the image area in compact mode
            if (AppState.landscape) {
                imgY = 0;
                imgX = 4 + 2;
            } else {
                // origin of the image area in normal mode
                imgX = AppState.sideMargin + 4 + 2;
                imgY = ScreenFrame.topHeight;
            }
            for (int i = currentLine; i < currentLine + linesPerPage; i++) {
                // check every span — do any cover this line?
                for (int j = spanCount - 1; j >= 0; j--) {
                    int start = imageSpans[j * 3], height = imageSpans[j * 3 + 2];

                    // Compares the 1-based line number with the span's stored start line.
                    if (i + 1 >= start && i + 1 < start + height) {
                        int imgW = imageSpans[j * 3 + 1];
                        int imgH = spanBitmaps[j].getHeight();

                        // vertical position on canvas: which visual line within the page this falls on
                        int dstTop = imgY + (i - currentLine) * lineHeight;

                        // Horizontal source crop: if the image is bigger than the viewport, take centre slice
                        int srcW, srcX;
                        if (viewWidth > imgW) {
                            srcX = 0; srcW = imgW;
                        } else {
                            // Centre crop. For example, an image 400 px wide in a 320 px view
                            // gives srcX 40 and srcW 320.
                            srcX = (imgW - viewWidth) / 2;
                            srcW = viewWidth;
                        }

                        // Horizontal destination: centre the (possibly cropped) image on the canvas
                        int dstLeft = (((viewWidth - srcW) / 2) + imgX);

                        // Vertical source crop: slice the row for this particular line of the image
                        // and clamp so we don't read past the bottom edge
                        int srcH = lineHeight;
                        // Takes the horizontal strip for this slot. The last strip is clamped:
                        // with a 30 px image and a 14 px line, the third strip starts at 28 and is
                        // 2 px tall.
                        int srcTop = (i + 1 - start) * srcH;
                        if (srcTop + srcH > imgH)
                            srcH = imgH - srcTop;

                        AppState.activity.painter.drawBitmap(canvas, spanBitmaps[j], srcX, srcTop, srcW, srcH, dstLeft, dstTop);
                        // Only one span is drawn per line. Spans with higher indices are checked
                        // first.
                        break;
                    }
                }
            }
        }
    }

    public final short[] getGlyphs() {
        return AppState.activity.textLayout.computePositions(this, text, glyphInfo, lineJustify, justifyReady, currentLine, lineStarts, linesPerPage, viewWidth);
    }

    /**
     * Reflows the text.
     */
    public final void reloadText() {
        atEnd = false;
        // recompute line boundaries
        layoutLines(text.length);

        // reorder the text when not in right-to-left mode
        if (!AppState.rightToLeft) {
            // Reorders the same array in place after layout, so lineStarts were computed on the
            // order before reordering.
            TextReorder.reorder(text);
        }
    }

    /** Reflows the text; same as reloadText. */
    public final void layoutMarkedLines() {
        atEnd = false;
        layoutLines(text.length);

        // reorder the text when not in right-to-left mode
        if (!AppState.rightToLeft) {
            TextReorder.reorder(text);
        }
    }

    /**
     * Scrolls down by one line.
     */
    public final boolean nextLine() {
        // Reads lineStarts[currentLine + linesPerPage], which stays in range because atEnd is set
        // before that index passes lineTotal.
        boolean moved = false;

        if (!atEnd) {
            currentLine++;

            if (lineJustify != null && justifyReady) {
                shiftJustify(true);

                // Measure the newly entered bottom line
                int start = lineStarts[currentLine + linesPerPage - 1];
                int[] measured = TextLayout.measureSegment(viewWidth, text, glyphInfo, start, lineStarts[(currentLine + linesPerPage)] - 1);
                lineJustify[linesPerPage - 1][0] = measured[0];
                lineJustify[linesPerPage - 1][1] = measured[1];
            }

            // At the end, the last visible slot is zeroed and further calls return false.
            if (currentLine + linesPerPage == lineTotal) {
                atEnd = true;

                if (justifyReady) {
                    lineJustify[linesPerPage - 1][0] = 0;
                    lineJustify[linesPerPage - 1][1] = 0;
                }
            }

            moved = true;
        }

        return moved;
    }

    /**
     * Scrolls up by one line.
     */
    public final boolean previousLine() {
        boolean moved = false;

        if (currentLine != 0) {
            currentLine--;
            if (lineJustify != null && justifyReady) {
                shiftJustify(false);
                int start = lineStarts[currentLine];
                int[] measured = TextLayout.measureSegment(viewWidth, text, glyphInfo, start, lineStarts[currentLine + 1] - 1);
                lineJustify[0][0] = measured[0];
                lineJustify[0][1] = measured[1];
            }

            // Any upward move leaves the end of the text.
            atEnd = false;
            moved = true;
        }

        return moved;
    }

    public final boolean nextPage() {
        // Stops at the end of the text rather than overshooting.
        return seekTo(currentLine + linesPerPage);
    }

    public final boolean previousPage() {
        return seekTo(currentLine - linesPerPage);
    }

    /** Clears all mutable renderer state (highlights, markers, spans) and resets their arrays to empty. */
    public final void resetState() {
        highlightCount = 0;
        markerCount = 0;
        spanCount = 0;
        // Zero-length arrays rather than null, so length-based code needs no null checks.
        highlightRanges = new int[highlightCount];
        markers = new int[markerCount];
        imageSpans = new int[spanCount];
        spanBitmaps = new Bitmap[spanCount];
        hasSpans = spanCount > 0;
    }

    /** Returns the glyph index where the current top line starts. */
    public final int getLineStart() {
        return lineStarts[currentLine];
    }

    /** Returns the glyph index where the line after the current page starts. */
    public final int getNextLineStart() {
        return lineStarts[currentLine + linesPerPage];
    }

    /**
     * Switches to the next style variant (wraps around) and reloads all sprite bitmaps and glyph index for it.
     */
    public final void nextStyle() {
        // Wraps around. For example, with 4 variants, style 3 goes to 0.
        byte newStyle = (byte) ((byte) (styleIndex + 1) % entrySize);
        loadStyle(newStyle);
    }

    /** Returns the lowest start-glyph index across all active highlight ranges, or MAX_VALUE if no ranges exist. */
    public final int firstMarkedLine() {
        // Returns Integer.MAX_VALUE when no ranges exist.
        int minStart = Integer.MAX_VALUE;
        for (short i = 0; i < highlightCount; i++) {
            if (highlightRanges[i * 2] < minStart) {
                minStart = highlightRanges[i * 2];
            }
        }

        return minStart;
    }

    /** Returns the positions of the line-break markers in front of each visible line. */
    public final int[] getLineOffsets() {
        int size;
        if (linesPerPage > lineTotal) {
            size = lineTotal;
        } else {
            size = linesPerPage;
        }

        int[] lineOffsets = new int[size];
        // An empty page, or one where no full line fits, has no entries.
        if (size == 0)
            return lineOffsets;
        int index = lineStarts[currentLine];
        // The first entry is the position just before the top line's first glyph. This is -1 at
        // the start of the text.
        lineOffsets[0] = index - 1;

        for (int i = 1; i < size; i++) {
            // Each line starts just after its line-break marker. The image slot lines of a span have
            // no marker of their own: they all start at the span marker, as lineStarts holds them.
            lineOffsets[i] = lineStarts[currentLine + i] - 1;
        }

        return lineOffsets;
    }

    /** Returns true when the renderer is using primary-byte (full-size) glyph dimensions. */
    public final boolean isPrimarySized() {
        return usesPrimaryDims;
    }
}
