/*
 * Holds the font, text, alignment and pixel offsets a label widget is drawn with, plus a flag word
 * that paint code reads through the protected getters. The x offset comes back passed through
 * Widget.mirrorAlignment while flag bit value 1 is set, which it is from construction.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class LabelItem extends Widget {
  protected Font   font;
  protected String text;
  protected int    alignment = 0;
  private int offsetX = 0;
  private int offsetY = 0;
  // bit 1: mirror the x offset, bit 2: highlight
  private int flags = 1;
  
  public void setFont(Font font) { this.font = font; }

  public void setText(String text) { this.text = text; }
  
  public final void setAlignment(int alignment) { this.alignment = alignment; }
  
  /**
   * Both offsets are stored as given; the x value is mirrored only when read back.
   */
  public final void setOffset(int left, int top) { offsetX = left; offsetY = top; }

  public final void clearHighlight() {
    flags &= ~1;
  }

  public final void setHighlight() {
    flags |= 2;
  }

  /**
   * Tests bit value 2, the bit setHighlight sets.
   */
  public final boolean isHighlight() {
    if ((flags & 2) != 0) {
      return true;
    }
    return false;
  }
    
  /**
   * With flags starting at 1, a new label returns the mirrored offset until clearHighlight drops
   * bit value 1.
   */
  protected final int getOffsetX() {
    if ((flags & 1) != 0) {
      return Widget.mirrorAlignment(offsetX);
    }
    return offsetX;
  }
  
  protected final int getOffsetY() { return offsetY; }
  
  public final Font getFont() { return font; }
  
  public final String getText() { return text; }
  
  
  /** The text colour; it is kept in the alignment field that the paint code reads. */
  public final void setTextColor(int color) { this.alignment = color; }

}
