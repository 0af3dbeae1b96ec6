/*
 * Builds a screen whose root panel fills the display above the softkey bar and holds the inherited
 * scene graph plus three scroll lists: header, body and footer. It reads two settings, for the
 * header bar and the overlay carousel, and both default to true. The constructor then points many
 * alias fields at the same three lists, the root panel and those two flags, so a subclass reaches
 * the same objects under any alias. The overlay and footer getters return null, and
 * onVisibilityChanged does nothing unless a subclass overrides it.
 */
package unnamed;

public class BaseListScreen extends UserInterface {
    protected ScrollList headerLeft;
    protected ScrollList headerRight;
    protected ScrollList footerBar;
    protected boolean displayOverlayCarousel;
    protected boolean displayHeaderBar;

    /*
     * The same parts under the names that the gen-C screens use for them. They are set once by
     * the constructor and only read.
     */
    protected ScrollList header, listContainer, topArea, headerBar;
    protected ScrollList container, mainContainer, messageList, list, mainArea, content, headerContainer, body, bodyBar;
    protected ScrollList inputList, inputArea, footer, footerContainer, bottomArea, bottomBar, titleBar, topBar;
    protected Widget rootContainer, screenManager, layout, screenLayout, activeContainer, root, menuBar, display;
    protected boolean showHeader, headerEnabled;
    protected boolean showPrimary, noFilter, signedIn, enabled, active, menuOpen;


    public BaseListScreen(int themeId) {
        // Delegates with a null softkey bar.
        this(themeId, null);
    }

    public BaseListScreen(int themeId, SoftkeyBar panel) {
        super(themeId, panel);
        rootGroup = new LayoutPanel();
        // The height leaves out SoftkeyBar.barHeight, so the panel ends where the softkey bar
        // begins.
        rootGroup.setBounds(0, 0, UiStyle.screenWidth, UiStyle.screenHeight - SoftkeyBar.barHeight);
        headerLeft = new ScrollList(new ScreenBackdrop(themeId, 0));
        headerLeft.validate();
        headerRight = new ScrollList(new ScreenBackdrop(themeId, 1));
        footerBar = new ScrollList(new ScreenBackdrop(themeId, 0));
        footerBar.validate();
        // This replaces any children the root panel had and fixes their order.
        rootGroup.setChildren(new Widget[]{sceneGraph, headerLeft, headerRight, footerBar});
        headerLeft.setAlignMode(2);
        headerRight.setAlignMode(2);
        footerBar.setAlignMode(2);
        // A missing setting counts as true.
        displayOverlayCarousel = ConfigManager.getInstance().getBoolean("DisplayOverlayCarousel", true);
        displayHeaderBar = ConfigManager.getInstance().getBoolean("DisplayHeaderBar", true);
        // These chained assignments must run after the lists exist, or every alias would stay
        // null.
        header = listContainer = topArea = headerBar = headerLeft;
        container = mainContainer = messageList = list = mainArea = content = headerContainer = body = bodyBar = headerRight;
        inputList = inputArea = footer = footerContainer = bottomArea = bottomBar = footerBar;
        titleBar = topBar = sceneGraph;
        rootContainer = screenManager = layout = screenLayout = activeContainer = root = menuBar = display = rootGroup;
        showHeader = headerEnabled = displayHeaderBar;
        showPrimary = noFilter = signedIn = enabled = active = menuOpen = displayOverlayCarousel;
    }

    public AccessChecker getOverlay() {
        return null;
    }

    public ImageStrip getFooter() {
        return null;
    }

    public void onVisibilityChanged(boolean flag) {
    }

    /**
     * The name ConversationManager uses for onVisibilityChanged when it returns to a saved screen.
     */
    public final void setReturning(boolean flag) {
        onVisibilityChanged(flag);
    }
}
