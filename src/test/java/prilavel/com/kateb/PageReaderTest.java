package prilavel.com.kateb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page reader (PageView) as the main menu's "continue reading" opens it. */
@RunWith(RobolectricTestRunner.class)
public class PageReaderTest {
    private AppDriver app;

    /** Keys as a user presses them; the screen is drawn after each, as the device does. */
    private void press(int... codes) {
        for (int code : codes) {
            app.keys(code);
            app.kateb().getWindow().getDecorView()
                    .draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        }
    }

    /** Starts the app, begins behind the activation gate and opens frame 5 at the given page. */
    private PageView open(int page, int audioStripEnabled) {
        AppState.musicEnabled = 0; // the shadow's looping player never ends its idle loop
        AppState.audioStripEnabled = (byte) audioStripEnabled;
        AppState.landscape = false;
        PageChecker.enabled = false;
        app = AppDriver.start();
        for (int i = 0; i < 10 && !(app.current() instanceof MainMenuView); i++) {
            press(23);
        }
        AppState.activated = 0;
        AppState.lastBookId = page;
        press(22, 23);
        return (PageView) app.current();
    }

    private static boolean shows(int rgb) {
        return shows(AppState.screenBitmap, 0, AppState.screenBitmap.getWidth(), rgb);
    }

    private static boolean shows(Bitmap b, int fromX, int toX, int rgb) {
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = fromX; x < toX; x++) {
                if (b.getPixel(x, y) == (0xFF000000 | rgb)) return true;
            }
        }
        return false;
    }

    @Test
    public void arrowsTurnPagesByOrientationAndLeavingRecordsThePage() {
        PageView reader = open(1, 0);
        assertEquals(1, reader.bookId);
        assertTrue("page 1's marker from mth.da/mk", shows(0xB0E8B0));
        press(22);
        assertEquals(2, reader.bookId);
        assertFalse(shows(0xB0E8B0));
        press(21);
        assertEquals(1, reader.bookId);
        press(18); // '#' rotates: down and up now turn pages
        assertTrue(AppState.landscape);
        press(20);
        assertEquals(2, reader.bookId);
        press(18, 2);
        assertTrue(app.current() instanceof MainMenuView);
        assertEquals(2, AppState.lastBookId);
    }

    @Test
    public void goToLineAndPageFromTheMenuAndTheDigitShortcut() {
        PageView reader = open(4, 1);
        press(23, 20, 20, 20, 23, 23); // menu, "go to", "line"
        press(12, 23); // 5
        assertEquals(4, reader.bookView.currentLine);
        press(23, 20, 20, 20, 23, 20, 23); // menu, "go to", "page"
        press(13, 23); // 6
        assertEquals(6, reader.bookId);
        assertEquals(0, reader.bookView.currentLine);
        press(13); // the (6) shortcut opens "go to" at once
        assertTrue("the go-to menu is drawn", shows(PagedListView.colorHighlight));
        press(20, 23, 16, 23); // "page", 9 is clamped to the 8 pages
        assertEquals(8, reader.bookId);
    }

    @Test
    public void autoScrollStepsLinesTurnsPagesAndSurvivesTheMenu() {
        PageView reader = open(4, 0);
        press(23, 20, 20, 23, 20, 20, 20, 23); // menu, tools, auto-scroll
        assertTrue(reader.bookView.currentLine > 0);
        press(21); // back to page 3, which fits the screen: the runner turns to page 4
        assertEquals(4, reader.bookId);
        press(23, 4); // menu opened and closed
        int line = reader.bookView.currentLine;
        app.settle();
        assertTrue(reader.bookView.currentLine > line);
    }

    @Test
    public void audioStripNextButtonAndTrackEndLoadTheNextPage() {
        PageView reader = open(2, 1);
        assertTrue(reader.audioShown);
        press(22, 22); // the strip's third button, next, is selected and its icon shows
        int cell = reader.audioStrip.getBoardWidth() / 5;
        assertTrue(shows(reader.audioStrip.getBitmap(), 2 * cell, 3 * cell, KeyboardPanel.colorSelected));
        press(23);
        assertEquals(3, reader.bookId);
        assertFalse(reader.audioShown);
        assertEquals(0, reader.stripHeight);
        press(21, 21, 21); // page 2 again, then button 1: play
        app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 23));
        SoundPlayer sound = reader.audioStrip.soundPlayer;
        assertTrue(reader.audioStrip.isRunning());
        assertEquals(1, sound.getDuration());
        assertEquals(0.9f, shadowOf(sound.player).getLeftVolume(), 0.001f);
        app.settle(); // the 1 s track ends and the reader goes on to the next page
        assertEquals(3, reader.bookId);
        assertSame(reader, app.current());
        press(2); // leave, switch auto-start on and open page 2 again
        PageChecker.enabled = true;
        AppState.lastBookId = 2;
        press(23);
        app.settle();
        assertEquals("the auto-started track ended", 3, reader.bookId);
    }

    @Test
    public void aTrackWhoseCacheFileCannotBeWrittenDoesNotPlay() {
        PageView reader = open(2, 1);
        // A folder where the cache file goes: writing the file fails, as on a full disk.
        assertTrue(new File(app.kateb().getCacheDir(), "Temp.dat").mkdirs());
        press(23); // button 1: play
        app.settle();
        assertSame(reader, app.current());
        assertNull(reader.audioStrip.soundPlayer.player);
        assertEquals(2, reader.bookId);
    }
}
