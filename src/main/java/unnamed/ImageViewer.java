/*
 * Shows one picture in the pane headerRight, titled in headerLeft, or a centred splash image when
 * built for screen -1. Pictures arrive as bytes (loadImage) or images (setImage, showImage);
 * setImage centres a small picture and, when it overflows, enables scroll bars and the reload
 * entry. Keys, taps on the bars and drags all end in canSelect, which moves offsetX and offsetY
 * while holding busyLock. A pointer move off the bars switches between the full picture and the
 * one ImageScaleThread is started on (saveImage, resetPosition). The viewer itself, the raw bytes,
 * the previous screen and a key-to-path cache are static and shared.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public final class ImageViewer extends BaseListScreen implements Callback {
	/**
	 * The picture as loaded; displayImage is the one being shown.
	 */
	private Image picture = null;
	/**
	 * Stored through setBuffer; every new picture and every resetPosition set it back to null.
	 */
	private Image scaledPicture = null;
	/**
	 * True while keys scroll the picture; when false, the select key captures a camera picture
	 * instead (canSelect).
	 */
	private boolean active = false;
	private static Vector supportedTypes;
	/**
	 * Pixel offsets of the picture in the pane: positive to centre a smaller picture, zero or
	 * negative while scrolled, down to minus the overflow plus cornerSize.
	 */
	private int offsetY = 0;
	private int offsetX = 0;
	/**
	 * Pixels moved per key press: the constructor sets 30% of the pane width, and handleDrag
	 * lowers it to 3% for the length of one drag.
	 */
	private int scrollStep = 10;
	private boolean canScrollVertically = false;
	private boolean canScrollHorizontally = false;
	/**
	 * Set by setImage when either axis overflows, turned off by showImage and clearScrollable, and
	 * on again by resetPosition; canSelect scrolls only while it is true.
	 */
	private boolean scrollable = false;
	/**
	 * Indexes 0 to 3 are used by the bar painters as thumb outline, thumb fill, track outline and
	 * track fill.
	 */
	private static int[] scrollBarColors = new int[5];
	private static int scrollBarSize = 10;
	/**
	 * Equals scrollBarSize only when both bars show, leaving room for the corner where they meet;
	 * it extends the scroll limit on both axes.
	 */
	private int cornerSize = 0;
	/**
	 * Set once an up press reaches offsetY 0, so that the next up press reports no movement;
	 * atLeft does the same for left presses.
	 */
	private boolean atTop;
	private boolean atLeft;
	// guards against key handling running twice at the same time
	private boolean[] busyLock;
	/**
	 * True while the reload entry is offered; pendingReload offers retry instead, and a pointer
	 * move off the bars acts on whichever is set.
	 */
	private boolean hasPendingLoad;
	private boolean pendingReload;
	private Image displayImage = null;
	private Widget imageListener;
	protected int paneWidth;
	protected int paneHeight;
	/**
	 * Screen that close returns to; taken when a viewer is built and replaceable through
	 * setPreviousScreen or bind.
	 */
	private static UserInterface previousScreen;
	private static ImageViewer instance;
	private String fileName;
	private String fileType = "";
	/**
	 * Maps a picture key to the path it was saved under; rebuildMenu hides save once fileName is a
	 * key here.
	 */
	private static Hashtable imageCache = new Hashtable();
	/**
	 * Raw bytes of the last loadImage call, kept even when decoding fails; the save entry needs
	 * them, and close or clearImageData drops them.
	 */
	private static byte[] imageData;
	/**
	 * Given by callers of setImage; rebuildMenu reads the values 4, 2 and 1 to hide entries.
	 */
	private int imageMode = 0;
	/**
	 * Thumb and bar positions from the last paint, used to hit-test taps and drags; vScrollBarY
	 * holds the horizontal bar's y.
	 */
	private int scrollBarY;
	private int scrollBarHeight;
	private int scrollBarX;
	private int vScrollBarY;
	private int hScrollBarX;
	private int hScrollBarWidth;
	/**
	 * True from saveImage until resetPosition, so a refresh in between restarts the scaling rather
	 * than showing the full picture.
	 */
	private boolean reloading = false;
	/**
	 * Screen-sized off-screen image that paint draws into; rebuilt whenever needsRedraw is set,
	 * and dropped by onExit.
	 */
	private Image buffer;
	private boolean needsRedraw = true;
	/**
	 * Scroll flags saved by swapScrollState(false) and put back by swapScrollState(true).
	 */
	private boolean oldHFlag;
	private boolean oldVFlag;

	private ImageViewer(int originScreen) {
		// The back softkey runs task 42 for the origin screen; rebuildMenu later replaces this
		// panel.
		super(originScreen, new SoftkeyBar(null, new MenuEntry(Strings.get(originScreen, Strings.back), new ActionTask(originScreen, 42))));
		// Screen -1 gets no softkeys and skips all the setup below, keeping only the previous
		// screen.
		if (originScreen == -1) {
			this.panel = null;
		}
		try {
			previousScreen = AppController2.getInstance().getCurrentScreen();
		} catch (Exception e) {
		}
		if (originScreen == -1) {
			return;
		}
		// Must come before activate, because loadFile writes the title through instance.
		instance = this;
		this.screenId = originScreen;
		// true means free: canSelect sets it to false while it handles a key.
		this.busyLock = new boolean[]{true};
		scrollBarColors[0] = UiStyle.softKeyBackground;
		scrollBarColors[1] = UiStyle.softKeyShadow;
		scrollBarColors[2] = UiStyle.titleForeground;
		scrollBarColors[3] = UiStyle.focusBackgroundColor;
		scrollBarColors[4] = UiStyle.separatorColor;
		scrollBarSize = super.headerRight.getScrollbarWidth();
		loadSupportedTypes();
		this.activate();
		// The painter becomes the pane's only child.
		this.imageListener = new AvatarOverlayPainter(this);
		super.headerRight.setComponents(new Widget[]{this.imageListener});
		this.rootGroup.setChildren(new Widget[]{this.sceneGraph, super.headerLeft, super.headerRight, this.footerBar});
		this.rootGroup.layout();
		// Example: a pane 240 wide gives a step of 72 pixels.
		this.scrollStep = 3 * super.headerRight.getWidth2() / 10;
	}

	/**
	 * Reads the comma-separated SupportedImageTypes setting into lower-case entries whose
	 * positions are what indexOfType returns and setFileName indexes; an empty setting gives an
	 * empty list.
	 */
	private static void loadSupportedTypes() {
		supportedTypes = new Vector();
		String types;
		int count = TextUtil.countTokens(types = ConfigManager.getInstance().getString("SupportedImageTypes", ""), ',');
		for(int i = 0; i < count; i++) {
			// tokenAt is called with positions 1 to count, hence i + 1.
			supportedTypes.addElement(TextUtil.tokenAt(types, ',', i + 1).toLowerCase());
		}
		if(count > 0) {
			((String) supportedTypes.elementAt(0)).toLowerCase();
		}
	}

	/**
	 * Decodes the bytes and passes the image to setImage. Null bytes clear the picture and return
	 * false; bytes that Image.createImage rejects return false and leave the previous picture in
	 * place.
	 */
	public final boolean loadImage(byte[] imageBytes, int imageType) {
		imageData = imageBytes;
		this.scaledPicture = null;
		this.pendingReload = false;
		if(imageBytes == null) {
			this.picture = null;
			return false;
		}
		try {
			this.picture = Image.createImage(imageBytes, 0, imageBytes.length);
		} catch(Exception ex) {
			return false;
		}
		boolean success = this.setImage(this.picture, imageType);
		imageData = imageBytes;
		return success;
	}

	/**
	 * Shrinks a picture to targetHeight keeping its aspect ratio, by nearest-neighbour sampling
	 * one source row at a time. Example: 400x300 to height 150 gives width 150 * 400 / 300 = 200.
	 * A picture already smaller than the target on both axes comes back unchanged.
	 */
	public static Image scaleToHeight(Image img, int targetHeight) {
		int w = img.getWidth();
		int h = img.getHeight();
		int targetWidth = targetHeight * w / h;
		if(h < targetHeight && w < targetWidth) {
			return img;
		}
		int[] scanline = new int[w];
		// Steps between sampled source rows and columns come from TextUtil.divide and are held at
		// 1 or more; an index past the edge is clamped to the last row or column.
		int y1 = TextUtil.divide(h, targetHeight);
		int x1 = TextUtil.divide(w, targetWidth);
		if(y1 < 1) {
			y1 = 1;
		}
		if(x1 < 1) {
			x1 = 1;
		}
		int[] scaledArray = new int[targetWidth * targetHeight];
		// nearest-neighbour sampling
		for(int y = 0; y < targetHeight; ++y) {
			int yPixel = y * y1;
			img.getRGB(scanline, 0, w, 0, yPixel >= h ? h - 1 : yPixel, w, 1);
			for(int x = 0; x < targetWidth; ++x) {
				int xPixel;
				scaledArray[targetWidth * y + x] = scanline[(xPixel = x * x1) >= w ? w - 1 : xPixel];
			}
		}
		// true keeps the alpha of the sampled pixels.
		return Image.createRGBImage(scaledArray, targetWidth, targetHeight, true);
	}

	/**
	 * Source row height + r lands on output row height - 1 - r, so the output is the lower half
	 * upside down. For an opaque pixel the alpha becomes r * 127 / height: the output's bottom
	 * row, taken from the picture's middle, is fully transparent and its top row just under half
	 * opaque. Example: height 100 and r 50 give alpha 63. With an odd height the last source row
	 * is not used.
	 */
	public static Image reflectImage(Image img) {
		int width = img.getWidth();
		int height = img.getHeight() / 2;
		int[] rgbData = new int[width * height];
		int[] row = new int[width];
		// mirrors the lower half vertically, fading it out towards the bottom
		for(int rowIdx = 0; rowIdx < height; ++rowIdx) {
			img.getRGB(row, 0, width, 0, rowIdx + height, width, 1);
			int idx = 0;
			while(idx < row.length) {
				// The level sits in the top byte; ANDing with mask caps the pixel's alpha and
				// keeps its colour.
				int alpha = rowIdx * 127 / height << 24;
				int mask = alpha | 16777215;
				rgbData[(height - 1) * width - rowIdx * width + idx] = row[idx] & mask;
				++idx;
			}
		}
		Image reflected = Image.createRGBImage(rgbData, width, height, true);
		return reflected;
	}

	public static byte[] getImageData() {
		return imageData;
	}

	/**
	 * Places a new picture, resets its position, rebuilds the menu and repaints; it returns true
	 * only when a picture was placed. It clears fileName, so setFileName has to follow it for the
	 * save entry to see the key.
	 */
	public final boolean setImage(Image img, int mode) {
		this.picture = img;
		this.fileName = null;
		this.imageMode = mode;
		this.pendingReload = false;
		this.scaledPicture = null;
		if(this.screenId == -1) {
			super.headerLeft.setComponents(new Widget[0]);
			super.headerLeft.layout();
			return false;
		}
		if(img == null) {
			this.displayImage = null;
			MainCanvas.getInstance().repaintCurrentDisplay();
			return false;
		}
		super.headerLeft.layout();
		super.headerRight.layout();
		// Example: a pane 240 wide and a picture 200 wide give offsetX (240 - 200) / 2 = 20; a
		// wider picture starts at 0.
		this.offsetX = img.getWidth() < super.headerRight.getWidth2() ? (super.headerRight.getWidth2() - img.getWidth()) / 2 : 0;
		this.offsetY = img.getHeight() < super.headerRight.getHeight2() ? (super.headerRight.getHeight2() - img.getHeight()) / 2 : 0;
		this.canScrollHorizontally = img.getWidth() > super.headerRight.getWidth2();
		this.canScrollVertically = img.getHeight() > super.headerRight.getHeight2();
		// a scroll bar on one axis takes space from the other
		if(this.canScrollVertically) {
			// Example: a 240x300 pane with 10-pixel bars and a 235x400 picture: the vertical bar
			// leaves 230 of width, so 235 also needs a horizontal bar.
			this.canScrollHorizontally = img.getWidth() > super.headerRight.getWidth2() - scrollBarSize;
		} else if(this.canScrollHorizontally) {
			this.canScrollVertically = img.getHeight() > super.headerRight.getHeight2() - scrollBarSize;
		}
		this.cornerSize = this.canScrollVertically && this.canScrollHorizontally ? scrollBarSize : 0;
		this.displayImage = img;
		this.scrollable = this.canScrollVertically || this.canScrollHorizontally;
		// A scrollable picture offers the reload entry, which rebuildMenu adds just below.
		this.hasPendingLoad = this.scrollable;
		this.rebuildMenu();
		this.onVisibilityChanged(false);
		return true;
	}

	/**
	 * Places a picture like setImage but never rebuilds the menu, leaves scrolling off and does
	 * not shrink the pane for scroll bars. For screen -1 it only stores the picture, which paint
	 * then draws centred.
	 */
	public final void showImage(Image img) {
		this.picture = img;
		if(this.screenId == -1) {
			return;
		}
		this.scaledPicture = null;
		if(img == null) {
			// With no picture the painter is removed; the else path below puts it back when it is
			// missing.
			if(super.headerRight.getChildren().length > 0) {
				super.headerRight.setComponents(new Widget[0]);
			}
			this.displayImage = null;
			MainCanvas.getInstance().repaintCurrentDisplay();
			return;
		}
		this.offsetX = img.getWidth() < super.headerRight.getWidth2() ? (super.headerRight.getWidth2() - img.getWidth()) / 2 : 0;
		this.offsetY = img.getHeight() < super.headerRight.getHeight2() ? (super.headerRight.getHeight2() - img.getHeight()) / 2 : 0;
		this.canScrollHorizontally = img.getWidth() > super.headerRight.getWidth2();
		this.canScrollVertically = img.getHeight() > super.headerRight.getHeight2();
		this.cornerSize = this.canScrollVertically && this.canScrollHorizontally ? scrollBarSize : 0;
		this.displayImage = img;
		this.scrollable = false;
		if(super.headerRight.getChildren() == null) {
			super.headerRight.setComponents(new Widget[0]);
		}
		if(super.headerRight.getChildren().length == 0) {
			super.headerRight.addComponent(this.imageListener);
		}
	}

	/**
	 * Screen -1 draws only the picture, centred with anchor HCENTER | VCENTER (3). Otherwise the
	 * whole screen is drawn into buffer and copied with TOP | LEFT (20). If an Exception is
	 * thrown, it draws straight to g and sets needsRedraw so that the next paint makes a new
	 * buffer; a buffer dropped by onExit is rebuilt this way.
	 */
	public final void paint(Graphics g) {
		if(this.screenId == -1) {
			g.drawImage(this.picture, UiStyle.screenWidth / 2, UiStyle.screenHeight / 2, 3);
			return;
		}
		try {
			if(this.needsRedraw) {
				this.needsRedraw = false;
				this.buffer = null;
				this.buffer = Image.createImage(UiStyle.screenWidth, UiStyle.screenHeight);
			}
			super.paint(this.buffer.getGraphics());
			g.drawImage(this.buffer, 0, 0, 20);
		} catch(Exception ex) {
			super.paint(g);
			this.needsRedraw = true;
		}
	}

	public final void deactivate() {
		this.active = false;
	}

	/**
	 * Handles one key direction: -1 and -2 scroll up and down, -3 and -4 left and right, by up to
	 * scrollStep and clamped at the picture edge; -5 and 10 capture a camera picture when not
	 * active. It returns false only when a scroll press could not move, and true in every other
	 * case, including a key that arrives while busyLock is held.
	 */
	public final boolean canSelect(int direction) {
		boolean result = true;
		boolean hasPendingScroll = true;
		this.needsRedraw = true;
		if(this.screenId == -1) {
			return true;
		}
		// A call that arrives while another is running returns at once without scrolling; each
		// path below sets the flag back.
		synchronized(this.busyLock) {
			if(!this.busyLock[0]) {
				return true;
			}
			this.busyLock[0] = false;
		}
		if(-5 != direction && 10 != direction) {
			if(this.active && this.scrollable) {
				if(-2 == direction) {
					if(this.picture != null && this.canScrollVertically) {
						// Distance left before the bottom edge, where offsetY reaches -(picture
						// height - pane height + cornerSize). Example: overflow 100 and step 72
						// from 0 go to -72, then to -100; a third press moves 0 and returns false.
						int remaining = this.offsetY + (this.picture.getHeight() - super.headerRight.getHeight2() + this.cornerSize);
						int step = remaining > this.scrollStep ? this.scrollStep : remaining;
						if(step == 0) {
							hasPendingScroll = false;
						}
						this.offsetY -= step;
					}
				} else if(-1 == direction) {
					if(this.picture != null && this.canScrollVertically) {
						int remaining = this.offsetY + (this.picture.getHeight() - super.headerRight.getHeight2() + this.cornerSize);
						// This reduces to -offsetY, the distance back to the top. From -100 with
						// step 72: -28, then 0 with atTop set; only a further press at 0 returns
						// false.
						remaining = this.picture.getHeight() - super.headerRight.getHeight2() + this.cornerSize - remaining;
						int step = remaining > this.scrollStep ? this.scrollStep : remaining;
						this.offsetY += step;
						if(this.offsetY == 0) {
							if(this.atTop) {
								hasPendingScroll = false;
							}
							this.atTop = true;
						} else {
							this.atTop = false;
						}
					}
				} else if(-4 == direction) {
					if(this.picture != null && this.canScrollHorizontally) {
						// Same limits as the vertical case, applied to the width and offsetX.
						int remaining = this.offsetX + (this.picture.getWidth() - super.headerRight.getWidth2() + this.cornerSize);
						int step = remaining > this.scrollStep ? this.scrollStep : remaining;
						if(step == 0) {
							hasPendingScroll = false;
						}
						this.offsetX -= step;
					}
				} else if(-3 == direction) {
					if(this.picture != null && this.canScrollHorizontally) {
						int remaining = this.offsetX + (this.picture.getWidth() - super.headerRight.getWidth2() + this.cornerSize);
						remaining = this.picture.getWidth() - super.headerRight.getWidth2() + this.cornerSize - remaining;
						int step = remaining > this.scrollStep ? this.scrollStep : remaining;
						this.offsetX += step;
						if(this.offsetX == 0) {
							if(this.atLeft) {
								hasPendingScroll = false;
							}
							this.atLeft = true;
						} else {
							this.atLeft = false;
						}
					}
				}
				// Repaints only when the picture moved.
				if(hasPendingScroll) {
					((Canvas) MainCanvas.getInstance()).repaint();
				} else {
					result = false;
				}
				synchronized(this.busyLock) {
					this.busyLock[0] = true;
				}
				return result;
			}
			synchronized(this.busyLock) {
				this.busyLock[0] = true;
			}
			return true;
		}
		// Select keys capture only in camera preview; on a picture they do nothing.
		if(!this.active) {
			CameraController.getInstance().capture();
		}
		synchronized(this.busyLock) {
			this.busyLock[0] = true;
		}
		return true;
	}

	/**
	 * An inactive viewer refuses key input with false; otherwise this behaves as canSelect.
	 */
	public final boolean canShow(int direction) {
		if(this.active) {
			return this.canSelect(direction);
		}
		return false;
	}

	/**
	 * Reuses the shared viewer for the same screen id and builds a new one when none exists or the
	 * id differs, which drops the old viewer's state.
	 */
	public static ImageViewer getInstance(int originScreen) {
		if(instance == null || instance.screenId != originScreen) {
			instance = new ImageViewer(originScreen);
		}
		return instance;
	}

	/**
	 * Position of an extension in SupportedImageTypes, compared in lower case, or -1 when absent;
	 * the list is loaded on first use.
	 */
	public static int indexOfType(String ext) {
		if(supportedTypes == null) {
			ImageViewer.loadSupportedTypes();
		}
		return supportedTypes.indexOf(ext.toLowerCase());
	}

	/**
	 * Reserves this screen's slot with AlertManager; onExit clears it.
	 */
	public final void onEnter(UserInterface previousScreen, boolean animated, int transition) {
		AlertManager.getInstance().reserve(this.screenId);
	}

	/**
	 * Leaving with an animation for a screen other than another ImageViewer or a ChatScreen2 drops
	 * the buffer and clears the alert slot, passing false only when the destination is a
	 * ConversationScreen.
	 */
	public final void onExit(UserInterface destScreen, boolean animated) {
		if(animated && !(destScreen instanceof ImageViewer) && !(destScreen instanceof ChatScreen2)) {
			this.buffer = null;
			AlertManager.getInstance().clearSlot(this.screenId, !(destScreen instanceof ConversationScreen));
		}
	}

	/**
	 * Draws the track and, when the content is wider, a thumb whose width and place follow the
	 * visible share. Example: track 230, content 460 and scrollReference -115 give a thumb 115
	 * wide starting 57 pixels in. The thumb is pulled back to end one pixel before the track's
	 * end, and its position is kept for hit tests.
	 */
	public final void paintHorizontalScrollBar(Graphics g, int x, int y, int scrollBarWidth, int contentWidth, int scrollReference) {
		this.vScrollBarY = y;
		g.setColor(scrollBarColors[3]);
		g.fillRect(x, y, scrollBarWidth, scrollBarSize);
		if(contentWidth > scrollBarWidth) {
			int x1 = x + -scrollReference * scrollBarWidth / contentWidth;
			int thumbWidth = scrollBarWidth * scrollBarWidth / contentWidth;
			int prevY = x + scrollBarWidth;
			if(x1 + thumbWidth >= prevY) {
				x1 = prevY - thumbWidth - 1;
			}
			g.setColor(scrollBarColors[2]);
			g.drawRect(x, y, scrollBarWidth, scrollBarSize);
			g.setColor(scrollBarColors[1]);
			g.fillRect(x1, y, thumbWidth, scrollBarSize - 1);
			g.setColor(scrollBarColors[0]);
			g.drawRect(x1, y, thumbWidth, scrollBarSize - 1);
			this.hScrollBarX = x1;
			this.hScrollBarWidth = thumbWidth;
		}
	}

	/**
	 * Counterpart of paintHorizontalScrollBar: scrollBarX is recorded always, but scrollBarY and
	 * scrollBarHeight only when a thumb is drawn, so a bar without a thumb keeps the last thumb's
	 * values for onClick.
	 */
	public final void paintVerticalScrollBar(Graphics g, int x, int y, int scrollBarHeight, int totalHeight, int scrollBarCount2) {
		this.scrollBarX = x;
		g.setColor(scrollBarColors[3]);
		g.fillRect(x, y, scrollBarSize, scrollBarHeight);
		if(totalHeight > scrollBarHeight) {
			int y1 = y + -scrollBarCount2 * scrollBarHeight / totalHeight;
			int thumbHeight = scrollBarHeight * scrollBarHeight / totalHeight;
			int prevY = y + scrollBarHeight;
			if(y1 + thumbHeight >= prevY) {
				y1 = prevY - thumbHeight - 1;
			}
			g.setColor(scrollBarColors[2]);
			g.drawRect(x, y, scrollBarSize, scrollBarHeight);
			g.setColor(scrollBarColors[1]);
			g.fillRect(x, y1, scrollBarSize - 1, thumbHeight);
			g.setColor(scrollBarColors[0]);
			g.drawRect(x, y1, scrollBarSize - 1, thumbHeight);
			this.scrollBarY = y1;
			this.scrollBarHeight = thumbHeight;
		}
	}

	/**
	 * Makes keys scroll again and shows the loading title.
	 */
	public final void activate() {
		this.active = true;
		this.loadFile(Strings.get(this.screenId, Strings.loading));
	}

	/**
	 * Replaces the title bar with the given text and repaints; it writes through instance, so the
	 * shared viewer has to be set.
	 */
	public final void loadFile(String title) {
		((BaseListScreen)ImageViewer.instance).headerLeft.setComponents(new Widget[]{new TitleBar2(this.screenId, title)});
		super.headerLeft.layout();
		this.onVisibilityChanged(false);
	}

	/**
	 * true rebuilds the softkeys before the repaint.
	 */
	public final void onVisibilityChanged(boolean menuChanged) {
		if(menuChanged) {
			this.rebuildMenu();
		}
		MainCanvas.getInstance().repaintCurrentDisplay();
	}

	/**
	 * Switches to a progress screen and starts ImageScaleThread on the full picture; with no
	 * picture nothing happens. If the thread cannot start, the viewer screen is restored and the
	 * controller returns home, while reloading stays set, so a later refresh calls this again.
	 */
	public final void saveImage() {
		this.needsRedraw = true;
		if(this.picture != null) {
			this.reloading = true;
			Image smallImage = this.picture;
			ActionTask.showScreen(this.screenId, Strings.get(this.screenId, Strings.progress), 1, new SoftkeyBar(null, null), true);
			try {
				new ImageScaleThread(this, smallImage).start();
			} catch(Exception ex) {
				AppController2.getInstance().restoreScreen(this.screenId);
				AppController2.getInstance().returnToHome();
			}
		}
	}

	/**
	 * false saves both scroll flags and turns scrolling off; true puts the saved flags back. A
	 * restore with no save before it brings back whatever was last saved, false at first.
	 */
	private void swapScrollState(boolean restoring) {
		if(restoring) {
			this.canScrollHorizontally = this.oldHFlag;
			this.canScrollVertically = this.oldVFlag;
		} else {
			this.oldHFlag = this.canScrollHorizontally;
			this.oldVFlag = this.canScrollVertically;
			this.canScrollHorizontally = false;
			this.canScrollVertically = false;
		}
	}

	/**
	 * Returns to the full picture: scaledPicture is dropped, reload is offered again, retry goes,
	 * the saved scroll flags come back and the controller returns home before the menu is rebuilt.
	 * offsetX and offsetY are left as they are.
	 */
	public final void resetPosition() {
		this.reloading = false;
		this.scrollable = true;
		this.displayImage = this.picture;
		this.pendingReload = false;
		this.scaledPicture = null;
		this.hasPendingLoad = true;
		this.swapScrollState(true);
		AppController2.getInstance().returnToHome();
		this.rebuildMenu();
		this.needsRedraw = true;
	}

	/**
	 * The menu depends on imageMode: 4 hides send, save and capture; 2 hides send; 1 hides save.
	 * Save also needs the config switch, bytes in memory and a file name not yet cached. Back is
	 * always present.
	 */
	private void rebuildMenu() {
		ImageViewer iv;
		boolean showMenu = false;
		iv = ImageViewer.getInstance(this.screenId);
		// Mode 4 leaves only reload, retry and back. getInstance here builds a new viewer when the
		// shared one was released or belongs to another screen.
		boolean notCached = iv.imageMode != 4;
		Command2 saveCommand = null;
		Command2 sendCommand = null;
		Command2 captureCommand = null;
		Command2 reloadCommand = null;
		Command2 retryCommand = null;
		if(notCached && iv.imageMode != 2) {
			showMenu = true;
			sendCommand = new Command2(new ActionTask(this.screenId, 22), Strings.get(this.screenId, Strings.SEND));
		}
		if(ConfigManager.getInstance().getBoolean("enableSavingPictures", false) && notCached && iv.imageMode != 1) {
			// Save needs bytes from loadImage that are still held, and is hidden once fileName is
			// a key of imageCache.
			if(ImageViewer.imageData != null && (iv.fileName == null || imageCache.get(iv.fileName) == null)) {
				showMenu = true;
				saveCommand = new Command2(new ActionTask(this.screenId, 38), Strings.get(this.screenId, Strings.save));
			}
		}
		if(notCached && CameraController.getInstance().isRunning()) {
			showMenu = true;
			captureCommand = new Command2(new ActionTask(this.screenId, 21), Strings.get(this.screenId, Strings.capture));
		}
		if(iv.hasPendingLoad) {
			showMenu = true;
			reloadCommand = new Command2(new ActionTask(this.screenId, 44), Strings.get(this.screenId, Strings.reload));
		}
		if(this.pendingReload) {
			showMenu = true;
			retryCommand = new Command2(new ActionTask(this.screenId, 43), Strings.get(this.screenId, Strings.retry));
		}
		// Hidden commands stay as null slots in the fixed order send, save, capture, reload,
		// retry.
		Command2[] options = new Command2[]{sendCommand, saveCommand, captureCommand, reloadCommand, retryCommand};
		MenuLayer options2 = showMenu ? new MenuLayer(options) : null;
		// The menu softkey exists only when some command does; back always runs task 42.
		this.panel = new SoftkeyBar(options2 != null ? new MenuEntry(Strings.get(this.screenId, Strings.menu), new ContactMenu(14, options2, this.screenId)) : null, new MenuEntry(Strings.get(this.screenId, Strings.back), new ActionTask(this.screenId, 42)));
	}

	/**
	 * Stops a running camera and clears the picture, ignoring failures, then makes the previous
	 * screen current; when that was a ProgressScreen, the controller's previous screen for this id
	 * is used instead. releaseResources then drops the shared viewer and bytes, so the next
	 * getInstance builds afresh, while previousScreen stays.
	 */
	public final void close() {
		if(CameraController.getInstance() != null && CameraController.getInstance().isRunning()) {
			try {
				CameraController.getInstance().stopCapture();
				this.clearImage();
			} catch(Exception mediaException) {
			}
		}
		if(previousScreen instanceof ProgressScreen) {
			AppController2.getInstance().setCurrentScreen((BaseListScreen)AppController2.getInstance().getPreviousScreen(this.screenId));
		} else {
			AppController2.getInstance().setCurrentScreen((BaseListScreen)previousScreen);
		}
		AppController2.getInstance().showIfCurrent(this.screenId, 0);
		ImageViewer.releaseResources();
	}

	/**
	 * imageCache and previousScreen are kept.
	 */
	public static void releaseResources() {
		imageData = null;
		instance = null;
	}

	public static void setPreviousScreen(UserInterface nextScreen) {
		previousScreen = nextScreen;
	}

	public static UserInterface getPreviousScreen() {
		return previousScreen;
	}

	/**
	 * scaledPicture and the scroll state are left as they were.
	 */
	public final void clearImage() {
		this.picture = null;
		this.displayImage = null;
	}

	public final void onCommand(Object value) {
	}

	/**
	 * The type is the supportedTypes entry at the position TextUtil.parseIndex returns for the
	 * name, so the list has to be loaded and the position in range, or Vector.elementAt throws. A
	 * null or empty name leaves fileType as it was.
	 */
	public final void setFileName(String newFileName) {
		this.fileName = newFileName;
		if(newFileName != null && newFileName.length() > 0) {
			int index = TextUtil.parseIndex(this.fileName);
			this.fileType = (String) supportedTypes.elementAt(index);
		}
	}

	/**
	 * Saved path for a key, or null when none is recorded.
	 */
	public static String getCachedImage(String key) {
		return (String) imageCache.get(key);
	}

	public static void removeCachedImage(String key) {
		try {
			// Hashtable throws on a null key; that is ignored here.
			imageCache.remove(key);
		} catch(Exception ignored) {
		}
	}

	public final String getFileName() {
		return this.fileName;
	}

	/**
	 * Hashtable throws on a null key or value, so both have to be set.
	 */
	public static void putCachedImage(String key, String value) {
		imageCache.put(key, value);
	}

	public final String getFileType() {
		return this.fileType;
	}

	/**
	 * Routes a tap by where it was released: the softkey band at the bottom, the title band at the
	 * top, then the two scroll bars, where a tap before the thumb scrolls back and one after it
	 * scrolls on by one key step. A tap on a thumb or anywhere else is consumed with true.
	 */
	public final boolean onClick(int x1, int y1, int x2, int y2) {
		int startX = TextUtil.mirrorX(x1, 0);
		int endX = TextUtil.mirrorX(x2, 0);
		// The band runs from screenHeight - barHeight to screenHeight.
		if(this.panel != null && y2 >= UiStyle.screenHeight - SoftkeyBar.barHeight && y2 <= UiStyle.screenHeight - SoftkeyBar.barHeight + SoftkeyBar.barHeight) {
			return this.panel.onPointerReleased(startX, y1, endX, y2);
		}
		if(this.sceneGraph != null && y2 >= 0 && y2 <= TitleBar.barHeight) {
			return this.sceneGraph.onPointerReleased(startX, y1, endX, y2);
		}
		// taps on the scroll bars outside the thumb scroll one step
		if(this.canScrollVertically && endX >= this.scrollBarX && endX <= this.scrollBarX + scrollBarSize) {
			if(this.scrollBarY >= y2) {
				return this.canSelect(-1);
			}
			if(this.scrollBarY + this.scrollBarHeight <= y2) {
				return this.canSelect(-2);
			}
		}
		if(this.canScrollHorizontally && y2 >= this.vScrollBarY && y2 <= this.vScrollBarY + scrollBarSize) {
			if(this.hScrollBarX >= endX) {
				return this.canSelect(-3);
			}
			if(this.hScrollBarX + this.hScrollBarWidth <= endX) {
				return this.canSelect(-4);
			}
		}
		return true;
	}

	/**
	 * A move in the softkey band goes to the softkeys. Any move outside both bar bands switches
	 * the view: to the scaled picture when reload is offered, back to the full one when retry is.
	 */
	public final boolean onPointerMove(int x1, int y1, int x2, int y2) {
		int startX = TextUtil.mirrorX(x1, 0);
		int endX = TextUtil.mirrorX(x2, 0);
		if(this.panel != null && y2 >= UiStyle.screenHeight - SoftkeyBar.barHeight && y2 <= UiStyle.screenHeight - SoftkeyBar.barHeight + SoftkeyBar.barHeight) {
			return this.panel.onPointerReleased(startX, y1, endX, y2);
		}
		if(!(endX >= this.scrollBarX && endX <= this.scrollBarX + scrollBarSize || y2 >= this.vScrollBarY && y2 <= this.vScrollBarY + scrollBarSize)) {
			if(this.hasPendingLoad) {
				this.saveImage();
			} else if(this.pendingReload) {
				this.resetPosition();
			}
		}
		return true;
	}

	/**
	 * The first and third arguments are the start and end x, mirrored before handleDrag reads them
	 * as x1 and x2.
	 */
	public final boolean onScroll(int gameAction, int direction, int keyCode, int x) {
		gameAction = TextUtil.mirrorX(gameAction, 0);
		keyCode = TextUtil.mirrorX(keyCode, 0);
		return this.handleDrag(gameAction, direction, keyCode, x);
	}

	/**
	 * Turns a drag on a bar into one fine step: scrollStep drops to 3% of the pane width (7 pixels
	 * for 240, against 72 for a key) and finally restores it on every return. Dragging up or left
	 * scrolls back (-1, -3), down or right scrolls on (-2, -4); a drag off the bars, or a
	 * horizontal one with no movement, returns false.
	 */
	private boolean handleDrag(int x1, int y1, int x2, int y2) {
		int originalStep = this.scrollStep;
		this.needsRedraw = true;
		this.scrollStep = 3 * super.headerRight.getWidth2() / 100;
		int delta = 0;
		try {
			if(this.canScrollVertically && x1 >= this.scrollBarX && x1 <= this.scrollBarX + scrollBarSize) {
				delta = y2 - y1;
				if(delta < 0) {
					return this.canSelect(-1);
				}
				if(delta > 0) {
					boolean bl = this.canSelect(-2);
					return bl;
				}
			}
			if(this.canScrollHorizontally && y1 >= this.vScrollBarY && y1 <= this.vScrollBarY + scrollBarSize) {
				delta = x2 - x1;
				if(delta < 0) {
					boolean bl = this.canSelect(-3);
					return bl;
				}
				if(delta <= 0) {
					return false;
				}
				return this.canSelect(-4);
			}
			boolean bl = false;
			return bl;
		} finally {
			this.scrollStep = originalStep;
		}
	}

	/**
	 * Screen -1 reloads the splash image for the current orientation. Otherwise the camera mode is
	 * toggled, and an active viewer restarts a scaling that was under way or returns to the full
	 * picture, then setImage recomputes the layout for the current pane, which also clears
	 * fileName.
	 */
	public final void refresh() {
		super.refresh();
		if(this.screenId == -1) {
			this.showImage(UiStyle.loadImage(UiStyle.landscape ? "splash_long.png" : "splash.png"));
			return;
		}
		CameraController.getInstance().toggleMode();
		if(this.active) {
			if(this.reloading) {
				this.saveImage();
			} else {
				this.resetPosition();
			}
			this.setImage(this.picture, this.imageMode);
		}
	}

	/*
	 * State read and written by the painter (AvatarOverlayPainter) and the scaling thread
	 * (ImageScaleThread). The host of every size is the picture pane, headerRight.
	 */

	static Image getDisplayImage(ImageViewer viewer) { return viewer.displayImage; }

	static boolean isPendingReload(ImageViewer viewer) { return viewer.pendingReload; }

	static ScrollList getHostA(ImageViewer viewer) { return viewer.headerRight; }

	static ScrollList getHostB(ImageViewer viewer) { return viewer.headerRight; }

	static ScrollList getHostC(ImageViewer viewer) { return viewer.headerRight; }

	static ScrollList getHostD(ImageViewer viewer) { return viewer.headerRight; }

	static ScrollList getHostE(ImageViewer viewer) { return viewer.headerRight; }

	static ScrollList getHostF(ImageViewer viewer) { return viewer.headerRight; }

	static ScrollList getHostG(ImageViewer viewer) { return viewer.headerRight; }

	static ScrollList getHostH(ImageViewer viewer) { return viewer.headerRight; }

	/** The picture scaled to the pane (ImageScaleThread), not the screen's off-screen buffer. */
	static Image getBuffer(ImageViewer viewer) { return viewer.scaledPicture; }

	/**
	 * Returns the image it stores.
	 */
	static Image setBuffer(ImageViewer viewer, Image image) { return viewer.scaledPicture = image; }

	static boolean isCanScrollHorizontally(ImageViewer viewer) { return viewer.canScrollHorizontally; }

	static boolean isCanScrollVertically(ImageViewer viewer) { return viewer.canScrollVertically; }

	static int getOffsetX(ImageViewer viewer) { return viewer.offsetX; }

	static int getOffsetY(ImageViewer viewer) { return viewer.offsetY; }

	static boolean isScrollable(ImageViewer viewer) { return viewer.scrollable; }

	static int getScrollBarSize() { return scrollBarSize; }

	static int getCornerSize(ImageViewer viewer) { return viewer.cornerSize; }

	static Image getPicture(ImageViewer viewer) { return viewer.picture; }

	/**
	 * Clearing hasPendingLoad and setting pendingReload swap the reload entry for retry at the
	 * next rebuildMenu.
	 */
	static void clearHasPendingLoad(ImageViewer viewer) { viewer.hasPendingLoad = false; }

	static void setPendingReload(ImageViewer viewer) { viewer.pendingReload = true; }

	static void clearScrollable(ImageViewer viewer) { viewer.scrollable = false; }

	static void rebuildMenu(ImageViewer viewer) { viewer.rebuildMenu(); }

	/**
	 * Saves the scroll flags and turns scrolling off; resetPosition puts them back.
	 */
	static void swapScrollStateOf(ImageViewer viewer) { viewer.swapScrollState(false); }

	// The picture-screen names the dispatcher, the screen factory, the account controller and the
	// camera controller use.

	private static Display display;

	/**
	 * create, open, forScreen and forCamera all return getInstance.
	 */
	public static ImageViewer create(int originScreen) {
		return getInstance(originScreen);
	}

	public static ImageViewer open(int originScreen) {
		return getInstance(originScreen);
	}

	public static ImageViewer forScreen(int originScreen) {
		return getInstance(originScreen);
	}

	public static ImageViewer forCamera(int originScreen) {
		return getInstance(originScreen);
	}

	/**
	 * Sets the screen that close returns to.
	 */
	public static void bind(UserInterface host) {
		setPreviousScreen(host);
	}

	public static void setDisplay(Display newDisplay) {
		display = newDisplay;
	}

	public static void clearImageData() {
		imageData = null;
	}

	public static String resolvePath(String key) {
		return getCachedImage(key);
	}

	public static String find(String key) {
		return getCachedImage(key);
	}

	public static void discardCapture(String key) {
		removeCachedImage(key);
	}

	public final void setKey(String key) {
		setFileName(key);
	}

	/**
	 * Same as showImage, not the two-argument setImage: no menu rebuild and no scrolling.
	 */
	public final void setImage(Image img) {
		showImage(img);
	}

	public final void show() {
		onVisibilityChanged(false);
	}

	/** The camera's state is shown as the screen title. */
	public final void setStatus(String text) {
		loadFile(text);
	}

	public final void prepare() {
		clearImage();
	}

	/** The camera's viewfinder: no picture to move, and the select key takes one (canSelect). */
	public final void startPreview() {
		setActive(false);
	}

	/** Back to a picture: the keys move it, and the menu is built for it. */
	public final void stopPreview() {
		setActive(true);
	}

	/**
	 * Only turning active on rebuilds the menu; both cases repaint.
	 */
	public final void setActive(boolean active) {
		this.active = active;
		onVisibilityChanged(active);
	}

	public final String getSourcePath() {
		return getFileName();
	}

	public final String getExtension() {
		return getFileType();
	}

	/**
	 * true rebuilds the menu before repainting.
	 */
	public final void setSaved(boolean menuChanged) {
		onVisibilityChanged(menuChanged);
	}

	/** Back to the full-size picture. */
	public final void moveDown() {
		resetPosition();
	}

	/** Records where the picture with this key has been saved. */
	public static void moveFile(String key, String savedPath) {
		putCachedImage(key, savedPath);
	}
}
