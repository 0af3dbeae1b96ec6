/*
 * Builds and paints one page's backdrop from a numeric type. apply is called with the page's
 * content widget and turns the type into a fill color, an optional watermark and shadow image, a
 * Renderable stored in background, and sometimes padding on the widget. paint then replays those
 * choices inside a clipped rectangle, so apply must run before paint or nothing is drawn. Colors
 * and images come from StyleManager, keyed by the page id, where -1 selects the general settings.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageBackground
{
    /**
     * Selects which blocks of apply run. Values 1 to 9 are handled; any other value leaves every
     * flag false, so paint draws nothing.
     */
    private int type;

    /**
     * Community index for StyleManager lookups. With -1, apply skips the community watermark and
     * shadow and takes colors from the general row.
     */
    private int pageId;

    private boolean hasFill;
    private boolean hasWatermark;
    private boolean hasShadow;

    private int color;
    private Image shadow;
    private Image watermark;
    /**
     * Set by apply to a Scrollbar when colorScheme is 1 and to a ContactSeparator otherwise; type
     * 2 never assigns it, and paint does not draw it.
     */
    public  Renderable background;

    /**
     * Copied once when this class is initialized, so it keeps StyleManager.notificationColor as it
     * was at that moment.
     */
    private static int defaultColor = StyleManager.notificationColor;

    public PageBackground(int pageId, int type)
    {
        this.pageId = pageId;
        this.type   = type;
    }

    /**
     * The type checks are separate ifs, so one type can pass several blocks; type 3 runs the 1/2/3
     * block, then the 1/3 block, then the padding block.
     */
    public final void apply(Widget content)
    {
        if (type == 9)
        {
            hasFill = true;
            color   = ConfigurationManager.getInstance().getHexInt("CommSelScreenBackgroundColor", 0xefffff);

            if (StyleManager.colorScheme == 1) {
                hasShadow  = true;
                shadow     = StyleManager.loadImage("shadow.png");
                background = new Scrollbar(pageId);
            }
            else
                background = new ContactSeparator(pageId);
                
            // Bottom padding equals the shadow height, so content stays above the shadow that
            // paint puts over the soft-key bar; with no shadow image it is 0.
            content.setPadding(0, 0, 0, shadow != null ? shadow.getHeight() : 0);
        }
        
        if (type == 1 || type == 2 || type == 3)
        {
            hasFill = true;
            color   = StyleManager.getColor(pageId, 0);

            if (pageId != -1)
            {
                if (StyleManager.colorScheme == 1) {
                    hasWatermark = ConfigurationManager.getInstance().getCommunityBoolean(pageId, "showWatermark", false);

                    if (hasWatermark)
                        watermark = StyleManager.loadImageAt(pageId, "watermark.png");

                    hasShadow = true;
                    shadow    = StyleManager.loadImageAt(pageId, "shadow.png");
                }
            }
        }

        if (type == 1 || type == 3)
        {
            if (StyleManager.colorScheme == 1)
                background = new Scrollbar(pageId);
            else
                background = new ContactSeparator(pageId);
        }

        if (type == 3)
        {
            // Side padding is leftMargin, 12 pixels on the fixed 240-wide screen.
            content.setPadding(StyleManager.leftMargin, 0, StyleManager.leftMargin, 0);
        }
        
        if (type == 4 || type == 5)
        {
            hasFill = true;
            color   = 0xffffff;

            if (StyleManager.colorScheme == 1)
                background = new Scrollbar(-1);
            else
                background = new ContactSeparator(-1);
        }
        
        if (type == 6)
        {
            hasFill = true;
            color   = 0xffffff;

            if (StyleManager.colorScheme == 1)
                background = new Scrollbar(-1);
            else
            {
                background = new ContactSeparator();
                ((ContactSeparator) background).color = defaultColor;
            }
        }
        
        if (type == 7)
        {
            hasFill = true;
            if (StyleManager.colorScheme == 1)
            {
                color   = StyleManager.getColor(pageId, 0);

                background = new Scrollbar(pageId);
            }
            else
            {
                color = StyleManager.getColor(-1, 0);

                background = new ContactSeparator(-1);
            }
        }
        
        if (type == 8)
        {
            hasFill = true;
            
            if (StyleManager.colorScheme == 1)
            {
                color   = StyleManager.getColor(pageId, 5);

                background = new Scrollbar(pageId);
            }
            else
            {
                color = StyleManager.getColor(-1, 5);

                background = new ContactSeparator(-1);
            }
        }
    }
    
    public final void paint(Graphics g, int x, int y, int w, int h)
    {
        // The caller's clip is saved and restored at the end, because clipRect only narrows it and
        // later drawing would otherwise stay confined to this rectangle.
        int[] clip = ScreenManager.saveClip(g);
        
	g.clipRect(x, y, w, h);        
        
        if (hasFill)
        {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
        
        if (hasWatermark)
            if (watermark != null)
                g.drawImage(watermark, StyleManager.screenWidth / 2, StyleManager.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);

        if (hasShadow)
        {
            // The BOTTOM anchor puts the shadow's lower edge on SoftKeys.barTop, at x 0 whatever x
            // was passed.
            g.drawImage(shadow, 0, SoftKeys.barTop, Graphics.BOTTOM | Graphics.LEFT);
        }
        
        ScreenManager.restoreClip(g, clip);
    }
}
