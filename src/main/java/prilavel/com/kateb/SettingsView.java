/*
 * A settings screen that keeps one state byte and routes every key, gesture and redraw through it.
 * Its first draw shows a progress indicator and starts a SettingsLoadTask thread, and
 * finishLoading builds the menu, renders it and ends loading. Each screen is painted into the
 * shared AppState.screenBitmap by drawScreen, and onDraw only copies that bitmap to the canvas.
 * Touch gestures become key codes for handleKey, which moves between the main menu, the option
 * lists, the adjustable panels and the colour palette, then back to the main menu.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * Settings screen driven by state: 0 main menu, 1 text sub view, 2, 5 and 7 option lists, 3, 4 and
 * 6 key-adjusted panels, 8 colour palette.
 */
public final class SettingsView extends BaseView {
	private TextPageRenderer subView;
	private SelectionCursor palette;
	private PagedListView menu;
	/**
	 * Maps each visible main menu row to its 1-based item number; rebuilt by setupMenu in state 0.
	 */
	private byte[] order;
	/**
	 * Screen shown again when back is pressed in the main menu.
	 */
	private BaseView parent;
	private byte state = 0;
	/**
	 * Main menu row last confirmed; setupMenu selects it again whenever the main menu is rebuilt.
	 */
	private byte selected = 0;
	/**
	 * While loading is true, keys are ignored and onDraw shows the overlay.
	 * loadStarted marks that loading already started, so it starts only once.
	 */
	boolean loading = true;
	boolean loadStarted = false;

	public SettingsView(BaseView parentView) {
		super();
		AppState.activity.getApplication();
		setOnKeyListener(this.keyListener);
		this.parent = parentView;
		// The activity's shared list view, re-initialised by setupMenu for every list state.
		this.menu = AppState.activity.listView;
	}

	/**
	 * In state 0 this leaves to the parent view; in any other state it returns to the main menu
	 * and drops the sub view and palette.
	 */
	private void goBack() {
		// Any pending task on the shared list is released before the screen changes.
		this.menu.releasePendingTask();
		// Every exit from the palette reapplies the style at PageRenderer.styleIndex, including
		// the one that follows commit on confirm.
		if (this.state == 8) {
			AppState.activity.pageRenderer.setStyle(PageRenderer.styleIndex);
		}
		if (this.state == 0) {
			// Settings are saved before returning to the parent.
			new StateStore().save();
			AppState.activity.showScreen(this.parent);
		} else {
			// Both are created anew on entry to their states, so clearing them here loses nothing.
			this.subView = null;
			this.palette = null;
			this.state = 0;
			setupMenu();
			drawScreen();
			postInvalidateRect(0, 0, getWidth(), getHeight());
		}
	}

	// Finishes the loading phase: builds and renders the menu, then shows it.
	static void finishLoading(SettingsView view) {
		// The two advance calls step the progress indicator around the menu build and the render.
		AppState.activity.progress.advance();
		view.setupMenu();
		AppState.activity.progress.advance();
		view.drawScreen();
		// Clearing loading lets handleKey react and lets onDraw copy the buffer.
		view.loading = false;
		view.loadStarted = false;
		postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
	}

	/**
	 * Paints the frame, title 9 and the content for the current state into AppState.screenBitmap;
	 * nothing reaches the screen until a later invalidate lets onDraw copy it.
	 */
	final void drawScreen() {
		Bitmap buffer = AppState.screenBitmap;
		Canvas bufferCanvas = new Canvas(buffer);
		AppState.activity.mainMenu.drawFrame(bufferCanvas, false);
		AppState.activity.screenFrame.drawTitle(bufferCanvas, 9);
		// Panel states 3, 4 and 6 draw their own board and state 8 draws the palette; every other
		// state, state 1 included, paints the list. The first soft key argument differs per group:
		// 0, 1 or 5.
		if ((this.state == 3) || (this.state == 4) || (this.state == 6)) {
			if (this.state == 3) {
				SpeedSlider.draw(bufferCanvas);
			} else if (this.state == 4) {
				VolumeSlider.drawBoard(bufferCanvas);
			} else {
				KatebPanel.drawPanel(bufferCanvas);
			}
			AppState.activity.screenFrame.drawSoftKeys(bufferCanvas, (byte) 0, (byte) 0, (byte) 3);
		} else if (this.state == 8) {
			this.palette.draw(bufferCanvas);
			AppState.activity.screenFrame.drawSoftKeys(bufferCanvas, (byte) 1, (byte) 0, (byte) 3);
		} else {
			this.menu.paint(bufferCanvas);
			AppState.activity.screenFrame.drawSoftKeys(bufferCanvas, (byte) 5, (byte) 0, (byte) 3);
		}
	}

	/**
	 * Fills the shared list for states 0, 2, 5 and 7; other states only reset the list offset.
	 * Every list gets the same height, the screen height less two margins and 10.
	 */
	final void setupMenu() {
		this.menu.setBackgroundRes(PagedListView.colorHighlight);
		this.menu.setSelectionRes(PagedListView.colorNormal);
		byte[][] labels;
		if (this.state == 0) {
			byte[][] items = new byte[7][];
			items[0] = new byte[] {24, 27, 85, -33, 98, 110, 111};
			items[1] = new byte[] {50, 33, 11, 21, 1, 23, -33, 72, 95, 55, 113, -33, 102, 110, 33, 11};
			items[2] = new byte[] {61, 21, 1, 23, -33, 54, 13, 102, 41, -33, 9, 27, 10, 102, 1, 12, -33, -33, 21, 6, 112};
			items[3] = new byte[] {21, 33, 62, 0, 23, -33, 72, 11, 0};
			items[4] = new byte[] {3, 58, 16, -33, 9, 27, 10, 102, 1, 12};
			items[5] = new byte[] {5, 25, 17, 33, 111, -33, 24, 27, 12, -33, 72, 95, 55, 113, -33, 24, 22, 1, 32, 16};
			items[6] = new byte[] {5, 25, 17, 33, 111, -33, 12, 24, 105, -33, 98, 110, 111};
			labels = items;
			// order maps each visible menu row to its item number (1-based)
			this.order = new byte[labels.length];
			this.order[0] = 1;
			this.order[1] = 2;
			this.order[2] = 3;
			this.order[3] = 7;
			byte count = 4;
			// Items 1, 2, 3 and 7 always show, then item 4 if either option flag is set, 5 if the
			// toggle flag is set and 6 if KatebPanel is enabled. For example, levelOptionFlag 1,
			// toggleOptionFlag 0 and KatebPanel enabled give order {1, 2, 3, 7, 4, 6} and count 6;
			// the array of seven always has room, as count reaches at most 7.
			if ((AppState.levelOptionFlag != 0) || (AppState.toggleOptionFlag != 0)) {
				this.order[count] = 4;
				++count;
			}
			if (AppState.toggleOptionFlag != 0) {
				++count;
				this.order[(count - 1)] = 5;
			}
			if (KatebPanel.enabled) {
				++count;
				this.order[(count - 1)] = 6;
			}
			byte[][] visibleItems = new byte[count][];
			// Row n shows labels[order[n] - 1], so with the order above the rows are items 0, 1,
			// 2, 6, 3 and 5.
			for (int n = 0; n < visibleItems.length; n++) {
				visibleItems[n] = labels[(this.order[n] - 1)];
			}
			labels = visibleItems;
			this.menu.init(this, labels.length, AppState.screenHeight - AppState.margin * 2 - 10);
			this.menu.setTexts(labels);
			this.menu.setSelected(this.selected);
		} else if (this.state == 2) {
			byte[][] items = new byte[2][];
			items[0] = new byte[] {24, 27, 102, 33, 1};
			items[1] = new byte[] {15, 27, 24, 31, -33, 0, 12, 32, 103, 66, 27, 23};
			labels = items;
			this.menu.init(this, labels.length, AppState.screenHeight - AppState.margin * 2 - 10);
			this.menu.setTexts(labels);
			// The list opens on the option currently stored.
			this.menu.setSelected(InfoPanel.selectedOption);
		} else if (this.state == 5) {
			byte[][] items = new byte[2][];
			items[0] = new byte[] {18, 88, 1, 108};
			items[1] = new byte[] {91, 33, 13, 18, 88, 1, 108};
			labels = items;
			this.menu.init(this, labels.length, AppState.screenHeight - AppState.margin * 2 - 10);
			this.menu.setTexts(labels);
			// Row 0 means enabled and row 1 disabled; the confirm branch in handleKey writes it
			// back the same way.
			if (PageChecker.enabled) {
				this.menu.setSelected(0);
			} else {
				this.menu.setSelected(1);
			}
		}
		if (this.state == 7) {
			byte[][] items = new byte[2][];
			items[0] = new byte[] {5, 92, 33, 33, 13, -33, 12, 24, 105, -33, 21, 6, 112};
			items[1] = new byte[] {5, 92, 33, 33, 13, -33, 12, 24, 105, -33, 0, 87, 13, 0, 35};
			labels = items;
			this.menu.init(this, labels.length, AppState.screenHeight - AppState.margin * 2 - 10);
			this.menu.setTexts(labels);
		}
		this.menu.resetOffset();
	}

	/**
	 * Keys are ignored while loading. In a sub screen the key goes to that screen first; if it
	 * takes the key the screen is redrawn and handling stops, otherwise the key falls through to
	 * the shared back, confirm and move handling.
	 */
	protected final void handleKey(int key) {
		if (this.loading) {
			return;
		}
		// the active sub screen gets the key first
		if (this.state == 1) {
			// State 1 only invalidates; it does not repaint the buffer through drawScreen.
			if (this.subView.handleKey(key)) {
				postInvalidateRect(0, 0, getWidth(), getHeight());
				return;
			}
		} else if (this.state == 3) {
			if (SpeedSlider.adjustSpeed(key)) {
				drawScreen();
				postInvalidateRect(0, 0, getWidth(), getHeight());
				return;
			}
		} else if (this.state == 4) {
			if (VolumeSlider.handleKey(key)) {
				drawScreen();
				postInvalidateRect(0, 0, getWidth(), getHeight());
				return;
			}
		} else if (this.state == 6) {
			if (KatebPanel.adjustLevel(key)) {
				drawScreen();
				postInvalidateRect(0, 0, getWidth(), getHeight());
				return;
			}
		} else if (this.state == 8) {
			if (this.palette.moveByKey(key)) {
				drawScreen();
				postInvalidateRect(0, 0, getWidth(), getHeight());
				return;
			}
		}
		// Codes -22, 2 and 4 go back; -21, 1 and 23 confirm; 19 and 20 move the list selection.
		if ((key == -22) || (key == 2) || (key == 4)) {
			goBack();
		} else if ((key == -21) || (key == 1) || (key == 23)) {
			// Confirm does nothing in the panel states 3, 4 and 6; only back leaves them.
			if ((this.state != 4) && (this.state != 6) && (this.state != 3)) {
				this.menu.releasePendingTask();
				int index = this.menu.getSelected();
				if (this.state == 0) {
					// The row is remembered so the main menu reopens on it. order turns it into an
					// item: row 4 with order {1, 2, 3, 7, 4, 6} is item 4, the volume panel.
					this.selected = (byte) index;
					switch (this.order[this.selected]) {
					case 1:
						this.state = 1;
						this.subView = new TextPageRenderer(this);
						postInvalidateRect(0, 0, getWidth(), getHeight());
						break;
					case 2:
						this.state = 2;
						setupMenu();
						drawScreen();
						postInvalidateRect(0, 0, getWidth(), getHeight());
						break;
					case 3:
						this.state = 3;
						// The new instance is not kept; state 3 then draws and adjusts through
						// static SpeedSlider methods.
						new SpeedSlider();
						drawScreen();
						postInvalidateRect(0, 0, getWidth(), getHeight());
						break;
					case 4:
						this.state = 4;
						new VolumeSlider();
						drawScreen();
						postInvalidateRect(0, 0, getWidth(), getHeight());
						break;
					case 5:
						this.state = 5;
						setupMenu();
						drawScreen();
						postInvalidateRect(0, 0, getWidth(), getHeight());
						break;
					case 6:
						this.state = 6;
						new KatebPanel();
						drawScreen();
						postInvalidateRect(0, 0, getWidth(), getHeight());
						break;
					case 7:
						this.state = 7;
						setupMenu();
						drawScreen();
						postInvalidateRect(0, 0, getWidth(), getHeight());
						break;
					default:
						break;
					}
					// Returning here keeps the tail below from resetting the state to 0.
					return;
				}
				if (this.state == 7) {
					int choice = this.menu.getSelected();
					// A fresh palette is made each time state 7 is confirmed.
					this.palette = new SelectionCursor();
					// Row 0 turns the palette inverted; row 1 does not.
					boolean inverted = choice == 0;
					this.palette.setInverted(inverted);
					this.state = 8;
					drawScreen();
					postInvalidateRect(0, 0, getWidth(), getHeight());
					return;
				}
				if (this.state == 8) {
					// The choice is committed before goBack, which returns to the main menu.
					this.palette.commit();
					goBack();
					return;
				}
				// States 2 and 5 store the confirmed row; they, and state 1, then return to the
				// main menu.
				if (this.state == 2) {
					InfoPanel.selectedOption = (byte) index;
				} else if (this.state == 5) {
					if (index == 0) {
						PageChecker.enabled = true;
					} else {
						PageChecker.enabled = false;
					}
				}
				this.state = 0;
				setupMenu();
				drawScreen();
				postInvalidateRect(0, 0, getWidth(), getHeight());
			}
		} else if (key == 19) {
			this.menu.movePrevious();
			drawScreen();
			postInvalidateRect(0, 0, getWidth(), getHeight());
		} else if (key == 20) {
			this.menu.moveNext();
			drawScreen();
			postInvalidateRect(0, 0, getWidth(), getHeight());
		}
	}

	protected final void handleKeyRepeat(int key) {
		// Auto-repeats act like fresh presses, so holding a key keeps moving the selection or
		// changing a panel value.
		handleKey(key);
	}

	private View.OnKeyListener keyListener = new MenuKeyListener(this);

	@Override
	protected final void onDraw(Canvas canvas) {
		// The first draw while loading shows progress with 3 and starts the load thread, setting
		// loadStarted so later draws only paint the indicator.
		if (this.loading) {
			if (this.loadStarted) {
				AppState.activity.progress.draw(canvas);
			} else {
				this.loadStarted = true;
				AppState.activity.progress.show(this, 3);
				new Thread(new SettingsLoadTask(this)).start();
			}
		} else {
			AppState.activity.painter.drawBitmap(canvas, AppState.screenBitmap, 0, 0);
			// The selection is drawn over the copied buffer while the list has a pending task,
			// except in state 3.
			if (this.menu.hasPendingTask() && (this.state != 3)) {
				this.menu.drawSelection(canvas);
			}
		}
	}

	@Override
	protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		// Acts only for the current screen at full screen size and after loading.
		if ((AppState.activity.currentScreen() == this) && (width == AppState.screenWidth) && (height == AppState.screenHeight) && (!this.loading)) {
			AppState.activity.mainMenu.initSize(width, height, this, 2);
			switch (this.state) {
			// Sub view and palette lay themselves out again; any other state restarts loading, so
			// the next draw starts a new load thread that rebuilds the menu.
			case 1:
				this.subView.initLayout();
				break;
			case 8:
				this.palette.layout();
				drawScreen();
				break;
			default:
				this.loading = true;
				this.loadStarted = false;
				break;
			}
			postInvalidateRect(0, 0, getWidth(), getHeight());
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		int x = Math.round(event.getX());
		int y = Math.round(event.getY());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The down point is stored in the gesture detector before any palette handling.
			AppState.activity.gestureDetector.setDownPoint(x, y);
			if ((this.state == 8) && (this.palette.touchAt(x, y))) {
				drawScreen();
				postInvalidateRect(0, 0, getWidth(), getHeight());
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!AppState.activity.gestureDetector.isSwipeDetected()) {
				AppState.activity.gestureDetector.setCurrentPoint(x, y);
				switch (AppState.activity.gestureDetector.detectGesture()) {
				// Gesture 20, when no swipe was detected: in the palette it moves the cursor;
				// otherwise a tap on the selected row confirms it and a tap on another row
				// redraws, or in state 1 resets the sub view position.
				case 20:
					if (this.state == 8) {
						if (this.palette.touchAt(x, y)) {
							drawScreen();
							postInvalidateRect(0, 0, getWidth(), getHeight());
						}
						break;
					}
					int selectedIndex = this.menu.getSelected();
					int touchedIndex = this.menu.indexAt(x, y);
					if (touchedIndex != -1) {
						// tapping the already selected row confirms it
						if (touchedIndex == selectedIndex) {
							handleKey(23);
							break;
						}
						if (this.state == 1) {
							this.subView.resetPosition();
						} else {
							drawScreen();
						}
						postInvalidateRect(0, 0, getWidth(), getHeight());
					}
					break;
				// Gestures 31, 32 and 33 are sent as keys 1, 23 and 2: two confirm codes and one
				// back code.
				case 31:
					handleKey(1);
					break;
				case 32:
					handleKey(23);
					break;
				case 33:
					handleKey(2);
					break;
				default:
					break;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			AppState.activity.gestureDetector.moveCurrentPoint(x, y);
			// In state 8, dragging moves the palette cursor instead of producing gestures.
			if (this.state == 8) {
				if (this.palette.touchAt(x, y)) {
					drawScreen();
					postInvalidateRect(0, 0, getWidth(), getHeight());
				}
				break;
			}
			switch (AppState.activity.gestureDetector.detectGesture()) {
			// While moving outside the palette, gestures 21 to 24 become keys 20, 22, 19 and 21.
			case 21:
				handleKey(20);
				break;
			case 22:
				handleKey(22);
				break;
			case 23:
				handleKey(19);
				break;
			case 24:
				handleKey(21);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// Every touch event is consumed.
		return true;
	}
}
