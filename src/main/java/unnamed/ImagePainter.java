/*
 * Draws the view's image within the widget's bounds, using state that ImageFitter and the
 * ImageScreen accessors set. When the image-changed flag is set, it centres the fitted cached
 * image. Otherwise it draws the preview image: centred on each axis that does not overflow, and
 * shifted by the stored scroll offset on each axis that does. When the overflow flag is set, it
 * also draws scroll bars.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ImagePainter extends Widget{
    private final ImageScreen view;
    ImagePainter(ImageScreen view){
        this.view = view;
    }
    public final void paint(Graphics graphics){
        if (ImageScreen.getPreviewImage(this.view) != null){
            if (ImageScreen.isImageChanged(this.view)){
                // Anchor 20 is Graphics.TOP|LEFT, so the point is the image's top-left corner, and
                // half the spare space on each side centres it.
                graphics.drawImage(ImageScreen.getCachedImage(this.view),
                               this.posX + ((ImageScreen.getHeaderView(this.view).getWidth2() - this.view.originY) / 2),
                               this.posY +
                               ((ImageScreen.getHeaderViewAlt(this.view).getHeight2() - this.view.originX) / 2), 20);
            }else{
                int offsetX;
                if (!ImageScreen.isOverflowX(this.view)){
                    offsetX = (ImageScreen.getFooterView(this.view).getWidth2() -
                            ImageScreen.getPreviewImage(this.view).getWidth()) / 2;
                }else{
                    offsetX = ImageScreen.getOriginX(this.view);
                }
                int offsetY;
                if (!ImageScreen.isOverflowY(this.view)){
                    offsetY = (ImageScreen.getBarView(this.view).getHeight2() -
                            ImageScreen.getPreviewImage(this.view).getHeight()) / 2;
                }else{
                    offsetY = ImageScreen.getOffsetY(this.view);
                }
                graphics.drawImage(ImageScreen.getPreviewImage(this.view), this.posX + offsetX, this.posY + offsetY, 20);
                if (ImageScreen.hasOverflowFlag(this.view)){
                    int height = ImageScreen.getListView(this.view).getHeight2();
                    int width = ImageScreen.getToolView(this.view).getWidth2();
                    if (ImageScreen.isOverflowY(this.view)){
                        // The vertical bar sits ImageScreen.getMaxScroll() in from the right edge,
                        // sized against the full image height and the current vertical offset.
                        ImageScreen.drawVerticalScrollBar(graphics, this.posX + width - ImageScreen.getMaxScroll(),
                                                        this.posY, height - ImageScreen.getOverflowOffset(this.view),
                                                        ImageScreen.getImageOf(this.view).getHeight(),
                                                        ImageScreen.getOffsetY(this.view));
                    }
                    if (ImageScreen.isOverflowX(this.view)){
                        // The horizontal bar mirrors this along the bottom edge, using the full
                        // image width and the horizontal origin.
                        ImageScreen.drawHorizontalScrollBar(graphics, this.posX, this.posY + height - ImageScreen.getMaxScroll(),
                                                          width - ImageScreen.getOverflowOffset(this.view),
                                                          ImageScreen.getImageOf(this.view).getWidth(),
                                                          ImageScreen.getOriginX(this.view));
                    }
                }
            }
        }
    }
}
