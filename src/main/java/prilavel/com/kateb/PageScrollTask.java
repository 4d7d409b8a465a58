package prilavel.com.kateb;

import java.util.TimerTask;

/** Incremental scroll step run by a timer. */
final class PageScrollTask extends TimerTask {

    private MainMenuView reader;

    public PageScrollTask(MainMenuView reader) {
        this.reader = reader;
    }

    /** Runs once the view has finished sliding — triggers the next queued move. */
    private void autoAdvance() {
        // Queued moves replay only while the menu is closed. Each call consumes moveQueue[0] and
        // shifts the queue. 1 scrolls right, -1 scrolls left, and any other value is dropped
        // without scrolling.
        boolean noPending = true;
        if (!reader.menuOpen && reader.moveCount > 0) {
            noPending = false;
            byte tmp = reader.moveQueue[0];
            System.out.println(" tmp  : " + (int) tmp);
            if (tmp == 1) {
                reader.scrollRight();
            } else if (tmp == -1) {
                reader.scrollLeft();
            }
            reader.moveCount--;
            MainMenuView.shiftMoveQueue(reader);
        }
        // clearTapHandled and handleAction(1) run only when this call started no queued move.
        if (reader.tapHandled && noPending) {
            MainMenuView.clearTapHandled(reader);
            reader.handleAction(1);
        }
    }

    @Override
    public final void run() {

        // Slide the frames to the right.
        if (reader.rightHeld){
            // Rightward target is one frame width past the centered start. Example: screen 480,
            // frame 400 gives start 40 and target 440.
            int target = reader.frameWidth + (reader.screenWidth - reader.frameWidth) / 2;
            int speed  = MainMenuView.computeStep(target - reader.frameStartX);
            // When computeStep yields 0, a step of 2 keeps the slide moving so it always reaches
            // the target.
            if (speed == 0) speed = 2;
            reader.frameStartX += speed;
            if (reader.frameStartX >= target) {
                // Slide finished — settle on the new frame.
                reader.frameStartX = (reader.screenWidth - reader.frameWidth) / 2;
                MainMenuView.rotateFramesRight(reader);
                reader.loadCenterIcon();
                BaseView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
                reader.refresh();
                MainMenuView.clearRightHeld(reader);
                MainMenuView.clearMenuOpen(reader);
                MainMenuView.stopFrameTimer(reader);
                autoAdvance();
                return;
            }
            BaseView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
            reader.refresh();
            return;
        }

        // Slide the frames to the left.
        if (reader.leftHeld) {
            // Leftward target is one frame width left of the centered start. With screen 480 and
            // frame 400 that is -360.
            int target = (reader.screenWidth - reader.frameWidth) / 2 - reader.frameWidth;
            int speed  = MainMenuView.computeStep(reader.frameStartX - target);
            if (speed == 0) speed = 2;
            reader.frameStartX -= speed;
            if (reader.frameStartX <= target) {
                // Slide finished — settle on the new frame.
                reader.frameStartX = (reader.screenWidth - reader.frameWidth) / 2;
                MainMenuView.rotateFramesLeft(reader);
                reader.loadCenterIcon();
                BaseView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
                reader.refresh();
                MainMenuView.clearLeftHeld(reader);
                MainMenuView.clearMenuOpen(reader);
                MainMenuView.stopFrameTimer(reader);
                autoAdvance();
                return;
            }
            BaseView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
            reader.refresh();
        }
    }
}
