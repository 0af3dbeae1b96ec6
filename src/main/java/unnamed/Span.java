/*
 * Pairs a target widget with an offset and a length.
 */
package unnamed;

public final class Span {
   Widget target;
   int offset;
   int length;
   public Span(Widget target, int offset, int length) {
      this.target = target;
      this.offset = offset;
      this.length = length;
   }
}
