package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Header item shown at the top of a screen.
 * <p>
 * With touch layout (see {@link UiStyle#layoutMode} 1) the item consists of a header image. Otherwise it shows
 * a {@link ScrollingLabel} with the community's display name on a colored background.
 */
public final class HeaderItem extends Widget
{
    /**
     * Read once when the class loads. Later changes to UiStyle.layoutMode are not seen.
     */
    private static boolean touchLayout = UiStyle.layoutMode == 1 ;

    // static fields

    private static Image headerImage = null;

    // instance fields

    private ScrollingLabel contentItem;
    private int contactId;
    private boolean longHeaderLoaded = false;

    public HeaderItem(final int screenId)
    {
        contactId = screenId;

        if( touchLayout )
        {
            if( headerImage == null )
            {
                if( UiStyle.landscape )
                {
                    headerImage = UiStyle.loadImage("header_long.png");
                    // The image is static but this flag is per instance. An instance created after
                    // the image was loaded starts with false.
                    longHeaderLoaded = true;
                }
                else
                {
                    headerImage = UiStyle.loadImage("header.png");
                }
            }
        }
        else
        {
            contentItem = new ScrollingLabel();
            contentItem.setFont(UiStyle.titleFont);
            contentItem.setAlignment(0);
            contentItem.setOffset(1,0);
            contentItem.setPadding(UiStyle.titleBarMarginLeft, UiStyle.titleMarginTop, UiStyle.titleMarginRight, UiStyle.titleMarginBottom);
            contentItem.validate();

            // -1 has no community, so a fixed message is shown instead of a display name.
            if( screenId == -1 )
            {
                contentItem.setText( Strings.get(0) );
            }
            else
            {
                final ScrollingLabel scrollItem = contentItem;
                scrollItem.setText( AppController2.getInstance().getCommunityState(screenId).getTitle() );
            }
        }
    }

    public final int getHeight2()
    {
        if( touchLayout )
        {
            return headerImage.getHeight();
        }
        // Includes the separator line drawn below the label.
        return contentItem.getHeight2() + UiStyle.conversationBarGap;
    }

    public final void setWidth(final int value)
    {
        super.setWidth(value);
        if( !touchLayout )
        {
            contentItem.setWidth(value);
        }
    }

    public final void paint(final Graphics g)
    {
        if( touchLayout )
        {
            g.drawImage(headerImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.setColor(UiStyle.titleBackground);
            g.fillRect(x, y, width, this.getHeight2());
            contentItem.setPosition(x, y);

            contentItem.paint(g);

            // The separator fills the bottom conversationBarGap pixels of the header.
            ConversationItem.drawBackground(g, x, y + getHeight2 () - UiStyle.conversationBarGap, contactId, false,false);
        }
    }

    public final void layout()
    {
        super.layout();

        // True when the loaded image variant no longer matches UiStyle.landscape. The shared
        // image is then reloaded to match.
        if( longHeaderLoaded ^ UiStyle.landscape )
        {
            if( UiStyle.landscape )
            {
                headerImage = UiStyle.loadImage("header_long.png");
            }
            else
            {
                headerImage = UiStyle.loadImage("header.png");
            }
            longHeaderLoaded = UiStyle.landscape;
        }
    }

}// end HeaderItem
