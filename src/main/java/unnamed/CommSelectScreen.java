/*
 * Builds a list screen with one icon row per community, using AppController2.communityCount for
 * the row count and a per-index name and image. After a first layout it measures the body, and if
 * every row fits it spreads the leftover height as equal top and bottom padding, then lays out
 * again. The OK softkey posts "OK", which onCommand turns into canSelect(-5); that initializes
 * communities and then fires onSelect on the highlighted row.
 */
package unnamed;

public final class CommSelectScreen extends BaseListScreen implements Callback {

    private IconBarItem[] items;

    public CommSelectScreen() {
        super(-1, new SoftkeyBar(new MenuEntry(Strings.get(Strings.EXIT),
                new MessageEvent(0)), new MenuEntry(Strings
                .get(Strings.OK_LABEL), new CommandTask("OK"))));

        // At least one community is needed, because items[0] is read later to get the row height.
        items = new IconBarItem[AppController2.communityCount];

        headerBar.setChildren(new Widget[] { new HeaderItem(screenId) });

        for (int i = 0; i < items.length; i++) {
            items[i] = new IconBarItem(i, Strings.get(i,
                    Strings.COMMUNITY_NAME), UiStyle.loadImageAt(i,
                    "comm_select.png"), 24);
            items[i].setFocused(true);
            items[i].setFont(UiStyle.mediumBoldFont);
        }

        bodyBar.setItems(items, 0);

        bodyBar.setBackground(new ScreenBackdrop(screenId, 9));

        bodyBar.setLayoutMode(1);
        setContent(bodyBar);

        // Layout has to run first so that the body and row heights read below are real sizes.
        rootGroup.relayout();

        // figure out if we can add some padding
        int freeHeight = bodyBar.getHeight2();
        int rowHeight = items[0].getHeight2();
        // For example, with a free height of 200, rows of 40 and 4 items: 200/40 = 5 >= 4,
        // leftover = 40, panY = 40/5 = 8, so each row gets 4 on top and 4 below.
        if ((freeHeight / rowHeight) >= items.length) {
            // every row fits, pad elements
            int leftOverHeight = freeHeight - items.length * rowHeight;
            int panY = leftOverHeight / (items.length + 1);
            for (int i = 0; i < items.length; i++) {
                items[i].setPadding(0, panY / 2, 0, panY / 2);
            }

        }
        // A second layout applies the padding set above.
        rootGroup.relayout();
    }

    public final boolean canSelect(int elementID) {
        // Communities are initialized before the selected row's onSelect runs, so that handler
        // sees them ready.
        if (elementID == -5) {
            AppController2.getInstance().initCommunities();
            int selected = bodyBar.getSelectedIndex();
            items[selected].onSelect();
        }
        return super.canSelect(elementID);
    }

    public final void onCommand(Object result) {
        if (result.equals("OK")) canSelect(-5);
    }
}
