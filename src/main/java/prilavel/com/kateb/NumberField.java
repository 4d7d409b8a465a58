/*
 * Edits a set of boxed numeric text fields from key codes and draws them with a blinking caret.
 * resetItems must run first, because it allocates the per-field arrays that setBounds, handleKey,
 * draw and the getters index. handleKey edits currentText, the selected field's text, and writes
 * it back to texts, while arrow codes move the selection and the caret rows. draw works out the
 * text padding once and paints each visible field with the tail of its text that fits. It records
 * that window for the selected field so the caret lands after it.
 */
package prilavel.com.kateb;

import android.graphics.Canvas;

public final class NumberField {
   private boolean[] visible;
   /**
    * Per field: {x, y, width, height, maximum length, entry mode}, where mode 1 takes digit keys
    * directly and any other value goes through digitMap.
    */
   private int[][] bounds;
   private String[] texts;
   /**
    * The window of the selected field's text that draw last showed, as a first char index and a
    * char count; the caret is placed from them.
    */
   private int selStart;
   private int selLength;
   /**
    * Inset on each side of the text, computed once by draw from the selected field's height and
    * then used for every field.
    */
   private int textPadding;
   private int contentWidth;
   /**
    * Vertical span of the caret line, updated whenever the selection or field 0's bounds change.
    */
   private int cursorTop;
   private int cursorBottom;
   private BlinkTimer blinkTask;
   boolean cursorVisible;
   private int selected;
   private String currentText;
   /**
    * Multi-tap state: when the last digit key was pressed, its base char, and which entry of its
    * digitMap row a quick repeat uses next.
    */
   private long lastKeyTime;
   private char lastChar;
   private int cycleIndex;
   /**
    * Chars per digit key, indexed by keyCode - 7; each row here has a single entry.
    */
   private char[][] digitMap;
   private FontRenderer font;
   private boolean blinking;
   BaseView listener;
   /**
    * Set until the first draw computes the padding, the content width and the caret rows.
    */
   private boolean needsLayout;

   public NumberField() {
      this.needsLayout = true;
      this.selStart = 0;
      this.selLength = 0;
      this.cursorVisible = false;
      this.selected = 0;
      this.currentText = "";
      this.lastChar = 32;
      this.blinking = false;
      this.digitMap = new char[][]{{'0'}, {'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}};
      this.font = AppState.activity.textPainter;
   }

   public final void handleKey(int keyCode) {
      switch(keyCode) {
      case -8:
      case 17:
         // Delete codes drop the last char and leave an empty text as it is.
         int len = this.currentText.length();
         if (len > 0) {
            this.currentText = this.currentText.substring(0, len - 1);
         }

         this.texts[this.selected] = this.currentText;
         break;
      case 19:
      case 21:
         // Moves to the previous field, wrapping from 0 to the last, and reloads that field's text
         // and caret rows.
         int wrapTo = this.bounds.length - 1;
         this.selected = this.selected > 0 ? this.selected - 1 : wrapTo;
         this.currentText = this.texts[this.selected];
         this.cursorTop = this.bounds[this.selected][1] + this.textPadding;
         this.cursorBottom = this.bounds[this.selected][1] + this.bounds[this.selected][3] - this.textPadding;
         break;
      case 20:
      case 22:
         int last = this.bounds.length - 1;
         // Moves to the next field, wrapping from the last back to 0.
         this.selected = this.selected < last ? this.selected + 1 : 0;
         this.currentText = this.texts[this.selected];
         this.cursorTop = this.bounds[this.selected][1] + this.textPadding;
         this.cursorBottom = this.bounds[this.selected][1] + this.bounds[this.selected][3] - this.textPadding;
         break;
      default:
         if (keyCode >= 7 && keyCode <= 16) {
            entry: {
               char lastKeyChar;
               // Mode 1 maps codes 7..16 straight to '0'..'9' (7 + 41 = 48, which is '0') and
               // appends only while the text is under the field's maximum length.
               if (this.bounds[this.selected][5] == 1) {
                  lastKeyChar = (char)(keyCode + 41);
                  if (this.currentText.length() < this.bounds[this.selected][4]) {
                     this.currentText = this.currentText + lastKeyChar;
                  }
               } else {
                  lastKeyChar = this.digitMap[keyCode - 7][0];
                  if (lastKeyChar == this.lastChar) {
                     // The same key again within 1000 ms replaces the last char with the
                     // cycleIndex entry of its row; with one-entry rows cycleIndex stays 0, so the
                     // digit replaces itself and the length stays the same.
                     if (System.currentTimeMillis() - this.lastKeyTime < 1000L) {
                        lastKeyChar = this.digitMap[keyCode - 7][this.cycleIndex];
                        this.currentText = this.currentText.substring(0, this.currentText.length() - 1);
                        this.cycleIndex = this.cycleIndex < this.digitMap[keyCode - 7].length - 1 ? this.cycleIndex + 1 : 0;
                     } else {
                        // After the timeout the same key counts as a new char, and a full field
                        // first drops its last char so the new one fits.
                        if (this.currentText.length() == this.bounds[this.selected][4]) {
                           this.currentText = this.currentText.substring(0, this.currentText.length() - 1);
                        }

                        this.cycleIndex = this.digitMap[keyCode - 7].length == 1 ? 0 : 1;
                     }

                     this.lastKeyTime = System.currentTimeMillis();
                  } else {
                     // A full field ignores the new key but still stores the current text.
                     if (this.currentText.length() == this.bounds[this.selected][4]) {
                        break entry;
                     }

                     this.lastChar = lastKeyChar;
                     this.lastKeyTime = System.currentTimeMillis();
                     this.cycleIndex = this.digitMap[keyCode - 7].length == 1 ? 0 : 1;
                  }

                  // With a maximum length of 4 and the text "123", key 12 appends '5' to give
                  // "1235"; a different digit key after that is stopped by the full-field check.
                  if (this.currentText.length() < this.bounds[this.selected][4]) {
                     this.currentText = this.currentText + lastKeyChar;
                  }
               }
            }

            this.texts[this.selected] = this.currentText;
         } else {
            // Any other key ends a multi-tap run, because ' ' never equals a digit, so the next
            // digit starts a new char.
            this.lastChar = ' ';
         }
      }

   }

   /**
    * Places field 0 only and switches it to mode 1; the caret rows use the current padding, which
    * stays 0 until the first draw.
    */
   public final void setBounds(int x, int y, int w, int h, int len) {
      this.bounds[0][0] = x;
      this.bounds[0][1] = y;
      this.bounds[0][2] = w;
      this.bounds[0][3] = h;
      this.bounds[0][4] = len;
      this.bounds[0][5] = 1;
      if (this.selected == 0) {
         this.cursorTop = this.bounds[this.selected][1] + this.textPadding;
         this.cursorBottom = this.bounds[this.selected][1] + this.bounds[this.selected][3] - this.textPadding;
      }

   }

   final void draw(Canvas canvas) {
      if (this.needsLayout) {
         byte charHeight = this.font.getCharHeight();
         // For example, height 21 and char height 12 give (21 - 12) / 2 = 4, which becomes 5
         // because 21 is odd.
         this.textPadding = (this.bounds[this.selected][3] - charHeight) / 2;
         if (this.bounds[this.selected][3] % 2 == 1) {
            ++this.textPadding;
         }

         this.contentWidth = this.bounds[this.selected][2] - this.textPadding * 2;
         this.cursorTop = this.bounds[this.selected][1] + this.textPadding;
         this.cursorBottom = this.bounds[this.selected][1] + this.bounds[this.selected][3] - this.textPadding;
         this.needsLayout = false;
      }

      for (int i = 0; i < this.bounds.length; ++i) {
         if (this.visible[i]) {
            AppState.activity.painter.reset();
            AppState.activity.painter.setColor(TextEditor.colorFill);
            AppState.activity.painter.fillRect(canvas, this.bounds[i][0], this.bounds[i][1], this.bounds[i][2], this.bounds[i][3]);
            AppState.activity.painter.setColor(TextEditor.colorCursor);
            AppState.activity.painter.drawRect(canvas, this.bounds[i][0], this.bounds[i][1], this.bounds[i][2], this.bounds[i][3]);
            int length = this.texts[i].length();
            this.contentWidth = this.bounds[i][2] - this.textPadding * 2;
            int start;
            int shown;
            if (this.font.measure(this.texts[i]) > this.contentWidth) {
               // Show only the longest tail of the text that fits.
               int count;
               // Grows the tail one char at a time until it stops fitting, so count - 1 chars is
               // the longest tail that fits; in "12345", where "345" fits but "2345" does not,
               // count stops at 4, so start is 2 and 3 chars show.
               for (count = 1; count <= length; ++count) {
                  String tail = this.texts[i].substring(length - count);
                  if (this.font.measure(tail) > this.contentWidth) {
                     break;
                  }
               }

               start = length - (count - 1);
               shown = count - 1;
            } else {
               start = 0;
               shown = length;
            }

            AppState.activity.painter.setColor(TextEditor.colorText);
            String visibleText = this.texts[i].substring(start, start + shown);
            int textX = this.bounds[i][0] + this.textPadding;
            int textY = this.bounds[i][1] + this.textPadding;
            this.font.drawText(canvas, visibleText, textX, textY, (byte)0);
            // Only the selected field's window is kept for placing the caret.
            if (i == this.selected) {
               this.selStart = start;
               this.selLength = shown;
            }
         }
      }

      if (this.blinking) {
         // The caret goes after the shown part of currentText, measured from selStart; the minimum
         // keeps the substring inside currentText when it is shorter than the window.
         int len = this.currentText.length() < this.selLength ? this.currentText.length() : this.selLength;
         int x = this.font.measure(this.currentText.substring(this.selStart, this.selStart + len)) + this.bounds[this.selected][0] + this.textPadding;
         // The caret is drawn only while blinking is on and cursorVisible holds.
         if (this.cursorVisible) {
            AppState.activity.painter.reset();
            AppState.activity.painter.setColor(TextEditor.colorText);
            AppState.activity.painter.drawLine(canvas, x, this.cursorTop, x, this.cursorBottom);
         }
      }

   }

   public final void setText(String s, int idx) {
      this.texts[idx] = s;
      // Keeps currentText in step so that later keys edit the new text.
      if (idx == this.selected) {
         this.currentText = s;
      }

   }

   public final void setListener(BaseView listener) {
      this.listener = listener;
   }

   /**
    * Leaves exactly one field: empty, visible, with zeroed bounds and mode 0 until setBounds runs;
    * always returns true.
    */
   public final boolean resetItems() {
      this.bounds = null;
      this.visible = null;
      this.texts = null;
      this.texts = new String[1];
      this.texts[0] = "";

      this.bounds = new int[1][6];
      this.visible = new boolean[1];
      this.visible[0] = true;

      return true;
   }

   /**
    * Field 0's x, or 0 when there are no fields.
    */
   public final int getX() {
      int x;
      if (this.bounds != null) {
         if (this.bounds.length > 0) {
            x = this.bounds[0][0];
         } else {
            x = 0;
         }
      } else {
         x = 0;
      }

      return x;
   }

   public final String getText(int index) {
      return this.texts[index];
   }

   public final int getY() {
      int y;
      if (this.bounds != null) {
         if (this.bounds.length > 0) {
            y = this.bounds[0][1];
         } else {
            y = 0;
         }
      } else {
         y = 0;
      }

      return y;
   }

   public final int getSelectedIndex() {
      return this.selected;
   }

   /**
    * Posts one BlinkTimer after 1000 ms unless one is already pending, so repeated calls do not
    * stack timers.
    */
   public final void startBlink() {
      this.blinking = true;
      if (this.blinkTask == null) {
         this.blinkTask = new BlinkTimer(this);
         AppState.activity.postDelayed(this.blinkTask, 1000L);
      }

   }

   /**
    * Removes any pending timer and clears the reference so that startBlink can post a new one.
    */
   public final void stopBlink() {
      this.blinking = false;
      if (this.blinkTask != null) {
         AppState.activity.removeCallbacks(this.blinkTask);
      }

      this.blinkTask = null;
   }
}
