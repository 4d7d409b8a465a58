package prilavel.com.kateb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The contents index (main-menu frame 4), begun behind the activation gate. */
@RunWith(RobolectricTestRunner.class)
public class ReaderViewTest {

    /** The main menu, with the gate's state set behind it. */
    static AppDriver mainMenu() {
        AppDriver app = AppDriver.start();
        // The menu's music loops; the device's player plays it for an hour, so it never restarts
        // during a test.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        for (int i = 0; i < 10 && !(app.current() instanceof MainMenuView); i++) press(app, 23);
        AppState.activated = 0;
        return app;
    }

    /** Presses each key, then lets the screen draw as the device's display would. */
    static void press(AppDriver app, int... keys) {
        for (int key : keys) {
            app.keys(key);
            draw(app);
        }
    }

    /** Presses the keys without a pause between them (multi-tap), then waits and draws. */
    static void type(AppDriver app, int... keys) {
        for (int key : keys) {
            View v = app.current();
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        app.settle();
        draw(app);
    }

    static void draw(AppDriver app) {
        for (int i = 0; i < 2; i++) {
            View root = app.kateb().getWindow().getDecorView();
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            app.settle();
        }
    }

    private static boolean contains(byte[] text, int code) {
        for (byte b : text) if (b == code) return true;
        return false;
    }

    @Test
    public void typingAKeyNarrowsTheListToTheEntriesHoldingItsLetter() {
        AppDriver app = mainMenu();
        assertTrue(app.showsIndicatorWhileLoading(23)); // the index loads on its own thread
        draw(app);
        IndexView index = (IndexView) app.current();
        PagedListView list = app.kateb().listView;
        assertEquals(3, list.getItemCount());
        type(app, 9);                       // key 2 once: letter 74
        assertEquals(1, list.getItemCount());
        assertTrue(contains(list.getText(0), 74));
        press(app, 17);                     // delete: the whole level again
        assertEquals(3, list.getItemCount());
        type(app, 9, 9);                    // key 2 twice: letter 70, in the second entry only
        assertEquals(1, list.getItemCount());
        assertTrue(contains(list.getText(0), 70));
        assertEquals(0, index.currentPage);
    }

    @Test
    public void confirmOnABranchThenBackReturnsToTheSameLevelAndSelection() {
        AppDriver app = mainMenu();
        press(app, 23, 20, 23);             // second root entry: a branch to index page 2
        IndexView index = (IndexView) app.current();
        assertEquals(2, index.currentPage);
        assertEquals(3, index.pager.getItemCount());
        press(app, 4);
        assertEquals(0, index.currentPage);
        assertEquals(1, index.pager.getSelected());
        assertEquals(3, index.pager.getItemCount());
        press(app, 4);
        assertTrue(app.current() instanceof MainMenuView);
    }

    @Test
    public void confirmOnALeafOpensThePageReaderAtItsPageAndBackReturnsHere() {
        AppDriver app = mainMenu();
        press(app, 23, 23, 20, 23);         // first branch, then its second leaf: page 2
        assertTrue(app.current() instanceof PageView);
        assertEquals(2, app.kateb().pageView.getBookId());
        press(app, 2);
        IndexView index = (IndexView) app.current();
        assertEquals(1, index.currentPage);
        assertEquals(1, index.pager.getSelected());
    }
}
