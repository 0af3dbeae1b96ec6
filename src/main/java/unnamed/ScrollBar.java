/*
 * Draws a vertical scroll thumb from one image, split into a top cap, a bottom cap of cornerSize
 * rows each, and a middle part tiled between them. The image is chosen by text direction; cap
 * height and minimum thumb length come from the "scrollBarGenericCornerH" and
 * "scrollBarGenericMinimumH" settings, defaults 5 and 20.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBar extends Renderable{
	private Image scrollbarImage;
    private static ConfigManager settings=ConfigManager.getInstance();
    private int minThumbSize;
    private int cornerSize;

    public ScrollBar(int screenId) {
        if (scrollbarImage == null){
        	// Right-to-left text loads the mirrored image.
        	if(TextUtil.isRtl()) scrollbarImage=UiStyle.loadImageAt(screenId, "rtl_scrollbar.png");
        	else scrollbarImage=UiStyle.loadImageAt(screenId, "scrollbar.png");
        	cornerSize=settings.getInt("scrollBarGenericCornerH", 5);
        	minThumbSize=settings.getInt("scrollBarGenericMinimumH",20);
        }
	}

    public static Renderable create(int screenId) {
        return new ScrollBar(screenId);
	}

    public final int getBarWidth() {
        return this.scrollbarImage.getWidth();
	}

    public final int getMinimumLength() { return this.minThumbSize; }

    public final void drawScrollBar(Graphics g, int x, int y, int barWidth, int scrollTop, int scrollLength) {
		int sbWidth = this.scrollbarImage.getWidth();
        int sbHeight = this.scrollbarImage.getHeight();
        // x is the right edge, so the bar is drawn to its left; anchor 20 is TOP|LEFT in MIDP
        // Graphics.
        x -= sbWidth;

        // top cap, bottom cap, then the middle part stretched between them
        g.drawRegion(this.scrollbarImage, 0, 0, sbWidth, this.cornerSize, 0, x, y + scrollTop, 20);
        // Example: a 30-pixel image with 5-pixel caps takes its bottom cap from rows 25..29.
        g.drawRegion(this.scrollbarImage, 0, sbHeight - this.cornerSize, sbWidth, this.cornerSize, 0, x, y + scrollTop + scrollLength - this.cornerSize, 20);
        // The middle is tiled only when the thumb is longer than both caps; example: length 30
        // with 5-pixel caps tiles 20 pixels from the image rows between the caps.
        if (scrollLength > this.cornerSize << 1)
        	GraphicsUtils.tileImage(g, this.scrollbarImage, x, y + scrollTop + this.cornerSize,
        			scrollLength - (this.cornerSize << 1), this.cornerSize, sbHeight - (this.cornerSize << 1));
	}

    public final int getPreferredWidth() {
        return getBarWidth();
    }

    public final int getPreferredHeight() {
        return getMinimumLength();
    }

    /**
     * offset is used as the thumb's top and height as its length.
     */
    public final void drawContent(Graphics g, int x, int y, int offset, int height) {
        drawScrollBar(g, x, y, getBarWidth(), offset, height);
    }
}
