package prilavel.com.kateb;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Listens for the activation reply by SMS. Its SmsReceiver hands it the text of each incoming
 * message, and the text goes on to the ActivationManager when it starts with the sender filter.
 */
final class SmsListener {
    SmsReceiver receiver = new SmsReceiver(this);
    private String senderFilter = "";
    private ActivationManager listener;

    // Hands a received text to the listener when it passes the filter.
    static void deliver(SmsListener smsListener, String text) {
        if (text.startsWith(smsListener.senderFilter)) {
            smsListener.listener.parseCommand(text);
        }
    }

    public final void setSenderFilter(String filter) {
        this.senderFilter = filter;
    }

    public final void setListener(ActivationManager manager) {
        this.listener = manager;
    }

    public final void registerReceiver() {
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // From API 33 the receiver must say it takes broadcasts from outside the app.
        if (Build.VERSION.SDK_INT >= 33) {
            AppState.activity.registerReceiver(this.receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            AppState.activity.registerReceiver(this.receiver, filter);
        }
    }

    // Ends listening. The receiver drops itself after the first message, so it may already be
    // gone.
    public final void signal() {
        try {
            AppState.activity.unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
