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
		label.setOpaque(true);
		label.setFont(StyleManager.fontMedium);
		label.setColor(0x000000);
		
		displayWidth = ScreenManager.getInstance().getWidth();
		
		folderIcon = StyleManager.loadImageOptional("Open_Folder_26x26.png", true);
		emptyFolderIcon = StyleManager.loadImageOptional("Open_empty_Folder_26x26.png", true);
		accentColor = StyleManager.getColor(transactionId, 3);
	}

	
	/**
	 * Opens the contact list for this folder.
	 */
	public final boolean isChecked() {
		// open a contact list for this folder. be sure to propagate its name
		
		String folder = label.getText();
		
		if (unreadCount > 0)
			folder = folder.substring(0, folder.indexOf("/(" + unreadCount + ")") + 1);
		
		ImageCache.getInstance().pushItem(new ContactListScreen(folderId, path + folder));
		return true;
	}

	/**
	 * Sets the folder item properties
	 * */
	public final void setFolder(String folder, int unreadCount, String path, boolean isSelected)	{
		this.unreadCount = unreadCount;

		// set item properties
		setSelected(isSelected);
		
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
		paintLayer(g, 0);
	}

	public void paintLayer(Graphics g, int layer) {
		label.setScrolling(shouldScroll(label));

		if (layer == 1) {
			// paint the item selection overlay if the label scrolls to allow it to be partially transparent
			if (shouldScroll(label)) {
				g.setColor(accentColor);
				label.fillBackground(g);
				label.paintLayer(g, layer);
			}
		}
		else {
			if (isSelected()) {
				g.setColor(accentColor);
				g.fillRect(posX, posY, width, getItemHeight());
			}
			
			int ypos, xpos;
			
			ypos = posY + StyleManager.iconSize[0] + StyleManager.iconSize[1];
			
			// paint the folder icon
			if (icon != null) {
				g.drawImage(icon, StyleManager.marginSmall[0], ypos, Graphics.LEFT | Graphics.VCENTER);
			}
			
			
			// paint the folder name
			g.setColor(accentColor);
			
			// first calculate the xpos according to whether the label is centered or not..
			xpos = (icon != null ? (StyleManager.marginSmall[0] * 2 + icon.getWidth()) : (displayWidth - label.getTextWidth()) / 2);
			
			// .. and set the position
			label.setPosition(xpos, ypos - StyleManager.iconSize[1]);

			// update actual item width
			label.setWidth(width - xpos - StyleManager.marginSmall[0]);
			
			label.paint(g);
		}

		// keep repainting while the label scrolls
		if (selected && label.needsScroll()) {
			ScreenManager.getInstance().addEffect(ScrollingLabel.scrollDelay, this);
		}
	}

	private int getItemHeight() {
		int h = (isSelected() ? StyleManager.borderWidth : 0);
		
		h += Math.max(label.getTextHeight(), StyleManager.lineHeight);
		h += (selected ? StyleManager.iconSizeLarge[0] : StyleManager.iconSizeSelected[0]);
		
		h = Math.max(
			(icon != null ? (icon.getHeight() + StyleManager.iconSize[0]) : 0), 
			(StyleManager.iconSize[0] + h));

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
    	int actualWidth = width - (StyleManager.marginSmall[0] + StyleManager.marginLarge + StyleManager.paddingSmall[0] + StyleManager.paddingLarge[0]);
    	label.setWidth(actualWidth);
	}
	/**
	 * Return true if the size and selection require scrolling.
	 */
	private boolean shouldScroll(ScrollingLabel label) {
		return (selected && label.needsScroll());
	}

}
