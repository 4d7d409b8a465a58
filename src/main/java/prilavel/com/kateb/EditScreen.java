package prilavel.com.kateb;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * The search screen: a query field on top, the pages that hold the query below it. SearchTask
 * walks the pages firstPage..lastPage on its own thread; confirm on a result opens the page reader
 * with the searched words marked.
 */
public final class EditScreen extends BaseView {
    /**
     * The palette of the screen and of its query field (TextInputView): the screen behind the
     * list, the fill under the field's text layer, the field's background and frame, and the caret
     * with the input-mode symbol.
     */
    public static int backgroundColor = 0xFFFFFF;
    public static int colorText = 0xFFFFFF;
    public static int colorBg = 0xFFFFFF;
    public static int colorFrame = 0xE8E8E8;
    public static int colorCaret = 0x000000;
    private BaseView parent;
    private Kateb host;
    PagedListView resultList;
    TextInputView queryField;
    FrameRenderer frame;
    AssetBlockReader document;
    ProgressBar progressBar;
    InfoPanel infoPanel;
    private KeyboardPanel keyboard;
    /**
     * One row per page found, holding its page id. The list shows each row as the page's text.
     */
    int[][] resultRows;
    int resultColumns = 1;
    int resultStride = 1;
    byte[][] patterns;
    int firstPage;
    int lastPage;
    /**
     * 1 when every pattern must be on a page, 0 when one pattern is enough.
     */
    byte searchMode;
    volatile boolean searching = false;
    private boolean messageShown = false;
    boolean showKeyboard = false;
    private int selectedIndex;
    boolean loading = true;
    boolean busy = false;
    private View.OnKeyListener keyListener = new EditKeyListener(this);

    public EditScreen(Kateb host) {
        this.setOnKeyListener(this.keyListener);
        this.host = host;
        this.resultList = host.listView;
        this.queryField = host.textInput;
        this.frame = host.frameRenderer;
        this.infoPanel = host.infoPanel;
        this.keyboard = host.keyboardPanel;
        // A reader of its own: the scan keeps one block stream open, and the list reads its rows
        // through the shared storage meanwhile.
        this.document = new AssetBlockReader();
    }

    /**
     * Opens a fresh search over the pages firstPage..lastPage; Back returns to parent.
     */
    public final void init(BaseView parent, int firstPage, int lastPage) {
        this.parent = parent;
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.resultRows = null;
        this.patterns = null;
        this.selectedIndex = 0;
        this.messageShown = false;
        this.showKeyboard = false;
        this.loading = true;
        this.busy = false;
        this.infoPanel.hide();
        this.infoPanel.reset();
        this.queryField.clearText();
        // The panel types its characters through handleSelect; 2 is this screen's owner code.
        if (AppState.languageRtl) {
            this.infoPanel.show(this, (byte) 2, (byte) 2);
        } else {
            this.infoPanel.show(this, (byte) 2, (byte) 0);
        }

        this.queryField.activateMode();
    }

    /**
     * The main menu's way in (the whole book); init is the contents index's (one entry's pages).
     */
    public final void open(BaseView parent, int firstPage, int lastPage) {
        this.init(parent, firstPage, lastPage);
    }

    /**
     * The page id of a result. Positions count from 1, as the reader's page counter does.
     */
    public final int getPageId(int position) {
        return this.resultRows[position - 1][0];
    }

    // Runs while the loading indicator is shown: lays out the screen again, also on the way back
    // from the reader, which uses the same list and back buffer.
    static void finishLoading(EditScreen view) {
        AppState.activity.progress.advance();
        view.queryField.setBounds(view, 0, 0, AppState.screenWidth, true, true);
        view.layoutScreen();
        view.redraw();
        view.infoPanel.refresh();
        view.loading = false;
        view.busy = false;
        BaseView.postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
    }

    /**
     * Shows a message box: 1 while searching (with room for the progress bar below the middle of
     * the screen), 2 the number of pages found, 3 nothing found.
     */
    static void showMessage(EditScreen view, byte state, byte[] text) {
        view.messageShown = true;
        view.frame.resetWidth();
        switch (state) {
            case 1:
                view.frame.setExtraHeight(50);
                view.frame.setup(view, text, (byte) 2, (byte) 2);
                break;
            case 2:
                view.frame.setExtraHeight(0);
                view.frame.setup(view, text, (byte) 2, (byte) 1);
                break;
            default:
                view.frame.setExtraHeight(0);
                view.frame.setup(view, text, (byte) 1, (byte) 1);
                break;
        }
    }

    /**
     * Splits the query into its words at the space code -33; runs of spaces give no empty words.
     * Several words must all be on a page (mode 1), a single word is searched alone (mode 0).
     */
    static byte[][] splitQuery(EditScreen view, byte[] query) {
        int count = 0;
        for (int i = 0; i < query.length; ++i) {
            if (query[i] != -33 && (i == 0 || query[i - 1] == -33)) {
                ++count;
            }
        }

        byte[][] words = new byte[count][];
        int word = 0;
        int start = -1;
        for (int i = 0; i <= query.length; ++i) {
            if (i < query.length && query[i] != -33) {
                if (start == -1) {
                    start = i;
                }
            } else if (start != -1) {
                words[word] = new byte[i - start];
                System.arraycopy(query, start, words[word], 0, i - start);
                ++word;
                start = -1;
            }
        }

        view.searchMode = (byte) (count > 1 ? 1 : 0);
        return words;
    }

    /**
     * Clears the previous results; the scan runs while searching stays true.
     */
    final void prepareSearch() {
        this.searching = true;
        this.messageShown = false;
        this.selectedIndex = 0;
        this.resultList.releasePendingTask();
        this.resultList.reset();
        this.resultList.setNumbers(null);
    }

    final void endSearch() {
        this.searching = false;
    }

    /**
     * The list sits below the one-line query field and above the bottom bar, as in the contents
     * index.
     */
    private void layoutList() {
        int height = AppState.screenHeight - (this.queryField.getLineHeight() + 1 + ScreenFrame.bottomHeight);
        this.resultList.setBackgroundRes(PagedListView.colorShadow);
        this.resultList.setSelectionRes(PagedListView.colorNormal);
        this.resultList.setBounds(this, 0, this.queryField.getLineHeight() + 1, AppState.screenWidth, height, true, false);
        // Each row is a page id alone, shown as that page's text.
        this.resultList.setSegments(new byte[][]{new byte[0]});
    }

    private void layoutScreen() {
        this.layoutList();
        if (this.resultRows != null) {
            this.resultList.setNumbers(this.resultRows);
            this.resultList.setSelected(this.selectedIndex);
        }
    }

    /**
     * Paints the result list into the back buffer, and over it the message box and the progress
     * bar while they are shown. SearchTask paints from its own thread, so painting holds the
     * screen's lock, as onDraw does.
     */
    final synchronized void refreshResults() {
        Canvas canvas = new Canvas(AppState.screenBitmap);
        AppState.activity.painter.setColor(backgroundColor);
        AppState.activity.painter.fillRect(canvas, 0, 0, AppState.screenWidth, AppState.screenHeight - ScreenFrame.bottomHeight);
        AppState.nativeRtl = AppState.languageRtl;
        this.resultList.paint(canvas);
        if (this.messageShown) {
            AppState.nativeRtl = true;
            this.frame.draw(canvas);
        }

        if (this.progressBar != null) {
            this.progressBar.draw(canvas);
        }
    }

    /**
     * Paints the bottom bar for the current state: search and back, with select once there are
     * results; only the stop key while searching.
     */
    final synchronized void updateSoftKeys() {
        Canvas canvas = new Canvas(AppState.screenBitmap);
        if (this.searching) {
            AppState.activity.screenFrame.drawSoftKeys(canvas, (byte) 0, (byte) 0, (byte) 2);
        } else if (this.resultRows != null && this.resultRows.length > 0) {
            AppState.activity.screenFrame.drawSoftKeys(canvas, (byte) 14, (byte) 5, (byte) 3);
        } else {
            AppState.activity.screenFrame.drawSoftKeys(canvas, (byte) 14, (byte) 0, (byte) 3);
        }
    }

    final void redraw() {
        this.updateSoftKeys();
        this.refreshResults();
        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
    }

    private void startSearch() {
        byte[] query = this.queryField.getTextBytes();
        if (query != null && query.length > 0) {
            this.resultList.releasePendingTask();
            // A fresh layout, so the task reads the full page size of the list.
            this.layoutList();
            new Thread(new SearchTask(this)).start();
        }
    }

    private void openResult() {
        this.resultList.releasePendingTask();
        this.selectedIndex = this.resultList.getSelected();
        this.infoPanel.hide();
        this.infoPanel.reset();
        this.showKeyboard = false;
        // The screen is laid out again when the reader returns here.
        this.loading = true;
        AppState.activity.pageView.openWithData(this.selectedIndex + 1, this.resultRows.length, this.patterns, this);
        AppState.activity.showScreen(AppState.activity.pageView);
    }

    private void exitScreen() {
        this.resultList.releasePendingTask();
        this.infoPanel.hide();
        this.infoPanel.reset();
        this.infoPanel.commit();
        // The field is shared with the contents index, which must not find the query in it.
        this.queryField.clearText();
        this.showKeyboard = false;
        this.resultRows = null;
        this.patterns = null;
        // The contents index types through the same panel, so it gets the panel back.
        if (this.parent instanceof IndexView) {
            if (AppState.languageRtl) {
                this.infoPanel.show(this.parent, (byte) 4, (byte) 2);
            } else {
                this.infoPanel.show(this.parent, (byte) 4, (byte) 0);
            }
        }

        this.host.showScreen(this.parent);
    }

    protected final void handleKey(int key) {
        // All keys are ignored while the loader is pending.
        if (!this.loading) {
            if (this.searching) {
                switch (key) {
                    // Back stops the scan; SearchTask then shows what it found so far.
                    case -22:
                    case 2:
                    case 4:
                        this.searching = false;
                        break;
                    default:
                        break;
                }
            } else if (this.messageShown) {
                switch (key) {
                    case -21:
                    case 1:
                    case 23:
                    case -22:
                    case 2:
                    case 4:
                        this.messageShown = false;
                        this.redraw();
                        break;
                    default:
                        break;
                }
            } else {
                boolean hasResults = this.resultRows != null && this.resultRows.length > 0;
                switch (key) {
                    case -22:
                    case 2:
                    case 4:
                        this.exitScreen();
                        break;
                    // The key first types a character still pending in the panel.
                    case -21:
                    case 1:
                        this.infoPanel.handleKey(key);
                        this.startSearch();
                        break;
                    case 23:
                        if (hasResults) {
                            this.openResult();
                        }
                        break;
                    case -8:
                    case 17:
                        this.queryField.deleteBackward();
                        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        break;
                    case 19:
                        if (hasResults) {
                            this.resultList.movePrevious();
                            this.refreshResults();
                            BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        }
                        break;
                    case 20:
                        if (hasResults) {
                            this.resultList.moveNext();
                            this.refreshResults();
                            BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        }
                        break;
                    case 21:
                        this.queryField.handleRight();
                        break;
                    case 22:
                        this.queryField.handleLeft();
                        break;
                    // Any other key goes to the multi-tap panel, which types into the field.
                    default:
                        this.infoPanel.handleKey(key);
                        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        break;
                }
            }
        }
    }

    /**
     * Types one key into the query field: a character from the multi-tap panel, or a code from
     * the on-screen keyboard.
     */
    public final void handleSelect(int key, boolean fromTouch) {
        if (this.queryField.handleKey(key, fromTouch)) {
            BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    /**
     * Only delete and the four arrow keys act on auto-repeat.
     */
    protected final void handleKeyRepeat(int key) {
        this.infoPanel.setDirty(true);
        this.infoPanel.hide();
        switch (key) {
            case -8:
            case 19:
            case 20:
            case 21:
            case 22:
                this.handleKey(key);
                break;
            default:
                break;
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // busy is set before the loader starts, so later draws show the indicator instead of
        // starting it again.
        if (this.busy) {
            AppState.activity.progress.draw(canvas);
        } else if (this.loading) {
            this.busy = true;
            AppState.activity.progress.show(this, 2);
            ScreenUpdateTask loader = new ScreenUpdateTask(this);
            new Thread(loader).start();
        } else {
            synchronized (this) {
                AppState.activity.painter.drawBitmap(canvas, AppState.screenBitmap, 0, 0);
                if (!this.messageShown && this.resultList.hasPendingTask()) {
                    this.resultList.drawSelection(canvas);
                }

                this.queryField.draw(canvas);
                if (this.infoPanel.isDirty()) {
                    this.queryField.drawCursor(canvas);
                    this.infoPanel.setDirty(false);
                }

                if (this.infoPanel.isActive()) {
                    this.infoPanel.draw(canvas);
                }

                if (this.showKeyboard) {
                    this.keyboard.draw(canvas);
                }
            }
        }
    }

    // Relayouts when the new size swaps the stored screen dimensions.
    @Override
    protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (this.host.currentScreen() == this && width == AppState.screenHeight && height == AppState.screenWidth && !this.loading) {
            this.host.mainMenu.initSize(width, height, this, 2);
            this.busy = true;
            this.host.progress.advance();
            this.selectedIndex = this.resultList.getSelected();
            this.queryField.resize();
            this.layoutScreen();
            this.showKeyboard = false;
            this.redraw();
            this.infoPanel.refresh();
            this.busy = false;
            BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.host.gestureDetector.setDownPoint(x, y);
                // A tap on the query line toggles the on-screen keyboard.
                if (!this.searching && this.queryField.containsPoint(x, y)) {
                    this.resultList.releasePendingTask();
                    this.showKeyboard = !this.showKeyboard;
                    this.keyboard.setup((byte) 3, this);
                    if (!AppState.languageRtl) {
                        this.keyboard.reset();
                    }

                    BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!this.host.gestureDetector.isSwipeDetected()) {
                    this.host.gestureDetector.setCurrentPoint(x, y);
                    if (this.showKeyboard) {
                        int keyCode = this.keyboard.getKeyAt(x, y);
                        // Key 300 is outside the keyboard and goes on to the gestures below.
                        if (keyCode != 300) {
                            switch (keyCode) {
                                case -32:
                                case 301:
                                case 302:
                                case 310:
                                case 312:
                                    break;
                                case 311:
                                    this.queryField.handleLeft();
                                    break;
                                case 313:
                                    this.queryField.handleRight();
                                    break;
                                case 314:
                                    this.infoPanel.hide();
                                    this.queryField.deleteBackward();
                                    BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                    break;
                                default:
                                    this.infoPanel.hide();
                                    this.handleSelect(keyCode, true);
                                    break;
                            }
                            break;
                        }
                    }

                    // A tap on the selected row opens it; a tap on another row selects it.
                    switch (this.host.gestureDetector.detectGesture()) {
                        case 20:
                            if (!this.searching && !this.messageShown && this.resultRows != null && this.resultRows.length > 0) {
                                int current = this.resultList.getSelected();
                                int hit = this.resultList.indexAt(x, y);
                                if (hit != -1) {
                                    if (hit == current) {
                                        this.handleKey(23);
                                        break;
                                    }

                                    this.refreshResults();
                                    BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                }
                            }
                            break;
                        case 31:
                            this.handleKey(1);
                            break;
                        case 32:
                            this.handleKey(23);
                            break;
                        case 33:
                            this.handleKey(2);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                this.host.gestureDetector.moveCurrentPoint(x, y);
                // Drags map to arrow keys.
                switch (this.host.gestureDetector.detectGesture()) {
                    case 21:
                        this.handleKey(20);
                        break;
                    case 22:
                        this.handleKey(22);
                        break;
                    case 23:
                        this.handleKey(19);
                        break;
                    case 24:
                        this.handleKey(21);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Every touch is consumed.
        return true;
    }
}
