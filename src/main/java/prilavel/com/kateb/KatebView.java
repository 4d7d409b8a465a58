package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * The activation screen. It shows the device code and takes the activation code on the digit
 * keys: confirm has it checked (KineticScroller.verifyActivation), the left soft key asks for it
 * by SMS (ActivationManager.startResponder, which calls requestSend) and back returns to the main
 * menu. Without a device code it only shows its intro. It also owns the SmsSender of the request.
 */
public final class KatebView extends BaseView {
    // The longest entry: verifyActivation reads at most 20 bytes of data (operands 21 to 40).
    private static final int CODE_LENGTH = 20;
    // The port the request goes to as a data message; no file gives the real one.
    private static final String REQUEST_PORT = "5000";

    /** The device code, set by ActivationManager before buildCode. */
    public String code = "";
    /** The activation code the user typed, read by verifyActivation. */
    public String data = "";
    /** What verifyActivation compares the decoded entry with: the device code, set by buildCode. */
    public String value = "";
    private FrameRenderer frame;
    private NumberField field;
    private KeyboardPanel keypad;
    private boolean keypadVisible = false;
    private boolean intro = false;
    private boolean messageShown = false;
    private boolean pending = true;
    private int boxWidth;
    private int boxHeight;

    public KatebView() {
        super();
        this.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only first presses act; every event is consumed.
                if (event.getAction() == 0 && event.getRepeatCount() == 0) {
                    KatebView.this.handleKey(event.getKeyCode());
                }
                return true;
            }
        });
        this.frame = AppState.activity.frameRenderer;
        this.keypad = AppState.activity.keyboardPanel;
        this.field = new NumberField();
        this.field.setListener(this);
        this.field.resetItems();
    }

    /** No device code could be read: only the intro message is shown, and any key leaves. */
    public final void showIntro() {
        this.intro = true;
        this.showMessage((byte) 2, (byte) 2);
    }

    /** Sets up the entry for code: the check compares with it, and the field starts empty. */
    public final void buildCode() {
        this.intro = false;
        this.value = this.code;
        this.clearEntry();
        this.messageShown = false;
        this.field.startBlink();
        this.redraw();
    }

    /** The SMS reply has come: the typed entry is dropped. */
    public final void cancelInput() {
        this.clearEntry();
        this.messageShown = false;
        this.redraw();
    }

    /** The SMS reply could not be read. */
    public final void showError() {
        this.showMessage((byte) 1, (byte) 1);
    }

    /** Sends the device code by SMS to the default destination. */
    public final void requestSend() {
        SmsSender sender = new SmsSender();
        sender.setOwner(this);
        sender.setDestination(AppState.defaultDestination);
        sender.setData(this.code.getBytes());
        sender.setPort(REQUEST_PORT);
        sender.start();
    }

    /** The request has been sent; the reply is awaited. */
    final void onSmsSent() {
        this.showMessage((byte) 2, (byte) 1);
    }

    /** The code was refused: the entry starts again empty. */
    public final void reset() {
        this.clearEntry();
        this.showMessage((byte) 1, (byte) 1);
    }

    private void clearEntry() {
        this.data = "";
        this.field.setText("", this.field.getSelectedIndex());
        this.keypadVisible = false;
    }

    // Modes 1 and 2 give the alert or info header and icon; the style labels the keys.
    private void showMessage(byte mode, byte style) {
        this.field.stopBlink();
        this.messageShown = true;
        this.frame.resetWidth();
        this.frame.setExtraHeight(0);
        this.frame.setup(this, new byte[0], mode, style);
        this.redraw();
    }

    private void redraw() {
        this.pending = true;
        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
    }

    private void leave() {
        this.field.stopBlink();
        this.keypadVisible = false;
        AppState.activity.mainMenu.drawBackdrop();
        AppState.activity.showScreen(AppState.activity.mainMenu);
    }

    // The steps of the loader (KatebViewTask) that repaints the screen on its next draw.
    final void loadContent() {
        this.drawPage();
    }

    final void showContent() {
        this.pending = false;
    }

    // Paints the background, the device code and the entry box into the shared back buffer.
    final void drawPage() {
        Bitmap bitmap = AppState.screenBitmap;
        Canvas canvas = new Canvas(bitmap);
        AppState.activity.mainMenu.drawFrame(canvas, false);
        AppState.activity.screenFrame.drawTitle(canvas, -1);
        if (this.intro) {
            return;
        }
        FontRenderer font = AppState.activity.textPainter;
        String sample = "";
        for (int index = 0; index < CODE_LENGTH + 2; index++) {
            sample = sample + "8";
        }
        this.boxHeight = font.getCharHeight() + 10;
        this.boxWidth = font.measure(sample) + 10;
        if (GestureDetector.enabled) {
            this.boxWidth += AppState.iconBitmap.getWidth();
        }
        int codeY = AppState.screenHeight / 2 - this.boxHeight;
        font.drawText(canvas, this.code, (AppState.screenWidth - font.measure(this.code)) / 2, codeY, (byte) 0);
        this.field.setBounds((AppState.screenWidth - this.boxWidth) / 2, codeY + this.boxHeight, this.boxWidth,
                this.boxHeight, CODE_LENGTH);
        if (!this.messageShown) {
            AppState.activity.screenFrame.drawSoftKeys(canvas, (byte) 10, (byte) 0, (byte) 3);
        }
    }

    protected final void handleKey(int k) {
        if (this.intro) {
            switch (k) {
                case -22:
                case -21:
                case 1:
                case 2:
                case 4:
                case 23:
                    this.leave();
                    break;
                default:
                    break;
            }
        } else if (this.messageShown) {
            switch (k) {
                case -22:
                case -21:
                case 1:
                case 2:
                case 4:
                case 23:
                    this.messageShown = false;
                    this.field.startBlink();
                    this.redraw();
                    break;
                default:
                    break;
            }
        } else {
            switch (k) {
                case -22:
                case 2:
                case 4:
                    this.leave();
                    break;
                case -21:
                case 1:
                    AppState.activity.activation.startResponder();
                    break;
                case 23:
                    String entered = this.field.getText(this.field.getSelectedIndex());
                    // An empty entry is not checked.
                    if (entered.length() > 0) {
                        this.data = entered;
                        this.field.stopBlink();
                        KineticScroller.verifyActivation();
                    }
                    break;
                default:
                    this.field.handleKey(k);
                    BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                    break;
            }
        }
    }

    @Override
    protected final void onDraw(Canvas c) {
        if (this.pending) {
            AppState.activity.progress.show(this, 3);
            new Thread(new KatebViewTask(this)).run();
        }
        AppState.activity.painter.drawBitmap(c, AppState.screenBitmap, 0, 0);
        if (this.messageShown) {
            AppState.nativeRtl = true;
            this.frame.draw(c);
        } else if (!this.intro) {
            this.field.draw(c);
            if (GestureDetector.enabled) {
                AppState.activity.painter.drawBitmap(c, AppState.iconBitmap,
                        this.field.getX() + this.boxWidth - AppState.iconBitmap.getWidth() - 1,
                        this.field.getY() + (this.boxHeight - AppState.iconBitmap.getHeight()) / 2);
                if (this.keypadVisible) {
                    this.keypad.draw(c);
                }
            }
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int ow, int oh) {
        // Only a rotation of the current screen lays it out again.
        if (AppState.activity.currentScreen() == this && w == oh && h == ow) {
            AppState.activity.mainMenu.initSize(w, h, this, 1);
            AppState.activity.progress.advance();
            this.keypadVisible = false;
            if (this.messageShown) {
                this.frame.resetWidth();
            }
            this.redraw();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());
        switch (event.getAction()) {
            case 0:
                AppState.activity.gestureDetector.setDownPoint(x, y);
                int boxX = this.field.getX();
                int boxY = this.field.getY();
                // A touch inside the entry box shows or hides the digit keypad.
                if (!this.intro && !this.messageShown && x > boxX && y > boxY && x < boxX + this.boxWidth
                        && y < boxY + this.boxHeight) {
                    this.keypadVisible = !this.keypadVisible;
                    this.keypad.setup((byte) 1, this);
                    BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                }
                break;
            case 1:
                if (!AppState.activity.gestureDetector.isSwipeDetected()) {
                    AppState.activity.gestureDetector.setCurrentPoint(x, y);
                    switch (AppState.activity.gestureDetector.detectGesture()) {
                        case 31:
                            this.handleKey(1);
                            return true;
                        case 32:
                            this.handleKey(23);
                            return true;
                        case 33:
                            this.handleKey(2);
                            return true;
                        default:
                            break;
                    }
                    // Keypad codes 300 to 302 are not keys, and 314 deletes.
                    if (this.keypadVisible) {
                        int key = this.keypad.getKeyAt(x, y);
                        if (key != 300 && key != 301 && key != 302) {
                            this.handleKey(key == 314 ? -8 : key);
                        }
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
