/*
 * Draws a square checkbox with a wrapped text label beside it, and flips its checked flag on taps,
 * drags or isEnabled(). Width and padding set on the item are passed on to the label. getHeight2()
 * reads the label's content height, so it reflects the label's last layout. paint() positions the
 * label again on each call and mirrors both box and label when the text direction is
 * right-to-left. The pointer handlers notify the inherited listener with 0 for checked and 1 for
 * unchecked.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckItem extends Widget implements Enableable {
   private static Image checkmarkImage = UiStyle.loadImage("checkmark.png");
   private WrappedTextView label;
   /**
    * Fixed border colour pair used while the item is not hidden; checkedColors keeps the same
    * second entry but takes its first from the community colour in UiStyle.
    */
   private int[] bgColors = new int[]{11053224, 16777215};
   private int[] checkedColors;
   private boolean checked;

   public CheckItem(int communityId, boolean checked, String text) {
      this.checked = checked;
      this.label = new WrappedTextView(communityId);
      this.label.setFont(UiStyle.checkboxFont);
      this.label.validate();
      this.label.setTextColor(0);
      this.label.setText(text);
      super.focused = true;
      this.checkedColors = new int[]{UiStyle.getColor(communityId, 1), 16777215};
   }

   public final boolean isChecked() {
      return this.checked;
   }

   public final void setChecked(boolean checked) {
      this.checked = checked;
   }

   public final boolean isEnabled() {
      // Flips the checked state on every call and always reports true; unlike the pointer handlers
      // it does not notify the listener.
      this.checked = !this.checked;
      return true;
   }

   public final int getHeight2() {
      // The row is as tall as the larger of the box and the label text, plus spacers and padding;
      // a 16-pixel box beside 30 pixels of label text contributes 30.
      return UiStyle.checkboxSpacerVTop
         + Math.max(UiStyle.checkboxSize, this.label.getContentHeight())
         + UiStyle.checkboxSpacerVBottom
         + super.paddingTop
         + super.paddingBottom;
   }

   public final void setWidth(int width) {
      super.setWidth(width);
      // The label gets the width left after the box column and the horizontal spacer.
      this.label.setWidth(width - UiStyle.checkboxSize - UiStyle.checkboxSpacerH);
   }

   public final void setPadding(int left, int top, int right, int bottom) {
      super.setPadding(left, top, right, bottom);
      // Only the right padding reaches the label; the left and top offsets reach it through the
      // positions computed in paint().
      this.label.setPadding(0, 0, right, 0);
   }

   public final void layout() {
      this.label.layout();
   }

   public final void paint(Graphics graphics) {
      int left = super.x + super.paddingLeft;
      if (TextUtil.isRtl()) {
         // Mirrors the box across the screen: with a 240-pixel screen, left 10 and a 16-pixel box,
         // the box starts at 214.
         left = UiStyle.screenWidth - (left + UiStyle.checkboxSize);
      }

      int top = super.y + UiStyle.checkboxSpacerVTop + super.paddingTop;
      // vertical offset that centres the label's line against the box
      int labelOffset = Math.abs(UiStyle.checkboxSize - this.label.getLineHeight()) / 2;
      // When the item is hidden the border uses the community colour pair and the value 3 in place
      // of 1.
      GraphicsUtils.drawBorder(
         graphics,
         left,
         top,
         UiStyle.checkboxSize,
         UiStyle.checkboxSize,
         3,
         super.isHidden() ? 3 : 1,
         super.isHidden() ? this.checkedColors : this.bgColors
      );
      if (this.checked) {
         // Anchor 3 combines horizontal and vertical centring, so the image sits on the centre of
         // the box.
         graphics.drawImage(
            checkmarkImage, left + UiStyle.checkboxSize / 2, top + UiStyle.checkboxSize / 2, 3
         );
      }

      this.label.setPosition(left + UiStyle.checkboxSize + UiStyle.checkboxSpacerH, top + labelOffset);
      if (TextUtil.isRtl()) {
         // In right-to-left mode the label's right edge lands one spacer to the left of the
         // mirrored box.
         this.label
            .setPosition(
               UiStyle.screenWidth
                  - (
                     super.paddingLeft
                        + super.x
                        + UiStyle.checkboxSize
                        + UiStyle.checkboxSpacerH
                        + this.label.getWidth2()
                  ),
               top + labelOffset
            );
      }

      this.label.paint(graphics);
   }

   public final void setLabelAlign(int value) {
      // Passes the value to the label as its text colour.
      this.label.setTextColor(value);
   }

   public final boolean onPointerReleased(int pressX, int pressY, int pointerX, int pointerY) {
      if (this.isInCheckBox(pointerX)) {
         this.checked = !this.checked;
         if (super.listener != null) {
            // The listener receives 0 when the box has just become checked and 1 when it has just
            // become unchecked.
            super.listener.onValueChanged(super.timestamp, this.checked ? 0 : 1);
         }
      }

      return true;
   }

   public final boolean onPointerDragged(int pressX, int pressY, int pointerX, int pointerY) {
      if (this.isInCheckBox(pointerX)) {
         // Each drag event inside the box column toggles again, so a drag reporting several
         // positions there flips the state once per event.
         this.checked = !this.checked;
         if (super.listener != null) {
            super.listener.onValueChanged(super.timestamp, this.checked ? 0 : 1);
         }
      }

      return true;
   }

   private boolean isInCheckBox(int pointerX) {
      int left = super.x + super.paddingLeft;
      // Only the x coordinate is tested, inclusive at both ends, against the unmirrored box column
      // that starts at x + paddingLeft.
      if (pointerX >= left && pointerX <= left + UiStyle.checkboxSize) {
         return true;
      }

      return false;
   }
}
