/*
 * Shows the user's chat rooms in a carousel list under a header holding the user's own contact,
 * and joins the selected room from the first softkey. The screen is its own item source: the list
 * is built with this object, and the count, icons and per-index icon updates all read the rooms
 * vector that onVisibilityChanged reloads from the community data. Two ListItem widgets are
 * reused, with updateItemIcon rewriting one of them for a given index. The constructor calls
 * onVisibilityChanged(true) because rooms stays null until that runs.
 */
package unnamed;

import java.util.Vector;

public final class RoomListScreen extends BaseListScreen
implements ItemSource, CommandListener2 {

	private CarouselList roomList;

	private ListItem primaryIcon;
	private ListItem alternateIcon;

	private ContactItem header;
	private Vector rooms;

	public RoomListScreen( int screen ){
		// The first softkey sends the "JOIN" string that onCommand matches.
		super( screen, new SoftkeyBar(
				new Action( Strings.get( screen, Strings.LABEL_FIRST ),
						new ActionCommand( "JOIN" ) ),
						new Action( Strings.get( screen, Strings.LABEL_SECOND ),
								new ActionFactory( screen, 5 ) ) ) );

		header = new ContactItem( screen, 3 );
		header.setFocused( false );
		headerLeft.setChildren( new Widget[] { header } );
		headerLeft.setFocused( false );

		primaryIcon = new ListItem( screen, 1 );
		primaryIcon.setTimestamp( 0 );
		primaryIcon.setListener( this );
		alternateIcon = new ListItem( screen, 1 );
		roomList = new CarouselList( this,
				new ScreenBackdrop( screen, 1 ) );
		roomList.setStyle( 2 );

		rootGroup.setChildren( new Widget[] { sceneGraph, headerLeft, roomList,
				footerBar } );
		onVisibilityChanged( true );
		rootGroup.layout();
	}
	
	public final void onCommand( Object cmd ){
		if( cmd.equals( "JOIN" ) ){
			final int selection = roomList.getSelectedIndex();
			// A negative index (no selection) or one at or past the room count returns without
			// acting; for example, index 3 with 3 rooms loaded.
			if( selection < 0 || selection >= rooms.size() )
				return;
			final ChatRoomInfo selected = (ChatRoomInfo) rooms.elementAt( selection );
			UiAction.runAction( new ChatAction( screenId, 48, selected.getId() ) );
		}
	}

	public final void onVisibilityChanged( boolean visible ){
		if( visible ){
			final CommunityUIHandler chat = AppController.getInstance().getCommunityData( screenId );

			header.bindData( AppController.getInstance().getCommunityData( screenId ).getOwnContact(), true );
			// The rooms are reloaded before the list is refreshed, so the refresh, the selection
			// reset to index 0 and the layout all see the new vector.
			rooms = chat.getHistoryList();

			rootGroup.setChildren( new Widget[] { sceneGraph, headerLeft, roomList,
					footerBar } );
			onCommand( roomList );
			roomList.refreshItems();
			roomList.moveSelection( 0 );
			roomList.layoutItems();
		}
	}

	public final int getItemCount(){
		return rooms.size();
	}

	public final Widget getPrimaryIcon(){
		return primaryIcon;
	}

	public final Widget getAlternateIcon(){
		return alternateIcon;
	}

	public final boolean leaveItem( int index ){
		final Object item = rooms.elementAt( index );
		final CommunityUIHandler chat = AppController.getInstance().getCommunityData( screenId );
		final String roomId = ((ChatRoomInfo) item).getId();
		// A muted room is left as it is and reports false; any other room has its invitation
		// marked not accepted and reports true.
		if( !chat.isMuted( roomId )){
			AppController.getInstance().getCommunityState( screenId )
					.setInvitationAccepted( roomId, false );
			return true;
		}
		else
			return false;
	}

	public final void onTick( long selectionId, int elapsed ){
		// Only selection id 0 acts, and it works on the list's current selection.
		if( selectionId == 0 )
			leaveItem( roomList.getSelectedIndex() );
	}

	public final void updateItemIcon( int index, boolean primary ){
		final ListItem item = primary ? primaryIcon : alternateIcon;
		final ChatRoomInfo contact = (ChatRoomInfo) rooms.elementAt( index );
		// Opened rooms get the new-messages icon, others the plain room icon.
		if( contact.isOpened() )
			item.setIcon( UiStyle.loadImageAt( screenId, "RoomIconNewMessages.png" ) );
		else
			item.setIcon( UiStyle.loadImageAt( screenId, "RoomIcon.png" ) );
		item.setLabels( contact.getName3(), contact.getOwner() );
	}

}
