package prilavel.com.kateb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 8: the start (splash, start-up checks, main menu), the trial alert and the kept state. */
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
        app.keys(23, 23);
        assertTrue(app.current() instanceof PageGridView);
        app.keys(23);
        assertSame(app.kateb().mainMenu, app.current());
        assertEquals(1, AppState.activated);
        assertEquals(0, AppState.firstRun);
        app.keys(2);
        assertTrue(app.kateb().isFinishing());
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
        assertNull(player.get(app.kateb().musicPlayer));
    }

    @Test
    public void anExpiredTrialShowsTheAlertFromWhichTheUserCanOnlyLeave() {
        DateRangeGate.rangeEnabled[2] = true;
        DateRangeGate.fromDate = new int[]{2000, 1, 1};
        DateRangeGate.toDate = new int[]{2000, 12, 31};
        AppDriver app = AppDriver.start().keys(23, 23, 23);
        assertTrue(app.current() instanceof AlertScreen);
        assertTrue(DateRangeGate.active);
        app.keys(21);
        assertFalse(app.kateb().isFinishing());
        app.keys(23);
        assertTrue(app.kateb().isFinishing());
    }

    @Test
    public void theFirstRunRegistrationAsksUntilItsSmsIsSentAndBackLeavesTheApp() {
        AppState.activationMode = 1;
        AppState.firstRun = 1;
        AppDriver app = AppDriver.start().keys(23, 23, 23);
        assertTrue(app.current() instanceof SmsComposeView);
        app.keys(4);
        assertTrue(app.kateb().isFinishing());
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
