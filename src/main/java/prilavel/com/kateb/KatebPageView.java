/*
 * Shows paged text either from numbered records of a stored file or from one in-memory byte page,
 * and handles key and touch input for it. The constructor takes the shared renderer, list menu and
 * overlay from Kateb. openFile or openData then sets the page range and builds the menu. The first
 * onDraw while loading shows progress and starts a ScreenTask thread. Later draws copy
 * AppState.screenBitmap to the screen. Each content change follows the same order: computeLayout
 * when the size changes, reloadPage, drawPage into the bitmap, then postInvalidateRect. The order
 * matters because each step reads state the previous one set.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * Page view over paged text. It shows either pages of a named file (openFile) or one in-memory
 * byte page (openData, used by mode 18). Pages are drawn into the shared AppState.screenBitmap,
 * which onDraw copies to the screen.
 */
public final class KatebPageView extends BaseView {

    /**
     * Selects the title, the back target type and the menu set. Mode 18 is the in-memory page with
     * save, SMS and e-mail actions.
     */
    private byte mode;
    /**
     * Line-start position that reloadPage restores. Only sendBySms and sendByEmail set it, so it
     * is 0 otherwise.
     */
    private int savedPosition;
    /**
     * openFile and openData always set this to 1. prevPage and nextPage keep currentPage between
     * firstPage and lastPage.
     */
    private int firstPage;
    int currentPage;
    private int lastPage;
    private boolean menuVisible;
    Kateb kateb;
    private PagedListView menu;
    /**
     * Cast to BaseView, LessonView or GroupListView by mode when the back key leaves this view.
     */
    private Object previousScreen;
    private View.OnKeyListener keyListener;
    /**
     * Set by computeLayout and passed to the renderer by reloadPage.
     */
    private int contentHeight;
    private int contentWidth;
    private int offsetX;         // X position of the page within the screen buffer
    private int offsetY;         // Y position of the page within the screen buffer

    /**
     * Set from kateb.pageRenderer in the constructor. The code below reaches the renderer through
     * either name.
     */
    private PageRenderer layout;
    /**
     * Filled by saveToFile before its ResultTask thread starts. clearDecodedText resets it.
     */
    String decodedText;
    boolean loading; // Flag indicating text is loading
    private byte[] rawData; // Raw page data
    private String fileName;
    FrameRenderer overlay;
    boolean loadingShown; // Set once the loading indicator has been started
    boolean overlayShown; // Whether overlay is currently displayed

    public KatebPageView(Kateb kateb, Object previousScreen, byte mode) {
        // Starting in the loading state makes the first onDraw start the background load and makes
        // handleKey ignore input until it ends.
        loading = true;
        menuVisible = false;
        loadingShown = false;
        overlayShown = false;
        savedPosition = 0;
        keyListener = new KatebPageKeyListener(this);
        AppState.activity.getApplication();
        setOnKeyListener(keyListener);
        this.kateb = kateb;
        this.previousScreen = previousScreen;
        layout = this.kateb.pageRenderer;
        this.mode = mode;
        menu = this.kateb.listView;
        overlay = this.kateb.frameRenderer;
    }

    // Lays out, loads and draws the content, then leaves the loading state
    static void initializeContent(KatebPageView view) {
        // The progress indicator advances once before the layout and page load and once before the
        // first draw. computeLayout must come before reloadPage, which hands contentWidth and
        // contentHeight to the renderer.
        view.kateb.progress.advance();
        view.computeLayout();
        view.reloadPage();
        view.kateb.progress.advance();
        view.drawPage();
        // Clearing loading lets onDraw paint the bitmap and handleKey accept input. Resetting
        // loadingShown means a later loading phase starts a new indicator and thread.
        view.loading = false;
        view.loadingShown = false;
        BaseView.postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
    }

    static void showOverlay(KatebPageView view, byte[] data) {
        // While the flag is set, onDraw paints the overlay over the page, unless the menu has a
        // pending task. The next key press only dismisses it.
        view.overlayShown = true;
        view.overlay.setup(view, data, (byte) 2, (byte) 1);
    }

    /**
     * Always returns null, so a caller can clear the text and use the result in one expression.
     */
    static String clearDecodedText(KatebPageView view) {
        view.decodedText = null;
        return null;
    }

    // --- Handle key press / tap ---
    // keyCode: input key code
    protected final void handleKey(int keyCode) {
        // Keys arriving during loading, or while a compose screen has set loading, are dropped.
        if (loading) return;
        // With the overlay shown, any key only hides it and repaints. The key is not otherwise
        // acted on.
        if (overlayShown) {
            overlayShown = false;
            postInvalidateRect(0, 0, getWidth(), getHeight());
            return;
        }
        // Codes 7 to 18 are shortcuts. Most cases leave the labelled block and continue to the
        // menu and navigation handling below with the same key code. While the menu is open, such
        // a key reaches that handling's final else and closes the menu.
        shortcuts:
        {
            if (keyCode >= 7 && keyCode <= 18) {
                switch (keyCode) {
                    case 10:
                        // The renderer returns true only when it moved to another screenful. The
                        // scroll bar then goes to the line before currentLine.
                        if (kateb.pageRenderer.nextPage()) {
                            kateb.scrollBar.scrollTo(layout.currentLine - 1);
                            drawPage();
                            postInvalidateRect(0, 0, getWidth(), getHeight());
                        }
                        break shortcuts;
                    case 8:
                        if (kateb.pageRenderer.previousPage()) {
                            // Clamps the bar at 0. For example, currentLine 1 scrolls to 0 and
                            // currentLine 5 scrolls to 4.
                            if (layout.currentLine > 1)
                                kateb.scrollBar.scrollTo(layout.currentLine - 1);
                            else
                                kateb.scrollBar.scrollTo(0);
                            drawPage();
                            postInvalidateRect(0, 0, getWidth(), getHeight());
                        }
                        break shortcuts;
                    case 14:
                        // Code 14 leaves only the switch, not the block, so it reaches the mode-18
                        // SMS send below.
                        break;
                    case 15:
                        // Save and e-mail act only on the in-memory page. In other modes these
                        // keys do nothing here.
                        if (mode == 18)
                            saveToFile();
                        break shortcuts;
                    case 16:
                        if (mode == 18)
                            sendByEmail();
                        break shortcuts;

                    case 17:
                        // The menu flag is cleared first so the redraw inside changeStyle or
                        // toggleOrientation paints soft keys for the closed menu.
                        menuVisible = false;
                        changeStyle();
                        break shortcuts;

                    case 18:
                        menuVisible = false;
                        toggleOrientation();
                        break shortcuts;
                    default:
                        break shortcuts;
                }
                if (mode == 18)
                    sendBySms();
            }
        }

        // While the menu is open, 19 and 20 move the selection and paint the menu over the current
        // bitmap. 23, 1 and -21 confirm the selection. Any other key closes the menu and redraws
        // the page to erase it.
        if (menuVisible) {
            if (keyCode == 19) {
                menu.movePrevious();
                drawMenu();
                postInvalidateRect(0, 0, getWidth(), getHeight());
            } else if (keyCode == 20) {
                menu.moveNext();
                drawMenu();
                postInvalidateRect(0, 0, getWidth(), getHeight());
            } else if (keyCode == 23 || keyCode == 1 || keyCode == -21) {
                // The selection is read before releasePendingTask and before the flag is cleared.
                int selected = menu.getSelected();
                menu.releasePendingTask();
                menuVisible = false;
                // Mode 18 offers five entries, mapped to selections 0 to 4. Other modes offer the
                // first two.
                if (mode == 18) {
                    switch (selected) {
                        case 0:
                            changeStyle();
                            break;
                        case 1:
                            toggleOrientation();
                            break;
                        case 2:
                            sendBySms();
                            break;
                        case 3:
                            // Repaints the bitmap with menuVisible now false, because saveToFile
                            // does not redraw. The other choices redraw through their own drawPage
                            // or a new screen.
                            drawPage();
                            saveToFile();
                            break;
                        case 4:
                            sendByEmail();
                            break;
                    }
                } else {
                    switch (selected) {
                        case 0:
                            changeStyle();
                            break;
                        case 1:
                            toggleOrientation();
                            break;
                    }
                }
            } else {
                menu.releasePendingTask();
                menuVisible = false;
                drawPage();
                postInvalidateRect(0, 0, getWidth(), getHeight());
            }
        } else {
            switch (keyCode) {
                case -22:
                case 2:
                    if (!menuVisible) {
                        menu.releasePendingTask();
                        // Back returns to the screen this view was opened from, cast according to
                        // mode. Modes other than 5, 6, 14 and 18 stay on this view.
                        switch (mode) {
                            case 5:
                                kateb.showScreen((BaseView) previousScreen);
                                return;
                            case 6:
                            case 14:
                                kateb.showScreen((LessonView) previousScreen);
                                return;
                            case 18:
                                kateb.showScreen((GroupListView) previousScreen);
                                return;
                        }
                    } else {
                        menuVisible = false;
                        drawPage();
                        postInvalidateRect(0, 0, getWidth(), getHeight());
                    }
                    return;
                case -21:
                case 1:
                case 23:
                    // Opens the menu by painting it over the page bitmap already drawn.
                    if (!menuVisible) {
                        menuVisible = true;
                        drawMenu();
                        postInvalidateRect(0, 0, getWidth(), getHeight());
                    }
                    return;
                case 19:
                    // In landscape the page is drawn rotated, so the arrow keys swap roles. Up and
                    // down change pages and right (22) and left (21) move a line up or down. In
                    // portrait, up and down move by line and left and right change pages.
                    if (AppState.landscape)
                        prevPage();
                    else
                        lineUp();
                    return;

                case 20:
                    if (AppState.landscape)
                        nextPage();
                    else
                        lineDown();
                    return;

                case 21:
                    if (AppState.landscape)
                        lineDown();
                    else
                        prevPage();
                    return;

                case 22:
                    if (AppState.landscape)
                        lineUp();
                    else
                        nextPage();
                    return;
            }
        }
    }

    protected final void handleKeyRepeat(int keyCode) {
        // Auto-repeat behaves exactly like a first press.
        handleKey(keyCode);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // The first draw while loading shows the progress indicator and starts the loading thread.
        // Later draws during loading only repaint the indicator.
        if (loading) {
            if (loadingShown) {
                kateb.progress.draw(canvas);
            } else {
                loadingShown = true;
                kateb.progress.show(this, 4);
                (new Thread(new ScreenTask(this))).start();
            }
        } else {
            // Once loaded, the prepared bitmap is copied at the origin. A pending menu task takes
            // precedence over the overlay.
            AppState.activity.painter.drawBitmap(canvas, AppState.screenBitmap, 0, 0);
            if (menu.hasPendingTask()) {
                menu.drawSelection(canvas);
            } else if (overlayShown) {
                overlay.draw(canvas);
            }
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Acts only when this view is current, not loading, and the new size is the screen size
        // with width and height swapped. Setting landscape to true before toggleOrientation makes
        // the toggle end in portrait, re-laid out for the new size.
        if (kateb.currentScreen() == this && w == AppState.screenHeight && h == AppState.screenWidth && !loading) {
            kateb.mainMenu.initSize(w, h, this, 1);
            setupMenu();
            kateb.progress.advance();
            loadingShown = false;
            AppState.landscape = true;
            toggleOrientation();
        }
    }

    // Saves the decoded text to a file on its own thread
    private void saveToFile() {
        // The text is decoded from data plus key and kept in decodedText for the ResultTask
        // thread.
        byte[] data = buildPayload();
        decodedText = TextUtil.decodeText(data, AppState.recordRtl);
        (new Thread(new ResultTask(this))).start();
    }

    // Build decode payload (data + key)
    private byte[] buildPayload() {
        // Reached only from mode-18 paths, where openData supplied rawData.
        byte[] key = AppState.activity.storage.readRecordFrom(1, "mth.da/2/4");
        int dataLen = rawData.length;
        // For example, 10 data bytes and a 3-byte key give 14 bytes: the separator at index 10 and
        // the key at 11 to 13.
        byte[] payload = new byte[dataLen + key.length + 1]; // data + separator + key
        System.arraycopy(rawData, 0, payload, 0, dataLen);
        payload[dataLen] = -32; // separator
        System.arraycopy(key, 0, payload, dataLen + 1, key.length);
        return payload;
    }

    // Decodes the payload and passes the text to the SMS compose view
    private void sendBySms() {
        // Setting loading blocks input here while the compose screen is shown. The saved line
        // start lets a later reloadPage return to the same text.
        loading = true;
        savedPosition = layout.getLineStart();
        byte[] data = buildPayload();
        String text = TextUtil.decodeText(data, AppState.recordRtl);
        SmsComposeView smsView = new SmsComposeView();
        smsView.init(text, this, false);
        AppState.activity.showScreen(smsView);
    }

    // Passes the payload to the e-mail compose view
    private void sendByEmail() {
        // Same position handling as sendBySms.
        loading = true;
        savedPosition = layout.getLineStart();
        // Unlike sendBySms, the payload goes to the compose view undecoded.
        byte[] data = buildPayload();
        ComposeView composeView = new ComposeView();
        composeView.setPageData(data, this);
        AppState.activity.showScreen(composeView);
    }

    // --- Applies the page layout to the scroll bar ---
    private void applyLayout() {
        AppState.activity.scrollBar.setPaintColor(KineticScroller.colorMain);
        // The bar is contentHeight long, which in portrait is the vertical extent of the page. The
        // range is lineTotal lines, of which linesPerPage are visible.
        AppState.activity.scrollBar.setViewSize(4, contentHeight);
        // Sets the range to the total line count, the visible lines per page and the pixel height
        // of one line, then places the thumb at the current line.
        AppState.activity.scrollBar.setScrollRange(layout.lineTotal, layout.linesPerPage, layout.lineHeight);
        AppState.activity.scrollBar.scrollTo(layout.currentLine);
    }

    // Switches to the next text style, keeping the same text in view
    private void changeStyle() {
        // The position is taken before nextStyle, because a new style changes the line breaks. It
        // is applied after reloadPage, so it overrides the savedPosition that reloadPage restores.
        int pos = layout.getLineStart();
        layout.nextStyle();
        reloadPage();
        kateb.pageRenderer.restorePosition(pos);
        kateb.scrollBar.scrollTo(layout.currentLine);
        drawPage();
        postInvalidateRect(0, 0, getWidth(), getHeight());
    }

    // Reload page content from file/raw data and apply to layout
    final void reloadPage() {
        // The dimensions are given before setText so that reloadText lays the text out for the
        // current size.
        layout.setViewWidth(contentWidth);
        layout.setTextHeight(contentHeight);
        byte[] data;
        // The renderer gets a copy, so rawData stays as given for buildPayload.
        if (mode == 18) {
            data = new byte[rawData.length];
            System.arraycopy(rawData, 0, data, 0, data.length);
        } else {
            // Other modes read record number currentPage from the named file.
            data = kateb.storage.readRecordFrom(currentPage, fileName);
        }
        layout.setText(data);
        layout.reloadText();
        // savedPosition stays 0 unless sendBySms or sendByEmail set it. Callers that keep
        // their own position set it again after this call.
        kateb.pageRenderer.restorePosition(savedPosition);
        kateb.scrollBar.scrollTo(layout.currentLine);
        // Both orientations apply the same layout. Only the bar's origin differs: the corner in
        // landscape, and inside the side margin and below the top frame in portrait.
        if (AppState.landscape) {
            applyLayout();
            AppState.activity.scrollBar.setPosition(0, 0);
        } else {
            applyLayout();
            AppState.activity.scrollBar.setPosition(AppState.sideMargin, ScreenFrame.topHeight);
        }
    }

    // --- Toggle portrait/landscape orientation ---
    private void toggleOrientation() {
        // The line start is captured before the flag flips. computeLayout reads the new flag
        // value.
        int line = layout.getLineStart();
        AppState.landscape = !AppState.landscape;
        computeLayout();
        reloadPage();
        kateb.pageRenderer.restorePosition(line);
        kateb.scrollBar.scrollTo(layout.currentLine);
        drawPage();
        postInvalidateRect(0, 0, getWidth(), getHeight());
    }

    // --- Calculate screen layout dimensions ---
    final void computeLayout() {
        if (AppState.landscape) {
            // In landscape the page is laid out across the screen's height, less the bottom frame
            // and 4 pixels of padding on each side. Its height is the screen width.
            contentWidth = AppState.screenHeight - ScreenFrame.bottomHeight - 4 - 4;
            contentHeight = AppState.screenWidth;
        } else {
            // For example, screenWidth 240 and sideMargin 8 give 240 - 16 - 8 = 216.
            contentWidth = AppState.screenWidth - AppState.sideMargin * 2 - 4 - 4;
            contentHeight = AppState.screenHeight - ScreenFrame.topHeight - ScreenFrame.bottomHeight;
        }
        int offset;
        // When the renderer is not primary-sized, the page shifts up by half the size difference
        // for the current style. For example, 20 and 16 give 2. Only portrait applies this offset.
        if (!layout.isPrimarySized()) {
            offset = (layout.primaryDims[PageRenderer.styleIndex] - layout.secondaryDims[PageRenderer.styleIndex]) / 2;
        } else {
            offset = 0;
        }
        if (AppState.landscape) {
            offsetY = 0;
            // Right-to-left text starts 4 pixels further left than left-to-right text, in both
            // orientations.
            if (AppState.recordRtl)
                offsetX = 2;
            else
                offsetX = 6;
        } else {
            offsetY = ScreenFrame.topHeight;
            offsetY -= offset;
            if (AppState.recordRtl)
                offsetX = AppState.sideMargin + 2;
            else
                offsetX = AppState.sideMargin + 4 + 2;
        }
    }

    // --- Render current page to the screen buffer ---
    final void drawPage() {
        if (AppState.landscape) {
            // Landscape needs a fresh bitmap with the screen's dimensions swapped. It is drawn
            // unrotated and turned afterwards.
            AppState.screenBitmap = null;
            AppState.screenBitmap = Bitmap.createBitmap(AppState.screenHeight, AppState.screenWidth, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(AppState.screenBitmap);
        // Layers are drawn in order: frame, scroll bar, then the text at the page offset.
        kateb.mainMenu.drawFrame(canvas, AppState.landscape);
        kateb.scrollBar.draw(canvas);
        layout.setCanvas(canvas);
        PageRenderer.setCursor(offsetX, offsetY);
        layout.drawPage();
        if (AppState.landscape) {
            AppState.screenBitmap = ArrayUtil.rotateBitmap(AppState.screenBitmap);
            // rotateBitmap returns a new bitmap, so a new canvas is needed for the title and soft
            // keys drawn after it.
            canvas = new Canvas(AppState.screenBitmap);
        }
        // The title is drawn only in portrait, with a title code chosen per mode.
        if (!AppState.landscape) {
            switch (mode) {
                case 5:
                    kateb.screenFrame.drawTitle(canvas, 4);
                    break;
                case 6:
                    kateb.screenFrame.drawTitle(canvas, 5);
                    break;
                case 14:
                    kateb.screenFrame.drawTitle(canvas, 12);
                    break;
                case 18:
                    kateb.screenFrame.drawTitle(canvas, 21);
                    break;
            }
        }
        int menuX;
        if (menuVisible) {
            // Soft-key set 5 is used while the menu is open and set 4 otherwise. The returned x is
            // used to check whether the page counter fits.
            menuX = kateb.screenFrame.drawSoftKeys(canvas, (byte) 5, (byte) 0, (byte) 3);
        } else {
            menuX = kateb.screenFrame.drawSoftKeys(canvas, (byte) 4, (byte) 0, (byte) 3);
        }
        // The page counter and arrows appear only when there is more than one page.
        if (firstPage != lastPage) {
            // Measuring total/total tests the widest form. If it does not fit after the soft keys
            // and arrows, only the current page number is shown. For example, with pages 1 to 12
            // the test string is 12/12, and if it fits, page 3 shows 3/12.
            String pageText = (lastPage - firstPage + 1) + "/" + (lastPage - firstPage + 1);
            int availableWidth;
            if (menuX + kateb.textPainter.measure(pageText) + kateb.screenFrame.getArrowWidth() > AppState.screenWidth) {
                pageText = "" + (currentPage - firstPage + 1);
                availableWidth = kateb.textPainter.measure(pageText);
            } else {
                pageText = (currentPage - firstPage + 1) + "/" + (lastPage - firstPage + 1);
                availableWidth = kateb.textPainter.measure(pageText) + 4;
            }
            // The arrow toward earlier pages is hidden on the first page, and the arrow toward
            // later pages is hidden on the last.
            if (currentPage == firstPage) {
                kateb.screenFrame.drawArrows(canvas, false, true, availableWidth);
            } else if (currentPage == lastPage) {
                kateb.screenFrame.drawArrows(canvas, true, false, availableWidth);
            } else {
                kateb.screenFrame.drawArrows(canvas, true, true, availableWidth);
            }
            menuX = (AppState.screenWidth - kateb.textPainter.measure(pageText)) / 2;
            // The counter is centred horizontally. Vertically it sits in the bottom bar: with
            // screenHeight 320, bottomHeight 30 and charHeight 14, y is 320 - 8 - 14 = 298.
            availableWidth = AppState.screenHeight - (ScreenFrame.bottomHeight - kateb.textPainter.getCharHeight()) / 2 - kateb.textPainter.getCharHeight();
            if (AppState.centerText)
                kateb.textPainter.drawText(canvas, pageText, menuX, availableWidth, (byte) 0);
            else
                kateb.textPainter.drawText(canvas, pageText, menuX, availableWidth, (byte) 2);
        }
    }

    // --- Render menu overlay to the screen buffer ---
    private void drawMenu() {
        // The menu paints over whatever the bitmap holds, so the page must already be drawn. Only
        // drawPage removes the menu again.
        menu.paint(new Canvas(AppState.screenBitmap));
    }

    private void prevPage() {
        // Changing page reloads that record from the file, then redraws. At the first or last page
        // nothing happens.
        if (currentPage > firstPage) {
            currentPage--;
            reloadPage();
            drawPage();
            postInvalidateRect(0, 0, getWidth(), getHeight());
        }
    }

    private void nextPage() {
        if (currentPage < lastPage) {
            currentPage++;
            reloadPage();
            drawPage();
            postInvalidateRect(0, 0, getWidth(), getHeight());
        }
    }

    private void lineUp() {
        // Moves by one line within the loaded text, without reloading a record.
        layout.previousLine();
        kateb.scrollBar.scrollTowardStart();
        drawPage();
        postInvalidateRect(0, 0, getWidth(), getHeight());
    }

    private void lineDown() {
        layout.nextLine();
        kateb.scrollBar.scrollTowardEnd();
        drawPage();
        postInvalidateRect(0, 0, getWidth(), getHeight());
    }

    public final void openFile(int startPage, int endPage, String fileName) {
        // startPage is the first page shown, while the range always begins at 1.
        currentPage = startPage;
        lastPage = endPage;
        firstPage = 1;
        this.fileName = fileName;
        setupMenu();
    }

    public final void openData(byte[] data) {
        currentPage = 1;
        lastPage = 1;
        firstPage = 1;
        // Keeps the caller's array as is, a single page that the file page keys cannot leave.
        rawData = data;
        setupMenu();
    }

    private void setupMenu() {
        menu.setBackgroundRes(PagedListView.colorHighlight);
        menu.setSelectionRes(PagedListView.colorNormal);
        // The mode-18 menu has five entries, whose order matches selections 0 to 4 in handleKey.
        // Other modes get the first two.
        if (mode == 18) {
            byte[][] menuItems = {
                    {5, 92, 33, 33, 13, -33, 0, 24, 11, 0, 61, 28, -33, 98, 110, 111, -33, -57, -56, -58},
                    {50, 13, 9, 16, -33, 21, 6, 112, -33, -57, -63, -58},
                    {3, 33, 1, 21, 101, -33, -57, -68, -58},
                    {59, 9, 33, 13, 28, -33, 15, 1, 61, 30, -57, -67, -58},
                    {0, 32, 22, 33, 109, -57, -66, -58}
            };
            menu.init(this, menuItems.length);
            menu.reset();
            menu.setTexts(menuItems);
            // The mode-18 menu starts with the selection taken from InfoPanel.selectedItem.
            menu.setSelectionSilently(InfoPanel.selectedItem);
            menu.resetOffset();
        } else {
            byte[][] menuItems = {
                    {5, 92, 33, 33, 13, -33, 18, 27, 24, 41, -33, -57, -56, -58},
                    {50, 13, 9, 16, -33, 21, 6, 112, -33, -57, -63, -58}
            };
            menu.init(this, menuItems.length);
            menu.reset();
            menu.setTexts(menuItems);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                kateb.gestureDetector.setDownPoint(x, y);
                break;

            case MotionEvent.ACTION_UP:
                // A release that ends a swipe is ignored.
                if (AppState.activity.gestureDetector.isSwipeDetected()) return true;
                kateb.gestureDetector.setCurrentPoint(x, y);
                switch (kateb.gestureDetector.detectGesture()) {
                    case 20:
                        if (menuVisible) {
                            int selected = menu.getSelected();
                            // A tap outside the menu items, giving -1, is ignored. Tapping the
                            // selected item confirms it like key 23. Tapping another item only
                            // repaints the menu.
                            int tapped = menu.indexAt(x, y);
                            if (tapped != -1) {
                                if (tapped == selected)
                                    handleKey(23);
                                else {
                                    drawMenu();
                                    postInvalidateRect(0, 0, getWidth(), getHeight());
                                }
                            }
                        } else {
                            int steps;
                            if (AppState.landscape) {
                                // In landscape the page is rotated, so the distance from the right
                                // edge counts lines. For example, screenWidth 240, x 40 and
                                // lineHeight 20 give 10 single-line moves.
                                steps = (AppState.screenWidth - x) / layout.lineHeight;
                                for (int i = 0; i < steps; i++) // one step per line height from the tap
                                {
                                    if (AppState.landscape)
                                        lineDown();
                                    else
                                        prevPage();
                                }
                            } else if (y < AppState.screenHeight - ScreenFrame.bottomHeight) {
                                // In portrait, only taps above the bottom bar count. For example,
                                // y 100, topHeight 20 and lineHeight 16 give 5 steps. A tap above
                                // the top frame gives a negative count and no movement.
                                steps = (y - ScreenFrame.topHeight) / layout.lineHeight;
                                for (int i = 0; i < steps; i++) {
                                    if (AppState.landscape)
                                        nextPage();
                                    else
                                        lineDown();
                                }
                            }
                        }
                        break;
                    case 31:
                        // Gestures 31, 32 and 33 act as keys 1, 23 and 2: open the menu, confirm,
                        // and back.
                        handleKey(1);
                        break;
                    case 32:
                        handleKey(23);
                        break;
                    case 33:
                        handleKey(2);
                        break;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                kateb.gestureDetector.moveCurrentPoint(x, y);
                // Drag gestures are turned into arrow-key presses and go through the same handling
                // as the keys.
                switch (kateb.gestureDetector.detectGesture()) {
                    case 21:
                        handleKey(20);
                        break;
                    case 22:
                        handleKey(22);
                        break;
                    case 23:
                        handleKey(19);
                        break;
                    case 24:
                        handleKey(21);
                        break;
                }
                break;
        }
        // Every touch event is consumed.
        return true;
    }
}
