/*
 * Calls SmsComposeView.refresh on its owner each time it runs.
 */
package prilavel.com.kateb;

final class RefreshTask implements Runnable {
    private SmsComposeView owner;

    RefreshTask(SmsComposeView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        SmsComposeView.refresh(this.owner);
    }
}
