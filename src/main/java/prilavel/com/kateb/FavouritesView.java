/*
 * Lists the ids held in SortedIntSet, one row each, on the activity's shared list, and lets the
 * user open one in the page reader or delete it after a confirmation dialog. Setup is deferred:
 * setReturnScreen and opening an entry set pendingEntry, and the next onDraw shows the progress
 * indicator and starts FavouritesLoadTask, whose finishLoading lays out, loads, selects and paints
 * into the shared screen bitmap. onDraw later only copies that bitmap and adds the selection or
 * dialog on top. Key and touch input go through handleKey, which ignores everything while
 * pendingEntry is set and sends keys to the dialog while awaitingResult is set.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public final class FavouritesView extends BaseView {
    private FrameRenderer dialog;
    /**
     * Which dialog is up: 1 the empty-list message, 2 the delete confirmation, 0 after either is
     * answered.
     */
    private byte mode;
    PagedListView listView;
    private BaseView returnScreen = null;
    /**
     * The row to select when the list is next loaded, so returning from the reader restores the
     * selection through finishLoading.
     */
    int currentIndex;
    /**
     * True until the loader has run; while set, handleKey ignores every key and onDraw starts the
     * loader instead of painting.
     */
    boolean pendingEntry = true;
    /**
     * Set before the loader thread starts, so draws during the load only show the progress
     * indicator and never start a second loader.
     */
    boolean busy = false;
    private boolean awaitingResult = false;
    private View.OnKeyListener keyListener = new ViewKeyDispatcher(this);

    public FavouritesView() {
        super();
        AppState.activity.getApplication();
        this.setOnKeyListener(this.keyListener);
        // Both the dialog and the list are the activity's shared instances, so another screen's
        // texts or tasks may still be on them when this screen leaves; exitToPrevious clears them.
        this.dialog = AppState.activity.frameRenderer;
        this.listView = AppState.activity.listView;
    }

    /**
     * Places the list between the title bar and the soft-key bar across the full width.
     */
    final void layoutList() {
        AppState.nativeRtl = AppState.languageRtl;
        int width = AppState.screenWidth;
        int height = AppState.screenHeight - (ScreenFrame.topHeight + ScreenFrame.bottomHeight);
        this.listView.setBackgroundRes(PagedListView.colorHighlight);
        this.listView.setSelectionRes(PagedListView.colorNormal);
        this.listView.setBounds(this, 0, ScreenFrame.topHeight, width, height, true, false);
    }

    /**
     * Kind 1 is the empty-list message and kind 2 the delete confirmation, with the selected id as
     * its text; any other kind sets the flags but sets up no dialog.
     */
    private void showDialog(byte kind, byte[] message) {
        this.awaitingResult = true;
        this.mode = kind;
        switch (kind) {
            case 1:
                this.dialog.setup(this, message, (byte) 2, (byte) 1);
                break;
            case 2:
                this.dialog.setup(this, message, (byte) 2, (byte) 3);
            default:
                break;
        }
    }

    // Finishes the deferred page setup started from onDraw.
    static void finishLoading(FavouritesView view) {
        AppState.activity.progress.advance();
        view.layoutList();
        view.loadItems();
        view.listView.setSelected(view.currentIndex);
        view.drawPage();
        view.onLoaded();
        view.pendingEntry = false;
        view.busy = false;
        BaseView.postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
    }

    /**
     * Copies the first count ids into one-column rows in set order; the single empty segment shows
     * each row as its bare id, as the search screen does with page ids.
     */
    final void loadItems() {
        int count = SortedIntSet.count();
        int[][] numbers = new int[count][1];
        for (int index = 0; index < count; index++) {
            numbers[index][0] = SortedIntSet.ids[index];
        }
        this.listView.setNumbers(numbers);
        byte[][] segments = new byte[][]{new byte[0]};
        this.listView.setSegments(segments);
    }

    /**
     * Paints the frame, title, soft keys and list into the shared screen bitmap; callers must post
     * an invalidate for it to reach the screen.
     */
    final void drawPage() {
        Bitmap bitmap = AppState.screenBitmap;
        Canvas canvas = new Canvas(bitmap);
        AppState.activity.mainMenu.drawFrame(canvas, false);
        AppState.activity.screenFrame.drawTitle(canvas, 17);
        AppState.activity.screenFrame.drawSoftKeys(canvas, (byte) 16, (byte) 5, (byte) 3);
        this.listView.paint(canvas);
    }

    private void exitToPrevious() {
        this.listView.releasePendingTask();
        this.listView.setTexts(null);
        AppState.activity.showScreen(this.returnScreen);
    }

    // After a load, an empty list shows its dialog.
    private void onLoaded() {
        if (SortedIntSet.count() == 0) {
            this.showEmptyMessage();
        }
    }

    private void showEmptyMessage() {
        this.showDialog((byte) 1, new byte[0]);
    }

    /**
     * Confirm on the empty message leaves the screen; back keys do nothing there, so confirm is
     * the only way out.
     */
    protected final void handleKey(int key) {
        if (!this.pendingEntry) {
            if (this.awaitingResult) {
                switch (this.mode) {
                    case 1:
                        switch (key) {
                            case -21:
                            case 1:
                            case 23:
                                this.awaitingResult = false;
                                this.mode = 0;
                                this.exitToPrevious();
                                break;
                            case -22:
                            case 2:
                            case 4:
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (key) {
                            case -22:
                            case 2:
                            case 4:
                                this.awaitingResult = false;
                                this.mode = 0;
                                BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                break;
                            case -21:
                            case 1:
                            case 23:
                                this.awaitingResult = false;
                                this.mode = 0;
                                // Deleting keeps the position in range: with three ids and the
                                // last one (index 2) deleted, count becomes 2, so currentIndex
                                // moves to 1; deleting the only id gives count 0, lastIndex -1 and
                                // index 0, and the empty message follows.
                                this.currentIndex = this.listView.getSelected();
                                SortedIntSet.ids = ArrayUtil.remove(SortedIntSet.ids, this.currentIndex);
                                this.loadItems();
                                if (this.currentIndex >= SortedIntSet.count()) {
                                    int lastIndex = SortedIntSet.count() - 1;
                                    this.currentIndex = lastIndex > 0 ? lastIndex : 0;
                                }
                                this.listView.setSelected(this.currentIndex);
                                this.drawPage();
                                if (SortedIntSet.count() == 0) {
                                    this.showEmptyMessage();
                                } else {
                                    BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                }
                            default:
                                break;
                        }
                }
            } else {
                switch (key) {
                    case -22:
                    case 2:
                    case 4:
                        this.exitToPrevious();
                        break;
                    case -21:
                    case 1:
                        // Key 1 asks before deleting; the dialog text is the selected id as bytes.
                        this.listView.releasePendingTask();
                        this.showDialog((byte) 2, ArrayUtil.numberToBytes(SortedIntSet.ids[this.listView.getSelected()], true));
                        break;
                    case 19:
                        this.listView.movePrevious();
                        this.drawPage();
                        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        break;
                    case 20:
                        this.listView.moveNext();
                        this.drawPage();
                        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        break;
                    // pendingEntry is set again so that coming back from the reader reruns the
                    // loader, which reselects currentIndex.
                    case 23:
                        this.listView.releasePendingTask();
                        this.pendingEntry = true;
                        this.currentIndex = this.listView.getSelected();
                        int itemId = SortedIntSet.ids[this.currentIndex];
                        AppState.activity.pageView.openAt(itemId, AppState.totalRecords, 0, this);
                        AppState.activity.showScreen(AppState.activity.pageView);
                }
            }
        }
    }

    /**
     * Called before showing the screen: the next draw reloads from the first row. With an empty
     * set the message is raised here and again by onLoaded after the load.
     */
    public final void setReturnScreen(BaseView s) {
        this.returnScreen = s;
        this.pendingEntry = true;
        this.currentIndex = 0;
        if (SortedIntSet.count() == 0) {
            this.showEmptyMessage();
        }
    }

    /**
     * Only up and down act on auto-repeat.
     */
    protected final void handleScrollKey(int key) {
        switch (key) {
            case 19:
            case 20:
                this.handleKey(key);
            default:
        }
    }

    @Override
    protected final void onDraw(Canvas c) {
        // The dialog is drawn only when the list has no pending task, so a pending selection hides
        // it until the task is released.
        if (this.busy) {
            AppState.activity.progress.draw(c);
        } else if (this.pendingEntry) {
            this.busy = true;
            AppState.activity.progress.show(this, 2);
            FavouritesLoadTask task = new FavouritesLoadTask(this);
            (new Thread(task)).start();
        } else {
            AppState.activity.painter.drawBitmap(c, AppState.screenBitmap, 0, 0);
            if (this.listView.hasPendingTask()) {
                this.listView.drawSelection(c);
            } else if (this.awaitingResult) {
                AppState.nativeRtl = true;
                this.dialog.draw(c);
            }
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int ow, int oh) {
        // Relays out and repaints only when this screen is showing and already loaded; a resize
        // during loading is left to the loader, which lays out with the sizes it finds then.
        if (AppState.activity.currentScreen() == this && !this.pendingEntry) {
            this.busy = true;
            AppState.activity.mainMenu.initSize(w, h, this, 2);
            this.layoutList();
            AppState.activity.progress.advance();
            this.drawPage();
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
                AppState.activity.gestureDetector.setDownPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (!AppState.activity.gestureDetector.isSwipeDetected()) {
                    AppState.activity.gestureDetector.setCurrentPoint(x, y);
                    switch (AppState.activity.gestureDetector.detectGesture()) {
                        case 20:
                            // A tap on the selected row opens it as confirm would; a tap on
                            // another row repaints the page.
                            int selected = this.listView.getSelected();
                            int touched = this.listView.indexAt(x, y);
                            if (touched != -1) {
                                if (touched == selected) {
                                    this.handleKey(23);
                                } else {
                                    this.drawPage();
                                    BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                }
                            }
                            break;
                        // Gestures 31, 32 and 33 act as the keys for delete, open and back.
                        case 31:
                            this.handleKey(1);
                            break;
                        case 32:
                            this.handleKey(23);
                            break;
                        case 33:
                            this.handleKey(2);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                AppState.activity.gestureDetector.moveCurrentPoint(x, y);
                // Drags down and up map to next and previous; the drags mapped to keys 21 and 22
                // have no case in handleKey here and do nothing.
                switch (AppState.activity.gestureDetector.detectGesture()) {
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
                        return true;
                }
        }
        return true;
    }
}
