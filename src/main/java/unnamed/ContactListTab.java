/*
 * A navigation section listing the entries of a chat list model followed by one extra "Contact
 * List" entry at index size2(). Labels, enabled state and icons come from the model for ordinary
 * indices, while the extra entry is handled here. The icon images are loaded once and shared by
 * every tab.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ContactListTab implements Section {

	private static Image[] navIcons;

	private boolean active;
	private ItemStrip listener;
	private ChatListModel tabModel; 
	

	
	public void setHandler(ItemStrip handler) {
		this.listener = handler;
	}

	public ContactListTab(ChatListModel model, boolean active) {
		
		this.tabModel = model;
				
		this.active = active;
				
		if (navIcons == null) {
			// Icons come in pairs, and the last pair belongs to the extra entry: index 4 when
			// disabled and 5 otherwise.
			navIcons = new Image[] {
					ResourceLoader.loadImage("Lat_nav_unread_chat_02.png"),
					ResourceLoader.loadImage("Lat_nav_unread_chat_01.png"),
					ResourceLoader.loadImage("Lat_nav_open_chat_02.png"),
					ResourceLoader.loadImage("Lat_nav_open_chat_01.png"),
					ResourceLoader.loadImage("Lat_nav_BL_02.png"),
					ResourceLoader.loadImage("Lat_nav_BL_01.png") };
		}
	}

	public boolean isDone() {
		if(!(this.tabModel.isEmpty())){
			return true;
		}
		else
		{
		   return false;	
		} 
	
	}

	public int getCapacity() {
		return 52;
	}

	public int getSize() {
		return 40;
	}

	public int getIndex() {
		// Flag value is 13 when active and 12 when not.
		int index = (active ? 1 : 0) | 4 | 8;
		return index;
	}

	public int getCount() {
		return tabModel.size2() + 1;
	}
	

	public String getLabel(int index) {
		if (index == tabModel.size2()) {
			return "Contact List";
		}
			return tabModel.getLabel(index);
		
	}

	/**
	 * Querying the extra entry also switches the navigator to mode 5 with direction 1.
	 */
	public boolean isEnabled(int index) {
				
		if (index == tabModel.size2()) {
			CommunityController.getNavigator().setMode(5);
			CommunityController.getNavigator().setDirection(1);
			return true;
		}
		else {
			return tabModel.isEnabled(index); 
		}
			
	}

	public Image getIcon(int index, boolean disabled) {
		if (index == tabModel.size2()) {
			final int k = disabled ? 0 : 1;
			return navIcons[(navIcons.length - 2) + k];
		}
		final int k = tabModel.getIconIndex(index, disabled);
		return navIcons[k];
	}
	

	public void setData(Object data) {
	}

	/**
	 * setHandler must have been called first, since listener is used without a check.
	 */
	public void reset() {
		this.tabModel.restoreSelection();
		this.listener.select(this.tabModel.getSelectedIndex());
	}

	public void refresh() {
	}
}
