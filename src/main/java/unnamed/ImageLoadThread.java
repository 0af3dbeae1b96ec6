package unnamed;

import javax.microedition.lcdui.Image;

final class ImageLoadThread extends Thread {

    private final CarouselCard owner;

    ImageLoadThread(CarouselCard owner) {
        this.owner = owner;
    }

    public final void run() {
        Image loadedImage = ImageCache.getInstance().getFullImage(
                new Integer(CarouselCard.getPosition(owner)));

        owner.onImageLoaded(loadedImage);

        if (loadedImage == null) {
            owner.getContainer().refresh();
        }
    }
}
