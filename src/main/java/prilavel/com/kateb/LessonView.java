/*
 * Shows a selectable menu whose entries, icons and title depend on mode, and turns keys and
 * touches into commands. While transitioning is set, the first draw starts a LessonViewTask on a
 * new thread and later draws show the progress indicator; loadMenu fills the activity's shared
 * PagedListView, paints the whole screen into AppState.screenBitmap and clears transitioning,
 * after which draws just copy that bitmap. handleCommand maps command ids to going back, moving
 * the selection, or opening notes, bookmarks, highlights, the page prompt or document pages.
 * Setting transitioning before leaving makes the loader start again when this view is drawn next.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * Menu screen with three layouts. Mode 0 is the tools list, MODE_DOCUMENTS has two entries and
 * MODE_HELP has eight.
 */
public final class LessonView extends BaseView
{
    public static byte MODE_DOCUMENTS = 1;
    public static byte MODE_HELP = 2;
    /**
     * Starts true so the first onDraw starts loading; while true, handleCommand ignores every
     * command.
     */
    boolean transitioning = true;
    /**
     * Set once the loader thread is started for the current transition, so it starts only once.
     */
    boolean drawn = false;
    byte mode = LessonView.MODE_DOCUMENTS;
    /**
     * Last chosen entry, restored when the menu is rebuilt.
     */
    byte selectedOption = 0;
    private View.OnKeyListener keyListener = new LessonKeyListener(this);
    private BaseView parent;

    /**
     * The activity's shared list view, refilled by loadMenu each time this screen loads.
     */
    PagedListView menu;

    public LessonView(BaseView parentView, byte menuMode)
    {
        AppState.activity.getApplication();
        setOnKeyListener(this.keyListener);
        parent = parentView;
        this.menu = AppState.activity.listView;
        this.mode = menuMode;
    }

    /**
     * Composes the full screen into AppState.screenBitmap: frame, a title chosen by mode, the menu
     * and soft keys. onDraw only copies the result, so a visible change needs a repaint here
     * first.
     */
    final void paintBuffer()
    {
        Bitmap bmp = AppState.screenBitmap;
        Canvas g = new Canvas(bmp);
        AppState.activity.mainMenu.drawFrame(g, false);

        if (this.mode == LessonView.MODE_DOCUMENTS)
            AppState.activity.screenFrame.drawTitle(g, 6);
        else if (this.mode == 0)
            AppState.activity.screenFrame.drawTitle(g, 20);
        else if (this.mode == LessonView.MODE_HELP)
            AppState.activity.screenFrame.drawTitle(g, 4);

        this.menu.paint(g);
        AppState.activity.screenFrame.drawSoftKeys(g, (byte) 5, (byte) 0, (byte) 3);
    }

    // Fills the menu for the current mode and shows it
    static void loadMenu(LessonView view)
    {
        // The two progress.advance calls bracket the rebuild, so the indicator moves before and
        // after it.
        AppState.activity.progress.advance();
        view.menu.setBackgroundRes(PagedListView.colorHighlight);
        view.menu.setSelectionRes(PagedListView.colorNormal);

        if (view.mode == 0)
        {
            byte[][] items = {{21, 11, 32, 13, 32, 41, -33, 32, 1, 10, 10, 0, 68, 41, -33, 29, 1},
                    {21, 11, 32, 13, 32, 41, -33, 32, 1, 10, 34, 26, 12, 30},
                    {21, 11, 32, 13, 32, 41, -33, 21, 6, 27, 23, -33, 2, 13, 8, 66, 6, 113}, {2, 13, 26, 2, 113}};
            // sizeMode 2 picks the "mth.b" icon set, other modes "mth.s"; icon i loads from the
            // path with i appended, as in "mth.mm/mth.s/mth.ps3".
            String path = AppState.sizeMode == 2 ? "mth.mm/mth.b/mth.ps" : "mth.mm/mth.s/mth.ps";
            Bitmap[] icons = new Bitmap[5];
            byte[] iconIds = new byte[5];
            for (int i = 0; i < icons.length; i++)
            {
                icons[i] = ArrayUtil.loadBitmap(path + i);
                iconIds[i] = (byte) i;
            }
            // Outside size mode 2 the list height is the screen height less two margins and 10.
            if (AppState.sizeMode != 2)
                view.menu.init(view, items.length, AppState.screenHeight - AppState.margin * 2 - 10);
            else
                view.menu.init(view, items.length);
            view.menu.setTexts(items);
            view.menu.setIcons(icons, iconIds);
            view.menu.setSelected(view.selectedOption);
        }
        else if (view.mode == MODE_DOCUMENTS)
        {
            byte[][] items = {{10, 12, 2, 1, 12, 28, -33, 21, 1},
                    {10, 12, 2, 1, 12, 28, -33, 24, 13, 20, -33, 0, 18, 62, 0, 12}};
            if (AppState.sizeMode != 2)
                view.menu.init(view, items.length, AppState.screenHeight - AppState.margin * 2 - 10);
            else
                view.menu.init(view, items.length, AppState.screenHeight - 10);
            view.menu.setTexts(items);
            String path = AppState.sizeMode == 2 ? "mth.mm/mth.b/mth.ab" : "mth.mm/mth.s/mth.ab";
            Bitmap[] icons = new Bitmap[2];
            byte[] iconIds = new byte[2];
            for (int i = 0; i < icons.length; i++)
            {
                icons[i] = ArrayUtil.loadBitmap(path + i);
                iconIds[i] = (byte) i;
            }
            view.menu.setIcons(icons, iconIds);
        }
        else if (view.mode == MODE_HELP)
        {
            byte[][] items = {{21, 25, 27, 30, -33, 0, 72, 110, 31}, {18, 114, 13, 15, 41},
                    {24, 22, 1, 32, 16, -33, 21, 6, 112}, {0, 21, 103, 1, 24, 1, 4}, {8, 66, 6, 47, 27},
                    {18, 114, 13, 15, 41, -33, 68, 58, 73, 31}, {5, 25, 17, 33, 22, 1, 4}, {10, 12, 2, 1, 12, 28}};
            if (AppState.sizeMode != 2)
                view.menu.init(view, items.length, AppState.screenHeight - AppState.margin * 2 - 10);
            else
                view.menu.init(view, items.length);
            view.menu.setTexts(items);
            view.menu.setSelected(view.selectedOption);
        }

        // Applied in every mode, so the documents menu also restores the last chosen option.
        view.menu.setSelected(view.selectedOption);
        view.menu.resetOffset();
        AppState.activity.progress.advance();
        view.paintBuffer();
        // Clearing both flags lets onDraw copy the bitmap now and start a new load after the next
        // transition.
        view.transitioning = false;
        view.drawn = false;
        BaseView.postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
    }

    protected final void handleCommand(int pCommandId)
    {
        if (this.transitioning) return;

        int pos;
        switch (pCommandId)
        {
            case -22: // alt+q
            case 4:
            case 2:
                // Any pending menu task is released before leaving this screen.
                this.menu.releasePendingTask();
                AppState.activity.showScreen(parent);
                break;

            case -21: // alt+w
            case 1:
            case 23:
                this.menu.releasePendingTask();

                pos = this.menu.getSelected();
                this.selectedOption = (byte) pos;

                // Entries 0 to 3 open the notes, bookmarks, highlights and page-number screens;
                // each sets transitioning first, so commands stop and the menu reloads on return.
                if (mode == 0)
                {
                    switch (pos)
                    {
                        case 3:
                            this.transitioning = true;
                            AppState.activity.pageView.openPagePrompt(AppState.totalRecords, this);
                            AppState.activity.showScreen(AppState.activity.pageView);
                            break;

                        case 1:
                            this.transitioning = true;
                            GroupListView bookmarks = new GroupListView();
                            bookmarks.openBookmarks(this);
                            AppState.activity.showScreen(bookmarks);
                            break;

                        case 2:
                            this.transitioning = true;
                            GroupListView highlights = new GroupListView();
                            highlights.openHighlights(this);
                            AppState.activity.showScreen(highlights);
                            break;

                        case 0:
                            this.transitioning = true;
                            GroupListView notes = new GroupListView();
                            notes.openNoteList(this);
                            AppState.activity.showScreen(notes);
                            break;

                        case 4:
                            this.transitioning = true;
                            break;
                    }
                }
                else if (mode == LessonView.MODE_DOCUMENTS)
                {
                    switch (pos)
                    {
                        case 0:
                            this.transitioning = true;
                            // Documents are shown with recordRtl set before KatebPageView opens
                            // the file.
                            AppState.recordRtl = true;
                            KatebPageView firstDocument = new KatebPageView(AppState.activity, this, (byte) 6);
                            firstDocument.openFile(1, 1, "mth.da/2/2");
                            AppState.activity.showScreen(firstDocument);
                            break;

                        case 1:
                            this.transitioning = true;
                            AppState.recordRtl = true;
                            KatebPageView secondDocument = new KatebPageView(AppState.activity, this, (byte) 14);
                            secondDocument.openFile(1, 1, "mth.da/2/3");
                            AppState.activity.showScreen(secondDocument);
                            break;
                    }
                }
                else if (mode == LessonView.MODE_HELP)
                {
                    this.transitioning = true;
                    // Entries 0 to 3 pass index 1 to 4 and entries 4 to 7 pass 9 to 12 for
                    // "mth.da/2/1"; entry 5, for example, passes 10.
                    int blockIdx = pos < 4 ? pos + 1 : pos + 5;
                    int recordCount = 12;

                    AppState.recordRtl = true;
                    KatebPageView helpPage = new KatebPageView(AppState.activity, this, (byte) 5);
                    helpPage.openFile(blockIdx, recordCount, "mth.da/2/1");
                    AppState.activity.showScreen(helpPage);
                }
                break;

            // 20 and 19 move the selection, then repaint the buffer and the view.
            case 20:
                this.menu.moveNext();
                paintBuffer();
                postInvalidateRect(0, 0, getWidth(), getHeight());
                break;

            case 19:
                this.menu.movePrevious();
                paintBuffer();
                postInvalidateRect(0, 0, getWidth(), getHeight());
                break;
        }
    }

    protected final void dispatchCommand(int commandId)
    {
        this.handleCommand(commandId);
    }

    @Override
    protected final void onDraw(Canvas g)
    {
        if (this.transitioning)
        {
            // drawn separates the first draw of a transition, which starts the loader, from later
            // ones that only draw progress.
            if (this.drawn)
            {
                AppState.activity.progress.draw(g);
            }
            else
            {
                this.drawn = true;
                AppState.activity.progress.show(this, 3);
                LessonViewTask transitionTask = new LessonViewTask(this);
                Thread transitionThread = new Thread(transitionTask);
                // The loader runs on its own thread; this and later draws show the indicator.
                transitionThread.start();
            }
        }
        else
        {
            // The selection is drawn live over the copied bitmap only while the menu has a pending
            // task.
            AppState.activity.painter.drawBitmap(g, AppState.screenBitmap, 0, 0);
            if (this.menu.hasPendingTask())
                this.menu.drawSelection(g);
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Reloads only when this is the visible screen, the new size equals AppState's screen size
        // and no load is running; clearing drawn makes the next draw start the loader.
        if (AppState.activity.currentScreen() == this && w == AppState.screenWidth && h == AppState.screenHeight && !this.transitioning)
        {
            this.transitioning = true;
            AppState.activity.mainMenu.initSize(w, h, this, 2);
            this.drawn = false;
            postInvalidateRect(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        int touchX = Math.round(event.getX());
        int touchY = Math.round(event.getY());
        byte gesture;
        int selected, hit;

        switch (event.getAction())
        {
            // A down point starts a new gesture and clears the swipe flag.
            case MotionEvent.ACTION_DOWN:
                AppState.activity.gestureDetector.setDownPoint(touchX, touchY);
                break;

            case MotionEvent.ACTION_UP:
                // If a swipe already fired during the moves, lifting the finger does nothing more.
                if (!AppState.activity.gestureDetector.isSwipeDetected())
                {
                    AppState.activity.gestureDetector.setCurrentPoint(touchX, touchY);
                    gesture = AppState.activity.gestureDetector.detectGesture();
                    switch (gesture)
                    {
                        // Bottom-band taps act as keys: the left corner and centre select, the
                        // right corner goes back.
                        case 31:
                            handleCommand(1);
                            break;
                        case 32:
                            handleCommand(23);
                            break;
                        case 33:
                            handleCommand(2);
                            break;
                        case 20:
                            selected = this.menu.getSelected();
                            hit = this.menu.indexAt(touchX, touchY);
                            // Taps outside every entry are ignored; a tap on the selected entry
                            // opens it, any other only repaints.
                            if (hit == -1) break;
                            if (hit == selected)
                                handleCommand(23);
                            else
                            {
                                paintBuffer();
                                postInvalidateRect(0, 0, getWidth(), getHeight());
                            }
                            break;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Vertical swipes move the selection: down (21) to the next entry, up (23) to the
                // previous one.
                AppState.activity.gestureDetector.moveCurrentPoint(touchX, touchY);
                gesture = AppState.activity.gestureDetector.detectGesture();
                switch (gesture)
                {
                    case 21:
                        handleCommand(20);
                        break;
                    case 23:
                        handleCommand(19);
                        break;
                    case 22:
                        handleCommand(22);
                        break;
                    case 24:
                        handleCommand(21);
                        break;
                }
                break;
        }
        // Every event is consumed, so the later move and up events keep arriving.
        return true;
    }

}
