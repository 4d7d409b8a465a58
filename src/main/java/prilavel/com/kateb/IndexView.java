/*
 * Shows a searchable, paged list of entries with drill-down and a back history. Entering sets
 * loading, so the next onDraw starts an IndexViewTask thread that calls finishLoading, which
 * either builds the first page or, after a child screen, pops the history entry pushed before
 * leaving. Each page comes from the AssetPageReader as parallel pageData texts and pageInfo rows.
 * They are filtered by the typed text through TextMatcher and drawn by the shared PagedListView
 * into AppState.screenBitmap. Keys and touch gestures both end up in handleKey, which switches
 * between list mode and an options menu that reuses the same pager.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public final class IndexView extends BaseView {
    private BaseView parent;
    /**
     * True while the loader thread runs; onDraw then draws only the progress indicator, and
     * finishLoading clears it.
     */
    boolean busy = false;
    PagedListView pager;
    Kateb host;
    /**
     * One row per entry in pageData, in the same order. Field [0] is the id passed on when the
     * entry is opened. Field [1] is one past the last page given to EditScreen. Field [2] above
     * zero opens the page reader; otherwise its negation is the page to load.
     */
    private int[][] pageInfo = null;
    /**
     * Index of the newest entry in history, or -1 when it is empty; each drill-down increments it
     * and goBack decrements it.
     */
    short historyTop;
    /**
     * Action number (0 to 3) behind each row of the open menu, in row order.
     */
    private byte[] menuTypes;
    int currentPage;
    private View.OnKeyListener keyListener = new IndexKeyListener(this);
    private KeyboardPanel keyboard;
    TextInputView textInput;
    TextMatcher matcher;
    boolean showKeyboard = false;
    private byte[][] pageData = null;
    /**
     * When true, the pager holds menu rows instead of entries; subMenu is only set together with
     * it, when the pager holds the history trail.
     */
    private boolean menuOpen = false;
    PageState[] history;
    AssetPageReader pageIndex;
    InfoPanel infoPanel;
    private boolean subMenu = false;
    /**
     * List index saved when the menu opens, because the pager then shows menu rows; the menu
     * actions and restoreState use it.
     */
    private int selected;
    /**
     * Set before a child screen is shown, so the next finishLoading restores from history instead
     * of starting again at page 0.
     */
    boolean pushed = false;
    /**
     * While true, handleKey ignores every key and the next onDraw starts the loader.
     */
    boolean loading = true;

    /**
     * pageIndex, matcher and history stay null until finishLoading runs; until then handleKey is
     * kept off by loading, which starts out true.
     */
    public IndexView(Kateb host) {
        AppState.activity.getApplication();
        this.setOnKeyListener(this.keyListener);
        this.host = host;
        this.pager = this.host.listView;
        this.keyboard = this.host.keyboardPanel;
        this.infoPanel = this.host.infoPanel;
        this.textInput = AppState.activity.textInput;
    }

    /**
     * Repaints the list into the shared buffer and draws the soft key labels for the current mode:
     * list, history trail or menu. It posts no invalidate, so its callers do.
     */
    private void drawScreen() {
        this.drawBackground();
        Bitmap buffer = AppState.screenBitmap;
        Canvas canvas = new Canvas(buffer);
        if(!this.menuOpen && !this.subMenu) {
            this.host.screenFrame.drawSoftKeys(canvas, (byte)4, (byte)5, (byte)3);
        } else if(this.subMenu) {
            this.host.screenFrame.drawSoftKeys(canvas, (byte)1, (byte)0, (byte)0);
        } else {
            this.host.screenFrame.drawSoftKeys(canvas, (byte)5, (byte)0, (byte)2);
        }

    }

    // Runs while the loading indicator is shown: builds the first page or restores the state left by a child screen.
    static void finishLoading(IndexView view) {
        view.showKeyboard = false;
        view.host.progress.advance();
        view.textInput.setBounds(view, 0, 0, AppState.screenWidth, true, AppState.languageRtl);
        // A first entry starts with a fresh 50-slot history at page 0; a return from a child
        // screen keeps the history and reloads the state saved before leaving.
        if(!view.pushed) {
            view.pageIndex = view.host.pageReader;
            view.matcher = new TextMatcher();
            view.history = new PageState[50];
            view.host.progress.advance();
            view.currentPage = 0;
            view.historyTop = -1;
            // Layout and reset come before the page is loaded, so the new texts go into a cleared
            // list of the current size.
            view.layoutMenu();
            view.pager.reset();
            view.loadPage(view.currentPage);
            view.drawFrame();
        } else {
            view.layoutMenu();
            view.pager.reset();
            // goBack pops the entry pushed before the child screen, restoring page, typed text and
            // selection; pushed is cleared only after that.
            view.goBack();
            view.pushed = false;
        }

        view.textInput.setBounds(view, 0, 0, AppState.screenWidth, true, true);
        view.infoPanel.refresh();
        // Clearing both flags lets the invalidate below draw the buffer instead of starting
        // another load.
        view.loading = false;
        view.busy = false;
        BaseView.postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
    }

    /**
     * Puts the entries back into the pager after it showed menu rows, then reselects the index
     * saved when the menu opened.
     */
    private void restoreState() {
        this.layoutMenu();
        this.pager.setTexts(this.pageData);
        AppState.nativeRtl = AppState.languageRtl;
        this.pager.setMarkers(this.pageInfo);
        this.pager.setSelected(this.selected);
    }

    /**
     * Full repaint in list mode: list, soft keys, invalidate and an info panel refresh.
     */
    final void drawFrame() {
        this.drawBackground();
        Bitmap buffer = AppState.screenBitmap;
        Canvas canvas = new Canvas(buffer);
        this.host.screenFrame.drawSoftKeys(canvas, (byte)4, (byte)5, (byte)3);
        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
        this.infoPanel.refresh();
    }

    /**
     * Replaces both parallel arrays with the given page from the reader; filterPages then narrows
     * them by the typed text and passes them to the pager.
     */
    final void loadPage(int page) {
        this.pageInfo = null;
        this.pageData = null;
        this.pageData = this.pageIndex.getPages(page);
        this.pageInfo = this.pageIndex.getInfo();
        this.filterPages();
    }

    private void drawBackground() {
        Bitmap buffer = AppState.screenBitmap;
        Canvas canvas = new Canvas(buffer);
        // When pager.paint returns false, the whole screen is filled with the editor background
        // color instead.
        if(!this.pager.paint(canvas)) {
            AppState.activity.painter.setColor(EditScreen.backgroundColor);
            AppState.activity.painter.fillRect(canvas, 0, 0, AppState.screenWidth, AppState.screenHeight);
        }

    }

    final void layoutMenu() {
        int width = AppState.screenWidth;
        // The list fills the space between the text input line and the bottom bar: with screen
        // height 320, a 20-pixel input line and a 30-pixel bar, it starts at y 21 and is 320 - (20
        // + 1 + 30) = 269 tall.
        int height = AppState.screenHeight - (this.textInput.getLineHeight() + 1 + ScreenFrame.bottomHeight);
        this.pager.setBackgroundRes(PagedListView.colorShadow);
        this.pager.setSelectionRes(PagedListView.colorNormal);
        this.pager.setBounds(this, 0, this.textInput.getLineHeight() + 1, width, height, true, false);
    }

    // Keeps only the entries that contain the typed text.
    private void filterPages() {
        byte[] text = this.textInput.getTextBytes();
        // With no typed text, the page is passed on unfiltered.
        if(text != null && text.length > 0) {
            // The first pass marks and counts matches so the result arrays can be sized exactly;
            // the second pass copies the matching rows in their original order.
            boolean[] matches = new boolean[this.pageData.length];
            // The matcher gets its own copy of the typed bytes.
            byte[] pattern = new byte[text.length];
            System.arraycopy(text, 0, pattern, 0, pattern.length);
            this.matcher.setPattern(pattern);
            int matchCount = 0;

            for(int i = 0; i < this.pageData.length; ++i) {
                this.matcher.setText(this.pageData[i], this.pageData[i].length);
                this.matcher.reset();
                // A -1 in the first slot of findMatch's result means the pattern was not found in
                // this entry.
                if(this.matcher.findMatch()[0] != -1) {
                    matches[i] = true;
                    ++matchCount;
                } else {
                    matches[i] = false;
                }
            }

            // Example: of 5 entries, if entries 1 and 3 match, both arrays get length 2 and hold
            // rows 1 and 3.
            byte[][] filteredData = new byte[matchCount][];
            int[][] filteredInfo = new int[matchCount][3];
            int target = 0;

            for(int i = 0; i < this.pageData.length; ++i) {
                if(matches[i]) {
                    filteredData[target] = this.pageData[i];
                    System.arraycopy(this.pageInfo[i], 0, filteredInfo[target], 0, this.pageInfo[i].length);
                    ++target;
                }
            }

            this.pageData = null;
            this.pageInfo = null;
            this.pageData = filteredData;
            this.pageInfo = filteredInfo;
            this.pager.reset();
            this.pager.setTexts(this.pageData);
            this.pager.setMarkers(this.pageInfo);
        } else {
            this.pager.setTexts(this.pageData);
            this.pager.setMarkers(this.pageInfo);
        }

        AppState.nativeRtl = AppState.languageRtl;
    }

    final void goBack() {
        // A non-empty history pops one level. An empty one leaves this screen for the parent given
        // to enter, dropping the page data, matcher and history.
        if(this.historyTop >= 0) {
            this.infoPanel.hide();
            this.pager.releasePendingTask();
            this.currentPage = this.history[this.historyTop].getPage();
            byte[] buffer = this.history[this.historyTop].getBuffer();
            if(buffer != null) {
                // The typed text is restored before loadPage because loadPage filters by it, so
                // the list matches the one seen when the entry was pushed.
                this.textInput.setText(buffer);
                this.infoPanel.commit();
            }

            this.loadPage(this.currentPage);
            // The selection is set after loadPage, because loadPage replaces the pager's contents.
            this.pager.setSelected(this.history[this.historyTop].getSelectedIndex());
            this.history[this.historyTop].clear();
            --this.historyTop;
            this.drawFrame();
        } else {
            this.pageInfo = null;
            this.pageData = null;
            this.history = null;
            this.infoPanel.hide();
            this.pager.releasePendingTask();
            this.infoPanel.reset();
            this.infoPanel.commit();
            this.textInput.clearText();
            this.pageIndex = null;
            this.matcher = null;
            this.history = null;
            this.host.showScreen(this.parent);
        }

    }

    /**
     * deleteBackward returns true when the text changed. The page is then reloaded in full and
     * refiltered, because the shorter text can match entries that were removed earlier.
     */
    private void handleDelete() {
        if(this.textInput.deleteBackward()) {
            this.loadPage(this.currentPage);
            this.drawFrame();
        }

    }

    /**
     * In list mode, -21 and 1 open the menu, 23 opens the selected entry, -22, 2 and 4 go back, 19
     * and 20 move the selection, 21 and 22 move the text cursor, -8 and 17 delete, and any other
     * key goes to the info panel. In menu mode, -21, 1 and 23 confirm and -22, 2 and 4 cancel.
     */
    protected final void handleKey(int key) {
        if(!this.loading) {
            if(this.menuOpen) {
                switch(key) {
                    case -21:
                    case 1:
                    case 23: {
                        this.pager.releasePendingTask();
                        this.menuOpen = false;
                        // In the history trail, any confirm key just closes it and puts the list
                        // back.
                        if(this.subMenu) {
                            this.subMenu = false;
                            this.restoreState();
                            this.drawFrame();
                            this.infoPanel.refresh();
                            BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                            break;
                        }

                        // The chosen row is mapped through menuTypes, because the rows shown
                        // depend on the entry.
                        int selectedItem = this.pager.getSelected();
                        switch(this.menuTypes[selectedItem]) {
                            case 0: {
                                // Adds the entry's id to the host's sorted set; an id already
                                // present is left as it is.
                                this.host.sortedSet.insert(this.pageInfo[this.selected][0]);
                                this.restoreState();
                                this.drawFrame();
                                BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                break;
                            }
                            case 1: {
                                this.pager.releasePendingTask();
                                int pageId = this.pageInfo[this.selected][0];
                                // For a row [12, 15, x], this passes 12 and 14 to EditScreen.
                                int lastPage = this.pageInfo[this.selected][1] - 1;
                                // pushed and loading make finishLoading pop this history entry
                                // when this view is shown again.
                                this.pushed = true;
                                this.loading = true;
                                ++this.historyTop;
                                this.history[this.historyTop] = new PageState();
                                byte[] text = this.textInput.getTextBytes();
                                // Saves the page, selected index, typed text and entry text, so
                                // goBack can restore them.
                                this.history[this.historyTop].capture(this.currentPage, this.selected, text, this.pageData[this.selected]);
                                EditScreen searchScreen = new EditScreen(this.host);
                                searchScreen.init(this, pageId, lastPage);
                                this.host.showScreen(searchScreen);
                                break;
                            }
                            case 2: {
                                this.restoreState();
                                this.drawFrame();
                                // Joins the stored history payloads into one entry, separated by -46.
                                byte[][] trail = new byte[][]{{-46}};
                                int index;

                                // Every entry below the top is followed by -46, and the top entry
                                // is added last without it: with two entries A and B, the result
                                // is -46 A -46 B.
                                for(index = 0; index < this.historyTop; ++index) {
                                    byte[] payload = this.history[index].getPayload();
                                    byte[] joined = new byte[payload.length + trail[0].length + 1];
                                    System.arraycopy(trail[0], 0, joined, 0, trail[0].length);
                                    System.arraycopy(payload, 0, joined, trail[0].length, payload.length);
                                    joined[joined.length - 1] = -46;
                                    trail[0] = joined;
                                }

                                byte[] lastPayload = this.history[index].getPayload();
                                byte[] joined = new byte[lastPayload.length + trail[0].length];
                                System.arraycopy(trail[0], 0, joined, 0, trail[0].length);
                                System.arraycopy(lastPayload, 0, joined, trail[0].length, lastPayload.length);
                                trail[0] = joined;
                                // The pager now holds this single row; with menuOpen and subMenu
                                // both set, only confirm keys leave it.
                                this.pager.init(this, trail.length);
                                this.pager.setTexts(trail);
                                AppState.nativeRtl = AppState.languageRtl;
                                this.menuOpen = true;
                                this.subMenu = true;
                                this.drawScreen();
                                BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                break;
                            }
                            case 3: {
                                this.pager.releasePendingTask();
                                // Same history push as option 1, but a page view is opened instead
                                // of EditScreen.
                                this.pushed = true;
                                this.loading = true;
                                ++this.historyTop;
                                this.history[this.historyTop] = new PageState();
                                byte[] text = this.textInput.getTextBytes();
                                this.history[this.historyTop].capture(this.currentPage, this.selected, text, this.pageData[this.selected]);
                                AppState.recordRtl = true;
                                KatebPageView pageView = new KatebPageView(AppState.activity, this, (byte)5);
                                pageView.openFile(2, 12, "mth.da/2/1");
                                AppState.activity.showScreen(pageView);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case -22:
                    case 2:
                    case 4:
                        // Cancel keys are ignored while the history trail is shown.
                        if(!this.subMenu) {
                            this.menuOpen = false;
                            this.pager.releasePendingTask();
                            this.restoreState();
                            this.drawFrame();
                            this.infoPanel.refresh();
                            BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        }
                        break;
                    case 19:
                        this.pager.movePrevious();
                        this.drawBackground();
                        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        break;
                    case 20:
                        this.pager.moveNext();
                        this.drawBackground();
                        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        break;
                    default:
                        break;
                }
            } else {
                switch(key) {
                    case -22:
                    case 2:
                    case 4:
                        this.goBack();
                        break;
                    case -21:
                    case 1:
                        // The menu opens only when there are entries and the info panel is not
                        // active.
                        if(this.pageData != null && this.pageData.length > 0 && !this.menuOpen && !this.infoPanel.isActive()) {
                            this.menuOpen = true;
                            this.showKeyboard = false;
                            this.infoPanel.hide();
                            this.pager.releasePendingTask();
                            // Saved now, because the pager is about to hold menu rows instead of
                            // entries.
                            this.selected = this.pager.getSelected();
                            // Labels are indexed by action number 0 to 3, not by row.
                            byte[][] labels = new byte[][]{{0, 76, 1, 18, 113, -33, 2, 113, -33, 18, 114, 13, 15, 41, -33, 21, 25, 6,
                                    58, 36}, {8, 66, 6, 47, 27}, {21, 66, 33, 13, -33, 18, 114, 13, 15, 41},
                                    {12, 0, 29, 25, 22, 1}};
                            // Collects the menu entries that apply to the selected item.
                            byte[] types = new byte[labels.length];
                            byte count = 0;
                            // Action 0 needs a positive third info value and action 2 needs a
                            // non-empty history; actions 1 and 3 are always offered. A readable
                            // entry with an empty history gives the rows [0, 1, 3].
                            if(this.pageInfo[this.selected][2] > 0) {
                                types[count++] = 0;
                            }

                            if(this.historyTop >= 0) {
                                types[count++] = 2;
                            }

                            types[count++] = 1;
                            types[count++] = 3;
                            byte[][] items = new byte[count][];
                            this.menuTypes = new byte[count];

                            for(int i = 0; i < count; ++i) {
                                this.menuTypes[i] = types[i];
                                items[i] = labels[this.menuTypes[i]];
                            }

                            this.pager.setBackgroundRes(PagedListView.colorHighlight);
                            this.pager.setSelectionRes(PagedListView.colorNormal);
                            this.pager.init(this, items.length);
                            this.pager.setTexts(items);
                            AppState.nativeRtl = true;
                            this.drawScreen();
                            BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        }
                        break;
                    case -8:
                    case 17:
                        this.handleDelete();
                        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        break;
                    case 19:
                        this.pager.movePrevious();
                        this.drawBackground();
                        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        break;
                    case 20:
                        this.pager.moveNext();
                        this.drawBackground();
                        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        break;
                    case 21:
                        this.textInput.handleRight();
                        break;
                    case 22:
                        this.textInput.handleLeft();
                        break;
                    case 23:
                        if(this.pageData != null && this.pageData.length > 0) {
                            this.pager.releasePendingTask();
                            int index = this.pager.getSelected();
                            int pageId = this.pageInfo[index][0];
                            int pageCount = AppState.totalRecords;
                            // The drill-down is pushed before the branch, so goBack can return
                            // either from the reader or from the subpage.
                            ++this.historyTop;
                            this.history[this.historyTop] = null;
                            this.history[this.historyTop] = new PageState();
                            byte[] text = this.textInput.getTextBytes();
                            this.history[this.historyTop].capture(this.currentPage, index, text, this.pager.getText(index));
                            // A positive third value opens the page reader. Otherwise its
                            // negation is the page to open, so -7 opens page 7 and 0 opens page 0.
                            if(this.pageInfo[index][2] > 0) {
                                this.infoPanel.hide();
                                this.infoPanel.reset();
                                this.pushed = true;
                                this.loading = true;
                                this.host.pageView.openPage(pageId, pageCount, this);
                                this.host.showScreen(this.host.pageView);
                                break;
                            }

                            // The text is cleared so the new page is not filtered by the old
                            // search; the history entry keeps that text for goBack.
                            this.infoPanel.commit();
                            this.textInput.clearText();
                            this.pager.reset();
                            this.currentPage = -this.pageInfo[index][2];
                            this.loadPage(this.currentPage);
                            this.drawFrame();
                            BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        }
                        break;
                    default:
                        this.infoPanel.handleKey(key);
                        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        break;
                }
            }

        }
    }

    /**
     * When the key changed the text, the entries currently held are refiltered and the screen is
     * redrawn; unlike handleDelete, the page is not reloaded first.
     */
    public final void handleSelect(int key, boolean fromTouch) {
        if(this.textInput.handleKey(key, fromTouch)) {
            this.filterPages();
            this.drawFrame();
        }

    }

    /**
     * Called before the view is shown. It stores the screen goBack returns to, and resets state so
     * the first onDraw starts a fresh load with an empty history.
     */
    public final void enter(BaseView parent) {
        this.parent = parent;
        this.pushed = false;
        // The info panel placement argument is 2 for right-to-left languages and 0 otherwise.
        if(AppState.languageRtl) {
            this.infoPanel.show(this, (byte)4, (byte)2);
        } else {
            this.infoPanel.show(this, (byte)4, (byte)0);
        }

        this.currentPage = 0;
        this.loading = true;
        this.busy = false;
        this.showKeyboard = false;
        this.textInput.activateMode();
        this.historyTop = -1;
    }

    /**
     * Only navigation keys and delete (-8) repeat while held. The info panel is hidden and marked
     * dirty, so the next draw shows the text cursor.
     */
    protected final void handleKeyRepeat(int key) {
        this.infoPanel.setDirty(true);
        this.infoPanel.hide();
        switch(key) {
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
        // There are three states: busy draws the progress indicator, loading starts the loader
        // once, and otherwise the prepared buffer is shown with its overlays.
        if(this.busy) {
            this.host.progress.draw(canvas);
        } else if(this.loading) {
            // busy is set before the thread starts, so later draws show progress instead of
            // starting a second loader.
            this.busy = true;
            AppState.activity.progress.show(this, 3);
            IndexViewTask loader = new IndexViewTask(this);
            new Thread(loader).start();
        } else {
            // Overlays go on in this order: selection highlight, text input, cursor, info panel,
            // and the keyboard on top.
            AppState.activity.painter.drawBitmap(canvas, AppState.screenBitmap, 0, 0);
            if(this.pager.hasPendingTask()) {
                this.pager.drawSelection(canvas);
            }

            this.textInput.draw(canvas);
            // The cursor is drawn once per dirty mark, and the mark is cleared here.
            if(this.infoPanel.isDirty()) {
                this.textInput.drawCursor(canvas);
                this.infoPanel.setDirty(false);
            }

            if(this.infoPanel.isActive()) {
                this.infoPanel.draw(canvas);
            }

            if(this.showKeyboard) {
                this.host.keyboardPanel.draw(canvas);
            }

        }
    }

    // Relayouts when the new size swaps the stored screen dimensions.
    @Override
    protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Runs only when this screen is showing and has finished loading; busy covers the
        // relayout, so any draw in between shows progress.
        if(this.host.currentScreen() == this && width == AppState.screenHeight && height == AppState.screenWidth && !this.loading) {
            this.host.mainMenu.initSize(width, height, this, 2);
            this.busy = true;
            this.host.progress.advance();
            this.layoutMenu();
            this.pager.setTexts(this.pageData);
            AppState.nativeRtl = AppState.languageRtl;
            this.pager.setMarkers(this.pageInfo);
            this.textInput.resize();
            this.drawFrame();
            this.showKeyboard = false;
            this.infoPanel.refresh();
            this.busy = false;
            BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.host.gestureDetector.setDownPoint(x, y);
                // A touch on the text input toggles the on-screen keyboard.
                if(this.textInput.containsPoint(x, y)) {
                    this.pager.releasePendingTask();
                    this.showKeyboard = !this.showKeyboard;
                    this.keyboard.setup((byte)3, this);
                    if(!AppState.languageRtl) {
                        this.keyboard.reset();
                    }

                    BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                }
                break;
            case MotionEvent.ACTION_UP:
                // When the gesture detector reports a swipe, the release does nothing.
                if(!AppState.activity.gestureDetector.isSwipeDetected()) {
                    this.host.gestureDetector.setCurrentPoint(x, y);
                    if(this.showKeyboard) {
                        int keyCode = this.keyboard.getKeyAt(x, y);
                        // Key 300 is passed on to the gesture handling below.
                        if(keyCode != 300) {
                            // Codes 301 and 302 are consumed with no action, as are -32, 310 and
                            // 312 below; 311 and 313 move the cursor, 314 deletes, and any other
                            // code is typed.
                            if(keyCode != 301 && keyCode != 302) {
                                switch(keyCode) {
                                    case -32:
                                    case 310:
                                    case 312:
                                        break;
                                    case 311:
                                        this.textInput.handleLeft();
                                        break;
                                    case 313:
                                        this.textInput.handleRight();
                                        break;
                                    case 314:
                                        this.infoPanel.hide();
                                        this.handleDelete();
                                        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                        break;
                                    default:
                                        this.infoPanel.hide();
                                        this.pager.releasePendingTask();
                                        this.handleSelect(keyCode, true);
                                        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                        break;
                                }
                            }
                            // Any keyboard code except 300 ends here and skips the gesture
                            // handling.
                            break;
                        }
                    }

                    switch(this.host.gestureDetector.detectGesture()) {
                        // A tap on the selected row opens it like key 23, a tap on another row
                        // only repaints, and a tap outside the rows does nothing.
                        case 20: {
                            int current = this.pager.getSelected();
                            int hit = this.pager.indexAt(x, y);
                            if(hit != -1) {
                                if(hit == current) {
                                    this.handleKey(23);
                                    break;
                                }

                                this.drawBackground();
                                BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                            }
                            break;
                        }
                        // Gestures 31, 32 and 33 act as keys 1, 23 and 2.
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
                // Drag gestures map to keys: 21 to next, 23 to previous, and 22 and 24 to the text
                // cursor keys 22 and 21.
                switch(this.host.gestureDetector.detectGesture()) {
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

        // Every touch event is consumed.
        return true;
    }
}
