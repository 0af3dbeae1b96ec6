/*
 * Abstract base for carousel-style widgets that keeps cell size, gap, count, offset and an active
 * flag; subclasses supply select, and isEnabled reports the active flag.
 */
package unnamed;

public abstract class SelectorItem extends Widget implements CarouselControl {
   protected int cellSize;
   protected int gap;
   protected int count;
   protected boolean active;
   protected int offset;


   public abstract boolean select(int index);

   public void setOffset(int offset) {
      this.offset = offset;
   }

   public final boolean isEnabled() {
      return this.active;
   }
}
