/*
 * Robolectric tests of sharing page text from the reader by SMS, by saving a page or a note to a
 * file, and by e-mail. toReader reaches a reader page; step sends each key and then draws the
 * window, because the screens load when drawn; type sends raw down/up pairs so that repeated
 * presses count as multi-tap; await lets the app settle until a condition holds. The e-mail test
 * starts MailStub as a child JVM and routes HTTP through it with proxy properties. The file tests
 * switch Robolectric's external storage state between removed and mounted.
 */
package prilavel.com.kateb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** Sharing page text from the reader: SMS (key 7), save to a file (8), e-mail (9). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Set by toReader; every test calls toReader before anything else.
     */
    private AppDriver app;

    // Main menu, behind the activation gate, then the contents index to book page 1 (or, after
    // the given keys, another page of the first branch).
    private void toReader(int... down) {
        app = AppDriver.start();
        // At most ten DPAD_CENTER presses, stopping as soon as the main menu is current.
        for (int i = 0; i < 10 && !(app.current() instanceof MainMenuView); i++) step(23);
        AppState.activated = 0;
        // The device's player: the shadow doubles its events on every loop of the music.
        if (app.kateb().musicPlayer != null) app.kateb().musicPlayer.stop();
        // Two centers open the contents index; the optional downs pick the page, and the last
        // center opens it.
        step(23, 23);
        step(down);
        step(23);
        assertTrue(app.current() instanceof PageView);
    }

    // Keys as a user presses them; each screen is drawn after a key, as its loader runs on draw.
    private void step(int... codes) {
        for (int code : codes) {
            app.keys(code);
            View root = app.kateb().getWindow().getDecorView();
            // The bitmap is thrown away: the draw is done only to run the loaders.
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    // Multi-tap presses in quick succession.
    private void type(int... codes) {
        for (int code : codes) {
            // This goes straight to the current view, skipping app.keys and its settling. For
            // example, KEYCODE_3 pressed once gives "d", and KEYCODE_1 pressed four times gives
            // "@".
            app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    private void await(BooleanSupplier done) {
        // At most 20 settle rounds, then the assertion, so a condition that never comes true fails
        // the test instead of hanging it.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) app.settle();
        assertTrue(done.getAsBoolean());
    }

    // The whole page: the first line, pages down to its last line, confirm.
    private static final int[] WHOLE_PAGE = {23, 22, 22, 22, 22, 22, 23};

    @Test
    public void smsSendsTheTextInChunksToTheTypedNumber() {
        // Three DPAD_DOWN presses pick another page of the first branch.
        toReader(20, 20, 20);
        // KEYCODE_7 opens the SMS screen.
        step(14);
        step(WHOLE_PAGE);
        SmsComposeView sms = (SmsComposeView) app.current();
        // More than 420 characters makes sure the text needs at least two messages.
        assertTrue(sms.messageText.length() > 420);
        // KEYCODE_1, _2 and _3 type the number "123", and center sends it on the worker thread.
        step(8, 9, 10, 23);
        await(() -> !sms.workerThread.isAlive());
        StringBuilder sent = new StringBuilder();
        for (ShadowSmsManager.TextMultipartParams message : app.sentSms) {
            assertEquals("123", message.getDestinationAddress());
            sent.append(String.join("", message.getParts()));
        }
        // The count is a ceiling division: a 900-character text gives (900 + 419) / 420 = 3
        // messages.
        assertEquals((sms.messageText.length() + 419) / 420, app.sentSms.size());
        assertEquals(sms.messageText, sent.toString());
        assertTrue(sms.sentOk && sms.messageShown && !sms.sending);
    }

    @Test
    public void emailRefusesAnAddressWithoutAtThenTheServerAnswersSentAndAlreadySent() throws Exception {
        // Port 0 lets the stub take a free port. Its first output line is "port N", so
        // substring(5) gives N.
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MailStub.java", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            BufferedReader stubOut = new BufferedReader(new InputStreamReader(stub.getInputStream()));
            String line = stubOut.readLine();
            // These JVM properties send the app's HTTP requests to the stub; the finally block
            // clears them so other tests use no proxy.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", line.substring(5));
            toReader();
            // KEYCODE_9 opens the e-mail screen, and two centers reach the compose form.
            step(16, 23, 23);
            ComposeView mail = (ComposeView) app.current();
            // This types "d" into field 0, then moves down and types "a@d" into field 1 by
            // multi-tap.
            type(10, 20, 9, 8, 8, 8, 8, 10);
            assertEquals("d", mail.editor.getText(0));
            assertEquals("a@d", mail.editor.getText(1));
            // With field 0 holding "d", which has no '@', key 1 (SOFT_LEFT) starts no upload and
            // shows no alert.
            step(1);
            assertFalse(mail.sending || mail.alertVisible);
            // After center and down, the typing is added to field 0, which becomes "d@d".
            step(23, 20);
            type(8, 8, 8, 8, 10);
            assertEquals("d@d", mail.editor.getText(0));
            step(1);
            await(() -> mail.alertVisible);
            // 2 follows the stub's '#' for a new text; sending the same text again gets '*' and
            // gives 3.
            assertEquals(2, mail.uploadResult);
            // The server read both address fields of the form.
            assertTrue(stubOut.readLine().contains(" s=d@d t=a@d "));
            step(23, 1);
            await(() -> mail.alertVisible);
            assertEquals(3, mail.uploadResult);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            stub.destroy();
        }
    }

    @Test
    public void theEmailScreenRotatedPaintsItsLabelsForTheNewLayout() {
        toReader();
        step(16, 23, 23);
        ComposeView mail = (ComposeView) app.current();
        app.rotate();
        app.settle();
        assertEquals(470, AppState.screenWidth);
        // Painting the screen again for the layout it now has changes nothing.
        Bitmap rotated = AppState.screenBitmap.copy(Bitmap.Config.ARGB_8888, false);
        mail.redraw();
        assertTrue(rotated.sameAs(AppState.screenBitmap));
    }

    @Test
    public void emailFieldsStartANewLetterAfterADeleteOrAFieldChange() {
        toReader();
        step(16, 23, 23);
        ComposeView mail = (ComposeView) app.current();
        // KEYCODE_3 and _2 give "da". The star (17) deletes a letter, and the next 2 starts a new
        // "a" instead of cycling to "b". After DPAD_DOWN, the 2 again starts a new letter in field
        // 1.
        type(10, 9, 17, 9, 20, 9);
        assertEquals("da", mail.editor.getText(0));
        assertEquals("a", mail.editor.getText(1));
    }

    @Test
    public void saveShowsTheFailureWithoutACardAndWritesThePageTextWithOne() throws Exception {
        toReader();
        NoteSaver.basePath = "";
        // With storage reported as removed, the save can only fail and show its message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // KEYCODE_8 opens the save screen.
        step(15);
        step(WHOLE_PAGE);
        LineSelectView save = (LineSelectView) app.current();
        await(() -> save.messageShown);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, the same whole-page selection is made again.
        step(23, 21, 21, 21, 21, 21);
        step(WHOLE_PAGE);
        await(() -> save.messageShown);
        File[] files = new File(Environment.getExternalStorageDirectory(), AppState.appDir).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("Page1_"));
        // The expected text is page record 1, a single byte of -32, and the footer record, decoded
        // as the reader decodes records.
        byte[] page = app.kateb().storage.readRecord(1);
        byte[] footer = app.kateb().storage.readRecordFrom(1, "mth.da/2/4");
        byte[] payload = new byte[page.length + 1 + footer.length];
        System.arraycopy(page, 0, payload, 0, page.length);
        payload[page.length] = -32;
        System.arraycopy(footer, 0, payload, page.length + 1, footer.length);
        // The file is read as UTF-16 to compare it with the decoded text.
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_16);
        assertEquals(TextUtil.decodeText(payload, AppState.recordRtl), text);
    }

    @Test
    public void aNoteSavedToAFileShowsEachOutcome() {
        toReader();
        NoteSaver.basePath = "";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The first line into a new note (tools menu, notes), then the note from the tools frame.
        step(23, 20, 20, 23, 20, 23, 23, 23);
        step(23, 23, 23, 9, 16, 23, 23, 23);
        step(2, 2, 2, 2, 21, 23, 23, 20, 23);
        KatebPageView note = (KatebPageView) app.current();
        step(8); // key 1 only turns back a page: SMS is key 7
        assertSame(note, app.current());
        // The first save fails with storage removed; the second, after mounting, must write one
        // file named Note_ that is longer than 2 bytes.
        step(15);
        await(() -> note.overlayShown);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        step(23, 15);
        await(() -> note.overlayShown);
        File[] files = new File(Environment.getExternalStorageDirectory(), AppState.appDir).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("Note_") && files[0].length() > 2);
    }
}
