/*
 * Searches the owner `EditScreen`'s pages on its own thread and collects the page numbers that
 * match the split query, updating the result list and a progress bar as it goes. Each pattern is
 * also kept reversed, for pages whose direction flag differs from the app's. `searchMode` 1 needs
 * every pattern on a page, modes 0, 2 and 3 need any one, and other modes accept every page. The
 * loop stops after the current page once the owner's `searching` flag turns false. When it ends,
 * the full match list, a count message and restored list scrolling are handed back to the owner.
 */
package prilavel.com.kateb;

final class SearchTask implements Runnable {
    private EditScreen owner;
    /**
     * The result list's visible row count; live list updates stop once more matches than this are
     * found.
     */
    private int limit;
    private boolean sameDirection;
    private byte[][] reversedPatterns;
    private boolean rightToLeft;
    private TextMatcher matcher;
    /**
     * Flat array holding `resultStride` ints per match; only the first slot of each match, the
     * page number, is written here.
     */
    private int[] matchIndexes;
    private int matchCount;

    public SearchTask(EditScreen screen) {
        this.owner = screen;
        this.matcher = new TextMatcher();
    }

    /**
     * Copies the first `resultColumns` ints of each match's stride into a new 2D array. With a
     * stride of 2, match 3 starts at index 6. `resultColumns` must not exceed `resultStride`.
     */
    private void buildMatchArray() {
        this.owner.resultRows = null;
        this.owner.resultRows = new int[this.matchCount][this.owner.resultColumns];

        for (int row = 0; row < this.matchCount; ++row) {
            for (int col = 0; col < this.owner.resultColumns; ++col) {
                this.owner.resultRows[row][col] =
                        this.matchIndexes[row * this.owner.resultStride + col];
            }
        }

    }

    @Override
    public final void run() {
        this.limit = this.owner.resultList.getVisibleCount();
        byte[] searchBytes = this.owner.queryField.getTextBytes();
        this.owner.patterns = EditScreen.splitQuery(this.owner, searchBytes);
        byte[][] patterns = this.owner.patterns;
        byte[][] reversedCopy = new byte[patterns.length][];

        // copy every pattern back to front
        for (int index = 0; index < patterns.length; ++index) {
            reversedCopy[index] = new byte[patterns[index].length];
            int remaining = patterns[index].length;
            int position = 0;

            while (remaining > 0) {
                reversedCopy[index][position] = patterns[index][remaining - 1];
                --remaining;
                ++position;
            }
        }

        this.reversedPatterns = reversedCopy;
        // The page bounds are taken before `prepareSearch`, and the loop uses these captured
        // values.
        int startPos = this.owner.firstPage;
        int endPos = this.owner.lastPage;
        this.owner.prepareSearch();
        this.owner.resultRows = null;
        this.matchIndexes = null;
        this.owner.refreshResults();
        // Message 1 is shown at the start of a search, and messages 2 and 3 at the end.
        EditScreen.showMessage(this.owner, (byte) 1, new byte[0]);
        this.owner.progressBar = new ProgressBar();
        this.owner.progressBar.setWidth(this.owner.frame.getWidth() - 20);
        this.owner.progressBar.setPosition(
                (AppState.screenWidth - this.owner.progressBar.getWidth()) / 2,
                AppState.screenHeight / 2 + 30);
        this.owner.redraw();
        this.owner.resultList.setScrollEnabled(false);
        // The multi-tap panel and the on-screen keyboard are put away for the search.
        this.owner.infoPanel.reset();
        this.owner.showKeyboard = false;
        this.matchCount = 0;
        // Room for 500 matches to start; the array grows by another 500 when full.
        this.matchIndexes = new int[this.owner.resultStride * 500];
        this.owner.document.reset();
        // With `firstPage` 10 and `lastPage` 29 the span is 20, so page 19 reports (19 − 10) × 100
        // / 20 = 45%.
        int pageSpan = endPos - this.owner.firstPage + 1;

        for (int page = startPos; this.owner.searching && page <= endPos; ++page) {
            byte[] pageText = this.owner.document.readCachedRecord(page);
            boolean found = true;
            // The any-pattern modes start as not found and need a hit; mode 1 starts as found and
            // needs every pattern.
            if (this.owner.searchMode == 3 || this.owner.searchMode == 0
                    || this.owner.searchMode == 2) {
                found = false;
            }

            this.rightToLeft = this.owner.document.isFlagSet(page);
            // pages of the same direction use the patterns as typed, others the reversed ones
            if (AppState.rightToLeft && this.rightToLeft || !AppState.rightToLeft && !this.rightToLeft) {
                this.sameDirection = true;
            } else {
                this.sameDirection = false;
            }

            for (int index = 0; index < this.owner.patterns.length; ++index) {
                if (this.sameDirection) {
                    this.matcher.setPattern(this.owner.patterns[index]);
                } else {
                    this.matcher.setPattern(this.reversedPatterns[index]);
                }

                // The one matcher is reused, so the text and reset come before each `findMatch`;
                // element 0 is a position, or -1 for no match.
                this.matcher.setText(pageText, pageText.length);
                this.matcher.reset();
                int matchPos = this.matcher.findMatch()[0];
                if ((this.owner.searchMode == 3 || this.owner.searchMode == 0
                        || this.owner.searchMode == 2) && matchPos != -1) {
                    found = true;
                    break;
                }

                if (this.owner.searchMode == 1 && matchPos == -1) {
                    found = false;
                    break;
                }
            }

            if (found) {
                int capacity = this.matchIndexes.length / this.owner.resultStride;
                if (this.matchCount >= capacity) {
                    int[] grown = new int[this.owner.resultStride * 500 + this.matchIndexes.length];
                    System.arraycopy(this.matchIndexes, 0, grown, 0, this.matchIndexes.length);
                    this.matchIndexes = null;
                    this.matchIndexes = grown;
                }

                this.matchIndexes[this.matchCount * this.owner.resultStride] = page;
                ++this.matchCount;
                // Past the visible limit, matches are only collected; the list is rebuilt once
                // after the loop.
                if (this.matchCount <= this.limit) {
                    this.buildMatchArray();
                    this.owner.resultList.setNumbers(this.owner.resultRows);
                    this.owner.refreshResults();
                }
            }

            byte percent = (byte) ((page - this.owner.firstPage) * 100 / pageSpan);
            // The screen is repainted only when `setProgress` returns true.
            if (this.owner.progressBar.setProgress(percent)) {
                this.owner.postInvalidateRect(0, 0, this.owner.getWidth(), this.owner.getHeight());
                this.owner.redraw();
            }
        }

        this.owner.document.release();
        this.owner.endSearch();
        // This final rebuild includes matches beyond the visible limit.
        this.buildMatchArray();
        this.owner.infoPanel.refresh();
        this.matchIndexes = null;
        this.matcher = null;
        this.owner.progressBar = null;
        this.owner.resultList.setScrollEnabled(true);
        this.owner.resultList.setNumbers(this.owner.resultRows);
        this.owner.refreshResults();
        this.owner.updateSoftKeys();
        this.owner.resultList.resetOffset();
        if (this.matchCount > 0) {
            byte[] prefix = new byte[0];
            byte[] suffix = new byte[0];
            // Both affixes are empty, so the message is just the match count's bytes.
            byte[] countBytes = ArrayUtil.numberToBytes(this.matchCount, true);
            byte[] message = new byte[prefix.length + suffix.length + countBytes.length];
            System.arraycopy(prefix, 0, message, 0, prefix.length);
            System.arraycopy(countBytes, 0, message, prefix.length, countBytes.length);
            System.arraycopy(suffix, 0, message, prefix.length + countBytes.length, suffix.length);
            EditScreen.showMessage(this.owner, (byte) 2, message);
        } else {
            EditScreen.showMessage(this.owner, (byte) 3, new byte[0]);
        }

        this.owner.redraw();
    }
}
