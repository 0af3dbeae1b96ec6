/*
 * Mutable record of a start/end range with a kind, plus anchor, top, bottom and marker positions.
 * The no-argument constructor sets every position to -1 and the kind to 0. The three-argument
 * constructor leaves anchor, top, bottom and marker at Java's default of 0.
 */
package unnamed;

public final class ViewState {
   private int anchor;
   private int start;
   private int end;
   private int top;
   private int bottom;
   private int kind;
   private int marker;


   public ViewState(int start, int end, int kind) {
      this.start = start;
      this.end = end;
      this.kind = kind;
   }

   public ViewState() {
      this.anchor = -1;
      this.start = -1;
      this.end = -1;
      this.top = -1;
      this.bottom = -1;
      this.kind = 0;
      this.marker = -1;
   }

   public final int getStart() {
      return this.start;
   }

   public final int getEnd() {
      return this.end;
   }

   public final void setEnd(int end) {
      this.end = end;
   }

   public final int getKind() {
      return this.kind;
   }

   public final int getAnchor() {
      return this.anchor;
   }

   public final void setAnchor(int newAnchor) {
      this.anchor = newAnchor;
   }

   public final int getTop() {
      return this.top;
   }

   public final void setTop(int top) {
      this.top = top;
   }

   public final void setBottom(int bottom) {
      this.bottom = bottom;
   }

   public final int getBottom() {
      return this.bottom;
   }

   public final void setMarker(int marker) {
      this.marker = marker;
   }

   public final int getMarker() {
      return this.marker;
   }

   /**
    * Only kinds 3, 4 and 6 pass, so the default kind 0 from the no-argument constructor is
    * rejected.
    */
   public static boolean isKindValid(int kind) {
      return kind == 4 || kind == 3 || kind == 6;
   }
}
