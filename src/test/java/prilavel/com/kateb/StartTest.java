/*
 * Robolectric tests of start-up: the splash pages and their wipes, the main menu, a failing music
 * cache, the trial date gate, first-run registration by SMS, and state kept across a restart.
 * gateDefaults runs both before and after each test and resets the static DateRangeGate and
 * AppState values, so a gate or book set in one test does not leak into the next. Most tests press
 * DPAD_CENTER to pass the splash pages and then check the current view, static flags or whether
 * the activity is finishing.
 */
package prilavel.com.kateb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start (splash, start-up checks, main menu), the trial alert and the kept state. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    @After
    public void gateDefaults() {
        DateRangeGate.rangeEnabled[2] = false;
        DateRangeGate.active = false;
        DateRangeGate.today = new int[3];
        AppState.lastBookId = 1;
        AppState.activationMode = 0;
    }

    @Test
    public void oneKeyPerSplashPageLeadsToTheMainMenuWhoseBackEndsTheApp() {
        AppDriver app = AppDriver.start();
        assertSame(app.kateb(), AppState.activity);
        // Two centers still leave a splash page; the third reaches the menu and sets activated to
        // 1 and firstRun to 0.
        app.keys(23, 23);
        assertTrue(app.current() instanceof SplashView);
        app.keys(23);
        assertSame(app.kateb().mainMenu, app.current());
        assertEquals(1, AppState.activated);
        assertEquals(0, AppState.firstRun);
        // Key 2 on the main menu finishes the activity.
        app.keys(2);
        assertTrue(app.kateb().isFinishing());
    }

    /** On 854 px, ten bars leave a remainder: a wipe adds a bar for it on its own page only. */
    @Test
    @Config(qualifiers = "w480dp-h854dp")
    public void splashWipesCoverTheirPageAndKeepTheirBarsToThemselves() {
        AppDriver app = AppDriver.start().keys(23, 23);
        SplashView splash = (SplashView) app.current();
        assertEquals(854, AppState.screenHeight);
        // Page 3's wipe (mode 10) steps a tenth of half the width, after page 2's took 11 bars.
        assertEquals(10, splash.mode);
        // 480 / 2 / 10 = 24 px per step.
        assertEquals(480 / 2 / 10, splash.cellWidth);
        // Strip wipes: page 1's first frame is covered by its strips, and page 3's strips are
        // as tall as page 2's.
        SplashView strips = new SplashView(new String[] {"mth.mm/mth.sp1", "mth.mm/mth.sp2",
                "mth.mm/mth.sp3"}, new int[] {4, 5, 5});
        strips.setColors(new int[] {0x203060, 0x206030, 0x603020});
        app.kateb().showScreen(strips);
        // Running 20 ms of the main looper lets the first frame draw; the test then expects opaque
        // black at (5, 5).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View root = app.kateb().getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(frame));
        assertEquals(0xFF000000, frame.getPixel(5, 5));
        app.settle();
        app.keys(23, 23);
        assertEquals(5, strips.mode);
        // 854 / 5 = 170 in integer division, the same strip height as page 2's mode 5.
        assertEquals(854 / 5, strips.rowHeight);
    }

    @Test
    public void aMusicCacheFileThatCannotBeWrittenLeavesTheMenuWithoutMusic() throws Exception {
        AppState.musicEnabled = 1;
        // A folder where the cache file goes: writing the file fails, as on a full disk.
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "Music.dat").mkdirs());
        AppDriver app = AppDriver.start().toMainMenu();
        assertSame(app.kateb().mainMenu, app.current());
        Field player = MusicPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        // A null player means no MediaPlayer was created, and the menu still opened.
        assertNull(player.get(app.kateb().musicPlayer));
    }

    @Test
    public void anExpiredTrialShowsTheAlertFromWhichTheUserCanOnlyLeave() {
        // A date range that lies wholly in the year 2000 puts any later run outside it.
        DateRangeGate.rangeEnabled[2] = true;
        DateRangeGate.fromDate = new int[]{2000, 1, 1};
        DateRangeGate.toDate = new int[]{2000, 12, 31};
        AppDriver app = AppDriver.start().keys(23, 23, 23);
        assertTrue(app.current() instanceof AlertScreen);
        assertTrue(DateRangeGate.active);
        // DPAD_LEFT does not leave the alert; only the center press finishes the app.
        app.keys(21);
        assertFalse(app.kateb().isFinishing());
        app.keys(23);
        assertTrue(app.kateb().isFinishing());
    }

    @Test
    public void theFirstRunRegistrationAsksUntilItsSmsIsSentAndBackLeavesTheApp() {
        // With activation mode 1 and firstRun 1, the third center opens the SMS compose screen
        // instead of the menu.
        AppState.activationMode = 1;
        AppState.firstRun = 1;
        AppDriver app = AppDriver.start().keys(23, 23, 23);
        assertTrue(app.current() instanceof SmsComposeView);
        app.keys(4);
        assertTrue(app.kateb().isFinishing());
        // firstRun was not cleared by leaving, so after a restart the SMS screen comes back.
        app.restart().keys(23, 23, 23);
        assertTrue(app.current() instanceof SmsComposeView);
        app.keys(23);
        assertEquals(AppState.defaultDestination, app.sentSms.get(0).getDestinationAddress());
        assertSame(app.kateb().mainMenu, app.current());
        assertEquals(0, AppState.firstRun);
    }

    @Test
    public void stateSavedOnLeavingIsThereInTheNextProcess() {
        AppDriver app = AppDriver.start().toMainMenu();
        // Set after the menu is reached, so these values are the state that is saved when the app
        // is left.
        DateRangeGate.today = new int[]{2020, 5, 17};
        AppState.lastBookId = 6;
        DateRangeGate.active = true;
        // A new process starts from the initial values; the first-run date must not be taken anew.
        app.restart(() -> {
            AppState.firstRun = 1;
            AppState.lastBookId = 1;
            DateRangeGate.today = new int[3];
            DateRangeGate.active = false;
        });
        app.keys(23, 23, 23);
        assertEquals(6, AppState.lastBookId);
        assertArrayEquals(new int[]{2020, 5, 17}, DateRangeGate.today);
        assertTrue(app.current() instanceof AlertScreen);
    }
}
