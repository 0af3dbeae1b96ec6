package unnamed;

import javax.microedition.lcdui.Image;

final class ImageLoadThread extends Thread {

    private final ImageItem owner;

    ImageLoadThread(ImageItem owner) {
        this.owner = owner;
    }

    public final void run() {
        Image loadedImage = ImageCache.getInstance().getImage(
                new Integer(ImageItem.getIndex(owner)));

        owner.setLoadedImage(loadedImage);

        if (loadedImage == null) {
            owner.getContainer().refresh();
        }
    }
}
