/*
 * Draws a horizontal strip of icons from a Section and tracks the selected one, with an optional
 * scrolling label under it. Bits of section.getIndex() set its behaviour once in the constructor.
 * If all the icons do not fit, the strip switches to scroll mode: it draws wave icons at both
 * edges and shows an odd-sized window of items centred on the selection where possible. Key codes
 * -3 and -4 move the selection through hasPendingAt. The section gets this strip as its handler
 * and is reset or refreshed when focus changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemStrip extends Widget implements Checkable, IndexPredicate {
   private Section section;
   private ItemStrip parent;
   private int selectedIndex;
   /**
    * This holds the index before the last move, and is written only by strips with the notify bit
    * set.
    */
   private int committed;
   private int styleIndex;
   private boolean hasLabel;
   private boolean highlightEdges;
   private boolean wrap;
   private boolean notifies;
   private boolean locked;
   private ScrollingLabel labelText;
   /**
    * contentOffset is the inset on each side of the content area; updateLayout recomputes it
    * together with maxWidth.
    */
   private int contentOffset;


   public final void setLabelAlign(int align) {
      // labelText exists only when the label bit is set, so without the guard this would hit null.
      if(this.hasLabel) {
         this.labelText.setColor(align);
      }
   }

   public final boolean selectNext() {
      // An empty section never moves. Without wrap, the move stops at the last item; from -1 (no
      // selection), the first step selects 0.
      if(this.section.getCount() > 0) {
         int ni = this.selectedIndex + 1;
         // With wrap on, the index goes through StringUtil.wrapIndex and the move always counts as
         // done.
         if(this.wrap) {
            this.select(StringUtil.wrapIndex(ni, this.section.getCount()));
            return true;
         }

         if(ni < this.section.getCount()) {
            this.select(ni);
            return true;
         }
      }

      return false;
   }

   public final boolean selectPrevious() {
      if(this.section.getCount() > 0) {
         int ni = this.selectedIndex - 1;
         if(this.wrap) {
            this.select(StringUtil.wrapIndex(ni, this.section.getCount()));
            return true;
         }

         // Without wrap, going back from 0 or from -1 fails and leaves the selection as it was.
         if(ni >= 0) {
            this.select(ni);
            return true;
         }
      }

      return false;
   }

   public final int getSelected() {
      return this.selectedIndex;
   }

   public final int getCommitted() {
      return this.committed;
   }

   public final void select(int index) {
      // Only a negative index or an empty section clears the selection to -1.
      if(index >= 0 && this.section.getCount() > 0) {
         this.selectedIndex = index;
         if(this.hasLabel) {
            this.labelText.setText(this.section.getLabel(index));
         }
      } else {
         this.selectedIndex = -1;
      }

   }

   public final void setSelected(boolean selected) {
      boolean oldSelected = this.selected;
      super.setSelected(selected);
      // This acts only on a change of focus, so calling it again with the same value does not
      // reset or refresh the section again.
      if(selected && !oldSelected) {
         this.section.reset();
      } else if(!selected && oldSelected) {
         this.section.refresh();
      }

   }

   public final void setData(Object data) {
      this.section.setData(data);
   }

   public final int getHeight2() {
      // The height is the top offset plus the row height (capacity), plus the label gap and label
      // height when there is a label, plus the bottom offset; it is 0 until the section has items.
      return this.hasItems()?Theme.tabOffsets[this.styleIndex] + this.section.getCapacity() + (this.hasLabel?Theme.tabIndices[this.styleIndex] + this.labelText.getHeight2():0) + Theme.buttonOffsets[this.styleIndex]:0;
   }

   public final boolean isFocusable() {
      // A locked strip never takes focus, yet paintLayer still highlights its selection.
      return !this.locked && this.hasItems();
   }

   public final boolean hasItems() {
      return this.section.isDone();
   }

   public final void paint(Graphics g) {
      this.paintLayer(g, 0);
   }

   public final void paintLayer(Graphics g, int layer) {
      if(this.hasItems()) {
         // The layout is recomputed on every paint because the item count can change after
         // setWidth.
         this.updateLayout();
         if(this.hasLabel) {
            this.labelText.setScrolling(this.selected);
         }

         if(layer == 1) {
            if(this.hasLabel && this.selected && this.labelText.needsScroll()) {
               g.setColor(Theme.switchColors[this.styleIndex]);
               this.labelText.fillBackground(g);
               this.labelText.paintLayer(g, layer);
            }
         } else {
            g.setColor(Theme.switchColors[this.styleIndex]);
            g.fillRect(this.posX, this.posY, this.width, this.getHeight2());
            int skipped;
            if(this.needsScroll()) {
               // `skipped` first holds the y of the wave icons, which are centred in the item row;
               // it is reused below as the item width.
               skipped = this.posY + Theme.tabOffsets[this.styleIndex] + (this.section.getSize() - Theme.waveLength) / 2;
               g.setColor(Theme.disabledColors[this.styleIndex]);
               Painter.drawIcon(g, this.posX + Theme.labelOffsets[this.styleIndex], skipped, Theme.waveRight);
               // waveRight is drawn at the left edge and waveLeft just past the right end of the
               // content.
               Painter.drawIcon(g, this.posX + this.contentOffset + this.maxWidth + Theme.labelOffsetsAlt[this.styleIndex], skipped, Theme.waveLeft);
            }

            skipped = this.section.getSize();
            int selectionColumn = this.section.getCapacity();
            int fitting;
            // When scrolling, show an odd number of items so the selection can sit in the middle
            int displayedItems = this.needsScroll()?(((fitting = this.maxWidth / this.section.getSize()) & 1) == 0?fitting - 1:fitting):this.section.getCount();
            // If not even one item fits, fitting is 0 and the count becomes -1, which is clamped
            // to 0.
            if(displayedItems < 0) {
               displayedItems = 0;
            }

            // The leftover width is split into equal gaps, including both ends. For example,
            // maxWidth 200 with 5 items of 30 gives 50/6 = 8; the block is 182 wide, so drawing
            // starts 9 px in.
            int itemGap = (this.maxWidth - displayedItems * skipped) / (displayedItems + 1);
            int firstThing = this.posX + this.contentOffset + (this.maxWidth - ((skipped + itemGap) * displayedItems - itemGap)) / 2;
            int y = this.posY + Theme.tabOffsets[this.styleIndex];
            int selectionEnd1;
            // selectionEnd2 is the section index shown in the first slot. selectionEnd1 is
            // negative when the selection is near the start, 0 when it can sit mid-window, and
            // positive near the end; the label is placed by this sign.
            int selectionEnd2 = 0;
            int step = displayedItems / 2;
            if((displayedItems & 1) == 0) {
               // An even count happens only without scrolling, so the window stays at 0. For 4
               // items, selection 2 or 3 gives 1, which places the label to the left of the item.
               selectionEnd1 = this.selectedIndex >= step?1:-1;
            } else {
               // With 10 items, 5 shown and step 2: selection 1 gives -1 and window 0; selection 4
               // gives window 2..6 and 0; selection 8 caps the window at 5 and keeps 6.
               selectionEnd1 = this.selectedIndex - step;
               if(this.selectedIndex > step) {
                  if((selectionEnd2 = this.selectedIndex - step) > this.section.getCount() - displayedItems) {
                     selectionEnd2 = this.section.getCount() - displayedItems;
                  } else {
                     selectionEnd1 = 0;
                  }
               }
            }

            int dX = 0;

            for(int i = 0; i < displayedItems; ++i) {
               int xPos = firstThing + i * (skipped + itemGap);
               // The slot is highlighted only while the strip is focused or locked, and only if
               // its section index is the selection.
               boolean highlight = (this.locked || this.selected) && i + selectionEnd2 == this.selectedIndex;
               if(highlight) {
                  dX = xPos;
               }

               // Edge highlighting fills the cell and marks its four corner pixels in the second
               // grid colour.
               if(this.highlightEdges && highlight) {
                  g.setColor(Theme.gridColors[this.styleIndex][0]);
                  g.fillRect(xPos, y, skipped, selectionColumn);
                  g.setColor(Theme.gridColors[this.styleIndex][1]);
                  g.fillRect(xPos, y, 1, 1);
                  g.fillRect(xPos + skipped - 1, y, 1, 1);
                  g.fillRect(xPos, y + selectionColumn - 1, 1, 1);
                  g.fillRect(xPos + skipped - 1, y + selectionColumn - 1, 1, 1);
               }

               Image icon = this.section.getIcon(i + selectionEnd2, highlight);
               if(icon != null) {
                  g.drawImage(icon, xPos + skipped / 2, y + selectionColumn / 2, 3);
               }
            }

            if(this.hasLabel && this.selected) {
               int h = y + (this.section.getCapacity() + Theme.tabIndices[this.styleIndex]);
               int alignment = 0;
               int marginCode = 0;
               // The label runs from the selected item to the right end of the content.
               if(selectionEnd1 < 0) {
                  alignment = 0;
                  firstThing = dX;
                  marginCode = 0;
                  skipped = this.posX + this.contentOffset + this.maxWidth - firstThing;
               } else if(selectionEnd1 == 0) {
                  alignment = 1;
                  marginCode = 0;
                  firstThing = this.posX + this.contentOffset;
                  skipped = this.maxWidth;
               } else {
                  alignment = 2;
                  marginCode = 0;
                  firstThing = this.posX + this.contentOffset;
                  // The label runs from the content's left edge to the selected item's right edge;
                  // `skipped` is still the item width here.
                  skipped = dX + skipped - firstThing;
               }

               this.labelText.setAlignment(alignment, marginCode);
               this.labelText.setWidth(skipped);
               this.labelText.setPosition(firstThing, h);
               this.labelText.paint(g);
            }
         }

         // While the label scrolls, a repaint effect is scheduled after the scroll delay.
         if(this.hasLabel && this.selected && this.labelText.needsScroll()) {
            ScreenManager.getInstance().addEffect(ScrollingLabel.scrollDelay, this);
         }

      }
   }

   public final boolean hasPendingAt(int keyStates) {
      if(this.hasItems()) {
         boolean changed = false;
         int lastSelected = this.selectedIndex;
         // Other key codes are ignored and return false.
         if(keyStates == -3) {
            changed = this.selectPrevious();
         } else if(keyStates == -4) {
            changed = this.selectNext();
         }

         if(changed) {
            // A notifying strip records the previous index and calls section.isEnabled with the
            // new one on every move, ignoring the result.
            if(this.notifies) {
               this.committed = lastSelected;
               this.section.isEnabled(this.selectedIndex);
            }

            return true;
         }
      }

      return false;
   }

   public final boolean isAvailable(int actionId) {
      return false;
   }

   public final boolean isChecked() {
      // A notifying strip already reported the move, so activation returns false; other strips ask
      // the section about the current selection.
      return !this.notifies?this.section.isEnabled(this.selectedIndex):false;
   }

   public final void setWidth(int newWidth) {
      super.setWidth(newWidth);
      this.updateLayout();
   }

   private void updateLayout() {
      if(this.needsScroll()) {
         // Scroll mode reserves room on each side for the wave icons and their spacing.
         this.contentOffset = Theme.labelOffsets[this.styleIndex] + Theme.waveSteps + Theme.labelOffsetsAlt[this.styleIndex];
      } else {
         this.contentOffset = Theme.buttonGaps[this.styleIndex];
      }

      // The offset applies on both sides; for example, width 176 with offset 4 gives maxWidth 168.
      this.maxWidth = this.width - (this.contentOffset << 1);
   }

   private boolean needsScroll() {
      // Scrolling starts when the total icon width exceeds the width less two button gaps. For
      // example, 6 items of 30 px (180) against 176 - 8 = 168 scrolls.
      return this.section.getCount() * this.section.getSize() <= this.width - (Theme.buttonGaps[this.styleIndex] << 1)?false:true;
   }

   public final void setParent(ItemStrip parent) {
      this.parent = parent;
   }

   public final ItemStrip getParent2() {
      return this.parent;
   }

   public ItemStrip(Section section) {
      this.section = section;
      // Bit 1 turns on the label, 2 wrap, 8 notify and 16 locked; bit 4 selects style 1 with edge
      // highlighting.
      this.hasLabel = (section.getIndex() & 1) != 0;
      this.wrap = (section.getIndex() & 2) != 0;
      this.notifies = (section.getIndex() & 8) != 0;
      this.locked = (section.getIndex() & 16) != 0;
      if((section.getIndex() & 4) != 0) {
         this.styleIndex = 1;
         this.highlightEdges = true;
      } else {
         this.styleIndex = 0;
         this.highlightEdges = false;
      }

      if(this.hasLabel) {
         this.labelText = new ScrollingLabel();
         this.labelText.setVisible(true);
         this.labelText.setFont(Theme.fontStyles[this.styleIndex]);
         this.labelText.setColor(Theme.toggleColors[this.styleIndex]);
      }

      this.committed = -1;
      this.selectedIndex = -1;
      // This registers the strip with the section.
      section.setHandler(this);
   }
}
