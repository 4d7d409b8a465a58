/*
 * Draws a five-button audio control strip into an offscreen bitmap and turns touches and key codes
 * into playback, track and volume actions. Input arrives through onTouch and onKey, which either
 * move the selected button or act on it. After each state change, drawBoard repaints the bitmap
 * and the page view is asked to invalidate so the strip shows again. Track changes go through the
 * page view's previousPage or nextPage and then loadTrack, which clears running, so callers
 * restore it and call startPlayback. startPlayback rewinds and plays, and when the timer is
 * enabled it posts a PeriodicTask on the activity; the stop paths remove that task with
 * releaseTimer.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;

/**
 * Five-button strip drawn into an offscreen bitmap, with buttons numbered 1 to 5 from left (or top
 * in landscape). Button 1 toggles play, 2 goes to the previous track, 3 to the next track, 4
 * restarts, and 5 toggles volumeMode so the arrow keys change the volume.
 */
public final class AudioStrip implements MediaPlayer.OnCompletionListener {
   /**
    * Sized by initBoard, which allocates a new bitmap on every call, so getBitmap should be read
    * again after recalculateSize.
    */
   private Bitmap buffer;
   private int boardWidth;
   private int boardHeight;
   /**
    * Width of one button, boardWidth / 5 and even after initBoard; drawing and the touch-to-button
    * mapping both divide by it.
    */
   private int cellWidth;
   /**
    * Half of the smaller of cellWidth and boardHeight, recomputed on every drawBoard.
    */
   private int iconSize;
   /**
    * Kept in 1 to 5; moveForward and moveBackward wrap around at both ends.
    */
   private byte selected = 1;
   /**
    * While set, drawBoard shows a square on button 1 instead of the play triangle.
    */
   private boolean running = false;
   private int trackId;
   private boolean volumeMode = false;
   SoundPlayer soundPlayer = null;
   private boolean timerEnabled = false;
   /**
    * Task posted on the activity, or null when nothing is scheduled.
    */
   private PeriodicTask timer;
   /**
    * Captured once at construction; startPlayback reads lineTotal, atEnd and linesPerPage from it.
    */
   PageRenderer renderer;

   public AudioStrip() {
      this.renderer = AppState.activity.pageRenderer;
      this.soundPlayer = new SoundPlayer();
      // Builds and draws the bitmap right away, so AppState.screenWidth, AppState.screenHeight and
      // ScreenFrame.bottomHeight must already be set.
      this.initBoard();
   }

   /**
    * Does nothing when no task is scheduled; nulling the field lets startPlayback create a fresh
    * task.
    */
   private void releaseTimer() {
      if (this.timer != null) {
         AppState.activity.removeCallbacks(this.timer);
         this.timer = null;
      }

   }

   private void moveForward() {
      // While button 5 is selected in volumeMode, the arrows step the volume by 10 instead of moving
      // the selection, so the selection stays on 5 until volumeMode is toggled off. Starting from a
      // multiple of 10, the level stops at 100.
      if (this.selected == 5 && this.volumeMode) {
         if (VolumeSlider.level < 100) {
            VolumeSlider.level += 10;
            // The player volume changes only when AppState.soundMode is nonzero, but the stored
            // level and the drawn bars change either way.
            if (AppState.soundMode != 0) {
               this.soundPlayer.setVolume(VolumeSlider.level);
            }
         }
      } else if (this.selected < 5) {
         ++selected;
      } else {
         // From button 5 outside volumeMode, the selection wraps to 1.
         this.selected = 1;
      }

   }

   /**
    * Mirror of moveForward: in volumeMode on button 5 the level drops by 10 and, starting from a
    * multiple of 10, stops at 0; otherwise the selection moves down and wraps from 1 to 5.
    */
   private void moveBackward() {
      if (this.selected == 5 && this.volumeMode) {
         if (VolumeSlider.level >= 10) {
            VolumeSlider.level -= 10;
            if (AppState.soundMode != 0) {
               this.soundPlayer.setVolume(VolumeSlider.level);
            }
         }
      } else if (this.selected > 1) {
         --this.selected;
      } else {
         this.selected = 5;
      }

   }

   private void initBoard() {
      // Uses the shorter screen side, trimmed to a multiple of 5: for example 723 becomes 720, and
      // 1080 stays 1080.
      int calculatedWidth = AppState.screenWidth < AppState.screenHeight ? AppState.screenWidth : AppState.screenHeight;
      if (calculatedWidth % 5 != 0) {
         calculatedWidth -= calculatedWidth % 5;
      }

      // each of the five cells must have an even width
      if (calculatedWidth / 5 % 2 != 0) {
         // Drops one pixel per cell when the cell width is odd: 725 gives cells of 145, so the
         // width becomes 144 * 5 = 720.
         calculatedWidth = (calculatedWidth / 5 - 1) * 5;
      }

      // The height follows the bottom frame height, rounded down to even, so 101 becomes 100.
      int calculatedHeight = ScreenFrame.bottomHeight;
      if (calculatedHeight % 2 != 0) {
         --calculatedHeight;
      }

      this.cellWidth = calculatedWidth / 5;
      this.boardHeight = calculatedHeight;
      this.boardWidth = calculatedWidth;
      this.buffer = Bitmap.createBitmap(calculatedWidth, calculatedHeight, Bitmap.Config.ARGB_8888);
      this.drawBoard();
   }

   /**
    * Loads the given track and clears both volumeMode and running. Callers that want playback to
    * continue must set running again. The returned height is what the reader stores as
    * stripHeight.
    */
   public final int loadTrack(int trackId) {
      // Also redraws the bitmap but does not invalidate the page view; callers do that after
      // restoring running.
      this.trackId = trackId;
      this.soundPlayer.loadTrack(this.trackId);
      this.volumeMode = false;
      this.running = false;
      this.drawBoard();
      return this.boardHeight;
   }

   public final void start() {
      // Restarts from the beginning: if playback is already running, the player and timer are
      // stopped first so startPlayback begins a fresh run.
      if (this.running) {
         if (this.soundPlayer.player != null) {
            this.soundPlayer.player.stop();
         }

         this.releaseTimer();
      }

      // Set before drawing so button 1 already shows the square when the view repaints.
      this.running = true;
      this.drawBoard();
      this.startPlayback();
      PageView reader = AppState.activity.pageView;
      PageView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
   }

   public final void setTimerEnabled(boolean enabled) {
      this.timerEnabled = enabled;
   }

   public final boolean onTouch(int x, int y) {
      byte button = -1;
      // Touches are ignored unless the page view shows audio.
      if (AppState.activity.pageView.audioShown) {
         // In portrait the strip is centered horizontally just above the bottom frame, and the
         // cell under x is the button. Example: screenWidth 1080 and boardWidth 1080 put the left
         // edge at 0, so x = 500 gives 500 / 216 + 1 = 3.
         if (!AppState.landscape && x > (AppState.screenWidth - this.boardWidth) / 2 && x < (AppState.screenWidth - this.boardWidth) / 2 + this.boardWidth && y > AppState.screenHeight - ScreenFrame.bottomHeight - this.boardHeight && y < AppState.screenHeight - ScreenFrame.bottomHeight) {
            button = (byte)((x - (AppState.screenWidth - this.boardWidth) / 2) / this.cellWidth + 1);
         } else if (AppState.landscape && x > 0 && x <= this.boardHeight && y > (AppState.screenHeight - ScreenFrame.bottomHeight - this.boardWidth) / 2 && y < (AppState.screenHeight - ScreenFrame.bottomHeight - this.boardWidth) / 2 + this.boardWidth) {
            // In landscape the strip runs down the left edge, boardHeight wide and centered
            // vertically above the bottom frame, so the cell is picked from y.
            button = (byte)((y - (AppState.screenHeight - ScreenFrame.bottomHeight - this.boardWidth) / 2) / this.cellWidth + 1);
         }
      }

      boolean handled;
      if (button != -1) {
         // A tap on the already selected button activates it through the same path as key code 23;
         // a tap on another button only moves the selection.
         if (button == this.selected) {
            this.onKey(23);
         } else {
            this.selected = button;
            this.drawBoard();
            PageView reader = AppState.activity.pageView;
            PageView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
         }

         handled = true;
      } else {
         handled = false;
      }

      return handled;
   }

   /**
    * Rewinds the scroll bar and the renderer to 0 before playing, and removes any pending task
    * first so only one is posted at a time.
    */
   public final void startPlayback() {
      this.releaseTimer();
      AppState.activity.scrollBar.scrollTo(0);
      AppState.activity.pageRenderer.seekTo(0);
      this.soundPlayer.play();
      // If the player is still null after play, nothing is scheduled and running keeps its
      // previous value.
      if (this.soundPlayer.player != null) {
         if (this.timerEnabled) {
            // Integer division, so renderer.lineTotal must be nonzero. For example, 200 / 50 = 4
            // with linesPerPage 2 schedules 4 * 2 * 1000 = 8000.
            int duration = this.soundPlayer.getDuration() / this.renderer.lineTotal;
            System.out.println(" TimePerLine : " + duration);
            // No task is posted once the renderer reports atEnd.
            if (!this.renderer.atEnd) {
               // A result of 0 or less, for example when the duration is shorter than lineTotal,
               // falls back to 4.
               if (duration <= 0) {
                  duration = 4;
               }

               this.releaseTimer();
               if (this.timer == null) {
                  this.timer = new PeriodicTask(this);
               }

               AppState.activity.postDelayed(this.timer, duration * this.renderer.linesPerPage * 1000);
            }
         }

         this.running = true;
         AppState.activity.pageView.redraw();
      }

   }

   public final boolean onKey(int keyCode) {
      boolean handled = false;
      // Returns whether the key was consumed. Codes -22, -21, 1, 2 and 4 are swallowed only while
      // running. 19 and 20 move the selection only in landscape, and 21 and 22 only in portrait,
      // matching the touch layout. 23 acts on the selected button and is always consumed.
      switch(keyCode) {
      case -22:
      case -21:
      case 1:
      case 2:
      case 4:
         if (this.running) {
            handled = true;
         }
         break;
      case 19:
         if (AppState.landscape) {
            this.moveBackward();
            this.drawBoard();
            PageView reader = AppState.activity.pageView;
            PageView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
            handled = true;
         }
         break;
      case 20:
         if (AppState.landscape) {
            this.moveForward();
            this.drawBoard();
            PageView reader = AppState.activity.pageView;
            PageView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
            handled = true;
         }
         break;
      case 21:
         if (!AppState.landscape) {
            this.moveBackward();
            this.drawBoard();
            PageView reader = AppState.activity.pageView;
            PageView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
            handled = true;
         }
         break;
      case 22:
         if (!AppState.landscape) {
            this.moveForward();
            this.drawBoard();
            PageView reader = AppState.activity.pageView;
            PageView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
            handled = true;
         }
         break;
      case 23:
         switch(this.selected) {
         case 1:
            this.togglePlay();
            break;
         case 2:
            // Captured before loadTrack clears running, so the new track plays only if the old one
            // was playing.
            boolean wasRunning = this.running;
            // Nothing changes unless the page view actually moves back; the old sound is stopped
            // before the new track loads.
            if (AppState.activity.pageView.previousPage()) {
               this.soundPlayer.stop();
               if (AppState.activity.pageView.audioShown) {
                  AppState.activity.pageView.stripHeight = this.loadTrack(AppState.activity.pageView.getBookId());
                  if (wasRunning) {
                     this.running = true;
                     this.startPlayback();
                  }

                  this.drawBoard();
                  PageView reader = AppState.activity.pageView;
                  PageView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
               } else {
                  // No audio for the new track: stop, and report a strip height of 0.
                  this.running = false;
                  this.releaseTimer();
                  this.drawBoard();
                  AppState.activity.pageView.stripHeight = 0;
               }
            }
            break;
         case 3:
            this.nextTrack();
            break;
         case 4:
            this.start();
            break;
         case 5:
            // Only changes what the direction keys do; the level itself is left as it is.
            this.volumeMode = !this.volumeMode;
            this.drawBoard();
            PageView reader = AppState.activity.pageView;
            PageView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
         }

         handled = true;
      }

      return handled;
   }

   /**
    * Same sequence as the back button in onKey, but through nextPage. When there is no next page
    * nothing changes. Otherwise the old sound stops, the new track loads, and playback resumes
    * only if it was running before.
    */
   public final void nextTrack() {
      boolean wasRunning = this.running;
      if (AppState.activity.pageView.nextPage()) {
         this.soundPlayer.stop();
         if (AppState.activity.pageView.audioShown) {
            AppState.activity.pageView.stripHeight = this.loadTrack(AppState.activity.pageView.getBookId());
            if (wasRunning) {
               this.running = true;
               this.startPlayback();
            }

            this.drawBoard();
            PageView reader = AppState.activity.pageView;
            PageView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
         } else {
            // Without audio on the new page, the strip reports height 0 and drops the timer; the
            // page view is not invalidated here.
            this.running = false;
            this.releaseTimer();
            this.drawBoard();
            AppState.activity.pageView.stripHeight = 0;
         }
      }

   }

   /**
    * Flips running first so drawBoard shows the matching icon. Starting goes through
    * startPlayback, which rewinds to the beginning. Stopping stops the player and removes the
    * pending task.
    */
   public final void togglePlay() {
      this.running = !this.running;
      PageView reader;
      if (this.running) {
         this.drawBoard();
         this.startPlayback();
         reader = AppState.activity.pageView;
         PageView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
      } else {
         if (this.soundPlayer.player != null) {
            this.soundPlayer.player.stop();
         }

         this.drawBoard();
         this.releaseTimer();
         reader = AppState.activity.pageView;
         PageView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
      }

   }

   public final void drawBoard() {
      // Icons are half the smaller of cell width and strip height: cellWidth 216 and boardHeight
      // 100 give iconSize 50. Each icon is centered in its cell with offsets (cellWidth -
      // iconSize) / 2 and (boardHeight - iconSize) / 2.
      int controlSize = this.cellWidth < this.boardHeight ? this.cellWidth : this.boardHeight;
      Canvas canvas = new Canvas(this.buffer);
      AppState.activity.painter.setColor(KeyboardPanel.colorFace);
      AppState.activity.painter.fillRect(canvas, 0, 0, this.boardWidth, this.boardHeight);
      this.iconSize = controlSize / 2;

      // button 1: play triangle, or a square while running
      if (this.selected == 1) {
         AppState.activity.painter.setColor(KeyboardPanel.colorSelected);
      } else {
         AppState.activity.painter.setColor(0);
      }

      if (!this.running) {
         AppState.activity.painter.fillTriangle(canvas, (this.cellWidth - this.iconSize) / 2, (this.boardHeight - this.iconSize) / 2, (this.cellWidth - this.iconSize) / 2 + this.iconSize, this.boardHeight / 2,
               (this.cellWidth - this.iconSize) / 2, (this.boardHeight - this.iconSize) / 2 + this.iconSize);
      } else {
         AppState.activity.painter.fillRect(canvas, (this.cellWidth - this.iconSize) / 2, (this.boardHeight - this.iconSize) / 2, this.iconSize, this.iconSize);
      }

      // button 2: left-pointing triangle with a bar
      if (this.selected == 2) {
         AppState.activity.painter.setColor(KeyboardPanel.colorSelected);
      } else {
         AppState.activity.painter.setColor(0);
      }

      AppState.activity.painter.fillTriangle(canvas, this.cellWidth + (this.cellWidth - this.iconSize) / 2, this.boardHeight / 2, this.cellWidth + (this.cellWidth - this.iconSize) / 2 + this.iconSize,
            (this.boardHeight - this.iconSize) / 2, this.cellWidth + (this.cellWidth - this.iconSize) / 2 + this.iconSize, (this.boardHeight - this.iconSize) / 2 + this.iconSize);
      AppState.activity.painter.fillRect(canvas, this.cellWidth + (this.cellWidth - this.iconSize) / 2 - 2, (this.boardHeight - this.iconSize) / 2, 2, this.iconSize);

      // button 3: right-pointing triangle with a bar
      if (this.selected == 3) {
         AppState.activity.painter.setColor(KeyboardPanel.colorSelected);
      } else {
         AppState.activity.painter.setColor(0);
      }

      AppState.activity.painter.fillTriangle(canvas, this.cellWidth * 2 + (this.cellWidth - this.iconSize) / 2, (this.boardHeight - this.iconSize) / 2,
            this.cellWidth * 2 + (this.cellWidth - this.iconSize) / 2, (this.boardHeight - this.iconSize) / 2 + this.iconSize,
            this.cellWidth * 2 + (this.cellWidth - this.iconSize) / 2 + this.iconSize, this.boardHeight / 2);
      AppState.activity.painter.fillRect(canvas, this.cellWidth * 2 + (this.cellWidth - this.iconSize) / 2 + this.iconSize + 2, (this.boardHeight - this.iconSize) / 2, 2, this.iconSize);

      // button 4: looping arrow
      if (this.selected == 4) {
         AppState.activity.painter.setColor(KeyboardPanel.colorSelected);
      } else {
         AppState.activity.painter.setColor(0);
      }

      // Three 2-pixel bars form the top, right and bottom of a loop, and a triangle reaching 6
      // pixels around the bottom-left corner makes the arrowhead.
      AppState.activity.painter.fillRect(canvas, this.cellWidth * 3 + (this.cellWidth - this.iconSize) / 2, (this.boardHeight - this.iconSize) / 2, this.iconSize, 2);
      AppState.activity.painter.fillRect(canvas, this.cellWidth * 3 + (this.cellWidth - this.iconSize) / 2 + this.iconSize - 2, (this.boardHeight - this.iconSize) / 2, 2, this.iconSize);
      AppState.activity.painter.fillRect(canvas, this.cellWidth * 3 + (this.cellWidth - this.iconSize) / 2, (this.boardHeight - this.iconSize) / 2 + this.iconSize, this.iconSize, 2);
      AppState.activity.painter.fillTriangle(canvas, this.cellWidth * 3 + (this.cellWidth - this.iconSize) / 2 - 6, (this.boardHeight - this.iconSize) / 2 + this.iconSize,
            this.cellWidth * 3 + (this.cellWidth - this.iconSize) / 2, (this.boardHeight - this.iconSize) / 2 + this.iconSize - 6,
            this.cellWidth * 3 + (this.cellWidth - this.iconSize) / 2, (this.boardHeight - this.iconSize) / 2 + this.iconSize + 6);

      // button 5: ten volume bars, the current level highlighted
      int barsX = this.cellWidth * 4;
      // Each cell is divided into 31 units: every one of the 10 bars is 2 units wide with a 1-unit
      // gap before it, which fills 30 units. Example: cellWidth 216 gives unit 6, 186 pixels of
      // bars and a left margin of (216 - 186) / 2 = 15.
      int unit = this.cellWidth / 31;
      int startX = barsX + (this.cellWidth - unit * 31) / 2;
      int baseY = (this.boardHeight - (unit * 2 + 20)) / 2 - 2;
      AppState.activity.painter.setColor(0);
      for (int bar = 0; bar < 10; bar++) {
         // Bar n starts at y = 2u + baseY + 20 - 2n and is 2n + 2u tall, so every bar ends at 4u +
         // baseY + 20 and each is 2 pixels taller than the one before.
         AppState.activity.painter.fillRect(canvas, bar * 3 * unit + unit + startX, unit * 2 + baseY + 20 - bar * 2, unit * 2, bar * 2 + unit * 2);
      }

      AppState.activity.painter.setColor(KeyboardPanel.colorSelected);
      // Colors level / 10 bars from the left, so level 70 highlights the first seven.
      for (int bar = 0; bar < VolumeSlider.level / 10; bar++) {
         AppState.activity.painter.fillRect(canvas, bar * 3 * unit + unit + startX, unit * 2 + baseY + 20 - bar * 2, unit * 2, bar * 2 + unit * 2);
      }

      // frame around the selected button
      AppState.activity.painter.setColor(0);
      AppState.activity.painter.useStroke();
      // useStroke switches the painter to outlines for this frame, which is inset 3 pixels on each
      // side of the selected cell.
      AppState.activity.painter.drawRoundRect(canvas, this.cellWidth * (this.selected - 1) + 3, 3, this.cellWidth - 6, this.boardHeight - 6, 5, 5);
   }

   public final Bitmap getBitmap() {
      return this.buffer;
   }

   /**
    * Rebuilds the bitmap for the current screen and bottom frame sizes and returns the new strip
    * height.
    */
   public final int recalculateSize() {
      this.initBoard();
      return this.boardHeight;
   }

   public final int getBoardWidth() {
      return this.boardWidth;
   }

   public final int getBoardHeight() {
      return this.boardHeight;
   }

   public final boolean isRunning() {
      return this.running;
   }

   /**
    * Redraws and repaints without changing running, but removes any pending task.
    */
   public final void refresh() {
      this.releaseTimer();
      this.drawBoard();
      PageView reader = AppState.activity.pageView;
      PageView.postInvalidateRect(0, 0, reader.getWidth(), reader.getHeight());
   }

   public final boolean isTimerEnabled() {
      return this.timerEnabled;
   }

   @Override
   public final void onCompletion(MediaPlayer player) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
}
