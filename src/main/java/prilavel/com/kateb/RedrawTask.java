package prilavel.com.kateb;

/**
 * KatebView3's first-draw loader: finishes the deferred page setup.
 */
final class RedrawTask implements Runnable {
    private KatebView3 view;

    RedrawTask(KatebView3 view) {
        this.view = view;
    }

    @Override
    public final void run() {
        KatebView3.access$000(this.view);
    }
}
