/*
 * Animates the main menu's frame strip on each timer tick, moving frameStartX toward a target one
 * frame width right or left of the centered start while rightHeld or leftHeld is set. When the
 * target is reached it snaps frameStartX back to the centered start, rotates the frames, reloads
 * the center icon, redraws, clears the held and open flags and stops the timer. autoAdvance then
 * either starts the next queued move from the view's moveQueue or, when a tap was handled and no
 * move started, calls handleAction(1). All state lives in fields of the MainMenuView passed in.
 */
package prilavel.com.kateb;

import java.util.TimerTask;

/** Incremental scroll step run by a timer. */
final class FrameSlideTask extends TimerTask {

    /**
     * The view whose frameStartX, flags and move queue this task reads and changes on every tick.
     */
    private MainMenuView menuView;

    public FrameSlideTask(MainMenuView menuView) {
        this.menuView = menuView;
    }

    /** Runs once the view has finished sliding — triggers the next queued move. */
    private void autoAdvance() {
        boolean noPending = true;
        // A queued move is taken only while menuOpen is false and moveCount is positive. run
        // clears menuOpen just before calling here.
        if (!menuView.menuOpen && menuView.moveCount > 0) {
            noPending = false;
            byte move = menuView.moveQueue[0];
            System.out.println(" tmp  : " + move);
            // Values other than 1 and -1 start no scroll but are still counted off the queue.
            if (move == 1) {
                menuView.scrollRight();
            } else if (move == -1) {
                menuView.scrollLeft();
            }
            menuView.moveCount--;
            MainMenuView.shiftMoveQueue(menuView);
        }
        // clearTapHandled and handleAction(1) run only when this call started no queued move.
        if (menuView.tapHandled && noPending) {
            MainMenuView.clearTapHandled(menuView);
            menuView.handleAction(1);
        }
    }

    @Override
    public final void run() {

        // Slide the frames to the right.
        if (menuView.rightHeld){
            // Example: screenWidth 480 and frameWidth 200. The centered start is (480-200)/2 =
            // 140, so the target is 200+140 = 340.
            int target = menuView.frameWidth + (menuView.screenWidth - menuView.frameWidth) / 2;
            int speed  = MainMenuView.computeStep(target - menuView.frameStartX);
            // A zero step would leave frameStartX unchanged and stall the slide, so 2 is used
            // instead.
            if (speed == 0) speed = 2;
            menuView.frameStartX += speed;
            // An overshoot past the target does not matter, because frameStartX is snapped back to
            // the centered start (140 in the example) below.
            if (menuView.frameStartX >= target) {
                // Slide finished — settle on the new frame.
                menuView.frameStartX = (menuView.screenWidth - menuView.frameWidth) / 2;
                MainMenuView.rotateFramesRight(menuView);
                menuView.loadCenterIcon();
                BaseView.postInvalidateRect(0, 0, menuView.getWidth(), menuView.getHeight());
                menuView.refresh();
                MainMenuView.clearRightHeld(menuView);
                MainMenuView.clearMenuOpen(menuView);
                // The flags are cleared and the timer stopped before autoAdvance, so a queued move
                // starts a fresh slide from the settled state.
                MainMenuView.stopFrameTimer(menuView);
                autoAdvance();
                return;
            }
            // The slide is not finished: redraw the whole view and let the timer call run again.
            BaseView.postInvalidateRect(0, 0, menuView.getWidth(), menuView.getHeight());
            menuView.refresh();
            return;
        }

        // Slide the frames to the left.
        if (menuView.leftHeld) {
            // With the same numbers, the target is 140-200 = -60, one frame width left of center.
            int target = (menuView.screenWidth - menuView.frameWidth) / 2 - menuView.frameWidth;
            int speed  = MainMenuView.computeStep(menuView.frameStartX - target);
            if (speed == 0) speed = 2;
            menuView.frameStartX -= speed;
            if (menuView.frameStartX <= target) {
                // Slide finished — settle on the new frame.
                menuView.frameStartX = (menuView.screenWidth - menuView.frameWidth) / 2;
                MainMenuView.rotateFramesLeft(menuView);
                menuView.loadCenterIcon();
                BaseView.postInvalidateRect(0, 0, menuView.getWidth(), menuView.getHeight());
                menuView.refresh();
                MainMenuView.clearLeftHeld(menuView);
                MainMenuView.clearMenuOpen(menuView);
                MainMenuView.stopFrameTimer(menuView);
                autoAdvance();
                return;
            }
            BaseView.postInvalidateRect(0, 0, menuView.getWidth(), menuView.getHeight());
            menuView.refresh();
        }
    }
}
