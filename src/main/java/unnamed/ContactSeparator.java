/*
 * Draws a vertical separator of width listPadding ending at its x position, with rule patterns
 * capping top and bottom and a solid bar between them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ContactSeparator extends Renderable 
{	
	int color;
	
	/**
	 * Without a z-index, color keeps the int default of 0.
	 */
	public ContactSeparator() {
	}
	
	public ContactSeparator(int zIndex) 
	{
		color = StyleManager.getColor(zIndex, 1);
	}
	
	public final int getPreferredWidth() {
		return StyleManager.listPadding;
	}
	
	public final int getPreferredHeight() {
		return StyleManager.arrowLength;
	}	
	
	public final void drawContent(Graphics g, int x, int y, int offsetY, int height) 
	{
		g.setColor(color);
		
		int left = x - StyleManager.listPadding;
		
		// draw top and bottom decoration, then the vertical line between them
		DrawUtil.drawRules(g, left, y + offsetY, StyleManager.arrowSizes);
		DrawUtil.drawRules(g, left, y + offsetY + height - StyleManager.arrowSteps, StyleManager.arrowWeights);
		
		// The middle bar is drawn only when the height exceeds both caps; arrowSteps 3 and height
		// 10 gives a 4-pixel bar from offset 3 to 7.
		if(height > StyleManager.arrowSteps << 1)
			g.fillRect(left, y + offsetY + StyleManager.arrowSteps, StyleManager.listPadding, height - (StyleManager.arrowSteps << 1));
	}
	
}
