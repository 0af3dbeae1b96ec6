package unnamed;

/**
 * Base class for menu layers.
 */
public abstract class AbstractMenuLayer extends UserInterface {
	/**
	 * Subclasses reach the given bar as panel.
	 */
	public AbstractMenuLayer(int screenId, SoftkeyBar panel) {
		super(screenId, panel);
	}

	/**
	 * Retrieve the height of the menu
	 * 
	 * @return The height of the menu in pixels
	 */
	public int getHeight() {
		// Default for layers that report no height.
		return 0;
	}

	/**
	 * Retrieve the type of this menu
	 * 
	 * @return The menu type
	 */
	public abstract int getType();

	/**
	 * Whether or not the menu should be focusable
	 * 
	 * @return True if the menu is focusable
	 */
	public abstract boolean isFocusable();
}
