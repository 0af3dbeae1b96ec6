/*
 * Draws a centred "about" panel that holds wrapped, localized text and a logo. The static block
 * sizes and centres the panel once, from the screen dimensions, before any instance exists. The
 * constructor prepares the text and loads the logo for its slot. Each paint places and wraps the
 * text inside two nested boxes, then draws the logo, the text and the base panel, in that order.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AboutScreen2 extends Panel {
   private static int offsetX;
   private static int offsetY;
   private static int panelWidth;
   private static int panelHeight;
   /**
    * This must stay declared above the static block, because static initializers run in textual
    * order; declared below it, the block would read 0.
    */
   private static int margin = 8;
   private Font textFont;
   private SelectableText content;
   private Image logo;


   public final int getColumnCount() {
      return 5;
   }

   public final void paint(Graphics g) {
      this.content.setPosition(offsetX + 2 + 4, offsetY + 2 + 4);
      Painter.drawBox(g, offsetX, offsetY, panelWidth, panelHeight, 3, 3, new int[]{15132390, 16777215});
      Painter.drawBox(g, offsetX + 2, offsetY + 2, panelWidth - 4, panelHeight - 4, 1, 1, new int[]{13421772, 16777215});
      // The inner box is 4 px narrower than the panel, and 4 px of padding on each side takes off
      // 8 more.
      this.content.setWidth(panelWidth - 4 - 8);
      this.content.refresh();
      // Anchor 40 is BOTTOM|RIGHT, so the logo's lower-right corner sits on the inner box's
      // corner.
      g.drawImage(this.logo, offsetX + panelWidth - 2, offsetY + panelHeight - 2, 40);
      this.content.paint(g);
      super.paint(g);
   }

   public final boolean handleKey(int keyCode) {
      IdleTimer.hideIdle();
      // Every key is reported as handled.
      return true;
   }

   public final void onLeave(Screen screen, boolean forward) {
      super.onLeave(screen, forward);
      IdleTimer.hideIdle();
   }

   public AboutScreen2(int slot) {
      super(slot, (SoftKeys)null);
      this.textFont = Theme.fontMedium;
      this.content = new SelectableText(slot);
      this.content.setText(Strings.get(slot, Strings.ABOUT_TEXT));
      this.content.setFont(this.textFont);
      this.content.setAlignment(0);
      this.content.setWrapping(true);
      this.logo = Theme.loadImageAt(slot, "About.png");
   }

   static {
      // The panel starts as a square of the shorter screen side. On a 240x320 screen that gives
      // 240, the width cap of 240-16 cuts it to 224, and offsetX becomes 8.
      if(Theme.screenHeight >= Theme.screenWidth) {
         panelHeight = panelWidth = Theme.screenWidth;
      } else {
         panelHeight = panelWidth = Theme.screenHeight;
      }

      panelWidth = Math.min(panelWidth, Theme.screenWidth - 2 * margin);
      panelHeight = Math.min(panelHeight, Theme.screenHeight - 2 * (margin + SoftKeys.barHeight));
      offsetX = (Theme.screenWidth - panelWidth) / 2;
      offsetY = (Theme.screenHeight - panelHeight) / 2;
   }
}
