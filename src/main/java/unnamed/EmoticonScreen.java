/*
 * Shows a popup grid of the network's emoticons, with a title and a label naming the selected
 * code. A static block sizes and centres the popup once from the screen size, and the constructor
 * places the title, the selection label and a scrollable grid inside that box. keyPressed sends
 * keys to the grid, refreshes the label, scrolls the panel on page moves and fires the left soft
 * key on key -5.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EmoticonScreen extends PopupView {

	private static int left;
	private static int top;
	private static int width;
	private static int height;
	private static int padding = 8;
	private Font font;
	private Label selectionLabel;
	private int gridOffset;
	private ScrollPanel gridPanel;
	private EmoticonGrid grid;

	
	public EmoticonScreen(String title, int networkId, SoftKeyBar keys) {
		super(networkId, keys);
		font =  Ui.defaultFont;
		Label titleLabel = new Label(title);
		titleLabel.setFont(font);
		titleLabel.setTextColor(0);
		titleLabel.setBackgroundColor(0xffffff);
		titleLabel.setAlignment(1, 0);
		// Labels span the popup width less the padding on both sides (padding << 1 is 16).
		titleLabel.setWidth(width - (EmoticonScreen.padding << 1));
		titleLabel.setPosition(left + EmoticonScreen.padding, top + EmoticonScreen.padding);
		selectionLabel = new Label("");
		selectionLabel.setFont(font);
		selectionLabel.setTextColor(0);
		selectionLabel.setBackgroundColor(0xffffff);
		selectionLabel.setAlignment(1, 0);
		selectionLabel.setWidth(width - (EmoticonScreen.padding << 1));
		selectionLabel.setPosition(left + EmoticonScreen.padding, top + titleLabel.getHeight() + EmoticonScreen.padding);
		// The grid starts below both labels; with two 16 px labels and padding 8 the offset is 41
		// px.
		gridOffset = titleLabel.getHeight() + selectionLabel.getHeight() + EmoticonScreen.padding + 1;
		int sourceNetwork = networkId;
		
		String codes[];
		// One image per code in the same order, so a grid index matches its code.
		Image images[] = new Image[(codes = EmoticonSet.forNetwork(networkId).getCodes()).length];
		for (int index = 0; index < images.length; index++)
			images[index] = EmoticonSet.forNetwork(sourceNetwork).getImage(codes[index]);

		grid = new EmoticonGrid(networkId, images, EmoticonSet.forNetwork(networkId).getColumns(), false);
		selectionLabel.setText(grid.getSelectedCode());
		gridPanel = new ScrollPanel(new Scrollbar(networkId, 1));
		// The panel takes the remaining height, height - gridOffset - padding.
		gridPanel.setBounds(left + EmoticonScreen.padding, top + gridOffset, width - (EmoticonScreen.padding << 1), height
				- gridOffset - EmoticonScreen.padding);
		// Scrolling moves one grid row at a time.
		gridPanel.setScrollStep(grid.getCellHeight());
		gridPanel.setChildren(new Widget[] { grid });
		root = new Widget();
		root.setChildren(new Widget[] { titleLabel, selectionLabel, gridPanel });
		focus(gridPanel);
		root.layout();
	}

	public final void paint(Graphics graphics) {
		// Draws an outer frame and an inner frame inset by 2 px before the child widgets.
		Painter.drawFrame(graphics, left, top, width, height, 3, 3, new int[] { 0xe6e6e6, 0xffffff });
		Painter.drawFrame(graphics, left + 2, top + 2, width - 4, height - 4, 1, 1, new int[] { 0xcccccc,
				0xffffff });
		super.paint(graphics);
	}

	public final int getStyle() {
		return 0;
	}

	public final boolean keyPressed(int key) {
		// Always returns true, so every key is consumed by the popup.
		boolean handled = grid.handleKey(key);
		selectionLabel.setText(grid.getSelectedCode());
		selectionLabel.layout();
		if (handled) {
			boolean moved = false;
			// Keys -1 and -3 page up and become -1; keys -2 and -4 page down and become -2.
			switch (key) {
			case -1:
			case -3:
				moved = grid.scrollPage(gridPanel.getHeight(), -1);
				key = -1;
				break;
			case -2:
			case -4:
				moved = grid.scrollPage(gridPanel.getHeight(), 1);
				key = -2;
				break;
			}
			if (moved) { 
				int edge;
				// Edge 1 scrolls the panel up, edge 2 scrolls it down, and otherwise the
				// normalized key goes to the parent.
				if ((edge = grid.getEdge()) == 1)
					getFocused().scrollUp();
				else if (edge == 2)
					getFocused().scrollDown();
				else
					super.keyPressed(key);
			}
		}
		// Key -5 fires the left soft key whether or not the grid handled it.
		if (key == -5)
			softKeys.left.fire();
		return true;
	}

	public final String getSelectedEmoticon() {
		return grid.getSelectedCode();
	}

	public final boolean keyRepeated(int key) {
		return false;
	}

	// Centres a square popup no larger than the screen minus the margins.
	static {
		// Example: on a 240x320 screen with a soft key bar 20 high, the side is 240, then width is
		// min(240, 224) = 224 and height is min(224, 264) = 224, giving left 8 and top 48.
		if (Ui.screenHeight >= Ui.screenWidth) {
			width = height = Ui.screenWidth;
		} 
		else
			height = width = Ui.screenHeight;
		width = Math.min(width, Ui.screenWidth - 2 * EmoticonScreen.padding);
		height = Math.min(height, Ui.screenHeight - 2 * (EmoticonScreen.padding + SoftKeyBar.height));
		left = (Ui.screenWidth - width) / 2;
		top = (Ui.screenHeight - height) / 2;
	}
}
