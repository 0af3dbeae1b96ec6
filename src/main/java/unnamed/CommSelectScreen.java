package unnamed;

public final class CommSelectScreen extends BaseScreen implements Callback {

    private IconLabelItem[] items;

    public CommSelectScreen() {
        super(-1, new SoftKeys(new MenuOption(Strings.get(Strings.ACTION_LABEL),
                new MessageEvent(0)), new MenuOption(Strings
                .get(Strings.OK_LABEL), new ItemCommand("OK"))));

        items = new IconLabelItem[CommunityController.communityCount];

        headerBar.setChildren(new Widget[] { new HeaderItem(screenId) });

        for (int i = 0; i < items.length; i++) {
            items[i] = new IconLabelItem(i, Strings.get(i,
                    Strings.COMMUNITY_NAME), StyleManager.loadImageAt(i,
                    "comm_select.png"), 24);
            items[i].setFocusable(true);
            items[i].setFont(StyleManager.fontMediumBold);
        }

        bodyBar.setItems(items, 0);

        bodyBar.setBackground(new PageBackground(screenId, 9));

        bodyBar.setLayoutMode(1);
        setContent(bodyBar);

        container.relayout();

        // figure out if we can add some padding
        int freeHeight = bodyBar.getHeight2();
        int rowHeight = items[0].getHeight2();
        if ((freeHeight / rowHeight) >= items.length) {
            // every row fits, pad elements
            int leftOverHeight = freeHeight - items.length * rowHeight;
            int panY = leftOverHeight / (items.length + 1);
            for (int i = 0; i < items.length; i++) {
                items[i].setPadding(0, panY / 2, 0, panY / 2);
            }

        }
        container.relayout();
    }

    public final boolean hasPendingAt(int elementID) {
        if (elementID == -5) {
            CommunityController.getInstance().beginSelection();
            int selected = bodyBar.getSelectedIndex();
            items[selected].markRead();
        }
        return super.hasPendingAt(elementID);
    }

    public final void onCommand(Object result) {
        if (result.equals("OK")) hasPendingAt(-5);
    }
}
