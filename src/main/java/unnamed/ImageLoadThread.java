package unnamed;

import javax.microedition.lcdui.Image;

final class ImageLoadThread extends Thread {

    private final CarouselCard owner;

    ImageLoadThread(CarouselCard owner) {
        this.owner = owner;
    }

    public final void run() {
        int position = CarouselCard.getPosition(owner);
        Image loadedImage = ImageCache.getInstance().getFullImage(
                new Integer(position));

        // A picture that comes after the card moved to another item is not that item's.
        if (position == CarouselCard.getPosition(owner)) {
            owner.onImageLoaded(loadedImage);
        }

        if (loadedImage == null) {
            owner.getContainer().refresh();
        }
    }
}
