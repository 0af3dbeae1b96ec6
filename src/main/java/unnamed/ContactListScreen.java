/*
 * Lists the community session's blocked contacts in a CarouselList and serves as that list's
 * ItemSource, using two ChatRow views: leftPanel for the selected row and rightPanel for every
 * other row. reloadContacts, run on qualifying entries, swaps the screen body between the carousel
 * and a "no contacts" message, restores the left softkey, and keeps the previous selection where
 * it still fits.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Contact list screen showing the contacts in a carousel list.
 */

public final class ContactListScreen 
    extends BaseListScreen 
    implements
    ItemSource {
     
    // The Contacts
    private Vector contacts;
    // The Contact List View
    private CarouselList carousel;
    
    private WrappedTextView titleMenu;

    private MenuEntry carouselCommand;

    // Item view for the selected contact
    private ChatRow leftPanel;
    // Item view for the other contacts
    private ChatRow rightPanel;


    public ContactListScreen( int s ) {
        
        super( s );

        // The contact menu softkey exists only when "DisplayContactCarousel" is false. Otherwise
        // the left softkey is null.
        carouselCommand = !ConfigManager.getInstance().getBoolean( "DisplayContactCarousel", false )
            ? new MenuEntry( Strings.get( s, Strings.CONTACT_MENU ), new ContactMenu( 17, s ) )
             : null;
        
        panel = new SoftkeyBar(  
            carouselCommand,
            new MenuEntry( Strings.get( s, Strings.BACK ), new ActionTask( s, 99 ) ) );

        refresh();
        
        super.headerLeft.setChildren( new Widget[]{
            displayHeaderBar ? new HeaderItem( s ) : null,
            new TitleBar2( s, Strings.get( s, Strings.BLOCKED_CONTACTS ) )
        });

        // Shown in place of the list only when there are no blocked contacts.
        titleMenu = new WrappedTextView( s );        
        titleMenu.setText( Strings.get( s, Strings.NO_CONTACTS ) );
        titleMenu.setFont( UiStyle.mediumFont );
        titleMenu.setAlignment( 0 );
        titleMenu.setOffset( 0, 0 );
        titleMenu.validate();
        titleMenu.setPadding( 4, 4, 4, 4 );

        super.headerRight.setChildren( new Widget[]{
            titleMenu
        });
        
        leftPanel = new ChatRow( s, 0 );
        
        rightPanel = new ChatRow( s, 0 );
        
        // Init the carousel
        carousel = new CarouselList(
            this, new ScreenBackdrop( s, 1 ) );
        
        carousel.setVisibleCount( 2 );
    }
    
    public final void onEnter( UserInterface container, boolean forward, int command ) {

        // Contacts reload only on forward entries with command 0 or 1, or when returning from an
        // AbstractMenuLayer.
        if( ( forward && ( command == 0 || command == 1 ) )
            || container instanceof AbstractMenuLayer ) {
                        
            reloadContacts();
            
            setActiveChild( carousel );
            rootGroup.layout();
            
            AlertManager.getInstance().hide( this.screenId );
        }
    }    

    public final void reloadContacts() {
        
        CommunityController communityState; 
        communityState = AppController2.getInstance().getCommunityState( this.screenId );
        
        // The vector is replaced on every reload, and getItemCount and updateItemIcon read it
        // directly.
        contacts = communityState.getSession().getBlockedTable();
                
        if( contacts.size() > 0 ) {
            
            int previous;
                
            previous = this.carousel.getSelectedIndex();
            
            this.rootGroup.setChildren( new Widget[]{
                topBar,
                super.headerLeft,
                carousel,
                footerBar
            } );
        
            this.setActiveChild( carousel );
            panel.setLeftCommand( carouselCommand );
            
            this.carousel.refreshItems();
            
            // The old selection is kept, or limited to the new end. Example: with the row at index
            // 4 selected and 3 contacts now, row 2 is selected. With no previous selection, the
            // first row is selected.
            if( previous >= 0 ) {
                
                if( previous < contacts.size() ) {   
                    this.carousel.moveSelection( previous );
                } else {
                    this.carousel.moveSelection( contacts.size() - 1 );
                }
            } else {
                this.carousel.moveSelection( 0 );
            }
            
            this.carousel.layout();
        } else {
            // With no contacts, the left softkey is removed and the message replaces the carousel.
            panel.setLeftCommand( null );
            
            this.rootGroup
                .setChildren( new Widget[]
                    {
                       topBar,
                       super.headerLeft,
                       headerRight,
                       footerBar
                    } );
        }

        ((Canvas) MainCanvas.getInstance()).repaint();
    }

    /**
     * contacts is set only by reloadContacts, which must run before the carousel asks for the
     * count.
     */
    public final int getItemCount() {

        return this.contacts.size();
    }

    /**
     * The index is ignored; the result is whatever the selected-row view reports for isEnabled.
     */
    public final boolean leaveItem( int i ) {

        return this.leftPanel.isEnabled();
    }

    public final Widget getPrimaryIcon() {
        return this.leftPanel;
    }

    public final Widget getAlternateIcon() {
        return this.rightPanel;
    }
    
    // Binds a contact to the primary or the alternate item view
    public final void updateItemIcon( int i, boolean primary ) {
     
        ChatRow item;
        Contact2 contact;
        
        // Both views are rebound from the same vector, and each element must be a Contact2.
        item = primary ? leftPanel : rightPanel;
        contact = ( Contact2 )this.contacts.elementAt( i );
        
        item.bindData( contact, primary );
    }
}
