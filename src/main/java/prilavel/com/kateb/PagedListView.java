/*
 * A scrollable single-selection list of text rows drawn onto a canvas. It can show markers or
 * icons on each row, and either a scroll bar (list mode) or bullet indicators (grid mode). Callers
 * size it with init or setBounds, fill it with setTexts or setNumbers and then call paint; rows
 * built from numbers join segments, digits and a storage record, which is fetched through a
 * 20-slot cache with the most recent entry first. When the selected row is wider than the text
 * area, paint posts a ScrollTicker, and drawSelection uses it to redraw that row shifted by the
 * ticker's offset. savePendingTask and restorePendingTask move that state out of the ticker and
 * back into it.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class PagedListView {
    /**
     * Records read from storage, keyed by record number in count. Valid entries run from 0 to
     * cacheCount-1, with the most recently used in slot 0.
     */
    private ByteHolder[] cache;
    /**
     * Ticker posted to the activity for the selected over-wide row; null when none is scheduled.
     */
    ScrollTicker pendingTask;
    BaseView view;
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * Half the width of the end-cap bitmap. The text area leaves this much free at both ends of a
     * row.
     */
    private int arrowHalfWidth;
    /**
     * Width of the row bitmap: width minus 8, and minus cellWidth as well in list or grid mode.
     */
    private int innerWidth;
    private int itemHeight;
    /**
     * Grid mode sets these to the bullet width plus 4 and half the bullet height plus 4; list mode
     * sets them to 4 and 0.
     */
    private byte cellWidth;
    private byte cellHeight;
    private int itemCount;
    /**
     * The code keeps selected equal to firstVisible + selectedOffset.
     */
    private int firstVisible;
    private int visibleCount;
    private int selectedOffset;
    private int selected;
    /**
     * Each row has segments.length ints: one number for each segment except the last, followed by
     * a storage record id.
     */
    private int[][] numbers;
    /**
     * Per row; element 2 chooses which half of catBitmap is shown.
     */
    private int[][] markers;
    private int markerWidth;
    private int savedLength;
    private int savedOffset;
    /**
     * In grid mode, columns is how many item bullets fit down the side, and rows is how many
     * groups of that size the items need.
     */
    private byte columns;
    private byte rows;
    private byte[][] texts;
    private byte[][] segments;
    private byte[] iconIds;
    private byte[] savedBytes;
    /**
     * Sum of all segment lengths, cached by setSegments for sizing number rows.
     */
    private short totalLength;
    private short cacheCount;
    private boolean scrollEnabled;
    private boolean listMode;
    private boolean gridMode;
    private boolean markersEnabled;
    private boolean iconsEnabled;
    private Bitmap[] icons;
    private TextRenderer textRenderer;
    private KineticScroller scrollBar;
    private Bitmap rowBitmap;
    private Bitmap bulletBitmap;
    private Bitmap catBitmap;
    private int backgroundRes;
    private int selectionRes;
    public static int colorNormal;
    public static int colorHighlight;
    public static int colorShadow;

    public PagedListView() {
        columns = 0;
        rows = 0;
        totalLength = 0;
        texts = null;
        numbers = null;
        segments = null;
        scrollEnabled = true;
        listMode = false;
        gridMode = false;
        savedBytes = null;
        savedLength = 0;
        savedOffset = 0;
        catBitmap = null;
        markersEnabled = false;
        iconsEnabled = false;
        markers = null;
        markerWidth = 0;
        rowBitmap = null;
        bulletBitmap = null;
        backgroundRes = -1;
        selectionRes = -1;
        cellWidth = 4;
        cellHeight = 0;
        textRenderer = AppState.activity.textRenderer;
        scrollBar = AppState.activity.scrollBar;
        cache = new ByteHolder[20];
        cacheCount = 0;

        // sizeMode 2 picks the large asset set; any other value picks the small one.
        String bulletPath = (AppState.sizeMode == 2)
                ? "mth.th/mth.cn/mth.b/mth.blt"
                : "mth.th/mth.cn/mth.s/mth.blt";
        bulletBitmap = ArrayUtil.loadBitmap(bulletPath);

        String catPath = (AppState.sizeMode == 2)
                ? "mth.th/mth.cn/mth.b/mth.cat"
                : "mth.th/mth.cn/mth.s/mth.cat";
        catBitmap = ArrayUtil.loadBitmap(catPath);
    }

    private void setListMode(boolean on) {
        listMode = on;
        if (on) {
            cellWidth = 4;
            cellHeight = 0;
            gridMode = false;
        }
    }

    /**
     * cellHeight uses half the bullet height because paint clips the bullet to its upper or lower
     * half, one half for each state.
     */
    private void setGridMode(boolean on) {
        gridMode = on;
        if (on) {
            cellWidth = (byte)(bulletBitmap.getWidth() + 4);
            cellHeight = (byte)(bulletBitmap.getHeight() / 2 + 4);
            listMode = false;
        }
    }

    /**
     * Used by both init overloads; it always switches to grid mode. Example: itemCnt 3, itemHeight
     * 40 and cellHeight 14 give extraH 22 and a wanted height of 3*45+22 = 157. If availHeight is
     * 300 this fits, top becomes 71 plus the frame top plus 9, height drops to 135 and
     * visibleCount is 135/40 = 3.
     */
    private void layout(int availHeight, int itemCnt) {
        left = (AppState.screenWidth - width) / 2;
        left += 4;
        width -= 8;

        setListMode(false);
        setGridMode(true);

        int topPad = 4;
        int extraH = cellHeight + 8;

        // Must run after setGridMode, because innerWidth subtracts cellWidth; it also sets
        // itemHeight, which the next line reads.
        buildRowBitmap();

        if (itemCnt * (itemHeight + 5) + extraH > availHeight) {
            height = availHeight;
        } else {
            height = itemCnt * (itemHeight + 5) + extraH;
        }

        top = (availHeight - height) / 2 + ScreenFrame.topHeight + topPad + 5;
        height -= extraH;

        // resetState zeroes visibleCount, so it is computed again after this call.
        resetState();
        visibleCount = height / itemHeight;
    }

    private void resetState() {
        itemCount = 0;
        firstVisible = 0;
        visibleCount = 0;
        selectedOffset = 0;
        selected = 0;
        texts = null;
        numbers = null;
    }

    /**
     * Builds the highlight bitmap for the selected row. The bar is tiled across innerWidth and
     * both ends are filled with backgroundRes over arrowHalfWidth; then the left half of the
     * end-cap bitmap is drawn at the left end and its right half at the right end. The bar's
     * height becomes itemHeight, so every row is as tall as this bitmap.
     */
    private void buildRowBitmap() {
        String bgPath = (AppState.sizeMode == 2)
                ? "mth.th/mth.cn/mth.b/mth.osd"
                : "mth.th/mth.cn/mth.s/mth.osd";
        Bitmap bg = ArrayUtil.loadBitmap(bgPath);
        arrowHalfWidth = bg.getWidth() / 2;

        String barPath = (AppState.sizeMode == 2)
                ? "mth.th/mth.cn/mth.b/mth.oct"
                : "mth.th/mth.cn/mth.s/mth.oct";
        Bitmap bar = ArrayUtil.loadBitmap(barPath);

        int barH = bar.getHeight();
        innerWidth = width - 8;
        if (listMode || gridMode) {
            innerWidth -= cellWidth;
        }

        itemHeight = barH;
        rowBitmap = Bitmap.createBitmap(innerWidth, barH, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(rowBitmap);
        ArrayUtil.drawTiled(c, bar, innerWidth, barH, 0, 0);
        AppState.activity.painter.setColor(backgroundRes);
        AppState.activity.painter.fillRect(c, 0, 0, arrowHalfWidth, barH);
        AppState.activity.painter.fillRect(c, innerWidth - arrowHalfWidth, 0, arrowHalfWidth, barH);

        AppState.activity.painter.clip(c, 0, 0, arrowHalfWidth, bg.getHeight());
        AppState.activity.painter.drawBitmap(c, bg, 0, 0);
        AppState.activity.painter.restore(c);

        AppState.activity.painter.clip(c, innerWidth - arrowHalfWidth, 0, arrowHalfWidth, bg.getHeight());
        // Drawing the cap one full width left of the end, clipped to the last half width, leaves
        // only its right half visible.
        AppState.activity.painter.drawBitmap(c, bg, innerWidth - arrowHalfWidth - arrowHalfWidth, 0);
        AppState.activity.painter.restore(c);
    }

    public final void setScrollEnabled(boolean on) {
        scrollEnabled = on;
    }

    public final boolean hasPendingTask() {
        return pendingTask != null;
    }

    /**
     * Call after setTexts or setNumbers, which clear the icon and marker flags. If markers are
     * also enabled, paint shows the markers instead. iconIds[row] picks the icon for each row.
     */
    public final void setIcons(Bitmap[] iconArr, byte[] idArr) {
        icons = iconArr;
        iconIds = idArr;
        iconsEnabled = true;
        markerWidth = iconArr[0].getWidth();
    }

    public final void setSegments(byte[][] textArr) {
        segments = textArr;
        totalLength = 0;
        int i = 0;
        while (i < segments.length) {
            totalLength += segments[i].length;
            ++i;
        }
    }

    /**
     * itemCount comes from texts when they are non-empty, otherwise from numbers, and visibleCount
     * never exceeds it. Grid example: height 135 and cellHeight 14 give 9 columns; with 20 items
     * that is 2 full groups plus 2 left over, so rows is 3.
     */
    private void recalcCounts() {
        visibleCount = height / itemHeight;
        int textLen = (texts != null) ? texts.length : 0;
        int numLen = (numbers != null) ? numbers.length : 0;
        itemCount = (textLen > 0) ? textLen : numLen;
        if (itemCount < visibleCount) {
            visibleCount = itemCount;
        }
        if (gridMode) {
            columns = (byte)(height / cellHeight);
            if (itemCount < columns) {
                columns = (byte)itemCount;
            }
            rows = (columns == 0) ? 0 : (byte)(itemCount / columns);
            if (columns != 0 && itemCount % columns != 0) {
                rows += 1;
            }
        }
    }

    public final void releasePendingTask() {
        if (pendingTask != null) {
            // Removing the callback stops a ticker that is already posted from firing after the
            // row changes.
            AppState.activity.removeCallbacks(pendingTask);
            pendingTask = null;
        }
    }

    /**
     * x, y, w and h describe the outer box. The content is inset by 4, and the height also leaves
     * room for the bullet strip (cellHeight + 8). The modes must be set before buildRowBitmap, and
     * the scroll bar runs down the left edge, cellWidth wide.
     */
    public final void setBounds(BaseView parent, int x, int y, int w, int h,
                                boolean isList, boolean isGrid) {
        view = parent;
        setListMode(isList);
        setGridMode(isGrid);

        int topPad = 4;
        int gridH = cellHeight + 8;

        left = x + 4;
        top = y + topPad;
        width = w - 8;
        height = h - gridH;

        buildRowBitmap();
        resetState();
        scrollBar.setPaintColor(KineticScroller.colorAlt);
        scrollBar.setPosition(left, top);
        scrollBar.setViewSize(cellWidth, height);
        visibleCount = height / itemHeight;
    }

    /**
     * Clears any text rows. segments must be set before paint, and markers or icons must be set
     * again after this call.
     */
    public final void setNumbers(int[][] numArr) {
        numbers = numArr;
        texts = null;
        releasePendingTask();
        recalcCounts();
        syncScrollBar();
        markersEnabled = false;
        iconsEnabled = false;
        markerWidth = 0;
    }

    /**
     * Width is the screen minus both margins when sizeMode is 0, otherwise 7/9 of the screen.
     * For example, 540 gives 420.
     */
    public final void init(BaseView parent, int itemCnt, int h) {
        view = parent;
        width = (AppState.sizeMode == 0) ? (AppState.screenWidth - AppState.margin * 2) : (AppState.screenWidth * 7 / 9);
        layout(h, itemCnt);
    }

    public final void init(BaseView parent, int itemCnt) {
        view = parent;
        width = (AppState.sizeMode == 0) ? (AppState.screenWidth - AppState.margin * 2) : (AppState.screenWidth * 7 / 9);
        // The available height is the screen minus the top and bottom frame heights and 10 more.
        layout(AppState.screenHeight - (ScreenFrame.topHeight + ScreenFrame.bottomHeight + 10), itemCnt);
    }

    /**
     * Hit-tests a point and, on a hit, also selects that row. Example: top 100, itemHeight 40, py
     * 185 gives idx 2; with firstVisible 5, row 7 is selected if it exists. A point on the bottom
     * edge can give idx equal to visibleCount, which the second check rejects.
     */
    public final int indexAt(int px, int py) {
        if (px < left || px > left + width || py < top || py > top + height) {
            return -1;
        }
        int idx = (py - top) / itemHeight;
        if (firstVisible + idx < itemCount && idx < visibleCount) {
            selected = firstVisible + idx;
            selectedOffset = idx;
            return selected;
        }
        return -1;
    }

    /**
     * Copies the ticker's buffer, limit and offset, then cancels it; restorePendingTask posts it
     * again from these fields.
     */
    public final void savePendingTask() {
        if (pendingTask != null) {
            savedBytes = pendingTask.getBuffer();
            savedLength = pendingTask.getLimit();
            savedOffset = pendingTask.getOffset();
            releasePendingTask();
        }
    }

    /**
     * Redraws only the selected row, with its text moved by the ticker's offset and clipped to the
     * text area. The clip set here is undone by the restore at the end.
     */
    public final void drawSelection(Canvas c) {
        if (pendingTask == null) return;

        int rowY = top + (itemHeight - rowBitmap.getHeight()) / 2 + selectedOffset * itemHeight;
        int rowX = left + 4;
        if (listMode || gridMode) {
            rowX += cellWidth;
        }

        if (AppState.nativeRtl || AppState.reverseText) {
            AppState.activity.painter.clip(c, rowX + arrowHalfWidth, top,
                    innerWidth - arrowHalfWidth * 2 - markerWidth, height);
            AppState.activity.painter.drawBitmap(c, rowBitmap, rowX, rowY);
        } else {
            AppState.activity.painter.clip(c, rowX + arrowHalfWidth + markerWidth, top,
                    innerWidth - arrowHalfWidth * 2 - markerWidth, height);
            AppState.activity.painter.drawBitmap(c, rowBitmap, rowX, rowY + (itemHeight - rowBitmap.getHeight()) / 2);
        }

        textRenderer.setCanvas(c);
        textRenderer.setMode(innerWidth - arrowHalfWidth * 2 - markerWidth);
        textRenderer.setText(pendingTask.buffer);

        int textY;
        if (AppState.nativeRtl || AppState.reverseText) {
            textY = rowY + (itemHeight - textRenderer.lineHeight) / 2;
            TextRenderer.setCursor(rowX + arrowHalfWidth + pendingTask.offset, textY);
        } else {
            textY = rowY + (itemHeight - textRenderer.lineHeight) / 2;
            TextRenderer.setCursor(rowX + arrowHalfWidth + markerWidth + pendingTask.offset, textY);
        }

        textRenderer.draw();
        AppState.activity.painter.restore(c);
    }

    /**
     * On the last visible slot it scrolls down one row, or wraps to the top if the last item is
     * already selected. Example: 10 items, visibleCount 5, selected 9 at offset 4, so all three
     * fields go back to 0. It always returns true.
     */
    public final boolean moveNext() {
        releasePendingTask();
        if (selectedOffset + 1 >= visibleCount) {
            if (selected + 1 < itemCount) {
                ++selected;
                ++firstVisible;
                scrollBar.scrollTowardEnd();
            } else {
                selectedOffset = firstVisible = selected = 0;
                syncScrollBar();
            }
        } else {
            ++selected;
            ++selectedOffset;
        }
        return true;
    }

    /**
     * Puts the last item in the bottom slot. Example: 12 items and visibleCount 5 give selected
     * 11, firstVisible 7 and offset 4.
     */
    public final void selectLast() {
        selectedOffset = visibleCount - 1;
        selected = itemCount - 1;
        firstVisible = selected - selectedOffset;
        selectedOffset = selected - firstVisible;
    }

    /** Synchronize scroll bar with current selection position. */
    private void syncScrollBar() {
        // Grid mode shows bullets instead, so the scroll bar is left as it is.
        if (!gridMode) {
            scrollBar.setScrollRange(itemCount, visibleCount, itemHeight);
            scrollBar.scrollTo(selected);
        }
    }

    /**
     * On the top visible slot it scrolls up one row, or wraps to the last item if item 0 is
     * selected.
     */
    public final boolean movePrevious() {
        releasePendingTask();
        if (selected == firstVisible) {
            if (selected != 0) {
                --selected;
                --firstVisible;
                scrollBar.scrollTowardStart();
            } else {
                selectLast();
                syncScrollBar();
            }
        } else {
            --selected;
            --selectedOffset;
        }
        return true;
    }

    public final void setBackgroundRes(int res) {
        backgroundRes = res;
    }

    public final void setSelectionRes(int res) {
        selectionRes = res;
    }

    public final void reset() {
        firstVisible = 0;
        selectedOffset = 0;
        selected = 0;
    }

    /**
     * Because release clears the field first, a new ticker is created on every call.
     */
    private void ensurePendingTask() {
        releasePendingTask();
        if (pendingTask == null) {
            pendingTask = new ScrollTicker(this);
        }
    }

    /**
     * Returns false and draws nothing when there are no rows. Otherwise it draws the background,
     * the selection bar, the visible rows' text, any markers or icons, and then the scroll bar or
     * bullets.
     */
    public final boolean paint(Canvas c) {
        if (!AppState.nativeRtl && !AppState.reverseText) {
            new TextReorder();
        }

        int textLen = (texts != null) ? texts.length : 0;
        int numLen = (numbers != null) ? numbers.length : 0;
        if (textLen == 0 && numLen == 0) {
            return false;
        }

        // The fill is drawn only once backgroundRes is set, and the outline only when selectionRes
        // is set as well.
        if (backgroundRes != -1) {
            AppState.activity.painter.setColor(backgroundRes);
            AppState.activity.painter.fillRoundRect(c, left - 4, top - 4, width + 8,
                    height + cellHeight + 8, 10, 10);
            if (selectionRes != -1) {
                AppState.activity.painter.setColor(selectionRes);
                AppState.activity.painter.useStroke();
                AppState.activity.painter.drawRoundRect(c, left - 4 + 2, top - 4 + 2,
                        width + 8 - 5, height + cellHeight + 8 - 5, 8, 8);
            }
        }

        int rowX = left + 4;
        if (listMode || gridMode) {
            rowX += cellWidth;
        }

        // The highlight bar is drawn first so that the text of the selected row lies on top of it.
        AppState.activity.painter.drawBitmap(c, rowBitmap, rowX,
                top + (itemHeight - rowBitmap.getHeight()) / 2 + selectedOffset * itemHeight);
        textRenderer.setCanvas(c);
        textRenderer.setMode(innerWidth - arrowHalfWidth * 2 - markerWidth);
        textRenderer.setPage(1);
        // Cancels the previous ticker; the loop below posts a new one if the selected row is still
        // too wide.
        releasePendingTask();

        // In the non-RTL case the clip starts markerWidth further right, which keeps the left end
        // free for markers.
        if (AppState.nativeRtl || AppState.reverseText) {
            AppState.activity.painter.clip(c, rowX + arrowHalfWidth, top,
                    innerWidth - arrowHalfWidth * 2 - markerWidth, height);
        } else {
            AppState.activity.painter.clip(c, rowX + arrowHalfWidth + markerWidth, top,
                    innerWidth - arrowHalfWidth * 2 - markerWidth, height);
        }

        // Depends on firstVisible + visibleCount not exceeding itemCount.
        for (int vi = firstVisible; vi < firstVisible + visibleCount; ++vi) {
            byte[] lineBytes;

            if (texts == null) {
                int[] entry = numbers[vi];
                byte[] digitBytes = null;
                int lastIdx = entry[entry.length - 1];

                // On a hit, the entries in front of the match move back one slot and the match
                // goes to slot 0.
                int ci = 0;
                while (ci < cacheCount) {
                    if (cache[ci].count == lastIdx) {
                        byte[] cachedData = cache[ci].data;
                        int cachedCnt = cache[ci].count;
                        for (int shift = ci; shift > 0; --shift) {
                            cache[shift].data = null;
                            cache[shift].data = cache[shift - 1].data;
                            cache[shift].count = cache[shift - 1].count;
                        }
                        cache[0].data = cachedData;
                        cache[0].count = cachedCnt;
                        digitBytes = cache[0].data;
                        break;
                    }
                    ++ci;
                }

                // On a miss the record is read from storage, the count grows to at most 20, every
                // entry shifts back one slot (the 20th drops off when full), and the new record
                // goes to slot 0.
                if (digitBytes == null) {
                    digitBytes = AppState.activity.storage.readRecord(entry[entry.length - 1]);
                    int nc = entry[entry.length - 1];
                    ++cacheCount;
                    if (cacheCount > 20) {
                        cacheCount = 20;
                    }
                    for (int shift = cacheCount - 1; shift > 0; --shift) {
                        cache[shift] = null;
                        cache[shift] = new ByteHolder();
                        cache[shift].data = cache[shift - 1].data;
                        cache[shift].count = cache[shift - 1].count;
                    }
                    cache[0] = null;
                    cache[0] = new ByteHolder();
                    cache[0].data = digitBytes;
                    cache[0].count = nc;
                }

                // Example: with segments A, B, C and entry {3, 12, id}, the line is A "3" B "12" C
                // plus the record bytes, with 1+2 = 3 digit characters.
                int digitsTotalLen = 0;
                for (int k = 0; k < segments.length - 1; ++k) {
                    digitsTotalLen += Integer.toString(entry[k]).length();
                }

                // The size allows one byte per decimal character of each number, so numberToBytes
                // must return exactly that many bytes for the copies to fit.
                lineBytes = new byte[totalLength + digitsTotalLen + digitBytes.length];

                int dst = 0;
                for (int k = 0; k < segments.length - 1; ++k) {
                    byte[] numBytes = ArrayUtil.numberToBytes(entry[k], AppState.reverseText);
                    int segLen = segments[k].length;
                    int numLen2 = numBytes.length;

                    System.arraycopy(segments[k], 0, lineBytes, dst, segLen);
                    System.arraycopy(numBytes, 0, lineBytes, dst + segLen, numLen2);
                    dst += segLen + numLen2;
                }

                System.arraycopy(segments[segments.length - 1], 0, lineBytes, dst,
                        segments[segments.length - 1].length);
                System.arraycopy(digitBytes, 0, lineBytes,
                        dst + segments[segments.length - 1].length, digitBytes.length);
            } else {
                // In the non-RTL case the row is copied, so the reorder call below leaves
                // texts[vi] unchanged.
                if (AppState.nativeRtl || AppState.reverseText) {
                    lineBytes = texts[vi];
                } else {
                    lineBytes = new byte[texts[vi].length];
                    System.arraycopy(texts[vi], 0, lineBytes, 0, texts[vi].length);
                }
            }

            // The result is compared with the text area width to decide whether the row needs the
            // ticker.
            int lineCharCount = ArrayUtil.measureText(lineBytes, 0, lineBytes.length);

            if (vi == selected) {
                if (!AppState.nativeRtl && !AppState.reverseText) {
                    TextReorder.reorder(lineBytes);
                }
                textRenderer.setText(lineBytes);
                // Only the selected row can start the ticker, and only when scrolling is enabled;
                // the first step is posted after one second.
                if (scrollEnabled && lineCharCount > innerWidth - arrowHalfWidth * 2 - markerWidth) {
                    ensurePendingTask();
                    pendingTask.buffer = lineBytes;
                    pendingTask.offset = 0;
                    pendingTask.limit = lineCharCount;
                    AppState.activity.postDelayed(pendingTask, 1000L);
                }
            } else {
                if (!AppState.nativeRtl && !AppState.reverseText) {
                    TextReorder.reorder(lineBytes);
                }
                textRenderer.setText(lineBytes);
            }

            // Centers the line in its slot. Example: itemHeight 40, lineHeight 24 and slot 2 give
            // top + 80 + 8.
            int lineY;
            if (AppState.nativeRtl || AppState.reverseText) {
                lineY = top + (vi - firstVisible) * itemHeight +
                        (itemHeight - textRenderer.lineHeight) / 2;
                TextRenderer.setCursor(rowX + arrowHalfWidth, lineY);
            } else {
                lineY = top + (vi - firstVisible) * itemHeight +
                        (itemHeight - textRenderer.lineHeight) / 2;
                TextRenderer.setCursor(rowX + arrowHalfWidth + markerWidth, lineY);
            }

            textRenderer.draw();
        }

        AppState.activity.painter.restore(c);

        int iconH = 0;
        // Markers take precedence over icons; iconH sets the clip height for each row.
        if (markersEnabled || iconsEnabled) {
            iconH = catBitmap.getHeight();
            if (markersEnabled) {
                iconH = catBitmap.getHeight();
            } else if (iconsEnabled) {
                iconH = icons[0].getHeight();
            }

            for (int vi = firstVisible; vi < firstVisible + visibleCount; ++vi) {
                if (markersEnabled) {
                    // Markers go at the right end under nativeRtl only. catBitmap holds two states
                    // side by side, each markerWidth wide: a positive markers[vi][2] shows the
                    // left half, and any other value shifts the bitmap left by one half to show
                    // the right half.
                    if (AppState.nativeRtl) {
                        AppState.activity.painter.clip(c,
                                rowX + rowBitmap.getWidth() - arrowHalfWidth - markerWidth + 5,
                                top + (vi - firstVisible) * itemHeight + (rowBitmap.getHeight() - iconH) / 2,
                                markerWidth, iconH);

                        if (markers[vi][2] > 0) {
                            AppState.activity.painter.drawBitmap(c, catBitmap,
                                    rowX + rowBitmap.getWidth() - arrowHalfWidth - markerWidth + 5,
                                    top + (vi - firstVisible) * itemHeight +
                                            (rowBitmap.getHeight() - catBitmap.getHeight()) / 2);
                        } else {
                            AppState.activity.painter.drawBitmap(c, catBitmap,
                                    rowX + rowBitmap.getWidth() - arrowHalfWidth - markerWidth + 5 - markerWidth,
                                    top + (vi - firstVisible) * itemHeight +
                                            (rowBitmap.getHeight() - catBitmap.getHeight()) / 2);
                        }
                    } else {
                        AppState.activity.painter.clip(c,
                                rowX + arrowHalfWidth,
                                top + (vi - firstVisible) * itemHeight + (rowBitmap.getHeight() - iconH) / 2,
                                markerWidth, iconH);

                        // Same half selection at the left end: a value of 0 or less shows the
                        // right half, a positive value the left half.
                        if (markers[vi][2] <= 0) {
                            AppState.activity.painter.drawBitmap(c, catBitmap,
                                    rowX + arrowHalfWidth - markerWidth,
                                    top + (vi - firstVisible) * itemHeight + (rowBitmap.getHeight() - catBitmap.getHeight()) / 2);
                        } else if (markers[vi][2] > 0) {
                            AppState.activity.painter.drawBitmap(c, catBitmap,
                                    rowX + arrowHalfWidth,
                                    top + (vi - firstVisible) * itemHeight + (rowBitmap.getHeight() - catBitmap.getHeight()) / 2);
                        }
                    }
                } else {
                    // Icons always sit at the right end of the row, chosen by iconIds[vi].
                    AppState.activity.painter.clip(c,
                            rowX + rowBitmap.getWidth() - arrowHalfWidth - markerWidth + 5,
                            top + (vi - firstVisible) * itemHeight + (rowBitmap.getHeight() - iconH) / 2,
                            markerWidth, iconH);

                    AppState.activity.painter.drawBitmap(c, icons[iconIds[vi]],
                            rowX + rowBitmap.getWidth() - arrowHalfWidth - markerWidth + 5,
                            top + (vi - firstVisible) * itemHeight + (rowBitmap.getHeight() - iconH) / 2);
                }
                AppState.activity.painter.restore(c);
            }
        }

        if (listMode) {
            scrollBar.draw(c);
        } else if (gridMode) {
            // Groups the items by columns and finds the selected item's group (selRow) and its
            // place in that group (selCol). Example: columns 9, itemCount 20, selected 10 gives
            // 11%9 = 2, so selRow 1, selCol 1, and the group shows 9 bullets. For selected 18,
            // selRow is 2 and the group holds 20-18 = 2 bullets.
            byte selCol = 0;
            byte selRow = 0;
            byte actualRows = 0;
            if (columns > 0) {
                byte remCol = (byte)((selected + 1) % columns);
                selRow = (byte)((selected + 1) / columns - 1);
                if (remCol != 0) {
                    selRow = (byte)(selRow + 1);
                } else {
                    remCol = columns;
                }
                selCol = (byte)(remCol - 1);
                actualRows = (byte)(itemCount - columns * selRow);
                if (actualRows > columns) {
                    actualRows = columns;
                }
            }

            // Group bullets are centered along the bottom, and item bullets are centered down the
            // left edge.
            int gridStartX = left + (width - rows * cellWidth) / 2;
            int gridStartY = top + (height - actualRows * cellHeight) / 2;

            int dy = 0;
            while (dy < actualRows) {
                AppState.activity.painter.clip(c, left, gridStartY + dy * cellHeight,
                        bulletBitmap.getWidth(), bulletBitmap.getHeight() / 2);

                // The selected bullet is drawn half its height higher, so the clip shows the
                // bitmap's lower half.
                if (dy == selCol) {
                    AppState.activity.painter.drawBitmap(c, bulletBitmap, left,
                            gridStartY + dy * cellHeight - bulletBitmap.getHeight() / 2);
                } else {
                    AppState.activity.painter.drawBitmap(c, bulletBitmap, left, gridStartY + dy * cellHeight);
                }

                AppState.activity.painter.restore(c);
                ++dy;
            }

            dy = 0;
            while (dy < rows) {
                AppState.activity.painter.clip(c, gridStartX + dy * cellWidth, top + height,
                        bulletBitmap.getWidth(), bulletBitmap.getHeight() / 2);

                if (dy == selRow) {
                    AppState.activity.painter.drawBitmap(c, bulletBitmap,
                            gridStartX + dy * cellWidth,
                            top + height - bulletBitmap.getHeight() / 2);
                } else {
                    AppState.activity.painter.drawBitmap(c, bulletBitmap,
                            gridStartX + dy * cellWidth, top + height);
                }

                AppState.activity.painter.restore(c);
                ++dy;
            }
        }

        return true;
    }

    /**
     * Enables markers and turns off icons; markerWidth is half of catBitmap's width because the
     * bitmap holds two states.
     */
    public final void setMarkers(int[][] markerArr) {
        markersEnabled = true;
        iconsEnabled = false;
        markers = markerArr;
        markerWidth = catBitmap.getWidth() / 2;
    }

    public final int getItemCount() {
        return itemCount;
    }

    /**
     * Returns x, y, width and height of the same outer box that paint fills as the background.
     */
    public final int[] getBounds() {
        int[] b = new int[4];
        b[0] = left - 4;
        b[1] = top - 4;
        b[2] = width + 8;
        b[3] = height + cellHeight + 8;
        return b;
    }

    public final int getSelected() {
        return selected;
    }

    /**
     * Leaves firstVisible and selectedOffset as they are; resetOffset can work the offset out
     * again.
     */
    public final void setSelectionSilently(int idx) {
        selected = idx;
    }

    public final int getVisibleCount() {
        return visibleCount;
    }

    public final Bitmap getBulletBitmap() {
        return bulletBitmap;
    }

    /**
     * Limits firstVisible so the window stays full. Example: 12 items, visibleCount 5, idx 10
     * gives firstVisible 7 and offset 3; idx 2 gives firstVisible 2 and offset 0.
     */
    public final void setSelected(int idx) {
        selected = idx;
        firstVisible = (idx > itemCount - visibleCount) ? (itemCount - visibleCount) : idx;
        selectedOffset = selected - firstVisible;
        if (listMode) {
            scrollBar.scrollTo(selected);
        }
    }

    public final int getFirstVisible() {
        return firstVisible;
    }

    public final void setFirstVisible(int fv) {
        firstVisible = fv;
    }

    /**
     * Valid only for text rows set through setTexts.
     */
    public final byte[] getText(int idx) {
        return texts[idx];
    }

    public final void resetOffset() {
        selectedOffset = selected - firstVisible;
    }

    public final void setTexts(byte[][] textArr) {
        texts = textArr;
        numbers = null;
        releasePendingTask();
        recalcCounts();
        syncScrollBar();
        markersEnabled = false;
        iconsEnabled = false;
        markerWidth = 0;
    }

    /**
     * Posts a new ticker after 10 ms using the saved offset and limit, then clears the saved
     * fields so the same state is restored only once.
     */
    public final void restorePendingTask() {
        if (savedBytes != null) {
            ensurePendingTask();
            pendingTask.buffer = savedBytes;
            pendingTask.offset = savedOffset;
            pendingTask.limit = savedLength;
            savedBytes = null;
            savedOffset = 0;
            savedLength = 0;
            AppState.activity.postDelayed(pendingTask, 10L);
        }
    }

    static {
        colorNormal = 11061609;
        colorHighlight = 12772486;
        colorShadow = 10343799;
    }
}
