package prilavel.com.kateb;

import java.util.TimerTask;

/**
 * FrameRenderer's timed refresh: ends the pending refresh and redraws the frame's view.
 */
final class RedrawTask2 extends TimerTask {
    private FrameRenderer renderer;

    RedrawTask2(FrameRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        this.renderer.stop();
    }
}
