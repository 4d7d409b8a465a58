package prilavel.com.kateb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static prilavel.com.kateb.ReaderViewTest.mainMenu;
import static prilavel.com.kateb.ReaderViewTest.press;
import static prilavel.com.kateb.ReaderViewTest.type;

import android.graphics.Bitmap;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The search (main-menu frame 6, and "search in this entry" from the index). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    // Multi-tap keys of the word the book holds on pages 3 and 6 (74, 61, 100, 28), and of one
    // it holds nowhere (12, 93, 65, 104).
    static final int[] WORD = {9, 15, 14, 14, 10, 10, 10, 10};
    static final int[] ABSENT = {15, 15, 10, 12, 12, 14, 14, 14};

    /** Types the keys, starts the search and waits for the scan to end. */
    static EditScreen search(AppDriver app, int... keys) {
        EditScreen screen = (EditScreen) app.current();
        type(app, keys);
        press(app, 1);
        for (int i = 0; i < 20 && (screen.searching || screen.resultRows == null); i++) app.settle();
        ReaderViewTest.draw(app);
        return screen;
    }

    private static byte[] message(AppDriver app) throws Exception {
        Field content = FrameRenderer.class.getDeclaredField("content");
        content.setAccessible(true);
        return (byte[]) content.get(app.kateb().frameRenderer);
    }

    @Test
    public void listsThePagesHoldingEveryWordWithTheCountAndNoneForAnAbsentWord() throws Exception {
        AppDriver app = mainMenu();
        press(app, 22, 22, 23);             // frame 6
        EditScreen screen = search(app, WORD);
        assertEquals(1, screen.firstPage);
        assertEquals(8, screen.lastPage);
        assertArrayEquals(new int[][]{{3}, {6}}, screen.resultRows);
        assertEquals(2, app.kateb().listView.getItemCount());
        byte[] text = message(app);
        assertEquals(ArrayUtil.numberToBytes(2, true)[0], text[text.length - 1]);
        press(app, 23, 2, 23);              // close the message, leave, search anew
        screen = search(app, ABSENT);
        assertEquals(0, screen.resultRows.length);
        assertEquals(0, app.kateb().listView.getItemCount());
        text = message(app);                // no count in the message
        assertTrue(text[text.length - 1] < -75 || text[text.length - 1] > -66);
        press(app, 23, 2, 23);              // two words: a page must hold both
        int[] both = new int[WORD.length + 1 + ABSENT.length];
        System.arraycopy(WORD, 0, both, 0, WORD.length);
        both[WORD.length] = 7;              // key 0: space
        System.arraycopy(ABSENT, 0, both, WORD.length + 1, ABSENT.length);
        screen = search(app, both);
        assertEquals(2, screen.patterns.length);
        assertEquals(0, screen.resultRows.length);
    }

    @Test
    public void aRecordReadsTheSameAfterAWholeRecordAFileOrTheEndOfASearchWasRead() {
        AppDriver app = mainMenu();
        AssetBlockReader reader = app.kateb().storage;
        byte[] second = reader.readRecordFrom(2, "mth.da/1/1");
        byte[] third = reader.readRecordFrom(3, "mth.da/1/1");
        byte[] fourth = reader.readRecordFrom(4, "mth.da/1/1");
        reader.readRecord(1);               // page 1, as the page reader reads it
        assertArrayEquals(second, reader.readCachedRecord(2));
        reader.readBlocks("fontsets");      // the font sets, as the text pages read them
        assertArrayEquals(third, reader.readCachedRecord(3));
        reader.release();                   // as a search ends
        assertArrayEquals(fourth, reader.readCachedRecord(4));
    }

    @Test
    public void openingAResultShowsThatPageWithTheMatchMarked() {
        AppDriver app = mainMenu();
        press(app, 22, 22, 23);
        search(app, WORD);
        press(app, 23, 23);                 // close the message, open the first result
        assertTrue(app.current() instanceof PageView);
        assertEquals(3, app.kateb().pageView.getBookId());
        assertNotEquals(Integer.MAX_VALUE, app.kateb().pageRenderer.firstMarkedLine());
        Bitmap shown = AppState.screenBitmap;
        int marked = 0;
        for (int y = 0; y < shown.getHeight(); y++)
            for (int x = 0; x < shown.getWidth(); x++)
                if ((shown.getPixel(x, y) & 0xFFFFFF) == PageRenderer.highlightColor) marked++;
        assertTrue(marked > 0);
        press(app, 2);                      // back to the results
        assertTrue(app.current() instanceof EditScreen);
        assertEquals(2, app.kateb().listView.getItemCount());
    }

    @Test
    public void searchInAnEntrySearchesOnlyItsPagesAndReturnsToTheIndex() {
        AppDriver app = mainMenu();
        press(app, 23, 20, 1, 23);          // index, second entry (pages 5-7), menu: search
        EditScreen screen = search(app, WORD);
        assertEquals(5, screen.firstPage);
        assertEquals(7, screen.lastPage);
        assertArrayEquals(new int[][]{{6}}, screen.resultRows);
        press(app, 23, 2);
        IndexView index = (IndexView) app.current();
        assertEquals(0, index.currentPage);
        assertEquals(1, index.pager.getSelected());
    }

    /** Keys 2 and 3 by turns: n letters 74, 93, 74, ... */
    private static int[] letters(int n) {
        int[] keys = new int[n];
        for (int i = 0; i < n; i++) keys[i] = 9 + i % 2;
        return keys;
    }

    @Test
    public void theQueryTakesEachKeyAtTheCaretAndShowsTheCaretsPartOfALongQuery() throws Exception {
        AppDriver app = mainMenu();
        press(app, 22, 22, 23);
        TextInputView query = app.kateb().textInput;
        // Delete on the empty field, two letters, the caret back one: the third letter goes in
        // between them.
        press(app, 17);
        type(app, 9);
        type(app, 10);
        press(app, 22);
        type(app, 11);
        assertArrayEquals(new byte[]{74, 56, 93}, query.getTextBytes());
        // A new search: letters typed after the caret keys are deleted again.
        press(app, 2, 23);
        type(app, 9);
        type(app, 10);
        press(app, 17);
        assertArrayEquals(new byte[]{74}, query.getTextBytes());
        // The caret keys on the short query, then a query longer than the field: taking the caret
        // to the start scrolls the field to the start of the query.
        press(app, 22, 21);
        type(app, letters(40));
        byte[] text = query.getTextBytes();
        int[] toStart = new int[text.length];
        Arrays.fill(toStart, 22);
        type(app, toStart);
        Field window = TextInputView.class.getDeclaredField("selectedBytes");
        window.setAccessible(true);
        byte[] shown = (byte[]) window.get(query);
        assertTrue(shown.length < text.length);
        assertArrayEquals(Arrays.copyOf(text, shown.length), shown);
        // A new search: the caret key on its empty field moves nothing.
        press(app, 2, 23, 22);
        assertTrue(app.current() instanceof EditScreen);
        assertEquals(0, query.getText().length());
    }

    @Test
    public void turningTheScreenKeepsTheWholeQuery() {
        AppDriver app = mainMenu();
        press(app, 22, 22, 23);
        type(app, letters(60));
        byte[] text = app.kateb().textInput.getTextBytes();
        app.rotate();
        ReaderViewTest.draw(app);
        assertEquals(470, AppState.screenWidth);
        assertArrayEquals(text, app.kateb().textInput.getTextBytes());
    }

    @Test
    public void theKeyboardsEdgesTypeTheirKeysAndThePixelPastItTypesNothing() {
        AppDriver app = mainMenu();
        press(app, 22, 22, 23);
        app.tap(10, 5);                     // the query line shows the keyboard
        KeyboardPanel keyboard = app.kateb().keyboardPanel;
        int top = AppState.screenHeight - ScreenFrame.bottomHeight - keyboard.getHeight();
        int row = keyboard.getHeight() / 5;
        int right = AppState.screenWidth / 12 * 12;     // the line after the twelfth key
        app.tap(0, top + row + 1);          // left edge, second row: letter 74
        app.tap(right, top);                // top edge, last key of the digit row: 211
        app.tap(right + 1, top + row + 1);  // past the right edge line
        assertArrayEquals(new byte[]{74, -45}, app.kateb().textInput.getTextBytes());
    }
}
