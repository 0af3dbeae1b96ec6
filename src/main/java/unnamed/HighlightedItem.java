package unnamed;

import javax.microedition.lcdui.Graphics;

final class HighlightedItem extends Command2 {

    HighlightedItem( UiAction command, String title, int value ) {

        super( command, title, value );
    }
    
    public final void paint( Graphics g, int color ) {

        super.paint( g, color );
        
        // When hidden with scrolling text, the current display, which must be a PaintableMenu, draws its
        // frame over this item.
        if( hidden && isTextOverflowing() ) {
            ((PaintableMenu)MainCanvas.getInstance().getCurrentDisplay()).drawFrame( g );
        }
    }    
}
