/*
 * Handles an incoming SMS broadcast by building one string from every message body, followed by
 * the raw bytes of every PDU. It hands that string to its `SmsListener` through
 * `SmsListener.deliver` and then unregisters the listener's receiver, so only one delivery is
 * handled per registration.
 */
package prilavel.com.kateb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

final class SmsReceiver extends BroadcastReceiver {
    private SmsListener responder;

    SmsReceiver(SmsListener listener) {
        this.responder = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.v("ResponderService", "On Receive");
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle extras = intent.getExtras();
            StringBuilder builder = new StringBuilder();
            if (extras != null) {
                // The "pdus" extra holds one byte array per message part.
                Object[] pdus = (Object[]) extras.get("pdus");
                SmsMessage[] messages = new SmsMessage[pdus.length];

                int index;
                for (index = 0; index < pdus.length; ++index) {
                    Log.v("ResponderService", "FOUND MESSAGE");
                    messages[index] = SmsMessage.createFromPdu((byte[]) pdus[index]);
                    String body = messages[index].getDisplayMessageBody();

                    for (int position = 0; position < body.length(); ++position) {
                        // Each char goes through a byte, so only its low 8 bits survive,
                        // sign-extended. For example, 'é' (0xE9) becomes byte −23 and then char
                        // 0xFFE9.
                        builder.append((char) ((byte) body.charAt(position)));
                    }
                }

                // the raw PDU bytes are appended after the message bodies
                for (index = 0; index < pdus.length; ++index) {
                    byte[] pdu = (byte[]) pdus[index];
                    char[] chars = new char[pdu.length];
                    int length = pdu.length;

                    // Each raw byte is widened to a char with sign extension, the same way as the
                    // bodies.
                    for (int position = 0; position < length; ++position) {
                        chars[index] = (char) pdu[position];
                        builder.append(chars[index]);
                    }
                }

                Log.v("ReceivedTag", "Ok Received:" + builder);
                SmsListener.deliver(this.responder, builder.toString());
                // Unregistering happens only when extras were present.
                AppState.activity.unregisterReceiver(this.responder.receiver);
            }

        }
    }
}
