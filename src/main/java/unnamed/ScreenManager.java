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
 * Full-screen canvas that manages the displayed screens.
 * <p>
 * Responsibilities:
 * <ul>
 * <li>Keeps the current {@link Screen}, the main {@link BaseScreen} and the stack of {@link Panel} overlays.</li>
 * <li>Animates slide and fade transitions between screens.</li>
 * <li>Shows the message strip of the main screen.</li>
 * <li>Schedules delayed repaints of widgets and of the whole canvas.</li>
 * </ul>
 */
public final class ScreenManager extends Canvas {

	/** Displayed/current screen. */
	private Screen currentScreen;

	/** The last base screen that was shown. */
	private BaseScreen mainScreen;

	/** The base screen that was shown before {@link #mainScreen}. */
	private BaseScreen previousMainScreen;

	/** Active overlay panels indexed by column. */
	private Panel[] overlayStack = new Panel[6];

	/** Repaint of the current screen requested. */
	private boolean screenRepaintRequested;

	/** Repaint of widgets with expired effects requested. */
	private boolean overlayRepaintRequested;

	/** Whether new effects are accepted; false while a screen that is not on top is drawn. */
	private boolean effectsEnabled = true;

	/** Top-level displayable (full screen canvas or a form). */
	private Displayable currentDisplayable;

	/** True while the message strip is open. */
	private boolean messageDialogOpen;

	/** Message dialog item strip. */
	private ItemStrip messageDialog;

	/** Last key pressed by the user. */
	private int lastKeyPressed;

	/** Full screen repaint requested. */
	private boolean fullRepaintRequested;

	/** Number of upcoming frames that are painted fully. */
	public int transitionStep = 0;

	/** Set when the canvas was shown; forces full repaints once it is visible. */
	private boolean resumePending = false;

	/** Suppresses the next showNotify/hideNotify event caused by changing the displayable. */
	private boolean skipNextLifecycle;

	/** The canvas is hidden. */
	private boolean paused;

	/** When true, the idle timer is not paused and resumed along with the canvas. */
	private static boolean idleIgnoresPauseState = ConfigurationManager.getInstance().getBoolean("idleIgnoresPauseState", true);

	/** Duration of a slide animation. */
	private static int slideDurationMs = 500;

	/** Duration of a fade animation. */
	private static int fadeDurationMs = 250;

	/** Duration of a single animation step. */
	private static int transitionFrameDelayMs = 50;

	/** Draws the source screen of a slide from an off-screen image. */
	private static boolean useTransitionImage = true;

	/** Transition in progress. */
	private boolean transitioning;

	/** Current animation offset (pixels). */
	private int transitionOffset;

	/** Current animation frame. */
	private int transitionFrame;

	/** Transition type (slide/fade). */
	private int transitionType;

	/** Off-screen buffer for transition drawing. */
	private Image transitionImage;

	/** Screen from which the transition originates. */
	private Screen transitionFrom;

	/** Screen to which the transition navigates. */
	private Screen transitionTo;

	/** Whether the transition changed the main screen. */
	private boolean transitionPop;

	/** Timer that runs the alarms. */
	private Timer timer;

	/** Scheduled alarms by slot. */
	protected ClearSlotTask[] alarms = new ClearSlotTask[3];

	/** Time at which the current frame cycle started (ms since epoch). */
	private long frameStartMs;

	/** Time at which the current frame was painted. */
	private long nowMs;

	/** Number of frames painted since the current screen was set. */
	private int frameCount;

	/** Elapsed milliseconds since the start of the frame cycle. */
	private int frameTimeMs;

	/** Next animation repaint deadline (ms). */
	private int nextAnimDeadline = Integer.MAX_VALUE;

	/** Next effect repaint deadline (ms). */
	private int nextDeadline = Integer.MAX_VALUE;

	/** Upcoming repaint deadlines. */
	private Vector pendingEffects = new Vector();

	/** Deadlines that have been met. */
	private Vector expiredEffects = new Vector();

	/** Singleton instance. */
	private static ScreenManager instance;
	
	/** Whether the small screen notice is shown instead of the screens. */
	private boolean smallScreen;

	/** Width of the area cleared in small screen mode. */
	private int layoutWidth;

	/** Height of the area cleared in small screen mode. */
	private int layoutHeight;

	/** Notice drawn in small screen mode. */
	private SelectableText smallScreenBox;

	/**
	 * Returns the singleton instance of the screen manager, creating it on first access.
	 *
	 * @return
	 *   the shared {@code ScreenManager} instance.
	 */
	public static ScreenManager getInstance() {
		if (instance == null) {
			instance = new ScreenManager();
			System.currentTimeMillis();
		}

		return instance;
	}

	/**
	 * Called by the platform when the canvas becomes visible.
	 *
	 * <p>Unless the event was caused by the application changing the displayable itself,
	 * a full repaint is requested and the idle timer is resumed if it was paused.
	 */
	public final synchronized void showNotify() {
		resumePending = true;
		
		if (!skipNextLifecycle) {
			DebugScreen.logValue("*** MIDLET RESUMED [2] ***", 5);

			if (paused && currentScreen != null) {
				paused = false;
				
				requestFullRepaint();
				
				if (!idleIgnoresPauseState) {
					IdleTimer.resume();
				}
			}
		} else {
			skipNextLifecycle = false;
		}
	}

	/**
	 * Called by the platform when the canvas becomes hidden.
	 *
	 * <p>Unless the event was caused by the application changing the displayable itself,
	 * a full repaint is requested and the idle timer is paused.
	 */
	public final synchronized void hideNotify() {
		if (!skipNextLifecycle) {
			DebugScreen.logValue("*** MIDLET PAUSED [2] ***", 5);

			requestFullRepaint();

			if (!paused && currentScreen != null) {
				paused = true;

				if (!idleIgnoresPauseState) {
					IdleTimer.pause();
				}
			}
		} else {
			skipNextLifecycle = false;
		}
	}

	/**
	 * Sets the current displayable and makes it visible on the device display.
	 *
	 * @param displayable
	 *            screen that becomes the current display instance
	 */
	public final synchronized void setDisplayable(Displayable displayable) {
		if (currentDisplayable != displayable) {
			currentDisplayable = displayable;
			skipNextLifecycle = true;
			Display.getDisplay(Main.instance).setCurrent(displayable);
		}
	}

	/**
	 * Makes the manager's {@code Canvas} the current displayable in full screen mode.
	 */
	public final synchronized void showCanvas() {
		if (currentDisplayable != this) {
			currentDisplayable = this;
			skipNextLifecycle = true;
			Display.getDisplay(Main.instance).setCurrent(this);
			setFullScreenMode(true);

			transitionStep = 2;
			requestFullRepaint();
		}
	}

	/**
	 * Handles a {@code keyPressed} event on the device.
	 * <p>
	 * The key is offered to the current screen first, then to the soft keys of the main screen,
	 * and finally to the message strip, which is opened by the left and right keys.
	 *
	 * @param keyCode
	 *            the code of the key that was pressed
	 */
	public final synchronized void keyPressed(int keyCode) {
		lastKeyPressed = keyCode;

		if (!smallScreen) {
			IndexPredicate keys;
			ItemStrip messageDialog;

			IdleTimer.resetIdleTimer();

			// Dispatch the key to the current screen and its soft keys.
			if (currentScreen != null && !transitioning) {
				final Screen currentScreen = this.currentScreen;
				int keyCode2 = keyCode;

				if (currentScreen.softKeys != null && currentScreen.softKeys.handleKeyPress(keyCode2) ? true : currentScreen.handleKeyPress(keyCode2)) {
					// The screen consumed the key.
					if (messageDialogOpen) {
						dismissDialog();
					} else {
						requestScreenRepaint();
					}

					return;
				}
			}

			if (mainScreen != null && (keys = mainScreen.getTopSoftKeys()) != null && keys.hasElement(keyCode)) {
				// The key was consumed by the main screen's soft keys.
			} else if ((messageDialog = getMessageDialog()) != null && messageDialog.hasItems()) {
				if (!messageDialogOpen) {
					messageDialog.setFocused(true);
				}

				if (!CommunityController.communityInfo().isActive() && (keyCode == -3 || keyCode == -4)) {
					boolean keyHandled = messageDialog.handleKeyPress(keyCode);
					boolean ignoreKey = !keyHandled && messageDialogOpen;

					if (!messageDialogOpen) {
						messageDialogOpen = true;
						this.messageDialog = messageDialog;

						messageDialog.setData(StyleManager.screenWidth);
						messageDialog.setPosition(0, SoftKeys.barTop - messageDialog.getHeight2() - 3);
						messageDialog.layout();
					}

					if (!ignoreKey) {
						requestFullRepaint();
						scheduleAlarm(2, 2000, true);
					}
				}
			}
		}
	}

	/**
	 * Handles a {@code keyRepeated} event on the device.
	 * <p>
	 * Repeats of a key other than the last pressed one are ignored.
	 *
	 * @param keyCode
	 *            the code of the key that was pressed
	 */
	public final synchronized void keyRepeated(int keyCode) {
		if (keyCode != lastKeyPressed) {
			DebugScreen.logValue("Possible keyRepeated bug", 5);
			return;
		}

		if (!smallScreen) {
			IdleTimer.resetIdleTimer();

			// Dispatch the repeated key to the current screen and its soft keys.
			if (currentScreen != null && !transitioning) {
				final Screen currentScreen = this.currentScreen;
				int keyCode2 = keyCode;

				if (currentScreen.softKeys != null && currentScreen.softKeys.handleKeyRepeat(keyCode2) ? true : currentScreen.handleKeyRepeat(keyCode2)) {
					requestScreenRepaint();
				}
			}
		}
	}

	/**
	 * Returns the currently displayed screen.
	 *
	 * @return the active {@code Screen}, or {@code null} if none is set
	 */
	public final Screen getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Returns the last base screen that was shown; it is drawn beneath the overlay panels.
	 *
	 * @return
	 *   the current main {@code BaseScreen} instance.
	 */
	public final BaseScreen getMainScreen() {
		return mainScreen;
	}

	/**
	 * Returns the base screen that was shown before the current main screen.
	 *
	 * @return
	 *   the previous main {@code BaseScreen}.
	 */
	public final BaseScreen getPreviousMainScreen() {
		return previousMainScreen;
	}

	/**
	 * Sets the active screen without applying an animated transition.
	 *
	 * @param screen
	 *        the screen to display.
	 */
	public final synchronized void setScreen(Screen screen) {
		setScreenWithMode(screen, 0);
	}

	/**
	 * Shows the given {@code Screen} with an optional animated transition.
	 *
	 * <p>
	 * Modes 1 to 4 slide to a {@link BaseScreen}, mode 5 fades in a {@link Panel}. Any other value,
	 * or a screen of another kind, shows the screen immediately.
	 * </p>
	 *
	 * @param screen
	 *        the screen that should become active.
	 * @param mode
	 *        animation mode.
	 */
	public final synchronized void setScreenWithMode(Screen screen, int mode) {
		boolean animate = false;

		// Determine whether to animate the transition based on currently visible screen and requested mode.
		if (currentScreen != null) {
			switch (mode) {
				case 1:
				case 2:
				case 3:
				case 4: {
					if (screen instanceof BaseScreen) {
						animate = true;
					}
					break;
				}
				case 5: {
					if (screen instanceof Panel) {
						animate = true;
					}
					break;
				}
			}
		}

		// Transition between the current screen and the new screen.
		if (animate) {
			startTransition(mode, currentScreen, screen);
		}

		// Update current/main screens and notify listeners.
		Screen previousScreen = currentScreen;
		currentScreen = screen;

		boolean changedMainScreen = false;

		if (screen instanceof BaseScreen) {
			if (screen != mainScreen) {
				previousMainScreen = mainScreen;
				changedMainScreen = true;
			}

			mainScreen = (BaseScreen) screen;
		}

		// Notify screen leaving.
		if (previousScreen != null) {
			previousScreen.onLeave(screen, changedMainScreen);
		}

		// A base screen clears all overlays; a panel clears its column and those above it.
		int overlayStackIndex = 0;

		if (screen instanceof BaseScreen) {
			for (overlayStackIndex = 0; overlayStackIndex < overlayStack.length; overlayStackIndex++) {
				overlayStack[overlayStackIndex] = null;
			}
		} else {
			Panel overlay = (Panel) screen;
			overlayStackIndex = overlay.getColumnCount();

			for (int i = overlayStackIndex; i < overlayStack.length; i++) {
				overlayStack[i] = null;
			}

			if (overlayStackIndex == 0
					|| overlayStackIndex == 4
					|| overlayStackIndex == 5)
				clearTransitionSlots();

			overlayStack[overlayStackIndex] = overlay;
		}

		if (screen.root != null) {
			screen.root.reparentChildren();
		}

		screen.onEnter(previousScreen, changedMainScreen, animate ? 1 : 0);

		// Begin the visual transition if one was already registered.
		if (animate) {
			beginTransition(changedMainScreen);
		}

		// Reset the frame timing and pending effects.
		frameCount = 0;

		cancelAlarm(1);
		overlayRepaintRequested = false;
		nextDeadline = Integer.MAX_VALUE;
		pendingEffects.removeAllElements();
		cancelAlarm(0);

		showCanvas();
		requestFullRepaint();
	}

	/**
	 * Shows the main screen again.
	 */
	public final void restoreMainScreen() {
		setScreen(mainScreen);
	}

	/**
	 * Removes an overlay from the specified column and shows the top-most remaining screen.
	 *
	 * @param type
	 *        the overlay column.
	 */
	public final void clearOverlay(int type) {
		overlayStack[type] = null;
		refreshCurrent();
	}

	/**
	 * Clears overlay columns 2 and 3 and shows the top-most remaining screen.
	 */
	public final void refreshScreen() {
		clearTransitionSlots();
		refreshCurrent();
	}

	/**
	 * Requests a repaint of the current screen.
	 *
	 * <p>
	 * Repaints are performed in the canvas painting callback. While an {@link ImageScreen} is the main screen,
	 * the next frames are painted fully.
	 * </p>
	 */
	public final synchronized void requestScreenRepaint() {
		screenRepaintRequested = true;

		if (getInstance().mainScreen instanceof ImageScreen) {
			transitionStep = 3;
		}

		repaint();
	}

	/**
	 * Requests a repaint of the entire canvas.
	 *
	 * <p>
	 * Repaints are performed in the canvas painting callback.
	 * </p>
	 */
	public final synchronized void requestFullRepaint() {
		fullRepaintRequested = true;
		repaint();
	}

	/**
	 * Requests a repaint of the widgets whose effects have expired.
	 */
	public final synchronized void requestOverlayRepaint() {
		overlayRepaintRequested = true;
		repaint();
	}

	/**
	 * Renders the active {@link BaseScreen} (if any) and all active {@link Panel} overlays.
	 * <p>
	 * Drawing order:
	 * <ol>
	 * <li>Transition (if in progress)</li>
	 * <li>Main BaseScreen</li>
	 * <li>Any open Panels (column 0 first; higher columns on top)</li>
	 * <li>Message dialog, if open</li>
	 * </ol>
	 * Without a full repaint request, only the current screen or the widgets with expired effects are drawn.
	 * After drawing, the next repaint alarm is scheduled.
	 * </p>
	 *
	 * @param graphics
	 *        the graphics context to draw onto.
	 */
	public final synchronized void paint(Graphics graphics) {
		// Advance the animation timer.
		nowMs = System.currentTimeMillis();

		if (frameCount == 0) {
			frameStartMs = nowMs;
			frameTimeMs = 0;
		} else {
			frameTimeMs = (int) (nowMs - frameStartMs);
		}

		frameCount++;
		nextAnimDeadline = Integer.MAX_VALUE;
		nextDeadline = Integer.MAX_VALUE;
		expiredEffects.removeAllElements();

		int countdown = pendingEffects.size();
		for (int i = countdown - 1; i >= 0; i--) {
			ItemSlot anim = (ItemSlot) pendingEffects.elementAt(i);

			if (anim.x <= frameTimeMs) {
				pendingEffects.removeElementAt(i);

				if (overlayRepaintRequested) {
					expiredEffects.addElement(anim);
				}
			}
		}

		countdown = pendingEffects.size();
		for (int i = 0; i < countdown; i++) {
			int nextDeadline = ((ItemSlot) pendingEffects.elementAt(i)).x;

			if (nextDeadline < this.nextDeadline) {
				this.nextDeadline = nextDeadline;
			}
		}

		// Force full repaints for a few frames.

		if (transitionStep-- > 0) {
			fullRepaintRequested = true;
		}

		if (resumePending && isShown()) {
			fullRepaintRequested = true;
			resumePending = false;
			transitionStep = 3;
		}

		if (transitioning) {
			drawTransition(graphics);
		} else if (!fullRepaintRequested && (overlayRepaintRequested || screenRepaintRequested)) {
			if (screenRepaintRequested) {
				if (currentScreen != null) {
					drawScreen(graphics, currentScreen, (currentScreen == currentTop()));
				}

			} else if (overlayRepaintRequested) {
				int countdown2 = expiredEffects.size();

				for (int i = 0; i < countdown2; i++) {
					ItemSlot anim = (ItemSlot) expiredEffects.elementAt(i);
					Widget tree = anim.target;
					Widget parent;

					setClipToScreen(graphics);

					// Clip to every ancestor of the widget.
					for (Widget ancestor = tree; (parent = ancestor.getParent()) != null; ancestor = parent) {
						graphics.clipRect(parent.getX(), parent.getY(), parent.getWidth2(), parent.getHeight2());
					}

					tree.paintLayer(graphics, anim.y);
				}

				expiredEffects.removeAllElements();
			}

		} else {
			// Draw the main screen.

			if (mainScreen != null) {
				drawScreen(graphics, mainScreen, (mainScreen == currentTop()));
			}

			// Draw overlays from lowest slot to highest.

			Panel top = topOverlay();

			for (int i = 0; i < overlayStack.length; i++) {
				if (overlayStack[i] != null) {
					if (overlayStack[i] == top) {
						Painter.fillBackground(graphics);
					}
					drawScreen(graphics, overlayStack[i], (overlayStack[i] == top));
				}
			}
		}

		fullRepaintRequested = false;
		screenRepaintRequested = false;
		overlayRepaintRequested = false;

		// Draw the open message strip on top.
		if (messageDialogOpen) {
			setClipToScreen(graphics);
			getMessageDialog().paint(graphics);
		}

		// Draw the four screen corners for color scheme 0.
		if (StyleManager.colorScheme == 0) {
			setClipToScreen(graphics);
			graphics.setColor(0);

			Painter.drawRules(graphics, 0, 0, StyleManager.leftSteps);
			Painter.drawRules(graphics, StyleManager.screenWidth - StyleManager.stepCount, 0, StyleManager.rightSteps);
			Painter.drawRules(graphics, 0, StyleManager.screenHeight - StyleManager.stepCount, StyleManager.leftWeights);
			Painter.drawRules(graphics, StyleManager.screenWidth - StyleManager.stepCount, StyleManager.screenHeight
					- StyleManager.stepCount, StyleManager.rightWeights);
		}

		// Schedule the next repaint; the animation deadline wins when both are equal or it is earlier.

		int now = (int) (System.currentTimeMillis() - frameStartMs);

		int deltaMs;
		int nextTransition = Integer.MAX_VALUE;
		int nextEffect = Integer.MAX_VALUE;
		boolean deadlineChanged = false;

		if (nextAnimDeadline != Integer.MAX_VALUE) {
			deltaMs = roundUpTo50(Math.max(0, nextAnimDeadline - now));
			nextTransition = deltaMs;
			nextAnimDeadline = now + deltaMs;
			deadlineChanged = true;
		}

		if (nextDeadline != Integer.MAX_VALUE) {
			deltaMs = roundUpTo50(Math.max(0, nextDeadline - now));
			nextEffect = deltaMs;
			nextDeadline = now + deltaMs;
			deadlineChanged = true;
		}

		if (deadlineChanged) {
			if (nextTransition == nextEffect) {
				scheduleAlarm(0, nextTransition, true);
			} else if (nextTransition != Integer.MAX_VALUE && nextTransition < nextEffect) {
				scheduleAlarm(0, nextTransition, true);
			} else if (nextEffect != Integer.MAX_VALUE) {
				scheduleAlarm(1, nextEffect, true);
			}
		}

		// In small screen mode, clear the layout area and draw the notice over everything.
		if (smallScreen) {
			graphics.setClip(0, 0, layoutWidth, layoutHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, layoutWidth, layoutHeight);

			if (smallScreenBox != null) {
				smallScreenBox.paint(graphics);
			}
			
			setClipToScreen(graphics);
		}
	}

	/**
	 * Draws a screen clipped to the canvas, followed by its soft keys when the screen is current
	 * or is the source of a transition drawn without an off-screen image.
	 *
	 * @param graphics
	 *        the graphics context.
	 * @param screen
	 *        the screen to render.
	 * @param isTransitionDestination
	 *        whether effects may be scheduled while the screen is drawn.
	 */
	private synchronized void drawScreen(Graphics graphics, Screen screen, boolean isTransitionDestination) {
		this.effectsEnabled = isTransitionDestination;

		setClipToScreen(graphics);
		screen.paint(graphics);

		if (screen.softKeys != null) {
			ScreenManager screenManagerInstance = getInstance();
			boolean isTransitionDestination2 = screen.equals(screenManagerInstance.currentScreen)
				|| (screenManagerInstance.transitioning && !useTransitionImage && screen.equals(screenManagerInstance.transitionFrom));

			if (isTransitionDestination2) {
				setClipToScreen(graphics);
				screen.softKeys.paint(graphics);
			}
		}

		this.effectsEnabled = true;
	}

	/**
	 * Sets the current graphics clipping region to the full screen dimensions.
	 *
	 * @param graphics
	 *            the {@link Graphics} context to update
	 */
	public static void setClipToScreen(Graphics graphics) {
		graphics.setClip(0, 0, StyleManager.screenWidth, StyleManager.screenHeight);
	}

	/**
	 * Stores the current clipping rectangle into an array.
	 *
	 * @param graphics
	 *            the {@link Graphics} context to read the current clip from
	 * @return a four-element array containing { x, y, width, height }
	 */
	public static int[] saveClip(Graphics graphics) {
		int[] clip = new int[4];

		clip[0] = graphics.getClipX();
		clip[1] = graphics.getClipY();
		clip[2] = graphics.getClipWidth();
		clip[3] = graphics.getClipHeight();

		return clip;
	}

	/**
	 * Restores a previously saved clipping rectangle.
	 *
	 * @param graphics
	 *            the {@link Graphics} context to update
	 * @param clip
	 *            array containing { x, y, width, height } previously obtained from
	 *            {@link #saveClip(Graphics)}
	 */
	public static void restoreClip(Graphics graphics, int[] clip) {
		graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	/**
	 * Clears overlay slots 2 and 3.
	 */
	private void clearTransitionSlots() {
		overlayStack[2] = null;
		overlayStack[3] = null;
	}

	/**
	 * Returns the top-most non-null panel in {@code overlayStack}, or {@code null} if none.
	 *
	 * @return top-most panel or {@code null}.
	 */
	private Panel topOverlay() {
		for (int i = overlayStack.length - 1; i > -1; i--) {
			if (overlayStack[i] != null) {
				return overlayStack[i];
			}
		}

		return null;
	}

	/**
	 * Returns the top-most panel if open, otherwise the main {@link BaseScreen}.
	 *
	 * @return top-most panel or main screen.
	 */
	private Screen currentTop() {
		Panel top = topOverlay();

		if (top != null) {
			return top;
		} else {
			return mainScreen;
		}
	}

	/**
	 * Re-applies the current top screen/panel, for example after popping an overlay.
	 */
	private void refreshCurrent() {
		Screen top = currentTop();

		if (top != null) {
			setScreen(top);
		}
	}

	// ******* transition ***********************************************************************************************

	/**
	 * Prepares an animated transition between two screens.
	 * <p>
	 * Stores the screens and, for slides, renders the main screen to an off-screen image.</p>
	 *
	 * @param mode
	 *        transition type.
	 * @param from
	 *        source screen.
	 * @param to
	 *        target screen.
	 */
	private synchronized void startTransition(int mode, Screen from, Screen to) {
		transitionType = mode;
		transitionFrom = from;
		transitionTo = to;

		if (mode == 5) {
			return;
		}

		if (useTransitionImage && transitionImage == null) {
			try {
				transitionImage = Image.createImage(StyleManager.screenWidth, StyleManager.screenHeight);
			} catch (Exception ex) {
			}
		}

		if (useTransitionImage && transitionImage != null) {
			drawScreen(transitionImage.getGraphics(), mainScreen, false);
		}
	}

	/**
	 * Activates the rendering of a transition.
	 *
	 * @param pop
	 *        whether the transition changed the main screen.
	 */
	private synchronized void beginTransition(boolean pop) {
		transitionPop = pop;
		transitioning = true;
		transitionFrame = 0;
	}

	/**
	 * Draws the in-progress slide or fade animation onto the screen.
	 * <p>
	 * For slides, the source screen (or its off-screen image) and the target screen are moved together.
	 * For fades, the target panel moves up from the bottom.
	 * Calls {@link #endTransition()} when reaching the end offset.
	 * </p>
	 *
	 * @param g
	 *        graphics context.
	 */
	private synchronized void drawTransition(Graphics g) {
		if (transitionType == 5) {
			if (transitionFrame == 0) {
				Painter.fillBackground(g);
			}

			int fullOffset = ((Panel) transitionTo).getHeight();
			this.transitionOffset = StringUtil.divide(fullOffset * frameTimeMs, fadeDurationMs);
			int visibleHeight = fullOffset - transitionOffset;

			if (transitionOffset >= fullOffset) {
				// End of transition.
				drawScreen(g, transitionTo, true);
				endTransition();
			} else {
				g.translate(0, visibleHeight);

				drawScreen(g, transitionTo, false);

				g.translate(0, -visibleHeight);
			}

			requestDeadline(transitionFrameDelayMs);
		} else {
			// Calculate direction and axis based on the navigation mode.
			int sign = (transitionType == 1 || transitionType == 4) ? -1 : 1;
			int axis = (transitionType == 1 || transitionType == 2) ? 1 : 0;
			int axis2 = (transitionType == 3 || transitionType == 4) ? 1 : 0;
			int fullSize = ((transitionType == 1 || transitionType == 2))
				? StyleManager.screenWidth : StyleManager.screenHeight;

			// Determine how many pixels the screens should be offset at this frame.
			transitionOffset = StringUtil.divide(fullSize * frameTimeMs, slideDurationMs);
			int scrollableRemaining = fullSize - transitionOffset;

			if (transitionOffset >= fullSize) {
				// End of transition.
				drawScreen(g, transitionTo, true);
				endTransition();
			} else {
				g.translate(sign * transitionOffset * axis, sign * transitionOffset * axis2);

				if (useTransitionImage && transitionImage != null)
					g.drawImage(transitionImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				else
					drawScreen(g, transitionFrom, false);

				g.translate(-sign * fullSize * axis, -sign * fullSize * axis2);
				drawScreen(g, transitionTo, false);
				g.translate(sign * scrollableRemaining * axis, sign * scrollableRemaining * axis2);
			}

			requestDeadline(transitionFrameDelayMs);
		}

		transitionFrame++;
	}

	/**
	 * Finalizes the transition and notifies the incoming screen.
	 */
	private synchronized void endTransition() {
		transitioning = false;
		transitionImage = null;
		transitionTo.onEnter(transitionFrom, transitionPop, 2);
		transitionFrom = null;
		transitionTo = null;
	}

	// ******* message dialog ********************************************************************************************

	/**
	 * Returns the item strip to use as the active message dialog.
	 *
	 * @return the open dialog, otherwise the header of the main screen, or {@code null}.
	 */
	private ItemStrip getMessageDialog() {
		if (messageDialogOpen) {
			return messageDialog;
		} else if (mainScreen != null) {
			return mainScreen.createHeader();
		} else {
			return null;
		}
	}

	/**
	 * Closes the message dialog if it is open.
	 */
	public final synchronized void dismissDialog() {
		if (messageDialogOpen) {
			messageDialogOpen = false;
			messageDialog.setFocused(false);
			messageDialog = null;

			if (mainScreen != null) {
				mainScreen.onEnter(mainScreen, false, 3);
			}

			requestFullRepaint();
		}
	}

	/**
	 * Indicates whether a message dialog is currently shown.
	 *
	 * @return {@code true} if a dialog is visible.
	 */
	public final boolean isDialogOpen() {
		return messageDialogOpen;
	}

	// ******* alarm *****************************************************************************************************

	/**
	 * Schedules an alarm in the given slot, replacing any alarm already scheduled there.
	 *
	 * @param id
	 *        alarm slot.
	 * @param frameDelay
	 *        delay before firing in milliseconds.
	 * @param repeat
	 *        not used.
	 * @return always {@code true}.
	 */
	private synchronized boolean scheduleAlarm(int id, int frameDelay, boolean repeat) {
		if (alarms[id] != null) {
			// Cancel any previously scheduled alarm in the slot.
			alarms[id].cancel();
			alarms[id] = null;
		}

		if (timer == null) {
			timer = new Timer();
		}

		alarms[id] = new ClearSlotTask(this, id);
		timer.schedule(alarms[id], frameDelay);

		return true;
	}

	/**
	 * Cancels a previously scheduled alarm.
	 *
	 * @param name
	 *        the alarm slot.
	 */
	private synchronized void cancelAlarm(int name) {
		if (alarms[name] != null) {
			alarms[name].cancel();
			alarms[name] = null;
		}
	}

	// ******* timing ****************************************************************************************************

	/**
	 * Returns the time elapsed in the current frame cycle.
	 *
	 * @return ms since the cycle start.
	 */
	public final int getFrameTime() {
		return frameTimeMs;
	}

	/**
	 * Rounds a delay value up to the next multiple of 50.
	 *
	 * @param value
	 *        delay in milliseconds.
	 * @return rounded delay in milliseconds.
	 */
	private static int roundUpTo50(int value) {
		return (value % 50 > 0 ? 50 : 0) + value / 50 * 50;
	}

	/**
	 * Moves the next animation deadline earlier if the given delay ends before it.
	 *
	 * @param delta
	 *        delay from the current frame time in milliseconds.
	 */
	public final synchronized void requestDeadline(int delta) {
		if (delta > 0) {
			int updatedTime = frameTimeMs + delta;

			if (updatedTime < nextAnimDeadline) {
				nextAnimDeadline = updatedTime;
			}
		}
	}

	/**
	 * Schedules a repaint of the specified {@link Widget} after a delay.
	 *
	 * @param delta
	 *        delay in milliseconds.
	 * @param target
	 *        component to repaint.
	 */
	public final synchronized void addEffect(int delta, Widget target) {
		addEffectWithMode(delta, target, 1);
	}

	/**
	 * Schedules a repaint of the specified {@link Widget} after a delay with the given mode.
	 * <p>
	 * A pending effect with the same target and mode is replaced. Nothing is scheduled while effects are disabled
	 * or the delay is not positive.
	 *
	 * @param delta
	 *        delay in milliseconds.
	 * @param target
	 *        component to repaint.
	 * @param transitionState
	 *        mode passed to the widget when it is repainted.
	 * @return always {@code true}.
	 */
	public final synchronized boolean addEffectWithMode(int delta, Widget target, int transitionState) {
		if (!effectsEnabled || delta <= 0) {
			return true;
		}

		int updatedTime = frameTimeMs + delta;

		ItemSlot anim = new ItemSlot(this, target, updatedTime, transitionState);
		int countdown = pendingEffects.size();

		for (int i = 0; i < countdown; i++) {
			ItemSlot existing = ((ItemSlot) pendingEffects.elementAt(i));

			// Only one can be active for a target element and mode.
			if (existing.target.equals(anim.target) && existing.y == anim.y) {
				pendingEffects.removeElementAt(i);
				break;
			}
		}

		pendingEffects.addElement(anim);

		if (updatedTime <= nextDeadline && updatedTime < nextAnimDeadline) {
			nextDeadline = updatedTime;
		}

		return true;
	}

	/**
	 * Cancels any pending repaints for the specified {@link Widget}.
	 *
	 * @param target
	 *        component to stop repainting.
	 */
	public final void removeEffects(Widget target) {
		int countdown = pendingEffects.size();

		for (int i = countdown - 1; i >= 0; i--) {
			if (((ItemSlot) pendingEffects.elementAt(i)).target.equals(target)) {
				pendingEffects.removeElementAt(i);
			}
		}
	}

	// ******* os resource updates ***************************************************************************************

	/**
	 * Called by the platform when the canvas is resized. Switches small screen mode on or off and repaints.
	 *
	 * @param width
	 *        new canvas width in pixels.
	 * @param height
	 *        new canvas height in pixels.
	 */
	public final synchronized void sizeChanged(int width, int height) {
		if (currentDisplayable != this) {
			return;
		}

		if (StyleManager.isEnabled(width)) {
			if (StyleManager.reloadPending) {
				if (!smallScreen) {
					smallScreen = true;
					requestFullRepaint();
				}

			} else {
				if (smallScreen) {
					smallScreen = false;
					requestFullRepaint();
				}
			}
		}
	}
}
