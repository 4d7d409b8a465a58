/*
 * Lets the user fill two text fields and send them, with a byte array, as a multipart POST. The
 * first onDraw shows progress and starts a ComposeInitTask on its own thread. buildScreen creates
 * the TextEditor, lays out the fields, paints the static labels into AppState.screenBitmap and
 * clears loading. Later frames copy that bitmap and draw the editor, the on-screen keyboard and
 * the message box over it. Keys and touch gestures both end in onKeyCommand, whose branch depends
 * on the drawing, sending and error flags. submit validates before starting an UploadThread, and
 * uploadMultipart returns the codes that resultMessage turns into text.
 */
package prilavel.com.kateb;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Screen with two text fields whose labels are painted once into AppState.screenBitmap. Submitting
 * needs both fields filled and each to contain '@', then hands the upload to an UploadThread.
 */
public final class ComposeView extends BaseView {

    byte[] pageData;
    boolean loading;
    int rowHeight;
    /**
     * Set while initialisation or the size-change re-layout runs. While it is set, onKeyCommand
     * ignores every key, and onDraw keeps painting progress as long as loading is also set.
     */
    boolean drawing = false;
    ComposeView activeDialog;
    TextEditor editor;
    /**
     * While set, onDraw paints the message box and onKeyCommand accepts only keys 2 and -22, both
     * of which dismiss it.
     */
    boolean sending = false;
    boolean alertVisible = false;
    private boolean showingError = false;
    private boolean extraKeysVisible = false;
    private BaseView previousView;
    /**
     * Read by resultMessage. -1 maps to one message, 2 and 3 to two others, and any other value gives
     * no message. These are the same values uploadMultipart returns.
     */
    byte uploadResult = -1;
    /**
     * Top of the vertically centred block of labels and fields. layoutFields computes it, and
     * redraw positions both labels from it.
     */
    private int topOffset;

    // Reusable message byte arrays
    private final byte[] msgSending;
    private final byte[] msgMissingField;
    private final byte[] msgInvalidFirst;
    private final byte[] msgInvalidSecond;


    public ComposeView() {
		// Set before anything else so the first onDraw starts initialisation instead of drawing an
		// editor that does not exist yet.
		loading = true;
        // keyListener is already assigned here because field initialisers run after the superclass
        // constructor and before this body.
        super.setOnKeyListener(keyListener);
        msgSending = new byte[]{
            19, 81, 95, 1, -33, 21, 25, 6, 17, 13, -33, 2, 22, 1, 24, 33, 11,
            -51, -51, -51
        };
        msgMissingField = new byte[]{
            19, 81, 95, 1, -33, 0, 80, 110, 1, 87, 1, 4, -33, 12, 0, -33, 2,
            73, 27, 12, 4, -33, 102, 1, 21, 109, -33, 26, 0, 12, 10, -33, 24,
            22, 1, 32, 33, 11, -51
        };
        msgInvalidFirst = new byte[]{
            24, 69, 1, 24, 31, -33, 0, 32, 25, 6, 13, 24, 6, 31, -33, 18, 13,
            15, 6, 25, 11, 28, -33, 21, 88, 6, 37, 13, -33, 24, 22, 31, -33, 2,
            1, 68, 11, -51
        };
        msgInvalidSecond = new byte[]{
            24, 69, 1, 24, 31, -33, 0, 32, 25, 6, 13, 24, 6, 31, -33, -33,
            106, 33, 13, 24, 11, 28, -33, 21, 88, 6, 37, 13, -33, 24, 22, 31,
            -33, 2, 1, 68, 11, -51
        };
        // These are the objects the activity holds, so this view shares them rather than owning
        // its own.
        textRenderer = AppState.activity.textRenderer;
        keyboard = AppState.activity.keyboardPanel;
        messageBox = AppState.activity.frameRenderer;
		new TextUtil();
    }
	
	private KeyboardPanel keyboard;
	
	private TextRenderer textRenderer;
	
	FrameRenderer messageBox;

    private final View.OnKeyListener keyListener = new ComposeKeyListener(this);

    /**
     * Paints the background and the two centred labels into the shared screen buffer, which onDraw
     * copies on every frame. It uses topOffset, so layoutFields must have run for the positions
     * to match the fields.
     */
    final void redraw() {
        Canvas canvas = new Canvas(AppState.screenBitmap);

        AppState.activity.mainMenu.drawFrame(canvas, false);
        AppState.activity.screenFrame.drawTitle(canvas, 7);
        AppState.activity.screenFrame.drawSoftKeys(canvas, (byte) 10, (byte) 0, (byte) 3);

        // With gestures enabled, the icon is centred in the bottom bar. Example: a 480-wide
        // screen, a 40x40 icon and a 60-high bar give x = 220 and y = screenHeight - 60 + 10.
        if (GestureDetector.enabled) {
            final int freeWidth = AppState.screenWidth - AppState.iconBitmap.getWidth();
            final int barTop = AppState.screenHeight - ScreenFrame.bottomHeight;
            final int barPadding = (ScreenFrame.bottomHeight - AppState.iconBitmap.getHeight()) / 2;
            final int barX = freeWidth / 2;
            final int barY = barTop + barPadding;
            AppState.activity.painter.drawBitmap(canvas, AppState.iconBitmap, barX, barY);
        }
        textRenderer.setCanvas(canvas);

        final byte[] firstLabel = {24, 69, 1, 24, 31, -33, 0, 32, 25, 6, 13, 24, 6, 31, -33, 18, 13, 15, 6, 25, 11, 28, -33, -48};

        // Each label runs the same sequence: measure, setMode with the width, setText,
        // computeLayout, setCursor, clearRanges, then draw.
        int titleWidth = ArrayUtil.measureText(firstLabel, 0, firstLabel.length);

        textRenderer.setMode(titleWidth);

        textRenderer.setText(firstLabel);
        textRenderer.computeLayout();

        // Centred horizontally: a 300-pixel label on a 480-pixel screen starts at x = 90.
        final int startX = (AppState.screenWidth - titleWidth) / 2;
        final int topTextY = topOffset;
        TextRenderer.setCursor(startX, topTextY);

        textRenderer.clearRanges();
        textRenderer.draw();

        final byte[] secondLabel = {24, 69, 1, 24, 31, -33, 0, 32, 25, 6, 13, 24, 6, 31, -33, 106, 33, 13, 24, 11, 28, -48};

        int secondWidth = ArrayUtil.measureText(secondLabel, 0, secondLabel.length);
        textRenderer.setMode(secondWidth);
        textRenderer.setText(secondLabel);
        textRenderer.computeLayout();

        // This sits one lineHeight above field 2, whose Y in layoutFields is topOffset +
        // 2*lineHeight + rowHeight + 20. The first label likewise sits one lineHeight above field
        // 1.
        TextRenderer.setCursor((AppState.screenWidth - secondWidth) / 2, topOffset + textRenderer.lineHeight + rowHeight + 20);

        textRenderer.clearRanges();
        textRenderer.draw();
    }

    // Creates the editor fields and paints the static screen content.
    static void buildScreen(ComposeView view) {
        AppState.activity.progress.advance();
        view.editor = new TextEditor();
        view.editor.setListener(view);
        // Two fields. setItem, getItemX and the related methods number them 1 and 2, while getText
        // and getSelectedIndex count from 0.
        view.editor.setItemCount(2);
        // rowHeight must be final before layoutFields sizes and spaces the fields from it. redraw
        // in turn needs the topOffset that layoutFields sets.
        view.rowHeight = TextEditor.getFieldHeight() + 5;
        view.layoutFields();
        view.redraw();
        AppState.activity.progress.advance();
        view.textRenderer.setText(new byte[]{24, 69, 48});
        view.textRenderer.computeLayout();
        // loading is cleared only after the editor exists and the buffer is painted, because
        // onDraw's other branch dereferences both.
        view.loading = false;
        view.drawing = false;
        // The on-screen keyboard is set up only with gestures enabled. Otherwise extraKeysVisible
        // never turns on, because key 23 submits instead.
        if (GestureDetector.enabled) {
            view.keyboard = AppState.activity.keyboardPanel;
            view.keyboard.setup((byte) 0, view);
        }
        view.editor.startCursorBlink();
        // A full-view redraw is queued so the next onDraw takes the non-loading branch.
        BaseView.postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
    }

    /**
     * Posts sValue and tValue as form fields s and t, plus fileData as a text/plain file part. It
     * returns 2 or 3 when the reply holds '#' or '*'. It returns -1 for a non-200 status, a reply
     * that ends without either character, or any exception.
     */
    static byte uploadMultipart(String sValue, String tValue, byte[] fileData) {
        String dashes = "--";
        String boundary = "--V2#~";
        String lineEnd = "\r\n";

        String[] fields = {"s", sValue, "t", tValue};

        // Body order: the opening boundary, then for each field its Content-Disposition line, a
        // blank line, the value and the next boundary, and last the file part's headers, which the
        // raw data follows.
        StringBuffer headersBuffer = new StringBuffer(dashes).append(boundary).append(lineEnd);
        for (int i = 0; i < fields.length / 2; i++) {
            String fieldName = fields[i * 2];
            String fieldValue = fields[i * 2 + 1];
            headersBuffer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"").append(lineEnd).append(lineEnd).append(fieldValue).append(lineEnd).append(dashes).append(boundary).append(lineEnd);
        }
        headersBuffer.append("Content-Disposition: form-data; name=\"").append("upload_field").append("\"; filename=\"").append("noname.txt").append("\"\r\n").append("Content-Type: ").append("text/plain").append("\r\n\r\n");
        String headers = headersBuffer.toString();

        DataOutputStream dos = null;
        InputStream input = null;
        HttpURLConnection connection = null;
        int result;
        try {
            int dataToSendLen;
            if (fileData == null) {
                dataToSendLen = 0;
            } else {
                dataToSendLen = fileData.length;
            }
            // Content-Length adds the header bytes, the footer characters and the data length.
            // Example: 200 header bytes, the 14-character footer (CRLF, --, the 6-character
            // boundary, --, CRLF) and 2500 data bytes give 2714.
            int headersSize = headers.getBytes().length;

            final String footer = "\r\n" + dashes + boundary + dashes + "\r\n";
            final int footerSize = footer.length();

            // AppState.rightToLeft selects which of two upload endpoints receives the post.
            String address = AppState.rightToLeft ? "http://mail.example/upload/eml_text.php"
                    : "http://mail.example/upload/emlLTR_text.php";
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Confirguration/CLDC-1.0");
            connection.setRequestProperty("Content-Length", Integer.toString(headersSize + footerSize + dataToSendLen));
            System.out.println("Content-Length: " + (headersSize + footerSize + dataToSendLen));

            dos = new DataOutputStream(connection.getOutputStream());

            // write simple header
            dos.write(headers.getBytes());

            // write input byte data
            int blkSize = 1024;
            int iByte = 0;
            do {
                if (iByte + blkSize > dataToSendLen) {
                    blkSize = dataToSendLen - iByte;
                }

                dos.write(fileData, iByte, blkSize);

                iByte += blkSize;
            }
            while (iByte < dataToSendLen);

            // write footer
            dos.write(footer.getBytes());

            // Only HTTP 200 leads to reading the reply; any other status gives -1.
            int resCode = connection.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                input = new BufferedInputStream(connection.getInputStream());
                int read = input.read();
                StringBuffer buffer = new StringBuffer();
                connection.getContentLength();

                // '#' and '*' end the reply with result 2 or 3
                while (true) {
                    // The reply is read one byte at a time, and the first '#' or '*' decides the
                    // result. A reply such as ok#* returns 2, while reaching end of stream first
                    // returns -1.
                    if (read == -1) {
                        result = -1;
                        break;
                    }
                    buffer.append((char) read);
                    if (read == '#') {
                        result = 2;
                        break;
                    }
                    if (read == '*') {
                        result = 3;
                        break;
                    }
                    read = input.read();
                }
                System.out.println("buffer:" + buffer);
            } else {
                input = null;
                result = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        } finally {
            // The stream, output and connection are closed in finally whatever happened. A failure
            // while closing also sets the result to -1, overriding 2 or 3.
            try {
                if (input != null) {
                    input.close();
                }
                if (dos != null) {
                    dos.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
            }
        }
        // result is only ever -1, 2 or 3, so the byte cast keeps its value. These are the codes
        // resultMessage knows.
        return (byte) result;
    }

    /**
     * Centres the block of two labels and two fields vertically, and needs editor to exist.
     * Example: screenHeight 800, lineHeight 30 and rowHeight 45 give blockHeight 180 and topOffset
     * 310. Field 1 gets y 340 and field 2 y 435, each with height 50 and x 10.
     */
    final void layoutFields() {
        int blockHeight = (2 * this.textRenderer.lineHeight + 2 * this.rowHeight + 30);
        this.topOffset = ((AppState.screenHeight - blockHeight) / 2);
        int offsetX = 10;

        editor.setItem(1, offsetX,
                this.topOffset + this.textRenderer.lineHeight,
                AppState.screenWidth - 30, this.rowHeight + 5, 100, 0);
        editor.setItem(2, offsetX,
                this.topOffset + 2 * this.textRenderer.lineHeight + this.rowHeight + 20,
                AppState.screenWidth - 30, this.rowHeight + 5, 100, 0);
    }

    /**
     * Checks run in order: both fields non-empty, '@' in field 0, '@' in field 1. The first
     * failure shows its message and returns. Example: 'ab' and 'x@y' pass the empty check and fail
     * the first '@' check.
     */
    private void submit() {
        if (this.editor.getText(0).length() == 0 || this.editor.getText(1).length() == 0) { // error: missing field
            // Each error path sets showingError and stops the cursor blink, so the next key
            // reaches the dismiss branch of onKeyCommand.
            this.showingError = true;
            this.editor.stopCursorBlink();
            this.messageBox.setup(this, this.msgMissingField, (byte) 1, (byte) 1);
            return;
        }
        // Check '@' in the first field
        if (this.editor.getText(0).indexOf('@') == -1) {
            this.showingError = true;
            this.editor.stopCursorBlink();
            this.messageBox.setup(this, this.msgInvalidFirst, (byte) 1, (byte) 1);
            return;
        }
        // Check '@' in the second field
        if (this.editor.getText(1).indexOf('@') == -1) {
            this.showingError = true;
            this.editor.stopCursorBlink();
            this.messageBox.setup(this, this.msgInvalidSecond, (byte) 1, (byte) 1);
            return;
        }
        // Valid input: show the message and start the upload thread
        this.activeDialog = this;
        this.messageBox.setup(this.activeDialog, this.msgSending, (byte) 2, (byte) 2);

        this.sending = true;
        this.editor.stopCursorBlink();
        // The network call runs on UploadThread, so this key handler returns at once.
        new UploadThread(this).start();
    }

    /**
     * Does nothing while the on-screen keyboard is hidden. In layoutFields field 0 lies above
     * field 1, so with it selected the keyboard sits directly above the bottom bar; for any other
     * index it moves to the top.
     */
    private void updateKeyboardOffset() {
        if (!this.extraKeysVisible) {
            return;
        }
        int editorIndex = this.editor.getSelectedIndex();
        int offset;
        if (editorIndex == 0) {
            offset = AppState.screenHeight - ScreenFrame.bottomHeight - this.keyboard.getHeight();
        } else if (editorIndex == 1) {
            offset = 0;
        } else {
            offset = 0;
        }
        this.keyboard.setOffsetY(offset);
    }

    /**
     * Clears every message-box flag, so onDraw stops drawing the box and onKeyCommand returns to
     * normal editing. It also restarts the cursor blink that submit and the error paths stopped.
     */
    private void hideAlert() {
        this.alertVisible = false;
        this.showingError = false;

        this.sending = false;
        this.activeDialog = null;
        this.editor.startCursorBlink();
		System.out.println(" in hide alertWindow ");
    }

    // Message for the upload result stored in uploadResult
    static byte[] resultMessage(ComposeView view) {
        byte[] message = null;
        // Returns null for any result other than -1, 2 or 3.
        if (view.uploadResult == -1) {
            message = new byte[]{0, 21, 103, 1, 23, -33, 0, 12, 5, 37, 1, 78, -33, 2, 13, 0, 30, -33, 68, 22, 1, -33, 21, 33,
                    66, 13, -33, 24, 22, 31, -33, 2, 1, 68, 11, -51};
        } else if (view.uploadResult == 2) {
            message = new byte[]{0, 12, 15, 1, 108, -33, 2, 11, 12, 15, 6, 31, -33, 0, 24, 47, 1, 20, -33, 3, 60, 32, 13, 18,
                    41, -33, -51};
        } else if (view.uploadResult == 3) {
            message = new byte[]{0, 12, 15, 1, 108, -33, 0, 24, 47, 1, 20, -33, 24, 40, 60, 32, 13, 18, 41, -33, -51};
        }
        return message;
    }

    /**
     * Routing goes by state in priority order: ignored while drawing, then the sending box, then
     * an error box, then normal editing. Key values 19 to 23 match Android's DPAD up, down, left,
     * right and centre codes, and 4 its back code.
     */
    protected final void onKeyCommand(int keyCode) {
        if (!this.drawing) {
            if (this.sending) {
                if (keyCode == 2 || keyCode == -22) {
                    this.hideAlert();
                    BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                }
            } else if (this.showingError || this.alertVisible) {
                switch (keyCode) {
                    case -21:
                    case 1:
                    case 23:
                        this.hideAlert();
                        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        break;
                }
            } else {
                switch (keyCode) {
                    case -22:
                    case 2:
                    case 4:
                        // Back keys return to the view passed to setPageData.
                        AppState.activity.showScreen(this.previousView);
                        break;
                    case -21:
                    case 1:
                        this.submit();
                        break;
                    case 23:
                        // With gestures enabled, key 23 toggles the on-screen keyboard instead of
                        // submitting.
                        if (GestureDetector.enabled) {
                            this.extraKeysVisible = !this.extraKeysVisible;
                            this.updateKeyboardOffset();
                            BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        } else {
                            this.submit();
                        }
                        break;
                    default:
                        // Other keys go to the editor. The keyboard offset is recomputed
                        // afterwards because the key may have changed the selected field.
                        this.editor.handleKey(keyCode);
                        this.updateKeyboardOffset();
                        BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                        break;
                }
            }
        }
    }

    /**
     * Prepares the view for reuse. Dropping the editor and setting loading makes the next onDraw
     * start a new ComposeInitTask, provided drawing is clear.
     */
    public final void setPageData(byte[] pageData, BaseView previousView) {
        this.pageData = pageData;
        this.previousView = previousView;
        if (this.editor != null) {
            this.editor = null;
        }
        this.loading = true;
        // This is a provisional value. buildScreen replaces it with the field height plus 5.
        this.rowHeight = this.textRenderer.lineHeight;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // On the first loading frame, drawing is set before the thread starts. Later frames
        // therefore only paint progress and cannot start a second init task; this lasts until
        // buildScreen clears both flags.
        if (this.loading) {
            if (this.drawing) {
                AppState.activity.progress.draw(canvas);
            } else {
                this.drawing = true;
                AppState.activity.progress.show(this, 2);
                ComposeInitTask loadTask =
                        new ComposeInitTask(this);
                new Thread(loadTask).start();
            }
        } else {
            // Layers from the bottom up: cached background and labels, editor fields, the optional
            // keyboard, then any message box on top.
            AppState.activity.painter.drawBitmap(canvas, AppState.screenBitmap, 0, 0);
            this.editor.draw(canvas);
            if (this.extraKeysVisible) {
                this.keyboard.draw(canvas);
            }
            if (this.sending || this.alertVisible || this.showingError) {
                this.messageBox.draw(canvas);
            }
        }
    }

    @Override
    protected final void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        // Runs only for the current screen, after loading, and when the new width and height equal
        // the stored screen height and width swapped.
        if (AppState.activity.currentScreen() == this && newWidth == AppState.screenHeight && newHeight == AppState.screenWidth && !this.loading) {
            // drawing blocks key handling while the fields are re-laid out and the labels
            // repainted.
            this.drawing = true;
            AppState.activity.mainMenu.initSize(newWidth, newHeight, this, 2);
            AppState.activity.progress.advance();
            this.layoutFields();
            // The labels are painted at the topOffset that layoutFields has just computed.
            this.redraw();
            // Closes any open box, including the sending one, and restarts the cursor blink.
            this.hideAlert();
            AppState.activity.progress.advance();
            this.drawing = false;
            BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int x = Math.round(event.getX());
        int y = Math.round(event.getY());

        // Touch becomes key commands. Down records the start point. Up either hits the on-screen
        // keyboard or yields a tap or swipe code. Move yields directional codes.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                AppState.activity.gestureDetector.setDownPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // If the detector reports a swipe, the release does nothing more.
                if (AppState.activity.gestureDetector.isSwipeDetected()) break;
                AppState.activity.gestureDetector.setCurrentPoint(x, y);
                if (this.extraKeysVisible) {
                    // With the on-screen keyboard shown, a key under the finger is handled here
                    // and the touch ends; codes 300, 301 and 302 go on to gesture handling
                    // instead.
                    int oskKey = this.keyboard.getKeyAt(x, y);
                    // keys 300..302 fall through to the gesture handling below
                    if (oskKey != 300 && oskKey != 301 && oskKey != 302) {
                        switch (oskKey) {
                            // These codes are consumed with no effect.
                            case -32:
                            case 310:
                            case 311:
                            case 312:
                            case 313:
                                break;
                            case 314:
                                this.editor.handleKey(-8);
                                BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                break;
                            default: // insert the pressed character
                                // Any other code is taken as a one-byte encoded character.
                                // TextUtil decodes it, and it is appended to the end of the
                                // selected field's text.
                                String chStr = TextUtil.decodeText(new byte[]{(byte) oskKey}, false);
                                int selectedEditor = this.editor.getSelectedIndex();
                                String existingTxt = this.editor.getText(selectedEditor);
                                this.editor.setText(existingTxt + chStr, selectedEditor);
                                BaseView.postInvalidateRect(0, 0, this.getWidth(), this.getHeight());
                                break;
                        }
                        break;
                    }
                }
                int action = AppState.activity.gestureDetector.detectGesture();
                switch (action) {
                    case 20:
                        int field1X = this.editor.getItemX(1);
                        int field1Y = this.editor.getItemY(1);
                        // Gesture 20 inside a field's bounds, edges excluded: tapping the field
                        // already selected sends 23, tapping the other sends 20. getSelectedIndex
                        // counts from 0, hence the + 1 to compare with item numbers 1 and 2.
                        if (x > field1X && y > field1Y && x < field1X + this.editor.getItemWidth(1) && y < field1Y + this.editor.getItemHeight(1)) {
                            boolean firstSelected = this.editor.getSelectedIndex() + 1 == 1;
                            if (firstSelected) {
                                this.onKeyCommand(23);
                                break;
                            }
                            this.onKeyCommand(20);
                            break;
                        }
                        int field2X = this.editor.getItemX(2);
                        int field2Y = this.editor.getItemY(2);
                        if (x > field2X && y > field2Y && x < field2X + this.editor.getItemWidth(2) && y < field2Y + this.editor.getItemHeight(2)) {
                            boolean secondSelected = this.editor.getSelectedIndex() + 1 == 2;
                            if (secondSelected) {
                                this.onKeyCommand(23);
                                break;
                            }
                            this.onKeyCommand(20);
                            break;
                        }
                        break;
                    // Gestures 31, 32 and 33 become keys 1, 23 and 2. In normal editing, 1
                    // submits, 23 toggles the keyboard or submits, and 2 goes back.
                    case 31:
                        this.onKeyCommand(1);
                        break;
                    case 32:
                        this.onKeyCommand(23);
                        break;
                    case 33:
                        this.onKeyCommand(2);
                        break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                AppState.activity.gestureDetector.moveCurrentPoint(x, y);
                int dragAction = AppState.activity.gestureDetector.detectGesture();
                // Drag gestures 21 to 24 map to keys 20, 22, 19 and 21, which onKeyCommand passes
                // to the editor in normal editing.
                switch (dragAction) {
                    case 21:
                        this.onKeyCommand(20);
                        break;
                    case 22:
                        this.onKeyCommand(22);
                        break;
                    case 23:
                        this.onKeyCommand(19);
                        break;
                    case 24:
                        this.onKeyCommand(21);
                        break;
                }
                break;
        }
        // Every touch event is consumed.
        return true;
    }
}
