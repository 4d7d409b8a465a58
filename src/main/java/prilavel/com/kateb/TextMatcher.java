/*
 * Searches a byte text for a byte pattern, comparing bytes after normalizing them so that
 * equivalent codes match. Text bytes from -23 to -13 are skipped between compared characters.
 * setText and setPattern supply the data. Each findMatch continues from searchPos, which the
 * previous match advanced, and reset starts from the beginning again. A match is returned as
 * inclusive start and end indices into the text.
 */
package prilavel.com.kateb;

public final class TextMatcher {
    private byte text[];
    private int textLength;
    private byte pattern[];
    private int patternLength;
    /**
     * Bytes 0 to 118 index this table. Bytes that map to the same entry match each other.
     */
    private final byte charTable[] =    // Lookup table for character normalization
            {
                    0, 0, 35, 38, 4, 4, 4, 7,
                    7, 56, 10, 10, 12, 12, 65, 65,
                    67, 82, 93, 108, 20, 20, 20, 23,
                    23, 23, 26, 26, 28, 28, 30, 30,
                    30, 30, 34, 35, 35, 35, 38, 38,
                    38, 4, 42, 42, 42, 42, 7, 7,
                    48, 48, 48, 48, 52, 52, 52, 52,
                    56, 56, 56, 59, 59, 61, 61, 63,
                    63, 65, 65, 67, 67, 67, 70, 70,
                    70, 70, 74, 74, 74, 74, 78, 78,
                    78, 78, 82, 82, 82, 85, 85, 85,
                    85, 89, 89, 89, 89, 93, 93, 93,
                    96, 96, 96, 96, 100, 100, 100, 100,
                    104, 104, 104, 104, 108, 108, 108, 20,
                    23, 28, 28, 115, 116, 116, 116
            };
    /**
     * Indexed by byte + 31 for bytes -31 to -24, so that -31 and -30 normalize to the same value.
     */
    private final byte shiftTable[] = {-31, -31, -29, -29, -27, -27, -25, -25};
    private int matchStart; // Position of current match
    private int searchPos;  // Current search position

    public TextMatcher() {
        text = null;
        pattern = null;
        matchStart = -1;
        searchPos = 0;
    }

    // --- Normalize character for matching ---
    private byte normalizeChar(byte ch) {
        // Checks run in order: the table for 0 to 118, the shift table for -31 to -24, +10 for -85
        // to -76, and unchanged for other bytes above -112. Bytes of -112 and below, and 119 to
        // 127, add 26 and wrap. For example, -80 gives -70, -120 gives -94 and 120 gives -110.
        return ch >= 0 && ch < 119 ? charTable[ch] : ch >= -31 && ch <= -24 ? shiftTable[31 + ch] : ch < 119 && ch > -112 ?
                ch >= -85 && ch <= -76 ? (byte) (ch + 10) : ch : (byte) (ch + 26);
    }

    // --- Set pattern to search ---
    public final void setPattern(byte pattern[]) {
        this.pattern = pattern;
        // The pattern must be non-null because its length is read at once.
        patternLength = this.pattern.length;
    }

    // --- Set text to search within ---
    public final void setText(byte data[], int length) {
        text = null;
        text = data;
        // Only the first length bytes are searched, even if data is longer.
        textLength = length;
    }

    // --- Find next occurrence of pattern in text. Returns {start, end} indices, or {-1, -1} if not found ---
    public final int[] findMatch() {
        int pos = searchPos;
        int endPos = textLength;
        int result[] = {-1, -1};
        // Missing or empty input returns {-1, -1} and clears matchStart but keeps searchPos.
        if (text == null || pattern == null || text.length == 0 || pattern.length == 0) {
            matchStart = -1;
            result[0] = matchStart;
            result[1] = matchStart;
            return result;
        }
        // Start positions stop where the pattern could still fit before textLength, counting one
        // text byte per pattern byte.
        for (; pos < endPos - patternLength + 1; pos++) {
            // A match never starts on a skipped mark byte.
            if (text[pos] < -23 || text[pos] > -13) {
                int patternPos = 0;
                int textPos = pos;
                while (true) {
                    boolean reachedEnd;
                    if (textPos < endPos && patternPos < pattern.length) {
                        // Skip marks in the range -23..-13
                        while (textPos < endPos && text[textPos] >= -23 && text[textPos] <= -13) {
                            if (++textPos >= endPos) {
                                textPos--;
                                break;
                            }
                        }
                        if (normalizeChar(text[textPos]) == normalizeChar(pattern[patternPos])) {
                            textPos++;
                            patternPos++;
                            continue;
                        }
                        reachedEnd = false;
                    } else {
                        reachedEnd = true;
                    }
                    // Success requires every pattern byte to be matched. If the text ends first,
                    // this start fails. For example, text a, mark, b with pattern ab gives start 0
                    // and end 2.
                    if (reachedEnd && patternPos == pattern.length) {
                        // The next search starts at pos + patternLength, not after the end index,
                        // so when marks were skipped it can start inside this match. The example
                        // above leaves searchPos at 2.
                        searchPos = patternLength + pos;
                        matchStart = pos;
                        result[0] = matchStart;
                        result[1] = textPos - 1;
                        return result;
                    }
                    break;
                }
            }
        }

        // A miss leaves searchPos where it was, so repeated calls keep failing until reset or new
        // input.
        matchStart = -1;
        result[0] = matchStart;
        result[1] = matchStart;
        return result;
    }

    // --- Reset search position ---
    public final void reset() {
        searchPos = 0;
        matchStart = -1;
    }
}
