/*
 * Keeps a set of on-screen text fields, each with a box, a maximum length and an input type, and
 * edits the selected field from keypad codes. setItemCount allocates the per-field arrays and must
 * run first; setItem then fills a field's box by 1-based index. draw paints every visible field
 * and, while editing, a cursor line in the selected one. handleKey moves the selection, deletes,
 * or adds characters either as plain digits or by multi-tap cycling through each key's letters,
 * and it writes each change to both currentText and the selected slot of texts. startCursorBlink
 * and stopCursorBlink switch editing on and off and post or cancel a BlinkTask on the activity.
 */
package prilavel.com.kateb;

import android.graphics.Canvas;

public final class TextEditor {

    /**
     * Per-field flag; draw paints only the fields set to true, and setItemCount sets all of them
     * to true.
     */
    private boolean[] visible;
    /**
     * Text of each field by 0-based index; setItemCount starts each one as an empty string.
     */
    private String[] texts;
    /**
     * Per-field rows of six ints: x, y, width, height, maximum length and type. Type 1 makes the
     * digit keys enter plain digits.
     */
    private int[][] bounds;
    /**
     * 0-based index of the field that receives key input and shows the cursor.
     */
    private int selected = 0;

    /**
     * Working copy of the selected field's text. Each path that changes selected reloads it from
     * texts, and handleKey writes it back.
     */
    private String currentText = "";
    /**
     * First letter of the last multi-tap key pressed, or a space after any other key, so a repeat
     * press of the same key is detected by comparing first letters.
     */
    private char lastChar = ' ';
    /**
     * Index into the current key's letters that the next quick repeat press will use.
     */
    private int cycleIndex;
    /**
     * Time of the last multi-tap press in milliseconds; a repeat within 1000 ms cycles the last
     * letter instead of adding one.
     */
    private long lastKeyTime;
    /**
     * draw paints the cursor line only when both this and editing are true.
     */
    boolean cursorVisible = false;
    /**
     * Task posted by startCursorBlink; null when none is posted.
     */
    BlinkTask blinkTask;
    private boolean editing = false;
    /**
     * Letters for each digit key, indexed by keyCode - 7. A first press adds the first entry, and
     * quick repeats reach the rest.
     */
    private char[][] keyChars = {
            {'0'},
            {'.', '_', '1', '@'},
            {'a', 'b', 'c', '2'},
            {'d', 'e', 'f', '3'},
            {'g', 'h', 'i', '4'},
            {'j', 'k', 'l', '5'},
            {'m', 'n', 'o', '6'},
            {'p', 'q', 'r', 's', '7'},
            {'t', 'u', 'v', '8'},
            {'w', 'x', 'y', 'z', '9'}
    };
    BaseView listener;

    /**
     * True until the first draw, which derives padding, contentWidth and the cursor ends from the
     * selected field's box; later box changes do not recompute padding.
     */
    private boolean needsLayout = true;
    /**
     * Start and length of the selected field's visible run in its reversed bytes, saved by draw;
     * the cursor position is measured over this range.
     */
    private int textStart = 0;
    private int textLength = 0;
    /**
     * The two ends of the vertical cursor line, taken from the field's y and height.
     */
    private int cursorTop;
    private int cursorBottom;
    /**
     * Gap between a box edge and its text, computed once from the selected field's height and
     * shared by all fields.
     */
    private int padding;
    private int contentWidth;

    public static int getFieldHeight() {
        return AppState.activity.textRenderer.lineHeight;
    }

    // Reverses the string and converts it to font bytes.
    private static byte[] reverseToBytes(String s) {
        // An empty string returns a new empty array without calling ArrayUtil.toBytes.
        if (s.length() == 0) {
            return new byte[0];
        }

        int len = s.length();
        String reversed = "";
        for (int i = len - 1; i >= 0; i--) {
            reversed = reversed + s.charAt(i);
        }

        return ArrayUtil.toBytes(reversed);
    }

    /**
     * Sets the box, maximum length and type of the field at 1-based index, so index 1 fills
     * bounds[0]; setItemCount must already have made room for it.
     */
    public final void setItem(int index, int x, int y, int width, int height, int maxLen, int type) {
        bounds[index - 1][0] = x;
        bounds[index - 1][1] = y;
        bounds[index - 1][2] = width;
        bounds[index - 1][3] = height;
        bounds[index - 1][4] = maxLen;
        bounds[index - 1][5] = type;

        // If this is the selected field, its cursor ends follow the new box at once, using the
        // padding already computed.
        if (index - 1 == selected) {
            cursorTop = bounds[selected][1] + padding;
            cursorBottom = bounds[selected][1] + bounds[selected][3] - padding;
        }
    }

    public final void draw(Canvas canvas) {
        if (needsLayout) {
            int textHeight = AppState.activity.textRenderer.lineHeight;
            // padding centers the line in the box height, rounded up for odd heights: height 21
            // and lineHeight 12 give 9 / 2 = 4, plus 1, so 5.
            padding = (bounds[selected][3] - textHeight) / 2;
            if (bounds[selected][3] % 2 == 1) {
                padding++;
            }
            contentWidth = bounds[selected][2] - padding * 2;
            cursorTop = bounds[selected][1] + padding;
            cursorBottom = bounds[selected][1] + bounds[selected][3] - padding;
            needsLayout = false;
        }

        // Each visible field is filled with colorFill and outlined with colorCursor, and then its
        // text is drawn.
        for (int i = 0; i < bounds.length; i++) {
            if (visible[i]) {
                AppState.activity.painter.reset();
                AppState.activity.painter.setColor(TextEditor.colorFill);
                AppState.activity.painter.fillRect(canvas, bounds[i][0], bounds[i][1], bounds[i][2], bounds[i][3]);
                AppState.activity.painter.setColor(TextEditor.colorCursor);
                AppState.activity.painter.drawRect(canvas, bounds[i][0], bounds[i][1], bounds[i][2], bounds[i][3]);
                int textLen = texts[i].length();
                contentWidth = bounds[i][2] - padding * 2;

                byte[] reversed = reverseToBytes(texts[i]);
                int textWidth = ArrayUtil.measureText(reversed, 0, reversed.length);
                int charsToSkip = 0;
                // When the text is too wide, the loop grows a run from the end of the reversed
                // bytes, which holds the text's first characters, until the next code would not
                // fit. With five codes 10 wide and contentWidth 35, runs of 1, 2 and 3 codes fit
                // and 4 does not, so charsToSkip is 2 and the first three characters show.
                if (textWidth > contentWidth) {
                    int remaining = reversed.length;
                    while (remaining > 0) {
                        textWidth = ArrayUtil.measureText(reversed, remaining - 1, reversed.length);
                        if (textWidth > contentWidth) {
                            break;
                        }
                        remaining--;
                    }
                    charsToSkip = remaining;
                }

                AppState.activity.painter.setColor(TextEditor.colorText);
                // displayBuffer puts the kept run back in the text's order: its entry 0 is
                // reversed[textLen - 1], the first character. It is indexed by the String length,
                // so reversed must have at least textLen entries.
                byte[] displayBuffer = new byte[textLen - charsToSkip];
                for (int ii = textLen - 1; ii >= charsToSkip; ii--) {
                    displayBuffer[textLen - 1 - ii] = reversed[ii];
                }

                AppState.activity.textRenderer.setCanvas(canvas);
                AppState.activity.textRenderer.setPage(1);
                AppState.activity.textRenderer.setLineHeight(AppState.activity.textRenderer.lineHeight);
                // The layout is screen-wide, and drawX is set so that drawX + screenWidth equals
                // the box x plus the text width: box x 20 and width 50 on a 240-wide screen give
                // drawX -170, and -170 + 240 = 70 = 20 + 50.
                AppState.activity.textRenderer.setMode(AppState.screenWidth);
                AppState.activity.textRenderer.setText(displayBuffer);
                AppState.activity.textRenderer.computeLayout();
                // On sizeMode 0 the text is raised 6 pixels from the box top.
                int offsetY = (AppState.sizeMode == 0) ? 6 : 0;
                int drawX = -(AppState.screenWidth - bounds[i][0]);
                int textWidthPix = ArrayUtil.measureText(reversed, charsToSkip, textLen);
                drawX += textWidthPix;
                TextRenderer.setCursor(drawX, bounds[i][1] - offsetY);
                AppState.activity.textRenderer.draw();

                if (i == selected) {
                    textStart = charsToSkip;
                    textLength = textLen - charsToSkip;
                }
            }
        }

        if (editing) {
            // The cursor goes after the typed text, measured over at most the visible run, then
            // shifted by the box x plus padding.
            int displayLen = currentText.length() < textLength ? currentText.length() : textLength;
            byte[] reversed = reverseToBytes(currentText);
            int cursorX = ArrayUtil.measureText(reversed, textStart, displayLen + textStart) + bounds[selected][0] + padding;
            if (cursorVisible) {
                AppState.activity.painter.reset();
                AppState.activity.painter.setColor(TextEditor.colorText);
                AppState.activity.painter.drawLine(canvas, cursorX, cursorTop, cursorX, cursorBottom);
            }
        }
    }

    /**
     * Puts the same string in every field and in currentText.
     */
    public final void setAllTexts(String s) {
        for (int i = 0; i < texts.length; i++) {
            texts[i] = s;
        }
        currentText = s;
    }

    /**
     * Takes a 0-based index, unlike setItem. Setting the selected field also updates currentText,
     * so the next key edits the new text.
     */
    public final void setText(String s, int index) {
        texts[index] = s;
        if (index == selected) {
            currentText = s;
        }
    }

    public final void setListener(BaseView listener) {
        this.listener = listener;
    }

    /**
     * Replaces all per-field arrays with count fresh entries, empty and visible, and drops any
     * earlier boxes. A count of 0 or less returns false and leaves the old arrays in place.
     */
    public final boolean setItemCount(int count) {
        if (count > 0) {
            bounds = null;
            visible = null;
            texts = null;
            texts = new String[count];
            for (int i = 0; i < count; i++)
            {
                texts[i] = "";
            }

            bounds = new int[count][6];
            visible = new boolean[count];
            for (int i = 0; i < count; i++)
            {
                visible[i] = true;
            }
            return true;
        }
        return false;
    }

    public final int getSelectedIndex() {
        return selected;
    }

    /**
     * Handles one key: delete codes 17 and -8; directional codes 19 to 22, which move the
     * selection and wrap around; and digit codes 7 to 16, Android's KEYCODE_0 to KEYCODE_9. Any
     * other code only resets lastChar.
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case 17: // delete last character
            case -8:
                // Deleting from an empty text leaves it empty and still writes it back.
                int len = currentText.length();
                if (len > 0) {
                    currentText = currentText.substring(0, len - 1);
                }
                texts[selected] = currentText;
                // The next digit starts a new character.
                lastChar = ' ';
                break;

            case 19: // DPAD_UP
            case 21: // DPAD_LEFT
                int count = bounds.length;
                // Moving back from field 0 wraps to the last field, and moving forward from the
                // last wraps to 0. Each move reloads currentText and the cursor ends for the new
                // field.
                if (selected > 0) {
                    selected--;
                } else {
                    selected = count - 1;
                }
                lastChar = ' ';
                currentText = texts[selected];
                cursorTop = bounds[selected][1] + padding;
                cursorBottom = bounds[selected][1] + bounds[selected][3] - padding;
                break;

            case 20: // DPAD_DOWN
            case 22: // DPAD_RIGHT
                int total = bounds.length;
                if (selected < total - 1) {
                    selected++;
                } else {
                    selected = 0;
                }
                lastChar = ' ';
                currentText = texts[selected];
                cursorTop = bounds[selected][1] + padding;
                cursorBottom = bounds[selected][1] + bounds[selected][3] - padding;
                break;

            default:
                // digit keys 0-9: numeric entry or multi-tap letters
                if (keyCode >= 7 && keyCode <= 16) {
                    // Type 1 fields take the digit itself: keyCode + 41 maps 7 to '0' (48) and 16
                    // to '9' (57), and the digit is added only while the text is below the maximum
                    // length.
                    if (bounds[selected][5] == 1) {
                        char c = (char) (keyCode + 41);
                        if (currentText.length() < bounds[selected][4]) {
                            currentText = currentText + c;
                        }
                    } else {
                        char keyChar = keyChars[keyCode - 7][0];
                        // A repeat press of the same key within 1000 ms replaces the last
                        // character with the next letter in the key's list. For keyCode 9 (a, b,
                        // c, 2), the first press adds 'a' and sets cycleIndex to 1; quick repeats
                        // give 'b', 'c' and '2', and the press after '2' wraps cycleIndex to 0 and
                        // gives 'a' again.
                        if (keyChar == lastChar) {
                            long elapsed = System.currentTimeMillis() - lastKeyTime;
                            if (elapsed < 1000L) {
                                keyChar = keyChars[keyCode - 7][cycleIndex];
                                int textLen = currentText.length();
                                if (textLen > 0) {
                                    currentText = currentText.substring(0, textLen - 1);
                                }
                                int limit = keyChars[keyCode - 7].length - 1;
                                if (cycleIndex >= limit) {
                                    cycleIndex = 0;
                                } else {
                                    cycleIndex++;
                                }
                            } else {
                                // After the timeout, a repeat of the same key adds its first
                                // letter again; on a full text the last character is dropped
                                // first, so the new letter takes its place.
                                if (currentText.length() == bounds[selected][4]) {
                                    currentText = currentText.substring(0, currentText.length() - 1);
                                }
                                // A key with a single entry, such as keyCode 7, keeps cycleIndex
                                // at 0.
                                cycleIndex = keyChars[keyCode - 7].length == 1 ? 0 : 1;
                            }
                            lastKeyTime = System.currentTimeMillis();
                        } else {
                            // A different key pressed on a full text adds nothing and leaves
                            // lastChar unchanged.
                            if (currentText.length() == bounds[selected][4]) {
                                texts[selected] = currentText;
                                break;
                            }
                            lastChar = keyChar;
                            lastKeyTime = System.currentTimeMillis();
                            cycleIndex = keyChars[keyCode - 7].length == 1 ? 0 : 1;
                        }
                        // This length check stops a first press from going past the maximum; on
                        // the quick-repeat path the last character was just removed, so there is
                        // room.
                        if (currentText.length() < bounds[selected][4]) {
                            currentText = currentText + keyChar;
                        }
                    }
                    // Both digit paths end here by storing the result in the selected field's
                    // slot.
                    texts[selected] = currentText;
                    break;
                }
                // Codes outside the handled ranges change no text, but they end any multi-tap run.
                lastChar = ' ';
                break;
        }
    }

    public final String getText(int index) {
        return texts[index];
    }

    /**
     * Turns on editing and, if no task is pending, posts a BlinkTask with the activity after 1000
     * ms, so repeated calls leave only one task posted.
     */
    public final void startCursorBlink() {
        editing = true;
        if (blinkTask == null) {
            blinkTask = new BlinkTask(this);
            AppState.activity.postDelayed(blinkTask, 1000L);
        }
    }

    public final int getMaxLength(int index) {
        return bounds[index][4];
    }

    /**
     * Turns off editing, cancels any pending BlinkTask and clears the reference, so a later
     * startCursorBlink can post a new one.
     */
    public final void stopCursorBlink() {
        editing = false;
        if (blinkTask != null) {
            AppState.activity.removeCallbacks(blinkTask);
        }
        blinkTask = null;
    }

    /**
     * Takes a 0-based index from 0 to count - 1. The cursor ends use the padding from the first
     * draw.
     */
    public final void setSelectedIndex(int index) {
        selected = index;
        currentText = texts[selected];
        cursorTop = bounds[selected][1] + padding;
        cursorBottom = bounds[selected][1] + bounds[selected][3] - padding;
    }

    /**
     * Takes a 1-based index like setItem; it returns 0 before setItemCount or for an index past
     * the last field, and the next three getters follow the same rule.
     */
    public final int getItemX(int index) {
        return bounds != null ? (index - 1 < bounds.length ? bounds[index - 1][0] : 0) : 0;
    }

    public final int getItemY(int index) {
        return bounds != null ? (index - 1 < bounds.length ? bounds[index - 1][1] : 0) : 0;
    }

    public final int getItemWidth(int index) {
        return bounds != null ? (index - 1 < bounds.length ? bounds[index - 1][2] : 0) : 0;
    }

    public final int getItemHeight(int index) {
        return bounds != null ? (index - 1 < bounds.length ? bounds[index - 1][3] : 0) : 0;
    }

    /**
     * Measures the one-code separator again on each call.
     */
    public static int getSeparatorWidth() {
        byte[] sep = {-71};
        return ArrayUtil.measureText(sep, 0, sep.length);
    }

    /**
     * colorFill fills each field box, colorText draws both the field text and the cursor line, and
     * colorCursor draws each box outline.
     */
    public static int colorFill = 0xffffff;
    public static int colorText = 0;
    public static int colorCursor = 280970;
}
