/*
 * Reorders a byte-encoded text buffer in place. It splits the buffer into segments at marker
 * bytes, finds words in each segment and reverses each word's byte order. Before that reversal,
 * bytes in four mirrored pairs are swapped with their partners, and runs of -85..-66 are
 * pre-reversed so they keep their order.
 */
package prilavel.com.kateb;

public final class TextReorder {

    /**
     * Reverses, in place, each word run within the segments of the buffer.
     * Mirrored byte pairs are swapped and runs of bytes -85..-66 keep their order.
     * 
     * @param buffer the byte array to reorder
     */
    public static void reorder(byte[] buffer) {
        // An empty buffer skips both loops and is left unchanged.
        int length = buffer.length;

        // Main loop: process segments separated by markers (-10, -32, -15, -14, -13)
        int segmentStart = 0;
        while (segmentStart < length) {
            // Find next segment boundary marker
            int segmentEnd = segmentStart;
            while (segmentEnd < length) {
                byte currentByte = buffer[segmentEnd];
                // segmentEnd stops on a marker, or at length for the last segment, and the marker
                // belongs to no segment. -32 is also a word byte in isWordByte, but stopping here
                // keeps it out of every word.
                if (currentByte == -10 || currentByte == -32 || currentByte == -15 ||
                    currentByte == -14 || currentByte == -13) {
                    break;
                }
                segmentEnd++;
            }

            // Word loop: process individual words within segment
            int wordStart = segmentStart;
            while (wordStart < segmentEnd) {
                byte currentByte = buffer[wordStart];
                // A word starts only on 0..118 or -31..-16, so -33 and -85..-66 bytes are skipped
                // one at a time. Example: in [-70, 5], the -70 is skipped unreversed and the word
                // is just [5].
                boolean startsWord = (currentByte >= 0 && currentByte <= 118) ||
                                     (currentByte > -32 && currentByte <= -16);
                if (!startsWord) {
                    wordStart++;
                    continue;
                }

                // Find word end; a word may not begin with -33
                boolean firstByte = true;
                int wordEnd = wordStart;
                while (wordEnd < segmentEnd && isWordByte(buffer[wordEnd])
                        && (buffer[wordEnd] != -33 || !firstByte)) {
                    if (isWordByte(buffer[wordEnd])) {
                        firstByte = false;
                    }
                    wordEnd++;
                }

                // Trim trailing -33 bytes
                int trimmedEnd = wordEnd - 1;
                // A word's first byte is never -33, so this loop stops at wordStart at the latest;
                // trailing -33 bytes stay after the reversed word.
                while (buffer[trimmedEnd] == -33) {
                    trimmedEnd--;
                }

                // Step 1: swap mirrored byte pairs
                for (int k = wordStart; k <= trimmedEnd; k++) {
                    byte reversedByte = buffer[k];
                    switch (reversedByte) {
                        case -58:
                            reversedByte = -57;
                            break;
                        case -57:
                            reversedByte = -58;
                            break;
                        case -46:
                            reversedByte = -44;
                            break;
                        case -44:
                            reversedByte = -46;
                            break;
                        case -40:
                            reversedByte = -38;
                            break;
                        case -38:
                            reversedByte = -40;
                            break;
                        case -36:
                            reversedByte = -35;
                            break;
                        case -35:
                            reversedByte = -36;
                            break;
                    }
                    buffer[k] = reversedByte;
                }

                // Step 2: pre-reverse runs of bytes -85..-66 so step 3 keeps their order
                int k = wordStart;
                // Example: word [A, d1, d2, B], with d1 and d2 in -85..-66, becomes [A, d2, d1, B]
                // here and [B, d1, d2, A] after step 3.
                while (k <= trimmedEnd) {
                    byte runByte = buffer[k];
                    boolean isDigitByte = (runByte >= -85 && runByte <= -66);
                    if (isDigitByte) {
                        // Find extent of digit sequence
                        int digitEnd = k;
                        boolean hasMoreDigits = true;
                        while (hasMoreDigits && digitEnd <= trimmedEnd) {
                            byte digitCheckByte = buffer[digitEnd];
                            hasMoreDigits = (digitCheckByte >= -85 && digitCheckByte <= -66);
                            if (hasMoreDigits) {
                                digitEnd++;
                            }
                        }
                        // Reverse the digit sequence
                        int left = k;
                        int right = digitEnd - 1;
                        while (left <= right) {
                            byte temp = buffer[left];
                            buffer[left] = buffer[right];
                            buffer[right] = temp;
                            left++;
                            right--;
                        }
                        k = digitEnd;
                    } else {
                        k++;
                    }
                }

                // Step 3: Final word reversal
                int leftIdx = wordStart;
                int rightIdx = trimmedEnd;
                while (leftIdx <= rightIdx) {
                    byte tempByte = buffer[leftIdx];
                    buffer[leftIdx] = buffer[rightIdx];
                    buffer[rightIdx] = tempByte;
                    leftIdx++;
                    rightIdx--;
                }

                // Scanning resumes after the word and its trailing -33 bytes.
                wordStart = wordEnd;
            }

            // Advance to next segment
            segmentStart = segmentEnd + 1;
        }
    }

    /**
     * Word bytes form a wider set than start bytes, so bytes in -85..-32 can only continue a word,
     * never begin one.
     */
    private static boolean isWordByte(byte value) {
        return value >= 0 && value <= 118 || value >= -85 && value <= -16;
    }
}
