package unnamed;

/**
 * Depicts summary of information about current conversation.
 */
public final class SummaryScreen extends Panel {
    private int contentWidth, contentLeft;

    private static int colorBackground;

    private T9TextField titleView;
    private TitleBar contentView;

    static {
        colorBackground = StyleManager.screenWidth;
    }

    /**
     * Creates a new summary screen.
     * @param index community index
     * @param summary title text
     * @param keyPad keyboard adapter
     */
    public SummaryScreen(int index, String summary, SoftKeys keyPad) {
        super(index, keyPad);
        ListContainer list;
        int contentHeight = 0;

        // Create the container title
        contentView = new TitleBar(summary);
        contentView.setPadding(StyleManager.scrollDelay,
                StyleManager.scrollSpeed,
                StyleManager.scrollDelay,
                StyleManager.scrollSpeed);
        contentView.setFont(StyleManager.fontMedium);
        contentView.setAlignment(16777215);
        contentView.setColor(StyleManager.getColor(index, 2));

        // Create a summary field
        titleView = new T9TextField(index, 64, 0, 0);

        // Pre-calculate preferred size of the summary
        contentHeight += titleView.getHeight2();

        // Create background
        list = new ListContainer(new PageBackground(index, 4));

        // Compute content size
        contentLeft = contentView.getHeight2() + contentHeight;
        contentWidth = SoftKeys.barTop - contentLeft;

        // Place the title area
        contentView.setWidth(colorBackground);
        contentView.setPosition(0, contentWidth);

        // Place the content
        list.setBounds(0, contentWidth + contentView.getHeight2(), colorBackground, contentHeight);
        list.setChildren(new Widget[] { titleView });

        // Add items to the main screen layout
        root = new Widget();
        root.setChildren(new Widget[] { contentView, list });

        // Focus on the list holding the text field
        setFocus(list);
        root.refresh();
    }

    public final int getColumnCount() {
        return 0;
    }

    /**
     * Sets the text of the summary field.
     * @param t text
     */
    public final void setTitle(String t) {
        titleView.insertText(t, true);
    }

    /**
     * Gets the text of the summary field.
     * @return text
     */
    public final String getTitle() {
        return titleView.getText();
    }
}
