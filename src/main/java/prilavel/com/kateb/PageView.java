/*
 * Shows one page of book text and handles the reader's keys, touches, menus, number prompt and
 * optional audio strip. One of the open methods sets the page range and mode through initPage and
 * raises loading. While loading is set, onDraw shows progress and starts a PageLoader on a new
 * thread. finishLoading sizes the audio strip and calls reloadPage, which loads marks and image
 * spans, measures the layout and has rebuildPageData give the text and start position to the
 * shared PageRenderer. redraw paints the frame, page and footer into the shared
 * AppState.screenBitmap, and onDraw copies that bitmap to the screen. onKeyAction routes input by
 * mode: an open menu first, then a shown message, then normal reading. Touch and swipe gestures
 * are turned into the same key actions.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public final class PageView extends BaseView {
    /**
     * Record id of the page on screen. It equals currentPage unless search patterns are set; then
     * reloadPage looks it up from the previous screen.
     */
    int bookId;
    Kateb parent;
    private PagedListView menu;
    /**
     * The one NextPageRunner posted for auto-scroll, or null when none is posted. cancelScrollTask
     * removes it and clears it.
     */
    NextPageRunner scrollTask;
    KeyboardPanel keypad;
    /**
     * Height in pixels taken by the audio strip, or 0 when no strip is shown. updateLayoutMetrics
     * subtracts it from contentHeight, and touch handling uses it to split line taps from strip
     * taps.
     */
    public int stripHeight;
    /**
     * Raised by initPage and by every action that leaves for another screen. While it is set,
     * onKeyAction ignores all keys and onDraw shows progress instead of the page. finishLoading
     * clears it.
     */
    boolean loading = true;
    private boolean menuOpen = false;
    /**
     * Set once the progress display is up, so later onDraw calls only repaint progress and do not
     * start a second loader thread.
     */
    boolean loadingShown = false;
    /**
     * Toggled by touching the input box while the number prompt is shown. finishLoading turns it
     * off.
     */
    boolean keypadVisible = false;
    PageRenderer bookView;
    private TextIndexStore highlights;
    private FrameRenderer screenRenderer;
    private NumberField inputField;
    /**
     * Message mode. hideMessage sets it to 0. showMessage sets 2 for the number prompt and 5 for
     * the notice from showNotice.
     */
    private byte state;
    /**
     * One id per row of the menu that is open. Each value indexes getMenuTable for the row text
     * and picks the action in onKeyAction's selection switch.
     */
    private byte[] menuIds;
    private int leftMargin;
    private int topMargin;
    /**
     * When true, searchPatterns are marked in the text, currentPage indexes the previous screen's
     * list, and some menu entries change.
     */
    private boolean hasSearchPatterns;
    private byte[][] searchPatterns;
    /**
     * Set only by openPagePrompt. The view then asks for a number as soon as loading ends, shows a
     * different title, and cancelling the prompt leaves the screen.
     */
    boolean directJump;
    /**
     * Page number within minPage..maxPage. initPage sets minPage to 1, so with 40 pages the valid
     * values are 1 to 40.
     */
    private int currentPage;
    private int maxPage;
    private int minPage;
    /**
     * Value given to PageRenderer.restorePosition when the page is rebuilt. saveCursor and openAt
     * set it, initPage zeroes it, and search mode replaces it with the first marked line.
     */
    private int savedPosition;
    /**
     * Screen that exitPage returns to. In search mode it is also cast to EditScreen to map
     * currentPage to a record id.
     */
    private BaseView previousScreen;
    /**
     * Text area size in pixels. updateLayoutMetrics sets it, and rebuildPageData hands it to the
     * renderer.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * Chooses what the number prompt asks for: true gives a page count up to maxPage - minPage +
     * 1, false gives a line count up to bookView.lineTotal. initPage sets it to false;
     * openPagePrompt and menu id 14 set it to true.
     */
    private boolean rangeNumbering = true;
    /**
     * Once set by reloadPage, redraw shows titleText from the page reader in place of the fixed
     * title in portrait.
     */
    private boolean showTitle = false;
    private byte[] titleText;
    /**
     * Position of the keypad icon drawn at the right end of the input box. It is only set when
     * GestureDetector.enabled.
     */
    private int iconX;
    private int iconY;
    /**
     * Size of the number input box. onTouchEvent also uses it to decide whether a touch toggles
     * the keypad.
     */
    private int boxWidth;
    private int boxHeight;
    private boolean messageShown = false;
    /**
     * autoScroll is the user's choice. pendingAutoScroll means a runner should be active now.
     * Opening the main menu copies pendingAutoScroll into autoScroll and clears pendingAutoScroll,
     * so restartScroll can resume it afterward.
     */
    private boolean autoScroll = false;
    private boolean pendingAutoScroll = false;
    public boolean audioShown = false;
    /**
     * This is created only when AppState.audioStripEnabled is nonzero at construction.
     */
    AudioStrip audioStrip;
    /**
     * Set when a page turn leaves a page while its audio plays, or when a track completes. The
     * next page turn that starts from a page without audio consumes it and starts playback.
     */
    private boolean playbackPending = false;
    /**
     * Key events reach this view through a listener object that is built with a reference to the
     * view.
     */
    private View.OnKeyListener keyListener = new PageViewKeyListener(this);


    /**
     * Takes the page renderer, list view, highlight store and frame renderer from the parent
     * activity, so these objects are shared with the parent rather than owned here. Only the
     * number input field is new for each view.
     */
    public PageView(Kateb kateb) {
        super();
        AppState.activity.getApplication();
        setOnKeyListener(keyListener);
        parent = kateb;
        bookView = parent.pageRenderer;
        menu = parent.listView;
        highlights = parent.indexStore;
        // The field reports to this view as its listener, and its items are reset before any
        // prompt is shown.
        inputField = new NumberField();
        inputField.setListener(this);
        inputField.resetItems();
        screenRenderer = parent.frameRenderer;
        if (AppState.audioStripEnabled != 0) {
            audioStrip = new AudioStrip();
        }
    }

    /**
     * Loads the page that currentPage names into the shared renderer and redraws it. Callers
     * change currentPage first; nextPage, previousPage and the page prompt all work this way.
     */
    final void reloadPage() {
        // Clears the renderer's previous page before the highlight, marker and image data for the
        // new page is set.
        bookView.resetState();
        if (hasSearchPatterns) {
            // With search patterns, currentPage is a position in the list of the previous screen.
            // That screen must be a EditScreen, or the cast throws ClassCastException.
            this.bookId = ((EditScreen) this.previousScreen).getPageId(this.currentPage);
        } else {
            // Outside search mode the page number is the record id itself. Highlights and markers
            // apply only in this mode; search marks replace them later in rebuildPageData.
            this.bookId = this.currentPage;
            // A shared empty array is passed when a page has no highlights or markers, so the
            // renderer never keeps the previous page's ranges.
            int[] empty = new int[0];
            // A new marker index is made on each load and counted before it is read. A count of 0
            // gives the empty array.
            MarkerIndex markerStore = new MarkerIndex();
            if (this.highlights.containsLine(this.bookId)) {
                bookView.setHighlightRanges(this.highlights.findLinesByKey(this.bookId));
            } else {
                bookView.setHighlightRanges(empty);
            }

            if (markerStore.countMarkers(this.bookId) > 0) {
                bookView.setMarkers(markerStore.getMarkers(this.bookId));
            } else {
                bookView.setMarkers(empty);
            }
        }

        // Image spans must be set before the text is laid out in rebuildPageData, since both go to
        // the same renderer.
        this.loadImageSpans();
        this.updateLayoutMetrics();
        this.rebuildPageData();
        // Progress only advances during the first load. Later page turns run with loading cleared.
        if (loading) {
            this.parent.progress.advance();
        }

        // Layout is measured a second time because rebuildPageData may change stripHeight, and
        // contentHeight has stripHeight subtracted; the first pass only covers the text layout done
        // inside rebuildPageData.
        this.updateLayoutMetrics();
        // A direct-jump load skips the title and the redraw. The prompt handler redraws after the
        // jump and then clears directJump.
        if (!this.directJump) {
            this.showTitle = true;
            this.titleText = this.parent.pageReader.getEntry(this.bookId);
            this.redraw();
        }
        postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
    }

    private void lineUp() {
        if (bookView.currentLine != 0) {
            bookView.previousLine();
            this.parent.scrollBar.scrollTowardStart();
            this.redraw();
            postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    /**
     * Leaves this page for previousScreen. It does nothing while the menu is open.
     */
    private void exitPage() {
        if (!this.menuOpen) {
            // A running strip is toggled once, which stops playback before the screen changes.
            if (this.audioShown && audioStrip.isRunning()) {
                audioStrip.togglePlay();
            }
            menu.releasePendingTask();
            // Direct-jump views do not record their page as the last read book id.
            if (!this.directJump) {
                AppState.lastBookId = this.bookId;
            }
            // The renderer is reset and any posted scroll runner removed, so neither acts on the
            // screen shown next.
            bookView.resetState();
            this.cancelScrollTask();
            this.parent.showScreen(this.previousScreen);
        }
    }

    /**
     * Removes the posted runner from the activity's queue before dropping the reference. Without
     * this the runner could still run after the page is left.
     */
    private void cancelScrollTask() {
        if (this.scrollTask != null) {
            AppState.activity.removeCallbacks(this.scrollTask);
            this.scrollTask = null;
        }
    }

    /**
     * Posts a new runner and keeps it in scrollTask. nextPage and previousPage cancel the old
     * runner before they call this.
     */
    private void startScrollTask() {
        this.scrollTask = new NextPageRunner(this);
        // The delay scales with SpeedSlider.speed. For example, speed 5 gives 500.
        AppState.activity.postDelayed(this.scrollTask, SpeedSlider.speed * 100);
    }

    /**
     * Opens the two-row go-to submenu. In the selection switch, id 13 asks for a line number and
     * id 14 asks for a page number.
     */
    private void showGoToMenu() {
        menuIds = new byte[2];
        menuIds[0] = 13;
        menuIds[1] = 14;
        byte[][] menuData = new byte[2][];
        byte[][] menuTable = getMenuTable();

        for (int index = 0; index < 2; index++) {
            // Row text is taken from the table by id, so the row order follows menuIds.
            menuData[index] = menuTable[menuIds[index]];
        }

        menu.setBackgroundRes(PagedListView.colorHighlight);
        menu.setSelectionRes(PagedListView.colorNormal);

        // The row count passed to init matches the number of texts set.
        menu.init(this, 2);
        menu.setTexts(menuData);
    }

    /**
     * Builds a new table on each call. Its 19 rows are indexed by the menu ids 0 to 18 used in
     * menuIds.
     */
    private static byte[][] getMenuTable() {
        return new byte[][]{
                {5, 92, 33, 33, 13, -33, 0, 24, 11, 0, 61, 28, -33, 98, 110, 111, -33, -57, -56, -58},
                {50, 13, 9, 16, -33, 21, 6, 112, -33, -57, -63, -58},
                {0, 21, 103, 1, 24, 1, 4},
                {2, 13, 26, 2, 113, -33, -57, -69, -58},
                {0, 12, 15, 1, 108},
                {5, 25, 17, 33, 22, 1, 4, -33, -57, -75, -58},
                {87, 110, 1, 21, 41, -33, 61, 10, 23, -33, -57, -71, -58},
                {32, 1, 10, 10, 0, 68, 41, -33, 2, 13, 10, 0, 12, 30, -33},
                {2, 13, 8, 66, 6, 113, -33, 24, 22, 27, 10, 23, -33, 21, 6, 112, -33, -57, -70, -58},
                {18, 88, 1, 108, -33, -33, 102, 13, 10, 23, -33, 54, 13, 102, 41, -33, 9, 27, 10, 102, 1, 12, -57, -73, -58},
                {91, 33, 13, -33, 18, 88, 1, 108, -33, 102, 13, 10, 23, -33, 54, 13, 102, 41, -33, 9, 27, 10, 102, 1, 12, -57, -73, -58},
                {18, 88, 1, 108, -33, 102, 13, 10, 23, -33, 54, 13, 102, 41, -33, 9, 27, 10, 102, 1, 12, -33, 2, 1, -33, 72, 27, 4},
                {89, -33, 12, -33, 18, 88, 1, 108, -33, 102, 13, 10, 23, -33, 54, 13, 102, 41, -33, 9, 27, 10, 102, 1, 12, -33, 2, 1, -33, 72, 27, 4},
                {2, 13, 26, -33, 2, 113, -33, 9, 79},
                {2, 13, 26, -33, 2, 113, -33, 72, 95, 55, 113},
                {3, 33, 1, 21, 101, -57, -68, -58},
                {0, 32, 22, 33, 109, -33, -57, -66, -58},
                {59, 9, 33, 13, 28, -33, 15, 1, 61, 30, -33, -57, -67, -58},
                {12, 0, 29, 25, 22, 1}};
    }

    /**
     * Gives the renderer this page's image spans. A short value above 0 at the bookId slot means a
     * record exists. Otherwise an empty array with base 1 is set, so no spans carry over from the
     * last page.
     */
    private void loadImageSpans() {
        int[] empty = new int[0];
        AssetDataReader imageStore = new AssetDataReader();
        if (imageStore.readShortAt(this.bookId) > 0) {
            int[] record = imageStore.readRecord(this.bookId);
            bookView.setImageSpans(record, imageStore.getSpanBase());
        } else {
            bookView.setImageSpans(empty, 1);
        }
    }

    /**
     * Draws the soft-key bar with one of three key sets: menu open, message shown, or normal
     * reading. It returns the width the keys used, which redraw checks before it builds the page
     * label.
     */
    private int drawToolbar(Canvas canvas) {
        int toolbarWidth;
        if (this.menuOpen) {
            toolbarWidth = this.parent.screenFrame.drawSoftKeys(canvas, (byte) 5, (byte) 0, (byte) 3);
        } else if (this.messageShown) {
            toolbarWidth = this.parent.screenFrame.drawSoftKeys(canvas, (byte) 1, (byte) 0, (byte) 2);
        } else {
            toolbarWidth = this.parent.screenFrame.drawSoftKeys(canvas, (byte) 4, (byte) 0, (byte) 3);
        }
        return toolbarWidth;
    }

    /**
     * Enters message mode newState and lays out its overlay. State 2 is the number prompt with an
     * input box. States 4 and 5 only set up the frame renderer, which onDraw paints.
     */
    private void showMessage(byte newState, byte[] text) {
        this.messageShown = true;
        this.state = newState;
        switch (newState) {
            case 2:
                // The digit count of the largest allowed entry sizes the box. For example, pages 1
                // to 120 give a count of 120, so length is 3 and the sample string is "88888".
                int length;
                if (this.rangeNumbering) {
                    length = Integer.toString(this.maxPage - this.minPage + 1).length();
                } else {
                    length = Integer.toString(this.bookView.lineTotal).length();
                }

                // Widest possible entry, used to size the input box.
                String sample = "";
                for (int index = 0; index < length + 2; index++) {
                    sample = sample + "8";
                }

                // Box height is one text line plus 10 pixels of padding. With gestures on, the box
                // is widened by the icon width to leave room for it.
                this.boxHeight = parent.textPainter.getCharHeight() + 10;
                this.boxWidth = parent.textPainter.measure(sample) + 10;
                if (GestureDetector.enabled) {
                    this.boxWidth += AppState.iconBitmap.getWidth();
                }

                // The box sits below the screen's middle. With screenHeight 480 and boxHeight 30,
                // boxTop is 30 + 240 + 10 = 280.
                int boxTop = this.boxHeight + AppState.screenHeight / 2 + 10;
                // The message frame is narrowed to 160 and made boxHeight taller to hold the box.
                // hideMessage restores its width.
                this.screenRenderer.setWidth(160);
                this.screenRenderer.setExtraHeight(this.boxHeight);
                this.screenRenderer.setup(this, text, (byte) 0, (byte) 3);

                // The box is centred horizontally, and the digit count is passed to the field
                // along with its bounds.
                this.inputField.setBounds((AppState.screenWidth - this.boxWidth) / 2, boxTop, this.boxWidth, this.boxHeight, length);
                if (GestureDetector.enabled) {
                    // The icon goes flush with the box's right edge, 1 pixel in, and is centred
                    // vertically in the box.
                    this.iconX = (AppState.screenWidth - this.boxWidth) / 2 + this.boxWidth - AppState.iconBitmap.getWidth() - 1;
                    this.iconY = (this.boxHeight - AppState.iconBitmap.getHeight()) / 2 + boxTop;
                }

                // The page is redrawn first and the message frame is painted over it in the shared
                // bitmap. The caret then starts blinking.
                this.redraw();
                this.screenRenderer.draw(new Canvas(AppState.screenBitmap));
                inputField.startBlink();
                break;
            case 4:
            case 5:
                this.screenRenderer.setup(this, text, (byte) 1, (byte) 1);
                break;
            default:
                break;
        }
    }

    /**
     * Finishes a page load for the given view. It advances progress, sets the strip height, loads
     * the page, optionally starts audio, prepares the keypad, and opens the prompt for direct
     * jumps.
     */
    static void finishLoading(PageView view) {
        view.parent.progress.advance();
        view.keypadVisible = false;
        if (AppState.audioStripEnabled != 0 && view.audioShown) {
            view.stripHeight = view.audioStrip.loadTrack(view.bookId);
        } else {
            view.stripHeight = 0;
        }
        // stripHeight is set before reloadPage because the first updateLayoutMetrics call inside it
        // subtracts stripHeight before rebuildPageData recomputes it.
        view.reloadPage();
        // Auto-start follows reloadPage, which tells whether this page has audio and loads it.
        if (AppState.audioStripEnabled != 0 && view.audioShown && PageChecker.enabled) {
            view.audioStrip.togglePlay();
        }
        // The keypad exists only when gestures are enabled. onTouchEvent and onDraw use it only
        // under the same condition.
        if (GestureDetector.enabled) {
            view.keypad = view.parent.keyboardPanel;
            view.keypad.setup((byte) 1, view);
            view.keypad.setOffsetX(0);
            view.keypad.setOffsetY(0);
        }
        if (view.directJump) {
            view.promptPageNumber();
        }
        // Loading is cleared last, so keys that arrive during the load are still ignored.
        view.loading = false;
        view.loadingShown = false;
        postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
    }

    /**
     * Shared reset for every open method. It clears search, direct-jump and page-numbering modes,
     * sets the range to 1..pageCount with bookId equal to page, and zeroes savedPosition.
     */
    private void initPage(int page, int pageCount, BaseView previousView) {
        this.loading = true;
        this.hasSearchPatterns = false;
        this.directJump = false;
        this.rangeNumbering = false;
        this.currentPage = page;
        this.maxPage = pageCount;
        this.minPage = 1;
        this.previousScreen = previousView;
        this.bookId = page;
        this.savedPosition = 0;
    }

    /**
     * Asks the renderer to jump to the given line and returns whether it moved. The scroll bar
     * follows only on success, but the bitmap is redrawn either way. Callers post the invalidate.
     */
    private boolean seekToLine(int line) {
        boolean moved;
        if (this.bookView.seekTo(line)) {
            this.parent.scrollBar.scrollTo(line);
            this.redraw();
            moved = true;
        } else {
            this.redraw();
            moved = false;
        }

        return moved;
    }

    /**
     * Leaves message mode. It undoes the width that showMessage set for the prompt and sets state
     * to 0.
     */
    private void hideMessage() {
        this.screenRenderer.resetWidth();
        this.messageShown = false;
        this.state = 0;
    }

    /**
     * Resumes auto-scroll after the menu closes, if it was on when the main menu opened and paused
     * it.
     */
    private void restartScroll() {
        if (this.autoScroll) {
            this.pendingAutoScroll = true;
            this.startScrollTask();
        }
    }

    /**
     * Flips auto-scroll on or off and starts or cancels the runner. Both flags end with the same
     * value. For example, from off, both become true and one runner is posted.
     */
    private void toggleAutoScroll() {
        this.autoScroll = !this.autoScroll;
        if (this.autoScroll) {
            this.pendingAutoScroll = true;
            this.startScrollTask();
        } else {
            this.pendingAutoScroll = false;
            this.cancelScrollTask();
        }
        this.autoScroll = this.pendingAutoScroll;
        this.redraw();
        postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Leaves for settings. The cursor is saved first, so rebuildPageData can restore the same line
     * when this page loads again.
     */
    private void openSettings() {
        this.loading = true;
        this.saveCursor();
        SettingsView settingsView = new SettingsView(this);
        this.parent.showScreen(settingsView);
    }

    /**
     * Builds the prompt message from a fixed byte prefix followed by the encoded upper limit, then
     * shows it as state 2. With pages 1 to 40 the number is 40; in line mode it is
     * bookView.lineTotal.
     */
    final void promptPageNumber() {
        byte[] text;
        if (this.rangeNumbering) {
            byte[] prefix = {2, 13, 26, -33, 2, 113, -33, 72, 95, 55, 113, -51, -51, -51, -32, 5, 88, 11, 0, 10, -33, 102,
                    109, -48, -33};
            byte[] number = ArrayUtil.numberToBytes(this.maxPage - this.minPage + 1, true);
            // The result buffer is exactly prefix plus number, and the two parts are copied back
            // to back.
            text = new byte[prefix.length + number.length];
            System.arraycopy(prefix, 0, text, 0, prefix.length);
            System.arraycopy(number, 0, text, prefix.length, number.length);
        } else {
            byte[] prefix = {2, 13, 26, -33, 2, 113, -33, 9, 79, -33, -51, -51, -51, -32, 5, 88, 11, 0, 10, -33, 102, 109,
                    -48, -33};
            byte[] number = ArrayUtil.numberToBytes(this.bookView.lineTotal, true);
            text = new byte[prefix.length + number.length];
            System.arraycopy(prefix, 0, text, 0, prefix.length);
            System.arraycopy(number, 0, text, prefix.length, number.length);
        }
        this.showMessage((byte) 2, text);
    }

    /**
     * Opens the line picker at the current line. The pickLines methods differ only in the mode
     * byte they pass, and each sets loading and saves the cursor before it leaves, as openSettings
     * does.
     */
    private void pickLinesToSms() {
        this.loading = true;
        this.saveCursor();
        LineSelectView pageView = new LineSelectView();
        pageView.open(this, (byte) 2, this.bookId, this.bookView.currentLine);
        this.parent.showScreen(pageView);
    }

    private void pickLinesToEmail() {
        this.loading = true;
        this.saveCursor();
        LineSelectView pageView = new LineSelectView();
        pageView.open(this, (byte) 1, this.bookId, this.bookView.currentLine);
        this.parent.showScreen(pageView);
    }

    private void pickLinesToFile() {
        this.loading = true;
        this.saveCursor();
        LineSelectView pageView = new LineSelectView();
        pageView.open(this, (byte) 3, this.bookId, this.bookView.currentLine);
        this.parent.showScreen(pageView);
    }

    /**
     * Opens the bookmark group list at this book id and at the line start from the renderer. The
     * cursor is saved beforehand.
     */
    private void addBookmark() {
        this.loading = true;
        this.saveCursor();
        GroupListView groupList = new GroupListView();
        groupList.openBookmarksAt(this, this.bookId, this.bookView.getLineStart());
        AppState.activity.showScreen(groupList);
    }

    /**
     * Paints the open menu into the shared bitmap. The caller must post the invalidate.
     */
    private void drawMenu() {
        this.menu.paint(new Canvas(AppState.screenBitmap));
    }

    /**
     * The menu is painted before the toolbar, so the toolbar's soft keys end up on top.
     */
    private void drawMenuAndToolbar() {
        Canvas canvas = new Canvas(AppState.screenBitmap);
        this.drawMenu();
        this.drawToolbar(canvas);
    }

    private void pickLinesToHighlight() {
        this.loading = true;
        this.saveCursor();
        LineSelectView pageView = new LineSelectView();
        pageView.open(this, (byte) 4, this.bookId, this.bookView.currentLine);
        this.parent.showScreen(pageView);
    }

    /**
     * Sets the scroll bar's colour, view height, range and thumb position from the renderer's line
     * total, lines per page and line height, then moves it to the current line.
     */
    private void applyScrollBar() {
        AppState.activity.scrollBar.setPaintColor(KineticScroller.colorMain);
        AppState.activity.scrollBar.setViewSize(4, this.contentHeight - this.stripHeight);
        AppState.activity.scrollBar.setScrollRange(this.bookView.lineTotal, this.bookView.linesPerPage, this.bookView.lineHeight);
        AppState.activity.scrollBar.scrollTo(this.bookView.currentLine);
    }

    /**
     * Switches the renderer to its next style and rebuilds the page. The line start is read before
     * nextStyle, and restorePosition maps it to the line it falls on in the new layout.
     */
    private void changeStyle() {
        int position = this.bookView.getLineStart();
        this.bookView.nextStyle();
        this.loadImageSpans();
        this.rebuildPageData();
        this.parent.pageRenderer.restorePosition(position);
        this.parent.scrollBar.scrollTo(this.bookView.currentLine);
        this.redraw();
        postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * This needs contentWidth and contentHeight from updateLayoutMetrics. audioShown is reset for
     * each page, and stripHeight is recomputed from the audio strip.
     */
    private void rebuildPageData() {
        // Renderer size comes from the last updateLayoutMetrics run. reloadPage and
        // toggleOrientation call that method before this one.
        this.bookView.setViewWidth(this.contentWidth);
        this.bookView.setTextHeight(this.contentHeight);
        byte[] pageText = this.parent.storage.readRecord(this.bookId);
        this.audioShown = false;
        // audioStrip exists only when AppState.audioStripEnabled was nonzero at construction, so every audio
        // call here and elsewhere sits behind that check or behind audioShown. Pages with bookId 0 or
        // lower never have audio.
        if (AppState.audioStripEnabled != 0 && this.bookId > 0) {
            this.audioShown = PageChecker.isPageMarked(this.bookId);
            this.stripHeight = this.audioStrip.loadTrack(this.bookId);
            this.audioStrip.drawBoard();
        } else {
            this.stripHeight = 0;
        }
        // Text is set after the strip height is known, though layout happens later in reloadText
        // or layoutMarkedLines.
        this.bookView.setText(pageText);
        if (this.hasSearchPatterns) {
            byte[] text = this.bookView.getText();
            TextMatcher searcher = new TextMatcher();
            searcher.setText(text, text.length);
            boolean rightToLeft = this.parent.storage.isFlagSet(this.bookId);
            // True when the app direction and the page's flag agree, so both are right-to-left or
            // both are not. For example, an app in right-to-left with an unflagged page gives
            // false, and the patterns are reversed.
            boolean sameDirection = AppState.rightToLeft && rightToLeft || !AppState.rightToLeft && !rightToLeft;
            for (int index = 0; index < this.searchPatterns.length; index++) {
                if (sameDirection) {
                    searcher.setPattern(this.searchPatterns[index]);
                } else {
                    // Text direction differs, so search for the reversed pattern.
                    byte[] pattern = this.searchPatterns[index];
                    // Builds a reversed copy of the pattern without changing the caller's array.
                    // For example, {1, 2, 3} becomes {3, 2, 1}.
                    byte[] reversed = new byte[pattern.length];
                    int remaining = pattern.length;
                    int position = 0;
                    while (remaining > 0) {
                        reversed[position] = pattern[remaining - 1];
                        remaining--;
                        position++;
                    }
                    searcher.setPattern(reversed);
                }
                // Each pattern is rewound so it searches the whole text. The loop ends when
                // findMatch returns -1 in slot 0.
                searcher.reset();
                while (true) {
                    int[] match = searcher.findMatch();
                    if (match[0] == -1) {
                        break;
                    }
                    // Each match gives the start and end of a mark in slots 0 and 1.
                    this.bookView.addMark(match[0], match[1]);
                }
            }
            // Lines are laid out once, after every pattern has added its marks.
            this.bookView.layoutMarkedLines();
            // With search patterns, the reader starts at the first marked line, and any savedPosition
            // given by the caller is overwritten.
            this.savedPosition = this.bookView.firstMarkedLine();
            this.parent.pageRenderer.restorePosition(this.savedPosition);
        } else {
            // Outside search mode the text is laid out normally, and the renderer returns to
            // savedPosition. That is 0 for a fresh open, or a saved value after a return from
            // another screen.
            this.bookView.reloadText();
            this.parent.pageRenderer.restorePosition(this.savedPosition);
        }
        // The scroll bar is moved to the restored line before it is configured and placed.
        this.parent.scrollBar.scrollTo(this.bookView.currentLine);
        // In landscape the bar sits at the origin of the drawing bitmap. In portrait it sits below
        // the top bar and inside the side margin.
        if (AppState.landscape) {
            this.applyScrollBar();
            AppState.activity.scrollBar.setPosition(0, 0);
        } else {
            this.applyScrollBar();
            AppState.activity.scrollBar.setPosition(AppState.sideMargin, ScreenFrame.topHeight);
        }
    }

    /**
     * Stores the line start for a later rebuild and resets the renderer before the view leaves for
     * another screen.
     */
    private void saveCursor() {
        this.savedPosition = this.bookView.getLineStart();
        this.bookView.resetState();
    }

    /**
     * Flips the global orientation and rebuilds the layout for it, keeping the reader on the same
     * text position read before the flip.
     */
    private void toggleOrientation() {
        int position = this.bookView.getLineStart();
        AppState.landscape = !AppState.landscape;
        this.updateLayoutMetrics();
        this.rebuildPageData();
        this.parent.pageRenderer.restorePosition(position);
        this.parent.scrollBar.scrollTo(this.bookView.currentLine - 1);
        this.redraw();
        postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Computes the text area and drawing margins for the current orientation. Landscape sizes come
     * from swapped screen sides, because redraw draws into a bitmap that is later rotated. In
     * portrait, with screenWidth 320 and sideMargin 10, contentWidth is 320 - 20 - 8 = 292.
     */
    private void updateLayoutMetrics() {
        if (AppState.landscape) {
            this.contentWidth = AppState.screenHeight - ScreenFrame.bottomHeight - 4 - 4;
            this.contentHeight = AppState.screenWidth;
        } else {
            this.contentWidth = AppState.screenWidth - AppState.sideMargin * 2 - 4 - 4;
            this.contentHeight = AppState.screenHeight - ScreenFrame.topHeight - ScreenFrame.bottomHeight;
        }
        // The audio strip is always taken off the height, whatever the orientation.
        this.contentHeight -= this.stripHeight;
        // In landscape the text starts at the top of the rotated bitmap, with no frame bar above
        // it.
        if (AppState.landscape) {
            this.topMargin = 0;
            // When recordRtl is set, the text starts closer to the left edge: 2 instead of 6, plus
            // the side margin in portrait.
            if (AppState.recordRtl) {
                this.leftMargin = 2;
            } else {
                this.leftMargin = 6;
            }
        } else {
            this.topMargin = ScreenFrame.topHeight;
            if (AppState.recordRtl) {
                this.leftMargin = AppState.sideMargin + 2;
            } else {
                this.leftMargin = AppState.sideMargin + 4 + 2;
            }
        }
    }

    /**
     * Shows the fixed notice as message state 5. A select key or a tap dismisses it and then sends
     * key 23 to the audio strip.
     */
    public final void showNotice() {
        this.showMessage((byte) 5,
                new byte[]{5, 110, 95, 112, -33, 29, 22, 13, 0, 28, -33, 68, 22, 1, -54, -33, 98, 1, 10, 12, -33, 2,
                113, -33, 3, 58, 16, -33, 0, 32, 112, -33, 18, 1, 32, 109, -33, 72, 27, 5, 31, -33, 24, 22, 31, -33, 2,
                1, 68, 11, -51});
    }

    /**
     * Handles one key code. While loading, every key is ignored. Otherwise the open menu takes
     * priority, then a shown message, then normal reading.
     */
    protected final void onKeyAction(int key) {
        if (!this.loading) {

            int selectedIndex;
            byte[][] menuData;
            byte[][] menuTable;
            if (this.menuOpen) {
                byte actions;
                // These codes close the menu without an action. Auto-scroll that the main menu
                // paused resumes.
                switch (key) {
                    case -22:
                    case 2:
                    case 4:
                        this.menuOpen = false;
                        this.menu.releasePendingTask();
                        this.restartScroll();
                        this.redraw();
                        postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        return;
                    case -21:
                    case 1:
                    case 23:
                        // The selected row is read before the menu is reset. menuIds turns the row
                        // into an action id.
                        selectedIndex = this.menu.getSelected();
                        this.menu.releasePendingTask();
                        this.menu.reset();
                        this.menuOpen = false;
                        // Ids 2, 3 and 4 open submenus in place and keep the menu open. Every
                        // other id closes the menu and acts.
                        switch (menuIds[selectedIndex]) {
                            case 0:
                                this.changeStyle();
                                this.restartScroll();
                                return;
                            case 1:
                                this.toggleOrientation();
                                this.restartScroll();
                                return;
                            // The actions submenu has 3 entries with search patterns and 4 without. A
                            // fifth is added when there are no search patterns and audio is shown. For
                            // example: 6, 7, 8, then 9 or 10, then 11 or 12.
                            case 2:
                                this.menuOpen = true;
                                this.redraw();
                                if (hasSearchPatterns) {
                                    actions = 3;
                                } else {
                                    actions = 4;
                                }

                                if (!hasSearchPatterns && AppState.audioStripEnabled != 0 && this.audioShown) {
                                    ++actions;
                                }

                                // Example: with no search patterns, auto-scroll on, audio shown
                                // and the timer enabled, the rows are ids 6, 7, 8, 10 and 12.
                                this.menuIds = new byte[actions];
                                menuIds[0] = 6;
                                menuIds[1] = 7;
                                menuIds[2] = 8;
                                if (!hasSearchPatterns) {
                                    if (autoScroll) {
                                        menuIds[3] = 10;
                                    } else {
                                        menuIds[3] = 9;
                                    }

                                    if (AppState.audioStripEnabled != 0 && audioShown) {
                                        if (this.audioStrip.isTimerEnabled()) {
                                            menuIds[4] = 12;
                                        } else {
                                            menuIds[4] = 11;
                                        }
                                    }
                                }

                                menuData = new byte[actions][];
                                menuTable = getMenuTable();

                                for (int index = 0; index < actions; ++index) {
                                    menuData[index] = menuTable[this.menuIds[index]];
                                }

                                this.menu.setBackgroundRes(PagedListView.colorHighlight);
                                this.menu.setSelectionRes(PagedListView.colorNormal);

                                this.menu.init(this, actions);
                                this.menu.setTexts(menuData);
                                this.drawMenuAndToolbar();
                                postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                return;
                            case 3:
                                // Id 3 replaces the menu with the two-row go-to submenu.
                                this.menuOpen = true;
                                this.redraw();
                                this.showGoToMenu();
                                this.drawMenuAndToolbar();
                                postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                return;
                            case 4:
                                this.menuOpen = true;
                                this.redraw();
                                // The rows are ids 15, 17 and 16, so the second row goes to
                                // pickLinesToFile and the third to pickLinesToEmail.
                                this.menuIds = new byte[3];
                                this.menuIds[0] = 15;
                                this.menuIds[1] = 17;
                                this.menuIds[2] = 16;
                                menuData = new byte[3][];
                                menuTable = getMenuTable();

                                for (int index = 0; index < 3; ++index) {
                                    menuData[index] = menuTable[this.menuIds[index]];
                                }

                                this.menu.setBackgroundRes(PagedListView.colorHighlight);
                                this.menu.setSelectionRes(PagedListView.colorNormal);

                                this.menu.init(this, 3);
                                this.menu.setTexts(menuData);
                                this.drawMenuAndToolbar();
                                postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                return;
                            case 5:
                                this.openSettings();
                                return;
                            case 6:
                                this.addBookmark();
                                return;
                            case 7:
                                // Id 7 opens the line picker with mode 5. This is done inline, in
                                // the same way as the pickLines methods.
                                this.loading = true;
                                this.saveCursor();
                                LineSelectView pageView = new LineSelectView();
                                pageView.open(this, (byte) 5, this.bookId, this.bookView.currentLine);
                                this.parent.showScreen(pageView);
                                return;
                            case 8:
                                this.pickLinesToHighlight();
                                return;
                            // Both ids toggle auto-scroll. The action submenu shows 10 when it is
                            // on and 9 when it is off.
                            case 9:
                            case 10:
                                this.toggleAutoScroll();
                                return;
                            // Ids 11 and 12 turn the audio strip's timer on or off. These rows are
                            // only listed when audio is shown.
                            case 11:
                                audioStrip.setTimerEnabled(true);
                                audioStrip.start();
                                return;
                            case 12:
                                audioStrip.setTimerEnabled(false);
                                audioStrip.refresh();
                                return;
                            // Both ids open the number prompt. 13 counts lines in this page and 14
                            // counts pages.
                            case 13:
                                this.rangeNumbering = false;
                                this.promptPageNumber();
                                return;
                            case 14:
                                this.rangeNumbering = true;
                                this.promptPageNumber();
                                return;
                            case 15:
                                this.pickLinesToSms();
                                return;
                            case 16:
                                this.pickLinesToEmail();
                                return;
                            case 17:
                                this.pickLinesToFile();
                                return;
                            case 18:
                                this.loading = true;
                                this.saveCursor();
                                // Setting recordRtl changes leftMargin the next time
                                // updateLayoutMetrics runs.
                                AppState.recordRtl = true;
                                // Opens another page view with fixed arguments. This view is
                                // passed as its parent, so that view can return here.
                                KatebPageView page = new KatebPageView(AppState.activity, this, (byte) 5);
                                page.openFile(3, 12, "mth.da/2/1");
                                AppState.activity.showScreen(page);
                                return;
                            default:
                                return;
                        }
                    // These codes move the menu selection. Only the menu is repainted, not the
                    // page under it.
                    case 19:
                        this.menu.movePrevious();
                        this.drawMenu();
                        postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        return;
                    case 20:
                        this.menu.moveNext();
                        this.drawMenu();
                        postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        return;
                    default:
                        return;
                }
            } else if (this.messageShown) {
                switch (this.state) {
                    case -21:
                    case 1:
                    case 23:
                        this.hideMessage();
                        postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        return;
                    // Number prompt: a cancel code, a confirm code, or an edit key that goes to
                    // the input field.
                    case 2:
                        switch (key) {
                            case -22:
                            case 2:
                                // The field is cleared on cancel. A direct-jump view leaves the
                                // screen, since no page was picked; otherwise the page is redrawn
                                // without the prompt.
                                this.inputField.stopBlink();
                                this.inputField.setText("", this.inputField.getSelectedIndex());
                                this.hideMessage();
                                if (this.directJump) {
                                    this.exitPage();
                                    return;
                                } else {
                                    this.redraw();
                                    break;
                                }
                            case -21:
                            case 1:
                            case 23:
                                // An empty entry leaves the prompt open. The field is emptied
                                // either way.
                                selectedIndex = this.inputField.getSelectedIndex();
                                String entered = this.inputField.getText(selectedIndex);
                                this.inputField.setText("", this.inputField.getSelectedIndex());
                                if (entered.length() > 0) {
                                    this.inputField.stopBlink();
                                    this.hideMessage();
                                    if (this.rangeNumbering) {
                                        // With minPage 1, the entry is the page number itself.
                                        // Entering 7 loads page 7.
                                        this.currentPage = Integer.parseInt(entered);
                                        this.reloadPage();
                                        // The direct-jump load skipped its redraw, so the page is
                                        // drawn here.
                                        if (this.directJump) {
                                            this.redraw();
                                        }

                                        // directJump is still true during the reloadPage above, so
                                        // that load skips the title text. Clearing it afterwards
                                        // makes later prompts behave as normal jumps instead of
                                        // leaving the screen on cancel.
                                        this.directJump = false;
                                        // The strip height is refreshed after the jump for the new
                                        // page's audio.
                                        if (AppState.audioStripEnabled != 0 && audioShown) {
                                            stripHeight = audioStrip.loadTrack(bookId);
                                            audioStrip.drawBoard();
                                        } else {
                                            stripHeight = 0;
                                        }
                                    } else {
                                        this.seekToLine(Integer.parseInt(entered) - 1);
                                    }

                                    postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                }
                                return;
                            default:
                                // Other keys edit the field. Slot 0 is then clamped to the allowed
                                // count. For example, with a limit of 120, typing 150 becomes 120
                                // and typing 0 clears the field.
                                this.inputField.handleKey(key);
                                selectedIndex = this.inputField.getSelectedIndex();
                                String typed = this.inputField.getText(selectedIndex);
                                if (typed.length() > 0) {
                                    int value = Integer.parseInt(typed);
                                    switch (selectedIndex) {
                                        case 0:
                                            int limit;
                                            if (this.rangeNumbering) {
                                                limit = this.maxPage - this.minPage + 1;
                                            } else {
                                                limit = this.bookView.lineTotal;
                                            }

                                            if (value > limit) {
                                                this.inputField.setText(Integer.toString(limit), selectedIndex);
                                            } else if (value == 0) {
                                                this.inputField.setText("", selectedIndex);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                        }

                        // Reached after a cancel without direct jump and after each edit key, so
                        // the box is repainted.
                        postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        return;
                    // Notice states 4 and 5 are closed only by select codes. Other keys are
                    // dropped.
                    case 4:
                    case 5:
                        switch (key) {
                            case -21:
                            case 1:
                            case 23:
                                this.hideMessage();
                                postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                // After the notice is dismissed, the audio strip receives key 23.
                                audioStrip.onKey(23);
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
            } else {
                // Codes 7 to 18 are reader shortcuts. They run only when no audio is playing. Any
                // menu flag is cleared first. The key still goes on to the strip check below.
                if (key >= 7 && key <= 18 && (!this.audioShown || !audioStrip.isRunning())) {
                    this.menuOpen = false;
                    switch (key) {
                        case 7:
                            this.openSettings();
                            break;
                        case 8:
                            // Key 8 moves back within the page through the shared renderer. The
                            // scroll target is clamped so it never goes below 0: currentLine 5
                            // gives 4, and currentLine 0 gives 0.
                            if (this.parent.pageRenderer.previousPage()) {
                                if (this.bookView.currentLine > 1) {
                                    this.parent.scrollBar.scrollTo(this.bookView.currentLine - 1);
                                    this.redraw();
                                    postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                } else {
                                    this.parent.scrollBar.scrollTo(0);
                                    this.redraw();
                                    postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                }
                            }
                            break;
                        case 9:
                            this.toggleAutoScroll();
                            break;
                        case 10:
                            // Key 10 moves forward within the page in the same way, with the
                            // scroll bar one line behind currentLine.
                            if (this.parent.pageRenderer.nextPage()) {
                                this.parent.scrollBar.scrollTo(this.bookView.currentLine - 1);
                                this.redraw();
                                postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                            }
                            break;
                        case 11:
                            this.addBookmark();
                            break;
                        case 12:
                            this.pickLinesToHighlight();
                            break;
                        case 13:
                            // The go-to submenu is not offered with search patterns, because in
                            // that mode currentPage indexes search hits rather than pages.
                            if (!this.hasSearchPatterns) {
                                this.menuOpen = true;
                                this.showGoToMenu();
                                this.drawMenuAndToolbar();
                                postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                            }
                            break;
                        case 14:
                            this.pickLinesToSms();
                            break;
                        case 15:
                            this.pickLinesToFile();
                            break;
                        case 16:
                            this.pickLinesToEmail();
                            break;
                        case 17:
                            this.changeStyle();
                            break;
                        case 18:
                            this.toggleOrientation();
                            break;
                        default:
                            break;
                    }
                }

                // The audio strip gets each key first, except the select and back codes, which always
                // reach the reader. If onKey reports the key as handled, the reader does nothing
                // with it.
                if (AppState.audioStripEnabled == 0 || !audioShown || key == 1 || key == -21 || key == 2 || key == -22 || !audioStrip.onKey(key)) {
                    // Back codes leave the page, select codes open the main menu, and codes 19 to
                    // 22 move by line or page.
                    switch (key) {
                        case -22:
                        case 2:
                            this.exitPage();
                            break;
                        case -21:
                        case 1:
                        case 23:
                            if (!menuOpen) {
                                // Opening the menu pauses playing audio and auto-scroll. The saved
                                // flag lets restartScroll resume scrolling when the menu closes.
                                if (this.audioShown && audioStrip.isRunning()) {
                                    this.audioStrip.togglePlay();
                                }
                                autoScroll = pendingAutoScroll;
                                this.cancelScrollTask();
                                pendingAutoScroll = false;
                                this.menuOpen = true;
                                // The main menu always has 7 rows. Only slot 3 differs: search
                                // hits get 13, the line prompt, and other pages get 3, the go-to
                                // submenu.
                                this.menuIds = new byte[7];
                                menuIds[0] = 0;
                                menuIds[1] = 1;
                                menuIds[2] = 2;
                                if (hasSearchPatterns) {
                                    menuIds[3] = 13;
                                } else {
                                    menuIds[3] = 3;
                                }
                                menuIds[4] = 4;
                                menuIds[5] = 5;
                                menuIds[6] = 18;
                                menuData = new byte[7][];
                                menuTable = getMenuTable();

                                for (int index = 0; index < 7; ++index) {
                                    menuData[index] = menuTable[this.menuIds[index]];
                                }

                                this.menu.setBackgroundRes(PagedListView.colorHighlight);
                                this.menu.setSelectionRes(PagedListView.colorNormal);

                                this.menu.init(this, 7);
                                this.menu.setTexts(menuData);
                                this.drawMenuAndToolbar();
                                postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                            }
                            break;
                        // In landscape, the page is drawn rotated, so codes 19 and 20 turn pages
                        // and 21 and 22 move lines. Portrait does the reverse.
                        case 19:
                            if (AppState.landscape) {
                                previousPage();
                            } else {
                                lineUp();
                            }
                            break;
                        case 20:
                            if (AppState.landscape) {
                                nextPage();
                            } else {
                                lineDown();
                            }
                            break;
                        case 21:
                            if (AppState.landscape) {
                                lineDown();
                            } else {
                                previousPage();
                            }
                            break;
                        case 22:
                            if (AppState.landscape) {
                                lineUp();
                            } else {
                                nextPage();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Opens at a page and then restores a saved position. The position is set after initPage
     * because initPage zeroes it.
     */
    public final void openAt(int currentPage, int maxPage, int savedPosition, BaseView previousScreen) {
        initPage(currentPage, maxPage, previousScreen);
        this.savedPosition = savedPosition;
    }

    /**
     * Plain open at a page in 1..pageCount, starting from position 0.
     */
    public final void openPage(int page, int pageCount, BaseView previousScreen) {
        initPage(page, pageCount, previousScreen);
    }

    /**
     * Every pattern in searchPatterns is searched and marked when the page is built.
     */
    public final void openWithData(int currentPage, int maxPage, byte[][] searchPatterns, BaseView previousScreen) {
        initPage(currentPage, maxPage, previousScreen);
        this.hasSearchPatterns = true;
        this.searchPatterns = searchPatterns;
    }

    /**
     * The view opens at position 0 with pageCount as the upper bound. directJump makes
     * finishLoading ask for a number at once.
     */
    public final void openPagePrompt(int pageCount, BaseView previousScreen) {
        initPage(0, pageCount, previousScreen);
        this.directJump = true;
        this.rangeNumbering = true;
    }

    public final int getBookId() {
        return bookId;
    }

    /**
     * Key input from outside goes through the same dispatch as keys and gestures.
     */
    protected final void handleKey(int keyCode) {
        this.onKeyAction(keyCode);
    }

    /**
     * Redraws the whole page into AppState.screenBitmap: frame, scroll bar, page text, title, soft
     * keys, then the page label and arrows. It does not invalidate the view.
     */
    public final void redraw() {
        if (AppState.landscape) {
            // In landscape a new bitmap with swapped dimensions is created, drawn as if portrait,
            // and then rotated below. The title is drawn only in portrait.
            AppState.screenBitmap = null;
            AppState.screenBitmap = Bitmap.createBitmap(AppState.screenHeight, AppState.screenWidth, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(AppState.screenBitmap);

        parent.mainMenu.drawFrame(canvas, AppState.landscape);
        parent.scrollBar.draw(canvas);
        bookView.setCanvas(canvas);

        // The renderer's shared cursor is set to this view's margins before the page is drawn,
        // because drawPage starts from it.
        PageRenderer.setCursor(leftMargin, topMargin);

        bookView.drawPage();
        if (AppState.landscape) {
            AppState.screenBitmap = ArrayUtil.rotateBitmap(AppState.screenBitmap);
            canvas = new Canvas(AppState.screenBitmap);
        }

        // The title is chosen in order: the page's own title text once a page has loaded,
        // otherwise one of two fixed titles depending on directJump.
        if (!AppState.landscape) {
            if (this.showTitle) {
                this.parent.screenFrame.drawText(canvas, this.titleText);
            } else if (this.directJump) {
                this.parent.screenFrame.drawTitle(canvas, 3);
            } else {
                this.parent.screenFrame.drawTitle(canvas, 1);
            }
        }

        int usedWidth = this.drawToolbar(canvas);
        // A single-page range shows no label or arrows.
        if (this.minPage != this.maxPage) {
            // The widest possible label uses the count on both sides. If it does not fit beside
            // the soft keys and arrows, only the current number is shown. For example, page 5 of
            // 120 gives "5/120", or "5" when space is short.
            String widest = this.maxPage - this.minPage + 1 + "/" + (this.maxPage - this.minPage + 1);
            String label;
            if (usedWidth + this.parent.textPainter.measure(widest) + this.parent.screenFrame.getArrowWidth() > AppState.screenWidth) {
                label = "" + (this.currentPage - this.minPage + 1);
            } else {
                label = this.currentPage - this.minPage + 1 + "/" + (this.maxPage - this.minPage + 1);
            }

            int labelWidth = this.parent.textPainter.measure(label) + 4;
            // On the first page the first flag is false; on the last page the second flag is
            // false. The label width plus 4 pixels is passed so the arrows clear the text.
            if (this.currentPage == this.minPage) {
                this.parent.screenFrame.drawArrows(canvas, false, true, labelWidth);
            } else if (this.currentPage == this.maxPage) {
                this.parent.screenFrame.drawArrows(canvas, true, false, labelWidth);
            } else {
                this.parent.screenFrame.drawArrows(canvas, true, true, labelWidth);
            }

            int labelX = (AppState.screenWidth - this.parent.textPainter.measure(label)) / 2;
            // The label is centred vertically in the bottom bar. With screenHeight 480,
            // bottomHeight 40 and charHeight 20, labelY is 480 - 10 - 20 = 450.
            int labelY = AppState.screenHeight - (ScreenFrame.bottomHeight - this.parent.textPainter.getCharHeight()) / 2 - this.parent.textPainter.getCharHeight();

            if (AppState.centerText) {
                this.parent.textPainter.drawText(canvas, label, labelX, labelY, (byte) 0);
            } else {
                this.parent.textPainter.drawText(canvas, label, labelX, labelY, (byte) 2);
            }
        }

    }

    /**
     * Loads the page before the current one and returns whether it moved. On the first page it
     * returns false without reloading. Audio resume and auto-scroll re-arming follow the same
     * rules as nextPage.
     */
    public final boolean previousPage() {
        if (this.audioShown && this.audioStrip.isRunning()) {
            this.playbackPending = true;
        }

        // audioShown is captured before reloadPage because rebuildPageData resets it for the new
        // page. Playback restarts only when the page just left had no audio and a pause was
        // recorded.
        boolean wasAudioShown = this.audioShown;
        boolean moved;
        if (currentPage > minPage) {
            --currentPage;
            this.reloadPage();
            moved = true;
        } else {
            moved = false;
        }

        if (moved && !wasAudioShown && this.playbackPending) {
            this.playbackPending = false;
            this.audioStrip.startPlayback();
            this.audioStrip.drawBoard();
        }

        // The auto-scroll step is re-armed after each page turn. The previous task is cancelled
        // first, so only one runner is ever posted.
        if (this.pendingAutoScroll) {
            this.cancelScrollTask();
            this.startScrollTask();
        }

        return moved;
    }

    /**
     * Loads the next page and returns whether it moved. Example: page 3 plays audio, so turning to
     * page 4 sets playbackPending, but wasAudioShown is true and nothing starts. Turning from page
     * 4, which has no audio, to page 5 finds the flag set and starts playback.
     */
    public final boolean nextPage() {
        if (this.audioShown && this.audioStrip.isRunning()) {
            this.playbackPending = true;
        }

        boolean wasAudioShown = this.audioShown;
        boolean moved;
        if (currentPage < maxPage) {
            ++currentPage;
            this.reloadPage();
            moved = true;
        } else {
            moved = false;
        }

        if (moved && !wasAudioShown && this.playbackPending) {
            this.playbackPending = false;
            this.audioStrip.startPlayback();
            this.audioStrip.drawBoard();
        }

        // The runner is re-armed even when no page was left at the end. In that case auto-scroll
        // keeps trying at the same delay.
        if (this.pendingAutoScroll) {
            this.cancelScrollTask();
            this.startScrollTask();
        }

        return moved;
    }

    /**
     * The next successful page turn from a page without audio will restart playback.
     */
    public final void onTrackComplete() {
        this.playbackPending = true;
        this.audioStrip.nextTrack();
    }

    /**
     * Moves the view down one line unless the renderer reports it is at the end, and nudges the
     * scroll bar toward the end.
     */
    public final void lineDown() {
        if (!this.bookView.atEnd) {
            this.bookView.nextLine();
            this.parent.scrollBar.scrollTowardEnd();
            this.redraw();
            postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // Three modes. While progress shows, only progress is painted. When loading has just been
        // raised, progress is shown and one loader thread starts. Otherwise the finished bitmap
        // and overlays are drawn.
        if (this.loadingShown) {
            this.parent.progress.draw(canvas);
        } else if (this.loading) {
            this.loadingShown = true;
            this.parent.progress.show(this, 3);
            new Thread(new PageLoader(this)).start();
        } else {
            AppState.activity.painter.drawBitmap(canvas, AppState.screenBitmap, 0, 0);
            // The menu selection is painted over the bitmap only while the menu has a pending
            // task.
            if (this.menu.hasPendingTask()) {
                this.menu.drawSelection(canvas);
            }

            if (AppState.audioStripEnabled != 0 && this.audioShown) {
                if (AppState.landscape) {
                    // In landscape the strip's bitmap is rotated, placed at x 0, and centred along the
                    // axis above the bottom bar.
                    AppState.activity.painter.drawBitmap(canvas, ArrayUtil.rotateBitmap(this.audioStrip.getBitmap()), 0, (AppState.screenHeight - ScreenFrame.bottomHeight - this.audioStrip.getBoardWidth()) / 2);
                } else {
                    // In portrait the strip is centred horizontally and sits on top of the bottom
                    // bar. With screenWidth 320 and a board 300 wide, x is 10.
                    AppState.activity.painter.drawBitmap(canvas, this.audioStrip.getBitmap(), (AppState.screenWidth - this.audioStrip.getBoardWidth()) / 2, AppState.screenHeight - ScreenFrame.bottomHeight - this.audioStrip.getBoardHeight());
                }
            }

            if (this.messageShown) {
                // Notices are painted by the frame renderer. The prompt's frame is already in the
                // bitmap from showMessage, so only the input field, icon and keypad are added on
                // top.
                if (this.state != 2) {
                    this.screenRenderer.draw(canvas);
                }

                if (this.state == 2) {
                    this.inputField.draw(canvas);
                    if (GestureDetector.enabled) {
                        AppState.activity.painter.drawBitmap(canvas, AppState.iconBitmap, this.iconX, this.iconY);
                        if (this.keypadVisible) {
                            this.keypad.draw(canvas);
                        }
                    }
                }
            }

        }
    }

    /**
     * Responds only when this is the current screen, the new size is the stored screen size with
     * its sides swapped, and no load is running. The page is then rebuilt for the new shape.
     */
    @Override
    protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (this.parent.currentScreen() == this && width == AppState.screenHeight && height == AppState.screenWidth && !this.loading) {
            if (this.menuOpen) {
                this.menuOpen = false;
                this.menu.releasePendingTask();
            }

            // Progress display stays on during the rebuild, so onDraw does not draw a partly built
            // page.
            this.loadingShown = true;
            this.parent.mainMenu.initSize(width, height, this, 2);
            // Orientation is set to landscape and then flipped by toggleOrientation, so the page
            // is rebuilt with landscape off.
            AppState.landscape = true;
            this.toggleOrientation();
            // An open number prompt is built again, so its box is placed for the new size.
            if (this.messageShown) {
                switch (this.state) {
                    case 2:
                        this.promptPageNumber();
                        break;
                    default:
                        break;
                }
            }

            if (this.audioShown) {
                this.stripHeight = this.audioStrip.recalculateSize();
            } else {
                this.stripHeight = 0;
            }

            this.parent.progress.advance();
            this.loadingShown = false;
            postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    /**
     * Turns touches into actions and always returns true, so every touch event is consumed here.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        int x = Math.round(motionEvent.getX());
        int y = Math.round(motionEvent.getY());

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                parent.gestureDetector.setDownPoint(x, y);
                int inputX = this.inputField.getX();
                int inputY = this.inputField.getY();
                // During the number prompt with gestures on, a touch strictly inside the input box
                // toggles the keypad and resets its offsets to 1.
                if (this.state == 2 && GestureDetector.enabled && x > inputX && y > inputY && x < inputX + this.boxWidth && y < inputY + this.boxHeight) {
                    this.keypadVisible = !this.keypadVisible;
                    this.keypad.setup((byte) 1, this);
                    this.keypad.setOffsetX(1);
                    this.keypad.setOffsetY(1);
                    postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                }
                break;
            case MotionEvent.ACTION_UP:
                // Taps and short gestures are handled only when the gesture detector has not
                // recorded a swipe for this touch.
                if (!AppState.activity.gestureDetector.isSwipeDetected()) {
                    parent.gestureDetector.setCurrentPoint(x, y);
                    gesture:
                    {
                        // A plain break leaves the switch and continues to the menu, line and strip
                        // hit handling. "break gesture" skips that handling. Codes 31 to 33 are
                        // turned into key actions instead.
                        switch (parent.gestureDetector.detectGesture()) {
                            case 10:
                                // A tap only counts in landscape.
                                if (AppState.landscape) {
                                    break;
                                }
                                break gesture;
                            case 20:
                                break;
                            case 31:
                                this.onKeyAction(1);
                                break gesture;
                            case 32:
                                this.onKeyAction(23);
                                break gesture;
                            case 33:
                                this.onKeyAction(2);
                                break gesture;
                            default:
                                break gesture;
                        }
                        // With the menu open, tapping the selected row confirms it as key 23.
                        // Tapping another row repaints the menu. Taps outside all rows are
                        // ignored.
                        if (this.menuOpen) {
                            int selectedIndex = this.menu.getSelected();
                            int hitIndex = this.menu.indexAt(x, y);
                            if (hitIndex != -1) {
                                if (hitIndex == selectedIndex) {
                                    this.onKeyAction(23);
                                } else {
                                    this.drawMenu();
                                    postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                }
                            }
                        } else if (!this.messageShown) {
                            boolean handled;
                            if (AppState.landscape) {
                                // In landscape, touches within stripHeight of the left edge belong to
                                // the audio strip and fall through to audioStrip.onTouch.
                                if (x > this.stripHeight) {
                                    // In landscape, line rows run along x from the right edge.
                                    // With screenWidth 320, x 280 and lineHeight 20, the target is
                                    // currentLine + 2.
                                    if (this.seekToLine((AppState.screenWidth - x) / this.bookView.lineHeight + this.bookView.currentLine)) {
                                        postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                    }
                                    handled = true;
                                } else {
                                    handled = false;
                                }
                            } else if (y < AppState.screenHeight - ScreenFrame.bottomHeight - this.stripHeight) {
                                // In portrait, rows start below the top bar. With topHeight 40,
                                // lineHeight 20 and y 100, the target is currentLine + 3.
                                if (this.seekToLine((y - ScreenFrame.topHeight) / this.bookView.lineHeight + this.bookView.currentLine)) {
                                    postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                }
                                handled = true;
                            } else {
                                handled = false;
                            }
                            // Touches outside the text area go to the audio strip, but only when a
                            // strip is shown.
                            if (!handled && this.audioShown) {
                                this.audioStrip.onTouch(x, y);
                            }
                        }
                    }
                    // The keypad is checked after the gesture block, even when that block was
                    // skipped. Codes 300 to 302 are ignored, 314 becomes key -8, and any other
                    // code is passed on as a key.
                    if (this.keypadVisible) {
                        int keyCode = this.keypad.getKeyAt(x, y);
                        if (keyCode != 300 && keyCode != 301 && keyCode != 302) {
                            if (keyCode == 314) {
                                this.onKeyAction(-8);
                            } else {
                                this.onKeyAction(keyCode);
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                parent.gestureDetector.moveCurrentPoint(x, y);
                // Drags are turned into key codes as they are detected: gesture 21 becomes 20, 22
                // becomes 22, 23 becomes 19 and 24 becomes 21.
                switch (parent.gestureDetector.detectGesture()) {
                    case 21:
                        this.onKeyAction(20);
                        break;
                    case 22:
                        this.onKeyAction(22);
                        break;
                    case 23:
                        this.onKeyAction(19);
                        break;
                    case 24:
                        this.onKeyAction(21);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return true;
    }
}
