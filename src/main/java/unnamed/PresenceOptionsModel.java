/*
 * List source for a community's own-presence menu. The constructor fills the list with Integer
 * status ids, but isItemEnabled and getImage cast elements to MenuItem, so they need setItems
 * first; setItems replaces the list with ContactMenu's profile items for the community. refresh
 * needs setListener first because it calls the stored listener. Labels come from ContactMenu by
 * index, and images come from each item's status id.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PresenceOptionsModel implements ItemSource2 {
	private ImageStrip callback;
	private Vector statusIds = new Vector();
	private int communityId;

	public PresenceOptionsModel(int cid) {
		communityId = cid;
		// The order is status 1, then the community's extra ids, then 5, then 12 when
		// supportedOwnStatusTextChange is on (default true), then 13. For example, the community
		// at yahooIndex gets [1, 4, 5, 12, 13].
		statusIds.addElement(new Integer(1));
		if (communityId == AppController.msnIndex) {
			statusIds.addElement(new Integer(4));
			statusIds.addElement(new Integer(6));
			statusIds.addElement(new Integer(9));
			statusIds.addElement(new Integer(7));
			statusIds.addElement(new Integer(8));
		} else if (communityId == AppController.yahooIndex) {
			statusIds.addElement(new Integer(4));
		} else if (communityId == AppController.icqIndex) {
			statusIds.addElement(new Integer(6));
		} else if (communityId == AppController.aimIndex) {
			statusIds.addElement(new Integer(4));
		}
		statusIds.addElement(new Integer(5));
		if (ConfigManager.getInstance().getBoolean("supportedOwnStatusTextChange", true)) {
			statusIds.addElement(new Integer(12));
		}
		statusIds.addElement(new Integer(13));
	}
	
	public final void setListener(ImageStrip listener) {
		callback = listener;
	}
	
	public final int getCount() {
		return statusIds.size();
	}
	
	public final boolean isItemEnabled(int index) {
		MenuItem item = (MenuItem)statusIds.elementAt(index);
		return item.isEnabled();
	}
	
	public final void setItems(Object items) {
		statusIds = ContactMenu.fillProfileItems(communityId);
	}
	
	// interface method
	public final void refresh() {
		// Selects the first entry in the listener.
		callback.selectIndex(0);
	}
	
	public final void reset() {}	
	public final boolean isEmpty() { return true; }
	public final int size2() { return 3; }
	public final int getColumns() { return 28; }

	public final int getSelectedIndex() { return 24; }

	public final Image getImage(int index, boolean selected) {
		Image img = null;
		MenuItem item = (MenuItem)statusIds.elementAt(index);
		int statusId = item.statusId;		
		// Ids 13 and 12 use fixed images with selected and unselected variants. Every other id
		// uses the community's configured status image for the given selected state.
		switch (statusId) {
			case 13 : {
				img = UiStyle.loadImage(
					selected ? "CM_Me_user_tile_02.png" : "CM_Me_user_tile_01.png");
				break;
			}
			
			case 12 : {
				img = UiStyle.loadImage(
					selected ? "CM_Me_status_message_02.png" : "CM_Me_status_message_01.png");
				break;
			}
			
			default :{
				img = UiStyle.loadImageAt(communityId, 
					ConfigManager.getInstance().getStatusImage(communityId, statusId, selected));
				break;
			}
		}
		return img;
	}

	/**
	 * The label is looked up by list position, not by status id.
	 */
	public final String getLabel(int index) {
		return ContactMenu.getProfileItemText(communityId, index);
	}
}
