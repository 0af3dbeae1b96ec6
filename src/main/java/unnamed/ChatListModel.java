/*
 * Presents one community's conversations, messages and rooms as a single indexed list for an
 * image-strip carousel. reload builds the list in three sections: conversations sorted by the
 * second participant's name, then message names, then rooms and room invitations, with count
 * holding their total. getEntryKind maps an index to its section by subtracting the earlier
 * section sizes, and the label, icon and click methods all switch on that kind. setListener must
 * attach a view before reload or refresh can restore a selection, and isItemEnabled performs the
 * navigation for a clicked entry as well as answering whether it is enabled.
 */
package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * List model of the conversations, messages and rooms of one community
 */
public final class ChatListModel implements ItemSource2 {

   	/**
   	 * Index last opened by isItemEnabled or set by restoreSelection; a new click is compared with
   	 * it to choose the transition direction.
   	 */
   	private int selectedIndex;
    /**
     * Conversation objects kept in ascending order of the participant name at position 1; they
     * occupy list indices 0 to entries.size()-1.
     */
    private Vector entries;
	/**
	 * ChatRoomInfo entries: the community's pending entries followed by all its entries. A null
	 * creator marks a room and a non-null creator marks an invitation. reload leaves this
	 * unchanged when the community has no rooms.
	 */
	private Vector members;
	private int count;
    private String[] extraNames;

    /**
     * Shared by every instance and loaded only once, so the first instance's community decides
     * whether slots 6 to 9 hold images or null.
     */
    private static Image[] icons = null;

    private ImageStrip view;
    private ImageStrip overlay;
    private int communityId;
    /**
     * -1 means no direction is pending; any other value is used by the next isItemEnabled call and
     * then cleared.
     */
    private int pendingDirection;

    public ChatListModel(final int communityId) {
		this.communityId = communityId;
        pendingDirection = -1;

        // view is still null at this point, so reload builds the list without restoring a
        // selection.
        reload();

        if (icons == null && !ConversationItem.displayConversationsTab) {

            // Each selected icon sits at an even slot with its unselected icon at the next odd
            // slot, matching the values getIconIndex returns.
            icons = new Image[] {
                UiStyle.loadImage("CS_unread_chat_02.png"),     // 0
                UiStyle.loadImage("CS_unread_chat_01.png"),     // 1
                UiStyle.loadImage("CS_open_chat_02.png"),       // 2
                UiStyle.loadImage("CS_open_chat_01.png"),       // 3
                UiStyle.loadImage("CM_Me_busy_02.png"),         // 4
                UiStyle.loadImage("CM_Me_busy_01.png"),         // 5
                ConversationManager.getInstance().hasRooms(this.communityId) ? UiStyle.loadImage("RoomIcon.png") : null, // 6
                ConversationManager.getInstance().hasRooms(this.communityId) ? UiStyle.loadImage("RoomIcon.png") : null, // 7
                ConversationManager.getInstance().hasRooms(this.communityId) ? UiStyle.loadImageAt(communityId, "RoomInvitationIcon.png") : null,   // 8
                ConversationManager.getInstance().hasRooms(this.communityId) ? UiStyle.loadImageAt(communityId, "RoomInvitationIcon.png") : null    // 9
            };
        }

    }

    public final void setListener(ImageStrip listener) {
		this.view = listener;

        if (ConfigManager.getInstance().getBoolean("DisplayOverlayCarousel", true)) {

        	// The overlay strip is created once and attached to the listener
	        if (overlay == null) {
		     // Created only on the first call, so later listeners share the same overlay strip
		     // built over this model.
		     overlay = new ImageStrip(new TabList(this));
	    	}
		    listener.setParentStrip(overlay);
        }
    }

    /* Carousel callback interface */

    public final int getCount() {
        return count;
    }

    public final boolean isItemEnabled(int index) {
	    // Not enabled when the open screen already shows the clicked entry
        UserInterface currentMainScreen = MainCanvas.getInstance().getCurrentDisplay();
        // Returns false without navigating when the open chat or room screen already shows this
        // entry's name.
        if (currentMainScreen instanceof ConversationScreen) {
            String selectedContact = getLabel2(index);
            String existingContact = ((ConversationScreen)currentMainScreen).getContact().getName3();
            if (TextUtil.namesEqual(existingContact,selectedContact,communityId)) {
               return false;
            }
        } else if (currentMainScreen instanceof ConversationScreen2){
            String selectedContact = getLabel2(index);
            String existingContact = ((ConversationScreen2)currentMainScreen).getRoom().getId();
            if (TextUtil.namesEqual(existingContact,selectedContact,communityId)) {
               return false;
            }
        }

        // Determine the direction of the transition
        int direction;
        // With no pending direction, moving to a higher index gives 1 and any other move gives 2;
        // for example, going from 1 to 3 gives 1, and going from 3 to 0, or clicking the same
        // index, gives 2.
        if (pendingDirection == -1) {
            direction = ((index > selectedIndex) ? 1 : 2);
        } else {
            direction = pendingDirection;
            pendingDirection = -1;
        }

		selectedIndex = index;

        switch (getEntryKind(index)) {
            case 0:
                {
                    // Clicked on a past conversation item
                    ConversationManager manager = ConversationManager.getInstance();
	                Contact2 contact = ConversationManager.getInstance().getContactInfo(getLabel2(index), communityId);
	                manager.openChatAt(contact, communityId, direction);
                }
                break;
            case 1:
                {
                    // Clicked on a message
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    // Open a view message command
	                params.put("contact", getLabel2(index));
	                // Date.toString starts with the weekday, month, day and hh:mm, so the first 16
	                // characters keep the time down to minutes.
	                params.put("timeStamp", new Date(AppController2.getInstance().getCommunityData(communityId).getMessageById(getLabel2(index)).getTimestamp()).toString().substring(0, 16));
                    ScreenNavigator af = new ScreenNavigator(communityId, 15, params);
	                af.setDirection(direction);
	                af.run();
                }
                break;
            case 2:
                {
                    // Clicked on a participating room
	                ConversationManager.getInstance().openChat(getLabel2(index), communityId, direction);
                }
                break;
            case 3:
                {
                    // Clicked on an invite
                    AppController2.getInstance().getClient(communityId).inviteContact(getLabel2(index), false);
                }
                break;
        }
        return true;
  }

    public final void setItems(Object items) {

    }

    public final void refresh() {
		restoreSelection();
    }

    public final void reset() {
    }

    protected final void restoreSelection() {
		// The view's index can point at a different conversation after the list is reordered, so
		// the open chat's contact takes precedence when it is found.
		int selectIndex = view.getSelectedIndex();

		/*
		 * In most cases, the selected item maps to the selected index of the view
		 * However, an incoming message may cause the ordering of participating chats
		 * to change, therefore more accurately, we need to restore the selected item
		 */
        final MainCanvas currentUI = MainCanvas.getInstance();
		if (currentUI.getMainScreen() instanceof ConversationScreen) {
			ConversationScreen chat = (ConversationScreen) currentUI.getMainScreen();
			final int restoredIndex = indexOfName(chat.getContact().getName3());
			if (restoredIndex > -1) selectIndex = restoredIndex;
		}
		// Clamps into the list; for example, with count 5 a view index of 7 becomes 4, and -1
		// becomes 0.
		if (selectIndex == -1) {
			selectIndex = 0;
		} else if (selectIndex >= count) {
			selectIndex = count - 1;
		}
		view.selectIndex(selectIndex);
		selectedIndex = selectIndex;
    }

    /**
     * Linear scan that returns the first index whose label matches by the community's name
     * comparison, or -1.
     */
    public final int indexOfName(String name) {
		for(int i = 0; i < count; i++) {
			if(TextUtil.namesEqual(getLabel2(i), name, communityId)) {
				return i;
			}
		}
		return -1;
    }

    public final int size2() {
        return 3;
    }

    public final Image getImage(int i, boolean selected) {
        return icons[getIconIndex(i,selected)];
    }

    /**
     * Unread conversations use slots 0 and 1 and read conversations use 2 and 3. Messages, rooms
     * and invitations use the fixed pairs 4/5, 6/7 and 8/9. The selected variant is always the
     * even slot.
     */
    public final int getIconIndex(int i, boolean selected) {
        switch (getEntryKind(i)) {
            case 0:
				// Determine icon index for conversation item
				if (((Conversation) entries.elementAt(i)).getUnreadCount() > 0) {
					if (selected){
						return 0;
					} else {
						return 1;
					}
				} else {
					if (selected){
						return 2;
					} else {
						return 3;
					}
				}
            case 1:
				// message icon is always the same
				if (selected) {
					return 4;
				} else {
					return 5;
				}
            case 2:
                // room icon is always the same
                if (selected) {
                    return 6;
                } else {
                    return 7;
                }
            case 3:
                // invitation icon is always the same
                if (selected) {
                    return 8;
                }  else {
                    return 9;
                }
        }
        return -1;
    }

    public final int getSelectedIndex() {
        // Returns a fixed 24 whatever is selected; the tracked index is exposed by
        // getSelectedIndex2.
        return 48 / 2;
    }

    public final int getColumns() {
        return 28;
    }

    /**
     * Internal key for an entry: the conversation partner's name, the message name, or the room
     * id. It is used for name matching and for opening entries.
     */
    private String getLabel2(int index) {
		switch(getEntryKind(index)) {
			case 0:
                //conversion list...
   				final Conversation hist = (Conversation)entries.elementAt(index);
    			Vector recipients = hist.getParticipants();
	    		return (String)recipients.elementAt(1);
            case 1:
                //message list
                int adjindex=index-entries.size();
                return extraNames[adjindex];

            case 2:
            case 3:
                //room list
                int adjindex2 = index-(entries.size()+extraNames.length);
                return ((ChatRoomInfo)members.elementAt(adjindex2)).getId();
		}
		return "#" + index;
	}

    /**
     * Returns label for specified index
     * @param index
     * @return name
     */
     public final String getLabel(int index) {
         // Unlike getLabel2, conversations show the contact's id and rooms show their display name
         // rather than their id.
         switch (getEntryKind(index)) {
             case 0:
                 Contact2 contact= ConversationManager.getInstance().getContactInfo(getLabel2(index),communityId);
                 return contact.getId();
             case 1: //message list
                 return getLabel2(index);
                 
             case 2:
             case 3:
                 //room list
                 int adjindex2 = index-(entries.size()+extraNames.length);
                  return ((ChatRoomInfo)members.elementAt(adjindex2)).getName3();
         }
         return "#" + index;
	 }


	/**
	 * Inserts before the first entry whose name compares greater, so equal names keep their
	 * arrival order. For example, inserting "bob" into ["ann","cat"] places it at index 1.
	 * compareTo is case-sensitive, so uppercase names sort first.
	 */
	private void insertSorted(Conversation item) {
		// Alphabetical insertion sort
		int size = entries.size();
		int k;
		Conversation chatMember;
		Vector source;
		String s1, s2;
		final Vector src = item.getParticipants();
		s2 = (String)src.elementAt(1);

		for(int i = 0; i < size; i++) {
			chatMember = (Conversation)entries.elementAt(i);
			source = chatMember.getParticipants();
			s1 = (String)source.elementAt(1);
			k = s1.compareTo(s2);
			if(k > 0) {
				entries.insertElementAt(item, i);
				return;
			}
		}
		entries.addElement(item);
	}

    /**
     * Rebuilds every section from current data, replacing entries and extraNames and recomputing
     * count.
     */
    public final void reload() {
        final CommunityUIHandler communityData = AppController2.getInstance().getCommunityData(communityId);

        entries = new Vector();

        // Add conversations
        Vector contacts = ConversationManager.getInstance().getConversationList(communityId);
        final int cnt = contacts.size();

        // We're inserting conversations alphabetically
        for (int ii = 0; ii < cnt; ii++) {
            insertSorted((Conversation)contacts.elementAt(ii));
        }

        // Add message entries
        extraNames = communityData.getContactNames();
        // Message entries follow the conversations, so the count combines both sections before
        // rooms are added.
        count = entries.size();
        count+=extraNames.length;

        // Add rooms and room invitations
        if(ConversationManager.getInstance().hasRooms(communityId)) {
            // All entries are appended after the pending ones, so pending items come first in the
            // room section.
            members = communityData.getPendingEntries();
            Vector allmembers = communityData.getAllEntries();
            if (allmembers!=null)
            {
                final int rlength = allmembers.size();
                for (int i = 0; i < rlength; i++) {
                    Object ri = allmembers.elementAt(i);
                    members.addElement(ri);
            }
            }
            count +=members.size();
        }
        // Restoring needs an attached view and at least one entry.
        if (count > 0 && view != null) {
        	restoreSelection();
        }
    }
    public final boolean isEmpty() {
        return isEmpty2();
    }

    public final boolean isEmpty2() {
        // A null room list counts as empty, which covers communities where reload never set
        // members.
        if (entries.size() == 0 && extraNames.length == 0 && (members==null || members.size()==0)) {
            return true;
        }
        return false;
    }

    public final int getSelectedIndex2() {
        // Clamps to the last conversation index; with no conversations the result is -1.
        if (selectedIndex>entries.size()-1)
            selectedIndex = entries.size()-1;
	    return selectedIndex;
    }

    public final int size3() {
        return entries.size();
    }

    public final void setPendingDirection(int direction) {
        // Direction used by the next isItemEnabled call
        pendingDirection = direction;
    }

	/*
	 * Get the kind of the entry at a specific index
	 * 0 - Conversation
	 * 1 - Message
	 * 2 - Room
	 * 3 - Room Invitation
	 */
	private int getEntryKind(int index)
	{
		// With 2 conversations and 3 message names, indices 0 to 1 are conversations and 2 to 4
		// are messages. Index 5 onward reads members[index-5], and the creator decides between
		// room and invitation.
		if ( index < entries.size())
		{
			return 0;
		}
		else
		{
			if (index < entries.size()+extraNames.length)
			{
				return 1;
			}
			if ((((ChatRoomInfo)members.elementAt(index-(entries.size()+extraNames.length))).getCreator()==null))
			{
				return 2;
			}
		}

		return 3;
	}
}
