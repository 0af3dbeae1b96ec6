/*
 * A chat screen for one contact. It builds the menu commands and a three-part layout: a header
 * with a loader row and the shared conversation strip, a scrolling message list, and an input list
 * with the text field and an optional last-sent-time bar. It then fills the message list from the
 * contact's conversation. scheduleRefresh either refreshes at once or sets pendingRefresh, and
 * refreshMessages consumes that flag when the screen is entered or shown again. onCommand handles
 * the command strings carried by the menu entries, and getMenu rebuilds the entries that depend on
 * the current state on every request.
 */
package unnamed;

import java.util.Hashtable;

/**
 * The command strings handled in onCommand are the ones given to the CommandTask entries created
 * with this screen as target. The screen is also registered as listener of the conversation strip
 * and of the message list.
 */
public final class ConversationScreen extends BaseListScreen implements Callback {
	
    /**
     * Its id keys the conversation lookup, block checks, sending, marking as read and avatar
     * calls, and it is dereferenced without a null check in all of them.
     */
    private Contact2 contact;
    
    private Command2 sendItem;
    /**
     * Set in the constructor only when the chat store is not busy and the community enables
     * picture sending; getMenu then replaces it on every request, based on canSendPicture.
     */
    private Command2 pictureItem = null;
    private Command2 emoticonsItem;
    private Command2 quickTextItem;
    private Command2 endItem;
    private Command2 blockItem;
    private Command2 denyItem;
    private Command2 backItem;
    /**
     * The right softkey entry. getMenu compares the panel's right command with this object by
     * identity, and adds backItem only when the softkey no longer shows it.
     */
    private MenuEntry backCommand;
    private Command2 addContactItem;
    private Command2 textActivatedItem;
    private Command2 signOutItem;
    private Command2 exitItem;
    private Command2 callContactItem;
    
    private TextInputScreen messageInput;
    private ChatRow conversationLoader;
    
    /**
     * Upper bound on the number of items kept in messageList. Once a refresh loads more, the
     * oldest items are dropped.
     */
    private int maxMessages;
    /**
     * Set by scheduleRefresh when the refresh cannot run now; read and cleared at the start of
     * refreshMessages.
     */
    private boolean pendingRefresh = false;
    /**
     * Recomputed on each refresh that does work: true when the list was already at its end, is not
     * scrollable, or was empty before loading.
     */
    private boolean scrollToEnd;
    /**
     * Exists only when supportLastMessageTime is set. loadMessages puts it into inputList next to
     * messageInput once a last outgoing time is known.
     */
    private TitleBar2 lastMessageTimeItem;
    private boolean supportLastMessageTime = false;
    /**
     * Tells loadMessages whether the time bar is currently in inputList, so it is inserted or
     * removed only on a change.
     */
    private boolean lastMessageTimeShown = false;
    /**
     * Limits the avatar request in onEnter to the first qualifying entry into this screen.
     */
    private boolean firstLoad;
    
    /**
     * Builds the commands, softkey bar, header, message list and input field, then relays out. The
     * closing scheduleRefresh(false) only marks a refresh as pending, so messages are first loaded
     * by a later refreshMessages call from onEnter or onVisibilityChanged.
     */
    public ConversationScreen(int screenId, Contact2 contact) {
    	super(screenId);
    	
        // Community setting, with 30 messages as the default when it is absent.
        this.maxMessages = ConfigManager.getInstance().getCommunityInt(screenId, "maxMsgsNumber", 30);
        this.contact = contact;
        firstLoad = true;
        
        /* -----------------------------------------------------------------------------------------------
           Menu items 
           ----------------------------------------------------------------------------------------------- */
        sendItem = new Command2(new CommandTask("SEND", this),  Strings.get(screenId, Strings.SEND_LABEL));
        
        // Starts with no picture entry while the chat store is busy or the community setting is
        // off.
        if(!((AppController2.getInstance().getChatStore(screenId)).isBusy())) { 
        	if(ConfigManager.getInstance().getCommunityBoolean(screenId, "enableSendIMPicture", false))
        		pictureItem = new Command2(new ContactMenu(24, screenId), Strings.get(screenId, Strings.PICTURE_LABEL), -1, 2);
        }        
        textActivatedItem = new Command2(new CommandTask("TEXT_ACTIVATED", this), Strings.get(screenId, Strings.TEXT_LABEL), -1, 2);
        signOutItem = new Command2(new ActionTask(screenId, 12), Strings.get(screenId, Strings.SIGN_OUT));
        exitItem = new Command2(new ActionTask(screenId, 73), Strings.get(screenId, Strings.EXIT));
        emoticonsItem = new Command2(new ActionTask(screenId, 55), Strings.get(screenId, Strings.EMOTICONS));
        quickTextItem = new Command2(new CommandTask("QUICK_TEXT", this), Strings.get(screenId, Strings.QUICK_TEXT_LABEL));

        endItem = new Command2(new CommandTask("END", this), Strings.get(screenId, Strings.END_LABEL));
        backCommand = new MenuEntry(Strings.get(screenId, Strings.BACK_LABEL), new CommandTask("BACK"));
        backItem = new Command2(new CommandTask("BACK"),Strings.get(screenId, Strings.BACK_LABEL));
        
        // Only people not already in the user store's contacts get the add-contact entry here;
        // getMenu recomputes it later.
        if(!((AppController2.getInstance().getUserStore(screenId)).isContact(this.contact.getId())))
        	addContactItem = new Command2(new CommandTask("ADD_CONTACT", this), Strings.get(screenId, Strings.ADD_CONTACT_LABEL));
       
        // getMenu casts the left entry's screen back to ContactMenu, so the left softkey has to
        // keep holding a ContactMenu.
        this.panel = new SoftkeyBar(new MenuEntry(Strings.get(screenId, Strings.MENU_LABEL), new ContactMenu(9, screenId)), backCommand);
        
        refresh();
        
        /* -----------------------------------------------------------------------------------------------
           Layout 
        ----------------------------------------------------------------------------------------------- */
        conversationLoader = new ChatRow(screenId, 4);
        // Shows the contact in the loader row before any message is loaded.
        conversationLoader.setMessage(contact, true);
        
        // The strip instance is shared per screenId. When it is not a placeholder it stays blocked
        // while this conversation is open, and onExit or the BACK command unblock it.
        ConversationItem.getInstance(screenId);	//init
        if(!ConversationItem.isPlaceholder()) {
        	ConversationItem.getInstance(screenId).setBlocked(true);
        }
        
        
        /* -------- parent container -------- */
        super.headerLeft.setChildren(new Widget[]{conversationLoader, ConversationItem.getInstance(screenId)});
        // The header combines the loader row with the shared strip, which gets this screen as
        // listener.
        ConversationItem.getInstance(screenId).setTime(1);
        ConversationItem.getInstance(screenId).setListener(this);
        
        
        /* -------- conversation list container --------  */
        super.messageList.clear();
        // Items are spaced by one message line height.
        super.messageList.setSpacing(MessageItem.getLineHeight());
        // The list starts empty, so the first refreshMessages takes the full-load branch and
        // scrolls to the end.
        super.messageList.setChildren(new Widget[0]);
        super.messageList.setListener(this);
        
        
        /* -------- display last message sent time item -------- */
        this.supportLastMessageTime = ConfigManager.getInstance().getCommunityBoolean(screenId, "supportLastMessageTime", false);
        // The time bar is prepared hidden and unfocused, and it is not yet a child of any list.
        if(supportLastMessageTime) {
        	lastMessageTimeItem = new TitleBar2(screenId, "");
        	lastMessageTimeItem.setTextColor(UiStyle.softKeyShadow);
        	lastMessageTimeItem.setFallbackColor(UiStyle.softKeyColor);
        	lastMessageTimeItem.setFont(UiStyle.smallBoldFont);
        	lastMessageTimeItem.setOffset(1, 0);
        	lastMessageTimeItem.validate();
        	lastMessageTimeItem.setHidden(true);
        	lastMessageTimeItem.setFocused(false);
        }
        
        
        /* -------- input container -------- */
        String contactName = "";
        // The field gets an empty name when there is no contact.
        if(contact != null)
        	contactName = contact.getName();
        // Outgoing text is limited by a community setting, with 200 characters as the default.
        messageInput = new MultiLineTextField(contactName, screenId, ConfigManager.getInstance().getCommunityInt(screenId, "maxCharactersPerOutgoingMessage", 200), 0, 0);
        super.inputList.setChildren(new Widget[]{messageInput});
        
        
        /* -------- focus -------- */
        lastMessageTimeShown = false;
        // Focus starts on the input list, so typing goes straight to the message field.
        setActiveList(super.inputList);
        
        screenLayout.relayout();
        // Only marks the initial load as pending; it does not load now even if the screen is
        // current.
        scheduleRefresh(false);
    }
    
    /**
     * A null contact means an outgoing message from the user. Name resolution then goes: own
     * display name in layout mode 1, otherwise the default label. An empty name falls back to the
     * id of the contact, or of the own contact, and layout mode 1 appends the account suffix.
     * Example: an incoming contact with an empty display name and id "abc" in layout mode 1 gives
     * "abc" followed by a space and the suffix.
     */
    private MessageItem createMessage(Contact2 contact, long time, String text) {
        boolean isMine = false;
        String name;
        
        if(contact == null) {
            if(UiStyle.layoutMode == 1) {
            	name = (AppController2.getInstance().getUserStore(this.screenId)).getOwnContact().getDisplayName();
            } else {
                name = Strings.get(this.screenId, Strings.DEFAULT_NAME);
            }
            
            isMine = true;
       } else {
            name = contact.getDisplayName();
       } 
        
        // Replaces a name that has no text with the contact id. For own messages, the own contact
        // is looked up first because the parameter was null.
        if(!TextUtil.hasText(name)) {
        	if(contact == null)
            	contact = (AppController2.getInstance().getUserStore(this.screenId)).getOwnContact();
        	name = contact.getId();
        }
        
        if(UiStyle.layoutMode == 1) {
        	name = name + " " + Strings.get(this.screenId, Strings.ACCOUNT_SUFFIX);
        }

        // The returned item is only built here; callers add it to messageList themselves.
        MessageItem message = new MessageItem(this.screenId, name, isMine, time, text, 1);
        
        return message;
    }
    
    /**
     * Type -2 is used for notices raised on this screen and for error-code messages, and -1 for
     * info messages stored in the conversation.
     */
    private MessageItem createInfoMessage(String text, int type) {
    	MessageItem message = new MessageItem(this.screenId, text, type);

        return message;
    }
    
    /**
     * Two independent checks. The first refreshes messages, only if a refresh is pending since
     * force is false, and updates the strip's unread indicator. The second hides this screen's
     * alerts and makes the one-time avatar request.
     */
    public final void onEnter(UserInterface screen, boolean focused, int state) {
    	
    	// Runs on a focused entry with state 0 or 1, or whenever the entering screen is a menu
    	// layer, whatever the other arguments are.
    	if((focused && (state == 0 || state == 1)) || screen instanceof AbstractMenuLayer) {
    		refreshMessages(false);
    		
    		ConversationItem.getInstance(screenId).refresh(false);
    		ConversationItem.getInstance(screenId).updateUnreadIndicator();
    	}
    	
    	// State 2 counts only while no menu is active, and state 3 counts regardless of focus.
    	if ((focused && state == 0) || (state == 2 && MainCanvas.getInstance().isMenuActive() == false)
    		 || state == 3 || screen instanceof AbstractMenuLayer) {
    		(AlertManager.getInstance()).hide(screenId);
            
            // The contact's avatar is requested at most once per screen, and only when the
            // community supports avatars.
            if((AppController2.getInstance().getChatStore(this.screenId)).isAvatarSupported() && firstLoad) {
            	(AppController2.getInstance().getChatStore(this.screenId)).onAvatarUpdate(this.contact.getId(), true);
            	firstLoad = false;
            }	
        }
    }
    
    /**
     * Compares by identity with the canvas's current screen; scheduleRefresh and onShown use it to
     * avoid layout work while hidden.
     */
    private boolean isCurrentScreen() {
        if(MainCanvas.getInstance().getCurrentScreen() == this) {
            return true;
        }
        
        return false;
    }

    /** The name BaseListScreen.setReturning calls when this screen is shown again. */
    public final void onVisibilityChanged(boolean force) {
        refreshMessages(force);
    }

    /**
     * Does nothing unless a refresh was pending or force is true. The pending flag is cleared
     * first, so a scheduleRefresh issued after this point marks a new pending refresh.
     */
    public final void refreshMessages(boolean force) {
        boolean wasPending = this.pendingRefresh;
        this.pendingRefresh = false;
        
        if(wasPending || force) {
            // Decided before new items arrive, so incoming messages move the view only when the
            // user was already at the bottom or nothing could scroll.
            scrollToEnd = super.messageList.isScrolledToEnd() || !super.messageList.isScrollable();
            this.conversationLoader.setMessage(contact, true);
            screenLayout.relayout();
            
            // A list that already has items only receives new messages. An empty list is reloaded
            // from the start of the conversation and always ends scrolled to the bottom.
            if(super.messageList.getChildren().length > 0) {
                loadMessages(true);
            } else {
                scrollToEnd = true;
                loadMessages(false);
            }
            
            // keep only the newest maxMessages entries, shifting the scroll position by the removed heights
            Widget[] children = super.messageList.getChildren();
            int count = children.length;
            boolean trimmed;
            // Example of trimming: with 35 items and maxMessages 30, items 5 to 34 are kept. The
            // heights of items 0 to 4 are subtracted from the scroll position so that the same
            // messages stay in view.
            if(count <= maxMessages) {
                trimmed = false;
            } else {
                int scrollPosition = super.messageList.getScrollPosition();
                Widget[] kept = new Widget[maxMessages];
                int index = 0;
                for(int i = count - maxMessages; i < count; i++) {
                    kept[index] = children[i];
                    index++;
                }
                for(int i = 0; i < count - maxMessages; i++) {
                    scrollPosition -= children[i].getHeight();
                }
                super.messageList.setChildren(kept);
                // The adjusted position is restored only when the view is not about to jump to the
                // end, and only if the trimmed list can still scroll.
                if(!scrollToEnd && super.messageList.isScrollable()) {
                    super.messageList.scrollTo(scrollPosition);
                }
                super.messageList.relayout();
                trimmed = true;
            }
            
            if(!trimmed) {
                super.messageList.relayout();
            }
            
            // Scrolling to the end can move the selection. When the message list is the active
            // list, its selected index is saved and put back afterwards.
            if(scrollToEnd) {
                int selectedIndex = -1;
                if(getActiveList() == super.messageList) {
                    selectedIndex = super.messageList.getSelectedIndex();
                }
                super.messageList.scrollTo(Integer.MAX_VALUE);
                if(selectedIndex > -1) {
                    super.messageList.setSelectedIndex(selectedIndex);
                }
            }
        }
    }

    /**
     * Only a focused exit does any work, including the call to the parent handler. The shared
     * strip is unblocked, and it takes the focus only when a conversation exists (existing
     * comment).
     */
    public final void onExit(UserInterface screen, boolean focused) {
        if(focused) {
            ConversationItem.getInstance(screenId).setBlocked(false);
            // The item takes the focus only when the conversation manager holds at least one
            // conversation.
            if(ConversationManager.getInstance().countItems(screenId) > 0) {
            	ConversationItem.getInstance(screenId).setFocused(true);
            }
            super.onExit(screen, focused);
        }
    }
    
    /**
     * The loader row is always updated. Relayout and repaint happen only when this screen is the
     * one on the canvas.
     */
    public final void onShown() {
    	this.conversationLoader.setMessage(contact, true);
    	
    	if(this.isCurrentScreen()) {
    		this.screenLayout.relayout();
    		MainCanvas.getInstance().repaintCurrentDisplay();
    	}
    }
    
    /**
     * Dispatches on string equality and ignores unknown commands. aCommand must not be null
     * because equals is called on it.
     */
    public final void onCommand(Object aCommand) {
    	if (aCommand.equals("QUICK_TEXT")) {
        	
        	(AlertManager.getInstance()).reserve(this.screenId);
			// Alerts for this screen are reserved before the quick-text screen opens, and that
			// screen gets this instance under the key "convScreen".
			Hashtable aHashTable = new Hashtable();    			
			aHashTable.put("convScreen", this);
        	(AppController2.getInstance()).openScreen(this.screenId, 18, aHashTable);
        	(AppController2.getInstance()).setScreenMode(this.screenId, 0);
        	
        } else if (aCommand.equals("EMOTICON_OK")) {
        	
        	// The chosen text is read from the current screen cast to ChoiceDialog, so it has to
        	// be read before showMainScreen replaces that screen. It is appended, not substituted,
        	// to the typed text.
        	String iDefaultEmoticon = (((ChoiceDialog) MainCanvas.getInstance().getCurrentScreen()).getText());
        	(MainCanvas.getInstance()).showMainScreen();
        	messageInput.appendText(iDefaultEmoticon);
        
        } else if (aCommand.equals("EMOTICON_CANCEL")) {
        	
        	MainCanvas.getInstance().showMainScreen();
        
        } else if (aCommand.equals("SEND")) {
            MainCanvas.getInstance().closePopups();
            
            String messageTxt = messageInput.getText();
            
            // Popups are closed even when the field is empty, but an empty text is neither sent
            // nor shown.
            if (messageTxt.equals("") == false) {
                
            	// The checks run in order: blocked contact, contact not reachable, then sending
            	// while invisible. Each failure shows the user's message locally with a notice,
            	// clears the field and forces a refresh without sending anything.
            	if((AppController2.getInstance().getUserStore(this.screenId)).isBlocked(this.contact.getId()))
            	{
            		MessageItem msg = createMessage(null, System.currentTimeMillis(), messageTxt);
                    this.messageList.addChild(msg);
                    MessageItem infoMsg = createInfoMessage(Strings.get(this.screenId, Strings.BLOCKED_NOTICE), -2);
                    this.messageList.addChild(infoMsg);
                    messageInput.commitText("", true);
            	
                    refreshMessages(true);
                    return;
            	}

                if ((ConversationManager.canSendTo(this.contact, screenId)) == false) {
                    MessageItem msg = createMessage(null, System.currentTimeMillis(), messageTxt);
                    this.messageList.addChild(msg);
                    MessageItem infoMsg = createInfoMessage(Strings.get(this.screenId, Strings.NOT_IN_ROOM_NOTICE), -2);
                    this.messageList.addChild(infoMsg);
                    messageInput.commitText("", true);
                    refreshMessages(true);
                    return;
                }

                if((ConversationManager.canSendWhenInvisible(this.screenId)) == false) {
                    MessageItem msg = createMessage(null, System.currentTimeMillis(), messageTxt);
                    this.messageList.addChild(msg);
                    String errorMsg = Strings.get(this.screenId, Strings.NOT_SUPPORTED_NOTICE);
                    // Only the first '%' is replaced with a string resource. Example: "A % B" with
                    // resource text S becomes "A S B". A notice without '%' is shown unchanged.
                    if(errorMsg.indexOf('%') != -1) {
                    	errorMsg = errorMsg.substring(0, errorMsg.indexOf('%')) 
                    			 + Strings.get(this.screenId, 5, false)
                    			 + errorMsg.substring(errorMsg.indexOf('%') + 1, errorMsg.length());
                    }
                    MessageItem infoMsg = createInfoMessage(errorMsg, -2);
                    this.messageList.addChild(infoMsg);
                    messageInput.commitText("", true);
                    refreshMessages(true);
                    return;
                }
                
                // Only this path hands the text to the user store for sending, after the field has
                // been cleared. No message item is added to the list here.
                messageInput.commitText("", true);
                (AppController2.getInstance().getUserStore(this.screenId)).sendText(this.contact.getId(), messageTxt);
            }
        
        } else if (aCommand.equals("SYMBOL_OK")) {
        	
        	// SYMBOL_OK, like EMOTICON_OK, reads the dialog text before showMainScreen and appends
        	// it through setInputText.
        	String iDefaultSymbol = (((ChoiceDialog) MainCanvas.getInstance().getCurrentScreen()).getText());
        	(MainCanvas.getInstance()).showMainScreen();
        	setInputText(iDefaultSymbol);
        
        } else if (aCommand.equals("BACK")) {
            MainCanvas.getInstance().closePopups();
            
            // The unsent input is committed through the default path before the screen is left.
            messageInput.commitTextDefault("");
            
            // Leaving a chat with someone not found in the user store drops that person's cached
            // avatar.
            if((AppController2.getInstance().getUserStore(this.screenId)).findContact(contact.getId()) == null) {
            	(AppController2.getInstance().getChatStore(this.screenId)).removeAvatar(contact.getId());
            }
            
            // After the avatar step, the call log is asked to refresh, the shared strip is made
            // visible and unblocked, and navigation and busy state are reset.
            CallLogScreen.getInstance(this.screenId).requestRefresh(false);
            ConversationItem.getInstance(screenId).setHidden(false);
            ConversationItem.getInstance(screenId).setBlocked(false);
            AppController2.getInstance().navigate(this.screenId, 5);
            AppController2.getInstance().resetScreen();
            AppController2.getInstance().setBusy(false);
        
        } else if (aCommand.equals("END")) {
        	// The conversation is removed first. Reusing BACK then runs the same cleanup and
        	// navigation as a plain back.
        	ConversationManager.getInstance().removeConversation(screenId, contact);
            
        	onCommand("BACK");
        
        } else if (aCommand.equals("BLOCK")) {
        	// BLOCK and BLOCK_N_DELETE differ only in the action code given to ActionTask. Both
        	// then select the conversation strip.
        	ActionTask blockTask = new ActionTask(screenId, 7, contact);
        	UiAction.runAction(blockTask);
        	
        	ConversationItem.getInstance(screenId).select(true);
        
        } else if (aCommand.equals("BLOCK_N_DELETE")) {
        	ActionTask blockTask = new ActionTask(screenId, 9, contact);
        	UiAction.runAction(blockTask);
        	
        	ConversationItem.getInstance(screenId).select(true);
        
        } else if (aCommand.equals("SENDPIC")) {
        	// On any exception from camera start or capture, the alert reservation made here is
        	// released and an error alert is shown instead.
        	try {
        		CameraController cameraManager = CameraController.getInstance();
        		cameraManager.start(screenId);
        		(AlertManager.getInstance()).reserve(screenId);
        		cameraManager.startCapture();
        	} catch (Exception aExcep) {
        		long elapsedMillis = CameraController.getInstance().getElapsedMillis();
        		
        		if ("CAMERA_USAGE_DELAY".equals(aExcep.getMessage())) {
        			
        			(AlertManager.getInstance()).release(screenId);
                    
        			// The remaining wait is the configured delay, 30000 ms by default, minus the
        			// time the camera reports as elapsed.
        			long refreshDelay = ConfigManager.getInstance().getInt("CameraUsageDelay", 30000);
                    refreshDelay = refreshDelay - elapsedMillis;
                    
                    Hashtable aHashtable = new Hashtable();
        			String informationMessage = Strings.get(this.screenId, Strings.CAMERA_DELAY_TEXT);
                    // The whole seconds replace everything up to and including the first '$'.
                    // Example: 30000 - 12000 = 18000 gives 18, and "wait $ s" becomes "18 s".
                    // Without a '$', the number is put in front of the whole text.
                    informationMessage = (int) refreshDelay/1000 + 
            							informationMessage.substring(informationMessage.indexOf('$') + 1, 
            							informationMessage.length());                    
        			informationMessage = Strings.get(this.screenId, Strings.CAMERA_BUSY) + ", " +
        								 informationMessage;
        			
        			aHashtable.put("title", Strings.get(this.screenId, Strings.ERROR_TITLE));
        			aHashtable.put("text", informationMessage);
        			(AlertManager.getInstance()).showWithData(screenId, 32, aHashtable);
        		
        		} else {
        			
        			(AlertManager.getInstance()).release(screenId);
        			
        			Hashtable aHashtable = new Hashtable();
        			aHashtable.put("title", Strings.get(this.screenId, Strings.ERROR_TITLE));
        			aHashtable.put("text", Strings.get(this.screenId, Strings.CAMERA_BUSY));
        			(AlertManager.getInstance()).showWithData(screenId, 32, aHashtable);
        		}
        	}
        
        } else if (aCommand.equals("ADD_CONTACT")) {
        	(MainCanvas.getInstance()).showMainScreen();
            // The main screen is shown before the add-contact action runs.
            ActionTask addContactTask = new ActionTask(screenId, 17, contact);
            UiAction.runAction(addContactTask);
        
        } else if (aCommand.equals("TEXT_ACTIVATED")) {

            // getMenu offers this entry only when the selected item is a MessageItem with non-null
            // text, which the cast here relies on.
            Widget selectedItem = messageList.getChildren()[messageList.getSelectedIndex()];
			
            Hashtable aHashTable = new Hashtable();
			aHashTable.put("text", ((MessageItem)selectedItem).getText());
			aHashTable.put("style", new Integer(1));
			ContactMenu activeTextScreen = new ContactMenu(26, aHashTable, this.screenId);
				
            UiAction.runAction(activeTextScreen);
        }
    }
    
    /**
     * Rebuilt on every request, so the entries reflect the current selection, contact, block
     * status, settings and input visibility.
     */
    public final MenuLayer getMenu() {
    	
    	ScrollList list = this.messageList;
    	int selectedItemId = list.getSelectedIndex();
    	
    	boolean isSelectedActiveText = false;
    	// The text entry is enabled only when a selection exists and it is a MessageItem with
    	// non-null text.
    	if(list.getChildren().length > 0) {
    		if(selectedItemId > -1) {
    			Widget selectedItem = list.getChildren()[selectedItemId];

    			if(selectedItem != null) {
    				if(selectedItem instanceof MessageItem && 
    				   ((MessageItem)selectedItem).getText() != null) {
    					isSelectedActiveText = true;
    				}
    			}
    		}
    	}
    	
    	Command2 backEntry = null;
    	
    	// backItem is added only when the right softkey no longer shows backCommand, so back is
    	// never offered in both places.
    	if (this.panel.getRightCommand() != backCommand) {
            backEntry = backItem;
        }
    	
    	// The add-contact, block, deny and picture entries are rebuilt on every menu request, so
    	// they follow contact, block and preference changes made since the screen was built.
    	if((AppController2.getInstance().getUserStore(this.screenId)).isContact(contact.getId()))
    			addContactItem = null;
    	else addContactItem = new Command2(new CommandTask("ADD_CONTACT", this), Strings.get(this.screenId, Strings.ADD_CONTACT_LABEL));

    	// A blocked contact gets the deny entry and no block entry. Otherwise a non-contact always
    	// gets BLOCK, and a contact gets an entry only when enableBlockToAllContacts is on. It is
    	// BLOCK_N_DELETE when blocking without delete is disabled, and plain BLOCK when it is
    	// enabled.
    	if((AppController2.getInstance().getUserStore(this.screenId)).isBlocked(contact.getId())) {
    		blockItem = null;
            denyItem = new Command2(new ActionTask(screenId, 8, contact), Strings.get(screenId, Strings.DENY), 8);
    	} else {
    		denyItem = null;
    		
    		boolean blockWithoutDelete = ConfigManager.getInstance().getCommunityBoolean(this.screenId, "enableBlockWithoutDelete", true);
    		if(!blockWithoutDelete) {
    			if(!(AppController2.getInstance().getUserStore(this.screenId)).isContact(contact.getId()))
    				blockItem = new Command2(new CommandTask("BLOCK", this), Strings.get(this.screenId, Strings.BLOCK_LABEL));
    			else if(ConfigManager.getInstance().getCommunityBoolean(this.screenId, "enableBlockToAllContacts", false))
    				blockItem = new Command2(new CommandTask("BLOCK_N_DELETE", this), Strings.get(this.screenId, Strings.BLOCK_ALL_LABEL));
    		} else {
    			if(!(AppController2.getInstance().getUserStore(this.screenId)).isContact(contact.getId()))
    				blockItem = new Command2(new CommandTask("BLOCK", this), Strings.get(this.screenId, Strings.BLOCK_LABEL));
    			else if(ConfigManager.getInstance().getCommunityBoolean(this.screenId, "enableBlockToAllContacts", false))
    				blockItem = new Command2(new CommandTask("BLOCK", this), Strings.get(this.screenId, Strings.BLOCK_LABEL));
    		}
    		        		
    	}
    	
    	// Unlike the constructor, this check ignores the chat store's busy flag and defers to
    	// ConversationManager.
    	if(ConversationManager.getInstance().canSendPicture(this.screenId, contact))
    		pictureItem = new Command2(new ContactMenu(24, this.screenId), Strings.get(this.screenId, Strings.PICTURE_LABEL), -1, 2);
    	else pictureItem = null;
    	
    	boolean callEnabled = ConfigManager.getInstance().getCommunityBoolean(this.screenId, "enableCallContact", false);
    	String callNumber = this.contact.getCallNumber();

    	// The call entry needs both the community setting and a non-empty call number.
    	if(callEnabled && callNumber != null && callNumber.equals("") == false) {
    		callContactItem = new Command2(new ActionTask(screenId, 49, callNumber), Strings.get(this.screenId, Strings.CALL_LABEL));
        }
    	
    	// The left softkey's menu supplies an extra entry and a checked state; the entry is listed
    	// only while the input field is hidden.
    	ContactMenu iInputLoader = (ContactMenu) panel.getLeftCommand().getScreen();
    	
    	Command2 entry = null;

        if (this.messageInput.isHidden()) {
        	iInputLoader.setChecked(true);
        	entry = iInputLoader.getEntry();
        } else { 
        	iInputLoader.setChecked(false);
        }
    	
        // Absent entries are passed as null, and the order of the array sets the order of the
        // menu.
        MenuLayer menu = new MenuLayer(new Command2[] {
        		isSelectedActiveText ? textActivatedItem : null
        		, sendItem
        		, null, entry, pictureItem, emoticonsItem, addContactItem, quickTextItem, blockItem , denyItem
        		, callContactItem
        		, backEntry, endItem, signOutItem, exitItem
        });
        
        return menu;
    }
    
    /**
     * Returns whether the contact has a conversation. When the time bar is inserted or removed,
     * the method relays out and calls itself once more. The flag is already updated by then, so
     * that second pass finds nothing to change and goes on to load messages.
     */
    private boolean loadMessages(boolean newOnly) {
        Conversation conversation = ConversationManager.getInstance().getConversationGroup(this.screenId, this.contact.getId());
        
	    if(this.supportLastMessageTime) {
	    	if(conversation != null) {
		    	String iLastMessageTime = TextUtil.format(conversation.getLastOutgoingTime(), 0);
		    	
		        if(iLastMessageTime != null){
		        	this.lastMessageTimeItem.setText(Strings.get(this.screenId, Strings.LAST_MESSAGE_TIME_FORMAT, iLastMessageTime));
		        	
		        	if(this.lastMessageTimeShown == false) {
		        		// The time bar goes into inputList together with the field, and the active
		        		// list is set again afterwards if the input list was active.
		        		this.inputList.insertChildren(new Widget[]{this.lastMessageTimeItem, this.messageInput}, 1);
		        		this.lastMessageTimeShown = true;
		        		
		        		if(this.getActiveList().equals(this.inputList)) {
		        			this.setActiveList(this.inputList);
						}
		        		
		        		this.screenLayout.relayout();
		        		return loadMessages(newOnly);
		        	}
		        } else if(this.lastMessageTimeShown) {
		        	// The bar is removed once no time can be formatted, leaving only the field.
		        	this.inputList.setChildren(new Widget[]{this.messageInput});
		        	this.lastMessageTimeShown = false;
		        	this.inputList.relayout();
		        	return loadMessages(newOnly);
		        }
	    	} 
	    	
	    	// A conversation that disappears also removes a bar that is still shown.
	    	if(conversation == null && this.lastMessageTimeShown) {
	        	this.inputList.setChildren(new Widget[]{this.messageInput});
	        	this.lastMessageTimeShown = false;
	        	this.inputList.relayout();
	        	return loadMessages(newOnly);
	        }
	    }
	    
	    if(conversation != null) {
	    	// A full load clears the list and resets the read index, so nextMessage starts again
	    	// from the first stored message.
	    	if(newOnly == false) {
	    		this.messageList.setChildren(new Widget[0]);
	    		conversation.resetReadIndex();
	    	}
	    	
	        // nextMessage is read until it returns null. In newOnly mode, messages whose isSent is
	        // false are skipped.
	        for(ChatMessage aMessage; (aMessage = conversation.nextMessage()) != null;) {
	        	
	        	if(newOnly && !aMessage.isSent())
	        		continue;

            	MessageItem theMessage = null;
            	
	        	// For type 16 the text must parse as an integer error code, which is translated
	        	// into a notice. Text that is not numeric throws NumberFormatException.
	        	if(aMessage.getType() == 16) {
	        		int code = Integer.parseInt(aMessage.getText());
	        		theMessage = createInfoMessage(ErrorCodes.lookupMessage(code, this.screenId), -2);
	        	} else if(aMessage.isInfo()) {
	        		theMessage = createInfoMessage(aMessage.getText(), -1);
	        	} else if(aMessage.isIncoming()) {
	                theMessage = createMessage(contact, aMessage.getTime(), aMessage.getText());
	            } else {
	                theMessage = createMessage(null, aMessage.getTime(), aMessage.getText());
	            }
	            
	            this.messageList.addChild(theMessage);
	        }
	        
            ConversationManager.getInstance();
            (AppController2.getInstance().getUserStore(screenId)).savePendingText(conversation.takePendingText());
            (AppController2.getInstance().getUserStore(screenId)).markAsRead(contact.getId());
            
            // After loading, the pending text is saved, the contact is marked as read and the
            // strip is selected.
            ConversationItem.getInstance(screenId).select(true);
	        
	        return true;
        } else {
        	return false;
        }
    }
    
    /**
     * Adds the notice right away. The refresh runs now when this screen is current, otherwise at
     * the next entry.
     */
    public final void addInfoMessage(String text) {
        MessageItem msg = createInfoMessage(text, -2);
        this.messageList.addChild(msg);
        this.screenLayout.relayout();
        this.scheduleRefresh(true);
    }
        
    /**
     * An immediate refresh needs both forceRefresh and this screen being current; every other case
     * only sets pendingRefresh.
     */
    public final void scheduleRefresh(boolean forceRefresh) {
        if ((forceRefresh) && (this.isCurrentScreen())) {
            this.refreshMessages(true);
            MainCanvas.getInstance().repaintCurrentDisplay();
        } else {
            this.pendingRefresh = true;
        }
    }
    
    public final Contact2 getContact() {
    	return this.contact;
    }
    
    /**
     * Appends the text at the end of the field without replacing what is already typed.
     */
    public final void setInputText(String scode) {
    	messageInput.appendText(scode);
    }
    
    /**
     * Checked in order: input keys go to onOption, then the parent handler, then, only while the
     * screen is inactive, strip navigation with -3 and -4.
     */
    public final boolean canSelect(int aKey) {

    	if (InputConfig.isInputKey(aKey)) {
        	
   			return onOption(aKey);
            
        } else if(super.canSelect(aKey)) {
        	
        	return true;
        	
        } else if(super.active == false) {
        	
        	boolean scrolled = false;
        	boolean canMove = false;
        	
    		// When the screen is not active, -3 and -4 move the selection in the conversation
    		// strip and open the selected conversation, with transition directions 2 and 1.
    		if(aKey == -3) {
    			// The key is reused as the direction stored in the conversation model: 2 after a
    			// move back and 1 after a move forward. The key counts as handled only if the
    			// strip could move.
    			canMove = ConversationItem.getInstance(screenId).getMessageList().movePrevious();
        		scrolled = true;
        		aKey = 2;
    		} else if(aKey == -4) {
    			canMove = ConversationItem.getInstance(this.screenId).getMessageList().moveNext();
        		scrolled = true;
        		aKey = 1;
    		} 
    		
    		if(scrolled && canMove) {
    			ConversationItem.getInstance(screenId).getConversationModel().setPendingDirection(aKey);
    			ConversationItem.getInstance(screenId).getMessageList().isEnabled();
    			
    			return true;
    		}
        }
    	
        return false;
    }
    
    /**
     * The strip's parent is returned as footer only while the screen is active, otherwise null.
     */
    public final ImageStrip getFooter() {
    	if(super.active)
    		return ConversationItem.getInstance(screenId).getMessageList().getParentStrip();
    	else return null;
    }

	public final boolean canScroll() {
		return true;
	}
    
    /**
     * A key typed while the message list has focus first restores the strip's visibility, forces a
     * refresh, jumps to the bottom and moves focus to the input list. The key then goes to the
     * text field.
     */
    public final boolean onOption(int key) {
        if (getActiveList() != super.inputList) {
        	
        	if(ConversationItem.getInstance(screenId).isHidden())
        		ConversationItem.getInstance(screenId).setHidden(false);
        	
        	scheduleRefresh(true);
            super.messageList.scrollTo(2147483647);
            setActiveList(super.inputList);
        }

        return messageInput.canSelect(key);
    }
    
    /**
     * An event of type 1 with key code 0 or 1 is turned into the inactive-screen strip keys -3 or
     * -4. The parent handler is always called after that.
     */
    public final void onTick(long keyEventType, int keyCode) {
    	if(keyEventType == 1L) {
    		if(keyCode == 0)
    			canSelect(-3);
    		else if(keyCode == 1)
    			canSelect(-4);
    	} 
    	
    	super.onTick(keyEventType, keyCode);
    }
}
