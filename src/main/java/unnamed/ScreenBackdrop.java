/*
 * Paints a screen background chosen by a numeric style. configure sets flags, a colour, optional
 * watermark and shadow images and a Renderable, and may pad the target widget; paint later draws
 * these inside a clip that it restores. configure must come first, because until then every flag
 * is false and paint does nothing but clip and restore. The style tests are separate ifs, so
 * styles 1 and 3 pass through both the colour block and the renderer block, and style 3 also gets
 * padding. Where a style sets a renderer, layout mode 1 selects ScrollBar and other modes select
 * ScrollBarPainter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenBackdrop {

	/**
	 * This is copied once when the class loads, so later changes to UiStyle.colorNotification
	 * don't reach style 6.
	 */
	private static int themeColor = UiStyle.colorNotification;

	private boolean hasBackground;
	private boolean hasWatermark;
	private boolean hasShadow;
	private int backgroundColor;
	private Image watermarkImage;
	private Image shadowImage;
	private boolean needsRepaint;

	private int windowId;
	public Renderable background;
	public int style;

	public ScreenBackdrop( int screen, int style ){
		windowId = screen;
		this.style = style;
	}

	public final void configure( Widget targetWidget ){
		if( style == 9 ){
			// background
			hasBackground = true;
			backgroundColor = ConfigManager.getInstance().getHexInt( "CommSelScreenBackgroundColor", "EFFFFF" );

			if (UiStyle.layoutMode == 1){
				// shadow
				hasShadow = true;
				if (UiStyle.landscape){
					shadowImage = UiStyle.loadImage( "shadow_long.png" );
				}
				else {
					shadowImage = UiStyle.loadImage( "shadow.png" );
				}
				background = new ScrollBar( windowId );
			}
			else {
				background = new ScrollBarPainter( windowId );
			}

			// The bottom padding equals the shadow height when a shadow is loaded, so a 6-pixel
			// shadow gives 6 pixels of padding; otherwise it is 0.
			targetWidget.setPadding( 0, 0, 0, shadowImage != null ? shadowImage.getHeight() : 0 );
		}
		if( style == 1
				|| style == 2
				|| style == 3
				|| style == 10 ){
			// background
			hasBackground = true;
			backgroundColor = UiStyle.getColor( windowId, 0 );

			// A window id of -1 skips the watermark and the shadow, leaving only the fill colour.
			if( windowId != -1 && UiStyle.layoutMode == 1 ){
				// watermark
				hasWatermark = ConfigManager.getInstance()
						.getCommunityBoolean( windowId, "showWatermark", false );
				if( hasWatermark )
					watermarkImage = UiStyle.loadImageAt( windowId, "watermark.png" );

				// shadow
				hasShadow = true;
				if( UiStyle.landscape )
					shadowImage = UiStyle.loadImageAt( windowId, "shadow_long.png" );
				else
					shadowImage = UiStyle.loadImageAt( windowId, "shadow.png" );
			}
		}
		if( style == 1 || style == 3 ){
			if (UiStyle.layoutMode == 1){
				background = new ScrollBar( windowId );
			}
			else {
				background = new ScrollBarPainter( windowId );
			}
		}
		if( style == 3 )
			targetWidget.setPadding( UiStyle.avatarWidth, 0, UiStyle.avatarWidth, 0 );
		if( style == 4
				|| style == 5 ){
			hasBackground = true;
			// Graphics.setColor ignores the top byte, so this fills with white.
			backgroundColor = 0x00ffffff;
			
			if (UiStyle.layoutMode == 1){
				background = new ScrollBar( -1 );
			}
			else {
				background = new ScrollBarPainter( -1 );
			}
		}
		if( style == 6 ){
			hasBackground = true;
			backgroundColor = 0x00ffffff;
			
			if (UiStyle.layoutMode == 1){
				background = new ScrollBar( -1 );
			}
			else {
				background = new ScrollBarPainter();
				((ScrollBarPainter) background).color = themeColor;
			}
		}
		if( style == 7 ){
			hasBackground = true;
			
			if (UiStyle.layoutMode == 1){
				backgroundColor = UiStyle.getColor( windowId, 0 );
				background = new ScrollBar( windowId );
			}
			else {
				backgroundColor = UiStyle.getColor( -1, 0 );
				background = new ScrollBarPainter( -1 );
			}
		}
		if( style == 8 ){
			hasBackground = true;
			
			if (UiStyle.layoutMode == 1){
				backgroundColor = UiStyle.getColor( windowId, 5 );
				background = new ScrollBar( windowId );
			}
			else {
				backgroundColor = UiStyle.getColor( -1, 5 );
				background = new ScrollBarPainter( -1 );
			}
		}

		// This flags a pending fill so that style 10 paints its colour once after each configure.
		needsRepaint = true;
	}

	public final void paint( Graphics g, int x, int y, int width, int height ){
		final int[] clip = MainCanvas.saveClip( g );
		// clipRect intersects with the caller's clip, which is why the clip is saved first.
		g.clipRect( x, y, width, height );

		// background; style 10 only fills once after configuration
		if( hasBackground
				&& ( style != 10 || needsRepaint ) ){
			g.setColor( backgroundColor );
			g.fillRect( x, y, width, height );
			needsRepaint = false;
		}

		// watermark
		if( hasWatermark && watermarkImage != null )
			g.drawImage( watermarkImage, UiStyle.screenWidth / 2,
					UiStyle.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER );

		// shadow
		if( hasShadow )
			g.drawImage( shadowImage, 0, UiStyle.screenHeight - SoftkeyBar.barHeight,
					Graphics.BOTTOM | Graphics.LEFT );

		// The clip is restored so that later drawing isn't limited to this rectangle.
		MainCanvas.restoreClip( g, clip );
	}

}
