package prilavel.com.kateb;

import java.util.TimerTask;

/**
 * FrameRenderer's timed refresh: ends the pending refresh and redraws the frame's view.
 */
final class FrameRefreshTask extends TimerTask {
    private FrameRenderer renderer;

    FrameRefreshTask(FrameRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        this.renderer.stop();
    }
}
