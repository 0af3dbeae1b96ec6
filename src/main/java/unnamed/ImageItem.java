/*
 * Shows one image of a paged list, with its file name, a "(n/total)" counter, its size, a date
 * line and arrows when there is more than one page. setPage loads the data for a page and picks a
 * preview, loading or error image. Activation through isChecked either opens the full image in
 * ImageScreen or shows a dialog and starts an ImageLoadThread. setLoadedImage receives the
 * thread's result and, if a request is pending and a ProgressForm is showing, runs isChecked again
 * to open the viewer. Painting uses two layers: layer 0 draws everything, and layer 1 only
 * repaints the scrolling file name.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends Widget implements Checkable {
   /**
    * The constructor and setSlot replace this with theme colour 3 for the slot.
    */
   private int fgColor = 16777215;
   private static int bgColor;
   private ScrollingLabel pageText;
   private ScrollingLabel countText;
   private ScrollingLabel sizeText;
   private ScrollingLabel nameText;
   private int slot;
   /**
    * This holds the preview, loadingImage or errorImage; hasCustomImage, isChecked and paintLayer
    * compare it to those by identity.
    */
   private Image currentImage = null;
   /**
    * This holds the full image from the load thread, and is cleared when setPage moves to a
    * different path-and-name key.
    */
   private Image loadedImage = null;
   private String pathPrefix;
   private Image loadingImage;
   private Image errorImage;
   private boolean hasPrevious;
   private boolean hasNext;
   private int screenWidth;
   private boolean autoLoad = false;
   /**
    * This is set when isChecked starts a load and cleared by setPage and setLoadedImage, so that
    * only a pending request reopens the viewer.
    */
   private boolean loadRequested;
   /**
    * The key is pathPrefix plus fileName, and detects when setPage switches to another file.
    */
   private String lastKey;
   private Image overlayImage;
   private int index;


   public final void paintLayer(Graphics g, int layer) {
      // The file name scrolls only while the item is selected and its text is too long to fit.
      this.pageText.setScrolling(this.isTextVisible(this.pageText));
      if(layer == 1) {
         if(this.isTextVisible(this.pageText)) {
            g.setColor(fgColor);
            this.pageText.fillBackground(g);
            this.pageText.paintLayer(g, layer);
         }
      } else {
         g.setColor(bgColor);
         g.fillRect(this.posX, this.posY, this.width, this.computeHeight());
         int baseY = Theme.lineHeight;
         if(this.currentImage != null) {
            // baseY is now the image's vertical centre. Anchor 3 is HCENTER|VCENTER.
            baseY += ContactListScreen.avatarSize / 2;
            // This works out to about half the screen width. For example, a screen 240 wide with a
            // 50 px image gives 95 + 25 = 120.
            int imageCenterX = (this.screenWidth - this.currentImage.getWidth()) / 2 + this.currentImage.getWidth() / 2;
            g.drawImage(this.currentImage, this.posX + imageCenterX, this.posY + baseY, 3);
            // The reflection is centred 3/4 of an avatar height plus 4 px below the image centre,
            // and is not drawn over the loading image.
            if(this.currentImage != this.loadingImage && this.overlayImage != null) {
               g.drawImage(this.overlayImage, this.posX + imageCenterX, this.posY + baseY + 3 * ContactListScreen.avatarSize / 4 + 4, 3);
            }

            if(this.isSelected()) {
               g.setColor(Theme.getColor(this.slot, 2));
               // The frame has a 3 px margin around the image width, but uses the avatar height
               // rather than the image height.
               g.drawRect(this.posX + imageCenterX - 3 - (this.currentImage.getWidth() + 1) / 2, this.posY + baseY - 3 - (ContactListScreen.avatarSize + 1) / 2, this.currentImage.getWidth() + 6, ContactListScreen.avatarSize + 6);
            }

            baseY += Theme.iconSize[0] + ContactListScreen.avatarSize / 2;
            // The arrows start 10 px outside each image edge; the left one points left and the
            // right one points right.
            int arrowX1 = imageCenterX - 10 - this.currentImage.getWidth() / 2;
            int arrowX2 = imageCenterX + this.currentImage.getWidth() / 2 + 10;
            int arrowY = baseY - ContactListScreen.avatarSize / 2;
            // Both arrows are drawn whenever either neighbour exists.
            if(this.hasPrevious || this.hasNext) {
               g.setColor(1);
               g.fillTriangle(this.posX + arrowX1, this.posY + arrowY, this.posX + arrowX1, this.posY + arrowY + 10, this.posX + arrowX1 - 10, this.posY + arrowY + 5);
               g.setColor(1);
               g.fillTriangle(this.posX + arrowX2, this.posY + arrowY, this.posX + arrowX2, this.posY + arrowY + 10, this.posX + arrowX2 + 10, this.posY + arrowY + 5);
            }

            baseY += ContactListScreen.avatarSize / 4;
         }

         int textMaxW = this.width - 2 * Theme.marginSmall[0];
         g.setColor(fgColor);
         this.pageText.refresh();
         // The name width is only capped here; a shorter name keeps its own width, so it centres
         // correctly below.
         if(this.pageText.getTextWidth() > textMaxW) {
            this.pageText.setWidth(textMaxW);
         }

         this.pageText.setPosition(this.posX + (this.screenWidth - this.pageText.getTextWidth()) / 2, this.posY + baseY + Theme.iconSize[0]);
         this.pageText.paint(g);
         baseY += this.pageText.getTextHeight() + Theme.iconSize[0];
         g.setColor(fgColor);
         this.countText.refresh();
         this.countText.setWidth(this.countText.getTextWidth() + Theme.marginSmall[0]);
         // The counter sits at the top-left of the item, regardless of baseY.
         this.countText.setPosition(this.posX + Theme.marginSmall[0], this.posY + Theme.iconSize[0]);
         this.countText.paint(g);
         this.sizeText.refresh();
         this.sizeText.setWidth(this.sizeText.getTextWidth());
         // The size is right-aligned and the date is left-aligned, on the same row below the name.
         this.sizeText.setPosition(this.posX + this.screenWidth - Theme.marginSmall[0] - this.sizeText.getTextWidth(), this.posY + baseY);
         this.sizeText.paint(g);
         this.nameText.refresh();
         this.nameText.setWidth(this.nameText.getTextWidth() + Theme.marginSmall[0]);
         this.nameText.setPosition(this.posX + Theme.marginSmall[0], this.posY + baseY);
         this.nameText.paint(g);
         g.setColor(Theme.getColor(this.slot, 2));
         // A 2 px separator line is drawn along the item's bottom edge.
         g.fillRect(this.posX, this.posY + this.computeHeight() - 2, this.screenWidth, 2);
      }

      // While the name scrolls, a repaint effect is scheduled after the scroll delay.
      if(this.selected && this.pageText.needsScroll()) {
         ScreenManager.getInstance().addEffect(ScrollingLabel.scrollDelay, this);
      }

   }

   private int computeHeight() {
      // For example, iconSize 8, marginSmall 2, avatar 40, text heights 14 and lineHeight 16 give
      // 16 + 2 + 60 + 16 + 16 = 110. Without an image, the 60 drops out.
      return 2 * Theme.iconSize[0] + 1 * Theme.marginSmall[0] + (this.currentImage != null?3 * ContactListScreen.avatarSize / 2:0) + Math.max(this.pageText.getTextHeight(), Theme.lineHeight) + Math.max(this.nameText.getTextHeight(), Theme.lineHeight);
   }

   public final int getHeight2() {
      return this.computeHeight();
   }

   public final void setWidth(int newWidth) {
      super.setWidth(newWidth);
      // This gives the name the new width minus the margins and paddings; paintLayer may shrink it
      // further to the text area.
      int textMaxW = newWidth - (Theme.marginSmall[0] + Theme.marginMedium + Theme.paddingSmall[0] + Theme.paddingLarge[0]);
      this.pageText.setWidth(textMaxW);
   }

   private boolean isTextVisible(ScrollingLabel scrollingLabel) {
      return this.selected && scrollingLabel.needsScroll();
   }

   public final String getPageText() {
      return this.pageText.getText();
   }

   public ImageItem(int nslot) {
      this.slot = nslot;
      this.screenWidth = 0;
      this.index = 0;
      this.pageText = new ScrollingLabel();
      this.pageText.setVisible(true);
      this.pageText.setFont(Theme.fontMedium);
      this.pageText.setColor(0);
      this.loadingImage = Theme.loadImageOptional("loading.png", true);
      this.errorImage = Theme.loadImageOptional("imageNA.png", true);
      this.currentImage = this.loadingImage;
      this.countText = new ScrollingLabel();
      this.countText.setVisible(true);
      this.countText.setFont(Theme.fontSmallBold);
      this.countText.setColor(0);
      this.countText.setText("");
      this.sizeText = new ScrollingLabel();
      this.sizeText.setVisible(true);
      this.sizeText.setFont(Theme.fontSmallBold);
      this.sizeText.setColor(0);
      this.sizeText.setText("");
      this.sizeText.setAutoWidth(true);
      this.nameText = new ScrollingLabel();
      this.nameText.setVisible(true);
      this.nameText.setFont(Theme.fontSmallBold);
      this.nameText.setColor(0);
      this.nameText.setText("");
      this.screenWidth = ScreenManager.getInstance().getWidth();
      fgColor = Theme.getColor(this.slot, 3);
   }

   public final boolean hasCustomImage() {
      // This is true only for a real preview, not the loading or error placeholder, and is false
      // when no image is set.
      return this.currentImage != null && this.currentImage != this.errorImage && this.currentImage != this.loadingImage;
   }

   public final int getSlot() {
      return this.slot;
   }

   public final void setSlot(int nslot) {
      this.slot = nslot;
      fgColor = Theme.getColor(this.slot, 3);
   }

   public final boolean isChecked() {
      // With auto-load off, activation does nothing and is still reported as handled.
      if(!this.autoLoad) {
         return true;
      } else if(this.currentImage == this.loadingImage) {
         return true;
      } else {
         // With no full image yet, a dialog is shown, the request is marked pending, and a thread
         // is started to fetch the image.
         if(this.loadedImage == null) {
            UserControllerAction.showDialog(this.slot, Strings.get(this.slot, Strings.IMAGE_LOADING_TEXT), 0, new SoftKeys((ActionListener)null, new MenuOption(Strings.get(this.slot, Strings.IMAGE_LOADING_OPTION), new UserControllerAction(this.slot, 99))), false);
            CommunityController.getInstance().refresh();
            this.loadRequested = true;
            (new ImageLoadThread(this)).start();
         } else {
            ImageScreen imageScreen = ImageScreen.getInstance(this.slot);
            ImageScreen.indexOfType(ImageCache.getInstance().getCurrent());
            CommunityController.getInstance();
            CommunityController.showScreen(imageScreen);
            imageScreen.setImage(this.loadedImage, 1);
            CommunityController.getInstance().refresh();
         }

         return true;
      }
   }

   public final void setPage(String fileName, long length, String date, Image preview, String pathPrefix, int index, int total, boolean autoLoad) {
      this.index = index;
      String newKey;
      // String.valueOf turns a null prefix into "null", so a null and a non-null prefix give
      // different keys.
      if(!(newKey = new StringBuffer(String.valueOf(pathPrefix)).append(fileName).toString()).equals(this.lastKey)) {
         this.lastKey = newKey;
         this.loadedImage = null;
      }

      this.hasNext = true;
      this.hasPrevious = true;
      // For example, index 0 of total 3 gives no previous and has next. Total 0 leaves hasNext
      // true at first (0 is not -1), and the total<2 check then clears it.
      if(index == 0) {
         this.hasPrevious = false;
      }

      if(index == total - 1) {
         this.hasNext = false;
      }

      if(total < 2) {
         this.hasPrevious = this.hasNext = false;
      }

      this.autoLoad = autoLoad;
      // Any earlier request is dropped, so a late result for it is only stored and does not open
      // the viewer.
      this.loadRequested = false;
      this.pageText.setText(fileName);
      this.pageText.refresh();
      // The counter is 1-based; index 2 of total 5 shows "(3/5)".
      this.countText.setText(new StringBuffer("(").append(index + 1).append("/").append(total).append(")").toString());
      this.pathPrefix = pathPrefix;
      if(preview != null) {
         this.currentImage = preview;
         this.overlayImage = ImageScreen.createReflection(this.currentImage);
      } else if(autoLoad) {
         // Any full image is discarded, even for the same key, when no preview is given.
         this.currentImage = this.loadingImage;
         this.loadedImage = null;
      } else {
         this.currentImage = this.errorImage;
         this.overlayImage = ImageScreen.createReflection(this.currentImage);
      }

      // Exactly 1024 bytes still shows "1024 B". 2500 shows "2 KB" because the division truncates.
      if(length > 1024L) {
         this.sizeText.setText(new StringBuffer(String.valueOf((int)(length / 1024L))).append(" KB").toString());
      } else {
         this.sizeText.setText(new StringBuffer(String.valueOf(length)).append(" B").toString());
      }

      this.nameText.setText(date);
   }

   static int getIndex(ImageItem item) {
      return item.index;
   }

   public final void setLoadedImage(Image image) {
      this.loadedImage = image;
      // The viewer is reopened only for a pending request and only while the progress form is on
      // screen.
      if(image != null && this.loadRequested) {
         CommunityController.getInstance();
         if(CommunityController.getCurrentScreen() instanceof ProgressForm) {
            CommunityController.getInstance().clearSlot(this.slot);
            // The flag is cleared before isChecked runs; with loadedImage now set, isChecked takes
            // the branch that opens ImageScreen.
            this.loadRequested = false;
            this.isChecked();
         }

      }
   }

   public final void paint(Graphics g) {
      this.paintLayer(g, 0);
   }

   static {
      bgColor = 16777215;
   }
}
