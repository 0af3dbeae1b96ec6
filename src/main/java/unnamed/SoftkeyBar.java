/*
 * Draws the bottom softkey bar and runs its two commands from keys or taps. The two labels are
 * static and shared by every instance, so each paint repositions and retexts them for the bar
 * being drawn. When the text is right-to-left and swapRtl is on, the setters and getters cross
 * over, so the fields hold the physical left and right sides. Key codes -6 and -7 run commands
 * only after activateMenu. Pointer releases are hit-tested against the outer thirds of the bar,
 * which differ in split landscape layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SoftkeyBar extends Widget implements AccessChecker {
	/**
	 * Twice the vertical margin plus the font height; margin 3 and a 14-pixel font give a 20-pixel
	 * bar.
	 */
	public static int barHeight = (UiStyle.cmdlineMarginV << 1)
			+ UiStyle.cmdlineFont.getHeight();
	private static ScrollingLabel leftLabel; // Left command
	private static ScrollingLabel rightLabel; // Right command
	/**
	 * Defaults to true when the configuration has no value.
	 */
	private static boolean swapRtl = ConfigManager.getInstance().getBoolean(
			"swapRtlSoftkeyMenu", true);
	private MenuEntry rightCommand; // Right command
	private MenuEntry leftCommand; // Left command
	private boolean menuOpen;
	private boolean gradientEnabled = true;

	/**
	 * Created at the end of the static block, after swapRtl and both labels already hold values,
	 * because the constructor's setters read swapRtl.
	 */
	public static SoftkeyBar instance;

	static {
		leftLabel = createLabel();
		// Both labels start on the bar's top edge; the left one covers the left half and the right
		// one starts at half the screen width.
		leftLabel.setPosition(0, UiStyle.screenHeight - barHeight);
		leftLabel.setOffset(0, 0);
		leftLabel.setPadding(UiStyle.cmdlineMarginOuter, UiStyle.cmdlineMarginV,
				UiStyle.cmdlineMarginInner, 0);
		leftLabel.clearHighlight();
		rightLabel = createLabel();
		rightLabel.setPosition(UiStyle.screenWidth / 2, UiStyle.screenHeight
				- barHeight);
		rightLabel.setOffset(2, 0);
		rightLabel.setPadding(UiStyle.cmdlineMarginInner,
				UiStyle.cmdlineMarginV, UiStyle.cmdlineMarginOuter, 0);
		rightLabel.clearHighlight();
		instance = new SoftkeyBar(null, null);
	}

	public SoftkeyBar(MenuEntry left, MenuEntry right) {
        // Both calls go through the swapping setters, so under swapped right-to-left text the left
        // argument ends up in the rightCommand field.
        setRightCommand(right);
        setLeftCommand(left);
		menuOpen = false;
	}

	private static ScrollingLabel createLabel() {
		ScrollingLabel text = new ScrollingLabel();
		text.setFont(UiStyle.cmdlineFont);
		text.setTextColor(UiStyle.softKeyShadow);
		text.setSize(UiStyle.screenWidth / 2, barHeight);
		text.setScrolling(true);
		return text;
	}

	/**
	 * Always false, so this checker never allows showing.
	 */
	public boolean canShow(int keyCode) {
		return false;
	}

	public boolean canSelect(int keyCode) {
		// Side keys act only after activateMenu has set menuOpen; code -11 instead asks whether
		// either side holds a back or help command.
		if (keyCode == -6 && menuOpen) {
			return invokeLeft();
		}
		else if (keyCode == -7 && menuOpen) {
			return invokeRight();
		}
		else if (keyCode == -11) {
			return isMenuCommand(getLeftCommand())
					|| isMenuCommand(getRightCommand());
		}
		return false;
	}

	/**
	 * Returns true whenever a left command exists, whatever that command does. The default item in
	 * left-to-right text calls isChecked on the focused item instead of executing, and the
	 * alternate item resets the layers only under swapped right-to-left text.
	 */
	private boolean invokeLeft() {
		if (leftCommand != null) {
			if (leftCommand == MenuEntry.DEFAULT_ITEM
					&& !TextUtil.isRtl()) {

				SelectableItem component = MainCanvas.getInstance().
					getCurrentDisplay().focusedItem;
				if (component != null) {
					component.isChecked();
				}
			}
			else if (leftCommand == MenuEntry.ALTERNATE_ITEM
					&& TextUtil.isRtl() && swapRtl) {
				MainCanvas.getInstance().resetLayers();
			} 

			else {
				leftCommand.execute();
			}
			return true;
		}
		return false;
	}

	/**
	 * Mirrors invokeLeft: the alternate item resets the layers in left-to-right text, and the
	 * default item calls isChecked on the focused item under swapped right-to-left text.
	 */
	public boolean invokeRight() {
		if (rightCommand != null) {
			if (rightCommand == MenuEntry.ALTERNATE_ITEM
					&& !TextUtil.isRtl()) {
				MainCanvas.getInstance().resetLayers();
			} 
			else if (rightCommand == MenuEntry.DEFAULT_ITEM
					&& TextUtil.isRtl() && swapRtl) {
				
				SelectableItem component = MainCanvas.getInstance().
					getCurrentDisplay().focusedItem;
				
				if (component!= null) {
					component.isChecked();
				}
			}
			else {
				rightCommand.execute();
			}
			return true;
		}
		return false;
	}

	/**
	 * Labels are compared with the main screen's back and help strings. A direct match executes
	 * the action and returns its result. A ContactMenu command is rebuilt, and the enabled state
	 * of its first back or help item is returned. Everything else gives false.
	 */
	private static boolean isMenuCommand(MenuEntry action) {
		String back = Strings.getString(((UserInterface) MainCanvas
				.getInstance().getMainScreen()).screenId, Strings.BACK_KEY);
		String help = Strings.getString(((UserInterface) MainCanvas
				.getInstance().getMainScreen()).screenId, Strings.HELP_KEY);
		if (action == null) {
			return false;
		}
		if (action.getLabel().equals(back) || action.getLabel().equals(help)) {
			return action.execute();
		}
		if (action.getCommand() instanceof ContactMenu) {
			ContactMenu menu = (ContactMenu) action.getCommand();
			Command2[] items = menu.buildMenu().getItems();
			if (items == null) {
				return false;
			}
			for (int i = 0; i < items.length; i++) {
				if (items[i].getLabel().equals(back) || items[i].getLabel().equals(help)) {
					return items[i].isEnabled();
				}
			}
		}
		return false;
	}

	public void paint(Graphics g) {
		paint(g, 0);
	}

	public void paint(Graphics g, int effectState) {
		// The fill starts one pixel below the bar top, leaving that row for the divider line drawn
		// next.
		if (UiStyle.softKeyGradient != null) {
			GraphicsUtils.drawBorder(g, 0, UiStyle.screenHeight - barHeight + 1,
					UiStyle.screenWidth, barHeight - 1, 4, 0,
					UiStyle.softKeyGradient);
		} else {
			g.setColor(UiStyle.softKeyColor);
			g.fillRect(0, UiStyle.screenHeight - barHeight + 1, UiStyle.screenWidth,
					barHeight - 1);
		}
		// The divider uses theme color (0, 1) only when gradientEnabled is set and layoutMode is
		// not 1.
		if (gradientEnabled && UiStyle.layoutMode != 1) {
			g.setColor(UiStyle.getColor(0, 1));
		} else {
			g.setColor(UiStyle.softKeyBackground);
		}
		g.fillRect(0, UiStyle.screenHeight - barHeight,
				UiStyle.screenWidth, 1);

		String leftCmd, rightCmd;
		if (UiStyle.isSplitCmdLineLandscape()) {
			// A null command shows as an empty label.
			leftCmd = leftCommand != null ? leftCommand.getLabel() : "";
			rightCmd = rightCommand != null ? rightCommand.getLabel() : "";
			
			// In split landscape the left label moves to the screen's horizontal middle at y 0.
			leftLabel.setPosition(UiStyle.screenWidth / 2, 0);
			leftLabel.setOffset(0, 0);
			rightLabel.setOffset(2, 0);
		}else {
			leftCmd = leftCommand != null ? leftCommand.getLabel() : "";
			rightCmd = rightCommand != null ? rightCommand.getLabel() : "";
			
			leftLabel.setOffset(0, 0);
			leftLabel.setPosition(0, UiStyle.screenHeight - barHeight);
		}

		boolean fixMe = false;
		leftLabel.setText(leftCmd);
		leftLabel.paint(g, effectState);
		fixMe |= leftLabel.isTextOverflowing();

		rightLabel.setText(rightCmd);
		// The right label is put back on the bar each paint, because layoutLabels can move it.
		rightLabel.setPosition(UiStyle.screenWidth / 2, UiStyle.screenHeight
				- barHeight);
		rightLabel.paint(g, effectState);
		fixMe |= rightLabel.isTextOverflowing();

		// If either label's text overflows, a repaint of this bar is scheduled after the scroll
		// delay so the text keeps scrolling.
		if (fixMe) {
			MainCanvas.getInstance().scheduleEffect(ScrollingLabel.scrollDelay,
					this);
		}
	}

	/**
	 * Returns null except in split landscape layout.
	 */
	public TitleBar createPopup() {
		TitleBar popup = null;
		if (UiStyle.isSplitCmdLineLandscape()) {
			popup = new TitleBar(this);
		}
		return popup;
	}

	public boolean onPointerReleased(int x, int y, int downX, int downY) {
		// Both x values pass through TextUtil.mirrorX before the hit tests, and the mirrored
		// values are also what the superclass receives.
		int xScaled = TextUtil.mirrorX(x, 0);
		int downXScaled = TextUtil.mirrorX(downX, 0);
		if (UiStyle.isSplitCmdLineLandscape()) {
			// In split landscape only the left command is hit-tested, over the rightmost third.
			if (leftCommand != null && downXScaled >= UiStyle.screenWidth - UiStyle.screenWidth / 3
					&& downXScaled <= UiStyle.screenWidth) {
				return invokeLeft();
			}
		} else {
			// Otherwise the outer thirds map to the two fields; a width of 240 gives 0–80 for left
			// and 160–240 for right, and the middle falls through to the superclass.
			if (leftCommand != null && downXScaled >= 0
					&& downXScaled <= UiStyle.screenWidth / 3) {
				return invokeLeft();
			}
			if (rightCommand != null
					&& downXScaled >= UiStyle.screenWidth - UiStyle.screenWidth / 3
					&& downXScaled <= UiStyle.screenWidth) {
				return invokeRight();
			}
		}
		return super.onPointerReleased(xScaled, y, downXScaled, downY);
	}

	public void setLeftCommand(MenuEntry leftCommand) {
		// The logical left command is stored on the physical right under swapped right-to-left
		// text; getLeftCommand reads the same field, so a set and a get still match.
		if (TextUtil.isRtl() && swapRtl) {
			this.rightCommand = leftCommand;
		} else {
			this.leftCommand = leftCommand;
		}
	}

	public MenuEntry getLeftCommand() {
		if (TextUtil.isRtl() && swapRtl) {
			return rightCommand;
		} else {
			return leftCommand;
		}
	}

	public MenuEntry getRightCommand() {
		if (TextUtil.isRtl() && swapRtl) {
			return leftCommand;
		}else {
			return rightCommand;
		}
	}

	public void setRightCommand(MenuEntry rightCommand) {
		if (TextUtil.isRtl() && swapRtl) {
			this.leftCommand = rightCommand;
		} else {
			this.rightCommand = rightCommand;
		}
	}

	public static void layoutLabels() {
		// The left label is widened to two thirds of the screen, while the right one stays at
		// half.
		leftLabel.setSize((2 * UiStyle.screenWidth) / 3, barHeight);
		if (UiStyle.isSplitCmdLineLandscape()) {
			// In split landscape both labels are right-aligned, each ending cmdlineMarginOuter
			// from the screen edge.
			leftLabel.setPosition(UiStyle.screenWidth - leftLabel.getTextWidth() - 
					UiStyle.cmdlineMarginOuter, UiStyle.screenHeight - barHeight);			
			rightLabel.setPosition(UiStyle.screenWidth - rightLabel.getTextWidth() - 
					UiStyle.cmdlineMarginOuter, UiStyle.screenHeight - barHeight);
		} else {
			leftLabel.setPosition(0, UiStyle.screenHeight - barHeight);
			rightLabel.setPosition(UiStyle.screenWidth / 2,
					UiStyle.screenHeight - barHeight);
		}
		rightLabel.setSize(UiStyle.screenWidth / 2, barHeight);
	}

	public void activateMenu() {
		this.menuOpen = true;
	}

	/**
	 * getFirst, getSecond and the set aliases below all go through the swapping accessors.
	 */
	public MenuEntry getFirst() {
		return getLeftCommand();
	}

	public MenuEntry getSecond() {
		return getRightCommand();
	}

	public void setFirst(MenuEntry command) {
		setLeftCommand(command);
	}

	public void setLeft(MenuEntry command) {
		setLeftCommand(command);
	}

	public void setPrimary(MenuEntry command) {
		setLeftCommand(command);
	}

	public void setCommand(MenuEntry command) {
		setLeftCommand(command);
	}

	public void setSecond(MenuEntry command) {
		setRightCommand(command);
	}

	public TitleBar getWidget() {
		return createPopup();
	}
}
