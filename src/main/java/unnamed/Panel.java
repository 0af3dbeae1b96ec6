package unnamed;

/**
 * Defines the interface for a Screen that displays a list of items.
 */
public abstract class Panel extends Screen {

    /**
     * Creates a new instance of Panel.
     *
     * @param z the zorder of the screen
     * @param s the soft keys panel
     */
    public Panel(int z, SoftKeys s) {
        super(z, s);
    }

    /**
     * Gets the height of the list.
     *
     * @return the height of the list
     */
    public int getHeight() {
        return 0;
    }

    /** Gets the number of columns in the list. */
    public abstract int getColumnCount();

}
