/*
 * Runs the main menu, a horizontal strip of eight frames in which the frame at the centre slot
 * chooses one of eight screens. initGame creates the app-wide helpers and loads the bitmaps
 * through loadImages, then runs the activation check. initSize rebuilds the back buffer and the
 * bitmaps after a size change. Keys, swipes and taps all end in handleAction, which either opens
 * the centre frame's screen or scrolls with scrollLeft or scrollRight. Scrolling sets leftHeld or
 * rightHeld and starts a FrameSlideTask every 16 ms on the shared Timer, and static helpers that
 * take the view as an argument rotate frameOrder, clear the flags and stop the task. onDraw copies
 * the cached backdrop from AppState.screenBitmap, then draws the strip, spinner, centre icon, soft
 * keys and the centre frame's label.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.Timer;

public final class MainMenuView extends BaseView {

    public static int colorLight = 0xcce4be;
    /**
     * Fill colour that drawFrame paints over the whole area before it tiles bgTile.
     */
    public static int colorDark = 0xd6e4fb;
    /**
     * Maps each slot to a frame number from 0 to 7. loadImages resets it to this order and the
     * rotate helpers permute it. onDraw, loadCenterIcon and openSelectedScreen read the number at
     * centerIndex. The array is final, so its contents are changed in place and it is never
     * reassigned.
     */
    final byte[] frameOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Non-null only while a slide task is scheduled. startFrameTimer creates it and stopFrameTimer
     * cancels and clears it, so repeated scroll requests never schedule a second task.
     */
    FrameSlideTask frameTask;
    int screenWidth;
    /**
     * Holds scroll steps queued while menuOpen is true: -1 from scrollLeft and 1 from scrollRight.
     * moveCount counts the filled entries, and the length checks cap it at 50.
     */
    byte[] moveQueue;
    int frameWidth;
    private Bitmap bgTile;
    private Bitmap sideBar;
    private Bitmap backdrop;
    private Bitmap[] frames = null;
    private Bitmap centerIcon = null;
    private Bitmap spinner = null, spinnerText;
    private Bitmap titleImage;
    private Bitmap thumbImage;
    private Bitmap bottomBar;
    private int titleX;
    private int titleY;
    private int thumbY;
    private int thumbX = 0;
    /**
     * The selected slot. With eight frames it is 8 / 2 = 4.
     */
    private byte centerIndex;
    byte moveCount = 0;
    private Timer timer;
    private View.OnKeyListener keyListener = new MainMenuKeyListener(this);
    private Kateb app;
    private byte frameCount;
    /**
     * True while initSize reloads the bitmaps, so onDraw draws the progress display instead of
     * using half-loaded images.
     */
    private boolean resizing = false;

    /**
     * Set to the press point on ACTION_DOWN. On ACTION_UP they are overwritten with the absolute
     * distance moved along each axis.
     */
    private int touchDownX = 0, touchDownY = 0;

    /**
     * Needs AppState.activity to be set already, because the gesture detector and the other helpers
     * are later read through app.
     */
    public MainMenuView() {
        AppState.activity.getApplication();
        this.setOnKeyListener(keyListener);
        // From here on, app and AppState.activity refer to the same object.
        this.app = AppState.activity;
        this.timer = new Timer();
        this.moveQueue = new byte[50];
    }

    /**
     * Passes a move point to the app's gesture detector and maps the four gesture codes it reports
     * to action codes: 21 to 20, 22 to 21, 23 to 19 and 24 to 22. Any other code is ignored. In
     * handleAction, codes 21 and 22 scroll.
     */
    private void handleSwipe(int x, int y) {
        app.gestureDetector.moveCurrentPoint(x, y);
        switch (app.gestureDetector.detectGesture()) {
            case 21:
                handleAction(20);
                break;
            case 22:
                handleAction(21);
                break;
            case 23:
                handleAction(19);
                break;
            case 24:
                handleAction(22);
                break;
        }
    }

    // Returns value / 2; the remainder check never adds one.
    static int computeStep(int value) {
        int half = value / 2;
        // For 7, half is 3 and 7 % 2 is 1, which is not greater than 2 / 2 = 1, so the result is
        // 3.
        return value % 2 > Math.abs(2) / 2 ? half + 1 : half;
    }

    /**
     * Sizes the gesture detector to the current screen. The top and bottom edges come from the
     * ScreenFrame heights, the corner zones are a third of the width, and the swipe distance comes
     * from the height. It returns at once when gestures are off, because initGame creates
     * app.gestureDetector only when they are on.
     */
    private void setupGestures() {
        if (!GestureDetector.enabled) {
            return;
        }

        app.gestureDetector.setViewSize(AppState.screenWidth, AppState.screenHeight);
        app.gestureDetector.setDragThreshold();
        app.gestureDetector.setTopEdge(ScreenFrame.topHeight);
        app.gestureDetector.setBottomEdge(ScreenFrame.bottomHeight);
        app.gestureDetector.setCornerZones(AppState.screenWidth / 3, AppState.screenWidth / 3);
        app.gestureDetector.setSwipeDistance(AppState.screenHeight);
    }

    /**
     * Loads the frame, icon, spinner, bar, title and thumb bitmaps for the current sizeMode and
     * derives their positions. It then paints the backdrop layer, loads the side-bar bitmaps, and
     * advances the progress display four times. AppState.screenWidth and screenHeight must already
     * hold the current size.
     */
    private void loadImages() {

        final byte[] defaultOrder = {0, 1, 2, 3, 4, 5, 6, 7};
        // Because the order is reset here, a resize also puts the strip back in its first
        // arrangement and drops any scrolling.
        System.arraycopy(defaultOrder, 0, this.frameOrder, 0, this.frameOrder.length);

        this.frameCount = (byte) this.frameOrder.length;
        this.centerIndex = (byte) (this.frameCount / 2);

        String frameBasePath = AppState.sizeMode != 0 ? "mth.mm/mth.b/mth.ic"
                : "mth.mm/mth.s/mth.ic";
        this.frames = new Bitmap[frameCount];
        // Frame assets are numbered from 1, so slot value 0 loads the asset with suffix 1.
        for (int i = 0; i < this.frameOrder.length; i++) {
            this.frames[i] = ArrayUtil.loadBitmap(frameBasePath
                    + (this.frameOrder[i] + 1));
        }
        loadCenterIcon();
        app.progress.advance();
        this.spinner = AppState.sizeMode != 0 ? ArrayUtil.loadBitmap("mth.mm/mth.b/mth.sp") : ArrayUtil
                .loadBitmap("mth.mm/mth.s/mth.sp");
        spinnerText = AppState.sizeMode != 0 ? ArrayUtil
                .loadBitmap("mth.mm/mth.b/mth.spt") : ArrayUtil.loadBitmap("mth.mm/mth.s/mth.spt");
        // onDraw and the tap code space every frame by the width of frame 0, and they place the
        // icon by the size of centerIcon.
        frameHeight = this.frames[0].getHeight();
        frameWidth = this.frames[0].getWidth();
        iconWidth = centerIcon.getWidth();
        iconHeight = centerIcon.getHeight();
        app.progress.advance();
        backdrop = ArrayUtil.loadBitmap("mth.mm/mth.bg");
        bottomBar = AppState.sizeMode != 0 ? ArrayUtil.loadBitmap("mth.mm/mth.b/mth.p") : ArrayUtil
                .loadBitmap("mth.mm/mth.s/mth.p");
        titleImage = ArrayUtil.loadBitmap("mth.mm/mth.tz");
        // Centres the title, then shifts it 30 px right. A 480 px screen with a 300 px title gives
        // 90 + 30 = 120.
        titleX = (AppState.screenWidth - titleImage.getWidth()) / 2 + 30;
        titleY = AppState.sizeMode != 0 ? 25 : AppState.topMargin;
        // thumbY is half the gap between the title's bottom and the bottom bar, measured down from
        // the title's bottom. Example: screen height 800, bottomHeight 50, bar 60, titleY 25 and
        // title height 100 leave 565, so thumbY is 282 + 125 = 407.
        int availableHeight = AppState.screenHeight - ScreenFrame.bottomHeight
                - bottomBar.getHeight()
                - (titleY + titleImage.getHeight());
        thumbY = availableHeight / 2 + titleY + titleImage.getHeight();

        thumbImage = ArrayUtil.loadBitmap("mth.mm/mth.th");

        // On a wide screen the thumb is right-aligned. Otherwise it starts 10 px left of centre.
        // Width 480 with a 200 px thumb gives 240 > 200, so thumbX is 280.
        if (AppState.screenWidth / 2 > thumbImage.getWidth()) {
            thumbX = AppState.screenWidth - thumbImage.getWidth();
        } else {
            thumbX = AppState.screenWidth / 2 - 10;
        }

        // Needs the backdrop, title and thumb bitmaps and their positions set above.
        // AppState.screenBitmap must already be allocated, as initSize does before calling this.
        drawBackdrop();

        screenWidth = AppState.screenWidth;
        // Puts the centre frame in the middle of the screen: (480 - 100) / 2 = 190.
        this.frameStartX = (screenWidth - frames[centerIndex]
                .getWidth()) / 2;
        bgTile = ArrayUtil.loadBitmap("mth.th/mth.cn/mth.bgt");
        // Only sizeMode 2 picks the larger side bar, while the other bitmaps switch on sizeMode !=
        // 0.
        sideBar = (AppState.sizeMode == 2) ? ArrayUtil
                .loadBitmap("mth.th/mth.cn/mth.b/mth.h")
                : ArrayUtil.loadBitmap("mth.th/mth.cn/mth.s/mth.h");

        AppState.halfBorderWidth = (byte) (sideBar.getWidth() / 2);
        app.progress.advance();
        // Needs app.screenFrame, which initGame creates before it calls loadImages.
        app.screenFrame.loadBitmaps();
        app.progress.advance();
    }

    /**
     * Loads the icon that matches the frame now at the centre slot, numbered from 1 like the
     * frames. onDraw draws the cached centerIcon, so this must run again whenever the centre frame
     * changes.
     */
    final void loadCenterIcon() {
        centerIcon = AppState.sizeMode != 0 ? ArrayUtil.loadBitmap("mth.mm/mth.b/mth.ics"
                + (frameOrder[this.centerIndex] + 1)) : ArrayUtil
                .loadBitmap("mth.mm/mth.s/mth.ics"
                        + (frameOrder[this.centerIndex] + 1));

    }

    // Drops the first queued move and shifts the rest forward.
    static void shiftMoveQueue(MainMenuView view) {
        byte[] queue = new byte[view.moveQueue.length];
        // Copies moveCount entries starting at index 1 and leaves moveCount unchanged. Example:
        // [-1, 1, 1] with moveCount 3 copies indices 1 to 3 and gives [1, 1, 0, ...].
        System.arraycopy(view.moveQueue, 1, queue, 0, view.moveCount);
        view.moveQueue = queue;
    }

    /**
     * True from startFrameTimer until clearMenuOpen. While it is set, scrollLeft and scrollRight
     * queue moves instead of starting a slide.
     */
    boolean menuOpen = false;
    int frameStartX = 0;

    /**
     * With no slide running, this clears rightHeld, sets leftHeld and starts the task, so onDraw
     * only ever sees one direction flag. During a slide it appends -1 to moveQueue, and the
     * request is dropped when 50 moves are already queued.
     */
    final void scrollLeft() {
        if (!menuOpen) {
            rightHeld = false;
            leftHeld = true;
            startFrameTimer();
        } else {
            if (this.moveCount < moveQueue.length) {
                this.moveQueue[this.moveCount] = -1;
                ++this.moveCount;
                System.out.println(" leftMenu : 1");
            }
        }
    }

    /**
     * Like the other static flag setters here, this always returns false.
     */
    static boolean clearTapHandled(MainMenuView view) {
        view.tapHandled = false;
        return false;
    }

    /**
     * Mirror of scrollLeft: it sets rightHeld, or queues 1 during a slide.
     */
    final void scrollRight() {
        if (!menuOpen) {
            leftHeld = false;
            rightHeld = true;
            startFrameTimer();
        } else {
            if (moveCount < moveQueue.length) {
                moveQueue[moveCount] = 1;
                ++moveCount;
                System.out.println(" RIGHTMove : -1");
            }
        }
    }

    /**
     * Switches on the frame number at the centre slot, not on the slot index. indexView is
     * created lazily and reused; the other cases build a new screen each time.
     */
    private void openSelectedScreen() {
        switch (this.frameOrder[this.centerIndex]) {
            case 0:
                LessonView helpList = new LessonView(this,
                        LessonView.MODE_HELP);
                app.showScreen(helpList);
                break;
            case 1:
                LessonView documentsList = new LessonView(this,
                        LessonView.MODE_DOCUMENTS);
                app.showScreen(documentsList);
                break;
            case 2:
                FavouritesView favourites = new FavouritesView();
                favourites.setReturnScreen(this);
                app.showScreen(favourites);
                break;
            case 3:
                LessonView toolsList = new LessonView(this,
                        (byte) 0);
                app.showScreen(toolsList);
                break;
            case 4:
                if (app.indexView == null) {
                    app.indexView = new IndexView(app);
                }
                app.indexView.enter(this);
                app.showScreen(app.indexView);
                break;
            case 5:
                app.pageView.openPage(AppState.lastBookId,
                        AppState.totalRecords, this);
                app.showScreen(app.pageView);
                break;
            case 6:
                EditScreen search = new EditScreen(app);
                search.open(this, 1, AppState.totalRecords);
                app.showScreen(search);
                break;
            case 7:
                SettingsView settings = new SettingsView(this);
                app.showScreen(settings);
                break;
        }

    }

    /**
     * menuOpen is set even when a task already exists, so later scrolls are queued. The task first
     * runs after 16 ms and then every 16 ms on the timer's single background thread.
     */
    private void startFrameTimer() {
        this.menuOpen = true;
        if (this.frameTask == null) {
            this.frameTask = new FrameSlideTask(this);
            this.timer.schedule(this.frameTask, 16, 16);
        }
    }

    // Moves every frame one slot to the right; the last one wraps to the front.
    static void rotateFramesRight(MainMenuView view) {
        // Copies into previous first so the last value survives the shift. Example: [0, 1, ..., 7]
        // becomes [7, 0, 1, ..., 6], so the frame that was left of centre moves into slot 4.
        byte[] previous = new byte[view.frameOrder.length];
        System.arraycopy(view.frameOrder, 0, previous, 0, previous.length);
        System.arraycopy(previous, 0, view.frameOrder, 1, view.frameOrder.length - 1);
        view.frameOrder[0] = previous[view.frameOrder.length - 1];
    }

    static boolean clearRightHeld(MainMenuView view) {
        view.rightHeld = false;
        return false;
    }

    static boolean clearMenuOpen(MainMenuView view) {
        view.menuOpen = false;
        return false;
    }

    /**
     * Clearing the field lets the next startFrameTimer schedule a new task, because a cancelled
     * TimerTask cannot be scheduled again.
     */
    static void stopFrameTimer(MainMenuView view) {
        if (view.frameTask != null) {
            view.frameTask.cancel();
            view.frameTask = null;
        }
    }

    // Moves every frame one slot to the left; the first one wraps to the end.
    static void rotateFramesLeft(MainMenuView view) {
        // Example: [0, 1, ..., 7] becomes [1, 2, ..., 7, 0], so the frame that was right of centre
        // moves into slot 4.
        byte[] previous = new byte[view.frameOrder.length];
        System.arraycopy(view.frameOrder, 0, previous, 0, previous.length);
        for (int i = view.frameOrder.length - 1; i > 0; i--) {
            view.frameOrder[i - 1] = previous[i];
        }
        view.frameOrder[view.frameOrder.length - 1] = previous[0];
    }

    static boolean clearLeftHeld(MainMenuView view) {
        view.leftHeld = false;
        return false;
    }

    public final Bitmap getBgTile() {
        return this.bgTile;
    }

    boolean tapHandled = false;

    /**
     * Dispatcher for keys, swipes and taps. Codes -22 and 2 go back. Codes -21, 1 and 23 open the
     * screen for the centre frame. Code 21 scrolls right and 22 scrolls left, and any other code
     * does nothing. Every call clears tapHandled, including a call made just after the touch code
     * set it.
     */
    protected final void handleAction(int action) {
        tapHandled = false;
        switch (action) {
            case -22:
            case 2:
                app.goBack();
                break;
            case -21:
            case 1:
            case 23:
                // Only the first two screens are open before activation.
                if (AppState.activated != 0 && app.activation != null
                        && frameOrder[centerIndex] != 0 && frameOrder[centerIndex] != 1) {
                    app.activation.requestActivation();
                    break;
                }
                openSelectedScreen();
                break;
            case 21:
                scrollRight();
                break;
            case 22:
                scrollLeft();
                break;
        }
    }

    /**
     * Stores the new size and shows the progress display. It reruns ArrayUtil.init and reloads the
     * fonts only when that changed TextRenderer.variant. Then it allocates a new ARGB back buffer
     * of the new size and reloads every bitmap. The resizing flag brackets the work, so onDraw
     * draws progress in the meantime.
     */
    public final void initSize(int viewWidth, int viewHeight,
                               BaseView parentView, int idx) {
        AppState.screenHeight = viewHeight;
        AppState.screenWidth = viewWidth;
        resizing = true;
        app.progress.show(parentView, idx + 6);
        app.progress.advance();
        // Captures the variant before init so a change can be detected.
        byte oldStyle = TextRenderer.variant;
        ArrayUtil.init();
        if (oldStyle != TextRenderer.variant) {
            app.textRenderer.loadFonts(TextRenderer.variant);
        }

        AppState.screenBitmap = Bitmap
                .createBitmap(AppState.screenWidth, AppState.screenHeight, Bitmap.Config.ARGB_8888);
        loadImages();
        if (GestureDetector.enabled) {
            setupGestures();
        }
        resizing = false;
    }

    /**
     * Fills the area with colorDark and tiles bgTile over all of it. In portrait it adds a
     * side-bar strip on each edge. landscape swaps which stored dimension serves as the width and
     * which as the height.
     */
    public final void drawFrame(Canvas c, boolean landscape) {

        int x, y;
        if (landscape) {
            x = AppState.screenHeight;
            y = AppState.screenWidth;
        } else {
            x = AppState.screenWidth;
            y = AppState.screenHeight;
        }

        AppState.activity.painter.setColor(colorDark);
        AppState.activity.painter.fillRect(c, 0, 0, x, y);

        ArrayUtil.drawTiled(c, bgTile, x, y, 0, 0);
        if (!landscape) {
            // Tiles halfBorderWidth columns from x 0, so only the left half of the side-bar image
            // shows.
            ArrayUtil.drawTiled(c, sideBar, AppState.halfBorderWidth, y, 0, 0);
            // The right strip is tiled 2·halfBorderWidth wide from x - 2·halfBorderWidth but
            // clipped to the last halfBorderWidth columns, so only the image's right half shows.
            // With x 480 and half 10, it tiles from 460 and shows 470 to 480.
            AppState.activity.painter.clip(c, x - AppState.halfBorderWidth, 0,
                    AppState.halfBorderWidth, y);

            ArrayUtil.drawTiled(c, sideBar, 2 * AppState.halfBorderWidth, y,
                    x - 2 * AppState.halfBorderWidth, 0);
            AppState.activity.painter.restore(c);
        }

    }

    /**
     * Creates the app-wide helpers in order. screenFrame must exist before loadImages, which loads
     * its bitmaps. Then it builds the keyboard icon, starts a GcThread, sets mixKey, runs the
     * checksum check into AppState.activated, and starts music last when it is on.
     */
    public final void initGame() {
        app.frameRenderer = new FrameRenderer();
        app.pageRenderer = new PageRenderer();
        app.pageRenderer.setStyle(PageRenderer.styleIndex);
        app.screenFrame = new ScreenFrame();
        this.loadImages();
        app.infoPanel = new InfoPanel();
        app.textPainter = new FontRenderer();
        app.scrollBar = new KineticScroller();
        app.storage = new AssetBlockReader();
        app.indexStore = new TextIndexStore();
        app.textInput = new TextInputView();
        // musicPlayer exists only when musicEnabled is non-zero, and the play call at the end
        // checks the same flag.
        if (AppState.musicEnabled != 0) {
            app.musicPlayer = new MusicPlayer();
            app.musicPlayer.load();
        }
        app.progress.advance();
        app.listView = new PagedListView();
        app.sortedSet = new SortedIntSet();
        app.pageView = new PageView(app);
        app.pageReader = new AssetPageReader();

        if (GestureDetector.enabled) {
            app.gestureDetector = new GestureDetector();
            app.keyboardPanel = new KeyboardPanel();
            // Small keyboard icon: a framed grid of keys.
            int width = AppState.sizeMode == 2 ? 36 : 24;
            int height = (AppState.sizeMode == 2 ? 17 : 13);
            Bitmap b = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            Canvas cb = new Canvas(b);
            AppState.activity.painter.setColor(KeyboardPanel.colorShadow);
            AppState.activity.painter.fillRect(cb, 0, 0, width, height);
            AppState.activity.painter.setColor(KeyboardPanel.colorFace);
            AppState.activity.painter.fillRect(cb, 1, 1, width - 1, height - 1);

            AppState.activity.painter.setColor(KeyboardPanel.colorShadow);

            // Grid cell size: 36×17 gives cells of 6×4 and 24×13 gives cells of 4×3.
            int nw = width / 6;
            int nh = height / 4;

            int k = 0;
            for (int i = 0; i <= 4; i++) {
                if (i == 2) {
                    AppState.activity.painter.drawLine(cb, 0, k, 5 * nw, k);
                } else if (i == 4) {
                    AppState.activity.painter.drawLine(cb, 0, height - 1, width,
                            height - 1);
                } else {
                    AppState.activity.painter.drawLine(cb, 0, k, width, k);
                }
                k = k + nh;
            }
            k = 0;
            for (int i = 0; i <= 6; i++) {
                if (i == 2 || i == 3) {

                    AppState.activity.painter.drawLine(cb, k, 0, k, 4 * nh - nh);

                } else {
                    if (i == 5) {
                        AppState.activity.painter.drawLine(cb, k, 0, k, 2 * nh);
                        AppState.activity.painter.drawLine(cb, k, 3 * nh, k,
                                4 * nh);
                    } else if (i == 6) {
                        AppState.activity.painter.drawLine(cb, k - 1, 0, k - 1,
                                4 * nh);
                    } else {
                        AppState.activity.painter.drawLine(cb, k, 0, k,
                                4 * nh);
                    }
                }
                k = k + nw;
            }

            AppState.iconBitmap = b;
            setupGestures();
        }
        new GcThread().start();
        // Each asset byte is lowered by 50, wrapping within byte range, before the array is stored
        // as mixKey.
        byte[] key = ArrayUtil.decodeBytes("mth.th/mth.fh/mth.ar");
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (key[i] - 50);
        }
        ActivationManager.mixKey = key;

        FontRenderer.loadFont();
        TextIndexStore.loadKeyBytes();
        // Set to 1 when verifyChecksum returns true, otherwise 0. The block below runs only for 1.
        AppState.activated = (byte) (AssetBlockReader
                .verifyChecksum() ? 1 : 0);
        if (AppState.activated != 0) {
            app.activation = new ActivationManager();
            KineticScroller.storeActivation();
            try {
                InputStream inputStream = AppState.activity
                        .getAssets()
                        .open("mth.th/mth.fh/mth.s/mth.fs");

                byte[] buffer = new byte[4];

                // The label is kept as offsets in the last four bytes of the asset.
                inputStream.skip(inputStream.available() - buffer.length);
                inputStream.read(buffer);

                // Each label byte is a later byte minus the first, wrapping within byte range. For
                // example, bytes 10, 60, 61 and 62 would give 50, 51 and 52.
                byte diff1 = (byte) (buffer[1] - buffer[0]);
                byte diff2 = (byte) (buffer[2] - buffer[0]);
                byte diff3 = (byte) (buffer[3] - buffer[0]);
                byte[] str = {diff1, diff2, diff3};

                // The three bytes are decoded with the platform default charset.
                String tempDeviceId = new String(str);
                System.out.println(" str " + tempDeviceId);
                // This is the same object as app.activation, because app is
                // AppState.activity.
                AppState.activity.activation.setLabel(tempDeviceId);
                inputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            SpinnerAnimation.saveState();
            ActivationManager.startVerification();

        }

        if (AppState.musicEnabled != 0) {

            app.musicPlayer.play();
        }
    }

    /**
     * Android key codes 21 and 22 are DPAD_LEFT and DPAD_RIGHT. Only these repeat when held, so
     * holding a key keeps scrolling while other keys act once.
     */
    protected final void handleKeyRepeat(int keyCode) {
        switch (keyCode) {
            case 21:
            case 22:
                handleAction(keyCode);
                break;

        }
    }

    private int iconWidth;
    private int iconHeight;
    private int frameHeight;

    /**
     * Paints the static layer (tiled backdrop, title and thumb) into the shared back buffer.
     * onDraw copies that buffer to the screen on each draw before it draws the moving parts.
     */
    public final void drawBackdrop() {

        final Bitmap bm = AppState.screenBitmap;

        final Canvas c = new Canvas(bm);

        ArrayUtil.drawTiled(c, backdrop, AppState.screenWidth, AppState.screenHeight, 0, 0);
        AppState.activity.painter.drawBitmap(c, titleImage, titleX, titleY);
        AppState.activity.painter.drawBitmap(c, thumbImage, thumbX, thumbY);
    }

    /**
     * Shown again after another screen painted the shared back buffer: the static layer is drawn
     * into it again.
     */
    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        drawBackdrop();
    }

    /**
     * Direction of the running slide. onDraw uses these flags to draw the neighbouring frame
     * inside the spinner box.
     */
    boolean rightHeld = false;
    boolean leftHeld = false;

    /**
     * Opens the centre frame's screen directly, skipping the activation check in handleAction.
     */
    public final void activateSelected() {
        openSelectedScreen();
    }

    @Override
    protected final void onDraw(Canvas c) {

        if (resizing) {
            app.progress.draw(c);
        } else {

            AppState.activity.painter.drawBitmap(c, AppState.screenBitmap, 0, 0);

            // The frames sit just above the bottom ScreenFrame area.
            int frameY = AppState.screenHeight - ScreenFrame.bottomHeight
                    - frameHeight;

            // With an even frame count that fits the screen, clip to the centred strip.
            byte clipFlag = 1;
            if (AppState.screenWidth > frameCount
                    * frameWidth
                    && frameCount % 2 == 0) {
                clipFlag = 0;
            }
            if (clipFlag == 0) {
                // The clip is one frame narrower than the whole strip. Eight 50 px frames on a 480
                // px screen give len 350 and ww (480 - 350) / 2 = 65.
                int len = (frameCount - 1)
                        * frameWidth;
                int ww = (AppState.screenWidth - len)
                        / 2;

                AppState.activity.painter.clip(c, ww, 0, len,
                        AppState.screenHeight);
            }

            // Draws the centre slot and the slots to its right at frameWidth steps from
            // frameStartX, then the slots to its left. With centre 4, width 100 and start 190,
            // slot 7 lands at 490 and slot 0 at -210.
            for (int i = centerIndex; i < frameOrder.length; ++i) {
                int offs = (i - centerIndex) * frameWidth;
                int frameX = frameStartX + offs;

                AppState.activity.painter.drawBitmap(c, frames[frameOrder[i]], frameX,
                        frameY);
            }

            for (int i = centerIndex - 1; i >= 0; --i) {
                int offs = (centerIndex - i) * frameWidth;
                int frameX = frameStartX - offs;

                AppState.activity.painter.drawBitmap(c, frames[frameOrder[i]], frameX,
                        frameY);
            }

            AppState.activity.painter.restore(c);

            ArrayUtil.drawTiled(c, bottomBar,
                    AppState.screenWidth, bottomBar.getHeight(), 0,
                    AppState.screenHeight - ScreenFrame.bottomHeight
                            - bottomBar.getHeight());
            AppState.activity.painter.drawBitmap(c, spinner,
                    (AppState.screenWidth - spinner.getWidth()) / 2,
                    AppState.screenHeight - ScreenFrame.bottomHeight
                            - spinner.getHeight());

            // During a slide the centre frame below is clipped to the spinner's box, so it shows
            // only inside that box.
            if (rightHeld || leftHeld) {
                AppState.activity.painter.clip(c,
                        (AppState.screenWidth - spinner.getWidth()) / 2,
                        AppState.screenHeight
                                - ScreenFrame.bottomHeight
                                - spinner.getHeight(),
                        spinner.getWidth(),
                        spinner.getHeight());

            }

            AppState.activity.painter.drawBitmap(c,
                    frames[frameOrder[centerIndex]],
                    this.frameStartX, frameY);
            AppState.activity.painter.restore(c);

            // The neighbouring frame and the spinner text are clipped to the spinner box, trimmed
            // 5 px on its left side.
            int barX = (AppState.screenWidth - spinner.getWidth()) / 2 + 5;
            int barW = spinner.getWidth() - 5;
            if (rightHeld) {
                AppState.activity.painter.clip(c, barX,
                        AppState.screenHeight
                                - ScreenFrame.bottomHeight
                                - spinner.getHeight(),
                        barW, spinner.getHeight());

                // rightHeld draws the frame at centerIndex - 1 one width to the left, and leftHeld
                // draws centerIndex + 1 one width to the right. With centerIndex 4 and eight
                // frames, both indices stay in range.
                AppState.activity.painter.drawBitmap(c, frames[frameOrder[centerIndex - 1]], this.frameStartX
                                - frameWidth,
                        frameY);

                AppState.activity.painter.drawBitmap(c, spinnerText,
                        (AppState.screenWidth - spinnerText.getWidth()) / 2,
                        AppState.screenHeight
                                - ScreenFrame.bottomHeight
                                - spinner.getHeight());
                AppState.activity.painter.restore(c);
            } else if (leftHeld) {
                AppState.activity.painter.clip(c, barX,
                        AppState.screenHeight
                                - ScreenFrame.bottomHeight
                                - spinner.getHeight(),
                        barW, spinner.getHeight());

                AppState.activity.painter.drawBitmap(c, frames[frameOrder[centerIndex + 1]], this.frameStartX
                                + frameWidth,
                        frameY);

                AppState.activity.painter.drawBitmap(c, spinnerText,
                        (AppState.screenWidth - spinnerText.getWidth()) / 2,
                        AppState.screenHeight
                                - ScreenFrame.bottomHeight
                                - spinner.getHeight());
                AppState.activity.painter.restore(c);
            } else {
                AppState.activity.painter.drawBitmap(c, spinnerText,
                        (AppState.screenWidth - spinnerText.getWidth()) / 2,
                        AppState.screenHeight
                                - ScreenFrame.bottomHeight
                                - spinner.getHeight());
            }

            // The centre frame's icon sits at a fixed y of 40 or 45 px, whatever the screen height.
            final int iconTop = AppState.sizeMode != 0 ? 40
                    : 45;
            // The icon is centred horizontally.
            int x = (AppState.screenWidth - iconWidth)
                    / 2;
            AppState.activity.painter.drawBitmap(c, centerIcon, x, iconTop);

            app.screenFrame
                    .drawSoftKeys(c, (byte) 5,
                            (byte) 0,
                            (byte) 13);
            app.screenFrame
                    .drawArrows(c, true, true,
                            10);

            // One row per frame number 0–7, chosen by frameOrder[centerIndex]. Rows are passed to
            // ArrayUtil.measureText and TextRenderer.setText.
            byte[][] menuLabels = {{12, 0, 29, 25, 22, 1},
                    {10, 12, 2, 1, 12, 28}, {18, 114, 13, 15, 41, -33, 68, 58, 73, 31}, {0, 21, 103, 1, 24, 1, 4},
                    {18, 114, 13, 15, 41},
                    {24, 22, 1, 32, 16, -33, 21, 6, 112},
                    {8, 66, 6, 47, 27}, {5, 25, 17, 33, 22, 1, 4}};

            final TextRenderer tr = app.textRenderer;
            tr.setCanvas(c);

            // The label's width is used for the edge check below and passed to setMode.
            int labelWidth = ArrayUtil.measureText(
                    menuLabels[frameOrder[centerIndex]], 0,
                    menuLabels[frameOrder[centerIndex]].length);
            // The label starts 5 px right of the thumb.
            int labelX = this.thumbX + 5;
            // Keep the label inside the right edge of the screen.
            if (labelX + labelWidth > AppState.screenWidth) {
                // Same as screenWidth - labelWidth: screen 480, labelX 405 and width 100 give 380.
                labelX = labelX - (labelX + labelWidth - AppState.screenWidth);
            }
            // The label sits 40 px above the thumb for variant 1 and 30 px above it otherwise.
            final int labelY = TextRenderer.variant == 1 ? thumbY - 40
                    : thumbY - 30;

            // Page, width and text are set before computeLayout, and the cursor and bitmap are set
            // after it, just before draw.
            tr.setPage(1);
            tr.setMode(labelWidth);
            tr.setText(menuLabels[frameOrder[centerIndex]]);
            tr.computeLayout();

            TextRenderer.setCursor(labelX, labelY);
            tr.selectBitmap(AppState.singleFontSheet);
            tr.draw();
            // With two font sheets, the sheet for true is selected again after drawing.
            if (!AppState.singleFontSheet) {
                tr.selectBitmap(!AppState.singleFontSheet);
            }

        }
    }

    /**
     * Ignored unless this menu is the current screen. It rebuilds only when the new size is the
     * stored size with width and height swapped. For example, a stored 480×800 and a new 800×480
     * call initSize(800, 480), which then stores the swapped values.
     */
    @Override
    protected final void onSizeChanged(int w, int h, int ow, int oh) {
        if (app.currentScreen() != this) {
            return;
        }
        if (w == AppState.screenHeight
                && h == AppState.screenWidth) {
            initSize(w, h, this, 0);

            BaseView.postInvalidateRect(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionevent) {
        int x = Math.round(motionevent.getX());
        int y = Math.round(motionevent.getY());
        switch (motionevent.getAction()) {
            case MotionEvent.ACTION_UP:

                if (!AppState.activity.gestureDetector.isSwipeDetected()) {
                    // After these lines the fields hold the distance moved. A tap counts only when
                    // it moved at most half a frame along each axis.
                    int delta = touchDownX - x;
                    touchDownX = delta < 0 ? -delta : delta;
                    delta = touchDownY - y;
                    touchDownY = delta < 0 ? -delta : delta;
                    // A short tap on the frame strip selects or scrolls to the touched frame.
                    if (touchDownX <= frameWidth / 2
                            && touchDownY <= frameHeight / 2) {
                        int frameY = AppState.screenHeight - ScreenFrame.bottomHeight
                                - frameHeight;

                        int stripX = 0;
                        int stripWidth = AppState.screenWidth;
                        // The strip spans the whole screen unless every frame fits. In that case
                        // an even count uses frameCount - 1 widths, matching the clip in onDraw,
                        // and an odd count uses all of them, centred either way.
                        if (AppState.screenWidth > frameCount
                                * frames[0]
                                .getWidth()) {
                            if (frameCount % 2 == 0) {
                                stripWidth = (frameCount - 1)
                                        * frameWidth;
                                stripX = (AppState.screenWidth - stripWidth) / 2;

                            } else {
                                stripWidth = frames[0]
                                        .getWidth()
                                        * frameCount;
                                stripX = (AppState.screenWidth - stripWidth) / 2;

                            }

                            System.out.println("AppState.screenWidth : "
                                    + AppState.screenWidth + " _x :" + stripX + " _w:"
                                    + stripWidth);
                        }
                        if (x <= stripX + stripWidth && x >= stripX
                                && y <= frameHeight + frameY && y >= frameY) {
                            tapHandled = true;
                            // Slots are numbered from 1 at the strip's left edge. Example: a 480
                            // px screen with eight 100 px frames gives stripWidth 480 and
                            // currentIndex 480/100/2 + 1 = 3, so a tap at x 50 is slot 1 and
                            // produces two right scrolls.
                            int halfSlots = stripWidth
                                    / frameWidth / 2;

                            int currentIndex = halfSlots + 1;

                            int touchedIndex = (x - stripX)
                                    / (frameWidth)
                                    + 1;
                            if (touchedIndex == currentIndex)
                                handleAction(1);
                            else if (touchedIndex < currentIndex) {
                                while (touchedIndex < currentIndex) {
                                    handleAction(21);
                                    touchedIndex++;
                                }
                            } else
                                while (currentIndex < touchedIndex) {
                                    handleAction(22);
                                    currentIndex++;
                                }

                        }
                    }
                    // A strip tap does not end the handling, so the icon check and the gesture
                    // switch below still run.
                    app.gestureDetector.setCurrentPoint(x, y);

                    // Icon hotspot: x is titleX minus half the icon width, plus 110 or 80. y is
                    // the vertical centre minus 20 or 13. With titleX 120 and a 60 px icon, x is
                    // 120 - 30 + 110 = 200.
                    int iconX = titleX
                            - iconWidth / 2;
                    iconX = (AppState.sizeMode != 0) ? (iconX + 110)
                            : (iconX + 80);
                    int iconY = (AppState.screenHeight - iconHeight) / 2;
                    iconY = (AppState.sizeMode != 0) ? (iconY - 20) : (iconY - 13);

                    // A tap on the icon area acts like the select key.
                    if (y > iconY && y < iconY + iconHeight
                            && x > iconX && x < iconX
                            + iconWidth) {
                        handleAction(23);
                        break;
                    }
                    // Gesture codes 31, 32 and 33 map to open, select and back.
                    switch (app.gestureDetector.detectGesture()) {
                        case 31:
                            handleAction(1);
                            break;
                        case 32:
                            handleAction(23);
                            break;
                        case 33:
                            handleAction(2);
                            break;
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                touchDownX = x;
                touchDownY = y;
                app.gestureDetector.setDownPoint(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves feed the gesture detector, and handleSwipe acts on the scroll gestures it
                // reports.
                handleSwipe(x, y);
                break;
            default:
                return true;
        }
        return true;
    }
}
