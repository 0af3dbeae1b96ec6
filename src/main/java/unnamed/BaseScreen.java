package unnamed;

/**
 * The <code>BaseScreen</code> class lays out a screen
 * as header, body and footer bars.
 *
 * @see Screen
 */
public class BaseScreen extends Screen {

    protected ScrollContainer headerBar;
    protected ScrollContainer bodyBar;
    protected ScrollContainer footerBar;
    protected boolean overlayEnabled;
    protected boolean headerEnabled;

    /**
     * Default construcutor of this class.
     *
     */
    public BaseScreen(int index) {
        this(index, null);
    }

    /**
     * Constructor of this class.
     *
     * @param keys the soft keys for this screen
     */
    public BaseScreen(int index, SoftKeys keys) {
        super(index, keys);

        panel = new LayoutPanel();
        panel.setBounds(0, 0, ResourceLoader.screenWidth, SoftKeys.screenHeight);
        headerBar = new ScrollContainer(new PageBackground(index, 0));
        headerBar.setTransparent(true);
        bodyBar = new ScrollContainer(new PageBackground(index, 1));
        footerBar = new ScrollContainer(new PageBackground(index, 0));
        footerBar.setTransparent(true);
        panel.setItems(new Widget[]{headerBar, bodyBar, footerBar});
	headerBar.setScrollbarMode(2);
	bodyBar.setScrollbarMode(2);
	footerBar.setScrollbarMode(2);

        overlayEnabled = ConfigurationManager.getInstance().getBoolean("DisplayOverlayCarousel", true);
        
        headerEnabled = ConfigurationManager.getInstance().getBoolean("DisplayHeaderBar", true);
    }

    /**
     * Returns the overlay control of this screen.
     * By default, the method returns <code>null</code>.
     *
     * @return The overlay control
     */
    public IndexPredicate getOverlayControl() {
        return null;
    }

    /**
     * Returns the overlay strip of this screen.
     * By default, the method returns <code>null</code>.
     *
     * @return The overlay strip
     */
    public ItemStrip getOverlayStrip() {
        return null;
    }

    /**
     * Does nothing by default.
     *
     * @param foreground whether the screen is in the foreground
     */
    public void refresh(boolean foreground) {}
}
