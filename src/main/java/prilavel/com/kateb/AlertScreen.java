package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * The screen shown instead of the main menu once the date gate has closed: the expiry message in
 * the message frame over the background. From here the user can only leave the app.
 */
public final class AlertScreen extends BaseView {
    // Glyph codes of the message body; the frame puts the alert header and icon above it.
    private final byte[] message = {0, 1, 2, -33, 3, 4, 5};
    private FrameRenderer frame;
    boolean pendingEntry = true;
    boolean busy = false;

    public AlertScreen(Kateb activity) {
        super();
        this.setOnKeyListener(new AlertKeyListener(this));
        this.frame = activity.frameRenderer;
    }

    // Finishes the deferred setup started from onDraw.
    static void finishSetup(AlertScreen view) {
        AppState.activity.progress.advance();
        view.drawPage();
        view.showMessage();
        view.pendingEntry = false;
        view.busy = false;
        BaseView.postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
    }

    final void drawPage() {
        Bitmap bitmap = AppState.screenBitmap;
        Canvas canvas = new Canvas(bitmap);
        AppState.activity.mainMenu.drawFrame(canvas, false);
        AppState.activity.screenFrame.drawTitle(canvas, -1);
    }

    // Mode 1 gives the alert header and icon; style 1 labels only the confirm key.
    private void showMessage() {
        this.frame.resetWidth();
        this.frame.setExtraHeight(0);
        this.frame.setup(this, this.message, (byte) 1, (byte) 1);
    }

    protected final void handleKey(int keyCode) {
        if (!this.pendingEntry) {
            switch (keyCode) {
                case -22:
                case -21:
                case 1:
                case 2:
                case 4:
                case 23:
                    AppState.activity.exit();
                    break;
                default:
                    break;
            }
        }
    }

    // A held key does nothing more: its first press already acted.
    protected final void handleKeyRepeat(int keyCode) {
    }

    @Override
    protected final void onDraw(Canvas c) {
        if (this.busy) {
            AppState.activity.progress.draw(c);
        } else if (this.pendingEntry) {
            this.busy = true;
            AppState.activity.progress.show(this, 1);
            AlertRefreshTask task = new AlertRefreshTask(this);
            (new Thread(task)).start();
        } else {
            AppState.activity.painter.drawBitmap(c, AppState.screenBitmap, 0, 0);
            AppState.nativeRtl = true;
            this.frame.draw(c);
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int ow, int oh) {
        if (AppState.activity.currentScreen() == this && !this.pendingEntry) {
            this.busy = true;
            AppState.activity.mainMenu.initSize(w, h, this, 1);
            AppState.activity.progress.advance();
            this.drawPage();
            this.busy = false;
            this.showMessage();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        switch (event.getAction()) {
            case 0:
                AppState.activity.gestureDetector.setDownPoint(x, y);
                break;
            case 1:
                if (!AppState.activity.gestureDetector.isSwipeDetected()) {
                    AppState.activity.gestureDetector.setCurrentPoint(x, y);
                    switch (AppState.activity.gestureDetector.detectGesture()) {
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
            case 2:
                AppState.activity.gestureDetector.moveCurrentPoint(x, y);
                break;
            default:
                break;
        }
        return true;
    }
}
