/*
 * Robolectric tests that reach the settings screen from the main menu with AppState.activated
 * cleared, then check the static value each row writes: speed, font set, music volume, an on/off
 * flag, text colours and window brightness. Every test enters through open, which sends its keys
 * through step so that a moving carousel cannot swallow a key. Assertions read static fields, the
 * app's screenBitmap or the window attributes. These fields are static and outlive a test, so
 * restoreTheSettings puts them back after each one.
 */
package prilavel.com.kateb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen (main-menu frame 7, SettingsView) behind the activation gate. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Starts the app at the main menu (optionally behind the gate) and sends keys. */
    static AppDriver open(boolean behindGate, int... keys) {
        // The flag is cleared only after the main menu is showing and before any key is sent.
        AppDriver app = AppDriver.start().toMainMenu();
        if (behindGate) {
            AppState.activated = 0;
        }
        step(app, keys);
        return app;
    }

    /** Sends keys; on the main menu each waits until the carousel has stopped. */
    static void step(AppDriver app, int... keys) {
        for (int key : keys) {
            MainMenuView menu = app.kateb().mainMenu;
            // At most 20 settle rounds, and only while the main menu is current and menuOpen is
            // set; the bound stops a menu that never settles from hanging the test, and the key is
            // sent afterwards regardless.
            for (int i = 0; i < 20 && app.current() == menu && menu.menuOpen; i++) {
                app.settle();
            }
            app.keys(key);
        }
    }

    /** What the window shows now. */
    static Bitmap draw(AppDriver app) {
        View root = app.kateb().getWindow().getDecorView();
        // Sized to the decor view, so it needs a laid-out window: createBitmap rejects a width or
        // height of zero.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    /** Other tests in this JVM start from the initial settings. */
    @After
    public void restoreTheSettings() {
        AppState.fontSet = 0;
        SpeedSlider.speed = 10;
        VolumeSlider.level = 90;
        KatebPanel.level = 0;
        PageChecker.enabled = false;
        // The chained assignment sets both colours to -1.
        PageRenderer.primaryFontColor = PageRenderer.secondaryFontColor = -1;
        AppState.invertedX = AppState.invertedY = 0;
    }

    /**
     * Alpha is masked off, so the result compares with 0xRRGGBB constants such as the
     * PagedListView colours.
     */
    private static int rgb(int x, int y) {
        return AppState.screenBitmap.getPixel(x, y) & 0xFFFFFF;
    }

    @Test
    public void speedRowRaisesTheSpeedByFiveAndKeepsIt() {
        SpeedSlider.speed = 10;
        // Three DPAD_RIGHT presses turn the carousel; the loop then waits for it to stop before
        // DPAD_CENTER is pressed inside the indicator check.
        AppDriver app = open(true, 22, 22, 22);
        for (int i = 0; i < 20 && app.kateb().mainMenu.menuOpen; i++) {
            app.settle();
        }
        // The screen loads on its own thread, behind the loading indicator.
        assertTrue(app.showsIndicatorWhileLoading(23));
        // Two downs and center pick the speed row, then one right raises the speed by one step of
        // five: 10 becomes 15.
        step(app, 20, 20, 23, 22);
        assertTrue(app.current() instanceof SettingsView);
        assertEquals(15, SpeedSlider.speed);
        step(app, 4, 4);
        assertTrue(app.current() instanceof MainMenuView);
        // The static is set back to 10 before StateStore.load, so the 15 that is read can only
        // come from the stored state.
        app.restart();
        SpeedSlider.speed = 10;
        StateStore.load();
        assertEquals(15, SpeedSlider.speed);
    }

    @Test
    public void fontSetRowPreviewsASetAndBackRestoresTheOld() {
        AppState.fontSet = 0;
        // The final DPAD_DOWN moves to font set 1 as a preview, before anything is confirmed.
        AppDriver app = open(true, 22, 22, 22, 23, 23, 20);
        assertEquals(1, AppState.fontSet);
        step(app, 4);
        assertEquals(0, AppState.fontSet);
        // Center, down and center again confirm set 1, and the screen stays open.
        step(app, 23, 20, 23);
        assertEquals(1, AppState.fontSet);
        assertTrue(app.current() instanceof SettingsView);
    }

    @Test
    public void volumeBarsSetTheMusicVolumeAndTheFlagRowsOpen() throws Exception {
        VolumeSlider.level = 90;
        PageChecker.enabled = false;
        // The final DPAD_LEFT lowers the level by one bar of ten, from 90 to 80.
        AppDriver app = open(true, 22, 22, 22, 23, 20, 20, 20, 20, 23, 21);
        assertEquals(80, VolumeSlider.level);
        // The MediaPlayer sits in a private field, so reflection is needed to reach its
        // Robolectric shadow.
        Field playerField = MusicPlayer.class.getDeclaredField("player");
        playerField.setAccessible(true);
        MediaPlayer music = (MediaPlayer) playerField.get(app.kateb().musicPlayer);
        assertTrue(music.isLooping() && music.isPlaying());
        // A level of 80 gives a player volume of 0.8.
        assertEquals(0.8f, shadowOf(music).getLeftVolume(), 0.001f);
        // Ten bars across the panel, eight filled, inside the screen.
        int cell = (AppState.screenWidth - 20) / 31;
        int x = (AppState.screenWidth - 31 * cell) / 2 + 2 * cell;
        int y = ScreenFrame.topHeight + 3 * cell + 62;
        // Three probes: one inside a filled bar, one inside an empty bar, and one a cell and a
        // half to the left of x.
        assertEquals(PagedListView.colorNormal, rgb(x + 21 * cell, y));
        assertEquals(PagedListView.colorShadow, rgb(x + 27 * cell, y));
        assertEquals(PagedListView.colorHighlight, rgb(x - cell - cell / 2, y));
        // The on/off row (5) stores its choice.
        step(app, 4, 20, 23, 19, 23);
        assertTrue(PageChecker.enabled);
    }

    @Test
    public void aPaletteColourBecomesTheReadersTextColour() {
        // The reader's settings row (key 0) opens the same screen; row 3 is the colour choice.
        AppDriver app = open(true, 22, 23, 7, 20, 20, 20, 23, 23);
        assertTrue(app.current() instanceof SettingsView);
        // The palette file depends on sizeMode; the probe point sits at 3/8 of its width and 1/4
        // of its height.
        Bitmap palette = ArrayUtil.loadBitmap(AppState.sizeMode != 2 ? "mth.fo/mth.cbs" : "mth.fo/mth.cbb");
        int px = palette.getWidth() * 3 / 8;
        int py = palette.getHeight() / 4;
        int colour = palette.getPixel(px, py) & 0xFFFFFF;
        // The tap assumes the palette is centred horizontally and starts half its height below the
        // top frame; for a 200 x 100 palette, px = 75 and the tap lands at y = 50 + topHeight +
        // 25.
        app.tap((AppState.screenWidth - palette.getWidth()) / 2 + px,
                palette.getHeight() / 2 + ScreenFrame.topHeight + py);
        step(app, 23);
        assertEquals(colour, PageRenderer.primaryFontColor);
        // Back in the reader, its page text is drawn in that colour.
        step(app, 4);
        assertTrue(app.current() instanceof PageView);
        Bitmap page = draw(app);
        // Only pixels between the top and bottom frames are counted, and they must match exactly;
        // more than 100 rules out a few stray pixels.
        int inked = 0;
        for (int y = ScreenFrame.topHeight; y < AppState.screenHeight - ScreenFrame.bottomHeight; y++) {
            for (int x = 0; x < AppState.screenWidth; x++) {
                inked += (page.getPixel(x, y) & 0xFFFFFF) == colour ? 1 : 0;
            }
        }
        assertTrue(inked > 100);
    }

    @Test
    public void aPaletteConfirmedWithoutAMoveKeepsThatSidesColour() {
        // Row 3, then the second choice: the secondary colour, red from mth.set.
        AppDriver app = open(true, 22, 23, 7, 20, 20, 20, 23, 20, 23);
        assertTrue(app.current() instanceof SettingsView);
        int kept = PageRenderer.secondaryFontColor;
        assertEquals(0xFF0000, kept);
        step(app, 23);
        assertEquals(kept, PageRenderer.secondaryFontColor);
    }

    @Test
    public void brightnessRowSetsTheWindowBrightness() throws Exception {
        KatebPanel.level = 0;
        // Each DPAD_RIGHT on the brightness row adds 10, so the two final presses take the level
        // from 0 to 20.
        AppDriver app = open(true, 22, 22, 22, 23, 20, 20, 20, 20, 20, 20, 23, 22, 22);
        assertEquals(20, KatebPanel.level);
        // GcThread applies the level every 4 s.
        for (int i = 0; i < 100 && app.kateb().getWindow().getAttributes().screenBrightness != 0.2f; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0.2f, app.kateb().getWindow().getAttributes().screenBrightness, 0.001f);
    }
}
