package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Item containing a bit of text of a certain Font
 *
 */
public class TextItem extends Widget
{

    protected Font font;
    protected String text;
    protected int alignment = 0;

    private int offsetX = 0;
    private int offsetY = 0;

    /**
     *  A bit field, used to indicate various properties of this item:
     *  <ul>
     *  <li>1: enable scaling of offset (see {@link #disableScaling()});
     *  <li>2: selected (see {@link #markSelected()}).
     *  </ul>
     */
    private int flags = 1;

    // Setters

    public void setFont(final Font value)
    {
        font = value;
    }

    public void setText(final String value)
    {
        text = value;
    }

    public final void setAlignment(final int value)
    {
        alignment = value;
    }

    public final void setOffset(final int x, final int y)
    {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Disables scaling of the horizontal offset.
     */
    public final void disableScaling()
    {
        // Clears only bit 1, so the selected bit is kept.
        flags &= ~(1);
    }

    public final void markSelected()
    {
        flags |= (2);
    }

    public final boolean isSelected()
    {
        return (flags & 2) != 0;
    }

    // Getters

    protected final int getScaledOffsetX()
    {
        // Only the horizontal offset is scaled. getOffsetY always returns the raw value.
        if( (flags & 0x1) != 0 )
        {
            return scale(offsetX);
        }
        return offsetX;
    }

    protected final int getOffsetY()
    {
        return offsetY;
    }

    public final Font getFont()
    {
        return font;
    }

    public final String getText()
    {
        return text;
    }

}// end TextItem
