package prilavel.com.kateb;

final class ListTask implements Runnable {

    private ListScreen view;

    ListTask(ListScreen view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.resetSelection();
    }
}
