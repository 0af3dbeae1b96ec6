package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FolderItem extends Widget implements Checkable
{	
	private static int accentColor = 0xffffff;
		
	/**
	 * The folder label.
	 */
	private ScrollingLabel label;
	private int folderId;
	private String path;
	
	/**
	 * The folder icon.
	 */
	private Image icon, folderIcon, emptyFolderIcon;
	
	private int displayWidth = 0;
	private int unreadCount = 0;

	/**
	 * Creates a FolderItem object for the given community.
	 * 
	 * @param transactionId
	 */
	public FolderItem(int transactionId)	{
		this.folderId = transactionId;
		label = new ScrollingLabel();
		label.validate();
		label.setFont(UiStyle.mediumFont);
		label.setTextColor(0x000000);
		
		displayWidth = MainCanvas.getInstance().getWidth();
		
		folderIcon = UiStyle.loadImage("Open_Folder_26x26.png", true);
		emptyFolderIcon = UiStyle.loadImage("Open_empty_Folder_26x26.png", true);
		accentColor = UiStyle.getColor(transactionId, 3);
	}

	
	/**
	 * Opens the contact list for this folder.
	 */
	public final boolean isChecked() {
		// open a contact list for this folder. be sure to propagate its name
		
		String folder = label.getText();
		
		if (unreadCount > 0)
			folder = folder.substring(0, folder.indexOf("/(" + unreadCount + ")") + 1);
		
		ImageCache.getInstance().pushItem(new ChatScreen2(folderId, path + folder));
		return true;
	}

	/**
	 * Sets the folder item properties
	 * */
	public final void setFolder(String folder, int unreadCount, String path, boolean isSelected)	{
		this.unreadCount = unreadCount;

		// set item properties
		setHidden(isSelected);
		
		// we display the number of unread items here
		if (unreadCount > 0) {
			label.setText(folder + "(" + unreadCount + ")");
			icon = this.folderIcon;
		}
		else {
			label.setText(folder);	
			icon = this.emptyFolderIcon;
		}
		
		this.path = path;
	}

	/**
	 * Paints the folder item.
	 * 
	 * @param g
	 *            - graphics
	 */
	public void paint(Graphics g) {
		paint(g, 0);
	}

	public void paint(Graphics g, int layer) {
		label.setScrolling(shouldScroll(label));

		if (layer == 1) {
			// paint the item selection overlay if the label scrolls to allow it to be partially transparent
			if (shouldScroll(label)) {
				g.setColor(accentColor);
				label.paintBackground(g);
				label.paint(g, layer);
			}
		}
		else {
			if (isHidden()) {
				g.setColor(accentColor);
				g.fillRect(x, y, width, getItemHeight());
			}
			
			int ypos, xpos;
			
			ypos = y + UiStyle.contactItemSpacersTop[0] + UiStyle.contactItemSpacersTop[1];
			
			// paint the folder icon
			if (icon != null) {
				g.drawImage(icon, UiStyle.avatarSlotSizes[0], ypos, Graphics.LEFT | Graphics.VCENTER);
			}
			
			
			// paint the folder name
			g.setColor(accentColor);
			
			// first calculate the xpos according to whether the label is centered or not..
			xpos = (icon != null ? (UiStyle.avatarSlotSizes[0] * 2 + icon.getWidth()) : (displayWidth - label.getTextWidth()) / 2);
			
			// .. and set the position
			label.setPosition(xpos, ypos - UiStyle.contactItemSpacersTop[1]);

			// update actual item width
			label.setWidth(width - xpos - UiStyle.avatarSlotSizes[0]);
			
			label.paint(g);
		}

		// keep repainting while the label scrolls
		if (hidden && label.isTextOverflowing()) {
			MainCanvas.getInstance().scheduleEffect(ScrollingLabel.scrollDelay, this);
		}
	}

	private int getItemHeight() {
		int h = (isHidden() ? UiStyle.spacerCount : 0);
		
		h += Math.max(label.getFontHeight(), UiStyle.contactSlotPresenceH);
		h += (hidden ? UiStyle.contactItemSpacersBottom[0] : UiStyle.contactItemSpacersMiddle[0]);
		
		h = Math.max(
			(icon != null ? (icon.getHeight() + UiStyle.contactItemSpacersTop[0]) : 0), 
			(UiStyle.contactItemSpacersTop[0] + h));

		return h;
	}
	
	public int getHeight2() {
		return this.getItemHeight();
	}

	/**
	 * Updates the layout of the folder item.
	 */
	public void setWidth(int width) {
		super.setWidth(width);
		
    	// width changed. set it on the label
    	int actualWidth = width - (UiStyle.avatarSlotSizes[0] + UiStyle.contactSlotPresenceW + UiStyle.avatarSlotOffsets[0] + UiStyle.avatarSlotSpans[0]);
    	label.setWidth(actualWidth);
	}
	/**
	 * Return true if the size and selection require scrolling.
	 */
	private boolean shouldScroll(ScrollingLabel label) {
		return (hidden && label.isTextOverflowing());
	}

}
