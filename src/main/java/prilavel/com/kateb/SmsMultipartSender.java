package prilavel.com.kateb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Sends message as a multipart SMS on its own thread. The destination is fixed at construction:
 * the default destination in send mode, otherwise the number typed into numberField.
 */
final class SmsMultipartSender extends Thread {
    private String message = "";
    private SmsComposeView owner;
    private String destination;

    public SmsMultipartSender(SmsComposeView owner, String message) {
        this.owner = owner;
        this.destination = this.owner.isSendMode ? AppState.defaultDestination : this.owner.numberField.getText(0);
        this.message = message;
    }

    @Override
    public final void run() {
        SmsManager smsManager = SmsManager.getDefault();
        System.out.println(" byteMessage  ---------- : " + this.message);
        ArrayList<String> parts = smsManager.divideMessage(this.message);
        Intent intent = new Intent("SENT_SMS");
        PendingIntent sentIntent = PendingIntent.getBroadcast(AppState.activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        // The list has a single sent intent for all the parts.
        sentIntents.add(sentIntent);
        // The receiver is registered on every run and before sending, so the sent broadcast cannot
        // arrive unheard. The owner is left to unregister it.
        // From API 33 the receiver must say who may reach it: the report comes from this app's PendingIntent.
        if (Build.VERSION.SDK_INT >= 33) {
            AppState.activity.registerReceiver(this.owner.smsReceiver, new IntentFilter("SENT_SMS"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            AppState.activity.registerReceiver(this.owner.smsReceiver, new IntentFilter("SENT_SMS"));
        }
        smsManager.sendMultipartTextMessage(this.destination, null, parts, sentIntents, null);
    }
}
