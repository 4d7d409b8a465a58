package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.*;

/**
 * Bookmarks, highlights and notes (GroupListView) from the tools list (main-menu frame 3), filing
 * from the page reader, beginning behind the activation gate.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    AppDriver app;
    PagedListView list;

    @Before
    public void startBehindTheGate() {
        app = AppDriver.start();
        // The device's player: the menu music is a long track, so it does not loop in a test.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        for (int i = 0; i < 6 && !(app.current() instanceof MainMenuView); i++) press(23);
        AppState.activated = 0;
        list = AppState.activity.listView;
    }

    /** Keys as a user presses them; the screen is drawn after each, as the device does. */
    void press(int... codes) {
        for (int c : codes) {
            app.keys(c);
            app.current().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        }
    }

    /** Tools list row: 0 notes, 1 bookmarks, 2 highlights. */
    void tools(int row) {
        press(21, 23);
        for (int i = 0; i < row; i++) press(20);
        // The list loads on its own thread, behind the loading indicator.
        assertTrue(app.showsIndicatorWhileLoading(23));
        app.current().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        assertTrue(app.current() instanceof GroupListView);
    }

    static int highlightPixels() {
        Bitmap b = AppState.screenBitmap;
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if ((b.getPixel(x, y) & 0xFFFFFF) == PageRenderer.highlightColor) n++;
        return n;
    }

    @Test
    public void bookmarksFileTheReadersPlaceAndReopenThere() {
        tools(1);
        press(23, 9, 23, 4, 4); // a group named by key 2
        press(22, 23, 23, 20, 20, 20, 23, 20, 20, 20); // contents index -> page 4, three lines down
        int place = AppState.activity.pageRenderer.getLineStart();
        assertTrue(place > 0);
        press(11, 20, 23, 23); // (4): file the place into the group
        press(21, 11, 20, 23, 23); // and the top of page 3
        press(2, 2, 2);
        tools(1);
        press(20, 23);
        assertEquals(2, list.getItemCount());
        press(1, 23); // delete page 3's bookmark; page 4's opens at its place
        assertEquals(1, list.getItemCount());
        press(23);
        assertSame(AppState.activity.pageView, app.current());
        assertEquals(4, AppState.activity.pageView.getBookId());
        assertEquals(place, AppState.activity.pageRenderer.getLineStart());
    }

    @Test
    public void aGroupOpenedFromTheGroupListStartsOnItsFirstItem() {
        tools(1);
        press(23, 9, 23, 19, 23, 10, 23, 4, 4); // groups A and B
        press(22, 23, 23, 23, 11, 20, 23, 23, 11, 20, 20, 23, 23); // page 1 into A and B
        press(22, 11, 20, 23, 23, 2, 2, 2); // page 2 into A
        tools(1);
        press(20, 23, 20, 23); // A's second item
        assertEquals(2, AppState.activity.pageView.getBookId());
        press(2, 4, 20, 23, 23); // back to the groups: B's one item
        assertSame(AppState.activity.pageView, app.current());
        assertEquals(1, AppState.activity.pageView.getBookId());
    }

    @Test
    public void highlightFiledFromTheReaderIsPaintedOnItsPage() {
        tools(1);
        press(23, 9, 23, 4, 4, 22); // a bookmark group is not a highlight group
        tools(2);
        assertEquals(1, list.getItemCount());
        press(23, 9, 23, 4, 4);
        press(22, 23, 23, 23); // contents index -> page 1
        assertEquals(0, highlightPixels());
        press(12, 23, 20, 23); // (5): two lines
        assertTrue(app.current() instanceof GroupListView);
        press(20, 23, 23, 2);
        assertSame(AppState.activity.pageView, app.current());
        assertTrue(highlightPixels() > 0);
        press(2, 2, 2);
        tools(2);
        press(20, 23, 23); // the group, its range: the reader on page 1, painted
        assertSame(AppState.activity.pageView, app.current());
        assertEquals(1, AppState.activity.pageView.getBookId());
        assertTrue(highlightPixels() > 0);
    }

    @Test
    public void noteCollectsReaderTextAndOpensInTheNoteView() {
        tools(0);
        press(23, 9, 23, 23); // a new note has no text and does not open
        assertTrue(app.current() instanceof GroupListView);
        press(4, 4, 22, 23, 23, 23); // page 1
        press(23, 20, 20, 23, 20, 23); // menu -> actions -> note
        press(23, 23, 20, 23, 23, 2, 2, 2, 2); // one line into the note
        assertTrue(new NoteStore().loadNoteData(1).length > 0);
        tools(0);
        press(20, 23);
        assertTrue(app.current() instanceof KatebPageView);
    }

    @Test
    public void aNameTypedInLatinLettersKeepsItsFirstKey() {
        tools(1);
        press(23, 18, 9, 10, 23); // '#' steps to the Latin letters: keys 2 and 3
        assertArrayEquals(new byte[] {-111, -108}, list.getText(1));
    }

    @Test
    public void eachStoreRenamesAndDeletesAndSkipsAnEmptyName() {
        for (int row = 0; row < 3; row++) {
            tools(row);
            press(23, 23, 4); // nothing typed: nothing added
            assertEquals(1, list.getItemCount());
            press(23, 9, 23);
            assertArrayEquals(new byte[] {74}, list.getText(1));
            press(1, 20, 23, 10, 23); // popup: rename, key 3 added
            assertArrayEquals(new byte[] {74, 93}, list.getText(1));
            press(1, 23, 23); // popup: delete, confirmed
            assertEquals(1, list.getItemCount());
            press(4, 4, 22);
        }
    }
}
