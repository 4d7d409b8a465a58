/*
 * Reports a sent SMS back to its SmsSender through SmsSender.onSent, but only when the broadcast's
 * result code is Activity.RESULT_OK.
 */
package prilavel.com.kateb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SmsSentReceiver extends BroadcastReceiver {

    private SmsSender sender;

    SmsSentReceiver(SmsSender sender) {
        this.sender = sender;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Any other result code is ignored, so the sender hears nothing of a failed send.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                SmsSender.onSent(sender);
                break;
        }
    }
}
