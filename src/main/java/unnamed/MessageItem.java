/*
 * Renders one conversation line: an optional header row with a sender title and a formatted time,
 * a word-wrapped body, an optional background fill and a one-pixel divider row at the top. The
 * six-argument constructor builds the header form, and the three-argument one builds a body-only
 * line styled by type. Both read the background colour and transparency from community settings
 * keyed by msgId. layout() reads the width given by setWidth() to shrink an over-long title, and
 * paint() positions header, time and body on each call, mirroring them for right-to-left text.
 * Selected body text drives the actions started from isEnabled(), which the pointer handlers call.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageItem extends Widget implements SelectableItem, Enableable {
   private int msgId;
   private static Font titleFont = UiStyle.smallFont;
   private static Font timeFont = UiStyle.smallFont;
   private static Font bodyFont = UiStyle.mediumFont;
   private static Font systemFont = UiStyle.mediumItalicFont;
   private static Font errorFont = UiStyle.mediumBoldFont;
   private static Font ownFont = UiStyle.mediumItalicFont;
   /**
    * Width of one space in the title font; it separates the title from the time.
    */
   private static int spaceWidth = titleFont.stringWidth(" ");
   /**
    * The left column reserved before the header and the body.
    */
   private static int margin = UiStyle.avatarWidth;
   private static int gap = 4;
   private static int paddingTop2 = 2;
   private static int paddingBottom2 = 2;
   private boolean hasHeader;
   private ScrollingLabel header;
   private ScrollingLabel timestamp2;
   private WrappedTextView body;
   private boolean highlight;
   private boolean showDivider;
   private int bgColor;
   private int bgTransparencyPercent;
   private int bgAlpha;

   public MessageItem(
      int msgId, String title, boolean highlight, long time, String text, int type
   ) {
      this.msgId = msgId;
      this.header = new ScrollingLabel();
      this.header.validate();
      this.header.setTextColor(15269888);
      this.header.setFont(titleFont);
      this.header.setText(title);
      this.timestamp2 = new ScrollingLabel();
      this.timestamp2.validate();
      this.timestamp2.setFitWidth(true);
      this.timestamp2.setTextColor(8421504);
      this.timestamp2.setFont(timeFont);
      this.timestamp2.setText(Strings.formatTime(time));
      this.body = new WrappedTextView(msgId);
      this.body.validate();
      this.body.enableSelection();
      // The community setting defaults to true, so the body's dividers are hidden unless the
      // setting is false.
      if (ConfigManager.getInstance()
         .getCommunityBoolean(msgId, "disablePhoneNumberUnderline", true)) {
         this.body.hideDividers();
      }

      // Type 8 gets its own colour and the italic font; every other type uses the plain body
      // style.
      if (type != 8) {
         this.body.setTextColor(0);
         this.body.setFont(bodyFont);
      } else {
         this.body.setTextColor(126);
         this.body.setFont(ownFont);
      }

      this.body.setText(text);
      this.hasHeader = true;
      this.highlight = highlight;
      this.showDivider = true;
      this.loadSettings();
   }

   public MessageItem(int msgId, String text, int type) {
      this.msgId = msgId;
      this.body = new WrappedTextView(msgId);
      this.body.validate();
      this.body.setText(text);
      // -1 and -2 select the system and error styles; 128 and 256 share the colour and font of
      // unknown types, and unknown types also get their number prefixed, so type 5 with "hello"
      // shows "[5] hello".
      if (type == -1) {
         this.body.setTextColor(0);
         this.body.setFont(systemFont);
      } else if (type == -2) {
         this.body.setTextColor(15269888);
         this.body.setFont(errorFont);
      } else if (type != 256 && type != 128) {
         new StringBuffer().append("Strange - unknown message type while creating a ConversationMessage. mType: ").append(type).toString();
         this.body.setTextColor(126);
         this.body.setFont(errorFont);
         this.body.setText("[" + type + "] " + text);
      } else {
         this.body.setTextColor(126);
         this.body.setFont(errorFont);
      }

      this.hasHeader = false;
      this.showDivider = true;
      this.loadSettings();
   }

   private void loadSettings() {
      this.bgTransparencyPercent = ConfigManager.getInstance().getCommunityInt(this.msgId, "ImBackgroundTransparencyPercent", 100);
      this.bgColor = ConfigManager.getInstance().getCommunityHexInt(this.msgId, "ImBackgroundColorTalker", "FFFFFF");
      // Below 100 percent the percentage becomes an alpha byte above the RGB: 50 percent gives
      // 50*255/100 = 127, so the default FFFFFF becomes 7FFFFFFF; at 100 the colour stays plain
      // RGB.
      if (this.bgTransparencyPercent < 100) {
         this.bgAlpha = this.bgTransparencyPercent
            * 255
            / 100;
         this.bgColor = this.bgAlpha << 24 | this.bgColor;
      }
   }

   public final int getHeight2() {
      // 2 pixels of top padding, the title font height when there is a header, the body, 2 pixels
      // of bottom padding and one row for the divider at the item's top.
      return paddingTop2
         + (this.hasHeader ? this.header.getFontHeight() : 0)
         + this.body.getHeight2()
         + paddingBottom2
         + 1;
   }

   public final void setWidth(int width) {
      super.setWidth(width);
      // The body width leaves room for the margin column and the gap.
      this.body.setWidth(width - (margin + gap));
   }

   public final void layout() {
      if (this.hasHeader) {
         this.header.setFitWidth(true);
         this.header.layout();
         this.timestamp2.layout();
         // Space left for the title after margin, time, a space and the gap; with width 240,
         // margin 40, time 50, space 3 and gap 4 this is 143, and a wider title is switched to a
         // fixed 143-pixel width.
         int available = super.width
            - (
               margin
                  + this.timestamp2.getWidth2()
                  + spaceWidth
                  + gap
            );
         if (this.header.getWidth2() > available) {
            this.header.setFitWidth(false);
            this.header.setWidth(available);
            this.header.layout();
         }
      }

      this.body.layout();
   }

   public final void paint(Graphics graphics) {
      if (this.highlight) {
         // At exactly 100 percent a plain fill is enough; lower values need drawRGB with
         // processAlpha true because setColor ignores alpha. Both fills start one row below y,
         // leaving the divider row.
         if (this.bgTransparencyPercent == 100) {
            graphics.setColor(this.bgColor);
            graphics.fillRect(
               super.x, super.y + 1, UiStyle.screenWidth, this.getHeight2() - 1
            );
         } else {
            // translucent background is drawn as an ARGB pixel block
            int[] pixels = new int[(this.getHeight2() - 1)
               * UiStyle.screenWidth];
            int[] row = new int[UiStyle.screenWidth];

            int index;
            for (index = 0; index < row.length; ++index) {
               row[index] = this.bgColor;
            }

            // One row of the colour is copied into each of the getHeight2() - 1 rows, so the block
            // matches the height below the divider row.
            for (index = 0; index < this.getHeight2() - 1; ++index) {
               System.arraycopy(row, 0, pixels, row.length * index, row.length);
            }

            graphics.drawRGB(
               pixels,
               0,
               UiStyle.screenWidth,
               super.x,
               super.y + 1,
               UiStyle.screenWidth,
               this.getHeight2() - 1,
               true
            );
         }
      }

      int left = super.x + margin;
      int top = super.y + paddingTop2;
      if (this.hasHeader) {
         // The title plus a space, followed by the time, is mirrored as one run; the time starts
         // right after the space.
         int headerWidth = this.header.getTextWidth() + spaceWidth;
         int headerLeft = TextUtil.mirrorX(
            left, headerWidth + this.timestamp2.getTextWidth()
         );
         this.header.setPosition(headerLeft, top);
         this.header.paint(graphics);
         this.timestamp2.setPosition(headerLeft + headerWidth, top);
         this.timestamp2.paint(graphics);
         top += this.header.getHeight2();
      }

      int bodyLeft = TextUtil.mirrorX(left, this.body.getWidth2());
      this.body.setPosition(bodyLeft, top);
      this.body.paint(graphics);
      // The divider row at y is painted only when the item is not highlighted.
      if (this.showDivider) {
         if (!this.highlight) {
            graphics.setColor(16777215);
            graphics.fillRect(super.x, super.y, UiStyle.screenWidth, 1);
         }
      }
   }

   public static int getLineHeight() {
      return bodyFont.getHeight();
   }

   public final boolean isEnabled() {
      String selected;
      // Acts only when body text is selected: a messenger ID starts action 24 with it, and any
      // other text opens a contact menu (code 26) with that text and style 1. Returns false in
      // every case.
      if ((selected = this.body.getSelectedText()) != null) {
         if (TextUtil.isMessengerId(this.msgId, selected)) {
            UiAction.runAction(
               new ActionTask(this.msgId, 24, selected)
            );
         } else {
            Hashtable params;
            (params = new Hashtable()).put("text", selected);
            params.put("style", new Integer(1));
            UiAction.runAction(
               new ContactMenu(26, params, this.msgId)
            );
         }
      }

      return false;
   }

   public final String getText() {
      String selected = this.body.getSelectedText();
      return selected;
   }

   public final void setHidden(boolean hidden) {
      super.setHidden(hidden);
      this.body.setHidden(hidden);
   }

   public final void setFocused(boolean focused) {
      super.focused = focused;
   }

   public final boolean canSelect(int value) {
      if (this.body.canSelect(value)) {
         return true;
      }

      return false;
   }

   public final boolean canShow(int value) {
      return false;
   }

   public final boolean isChecked() {
      return false;
   }

   public final boolean isEmpty() {
      return this.body.isEmpty();
   }

   public final boolean isSelected() {
      return this.body.isSelected();
   }

   public final void refresh() {
      this.body.refresh();
   }

   public final void reset() {
      this.body.reset();
   }

   public final boolean onPointerReleased(int pressX, int pressY, int pointerX, int pointerY) {
      boolean handled = false;
      // selectAt runs first so the selection is current; when the item reports hidden and the tap
      // hit body text, the selection's action runs and the event counts as handled, otherwise the
      // base handler decides.
      boolean hit = this.body.selectAt(pointerX, pointerY);
      if (this.isHidden() && hit) {
         this.isEnabled();
         handled = true;
      } else {
         handled = super.onPointerReleased(pressX, pressY, pointerX, pointerY);
      }

      return handled;
   }

   public final boolean onPointerDragged(int pressX, int pressY, int pointerX, int pointerY) {
      // Every drag event runs the selection action and is reported as handled.
      this.isEnabled();
      return true;
   }
}
