package unnamed;

import java.util.Vector;

/**
 * The Screen that contains the list of chat rooms a user has joined within an account.
 */
public final class RoomListPanel extends BaseListScreen implements ItemSource, Callback {
	private CarouselList list;
	private ListItem newMessagesIcon;
	private ListItem icon;
	private ChatRow roomTitle;
	
	/**
	 * Replaced by the account's room vector on each refresh(true); every index-based method
	 * assumes list indices match this vector.
	 */
	private Vector rooms;
	
	/**
	 * Create a RoomListPanel.
	 * 
	 * @param screenID The <code>int</code> ID of the screen.
	 */
	public RoomListPanel(int screenID) {
		super(
			screenID, 
			new SoftkeyBar(
				new MenuEntry(Strings.get(screenID, Strings.JOIN_ROOM), new CommandTask("JOIN")), 
				new MenuEntry(Strings.get(screenID, Strings.BACK), new ScreenNavigator(screenID, 5))
			)
		);
		
		roomTitle = new ChatRow(screenID, 3);
		roomTitle.setFocused(false);
		super.header.setChildren(new Widget[] { roomTitle });
		super.header.setFocusable(false);
		
		// Event 0 from this icon leaves the selected room (see onEvent).
		newMessagesIcon = new ListItem(screenID, 1);
		// Event id 0 is what onEvent() tests for to leave the selected room.
		newMessagesIcon.setTimestamp(0L);
		newMessagesIcon.setListener(this);
		
		icon = new ListItem(screenID, 1);
		
		list = new CarouselList(this, new ScreenBackdrop(screenID, 1));
		list.setItemSpacing(2);
		
		rootGroup.setChildren(new Widget[] { topBar, super.header, list, bottomBar });
		// rooms is null until this call, so getItemCount() and the index-based methods depend on it
		// having run.
		refresh(true);
		rootGroup.layout();
	}

	/**
	 * @see unnamed.CommandListener2#handleAction(Object)
	 */
	public final void onCommand(Object action) {
		if (action.equals("JOIN")) {
			int selected = list.getSelectedIndex();
			// Joins only when the selected index is valid in rooms.
			if (selected >= 0 && selected < rooms.size()) {
				ChatRoomInfo entry = (ChatRoomInfo) rooms.elementAt(selected);
				UiAction.runAction(new ActionTask(super.accountId, 48, entry.getId()));
			}
		}
	}
	
	/**
	 * @see unnamed.Screen#refresh(boolean)
	 */
	public final void refresh(boolean resize) {
		if (resize) {
			CommunityUIHandler account = AppController2.getInstance().getAccount(super.accountId);
			roomTitle.setMessage(AppController2.getCommunityData(super.accountId).getOwnContact(), true);
			rooms = account.getRooms();
			rootGroup.setChildren(new Widget[] { topBar, super.header, list, bottomBar });
			onCommand(list);
			list.updateItemCount();
			// After a reload the first entry is selected.
			list.selectAndReveal(0);
			list.layoutItems();
		}
	}	

	/**
	 * @see unnamed.ItemSource#getItemCount()
	 */
	public final int getItemCount() {
		return rooms.size();
	}

	/**
	 * @see unnamed.ItemSource#getPrimaryIcon()
	 */
	public final Widget getPrimaryIcon() {
		return newMessagesIcon;
	}

	/**
	 * @see unnamed.ItemSource#getAlternateIcon()
	 */
	public final Widget getAlternateIcon() {
		return icon;
	}

	/**
	 * @see unnamed.ItemSource#leaveItem(int)
	 */
	public final boolean leaveItem(int index) {
		Object o = rooms.elementAt(index);
		CommunityUIHandler account = AppController2.getInstance().getAccount(super.accountId);
		String room = ((ChatRoomInfo) o).getId();
		
		// A second request for a room that is already being left sends nothing and returns false.
		if (!account.isLeaving(room)) {
			AppController2.getInstance().getConnection(super.accountId).leaveRoom(room, false);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Leaves the selected room when event 0 is received.
	 */
	public final void onTick(long resource, int data) {
		if (resource == 0L) {
			leaveItem(list.getSelectedIndex());
		}
	}

	/**
	 * @see unnamed.ItemSource#updateItemIcon(int, boolean)
	 */
	public final void updateItemIcon(int index, boolean hasMessage) {
		// hasMessage only chooses which widget is reused; the image depends on the entry's own
		// hasNewMessages().
		ListItem displayIcon = hasMessage ? newMessagesIcon : icon;
		
		ChatRoomInfo e;
		if ((e = (ChatRoomInfo) rooms.elementAt(index)).hasNewMessages()) {
			displayIcon.setIcon(UiStyle.loadImageAt(accountId, "RoomIconNewMessages.png"));
		} else {
			displayIcon.setIcon(UiStyle.loadImageAt(accountId, "RoomIcon.png"));
		}

		displayIcon.setLabels(e.getName(), e.getTopic());
	}
}
