/*
 * Drives a carousel of community logos shown over the main screen. A static block loads two logos
 * per community into one array, which getIcon reads. setHandler keeps the overlay view, gives it a
 * NavigationBar parent when the "DisplayOverlayCarousel" setting is on, and selects the active
 * community. isEnabled switches the active community and starts the switch animation. setData
 * either hands the chosen carousel to the main screen or resyncs the selection, then repaints.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class CarouselOverlay
		implements Section {
	private Handler overlayView;
	private Handler carouselView;
	/**
	 * Two slots per community: community k uses slot 2k for the first logo and slot 2k+1 for the
	 * second.
	 */
	private static Image[] logos = new Image[AppController.communityCount << 1];

	static {
		for (int i = 0; i < (AppController.communityCount << 1); i += 2) {
			try {
				logos[i] = ResourceLoader.loadImageAt(0 + (i / 2), "ISP_logo_01.png");
				logos[(i + 1)] = ResourceLoader.loadImageAt(0 + (i / 2), "ISP_logo_02.png");
			} catch (Exception e) {
				logos[i] = null;
				logos[(i + 1)] = null;
			}
		}
	}

	public final void setHandler(Handler handler) {
		this.overlayView = handler;
		if (Settings.getInstance().getBoolean("DisplayOverlayCarousel", true)) {
			if (this.carouselView == null) {
				this.carouselView = new Handler(new NavigationBar(this, true));
			}
			handler.setParent(this.carouselView);
		}
		AppController.getInstance();
		handler.select(AppController.getActiveIndex());
	}

	public final int getCount() {
		return AppController.communityCount;
	}

	public final String getLabel(int index) {
		return null;
	}


	public final boolean isEnabled(int index) {
		AppController.getInstance();
		int diff;
		if ((diff = index - AppController.getActiveIndex()) != 0) {
			AppController.getInstance();
			AppController.setActiveIndex(index);
			// Direction is 1 when moving to a higher index and 2 for a lower one; active 1 and
			// index 3 gives diff 2, so 1 is passed.
			AppController.getInstance().animateSwitch(diff > 0 ? 1 : 2);
			return true;
		}
		return false;
	}

	public final void setData(Object data) {
		BaseScreen s;
		if ((s = EmoticonPicker.getInstance().getMainScreen()) == null) {
			return;
		}
		// Does nothing unless the overlay sits in the main screen's own container.
		if (!this.overlayView.getContainer().equals(s.container)) {
			return;
		}

		if (data == "ON") {
			if (this.overlayView.hasSelection()) {
				s.setCarousel((CarouselControl) this.overlayView.getSelection());
			}
		} else {
			Handler handler = this.overlayView;
			AppController.getInstance();
			handler.select(AppController.getActiveIndex());
		}


		s.container.invalidate();
		EmoticonPicker.getInstance().requestFullRepaint();
	}

	public final void reset() {
	}

	public final void refresh() {
	}

	public final boolean isDone() {
		return !(AppController.getInstance().isSwitching());
	}

	public final int getIndex() {
		return 24;
	}

	public final Image getIcon(int index, boolean small) {
		// small picks the odd slot: index 2 with small true reads logos[5].
		return logos[((index << 1) + (small ? 1 : 0))];
	}

	public final int getSize() {
		return 31;
	}

	public final int getCapacity() {
		return 27;
	}
}
