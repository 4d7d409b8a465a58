/*
 * When run, passes its GroupListView to the static GroupListView.finishLoading.
 */
package prilavel.com.kateb;

final class ListTask implements Runnable {

    private GroupListView view;

    ListTask(GroupListView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        GroupListView.finishLoading(view);
    }
}
