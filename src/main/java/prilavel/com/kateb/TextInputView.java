/*
 * Maintains a single-line text field with one byte per character, drawn on a canvas right-to-left
 * or left-to-right, in either a framed (leftAligned) or an inline layout. The text lives in a
 * StringBuffer that is mirrored into textBytes after each edit. caret indexes it, and the
 * half-open range selStart..selEnd is the visible window, copied into selectedBytes for drawing.
 * setBounds must run first to fix the position, the paddings, the header layer and the view used
 * for repaints. handleKey and deleteBackward edit the text and call refreshText to refit the
 * window to the available width, while handleLeft and handleRight move the caret and scroll the
 * window once the text no longer fits. draw paints the frame, header layer, label, icon or mode
 * symbol and the visible window, and drawCursor adds the caret line.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class TextInputView {
    /**
     * Pixel edge the text grows from, set by updateBoundary: the right edge in rtl, and the left
     * edge after the padding label in ltr.
     */
    private int   textBound;
    /**
     * Opposite pixel edge of the text area, set by updateBoundary after it reserves room for the
     * icon or the mode symbol; the usable width is the distance between textBound and wrapWidth.
     */
    private int   wrapWidth;
    private int   leftPadding;
    private int   rightPadding;
    /**
     * Smallest x that containsPoint accepts in framed ltr layout; it equals leftPadding in both
     * directions.
     */
    private int   leftBound;
    /**
     * Right edge of the usable area: the width given to setBounds (or the screen width after
     * resize), narrowed by computeRightBound in framed layout; it is also the width of textLayer.
     */
    private int   rightLimit;
    private int   top;
    private int   headerHeight;
    private int   lineHeight;
    /**
     * Caret line x used by drawCursor, normally drawX minus (rtl) or plus (ltr) the width of
     * textBytes from selStart to caret.
     */
    private int   cursorX;
    /**
     * Anchor x the visible text is measured from; renderHeader borrows it as the layer width
     * before computeCursorPos or updateSegment resets it.
     */
    private int   drawX;
    private int   cursorY;
    private int   stripY;
    private int   left;
    /**
     * Last measured pixel width; many steps overwrite it, so it is only meaningful right after the
     * measurement that set it.
     */
    private int   segmentWidth;
    /**
     * ltr x where draw starts the visible text; only the ltr branch of computeCursorPos updates
     * it.
     */
    private int   rightX;
    /**
     * True only while a composing insertion from handleKey is inside refreshText, which then keeps
     * the window in place.
     */
    private boolean    inserted;
    /**
     * True during resize, so renderHeader recomputes the boundary first and setText keeps the
     * caret where it was.
     */
    private boolean    reloading;
    private boolean    needsRefresh;
    /**
     * True when the whole text fits between textBound and wrapWidth; caret steps then move without
     * scrolling, and otherwise they fall through to the scrolling steps.
     */
    private boolean    atStart;
    private boolean    rtl;
    private BaseView surface;

    private Bitmap headerBitmap;
    private Bitmap textLayer = null;

    /**
     * Number of characters in text; handleKey refuses input once it passes 1023.
     */
    private int   textLength = 0;
    private int   caret = 0;
    private StringBuffer  text;
    private byte[] textBytes;
    /**
     * Copy of textBytes from selStart to selEnd, which is the part draw actually shows; it stays
     * null until a refresh with non-empty text.
     */
    private byte[] selectedBytes = null;
    /**
     * Width passed to setBounds, kept for containsPoint.
     */
    private int   rightBound;
    /**
     * selLimit is the furthest start the window may scroll to; refreshText sets it to the start
     * that fits the end of the text.
     */
    private int   selEnd = 0;
    private int   selStart = 0;
    private int   selLimit = 0;
    /**
     * Set by handleLeft and handleRight once the caret has moved: insertions then go at caret
     * instead of the end, and deletions remove the character before caret.
     */
    private boolean    composing = false;
    /**
     * Raised by deleteBackward so the refit moves the caret back one after a composing deletion.
     */
    private boolean    deleting = false;
    /**
     * Label bytes drawn beside the text in framed layout (padBytesLeft in rtl, padBytesRight in
     * ltr); their measured widths become leftPadding and rightPadding.
     */
    private byte[]     padBytesLeft  = {8,66,6,47,27}; 
    private byte[]     padBytesRight = {-93,-107,-111,-94,-109,-104};

    /**
     * Selects how draw syncs the info panel's mode; it starts at 0, and activateMode sets it to 7.
     */
    private int    keyMode = 0;
    private boolean     leftAligned = true;
    /**
     * Spacing unit in pixels used in the layout offsets below.
     */
    private int    gap = 2;

    // Keyboard mode indicator symbols
    private static final byte[] SYM_FOR_DIGITS = {-72,-73,-74}; 
    /**
     * SYM_FOR_DIGITS is drawn for panel mode 1, SYM_FOR_PRIMARY for mode 2 and SYM_FOR_SECONDARY
     * for mode 0; the width of SYM_FOR_DIGITS is also the room reserved for the symbol in layout.
     */
    private static final byte[] SYM_FOR_PRIMARY  = {119,124}; 
    private static final byte[] SYM_FOR_SECONDARY  = {-124,123}; 
    /**
     * The renderer and the info panel come from the activity in the constructor, while the wrapper
     * is created for this view alone.
     */
    private TextRenderer textRenderer;
    private LineWrapper   lineWrapper;
    private InfoPanel    keyboard;
    
    /**
     * Takes the shared renderer and info panel from AppState.activity, so the activity must
     * already hold them; all geometry stays zero until setBounds runs.
     */
    public TextInputView() {
        this.needsRefresh = true;
        this.inserted = false;
        this.reloading = false;
        this.atStart = true;
        this.textRenderer = AppState.activity.textRenderer;
        this.lineWrapper = new LineWrapper();
        this.top = 0;
        this.left = 0;
        this.keyboard = AppState.activity.infoPanel;
        this.wrapWidth = 0;
        this.rightLimit = 0;
        this.segmentWidth = 0;
        this.rightX = 0;
    }

    /**
     * In framed layout, narrows rightLimit to the screen width minus the padding label for the
     * current direction and one gap; for example, screenWidth 480, leftPadding 40 and gap 2 in rtl
     * give 438.
     */
    private void computeRightBound() {

        if (rtl) {// rtl
            this.rightLimit = AppState.screenWidth - leftPadding - gap;
        } else if (!rtl) {// ltr
            this.rightLimit = AppState.screenWidth - rightPadding - gap;
        }

    }

    /**
     * Places the anchor drawX for an empty window and puts the caret on it: rtl text grows
     * leftward from rightLimit - gap (shifted by left when inline), and ltr text starts after the
     * padding label or at left + gap. For example, ltr framed with left 0, rightPadding 30 and gap
     * 2 gives drawX 36.
     */
    private void computeCursorPos() {

        if (rtl) {// rtl

            if (leftAligned) {
                drawX = rightLimit - gap;
            } else if (!leftAligned) {
                drawX = left + rightLimit - gap;
            }
        } else if (!rtl) {// ltr

            if (leftAligned) {
                drawX = left + gap * 3 + rightPadding;
            } else if (!leftAligned) {
                drawX = left + gap;
            }
            // Only ltr updates rightX, because draw places ltr text at rightX and rtl text at x 0.
            rightX = drawX;
        }
        cursorX = drawX;
        cursorY = top + 2;
            
    }

    /**
     * Builds textLayer, the header strip drawn behind the text, rightLimit wide and one header
     * bitmap high; during resize it first recomputes the boundary, since rightLimit has just
     * changed.
     */
    private void renderHeader() {
        if(reloading){
            updateBoundary();
        }
        // Picks one of two header assets by AppState.sizeMode; lineHeight then follows the height
        // of the chosen bitmap.
        headerBitmap = (AppState.sizeMode != 2) ? ArrayUtil.loadBitmap("mth.th/mth.cn/mth.s/mth.tbt") : ArrayUtil.loadBitmap("mth.th/mth.cn/mth.b/mth.tbt");
        headerHeight = headerBitmap.getHeight();
        lineHeight = headerHeight;
        drawX = rightLimit;

        int pw = drawX;
        int ph = lineHeight;
        // Bitmap.createBitmap throws IllegalArgumentException for a width or height that is not
        // positive, so rightLimit and the header height must be above zero here.
        textLayer = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888);

        Canvas bc = new Canvas(textLayer);

        AppState.activity.painter.setColor(EditScreen.colorText);
        // Fills the layer with the text colour, then tiles the header over it.
        AppState.activity.painter.fillRect(bc, 0, 0, pw, ph);

        ArrayUtil.drawTiled(bc,headerBitmap,pw,headerHeight,0,0);
    }

    /**
     * Re-anchors drawX for the current direction and layout, then offsets cursorX from it by the
     * width of textBytes from selStart to caret, leftward in rtl and rightward in ltr. For
     * example, ltr inline with left 10 and gap 2 gives drawX 12, and a 50-pixel span puts the
     * caret at 62.
     */
    private void updateSegment() {

        if (rtl) {// rtl

            if (!leftAligned) {
                drawX = left + rightLimit - gap;
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
                cursorX = drawX - segmentWidth;
            } else if (leftAligned) {
                drawX = rightLimit - gap;
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
                cursorX = drawX - segmentWidth;
            }
            
        } else if (!rtl) {// ltr

            if (leftAligned) {
                drawX = left + gap * 3 + rightPadding;
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
                cursorX = drawX + segmentWidth;
            } else if (!leftAligned) {
                drawX = left + gap;
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
                cursorX = drawX + segmentWidth;
            }
        }
    }

    /**
     * Rebuilds the byte mirror by narrowing each char to its low 8 bits, which recovers the bytes
     * that setText widened with a sign-extending (char) cast.
     */
    private byte[] toBytes() {
        int len = text.length();
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) text.charAt(i);
        }
        return b;
    }

    /**
     * Recomputes the text area: selEnd becomes the text length, textBound the edge the text grows
     * from, wrapWidth the far edge after reserving the icon (with two extra gaps except in inline
     * ltr) or the symbol width, and atStart whether the whole text fits. For example, ltr framed
     * without GestureDetector.enabled, with rightPadding 30, left 0, gap 2, rightLimit 438 and a
     * symbol width of 24, gives textBound 32, wrapWidth 444 and 412 pixels of room, so a 300-pixel
     * text sets atStart true.
     */
    private void updateBoundary() {
        // Symbol width, used as the room reserved for the mode symbol when GestureDetector.enabled
        // is off.
        int w = ArrayUtil.measureText(SYM_FOR_DIGITS, 0, SYM_FOR_DIGITS.length);
        if (rtl) {// rtl
            selEnd = text.length();
            int textWidth = ArrayUtil.measureText(this.textBytes, 0, selEnd);
            if (leftAligned) {
                textBound = rightLimit - gap;
            } else if (!leftAligned) {
                textBound = left + rightLimit - gap;
            }
            if(!GestureDetector.enabled)
                wrapWidth  = w + left;
            else if(GestureDetector.enabled)
                wrapWidth  = AppState.iconBitmap.getWidth() + left + gap * 2;
            // In rtl the room is textBound - wrapWidth; a text exactly as wide as the room leaves
            // atStart unchanged.
            if (textWidth < textBound - wrapWidth) {
                atStart = true;
            } else if (textWidth > textBound - wrapWidth) {
                atStart = false;
            }
        } else if (!rtl) {// ltr
            selEnd = text.length();
            int textWidth = ArrayUtil.measureText(this.textBytes, 0, selEnd);
            if (leftAligned) {                
                textBound = rightPadding + left + gap;
            } else if (!leftAligned) {
                textBound = left + gap;
            }
            if(GestureDetector.enabled){
                if(leftAligned)
                    wrapWidth  = rightPadding + left + rightLimit - AppState.iconBitmap.getWidth() - (gap * 2);
                else if(!leftAligned)
                    wrapWidth  = left + rightLimit - AppState.iconBitmap.getWidth();
            }else{
                if (leftAligned) {
                    wrapWidth  = rightPadding + left + rightLimit - w;
                } else if (!leftAligned) {
                    wrapWidth  = left + rightLimit - w;
                }
            }
            // In ltr the room is wrapWidth - textBound instead.
            if (textWidth < wrapWidth - textBound) {
                atStart = true;
            } else if (textWidth > wrapWidth - textBound) {
                atStart = false;
            }
        }
        // Clears needsRefresh, so handleLeft and handleRight recompute the boundary only once after
        // each text change.
        needsRefresh = false;
    }

    /**
     * Caret step for handleLeft: while the whole text fits, it moves the caret one place (down in
     * rtl, up in ltr) inside the current window; once the text overflows, it hands over to
     * stepBackward, which also scrolls. The info panel is unlocked for the step and locked again
     * after it.
     */
    private void stepForward() {
        this.keyboard.setLocked(false);
        if (rtl) {// rtl
            if ((caret > 0) && atStart) {
                caret--;
                updateSegment();
                // Only the copy is rebuilt, because the window bounds stay put while the whole
                // text fits.
                selectedBytes = new byte[selEnd - selStart];
                System.arraycopy(this.textBytes, selStart, this.selectedBytes, 0, this.selectedBytes.length);
            } else if (!atStart) {
                stepBackward();
            }
        } else if (!rtl) {// ltr
            if ((caret < text.length()) && atStart) {
                caret++;
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
                updateSegment();
                selectedBytes = new byte[selEnd - selStart];
                System.arraycopy(this.textBytes, selStart, this.selectedBytes, 0, this.selectedBytes.length);
            } else if (!atStart) {
                stepBackward();
            }
        }
        this.keyboard.setLocked(true);
    }
    
    /**
     * Scrolling counterpart of stepForward: it moves the caret the same way, shifts the window
     * when the caret reaches its edge, and then recopies the window.
     */
    private void stepBackward() {
        this.keyboard.setLocked(false);
        if (rtl) {// rtl
            if (caret > 0) {
                caret--;
            }
            // In rtl, once the caret drops before the window start, the window starts one
            // character earlier and its end shrinks until the window fits; for example, selStart 5
            // with the caret falling to 4 gives selStart 4 and a shorter selEnd.
            if ((caret < selStart) && (selStart > 0)) {
                selStart--;
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, selEnd);
                // Trims one character at a time until the window is narrower than textBound -
                // wrapWidth.
                while(segmentWidth >= textBound - wrapWidth){
                    selEnd--;
                    segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, selEnd);
                }
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
            } else {
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
            }
            updateSegment();

        } else if (!rtl) {// ltr
            if (caret < text.length()) {
                caret++;
            }
            // In ltr, when the caret comes within 10 pixels of wrapWidth, both window ends slide
            // one character forward, with the end capped at the text length and the start capped
            // at selLimit.
            if (cursorX > wrapWidth - 10) {
                if (selEnd < text.length()) {
                    selEnd++;
                }
                // selLimit stops the start where refreshText fitted the end of the text, so
                // scrolling never moves past the last characters.
                if (selStart < selLimit) {
                    selStart++;
                }
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, selEnd);
            } else {
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
            }
            updateSegment();
        }
        // selEnd must not be below selStart here, or the array allocation throws
        // NegativeArraySizeException.
        selectedBytes = new byte[selEnd - selStart];
        System.arraycopy(this.textBytes, selStart, this.selectedBytes, 0, this.selectedBytes.length);
        this.keyboard.setLocked(true);
    }
    
    /**
     * Caret step for handleRight and the mirror of stepForward: it moves the caret up in rtl or
     * down in ltr while the text fits, and otherwise calls stepPrevious. In rtl it also calls
     * stepPrevious when the caret is already at the end.
     */
    private void stepNext() {
        this.keyboard.setLocked(false);
        if (rtl) {// rtl
            if ((caret < text.length()) && atStart) {
                caret++;
                updateSegment();
                selectedBytes = new byte[selEnd - selStart];
                System.arraycopy(this.textBytes, selStart, this.selectedBytes, 0, this.selectedBytes.length);
            } else {
                stepPrevious();
            }
        } else if (!rtl) {// ltr
            if ((caret > 0) && atStart) {
                caret--;
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
                updateSegment();
                selectedBytes = new byte[selEnd - selStart];
                System.arraycopy(this.textBytes, selStart, this.selectedBytes, 0, this.selectedBytes.length);
            } else if (!atStart) {
                stepPrevious();
            }
        }
        this.keyboard.setLocked(true);
    }

    /**
     * Scrolling counterpart of stepNext: the window slides forward in rtl when the caret nears
     * wrapWidth, and backward in ltr when the caret passes the window start.
     */
    private void stepPrevious() {
        this.keyboard.setLocked(false);
        if (rtl) {// rtl
            if (caret < text.length()) {
                caret++;
            }
            // In rtl wrapWidth is the far left edge, so this check fires within 10 pixels of it.
            if (cursorX < wrapWidth+10) {
                if (selEnd < text.length()) {
                    selEnd++;
                }
                if (selStart < selLimit) {
                    selStart++;
                }
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, selEnd);
            } else {
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
            }
            updateSegment();
        } else if (!rtl) {// ltr
            if (caret > 0) {
                caret--;
            }
            // Mirrors the rtl case of stepBackward, trimming the end until the window is no wider
            // than wrapWidth - textBound.
            if ((caret < selStart) && (selStart > 0)) {
                selStart--;
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, selEnd);
                while (segmentWidth > wrapWidth - textBound) {
                    selEnd--;
                    segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, selEnd);
                }
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
            } else {
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
            }
            updateSegment();
        }
        selectedBytes = new byte[selEnd - selStart];
        System.arraycopy(this.textBytes, selStart, this.selectedBytes, 0, this.selectedBytes.length);
        this.keyboard.setLocked(true);
    }

    /**
     * Refits the window after the text changes. It restarts from the whole text, scans back from
     * the end for the longest tail that fits, restores the previous window around an insertion or
     * deletion inside the text, recomputes the caret and recopies selectedBytes. With empty text
     * the window collapses and the caret sits just before drawX.
     */
    private void refreshText() {
        this.keyboard.setLocked(false);
        // The text changed, so the next caret key measures the boundary again.
        needsRefresh = true;
        int w = ArrayUtil.measureText(SYM_FOR_DIGITS, 0, SYM_FOR_DIGITS.length);
        selectedBytes = null;
        // i keeps the old window start, which is restored below when editing inside the text.
        int i = this.selStart;
        int j;
        int k;
        if ((text != null) && (text.length() > 0)) {
            int oldSelEnd = selEnd;
            segmentWidth = 0;
            selEnd = 0;
            j = selEnd;
            selEnd = text.length();
            selStart = j;
            segmentWidth = j;
            j = drawX;
            // k is the room for the text: drawX as it stands now, less the icon width plus 10, or
            // less the symbol width.
            if(GestureDetector.enabled)
                k = j - (AppState.iconBitmap.getWidth()+10);
            else
                k = j - w;
            lineWrapper.wrap(this.textBytes, text.length());
            // When the caret is past 0, j counts down from the text length, testing the width from
            // j - 1 to the end; the first j where it overflows becomes the window start and
            // selLimit. For example, 50 characters of 10 pixels with k 400 overflow at j 10 (410
            // pixels), giving the window 10..50. If nothing overflows, the window keeps starting
            // at 0.
            if (caret > selStart) {
                for (j = text.length(); j > 0; j--) {
                    segmentWidth = ArrayUtil.measureText(this.textBytes, j - 1, text.length());
                    // Both rtl branches reduce to stopping at the first width above k, whichever
                    // the layout.
                    if (this.rtl) {
                        if (!(segmentWidth + 0 > k) || this.leftAligned) {
                            if (segmentWidth > k && leftAligned) {
                                segmentWidth = ArrayUtil.measureText(this.textBytes, j, text.length());
                                selStart = j;
                                selLimit = selStart;
                                break;
                            } 
                        } else {
                            segmentWidth = ArrayUtil.measureText(this.textBytes, j, text.length());
                            selStart = j;
                            selLimit = selStart;
                            break;
                        }
                    } else if (!this.rtl) {
                            // ltr compares against rightLimit - w rather than k.
                            if (segmentWidth + 0 > rightLimit - w){
                                segmentWidth = ArrayUtil.measureText(this.textBytes, j, text.length());
                                selStart = j;
                                selLimit = selStart;
                                break;
                            }
                    }
                }
            }
            // After an insertion before the last character, the old window start is restored and
            // moved one place on unless it is at selLimit. The end becomes one past the old end
            // when the old window had an end and started before selLimit.
            if (caret < text.length() - 1 && composing && inserted) {
                selStart = i;
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
                if (this.rtl) {
                    updateSegment();
                } else if (!this.rtl) {
                    updateSegment();
                }
                if (selStart < selLimit) {
                    selStart++;
                }
                if ((oldSelEnd > 0) && (i < selLimit)) {
                    selEnd = oldSelEnd + 1;
                }
            }
            // When composing, deleteBackward removes the character before caret without moving the
            // caret; this step moves it back and restores the old window start.
            if (deleting) {
                if (caret > 0) {
                    caret--;
                }
                selStart = i;
                segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
                updateSegment();
            }
            // Outside composing the caret is at the end, so the cursor is simply recomputed from
            // the fitted window.
            if (!composing) {
                updateSegment();
            }
        } else {
            // With empty text the caret sits 5 pixels before drawX and the window is empty.
            cursorX = drawX - 4 - 1;
            selEnd = 0;
            selStart = 0;
        }
        // The condition reduces to composing && reloading: during a resize while composing, the
        // caret is recomputed from the restored window.
        if ((composing && reloading && deleting || composing && reloading)) {
            segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
            updateSegment();
        }
        if (textBytes != null){
            // An inverted window falls back to the whole text with the caret at the end, and an
            // empty text also drops textBytes.
            if(selEnd < selStart){
                selStart = selEnd = 0;
                selEnd = text.length();
                caret = selEnd;
                if(selEnd == 0){
                    textBytes = null;
                    caret = textLength =  0;    
                }
                
            }
            this.selectedBytes = new byte[selEnd - selStart];
            System.arraycopy(this.textBytes, selStart, this.selectedBytes, 0, this.selectedBytes.length);
        }
        this.keyboard.setLocked(true);
        // Locks the info panel again and flushes it once the window is final.
        this.keyboard.flush();
    }

    
    
    /**
     * Returns the live buffer rather than a copy, so changes made through it do not reach
     * textBytes or the window until setText runs.
     */
    public final StringBuffer getText() {
        return text;
    }

    /**
     * Paints in layers: the frame (framed layout only), textLayer, the padding label, then the
     * icon or the mode symbol, and last the visible window. Each text draw saves
     * AppState.reverseText, sets it for that run and restores it.
     */
    public final void draw(Canvas canvas) {
      
         // Framed layout fills the full-width row behind the field with the background colour
         // first, then with the frame colour.
         if( leftAligned ) {
            int frameX = left, frameY = top, frameWidth = AppState.screenWidth;
            int frameHeight = lineHeight;

            // Draw background frame
            AppState.activity.painter.setColor(EditScreen.colorBg);
            AppState.activity.painter.reset();
            AppState.activity.painter.fillBackground(canvas,frameX, frameY, frameWidth, frameHeight);

            AppState.activity.painter.setColor(EditScreen.colorFrame);
            AppState.activity.painter.fillRect(canvas,frameX, frameY, frameWidth, frameHeight);
        }

        // Display typed text bitmap
        int pos ;
        // textLayer starts past the ltr padding label in framed layout, and at left otherwise.
        if(leftAligned && !rtl)
             pos  = (left + rightPadding+ gap * 2);
        else 
        pos  = (left);
        AppState.activity.painter.drawBitmap(canvas, textLayer,pos,top);


        int labelY;
        // The padding label sits at the right screen edge in rtl and at x 2 in ltr, centred
        // vertically in the top frame; its own width is passed as the renderer mode.
        if (rtl && leftAligned) {
            int labelX = AppState.screenWidth - leftPadding;
            labelY = (ScreenFrame.topHeight - AppState.activity.textRenderer.lineHeight) / 2;

            AppState.activity.textRenderer.setCanvas(canvas);
            AppState.activity.textRenderer.setPage(1);
            AppState.activity.textRenderer.setText(padBytesLeft);
            AppState.activity.textRenderer.setMode(leftPadding);
            TextRenderer.setCursor(labelX, labelY);
            boolean saveFlag = AppState.reverseText;
            AppState.reverseText = rtl;
            AppState.nativeRtl = rtl;
            AppState.activity.textRenderer.draw();
            AppState.reverseText = saveFlag;

        } else if (!rtl && leftAligned) {

             labelY = (ScreenFrame.topHeight - AppState.activity.textRenderer.lineHeight) / 2;
            AppState.activity.textRenderer.setCanvas(canvas);
            AppState.activity.textRenderer.setPage(1);
            AppState.activity.textRenderer.setText(padBytesRight);
            AppState.activity.textRenderer.setMode(rightPadding);
            TextRenderer.setCursor(2, labelY);
            boolean saveFlag = AppState.reverseText;
             AppState.nativeRtl = rtl;
             AppState.reverseText = rtl;
             AppState.activity.textRenderer.draw();
             AppState.reverseText = saveFlag;
        }
        
        // When GestureDetector.enabled is set, the icon takes the place of the mode symbol: rtl
        // puts it at left, and ltr puts it at the right end of the text area; inline layout
        // positions it from cursorY.
        if(GestureDetector.enabled){
            stripY = (lineHeight - AppState.iconBitmap.getHeight()) / 2;
            
            if (rtl) {
                if (leftAligned) {      
                    AppState.activity.painter.drawBitmap(canvas,AppState.iconBitmap,left + 0 ,stripY);
                } else  if(!leftAligned){
                    AppState.activity.painter.drawBitmap(canvas,AppState.iconBitmap,left + 0 ,(gap*2)+cursorY + AppState.iconBitmap.getHeight()/2);
                }
            } else if (!rtl) {
                if (leftAligned) {
                    AppState.activity.painter.drawBitmap(canvas,AppState.iconBitmap,left + rightLimit + rightPadding - AppState.iconBitmap.getWidth() - 0,AppState.iconBitmap.getHeight()/2);
                }  else  if(!leftAligned){
                    
                    AppState.activity.painter.drawBitmap(canvas,AppState.iconBitmap,left + rightLimit  - AppState.iconBitmap.getWidth() - 0,(gap*2)+cursorY + AppState.iconBitmap.getHeight()/2);
                } 
            }
        }else {

        // keyMode holds 0 until activateMode sets 7; with 7, the panel's current mode is written
        // back to it when that mode is 0, 1 or 2.
        switch (this.keyMode) {
            case 1: {
                this.keyboard.setMode((byte) 1);
                break;
            }
            case 2: {
                this.keyboard.setMode((byte) 2);
                break;
            }
            case 3: {
                this.keyboard.setMode((byte) 0);
                break;
            }
            case 4: {
                this.keyboard.setMode((byte) 2);
                switch (this.keyboard.getMode()) {
                    case 1: {
                        this.keyboard.setMode((byte) 1);
                        break;
                    }
                    case 2: {
                        this.keyboard.setMode((byte) 2);
                        break;
                    }
                }
                break;
            }
            case 5: {
                this.keyboard.setMode((byte) 0);
                switch (this.keyboard.getMode()) {
                    case 0: {
                        this.keyboard.setMode((byte) 0);
                        break;
                    }
                    case 1: {
                        this.keyboard.setMode((byte) 1);
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (this.keyboard.getMode() % 2) {
                    case 0: {
                        this.keyboard.setMode((byte) 0);
                        break;
                    }
                    case 2: {
                        this.keyboard.setMode((byte) 2);
                        break;
                    }
                }
                break;
            }
            case 7: {
                switch (this.keyboard.getMode()) {
                    case 0: {
                        this.keyboard.setMode((byte) 0);
                        break;
                    }
                    case 1: {
                        this.keyboard.setMode((byte) 1);
                        break;

                    }
                    case 2: {
                        this.keyboard.setMode((byte) 2);

                        break;
                    }
                }
                break;
            }
        }
        
        // draw symbol
        AppState.activity.painter.setColor(EditScreen.colorCaret);
        byte[] symBytes = new byte[0];
        // The symbol follows the panel's mode: 0 gives secondary, 1 digits and 2 primary; any
        // other mode leaves an empty array.
        switch (AppState.activity.infoPanel.getMode()) {
            case 0:
                symBytes = SYM_FOR_SECONDARY ;
                break;
            
            case 1:
                symBytes = SYM_FOR_DIGITS ;
                break;
            case 2:
                symBytes = SYM_FOR_PRIMARY ;
                break;
        }
        int symX, symY;
        // rtl draws the symbol at left, while ltr draws it inside rightLimit, two gaps in from it
        // in framed layout and eight gaps inline. Framed rows centre it in lineHeight, and inline
        // rows add top.
        if(rtl) {
            symX = left;
            if(leftAligned)
                symY = (lineHeight - textRenderer.lineHeight) / 2;
            else if(!leftAligned)
                symY = top + (lineHeight - textRenderer.lineHeight) / 2;
            else
                symY = 0;
        }else if(!rtl) {
            if(!leftAligned){
            symX = rightLimit-(gap * 8);
            symY = top + (lineHeight - textRenderer.lineHeight) / 2;
            }else if(leftAligned){
                symX = rightLimit-(gap * 2);
                symY = (lineHeight - textRenderer.lineHeight) / 2;
            }else{
                symY = 0;
                symX = 0;
            }
        }else{
            symY = 0;
            symX = 0;
        }
        int symWidth = ArrayUtil.measureText(symBytes, 0, symBytes.length);
        textRenderer.setCanvas(canvas);
        // The renderer mode is the symbol width when reverseText is on and drawX otherwise;
        // reverseText is then forced on for the symbol.
        if(AppState.reverseText){
            textRenderer.setMode(symWidth);
        }else{
            textRenderer.setMode(drawX);
        }
        boolean savedReverse= AppState.reverseText;
        AppState.reverseText = true;
        textRenderer.setText(symBytes);
        TextRenderer.setCursor(symX, symY);
        textRenderer.draw();
        AppState.reverseText = savedReverse;
        }
        // Render text segment (if any)
        if ((selectedBytes != null) && (selectedBytes.length > 0)) {
            textRenderer.setCanvas(canvas);
            textRenderer.setMode(drawX);
            // A window end past the text is pulled back to caret; the bytes drawn are still the
            // copy taken earlier.
            if (selEnd > text.length()) {
                selEnd = caret;
            }
            textRenderer.setText(selectedBytes);
            if (rtl) {
                TextRenderer.setCursor(0, cursorY - 2);
            }else if (!rtl) {
                TextRenderer.setCursor(rightX, cursorY - 1);
            } 
         boolean savedFlag = AppState.reverseText;
         AppState.reverseText = rtl;
         textRenderer.draw();
         AppState.reverseText = savedFlag;
        }
       
    }

    /**
     * Must run before setText, handleKey, draw or the caret keys, which use the stored surface,
     * text buffer and textLayer. It sets the position and width, measures the padding labels and
     * narrows rightLimit in framed layout, builds the header layer and places the caret.
     * computeCursorPos runs last because renderHeader leaves drawX at the layer width.
     */
    public final void setBounds(BaseView parentController, int x, int y, int width, boolean isLeftAligned, boolean initRtl) {
       
        if (text == null) {
            text = new StringBuffer();
        }
        left = x;
        top = y;
        rightBound = width;
        rightLimit = rightBound;
        this.leftAligned = isLeftAligned;
        // Framed layout reserves the measured label widths, and inline layout has no padding.
        if (isLeftAligned) {
            leftPadding  = ArrayUtil.measureText(padBytesLeft, 0, padBytesLeft.length);
            rightPadding = ArrayUtil.measureText(padBytesRight, 0, padBytesRight.length);

        } else if (!isLeftAligned) {
            leftPadding = rightPadding = 0;
        }
        this.surface = parentController;
        this.rtl = initRtl;
        if (rtl) {
            leftBound = leftPadding;
        } else if (!rtl) {
            leftBound = leftPadding;
        }
        if (isLeftAligned) {
            computeRightBound();
        }
        renderHeader();
            
        computeCursorPos();
        
    }

    /**
     * Replaces the whole text with the given bytes, one char per byte, rebuilds textBytes, refits
     * the window and repaints the surface; the caret moves to the end except during resize.
     */
    public final void setText(byte[] textBytes) {
        if (textBytes != null && 0 < textBytes.length) {
            this.text = new StringBuffer();
            this.textLength = textBytes.length;
            if(!reloading){
                caret =  textBytes.length;
            }
            // The (char) cast sign-extends negative bytes, and toBytes narrows them back to the
            // same values.
            for (int i = 0; i < textBytes.length; i++) {
                this.text.append((char) textBytes[i]);
            }
            this.textBytes = null;
            this.textBytes = toBytes();

            refreshText();
            
            BaseView.postInvalidateRect(0, 0, surface.getWidth(), surface.getHeight());
        } else {
            // Null or empty input leaves text as it is and only refits the window, without a
            // repaint.
            refreshText();
        }
    }

    /**
     * Hit test with strict bounds, so edge pixels count as outside. Framed layout takes x between
     * left (rtl) or leftBound (ltr) and rightBound, and y between top and lineHeight; inline
     * layout takes the box at left, cursorY that is rightBound wide and lineHeight high.
     */
    public final boolean containsPoint(int px, int py) {
        boolean inside = (leftAligned)
                && (rtl && px > left && py > top && px < rightBound && py < lineHeight
                || (!rtl) && px > leftBound && py > top && px < rightBound && py < lineHeight);
        inside |= (!leftAligned)
                && px > left
                && px < left + rightBound
                && py > cursorY
                && py < cursorY + lineHeight;
        return inside;
    }

    /**
     * Inserts one typed character and refits the view, returning false when the text is full or
     * the mapped low byte is -32; raw mode takes the key code as the character, and otherwise the
     * info panel maps it.
     */
    public final boolean handleKey(int rawKeyCode, boolean isRawMode) {
        
        int insertPos = this.textLength;
        // A textLength of 1023 still accepts one more character, so the text tops out at 1024.
        if(insertPos > 1023 ){
            return false;
        }
        char mappedChar ;
        if(isRawMode){
            mappedChar = (char) rawKeyCode; // direct raw input mode
           }else {
               mappedChar = this.keyboard.mapKey(rawKeyCode); // map via keyboard layout
           }
        
        // A mapped low byte of -32 inserts nothing, and only a repaint is posted.
        if ((byte) mappedChar == -32) {
            BaseView.postInvalidateRect(0, 0, surface.getWidth(), surface.getHeight());
            return false;
        }
        int byteValue = 0;

        // byteValue is the unsigned form of the low byte, from 0 to 255; for example, -100 becomes
        // 156.
        if ((byte) mappedChar < 0) {
            byteValue = (byte) mappedChar + 256;
        } else {
            byteValue = (byte) mappedChar;
        }
        // A byte from 119 to 190 goes before the run of such bytes at the end of the text:
        // insertPos steps back once for each trailing byte in that range. For example, a
        // 10-character text ending in two such bytes moves insertPos to 8.
        if ((byteValue > 118 && byteValue < 191)) {
            // step the insert position back over trailing bytes of the same range
            int index;
            if(textBytes == null){
                index = -1;
            }else{
                index = textBytes.length - 1;
            }
            for (int i = index; i >= 0; i--) {
                if (textBytes[i] < 0) {
                    byteValue = textBytes[i] + 256;
                } else {
                    byteValue = textBytes[i];
                }
                if (byteValue > 118 && byteValue < 191) {
                    insertPos--;

                } else {
                    break;
                }
            }
        }
        boolean isValid = false;
        // When composing, the character goes in at caret without moving it; stepNext or
        // stepForward after the refit moves the caret.
        if (composing) {
            text.insert(caret, mappedChar);
            inserted = true;
            textLength++;
        } else if (!rtl && !composing) {
            text.insert(caret++, mappedChar);
            caret = text.length();
            textLength++;
        } else if ((byteValue >= 119 && byteValue <= 170) || (byteValue >= 171 && byteValue <= 190)){
            if(rtl) {
                handleLeft();
                composing = true;
                isValid = true;
                text.insert(insertPos, mappedChar);
                caret = insertPos + 1;
                textLength++;
            }
        } else if (rtl && !composing) {
            text.insert(insertPos, mappedChar);
            caret = text.length();
            textLength++;
        }
        // textBytes is rebuilt before refreshText so the window is measured against the new text,
        // and inserted is cleared after it so only this refit treats the change as an insertion.
        textBytes = null;
        textBytes = toBytes();
        refreshText();
        inserted = false;
        if (rtl && composing && !isValid) {
            stepNext();
        } else if (!rtl && composing) {
            stepForward();
        }
        
        return true;
    }

    /**
     * Draws the caret as a vertical line from cursorY down lineHeight - 4 pixels, only while the
     * info panel is active.
     */
    public final void drawCursor(Canvas c) {
        if (keyboard.isActive()) {
            AppState.activity.painter.reset();
            AppState.activity.painter.setColor(EditScreen.colorCaret);
            AppState.activity.painter.drawLine(c,cursorX, cursorY, cursorX, lineHeight - 4 + cursorY);
        }
    }

    public final byte[] getTextBytes() {
        return textBytes;
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    /**
     * Re-lays the field for a new screen width: rightLimit returns to the full screen width and is
     * narrowed in framed layout, then the header layer is rebuilt and the text refitted. reloading
     * stays set throughout, so renderHeader recomputes the boundary and setText keeps the caret.
     */
    public final void resize() {
        this.reloading = true;
         this.rightLimit = AppState.screenWidth;
         this.rightBound = this.rightLimit;
            if (leftAligned) {
                computeRightBound();
            }
            renderHeader();
            if (textBytes == null) {
                    computeCursorPos();
                } else {
                    // Rebuilds from the whole text, so nothing outside the visible window is lost.
                    setText(this.textBytes);  
                }
            this.reloading = false;
    }

    /**
     * Removes the character before the caret and refits the view. It returns false with nothing
     * changed when the text is empty or the caret is at 0; otherwise the info panel's edit is
     * committed and refreshed at the end.
     */
    public final boolean deleteBackward() {
        keyboard.beginEdit();
        deleting = true;
        if ( this.textLength == 0 || caret == 0) {
            deleting = false;
            return false;
        }
        // Composing removes the character before caret, and the caret moves back in the refit
        // below.
        if (composing) {
            text.delete(caret - 1, caret);
            this.textLength--;
        } else {
            // Outside composing the caret is at the end, so the last character goes and deleting
            // is cleared before the refit.
            text.deleteCharAt(this.textLength - 1);
            this.textLength--;
            deleting = false;
            caret = text.length();
        }
        textBytes = null;
        textBytes = toBytes();
         // Composing inside a scrolled window that starts before selLimit, with the caret before
         // the end, is refitted here rather than by refreshText, using its own thresholds.
         if (composing && !atStart && selStart < selLimit && caret < text.length()) {

                 int w = ArrayUtil.measureText(SYM_FOR_DIGITS, 0, SYM_FOR_DIGITS.length);
                 int i = selStart;
                 int j;
                 int k;
                 if ((text != null) && (text.length() > 0)) {
                     selStart = 0;
                     segmentWidth = 0;
                     j = drawX;
                     if(GestureDetector.enabled)
                         k = j - (AppState.iconBitmap.getWidth()+10);
                     else
                         k = j - w;
                     lineWrapper.wrap(this.textBytes, text.length());
                     if (caret > selStart) {
                         // Same tail scan as refreshText, except that ltr stops 20 pixels earlier
                         // in framed layout and at screenWidth - w - 14 inline.
                         for (j = text.length(); j > 0; j--) {
                             segmentWidth = ArrayUtil.measureText(this.textBytes, j - 1, text.length());
                             if (this.rtl) {
                                 if (segmentWidth > k) {
                                     segmentWidth = ArrayUtil.measureText(this.textBytes, j, text.length());
                                     selStart = j;
                                     selLimit = selStart;
                                     break;
                                 }
                             } else if (!this.rtl) {
                                 if (segmentWidth > k-20 && leftAligned) {
                                     segmentWidth = ArrayUtil.measureText(this.textBytes, j, text.length());
                                     selStart = j;
                                     selLimit = selStart;
                                     break;
                                 }
                                 if (segmentWidth > AppState.screenWidth - w - 10 - 4 && !leftAligned) {
                                     segmentWidth = ArrayUtil.measureText(this.textBytes, j, text.length());
                                     selStart = j;
                                     selLimit = selStart;
                                     break;
                                 }
                             }
                         }
                     }
                     // deleting is still set on this path, so the caret steps back and the old
                     // window start returns.
                     if (deleting) {
                         if (caret > 0) {
                             caret--;
                         }
                         selStart = i;
                         segmentWidth = ArrayUtil.measureText(this.textBytes, selStart, caret);
                         updateSegment();
                     } else {
                         cursorX = drawX - 4 - 1;
                         selEnd = 0;
                         selStart = 0;
                     }
                     // Clamps the end to the shorter text and reopens the window from 0.
                     if(selEnd  >  text.length()) {
                         selEnd = text.length();
                         selStart = 0;
                     }
                    if(textBytes != null){
                     // An inverted window falls back to the whole text.
                     if(selEnd >= selStart) {
                      selectedBytes = new byte[selEnd - selStart];
                     System.arraycopy(this.textBytes, selStart, this.selectedBytes, 0, this.selectedBytes.length);
                    }else{
                        selStart = 0;
                        selEnd = text.length();
                        if(selEnd == 0){
                            textBytes = null;
                            caret = text.length();
                        }
                    }
                    }
                     selectedBytes = new byte[selEnd - selStart];
                     System.arraycopy(this.textBytes, selStart, this.selectedBytes, 0, this.selectedBytes.length);
                 }
         }else {
            // textBytes comes from toBytes and is not null here; an empty result resets through
            // clearText.
            if(textBytes.length == 0)
                clearText();
            else
            refreshText();
        }
        deleting = false;
        keyboard.commitEdit();
        keyboard.refreshKeyboard();
        return true;
    }

    /**
     * Drops all text, resets length, caret and window end, marks the boundary stale and puts the
     * caret back at the text origin.
     */
    public final void clearText() {
        textBytes = null;
        selectedBytes = null;
        text = null;
        text = new StringBuffer();
        this.textLength = 0;
        caret = selEnd = 0;
        needsRefresh = true;
        computeCursorPos();
    }

    /**
     * Sets keyMode to 7, which makes each draw without GestureDetector.enabled write the info
     * panel's current mode back, and returns it.
     */
    public final int activateMode() {
        keyMode = 7;
        return keyMode;
    }

    /**
     * Caret key handler: it enters composing, recomputes the boundary only if the text changed
     * since the last time, steps with stepNext and repaints the whole surface.
     */
    public final void handleRight() {
        composing = true;
        if (needsRefresh) {
            updateBoundary();
        }
        stepNext();
        BaseView.postInvalidateRect(0, 0, surface.getWidth(), surface.getHeight());
    }
    
    /**
     * Same as handleRight but steps with stepForward; handleKey also calls it for rtl bytes from
     * 119 to 190.
     */
    public final void handleLeft() {
        composing = true;
        if (needsRefresh) {
            updateBoundary();
        }

        stepForward();
        BaseView.postInvalidateRect(0, 0, surface.getWidth(), surface.getHeight());
    }

}
