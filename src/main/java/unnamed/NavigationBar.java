/*
 * Supplies the entries of a navigation strip: one per community, plus a trailing conversations
 * entry that is counted only when CommunityController has a previous screen. Icons and labels are
 * loaded once into static arrays shared by all instances and sized from communityCount at first
 * construction. Icons are stored in pairs per slot, inactive then active. isEnabled handles
 * selection: the last slot restores the previous screen, leaving the conversations slot saves the
 * active screen, and other slots defer to the navigator.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class NavigationBar implements Section {
	private static Image[] navIcons;
	private static String[] navLabels;
	private ItemStrip model;
	private CarouselOverlay navigator;
	private BaseScreen activeScreen;
	private boolean enabled;

	public NavigationBar(CarouselOverlay navigator, boolean enabled) {
		super();
		this.navigator = navigator;
		this.enabled = enabled;
		loadIcons();
		NavigationBar.loadLabels();
	}

	private static void loadIcons() {
		if (NavigationBar.navIcons == null) {
			// Two images per community plus two for conversations; with 3 communities this gives 8
			// entries, with conversations at indices 6 and 7.
			NavigationBar.navIcons = new Image[(CommunityController.communityCount << 1) + 2];
			for (int i = 0; i < (CommunityController.communityCount << 1); i += 2) {
				NavigationBar.navIcons[i] = StyleManager.loadImageAt(0 + i
						/ 2, "Lat_nav_BL_01.png");
				NavigationBar.navIcons[i + 1] = StyleManager.loadImageAt(0 + i
						/ 2, "Lat_nav_BL_02.png");
			}
			NavigationBar.navIcons[CommunityController.communityCount << 1] = StyleManager
					.loadImage("Lat_nav_conversations_01.png");
			NavigationBar.navIcons[(CommunityController.communityCount << 1) + 1] = StyleManager.loadImage("Lat_nav_conversations_02.png");//$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static void loadLabels() {
		if (NavigationBar.navLabels == null) {
			NavigationBar.navLabels = new String[CommunityController.communityCount + 1];
			for (int i = 0; i < CommunityController.communityCount; ++i) {
				NavigationBar.navLabels[i] = Strings.getString(i,
						Strings.appTitle);
			}
			NavigationBar.navLabels[CommunityController.communityCount] = "Conversations"; //$NON-NLS-1$
		}
	}

	public final void setHandler(ItemStrip handler) {
		this.model = handler;
	}

	public final int getCount() {
		int count = CommunityController.communityCount;
		CommunityController.getController();
		// With 3 communities and a previous screen present, this returns 4.
		return count + (CommunityController.hasPreviousScreen() ? 1 : 0);
	}

	public final void setData(Object data) {
	}

	public final void reset() {
		ItemStrip strip = this.model;
		CommunityController.getController();
		strip.select(CommunityController.getCurrentIndex());
	}

	public final void refresh() {
		this.activeScreen = null;
	}

	public final boolean isDone() {
		return CommunityController.getController()
				.isDone();
	}

	public final int getIndex() {
		// Bits 4 and 8 are always set, and bit 1 is added only when enabled, giving 13 or 12.
		return 4 | 8 | (this.enabled ? 1 : 0);
	}

	public final Image getIcon(int slot, boolean active) {
		// Slot 2 reads index 4 when inactive and index 5 when active.
		return NavigationBar.navIcons[(slot << 1) + (active ? 1 : 0)];
	}

	public final int getSize() {
		return 40;
	}

	public final int getCapacity() {
		return 52;
	}

	public final String getLabel(int slot) {
		return NavigationBar.navLabels[slot];
	}

	public final boolean isEnabled(int slot) {
		if (slot == CommunityController.communityCount) {
			CommunityController.getController();
			if (CommunityController.hasPreviousScreen()) {
				CommunityController.getController();
				// The screen is popped, made current, then pushed back, so it stays available
				// while its zOrder selects the index and screen; activeScreen keeps it for the
				// next switch away.
				BaseScreen previous = CommunityController.popPreviousScreen();
				CommunityController.getController();
				CommunityController.setCurrentIndex(previous.zOrder);
				CommunityController.getController();
				this.activeScreen = (BaseScreen) CommunityController
						.getScreen(previous.zOrder);
				CommunityController.getController();
				CommunityController.addPrevious(previous);
				CommunityController.getController().setState(1);
				return true;
			} else {
				return false;
			}
		} else if (this.model.getCommitted() == CommunityController.communityCount) {
			CommunityController.getController();
			CommunityController.addPrevious(this.activeScreen);
			CommunityController.getController();
			CommunityController.setCurrentIndex(slot);
			CommunityController.getController().setState(2);
			return true;
		} else {
			return this.navigator.isEnabled(slot);
		}
	}
}
