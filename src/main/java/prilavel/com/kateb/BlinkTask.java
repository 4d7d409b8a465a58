package prilavel.com.kateb;

final class BlinkTask implements Runnable {
    private TextEditor editor; // Target TextEditor

    BlinkTask(TextEditor textEditor) {
        editor = textEditor;
    }

    // --- Run task: toggle cursor visibility and redraw view ---
    @Override
    public final void run() {
        // Flips the cursor and reschedules editor.blinkTask in 1000 ms, so each run sets up the
        // next blink.
        editor.cursorVisible = !editor.cursorVisible; // Toggle visibility

        BaseView view = editor.listener;
        view.postInvalidateRect(0, 0, view.getWidth(), view.getHeight());

        AppState.activity.postDelayed(editor.blinkTask, 1000L); // Schedule next blink
    }
}
