/*
 * Runs as a background thread that fits the view's image into the available area without changing
 * its aspect ratio. It stores the fitted width in originY and the fitted height in originX, builds
 * a scaled cached copy with Painter.scaleImage, and resets the view's scroll and overflow flags.
 * If the account's current screen is a ProgressForm, that screen is then removed and screen 0 is
 * shown.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageFitter
    extends Thread{
    private final Image image;
    private final ImageScreen view;
    ImageFitter(ImageScreen view, Image image){
        this.view = view;
        this.image = image;
    }
    public final void run(){
        int width = ImageScreen.getNavView(this.view).getWidth2();
        int height = ImageScreen.getStatusView(this.view).getHeight2();
        // Scale to fit the available area while keeping the aspect ratio
        if (width * this.image.getHeight() / this.image.getWidth() > height){
            this.view.originY = height * this.image.getWidth() / this.image.getHeight();
            this.view.originX = height;
        }else{
            // Example: with a 240x300 area and a 480x320 image, 240*320/480=160 is not above 300,
            // so the result is 240 wide and 160 tall.
            this.view.originY = width;
            this.view.originX = this.view.originY * this.image.getHeight() / this.image.getWidth();
        }
        ImageScreen.clearNeedsScroll(this.view, false);
        ImageScreen.markImageChanged(this.view, true);
        ImageScreen
                .setCachedImage(this.view, Painter.scaleImage(ImageScreen.getImageOf(this.view), this.view.originY, this.view.originX, 0));
        ImageScreen.clearHasOverflow(this.view, false);
        ImageScreen.rebuildOptionsOf(this.view);
        ImageScreen.swapOverflowOf(this.view, false);
        if (CommunityController.getInstance().getScreen(this.view.accountId) instanceof ProgressForm){
            CommunityController.getInstance().removeScreen(this.view.accountId);
            CommunityController.getInstance().showScreen(this.view.accountId, 0);
        }
    }
}
