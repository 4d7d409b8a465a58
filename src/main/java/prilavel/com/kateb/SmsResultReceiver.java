package prilavel.com.kateb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports the result of one SMS send. Any result other than Activity.RESULT_OK counts as failure.
 */
final class SmsResultReceiver extends BroadcastReceiver {
    private SmsComposeView owner;

    SmsResultReceiver(SmsComposeView owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Unregisters on the first result, so each registration receives a single send result; before the
        // worker wakes, as the worker's next sender registers this same receiver again.
        AppState.activity.unregisterReceiver(this.owner.smsReceiver);
        switch(this.getResultCode()) {
            case Activity.RESULT_OK:
                this.owner.sentOk = true;
                this.owner.workerThread.wake();
                break;
            default:
                this.owner.sentOk = false;
                SmsComposeView.onSendFailed(this.owner);
                this.owner.workerThread.wake();
                break;
        }
    }
}
