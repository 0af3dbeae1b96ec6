/*
 * Single full-screen MIDP canvas that owns which screen is shown, paints it, animates screen
 * changes and delivers key and pointer input. setDisplayWithTransition is the hub: it records the
 * main screen or stacks a popup into the layers array by its type, calls onExit and onEnter, and
 * requests a full repaint. paint picks one of three modes (full stack, current screen only, or due
 * widget effects) from flags set by the repaint* methods, then books one java.util.Timer task for
 * the next wanted frame. Effects and repaints are timed in milliseconds since the first paint
 * after the last screen change.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.Main;

/**
 * Obtained through getInstance as a lazily created shared instance; most state-changing methods
 * are synchronized on it because timer threads and the UI thread both reach it.
 */
public final class MainCanvas extends Canvas {
	/**
	 * Set once in the static block from configuration, 500 ms by default.
	 */
	private static int doubleClickTime;
	public static final int doubleClickProximity;
	/**
	 * The screen that receives input; either the main screen or the popup just shown.
	 */
	private UserInterface currentDisplay;
	/**
	 * Last BaseListScreen shown; popups are painted over it and getTopScreen falls back to it.
	 */
	private BaseListScreen mainScreen;
	private BaseListScreen previousMainScreen;
	private Displayable lastDisplayable;
	/**
	 * Set by show so that the notify call caused by its own setCurrent leaves the pause state
	 * untouched.
	 */
	private boolean ignoreNextShow;
	private boolean paused;
	private static MainCanvas instance;
	private static boolean idleIgnoresPauseState;
	/**
	 * Popup stack indexed by popup type (0 to 5); painting goes from low index to high, and the
	 * highest non-null slot is the top layer.
	 */
	private AbstractMenuLayer[] layers;
	/**
	 * Repaint flags, read and cleared by paint; repaintFull wins over the other two.
	 */
	private boolean repaintCurrent;
	private boolean repaintFull;
	private boolean repaintOverlays;
	/**
	 * False while paintScreen draws a screen that is not on top, which makes scheduleEffectDelayed
	 * ignore requests made during that paint.
	 */
	private boolean drawing;
	private boolean menuActive;
	/**
	 * The footer strip taken from the main screen when the menu was opened, kept so closeMenu can
	 * unhide it after the main screen changes.
	 */
	private ImageStrip activeMenu;
	private int lastKeyCode;
	private long lastPointerTime;
	private int pointerDownX;
	private int pointerDownY;
	private boolean doubleClicked;
	private boolean dragging;
	private UserInterface pointerDownScreen;
	private boolean menuKeyHeld;
	private boolean menuKeyUsed;
	private static int slideDuration;
	private static int slideDurationShort;
	private static int transitionRepaintDelay;
	private static boolean useOffscreenImage;
	private boolean transitioning;
	/**
	 * Pixels the slide has moved so far, recomputed on each transition frame from elapsedMillis.
	 */
	private int transitionOffset;
	private int transitionFrame;
	private int transitionType;
	private Image offscreenImage;
	private UserInterface transitionFrom;
	private UserInterface transitionTo;
	private boolean transitionReverse;
	private Timer timer;
	/**
	 * Timer slots: 0 for the next frame, 1 for the next due effect, 2 is booked by keyPressed 2000
	 * ms after the menu opens.
	 */
	protected ScheduledAction[] timerTasks;
	private long frameStartTime;
	private long currentFrameTime;
	private int frameCount;
	/**
	 * Milliseconds between frameStartTime and the start of the current paint; it is the clock that
	 * every scheduled repaint and effect is measured against.
	 */
	private int elapsedMillis;
	/**
	 * Both targets are on the elapsedMillis clock; Integer.MAX_VALUE means nothing is booked.
	 */
	private int nextRepaintAt;
	private int nextEffectAt;
	/**
	 * ItemSlot entries whose xOffset is the due time on the elapsedMillis clock and whose yOffset
	 * is passed to the owner's paint.
	 */
	private Vector scheduledEffects;
	/**
	 * Effects that came due in the current paint and are to be redrawn alone; filled only when
	 * repaintOverlays is set.
	 */
	private Vector dueEffects;

	public MainCanvas() {
		new Vector();
		this.layers = new AbstractMenuLayer[6];
		this.drawing = true;
		// -1 marks that no pointer press has been recorded yet.
		this.pointerDownX = -1;
		this.pointerDownY = -1;
		this.menuKeyHeld = false;
		this.menuKeyUsed = false;
		this.timerTasks = new ScheduledAction[3];
		// MAX_VALUE means no repaint or effect is booked yet.
		this.nextRepaintAt = Integer.MAX_VALUE;
		this.nextEffectAt = Integer.MAX_VALUE;
		this.scheduledEffects = new Vector();
		this.dueEffects = new Vector();
	}

	public final void showWrappedText(final String s) {
		if (s.length() > 22) {
			for (int count = s.length() / 22, i = 0; i < count; ++i) {
				this.showWrappedText(s.substring(i * 22, ((i + 1) * 22 > s.length()) ? s.length() : ((i + 1) * 22)));
			}
			return;
		}
	}

	public static MainCanvas getInstance() {
		if (MainCanvas.instance == null) {
			MainCanvas.instance = new MainCanvas();
			System.currentTimeMillis();
		}
		return MainCanvas.instance;
	}

	/**
	 * Called by the platform when the canvas becomes visible; it ends a pause only if hideNotify
	 * had started one and a screen exists, repainting everything since the content may be stale.
	 */
	public final synchronized void showNotify() {
		if (!this.ignoreNextShow) {
			if (this.paused && this.currentDisplay != null) {
				this.paused = false;
				this.repaintAll();
				// IdleThread follows the pause state only when idleIgnoresPauseState is false. It
				// is true unless set otherwise.
				if (!MainCanvas.idleIgnoresPauseState) {
					IdleThread.resumeChecks();
				}
			}
		} else {
			this.ignoreNextShow = false;
		}
	}

	/**
	 * Counterpart of showNotify: marks the canvas paused when it leaves the screen while a screen
	 * is set.
	 */
	public final synchronized void hideNotify() {
		if (!this.ignoreNextShow) {
			if (!this.paused && this.currentDisplay != null) {
				this.paused = true;
				if (!MainCanvas.idleIgnoresPauseState) {
					IdleThread.pauseChecks();
				}
			}
		} else {
			this.ignoreNextShow = false;
		}
	}

	/**
	 * Runs only while lastDisplayable is not this canvas; it sets ignoreNextShow before setCurrent
	 * so the visibility callback that the switch may trigger is swallowed once rather than
	 * toggling pause.
	 */
	public final synchronized void show() {
		if (this.lastDisplayable != this) {
			this.lastDisplayable = this;
			this.ignoreNextShow = true;
			Display.getDisplay(Main.instance).setCurrent(this);
			this.setFullScreenMode(true);
			this.repaintAll();
		}
	}

	/**
	 * Releasing key code -101 after another key was pressed while it was held sets the input state
	 * to modeCommunity; a changed key code reruns updateInputMode.
	 */
	protected final void keyReleased(final int lastKeyCode) {
		if (this.menuKeyUsed && lastKeyCode == -101) {
			AppController2.initialState = AppController2.modeCommunity;
			this.menuKeyUsed = false;
		}
		if (this.menuKeyHeld) {
			this.menuKeyHeld = false;
		}
		if (lastKeyCode != this.lastKeyCode) {
			this.updateInputMode(lastKeyCode);
			this.lastKeyCode = lastKeyCode;
		}
		super.keyReleased(lastKeyCode);
	}

	/**
	 * Input order is: the current screen's panel, then the screen, then the main screen's overlay,
	 * then the footer menu; the first that accepts the key stops the chain, except that the
	 * overlay only blocks the menu step.
	 */
	public final synchronized void keyPressed(final int lastKeyCode) {
		// Key code -101 acts as a modifier: any other key pressed while it is held marks it as
		// used, which keyReleased checks.
		if (lastKeyCode == -101) {
			this.menuKeyHeld = true;
		} else if (this.menuKeyHeld) {
			this.menuKeyUsed = true;
		}
		// With the ignoreRskLskEvents option, codes -6 and -7 are dropped before they touch input
		// mode or the idle timer.
		if (ConfigManager.getInstance().getBoolean("ignoreRskLskEvents", false) && (lastKeyCode == -6 || lastKeyCode == -7)) {
			return;
		}
		this.updateInputMode(lastKeyCode);
		this.lastKeyCode = lastKeyCode;
		IdleThread.resetIdleTimer();
		// Keys are not given to screens during a slide, so a screen never sees input before its
		// onEnter from endTransition.
		if (this.currentDisplay != null && !this.transitioning) {
			final UserInterface screen = this.currentDisplay;
			// the screen's overlay gets the key before the screen itself
			if ((screen.panel != null && screen.panel.canSelect(lastKeyCode)) || screen.canSelect(lastKeyCode)) {
				// A key taken by the screen also closes an open menu; closeMenu repaints
				// everything, otherwise only the current screen is redrawn.
				if (this.menuActive) {
					this.closeMenu();
				} else {
					this.repaintCurrentDisplay();
				}
				return;
			}
		}
		boolean handleMenu = true;
		if (this.mainScreen != null) {
			final AccessChecker interceptor = this.mainScreen.getOverlay();
			if (interceptor != null && interceptor.canSelect(lastKeyCode)) {
				handleMenu = false;
			}
		}
		if (handleMenu) {
			// Until the menu is active, the footer strip is hidden for any key that reaches this
			// point; only codes -3 and -4 then open it.
			final ImageStrip menu = this.getActiveMenu();
			if (menu != null && menu.hasModel()) {
				if (!this.menuActive) {
					menu.setHidden(true);
				}
				if (!AppController2.getInstance().capturesHorizontalKeys() && (lastKeyCode == -3 || lastKeyCode == -4)) {
					// Opening the menu always repaints; once open, a repaint happens only when the
					// menu itself takes the key.
					final boolean repaintMenu = menu.canSelect(lastKeyCode) || !this.menuActive;
					if (!this.menuActive) {
						this.menuActive = true;
						this.activeMenu = menu;
						menu.setWidth(UiStyle.screenWidth);
						// The strip spans the screen and sits 3 pixels above the softkey bar.
						menu.setPosition(0, UiStyle.screenHeight - SoftkeyBar.barHeight - menu.getHeight2() - 3);
						menu.layout();
					}
					if (repaintMenu) {
						this.repaintAll();
						this.scheduleTimer(2, 2000);
					}
				}
			}
		}
	}

	/**
	 * Only repeats of the last pressed key reach the screen, through canShow on the panel first
	 * and then the screen.
	 */
	public final synchronized void keyRepeated(final int keyCode) {
		this.updateInputMode(keyCode);
		if (keyCode != this.lastKeyCode) {
			return;
		}
		IdleThread.resetIdleTimer();
		if (this.currentDisplay != null && !this.transitioning) {
			final UserInterface screen = this.currentDisplay;
			if ((screen.panel != null && screen.panel.canShow(keyCode)) || screen.canShow(keyCode)) {
				this.repaintCurrentDisplay();
			}
		}
	}

	public final UserInterface getCurrentDisplay() {
		return this.currentDisplay;
	}

	public final BaseListScreen getMainScreen() {
		return this.mainScreen;
	}

	public final BaseListScreen getPreviousMainScreen() {
		return this.previousMainScreen;
	}

	public final synchronized void setDisplay(final UserInterface screen) {
		this.setDisplayWithTransition(screen, 0);
	}

	/**
	 * Transitions 1 to 4 animate only towards a BaseListScreen and 5 only towards an
	 * AbstractMenuLayer; any other pairing, or the first screen ever set, switches without
	 * animation.
	 */
	public final synchronized void setDisplayWithTransition(final UserInterface screen, final int transition) {
		boolean animate = false;
		if (this.currentDisplay != null) {
			// A main screen laid out for another width is refreshed before it is entered.
			if (screen instanceof BaseListScreen && this.mainScreen.rootGroup.getWidth2() != screen.rootGroup.getWidth2()) {
				((BaseListScreen)screen).refresh();
			}
			switch (transition) {
				case 1:
				case 2:
				case 3:
				case 4: {
					animate = (screen instanceof BaseListScreen);
					break;
				}
				case 5: {
					animate = (screen instanceof AbstractMenuLayer);
					break;
				}
			}
		}
		if (animate) {
			// Called before currentDisplay changes so the outgoing main screen can be captured
			// into the offscreen image.
			this.startTransition(transition, this.currentDisplay, screen);
		}
		final UserInterface previousDisplay = this.currentDisplay;
		this.currentDisplay = screen;
		boolean mainScreenChanged = false;
		// Showing a BaseListScreen other than the current main screen keeps the old one in
		// previousMainScreen and reports the change to onExit and onEnter.
		if (screen instanceof BaseListScreen) {
			if (screen != this.mainScreen) {
				this.previousMainScreen = this.mainScreen;
				mainScreenChanged = true;
			}
			this.mainScreen = (BaseListScreen)screen;
		}
		if (previousDisplay != null) {
			previousDisplay.onExit(screen, mainScreenChanged);
		}
		// Screens must be either BaseListScreen or AbstractMenuLayer, as anything else fails this
		// cast. A main screen clears the whole stack; a popup of type t clears slots t to 5, types
		// 0, 4 and 5 also clear slots 2 and 3, then it takes slot t.
		if (screen instanceof BaseListScreen) {
			for (int i = 0; i < this.layers.length; ++i) {
				this.layers[i] = null;
			}
		} else {
			final AbstractMenuLayer popup = (AbstractMenuLayer)screen;
			final int type = popup.getType();
			for (int j = type; j < this.layers.length; ++j) {
				this.layers[j] = null;
			}
			if (type == 0 || type == 4 || type == 5) {
				this.clearPopupLayers();
			}
			this.layers[type] = popup;
		}
		if (screen.rootGroup != null) {
			screen.rootGroup.adoptChildren();
		}
		// The last argument is 1 when a slide follows; endTransition later calls onEnter again
		// with 2.
		screen.onEnter(previousDisplay, mainScreenChanged, animate ? 1 : 0);
		if (animate) {
			this.beginTransition(mainScreenChanged);
		}
		// frameCount 0 makes the next paint restart the elapsedMillis clock, so earlier effects
		// and the pending frame timer are discarded here.
		this.frameCount = 0;
		this.clearEffects();
		this.cancelTimer(0);
		this.show();
		this.repaintAll();
	}

	public final void showMainScreen() {
		this.setDisplay(this.mainScreen);
	}

	/**
	 * Clears one popup slot and displays whatever is now on top.
	 */
	public final void removeLayer(final int index) {
		this.layers[index] = null;
		this.showTopScreen();
	}

	public final void closePopups() {
		this.clearPopupLayers();
		this.showTopScreen();
	}

	public final synchronized void repaintCurrentDisplay() {
		this.repaintCurrent = true;
		this.repaint();
	}

	public final synchronized void repaintAll() {
		this.repaintFull = true;
		this.repaint();
	}

	public final synchronized void repaintEffects() {
		this.repaintOverlays = true;
		this.repaint();
	}

	/**
	 * Frame timing first: elapsedMillis is reset on the first frame after a screen change and
	 * otherwise measured from frameStartTime. Both next-targets are reset and rebuilt, so anything
	 * still wanted must be booked again during this paint.
	 */
	public final synchronized void paint(final Graphics graphics) {
		this.currentFrameTime = System.currentTimeMillis();
		if (this.frameCount == 0) {
			this.frameStartTime = this.currentFrameTime;
			this.elapsedMillis = 0;
		} else {
			this.elapsedMillis = (int)(this.currentFrameTime - this.frameStartTime);
		}
		++this.frameCount;
		this.nextRepaintAt = Integer.MAX_VALUE;
		this.nextEffectAt = Integer.MAX_VALUE;
		this.dueEffects.removeAllElements();
		// Backwards loop so removal keeps the remaining indices valid; due effects are dropped
		// unless this is an effects-only repaint, since other modes repaint the owners anyway.
		for (int i = this.scheduledEffects.size() - 1; i >= 0; --i) {
			final ItemSlot itemSlot = (ItemSlot)this.scheduledEffects.elementAt(i);
			if (itemSlot.xOffset <= this.elapsedMillis) {
				this.scheduledEffects.removeElementAt(i);
				if (this.repaintOverlays) {
					this.dueEffects.addElement(itemSlot);
				}
			}
		}
		for (int j = 0; j < this.scheduledEffects.size(); ++j) {
			final int xOffset = ((ItemSlot)this.scheduledEffects.elementAt(j)).xOffset;
			if (xOffset < this.nextEffectAt) {
				this.nextEffectAt = xOffset;
			}
		}
		if (this.transitioning) {
			this.paintTransition(graphics);
		} else if (this.repaintFull || (!this.repaintOverlays && !this.repaintCurrent)) {
			if (this.mainScreen != null) {
				this.paintScreen(graphics, this.mainScreen, this.mainScreen == this.getTopScreen());
			}
			final AbstractMenuLayer topLayer = this.getTopLayer();
			for (int k = 0; k < this.layers.length; ++k) {
				if (this.layers[k] != null) {
					if (this.layers[k].isFocusable() && this.layers[k] == topLayer) {
						GraphicsUtils.fillBackground(graphics);
					}
					this.paintScreen(graphics, this.layers[k], this.layers[k] == topLayer);
				}
			}
		} else if (this.repaintCurrent) {
			if (this.currentDisplay != null) {
				this.paintScreen(graphics, this.currentDisplay, this.currentDisplay == this.getTopScreen());
			}
		} else if (this.repaintOverlays) {
			// Effects-only mode redraws each due widget without its screen, clipped to each
			// ancestor's bounds.
			for (int l = 0; l < this.dueEffects.size(); ++l) {
				final ItemSlot itemSlot2 = (ItemSlot)this.dueEffects.elementAt(l);
				final Widget owner = itemSlot2.owner;
				cont(graphics);
				// clip to every enclosing widget
				Widget parent;
				for (Widget widget = owner; (parent = widget.getParent()) != null; widget = parent) {
					graphics.clipRect(parent.getX(), parent.getY(), parent.getWidth2(), parent.getHeight2());
				}
				owner.paint(graphics, itemSlot2.yOffset);
			}
			this.dueEffects.removeAllElements();
		}
		this.repaintFull = false;
		this.repaintCurrent = false;
		this.repaintOverlays = false;
		// The open menu is painted over every mode, with the clip reset first.
		if (this.menuActive) {
			cont(graphics);
			this.getActiveMenu().paint(graphics);
		}
		// In layout mode 0 the four screen corners are drawn with the UiStyle tick arrays.
		if (UiStyle.layoutMode == 0) {
			cont(graphics);
			graphics.setColor(0);
			GraphicsUtils.drawTicks(graphics, 0, 0, UiStyle.barWidths);
			GraphicsUtils.drawTicks(graphics, UiStyle.screenWidth - UiStyle.barCount, 0, UiStyle.barOffsets);
			GraphicsUtils.drawTicks(graphics, 0, UiStyle.screenHeight - UiStyle.barCount, UiStyle.barStarts);
			GraphicsUtils.drawTicks(graphics, UiStyle.screenWidth - UiStyle.barCount, UiStyle.screenHeight - UiStyle.barCount, UiStyle.barEnds);
		}
		// Remaining time is measured after drawing and rounded up to 50 ms steps; the target is
		// stored back on the same clock. Example: nextRepaintAt 130 and elapsed 47 give 83,
		// rounded to 100, target 147.
		final int elapsed = (int)(System.currentTimeMillis() - this.frameStartTime);
		int nextRepaintAt = Integer.MAX_VALUE;
		int nextEffectAt = Integer.MAX_VALUE;
		boolean scheduled = false;
		if (this.nextRepaintAt != Integer.MAX_VALUE) {
			nextRepaintAt = roundUpToStep(Math.max(0, this.nextRepaintAt - elapsed));
			this.nextRepaintAt = elapsed + nextRepaintAt;
			scheduled = true;
		}
		if (this.nextEffectAt != Integer.MAX_VALUE) {
			nextEffectAt = roundUpToStep(Math.max(0, this.nextEffectAt - elapsed));
			this.nextEffectAt = elapsed + nextEffectAt;
			scheduled = true;
		}
		if (scheduled) {
			// One timer is booked: slot 0 when the repaint comes first or both are equal, slot 1
			// when only an effect is pending or it is sooner.
			if (nextRepaintAt == nextEffectAt) {
				this.scheduleTimer(0, nextRepaintAt);
			} else if (nextRepaintAt == Integer.MAX_VALUE || nextRepaintAt >= nextEffectAt) {
				if (nextEffectAt != Integer.MAX_VALUE) {
					this.scheduleTimer(1, nextEffectAt);
				}
			} else {
				this.scheduleTimer(0, nextRepaintAt);
			}
		}
	}

	/**
	 * drawing is false while painting a screen that is not on top. The panel is drawn only for the
	 * current screen, or for the outgoing screen while a slide paints it live without an offscreen
	 * image.
	 */
	private synchronized void paintScreen(final Graphics graphics, final UserInterface currentDisplay, final boolean drawing) {
		this.drawing = drawing;
		AppController2.getInstance().setCarouselIndex(currentDisplay.screenId);
		cont(graphics);
		currentDisplay.paint(graphics);
		if (currentDisplay.panel != null && (currentDisplay.equals(getInstance().currentDisplay) || (getInstance().transitioning && !MainCanvas.useOffscreenImage && currentDisplay.equals(getInstance().transitionFrom)))) {
			cont(graphics);
			currentDisplay.panel.paint(graphics);
		}
		this.drawing = true;
	}

	/**
	 * Resets the clip to the full screen; used before each independent drawing step so earlier
	 * clipping does not leak.
	 */
	private static void cont(final Graphics graphics) {
		graphics.setClip(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);
	}

	/**
	 * Returns clip x, y, width and height in that order, the order restoreClip expects.
	 */
	public static int[] saveClip(final Graphics graphics) {
		return new int[] { graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() };
	}

	public static void restoreClip(final Graphics graphics, final int[] array) {
		graphics.setClip(array[0], array[1], array[2], array[3]);
	}

	/**
	 * Slots 2 and 3 hold the popups that closePopups removes.
	 */
	private void clearPopupLayers() {
		this.layers[2] = null;
		this.layers[3] = null;
	}

	private AbstractMenuLayer getTopLayer() {
		for (int i = this.layers.length - 1; i > -1; --i) {
			if (this.layers[i] != null) {
				return this.layers[i];
			}
		}
		return null;
	}

	/**
	 * Top popup if any, else the main screen, which is null before the first setDisplay.
	 */
	public final UserInterface getTopScreen() {
		final AbstractMenuLayer topLayer = this.getTopLayer();
		if (topLayer != null) {
			return topLayer;
		}
		return this.mainScreen;
	}

	private void showTopScreen() {
		final UserInterface topScreen = this.getTopScreen();
		if (topScreen != null) {
			this.setDisplay(topScreen);
		}
	}

	/**
	 * For slides (types 1 to 4) the outgoing main screen is drawn once into a full-screen image;
	 * if creating it throws, the slide paints the outgoing screen live each frame.
	 */
	private synchronized void startTransition(final int transitionType, final UserInterface transitionFrom, final UserInterface transitionTo) {
		this.transitionType = transitionType;
		this.transitionFrom = transitionFrom;
		this.transitionTo = transitionTo;
		if (transitionType != 5) {
			if (MainCanvas.useOffscreenImage && this.offscreenImage == null) {
				try {
					this.offscreenImage = Image.createImage(UiStyle.screenWidth, UiStyle.screenHeight);
				} catch (Exception ex) {}
			}
			if (MainCanvas.useOffscreenImage && this.offscreenImage != null) {
				this.paintScreen(this.offscreenImage.getGraphics(), this.mainScreen, false);
			}
		}
	}

	/**
	 * transitionReverse carries whether the main screen changed, and is passed back to onEnter
	 * when the slide ends.
	 */
	private synchronized void beginTransition(final boolean transitionReverse) {
		this.transitionReverse = transitionReverse;
		this.transitioning = true;
		AppController2.getInstance().refreshOverlay();
		this.transitionFrame = 0;
	}

	/**
	 * Called by paint on every frame while transitioning; each frame books another repaint after
	 * transitionRepaintDelay (50 ms) until the offset reaches its limit.
	 */
	private synchronized void paintTransition(final Graphics graphics) {
		if (this.transitionType == 5) {
			// Type 5 slides the new layer up from below by its own height, filling the background
			// only on the first frame under a focusable layer.
			if (this.transitionFrame == 0 && ((AbstractMenuLayer)this.transitionTo).isFocusable()) {
				GraphicsUtils.fillBackground(graphics);
			}
			// The offset comes from TextUtil.divide over height times elapsedMillis and
			// slideDurationShort (250 ms), so it grows with time spent in the slide.
			final int height = ((AbstractMenuLayer)this.transitionTo).getHeight();
			this.transitionOffset = TextUtil.divide(height * this.elapsedMillis, MainCanvas.slideDurationShort);
			if (this.transitionOffset >= height) {
				this.paintScreen(graphics, this.transitionTo, true);
				this.endTransition();
			} else {
				graphics.translate(0, height - this.transitionOffset);
				this.paintScreen(graphics, this.transitionTo, false);
				graphics.translate(0, -(height - this.transitionOffset));
			}
			this.scheduleRepaint(MainCanvas.transitionRepaintDelay);
		} else {
			// Types 1 and 4 move in the negative direction, 2 and 3 in the positive; 1 and 2 are
			// horizontal, 3 and 4 vertical.
			final int direction = (this.transitionType == 1 || this.transitionType == 4) ? -1 : 1;
			final boolean horizontal = this.transitionType == 1 || this.transitionType == 2;
			final boolean vertical = this.transitionType == 3 || this.transitionType == 4;
			final int distance = horizontal ? UiStyle.screenWidth : UiStyle.screenHeight;
			this.transitionOffset = TextUtil.divide(distance * this.elapsedMillis, MainCanvas.slideDuration);
			if (this.transitionOffset >= distance) {
				this.paintScreen(graphics, this.transitionTo, true);
				this.endTransition();
			} else {
				// Three translations net to zero: offset, then minus distance, then minus (offset
				// minus distance). With distance 240 and offset 100 the shifts are 100, -240 and
				// 140 along the sliding axis in the direction's sign.
				graphics.translate(direction * this.transitionOffset * (horizontal ? 1 : 0), direction * this.transitionOffset * (vertical ? 1 : 0));
				if (MainCanvas.useOffscreenImage && this.offscreenImage != null) {
					graphics.drawImage(this.offscreenImage, 0, 0, 20);
				} else {
					this.paintScreen(graphics, this.transitionFrom, false);
				}
				graphics.translate(-direction * distance * (horizontal ? 1 : 0), -direction * distance * (vertical ? 1 : 0));
				this.paintScreen(graphics, this.transitionTo, false);
				graphics.translate(-direction * (this.transitionOffset - distance) * (horizontal ? 1 : 0), -direction * (this.transitionOffset - distance) * (vertical ? 1 : 0));
			}
			this.scheduleRepaint(MainCanvas.transitionRepaintDelay);
		}
		++this.transitionFrame;
	}

	/**
	 * Runs inside paint once the slide is complete; the final onEnter with mode 2 lets the new
	 * screen act after the animation.
	 */
	private synchronized void endTransition() {
		this.transitioning = false;
		this.transitionTo.onEnter(this.transitionFrom, this.transitionReverse, 2);
		this.transitionFrom = null;
		AppController2.getInstance().hideOverlay();
		this.transitionTo = null;
	}

	/**
	 * The stored menu while it is open; otherwise the main screen's footer, which may have no
	 * model.
	 */
	private ImageStrip getActiveMenu() {
		if (this.menuActive) {
			return this.activeMenu;
		}
		if (this.mainScreen != null) {
			return this.mainScreen.getFooter();
		}
		return null;
	}

	/**
	 * Unhides the strip and calls the main screen's onEnter with mode 3, then repaints all to
	 * remove the menu.
	 */
	public final synchronized void closeMenu() {
		if (this.menuActive) {
			this.menuActive = false;
			this.activeMenu.setHidden(false);
			this.activeMenu = null;
			if (this.mainScreen != null) {
				this.mainScreen.onEnter(this.mainScreen, false, 3);
			}
			this.repaintAll();
		}
	}

	public final boolean isTransitioning() {
		return this.transitioning;
	}

	public final boolean isMenuActive() {
		return this.menuActive;
	}

	/**
	 * Any task already in the slot is cancelled first, so each slot holds at most one pending
	 * task; the Timer thread is created on first use.
	 */
	private synchronized boolean scheduleTimer(final int index, final int delay) {
		if (this.timerTasks[index] != null) {
			this.timerTasks[index].cancel();
			this.timerTasks[index] = null;
		}
		if (this.timer == null) {
			this.timer = new Timer();
		}
		this.timerTasks[index] = new ScheduledAction(this, index);
		this.timer.schedule(this.timerTasks[index], delay);
		return true;
	}

	private synchronized void cancelTimer(final int index) {
		if (this.timerTasks[index] != null) {
			this.timerTasks[index].cancel();
			this.timerTasks[index] = null;
		}
	}

	/**
	 * Only with QWERTY input enabled. Key code -101 steps the initial state from modeHome to
	 * modeCommunity to modeSignIn, -21 steps 0 to modeOverlay to modeSignIn and back to 0, and
	 * -100 sets modeAlert in both fields.
	 */
	private void updateInputMode(final int keyCode) {
		if (InputConfig.isQwertyEnabled()) {
			if (this.menuKeyHeld && keyCode != -101) {
				AppController2.initialState = AppController2.modeAlert;
			} else if (keyCode == -100) {
				AppController2.initialState = AppController2.modeAlert;
				AppController2.previousInputMode = AppController2.modeAlert;
			} else if (keyCode == -101) {
				if (AppController2.initialState == AppController2.modeHome) {
					AppController2.initialState = AppController2.modeCommunity;
				} else if (AppController2.initialState == AppController2.modeCommunity) {
					AppController2.initialState = AppController2.modeSignIn;
				} else if (AppController2.initialState == AppController2.modeAlert && AppController2.previousInputMode == AppController2.modeAlert) {
					AppController2.initialState = AppController2.modeSignIn;
				} else if (AppController2.initialState == AppController2.modeAlert && AppController2.previousInputMode == AppController2.modeCommunity) {
					AppController2.initialState = AppController2.modeAlert;
					AppController2.previousInputMode = AppController2.modeAlert;
				} else {
					AppController2.previousInputMode = AppController2.initialState;
					AppController2.initialState = AppController2.modeHome;
				}
			} else if (keyCode == -21) {
				if (AppController2.initialState == 0) {
					AppController2.initialState = AppController2.modeOverlay;
				} else if (AppController2.initialState == AppController2.modeOverlay) {
					AppController2.initialState = AppController2.modeSignIn;
				} else if (AppController2.initialState == AppController2.modeSignIn) {
					AppController2.initialState = 0;
				} else {
					AppController2.initialState = 0;
				}
			} else if (AppController2.initialState == AppController2.modeAlert && AppController2.previousInputMode == AppController2.modeCommunity) {
				AppController2.initialState = AppController2.modeSignIn;
			} else if (AppController2.initialState != AppController2.modeAlert || AppController2.previousInputMode != AppController2.modeAlert) {
				// Codes 1 to 126 move state 0 or modeHome to modeSignIn, unless both fields are
				// modeAlert.
				if (keyCode > 0 && keyCode <= 126 && AppController2.initialState == AppController2.modeHome) {
					AppController2.initialState = AppController2.modeSignIn;
				} else if (AppController2.initialState == 0 && keyCode > 0 && keyCode <= 126) {
					AppController2.initialState = AppController2.modeSignIn;
				}
			}
		}
	}

	public final int getElapsedMillis() {
		return this.elapsedMillis;
	}

	/**
	 * Rounds up to a multiple of 50: 0 stays 0, 1 becomes 50, 100 stays 100, 101 becomes 150.
	 */
	private static int roundUpToStep(final int n) {
		return n / 50 * 50 + ((n % 50 > 0) ? 50 : 0);
	}

	/**
	 * Keeps only the earliest request; a delay of 0 or less books nothing, and paint later turns
	 * the target into a timer.
	 */
	public final synchronized void scheduleRepaint(final int delay) {
		if (delay > 0) {
			final int nextRepaintAt = this.elapsedMillis + delay;
			if (nextRepaintAt < this.nextRepaintAt) {
				this.nextRepaintAt = nextRepaintAt;
			}
		}
	}

	public final synchronized void scheduleEffect(final int delay, final Widget widget) {
		this.scheduleEffectDelayed(delay, widget, 1);
	}

	/**
	 * A widget has at most one pending effect per yOffset; a new request replaces the old one,
	 * even if the old one was due sooner. The effect target only moves when this effect comes
	 * before the pending repaint, since a repaint covers it.
	 */
	public final synchronized boolean scheduleEffectDelayed(final int delay, final Widget widget, final int yOffset) {
		if (!this.drawing) {
			return true;
		}
		if (delay > 0) {
			final int dueAt = this.elapsedMillis + delay;
			final ItemSlot itemSlot = new ItemSlot(widget, dueAt, yOffset);
			for (int i = 0; i < this.scheduledEffects.size(); ++i) {
				final ItemSlot itemSlot2 = (ItemSlot)this.scheduledEffects.elementAt(i);
				if (itemSlot2.owner.equals(itemSlot.owner) && itemSlot2.yOffset == itemSlot.yOffset) {
					this.scheduledEffects.removeElementAt(i);
					break;
				}
			}
			this.scheduledEffects.addElement(itemSlot);
			if (dueAt <= this.nextEffectAt && dueAt < this.nextRepaintAt) {
				this.nextEffectAt = dueAt;
			}
		}
		return true;
	}

	/**
	 * Drops every pending effect and the effect timer; setDisplay calls it on each screen change.
	 */
	public final void clearEffects() {
		this.cancelTimer(1);
		this.repaintOverlays = false;
		this.nextEffectAt = Integer.MAX_VALUE;
		this.scheduledEffects.removeAllElements();
	}

	/**
	 * Removes the widget's effects from the list, leaving nextEffectAt as it is.
	 */
	public final void removeEffects(final Widget widget) {
		for (int i = this.scheduledEffects.size() - 1; i >= 0; --i) {
			if (((ItemSlot)this.scheduledEffects.elementAt(i)).owner.equals(widget)) {
				this.scheduledEffects.removeElementAt(i);
			}
		}
	}

	/**
	 * When UiStyle accepts the new size, the main screen and every layer are refreshed and relaid;
	 * an open menu is repositioned in any case. The offscreen image is dropped so the next slide
	 * creates it at the new size.
	 */
	public final synchronized void sizeChanged(final int width, final int height) {
		if (UiStyle.updateScreenSize(width, height, false)) {
			this.mainScreen.refresh();
			for (int i = 0; i < this.layers.length; ++i) {
				if (this.layers[i] != null) {
					this.layers[i].refresh();
					if (this.layers[i].rootGroup != null) {
						this.layers[i].rootGroup.layout();
					}
				}
			}
			this.repaintAll();
		}
		if (this.menuActive) {
			final ImageStrip menu = this.getActiveMenu();
			if (menu != null && menu.hasModel()) {
				menu.setWidth(UiStyle.screenWidth);
				menu.setPosition(0, UiStyle.screenHeight - SoftkeyBar.barHeight - menu.getHeight2() - 3);
				menu.layout();
			}
		}
		this.offscreenImage = null;
	}

	public final Displayable getLastDisplayable() {
		return this.lastDisplayable;
	}

	public final void clearPreviousMainScreen() {
		this.previousMainScreen = null;
	}

	/**
	 * A second press within doubleClickTime and near the first down point is a double click: it is
	 * passed as a move from the first point, provided the same screen is still shown, and the down
	 * point is cleared so a third press starts over.
	 */
	protected final void pointerPressed(final int x, final int y) {
		final int screenX = TextUtil.mirrorX(x, 0);
		IdleThread.resetIdleTimer();
		IdleThread.resetIdleTimer();
		// The area check compares against the previous down point, so both time and distance must
		// match.
		if (System.currentTimeMillis() - this.lastPointerTime <= MainCanvas.doubleClickTime && this.isWithinClickArea(screenX, y)) {
			if (this.pointerDownScreen != null && this.pointerDownScreen.equals(this.currentDisplay) && this.currentDisplay.onPointerMove(this.pointerDownX, this.pointerDownY, screenX, y)) {
				this.currentDisplay.rootGroup.layout();
				this.repaintCurrentDisplay();
			}
			this.doubleClicked = true;
			this.pointerDownX = -1;
			this.pointerDownY = -1;
			this.pointerDownScreen = null;
		} else {
			this.doubleClicked = false;
			this.pointerDownX = screenX;
			this.pointerDownY = y;
			this.pointerDownScreen = this.currentDisplay;
			// A new single press records its point and screen before onPointerDown.
			if (this.isWithinClickArea(screenX, y) && this.currentDisplay.onPointerDown(screenX, y)) {
				this.repaintCurrentDisplay();
			}
		}
		this.lastPointerTime = System.currentTimeMillis();
		super.pointerPressed(screenX, y);
	}

	/**
	 * After a drag, the release goes to the first root child whose bounds contain it as a long
	 * press from the down point; no click is sent.
	 */
	protected final void pointerReleased(final int x, final int y) {
		final int screenX = TextUtil.mirrorX(x, 0);
		if (this.dragging) {
			this.dragging = false;
			final Widget[] children = this.currentDisplay.rootGroup.getChildren();
			for (int i = 0; i < children.length; ++i) {
				final int left = children[i].getX();
				final int top = children[i].getY();
				final int right = left + children[i].getWidth2();
				final int bottom = top + children[i].getHeight2();
				// the first child under the release point that takes the drag ends the search
				if (screenX >= left && screenX <= right && y >= top && y <= bottom && children[i].onLongPress(this.pointerDownX, this.pointerDownY, screenX, y)) {
					break;
				}
			}
			return;
		}
		// A release near the down point that was not part of a double click is a click; a click
		// the screen declines closes the popups.
		if (this.isWithinClickArea(screenX, y) && !this.doubleClicked) {
			if (this.currentDisplay.onClick(this.pointerDownX, this.pointerDownY, screenX, y)) {
				this.repaintCurrentDisplay();
			} else {
				this.closePopups();
			}
		}
		super.pointerReleased(screenX, y);
	}

	/**
	 * Dragging starts once the pointer leaves the click area and stays on until release, so
	 * onScroll keeps getting the original down point.
	 */
	protected final void pointerDragged(final int x, final int y) {
		final int screenX = TextUtil.mirrorX(x, 0);
		this.doubleClicked = false;
		if (this.dragging || !this.isWithinClickArea(screenX, y)) {
			this.dragging = true;
			if (this.currentDisplay.onScroll(this.pointerDownX, this.pointerDownY, screenX, y)) {
				this.repaintCurrentDisplay();
			}
		}
		super.pointerDragged(screenX, y);
	}

	/**
	 * Both axes must lie within doubleClickProximity (10 px by default); a press at (100, 50) and
	 * a point at (108, 59) match, and (100, 61) does not.
	 */
	private boolean isWithinClickArea(final int x, final int y) {
		return Math.abs(this.pointerDownX - x) <= MainCanvas.doubleClickProximity && Math.abs(this.pointerDownY - y) <= MainCanvas.doubleClickProximity;
	}

	static {
		// Configuration read once at class load; the slide timings and the offscreen option are
		// fixed.
		MainCanvas.doubleClickTime = ConfigManager.getInstance().getInt("doubleClickTimeSpan", 500);
		doubleClickProximity = ConfigManager.getInstance().getInt("doubleClickProximityArea", 10);
		MainCanvas.idleIgnoresPauseState = ConfigManager.getInstance().getBoolean("idleIgnoresPauseState", true);
		MainCanvas.slideDuration = 500;
		MainCanvas.slideDurationShort = 250;
		MainCanvas.transitionRepaintDelay = 50;
		MainCanvas.useOffscreenImage = true;
	}

	/**
	 * The screen on display: the main screen or the popup on top of it.
	 */
	public final UserInterface getCurrentScreen() {
		return this.currentDisplay;
	}

	/**
	 * The displayable the device shows now; another one than this canvas means the program runs
	 * in the background or shows a native screen.
	 */
	public final Displayable getCurrentDisplayable() {
		return Display.getDisplay(Main.instance).getCurrent();
	}

	public final void showScreen(final UserInterface screen) {
		this.setDisplay(screen);
	}

	/**
	 * Shows a menu or popup layer with the given transition.
	 */
	public final void showMenu(final UserInterface menu, final int transition) {
		this.setDisplayWithTransition(menu, transition);
	}

	public final void showPopup(final UserInterface popup, final int transition) {
		this.setDisplayWithTransition(popup, transition);
	}

	/**
	 * Closes the menu and popup layers and shows what remains on top.
	 */
	public final void resetLayers() {
		this.closePopups();
	}

	/**
	 * Closes every popup and shows the main screen again.
	 */
	public final void restoreMainScreen() {
		this.showMainScreen();
	}
}
