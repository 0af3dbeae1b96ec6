/*
 * Supplies community logos to a carousel menu, one item per community with a normal and a selected
 * image. Picking a different item switches the current community, and state changes refocus or
 * reselect the main screen's page.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class LogoCarousel implements ItemSource2
{
    // two logos per community: normal and selected
    private static Image[] logoImages = new Image[AppRuntime.communityCount << 1];
    private Menu currentPage;
    private Menu overlayPage;

    static {
        // Loads both logos for each community from that community's resources; any exception
        // leaves both entries null, so getImage returns null for them.
        for (int i = 0; i < AppRuntime.communityCount << 1; i += 2) {
            try {
                logoImages[i] = ScreenSize.loadImageAt(0 + i / 2, "ISP_logo_01.png");
                logoImages[i + 1] = ScreenSize.loadImageAt(0 + i / 2, "ISP_logo_02.png");
            } catch (Exception e) {
                logoImages[i] = null;
                logoImages[i + 1] = null;
            }
        }
    }

    /**
     * Attaches the overlay strip, created once and reused, only when DisplayOverlayCarousel is on
     * (default true), then selects the current community.
     */
    public final void setListener(Menu page) {
        this.currentPage = page;
        if (Settings.getInstance().getBoolean("DisplayOverlayCarousel", true)) {
            if (this.overlayPage == null) {
                this.overlayPage = new Menu(new NavigationModel(this));
            }
            page.setParentStrip(this.overlayPage);
        }
        AppRuntime.getInstance();
        page.selectIndex(AppRuntime.getCurrentCommunity());
    }

    public final int getCount() {
        return AppRuntime.communityCount;
    }

    public final boolean isItemEnabled(int which) {
        AppRuntime.getInstance();
        int diff;
        // Picking another community switches to it and shows its screen with transition 1 when
        // moving forward and 2 when moving back, e.g. which 3 and current 1 give diff 2 and
        // transition 1. Picking the current one does nothing and returns false.
        if ((diff = which - AppRuntime.getCurrentCommunity()) != 0) {
            AppRuntime.getInstance();
            AppRuntime.setCurrentCommunity(which);
            AppRuntime.getInstance().showCurrentScreen(diff > 0 ? 1 : 2);
            return true;
        }
        return false;
    }

    public final void setItems(Object state) {
        Screen screen;
        // Acts only when a main screen exists and this page belongs to its root group.
        if ((screen = AppController.getInstance().getMainScreen()) != null && this.currentPage.getGroup().equals(screen.rootGroup)) {
            // "ON" focuses the page's selected item if it has one; any other state reselects the
            // current community.
            if (state == "ON") {
                if (this.currentPage.hasItems()) {
                    screen.setFocusedItem((MenuScreen) this.currentPage.getSelectedItem());
                }
            } else {
                Menu page = this.currentPage;
                AppRuntime.getInstance();
                page.selectIndex(AppRuntime.getCurrentCommunity());
            }
            screen.rootGroup.refreshLayout();
            AppController.getInstance().repaintAll();
        }
    }

    public final void refresh() {
    }

    public final void reset() {
    }

    public final boolean isEmpty() {
        // The carousel counts as empty whenever the runtime says the overlay carousel should not
        // be displayed.
        if (!AppRuntime.getInstance().shouldDisplayOverlayCarousel()) {
            return true;
        }
        return false;
    }

    public final int size2() {
        return 24;
    }

    public final Image getImage(int index, boolean flag) {
        // Each community owns two adjacent entries, e.g. index 2 with flag true reads entry 5, the
        // selected logo.
        return logoImages[(index << 1) + (flag ? 1 : 0)];
    }

    public final String getLabel(int dummy) {
        return null;
    }

    public final int getSelectedIndex() {
        return 31;
    }

    public final int getColumns() {
        return 27;
    }
}
