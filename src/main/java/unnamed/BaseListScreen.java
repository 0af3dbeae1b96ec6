package unnamed;

/**
 * Base list screen whose root panel holds the scene, two header lists and a footer list.
 */
public class BaseListScreen extends UserInterface {
    protected ScrollList headerLeft;
    protected ScrollList headerRight;
    protected ScrollList footerBar;
    protected boolean displayOverlayCarousel;
    protected boolean displayHeaderBar;


    public BaseListScreen(int themeId) {
        this(themeId, null);
    }

    public BaseListScreen(int themeId, SoftkeyBar panel) {
        super(themeId, panel);
        rootGroup = new LayoutPanel();
        // The root panel stops above the soft key bar.
        rootGroup.setBounds(0, 0, UiStyle.screenWidth, UiStyle.screenHeight - SoftkeyBar.barHeight);
        headerLeft = new ScrollList(new ScreenBackdrop(themeId, 0));
        headerLeft.validate();
        headerRight = new ScrollList(new ScreenBackdrop(themeId, 1));
        footerBar = new ScrollList(new ScreenBackdrop(themeId, 0));
        footerBar.validate();
        // Default child order; subclasses such as RoomsListScreen replace it.
        rootGroup.setChildren(new Widget[]{sceneGraph, headerLeft, headerRight, footerBar});
        headerLeft.setAlignMode(2);
        headerRight.setAlignMode(2);
        footerBar.setAlignMode(2);
        // Both display flags are read once here and default to true.
        displayOverlayCarousel = ConfigManager.getInstance().getBoolean("DisplayOverlayCarousel", true);
        displayHeaderBar = ConfigManager.getInstance().getBoolean("DisplayHeaderBar", true);
    }

    public AccessChecker getOverlay() {
        return null;
    }

    public ImageStrip getFooter() {
        return null;
    }

    public void onVisibilityChanged(boolean flag) {
    }
}
