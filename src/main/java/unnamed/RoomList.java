package unnamed;

/**
 * An interface for adapters that display lists of rooms.
 */
public interface RoomList {
	/**
	 * Return the number of rooms in the list.
	 * 
	 * @return An <code>int</code> giving the number of rooms.
	 */
	public abstract int getSize();
	
	/**
	 * Leaves the room at the given index.
	 * 
	 * @return A <code>boolean</code> value indicating whether the room was left.
	 */
	public abstract boolean leaveRoom(int index);
	
	/**
	 * Return the icon widget used for the selected entry.
	 * 
	 * @return A <code>Widget</code>.
	 */
	public abstract Widget getNewMessagesIcon();
	
	/**
	 * Return the icon widget used for the other entries.
	 * 
	 * @return A <code>Widget</code>.
	 */
	public abstract Widget getIcon();
	
	/**
	 * Update the icon at the given index.
	 * 
	 * @param index The <code>int</code> index.
	 * @param type The <code>boolean</code> that selects which icon widget is updated.
	 */
	public abstract void updateIcon(int index, boolean type);
}
