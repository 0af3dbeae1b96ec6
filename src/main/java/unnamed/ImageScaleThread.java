/*
 * A background task that fits a deferred image into the viewer's area while keeping its aspect
 * ratio. It stores a scaled copy in the ImageViewer and resets the viewer's scroll and menu state.
 * If a progress screen occupies the viewer's slot, it puts the viewer's own screen back.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageScaleThread extends Thread
{
  private final ImageViewer page;
  private final Image image;

  ImageScaleThread(ImageViewer viewer, Image deferredImage)
  {
    page = viewer;
    image = deferredImage;
  }

  public final void run()
  {
    int maxWidth = ImageViewer.getHostG(page).getWidth2();
    int maxHeight = ImageViewer.getHostH(page).getHeight2();

    // fit the image into the available area, keeping its aspect ratio
    if (((maxWidth * image.getHeight()) / image.getWidth()) > maxHeight) {
      page.paneHeight = (maxHeight * image.getWidth()) / image.getHeight();
      page.paneWidth = maxHeight;
    } else {
      page.paneHeight = maxWidth;
      page.paneWidth = (page.paneHeight * image.getHeight()) / image.getWidth();
    }

    ImageViewer.clearHasPendingLoad(page);
    ImageViewer.setPendingReload(page);
    ImageViewer.setBuffer(page, GraphicsUtils.scaleImage(ImageViewer.getPicture(page), page.paneHeight, page.paneWidth, 0));
    ImageViewer.clearScrollable(page);
    ImageViewer.rebuildMenu(page);
    ImageViewer.swapScrollStateOf(page);

    // The screen is restored and shown only if a progress screen is up.
    if (AppController2.getInstance().getScreen(page.screenId) instanceof ProgressScreen) {
      AppController2.getInstance().restoreScreen(page.screenId);
      AppController2.getInstance().showIfCurrent(page.screenId, 0);
    }
  }
}
