package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user pick lines of one page and hands their text on. A blinking frame marks the cursor
 * line; the first confirm fixes the first line, the second the last line, and the chosen range is
 * then sent by e-mail (mode 1) or SMS (2), saved to a file (3), filed as a highlight (4) or
 * filed into a note (5). The page is laid out in the shared PageRenderer as the reader does it.
 */
public final class LineSelectView extends BaseView {
    /**
     * The blink phase: the cursor frame is drawn only while this is set.
     */
    boolean blinkOn = false;
    /**
     * The blink task. BlinkRunnable posts this field again, so clearing it ends the blinking.
     */
    Runnable pendingTask;
    String pendingText;
    int pageId;
    boolean loading = true;
    boolean loadingShown = false;
    boolean messageShown = false;
    private byte mode;
    private BaseView previousScreen;
    private int startLine;
    private PageRenderer bookView;
    private FrameRenderer messageBox;
    /**
     * The page's glyph bytes as stored. The renderer gets a copy, because layout rewrites line
     * ends and reorders words in place.
     */
    private byte[] pageText;
    /**
     * 0 while the first line is picked, 1 while the last line is picked, 2 while a save runs.
     */
    private byte step = 0;
    private int cursorLine;
    private int anchorLine;
    private int anchorGlyph;
    private int leftMargin;
    private int topMargin;
    private int contentWidth;
    private int contentHeight;
    private View.OnKeyListener keyListener = new PageKeyListener(this);

    public LineSelectView() {
        super();
        setOnKeyListener(keyListener);
        bookView = AppState.activity.pageRenderer;
        messageBox = AppState.activity.frameRenderer;
    }

    /**
     * line is the reader's top line, where the cursor starts. The page is laid out on the first
     * draw.
     */
    public final void open(BaseView previousScreen, byte mode, int pageId, int line) {
        this.previousScreen = previousScreen;
        this.mode = mode;
        this.pageId = pageId;
        this.startLine = line;
        this.loading = true;
    }

    // Shows the result message of a save. Set before showing, so the next key only dismisses it.
    static void showResult(LineSelectView view, byte[] message) {
        view.messageShown = true;
        view.messageBox.setup(view, message, (byte) 2, (byte) 1);
    }

    // The deferred loader, run by PageLayoutTask from the first onDraw.
    final void layoutView() {
        AppState.activity.progress.advance();
        layoutPage();
        AppState.activity.progress.advance();
        blinkOn = true;
        renderPage();
        loading = false;
        loadingShown = false;
        startBlink();
        postInvalidateRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Reads and lays out the page, scrolls to startLine and puts the cursor on the top line with
     * no range chosen. Margins follow the reader's, so the lines wrap as they did there.
     */
    private void layoutPage() {
        pageText = AppState.activity.storage.readRecord(pageId);
        if (AppState.landscape) {
            contentWidth = AppState.screenHeight - ScreenFrame.bottomHeight - 4 - 4;
            contentHeight = AppState.screenWidth;
            topMargin = 0;
            leftMargin = AppState.recordRtl ? 2 : 6;
        } else {
            contentWidth = AppState.screenWidth - AppState.sideMargin * 2 - 4 - 4;
            contentHeight = AppState.screenHeight - ScreenFrame.topHeight - ScreenFrame.bottomHeight;
            topMargin = ScreenFrame.topHeight;
            leftMargin = AppState.recordRtl ? AppState.sideMargin + 2 : AppState.sideMargin + 4 + 2;
        }
        bookView.resetState();
        bookView.setViewWidth(contentWidth);
        bookView.setTextHeight(contentHeight);
        byte[] data = new byte[pageText.length];
        System.arraycopy(pageText, 0, data, 0, data.length);
        bookView.setText(data);
        bookView.reloadText();
        bookView.seekTo(startLine);
        cursorLine = bookView.currentLine;
        step = 0;
        AppState.activity.scrollBar.setPaintColor(KineticScroller.colorMain);
        AppState.activity.scrollBar.setViewSize(4, contentHeight);
        AppState.activity.scrollBar.setScrollRange(bookView.lineTotal, bookView.linesPerPage, bookView.lineHeight);
        AppState.activity.scrollBar.scrollTo(bookView.currentLine);
        if (AppState.landscape) {
            AppState.activity.scrollBar.setPosition(0, 0);
        } else {
            AppState.activity.scrollBar.setPosition(AppState.sideMargin, ScreenFrame.topHeight);
        }
    }

    /**
     * Draws the page and, in the visible blink phase, the cursor frame into the shared buffer.
     * Landscape draws into a swapped bitmap that is rotated before the bars are drawn.
     */
    final void renderPage() {
        if (AppState.landscape) {
            AppState.screenBitmap = null;
            AppState.screenBitmap = Bitmap.createBitmap(AppState.screenHeight, AppState.screenWidth, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(AppState.screenBitmap);
        AppState.activity.mainMenu.drawFrame(canvas, AppState.landscape);
        AppState.activity.scrollBar.draw(canvas);
        bookView.setCanvas(canvas);
        PageRenderer.setCursor(leftMargin, topMargin);
        bookView.drawPage();
        if (blinkOn && bookView.linesPerPage != 0) {
            AppState.activity.painter.setColor(TextEditor.colorCursor);
            AppState.activity.painter.drawRect(canvas, leftMargin, topMargin + (cursorLine - bookView.currentLine) * bookView.lineHeight, contentWidth, bookView.lineHeight);
        }
        if (AppState.landscape) {
            AppState.screenBitmap = ArrayUtil.rotateBitmap(AppState.screenBitmap);
            canvas = new Canvas(AppState.screenBitmap);
        } else {
            AppState.activity.screenFrame.drawTitle(canvas, 10);
        }
        AppState.activity.screenFrame.drawSoftKeys(canvas, (byte) 5, (byte) 0, (byte) 3);
    }

    private void startBlink() {
        if (pendingTask == null) {
            pendingTask = new BlinkRunnable(this);
            AppState.activity.postDelayed(pendingTask, 1000L);
        }
    }

    private void stopBlink() {
        if (pendingTask != null) {
            AppState.activity.removeCallbacks(pendingTask);
        }
        pendingTask = null;
    }

    // Glyph index of the first glyph of a visible row.
    private int rowStart(int row) {
        return bookView.getLineOffsets()[row] + 1;
    }

    // Glyph index of the last glyph of a visible row, its line end included.
    private int rowEnd(int row) {
        int[] offsets = bookView.getLineOffsets();
        return row + 1 < offsets.length ? offsets[row + 1] : bookView.getNextLineStart() - 1;
    }

    /**
     * Moves the cursor one line, scrolling the page when it leaves the visible lines. While the
     * last line is picked, the cursor does not go above the first one.
     */
    private void moveCursor(boolean forward) {
        if (forward) {
            if (cursorLine - bookView.currentLine + 1 < bookView.linesPerPage) {
                cursorLine++;
            } else if (bookView.nextLine()) {
                cursorLine++;
            }
        } else if (step == 0 || cursorLine > anchorLine) {
            if (cursorLine > bookView.currentLine) {
                cursorLine--;
            } else if (bookView.previousLine()) {
                cursorLine--;
            }
        }
    }

    private void movePage(boolean forward) {
        for (int i = 0; i < bookView.linesPerPage; i++) {
            moveCursor(forward);
        }
    }

    // Marks the range up to the cursor while the last line is picked, then shows the cursor at once.
    private void showCursor() {
        if (step == 1) {
            bookView.setHighlightRanges(new int[]{anchorGlyph, rowEnd(cursorLine - bookView.currentLine)});
        }
        AppState.activity.scrollBar.scrollTo(bookView.currentLine);
        blinkOn = true;
        renderPage();
        postInvalidateRect(0, 0, getWidth(), getHeight());
    }

    private void clearRange() {
        step = 0;
        bookView.setHighlightRanges(new int[0]);
        showCursor();
    }

    // Payload for sharing: the text, one separator byte -32, then record 1 of mth.da/2/4.
    private static byte[] buildPayload(byte[] text) {
        byte[] key = AppState.activity.storage.readRecordFrom(1, "mth.da/2/4");
        byte[] payload = new byte[text.length + key.length + 1];
        System.arraycopy(text, 0, payload, 0, text.length);
        payload[text.length] = -32;
        System.arraycopy(key, 0, payload, text.length + 1, key.length);
        return payload;
    }

    /**
     * Hands the glyphs start..end (inclusive) on by mode. The screens opened return here, so
     * loading is set and the top line kept, and the page is laid out again when shown.
     */
    private void handOn(int start, int end) {
        byte[] text = new byte[end - start + 1];
        System.arraycopy(pageText, start, text, 0, text.length);
        if (mode == 3) {
            step = 2;
            pendingText = TextUtil.decodeText(buildPayload(text), AppState.recordRtl);
            (new Thread(new ResultChecker(this))).start();
            return;
        }
        stopBlink();
        loading = true;
        startLine = bookView.currentLine;
        switch (mode) {
            case 1:
                ComposeView composeView = new ComposeView();
                composeView.setPageData(buildPayload(text), this);
                AppState.activity.showScreen(composeView);
                break;
            case 2:
                SmsComposeView smsView = new SmsComposeView();
                smsView.init(TextUtil.decodeText(buildPayload(text), AppState.recordRtl), this, false);
                AppState.activity.showScreen(smsView);
                break;
            case 4:
                GroupListView items = new GroupListView();
                items.openHighlightsAt(this, pageId, start, end);
                AppState.activity.showScreen(items);
                break;
            case 5:
                GroupListView notes = new GroupListView();
                notes.openNoteListAt(this, text);
                AppState.activity.showScreen(notes);
                break;
        }
    }

    /**
     * Keys are ignored while loading and while a save runs. A shown message takes any key to
     * close. Back first drops the chosen first line, then leaves.
     */
    protected final void handleKeyCode(int keyCode) {
        if (loading) return;
        if (messageShown) {
            messageShown = false;
            clearRange();
            return;
        }
        if (step == 2) return;
        switch (keyCode) {
            case -22:
            case 2:
            case 4:
                if (step == 1) {
                    clearRange();
                } else {
                    stopBlink();
                    AppState.activity.showScreen(previousScreen);
                }
                return;
            case -21:
            case 1:
            case 23:
                if (bookView.linesPerPage == 0) return;
                int row = cursorLine - bookView.currentLine;
                if (step == 0) {
                    step = 1;
                    anchorLine = cursorLine;
                    anchorGlyph = rowStart(row);
                    showCursor();
                } else {
                    handOn(anchorGlyph, rowEnd(row));
                }
                return;
            // As in the reader, landscape swaps the roles of the vertical and horizontal arrows.
            case 19:
                if (AppState.landscape) movePage(false);
                else moveCursor(false);
                break;
            case 20:
                if (AppState.landscape) movePage(true);
                else moveCursor(true);
                break;
            case 21:
                if (AppState.landscape) moveCursor(true);
                else movePage(false);
                break;
            case 22:
                if (AppState.landscape) moveCursor(false);
                else movePage(true);
                break;
            default:
                return;
        }
        showCursor();
    }

    // Repeats of the arrow keys keep the cursor moving; other repeats are dropped.
    protected final void handleKeyRepeat(int keyCode) {
        if (keyCode >= 19 && keyCode <= 22) {
            handleKeyCode(keyCode);
        }
    }

    // A tap on a text line moves the cursor there, and a tap on the cursor line acts as key 23.
    private void tapLine(int x, int y) {
        if (loading || messageShown || step == 2 || bookView.linesPerPage == 0) return;
        int row;
        if (AppState.landscape) {
            row = (AppState.screenWidth - x) / bookView.lineHeight;
        } else if (y >= ScreenFrame.topHeight && y < AppState.screenHeight - ScreenFrame.bottomHeight) {
            row = (y - ScreenFrame.topHeight) / bookView.lineHeight;
        } else {
            return;
        }
        if (row >= bookView.linesPerPage) return;
        int line = bookView.currentLine + row;
        if (line == cursorLine) {
            handleKeyCode(23);
        } else if (step == 0 || line >= anchorLine) {
            cursorLine = line;
            showCursor();
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        if (loadingShown) {
            AppState.activity.progress.draw(canvas);
        } else if (loading) {
            loadingShown = true;
            AppState.activity.progress.show(this, 2);
            (new Thread(new PageLayoutTask(this))).start();
        } else {
            AppState.activity.painter.drawBitmap(canvas, AppState.screenBitmap, 0, 0);
            if (messageShown) {
                messageBox.draw(canvas);
            }
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Acts only on a rotation of the current screen: the page is laid out again at the new
        // size from the same top line, and a chosen first line is dropped.
        if (AppState.activity.currentScreen() == this && w == AppState.screenHeight && h == AppState.screenWidth && !loading) {
            AppState.activity.mainMenu.initSize(w, h, this, 1);
            startLine = bookView.currentLine;
            layoutPage();
            AppState.activity.progress.advance();
            renderPage();
            postInvalidateRect(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                AppState.activity.gestureDetector.setDownPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (AppState.activity.gestureDetector.isSwipeDetected()) return true;
                AppState.activity.gestureDetector.setCurrentPoint(x, y);
                switch (AppState.activity.gestureDetector.detectGesture()) {
                    case 10:
                        // A tap in the top zone counts only in landscape, where it lies on the text.
                        if (!AppState.landscape) break;
                    case 20:
                        tapLine(x, y);
                        break;
                    case 31:
                        handleKeyCode(1);
                        break;
                    case 32:
                        handleKeyCode(23);
                        break;
                    case 33:
                        handleKeyCode(2);
                        break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                AppState.activity.gestureDetector.moveCurrentPoint(x, y);
                switch (AppState.activity.gestureDetector.detectGesture()) {
                    case 21:
                        handleKeyCode(20);
                        break;
                    case 22:
                        handleKeyCode(22);
                        break;
                    case 23:
                        handleKeyCode(19);
                        break;
                    case 24:
                        handleKeyCode(21);
                        break;
                }
                break;
        }
        // Every touch event is reported as consumed.
        return true;
    }
}
