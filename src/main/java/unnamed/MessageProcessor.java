/*
 * Drains a queue of server response transactions on a background thread and applies each entry to
 * the local DataModel and the CommunityUIHandler view. Producers call enqueue, which appends under
 * queueLock and wakes the thread through this object's monitor. run takes transactions from the
 * head, reads each entry's notification type from its first argument and handles it either inline
 * in one large switch or in a private handler method. Flags such as paused, awaitingAuth,
 * awaitingSrReply, pendingCount and flushPending carry state from one entry or transaction to the
 * next. updateQueuedFlags lets other threads mark entries still waiting so that their UI calls are
 * suppressed while their store updates still apply.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ui.Main;

/**
 * Runs as its own thread and run never returns, so an instance is started once and then fed only
 * through enqueue. The queue's contents are guarded by queueLock, while sleeping and waking use
 * this object's own monitor.
 */
public final class MessageProcessor extends Thread {
	/**
	 * Set once a type 9 notice or a "601" report from type 60 has been shown, so that repeats of
	 * either are suppressed. Type 0 and type 49 results clear it again.
	 */
	private boolean awaitingAuth = false;
	/**
	 * Running total of contacts added by type 41 results. It is kept across transactions so that
	 * several partial results can be summed before the view is told, and it is zeroed when a
	 * result carries the reset flag.
	 */
	private int pendingCount;
	/**
	 * Monitor that guards every structural change to queue. It is separate from this object's
	 * monitor, which is used only for wait and notify, so producers adding work never contend with
	 * the sleeping logic.
	 */
	private Object queueLock;
	/**
	 * FIFO of Transaction objects: enqueue appends at the end and run takes from index 0.
	 */
	private Vector queue;
	/**
	 * Set to true by type 30 when closeView is false, by type 49, and by a completed contact sync
	 * in handleContactAdd. Set to false by types 9, 47 and 56. The periodic save in run only
	 * flushes while it is true, and handleContactAdd only finishes a sync while it is false.
	 */
	private boolean paused;
	/**
	 * Set by handleContactAdd when a sync finishes. The next type 8 error whose reason is "SR" is
	 * then absorbed once, without a stored message or an alert, and the flag is cleared.
	 */
	private boolean awaitingSrReply;
	/**
	 * Static, so every instance shares it. It holds the last non-empty group id seen in a type 11
	 * list. handleContactAdd compares each incoming group id with it and, on a match, runs its
	 * finishing steps and clears it.
	 */
	private static String currentJid;
	private CommunityUIHandler view;
	private DataModel store;
	
	/**
	 * Wall-clock time in milliseconds of the last periodic flush. Because it is initialised at
	 * construction, the first flush cannot happen until at least one save interval after the
	 * processor is created.
	 */
	private long lastSaveTime;

	/**
	 * Reset at the start of each transaction and set by handlePresenceUpdate. If it is still true
	 * after every entry of the transaction has been applied, run commits the view's connection
	 * once for that transaction.
	 */
	private boolean flushPending = false;

    static {
        new Integer(0);
        new Integer(1);
        new Integer(2);
        new Integer(3);
        new Integer(4);
    }
    
    public final CommunityUIHandler getView() { 
        return view;
    }

    /**
     * The store and view are kept for the thread's whole life, and nearly every notification
     * branch writes through them, so both must be non-null before run starts.
     */
    public MessageProcessor(DataModel templateStore, CommunityUIHandler view) {
        queueLock = new Object();
    	this.store = templateStore;
        this.view = view;

        this.queue = new Vector();
        lastSaveTime = (System.currentTimeMillis());
    }

    public final void run() {
        // Save interval in milliseconds, read once when the thread starts and defaulting to 10000.
        // Later changes to the setting are not seen by a running processor.
        long waitTime = ConfigManager.getInstance().getLong("dataSaveWaitTime", 10000);
        ConfigManager.getInstance().getInt("coreThreadsSleepingTime", 2000);

        while(true) {
            try {

                // periodically persist the data while logged in
                if ((System.currentTimeMillis() - lastSaveTime)>waitTime) {
                    // Example: with the default 10000 ms and a last save at t=0, a pass at t=12000
                    // flushes and moves lastSaveTime to 12000, while a pass at t=9000 does
                    // nothing. When paused is false, lastSaveTime is left unchanged, so the flush
                    // happens on the first pass after paused turns true. The check runs only at
                    // the top of a loop pass, which means only after a wake-up.
                    if (paused) {
                        store.flushIfDirty();
                        lastSaveTime = (System.currentTimeMillis());
                    }
                }

                try{

                    // Each pass drains the whole queue before sleeping. An exception anywhere
                    // inside leaves this loop and prints its stack trace. The transaction being
                    // handled then loses its remaining entries and its commit, because it was
                    // already removed from the queue. Transactions still queued are handled on the
                    // next outer pass, because the wait below is skipped while the queue is not
                    // empty.
                    while(!isQueueEmpty()) {
                        Transaction msg = null;

                        // The head is read and removed under queueLock, so enqueue,
                        // updateQueuedFlags and clearQueue running on other threads never see a
                        // half-removed element. Processing happens outside the lock, so producers
                        // are not held up by slow store or view calls.
                        synchronized(queueLock) {
                            msg = (Transaction)queue.elementAt(0);
                            queue.removeElementAt(0);
                        }

                        // A transaction holds count entries, each with its own code, argument
                        // vector and queued/pending flags. Its mode, source id and command are
                        // shared by all of its entries.
                        int count=msg.getCount();
                        // Cleared per transaction so that a commit requested while handling one
                        // transaction does not carry over into the next.
                        flushPending=false;

                        for(int i=0; i<count; i++) {
                            String jid = null;

                            int state=msg.getMode();
                            Vector out=msg.getArgs(i);
                            int code=msg.getCodeAt(i);
                            // The recurring test "!queued || pending" lets UI calls run for
                            // entries not marked queued, or marked queued but still pending. For a
                            // queued, non-pending entry the store is still updated but the view is
                            // left alone. updateQueuedFlags sets these flags while the transaction
                            // waits in the queue.
                            boolean queued=msg.isFlaggedAt(i);
                            boolean pending=msg.isPendingAt(i);
                            int notif= -1;

                            // The first argument is the Integer notification type that selects the
                            // switch branch below. A null or empty argument vector leaves it at
                            // -1, which matches no case, so such an entry changes nothing.
                            if(out!=null && out.size()>0 )
                                notif=((Integer)out.elementAt(0)).intValue();

                            String command;
                            command = msg.getSourceId();
                            // Used by type 9, where a "CIR" transaction never produces a blocking
                            // alert.
                            boolean isCir = msg.getCommand().equals("CIR");
                            String oiginator = msg.getCommand();

                            // In a "CIR" transaction, any entry with a type other than 1 stops the
                            // handler's services before that entry is applied. Entries of type 1,
                            // or with no type, leave the services running.
                            if( oiginator.equals("CIR") && notif != -1 && notif != 1 ) {
                                CommunityUIHandler.stopServices();
                            }

                            // Each case reads its arguments at fixed positions in out. A missing
                            // element or an element of the wrong type throws, which ends the
                            // current drain pass as described above.
                            switch(notif) {
                                case 0:
                                    {
                                        // When the transaction carries no source id, progress
                                        // stage 0 is reported for this entry's code.
                                        if(command==null || command.length()==0)
                                            view.setProgress(code, 0);

                                        // Login result: argument 3 is the own jid, argument 4 a
                                        // Boolean for a new user, and argument 6 the own status
                                        // code. checkOwner receives the jid before the own contact
                                        // is fetched and updated.
                                        jid=(String)out.elementAt(3);

                                        boolean newUser=((Boolean)out.elementAt(4)).booleanValue();
                                        int status=((Integer)out.elementAt(6)).intValue();

                                        store.checkOwner(jid);

                                        Contact2 owner=store.getOwnContact();
                                        owner.setJid(jid);
                                        owner.setStatus(status);

                                        // Only a visible entry points the view at this jid,
                                        // switches it online and clears awaitingAuth. A queued,
                                        // non-pending login still updates the own contact in the
                                        // store.
                                        if(!queued || pending) {
                                            view.setTarget(jid);
                                            view.setOnlineMode(true);
                                            awaitingAuth=false;
                                            if(newUser)
                                                view.reset3();
                                        }
                                    }
                                    break;

                                case 1:
                                    try{
                                        // Argument 1 is a decimal string of seconds converted to
                                        // milliseconds, so "30" becomes 30000. A non-numeric or
                                        // missing value is swallowed and the previous delay stays
                                        // in effect.
                                        int retryDelay = Integer.parseInt((String)out.elementAt(1)) * 1000;
                                        view.setRetryDelay(retryDelay);
                                    }catch(Exception e) {
                                    }
                                    break;

                                case 2:
                                    {
                                        String newContact=null;
                                        Hashtable info5=null;

                                        // With more than two arguments, a contact id sits at index
                                        // 2 and its presence table at index 3. Otherwise a table
                                        // at index 1 describes the own contact.
                                        if( out.size()>2 ) {
                                            newContact=(String)out.elementAt(2);
                                            if(out.elementAt(3)!=null) {
                                                info5=(Hashtable)out.elementAt(3);
                                            }
                                        }
                                        else {
                                            if(out.elementAt(1)!=null) {
                                                info5=(Hashtable)out.elementAt(1);
                                            }
                                        }
                                        String mycid = store.getOwnContact().getJid();
                                        // A contact id that matches the own jid or the view's
                                        // current target is set to null, so its presence is
                                        // applied to the own contact through updatePresence(null,
                                        // ...).
                                        if(newContact!=null && (TextUtil.namesEqual(newContact, mycid, state)
                                                || TextUtil.namesEqual(newContact, view.getTarget(), state)) ) {
                                            newContact=null;
                                        }

                                        // The single-table form updates the own contact. Otherwise
                                        // the arguments are read as (jid, table) pairs starting at
                                        // index 1. A malformed pair ends this loop silently, and
                                        // updates already applied are kept.
                                        if( info5!=null && newContact==null) {
                                            updatePresence(newContact, info5, state);
                                        }
                                        else {
                                            try{
                                                for(int j=1; j<out.size(); j+=2 ) {
                                                    String jid2=(String)out.elementAt(j);

                                                    Hashtable info2=(Hashtable)out.elementAt(j+1);
                                                    updatePresence(jid2, info2, state);
                                                }
                                            }catch(Exception e) {
                                            }
                                        }

                                        // Runs after every presence update of this entry has been
                                        // applied.
                                        view.flushQueue();
                                    }
                                    break;

                                case 6:
                                    {
                                        // Message result: argument 1 toggles the display and
                                        // argument 2 is the message. The message is stored before
                                        // the view is asked to open it by its unique id. A queued
                                        // entry is stored but not opened.
                                        boolean bMessageReceived=((Boolean)out.elementAt(1)).booleanValue();
                                        ChatMessage contentMessage=(ChatMessage)out.elementAt(2);

                                        view.setDisplayEnabled( bMessageReceived );

                                        store.storeMessage(contentMessage);
                                        if(!queued || pending)
                                            view.handleMessageClick(contentMessage.getUniqueId());
                                    }
                                    break;

                                case 7:
                                    // Visible entries acknowledge the error for this code. Queued
                                    // entries only clear notifications, whatever their pending
                                    // flag is.
                                    if(!queued)
                                        view.acknowledgeError(code);
                                    else
                                        view.clearNotifications();
                                    break;

                                case 8:
                                    {
                                        String SReason=(String)out.elementAt(1);
                                        String SQueue=(String)out.elementAt(2);
                                        String SAdditionalInformation=(String)out.elementAt(3);

                                        // Codes "600", "601" and "604" only raise an alert, which
                                        // blocks when the transaction has no source id. No message
                                        // is stored for them.
                                        if (SQueue.equals("600") ||
                                                SQueue.equals("601") ||
                                                SQueue.equals("604")   ) {
                                            if(!queued || pending)
                                                view.setAlert(command==null, code);
                                        }
                                        else if(awaitingSrReply && SReason.equals("SR")) {
                                            awaitingSrReply = false;
                                        }
                                        else {
                                            new StringBuffer().append("uponError ").append(SReason).append("; code=")
                                                    .append(SQueue).append("; msg=").append(SAdditionalInformation).toString();

                                            // Any other error becomes a stored message with
                                            // priority 16 and author "/2", which is opened for
                                            // visible entries.
                                            ChatMessage contentMessage = new ChatMessage(); 
                                            contentMessage.setPriority(16);
                                            contentMessage.setText(SAdditionalInformation);
                                            contentMessage.setAuthor("/2");
                                            contentMessage.setTimeMillis(System.currentTimeMillis());

                                            store.storeMessage(contentMessage);

                                            if(!queued || pending)
                                                view.handleMessageClick(contentMessage.getUniqueId());

                                            // The queue code is parsed here, after the message has
                                            // been stored. A non-numeric code throws and ends the
                                            // pass. Code 5031 opens the alert for the stored
                                            // message; every other code is reported as a warning
                                            // carrying the entry code, the parsed number and the
                                            // text.
                                            if(!queued || pending)

                                                switch(Integer.parseInt(SQueue))
                                                {
                                                    case 5031:
                                                        view.showAlertCode(contentMessage.getUniqueId());
                                                        break;
                                                    default:	

                                                        view.reportWarning(code, Integer.parseInt(SQueue), SAdditionalInformation);
                                                        break;
                                                }

                                        }
                                    }
                                    break;

                                case 9:
                                    // The notice is shown only once until a type 0 or 49 result
                                    // clears awaitingAuth. A "601" report in type 60 also sets the
                                    // flag and therefore suppresses this branch.
                                    if(!awaitingAuth)
                                    {
                                        awaitingAuth=true;
                                        String message=(String)out.elementAt(1);
                                        
                                        ChatMessage contentMessage = new ChatMessage(); 
                                        contentMessage.setPriority(16);
                                        contentMessage.setText(message);
                                        contentMessage.setAuthor("/2");
                                        contentMessage.setTimeMillis(System.currentTimeMillis());

                                        store.storeMessage(contentMessage);

                                        // The alert blocks only when the transaction has no source
                                        // id and is not a "CIR" transaction. The notice is stored
                                        // and the view goes offline regardless of the queued
                                        // flags. paused becomes false, which stops periodic
                                        // flushing, and the store is reset through reset2.
                                        boolean block=(command==null) && !isCir;
                                        view.setOnlineMode(false);
                                        if(!queued || pending)
                                            view.setAlert(block, code);
                                        paused=false;
                                        store.reset2();
                                    }
                                    break;

                                case 10:
                                    {
                                        String from = (String)out.elementAt(1);
                                        String customData = (String)out.elementAt(3);
                                        
                                        // Any sender other than "200" produces a message already
                                        // marked read, with the sender as author, added with no
                                        // private id. A chat is then opened for the text at
                                        // argument 3.
                                        if(!from.equals("200")) {
                                            ChatMessage contentMessage = new ChatMessage(); 
                                            contentMessage.setPriority(16);
                                            contentMessage.setText(customData);
                                            contentMessage.setRead(true);
                                            contentMessage.setAuthor(from);
                                            contentMessage.setTimeMillis( System.currentTimeMillis() );
                                            
                                            store.addMessage(contentMessage, null);                                        

                                            view.openChat(customData);
                                        }
                                    }
                                    break;

                                case 11:		
                                    handleContactList( out, code, queued, pending, state );
                                    break;

                                case 12:
                                    handleMessageEvent( out, queued, pending, state );
                                    break;

                                case 13:
                                    handleRosterResponse( out, state );
                                    break;

                                case 14:
                                    handlePresenceUpdate( out, queued, pending, state, msg);
                                    break;

                                case 15:
                                    {
                                        // New room: argument 2 becomes the room's host id and
                                        // argument 4 is the room itself. A room whose id is
                                        // already known is left as stored, so a repeated result
                                        // does not replace it.
                                        String communityCode=(String)out.elementAt(2);
                                        ChatRoomInfo newRoom=(ChatRoomInfo)out.elementAt(4);
                                        newRoom.setHostId( communityCode );
                                        
                                        String roomIdD = newRoom.getId();
                                        if(!store.isRoom(roomIdD)) {
                                            store.addRoom(newRoom);
                                        }
                                    }
                                    break;

                                case 16:
                                    {
                                        String friendlyNameRC;
                                        String memberId = (String)out.elementAt(1);
                                        String memberWVId = (String)out.elementAt(2);
                                        String roomId = (String)out.elementAt(3);
                                        boolean isNotificationDisabled = ((Boolean)out.elementAt(4)).booleanValue();

                                        String roomAlias = store.getAlias(roomId);

                                        // This break leaves the whole switch, so rooms without an
                                        // alias, or with notifications disabled for this change,
                                        // get no roster line.
                                        if(roomAlias == null || "".equals(roomAlias) || isNotificationDisabled)
                                            break;

                                        ChatMessage rosterUpdateMessage=new ChatMessage();

                                        Contact2 memberContact = store.getContact(memberId);
                                        // The member's stored alias is used when the member is
                                        // known; otherwise the raw member id appears in the text.
                                        friendlyNameRC = memberContact != null ? memberContact.getAlias() : memberId;
                                        String rosterChangeMsg = Strings.format(state, Strings.ROSTER_CHANGE_FORMAT, friendlyNameRC, memberWVId);
                                        rosterUpdateMessage.setPriority(256);
                                        rosterUpdateMessage.setText(rosterChangeMsg);
                                        rosterUpdateMessage.setRead(true);
                                        rosterUpdateMessage.setTimeMillis(System.currentTimeMillis());
                                        // The line is marked read and added to the room identified
                                        // by its alias, after which the view's chat window for
                                        // that alias is closed.
                                        store.addMessageTo(rosterUpdateMessage, roomAlias, null);

                                        view.closeChatWindow(roomAlias);
                                    }
                                    break;

                                case 17:
                                    handleContactAdd( out, code, queued, pending, state );
                                    break;

                                case 18:
                                    buildContactList( out, queued );
                                    break;

                                case 19:
                                    {
                                        boolean blResp=((Boolean)out.elementAt(1)).booleanValue();
                                        Hashtable data=(Hashtable)out.elementAt(2);
                                        boolean bquickLogin = ((Boolean)out.elementAt(3)).booleanValue();
                                        new StringBuffer().append("processBlockedListResponse bquickLogin ")
                                                .append(bquickLogin).toString();

                                        // The received list replaces the stored block list only
                                        // when the response succeeded and the community enables
                                        // "supportBlockList". Otherwise the store is left
                                        // unchanged.
                                        if(blResp && ConfigManager.getInstance().getCommunityBoolean(view.getCommunityId(), "supportBlockList", false))
                                            store.setBlockedList(data);
                                    }
                                    break;

                                case 20:
                                    {
                                        String sResp = null;
                                        // Membership response: argument 1 is the room, 2 its
                                        // member table, 3 an optional response text (null becomes
                                        // ""), 4 a member name and 5 a Boolean that controls
                                        // whether a summary line is written.
                                        String communityId = (String)out.elementAt(1);
                                        Hashtable t2 = (Hashtable)out.elementAt(2);
                                        sResp = (String)out.elementAt(3);

                                        if(sResp == null) 
                                        	sResp = "";

                                        String sName =(String)out.elementAt(4);
                                        boolean sBlocked = ((Boolean)out.elementAt(5)).booleanValue();

                                        ChatRoomInfo rInfo=store.findRoom( communityId );
                                        // For a known room with a non-empty host id, the pending
                                        // invitation under that host id is removed and search mode
                                        // is switched off before the members are merged.
                                        if(rInfo!=null) {
                                            String hostId=rInfo.getHostId();
                                            if(hostId!=null && !hostId.equals("")) {
                                                store.removeInvitation(hostId);
                                                view.setSearchMode(false, communityId);
                                            }
                                        }

                                        // Looked up a second time so that an unknown room is
                                        // created with this id and then registered through
                                        // addRoomInfo below.
                                        rInfo=store.findRoom( communityId );
                                        if(rInfo==null) {
                                            rInfo=new ChatRoomInfo();
                                            rInfo.setId(communityId);
                                        }
                                        Conversation moderatorHistory = rInfo.getState();

                                        ChatMessage contentMessage = new ChatMessage();
                                        contentMessage.setRead(true);

                                        StringBuffer srcMSG = new StringBuffer();
                                        // Example: for name "ann" and response "ok", the text is
                                        // the formatted BLOCK_PREFIX followed by " ann. ok". It is
                                        // added to the room's conversation only when the Boolean
                                        // at index 5 is false.
                                        if (!sBlocked) {
                                            srcMSG.append(Strings.format(state, Strings.BLOCK_PREFIX)).append(" ").append(sName).append(". ").append(sResp);
                                            contentMessage.setText(srcMSG.toString());
                                            contentMessage.setPriority(128);

                                            moderatorHistory.addMessage( contentMessage, view.getCommunityId());
                                        }

                                        // The named member is dropped from the table before
                                        // merging, so only the other members are added to the
                                        // room.
                                        if (t2.containsKey(sName)) 
                                            t2.remove(sName);
                                        rInfo.addMembers( t2 );
                                        store.addRoomInfo( rInfo );

                                        if( !queued || pending )
                                            view.showDetails(communityId);
                                    }
                                    break;

                                case 21:
                                    {
                                        String changedRoom = (String)out.elementAt(1);
                                        // A true result shows the room and clears any recent
                                        // invitation stored for it. A false result changes
                                        // nothing.
                                        boolean changeResult = ((Boolean)out.elementAt(2)).booleanValue();

                                        if(changeResult) {
                                            view.showMessage(changedRoom);

                                            ChatRoomInfo rInfo=store.findRecentInvitation(changedRoom);
                                            if(rInfo!=null) {
                                                String hostIdRM=rInfo.getHostId();
                                                store.removeRecentInvitation(hostIdRM);
                                                view.setSearchMode(false, changedRoom);
                                            }
                                        }
                                    }
                                    break;

                                case 22:
                                    handleContactGroups(state, out);
                                    break;

                                case 23:
                                    {
                                        ChatMessage failedMessage=(ChatMessage)out.elementAt(1);

                                        // The returned message is stored under its unique id and
                                        // opened for visible entries.
                                        store.storeMessage(failedMessage);
                                        if(!queued || pending)
                                        {
                                            view.handleMessageClick(failedMessage.getUniqueId());
                                        }
                                    }
                                    break;

                                case 24:
                                    {
                                        boolean srMode        = ((Boolean)out.elementAt( 1)).booleanValue();
                                        String roomID         = (String) out.elementAt( 3);
                                        Hashtable info        = (Hashtable) out.elementAt( 4);
                                        String RoomDescription= (String) out.elementAt( 5);
                                        boolean uInvitation   = ((Boolean)out.elementAt( 6)).booleanValue();
                                        String pCode          = (String) out.elementAt( 7);
                                        String from           = (String) out.elementAt( 8);

                                        // Room table keys: only a "TY" value of "Public" counts as
                                        // public; "NM" is used as the name only for public rooms
                                        // or invitations; "TO" is the owner; "AU" is the maximum
                                        // user count as a decimal string, or -1 when absent. A
                                        // non-numeric "AU" throws and ends the pass.
                                        String type = (String)info.get("TY");
                                        boolean isPublic = (type!=null && type.equals("Public"));
                                        
                                        String name = isPublic || uInvitation ? (String)info.get("NM") : "";

                                        String owner = (String) info.get("TO");

                                        int maxUsers = -1;
                                        if( info.containsKey("AU")) {
                                            maxUsers = Integer.parseInt((String) info.get("AU"));
                                        }

                                        // Read before updateRoom, so the branch below uses the
                                        // acceptance flag as it stood before this response was
                                        // applied.
                                        boolean wasAccepted = store.isInvitationAccepted(roomID);
                                        store.updateRoom( srMode, roomID, isPublic, name, RoomDescription , owner, maxUsers );
                                        view.setSearchMode( srMode, roomID );

                                        // For a room the store already knows that is neither an
                                        // invitation nor a search result, a public room receives
                                        // an info line. Each replaceFirst fills the next "%" from
                                        // the left with, in order, the room name, the owner and
                                        // the description.
                                        if(!uInvitation && !srMode && store.isRoom(roomID) ) {
                                            ChatRoomInfo rInfo2 = store.findRoom(roomID);
                                            if(rInfo2==null) {
                                                rInfo2 = new ChatRoomInfo();
                                                rInfo2.setId( roomID );
                                            }
                                            Conversation roomHistory = rInfo2.getState();

                                            ChatMessage rmRNFMessage = new ChatMessage();
                                            rmRNFMessage.setRead(true);
                                            if(isPublic) {
                                                String rnfInfoEntry =  TextUtil.replaceFirst(Strings.format(state, Strings.ROOM_FORMAT), "%", rInfo2.getName3());
                                                rnfInfoEntry =  TextUtil.replaceFirst(rnfInfoEntry, "%", owner );
                                                rnfInfoEntry =  TextUtil.replaceFirst(rnfInfoEntry, "%",RoomDescription );

                                                // Requires the formatted text to contain "(" at
                                                // index 1 or later; otherwise substring receives a
                                                // negative end, throws, and the pass ends.
                                                if("".equals(owner)) {
                                                    int braceIndex = rnfInfoEntry.indexOf("(");
                                                    rnfInfoEntry= rnfInfoEntry.substring(0, braceIndex-1) + rnfInfoEntry.substring(braceIndex+2); // "XXXX Room (): desc" -> "XXXX Room: desc"
                                                }
                                                rmRNFMessage.setText(rnfInfoEntry);
                                                rmRNFMessage.setPriority(128);
                                                roomHistory.addMessage( rmRNFMessage, view.getCommunityId());	

                                                view.closeChatWindow(roomID);
                                            }
                                        }
                                        else {
                                            // An invitation for a room the store does not know is
                                            // recorded. If the user had already accepted it, the
                                            // group view opens and the acceptance flag is cleared.
                                            if( uInvitation && !store.isRoom(roomID) ) {
                                                store.updateInvitation( from, name, RoomDescription, pCode, isPublic);
                                                if( wasAccepted ) {
                                                    view.openGroupView(roomID);
                                                    store.setInvitationAccepted(roomID, false);
                                                }
                                                // Otherwise the user is asked about it, now that
                                                // its room and inviter are known.
                                                else if( !queued || pending )
                                                    view.resetSelection(roomID);
                                            }
                                        }
                                    }
                                    break;

                                case 25:
                                    handleConnectionStatus( out );
                                    break;

                                case 27:
                                    handleMessageEvent( out, queued, pending, state );
                                    break;

                                case 29:
                                    handleAuthFlags( out );
                                    break;

                                case 30:
                                    {
                                    // Argument 2 false: the view is closed for visible entries and
                                    // paused becomes true, which enables periodic flushing.
                                    // Argument 2 true: the own status is reset unless argument 3
                                    // requests a forced login, then the display is cleared.
                                    // Auto-unboxing requires both arguments to be non-null
                                    // Booleans.
                                    boolean closeView = (Boolean)out.elementAt(2);
                                    if(!closeView) {
                                        if(!queued || pending)
                                            view.closeView();
                                        paused = true;
                                    }
                                    else {
                                        boolean forceLogin = (Boolean)out.elementAt(3);
                                        if(!forceLogin)
                                            store.resetOwnStatus();

                                        if(!queued || pending)
                                        {
                                            view.clearDisplay();
                                        }
                                    }
                                    break;
                                    }
                                case 32:
                                    {
                                        ChatMessage replaceMessage=(ChatMessage)out.elementAt(1);

                                        // The message with the same unique id is removed before
                                        // the replacement is stored; in the reverse order, the new
                                        // copy would be the one removed.
                                        store.removeMessageById(replaceMessage.getUniqueId());
                                        store.storeMessage(replaceMessage);

                                        if(!queued || pending)
                                            view.handleMessageClick(replaceMessage.getUniqueId());
                                    }

                                    break;

                                case 33:
                                    {
                                        boolean isJoined=((Boolean)out.elementAt(1)).booleanValue();
                                        if(!queued || pending)
                                        {
                                            view.setDisplayEnabled(isJoined);
                                        }
                                    }
                                    break;

                                case 34:
                                    {
                                    // Send failure: the text is stored as a message and the
                                    // transport's network timeout is applied whatever the queued
                                    // flags are. A non-numeric error code silently skips
                                    // reportFailure, but the message stays stored.
                                    String errorCode = (String)out.elementAt(1);
                                    String failedMessage = (String)out.elementAt(2);

                                    ChatMessage contentMessage = new ChatMessage(); 
                                    contentMessage.setPriority(16);
                                    contentMessage.setText(failedMessage);
                                    contentMessage.setAuthor("/2");
                                    contentMessage.setTimeMillis(System.currentTimeMillis());
                                    
                                    store.storeMessage(contentMessage);

                                    TransportThread.getInstance().applyNetworkTimeout();

                                    try{
                                        view.reportFailure(code, Integer.parseInt(errorCode), failedMessage);
                                    }catch(Exception e) {
                                    }
                                    break;
                                    }
                                case 35:
                                    {
                                        int statusCodeU=((Integer)out.elementAt(1)).intValue();
                                        String statusTextU=(String)out.elementAt(2);
		
                                        // The status code at index 1 and the text at index 2 reach
                                        // the view only for visible entries.
                                        if(!queued || pending)
                                            view.showStatus(code, statusCodeU, statusTextU);
                                    }
                                    break;

                                case 36:
                                    {
                                        // An update is required; the download link is kept as a
                                        // message for the update screen.
                                        ChatMessage update = new ChatMessage();
                                        update.setText((String)out.elementAt(1));
                                        store.storeMessage(update);
                                        view.onForcedUpgrade(code, update.getUniqueId());
                                    }
                                    break;

                                case 37:
                                    {
                                        // Argument 1 selects the action. "OR" resets the session
                                        // with false, "IR" forwards a recipient and an id array,
                                        // and "UP", "CA" and "DA" are ignored. Any other value
                                        // enables the UI only when a third argument is present and
                                        // is Boolean true.
                                        String notification = (String)out.elementAt(1);

                                        if(notification.equals("OR")) {
                                            view.resetSession(false);
                                        }
                                        else if(notification.equals("IR")) {
                                            String infoRcipient = (String)out.elementAt(2);
                                            String wvId[] = (String[])out.elementAt(3);
                                            view.sendMessageToRecipients(infoRcipient, wvId);
                                        }
                                        else if (!notification.equals("UP") && !notification.equals("CA")
                                                && !notification.equals("DA")) {
                                            boolean repSync = false;
                                            if(out.size()==3)
                                                repSync=((Boolean)out.elementAt(2)).booleanValue();

                                            if(repSync) {
                                                view.enableUi();
                                            }
                                        }
                                    }
                                    break;

                                case 39:
                                    handleContactRemoval( out, code, queued, pending );
                                    break;
    
                                case 40:
                                    {
                                        Integer st=(Integer)out.elementAt(1);
                                        String statusText=(String)out.elementAt(2);
                                        // Own status update: the status code at index 1 and the
                                        // text at index 2 are written to the own contact, after
                                        // which the view is cleared for visible entries.
                                        store.getOwnContact().setStatus( st.intValue() );
                                        store.getOwnContact().setStatusText(statusText);

                                        if(!queued || pending)
                                            view.clearView();
                                    }
                                    break;

                                case 41:
                                    removeContacts(out, code, queued, pending, state);
                                    break;

                                case 42:
                                    {
                                        String originatorId = (String)out.elementAt(1);
                                        String succes = (String)out.elementAt(2);
                                        boolean isContact = ((Boolean)out.elementAt(3)).booleanValue();
                                        boolean isMember = ((Boolean)out.elementAt(4)).booleanValue();
                                        // Element 5 is optional. True there shows a toast. If
                                        // element 5 is absent, a member gets a title instead. If
                                        // element 5 is present but null or false, the view shows
                                        // nothing.
                                        boolean idFound = out.size() > 5;
                                        boolean idVal = false;
                                        if (idFound && out.elementAt(5) != null) 
                                        	idVal = ((Boolean)out.elementAt(5)).booleanValue();

                                        store.removeContactFromGroup(originatorId, succes, isContact);

                                        if(!queued || pending)
                                        {
                                            if(idVal)
                                                view.showToast(code, originatorId, true);
                                            else if(!idFound) {
                                                if(isMember) 
                                                    view.setTitle(code, originatorId);
                                            }
                                        }
                                    }              
                                    break;

                                case 43:
                                    {
                                        String contactPeer = (String)out.elementAt(1);
                                        String clientId = (String)out.elementAt(2);

                                        // The contact's groups are cleared and its alias set from
                                        // argument 2 before it is moved to the top, passed to
                                        // blockContact and the store marked dirty. getContact must
                                        // find the contact, since its alias is set without a null
                                        // check.
                                        store.clearContactGroups( contactPeer );
                                        Contact2 blockedContact = store.getContact(contactPeer);
                                        blockedContact.setAlias( clientId );

                                        store.moveConversationToTop(contactPeer);
                                        store.blockContact(contactPeer);
                                        store.markDirty();

                                        if(!queued || pending)
                                        {                                       
                                            view.postAlert(contactPeer);
                            
                                            view.flushQueue();
                                        }
                                    }
                                    break;

                                case 44:
                                    {
                                        String contact=(String)out.elementAt(1);

                                        boolean localDelete=false;
                                        // Example: a three-element vector shows the toast with
                                        // false. A four-element vector with true at index 3 shows
                                        // it with true; with false or null there, nothing is
                                        // shown. When "supportBlockList" is on, addBlocked
                                        // receives true for any vector longer than three elements.
                                        if(out.size()>3 && out.elementAt(3)!=null)
                                            localDelete=((Boolean)out.elementAt(3)).booleanValue();

                                        if(ConfigManager.getInstance().getCommunityBoolean(view.getCommunityId(), "supportBlockList", false)) {
                                            store.addBlocked( contact, (out.size()>3) );
                                        }

                                        if(!queued || pending)
                                        {
                                            // The shown id is cut at the first
                                            // ProtocolHandler.frameStart, so the toast displays
                                            // only the part before it.
                                            int pugbaClient=contact.indexOf( ProtocolHandler.frameStart );
                                            if(pugbaClient!=-1)
                                                contact=contact.substring( 0, pugbaClient );

                                            if(out.size()>3 && localDelete)
                                                view.showToast(code, contact, true);
                                            else if(out.size()<=3)
                                                view.showToast(code, contact, false);
                                        }                                   
                                    }
                                    break;

                                case 45:
                                    {
                                    if(!queued || pending)
                                    {
                                        // Only responses whose index 8 holds 22 or 43 are
                                        // forwarded to handleResponse. Type 60 builds a response
                                        // of this layout with 22 at index 8.
                                        int notificationType=((Integer)out.elementAt(8)).intValue();

                                        if(notificationType==22 ||
                                                notificationType==43  ) {
                                            view.handleResponse( out, code);
                                        }
                                    }
                                    break;
                                    }
                                case 46:
                                    if(!queued || pending)
                                     view.updateView();
                                    break;

                                case 47:
                                    {
                                        // When the optional third argument is true, the connection
                                        // is stopped before the Boolean at index 1 is read. True
                                        // at index 1 then resets the session for visible entries,
                                        // takes the view offline and clears paused.
                                        if( out.size() > 2 && out.elementAt(2) != null )
                                        {
                                            boolean reconnectAfterThisAction = ((Boolean)out.elementAt(2)).booleanValue();

                                            if(reconnectAfterThisAction)
                                                view.stopConnection();
                                        }

                                        boolean cV = ((Boolean)out.elementAt(1)).booleanValue();
                                        if(cV)
                                        {
                                            if(!queued || pending )
                                            {
                                                view.resetSession(false);
                                            }

                                            view.setOnlineMode(false);
                                            paused = false;
                                        }
                                    }
                                    break;

                                case 48:
                                    {
                                    // The text is element 3 when present; otherwise it is "", and
                                    // a message is still stored. This case tests queued alone:
                                    // queued entries only clear notifications, even when pending,
                                    // and all others open the alert for the new message.
                                    String messageNotification = "";
                                    if(out.size()>3) {
                                        messageNotification = (String)out.elementAt(3);
                                    }
                                    ChatMessage messageContent=new ChatMessage();
                                    messageContent.setPriority(16);
                                    messageContent.setText(messageNotification);
                                    messageContent.setAuthor("/2");
                                    messageContent.setTimeMillis(System.currentTimeMillis());
                                    store.storeMessage(messageContent);
                                    if(queued)
                                        view.clearNotifications();
                                    else
                                        view.showAlertCode(messageContent.getUniqueId());		
                                    break;
                                }
                                case 49:
                                    {
                                    // Completes a login: the own jid is set and the flags updated
                                    // first, then the view goes online, pending contacts are
                                    // flushed, and the view is reset and closed, all regardless of
                                    // the queued flags.
                                    jid=(String)out.elementAt(1);

                                    paused=true;
                                    awaitingAuth=false;

                                    store.getOwnContact().setJid(jid);
                                    view.setOnlineMode(true);
                                    view.flushPendingContacts();

                                    view.reset3();
                                    view.closeView();

                                    break;
                                }
                                case 50:
                                    {
                                        view.setOnlineMode(false);
                                        CommunityUIHandler.resetNotifications();

                                        break;
                                    }
                                case 51:
                                    {
                                        Vector notice=out;
                                        try{
                                            // Index 1 is an Integer id, 3 a name and 4 a type
                                            // string. Any cast or index failure falls back to
                                            // showNotice(null, 8, null).
                                            if( ((Integer)notice.elementAt(0)).intValue() == 51 ) {
                                                int notifierID = ((Integer)notice.elementAt(1)).intValue();
                                                String notificationType = (String)notice.elementAt(4);
                                                String notifierName = (String)notice.elementAt(3);
                                            
                                                view.showNotice( notificationType, notifierID, notifierName );
                                            }
                                            else {
                                                throw new Exception("Unknown response type");
                                            }
                                        }catch(Exception e) {
                                            view.showNotice( null, 8, null );
                                        }
                                        break;
                                    }
                                case 52:
                                    {
                                        Vector notice=out;
                                        try{
                                            int sessionID = 0;
                                            String url = null;
                                            byte[] imageMap = null;
                                            int sessionType = 0;
                                            // Index 2 is a url, 1 an Integer session id and 5 an
                                            // optional byte array. A non-null array together with
                                            // session id 37 is shown as type 0 with the bytes.
                                            // Otherwise the type is read from index 4 and no bytes
                                            // are passed. Any failure shows type 53 with no url.
                                            if( ((Integer)notice.elementAt(0)).intValue() == 52 ) {
                                                url = (String)notice.elementAt(2);
                                                sessionID = ((Integer)notice.elementAt(1)).intValue();
                                                imageMap = (byte[])notice.elementAt(5);
                                                if ( imageMap != null && sessionID == 37 ) {
                                                    view.showImage(code, 0, url, imageMap);
                                                }
                                                else {
                                                    sessionType = ((Integer)notice.elementAt(4)).intValue();
                                                    view.showImage(code, sessionType, url, null);
                                                }
                                            }
                                            else {
                                                throw new Exception("Unknown response type");
                                            }
                                        }catch(Exception e) {
                                            view.showImage( code, 53, null, null );
                                        }
                                        break;
                                    }
                                case 56:
                                    {
                                        int ID=((Integer)out.elementAt(1)).intValue();

                                        // The text is looked up for the id and community. The two
                                        // retry ids only report state. Any id other than
                                        // ERR_IGNORED resets the session, warns unless the entry
                                        // is queued, takes the view offline, clears paused and
                                        // wakes threads waiting on this object's monitor.
                                        // ERR_IGNORED changes nothing.
                                        String errorText= ErrorCodes.lookupMessage(ID, view.getCommunityId());
                                            
                                        if(ID==ErrorCodes.ERR_RETRY_A || ID==ErrorCodes.ERR_RETRY_B) {
                                            view.reportState(code, ID, errorText);
                                        }
                                        else if(ID!=ErrorCodes.ERR_IGNORED) {
                                            view.resetSession(true);
                                            if( !queued )
                                                view.reportWarning(code, ID, errorText);
                                            
                                            view.setOnlineMode(false);
                                            paused=false;
                                            synchronized(this) {
                                                notifyAll();
                                            }
                                        }
                                        break;
                                    }
                                case 58:
                                    {
                                        String recSearchId=(String)out.elementAt(1);
                                      
                                        // Applied whatever the queued flags are.
                                        view.resetSelection( recSearchId );
                                        break;
                                    }
                                case 59:
                                    {
                                        updateGroupStatuses( code, out );
                                        break;
                                    }
                                case 60:
                                    {
                                        String num_error=(String)out.elementAt(2);
                                        String textError=(String)out.elementAt(3);

                                        // parseInt runs before the "601" test, so a non-numeric
                                        // code throws for visible entries. "601" is reported only
                                        // while awaitingAuth is false, and reporting it sets the
                                        // flag; other codes are reported every time.
                                        if(!queued || pending ) {
                                            int errorID = Integer.parseInt(num_error);
                                            if(!num_error.equals("601") || !awaitingAuth) {
                                                if(num_error.equals("601")) 
                                                    awaitingAuth=true;

                                                view.reportInfo(code, errorID, textError);
                                            }
                                        }
                                        String targetContact = (String)out.elementAt(4);

                                        // A synthetic nine-element response is always passed on,
                                        // whatever the queued flags: index 0 holds Integer 0, 2
                                        // the target contact from argument 4, 7 false and 8 the
                                        // type 22, with the remaining slots null or "". It follows
                                        // the layout that type 45 checks.
                                        Vector resp = new Vector(9);
                                        resp.addElement( new Integer( 0 ) );
                                        resp.addElement(null);
                                        resp.addElement(targetContact);
                                        resp.addElement("");
                                        resp.addElement("");
                                        resp.addElement("");
                                        resp.addElement("");
                                        resp.addElement(new Boolean(false));
                                        resp.addElement(new Integer(22));

                                        view.handleResponse(resp, code);

                                        break;
                                    }
                                case 61:
                                    {
                                        // Room error: argument 1 is the type, 2 a numeric code
                                        // string, 3 the text and 4 the room. The text is stored
                                        // and opened, then any invitation and any recent
                                        // invitation for the room are removed, each also switching
                                        // search mode off, before the warning.
                                        String errorType=(String)out.elementAt(1);
                                        String errorCode=(String)out.elementAt(2);
                                        String errMSG=(String)out.elementAt(3);
                                        new StringBuffer().append("uponError ").append(errorType).append("; code=").append(errorCode)
                                                .append("; msg=").append(errMSG).toString();

                                        ChatMessage contentMessage = new ChatMessage(); 
                                        contentMessage.setPriority(16);
                                        contentMessage.setText(errMSG);
                                        contentMessage.setAuthor("/2");
                                        contentMessage.setTimeMillis(System.currentTimeMillis());
                                        store.storeMessage(contentMessage);

                                        if(!queued || pending)
                                        {
                                            view.handleMessageClick(contentMessage.getUniqueId());
                                        }   

                                        String communityRoomID;
                                        ChatRoomInfo rInfoCAI;

                                        communityRoomID=(String)out.elementAt(4);

                                        rInfoCAI=store.findRoom( communityRoomID );
                                        if(rInfoCAI!=null) {
                                            String hostIdCAI=rInfoCAI.getHostId();
                                            store.removeInvitation(hostIdCAI);
                                            view.setSearchMode(false, communityRoomID);
                                        }

                                        rInfoCAI=store.findRecentInvitation( communityRoomID );
                                        if(rInfoCAI!=null) {
                                            String hostIdCAI=rInfoCAI.getHostId();
                                            store.removeRecentInvitation(hostIdCAI);
                                            view.setSearchMode(false, communityRoomID);
                                        }

                                        // Parsing happens after the invitation cleanup, so a
                                        // non-numeric code still leaves the invitations removed
                                        // before it throws.
                                        if(!queued || pending) {
                                            int error_code=Integer.parseInt(errorCode);
                                            view.reportWarning(code, error_code, errMSG);
                                        }
                                        break;
                                    }
                                case 62:
                                    {
                                        // Search error: the text is stored and opened like the
                                        // other errors, then the parsed code is reported as
                                        // progress for visible entries.
                                        String messageType=(String)out.elementAt(1);
                                        String queueCode=(String)out.elementAt(2);
                                        String errorMSG=(String)out.elementAt(3);
                                        new StringBuffer().append("uponSearchError ").append(messageType).append("; code=")
                                                .append(queueCode).append("; msg=").append(errorMSG).toString();

                                        ChatMessage contentMessage = new ChatMessage(); 
                                        contentMessage.setPriority(16);
                                        contentMessage.setText(errorMSG);
                                        contentMessage.setAuthor("/2");
                                        contentMessage.setTimeMillis(System.currentTimeMillis());
                                        
                                        store.storeMessage(contentMessage);
                                        if(!queued || pending)
                                        {										
                                            view.handleMessageClick(contentMessage.getUniqueId());
                                        }

                                        if(!queued || pending) {
                                            int error_code=Integer.parseInt(queueCode);
                                            view.reportProgress(code, error_code);
                                        }
                                        break;
                                    }
                                case 63:
                                    {
                                        // Applied whatever the queued flags are.
                                        view.resetProgress();
                                        break;
                                    }
                            }
                        }

                        // At most one commit per transaction, made after all of its entries and
                        // only when handlePresenceUpdate requested it.
                        if(flushPending) {
                            view.connection.commit();
                        }
                    }

                }catch(Exception e) {
                    e.printStackTrace();
                }

            }catch(Exception e){
            }

            try {
                // The emptiness check and the wait both run while holding this object's monitor,
                // and enqueue notifies under the same monitor. An element added between the check
                // and the wait therefore still wakes the thread, because notify cannot run until
                // wait releases the monitor. With no timeout, an idle processor sleeps until
                // enqueue or notifyAll wakes it, and an interruption is swallowed before the loop
                // resumes.
                synchronized(this) {
                    if( isQueueEmpty() ) {
                        wait();
                    }
                }
            }catch(Exception e){
            }
        }
    }


    /**
     * Argument 2 maps contact ids to String arrays in which [0] is the title and [1] an optional
     * subtitle. Ids unknown to the store are skipped.
     */
    private void updateGroupStatuses(int state, Vector out) {
        Hashtable roomsUpdate = (Hashtable)out.elementAt(2);
        String [] info = null;
        Contact2 contact = null;
        if( roomsUpdate != null ) {
            Enumeration roomIDs = roomsUpdate.keys();
            while( roomIDs.hasMoreElements() ) {
                String roomID = (String)roomIDs.nextElement();
                contact = store.getContact( roomID );
                if( contact == null )
                    continue;

                info = (String[])roomsUpdate.get( roomID );
                if( info != null ) {
                    contact.setTitle(info[0]);
                    // The subtitle changes only when a non-empty second entry exists, so ["Away"]
                    // sets the title and keeps the previous subtitle.
                    if( info.length>1 && info[1] != null && info[1].length() > 0 ) {
                        contact.setSubtitle(info[1]);
                    }
                } // end of if( info != null )
                else {
                    contact.setTitle("");
                    contact.setSubtitle("");
                }
            } // end of while( roomIDs.hasMoreElements() )
            // The store is marked dirty before flushIfDirty, so the flush is not skipped for these
            // title-only changes.
            store.markDirty();
            store.flushIfDirty();
        }        
    } 

    /**
     * Argument 1 is the room. Argument 2 is a table of members added to the room properties and
     * argument 3 a table of members removed; either may be null. Each non-null table adds one
     * summary line to the room and closes the room's chat window.
     */
    private void handleContactGroups(int state, Vector out) {
        String communityID = (String)out.elementAt(1);
        Hashtable notModerator = (Hashtable)out.elementAt(2);
        Hashtable nowModerator = (Hashtable)out.elementAt(3);
        StringBuffer moderatorText = null;
        ChatMessage moderatorMessage = null;

        if(notModerator!=null) {
            store.updateRoomProperties( communityID,  notModerator );
            view.setSearchMode( false, communityID );

            Enumeration newObservers = notModerator.elements();

            moderatorText = new StringBuffer();
            moderatorMessage = new ChatMessage();
            // Example: values "ann" and "bob" give "ann, bob, " followed by the formatted
            // MEMBERS_ADDED text. The order follows the Hashtable's enumeration, which is not
            // sorted.
            while( newObservers.hasMoreElements() ) {
                moderatorText.append ( (String)newObservers.nextElement() ).append(", ");
            }
            moderatorText.append(Strings.format(state, Strings.MEMBERS_ADDED));

            moderatorMessage.setPriority(256);
            moderatorMessage.setText(moderatorText.toString());
            moderatorMessage.setRead(true);
            moderatorMessage.setTimeMillis( System.currentTimeMillis() );
            
            store.addMessageTo(moderatorMessage, communityID, null);

            view.closeChatWindow( communityID);
        }

        // Mirrors the addition block but uses the MEMBERS_REMOVED text, and it does not change
        // search mode.
        if(nowModerator!=null) {
            store.removeRoomProperties( communityID,  nowModerator );
                                                
            Enumeration noModerators = nowModerator.elements();

            moderatorText = new StringBuffer();
            moderatorMessage = new ChatMessage();
            while(noModerators.hasMoreElements() ) {
                moderatorText.append ( (String)noModerators.nextElement() ).append(", ");
            }
            moderatorText.append(Strings.format(state, Strings.MEMBERS_REMOVED));

            moderatorMessage.setPriority(256);
            moderatorMessage.setText(moderatorText.toString());
            moderatorMessage.setRead(true);
            moderatorMessage.setTimeMillis( System.currentTimeMillis() );

            store.addMessageTo(moderatorMessage, communityID, null);
            view.closeChatWindow( communityID );
        }
        
    } 

    /**
     * Search result: argument 1 is the search type, 2 the array of result ids and 5 a flag where 0
     * means nothing was found. Types 0 to 3 map to the same contact type, and any other value
     * gives -1.
     */
    private void handleConnectionStatus( Vector out ) {
        int searchProfileFailed=((Integer)out.elementAt(5)).intValue();
        String[] peerProfile = (String[])out.elementAt(2);
        String tempText = null;
        int searchType = ((Integer)out.elementAt(1)).intValue();
        int contactType = -1;
        switch(searchType) {
            case 0: {
                    contactType = 0;
                    break;
            }
            case 1: {
                    contactType = 1;
                    break;
            }
            case 2: {
                    contactType = 2;
                    break;
            }
            case 3: {
                    contactType = 3;
                    break;
            }
            default: {
            }
        }
        // A zero flag stores an empty result under the computed type and notifies the view without
        // reading the ids.
        if(searchProfileFailed==0) {
            store.setSearchResults(new Vector(), contactType);
            view.notifyReady();
        }
        else {

            // Types 1 and 3 produce room entries holding only their ids. All other types produce
            // contacts with the stripped id and status 2, stored under type 0 whatever the
            // computed type was, and that branch does not call notifyReady.
            if( contactType == 1 ||
                contactType == 3 ) {
                Vector result = new Vector();
                for(int k=0; k<peerProfile.length; k++){
                    ChatRoomInfo entry=new ChatRoomInfo();
                    entry.setId( peerProfile[k] );
                    result.addElement(entry);
                }

                store.setSearchResults(result, contactType);
                view.notifyReady();
            }
            else {
                Vector result = new Vector();
                for(int k=0; k<peerProfile.length; k++){
                    tempText = ProtocolHandler.stripWvPrefix(peerProfile[k]);

                    Contact2 entry = new Contact2();
                    entry.setJid(tempText);
                    entry.setStatus(2);
                    result.addElement(entry);
                    
                }

                store.setSearchResults( result, 0 );
            }
        }    
    }


    /**
     * Applies one presence table to a contact, or to the own contact when jid is null. The keys
     * "ST", "OS", "UA" and "AI" are handled in turn, and each key that is present updates its own
     * aspect followed by a view call.
     */
    private void updatePresence(String jid, Hashtable info, int state)
    {
        ConfigManager configManager = ConfigManager.getInstance();
        boolean noPresenceStatusXML = configManager.getCommunityBoolean(state, "noPresenceStatusText", false);

        // a null jid means the own contact
        String cid = jid != null ? jid : "";

        String user_agent=(String)info.get("UA");
        String out_status=(String)info.get("OS");
        String statusColor = "";
        String statusText = "";

        String status=(String)info.get("ST");
        if(status!=null) {
            // Example: an "ST" of "a;busy" with "noPresenceStatusText" off gives color "a" and
            // text "busy"; with the setting on, the whole "a;busy" becomes the text. Without a
            // semicolon, the value becomes the color when the setting is off and the text when it
            // is on.
            int semicolonIndex=status.indexOf(';');
            if(semicolonIndex!=-1 && !noPresenceStatusXML) {
                statusColor = status.substring(0, semicolonIndex);
                statusText = status.substring(semicolonIndex+1);
            }
            else {
                if( !noPresenceStatusXML )
                    statusColor = status;    	
                else 
                    statusText = status;
            }                 
        }

        // For the own contact, the text is set only when "ST" was present, and the view is cleared
        // either way. For another contact, one the store does not know gets neither an update nor
        // a view call.
        if(jid==null) {
            if(status!=null)
                store.getOwnContact().setStatusText(statusText);

            view.clearView();
        } else {
            Contact2 stsContact=store.getContact(cid);
            if(stsContact!=null) {
                if(status!=null) {
                    stsContact.setStatusText(statusText);
                }

                view.postMessage(cid);
            }
        }

        // An "OS" of "T" means online with status 1; any other value means offline with status 2.
        // This block only touches known contacts other than the own one.
        if(out_status!=null){
            Contact2 contact = store.getContact(cid);
            if (jid != null && contact != null) {
                    store.clearContactGroups( cid );
                   
                    if(out_status.equals("T")) { 
                        contact.setOnline(true);
                        contact.setStatus(1);
                    }
                    else {
                        contact.setOnline(false);
                        contact.setStatus(2);
                    }

                    store.blockContact(cid);
                    view.postStatus(cid);
            }
        }

        String alias;
        if(user_agent!=null) {
            // The status index comes from the triple (OS, UA, color), with OS defaulting to "T".
            // Example: UA "x", no OS and color "" look up ["T", "x", ""].
            if(out_status==null)
                out_status="T";

            String[] presenceStatus = {out_status, user_agent, statusColor};
            int status2 = ConfigManager.getInstance().getStatusIndex(presenceStatus, state);            
            if(jid!=null) {
                Contact2 contact = store.getContact(cid);
                    // refreshContactByName runs even when the contact is unknown. For a known
                    // contact, its group index is saved before the status change and handed to
                    // restoreGroupIndex after updateContactState.
                    store.refreshContactByName(cid);
                    if(contact!=null){
                        store.saveGroupIndex(cid, contact.getGroupIndex() );
                        contact.setStatus(status2);
                        store.updateContactState(cid);
                        store.restoreGroupIndex( cid, contact.getGroupIndex() );

                        view.postStatus(cid);
                    }
            } else {

                store.getOwnContact().setStatus(status2);
                
                view.clearView();
            }
        }
       
        // "AI" sets the own alias and hides the view. For a known contact, the alias is set and
        // the conversation moved to the top only when the community does not enable
        // "enableRenameContact".
        if((alias=(String)info.get("AI"))!=null) {
            if(jid==null){
                store.getOwnContact().setAlias(alias);

                view.hideView();
            } else {
                if (!configManager.getCommunityBoolean(state, "enableRenameContact", false )) {
                    Contact2 contact = store.getContact(cid);
                    if(contact!=null) {
                        contact.setAlias( alias );
                        store.moveConversationToTop(cid);

                        view.postStatus(cid);
                    }
                }
            }
        }

    }

    /**
     * Argument 1 says whether this changes an existing list, 2 holds the new groups, and 3 is a
     * flat vector of triples in which index i+1 is the group id and i+2 a Boolean. Without the
     * flag, stored groups are pruned against argument 2 first. With it, groups missing from this
     * response are removed at the end.
     */
    private void handleContactList( Vector out, int code, boolean queue, boolean pending, int comm ) {
        String contactID= null;
        boolean contactDataChanged = ((Boolean)out.elementAt(1)).booleanValue();
        Vector newContacts=(Vector)out.elementAt(2);
        Vector contactData=(Vector)out.elementAt(3);

        Vector oldContacts = store.getGroupLists();

        if( !contactDataChanged )
            store.pruneGroups(newContacts);


        if(!queue  || pending)
            view.openView();

        int lengthOld = contactData.size();

        // Steps of three: a contactData vector of size 6 yields ids at indices 1 and 4, and
        // Booleans at 2 and 5.
        for (int i=0;i<lengthOld;i+=3) {
            contactID=(String)contactData.elementAt(i+1);

            if(contactID==null || contactID.length()==0) {
                continue;
            }

            // Each non-empty id overwrites the shared currentJid, so after the loop it holds the
            // last group, which handleContactAdd waits for.
            currentJid=contactID;
            String cid = contactID;
            String buddyAlias = null;
            int slashIndex=contactID.lastIndexOf('/');
            int atIndex=contactID.lastIndexOf('@');

            // Example: "x/friends@host" has its slash before its "@", giving "friends". "wv:grp"
            // has no slash, so indexOf returns -1, substring(0) keeps the whole string, and the
            // "wv:" strip below leaves "grp".
            if(slashIndex==-1 || atIndex==-1 || slashIndex>=atIndex ) {
                int ind2=contactID.indexOf("/");
                buddyAlias=contactID.substring(ind2+1);
            }
            else {
                buddyAlias=contactID.substring(slashIndex+1, atIndex);
            }

            if(buddyAlias!=null && buddyAlias.startsWith( "wv:" )) {
                try{
                    buddyAlias=buddyAlias.substring( 3 );
                }catch(Exception e) {
                } 
            }

            boolean buddyGroup=((Boolean)contactData.elementAt(i+2)).booleanValue();

            int removalIndex;
            if(contactDataChanged) {
                // A matched old group is removed from the leftover list and keeps its stored id as
                // its name, so only groups absent from this response remain for deletion below.
                // getGroup must return non-null for a matched id.
                if((removalIndex=oldContacts.indexOf(TextUtil.normalizeName(contactID, comm)))>-1) {
                    oldContacts.removeElementAt(removalIndex);
                    buddyAlias = (store.getGroup(cid)).getId();
                }                
            }                        
            store.setOwnerName( cid, buddyGroup );

            // Ids containing "~pep1.0_privatelist" or "~pep1.0_blocklist" still get their owner
            // setting but are not added as groups and do not advance progress.
            if(contactID.indexOf("~pep1.0_privatelist") == -1 
                && contactID.indexOf("~pep1.0_blocklist") == -1) {

                store.addGroup(cid);
                store.setGroupName( cid, buddyAlias );
               
                if(!queue || pending)
                    view.setProgress(code, 3);
            }
        }

        if( contactDataChanged ) {
            for(int i=0; i<oldContacts.size(); i++)
            {
                String groupKey = (String)oldContacts.elementAt(i);
                store.removeGroup( groupKey );
            }
        }
    }

    /**
     * Argument 1 is a Vector whose element 1 is the message, 2 an origin tag and 3 a private id. A
     * message without an author is dropped before anything else is read.
     */
    private void handleMessageEvent( Vector out, boolean queue, boolean pending, int comm ) {
        Vector content = null;
        String privateMessageID = null;
        ChatMessage contentMessage = null;
        String messageText = null;

        content = (Vector) out.elementAt(1);
        contentMessage = (ChatMessage) content.elementAt(1);
        messageText = contentMessage.getAuthor();
        
        if(messageText == null) {
            return;
        }

        String originator=(String)out.elementAt(2);
        privateMessageID=(String)out.elementAt(3);

        ConfigManager.getInstance().getCommunityInt(comm, "maxConversationsNumber", -1);

        // Priority 1 from "SE": rooms and conversations are counted, the message added and a chat
        // opened with its author, all only for visible entries. Priority 512 from "SM": the
        // message goes to the room named by the first key of the table at index 4 ("" when the
        // table is empty). Any other combination is ignored.
        if(contentMessage.getPriority()==1) {
            if(originator.equals("SE")) {
                if(!queue || pending) {
                    store.countRoomsAndConversations();

                    store.addMessage( contentMessage, privateMessageID );
                    view.openChat(messageText);
                }
            }
        } else if(contentMessage.getPriority()==512) {
            if(originator.equals("SM")) {
                Enumeration en3=((Hashtable)out.elementAt(4)).keys();

                String myID="";
                if(en3.hasMoreElements())
                    myID=(String)en3.nextElement();


                store.addMessageTo(contentMessage, myID, privateMessageID);

                if(!queue  || pending)
                    view.closeChatWindow(myID);
            }
        }
    }

    /**
     * Handles a roster response in one of two modes. Argument 1 is a success Boolean, and optional
     * arguments 2 and 3 are an id and a profile table. An id equal to the own jid or the view's
     * target is set to null, so its profile is applied to the own contact.
     */
    private void handleRosterResponse( Vector out, int lang ) {
        String roomID = null;
        Hashtable contactProfile = null;

        Boolean success = (Boolean)out.elementAt(1);
        if( out.size() > 2 ) {
            roomID = (String)out.elementAt(2);
            if( out.size() > 3){
                if(out.elementAt(3)!=null){
                    contactProfile = (Hashtable)out.elementAt(3);
                }
            }
        }
        
        String mycid = store.getOwnContact().getJid();

        if(roomID!=null && (TextUtil.namesEqual(roomID, mycid, lang)
            || TextUtil.namesEqual(roomID, view.getTarget(), lang)) ) {
            roomID=null;
        }

        // Any non-null Boolean other than the Main.FALSE_VALUE instance selects search-result
        // mode. Pairs from index 2 update matching search results: online with status 1 when "OS"
        // is "T", otherwise status 2, plus the "AI" alias unless "ignoreAliasNotification" is set.
        // The view is then told and the method returns.
        if( success!=null && success!=Main.FALSE_VALUE ) {
            for(int i=2; i<out.size(); i+=2) {

                String nickName = (String)out.elementAt(i);
                Hashtable moreElements = (Hashtable)out.elementAt(i+1);
              
                String contactStatus = (String)moreElements.get("OS");
                String personalInfo = (String)moreElements.get("AI");

                Contact2 searchContact = store.findSearchResult(nickName);

                if(searchContact!=null) {
                    searchContact.setOnline( contactStatus!=null && contactStatus.equals("T") );
                    if(searchContact.isOnline())
                        searchContact.setStatus(1);
                    else
                        searchContact.setStatus(2);	
                        
                    if(!ConfigManager.getInstance().getCommunityBoolean(lang, "ignoreAliasNotification", false)) {
                        searchContact.setAlias(personalInfo);
                    }
                }
            }

            view.notifyReady();
            return;
        }

        if( contactProfile!=null && roomID==null ) {
            updatePresence( null, contactProfile, lang );
        }

        // Each pair from index 2 is applied separately, and a bad pair is skipped while the loop
        // continues.
        for(int i=2; i<out.size(); i+=2) {
            try{
                updatePresence( (String)out.elementAt(i), (Hashtable)out.elementAt(i+1), lang );
            }catch(Exception e) {
            }
        }

        view.flushQueue();
    }

    /**
     * Argument 1 is a Boolean, 2 a count n, and the entries sit at indices 3 to n+2. Each entry is
     * removed from the blocked list, and for visible entries a non-contact result shows info with
     * the id cut at frameStart.
     */
    private void handleContactRemoval( Vector out, int code, boolean queue, boolean pending ) {
        boolean isContact = ((Boolean)out.elementAt(1)).booleanValue();
        int countFailed=((Integer)out.elementAt(2)).intValue();
        for(int i=0; i<countFailed; i++) {
            String failedEntry = (String)out.elementAt(i+3);
            store.removeBlocked(failedEntry);

            if(!queue || pending) {
                int pugbaFailed=failedEntry.indexOf( ProtocolHandler.frameStart );
                if(pugbaFailed!=-1) 
                    failedEntry=failedEntry.substring( 0, pugbaFailed );
                
                if(!isContact) {
                    view.showInfo(code, failedEntry, isContact);
                }
            }
        }
    }

    private void handleAuthFlags( Vector out ) {
        String[] conn_message = (String[])out.elementAt(1);
        boolean ua = false;
        boolean os = false;

        if( conn_message != null ) {
            for(int cm=0; cm<conn_message.length; cm++){
                if(conn_message[cm] != null)
                {
                    if( conn_message[cm].equals("UA") ) {
                        ua=true;
                    }
                    if( conn_message[cm].equals("OS") ) {
                        os=true;
                    }
                }
            }
        }

        // Example: ["UA"] leaves os false, so setLoggedIn(true). ["UA", "OS"] gives false. A null
        // array also gives true.
        boolean resetOnlineMode = ua==false || os==false;
        store.setLoggedIn( resetOnlineMode );
    }

    /**
     * Argument 1 is the group id, 2 an optional group table whose "DN" renames the group, 3 a flat
     * array of id/alias pairs, and 4 whether the response extends an existing group rather than
     * starting one.
     */
    private void handleContactAdd( Vector out, int code, boolean queue, boolean pending, int comm ) {

        String[] contactsFromSearch;
        String contactID;
        Hashtable subject;
        boolean appended;

        Contact2 buddy;
        Contact2 blocked;

        contactID = (String)out.elementAt(1);
        subject = (Hashtable)out.elementAt(2);
        contactsFromSearch = (String[])out.elementAt(3);
        appended = ((Boolean)out.elementAt(4)).booleanValue();
        Vector toBeRemoved = null;
        int currentBuddy;
        boolean messageQueued=false;
        int countLimit;
        int contactLen;
        boolean contactLimit = false;

        toBeRemoved = store.getGroupContacts(contactID);

        // Example: 400 array entries make 200 pairs. With a cap of 150, countLimit becomes 150 and
        // the warning flag is set. When not appending, 20 pairs plus 140 known contacts exceed
        // 150, which sets the flag without lowering countLimit.
        countLimit = contactsFromSearch.length/2;
        contactLen = ConfigManager.getInstance().getCommunityInt(comm, "maxContactsNumber", 150);
        if( countLimit > contactLen ) {
            countLimit = contactLen; 
            contactLimit = true;
        }
        else if(!appended) {
            Vector contactVector = store.getContactList(true, false, false, false);
            if(countLimit+contactVector.size() > contactLen) 
                contactLimit = true;            
        }
        
        // Progress and closeView run whatever the queued flags are.
        view.setProgress(code, 4);

        view.closeView();

        if(subject!=null) {
            String gAlias = (String)subject.get( "DN");
            if(gAlias!=null && !"".equals(gAlias)) {
                  store.setGroupName( contactID, gAlias );
            }
        }

        // When appending, group members listed in this response are kept and every other current
        // member is removed from the group. getGroupContacts must return a non-null Vector here.
        if(appended) {
            
            for(int k=0; k<(countLimit<<1); k+=2 ) {
                currentBuddy=k;
                buddy=store.getContact(contactsFromSearch[currentBuddy]);

                if(buddy!=null)
                    toBeRemoved.removeElement(buddy);
            }

            for(int k=0; k< toBeRemoved.size(); k++) {
                blocked =  (Contact2)toBeRemoved.elementAt(k);
                store.removeContactFromGroup( blocked.getJid(), contactID, false );
            }
        }

        int knownLen=store.getContactList(true, false, false, false).size();

        // The stored count is read once, and the loop index adds to it. Example: 148 known
        // contacts and a cap of 150 add the pairs at k=0 (148) and k=2 (149), then stop at k=4
        // (150).
        for(int k=0; k<(countLimit<<1) && (knownLen+(k>>1))<contactLen; k+=2 ) {
            currentBuddy=k;
            buddy=store.getContact(contactsFromSearch[currentBuddy]);
            
            if(buddy==null) {
                buddy=new Contact2();
                buddy.setJid(contactsFromSearch[currentBuddy]);
                buddy.setAlias( contactsFromSearch[currentBuddy+1] );
            }

            // Known contacts are reused and new ones created with the listed alias. Both kinds get
            // this group and go through addContact.
            buddy.setGroup( contactID, comm);
                         
            store.addContact( buddy );
           
        }

        if(appended) {
            // Reaching the cap exactly while appending also raises the warning.
            if( store.getContactList(true, false, false, false).size() == contactLen ) { 
                contactLimit = true;
            }
        }

        store.flushIfDirty();

        // Runs only for the group recorded last by handleContactList. When paused is false, the
        // sync completes: visible entries reset or finish the view and may warn about the limit,
        // awaitingSrReply is set, and below the channel becomes active and paused turns true.
        if( TextUtil.namesEqual(contactID, currentJid, comm)) {
            currentJid=null;
            if( !paused ) {
                messageQueued = true;

                if( !queue || pending ) {
                    if( !appended )
                        view.reset3();
                    else
                        view.finishSync();

                    if(contactLimit)
                        view.showMaxContactsWarning(false);
                }
                awaitingSrReply=true;
                Hashtable ht=new Hashtable();
                ht.put("UM", view.getTarget());
            }
        }

        if( messageQueued ) {
            ChannelRegistry.getInstance().setActive(comm, true);
            paused=true;     
        }
    }
    
    private void buildContactList( Vector out, boolean queue) {
        Hashtable elements=(Hashtable)out.elementAt(1);
        Vector resultContacts=new Vector();
       
        if(elements!=null){
            Enumeration en=elements.keys();

            while(en.hasMoreElements()) {
                String key=(String)en.nextElement();
                String[] contactEntry=new String[] {ProtocolHandler.stripWvPrefix(key),"1","1"};
                resultContacts.addElement(contactEntry);
            }
        }    	
    }

    /**
     * Argument 1 is a count n and entries sit at indices 2 to n+1; entries that are not Contact2
     * are skipped. The last two elements are Booleans: size-2 resets pendingCount and size-1
     * requests a notification.
     */
    private void removeContacts( Vector out, int code, boolean queue, boolean pending, int comm ) {
        Contact2 contact;
        int toRemove=((Integer)out.elementAt(1)).intValue();
        boolean isDeleted=false;
        boolean limitReached=false;
        String buddyJID=null;
        int i;
        int addedCount = 0;
        
        int maxAllowed=ConfigManager.getInstance().getCommunityInt(comm, "maxContactsNumber", 150);
        contact=null;
        for(i=2; i<toRemove+2 && !limitReached; i++) {

            if(out.elementAt(i) instanceof Contact2) {
                contact=(Contact2)out.elementAt(i);
                isDeleted=false;
                // Records whether the contact was already stored before this add; after the loop
                // it reflects the last Contact2 processed.
                if( store.getContact(contact.getJid())!=null ) {
                    isDeleted=true;
                }

                store.removeBlocked(contact.getJid());

                // Adding stops once the stored count equals the cap, and the user is told the list is full.
                if(maxAllowed==store.countContacts(false, false)) {
                    limitReached=true;
                    view.showMaxContactsWarning(true);
                }
                else {
                    boolean vMsg = store.addContact(contact);		
                    buddyJID=contact.getJid();
                    if(vMsg)
                        addedCount++;
                }
            }
        }
        
        store.flushIfDirty();
        
        if(out.elementAt(out.size()-3) instanceof Boolean) {
            ((Boolean)out.elementAt(out.size()-3)).booleanValue();
        }
 
        if(!queue || pending) {
            boolean resetNotification = ((Boolean)out.elementAt(out.size()-2)).booleanValue();
            boolean doNotify = ((Boolean)out.elementAt(out.size()-1)).booleanValue();

            // Example: starting at 0 with no reset, one added contact makes pendingCount 1 and
            // shows the dialog; a later result adding two makes it 3 and calls closeDialog(3).
            if(resetNotification) 
                pendingCount=0;

            pendingCount+=addedCount;
            
            if(doNotify) {
               
                if(pendingCount==1)
                    view.showDialog(code, buddyJID, isDeleted);
                else
                    view.closeDialog(pendingCount);
            }
        }
    }

    /**
     * Argument 1 is a Vector of (Contact2 update, Vector of change flags) pairs starting at index
     * 1, and argument 2 an optional Vector of status arrays aligned with those pairs. Nothing
     * happens while the view's connection is down.
     */
    private void handlePresenceUpdate( Vector out, boolean queue, boolean pending, int state, Transaction message2) {
        if(!view.connection.isConnected()) {
            return;
        }

        // fetch configuration
        ConfigManager configManager = ConfigManager.getInstance();
        boolean noPresenceStatusXML = configManager.getCommunityBoolean(state, "noPresenceStatusText", false);
        boolean enableRenameContact = configManager.getCommunityBoolean(state, "enableRenameContact", false);

        String buddyJID;
        Vector changeFlags;
        Vector updatesAndFlags=(Vector)out.elementAt(1);
        Contact2 info;
        int iterator;
        boolean renderMessage;

        Vector contactStatuses = (Vector)out.elementAt(2);

        // Example: the pair at i=1 uses status array 0 and the pair at i=3 uses status array 1,
        // since (i-1)/2 maps pairs to array positions.
        for(int i=1; i< updatesAndFlags.size(); i+=2 ) {
            info=(Contact2)updatesAndFlags.elementAt(i);
            changeFlags=(Vector)updatesAndFlags.elementAt(i+1);
            buddyJID=info.getJid();

            Contact2 stsContact = store.getContact(buddyJID);
 
            if(stsContact!=null) {
                store.clearContactGroups( buddyJID );
                renderMessage=false;

                iterator=changeFlags.size();

                int notificationFlag=0;
                for(int k=0; k<iterator; k++) {
                    notificationFlag=((Integer)changeFlags.elementAt(k)).intValue();
                    // Flag 0 copies the online state, 1 only requests a status recompute, 3 copies
                    // the status text (recomputing unless "noPresenceStatusText" is set), 4 copies
                    // the alias unless renaming is enabled, and 5 copies the client type. Other
                    // flag values are ignored.
                    switch(notificationFlag) {
                        case 0:
                            stsContact.setOnline( info.isOnline() );
                            renderMessage=true;
                            break;
                        case 1:
                            renderMessage=true;
                            break;
                        case 3:
                            stsContact.setStatusText(info.getStatusText());
                            if(!noPresenceStatusXML)
                                renderMessage=true;
                            break;
                        case 4:

                            if(!enableRenameContact) {
                                stsContact.setAlias(info.getAlias()); 
                                store.moveConversationToTop(buddyJID);
                            }
                            break;
                        case 5:
                            stsContact.setClientType(info.getClientType());
                            break;
                    }
                }

                if (contactStatuses != null && renderMessage) {
                    String [] statusArray=(String[])contactStatuses.elementAt(((i-1)/2));

                    if (statusArray != null) {     
                        String [] statusPad = ConfigManager.getInstance().getStatusEntry(stsContact.getStatus(), state);
                         
                        // Null slots are filled from the entry for the contact's current status.
                        // Example: [null, "x", null] padded with ["T", "y", "c"] becomes ["T",
                        // "x", "c"]. The received array must be at least as long as the pad.
                        for (int st=0; st<statusPad.length; st++) {           
                            if (statusArray[st]==null) {
                                statusArray[st]=statusPad[st];
                            }           
                        }
                    
                        stsContact.setStatus(ConfigManager.getInstance().getStatusIndex(statusArray, state));
                    }  
                                  
                }

                // A connection lost during the loop returns here, which also skips flushQueue and
                // leaves flushPending false for this transaction.
                if(!view.connection.isConnected()) {
                    return ;
                }                

                store.blockContact(buddyJID);

                if(!queue || pending) {
                    view.postEvent(stsContact.getJid());
                }
            }
        }
        
        view.flushQueue();
        // A commit is requested when the transaction is its last batch, or when the entry at the
        // index one below the connection count has a non-empty argument vector, and only while
        // still connected.
        if ((message2.lastBatch ||
                (message2.getArgs(view.connection.getConnectionCount()-1)!=null 
                && message2.getArgs(view.connection.getConnectionCount()-1).size()!=0)) 
                && view.connection.isConnected()) {
            flushPending = true;
        }
    }

    /**
     * Safe to call from any thread: the append happens under queueLock, and notify under this
     * object's monitor wakes run if it is waiting.
     */
    public final void enqueue(Transaction result) {

        new StringBuffer().append("MessageProcessor enqueue:").append(result.getCount()).toString();
        synchronized(queueLock) {
            queue.addElement(result);
        }

        synchronized(this) {
            notify();
        }

    }

    /**
     * Read without queueLock. Only this thread removes elements, so an empty result here can only
     * be followed by additions.
     */
    private boolean isQueueEmpty() {
        if ( queue == null || queue.size()==0) {
            return true;
        }

        return false;
    }

    /**
     * Marks every entry of msg whose code matches as queued, with the given pending flag. Example:
     * codes [5, 7, 5] and code 5 mark entries 0 and 2. A null transaction returns false.
     */
    private static boolean markQueued(Transaction msg, int code, boolean queuePending)
    {
         
        boolean exists=false;
        int count = msg == null ? -1 : msg.getCount(); 
        if(count!=-1) {
            for(int i=0; i<count; i++) {
                if(msg.getCodeAt(i)==code) {
                    msg.setQueuedAt(true, i);
                    msg.setPendingAt(queuePending, i);
                    exists=true;
                }
            }
        }
        return exists; 
    }

    /**
     * Updates the flags in every transaction still waiting and returns true when any entry
     * matched. A transaction already taken by run is no longer in the queue and keeps its current
     * flags.
     */
    public final boolean updateQueuedFlags(int code, boolean queuePending)
    {
        boolean exists=false;
        Transaction msg;

        synchronized(queueLock)
        {
            if(queue!=null && queue.size()>0)
            {
                for(int j=0; j<queue.size(); j++) {

                    msg=(Transaction)queue.elementAt(j);
                    new StringBuffer().append(" pos. in queue: ").append(j).toString();
                    if(markQueued(msg, code, queuePending))
                        exists=true;
                }
            }
        }
        return exists;
    }


    /**
     * Drops every transaction not yet taken by run. A transaction already being processed
     * continues to completion.
     */
    public final void clearQueue() {
        synchronized(queueLock) {
            queue.removeAllElements();
        }
    }

}
