/*
 * Presents a chat list model as an icon strip with one extra trailing item that opens screen 5,
 * labelled "Contact List". The image strip registers itself through setCallback and is told which
 * item to select when refresh runs. Its icons are loaded once and shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TabList implements ItemSource2 {
   private ChatListModel model;
   private ImageStrip callback;
   private boolean enabled;
   private static Image[] tabIcons;

   public TabList(ChatListModel model) {
      this.model = model;
      this.enabled = true;
      if (tabIcons == null) {
         // The model's icon indices point into this table; the final two images serve the extra
         // item.
         tabIcons = new Image[]{
            UiStyle.loadImage("Lat_nav_unread_chat_02.png"),
            UiStyle.loadImage("Lat_nav_unread_chat_01.png"),
            UiStyle.loadImage("Lat_nav_open_chat_02.png"),
            UiStyle.loadImage("Lat_nav_open_chat_01.png"),
            UiStyle.loadImage("Lat_nav_BL_02.png"),
            UiStyle.loadImage("Lat_nav_BL_01.png")
         };
      }
   }

   public final void setCallback(ImageStrip callback) {
      this.callback = callback;
   }

   public final int getItemCount() {
      return this.model.getCount() + 1;
   }

   /**
    * The extra item, at index getCount(), shows screen 5 for the current community with transition
    * 1; other items report the model's enabled state.
    */
   public final boolean onItemSelected(int index) {
      if (index == this.model.getCount()) {
            AppController2.getInstance().showScreen(AppController2.getCurrentCommunity(), 5);
            AppController2.getInstance().showCurrentScreen(1);
         return true;
      } else {
         return this.model.isItemEnabled(index);
      }
   }

   public final void onDataChanged(Object data) {
   }

   /**
    * setCallback must have been called first, since the strip receives the model's selection.
    */
   public final void refresh() {
      this.model.refresh();
      this.callback.selectIndex(this.model.getSelectedIndex2());
   }

   public final void onShow() {
   }

   public final boolean isAvailable() {
      return !this.model.isEmpty();
   }

   /**
    * Bits 4 and 8 are always set and bit 1 follows enabled, so an enabled list returns 13.
    */
   public final int getFlags() {
      return (this.enabled ? 1 : 0) | 4 | 8;
   }

   public final Image getIcon(int item, boolean selected) {
      // Selected gives the second-to-last icon, unselected the last.
      if (item == this.model.getCount()) {
         // the extra last item uses the final two icons
         return tabIcons[tabIcons.length - 2 + (selected ? 0 : 1)];
      } else {
         int idx = this.model.getIconIndex(item, selected);
         return tabIcons[idx];
      }
   }

   public final int getItemWidth() {
      return 40;
   }

   public final int getItemHeight() {
      return 52;
   }

   public final String getLabel(int item) {
      return item == this.model.getCount() ? "Contact List" : this.model.getLabel(item);
   }

   // The item-source names the image strip calls, in the order of the members above.

   public final void setListener(ImageStrip listener) {
      this.setCallback(listener);
   }

   public final int getCount() {
      return this.getItemCount();
   }

   public final boolean isItemEnabled(int index) {
      return this.onItemSelected(index);
   }

   public final void setItems(Object itemData) {
      this.onDataChanged(itemData);
   }

   public final void reset() {
      this.onShow();
   }

   public final boolean isEmpty() {
      return this.isAvailable();
   }

   public final int size2() {
      return this.getFlags();
   }

   public final Image getImage(int index, boolean highlighted) {
      return this.getIcon(index, highlighted);
   }

   public final int getSelectedIndex() {
      return this.getItemWidth();
   }

   public final int getColumns() {
      return this.getItemHeight();
   }
}
