/*
 * Shows a list screen for one of three stores, chosen by the open methods: type 0 with a new
 * RecordIndexStore, type 1 with the activity's shared TextIndexStore and type 2 with a new
 * NoteStore. In mode 0 it lists groups under a fixed add row. In mode 1 it lists the numbered
 * items of one group. In filing mode, choosing a group stores the entry given to an open...At
 * method. After an open method, the next onDraw starts a ListTask thread and shows progress until
 * finishLoading builds the list and clears initPending. Each state change repaints the shared back
 * buffer, onDraw copies it and adds overlays, and touch gestures are turned into the same key
 * codes that handleKey reads.
 */
package prilavel.com.kateb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public final class GroupListView extends BaseView{
	/**
	 * While initPending is true, handleKey ignores every key and onDraw shows progress instead of
	 * the list. threadStarted keeps onDraw from starting a second loader thread in that time.
	 * Leaving for a page view sets initPending again, so coming back here reloads the list.
	 */
	boolean initPending = true, threadStarted = false;
	/**
	 * selectedIndex is the chosen row of the group list, where row 0 is the add row, so the store
	 * index is selectedIndex - 1. selectedItem is the chosen row of the item list in mode 1, and
	 * setupList restores the selection from these two.
	 */
	private int selectedIndex = 0, selectedItem = 0;
	/**
	 * addingGroup and renamingGroup send keys to the name entry, awaitingReply marks an open
	 * delete question, showingDialog marks the filing result dialog, keyboardOpen shows the
	 * on-screen keyboard, and popupOpen means the list holds the action popup rows instead of the
	 * groups.
	 */
	private boolean addingGroup = false, renamingGroup = false, awaitingReply = false, showingDialog = false, keyboardOpen = false, popupOpen = false;
	private BaseView previousScreen;
	private PagedListView listView;
	private KeyboardPanel keyboard;
	private InfoPanel infoPanel;
	private FrameRenderer dialog;
	private TextInputView inputPanel;
	private RecordIndexStore groupStore;
	private TextIndexStore itemStore;
	private NoteStore noteStore;
	/**
	 * itemIds holds the ids of the open group's items, one per row of the mode 1 list;
	 * secondaryIds is a parallel array that is filled only for storage type 0.
	 */
	private int[] itemIds, secondaryIds;
	/**
	 * Mode 0 is the group list and mode 1 the item list; storageType 0, 1 and 2 are set by
	 * openBookmarks, openHighlights and openNoteList.
	 */
	private byte mode = 0, storageType = 0;
	private int panelX, panelY, panelWidth;
	private boolean filing = false;
	/**
	 * pendingData is the note data that type 2 files; savedState is the text of the group row
	 * chosen for the popup, loaded into the input panel when renaming.
	 */
	private byte[] pendingData, savedState;
	/**
	 * Only the open...At methods set anchor and these indexes, and they are passed to addEntry
	 * when filing. A value of -1 means unset.
	 */
	private int anchor, startIndex, endIndex, lastIndex;
	
	public GroupListView() {
		super();
		// keyListener is a field initializer, so it already holds its ListKeyListener by the time
		// the constructor body reaches this line.
		setOnKeyListener(keyListener);
		// The list, keyboard, info panel, dialog and text input are the activity's shared objects,
		// so the activity must have built them before this view is created.
		listView = AppState.activity.listView;
		keyboard = AppState.activity.keyboardPanel;
		infoPanel = AppState.activity.infoPanel;
		dialog = AppState.activity.frameRenderer;
		inputPanel = AppState.activity.textInput;
		mode = 0;
	}
	
	/**
	 * Clears the filing fields other than anchor, so the open...At caller sets only the ones its
	 * store uses.
	 */
	private void resetSelection() {
		pendingData = null;
		startIndex = -1;
		lastIndex = -1;
		endIndex = -1;
	}
	
	// Builds the list and its back buffer once the loader task runs, then leaves the loading state.
	static void finishLoading(GroupListView view) {
		AppState.activity.progress.advance();
		// setupList must run before renderToBuffer, which paints the list into the back buffer.
		// initPending is cleared after that, so onDraw only starts copying a finished buffer.
		view.setupList();
		AppState.activity.progress.advance();
		view.renderToBuffer();
		view.initPending = false;
		view.threadStarted = false;
		postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
	}
	
	/**
	 * Hides the info panel, drops both edit flags and empties the input, so the next add or rename
	 * starts from blank text.
	 */
	private void cancelEditing() {
		infoPanel.reset();
		infoPanel.hide();
		addingGroup = false;
		renamingGroup = false;
		inputPanel.clearText();
	}
	
	/**
	 * Sets awaitingReply. handleKey then treats the next back key as a refusal that rebuilds the
	 * list, and the next confirm key as consent to delete the selected group or item. Meanwhile
	 * onDraw draws the dialog instead of the selection.
	 */
	private void confirmDelete() {
		listView.releasePendingTask();
		dialog.setWidth(AppState.screenWidth - (AppState.margin * 2));
		awaitingReply = true;
		byte[] question =  { 34, 32, 1, -33, 2, 13, 0, 30, -33, 54, 60, 93, -33, 21, 81, 22, 118, 112, -33, 29, 66, 6, 33, 11, -43 };
		dialog.setup(this, question, (byte)2, (byte) 3);
	}
	
	/**
	 * Lays out a centered dialog with the text input inside it. For a 320 by 480 screen with
	 * margin 10 and line height 20, the input is 280 wide at x 20, panelY is (480 - 60) / 2 - 5 +
	 * 40 = 245, and the info panel top is 60 + 245 - 40 = 265.
	 */
	private void showNameEntry() {
		byte[] prompt = { 87, 25, 27, 0, 23, -33, 106, 13, 26, 28, -33, 8, 11, 32, 11, -33, -48 };
		infoPanel.show(this, (byte)17, (byte) 2);
		dialog.setWidth(AppState.screenWidth - (AppState.margin * 2));
		dialog.setExtraHeight(AppState.activity.textRenderer.lineHeight);
		int panelHeight = 3 * (AppState.activity.textRenderer.lineHeight);
		dialog.setup(this, prompt, (byte)2, (byte) 3);
		panelWidth = AppState.screenWidth - (AppState.margin * 4);
		panelX = (AppState.screenWidth - panelWidth) / 2;
		panelY = (((AppState.screenHeight - panelHeight) / 2) - 5) + (2 * AppState.activity.textRenderer.lineHeight);
		inputPanel.setBounds(this, panelX, panelY, panelWidth, false, true);
		inputPanel.activateMode();
		infoPanel.setTop((AppState.activity.textRenderer.lineHeight * 3) + panelY - 2 * AppState.activity.textRenderer.lineHeight);
		infoPanel.show();
	}
	
	/**
	 * Steps back one level: first the popup, then the add/rename panel, then from items back to
	 * groups, and only from the group list does it leave the screen. Stores 0 and 2 are closed
	 * only on leaving, because openBookmarks and openNoteList create a new one each time. The shared
	 * text index store is left open.
	 */
	private void goBack() {
		if (popupOpen) {
			popupOpen = false;
			// The popup replaced the list rows through listView.init, so the store rows are loaded
			// again before redrawing.
			setupList();
			renderToBuffer();
			postInvalidateRect(0, 0, getWidth(), getHeight());
		} else if (!addingGroup && !renamingGroup) {
			listView.releasePendingTask();
			// Only mode 0 leaves the screen; mode 1 returns to the group list with the opened
			// group row still selected.
			if (mode == 0) {
				switch (storageType) {
					case 0:
						groupStore.close();
						break;
					case 2:
						noteStore.clearDatabase();
						break;
				}
				AppState.activity.showScreen(previousScreen);
			} else if (mode == 1) {
				mode = 0;
				setupList();
				listView.setSelected(selectedIndex);
				renderToBuffer();
				postInvalidateRect(0, 0, getWidth(), getHeight());
			}
		} else {
			// While adding or renaming, back throws away the typed name without touching the
			// store.
			cancelEditing();
			postInvalidateRect(0, 0, getWidth(), getHeight());
		}
	}
	
	/**
	 * Row 0 of the group list is always the add row, so store group i sits at list row i + 1 and
	 * the stores are called with row - 1. Notes follow a different mapping, shown below.
	 */
	private void selectItem() {
		switch(mode) {
		case 0:
			listView.releasePendingTask();
			int row = listView.getSelected();
			selectedIndex = row;
			selectedItem = 0;
			switch(row) {
			case 0:
				addingGroup = true;
				showNameEntry();
				postInvalidateRect(0, 0, getWidth(), getHeight());
		  		return;
			default:
				if(!filing) {
					switch (storageType) {
						case 0:
							itemIds = groupStore.findMatches(row - 1);
							secondaryIds = groupStore.getSecondaryIds(row - 1);
							// A group with no items does not switch to mode 1, so the screen stays
							// on the group list.
							if (itemIds.length > 0) {
								mode = 1;
								setupList();
								renderToBuffer();
								postInvalidateRect(0, 0, getWidth(), getHeight());
							}
							break;
						case 1:
							itemIds = itemStore.findMatches(row - 1);
							if (itemIds.length > 0) {
								mode = 1;
								setupList();
								renderToBuffer();
								postInvalidateRect(0, 0, getWidth(), getHeight());
							}
							break;
						case 2:
							// Note data records follow the list record in the database, so list
							// row n maps straight to record slot n; row 1 is the second
							// record.
							byte[] noteData = noteStore.loadNoteData(row);
							if(noteData != null) {
								if(noteData.length > 0) {
									// Set before leaving, so that on return onDraw starts a fresh
									// load instead of copying the old buffer.
									initPending = true;
									KatebPageView note = new KatebPageView(AppState.activity, this, (byte) 18);
									note.openData(noteData);
									AppState.activity.showScreen(note);
								}
							}
							break;
					}
				} else {
					// In filing mode the pending entry is filed under the chosen group. A result
					// dialog then closes the screen on the next confirm key.
					boolean saved = false;
					switch (storageType) {
						case 0:
							// Type 0 passes anchor and lastIndex, and type 1 passes anchor,
							// startIndex and endIndex. Both use row - 1 because of the add row.
							saved = groupStore.addEntry(anchor, lastIndex, row - 1);
							break;
						case 1:
							saved = itemStore.addEntry(anchor, startIndex, endIndex, row - 1);
							break;
						case 2:
							byte[] noteData = noteStore.loadNoteData(row);
							byte[] merged;
							if (noteData != null) {
								if(noteData.length > 0) {
									// The pending data is appended to the stored data after a -32
									// byte. For example, 5 stored bytes and 3 pending bytes give 9
									// bytes, with -32 at index 5. Missing or empty stored data is
									// replaced by a copy of pendingData alone. Only openNoteListAt
									// sets pendingData, and it is the only way storage 2 enters
									// filing mode.
									merged = new byte[pendingData.length + noteData.length + 1];
									System.arraycopy(noteData, 0, merged, 0, noteData.length);
									merged[noteData.length] = -32;
									System.arraycopy(pendingData, 0, merged, noteData.length + 1, pendingData.length);
								} else {
									merged = new byte[pendingData.length];
									System.arraycopy(pendingData, 0, merged, 0, pendingData.length);
								}
							} else {
								merged = new byte[pendingData.length];
								System.arraycopy(pendingData, 0, merged, 0, pendingData.length);
							}
							
					    	saved = noteStore.saveNoteData(row, merged);
							break;
					}
					dialog.setWidth(AppState.screenWidth - (AppState.margin * 2));
					// With showingDialog set, handleKey ignores every key except the confirm keys,
					// which return to previousScreen.
					showingDialog = true;
					if (saved) {
						dialog.setup(this, new byte[] { 44, 37,  41, -33,   2,   1, -33,  21,  27,  18,  99,  33,  41, -33,   0, 24, 47,  1,  20, -33,  68, 11, -51}, (byte)2, (byte) 1);
					} else {
						dialog.setup(this, new byte[] { 44, 37,  41, -33,   0,  24, 47,   1,  20, -33,  24,  69, 11, -51}, (byte)1, (byte) 1);
					}
				}
				break;
			}
			break;
		case 1:
			listView.releasePendingTask();
			int idx, secidx;
			switch (storageType) {
				case 0:
					initPending = true;
					selectedItem = listView.getSelected();
					secidx = secondaryIds[selectedItem];
					idx = itemIds[selectedItem];
					AppState.activity.pageView.openAt(idx, AppState.totalRecords, secidx, this);
					AppState.activity.showScreen(AppState.activity.pageView);
					break;
				case 1:
					initPending = true;
					selectedItem = listView.getSelected();
					idx = itemIds[selectedItem];
					AppState.activity.pageView.openPage(idx, AppState.totalRecords, this);
					AppState.activity.showScreen(AppState.activity.pageView);
					break;
			}
			break;
		}
	}
	
	/**
	 * Redraws the whole back buffer: background, a title chosen by storage type, soft keys chosen
	 * by mode and filing state, then the list. onDraw only copies this buffer, so every state
	 * change needs this call before invalidating.
	 */
	final void renderToBuffer() {
		int title = 0;
		Bitmap buffer = AppState.screenBitmap; Canvas canvas = new Canvas(buffer);
		AppState.activity.mainMenu.drawFrame(canvas, false);
		switch (storageType) {
		case 0:
			title = 11;
			break;
		case 1:
			title = 18;
			break;
		case 2:
			title = 19;
			break;
		}
		AppState.activity.screenFrame.drawTitle(canvas, title);
		if (mode == 0) {
			if (filing)
				AppState.activity.screenFrame.drawSoftKeys(canvas, (byte)5, (byte)0, (byte)2);
			else
				AppState.activity.screenFrame.drawSoftKeys(canvas, (byte)4, (byte)5, (byte)3);
		} else if (mode == 1) {
			AppState.activity.screenFrame.drawSoftKeys(canvas, (byte)16, (byte)5, (byte)3);
		}
		drawContent();
	}
	
	/**
	 * Paints only the list over the back buffer; when listView.paint returns false, the whole
	 * screen is filled with the background color instead.
	 */
	private void drawContent() {
		Bitmap buffer = AppState.screenBitmap; Canvas canvas = new Canvas(buffer);
		if (!listView.paint(canvas)) {
			AppState.activity.painter.setColor(EditScreen.backgroundColor);
			AppState.activity.painter.fillRect(canvas, 0, 0, AppState.screenWidth, AppState.screenHeight);
		}
	}
	
	private void scrollPrevious() {
		listView.movePrevious();
		// While the popup is open only the list is repainted, which keeps the popup soft keys that
		// were drawn when it opened; otherwise the full frame is redrawn.
		if (!popupOpen)
			renderToBuffer();
		else
			drawContent();
		postInvalidateRect(0, 0, getWidth(), getHeight());
	}
	
	private void scrollNext() {
		listView.moveNext();
		if (!popupOpen)
			renderToBuffer();
		else
			drawContent();
		postInvalidateRect(0, 0, getWidth(), getHeight());
	}
	
	final void setupList() {
		// An emptied group falls back to the group list, which handleKey relies on after deleting
		// a group's last item.
		if (mode == 1 && itemIds.length == 0)
			mode = 0;
		// The group list always sets nativeRtl, while the item list copies languageRtl.
		if (mode == 0)
			AppState.nativeRtl = true;
		else if (mode == 1)
			AppState.nativeRtl = AppState.languageRtl;
		listView.setBackgroundRes(PagedListView.colorShadow);
		listView.setSelectionRes(PagedListView.colorNormal);
		int width = AppState.screenWidth; int height = AppState.screenHeight;
		// The list fills the space between the top and bottom bars: with a 480-high screen and
		// bars of 40 each, it is 400 high starting at y 40.
		listView.setBounds(this, 0, ScreenFrame.topHeight, width, height - (ScreenFrame.topHeight + ScreenFrame.bottomHeight), true, false);
		
		if(mode == 0) {
			byte[][] text = new byte[0][0];
			switch(storageType) {
			case 0:
				text = groupStore.getTitles();
				break;
			case 1:
				text = itemStore.getTitles();
				break;
			case 2:
				text = noteStore.getNoteList();
				break;
			}
			listView.setTexts(text);
			listView.setSelected(selectedIndex);
		} else {
			{
				// Each item row carries one number, its id, so itemIds {7, 12} become {{7}, {12}}.
				int[][] rows = new int[itemIds.length][1];
				for (int x = 0; x < itemIds.length; x++) {
					rows[x][0] = itemIds[x];
				}
				listView.setNumbers(rows);
			}
				
			byte[][][] text2 = {
				{
					{ 72, 95, 55, 113, -33},
					{-52, -33, 87, 25, 27, 0, 23, -48, -33}
				},
				{
					{-122, -111, -105, -107, -33},
					{-118, -103, -92, -100, -107, -48, -33}
				}
			};
			
			// The first pair of segments is used when languageRtl is true and the second pair
			// otherwise.
			byte[][] selectedText = text2[AppState.languageRtl ? 0 : 1];
			listView.setSegments(selectedText);
			listView.setSelected(selectedItem);
		}
		listView.resetOffset();
	}
	
	/**
	 * Picks a handler by state in a fixed order: nothing while loading, then the result dialog,
	 * the delete question, filing, the popup, the plain list and last the name entry. Codes -22, 2
	 * and 4 go back and 19 and 20 scroll. Codes -21, 1 and 23 confirm, except in the plain list,
	 * where 23 opens the row and -21 or 1 open the popup or the delete question.
	 */
	protected final void handleKey(int keyCode) {
		if(!initPending) {
			if (showingDialog) {
				switch (keyCode) {
					case -21:
					case 1:
					case 23:
						awaitingReply = false;
						showingDialog = false;
						AppState.activity.showScreen(previousScreen);
						break;
				}
			} else {
				if (awaitingReply) {
					switch (keyCode) {
						case -22:
						case 2:
						case 4:
							awaitingReply = false;
							setupList();
							renderToBuffer();
							break;
						case -21:
						case 1:
						case 23:
							awaitingReply = false;
							if (mode == 0) {
								switch (storageType) {
									case 0:
										groupStore.removeGroup(selectedIndex - 1);
										break;
									case 1:
										itemStore.removeGroup(selectedIndex - 1);
										break;
									case 2:
										noteStore.deleteNote(selectedIndex - 1);
										break;
								}
								setupList();
								// The selection moves one row up after a delete: deleting row 3
								// leaves row 2 selected, and deleting row 1 leaves the add row
								// selected.
								if (selectedIndex > 0) {
									listView.setSelected(selectedIndex - 1);
								} else {
									listView.setSelected(0);
								}
								renderToBuffer();
								postInvalidateRect(0, 0, getWidth(), getHeight());
							} else if (mode == 1) {
		        				// itemRow is read before the removal, and the item ids are fetched
		        				// again so the rows match the store.
		        				int itemRow = listView.getSelected();
								switch (storageType) {
									case 0:
										groupStore.removeItem(itemRow);
										itemIds = groupStore.findMatches(selectedIndex - 1);
										secondaryIds = groupStore.getSecondaryIds(selectedIndex - 1);
										break;
									case 1:
										itemStore.removeItem(itemRow);
										itemIds = itemStore.findMatches(selectedIndex - 1);
										break;
								}
								setupList();
								// If that was the last item, setupList has already switched to
								// mode 0, so the group row is selected again.
								if(itemIds.length == 0) {
									listView.setSelected(selectedIndex);
								} else {
									if(itemRow > 0) {
										listView.setSelected(itemRow - 1);
									} else {
										listView.setSelected(0);
									}
								}
									
								renderToBuffer();
								postInvalidateRect(0, 0, getWidth(), getHeight());
							}
							break;
					}
					postInvalidateRect(0, 0, getWidth(), getHeight());
				} else if (!addingGroup && !renamingGroup) {
					// In filing mode, -21 and 1 file the entry just as 23 does, and no popup is
					// offered.
					if (filing) {
						switch (keyCode) {
							case -22:
							case 2:
							case 4:
								goBack();
								break;
							case -21:
							case 1:
							case 23:
								selectItem();
								break;
							case 19:
								scrollPrevious();
								break;
							case 20:
								scrollNext();
								break;
						}
					} else if (popupOpen) {
						switch (keyCode) {
							case -22:
							case 2:
							case 4:
								goBack();
								break;
							case -21:
							case 1:
							case 23:
								// selectedIndex 0 means the popup had the single row built for the
								// add row, so any confirm opens the page for the current storage
								// type: page 5 for type 0, 6 for type 1 and 4 for type 2.
								if (selectedIndex == 0) {
									popupOpen = false;
									initPending = true;
									KatebPageView page = new KatebPageView(AppState.activity, this, (byte)5);
									int pageId = 4;
									if (storageType == 0) {
										pageId = 5;
									} else if (storageType == 2) {
										pageId = 4;
									} else if (storageType == 1) {
										pageId = 6;
									}
									page.openFile(pageId, 12, "mth.da/2/1");
									AppState.activity.showScreen(page);
									break;
								}
								// For group rows, popup row 0 deletes, row 1 renames and row 2
								// opens the same page as the add row's popup.
								int sel = listView.getSelected();
								listView.releasePendingTask();
								popupOpen = false;
								switch (sel) {
									case 0:
										popupOpen = false;
										setupList();
										renderToBuffer();
										confirmDelete();
										break;
									case 1:
										setupList();
										listView.setSelected(selectedIndex);
										renderToBuffer();
										renamingGroup = true;
										showNameEntry();
										listView.releasePendingTask();
										// savedState holds the group's text taken when the popup
										// opened, so renaming starts from the current name.
										inputPanel.setText(savedState);
										postInvalidateRect(0, 0, getWidth(), getHeight());
										break;
									case 2:
										initPending = true;
										AppState.recordRtl = true;
										KatebPageView helpPage = new KatebPageView(AppState.activity, this, (byte)5);
										int helpPageId = 4;
										if (storageType == 0) {
											helpPageId = 5;
										} else if (storageType == 2) {
											helpPageId = 4;
										} else if (storageType == 1) {
											helpPageId = 6;
										}
										helpPage.openFile(helpPageId, 12, "mth.da/2/1");
										AppState.activity.showScreen(helpPage);
										break;
								}
								break;
							case 19:
								scrollPrevious();
								break;
							case 20:
								scrollNext();
								break;
						}
					} else {
						switch(keyCode) {
							case -22:
							case 2:
							case 4:
								goBack();
								break;
							case -21:
							case 1:
				    			// In mode 0 these keys open the action popup for the selected row;
				    			// in mode 1 they ask to delete the selected item.
				    			if(mode == 0) {
					    			selectedIndex = listView.getSelected();
				                    // The row text is saved before listView.init replaces the list
				                    // contents with the popup rows.
				                    savedState = listView.getText(selectedIndex);
					    			listView.setBackgroundRes(PagedListView.colorHighlight);
					    			listView.setSelectionRes(PagedListView.colorNormal);
				                    
				                    Bitmap bmp;
				                    if(selectedIndex == 0) {
				                    	byte[][] popupRows = {
				                    		{12,   0,  29, 25,  22,   1}
			                    		};
				                    	listView.init(this, popupRows.length);
				                    	listView.setTexts(popupRows);
				                    } else {
				                    	byte[][] popupRows = {
				                    		{ 54, 60, 93},
			                    			{26, 32, 13, 0, 32, 16},
			                    			{12,   0,  29, 25,  22,   1}
			                    		};
				                    	listView.init(this, popupRows.length);
				                    	listView.setTexts(popupRows);
				                    }
				    				popupOpen = true;
				    				// The popup is drawn straight onto the back buffer with its
				    				// own soft keys. Setting popupOpen stops scrolling from
				    				// redrawing the full screen.
				    				bmp = AppState.screenBitmap; Canvas c = new Canvas(bmp);
				                    listView.paint(c);
				                    AppState.activity.screenFrame.drawSoftKeys(c, (byte)5, (byte)0, (byte)2);
			    					postInvalidateRect(0, 0, getWidth(), getHeight());
				    			} else if (mode == 1) {
				    				confirmDelete();
				    				postInvalidateRect(0, 0, getWidth(), getHeight());
				    			}
								break;
							// Key 23 opens the selected row, unlike -21 and 1 above.
							case 23:
								selectItem();
								break;
							case 20:
								scrollNext();
								break;
							case 19:
								scrollPrevious();
								break;
						}
					}
				} else { // Adding or renaming a group
					switch (keyCode) {
						case -22:
						case 2:
						case 4:
							goBack();
							break;
						case -21:
						case 1:
						case 23:
							if (addingGroup) {
				                // Null or empty text keeps the panel open and adds nothing.
				                byte[] writtenData = inputPanel.getTextBytes();
				                if (writtenData != null) {
					                if (writtenData.length > 0) {
				                		switch (storageType) {
											case 0:
												groupStore.addGroup(writtenData);
												break;
											case 1:
												itemStore.addGroup(writtenData);
												break;
											case 2:
												noteStore.addNote(writtenData);
												break;
				                		}
										cancelEditing();
										setupList();
										listView.selectLast();
										renderToBuffer();
										postInvalidateRect(0, 0, getWidth(), getHeight());
				                	}
				                }
			                }
							if (renamingGroup) {
				                byte[] writtenData = inputPanel.getTextBytes();
				                if (writtenData != null) {
					                if (writtenData.length > 0) {
								    	switch (storageType) {
											case 0:
												groupStore.renameGroup(writtenData, selectedIndex - 1);
												break;
											case 1:
												itemStore.renameGroup(writtenData, selectedIndex - 1);
												break;
											case 2:
												noteStore.updateNote(writtenData, selectedIndex - 1);
												break;
								    	}
										cancelEditing();
										setupList();
										listView.setSelected(selectedIndex);
										renderToBuffer();
										postInvalidateRect(0, 0, getWidth(), getHeight());
				                	}
				                }
			                }
							break;
						case -8:
							inputPanel.deleteBackward();
							postInvalidateRect(0, 0, getWidth(), getHeight());
							break;
						case 21:
							// ARROW_LEFT
							inputPanel.handleRight();
							break;
						case 22:
							// ARROW_RIGHT
							inputPanel.handleLeft();
							break;
						default:
							infoPanel.handleKey(keyCode);
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Each call opens a new RecordIndexStore and clears filing, so the next onDraw starts a fresh
	 * load for type 0.
	 */
	public final void openBookmarks(BaseView returnScreen) {
		groupStore = new RecordIndexStore();
		previousScreen = returnScreen;
		storageType = 0;
		initPending = true;
		threadStarted = false;
		filing = false;
	}
	
	/**
	 * Opens the group list in filing mode, so choosing a group adds an entry for bookId and
	 * lineStart. resetSelection clears the other filing fields first.
	 */
	public final void openBookmarksAt(BaseView returnScreen, int bookId, int lineStart) {
		openBookmarks(returnScreen);
		resetSelection();
		anchor = bookId;
		lastIndex = lineStart;
		filing = true;
	}
	
	public final void openHighlightsAt(BaseView returnScreen, int pageId, int start, int end) {
		openHighlights(returnScreen);
		resetSelection();
		anchor = pageId;
		startIndex = start;
		endIndex = end;
		filing = true;
	}
	
	public final void openNoteListAt(BaseView returnScreen, byte[] data) {
		openNoteList(returnScreen);
		resetSelection();
		pendingData = data;
		filing = true;
    }
		
	protected final void dispatchKey(int keyCode) {
		handleKey(keyCode);
	}
	
	private View.OnKeyListener keyListener = new ListKeyListener(this);
	  
	public final void openHighlights(BaseView returnScreen) {
		itemStore = AppState.activity.indexStore;
		previousScreen = returnScreen;
		storageType = 1;
		initPending = true;
		threadStarted = false;
		filing = false;
	}
	
	/**
	 * Feeds a selection to the input panel with false as the second argument, while taps on the
	 * on-screen keyboard pass true.
	 */
	public final void selectPanelItem(int selection) {
		inputPanel.handleKey(selection, false);
	}
	
	public final void openNoteList(BaseView returnScreen) {
		noteStore = new NoteStore();
		previousScreen = returnScreen;
		storageType = 2;
		initPending = true;
		threadStarted = false;
		filing = false;
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		// The first draw while loading starts one ListTask thread and shows progress; later draws
		// only paint the progress until finishLoading clears initPending.
		if (initPending) {
			if (threadStarted) {
				AppState.activity.progress.draw(canvas);
			} else {
				threadStarted = true;
				AppState.activity.progress.show(this, 3);
				ListTask loader = new ListTask(this);
				new Thread(loader).start();
			}
		} else {
			AppState.activity.painter.drawBitmap(canvas, AppState.screenBitmap, 0, 0);
			if (!awaitingReply && !showingDialog) {
				if (!addingGroup && !renamingGroup) {
					if (listView.hasPendingTask()) {
						listView.drawSelection(canvas);
					}
				} else {
					dialog.draw(canvas);
					inputPanel.draw(canvas);
					// The cursor is drawn only after the info panel marks itself dirty, and the
					// flag is then cleared, so the cursor is drawn once per change.
					if (infoPanel.isDirty()) {
						inputPanel.drawCursor(canvas);
						infoPanel.setDirty(false);
					}
					if (infoPanel.isActive()) {
						infoPanel.draw(canvas);
					}
					if (keyboardOpen) {
						keyboard.draw(canvas);
					}
				}
			} else {
				AppState.nativeRtl = true;
				dialog.draw(canvas);
			}
		}
	}
	
	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if(AppState.activity.currentScreen() == this) {
			// Rebuilds only when this is the current screen, loading is done and the sides have
			// swapped. Starting from 320 by 480, w 480 and h 320 rebuild, while w 480 and h 300
			// return.
			if((w != AppState.screenHeight) || (h != AppState.screenWidth) || initPending) {
				return;
			}
		} else {
			return;
		}
		
		int selected = listView.getSelected();
		threadStarted = true;
		AppState.activity.mainMenu.initSize(w, h, this, 2);
		AppState.activity.progress.advance();
		setupList();
		renderToBuffer();
		inputPanel.resize();
		AppState.activity.progress.advance();
		threadStarted = false;
		
		// Mensaje o menú de confirmación
		if (awaitingReply) {
			awaitingReply = false;
		}
		
		// Listado -> Añadir/Editar
		if (addingGroup || renamingGroup) {
			cancelEditing();
		}
		
		// Resetear estado
		awaitingReply = false;
		popupOpen = false;
		renamingGroup = false;
		addingGroup = false;
		
		listView.setSelected(selected);
		postInvalidateRect(0, 0, getWidth(), getHeight());
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		int x = Math.round(event.getX()), y = Math.round(event.getY());
		switch (event.getAction()) {
			
			case MotionEvent.ACTION_DOWN:
				AppState.activity.gestureDetector.setDownPoint(x, y);
                // Botones del panel de introducción de texto
                if (addingGroup) {
                	if (inputPanel.containsPoint(x, y)) {
                    	keyboardOpen = !keyboardOpen;
                    	if (keyboardOpen) {
                        	keyboard.setup((byte) 3, this);
                    	}
                    	postInvalidateRect(0, 0, getWidth(), getHeight());
                    }
                }
				break;
				
			case MotionEvent.ACTION_MOVE:
				AppState.activity.gestureDetector.moveCurrentPoint(x, y);
				// Swipe gestures 21 to 24 become the key codes that handleKey uses for next,
				// right, previous and left.
				switch (AppState.activity.gestureDetector.detectGesture()) {
				case 21:
	                handleKey(20); // down/next
					break;
				case 22:
	                handleKey(22); // right
					break;
				case 23:
	                handleKey(19); // up/previous
					break;
				case 24:
	                handleKey(21); // left
					break;
				}
				break;
				
			case MotionEvent.ACTION_UP:
				AppState.activity.gestureDetector.setCurrentPoint(x, y);
                // Teclado en pantalla
                if (keyboardOpen) {
                	int match = keyboard.getKeyAt(x, y);
                	if (match != 300) {
	                	switch (match) {
	                    	case 301:
	                    		break;
	                    	case 302:
	                    		break;
	                		case 314:
	                			inputPanel.deleteBackward();
	                			break;
	                    	case 310:
	                    		break;
	                    	case 311:
	                    		inputPanel.handleLeft();
	                    		break;
	                    	case 312:
	                    		break;
	                    	case 313:
	                    		inputPanel.handleRight();
	                    		break;
	                    	case -32:
	                    		break;
	                    	default:
	                    		inputPanel.handleKey(match, true);
	                    		postInvalidateRect(0, 0, getWidth(), getHeight());
	                    		break;
	                	}
	                	break;
                	}
                }
                // Acciones
				switch(AppState.activity.gestureDetector.detectGesture()) {
				case 31:
	                handleKey(1);
					break;
				case 32:
	                handleKey(23);
					break;
				case 33:
	                handleKey(2);
					break;
				case 20:
					int selected = listView.getSelected();
					int touched = listView.indexAt(x, y);
					if (touched != -1) {
						if (touched == selected)
							handleKey(23);
						else {
							drawContent();
							postInvalidateRect(0, 0, getWidth(), getHeight());
						}
					}
					break;
			}
			break;
		}
		return true;
	}
}
