package prilavel.com.kateb;

import android.content.BroadcastReceiver;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * The SMS send screen. The user types the destination number into a one-field digit editor, or
 * in send mode the text goes to AppState.defaultDestination. Confirm starts a TextChunkThread,
 * which sends the text in chunks through SmsMultipartSender and waits for each sent result.
 */
public final class SmsComposeView extends BaseView {
    String messageText;
    /**
     * Both are the init flag: send mode sends to the default destination in large chunks, and a
     * success there ends the first-run registration.
     */
    boolean isSendMode;
    boolean largeChunks;
    /**
     * Cleared to stop sending after the part being sent.
     */
    boolean sending = false;
    /**
     * The result of the last part, set by SmsResultReceiver.
     */
    boolean sentOk = false;
    /**
     * The destination number field.
     */
    NumberField numberField;
    TextChunkThread workerThread;
    SmsMultipartSender senderThread;
    BroadcastReceiver smsReceiver = new SmsResultReceiver(this);
    boolean loading = true;
    boolean loadingShown = false;
    boolean messageShown = false;
    private BaseView previousScreen;
    private FrameRenderer messageBox;
    private KeyboardPanel keypad;
    private boolean keypadVisible = false;
    private int boxWidth;
    private int boxHeight;
    private View.OnKeyListener keyListener = new KeyDispatcher(this);

    // The message shown while sending, the success message and the failure message.
    private final byte[] msgSending = {19, 81, 95, 1, -33, 21, 25, 6, 17, 13, -33, 2, 22, 1, 24, 33, 11, -51, -51, -51};
    private final byte[] msgSent = {0, 12, 15, 1, 108, -33, 2, 11, 12, 15, 6, 31, -33, 0, 24, 47, 1, 20, -33, 3, 60,
            32, 13, 18, 41, -33, -51};
    private final byte[] msgFailed = {0, 21, 103, 1, 23, -33, 0, 12, 5, 37, 1, 78, -33, 2, 13, 0, 30, -33, 68, 22, 1,
            -33, 21, 33, 66, 13, -33, 24, 22, 31, -33, 2, 1, 68, 11, -51};

    public SmsComposeView() {
        super();
        setOnKeyListener(keyListener);
        messageBox = AppState.activity.frameRenderer;
        numberField = new NumberField();
        numberField.setListener(this);
        numberField.resetItems();
    }

    /**
     * text is sent as it is. previousScreen is the screen that Back returns to outside send
     * mode. sendMode sends to AppState.defaultDestination without asking for a number.
     */
    public final void init(String text, BaseView previousScreen, boolean sendMode) {
        this.messageText = text;
        this.previousScreen = previousScreen;
        this.isSendMode = sendMode;
        this.largeChunks = sendMode;
        this.loading = true;
    }

    // The deferred loader, run by RefreshTask from the first onDraw.
    static void refresh(SmsComposeView view) {
        AppState.activity.progress.advance();
        view.layoutField();
        view.drawScreen();
        AppState.activity.progress.advance();
        view.loading = false;
        view.loadingShown = false;
        if (!view.isSendMode) {
            view.numberField.startBlink();
        }
        BaseView.postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
    }

    // A part failed: no further part is sent.
    static void onSendFailed(SmsComposeView view) {
        view.sending = false;
    }

    // Shows the failure message once sending has ended without success.
    static void showFailure(SmsComposeView view) {
        view.messageShown = true;
        view.messageBox.setup(view, view.msgFailed, (byte) 1, (byte) 1);
    }

    /**
     * Ends the sending state. The progress message gives way to the success message when the
     * last part went out, and otherwise closes.
     */
    final void hideProgress() {
        sending = false;
        messageShown = sentOk;
        if (sentOk) {
            messageBox.setup(this, msgSent, (byte) 2, (byte) 1);
        }
    }

    /**
     * Centres the number box, sized for 15 digits, on the screen. On touch screens the numeric
     * keypad is prepared; it shows above the bottom bar.
     */
    private void layoutField() {
        boxHeight = AppState.activity.textPainter.getCharHeight() + 10;
        boxWidth = AppState.activity.textPainter.measure("888888888888888") + 10;
        numberField.setBounds((AppState.screenWidth - boxWidth) / 2, (AppState.screenHeight - boxHeight) / 2, boxWidth, boxHeight, 15);
        if (GestureDetector.enabled) {
            keypad = AppState.activity.keyboardPanel;
            keypad.setup((byte) 1, this);
        }
    }

    private void drawScreen() {
        Canvas canvas = new Canvas(AppState.screenBitmap);
        AppState.activity.mainMenu.drawFrame(canvas, false);
        AppState.activity.screenFrame.drawTitle(canvas, 8);
        AppState.activity.screenFrame.drawSoftKeys(canvas, (byte) 10, (byte) 0, (byte) 3);
    }

    // An empty number sends nothing, nor does a confirm while an earlier send still waits.
    private void send() {
        if (!isSendMode && numberField.getText(0).length() == 0) return;
        if (workerThread != null && workerThread.isAlive()) return;
        numberField.stopBlink();
        keypadVisible = false;
        sentOk = false;
        sending = true;
        messageShown = true;
        messageBox.setup(this, msgSending, (byte) 2, (byte) 2);
        workerThread = new TextChunkThread(this);
        workerThread.start();
    }

    // The first-run registration (send mode) has no screen to return to: Back leaves the app.
    private void leave() {
        numberField.stopBlink();
        if (isSendMode) {
            AppState.activity.exit();
        } else {
            AppState.activity.showScreen(previousScreen);
        }
    }

    /**
     * While sending, only Back acts: it stops sending after the part being sent. A result message
     * closes on a confirm key. Otherwise Back returns to the previous screen, confirm sends, and
     * other keys edit the number.
     */
    protected final void handleKey(int keyCode) {
        if (loading) return;
        if (sending) {
            if (keyCode == -22 || keyCode == 2 || keyCode == 4) {
                sending = false;
                messageShown = false;
                if (!isSendMode) {
                    numberField.startBlink();
                }
                postInvalidateRect(0, 0, getWidth(), getHeight());
            }
            return;
        }
        if (messageShown) {
            if (keyCode == -21 || keyCode == 1 || keyCode == 23) {
                messageShown = false;
                if (!isSendMode) {
                    numberField.startBlink();
                }
                postInvalidateRect(0, 0, getWidth(), getHeight());
            }
            return;
        }
        switch (keyCode) {
            case -22:
            case 2:
            case 4:
                leave();
                return;
            case -21:
            case 1:
            case 23:
                send();
                return;
            default:
                if (!isSendMode) {
                    numberField.handleKey(keyCode);
                    postInvalidateRect(0, 0, getWidth(), getHeight());
                }
        }
    }

    // A held delete key keeps deleting; other repeats are dropped.
    protected final void handleKeyRepeat(int keyCode) {
        if (keyCode == 17 || keyCode == -8) {
            handleKey(keyCode);
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        if (loadingShown) {
            AppState.activity.progress.draw(canvas);
        } else if (loading) {
            loadingShown = true;
            AppState.activity.progress.show(this, 2);
            (new Thread(new RefreshTask(this))).start();
        } else {
            AppState.activity.painter.drawBitmap(canvas, AppState.screenBitmap, 0, 0);
            if (!isSendMode) {
                numberField.draw(canvas);
                if (keypadVisible) {
                    keypad.draw(canvas);
                }
            }
            if (messageShown) {
                messageBox.draw(canvas);
            }
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Acts only on a rotation of the current screen: the box and the screen are laid out
        // again at the new size.
        if (AppState.activity.currentScreen() == this && w == AppState.screenHeight && h == AppState.screenWidth && !loading) {
            AppState.activity.mainMenu.initSize(w, h, this, 2);
            layoutField();
            AppState.activity.progress.advance();
            drawScreen();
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
                // A touch inside the number box shows or hides the keypad.
                if (!loading && !isSendMode && !sending && !messageShown && GestureDetector.enabled && x > numberField.getX() && y > numberField.getY() && x < numberField.getX() + boxWidth && y < numberField.getY() + boxHeight) {
                    keypadVisible = !keypadVisible;
                    postInvalidateRect(0, 0, getWidth(), getHeight());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (AppState.activity.gestureDetector.isSwipeDetected()) return true;
                AppState.activity.gestureDetector.setCurrentPoint(x, y);
                switch (AppState.activity.gestureDetector.detectGesture()) {
                    case 31:
                        handleKey(1);
                        break;
                    case 32:
                        handleKey(23);
                        break;
                    case 33:
                        handleKey(2);
                        break;
                }
                // Keypad codes 300 to 302 are no key, and 314 deletes.
                if (keypadVisible) {
                    int keyCode = keypad.getKeyAt(x, y);
                    if (keyCode == 314) {
                        handleKey(-8);
                    } else if (keyCode < 300 || keyCode > 302) {
                        handleKey(keyCode);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                AppState.activity.gestureDetector.moveCurrentPoint(x, y);
                break;
        }
        // Every touch event is reported as consumed.
        return true;
    }
}
