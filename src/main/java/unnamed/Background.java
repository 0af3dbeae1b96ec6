/*
 * Configures and paints widget backgrounds. configure() chooses, from the type, a fill colour, an
 * optional watermark and shadow image, a painter and sometimes padding on the given widget.
 * paint() then draws those pieces inside a temporary clip. configure() must run first: until then
 * hasBackground, hasWatermark and hasShadow are false, so paint() draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A utility class to manage retrieving and displaying various widget backgrounds.
 */
public final class Background {
	/**
	 * Read once, when the class is initialised; only type 6 uses it, when the image set is not 1.
	 */
	private static int defaultBackground = ImageLoader.defaultColor;
	
	public int type;
	/**
	 * With -1, types 1, 2, 3 and 10 skip the per-account watermark and shadow.
	 */
	private int roomIndex;
	private int color;
	
	private boolean hasBackground;
	private boolean hasWatermark;
	private boolean hasShadow;
	
	private Image watermark;
	private Image shadow;
	
	public Painter painter;
	
	/**
	 * Set by each configure() call and cleared by the next paint that fills, which is what limits
	 * type 10 to one fill.
	 */
	private boolean needsRepaint;
	
	/**
	 * Create a new background.
	 * 
	 * @param room The <code>int</code> account ID.
	 * @param type The <code>int</code> type of background to use.
	 */ 
	public Background(int room, int type) {
		roomIndex = room;
		this.type = type;
	}
	
	/**
	 * Configure a new instance according to its type.
	 */
	public final void configure(Widget panel) {
		// The type 9 shadow comes from the shared images, not the account's. Its height becomes
		// the widget's bottom padding, which is 0 when no shadow was loaded.
		if (type == 9) {
			hasBackground = true;
			color = Preferences.getInstance().getColor("CommSelScreenBackgroundColor", "EFFFFF");
			
			if (ImageLoader.imageSet == 1) {
				hasShadow = true;
				if (ImageLoader.longShadow) {
					shadow = ImageLoader.loadImage("shadow_long.png");
				} else {
					shadow = ImageLoader.loadImage("shadow.png");
				}
				
				painter = ScrollBar.create(roomIndex);
			} else {
				painter = new SolidPainter(roomIndex);
			}
			
			panel.setPadding(0, 0, 0, shadow != null ? shadow.getHeight() : 0);
		}
		
		// Types 1 and 3 also enter the painter block below. Type 3 additionally gets side margins.
		// Types 2 and 10 get no painter from configure().
		if (type == 1 || type == 2 || type == 3 || type == 10) {
			hasBackground = true;
			color = ImageLoader.getColor(roomIndex, 0);
		
			// Watermark and shadow only with the image set 1.
			if (roomIndex != -1 && ImageLoader.imageSet == 1) {
				hasWatermark = Preferences.getInstance().getAccountBoolean(roomIndex, "showWatermark", false);
				
				if (hasWatermark) {
					watermark = ImageLoader.loadAccountImage(roomIndex, "watermark.png");
				}
				
				hasShadow = true;
				if (ImageLoader.longShadow) {
					shadow = ImageLoader.loadAccountImage(roomIndex, "shadow_long.png");
				} else {
					shadow = ImageLoader.loadAccountImage(roomIndex, "shadow.png");
				}
			}
		}
		
		if (type == 1 || type == 3) {
			if (ImageLoader.imageSet == 1) {
				painter = ScrollBar.create(roomIndex);
			} else {
				painter = new SolidPainter(roomIndex);
			}
		}
		
		if (type == 3) {
			panel.setPadding(ImageLoader.sideMargin, 0, ImageLoader.sideMargin, 0);
		}
		
		if (type == 4 || type == 5) {
			hasBackground = true;
			color = 0xFFFFFF;
			
			if (ImageLoader.imageSet == 1) {
				painter = ScrollBar.create(-1);
			} else {
				painter = new SolidPainter(-1);
			}
		}
		
		if (type == 6) {
			hasBackground = true;
			color = 0xFFFFFF;
			
			if (ImageLoader.imageSet == 1) {
				painter = ScrollBar.create(-1);
			} else {
				painter = new SolidPainter();
				((SolidPainter) painter).color = defaultBackground;
			}
		}
		
		if (type == 7) {
			hasBackground = true;
			
			if (ImageLoader.imageSet == 1) {
				color = ImageLoader.getColor(roomIndex, 0);
				painter = ScrollBar.create(roomIndex);
			} else {
				color = ImageLoader.getColor(-1, 0);
				painter = new SolidPainter(-1);
			}
		}
		
		if (type == 8) {
			hasBackground = true;
			
			if (ImageLoader.imageSet == 1) {
				color = ImageLoader.getColor(roomIndex, 5);
				painter = ScrollBar.create(roomIndex);
			} else {
				color = ImageLoader.getColor(-1, 5);
				painter = new SolidPainter(-1);
			}
		}
		
		needsRepaint = true;
	}
	
	/**
	 * Paint the background with the incorporated image.
	 * 
	 * @param g The <code>Graphics</code> object.
	 */
	public final void paint(Graphics g, int xOffset, int yOffset, int width, int height) {
		// The clip is saved so that narrowing it to the given rectangle does not affect later
		// drawing; it is restored at the end.
		int[] coords = AppController.saveClip(g);
		
		g.clipRect(xOffset, yOffset, width, height);
		
		// Type 10 only fills the background on the first paint after configure().
		if (hasBackground && (type != 10 || needsRepaint)) {
			g.setColor(color);
			g.fillRect(xOffset, yOffset, width, height);
			needsRepaint = false;
		}
		
		if (hasWatermark && watermark != null) {
        	// The watermark is centred on the whole screen, not on the rectangle, so only the part
        	// inside the clip appears.
        	g.drawImage(watermark, ImageLoader.screenWidth / 2, ImageLoader.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
		
		if (hasShadow) {
			// The shadow is anchored at its bottom-left corner, so its bottom edge lands barHeight
			// pixels above the screen bottom.
			g.drawImage(shadow, 0, ImageLoader.screenHeight - ActionPair.barHeight, Graphics.LEFT | Graphics.BOTTOM);
		}
		
		AppController.restoreClip(g, coords);
	}	
}
