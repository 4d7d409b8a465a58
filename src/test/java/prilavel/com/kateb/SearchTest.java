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
        assertEquals(1, screen.firstLine);
        assertEquals(8, screen.lastLine);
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
        assertEquals(5, screen.firstLine);
        assertEquals(7, screen.lastLine);
        assertArrayEquals(new int[][]{{6}}, screen.resultRows);
        press(app, 23, 2);
        ReaderView index = (ReaderView) app.current();
        assertEquals(0, index.currentPage);
        assertEquals(1, index.pager.getSelected());
    }
}
