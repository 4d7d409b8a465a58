package prilavel.com.kateb;

final class ListTask implements Runnable {

    private KatebView2 view;

    ListTask(KatebView2 view) {
        this.view = view;
    }

    @Override
    public final void run() {
        KatebView2.finishLoading(view);
    }
}
