/*
 * Runs a slideshow in which each page's image is drawn centered over that page's color into
 * AppState.screenBitmap. For each page, showPage sets up the geometry of the page's transition
 * mode and posts a TransitionRunnable. onDraw paints the background and the screen bitmap, then
 * color-0 bars or regions from that geometry. The first onDraw creates the screen bitmap and the
 * text objects before the first showPage, and a resize makes the next onDraw do this again. A
 * touch down calls advancePage, which moves to the next page once animationDone is set. After the
 * last page it either exits or switches to a spinner and posts AfterSplashTask.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * The splash slideshow: shows each page's image over the page's colour, uncovered by the page's
 * wipe, and after the last page starts AfterSplashTask behind a spinner.
 */
public final class SplashView extends BaseView {

    /**
     * These are defaults only. The constructor sets columns to 10 and margin to 60, and showPage
     * resets columns and rowCount for each page.
     */
    int columns = 10, rowCount = 5, margin = 40;
    // Transition animation mode (-1 = none; others select a wipe style).
    int mode = -1;
    /**
     * Geometry that showPage sets per mode and that onDraw and drawGrid read. The fields are
     * package-private, so other classes in the package can also read or change them.
     */
    int viewWidth, viewHeight, cellWidth, cellHeight, rowHeight, pageSpan, columnSpan;
    /**
     * Starting positions for mode 10, set in showPage and checked against the view's halves in
     * onDraw.
     */
    int slideX1, slideX2, slideX3, slideX4, slideY1, slideY2, slideY3, slideY4;
    boolean animationDone = false;
    int offsetX, offsetY;
    int gap;
    private int[] colors;
    /**
     * True until the first onDraw. onSizeChanged sets it again so the next draw rebuilds the
     * layout.
     */
    private boolean needsLayout = true;
    private boolean usePageModes = false, finished = false, exitRequested = false;
    private int[] pageModes;
    private int pageIndex = 0, pageCount;
    private String[] pageImages;

    /**
     * pageModes holds the transition mode for each page, so it needs an entry per page. setColors
     * must supply one color per page before the first draw. With no pages, mode stays -1.
     */
    public SplashView(String[] pages, int[] pageModes) {
        super();
        AppState.activity.getApplication();
        setOnKeyListener(keyListener);
        // This constructor always sets usePageModes, so advancePage takes each later page's mode
        // from pageModes.
        usePageModes = true;
        this.pageModes = pageModes;
        pageImages = pages;
        pageCount = pages.length;
        if (pageCount != 0) {
            // The first page's transition mode comes from pageModes[0]. Later pages read theirs in
            // advancePage.
            mode = pageModes[0];
        }
        columns = 10;
        margin = 60;
        pageIndex = 0;
    }

    /**
     * Paints rowCount color-0 bars, each columnSpan tall, starting at offsetY and rowHeight apart.
     * Nothing is drawn while columnSpan is zero or negative.
     */
    private void drawGrid(Canvas canvas) {
        if (columnSpan > 0) {
            AppState.activity.painter.setColor(0);
            for (int i = 0; i < rowCount; i++) {
                AppState.activity.painter.fillRect(canvas, 0, offsetY + i * rowHeight, viewWidth, columnSpan);
            }
        }
    }

    private void showPage() {

        // cellWidth, cellHeight, the offsets and gap start at zero for each page. pageSpan,
        // columnSpan, rowHeight and the slide values keep their earlier values unless the mode
        // below sets them.
        offsetX = offsetY = cellWidth = 0;
        gap = 0;
        cellHeight = 0;
        // The bar counts too: a mode that adds a bar for a remainder adds it for this page only.
        columns = 10;
        rowCount = 5;
        try {
            // With no pages, control passes to SplashSkipTask on a new thread. No image or
            // transition is set up.
            if (pageCount == 0) {new Thread(new SplashSkipTask(this)).start();return;}
            // Both branches load the page image, fill AppState.screenBitmap with the page's color
            // and draw the image centered. If the image is larger than the bitmap, its left and
            // top values go negative.
            if (pageIndex == pageModes.length - 1) {
                final Bitmap temp = ArrayUtil.loadBitmap(pageImages[pageIndex]);
                final int l = (AppState.screenBitmap.getWidth() - temp.getWidth()) / 2;
                final int t = (AppState.screenBitmap.getHeight() - temp.getHeight()) / 2;
                final Canvas c = new Canvas(AppState.screenBitmap);
                AppState.activity.painter.setColor(this.colors[this.pageIndex]);
                AppState.activity.painter.fillRect(c, 0, 0, AppState.screenBitmap.getWidth(), AppState.screenBitmap.getHeight());
                AppState.activity.painter.drawBitmap(c, temp, l, t);
            } else {
                final Bitmap sb = ArrayUtil.loadBitmap(pageImages[pageIndex]);
                final int sl = (AppState.screenBitmap.getWidth() - sb.getWidth()) / 2;
                final int st = (AppState.screenBitmap.getHeight() - sb.getHeight()) / 2;
                final Canvas sc = new Canvas(AppState.screenBitmap);
                AppState.activity.painter.setColor(this.colors[this.pageIndex]);
                AppState.activity.painter.fillRect(sc, 0, 0, AppState.screenBitmap.getWidth(), AppState.screenBitmap.getHeight());
                AppState.activity.painter.drawBitmap(sc, sb, sl, st);
            }
        } catch (Exception e) {e.printStackTrace();}

        if (this.mode != -1) {
            if (this.mode == 0) {
                // Example for a 480-wide view: cellWidth is 480/22 = 21 and 10*21*2 = 420. The
                // remainder is 60, so offsetX is 30 and pageSpan is 420, giving one centered bar.
                this.cellWidth = this.viewWidth / ((this.columns + 1) * 2);
                this.offsetX = this.viewWidth % (this.columns * this.cellWidth * 2);
                this.offsetX /= 2;
                this.offsetY = 0;
                this.pageSpan = this.cellWidth * 2 * this.columns;
                final TransitionRunnable r = new TransitionRunnable(this);
                AppState.activity.post(r);
            }
            if (this.mode == 1) {
                // With 480: cellWidth 21 and remainder 60. offsetX is (480-60)/2 + 60 = 270 and
                // pageSpan is 210. onDraw paints bars over 0..210 and 270..480, leaving a 60-pixel
                // gap in the middle.
                this.cellWidth = this.viewWidth / ((this.columns + 1) * 2);
                this.offsetX = this.viewWidth % (this.columns * this.cellWidth * 2);
                this.offsetX = (this.viewWidth - this.offsetX) / 2
                        + this.offsetX;
                this.offsetY = 0;
                this.pageSpan = this.cellWidth * this.columns;
                final TransitionRunnable r = new TransitionRunnable(this);
                AppState.activity.post(r);
            }
            if (this.mode == 2) {
                // The vertical form of mode 0. For an 800-high view: cellHeight 36, span 720,
                // remainder 80, so offsetY is 40 and columnSpan is 720.
                this.cellHeight = this.viewHeight / ((this.columns + 1) * 2);
                this.offsetY = this.viewHeight
                        % (this.columns * this.cellHeight * 2);
                this.offsetY /= 2;
                this.offsetX = 0;
                this.columnSpan = this.cellHeight * 2 * this.columns;
                final TransitionRunnable r = new TransitionRunnable(this);
                AppState.activity.post(r);
            }
            if (this.mode == 3) {
                // The vertical form of mode 1. With 800: offsetY is (800-80)/2 + 80 = 440 and
                // columnSpan is 360, so bars cover 0..360 and 440..800.
                this.cellHeight = this.viewHeight / ((this.columns + 1) * 2);
                this.offsetY = this.viewHeight
                        % (this.columns * this.cellHeight * 2);
                this.offsetY = (this.viewHeight - this.offsetY) / 2
                        + this.offsetY;
                this.offsetX = 0;
                this.columnSpan = this.cellHeight * this.columns;
                final TransitionRunnable r = new TransitionRunnable(this);
                AppState.activity.post(r);
            }
            if (this.mode == 4) {
                this.offsetX = 0;
                // With 480: cellWidth is 96, with no remainder. gap is 96, cellWidth becomes 96/10
                // = 9 and pageSpan is 90, giving five strips starting at 0, 96, ..., 384. A width
                // of 481 adds a sixth strip.
                this.cellWidth = this.viewWidth / this.rowCount;
                if (this.viewWidth % this.rowCount != 0) {
                    // The extra strip is for this page only: showPage sets rowCount back first.
                    this.rowCount += 1;
                }
                this.gap = this.cellWidth;
                this.cellWidth /= this.columns;
                this.offsetY = 0;
                this.pageSpan = this.cellWidth * this.columns;
                final TransitionRunnable r = new TransitionRunnable(this);
                AppState.activity.post(r);
            }
            if (this.mode == 5) {
                // With 800: cellHeight is 160 and rowHeight is 160. cellHeight becomes 16 and
                // columnSpan is 160, so drawGrid's five bars at 0, 160, ..., 640 cover the view.
                this.cellHeight = this.viewHeight / this.rowCount;
                if (this.viewHeight % this.rowCount != 0) {
                    this.rowCount += 1;
                }
                this.rowHeight = this.cellHeight;
                this.cellHeight /= this.columns;
                this.offsetX = 0;
                this.columnSpan = this.cellHeight * this.columns;
                final TransitionRunnable r = new TransitionRunnable(this);
                AppState.activity.post(r);
            }
            if (this.mode == 6) {
                // With 800: cellHeight is 80 and columnSpan is 800. With 805 there is a remainder,
                // so columns becomes 11 and columnSpan 880 reaches past the bottom. offsetY stays
                // 0 from the reset.
                this.cellHeight = this.viewHeight / this.columns;
                if (this.viewHeight % this.columns != 0) {
                    // The extra bar is for this page only: showPage sets columns back first.
                    this.columns += 1;
                }
                this.offsetX = 0;
                this.columnSpan = this.cellHeight * this.columns;
                final TransitionRunnable r = new TransitionRunnable(this);
                AppState.activity.post(r);
            }
            if (this.mode == 7) {
                // Same geometry as mode 6. onDraw paints this bar from the top instead of from
                // offsetY.
                this.cellHeight = this.viewHeight / this.columns;
                if (this.viewHeight % this.columns != 0) {
                    this.columns += 1;
                }
                this.offsetX = 0;
                this.columnSpan = this.cellHeight * this.columns;
                final TransitionRunnable r = new TransitionRunnable(this);
                AppState.activity.post(r);
            }
            if (this.mode == 8) {
                this.offsetX = 0;
                // With 480: cellWidth is 48 and pageSpan is 480. A remainder adds one more column
                // so the bar reaches the right edge.
                this.cellWidth = this.viewWidth / this.columns;
                if (this.viewWidth % this.columns != 0) {
                    this.columns += 1;
                }
                this.offsetY = 0;
                this.pageSpan = this.cellWidth * this.columns;
                final TransitionRunnable r = new TransitionRunnable(this);
                AppState.activity.post(r);
            }
            if (this.mode == 9) {
                // offsetX is not set here and stays 0 from the reset. onDraw draws this bar from x
                // 0 regardless.
                this.cellWidth = this.viewWidth / this.columns;
                if (this.viewWidth % this.columns != 0) {
                    this.columns += 1;
                }
                this.offsetY = 0;
                this.pageSpan = this.cellWidth * this.columns;
                final TransitionRunnable r = new TransitionRunnable(this);
                AppState.activity.post(r);
            }
            if (this.mode == 10) {
                // For a 480x800 view: cellWidth 24 and cellHeight 40. The x values start at 0,
                // 240, 480 and 240, and the y values at 800, 400, 0 and 400.
                this.cellWidth = this.viewWidth / 2 / this.columns;
                this.cellHeight = this.viewHeight / 2 / this.columns;
                this.slideX1 = 0;
                this.slideX2 = this.viewWidth / 2;
                this.slideX3 = this.viewWidth;
                this.slideX4 = this.viewWidth / 2;
                this.slideY1 = this.viewHeight;
                this.slideY2 = this.viewHeight / 2;
                this.slideY3 = 0;
                this.slideY4 = this.viewHeight / 2;
                final TransitionRunnable r = new TransitionRunnable(this);
                AppState.activity.post(r);
            }
        } else {
            // Without a transition the page counts as done at once, so the next tap can advance.
            this.animationDone = true;
            BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    /**
     * Does nothing once finished is set, or while animationDone is false. Within this class
     * animationDone is set only for a page whose mode is -1.
     */
    protected final void advancePage(){
        if(!finished){
            if ((pageIndex + 1) < pageImages.length && animationDone) {
                if (usePageModes)
                    mode = pageModes[pageIndex + 1];
                pageIndex++;
                showPage();
            } else if ((pageIndex + 1) >= pageImages.length && animationDone) {
                if (exitRequested)
                    AppState.activity.exit();
                else {
                    Bitmap bitmap = ArrayUtil.loadBitmap("mth.mm/mth.od");
                    // finished is set before the spinner is created, so onDraw switches to drawing
                    // progress and later taps do nothing.
                    finished = true;
                    AppState.activity.progress = new SpinnerAnimation(this);
                    AppState.activity.progress.setIcon(bitmap);
                    AfterSplashTask r = new AfterSplashTask(this);
                    AppState.activity.post(r);
                }
            }
        }
    }

    /**
     * Set colors picked.
     */
    public final void setColors(int[] rc) {
        // The array is indexed by pageIndex in showPage and onDraw, so it needs an entry for every
        // page.
        colors = rc;
    }

    /**
     * Set Exit.
     */
    public final void requestExit() {
        // When set, advancing past the last page calls exit instead of starting the spinner and
        // AfterSplashTask.
        exitRequested = true;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // Layout waits for the first draw, when the view's size is known. The screen bitmap and
        // text renderer are created before showPage, because showPage draws into the bitmap.
        if (this.needsLayout) {
            this.needsLayout = false;
            viewWidth = this.getWidth();
            viewHeight = this.getHeight();
            AppState.screenWidth = this.viewWidth;
            AppState.screenHeight = this.viewHeight;
            ArrayUtil.init();
            AppState.screenBitmap = Bitmap.createBitmap(AppState.screenWidth, AppState.screenHeight,
                    Bitmap.Config.ARGB_8888);
            AppState.activity.textLayout = new TextLayout();
            AppState.activity.textRenderer = new TextRenderer();
            AppState.activity.textRenderer.loadFonts(TextRenderer.variant);
            this.showPage();
            // With no pages, the draw returns before colors is indexed.
            if (this.pageCount == 0) {
                return;
            }
        }
        final Canvas c = canvas;
        if (finished) {
            AppState.activity.progress.draw(c);
        } else {
            // Both branches fill the view with the current page's color.
            if (this.usePageModes) {
                AppState.activity.painter.setColor(this.colors[this.pageIndex]);
                AppState.activity.painter.fillRect(c, 0, 0, this.viewWidth, this.viewHeight);
            } else {
                AppState.activity.painter.setColor(this.colors[this.pageIndex]);
                AppState.activity.painter.fillRect(c, 0, 0, this.viewWidth, this.viewHeight);
            }

            try {
                // l is zero while screenBitmap was created at this view's width.
                final int l = (this.viewWidth - AppState.screenBitmap.getWidth()) / 2;
                AppState.activity.painter.drawBitmap(c, AppState.screenBitmap, l, 0);
            } catch (Exception e) {e.printStackTrace();System.out.println(""+finished);}
            // Each mode paints color-0 bars with the geometry set up in showPage. Modes 0-4 and
            // 6-9 skip drawing until their span is positive.
            if (this.mode == 0 && this.pageSpan > 0) {
                AppState.activity.painter.setColor(0);
                AppState.activity.painter.fillRect(c, this.offsetX, this.offsetY, this.pageSpan,
                        this.viewHeight);
            }
            // Two bars grow from the outer edges, with the gap between offsetX and pageSpan left
            // open.
            if (this.mode == 1 && this.pageSpan > 0) {
                AppState.activity.painter.setColor(0);
                AppState.activity.painter.fillRect(c, 0, 0, this.pageSpan, this.viewHeight);
                AppState.activity.painter.fillRect(c, this.offsetX, 0, this.pageSpan, this.viewHeight);
            }
            if (this.mode == 2 && this.columnSpan > 0) {
                AppState.activity.painter.setColor(0);
                AppState.activity.painter.fillRect(c, this.offsetX, this.offsetY, this.viewWidth,
                        this.columnSpan);
            }
            if (this.mode == 3 && this.columnSpan > 0) {
                AppState.activity.painter.setColor(0);
                AppState.activity.painter.fillRect(c, 0, 0, this.viewWidth, this.columnSpan);
                AppState.activity.painter.fillRect(c, 0, this.offsetY, this.viewWidth,
                        this.columnSpan);
            }
            if (this.mode == 4 && this.pageSpan > 0) {
                // rowCount strips gap apart, each pageSpan wide, narrowing from their right edges.
                AppState.activity.painter.setColor(0);
                for (int i = 0; i < this.rowCount; i++) {
                    AppState.activity.painter.fillRect(c, this.offsetX + i * this.gap, 0, this.pageSpan, this.viewHeight);
                }
            }
            // No span check here, because drawGrid tests columnSpan itself.
            if (this.mode == 5) {
                this.drawGrid(c);
            }
            if (this.mode == 6 && this.columnSpan > 0) {
                AppState.activity.painter.setColor(0);
                AppState.activity.painter.fillRect(c, 0, this.offsetY, this.viewWidth,
                        this.columnSpan);
            }
            if (this.mode == 7 && this.columnSpan > 0) {
                AppState.activity.painter.setColor(0);
                AppState.activity.painter.fillRect(c, 0, 0, this.viewWidth, this.columnSpan);
            }
            if (this.mode == 8 && this.pageSpan > 0) {
                AppState.activity.painter.setColor(0);
                AppState.activity.painter.fillRect(c, this.offsetX, 0, this.pageSpan, this.viewHeight);
            }
            if (this.mode == 9 && this.pageSpan > 0) {
                AppState.activity.painter.setColor(0);
                AppState.activity.painter.fillRect(c, 0, 0, this.pageSpan, this.viewHeight);
            }
            // Drawn only while the tested slide values stay within the view's bounds. Each
            // drawRegion call uses a half-width, half-height region positioned by one slide value.
            if (this.mode == 10) {
                AppState.activity.painter.setColor(0);
                if (this.slideX1 <= this.viewWidth / 2
                        && this.slideX2 <= this.viewWidth
                        && this.slideX3 >= this.viewWidth / 2
                        & this.slideX4 >= 0
                        & this.slideY1 >= this.viewHeight / 2
                        && this.slideY2 > 0
                        & this.slideY3 <= this.viewHeight / 2
                        & this.slideY4 <= this.viewHeight) {
                    AppState.activity.painter.drawRegion(c, this.viewWidth / 2, 0,
                            this.viewWidth / 2, this.viewHeight / 2,
                            this.slideX1, 0);
                    AppState.activity.painter.drawRegion(c, this.viewWidth, 0,
                            this.viewWidth / 2, this.viewHeight / 2,
                            this.slideX2, 0);
                    AppState.activity.painter.drawRegion(c, this.viewWidth / 2, this.viewHeight,
                            this.viewWidth / 2, this.viewHeight / 2,
                            this.slideX3, this.viewHeight);
                    AppState.activity.painter.drawRegion(c, 0, this.viewHeight,
                            this.viewWidth / 2, this.viewHeight / 2,
                            this.slideX4, this.viewHeight);
                    AppState.activity.painter.drawRegion(c, 0, this.slideY1,
                            this.viewWidth / 2, this.viewHeight / 2, 0,
                            this.viewHeight / 2);
                    AppState.activity.painter.drawRegion(c, 0, 0, this.viewWidth / 2,
                            this.viewHeight / 2, 0, this.slideY2);
                    AppState.activity.painter.drawRegion(c, this.viewWidth, this.slideY3,
                            this.viewWidth / 2, this.viewHeight / 2,
                            this.viewWidth, this.viewHeight / 2);
                    AppState.activity.painter.drawRegion(c, this.viewWidth, this.slideY4,
                            this.viewWidth / 2, this.viewHeight / 2,
                            this.viewWidth, this.viewHeight);
                }
            }
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int ow, int oh) {
        // Only acts while this view is the current screen. Before the spinner, the next onDraw
        // rebuilds the layout and runs showPage again for the current page.
        if (AppState.activity.currentScreen() == this) {
            if (finished) {
                AppState.activity.progress.setScreenSize(w, h);
            } else {
                AppState.screenHeight = h;
                AppState.screenWidth = w;
                needsLayout = true;
            }
            BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {

        final int x = Math.round(event.getX());
        final int y = Math.round(event.getY());

        // Only ACTION_DOWN advances, but every event returns true, so the view consumes all
        // touches.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                advancePage();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    private View.OnKeyListener keyListener = new KeyDownListener(this);
}
