/*
 * Robolectric tests drive the main-menu carousel with AppDriver keys, swipes, taps and a rotation,
 * then check the frame in the centre slot, the screen a confirm opens and the layout afterwards.
 * The centre helper settles the slide before reading the middle of frameOrder. Frame 4's confirm
 * depends on AppState.activated: left as started it opens KatebView, and set to 0 it opens the
 * index view.
 */
package prilavel.com.kateb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main-menu carousel, the screens its frames open and the activation gate. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /** The frame in the centre slot, once the slide (on the menu's timer thread) is over. */
    private static int centre(AppDriver app, MainMenuView menu) {
        // At most 20 settles, so a slide that never ends fails the assertion instead of hanging
        // the test.
        for (int i = 0; i < 20 && menu.menuOpen; i++) {
            app.settle();
        }
        // Integer halving picks the middle slot; a seven-entry order gives index 3.
        return menu.frameOrder[menu.frameOrder.length / 2];
    }

    @Test
    public void keysSwipesAndTapsScrollTheCarousel() {
        AppDriver app = AppDriver.start().toMainMenu();
        MainMenuView menu = app.kateb().mainMenu;
        // Frame 4 starts centred; left moves to 3, and a right-to-left swipe advances to 5.
        assertEquals(4, centre(app, menu));
        assertEquals(3, centre(app.keys(21), menu));
        assertEquals(4, centre(app.keys(22), menu));
        assertEquals(5, centre(app.swipe(250, 200, 60, 200), menu));
        assertEquals(4, centre(app.swipe(60, 200, 250, 200), menu));
        assertEquals(5, centre(app.repeat(22), menu));
        // A tap on the first slot, two left of the centre one: the second move waits in the queue.
        int y = AppState.screenHeight - ScreenFrame.bottomHeight - menu.frameWidth / 2;
        assertEquals(3, centre(app.tap(menu.frameWidth / 2, y), menu));
        // Zero moves left means the queued second move has also run.
        assertEquals(0, menu.moveCount);
    }

    @Test
    public void confirmOnFrame0OpensTheHelpListAndBackShowsTheMenuAgain() {
        AppDriver app = AppDriver.start().toMainMenu();
        MainMenuView menu = app.kateb().mainMenu;
        // This backdrop pixel must change under the help list and come back after back.
        int backdrop = AppState.screenBitmap.getPixel(160, 300);
        app.keys(21, 21, 21, 21);
        assertEquals(0, centre(app, menu));
        app.keys(23);
        assertTrue(app.current() instanceof LessonView);
        assertEquals(LessonView.MODE_HELP, ((LessonView) app.current()).mode);
        assertTrue(backdrop != AppState.screenBitmap.getPixel(160, 300));
        app.keys(4);
        assertSame(menu, app.current());
        assertEquals(backdrop, AppState.screenBitmap.getPixel(160, 300));
    }

    @Test
    public void frame4OpensTheActivationScreenUntilProtectionIsOff() {
        AppDriver app = AppDriver.start().toMainMenu();
        app.keys(23);
        assertTrue(app.current() instanceof KatebView);
        app.keys(2);
        assertSame(app.kateb().mainMenu, app.current());
        // With the gate off, the same confirm goes straight to the index view.
        AppState.activated = 0;
        app.keys(23);
        assertSame(app.kateb().indexView, app.current());
    }

    @Test
    public void rotationRelaysTheMenuOut() {
        AppDriver app = AppDriver.start().toMainMenu();
        MainMenuView menu = app.kateb().mainMenu;
        app.rotate();
        app.settle();
        assertEquals(470, AppState.screenWidth);
        assertEquals(470, AppState.screenBitmap.getWidth());
        // The menu is recentred for the new 470-pixel width.
        assertEquals((470 - menu.frameWidth) / 2, menu.frameStartX);
    }
}
