/*
 * Draws a bar of community tabs and switches the current community on key presses or taps. Images
 * are static and loaded once for all bars; backgrounds are reloaded when orientation changes. Each
 * paint records per-tab hit rectangles and arrow bounds, which onPointerReleased then tests, so
 * tap handling depends on the last paint. firstVisible and visibleCount form a sliding window over
 * the communities, which scroll and scrollTo shift by one step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommunityBar extends Widget implements AccessChecker {
   private static ConfigManager settings = ConfigManager.getInstance();
   private int leftSpacer;
   private int rightSpacer;
   private int iconSpacer;
   private int arrowSpacer;
   /**
    * Vertical offset of the arrows from the bar's top.
    */
   private int arrowMargin;
   private int marginSpacer;
   /**
    * Width at each screen edge that counts as an arrow tap when the bar shows no icons.
    */
   private int arrowClickWidth;
   private int iconWidth;
   private static Image[][] tabImages;
   private static Image marginImage;
   private static Image[] backgrounds;
   private int firstVisible;
   private int visibleCount;
   /**
    * Index used to pick the background, the icon setting and the highlighted tab; it is set by
    * setSelected and can differ from the current community.
    */
   private int selected;
   /**
    * Rebuilt on each paint: one entry per community, null for tabs not drawn.
    */
   private int[][] hitRects = null;
   /**
    * Per drawn tab: {left arrow x or -1, right arrow x or -1, arrow top, arrow width, arrow
    * height}; only the selected tab's arrow values are filled in.
    */
   private int[][] arrowBounds = null;
   private boolean lastLong;
   private boolean suspended = false;

   public CommunityBar() {
      this.leftSpacer = settings.getInt("communityBarSpacerLeftIdentV", 16);
      this.rightSpacer = settings.getInt("communityBarSpacerRightIdentV", 16);
      this.iconSpacer = settings.getInt("communityBarSpacerIconIdentV", 8);
      this.arrowSpacer = settings.getInt("communityBarSpacerArrowIdentV", 1);
      this.arrowMargin = settings.getInt("communityBarSpacerArrowIdentH", 10);
      this.marginSpacer = settings.getInt("communityBarSpacerMarginsIdentH", 2);
      this.arrowClickWidth = settings.getInt("communityBarArrowClickableWidth", 60);
      this.iconWidth = settings.getInt("communityBarIconWidth", 46);
      this.lastLong = UiStyle.landscape;
      if (backgrounds == null) {
         loadBackgrounds();
      }

      if (marginImage == null) {
         marginImage = UiStyle.loadImage("ComBar_Margins.png");
      }

      if (tabImages == null) {
         tabImages = new Image[AppController2.communityCount][2];

         for(int i = 0; i < AppController2.communityCount; ++i) {
            tabImages[i][0] = UiStyle.loadImageAt(i, "ComBar_off.png");
            tabImages[i][1] = UiStyle.loadImageAt(i, "ComBar_on.png");
         }
      }

      // Tabs that fit between the spacers; adding one iconSpacer accounts for having no gap after
      // the last tab. With a 240-pixel background and the defaults: (240 - 16 - 16 + 8) / (46 + 8)
      // = 4, capped at communityCount.
      this.visibleCount = (backgrounds[0].getWidth() - this.leftSpacer - this.rightSpacer + this.iconSpacer) / (this.iconWidth + this.iconSpacer);
      if (this.visibleCount > AppController2.communityCount) {
         this.visibleCount = AppController2.communityCount;
      }

      this.firstVisible = 0;
      this.selected = 0;
      super.focused = false;
   }

   /**
    * A community gets its own background only when it hides icons and its image loads; otherwise
    * it shares the default. Landscape uses the long variant.
    */
   private static void loadBackgrounds() {
      Image defaultBg = null;
      backgrounds = new Image[AppController2.communityCount];
      if (UiStyle.landscape) {
         defaultBg = UiStyle.loadImage("ComBar_BG_long.png");
      } else {
         defaultBg = UiStyle.loadImage("ComBar_BG.png");
      }

      for(int i = 0; i < AppController2.communityCount; ++i) {
         Image custom = null;
         if (!settings.getCommunityBoolean(i, "displayIconsInCommunityBar", true)) {
            if (UiStyle.landscape) {
               custom = UiStyle.loadImageAt(i, "ComBar_BG_long.png");
            } else {
               custom = UiStyle.loadImageAt(i, "ComBar_BG.png");
            }
         }

         if (custom == null) {
            backgrounds[i] = defaultBg;
         } else {
            backgrounds[i] = custom;
         }
      }

   }

   public final int getHeight2() {
      return backgrounds[AppController2.getInstance().getCurrentCommunity()].getHeight();
   }

   /**
    * Moves the current community by delta, shifting the window by one when the target leaves it.
    * Transition 1 is used going forward and 2 going back. Returns false at either end, so the key
    * is not consumed.
    */
   private boolean scroll(int delta) {
      int n = AppController2.getInstance().getCurrentCommunity();
      int d = n + delta;
      if (d != n && d >= 0 && d < AppController2.communityCount) {
         MainCanvas.getInstance().closeMenu();
         if (d < this.firstVisible) {
            --this.firstVisible;
         } else if (d > this.firstVisible + this.visibleCount - 1) {
            ++this.firstVisible;
         }

         AppController2.getInstance().setCurrentCommunity(d);
         AppController2.getInstance().showCurrentScreen(delta > 0 ? 1 : 2);
         return true;
      } else {
         if (d == AppController2.communityCount) {
            ConfigManager.getInstance();
         }

         return false;
      }
   }

   /**
    * Unlike scroll, this does not close the menu, and it ignores taps on the current tab.
    */
   private void scrollTo(int index) {
      int current = AppController2.getInstance().getCurrentCommunity();
      if (index != current && index >= 0 && index < AppController2.communityCount) {
         if (index < this.firstVisible) {
            --this.firstVisible;
         } else if (index > this.firstVisible + this.visibleCount - 1) {
            ++this.firstVisible;
         }

         AppController2.getInstance().setCurrentCommunity(index);
         AppController2.getInstance().showCurrentScreen(index > current ? 1 : 2);
      }
   }

   public final void setSelected(int idx) {
      this.selected = idx;
   }

   /**
    * Ensures the current community falls inside the window before drawing. Anchor 20 is
    * Graphics.TOP | Graphics.LEFT.
    */
   public final void paint(Graphics g) {
      this.hitRects = new int[AppController2.communityCount][];
      this.arrowBounds = new int[AppController2.communityCount][];
      int sel = AppController2.getInstance().getCurrentCommunity();

      while(sel >= this.firstVisible + this.visibleCount) {
         ++this.firstVisible;
      }

      int tx = this.x + this.leftSpacer;
      g.setColor(UiStyle.getColor(sel, 0));
      g.fillRect(this.x, this.y, backgrounds[this.selected].getWidth(), backgrounds[this.selected].getHeight());
      g.drawImage(backgrounds[this.selected], this.x, this.y, 20);
      if (settings.getCommunityBoolean(this.selected, "displayIconsInCommunityBar", true)) {
         for(int i = this.firstVisible; i < this.firstVisible + this.visibleCount; ++i) {
            // Allocated for every drawn tab; unselected tabs keep all zeros.
            this.arrowBounds[i] = new int[5];
            if (i == this.selected) {
               g.drawImage(marginImage, tx, this.y, 20);
               g.drawImage(tabImages[i][1], tx + this.marginSpacer, this.y, 20);
               int ty = this.y + this.arrowMargin;
               g.setColor(7960953);
               int x;
               // The first community gets no left arrow and the last no right arrow; -1 marks a
               // missing one for hit testing.
               if (this.selected > 0) {
                  x = tx - this.arrowSpacer - UiStyle.halfRampLength;
                  GraphicsUtils.drawTicks(g, x, ty, UiStyle.sliderRampDown);
                  this.arrowBounds[i][0] = x;
               } else {
                  this.arrowBounds[i][0] = -1;
               }

               if (this.selected < AppController2.communityCount - 1) {
                  x = tx + this.iconWidth + this.arrowSpacer;
                  GraphicsUtils.drawTicks(g, x, ty, UiStyle.sliderRampUp);
                  this.arrowBounds[i][1] = x;
               } else {
                  this.arrowBounds[i][1] = -1;
               }

               this.arrowBounds[i][2] = ty;
               this.arrowBounds[i][3] = UiStyle.halfRampLength;
               this.arrowBounds[i][4] = UiStyle.rampLength;
            } else {
               g.drawImage(tabImages[i][0], tx + this.marginSpacer, this.y, 20);
            }

            // the selected tab's hit area also covers its left arrow
            int x = tx;
            int w = this.iconSpacer + this.iconWidth;
            // Growing the selected tab leftwards by the arrow width and shrinking its left
            // neighbour by the same amount keeps their rectangles from overlapping; the default
            // width is 8 + 46 = 54.
            if (this.selected > 0) {
               if (i == this.selected) {
                  x = tx - this.arrowSpacer - UiStyle.halfRampLength;
               } else if (this.selected - i == 1) {
                  w = w - this.arrowSpacer - UiStyle.halfRampLength;
               }
            }

            this.hitRects[i] = new int[]{x, this.y, w, marginImage.getHeight()};
            tx += this.iconSpacer + this.iconWidth;
         }
      }

   }

   /**
    * Ignored during screen transitions. Key -4 scrolls forward and -3 back; any other key is not
    * consumed.
    */
   public final boolean canSelect(int gameKey) {
      if (AppController2.getInstance().isTransitioning()) {
         return false;
      } else {
         switch(gameKey) {
         case -4:
            return this.scroll(1);
         case -3:
            return this.scroll(-1);
         default:
            return false;
         }
      }
   }

   public final boolean canShow(int gameKey) {
      return false;
   }

   /**
    * A suspended bar swallows every tap. With icons, a tap on another tab jumps to it, while a tap
    * on the current tab counts only on one of its arrows; anything else there continues the loop
    * without being marked handled. Without icons, taps within arrowClickWidth of either edge
    * scroll; on a 240-pixel screen with the default 60, x from 0 to 60 goes back and 180 to 240
    * goes forward.
    */
   public final boolean onPointerReleased(int action, int gameKey, int x, int y) {
      if (this.suspended) {
         return true;
      } else {
         int tx = TextUtil.toLocalX(x, 0);
         boolean handled = false;
         int i;
         if (ConfigManager.getInstance().getCommunityBoolean(this.selected, "displayIconsInCommunityBar", true)) {
            for(i = 0; i < this.hitRects.length; ++i) {
               if (this.hitRects[i] != null && tx >= this.hitRects[i][0] && tx <= this.hitRects[i][0] + this.hitRects[i][2] && y >= this.hitRects[i][1] && y <= this.hitRects[i][1] + this.hitRects[i][3]) {
                  if (i == AppController2.getInstance().getCurrentCommunity()) {
                     if (y >= this.arrowBounds[i][2] && y <= this.arrowBounds[i][2] + this.arrowBounds[i][4]) {
                        if (this.arrowBounds[i][0] != -1 && tx >= this.arrowBounds[i][0] && tx <= this.arrowBounds[i][0] + this.arrowBounds[i][3]) {
                           this.scroll(-1);
                        } else if (this.arrowBounds[i][1] != -1 && tx >= this.arrowBounds[i][1] && tx <= this.arrowBounds[i][1] + this.arrowBounds[i][3]) {
                           this.scroll(1);
                        } else {
                           continue;
                        }
                     } else {
                        continue;
                     }
                  } else {
                     this.scrollTo(i);
                  }

                  handled = true;
               }
            }
         } else if (y >= this.y && y <= this.y + this.getHeight2()) {
            if (tx >= 0 && tx <= this.arrowClickWidth) {
               this.scroll(-1);
               handled = true;
            } else if (tx >= UiStyle.screenWidth - this.arrowClickWidth && tx <= UiStyle.screenWidth) {
               this.scroll(1);
               handled = true;
            }
         }

         return handled;
      }
   }

   /**
    * Landscape and portrait use different background images, so a flip forces a reload.
    */
   public final void layout() {
      super.layout();
      if (this.lastLong ^ UiStyle.landscape) {
         loadBackgrounds();
         this.lastLong = UiStyle.landscape;
      }

   }

   public final void suspend() {
      this.suspended = true;
   }

   public final void resume() {
      this.suspended = false;
   }
}
