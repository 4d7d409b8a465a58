package prilavel.com.kateb;

final class ScrollTicker implements Runnable {
    private PagedListView owner;
    int offset; // Current scroll offset
    int limit;  // Scroll distance after which the offset resets
    byte buffer[];

    public ScrollTicker(PagedListView list) {
        owner = list;
        offset = 0;
        buffer = null;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    public final int getLimit() {
        return limit;
    }

    public final int getOffset() {
        return offset;
    }

    // --- Runnable implementation: handles scrolling animation ---
    @Override
    public final void run() {
        // Moves 2 pixels per run: left for left-to-right, right when right-to-left or mirrored.
        if (!AppState.rightToLeft && !AppState.nativeRtl)
            offset -= 2;
        else
            offset += 2;

        // Check bounds and reset offset if needed
        if ((!AppState.rightToLeft && !AppState.nativeRtl && -offset >= limit) ||
                (AppState.rightToLeft || AppState.nativeRtl) && offset >= limit)
            offset = 0;

        // Request redraw of the scroll view
        BaseView view = owner.view;
        view.postInvalidateRect(0, 0, view.getWidth(), view.getHeight());

        owner.view.refresh();
        // Schedules owner.pendingTask again in 100 ms, which keeps the ticker running.
        AppState.activity.postDelayed(owner.pendingTask, 100L);
    }
}
