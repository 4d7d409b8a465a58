package prilavel.com.kateb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

final class SmsSender extends Thread {
    Object owner;
    private String text = "";
    private byte[] data = null;
    private String destination;
    private boolean isData;
    BroadcastReceiver sentReceiver = new SmsSentReceiver(this);
    private String port;

    public SmsSender() {}

    // Called once the message has been sent: notifies the owner and drops the receiver.
    static void onSent(SmsSender sender) {
        ((KatebView) sender.owner).onSmsSent();
        // This must run once per registration in run, since a receiver that is not registered
        // cannot be removed.
        AppState.activity.unregisterReceiver(sender.sentReceiver);
    }

    public final void setOwner(Object owner) {
        this.owner = owner;
    }

    public final void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * Once set, isData stays true for this sender, since there is no setter that clears it.
     */
    public final void setData(byte[] data) {
        this.isData = true;
        this.data = data;
    }

    public final void setPort(String port) {
        this.port = port;
    }

    /** The body of a text message, sent when setData has not been called. */
    public final void setText(String text) {
        this.text = text;
    }

    @Override
    public final void run() {
        SmsManager smsManager = SmsManager.getDefault();
        boolean registered = false;
        try {
            Intent intent = new Intent("SENT_SMS");
            PendingIntent sentIntent = PendingIntent.getBroadcast(AppState.activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            // From API 33 the receiver must say who may reach it: the report comes from this app's PendingIntent.
            if (Build.VERSION.SDK_INT >= 33) {
                AppState.activity.registerReceiver(this.sentReceiver, new IntentFilter("SENT_SMS"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                AppState.activity.registerReceiver(this.sentReceiver, new IntentFilter("SENT_SMS"));
            }
            registered = true;
            if (this.isData) {
                // The port must parse as a short, so values above 32767 or non-numeric ones throw
                // NumberFormatException. That exception is caught below, and nothing is sent.
                smsManager.sendDataMessage(this.destination, null, Short.valueOf(this.port), this.data, sentIntent, null);
            } else {
                smsManager.sendTextMessage(this.destination, null, this.text, sentIntent, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing was sent, so no sent report comes to remove the receiver.
            if (registered)
                AppState.activity.unregisterReceiver(this.sentReceiver);
        }
    }
}
