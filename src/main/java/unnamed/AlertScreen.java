/*
 * Builds a popup pinned just above the softkey bar, with a header widget above a scrolling body.
 * Types 1 and 3 use a ChatRow header, either bound to a contact or showing a logo and title, and
 * types 2, 4, 5 and 6 use a coloured TitleBar2; only these six types create a header and body. The
 * body stacks an optional icon, the wrapped prompt text and an optional "hide confirmations"
 * checkbox. The constructor computes the heights and positions once, and refresh recomputes them
 * from the current UiStyle values. When the screen is left forward, the checkbox state is written
 * back to AppController2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlertScreen extends AbstractMenuLayer {
	/**
	 * Static, so it is shared by every instance. It takes the screen width at class load, and
	 * refresh updates it after it has already been used for that pass.
	 */
	private static int width = UiStyle.screenWidth;
	private WrappedTextView title;
	private TitleBar2 messageBox;
	private ChatRow imageBox;
	private CheckItem hideCheckbox;
	private AnimatedImageItem alertIcon;
	private Widget content;
	private int type;
	private int top;
	private int titleHeight;
	private int bodyHeight;
	private int totalHeight;

	public AlertScreen(int id, String title, String prompt, int type, SoftkeyBar s) {
		this(id, title, prompt, type, null, s);
	}

	public AlertScreen(int id, String title, String prompt, int type,
			Contact2 data, SoftkeyBar s) {

		super(id, s);
		this.type = type;
		content = null;

		if (this.type == 1) {
			content = imageBox = new ChatRow(id, 4);
			imageBox.bindData(data, true);
		} else if (this.type == 2
				|| this.type == 4
				|| this.type == 5
				|| this.type == 6) {
			content = messageBox = new TitleBar2(title);
			messageBox.setPadding(UiStyle.popupMarginH,
					UiStyle.popupHeaderMarginV, UiStyle.popupMarginH,
					UiStyle.popupHeaderMarginV);
			messageBox.setFont(UiStyle.mediumFont);
			messageBox.setTextColor(0xFFFFFF);
			messageBox.setFallbackColor(UiStyle.getColor(id, 1));
		} else if (this.type == 3) {
			content = imageBox = new ChatRow(id, 4);
			imageBox.setIconAndLabel(UiStyle.loadImageAt(id, "ISP_logo_02.png"),
					title);
		}

		this.title = new WrappedTextView(id);
		this.title.validate();
		this.title.setPadding(UiStyle.popupMarginH, UiStyle.popupBodyMarginV,
				UiStyle.popupMarginH, UiStyle.popupBodyMarginV);
		this.title.setFont(UiStyle.mediumFont);
		this.title.enableFitText();
		this.title.setText(prompt);
		this.title.layout();

		// One line height is the unit for the body height and for the body's spacing.
		titleHeight = this.title.getLineHeight();

		ScrollList body = null;
		bodyHeight = 0;
		if (this.type == 1 || this.type == 3) {
			// The body is sized to a fixed number of lines, not to the prompt's length; for
			// example, a 20-pixel line height and 3 lines give 60.
			bodyHeight = titleHeight * UiStyle.popupNewMessageLines;

			body = new ScrollList(new ScreenBackdrop(id, 7));

			this.title.setTextColor(0);

		} else if (this.type == 2
				|| this.type == 4
				|| this.type == 5
				|| this.type == 6) {
			bodyHeight = titleHeight * UiStyle.popupNotificationLines;

			body = new ScrollList(new ScreenBackdrop(id, 6));

			this.title.setTextColor(UiStyle.getColor(id, 1));
		}

		alertIcon = null;

		// The icon appears only when the community flag is on (it defaults to true), the type is a
		// notification type and layoutMode is 1. Type 4 shows an error image, 2 an info image, and
		// 5 or 6 a confirmation image.
		if (ConfigManager.getInstance().getCommunityBoolean(id, "enableAlertIcon", true)
				&& (this.type == 2
						|| this.type == 4
						|| this.type == 5
						|| this.type == 6)
				&& UiStyle.layoutMode == 1) {

			Image image;
			if (this.type == 4) {
				image = UiStyle.loadImage("error.png");
				alertIcon = new AnimatedImageItem(image);
			} else if (this.type == 2) {
				image = UiStyle.loadImage("info.png");
				alertIcon = new AnimatedImageItem(image);
			} else if (this.type == 5
					|| this.type == 6) {
				image = UiStyle.loadImage("confirmation.png");
				alertIcon = new AnimatedImageItem(image);
			}
			alertIcon.validate();
			alertIcon.setWidth(width);
			alertIcon.setPadding(0, UiStyle.popupBodyMarginV, 0, 0);
			// The icon's height, including its top padding, is added so the body grows to hold it.
			bodyHeight += alertIcon.getHeight2();
		}

		// The popupVariant strip, the header, two body margins and the body; for example, 4 + 30 +
		// 6 * 2 + 60 = 106.
		totalHeight = UiStyle.popupVariant
				+ content.getHeight2() + UiStyle.popupBodyMarginV
				* 2 + bodyHeight;

		// The popup's bottom edge sits on the softkey bar; with a 320-pixel screen and a 40-pixel
		// bar, 320 - 40 - 106 = 174.
		top = UiStyle.screenHeight - SoftkeyBar.barHeight - totalHeight;

		content.setWidth(width);
		content.setPosition(0, top + UiStyle.popupVariant);

		// The body starts directly under the header.
		body.setBounds(0, top + UiStyle.popupVariant
				+ content.getHeight2(), width,
				UiStyle.popupBodyMarginV * 2 + bodyHeight);

		body.setSpacing(titleHeight);

		// The checkbox needs type 6, permission from the controller and a community flag that
		// defaults to false.
		if (this.type == 6
				&& AppController2.getInstance().canHideConfirmations()
				&& ConfigManager.getInstance().getCommunityBoolean(id,
						"enableHideConfirmationCheckbox", false)) {
			hideCheckbox = new CheckItem(id, false, Strings.get(id,
					Strings.HIDE_CONFIRMATIONS));

			hideCheckbox.setPadding(UiStyle.popupMarginH, 0,
					UiStyle.popupMarginH * 2, 0);
			hideCheckbox.setLabelAlign(UiStyle
					.getColor(id, 1));
		}

		// The icon and checkbox slots hold null when those pieces were not created.
		body.setChildren(new Widget[] { alertIcon, this.title, hideCheckbox });

		if (this.type == 2 || this.type == 4
				|| this.type == 5 || this.type == 6) {
			body.addComponent(new ScreenBackdrop(id, 8));
		}

		rootGroup = new Widget();
		rootGroup.setBounds(0, top, width, totalHeight);
		// refresh reads children[0] as the header and children[1] as the body, so this order must
		// hold.
		rootGroup.setChildren(new Widget[] { content, body });

		refresh();
	}

	/**
	 * The black strip fills the popupVariant gap left above the header. It is painted before the
	 * children so they draw over it.
	 */
	public final void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, top, width, UiStyle.popupVariant);
		super.paint(g);
	}

	public final int getPopupHeight() {
		return totalHeight;
	}

	public final int getType() {
		// Returns the constant 1 whatever the alert's own type is.
		return 1;
	}

	public final boolean isFocusable() {
		return true;
	}

	/**
	 * A reverse exit leaves the setting alone. A checked box means confirmations are hidden, so
	 * the stored value is its negation.
	 */
	public final void onExit(UserInterface n, boolean reverse) {
		super.onExit(n, reverse);

		if (hideCheckbox != null && !reverse) {
			AppController2.getInstance().setConfirmationsShown(
					!hideCheckbox.isChecked());
		}
	}

	public final void refresh() {
		if (rootGroup != null) {
			rootGroup.setSize(UiStyle.screenWidth, UiStyle.screenHeight
					- SoftkeyBar.barHeight);
		}

		if (panel != null) {
			sceneGraph.setChildren(new Widget[] { panel.createPopup() });
			SoftkeyBar.layoutLabels();
		}

		// Only notification types reset bodyHeight, so the icon height added below does not pile
		// up over repeated refreshes. Types 1 and 3 keep the height set in the constructor.
		if (type == 2 || type == 4
				|| type == 5 || type == 6) {
			messageBox.setPadding(UiStyle.popupMarginH,
					UiStyle.popupHeaderMarginV, UiStyle.popupMarginH,
					UiStyle.popupHeaderMarginV);
			title.setPadding(UiStyle.popupMarginH, UiStyle.popupBodyMarginV,
					UiStyle.popupMarginH, UiStyle.popupBodyMarginV);
			bodyHeight = titleHeight * UiStyle.popupNotificationLines;
		}

		if (type == 6 && AppController2.getInstance().canHideConfirmations()
				&& hideCheckbox != null) {
			hideCheckbox.setPadding(UiStyle.popupMarginH, 0,
					UiStyle.popupMarginH * 2, 0);
		}

		if (ConfigManager.getInstance().getCommunityBoolean(id, "enableAlertIcon", true)
				&& (this.type == 2
						|| this.type == 4
						|| this.type == 5
						|| this.type == 6)
				&& UiStyle.layoutMode == 1
				&& alertIcon != null) {

			alertIcon.setPadding(0, UiStyle.popupBodyMarginV, 0, 0);
			bodyHeight += alertIcon.getHeight2();
		}

		totalHeight = UiStyle.popupVariant
				+ (content != null ? content.getHeight2() : 0) + UiStyle.popupBodyMarginV
				* 2 + bodyHeight;
		top = UiStyle.screenHeight - SoftkeyBar.barHeight - totalHeight;

		rootGroup.setBounds(0, top, UiStyle.screenWidth, totalHeight);

		Widget[] children = rootGroup.getChildren();
		children[0].setWidth(UiStyle.screenWidth);
		children[0].setPosition(0, top + UiStyle.popupVariant);

		// The width field still holds the previous pass's value here; the setWidth call below
		// replaces it.
		children[1].setBounds(0, top + UiStyle.popupVariant
				+ (content != null ? content.getHeight2() : 0), width,
				UiStyle.popupBodyMarginV * 2 + bodyHeight);
		children[1].setWidth(UiStyle.screenWidth);
		// The body is placed under the header's height as measured now, which may differ from the
		// height used in the constructor.
		children[1].setPosition(0, top + UiStyle.popupVariant
				+ children[0].getHeight2());

		width = UiStyle.screenWidth;

		// The body is cast to SelectableItem and takes focus, so key events reach it.
		setFocusedItem((SelectableItem) children[1]);
		rootGroup.layout();
	}

	public final boolean canSelect(int e) {
		// Codes -5 and 10 toggle the checkbox if there is one. They are reported as handled even
		// when there is no checkbox, and every other code goes to the superclass.
		if (e == -5 || e == 10) {
			if (hideCheckbox != null) {
				hideCheckbox.setChecked(!hideCheckbox.isChecked());
			}
			return true;
		}

		return super.canSelect(e);
	}

}
