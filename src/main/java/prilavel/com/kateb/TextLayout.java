/*
 * Lays out and draws text in a single-byte encoding, where each code indexes a table of cumulative
 * x offsets into a glyph sheet. Byte 223 is a space, 224 a soft line break and 246 a hard break.
 * 241 to 243 take no width, and 233 to 240 are marks drawn from a separate sheet without moving
 * the pen. wrapLines rewrites breaks in place and counts lines. measureSegment gives a segment's
 * space count and leftover width for justification. drawText and computePositions walk segments
 * the same way, spreading leftover width over spaces, left to right or right to left. setOffset
 * sets the origin both use, and wrapLines resets its y to 0. owner must be a PageRenderer or a
 * TextRenderer.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class TextLayout {
    /**
     * Set by each drawText call. Highlights and vertical glyph adjustment only apply when it is a
     * PageRenderer.
     */
    private Object owner;

    /**
     * Left or right edge of the current cell, passed to the highlight and glyph drawing.
     */
    private int drawX;

    private int drawY;

    /**
     * Height of a glyph cell in the sheet, which can differ from the line advance used in
     * drawText.
     */
    private int lineHeight;

    private int offsetY = 0;
    private int offsetX = 0;

    /**
     * Last base glyph drawn and its byte index. Never reset, so they carry across lines and
     * drawText calls into PageRenderer.adjustOffset.
     */
    private int lastCode = -1;
    private int lastIndex = -1;

    /**
     * Signed bytes are mapped to 0..255 first. Width is the gap between consecutive table entries;
     * for example, table[65] = 300 and table[66] = 312 give 12. Codes 224, 241 to 243, 246 and
     * anything above 240 have width 0.
     */
    public static int charWidth(int code, short[] table) {
        if (code < 0) {
            code += 256;
        }
        switch (code) {
            case 0xe0:
            case 0xf1:
            case 0xf2:
            case 0xf3:
            case 246:
                return 0;
        }
        if (code <= 0xf0) {
            // Code 232 is measured to table[242] instead of table[233].
            if (code == 232) {
                return table[242] - table[code];
            }
            return table[code + 1] - table[code];
        }
        return 0;
    }

    /**
     * A no-op unless owner is a PageRenderer. width is the horizontal extent of the cell at drawX.
     */
    private void drawHighlight(int index, int width, Canvas canvas) {
        if (this.owner instanceof PageRenderer) {
            ((PageRenderer) this.owner).drawHighlights(index, width, canvas, this.drawX, this.drawY);
        }
    }

    /**
     * The source rectangle starts at widthTable[glyph], is as wide as the glyph and lineHeight
     * tall. It is drawn at drawX and at drawY, or at the y that PageRenderer returns.
     */
    private void drawBitmapGlyph(Bitmap bitmap, int glyph, Canvas canvas,
                                 short[] widthTable) {
        int width = charWidth(glyph, widthTable);
        int adjustedY = this.drawY;
        if (this.owner instanceof PageRenderer) {
            adjustedY = ((PageRenderer) this.owner).adjustOffset(glyph, this.drawY, this.lastCode, this.lastIndex);
        }
        AppState.activity.painter.drawBitmap(canvas, bitmap, widthTable[glyph], 0, width, this.lineHeight, this.drawX, adjustedY);
    }

    /**
     * Scans start..end inclusive and returns {spaces, lineWidth - used}. For example, with
     * lineWidth 100, space width 4 and text "glyph(10) space glyph(10)": used = 4 + 10 + 4 + 10 =
     * 28, giving {1, 72}.
     */
    public static int[] measureSegment(int lineWidth, byte[] text,
                                       short[] widthTable, int start, int end) {
        boolean done = false;
        int spaceCount = 0;
        // The measure starts with one space width already used.
        int offset = 0 + charWidth((byte) 223, widthTable);
        for (int i = start; i <= end; i++) {
            switch (text[i]) {
                case -33:
                    spaceCount++;
                    break;
                case -10:
                    done = true;
                    // A hard break ends the scan with no slack and no spaces, so the segment is
                    // not stretched.
                    offset = lineWidth;
                    spaceCount = 0;
                    break;
            }
            if (done) {
                break;
            }
            // Only codes 0..232 add width; signed -23..-1 covers 233..255.
            if (text[i] >= 0 || text[i] < -23) {
                offset += charWidth(text[i], widthTable);
            }
        }
        int[] result = new int[2];
        result[0] = spaceCount;
        result[1] = lineWidth - offset;
        return result;
    }

    /**
     * The first argument becomes the horizontal pen start (kept in offsetX) and the second the top
     * (kept in offsetY).
     */
    public final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * Draws count segments starting at startSeg. Segment i covers bytes from segOffsets[i +
     * startSeg] up to the next offset. Each line's leftover width is spread over its spaces: with
     * justify row {3, 7}, each space gets 2 extra px, and the first space gets 1 more, for 7 in
     * all.
     */
    public final void drawText(Object owner, byte[] data, short[] widths, int[][] justify, boolean align, int startSeg, int[] segOffsets, int count, int lineWidth, Bitmap glyphSheet, Bitmap markSheet, Canvas canvas) {
        // For a PageRenderer, direction follows AppState.rightToLeft. For other owners, it is
        // right to left when nativeRtl or reverseText is set.
        boolean rtl = true;
        this.owner = owner;
        if (owner instanceof PageRenderer) {
            rtl = AppState.rightToLeft;
        } else if (!AppState.nativeRtl && !AppState.reverseText) {
            rtl = false;
        }
        int lineStep;
        if (owner instanceof PageRenderer) {
            lineStep = ((PageRenderer) owner).lineHeight;
        } else {
            lineStep = ((TextRenderer) owner).lineHeight;
        }
        if (owner instanceof PageRenderer) {
            this.lineHeight = ((PageRenderer) owner).primaryDims[PageRenderer.styleIndex];
        } else {
            this.lineHeight = ((TextRenderer) owner).glyphHeights[TextRenderer.variant];
        }
        // Starts one step above offsetY, so the first line lands on offsetY.
        int y = this.offsetY - lineStep;
        int k = -1;
        for (int i = 0; i < count; i++) {
            k++;
            int spaces = 0;
            int rem = 0;
            if (align && justify != null && k < count && justify[k][0] != 0) {
                spaces = justify[k][1] / justify[k][0];
                rem = justify[k][1] % justify[k][0];
            }
            y += lineStep;
            int penX;
            if (!rtl) {
                penX = this.offsetX;
            } else {
                // Right to left: the pen starts at the right edge and moves left.
                penX = this.offsetX + lineWidth;
            }
            this.drawX = penX;
            this.drawY = y;
            int p = segOffsets[i + startSeg];
            while (p < segOffsets[i + startSeg + 1]) {
                int code = data[p];
                if (code < 0) {
                    code += 256;
                }
                switch (code) {
                    // A space moves the pen by its width plus the line's share of slack, and the
                    // highlight covers that whole gap.
                    case 223:
                        int gap = charWidth(code, widths);
                        if (!rtl) {
                            penX = penX + gap + spaces;
                            if (rem > 0) {
                                penX++;
                                rem--;
                            }
                            drawHighlight(p, penX - this.drawX, canvas);
                        } else {
                            penX = penX - gap - spaces;
                            if (rem > 0) {
                                penX--;
                                rem--;
                            }
                            drawHighlight(p, this.drawX - penX, canvas);
                        }
                        this.drawX = penX;
                        this.drawY = y;
                        break;
                    // Breaks and zero-width codes draw nothing and leave the pen where it is.
                    case 224:
                    case 241:
                    case 242:
                    case 243:
                    case 246:
                        break;
                    default:
                        // Codes 233..240 are drawn from the mark sheet at the pen and do not
                        // move it.
                        if (code >= 233 && code <= 240) {
                            this.drawX = penX;
                            this.drawY = y;
                            drawBitmapGlyph(markSheet, code, canvas, widths);
                            break;
                        } else if (code < 233) {
                            int width = charWidth(code, widths);
                            drawHighlight(p, width, canvas);
                            if (!rtl) {
                                drawBitmapGlyph(glyphSheet, code, canvas, widths);
                                penX += width;
                                this.drawX = penX;
                                this.drawY = y;
                            } else {
                                penX -= width;
                                this.drawX = penX;
                                this.drawY = y;
                                drawBitmapGlyph(glyphSheet, code, canvas, widths);
                            }
                            this.lastCode = code;
                            this.lastIndex = p;
                            break;
                        } else {
                            break;
                        }
                }
                p++;
            }
        }
    }

    // Wraps the text in place: a space that ends a line becomes -32, a hard break becomes -10.
    public final int[] wrapLines(int lineWidth, int length,
            byte[] data, short[] widths) {
        int lastSpacePos = 0;
        int remaining = lineWidth;
        int usedWidth = 0;
        int lineCount = 0;
        int markCount = 0;
        // Layout starts from y 0 for the next drawing.
        this.offsetY = 0;
        for (int i = 0; i < length; i++) {
            int code = data[i];
            if (code < 0) {
                code += 256;
            }
            switch (code) {
                case 223:
                    int gap = charWidth(code, widths);
                    remaining -= usedWidth + gap;
                    if (remaining < 0) {
                        data[lastSpacePos] = (byte) 224;
                        lineCount++;
                        remaining = lineWidth - (usedWidth + gap);
                        usedWidth = 0;
                    } else {
                        usedWidth = 0;
                    }
                    lastSpacePos = i;
                    break;
                // Existing soft and hard breaks both become hard breaks. If the word before them
                // overflowed, the previous space also becomes a break, counting one more line.
                case 224:
                case 246:
                    lineCount++;
                    remaining -= usedWidth;
                    if (remaining < 0) {
                        lineCount++;
                        data[lastSpacePos] = (byte) 224;
                    }
                    data[i] = (byte) 246;
                    usedWidth = 0;
                    lastSpacePos = i;
                    remaining = lineWidth;
                    break;
                case 241:
                case 242:
                case 243:
                    // A soft break right after code 241, 242 or 243 is replaced by byte -12.
                    if (i + 1 < data.length && data[i + 1] == -32) {
                        data[i + 1] = -12;
                    }
                    break;
                default:
                    // Marks are counted but take no width.
                    if (code >= 233 && code <= 240) {
                        markCount++;
                        break;
                    } else {
                        usedWidth += charWidth(code, widths);
                        break;
                    }
            }
        }
        // Checks whether the last word fits.
        remaining -= usedWidth;
        if (remaining < 0) {
            data[lastSpacePos] = (byte) 224;
            lineCount++;
        }
        // Adds the final line. Empty text yields 0 lines.
        if (length > 0) {
            lineCount++;
        } else {
            lineCount = 0;
        }
        int[] result = new int[2];
        result[0] = lineCount;
        result[1] = markCount;
        return result;
    }

    /**
     * Returns pen x before and after each byte: xs[0] is the start, and xs[j+1] is the position
     * after byte pos+j. For example, 3 bytes give 4 entries. For owners other than PageRenderer,
     * direction follows bidiEnabled or reverseText, as in drawText. Values are stored as short.
     */
    public final short[] computePositions(Object owner, byte[] data,
            short[] widths, int[][] justify, boolean align, int startSeg,
            int[] segOffsets, int count, int lineWidth) {
        boolean rtl;
        if (owner instanceof PageRenderer) {
            rtl = AppState.rightToLeft;
        } else {
            // For owners other than PageRenderer, direction is right to left when nativeRtl or
            // reverseText is set.
            rtl = AppState.nativeRtl || AppState.reverseText;
        }
        // Bounds the justify row index when later lines are reached.
        int maxLines;
        if (owner instanceof PageRenderer) {
            maxLines = ((PageRenderer) owner).linesPerPage;
        } else {
            maxLines = ((TextRenderer) owner).lineCount;
        }
        int line = 0;
        int spaceCount = 0;
        int rem = 0;
        // The first line always uses justify[0]. Rows are counted from the first segment drawn,
        // not from startSeg.
        if (justify != null && justify[0][0] != 0 && align) {
            spaceCount = justify[0][1] / justify[0][0];
            rem = justify[0][1] % justify[0][0];
        }
        int pos = segOffsets[startSeg];
        int endPos = segOffsets[startSeg + count] - 1;
        int penX;
        if (!rtl) {
            penX = this.offsetX;
        } else {
            penX = this.offsetX + lineWidth;
        }
        short[] xs = new short[(endPos - pos) + 2];
        xs[0] = (short) penX;
        for (int k = pos; k <= endPos; k++) {
            int code = data[k];
            if (code < 0) {
                code += 256;
            }
            switch (code) {
                case 223:
                    int gap = charWidth(code, widths);
                    if (!rtl) {
                        penX = penX + gap + spaceCount;
                        if (rem > 0) {
                            penX++;
                            rem--;
                        }
                        break;
                    } else {
                        penX = penX - gap - spaceCount;
                        if (rem > 0) {
                            penX--;
                            rem--;
                        }
                        break;
                    }
                // At a break the pen returns to the line start and the next line's justification
                // is loaded. The entry after a break is therefore the next line's start.
                case 224:
                case 246:
                    line++;
                    rem = 0;
                    spaceCount = 0;
                    if (align && justify != null && line < maxLines && justify[line][0] != 0) {
                        spaceCount = justify[line][1] / justify[line][0];
                        rem = justify[line][1] % justify[line][0];
                    }
                    if (!rtl) {
                        penX = this.offsetX;
                        break;
                    } else {
                        penX = this.offsetX + lineWidth;
                        break;
                    }
                // Zero-width codes repeat the previous pen position.
                case 241:
                case 242:
                case 243:
                    break;
                default:
                    if (code >= 233 && code <= 240) {
                        break;
                    } else {
                        int w = charWidth(code, widths);
                        if (!rtl) {
                            penX += w;
                            break;
                        } else {
                            penX -= w;
                            break;
                        }
                    }
            }
            xs[(k - pos) + 1] = (short) penX;
        }
        return xs;
    }
}
