/*
 * Supplies the entries of a navigation image strip: one entry per community plus a "Conversations"
 * entry that is counted only while messages are pending. Icons and labels are static, loaded by
 * the first instance and shared by later ones. isItemEnabled also performs navigation. Choosing
 * the Conversations entry switches to the session screen and remembers the community screen.
 * Leaving it restores that screen. The ImageStrip listener must be set before isItemEnabled or
 * refresh runs.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class NavigationModel implements ItemSource2 {
    private static Image[] icons;
    private static String[] labels;

    private ImageStrip listener;
    private LogoCarousel delegate;
    private BaseListScreen selectedScreen;
    private boolean enabled;

    public NavigationModel(LogoCarousel delegate) {
        this.delegate = delegate;
        this.enabled = true;

        loadIcons();
        loadLabels();
    }

    private static void loadIcons() {
        if (icons == null) {
            // Two slots per community plus two for Conversations; with 3 communities the array
            // holds 8 images, and indices 6 and 7 are the Conversations pair.
            icons = new Image[(AppController.communityCount << 1) + 2];

            // two images (normal, selected) per community
            for (int i = 0; i < (AppController.communityCount << 1); i += 2) {
                // i / 2 is the community index, so each community gets a normal image at an even
                // slot and a selected image at the next odd slot.
                icons[i] = UiStyle.loadImageAt(i / 2, "Lat_nav_BL_01.png");
                icons[i + 1] = UiStyle.loadImageAt(i / 2, "Lat_nav_BL_02.png");
            }

            icons[AppController.communityCount << 1] = UiStyle
                    .loadImage("Lat_nav_conversations_01.png");
            icons[(AppController.communityCount << 1) + 1] = UiStyle
                    .loadImage("Lat_nav_conversations_02.png");
        }
    }

    private static void loadLabels() {
        if (labels == null) {
            // One label per community, with the Conversations label at index communityCount.
            labels = new String[AppController.communityCount + 1];

            for (int i = 0; i < AppController.communityCount; ++i) {
                labels[i] = Strings.getString(i, Strings.TITLE);
            }

            labels[AppController.communityCount] = "Conversations";
        }
    }

    public final void setListener(ImageStrip listener) {
        this.listener = listener;
    }

    public final int getCount() {
        // The Conversations entry is counted only while messages are pending, so the strip does
        // not offer it otherwise.
        return AppController.communityCount +
                (AppController.getInstance().hasPendingMessages() ? 1 : 0);
    }

    public final boolean isItemEnabled(int index) {
        // Index communityCount is the Conversations entry. It is accepted only while messages are
        // pending.
        if (index == AppController.communityCount) {
            if (AppController.getInstance().hasPendingMessages()) {
                BaseListScreen current = AppController.getInstance().getSessionScreen();
                // The community is taken from the session screen's screenId. Its screen is stored
                // in selectedScreen so that leaving Conversations can return to it.
                int community = current.screenId;

                AppController.getInstance().setCurrentCommunity(community);
                selectedScreen = (BaseListScreen) AppController.getInstance().getScreen(community);

                AppController.getInstance().setCurrentScreen(current);
                AppController.getInstance().showCurrentScreen(1);

                return true;
            } else {
                return false;
            }
        } else if (this.listener.getPendingIndex() == AppController.communityCount) {
            AppController.getInstance().setCurrentScreen(selectedScreen);
            AppController.getInstance().setCurrentCommunity(index);
            AppController.getInstance().showCurrentScreen(2);

            return true;
        }

        return delegate.isItemEnabled(index);
    }

    public final void refresh() {
        this.listener.selectIndex(AppController.getInstance().getCurrentCommunity());
    }

    public final void reset() {
        selectedScreen = null;
    }

    public final void setItems(Object items) {
    }

    public final boolean isEmpty() {
        return AppController.getInstance().shouldDisplayOverlayCarousel();
    }

    public final int size2() {
        // Bit flags: 4 and 8 are always set, and bit 1 follows enabled, giving 13 when enabled and
        // 12 otherwise.
        return (enabled ? 1 : 0) | 4 | 8;
    }

    public final Image getImage(int index, boolean selected) {
        // Uses the pairing from loadIcons: index 2 selected reads slot 5, unselected reads slot 4.
        return icons[(index << 1) + (selected ? 1 : 0)];
    }

    public final int getSelectedIndex() {
        return 40;
    }

    public final int getColumns() {
        return 52;
    }

    public final String getLabel(int index) {
        return labels[index];
    }
}
