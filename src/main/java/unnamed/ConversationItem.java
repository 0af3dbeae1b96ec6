package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One item per community index, created lazily and cached in instances.
 */
public final class ConversationItem extends Widget implements Enableable, AccessChecker {

	/** The instances. */
	private static ConversationItem[] instances = new ConversationItem[AppController2.communityCount];

	/** The main conversation index. */
	private int conversationIndex;

	/** The message count shown in the title. */
	private int unreadCount;

	/** The placeholder flag. */
	private static boolean placeholder;

	/** Whether the message list is expanded. */
	private boolean expanded;

	/**
	 * whether or not this item is to display unread message count in the title bar (when
	 * possible) option.
	 */
	private boolean showingUnreadCount;

	/** Whether or not this item is prevented from taking the focus */
	private boolean blocked;


	/** Determines whether or not unread messages count is to be shown in the item's title */
	private static boolean displayUnreadMessages = ConfigManager.getInstance().getBoolean("displayUnreadMessagesOnConversation", false);

	/** Whether or not the conversations tab is displayed */
	public static boolean displayConversationsTab = ConfigManager.getInstance().getBoolean("DisplayConversationsTab", false);

	/** Determines whether or not the communities message unread indicator should be displayed */
	private boolean showUnreadIndicator;

	private ImageStrip messageList;
	private ChatListModel conversationModel;

	/** The title. */
	private ScrollingLabel label;

	/** The pending refresh. */
	private boolean pendingRefresh = false;

	/**
	 * Gets the single <code>ConversationItem</code> instance allocated to
	 * <code>dealerId</code>.
	 *
	 * @param dealerId The main conversation index.
	 *
	 * @return The single <code>ConversationItem</code> instance allocated to
	 * <code>dealerId</code>.
	 */
	public static ConversationItem getInstance(int dealerId) {
		// dealerId must be from 0 to communityCount - 1, or the array access throws.
		if (instances[dealerId] == null) {
			instances[dealerId] = new ConversationItem(dealerId);
		}

		if (displayConversationsTab) {

			ConversationItem instance = instances[dealerId];
			int unreadCount = 0;

			// placeholder is static and shared by all items. The first call after any item is
			// constructed selects the returned item, then clears the flag for everyone.
			unreadCount = (placeholder) ? 1 : 0;

			placeholder = false;
			if (unreadCount != 0) {
				instance.select(true);
			}
		}

		return instances[dealerId];
	}

	/**
	 * Creates the item for the given conversation.
	 *
	 * @param dealerId The main conversation index.
	 */
	private ConversationItem(int dealerId) {

		conversationIndex = dealerId;

		label = new ScrollingLabel();
		label.setHeight(UiStyle.conversationBarExpandedH);
		label.setOffset(0, 1);
		label.setFont(UiStyle.contactNameFont);
		label.setAlignment(UiStyle.titleForeground);
		label.setScrolling(true);

		conversationModel = new ChatListModel(dealerId);
		messageList = new ImageStrip(conversationModel);
		messageList.setSubStyle(UiStyle.highlightBackground);

		// placeholder is set before the first refresh so that a zero count yields an empty title
		// rather than the no-messages text.
		placeholder = true;
		expanded = false;
		blocked = false;
		refresh(true);
	}

	public final void layout() {
		super.layout();
		label.layout();
		messageList.layout();
	}

	public final void setWidth(int width) {
		super.setWidth(width);
		int labelWidth = width;

		// The label is narrowed to leave room for the envelope icon. This uses the indicator state
		// at the moment the width is set.
		if (showUnreadIndicator &&
						ConfigManager.getInstance().getCommunityBoolean(conversationIndex, "globalUnreadMsgIndicator", true)) {
			labelWidth -= ChatRow.envelopeIcon.getWidth() + UiStyle.highlightBorder;
		}

		label.setWidth(labelWidth);
		messageList.setWidth(width);
	}

	public final int getHeight2() {

		int h;

		// The extra 1 px is the separator line painted under the expanded list.
		if (expanded) {
			h = UiStyle.conversationBarGap + messageList.getHeight2() + 1;
		} else if ((unreadCount <= 0) && placeholder) {
			h = UiStyle.conversationBarGap;
		} else {
			h = UiStyle.conversationBarExpandedH;
		}

		return h;
	}

	/**
	 * Returns the placeholder flag.
	 *
	 * @return The placeholder flag.
	 */
	public static boolean isPlaceholder() {
		return placeholder;
	}

	/**
	 * Returns <code>true</code> if wide layout should be used, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if wide layout should be used, <code>false</code> otherwise.
	 */
	private boolean usesWideLayout() {
		// unreadCount here is the model count. The wide layout with side ramps needs more than one
		// entry and a chat or conversation screen on display.
		return ((!placeholder) && (unreadCount > 1) &&
						((MainCanvas.getInstance().getCurrentDisplay() instanceof ConversationScreen) ||
										(MainCanvas.getInstance().getCurrentDisplay() instanceof ConversationScreen2)));
	}

	public final void paint(Graphics g) {
		paint(g, 0);
	}

	public final void paint(Graphics g, int pass) {

		// Pass 2 runs about every 2000 ms, so the title alternates between the unread count and
		// the normal title.
		if (displayUnreadMessages && (unreadCount > 0) && (pass == 2)) {
			ConversationManager.ensureLoaded();
			if (ConversationManager.getInstance().getUnreadCount(conversationIndex) > 0) {
				showingUnreadCount = !showingUnreadCount;
				updateTitle();
			}
		}

		int dx = usesWideLayout() ? UiStyle.contactNameRightX : UiStyle.contactNameX;

		// Padding is reapplied on each paint because the wide-layout decision can change between
		// paints.
		label.setPadding(dx, 0, dx, 0);

		// Pass 1 is the scroll tick. It repaints only the background under the clipped label area
		// and the label itself, not the whole bar.
		if ((pass == 1) && label.isTextOverflowing()) {
			if (!expanded && !isHidden()) {
				label.clipToText(g);
				drawBackground(g, x, y, conversationIndex, true, false);
				label.restoreClip(g);
				label.paint(g, pass);
			}
		} else if (expanded) {
			drawBackground(g, x, y, conversationIndex, false, false);
			messageList.setPosition(x, y + UiStyle.conversationBarGap);
			messageList.paint(g);
			g.setColor(UiStyle.highlightBackground);
			g.fillRect(x, y + UiStyle.conversationBarGap + messageList.getHeight2(), width, 1);
		} else if ((unreadCount <= 0) && placeholder) {
			drawBackground(g, x, y, conversationIndex, false, false);
		} else {
			boolean contactListDoesHave = isHidden() && CallLogScreen.getInstance(conversationIndex).isCurrentScreen();

			drawBackground(g, x, y, conversationIndex, true, contactListDoesHave);

			// Centres the label in the bar: a 40 px bar and a 20 px label give y + 10.
			label.setPosition(x, y + ((UiStyle.conversationBarExpandedH / 2) - (label.getHeight2() / 2)));
			label.paint(g);

			if (usesWideLayout()) {
				int s2ry = y + ((UiStyle.conversationBarExpandedH - UiStyle.rampLength) / 2);
				g.setColor(UiStyle.titleBackground);
				GraphicsUtils.drawTicks(g, x + UiStyle.cmdlineMarginOuter, s2ry, UiStyle.sliderRampDown);
				GraphicsUtils.drawTicks(g, x + width - UiStyle.cmdlineMarginOuter -
								UiStyle.halfRampLength, s2ry, UiStyle.sliderRampUp);
			}
		}

		if (showUnreadIndicator) {
			// Draw envelope
			g.drawImage(ChatRow.envelopeIcon, x + width - UiStyle.cmdlineMarginOuter -
							UiStyle.halfRampLength - UiStyle.highlightBorder,
							y + (getHeight2() / 2) - (ChatRow.envelopeIcon.getHeight() / 2), Graphics.RIGHT | Graphics.TOP);
		}

		// Each paint schedules the next tick. Overflowing text gets pass 1 every scrollDelay ms,
		// otherwise the title toggle gets pass 2, so both cycles run only while painting
		// continues.
		if (label.isTextOverflowing()) {
			MainCanvas.getInstance().scheduleEffectDelayed(ScrollingLabel.scrollDelay, this, 1);
		} else if (displayUnreadMessages) {
			MainCanvas.getInstance().scheduleEffectDelayed(2000, this, 2);
		}
	}

	/**
	 * Draws the background.
	 * 
	 * @param g The Graphics context.
	 * @param x The X position.
	 * @param y The Y position.
	 * @param dealerIndex The dealer index.
	 * @param expanded <code>true</code> to draw the full bar height.
	 * @param highlighted <code>true</code> is highlighted.
	 */
	public static void drawBackground(Graphics g, int x, int y, int dealerIndex, boolean expanded, boolean highlighted) {
		Image bg = null;
		// Index -1 uses one shared image instead of a per-community one.
		if (dealerIndex == -1) {
			bg = UiStyle.loadImage("CB_coll_VF.png");
		} else if (highlighted && (UiStyle.layoutMode == 1)) {
			bg = UiStyle.landscape ? UiStyle.loadImageAt(dealerIndex, "CB_exp_highlight_long.png")
							: UiStyle.loadImageAt(dealerIndex, "CB_exp_highlight.png");
		} else {
			bg = UiStyle.landscape ? UiStyle.loadImageAt(dealerIndex, "CB_exp_long.png")
							: UiStyle.loadImageAt(dealerIndex, "CB_exp.png");
		}

		// The bottom bar-height slice of the image is used. A 50 px image and a 40 px bar give
		// regY 10, and shorter images start at 0.
		int regY = bg.getHeight() - UiStyle.conversationBarExpandedH;
		if (regY < 0) {
			regY = 0;
		}

		if (expanded) {
			g.drawRegion(bg, 0, regY, bg.getWidth(), UiStyle.conversationBarExpandedH, 0,
							x, y, 0);
		} else {
			g.drawRegion(bg, 0, regY, bg.getWidth(), UiStyle.conversationBarGap, 0,
							x, y, 0);
		}
	}


	/**
	 * This always returns false. When expanded it also unhides the item and queries the message
	 * list.
	 */
	public final boolean isEnabled() {
		if (expanded) {
			setHidden(false);
			messageList.isEnabled();
		}
		return false;
	}

	public final boolean canSelect(int key) {
		if (isHidden()) {
			UserInterface uis = AppController2.getInstance().getScreen(conversationIndex);
			// Selection is possible only while the item is hidden and placeholder is set. Text
			// input keys go to the current chat or conversation screen first.
			if (!placeholder) {
				return false;
			}

			if (InputConfig.isInputKey(key)
							&& ((uis instanceof ConversationScreen) || (uis instanceof ConversationScreen2))) {
				if (uis instanceof ConversationScreen) {
					return ((ConversationScreen) AppController2.getInstance().getScreen(conversationIndex)).
									onOption(key);
				} else {
					return ((ConversationScreen2) AppController2.getInstance().getScreen(conversationIndex)).
									handleTextKey(key);
				}
			}

			return messageList.canSelect(key);
		}

		return false;
	}

	public final boolean canShow(int key) {
		return canSelect(key);
	}

	public final void setHidden(boolean doHide) {
		// Hiding forces a refresh first, which collapses the item. With placeholder set and
		// pending messages, expanded then follows doHide.
		if (doHide) {
			refresh(true);
		}

		super.setHidden(doHide);

		if (placeholder) {
			ConversationManager.ensureLoaded();
			if (ConversationManager.getPendingCount(conversationIndex) > 0) {
				messageList.setHidden(doHide);
				expanded = doHide;
			}
		}
	}

	/**
	 * Reloads the model and updates the title, if a refresh is pending or forced.
	 *
	 * @param shouldBeForced When <code>true</code> reloads the model even if no refresh is pending.
	 */
	public final void refresh(boolean shouldBeForced) {

		// The pending flag is cleared even on a forced refresh, so one forced reload also
		// satisfies a pending one.
		boolean isPendingRefresh = pendingRefresh;
		pendingRefresh = false;

		if (!isPendingRefresh && !shouldBeForced) {
			return;
		}

		conversationModel.reload();
		expanded = false;

		updateTitle();

		// Focus follows the count, but a blocked item stays unfocused.
		setFocused(unreadCount > 0);

		updateUnreadIndicator();
	}

	/** Updates whether the envelope icon is shown */
	public final void updateUnreadIndicator() {
		showUnreadIndicator = false;

		boolean globalIndicator = ConfigManager.getInstance().getCommunityBoolean(conversationIndex, "globalUnreadMsgIndicator", true);
		int totalUnread = 0;

		// With the global indicator the envelope reflects unread messages in every community.
		// Otherwise it reflects only this one.
		if (globalIndicator) {
			ConversationManager.ensureLoaded();

			for (int i = 0; i < AppController2.communityCount; i++) {
				totalUnread += AppController2.getInstance().getCommunityData(i).getUnreadCount();
			}

			showUnreadIndicator = (totalUnread != 0);
		} else {
			ConversationManager.ensureLoaded();
			showUnreadIndicator = (ConversationManager.getInstance().getUnreadCount(conversationIndex) != 0);
		}

	}

	public final void setFocused(boolean setFocus) {
		if (!blocked) {
			super.setFocused(setFocus);
		} else {
			super.setFocused(false);
		}

	}

	public final void setBlocked(boolean blocked) {
		this.blocked = blocked;
		if (blocked) {
			super.setFocused(false);
		}

	}

	/** Forces a refresh */
	public final void reloadAll() {
		refresh(true);
	}

	public final void select(boolean setSelected) {

		// Refreshes immediately only if this item's tree is the current display's root. Otherwise
		// the next refresh call picks up the pending flag.
		if (setSelected && getRoot().equals(MainCanvas.getInstance().getCurrentDisplay().rootGroup)) {

			refresh(true);
			getRoot().layout();
			MainCanvas.getInstance().repaintCurrentDisplay();

		} else {
			pendingRefresh = true;
		}
	}

	public final int indexOfMessage(final String message) {
		return conversationModel.indexOfName(message);
	}

	public final ImageStrip getMessageList() {
		return messageList;
	}

	/** Updates the count and the title */
	private void updateTitle() {
		unreadCount = conversationModel.getCount();

		if (showingUnreadCount) {
			ConversationManager.ensureLoaded();
			// This local count shadows the field, so the field keeps the model count.
			int unreadCount = ConversationManager.getInstance().getUnreadCount(conversationIndex);

			String title = null;
			if (unreadCount > 1) {
				title = new StringBuffer().append(unreadCount).append(" ").append(Strings.getString(conversationIndex,
								Strings.UNREAD_MESSAGES_PLURAL)).toString();
			} else {
				title = new StringBuffer().append(unreadCount).append(" ").append(Strings.getString(conversationIndex,
								Strings.UNREAD_MESSAGES_SINGULAR)).toString();
			}
			
			// With nothing unread, this switches back to the normal title. The recursion takes the
			// other branch and ends after one call.
			if (unreadCount == 0) {
				showingUnreadCount = false;
				updateTitle();
			} else {
				label.setText(title);
			}
		} else {
			if (unreadCount > 0) {
				String title = null;
				
				MainCanvas.getInstance();
				if (unreadCount > 1) {
					title = Strings.getString(conversationIndex, Strings.UNREAD_COUNT_PLURAL, unreadCount);
				} else {
					title = Strings.getString(conversationIndex, Strings.UNREAD_COUNT_SINGULAR, unreadCount);
				}
				
				label.setText(title);
			} else if (placeholder) {
				label.setText("");
			} else {
				label.setText(Strings.getString(conversationIndex, Strings.NO_MESSAGES));
			}
		}
	}

	public final ChatListModel getConversationModel() {
		return conversationModel;
	}

	/**
	 * Gets the unread items.
	 *
	 * @return the unread items
	 */
	public final int getUnreadCount() {
		return unreadCount;
	}

	public final boolean onPointerReleased(int x, int y, int x1, int y1) {
		if (usesWideLayout()) {
			// In the wide layout, a release within 20 px of the left ramp ticks the listener with
			// 0, and one near the right ramp ticks it with 1. The listener must already be set.
			if ((x >= 0) && (x <= this.x + UiStyle.cmdlineMarginOuter + 20)) {
				listener.onTick(timestamp, 0);
				return true;
			} else if ((x >= this.x + width - UiStyle.cmdlineMarginOuter - UiStyle.halfRampLength - 20) &&
							(x <= getWidth2())) {
				listener.onTick(timestamp, 1);
				return true;
			} else return super.onPointerReleased(x, y, x1, y1);
		} else return super.onPointerReleased(x, y, x1, y1);
	}
}
