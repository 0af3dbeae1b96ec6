package unnamed;

/**
 * Supplies a list's data. The list reuses the two icon widgets and fills one for each index
 * through updateItemIcon.
 */
public interface ItemSource {

	// Retrieves the number of items in data set.
	int getItemCount();

	// Handles an interaction with an item; returns whether it was handled.
	boolean leaveItem( int index );

	// Retrieves an icon that can be changed to represent an item in the set.
	Widget getPrimaryIcon();

	// Retrieves another icon that may be used to represent an item in the set.
	Widget getAlternateIcon();

	// Updates the primary or secondary icon to represent an item in the data set.
	void updateItemIcon( int index, boolean primary );

}
