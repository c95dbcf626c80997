package unnamed;

import com.nokia.mid.ui.FullCanvas;
import com.eldevik.app.NTMIDlet;
import com.eldevik.nt.NTApp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LoadingCanvas extends FullCanvas implements Runnable {
	public static int mainFontSize = Font.SIZE_MEDIUM;
	public static int infoFontFace = Font.FACE_PROPORTIONAL;
	public static int infoFontStyle = Font.STYLE_BOLD;
	public static int infoFontSize = Font.SIZE_SMALL;

	private static final byte MODE_BACKGROUND = 0;
	private static final byte MODE_MENU = 1;
	private static final byte MODE_LIST = 2;
	private static final byte MODE_DRAG = 3;
	private static final byte MODE_FORM = 4;

	public MIDlet midlet;
	public Display display;

	private String screenClassName;
	private Entity screen;
	private volatile boolean updating;
	private volatile boolean startRequested;
	private volatile boolean screenActive;
	private volatile boolean exiting;

	private byte mode = MODE_BACKGROUND;

	public volatile boolean keepRunning;

	public Image backgroundImage;
	public int backgroundColor;
	public boolean tileBackground; // fills the screen when true

	public Image scrollUpImage;
	public Image scrollDownImage;

	public int focusColor = 0xFF0000;
	public int normalColor = 0x000000;
	public int timerColor = 0xFFFF00;
	public int inputBoxColor = 0xFFFFFF;
	public int inputTextColor = 0x000000;
	public int infoColor = 0x000000;

	public Font mainFont;
	public Font selectedFont;
	public Font timerFont;
	public Font infoFont;

	public byte mainFontHeight;
	public byte selectedFontHeight;
	public byte timerFontHeight;
	public byte infoFontHeight;
	public byte maxVisibleItems;

	public short screenWidth;
	public short[] screenHeights = new short[2];
	public byte[] itemsPerPage = new byte[2];
	public byte[] inputItemsPerPage = new byte[2];
	public short[] timerY = new short[2];
	public short listBottom;

	public byte pageSize;
	public short timerBaseY;

	public char[] charBuffer;

	public String[] items = new String[120];
	public byte[] itemX = new byte[120];
	public byte itemCount;

	public byte selectedIndex;
	public byte itemOffset;
	private byte scrollIndex;
	private long animationStart;

	public char[] inputChars;
	public short inputLength;

	private String leftText;
	private String rightText;

	private byte leftSoftKey = 0;
	private byte rightSoftKey = 0;

	private byte[] pressedActions = new byte[8];
	private byte[] pressedKeys = new byte[8];
	private byte pressedActionCount = 0;
	private byte pressedKeyCount = 0;

	private boolean threadStarted = false;
	private long startTime;
	public int progress = -1;

	private boolean keyWhileLoading = false;

	public static String[] stringTable = null;

	public byte lastMode = -1;

	public LoadingCanvas(MIDlet startmidlet, String screenClassName, Image backgroundImage, int backgroundColor) {
		this.screenClassName = screenClassName;
		this.midlet = startmidlet;

		// the current background image
		this.backgroundImage = backgroundImage;
		this.backgroundColor = backgroundColor;

		// pre-create 'scroll up' and 'scroll down' images
		try {
			scrollUpImage = Image.createImage("/scroll_up.png");
			scrollDownImage = Image.createImage("/scroll_down.png");
		} catch (Exception ex) {
		}

		display = Display.getDisplay(midlet);

		// get the screen size (a height of 144 is treated as 208)
		screenWidth = (short) getWidth();
		screenHeights[0] = (short) getHeight();
		// A reported height of 144 is always laid out as 208.
		if (screenHeights[0] == 144) {
			screenHeights[0] = 208;
		}

		inputChars = new char[8];

		// create the fonts, smaller ones on narrow screens
		if (screenWidth >= 128) {
			mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, mainFontSize);
			selectedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			timerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			infoFont = Font.getFont(infoFontFace, infoFontStyle, infoFontSize);
		} else {
			mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			selectedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			timerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			infoFont = Font.getFont(infoFontFace, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}

		mainFontHeight = (byte) mainFont.getHeight();
		selectedFontHeight = (byte) selectedFont.getHeight();
		timerFontHeight = (byte) timerFont.getHeight();
		infoFontHeight = (byte) infoFont.getHeight();

		// One slot per '.' width across the screen plus one, e.g. width 176 with a 3-pixel '.'
		// gives 59.
		this.charBuffer = new char[this.screenWidth / this.mainFont.charWidth('.') + 1];

		// get the amount of items that can be drawn to the screen
		screenHeights[1] = (short) (screenHeights[0] - infoFontHeight - 2 - 2);
		maxVisibleItems = (byte) ((screenHeights[1] - 2 - 4) / selectedFontHeight);

		for (int i = 2; --i >= 0;) {
			itemsPerPage[i] = (byte) ((screenHeights[i] - 4 - 2) / mainFontHeight);
			// Also subtracts the input box row: one main font line plus its 3+3 padding and 2+2
			// margins.
			inputItemsPerPage[i] = (byte) ((screenHeights[i] - 4 - mainFontHeight - 3 - 3 - 2 - 2) / mainFontHeight);
			timerY[i] = (short) (screenHeights[i] - timerFontHeight - 10);
		}

		setMode(MODE_BACKGROUND);

		// Run the game thread.
		display.callSerially(this);

	}

	public void setMode(int mode) {
		this.mode = (byte) mode;
		resetInput();

		// Index 1 (the shorter height) is used as soon as either soft key label is set, which
		// leaves room for the label row below the list.
		int fontIdx = (leftText == null && rightText == null ? 0 : 1);
		pageSize = (mode == MODE_FORM ? inputItemsPerPage[fontIdx] : itemsPerPage[fontIdx]);
		timerBaseY = timerY[fontIdx];

		// A new listBottom can make the current scroll position invalid, so it is clamped again
		// through moveSelection(0).
		if (listBottom != screenHeights[fontIdx]) {
			listBottom = screenHeights[fontIdx];
			moveSelection(0);
		}
	}

	/**
	 * Called three ways: first from the constructor's callSerially on the event thread, where it
	 * only starts a new Thread on this same object and returns; then on that thread, where it
	 * loads the screen; and afterwards from callSerially in startScreen and paint, where it begins
	 * the screen and repaints.
	 */
	public void run() {
		try {
			if (!threadStarted) {
				threadStarted = true;

				// create and launch the game thread (run() will be called
				// on the new created thread)
				new Thread(this).start();
				return;
			}

			if (screen == null) {
				// Instantiates the game entity
				Entity entity = (Entity) Class.forName(this.screenClassName).newInstance();

				// initializes the entity
				entity.init(this);
				// Holding the lock while publishing the screen pairs with startScreen: either
				// startScreen sees a non-null screen and schedules run, or this block sees
				// startRequested and starts it here.
				synchronized (this) {
					this.screen = entity;

					// if another thread requested the game to start,
					// then the start is performed here
					if (this.startRequested) {
						// start the game
						startScreen();
					}
				}

				// run the screen's worker unless the canvas is exiting
				if (!this.exiting) {
					this.screen.runWorker();
				}
			} else {
				synchronized (this) {

					if (!this.updating) {
						this.updating = true;
						this.screenActive = true;

						try {
							// begin the screen
							this.screen.begin();
						} catch (Throwable ex) {
							handleError(ex);
							return;
						}

						if (!this.screenActive) {
							this.screenActive = true;
							// if the screen was stopped while it began
							onCancel();
						}

						if (this.exiting) {
							this.exiting = false;
							exit();
						}
					}

				}

				// rendering
				repaint();
			}
		} catch (Throwable ex) {
			handleError(ex);
			return;
		}

	}

	public void startScreen() {

		synchronized (this) {
			this.startRequested = true;

			// call the main program thread again
			if (this.screen != null && !this.updating) {
				display.callSerially(this);
			}
		}
	}

	public void onCancel() {
	}

	public void onLoaded() {
	}

	public void exit() {
		synchronized (this) {
			// The exiting flag makes repeated calls do nothing, so notifyDestroyed is requested
			// once.
			if (!this.exiting) {
				// set the exiting flag
				this.exiting = true;

				onCancel();

				if (this.updating) {
					// stop the screen's worker
					this.screen.stopWorker();
				}

				// request the finalization to the system
				midlet.notifyDestroyed();
			}
		}
	}

	public void hideNotify() {

	}

	public void showNotify() {
	}

	public void handleError(Throwable ex) {
		return;
	}

	/**
	 * The negative results (-2 to -8) are this class's own actions. -8 is treated as cancel in
	 * keyPressed, -1 as back in keyReleased, and 0 skips press tracking. The soft key codes return
	 * whatever action setTexts stored.
	 */
	public int getGameAction(int keyCode) {
		switch (keyCode) {
		case -11:
			return -8;
		case -10:
			return FIRE;

		case -8:
		case -7:
			return rightSoftKey;
		case -6:
		case 13:
			return leftSoftKey;

		case KEY_NUM1:
			return -2;
		case KEY_NUM2:
			return -3;
		case KEY_NUM3:
			return -4;
		case KEY_NUM4:
			return LEFT;
		case KEY_NUM5:
			return -5;
		case KEY_NUM6:
			return RIGHT;
		case KEY_NUM7:
			return -6;
		case KEY_NUM8:
			return DOWN;
		case KEY_NUM9:
			return -7;
		}

		return super.getGameAction(keyCode);
	}

	public boolean isActionPressed(int action) {
		for (int i = pressedActionCount; --i >= 0;) {
			if (pressedActions[i] == action) {
				return true;
			}
		}
		return false;
	}

	public boolean isKeyPressed(int keyCode) {
		for (int i = pressedKeyCount; --i >= 0;) {
			if (pressedKeys[i] == keyCode) {
				return true;
			}
		}
		return false;
	}

	public void clearPressedActions() {
		pressedKeyCount = 0;
	}

	public void resetInput() {
		pressedKeyCount = pressedActionCount = 0;
	}

	public void keyPressed(int keyCode) {
		if (!NTMIDlet.introFinished) {
			keyWhileLoading = true;
			repaint();
			return;
		}

		// In MODE_BACKGROUND keys are ignored unless NTApp.gameWon is set.
		if (this.mode == MODE_BACKGROUND && !NTApp.gameWon) {
			return;
		}

		try {
			// if the screen or the current frame are not available or not
			// active,
			// then no input event is handled
			if (screen == null || !screenActive) {
				return;
			}

			int action = getGameAction(keyCode);
			if (action != 0) {
				// the cancel action calls onCancel()
				if (action == -8) {
					onCancel();
					return;
				}

				// keep track of the pressed action (max 8 simultaneous actions)
				if (pressedActionCount < 8) {
					// if the action is not already being pressed, then store it
					int i = pressedActionCount;
					while (--i >= 0 && pressedActions[i] != action) {
					}
					if (i < 0) {
						pressedActions[pressedActionCount++] = (byte) action;
					}
				}

				// keep track of the pressed keys (max 8 simultaneous keys)
				if (pressedKeyCount < 8) {
					// if the key is not already being pressed, then store it
					int i = pressedKeyCount;
					while (--i >= 0 && pressedKeys[i] != action) {
					}
					if (i < 0) {
						pressedKeys[pressedKeyCount++] = (byte) action;
					}
				}
			}

			switch (mode) {
			case MODE_DRAG: {
				// the back action is not passed to the screen
				if (action != -1) {
					screen.onPointer(keyCode, action);
				}
				break;
			}

			case MODE_MENU:
			case MODE_LIST:
			case MODE_FORM:
				// the 2 key moves the selection up as well
				if (action == -3) {
					action = UP;
				}

				// move the selection down
				if (action == DOWN) {
					moveSelection(1);
					repaint();
				}
				// move the selection up
				else if (action == UP) {
					moveSelection(-1);
					repaint();
				}

				if (mode == MODE_FORM) {
					// add the number key
					if (keyCode >= '0' && keyCode <= '9' && inputLength < inputChars.length) {
						inputChars[inputLength++] = (char) keyCode;
					}
					// remove a character in the input text field
					else if ((keyCode == '#' || // check the POUND key
							action == LEFT) && inputLength > 0) {
						inputLength--;
					}

					// repaint the form
					repaint();
				}

				break;

			}
		} catch (Throwable ex) {
			handleError(ex);
		}
	}

	public void keyReleased(int keyCode) {
		if (!NTMIDlet.introFinished) {
			return;
		}

		if (this.mode == MODE_BACKGROUND && !NTApp.gameWon) {
			return;
		}

		try {
			// if the screen or the current frame are not available or not
			// active,
			// then no input event is handled
			if (screen == null || !screenActive) {
				return;
			}

			// get the corresponding action for the key code
			int action = getGameAction(keyCode);

			// clear the pressed action
			if (action != 0) {
				// search the action in the action array
				int i = pressedActionCount;
				while (--i >= 0) {
					if (pressedActions[i] == action) {
						// if the action was found, then it is removed
						pressedActions[i] = pressedActions[--pressedActionCount];
						break;
					}
				}

				// if the action is not in the array, then the event is
				// discarded
				if (i < 0) {
					return;
				}
			}

			if (action == -1) {
				if (updating) {
					// while updating, the screen handles the back action
					screen.onBack();
				} else {
					exit();
				}
				return;
			}

			// in drag mode, the released key is passed to the screen
			if (mode == MODE_DRAG) {
				screen.onDrag(keyCode, action);
				return;
			}

			if (action == FIRE) {
				// in form mode, number keys and star and pound are not handled
				if (mode != MODE_FORM || (keyCode < '0' || keyCode > '9') && keyCode != '*' && keyCode != '#') {
					// the selected item is returned to the screen
					screen.onKey(selectedIndex);
				}
			} else if (mode == MODE_FORM && keyCode == '*') {
				screen.onBack();
			}
		} catch (Throwable ex) {
			handleError(ex);
		}
	}

	public void keyRepeated(int keyCode) {
		// if the screen or the current frame are not available or not active,
		// then no input event is handled
		if (screen == null || !screenActive) {
			return;
		}

		// in menu, list and form mode, the movement of the selection is handled
		switch (mode) {
		case MODE_MENU:
		case MODE_LIST:
		case MODE_FORM:
			// get the corresponding action for the key code
			int action = getGameAction(keyCode);

			// move the selection down
			if (action == DOWN) {
				moveSelection(1);
				repaint();
			}
			// move the selection up
			else if (action == UP) {
				moveSelection(-1);
				repaint();
			}
			break;
		}
	}

	public void moveSelection(int move) {
		// In list and form mode the arrows scroll the view rather than move a selection. The upper
		// clamp comes first so that fewer items than pageSize still ends at 0, e.g. 10 items with
		// pageSize 6 keep scrollIndex in 0..4.
		if (mode == MODE_LIST || mode == MODE_FORM) {
			scrollIndex += move;

			if (scrollIndex > (itemCount - pageSize)) {
				scrollIndex = (byte) (itemCount - pageSize);
			}

			if (scrollIndex < 0) {
				scrollIndex = 0;
			}
		} else {
			setSelected(selectedIndex + move);
		}
	}

	public void setTexts(String left, int leftSoftkey, String right, int rightSoftkey) {
		leftText = left;
		System.out.println(leftText);
		leftSoftKey = (byte) leftSoftkey;
		rightText = right;
		rightSoftKey = (byte) rightSoftkey;
		// The page size depends on whether labels are present, so it is recomputed for the current
		// mode.
		setMode(mode); // recalculate items per page;
	}

	public void setItems(String[] items, int mode) {
		itemOffset = 0;
		startTime = System.currentTimeMillis();

		// set the items
		if (items != null) {
			// copy the content of the item array into the text array
			itemCount = (byte) items.length;
			// items may hold at most 120 entries (the size of this.items); itemCount is a byte.
			System.arraycopy(items, 0, this.items, 0, itemCount);

			// Bit values 4 and 8: neither set places every item at x 5, either set centres each
			// item, and 8 also moves all items to the leftmost centred x. Example: a width of 176
			// with strings 100 and 60 wide gives 38 and 58, or 38 for both with bit 8.
			if ((mode & 12) == 0) {
				// align the items to the left
				for (int i = itemCount; --i >= 0;) {
					itemX[i] = 5;
				}
			} else {
				int minX = Integer.MAX_VALUE;

				// calculate the positions of the items
				Font font = this.mode == MODE_DRAG ? timerFont : (this.mode == MODE_MENU || itemCount == 1)
						&& itemCount <= maxVisibleItems ? selectedFont : mainFont;

				for (int i = itemCount; --i >= 0;) {
					itemX[i] = (byte) ((screenWidth - font.stringWidth(this.items[i])) >> 1);

					// remember the smallest starting point
					if (itemX[i] < minX) {
						minX = itemX[i];
					}
				}

				// align the items to the left
				if ((mode & 8) != 0) {
					for (int i = itemCount; --i >= 0;) {
						itemX[i] = (byte) minX;
					}
				}
			}

		} else {
			itemCount = 0;
		}

		setSelected(0);
		animationStart = System.currentTimeMillis();
	}

	public void setSelected(int selected) {
		selectedIndex = (byte) selected;

		// adjust the current selected id and calculate the scroll index
		if (selectedIndex < 0) {
			selectedIndex = (byte) (itemCount - itemOffset - 1);
		} else if (selectedIndex >= (itemCount - itemOffset)) {
			selectedIndex = 0;
		}

		if (selectedIndex == 0) {
			scrollIndex = 0;
		}

		// Keeps the selection inside the visible page, e.g. pageSize 5 with selection 7 gives
		// scrollIndex 3.
		if (scrollIndex > (selectedIndex + itemOffset)) {
			scrollIndex = (byte) (selectedIndex + itemOffset);
		} else if (scrollIndex <= ((selectedIndex + itemOffset) - pageSize)) {
			scrollIndex = (byte) ((selectedIndex + itemOffset) - pageSize + 1);
		}
	}

	/**
	 * t is milliseconds since startTime. From 0 to 1000 each channel moves linearly from
	 * backgroundColor to color, and from 1000 on the color is returned as is. Example: t 250,
	 * black background, color 0xFF0000 gives 0x3F0000.
	 */
	public int blendColor(int color, int t) {
		int u = 1000 - t;
		if (u <= 0) {
			return color;
		}

		return ((((((backgroundColor >> 16) & 0xFF) * u + ((color >> 16) & 0xFF) * t) / 1000) << 16) |
		(((((backgroundColor >> 8) & 0xFF) * u + ((color >> 8) & 0xFF) * t) / 1000) << 8) |
		((((backgroundColor & 0xFF) * u + (color & 0xFF) * t) / 1000)));
	}

	public void paint(Graphics g) {
		// set the clip
		g.setClip(0, 0, screenWidth, screenHeights[0]);

		try {
			if (mode == MODE_DRAG) {
				// draw the game screen
				screen.render(g);

				// scroll the texts up over the game screen
				if (itemCount > 0) {
					g.setColor(timerColor);
					g.setFont(timerFont);

					// The text rises 1 pixel every 30 ms from timerBaseY, e.g. 100 pixels after 3
					// seconds.
					int y = timerBaseY + (((int) (animationStart - System.currentTimeMillis())) / 30);

					int i = 0;

					for (; i < itemCount && y < listBottom; i++) {
						int nextY = y + timerFontHeight;

						// only draw the ones that are visible
						if (nextY > 0) {
							g.drawString(items[i], itemX[i], y, Graphics.TOP | Graphics.LEFT);
						}

						y = nextY;
					}

					// if there are no more items to be drawn
					if (y <= 0) {
						itemCount = 0;
					}
				}
			} else {
				long now = System.currentTimeMillis();
				boolean fading = startTime + 1000 > now;

				int t = (int) (now - startTime);

				int y = 0;
				g.setColor(backgroundColor);
				g.fillRect(0, 0, screenWidth, screenHeights[0]);

				// fill the screen with the base background color or with the image
				if (backgroundImage != null) {
					try {
						int imgWidth = backgroundImage.getWidth();
						int imgHeight = backgroundImage.getHeight();

						// tile the background
						if (tileBackground) {
							for (int tileY = 0; tileY < screenHeights[0]; tileY += imgHeight) {
								for (int x = 0; x < this.screenWidth; x += imgWidth) {
									g.drawImage(backgroundImage, x, tileY, Graphics.TOP | Graphics.LEFT);
								}
							}
						} else {
							// draw the background image
							g.drawImage(backgroundImage, (screenWidth - imgWidth) >> 1, (screenHeights[0] - imgHeight) >> 1,
									Graphics.TOP | Graphics.LEFT);

							// a key pressed before the intro finished shows the loading text
							if (!NTMIDlet.introFinished && keyWhileLoading) {
								g.setColor(0x000000);
								g.fillRect(0, 0, this.screenWidth, this.screenHeights[0]);
								g.setFont(Font.getDefaultFont());
								g.setColor(0xFFFFFF);
								g.drawString("读取中...", (screenWidth - Font.getDefaultFont().stringWidth("读取中...")) >> 1,
										(screenHeights[0] - Font.getDefaultFont().getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
							}
						}
					} catch (Exception e) {
						System.out.println("exception when draw Splash!");
						System.out.println(e);
					}
				}

				if (itemCount > 0) {
					int select = -1;
					int maxItem;

					if (mode == MODE_MENU) {
						select = selectedIndex + itemOffset;
					}

					Font font;
					int lineHeight;

					maxItem = scrollIndex + pageSize;

					if (itemCount <= maxVisibleItems && (select >= 0 || itemCount == 1)) {
						font = selectedFont;
						// The spacing is spread over itemCount + 2 rows and capped at the font
						// height plus 9, e.g. listBottom 190 with 4 items gives 184 / 6 = 30,
						// capped to 29 for a 20-pixel font.
						lineHeight = (listBottom - 4 - 2) / (itemCount + 2); // the 2 are for the indicator spaces
						if (lineHeight > selectedFontHeight + 9) {
							lineHeight = selectedFontHeight + 9;
						}
						y = ((listBottom + 4 - 2) - itemCount * lineHeight) / 2; // the 2 are for the indicator spaces

						if (maxItem > itemCount) {
							maxItem = itemCount;
						}
					} else {
						font = mainFont;
						lineHeight = (mainFontHeight);
						y = 4;

						if (maxItem > itemCount) {
							maxItem = itemCount;
							if (mode == MODE_FORM) {
								y = ((listBottom + 4 - 3 - 3 - 2 - 2) - (itemCount + 1) * mainFontHeight) >> 1; // extra item for the input box
							} else {
								y = ((listBottom + 4 - 2) - itemCount * mainFontHeight) >> 1;
							}
						} else if (maxItem < itemCount) {
							// there are additional elements below
							g.drawImage(scrollDownImage, (this.getWidth() - scrollDownImage.getWidth()) / 2 - 5, screenHeights[1] + 3, Graphics.TOP | Graphics.LEFT);
						}
					}

					if (scrollIndex > 0) // there are additional elements above
					{
						g.drawImage(scrollUpImage, (this.getWidth() - scrollUpImage.getWidth()) / 2 + 5, (screenHeights[0] - 3) - scrollUpImage.getHeight(), Graphics.TOP | Graphics.LEFT);
					}

					g.setFont(font);

					int color1 = blendColor(focusColor, t), color2 = blendColor(normalColor, t);
					int i = scrollIndex;

					for (; i < maxItem; i++, y += lineHeight) {
						g.setColor(i == select ? color1 : color2);
						if (items[i].length() > 0) {
							if (lastMode != this.mode) {
								lastMode = this.mode;

							}

							g.drawString(items[i], itemX[i], y, Graphics.TOP | Graphics.LEFT);
						}
					}
				}

				// draw the preloader bar
				if (progress >= 0) {
					g.setColor(blendColor(0x00FF00, t));
					y = (y + (listBottom) - 10) >> 1;
					// Example: progress 50 on a 176-pixel screen fills 87 pixels green, and the
					// rest of the 174 is drawn red.
					int width = (progress * (screenWidth - 2)) / 100;

					g.fillRect(1, y, width, 10);
					g.setColor(blendColor(0xFF0000, t));
					g.fillRect(1 + width, y, (screenWidth - 2) - width, 10);

				}

				if (mode == MODE_FORM) {
					g.setColor(blendColor(inputBoxColor, t));
					g.fillRect(3, (listBottom - mainFontHeight - 2 - 3 - 3), (screenWidth - 3 - 3), mainFontHeight + 3 + 3);
					g.setColor(blendColor(inputTextColor, t));

					int offset = 0;
					int y1 = (listBottom - mainFontHeight - 2 - 3);

					// write the text typed
					if (inputLength > 0) {
						g.drawChars(inputChars, 0, inputLength, 6, y1, Graphics.TOP | Graphics.LEFT);
						offset = mainFont.charsWidth(inputChars, 0, inputLength);
					}

					// draw the input text cursor
					g.fillRect(8 + offset, y1, 2, mainFontHeight);
				}

				// keep repainting while fading in
				if (fading && screen != null) {
					display.callSerially(this);
				}

				// screen.onKey(0) runs on every paint while progress stays at 100.
				if (progress == 100) {
					screen.onKey(0);
				}
			}

			// clear the clip region
			g.setClip(0, 0, screenWidth, screenHeights[0]);

			// draw the left and right soft key
			if (leftText != null) {
				g.setColor(infoColor);
				g.setFont(infoFont);
				// The labels use fixed positions (y 190, right label at x 150) whatever the screen
				// size.
				g.drawString(leftText, 1, 190, Graphics.TOP | Graphics.LEFT);
			}
			if (rightText != null) {
				g.setColor(infoColor);
				g.setFont(infoFont);
				g.drawString(rightText, 150, 190, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Throwable ex) {
			handleError(ex);
		}

	}

}
