/*
 * Abstract selector item adding protected flag, size, padding and spacing fields.
 */
package unnamed;

public abstract class FormItemBase extends SelectorItem
{
   protected boolean selected2;
   protected int width2;
   protected int height2;
   protected int padding;
   protected int spacing;
}
