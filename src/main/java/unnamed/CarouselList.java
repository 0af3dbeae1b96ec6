/*
 * Shows a vertical list whose rows come from an ItemSource through just two reusable views: the
 * primary view for the selected row, whose height may differ, and the alternate view, rebound with
 * updateItemIcon for each other row before it is painted. Row offsets are computed from those two
 * heights alone (getItemOffset, getItemIndexAt), so all unselected rows are taken to have the
 * alternate view's height. refreshItems reads the count and selects the first row. layout
 * recomputes the total length and keeps the selection near the middle, scrollTo derives the
 * painted index range, and paint walks that range. Key and pointer handlers move the selection or
 * scroll, and a scroll bar along the right edge is drawn and hit-tested when the content is longer
 * than the viewport.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CarouselList extends ContainerComponent {
    
    /**
     * Supplies the item count, both item views and the row binding. Replacing it with setSource
     * does not refresh itemCount.
     */
    private ItemSource source;

    /**
     * Configured with this list in the constructor and again in setSize. Its background width sets
     * the scroll strip and the narrowed child width.
     */
    private ScreenBackdrop scrollBar;
        
    // The offset of the scroll-bar thumb
    private int barOffset;
    // The length of the scroll-bar thumb
    private int barLength;
    
    /**
     * The cursorY of the previous drag. A different value while a press is tracked cancels that
     * press first.
     */
    private int lastPointerY;
    /**
     * -1 when no press is tracked. Otherwise it holds the visibleY of the last drag event, and the
     * next drag measures its distance from it.
     */
    private int pressPointer;
    
    /**
     * Class Constructor.
     * 
     * @param source
     * @param scrollBackdrop
     */
    public CarouselList( ItemSource source, ScreenBackdrop scrollBackdrop ) {
    
        this.source = source;
        this.scrollBar = scrollBackdrop;
        this.scrollBar.configure( this );

        focused = true;        
        navigationMode = 1;
        
        resetState();
    }       
                
    /**
     * Leaves the list empty, with no selection, a zero scroll position and no scroll bar, until
     * refreshItems and layout run.
     */
    public final void resetState() {
        
        empty = true;
        
        selectedIndex = -1;
        itemCount = 0;
        totalLength = 0;
        itemX = 0;
        scrollOffset = 0;
        itemY = 0;
        
        visible = false;
        pressPointer = -1;
    }
    
    /**
     * normalizeIndex(0) gives 0 when there are items and -1 when there are none, so selection
     * either goes to the first row or is cleared.
     */
    public final void refreshItems() {
        
        itemCount = source.getItemCount();
        
        empty = itemCount == 0;
                
        if( focused )
            selectItem( normalizeIndex( 0 ) );
    }
                
    /**
     * Recomputes the total length and the scroll position.
     */
    public final void layout() {

        if( empty ) {
        
            totalLength = 0;
            
            visible = false;
        } else {
            // The selected row counts at its primary height. Example: with 5 rows of 20 and the
            // selected row 40 tall, the total is (5-1)*20+40 = 120.
            totalLength = getItemOffset( itemCount );
            
            // The scroll bar shows only when the content is longer than the viewport.
            visible = totalLength > viewportSize;
            
            if( focused && selectedIndex >= 0 && viewportSize > 0 ) {
            
                int viewMidpoint;
                int selectionHalfLength;
                int selectionMidpoint;      
                    
                viewMidpoint = viewportSize / 2;
                selectionHalfLength = getItemSize( selectedIndex ) / 2;
                selectionMidpoint = getItemOffset( selectedIndex ) + selectionHalfLength;
                
                //position view to keep the selection at the midpoint
                if( visible && selectionMidpoint > scrollOffset + viewMidpoint + selectionHalfLength ) {
                    
                    // Once the bottom of the content is visible, there is no centering; the view
                    // only scrolls far enough to show the selection's end.
                    if( scrollOffset + viewportSize < getItemOffset( itemCount ) ) {
                         
                        scrollTo( selectionMidpoint - viewMidpoint );
                    } else {
                        int selectionEnd;
                        selectionEnd = getItemOffset( selectedIndex ) + getItemSize( selectedIndex );
    
                        if( selectionEnd > scrollOffset + viewportSize ) {
                            scrollTo( selectionEnd - viewportSize );
                        } else {
                            scrollTo( scrollOffset );
                        }
                    }
                } else {
                    
                    // Above the middle, or when nothing scrolls, the view only moves down to show
                    // the selection's bottom edge. Otherwise it keeps the current offset, which
                    // scrollTo limits again.
                    int selectionEnd;
                    selectionEnd = getItemOffset( selectedIndex ) + getItemSize( selectedIndex );

                    if( selectionEnd > scrollOffset + viewportSize ) {
                        scrollTo( selectionEnd - viewportSize );
                    } else {
                        scrollTo( scrollOffset );
                    }
                }
            } else {
                scrollTo( scrollOffset );
            }
        }
        
        // visible may have changed, so the children's width is recomputed.
        setWidth( width );
    }
    
    /**
     * When the bar is visible, both item views are narrowed by its width. Example: a width of 240
     * with an 8-wide bar gives children 232.
     */
    public final void setWidth( int windowWidth ) {

        super.setWidth( windowWidth );
        
        childOffset = visible 
            ? windowWidth - scrollBar.background.getWidth() : windowWidth;            
        
        source.getPrimaryIcon().setWidth( childOffset );
        
        source.getAlternateIcon().setWidth( childOffset );        
    }
        
    public final void setHeight( int windowLength ) {
        
        super.setHeight( windowLength );
        
        // The whole window height is used as the scrolling viewport.
        viewportSize = windowLength;    
    }
    
    /**
     * @return the current scroll position
     */
    public final int getFirstIndex() {
        
        return itemX;
    }
   
    /**
     * The offset is limited by TextUtil.clampRange against max(0, totalLength - viewportSize).
     * When the bar is not visible, drawing starts at 0 whatever itemX holds. firstIndex starts one
     * row above the row at the top edge, so a partly shown row is painted. itemY is the negative
     * distance from that row's start to the top. Example: with rows of 20, no selection and a top
     * of 50, the row at the top is 2, firstIndex is 1 and itemY is 20-50 = -30. Returns whether
     * itemX changed.
     */
    public final boolean scrollTo( int offset ) {
        
        int previous;
        int startX;

        previous = itemX;
        
        itemX = TextUtil.clampRange( offset, Math.max( 0, totalLength - viewportSize ) );
        
        scrollOffset = 0;
        
        startX = 0;
                
        if( visible ) {
            scrollOffset = itemX;
            startX = scrollOffset;
        }
        
        firstIndex = Math.max( 0, getItemIndexAt( startX ) - 1 );
        lastIndex = getItemIndexAt( startX + viewportSize - 1 );
        
        itemY = getItemOffset( firstIndex ) - startX;
            
        return previous != itemX;
    }
    
    /**
     * Rows after the selected one are shifted by the difference between the primary and default
     * heights. Example: with a default of 20 and selected row 1 at 40, row 3 starts at 2*20+40 =
     * 80 instead of 60.
     */
    private int getItemOffset( int index ) {
        
        if( focused && selectedIndex >= 0 && index > selectedIndex ) {
           return ( index - 1 ) * getDefaultItemSize() + getItemSize( selectedIndex );
        }
        
        return index * getDefaultItemSize(); 
    }
    
    /**
     * Offsets at or below 0 map to the first row, and offsets at or past the end map to the last
     * row. Inside the selected row's span, the selected index is returned. After it, the extra
     * height is removed first. Example: with a default of 20 and selected row 1 40 tall (spanning
     * 20..60), offset 70 gives (70-40)/20+1 = 2.
     */
    private int getItemIndexAt( int offset ) {
        
        int index;
        
        if( offset <= 0 )
            return 0;
        
        if( offset >= getItemOffset( itemCount ) )
            return itemCount - 1;

        if( focused && selectedIndex >= 0 && offset >= getItemOffset( selectedIndex ) ) {
            
            index = offset < getItemOffset( selectedIndex + 1 ) ? selectedIndex
                : ( offset - getItemSize( selectedIndex ) ) / getDefaultItemSize() + 1;
            
            index = Math.max( 0, index );
        } else {
            index = offset / getDefaultItemSize();
        }
        
        return index;
    }

    /**
     * @param i the index to select, or a negative value for none
     */
    private void selectItem( int i ) {

        Widget primary;

        int currentLength;
        
        currentLength = 0;
        
        // A negative index or an empty source clears the selection.
        if( i < 0 || source.getItemCount() <= 0 ) {
            selectedIndex = -1;
        } else {
                       
            primary = source.getPrimaryIcon();
            
            currentLength = primary.getHeight2();
         
            primary.setParent( this );
            primary.setHidden( false );
                        
            selectedIndex = i;
            
            source.updateItemIcon( i, true );
            primary.setHidden( true );
            
            //length updated?
            if( currentLength != primary.getHeight2() ) {
                invalidateParent();
            }
        }
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }
    
    /**
     * Negative indexes become 0, and the result is -1 whenever the list is empty. Every row counts
     * as selectable.
     */
    public final int normalizeIndex( int i ) {
    
        i = Math.max( i, 0 );
        
        return itemCount > 0 ? i : -1;
    }
    
    /**
     * Indexes past the end become the last row. Example: with 3 items, 7 becomes 2. The result is
     * -1 when the list is empty.
     */
    public final int clampLastIndex( int i ) {
        
        i = Math.min( i, itemCount - 1 );

        return itemCount > 0 ? i : -1;
    }
    
    /**
     * Selecting row 0 jumps to the top. Moving down centers the selection only when it has passed
     * below the middle and the end is not yet visible. Moving up does the same in mirror, only
     * while scrollOffset > 0. Returns true when the view scrolled, or when the index moved without
     * needing a scroll. Reselecting the same index, or a scroll that scrollTo limits to no change,
     * returns false.
     */
    public final boolean moveSelection( int index ) {

        boolean updated;
        
        int previous;
        int viewMidpoint;
        int selectionHalfLength;
        int selectionMidpoint;
        
        previous = selectedIndex;
        
        selectItem( index );
        
        if( selectedIndex == 0 ) {
            scrollTo( 0 );
        }

        updated = false;
        
        if( selectedIndex >= 0 ) {
        
            viewMidpoint = viewportSize / 2;
            selectionHalfLength = getItemSize( selectedIndex ) / 2;
            selectionMidpoint = getItemOffset( selectedIndex ) + selectionHalfLength;
        
            if( index > previous ) {
                    
                if( visible && selectionMidpoint > scrollOffset + viewMidpoint + selectionHalfLength
                    && scrollOffset + viewportSize < getItemOffset( itemCount ) ) {
                    updated = scrollTo( selectionMidpoint - viewMidpoint );
                } else {
                    updated = true;
                }
            } else if( index < previous ) {
                
                if( visible && selectionMidpoint < scrollOffset + viewMidpoint - selectionHalfLength
                    && scrollOffset > 0 ) {
                    updated = scrollTo( selectionMidpoint - viewMidpoint );
                } else {
                    updated = true;
                } 
            }
        }
        
        return updated;
    }
        
    /**
     * Only the selected row, and only while the list is focused, takes the primary view's height.
     */
    private int getItemSize( int index ) {

        if( focused && index == selectedIndex ) {
            return  source.getPrimaryIcon().getHeight2();
        }
        
        return getDefaultItemSize();
    }
    
    /**
     * The alternate view's current height is used as the height of every unselected row.
     */
    private int getDefaultItemSize() {
        return source.getAlternateIcon().getHeight2();
    }    
        
    public final void paint( Graphics g ) {

        // The scroll bar backdrop is painted first, so the rows and the thumb are drawn over it.
        scrollBar.paint( g, x, y, width, height );
        
        if( !empty ) {
            //clear any offscreen animations
            MainCanvas.getInstance().clearEffects();
            
            drawBackground( g );
            
            // Rows are clipped to the viewport height, not to the full widget height.
            g.setClip( x, y, width, viewportSize );

            int startY;
            startY = y + itemY;
            
            Widget child;
            
            int index;
            boolean focusedFlag;
            
            for( index = firstIndex; index <= lastIndex; index++ ) {

                // The primary view is used for the selected row only when isFlagSet also holds.
                // Otherwise that row is drawn with the alternate view like the rest.
                focusedFlag = focused;
                
                focusedFlag = focusedFlag 
                    && isFlagSet()
                    && index == selectedIndex;
                
                child = focusedFlag ? source.getPrimaryIcon() : source.getAlternateIcon();
                
                // Rebinding and painting are limited to rows whose top lies between 0 and
                // UiStyle.screenHeight. Every row in range is still positioned and laid out, so
                // startY advances by its real height.
                if( !focusedFlag && startY <= UiStyle.screenHeight && startY >= 0 ) {
                
                    source.updateItemIcon( index, false );
                }
                
                child.setPosition( x, startY );
                child.layout();
                
                //paint only rows that are on screen
                if( startY <= UiStyle.screenHeight && startY >= 0 ) {
                    child.paint( g );
                }
    
                startY += child.getHeight2();
            }
          
            if( visible ) {
                // The thumb and the overlay are drawn last, above the rows.
                drawScrollBar( g, scrollBar.background );
            }

            drawOverlay( g );
        }        
    }
    
    public final boolean handleKey( int key ) {
        
        switch( key ) {
            
            // Fire and enter act alike: the selected row is acted on once, and the key is consumed
            // only when the source accepts it.
            case -5:
            case 10:
                
                if( hasSelectedItem() ) {
                    return true;
                }
                
                break;
                
            // When the list cannot scroll any further, focus moves to the next or previous widget
            // of the current display only in navigationMode 2. Otherwise the key is reported as
            // unhandled.
            case -2:    
                                        
                if( !scrollForward() ) {
                    
                    if( navigationMode == 2 ) {
                        return MainCanvas.getInstance().getCurrentDisplay().moveFocusNext();
                    }
                    
                    return false;
                }
                
                return true;
                    
            case -1:

                if( !scrollBackward() ) {
            
                    if( navigationMode == 2 ) {
                        return MainCanvas.getInstance().getCurrentDisplay().moveFocusPrevious();
                    }
                    
                    return false;
                }
                
                return true;

            default:
                break;
        }
            
        // Any other key goes to the primary view, but only when a row is selected and that view
        // implements AccessChecker.
        if( !empty ) {
            
            if( focused && selectedIndex >= 0 ) {
            
                if( source.getPrimaryIcon() instanceof AccessChecker ) {
                    return ((AccessChecker)source.getPrimaryIcon()).canSelect( key );
                }
            }
        }
            
        return false;
    }  
    
    /**
     * Only the two scroll keys are taken from the soft-key path. Everything else is refused.
     */
    public final boolean handleSoftKey( int key ) {
        switch( key ) {
        case -2:
        case -1:
            return handleKey( key );
        default:
            return false;
        }
    }
    
    /**
     * Returns source.leaveItem for the selected row, and false when nothing is selected.
     */
    public final boolean hasSelectedItem() {
        
        boolean offscreen;
        
        offscreen = false; 
        
        if( focused && selectedIndex >= 0 ) {
            offscreen = source.leaveItem( selectedIndex );
        }
            
        return offscreen;
    }
    
    /**
     * The primary view is hidden or shown together with the list, but only when a row is selected.
     */
    public final void setHidden( boolean state ) {
        
        super.setHidden( state );
        
        if( focused && selectedIndex >= 0 ) {
            source.getPrimaryIcon().setHidden( state );
        }
    }

    /**
     * When the bar is visible, taps inside the right strip (the bar width plus
     * doubleClickProximity) are ignored. Example: a width of 240, a bar of 8 and a margin of 10
     * give a strip from x+222 to x+240. Returns true only when the tap selects a different row.
     */
    public final boolean handleTap( int cursorX, int cursorY ) {

        int index;
        int scrollMargin;
        
        index = -1;
        scrollMargin = MainCanvas.doubleClickProximity;        
 
        if( !visible || cursorX < x + getWidth2()
            - ( scrollBar.background.getWidth() + scrollMargin ) 
            || cursorX > x + getWidth2() ) {
            
            index = getItemIndexAtY( cursorY );
            
            if( index != -1 && index != selectedIndex ) {
                selectItem( index );

                return true;
            }
        }
        
        return false;
    } 
        

    /**
     * A press in the scroll strip above the thumb scrolls backward and one below it scrolls
     * forward. During that call height2 holds a single row's size and is restored afterwards. A
     * press on the thumb only notifies the listener.
     */
    public final boolean onPointerMoved( int cursorX, int cursorY, int visibleX, int visibleY ) {
        
        boolean scrolled;
        int index;
        int scrollMargin;
        
        scrolled = false;
        
        index = -1;
        scrollMargin = MainCanvas.doubleClickProximity;
 
        if( visible && visibleX >= x + getWidth2()
            - ( scrollBar.background.getWidth() + scrollMargin ) 
            && visibleX <= x + getWidth2() ) {
            
            scrolled = true;
        
            //compute new bar offset and length
            int savedLength;
            
            savedLength = height2;
            
            computeBarSize();
        
            // The press position is taken relative to the list top, so it can be compared with the
            // thumb offset.
            if( barOffset >= visibleY - y ) {
                height2 = getItemSize( lastIndex );
                
                scrolled = scrollBackward();
                height2 = savedLength;
                notifyListener();
                return scrolled;
            }
            
            if( barOffset + barLength <= visibleY - y ) {
                height2 = getItemSize( firstIndex );
                
                scrolled = scrollForward();
                height2 = savedLength;
                notifyListener();
                return scrolled;
            }
            
            height2 = savedLength;
            
            notifyListener();
        }
 
        if( !scrolled ) {
            
            index = getItemIndexAtY( visibleY );
            
            if( index == -1 ) {
                return false;
            } 
                        
            // A press on the selected row while hidden goes to the primary view. Otherwise the row
            // is selected and the press is forwarded by view type: ChatRow only when compact,
            // ContactRow only when checked, ListItem never, anything else always.
            if( hidden && selectedIndex == index ) {
                source.getPrimaryIcon().onPointerMoved( cursorX, cursorY, visibleX, visibleY );
                
            } else {            
                
                selectItem( index );

                boolean skipTap;
                Widget child;
                
                child = source.getPrimaryIcon();
                
                skipTap = false;
                
                if( child instanceof ChatRow ) {
                    
                    skipTap = ( ( ChatRow )child ).isCompact();
                } else if( child instanceof ContactRow) {
                    
                    skipTap = ( ( ContactRow )child ).isChecked();
                } else if( child instanceof ListItem ) {
                    // list items are not forwarded
                } else {

                    child.onPointerMoved( cursorX, cursorY, visibleX, visibleY );
                    source.updateItemIcon( index, true );
                }
                
                if( skipTap ) {
                
                    child.onPointerMoved( cursorX, cursorY, visibleX, visibleY );
                    source.updateItemIcon( index, true );
                }
             
                if( listener != null ) {
                    // The listener receives the primary view's timestamp with code 3. Scroll-strip
                    // presses use code 2 through notifyListener.
                    listener.onTick( source.getPrimaryIcon().timestamp, 3 );
                }
            }
        }
        
        return true;
    }

    public final boolean onPointerDragged( int visibleX, int cursorY, int cursorX, int visibleY ) {

        boolean acted;
        
        int savedLength;
        
        acted = false;
    
        // A change in cursorY while a press is tracked ends the old press, so the distance is
        // measured from this event instead.
        if( cursorY != lastPointerY && pressPointer != -1 ) {       
            onPointerCancelled( visibleX, cursorY, cursorX, visibleY );
        }
        
        if( pressPointer == -1 ) {
            //first pointer press            
            pressPointer = visibleY;            
        }
        
        lastPointerY = cursorY;
        
        if( visible ) {

            //compute new bar offset and length
            computeBarSize();
            
            int cursorTopY;
            int cursorBottomY;

            cursorTopY = y + barOffset;
            cursorBottomY = y + barOffset + barLength;

            if( cursorX >= x + getWidth2()
                - ( scrollBar.background.getWidth() + MainCanvas.doubleClickProximity ) 
                && cursorX <= x + getWidth2()
                && ( ( cursorY >= cursorTopY && cursorY <= cursorBottomY )               
                    || ( cursorBottomY >= cursorY && cursorBottomY <= visibleY )    
                    || ( cursorTopY >= cursorY && cursorTopY <= visibleY )    
                    || ( cursorBottomY >= visibleY && cursorBottomY <= cursorY )    
                    || ( cursorTopY >= visibleY && cursorTopY <= cursorY ) ) ) {
                
                //save the state
                savedLength = height2;
                
                int displayLength;
                
                // The thumb's movement is scaled by the ratio of hidden content (totalLength -
                // viewportSize) to the thumb's travel (viewportSize - barLength). The sign picks
                // the direction, and zero scrolls nothing.
                displayLength = visibleY - pressPointer;
                
                height2 = Math.abs( displayLength * TextUtil
                    .divide( totalLength - viewportSize,
                        viewportSize - barLength ) );
                
                if( displayLength < 0 ) {
                    acted = scrollBackward();
                } else if( displayLength > 0 ) {
                    acted = scrollForward();
                }
                
                //restore the state
                height2 = savedLength;
                
                notifyListener();
            } else {
                acted = handleTap( cursorX, visibleY );
            }
        } else {
    
            acted = handleTap( cursorX, visibleY );
        }

        // Every drag event becomes the origin for the next one, so each event moves only by its
        // own step.
        pressPointer = visibleY;
        
        return acted;
    }    
    
    public final boolean onPointerCancelled( int x, int y, int sourceX, int sourceY ) {
        
        // Clears the tracked press, so the next drag starts a new one.
        pressPointer = -1;

        return super.onPointerCancelled( x, y, sourceX, sourceY );
    }

    public final boolean onPointerReleased( int cursorX, int cursorY, int visibleX, int visibleY ) {
        
        int index;
        int scrollMargin;

        index = -1;
        scrollMargin = MainCanvas.doubleClickProximity;

        // Releases inside the scroll strip are not treated as row taps.
        if( visible && visibleX >= x + getWidth2()
            - ( scrollBar.background.getWidth() + scrollMargin ) 
            && visibleX <= x + getWidth2() ) {
            
            return false;
        }
        
        index = getItemIndexAtY( visibleY );

        if( index == -1 ) {
            return false;
        }
        
        // The released row is selected before the release is passed to the primary view, which is
        // then bound to that row.
        selectItem( index );
        
        source.getPrimaryIcon().onPointerReleased( cursorX, cursorY, visibleX, visibleY );
        
        return true;
    }    

    /**
     * The thumb takes the viewport's share of the content; for example, a viewport showing a
     * quarter of the content gives a thumb a quarter of the track long. If that is shorter than
     * the backdrop's minimum, the minimum is used, and the offset maps the scroll range
     * (totalLength - viewportSize) onto the remaining travel (viewSize - barLength), so the thumb
     * still reaches the bottom.
     */
    private void computeBarSize() {
    
        int viewSize;
        
        viewSize = viewportSize;
        
        barOffset = 0;
        //compute the visible bar length
        barLength = TextUtil.divide( viewportSize * viewSize, totalLength );
        
        if( barLength >= scrollBar.background.getMinLength() ) {
            
            //compute the offset including only the visible part
            barOffset = TextUtil.divide( scrollOffset * viewSize,
                totalLength );
            
            return;
        } 
    
        barLength = scrollBar.background.getMinLength();

        //compute the offset including only the visible part
        barOffset =TextUtil.divide( scrollOffset
            * ( viewSize - barLength ), totalLength - viewportSize );
    }    
    
    private void notifyListener() {
    
        if( listener != null ) {
            listener.onTick( timestamp, 2 );
        }        
    }
               
    /**
     * Walks only the painted rows, starting from this.y, so y must be in the same coordinates as
     * this.y. The first row's length is adjusted by firstIndex times the default size minus itemX.
     * Returns -1 when y lies past the painted rows.
     */
    private int getItemIndexAtY( int y ) {
        
        int index;
        int offsetY;
        int itemLength;
        
        if( y <= 0 )
            return 0;
        
        index = -1;
        offsetY = this.y;

        for( int i = firstIndex; i <= lastIndex; i++ ) {
 
            itemLength = getItemSize( i );

            if( i == firstIndex  ) {
                
                // When the list is hidden and the selection is not past the first painted row,
                // that row's length is taken from the primary view.
                if( !hidden || selectedIndex > i ) {
                    itemLength += getDefaultItemSize() * firstIndex - itemX;
                } else {
                    itemLength = source.getPrimaryIcon().getHeight2()
                        + getDefaultItemSize() * firstIndex - itemX;
                }
            }

            if( offsetY <= y && offsetY + itemLength >= y ) {
                
                return i;
            }
                
            offsetY += itemLength;
        }        
        
        return index;
    }
    
    public final boolean isScrollable() {
        return visible;
    }
    
    public final void setSize( int width, int height ) {
        
        super.setSize( width, height );
        
        // A new size changes the track, so the scroll bar is configured again.
        scrollBar.configure( this );
    }

    /**
     * Every row is selectable, so finding the next or previous one only clamps the index.
     */
    public final int findNextSelectable( int index ) {
        return normalizeIndex( index );
    }

    public final int findPrevSelectable( int index ) {
        return clampLastIndex( index );
    }

    public final boolean selectAndScrollTo( int index ) {
        return moveSelection( index );
    }

    /**
     * Delegates to hasSelectedItem, so it calls source.leaveItem.
     */
    public final boolean isChecked() {
        return hasSelectedItem();
    }

    /*
     * Members under the names that the gen-C screens use for them.
     */

    public final void layoutItems() {
        layout();
    }

    public final void updateItemCount() {
        refreshItems();
    }

    public final boolean selectAndReveal( int index ) {
        return moveSelection( index );
    }

    public final int getScrollOffset() {
        return getFirstIndex();
    }

    /**
     * itemCount is not updated here, so refreshItems must run before the new source's rows are
     * used.
     */
    public final void setSource( ItemSource source ) {
        this.source = source;
    }
}
