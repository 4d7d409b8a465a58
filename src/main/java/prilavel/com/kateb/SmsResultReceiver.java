package prilavel.com.kateb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports the result of one SMS send. Result -1 is Activity.RESULT_OK, and any other code counts
 * as failure.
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
            case -1:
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
