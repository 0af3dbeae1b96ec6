/*
 * Shows one chat room as a scrolling list of message items above a compose field, with soft keys
 * and a command menu. The constructor builds the commands, the header (room icon plus conversation
 * strip), an empty message list and the input area, then calls activate(false), which only sets
 * pendingRefresh. refreshMessages runs only when pendingRefresh is set or it is forced; it lets
 * loadMessages add messages from the room's conversation, trims the list to maxMessages and
 * scrolls. onCommand handles the string keys of the commands built here, and activate(true)
 * refreshes at once when this screen is current or defers through pendingRefresh otherwise.
 */
package unnamed;

import java.util.Hashtable;

public final class ConversationScreen2 extends BaseListScreen implements Callback{
	private TextInputScreen messageInput;
	private ListItem roomIcon;
	private Command2 sendButton;
	private Command2 emoticonButton;
	private Command2 quickTextButton;
	private Command2 endButton;
	private Command2 backButton;
	private Command2 inviteButton;
	private Command2 participantsButton;
	private Command2 signOutButton;
	private Command2 exitButton;
	private Command2 textActivatedItem;
	private MenuEntry softKeys;
	/**
	 * Upper bound on message items kept in the list, read from the "maxMsgsNumber" community
	 * setting with a default of 30.
	 */
	private int maxMessages;
	/**
	 * Set by activate when a refresh cannot run now; refreshMessages clears it and then does its
	 * work.
	 */
	private boolean pendingRefresh;
	/**
	 * Recomputed on each refresh: true when the list was already at its end or could not scroll,
	 * so new messages follow the bottom only in those cases.
	 */
	private boolean scrollToEnd;
	private ChatRoomInfo room;
	private boolean showLastMessageTime;
	/**
	 * True while the input area holds the last-message-time label above the input field;
	 * loadMessages adds or removes that row and keeps this flag in step.
	 */
	private boolean hasLastMessageRow;
	private TitleBar2 lastMessageTimeLabel;
	
	public ConversationScreen2(int screenId, ChatRoomInfo room){
		super(screenId);
		this.pendingRefresh = false;
		this.showLastMessageTime = false;
		this.hasLastMessageRow = false;
		this.maxMessages=ConfigManager.getInstance().getCommunityInt(screenId, "maxMsgsNumber",30);
		this.room=room;
		// The key strings given to these CommandTask objects match the branches of onCommand.
		this.sendButton=new Command2(new CommandTask("SEND",this),Strings.get(id, Strings.SEND_LABEL));
		this.emoticonButton=new Command2(new ActionTask(id,0x37),Strings.get(id, Strings.EMOTICONS));
		this.quickTextButton=new Command2(new CommandTask("QUICK_TEXT",this),Strings.get(id, Strings.QUICK_TEXT_LABEL));
		this.endButton=new Command2(new CommandTask("END",this),Strings.get(id, Strings.END_LABEL));
		this.softKeys=new MenuEntry(Strings.get(id, Strings.BACK_LABEL), new CommandTask("BACK"));
		this.backButton=new Command2(new CommandTask("BACK"),Strings.get(id, Strings.BACK_LABEL));
		this.inviteButton=new Command2(new CommandTask("INVITE"),Strings.get(id, Strings.INVITE_LABEL));
		this.participantsButton=new Command2(new CommandTask("ROOMPARTICIPANTS"),Strings.get(id, Strings.PARTICIPANTS_LABEL));
		this.textActivatedItem=new Command2(new CommandTask("TEXT_ACTIVATED",this), Strings.get(id, Strings.ACTIVATE_TEXT_LABEL));
		this.signOutButton=new Command2(new ActionTask(id,0xc),Strings.get(id, Strings.SIGN_OUT));
		this.exitButton=new Command2(new ActionTask(id,0x49),Strings.get(id, Strings.EXIT));
		// The right soft key is softKeys (Back); getMenu compares the panel's right command with
		// it to decide whether to list backButton in the menu.
		panel=new SoftkeyBar(new MenuEntry(Strings.get(screenId, Strings.MENU_LABEL),new ContactMenu(23,screenId)),softKeys);
		this.refresh();
		roomIcon=new ListItem(screenId,0x3);
        roomIcon.setLabelsWithCount(room.getName(),room.getStatus(),room.getType());
        roomIcon.setIcon(UiStyle.loadImageAt(screenId,"RoomIcon.png"));
        if(roomIcon!=null) {
        	// Layout mode 1 on screen id -1 places the icon with the icon-bar metrics; every other
        	// case uses the title-bar margins.
        	if(UiStyle.layoutMode==1 && screenId==-1) roomIcon.setBounds(UiStyle.iconBarGap, 0, UiStyle.iconBarPadding+UiStyle.conversationIconOffsetRight, UiStyle.iconBarHeight);
        	else roomIcon.setBounds(UiStyle.titleBarMarginLeft, UiStyle.titleMarginTop, UiStyle.titleMarginRight+UiStyle.conversationIconOffsetRight, UiStyle.titleMarginBottom);
        }
        // The strip item stays blocked while this screen is open; onExit unblocks it when the
        // screen is pushed.
        if(!ConversationItem.isPlaceholder()) ConversationItem.getInstance(screenId).setBlocked(true);
        header.setChildren(new Widget[] {roomIcon, ConversationItem.getInstance(screenId)});
        messageList.setSpacing(MessageItem.getLineHeight());
        // Starting with no items makes the first refreshMessages take the full-load branch, which
        // also forces a scroll to the end.
        Widget[] initItems={};
        messageList.setChildren(initItems);
        // The label is built hidden; loadMessages puts it into the input area only once the
        // conversation has a last outgoing time.
        this.showLastMessageTime=ConfigManager.getInstance().getCommunityBoolean(screenId, "supportLastMessageTime", false);
        if(this.showLastMessageTime) {
        	this.lastMessageTimeLabel=new TitleBar2(screenId,"");
        	this.lastMessageTimeLabel.setFont(UiStyle.smallBoldFont);
        	this.lastMessageTimeLabel.setTextColor(UiStyle.softKeyShadow);
        	this.lastMessageTimeLabel.setFallbackColor(UiStyle.softKeyColor);
        	this.lastMessageTimeLabel.setPosition(1,0);
        	this.lastMessageTimeLabel.layout();
        	this.lastMessageTimeLabel.setHidden(true);
        }
        // The outgoing text length comes from "maxCharactersPerOutgoingMessage", default 200.
        this.messageInput=new MultiLineTextField("",screenId,ConfigManager.getInstance().getCommunityInt(screenId, "maxCharactersPerOutgoingMessage",200), 0, 0);
        Widget[] composeFieldItems={messageInput};
        this.inputArea.setChildren(composeFieldItems);
        this.hasLastMessageRow=false;
        // The input area starts as the active container, so typing goes straight to the compose
        // field; activate(false) then only marks pendingRefresh, and messages load on the first
        // refreshMessages call.
        setActiveContainer(this.inputArea);
        this.activeContainer.layout();
        this.activate(false);
	}
	
	/**
	 * Builds an item that has only text and a type, used for error codes and message types without
	 * a sender.
	 */
	private MessageItem createMessageItem(String text,int type)
	{
		return new MessageItem(this.id,text,type);
	}
	
	/**
	 * Three independent checks: reload messages on a switch with loadType 0 or 1 or when returning
	 * from a menu layer; hide this screen's alert and refresh the conversation view on a switch
	 * with loadType 0, on loadType 2 with no menu active, on loadType 3, or from a menu layer; and
	 * raise a new-message alert for a room that is not open. The room is marked updated in every
	 * case.
	 */
	public final void onEnter(UserInterface prev, boolean switching, int loadType)
	{
		if(switching && (loadType==0||loadType==1)||prev instanceof AbstractMenuLayer) {
			refreshMessages(false);
			ConversationItem.getInstance(this.id).refresh(false);
		}
		if(switching && loadType==0 || (loadType==2&&!MainCanvas.getInstance().isMenuActive()) || loadType==3 || prev instanceof AbstractMenuLayer) {
			AlertManager.getInstance().hide(this.id);
			AppController2.getController().getConversationScreen(this.id).refreshView();
		}
		if(!this.room.isOpen() && switching && !(prev instanceof AbstractMenuLayer) && (loadType==2 || loadType==0)) {
			// The alert is shown only if the room also reports that it needs a notification.
			if(!this.room.isOpen() && this.room.needsNotify()) {
				Hashtable data=new Hashtable();
				data.put("title", Strings.get(this.id,Strings.TITLE));
				data.put("text", Strings.get(this.id, Strings.NEW_MESSAGE_TEXT));
				AlertManager.getInstance().showWithData(this.id, 0x10,data);
			}
		}
		this.room.markUpdated();
	}
	
	/** The name BaseListScreen.setReturning calls when this screen is shown again. */
	public final void onVisibilityChanged(boolean force)
	{
		refreshMessages(force);
	}
	
	/**
	 * Does nothing unless forced or pendingRefresh is set. Example of trimming: with maxMessages
	 * 30 and 35 items, items 5..34 are kept; if the total height is 700 and items 0..4 are 20
	 * pixels each, the scroll position becomes 600.
	 */
	public final void refreshMessages(boolean force)
	{
		boolean scrollList=true;
		if(this.pendingRefresh || force) {
			this.pendingRefresh=false;
			String roomName=this.room.getName();
			roomIcon.setLabelsWithCount(roomName,this.room.getStatus(),this.room.getType());
			// Captured before new items are added, so it reflects where the user was, not the
			// grown list.
			this.scrollToEnd=(this.messageList.isAtEnd() || !(this.messageList.isScrollable()));
			// A list that already has items gets only unread messages appended; an empty list gets
			// a full reload and always scrolls to the end.
			if(this.messageList.getChildren().length>0) loadMessages(true);
			else {
				this.scrollToEnd=true;
				loadMessages(false);
			}
			int totalMessageCount;
			Widget[] oldChildrenArray;
			int scrollPosition;
			Widget[] newChildrenArray;
			int newChildrenArrayCount;
			oldChildrenArray=this.messageList.getChildren();
			totalMessageCount=oldChildrenArray.length;
			int i;
			// keep only the newest maxMessages items and shift the scroll position by the removed height
			if(totalMessageCount<=this.maxMessages) scrollList=false;
			else {
				scrollPosition=this.messageList.getTotalHeight();
				newChildrenArray=new Widget[this.maxMessages];
				newChildrenArrayCount=0;
				for(i=totalMessageCount - this.maxMessages;i<totalMessageCount;++i) {
					newChildrenArray[newChildrenArrayCount++]=oldChildrenArray[i];
				}
				for(i=0;i<totalMessageCount - this.maxMessages;++i) {
					scrollPosition-=oldChildrenArray[i].getHeight();
				}
				this.messageList.setChildren(newChildrenArray);
				this.messageList.layout();
				if(!this.scrollToEnd && this.messageList.isScrollable()) this.messageList.setScrollPosition(scrollPosition);
			}
			// Without trimming the list has not been laid out yet, and the new items need a layout
			// before scrolling.
			if(!scrollList) this.messageList.layout();
			if(this.scrollToEnd) {
				int selectedIndex=-1;
				// Scrolling to the end can move the selection, so when the list has focus the
				// selected index is saved and put back afterwards.
				if(getActiveContainer()==this.messageList) selectedIndex=this.messageList.getSelectedIndex();
				this.messageList.setScrollPosition(Integer.MAX_VALUE);
				if(selectedIndex>-1) this.messageList.setSelectedIndex(selectedIndex);
			}
		}
  }
	
	/**
	 * cmdKey must be non-null since equals is called on it; keys that match no branch are ignored.
	 */
	public final void onCommand(Object cmdKey)
	{
		if(cmdKey.equals("QUICK_TEXT")) {
			Hashtable data=new Hashtable();
			data.put("convScreen", this);
			AppController2.getController().openScreen(id, 18, data);
			AppController2.getController().flush();
			return;
		}
		if(cmdKey.equals("EMOTICON_OK")) {
			// Only valid while the current screen is a ChoiceDialog; its text is appended to the
			// compose field after the main screen is shown again.
			String text=((ChoiceDialog) MainCanvas.getInstance().getCurrentScreen()).getText();
			MainCanvas.getInstance().showMainScreen();
			messageInput.appendText(text);
			return ;
		}
		else if(cmdKey.equals("EMOTICON_CANCEL")) {
			MainCanvas.getInstance().showMainScreen();
			return ;
		}else if(cmdKey.equals("SEND")) {
			MainCanvas.getInstance().closePopups();
			String message=messageInput.getText();
			// An empty input is not sent and not cleared, but the member check below still runs,
			// so SEND in a room with no members leads to the no-participants alert.
			if(!(message.equals(""))) {
				messageInput.commitText("", true);
				AppController2.getController().getAccount(this.id).sendMessage(this.room.getId(),message);
				refreshMessages(true);
			}
			if(this.room.getMembers().size()==0) onCommand("ROOMPARTICIPANTS");
			
		}
		else if(cmdKey.equals("BACK")) {
			MainCanvas.getInstance().closePopups();
			CallLogScreen.getInstance(this.id).requestRefresh(false);
			// Clears this screen's entry in the conversation manager and shows the strip again
			// before switching to screen 5.
			ConversationManager.getInstance().setCommandAt(this.id, (BaseListScreen) null);
			ConversationItem.getInstance(this.id).setHidden(false);
			AppController2.getController().openScreen(this.id,5);
			AppController2.getController().flush();
		}
		else if(cmdKey.equals("END")) {
			// END clears the input, hides the room's conversation, then reuses the BACK branch for
			// the navigation.
			messageInput.commitTextDefault("");
			ConversationManager.getInstance().hideConversation(this.id,this.room.getId());
			onCommand("BACK");
		}
		else if(cmdKey.equals("INVITE")) {
			AlertManager.getInstance().acknowledge(this.id);
			Hashtable data=new Hashtable();
			data.put("ID",this.room.getId());
			UiAction.runAction(new ScreenNavigator(this.id,38,data));
		}else if(cmdKey.equals("ROOMPARTICIPANTS")) {
			Hashtable data=new Hashtable();
			if(this.room.getMembers().size()==0) {
				data.put("title", Strings.get(this.id, Strings.TITLE));
				data.put("text", Strings.get(this.id, Strings.NO_PARTICIPANTS_TEXT));
				// The alert's soft key carries a CommandTask bound to this screen, so choosing it
				// comes back here as INVITE.
				MenuEntry addParticipantsButton=new MenuEntry(Strings.get(this.id, Strings.ADD_PARTICIPANT_LABEL),new CommandTask("INVITE",this));
				SoftkeyBar commandLine=new SoftkeyBar(addParticipantsButton,null);
				data.put("cmdLine",commandLine);
				AlertManager.getInstance().showWithOptions(this.id,0x10,true,data);
			}else {
				data.put("ID",this.room.getId());
				UiAction.runAction(new ScreenNavigator(this.id,39,data));
			}
		}
		else if(cmdKey.equals("TEXT_ACTIVATED")) {
			// Assumes a valid selected index pointing at a MessageItem; getMenu offers this
			// command only when the selected item is a MessageItem with non-null text.
			MessageItem elem=(MessageItem)this.messageList.getChildren()[this.messageList.getSelectedIndex()];
			Hashtable Screenargs=new Hashtable();
			Screenargs.put("text", elem.getText());
			Screenargs.put("style", new Integer(1));
			UiAction.runAction(new ContactMenu(26,Screenargs,this.id));
		}
	}
	
	/**
	 * Builds the menu for the current state; the array holds null where a command is not offered:
	 * the text action when no message with text is selected, and Back when the right soft key is
	 * already the Back entry.
	 */
	public final MenuLayer getMenu()
	{
		Widget currentItem;
		boolean hasText;
		int selIndex;
		hasText=false;
		selIndex=this.messageList.getSelectedIndex();
		if(this.messageList.getChildren().length>0 && selIndex>-1 &&
				(currentItem=this.messageList.getChildren()[selIndex])!=null && currentItem instanceof MessageItem &&
				((MessageItem)currentItem).getText()!=null)
			hasText=true;
		return new MenuLayer(new Command2[] {hasText ? this.textActivatedItem : (Command2)null,this.sendButton,
				this.inviteButton, this.participantsButton,this.emoticonButton,this.quickTextButton,
				this.panel.getRightCommand()!=this.softKeys ? this.backButton : null,
						this.endButton, this.signOutButton,this.exitButton});
	}
	
	/**
	 * Returns true when the room has a conversation and false otherwise. When the time row has to
	 * be added or removed, the input area is rebuilt and laid out and the method calls itself
	 * once; on that second pass hasLastMessageRow already matches, so it does not recurse again.
	 */
	private boolean loadMessages(boolean loadNewOnly)
	{
		Conversation conv=this.room.getConversation();
		ChatMessage message;
		if(this.showLastMessageTime) {
			String lastMessageTime;
			if(conv!=null && (lastMessageTime=TextUtil.limitText(conv.getLastOutgoingTime(), 0))!=null) {
				this.lastMessageTimeLabel.setText(Strings.get(this.id,Strings.LAST_MESSAGE_TIME_FORMAT,lastMessageTime));
				if(!this.hasLastMessageRow) {
					Widget[] arrayWidgets={this.lastMessageTimeLabel,this.messageInput};
					this.inputArea.setChildrenAt(arrayWidgets, 1);
					this.hasLastMessageRow=true;
					if(getActiveContainer().equals(this.inputArea)) this.setActiveContainer(this.inputArea);
					this.activeContainer.layout();
					return loadMessages(loadNewOnly);
				}
			}else if(this.hasLastMessageRow) {
				this.inputArea.setChildren(new Widget[] {this.messageInput});
				this.hasLastMessageRow=false;
				this.inputArea.layout();
				return loadMessages(loadNewOnly);
			}
		}
		if(conv!=null) {
			// A full load empties the list and resets the conversation's read index so nextMessage
			// starts again from the first message.
			if(!loadNewOnly) {
				this.messageList.setChildren(new Widget[0]);
				conv.resetReadIndex();
			}
			while((message=conv.nextMessage())!=null) {
				// On an incremental load, messages that were already read are skipped.
				if(loadNewOnly && !message.isUnread()) continue;
				MessageItem item;
				if(message.getType()==16) {
					// The text of a type 16 message must be a decimal code; other text makes
					// parseInt throw NumberFormatException. The code is looked up through
					// ErrorCodes and shown as a type -2 item.
					int code=Integer.parseInt(message.getText());
					String msgcode=ErrorCodes.lookupMessage(code,this.id);
					System.currentTimeMillis();
					 item=this.createMessageItem(msgcode, -2);
				}else if(message.getType()==512 || message.getType()==8){
					// Types 512 and 8 are shown with a sender name, the own flag, time and type;
					// every other type becomes a plain text item.
					Contact2 sender=ConversationManager.getOrCreateConversation(message.getSender(),this.id);
					long time=message.getTime();
					String text=message.getText();
					int type=message.getType();
					String senderName;
					boolean fromSelf=false;
					// messages without a known sender or sent by the own account are shown under the own name
					if(sender!=null && !sender.getId().equals(AppController2.getController().getAccount(this.id).getSelf().getId()))
						senderName=sender.getName();
					else {
						if(UiStyle.layoutMode==1) senderName=this.room.getRoomName();
						else senderName=Strings.get(this.id, Strings.SELF_NAME);
						fromSelf=true;
					}
					// If the chosen name is empty, the id of the sender, or of the own account
					// when there is no sender, is shown instead.
					if(!(TextUtil.isNotEmpty(senderName))) {
						Contact2 namedContact;
						if(sender==null) namedContact=AppController2.getController().getAccount(this.id).getSelf();
						else namedContact=sender;
						senderName=namedContact.getId();
					}
					// In layout mode 1 a label follows the name: the picture label for type 8 and
					// the message label otherwise, giving "name label".
					if(UiStyle.layoutMode==1) {
						String smsLabel;
						if(type==8) smsLabel=Strings.get(this.id, Strings.PICTURE_LABEL);
						else smsLabel=Strings.get(this.id, Strings.MESSAGE_LABEL);
						senderName=senderName+" "+smsLabel;
					}
					item=new MessageItem(this.id,senderName,fromSelf,time,text,type);
				}else {
					item=this.createMessageItem(message.getText(),message.getType());
				}
				this.messageList.addItem(item);
			}
			ConversationManager.getInstance();
			// After the loop the conversation's pending text goes to the account, the room is
			// marked read, the strip item is selected and the room's pending flag is cleared.
			AppController2.getController().getAccount(this.id).setPendingText(conv.takePendingText());
			AppController2.getController().getAccount(this.id).markRoomRead(this.room.getId());
			ConversationItem.getInstance(this.id).select(true);
			this.room.setPending(false);
			return true;
		}
		return false;
	}
	
	/**
	 * With false, or when another screen is current, only pendingRefresh is set so the next
	 * refreshMessages call does the work; with true on the current screen it refreshes and
	 * repaints now.
	 */
	public final void activate(boolean notifyListeners)
	{
		if(!notifyListeners) {
			this.pendingRefresh=true;
			return ;
		}
		if((MainCanvas.getInstance().getCurrentScreen()==this)) {
			refreshMessages(true);
			MainCanvas.getInstance().repaintCurrentDisplay();
		}else this.pendingRefresh=true;
	}
	
	public final ChatRoomInfo getRoom()
	{
		return this.room;
	}
	
	public final void setInputText(String text)
	{
		this.messageInput.appendText(text);
	}
	
	/**
	 * Input keys always go to handleTextKey first, then the superclass gets the key; only when the
	 * menu is closed do keys -3 and -4 move through the conversation strip.
	 */
	public final boolean canSelect(int keyCode)
	{
		int actionCount=0;
		if(InputConfig.isInputKey(keyCode)) return this.handleTextKey(keyCode);
		if(super.canSelect(keyCode)) return true;
		if(!(this.menuOpen)) {
			boolean canScroll=false;
			// Keys -3 and -4 move the selection in the conversation strip and open the selected
			// entry with transition direction 2 or 1.
			if(keyCode==-3) {
				actionCount=2;
			canScroll=ConversationItem.getInstance(this.id).getMessageList().movePrevious(); 
			}else if(keyCode==-4) {
				canScroll=ConversationItem.getInstance(this.id).getMessageList().moveNext();
				actionCount=1;
			}
			if(canScroll) {
				ConversationItem.getInstance(this.id).getConversationModel().setPendingDirection(actionCount);
				ConversationItem.getInstance(this.id).getMessageList().isEnabled();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the strip's parent image strip only while the menu is open, and null otherwise.
	 */
	public final ImageStrip getFooter()
	{
		if((this.menuOpen)) return ConversationItem.getInstance(this.id).getMessageList().getParentStrip();
		return null;
	}
	
	/**
	 * Acts only when the screen is pushed: the strip item is unblocked, focused if this screen id
	 * has any conversation items, and the superclass exit runs; otherwise nothing happens, the
	 * superclass included.
	 */
	public final void onExit(UserInterface stackTop, boolean pushed)
	{
		if(pushed) {
			ConversationItem.getInstance(this.id).setBlocked(false);
			if(ConversationManager.getInstance().countItems(this.id)>0)
				ConversationItem.getInstance(this.id).setFocused(true);
			super.onExit(stackTop,pushed);
		}
	}
	
	/**
	 * When the message list has focus, the first input key shows the strip, refreshes at once,
	 * scrolls the list to its end and moves focus to the input area; the key is then always handed
	 * to the input field.
	 */
	public final boolean handleTextKey(int keyCode)
	{
		if(getActiveContainer()!=this.inputArea) {
			if(ConversationItem.getInstance(this.id).isHidden())
				ConversationItem.getInstance(this.id).setHidden(false);
			this.activate(true);
			this.messageList.setScrollPosition(2147483647);
			this.setActiveContainer(this.inputArea);
		}
		return messageInput.canSelect(keyCode);
	}

}
