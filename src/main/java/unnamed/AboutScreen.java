/*
 * Builds an about screen: a softkey panel whose left command is a Back entry, a header holding an
 * optional header bar and a title, and a content area showing the version line over a backdrop.
 * The whole tree is laid out once, at the end of construction.
 */
package unnamed;

public final class AboutScreen extends BaseListScreen {
    public AboutScreen(int screenId) {
        super(screenId, new SoftkeyBar(null, null));
        MenuEntry back = new MenuEntry(Strings.getString(screenId, Strings.LABEL_BACK), new ActionTask(screenId, 99));
        this.panel.setLeftCommand(back);
        // The header bar slot is null when displayHeaderBar is false.
        this.headerLeft.setChildren(new Widget[]{
                displayHeaderBar ? new HeaderItem(screenId) : null,
                new TitleBar2(screenId, Strings.getString(screenId, Strings.ABOUT_TITLE))
        });

        WrappedTextView versions;
        (versions = new WrappedTextView(screenId)).setFont(UiStyle.menuSmallFont);
        versions.setOffset(1, 0);
        versions.validate();
        if (UiStyle.layoutMode == 1) {
            versions.setPadding(0, 6, 0, 0);
        }

        // Falls back to 1.0.0 when the config has no MIDlet-Version entry.
        String version = ConfigManager.getInstance().getString("MIDlet-Version", "1.0.0");
        versions.setText(Strings.getString(-1, Strings.VERSION_FORMAT, version));
        this.headerRight.setHeight2(versions.getLineHeight());
        this.headerRight.setChildren(new Widget[]{versions});
        this.headerRight.addChild(new ScreenBackdrop(screenId, 3));
        this.setContent(this.headerRight);
        this.rootGroup.layout();
    }
}
