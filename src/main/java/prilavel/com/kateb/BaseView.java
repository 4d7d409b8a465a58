/*
 * Base for the app's screens: each view uses the activity's application context and sends redraws
 * either straight to invalidate or through the activity's TaskWorker.
 */
package prilavel.com.kateb;

import android.view.View;

public class BaseView extends View {

    public BaseView() {
        super(AppState.activity.getApplicationContext());
    }

    public static void postInvalidateRect(int left, int top, int right, int bottom) {
        TaskWorker worker = AppState.activity.worker;
        worker.postRedraw(worker.new RedrawRequest(left, top, right, bottom));
    }

    public final void refresh() {
        // Only the thread named event-thread invalidates directly; any other thread queues a full
        // redraw on the worker.
        if ("event-thread".equals(Thread.currentThread().getName())) {
            invalidate(0, 0, this.getWidth(), this.getHeight());
        } else {
            AppState.activity.worker.redrawAll();
        }
    }
}
