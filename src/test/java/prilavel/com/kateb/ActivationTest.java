/*
 * Robolectric tests that step the app to the activation screen and check that neither a typed code
 * nor an SMS reply changes AppState.activated from 1. The shows helper detects the message box by
 * scanning a screenshot for one pixel colour taken from its icon. deliverPdu builds the raw
 * incoming message that the second test broadcasts as a received SMS.
 */
package prilavel.com.kateb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/** The activation gate: frames 2-7 show the activation screen, which refuses every code. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * The device id the telephony shadow reports; the screen shows it as its code, and the left
     * soft key sends its bytes by SMS.
     */
    private static final String IMEI = "356938035643809";

    private static KatebView openActivation(AppDriver app) {
        // The device id is set before stepping to the screen, so screen.code can be checked
        // against it.
        TelephonyManager phone = (TelephonyManager) app.kateb().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId(IMEI);
        SettingsTest.step(app, 23);
        assertTrue(app.current() instanceof KatebView);
        KatebView screen = (KatebView) app.current();
        assertEquals(IMEI, screen.code);
        return screen;
    }

    /** A message box shows its icon: mth.ai for the alert (refusal), mth.ii for information. */
    private static boolean shows(String name, Bitmap shot) {
        Bitmap icon = ArrayUtil.loadBitmap("mth.th/mth.al/" + name);
        // Samples the icon at its horizontal centre, three quarters down (a 32 by 32 icon gives
        // pixel 16, 24), then returns true on the first screenshot pixel of that exact colour.
        int colour = icon.getPixel(icon.getWidth() / 2, icon.getHeight() * 3 / 4);
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                if (shot.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void frameFourShowsTheDeviceCodeAndATypedCodeIsRefused() {
        AppDriver app = SettingsTest.open(false);
        assertEquals(1, AppState.activated);
        KatebView screen = openActivation(app);
        // Before a code is submitted no alert icon shows, so the later match comes from the
        // refusal.
        assertFalse(shows("mth.ai", SettingsTest.draw(app)));
        SettingsTest.step(app, 8, 9, 10, 11, 23);
        assertTrue(shows("mth.ai", SettingsTest.draw(app)));
        assertEquals("", screen.data);
        assertEquals(1, AppState.activated);
        // The gate stays: back in the menu, frame 4 asks again.
        SettingsTest.step(app, 23, 4);
        assertTrue(app.current() instanceof MainMenuView);
        SettingsTest.step(app, 23);
        assertTrue(app.current() instanceof KatebView);
    }

    @Test
    public void anSmsReplyReachesParseCommandAndIsRefused() throws Exception {
        AppDriver app = SettingsTest.open(false);
        KatebView screen = openActivation(app);
        // The left soft key sends the device code by SMS and waits for the reply.
        SettingsTest.step(app, 1);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Polls up to 50 times at 100 ms, about five seconds in all, for the data SMS to go out.
        for (int i = 0; i < 50 && sms.getLastSentDataMessageParams() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(AppState.defaultDestination, sms.getLastSentDataMessageParams().getDestinationAddress());
        assertArrayEquals(IMEI.getBytes(), sms.getLastSentDataMessageParams().getData());
        // The device reports the request sent: the screen says it waits for the reply.
        app.settle();
        assertTrue(shows("mth.ii", SettingsTest.draw(app)));
        // Cleared so the check below sees only what the reply sets.
        ActivationManager.cachedToken = "";
        app.kateb().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu("5554", "ACT:KATEB,12345")}));
        app.settle();
        assertTrue(ActivationManager.cachedToken.startsWith("12345"));
        assertTrue(shows("mth.ai", SettingsTest.draw(app)));
        assertSame(screen, app.current());
        assertEquals(1, AppState.activated);
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body. */
    private static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per byte with the pair swapped: for "5554" the bytes are 0x55 and
        // 0x45; an odd-length number fills the last high nibble with 0xF.
        for (int i = 0; i < from.length(); i += 2) {
            int lo = from.charAt(i) - '0';
            int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(hi << 4 | lo);
        }
        pdu.write(0); // protocol
        pdu.write(0x08); // UCS-2
        // The seven-byte service-centre timestamp field.
        pdu.write(new byte[] {0x52, 0x10, 0x10, 0, 0, 0, 0}, 0, 7);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the length counts bytes: "ACT:KATEB,12345" has 15 characters, so it is 30.
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }
}
