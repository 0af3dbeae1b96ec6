/*
 * Draws the owner viewer's current image inside its pane, reading every piece of state through
 * ImageViewer's static accessors. Nothing is drawn while the owner has no display image. While a
 * reload is pending, a separate buffer image is centred. Otherwise the display image is centred on
 * each axis that cannot scroll and shifted by the owner's scroll offset on each axis that can, and
 * scrollbars are added when the owner is scrollable. layout only copies the host's inner height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class AvatarOverlayPainter extends Widget {
	private final ImageViewer owner;

	AvatarOverlayPainter(ImageViewer owner) {
		this.owner = owner;
	}

	/**
	 * The painter is the picture pane's only child and fills it, so its x and y are the pane's
	 * top-left corner that every position below is measured from.
	 */
	public final void layout() {
		this.height = ImageViewer.getHostA(owner).innerHeight;
	}

	public final void paint(Graphics g) {
		if (ImageViewer.getDisplayImage(owner) != null) {
			if (ImageViewer.isPendingReload(owner)) {
			    int x0 = x + (ImageViewer.getHostA(owner).getWidth2() - owner.paneHeight) / 2;
			    int y0 = y + (ImageViewer.getHostB(owner).getHeight2() - owner.paneWidth) / 2;
			    g.drawImage(ImageViewer.getBuffer(owner), x0, y0, Graphics.TOP | Graphics.LEFT);
			} else {
			    // The horizontal and vertical cases are chosen independently; for example, a
			    // 200-wide pane that cannot scroll horizontally and a 120-wide image put the image
			    // at x + (200 - 120) / 2 = x + 40, while a scrollable axis uses x plus the owner's
			    // X offset.
			    g.drawImage(ImageViewer.getDisplayImage(owner), x + (!ImageViewer.isCanScrollHorizontally(owner) ? (ImageViewer.getHostC(owner).getWidth2() - ImageViewer.getDisplayImage(owner).getWidth()) / 2 : ImageViewer.getOffsetX(owner)), y + (!ImageViewer.isCanScrollVertically(owner) ? (ImageViewer.getHostD(owner).getHeight2() - ImageViewer.getDisplayImage(owner).getHeight()) / 2 : ImageViewer.getOffsetY(owner)), Graphics.TOP | Graphics.LEFT);
    		    // draw scrollbar
                if (ImageViewer.isScrollable(owner)) {
                    int vh = ImageViewer.getHostE(owner).getHeight2();
                    int vw = ImageViewer.getHostF(owner).getWidth2();
                    if (ImageViewer.isCanScrollVertically(owner)) {
                        // The vertical bar sits flush with the right edge and its track is
                        // shortened by the owner's corner size. The picture's full height and the
                        // Y offset are passed as the content size and position.
                        owner.paintVerticalScrollBar(g, x + vw - ImageViewer.getScrollBarSize(), y, vh - ImageViewer.getCornerSize(owner), ImageViewer.getPicture(owner).getHeight(), ImageViewer.getOffsetY(owner));
                    }
                    
                     if (ImageViewer.isCanScrollHorizontally(owner)) {
                        // The horizontal bar mirrors the vertical one along the bottom edge, using
                        // the picture's width and the X offset.
                        owner.paintHorizontalScrollBar(g, x, y + vh - ImageViewer.getScrollBarSize(), vw - ImageViewer.getCornerSize(owner), ImageViewer.getPicture(owner).getWidth(), ImageViewer.getOffsetX(owner));
                    }
                }
			}
		}
	}
}
