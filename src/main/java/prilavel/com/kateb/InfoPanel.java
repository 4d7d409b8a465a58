package prilavel.com.kateb;

import android.graphics.Canvas;

/**
 * The shared multi-tap key input of the text fields. A digit key cycles through its characters,
 * shown in a strip of candidates; a one-second pause or another key types the current one: the
 * owner view puts it into the field, which asks mapKey for it. Mode 0 types the secondary (Latin)
 * letters, mode 1 digits and mode 2 the primary letters, as in KeyboardPanel's layouts; '#' steps
 * the mode.
 */
public final class InfoPanel {
    /** The settings screen's two-option choice: 1 starts every entry in digits (mode 1). */
    static byte selectedOption = 0;
    /** The selection KatebPageView's mode-18 menu starts on. */
    static int selectedItem = 0;

    /**
     * One row per key, indexed by keyCode - 7 (KEYCODE_0 is 7, KEYCODE_9 is 16), for each mode.
     * A fresh press takes the first entry of the row, and repeated presses cycle through the row.
     * Key 0 gives space then zero; keys 2 to 9 give their letters then their digit.
     */
    private static final byte[][] LATIN_KEYS = {
            {-33, -75},
            {-84},
            {-111, -110, -109, -83},
            {-108, -107, -106, -82},
            {-105, -104, -103, -81},
            {-102, -101, -100, -80},
            {-99, -98, -97, -79},
            {-96, -95, -94, -93, -78},
            {-92, -91, -90, -77},
            {-89, -88, -87, -86, -76}
    };
    private static final byte[][] DIGIT_KEYS = {
            {-75}, {-74}, {-73}, {-72}, {-71}, {-70}, {-69}, {-68}, {-67}, {-66}
    };
    // The letters of KeyboardPanel.layoutPrimary rows 1 to 3, in the keyboard's order.
    private static final byte[][] PRIMARY_KEYS = {
            {-33, -75},
            {-74},
            {74, 70, 42, 96, -73},
            {93, 89, 85, 28, -72},
            {56, 52, 7, 48, -71},
            {67, 65, 30, 35, -70},
            {108, 0, 4, 23, -69},
            {20, 100, 104, 82, 78, -68},
            {61, 12, 59, 10, -67},
            {116, 26, 63, 38, -66}
    };

    boolean blinkOn = true;
    /** The running blink task, or null while the cursor does not blink. */
    CursorBlinkTask blinkTimer = null;

    private BaseView view;
    /** Which owner types the committed keys: 4 is IndexView, 17 is GroupListView. */
    private byte owner;
    private byte mode = 2;
    private byte startMode = 2;
    private int top = 0;
    private boolean shown = false;
    private boolean dirty = false;
    private boolean locked = true;
    /** The key whose character waits to be committed, or -1. */
    private int pendingKey = -1;
    private int cycleIndex = 0;

    /** The characters of a key in the current mode, or null for a key without characters. */
    private byte[] keyChars(int key) {
        if (key < 7 || key > 16) {
            return null;
        }
        switch (mode) {
            case 0:
                return LATIN_KEYS[key - 7];
            case 1:
                return DIGIT_KEYS[key - 7];
            default:
                return PRIMARY_KEYS[key - 7];
        }
    }

    /** Marks the cursor for the blink phase and repaints the owner; run by CursorBlinkTask. */
    static void showBlink(InfoPanel panel) {
        panel.dirty = panel.blinkOn;
        panel.repaint();
    }

    private void repaint() {
        if (view != null) {
            BaseView.postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
        }
    }

    /** (Re)starts the one-second tick, so the next tick comes a full second from now. */
    private void restartTimer() {
        if (blinkTimer == null) {
            blinkTimer = new CursorBlinkTask(this);
        } else {
            AppState.activity.removeCallbacks(blinkTimer);
        }
        AppState.activity.postDelayed(blinkTimer, 1000L);
    }

    /**
     * Attaches the panel to an owner view and starts the blink. mode is the mode the entry starts
     * in, unless the settings ask for digits.
     */
    public final void show(BaseView view, byte owner, byte mode) {
        this.view = view;
        this.owner = owner;
        startMode = (selectedOption == 1) ? (byte) 1 : mode;
        this.mode = startMode;
        pendingKey = -1;
        cycleIndex = 0;
        restartTimer();
    }

    /** Opens the panel: the cursor shows until hide(). */
    public final void show() {
        shown = true;
        dirty = true;
        repaint();
    }

    /** Closes the panel and drops a character still pending. */
    public final void hide() {
        shown = false;
        pendingKey = -1;
        cycleIndex = 0;
    }

    /** Open, or a character pending. */
    public final boolean isActive() {
        return shown || pendingKey != -1;
    }

    /** Back to the start mode with nothing pending, and stops the blink. */
    public final void reset() {
        pendingKey = -1;
        cycleIndex = 0;
        mode = startMode;
        dirty = false;
        if (blinkTimer != null) {
            AppState.activity.removeCallbacks(blinkTimer);
        }
        blinkTimer = null;
    }

    /**
     * The field's text was set from outside: the run ends there and a pending character is
     * dropped, so the next key starts a new character.
     */
    public final void commit() {
        pendingKey = -1;
        cycleIndex = 0;
    }

    /**
     * Has the owner type the pending character now: it calls the field's handleKey, which asks
     * mapKey for the character. Nothing happens while the field is editing its window.
     */
    private void typePending() {
        if (pendingKey == -1 || !locked) {
            return;
        }
        int key = pendingKey;
        switch (owner) {
            case 2:
                ((EditScreen) view).handleSelect(key, false);
                break;
            case 4:
                ((IndexView) view).handleSelect(key, false);
                break;
            case 17:
                ((GroupListView) view).selectPanelItem(key);
                break;
        }
        pendingKey = -1;
        cycleIndex = 0;
        repaint();
    }

    /**
     * A digit key starts a character or, pressed again, steps to its next one; a one-character key
     * is typed at once. '#' steps the mode 0, 1, 2. Any other key types the pending character.
     */
    public final void handleKey(int key) {
        byte[] chars = keyChars(key);
        if (chars == null) {
            typePending();
            if (key == 18) {
                mode = (byte) ((mode + 1) % 3);
            }
            repaint();
            return;
        }
        if (key == pendingKey) {
            cycleIndex = (cycleIndex + 1) % chars.length;
        } else {
            typePending();
            pendingKey = key;
            cycleIndex = 0;
        }
        if (chars.length == 1) {
            typePending();
        }
        restartTimer();
        repaint();
    }

    /** The character the key gives now: the pending one, or the key's first. -32 types nothing. */
    public final char mapKey(int key) {
        byte[] chars = keyChars(key);
        if (chars == null) {
            return (char) -32;
        }
        return (char) chars[key == pendingKey ? cycleIndex : 0];
    }

    /** One tick passed since the last key: the pending character is typed. */
    public final void refreshBlink() {
        typePending();
    }

    /** Lays the candidate strip just under the field and shows the cursor. */
    public final void refresh() {
        top = AppState.activity.textInput.getLineHeight() + 1;
        dirty = true;
    }

    public final void setTop(int y) {
        top = y;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public final byte getMode() {
        return mode;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    /** The field sets false while it edits its window and true when done. */
    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** The field's text changed: the cursor is drawn at its new place. */
    public final void flush() {
        dirty = true;
    }

    /** A deletion starts: the pending character goes in first, so the deletion removes it. */
    public final void beginEdit() {
        typePending();
    }

    /** A deletion is done: the blink starts over with the cursor shown. */
    public final void commitEdit() {
        blinkOn = true;
        restartTimer();
    }

    public final void refreshKeyboard() {
        dirty = true;
        repaint();
    }

    /**
     * The pending key's characters in a row of cells centred at top, the current one highlighted.
     * Nothing is drawn while no character is pending.
     */
    public final void draw(Canvas canvas) {
        if (pendingKey == -1) {
            return;
        }
        byte[] chars = keyChars(pendingKey);
        TextRenderer font = AppState.activity.textRenderer;
        int cell = font.lineHeight;
        int width = cell * chars.length;
        int x = (AppState.screenWidth - width) / 2;
        AppState.activity.painter.setColor(KeyboardPanel.colorFace);
        AppState.activity.painter.fillRect(canvas, x, top, width, cell);
        AppState.activity.painter.setColor(KeyboardPanel.colorSelected);
        AppState.activity.painter.fillRect(canvas, x + cell * cycleIndex, top, cell, cell);
        AppState.activity.painter.setColor(KeyboardPanel.colorShadow);
        AppState.activity.painter.drawRect(canvas, x, top, width, cell);
        // Glyphs are drawn right-aligned in their cell with reverseText on, as KeyboardPanel does,
        // and the caller's value is restored afterwards.
        boolean saved = AppState.reverseText;
        AppState.reverseText = true;
        font.setCanvas(canvas);
        font.setPage(1);
        font.setMode(cell);
        for (int i = 0; i < chars.length; i++) {
            byte[] glyph = {chars[i]};
            font.setText(glyph);
            font.computeLayout();
            int inset = (cell - ArrayUtil.measureText(glyph, 0, 1)) / 2;
            TextRenderer.setCursor(x + cell * i - inset, top);
            font.draw();
        }
        AppState.reverseText = saved;
    }
}
